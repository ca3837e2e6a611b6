/*
 * Holds one short-lived object whose byte type chooses its starting life and defaults in the
 * constructor, the update that moves it and the draw method that shows it. update counts life down
 * for particles, animations and cards, and watches a region's block. updateBubble, updateGift and
 * updateMessage move shots, gifts and messages. tick and animate move a group. A group collects
 * its blocks into members and shifts each block's offsetX and offsetY, which Block uses for its
 * box and drawing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A short-lived object; its type says which:
 * 1 a particle or a block's follow-up animation, 2 a falling gift (params[0] its type),
 * 3 a floating message (params[0] its slot in messageTexts, [1] its text style, [3] its drift,
 * [5] its time left), 4 a shot of the paddle's gun, 5 a power-up animation on a paddle,
 * 6 a flying card or star, 11 a region over a block (params[0] the block, [1..4] its box on
 * the board), 12 a group of blocks that moves together.
 * x and y are 8.8 fixed point screen positions.
 */
public class Effect {
	// The texts of the floating messages.
	static String[] messageTexts;
	// The two blocks last chosen to be merged.
	static int pairedBlock, selectedBlock;

	int[] params = new int[16];
	// Frames left; 0 means finished.
	int life;
	int x, y;
	// The objects[] indexes of a group's blocks, -1 for an empty place.
	int[] members;
	private final byte type;
	private short spriteId;
	private int animation;

