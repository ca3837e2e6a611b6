/*
 * Models a drifting target box in 8.8 fixed point. update moves it by its time-scaled velocity and
 * flips an axis once it strays past its range from the start, then clamp keeps it in range and on
 * the board. track counts at most one hit per HIT_GAP ms of summed frame time and switches the
 * game to state 18 on the last one. paint draws the sprite and a bar of the strength left.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The keeper of level 35, the final level: a block in the middle of the board that drifts to
 * and fro and sends the balls that reach it back. Every hit wears it down, and when it is worn
 * out the level is won (level 35 has no target bricks to clear).
 */
public class Camera {
	// Hits that wear the keeper out.
	private static final int STRENGTH = 12;
	// A ball counts as one hit in this many milliseconds.
	private static final int HIT_GAP = 400;

	private final int startX, startY;
	// The drift per 55 ms frame, fixed point.
	private final int speedX, speedY;
	// Half the width and height, fixed point.
	private final int halfWidth, halfHeight;
	// How far the centre may drift from its start, fixed point.
	private final int rangeX, rangeY;
	private int x, y, vx, vy;
	private int hits;
	private long sinceHit;

	Camera(int centerX, int centerY, int speedX, int speedY, int halfWidth, int halfHeight, int rangeX, int rangeY) {
		startX = centerX << 8;
		startY = centerY << 8;
		this.speedX = speedX;
		this.speedY = speedY;
		this.halfWidth = halfWidth;
		this.halfHeight = halfHeight;
		this.rangeX = rangeX;
		this.rangeY = rangeY;
		reset();
	}

	// Centre in pixels.
	int centerX() {
		return x >> 8;
	}

	int centerY() {
		return y >> 8;
	}

	// Size in fixed point.
	int width() {
		return halfWidth << 1;
	}

	int height() {
		return halfHeight << 1;
	}

	int left() {
		return x - halfWidth;
	}

	int right() {
		return x + halfWidth;
	}

	int top() {
		return y - halfHeight;
	}

	int bottomEdge() {
		return y + halfHeight;
	}

	// A ball that reached it, on the given sides, wears it down once in a while.
	void track(Actor ball, int sides) {
		// sinceHit starts at HIT_GAP after reset, so the first hit counts at once.
		if (sinceHit < HIT_GAP || hits >= STRENGTH) {
			return;
		}
		sinceHit = 0;
		GameCanvas.addScore(500);
		// State 18 is set exactly once, because later calls return early when hits reaches
		// STRENGTH.
		if (++hits == STRENGTH) {
			GameCanvas.setState(18);
		}
	}

	// Once a frame: it drifts, turning at the ends of its range.
	void update() {
		sinceHit += GameCanvas.frameDelta;
		x += GameCanvas.scaleByTime(vx);
		y += GameCanvas.scaleByTime(vy);
		// The flip comes after the move, and clamp pulls any overshoot back inside the range in
		// the same frame.
		if (x - startX > rangeX || startX - x > rangeX) {
			vx = -vx;
		}
		if (y - startY > rangeY || startY - y > rangeY) {
			vy = -vy;
		}
		clamp();
	}

	// Back to the start, at full strength.
	void reset() {
		x = startX;
		y = startY;
		vx = speedX;
		vy = speedY;
		hits = 0;
		sinceHit = HIT_GAP;
	}

	// Keeps it inside its range and inside the board.
	void clamp() {
		x = Math.max(startX - rangeX, Math.min(startX + rangeX, x));
		y = Math.max(startY - rangeY, Math.min(startY + rangeY, y));
		// The centre is then kept inside the board's sides (25088 and 83968) by half its size.
		x = Math.max(25088 + halfWidth, Math.min(83968 - halfWidth, x));
		y = Math.max(11008 + halfHeight, Math.min(61440 - halfHeight, y));
	}

	// A box of sprites[65] with its strength as a bar above it.
	void paint(Graphics g) {
		Sprite sprite = GameCanvas.sprites[65];
		if (sprite != null) {
			sprite.drawFrame(g, 0, centerX(), centerY(), 0);
		}
		int w = halfWidth >> 7;
		g.setColor(0xffffff);
		// halfWidth >> 7 is the full width in pixels. The bar shrinks with hits: after 6 of 12 it
		// is half as long, and after 12 it is gone.
		g.fillRect(centerX() - (w >> 1), (top() >> 8) - 6, w * (STRENGTH - hits) / STRENGTH, 3);
	}
}
