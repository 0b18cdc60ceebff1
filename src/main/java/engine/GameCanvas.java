/*
 * Runs the game loop on a timer and passes drawing and keys to a ScriptEngine. A TimerTask firing
 * every 66 ms builds the engine when none exists or a reset was requested, and otherwise steps
 * input and the engine while locked on it, then forces a repaint. paint renders the engine under
 * the same lock, or a loading screen while loading or before the engine exists. The hidden,
 * ticking and painting flags make a tick skip rather than overlap another tick or a paint.
 */
package engine;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {
	public GameCanvas(final GameMIDlet midlet) {
		this.painting = false;
		this.ticking = false;
		this.savedTrack = -1;
		this.savedLoop = -1;
		this.sound = new SoundPlayer();
		this.tickTask = new TimerTask() {
			@Override
			public void run() {
				try {
					if (hidden) {
						return;
					}
					// Skips a tick that fires while the previous one is still running; the finally
					// block clears the flag.
					if (ticking) {
						return;
					}
					ticking = true;
					// After building a new engine the tick returns without updating it, so the
					// first update happens on the next tick.
					if (game == null || needsReset) {
						needsReset = false;
						game = null;
						DataCache.clearAll();
						System.gc();
						game = new ScriptEngine(GameCanvas.this);
						ticking = false;
						painting = false;
						return;
					}
					if (painting) {
						return;
					}
					// Locking on game keeps paint from rendering a half-updated state.
					synchronized (game) {
						Input.nextFrame();
						game.update();
					}
					repaint();
					serviceRepaints();
				}
				catch (Exception ex) {}
				finally {
					ticking = false;
				}
			}
		};
		this.midlet = midlet;
		this.needsReset = false;
	}

	public void exit() {
		this.stopTimer();
		this.midlet.destroyApp(true);
		this.midlet.notifyDestroyed();
	}

	protected void hideNotify() {
		this.hidden = true;
		// Track and loop count are saved before stopping so showNotify can resume them.
		this.savedTrack = this.sound.currentTrack;
		this.savedLoop = this.sound.loopCount;
		if (this.game != null && this.sound != null) {
			this.sound.stop();
		}
		Input.reset();
	}

	public void keyPressed(final int keyCode) {
		int action = 0;
		if (keyCode == -6 || keyCode == -7) {
			action = keyCode;
		}
		else {
			action = getGameAction(keyCode);
		}
		// Key codes -6 and -7 skip getGameAction, and any action of 0 or above 8 falls back to the
		// raw key code, so such keys still reach Input.
		if (action == 0 || action > 8) {
			action = keyCode;
		}
		Input.setKey(true, action);
		// Keys reach the current state only when not loading and that state exists.
		if (!this.loading && this.game != null && this.game.states != null && this.game.currentStage != -1 && this.game.states[this.game.currentStage] != null) {
			this.game.states[this.game.currentStage].keyPressed(action, keyCode);
		}
	}

	public void keyReleased(final int keyCode) {
		int action = 0;
		if (keyCode == -6 || keyCode == -7) {
			action = keyCode;
		}
		else {
			action = getGameAction(keyCode);
		}
		if (action == 0 || action > 8) {
			action = keyCode;
		}
		Input.setKey(false, action);
	}

	protected void paint(final Graphics graphics) {
		this.painting = true;
		try {
			graphics.setFont(GameFonts.font);
			if (!this.loading && this.game != null) {
				synchronized (this.game) {
					this.game.render(graphics);
				}
			}
			else {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 176, 208);
				graphics.setColor(255, 255, 255);
				// Fill width is progress / 2: progress 60 fills 30 pixels from x = 64 inside the
				// 50-pixel box.
				if (this.progress > 0) {
					graphics.setColor(255, 255, 255);
					graphics.drawRect(63, 111, 50, 10);
					graphics.setColor(255, 0, 0);
					graphics.fillRect(64, 112, this.progress / 2, 9);
				}
				graphics.setColor(255, 255, 255);
				graphics.drawString("\u8bfb\u53d6\u4e2d...", 88, 98, 17);
			}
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
	}

	public void setProgress(final boolean loading, final int progress) {
		try {
			this.loading = loading;
			// A false loading flag is stored but forces no repaint here.
			if (loading) {
				this.progress = progress;
				repaint();
				serviceRepaints();
			}
		}
		catch (Exception ex) {}
	}

	protected void showNotify() {
		this.hidden = false;
		if (this.game != null) {
			if (this.sound != null) {
				this.sound.play(this.savedTrack, this.savedLoop);
			}
			if (this.game.scene != null) {
				this.game.scene.dirty = true;
			}
		}
		Input.reset();
	}

	public void startTimer() {
		this.timer = new Timer();
		// The first tick runs after 1 ms, then every 66 ms.
		this.timer.schedule(this.tickTask, 1L, GameCanvas.TICK_PERIOD);
	}

	public void stopTimer() {
		this.timer.cancel();
		this.timer = null;
		this.tickTask.cancel();
		this.tickTask = null;
	}

	public HelpForm helpForm;
	public SoundPlayer sound;
	public GameMIDlet midlet;
	public ScriptEngine game;
	private int progress;
	public boolean splashShown;
	public boolean debugOverlay;
	private boolean loading;
	boolean painting;
	boolean ticking;
	TimerTask tickTask;
	private Timer timer;
	private static final long TICK_PERIOD = 66L;
	boolean needsReset;
	private int savedTrack;
	private int savedLoop;
	boolean hidden;
}
