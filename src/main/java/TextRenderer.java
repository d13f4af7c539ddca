/*
 * Draws strings in one colour per instance using a small bold system font. The font is static and
 * shared by all instances, and reset, which every constructor calls, fetches it again.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Plain text in the phone's font, in one colour.
public final class TextRenderer {

    private static Font font;
    private int color;

    public TextRenderer(int color) {
        this.color = color;
        reset();
    }

    public static final void reset() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public final void drawText(Graphics g, int x, int y, String text) {
        draw(g, x, y, text, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawTextRight(Graphics g, int x, int y, String text, int style) {
        draw(g, x, y, text, Graphics.TOP | Graphics.RIGHT);
    }

    // vertically centred on y
    public final void drawTextAligned(Graphics g, int x, int y, String text, int style) {
        // This shifts the top edge up by half the font height, so a 12-pixel font at y 50 is drawn
        // from y 44.
        draw(g, x, y - font.getHeight() / 2, text, Graphics.TOP | Graphics.LEFT);
    }

    private void draw(Graphics g, int x, int y, String text, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
