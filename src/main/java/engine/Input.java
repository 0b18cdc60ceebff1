package engine;

/**
 * Key state read by the game: 0 up, 1 right, 2 down, 3 left, 4 fire, 5 either soft key. A key
 * reads as held while it is down. A press is kept for the next frame only, so a short tap between
 * two frames is not lost, and a press that frame does not read is dropped.
 */
public class Input {
	private static final boolean[] held = new boolean[6];
	private static final boolean[] pressed = new boolean[6];
	private static final boolean[] latched = new boolean[6];

	/**
	 * Takes GameCanvas's codes: game actions UP 1, RIGHT 5, DOWN 6, LEFT 2, FIRE 8 and the soft
	 * keys -6 and -7. Other codes are ignored.
	 */
	public static synchronized void setKey(final boolean down, final int code) {
		final int key = code == 1 ? 0 : code == 5 ? 1 : code == 6 ? 2 : code == 2 ? 3 : code == 8 ? 4 : code == -6 || code == -7 ? 5 : -1;
		if (key < 0) {
			return;
		}
		held[key] = down;
		if (down) {
			pressed[key] = true;
		}
	}

	/** Called before each frame's update: the presses since the last frame become that frame's. */
	public static synchronized void nextFrame() {
		for (int i = 0; i < held.length; ++i) {
			latched[i] = pressed[i];
			pressed[i] = false;
		}
	}

	/**
	 * once false: the key is held or was pressed for this frame. once true: one press, cleared
	 * when read.
	 */
	public static boolean isPressed(final int key, final boolean once) {
		final boolean wasPressed = latched[key];
		latched[key] = false;
		return once ? wasPressed : held[key] || wasPressed;
	}

	public static synchronized void reset() {
		for (int i = 0; i < held.length; ++i) {
			held[i] = false;
			pressed[i] = false;
			latched[i] = false;
		}
	}
}
