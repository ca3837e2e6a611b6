import javax.microedition.lcdui.Graphics;

// A ball (kind 0) or a moving map object (kind 2): centre position and velocity in 8.8 fixed point.
public class Actor {
	int x, y, vx, vy, prevX, prevY, lastY, currentY, speed, maxSpeed, size, halfSize, height, kind, flags, state;
	boolean[] touched = new boolean[4];
	boolean held;
	Player owner;
	Player link;
	boolean linkDisabled;
	int slot, linkId, partner, id, hitBlock, blockIndex, targetId;
	boolean relinkPending;
	int exitMask;
	boolean[] sideBounced = new boolean[4];
	int cooldown, idleTimer, scale;
	boolean atEdge, bounced, bounces, edgeDamped, resting;
	int sideHit, slotKey, depth;
	boolean keyHeld;
	int cardData, kills, speedBonus, powerBonus;
	boolean shielded;
	Actor(int x, int y, int a, int b, byte kind) {}
	Actor(Actor src) {}
	void prepare(int index) {}
	void integrate(int index) {}
	boolean tryHit(Player p, int deflect, boolean bottom) { return false; }
	void updateSize() {}
	void addStatus(int bits) {}
	void updateSpeed() {}
	void stop() {}
	void kill() {}
	void attach() {}
	void reset() {}
	void update() {}
	void move(int index) {}
	void collide(int index) {}
	void moveBy(int cornerMask, int cellW, int cellH, int blockIndex) {}
	void reflect(boolean vertical) {}
	int facing() { return 0; }
	boolean overlaps(Player p) { return false; }
	boolean overlaps(Actor a) { return false; }
	void draw(Graphics g, int index) {}
}
