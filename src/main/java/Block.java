/*
 * Keeps one brick's place on a cell map, its definition row and its break sequence. The
 * constructor and reset copy fields from the GameCanvas.spriteFrames row chosen by frameIndex. The
 * block's box is its cell rectangle plus the 8.8 offsetX and offsetY that a moving group adds, and
 * isNear, contains and draw all use it. Breaking runs on timer: update counts it down once a
 * frame, and at 0 the block clears its cells from its layer map, scores and acts on its behaviour.
 * draw then shows a shrinking outline for FADE frames.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One brick or map object: a rectangle of 10-pixel cells on the board, on the base layer (0) or
 * on door layer n. Its definition is a row of GameCanvas.spriteFrames (type 2 of "/14" entry 1):
 *
 * [0] behaviour (2 chain, 3 holds gifts, 4/5 one-way, 6-9 slopes, 11 border only, 15-18 hit from
 * one side, 19 switch, 20 drops a random gift, 22 counter, -1 shoots), [1] container and [2] row
 * of its tile, [3] 0 when it breaks at once with fewer than two live neighbours, [4] kind (its
 * drop), [5] 30 for decoration, [6]/[7] size in cells, [8] sprite of its follow-up animation,
 * [9] category (how much it counts), [10] 12 for a region, 13 for a moving object, [11] hit
 * points, [12]/[13] follow-up animation, [14] 1 when it must be broken to clear the level,
 * [15] points, [16] 1 when hits wear it down.
 */
public class Block {
	// Frames a broken block takes to fade.
	private static final int FADE = 4;

	int tileX, tileY, tileWidth, tileHeight;
	int[] properties;
	int kind, category, behavior, slot, layer, delay, mapRow, mapCol, posX, posY, offsetX, offsetY, frame;
	int[] frameRect;
	int boxX, boxY, boxW, boxH;
	Object animData, frameData;
	// The gifts it holds, 0 for an empty place.
	int[] giftIds = new int[4];
	// How many gifts it still holds.
	int activatePlayer;
	// The gifts while it still holds some, null once they are gone.
	Object linkedEffects;
	// The follow-up animation.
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
	int[] values = new int[1];
	// cleared: it stands, so losing a ball costs a life (GameCanvas.countObjects).
	boolean cleared, isTarget;
	// The steps of its destruction; above 6 it is gone.
	int tier;

	Block(int cellX, int cellY, int cellsW, int cellsH, int defIndex) {
		tileX = cellX;
		tileY = cellY;
		tileWidth = cellsW;
		tileHeight = cellsH;
		// A negative definition index falls back to row 0.
		frameIndex = defIndex < 0 ? 0 : defIndex;
		group = -1;
		timer = -1;
		mapRow = mapCol = -1;
		active = true;
		cleared = true;
		redraw = true;
		// reset must run first, because health and isTarget read properties.
		reset();
		health = properties[11];
		isTarget = properties[14] != 0;
		// a slope runs corner to corner over its box: y = (slopeNum * x >> 8) + slopeOffset
		int w = cellsW * 2560;
		int h = cellsH * 2560;
		if (w > 0) {
			boolean falling = properties[0] == 6 || properties[0] == 8;
			slopeNum = (falling ? h : -h) * 256 / w;
			int left = cellX * 2560;
			int top = cellY * 2560;
			slopeOffset = (falling ? top : top + h) - (slopeNum * left >> 8);
		}
	}

	// Takes the definition fields from the row frameIndex, after it has changed.
	void reset() {
		// properties refers to the definition row itself, so the row is shared, not copied.
		properties = GameCanvas.spriteFrames[frameIndex];
		kind = properties[4];
		category = properties[9];
		behavior = properties[10];
		breakable = properties[16] != 0;
		redraw = true;
	}

	// Whether it still stops a ball.
	boolean isActive() {
		// Once a break timer runs (0 or above), the block no longer stops balls.
		return active && !removed && timer < 0;
	}

	int minX() {
		// Board-relative 8.8: the cell times 2560 plus the group offset. contains treats the max
		// edges as exclusive, while isNear includes them.
		return tileX * 2560 + offsetX;
	}

	int maxX() {
		return (tileX + tileWidth) * 2560 + offsetX;
	}

	int minY() {
		return tileY * 2560 + offsetY;
	}

	int maxY() {
		return (tileY + tileHeight) * 2560 + offsetY;
	}

	// Whether a box of size at (x, y) may touch it; board-relative positions.
	boolean isNear(int x, int y, int size) {
		// (x, y) is the other box's top-left corner and size extends it right and down, so a box
		// touching an edge counts as near.
		return x + size >= minX() && x <= maxX() && y + size >= minY() && y <= maxY();
	}

	boolean contains(int px, int py) {
		return px >= minX() && px < maxX() && py >= minY() && py < maxY();
	}

	private short[][] map() {
		// Layer n above 0 reads doorLayers[n - 1].
		return layer == 0 ? GameCanvas.baseTiles : GameCanvas.doorLayers[layer - 1];
	}

	// The number of other live blocks next to its sides.
	int liveNeighbors() {
		short[][] map = map();
		int count = 0;
		int last = -1;
		for (int cx = tileX - 1; cx <= tileX + tileWidth; cx++) {
			for (int cy = tileY - 1; cy <= tileY + tileHeight; cy++) {
				// The scan covers a ring one cell wider than the block. side is true only beside
				// an edge, not at the four diagonal corner cells, because there both coordinates
				// lie outside.
				boolean side = (cx == tileX - 1 || cx == tileX + tileWidth) != (cy == tileY - 1 || cy == tileY + tileHeight);
				short id = side ? GameCanvas.tileAt(cx, cy, map) : -1;
				// last only skips a repeat of the block counted most recently. A neighbour along
				// one side counts once, but it counts again if another block was counted in
				// between. The block's own slot and blocks with no health are not counted.
				if (id >= 0 && id != slot && id != last && GameCanvas.objects[id] != null && GameCanvas.objects[id].health > 0) {
					count++;
					last = id;
				}
			}
		}
		return count;
	}

