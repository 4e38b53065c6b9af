package game;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the real MIDlet game.Eq inside MicroEmulator in this JVM, set up as org.microemu.app.Headless
 * does (memory record store, system class loader so the tests see the game's own classes), presses
 * keys on its canvas and reads World's state.
 */
final class Phone {
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 51, MENU = 49;
	private static Common emulator = null;

	/** Starts the MIDlet (the first call also starts the emulator) and waits for the title menu. */
	static void start() throws Exception {
		if (emulator == null) {
			emulator = (Common) read(new Headless(), Headless.class, "emulator");
			emulator.initParams(new ArrayList(Arrays.asList(new String[] {
				"--rms", "memory", "--appclassloader", "system", "game.Eq" })),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		} else {
			stopThread();
		}
		World.tileImages = null;
		emulator.initMIDlet(true);
		check(new Condition() {
			public boolean holds() throws Exception {
				return World.tileImages != null && inside("selectMenuItem");
			}
		}, "the title menu");
	}

	/** Ends the game thread as the phone does once the MIDlet has called notifyDestroyed. */
	static void stopThread() throws Exception {
		((Thread) read(null, Eq.class, "viewThread")).stop();
	}

	static Object read(Object owner, Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static Object world(String name) throws Exception {
		return read(Eq.view, World.class, name);
	}

	static int number(String name) throws Exception {
		return ((Number) world(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		Field field = World.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(Eq.view, value);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static boolean waitUntil(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.holds()) {
				return true;
			}
			Thread.sleep(10);
		}
		return condition.holds();
	}

	static void check(Condition condition, String what) throws Exception {
		if (!waitUntil(condition, 15000)) {
			StackTraceElement[] stack = ((Thread) read(null, Eq.class, "viewThread")).getStackTrace();
			throw new AssertionError("timed out waiting for " + what + " in " + Arrays.asList(stack));
		}
	}

	/** True while the game thread is inside the named World method. */
	static boolean inside(String method) throws Exception {
		StackTraceElement[] stack = ((Thread) read(null, Eq.class, "viewThread")).getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			if (stack[i].getClassName().equals("game.World") && stack[i].getMethodName().equals(method)) {
				return true;
			}
		}
		return false;
	}

	static void waitIn(final String method) throws Exception {
		check(new Condition() {
			public boolean holds() throws Exception {
				return inside(method);
			}
		}, method);
	}

	/** Presses and releases one key, then waits until the menu loop has taken it. */
	static void key(int code) throws Exception {
		Eq.view.keyPressed(code);
		Eq.view.keyReleased(code);
		check(new Condition() {
			public boolean holds() throws Exception {
				return number("lastKey") == -666;
			}
		}, "key " + code + " taken");
	}

	static Sprite player() {
		return World.getObject(0);
	}

	/** Presses a key that does nothing in play until the level intro has given way to play. */
	static void skipIntro(final Condition playing) throws Exception {
		check(new Condition() {
			public boolean holds() throws Exception {
				if (playing.holds()) {
					return true;
				}
				Eq.view.keyPressed(35);
				Eq.view.keyReleased(35);
				return false;
			}
		}, "the level to start");
	}

	/** Waits for the next level's objects, then skips the intro until the player can move. */
	static void playOn(final Object before) throws Exception {
		skipIntro(new Condition() {
			public boolean holds() throws Exception {
				return world("mapObjects") != before && player() != null && player().getState() == 1;
			}
		});
	}

	/** From the title: START, raise the level select to the given level, play it. */
	static void playLevel(int level) throws Exception {
		set("maxLevel", new Integer(Math.max(level, number("maxLevel"))));
		key(FIRE);
		waitIn("levelSelect");
		while (number("currentLevel") > level) {
			key(LEFT);
		}
		while (number("currentLevel") < level) {
			key(RIGHT);
		}
		Object before = world("mapObjects");
		key(FIRE);
		playOn(before);
	}

	/** Holds a direction until the player has left its cell, as a player taps a key. */
	static boolean move(int code) throws Exception {
		check(new Condition() {
			public boolean holds() {
				return player().getState() == 1;
			}
		}, "the player to stand");
		final Sprite player = player();
		final int col = player.getCol(), row = player.getRow();
		Eq.view.keyPressed(code);
		boolean moved = waitUntil(new Condition() {
			public boolean holds() {
				return player.getCol() != col || player.getRow() != row || World.gameStatus != 0;
			}
		}, 2000);
		Eq.view.keyReleased(code);
		return moved;
	}

	static void moves(int code, int count) throws Exception {
		for (int i = 0; i < count; i++) {
			if (!move(code)) {
				throw new AssertionError("player blocked at " + player().getCol() + "," + player().getRow());
			}
		}
	}

	/** Picks a pause menu entry: 0 Back, 1 Map, 2 Save, 3 Quit, 4 Abort. */
	static void pauseMenu(int entry) throws Exception {
		set("menuIndex", new Integer(-1));
		Eq.view.keyPressed(MENU);
		check(new Condition() {
			public boolean holds() throws Exception {
				return number("menuIndex") != -1;
			}
		}, "the pause menu");
		Eq.view.keyReleased(MENU);
		while (number("menuIndex") != entry) {
			key(DOWN);
		}
		key(FIRE);
	}

	static int typeAt(int col, int row) {
		int cell = 0xFFFF & World.getCell((short) col, (short) row);
		return (cell & 0x8000) == 0 ? -1 : World.getObject(cell & 0x7FFF).getType();
	}
}
