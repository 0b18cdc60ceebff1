/*
 * Runs the game by executing script commands: each command is a String array whose first element
 * names the action. Commands come from map triggers, scene map objects and flag toggles, and are
 * queued through queueCommands. runScript then executes them from update whenever no wait or delay
 * is pending. The engine owns five screens indexed by the STATE constants, and switchState moves
 * between them; render and update visit the active screens, then the transition effects, then the
 * dialog box. It also holds the party, gold and ten script variable slots. The party and gold are
 * written to and read back from the "record" store in one fixed field order.
 */
package engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class ScriptEngine {
	/**
	 * Pending commands, each a String[]; runScript polls them one after another until a command
	 * stops the run.
	 */
	private FighterList scriptQueue;
	private FighterList backQueue;
	/**
	 * Frames to wait before update runs the queue again. It is set by "delay", and startFight sets
	 * it to 15.
	 */
	public int delayFrames;
	/**
	 * Set by runScript for executed commands and read by runTrigger after its run.
	 */
	private boolean commandExecuted;
	public ScreenTransition effects;
	private ConditionParser conditions;
	private BattleScene battle;
	/**
	 * Sheet name of the player sprite, built as "sprite_" plus the id given to "splayer"; it is
	 * saved with the game.
	 */
	public String playerSprite;
	public GameCanvas host;
	public MapScene scene;
	/**
	 * Kept between 0 and 999999 by update, so "money" may push it out of range for at most the
	 * rest of that frame.
	 */
	public int gold;
	/**
	 * Counts updates; at 150 it triggers a garbage collection and starts again from 0.
	 */
	int frameCount;
	public int stageIndex;
	public Vector actors;
	public int mapId;
	public int result;
	public int choice;
	public byte playerSpeed;
	/**
	 * Index into states of the screen now active, or -1 before the first switchState.
	 */
	public int currentStage;
	public BaseScreen[] states;
	/**
	 * While above zero, map sprites stop listening; update applies the change once, when the count
	 * moves to or from zero.
	 */
	public int pauseCount;
	private InitState initState;
	private MenuScreen menuState;
	private ShopScreen shopState;
	private boolean spritesPaused;
	public static final int STATE_INIT = 0;
	public static final int STATE_MENU = 1;
	public static final int STATE_SHOP = 2;
	public static final int STATE_BATTLE = 3;
	public static final int STATE_MAP = 4;
	/**
	 * Ten script slots. "cevent" fills a slot with a parsed table and "cserial" with a path list;
	 * createSprite and "sserial" read them back by index.
	 */
	private Object[] variables;
	public DialogBox dialog;
	/**
	 * Reused one-element wrapper, so each wrapped single command replaces the previous one.
	 */
	private Object[] singleArgs;
	private boolean busy;
	public int waitCount;
	/**
	 * Blocks triggerEvent from starting twice; update clears it whenever it runs the queue.
	 */
	private boolean eventRunning;

	/**
	 * Builds the subsystems and the five screens, reporting load progress 0 and 20 to the host. It
	 * leaves one "init" command queued, so the first runScript calls initGame.
	 */
	public ScriptEngine(GameCanvas parent) {
		this.actors = new Vector();
		this.frameCount = 0;
		this.playerSpeed = 2;
		this.variables = new Object[10];
		this.scriptQueue = new FighterList(79);
		this.backQueue = new FighterList(79);
		this.singleArgs = new Object[1];
		this.currentStage = -1;
		this.dialog = new DialogBox(this);
		this.effects = new ScreenTransition(this);
		this.conditions = new ConditionParser(this);
		this.host = parent;
		this.setLoading(true, 0);
		this.initState = new InitState(this);
		this.menuState = new MenuScreen(this);
		this.shopState = new ShopScreen(this);
		this.battle = new BattleScene(this);
		this.scene = new MapScene(this);
		this.setLoading(true, 20);
		this.states = new BaseScreen[5];
		this.states[STATE_INIT] = this.initState;
		this.states[STATE_MENU] = this.menuState;
		this.states[STATE_SHOP] = this.shopState;
		this.states[STATE_BATTLE] = this.battle;
		this.states[STATE_MAP] = this.scene;
		this.scriptQueue.clearAll();
		this.backQueue.clearAll();
		this.scriptQueue.add(new String[] { "init" });
		this.setLoading(false, 0);
	}

	/**
	 * Accepts one command (a String[]) or an array of commands, and returns false only for null or
	 * empty input. With runFirst, the commands already waiting are drained and re-added after the
	 * new ones, so the new ones run first. Example: with [a, b] waiting, queueing {"scene",…} with
	 * runFirst gives [effect, scene, a, b].
	 */
	public boolean queueCommands(Object[] array, final boolean runFirst) {
		if (array == null || array.length < 1) {
			return false;
		}
		Object[] pending = null;
		if (array instanceof String[]) {
			// a single command is wrapped into a one-element list
			this.singleArgs[0] = array;
			array = this.singleArgs;
		}
		if (runFirst && this.scriptQueue.size() > 0) {
			pending = new Object[this.scriptQueue.size()];
			for (int i = 0; i < pending.length; ++i) {
				pending[i] = this.scriptQueue.poll();
			}
		}
		// A "scene" command gets a horizontal close effect queued before it and a "fight" command
		// gets a top wipe. Because "effect" stops runScript, the scene or fight itself runs on a
		// later call.
		for (int j = 0; j < array.length; ++j) {
			final String[] command = (String[]) array[j];
			if (command[0].equals("scene")) {
				this.scriptQueue.add(new String[] { "effect", String.valueOf(ScreenTransition.TYPE_CLOSE_H) });
			}
			if (command[0].equals("fight")) {
				this.scriptQueue.add(new String[] { "effect", String.valueOf(ScreenTransition.TYPE_WIPE_TOP) });
			}
			this.scriptQueue.add(command);
		}
		if (pending != null) {
			for (int k = 0; k < pending.length; ++k) {
				this.scriptQueue.add((String[]) pending[k]);
			}
			return true;
		}
		return true;
	}

	public void addSprite(final Sprite sprite) {
		this.scene.addSprite(sprite);
	}

	public void tryRandomFight() {
		this.scene.tryRandomFight();
	}

	/**
	 * Queues the trigger found at the cell (none queues nothing) and runs the whole queue at once.
	 * The result is true when the run executed any command, including commands that were already
	 * waiting.
	 */
	public boolean runTrigger(final int column, final int row) {
		this.queueCommands(this.scene.findTrigger(column, row), false);
		this.commandExecuted = false;
		this.runScript();
		if (this.commandExecuted) {
			return true;
		}
		return false;
	}

	/**
	 * Argument layout: [1] id, [2] name, [3] column, [4] row, [5] direction, [6] mode, [7] speed,
	 * [8] frame ticks, [9] animation key, [10] sheet suffix, [11] behaviour key, [12] path slot or
	 * -1, [13] kind, [14] user-data slot or -1. Any parse error, missing element or bad cast is
	 * printed, and then no sprite is added.
	 */
	public void createSprite(final String[] array) {
		try {
			final int spriteId = Integer.parseInt(array[1]);
			final String spriteName = array[2];
			final int column = Integer.parseInt(array[3]);
			final int row = Integer.parseInt(array[4]);
			final byte direction = (byte) Integer.parseInt(array[5]);
			final byte mode = (byte) Integer.parseInt(array[6]);
			final byte speed = (byte) Integer.parseInt(array[7]);
			final byte frameTicks = (byte) Integer.parseInt(array[8]);
			final Scene animation = DataCache.getScene(array[9]);
			final String sheetName = new StringBuffer().append("sprite_").append(array[10]).toString();
			final Behavior behavior = DataCache.getBehavior(array[11]);
			FighterList path;
			// A slot of -1, or a slot still empty, gives the sprite no path; a filled slot must
			// hold a FighterList made by "cserial".
			if (Integer.parseInt(array[12]) != -1 && this.variables[Integer.parseInt(array[12])] != null) {
				path = (FighterList) this.variables[Integer.parseInt(array[12])];
			} else {
				path = null;
			}
			final byte kind = (byte) Integer.parseInt(array[13]);
			Object[] userData;
			if (Integer.parseInt(array[14]) != -1 && this.variables[Integer.parseInt(array[14])] != null) {
				userData = (Object[]) this.variables[Integer.parseInt(array[14])];
			} else {
				userData = null;
			}
			// The sheet name is recorded in the scene's resource list before the sheet is loaded
			// from /sprite.bin.
			this.scene.loadedResources.addElement(sheetName);
			DataCache.loadSpriteSheetAndCollect("/sprite.bin", sheetName, 16, 24);
			final Sprite sprite = new Sprite(spriteId, spriteName, column, row, direction, mode, speed, frameTicks, animation, sheetName, behavior, path, kind, userData);
			sprite.setMap(this.scene.widthTiles, this.scene.heightTiles, this.scene.detailLayer);
			this.scene.addSprite(sprite);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Horizontal close and open effects centre on the player sprite (id 0), in screen pixels:
	 * offset plus column*16+8. For example, column 3 with offsetX -20 gives x = -20+48+8 = 36.
	 * With no player sprite these two types do nothing, and types not tested here are ignored.
	 */
	public void playEffect(final int type) {
		if (type == ScreenTransition.TYPE_CLOSE_H || type == ScreenTransition.TYPE_OPEN_H) {
			Sprite sprite = null;
			if (this.scene != null) {
				sprite = this.scene.findSprite(0);
			}
			if (sprite != null) {
				final int tileSize = 16;
				this.effects.start(type, this.scene.offsetX + sprite.column * tileSize + tileSize / 2, this.scene.offsetY + sprite.row * tileSize + tileSize / 2);
			}
		}
		if (type == ScreenTransition.TYPE_WIPE_TOP || type == ScreenTransition.TYPE_WIPE_BOTTOM) {
			this.effects.start(type, 0, 0);
		}
		if (type == ScreenTransition.TYPE_MESSAGE) {
			this.effects.start(type, 30, 0);
		}
	}

	/**
	 * Argument layout: [1] map id, [2] stage index, [3] record in /mapdata.bin, [4] enemy count n,
	 * [5..4+n] enemy ids. For example, {"fight","2","0","7","2","11","12"} loads record 7 with
	 * enemies 11 and 12. Party members are added first, with their turn counts reset.
	 */
	public void startFight(final String[] array) {
		this.mapId = Integer.parseInt(array[1]);
		this.stageIndex = Integer.parseInt(array[2]);
		this.battle.mapName = this.scene.mapPicName;
		GameUtils.openPackageFile("/mapdata.bin", Integer.parseInt(array[3]));
		this.battle.loadMap(GameUtils.packageStream);
		// The shared package stream is dropped after each read so its buffer can be collected.
		GameUtils.packageStream = null;
		for (int i = 0; i < this.actors.size(); ++i) {
			final Fighter fighter = (Fighter) this.actors.elementAt(i);
			fighter.turnsTaken = 0;
			this.battle.addFighter(fighter);
		}
		final int enemyCount = Integer.parseInt(array[4]);
		for (int j = 0; j < enemyCount; ++j) {
			this.battle.addFighter(new Fighter(Integer.parseInt(array[j + 5]), true));
		}
		// The battle then waits 15 frames before the queue resumes.
		this.delayFrames = 15;
		this.switchState(STATE_BATTLE, 0);
	}

	/**
	 * Buy mode rebuilds the shop list from the item ids in [2] onward and marks each item with
	 * category 2. Sell mode leaves the list as it was. buyMode is static, so it is shared by all
	 * ShopScreen instances.
	 */
	public void openShop(final String[] array) {
		if (Integer.parseInt(array[1]) == 0) { // 判断 shop[1]是否为 0
			ShopScreen.buyMode = true;
			this.shopState.items.removeAllElements();
			for (int i = 2; i < array.length; ++i) {
				final Item item = DataCache.getItem(Integer.parseInt(array[i]));   // 从商品缓存获取物品清单
				item.category = 2;
				this.shopState.items.addElement(item);
			}
		} else {
			ShopScreen.buyMode = false;  // 卖模式
		}
		this.switchState(STATE_SHOP, 0);
	}

	/**
	 * Registers the animation and behaviour keys that scripts name (for example "auto" for
	 * "control"), then loads flags, groups, items and the system sheets, reporting progress from
	 * 30 to 65. Any exception is printed and no screen switch happens.
	 */
	public void initGame() {
		try {
			this.setLoading(true, 30);
			DataCache.registerScene("1*1*1", new Scene("1*1*1"));
			DataCache.registerScene("4*1*1", new Scene("4*1*1"));
			DataCache.registerScene("4*2*2", new Scene("4*2*2"));
			DataCache.registerScene("4*2*3", new Scene("4*2*3"));
			DataCache.registerScene("4*2*4", new Scene("4*2*4"));
			// These four behaviour keys are the only values that csprite and "control" can resolve
			// by name.
			DataCache.registerBehavior("still", new Behavior(this));
			DataCache.registerBehavior("manual", new DefaultState(this));
			DataCache.registerBehavior("auto", new AutoControl(this));
			DataCache.registerBehavior("serial", new SerialControl(this));
			this.setLoading(true, 35);
			GameUtils.openPackageFile("/event.bin", -1);
			DataCache.loadFlags(GameUtils.packageStream);
			GameUtils.packageStream = null;
			System.gc();
			this.setLoading(true, 40);
			GameUtils.openPackageFile("/property.bin", -1);
			DataCache.loadGroups(GameUtils.packageStream);
			GameUtils.packageStream = null;
			System.gc();
			this.setLoading(true, 50);
			GameUtils.openPackageFile("/item.bin", -1);
			DataCache.loadItems(GameUtils.packageStream);
			GameUtils.packageStream = null;
			System.gc();
			this.setLoading(true, 60);
			DataCache.loadSpriteSheetAndCollect("/system.bin", "system_10", 12, 12);
			this.setLoading(true, 65);
			DataCache.loadSpriteSheetAndCollect("/system.bin", "system_11", 8, 12);
			DataCache.loadSheet("/system.bin", "system_12");
			DataCache.loadSheet("/system.bin", "system_13");
			DataCache.loadSheet("/system.bin", "system_14");
			DataCache.loadSheet("/system.bin", "system_15");
			DataCache.loadSpriteSheetAndCollect("/system.bin", "system_16", 25, 13);
			DataCache.loadSheet("/system.bin", "system_1");
			DataCache.loadSheet("/system.bin", "system_8");
			DataCache.loadSheet("/system.bin", "system_9");
			DataCache.loadSpriteSheet("/system.bin", "system_5", 11);
			this.setLoading(false, 0);
			// host.splashShown is set on the first run, so later runs enter the init state with
			// argument 1 instead of 0.
			if (this.host.splashShown) {
				this.switchState(STATE_INIT, 1);
			} else {
				this.switchState(STATE_INIT, 0);
				this.host.splashShown = true;
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("cmdInitialize").append(ex).toString());
		}
	}

	/**
	 * Puts spellId into the first zero slot of actor actorId. If every slot is taken, or no actor has
	 * that id, nothing changes.
	 */
	public void learnMagic(final int actorId, final int spellId) {
		for (int i = 0; i < this.actors.size(); ++i) {
			final Fighter fighter = (Fighter) this.actors.elementAt(i);
			if (fighter.id == actorId) {
				for (int j = 0; j < fighter.actions.length; ++j) {
					if (fighter.actions[j] == 0) {
						fighter.actions[j] = (short) spellId;
						return;
					}
				}
				// Only the first actor with this id is tried, even when it has no free slot.
				return;
			}
		}
	}

	/**
	 * Reads the slot record in exactly the order saveGame writes it. A missing store or record, or
	 * any read error, closes the store, zeroes the fight countdown and returns false.
	 */
	public boolean loadGame(final int slot) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("record", false);
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(store.getRecord(slot));
			final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			final int actorCount = dataInputStream.readInt();
			// The filler records that saveGame writes read as a count of 0, so an empty slot
			// returns false without changing any state.
			if (actorCount > 0) {
				System.gc();
				this.actors.removeAllElements();
				for (int i = 0; i < actorCount; ++i) {
					final Fighter fighter = new Fighter(dataInputStream.readInt(), false);
					fighter.loadState(dataInputStream);
					this.actors.addElement(fighter);
				}
				DataCache.loadFlagStates(dataInputStream);
				DataCache.loadRecords(dataInputStream);
				this.gold = dataInputStream.readInt();
				GameUtils.playerAnimation = dataInputStream.readUTF();
				this.playerSprite = dataInputStream.readUTF();
				this.playerSpeed = dataInputStream.readByte();
				final int sceneId = dataInputStream.readInt();
				final int column = dataInputStream.readInt();
				final int row = dataInputStream.readInt();
				final int heading = dataInputStream.readInt();
				final int fightCountdown = dataInputStream.readInt();
				byteArrayInputStream.close();
				store.closeRecordStore();
				System.gc();
				// The active screen is deactivated before the new scene is built. switchState then
				// activates the map screen.
				if (this.currentStage != -1) {
					this.states[this.currentStage].setActive(false, 0);
				}
				this.loadScene(sceneId, column, row, heading);
				System.gc();
				this.switchState(STATE_MAP, 0);
				this.scene.fightCountdown = fightCountdown;
				return true;
			}
			store.closeRecordStore();
			return false;
		} catch (Exception ex) {
			closeStore(store);
			this.scene.fightCountdown = 0;
			System.out.println(new StringBuffer().append("load game=").append(ex).toString());
			return false;
		}
	}

	/**
	 * Refuses when the scene has no triggers, or when the player sprite (id 0) stands on any
	 * (column, row) pair in positions. The slot is a record id from 1 to 3.
	 */
	public boolean saveGame(final int slot) {
		// Looked up before the trigger check, because its column and row are both tested and
		// saved.
		final Sprite sprite = this.scene.findSprite(0);
		if (!this.scene.hasTriggers) {
			return false;
		}
		for (int i = 0; i < this.scene.positions.length / 2; ++i) {
			if (sprite.column == this.scene.positions[i * 2] && sprite.row == this.scene.positions[i * 2 + 1]) {
				return false;
			}
		}
		// This write order must match loadGame's read order field for field.
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		RecordStore store = null;
		try {
			// Passing true creates the store on the first save.
			store = RecordStore.openRecordStore("record", true);
			dataOutputStream.writeInt(this.actors.size());
			for (int j = 0; j < this.actors.size(); ++j) {
				final Fighter fighter = (Fighter) this.actors.elementAt(j);
				dataOutputStream.writeInt(fighter.id);
				fighter.saveState(dataOutputStream);
			}
			DataCache.saveFlags(dataOutputStream);
			DataCache.saveRecords(dataOutputStream);
			dataOutputStream.writeInt(this.gold);
			dataOutputStream.writeUTF(GameUtils.playerAnimation);
			dataOutputStream.writeUTF(this.playerSprite);
			dataOutputStream.writeByte(this.playerSpeed);
			dataOutputStream.writeInt(this.scene.sceneId);
			dataOutputStream.writeInt(sprite.column);
			dataOutputStream.writeInt(sprite.row);
			dataOutputStream.writeInt(sprite.heading);
			dataOutputStream.writeInt(this.scene.fightCountdown);
			// Record ids start at 1. The first save adds records 1 to 3 in order, so each slot ends
			// up at its own id.
			if (store.getNumRecords() <= 2) {
				// create all three slots, filling the others with empty records
				for (int k = 1; k < 4; ++k) {
					if (k == slot) {
						store.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
					} else {
						store.addRecord(new byte[] { 0, 0, 0, 0 }, 0, 4);
					}
				}
			} else {
				// Later saves overwrite the chosen slot in place.
				store.setRecord(slot, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
			}
			byteArrayOutputStream.close();
			store.closeRecordStore();
			return true;
		} catch (Exception ex) {
			closeStore(store);
			return false;
		}
	}

	/** Closes the store that a failed load or save left open; one that is not open is passed over. */
	private static void closeStore(final RecordStore store) {
		// Any exception is swallowed, including one from a null store when opening failed.
		try {
			store.closeRecordStore();
		} catch (final Exception ex) {
		}
	}

	/**
	 * Reads record sceneId from /scene.bin and places the player at the given cell and heading.
	 * The scene's map objects are queued with runFirst, so they run ahead of commands already
	 * waiting. Errors are printed and leave the loading screen up.
	 */
	public void loadScene(final int sceneId, final int column, final int row, final int direction) {
		try {
			this.setLoading(true, 70);
			GameUtils.openPackageFile("/scene.bin", sceneId);
			this.scene.loadScene(GameUtils.packageStream, sceneId, column, row, direction);
			// Clearing the flag lets the next update pause the new scene's sprites again if
			// pauseCount is still above zero.
			this.spritesPaused = false;
			if (this.scene.mapObjects != null) {
				this.queueCommands(this.scene.mapObjects, true);
			}
			GameUtils.packageStream = null;
			// Drops key presses made during loading.
			Input.reset();
			this.setLoading(false, 0);
			System.gc();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("cmdSetScene:").append(ex).toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Deactivates the current screen, passing it the same argument. The loading indicator is shown
	 * if the target needs it, and the argument is stored before activation.
	 */
	public void switchState(final int stage, final int argument) {
		if (this.currentStage != -1) {
			this.states[this.currentStage].setActive(false, argument);
		}
		System.gc();
		this.setLoading(this.states[stage].needsLoading, 70);
		final BaseScreen baseScreen = this.states[stage];
		baseScreen.argument = argument;
		this.states[stage].setActive(true, argument);
		// This checks currentStage before it is updated, so the bottom wipe plays only when
		// leaving battle for the map.
		if (this.currentStage == STATE_BATTLE && stage == STATE_MAP) {
			this.playEffect(ScreenTransition.TYPE_WIPE_BOTTOM);
		}
		this.currentStage = stage;
		Input.reset();
		this.setLoading(false, 0);
	}

	/**
	 * hp and mp of 0 or more set values 3 and 5 directly. -1 restores them from values 2 and 4.
	 * Other negatives leave them unchanged.
	 */
	public void setActorStatus(final int hp, final int mp) {
		for (int i = 0; i < this.actors.size(); ++i) {
			final Fighter fighter = (Fighter) this.actors.elementAt(i);
			if (hp >= 0) {
				fighter.setStat(3, 0, hp, true);
				if (hp >= 0) {
					fighter.dead = false;
				} else {
					fighter.dead = true;
				}
			}
			// Restoring hp also clears dead.
			if (hp == -1) {
				fighter.setStat(3, 0, fighter.getStat(2, 3), true);
				fighter.dead = false;
			}
			if (mp >= 0) {
				fighter.setStat(5, 0, mp, true);
			}
			if (mp == -1) {
				fighter.setStat(5, 0, fighter.getStat(4, 3), true);
			}
		}
	}

	/**
	 * A speaker name is passed only when spriteId is 0 or more and that sprite exists; "info" uses
	 * -1 for a nameless box.
	 */
	public void showDialog(final int spriteId, final String text, final String options, final boolean persistent) {
		final Sprite sprite = this.scene.findSprite(spriteId);
		String name;
		if (sprite == null) {
			name = null;
		} else if (spriteId >= 0) {
			name = sprite.name;
		} else {
			name = null;
		}
		this.dialog.open(name, text, options, persistent);
		this.busy = true;
	}

	/**
	 * Commands that end with continue take effect at once and the loop goes on. Those that end
	 * with break stop the run and leave the rest queued until a later update: dialogs, effects,
	 * fights, moves, waits and similar. Unknown names are skipped silently.
	 */
	public void runScript() {
		while (this.scriptQueue.size() >= 1) {
			final String[] command = (String[]) this.scriptQueue.poll();
			// command[1] is a condition string. When it is false, commands are dropped up to the
			// matching "end", counting nested ifs. For example, in [if A, say, if B, x, end, end,
			// y] with A false, everything up to the second end is dropped and y runs next.
			if (command[0].equals("if")) {
				int depth = 1;
				if (!this.conditions.evaluate(command[1])) {
					// skip commands up to the matching "end"
					String[] skipped;
					do {
						skipped = (String[]) this.scriptQueue.poll();
						if (skipped[0].equals("if")) {
							++depth;
						}
						if (skipped[0].equals("end")) {
							--depth;
						}
					} while (skipped != null && depth != 0);
					continue;
				}
			}
			// An "end" left over from a true "if" is simply dropped.
			if (command[0].equals("end")) {
				continue;
			}
			// Set for every command except "if" and "end", so runTrigger reports whether anything
			// real ran.
			this.commandExecuted = true;
			// Discards everything still queued, including commands unrelated to the current event.
			if (command[0].equals("halt")) {
				this.scriptQueue.clearAll();
				break;
			}
			// The key is stored even when no such animation exists, and it is written to saves.
			if (command[0].equals("setAnimation") || command[0].equals("sanimation")) {
				GameUtils.playerAnimation = command[1];
				final Scene animation = DataCache.getScene(GameUtils.playerAnimation);
				if (animation != null) {
					this.scene.findSprite(0).setAnimation(animation);
				}
				continue;
			}
			// [1] speaker sprite id, [2] text. If the dialog fails to open, the command is printed
			// and the run still stops.
			if (command[0].equals("say")) {
				try {
					this.showDialog(Integer.parseInt(command[1]), command[2], null, false);
				} catch (Exception ex) {
					System.out.println(new StringBuffer().append("say:").append(command[1]).append(" ").append(command[2]).toString());
				}
				break;
			}
			// [3] is passed to the dialog as the option text.
			if (command[0].equals("choose")) {
				this.showDialog(Integer.parseInt(command[1]), command[2], command[3], false);
				break;
			}
			if (command[0].equals("info")) {
				this.showDialog(-1, command[1], null, true);
				break;
			}
			if (command[0].equals("fight")) {
				this.startFight(command);
				break;
			}
			// The commands tied to the flag are appended after those already waiting, and the same
			// loop goes on to run them.
			if (command[0].equals("trigger")) {
				this.queueCommands(DataCache.toggleFlag(Integer.parseInt(command[1])), false);
				continue;
			}
			// The table is parsed from command[2], splitting on '/' and ','.
			if (command[0].equals("cevent")) {
				this.variables[Integer.parseInt(command[1])] = GameUtils.parseTable(command[2], '/', ',');
				continue;
			}
			if (command[0].equals("item")) {
				DataCache.addItem(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
				continue;
			}
			// The amount may be negative.
			if (command[0].equals("money")) {
				this.gold += Integer.parseInt(command[1]);
				continue;
			}
			if (command[0].equals("backward")) {
				this.scene.findSprite(Integer.parseInt(command[1])).reverse();
				break;
			}
			if (command[0].equals("map")) {
				this.scene.setTile(Integer.parseInt(command[1]), Integer.parseInt(command[2]), Integer.parseInt(command[3]), Integer.parseInt(command[4]));
				continue;
			}
			if (command[0].equals("cserial")) {
				this.variables[Integer.parseInt(command[1])] = new FighterList(GameUtils.parseTable(command[2], '/', ','));
				continue;
			}
			if (command[0].equals("sserial")) {
				this.scene.findSprite(Integer.parseInt(command[1])).setPath((FighterList) this.variables[Integer.parseInt(command[2])]);
				break;
			}
			if (command[0].equals("scenter")) {
				this.scene.setCameraTarget(this.scene.findSprite(Integer.parseInt(command[1])));
				continue;
			}
			// Turns a tile into a pixel target with column*16+8 and row*16+12; for example, tile
			// (2, 3) becomes (40, 60).
			if (command[0].equals("pcenter")) {
				final int column = Integer.parseInt(command[1]);
				final int row = Integer.parseInt(command[2]);
				final int speed = Integer.parseInt(command[3]);
				this.scene.startMove(column * 16 + 8, row * 16 + 12, speed);
				break;
			}
			if (command[0].equals("csprite")) {
				this.createSprite(command);
				continue;
			}
			// Removes the sprite with this id from the scene.
			if (command[0].equals("dsprite")) {
				this.scene.removeSprite(Integer.parseInt(command[1]));
				continue;
			}
			if (command[0].equals("control")) {
				this.scene.findSprite(Integer.parseInt(command[1])).setBehavior(DataCache.getBehavior(command[2]));
				continue;
			}
			if (command[0].equals("msprite")) {
				final int spriteId = Integer.parseInt(command[1]);
				final int targetColumn = Integer.parseInt(command[2]);
				final int targetRow = Integer.parseInt(command[3]);
				final byte direction = (byte) Integer.parseInt(command[4]);
				this.scene.findSprite(spriteId).moveTo(targetColumn, targetRow, direction);
				continue;
			}
			// No duplicate check, so the same id can join the party twice.
			if (command[0].equals("aplayer")) {
				this.actors.addElement(new Fighter(Integer.parseInt(command[1]), false));
				continue;
			}
			// Removes only the first actor with the id.
			if (command[0].equals("dplayer")) {
				final int actorId = Integer.parseInt(command[1]);
				for (int i = 0; i < this.actors.size(); ++i) {
					if (((Fighter) this.actors.elementAt(i)).id == actorId) {
						this.actors.removeElementAt(i);
						break;
					}
				}
				continue;
			}
			if (command[0].equals("splayer")) {
				this.playerSprite = new StringBuffer().append("sprite_").append(command[1]).toString();
				this.scene.setPlayerSheet(this.playerSprite);
				continue;
			}
			if (command[0].equals("state")) {
				this.setActorStatus(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
				continue;
			}
			if (command[0].equals("init")) {
				this.initGame();
				break;
			}
			// Stops the music, then switches screens. The run continues unless the target is
			// screen 0 with argument 2; for example, "stage 4 0" keeps going.
			if (command[0].equals("stage")) {
				this.host.sound.stop();
				this.switchState(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
				if (Integer.parseInt(command[1]) != 0 || Integer.parseInt(command[2]) != 2) {
					continue;
				}
				break;
			}
			// When queued through queueCommands, this is preceded by the close effect, which has
			// already stopped an earlier run.
			if (command[0].equals("scene")) {
				this.loadScene(Integer.parseInt(command[1]), Integer.parseInt(command[2]), Integer.parseInt(command[3]), Integer.parseInt(command[4]));
				continue;
			}
			if (command[0].equals("effect")) {
				this.playEffect(Integer.parseInt(command[1]));
				break;
			}
			// Results are ignored; a refused save or a failed load lets the script carry on.
			if (command[0].equals("save")) {
				this.saveGame(Integer.parseInt(command[1]));
				continue;
			}
			if (command[0].equals("load")) {
				this.loadGame(Integer.parseInt(command[1]));
				continue;
			}
			if (command[0].equals("reset")) {
				this.host.requestReset();
				break;
			}
			if (command[0].equals("shop")) {
				this.openShop(command);
				break;
			}
			if (command[0].equals("magic")) {
				this.learnMagic(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
				continue;
			}
			// [1] item id, [2] actor id. One of the item is added to the inventory and then
			// equipped. If no actor has that id, nothing changes.
			if (command[0].equals("equip")) {
				Fighter fighter = null;
				final int actorId = Integer.parseInt(command[2]);
				for (int j = 0; j < this.actors.size(); ++j) {
					if (((Fighter) this.actors.elementAt(j)).id == actorId) {
						fighter = (Fighter) this.actors.elementAt(j);
						break;
					}
				}
				if (fighter != null) {
					DataCache.addItem(Integer.parseInt(command[1]), 1);
					fighter.equip(DataCache.getItem(Integer.parseInt(command[1])), true);
				}
				continue;
			}
			if (command[0].equals("playsound")) {
				this.host.sound.play(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
				continue;
			}
			if (command[0].equals("stopsound")) {
				this.host.sound.stop();
				continue;
			}
			// A nonzero [2] shows the sprite and zero hides it.
			if (command[0].equals("setSprite")) {
				this.scene.setSpriteVisible(Integer.parseInt(command[1]), Integer.parseInt(command[2]) != 0);
				continue;
			}
			if (!command[0].equals("delay")) {
				continue;
			}
			// For example, "delay 10" makes update run the queue again on the tenth update after
			// this one.
			this.delayFrames = Integer.parseInt(command[1]);
			break;
		}
	}

	/**
	 * Stops the sound before handing exit to the host.
	 */
	public void exitGame() {
		this.host.sound.stop();
		this.host.exit();
	}

	/**
	 * Clips to 176 by 208 and paints the active screens in index order, so a higher index draws
	 * over a lower one. Effects and then the dialog go on top.
	 */
	public void render(final Graphics graphics) {
		graphics.setFont(GameFonts.font);
		graphics.setClip(0, 0, 176, 208);
		for (int i = 0; i < this.states.length; ++i) {
			if (this.states[i] != null)
				if (this.states[i].isActive()) {
					this.states[i].paint(graphics);
				}
		}
		this.effects.draw(graphics);
		this.dialog.draw(graphics);
	}

	public void resetFightCountdown() {
		this.scene.resetFightCountdown();
	}

	public void setLoading(final boolean loading, final int progress) {
		this.host.setProgress(loading, progress);
	}

	/**
	 * Ignored while another event is marked running. A sprite with no user data releases the mark
	 * at once. Otherwise the sprite turns to the direction and the mark stays until update next
	 * runs the queue.
	 */
	public void triggerEvent(final int spriteId, final int direction) {
		if (this.eventRunning) {
			return;
		}
		this.eventRunning = true;
		final Sprite sprite = this.scene.findSprite(spriteId);
		if (sprite == null || sprite.userData == null || sprite.userData.length <= 0) {
			this.eventRunning = false;
			return;
		}
		sprite.turnTo((byte) direction);
	}

	/**
	 * Clamps gold, derives busy, counts down the delay and runs the queue when idle. It then
	 * applies pause changes, updates the active screens, the effects and the dialog, and collects
	 * garbage every 150 frames.
	 */
	public void update() {
		++this.frameCount;
		if (this.gold > 999999) {
			this.gold = 999999;
		}
		if (this.gold < 0) {
			this.gold = 0;
		}
		// busy follows waitCount each frame, which overrides the true set by showDialog once
		// the text has finished.
		this.busy = (this.waitCount > 0);
		if (this.delayFrames > 0) {
			--this.delayFrames;
		}
		// The queue runs only when no wait is counted, no delay is left and commands are waiting.
		if (!this.busy && this.delayFrames == 0 && this.scriptQueue.size() > 0) {
			this.eventRunning = false;
			this.runScript();
		}
		// The two checks act only on a change, so the scene is told once per pause and once per
		// resume.
		if (this.pauseCount > 0 && !this.spritesPaused) {
			this.scene.setSpritesListening(false);
			this.spritesPaused = true;
		}
		if (this.pauseCount == 0 && this.spritesPaused) {
			this.scene.setSpritesListening(true);
			this.spritesPaused = false;
		}
		for (int i = 0; i < this.states.length; ++i) {
			if (this.states[i] != null)
				if (this.states[i].isActive()) {
					this.states[i].update();
				}
		}
		this.effects.update();
		this.dialog.update();
		if (this.frameCount >= 150) {
			System.gc();
			this.frameCount = 0;
		}
	}
}
