package engine;

/**
 * Hashtable key holding one int; DataCache keeps a shared instance for lookups.
 */
public class IntKey {
	public int value;

	public IntKey() {
	}

	public IntKey(final int value) {
		this.value = value;
	}

	public boolean equals(final Object o) {
		return o instanceof IntKey && ((IntKey) o).value == this.value;
	}

	public int hashCode() {
		return this.value;
	}
}
