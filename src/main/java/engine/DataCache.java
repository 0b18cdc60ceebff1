/*
 * Keeps the game's shared data in static hashtables. Images are keyed by resource name, and scenes
 * and behaviours are registered by name. An item catalogue, group records and event flags are
 * keyed by int, and owned records count how many of each item is held. The load methods fill the
 * catalogue, groups and flags from a DataInputStream. Records and flag states are written by
 * saveRecords and saveFlags and read back by loadRecords and loadFlagStates. Record entries are
 * the catalogue's own Item objects, so loadItems must run before loadRecords or addItem, and
 * loadFlags before loadFlagStates. All int lookups go through one reused key object.
 */
package engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class DataCache {
	private static Hashtable images = new Hashtable();

	private static Hashtable scenes = new Hashtable();
	private static Hashtable behaviors = new Hashtable();
	private static Hashtable items = new Hashtable();
	private static Hashtable groups = new Hashtable();
	/**
	 * Initial capacity of 179 buckets for the flag table.
	 */
	private static Hashtable flags = new Hashtable(179);
	private static Hashtable records = new Hashtable();
	/**
	 * Reused for every int lookup so no key is allocated per call. Its value is rewritten each
	 * time, so it is never stored in a table, and every put uses a fresh IntKey.
	 */
	private static IntKey lookupKey = new IntKey();

	/**
	 * The first registration of a name wins, and later calls with the same name are ignored.
	 */
	public static void registerScene(String name, Scene animation) {
		if (!scenes.containsKey(name))
			scenes.put(name, animation);
	}

	/**
	 * Same first-wins rule as registerScene.
	 */
	public static void registerBehavior(String name, Behavior behavior) {
		if (!behaviors.containsKey(name)) {
			behaviors.put(name, behavior);
		}
	}

	public static void loadImage(String name) {
			try {
				// Any failure to create the image is swallowed and leaves no entry, so
				// getImageOrLoad then returns null for that name.
				if (!images.containsKey(name)) {

					images.put(name, new FrameImage(Image.createImage(name), 0));
				}
			} catch (Exception ex) {

			}
	}

	public static void loadSpriteSheet(String packageName, String imageName,
			int frameCount) {
		if (!images.containsKey(imageName)) {
			// openPackageFile leaves its result in GameUtils.packageStream and packageIndex, which
			// the FrameImage constructor reads, so it must run first; for example "hero_12" opens
			// entry 12 of the package.
			GameUtils.openPackageFile(packageName,
					DataCache.packageIdOf(imageName));

			images.put(imageName, new FrameImage(
					GameUtils.packageStream,
					GameUtils.packageIndex, frameCount));
			// Drops the shared stream reference once the frames are built.
			GameUtils.packageStream = null;

		}
	}

	public static void loadSpriteSheetAndCollect(String packageName,
			String imageName, int frameWidth, int frameHeight) {

		try {
			if (!images.containsKey(imageName)) {

				GameUtils.openPackageFile(packageName,
						DataCache.packageIdOf(imageName));

				images
						.put(imageName, new FrameImage(
								GameUtils.packageStream,
								GameUtils.packageIndex, frameWidth, frameHeight));
				GameUtils.packageStream = null;

				// Requests collection right after a large sheet is decoded.
				System.gc();
			}
		}

		catch (Exception ex) {

		}
	}

	public static void loadSheet(String packageName, String imageName) {
		if (!images.containsKey(imageName)) {

			GameUtils.openPackageFile(packageName,
					DataCache.packageIdOf(imageName));

			images.put(imageName, new FrameImage(
					GameUtils.packageStream,
					GameUtils.packageIndex));
			GameUtils.packageStream = null;

		}
	}

	public static void clearImages() {
		images.clear();
		System.gc();
	}

	/**
	 * True only when a record exists and its count has reached count.
	 */
	public static boolean hasItems(int key, int count) {
		lookupKey.value = key;
		return records.containsKey(lookupKey)
				&& ((Item) records.get(lookupKey)).count >= count;
	}

	public static boolean isEventSet(int key) {
		lookupKey.value = key;
		FlagEntry entry = (FlagEntry) flags.get(lookupKey);
		return entry != null ? entry.state : false;
	}

	// Sets a one-shot flag, or flips a toggling one; returns its data when it changed.
	public static Object[] toggleFlag(int key) {
		lookupKey.value = key;
		FlagEntry entry = (FlagEntry) flags.get(lookupKey);
		// A one-shot flag (toggles false) only goes from false to true, so a second call returns
		// null. A toggling flag flips and returns its data on every call. Unknown keys also return
		// null.
		if (entry != null && (entry.toggles || !entry.state)) {
			if (!entry.toggles)
				entry.state = true;
			else
				entry.state = !entry.state;
			return entry.data;
		}
		return null;
	}

	/**
	 * Adds amount to the held count of catalogue item key. The first positive add creates the
	 * record, with count and extra reset to 0. Counts clamp to 0..99: 95 + 10 gives 99 and returns
	 * true, while 3 - 5 gives 0 and removes the record. Returns true only when the count sits at
	 * the cap.
	 */
	public static boolean addItem(int key, int amount) {
		lookupKey.value = key;
		Item item = DataCache.getItem(key);
		if (!records.containsKey(lookupKey) && amount > 0) {

			item.count = 0;
			item.extra = 0;
			// A fresh key is stored because lookupKey changes on every later lookup.
			records.put(new IntKey(key), item);

		}
		item.count += amount;
		if (item.count < 1) {
			item.count = 0;
			// lookupKey still holds key here, because getItem set it to the same value.
			records.remove(lookupKey);
		}
		if (item.count >= 99) {
			item.count = 99;
			return true;
		}
		return false;
	}

	/**
	 * Layout: int size, then per record an int key, a byte count and a byte extra. The 0..99 cap
	 * keeps count inside a byte. loadRecords reads this back.
	 */
	public static void saveRecords(DataOutputStream output) {
		try {
			// The size comes first so loadRecords knows how many entries follow.
			output.writeInt(records.size());
			Item item;
			Enumeration en = records.elements();
			while (en.hasMoreElements()) {
				item = (Item) en.nextElement();
				output.writeInt(item.id);
				output.writeByte(item.count);
				output.writeByte(item.extra);
			}
		}

		catch (Exception ex) {

		}
	}

	/**
	 * Writes the size, then each flag's int id and current state. Toggles and data are not saved
	 * because loadFlags supplies them; loadFlagStates reads this layout back.
	 */
	public static void saveFlags(DataOutputStream output) {
		try {
			Enumeration en = flags.elements();
			FlagEntry entry;
			output.writeInt(flags.size());
			while (en.hasMoreElements()) {
				entry = (FlagEntry) en.nextElement();
				output.writeInt(entry.id);
				output.writeBoolean(entry.state);
			}
		}

		catch (Exception ex) {

		}
	}

	public static void clearAll() {
		DataCache.images.clear();
		DataCache.scenes.clear();
		DataCache.behaviors.clear();
		DataCache.items.clear();
		DataCache.groups.clear();
		DataCache.flags.clear();
		DataCache.records.clear();
		// images was already cleared above; this call repeats the clear and then requests garbage
		// collection.
		DataCache.clearImages();
	}

	public static void releaseImage(String name) {
		if (name == null)
			return;
		images.remove(name);
		System.gc();
	}

	/**
	 * Each entry is read in order: int key, byte kind, name and description strings, short price,
	 * then two short arrays. A read error ends the loop and keeps the entries read so far.
	 */
	public static void loadItems(DataInputStream input) {
		items.clear();
		int count;
		try {
			count = input.readInt();
			for (int i = 0; i < count; i++) {
				int key = input.readInt();
				byte kind = input.readByte();
				String name = GameUtils.readString(input);
				String desc = GameUtils.readString(input);
				short price = input.readShort();
				short[] counts = GameUtils.readShortArray(input);
				short[] effects = GameUtils.readShortArray(input);
				Item item = new Item(key, kind, name, desc, price, counts,
						effects);
				items.put(new IntKey(key), item);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Each entry is an int key, a name string and four short arrays. A read error stops loading
	 * and keeps the earlier entries.
	 */
	public static void loadGroups(DataInputStream input) {
		groups.clear();
		int key = 0;
		int count = 0;
		try {
			count = input.readInt();
			for (int i = 0; i < count; i++) {
				key = input.readInt();
				String name = GameUtils.readString(input);
				short[] values = GameUtils.readShortArray(input);
				short[] stats = GameUtils.readShortArray(input);
				short[] actions = GameUtils.readShortArray(input);
				short[] drops = GameUtils.readShortArray(input);
				groups
						.put(new IntKey(key), new GroupRecord(name, values,
								stats, actions, drops));
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Each entry is an int key, state, toggles flag and a string row kept as the flag's data,
	 * which toggleFlag returns.
	 */
	public static void loadFlags(DataInputStream input) {
		flags.clear();

		int count;
		try {
			count = input.readInt();
			for (int i = 0; i < count; i++) {
				int key = input.readInt();
				IntKey intKey = new IntKey(key);
				boolean state = input.readBoolean();
				boolean toggles = input.readBoolean();
				Object[] data = GameUtils.readStringRow(input);
				flags
						.put(intKey, new FlagEntry(key, state, toggles, data));

			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Only updates flags already created by loadFlags. Each entry is an id followed by a boolean,
	 * matching saveFlags.
	 */
	public static void loadFlagStates(DataInputStream input) {
		try {
			int count = input.readInt();
			for (int i = 0; i < count; i++) {
				lookupKey.value = input.readInt();
				((FlagEntry) flags.get(lookupKey)).state = input.readBoolean();
			}
		} catch (Exception ex) {

		}
	}

	public static void loadRecords(DataInputStream input) {
		records.clear();
		try {
			int count = input.readInt();
			for (int i = 0; i < count; i++) {
				// The catalogue Item itself is reused, so its count and extra are set directly on
				// the catalogue entry.
				Item item = DataCache.getItem(input.readInt());
				item.count = input.readByte();
				item.extra = input.readByte();
				records.put(new IntKey(item.id), item);
			}
		} catch (Exception ex) {

		}
	}

	public static Behavior getBehavior(String name) {
		return (Behavior) behaviors.get(name);
	}

	public static Scene getScene(String name) {
		return (Scene) scenes.get(name);
	}

	public static FrameImage getImage(String name) {
		try {

			return (FrameImage) images.get(name);

		}

		catch (Exception ex) {
			System.out.println("get:" + ex + " :" + name);

		}
		return null;

	}

	public static FrameImage getImageOrLoad(String name) {
		try {
			// Tries loadImage when the name is absent. The result is null if that load failed.
			if (images.get(name) == null) {
				loadImage(name);
			}

			return (FrameImage) images.get(name);

		}

		catch (Exception ex) {
			System.out.println("getImageEx:" + name + " " + ex);

		}
		return null;

	}

	public static Item getItem(int key) {
		lookupKey.value = key;
		return (Item) items.get(lookupKey);
	}

	public static void collectItems(short[] keys, Vector result, int category) {
		result.removeAllElements();
		// Stops at the end of keys or at the first key that is not positive, so {4, 7, 0, 9}
		// yields items 4 and 7. Unknown keys are skipped.
		for (int i = 0; i < keys.length && keys[i] > 0; i++) {
			Item item = DataCache.getItem(keys[i]);
			if (item != null) {
				// category is written onto the shared Item, so the value from the latest call
				// wins.
				item.category = (byte) category;
				result.addElement(item);
			}
		}
	}

	public static void collectRecordsByType(short[] types, Vector result, int category) {
		result.removeAllElements();
		Item item;
		Enumeration enm = records.elements();
		while (enm.hasMoreElements()) {
			item = (Item) enm.nextElement();
			for (int i = 0; i < types.length; i++) {
				if (item.kind == types[i]) {
					item.category = (byte) category;
					result.addElement(item);
					// The break adds each record at most once, even if types repeats a kind.
					break;
				}

			}

		}
	}

	public static GroupRecord getGroup(int key) {
		lookupKey.value = key;
		return (GroupRecord) groups.get(lookupKey);
	}

	// Parses the number that follows the first '_' in the name, or -1 if there is none.
	private static int packageIdOf(String name) {
		// For "hero_12" the index is 4, so the range 5..7, "12", is parsed.
		int index = name.indexOf('_', 0);
		return index < 0 ? -1 : GameUtils.parseIntRange(name, index + 1, name
				.length());
	}

}
