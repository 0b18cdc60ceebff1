/*
 * Checks through the emulator that a saved game loads back into a new engine and that hiding and
 * showing the canvas stop and resume the music. The first test changes gold, items, a flag,
 * equipment, a spell, HP and position, saves to slot 1, resets to the title and loads through its
 * second row, then compares the loaded engine with what was set. The second test hides the canvas
 * behind a form, returns with its back command, and checks the track, loop count and held key.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class SaveTest {
	private static int at(Object o, String field) throws Exception {
		return ((Number) Game.get(o, field)).intValue();
	}

	private static Object hero() throws Exception {
		return ((Vector) Game.get(Game.engine(), "actors")).elementAt(0);
	}

	@Test
	public void aSaveLoadsBackPartyItemsGoldFlagsAndPlaceIntoANewEngine() throws Exception {
		Game.newGame();
		Game.script("money 245;item 12 2;trigger 2;equip 10 1;magic 2 22;msprite 0 10 9 1;");
		Game.call(hero(), "setStat", 3, 0, 33, true);
		// Read before saving, so the loaded scene must restore this exact countdown rather than
		// draw a new one.
		int countdown = at(Game.get(Game.engine(), "scene"), "fightCountdown");
		Game.script("save 1;");
		Object title = Game.title();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor("the saved map", () -> Game.stage() == 4);
		Object engine = Game.engine();
		// money 245 on a new game gives 345, so the new game starts with 100 gold.
		assertEquals(345, Game.get(engine, "gold"));
		assertEquals((byte) 2, Game.get(Game.call(Game.type("DataCache"), "getItem", 12), "count"));
		assertTrue((Boolean) Game.call(Game.type("DataCache"), "isEventSet", 2));
		assertEquals(2, ((Vector) Game.get(engine, "actors")).size());
		assertEquals(33, Game.call(hero(), "getStat", 3, 0));
		assertEquals(10, ((short[]) Game.get(hero(), "equipIds"))[0]);
		// The sword from equip 10 1 adds 8 to the base 12, and the loaded hero keeps that bonus.
		assertEquals(12 + 8, Game.call(hero(), "getStat", 6, 3));
		assertEquals(22, ((short[]) Game.get(((Vector) Game.get(engine, "actors")).elementAt(1), "actions"))[2]);
		// The player's sheet name comes back with the save as well.
		assertEquals("sprite_1", Game.get(engine, "playerSprite"));
		Object scene = Game.get(engine, "scene");
		assertEquals(1, at(scene, "sceneId"));
		assertEquals(10, at(Game.sprite(0), "column"));
		assertEquals(9, at(Game.sprite(0), "row"));
		assertEquals(1, ((Number) Game.call(Game.sprite(0), "getDirection")).intValue());
		assertEquals(countdown, at(scene, "fightCountdown"));
	}

	@Test
	public void hidingStopsTheTrackAndShowingResumesItAndRedraws() throws Exception {
		Object scene = Game.newGame();
		Object canvas = Game.canvas();
		Object player = Game.get(canvas, "sound");
		assertEquals(3, Game.get(player, "currentTrack"));
		// Only checked when Java Sound can open a sequencer; 400 is the STARTED state of an MMAPI
		// Player.
		if (Game.soundDevice()) {
			assertEquals("a real MIDI player plays it", 400, Game.call(Game.get(player, "player"), "getState"));
		}
		// Right is held down before hiding so the later check shows the canvas forgets held keys
		// when shown again; it is released at the end.
		Game.call(canvas, "keyPressed", Game.call(canvas, "getKeyCode", Game.RIGHT));
		Game.call(Game.type("GameUtils"), "showScreen", canvas, true);
		Game.waitFor("hidden", () -> (Boolean) Game.get(canvas, "hidden"));
		assertEquals(-1, Game.get(player, "currentTrack"));
		Object form = Game.display().getCurrent();
		Game.call(form, "commandAction", Game.get(form, "backCommand"), form);
		Game.waitFor("shown", () -> !(Boolean) Game.get(canvas, "hidden"));
		assertEquals("the same track again", 3, Game.get(player, "currentTrack"));
		assertEquals(-1, Game.get(player, "loopCount"));
		assertTrue("the held key is forgotten", !(Boolean) Game.call(Game.type("Input"), "isPressed", 1, false));
		Game.call(canvas, "keyReleased", Game.call(canvas, "getKeyCode", Game.RIGHT));
	}
}
