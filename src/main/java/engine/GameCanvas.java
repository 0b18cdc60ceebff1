package engine;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas {
	public GameCanvas(final GameMIDlet midlet) {
		this.self = this;
		this.painting = false;
		this.ticking = false;
		this.savedCase = -1;
		this.savedNewState = -1;
		this.keys = new SoundPlayer();
		this.tickTask = new GameCanvas$1(this);
		this.midlet = midlet;
		this.needsReset = false;
	}

	public void exit() {
		this.stopTimer();
		this.midlet.destroyApp(true);
		((MIDlet)this.midlet).notifyDestroyed();
	}

	protected void hideNotify() {
		this.hidden = true;
		// Saves the track and loop count before stopping, so showNotify can resume playback.
		this.savedCase = this.keys.currentTrack;
		this.savedNewState = this.keys.loopCount;
		if (this.game != null && this.keys != null) {
			this.keys.stop();
		}
		// Clears held keys so none stay pressed while the canvas is hidden.
		Input.reset();
	}

	public void keyPressed(final int n) {
		int n2 = 0;
		// Soft keys keep their raw codes. Game actions above 8 (GAME_A to GAME_D) or no action
		// fall back to the raw code.
		if (n == -6 || n == -7) {
			n2 = n;
		}
		else {
			n2 = ((Canvas)this).getGameAction(n);
		}
		if (n2 == 0 || n2 > 8) {
			n2 = n;
		}
		Input.setKey(true, n2);
		// Input goes to the state only when it exists. The state receives both the mapped code and
		// the raw code.
		if (!this.loading && this.game != null && this.game.states != null && this.game.currentStage != -1 && this.game.states[this.game.currentStage] != null) {
			this.game.states[this.game.currentStage].keyPressed(n2, n);
		}
	}

	public void keyReleased(final int n) {
		int n2 = 0;
		if (n == -6 || n == -7) {
			n2 = n;
		}
		else {
			n2 = ((Canvas)this).getGameAction(n);
		}
		if (n2 == 0 || n2 > 8) {
			n2 = n;
		}
		Input.setKey(false, n2);
	}

	protected void paint(final Graphics graphics) {
		// While this is set, the timer task skips its update.
		this.painting = true;
		try {
			graphics.setFont(GameFonts.font);
			if (!this.loading && this.game != null) {
				// Locks the same object as the timer's update, so rendering never overlaps a game
				// step.
				synchronized (this.game) {
					this.game.render(graphics);
				}
			}
			else {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 176, 208);
				graphics.setColor(255, 255, 255);
				if (this.progress > 0) {
					graphics.setColor(255, 255, 255);
					graphics.drawRect(63, 111, 50, 10);
					graphics.setColor(255, 0, 0);
					// Progress 0 to 100 fills 0 to 50 pixels of the bar.
					graphics.fillRect(64, 112, this.progress / 2, 9);
				}
				graphics.setColor(255, 255, 255);
				// Anchor 17 is HCENTER|TOP, and x 88 is the centre of the 176-pixel screen.
				graphics.drawString("\u8bfb\u53d6\u4e2d...", 88, 98, 17);
			}
			if (this.debugOverlay) {}
		}
		catch (Exception ex) {
			System.out.println(new StringBuffer().append("main paint:").append(ex).toString());
			ex.printStackTrace();
		}
		this.painting = false;
	}

	public void requestReset() {
		this.needsReset = true;
	}

	public void setDebug(final boolean debugOverlay) {
		this.debugOverlay = debugOverlay;
		if (this.debugOverlay) {}
	}

	public void setProgress(final boolean loading, final int progress) {
		try {
			// Stores the flag and repaints only while loading. serviceRepaints makes the paint
			// finish before returning.
			if (this.loading = loading) {
				this.progress = progress;
				((Canvas)this).repaint();
				((Canvas)this).serviceRepaints();
			}
		}
		catch (Exception ex) {}
	}

	protected void showNotify() {
		this.hidden = false;
		if (this.game != null) {
			if (this.keys != null) {
				this.keys.play(this.savedCase, this.savedNewState);
			}
			if (this.game.scene != null) {
				// Forces a full redraw after the canvas becomes visible again.
				this.game.scene.dirty = true;
			}
		}
		Input.reset();
	}

	public void startTimer() {
		(this.timer = new Timer()).schedule(this.tickTask, 1L, GameCanvas.TICK_PERIOD);
	}

	public void stopTimer() {
		this.timer.cancel();
		this.timer = null;
		this.tickTask.cancel();
		this.tickTask = null;
	}

	public HelpForm level;
	public SoundPlayer keys;
	public GameMIDlet midlet;
	public final GameCanvas self;
	public ScriptEngine game;
	private int progress;
	public boolean paused;
	public boolean debugOverlay;
	private boolean loading;
	boolean painting;
	boolean ticking;
	TimerTask tickTask;
	private Timer timer;
	private static final long TICK_PERIOD = 66L;
	boolean needsReset;
	private int savedCase;
	private int savedNewState;
	boolean hidden;
}
