import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Updatable, Runnable { 

	/** Vertical distance between two task rows */
	static final int BLOCK_HEIGHT = 50;

	final static int STATE_TASK_SUCCESS = 22;
	final static int STATE_GAME_OVER = 25;
	final static int STATE_NEW = 26;

	final static int CMD_NONE = 2;

	private static String version = "x.x.x";
	private static boolean firstRun = true;
	private static byte[] buffer;
	/** Completion flag of every task, four per page */
	private static boolean[] completed;
	private static int counterValue;
	static Sprite[] sprites;
	private static Sprite[] spareSprites;
	private static Sprite buttonSprite;
	private static byte modeByte;
	private static long balance;
	static boolean refreshFlag;
	private static boolean busy;
	private static Image backgroundImage;
	private static int pressedKeys;
	private static short cursor;
	private static short[] offsets;
	static Graphics screenGraphics;
	private static int elapsed;
	static int phase;
	private static int delay;
	private static boolean[] unlocked;
	private static int[] values;
	private static long[] scores;
	static short selection;
	static short[][][] levelData;
	static int state;
	private static int command;
	private static int[] menuItems;
	private static int arrowOffset;
	private static int leftSoftText;
	private static int rightSoftText;
	private static boolean pageDrawn;
	private static int page;
	private static int selectedRow;
	private static int[] pageTitleIds;
	/** Touch entries, one list per layer */
	private static Vector[] layers;
	private static int entryCount;
	private static byte[] entryUsed;
	private static int pressX;
	private static int pressY;
	private static int releaseX;
	private static int releaseY;
	private static int pointerState;
	private static int blinkTimer;
	private static int pressedFrame;
	private static int buttonIndex;
	private static Button focusedEntry;
	private static int scrollKey;
	private static int dragDistance;

	private static void paintPage(Graphics g) {
		drawOverlay(g, leftSoftText, rightSoftText);
		// The background and page body are drawn only once per page. Later calls redraw only the
		// footer and arrows, and return early below.
		if (!pageDrawn) {
			g.setClip(0, 0, 426, 320);
			drawSkyBackground(g);
		}
		g.setClip(0, 320 - 30, 426, 30);
		// The style is saved and restored so later users of sprites[2] keep their own style.
		int OPTIONS = sprites[2].getStyle();
		sprites[2].setStyle(3);
		sprites[2].drawString((page + 1) + " / " + 5, 320 - 107, 320 - 8,
				Graphics.HCENTER | Graphics.VCENTER);
		sprites[2].setStyle(OPTIONS);
		if (page > 0) {
			drawLeftPanel(g);
		}
		if (page < 4) {
			drawRightPanel(g);
		}
		if (pageDrawn) {
			return;
		}
		g.setClip(0, 0, 426, 320 - 20);
		sprites[2].drawString(applyAffix(formatTimeLeft(balance)), 381,
				10, Graphics.RIGHT | Graphics.VCENTER);
		sprites[3].drawText(readPage(2144 + page), 426 / 2, 39,
				Graphics.HCENTER | Graphics.VCENTER);
		// Registers the parent button and sets buttonIndex. It must run before the row loop,
		// because each row's touch area is added as a child of this index.
		addButton(1, 3, 0, 0, 320 / 6, 16);
		for (int i = 0; i < 4; ++i) {
			// Task index over all pages, four per page. For example, page 2 row 1 gives s = 9,
			// which draws sprite 32 and text 2223.
			int s = (page << 2) + i;
			if (completed[s]) {
				g.setColor(-16752489);
				g.fillRect(29, 75 + i * BLOCK_HEIGHT - 48 / 2, 48,
						48);

				sprites[s + 23].drawFrame(g, 0, 320 / 6,
						75 + i * BLOCK_HEIGHT - 21, 0);
			} else {
				g.setColor(-14611390);
				g.fillRect(29, 75 + i * BLOCK_HEIGHT - 48 / 2, 48,
						48);
			
				sprites[s + 23].drawFrame(g, 0, 320 / 6,
						75 + i * BLOCK_HEIGHT - 21, 0);

			}
			addChildEntry(1, buttonIndex, 320 * 35 / 100, 57 + i * BLOCK_HEIGHT,
					309, BLOCK_HEIGHT - 5);
			// blinking highlight of the selected open task
			if (!completed[s] && i == selectedRow && (blinkTimer & 8) < 4) {
				g.setColor(-16752489);
				g.fillRect(320 * 35 / 100, 57 + i * BLOCK_HEIGHT, 309, BLOCK_HEIGHT - 5);
			}
			
			if (selectedRow >= 0) {
				rightSoftText = 2407;
			} else {
				rightSoftText = 2051;
			}

			sprites[2].setLineSpacing(2);	
			short[] ddd = sprites[2].wrapText(readPage(s + 2214), 299, 50);

			sprites[2].drawWrapped(readPage(s + 2214), ddd, 118,
					57 + i * BLOCK_HEIGHT + 2, 0, -1, Graphics.TOP | Graphics.LEFT);
			if (completed[s]) {
				sprites[2].drawText(readPage(2543),
						117,
						42 + i * BLOCK_HEIGHT + BLOCK_HEIGHT - 5 - 3, Graphics.BOTTOM
								| Graphics.LEFT);
			} else if (i == selectedRow) {
				try {
					sprites[3].drawString(new String(readPage(2544), "UTF-8"),
							416, 57 + i * BLOCK_HEIGHT + BLOCK_HEIGHT - 5,
							Graphics.BOTTOM | Graphics.RIGHT);
				} catch (Exception e) {
					// the marker is left out when the text cannot be decoded
				}
				// Each task shows a time of 100000 plus 25000 per task index, so task 9 shows
				// 325000.
				sprites[2].drawString(
						applyAffix(formatTimeLeft((long) (100000 + s * 25000))),
						117,
						42 + i * BLOCK_HEIGHT + BLOCK_HEIGHT - 5 - 3, Graphics.BOTTOM
								| Graphics.LEFT);
			} else {
				sprites[2].drawString(
						applyAffix(formatTimeLeft((long) (100000 + s * 25000))),
						117,
						42 + i * BLOCK_HEIGHT + BLOCK_HEIGHT - 5 - 3, Graphics.BOTTOM
								| Graphics.LEFT);
				
			}
		}
		if (page != 0) {
			sprites[3].drawText(readPage(pageTitleIds[page]), 426 / 2, 263 + 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		int done = 0;
		for (int i = 0; i < 4; ++i) {
			if (completed[i + 4 * page]) {
				++done;
			}
		}
		// Page 0 never shows a title or completion line. Other pages show the done text only when
		// all four tasks are completed.
		if (page != 0 && done == 4) {
			try {
				sprites[2].drawString(new String(readPage(2541), "UTF-8"),
						426 / 2, 284, Graphics.HCENTER | Graphics.VCENTER);
			} catch (Exception e) {
				// the text is left out when it cannot be decoded
			}
			rightSoftText = 2075;
		} else if( page != 0 ) {
			int temp = sprites[3].getStyle();
			try {
				sprites[3].setStyle(3);
				sprites[3].drawString(new String(readPage(2537), "UTF-8"), 426 / 2, 284, Graphics.HCENTER | Graphics.VCENTER);
				sprites[3].setStyle(temp);
			} catch (Exception e) {
				// the text is left out when it cannot be decoded
			}
		}
		// Drawn again after the body so the soft keys show the rightSoftText chosen during this
		// pass.
		drawOverlay(g, leftSoftText, rightSoftText);
		int temp = sprites[2].getStyle();
		sprites[2].setStyle(3);
		sprites[2].drawString((page + 1) + " / " + 5, 320 - 107, 320 - 8,
				Graphics.HCENTER | Graphics.VCENTER);
		sprites[2].setStyle(temp);

		pageDrawn = true;
	}

	private static void processCommand() {
		// Acts only while a key bit in mask 0x810 is set. The command is then reset to CMD_NONE,
		// so it runs once.
		if ((pressedKeys & 0x810) != 0) {
			switch (command) {
			case 1:
				loadLevel();
				setState(STATE_NEW);
				break;
			case 2:
				selectMenu(menuItems, 1);
				setState(3);
				break;
			case 4:
				setState(STATE_TASK_SUCCESS);
				break;
			case 5:
				setState(STATE_GAME_OVER);
				break;
			}
			// Any handled or unknown command drops the cached background image.
			backgroundImage = null;
			command = CMD_NONE;
		}
	}

	/**
	 * A press clears the last release point, and a release clears the press point. pointerState
	 * marks press 1, release 2 and drag 4.
	 */
	protected final void pointerPressed(int i, int j) {
		pressX = i;
		pressY = j;
		releaseX = 0;
		releaseY = 0;
		pointerState = 1;
	}
	
	protected final void pointerReleased(int i, int j) {
		scrollKey = 0;
		pressX = 0;
		pressY = 0;
		releaseX = i;
		releaseY = j;
		pointerState = 2;
	}

	protected final void pointerDragged(int i, int j) {
		// dragging over the list area scrolls it like the 2 and 8 keys
		if (state == STATE_NEW && i > 15 && i < 85 && j > 60 && j < 240) {
			if (dragDistance > 10) {
				scrollKey = 56;
				dragDistance = 0;
			} else if (dragDistance < -10) {
				scrollKey = 50;
				dragDistance = 0;
			} else {
				dragDistance += pressY - j;
			}
		}
		pressX = i;
		pressY = j;
		pointerState = 4;
	}

	public static int addEntry(int layer, int id, int reserved, int x, int y, int width, int height, int frame,
			int keyCode, int flags) {
		// Each id can be registered only once until clearEntries or removeEntry frees it. The
		// method returns -1 for a repeated id or a layer of 3 or more; otherwise it returns the
		// entry's index within its layer.
		if (entryUsed[id] > 0) {
			return -1;
		}
		entryUsed[id] = 1;
		if (layer >= 3) {
			return -1;
		}
		Button entry = new Button(0, 0, id, x, y, width, height, frame, keyCode, flags);
		layers[layer].addElement(entry);
		layers[layer].size();
		entryCount++;
		return layers[layer].size() - 1;
	}

	private static int addButton(int layer, int id, int x, int y, int width, int height) {
		if (entryUsed[id] > 0) {
			entryCount = -1;
			return -1;
		}
		entryUsed[id] = 1;
		Button entry = new Button(0, id, y, 53, 16);
		layers[1].addElement(entry);
		buttonIndex = layers[1].size() - 1;
		entryCount++;
		return layers[1].size() - 1;
	}

	/** Adds a touch area to a button and grows the button's bounds to contain it. */
	private static int addChildEntry(int layer, int parentIndex, int x, int y, int width, int height) {
		if (parentIndex < 0) {
			return -1;
		}
		Button parent = getEntry(1, parentIndex);
		int bottom = y + height;
		int right = x + width;
		if (x < parent.bounds[0] || parent.bounds[0] == -1) {
			parent.bounds[0] = x;
		}
		if (y < parent.bounds[1] || parent.bounds[1] == -1) {
			parent.bounds[1] = y;
		}
		if (right > parent.bounds[2] || parent.bounds[2] == -1) {
			parent.bounds[2] = right;
		}
		if (bottom > parent.bounds[3] || parent.bounds[3] == -1) {
			parent.bounds[3] = bottom;
		}
		Button child = new Button(0, 0, parent.id, x, y, width, height, parent.frame, parent.keyCode, parent.flags);
		parent.children.addElement(child);
		return parent.children.size() - 1;
	}

	public static Button getEntry(int layer, int index) {
		if (layer >= 3) {
			return null;
		}
		if (index >= layers[layer].size()) {
			return null;
		}
		return (Button) layers[layer].elementAt(index);
	}

	private static void clearEntries() {
		// Removes index 0 repeatedly from layer 2 down to 0. Ids 0 to 26 are freed, so entryUsed
		// needs at least 27 slots.
		for (int layer = 2; layer >= 0; layer--) {
			while (layers[layer].size() > 0) {
				removeEntry(layer, 0);
			}
		}
		for (int i = 0; i < 27; i++) {
			entryUsed[i] = 0;
		}
		// With no parent button, addChildEntry returns -1 until addButton runs again.
		buttonIndex = -1;
		entryCount = -1;
		focusedEntry = null;
	}

	private static void removeEntry(int layer, int index) {
		int size;
		if ((size = layers[layer].size()) > 0 && index < size) {
			Button entry;
			// Removing a type 1 entry moves buttonIndex back by one.
			if ((entry = getEntry(layer, index)).type == 1) {
				buttonIndex--;
			}
			int id = entry.id;
			entryUsed[id] = 0;
			layers[layer].removeElementAt(index);
		}
	}

	private static void drawButtonFrame(Graphics g, int frame, int highlightFrame, int x, int y, int reserved) {
		// The pressed frame replaces the normal one while it matches this button's highlight
		// frame.
		if (pressedFrame == highlightFrame) {
			buttonSprite.drawFrame(g, pressedFrame, x, y, 0);
			return;
		}
		buttonSprite.drawFrame(g, frame, x, y, 0);
	}

	private static int addFullScreenEntry() {
		// Covers the screen with a 1-pixel margin on every side.
		return addEntry(0, 0, 0, 1, 1, 424, 318, -1, 53, 0);
	}

	private static int drawUpButton(Graphics g) {
		int index = addEntry(2, 5, 0, 190 - (sprites[102].getFrameWidth(12) >> 1),
				38 - (sprites[102].getFrameHeight(12) >> 1), sprites[102].getFrameWidth(12),
				sprites[102].getFrameHeight(12), 12, 50, 0);
		// The fill reaches only the clipped button area. It erases the previous arrow before it is
		// redrawn shifted by arrowOffset.
		g.setClip(190 - (sprites[102].getFrameWidth(12) >> 1), 38 - (sprites[102].getFrameHeight(12) >> 1),
				sprites[102].getFrameWidth(12), sprites[102].getFrameHeight(12) + 2);
		g.setColor(-15943185);
		g.fillRect(0, 0, 426, 320);
		drawButtonFrame(g, 11, 12, 190, 38 - arrowOffset, 0);
		g.setClip(0, 0, 426, 320);
		return index;
	}

	private static int drawDownButton(Graphics g) {
		int index = addEntry(2, 6, 0, 190 - (sprites[102].getFrameWidth(14) >> 1),
				260 - (sprites[102].getFrameHeight(14) >> 1), sprites[102].getFrameWidth(14),
				sprites[102].getFrameHeight(14), 14, 56, 0);
		g.setClip(190 - (sprites[102].getFrameWidth(14) >> 1), 260 - (sprites[102].getFrameHeight(14) >> 1),
				sprites[102].getFrameWidth(14), sprites[102].getFrameHeight(14) - 2);
		g.setColor(-15943185);
		g.fillRect(0, 0, 426, 320);
		drawButtonFrame(g, 13, 14, 190, 260 + arrowOffset, 0);
		g.setClip(0, 0, 426, 320);
		return index;
	}

	private static int drawLeftPanel(Graphics g) {
		int index = addEntry(2, 7, 0, 100 - (sprites[102].getFrameWidth(8) >> 1),
				30 - (sprites[102].getFrameHeight(8) >> 1), sprites[102].getFrameWidth(8),
				sprites[102].getFrameHeight(8), 8, 52, 0);
		// The clip is padded 2 px on each side, so the sky redraw also clears arrow pixels left
		// behind by the arrowOffset shift.
		g.setClip(100 - (sprites[102].getFrameWidth(8) >> 1) - 2, 30 - (sprites[102].getFrameHeight(8) >> 1) - 2,
				sprites[102].getFrameWidth(8) + 4, sprites[102].getFrameHeight(8) + 4);
		drawSkyBackground(g);
		drawButtonFrame(g, 7, 8, 100 - arrowOffset, 30, 0);
		g.setClip(0, 0, 426, 320);
		return index;
	}

	private static int drawRightPanel(Graphics g) {
		int index = addEntry(2, 8, 0, 326 - (sprites[102].getFrameWidth(10) >> 1),
				30 - (sprites[102].getFrameHeight(10) >> 1), sprites[102].getFrameWidth(10),
				sprites[102].getFrameHeight(10), 10, 54, 0);
		g.setClip(326 - (sprites[102].getFrameWidth(10) >> 1) - 2, 30 - (sprites[102].getFrameHeight(10) >> 1) - 2,
				sprites[102].getFrameWidth(10) + 4, sprites[102].getFrameHeight(10) + 4);
		drawSkyBackground(g);
		drawButtonFrame(g, 9, 10, 326 + arrowOffset, 30, 0);
		g.setClip(0, 0, 240, 320);
		return index;
	}

	/** Registers a centered button and draws it, highlighted while it has the focus. */
	private static int drawSpriteButton(Graphics g, int id, int keyCode, int x, int y, int frame, int highlightFrame,
			int flags) {
		int width = sprites[102].getFrameWidth(frame);
		int height = sprites[102].getFrameHeight(frame);
		int index = addEntry(2, id, 0, x - (sprites[102].getFrameWidth(frame) >> 1),
				y - (sprites[102].getFrameHeight(frame) >> 1), width, height, highlightFrame, keyCode, flags);
		g.setClip(x - (sprites[102].getFrameWidth(frame) >> 1), y - (sprites[102].getFrameHeight(frame) >> 1), width,
				height);
		// The highlight frame is drawn only for the focused entry with positive flags, and it
		// blinks unless blinkTimer is 0.
		if (focusedEntry != null && focusedEntry.id == id && flags > 0 && (blinkTimer == 0 || (blinkTimer & 8) < 4)) {
			sprites[102].drawFrame(g, highlightFrame, x, y, 0);
		} else {
			sprites[102].drawFrame(g, frame, x, y, 0);
		}
		return index;
	}

	private static void drawBlinkingText(Graphics g, int y, int reserved, int style, boolean fill, int color,
			long time) {
		int lineHeight = sprites[2].getLineHeight();
		// The clip is a band two line heights tall centred on y. With line height 20 and y 200, it
		// covers 180 to 220.
		g.setClip(0, y - lineHeight, 426, lineHeight << 1);
		if (fill) {
			g.setColor(color);
			g.fillRect(0, y - lineHeight, 426, lineHeight << 1);
		}
		if (isBlinkVisible(time)) {
			try {
				int previous = sprites[2].getStyle();
				sprites[2].setStyle(style);
				Sprite.setGraphics(g);
				// Anchor 3 is HCENTER | VCENTER, and 213 is the centre of the 426-pixel width.
				sprites[2].drawText(readPage(2151), 213, y, 3);
				sprites[2].setStyle(previous);
			} catch (Exception e) {
				// nothing is drawn when the text cannot be read
			}
		}
	}
}
