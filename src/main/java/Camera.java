import javax.microedition.lcdui.Graphics;

// The special object at the centre of level 35, which balls bounce away from.
public class Camera {
	Camera(int a, int b, int c, int d, int e, int f, int g, int h) {}
	int centerX() { return 0; }
	int centerY() { return 0; }
	int width() { return 0; }
	int height() { return 0; }
	int left() { return 0; }
	int right() { return 0; }
	int top() { return 0; }
	int bottomEdge() { return 0; }
	void track(Actor ball, int sides) {}
	void update() {}
	void reset() {}
	void clamp() {}
	void paint(Graphics g) {}
}
