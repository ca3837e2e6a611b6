import javax.microedition.lcdui.Graphics;

// Frame sheets and fonts loaded from the game's resources, and the drawing of frames and text.
public class Sprite {
	static int textCursor;
	static short[] lineBreaks;
	int frameCount;
	boolean repeatable;
	Object[] images;
	static void setGraphics(Graphics g) {}
	static Graphics getGraphics() { return null; }
	static int[][] decodePalette(byte[] data) { return null; }
	static void setPalette(int[][] table) {}
	void load(byte[] data, int offset) {}
	void addFrame(int frame, int palette, int a, int b) {}
	void finish() {}
	void drawFrame(Graphics g, int frame, int x, int y, int flags) {}
	void drawPart(int frame, int x, int y, int flags) {}
	int frameWidth(int frame) { return 0; }
	int frameHeight(int frame) { return 0; }
	int frameSize(int frame) { return 0; }
	int getFrameWidth(int frame, int p) { return 0; }
	int getFrameHeight(int frame, int p) { return 0; }
	int getFrameOffsetX(int frame, int p) { return 0; }
	int getFrameOffsetY(int frame, int p) { return 0; }
	void getFrameRect(int frame, int p, int[] out) {}
	int measure(int frame, int p) { return 0; }
	void drawString(String s, int x, int y, int anchor) {}
	void drawString(Graphics g, byte[] text, int x, int y, int anchor) {}
	void drawText(byte[] text, int x, int y, int anchor) {}
	void drawWrapped(byte[] text, short[] lines, int x, int y, int first, int last, int anchor) {}
	void drawWrappedTo(Graphics g, byte[] text, short[] lines, int x, int y, int first, int last, int anchor) {}
	void renderWrapped(byte[] text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int extra) {}
	short[] wrap(byte[] text, int maxWidth, int maxHeight) { return null; }
	short[] wrapString(String s, int maxWidth) { return null; }
	int getHeight() { return 0; }
	int getAscent() { return 0; }
	int measureWidth(String s) { return 0; }
	void setStyle(int s) {}
	int getStyle() { return 0; }
	void setTextMode(int m) {}
	void reset() {}
}
