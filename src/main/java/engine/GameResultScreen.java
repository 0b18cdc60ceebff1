/*
 * Draws a full-screen 176x208 result screen. When shown, it picks game over or level clear from
 * the first actor's dead flag, then paints the matching centred text on black. Once the frame
 * counter reaches 30 it queues a "reset" command to the game.
 */
package engine;

import javax.microedition.lcdui.Graphics;

public class GameResultScreen extends BaseScreen {
	private int frameCounter;
	private int resultType;
	public static final int RESULT_GAME_OVER = 0;
	public static final int RESULT_LEVEL_CLEAR = 1;

	public GameResultScreen(ScriptEngine game) {
		super(game);
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0x00000000);
		g.fillRect(0, 0, 176, 208);



		if (resultType == RESULT_GAME_OVER) {
			g.setColor(0x00FFFFFF);
			String str = "游戏结束";
			// x = (176 - text width) / 2 centres the string; a width of 64 gives x 56.
			g.drawString(str, (176-GameUtils.measureText(str))/2, 98,
					0);

		}
		if (resultType == RESULT_LEVEL_CLEAR) {
			g.setColor(0x00FFFFFF);
			String str = "游戏通关";
			g.drawString(str, (176-GameUtils.measureText(str))/2, 98,
					0);

		}

	}

	public void setShown(boolean enabled) {
		if (enabled) {
			// The first actor's dead flag alone chooses the result.
			Fighter actor = (Fighter) game.actors.elementAt(0);
			if (actor.dead)
				resultType = GameResultScreen.RESULT_GAME_OVER;

			if (!actor.dead)
				resultType = GameResultScreen.RESULT_LEVEL_CLEAR;


		} else {
			// When hidden it requests garbage collection and yields the thread.
			System.gc();
			Thread.yield();
		}
	}

	public void update() {

		if (resultType == GameResultScreen.RESULT_GAME_OVER) {
			// The counter is checked before it grows by one per update, so reset is queued once,
			// on the update where it equals 30.
			if (frameCounter == 30) {
				this.game.queueCommands(new String[] { "reset" }, true);
			}
		}
		if (resultType == GameResultScreen.RESULT_LEVEL_CLEAR) {
			if (frameCounter == 30) {
				this.game.queueCommands(new String[] { "reset" }, true);
			}

		}
		frameCounter++;

	}

}
