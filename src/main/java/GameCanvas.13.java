import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Updatable, Runnable {

	private static String version = "x.x.x";
	private static boolean running = true;
	private static long startTime;
	private static byte difficulty2;
	private static byte[] buffer;
	private static boolean[] collected;
	private static boolean[] blockedSlots;
	private static int columnCount;
	private static int currentPage;
	static int frameCounter;
	private static int pendingLevel;
	private static Sprite[] fonts;
	private static Sprite background;
	private static byte ammo;
	private static byte difficulty3;
	static byte mode;
	private static boolean paused2;
	private static long startTime2;
	private static long gameClock;
	private static boolean dirty;
	private static int menuOffset;
	private static int cursorY;
	private static int inputMask;
	static int keyFlags;
	private static int keysCleared;
	private static byte[] dataBuffer;
	private static int bytesRead;
	private static int chunkIndex;
	static Graphics graphicsContext;
	static Image screenImage;
	private static int repaintFlags;
	private static int clipFlags;
	private static int cursorDelay;
	private static short[] counters;
	private static byte[] cardData;
	private static byte[] bannerData;
	private static int frameIndex;
	private static long[] scores;
	static long frameDelta2;
	private static boolean saveRequested;
	private static int lastSelected;
	private static boolean paused3;
	private static int fireKey;
	private static int difficulty;
	private static boolean hasAbout;
	static int level;
	private static boolean hasSubMenu;
	private static int menuStep;
	private static int commandState;
	private static boolean inMenu;
	private static int[] keySeqA;
	private static int[] keySeqB;
	private static byte keySeqAPos;
	private static byte keySeqBPos;
	private static boolean cheatToggle;
	private static byte cheatTimer;
	private static byte cheatTimerB;
	private static boolean levelsSeen;
	private static int[] mainMenu;
	private static int[] optionMenu;
	private static int[] helpMenu;
	private static int[] menuP;
	private static int repeatTimer;
	private static int[] gameOverMenuIdx;
	private static int[] recordMenu;
	private static int[] settingsMenu;
	private static int[] toggleMenu;
	private static int[] helpMenu2;
	private static int[] shopMenuIdx;
	private static int[] aboutMenu;
	private static int[] scoreMenu;
	private static int[] helpMenuY;
	private static int[] creditsMenu;
	private static int[] menuAA;
	private static int[] inventoryMenu;
	private static int fadeTimer;
	private static int scrollStep;
	/**
	 * Menu tables hold items at indices 1..length-3, each with its id in the low 16 bits, and the
	 * last two entries are the left and right soft-key actions. Flag 0x10000 disables an item and
	 * 0x20000 hides it. The cursor also skips 0x80000, and 0x100000 only while scrolling.
	 */
	private static int[] currentMenu;
	private static int currentPage2;
	private static int firstVisibleItem;
	private static int[] cursorWeights;
	private static int visibleItemCount;
	private static int itemCount2;
	private static int alertLevel;
	private static boolean inputReady;
	private static boolean finished;
	private static boolean menuRefresh;
	private static int drawX;
	private static int drawY;
	private static int slideOffset;
	private static boolean confirmed;
	private static Image arrow;
	private static byte[] messageBytes;
	private static int[] menuItemIds;
	private static Button activeButton;

	private static int indexOfItem(final int[] table, final int item) {
		for (int i = 1; i < table.length - 2; i++) {
			if ((table[i] & 0xFFFF) == item) {
				return i;
			}
		}
		return -1;
	}

	private static void selectMenu(final int[] menu, int startIndex) {
		resetEntries();
		repaintFlags = 0x1C00;
		fadeTimer = 8;
		scrollStep = 0;
		if (menu == recordMenu) {
			try {
				final RecordStore store = RecordStore.openRecordStore("BBD3", true);
				final int kill = store.getNumRecords();
				store.closeRecordStore();
				// The 0x843 entry is disabled while the record store holds no records. Passing
				// true creates the store if it is missing.
				final int deleteAll = indexOfItem(menu, 0x843);
				if (kill <= 0) {
					menu[deleteAll] |= 0x10000;
				} else {
					menu[deleteAll] &= ~0x10000;
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} else if (menu == mainMenu) {
			// menuRefresh, set when backing out of some submenus, skips restarting track 1 for one
			// visit.
			if (!InputHandler.isPlaying(1) && !menuRefresh) {
				lastSelected = -1;
				InputHandler.stop();
				InputHandler.play(1, 1);
			}
			menuRefresh = false;
			final int idxS = indexOfItem(menu, 0x821);
			final int idxM = indexOfItem(menu, 0x81C);
			final int idxJ = indexOfItem(menu, 0x9DD);
			final int idxL = indexOfItem(menu, 0x81A);
			// With counters[0] at 0, items 0x81C and 0x81A are hidden and 0x9DD is shown,
			// otherwise the reverse. A start index of 1 moves to item 0x821 whenever 0x9DD or
			// 0x81C is present.
			if (counters[0] == 0) {
				if (idxM >= 0) {
					menu[idxM] |= 0x20000;
				}
				if (idxL >= 0) {
					menu[idxL] |= 0x20000;
				}
				if (idxJ >= 0) {
					menu[idxJ] &= ~0x20000;
					if (startIndex == 1) {
						startIndex = idxS;
					}
				}
			} else {
				if (idxL >= 0) {
					menu[idxL] &= ~0x20000;
				}
				if (idxJ >= 0) {
					menu[idxJ] |= 0x20000;
				}
				if (idxM >= 0) {
					menu[idxM] &= ~0x20000;
					if (startIndex == 1) {
						startIndex = idxS;
					}
				}
			}
		} else if (menu == creditsMenu) {
			final int idxCredits = indexOfItem(menu, 0x81A);
			final int idxW = indexOfItem(menu, 0x828);
			final int idxT = indexOfItem(menu, 0x82B);
			final int idxU = indexOfItem(menu, 0x82E);
			menu[idxCredits] &= ~0x20000;
			menu[idxW] &= ~0x20000;
			menu[idxT] &= ~0x20000;
			menu[idxU] &= ~0x20000;
			// All four entries are shown first, then outside mode 9 only 0x82E stays visible.
			if (mode != 9) {
				menu[idxCredits] |= 0x20000;
				menu[idxW] |= 0x20000;
				menu[idxT] |= 0x20000;
			}
		} else if (menu == optionMenu) {
			// Option item e is enabled only when all four blockedSlots e*4..e*4+3 are set, or when
			// difficulty is 35. Row 2 uses slots 8 to 11.
			for (int e = 0; e < 5; e++) {
				final int idx;
				if ((idx = indexOfItem(menu, menuItemIds[e])) >= 0) {
					int allSet = 1;
					for (int n = 0; n < 4; n++) {
						if (!blockedSlots[(e << 2) + n]) {
							allSet = 0;
						}
					}
					if (difficulty == 35) {
						allSet = 1;
					}
					if (allSet != 0) {
						menu[idx] &= ~0x10000;
					} else {
						menu[idx] |= 0x10000;
					}
				}
			}
		}
		currentMenu = menu;
		currentPage2 = startIndex;
		itemCount2 = 0;
		// count the items that are not hidden
		for (int i = 1; i <= currentMenu.length - 3; i++) {
			if ((currentMenu[i] & 0x20000) == 0) {
				itemCount2++;
			}
		}
		// select first available item
		while ((currentMenu[currentPage2] & 0xA0000) != 0) {
			if (++currentPage2 > currentMenu.length - 3) {
				currentPage2 = 1;
			}
		}
		// update number of visible items per menu
		visibleItemCount = currentMenu == mainMenu ? 5 : currentMenu == recordMenu ? 5 : currentMenu == optionMenu ? 6 : currentMenu == creditsMenu ? 10 : 100;
		updateScrollWindow();
		clipFlags = -1;
		drawX = currentMenu[currentMenu.length - 2];
		drawY = currentMenu[currentMenu.length - 1];
	}

	private static void drawOverlay(final Graphics graphics, final int menuId, final int itemId) {
		int i = menuId;
		int j = itemId;
		final int id = i;
		if (j == 0x89F) {
			Graphics g = graphics;
			drawSelectableItem(g, 0x12, 6, 0x14, 300, 3, 4, 0);
		}
		if (id == 0x81A || id == 0x833 || id == 0x82E) {
			Graphics g = graphics;
			drawSelectableItem(g, 0x10, 7, 0x196, 300, 5, 6, 0x10);
		}
	}

	private static int getMenuY() {
		if (currentMenu == mainMenu) {
			return 196;
		}
		if (currentMenu == recordMenu) {
			return 213;
		}
		if (isScrollMenu(currentMenu)) {
			return 200;
		}
		return 213;
	}

	private static int getMenuHeight() {
		if (currentMenu == mainMenu) {
			return 190;
		}
		if (currentMenu == recordMenu) {
			return 180;
		}
		if (currentMenu == creditsMenu) {
			return 166;
		}
		if (currentMenu == optionMenu) {
			return 106;
		}
		return 160;
	}

	/**
	 * Besides answering, this resets the selection while paused3 is set: to item 1 on the shop
	 * menu, otherwise to 2. getMenuY calls it, so reading the menu position can move the cursor.
	 */
	private static boolean isScrollMenu(final int[] menu) {
		if (menu != menuP && menu != settingsMenu && menu != menuAA && menu != scoreMenu && menu != helpMenuY && menu != helpMenu2 && menu != aboutMenu && menu != shopMenuIdx && menu != toggleMenu && menu != inventoryMenu) {
			return false;
		}
		if (paused3) {
			if (currentMenu == shopMenuIdx) {
				currentPage2 = 1;
			} else {
				currentPage2 = 2;
			}
		}
		return true;
	}

	private static byte[] loadText(final int id) {
		if (id == 0x82C) {
			return concat2(readPage(id), readPage(InputHandler.soundOn ? 0x81F : 0x820));
		}
		if (id == 0x82B) {
			// hasAbout picks the two label pages in the opposite order from the other two toggles.
			return concat2(readPage(id), readPage(hasAbout ? 0x820 : 0x81F));
		}
		if (id == 0x82A) {
			return concat2(readPage(id), readPage(paused2 ? 0x81F : 0x820));
		}
		if (id == 0x86A) {
			// Stamps and saves progress before building the text, and the heading depends on
			// whether startTime is set. Any encoding failure falls back to the plain page.
			startTime2 = gameClock;
			saveProgress();
			try {
				String head;
				if (startTime != 0L) {
					final StringBuffer buf = new StringBuffer(new String(readPage(0x869), "UTF-8"));
					buf.append("\n");
					buf.append(new String(readPage(0x89B), "UTF-8")).append(" ")
							.append(formatText(formatTime(startTime))).append("\n");
					head = buf.toString();
				} else {
					final StringBuffer buf = new StringBuffer(new String(readPage(0xA14), "UTF-8"));
					buf.append("\n");
					head = buf.toString();
				}
				final StringBuffer buf = new StringBuffer(head);
				buf.append(new String(readPage(0x86A), "UTF-8"));
				return buf.toString().getBytes("UTF-8");
			} catch (final Exception exc) {
			}
		}
		return readPage(id);
	}

	private static void refreshSoftKeys() {
		drawX = currentMenu[currentMenu.length - 2];
		drawY = currentMenu[currentMenu.length - 1];
		if (currentPage2 != -1 && (currentMenu[currentPage2] & 0x10000) != 0) {
			// 0x834 re-runs the selected item, so a disabled selection turns that soft key into
			// 0x803, which the input loop ignores.
			if (drawX == 0x834) {
				drawX = 0x803;
			}
			if (drawY == 0x834) {
				drawY = 0x803;
			}
		}
	}

	/**
	 * Centers the selection in a window of visibleItemCount rows by counting up to half the shown
	 * items above and below it, and a shortfall below shifts the window up. With 5 rows and items
	 * 1..10 all shown, selecting 6 gives a first row of 4 and selecting 10 gives 6.
	 */
	private static void updateScrollWindow() {
		final int half = visibleItemCount / 2;
		if (itemCount2 > visibleItemCount) {
			int prev = 0;
			int i;
			for (i = currentPage2 - 1; i > 0 && prev < half; i--) {
				if ((currentMenu[i] & 0x20000) == 0) {
					prev++;
				}
			}
			i++;
			int next = 0;
			// With an odd row count the selected item takes its own row, so counting below starts
			// after it. With an even count it counts as one of the lower half.
			final int offset = visibleItemCount % 2;
			for (int j = currentPage2 + offset; j <= currentMenu.length - 3 && next < half; j++) {
				if ((currentMenu[j] & 0x20000) == 0) {
					next++;
				}
			}
			final int furthest = i - (half - next);
			if (furthest != firstVisibleItem) {
				firstVisibleItem = furthest;
			}
		} else {
			firstVisibleItem = 1;
		}
	}

	private static void updateGame3() {
		// A pending action runs the selected item when alertLevel runs out, or at once while
		// inputReady is false. handleAction sets inputReady on return, so this repeats every frame
		// only while that item is disabled.
		if (alertLevel > 0 || !inputReady) {
			alertLevel = (int) (alertLevel - frameDelta2);
			if (alertLevel <= 0 || !inputReady) {
				handleAction(currentMenu[currentPage2]);
			}
			return;
		}
		if (cheatTimer > 0) {
			cheatTimer--;
		}
		if (cheatTimerB > 0) {
			cheatTimerB--;
		}
		// secret key sequences on the main menu
		if (currentMenu == mainMenu) {
			// Each frame's keys either advance sequence A and restart B, or advance B and restart
			// A, or, if some other key is down, restart A only. Positions return to 0 on
			// completion, so they always index within the tables.
			if ((cursorY & keySeqA[keySeqAPos]) != 0) {
				keySeqAPos++;
				keySeqBPos = 0;
				if (keySeqAPos == keySeqA.length) {
					cheatToggle = !cheatToggle;
					keySeqAPos = 0;
					cheatTimer = 60;
				}
			} else if ((cursorY & keySeqB[keySeqBPos]) != 0) {
				keySeqBPos++;
				keySeqAPos = 0;
				if (keySeqBPos == keySeqB.length) {
					// Completing sequence B marks every entry collected and sets every counter to
					// 10, the same as action 0x8D4.
					for (int e = 0; e < collected.length; e++) {
						collected[e] = true;
					}
					for (int e = 0; e < counters.length; e++) {
						counters[e] = 10;
					}
					keySeqBPos = 0;
					cheatTimerB = 60;
				}
			} else if (cursorY != 0) {
				keySeqAPos = 0;
			}
		}
		final int oldCurrentPage = currentPage2;
		if (activeButton != null && Button.pressedIndex >= 0) {
			// map the pressed on-screen entry to a menu item, skipping hidden ones
			if (currentMenu == mainMenu || currentMenu == creditsMenu) {
				int viewCount = 1;
				int menuCount = currentMenu.length - 3;
				if (itemCount2 > visibleItemCount || currentMenu == creditsMenu) {
					if (currentMenu == mainMenu) {
						viewCount = firstVisibleItem;
					}
					menuCount = viewCount + Button.pressedIndex;
				}
				for (int n = viewCount; n <= menuCount; n++) {
					int info;
					if (((info = currentMenu[n]) & 0x20000) == 0 || itemCount2 <= visibleItemCount && currentMenu != creditsMenu) {
						continue;
					}
					menuCount++;
				}
				currentPage2 = menuCount;
			} else {
				currentPage2 = firstVisibleItem + Button.pressedIndex;
			}
		}
		if (currentMenu == gameOverMenuIdx) {
			// Thirty-five cells in rows of seven. Adding 28 or 34 modulo 35 steps by -7 or -1 with
			// wraparound, so UP from cell 3 lands on 31.
			if ((cursorY & 0x101) != 0) { // UP
				currentPage2 = (currentPage2 + 28) % 35;
			} else if ((cursorY & 0x4002) != 0) { // DOWN
				currentPage2 = (currentPage2 + 7) % 35;
			} else if ((cursorY & 0x404) != 0) { // LEFT
				currentPage2 = (currentPage2 + 34) % 35;
			} else if ((cursorY & 0x1008) != 0) { // RIGHT
				currentPage2 = (currentPage2 + 1) % 35;
			}
		} else {
			// Each of the first 14 weights moves by 2 per frame, rising to 12 for the selection
			// and falling toward 0 for the rest.
			for (int j = 0; j < 14; j++) {
				if (j != currentPage2 && cursorWeights[j] > 0) {
					cursorWeights[j] -= 2;
				} else if (j == currentPage2 && cursorWeights[j] < 12) {
					cursorWeights[j] += 2;
				}
			}
			if ((inputMask & 0x101) != 0) { // UP
				repaintFlags |= 0x2000;
				// A held UP or DOWN arms a move only while repeatTimer is negative. The move is
				// applied when the timer reaches 0, two frames later, so a held key moves at most
				// once every three frames.
				if (repeatTimer < 0) {
					scrollStep = -1;
					repeatTimer = 2;
				}
			} else if ((inputMask & 0x4002) != 0) { // DOWN
				repaintFlags |= 0x2000;
				if (repeatTimer < 0) {
					scrollStep = 1;
					repeatTimer = 2;
				}
			}
		}
		if ((inputMask & 0x100000) != 0) { // LSK
			if (drawX != 0x803) {
				handleAction(drawX);
			}
		} else if ((inputMask & 0x80000) != 0) { // RSK
			if (drawY != 0x803) {
				handleAction(drawY);
			}
		} else if ((inputMask & 0x810) != 0) { // CENTER
			clipFlags |= 0x20;
			if ((currentMenu[currentPage2] & 0x10000) == 0) {
				if (currentMenu == gameOverMenuIdx) {
					arrow = null;
					frameCounter = currentPage2;
					// The cell index is the stage number and its row is the level, so cell 23
					// gives level 3.
					level = currentPage2 / 7;
					inputReady = false;
					mode = 9;
					resetStage();
					setState(13);
				} else {
					handleAction(currentMenu[currentPage2]);
				}
			}
		}
		if (repeatTimer == 0) {
			if (scrollStep == 1) {
				// Steps one item and keeps going past flagged items, clamped to 1..length-3. At
				// either end the index stops changing, so the first and last items must not carry
				// these flags or the loop never ends.
				do {
					if (currentPage2 < currentMenu.length - 3) {
						currentPage2++;
					}
				} while ((currentMenu[currentPage2] & 0x1A0000) != 0);
				updateScrollWindow();
			} else if (scrollStep == -1) {
				do {
					if (currentPage2 > 1) {
						currentPage2--;
					}
				} while ((currentMenu[currentPage2] & 0x1A0000) != 0);
				updateScrollWindow();
			}
			if (oldCurrentPage != currentPage2) {
				fadeTimer = 5;
				clipFlags |= 0x20;
			}
		}
		if (repeatTimer >= 0) {
			repeatTimer--;
		}
		if (currentPage2 != oldCurrentPage) {
			confirmed = false;
		}
	}

	private static void handleAction(final int action) {
		if ((action & 0x10000) != 0) { // 0x10000 = disabled menu item
			return;
		}
		// Disabled actions have already returned without clearing confirmed or setting inputReady.
		final int id = action & 0xFFFF;
		confirmed = false;
		slideOffset = 0;
		switch (id) {
		case 0x801: {
			popScreen();
			messageBytes = null;
			if (currentMenu == gameOverMenuIdx) {
				saveProgress();
				try {
					loadSaveData(new StringBuffer(new String(readPage(0x89B), "UTF-8")).append(" ")
							.append(formatCount(1000000L, false, 0)).toString().getBytes("UTF-8"), false);
				} catch (final Exception ex) {
				}
			}
			break;
		}
		case 0x802:
		case 0x806:
		case 0x80C:
		case 0x80F:
		case 0x814:
		case 0x817:
		case 0x833: {
			if (currentMenu == optionMenu || currentMenu == recordMenu) {
				// Marks the return so the main menu does not restart its music. The inputReady
				// cleared here is set again when handleAction returns.
				menuRefresh = true;
				inputReady = false;
			}
			if (currentMenu == inventoryMenu && !finished || currentMenu == helpMenu2) {
				menuRefresh = true;
			}
			popScreen();
			break;
		}
		case 0x805: {
			if (mode == 9 && hasSubMenu) {
				difficulty3 = ammo;
			}
			saveProgress();
			commandState = 2;
			setState(1);
			break;
		}
		case 0x808: {
			paused2 = true;
			openMenu(toggleMenu);
			break;
		}
		case 0x809: {
			paused2 = false;
			openMenu(toggleMenu);
			break;
		}
		case 0x80B: {
			if (mode == 9 && hasSubMenu) {
				difficulty3 = ammo;
			}
			saveProgress();
			commandState = 1;
			setState(1);
			break;
		}
		case 0x80E: {
			difficulty3 = ammo;
			saveProgress();
			saveRequested = true;
			break;
		}
		case 0x813: {
			if (ammo > difficulty3) {
				ammo = difficulty3;
			}
			setState(13);
			menuStep = 10;
			break;
		}
		case 0x816: {
			clearProgress();
			writeOptions();
			openMenu(mainMenu);
			break;
		}
		case 0x818: {
			InputHandler.soundOn = true;
			writeOptions();
			setState(1);
			break;
		}
		case 0x819: {
			InputHandler.soundOn = false;
			writeOptions();
			setState(1);
			break;
		}
		case 0x81A: {
			if (!hasSubMenu) {
				loadLevel();
				setState(26);
				break;
			}
			openMenu(helpMenuY);
			break;
		}
		case 0x81C: {
			mode = 9;
			InputHandler.stop();
			arrow = null;
			// Stage 35 maps to level 4. Otherwise the level is the stage's row, capped at 7, so
			// stage 20 gives level 2.
			if (pendingLevel == 35) {
				level = 4;
			} else {
				level = pendingLevel / 7;
				if (level > 7) {
					level = 7;
				}
			}
			resetStage();
			frameCounter = pendingLevel;
			setState(13);
			break;
		}
		case 0x81D: {
			openMenu(recordMenu);
			break;
		}
		case 0x821: {
			// Pick a random stage up to the highest unlocked row and start timed play
			mode = 10;
			InputHandler.stop();
			// top ends as the highest of the first five counters above 0, and the row comes from
			// randomInt(top + 1). Column 4 in row 2 makes stage 18 and level 2.
			int top = 0;
			for (int e = 0; e < 5; e++) {
				if (counters[e] > 0) {
					top = e;
				}
			}
			final int stage = randomInt(6) + randomInt(top + 1) * 7;
			level = stage / 7;
			resetStage();
			frameCounter = stage;
			setState(13);
			break;
		}
		case 0x822: {
			startChapter(0, 0x822);
			break;
		}
		case 0x823: {
			startChapter(1, 0x823);
			break;
		}
		case 0x824: {
			openMenu(inventoryMenu);
			break;
		}
		case 0x827: {
			startChapter(2, 0x827);
			break;
		}
		case 0x828: {
			openMenu(aboutMenu);
			break;
		}
		case 0x829: {
			popScreen();
			clipFlags = -1;
			if (InputHandler.soundOn) {
				InputHandler.play(fireKey, -1);
			}
			break;
		}
		case 0x82A: {
			paused2 = !paused2;
			saveProgress();
			break;
		}
		case 0x82B: {
			hasAbout = !hasAbout;
			saveProgress();
			break;
		}
		case 0x82C: {
			InputHandler.soundOn = !InputHandler.soundOn;
			saveProgress();
			if (InputHandler.soundOn) {
				if (currentMenu == recordMenu) {
					InputHandler.play(1, 1);
				} else {
					InputHandler.play(9, 1);
				}
			} else {
				InputHandler.stop();
			}
			break;
		}
		case 0x82E: {
			if (hasSubMenu) {
				openMenu(scoreMenu);
				break;
			}
			selectMenu(mainMenu, 1);
			setState(3);
			break;
		}
		case 0x834: {
			handleAction(currentMenu[currentPage2]);
			break;
		}
		case 0x841: {
			if (currentMenu == gameOverMenuIdx) {
				openMenu(helpMenu);
				break;
			}
			popScreen();
			break;
		}
		case 0x843: {
			openMenu(settingsMenu);
			break;
		}
		case 0x86B: {
			// In mode 9, difficulty3 takes ammo, falling back to 3 when ammo is 0 or less.
			if (mode == 9) {
				if (ammo <= 0) {
					difficulty3 = 3;
				} else {
					difficulty3 = ammo;
				}
			}
			// Progress is saved with a fresh startTime2 both before loading the stage and after
			// the state change.
			startTime2 = gameClock;
			saveProgress();
			resetStage();
			loadLevel(frameCounter);
			if (mode == 10) {
				setState(14);
			} else {
				setState(16);
			}
			startTime2 = gameClock;
			saveProgress();
			break;
		}
		case 0x86C: {
			if (mode == 9) {
				if (ammo <= 0) {
					difficulty3 = 3;
				} else {
					difficulty3 = ammo;
				}
			}
			startTime2 = gameClock;
			setState(1);
			saveProgress();
			break;
		}
		case 0x8D4: {
			// unlock everything
			for (int e = 0; e < collected.length; e++) {
				collected[e] = true;
			}
			for (int e = 0; e < counters.length; e++) {
				counters[e] = 10;
			}
			startTime2 = 50000000L;
			saveProgress();
			openMenu(gameOverMenuIdx);
			break;
		}
		case 0x968: {
			mode = 3;
			InputHandler.stop();
			int difficulty = randomInt(4);
			// A result of 4 is remapped to level 7, and frameCounter starts at the first stage of
			// that row.
			if (difficulty == 4) {
				difficulty = 7;
			}
			level = difficulty;
			resetStage();
			frameCounter = difficulty * 7;
			setState(13);
			break;
		}
		case 0x969: {
			mode = 0;
			InputHandler.stop();
			int difficulty = randomInt(4);
			if (difficulty == 4) {
				difficulty = 7;
			}
			level = difficulty;
			frameCounter = difficulty * 7;
			resetStage();
			setState(13);
			break;
		}
		case 0x96A: {
			openMenu(optionMenu);
			break;
		}
		case 0x96C: {
			mode = 1;
			InputHandler.stop();
			int difficulty = randomInt(4);
			if (difficulty == 4) {
				difficulty = 7;
			}
			level = difficulty;
			frameCounter = difficulty * 7;
			resetStage();
			setState(13);
			break;
		}
		case 0x96D: {
			mode = 2;
			InputHandler.stop();
			int difficulty = randomInt(4);
			if (difficulty == 4) {
				difficulty = 7;
			}
			level = difficulty;
			frameCounter = difficulty * 7;
			resetStage();
			setState(13);
			break;
		}
		case 0x96E: {
			mode = 5;
			InputHandler.stop();
			int difficulty = randomInt(4);
			if (difficulty == 4) {
				difficulty = 7;
			}
			level = difficulty;
			frameCounter = difficulty * 7;
			resetStage();
			setState(13);
			break;
		}
		case 0x9DD: {
			level = 0;
			openMenu(helpMenu2);
			break;
		}
		case 0x9E0: {
			hasAbout = false;
			loadLevel();
			setMode(8);
			setState(26);
			break;
		}
		case 0x9E1: {
			hasAbout = true;
			loadLevel();
			inMenu = true;
			setMode(8);
			setState(26);
			break;
		}
		case 0x9E5: {
			resetView();
			prepareView();
			setState(29);
			break;
		}
		case 0x9EA: {
			levelsSeen = true;
			if (true != false) {
				mode = 8;
				InputHandler.stop();
				int difficulty = randomInt(4);
				if (difficulty == 4) {
					difficulty = 7;
				}
				level = difficulty;
				resetStage();
				frameCounter = difficulty * 7;
				setState(13);
			}
			break;
		}
		default:
			break;
		}
		inputReady = true;
	}

}