	Effect(byte type, int x, int y, int[] params, short spriteId) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.spriteId = spriteId;
		// At most 16 values are copied, and the rest of params stays 0.
		System.arraycopy(params, 0, this.params, 0, Math.min(params.length, 16));
		switch (type) {
		case 1:
			life = 12;
			break;
		case 2:
			life = 1;
			// half the gift's height, and the direction: 1 falling to the bottom paddle
			this.params[6] = 5;
			this.params[9] = 1;
			break;
		case 3:
			life = 1;
			this.params[5] = 40;
			break;
		case 4:
		case 11:
		case 12:
			life = 1;
			break;
		case 6:
			life = 16;
			break;
		default:
			// A type 5 animation starts with no life and only shows after play gives it 20 frames.
			life = 0;
			break;
		}
	}

	// Once a frame.
	void update() {
		switch (type) {
		case 1:
		case 5:
			if (life > 0) {
				life--;
			}
			break;
		case 6:
			// a card flies off upward, drifting to its side
			y -= GameCanvas.scaleByTime(params[3] << 8);
			x += GameCanvas.scaleByTime((params[2] & 1) == 0 ? 256 : -256);
			if (life > 0) {
				life--;
			}
			break;
		case 11: {
			// the region stays while its block stands, then falls off the board
			Block block = GameCanvas.objects[params[0]];
			if (block == null || block.removed || block.health <= 0) {
				// params[7] latches, so effectTriggered is set only once per region. Then
				// params[2], the box's y, grows by 4 px per frame until isFinished holds.
				if (params[7] == 0) {
					params[7] = 1;
					GameCanvas.effectTriggered = true;
				}
				params[2] += GameCanvas.scaleByTime(1024);
			}
			break;
		}
		default:
			break;
		}
	}

	// A gun shot climbs until it hits a block or leaves the board.
	void updateBubble() {
		// A shot climbs 8 px per frame. column and row are board-relative cells of 2560.
		y -= GameCanvas.scaleByTime(2048);
		int column = (x - 25088) / 2560;
		int row = (y - 11008) / 2560;
		// Past the board's top the shot ends before any map cell is read.
		if (y < 11008) {
			life = 0;
			return;
		}
		short block = GameCanvas.tileAt(column, row, GameCanvas.baseTiles);
		if (block >= 0 && GameCanvas.objects[block] != null) {
			// The shot hits at most one block and then ends.
			GameCanvas.markBlock(block, null, -1, 1);
			life = 0;
		}
	}

	// A gift falls down the board, or rises toward a top paddle.
	void updateGift() {
		// A non-zero params[1] makes a gift move 3 px per frame instead of 2.5. params[9] set to 0
		// makes it move up.
		int fall = GameCanvas.scaleByTime(params[1] != 0 ? 768 : 640);
		y += params[9] == 0 ? -fall : fall;
	}

	// A message drifts away from its paddle until its time is up.
	void updateMessage() {
		// Each unit of params[3] moves the message half a pixel per frame. The constructor sets
		// params[5] to 40, so a message lasts 40 calls.
		y += GameCanvas.scaleByTime(-params[3] * 128);
		if (params[5] > 0) {
			params[5]--;
		}
		if (params[5] == 0) {
			life = 0;
		}
	}

	// A group moves its blocks by its velocity, params[9] and params[10], turning at the board's
	// sides.
	void tick() {
		// members is built once, on the first call. The group's own index is found by searching
		// groups for this object, and every block with that group number is collected. Blocks that
		// join the group later are not picked up.
		if (members == null) {
			members = new int[0];
			int group = -1;
			for (int i = 0; i < GameCanvas.groups.length; i++) {
				if (GameCanvas.groups[i] == this) {
					group = i;
				}
			}
			int count = 0;
			int[] found = new int[GameCanvas.objectCount];
			for (int i = 0; i < GameCanvas.objectCount; i++) {
				Block block = GameCanvas.objects[i];
				if (block != null && block.group == group) {
					found[count++] = i;
				}
			}
			members = new int[count];
			System.arraycopy(found, 0, members, 0, count);
		}
		int dx = GameCanvas.scaleByTime(params[9]);
		int dy = GameCanvas.scaleByTime(params[10]);
		if (dx == 0 && dy == 0) {
			return;
		}
		for (int i = 0; i < members.length; i++) {
			Block block = members[i] >= 0 ? GameCanvas.objects[members[i]] : null;
			// If any member would cross the board's sides (0 to 58880, board-relative), only the
			// horizontal velocity flips and no block moves this frame. Vertical motion has no
			// bound here.
			if (block != null && (block.minX() + dx < 0 || block.maxX() + dx > 58880)) {
				params[9] = -params[9];
				return;
			}
		}
		// params[1] and [2] add up the group's total shift.
		params[1] += dx;
		params[2] += dy;
		for (int i = 0; i < members.length; i++) {
			Block block = members[i] >= 0 ? GameCanvas.objects[members[i]] : null;
			if (block != null) {
				block.offsetX += dx;
				block.offsetY += dy;
				block.redraw = true;
			}
		}
	}

	// A group's angle turns by its turning speed, params[8], 4096 to a turn.
	void animate() {
		// The addition binds before the mask, so the sum wraps within 0 to 4095.
		params[6] = params[6] + GameCanvas.scaleByTime(params[8]) & 4095;
	}

	// A region is done once it has fallen off the board.
	boolean isFinished() {
		return params[2] > 81920;
	}

	// Whether a box of size at (px, py) may touch the region; board-relative positions.
	boolean isNear(int px, int py, int size) {
		// The region's box is params[1..4]. It is inclusive here and half-open in contains.
		return px + size >= params[1] && px <= params[1] + params[3] && py + size >= params[2] && py <= params[2] + params[4];
	}

	boolean contains(int px, int py) {
		return px >= params[1] && px < params[1] + params[3] && py >= params[2] && py < params[2] + params[4];
	}

	// Whether a gift overlaps paddle p.
	boolean touches(Player p) {
		// The bounds are half the paddle height plus the gift's half height (params[6], 5 px), and
		// across, half the paddle width plus 5 px. A 50 px paddle catches a gift whose centre is
		// within 30 px of its own.
		int h = (Player.HEIGHT << 7) + (params[6] << 8);
		return Math.abs(x - p.x) < (p.size >> 1) + (5 << 8) && Math.abs(y - p.y) < h;
	}

	// Starts animation s: it runs for a second.
	void play(byte s) {
		animation = s;
		life = 20;
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	private void drawSprite(Graphics g, int id, int frame) {
		Sprite sprite = id >= 0 && id < GameCanvas.sprites.length ? GameCanvas.sprites[id] : null;
		if (sprite != null && sprite.frameCount > 0) {
			// The frame is wrapped modulo the sprite's frame count.
			sprite.drawFrame(g, frame % sprite.frameCount, x >> 8, y >> 8, 0);
		}
	}

	// A particle, a follow-up animation or a paddle's power-up animation.
	void draw(Graphics g) {
		if (life > 0) {
			drawSprite(g, spriteId, type == 5 ? animation : params[0]);
		}
	}

	// A gun shot.
	void drawBackdrop(Graphics g) {
		drawSprite(g, 71, 0);
	}

	// A flying card or star.
	void drawMoving(Graphics g) {
		drawSprite(g, spriteId, params[2]);
	}

	// A floating message, in the style of its text.
	void drawInterface(Graphics g) {
		Sprite font = GameCanvas.sprites[2];
		// The font's style is saved and restored so the message style does not stay on the shared
		// font.
		int style = font.getStyle();
		font.setStyle(params[1]);
		Sprite.setGraphics(g);
		font.drawString(messageTexts[params[0]], x >> 8, y >> 8, Graphics.HCENTER | Graphics.VCENTER);
		font.setStyle(style);
	}

	// A region: drawn only once its block is gone and it falls.
	void drawAttached(Graphics g) {
		if (params[7] != 0) {
			// The screen centre is worked out from the board-relative box every time, so it
			// follows the fall.
			x = 25088 + params[1] + (params[3] >> 1);
			y = 11008 + params[2] + (params[4] >> 1);
			drawSprite(g, spriteId, 0);
		}
	}

	// A gift: its type picks the frame.
	void drawGift(Graphics g) {
		// Gift types from 51 up map to frames from 0, and lower types to their type minus 1.
		drawSprite(g, spriteId, params[0] >= 51 ? params[0] - 51 : params[0] - 1);
	}

	// A card or star over the world map.
	void renderOverlay(Graphics g) {
		drawMoving(g);
	}
}
