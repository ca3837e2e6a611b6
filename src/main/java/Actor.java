/*
 * Moves a ball or a map object as an 8.8 fixed-point box on the board. Each frame prepare counts
 * down the cooldown and notes y, and integrate moves the box by its time-scaled velocity and
 * records which paddles it overlaps. The tryHit, moveBy and reflect bounces then rewrite the
 * velocity or push the box back out. The scalar speed is kept apart from vx and vy, and
 * updateSpeed rescales the velocity to that length after either one changes. A held ball follows
 * its owner paddle through move and collide, with vx as its offset from the paddle's centre, until
 * kill launches it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A ball (kind 0) or a moving map object (kind 2). Positions are the centre and, like the
 * velocity, 8.8 fixed point in screen pixels; a velocity is the move of one 55 ms frame, which
 * GameCanvas.scaleByTime scales to the frame time. The board runs from (98, 43) to (328, 295).
 */
public class Actor {
	// The diameter and radius of a ball of normal size: 12 and 6 pixels.
	static final int BASE_SIZE = 0xc00;
	// Status bits that change the size: 4 huge, 64 lightning.
	private static final int HUGE = 4, LIGHTNING = 64;

	int x, y, vx, vy, prevX, prevY, lastY, currentY;
	// The scalar speed, and the most it may reach now.
	int speed, maxSpeed;
	// The diameter and the radius.
	int size, halfSize;
	// 0 a ball, 2 a map object.
	int kind;
	// Status bits (addStatus): 1 fire (passes through bricks), 2 power, 1 and 2 break what they
	// hit; 4 huge, 64 lightning; 128 and 256 bright and shiny.
	int flags;
	// The motion state: 5 after a block hit, 0x3ef after a floor rebound, -1 for map objects.
	int state;
	// The paddles the ball touches in this frame.
	boolean[] touched = new boolean[4];
	// The ball sits on its owner paddle.
	boolean held;
	Player owner;
	int slot, partner, id, contactMask, blockIndex, targetId;
	boolean relinkPending;
	int exitMask;
	boolean[] sideBounced = new boolean[4];
	int cooldown, idleTimer, scale;
	boolean atEdge, bounced, bounces, edgeDamped, resting;
	int sideHit, slotKey, depth;
	boolean keyHeld;
	int cardData, kills, speedBonus, powerBonus;

	/**
	 * A new actor at (x, y). A ball is given its launch velocity (a across, b up), whose length
	 * b is also its speed and the most it may reach; a map object starts at rest.
	 */
	Actor(int x, int y, int a, int b, byte kind) {
		// prevX and prevY start at the position, so a block bounce before any other move returns
		// the ball to where it began.
		this.x = prevX = x;
		this.y = prevY = y;
		this.kind = kind;
		size = BASE_SIZE;
		halfSize = BASE_SIZE >> 1;
		// The launch velocity (a, -b) is rescaled by updateSpeed below to length b. For example a
		// = 256 and b = 768 give a length of 809, which becomes vx = 243 and vy = -729. With b = 0
		// the velocity scales to nothing, so the object is at rest.
		speed = maxSpeed = b;
		vx = a;
		vy = -b;
		partner = -1;
		// -1 means no block, target or contact yet.
		blockIndex = targetId = contactMask = -1;
		scale = 256;
		updateSpeed();
	}

	// A copy of a ball, for multi-ball.
	Actor(Actor src) {
		x = prevX = src.x;
		y = prevY = src.y;
		vx = src.vx;
		vy = src.vy;
		speed = src.speed;
		maxSpeed = src.maxSpeed;
		size = src.size;
		halfSize = src.halfSize;
		kind = src.kind;
		flags = src.flags;
		owner = src.owner;
		partner = -1;
		blockIndex = targetId = contactMask = -1;
		scale = src.scale;
		speedBonus = src.speedBonus;
		powerBonus = src.powerBonus;
	}

	// Before the sweep of this frame.
	void prepare(int index) {
		if (cooldown > 0) {
			cooldown--;
		}
		// currentY keeps the y from before integrate moves the ball.
		currentY = y;
	}

	/**
	 * Advances the position by one frame of velocity, so the next sweep runs from the previous
	 * position to the new one, and notes the paddles the ball now overlaps.
	 */
	void integrate(int index) {
		// The cap is applied before the move, so a speed raised above maxSpeed never moves the
		// ball in this frame. A maxSpeed of 0 or less means no cap.
		if (speed > maxSpeed && maxSpeed > 0) {
			speed = maxSpeed;
			updateSpeed();
		}
		x += GameCanvas.scaleByTime(vx);
		y += GameCanvas.scaleByTime(vy);
		for (int j = 0; j < 4; j++) {
			Player p = GameCanvas.actors[j];
			// Paddles with flag 0x20 are skipped. This method only sets entries of touched and
			// never clears them.
			if (p != null && (p.flags & 0x20) == 0 && overlaps(p)) {
				touched[j] = true;
			}
		}
	}

