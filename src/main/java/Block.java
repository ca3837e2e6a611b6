import javax.microedition.lcdui.Graphics;

// One brick or map object: a rectangle of 10-pixel cells on the board.
public class Block {
	int tileX, tileY, tileWidth, tileHeight;
	int[] properties;
	int kind, category, behavior, slot, layer, delay, mapRow, mapCol, posX, posY, offsetX, offsetY, frame;
	int[] frameRect;
	int boxX, boxY, boxW, boxH;
	Object animData, frameData;
	int[] giftIds = new int[4];
	int activatePlayer;
	Object linkedEffects;
	Effect next;
	int verses, group, timer, health;
	boolean breakable, triggered, activated;
	int frames;
	boolean redraw;
	int frameIndex, state, touchedState;
	boolean hitFlag;
	int slopeNum, slopeOffset;
	boolean active, marked;
	int fadeTimer;
	boolean removed;
	int[] values;
	boolean cleared, isTarget;
	int tier;
	Block(int cellX, int cellY, int cellsW, int cellsH, int defIndex) {}
	boolean isActive() { return false; }
	boolean contains(int px, int py) { return false; }
	boolean isNear(int x, int y, int size) { return false; }
	int minX() { return 0; }
	int maxX() { return 0; }
	int minY() { return 0; }
	int maxY() { return 0; }
	int liveNeighbors() { return 0; }
	void setAngle(int angle) {}
	void reset() {}
	void markMap(short[][] map) {}
	void update() {}
	void draw(Graphics g) {}
}
