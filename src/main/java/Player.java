/*
 * Moves a paddle in 8.8 fixed point and runs its timed power-ups. step is the per-frame tick: it
 * takes the frame time off each millisecond timer, drops the sticky bit when flagTime runs out,
 * and advances the hit dip and the animations. postUpdate applies the power-ups to every free
 * ball. move, fire, boost and weaken carry out input and items, and resize turns level into a
 * width, then clamps the paddle inside its bounds.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A paddle: actors[0] (and [1]) at the bottom, [2] and [3] at the top. x and y are its centre
 * and size its width, 8.8 fixed point.
 *
 * Flag bits: 0x20 out of play, 2 catches balls (item 10), 4 pulls falling balls (item 8), 64
 * sticky (gift 11, for flagTime), 512 gun (item 15, ammo shots), 2048 shield (item 20).
 */
public class Player {
	// Height in pixels.
	static final int HEIGHT = 8;
	// The y of the bottom and of the top paddles.
	static final int BOTTOM_Y = 73728, TOP_Y = 11520;
	// One step of a paddle, per 55 ms frame.
	private static final int STEP = 2048;
	// The walk that takes the paddle off the screen at the end of a round.
	private static final int WALK = 50000000;

	int x, y, size, flags, state, counter;
	boolean hit, playerFlag;
	long hitTimer;
	int ammo;
	boolean invulnerable;
	int leftBound, rightBound;
	long flagTime, powerTime, guardTime, rushTime;
	boolean alarmShown;
	// Size level 1 to 5.
	int level;
	boolean visible;
	int dir;
	// The animations that power-ups start on the paddle.
	Effect animator, weaponAnim, jumpAnim;
	private final int index;

	Player(boolean b, int index) {
		this.index = index;
		// Indexes 0 and 1 start on the bottom row, and 2 and 3 on the top row.
		y = index < 2 ? BOTTOM_Y : TOP_Y;
		animator = new Effect((byte) 5, 0, 0, new int[] {0}, (short) 16);
		weaponAnim = new Effect((byte) 5, 0, 0, new int[] {0}, (short) 16);
		jumpAnim = new Effect((byte) 5, 0, 0, new int[] {0}, (short) 16);
		flags = 1;
		reset();
	}

	private void resize() {
		// Level 1 is 30 px wide, level 3 is 50 px and level 5 is 70 px.
		size = (20 + 10 * level) << 8;
		leftBound = 25088;
		rightBound = 83968;
		clamp();
	}

	private void clamp() {
		// x is the centre, so half the width is kept inside each bound.
		if (x - (size >> 1) < leftBound) {
			x = leftBound + (size >> 1);
		} else if (x + (size >> 1) > rightBound) {
			x = rightBound - (size >> 1);
		}
	}

	// Once a frame: the timers, the hit animation, the power-up animations and the walk off.
	void step() {
		long t = GameCanvas.frameDelta;
		// The timers stop at 0 instead of going negative.
		hitTimer = hitTimer > t ? hitTimer - t : 0;
		rushTime = rushTime > t ? rushTime - t : 0;
		guardTime = guardTime > t ? guardTime - t : 0;
		powerTime = powerTime > t ? powerTime - t : 0;
		// Only flagTime ends something: sticky bit 64 goes in the frame the time runs out. A
		// flagTime of 0 never touches the bit.
		if (flagTime > 0 && (flagTime -= t) <= 0) {
			flagTime = 0;
			flags &= ~64;
		}
		// invulnerable follows the shield bit every frame.
		invulnerable = (flags & 2048) != 0;
		// the item of slot 0 has run its time: the slots may move on, which ends it
		if (index == 0 && GameCanvas.gameOverFlag && GameCanvas.idleTime <= 0 && GameCanvas.levelStarted) {
			GameCanvas.gameOverFlag = false;
		}
		// A hit starts a 4-frame dip. state returns to 0 in the frame the count reaches 0.
		if (hit) {
			hit = false;
			counter = 4;
		} else if (counter > 0 && --counter == 0) {
			state = 0;
		}
		animator.update();
		weaponAnim.update();
		jumpAnim.update();
		// While dir is WALK, the paddle steps right without clamping, so it leaves the board.
		if (dir == WALK) {
			x += GameCanvas.scaleByTime(STEP);
		}
	}

