/*
 * Tests touch points against a key's rectangle or, for a group button, against each of its child
 * buttons. The first constructor makes a plain rectangle. The second makes an empty group whose
 * bounds start at -1.
 */
import java.util.Vector;

/**
 * An on-screen touch area that stands for a key. A plain entry is one rectangle; a group button
 * (type 1) holds child rectangles, such as the rows of a menu, and a touch on one of them also
 * records which child it was.
 */
public class Button {
	// The index of the child last touched inside a group button, -1 for none.
	static int selectedIndex = -1;

	// The entry id, 0 to 26.
	int id;
	// The key code sent while the entry is pressed.
	int keyCode;
	// The frame shown while pressed, -1 for none.
	int frame;
	// How many frames a released entry stays pressed.
	int flags;
	// 1 for a group button.
	int type;
	// A group's box around its children, minX, minY, maxX, maxY; -1 while unset.
	int[] bounds;
	Vector children;
	int x, y, width, height;

	Button(int a, int b, int id, int x, int y, int width, int height, int frame, int keyCode, int flags) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.frame = frame;
		this.keyCode = keyCode;
		this.flags = flags;
	}

	Button(int a, int id, int y, int keyCode, int flags) {
		this.id = id;
		this.y = y;
		this.keyCode = keyCode;
		this.flags = flags;
		type = 1;
		bounds = new int[] {-1, -1, -1, -1};
		children = new Vector();
	}

	boolean contains(int px, int py) {
		if (type != 1) {
			return px >= x && px < x + width && py >= y && py < y + height;
		}
		// Children are tried in order, so where they overlap the earlier one wins. selectedIndex
		// keeps its old value when no child is hit.
		for (int i = 0; i < children.size(); i++) {
			if (((Button) children.elementAt(i)).contains(px, py)) {
				selectedIndex = i;
				return true;
			}
		}
		return false;
	}
}
