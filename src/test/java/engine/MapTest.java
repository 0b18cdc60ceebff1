/*
 * Drives a new game on its first map through the emulator and checks map behaviour by reading
 * scene and sprite fields through reflection: layers, animated tiles, camera offsets, walking,
 * blocking, triggers, scene changes, random fights and camera commands. Each test starts a new
 * game, moves the player with key presses or queued msprite lines, and waits for the state it
 * expects before asserting, since the game runs on its own timer.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MapTest {
	/**
	 * The scene keeps its identity across scene changes, as the tests read sceneId from this same
	 * object after moving to scene 2 and back.
	 */
	private Object scene;

	/**
	 * Each test starts from a new game on the map with its opening dialogue already read.
	 */
	@Before
	public void newGame() throws Exception {
		scene = Game.newGame();
	}

	/**
	 * Reads any numeric field as an int, whatever its Number type.
	 */
	private int at(Object o, String field) throws Exception {
		return ((Number) Game.get(o, field)).intValue();
	}

	private void walk(int key, int column, int row) throws Exception {
		Game.press(key);
		Object player = Game.sprite(0);
		// Waits until x and y sit exactly on the tile grid, column * 16 and row * 16, before the
		// tile itself is checked.
		Game.waitFor("the step to end", () -> at(player, "x") == at(player, "column") * 16 && at(player, "y") == at(player, "row") * 16);
		assertEquals(column, at(player, "column"));
		assertEquals(row, at(player, "row"));
	}

	/**
	 * Waits for a dialogue to open, then reads its text.
	 */
	private String dialogText() throws Exception {
		Game.waitFor("a dialogue", () -> (Boolean) Game.get(Game.engine(), "dialog.active"));
		return (String) Game.get(Game.engine(), "dialog.text");
	}

	@Test
	public void firstSceneLoadsItsLayersAnimatesTilesAndTheCameraFollowsInsideTheMap() throws Exception {
		assertEquals(1, at(scene, "sceneId"));
		assertNotNull("version 3 has an overlay", Game.get(scene, "overlayLayer"));
		byte[] anim = (byte[]) Game.get(scene, "animTiles");
		byte first = anim[1];
		// The array reference is kept and its entry 1 must change, so the animation has to write
		// into this same array in place.
		Game.waitFor("the water tile cycles", () -> anim[1] != first);
		// For X this is half a 176-pixel view, 88, minus the player's centre 7 * 16 + 8 = 120,
		// giving -32.
		assertEquals("player (7,7) centred", -32, at(scene, "offsetX"));
		assertEquals(-20, at(scene, "offsetY"));
		Game.script("msprite 0 1 1 2;");
		Game.waitFor("camera stops at the map's corner", () -> at(scene, "offsetX") == 0 && at(scene, "offsetY") == 0);
		Game.script("msprite 0 14 14 2;");
		// At the far corner each offset is view size minus map size: 176 - 256 = -80 and 208 - 256
		// = -48.
		Game.waitFor("and at the other", () -> at(scene, "offsetX") == 176 - 256 && at(scene, "offsetY") == 208 - 256);
	}

	@Test
	public void playerWalksTileByTileAnimatedAndIsBlockedByTreesAndSprites() throws Exception {
		Object player = Game.sprite(0);
		// A one-element array lets the lambda record whether any walk frame above 0 was seen
		// during the wait.
		boolean[] animated = { false };
		Game.press(Game.RIGHT);
		Game.waitFor("one tile right", () -> {
			animated[0] |= ((Number) Game.get(player, "spriteFrame")).intValue() > 0;
			return at(player, "x") == 8 * 16;
		});
		assertTrue("walk frames", animated[0]);
		byte[] detail = (byte[]) Game.get(scene, "detailLayer");
		// The layer is indexed row * 16 + column, so (8,7) is 7 * 16 + 8 = 120; -1 marks the
		// player's tile and 0 the one left behind.
		assertEquals("the player's tile is marked", -1, detail[7 * 16 + 8]);
		assertEquals("the tile left is freed", 0, detail[7 * 16 + 7]);
		Game.script("msprite 0 1 4 3;");
		walk(Game.LEFT, 1, 4);
		Game.script("msprite 0 6 4 3;");
		// Fire is pressed on the map before walking into the chief; the later check that his text
		// is unchanged shows this press is not kept for his dialogue.
		Game.press(Game.FIRE);
		walk(Game.LEFT, 6, 4);
		assertEquals("walking into the chief talks to him", "你好，年轻人。外面很危险。", dialogText());
		Game.waitFor("his line typed", () -> !(Boolean) Game.get(Game.engine(), "dialog.typing"));
		// The pause gives a kept fire press time to move the dialogue on, so unchanged text
		// afterwards means none was kept.
		Thread.sleep(300);
		assertEquals("fire pressed on the map is not kept for him", "你好，年轻人。外面很危险。", Game.get(Game.engine(), "dialog.text"));
		assertEquals("村长", Game.get(Game.engine(), "dialog.title"));
		assertEquals("he turns to the player", 1, ((Number) Game.call(Game.sprite(1), "getDirection")).intValue());
	}

	@Test
	public void randomWalkerMovesAndThePatrolHoldsTheScriptUntilItsPathEnds() throws Exception {
		Object child = Game.sprite(2);
		// Packs the position as x + y * 1000 so one comparison sees a move on either axis while x
		// stays under 1000.
		int home = at(child, "x") + at(child, "y") * 1000;
		Game.waitFor("the child walks", () -> at(child, "x") + at(child, "y") * 1000 != home);
		Object guard = Game.sprite(3);
		Game.script("msprite 0 5 12 1;");
		Game.press(Game.RIGHT);
		Game.waitFor("the patrol starts", () -> at(guard, "column") == 7);
		// While the guard walks its path, a waitCount above zero holds the script and no dialogue
		// is open yet.
		assertTrue("the script is held", (Integer) Game.get(Game.engine(), "waitCount") > 0);
		assertTrue(!(Boolean) Game.get(Game.engine(), "dialog.active"));
		Game.waitFor("it walks its path", () -> at(guard, "column") == 9);
		assertEquals("巡逻完毕。", dialogText());
		assertEquals(6, at(guard, "column"));
	}

	@Test
	public void triggersShowMessagesAndChangeScenesAndBack() throws Exception {
		Game.script("msprite 0 3 5 2;");
		walk(Game.DOWN, 3, 6);
		assertEquals("石碑：勇者之村", dialogText());
		Game.idle();
		Game.script("msprite 0 14 8 1;");
		Game.press(Game.RIGHT);
		// The closing effect must show before the scene id changes.
		Game.waitFor("the closing effect", () -> (Boolean) Game.get(Game.engine(), "effects.active"));
		Game.waitFor("scene 2", () -> at(scene, "sceneId") == 2);
		Game.idle();
		assertEquals(1, at(Game.sprite(0), "column"));
		assertEquals(3, at(Game.sprite(0), "row"));
		// Scene 2's map is smaller than the view, so it is centred: (176 - 160) / 2 = 8 and (208 -
		// 128) / 2 = 40.
		assertEquals("a small map is centred", (176 - 160) / 2, at(scene, "offsetX"));
		assertEquals((208 - 128) / 2, at(scene, "offsetY"));
		Game.press(Game.LEFT);
		Game.waitFor("back on scene 1", () -> at(scene, "sceneId") == 1);
		Game.idle();
		assertEquals(14, at(Game.sprite(0), "column"));
	}

	@Test
	public void stepsCountDownToARandomFight() throws Exception {
		Game.script("scene 2 4 3 1;");
		Game.idle();
		// A countdown of 0 means the next step drops it to -1 without a fight, and the step after
		// that starts one and sets a new countdown of at least 5.
		Game.set(scene, "fightCountdown", 0);
		walk(Game.RIGHT, 5, 3);
		assertEquals(-1, at(scene, "fightCountdown"));
		assertEquals(4, Game.stage());
		Game.press(Game.LEFT);
		Game.waitFor("a fight", () -> Game.stage() == 3);
		assertTrue("countdown set again", at(scene, "fightCountdown") >= 5);
	}

	@Test
	public void pcenterPansAndHoldsTheScriptAndScenterFollowsAnotherSprite() throws Exception {
		// Queued directly instead of through Game.script, which waits for an empty queue, because
		// pcenter holds the script until the pan ends and the test must watch the pan.
		Game.call(Game.engine(), "queueCommands", Game.call(Game.type("GameUtils"), "parseTable", "pcenter 12 12 4;say 1 好;", ';', ' '), false);
		Game.waitFor("the pan starts", () -> at(scene, "offsetX") < -32);
		assertTrue(!(Boolean) Game.get(Game.engine(), "dialog.active"));
		assertEquals("好", dialogText());
		assertEquals(176 - 256, at(scene, "offsetX"));
		assertEquals(208 - 256, at(scene, "offsetY"));
		Game.idle();
		Game.script("scenter 1;");
		// Following the chief at (5,4), near the map's corner, clamps both offsets to 0.
		Game.waitFor("the camera follows the chief at (5,4)", () -> at(scene, "offsetX") == 0 && at(scene, "offsetY") == 0);
	}
}