	/**
	 * Bounces off paddle p: deflect, from -speed at its left end to speed at its right end,
	 * becomes the new vx. A bottom paddle sends the ball up, a top paddle down, and only a ball
	 * moving toward the paddle bounces.
	 */
	boolean tryHit(Player p, int deflect, boolean bottom) {
		// A bottom paddle only takes a ball with vy >= 0, and a top paddle one with vy <= 0. A
		// ball already moving away keeps its path, and no catch is counted.
		if (bottom ? vy < 0 : vy > 0) {
			return false;
		}
		aim(deflect, bottom);
		// edge is the paddle's face plus the ball radius, with HEIGHT << 7 being half the paddle
		// height in 8.8 (1024). For a bottom paddle at 73728 and halfSize 0x600, edge = 73728 -
		// 1024 - 1536 = 71168. A ball below that line is lifted to it.
		int edge = p.y + (bottom ? -(Player.HEIGHT << 7) - halfSize : (Player.HEIGHT << 7) + halfSize);
		y = bottom ? Math.min(y, edge) : Math.max(y, edge);
		GameCanvas.roundCatches++;
		return true;
	}

	// Sets the velocity to the ball's speed, deflect across, away from a bottom or a top paddle.
	private void aim(int deflect, boolean up) {
		// deflect is capped at 7/8 of the speed so the along-paddle part never gets too small. For
		// speed 1024 the cap is 896, which leaves vy = sqrt(1048576 - 802816) = 495.
		int limit = speed * 7 / 8;
		if (deflect > limit) {
			deflect = limit;
		} else if (deflect < -limit) {
			deflect = -limit;
		}
		vx = deflect;
		// Taking the root of speed² - vx² keeps the velocity's length equal to speed.
		int along = GameCanvas.sqrt(speed * speed - vx * vx);
		vy = up ? -along : along;
	}

	// Moves the size toward the one that the size bits ask for.
	void updateSize() {
		// Huge wins over lightning. The targets are 0x1800 (24 px), 0x1200 (18 px) or 0xc00 (12
		// px).
		int target = (flags & HUGE) != 0 ? BASE_SIZE * 2 : (flags & LIGHTNING) != 0 ? BASE_SIZE * 3 / 2 : BASE_SIZE;
		// The size changes by 256 (one pixel) per call, so going from normal to huge takes 12
		// calls. halfSize follows every step.
		if (size < target) {
			size = Math.min(target, size + 256);
		} else if (size > target) {
			size = Math.max(target, size - 256);
		}
		halfSize = size >> 1;
	}

	void addStatus(int bits) {
		flags |= bits;
	}

	// Gives the velocity the length speed, keeping its direction.
	void updateSpeed() {
		// A negative speed becomes 0, and speeds from 0 to 255 otherwise stay as they are.
		if (speed < 256) {
			speed = speed < 0 ? 0 : speed;
		}
		// A zero-length velocity has no direction to keep, so the ball is sent straight up at its
		// speed. The long products keep vx * speed from overflowing.
		int length = GameCanvas.sqrt(vx * vx + vy * vy);
		if (length == 0) {
			vy = -speed;
			return;
		}
		vx = (int) ((long) vx * speed / length);
		vy = (int) ((long) vy * speed / length);
	}

	// A map object slows down with its speed.
	void stop() {
		updateSpeed();
	}

	/**
	 * Launches a held ball from its paddle: the farther from the paddle's centre it sits, the
	 * flatter it flies; from the centre it leaves at a slight angle.
	 */
	void kill() {
		// Only a held ball launches, so a second call does nothing.
		if (!held) {
			return;
		}
		held = false;
		// This count drops once per launch and never below 0. Player.postUpdate raises it when a
		// sticky paddle catches a ball.
		if (GameCanvas.playerCount > 0) {
			GameCanvas.playerCount--;
		}
		// The deflect is 2 * offset / width * speed, so a ball at a paddle's end gets the full
		// speed, which aim then caps at 7/8. For example size 12800, offset 3200 and speed 1024
		// give 512. A centred ball gets speed / 3. An owner below y = 0x8000 sends the ball up,
		// and with no owner it also goes up.
		int offset = owner == null ? 0 : x - owner.x;
		aim(offset == 0 ? speed / 3 : (int) (2L * offset * speed / owner.size), owner == null || owner.y > 0x8000);
	}

	// Puts a new ball on the middle of its owner paddle.
	void attach() {
		// vx is the offset from the paddle centre, so 0 puts the ball in the middle.
		held = true;
		vx = 0;
		vy = 0;
		move(0);
	}

