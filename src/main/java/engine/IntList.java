/*
 * An int list backed by an array that doubles when full; add, peek and pop make it a stack, and
 * clear only resets count.
 */
package engine;

/**
 * Growable list of ints, also used as a stack (add, peek, pop).
 */
public class IntList {
	private int[] values;
	private int count;

	public IntList(final int capacity) {
		this.values = new int[capacity];
	}

	public void add(final int value) {
		if (this.count == this.values.length) {
			// The + 1 lets a capacity of 0 grow: 0 becomes 1, then 3, then 7.
			final int[] grown = new int[this.count * 2 + 1];
			System.arraycopy(this.values, 0, grown, 0, this.count);
			this.values = grown;
		}
		this.values[this.count++] = value;
	}

	public int get(final int i) {
		return this.values[i];
	}

	public int size() {
		return this.count;
	}

	public void clear() {
		this.count = 0;
	}

	public int peek() {
		return this.values[this.count - 1];
	}

	public int pop() {
		return this.values[--this.count];
	}
}
