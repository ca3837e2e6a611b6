/*
 * Runs the MIDlet headless in MicroEmulator and reads, writes and calls GameCanvas statics by
 * reflection through the game's own class loader. Input goes in as keyPressed/keyReleased or
 * pointerPressed/pointerReleased calls; tap waits until the loop's prevKeyFlags shows the key down
 * and then up, so a frame sees each edge. The higher helpers (boot, choose, startStory, playLevel,
 * quit) chain these with waitFor polls on gameState and currentMenu. betweenFrames takes the same
 * canvas lock the loop's stepFrame holds, so changes made inside it land between two frames.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator with no window, as a phone would, and reaches into its
 * GameCanvas. MicroEmulator loads the MIDlet's classes itself (that is how the game's
 * resource reads work), so each start has its own GameCanvas class with fresh static state,
 * reached here by reflection.
 */
final class Game {
	final Object midlet;
	final Object canvas;
	final Class<?> canvasClass;

	private Game(Object midlet) throws Exception {
		this.midlet = midlet;
		canvasClass = gameClass("GameCanvas");
		// The canvas comes from the MIDlet's own field, so it is the instance the running loop
		// uses.
		Field field = midlet.getClass().getDeclaredField("canvas");
		field.setAccessible(true);
		canvas = field.get(midlet);
	}

	// One of the game's classes, as the game's class loader holds it.
	Class<?> gameClass(String name) throws Exception {
		// With initialize false, looking up the class does not run its static initialisers.
		return Class.forName(name, false, midlet.getClass().getClassLoader());
	}

	static Game start() throws Exception {
		return start(false);
	}

