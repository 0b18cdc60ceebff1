/*
 * Checks the script engine's commands and conditions on one game started for the whole class. Most
 * tests queue parsed lines and call runScript themselves while holding the engine's lock, so the
 * game's timer and paint cannot run between their steps; others queue through Game.script and let
 * the game run them. pass returns how many commands are left waiting, which shows where a pass
 * stops. A test that leaves a dialogue or wait open calls Game.idle before ending.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** ScriptEngine's rules, run as the suite builds it, between two frames of the game. */
public class ScriptTest {
	/**
	 * One engine for the class, so flags, gold, items and party changes made by one test carry
	 * into the next.
	 */
	private static Object engine;

	@BeforeClass
	public static void newGame() throws Exception {
		Game.newGame();
		engine = Game.engine();
	}

	/**
	 * Splits a script into lines on ';' and each line into words on ' ', with the game's own
	 * GameUtils.parseTable.
	 */
	private static Object[] lines(String script) throws Exception {
		return (Object[]) Game.call(Game.type("GameUtils"), "parseTable", script, ';', ' ');
	}

	/** Queues the lines and runs one pass; returns the commands left waiting. */
	private static int pass(String script) throws Exception {
		Game.call(engine, "queueCommands", lines(script), false);
		Game.call(engine, "runScript");
		return (Integer) Game.call(Game.get(engine, "scriptQueue"), "size");
	}

	private static int gold() throws Exception {
		return (Integer) Game.get(engine, "gold");
	}

	private static boolean holds(String condition) throws Exception {
		return (Boolean) Game.call(Game.get(engine, "conditions"), "evaluate", condition);
	}

	@Test
	public void ifSkipsToItsOwnEndAndUnknownCommandsAreDropped() throws Exception {
		synchronized (engine) {
			int gold = gold();
			// Tracing: if 0 skips to its own end, past the nested if 1 block, so money 1, 2 and 4
			// never run; money 8 runs; inside if 1, if 0 skips money 16, dance is unknown and
			// dropped, and money 32 runs, so gold rises by 40.
			pass("if 0;money 1;if 1;money 2;end;money 4;end;money 8;if 1;if 0;money 16;end;dance 3;money 32;end;");
			assertEquals(gold + 8 + 32, gold());
		}
	}

	@Test
	public void runFirstPutsNewCommandsAheadOfThoseWaiting() throws Exception {
		synchronized (engine) {
			Object queue = Game.get(engine, "scriptQueue");
			Game.call(engine, "queueCommands", lines("money 1;money 2;"), false);
			// runFirst true puts money 3 ahead of the two waiting lines, so poll returns 3, then
			// 1, then 2.
			Game.call(engine, "queueCommands", new String[] { "money", "3" }, true);
			assertEquals("3", ((String[]) Game.call(queue, "poll"))[1]);
			assertEquals("1", ((String[]) Game.call(queue, "poll"))[1]);
			assertEquals("2", ((String[]) Game.call(queue, "poll"))[1]);
			// Each scene or fight line gets an effect line queued before it, so entries 0 and 2
			// are effects and the one at 2 carries argument 2.
			Game.call(engine, "queueCommands", lines("scene 1 7 7 2;fight 1 1 9 1 11;"), false);
			assertEquals("an effect goes before each scene", "effect", ((String[]) Game.call(queue, "get", 0))[0]);
			assertEquals("effect", ((String[]) Game.call(queue, "get", 2))[0]);
			assertEquals("2", ((String[]) Game.call(queue, "get", 2))[1]);
			// Empties the queue so no scene change or fight runs after this test.
			Game.call(queue, "clearAll");
		}
	}

	@Test
	public void sayEndsThePassMoneyAndItemDoNot() throws Exception {
		synchronized (engine) {
			int gold = gold();
			// The quoted command word still runs; the pass runs money 5 and item 12 2, stops after
			// say, and leaves money 7 waiting, so one command remains.
			assertEquals(1, pass("\"money\" 5;item 12 2;say 0 \"你 好\";money 7;"));
			assertEquals(gold + 5, gold());
			assertTrue((Boolean) Game.get(engine, "dialog.active"));
			assertEquals("quotes hold a space and are dropped", "你 好", Game.get(engine, "dialog.text"));
			// halt, put first, empties the queue, so money 7 never runs.
			Game.call(engine, "queueCommands", new String[] { "halt" }, true);
			Game.call(engine, "runScript");
			assertEquals(0, Game.call(Game.get(engine, "scriptQueue"), "size"));
			assertEquals("halt dropped the rest", gold + 5, gold());
		}
		// Reads the open dialogue so the next test finds none.
		Game.idle();
	}

	@Test
	public void triggerRunsAOneShotFlagOnceAndFlipsAToggle() throws Exception {
		synchronized (engine) {
			Object cache = Game.type("DataCache");
			assertFalse((Boolean) Game.call(cache, "isEventSet", 2));
			pass("trigger 2;trigger 3;");
			assertTrue((Boolean) Game.call(cache, "isEventSet", 2));
			assertTrue((Boolean) Game.call(cache, "isEventSet", 3));
			pass("trigger 2;trigger 3;");
			assertTrue("one-shot stays set", (Boolean) Game.call(cache, "isEventSet", 2));
			assertFalse("a toggle flips back", (Boolean) Game.call(cache, "isEventSet", 3));
			// toggleFlag on flag 0, already run by the new game, returns null.
			assertEquals("flag 0 (new game) already ran", null, Game.call(cache, "toggleFlag", 0));
		}
	}

