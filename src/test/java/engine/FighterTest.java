/*
 * Checks Fighter's battle rules directly in the test JVM, without the emulator. The game's built
 * property and item files are read into DataCache once for the class. Fighters are given slots in
 * a FighterList in argument order. Each action is started and then updated until the actor is no
 * longer ready, so every assertion sees the action's finished result.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Fighter's rules on the game's own /property.bin and /item.bin, in a plain JVM. */
public class FighterTest {
	@BeforeClass
	public static void load() throws Exception {
		DataCache.loadGroups(new DataInputStream(new FileInputStream("target/classes/property.bin")));
		DataCache.loadItems(new DataInputStream(new FileInputStream("target/classes/item.bin")));
	}

	/**
	 * Each fighter's slot is set to its index in the argument order, so the targets passed to act
	 * (1 for the mage, 2 for the slime) name fighters by that order.
	 */
	private static FighterList battle(Fighter... fighters) {
		FighterList list = new FighterList(4);
		for (int i = 0; i < fighters.length; i++) {
			fighters[i].slot = i;
			list.add(fighters[i]);
		}
		return list;
	}

	/**
	 * act returns only once ready turns false, so the checks that follow see the action's whole
	 * effect, not a partly run one.
	 */
	private static void act(Fighter actor, int type, FighterList list, int target, boolean fallen, int item) {
		actor.startAction(type, list, target, fallen, item);
		while (actor.ready) {
			actor.update();
		}
	}

	@Test
	public void itemsAndSpellsHealHurtAndRaiseByKindOnTheirRow() throws Exception {
		Fighter hero = new Fighter(1, false), mage = new Fighter(2, false);
		Fighter slime = new Fighter(11, true), bat = new Fighter(12, true);
		FighterList list = battle(hero, mage, slime, bat);
		hero.setStat(3, 0, 10, true);
		mage.setStat(3, 0, 0, true);
		mage.dead = true;
		act(hero, 3, list, -1, false, 2);
		assertEquals(50, hero.getStat(3, 0));
		assertEquals("a living-ally item passes the fallen by", 0, mage.getStat(3, 0));
		act(hero, 3, list, 1, true, 3);
		assertFalse("revive herb raises the fallen one", mage.dead);
		assertEquals(30, mage.getStat(3, 0));
		act(mage, 2, list, -2, false, 25);
		// With the bat at 40 HP, the expected value is 40 - (20 + 12 - 3 / 2) = 40 - (32 - 1) = 9,
		// since 3 / 2 is integer division and gives 1.
		assertEquals("storm hits the whole enemy row: 20 + magic 12 - mdef / 2", 40 - (20 + 12 - 3 / 2), bat.getStat(3, 0));
		assertTrue(slime.dead);
		assertEquals(0, slime.getStat(3, 0));
		assertEquals("MP paid", 30 - 14, mage.getStat(5, 0));
		// hitTimer is zeroed first so the next assertion can tell whether the attack on slot 2,
		// the fallen slime, reached it.
		Game.set(slime, "hitTimer", 0);
		act(hero, 1, list, 2, false, 0);
		assertEquals("an attack on the fallen misses", 0, Game.get(slime, "hitTimer"));
	}

	@Test
	public void effectsPastTheTwelveStatsAddToTheirTotalsAndTheRecordIsNotShared() {
		Fighter hero = new Fighter(1, false);
		hero.equip(DataCache.getItem(15), true);
		assertEquals("the charm's double experience", 1, hero.stats[50]);
		// Writing into this hero's actions must not show in a fresh Fighter of the same id, which
		// the next line checks.
		hero.actions[0] = 21;
		assertEquals("the record's list is not shared", 0, new Fighter(1, false).actions[0]);
	}
}