	/**
	 * The record stores live in files under user.home (target/home for the tests), so a second
	 * start can read what the first one saved; without keepSaves they are deleted first. Files
	 * in the folders of before stand in for the game's own.
	 */
	static Game start(boolean keepSaves, String... before) throws Exception {
		if (!keepSaves) {
			// Deleting .microemulator under user.home wipes the saved record stores.
			delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
		}
		// File-backed record stores, the jad's properties, and a 426x320 resizable screen.
		java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--rms", "file",
				"--propertiesjad", "target/bb3u.jad", "--resizableDevice", "426", "320"));
		for (String folder : before) {
			args.add("--appclasspath");
			args.add(folder);
		}
		args.addAll(java.util.Arrays.asList("--appclasspath", "target/classes", "GloftBB3U"));
		Headless.main(args.toArray(new String[0]));
		long end = System.currentTimeMillis() + 10000;
		// Polls every 10 ms, for up to 10 s, until the current MIDlet is GloftBB3U; the Game
		// constructor needs that MIDlet's canvas field.
		while (!MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftBB3U")) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(10);
		}
		return new Game(MIDletBridge.getCurrentMIDlet());
	}

	Object get(String name) throws Exception {
		// Only static fields: the target is null.
		return field(canvasClass, name).get(null);
	}

	int getInt(String name) throws Exception {
		// Number covers byte, short, int and long fields alike.
		return ((Number) get(name)).intValue();
	}

	// A static boolean of one of the game's classes.
	boolean getBoolean(String className, String name) throws Exception {
		return field(gameClass(className), name).getBoolean(null);
	}

	void set(String name, Object value) throws Exception {
		field(canvasClass, name).set(null, value);
	}

	Object call(String name, Object... args) throws Exception {
		// The first declared method with that name and argument count is used, with no check of
		// argument types; static ones are called with no target, the others on the canvas.
		for (Method method : canvasClass.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	// Hides the canvas as the phone does; the loop then steps no frame until resume().
	void hold() throws Exception {
		call("hideNotify");
		// lets the frame that was under way finish
		Thread.sleep(200);
	}

	void resume() throws Exception {
		call("showNotify");
	}

	// Calls a method of one of the game's objects.
	Object callOn(Object target, String name, Object... args) throws Exception {
		// Only methods declared by the object's own class are searched, not inherited ones.
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	void press(int keyCode) throws Exception {
		call("keyPressed", keyCode);
	}

	void release(int keyCode) throws Exception {
		call("keyReleased", keyCode);
	}

	// A tap on the screen: the press and the release each seen by frames of the game loop.
	void touch(int x, int y) throws Exception {
		call("pointerPressed", x, y);
		// The 150 ms lets a frame see the press before the release.
		Thread.sleep(150);
		call("pointerReleased", x, y);
		// a released button stays pressed for its hold frames before its key is let go
		Thread.sleep(1200);
	}

	// The centre of a touch entry of a layer, found by its id; for a group, of its child row.
	int[] entryCentre(int layer, int id, int row) throws Exception {
		// buttonGroups holds one Vector of entries per layer.
		java.util.Vector entries = ((java.util.Vector[]) get("buttonGroups"))[layer];
		for (int i = 0; i < entries.size(); i++) {
			Object entry = entries.elementAt(i);
			// The first entry with the id wins; with row >= 0 the centre is that of its child at
			// index row.
			if (intOf(entry, "id") == id) {
				if (row >= 0) {
					entry = ((java.util.Vector) field(entry.getClass(), "children").get(entry)).elementAt(row);
				}
				// The centre uses integer halves: x 10 with width 25 gives 22.
				return new int[] {intOf(entry, "x") + intOf(entry, "width") / 2, intOf(entry, "y") + intOf(entry, "height") / 2};
			}
		}
		throw new AssertionError("no touch entry " + id + " on layer " + layer);
	}

	void touchEntry(int layer, int id, int row) throws Exception {
		int[] centre = entryCentre(layer, id, row);
		touch(centre[0], centre[1]);
	}

	// A key press and release, each seen by a frame of the game loop.
	void tap(int keyCode) throws Exception {
		// keyToMask gives the bit prevKeyFlags uses for this key, which both waits test.
		int mask = (Integer) call("keyToMask", keyCode);
		press(keyCode);
		waitFor("a frame to see key " + keyCode, 3000, () -> (getInt("prevKeyFlags") & mask) != 0);
		release(keyCode);
		waitFor("a frame to see key " + keyCode + " released", 3000, () -> (getInt("prevKeyFlags") & mask) == 0);
		// lets the frame that acts on the release finish
		Thread.sleep(100);
	}

	private static void delete(java.io.File file) {
		// Depth-first, since a folder must be empty before it can be deleted; listFiles returns
		// null for a plain file or a missing path.
		java.io.File[] children = file.listFiles();
		if (children != null) {
			for (java.io.File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	static Game boot() throws Exception {
		return boot(false);
	}

	// Starts the game, says no to sound, and passes the "press 5" screen to the main menu.
	static Game boot(boolean keepSaves, String... before) throws Exception {
		Game game = start(keepSaves, before);
		game.waitFor("the sound question", 10000, () -> game.getInt("gameState") == 3 && game.get("currentMenu") == game.get("soundMenu"));
		game.tap(-5);
		game.waitFor("the press-5 screen", 10000, () -> game.getInt("gameState") == 2);
		game.tap(53);
		game.waitFor("the main menu", 5000, () -> game.onMenu("mainMenu"));
		return game;
	}

	boolean onMenu(String menu) throws Exception {
		int state = getInt("gameState");
		// Menus are compared by array identity. In state 3 a menu counts only once fadeTimer is
		// past 8; in state 24 it counts at once.
		return get("currentMenu") == get(menu) && (state == 3 && getInt("fadeTimer") > 8 || state == 24);
	}

	// The text id of the selected menu item.
	int selectedItem() throws Exception {
		return ((int[]) get("currentMenu"))[getInt("selectedItem")] & 0xffff;
	}

	// Moves the menu selection to the item with the text id, and runs it with FIRE.
	void choose(int item) throws Exception {
		int[] menu = (int[]) get("currentMenu");
		int target = -1;
		// Indexes 0 and the last two are not searched; if the id occurs twice, the last match
		// wins.
		for (int i = 1; i < menu.length - 2; i++) {
			if ((menu[i] & 0xffff) == item) {
				target = i;
			}
		}
		if (target < 0) {
			throw new AssertionError("no menu item " + item);
		}
		// Taps -2 to move to a higher index or -1 to a lower one, one step at a time, waiting for
		// each move, and gives up after 20 moves.
		for (int tries = 0; getInt("selectedItem") != target; tries++) {
			if (tries == 20) {
				throw new AssertionError("menu item " + item + " cannot be selected");
			}
			int before = getInt("selectedItem");
			tap(before < target ? -2 : -1);
			waitFor("the selection to move", 2000, () -> getInt("selectedItem") != before);
		}
		// -5 is the FIRE that runs the chosen item.
		tap(-5);
	}

	// A field of one of the game's objects, such as the ball or the paddle.
	static int intOf(Object object, String name) throws Exception {
		return field(object.getClass(), name).getInt(object);
	}

	static void setOf(Object object, String name, Object value) throws Exception {
		field(object.getClass(), name).set(object, value);
	}

	Object ball() throws Exception {
		return ((Object[]) get("balls"))[0];
	}

	Object paddle() throws Exception {
		return ((Object[]) get("actors"))[0];
	}

	// Holds a key down for a while.
	void hold(int keyCode, long millis) throws Exception {
		press(keyCode);
		Thread.sleep(millis);
		release(keyCode);
		// The pause after the release gives a frame time to see the key go up.
		Thread.sleep(100);
	}

	// From the main menu into a quick game, up to the first frame that takes the ball's launch.
	void startQuickGame() throws Exception {
		choose(2081);
		// revealing must be false as well, so the level is fully shown before the launch.
		waitFor("the level", 15000, () -> getInt("gameState") == 14 && !(Boolean) get("revealing"));
	}

	// A new story game, with or without hints, up to the world map.
	void startStory(boolean hints) throws Exception {
		choose(2525);
		waitFor("the story question", 3000, () -> onMenu("storyMenu"));
		choose(2056);
		waitFor("the hints question", 3000, () -> onMenu("hintsMenu"));
		choose(hints ? 2528 : 2529);
		waitFor("the world map", 5000, () -> getInt("gameState") == 26);
		Thread.sleep(300);
	}

	// From the world map or a finished level: the tip, the briefing and "get ready", into play.
	void playLevel() throws Exception {
		waitFor("the level's tip", 15000, () -> getInt("gameState") == 13 && getInt("menuStep") == 15);
		tap(53);
		// The briefing (state 15) may not appear; up to 500 ms are allowed for it, and its tap is
		// skipped when it does not come.
		if (getInt("gameState") == 15 || waitState(15, 500)) {
			tap(53);
		}
		waitFor("get ready", 5000, () -> getInt("gameState") == 16);
		tap(53);
		waitFor("the level", 5000, () -> getInt("gameState") == 14 && !(Boolean) get("revealing"));
	}

	// The left soft key in a level opens the pause menu.
	void pause() throws Exception {
		tap(-6);
		waitFor("the pause menu", 3000, () -> onMenu("pauseMenu"));
	}

	// From a level through the pause menu and its quit confirm, up to the press-5 screen.
	void quit() throws Exception {
		pause();
		choose(2094);
		waitFor("the quit confirm", 3000, () -> onMenu("quitMenu"));
		choose(2053);
		waitFor("the press-5 screen", 10000, () -> getInt("gameState") == 2);
	}

	boolean waitState(int state, long millis) throws Exception {
		// Returns false on timeout, where waitFor fails.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (getInt("gameState") == state) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	interface Action {
		void run() throws Exception;
	}

	// Runs between two frames: the game loop's stepFrame holds the canvas while it runs.
	void betweenFrames(Action action) throws Exception {
		synchronized (canvas) {
			action.run();
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	// Waits up to the given time for the game to reach the condition.
	void waitFor(String what, long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked first, so one already true returns at once; otherwise it is
		// polled every 10 ms until the time runs out.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	// Ends the game loop the way the exit menu does, so its thread stops.
	// The next start waits for this MIDlet's end, which MicroEmulator reports for the current one.
	void stop() throws Exception {
		set("saveRequested", true);
		// Waits for MicroEmulator's current MIDlet to be a different one from this.
		waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
		Thread.sleep(200);
	}

	static Field field(Class<?> type, String name) throws Exception {
		// Only the class's own fields: a field declared by a superclass is not found.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
