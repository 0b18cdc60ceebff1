/*
 * Drives the shop screen (stage 2) with scripted key presses and checks gold, held counts and the
 * item list afterwards. Each test starts a fresh game, opens the shop through a shop script
 * command, then uses trade to move the menu cursor onto an item and answer its confirm box. The
 * first test's numbers show that a new game holds 100 gold and 3 of item 1.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class ShopTest {
	/**
	 * shop is the stage-2 state object, menu its list menu and engine the running engine; all
	 * three are fetched again before each test.
	 */
	private Object shop, menu, engine;

	@Before
	public void newGame() throws Exception {
		Game.newGame();
		engine = Game.engine();
		shop = Game.state(2);
		menu = Game.get(shop, "menu");
	}

	private void open(String args) throws Exception {
		Game.script("shop " + args + ";");
		Game.waitFor("the shop", () -> Game.stage() == 2);
	}

	private int count(int id) throws Exception {
		// The count field is a byte, hence the cast; the buy test expects buying to be refused
		// once 99 are held.
		return (Byte) Game.get(Game.call(Game.type("DataCache"), "getItem", id), "count");
	}

	/** Picks the item with this id from the list and answers 确定 (0) or 取消 (1). */
	private void trade(int id, int answer) throws Exception {
		Vector items = (Vector) Game.get(shop, "items");
		int row = 0;
		// Finds the row of the id; an id not in the list runs past the end and elementAt throws.
		while ((Integer) Game.get(items.elementAt(row), "id") != id) {
			row++;
		}
		while ((Integer) Game.get(menu, "cursor") != row) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		// menuLevel 2 is the confirm box and 1 the item list; waiting for each level keeps the
		// next presses from landing on the wrong one.
		Game.waitFor("the confirm", () -> (Integer) Game.get(menu, "menuLevel") == 2);
		for (int i = 0; i < answer; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		Game.waitFor("the list", () -> (Integer) Game.get(menu, "menuLevel") == 1);
	}

	private String message() throws Exception {
		Game.waitFor("a message", () -> (Boolean) Game.get(engine, "dialog.active"));
		return (String) Game.get(engine, "dialog.text");
	}

	@Test
	public void buyingTakesThePriceAndGivesTheItemCancelLeaves() throws Exception {
		// Buy mode (0) listing items 1 and 10: buying item 1 from 100 gold leaves 90, so it costs
		// 10, and the count goes from 3 to 4.
		open("0 1 10");
		assertEquals(2, ((Vector) Game.get(shop, "items")).size());
		trade(1, 1);
		assertEquals("取消 buys nothing", 100, Game.get(engine, "gold"));
		trade(1, 0);
		assertEquals(90, Game.get(engine, "gold"));
		assertEquals(4, count(1));
		// The soft key leaves the shop for the map, stage 4.
		Game.press(Game.SOFT);
		Game.waitFor("the map", () -> Game.stage() == 4);
	}

	@Test
	public void buyingIsRefusedWithoutGoldAndAt99Held() throws Exception {
		Game.set(engine, "gold", 79);
		open("0 1 10");
		// Item 10 costs more than the 79 gold held, so it is refused and none is added.
		trade(10, 0);
		assertEquals("买不起了", message());
		assertEquals(0, count(10));
		Game.idle();
		// 3 held plus 96 makes 99, so one more is refused and gold stays 79.
		Game.call(Game.type("DataCache"), "addItem", 1, 96);
		trade(1, 0);
		assertEquals("东西太多了", message());
		assertEquals(79, Game.get(engine, "gold"));
		assertEquals(99, count(1));
	}

	@Test
	public void sellingGivesHalfThePriceAndSoldOutOrWornItemsLeaveTheList() throws Exception {
		// Gives one of item 11 and wears item 10, which the sell list (mode 1) must leave out.
		Game.script("item 11 1;equip 10 1;");
		open("1");
		Vector items = (Vector) Game.get(shop, "items");
		assertEquals("the herbs and the staff, not the worn sword", 2, items.size());
		trade(1, 0);
		// Selling item 1 pays half its price of 10: 100 + 5 = 105.
		assertEquals(105, Game.get(engine, "gold"));
		assertEquals(2, count(1));
		trade(11, 0);
		// Item 11 pays 30, half of 60; its only copy is sold, so it drops out of the same Vector
		// the shop holds.
		assertEquals(135, Game.get(engine, "gold"));
		assertEquals(1, items.size());
		assertFalse(items.contains(Game.call(Game.type("DataCache"), "getItem", 11)));
	}
}