	// A ball hit a grouped block from this direction (4096 to a turn): the group is pushed away.
	void setAngle(int angle) {
		// Only for a grouped block, since group -1 has no entry. params[9] and [10] are the
		// velocity that Effect.tick moves the group by. The sine is negated because screen y grows
		// downward.
		Effect g = GameCanvas.groups[group];
		g.params[9] = GameCanvas.cosine(angle) >> 4;
		g.params[10] = -GameCanvas.sine(angle) >> 4;
	}

	// Its cells of the map no longer point at it (map null: its own layer's map).
	void markMap(short[][] map) {
		if (map == null) {
			map = map();
		}
		if (map == null) {
			return;
		}
		for (int cx = tileX; cx < tileX + tileWidth; cx++) {
			for (int cy = tileY; cy < tileY + tileHeight; cy++) {
				// Only cells that still hold this slot are cleared, so a cell taken by another
				// block stays. Cells outside the map are skipped.
				if (cx >= 0 && cy >= 0 && cx < map.length && cy < map[0].length && map[cx][cy] == slot) {
					map[cx][cy] = -1;
				}
			}
		}
	}

	/**
	 * Once a frame. A block whose timer has reached 0 breaks: it leaves the map, scores its
	 * points, a chain block hits its neighbours and a random-gift block drops its gift. A counter
	 * breaks after as many hits as its hit points.
	 */
	void update() {
		if (removed) {
			return;
		}
		// A gift holder counts its non-zero gift ids only while linkedEffects is null and no break
		// runs. With no gifts it stays null, and the count is done again next frame.
		if (properties[0] == 3 && linkedEffects == null && timer < 0) {
			activatePlayer = 0;
			for (int i = 0; i < 4; i++) {
				if (giftIds[i] != 0) {
					activatePlayer++;
				}
			}
			if (activatePlayer > 0) {
				linkedEffects = giftIds;
			}
		}
		// A counter block starts its break once frames reaches its hit points in properties[11].
		if (properties[0] == 22 && frames >= properties[11] && timer < 0) {
			timer = 0;
		}
		// A timer of n breaks the block on the (n + 1)th update. A timer of -1 means no break is
		// pending.
		if (timer > 0) {
			timer--;
			return;
		}
		if (timer != 0) {
			return;
		}
		// removed stops every later update, so the break runs only once.
		removed = true;
		isTarget = false;
		cleared = false;
		fadeTimer = FADE;
		tier = 7;
		markMap(null);
		GameCanvas.addScore(properties[15]);
		GameCanvas.roundTime += properties[15];
		GameCanvas.roundHits++;
		// A chain block sets its timer back to -1 and passes its slot and layer map to
		// markReachable.
		if (properties[0] == 2) {
			timer = -1;
			GameCanvas.markReachable(slot, map());
		}
		if (properties[0] == 20 && values[0] > 0) {
			// The gift appears at the block's horizontal centre, at the bottom of its first row:
			// board left 25088 plus the cells plus half the width, in screen 8.8.
			GameCanvas.addGift(values[0], tileX * 2560 + 25088 + (tileWidth * 1280), (tileY + 1) * 2560 + 11008, 0, 0, false);
		}
	}

	/**
	 * Draws the block from the tile sheet (GameCanvas.hudFont) in the colours of the world; a
	 * broken block shrinks away over its fade, and a decoration piece is a frame of sprites[57].
	 */
	void draw(Graphics g) {
		redraw = false;
		// The pixel position is the board origin (98, 43) plus 10 px per cell plus the group
		// offset in whole pixels.
		int px = 98 + tileX * 10 + (offsetX >> 8);
		int py = 43 + tileY * 10 + (offsetY >> 8);
		if (removed) {
			if (fadeTimer > 0) {
				// Each fade frame insets the outline 2 px more on every side. With FADE 4 the
				// insets are 0, 2, 4 and 6, and after that nothing is drawn.
				int inset = (FADE - fadeTimer) * 2;
				g.setColor(0xffffff);
				g.drawRect(px + inset, py + inset, tileWidth * 10 - 1 - 2 * inset, tileHeight * 10 - 1 - 2 * inset);
				fadeTimer--;
			}
			return;
		}
		if (properties[5] == 30 && frameRect != null) {
			GameCanvas.sprites[57].drawFrame(g, frame, 98 + (posX >> 8), 43 + (posY >> 8), 0);
			return;
		}
		Sprite tiles = GameCanvas.hudFont;
		if (tiles == null) {
			return;
		}
		// The tile sheet's style is saved and restored, so the world colour does not stay on the
		// shared sheet.
		int style = tiles.getStyle();
		tiles.setStyle(GameCanvas.worldTable[GameCanvas.selectedWorld][4]);
		GameCanvas.drawTileBlock(g, properties[1], properties[2], px, py, tileWidth, tileHeight, mapRow, mapCol);
		tiles.setStyle(style);
		// The follow-up animation is advanced here, in draw, once per drawn frame.
		if (next != null && next.life > 0) {
			next.update();
			next.draw(g);
		}
	}
}