	/**
	 * After the held balls have moved: the power-ups work on the free balls. A pulling paddle bends
	 * falling balls toward it, a sticky one holds a ball that lands on it, a shield sends back the
	 * balls that get past, and power and rush make the balls hit harder and faster.
	 */
	void postUpdate() {
		for (int i = 0; i < GameCanvas.ballCount; i++) {
			Actor ball = GameCanvas.balls[i];
			if (ball == null || ball.held) {
				continue;
			}
			// Each call overwrites the bonuses of every free ball.
			ball.powerBonus = powerTime > 0 ? 500 : 0;
			ball.speedBonus = rushTime > 0 ? 250 : 0;
			// From here on, only bottom paddles act, and only on balls moving down.
			if (ball.vy <= 0 || index >= 2) {
				continue;
			}
			if ((flags & 4) != 0) {
				// The pull adds 64 toward the paddle's centre, then the speed restores the length,
				// so the ball turns without speeding up.
				ball.vx += ball.x < x ? -64 : 64;
				ball.updateSpeed();
			}
			// A sticky catch puts the ball's offset from the centre into vx, which Actor.move
			// reads while the ball is held. playerCount goes up here and down in Actor.kill.
			if ((flags & 64) != 0 && ball.overlaps(this)) {
				ball.held = true;
				ball.owner = this;
				ball.vx = ball.x - x;
				ball.vy = 0;
				GameCanvas.playerCount++;
			} else if ((invulnerable || guardTime > 0) && ball.y + ball.halfSize > y + (HEIGHT << 7)) {
				ball.vy = -ball.vy;
				ball.bounces = true;
			}
		}
	}

	// One step left or right, within the board.
	void move(boolean right) {
		// Rush makes a step 1.5 times as long: 12 px instead of 8 per frame.
		int step = GameCanvas.scaleByTime(rushTime > 0 ? STEP * 3 / 2 : STEP);
		x += right ? step : -step;
		dir = right ? 1 : -1;
		clamp();
	}

	// Fire pressed with no ball held: the gun shoots while it has shots.
	void fire() {
		if ((flags & 512) != 0 && ammo > 0) {
			GameCanvas.queueBubble(0);
			// The gun bit is dropped with the last shot.
			if (--ammo == 0) {
				flags &= ~512;
			}
		}
	}

	// Holding and releasing fire do nothing more than the press does.
	void charge() {
	}

	void release() {
	}

	// A longer paddle, up to the largest size that the upgrade allows (tierDuration, 4 at first).
	void boost() {
		// level rises to at most tierDuration and never past 5.
		if (level < GameCanvas.tierDuration && level < 5) {
			level++;
			resize();
		}
	}

	void weaken() {
		if (level > 1) {
			level--;
			resize();
		}
	}

	void addFlag(int bits) {
		flags |= bits;
		// invulnerable is set at once, so the shield works before the next step.
		if ((bits & 2048) != 0) {
			invulnerable = true;
		}
	}

	void setState(int s) {
		// Replaces every flag bit. The state field is left as it is.
		flags = s;
	}

	// Back to the start: in the middle, normal size, no timed power-ups; the flags stay.
	void reset() {
		state = counter = 0;
		hit = false;
		// 54528 is 213 px, halfway between the board's sides at 98 and 328.
		x = 54528;
		dir = 0;
		level = 3;
		ammo = 0;
		invulnerable = false;
		hitTimer = flagTime = powerTime = guardTime = rushTime = 0;
		resize();
	}

	/**
	 * A box of the paddle's size from sprites[63], one frame per size level; a top paddle is
	 * drawn in another colour. The running power-up animations are drawn on it.
	 */
	void draw(Graphics g, boolean top) {
		Sprite sprite = GameCanvas.sprites[63];
		if (sprite == null) {
			return;
		}
		int style = sprite.getStyle();
		sprite.setStyle(top ? 1 : 0);
		// a hit shows as a dip of one pixel
		sprite.drawFrame(g, level - 1, x >> 8, (y >> 8) + (counter > 0 ? (top ? -1 : 1) : 0), 0);
		sprite.setStyle(style);
		// The animations are moved to the paddle's centre every time it is drawn.
		animator.x = weaponAnim.x = jumpAnim.x = x;
		animator.y = weaponAnim.y = jumpAnim.y = y;
		animator.draw(g);
		weaponAnim.draw(g);
		jumpAnim.draw(g);
	}

	// Width in pixels.
	int width() {
		return size >> 8;
	}
}
