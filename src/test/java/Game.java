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
		canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
		Field field = midlet.getClass().getDeclaredField("canvas");
		field.setAccessible(true);
		canvas = field.get(midlet);
	}

	static Game start() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "target/bb3u.jad",
				"--resizableDevice", "426", "320", "--appclasspath", "target/classes", "GloftBB3U"});
		return new Game(MIDletBridge.getCurrentMIDlet());
	}

	Object get(String name) throws Exception {
		return field(canvasClass, name).get(null);
	}

	int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	void set(String name, Object value) throws Exception {
		field(canvasClass, name).set(null, value);
	}

	Object call(String name, Object... args) throws Exception {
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

	void press(int keyCode) throws Exception {
		call("keyPressed", keyCode);
	}

	void release(int keyCode) throws Exception {
		call("keyReleased", keyCode);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	// Waits up to the given time for the game to reach the condition.
	void waitFor(String what, long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	// Ends the game loop the way the exit menu does, so its thread stops.
	void stop() throws Exception {
		set("saveRequested", true);
	}

	static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
