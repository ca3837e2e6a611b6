import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Updatable, Runnable {
	private static String version = "x.x.x";

	private static int stageBonus = 0;

	private static int bonusDelta = 0;

	private static int phase = 0;
	private static boolean gameWon = false;

	private static int actionTimer = 0;

	private static int actionTimerMax = 0;

	private static boolean running = true;

	private static long startTime;

	private static int coins;

	private static byte[] resourceBytes;

	private static boolean[] blockedSlots;

	private static boolean[] collected;

	private static boolean[] typeCollected;

	private static Random random;

	private static Camera camera;

	static boolean paused;

	private static int currentPage;

	private static int bestScore;

	static int frameCounter;

	private static int pendingLevel;

	static Player[] actors;

	static Sprite[] sprites;

	private static Sprite[] fonts;

	private static Sprite currentSprite;

	private static int progressLevel;

	static Actor[] enemies;

	static int enemyCount;

	private static byte ammo;

	private static byte difficulty3;

	static byte mode;

	private static boolean paused2;

	private static long gameClock;

	private static long startTime2;

	private static long savedClock;

	static boolean levelStarted;

	private static long stateStartTime;

	private static boolean gameOver;

	static byte playerCount;

	private static int cursorY;

	private static int inputMask;

	static int keyFlags;

	private static int repaintFlags;

	private static int lastBulletTime;

	private static short[] counters;

	private static int frameIndex;

	private static int[] columnY;

	private static int[] gridY;

	private static int[] offsets3;

	private static long[] scores;

	private static int dropCount;

	private static long autosaveTimer;

	private static long segmentStart;

	private static int cropTop;

	static long idleTime;

	private static boolean bossActive;

	private static int dialogIndex;

	private static int fireKey;

	private static int[] heights2;

	private static int itemCount;

	private static boolean keyPressed;

	private static Effect[] explosions;

	private static int giftCount;

	private static int[] slotX;

	private static int[] slotY;

	private static Effect[] shots;

	private static int shotCount;

	static int cooldown;

	private static boolean facingLeft;

	private static int[] stepSizes;

	private static int[] offsets;

	private static int[] loadedPages;

	private static byte[][] pageBlocks;

	private static int[] pageCounts;

	private static int[][] pageOffsets;

	private static byte[][] pageBuffers;

	static int chapter;

	static int gameState;

	private static int ticks;

	private static int blinkTimer;

	private static int bonusCount;

	private static int yMin;

	private static int yMax;

	private static int bossPhase;

	private static int lastLevel;

	private static int deathPhase;

	static int level;

	static int cameraShift;

	private static boolean blinkOn;

	private static long blinkStamp;

	private static int menuStep;

	private static int commandState;

	private static int lastScore;

	private static boolean inMenu;

	private static int[] mainMenu;

	private static int[] currentMenu;

	private static boolean inputReady;

	private static int menuIndex;

	private static int drawX;

	private static int drawY;

	private static boolean confirmed;

	private static int scrollX;

	private static byte[] cardImageData;

	private static int clickCount;

	private static int clickTarget;

	private static Image arrow;

	private static void updateEffects() {
		for (int i = 0; i < shotCount; i++) {
			if (shots[i] != null) {
				shots[i].step();
				// Finished effect: replace it with the last one
				if (shots[i].life == 0) {
					shotCount--;
					shots[i] = shots[shotCount];
					shots[shotCount] = null;
					// Step back so the effect just moved into slot i is also stepped this pass; it
					// came from the end of the list, past i, so it has not been stepped yet. Order
					// is not kept.
					i--;
				}
			}
		}
	}
	
	private static void renderOverlay(Graphics g) {
		if (!paused) {
			return;
		}
		camera.paint(g);
	}

	private static void updatePlayers() {
		if (actors[2] != null) {
			// Bit 0x20 on the player spawns a new enemy at the centre, x 54528, and puts player
			// and actor 0 back there.
			if ((actors[2].state & 0x20) != 0) {
				enemies[enemyCount] = new Actor(54528, 70912, computeScrollOffset() / 3, computeScrollOffset(), (byte) 0);
				enemies[enemyCount].active = true;
				enemies[enemyCount].target = actors[0];
				playerCount++;
				enemyCount++;
				actors[2].state = 1;
				actors[2].x = 54528;
				actors[0].x = 54528;
			}
			for (int i = 2; i < 4; i++) {
				if (actors[i] != null) {
					actors[i].step();
				}
			}
			if (levelStarted) {
				if (cooldown <= 0 && enemyCount > 0) {
					// Keep the player lined up with the first enemy, inside the play field
					if (actors[2].state != 32) {
						int fireX = actors[2].x + offsets[0];
						if (facingLeft) {
							fireX = actors[2].x - offsets[0];
						}
						// A 512-unit dead zone on each side stops the player from jittering when
						// it is almost aligned.
						if (fireX - enemies[0].x > 512) {
							actors[2].x -= stepSizes[0];
							actors[2].dir = -1;
						} else if (fireX - enemies[0].x < -512) {
							actors[2].x += stepSizes[0];
							actors[2].dir = 1;
						}
						// This keeps the whole width of the player between 25088 and 83968.
						if (actors[2].x - (actors[2].size >> 1) < 25088) {
							actors[2].x = 25088 + (actors[2].size >> 1);
							actors[2].dir = 0;
						} else if (actors[2].x + (actors[2].size >> 1) > 83968) {
							actors[2].x = 83968 - (actors[2].size >> 1);
							actors[2].dir = 0;
						}
					}
					if (actors[3] != null) {
						actors[3].x = actors[2].x;
						actors[3].dir = actors[2].dir;
					}
				} else {
					cooldown--;
				}
			}
			if (enemyCount > 0) {
				for (int i = 0; i < enemyCount; i++) {
					if (enemies[i].health <= 0) {
						for (int j = 2; j < 4; j++) {
							if (actors[j] != null && enemies[i].canHit[j]
									&& enemies[i].tryHit(actors[j], (enemies[i].x - actors[j].x << 1) * enemies[i].speed / actors[j].size, false)) {
								actors[j].hit = true;
								actors[j].anim = 3;
								actors[j].timer = -1;
							}
						}
					}
				}
			}
		}
		if (enemyCount > 0) {
			for (int i = 0; i < enemyCount; i++) {
				// Enemies whose bottom edge is above 11008 are dropped by moving the last one into
				// their slot. i is stepped back so that moved enemy is checked too.
				if (enemies[i].y + enemies[i].height < 11008) {
					if (--enemyCount > 0) {
						enemies[i] = enemies[enemyCount];
						i--;
					}
					// When the count reaches 0 this clears slot 0, the one just removed.
					enemies[enemyCount] = null;
				}
			}
			if (enemyCount == 0) {
				levelStarted = false;
				bestScore++;
				repaintFlags = 336;
				actors[2].setAction(32);
				return;
			}
		} else {
			levelStarted = false;
			if ((actors[2].state & 0x20) != 0) {
				for (int i = 0; i < 2; i++) {
					if (actors[i] != null) {
						actors[i].x = 54528;
					}
				}
			} else if ((actors[0].state & 0x20) == 0) {
				actors[0].setAction(32);
				resetGame();
				repaintFlags = 336;
				if (currentPage >= 3) {
					deathPhase = 3;
				}
			}
		}
		// Three cleared waves end the stage.
		if (bestScore >= 3) {
			stateStartTime = 0L;
			phase = 0;
			setState(17);
		}
	}

	private static void renderPlayers(Graphics g) {
		// Draw user-controlled players
		for (int i = 2; i < 4; i++) {
			if (actors[i] != null) {
				actors[i].draw(g, true);
			}
		}
	}

	/**
	 * Parses a page file: one slot byte, a 32-bit little-endian entry count,
	 * the end offsets of the entries, then the packed entry data.
	 */
	private static void loadPageData(int pageNum, byte[] data) {
		pageBuffers[2] = data;
		
		if (loadedPages == null) {
			loadedPages = new int[3];
			for (int i = 0; i < 3; i++) {
				loadedPages[i] = -1;
			}
			pageBlocks = new byte[3][];
			pageOffsets = new int[3][];
			pageCounts = new int[3];
		}
		
		int len = 0;
		int ptr = 0;
		
		try {
			// The first byte picks the slot and must be 0 to 2, since every slot table has three
			// entries.
			len = pageBuffers[2][ptr++] & 255;
			
			pageCounts[len] = (pageBuffers[2][ptr++] & 255)
							+ ((pageBuffers[2][ptr++] & 255) << 8)
							+ ((pageBuffers[2][ptr++] & 255) << 16)
							+ ((pageBuffers[2][ptr++] & 255) << 24);
			

			// Capped at 1024 because readPage takes the entry index from only the low 10 bits.
			if (pageCounts[len] > 1024) {
				pageCounts[len] = 1024;
			}
			
			// Index 0 stays 0, so entry i spans offsets i to i+1 and the last offset is the total
			// data size. For example, bytes 01, 02 00 00 00, 05 00 00 00, 09 00 00 00 and then 9
			// data bytes give slot 1 with entry 0 at bytes 0–4 and entry 1 at bytes 5–8.
			pageOffsets[len] = new int[pageCounts[len] + 1];
			
			for (int i = 1; i < pageCounts[len] + 1; i++) {
				pageOffsets[len][i] = (pageBuffers[2][ptr++] & 255)
								+ ((pageBuffers[2][ptr++] & 255) << 8)
								+ ((pageBuffers[2][ptr++] & 255) << 16)
								+ ((pageBuffers[2][ptr++] & 255) << 24);
			}
			
			pageBlocks[len] = new byte[pageOffsets[len][pageCounts[len]]];
			System.arraycopy(pageBuffers[2], ptr, pageBlocks[len], 0, pageBlocks[len].length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		loadedPages[len] = len;
	}

	/**
	 * A null input counts as empty, and a new array is always returned, so two nulls give length
	 * 0.
	 */
	private static byte[] concat2(byte[] a, byte[] b) {
		int len1 = 0;
		int len2 = 0;
		if (a != null) {
			len1 = a.length;
		}
		if (b != null) {
			len2 = b.length;
		}
		byte[] result = new byte[len1 + len2];
		if (a != null) {
			System.arraycopy(a, 0, result, 0, len1);
		}
		if (b != null) {
			System.arraycopy(b, 0, result, len1, len2);
		}
		return result;
	}

	/** The upper bits select the page slot, the lower 10 bits the entry in it. */
	private static byte[] readPage(int pageNum) {
		int blockIdx = pageNum >> 10;
		int innerIdx = pageNum & 1023;
		// For example, 2051 is 2*1024+3, so it reads slot 2, entry 3.
		int size = pageOffsets[blockIdx][innerIdx + 1] - pageOffsets[blockIdx][innerIdx];
		// An empty entry returns null, not a zero-length array.
		if (size == 0) {
			return null;
		}
		byte[] result = new byte[size];
		System.arraycopy(pageBlocks[blockIdx], pageOffsets[blockIdx][innerIdx], result, 0, size);
		return result;
	}

	static void setState(int state) {
		// Re-entering the current state resets nothing.
		if (state == gameState) {
			return;
		}

		clearStack();

		int oldState = gameState;

		confirmed = false;
		gameState = state;
		inMenu = false;
		blinkOn = false;
		blinkStamp = 0L;
		lastBulletTime = -1;
		chapter = 0;
		autosaveTimer = 0L;

		// When the previous state left inputReady false (states 1 and 13 do), the new state starts
		// with chapter and autosaveTimer at 5000.
		if (!inputReady) {
			chapter = 5000;
			autosaveTimer = 5000L;
			inputReady = true;
		}

		switch (state) {
			case 1:
			case 13:
				InputHandler.reset();
				cropTop = -1;
				initMenu();
				autosaveTimer = 5000L;
				chapter = 1;
				inputReady = false;
				drawX = 2051;
				drawY = 2051;
				menuStep = -1;
				repaintFlags |= 0x3e;
				return;
			case 2:
				if (!InputHandler.isBound(1)) {
					InputHandler.reset();
					InputHandler.bind(1, 1);
				}
				break;
			case 3:
				if (currentMenu != null) {
					drawX = currentMenu[currentMenu.length - 2];
					drawY = currentMenu[currentMenu.length - 1];
				}
				if (currentMenu == mainMenu && oldState == 26) {
					inMenu = true;
					return;
				}
				break;
			case 6:
				autosaveTimer = 5000L;
				return;
			case 14:
				System.out.println("GAMESTATE.INGAME:");
				if (!InputHandler.isBound(fireKey)) {
					InputHandler.reset();
					InputHandler.bind(fireKey, -1);
				}
				segmentStart = System.currentTimeMillis();
				drawX = 2051;
				drawY = 2113;
				repaintFlags |= 0x10;
				return;
			case 15: {
				// The addition binds tighter than the shift, so this is (426 + width) << 8. A
				// width of 20 gives 446 * 256 = 114176.
				scrollX = 426 + arrow.getWidth() << 8;
				arrow.getWidth();
				// On failure slotSizes keeps whatever it held before, and the lines below still
				// read it.
				try {
					sprites[2].setFrame(3);
					Sprite.slotSizes = sprites[2].readCells(cardImageData, 414, 76);
				} catch (Exception e) {
				}
				clickCount = 0;
				// This rounds up to whole groups of nine: 18 gives 2 and 19 gives 3.
				clickTarget = Sprite.slotSizes[0] / 9 + 1;
				if (Sprite.slotSizes[0] % 9 == 0) {
					clickTarget--;
				}
				if (mode == 9) {
					if (frameCounter % 7 == 0) {
						drawX = 2074;
					} else {
						drawX = 2051;
					}
				} else if (mode != 9) {
					drawX = 2094;
				}
				drawY = 2117;
				return;
			}
			case 16:
				cameraShift = -76800;
				inputReady = true;
				drawX = 2051;
				drawY = 2101;
				return;
			case 17:
				InputHandler.reset();
				if (mode != 10) {
					InputHandler.bind(7, 1);
				}
				if (mode == 9) {
					difficulty3 = ammo;
				}
				drawX = 2051;
				drawY = 2101;
				ticks = 0;
				blinkTimer = -1;
				yMin = -87;
				yMax = 513;
				bonusCount = 2;
				stateStartTime = 0L;
				cursorY = 0;
				if (actors[0].x <= 54528) {
					return;
				}
				break;
			case 19:
				drawX = 2051;
				drawY = 2101;
				return;
			case 20:
			case 21:
				autosaveTimer = 5000L;
				chapter = 1;
				drawX = 2051;
				drawY = 2101;
				stageBonus = 0;
				if (!gameOver) {
					stageBonus += 17;
				}
				if (mode == 9) {
					if (bossActive) {
						if (blockedSlots[frameCounter]) {
							stageBonus += 45;
						}
					} else {
						stageBonus += 45;
					}
				} else {
					stageBonus += 23;
				}
				stateStartTime = System.currentTimeMillis();
				InputHandler.reset();
				return;
			case 24:
				confirmed = false;
				menuIndex = 0;
				return;
			case 25:
				drawX = 2051;
				drawY = 2051;
				return;
			case 26:
				initMenu();
				if (counters[0] == 0) {
					counters[0] = 1;
				}
				if ((oldState == 3 || oldState == 4) && currentMenu == mainMenu) {
					inMenu = true;
				}
				cropTop = -1;
				if (!InputHandler.isBound(2)) {
					InputHandler.reset();
					InputHandler.bind(2, -1);
					return;
				}
				break;
			case 27:
				repaintFlags |= 0x3e;
				menuIndex = 0;
				return;
			case 28:
				cropTop = -1;
				System.out.println(" GAMESTATE.SHOP:..");
				InputHandler.reset();
				if (!InputHandler.isBound(1)) {
					InputHandler.bind(1, -1);
					return;
				}
				break;
			case 29:
				return;
			default:
				break;
		}
	}

	private void updateGame() {
		idleTime = 0L;
		drawX = 2051;
		
		// Narrowing runs only while no blink is active. At ticks 10 and 20 the counter stops for
		// 12 frames while blinkTimer counts 11 down to -1, and bonusCount drops from 2 toward 0.
		// At tick 5, yMin is 63 and yMax is 663. yMin stops at 213 from tick 10 and yMax from tick
		// 20.
		if (blinkTimer == -1) {
			ticks++;
			yMin = 213 - (10 - ticks) * 30;
			if (yMin > 213) {
				yMin = 213;
			}
			yMax = 213 + (20 - ticks) * 30;
			if (yMax < 213) {
				yMax = 213;
			}
			if (ticks != 0 && ticks < 30 && ticks % 10 == 0) {
				blinkTimer = 11;
				bonusCount--;
			}
		} else {
			blinkTimer--;
		}
		
		// Actor 0 keeps walking until it passes 134656, and only then does the round end.
		if (actors != null && actors[0] != null && actors[0].x <= 134656) {
			if (actors != null && actors[0] != null) {
				actors[0].dir = 50000000;
				actors[0].step();
			}
		} else {
			// Mode 10 gives phase 3, mode 9 gives phase 0 and every other mode gives phase 4.
			if (mode == 10) {
				phase = 3;
			} else if (mode != 9) {
				phase = 4;
			} else {
				phase = 0;
			}
			switch (phase) {
				case 0:
					if ((cursorY & 0x80810) != 0) {
						endRound();
						setState(20);
						if (!gameOver) {
							addScore(2000 * (level + 1));
						}
						savedClock = startTime2;
						saveProgress();
					}
					break;
				case 3:
				case 4:
					endRound();
					onLevelCompleted();
					break;
				default:
					break;
			}
			stateStartTime = System.currentTimeMillis();
		}
		updateParticles();
		updateEffects();
	}

	private static void onLevelCompleted() {
		lastScore = randomInt(14);
		gameClock = startTime2;
		if (paused) {
			scores[16] += 1L;
		}
		if (bossActive) {
			blockedSlots[frameCounter] = true;
			typeCollected[frameCounter % 7] = true;
			bossActive = false;
		}
		if (dialogIndex > 0) {
			collected[dialogIndex - 1] = true;
			dialogIndex = 0;
		}
		if (phase == 3) {
			setState(1);
			inputReady = true;
		} else if (frameCounter < 35) {
			// This records the next playable level plus one, so level 9 (world 1, slot 2) raises
			// counters[1] to 4. The value 10 marks a cleared world.
			if (counters[frameCounter / 7] <= frameCounter % 7 + 1 && mode == 9) {
				counters[frameCounter / 7] = (short) (frameCounter % 7 + 2);
			}
			// Every seventh level ends a world
			if (frameCounter % 7 != 6 || frameCounter == 34) {
				if (mode != 9 && mode != 10) {
					// Outside modes 9 and 10, play restarts at level 1 instead of moving on.
					frameCounter = 1;
				} else {
					frameCounter++;
				}
				setState(13);
				menuStep = 10;
				if (frameCounter == 34) {
					counters[frameCounter / 7] = 10;
				}
			} else {
				if (progressLevel < 7) {
					pendingLevel = frameCounter + 1;
					saveProgress();
				}
				// The world's bonus phase is set only the first time it is cleared; a world
				// already at 10 gives -1.
				if (counters[frameCounter / 7] < 10) {
					bossPhase = frameCounter / 7;
				} else {
					bossPhase = -1;
				}
				counters[frameCounter / 7] = 10;
				switch (bossPhase) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						// Unlock the next world
						counters[bossPhase + 1] = 1;
						level++;
						break;
					case 7:
						gameWon = true;
						break;
					default:
						break;
				}
				if (bossPhase >= 4) {
					bossPhase = -1;
				}
				if (mode == 9) {
					setState(1);
					commandState = 1;
				}
			}
		} else if (frameCounter == 35) {
			gameWon = true;
			if (mode == 9) {
				setState(1);
				lastLevel = frameCounter;
				frameCounter = 0;
				level = 4;
				pendingLevel = 0;
				paused = false;
				difficulty3 = 3;
			}
		} else {
			setState(1);
			commandState = 1;
		}
		saveProgress();
	}

	private void tickGameplay() {
		int i;
		// The round ends when a flag bit is set or nothing is left. Each enemy still present
		// scores 1000. A gift code of 51 scores 1500 and sets the boss flag, a code above 51
		// selects dialog (code - 51) and scores 1500, and any other code scores 300.
		if ((cursorY & 0x80810) != 0 || enemyCount == 0 && itemCount == 0 && giftCount == 0) {
			if (enemyCount != 0) {
				addScore(enemyCount * 1000);
			}
			for (i = 0; i < giftCount; i++) {
				if (explosions[i].slotSizes[0] == 51) {
					bossActive = true;
					addScore(1500L);
				} else if (explosions[i].slotSizes[0] > 51) {
					dialogIndex = explosions[i].slotSizes[0] - 51;
					addScore(1500L);
				} else {
					addScore(300L);
				}
			}
			phase = 0;
			setState(17);
		}
		// Remove one remaining enemy every third tick
		for (i = enemyCount - 1; i >= 0; i--) {
			// At most one enemy is removed per call, taken from the end, and only on ticks where
			// chapter is a multiple of 3 above 1.
			if (enemies[i] == null || chapter % 3 != 0 || chapter <= 1) {
				continue;
			}
			enemies[i] = null;
			enemyCount--;
			addScore(1000L);
			break;
		}
		// Gifts go on ticks where chapter % 3 is 2, one tick after an enemy removal.
		for (i = giftCount - 1; i >= 0; i--) {
			if (explosions[i] == null || explosions[0].slotSizes[8] != 0 || chapter % 3 != 2) {
				continue;
			}
			if (explosions[i].slotSizes[0] == 51) {
				bossActive = true;
				addScore(1500L);
			} else if (explosions[i].slotSizes[0] > 51) {
				dialogIndex = explosions[i].slotSizes[0] - 51;
			} else {
				addScore(300L);
			}
			coins--;
			dropCount++;
			giftCount--;
			explosions[i] = null;
			break;
		}

		for (i = 0; i < enemyCount; i++) {
			if (enemies[i].active) {
				enemies[i].fire(i);
			}
		}

		if ((actors[0].state & 0x20) == 0) {
			if ((keyFlags & 0x404) != 0) {
				for (i = 0; i < 2; i++) {
					if (actors[i] != null) {
						actors[i].move(false);
					}
				}
			} else if ((keyFlags & 0x1008) != 0) {
				for (i = 0; i < 2; i++) {
					if (actors[i] != null) {
						actors[i].move(true);
					}
				}
			}
		}

		for (i = 0; i < 2; i++) {
			if (actors[i] != null) {
				actors[i].step();
			}
		}

		// Slow the enemies down over the first 20 ticks
		if (chapter <= 20) {
			for (i = 0; i < enemyCount; i++) {
				// The scaling compounds on every tick and truncates; chapter 10 halves the current
				// speed. At chapter 20 the speed is forced to 0.
				enemies[i].speed = enemies[i].speed * (20 - chapter) / 20;
				if (chapter >= 20) {
					enemies[i].speed = 0;
				}
				enemies[i].advance();
			}
		}

		updateGifts();
		updateParticles();
		updateEffects();
		updateNotices();
		updateBubbles();
		updateEnemies();
		updateDebris();
	}
}
