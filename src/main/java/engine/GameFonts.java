package engine;

import javax.microedition.lcdui.Font;

/**
 * The game's font and the sprite speed tables: speeds are pixels walked per tick (dividing the
 * 16-pixel tile), frameTicks are ticks per animation frame.
 */
public class GameFonts {
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final byte[] speeds = { 1, 2, 4, 8 };
	public static final byte[] frameTicks = { 6, 4, 3, 2 };
}
