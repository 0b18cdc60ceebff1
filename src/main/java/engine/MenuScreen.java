/*
 * Runs an in-game pause menu drawn over the current scene. One ActionMenu steps through eight
 * entry vectors, and update reacts to each confirmed selection by refilling the vector the next
 * level shows. Party, equipment and bag lists are rebuilt from game.actors and DataCache each
 * time, and later steps read the choices made at earlier levels through levelAt, cursorAt and
 * itemAt. layoutMenu and drawEntry draw the status panel, the bag rows and the equip-slot rows,
 * and return false at other levels. The sound sub-menu keeps the playing track and loop count
 * across muting.
 */
package engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuScreen extends BaseScreen {
	// level 1
	private Vector mainMenuItems = new Vector();
	// level 2
	private Vector optionItems = new Vector();
	// level 3
	private Vector bagList;
	// level 4
	private Vector partyList;
	// level 5
	private Vector equipSlots;
	// level 6
	private Vector equipList;
	// level 7
	private Vector statusRows;
	// level 8
	private Vector soundItems;

	/**
	 * Holds cursor state for all levels; index i of the vector array passed to it matches the
	 * level numbers tested in update, and slot 0 stays null.
	 */
	private ActionMenu menu;
	private boolean done;
	/**
	 * Captured when sound is switched off and replayed when it is switched back on; both stay -1
	 * until the first switch-off while unmuted.
	 */
	private int savedTrack = -1, savedLoop = -1;

	/**
	 * Shared placeholder entries: emptyEntry fills empty equipment slots and the status rows, and
	 * unequipEntry heads the equipment picker.
	 */
	private Item emptyEntry, unequipEntry;
	private String[] classNames;
	private int[] portraitFrames;
	private short[] useFilter, viewFilter;
	private short[][] slotFilters;

	/** "Use All" action entry. */
	private Item useAllEntry;
	/** Menu level of the open/close/cancel sub-menu. */
	private static final int MENU_SOUND = 8;

	public MenuScreen(ScriptEngine game) {
		super(game);

		// Every refill in this class clears and appends to these same Vector objects, so the
		// references handed to ActionMenu below stay current.
		bagList = new Vector();
		partyList = new Vector();
		equipSlots = new Vector();
		equipList = new Vector();
		statusRows = new Vector();
		soundItems = new Vector();

		menu = new ActionMenu(new Vector[] { null, mainMenuItems, optionItems,
				bagList, partyList, equipSlots, equipList, statusRows,
				soundItems });

		// Type filters for collectRecordsByType: useFilter feeds the use-item bag, viewFilter
		// the item view, and each slotFilters row the one equipment slot at that cursor.
		useFilter = new short[] { 0, 1, 2, 3 };
		viewFilter = new short[] { 0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 30 };
		slotFilters = new short[][] { { 10 }, { 11 }, { 12 }, { 13 }, { 14 } };

		useAllEntry = new Item(0, (byte) 0, "全体使用", "", (short) 0, null, null);
		emptyEntry = new Item(0, (byte) 0, "无", "", (short) 0, null, null);
		unequipEntry = new Item(0, (byte) 0, "卸下装备", "", (short) 0, null, null);

		classNames = new String[] { "战士", "法师", "猎人" };
		// One entry per party slot, filled by fillPartyList, so a party of more than five actors
		// overruns this array.
		portraitFrames = new int[] { 0, 0, 0, 0, 0 };

		// Each int matches the level that entry's branch in update fills: 4 for the party list
		// (status, equipment), 3 for the bag (use, view) and 2 for the system menu.
		GameUtils.fillItems(mainMenuItems, new String[] { "角色属性", "角色装备",
				"使用物品", "道具查看", "系统菜单" }, null, new int[] { 4, 4, 3, 3, 2 });

		// Only the sound entry carries 8, MENU_SOUND; load, save and return are handled directly
		// in update's level 2 branch.
		GameUtils.fillItems(optionItems, new String[] { "读取进度", "保存进度",
				"声音设置", "返回主菜单" }, null, new int[] { 0, 0, 8, 0 });

		// All five slots carry 3; update's level 5 branch fills the level 3 bag with items for the
		// chosen slot.
		GameUtils.fillItems(equipSlots, new String[] { "武器", "头盔", "铠甲", "手部",
				"饰品" }, null, new int[] { 3, 3, 3, 3, 3 });

		GameUtils.fillItems(soundItems, new String[] { "打开", "关闭", "取消" }, null,
				null);

		statusRows.addElement(emptyEntry);
		statusRows.addElement(emptyEntry);

		done = false;
	}

	/**
	 * Draws the whole status panel at level 7 and returns true. It shows the fighter chosen one
	 * step back, its stats from getStat, the party gold and its portrait frame. At every other
	 * level it draws nothing and returns false.
	 */
	public boolean layoutMenu(Graphics g, Vector vec) {
		if (menu.menuLevel == MENU_SOUND) {
			return false;
		}
		if (menu.menuLevel != 7) {
			return false;
		}

		Fighter member = (Fighter) menu.itemAt(1);
		GameUtils.drawPanel(g, 0, 0, 176, 208, GameUtils.panelColors);
		GameUtils.drawPanel(g, 0, 0, 30, 21, GameUtils.panelColors);

		g.setColor(0xffffff);
		GameUtils.drawShadowText(g, member.name, 4, 3);

		DataCache.getImage("system_14").drawImage(g, 56, 18);
		DataCache.getImage("system_15").drawImage(g, 9, 73);
		// Level badge frames are zero-based, so level 1 shows frame 0.
		DataCache.getImage("system_16").drawFrame(g, member.level - 1, 56, 20);
		GameUtils.drawNumber(g, "system_11", 148, 19, member.getStat(0, 0),
				false);

		GameUtils.drawNumber(g, "system_11", 112, 35, member.getStat(3, 0),
				false);
		GameUtils.drawNumber(g, "system_11", 150, 35, member.getStat(2, 3),
				false);
		GameUtils.drawNumber(g, "system_11", 112, 52, member.getStat(5, 0),
				false);
		GameUtils.drawNumber(g, "system_11", 150, 52, member.getStat(4, 3),
				false);

		GameUtils
				.drawNumber(g, "system_11", 61, 72, member.getStat(6, 3), false);
		GameUtils
				.drawNumber(g, "system_11", 61, 91, member.getStat(8, 3), false);
		GameUtils.drawNumber(g, "system_11", 61, 110, member.getStat(10, 3),
				false);

		GameUtils.drawNumber(g, "system_11", 150, 81, member.getStat(7, 3),
				false);
		GameUtils.drawNumber(g, "system_11", 150, 100, member.getStat(9, 3),
				false);

		GameUtils.drawNumber(g, "system_11", 128, 147, member.getStat(1, 0),
				false);
		GameUtils.drawNumber(g, "system_11", 128, 166, game.gold, false);

		// Uses the sprite sheet loaded by fillPartyList and the value it stored for this party slot.
		DataCache.getImage("system_17").drawFrame(g, portraitFrames[menu.cursorAt(1)],
				20, 40);
		return true;
	}

	/**
	 * Draws one row. At level 5 it shows the slot name with that slot's current equipment to its
	 * right. At level 3 it draws the bag row with its frame and count. It returns false elsewhere.
	 */
	public boolean drawEntry(Graphics g, int row, Object entry, int x, int y) {
		g.setClip(0, 0, 176, 208);
		if (menu.menuLevel == 5) {
			// equipment slots
			GameUtils.drawShadowText(g, ((Item) entry).name, x, y);
			// Needs equipList to hold at least as many entries as equipSlots; fillEquipList adds
			// one entry per equipIds element.
			String currentEquip = ((Item) equipList.elementAt(row)).name;
			// Centres the name in a 72-pixel column that starts 29 pixels right of x; a 40-pixel
			// name lands at x + 29 + 16.
			GameUtils.drawShadowText(g, currentEquip,
					x + 24 + 5 + (72 - GameUtils.measureText(currentEquip)) / 2,
					y);
			return true;
		}
		if (menu.menuLevel == 3) {
			// main item bag
			Item item = (Item) entry;
			int yOffset = 2;
			// drawItemFrame returns the shifted x in [0] and the stack width in [2]; the label and
			// count are placed from both.
			int[] frame = GameUtils.drawItemFrame(g, x, y, item);
			x = frame[0];
			int stackWidth = frame[2];

			// On the equipment path the count shown is count - extra, and it is never shown below 1.
			int count = menu.levelAt(1) == 5 ? item.count - item.extra
					: item.count;
			if (count <= 0) {
				count = 1;
			}
			String label = item.name;
			// On the equipment path, row 0 is unequipEntry, which update inserts. Its label is
			// centred across the full 140-pixel row with no count.
			if (menu.levelAt(1) == 5 && row == 0) {
				if (row == 0) {
					GameUtils.drawShadowText(g, label,
							x + (140 - GameUtils.measureText(label)) / 2, y);
				} else {
					GameUtils.drawShadowText(g, label, x + stackWidth
							+ (72 - GameUtils.measureText(label)) / 2, y);
					GameUtils
							.drawNumber(g, "system_11", x + stackWidth
									+ 140 - 24, y + yOffset, count, true);
				}
			} else {
				// Other rows centre the name in a 72-pixel column after the stack and draw the
				// count 116 pixels past the stack.
				GameUtils.drawShadowText(g, label, x + stackWidth
						+ (72 - GameUtils.measureText(label)) / 2, y);
				GameUtils
						.drawNumber(g, "system_11", x + stackWidth + 140
								- 24, y + yOffset, count, true);
			}
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds vec with one entry per equipment slot of member: the cached item for a positive id,
	 * otherwise emptyEntry.
	 */
	private void fillEquipList(Vector vec, Fighter member, int category) {
		vec.removeAllElements();
		for (int i = 0; i < member.equipIds.length; i++) {
			Item item = emptyEntry;
			if (member.equipIds[i] > 0) {
				item = DataCache.getItem(member.equipIds[i]);
			}
			// The category is written onto the entry object itself, so cached items and the shared
			// emptyEntry carry the last value set.
			item.category = (byte) category;
			vec.addElement(item);
		}
	}

	/**
	 * Lists every actor in game.actors and stores each one's GroupRecord values[0] as its portrait
	 * frame. It then loads the system_17 sheet that layoutMenu draws from, which setShown(false)
	 * releases.
	 */
	private void fillPartyList(Vector list, int category) {
		list.removeAllElements();
		for (int i = 0; i < game.actors.size(); i++) {
			Fighter member = (Fighter) game.actors.elementAt(i);
			// Every party member is tagged with the category, and its portrait frame is kept for
			// the status panel.
			member.category = (byte) category;
			list.addElement(member);

			GroupRecord record = DataCache.getGroup(member.id);
			portraitFrames[i] = record.values[0];
		}
		DataCache.loadSpriteSheetAndCollect("/system.bin", "system_17", 16, 24);
	}

	@Override
	public void paint(Graphics g) {
		game.scene.paint(g);
		// The bag (level 3) and the equipment slots (level 5) are drawn at y 140; all other levels
		// are drawn at 0, 60.
		if (menu.menuLevel == 3 || menu.menuLevel == 5) {
			if (menu.menuLevel != 5) {
				menu.draw(this, g, 8, 140);
			} else {
				menu.draw(this, g, 5, 140);
			}
		} else {
			menu.draw(this, g, 0, 60);
		}
	}

	@Override
	public void setShown(boolean flag) {
		// The menu is reset on every show and hide; hiding also drops the portrait sheet.
		menu.reset();
		if (!flag) {
			DataCache.releaseImage("system_17");
		}
	}

	@Override
	public void update() {
		// Input waits while a dialog is open, so a result message must close before the menu
		// reacts again.
		if (game.dialog.isClosed()) {
			// Action 2 confirms menu.cursor at every level; at level 1, action 3 leaves for the
			// map state.
			int action = menu.pollSelection();
			if (menu.menuLevel == 1) {
				// Fills the list the chosen entry leads to: the party tagged 6 for status or 5 for
				// equipment, or the bag through useFilter or viewFilter.
				if (action == 2) {
					if (menu.cursor == 0) {
						fillPartyList(partyList, 6);
					}
					if (menu.cursor == 1) {
						fillPartyList(partyList, 5);
					}
					if (menu.cursor == 2) {
						DataCache.collectRecordsByType(useFilter, bagList, 4);
					}
					if (menu.cursor == 3) {
						DataCache.collectRecordsByType(viewFilter, bagList, 0);
					}
				}
				if (action == 3) {
					done = false;
					game.switchState(ScriptEngine.STATE_MAP, 0);
					done = false;
				}
			}
			if (menu.menuLevel == 2) {
				if (action == 2) {
					switch (menu.cursor) {
					case 0:
						// Slot 1 serves both load and save; a failed load shows a dialog and stays
						// in the menu.
						if (!game.loadGame(1)) {
							game.showDialog(-1, "无效存档", null, true);
						}
						break;
					case 1:
						// A successful save leaves for the map state; a failed one keeps the menu
						// open with a message.
						if (game.saveGame(1)) {
							game.showDialog(-1, "存档完成", null, true);
							done = false;
							game.switchState(ScriptEngine.STATE_MAP, 0);
							done = false;
						} else {
							game.showDialog(-1, "此处不行", null, true);
						}
						break;
					case 3:
						game.host.sound.stop();
						String[] cmd = new String[] { "reset" };
						game.queueCommands(cmd, true);
						break;
					}
				}
			}
			if (menu.menuLevel == 3) {
				if (action == 2) {
					// col and row are the level and cursor one step back. Col 1 with row 2 means
					// the bag came from the use entry; col 5 means it came from an equipment slot.
					int col = menu.levelAt(1);
					int row = menu.cursorAt(1);
					if (col == 1 && row == 2) {
						Item item = (Item) menu.selected;
						// Odd kinds mark a party-wide item, so the only target offered is
						// useAllEntry.
						if (item.kind % 2 > 0) {
							// item used on the whole party
							partyList.removeAllElements();
							partyList.addElement(useAllEntry);
						} else {
							fillPartyList(partyList, 0);
						}
					}
					// Acts for the fighter two steps back. Cursor 0 removes the item in the slot
					// chosen one step back, and any other row equips the picked item. equipList is
					// then rebuilt so the slot row shows the change.
					if (col == 5) {
						Fighter fighter = (Fighter) menu.itemAt(2);
						Item item = (Item) menu.selected;
						if (menu.cursor > 0) {
							fighter.equip(item, true);
						} else {
							fighter.equip(DataCache
									.getItem(fighter.equipIds[menu.cursorAt(1)]),
									false);
						}
						fillEquipList(equipList, fighter, 0);
						menu.close();
					}
				}
			}
			if (menu.menuLevel == 4) {
				if (action == 2) {
					int col = menu.levelAt(1);
					int row = menu.cursorAt(1);
					// From status (row 0) the party is refilled with tag 7; from equipment (row 1)
					// the picked fighter's slots are loaded.
					if (col == 1 && row == 0) {
						fillPartyList(partyList, 7);
					}
					if (col == 1 && row == 1) {
						fillEquipList(equipList, (Fighter) menu.selected, 0);
					}
					// The bag item one step back goes to every actor when its kind is odd,
					// otherwise to the picked fighter. One unit is then removed and the use bag is
					// rebuilt.
					if (col == 3) {
						Item item = (Item) menu.itemAt(1);
						if (item.kind % 2 > 0) {
							for (int i = 0; i < game.actors.size(); i++) {
								((Fighter) game.actors.elementAt(i)).useItem(item);
							}
						} else {
							((Fighter) menu.selected).useItem(item);
						}
						DataCache.addItem(item.id, -1);
						DataCache.collectRecordsByType(useFilter, bagList, 4);
						menu.close();
					}
				}
			}
			if (menu.menuLevel == 5) {
				if (action == 2) {
					// Fills the bag with the record type of the chosen slot; for example, cursor 0
					// takes type 10 only.
					DataCache.collectRecordsByType(slotFilters[menu.cursor],
							bagList, 0);
					Fighter fighter = (Fighter) menu.itemAt(1);
					for (int i = 0; i < bagList.size(); i++) {
						Item item = (Item) bagList.elementAt(i);
						short job = item.counts[1];
						// Keeps items whose counts[1] is 0 or matches the fighter's level and whose
						// count differs from extra.
						if ((job == 0 || job == fighter.level)
								&& item.count != item.extra) {
							continue;
						}
						// The i-- keeps i on the element that slid into the freed index. With [A,
						// B, C] and B dropped, i returns to 1 and C is checked next.
						bagList.removeElementAt(i--);
					}
					// Inserted after filtering so it always sits at row 0, which level 3 treats as
					// unequip.
					bagList.insertElementAt(unequipEntry, 0);
				}
			}
			if (menu.menuLevel == MENU_SOUND) {
				if (action == 2) {
					if (menu.cursor == 0) {
						game.host.sound.setMuted(false);
						game.host.sound.play(savedTrack, savedLoop);
						menu.close();
					}
					if (menu.cursor == 1) {
						// Saving only while unmuted means switching sound off twice keeps the
						// track from the first time.
						if (!game.host.sound.isMuted()) {
							savedTrack = game.host.sound.currentTrack;
							savedLoop = game.host.sound.loopCount;
						}
						game.host.sound.stop();
						game.host.sound.setMuted(true);
						menu.close();
					}
					if (menu.cursor == 2) {
						menu.close();
					}
				}
			}
		}
	}

}
