import javax.microedition.lcdui.Graphics;

// A short-lived object: particle, gift, floating message, bubble, shot, region or moving group.
public class Effect {
	static String[] messageTexts;
	static int pairedBlock, selectedBlock;
	int[] params = new int[16];
	int life, x, y;
	int[] members;
	Effect(byte type, int x, int y, int[] params, short spriteId) {}
	void update() {}
	void updateBubble() {}
	void updateGift() {}
	void updateMessage() {}
	void tick() {}
	void animate() {}
	boolean isFinished() { return false; }
	boolean isNear(int x, int y, int size) { return false; }
	boolean contains(int px, int py) { return false; }
	boolean touches(Player p) { return false; }
	void setState(byte s) {}
	void play(byte s) {}
	void setPosition(int x, int y) {}
	void draw(Graphics g) {}
	void drawBackdrop(Graphics g) {}
	void drawMoving(Graphics g) {}
	void drawInterface(Graphics g) {}
	void drawAttached(Graphics g) {}
	void drawGift(Graphics g) {}
	void renderOverlay(Graphics g) {}
}
