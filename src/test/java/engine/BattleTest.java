/*
 * End-to-end battle tests run through the Game helper. Each starts a new game, scripts a fight,
 * drives it by key presses and waits, and reads the fields of the battle state (state 3) and its
 * fighters. Slots 0 and 1 hold the party and the enemies come after them. Expected numbers follow
 * Fighter's rule that an attack hurts by attack less half the target's defence, at least 1.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {
	private Object battle;
	private final List<String> infos = new ArrayList<String>();

	@Before
	public void newGame() throws Exception {
		Game.newGame();
		battle = Game.state(3);
	}

	/** Starts a fight on map 2 (no fleeing) or 1 with the given enemies; waits for the first turn. */
	private void fight(int map, String... enemies) throws Exception {
		// The enemy ids follow their count in the script command.
		Game.script("fight " + map + " 1 9 " + enemies.length + " " + String.join(" ", enemies) + ";");
		Game.waitFor("the first turn", () -> Game.stage() == 3 && Game.get(battle, "activeFighter") != null);
	}

	private Object fighter(int slot) throws Exception {
		return Game.call(Game.get(battle, "fighters"), "get", slot);
	}

	private int stat(Object fighter, int i, int j) throws Exception {
		return (Integer) Game.call(fighter, "getStat", i, j);
	}

	private void waitTurn(int slot) throws Exception {
		Object f = fighter(slot);
		Game.waitFor("the turn of " + slot, () -> Game.get(battle, "activeFighter") == f);
	}

	/** Chooses a row on each menu level in turn. */
	private void choose(int... rows) throws Exception {
		// Assumes each level opens with the cursor on row 0, so row n is n presses of down, then
		// fire.
		for (int row : rows) {
			for (int i = 0; i < row; i++) {
				Game.press(Game.DOWN);
			}
			Game.press(Game.FIRE);
		}
	}

	private String message() throws Exception {
		Game.waitFor("a message", () -> (Boolean) Game.get(Game.engine(), "dialog.active"));
		String text = (String) Game.get(Game.engine(), "dialog.text");
		Game.waitFor("it closes", () -> !(Boolean) Game.get(Game.engine(), "dialog.active"));
		return text;
	}

	/** Reads the info lines until the battle has left for the given state. */
	private void readInfosUntil(int stage) throws Exception {
		// The dialog is read on every check, so a line still open is recorded once and repeats in
		// a row are skipped.
		Game.waitFor("the battle ends", () -> {
			if ((Boolean) Game.get(Game.engine(), "dialog.active")) {
				String text = (String) Game.get(Game.engine(), "dialog.text");
				if (infos.isEmpty() || !infos.get(infos.size() - 1).equals(text)) {
					infos.add(text);
				}
			}
			return Game.stage() == stage && !(Boolean) Game.get(Game.engine(), "dialog.active");
		});
	}

	@Test
	public void attackHitsTheChosenEnemyAndTurnsGoRoundInOrder() throws Exception {
		fight(2, "11", "11");
		assertEquals("the battle track", 1, Game.get(Game.canvas(), "sound.currentTrack"));
		waitTurn(0);
		choose(0, 1);
		// 30 - (12 - 2 / 2) = 19 HP, and the first slime, not chosen, keeps its 30.
		Game.waitFor("the second slime is hit", () -> stat(fighter(3), 3, 0) == 30 - (12 - 2 / 2));
		assertEquals(30, stat(fighter(2), 3, 0));
		waitTurn(1);
		int hp = stat(fighter(0), 3, 0) + stat(fighter(1), 3, 0);
		choose(0, 0);
		waitTurn(0);
		// Each slime hurts by at least 8 - 6 / 2 = 5, so the party loses at least 10 HP in all.
		assertTrue("both slimes attacked the party", stat(fighter(0), 3, 0) + stat(fighter(1), 3, 0) <= hp - 2 * (8 - 6 / 2));
		// stats[11] below 0 marks a fighter who has acted; the new round sets it back to 0.
		assertEquals("the round mark was cleared", 0, ((int[]) Game.get(fighter(1), "stats"))[11]);
	}

	@Test
	public void magicListsAffordableSpellsPaysMpAndHurtsByKind() throws Exception {
		fight(2, "11");
		for (int i = 0; i < 20; i++) {
			// Repeated because the slot may be picked at random; with one enemy, in slot 2, every
			// pick must land there.
			assertEquals("an enemy's own-row spell lands on its one enemy", 2, Game.call(battle, "pickRandomSlot", true));
		}
		waitTurn(0);
		choose(1);
		assertEquals("no spell in his empty slots", "无法使用", message());
		// An empty action list gives a different message from a list whose slots are all empty.
		Game.set(fighter(0), "actions", new short[0]);
		choose(1);
		assertEquals("无魔法", message());
		((int[]) Game.get(fighter(0), "stats"))[12] = -1;
		choose(1);
		assertEquals("不能施法", message());
		// After the refusal the cursor stays on the magic row, so it goes back up to attack first.
		Game.press(Game.UP);
		choose(0, 0);
		waitTurn(1);
		// With 5 MP, only spells costing no more than that are listed.
		Game.call(fighter(1), "setStat", 5, 0, 5, true);
		choose(1);
		assertEquals("only the heal costs no more than 5 MP", 1, Game.call(Game.get(battle, "spellList"), "size"));
		Game.press(Game.SOFT);
		Game.call(fighter(1), "setStat", 5, 0, 30, true);
		// Back at 30 MP: magic, the second spell, the first target; its cost of 6 is taken when it
		// starts.
		choose(0, 1, 0);
		Game.waitFor("the fireball lands", () -> (Boolean) Game.get(fighter(2), "dead"));
		assertEquals(30 - 6, stat(fighter(1), 5, 0));
	}

	@Test
	public void itemsHealTheChosenMemberOrRaiseTheFallenAndAreUsedUp() throws Exception {
		fight(2, "11");
		Game.call(fighter(0), "setStat", 3, 0, 20, true);
		Game.call(fighter(1), "setStat", 3, 0, 0, true);
		Game.set(fighter(1), "dead", true);
		waitTurn(0);
		choose(2, 0, 0);
		// From 20 HP the item is expected to give 70.
		Game.waitFor("healed", () -> stat(fighter(0), 3, 0) >= 60);
		assertEquals(70, stat(fighter(0), 3, 0));
		// The item used leaves a count of 2 in DataCache.
		assertEquals((byte) 2, Game.get(Game.call(Game.type("DataCache"), "getItem", 1), "count"));
		Game.call(Game.type("DataCache"), "addItem", 4, 1);
		waitTurn(0);
		choose(2);
		// rowOf finds item 4's row in the battle's item list, so the test does not rely on its
		// place.
		choose(Game.rowOf((java.util.Vector) Game.get(battle, "itemList"), 4), 0);
		Game.waitFor("the holy water raises the fallen 小雪", () -> !(Boolean) Game.get(fighter(1), "dead"));
		assertEquals(20, stat(fighter(1), 3, 0));
	}

	@Test
	public void fleeWorksOnMapOneAndFailsElsewhere() throws Exception {
		fight(1, "11");
		waitTurn(0);
		// result is set beforehand so the test can see fleeing set it back to 0.
		Game.set(Game.engine(), "result", 1);
		choose(3);
		readInfosUntil(4);
		assertTrue(infos.contains("逃离战场"));
		assertEquals(0, Game.get(Game.engine(), "result"));
		fight(2, "11");
		waitTurn(0);
		choose(3);
		assertEquals("逃跑失败", message());
		// A failed flight leaves the turn with the same fighter.
		assertSame(fighter(0), Game.get(battle, "activeFighter"));
	}

	@Test
	public void victoryGivesGoldExpAndLevelsThenTheMapAndItsMusic() throws Exception {
		fight(2, "11", "11");
		// Both enemies at 1 HP, so each of the two attacks kills one.
		Game.call(fighter(2), "setStat", 3, 0, 1, true);
		Game.call(fighter(3), "setStat", 3, 0, 1, true);
		Object hero = fighter(0);
		waitTurn(0);
		choose(0, 0);
		waitTurn(1);
		choose(0, 0);
		readInfosUntil(4);
		assertTrue(infos.toString(), infos.contains("得到16点经验"));
		assertTrue(infos.toString(), infos.contains("阿强升级了"));
		assertTrue(infos.toString(), infos.contains("得到20\\d"));
		assertEquals(120, Game.get(Game.engine(), "gold"));
		assertEquals(2, stat(hero, 0, 3));
		assertEquals("exp left over toward the next level", 6, stat(hero, 1, 0));
		// 80 + 12 matches the first growth row's max HP gain, and the next line shows that HP is
		// filled to the new maximum.
		assertEquals(80 + 12, stat(hero, 2, 3));
		assertEquals(92, stat(hero, 3, 0));
		assertEquals("the map's track again", 3, Game.get(Game.canvas(), "sound.currentTrack"));
	}

	@Test
	public void defeatShowsGameOverThenTheTitle() throws Exception {
		fight(2, "13");
		// With member 1 fallen and the hero at 1 HP, the enemy's hit ends the battle in defeat.
		Game.set(fighter(1), "dead", true);
		Game.call(fighter(0), "setStat", 3, 0, 1, true);
		waitTurn(0);
		choose(0, 0);
		readInfosUntil(0);
		assertTrue(infos.contains("战斗失败"));
		// Defeat leads to state 0 with argument 2, the result screen, and from there to the title.
		assertEquals(2, Game.argument());
		Object result = Game.get(Game.state(0), "shown");
		assertEquals("游戏结束", 0, Game.get(result, "resultType"));
		Game.waitFor("the title", () -> Game.stage() == 0 && Game.argument() == 1);
	}

	@Test
	public void beatingTheWolfKingOnHisMapClearsTheGameThenTheTitle() throws Exception {
		Game.script("scene 2 5 3 1;");
		Game.idle();
		Game.press(Game.RIGHT);
		// Fire is pressed only once the roar has finished typing, so the press closes the dialog
		// and starts his fight.
		Game.waitFor("his roar", () -> "吼！".equals(Game.get(Game.engine(), "dialog.text")) && !(Boolean) Game.get(Game.engine(), "dialog.typing"));
		Game.press(Game.FIRE);
		Game.waitFor("his fight", () -> Game.stage() == 3 && Game.get(battle, "activeFighter") != null);
		// The boss is slot 2, and at 1 HP one attack wins.
		Game.call(fighter(2), "setStat", 3, 0, 1, true);
		waitTurn(0);
		choose(0, 0);
		Game.waitFor("back on his map", () -> Game.stage() == 4);
		String said = Game.idle();
		assertTrue(said, said.contains("我输了……") && said.endsWith("村子得救了！"));
		Game.waitFor("the result", () -> Game.stage() == 0 && Game.argument() == 2);
		assertEquals("游戏通关", 1, Game.get(Game.get(Game.state(0), "shown"), "resultType"));
		Game.waitFor("the title", () -> Game.stage() == 0 && Game.argument() == 1);
	}
}
