import javax.microedition.lcdui.Graphics;

// A paddle: actors[0] and [1] at the bottom, [2] and [3] at the top.
public class Player {
	int x, y, size, flags, state, counter;
	boolean hit, playerFlag;
	long hitTimer;
	int ammo;
	boolean invulnerable;
	int leftBound, rightBound;
	long flagTime, powerTime, guardTime, rushTime;
	boolean alarmShown;
	int level;
	boolean visible;
	int dir;
	Effect animator, weaponAnim, jumpAnim;
	Player(boolean b, int index) {}
	void step() {}
	void postUpdate() {}
	void move(boolean right) {}
	void fire() {}
	void charge() {}
	void release() {}
	void boost() {}
	void weaken() {}
	void addFlag(int bits) {}
	void setState(int s) {}
	void reset() {}
	void draw(Graphics g, boolean top) {}
	int width() { return 0; }
}
