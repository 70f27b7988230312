import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the game as a phone would, in MicroEmulator's Headless, with the billing stand-in set to
 * bought (the one thing only tests may do), presses keys through the emulator and reads the
 * game's state back. Each test class runs in a JVM of its own (see pom.xml).
 */
final class Phone {

	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void start() throws Exception {
		Field bought = Class.forName("com.movaya.M123456").getDeclaredField("bought");
		bought.setAccessible(true);
		bought.setBoolean(null, true);
		new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "Midlet" });
			}
		}).start();
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == null || display() == null || display().getCurrent() == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not show a screen");
			}
			Thread.sleep(50);
		}
	}

	/** Starts the game and goes the way a player does to the main menu: language 1, the logo, sound on or off, the title. */
	static void toMainMenu(boolean sound) throws Exception {
		start();
		waitFor("languageCount", 2);
		key('1');
		toSoundQuestion();
		key(sound ? SOFT_LEFT : SOFT_RIGHT);
		waitFor("screenState", 3);
		key(FIRE);
		waitFor("screenState", 4);
	}

	/** After the language, waits for the sound question; at 16:44 on the game's clock the start opens on the notices first (ClockNoticeTest), and fire takes them in as a player does. */
	static void toSoundQuestion() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (getInt("screenState") != 20) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("combo stayed " + getInt("screenState") + ", expected 20");
			}
			if (getInt("screenState") == 6) {
				key(FIRE);
				Thread.sleep(1000);
			}
			Thread.sleep(20);
		}
	}

	/** In the main menu, presses down until the cursor is on the row the data (mapTable row 47) gives the action; returns the row. */
	static int menuTo(int action) throws Exception {
		byte[] order = ((byte[][]) get("mapTable"))[47];
		int row = 0;
		while ((order[row] & 0xFF) != action) {
			row++;
		}
		while (((int[]) get("menuCursors"))[0] != row) {
			int next = (((int[]) get("menuCursors"))[0] + 1) % 6;
			key(DOWN);
			waitFor("menuCursors", 0, next);
		}
		return row;
	}

	private static DisplayAccess display;

	/** The emulator finds the MIDlet by thread, so the display is kept for tests that run on another thread than @BeforeClass. */
	static DisplayAccess display() {
		if (display == null && MIDletBridge.getMIDletAccess() != null) {
			display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		}
		return display;
	}

	/** From the main menu into the hub (row 0), then through booth 1's pages and intro into event 1. */
	static void toFirstEvent() throws Exception {
		key(FIRE);
		waitFor("levelType", 4);
		waitFor("screenMode", 100);
		Booth.jumpIn();
		waitFor("levelId", 1);
		// Event 1 is the key duel: it opens on the tutorial question, and "No" starts the duel.
		key(RIGHT);
		pressUntil(FIRE, "levelType", 8);
	}

	static void key(int code) throws InterruptedException {
		display().keyPressed(code);
		Thread.sleep(60);
		display().keyReleased(code);
		Thread.sleep(60);
	}

	static Object get(String field) throws Exception {
		Field f = MainScreen.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : display().getCurrent());
	}

	/** Calls one of MainScreen's own methods, found by name and argument count, on the running game. */
	static Object call(String method, Object... args) throws Exception {
		for (java.lang.reflect.Method m : MainScreen.class.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : display().getCurrent(), args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	static int getInt(String field) throws Exception {
		return ((Number) get(field)).intValue();
	}

	/** Presses the key every 300 ms until the int field holds the value, as a player pages through text; fails after 15 s. */
	static void pressUntil(int code, String field, int value) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (getInt(field) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(field + " stayed " + getInt(field) + ", expected " + value);
			}
			key(code);
			Thread.sleep(300);
		}
	}

	/** Waits until the int field holds the value; fails after ten seconds. */
	static void waitFor(String field, int value) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (getInt(field) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(field + " stayed " + getInt(field) + ", expected " + value);
			}
			Thread.sleep(20);
		}
	}

	/** Waits until element index of the int[] field holds the value; fails after ten seconds. */
	static void waitFor(String field, int index, int value) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (((int[]) get(field))[index] != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(field + "[" + index + "] stayed " + ((int[]) get(field))[index] + ", expected " + value);
			}
			Thread.sleep(20);
		}
	}
}
