/*
 * Opens the title menu, moves its cursor five rows down and confirms, then waits until the
 * canvas's timer task is cleared and the running MIDlet is no longer the game's.
 */
package engine;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		Object title = Game.title();
		for (int i = 0; i < 5; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		Game.waitFor("the timer stops", () -> Game.get(Game.canvas(), "tickTask") == null);
		Game.waitFor("the MIDlet ends", () -> org.microemu.MIDletBridge.getCurrentMIDlet() == null
				|| org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().indexOf("GameMIDlet") < 0);
	}
}