	@Test
	public void conditionsReadFlagsItemsGoldChoiceAndResult() throws Exception {
		synchronized (engine) {
			// Gold 100, result 1 and choice 2 are set directly before any condition is read.
			Game.set(engine, "gold", 100);
			Game.set(engine, "result", 1);
			Game.set(engine, "choice", 2);
			Game.call(Game.type("DataCache"), "addItem", 13, 3);
			assertTrue(holds("event[0]"));
			assertFalse(holds("event[1]"));
			assertTrue(holds("item[13,3]"));
			assertFalse(holds("item[13,4]"));
			assertFalse(holds("item[14,1]"));
			// money>99&money<101 holds only for 100.
			assertTrue(holds("money>99&money<101"));
			assertFalse(holds("money=99|money>100"));
			assertTrue(holds("(choice=2)&(result=1)"));
			assertTrue(holds("!(result=0)&((choice=1)|(choice=2))"));
			assertFalse(holds("!event[0]"));
			assertTrue(holds("1"));
			assertFalse(holds("0"));
			assertTrue("= binds tighter than &", holds("money=100&choice=2"));
			assertTrue("= binds tighter than |", holds("choice=1|money=100"));
			assertTrue("spaces and a minus sign are read", holds("money > -1"));
		}
	}

	private static Object sprite(int i) throws Exception {
		return Game.sprite(i);
	}

	@Test
	public void commandsChangeTheGameAsTheirCodeSays() throws Exception {
		Object scene = Game.get(engine, "scene");
		Game.script("choose 1 问 好|不;");
		// Right is pressed once the question is typed, moving to the second option, which lands in
		// choice as 1.
		Game.waitFor("the question typed", () -> !(Boolean) Game.get(engine, "dialog.typing"));
		Game.press(Game.RIGHT);
		Game.idle();
		assertEquals("the choice lands in choice", 1, Game.get(engine, "choice"));
		Game.script("msprite 0 7 7 2;backward 0;");
		// backward moves sprite 0 one tile back, from row 7 to row 6.
		Game.waitFor("a step back", () -> ((Number) Game.get(sprite(0), "row")).intValue() == 6);
		// The reads below at row * 16 + column show map writes a tile at column x, row y of layer
		// 0 base, 1 overlay and 2 detail.
		Game.script("map 0 4 6 3;map 1 2 1 0;map 2 0 5 0;");
		assertEquals(3, ((byte[]) Game.get(scene, "baseLayer"))[6 * 16 + 4]);
		assertEquals(0, ((byte[]) Game.get(scene, "overlayLayer"))[1 * 16 + 2]);
		assertEquals(0, ((byte[]) Game.get(scene, "detailLayer"))[5 * 16 + 0]);
		// csprite builds sprite 9; the checks then read the say line defined by cevent from its
		// userData, its behaviour as set by control, and its visibility after setSprite 9 0.
		Game.script("cevent 2 say,9,我是幻影。/;csprite 9 幻影 8 5 2 0 1 1 4*2*3 3 auto -1 0 2;control 9 still;setSprite 9 0;");
		Object phantom = sprite(9);
		assertEquals("幻影", Game.get(phantom, "name"));
		assertEquals("我是幻影。", ((String[]) ((Object[]) Game.get(phantom, "userData"))[0])[2]);
		assertEquals(Game.call(Game.type("DataCache"), "getBehavior", "still"), Game.get(phantom, "behavior"));
		assertFalse((Boolean) Game.get(phantom, "visible"));
		Game.script("msprite 9 10 6 2;dsprite 9;");
		assertEquals(null, sprite(9));
		// dsprite removes sprite 9 after msprite put it at (10,6), and its detail cell 6 * 16 + 10
		// goes back to 0.
		assertEquals("its tile is freed", 0, ((byte[]) Game.get(scene, "detailLayer"))[6 * 16 + 10]);
		Game.script("splayer 2;sanimation 4*1*1;");
		assertEquals("sprite_2", Game.get(sprite(0), "sheet"));
		assertEquals("4*1*1", Game.get(sprite(0), "animation.spec"));
		// The checks read a third member added by aplayer, spell 22 at actions[2] of the second
		// member, item 12 at the hero's equipIds[1], and the new member at 5 HP.
		Game.script("splayer 1;setAnimation 4*2*4;aplayer 3;magic 2 22;equip 12 1;state 5 -1;");
		java.util.Vector actors = (java.util.Vector) Game.get(engine, "actors");
		assertEquals(3, actors.size());
		assertEquals(22, ((short[]) Game.get(actors.elementAt(1), "actions"))[2]);
		assertEquals(12, ((short[]) Game.get(actors.elementAt(0), "equipIds"))[1]);
		assertEquals(5, Game.call(actors.elementAt(2), "getStat", 3, 0));
		// dplayer 3 takes the third member out again, leaving two.
		Game.script("dplayer 3;state -1 -1;");
		assertEquals(2, actors.size());
		assertEquals(80, Game.call(actors.elementAt(0), "getStat", 3, 0));
		Object player = Game.get(Game.canvas(), "sound");
		Game.script("stopsound;");
		assertEquals(-1, Game.get(player, "currentTrack"));
		// While effect 4 runs the track is 2; once the script is idle, track 3, which was playing
		// before, is back.
		Game.script("playsound 3 0;effect 4;");
		assertEquals("the night plays track 2", 2, Game.get(player, "currentTrack"));
		Game.idle();
		assertEquals("then the track before it", 3, Game.get(player, "currentTrack"));
		synchronized (engine) {
			int gold = gold();
			// delay 20 sets 20 frames of waiting and ends the pass, leaving money 1 queued, so
			// gold is unchanged.
			assertEquals(1, pass("delay 20;money 1;"));
			assertEquals(20, Game.get(engine, "delayFrames"));
			assertEquals(gold, gold());
		}
		Game.idle();
	}
}
