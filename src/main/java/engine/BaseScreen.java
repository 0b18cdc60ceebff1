package engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One of ScriptEngine's states. ScriptEngine and GameCanvas drive it through setActive, paint,
 * update and keyPressed; ActionMenu calls back layoutMenu and drawEntry.
 */
public class BaseScreen {
	public ScriptEngine game;
	public int argument;
	public boolean needsLoading;
	private boolean active;

	public BaseScreen(final ScriptEngine game) {
		this.game = game;
	}

	/**
	 * A change of the flag goes on to setShown; a repeat does nothing.
	 */
	public void setActive(final boolean active, final int argument) {
		if (this.active != active) {
			this.active = active;
			this.setShown(active);
		}
	}

	public boolean isActive() {
		return this.active;
	}

	public void setShown(final boolean shown) {
	}

	public void paint(final Graphics g) {
	}

	public void update() {
	}

	public void keyPressed(final int action, final int raw) {
	}

	/**
	 * Called before ActionMenu draws its list; true when the screen drew it and the menu must not.
	 */
	public boolean layoutMenu(final Graphics g, final Vector list) {
		return false;
	}

	/**
	 * Called for each row ActionMenu draws; true when the screen drew it and the menu must not.
	 */
	public boolean drawEntry(final Graphics g, final int row, final Object entry, final int x, final int y) {
		return false;
	}
}