	// Puts the velocity back to the ball's speed after it was set from outside.
	void reset() {
		// A speed of 0 or less is replaced by GameCanvas.computeScrollOffset() before the velocity
		// is rescaled.
		if (speed <= 0) {
			speed = GameCanvas.computeScrollOffset();
		}
		updateSpeed();
	}

	// Keeps the velocity at the ball's speed after it was changed from outside.
	void update() {
		updateSpeed();
	}

	// A held ball follows its paddle; vx holds its offset from the paddle's centre.
	void move(int index) {
		if (owner == null) {
			return;
		}
		x = owner.x + vx;
		// An owner above y = 0x8000 is a top paddle, so the ball sits just below it. Otherwise the
		// ball sits just above the paddle.
		boolean top = owner.y < 0x8000;
		y = owner.y + (top ? 1 : -1) * ((Player.HEIGHT << 7) + halfSize);
		// Moving prevX and prevY along stops a later block bounce from pulling the ball back to an
		// old place.
		prevX = x;
		prevY = y;
	}

	// Keeps a held ball inside the board's sides.
	void collide(int index) {
		// 25088 and 83968 are the board's left and right sides, 98 and 328 pixels in 8.8.
		if (x - halfSize < 25088) {
			x = 25088 + halfSize;
		} else if (x + halfSize > 83968) {
			x = 83968 - halfSize;
		}
		if (owner != null) {
			// vx is worked out again so the offset matches the clamped position.
			vx = x - owner.x;
		}
		prevX = x;
	}

	/**
	 * Bounces off a block whose corners in cornerMask (8 top-left, 4 top-right, 2 bottom-left,
	 * 1 bottom-right) were touched: both left or both right corners turn vx, both top or both
	 * bottom corners turn vy, and a single corner turns the axis the ball moves along most.
	 */
	void moveBy(int cornerMask, int cellW, int cellH, int blockIndex) {
		if (cornerMask <= 0) {
			return;
		}
		// Mask 10 (8|2) is both left corners, 5 both right, 12 both top and 3 both bottom. A pair
		// only turns its axis when the ball moves the matching way, for example mask 10 with vx <
		// 0.
		boolean turnX = (cornerMask & 10) == 10 && vx < 0 || (cornerMask & 5) == 5 && vx > 0;
		boolean turnY = (cornerMask & 12) == 12 && vy < 0 || (cornerMask & 3) == 3 && vy > 0;
		// If no pair applies, for example a single corner 8 with |vx| = 300 and |vy| = 200, only
		// the larger axis turns (here vx).
		if (!turnX && !turnY) {
			if (Math.abs(vx) > Math.abs(vy)) {
				turnX = true;
			} else {
				turnY = true;
			}
		}
		if (turnX) {
			vx = -vx;
		}
		if (turnY) {
			vy = -vy;
		}
		this.blockIndex = blockIndex;
		// step back out of the block along the new direction
		x = prevX;
		y = prevY;
	}

	// After a wall turned the velocity: the ball leaves the wall at once.
	void reflect(boolean vertical) {
		// A vertical turn only enforces the top edge, 11008 plus the radius. A horizontal turn
		// clamps x between both sides.
		if (vertical) {
			y = Math.max(y, 11008 + halfSize);
		} else {
			x = Math.max(25088 + halfSize, Math.min(x, 83968 - halfSize));
		}
	}

	// 1 moving up-left, 2 up-right, 4 down-left, 0 down-right.
	int facing() {
		// vy == 0 counts as moving down, and vx == 0 counts as moving right.
		if (vy < 0) {
			return vx < 0 ? 1 : 2;
		}
		return vx < 0 ? 4 : 0;
	}

	boolean overlaps(Player p) {
		// The inequalities are strict, so boxes that only share an edge do not overlap.
		int w = p.size >> 1;
		int h = Player.HEIGHT << 7;
		return x + halfSize > p.x - w && x - halfSize < p.x + w && y + halfSize > p.y - h && y - halfSize < p.y + h;
	}

	boolean overlaps(Actor a) {
		// An actor never overlaps itself.
		return a != this && x + halfSize > a.x - a.halfSize && x - halfSize < a.x + a.halfSize
				&& y + halfSize > a.y - a.halfSize && y - halfSize < a.y + a.halfSize;
	}

	// A ball is a box of its size from sprites[56]; a map object a box from sprites[54].
	void draw(Graphics g, int index) {
		Sprite sprite = GameCanvas.sprites[kind == 2 ? 54 : 56];
		if (sprite == null) {
			return;
		}
		// The frame is the size in pixels divided by 6, minus 1, kept within the sprite's frames.
		// So 12 px gives frame 1, 18 px frame 2 and 24 px frame 3.
		int frame = Math.min(sprite.frameCount - 1, Math.max(0, (size >> 8) / 6 - 1));
		sprite.drawFrame(g, frame, x >> 8, y >> 8, 0);
	}
}
