package engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu of several levels: lists[k] is level k, and confirming an entry opens the level its
 * category names (0 none). The path of levels opened keeps the cursor and entry chosen at each.
 */
public class ActionMenu {
	private static final int ROW_HEIGHT = 15;
	private Vector[] lists;
	private int[] levels = new int[9];
	private int[] cursors = new int[9];
	private Object[] items = new Object[9];
	/** Depth of the path; 1 is the first level. */
	public int depth;
	public int menuLevel;
	public int cursor;
	public Object selected;
	public int menuY;
	public boolean refresh;
	/** What the next poll does first: 2 opens the chosen entry's level, 3 goes back one level. */
	private int pending;
	private int top;
	private int rowCount;

	public ActionMenu(final Vector[] lists) {
		this.lists = lists;
		this.reset();
	}

	public void reset() {
		this.depth = 1;
		this.levels[0] = 1;
		this.menuLevel = 1;
		this.cursor = 0;
		this.top = 0;
		this.pending = 0;
		this.select();
	}

	/**
	 * Back one level on the next poll, as a cancel goes, instead of opening the chosen entry's
	 * level; the first level stays.
	 */
	public void close() {
		this.pending = 3;
	}

	private void select() {
		final Vector list = this.lists[this.menuLevel];
		if (this.cursor >= list.size()) {
			this.cursor = list.size() - 1;
		}
		if (this.cursor < 0) {
			this.cursor = 0;
		}
		this.selected = list.isEmpty() ? null : list.elementAt(this.cursor);
		this.cursors[this.depth - 1] = this.cursor;
		this.items[this.depth - 1] = this.selected;
	}

	/**
	 * Reads the keys once a frame: 0 nothing, 1 moved, 2 confirmed, 3 cancelled. Confirm and
	 * cancel are returned while menuLevel is still the level they were pressed on; the level they
	 * lead to is entered on the next call, so the screen can fill that list first.
	 */
	public int pollSelection() {
		if (this.pending == 2) {
			final int next = ((Item) this.items[this.depth - 1]).category;
			if (next > 0 && !this.lists[next].isEmpty()) {
				this.levels[this.depth++] = next;
				this.menuLevel = next;
				this.cursor = 0;
				this.top = 0;
			}
		}
		else if (this.pending == 3 && this.depth > 1) {
			--this.depth;
			this.menuLevel = this.levels[this.depth - 1];
			this.cursor = this.cursors[this.depth - 1];
		}
		this.pending = 0;
		this.select();
		final int size = this.lists[this.menuLevel].size();
		if (Input.isPressed(0, true) && size > 0) {
			this.cursor = (this.cursor + size - 1) % size;
			this.select();
			return 1;
		}
		if (Input.isPressed(2, true) && size > 0) {
			this.cursor = (this.cursor + 1) % size;
			this.select();
			return 1;
		}
		if (Input.isPressed(4, true) && this.selected != null) {
			this.pending = 2;
			return 2;
		}
		if (Input.isPressed(5, true)) {
			this.close();
			return 3;
		}
		return 0;
	}

	/**
	 * The entry chosen n levels back along the path (0 = under the cursor now).
	 */
	public Object itemAt(final int n) {
		return this.depth - 1 - n < 0 ? null : this.items[this.depth - 1 - n];
	}

	/**
	 * The cursor chosen n levels back; 0 past the first level.
	 */
	public int cursorAt(final int n) {
		return this.depth - 1 - n < 0 ? 0 : this.cursors[this.depth - 1 - n];
	}

	/**
	 * The level n back along the path; 0 past the first level.
	 */
	public int levelAt(final int n) {
		return this.depth - 1 - n < 0 ? 0 : this.levels[this.depth - 1 - n];
	}

	/**
	 * The cursor chosen at the n-th level of the path, 1 being the first.
	 */
	public int cursorAtLevel(final int n) {
		return this.cursors[n - 1];
	}

	public int getRowCount() {
		return this.rowCount;
	}

	/**
	 * Draws at most rows rows (0 all) in a panel width pixels wide, centred, at menuY when set.
	 */
	public void draw(final BaseScreen screen, final Graphics g, final int rows, final int width) {
		final Vector list = this.lists[this.menuLevel];
		this.rowCount = rows == 0 || rows > list.size() ? list.size() : rows;
		if (!screen.layoutMenu(g, list) && this.rowCount > 0) {
			if (this.cursor < this.top) {
				this.top = this.cursor;
			}
			if (this.cursor >= this.top + this.rowCount) {
				this.top = this.cursor - this.rowCount + 1;
			}
			final int height = this.rowCount * ROW_HEIGHT + 6;
			final int x = (176 - width) / 2;
			final int y = this.menuY > 0 ? this.menuY : (208 - height) / 2;
			g.setClip(0, 0, 176, 208);
			GameUtils.drawPanel(g, x, y, width, height, GameUtils.panelColors);
			for (int r = 0; r < this.rowCount; ++r) {
				final int row = this.top + r;
				final int rowY = y + 3 + r * ROW_HEIGHT;
				if (row == this.cursor) {
					g.setColor(90, 150, 210);
					g.fillRect(x + 3, rowY, width - 5, ROW_HEIGHT);
				}
				g.setColor(255, 255, 255);
				if (!screen.drawEntry(g, row, list.elementAt(row), x + 4, rowY + 1)) {
					GameUtils.drawShadowText(g, ((Item) list.elementAt(row)).name, x + 8, rowY + 1);
				}
			}
		}
		this.refresh = false;
	}
}
