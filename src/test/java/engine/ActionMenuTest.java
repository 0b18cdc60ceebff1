/*
 * JUnit tests that drive ActionMenu through Input: each poll taps one key and advances a frame, so
 * pollSelection sees exactly one press.
 */
package engine;

import static org.junit.Assert.assertEquals;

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

	/**
	 * The press and release both land before nextFrame, so the tap is latched for this poll only.
	 */
	private int poll(int key) {
		Input.setKey(true, key);
		Input.setKey(false, key);
		Input.nextFrame();
		return menu.pollSelection();
	}

	@Test
	public void noLevelOpensForAnEmptyListOrCategoryZero() {
		poll(6);
		assertEquals(2, poll(8));
		// This bare poll applies the pending confirm, which only opens a level on the next call.
		menu.pollSelection();
		assertEquals(1, menu.menuLevel);
		poll(6);
		assertEquals(2, poll(8));
		menu.pollSelection();
		assertEquals(1, menu.menuLevel);
	}

	@Test
	public void theCursorWrapsAndCancelOnTheFirstLevelStaysThere() {
		// Up from row 0 wraps to the last row: (0 + 3 - 1) % 3 = 2.
		poll(1);
		assertEquals("the cursor wraps", 2, menu.cursor);
		poll(6);
		assertEquals(0, menu.cursor);
		assertEquals(3, poll(-6));
		assertEquals(1, menu.menuLevel);
		menu.pollSelection();
		assertEquals(1, menu.menuLevel);
	}
}
