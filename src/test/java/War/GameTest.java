package War;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the emulator does, and plays it with
 * the keys the emulator hands to WarCanvas.
 */
public abstract class GameTest {
	/**
	 * The negative codes are what the emulator sends for the arrow, fire and soft keys; digits and
	 * '*' go as their characters. MENU and GAME are values of WarCanvas.screen.
	 */
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int MENU = 21, GAME = 22;

	WarCanvas canvas;
	GameScreen game;
	WarAI ai;
	/** Every dialog text shown since the test began, in order. */
	final List<String> dialogs = new ArrayList<String>();
	private Thread watcher;

	/** A die that always gives the same roll: randomInt(n) is value % n. */
	static class Dice extends Random {
		int value;

		public int nextInt() {
			return value;
		}
	}

	final Dice dice = new Dice();

	@Before
	public void start() throws Exception {
		// Cleared first so the wait below sees this run's canvas, not one left over from an
		// earlier test.
		CatMID.controller = null;
		// The system class loader puts the MIDlet among the test's own classes, so CatMID's static
		// fields here are the ones the MIDlet sets.
		Headless.main(new String[] {"--appclassloader", "system", "War.CatMID"});
		waitFor("the canvas", () -> CatMID.controller != null);
		canvas = CatMID.controller;
		// Started before the splash key so the intro dialogs are caught.
		watcher = new Thread(() -> {
			String last = "";
			String recorded = "";
			while (!Thread.interrupted()) {
				// a text is taken once it stands still, not while it is being wrapped
				String text = dialogText();
				if (text != null && text.equals(last) && !text.equals(recorded)) {
					synchronized (dialogs) {
						dialogs.add(text);
					}
				}
				// A close resets recorded, so the same text shown twice with a close between them
				// is recorded twice.
				recorded = text == null ? "" : (text.equals(last) ? text : recorded);
				last = text == null ? "" : text;
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		watcher.start();
		canvas.keyPressed(FIRE);	// a key shortens the splash
		canvas.keyReleased(FIRE);
		waitFor("the main menu", () -> screen() == MENU && (Boolean) get(canvas, "menuOpen"));
	}

	@After
	public void stop() throws Exception {
		watcher.interrupt();
		set(canvas, "quit", true);
		// By now quitEndsTheMidlet has already ended the MIDlet.
		if (CatMID.instance != null) {
			CatMID.shutdown();
		}
	}

	// ---- reading the game

	static Object get(Object o, String name) {
		try {
			Field f = field(o.getClass(), name);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o.getClass(), name).set(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> c, String name) throws Exception {
		// Walks up the superclasses so a parent's field is found; a subclass field shadows one of
		// the same name.
		for (; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Calls a method by name, private ones too, as the game itself calls it. */
	static Object call(Object o, String name, Object... args) {
		try {
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					// Methods are matched by name and argument count only: of two overloads with
					// the same count, whichever comes first is called.
					if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
						m.setAccessible(true);
						return m.invoke(o, args);
					}
				}
			}
		} catch (java.lang.reflect.InvocationTargetException e) {
			// Unwrapped so a failure inside the game surfaces as its own exception.
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		throw new IllegalArgumentException(name);
	}

	int screen() {
		return (Integer) get(canvas, "screen");
	}

	/** The dialog on screen, its lines joined, or null. */
	String dialogText() {
		int lines = (Integer) get(canvas, "resultLines");
		String[] result = (String[]) get(canvas, "result");
		if (lines <= 0 || result == null) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		// Bounded by both values, in case resultLines exceeds the array.
		for (int i = 0; i < lines && i < result.length; i++) {
			text.append(result[i]);
		}
		return text.toString();
	}

	String allDialogs() {
		synchronized (dialogs) {
			return String.join("|", dialogs);
		}
	}

	static void waitFor(String what, BooleanSupplier done) {
		// The test fails after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what);
			}
			pause(10);
		}
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	// ---- playing

	/** Presses and releases a key, and waits until the game has read it. */
	void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		// input returns to 0 once the game thread has taken the key; the extra 60 ms lets that
		// frame finish.
		waitFor("key " + key + " to be read", () -> (Integer) get(canvas, "input") == 0);
		pause(60);
	}

	/** Waits for a dialog, answers it with the key and returns its text. */
	String answer(int key) {
		String[] text = {null};
		waitFor("a dialog (seen: " + allDialogs() + ")", () -> {
			// the text is taken once it stands still, not while it is being wrapped
			String before = dialogText();
			pause(20);
			text[0] = dialogText();
			return text[0] != null && text[0].equals(before);
		});
		press(key);
		// Returns on any change of text, whether the dialog closed or the next one opened.
		waitFor("the dialog to close", () -> !text[0].equals(dialogText()));
		return text[0];
	}

	String ok() {
		return answer(FIRE);
	}

	/** Picks an item of the open main or game menu. */
	void menu(int item) {
		waitFor("the menu", () -> (Boolean) get(canvas, "menuOpen"));
		while ((Integer) get(canvas, "menuIndex") != item) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** The rows of the open table or list menu (its first column), once it shows. */
	String[] rows() {
		// When both are set, the popup list wins over the table.
		waitFor("a menu (seen: " + allDialogs() + ")", () -> get(game, "menuCells") != null || get(game, "popupLines") != null);
		String[] popup = (String[]) get(game, "popupLines");
		return popup != null ? popup : ((String[][]) get(game, "menuCells"))[0];
	}

	/** Moves the open menu to the row and confirms it. */
	void choose(int row) {
		// Waits for the menu before its row field is read.
		rows();
		String rowField = get(game, "popupLines") != null ? "popupSel" : "menuRow";
		while ((Integer) get(game, rowField) != row) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Starts a new game from the main menu, through the intro, with the dice fixed at 0. */
	void newGame() {
		menu(1);
		waitFor("the game", () -> screen() == GAME && get(canvas, "game") != null);
		game = (GameScreen) get(canvas, "game");
		for (int i = 0; i < 3; i++) {
			ok();
		}
		waitFor("the map", () -> game.mode == 0 && dialogText() == null);
		// The fixed die goes in only after the intro; rolls before that are the game's own.
		ai = (WarAI) get(game, "state");
		set(game, "rng", dice);
	}

	/** Puts the walker on the road beside (x, y), facing it, and walks one step onto it. */
	void walkOnto(int x, int y) {
		for (int d = 0; d < 4; d++) {
			// Stepping back against direction d means facing d walks onto (x, y). Only road cells,
			// map value 1, qualify. A roll of 0 is one step, just as a roll of 2 walks three in
			// walkFollowsTheRoad.
			int px = x - ai.directions[d][0];
			int py = y - ai.directions[d][1];
			if (!ai.isOutside(px, py) && ai.map[py][px] == 1) {
				game.cursorX = px;
				game.cursorY = py;
				game.facing = d;
				dice.value = 0;
				press(DOWN);
				return;
			}
		}
		fail("no road beside " + x + "," + y);
	}

	/** Walks beside 咸阳 and attacks it with both of the player's generals. */
	void attackWithBoth() {
		// (2, 5) is the road beside 'B', 咸阳 at (1, 5). Row 2 is 攻城; fire, down, fire pick the two
		// generals, and the right soft key sends them.
		walkOnto(2, 5);
		choose(2);
		rows();
		press(FIRE);
		press(DOWN);
		press(FIRE);
		press(SOFT_RIGHT);
		assertEquals("派2名将领出战吗？", ok());
	}

	/** True while the game thread is inside a frame's work: a walk, an action, a dialog or a menu. */
	boolean busy() {
		// The stack is a snapshot of a running thread, so one sample can miss a frame; idle
		// therefore asks for several calm samples in a row.
		for (StackTraceElement e : ((Thread) get(canvas, "thread")).getStackTrace()) {
			if (e.getMethodName().equals("processFrame")) {
				return true;
			}
		}
		return false;
	}

	/** Waits until the key's work, and everything it set off, is over. */
	void idle() {
		int[] calm = {0};
		waitFor("the game to be idle (seen: " + allDialogs() + ")", () -> {
			// Six calm samples, 10 ms apart, are needed before the game counts as idle.
			calm[0] = busy() ? 0 : calm[0] + 1;
			return calm[0] > 5;
		});
	}

	/** Answers whatever the game asks with fire, and leaves the city slot editor, until it is idle. */
	void finish() {
		int[] calm = {0};
		waitFor("the game to be idle (seen: " + allDialogs() + ")", () -> {
			if (dialogText() != null) {
				press(FIRE);
				calm[0] = 0;
			} else if (game.mode == 4) {
				press(SOFT_RIGHT);
				calm[0] = 0;
			} else {
				calm[0] = busy() ? 0 : calm[0] + 1;
			}
			return calm[0] > 5;
		});
	}

	boolean saw(String text) {
		return allDialogs().contains(text);
	}

	int unit(int id, int field) {
		return ai.getUnitField(id, field);
	}

	int owner(int city) {
		// City numbers are 1-based, and the owner is the top byte of the city's first word, as
		// MakeData packs it.
		return ai.cities[city - 1][0] >> 24;
	}
}
