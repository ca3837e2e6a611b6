import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that drives the whole game as a state machine keyed by gameState. Nearly all state is in
 * static fields, so every instance shares it; only skipIntro belongs to the instance.
 */
public final class GameCanvas extends Canvas implements Updatable, Runnable
{
	private static String version = "x.x.x";
	private static int stateCounter = 0;
	private static int deltaMillis = 0;
	private static int auxCounter = 0;
	private static boolean specialEffectsEnabled = false;
	private static int respawnOffset = 0;
	private static int respawnSpeed = 0;
	private static boolean running = true;
	private static long lastScrollTime = 0L;
	private static int respawnTimer = 0;
	static int[] scaleSteps = {30, 36, 44, 54, 64, 72};
	private static long timePenalty;
	private static int totalCount;
	private static byte currentRating;
	private static byte[] stageThresholds;
	private static boolean[] collected;
	private static boolean[] blockedSlots;
	private static Random random;
	private static int speedUpCounter;
	private static Camera camera;
	static boolean demoMode;
	private static int menuSelection;
	private static int menuOffset;
	static int levelIndex;
	private static int savedLevelIndex;
	static Player[] actors;
	static Sprite[] sprites;
	private static Sprite[] fonts;
	private static Sprite fontSprite;
	private static int currentWorld;
	private static boolean loaded;
	static Actor[] enemies;
	static int enemyCount;
	static int spawnCount;
	private static byte lives;
	private static byte difficulty;
	static byte mode;
	private static boolean introEnabled;
	private static long lastScore;
	private static long score;
	private static int returnState;
	static boolean levelStarted;
	private static boolean dirty;
	private static long timeLeft;
	private static boolean gameOver;
	private static int pageIndex;
	private static byte lastLevelState;
	static byte ballsSpawned;
	static byte comboLevel;
	private static int pageCount;
	private static int[][] gridTable;
	private static Image splashImage;
	private static Image titleImage;
	private static int lastKey;
	private static int keysPressed;
	private static int keysReleased;
	static int keysHeld;
	private static InputStream dataStream;
	private static int chunkIndex;
	private static Image backImage;
	static Graphics bufferGraphics;
	static Image screenImage;
	private static Graphics mapGraphics;
	private static int repaintFlags;
	private static int hudFlags;
	private static int cooldown;
	private static int shownSecondDigit;
	private static int shownLives;
	private static int lastSecond;
	private static short[] worldProgress;
	private static byte[] statBuffer;
	private static short[] shortTable;
	private static byte[] arcTable;
	private static boolean settingToggle;
	private static int[] labelTable;
	private static int[] starsTable;
	private static int[] specialTable;
	private static int[] layerData;
	private static int[] extraTable;
	private static int roundTime;
	private static int accumulatedTime;
	private static long elapsedMillis;
	private static int levelTime;
	private static long stateTime;
	static long frameMillis;
	private static long segmentStart;
	private static int autoPauseTimer;
	private static int pendingSound;
	private static int pendingSoundArg;
	private static int pendingSoundDelay;
	static boolean alarmOn;
	private static int bubbleCount;
	static int[] chainTable;
	static boolean gameOverFlag;
	private static boolean autoFire;
	static long idleTime;
	private static short[][][] layers;
	static short sequenceId;
	static Effect[] effects;
	static int effectCount;
	static Bubble[] objects;
	static int objectCount;
	private static int maxCombo;
	private static int lethalHit;
	private static int combo;
	private static int musicId;
	static Sprite hudFont;
	static Effect[] groups;
	private static int[] slotTable;
	private static Image worldBackground;
	static boolean overlayActive;
	private static boolean keyPressed;
	private static int shotCooldown;
	private static Effect[] specialEffects;
	private static int specialEffectCount;
	private static int targetCount;
	static boolean effectTriggered;
	private static int[] colorTable;
	private static int[] offsetTable;
	private static Effect[] shots;
	private static int hitTimer;
	static int stateFrame;
	static int gameState;
	private static int introStep;
	private static long loadStartTime;
	private static int loadStage;
	private static int hurryTimer;
	private static int deathPhase;
	static byte phaseCounter;
	private static int pendingNotices;
	private static int[][] levelData;
	private static boolean[] achievements;
	private static Effect[] achievementEffects;
	private static String[] achievementLabels;
	private static boolean showHints;
	private static boolean hintsDisabled;
	private static int totalRating;
	private static int scrollOffset;
	private static boolean bonusWorldUnlocked;
	private static int animTick;
	static int selectedWorld;
	private boolean skipIntro = false;
	private static int loadStep;
	private static int bootMode;
	private static boolean loadingScreen;
	private static int tipIndex;
	static int[][] spriteFrames;
	static int[][] spriteDepth;
	private static int[][] tileCols;
	static int[][] worldTable;
	private static int[][] tileRows;
	static int[][] pathData;
	private static int[][] pathData2;
	private static int[][] pathMeta;
	static int[][] enemyPaths;
	private static int[][] stageTable;
	private static int randomPick;
	private static boolean returningToMenu;
	private static boolean cheatsEnabled;
	private static int[] mainMenu;
	private static int[] titleMenu;
	private static int blinkPhase;
	private static int[] extrasMenu;
	private static int[] resultsMenu;
	private static int[] pauseMenu;
	private static int[] optionsMenu;
	private static int fadeTimer;
	private static int[] currentMenu;
	private static boolean menuRefresh;
	private static boolean levelLoaded;
	private static int statusText;
	private static int statusValue;
	private static int shownStatusText;
	private static int shownStatusValue;
	private static boolean worldInfoReady;
	private static boolean listDrawn;
	private static int cursorRow;
	private static int rowCount;
	private static int bonusPosition;
	private static byte[] briefingData;
	private static Image worldMapImage;
	private static byte[] pendingSaveData;
	private static boolean dataReady;
	private static int bonusStage;
	private static int bonusScore;
	private static int bonusHits;
	private static int bonusMisses;
	private static int bonusTimer;
	private static int pointerY;
	private static int pointerAction;
	private static int pointerX;
	private static int lastKeyCode;

