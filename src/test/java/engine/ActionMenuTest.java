package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The order of ActionMenu's steps that the title, menu, shop and battle screens rely on. */
public class ActionMenuTest {
	private Vector first = new Vector(), second = new Vector(), empty = new Vector();
	private ActionMenu menu;

	@Before
	public void setUp() {
		GameUtils.fillItems(first, new String[] { "a", "b", "c" }, null, new int[] { 2, 3, 0 });
		GameUtils.fillItems(second, new String[] { "x", "y" }, null, null);
		menu = new ActionMenu(new Vector[] { null, first, second, empty });
		Input.reset();
	}

	private int poll(int key) {
		Input.setKey(true, key);
		Input.setKey(false, key);
		return menu.pollSelection();
	}

	@Test
	public void confirmIsSeenOnItsOwnLevelBeforeTheNextOpens() {
		assertEquals(2, poll(8));
		assertEquals("still the level the entry was chosen on", 1, menu.menuLevel);
		assertEquals(0, menu.pollSelection());
		assertEquals(2, menu.menuLevel);
		assertEquals(2, menu.active);
		assertSame(first.elementAt(0), menu.itemAt(1));
		assertEquals(1, poll(6));
		assertEquals(1, menu.cursor);
		assertEquals(0, menu.indexOf(1));
		assertEquals(0, menu.indexOf(2));
		assertEquals(1, menu.getInt(2));
	}

	@Test
	public void noLevelOpensForAnEmptyListOrCategoryZero() {
		poll(6);
		assertEquals(2, poll(8));
		menu.pollSelection();
		assertEquals(1, menu.menuLevel);
		poll(6);
		assertEquals(2, poll(8));
		menu.pollSelection();
		assertEquals(1, menu.menuLevel);
	}

	@Test
	public void cancelGoesBackOneLevelAfterItIsSeen() {
		poll(1);
		assertEquals(1, poll(6));
		assertEquals("the cursor wraps", 0, menu.cursor);
		poll(8);
		menu.pollSelection();
		assertEquals(3, poll(-7));
		assertEquals("cancel is seen on level 2, not level 1", 2, menu.menuLevel);
		menu.pollSelection();
		assertEquals(1, menu.menuLevel);
		assertEquals(3, poll(-6));
		assertEquals(1, menu.menuLevel);
		menu.pollSelection();
		assertEquals(1, menu.menuLevel);
	}
}
