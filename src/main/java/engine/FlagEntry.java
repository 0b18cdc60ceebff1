package engine;

/**
 * A flag of /event.bin: its state, whether "trigger" flips it or sets it once, and its script.
 */
public class FlagEntry {
	public int id;
	public boolean state;
	public boolean toggles;
	public Object[] data;

	public FlagEntry(final int id, final boolean state, final boolean toggles, final Object[] data) {
		this.id = id;
		this.state = state;
		this.toggles = toggles;
		this.data = data;
	}
}
