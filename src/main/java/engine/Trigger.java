package engine;

/**
 * A map trigger: the tiles it covers and the commands stepping on one of them runs.
 */
public class Trigger {
	private Object[] coords;
	private Object[] commands;

	public Trigger(final Object[] coords, final Object[] commands) {
		this.coords = coords;
		this.commands = commands;
	}

	public Object[] check(final int x, final int y) {
		for (int i = 0; i < this.coords.length; ++i) {
			final short[] c = (short[]) this.coords[i];
			if (c[0] == x && c[1] == y) {
				return this.commands;
			}
		}
		return null;
	}
}