	/**
	 * Advances one frame of the current state. The pointer fields are cleared at the end of every
	 * call, even when a handler throws, so a tap is seen in at most one frame.
	 */
	private synchronized void stepFrame()
	{
		// Keeps lives at 99 or below whatever raised it during the previous frame.
		if (lives > 99)
		{
			lives = 99;
		}

		// stateFrame 0 marks the first frame of a state. The timer is reset here, and the
		// increment below means handlers see stateFrame 1 on that frame.
		if (stateFrame == 0)
		{
			stateTime = 0L;
		}

		stateTime += frameMillis;
		stateFrame++;

		// Blink cycle of 500 ms. 0-149 ms gives 0, 150-249 gives -1, 250-399 gives -2, and 400-499
		// gives -1. At a stateTime of 1320 the tick is 320, so the phase is -2.
		int phaseTick = (int)(stateTime % 500L);

		if (phaseTick < 150)
		{
			blinkPhase = 0;
		}
		else if (phaseTick >= 250 && phaseTick < 400)
		{
			blinkPhase = -2;
		}
		else
		{
			blinkPhase = -1;
		}

		// delayed sound request
		if (pendingSound != -1)
		{
			// The delay counts frames and must be set to 1 or more. The pre-decrement means a
			// delay of 0 or less never reaches 0 here.
			if (--pendingSoundDelay == 0)
			{
				InputHandler.play(pendingSound, pendingSoundArg);
				pendingSound = -1;
			}
		}

		// Any exception in a state handler ends the frame here without being reported. The rest of
		// that handler is skipped for this frame, and the same step may run again on the next one.
		try
		{
			switch (gameState)
			{
			case 0:
				{
					switch (stateFrame)
					{
					case 1:
						sprites = new Sprite[103];
						openResource("/4");
						loadSprite(1, 0);

						InputHandler.ready = false;
						InputHandler.load(11);

						// getAppProperty returns null when the descriptor has no MIDlet-Version
						// entry.
						version = ((MIDlet)GloftBB3U.instance).getAppProperty("MIDlet-Version");
						break;
					case 4:
						openResource("/2");
						loadSprite(2, 0);
						loadSprite(3, 1);

						Sprite.setPalette(Sprite.decodePalette(readResource(2)));
						break;
					case 6:
						{
							openResource("/9");
							byte[] data = readResource(1);
							int index = 4;
							int count;
							// Skips a 4-byte header and reads 16-bit little-endian pairs. A
							// trailing odd byte is ignored, so a 10-byte resource gives 3 entries.
							shortTable = new short[count = (data.length - 4) / 2];

							for (int i = 0; i < count; ++i)
							{
								// Low byte comes first; bytes 0x34, 0x12 give 0x1234. The short
								// cast makes values of 0x8000 and above negative.
								shortTable[i] = (short)((data[index++] & 255) + ((data[index++] & 255) << 8));
							}

							byte[] data2 = readResource(0);
							int index2 = 4;
							int count2;
							// The arc table is the same resource layout as bytes: everything after
							// the 4-byte header, unchanged.
							arcTable = new byte[count2 = data2.length - 4];

							for (int i = 0; i < count2; ++i)
							{
								arcTable[i] = data2[index2++];
							}

							setMode(10);
							break;
						}
					case 7:
						collected = new boolean[100];

						for (int i = 0; i < collected.length; ++i)
						{
							collected[i] = false;
						}

						blockedSlots = new boolean[40];

						for (int i = 0; i < blockedSlots.length; ++i)
						{
							blockedSlots[i] = false;
						}

						difficulty = 3;
						pendingNotices = 0;
						showHints = true;

						levelData = new int[10][];

						achievements = new boolean[51];
						achievementEffects = new Effect[51];
						achievementLabels = new String[51];

						for (int i = 0; i < 51; ++i)
						{
							achievements[i] = false;
							achievementEffects[i] = null;
							achievementLabels[i] = null;
						}

						statBuffer = new byte[18];

						resetStatistics();
						loadProgress();

						openResource("/EN");
						loadPageData(2, readResource(2));
						closeResource();

						// The three-second splash timer starts from this frame, not from boot.
						loadStartTime = System.currentTimeMillis();
						loadStage = 5;
						break;
					case 8:
						fonts = new Sprite[8];
						openResource("/13");

						fonts[1] = createSprite(1, -1, true, true, false);
						fonts[2] = createSprite(2, -1, true, true, false);
						closeResource();
						break;
					case 9:
						// The splash is loaded only once and only for bootMode 0. A load failure
						// is ignored and leaves splashImage null.
						if (splashImage == null && bootMode == 0)
						{
							try
							{
								openResource("/5");
								byte[] data;
								splashImage = Image.createImage(data = readResource(0), 0, data.length);
								closeResource();
							}
							catch (Exception e)
							{
							}
						}

						break;
					default:
						break;
					}

					// leave the splash screen after three seconds
					if (loadStage == 5 && System.currentTimeMillis() - loadStartTime > 3000L)
					{
						setState(3);
						selectMenu(titleMenu, 2);

						InputHandler.busy = false;
						// The splash screen no longer needs the sprite loaded in the first boot
						// frame.
						sprites[1] = null;
					}

					break;
				}
			case 1:
				{
					// loadStep is incremented before the switch, so step 0 runs only if this state
					// was entered with loadStep at -1. Each step runs on its own frame. Once
					// loadStep reaches 15 it stays there, and step 15 leaves the state.
					if (loadStep != 15)
					{
						++loadStep;
					}

					switch (loadStep)
					{
					case 0:
						randomPick = randomInt(9);
						break;
					case 1:
						(extrasMenu = new int[37])[35] = 2074;
						extrasMenu[36] = 2100;

						releaseLevel();
						sprites[100] = null;
						worldBackground = null;

						screenImage = null;
						mapGraphics = null;
						backImage = null;
						bufferGraphics = null;
						sprites[68] = null;
						hudFont = null;

						sprites[56] = null;
						sprites[57] = null;
						sprites[19] = null;
						sprites[48] = null;
						sprites[80] = null;
						sprites[84] = null;
						sprites[65] = null;
						sprites[93] = null;
						sprites[54] = null;
						sprites[71] = null;
						sprites[62] = null;
						sprites[63] = null;
						sprites[58] = null;
						sprites[59] = null;
						sprites[60] = null;
						sprites[61] = null;
						sprites[74] = null;
						sprites[79] = null;
						sprites[78] = null;
						sprites[76] = null;
						sprites[49] = null;
						sprites[72] = null;
						sprites[16] = null;
						sprites[17] = null;
						sprites[50] = null;
						sprites[64] = null;
						sprites[80] = null;
						sprites[82] = null;
						sprites[98] = null;
						sprites[99] = null;
						sprites[92] = null;
						sprites[83] = null;
						sprites[86] = null;
						sprites[87] = null;
						sprites[88] = null;

						if (bootMode == 1)
						{
							setMode(8);
						}
						else
						{
							setMode(10);
						}

						System.gc();
						break;
					case 2:
						{
							worldMapImage = null;
							loadSounds();
							loadSounds();
							openResource("/14");
							int recordCount = 0;
							int pos = 0;
							int[][] counts = new int[15][2];
							byte[] data = readResource(1);

							// first pass: count records and their largest size per type
							while (pos < data.length)
							{
								int type;

								if ((type = data[pos++] & 255) == 9)
								{
									pos += 4;
								}

								int size = data[pos++] & 255;
								++counts[type][0];

								if (size > counts[type][1])
								{
									counts[type][1] = size;
								}

								// size counts 16-bit values, so it covers twice as many bytes; a
								// size of 3 skips 6 bytes.
								pos += size << 1;
								++recordCount;
							}

							int dataPos = 0;
							// Two extra columns per type-9 row hold the two values read before
							// that record's size byte, at indices 0 and 1.
							counts[9][1] += 2;

							spriteFrames = new int[counts[2][0]][counts[2][1]];
							spriteDepth = new int[counts[3][0]][counts[3][1]];
							tileCols = new int[counts[5][0]][counts[5][1]];
							worldTable = new int[counts[6][0]][counts[6][1]];
							tileRows = new int[counts[7][0]][counts[7][1]];
							pathData2 = new int[counts[9][0]][counts[9][1]];
							pathMeta = new int[counts[12][0]][counts[12][1]];
							enemyPaths = new int[counts[13][0]][counts[13][1]];
							stageTable = new int[counts[14][0]][counts[14][1]];

							// Row counters are reset so the second pass can use counts[type][0] as
							// the next row to fill.
							for (int type = 0; type < counts.length; ++type)
							{
								counts[type][0] = 0;
							}

							// second pass: fill the tables
							for (int rec = 0; rec < recordCount; ++rec)
							{
								int size;

								switch (data[dataPos++] & 255)
								{
								case 2:
									size = data[dataPos++] & 255;

									for (int i = 0; i < size; ++i)
									{
										// Values are stored sign-extended, so a pair with the high
										// bit set, such as 0xFF 0xFF, becomes -1.
										spriteFrames[counts[2][0]][i] = (short)((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
									}

									++counts[2][0];
									break;
								case 3:
									size = data[dataPos++] & 255;

									for (int i = 0; i < size; ++i)
									{
										spriteDepth[counts[3][0]][i] = (short)((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
									}

									++counts[3][0];
									break;
								case 5:
									size = data[dataPos++] & 255;

									for (int i = 0; i < size; ++i)
									{
										tileCols[counts[5][0]][i] = (short)((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
									}

									++counts[5][0];
									break;
								case 6:
									size = data[dataPos++] & 255;

									for (int i = 0; i < size; ++i)
									{
										worldTable[counts[6][0]][i] = (short)((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
									}

									++counts[6][0];
									break;
								case 7:
									size = data[dataPos++] & 255;

									for (int i = 0; i < size; ++i)
									{
										tileRows[counts[7][0]][i] = (short)((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
									}

									++counts[7][0];
									break;
								case 9:
									pathData2[counts[9][0]][0] = (short)((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
									pathData2[counts[9][0]][1] = (short)((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
									size = data[dataPos++] & 255;

									for (int i = 2; i < size; ++i)
									{
										pathData2[counts[9][0]][i] = (short)((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
									}

									++counts[9][0];
									break;
								case 10:
									size = data[dataPos++] & 255;

									for (int i = 0; i < size; ++i)
									{
										((int[])null)[i] = (short)((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
									}

									++counts[10][0];
									break;
								case 11:
									size = data[dataPos++] & 255;

									for (int i = 0; i < size; ++i)
									{
										((int[])null)[i] = (short)((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
									}

									++counts[11][0];
									break;
								case 12:
									size = data[dataPos++] & 255;

									for (int i = 0; i < size; ++i)
									{
										pathMeta[counts[12][0]][i] = (short)((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
									}

									++counts[12][0];
									break;
								case 13:
									size = data[dataPos++] & 255;

									for (int i = 0; i < size; ++i)
									{
										enemyPaths[counts[13][0]][i] = (short)((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
									}

									++counts[13][0];
									break;
								case 14:
									size = data[dataPos++] & 255;

									for (int i = 0; i < size; ++i)
									{
										stageTable[counts[14][0]][i] = (short)((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
									}

									++counts[14][0];
									break;
								default:
									break;
								}
							}

							// Takes columns 6 to 8 of every stageTable row, so each row needs at
							// least 9 values. Entry i comes from row i / 3, column 6 + i % 3;
							// entry 4 is row 1, column 7.
							stageThresholds = new byte[stageTable.length * 3];

							for (int i = 0; i < stageThresholds.length; ++i)
							{
								stageThresholds[i] = (byte)stageTable[i / 3][6 + i % 3];
							}

							// sort the thresholds ascending
							for (int i = stageThresholds.length - 1; i > 0; --i)
							{
								for (int i2 = 0; i2 < i; ++i2)
								{
									if (stageThresholds[i2] > stageThresholds[i2 + 1])
									{
										byte b = stageThresholds[i2];
										stageThresholds[i2] = stageThresholds[i2 + 1];
										stageThresholds[i2 + 1] = b;
									}
								}
							}

							openResource("/13");
							loadSprite(102, 4);

							fontSprite = sprites[102];
							break;
						}
					case 3:
						loadSprite(13, 0);
						sprites[11] = createSprite(3, -1, true, true, false);
						break;
					case 5:
						{
							openResource("/11");
							loadSprite(16, 26);
							loadSprite(17, 27);
							loadSprite(18, 28);
							break;
						}
					case 8:
						{
							openResource("/10");
							loadSprite(43, 20);
							loadSprite(44, 21);
							break;
						}
					case 10:
						closeResource();
						break;
					case 12:
						try
						{
							openResource("/6");
							byte[] data;
							titleImage = Image.createImage(data = readResource(0), 0, data.length);
							closeResource();
						}
						catch (Exception e)
						{
						}
						break;
					case 14:
						switch (bootMode)
						{
						case 1:
						case 2:
						case 3:
							releaseSounds();
							loadSounds();
							break;
						default:
							break;
						}

						break;
					case 15:
						switch (bootMode)
						{
						case 0:
							bootMode = 2;
							break;
						case 2:
							menuRefresh = true;
							selectMenu(mainMenu, 1);

							// shots is allocated only here, and other code checks it for null
							// before updating effects.
							if (specialEffectsEnabled)
							{
								shots = new Effect[5];
								openResource("/11");
								loadSprite(64, 7);
								sprites[64].cacheFrames(0, 0, -1, -1);
								closeResource();
							}
							break;
						default:
							break;
						}

						setState(2);
						levelLoaded = false;
						break;
					default:
						break;
					}

					break;
				}
			case 2:
				processCommand();
				break;
			case 3:
				++fadeTimer;

				// The returning flag acts only on the first frame of the state.
				if (stateFrame <= 1 && returningToMenu)
				{
					setMode(10);
				}
				else
				{
					returningToMenu = false;
				}

				// Pending save data is applied on each frame it is set while the options menu is
				// not showing.
				if (currentMenu != optionsMenu && pendingSaveData != null)
				{
					loadSaveData(pendingSaveData, false);
				}

				updateMenu();
				break;
			case 6:
				if ((keysReleased & 1028) != 0)
				{
					// Keeps the cursor within 0 .. rowCount - 1; with rowCount 0, moving down
					// leaves it at -1.
					if (--cursorRow < 0)
					{
						cursorRow = 0;
					}

					listDrawn = false;
				}

				if ((keysReleased & 4104) != 0)
				{
					if (++cursorRow >= rowCount)
					{
						cursorRow = rowCount - 1;
					}

					listDrawn = false;
				}

				if ((keysReleased & 1048576) != 0)
				{
					menuRefresh = false;
					setState(3);
				}

				break;
			case 11:
				// Saves only on the first frame, and only when data is ready.
				if (stateFrame == 1 && dataReady)
				{
					dataReady = false;
					saveProgress();
				}

				// The screen stays for at least 5 frames, then closes on any key or after 100
				// frames.
				if (stateFrame >= 5 && (keysPressed != 0 || stateFrame > 100))
				{
					pendingSaveData = null;
					popScreen();
				}

				break;
			case 13:
				{
					// Same stepping as the boot loader: step 0 needs loadStep to start at -1, and
					// step 15 repeats every frame until the tip is dismissed.
					if (loadStep != 15)
					{
						++loadStep;
					}

					switch (loadStep)
					{
					case 0:
						tipIndex = randomInt(14);
						currentWorld = selectedWorld;
						skipIntro = false;
						splashImage = null;
						titleImage = null;
						loadingScreen = true;
						break;
					case 1:
						sprites[43] = null;
						sprites[44] = null;
						sprites[14] = null;

						for (int i = 0; i < 20; ++i)
						{
							sprites[i + 23] = null;
						}

						releaseMenuSprites();
						releaseSounds();
						sprites[64] = null;
						setMode(worldTable[selectedWorld][3]);
						loadingScreen = true;
						break;
					case 2:
						{
							openResource("/11");
							loadSprite(79, 17);
							loadSprite(74, 14);
							loadSprite(72, 13);
							loadSprite(16, 26);
							loadSprite(17, 27);
							loadSprite(54, 1);
							loadSprite(61, 5);
							break;
						}
					case 3:
						loadSprite(48, 0);
						loadSprite(19, 29);
						loadSprite(56, 3);
						loadSprite(57, 4);
						break;
					case 4:
						loadSprite(63, 6);
						break;
					case 5:
						loadSprite(68, 11);
						loadSprite(65, 8);
						loadSprite(66, 9);
						loadSprite(64, 7);
						loadSprite(67, 10);
						break;
					case 6:
						loadSprite(96, 23);
						closeResource();
						worldBackground = loadWorldBackground(currentWorld);
						break;
					case 7:
						{
							openResource("/11");
							loadSprite(71, 12);
							loadSprite(76, 15);
							loadSprite(78, 16);
							loadSprite(80, 18);
							loadSprite(82, 19);
							loadSprite(86, 20);
							loadSprite(87, 21);
							loadSprite(88, 22);
							break;
						}
					case 9:
						loadSprite(98, 24);
						loadSprite(99, 25);
						closeResource();
						loadSounds();
						break;
					case 11:
						loadLevel(levelIndex);
						break;
					case 14:
						if (mode != 10 && (mode != 9 || introEnabled))
						{
							int briefingId = -1;

							// Seven levels per world, and only positions 0, 3 and 6 can have a
							// briefing. Level 17 is position 3, so its id is 2418 +
							// (worldTable[selectedWorld][0] << 2) + 1.
							switch (levelIndex % 7)
							{
							case 0:
								if (mode != 9 && mode != 10)
								{
									briefingId = 2505 + (mode << 1);
								}
								else
								{
									briefingId = 2418 + (worldTable[selectedWorld][0] << 2);
								}
								break;
							case 3:
								briefingId = 2418 + (worldTable[selectedWorld][0] << 2) + 1;
								break;
							case 6:
								if (mode == 9)
								{
									briefingId = 2418 + (worldTable[selectedWorld][0] << 2) + 2;
									break;
								}

								if (selectedWorld == 0)
								{
									briefingId = 2505 + (mode << 1);
								}
								break;
							default:
								break;
							}

							skipIntro = true;

							if (briefingId >= 0)
							{
								briefingData = loadBriefing(briefingId);
								skipIntro = false;
							}

							// Level 35 never shows a briefing.
							if (levelIndex == 35)
							{
								skipIntro = true;
							}
						}
						else
						{
							skipIntro = true;
						}

						levelLoaded = true;
						System.gc();
						break;
					case 15:
						if (cheatsEnabled)
						{
							if ((keysPressed & 128) != 0 && --tipIndex < 0)
							{
								tipIndex = 13;
							}

							if ((keysPressed & 512) != 0 && ++tipIndex >= 14)
							{
								tipIndex = 0;
							}
						}

						// Any tip is dismissed on key release, or at once in mode 10.
						if (tipIndex >= 0 && ((keysReleased & 2064) != 0 || mode == 10))
						{
							tipIndex = -1;
						}

						if (tipIndex == -1)
						{
							loadingScreen = false;

							if (skipIntro)
							{
								if (mode == 10)
								{
									setState(14);
								}
								else
								{
									setState(16);
								}
							}
							else
							{
								returnState = 16;
								menuRefresh = true;

								if (worldMapImage == null)
								{
									loadWorldMap(worldTable[selectedWorld][0]);
								}

								setState(15);
							}

							InputHandler.play(musicId, -1);
						}
						break;
					default:
						break;
					}

					break;
				}
			case 14:
				{
					// While a layer sequence runs, the rest of the frame is skipped, including
					// timers, input and the clock.
					if (sequenceId >= 0)
					{
						updateLayer(sequenceId);
						break;
					}

					// The counter passes through 0 on exactly one frame and then stays at -1, so
					// it triggers the pause at most once.
					if (autoPauseTimer >= 0)
					{
						--autoPauseTimer;
					}

					if (cooldown > 0)
					{
						--cooldown;
					}

					if ((keysPressed & 1048576) != 0)
					{
						repaintFlags |= 16;

						if (mode != 8)
						{
							shiftSlots();
						}
					}

					if (cheatsEnabled && (keysPressed & 65536) != 0)
					{
						if (comboLevel < 10)
						{
							comboLevel = 10;
						}
						else
						{
							comboLevel = 0;
						}
					}

					if ((actors[0].flags & 8192) != 0 && shotCooldown == 0)
					{
						shiftSlots();
					}

					if ((keysReleased & 524288) != 0 || autoPauseTimer == 0)
					{
						boolean wasOpened;

						if (!canLaunch())
						{
							wasOpened = false;
						}
						else
						{
							pendingSound = -1;
							InputHandler.stop();
							sprites[2].setVariant(worldTable[selectedWorld][3]);
							sprites[3].setVariant(worldTable[selectedWorld][3]);

							openMenu(pauseMenu);
							setState(24);

							wasOpened = true;
						}

						if (wasOpened)
						{
							break;
						}
					}

					boolean noticeShown;

					// Queued notices move to state 27 and skip the rest of this frame.
					if (pendingNotices <= 0)
					{
						noticeShown = false;
					}
					else
					{
						setState(27);
						noticeShown = true;
					}

					if (!noticeShown)
					{
						if (cheatsEnabled)
						{
							if ((keysPressed & 131072) != 0)
							{
								setState(17);
							}

							if ((keysPressed & 512) != 0 && lives < 99)
							{
								++lives;
							}
							else if ((keysPressed & 32768) != 0)
							{
								addScore(1000000L);
							}
							else if ((keysPressed & 65536) != 0 && levelStarted)
							{
								lethalHit = 0;
							}
						}

						if (timeLeft < 0L)
						{
							// Flag 32 guards against running this death sequence twice while time
							// stays negative.
							if (mode == 3 && (actors[0].flags & 32) == 0)
							{
								actors[0].addFlag(32);
								resetGame();
								deathPhase = 3;
							}

							gameOver = true;
							timeLeft = 0L;
						}

						if (!levelStarted)
						{
							// The clock starts only on this key press, and segmentStart is set
							// here so the time spent waiting is not counted.
							if (!overlayActive && (keysPressed & 2064) != 0)
							{
								dirty = false;
								levelStarted = true;
								segmentStart = System.currentTimeMillis();
							}
						}
						else
						{
							long currentTimeMillis = System.currentTimeMillis();
							// Uses wall-clock time since the last frame, not frameMillis. timeLeft
							// is capped at 599000 ms, which is 9 minutes 59 seconds, after the
							// subtraction.
							deltaMillis = (int)(currentTimeMillis - segmentStart);

							if ((timeLeft -= (long)deltaMillis) > 599000L)
							{
								timeLeft = 599000L;
							}

							accumulatedTime += deltaMillis;
							elapsedMillis += (long)deltaMillis;
							segmentStart = currentTimeMillis;
						}

						// speed up the free balls every 128 frames
						if (currentWorld != 1 && ++speedUpCounter > 128)
						{
							// The short-circuit means speedUpCounter never advances in world 1.
							if (actors[0] != null)
							{
								for (int i = 0; i < enemyCount; ++i)
								{
									if (!enemies[i].held)
									{
										enemies[i].speed += 64;
									}
								}
							}

							speedUpCounter = 0;
						}

						if (combo > maxCombo)
						{
							maxCombo = combo;
						}

						// Free balls get a new maximum speed every frame; held balls keep theirs.
						for (int i = 0; i < enemyCount; ++i)
						{
							if (enemies[i] != null && !enemies[i].held)
							{
								enemies[i].maxSpeed = randomSpeed();
							}
						}

						// At 123456 ms this gives 123 seconds and a shown digit of 3.
						int seconds = (int)timeLeft / 1000;
						int secondDigit = seconds % 10;

						if (shownSecondDigit != secondDigit)
						{
							shownSecondDigit = secondDigit;
						}

						if (shownLives != lives)
						{
							shownLives = lives;
						}

						if (shownStatusText != statusText || shownStatusValue != statusValue)
						{
							hudFlags |= 16;
							shownStatusText = statusText;
							shownStatusValue = statusValue;
						}

						if (hitTimer > 0)
						{
							--hitTimer;
						}

						if ((actors[0].flags & 32) == 0)
						{
							if (mode != 0)
							{
								if ((keysHeld & 1028) != 0)
								{
									for (int i = 0; i < 2; ++i)
									{
										if (actors[i] != null)
										{
											actors[i].move(false);
										}
									}
								}
								else if ((keysHeld & 4104) != 0)
								{
									for (int i = 0; i < 2; ++i)
									{
										if (actors[i] != null)
										{
											actors[i].move(true);
										}
									}
								}
							}

							if (levelStarted && (keysPressed & 2064) != 0)
							{
								if (lastScrollTime == 0L)
								{
									lastScrollTime = System.currentTimeMillis();
								}

								boolean launched = false;

								for (int j = 0; j < enemyCount; ++j)
								{
									if (enemies[j].held)
									{
										launched = true;
										enemies[j].launch();
									}
								}

								if (!launched)
								{
									actors[0].fire();
								}
							}

							actors[0].update();

							if (levelStarted && (keysHeld & 2064) != 0)
							{
								actors[0].charge();
							}

							if (levelStarted && (keysReleased & 2064) != 0)
							{
								actors[0].release();
							}
						}
						else
						{
							hudFlags |= 80;
							chainTable[0] = 0;
							idleTime = 0L;

							// phaseCounter is a byte, so it equals 9 only once per reset unless it
							// wraps.
							if (++phaseCounter == 9)
							{
								if (deathPhase == 3)
								{
									InputHandler.stop();
									InputHandler.play(8, 1);

									setState(3);
									lastScore = score;
									selectMenu(resultsMenu, 1);

									timePenalty = 0L;

									// timePenalty is assigned inside the condition, so it stays 0
									// unless every earlier test passes. The penalty is 25000 +
									// 25000 * selectedWorld, capped at the score. In world 2 that
									// is 75000; with a score of 60000 the penalty becomes 60000
									// and the score drops to 0.
									if ((!demoMode || lives == 0) && mode == 9 && (timePenalty = 25000 + 25000 * selectedWorld) > score)
									{
										timePenalty = score;
									}

									score -= timePenalty;
									// Round and level times lose the same amount and are then
									// clamped at 0. The int casts assume the penalty fits in an
									// int.
									roundTime = (int)(roundTime - timePenalty);
									levelTime = (int)(levelTime - timePenalty);

									if (score < 0L)
									{
										score = 0L;
									}

									if (roundTime < 0)
									{
										roundTime = 0;
									}

									if (levelTime < 0)
									{
										levelTime = 0;
									}
								}
								else
								{
									// The enemies array must have room for index enemyCount.
									enemies[enemyCount] = new Actor(54528, 69376, randomSpeed() / 3, randomSpeed(), (byte)0);
									enemies[enemyCount].held = true;
									enemies[enemyCount].owner = actors[0];
									enemies[enemyCount].attach();
									++ballsSpawned;
									++enemyCount;
									actors[0].flags = 1;

									for (int i = 0; i < 2; ++i)
									{
										if (actors[i] != null)
										{
											actors[i].x = 54528;
										}
									}
								}

								actors[0].x = 54528;
								actors[0].state = 3;
							}
						}

						// Only held balls are moved here, so they follow the paddle.
						for (int i = 0; i < enemyCount; ++i)
						{
							if (enemies[i].held)
							{
								enemies[i].move(i);
								enemies[i].collide(i);
							}
						}

						for (int i = 0; i < 2; ++i)
						{
							if (actors[i] != null)
							{
								actors[i].postUpdate();
							}
						}

						updateParticles();
						updateEffects();

						if (mode == 8 && actors[0] != null && (actors[0].flags & 32) == 0)
						{
							boolean anyHeld = false;

							for (int j = 0; j < enemyCount; ++j)
							{
								if (enemies[j].held)
								{
									anyHeld = true;
								}
							}

							if (chainTable[0] == 0 && !anyHeld)
							{
								int pick;

								// Picks 4 and 5 add nothing.
								switch (pick = randomInt(6))
								{
								case 0:
									addToSlots(20);
									break;
								case 1:
									addToSlots(10);
									break;
								case 2:
									addToSlots(15);
									break;
								case 3:
									addToSlots(8);
									break;
								default:
									break;
								}
							}
						}

						if (autoFire && !gameOverFlag)
						{
							applyPowerUp();
						}

						if (idleTime > 0L && levelStarted)
						{
							if (chainTable[0] > 0)
							{
								statusText = 2532;
								idleTime -= frameMillis;
							}
							else
							{
								idleTime = 0L;
							}
						}
						else
						{
							statusText = 2051;

							if (!gameOverFlag)
							{
								shiftSlots();
							}
						}

						if (mode == 8)
						{
							statusText = 2051;
						}

						if (!overlayActive && levelStarted)
						{
							updateBubbles();
							updateGifts();

							if (groups != null)
							{
								for (int i = 0; i < groups.length; ++i)
								{
									if (groups[i] != null)
									{
										groups[i].tick();
									}
								}
							}

							if (pathData != null)
							{
								for (int i = 0; i < pathData.length; ++i)
								{
									stepPath(i);
								}
							}

							updateEnemies();
							updateDebris();
							effectTriggered = false;

							// Expired effects are removed by moving the last effect into the freed
							// slot, so the order of effects is not kept. The index is stepped back
							// to check the moved effect. For example, with 5 effects and slot 1
							// expiring, effects[1] takes effects[4], the count drops to 4 and slot
							// 1 is checked again.
							for (int i = 0; i < effectCount; ++i)
							{
								effects[i].update();

								if (effects[i].data[2] > 81920)
								{
									objects[effects[i].data[0]] = null;
									effects[i] = null;
									--effectCount;

									if (i < effectCount)
									{
										effects[i] = effects[effectCount];
										effects[effectCount] = null;
										--i;
									}
								}
							}

							if (effectTriggered)
							{
								showMessageById(2582, 5, 0, false, actors[0]);
							}
						}

						// Hints are added once; clearing showHints stops them from being added
						// again.
						if (!overlayActive && !hintsDisabled && showHints && enemies[0] != null)
						{
							showHints = false;
							addButton(98, 11, 230, 192, 0, null);
							addButton(98, 283 - (enemies[0].size >> 8), 230, 10 + (enemies[0].size >> 8), 1, null);
						}

						if (phaseCounter == 3)
						{
							for (int i = 0; i < effectCount; ++i)
							{
								if (effects[i].isFinished())
								{
									objects[effects[i].data[0]] = null;
									effects[i] = null;
									--effectCount;

									if (i < effectCount)
									{
										effects[i] = effects[effectCount];
										effects[effectCount] = null;
										--i;
									}
								}
							}
						}

						// all balls lost
						if (mode != 0 && mode != 5 && enemyCount == 0 && (actors[0].flags & 32) == 0)
						{
							// In demo mode, world 7 never loses a ball. Mode 3 takes 10 seconds
							// off instead of a life.
							if (demoMode)
							{
								if (currentWorld != 7)
								{
									actors[0].addFlag(32);
									resetGame();

									if (mode == 3)
									{
										if ((timeLeft -= 10000L) < 0L)
										{
											timeLeft = 0L;
										}
									}
									else
									{
										loseLife();
									}
								}
							}
							else
							{
								if (lethalHit != 0)
								{
									repaintFlags |= 2;

									if (mode == 3)
									{
										if ((timeLeft -= 10000L) <= 0L)
										{
											timeLeft = 0L;
										}
									}
									else
									{
										loseLife();
									}

									respawnTimer = 0;
									respawnOffset = randomSpeed();
									running = false;
									respawnSpeed = 1792;
									lastScrollTime = 0L;
								}

								gameOver = true;
								actors[0].flags &= ~27534;
								actors[0].addFlag(32);
								resetGame();
								levelStarted = false;
							}

							if (lives <= 0)
							{
								resetGame();
								deathPhase = 3;
							}

							if (mode == 3 && timeLeft <= 0L)
							{
								deathPhase = 3;
							}
						}

						// The level completes only when no targets remain and no special effect
						// with data[0] of 51 or more is pending. Demo mode and mode 2 force a
						// count of 5, so they never complete here and the hurry timer below is not
						// armed.
						if (!demoMode && mode != 2)
						{
							targetCount = 0;

							for (int i = 0; i < objectCount; ++i)
							{
								if (objects[i] != null && objects[i].isTarget)
								{
									++targetCount;
								}
							}

							if (targetCount == 0 && sequenceId < 0 && mode != 5)
							{
								boolean pending = false;

								for (int i = 0; i < specialEffectCount; ++i)
								{
									if (specialEffects[i] != null && specialEffects[i].data[0] >= 51)
									{
										pending = true;
									}
								}

								if (!pending)
								{
									setState(18);
								}
							}
						}
						else
						{
							targetCount = 5;
						}

						boolean anyHeld = false;

						for (int i = 0; i < enemyCount; ++i)
						{
							if (enemies[i].held)
							{
								anyHeld = true;
							}
						}

						// bubbleCount still holds the previous frame's count here, because it is
						// only recounted near the end of this frame. The alarm message is shown
						// only on the frame the alarm turns on.
						if (bubbleCount <= 5 && bubbleCount > 0)
						{
							if (!alarmOn)
							{
								showMessageById(2598, worldTable[selectedWorld][3], 1, true, actors[0]);
							}

							alarmOn = true;
						}
						else
						{
							alarmOn = false;
						}

						if (!actors[0].alarmShown)
						{
							actors[0].alarmShown = alarmOn;
						}

						// hurryTimer is armed once 3 or fewer targets remain. After 300 frames
						// with no held ball and no active chain it is disarmed again (-1).
						if (targetCount <= 3 && hurryTimer < 0 && layers == null && mode != 5)
						{
							hurryTimer = 0;
						}

						if (hurryTimer >= 0 && !anyHeld && chainTable[0] == 0 && chainTable[1] == 0 && targetCount > 0 && ++hurryTimer >= 300)
						{
							targetCount = 2;
							hurryTimer = -1;
						}

						if (demoMode)
						{
							camera.update();
						}

						if (mode == 5)
						{
							updatePlayers();
						}
						else if (mode == 0)
						{
							updateTutorial();
						}

						bubbleCount = 0;

						if (!overlayActive)
						{
							for (int i = 0; i < objectCount; ++i)
							{
								if (objects[i] != null)
								{
									objects[i].update();

									// Types 8 and 12 are not counted as bubbles for the alarm.
									if (objects[i].type != 8 && objects[i].type != 12)
									{
										++bubbleCount;
									}
								}
							}
						}

						if (groups != null)
						{
							for (int i = 0; i < groups.length; ++i)
							{
								if (groups[i] != null && groups[i].data[15] != 0)
								{
									groups[i].animate();
								}
							}
						}

						updateNotices();
					}

					break;
				}
			case 15:
				updateBriefing();
				break;
			case 16:
				if ((keysReleased & 526352) != 0)
				{
					setState(14);
				}

				break;
			case 17:
				updateDebugScreen();
				break;
			case 18:
				updateLevelComplete();
				break;
			case 20:
				updateHelp();
				break;
			case 21:
				updateAbout();
				break;
			case 24:
				updateMenu();
				break;
			case 25:
				if ((keysReleased & 2064) != 0)
				{
					selectMenu(mainMenu, 1);
					setState(3);
				}

				break;
			case 26:
				if (stateFrame <= 1 && returningToMenu)
				{
					if (currentMenu == mainMenu)
					{
						setMode(8);
					}

					loadMenuGraphics();
				}
				else
				{
					returningToMenu = false;
				}

				// The offset shrinks by half of frameMillis each frame, so 40 ms moves it by 20,
				// and it is clamped at 0 below.
				scrollOffset = (int)(scrollOffset - frameMillis / 2L);

				if (introStep >= 0)
				{
					// nextInt() % n can be negative, so stars spread up to n - 1 on either side of
					// the centre.
					int starX = 54528 + random.nextInt() % 29440;
					int starY = 38400 + random.nextInt() % 32896;

					if (stateFrame % 4 == 0)
					{
						spawnStar(starX, starY, randomInt(4), -1);
					}

					if (stateFrame % 10 == 0)
					{
						spawnStar(54528 + random.nextInt() % 29440, 38400 + random.nextInt() % 32896, randomInt(4), -2);
					}

					// The intro animation runs for 5 seconds of state time.
					if (gameState == 26 && stateTime > 5000L)
					{
						introStep = -1;
					}
				}

				// unlock the bonus world once the rating threshold is crossed
				if (introStep == -1 && gameState == 26 && collected != null && totalRating >= stageThresholds[0] && currentRating < stageThresholds[0] && !bonusWorldUnlocked)
				{
					introStep = -2;
					worldInfoReady = false;
					selectedWorld = 5;
					bonusWorldUnlocked = true;
				}

				if (shots != null)
				{
					updateEffects();
				}

				if (scrollOffset < 0)
				{
					scrollOffset = 0;
				}

				++animTick;

				if (introStep == -1)
				{
					// 50 and 56 are Canvas.KEY_NUM2 and KEY_NUM8. From the last world, next wraps
					// to 0. Otherwise stepping forward stops at the second-to-last world, so the
					// last world is reached only by stepping back from 0.
					if (lastKeyCode == 50 || (keysReleased & 257) != 0)
					{
						if (selectedWorld == Updatable.WORLDS.length - 1)
						{
							selectedWorld = 0;
						}
						else if (++selectedWorld >= Updatable.WORLDS.length - 1)
						{
							selectedWorld = Updatable.WORLDS.length - 2;
						}

						worldInfoReady = false;
						lastKeyCode = 0;
					}

					if (lastKeyCode == 56 || (keysReleased & 16386) != 0)
					{
						// On the last world, stepping back leaves the selection unchanged.
						if (selectedWorld == Updatable.WORLDS.length - 1)
						{
							selectedWorld = Updatable.WORLDS.length - 1;
						}
						else if (--selectedWorld < 0)
						{
							selectedWorld = Updatable.WORLDS.length - 1;
						}

						worldInfoReady = false;
						lastKeyCode = 0;
					}

					if ((keysReleased & 2064) != 0 || (keysReleased & 524288) != 0)
					{
						if (introStep == -2)
						{
							introStep = -1;
						}
						else if (worldProgress[selectedWorld] > 0)
						{
							if (selectedWorld == 5)
							{
								currentRating = (byte)computeRating();
								saveProgress();
								bonusHits = 0;
								bonusStage = 1;
								bonusScore = 0;
								bonusMisses = 0;
								bonusTimer = 0;
								loadWorldMap(0);
								loadSprite(44, 21);
								bonusPosition = 109056;
								repaintFlags = 16384;
								startBonusGame();
								setState(28);
							}
							else
							{
								menuRefresh = true;
								mode = 9;
								prepareLevel();

								// A saved level is resumed only if it belongs to the chosen world,
								// or is level 35. Otherwise play starts at the world's first
								// level; with 7 levels per world, saved level 16 belongs to world
								// 2.
								if (savedLevelIndex / 7 != selectedWorld && savedLevelIndex != 35)
								{
									resetLevelProgress();
									levelIndex = selectedWorld * 7;
								}
								else
								{
									levelIndex = savedLevelIndex;
								}

								setState(13);
							}
						}
					}

					if ((keysReleased & 1048576) != 0)
					{
						menuRefresh = true;
						int item;

						// Falls back to item 1 when the entry is not found.
						if ((item = findMenuItem(mainMenu, 2074)) <= 0)
						{
							item = 1;
						}

						selectMenu(mainMenu, item);
						releaseMenuSprites();
						setState(3);
						returningToMenu = true;
					}

					if (cheatsEnabled && (keysPressed & 131072) != 0)
					{
						selectMenu(extrasMenu, 1);
						setState(3);
					}

					break;
				}

				// During the intro, the selection follows introStep + 1 unless it is world 0.
				// Passing 4 selects world 5 and marks it as having progress.
				if (introStep >= 0)
				{
					if (selectedWorld > 0)
					{
						selectedWorld = introStep + 1;
					}

					if (selectedWorld > 4)
					{
						selectedWorld = 5;
						worldProgress[selectedWorld] = 1;
					}

					break;
				}

				if ((keysReleased & 2064) == 0 && (keysReleased & 524288) == 0 || introStep != -2)
				{
					break;
				}

				introStep = -1;
				break;
			case 27:
				updateAchievementScreen();
				break;
			case 28:
				updateBonusGame();
				break;
			case 29:
				updateBonusResults();
				break;
			default:
				break;
			}
		}
		catch (Exception e)
		{
		}

		// Pointer input lasts one frame; it is cleared even after an exception.
		pointerAction = 0;
		pointerX = -1;
		pointerY = -1;
	}
}
