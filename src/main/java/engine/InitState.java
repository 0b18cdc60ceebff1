/*
 * State 0's screen switcher. setShown deactivates the current sub-screen (splash, title or result)
 * and activates the one chosen by argument, and paint, update and keyPressed go only to that one,
 * doing nothing while none is shown.
 */
package engine;

import javax.microedition.lcdui.Graphics;

/**
 * State 0: shows the splash (argument 0), the title (1) or the game result (2).
 */
public class InitState extends BaseScreen {
	private BaseScreen[] screens;
	private BaseScreen shown;

	public InitState(final ScriptEngine game) {
		super(game);
		this.screens = new BaseScreen[] { new SplashScreen(game), new TitleScreen(game), new GameResultScreen(game) };
	}

	public void setShown(final boolean shown) {
		if (this.shown != null) {
			this.shown.setActive(false, this.argument);
		}
		// argument indexes screens, so it must be 0, 1 or 2 when the state is shown; the old
		// screen is turned off first, so two never run at once.
		this.shown = shown ? this.screens[this.argument] : null;
		if (this.shown != null) {
			this.shown.setActive(true, this.argument);
		}
	}

	public void paint(final Graphics g) {
		if (this.shown != null) {
			this.shown.paint(g);
		}
	}

	public void update() {
		if (this.shown != null) {
			this.shown.update();
		}
	}

	public void keyPressed(final int action, final int raw) {
		if (this.shown != null) {
			this.shown.keyPressed(action, raw);
		}
	}
}
