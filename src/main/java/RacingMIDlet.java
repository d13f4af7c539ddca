/*
 * startApp creates the canvas only on its first call, so a resumed MIDlet keeps its game, and
 * shows the canvas every time; destroyApp just sets RacingCanvas.stopped.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RacingMIDlet extends MIDlet {

    private RacingCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new RacingCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        RacingCanvas.stopped = true;
    }
}
