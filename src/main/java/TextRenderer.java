/*
 * Holds one font and a mutable style index that picks the colour. Callers set the style and then
 * draw. The style persists until the next setStyle, so a label drawn without setting it takes the
 * previous caller's colour.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the menu and soft-key labels in the MIDlet's font, in one colour for
 * each style.
 */
final class TextRenderer {

	/** Text colour for each style: 0 = normal, 1 = highlighted. */
	static final int[] STYLE_COLORS = { 0xffffff, 0xffcc00 };

	/** Font the labels are drawn in. */
	Font font;

	/** Current style, an index into STYLE_COLORS. */
	int style;

	/**
	 * Constructs a renderer for the given font.
	 *
	 * @param font the font to draw in
	 */
	TextRenderer(Font font) {
		this.font = font;
	}

	/**
	 * Sets the style of the text drawn next.
	 *
	 * @param style 0 for normal text, 1 for highlighted text
	 */
	public void setStyle(int style) {
		this.style = style;
	}

	/**
	 * Draws a string in the current style.
	 *
	 * @param g      the Graphics context
	 * @param text   the text
	 * @param x      X position
	 * @param y      Y position
	 * @param anchor drawing anchor (e.g., Graphics.LEFT | Graphics.TOP)
	 */
	public void drawText(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		// style indexes the array directly, so only 0 and 1 are valid; any other value throws
		// ArrayIndexOutOfBoundsException.
		g.setColor(STYLE_COLORS[style]);
		g.drawString(text, x, y, anchor);
	}
}
