import java.util.Vector;

// An on-screen touch area that stands for a key; a group button holds child rows.
public class Button {
	static int selectedIndex = -1;
	int id, keyCode, frame, flags, type;
	int[] bounds;
	Vector children;
	int x, y, width, height;
	Button(int a, int b, int id, int x, int y, int width, int height, int frame, int keyCode, int flags) {}
	Button(int a, int id, int y, int keyCode, int flags) {}
	boolean contains(int x, int y) { return false; }
}
