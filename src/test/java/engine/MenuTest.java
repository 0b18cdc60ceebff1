/*
 * Checks the in-game menu by pressing keys on a new game and reading the menu's level, cursor and
 * lists by reflection. The soft key opens the menu from the map; pick moves the cursor down to a
 * row and presses fire, and choose also waits for the level that row opens. Each level keeps its
 * own list of rows in lists. Tests seed items, states or a scene change through script lines
 * before opening the menu.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	/**
	 * The menu object of state 1 and the first two party members, read again before each test.
	 */
	private Object menu, hero, mage;

	@Before
	public void openMenu() throws Exception {
		Game.newGame();
		Object screen = Game.state(1);
		menu = Game.get(screen, "menu");
		Vector actors = (Vector) Game.get(Game.engine(), "actors");
		hero = actors.elementAt(0);
		mage = actors.elementAt(1);
	}

	/**
	 * The soft key opens the menu from the map, shown by stage 1.
	 */
	private void open() throws Exception {
		Game.press(Game.SOFT);
		Game.waitFor("the menu", () -> Game.stage() == 1);
	}

	private int level() throws Exception {
		return (Integer) Game.get(menu, "menuLevel");
	}

	/** Moves the cursor down to row and confirms; waits for the level that opens. */
	private void choose(int row, int next) throws Exception {
		pick(row);
		Game.waitFor("level " + next + " from " + level(), () -> level() == next);
	}

	/**
	 * Only down is pressed, so the loop ends only when presses of down bring the cursor to the
	 * row.
	 */
	private void pick(int row) throws Exception {
		while ((Integer) Game.get(menu, "cursor") != row) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
	}

	private Vector list(int level) throws Exception {
		return ((Vector[]) Game.get(menu, "lists"))[level];
	}

	private int rowOf(int level, int id) throws Exception {
		return Game.rowOf(list(level), id);
	}

	private int stat(Object f, int i, int j) throws Exception {
		return (Integer) Game.call(f, "getStat", i, j);
	}

	private String message() throws Exception {
		Game.waitFor("a message", () -> (Boolean) Game.get(Game.engine(), "dialog.active"));
		return (String) Game.get(Game.engine(), "dialog.text");
	}

	@Test
	public void statusPageShowsTheChosenMemberAndCancelLeavesEachLevel() throws Exception {
		open();
		choose(0, 4);
		choose(1, 7);
		// Level 7, the status page, holds the member chosen on row 1, the mage.
		assertSame(mage, Game.call(menu, "itemAt", 1));
		Game.press(Game.SOFT);
		Game.waitFor("the members", () -> level() == 4);
		Game.press(Game.SOFT);
		Game.waitFor("the top", () -> level() == 1);
		Game.press(Game.SOFT);
		Game.waitFor("the map", () -> Game.stage() == 4);
	}

	@Test
	public void equipmentOffersWhatTheJobMayWearAndAppliesItsBonuses() throws Exception {
		Game.script("item 10 1;item 11 1;");
		open();
		choose(1, 4);
		choose(0, 5);
		choose(0, 3);
		// The hero's choice has two rows, take off and the sword from item 10; the staff, item 11,
		// is left out.
		assertEquals("take off, and the sword but not the staff", 2, list(3).size());
		choose(1, 5);
		// Stat (6, 3) goes from 12 to 12 + 8 with the sword worn and back to 12 after take off.
		assertEquals(12 + 8, stat(hero, 6, 3));
		assertEquals(10, ((short[]) Game.get(hero, "equipIds"))[0]);
		assertEquals("铁剑", Game.get(((Vector) Game.get(Game.state(1), "equipList")).elementAt(0), "name"));
		choose(0, 3);
		assertEquals("the one sword is worn", 1, list(3).size());
		choose(0, 5);
		assertEquals(12, stat(hero, 6, 3));
		assertEquals(0, ((short[]) Game.get(hero, "equipIds"))[0]);
	}

	@Test
	public void itemsAreUsedOnAMemberOrTheWholeParty() throws Exception {
		Game.script("item 2 1;state 10 -1;");
		open();
		choose(2, 3);
		choose(rowOf(3, 1), 4);
		choose(0, 3);
		assertEquals(60, stat(hero, 3, 0));
		assertEquals(10, stat(mage, 3, 0));
		// The count is read from DataCache, the game's item store, as a byte.
		assertEquals((byte) 2, Game.get(Game.call(Game.type("DataCache"), "getItem", 1), "count"));
		choose(rowOf(3, 2), 4);
		// For item 2 the member list's first row is 全体使用, so confirming row 0 reaches every
		// member.
		assertEquals("全体使用", Game.get(list(4).elementAt(0), "name"));
		choose(0, 3);
		assertEquals(80, stat(hero, 3, 0));
		assertEquals(50, stat(mage, 3, 0));
		// Using the only item 2 removes its row, leaving one row at level 3.
		assertEquals("the last one is gone", 1, list(3).size());
	}

	@Test
	public void itemViewListsEverythingHeld() throws Exception {
		Game.script("item 10 1;item 20 1;");
		open();
		choose(3, 3);
		assertEquals(3, list(3).size());
		// rowOf throws when item 20 has no row, so the bare call is itself the check.
		rowOf(3, 20);
	}

	@Test
	public void systemMenuLoadsSavesWhereAllowedAndReturnsToTheTitle() throws Exception {
		open();
		choose(4, 2);
		Game.press(Game.FIRE);
		// With nothing saved, loading from the first row gives 无效存档; row 1 then saves.
		assertEquals("无效存档", message());
		Game.idle();
		pick(1);
		assertEquals("存档完成", message());
		Game.waitFor("the map", () -> Game.stage() == 4);
		Game.idle();
		Game.script("scene 2 1 3 1;");
		Game.idle();
		open();
		choose(4, 2);
		pick(1);
		// On scene 2 saving is refused with 此处不行 and the menu stays open at stage 1.
		assertEquals("此处不行", message());
		assertEquals(1, Game.stage());
		Game.idle();
		// Row 3 leaves for the title, which plays its own track 0.
		pick(3);
		Game.waitFor("the title", () -> Game.stage() == 0 && Game.argument() == 1);
		assertEquals("the title's own track", 0, Game.get(Game.canvas(), "sound.currentTrack"));
	}

	@Test
	public void soundMenuMutesAndResumesTheTrackThatWasPlaying() throws Exception {
		Object player = Game.get(Game.canvas(), "sound");
		open();
		choose(4, 2);
		choose(2, 8);
		choose(1, 2);
		assertTrue((Boolean) Game.get(player, "muted"));
		// Muting stops the track; unmuting later resumes track 3, the one the map was playing.
		assertEquals(-1, Game.get(player, "currentTrack"));
		choose(2, 8);
		choose(0, 2);
		assertFalse((Boolean) Game.get(player, "muted"));
		assertEquals("the map's track again", 3, Game.get(player, "currentTrack"));
	}
}
