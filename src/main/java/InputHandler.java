// The game's sound player: one clip of "/3" plays at a time.
public class InputHandler {
	static boolean soundOn = true, ready, busy;
	static Object[] clips;
	static int[] keyCodes = new int[1], args = new int[1];
	static void play(int id, int loops) {}
	static void stop() {}
	static boolean isBound(int id) { return false; }
	static boolean isPressed(int channel) { return false; }
	static void update() {}
	static void load(int count) {}
	static void load(byte[] data, int index, boolean flag) {}
}
