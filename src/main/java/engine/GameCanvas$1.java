package engine;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

class GameCanvas$1 extends TimerTask {
	GameCanvas$1(final GameCanvas outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		try {
			if (this.outer.hidden) {
				return;
			}
			// Stops a run from starting while the previous one is still active.
			if (this.outer.ticking) {
				return;
			}
			this.outer.ticking = true;
			if (this.outer.game == null || this.outer.needsReset) {
				this.outer.needsReset = false;
				this.outer.game = null;
				// The old engine is dropped and caches are cleared before a new one is built.
				DataCache.clearAll();
				System.gc();
				this.outer.game = new ScriptEngine(this.outer.self);
				this.outer.ticking = false;
				this.outer.painting = false;
				return;
			}
			if (this.outer.painting) {
				return;
			}
			synchronized (this.outer.game) {
				Input.nextFrame();
				this.outer.game.update();
            }
			((Canvas)this.outer).repaint();
			((Canvas)this.outer).serviceRepaints();
		}
		catch (Exception ex) {}
		finally {
			this.outer.ticking = false;
		}
	}

	private final GameCanvas outer;
}
