package engine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Assert;

/**
 * Runs the suite once per test JVM in MicroEmulator's Headless mode, through its MIDlet class
 * loader, and reaches the running game by reflection (its classes are the loader's, not ours).
 */
public class Game {
	private static Object canvas;

	public static synchronized Object canvas() throws Exception {
		if (canvas == null) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclasspath", "target/classes", "engine.GameMIDlet" });
				}
			});
			t.setDaemon(true);
			t.start();
			long end = System.currentTimeMillis() + 20000;
			while (canvas == null && System.currentTimeMillis() < end) {
				Thread.sleep(20);
				canvas = display() == null ? null : display().getCurrent();
			}
			Assert.assertNotNull("the MIDlet shows its canvas", canvas);
		}
		return canvas;
	}

	/** The MIDlet's own Display, once it made one (asking Display.getDisplay earlier makes a second). */
	public static javax.microedition.lcdui.Display display() {
		javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
		org.microemu.MIDletAccess access = midlet == null ? null : org.microemu.MIDletBridge.getMIDletAccess(midlet);
		return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getDisplay();
	}

	public static Object engine() throws Exception {
		return get(canvas(), "game");
	}

	/** A field along a dotted path of fields, e.g. get(engine, "dialog.text"). */
	public static Object get(Object o, String path) throws Exception {
		for (String name : path.split("\\.")) {
			o = field(o.getClass(), name).get(o);
		}
		return o;
	}

	public static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	private static Field field(Class c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Calls a method by name and argument count on an object, or on a class of the suite. */
	public static Object call(Object o, String name, Object... args) throws Exception {
		Class c = o instanceof Class ? (Class) o : o.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o instanceof Class ? null : o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	public static Class type(String name) throws Exception {
		return canvas().getClass().getClassLoader().loadClass("engine." + name);
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!locked(check)) {
			Assert.assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Presses and releases a game action (Canvas.UP 1, DOWN 6, FIRE 8, ...) or a raw key code. */
	public static void press(int key) throws Exception {
		Object c = canvas();
		int code = key > 0 ? (Integer) call(c, "getKeyCode", key) : key;
		call(c, "keyPressed", code);
		Thread.sleep(150);
		call(c, "keyReleased", code);
		Thread.sleep(100);
	}

	public static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8, SOFT = -6;

	/** The title's menu, from a new game engine: the title shows, any key opens its menu. */
	public static Object title() throws Exception {
		if (engine() != null) {
			call(canvas(), "requestReset");
			Thread.sleep(200);
		}
		waitFor("title", () -> stage() == 0 && argument() == 1);
		Object screen = get(state(0), "shown");
		waitFor("title images", () -> !(Boolean) get(screen, "loading"));
		press(FIRE);
		return screen;
	}

	/** A new game from the title, on the map with its first line of dialogue read. */
	public static Object newGame() throws Exception {
		title();
		press(FIRE);
		waitFor("map", () -> stage() == 4);
		idle();
		return get(engine(), "scene");
	}

	/**
	 * Waits until no script is queued or held and no dialogue is open, pressing fire to read on;
	 * returns the lines read, each once.
	 */
	public static String idle() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		String read = "";
		while (true) {
			Object e = engine();
			boolean open, auto, busy;
			String text;
			synchronized (e) {
				open = (Boolean) get(e, "dialog.active");
				auto = (Boolean) get(e, "dialog.autoClose");
				busy = (Integer) call(get(e, "scriptQueue"), "size") > 0 || (Integer) get(e, "waitCount") > 0;
				text = (String) get(e, "dialog.text");
			}
			if (!open && !busy) {
				return read;
			}
			if (open && !auto) {
				read += read.endsWith(text) ? "" : text;
				press(FIRE);
			}
			Assert.assertTrue("timed out waiting for the script to end", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Queues script lines ("cmd a b;cmd c;") as the game's own scripts are queued. */
	public static void script(String lines) throws Exception {
		Object e = engine();
		synchronized (e) {
			call(e, "queueCommands", call(type("GameUtils"), "parseTable", lines, ';', ' '), false);
		}
		waitFor("the commands to run", () -> (Integer) call(get(engine(), "scriptQueue"), "size") == 0);
	}

	/** The row of a menu list that holds the item or fighter with this id. */
	public static int rowOf(java.util.Vector list, int id) throws Exception {
		for (int i = 0; i < list.size(); i++) {
			if ((Integer) get(list.elementAt(i), "id") == id) {
				return i;
			}
		}
		throw new AssertionError("no item " + id);
	}

	public static Object sprite(int index) throws Exception {
		return call(get(engine(), "scene"), "findSprite", index);
	}

	/** Checks between two frames of the game, as the timer and paint hold the engine's lock. */
	private static boolean locked(Check check) throws Exception {
		Object e = canvas == null ? null : get(canvas, "game");
		if (e == null) {
			return check.ok();
		}
		synchronized (e) {
			return check.ok();
		}
	}

	/** Whether Java Sound has a MIDI device here (a machine without one gets none). */
	public static boolean soundDevice() {
		try {
			javax.sound.midi.Sequencer s = javax.sound.midi.MidiSystem.getSequencer();
			s.open();
			s.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** ScriptEngine's state n: 0 init, 1 menu, 2 shop, 3 battle, 4 map. */
	public static Object state(int n) throws Exception {
		return ((Object[]) get(engine(), "states"))[n];
	}

	public static int stage() throws Exception {
		Object e = engine();
		return e == null ? -1 : (Integer) get(e, "currentStage");
	}

	public static int argument() throws Exception {
		return (Integer) get(state(stage()), "argument");
	}
}
