/*
 * Drives the title menu by key presses and checks its five rows: new game, continue, help, about
 * and sound. choose moves the cursor down from row 0 and presses fire, so each test relies on the
 * cursor starting on the top row.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class TitleTest {
	private static Object choose(int row) throws Exception {
		Object title = Game.title();
		for (int i = 0; i < row; i++) {
			Game.press(Game.DOWN);
		}
		// Confirms the cursor really reached the row before selecting it.
		assertEquals(row, Game.get(title, "menu.cursor"));
		Game.press(Game.FIRE);
		return title;
	}

	@Test
	public void newGameRunsTheNewGameScriptToTheMap() throws Exception {
		choose(0);
		Game.waitFor("map", () -> Game.stage() == 4);
		// The new-game script leaves two actors on the map and the player drawn with sprite_1.
		assertEquals(2, ((java.util.Vector) Game.get(Game.engine(), "actors")).size());
		assertEquals("sprite_1", Game.get(Game.engine(), "playerSprite"));
	}

	@Test
	public void continueWithoutSaveShowsInvalidSaveThatClosesByItself() throws Exception {
		choose(1);
		Object dialog = Game.get(Game.engine(), "dialog");
		assertEquals("无效存档", Game.get(dialog, "text"));
		// The box closes without any key press, and the game stays on stage 0.
		Game.waitFor("the box closes", () -> !(Boolean) Game.get(dialog, "active"));
		assertEquals(0, Game.stage());
	}

	@Test
	public void helpAndAboutShowTheTextsOfHelpBinAndReturn() throws Exception {
		Object canvas = Game.canvas();
		Display display = Game.display();
		String[] texts = { "shortText", "fullText" };
		// Row 2 shows shortText and row 3 fullText on a form that replaces the canvas; item 0 of
		// the form holds that same String, and the back command restores the canvas.
		for (int i = 0; i < 2; i++) {
			choose(2 + i);
			Game.waitFor("help form", () -> display.getCurrent() != canvas);
			Object form = display.getCurrent();
			assertTrue(((String) Game.get(form, texts[i])).length() > 0);
			assertSame(Game.get(form, texts[i]), Game.call(Game.call(form, "get", 0), "getText"));
			Game.call(form, "commandAction", Game.get(form, "backCommand"), form);
			Game.waitFor("back to the game", () -> display.getCurrent() == canvas);
		}
	}

	@Test
	public void soundMenuTurnsMusicOnAndOffAndCancels() throws Exception {
		Object title = choose(4);
		Object player = Game.get(Game.canvas(), "sound");
		// Row 4 opens the sound submenu at menuLevel 3; its row 1 mutes and returns to level 1
		// with no track playing, and play calls are dropped while muted.
		assertEquals(3, Game.get(title, "menu.menuLevel"));
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(1, Game.get(title, "menu.menuLevel"));
		assertTrue((Boolean) Game.get(player, "muted"));
		assertEquals(-1, Game.get(player, "currentTrack"));
		Game.call(player, "play", 1, 1);
		assertEquals("a play request while muted is dropped", -1, Game.get(player, "currentTrack"));

		// Fire reopens the submenu because the title cursor is still on row 4; row 2 cancels
		// without touching the mute.
		Game.press(Game.FIRE);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals("cancel only goes back", 1, Game.get(title, "menu.menuLevel"));
		assertTrue((Boolean) Game.get(player, "muted"));

		// The submenu opens on row 0 again, which unmutes and starts track 0 with loopCount -1.
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertFalse((Boolean) Game.get(player, "muted"));
		assertEquals(0, Game.get(player, "currentTrack"));
		assertEquals(-1, Game.get(player, "loopCount"));
	}
}
