package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	private GameCanvas canvas;

	protected void startApp() {
		// The canvas is made once, so a resume after pauseApp keeps the running game.
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(this.canvas);
			this.canvas.startTimer();
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(final boolean unconditional) {
	}
}
