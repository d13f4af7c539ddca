/*
 * Draws the menus onto the canvas and turns key presses into state changes. Each renderPanel call
 * takes the canvas's key mask, toggles or confirms the selection, and draws two rows from the
 * shared labels table, starting at index 0 for the main menu or 2 for the pause menu. select then
 * calls RacingCanvas.setState or sets the stop flag. open and close only set flags that the next
 * frame reads.
 */
import javax.microedition.lcdui.Graphics;

// The main menu (with the last race's lap times), the pause menu, and the loading and "press a key" screens.
public final class MenuScreen {

    /**
     * The table is shared by all instances; only indexes 0 to 6 and 71 are filled here, and the
     * rest stay null.
     */
    public static String[] labels = new String[72];
    public static int selectedItem = 0;
    public static int focusX = 10;
    public static boolean focused = true;

    public TextRenderer titleText = new TextRenderer(0xffffff);

    private RacingCanvas canvas;
    private boolean pauseMenu = false;
    private boolean showTimes = false;
    private boolean startMusic = true;

    static {
        labels[0] = "START RACE";
        labels[1] = "EXIT";
        labels[2] = "CONTINUE";
        labels[3] = "QUIT RACE";
        labels[4] = "LOADING";
        labels[5] = "PRESS A KEY";
        labels[6] = "LAP ";
        labels[71] = "POS";
    }

    public MenuScreen(RacingCanvas canvas) {
        this.canvas = canvas;
    }

    // a race has ended: back to the main menu with its lap times
    public final void open() {
        pauseMenu = false;
        showTimes = true;
        startMusic = true;
        selectedItem = 0;
    }

    // a race is paused: the pause menu
    public final void close() {
        pauseMenu = true;
        selectedItem = 0;
    }

    public final void renderPanel(Graphics g) {
        // Music starts once, on the first frame drawn after construction or open(), and then
        // loops.
        if (startMusic) {
            RacingCanvas.sound.play(0, true);
            startMusic = false;
        }
        int keys = RacingCanvas.keyMask;
        // The mask is copied before clearKeys so the checks below still see this frame's keys.
        RacingCanvas.clearKeys();
        if ((keys & 0x404) != 0 || (keys & 0x900) != 0) {
            // With just two items, 1 - selectedItem flips between 0 and 1.
            selectedItem = 1 - selectedItem;
        }
        if ((keys & 0xc020) != 0) {
            select();
        }
        clear(g);
        int first = pauseMenu ? 2 : 0;
        for (int i = 0; i < 2; i++) {
            if (i == selectedItem) {
                g.setColor(0x1f3fa0);
                // The highlight bar is inset focusX - 4 pixels on each side and sits one pixel
                // above the text row.
                g.fillRect(focusX - 4, 16 + i * 16, canvas.getWidth() - 2 * (focusX - 4), 14);
            }
            titleText.drawText(g, focusX, 17 + i * 16, labels[first + i]);
        }
        if (showTimes && !pauseMenu) {
            // There is one line per lap, 12 pixels apart starting at y 60, such as "LAP 1  "
            // followed by the formatted time.
            for (int i = 0; i < RacingCanvas.lapTimes.length; i++) {
                titleText.drawText(g, focusX, 60 + i * 12,
                        labels[6] + (i + 1) + "  " + RacingCanvas.formatTime(RacingCanvas.lapTimes[i]));
            }
        }
    }

    private void select() {
        if (pauseMenu) {
            if (selectedItem == 0) {
                RacingCanvas.musicPending = true;
                RacingCanvas.setState((byte) 3, (byte) 0);
            } else {
                RacingCanvas.setState((byte) 7, (byte) 0);
            }
        } else if (selectedItem == 0) {
            RacingCanvas.setState((byte) 1, (byte) 0);
        } else {
            RacingCanvas.stopped = true;
        }
    }

    // states 1 and 5: the load's progress, then the wait for a key
    public final void render(Graphics g) {
        clear(g);
        if (RacingCanvas.state == 1) {
            titleText.drawText(g, focusX, 40, labels[4]);
            g.setColor(0xffffff);
            g.drawRect(focusX, 60, canvas.getWidth() - 2 * focusX, 8);
            // loadProgress is read as a percentage, so at 50 the bar fills half of the outlined
            // width.
            g.fillRect(focusX, 60, (canvas.getWidth() - 2 * focusX) * canvas.loadProgress / 100, 8);
        } else {
            renderScreen(g);
        }
    }

    public final void renderScreen(Graphics g) {
        titleText.drawText(g, focusX, 50, labels[5]);
    }

    private void clear(Graphics g) {
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }
}
