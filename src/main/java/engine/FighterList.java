package engine;

import java.util.Vector;

/**
 * Growable queue and list of objects: the script queue, a walking path, the fighters of a battle.
 */
public class FighterList {
	private Vector items;
	private int turn;

	public FighterList(final int capacity) {
		this.items = new Vector(capacity);
	}

	public FighterList(final Object[] rows) {
		this(rows.length);
		for (int i = 0; i < rows.length; ++i) {
			this.items.addElement(rows[i]);
		}
	}

	public void add(final Object o) {
		this.items.addElement(o);
	}

	/**
	 * Takes the head off the queue, or null when it is empty.
	 */
	public Object poll() {
		if (this.items.isEmpty()) {
			return null;
		}
		final Object head = this.items.elementAt(0);
		this.items.removeElementAt(0);
		return head;
	}

	public int size() {
		return this.items.size();
	}

	public Object get(final int i) {
		return this.items.elementAt(i);
	}

	public void clearAll() {
		this.items.removeAllElements();
		this.turn = 0;
	}

	/**
	 * Hands out the elements in turn, from element 0 again after the last.
	 */
	public Object pickRandom() {
		if (this.turn >= this.items.size()) {
			this.turn = 0;
		}
		return this.items.elementAt(this.turn++);
	}
}
