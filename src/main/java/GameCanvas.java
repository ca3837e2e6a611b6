import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Shared game state, the key-code mapping and the helpers that read the resource stream.
public final class GameCanvas extends Canvas implements Updatable, Runnable {
	private static String version = "x.x.x";
	private static int stageBonus = 0;
	private static int deltaMillis = 0;
	private static int phase = 0;
	private static boolean specialEffectsEnabled = false;
	private static int actionTimer = 0;
	private static int actionTimerMax = 0;
	private static boolean running = true;
	private static long lastScrollTime = 0L;
	private static int effectLevel = 0;
	static int[] levelTargets = {30, 36, 44, 54, 64, 72};
	private static long timePenalty;
	private static int coins;
	private static byte shopRating;
	private static byte[] stageThresholds;
	private static boolean[] collected;
	private static boolean[] blockedSlots;
	private static boolean[] typeCollected;
	private static Random random;
	private static int speedUpCounter;
	private static Camera camera;
	static boolean keeperLevel;
	private static int currentPage;
	private static int bestScore;
	static int cameraX;
	static int levelIndex;
	private static int pendingLevel;
	static Player[] actors;
	static Sprite[] sprites;
	private static Sprite[] fonts;
	private static Sprite buttonSprite;
	private static int currentWorld;
	private static boolean pendingRestart;
	static long frameTime;
	static Actor[] balls;
	static Actor[] debris;
	static int ballCount;
	static int debrisCount;
	private static byte lives;
	private static byte storyLives;
	static byte mode;
	private static boolean introEnabled;
	private static long balance;
	private static long score;
	private static long levelEndScore;
	private static int returnState;
	static boolean levelStarted;
	private static boolean dirty;
	private static long timeLeft;
	private static long stateStartTime;
	private static boolean gameOver;
	private static int keyHoldCounter;
	private static byte lastLevelState;
	static byte playerCount;
	static byte comboLevel;
	private static byte goldStep;
	private static byte flashTimer;
	private static int animFrame;
	private static int[][] fileTables;
	private static Image frameImage;
	private static Image titleImage;
	static int[] scoreDigits;
	private static int prevKeyFlags;
	private static int keysPressed;
	private static int keysReleased;
	static int keysDown;
	private static int keysCleared;
	private static String lastResourceName;
	private static InputStream resourceStream;
	private static byte[] skipBuffer;
	private static int bytesRead;
	private static short chunkDataEnd;
	private static int[] chunkEntries;
	private static short chunkCount;
	private static short[] chunkOffsets;
	private static int currentChunk;
	private static int[][] colors;
	private static Image backImage;
	static Graphics graphicsContext;
	static Image screenImage;
	private static Graphics mapGraphics;
	private static int lastMapW;
	private static int lastMapH;
	private static int repaintFlags;
	private static int clipFlags;
	private static int cooldownA;
	private static int shownSecondDigit;
	private static int shownLives;
	private static int lastSecond;
	static int levelCount;
	static int baseScroll;
	private static short[] worldProgress;
	private static byte[] upgradeTiers;
	private static byte[] bannerData;
	private static short[] shortTable;
	private static byte[] arcTable;
	public static int sinScaled;
	public static int cosScaled;
	private static boolean aborted;
	private static int frameIndex;
	private static int collisionMask;
	private static int savedCollisionMask;
	private static int baseTileMask;
	private static int[] baseTileHits;
	private static int[] savedBaseTileHits;
	private static int[] layerMasks;
	private static int[][] layerHits;
	private static int[][] savedLayerHits;
	private static int effectMask;
	private static int[] effectHits;
	private static int[] savedEffectHits;
	private static int blockMask;
	private static int[] blockHits;
	private static int[] savedBlockHits;
	private static int edgeFlags;
	private static int savedEdgeFlags;
	private static int hitCount;
	private static int linkCount;
	private static boolean[] actorHits;
	private static boolean[] linked;
	private static int blockedCount;
	private static int flagTimer;
	private static boolean[] visitedFlags;
	private static boolean[] savedVisitedFlags;
	private static int freeze;
	private static int slotMask;
	private static int bounced;
	private static int pathEnd;
	private static int[] tileHits;
	private static int[] mergedHits;
	private static int[] sampleTiles;
	private static int[] sampleX;
	private static int[] sampleY;
	private static byte[] topLeftProbes;
	private static byte[] topRightProbes;
	private static byte[] bottomLeftProbes;
	private static byte[] bottomRightProbes;
	private static int[] probeOffsets;
	private static int[] closestPoint;
	private static long[] scores;
	static int roundTime;
	private static int goldCount;
	private static int energy;
	private static int accumulatedTime;
	private static long elapsedMillis;
	private static int keyState;
	static int roundHits;
	static int roundCatches;
	private static int dropCount;
	static int jumpTimer;
	private static int escapedCount;
	private static long bestTime;
	private static int bestMoves;
	private static int bestScoreValue;
	private static long bestLapTime;
	static long clockNow;
	private static long autosaveTimer;
	static long frameDelta;
	private static long lastFrameStart;
	private static long segmentStart;
	private static boolean frameDone;
	private static boolean saveRequested;
	private static int autoPauseTimer;
	private static int lastSelected;
	private static int pendingSoundArg;
	private static int pendingSoundDelay;
	// Written by hideNotify and showNotify on the phone's event thread and polled by run()'s loop,
	// which must see each change.
	private static volatile boolean suspended;
	private static long now;
	private static long lastPaint;
	static boolean alarmOn;
	private static int counter;
	static boolean scrolling;
	static boolean scrollStarted;
	private static boolean hasEffects;
	private static int maxLevel;
	static int[] chainTable;
	private static boolean levelFailed;
	static boolean gameOverFlag;
	private static boolean autoFire;
	private static boolean musicOn;
	static long timeLimitMs;
	static long idleTime;
	private static int frameLimit;
	private static short[][] mapTiles;
	private static short[][] rawMap;
	private static short[][][] layers;
	static short bonusTimer;
	private static short[][][] overlayLayers;
	static short[][][] doorLayers;
	static Effect[] effects;
	static int effectCount;
	static short[][] collisionMap;
	static short[][] baseTiles;
	static byte[] gfxData;
	static Block[] objects;
	static int objectCount;
	static boolean active;
	private static boolean bossActive;
	private static int dialogIndex;
	private static int lastMapX;
	private static int lastMapY;
	private static int mapState;
	private static int fireKey;
	private static int savedFlags;
	private static int hintLevel;
	private static int mapWidth;
	static int mapHeight;
	private static int layerCountA;
	private static int layerCountB;
	private static int[] spawnData;
	static Sprite hudFont;
	static Effect[] groups;
	private static int spriteCount;
	private static int[] giftPool;
	static int rebuildStage;
	static int rebuildColumn;
	private static Image worldBackground;
	private static boolean needsMapRedraw;
	static boolean revealing;
	static int revealRow;
	private static Effect[] bullets;
	private static int itemCount;
	private static int particleTimer;
	private static Effect[] sparks;
	private static int sparkCount;
	static long frameTime2;
	private static boolean keyPressed;
	private static Effect[] bubbles;
	private static int bubbleCount;
	private static Effect[] gifts;
	private static int giftCount;
	private static int aliveCount;
	static boolean effectTriggered;
	private static Effect[] messageEffects;
	private static int messageEffectCount;
	private static String[] queuedTexts;
	private static int[] queuedDisplays;
	private static int[] msgX;
	private static int[] queuedX;
	private static int[] queuedY;
	private static int[] queuedDirections;
	private static int messageCount;
	private static int messageSpacing;
	static int shownDuration;
	private static Effect[] shots;
	private static int shotCount;
	private static int[] spawnParams;
	private static int spawnIndex;
	private static int collectedCount;
	static int cooldown;
	private static boolean hitToggle;
	private static int[] stepSizes;
	static int[] hitTable;
	private static int[] offsets;
	private static int hitTimer;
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
	private static int difficulty;
	private static long loadStartTime;
	private static int loadStage;
	private static int selectedRow2;
	private static int hurryTimer;
	static int powerTier;
	static int maxBalls;
	static int startBalls;
	private static byte mode2;
	private static int dialogIndex2;
	private static int deathPhase;
	static byte phaseCounter;
	private static int pendingNotices;
	private static int[][] levelData;
	private static boolean[] achievements;
	private static Effect[] levelSprites;
	private static String[] achievementLabels;
	private static boolean hasHelp;
	private static boolean hintsDisabled;
	private static int totalRating;
	private static int cursorBase;
	private static int scrollOffset;
	private static boolean bonusWorldUnlocked;
	private static int animTick;
	static int selectedWorld;
	static int cameraShift;
	private static boolean blinkOn;
	private static long blinkStamp;
	private boolean exitRequested = false;
	private static boolean hasSubMenu;
	private static int achievementCounter;
	private static int[] palette;
	private static int[][] iconRects;
	private static int menuStep;
	private static int commandState;
	private static boolean hidden;
	private static int lastScore;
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
	private static int menuResult;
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
	private static int[] extrasMenu;
	private static int[] cheatMenu;
	private static int[] soundMenu;
	private static int blinkPhase;
	private static int repeatTimer;
	private static int[] cheatGridMenu;
	private static int[] optionsMenu;
	private static int[] resetMenu;
	private static int[] hintsMenu;
	private static int[] storyMenu;
	private static int[] gameOverMenu;
	private static int[] restartMenu;
	private static int[] quitMenu;
	private static int[] helpMenuY;
	private static int[] pauseMenu;
	private static int[] startMenu;
	private static int[] exitMenu;
	private static int fadeTimer;
	private static int scrollStep;
	private static int[] currentMenu;
	private static int selectedItem;
	private static int firstVisibleItem;
	private static int[] cursorWeights;
	private static int visibleItemCount;
	private static int menuItemCount;
	private static int alertLevel;
	private static boolean inputReady;
	private static int[] savedScreens;
	private static int[][] savedMenus;
	private static int[] savedPages;
	private static int stackDepth;
	private static boolean finished;
	private static boolean menuRefresh;
	private static int menuIndex;
	private static int drawX;
	private static int drawY;
	private static int shownStatusText;
	private static int shownStatusValue;
	private static int slideOffset;
	private static boolean confirmed;
	private static boolean listDrawn;
	private static int cursorRow;
	private static int cursorMax;
	private static int sortMode;
	private static int sortKeyA;
	private static int sortKeyB;
	private static int lastBulletTime;
	private static byte[] clickText;
	private static int clickCount;
	private static int clickTarget;
	private static Image arrow;
	private static byte bgIndex;
	private static byte[] messageBytes;
	private static boolean dataReady;
	private static int selectedRow;
	private static int selectedCol;
	private static int menuState;
	private static int exitFlag;
	private static int repeatInterval;
	private static int repeatCount;
	private static int[] rowCounts;
	private static int[][] levelGrid;
	private static int[] textIds;
	static int tierDuration;
	private static int currentLevel;
	private static int highlightedRow;
	private static int levelsDirty;
	private static int[] menuItemIds;
	private static Vector[] buttonGroups;
	private static int entryCount;
	private static byte[] entryUsed;
	private static int pointerX;
	private static int pointerY;
	private static int releaseX;
	private static int releaseY;
	private static int pointerState;
	private static int blinkCounter;
	private static int pressedFrame;
	private static int fadeAlpha;
	private static Button activeButton;
	private static int activeButtonId;
	private static int scrollKey;
	private static int dragDistance;

	static {
		int[] baseSizes = {56, 56, 56, 56, 58, 60};
		coins = 0;
		shopRating = 0;
		random = new Random();
		keeperLevel = false;
		currentPage = 0;
		bestScore = 0;
		cameraX = 0;
		actors = new Player[4];
		currentWorld = 0;
		pendingRestart = false;
		introEnabled = true;
		balance = 0L;
		score = 0L;
		levelEndScore = 0L;
		returnState = 16;
		levelStarted = false;
		dirty = true;
		timeLeft = 180000L;
		gameOver = false;
		keyHoldCounter = 2;
		lastLevelState = 1;
		playerCount = 0;
		goldStep = 1;
		animFrame = 0;
		fileTables = new int[][]{{3182832, 53488, 15790320, 53488, 3182832}, {9870080, 13686786, 16776960, 13686786, 9870080},
				{6767616, 11367168, 16755203, 11367168, 6767616}, {7602176, 12387075, 16711680, 12387075, 7602176}};
		scoreDigits = new int[5];
		prevKeyFlags = 0;
		keysPressed = 0;
		keysReleased = 0;
		keysDown = 0;
		keysCleared = 0;
		colors = new int[][]{{3414901, 7416742}, {15876608, 16744474}, {3945378, 5655485}, {2713139, 6000442},
				{7542393, 10888604}, {1654334, 3114305}, {9450496, 13269760}, {7542393, 10888604}, {3414901, 7416742}};
		backImage = null;
		graphicsContext = null;
		screenImage = null;
		mapGraphics = null;
		lastMapW = -1;
		lastMapH = -1;
		repaintFlags = 1;
		levelCount = 2304;
		baseScroll = 1792;
		worldProgress = new short[]{0, 0, 0, 0, 0, 1};
		bannerData = null;
		aborted = false;
		baseTileHits = new int[]{0, 0, 0, 0};
		savedBaseTileHits = new int[]{0, 0, 0, 0};
		layerHits = null;
		savedLayerHits = null;
		effectHits = new int[]{0, 0, 0, 0};
		savedEffectHits = new int[]{0, 0, 0, 0};
		blockHits = new int[]{0, 0, 0, 0};
		savedBlockHits = new int[]{0, 0, 0, 0};
		actorHits = new boolean[10];
		linked = new boolean[10];
		flagTimer = 0;
		visitedFlags = null;
		savedVisitedFlags = null;
		slotMask = 0;
		tileHits = new int[]{0, 0, 0, 0};
		mergedHits = new int[]{0, 0, 0, 0};
		sampleTiles = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
		sampleX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
		sampleY = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
		topLeftProbes = new byte[]{0, 1, 3, 3};
		topRightProbes = new byte[]{2, 1, 5, 5};
		bottomLeftProbes = new byte[]{6, 7, 3, 3};
		bottomRightProbes = new byte[]{8, 5, 7, 7};
		probeOffsets = new int[]{256, 0, 0};
		closestPoint = new int[3];
		int[][] pairTable = {{1, 2}, {2, 4}, {3, 4}, {10, 8}, {5, 4}, {6, 25}, {4, 5}, {9, 1}, {11, 5}, {7, 2}, {8, 13},
				{25, 10}};
		new Random();
		scores = new long[57];
		clockNow = 0L;
		autosaveTimer = 0L;
		frameDelta = 0L;
		lastFrameStart = 0L;
		segmentStart = 0L;
		saveRequested = false;
		autoPauseTimer = -1;
		lastSelected = -1;
		pendingSoundArg = -1;
		pendingSoundDelay = -1;
		suspended = false;
		alarmOn = false;
		counter = 0;
		scrolling = false;
		scrollStarted = false;
		hasEffects = false;
		maxLevel = 2;
		levelFailed = false;
		timeLimitMs = 18800L;
		(new int[1])[0] = 5;
		(new int[1])[0] = 5;
		bonusTimer = -1;
		active = true;
		lastMapX = 0;
		fireKey = -1;
		hudFont = null;
		groups = null;
		spriteCount = 0;
		frameTime2 = 0L;
		keyPressed = false;
		bubbleCount = 0;
		giftCount = 0;
		aliveCount = -1;
		effectTriggered = false;
		messageEffectCount = 0;
		int[] flashPalette = {16711680, 16773120, 255};
		spawnParams = null;
		spawnIndex = 0;
		collectedCount = 0;
		cooldown = 0;
		hitToggle = true;
		stepSizes = new int[]{768, 768, 768, 768, 1024};
		hitTable = new int[]{8, 7, 7, 6, 6};
		offsets = new int[]{512, 768, 1024, 1280, 1536};
		pageBuffers = new byte[3][];
		bossPhase = -1;
		loadStartTime = 0L;
		loadStage = 0;
		selectedRow2 = 0;
		hurryTimer = 0;
		powerTier = 0;
		startBalls = 3;
		hintsDisabled = false;
		bonusWorldUnlocked = false;
		animTick = 0;
		selectedWorld = 0;
		cameraShift = -76800;
		hasSubMenu = false;
		palette = new int[]{4860111, 10175753, 2249153, -1120972799, -1122792302, 163085, -1116588543, 9119877, 82509,
				1114197};
		iconRects = new int[][]{{-12707990, -3368449}, {-540672, -6606323}, {-5855489, -12248986}, {-4654514, -13416902},
				{-3243777, -10021525}, {-13502719, -15779545}, {-328850, -9032420}, {-28241, -11665371},
				{-16718593, -10021525}};
		menuStep = -1;
		commandState = 0;
		menuResult = 0;
		inMenu = false;
		int[] rowOffsets = {-175, -160, -145, -130, -115, -100, -85, -70, -55, -40};
		int[] rowSizes = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
		// Both sequences hold keyToMask bits: A alternates '*' and '0', and B is '1' four times.
		// Their positions start at the first step.
		keySeqA = new int[]{131072, 65536, 131072, 65536};
		keySeqB = new int[]{128, 128, 128, 128};
		keySeqAPos = 0;
		keySeqBPos = 0;
		cheatToggle = true;
		cheatTimer = 0;
		cheatTimerB = 0;
		levelsSeen = false;
		// Each menu list below holds ids and ends with 2100.
		mainMenu = new int[]{2051, 2081, 2525, 2076, 2074, 2077, 2410, 2533, 2082, 2087, 2083, 2084, 2051, 2100};
		extrasMenu = new int[]{2051, 2412, 2408, 2414, 2538, 2099, 2100};
		cheatMenu = new int[]{2051, 2074, 2260, 2051, 2100};
		soundMenu = new int[]{2078, 2072, 2073, 2051, 2100};
		optionsMenu = new int[]{2051, 2091, 2092, 2090, 2115, 2099, 2100};
		resetMenu = new int[]{2069, 2070, 2071, 2099, 2100};
		hintsMenu = new int[]{2526, 2528, 2529, 2099, 2100};
		storyMenu = new int[]{2055, 2056, 2057, 2099, 2100};
		gameOverMenu = new int[]{2154, 2155, 2156, 2051, 2100};
		restartMenu = new int[]{2066, 2067, 2068, 2099, 2100};
		quitMenu = new int[]{2052, 2053, 2054, 2099, 2100};
		helpMenuY = new int[]{2058, 2059, 2060, 2099, 2100};
		pauseMenu = new int[]{2051, 2089, 2088, 2091, 2092, 2082, 2074, 2094, 2084, 2099, 2100};
		startMenu = new int[]{2048, 2049, 2050, 2051, 2100};
		exitMenu = new int[]{2061, 2062, 2063, 2099, 2100};
		cursorWeights = new int[14];
		alertLevel = 0;
		inputReady = true;
		savedScreens = new int[8];
		savedMenus = new int[8][];
		savedPages = new int[8];
		// stackDepth starts at -1, one below the first slot of the eight-entry savedMenus,
		// savedMenuItems and savedPages arrays.
		stackDepth = -1;
		menuRefresh = false;
		slideOffset = 0;
		confirmed = false;
		listDrawn = false;
		clickText = null;
		bgIndex = -2;
		rowCounts = new int[]{0, 1, 2};
		levelGrid = new int[][]{OPT_OPEN_COMBO, OPT_POWER, OPT_LIGHTNING_BALL};
		textIds = new int[]{2334, 2349, 2364, 2369, 2389, 2394, 7, 8, 9, 10};
		tierDuration = 4;
		menuItemIds = new int[]{2409, 2412, 2408, 2414, 2538};
		int[] columnOffsets = {-50, -58, -15, -33, -58};
		blinkCounter = 0;
		activeButtonId = 0;
		scrollKey = 0;
	}

	/**
	 * Pressed and repeated keys only set bits. A repeat of a held key leaves keysDown unchanged,
	 * and an unmapped key adds nothing.
	 */
	protected final void keyPressed(int keyCode) {
		keysDown |= keyToMask(keyCode);
	}

	protected final void keyRepeated(int keyCode) {
		keysDown |= keyToMask(keyCode);
	}

	/**
	 * A key that was already down in the previous frame leaves keysDown at once. Any other release
	 * is only recorded in keysCleared, and its bit in keysDown stays set here.
	 */
	protected final void keyReleased(int keyCode) {
		if ((prevKeyFlags & keyToMask(keyCode)) != 0) {
			keysDown &= ~keyToMask(keyCode);
		} else {
			keysCleared |= keyToMask(keyCode);
		}
		// releasing FIRE or '5' drops the held state of every unit
		if ((keyToMask(keyCode) & 0x810) != 0) {
			// 0x810 is 2048 | 16, the masks for code 53 and code 5. Only the first unitCount
			// entries of units are touched.
			for (int index = 0; index < ballCount; index++) {
				balls[index].keyHeld = false;
			}
		}
	}

	// Maps a key code (negative device codes included) to its bit in the key masks.
	private static int keyToMask(int keyCode) {
		// Negative codes are folded to their absolute value, so -5 and 5 both map to 16.
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		// Every mapped code gets its own bit. Codes 1 to 5 take bits 0 to 4, codes 49 to 57 ('1'
		// to '9') bits 7 to 15, 48 ('0') bit 16, 42 ('*') bit 17, 35 ('#') bit 18, and codes 6 and
		// 7 bits 19 and 20. Bits 5 and 6 are never produced.
		switch (keyCode) {
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 4;
			case 4:
				return 8;
			case 5:
				return 16;
			case 6:
				return 524288;
			case 7:
				return 1048576;
			case 35:
				return 262144;
			case 42:
				return 131072;
			case 48:
				return 65536;
			case 49:
				return 128;
			case 50:
				return 256;
			case 51:
				return 512;
			case 52:
				return 1024;
			case 53:
				return 2048;
			case 54:
				return 4096;
			case 55:
				return 8192;
			case 56:
				return 16384;
			case 57:
				return 32768;
			// Unmapped codes give 0, which neither sets nor clears anything in the key masks.
			default:
				return 0;
		}
	}

	/**
	 * Every key mask is cleared together, so no press or release survives the reset.
	 */
	private static void resetKeys() {
		prevKeyFlags = 0;
		keysPressed = 0;
		keysReleased = 0;
		keysDown = 0;
		keysCleared = 0;
	}

	/**
	 * An exception from read is swallowed and gives 0, while end of stream gives -1. Either way
	 * bytesRead grows by one on every call.
	 */
	private static int readStreamByte() {
		int value = 0;
		try {
			value = resourceStream.read();
		} catch (Exception e) {}
		bytesRead++;
		return value;
	}

	// Little-endian unsigned 16-bit value.
	private static int readShort() {
		// Java evaluates the left operand first, so the first byte read is the low byte. For
		// example, bytes 0x34 then 0x12 give 0x1234 (4660).
		return readStreamByte() & 0xff | (readStreamByte() & 0xff) << 8;
	}

	// Reads the 32-bit entry table of the current chunk; the last chunk ends at chunkDataEnd.
	private static void readChunkEntries() {
		int length;
		// The last chunk has no next offset, so its length is measured up to chunkDataEnd instead.
		if (currentChunk == chunkCount - 1) {
			length = chunkDataEnd - chunkOffsets[currentChunk];
		} else {
			length = chunkOffsets[currentChunk + 1] - chunkOffsets[currentChunk];
		}
		// The table holds one more entry than the offset difference, four bytes each. Offsets 10
		// and 14 give 5 entries and 20 bytes read.
		chunkEntries = new int[length + 1];
		for (int index = 0; index < length + 1; index++) {
			// This uses the same little-endian order as readShort, low byte first. The fourth byte
			// lands in the top eight bits and can set the sign bit of the int.
			chunkEntries[index] = readStreamByte() & 0xff | (readStreamByte() & 0xff) << 8 | ((readStreamByte() & 0xff) << 16 | (readStreamByte() & 0xff) << 24);
		}
	}

	/**
	 * Close failures are ignored. The stream reference is dropped and bytesRead counts again from
	 * zero.
	 */
	static final void closeResource() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {}
			resourceStream = null;
		}
		bytesRead = 0;
	}

	/**
	 * Bytes are consumed by reading them into a shared 256-byte scratch buffer, allocated on first
	 * use. 600 bytes go as 256, 256 and 88, while exactly 256 goes through the tail read alone. A
	 * zero or negative count reads nothing.
	 */
	private static void skip(int count) {
		if (count == 0) {
			return;
		}
		if (skipBuffer == null) {
			skipBuffer = new byte[256];
		}
		for (; count > 256; count -= 256) {
			readBytes(skipBuffer, 0, 256);
		}
		if (count > 0) {
			readBytes(skipBuffer, 0, count);
		}
	}

	private static int readBytes(byte[] buffer, int offset, int length) {
		int position = 0;
		int remaining = length;
		try {
			// read may deliver fewer bytes than asked, so this loops until the request is met or
			// read returns -1 at end of stream.
			while (remaining > 0) {
				int read = resourceStream.read(buffer, position, remaining);
				if (read < 0) {
					break;
				}
				remaining -= read;
				position += read;
			}
		} catch (Exception e) {}
		bytesRead += length;
		return length;
	}

	// Opens a resource file and reads its chunk table; an already open file is kept.
	static boolean openResource(String name) {
		// Asking for the file already open returns true without rereading the header. The stream
		// stays wherever earlier reads left it.
		if (lastResourceName != null && name.equals(lastResourceName)) {
			return true;
		}
		closeResource();
		System.gc();
		lastResourceName = name;
		try {
			System.gc();
			resourceStream = "a".getClass().getResourceAsStream(name);
			System.gc();
			// The header is read in this order: a 16-bit end value, a 16-bit chunk count, one
			// 16-bit offset per chunk, then the entry table of chunk 0.
			chunkDataEnd = (short) readShort();
			// The count is stored in chunkCount before the array is sized from it, and the loop
			// below depends on that value.
			chunkOffsets = new short[chunkCount = (short) readShort()];
			for (int index = 0; index < chunkCount; index++) {
				chunkOffsets[index] = (short) readShort();
			}
			// readChunkEntries sizes its table from currentChunk, so it must be 0 first.
			// Afterwards the stream sits just past the entry table of chunk 0.
			currentChunk = 0;
			readChunkEntries();
			return true;
		} catch (Exception e) {
			lastResourceName = null;
			return false;
		}
	}

	static void releaseResource() {
		closeResource();
		System.gc();
	}


   // The main callback for rendering the current screen; exceptions while drawing are ignored.
   public final synchronized void paint(Graphics graphics) {
      now = System.currentTimeMillis();
      // After a long gap between paints, cycle the hide/show notifications.
      if (lastPaint > 0L && this.now - lastPaint > 3000L && !hidden) {
         this.hideNotify();
         this.showNotify();
      }

      // Drawing happens only when frameDone has been set, and it is cleared again at once. Each
      // request therefore yields one frame, and platform repaints in between draw nothing.
      // lastPaint is stamped only for frames that are actually drawn.
      if (!frameDone) {
         return;
      }

      frameDone = false;
      lastPaint = System.currentTimeMillis();

      // Any exception while drawing ends the frame silently. frameDone is already cleared, so the
      // frame is not retried until a new redraw is requested.
      try {
         Graphics g = graphics;
         switch (gameState) {
            case 0:
               g = graphics;
               graphics.setColor(0);
               // The screen is 426 x 320, so (213, 160) is the centre used throughout.
               g.fillRect(0, 0, 426, 320);
               sprites[1].drawFrame(g, 0, 213, 160, 0);
               break;
            case 1:
               g = graphics;
               graphics.setClip(0, 0, 426, 320);
               if (frameImage != null) {
                  // Anchor 3 is HCENTER|VCENTER, so the cached frame is centred on the screen.
                  g.drawImage(frameImage, 213, 160, 3);
               } else {
                  drawLowerBackground(g);
                  drawSlidingCurtain(g, 106, 45);
                  if (menuStep >= 1) {
                     drawLabels(g, 2, -1, 2560, 2190 + menuResult);
                  }
               }

               if (menuStep >= 0) {
                  g = graphics;
                  g.setClip(0, 0, 426, 320);
                  drawProgress(g, 280, menuStep, 14);
               }
               break;
            case 2:
               g = graphics;
               addFullScreenEntry();
               int savedStyle = sprites[2].getStyle();
               int lineHeight = sprites[2].getHeight();
               // After the first full draw sets confirmed, later frames redraw only a strip of
               // lineHeight * 2 around y 285, which holds the blinking prompt. With lineHeight 16
               // that strip is y 269..301. The early return skips the style restore at the end of
               // this branch.
               if (confirmed) {
                  g.setClip(0, 285 - lineHeight, 426, lineHeight << 1);
                  drawLowerBackground(g);
                  if (blink(500L)) {
                     Sprite.setGraphics(g);
                     sprites[2].drawText(readPage(2151), 213, 285, 3);
                     return;
                  }
               } else {
                  if (frameImage != null) {
                     g.drawImage(frameImage, 213, 160, 3);
                     sprites[2].setStyle(3);
                     g = graphics;
                     g.setColor(16777215);
                     g.fillRect(0, 285 - lineHeight, 426, lineHeight << 1);
                     g = graphics;
                     Sprite.setGraphics(g);
                     g.setClip(0, 0, 426, 320);
                     sprites[2].setStyle(0);
                     sprites[2].drawText(readPage(2618), 213, 320 - lineHeight, 3);
                     sprites[2].setStyle(3);
                  } else {
                     drawLowerBackground(g);
                     drawSlidingCurtain(g, 106, 45);
                     if (menuStep >= 1) {
                        g = graphics;
                        drawLabels(g, 2, -1, 2560, 2190 + menuResult);
                     }

                     // Set only on the fallback path, so a screen drawn from frameImage is
                     // repainted in full each frame until confirmed is set elsewhere.
                     confirmed = true;
                  }

                  if (blink(500L)) {
                     graphics.setClip(0, 0, 426, 320);
                     g = graphics;
                     Sprite.setGraphics(g);
                     sprites[2].drawText(readPage(2151), 213, 285, 3);
                  }

                  // Restores the style saved at entry; the frameImage path changes it twice.
                  sprites[2].setStyle(savedStyle);
               }
               break;
            case 3:
            case 24:
               g = graphics;
               // Once finished, the list screen is drawn once and then left alone via confirmed.
               // Scroll menus never set confirmed, so they redraw on every frame.
               if (finished) {
                  if (!confirmed) {
                     refreshSoftKeys();
                     graphics.setClip(0, 0, 426, 320);
                     if (currentMenu == cheatGridMenu) {
                        drawNumberGrid(graphics);
                     } else if (isScrollMenu(currentMenu)) {
                        drawLevelSelect(graphics);
                     } else {
                        drawListScreen(graphics);
                     }

                     if (!isScrollMenu(currentMenu)) {
                        g = graphics;
                        confirmed = true;
                     }
                  }

                  return;
               }

               if (isScrollMenu(currentMenu)) {
                  drawLevelSelect(graphics);
                  return;
               }

               if (currentMenu == cheatGridMenu) {
                  drawNumberGrid(graphics);
                  return;
               }

               // Both this branch and the fall-through below draw the list screen, so any menu
               // that is not a scroll menu or the number grid ends up here.
               if (currentMenu == mainMenu || currentMenu == optionsMenu) {
                  drawListScreen(graphics);
                  return;
               }

               drawListScreen(graphics);
               break;
            case 6:
               g = graphics;
               // listDrawn guards only the background and the page body. The header, the page
               // counter and the side panels are redrawn every frame.
               if (!listDrawn) {
                  drawSkyBackground(graphics);
               }

               int pageStyle;
               sprites[2].setTextMode(2);
               // In sort mode 1 the overlay keys are forced to 27 and 2161 before drawOverlay uses
               // them.
               if (sortMode == 1) {
                  sortKeyA = 27;
                  sortKeyB = 2161;
               }

               drawOverlay(g, 2099, 2051);
               graphics.setClip(0, 302, 426, 18);
               pageStyle = sprites[2].getStyle();
               sprites[2].setStyle(3);
               // Page counter shown 1-based, e.g. cursorRow 0 with cursorMax 7 shows "1/7".
               sprites[2].drawString(new StringBuffer().append(cursorRow + 1).append("/").append(cursorMax).toString(), 213, 313, 3);
               sprites[2].setStyle(pageStyle);
               // The left and right panels appear only when a previous or next page exists.
               if (cursorRow > 0) {
                  g = graphics;
                  drawLeftPanel(g);
               }

               if (cursorRow < cursorMax - 1) {
                  g = graphics;
                  drawRightPanel(g);
               }

               if (!listDrawn) {
                  g = graphics;
                  graphics.setClip(0, 50, 426, 260);
                  if (sortMode == 1) {
                     drawStoryText();
                  } else if (sortMode == 0) {
                     drawLoadingScreen();
                  } else {
                     sprites[2].setTextMode(1);
                     // Page 0 shows totals, pages 1..5 show one level each (row = cursorRow - 1),
                     // and later pages show the per-mode counts.
                     if (cursorRow < 1) {
                        short[] titleLines = sprites[3].wrap(readPage(2209), 300, 320);
                        sprites[3].drawWrapped(readPage(2209), titleLines, 213, 68, 0, -1, 3);
                        sprites[2].drawText(readPage(2568), 60, 95, 6);
                        sprites[2].drawText(readPage(2562), 60, 113, 6);
                        sprites[2].drawText(readPage(2569), 60, 131, 6);
                        sprites[2].drawText(readPage(2570), 60, 149, 6);
                        sprites[2].drawText(readPage(2564), 60, 167, 6);
                        sprites[2].drawText(readPage(2563), 60, 185, 6);
                        sprites[2].drawText(readPage(2573), 60, 203, 6);
                        sprites[2].drawText(readPage(2571), 60, 221, 6);
                        sprites[2].drawText(readPage(2572), 60, 239, 6);
                        sprites[2].drawString("" + scores[0], 353, 95, 10);
                        sprites[2].drawString(formatClock(scores[2], false), 353, 113, 10);
                        sprites[2].drawString("" + scores[1], 353, 131, 10);
                        sprites[2].drawString("" + scores[3], 353, 149, 10);
                        sprites[2].drawString(formatCount(scores[12], true, 0), 353, 167, 10);
                        sprites[2].drawString("" + scores[13], 353, 185, 10);
                        sprites[2].drawString(applyAffix(formatCount(scores[14], true, 0)), 353, 203, 10);
                        sprites[2].drawString(applyAffix(formatCount(scores[15], true, 0)), 353, 221, 10);
                        sprites[2].drawString("" + scores[16], 353, 239, 10);
                     } else if (cursorRow < 6) {
                        int row = cursorRow - 1;
                        int titleStyle = sprites[3].getStyle();
                        short[] titleLines = sprites[3].wrap(readPage(2209), 300, 320);
                        sprites[3].drawWrapped(readPage(2209), titleLines, 213, 68, 0, -1, 3);
                        sprites[3].setStyle(0);
                        sprites[3].drawText(readPage(row + 2144), 213, 95, 3);
                        sprites[2].drawText(readPage(2562), 60, 135, 6);
                        // Each per-level record takes five consecutive entries starting at 17 +
                        // row * 5, so row 2 uses entries 27 to 31. 360000000 marks a time with no
                        // record and is shown as "-".
                        if (scores[17 + row * 5] == 360000000L) {
                           sprites[2].drawString("-", 353, 135, 10);
                        } else {
                           sprites[2].drawString(formatClock(scores[17 + row * 5], false), 353, 135, 10);
                        }

                        sprites[2].drawText(readPage(2563), 60, 153, 6);
                        // 999999 marks a count with no record and is shown as "-", like the time
                        // at 17 + row * 5.
                        if (scores[18 + row * 5] == 999999L) {
                           sprites[2].drawString("-", 353, 153, 10);
                        } else {
                           sprites[2].drawString("" + scores[18 + row * 5], 353, 153, 10);
                        }

                        sprites[2].drawText(readPage(2564), 60, 171, 6);
                        if (scores[20 + row * 5] == 999999L) {
                           sprites[2].drawString("-", 353, 171, 10);
                        } else {
                           sprites[2].drawString(formatCount(scores[20 + row * 5], true, 0), 353, 171, 10);
                        }

                        // The entry at 19 + row * 5 is shown only for the fifth level (row 4,
                        // entries 36 and 37 around it).
                        if (row == 4) {
                           sprites[2].drawText(readPage(2565), 60, 189, 6);
                           if (scores[19 + row * 5] == 360000000L) {
                              sprites[2].drawString("-", 353, 189, 10);
                           } else {
                              sprites[2].drawString(formatClock(scores[19 + row * 5], false), 353, 189, 10);
                           }
                        }

                        sprites[3].setStyle(titleStyle);
                     } else {
                        short[] titleLines = sprites[3].wrap(readPage(2209), 300, 320);
                        sprites[3].drawWrapped(readPage(2209), titleLines, 213, 68, 0, -1, 3);
                        sprites[2].drawText(readPage(2410), 60, 95, 6);
                        sprites[2].drawText(readPage(2412), 60, 113, 6);
                        sprites[2].drawText(readPage(2408), 60, 131, 6);
                        sprites[2].drawText(readPage(2414), 60, 149, 6);
                        sprites[2].drawText(readPage(2538), 60, 167, 6);
                        sprites[2].drawText(readPage(2574), 353, 95, 10);
                        sprites[2].drawString("" + scores[4], 353, 113, 10);
                        sprites[2].drawString("" + scores[7], 353, 131, 10);
                        sprites[2].drawString("" + scores[8], 353, 149, 10);
                        sprites[2].drawString("" + scores[11], 353, 167, 10);
                     }
                  }

                  listDrawn = true;
               }
               break;
            case 11:
               g = graphics;
               graphics.setColor(858189);
               g.fillRect(0, 0, 426, 320);
               if (currentMenu != optionsMenu && currentMenu == cheatGridMenu) {
                  try {
                     drawNumberGrid(graphics);
                  } catch (Exception e) {
                  }
               }

               graphics.setClip(0, 0, 426, 320);
               sprites[2].reset();
               short[] messageLines = sprites[2].wrap(messageBytes, 140, 320);
               sprites[2].setTextMode(1);
               g = graphics;
               // Box height grows with the line count in messageLines[0]. With gap 2, height 16
               // and 3 lines this is (2 + 16 + 3) * 3 + 10 = 73.
               drawDialogBox(g, 140, (sprites[2].getAscent() + sprites[2].getHeight() + 3) * messageLines[0] + 10);
               // The message body is skipped when chapter is a multiple of 5, including 0; only
               // the box is drawn then.
               if (chapter % 5 != 0) {
                  g = graphics;
                  sprites[2].drawWrappedTo(g, messageBytes, messageLines, 213, 160, 0, -1, 3);
               }
               break;
            case 13:
               g = graphics;
               if (confirmed) {
                  // Mirrors the condition at the end of the full draw below. Later frames only
                  // blink the prompt in a strip of promptHeight * 2 around y 280; otherwise they
                  // draw nothing.
                  if (lastScore >= 0 && menuStep == 15 && mode != 10) {
                     int promptHeight = sprites[2].getHeight();
                     g = graphics;
                     graphics.setClip(0, 280 - promptHeight, 426, promptHeight << 1);
                     drawLowerBackground(g);
                     if (blink(500L)) {
                        g = graphics;
                        Sprite.setGraphics(g);
                        sprites[2].drawText(readPage(2151), 213, 280, 3);
                        return;
                     }
                  }

                  return;
               }

               if (menuStep >= 15) {
                  g = graphics;
                  addFullScreenEntry();
               }

               int menuStyle = sprites[2].getStyle();
               sprites[2].setStyle(2);
               if (menuStep >= 2) {
                  g = graphics;
                  graphics.setClip(0, 0, 426, 320);
                  drawLowerBackground(g);
                  drawSlidingCurtain(g, 106, 45);
                  graphics.setClip(0, 0, 426, 320);
                  // Clamps lastScore to 0..13. Values 0..8 pick label 2190 + lastScore, and 9..13
                  // pick 2287..2291; 14 or a negative value falls back to label 2190. After this
                  // clamp the check below is always true.
                  if (lastScore >= 14 || lastScore < 0) {
                     lastScore = 0;
                  }

                  if (lastScore >= 0) {
                     g = graphics;
                     if (lastScore < 9) {
                        drawLabels(g, 2, -1, 2560, 2190 + lastScore);
                     } else {
                        switch (lastScore - 9) {
                           case 0:
                              drawLabels(graphics, 2, 16, -1, 2287);
                              break;
                           case 1:
                              drawLabels(graphics, 2, 16, -1, 2288);
                              break;
                           case 2:
                              drawLabels(graphics, 2, 16, -1, 2289);
                              break;
                           case 3:
                              drawLabels(graphics, 2, 16, -1, 2290);
                              break;
                           case 4:
                              drawLabels(graphics, 2, 16, -1, 2291);
                        }
                     }
                  }

                  if (lastScore >= 0 && menuStep == 15 && mode != 10) {
                     g = graphics;
                     if (blink(500L)) {
                        sprites[2].drawText(readPage(2151), 213, 280, 3);
                     }

                     confirmed = true;
                  } else if (hidden) {
                     drawProgress(graphics, 280, menuStep, 14);
                  }

                  sprites[2].setStyle(menuStyle);
               }
               break;
            case 14:
               renderFrame(graphics);
               break;
            case 15:
               g = graphics;
               // A non-zero clipFlags asks for one full redraw, after which it is reset to 0.
               // Frames in between redraw only the banner.
               if (clipFlags != 0) {
                  addFullScreenEntry();
                  // Column 4 of the level's card stats selects the colour pair for the top
                  // gradient.
                  int colorIndex = worldTable[selectedWorld][4];
                  g = graphics;
                  drawGradientBar(0, 0, 426, 32, colors[colorIndex][0], colors[colorIndex][1], g);
                  graphics.drawImage(backImage, 0, 32, 20);
                  drawSlidingCurtain(g, 106, 20);
                  Sprite.setGraphics(graphics);
                  g.setClip(0, 0, 426, 320);
                  if (mode != 9 && mode != 10) {
                     // Anchor 24 is TOP|RIGHT, so the arrow's right edge sits at x 406.
                     g.drawImage(arrow, 406, 176, 24);
                  } else {
                     g.drawImage(arrow, 406, 126, 24);
                  }

                  if (mode == 9 || mode == 10) {
                     graphics.setColor(3414901);
                     graphics.fillRect(0, 251, 426, 53);
                     int nameStyle = sprites[3].getStyle();
                     sprites[3].setStyle(0);
                     sprites[3].drawText(readPage(2144 + selectedWorld), 5, 265, 6);
                     graphics.setClip(0, 245, 426, 6);
                     g.setColor(15204011);
                     g.fillRect(0, 245, 426, 6);
                     sprites[3].setStyle(nameStyle);
                  }

                  graphics.setClip(0, 0, 426, 320);
                  paintLives();
                  drawOverlay(graphics, drawX, drawY);
                  clipFlags = 0;
               } else {
                  g = graphics;
                  drawBlinkingText(g, 278, 2, 2, true, 3414901, 500L);
               }
               break;
            case 16:
               g = graphics;
               addFullScreenEntry();
               if (!confirmed) {
                  g = graphics;
                  graphics.setClip(0, 0, 426, 320);
                  // Anchor 0 is treated as TOP|LEFT by drawImage, placing the back image just
                  // below the 32 px top bar.
                  graphics.drawImage(backImage, 0, 32, 0);
                  g = graphics;
                  graphics.setClip(0, 0, 426, 320);
                  // Opens the centre band by 10 px per drawn frame, capped at 53: 10, 20, 30, 40,
                  // 50, 53, so six frames. At the cap the band spans y 107..213, and confirmed is
                  // set so later frames only redraw the bottom banner strip.
                  slideOffset += 10;
                  if (slideOffset >= 53) {
                     slideOffset = 53;
                     confirmed = true;
                  }

                  fonts[1].drawFrame(g, 5, 0, 160 - slideOffset, 0);
                  fonts[1].drawFrame(g, 6, 0, 160 + slideOffset, 0);
                  // Clips to the band of height slideOffset * 2 centred on y 160, so the gradient
                  // and fill below cover only the opened part.
                  g.setClip(0, 160 - slideOffset, 426, slideOffset << 1);
                  drawGradientBar(0, 0, 426, 160, -16135284, -12150869, g);
                  g.setColor(-12150869);
                  g.fillRect(0, 160, 426, 160);
                  if (alertLevel > 0) {
                     actors[0].draw(graphics, false);
                  }

                  // repaintFlags is rebuilt on each opening frame. It starts at 62, gains 0x40
                  // (giving 126) for modes 0, 1, 3 and 8, and is replaced by 336 for mode 5. It is
                  // set to 1 before paintHud, so drawHud and paintHud see different flags.
                  repaintFlags = 62;
                  if (mode != 0 && mode != 3 && mode != 8 && mode != 1) {
                     if (mode == 5) {
                        repaintFlags = 336;
                     }
                  } else {
                     repaintFlags |= 0x40;
                  }

                  g = graphics;
                  drawHud(g);
                  repaintFlags = 1;

                  paintHud(graphics);
                  g = graphics;
                  Sprite.setGraphics(g);
                  if (mode != 9 && mode != 10) {
                     Sprite.textCursor = 0;

                     try {
                        // 2210 is kept for any mode not listed in the switch below.
                        int textId = 2210;
                        switch (mode) {
                           case 0:
                              textId = 2409;
                              break;
                           case 1:
                              textId = 2412;
                              break;
                           case 2:
                              textId = 2413;
                              break;
                           case 3:
                              textId = 2408;
                              break;
                           case 5:
                              textId = 2414;
                              break;
                           case 8:
                              textId = 2538;
                              break;
                        }

                        g = graphics;
                        graphics.setClip(0, 0, 426, 320);
                        sprites[3].drawText(readPage(textId), 213, 160, 3);
                        sprites[2].drawString(new StringBuffer().append(new String(readPage(2150), "UTF-8")).append(" ").append(achievementCounter).toString(), 213, 160 + sprites[3].getHeight(), 17);
                     } catch (Exception e) {
                     }

                     Sprite.textCursor = 0;
                  } else {
                     Sprite.textCursor = 0;
                     sprites[3].setTextMode(0);

                     try {
                        // levelIndex 35 shows a single fixed text. Otherwise the stage number is
                        // levelIndex % 7 + 1, in 1..7 for non-negative counters; for example 10
                        // gives 4.
                        if (levelIndex == 35) {
                           sprites[2].drawString(new String(readPage(2551), "UTF-8"), 213, 160, 3);
                        } else {
                           String levelName = new String(readPage(2144 + selectedWorld), "UTF-8");
                           short[] nameLines = sprites[3].wrap(levelName.getBytes("UTF-8"), 200, 320);
                           sprites[3].drawWrappedTo(graphics, levelName.getBytes("UTF-8"), nameLines, 213, 151, 0, -1, 3);
                           Sprite.textCursor = 0;
                           sprites[2].drawString(new StringBuffer().append(new String(readPage(2150), "UTF-8")).append(" ").append(levelIndex % 7 + 1).toString(), 213, 169, 3);
                        }
                     } catch (Exception e) {
                     }
                  }

                  drawOverlay(graphics, drawX, drawY);
               } else {
                  int bannerHeight = sprites[2].getHeight();
                  g = graphics;
                  graphics.setClip(0, 311 - bannerHeight, 426, bannerHeight << 1);
                  graphics.drawImage(backImage, 0, 32, 0);
                  g = graphics;
                  drawBlinkingText(g, 311, 2, 2, false, 0, 500L);
               }
               break;
            case 17:
               g = graphics;
               addFullScreenEntry();
               if (mode == 9) {
                  drawBlackBackground(graphics);
                  drawSlidingCurtain(graphics, 80, 115);

                  try {
                     int headerStyle = sprites[3].getStyle();
                     sprites[3].setStyle(0);
                     sprites[3].drawText(readPage(2211), 213, 145, 3);
                     sprites[3].setStyle(headerStyle);
                     int bodyStyle = sprites[2].getStyle();
                     sprites[2].setStyle(2);
                     if (keeperLevel) {
                        sprites[2].drawText(readPage(2255), 213, 175, 3);
                     } else {
                        String stageText;
                        stageText = "";

                        // readPage bytes are decoded as UTF-8, and the String constructor can
                        // throw UnsupportedEncodingException. On failure stageText stays empty and
                        // the line draws blank instead of aborting the screen.
                        try {
                           stageText = new StringBuffer().append(new String(readPage(2150), "UTF-8")).append(" ").append(levelIndex % 7 + 1).append(" ").append(new String(readPage(2579), "UTF-8")).toString();
                        } catch (Exception e) {
                        }

                        sprites[2].drawString(stageText, 213, 175, 3);
                     }

                     sprites[2].setStyle(bodyStyle);
                  } catch (Exception e) {
                  }

                  graphics.setClip(0, 0, 426, 320);
                  drawOverlay(graphics, drawX, drawY);
                  g = graphics;
                  drawBlinkingText(g, 285, 2, 2, false, 0, 500L);
               }
               break;
            case 18:
               g = graphics;
               renderFrame(graphics);
               break;
            case 19:
               // This state draws nothing.
               break;
            case 20:
               g = graphics;
               addFullScreenEntry();
               Sprite.setGraphics(graphics);
               drawBlackBackground(graphics);
               graphics.setColor(2848350);
               graphics.fillRect(202, 0, 22, 320);
               graphics.setColor(212266);
               graphics.fillRect(209, 0, 8, 320);
               drawSlidingCurtain(graphics, 140, 130);
               graphics.setClip(0, 0, 426, 320);
               fonts[1].drawFrame(graphics, 3, 0, 270, 0);
               int summaryStyle = sprites[3].getStyle();
               sprites[3].setStyle(0);
               short[] summaryLines = sprites[3].wrap(readPage(2211), 426, 320);
               sprites[3].drawWrappedTo(Sprite.getGraphics(), readPage(2211), summaryLines, 213, 20, 0, -1, 3);
               Sprite.textCursor = 0;
               sprites[3].setStyle(summaryStyle);

               try {
                  int valueStyle = sprites[2].getStyle();
                  sprites[2].setStyle(2);
                  short[] labelLines = sprites[2].wrap(readPage(2626), 426, 320);
                  sprites[2].drawWrappedTo(graphics, readPage(2626), labelLines, 110, 160, 0, -1, 20);
                  sprites[2].drawString(applyAffix(formatCount(levelEndScore, true, 0)), 250, 160, 20);
                  labelLines = sprites[2].wrapString(new String(readPage(2158), "UTF-8"), 426);
                  sprites[2].drawWrappedTo(graphics, readPage(2158), labelLines, 110, 180, 0, -1, 20);
                  // Adds 999 ms before formatting, for example 1001 becomes 2000.
                  sprites[2].drawString(formatClock(elapsedMillis + 999L, false), 250, 180, 20);
                  labelLines = sprites[2].wrapString(new String(readPage(2581), "UTF-8"), 426);
                  sprites[2].drawWrappedTo(graphics, readPage(2581), labelLines, 110, 200, 0, -1, 20);
                  // Integer division drops the partial second before scaling, for example 12345
                  // becomes 12 * 10 = 120.
                  sprites[2].drawString("" + (timeLeft / 1000L * 10L), 250, 200, 20);
                  labelLines = sprites[2].wrapString(new String(readPage(2627), "UTF-8"), 426);
                  sprites[2].drawWrappedTo(graphics, readPage(2627), labelLines, 110, 220, 0, -1, 20);
                  sprites[2].drawString(applyAffix(formatCount(score, true, 0)), 250, 220, 20);
                  sprites[2].setStyle(valueStyle);
               } catch (Exception e) {
               }

               if (mode == 9) {
                  sprites[19].drawFrame(graphics, 4, 213, 64, 0);
               }

               drawOverlay(graphics, drawX, drawY);
               g = graphics;
               drawBlinkingText(g, 311, 2, 3, false, 0, 500L);
               // hidden is set after this summary, which stops the 3000 ms hide/show cycle in
               // paint and enables the progress display in state 13.
               hidden = true;
               break;
            case 21:
               g = graphics;
               addFullScreenEntry();
               Sprite.setGraphics(graphics);
               drawBlackBackground(graphics);
               drawSlidingCurtain(graphics, 160, 80);
               int resultStyle = sprites[3].getStyle();
               sprites[3].setStyle(0);
               short[] resultLines = sprites[3].wrap(readPage(2561), 426, 320);
               sprites[3].drawWrappedTo(Sprite.getGraphics(), readPage(2561), resultLines, 213, 100, 0, -1, 3);
               sprites[3].setStyle(resultStyle);
               Sprite.textCursor = 0;

               // A failure inside this block skips the remaining rows only. The overlay and the
               // banner below are still drawn.
               try {
                  int rowStyle = sprites[2].getStyle();
                  sprites[2].setStyle(2);
                  sprites[2].drawString(new String(readPage(2566), "UTF-8"), 248, 118, 3);
                  sprites[2].drawString(new String(readPage(2567), "UTF-8"), 355, 118, 3);
                  sprites[2].drawString(new String(readPage(2158), "UTF-8"), 10, 142, 6);
                  sprites[2].drawString(formatClock(bestTime, false), 233, 142, 3);
                  // Per-world records use the same five-entry layout as the statistics pages: the
                  // time at 17, the count at 18 and the value at 20, each plus 5 * selectedWorld.
                  if (scores[17 + 5 * selectedWorld] == 360000000L) {
                     sprites[2].drawString("-", 293, 142, 3);
                  } else {
                     sprites[2].drawString(formatClock(scores[17 + 5 * selectedWorld], false), 293, 142, 3);
                  }

                  short[] rowLines = sprites[2].wrap(readPage(2563), 119, 320);
                  sprites[2].drawWrappedTo(Sprite.getGraphics(), readPage(2563), rowLines, 10, 190, 0, -1, 6);
                  sprites[2].drawString("" + bestMoves, 233, 190, 3);
                  if (scores[18 + 5 * selectedWorld] == 999999L) {
                     sprites[2].drawString("-", 293, 190, 3);
                  } else {
                     sprites[2].drawString("" + scores[18 + 5 * selectedWorld], 293, 190, 3);
                  }

                  rowLines = sprites[2].wrap(readPage(2564), 119, 320);
                  sprites[2].drawWrappedTo(Sprite.getGraphics(), readPage(2564), rowLines, 10, 230, 0, -1, 6);
                  sprites[2].drawString(formatCount(bestScoreValue, true, 0), 233, 230, 3);
                  if (scores[20 + 5 * selectedWorld] == 999999L) {
                     sprites[2].drawString("-", 293, 230, 3);
                  } else {
                     sprites[2].drawString("" + scores[20 + 5 * selectedWorld], 293, 230, 3);
                  }

                  sprites[2].setStyle(rowStyle);
               } catch (Exception e) {
               }

               drawOverlay(graphics, drawX, drawY);
               g = graphics;
               drawBlinkingText(g, 285, 2, 3, false, 0, 500L);
               break;
            case 25:
               g = graphics;
               addFullScreenEntry();
               graphics.setClip(0, 0, 426, 320);
               drawLowerBackground(g);
               drawSlidingCurtain(g, 106, 45);
               sprites[2].reset();
               // The notice wraps to 406 px, leaving 10 px on each side of the 426 px screen.
               short[] noticeLines = sprites[2].wrap(readPage(2259), 406, 70);
               sprites[2].drawWrapped(readPage(2259), noticeLines, 213, 98, 0, -1, 3);
               g = graphics;
               // The lower-half clip keeps the blinking prompt from touching the notice text above
               // y 160.
               graphics.setClip(0, 160, 426, 160);
               if (blink(500L)) {
                  sprites[2].drawText(readPage(2151), 213, 280, 3);
               }
               break;
            case 26:
               g = graphics;
               drawMap(graphics);
               break;
            case 27:
               g = graphics;
               addFullScreenEntry();
               drawMainScreen(graphics);
               // levelSprites[0] is optional; the tooltip below is drawn either way.
               if (levelSprites[0] != null) {
                  g = graphics;
                  levelSprites[0].draw(g);
               }

               graphics.setClip(0, 0, 426, 320);
               g = graphics;
               drawTooltip(g, levelData[0][1], levelData[0][3], achievementLabels[0], levelData[0][4]);
               graphics.setClip(0, 0, 426, 320);
               drawOverlay(graphics, 2051, 2076);
               g = graphics;
               drawBlinkingText(g, 311, 2, 2, false, 0, 500L);
               break;
            case 28:
               g = graphics;
               paintScreen(graphics);
               break;
            case 29:
               g = graphics;
               paintPage(graphics);
         }
      } catch (Exception e) {
      }
   }


    private static void drawHeader(Graphics g) {
        drawGradientBar(0, 0, 426, 32, iconRects[worldTable[selectedWorld][4]][1], iconRects[worldTable[selectedWorld][4]][0], g);
    }

    private static void drawHud(Graphics g) {
        String timeStr;

        if (mode != 9 && mode != 3) {
            timeStr = "";
        } else {
            timeStr = formatClock(timeLeft, true);
        }

        // Every region below narrows the clip to its own rectangle and repaints the header
        // background first, so old text is covered before the new text is drawn.
        clipFlags |= 80;
        sprites[2].setStyle(worldTable[selectedWorld][3]);
        sprites[2].setStyle(worldTable[selectedWorld][3]);
        sprites[3].setStyle(worldTable[selectedWorld][3]);
        sprites[65].setStyle(worldTable[selectedWorld][4]);

        g.setClip(0, 0, 426, 320);
        Sprite.setGraphics(g);
        if ((repaintFlags & 32) != 0) {
            drawHeader(g);
        }

        if ((repaintFlags & 2) != 0 && mode != 3) {
            g.setClip(72, 22, 95, 11);
            drawHeader(g);
            // Eight icons 12 px apart, starting at x = 72, fill the 95-px clip. The clamp is
            // written back into lives.
            if (lives > 8) {
                lives = 8;
            }
            for (int i = 0; i < lives; i++) {
                sprites[67].drawPart(0, 72 + i * 12, 22, 0);
            }
        }

        if ((repaintFlags & 8) != 0 && (mode == 9 || mode == 3)) {
            g.setClip(11, 8, 48, 19);
            drawHeader(g);
            sprites[3].setStyle(worldTable[selectedWorld][4]);
            sprites[3].drawString(timeStr, 34, 10, 17);
        }

        g.setClip(0, 0, 426, 320);

        if (mode == 5 || mode == 0 || mode == 1 || mode == 8) {
            if ((repaintFlags & 256) != 0) {
                drawHeader(g);
                String scoreText = bestScore + " : " + currentPage;
                sprites[2].drawString(scoreText, 213, 21, 3);
            }

            if ((repaintFlags & 64) != 0) {
                g.setClip(0, 0, 96, 38);
                drawHeader(g);

                sprites[2].drawText(readPage(2150), 30, 10, 10);
                sprites[2].drawString(new StringBuffer().append(" ").append(achievementCounter).toString(), 30, 10, 6);
            }
        }
    }

    private static String formatClock(long timeMs, boolean shortFormat) {
        int totalSecs = (int) timeMs / 1000;

        // Side effect: the HUD timer region is flagged for redraw only when the whole second
        // changes.
        if (totalSecs != lastSecond) {
            lastSecond = totalSecs;
            repaintFlags |= 8;
        }

        // 3725000 ms gives 3725 s, which formats as "01:02:05". 45000 ms with shortFormat gives
        // "0:45", and 125000 ms gives "02:05". Hours above 99 keep only two digits.
        int hours = totalSecs / 3600;
        int minutes = (totalSecs - (hours * 3600)) / 60;
        int seconds = totalSecs % 60;

        int hoursTens = (hours / 10) % 10;
        int hoursUnits = hours % 10;
        int minutesTens = (minutes / 10) % 10;
        int minutesUnits = minutes % 10;
        int secondsTens = (seconds / 10) % 10;
        int secondsUnits = seconds % 10;

        if ((minutesTens + minutesUnits == 0) && (hoursTens + hoursUnits == 0) && shortFormat) {
            return new StringBuffer().append("0:").append(secondsTens).append(secondsUnits).toString();
        } else if ((hoursTens + hoursUnits == 0)) {
            return new StringBuffer().append(minutesTens).append("").append(minutesUnits).append(":").append(secondsTens).append(secondsUnits).toString();
        } else {
            return new StringBuffer().append(hoursTens).append("").append(hoursUnits).append(":").append(minutesTens).append(minutesUnits).append(":").append(secondsTens).append(secondsUnits).toString();
        }
    }

    private static String formatTimeLeft(long seconds) {
        return formatCount(seconds, true, 0);
    }

    // Groups the digits and, when rounded, drops trailing groups in favour of a K/M/B/T suffix.
    private static String formatCount(long value, boolean rounded, int zero) {
        // Zero and negative values both show as "0".
        if (value <= 0) {
            return "0";
        }

        StringBuffer sb = new StringBuffer(String.valueOf(value));
        // This is the number of separators for the full digit string: 7 digits give 2, and 6
        // digits give 1.
        int groups = sb.length() / 3 - (sb.length() % 3 == 0 ? 1 : 0);
        int suffixLevel = 0;

        if (rounded) {
            // 8 to 10 digits give K, 11 to 13 give M, 14 to 16 give B, and 17 or more give T.
            if (sb.length() > 16) {
                suffixLevel = 4;
            } else if (sb.length() > 13) {
                suffixLevel = 3;
            } else if (sb.length() > 10) {
                suffixLevel = 2;
            } else if (sb.length() > 7) {
                suffixLevel = 1;
            }
        }

        sb.reverse();
        // Once reversed, the lowest digits come first, so deleting suffixLevel * 3 characters
        // drops them with no rounding. 12345678 keeps the digits 12345 and ends up as 12, the
        // separator, then 345K.
        sb = sb.delete(0, suffixLevel * 3);

        for (int i = 0; i < groups - suffixLevel; i++) {
            try {
                // The index 4i + 3 counts the i separators already inserted, so it only lines up
                // while the separator from page 2258 is one character. A decoding failure skips
                // that separator.
                sb.insert(i + (3 * i) + 3, new String(readPage(2258), "UTF-8"));
            } catch (Exception e) {
            }
        }

        sb.reverse();

        if (suffixLevel == 2) {
            sb = sb.append("M");
        } else if (suffixLevel == 1) {
            sb = sb.append("K");
        } else if (suffixLevel == 3) {
            sb = sb.append("B");
        } else if (suffixLevel == 4) {
            sb = sb.append("T");
        }

        return sb.toString();
    }

    static void addScore(long points) {
        score += points;

        // Each score adds 10 to cooldownA, up to a maximum of 30.
        cooldownA += 10;

        if (cooldownA > 30) {
            cooldownA = 30;
        }

        // This caps the total at 13 digits, which formatCount shows with an M suffix.
        if (score > 9999999999999L) {
            score = 9999999999999L;
        }

        scores[2 * 7] += points;

        clipFlags |= 1 + 2 + 4;
        repaintFlags |= 4;
    }

    static int computeScrollOffset() {
        int base = baseScroll;
        // timeLeft is in milliseconds, as formatClock shows, so over 180000 ms the offset grows
        // from 0 to 768. For example, timeLeft 90000 gives 384. The clamps cover timeLeft above
        // 180000 or below zero.
        int timeOffset = (int) ((180000L - timeLeft) * 768L / 180000L);

        if (timeOffset < 0) {
            timeOffset = 0;
        }

        if (timeOffset > 768) {
            timeOffset = 768;
        }

        int calculatedOffset = base + timeOffset;

        // Modes 9 and 10 get a delayed scroll. Reaching the divisions by lastMapX below needs
        // either lastMapX != 0 or keeperLevel, and the keeperLevel branch never divides.
        if (mode == 9 || mode == 10) {
            if (lastMapX == 0 && !keeperLevel) {
                return calculatedOffset;
            } else {
                if (!keeperLevel) {
                    int correctOffset = mapState - ((lastMapX - mapState) << 2) / 5;

                    int checkOffset = levelCount - ((levelCount - calculatedOffset + timeOffset) * correctOffset / lastMapX);

                    if (checkOffset > levelCount) {
                        checkOffset = levelCount;
                    }

                    if (running) {
                        // Each update moves the offset at most one step of (levelCount -
                        // calculatedOffset + timeOffset) / lastMapX past actionTimer.
                        if ((checkOffset - actionTimer) > ((levelCount - calculatedOffset + timeOffset) / lastMapX)) {
                            checkOffset = actionTimer + ((levelCount - calculatedOffset + timeOffset) / lastMapX);
                        }

                        // The target is only recomputed once more than 500 ms of clockNow have
                        // passed. In between, actionTimer is returned, raised to at least
                        // calculatedOffset.
                        if ((clockNow - lastScrollTime) > 500) {
                            lastScrollTime = clockNow;

                            // Each applied effect adds effectLevel * 512 and moves effectLevel one
                            // step toward zero. A level of 3 therefore adds 1536, then 1024, then
                            // 512 over three applications.
                            if (effectLevel != 0) {
                                checkOffset += effectLevel * 512;

                                if (checkOffset < calculatedOffset) {
                                    checkOffset = calculatedOffset;
                                }

                                if (checkOffset > levelCount) {
                                    checkOffset = levelCount;
                                }

                                if (effectLevel > 0) {
                                    effectLevel--;
                                } else {
                                    effectLevel++;
                                }
                            }

                            actionTimer = checkOffset;
                            return actionTimer;
                        } else {
                            if (actionTimer < calculatedOffset) {
                                actionTimer = calculatedOffset;
                            }

                            return actionTimer;
                        }
                    } else {
                        if (lastScrollTime == 0) {
                            return calculatedOffset;
                        }

                        // Before running starts, the offset is interpolated from baseScroll toward
                        // checkOffset over 25 whole seconds. After that, running is switched on
                        // and the 500 ms timer restarts from now.
                        int animTime = (int) ((clockNow - lastScrollTime) / 1000);

                        if (animTime <= 25) {
                            actionTimer = (checkOffset - baseScroll) / 25 * animTime + baseScroll;
                            actionTimerMax = actionTimer;
                        } else {
                            running = true;
                            lastScrollTime = clockNow;
                        }

                        return actionTimerMax;
                    }
                } else {
                    // On the keeper level, the offset is the fixed 17 * 128 = 2176 plus any effect.
                    int r = 17 * 128;

                    if (effectLevel != 0) {
                        r += effectLevel * 512;

                        if (r < calculatedOffset) {
                            r = calculatedOffset;
                        }

                        if (r > levelCount) {
                            r = levelCount;
                        }

                        if (effectLevel > 0) {
                            effectLevel--;
                        } else {
                            effectLevel++;
                        }
                    }

                    return r;
                }
            }
        }

        if (effectLevel != 0) {
            calculatedOffset += effectLevel * 512;

            if (calculatedOffset > levelCount) {
                calculatedOffset = levelCount;
            }

            if (effectLevel > 0) {
                effectLevel--;
            } else {
                effectLevel++;
            }
        }

        return calculatedOffset;
    }

    static int scaleByTime(int value) {
        // 55 is the reference frame time: a frameDelta of 110 doubles the value, and 0 yields 0.
        return (int) (value * frameDelta / 55);
    }

    private static void loadProgress() {
        if (bannerData == null) {
            bannerData = new byte[15 * 60];
        }

        byte [] data = bannerData;

        try {
            RecordStore rs = RecordStore.openRecordStore("BBD3", true);

            int cursor = 0;

            // Fields are read in exactly the order saveProgress writes them. Changing one side
            // without the other misreads every later field.
            if (rs.getNumRecords() > 0) {
                // Only record 1 is used, and it must fit the 900-byte buffer. Any exception stops
                // the load with the fields filled so far kept.
                rs.getRecord(1, data, 0);
                // A nonzero first byte is not the expected format, so the store is deleted and
                // defaults are restored.
                if (data[cursor++] != 0) {
                    rs.closeRecordStore();
                    resetProgress();
                    return;
                }
                pendingLevel = data[cursor++];
                difficulty = data[cursor++];

                for (int i = 0; i < worldProgress.length; i++) {
                    worldProgress[i] = (short) data[cursor++];
                }
                for (int i = 0; i < upgradeTiers.length; i++) {
                    upgradeTiers[i] = data[cursor++];
                }

                goldStep = 1;
                balance = readLong(data, cursor);
                cursor += 8;
                for (int i = 0; i < collected.length; i++) {
                    collected[i] = data[cursor++] != 0;
                }
                for (int i = 0; i < blockedSlots.length; i++) {
                    blockedSlots[i] = data[cursor++] != 0;
                }
                storyLives = data[cursor++];

                for (int i = (0); i < 57; i++) {
                    scores[i] = readLong(data, cursor);
                    cursor += 8;
                }
                shopRating = data[cursor++];

                for (int i = (0); i < 51; i++) {
                    achievements[i] = data[cursor++] != 0;
                }

                hintsDisabled = data[cursor++] != 0;

                introEnabled = data[cursor++] != 0;

                bestMoves = readInt(data, cursor);
                cursor += 4;
                bestScoreValue = readInt(data, cursor);
                cursor += 4;
                bestTime = readLong(data, cursor);
                cursor += 8;
                bestLapTime = readLong(data, cursor);
            }
            rs.closeRecordStore();
        } catch (Exception e) {}

        // This runs whether the load succeeded, failed or found no record.
        for (int i = 0; i < upgradeTiers.length; i++) {
            applyProgressStep(i);
        }
    }

    private static void saveProgress() {
        if (bannerData == null) {
            bannerData = new byte[15 * 60];
        }
        byte [] data = bannerData;

        int cursor = 0;

        // The first byte is the format marker, which loadProgress requires to be zero.
        data[cursor++] = 0;

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("BBD3", true);

            data[cursor++] = (byte) pendingLevel;
            data[cursor++] = (byte) difficulty;
            // Each counter is stored as a single byte.
            for (int i = 0; i < worldProgress.length; i++) {
                data[cursor++] = (byte) worldProgress[i];
            }
            for (int i = 0; i < upgradeTiers.length; i++) {
                data[cursor++] = upgradeTiers[i];
            }
            cursor = writeLong(data, cursor, balance);
            for (int i = 0; i < collected.length; i++) {
                data[cursor++] = (byte) (collected[i] ? 1 : 0);
            }
            for (int i = 0; i < blockedSlots.length; i++) {
                data[cursor++] = (byte) (blockedSlots[i] ? 1 : 0);
            }
            data[cursor++] = storyLives;

            for (int i = (0); i < 57; i++) {
                cursor = writeLong(data, cursor, scores[i]);
            }
            data[cursor++] = shopRating;

            for (int i = (0); i < 51; i++) {
                data[cursor++] = (byte) (achievements[i] ? 1 : 0);
            }
            data[cursor++] = (byte) (hintsDisabled ? 1 : 0);
            data[cursor++] = (byte) (introEnabled ? 1 : 0);

            cursor = writeInt(data, cursor, bestMoves);
            cursor = writeInt(data, cursor, bestScoreValue);
            cursor = writeLong(data, cursor, bestTime);
            cursor = writeLong(data, cursor, bestLapTime);

            // Record 1 is created by the first save and overwritten by later ones. If anything
            // throws, the stored record is left as it was.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, cursor);
            } else {
                rs.setRecord(1, data, 0, cursor);
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception closing) {}
        }
    }

    private static void resetProgress() {
        try {
            RecordStore.deleteRecordStore("BBD3");

            resetScores();

            pendingLevel = 0;
            levelIndex = 0;
            difficulty = 0;
            // Only the last counter starts at 1.
            worldProgress = new short[]{0, 0, 0, 0, 0, 1};
            upgradeTiers = new byte[18];
            for (int i = 0; i < upgradeTiers.length; i++) {
                upgradeTiers[i] = 0;
            }
            mode2 = 0;
            goldStep = 1;
            lastLevelState = 1;
            balance = 0;
            bestMoves = 0;
            bestScoreValue = 0;
            bestTime = 0;
            bestLapTime = 0;
            storyLives = 3;
            for (int i = 0; i < collected.length; i++) {
                collected[i] = false;
            }
            for (int i = 0; i < blockedSlots.length; i++) {
                blockedSlots[i] = false;
            }

            for (int i = 0; i < 51; i++) {
                achievements[i] = false;
            }

            shopRating = 0;
            hintsDisabled = false;

            for (int i = 0; i < upgradeTiers.length; i++) {
                applyProgressStep(i);
            }

            chainTable = null;
        } catch (Exception e) {}
    }

    /**
     * Writes the value little-endian, so 0x01020304 becomes bytes 04 03 02 01. Returns the cursor
     * just past the four bytes.
     */
    private static int writeInt(byte[] buffer, int cursor, int value) {
        buffer[cursor++] = (byte) value;
        value = value >>> 8;
        buffer[cursor++] = (byte) value;
        value = value >>> 8;
        buffer[cursor++] = (byte) value;
        value = value >>> 8;
        buffer[cursor++] = (byte) value;

        return cursor;
    }

    private static int writeLong(byte[] buffer, int cursor, long value) {
        buffer[cursor++] = (byte) (value & 0xFF);
        value = value >>> 8;
        buffer[cursor++] = (byte) (value & 0xFF);
        value = value >>> 8;
        buffer[cursor++] = (byte) (value & 0xFF);
        value = value >>> 8;
        buffer[cursor++] = (byte) (value & 0xFF);
        value = value >>> 8;
        buffer[cursor++] = (byte) (value & 0xFF);
        value = value >>> 8;
        buffer[cursor++] = (byte) (value & 0xFF);
        value = value >>> 8;
        buffer[cursor++] = (byte) (value & 0xFF);
        value = value >>> 8;
        buffer[cursor++] = (byte) (value & 0xFF);

        return cursor;
    }

    private static int readInt(byte[] copy, int cursor) {
        return (copy[cursor++] & 0xFF)
            | (copy[cursor++] & 0xFF) << 8
            | (copy[cursor++] & 0xFF) << 16
            | (copy[cursor++] & 0xFF) << 24;
    }

    /**
     * Each byte is widened with 0xFFL before shifting, because an int shift by 32 or more wraps
     * around.
     */
    private static long readLong(byte[] copy, int cursor) {
        return (copy[cursor++] & 0xFF)
            | (copy[cursor++] & 0xFFL) << 8
            | (copy[cursor++] & 0xFFL) << 16
            | (copy[cursor++] & 0xFFL) << 24
            | (copy[cursor++] & 0xFFL) << 32
            | (copy[cursor++] & 0xFFL) << 40
            | (copy[cursor++] & 0xFFL) << 48
            | (copy[cursor++] & 0xFFL) << 56;
    }

    static int randomInt(int a) {
        // The remainder is below a in magnitude, so the result is 0 to a - 1. An a of 0 throws
        // ArithmeticException.
        return Math.abs(random.nextInt() % a);
    }

    // Integer square root, one result bit per step.
    public static int sqrt(int x) {
        int root = 0;
        int place = 15;
        int bit = 1 << 15;

        do {
            // Shift binds looser than addition, so this is (2 * root + bit) << place. sqrt(50)
            // returns 7. Negative input returns 0.
            int test = root + root + bit << place;
            if (x >= test) {
                root += bit;
                x -= test;
            }
            bit >>= 1;
        } while (--place >= 0);
        return root;
    }

    public static int cosine(int a) {
        // Shifting by a quarter turn (1024) turns sine into cosine.
        return sine(a + 1024);
    }

    // Angles run from 0 to 4096 for a full turn; the table holds the first quarter.
    public static int sine(int a) {
        a &= 4095;
        if (a < 0) {
            a += 4096;
        }
        // shortTable must hold entries 0 to 1024, and the other three quarters mirror it.
        if (a <= 1024) {
            return shortTable[a];
        }
        if (a <= 2048) {
            return shortTable[2048 - a];
        }
        if (a <= 3072) {
            return -shortTable[a - 2048];
        }
        if (a <= 4096) {
            return -shortTable[4096 - a];
        }
        return 0;
    }

    public static int angle(int x, int y) {
        // Computes the angle having a vector of components x, y.

        int a;
        // A zero vector (0, 0) returns 1024.
        if (x == 0) {
            if (y >= 0) {
                a = 1024;
            } else {
                a = 3072;
            }
        } else if (x > 0) {
            if (y >= 0) {
                if (x >= y) {
                    // The ratio of the smaller to the larger component is scaled to 0..512, so
                    // arcTable needs 513 entries. Its value, doubled, covers one eighth of a turn.
                    a = (y << 9) / x;
                    a = (arcTable[a] & 255) << 1;
                } else {
                    a = (x << 9) / y;
                    a = 1024 - ((arcTable[a] & 255) << 1);
                }
            } else {
                y = -y;
                if (x >= y) {
                    a = (y << 9) / x;
                    a = 4096 - ((arcTable[a] & 255) << 1);
                } else {
                    a = (x << 9) / y;
                    a = 3072 + ((arcTable[a] & 255) << 1);
                }
            }
        } else {
            x = -x;
            if (y >= 0) {
                if (x >= y) {
                    a = (y << 9) / x;
                    a = 2048 - ((arcTable[a] & 255) << 1);
                } else {
                    a = (x << 9) / y;
                    a = 1024 + ((arcTable[a] & 255) << 1);
                }
            } else {
                y = -y;
                if (x >= y) {
                    a = (y << 9) / x;
                    a = 2048 + ((arcTable[a] & 255) << 1);
                } else {
                    a = (x << 9) / y;
                    a = 3072 - ((arcTable[a] & 255) << 1);
                }
            }
        }

        return a;
    }

    private static int wrapAngle(int a) {
        // Adds or subtracts whole turns until |a| <= 2048. For example, 3000 becomes -1096.
        while (((a < 0) ? -a : a) > 2048) {
            a += -1 * (a < 0 ? -1 : 1) * 4096;
        }

        return a;
    }

    // Ensure that angle is in the range [-2048, 2048].
    static int addAngles(int a, int b) {
        return wrapAngle(a + b);
    }

    static int subAngles(int a, int b) {
        return wrapAngle(a - b);
    }

    static int angleDiff(int a, int b) {
        int diff = wrapAngle(a - b);
        if (diff > 2048) {
            diff = 4096 - diff;
        }
        return diff;
    }

    private static int mulFixed(int f1, int f2) {
        // The factors carry an 8-bit fraction, and adding 0x80 rounds half up. The long product
        // avoids int overflow, and multiplying by 256 returns the other factor unchanged.
        long p = (long) f1 * f2 + 0x80L;
        return (int) (p >> 8);
    }

    static final int degreesToAngle(int a) {
        // Truncates, so 90 gives 64 and 1 gives 0.
        return a * 256 / 360;
    }

    public static void setRotation(int p0, int p1) {
        sinScaled = mulFixed(16 * 16, sine(p1) >> 4);
        cosScaled = mulFixed(16 * 16, cosine(p1) >> 4);
    }

    static boolean rectsIntersect(int x1, int y1, int w1, int h1,
                                  int x2, int y2, int w2, int h2) {
        int left1 = x1;
        int left2 = x2;
        if (left1 < left2) {
            left1 = left2;
        }

        int right1 = x1 + w1;
        int right2 = x2 + w2;

        if (right1 > right2) {
            right1 = right2;
        }

        // The test uses strict comparisons, so rectangles that only share an edge still count as
        // intersecting: (0, 0, 10, 10) and (10, 0, 5, 5) return true.
        if (left1 > right1) {
            return false;
        }

        int top1 = y1;
        int top2 = y2;
        if (top1 < top2) {
            top1 = top2;
        }

        int bottom1 = y1 + h1;
        int bottom2 = y2 + h2;

        if (bottom1 > bottom2) {
            bottom1 = bottom2;
        }

        if (top1 > bottom1) {
            return false;
        }

        return true;
    }


   /**
    * Samples a 3x3 grid over the actor's box in tile units and returns a 4-bit side mask, or 0
    * when nothing was hit. probeOffsets[0] is used as it stands, while [1] and [2] are overwritten
    * every call. It also fills sampleTiles, tileHits, closestPoint and the aborted flag.
    */
   private static int computeMask(Actor actor, int x, int y, short[][] map) {
      int cell = -1;
      frameIndex = 0;
      probeOffsets[1] = actor.halfSize;
      probeOffsets[2] = actor.size;

      for(int row = 0; row < 3; ++row) {
         for(int col = 0; col < 3; ++col) {
            ++cell;
            sampleX[cell] = x + probeOffsets[col];
            sampleY[cell] = y + probeOffsets[row];
         }
      }

      // corner samples are moved to the midpoints of the edges
      sampleX[0] = sampleX[1] + sampleX[3] >> 1;
      // Addition binds tighter than >>, so each value is the average of the two neighbours. For
      // example, 100 and 300 give 200.
      sampleY[0] = sampleY[1] + sampleY[3] >> 1;
      sampleX[2] = sampleX[1] + sampleX[5] >> 1;
      sampleY[2] = sampleY[1] + sampleY[5] >> 1;
      sampleX[6] = sampleX[3] + sampleX[7] >> 1;
      sampleY[6] = sampleY[3] + sampleY[7] >> 1;
      sampleX[8] = sampleX[5] + sampleX[7] >> 1;
      sampleY[8] = sampleY[5] + sampleY[7] >> 1;
      boolean anyHit = false;

      for(int i = 0; i < 9; ++i) {
         // Integer division truncates toward zero, so -100 and +100 both land in tile 0.
         sampleX[i] /= 2560;
         sampleY[i] /= 2560;
         sampleTiles[i] = tileAt(sampleX[i], sampleY[i], map);
         int index;
         if ((index = sampleTiles[i]) >= 0 && 4 <= objects[index].properties[0] && objects[index].properties[0] <= 9) {
            int centerX = x + actor.halfSize;
            int centerY = y + actor.halfSize;
            int radius = actor.halfSize;
            Block block = objects[index];
            int left = block.tileX * 2560;
            int top = block.tileY * 2560;
            int width = block.tileWidth * 2560;
            int height = block.tileHeight * 2560;
            // 0 = passable, 1 = solid, 2 = touching the slope
            int result;
            slopeTest: {
               int startX;
               int startY;
               int endX;
               int endY;
               switch(block.properties[0]) {
               // Kinds 4 and 5 are one-way: passable when moving against vy's sign, and they set
               // aborted.
               case 4:
                  if (actor.vy < 0) {
                     aborted = true;
                     result = 0;
                     break slopeTest;
                  }

                  result = 1;
                  break slopeTest;
               case 5:
                  if (actor.vy > 0) {
                     aborted = true;
                     result = 0;
                     break slopeTest;
                  }

                  result = 1;
                  break slopeTest;
               case 6:
                  startX = left;
                  startY = top;
                  endX = left + width;
                  endY = top + height;
                  break;
               case 7:
                  startX = left + width;
                  startY = top;
                  endX = left;
                  endY = top + height;
                  break;
               case 8:
                  startX = left + width;
                  startY = top + height;
                  endX = left;
                  endY = top;
                  break;
               case 9:
                  startX = left;
                  startY = top + height;
                  endX = left + width;
                  endY = top;
                  break;
               default:
                  result = 1;
                  break slopeTest;
               }

               block.hitFlag = false;
               // slopeNum is applied with >>8, so 256 is a slope of one. For example, slopeNum 128
               // at centerX 5120 gives 2560 plus slopeOffset.
               int lineY = (block.slopeNum * centerX >> 8) + block.slopeOffset;
               boolean crossed;
               // Kinds 6 and 7 are crossed when the line lies beyond the centre on one side, 8 and
               // 9 on the other. An uncrossed slope counts as solid.
               switch(block.properties[0]) {
               case 6:
                  crossed = lineY > centerY;
                  break;
               case 7:
                  crossed = lineY > centerY;
                  break;
               case 8:
                  crossed = lineY < centerY;
                  break;
               case 9:
                  crossed = lineY < centerY;
                  break;
               default:
                  crossed = false;
                  break;
               }

               if (crossed) {
                  // project the centre onto the slope line and measure the distance to it
                  int pointY = centerY >> 8;
                  int pointX = centerX >> 8;
                  int lineEndY = endY >> 8;
                  int lineEndX = endX >> 8;
                  int lineStartY = startY >> 8;
                  int lineStartX = startX >> 8;
                  int dirX = lineEndX - lineStartX;
                  int dirY = lineEndY - lineStartY;
                  // A block whose width and height both shrink to zero here gives length 0, and
                  // the next line throws ArithmeticException.
                  int length = sqrt(dirX * dirX + dirY * dirY);
                  long along = (long)((pointX - lineStartX) * dirX + (pointY - lineStartY) * dirY) / (length * length);
                  int closestX = (int)(lineStartX + along * dirX);
                  int closestY = (int)(lineStartY + along * dirY);
                  int closestZ = 0;
                  int offsetX = pointX - closestX;
                  int offsetY = pointY - closestY;
                  int offsetZ = 0 - closestZ;
                  int distance = sqrt(offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ);
                  // The closest point stays in closestPoint after the call.
                  closestPoint[0] = closestX;
                  closestPoint[1] = closestY;
                  closestPoint[2] = closestZ;
                  if ((distance < 0 ? -distance : distance) < (radius >> 8) + 15) {
                     block.hitFlag = true;
                     result = 2;
                  } else {
                     result = 0;
                  }
               } else {
                  result = 1;
               }
            }

            // Only passable samples are removed; solid (1) and touching (2) samples count as hits.
            if (result == 0) {
               sampleTiles[i] = -1;
            }
         }

         if (sampleTiles[i] >= 0) {
            anyHit = true;
         }
      }

      if (!anyHit) {
         return frameIndex;
      } else {
         // Each filter holds four sample indices. The first sample that hit sets its bit (8, 4, 2,
         // 1) and leaves its block in tileHits, otherwise that entry ends negative. On the early
         // return above, tileHits keeps the values from the previous call.
         for(int k = 0; k < 4; ++k) {
            byte sample = topLeftProbes[k];
            if ((tileHits[0] = sampleTiles[sample]) >= 0) {
               frameIndex = 8;
               break;
            }
         }

         for(int k = 0; k < 4; ++k) {
            byte sample = topRightProbes[k];
            if ((tileHits[1] = sampleTiles[sample]) >= 0) {
               frameIndex |= 4;
               break;
            }
         }

         for(int k = 0; k < 4; ++k) {
            byte sample = bottomLeftProbes[k];
            if ((tileHits[2] = sampleTiles[sample]) >= 0) {
               frameIndex |= 2;
               break;
            }
         }

         for(int k = 0; k < 4; ++k) {
            byte sample = bottomRightProbes[k];
            if ((tileHits[3] = sampleTiles[sample]) >= 0) {
               frameIndex |= 1;
               break;
            }
         }

         return frameIndex;
      }
   }

   /**
    * Sweeps the actor from prevX/prevY to x/y one tile at a time. After a contact it searches back
    * to the contact point, then resolves links, edges and side hits. Returns the block index hit,
    * or -1.
    */
   private static int moveActor(Actor actor) {
      actor.contactMask = -1;
      int hitFlags = 0;
      collisionMask = 0;
      hitCount = 0;
      blockedCount = 0;
      freeze = 0;
      slotMask = 0;
      int prevX = actor.prevX;
      int prevY = actor.prevY;
      int startX = actor.x;
      int startY = actor.y;
      int probeX = actor.x - actor.halfSize - 25088;
      int probeY = actor.y - actor.halfSize - 11008;
      int deltaX = actor.x - prevX;
      int deltaY = actor.y - prevY;
      // Both axes are counted in whole tiles of 2560, and steps is the larger count plus one, so
      // it is never zero. For example, deltaX 6000 and deltaY -1000 give 2 and 0, so 3 steps of
      // 2000 and -333. The leftover -1 is applied after the loop.
      int tilesX = deltaX / 2560 < 0 ? -(deltaX / 2560) : deltaX / 2560;
      int tilesY = deltaY / 2560 < 0 ? -(deltaY / 2560) : deltaY / 2560;
      int steps = tilesX;
      if (tilesX < tilesY) {
         steps = tilesY;
      }

      boolean collided = false;
      int totalX = deltaX;
      int totalY = deltaY;
      int movedX = 0;
      int movedY = 0;
      if (actor.relinkPending) {
         actor.blockIndex = -1;
         actor.targetId = -1;
      }

      // step from the previous position towards the new one, one tile at a time
      actor.x -= deltaX;
      actor.y -= deltaY;
      probeX -= deltaX;
      probeY -= deltaY;
      ++steps;
      int stepX = deltaX / steps;
      int stepY = deltaY / steps;

      for(int step = 0; step < steps; ++step) {
         actor.x += stepX;
         actor.y += stepY;
         probeX += stepX;
         probeY += stepY;
         movedX += stepX;
         movedY += stepY;
         checkCollisions(actor, probeX, probeY);
         if (collisionMask != 0 || hitCount > 0 || slotMask != 0) {
            collided = true;
            break;
         }
      }

      if (!collided) {
         // Truncated steps may fall short of the full move, so the remainder gets one more probe.
         if (totalX == movedX && totalY == movedY) {
            actor.blockIndex = -1;
            actor.targetId = -1;
            return -1;
         }

         int restX = totalX - movedX;
         int restY = totalY - movedY;
         actor.x += restX;
         actor.y += restY;
         probeX += restX;
         probeY += restY;
         checkCollisions(actor, probeX, probeY);
         if (collisionMask == 0 && hitCount <= 0 && slotMask == 0) {
            actor.blockIndex = -1;
            actor.targetId = -1;
            return -1;
         }

         // The back-off below starts from the whole move.
         movedX = totalX;
         movedY = totalY;
      }

      int backX = movedX;
      int backY = movedY;
      boolean settle;
      decideSettle: {
         // Actors with neither bit 1 nor bit 8 always settle.
         if ((actor.flags & 9) != 0) {
            if (edgeFlags == 0 && slotMask == 0 && hitCount <= 0) {
               applyContacts(actor);

               for(int side = 0; side < 4; ++side) {
                  if (mergedHits[side] >= 0 && objects[mergedHits[side]].isActive()) {
                     if ((actor.flags & 8) != 0) {
                        actor.cooldown = 0;
                     }

                     settle = true;
                     break decideSettle;
                  }
               }

               settle = false;
            } else {
               settle = true;
            }
         } else {
            settle = true;
         }
      }

      if (settle) {
         // binary search for the contact position
         while(backX != 0 || backY != 0) {
            backX /= 2;
            backY /= 2;
            if (collisionMask == 0 && hitCount <= 0 && slotMask == 0) {
               actor.x += backX;
               actor.y += backY;
               probeX += backX;
               probeY += backY;
            } else {
               // Contacts equal to exitMask never become hitFlags.
               if (collisionMask != actor.exitMask) {
                  hitFlags = collisionMask;
               }

               actor.x -= backX;
               actor.y -= backY;
               probeX -= backX;
               probeY -= backY;
            }

            checkCollisions(actor, probeX, probeY);
         }

         if ((collisionMask != 0 || hitCount > 0 || slotMask != 0) && collisionMask != actor.exitMask) {
            hitFlags = collisionMask;
         }
      }

      // Bit n of bounced marks side n, and the method then returns -1 without side handling.
      if (bounced != 0) {
         for(int side = 0; side < 4; ++side) {
            if ((bounced & 1 << side) != 0) {
               actor.sideBounced[side] = true;
            }
         }

         actor.blockIndex = -1;
         return actor.blockIndex;
      }

      if ((actor.flags & 8) != 0) {
         actor.cooldown--;
      }

      applyContacts(actor);
      if (linkCount > 0) {
         boolean handled = false;

         for(int other = 0; other < debrisCount; ++other) {
            if (linked[other]) {
               if (other == actor.partner) {
                  handled = true;
               } else if (actor.targetId != debris[other].id) {
                  handled = true;
                  markBlock(debris[other].id, actor, -1, 0);
                  Actor target = debris[other];
                  // exchange the velocity components along the line between both actors
                  int ownVx = scaleByTime(actor.vx);
                  int ownVy = scaleByTime(actor.vy);
                  int otherVx = scaleByTime(target.vx);
                  int otherVy = scaleByTime(target.vy);
                  int dx = target.x - actor.x;
                  int dy = target.y - actor.y;
                  int distance = sqrt(dx * dx + dy * dy);
                  // The normal is in 8.8 fixed point, so the products are shifted right by 16
                  // below. Two actors at the same position give distance 0 and throw
                  // ArithmeticException.
                  int normalX = (dx << 8) / distance;
                  int normalY = (dy << 8) / distance;
                  int ownNormal = ownVx * normalX + ownVy * normalY;
                  int ownTangent = -ownVx * normalY + ownVy * normalX;
                  int otherNormal = otherVx * normalX + otherVy * normalY;
                  int otherTangent = -otherVx * normalY + otherVy * normalX;
                  // Each actor takes the other's normal component and keeps its own tangent
                  // component.
                  actor.vx = otherNormal * normalX - ownTangent * normalY >> 16;
                  actor.vy = otherNormal * normalY + ownTangent * normalX >> 16;
                  target.vx = ownNormal * normalX - otherTangent * normalY >> 16;
                  target.vy = ownNormal * normalY + otherTangent * normalX >> 16;
                  target.scale = actor.scale;
                  switch(actor.kind) {
                  case 2:
                     actor.scale = 1280;
                     target.scale = 1280;
                     break;
                  default:
                     break;
                  }

                  actor.update();
                  actor.targetId = debris[other].id;
                  debris[other].partner = actor.slot;
               }

               actor.relinkPending = false;
            }
         }

         // With savedCollisionMask 0, the actor returns to its start only when no link was handled.
         if (savedCollisionMask == 0) {
            if (!handled) {
               actor.x = startX;
               actor.y = startY;
            }

            actor.blockIndex = -1;
            return actor.blockIndex;
         }
      }

      if (savedEdgeFlags > 0) {
         boolean free = true;

         for(int side = 0; side < 4; ++side) {
            if (mergedHits[side] >= 0) {
               free = false;
            }
         }

         if (flagTimer > 0) {
            free = false;
         }

         if (free) {
            int edges = savedEdgeFlags;
            boolean reflected = false;
            // Each pair of edge bits reflects only when moving into that edge; with no reflection
            // the move is undone.
            if ((edges & 10) == 10 && actor.vx < 0) {
               reflected = true;
               actor.vx = -actor.vx;
               actor.reflect(false);
            }

            if ((edges & 5) == 5 && actor.vx > 0) {
               reflected = true;
               actor.vx = -actor.vx;
               actor.reflect(false);
            }

            if ((edges & 12) == 12) {
               if (actor.vy < 0) {
                  reflected = true;
                  actor.vy = -actor.vy;
                  actor.reflect(true);
               }

               actor.cooldown = 0;
            }

            if ((edges & 3) == 3 && actor.vy > 0) {
               reflected = true;
               actor.vy = -actor.vy;
               actor.reflect(true);
            }

            if (!reflected) {
               actor.x = startX;
               actor.y = startY;
            }

            actor.blockIndex = -1;
            return actor.blockIndex;
         }
      }

      if (flagTimer > 0) {
         actor.moveBy(hitFlags, 2560, 2560, -1);
         actor.blockIndex = -1;
         return actor.blockIndex;
      }

      if ((actor.flags & 64) != 0) {
         for(int side = 0; side < 4; ++side) {
            if (mergedHits[side] >= 0 && objects[mergedHits[side]].isActive()) {
               actor.idleTimer = 0;
            }
         }
      }

      int result = actor.blockIndex;
      // reorder the side hits according to the facing
      switch(actor.facing()) {
      case 1: {
         int swap = mergedHits[0];
         mergedHits[0] = mergedHits[3];
         mergedHits[3] = swap;
         int swap2 = mergedHits[1];
         mergedHits[1] = mergedHits[2];
         mergedHits[2] = swap2;
         break;
      }
      case 2: {
         int swap = mergedHits[0];
         mergedHits[0] = mergedHits[2];
         mergedHits[2] = swap;
         int swap2 = mergedHits[1];
         mergedHits[1] = mergedHits[3];
         mergedHits[3] = swap2;
         break;
      }
      case 4: {
         int swap = mergedHits[0];
         mergedHits[0] = mergedHits[1];
         mergedHits[1] = swap;
         int swap2 = mergedHits[3];
         mergedHits[3] = mergedHits[2];
         mergedHits[2] = swap2;
         break;
      }
      default:
         break;
      }

      if (mergedHits[1] >= 0 && mergedHits[2] >= 0) {
         mergedHits[0] = -1;
      }

      // drop duplicate hits of the same block
      for(int first = 0; first < 3; ++first) {
         if (mergedHits[first] != -1) {
            for(int second = first + 1; second < 4; ++second) {
               if (mergedHits[first] == mergedHits[second]) {
                  mergedHits[second] = -1;
               }
            }
         }
      }

      if (mergedHits[0] >= 0) {
         if (mergedHits[2] >= 0 && objects[mergedHits[0]].properties[0] != objects[mergedHits[2]].properties[0]) {
            objects[mergedHits[2]].active = false;
         }

         if (mergedHits[1] >= 0 && objects[mergedHits[0]].properties[0] != objects[mergedHits[1]].properties[0]) {
            objects[mergedHits[1]].active = false;
         }
      }

      // The result is the last side still holding a block.
      for(int side = 0; side < 4; ++side) {
         if (mergedHits[side] >= 0) {
            int blockId = mergedHits[side];
            markBlock(blockId, actor, -1, 0);
            actor.state = 5;
            result = blockId;
         }
      }

      if (settle) {
         actor.blockIndex = result;
         actor.moveBy(actor.contactMask, 2560, 2560, result);
         return result;
      } else {
         actor.relinkPending = false;
         return -1;
      }
   }


    // Tests the actor at the given position against players, door layers, base tiles,
    // effect regions, grouped objects, other actors and the level bounds, and saves
    // the results whenever anything was touched.
    private static void checkCollisions(Actor actor, int x, int y) {
        collisionMask = 0;
        baseTileMask = 0;
        edgeFlags = 0;
        freeze = 0;
        aborted = false;
        int playerHits;
        // Players are only tested for a ball that has an owner paddle and is not held. The loop
        // reads actors[0..3], so actors must have at least four entries.
        if (actor.owner != null && !actor.held) {
            int mask = 0;
            int velocityY = actor.vy;
            for (int n = 0; n < 4; n++) {
                // Players 0 and 1 count only while velocityY moves the way their reversed flag
                // allows (<= 0 if reversed, >= 0 if not). Players 2 and 3 count only while
                // velocityY <= 0.
                if (actors[n] != null && (n < 2 ? actors[n].playerFlag ? velocityY <= 0 : velocityY >= 0 : velocityY <= 0) && actor.overlaps(actors[n])) {
                    mask |= 1 << n;
                }
            }
            playerHits = mask;
        } else {
            playerHits = 0;
        }
        slotMask = playerHits;
        // A player contact ends the test here. Only savedPlayerMask is updated, so the other saved
        // results stay as they were from the earlier contact.
        if (playerHits != 0) {
            bounced = slotMask;
            return;
        }
        if (doorLayers != null) {
            for (int layer = 0; layer < doorLayers.length; layer++) {
                // Door layers are shifted by their stored offset, so the actor is tested in the
                // layer's own coordinates.
                layerMasks[layer] = computeMask(actor, x - pathData[layer][13], y - pathData[layer][14], doorLayers[layer]);
                // A layer with no contact that set aborted ends the whole test, and nothing is
                // saved.
                if (layerMasks[layer] == 0 && aborted) {
                    return;
                }
                // Cleared so a flag from a layer that did hit is not seen by the next layer.
                aborted = false;
                if (layerMasks[layer] > 0) {
                    for (int corner = 0; corner < 4; corner++) {
                        // tileHits is overwritten by every computeMask call, so it must be copied
                        // before the next layer or the base tiles are tested.
                        layerHits[layer][corner] = tileHits[corner];
                        if (tileHits[corner] >= 0) {
                            // Every object hit at a corner is switched to its touchedState, even
                            // if later tests override that corner.
                            objects[tileHits[corner]].state = objects[tileHits[corner]].touchedState;
                        }
                    }
                } else {
                    for (int corner = 0; corner < 4; corner++) {
                        layerHits[layer][corner] = -1;
                    }
                }
                collisionMask |= layerMasks[layer];
            }
        }
        if ((baseTileMask = computeMask(actor, x, y, baseTiles)) > 0) {
            for (int corner = 0; corner < 4; corner++) {
                baseTileHits[corner] = tileHits[corner];
                if (tileHits[corner] >= 0) {
                    objects[tileHits[corner]].state = objects[tileHits[corner]].touchedState;
                }
            }
        } else {
            for (int corner = 0; corner < 4; corner++) {
                baseTileHits[corner] = -1;
            }
        }
        collisionMask |= baseTileMask;

        // Effect regions
        int probe = -1;
        effectMask = 0;
        for (int corner = 0; corner < 4; corner++) {
            effectHits[corner] = -1;
        }
        if (effectCount > 0) {
            // The grid index is row * 3 + col, so probe 4 is the centre and 1, 3, 5 and 7 are the
            // edge middles.
            probeOffsets[1] = actor.halfSize;
            probeOffsets[2] = actor.size;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    probe++;
                    sampleX[probe] = x + probeOffsets[col];
                    sampleY[probe] = y + probeOffsets[row];
                }
            }
            // The corner points are moved to the middle between their neighbours
            sampleX[0] = sampleX[1] + sampleX[3] >> 1;
            sampleY[0] = sampleY[1] + sampleY[3] >> 1;
            sampleX[2] = sampleX[1] + sampleX[5] >> 1;
            sampleY[2] = sampleY[1] + sampleY[5] >> 1;
            sampleX[6] = sampleX[3] + sampleX[7] >> 1;
            sampleY[6] = sampleY[3] + sampleY[7] >> 1;
            sampleX[8] = sampleX[5] + sampleX[7] >> 1;
            sampleY[8] = sampleY[5] + sampleY[7] >> 1;
            // Regions are tested in order, so a later region overwrites an earlier one's id at the
            // same corner.
            for (int eff = 0; eff < effectCount; eff++) {
                frameIndex = 0;
                if (effects[eff].isNear(x, y, actor.size)) {
                    int id = effects[eff].params[0];
                    // Each corner tries the four probes from its table, and the first probe inside
                    // the region is enough.
                    for (int n = 0; n < 4; n++) {
                        byte point = topLeftProbes[n];
                        if (effects[eff].contains(sampleX[point], sampleY[point])) {
                            effectHits[0] = id;
                            effectMask |= 8;
                            break;
                        }
                    }
                    for (int n = 0; n < 4; n++) {
                        byte point = topRightProbes[n];
                        if (effects[eff].contains(sampleX[point], sampleY[point])) {
                            effectHits[1] = id;
                            effectMask |= 4;
                            break;
                        }
                    }
                    for (int n = 0; n < 4; n++) {
                        byte point = bottomLeftProbes[n];
                        if (effects[eff].contains(sampleX[point], sampleY[point])) {
                            effectHits[2] = id;
                            effectMask |= 2;
                            break;
                        }
                    }
                    for (int n = 0; n < 4; n++) {
                        byte point = bottomRightProbes[n];
                        if (effects[eff].contains(sampleX[point], sampleY[point])) {
                            effectHits[3] = id;
                            effectMask |= 1;
                            break;
                        }
                    }
                }
            }
        }
        collisionMask |= effectMask;

        // Grouped objects
        probe = -1;
        blockMask = 0;
        for (int corner = 0; corner < 4; corner++) {
            blockHits[corner] = -1;
        }
        if (groups != null) {
            probeOffsets[1] = actor.halfSize;
            probeOffsets[2] = actor.size;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    probe++;
                    sampleX[probe] = x + probeOffsets[col];
                    sampleY[probe] = y + probeOffsets[row];
                }
            }
            sampleX[0] = sampleX[1] + sampleX[3] >> 1;
            sampleY[0] = sampleY[1] + sampleY[3] >> 1;
            sampleX[2] = sampleX[1] + sampleX[5] >> 1;
            sampleY[2] = sampleY[1] + sampleY[5] >> 1;
            sampleX[6] = sampleX[3] + sampleX[7] >> 1;
            sampleY[6] = sampleY[3] + sampleY[7] >> 1;
            sampleX[8] = sampleX[5] + sampleX[7] >> 1;
            sampleY[8] = sampleY[5] + sampleY[7] >> 1;
            for (int group = 0; group < groups.length; group++) {
                if (groups[group] != null && groups[group].members != null) {
                    for (int member = 0; member < groups[group].members.length; member++) {
                        // Negative member entries and null objects are skipped. A later member
                        // overwrites an earlier one at the same corner.
                        if (groups[group].members[member] >= 0 && objects[groups[group].members[member]] != null) {
                            int index = groups[group].members[member];
                            if (objects[index].isNear(x, y, actor.size)) {
                                for (int n = 0; n < 4; n++) {
                                    byte point = topLeftProbes[n];
                                    if (objects[index].contains(sampleX[point], sampleY[point])) {
                                        blockHits[0] = index;
                                        blockMask |= 8;
                                        break;
                                    }
                                }
                                for (int n = 0; n < 4; n++) {
                                    byte point = topRightProbes[n];
                                    if (objects[index].contains(sampleX[point], sampleY[point])) {
                                        blockHits[1] = index;
                                        blockMask |= 4;
                                        break;
                                    }
                                }
                                for (int n = 0; n < 4; n++) {
                                    byte point = bottomLeftProbes[n];
                                    if (objects[index].contains(sampleX[point], sampleY[point])) {
                                        blockHits[2] = index;
                                        blockMask |= 2;
                                        break;
                                    }
                                }
                                for (int n = 0; n < 4; n++) {
                                    byte point = bottomRightProbes[n];
                                    if (objects[index].contains(sampleX[point], sampleY[point])) {
                                        blockHits[3] = index;
                                        blockMask |= 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        collisionMask |= blockMask;

        // Other actors
        hitCount = 0;
        if (debrisCount > 0) {
            // A type 2 actor leaves entries up to its own slot untouched and tests only the slots
            // after it. A partner is counted without an overlap test.
            if (actor.kind == 2) {
                actorHits[actor.slot] = false;
                for (int n = 0; n < actor.slot; n++) {
                    actorHits[n] = false;
                }
                if (actor.partner >= 0) {
                    hitCount++;
                    actorHits[actor.partner] = true;
                }
                for (int n = actor.slot + 1; n < debrisCount; n++) {
                    actorHits[n] = false;
                    if (actor.overlaps(debris[n])) {
                        actorHits[n] = true;
                        hitCount++;
                    }
                }
            } else {
                // debris and actorHits must have at least debrisCount entries.
                for (int n = 0; n < debrisCount; n++) {
                    actorHits[n] = false;
                    if (actor.overlaps(debris[n])) {
                        actorHits[n] = true;
                        hitCount++;
                    }
                }
            }
        }

        // Level bounds
        int bounds = 0;
        // Corner bits are 8 top-left, 4 top-right, 2 bottom-left and 1 bottom-right. So 10 means
        // both left corners and 5 both right corners. An actor at the edge uses player 0's bounds
        // and is flagged only while moving toward that bound.
        if (actor.atEdge) {
            if (actor.x - actor.halfSize <= actors[0].leftBound && actor.vx < 0) {
                bounds = 10;
            } else if (actor.x + actor.halfSize >= actors[0].rightBound && actor.vx > 0) {
                bounds = 5;
            }
        } else if (actor.x - actor.halfSize <= 25088) {
            bounds = 10;
        } else if (actor.x + actor.halfSize >= 83968) {
            bounds = 5;
        }
        // The top bound depends on whether player slot 2 is filled, the actor type, mode and
        // comboLevel.
        int top = 11008;
        if (actors[2] != null) {
            if (actor.kind == 2) {
                top = 16640;
            } else if (mode != 0 || comboLevel != 10) {
                top = -81920;
            }
        }
        // 0xc flags both top corners and 3 flags both bottom corners. The bottom is tested only
        // when the top is not hit, and never for type 0 actors.
        if (actor.y - actor.halfSize <= top) {
            bounds |= 0xc;
        } else if (actor.kind != 0 && actor.y + actor.halfSize >= 11008 + mapHeight * 2560) {
            bounds |= 3;
        }
        edgeFlags = bounds;

        // edgeFlags is merged into collisionMask here. Results are saved only when something was
        // touched, so a test that touches nothing leaves the previous contact in place.
        if ((collisionMask |= edgeFlags) != 0 || hitCount > 0 || slotMask != 0) {
            savedCollisionMask = collisionMask;
            for (int corner = 0; corner < 4; corner++) {
                savedBaseTileHits[corner] = baseTileHits[corner];
                savedEffectHits[corner] = effectHits[corner];
                savedBlockHits[corner] = blockHits[corner];
            }
            linkCount = hitCount;
            for (int n = 0; n < debrisCount; n++) {
                linked[n] = actorHits[n];
            }
            if (doorLayers != null) {
                for (int layer = 0; layer < doorLayers.length; layer++) {
                    for (int corner = 0; corner < 4; corner++) {
                        savedLayerHits[layer][corner] = layerHits[layer][corner];
                    }
                }
            }
            savedEdgeFlags = edgeFlags;
            blockedCount = 0;
            bounced = slotMask;
        }
    }

    // Merges the saved hits per corner and sets the actor's collision flags
    // if any corner touched something.
    private static void applyContacts(Actor actor) {
        for (int corner = 0; corner < 4; corner++) {
            // Priority per corner is base tiles first, then effect regions, then grouped objects,
            // then door layers in order. Each later one overwrites the earlier.
            mergedHits[corner] = savedBaseTileHits[corner];
            if (savedEffectHits[corner] >= 0) {
                mergedHits[corner] = savedEffectHits[corner];
            }
            if (savedBlockHits[corner] >= 0) {
                mergedHits[corner] = savedBlockHits[corner];
            }
        }
        if (doorLayers != null) {
            for (int layer = 0; layer < doorLayers.length; layer++) {
                int[] hits = savedLayerHits[layer];
                for (int corner = 0; corner < 4; corner++) {
                    if (hits[corner] >= 0) {
                        mergedHits[corner] = hits[corner];
                    }
                }
            }
        }
        // -1 means no corner hit. Contacts from bounds, actors or players alone leave it at -1
        // even though savedCollisionMask may be non-zero.
        actor.contactMask = -1;
        for (int corner = 0; corner < 4; corner++) {
            if (mergedHits[corner] >= 0) {
                actor.contactMask = savedCollisionMask;
            }
        }
    }

    // Returns the tile at the given cell, or -1 outside the level.
    static short tileAt(int column, int row, short[][] tiles) {
        // tiles is indexed [column][row]. Any cell outside levelWidth by levelHeight gives -1.
        if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
            return tiles[column][row];
        }
        return -1;
    }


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
		if (chapter == 0)
		{
			autosaveTimer = 0L;
		}

		autosaveTimer += frameDelta;
		chapter++;

		// Blink cycle of 500 ms. 0-149 ms gives 0, 150-249 gives -1, 250-399 gives -2, and 400-499
		// gives -1. At a stateTime of 1320 the tick is 320, so the phase is -2.
		int phaseTick = (int)(autosaveTimer % 500L);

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
		if (lastSelected != -1)
		{
			// The delay counts frames and must be set to 1 or more. The pre-decrement means a
			// delay of 0 or less never reaches 0 here.
			if (--pendingSoundDelay == 0)
			{
				InputHandler.play(lastSelected, pendingSoundArg);
				lastSelected = -1;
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
					switch (chapter)
					{
					case 1:
						sprites = new Sprite[103];
						openResource("/4");
						loadSprite(1, 0);

						InputHandler.ready = false;
						InputHandler.load(11);

						// getAppProperty returns null when the descriptor has no MIDlet-Version
						// entry.
						version = ((MIDlet)GloftBB3U.midlet).getAppProperty("MIDlet-Version");
						break;
					case 4:
						openResource("/2");
						loadSprite(2, 0);
						loadSprite(3, 1);

						Sprite.setPalette(Sprite.decodePalette(readData(2)));
						break;
					case 6:
						{
							openResource("/9");
							byte[] data = readData(1);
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

							byte[] data2 = readData(0);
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

						storyLives = 3;
						pendingNotices = 0;
						hasHelp = true;

						levelData = new int[10][];

						achievements = new boolean[51];
						levelSprites = new Effect[51];
						achievementLabels = new String[51];

						for (int i = 0; i < 51; ++i)
						{
							achievements[i] = false;
							levelSprites[i] = null;
							achievementLabels[i] = null;
						}

						upgradeTiers = new byte[18];

						resetScores();
						loadProgress();

						openResource("/EN");
						loadPageData(2, readData(2));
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
						if (frameImage == null && commandState == 0)
						{
							try
							{
								openResource("/5");
								byte[] data;
								frameImage = Image.createImage(data = readData(0), 0, data.length);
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
						selectMenu(soundMenu, 2);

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
					if (menuStep != 15)
					{
						++menuStep;
					}

					switch (menuStep)
					{
					case 0:
						menuResult = randomInt(9);
						break;
					case 1:
						(cheatGridMenu = new int[37])[35] = 2074;
						cheatGridMenu[36] = 2100;

						releaseLevel();
						sprites[100] = null;
						worldBackground = null;

						screenImage = null;
						mapGraphics = null;
						backImage = null;
						graphicsContext = null;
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

						if (commandState == 1)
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
							arrow = null;
							loadSounds();
							loadSounds();
							openResource("/14");
							int recordCount = 0;
							int pos = 0;
							int[][] counts = new int[15][2];
							byte[] data = readData(1);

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
								for (int j = 0; j < i; ++j)
								{
									if (stageThresholds[j] > stageThresholds[j + 1])
									{
										byte b = stageThresholds[j];
										stageThresholds[j] = stageThresholds[j + 1];
										stageThresholds[j + 1] = b;
									}
								}
							}

							openResource("/13");
							loadSprite(102, 4);

							buttonSprite = sprites[102];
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
							titleImage = Image.createImage(data = readData(0), 0, data.length);
							closeResource();
						}
						catch (Exception e)
						{
						}
						break;
					case 14:
						switch (commandState)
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
						switch (commandState)
						{
						case 0:
							commandState = 2;
							break;
						case 2:
							inputReady = true;
							selectMenu(mainMenu, 1);

							// shots is allocated only here, and other code checks it for null
							// before updating effects.
							if (specialEffectsEnabled)
							{
								shots = new Effect[5];
								openResource("/11");
								loadSprite(64, 7);
								sprites[64].addFrame(0, 0, -1, -1);
								closeResource();
							}
							break;
						default:
							break;
						}

						setState(2);
						finished = false;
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
				if (chapter <= 1 && inMenu)
				{
					setMode(10);
				}
				else
				{
					inMenu = false;
				}

				// Pending save data is applied on each frame it is set while the options menu is
				// not showing.
				if (currentMenu != startMenu && messageBytes != null)
				{
					parseFnResponse(messageBytes, false);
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
					if (++cursorRow >= cursorMax)
					{
						cursorRow = cursorMax - 1;
					}

					listDrawn = false;
				}

				if ((keysReleased & 1048576) != 0)
				{
					inputReady = false;
					setState(3);
				}

				break;
			case 11:
				// Saves only on the first frame, and only when data is ready.
				if (chapter == 1 && dataReady)
				{
					dataReady = false;
					saveProgress();
				}

				// The screen stays for at least 5 frames, then closes on any key or after 100
				// frames.
				if (chapter >= 5 && (keysPressed != 0 || chapter > 100))
				{
					messageBytes = null;
					popScreen();
				}

				break;
			case 13:
				{
					// Same stepping as the boot loader: step 0 needs loadStep to start at -1, and
					// step 15 repeats every frame until the tip is dismissed.
					if (menuStep != 15)
					{
						++menuStep;
					}

					switch (menuStep)
					{
					case 0:
						lastScore = randomInt(14);
						currentWorld = selectedWorld;
						exitRequested = false;
						frameImage = null;
						titleImage = null;
						hidden = true;
						break;
					case 1:
						sprites[43] = null;
						sprites[44] = null;
						sprites[14] = null;

						for (int i = 0; i < 20; ++i)
						{
							sprites[i + 23] = null;
						}

						releaseSprites();
						releaseSounds();
						sprites[64] = null;
						setMode(worldTable[selectedWorld][3]);
						hidden = true;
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
						// sprites[48] holds the frames of the level's tiles, which drawTileBlock draws
						hudFont = sprites[48];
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
						worldBackground = createLevelImage(currentWorld);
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

							exitRequested = true;

							if (briefingId >= 0)
							{
								clickText = readPage(briefingId);
								exitRequested = false;
							}

							// Level 35 never shows a briefing.
							if (levelIndex == 35)
							{
								exitRequested = true;
							}
						}
						else
						{
							exitRequested = true;
						}

						finished = true;
						System.gc();
						break;
					case 15:
						if (cheatToggle)
						{
							if ((keysPressed & 128) != 0 && --lastScore < 0)
							{
								lastScore = 13;
							}

							if ((keysPressed & 512) != 0 && ++lastScore >= 14)
							{
								lastScore = 0;
							}
						}

						// Any tip is dismissed on key release, or at once in mode 10.
						if (lastScore >= 0 && ((keysReleased & 2064) != 0 || mode == 10))
						{
							lastScore = -1;
						}

						if (lastScore == -1)
						{
							hidden = false;

							if (exitRequested)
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
								inputReady = true;

								if (arrow == null)
								{
									loadBackground(worldTable[selectedWorld][0]);
								}

								setState(15);
							}

							InputHandler.play(fireKey, -1);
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
					if (bonusTimer >= 0)
					{
						updateLayer(bonusTimer);
						break;
					}

					// The counter passes through 0 on exactly one frame and then stays at -1, so
					// it triggers the pause at most once.
					if (autoPauseTimer >= 0)
					{
						--autoPauseTimer;
					}

					if (cooldownA > 0)
					{
						--cooldownA;
					}

					if ((keysPressed & 1048576) != 0)
					{
						repaintFlags |= 16;

						if (mode != 8)
						{
							shiftSlots();
						}
					}

					if (cheatToggle && (keysPressed & 65536) != 0)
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

					if ((actors[0].flags & 8192) != 0 && bubbleCount == 0)
					{
						shiftSlots();
					}

					if ((keysReleased & 524288) != 0 || autoPauseTimer == 0)
					{
						boolean wasOpened;

						if (!isContinueAvailable())
						{
							wasOpened = false;
						}
						else
						{
							lastSelected = -1;
							InputHandler.stop();
							sprites[2].setStyle(worldTable[selectedWorld][3]);
							sprites[3].setStyle(worldTable[selectedWorld][3]);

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
						if (cheatToggle)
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
								lastMapY = 0;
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
							if (!revealing && (keysPressed & 2064) != 0)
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
								for (int i = 0; i < ballCount; ++i)
								{
									if (!balls[i].held)
									{
										balls[i].speed += 64;
									}
								}
							}

							speedUpCounter = 0;
						}

						if (mapState > lastMapX)
						{
							lastMapX = mapState;
						}

						// Free balls get a new maximum speed every frame; held balls keep theirs.
						for (int i = 0; i < ballCount; ++i)
						{
							if (balls[i] != null && !balls[i].held)
							{
								balls[i].maxSpeed = computeScrollOffset();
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

						if (shownStatusText != drawX || shownStatusValue != drawY)
						{
							clipFlags |= 16;
							shownStatusText = drawX;
							shownStatusValue = drawY;
						}

						if (hitTimer > 0)
						{
							--hitTimer;
						}

						if ((actors[0].flags & 32) == 0)
						{
							if (mode != 0)
							{
								if ((keysDown & 1028) != 0)
								{
									for (int i = 0; i < 2; ++i)
									{
										if (actors[i] != null)
										{
											actors[i].move(false);
										}
									}
								}
								else if ((keysDown & 4104) != 0)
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

								for (int j = 0; j < ballCount; ++j)
								{
									if (balls[j].held)
									{
										launched = true;
										balls[j].kill();
									}
								}

								if (!launched)
								{
									actors[0].fire();
								}
							}

							actors[0].step();

							if (levelStarted && (keysDown & 2064) != 0)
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
							clipFlags |= 80;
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
									balance = score;
									selectMenu(gameOverMenu, 1);

									timePenalty = 0L;

									// timePenalty is assigned inside the condition, so it stays 0
									// unless every earlier test passes. The penalty is 25000 +
									// 25000 * selectedWorld, capped at the score. In world 2 that
									// is 75000; with a score of 60000 the penalty becomes 60000
									// and the score drops to 0.
									if ((!keeperLevel || lives == 0) && mode == 9 && (timePenalty = 25000 + 25000 * selectedWorld) > score)
									{
										timePenalty = score;
									}

									score -= timePenalty;
									// Round and level times lose the same amount and are then
									// clamped at 0. The int casts assume the penalty fits in an
									// int.
									roundTime = (int)(roundTime - timePenalty);
									bestMoves = (int)(bestMoves - timePenalty);

									if (score < 0L)
									{
										score = 0L;
									}

									if (roundTime < 0)
									{
										roundTime = 0;
									}

									if (bestMoves < 0)
									{
										bestMoves = 0;
									}
								}
								else
								{
									// The balls array must have room for index ballCount.
									balls[ballCount] = new Actor(54528, 69376, computeScrollOffset() / 3, computeScrollOffset(), (byte)0);
									balls[ballCount].held = true;
									balls[ballCount].owner = actors[0];
									balls[ballCount].attach();
									++playerCount;
									++ballCount;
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
						for (int i = 0; i < ballCount; ++i)
						{
							if (balls[i].held)
							{
								balls[i].move(i);
								balls[i].collide(i);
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

							for (int j = 0; j < ballCount; ++j)
							{
								if (balls[j].held)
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
								drawX = 2532;
								idleTime -= frameDelta;
							}
							else
							{
								idleTime = 0L;
							}
						}
						else
						{
							drawX = 2051;

							if (!gameOverFlag)
							{
								shiftSlots();
							}
						}

						if (mode == 8)
						{
							drawX = 2051;
						}

						if (!revealing && levelStarted)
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

								if (effects[i].params[2] > 81920)
								{
									objects[effects[i].params[0]] = null;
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
						if (!revealing && !hintsDisabled && hasHelp && balls[0] != null)
						{
							hasHelp = false;
							addEntry(98, 11, 230, 192, 0, null);
							addEntry(98, 283 - (balls[0].size >> 8), 230, 10 + (balls[0].size >> 8), 1, null);
						}

						if (phaseCounter == 3)
						{
							for (int i = 0; i < effectCount; ++i)
							{
								if (effects[i].isFinished())
								{
									objects[effects[i].params[0]] = null;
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
						if (mode != 0 && mode != 5 && ballCount == 0 && (actors[0].flags & 32) == 0)
						{
							// In demo mode, world 7 never loses a ball. Mode 3 takes 10 seconds
							// off instead of a life.
							if (keeperLevel)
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
								if (lastMapY != 0)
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

									effectLevel = 0;
									actionTimer = computeScrollOffset();
									running = false;
									actionTimerMax = 1792;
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
						if (!keeperLevel && mode != 2)
						{
							aliveCount = 0;

							for (int i = 0; i < objectCount; ++i)
							{
								if (objects[i] != null && objects[i].isTarget)
								{
									++aliveCount;
								}
							}

							if (aliveCount == 0 && bonusTimer < 0 && mode != 5)
							{
								boolean pending = false;

								for (int i = 0; i < giftCount; ++i)
								{
									if (gifts[i] != null && gifts[i].params[0] >= 51)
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
							aliveCount = 5;
						}

						boolean anyHeld = false;

						for (int i = 0; i < ballCount; ++i)
						{
							if (balls[i].held)
							{
								anyHeld = true;
							}
						}

						// bubbleCount still holds the previous frame's count here, because it is
						// only recounted near the end of this frame. The alarm message is shown
						// only on the frame the alarm turns on.
						if (counter <= 5 && counter > 0)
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
						if (aliveCount <= 3 && hurryTimer < 0 && layers == null && mode != 5)
						{
							hurryTimer = 0;
						}

						if (hurryTimer >= 0 && !anyHeld && chainTable[0] == 0 && chainTable[1] == 0 && aliveCount > 0 && ++hurryTimer >= 300)
						{
							aliveCount = 2;
							hurryTimer = -1;
						}

						if (keeperLevel)
						{
							camera.update();
						}

						if (mode == 5)
						{
							updatePlayers();
						}
						else if (mode == 0)
						{
							updateTwoPaddles();
						}

						counter = 0;

						if (!revealing)
						{
							for (int i = 0; i < objectCount; ++i)
							{
								if (objects[i] != null)
								{
									objects[i].update();

									// Types 8 and 12 are not counted as bubbles for the alarm.
									if (objects[i].kind != 8 && objects[i].kind != 12)
									{
										++counter;
									}
								}
							}
						}

						if (groups != null)
						{
							for (int i = 0; i < groups.length; ++i)
							{
								if (groups[i] != null && groups[i].params[15] != 0)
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
				updateTimers();
				break;
			case 16:
				if ((keysReleased & 526352) != 0)
				{
					setState(14);
				}

				break;
			case 17:
				updateRoundOver();
				break;
			case 18:
				tickGameplay();
				break;
			case 20:
				updateTimer();
				break;
			case 21:
				recordStats();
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
				if (chapter <= 1 && inMenu)
				{
					if (currentMenu == mainMenu)
					{
						setMode(8);
					}

					loadLevel();
				}
				else
				{
					inMenu = false;
				}

				// The offset shrinks by half of frameMillis each frame, so 40 ms moves it by 20,
				// and it is clamped at 0 below.
				scrollOffset = (int)(scrollOffset - frameDelta / 2L);

				if (bossPhase >= 0)
				{
					// nextInt() % n can be negative, so stars spread up to n - 1 on either side of
					// the centre.
					int starX = 54528 + random.nextInt() % 29440;
					int starY = 38400 + random.nextInt() % 32896;

					if (chapter % 4 == 0)
					{
						spawnShot(starX, starY, randomInt(4), -1);
					}

					if (chapter % 10 == 0)
					{
						spawnShot(54528 + random.nextInt() % 29440, 38400 + random.nextInt() % 32896, randomInt(4), -2);
					}

					// The intro animation runs for 5 seconds of state time.
					if (gameState == 26 && autosaveTimer > 5000L)
					{
						bossPhase = -1;
					}
				}

				// unlock the bonus world once the rating threshold is crossed
				if (bossPhase == -1 && gameState == 26 && collected != null && totalRating >= stageThresholds[0] && shopRating < stageThresholds[0] && !bonusWorldUnlocked)
				{
					bossPhase = -2;
					confirmed = false;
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

				if (bossPhase == -1)
				{
					// 50 and 56 are Canvas.KEY_NUM2 and KEY_NUM8. From the last world, next wraps
					// to 0. Otherwise stepping forward stops at the second-to-last world, so the
					// last world is reached only by stepping back from 0.
					if (scrollKey == 50 || (keysReleased & 257) != 0)
					{
						if (selectedWorld == Updatable.WORLDS.length - 1)
						{
							selectedWorld = 0;
						}
						else if (++selectedWorld >= Updatable.WORLDS.length - 1)
						{
							selectedWorld = Updatable.WORLDS.length - 2;
						}

						confirmed = false;
						scrollKey = 0;
					}

					if (scrollKey == 56 || (keysReleased & 16386) != 0)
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

						confirmed = false;
						scrollKey = 0;
					}

					if ((keysReleased & 2064) != 0 || (keysReleased & 524288) != 0)
					{
						if (bossPhase == -2)
						{
							bossPhase = -1;
						}
						else if (worldProgress[selectedWorld] > 0)
						{
							if (selectedWorld == 5)
							{
								shopRating = (byte)countUnlocked();
								saveProgress();
								menuState = 0;
								selectedRow = 1;
								selectedCol = 0;
								exitFlag = 0;
								repeatInterval = 0;
								loadBackground(0);
								// the upgrade icons are "/10" entry 21; the file open here is "/8"
								openResource("/10");
								loadSprite(44, 21);
								lastBulletTime = 109056;
								repaintFlags = 16384;
								startBonusGame();
								setState(28);
							}
							else
							{
								inputReady = true;
								mode = 9;
								resetStage();

								// A saved level is resumed only if it belongs to the chosen world,
								// or is level 35. Otherwise play starts at the world's first
								// level; with 7 levels per world, saved level 16 belongs to world
								// 2.
								if (pendingLevel / 7 != selectedWorld && pendingLevel != 35)
								{
									resetTotals();
									levelIndex = selectedWorld * 7;
								}
								else
								{
									levelIndex = pendingLevel;
								}

								setState(13);
							}
						}
					}

					if ((keysReleased & 1048576) != 0)
					{
						inputReady = true;
						int item;

						// Falls back to item 1 when the entry is not found.
						if ((item = indexOfItem(mainMenu, 2074)) <= 0)
						{
							item = 1;
						}

						selectMenu(mainMenu, item);
						releaseSprites();
						setState(3);
						inMenu = true;
					}

					if (cheatToggle && (keysPressed & 131072) != 0)
					{
						selectMenu(cheatGridMenu, 1);
						setState(3);
					}

					break;
				}

				// During the intro, the selection follows introStep + 1 unless it is world 0.
				// Passing 4 selects world 5 and marks it as having progress.
				if (bossPhase >= 0)
				{
					if (selectedWorld > 0)
					{
						selectedWorld = bossPhase + 1;
					}

					if (selectedWorld > 4)
					{
						selectedWorld = 5;
						worldProgress[selectedWorld] = 1;
					}

					break;
				}

				if ((keysReleased & 2064) == 0 && (keysReleased & 524288) == 0 || bossPhase != -2)
				{
					break;
				}

				bossPhase = -1;
				break;
			case 27:
				updateEntries();
				break;
			case 28:
				updateMenuState();
				break;
			case 29:
				updateStageSelect();
				break;
			default:
				break;
			}
		}
		catch (Exception e)
		{
		}

		// Pointer input lasts one frame; it is cleared even after an exception.
		pointerState = 0;
		pointerX = -1;
		pointerY = -1;
	}


    private static void resetScores() {
        // Entries 17 to 56 form eight groups of five. Entries 17, 18, 19 and 20 of each group
        // start high, while entry 21 of each group and entry 56 start at zero.
        for (int i = 0; i < 57; i++) {
            scores[i] = 0L;
        }
        // records that keep a minimum start high
        for (int i = 0; i < 8; i++) {
            scores[17 + i * 5] = 360000000L;
            scores[19 + i * 5] = 360000000L;
            scores[18 + i * 5] = 999999L;
            scores[20 + i * 5] = 999999L;
        }
    }

    private static void resetTotals() {
        bestTime = 0L;
        bestMoves = 0;
        bestScoreValue = 0;
        bestLapTime = 0L;
    }

    private static void accumulateStats() {
        scores[13] += (long) roundTime;
        // time is rounded up to whole seconds
        scores[2] += (elapsedMillis + 999L) / 1000L * 1000L;
        scores[12] += (long) roundHits;
        scores[1] += (long) roundCatches;
        // Only state 17 counts a win. In modes 5, 0, 1, 3, 8 and 6, the counter is stored into
        // entries 8, 6, 4, 7, 11 and 9 before it increments, so the record trails the counter by
        // one.
        if (gameState == 17) {
            scores[0] += 1L;
            repaintFlags |= 0x40;
            if (mode == 5) {
                if (achievementCounter > scores[8]) {
                    scores[8] = achievementCounter;
                }
                achievementCounter++;
            }
            if (mode == 0) {
                if (achievementCounter > scores[6]) {
                    scores[6] = achievementCounter;
                }
                achievementCounter++;
            }
            if (mode == 1) {
                if (achievementCounter > scores[4]) {
                    scores[4] = achievementCounter;
                }
                achievementCounter++;
            }
            if (mode == 3) {
                if (achievementCounter > scores[7]) {
                    scores[7] = achievementCounter;
                }
                achievementCounter++;
            }
            if (mode == 8) {
                if (achievementCounter > scores[11]) {
                    scores[11] = achievementCounter;
                }
                achievementCounter++;
            }
            if (mode == 6) {
                if (achievementCounter > scores[9]) {
                    scores[9] = achievementCounter;
                }
                achievementCounter++;
            }
        }
        // Mode 9 keeps running totals, and paused time grows only while keeperLevel is set.
        if (mode == 9) {
            bestTime += (elapsedMillis + 999L) / 1000L * 1000L;
            bestMoves += roundTime;
            bestScoreValue += roundHits;
            if (keeperLevel) {
                bestLapTime += (elapsedMillis + 999L) / 1000L * 1000L;
            }
        }
    }

    GameCanvas() {
        Display.getDisplay(GloftBB3U.midlet).setCurrent(this);
        new Thread(this).start();
        setFullScreenMode(true);
        // Three button groups are used, and run scans them from index 2 down.
        buttonGroups = new Vector[3];
        for (int i = 0; i < 3; i++) buttonGroups[i] = new Vector();
        entryUsed = new byte[27];
        for (int j = 0; j < 27; j++) {
            entryUsed[j] = 0;
        }
        // -1 means no entry or index is selected.
        fadeAlpha = -1;
        entryCount = -1;
        pressedFrame = -1;
    }

    public final void run() {
        setState(0);
        while (!saveRequested) {
            // A phone paced the frames with its screen; here each frame waits out the rest of a
            // 50 ms step, the frame time that the frame counters and the 50 ms cap below assume.
            long wait = lastFrameStart + 50L - System.currentTimeMillis();
            if (wait > 0L) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }

            // Elapsed time since the last frame start. If the clock went backwards, the blink and
            // scroll stamps restart from now.
            frameDelta = (clockNow = System.currentTimeMillis()) - lastFrameStart;
            if (frameDelta < 0) {
                blinkStamp = clockNow;
                lastScrollTime = clockNow;
            }
            // Each step advances at most 50 ms. A 120 ms stall counts as 50, and a backward jump
            // also counts as 50.
            if (frameDelta > 50L || frameDelta < 0) frameDelta = 50L;
            lastFrameStart = clockNow;
            // While suspended is set (by pauseGame, cleared by showNotify), only key polling runs.
            // No frame is stepped or painted.
            if (suspended) {
                handleKeyInput();
                continue;
            }
            // resolve pointer events against the on-screen buttons
            pointer:
            {
                if (blinkCounter > 0) {
                    --blinkCounter;
                    if (blinkCounter == 0) {
                        if (activeButton != null) {
                            this.keyReleased(activeButton.keyCode);
                        }
                        Button.selectedIndex = -1;
                        pressedFrame = -1;
                        activeButtonId = 0;
                    } else {
                        confirmed = false;
                        // This assignment replaces any other pending repaint bits with 0x4000
                        // alone.
                        repaintFlags = 0x4000;
                    }
                } else if (pointerState != 0) {
                    confirmed = false;
                    repaintFlags = 0x4000;
                    // Groups are scanned from 2 down to 0 and entries from last to first, so the
                    // highest group and the latest entry win. The first hit ends the scan.
                    for (int l = 2; l >= 0; --l) {
                        for (int j = buttonGroups[l].size() - 1; j >= 0; --j) {
                            Button button;
                            if ((button = getEntry(l, j)) != null) {
                                if ((pointerState & 5) != 0 && button.contains(pointerX, pointerY)) {
                                    // Moving onto a different group-1 button resets key state
                                    // first, so the earlier button's key is not left held.
                                    if (activeButtonId != 0 && activeButtonId != button.keyCode) {
                                        resetKeys();
                                        activeButtonId = 0;
                                    }
                                    if (l == 1) activeButtonId = button.keyCode;
                                    activeButton = button;
                                    pressedFrame = button.frame;
                                    this.keyPressed(button.keyCode);

                                    break pointer;
                                }
                                if (pointerState == 2 && button.contains(releaseX, releaseY)) {
                                    if (activeButtonId != 0 && activeButtonId != button.keyCode) {
                                        resetKeys();
                                        activeButtonId = 0;
                                    }
                                    if (l == 1) activeButtonId = button.keyCode;
                                    activeButton = button;
                                    // A button with an index and a positive holdTime stays active
                                    // for that many frames and is released when blinkCounter
                                    // reaches zero. Otherwise it is released at once.
                                    blinkCounter = button.flags;
                                    if (button.frame >= 0 && blinkCounter > 0) {
                                        pressedFrame = button.frame;
                                        break pointer;
                                    }

                                    pressedFrame = -1;
                                    Button.selectedIndex = -1;
                                    activeButtonId = 0;
                                    this.keyReleased(button.keyCode);
                                    blinkCounter = 0;

                                    break pointer;
                                }

                            }
                        }
                    }

                    // The pointer hit no button, so focus and the active button are cleared.
                    pressedFrame = -1;
                    Button.selectedIndex = -1;
                    activeButtonId = 0;
                    activeButton = null;

                }
            }


            // Edge detection on the key bitmask. With prev 0b0110 and now 0b0011, keysPressed is
            // 0b0001 (bits newly set) and keysReleased is 0b0100 (bits that were set and are now
            // clear).
            keysPressed = ~prevKeyFlags & keysDown;
            keysReleased = prevKeyFlags & ~keysDown;
            prevKeyFlags = keysDown;
            frameDone = false;
            stepFrame();
            frameDone = true;
            // Once stepFrame requests the save, nothing is painted and the loop ends in
            // destroyApp.
            if (!saveRequested) {
                repaint();
                serviceRepaints();
                // Keys marked in keysCleared stay visible through this step and its paint, and are
                // dropped only afterwards.
                keysDown &= ~keysCleared;
                keysCleared = 0;
                InputHandler.update();
            }
        }
        GloftBB3U.midlet.destroyApp(true);
    }

    public final void activate() {
        Display.getDisplay(GloftBB3U.midlet).setCurrent(this);
    }

    private static void handleKeyInput() {
        // Records a key only when none is pending. Codes 1, 2, 7, 8, 10 and fireKey are kept with
        // a 5-frame delay, and any other code is discarded.
        if (lastSelected != -1 || !InputHandler.isPressed(0)) return;
        lastSelected = InputHandler.keyCodes[0];
        pendingSoundArg = InputHandler.args[0];
        if (lastSelected == 2 || lastSelected == 1 || lastSelected == fireKey || lastSelected == 7 || lastSelected == 8 || lastSelected == 10) {
            pendingSoundDelay = 5;
            InputHandler.stop();
            return;
        }
        lastSelected = -1;
    }

    public final void pauseGame() {
        suspended = true;
        clipFlags = -1;
        repaintFlags |= 0x1c00;
        handleKeyInput();
        resetKeys();
        switch (gameState) {
            case 3:
                if (isScrollMenu(currentMenu))
                    return;
                break;

            case 14:
                if (isContinueAvailable()) {
                    autoPauseTimer = 2;
                    return;
                }
                break;

            case 16:
            case 17:
            case 18:
                // In states 16 to 18, the flags saved earlier replace the bits set just above.
                repaintFlags = savedFlags;
                return;

            case 24:
                if (isScrollMenu(currentMenu) && alertLevel <= 0)
                    selectedItem = 2;
                break;

            case 28:
                repaintFlags |= 0x4000;
                if (menuState == 3) {
                    exitFlag = 1;
                    return;
                }
                break;

            default:
                break;
        }
    }

    protected final void hideNotify() {
        // The 30 ms pause ignores interruption.
        try {
            Thread.sleep(30L);
        } catch (Exception err) {
        }
        pauseGame();
    }

    protected final void showNotify() {

        try {
            Thread.sleep(30L);
        } catch (Exception err) {
        }
        clipFlags = -1;
        confirmed = false;
        listDrawn = false;
        suspended = false;
        // Timing restarts from the moment the canvas is shown again.
        segmentStart = System.currentTimeMillis();
    }

    public static void restart() {
        InputHandler.stop();
        saveProgress();
    }

    /**
     * Applies the item in slot 0. A positive item first clears player flag bits 0x6b8e and starts
     * the countdown at the full timeLimitMs.
     */
    private static void applyPowerUp() {
        actors[0].flags &= ~0x6b8e;
        if (chainTable[0] > 0) {
            idleTime = timeLimitMs;
            drawX = 2207;
        }
        autoFire = false;
        // Items 8, 10, 15 and 20 set gameOverFlag, which blocks further shifts and further
        // immediate activation in addToSlots.
        switch (chainTable[0]) {
            case 8:
                gameOverFlag = true;
                actors[0].addFlag(4);
                actors[0].animator.play((byte) 0);
                return;

            case 10:
                actors[0].addFlag(2);
                actors[0].weaponAnim.play((byte) 6);
                gameOverFlag = true;
                return;

            case 15:
                actors[0].addFlag(512);
                actors[0].ammo = 6;
                actors[0].jumpAnim.play((byte) 2);
                gameOverFlag = true;
                return;

            case 20:
                actors[0].addFlag(2048);
                actors[0].invulnerable = true;
                gameOverFlag = true;
                return;
        }
    }

    /**
     * Advances the queue by one slot. Nothing moves while autoFire or gameOverFlag is set, and
     * autoFire stays set until applyPowerUp clears it. For example, [3,5,0,0,0] becomes
     * [5,0,0,0,0].
     */
    static void shiftSlots() {
        idleTime = 0L;
        if (autoFire || gameOverFlag) return;
        autoFire = true;

        if (!gameOverFlag) {
            for (int i = 0; i < chainTable.length - 1; i++) {
                chainTable[i] = chainTable[i + 1];
            }
            chainTable[chainTable.length - 1] = 0;
        }
    }

    /**
     * Puts value in the lowest free slot. Slot 0 counts as free only while slot 1 is also empty.
     * Returns false when every slot is taken.
     */
    private static boolean addToSlots(int value) {
        int free = -1;
        for (int i = chainTable.length - 1; i >= 0; i--) {
            // The scan runs from the end, so the last assignment is the lowest index. With
            // [0,4,0,0,0], slot 2 is chosen because slot 0 is skipped.
            if (chainTable[i] == 0 && (i != 0 || chainTable[1] == 0))
                free = i;
        }
        if (free == -1) return false;
        chainTable[free] = value;
        // Only an item landing in slot 0 takes effect immediately. Items landing elsewhere get
        // buttons over the slot strip.
        if (free == 0) {
            if (!gameOverFlag) applyPowerUp();
        } else {
            addEntry(frameLimit, 2, 18, 18, 6, null);
            addEntry(frameLimit - 21, 2, 22, 22, 7, null);
        }
        return true;
    }

    private static void paintHud(Graphics g) {
        if(!musicOn)return;
        g.setClip(0, 0, 426, 320);
        sprites[68].setStyle(worldTable[selectedWorld][4]);
        for (int i = 0; i < chainTable.length; i++) {

            g.setColor(iconRects[worldTable[selectedWorld][4]][0]);
            // Slot i is drawn at frameLimit - 21 * (4 - i), 21 px apart. Slot 0 sits at frameLimit
            // - 84 and slot 4 at frameLimit.
            g.drawRect(frameLimit - 21 * (5 - i - 1), 2, 18, 18);

            g.setColor(iconRects[worldTable[selectedWorld][4]][1]);
            g.fillRect(frameLimit - 21 * (5 - i - 1) + 1, 3, 17, 17);
            if (chainTable[i] > 0) sprites[17].drawFrame(g, chainTable[i] - 1, frameLimit - 21 * (5 - i - 1) + 9, 10, 0);

        }
        if (idleTime > 0L) {
            // remaining time drawn as a shrinking outline around the first slot
            int i = (int) (((timeLimitMs - idleTime) * 72L) / timeLimitMs);


            // frameLimit is shifted to slot 0's x only for the outline and must be restored by the
            // matching += 84.
            frameLimit -= 84;
            g.setColor(iconRects[worldTable[selectedWorld][4]][1]);
            if (i < 18) {
                g.drawLine(frameLimit + i, 2, frameLimit + 18, 2);
                g.drawLine(frameLimit + 18, 2, frameLimit + 18, 20);
                g.drawLine(frameLimit, 20, frameLimit + 18, 20);
                g.drawLine(frameLimit, 2, frameLimit, 20);
            } else if (i < 36) {
                g.drawLine(frameLimit + 18, 2 + (i - 18), frameLimit + 18, 20);
                g.drawLine(frameLimit, 20, frameLimit + 18, 20);
                g.drawLine(frameLimit, 2, frameLimit, 20);
            } else if (i < 54) {
                g.drawLine(frameLimit, 20, frameLimit + 18 - i + 36, 20);
                g.drawLine(frameLimit, 2, frameLimit, 20);
            } else
                g.drawLine(frameLimit, 2, frameLimit, 20 - i + 54);
            frameLimit += 84;
        }
        // The slot-0 button exists only while slot 0 holds an item and the mode is not 8.
        // Otherwise it is removed.
        if (chainTable[0] > 0 && mode != 8) drawSpriteButton(g, 18, 7, 406, 300, 3, 0, 0);
        else {
            removeEntry(2, 18);
            activeButton = null;
        }
    }

    private static void updateEnemies() {

        // scores[3] keeps the most balls seen at once.
        if (ballCount > scores[3]) scores[3] = ballCount;

        if (balls[0] != null) {
            // While frameTime is positive it counts down by the frame time, and sizes are not
            // updated.
            if (frameTime > 0L) frameTime -= frameDelta;
            else {
                for (int i = 0; i < ballCount; i++) {
                    // A ball at the base size 0xc00 with no 0x77 flags keeps its size.
                    if (balls[i].size != 0xc00 || (balls[i].flags & 0x77) != 0) {
                        balls[i].updateSize();
                    }
                }
            }
        }
        maxBalls = 30;
        // While the player is invulnerable, each bouncing ball lowers the cap of 30 by one.
        if (actors[0].invulnerable) {
            for (int i = 0; i < ballCount; i++) {
                if (balls[i].bounces) {
                    maxBalls--;
                }
            }
        }

        for (int i = 0; i < ballCount; i++) {
            for (int j = 0; j < 4; j++) {
                balls[i].touched[j] = false;
            }
            if (!balls[i].held) {
                balls[i].prepare(i);
                moveActor(balls[i]);
                balls[i].lastY = balls[i].currentY;
                balls[i].prevX = balls[i].x;
                balls[i].prevY = balls[i].y;
                balls[i].integrate(i);

                for (int j = 0; j < 2; ++j) {
                    if (balls[i].touched[j]) {
                        if (actors[j].playerFlag) {
                            if (balls[i].tryHit(actors[j], (balls[i].x - actors[j].x << 1) * balls[i].speed / actors[j].size, false)) {
                                actors[j].hit = true;
                                actors[j].state = 3;
                                actors[j].counter = -1;
                            }
                        } else {
                            hitToggle = !hitToggle;
                            cooldown = hitTable[0];
                            // A ball whose top is below the actor's y reverses vx once while
                            // falling. The bounced flag is cleared again by a normal hit.
                            if (balls[i].y - balls[i].halfSize > actors[j].y) {
                                if (!balls[i].bounced && balls[i].vy > 0) {
                                    balls[i].bounced = true;
                                    balls[i].vx = -balls[i].vx;
                                }
                            } else if ((actors[j].flags & 2) != 0 && actors[j].hitTimer <= 0L && playerCount < lastLevelState && (prevKeyFlags & 0x800) == 0) {
                                // the player catches the ball
                                actors[j].hit = true;
                                actors[j].state = -3;
                                actors[j].counter = 1;
                                playerCount++;
                                balls[i].vx = balls[i].x - actors[j].x;
                                balls[i].vy = 0;
                                balls[i].held = true;
                                balls[i].owner = actors[j];
                            } else {
                                balls[i].bounced = false;
                                if (balls[i].tryHit(actors[j], (balls[i].x - actors[j].x << 1) * balls[i].speed / actors[j].size, true)) {
                                    if (balls[i].edgeDamped && Math.abs(balls[i].x - actors[j].x) > actors[j].size / 4) {
                                        balls[i].vx = balls[i].vx / 2;
                                    }
                                    actors[j].hit = true;
                                    actors[j].state = -3;
                                    actors[j].counter = 1;
                                }
                            }

                        }
                    }
                }

                // Each remaining comboLevel lets one falling ball rebound from the 298 px line
                // instead of escaping.
                if (comboLevel > 0) {
                    if (balls[i].vy > 0 && balls[i].y + balls[i].halfSize > 76288) {
                        balls[i].vy = -balls[i].vy;
                        balls[i].y = 76288 - balls[i].halfSize;
                        comboLevel--;
                        balls[i].state = 0x3ef;
                    }
                }
                // the ball left the bottom of the field
                if (balls[i].y - balls[i].halfSize > 81920) {
                    if (mode == 5) {
                        ballCount--;
                        escapedCount++;

                        if (ballCount > 0) {
                            // Swap-remove: the last ball moves into slot i, and i-- processes it
                            // this frame. Ball order is not kept.
                            balls[i] = balls[ballCount];
                            i--;
                        } else {
                            currentPage++;
                            repaintFlags |= 0x3e;
                        }
                        balls[ballCount] = null;
                    } else {
                        ballCount--;
                        escapedCount++;
                        if (ballCount > 0) {
                            balls[i] = balls[ballCount];
                            balls[ballCount] = null;
                            i--;
                        } else if (lastMapY > 0) {
                            return;
                        } else {
                            return;
                        }
                    }
                    // The slot now holds another ball, or none, so the rest is left to the next
                    // turn of the loop.
                    continue;
                }
            }


            if (keeperLevel && Math.abs((balls[i].x >> 8) - camera.centerX()) <= Math.abs(3072 + camera.width()) >> 9 && Math.abs((balls[i].y >> 8) - camera.centerY()) <= Math.abs(3072 + camera.height()) >> 9) {
                Actor actor = balls[i];
                Camera cam = camera;

                Actor target = actor;

                // Balls near the camera get velocity signs forced away from its centre on each
                // axis. With y growing downward, a ball above the centre gets vy <= 0 and one left
                // of it gets vx <= 0.
                if (actor.x >= cam.left() && target.x <= cam.right() && target.y <= cam.centerY() << 8) {
                    target.vy = (target.vy > 0) ? -target.vy : target.vy;
                }


                if (target.x >= cam.left() && target.x <= cam.right() && target.y >= cam.centerY() << 8) {
                    target.vy = (target.vy < 0) ? -target.vy : target.vy;
                }

                if (target.y >= cam.top() && target.y <= cam.bottomEdge() && target.x <= cam.centerX() << 8) {
                    target.vx = (target.vx < 0) ? target.vx : -target.vx;
                }

                if (target.y >= cam.top() && target.y <= cam.bottomEdge() && target.x >= cam.centerX() << 8) {
                    target.vx = (target.vx > 0) ? target.vx : -target.vx;
                }
                camera.track(balls[i], 0xf);


            }


        }

    }


    static void resetEnemyPositions() {
        // Only the first min(ballCount, startBalls) balls return to base size 0xc00 and radius
        // 0x600 (12 px and 6 px).
        int count = ballCount < startBalls ? ballCount : startBalls;
        for (int i = 0; i < count; i++) {
            balls[i].size = 0xc00;
            balls[i].halfSize = 0x600;
        }
    }

    private static void updateDebris() {

        // All slot keys are cleared before any piece moves.
        for (int i = 0; i < debrisCount; i++) debris[i].slotKey = -1;

        for (int i = 0; i < debrisCount; i++) {

            if (objects[debris[i].id].tier > 6) {
                removeDebris(i);
                // After removal, a piece swapped into i is examined on the next pass.
                if (i < debrisCount) --i;
            } else {
                Actor actor;
                // A resting piece that regains weight wakes for one frame without decaying or
                // moving.
                if ((actor = debris[i]).resting && actor.speed > 0) {
                    actor.resting = false;
                } else {
                    // Weight decays by 10/11 each frame, for example 1000, 909, 826. At 512 or
                    // below the piece comes to rest with zero velocity.
                    actor.speed = actor.speed * 10 / 11;
                    if (actor.speed > 512) actor.stop();
                    else {
                        actor.resting = true;
                        actor.speed = 0;
                        actor.vx = 0;
                        actor.vy = 0;
                    }

                    actor.y += scaleByTime(actor.vy);
                    actor.x += scaleByTime(actor.vx);
                }
                debris[i].sideHit = -1;
                debris[i].state = -1;
                debris[i].slot = i;
                moveActor((debris[i]));
                debris[i].prevX = debris[i].x;
                debris[i].prevY = debris[i].y;
            }
        }
    }

    private static void removeDebris(int index) {
        // The particle spawns at the piece's top-left corner, and the piece's object entry is
        // released with it.
        spawnParticle((short) 0x36, 0, 0, debris[index].x - debris[index].halfSize, debris[index].y - debris[index].halfSize);
        objects[debris[index].id] = null;
        debris[index] = null;
        debrisCount--;
        // Swap-remove keeps pieces packed in 0..debrisCount-1.
        if (index < debrisCount) {
            debris[index] = debris[debrisCount];
            debris[debrisCount] = null;
        }
    }


    // Hits every block that borders the given block in the map, each one only once.
    static int markReachable(int targetId, short[][] map) {
        if (objects[targetId] == null) {
            return -1;
        }
        // Only type 2 blocks spread. A missing block, another type, or a running timer gives -1.
        if (objects[targetId].properties[0] == 2) {
            if (objects[targetId].timer > 0) {
                return -1;
            }
            objects[targetId].timer = 0;
            int startX = objects[targetId].tileX;
            int startY = objects[targetId].tileY;
            int width = objects[targetId].tileWidth;
            int height = objects[targetId].tileHeight;
            // Up to 20 distinct neighbour ids are remembered. -1 marks a free slot and never
            // matches, because only cells > -1 are read.
            int[] checked = new int[20];
            for (int i = 0; i < checked.length; i++) {
                checked[i] = -1;
            }
            // This scans the rows just above and below the block, from startX - 1 to startX +
            // width inclusive, so the corners are covered. For a 2x1 block at (5,3), it checks x 4
            // to 7 at y 2 and y 4.
            int xi = startX - 1;
            while (true) {
                if (xi > startX + width) {
                    break;
                }
                if (xi >= 0 && xi < map.length) {
                    if (startY - 1 >= 0 && startY - 1 < map[0].length && map[xi][startY - 1] > -1) {
                        int id = map[xi][startY - 1];
                        int found = 0;
                        for (int i = 0; i < checked.length; i++) {
                            if (id == checked[i]) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            for (int i = 0; i < checked.length; i++) {
                                if (checked[i] == -1) {
                                    checked[i] = id;
                                    break;
                                }
                            }
                            // Neighbours are hit with no shooter, damage 30 and hitType 2.
                            markBlock(id, null, 30, 2);
                        }
                    }
                    if (startY + height >= 0 && startY + height < map[0].length && map[xi][startY + height] > -1) {
                        int id = map[xi][startY + height];
                        int found = 0;
                        for (int i = 0; i < checked.length; i++) {
                            if (id == checked[i]) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            for (int i = 0; i < checked.length; i++) {
                                if (checked[i] == -1) {
                                    checked[i] = id;
                                    break;
                                }
                            }
                            markBlock(id, null, 30, 2);
                        }
                    }
                }
                xi++;
            }
            // The side columns cover only the block's own rows, because the corners were done
            // above. The map is indexed [x][y] and must have at least one column.
            for (int yi = startY; yi < startY + height; yi++) {
                if (yi >= 0 && yi < map[0].length) {
                    if (startX - 1 >= 0 && startX - 1 < map.length && map[startX - 1][yi] > -1) {
                        int id = map[startX - 1][yi];
                        int found = 0;
                        for (int i = 0; i < checked.length; i++) {
                            if (id == checked[i]) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            for (int i = 0; i < checked.length; i++) {
                                if (checked[i] == -1) {
                                    checked[i] = id;
                                    break;
                                }
                            }
                            markBlock(id, null, 30, 2);
                        }
                    }
                    if (startX + width >= 0 && startX + width < map.length && map[startX + width][yi] > -1) {
                        int id = map[startX + width][yi];
                        int found = 0;
                        for (int i = 0; i < checked.length; i++) {
                            if (id == checked[i]) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            for (int i = 0; i < checked.length; i++) {
                                if (checked[i] == -1) {
                                    checked[i] = id;
                                    break;
                                }
                            }
                            markBlock(id, null, 30, 2);
                        }
                    }
                }
            }
            return 1;
        }
        return -1;
    }

    // 25088 and 11008 are the map origin (98, 43) in 8.8 fixed point; 2560 is one 10-pixel tile.
    static void markBlock(int targetId, Actor shooter, int damage, int hitType) {
        int layerOffsetX = 0;
        int layerOffsetY = 0;
        if (targetId >= 0 && objects[targetId] != null) {
            if (shooter != null) {
                if (mode == 0) {
                    objects[targetId].verses = shooter.cardData;
                }
                Block target = objects[targetId];
                if (target.group >= 0) {
                    target.setAngle(angle(shooter.vx, -shooter.vy));
                }
            }
            if (objects[targetId].layer > 0) {
                // Shifting right and then left by 8 drops the fraction. For example, 0x1280
                // becomes 18 pixels and is added back as 0x1200.
                layerOffsetX = pathData[objects[targetId].layer - 1][13] >> 8;
                layerOffsetY = pathData[objects[targetId].layer - 1][14] >> 8;
            }
            switch (objects[targetId].kind) {
                case 10:
                case 11:
                    if (shooter != null) {
                        Block b = objects[targetId];
                        // This is the shooter's position relative to the map origin and the layer
                        // offset, compared below with the block's bounds. Types 15 to 18 only take
                        // a hit from one side. A miss returns before any damage or redraw.
                        int x2 = shooter.x - (layerOffsetX << 8) - 25088;
                        int y2 = shooter.y - (layerOffsetY << 8) - 11008;
                        boolean hit;
                        switch (b.properties[0]) {
                            case 15:
                                hit = y2 >= b.maxY() && x2 <= b.maxX() && b.minX() <= x2;
                                break;
                            case 16:
                                hit = y2 <= b.minY() && x2 <= b.maxX() && b.minX() <= x2;
                                break;
                            case 17:
                                hit = x2 >= b.maxX() && y2 <= b.maxY() && b.minY() <= y2;
                                break;
                            case 18:
                                hit = x2 <= b.minX() && y2 <= b.maxY() && b.minY() <= y2;
                                break;
                            default:
                                hit = true;
                                break;
                        }
                        if (!hit) {
                            return;
                        }
                    } else if (hitType == 1) {
                        // A hit of type 1 with no shooter leaves types 16 to 18 untouched, but
                        // type 15 and the others are still hit.
                        switch (objects[targetId].properties[0]) {
                            case 16:
                            case 17:
                            case 18:
                                return;
                            default:
                                break;
                        }
                    }
                    if (objects[targetId].properties[0] == -1) {
                        if (objects[targetId].group >= 0) {
                            // Grouped blocks add sampleX and sampleY unscaled, plus power and offsetY.
                            // Ungrouped blocks scale their cell by 2560. The break only leaves the
                            // switch, so damage is still applied.
                            spawnShot(objects[targetId].tileX + 25088 + (layerOffsetX << 8) + objects[targetId].offsetX, objects[targetId].tileY + 11008 + (layerOffsetY << 8) + objects[targetId].offsetY, worldTable[selectedWorld][8], targetId);
                            break;
                        }
                        spawnShot(objects[targetId].tileX * 2560 + 25088 + (layerOffsetX << 8), objects[targetId].tileY * 2560 + 11008 + (layerOffsetY << 8), worldTable[selectedWorld][8], targetId);
                        break;
                    }
                    if (objects[targetId].timer < 0) {
                        if (objects[targetId].properties[0] == 2) {
                            // A timer of 5 makes markReachable return -1 for this block, so a
                            // chain of hits can't come back to it.
                            objects[targetId].timer = 5;
                            spawnShot(objects[targetId].tileX * 2560 + 25088 + (layerOffsetX << 8), objects[targetId].tileY * 2560 + 11008 + (layerOffsetY << 8), worldTable[selectedWorld][8], targetId);
                            break;
                        }
                        if (shooter == null) {
                            objects[targetId].timer = 1;
                            break;
                        }
                        objects[targetId].timer = 0;
                    }
                    break;
                default:
                    break;
            }
            // A damage of -1 asks for the default. A shooter's value replaces the hitType-based
            // one.
            if (damage == -1) {
                damage = 10;
                if (hitType == 1 && powerTier > 0) {
                    damage = 20;
                }
                if (shooter != null) {
                    int baseDamage = 15;
                    if (shooter.size == 4096) {
                        baseDamage = 20;
                    } else if (shooter.size == 2048) {
                        baseDamage = 10;
                    }
                    // Bits 0, 1 and 3 of state, or a kind 2 shooter, give 1000 before the bonuses.
                    if ((shooter.flags & 0xb) != 0 || shooter.kind == 2) {
                        baseDamage = 1000;
                    }
                    // Each bonus adds bonus/500 of the base, truncated. For example, base 20 with
                    // speedBonus 250 gives 30, and then powerBonus 100 gives 36.
                    int speedDamage = baseDamage + baseDamage * shooter.speedBonus / 500;
                    damage = speedDamage + speedDamage * shooter.powerBonus / 500;
                }
            }
            needsMapRedraw = true;
            // This is the health before damage, kept so a gift block can be restored further down.
            int health = objects[targetId].health;
            int cardType = -1;
            if (objects[targetId].properties[0] == 19) {
                objects[targetId].triggered = true;
                int layer = objects[targetId].layer;
                int group = objects[targetId].group;
                boolean ready = true;
                if (group >= 0) {
                    int[] members = groups[group].members;
                    for (int i = 0; i < members.length; i++) {
                        Block member;
                        // A group is ready when every type 19 member is triggered or already has a
                        // timer of 0 or more. Then all members get timer 1. Negative ids are
                        // skipped.
                        if (members[i] >= 0 && (member = objects[members[i]]).properties[0] == 19 && !member.triggered && member.timer < 0) {
                            ready = false;
                            break;
                        }
                    }
                    if (ready) {
                        for (int i = 0; i < members.length; i++) {
                            Block member;
                            if (members[i] >= 0 && (member = objects[members[i]]).properties[0] == 19) {
                                member.timer = 1;
                            }
                        }
                    }
                } else {
                    // Without a group, the same readiness rule applies to every type 19 block on
                    // the same layer.
                    for (int i = 0; i < objectCount; i++) {
                        Block member;
                        if ((member = objects[i]) != null && member.layer == layer && member.properties[0] == 19 && !member.triggered && member.timer < 0) {
                            ready = false;
                            break;
                        }
                    }
                    if (ready) {
                        for (int i = 0; i < objectCount; i++) {
                            Block member;
                            if ((member = objects[i]) != null && member.layer == layer && member.properties[0] == 19) {
                                member.timer = 1;
                            }
                        }
                    }
                }
                objects[targetId].activated = true;
            } else if (objects[targetId].properties[0] == 22) {
                objects[targetId].frames++;
            } else if (objects[targetId].breakable) {
                objects[targetId].health -= damage;
                // A breakable block with typeData[3] of 0 and fewer than 2 live neighbours is
                // destroyed whatever the damage.
                if (objects[targetId].properties[3] == 0 && objects[targetId].liveNeighbors() < 2) {
                    objects[targetId].health = -1;
                }
            } else if (objects[targetId].kind == 12) {
                objects[targetId].redraw = true;
            }
            if (objects[targetId].health <= 0) {
                // Kinds 0, 1 and 4 to 7 drop worldTable[selectedWorld][8], and kinds 2 and 3 drop
                // [9]. Other kinds drop nothing.
                switch (objects[targetId].kind) {
                    case 0:
                    case 1:
                        cardType = worldTable[selectedWorld][8];
                        break;
                    case 2:
                    case 3:
                        cardType = worldTable[selectedWorld][9];
                        break;
                    case 4:
                    case 5:
                        cardType = worldTable[selectedWorld][8];
                        break;
                    case 6:
                    case 7:
                        cardType = worldTable[selectedWorld][8];
                        break;
                    default:
                        break;
                }
                if (cardType >= 0) {
                    if (objects[targetId].group >= 0) {
                        spawnShot(objects[targetId].tileX + 25088 + (layerOffsetX << 8) + objects[targetId].offsetX, objects[targetId].tileY + 11008 + (layerOffsetY << 8) + objects[targetId].offsetY, cardType, targetId);
                    } else {
                        spawnShot(objects[targetId].tileX * 2560 + 25088 + (layerOffsetX << 8), objects[targetId].tileY * 2560 + 11008 + (layerOffsetY << 8), cardType, targetId);
                    }
                }
                if (objects[targetId].properties[0] == 3 && objects[targetId].linkedEffects != null) {
                    // Only one gift comes out per hit, and only while the block has no live
                    // follow-up effect. The first nonzero giftIds slot is emptied, and
                    // activatePlayer is recounted from the slots that are still filled.
                    if (objects[targetId].next == null || objects[targetId].next.life == 0) {
                        spawnShot(objects[targetId].tileX * 2560 + 25088 + (layerOffsetX << 8), objects[targetId].tileY * 2560 + 11008 + (layerOffsetY << 8), worldTable[selectedWorld][8], targetId);
                        Block block = objects[targetId];
                        int removedGift = 0;
                        for (int i = 0; i < 4; i++) {
                            if (block.giftIds[i] != 0) {
                                removedGift = block.giftIds[i];
                                block.giftIds[i] = 0;
                                break;
                            }
                        }
                        block.activatePlayer = 0;
                        for (int i = 0; i < 4; i++) {
                            if (block.giftIds[i] != 0) {
                                block.activatePlayer++;
                            }
                        }
                        if (objects[targetId].activatePlayer <= 0) {
                            objects[targetId].health = -1;
                            objects[targetId].linkedEffects = null;
                            if (objects[targetId].layer == 0) {
                                // Once the last gift is gone, a marker tile is placed over the
                                // block's area. Layer 0 uses baseTiles, and layer n uses
                                // doorLayers[n - 1].
                                spawnEntity(objects[targetId].tileX, objects[targetId].tileY, objects[targetId].tileWidth, objects[targetId].tileHeight, findMarkerTile(6, 5), baseTiles, objects[targetId].layer);
                            } else {
                                spawnEntity(objects[targetId].tileX, objects[targetId].tileY, objects[targetId].tileWidth, objects[targetId].tileHeight, findMarkerTile(6, 5), doorLayers[objects[targetId].layer - 1], objects[targetId].layer);
                            }
                        }
                        if (removedGift > 0) {
                            // Adding 1280 (half a tile) and using sampleY + 1 drops the gift at the
                            // bottom centre of the block's cell. The layer offsets are passed
                            // separately instead of being added to the position.
                            addGift(removedGift, objects[targetId].tileX * 2560 + 1280 + 25088, (objects[targetId].tileY + 1) * 2560 + 11008, layerOffsetX, layerOffsetY, true);
                        }
                    }
                    if (objects[targetId].activatePlayer > 0) {
                        // While gifts remain, the block is put back to its health from before this
                        // hit and its timer to -1, so it survives until every gift has been
                        // dropped.
                        objects[targetId].health = health;
                        objects[targetId].timer = -1;
                    }
                }
                // The timer < 0 guard starts destruction once only, so later hits on a block at
                // zero health don't count the kill again.
                if (objects[targetId].health <= 0 && objects[targetId].timer < 0) {
                    objects[targetId].timer = 0;
                    if (shooter != null) {
                        shooter.kills++;
                    }
                }
            } else {
                Block block;
                // A damaged kind 2 or 3 block is capped at 10 health and switched to its damaged
                // frame. If findTileDef finds none, the old frame stays.
                if (((block = objects[targetId]).kind == 2 || block.kind == 3) && block.health <= 15) {
                    if (block.health > 10) {
                        block.health = 10;
                    }
                    int oldFrameIndex = block.frameIndex;
                    block.frameIndex = findTileDef(3, spriteFrames[block.frameIndex][2]);
                    if (block.frameIndex < 0) {
                        block.frameIndex = oldFrameIndex;
                    } else {
                        block.reset();
                        block.mapCol = -1;
                        block.mapRow = -1;
                        byte tileType = (byte) spriteFrames[block.frameIndex][1];
                        // The byte to look for is (frame[2] << 4) ^ frame[1], truncated to a byte.
                        // For example, 3 and 5 give 0x35.
                        byte wanted = (byte) (spriteFrames[block.frameIndex][2] << 4 ^ tileType);
                        for (int row = 0; row < collisionMap.length; row++) {
                            for (int column = 0; column < collisionMap[0].length; column++) {
                                // The low 8 bits of a cell are a 1-based index into gfxData, where
                                // 0 means empty. The last matching cell wins, and -1/-1 means none
                                // matched.
                                if ((collisionMap[row][column] & 0xff) > 0 && (gfxData[(collisionMap[row][column] & 0xff) - 1] & 0xff) == (wanted & 0xff)) {
                                    block.mapRow = row;
                                    block.mapCol = column;
                                }
                            }
                        }
                    }
                    block.activated = true;
                }
            }
            // A follow-up effect is attached only when the frame defines one (column 12 >= 0) and
            // there is no live effect already.
            if (targetId >= 0 && objects[targetId] != null && spriteFrames[objects[targetId].frameIndex][12] >= 0 && (objects[targetId].next == null || objects[targetId].next.life == 0)) {
                objects[targetId].next = new Effect((byte) 1, 0, 0, new int[]{spriteFrames[objects[targetId].frameIndex][13], 0, 0}, (byte) (70 + (byte) spriteFrames[objects[targetId].frameIndex][8]));
                // The shift binds after the addition, so this is (sampleX * 10 + 98) << 8, the same
                // as sampleX * 2560 + 25088. For example, sampleX 2 gives 30208.
                objects[targetId].next.setPosition(objects[targetId].tileX * 10 + 98 << 8, objects[targetId].tileY * 10 + 43 << 8);
            }
            needsMapRedraw = true;
        }
    }


    /**
     * Resets per-level state and builds the level from resource "/14". Modes 3, 8, 1 and 6 use
     * loadMapDataAlt, modes 0 and 5 use loadMapData, and all other modes parse record level + 2
     * here. A parse failure in that branch leaves mapTiles null.
     */
    private static void loadLevel(int level)
    {
        keeperLevel = false;
        // Only level 35 in modes 9 and 10 sets keeperLevel. The camera is created whenever the
        // level is 35, so it always exists when keeperLevel is checked near the end.
        if ((mode == 9 || mode == 10) && level == 35)
        {
            keeperLevel = true;
            currentWorld = 1;
        }
        if (mode == 9)
        {
            // Raises storyLives to at least 3 and copies it to lives. For example, 1 becomes 3 and
            // 5 stays 5.
            lives = storyLives = (storyLives < 3) ? 3 : storyLives;
            pendingLevel = levelIndex;
            saveProgress();
        }

        // Allocated only on the first call, sized by maxLevel at that time. It is cleared on every
        // call.
        if (chainTable == null) chainTable = new int[maxLevel];
        for (int i = 0; i < maxLevel; i++)
        {
            chainTable[i] = 0;
        }

        frameLimit = 338;
        idleTime = 0;
        gameOverFlag = false;
        autoFire = false;
        musicOn = true;
        if (mode == 5) musicOn = false;
        score = balance;
        cooldownA = 0;
        active = true;
        bossActive = false;
        dialogIndex = 0;
        running = true;
        effectLevel = 0;
        revealing = true;
        revealRow = 0;
        hasHelp = true;
        effectTriggered = false;
        alarmOn = false;

        releaseLevel();

        goldCount = energy = roundTime = accumulatedTime = 0;
        elapsedMillis = 0;
        keyState = roundHits = roundCatches = dropCount = jumpTimer = escapedCount = comboLevel = flashTimer = 0;
        // Mode 3 with achievementCounter above 1 adds 30 000 ms to the time left. Every other case
        // resets it to 180 000 ms, which is three minutes.
        if (mode == 3 && achievementCounter > 1)
            timeLeft += 5 * 6 * 1000;
        else timeLeft = 3 * 60 * 1000;
        gameOver = false;

        coins = 0;

        levelIndex = level;

        levelCount = 2304;
        baseScroll = 1792;
        if (mode == 9 || mode == 10)
        {
            // Rises by 8 per level. For example, level 8 gives 2304 + 64 = 2368 and 1792 + 64 =
            // 1856.
            levelCount = 2304 + (256 * levelIndex / 32);
            baseScroll = 1792 + (256 * levelIndex / 32);
        }
        else
            if (mode == 5)
            {
                levelCount = 2816;
                baseScroll = 2304;
            }
            else
                if (mode != 6)
                {
                    // Adds 8 per achievement. For example, a counter of 10 adds 80. Mode 6 keeps
                    // the base values.
                    levelCount += (achievementCounter << 8) / 32;
                    baseScroll += (achievementCounter << 8) / 32;
                }

        if (baseScroll > 2560)
        {
            baseScroll = 2560;
        }
        // Both values are capped at 2560. Mode 5's 2816 therefore ends at 2560.
        if (levelCount > 2560)
        {
            levelCount = 2560;
        }
        if (keeperLevel)
        {
            currentPage = 0;
            bestScore = 0;
        }
        debris = new Actor[10];
        debrisCount = 0;
        int levelNo = level;
        lastMapY = 1;
        spawnParams = null;
        groups = null;
        spriteCount = 0;
        hintLevel = 0;

        // Draws the previous level's cached image once more before the reference is dropped.
        if (screenImage != null)
        {
            graphicsContext.setClip(0, 0, 426, 288);
            graphicsContext.drawImage(screenImage, 98, 11, 0);
        }
        screenImage = null;
        mapGraphics = null;

        revealing = true;
        revealRow = 0;

        // Dropping the old array before allocating the new one lets its memory be reclaimed first.
        objects = null;
        objects = new Block[1000];
        objectCount = 0;
        mapTiles = null;
        baseTiles = null;
        overlayLayers = null;
        doorLayers = null;
        layerMasks = null;
        layerHits = null;
        savedLayerHits = null;
        effects = new Effect[30];
        effectCount = 0;

        if (levelNo == 35)
        {
            camera = new Camera(213, 160, 256, 75, 5120, 13312, 34560, 26880);
        }

        openResource("/" + (14));

        // The graphics table and collision map are kept across levels and reread only when either
        // one is missing.
        if (gfxData == null || collisionMap == null)
        {
            gfxData = null;
            gfxData = readData(0);

            byte[] smallWidth;

            // Record 38 layout: byte 0 is width, byte 1 is height, and row-major tile bytes start
            // at offset 4. Width and height are signed bytes, so each is at most 127.
            byte w1 = (smallWidth = readData(38))[0];
            byte h1 = smallWidth[1];

            collisionMap = null;
            collisionMap = new short[w1][h1];

            byte[] bbbb = new byte[w1 * h1];
            System.arraycopy(smallWidth, 4, bbbb, 0, w1 * h1);
            for (int y = 0; y < h1; y++)
            {
                for (int x = 0; x < w1; x++)
                {
                    // The mask keeps every cell in 0..255 whatever wrapIncrement returns.
                    collisionMap[x][y] = (short) (wrapIncrement(bbbb[x + y * w1]) & 255);
                }
            }
        }

        if (mode == 3 || mode == 8 || mode == 1 || mode == 6)
        {
            loadMapData();
        }
        else if (mode == 0 || mode == 5)
        {
            loadMapDataAlt();
        }
        else
        {
            try
            {
                layerCountA = layerCountB = 0;

                byte[] bbbb, full;

                // Layout: byte 0 is width, byte 1 is height, byte 2 is the layer count, byte 3 is
                // the overlay count, and byte 4 is skipped. Base tiles start at offset 5.
                bbbb = readData(levelNo + 2);

                full = bbbb;

                byte w1 = bbbb[0];
                byte h1 = bbbb[1];

                layerCountA = bbbb[2];
                layerCountB = bbbb[3];

                bbbb = new byte[w1 * h1];
                System.arraycopy(full, 5, bbbb, 0, w1 * h1);
                mapWidth = w1;
                mapHeight = h1;
                mapTiles = new short[mapWidth][mapHeight];
                baseTiles = new short[mapWidth][mapHeight];
                for (int x = 0; x < baseTiles.length; x++)
                {
                    for (int y = 0; y < baseTiles[0].length; y++)
                    {
                        // -1 marks a cell with no object. spawnFromGrid stores indexes into
                        // objects for the other cells.
                        baseTiles[x][y] = -1;
                    }
                }
                lastMapX = 0;
                for (int y = 0; y < mapHeight; y++)
                {
                    for (int x = 0; x < mapWidth; x++)
                    {
                        mapTiles[x][y] = (short) (wrapIncrement(bbbb[x + y * w1]) & 255);
                        // Counts the non-zero base tiles.
                        if (mapTiles[x][y] != 0) lastMapX++;
                    }
                }

                int lenn = full.length;
                int stamp = (w1 * h1);

                layers = null;
                overlayLayers = null;
                bonusTimer = -1;

                if (layerCountA > 0)
                {
                    layers = new short[layerCountA][][];
                }

                if (layerCountB > 0)
                {
                    overlayLayers = new short[layerCountB][][];
                }

                for (int layer = 0; layer < layerCountA + layerCountB; layer++)
                {
                    // Each layer follows the base grid. For example, a 20 x 15 map has stamp 300,
                    // so layer 0 starts at 305 and layer 1 at 605.
                    int offset = 5 + (stamp) * (layer + 1);
                    bbbb = new byte[(stamp)];
                    System.arraycopy(full, offset, bbbb, 0, stamp);
                    if (layer < layerCountA)
                    {
                        layers[layer] = new short[mapWidth][mapHeight];
                    }
                    else
                    {
                        overlayLayers[layer - layerCountA] = new short[mapWidth][mapHeight];
                    }

                    for (int y = 0; y < mapHeight; y++)
                    {
                        for (int x = 0; x < mapWidth; x++)
                        {
                            if (layer < layerCountA)
                            {
                                layers[layer][x][y] = (short) (wrapIncrement(bbbb[x + y * w1]) & 255);
                            }
                            else
                            {
                                overlayLayers[layer - layerCountA][x][y] = (short) (wrapIncrement(bbbb[x + y * w1]) & 255);
                            }
                        }
                    }
                }

                spawnFromGrid(mapTiles, baseTiles, 0);
                // Room for 25 deferred records of four ints each: layer, x, row within layer, and
                // enemy type.
                spawnData = new int[25 * 4];
                if (layerCountB > 0)
                {
                    doorLayers = new short[layerCountB][][];
                    layerMasks = new int[4];
                    layerHits = new int[layerCountB][4];
                    savedLayerHits = new int[layerCountB][4];
                    for (int layer = 0; layer < layerCountB; layer++)
                    {
                        doorLayers[layer] = new short[mapWidth][mapHeight];

                        for (int x = 0; x < mapWidth; x++)
                        {
                            for (int y = 0; y < mapHeight; y++)
                            {
                                doorLayers[layer][x][y] = -1;
                            }
                        }

                        // Overlay indexes are passed as layer + 1, matching the limit - 1 lookup
                        // used by the events.
                        spawnFromGrid(overlayLayers[layer], doorLayers[layer], layer + 1);
                    }
                }

                int spawnCount = 0;

                groups = new Effect[10];
                int pathIndex = 0;
                if (overlayLayers != null && overlayLayers.length > 0)
                {
                    pathData = new int[overlayLayers.length][];
                }

                // event records follow the tile layers
                int eventStart = 5 + (stamp) * (layerCountA + layerCountB + 1) + 3;
                if (eventStart < lenn)
                {
                    byte[] params = new byte[lenn - eventStart];
                    System.arraycopy(full, eventStart, params, 0, lenn - eventStart);

                    for (int eventPtr = 0; eventPtr < params.length;)
                    {
                        // Record of 15 bytes: type, one skipped byte, x and y as little-endian
                        // 16-bit values, one skipped byte, a 16-bit enemy type, and six trailing
                        // bytes.
                        if (params[eventPtr] == 20 || params[eventPtr] == 21) // gifts in a block
                        {
                            int bb = 0;
                            if (params[eventPtr] == 21) bb = 1;
                            eventPtr = eventPtr + 1;
                            eventPtr++;
                            int propXX = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            int propYY = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            // Values above 32768 wrap to negative, so 65535 becomes -1. Exactly
                            // 32768 stays positive.
                            if (propXX > 32768) propXX = propXX - 65536;
                            if (propYY > 32768) propYY = propYY - 65536;
                            // Coordinates are stored at ten units per cell.
                            int xx = propXX / 10;
                            int yy = propYY / 10;
                            int limit = 0;
                            int delay = 0;
                            eventPtr++;
                            // Type 21 shifts types up by 50. For example, raw 3 gives 54 as type
                            // 21 and 4 as type 20.
                            int enemyType = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8) + 1 + bb * 50;
                            if (bb == 1 && enemyType > 50 + 1)
                            {
                                // A blocked type is replaced by 0, which is the value that marks a
                                // free object slot. Otherwise hintLevel keeps the last unblocked
                                // type minus 50.
                                if (!blockedSlots[enemyType - 50 - 1])
                                {
                                    hintLevel = enemyType - 50;
                                }
                                else
                                {
                                    enemyType = 0;
                                }
                            }

                            // Events with a negative coordinate are skipped.
                            if (yy >= 0 && xx >= 0)
                            {
                                if (yy >= mapHeight)
                                {
                                    // A row beyond the map encodes a layer in the quotient. For
                                    // example, with mapHeight 15, a y of 32 means layer 2, row 2.
                                    // Such events are deferred into spawnData.
                                    limit = yy / mapHeight;
                                    delay = yy % mapHeight;

                                    spawnData[spawnCount << 2] = limit;
                                    spawnData[(spawnCount << 2) + 1] = xx;
                                    spawnData[(spawnCount << 2) + 2] = delay;
                                    spawnData[(spawnCount << 2) + 3] = enemyType;
                                    spawnCount++;
                                }
                                else
                                {
                                    if (xx >= mapWidth)
                                    {
                                        // A column beyond the map picks overlay limit - 1 in the
                                        // same way.
                                        limit = xx / mapWidth;
                                        xx = xx % mapWidth;
                                    }

                                    if (limit == 0)
                                    {
                                        if (baseTiles[xx][yy] >= 0)
                                        {
                                            // Each object holds up to four types. A type arriving
                                            // after all four slots are filled is dropped.
                                            for (int bb2 = 0; bb2 < 4; bb2++)
                                            {
                                                if (objects[baseTiles[xx][yy]].giftIds[bb2] == 0)
                                                {
                                                    objects[baseTiles[xx][yy]].giftIds[bb2] = enemyType;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (doorLayers != null && doorLayers[limit - 1] != null && doorLayers[limit - 1][xx][yy] >= 0)
                                        {
                                            for (int bb2 = 0; bb2 < 4; bb2++)
                                            {
                                                if (objects[doorLayers[limit - 1][xx][yy]].giftIds[bb2] == 0)
                                                {
                                                    objects[doorLayers[limit - 1][xx][yy]].giftIds[bb2] = enemyType;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            eventPtr++;
                            eventPtr++;
                            eventPtr++;
                            eventPtr++;
                            eventPtr++;
                            eventPtr++;
                        }
                        else if (params[eventPtr] == 30)
                        {
                            // Record of 11 bytes. The position is stored with 8 fractional bits
                            // plus a fixed offset. For example, x of 10 gives 25088 + 2560 =
                            // 27648.
                            eventPtr = eventPtr + 1;
                            eventPtr++;
                            int propXX = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            int propYY = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            if (propXX > 32768) propXX = propXX - 65536;
                            if (propYY > 32768) propYY = propYY - 65536;
                            eventPtr++;
                            eventPtr++;
                            eventPtr++;
                            eventPtr++;
                            eventPtr++;
                            // The first type-30 event creates a two-entry array. A type-31 event
                            // replaces it.
                            if (spawnParams == null)
                            {
                                spawnIndex = 0;
                                spawnParams = new int[2];
                            }
                            spawnParams[spawnIndex++] = 25088 + (propXX << 8);
                            spawnParams[spawnIndex++] = 11008 + (propYY << 8);
                        }
                        else if (params[eventPtr] == 22) // spawn special
                        {
                            // Record of 25 bytes: type, skipped byte, x, y, skipped byte, then
                            // nine 16-bit fields.
                            eventPtr = eventPtr + 1;
                            eventPtr++;
                            int propXX = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            int propYY = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            eventPtr++;
                            int propO = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            int propD = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            int propTT = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            int propV = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            int propL = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            int propC = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            int propR = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            int propA = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            int propZ = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            // These four fields treat every value from 256 upward as negative.
                            // Coordinates instead wrap only above 32768.
                            if (propR >= 256) propR = propR - 65536;
                            if (propA >= 256) propA = propA - 65536;
                            if (propZ >= 256) propZ = propZ - 65536;
                            if (propD >= 256) propD = propD - 65536;

                            // Only the first ten are kept, but later records are still consumed,
                            // so the pointer stays aligned.
                            if (spriteCount < 10)
                            {
                                groups[spriteCount] = new Effect((byte) 12, 0, 0,
                                    new int[]
                                    {propO, propXX, propYY, propD, 1024, propC, propV, propL, propTT, propR << 8, propA << 8, propZ << 8}
                                    , (short) 0);
                                if (groups[spriteCount].params[0] == 2 ||
                                groups[spriteCount].params[0] == 4)
                                {
                                    // For kinds 2 and 4, a non-zero propD in degrees replaces
                                    // values[6] with a 4096-per-turn angle. For example, 90 gives
                                    // 1024.
                                    if (propD != 0) groups[spriteCount].params[6] = (propD << 12) / 360;
                                }
                                spriteCount++;
                            }
                        }
                        else if (params[eventPtr] == 31)
                        {
                            // Record of 28 bytes. Entries 0, 1 and 6 to 8 are shifted by 8 bits.
                            // Only entries 0 and 1 are sign-wrapped.
                            spawnParams = new int[11];
                            eventPtr = eventPtr + 1;
                            eventPtr++;
                            int propX = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            if (propX > 32768) propX = propX - 65536;
                            spawnParams[0] = (propX) << 8;

                            propX = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            if (propX > 32768) propX = propX - 65536;
                            spawnParams[1] = (propX) << 8;

                            eventPtr++;
                            propX = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            spawnParams[2] = propX;
                            propX = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            spawnParams[3] = propX;
                            propX = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            spawnParams[4] = propX;
                            propX = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            spawnParams[5] = propX;

                            propX = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            spawnParams[6] = (propX << 8);

                            propX = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            spawnParams[7] = (propX << 8);

                            propX = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            spawnParams[8] = (propX << 8);
                            propX = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            spawnParams[9] = (propX);
                            propX = (params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8);
                            spawnParams[10] = (propX);
                        }
                        else if (params[eventPtr] == 8) // spawn path
                        {
                            eventPtr++;
                            // A count byte is followed by that many 16-bit values, each
                            // sign-extended through the short cast.
                            int pits = (params[eventPtr++] & 255);
                            pathData[pathIndex] = new int[pits + 3];

                            for (int k = 0; k < pits; k++)
                            {
                                pathData[pathIndex][k] = (short)((params[eventPtr++] & 255) + ((params[eventPtr++] & 255) << 8));
                            }
                            // Indexes 13 and 14 require at least 12 values. They hold values 3 and
                            // 4 shifted by 8 bits.
                            pathData[pathIndex][13] = pathData[pathIndex][3] << 8;

                            pathData[pathIndex][14] = pathData[pathIndex][4] << 8;
                            pathIndex++;
                        }
                        else
                            if (params[eventPtr] == 1)
                            {
                                // Skips the type byte plus two data bytes.
                                eventPtr += 3;
                            }
                            else
                            {
                                // Any other byte, such as zero padding, is stepped over.
                                eventPtr++;
                            }
                    }
                }
            }
            catch (Exception e)
            {
                // Any error while parsing leaves mapTiles null.
                mapTiles = null;
            }
        }
        // Closed only after every record of "/14" has been read.
        closeResource();
        System.gc();

        if (hintLevel > 0)
        {
            // The sprite for the last unblocked type-21 enemy comes from resource "/10".
            openResource("/10");
            loadSprite(23 + hintLevel - 1, 0 + hintLevel - 1);
            closeResource();
            System.gc();
        }

        System.gc();

        frameTime = 0;

        balls = new Actor[32];

        bullets = new Effect[170];
        sparks = new Effect[150];
        bubbles = new Effect[50];
        gifts = new Effect[50];
        messageEffects = new Effect[5];
        shots = new Effect[5];
        Effect.messageTexts = new String[5];
        queuedTexts = new String[5];
        queuedDisplays = new int[5];
        msgX = new int[5];
        queuedX = new int[5];
        queuedY = new int[5];
        queuedDirections = new int[5];
        messageCount = 0;
        messageSpacing = 0;
        shownDuration = 7;
        levelStarted = false;
        dirty = true;
        hurryTimer = -1;

        // Player 0 is recreated on every load.
        actors[0] = new Player(false, 0);
        playerCount = 1;

        // Modes 9, 3 and 10 enable bits 1 to 5. All other modes start with bit 0 only, unless a
        // branch below replaces the mask.
        repaintFlags = (mode == 9 || mode == 3 || mode == 10) ? ((1 << 5)
             | (1 << 4) | (1 << 3) | (1 << 2) | (1 << 1)) : 1;

        System.out.println(" mode = " + mode + " " + (3));
        if (mode == 5)
        {
            // Mode 5 keeps an existing player 2, while mode 0 always recreates it.
            if (actors[2] == null)
            {
                actors[2] = new Player(false, 2);
                actors[2].y = 11520;
                actors[2].setState(1);
            }
            currentPage = 0;
            bestScore = 0;

            repaintFlags = (1 << 4) | (1 << 6) | (1 << 8);
        }
        else
            if (mode == 0)
            {
                actors[2] = new Player(false, 2);
                actors[2].y = 11520;
                actors[2].setState(1);
                repaintFlags = (1 << 1) | (1 << 2) | (1 << 4) | (1 << 5) | (1 << 6);
            }
            else
                if (mode == 1 || mode == 8)
                {
                    repaintFlags = (1 << 1) | (1 << 2) | (1 << 4) | (1 << 5) | (1 << 6);
                }
        // Keeps the starting mask so it can be restored later.
        savedFlags = repaintFlags;

        // The first enemy slot follows player 0 and shares its sprite.
        balls[ballCount] = new Actor(actors[0].x, 71424, computeScrollOffset() / 3, computeScrollOffset(), (byte)0);
        balls[ballCount].held = true;
        balls[ballCount].owner = actors[0];
        balls[ballCount].attach();
        ballCount++;

        shownSecondDigit = -1;
        shownLives = -1;
        keysDown = 0;
        keysPressed = 0;
        keysReleased = 0;
        clipFlags = -1;

        InputHandler.stop();

        if (keeperLevel)
        {
            // The camera is non-null here because keeperLevel is only set for level 35.
            camera.reset();
            camera.clamp();
            fireKey = 3 << 1;
        }
        else
        {
            fireKey = 3 + randomInt(3);
        }

        // A cached map image built for other dimensions is discarded.
        if (lastMapW != mapWidth || lastMapH != mapHeight)
        {
            screenImage = null;
            mapGraphics = null;
        }

        if (screenImage != null && worldBackground != null && mapGraphics != null)
        {
            // Cells are 10 pixels square, and the clip adds two extra rows of pixels.
            mapGraphics.setClip(0, 0, mapWidth * 10, mapHeight * 10 + 2);
            mapGraphics.drawImage(worldBackground, -98, -43, 0);
        }
        System.gc();
    }


    /**
     * Draws a block either as two glyph frames or as a rows by cols grid of 10-pixel tiles taken
     * from a 3x3 source area in collisionMap. A negative spriteIndex or sheetOffset asks for that
     * area to be found by graphic id.
     */
    static void drawTileBlock(Graphics g, int containerType, int blockGfxIndex,
            int pixelX, int pixelY, int rows, int cols, int spriteIndex,
            int sheetOffset) {
        // gfxData bytes keep the row index in the high nibble and the container type in the low
        // one, so index 3 with type 5 gives 0x35. XOR acts as OR only while containerType stays
        // below 16.
        byte var_gfx_id = (byte) ((byte) ((byte) blockGfxIndex << 4) ^ (byte) containerType);

        if (spriteIndex < 0 || sheetOffset < 0) {
            // look up the map cell holding this graphic
            for (int r = 0; r < collisionMap.length; r++) {
                for (int col = 0; col < collisionMap[0].length; col++) {
                    if ((collisionMap[r][col] & 0xFF) > 0
                            && ((gfxData[(collisionMap[r][col] & 0xFF) - 1]) & 0xFF) == (var_gfx_id & 0xFF)) {
                        spriteIndex = r;
                        sheetOffset = col;
                    }
                }
            }
        }

        // Nothing matched, so there is nothing to draw.
        if (spriteIndex < 0 || sheetOffset < 0) {
            return;
        }

        // Graphics 7 to 10 in containers below 5 draw two frames, the matched cell and the one
        // below it, 10 pixels apart; frame numbers are map values minus one.
        if (blockGfxIndex >= 7 && blockGfxIndex <= 10 && containerType < 5) {
            hudFont.drawFrame(g, collisionMap[spriteIndex][sheetOffset] - 1, pixelX,
                    pixelY, 0);
            hudFont.drawFrame(g, collisionMap[spriteIndex + 1][sheetOffset] - 1,
                    pixelX + 10, pixelY, 0);
        } else {
            for (int r = 0; r < rows; r++) {
                for (int col = 0; col < cols; col++) {
                    // The first row takes source row 0, the last takes row 2 and every inner row
                    // takes row 1, so any size is built from nine source cells; a single row or
                    // column uses only the first edge.
                    int rowOff;
                    if (r == 0) {
                        rowOff = 0;
                    } else if (r == rows - 1) {
                        rowOff = 2;
                    } else {
                        rowOff = 1;
                    }
                    int colOff;
                    if (col == 0) {
                        colOff = 0;
                    } else if (col == cols - 1) {
                        colOff = 2;
                    } else {
                        colOff = 1;
                    }
                    // r steps along x and col along y, 10 pixels each; empty source cells are
                    // skipped.
                    if (collisionMap[spriteIndex + rowOff][sheetOffset
                            + colOff] > 0) {
                        hudFont.drawFrame(
                                g,
                                collisionMap[spriteIndex + rowOff][sheetOffset
                                        + colOff] - 1, pixelX + r * 10, pixelY
                                        + col * 10, 0);
                    }

                }
            }
        }
    }

    /**
     * Creates a block in the lowest free objects slot, adds to goldCount and ties it to its map
     * cell. Depending on behavior it then adds an actor, adds an effect or marks spawnMap.
     * tileIndex counts from 1 into gfxData.
     */
    private static void spawnEntity(int gridRow, int gridCol, int sizeW,
            int sizeH, int tileIndex, short[][] spawnMap, int p) {
        int slot;
        int tf_id;

        if (objects == null) {
            return;
        }

        for (slot = 0; slot < objects.length; slot++) {
            if (objects[slot] == null) {
                break;
            }
        }

        if ((tf_id = findTileDef(gfxData[tileIndex - 1] & 0x0F,
                (gfxData[tileIndex - 1] & 0xFF) >> 4)) >= 0) {
            objects[slot] = new Block(gridRow, gridCol, sizeW, sizeH, tf_id);

            // Categories up to 10 count one unless attrs[0] is 2. Categories 11 to 40 count two
            // when larger than one cell, otherwise one. Higher categories count nothing.
            if (objects[slot].category <= 10) {
                if (objects[slot].properties[0] != 2) {
                    lastMapX++;
                }
            } else if (objects[slot].category <= 40) {
                if (sizeW > 1 || sizeH > 1) {
                    lastMapX = lastMapX + 2;
                } else {
                    lastMapX++;
                }
            }

            objects[slot].slot = slot;
            objects[slot].layer = p;
            // A negative p carries a delay instead of a mode: -1 gives delay 0, -3 gives delay 2.
            if (p < 0) {
                objects[slot].delay = -p - 1;
                objects[slot].layer = 0;
            }
        }

        // find the collision block
        final int tile = gfxData[tileIndex - 1] & 0xFF;
        // Same search as in drawTileBlock: the last cell whose graphic equals this tile wins.
        for (int r = 0; r < collisionMap.length; r++) {
            for (int c = 0; c < collisionMap[0].length; c++) {
                if ((collisionMap[r][c] & 0xFF) > 0
                        && ((gfxData[(collisionMap[r][c] & 0xFF) - 1]) & 0xFF) == (tile & 0xFF)) {
                    objects[slot].mapRow = r;
                    objects[slot].mapCol = c;
                }
            }
        }

        if (objects[slot].behavior == 13) {
            // At most 10 actors; further ones are dropped without notice.
            if (debrisCount < 10) {
                // Positions use 2560 units per cell, and half the size moves them to the block
                // centre: row 2 with width 3 gives 25088 + 5120 + 3840 = 34048.
                debris[debrisCount] = new Actor(25088 + gridRow * 2560 + (sizeW * 2560 >> 1),
                        11008 + gridCol * 2560 + (sizeH * 2560 >> 1), 0, 0, (byte) 2);
                debris[debrisCount].id = slot;
                debris[debrisCount].state = 0;
                debrisCount++;
            }
        } else if (objects[slot].behavior == 12) {
            // At most 30 effects. Params are the slot, then position and size in 2560 units per
            // cell, then attrs[0].
            if (effectCount < 30) {
                effects[effectCount++] = new Effect((byte) 11, 0, 0,
                        new int[]{
                            slot, gridRow * 1280 * 2, gridCol * 1280 * 2,
                            sizeW * 1280 * 2, sizeH * 1280 * 2, objects[slot].properties[0]
                        }, (short) 61);
            }

        } else {
            // mark the block's cells; type 11 marks only its border
            Block block = objects[slot];
            if (spawnMap != null) {
                for (int r = 0; r < block.tileWidth; r++) {
                    for (int c = 0; c < block.tileHeight; c++) {
                        // Cells past the map edge are skipped. With attrs[0] equal to 11 only the
                        // border cells are written, and the interior keeps its old values.
                        if (block.tileX + r < spawnMap.length && block.tileY + c < spawnMap[0].length
                                && (block.properties[0] != 11 || r == 0 || r == block.tileWidth - 1
                                || c == 0 || c == block.tileHeight - 1)) {
                            spawnMap[block.tileX + r][block.tileY + c] = (short) block.slot;
                        }
                    }
                }
            }
        }

        if (slot >= objectCount) {
            objectCount = slot + 1;
        }
    }

    /**
     * Linear search on columns 1 and 2 of spriteFrames. The first matching row wins, and the
     * result is -1 when none matches.
     */
    static int findTileDef(int containerType, int rowIndex) {
        for (int i = 0; i < spriteFrames.length; i++) {
            if (containerType == spriteFrames[i][1] && rowIndex == spriteFrames[i][2]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The arguments are not used. Returns the 1-based position of the first byte equal to 86, or
     * -1.
     */
    private static int findMarkerTile(int containerType, int rowIndex) {
        for (int k = 0; k < gfxData.length; k++) {
            if (gfxData[k] == 86) {
                return k + 1;
            }
        }
        return -1;
    }

    /**
     * Rebuilds layer li over many calls so no single call does all the work. Stage 0 clears one
     * baseTiles row per call, then drops effects, actors and groups. Stage 1 builds one column per
     * call. Stage 2 attaches links, frees the layer and sets bonusTimer to -1.
     */
    private static void updateLayer(int li) {
        int i, j, k;

        // remove old blocks
        if (layers != null && li < layers.length && //
                layers[li] != null) {
            if (rebuildStage == 0) {
                // one row per call
                if (rebuildColumn < baseTiles.length) {
                    for (j = 0; j < baseTiles[rebuildColumn].length; j++) {
                        removeEntity(baseTiles[rebuildColumn][j], 0);
                    }
                    rebuildColumn++;
                    return;
                }
                // reset objects arrays
                for (i = 0; i < effectCount; i++) {
                    effects[i] = null;
                }
                effectCount = 0;
                // Ends only once removeDebris has brought debrisCount to 0.
                while (debrisCount > 0) {
                    removeDebris(0);
                }
                if (groups != null) {
                    for (i = 0; i < groups.length; i++) {
                        removeNpc(i);
                    }
                }

                // Stage 1 scans columns from 0 again.
                rebuildColumn = 0;
                rebuildStage++;
            } else if (rebuildStage == 1) {
                // update layer blocks, one column per call
                if (rebuildColumn < layers[li][0].length) {
                    j = rebuildColumn;
                    for (i = 0; i < layers[li].length; i++) {
                        int tileIndex, tileDef, endRow, endColumn;
                        if ((tileIndex = (layers[li][i][j] & 0xFF)
                                - 1) >= 0 && (tileDef = findTileDef(
                                gfxData[tileIndex] & 0x0F, (gfxData[tileIndex] & 0xFF) >> 4)) >= 0) {
                            // Columns 6 and 7 hold a fixed height and width in cells. A zero means
                            // the extent runs down to a tile whose high nibble is 14, or across to
                            // one whose high nibble is 15, with that end tile included. Fixed size
                            // 2 by 3 at (4, 5) gives endRow = 5 and endColumn = 7.
                            if (spriteFrames[tileDef][6] == 0
                                    && spriteFrames[tileDef][7] == 0) {
                                for (endRow = i; endRow < layers[li].length
                                        && (layers[li][endRow][j] <= 0
                                        || (gfxData[layers[li][endRow][j] - 1]
                                        & 0xFF) >> 4 != 14); endRow++) {
                                }
                                for (endColumn = j; endColumn < layers[li][0].length
                                        && (layers[li][i][endColumn] <= 0
                                        || (gfxData[layers[li][i][endColumn] - 1]
                                        & 0xFF) >> 4 != 15); endColumn++) {
                                }
                            } else if (spriteFrames[tileDef][6] == 0) {
                                endColumn = j;
                                for (endRow = i; endRow < layers[li].length
                                        && (layers[li][endRow][j] <= 0
                                        || (gfxData[layers[li][endRow][j] - 1]
                                        & 0xFF) >> 4 != 14); endRow++) {
                                }
                            } else if (spriteFrames[tileDef][7] == 0) {
                                endRow = i;
                                for (endColumn = j; endColumn < layers[li][0].length
                                        && (layers[li][i][endColumn] <= 0
                                        || (gfxData[layers[li][i][endColumn] - 1]
                                        & 0xFF) >> 4 != 15); endColumn++) {
                                }
                            } else {
                                endRow = i + spriteFrames[tileDef][6] - 1;
                                endColumn = j + spriteFrames[tileDef][7] - 1;
                            }
                            // check if this is a remove block
                            if ((gfxData[tileIndex] & 0x0F) == 15) {
                                if (baseTiles[i][j] >= 0) {
                                    removeEntity(baseTiles[i][j], 0);
                                }

                                // remove groups at this cell
                                for (k = 0; groups != null && k < groups.length; k++) {
                                    // Group params 1 and 2 are positions in 2560 units per cell,
                                    // so dividing by 2560 gives the cell.
                                    if (groups[k] != null && groups[k].params[1] / (8 * 320) == i
                                            && groups[k].params[2] / (8 * 320) == j) {
                                        removeNpc(k);
                                    }

                                }
                            } else {
                                // remove old blocks
                                for (int row = i; row <= endRow; row++) {
                                    for (int column = j; column <= endColumn; column++) {
                                        if (baseTiles[row][column] >= 0) {
                                            removeEntity(baseTiles[row][column], 0);
                                        }

                                    }
                                }

                                // create block(s)
                                spawnEntity(i, j, endRow - i + 1, endColumn - j + 1,
                                        layers[li][i][j] & 0xFF, baseTiles, 0);
                            }
                        }
                    }
                    rebuildColumn++;
                    return;
                }
                rebuildStage++;
            } else if (rebuildStage == 2) {
                // attach link values to blocks of this layer
                for (int g = 0; g < spawnData.length / 4; g++) {
                    // spawnData is a flat list of groups of four: layer number counted from 1,
                    // row, column and link value. The value goes into the first zero entry of
                    // links, so a block keeps at most four and later ones are dropped.
                    if (spawnData[g << 2] == li + 1
                            && baseTiles[spawnData[(g << 2) + 1]][spawnData[(g << 2) + 2]] >= 0) {
                        for (j = 0; j < 4; j++) {
                            if (objects[baseTiles[spawnData[(g << 2) + 1]][spawnData[(g << 2) + 2]]].giftIds[j] == 0) {
                                objects[baseTiles[spawnData[(g << 2) + 1]][spawnData[(g << 2) + 2]]].giftIds[j] = (short) spawnData[(g << 2) + 3];
                                break;
                            }
                        }
                    }
                }

                // delete layer data
                layers[li] = null;

                // delete layers array
                for (i = 0, j = 1; i < layers.length
                        && (j = (j != 0 && layers[i] == null ? 1 : 0)) != 0; i++) {
                }
                if (j != 0) {
                    layers = null;
                }

                bonusTimer = -1;
            }
        }
    }

    /**
     * Removes a group's blocks with mode -1, which leaves baseTiles untouched; a group without
     * blockIds is kept.
     */
    private static void removeNpc(int index) {
        if (groups[index] != null && //
                groups[index].members != null) {
            for (int i = 0; i < groups[index].members.length; i++) {
                if (groups[index].members[i] >= 0) {
                    removeEntity(groups[index].members[i], -1);
                }
            }

            groups[index] = null;
        }
    }

    /**
     * Walks blockMap column by column and spawns each defined tile. Tiles whose definition has
     * column 5 equal to 30 become several deco pieces. Other tiles become one block, sized as in
     * updateLayer.
     */
    private static void spawnFromGrid(short[][] blockMap,
            short[][] spawnMap, int p) {
        // process new blocks
        for (int x = 0; x < blockMap[0].length; x++) {
            for (int y = 0; y < blockMap.length; y++) {
                int tileDef = -1;
                int tileIndex = -1;
                if ((tileIndex = (blockMap[y][x] & 0xFF) - 1) >= 0 && (tileDef = findTileDef(
                        gfxData[tileIndex] & 0x0F, (gfxData[tileIndex] & 0xFF) >> 4)) >= 0) {
                    if (spriteFrames[tileDef][5] == 30) {
                        if (objects != null) {
                            int anchorY, anchorX, pieces, pieceLength, rotation;
                            anchorY = 0;
                            anchorX = 0;
                            pieces = 0;
                            pieceLength = 0;
                            rotation = 0;
                            int decoIndex = 0;
                            int[] angles = null;
                            int decoId = findTileDef(gfxData[tileIndex] & 0x0F, (gfxData[tileIndex] & 0xFF) >> 4);
                            int kind = decoId;
                            // Ids 135 to 146 share the shapes of ids 123 to 134.
                            if (decoId > 134) {
                                kind -= 12;
                            }
                            if (kind >= 123 && kind <= 134) {
                                // piece count, length and first frame per size
                                if (kind >= 123 && kind <= 126) {
                                    pieces = 2;
                                    pieceLength = 3;
                                    angles = Tables.smallAngles;
                                    decoIndex = 0;
                                } else if (kind >= 127 && kind <= 130) {
                                    pieces = 4;
                                    pieceLength = 5;
                                    angles = Tables.largeAngles;
                                    decoIndex = 8;
                                } else if (kind >= 131 && kind <= 134) {
                                    pieces = 4;
                                    pieceLength = 8;
                                    angles = Tables.largeAngles;
                                    decoIndex = 24;
                                }
                                // Within each size the four ids turn by 0, 90, 180 and 270
                                // degrees; each turn moves the anchor and skips one frame per piece.
                                // Id 129 gives 180 degrees and frames 16 to 19.
                                if (kind == 123 || kind == 127 || kind == 131) {
                                    anchorY = y - pieceLength + 1;
                                    anchorX = x;
                                    rotation = 0;
                                } else if (kind == 124 || kind == 128 || kind == 132) {
                                    anchorY = y + 1;
                                    anchorX = x - pieceLength + 1;
                                    rotation = 90;
                                    decoIndex += pieces * 1;
                                } else if (kind == 125 || kind == 129 || kind == 133) {
                                    anchorY = y + pieceLength;
                                    anchorX = x + 1;
                                    rotation = 180;
                                    decoIndex += pieces * 2;
                                } else if (kind == 126 || kind == 130 || kind == 134) {
                                    anchorY = y;
                                    anchorX = x + pieceLength;
                                    rotation = 270;
                                    decoIndex += pieces * 3;
                                }
                                int piece = 0;
                                // fill free slots until all pieces are placed
                                for (int slot = 0; slot < objects.length; slot++) {
                                    if (objects[slot] == null) {
                                        // Angles are read in pairs, so the table needs one entry
                                        // beyond the piece count.
                                        int startAngle = rotation + angles[piece];
                                        int endAngle = rotation + angles[piece + 1];
                                        int delay = 0;

                                        // create new deco
                                        objects[slot] = new Block(anchorY, anchorX, 0, 0, decoId);
                                        objects[slot].slot = slot;
                                        // set sprite coordinates
                                        objects[slot].posX = objects[slot].tileX * 8 * 320;
                                        objects[slot].posY = objects[slot].tileY * 8 * 320;
                                        objects[slot].frame = decoIndex + piece;
                                        objects[slot].frameRect = new int[4];  // sprite frame size
                                        sprites[57].getFrameRect(objects[slot].frame, 0,
                                                objects[slot].frameRect);
                                        // Last cell the frame rectangle covers. x 2 and width 15
                                        // at 30 pixels give (2 + 15 - 1 + 30) / 10 = 4; the first
                                        // cell is (30 + 2) / 10 = 3, so cellsX is 2.
                                        int lastCellX = (objects[slot].frameRect[0] + objects[slot].frameRect[2] - 1 + (objects[slot].posX >> 8)) / (1 * 8 * 320 >> 8);
                                        int lastCellY = (objects[slot].frameRect[1] + objects[slot].frameRect[3] - 1 + (objects[slot].posY >> 8)) / (1 * 8 * 320 >> 8);
                                        // posX must be taken from the anchor cell before cellX is
                                        // recomputed from the frame here.
                                        objects[slot].tileX = ((objects[slot].posX >> 8) + objects[slot].frameRect[0]) / (1 * 8 * 320 >> 8);
                                        objects[slot].tileY = ((objects[slot].posY >> 8) + objects[slot].frameRect[1]) / (1 * 8 * 320 >> 8);
                                        objects[slot].tileWidth = lastCellX - objects[slot].tileX + 1;
                                        objects[slot].tileHeight = lastCellY - objects[slot].tileY + 1;

                                        // get collision box rect
                                        int boxLeft = ((objects[slot].posX + objects[slot].offsetX) >> 8) + 98;
                                        int boxTop = ((objects[slot].posY + objects[slot].offsetY) >> 8) + 11;
                                        objects[slot].boxX = boxLeft + sprites[57].getFrameOffsetX(objects[slot].frame, 0);
                                        objects[slot].boxY = boxTop + sprites[57].getFrameOffsetY(objects[slot].frame, 0);
                                        objects[slot].boxW = sprites[57].getFrameWidth(objects[slot].frame, 0);
                                        objects[slot].boxH = sprites[57].getFrameHeight(objects[slot].frame, 0);

                                        Block block = objects[slot];
                                        if (spawnMap != null) {
                                            for (int column = block.tileX; column < block.tileX + block.tileWidth; column++) {
                                                for (int row = block.tileY; row < block.tileY + block.tileHeight; row++) {
                                                    if (column < spawnMap.length && row < spawnMap[0].length) {
                                                        spawnMap[column][row] = (short) slot;
                                                    }
                                                }
                                            }
                                        }
                                        if (slot >= objectCount) {
                                            objectCount = slot + 1;
                                        }
                                        if (delay != 0) {
                                            objects[slot].delay = delay - 1;
                                        }
                                        pieces--;
                                        piece++;
                                    }
                                    if (pieces == 0) {
                                        break;
                                    }
                                } // end of deco creation loop
                            } // if it's a deco

                        }
                    } else {
                        int endY, endX;

                        if (spriteFrames[tileDef][6] == 0 && spriteFrames[tileDef][7] == 0) {
                            for (endY = y; endY < blockMap.length
                                    && (blockMap[endY][x] <= 0
                                    || (gfxData[blockMap[endY][x] - 1] & 0xFF) >> 4 != 14); endY++);
                            for (endX = x; endX < blockMap[0].length
                                    && (blockMap[y][endX] <= 0 || (gfxData[blockMap[y][endX] - 1] & 0xFF) >> 4 != 15); endX++);
                        } else if (spriteFrames[tileDef][6] == 0) {
                            endX = x;
                            for (endY = y; endY < blockMap.length
                                    && (blockMap[endY][x] <= 0
                                    || (gfxData[blockMap[endY][x] - 1] & 0xFF) >> 4 != 14); endY++);
                        } else if (spriteFrames[tileDef][7] == 0) {
                            endY = y;
                            for (endX = x; endX < blockMap[0].length
                                    && (blockMap[y][endX] <= 0 || (gfxData[blockMap[y][endX] - 1] & 0xFF) >> 4 != 15); endX++);
                        } else {
                            endY = y + spriteFrames[tileDef][6] - 1;
                            endX = x + spriteFrames[tileDef][7] - 1;
                        }

                        spawnEntity(y, x, endY - y + 1, endX - x
                                + 1, blockMap[y][x] & 0xFF, spawnMap, p);
                    }
                }
            }
        }
    }

    /**
     * Mode 0 also clears every baseTiles cell holding this index, which scans the whole map; other
     * modes leave the map alone.
     */
    private static void removeEntity(int index, int mode) {
        // remove object
        if (index >= 0 && objects[index] != null) {
            // markMap runs while the object still exists, before its slot is nulled.
            objects[index].markMap(null);
            objects[index].animData = null;
            objects[index].frameData = null;
            objects[index] = null;
        }

        // clear the map references
        if (mode == 0) {
            for (int row = 0; row < baseTiles.length; row++) {
                for (int column = 0; column < baseTiles[0].length; column++) {
                    if (baseTiles[row][column] == index) {
                        baseTiles[row][column] = -1;
                    }
                }

            }
        }
    }

    /**
     * Steps a byte as unsigned with wraparound: -1 (255) goes to 0, and 127 goes to -128.
     */
    private static byte wrapIncrement(byte b) {
        if (b == -1) {
            return 0;
        } else {
            return (byte) (b + 1);
        }
    }

    /**
     * Reads the byte at point + 5 + rowIndex * cellIndex; header is unused. 0xFF becomes 0, and
     * any other byte becomes its unsigned value plus one, so 0 gives 1 and 0x80 gives 129.
     */
    private static short readTile(byte[] data, int header, int point, int rowIndex, int cellIndex) {
        byte b = data[(point + 5) + (rowIndex * cellIndex)];
        return ((short) b == -1) ? (short) 0 : (short) ((b + 1) & 0xff);
    }


    /**
     * Builds a 20-row map from random three-row bands of resource 39. Any failure, including a
     * resource shorter than its header claims, leaves mapTiles null.
     */
    private static void loadMapData() {
        // Each mode gets its own value pool. At the end, type-20 objects draw their values[0] from
        // it at random.
        switch (mode) {
            case 3:
                giftPool = new int[]{25, 2, 3, 4, 5, 6, 8, 9, 10, 12, 13, 14, 15, 17, 18, 19, 21, 22, 23, 24, 25, 25, 17, 17, 17, 17, 8, 8, 8};
                break;
            case 6:
            case 1:
                giftPool = new int[]{1, 2, 3, 4, 5, 6, 8, 9, 10, 12, 13, 14, 15, 17, 18, 19, 21, 22, 23, 24, 1, 1, 6, 6, 6, 6, 6, 6, 17, 17, 17, 17, 8, 8, 8};
                break;
            case 8:
                giftPool = new int[]{9, 9, 4, 4, 4, 9, 9, 2, 3, 9, 9, 5, 6, 6, 6, 9, 9, 11, 12, 17, 19, 21, 22, 23, 24, 11, 9, 9};
                break;
            default:
                giftPool = new int[]{1, 2, 3, 4, 5, 6, 8, 9, 10, 12, 13, 14, 15, 17, 18, 19, 21, 22, 23, 24, 1, 1, 6, 6, 6, 6, 6, 6, 17, 17, 17, 17, 8, 8, 8};
                break;
        }
        try {
            layerCountA = 0;
            layerCountB = 0;
            byte[] data = readData(39);
            // Width and height are read as unsigned bytes. Tile data starts at byte 5, row-major,
            // width bytes per row.
            mapWidth = data[0] & 255;
            mapHeight = data[1] & 255;
            byte[] tiles = new byte[mapWidth * mapHeight];
            System.arraycopy(data, 5, tiles, 0, mapWidth * mapHeight);
            rawMap = new short[mapWidth][mapHeight];
            mapTiles = new short[mapWidth][20];
            baseTiles = new short[mapWidth][20];
            // Every cell starts at -1 rather than Java's default 0, so cells that spawnFromGrid
            // leaves untouched stay apart from tile 0.
            for (int i = 0; i < baseTiles.length; i++) {
                for (int j = 0; j < baseTiles[0].length; j++) {
                    baseTiles[i][j] = -1;
                }
            }
            lastMapX = 0;
            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    // rawMap is indexed [x][y]. The byte is masked back into 0..255 after
                    // wrapIncrement.
                    rawMap[j][i] = (short) (wrapIncrement(tiles[j + i * mapWidth]) & 255);
                }
            }
            layers = null;
            overlayLayers = null;
            int step = 1;
            int mapTileStart = 0;
            // Up to four bands are placed. step starts at 1, grows by 0..2 before each band and by
            // 3 after it. For example, draws of 2, 0, 1 place bands at rows 3, 6 and 10.
            for (int s = 0; s < 4; s++) {
                // The first band, and every band once a draw has reached 75, uses randomInt(75).
                // Otherwise the draw can reach 84. Band r copies source rows 3r..3r+2.
                int r = s == 0 || mapTileStart != 0 ? randomInt(75) : randomInt(85);
                if (r >= 75) {
                    mapTileStart = 1;
                }
                step += randomInt(3);
                // Keeps step + 2 at 18 or below, inside the 20 destination rows. A band that would
                // not fit is skipped, and step stops growing by 3.
                if (step < 17) {
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < mapWidth; j++) {
                            mapTiles[j][step + i] = rawMap[j][r * 3 + i];
                            if (mapTiles[j][step + i] != 0) {
                                lastMapX++;
                            }
                        }
                    }
                    step += 3;
                }
            }
            // From here on, mapHeight describes the generated 20-row grid, not the resource.
            mapHeight = 20;
            spawnFromGrid(mapTiles, baseTiles, 0);
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] != null && objects[i].properties[0] == 20) {
                    objects[i].values[0] = giftPool[randomInt(giftPool.length)];
                }
            }
        } catch (Exception e) {
            mapTiles = null;
        }
    }

    /**
     * Same 20-row layout as loadMapData. Two rows of resource 41 frame one band of resource 40.
     */
    private static void loadMapDataAlt() {
        giftPool = new int[]{2, 3, 6, 12, 13, 14, 17, 18, 19, 21, 4, 5, 22, 23, 24, 11, 4, 5, 22, 23, 24, 11, 4, 5, 22, 23, 24, 11};
        try {
            layers = null;
            overlayLayers = null;
            layerCountA = 0;
            layerCountB = 0;
            byte[] tiles = readData(41);
            mapWidth = tiles[0] & 255;
            mapHeight = tiles[1] & 255;
            mapTiles = new short[mapWidth][20];
            baseTiles = new short[mapWidth][20];
            for (int i = 0; i < baseTiles.length; i++) {
                for (int j = 0; j < baseTiles[0].length; j++) {
                    baseTiles[i][j] = -1;
                }
            }
            lastMapX = 0;
            // m is 0 or 2. With m = 0, resource 41 fills rows 8-10 and 14-16 and resource 40 fills
            // rows 11-13. With m = 2, they fill rows 6-8 and 14-16 around rows 10-12, leaving rows
            // 9 and 13 empty.
            int m = randomInt(2) * 2;
            int m2 = 8 - m;
            // A multiple of 6, so the upper and lower halves always come from one six-row block.
            int r = randomInt(mapHeight / 6) * 6;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    mapTiles[j][m2 + i] = readTile(tiles, 5, j, r + i, mapWidth);
                    mapTiles[j][m2 + m + 6 + i] = readTile(tiles, 5, j, 3 + r + i, mapWidth);
                    if (mapTiles[j][m2 + i] != 0) {
                        lastMapX += 2;
                    }
                }
            }
            // Resource 40 is read with resource 41's width, so its rows must be the same width.
            byte[] data = readData(40);
            int index = m2 + (3 + m / 2);
            // A multiple of 3, picked from whole three-row bands of resource 41's height.
            int step = randomInt(mapHeight / 3) * 3;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    mapTiles[j][index + i] = readTile(data, 5, j, step + i, mapWidth);
                    if (mapTiles[j][index + i] != 0) {
                        lastMapX++;
                    }
                }
            }
            mapHeight = 20;
            spawnFromGrid(mapTiles, baseTiles, 0);
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] != null && objects[i].properties[0] == 20) {
                    objects[i].values[0] = giftPool[randomInt(giftPool.length)];
                }
            }
        } catch (Exception e) {
            mapTiles = null;
        }
    }

    // Color channels are stepped in 8.8 fixed point, one line per row.
    private static void drawGradientBar(int x, int y, int width, int height, int startColor, int endColor, Graphics g) {
        // Clamps the right end to the 426-pixel screen width.
        if (x + width >= 426) {
            width = (426 - x) - 1;
        }
        // Red is shifted down and blue up, so all three channels sit in bits 8..15 and step with
        // the same precision.
        int r = (startColor & 16711680) >> 8;
        int gc = startColor & 65280;
        int b = (startColor & 255) << 8;
        // height must not be zero. Integer division truncates each step toward zero.
        int rStep = (((endColor & 16711680) >> 8) - r) / height;
        int gStep = ((endColor & 65280) - gc) / height;
        int bStep = (((endColor & 255) << 8) - b) / height;
        int i = 0;
        int yPos = y;
        // Example: 0x000000 to 0xFF0000 over 4 rows gives a red step of 0x3FC0. The rows draw red
        // 0x00, 0x3F, 0x7F and 0xBF, so the end color itself is never drawn.
        while (i < height) {
            g.setColor(((r & 65280) << 8) | (gc & 65280) | (b >> 8));
            g.drawLine(x, yPos, x + width, yPos);
            r += rStep;
            gc += gStep;
            b += bStep;
            i++;
            yPos++;
        }
    }

    /**
     * Counts non-null entries below objectCount into mapState and cleared ones into lastMapY. When
     * x is true, lastMapX is reset to the total. This does nothing while objects is null.
     */
    private static void countObjects(boolean x) {
        if (objects != null) {
            lastMapY = 0;
            mapState = 0;
            for (int i = 0; i < objectCount; i++) {
                if (objects[i] != null) {
                    if (objects[i].cleared) {
                        lastMapY++;
                    }
                    mapState++;
                }
            }
            if (x) {
                lastMapX = mapState;
            }
        }
    }

    /**
     * Adds to bullets, capped at 170 entries.
     */
    static void spawnParticle(short type, int count, int imageNum, int x, int y) {
        if (itemCount >= 170) {
            return;
        }
        // Type 56 skips the timer gate. Every other type needs particleTimer at 0 or more and
        // resets it to 0.
        if (type != 56) {
            if (particleTimer < 0) {
                return;
            }
            particleTimer = 0;
        }
        bullets[itemCount] = new Effect((byte) 1, x, y, new int[]{0, 0, 0}, type);
        itemCount++;
    }

    private static void updateParticles() {
        // Swap-remove: the last entry moves into slot i and i is decremented, so the moved entry
        // is still updated this frame. Order is not preserved.
        for (int i = 0; i < sparkCount; i++) {
            if (sparks[i] != null) {
                sparks[i].update();
                if (sparks[i].life == 0) {
                    sparkCount--;
                    sparks[i] = sparks[sparkCount];
                    sparks[sparkCount] = null;
                    i--;
                }
            }
        }
        particleTimer++;
        for (int i = 0; i < itemCount; i++) {
            if (bullets[i] != null) {
                bullets[i].update();
                if (bullets[i].life == 0) {
                    itemCount--;
                    bullets[i] = bullets[itemCount];
                    bullets[itemCount] = null;
                    i--;
                }
            }
        }
    }

    static void queueBubble(int type) {
        spawnBubble(0, 0);
    }

    /**
     * At most 20 bubbles; bubbleCount is their count. Positions are 8.8 fixed point.
     */
    static void spawnBubble(int dir, int layer) {
        if (bubbleCount >= 20) {
            return;
        }
        frameTime2 = System.currentTimeMillis();
        // Layers 0 and 1 alternate the spawn side on each call.
        if (layer <= 1) {
            keyPressed = !keyPressed;
        }
        int bubbleX = 0;
        if (dir == 0) {
            if (keyPressed) {
                // Offsets from the player by half its width less 5 pixels. Example: x = 100 px,
                // width 20 gives 105 px, stored as 105 << 8.
                bubbleX = (((actors[0].x >> 8) + (actors[0].width() >> 1)) - 5) << 8;
            } else {
                bubbleX = (((actors[0].x >> 8) - (actors[0].width() >> 1)) + 5) << 8;
            }
        } else if (dir == 1) {
            bubbleX = actors[0].x;
        }
        int y = actors[0].y;
        actors[0].hit = true;
        actors[0].state = -3;
        if (dir == 0) {
            // 1280 is 5 pixels in 8.8 fixed point.
            y -= 1280;
        }
        Effect f = new Effect((byte) 4, bubbleX, y + layer, new int[]{dir}, (short) -1);
        bubbles[bubbleCount++] = f;
    }

    private static void updateBubbles() {
        for (int i = 0; i < bubbleCount; i++) {
            bubbles[i].updateBubble();
            if (bubbles[i].life == 0) {
                bubbleCount--;
                bubbles[i] = bubbles[bubbleCount];
                bubbles[bubbleCount] = null;
                i--;
            }
        }
    }

    /**
     * Returns -1 when rejected. Types 26..50 create nothing and return 0. Types 1..25 need
     * aliveCount of at least 2. Types 51 and above only appear in mode 9.
     */
    static int addGift(int giftType, int x, int y, int vx, int vy, boolean boosted) {
        if (giftType == 0) {
            return -1;
        }
        if (aliveCount < 2 && giftType < 51) {
            return -1;
        }
        if (giftType >= 51 && mode != 9) {
            return -1;
        }
        // levelIndex is split into groups of 7 mapped to 4 slots each: (f / 7) * 4 + (f % 7) /
        // 2. Example: f = 10 gives 4 + 1 = 5. Results of 28 or more drop by 12.
        int worldBase = (levelIndex / 7) << 2;
        int levelSlot = (levelIndex - ((levelIndex / 7) * 7)) / 2;
        int slot = worldBase + levelSlot;
        int collectible = slot;
        if (slot >= 28) {
            collectible = slot - 12;
        }
        System.out.println("myGift: " + collectible);
        if (giftType > 51 && blockedSlots[collectible]) {
            return -1;
        }
        if (giftType == 51 && collected[levelIndex]) {
            return -1;
        }
        int finalType = 0;
        int boost = 0;
        if (boosted) {
            boost = 1;
        }
        // Extra lives still falling count toward the cap of 99. Once the total reaches 99, a type-1
        // gift becomes type 7, matching collectGift's cap.
        if (giftType == 1) {
            int count = lives;
            for (int i = 0; i < giftCount; i++) {
                if (gifts[i].params[0] == 1) {
                    count++;
                }
            }
            if (count >= 99) {
                giftType = 7;
            }
        }
        // Low types launch offset by the velocity in whole pixels and add to coins. High types
        // start exactly at x, y.
        if (giftType <= 25) {
            finalType = giftType;
            gifts[giftCount++] = new Effect((byte) 2, x + (vx << 8), y + (vy << 8), new int[]{finalType, boost}, (short) 18);
            coins++;
        } else if (giftType >= 51) {
            finalType = giftType;
            gifts[giftCount++] = new Effect((byte) 2, x, y, new int[]{finalType, boost}, (short) 19);
        }
        return finalType;
    }

    /**
     * Entries with params[9] of 0 are caught by actors[2] or removed above the play area's top
     * edge at 43 px. Other entries are caught by actors[0] or removed below 372 px. Both bounds
     * are adjusted by params[6].
     */
    private static void updateGifts() {
        for (int i = 0; i < giftCount; i++) {
            gifts[i].updateGift();
            if (gifts[i].params[9] == 0) {
                if ((gifts[i].y >> 8) < (43 - gifts[i].params[6])) {
                    giftCount--;
                    gifts[i] = gifts[giftCount];
                    gifts[giftCount] = null;
                    i--;
                } else if (actors[2] != null && (actors[2].flags & 0x20) == 0 && gifts[i].touches(actors[2])) {
                    collectGift(i, actors[2]);
                    // collectGift swap-removes entry i, so the index steps back to visit the moved
                    // entry.
                    i--;
                }
            } else if ((gifts[i].y >> 8) > ((300 - gifts[i].params[6]) + 72)) {
                giftCount--;
                gifts[i] = gifts[giftCount];
                gifts[giftCount] = null;
                i--;
            } else if ((actors[0].flags & 0x20) == 0 && gifts[i].touches(actors[0]) && gifts[i].y < 81920) {
                collectGift(i, actors[0]);
                i--;
            }
        }
    }

    /**
     * Applies a gift's effect, then swap-removes gifts[index]. Callers iterating the list
     * must step their index back.
     */
    private static void collectGift(int index, Player p) {
        int giftType = gifts[index].params[0];
        if (giftType >= 51) {
            showMessageById(giftType + 2162, worldTable[selectedWorld][3], 1, true, p);
        } else {
            switch (giftType) {
                case 7:
                    try {
                        int points;
                        if (mode != 9 && mode != 10) {
                            points = 500;
                        } else {
                            points = 500 * (levelIndex + 1);
                        }
                        showMessage(applyAffix(formatTimeLeft((long) points)), worldTable[selectedWorld][3], 5, true, p);
                        break;
                    } catch (Exception e) {
                        break;
                    }
                default:
                    // Text ids for types 1..25 start at 2119.
                    showMessageById((giftType + 2119) - 1, worldTable[selectedWorld][3], 5, true, p);
                    break;
            }
            addScore(300L);
        }
        coins--;
        switch (giftType) {
            case 1:
                if (lives < 99) {
                    lives++;
                    repaintFlags |= 2;
                    break;
                }
                break;
            case 2:
                // 512 is 2 pixels per step in 8.8 fixed point. effectLevel tracks the net number
                // of speed-ups minus slow-downs.
                for (int i = 0; i < ballCount; i++) {
                    balls[i].speed += 512;
                    balls[i].updateSpeed();
                }
                effectLevel++;
                break;
            case 3:
                for (int i = 0; i < ballCount; i++) {
                    balls[i].speed -= 512;
                    balls[i].updateSpeed();
                }
                effectLevel--;
                break;
            case 4:
                p.boost();
                break;
            case 5:
                p.weaken();
                break;
            case 6:
                for (int i = 0; i < ballCount; i++) {
                    if (balls[i].held) {
                        balls[i].kill();
                    }
                }
                spawnParticles(keyHoldCounter, false, 1);
                break;
            case 7:
                if (mode == 9 || mode == 10) {
                    addScore((levelIndex + 1) * 500);
                    break;
                } else {
                    addScore(500);
                    break;
                }
            case 8:
                addToSlots(8);
                break;
            case 9:
                comboLevel = (byte) (comboLevel + goldStep);
                break;
            case 10:
                addToSlots(10);
                break;
            case 11:
                p.flagTime = 10000L;
                p.addFlag(64);
                break;
            case 12:
                for (int i = 0; i < ballCount; i++) {
                    if (balls[i].flags == 0) {
                        balls[i].addStatus(128);
                    }
                }
                break;
            case 13:
                // Only fires when the first enemy is deeper than 2048.
                if (ballCount > 0 && balls[0].depth > 2048) {
                    for (int i = 0; i < ballCount; i++) {
                        if (balls[i].held) {
                            balls[i].kill();
                        }
                    }
                    spawnParticles(2, true, ballCount);
                    break;
                }
                break;
            case 14:
                for (int i = 0; i < ballCount; i++) {
                    if (balls[i].flags == 0) {
                        balls[i].addStatus(256);
                    }
                }
                break;
            case 15:
                addToSlots(15);
                break;
            case 17:
                for (int i = 0; i < ballCount; i++) {
                    balls[i].addStatus(1);
                }
                break;
            case 18:
                for (int i = 0; i < ballCount; i++) {
                    balls[i].addStatus(2);
                }
                break;
            case 19:
                for (int i = 0; i < ballCount; i++) {
                    balls[i].addStatus(4);
                }
                break;
            case 20:
                addToSlots(20);
                break;
            case 21:
                for (int i = 0; i < ballCount; i++) {
                    balls[i].addStatus(64);
                }
                break;
            case 22:
                p.powerTime = 10000L;
                break;
            case 23:
                p.guardTime = 1000L;
                break;
            case 24:
                p.rushTime = 10000L;
                break;
            case 25:
                timeLeft += 10000;
                break;
            case 51:
                bossActive = true;
                addScore(1500L);
                break;
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
                // Types 52..83 map to dialogIndex 1..32.
                dialogIndex = gifts[index].params[0] - 51;
                addScore(1500L);
                break;
        }
        // Swap-remove, so gift order is not preserved.
        giftCount--;
        gifts[index] = gifts[giftCount];
        gifts[giftCount] = null;
        dropCount++;
    }

    private static void drawGifts(Graphics g) {
        // Gifts are clipped to the play area, and the full 426x320 clip is restored afterwards.
        g.setClip(98, 43, 230, 259);
        for (int i = 0; i < giftCount; i++) {
            gifts[i].drawGift(g);
        }
        g.setClip(0, 0, 426, 320);
    }

    private static void showMessageById(int textId, int display, int duration, boolean clearOld, Player source) {
        try {
            // Page bytes are decoded as UTF-8. Any read or decode failure drops the message
            // silently.
            showMessage(new String(readPage(textId), "UTF-8"), display, duration, clearOld, source);
        } catch (Exception e) {
        }
    }

    /**
     * At most 5 messages are on screen, indexed in parallel with Effect.messageTexts. Up to 5 more
     * wait in the queued* and msgX arrays.
     */
    private static void showMessage(String text, int display, int duration, boolean clearOld, Player source) {
        if (messageEffectCount > 0) {
            for (int j = 0; j < messageEffectCount; j++) {
                if (Effect.messageTexts[j].equals(text)) {
                    return;
                }
            }
            // While messages are showing, one with a duration above shownDuration is dropped.
            if (duration > shownDuration) {
                return;
            }
            // Purges entries whose params[5] is 0. params[0] is rewritten so each entry's slot
            // index matches Effect.messageTexts.
            for (int i = 0; i < messageEffectCount; i++) {
                if (messageEffects[i].params[5] == 0) {
                    messageEffectCount--;
                    messageEffects[i] = messageEffects[messageEffectCount];
                    messageEffects[i].params[0] = i;
                    Effect.messageTexts[i] = Effect.messageTexts[messageEffectCount];
                    messageEffects[messageEffectCount] = null;
                    Effect.messageTexts[messageEffectCount] = null;
                    i--;
                }
            }
            shownDuration = duration;
            // Lets the new message appear at once instead of waiting for the spacing timer.
            messageSpacing = 10;
        }
        if (messageEffectCount < 5) {
            for (int i = 0; i < messageEffectCount; i++) {
                if (Effect.messageTexts[i] == text) {
                    return;
                }
            }
            // messageSpacing spaces spawns at least 10 updates apart. Messages arriving sooner are
            // queued.
            if (messageSpacing >= 10) {
                Effect.messageTexts[messageEffectCount] = text;
                int yy = source.y + 18176;
                int dir = -1;
                if (source == actors[0]) {
                    yy = (source.y - 2560) - 18176;
                    dir = 1;
                }
                // Direct spawns use a fixed x of 213 px (54528). Queued ones keep the source's x.
                messageEffects[messageEffectCount] = new Effect((byte) 3, 54528, yy, new int[]{messageEffectCount, display, 0, dir}, (short) -1);
                messageEffectCount++;
                messageSpacing = 0;
            } else if (messageCount < 5) {
                queuedTexts[messageCount] = text;
                queuedDisplays[messageCount] = display;
                msgX[messageCount] = 0;
                // updateNotices passes queuedX back as the x coordinate.
                queuedX[messageCount] = source.x;
                if (source == actors[0]) {
                    queuedY[messageCount] = (source.y - 2560) - 18176;
                    queuedDirections[messageCount] = 1;
                } else {
                    queuedY[messageCount] = source.y + 18176;
                    queuedDirections[messageCount] = -1;
                }
                messageCount++;
            }
        } else {
            // With 5 on screen, the message is dropped and shownDuration is set to 7.
            shownDuration = 7;
        }
    }

    private static void updateNotices() {
        // Releases the oldest queued message, first in first out, once the spacing timer allows
        // and a slot is free.
        if (++messageSpacing >= 10 && messageCount > 0 && messageEffectCount < 5) {
            Effect.messageTexts[messageEffectCount] = queuedTexts[0];
            messageEffects[messageEffectCount] = new Effect((byte) 3, queuedX[0], queuedY[0], new int[]{messageEffectCount, queuedDisplays[0], msgX[0], queuedDirections[0]}, (short) -1);
            messageEffectCount++;
            messageSpacing = 0;
            messageCount--;
            for (int i = 0; i < messageCount; i++) {
                queuedTexts[i] = queuedTexts[i + 1];
                queuedDisplays[i] = queuedDisplays[i + 1];
                msgX[i] = msgX[i + 1];
                queuedX[i] = queuedX[i + 1];
                queuedY[i] = queuedY[i + 1];
                queuedDirections[i] = queuedDirections[i + 1];
            }
            queuedTexts[messageCount] = null;
            queuedDisplays[messageCount] = 0;
            msgX[messageCount] = 0;
        }
        // Expired messages are swap-removed, and their slot index is rewritten to stay in line
        // with Effect.messageTexts.
        for (int i = 0; i < messageEffectCount; i++) {
            messageEffects[i].updateMessage();
            if (messageEffects[i].life == 0) {
                messageEffectCount--;
                messageEffects[i] = messageEffects[messageEffectCount];
                messageEffects[i].params[0] = i;
                Effect.messageTexts[i] = Effect.messageTexts[messageEffectCount];
                messageEffects[messageEffectCount] = null;
                Effect.messageTexts[messageEffectCount] = null;
                i--;
            }
        }
    }

    /**
     * Spawns at most one shot per call, capped at 4 alive, offset 5 pixels right and down.
     */
    private static void spawnShot(int x, int y, int facing, int type) {
        int x2 = x + 1280;
        int y2 = y + 1280;
        for (int i = 0; i < 1 && shotCount < 4; i++) {
            if (levelIndex >= 0) {
                if (type == -2) {
                    // Type -2 takes its facing from the current level's card stats.
                    facing = worldTable[selectedWorld][8];
                }
                Effect shot = new Effect((byte) 6, x2, y2, new int[]{0, 0, facing, 2}, (short) 64);
                shots[shotCount] = shot;
                shotCount++;
                shot.play((byte) 0);
            }
        }
    }


    // Moves a path follower (fixed point, 8 fractional bits) toward the next waypoint of its route.
    private static void stepPath(int path) {
        // Row layout used here: [2] is speed in pixels per second, [3..10] are four waypoints as
        // x,y pairs, [11] is 1 for a closed loop, [12] is the segment state, and [13]/[14] are the
        // position with 8 fractional bits. The target waypoint of a segment sits at 3 + axis*2 and
        // 4 + axis*2.
        int dx = 0;
        int dy = 0;
        int axis = 1;
        // States 0 to 3 walk waypoints 0→1→2→3. A loop then goes 3→0; otherwise the route turns
        // back 3→2, and states 10 and 11 go 2→1→0. Subtraction binds before the shift, so each
        // delta is (a - b) << 8.
        switch (pathData[path][12]) {
            case 0:
                dx = pathData[path][5] - pathData[path][3] << 8;
                dy = pathData[path][6] - pathData[path][4] << 8;
                axis = 1;
                break;
            case 1:
                dx = pathData[path][7] - pathData[path][5] << 8;
                dy = pathData[path][8] - pathData[path][6] << 8;
                axis = 2;
                break;
            case 2:
                dx = pathData[path][9] - pathData[path][7] << 8;
                dy = pathData[path][10] - pathData[path][8] << 8;
                axis = 3;
                break;
            case 3:
                if (pathData[path][11] == 1) {
                    dx = pathData[path][3] - pathData[path][9] << 8;
                    dy = pathData[path][4] - pathData[path][10] << 8;
                    axis = 0;
                    break;
                }
                dx = pathData[path][7] - pathData[path][9] << 8;
                dy = pathData[path][8] - pathData[path][10] << 8;
                axis = 2;
                break;
            case 10:
                dx = pathData[path][5] - pathData[path][7] << 8;
                dy = pathData[path][6] - pathData[path][8] << 8;
                axis = 1;
                break;
            case 11:
                dx = pathData[path][3] - pathData[path][5] << 8;
                dy = pathData[path][4] - pathData[path][6] << 8;
                axis = 0;
                break;
            // An unknown state leaves both deltas zero, so the arrival test treats it as an empty
            // segment and bumps the state by one.
            default:
                break;
        }
        // The route advances when the segment has zero length, or when the whole-pixel position is
        // within 2 of the target waypoint on both axes. The position then snaps to that waypoint,
        // so rounding drift never carries into the next segment.
        if (dx == 0 && dy == 0 || ((pathData[path][13] >> 8) - pathData[path][3 + axis * 2] < 0 ? -((pathData[path][13] >> 8) - pathData[path][3 + axis * 2]) : (pathData[path][13] >> 8) - pathData[path][3 + axis * 2]) < 2 && ((pathData[path][14] >> 8) - pathData[path][4 + axis * 2] < 0 ? -((pathData[path][14] >> 8) - pathData[path][4 + axis * 2]) : (pathData[path][14] >> 8) - pathData[path][4 + axis * 2]) < 2) {
            pathData[path][12]++;
            pathData[path][13] = pathData[path][3 + axis * 2] << 8;
            pathData[path][14] = pathData[path][4 + axis * 2] << 8;
            // State 4 never survives this call: a loop restarts at 0, and a back-and-forth route
            // continues at 10. After 11 the state reaches 12 and wraps to 0.
            if (pathData[path][12] == 4) {
                if (pathData[path][11] == 1) {
                    pathData[path][12] = 0;
                    return;
                }
                pathData[path][12] = 10;
                return;
            }
            if (pathData[path][12] == 12) {
                pathData[path][12] = 0;
            }
            return;
        }
        int horizontal;
        // The axis with the larger delta moves by speed times frameDelta milliseconds. For
        // example, speed 60 and 50 ms give (60*50<<8)/1000 = 768, which is exactly 3 pixels. The
        // divisions below never see zero: once the zero-length case has returned, the major-axis
        // delta is a nonzero multiple of 256.
        int fromX = pathData[path][13];
        int fromY = pathData[path][14];
        if ((horizontal = (dx < 0 ? -dx : dx) >= (dy < 0 ? -dy : dy) ? 1 : 0) != 0) {
            // step is the slope with 8 fractional bits. A dx of 100 px and dy of 50 px give
            // 12800/100 = 128, i.e. 0.5.
            int step = dy / (dx >> 8);
            if (dx < 0) {
                int[] row = pathData[path];
                row[13] = (int) (row[13] - (pathData[path][2] * frameDelta << 8) / 1000L);
            } else {
                int[] row = pathData[path];
                row[13] = (int) (row[13] + (pathData[path][2] * frameDelta << 8) / 1000L);
            }
            pathData[path][14] += step * (pathData[path][13] - fromX) >> 8;
            return;
        }
        int step = dx / (dy >> 8);
        if (dy < 0) {
            int[] row = pathData[path];
            row[14] = (int) (row[14] - (pathData[path][2] * frameDelta << 8) / 1000L);
        } else {
            int[] row = pathData[path];
            row[14] = (int) (row[14] + (pathData[path][2] * frameDelta << 8) / 1000L);
        }
        pathData[path][13] += step * (pathData[path][14] - fromY) >> 8;
    }

    /**
     * Joins two blocks into one rectangle stored in the slot of the top-left one and returns that
     * index. The other slot stays null.
     */
    static int mergeBlocks(int first, int second) {
        int keep;
        int drop;
        // A block lying at or beyond the other on both axes is the one dropped, so the kept block
        // supplies the top-left corner.
        if (objects[first].tileX >= objects[second].tileX && objects[first].tileY >= objects[second].tileY) {
            keep = second;
            drop = first;
        } else {
            keep = first;
            drop = second;
        }
        int x = objects[keep].tileX;
        int y = objects[keep].tileY;
        // The rectangle spans from the kept corner to the dropped block's far edge. Kept at x 3
        // and dropped at x 5 with width 2 gives width 4.
        int width = objects[drop].tileX - objects[keep].tileX + objects[drop].tileWidth;
        int height = objects[drop].tileY - objects[keep].tileY + objects[drop].tileHeight;
        int size = objects[keep].kind;
        // The shape picks the tile variant: 1 when both sides exceed 1, 3 for a horizontal strip,
        // 2 for a vertical one. A 1x1 result keeps -1.
        int shape = -1;
        if (width > 1 && height > 1) {
            shape = findTileDef(size / 2, 1);
        } else if (width > 1) {
            shape = findTileDef(size / 2, 3);
        } else if (height > 1) {
            shape = findTileDef(size / 2, 2);
        }
        // The first positive values[0] carries over, with the kept block taking priority.
        int value = 0;
        if (objects[keep].values[0] > 0) {
            value = objects[keep].values[0];
        } else if (objects[drop].values[0] > 0) {
            value = objects[drop].values[0];
        }
        objects[keep] = null;
        objects[drop] = null;
        objects[keep] = new Block(x, y, width, height, shape);
        objects[keep].slot = keep;
        objects[keep].values[0] = value;
        if (mode == 9 || mode == 10) {
            objects[keep].marked = true;
        }
        // Every covered cell, including the dropped block's old cells, must point at the kept
        // slot, or baseTiles lookups would reach the null slot.
        for (int px = x; px < x + width; px++) {
            for (int py = y; py < y + height; py++) {
                baseTiles[px][py] = (short) keep;
            }
        }
        return keep;
    }

    // Looks for a block near the given fixed-point x on row y that has a matching neighbour.
    static boolean selectBlock(int x, int y) {
        // Search radius in pixels grows with actors[0].level, from 15 at level 1 to 35 at level 5;
        // any other level uses 25.
        int range = 25;
        switch (actors[0].level) {
            case 1:
                range = 15;
                break;
            case 2:
                range = 20;
                break;
            case 3:
                range = 25;
                break;
            case 4:
                range = 30;
                break;
            case 5:
                range = 35;
                break;
            default:
                break;
        }
        // 25088 is 98 << 8, the board's left edge used by the clips in renderFrame, and columns
        // are 10 pixels wide. minRow and maxRow bound columns here. Division truncates toward
        // zero, hence the clamp of a negative lower bound.
        int col = (x - 25088 >> 8) / 10;
        int minRow = ((x - 25088 >> 8) - range) / 10;
        // Window edges round inward unless a column is mostly covered. An offset of 32 gives lower
        // column 3, since remainder 2 is not above 2; an upper offset of 68 gives 7, since
        // remainder 8 is above 7.
        if (((x - 25088 >> 8) - range) % 10 > 2) {
            minRow++;
        }
        int maxRow = ((x - 25088 >> 8) + range) / 10;
        if (((x - 25088 >> 8) + range) % 10 > 7) {
            maxRow++;
        }
        if (minRow < 0) {
            minRow = 0;
        }
        int found = 0;
        if (col >= baseTiles.length) {
            return false;
        }
        short blockIndex = -1;
        int result = -1;
        if (baseTiles[col][y] >= 0 && baseTiles[col][y] != -1) {
            int left = (objects[baseTiles[col][y]].tileX * 10 << 8) + 25088;
            int right = ((objects[baseTiles[col][y]].tileX + objects[baseTiles[col][y]].tileWidth) * 10 << 8) + 25088;
            int side = 1;
            if ((x - left) < (right - x)) {
                side = 0;
            }
            result = findAdjacentBlock(baseTiles[col][y], minRow, maxRow, side);
            blockIndex = baseTiles[col][y];
        }
        // Fallback scans the window left to right for a block lying wholly inside it. Blocks right
        // of the cursor column look left first, blocks left of it look right first, and the cursor
        // column itself is skipped. The first match stops the scan.
        if (result == -1) {
            if (maxRow > baseTiles.length) {
                maxRow = baseTiles.length;
            }
            for (int idx = minRow; idx < maxRow; idx++) {
                if (baseTiles[idx][y] >= 0 && objects[baseTiles[idx][y]].tileX >= minRow &&
                        objects[baseTiles[idx][y]].tileX + objects[baseTiles[idx][y]].tileWidth - 1 < maxRow) {
                    if (idx > col) {
                        result = findAdjacentBlock(baseTiles[idx][y], minRow, maxRow, 0);
                    } else if (idx < col) {
                        result = findAdjacentBlock(baseTiles[idx][y], minRow, maxRow, 1);
                    }
                    if (result >= 0) {
                        blockIndex = baseTiles[idx][y];
                        found = 1;
                    }
                }
                if (found != 0) break;
            }
        }
        if (result >= 0 && blockIndex >= 0) {
            Effect.pairedBlock = result;
            Effect.selectedBlock = blockIndex;
            return true;
        }
        return false;
    }

    /**
     * Returns a neighbour that can merge with blockIndex into one rectangle, or -1. Both blocks
     * need a kind of 0, 2, 4 or 6 and a properties[0] outside 6, 7, 8, 9 and 11. side 0 tries
     * left, then right; side 1 tries right, then left; side 2 tries neither. The cell above the
     * top-left corner is always tried last.
     */
    private static int findAdjacentBlock(int blockIndex, int minRow, int maxRow, int side) {
        if (blockIndex < 0) {
            return -1;
        }
        if (objects[blockIndex].properties[0] != 7 &&
                objects[blockIndex].properties[0] != 6 &&
                objects[blockIndex].properties[0] != 8 &&
                objects[blockIndex].properties[0] != 9 &&
                objects[blockIndex].properties[0] != 11) {
            if (objects[blockIndex].kind != 0) {
                if (objects[blockIndex].kind != 2) {
                    if (objects[blockIndex].kind != 4) {
                        if (objects[blockIndex].kind != 6) {
                            return -1;
                        }
                    }
                }
            }
            int x = objects[blockIndex].tileX;
            int y = objects[blockIndex].tileY;
            int width = objects[blockIndex].tileWidth;
            int height = objects[blockIndex].tileHeight;
            // A horizontal neighbour must share the top row and height, and a vertical one the
            // left column and width, so the merge fills a full rectangle. The neighbour must also
            // lie within minRow..maxRow.
            if (side == 0 && x > 0 &&
                    baseTiles[x - 1][y] >= 0) {
                short neighbor = baseTiles[x - 1][y];
                if (y == objects[neighbor].tileY &&
                        height == objects[neighbor].tileHeight &&
                        objects[blockIndex].kind == objects[neighbor].kind &&
                        minRow <= objects[neighbor].tileX &&
                        objects[neighbor].properties[0] != 7 &&
                        objects[neighbor].properties[0] != 6 &&
                        objects[neighbor].properties[0] != 8 &&
                        objects[neighbor].properties[0] != 9 &&
                        objects[neighbor].properties[0] != 11) {
                    return neighbor;
                }
            }
            if (side != 2 && x + width < baseTiles.length &&
                    baseTiles[x + width][y] >= 0) {
                short neighbor = baseTiles[x + width][y];
                if (y == objects[neighbor].tileY &&
                        height == objects[neighbor].tileHeight &&
                        objects[blockIndex].kind == objects[neighbor].kind &&
                        maxRow >= objects[neighbor].tileX + objects[neighbor].tileWidth &&
                        objects[neighbor].properties[0] != 7 &&
                        objects[neighbor].properties[0] != 6 &&
                        objects[neighbor].properties[0] != 8 &&
                        objects[neighbor].properties[0] != 9 &&
                        objects[neighbor].properties[0] != 11) {
                    return neighbor;
                }
            }
            if (side == 1 && x > 0 &&
                    baseTiles[x - 1][y] >= 0) {
                short neighbor = baseTiles[x - 1][y];
                if (y == objects[neighbor].tileY &&
                        height == objects[neighbor].tileHeight &&
                        objects[blockIndex].kind == objects[neighbor].kind &&
                        minRow <= objects[neighbor].tileX &&
                        objects[neighbor].properties[0] != 7 &&
                        objects[neighbor].properties[0] != 6 &&
                        objects[neighbor].properties[0] != 8 &&
                        objects[neighbor].properties[0] != 9 &&
                        objects[neighbor].properties[0] != 11) {
                    return neighbor;
                }
            }
            if (y > 0 &&
                    baseTiles[x][y - 1] >= 0) {
                short neighbor = baseTiles[x][y - 1];
                if (x == objects[neighbor].tileX &&
                        width == objects[neighbor].tileWidth &&
                        objects[blockIndex].kind == objects[neighbor].kind &&
                        minRow <= objects[neighbor].tileX &&
                        maxRow >= objects[neighbor].tileX + objects[neighbor].tileWidth &&
                        objects[neighbor].properties[0] != 7 &&
                        objects[neighbor].properties[0] != 6 &&
                        objects[neighbor].properties[0] != 8 &&
                        objects[neighbor].properties[0] != 9 &&
                        objects[neighbor].properties[0] != 11) {
                    return neighbor;
                }
            }
        } else {
            return -1;
        }
        return -1;
    }

    private static void updateTwoPaddles() {
        if (actors[2] != null) {
            if ((keysDown & 0x200080) != 0) {
                actors[2].move(false);
            } else if ((keysDown & 0x400200) != 0) {
                actors[2].move(true);
            }
            if ((keysDown & 8192) != 0) {
                actors[0].move(false);
            } else if ((keysDown & 32768) != 0) {
                actors[0].move(true);
            }
            actors[2].step();
            if (ballCount > 0) {
                for (int i = 0; i < ballCount; i++) {
                    if (balls[i] != null && balls[i].vy < 0) {
                        if (balls[i].touched[2] &&
                                balls[i].tryHit(actors[2], (balls[i].x - actors[2].x << 1) * balls[i].speed / actors[2].size, false)) {
                            actors[2].hit = true;
                            actors[2].state = 3;
                            actors[2].counter = -1;
                        }
                        // Removal swaps in the last ball and steps i back, so the moved ball is
                        // still checked in this pass. Ball order is not kept.
                        if (balls[i].y + balls[i].halfSize < 12544) {
                            balls[i] = null;
                            balls[i] = balls[ballCount - 1];
                            i--;
                            ballCount--;
                        }
                    }
                }
            }
            // The 0x20 checks make this fire once: both actors get the flag together, so later
            // frames skip it until actors[2] is reset.
            if (ballCount == 0 &&
                    (actors[0].flags & 0x20) == 0 &&
                    (actors[2].flags & 0x20) == 0) {
                actors[2].addFlag(32);
                actors[0].addFlag(32);
                // resetGame must run before loseLife. resetGame sets pendingState to -1, which
                // would wipe out the 3 that loseLife sets when no lives remain.
                resetGame();
                loseLife();
                gameOver = true;
                levelStarted = false;
                return;
            }
            // At phase 9, actors[2] returns at x 213 (54528 >> 8), the centre of the 426-pixel
            // screen, and flags = 1 clears 0x20.
            if ((actors[2].flags & 0x20) != 0 && phaseCounter == 9) {
                actors[2].reset();
                actors[2].flags = 1;
                actors[2].x = 54528;
                actors[2].level = 3;
            }
        }
    }

    private static void drawActors(Graphics graphics) {
        if ((actors[2].flags & 0x20) != 0) {
            if (phaseCounter < 3) {
                return;
            }
        } else {
            for (int i = 2; i < 4; i++) {
                if (actors[i] != null) {
                    actors[i].draw(graphics, true);
                }
            }
        }
    }

    private void renderFrame(Graphics graphics) {
        addEntry(1, 7, 0, 0, 0, 213, 320, 0, 52, 0);
        addEntry(1, 8, 0, 213, 0, 213, 320, 0, 54, 0);
        clipFlags |= 80;
        int yOffset = 32;
        if (revealing) {
            // The map image is built only once, 10 pixels per tile plus a small margin. The
            // background is shifted by (-98, -11) so the board, drawn on screen at x 98 and y 43,
            // lands at the image origin.
            if (screenImage == null) {
                screenImage = Image.createImage((mapWidth * 10) + 1, (mapHeight * 10) + 2);
                lastMapY = -1;
                mapState = -1;
                lastMapX = 0;
                mapGraphics = screenImage.getGraphics();
                mapGraphics.setClip(0, 0, (mapWidth * 10) + 1, (mapHeight * 10) + 2);
                mapGraphics.drawImage(worldBackground, -98, -11, 0);
            }
            countObjects(true);
            needsMapRedraw = false;
            if (keeperLevel) {
                revealing = false;
            }
        } else if (needsMapRedraw) {
            Sprite.setGraphics(graphicsContext);
            countObjects(false);
            needsMapRedraw = false;
        }
        Sprite.setGraphics(graphics);
        graphics.drawImage(worldBackground, 0, 32, 0);
        if (bonusTimer >= 0) {
            sprites[2].drawText(readPage(2157), 213, 311, 3);
        }
        // Any exception while drawing the blinking prompt is dropped so the rest of the frame
        // still draws.
        if (dirty && !revealing && blink(500L)) {
            try {
                sprites[2].drawText(readPage(2633), 213, 311, 3);
            } catch (Exception e) {
            }
        }
        drawHud(graphics);
        graphics.setClip(0, yOffset, 426, 288);
        drawBlocks(graphics, hasEffects && scrolling);
        graphics.setClip(98, yOffset + 11, 230, 252);
        int i = 0;
        while (i < bubbleCount) {
            bubbles[i].drawBackdrop(graphics);
            i++;
        }
        i = 0;
        while (i < sparkCount) {
            sparks[i].draw(graphics);
            i++;
        }
        i = 0;
        while (i < itemCount) {
            bullets[i].draw(graphics);
            i++;
        }
        // Slot 169 is drawn even when it lies past itemCount, after the others, so it ends up on
        // top.
        if (bullets[169] != null) {
            bullets[169].draw(graphics);
        }
        graphics.setClip(0, 20, 426, 282);
        // hasEffects is recomputed here, but drawBlocks reads it earlier in this method, so the
        // forced block redraw follows shots one frame late.
        hasEffects = false;
        i = 0;
        while (i < shotCount) {
            if (shots[i] != null) {
                shots[i].drawMoving(graphics);
                hasEffects = true;
            }
            i++;
        }
        drawGifts(graphics);
        renderOverlay(graphics);
        if (mode == 5) {
            renderPlayers(graphics);
        } else if (mode == 0) {
            drawActors(graphics);
        }
        if (comboLevel > 0) {
            int startX;
            if (animFrame < 8) {
                startX = 213 - (animFrame * 26);
            } else {
                startX = 98;
            }
            int alpha = 255;
            // While flashTimer counts down, some frames put 96 plus randomInt(64) into the
            // colour's top byte instead of 255. A 9-frame flash can start when animFrame % 20 is
            // 2.
            if (flashTimer > 0) {
                flashTimer--;
                if (flashTimer % (randomInt(4) + 1) < 1) {
                    alpha = 96 + randomInt(64);
                }
            }
            if (animFrame % 20 == 2 && randomInt(2) == 1) {
                flashTimer = 9;
            }
            i = 0;
            while (i < 5) {
                if (comboLevel < 4) {
                    graphics.setColor((alpha << 24) | fileTables[comboLevel - 1][i]);
                } else {
                    graphics.setColor((alpha << 24) | fileTables[3][i]);
                }
                graphics.drawLine(startX, (296 + i), 425 - startX, (296 + i));
                i++;
            }
            animFrame++;
        }
        if ((actors[0].flags & 32) != 0) {
            if (phaseCounter < 3) {
            }
        } else {
            i = 0;
            while (i < 2) {
                if (actors[i] != null) {
                    actors[i].draw(graphics, false);
                }
                i++;
            }
        }
        i = 0;
        while (i < ballCount) {
            if (balls[i] != null) {
                balls[i].draw(graphics, i);
            }
            i++;
        }
        graphics.setClip(0, 0, 426, 320);
        paintHud(graphics);
        // messageEffects draws only while bonusTimer is negative, the opposite of the prompt
        // above, so the two never share a frame.
        if (bonusTimer < 0) {
            i = 0;
            while (i < messageEffectCount) {
                messageEffects[i].drawInterface(graphics);
                i++;
            }
        }
        // Plain assignment clears every other bit, including the 2 that loseLife sets.
        repaintFlags = 1;
        drawSpriteButton(graphics, 17, 6, 406, 17, 1, 2, 0);
    }

    private static boolean isContinueAvailable() {
        if (gameState == 14 && lives > 0) {
            return true;
        }
        return false;
    }

    // Sets the clip area according to which screen regions are flagged.
    static void applyClip(Graphics graphics) {
        // Checks run from widest to narrowest. All of 0x57 gives the full screen; all three low
        // bits give y 0 to 302; 0x10 or 0x40 gives y 20 to 320; anything else gives y 20 to 302.
        if ((clipFlags & 0x57) == 87) {
            graphics.setClip(0, 0, 426, 320);
            return;
        }
        if ((clipFlags & 7) == 7) {
            graphics.setClip(0, 0, 426, 302);
            return;
        }
        if ((clipFlags & 0x50) != 0) {
            graphics.setClip(0, 20, 426, 300);
            return;
        }
        graphics.setClip(0, 20, 426, 282);
    }

    /**
     * Lives and deathCount are left untouched; only balls, the actors[1] slot, tallies and phase
     * state are cleared.
     */
    static void resetGame() {
        deathPhase = -1;
        phaseCounter = 0;
        gameOverFlag = false;
        gameOver = true;
        for (int i = 0; i < balls.length; i++) {
            if (balls[i] != null) {
                balls[i] = null;
            }
        }
        ballCount = 0;
        actors[0].reset();
        actors[1] = null;
        for (int i = 0; i < chainTable.length; i++) {
            chainTable[i] = 0;
        }
    }

    static void loseLife() {
        escapedCount++;
        levelStarted = false;
        lives--;
        repaintFlags |= 2;
        if (lives <= 0) {
            deathPhase = 3;
        }
    }

    private static void drawBlocks(Graphics graphics, boolean z) {
        int i;
        graphics.setClip(0, 0, 426, 320);
        if (z) {
            i = 0;
            while (i < objectCount) {
                if (objects[i] != null) {
                    objects[i].redraw = true;
                    objects[i].draw(graphics);
                    // A removed block is nulled after its last faded draw. objectCount is not
                    // reduced, so every loop over objects must skip null slots.
                    if (objects[i].fadeTimer == 0 && objects[i].removed) {
                        objects[i] = null;
                    }
                }
                i++;
            }
        } else {
            i = 0;
            while (i < objectCount) {
                if (objects[i] != null) {
                    objects[i].draw(graphics);
                    if (objects[i].fadeTimer == 0 && objects[i].removed) {
                        objects[i] = null;
                    }
                }
                i++;
            }
            i = 0;
            while (i < effectCount) {
                effects[i].drawAttached(graphics);
                i++;
            }
        }
        // The first scroll request stays on for two calls, because this branch only sets
        // scrollStarted. Once scrollStarted is set, and nothing here clears it, a request is
        // cleared after one call.
        if (!scrollStarted) {
            if (scrolling) {
                scrollStarted = true;
            }
        } else if (scrolling) {
            scrolling = false;
        }
        i = 0;
        while (i < debrisCount) {
            debris[i].draw(graphics, 0);
            i++;
        }
        if (revealing) {
            i = 0;
            while (i < objectCount) {
                if (objects[i] != null) {
                    objects[i].redraw = true;
                    if (objects[i].kind != 8 && objects[i].kind != 12) {
                        // This runs on every frame of the reveal, so counter keeps accumulating
                        // rather than counting once.
                        counter++;
                    }
                }
                i++;
            }
            // Reveal wipe: one 10-pixel row per frame starting at y 43, held while gameState is
            // 24. It ends once revealRow passes mapHeight.
            graphics.setClip(98, (43 + (revealRow * 10)), 230, (43 + (revealRow * 10)) + 10);
            graphics.setColor(16777215);
            graphics.fillRect(94, 43 + (revealRow * 10), 240, 8);
            if (gameState != 24) {
                revealRow++;
            }
            if (revealRow > mapHeight) {
                revealing = false;
            }
        }
        // Both contexts leave with a full-screen clip so the next drawer starts unclipped.
        graphics.setClip(0, 0, 426, 320);
        graphicsContext.setClip(0, 0, 426, 320);
    }


	private static int indexOfItem(final int[] table, final int item) {
		for (int i = 1; i < table.length - 2; i++) {
			if ((table[i] & 0xFFFF) == item) {
				return i;
			}
		}
		return -1;
	}

	private static void selectMenu(final int[] menu, int startIndex) {
		clearEntries();
		repaintFlags = 0x1C00;
		fadeTimer = 8;
		scrollStep = 0;
		if (menu == optionsMenu) {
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
			if (!InputHandler.isBound(1) && !menuRefresh) {
				lastSelected = -1;
				InputHandler.stop();
				InputHandler.play(1, 1);
			}
			menuRefresh = false;
			final int idxS = indexOfItem(menu, 0x821);
			final int idxM = indexOfItem(menu, 0x81C);
			final int idxJ = indexOfItem(menu, 0x9DD);
			final int idxL = indexOfItem(menu, 0x81A);
			// With worldProgress[0] at 0, items 0x81C and 0x81A are hidden and 0x9DD is shown,
			// otherwise the reverse. A start index of 1 moves to item 0x821 whenever 0x9DD or
			// 0x81C is present.
			if (worldProgress[0] == 0) {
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
		} else if (menu == pauseMenu) {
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
		} else if (menu == extrasMenu) {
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
		selectedItem = startIndex;
		menuItemCount = 0;
		// count the items that are not hidden
		for (int i = 1; i <= currentMenu.length - 3; i++) {
			if ((currentMenu[i] & 0x20000) == 0) {
				menuItemCount++;
			}
		}
		// select first available item
		while ((currentMenu[selectedItem] & 0xA0000) != 0) {
			if (++selectedItem > currentMenu.length - 3) {
				selectedItem = 1;
			}
		}
		// update number of visible items per menu
		visibleItemCount = currentMenu == mainMenu ? 5 : currentMenu == optionsMenu ? 5 : currentMenu == extrasMenu ? 6 : currentMenu == pauseMenu ? 10 : 100;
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
			drawSpriteButton(g, 0x12, 6, 0x14, 300, 3, 4, 0);
		}
		if (id == 0x81A || id == 0x833 || id == 0x82E) {
			Graphics g = graphics;
			drawSpriteButton(g, 0x10, 7, 0x196, 300, 5, 6, 0x10);
		}
	}

	private static int getMenuY() {
		if (currentMenu == mainMenu) {
			return 196;
		}
		if (currentMenu == optionsMenu) {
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
		if (currentMenu == optionsMenu) {
			return 180;
		}
		if (currentMenu == pauseMenu) {
			return 166;
		}
		if (currentMenu == extrasMenu) {
			return 106;
		}
		return 160;
	}

	/**
	 * Besides answering, this resets the selection while suspended is set: to item 1 on the shop
	 * menu, otherwise to 2. getMenuY calls it, so reading the menu position can move the cursor.
	 */
	private static boolean isScrollMenu(final int[] menu) {
		if (menu != soundMenu && menu != resetMenu && menu != startMenu && menu != quitMenu && menu != helpMenuY && menu != storyMenu && menu != restartMenu && menu != gameOverMenu && menu != hintsMenu && menu != exitMenu) {
			return false;
		}
		if (suspended) {
			if (currentMenu == gameOverMenu) {
				selectedItem = 1;
			} else {
				selectedItem = 2;
			}
		}
		return true;
	}

	private static byte[] loadText(final int id) {
		if (id == 0x82C) {
			return concat(readPage(id), readPage(InputHandler.soundOn ? 0x81F : 0x820));
		}
		if (id == 0x82B) {
			// hintsDisabled picks the two label pages in the opposite order from the other two toggles.
			return concat(readPage(id), readPage(hintsDisabled ? 0x820 : 0x81F));
		}
		if (id == 0x82A) {
			return concat(readPage(id), readPage(introEnabled ? 0x81F : 0x820));
		}
		if (id == 0x86A) {
			// Stamps and saves progress before building the text, and the heading depends on
			// whether timePenalty is set. Any encoding failure falls back to the plain page.
			balance = score;
			saveProgress();
			try {
				String head;
				if (timePenalty != 0L) {
					final StringBuffer buf = new StringBuffer(new String(readPage(0x869), "UTF-8"));
					buf.append("\n");
					buf.append(new String(readPage(0x89B), "UTF-8")).append(" ")
							.append(applyAffix(formatTimeLeft(timePenalty))).append("\n");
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
		if (selectedItem != -1 && (currentMenu[selectedItem] & 0x10000) != 0) {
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
		if (menuItemCount > visibleItemCount) {
			int prev = 0;
			int i;
			for (i = selectedItem - 1; i > 0 && prev < half; i--) {
				if ((currentMenu[i] & 0x20000) == 0) {
					prev++;
				}
			}
			i++;
			int next = 0;
			// With an odd row count the selected item takes its own row, so counting below starts
			// after it. With an even count it counts as one of the lower half.
			final int offset = visibleItemCount % 2;
			for (int j = selectedItem + offset; j <= currentMenu.length - 3 && next < half; j++) {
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

	private static void updateMenu() {
		// A pending action runs the selected item when alertLevel runs out, or at once while
		// inputReady is false. handleAction sets inputReady on return, so this repeats every frame
		// only while that item is disabled.
		if (alertLevel > 0 || !inputReady) {
			alertLevel = (int) (alertLevel - frameDelta);
			if (alertLevel <= 0 || !inputReady) {
				handleAction(currentMenu[selectedItem]);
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
			if ((keysPressed & keySeqA[keySeqAPos]) != 0) {
				keySeqAPos++;
				keySeqBPos = 0;
				if (keySeqAPos == keySeqA.length) {
					cheatToggle = !cheatToggle;
					keySeqAPos = 0;
					cheatTimer = 60;
				}
			} else if ((keysPressed & keySeqB[keySeqBPos]) != 0) {
				keySeqBPos++;
				keySeqAPos = 0;
				if (keySeqBPos == keySeqB.length) {
					// Completing sequence B marks every entry collected and sets every counter to
					// 10, the same as action 0x8D4.
					for (int e = 0; e < collected.length; e++) {
						collected[e] = true;
					}
					for (int e = 0; e < worldProgress.length; e++) {
						worldProgress[e] = 10;
					}
					keySeqBPos = 0;
					cheatTimerB = 60;
				}
			} else if (keysPressed != 0) {
				keySeqAPos = 0;
			}
		}
		final int oldCurrentPage = selectedItem;
		if (activeButton != null && Button.selectedIndex >= 0) {
			// map the pressed on-screen entry to a menu item, skipping hidden ones
			if (currentMenu == mainMenu || currentMenu == pauseMenu) {
				int viewCount = 1;
				int menuCount = currentMenu.length - 3;
				if (menuItemCount > visibleItemCount || currentMenu == pauseMenu) {
					if (currentMenu == mainMenu) {
						viewCount = firstVisibleItem;
					}
					menuCount = viewCount + Button.selectedIndex;
				}
				for (int n = viewCount; n <= menuCount; n++) {
					int info;
					if (((info = currentMenu[n]) & 0x20000) == 0 || menuItemCount <= visibleItemCount && currentMenu != pauseMenu) {
						continue;
					}
					menuCount++;
				}
				selectedItem = menuCount;
			} else {
				selectedItem = firstVisibleItem + Button.selectedIndex;
			}
		}
		if (currentMenu == cheatGridMenu) {
			// Thirty-five cells in rows of seven. Adding 28 or 34 modulo 35 steps by -7 or -1 with
			// wraparound, so UP from cell 3 lands on 31.
			if ((keysPressed & 0x101) != 0) { // UP
				selectedItem = (selectedItem + 28) % 35;
			} else if ((keysPressed & 0x4002) != 0) { // DOWN
				selectedItem = (selectedItem + 7) % 35;
			} else if ((keysPressed & 0x404) != 0) { // LEFT
				selectedItem = (selectedItem + 34) % 35;
			} else if ((keysPressed & 0x1008) != 0) { // RIGHT
				selectedItem = (selectedItem + 1) % 35;
			}
		} else {
			// Each of the first 14 weights moves by 2 per frame, rising to 12 for the selection
			// and falling toward 0 for the rest.
			for (int j = 0; j < 14; j++) {
				if (j != selectedItem && cursorWeights[j] > 0) {
					cursorWeights[j] -= 2;
				} else if (j == selectedItem && cursorWeights[j] < 12) {
					cursorWeights[j] += 2;
				}
			}
			if ((keysReleased & 0x101) != 0) { // UP
				repaintFlags |= 0x2000;
				// A held UP or DOWN arms a move only while repeatTimer is negative. The move is
				// applied when the timer reaches 0, two frames later, so a held key moves at most
				// once every three frames.
				if (repeatTimer < 0) {
					scrollStep = -1;
					repeatTimer = 2;
				}
			} else if ((keysReleased & 0x4002) != 0) { // DOWN
				repaintFlags |= 0x2000;
				if (repeatTimer < 0) {
					scrollStep = 1;
					repeatTimer = 2;
				}
			}
		}
		if ((keysReleased & 0x100000) != 0) { // LSK
			if (drawX != 0x803) {
				handleAction(drawX);
			}
		} else if ((keysReleased & 0x80000) != 0) { // RSK
			if (drawY != 0x803) {
				handleAction(drawY);
			}
		} else if ((keysReleased & 0x810) != 0) { // CENTER
			clipFlags |= 0x20;
			if ((currentMenu[selectedItem] & 0x10000) == 0) {
				if (currentMenu == cheatGridMenu) {
					arrow = null;
					levelIndex = selectedItem;
					// The cell index is the stage number and its row is the world, so cell 23
					// gives world 3.
					selectedWorld = selectedItem / 7;
					inputReady = false;
					mode = 9;
					resetStage();
					setState(13);
				} else {
					handleAction(currentMenu[selectedItem]);
				}
			}
		}
		if (repeatTimer == 0) {
			if (scrollStep == 1) {
				// Steps one item and keeps going past flagged items, clamped to 1..length-3. At
				// either end the index stops changing, so the first and last items must not carry
				// these flags or the loop never ends.
				do {
					if (selectedItem < currentMenu.length - 3) {
						selectedItem++;
					}
				} while ((currentMenu[selectedItem] & 0x1A0000) != 0);
				updateScrollWindow();
			} else if (scrollStep == -1) {
				do {
					if (selectedItem > 1) {
						selectedItem--;
					}
				} while ((currentMenu[selectedItem] & 0x1A0000) != 0);
				updateScrollWindow();
			}
			if (oldCurrentPage != selectedItem) {
				fadeTimer = 5;
				clipFlags |= 0x20;
			}
		}
		if (repeatTimer >= 0) {
			repeatTimer--;
		}
		if (selectedItem != oldCurrentPage) {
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
			if (currentMenu == cheatGridMenu) {
				saveProgress();
				try {
					parseFnResponse(new StringBuffer(new String(readPage(0x89B), "UTF-8")).append(" ")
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
			if (currentMenu == extrasMenu || currentMenu == optionsMenu) {
				// Marks the return so the main menu does not restart its music. The inputReady
				// cleared here is set again when handleAction returns.
				menuRefresh = true;
				inputReady = false;
			}
			if (currentMenu == exitMenu && !finished || currentMenu == storyMenu) {
				menuRefresh = true;
			}
			popScreen();
			break;
		}
		case 0x805: {
			if (mode == 9 && hasSubMenu) {
				storyLives = lives;
			}
			saveProgress();
			commandState = 2;
			setState(1);
			break;
		}
		case 0x808: {
			introEnabled = true;
			openMenu(hintsMenu);
			break;
		}
		case 0x809: {
			introEnabled = false;
			openMenu(hintsMenu);
			break;
		}
		case 0x80B: {
			if (mode == 9 && hasSubMenu) {
				storyLives = lives;
			}
			saveProgress();
			commandState = 1;
			setState(1);
			break;
		}
		case 0x80E: {
			storyLives = lives;
			saveProgress();
			saveRequested = true;
			break;
		}
		case 0x813: {
			if (lives > storyLives) {
				lives = storyLives;
			}
			setState(13);
			menuStep = 10;
			break;
		}
		case 0x816: {
			resetProgress();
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
			// Stage 35 maps to world 4. Otherwise the world is the stage's row, capped at 7, so
			// stage 20 gives world 2.
			if (pendingLevel == 35) {
				selectedWorld = 4;
			} else {
				selectedWorld = pendingLevel / 7;
				if (selectedWorld > 7) {
					selectedWorld = 7;
				}
			}
			resetStage();
			levelIndex = pendingLevel;
			setState(13);
			break;
		}
		case 0x81D: {
			openMenu(optionsMenu);
			break;
		}
		case 0x821: {
			// Pick a random stage up to the highest unlocked row and start timed play
			mode = 10;
			InputHandler.stop();
			// top ends as the highest of the first five worldProgress above 0, and the row comes from
			// randomInt(top + 1). Column 4 in row 2 makes stage 18 and level 2.
			int top = 0;
			for (int e = 0; e < 5; e++) {
				if (worldProgress[e] > 0) {
					top = e;
				}
			}
			final int stage = randomInt(6) + randomInt(top + 1) * 7;
			selectedWorld = stage / 7;
			resetStage();
			levelIndex = stage;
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
			openMenu(exitMenu);
			break;
		}
		case 0x827: {
			startChapter(2, 0x827);
			break;
		}
		case 0x828: {
			openMenu(restartMenu);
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
			introEnabled = !introEnabled;
			saveProgress();
			break;
		}
		case 0x82B: {
			hintsDisabled = !hintsDisabled;
			saveProgress();
			break;
		}
		case 0x82C: {
			InputHandler.soundOn = !InputHandler.soundOn;
			saveProgress();
			if (InputHandler.soundOn) {
				if (currentMenu == optionsMenu) {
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
				openMenu(quitMenu);
				break;
			}
			selectMenu(mainMenu, 1);
			setState(3);
			break;
		}
		case 0x834: {
			handleAction(currentMenu[selectedItem]);
			break;
		}
		case 0x841: {
			if (currentMenu == cheatGridMenu) {
				openMenu(cheatMenu);
				break;
			}
			popScreen();
			break;
		}
		case 0x843: {
			openMenu(resetMenu);
			break;
		}
		case 0x86B: {
			// In mode 9, storyLives takes lives, falling back to 3 when lives is 0 or less.
			if (mode == 9) {
				if (lives <= 0) {
					storyLives = 3;
				} else {
					storyLives = lives;
				}
			}
			// Progress is saved with a fresh balance both before loading the stage and after
			// the state change.
			balance = score;
			saveProgress();
			resetStage();
			loadLevel(levelIndex);
			if (mode == 10) {
				setState(14);
			} else {
				setState(16);
			}
			balance = score;
			saveProgress();
			break;
		}
		case 0x86C: {
			if (mode == 9) {
				if (lives <= 0) {
					storyLives = 3;
				} else {
					storyLives = lives;
				}
			}
			balance = score;
			setState(1);
			saveProgress();
			break;
		}
		case 0x8D4: {
			// unlock everything
			for (int e = 0; e < collected.length; e++) {
				collected[e] = true;
			}
			for (int e = 0; e < worldProgress.length; e++) {
				worldProgress[e] = 10;
			}
			balance = 50000000L;
			saveProgress();
			openMenu(cheatGridMenu);
			break;
		}
		case 0x968: {
			mode = 3;
			InputHandler.stop();
			int world = randomInt(4);
			// A result of 4 is remapped to world 7, and levelIndex starts at the first stage of
			// that world.
			if (world == 4) {
				world = 7;
			}
			selectedWorld = world;
			resetStage();
			levelIndex = world * 7;
			setState(13);
			break;
		}
		case 0x969: {
			mode = 0;
			InputHandler.stop();
			int world = randomInt(4);
			if (world == 4) {
				world = 7;
			}
			selectedWorld = world;
			levelIndex = world * 7;
			resetStage();
			setState(13);
			break;
		}
		case 0x96A: {
			openMenu(extrasMenu);
			break;
		}
		case 0x96C: {
			mode = 1;
			InputHandler.stop();
			int world = randomInt(4);
			if (world == 4) {
				world = 7;
			}
			selectedWorld = world;
			levelIndex = world * 7;
			resetStage();
			setState(13);
			break;
		}
		case 0x96D: {
			mode = 2;
			InputHandler.stop();
			int world = randomInt(4);
			if (world == 4) {
				world = 7;
			}
			selectedWorld = world;
			levelIndex = world * 7;
			resetStage();
			setState(13);
			break;
		}
		case 0x96E: {
			mode = 5;
			InputHandler.stop();
			int world = randomInt(4);
			if (world == 4) {
				world = 7;
			}
			selectedWorld = world;
			levelIndex = world * 7;
			resetStage();
			setState(13);
			break;
		}
		case 0x9DD: {
			selectedWorld = 0;
			openMenu(storyMenu);
			break;
		}
		case 0x9E0: {
			hintsDisabled = false;
			loadLevel();
			setMode(8);
			setState(26);
			break;
		}
		case 0x9E1: {
			hintsDisabled = true;
			loadLevel();
			inMenu = true;
			setMode(8);
			setState(26);
			break;
		}
		case 0x9E5: {
			pushScreen();
			initLevels();
			setState(29);
			break;
		}
		case 0x9EA: {
			levelsSeen = true;
			mode = 8;
			InputHandler.stop();
			int world = randomInt(4);
			if (world == 4) {
				world = 7;
			}
			selectedWorld = world;
			resetStage();
			levelIndex = world * 7;
			setState(13);
			break;
		}
		default:
			break;
		}
		inputReady = true;
	}


    /**
     * Draw main game screen.
     * @param g Screen to which drawing.
     */
    private static void drawMainScreen(Graphics g) {
        applyClip(g);
        drawHud(g);
        g.drawImage(backImage, 0, 32, 20);
        paintHud(g);
        drawBlocks(g, false);
        // The HUD is drawn first, in the rows above y = 32. Enemies and the other sprites are then
        // clipped to the play area so they cannot draw over it.
        g.setClip(0, 32, 426, 320);
        for (int i = 0; i < ballCount; ++i) {
            balls[i].draw(g, i);
        }
        drawGifts(g);
        renderOverlay(g);
        if (mode == 5) {
            renderPlayers(g);
        } else if (mode == 0) {
            drawActors(g);
        }
        actors[0].draw(g, false);
        if (actors[1] != null && actors[1].visible) {
            actors[1].draw(g, true);
        }
    }

    /**
     * Display level selection screen.
     * @param screen Screen display.
     */
    private static void drawLevelSelect(Graphics screen) {
        if (confirmed) {
            return;
        }

        drawSkyBackground(screen);
        Sprite.setGraphics(screen);
        // The curtain opens by a sixteenth of slideLimit per call and stops at half of it. For
        // example, slideLimit 160 opens 10 pixels per frame and stops at 80 after 8 frames. Once
        // it is fully open, confirmed is set and later calls return at the top.
        int midX = getMenuY();
        int midY = getMenuHeight() + 24;
        sprites[2].setTextMode(2);
        int totalHeight = menuItemCount * 37 - sprites[2].getAscent();
        int startY = midY - totalHeight / 2;
        int midYScreen = 142;
        int slideLimit = totalHeight + 25;
        Graphics g = screen;
        screen.setClip(0, 0, 426, 320);
        slideOffset += slideLimit >> 4;
        if (slideOffset >= (slideLimit >> 1)) {
            slideOffset = slideLimit >> 1;
            confirmed = true;
        }

        // The two door halves sit above and below y = 142. The clip that follows keeps all later
        // drawing inside the gap between them.
        fonts[1].drawFrame(g, 5, 0, 142 - slideOffset, 0);
        fonts[1].drawFrame(g, 6, 0, 142 + slideOffset, 0);
        g.setClip(0, 142 - slideOffset, 426, slideOffset << 1);

        // While an alert is showing, only the doors are drawn and the menu is not.
        if (alertLevel > 0) {
            return;
        }

        // Menu arrays are laid out as follows. Index 0 holds the title text id, where 0x803 means
        // no title. Indexes 1 to length-3 are entries whose low 16 bits are a text id and whose
        // high bits are flags. The last two slots are never drawn as entries.
        int rowY = startY + (sprites[2].getHeight() / 2 - 7);
        if ((currentMenu[0] & 0xFFFF) != 0x803) {
            sprites[2].setTextMode(2);
            byte[] text = loadText(currentMenu[0]);
            Sprite.setGraphics(screen);
            short[] lines = sprites[2].wrap(text, 80, 320);
            sprites[2].drawWrapped(text, lines, 44, rowY, 0, -1, 3);
        }

        int offset = rowY - 18;
        int count = currentMenu.length - 3;
        int i;
        maxTextWidth(2, currentMenu);
        addButton(1, 2, 0, 0, 53, 16);
        for (i = 1; i <= count; ++i) {
            int part = currentMenu[i];
            addChildEntry(1, fadeAlpha, midX - (fonts[2].frameWidth(1) >> 1), offset + (i - 1) * 37 - (fonts[2].frameHeight(1) >> 1), fonts[2].frameWidth(1), fonts[2].frameHeight(1) - 5);
            if (i == selectedItem) {
                int color = sprites[3].getStyle();
                sprites[3].setStyle(0);
                // blinkCounter & 8 is either 0 or 8, so the test is true while bit 3 is clear. The
                // highlighted frame therefore blinks in 8-count halves, unless a keysPressed bit in
                // 2064 holds it lit.
                if ((keysPressed & 2064) != 0 || (blinkCounter & 8) < 4) {
                    fonts[2].drawFrame(screen, 1, midX - (fonts[2].frameWidth(1) >> 1), offset + (i - 1) * 37 - (fonts[2].frameHeight(1) >> 1), 0);
                } else {
                    fonts[2].drawFrame(screen, 0, midX - (fonts[2].frameWidth(0) >> 1), offset + (selectedItem - 1) * 37 - (fonts[2].frameHeight(0) >> 1), 0);

                }
                sprites[3].drawString(screen, loadText(part & 0xFFFF), midX, offset + (i - 1) * 37 + 3, 3);
                sprites[3].setStyle(color);
            } else {
                int save = sprites[2].getStyle();
                sprites[2].setStyle(3);
                fonts[2].drawFrame(screen, 0, midX - (fonts[2].frameWidth(0) >> 1), offset + (i - 1) * 37 - (fonts[2].frameHeight(0) >> 1), 0);
                sprites[2].drawString(screen, loadText(part & 0xFFFF), midX, offset + (i - 1) * 37, 3);
                sprites[2].setStyle(save);

            }
        }

        // These menus force drawX to 0x803 before the overlay is drawn, whatever value it held
        // before.
        if (currentMenu == exitMenu || currentMenu == helpMenuY || currentMenu == restartMenu || currentMenu == quitMenu) {
            drawX = 0x803;
        }

        drawOverlay(screen, drawX, drawY);
    }

    /**
     * Draw number-grid (levels, inventory)
     * @param g Screen to draw.
     */
    private static void drawNumberGrid(Graphics g) {
        Sprite.setGraphics(g);
        g.setColor(0x0);
        g.fillRect(0, 0, 426, 320);
        for (int i = 0; i < 5; ++i) {
            sprites[2].drawText(readPage(i + 2144), 2, 20 + i * 15, 6);
            for (int j = 0; j < 7; ++j) {
                // The grid has 5 rows of 7 cells, and the cell at row i, column j has index i*7+j.
                // The row labels come from pages 2144 to 2148.
                if (i * 7 + j == selectedItem) {
                    g.setColor(0xff00);
                    g.fillRect(35 + j * 13, 10 + i * 15, 20, 20);
                }
                sprites[2].drawString("" + (j + 1), 45 + j * 13, 20 + i * 15, 3);
            }
        }

        g.setClip(0, 0, 426, 320);
        Sprite.setGraphics(g);
        drawOverlay(g, drawX, drawY);
    }

    /**
     * Draws a menu list screen.
     * @param screen Graphics object to use for drawing.
     */
    private static void drawListScreen(Graphics screen) {
        refreshSoftKeys();

        if (currentMenu == mainMenu) {
            addEntry(2, 10, 0, 0, 0, 20, 20, -1, 49, 0);
            addEntry(2, 12, 0, 406, 0, 20, 20, -1, 51, 0);
            addEntry(2, 13, 0, 0, 300, 20, 20, -1, 55, 0);
            addEntry(2, 14, 0, 406, 300, 20, 20, -1, 57, 0);
        }

        Sprite.setGraphics(screen);

        int midX = getMenuY();
        int midY = getMenuHeight();
        sprites[2].setTextMode(6);
        int totalHeight = menuItemCount * 35 - sprites[2].getAscent();
        // When there are more entries than visible rows, the height is based on the visible rows
        // only, so the block is centred on what is actually shown.
        if (menuItemCount > visibleItemCount) {
            totalHeight = visibleItemCount * 35 - sprites[2].getAscent();
        }
        if ((currentMenu[0] & 0xFFFF) != 0x803) {
            totalHeight += 10;
        }

        int k = midY - totalHeight / 2;
        // The arrows are drawn again at blinkPhase past these positions, so each one moves by
        // twice blinkPhase away from the list.
        int upArrowY = k - blinkPhase - 30;
        int downArrowY = k + visibleItemCount * 35 + blinkPhase;
        if (cheatTimer > 0) {
            sprites[2].drawString(new StringBuffer().append("Cheats ").append(cheatToggle ? "Enabled" : "Disabled").toString(), 426, 0, 8);
        } else if (cheatTimerB > 0) {
            sprites[2].drawString("All location Unlocked", 426, 0, 8);
        }

        int first = 1;
        int last = currentMenu.length - 3;
        int offset;
        if (menuItemCount > visibleItemCount) {
            first = firstVisibleItem;
            last = first + visibleItemCount - 1;
        }

        maxTextWidth(2, currentMenu);
        // After the first full draw, only the two arrow areas are repainted. Each area is first
        // cleared with sky and titleImage so the moved arrow leaves no trace.
        if (confirmed) {
            if (currentMenu == mainMenu) {
                // redraw only the scroll arrows
                screen.setClip(midX - (sprites[102].frameWidth(12) >> 1), upArrowY - (sprites[102].frameHeight(12) >> 1) - blinkPhase - 2, sprites[102].frameWidth(12), sprites[102].frameHeight(12)
                        + 4);
                drawSkyBackground(screen);
                screen.drawRegion(titleImage, midX - (sprites[102].frameWidth(12) >> 1), upArrowY - (sprites[102].frameHeight(12) >> 1) - blinkPhase, sprites[102].frameWidth(12), sprites[102].frameHeight(12)
                        + 2, 0, midX - (sprites[102].frameWidth(12) >> 1), upArrowY - (sprites[102].frameHeight(12) >> 1) - blinkPhase, 0);

                addEntry(2, 5, 0, midX - 65, upArrowY - 50 + (sprites[102].frameHeight(12) >> 1) + 2, 130, 50, 12, 50, 0);
                // The up arrow is hidden on the first entry, and the down arrow is hidden on the
                // last entry (length-3).
                if (selectedItem != 1) {
                    drawButtonFrame(screen, 11, 12, midX, upArrowY - blinkPhase, 0);
                }

                screen.setClip(midX - (sprites[102].frameWidth(14) >> 1), downArrowY - (sprites[102].frameHeight(14) >> 1) - 4, sprites[102].frameWidth(14), sprites[102].frameHeight(14) + 4);
                drawSkyBackground(screen);
                screen.drawRegion(titleImage, midX - (sprites[102].frameWidth(14) >> 1), downArrowY - (sprites[102].frameHeight(14) >> 1) - 4, sprites[102].frameWidth(14), sprites[102].frameHeight(14)
                        + 8, 0, midX - (sprites[102].frameWidth(14) >> 1), downArrowY - (sprites[102].frameHeight(14) >> 1) - 4, 0);

                addEntry(2, 6, 0, midX - 65, downArrowY - (sprites[102].frameHeight(14) >> 1) - 4, 130, 50, 14, 56, 0);
                if (selectedItem != currentMenu.length - 3) {
                    drawButtonFrame(screen, 13, 14, midX, downArrowY + blinkPhase, 0);
                }
            }

            return;
        }

        drawSkyBackground(screen);

        if (currentMenu == optionsMenu) {
            // If the page cannot be read or decoded, the exception is swallowed and the title is
            // simply not drawn.
            try {
                int col = sprites[3].getStyle();
                sprites[3].setStyle(2);
                sprites[3].drawString(new String(readPage(2077), "UTF-8"), 213, 80, 3);
                sprites[3].setStyle(col);
            } catch (Exception ex) {
            }

        }

        if (currentMenu == mainMenu) {
            drawSkyBackground(screen);
            screen.drawImage(titleImage, 213, 160, 3);
        }

        // description of the current menu
        if ((currentMenu[0] & 0xFFFF) != 0x803) {
            sprites[3].setTextMode(2);
            byte[] text = loadText(currentMenu[0]);
            Sprite.setGraphics(screen);
            short[] lines = sprites[3].wrap(text, 80, 320);
            int t = lines[0] * (sprites[3].getAscent() + sprites[3].getHeight());
            // The title block moves the list up by half its height plus 5, then pushes the start
            // of the list below the title by its full height plus 10.
            k -= t / 2 + 5;
            sprites[3].drawWrapped(text, lines, midX, k, 0, -1, 3);

            k += t;
            k += 10;
        }

        final int sep = 35;
        int offset2 = k + sprites[2].getHeight() / 2;
        addButton(1, 2, 0, 0, 53, 16);
        int part;
        int dy = 1;

        for (offset = first; offset <= last; ++offset) {
            // Entries flagged 0x20000 take no row. When the list scrolls, last is extended by one
            // so that visibleItemCount shown rows are still drawn. dy counts only the rows that
            // are shown.
            if (((part = currentMenu[offset]) & 0x20000) != 0) {
                // hidden entry: show one more
                if (menuItemCount > visibleItemCount) {
                    last++;
                }
            } else if ((part & 0x20000) == 0) {
                addChildEntry(1, fadeAlpha, midX - (fonts[2].frameWidth(1) >> 1), offset2 + (dy - 1) * sep - (fonts[2].frameHeight(1) >> 1), fonts[2].frameWidth(1), fonts[2].frameHeight(1) - 5);
                if (offset == selectedItem) {
                    // Entries flagged 0x10000 never show the lit frame and always draw their text
                    // in colour 3.
                    if (((currentMenu[offset] & 0x10000) == 0)
                            && ((keysPressed & 2064) != 0 || (blinkCounter & 8) < 4)) {
                        fonts[2].drawFrame(screen, 1, midX - (fonts[2].frameWidth(1) >> 1), offset2 + (dy - 1) * sep - (fonts[2].frameHeight(1) >> 1), 0);
                    } else {
                        fonts[2].drawFrame(screen, 0, midX - (fonts[2].frameWidth(0) >> 1), offset2 + (dy - 1) * sep - (fonts[2].frameHeight(0) >> 1), 0);
                    }
                    if (fadeTimer > 4) {
                        int save = sprites[3].getStyle();
                        // Entries 2085 and 2264 use their own text colours, both when selected and
                        // when not.
                        if (currentMenu[offset] != 2085 && currentMenu[offset] != 2264) {
                            sprites[3].setStyle(0);
                        } else {
                            sprites[3].setStyle(3);
                        }
                        if ((currentMenu[selectedItem] & 0x10000) != 0) {
                            sprites[3].setStyle(3);
                        }

                        sprites[3].drawString(screen, loadText(part & 0xFFFF), midX, offset2 + (dy - 1) * sep + 3, 3);
                        sprites[3].setStyle(save);
                    }
                } else {
                    fonts[2].drawFrame(screen, 0, midX - (fonts[2].frameWidth(0) >> 1), offset2 + (dy - 1) * sep - (fonts[2].frameHeight(0) >> 1), 0);

                    int saveFlags = sprites[2].getStyle();
                    if (currentMenu[offset] != 2085 && currentMenu[offset] != 2264) {
                        sprites[2].setStyle(3);
                    } else {
                        sprites[2].setStyle(1);
                    }

                    sprites[2].drawString(screen, loadText(part & 0xFFFF), midX, offset2 + (dy - 1) * sep, 3);
                    sprites[2].setStyle(saveFlags);

                    // On the options menu, a flagged entry also gets an 8x8 square at x = 311.
                    if (((currentMenu[offset] & 0x10000) != 0) && currentMenu == extrasMenu) {
                        screen.setColor(12259601);
                        screen.fillRect(311, offset2 + (dy - 1) * sep - 4, 8, 8);
                    }
                }

                dy++;
            }
        }

        if (currentMenu == extrasMenu) {
            try {
                sprites[2].setTextMode(2);
                int speed;
                // The selected option maps to a page offset: option 1 gives 0, 2 gives 2, 3 gives
                // 4, and 4 gives 7. Any other option keeps selectedItem-1. For example, option 3
                // reads page 2508 + 8 = 2516.
                switch (speed = selectedItem - 1) {
                    case 0:
                    default:
                        break;
                    case 1:
                        speed = 2;
                        break;
                    case 2:
                        speed = 4;
                        break;
                    case 3:
                        speed = 7;
                        break;
                }

                if (speed > -2) {
                    String subMessage = new String(readPage(2508 + (speed << 1)), "UTF-8");
                    int liEndX2 = 416;
                    short[] lines = sprites[2].wrap(subMessage.getBytes("UTF-8"), liEndX2, 320);
                    sprites[2].drawWrappedTo(screen, subMessage.getBytes("UTF-8"), lines, 213, 187, 0, -1, 17);
                }
            } catch (Exception ex) {
            }
        }

        if (currentMenu == mainMenu) {
            // top arrows
            if (selectedItem != 1) {
                drawButtonFrame(screen, 11, 12, midX, upArrowY - blinkPhase, 0);
            }

            // bottom arrows
            if (selectedItem != currentMenu.length - 3) {
                drawButtonFrame(screen, 13, 14, midX, downArrowY + blinkPhase, 0);
            }
        }
        drawOverlay(screen, drawX, drawY);
        if (currentMenu == mainMenu) {
            try {
                int col = sprites[2].getStyle();
                sprites[2].setStyle(0);
                sprites[2].drawString(new String(readPage(2618), "UTF-8"), 213, 317, 33);
                sprites[2].setStyle(col);
            } catch (Exception ex) {
            }

        }
        // Setting this makes later calls repaint only the arrows, until confirmed is cleared
        // again.
        confirmed = true;
    }

    /** draw
     * @param g Screen to draw upon.
     */
    private static void drawSkyBackground(Graphics g) {
        // The gradient covers the top 160 rows and ends on the same colour that fills the bottom
        // 160, so there is no visible seam at y = 160.
        drawGradientBar(0, 0, 426, 160, -16135284, -12150869, g);
        g.setColor(-12150869);
        g.fillRect(0, 160, 426, 160);
    }

    private static void drawLowerBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 426, 213);

        // The black area covers rows 0 to 212 and the gradient covers 107 rows from y = 213, which
        // together fill the 320-row screen.
        drawGradientBar(0, 426 >> 1, 426, 107, 0, 1066569, g);
    }

    /** Draws the sliding doors and the sky between them. */
    private static void drawSlidingCurtain(Graphics screen, int offset, int slide) {
        screen.setClip(0, 0, 426, 320);
        fonts[1].drawFrame(screen, 5, 0, slide, 0);
        fonts[1].drawFrame(screen, 6, 0, slide + offset, 0);

        // The sky is clipped to the gap of height offset that starts at slide, between the two
        // doors.
        screen.setClip(0, slide, 426, offset);
        drawSkyBackground(screen);
    }

    private static void drawBlackBackground(Graphics g) {
        drawGradientBar(0, 0, 426, 320, -16777216, -11593403, g);
    }

    /** Draws a translucent box centred on screen. */
    private static void drawDialogBox(Graphics g, int boxWidth, int boxHeight) {
        int border = 1;
        int color = 4456538;
        int x = 213 - (boxWidth >> 1);
        int y = 160 - (boxHeight >> 1);
        Sprite.setGraphics(g);
        g.setColor(color | 0xA0000000);
        g.fillRect(x + border, y + border, boxWidth - border, boxHeight - border);

        for (int i = 0; i < 3; ++i) {
            int lineColor;
            switch (i) {
                case 0:
                    lineColor = 8080638;
                    break;
                case 1:
                    lineColor = 3724031;
                    break;
                default:
                    lineColor = 9915588;
            }
            g.setColor(lineColor);
            g.drawRect(x + i, y + i, boxWidth - (i << 1), boxHeight - (i << 1));
        }
    }

    /**
     * Returns the widest label among entries 1 to length-3, measured with sprites[2]. Returns 0,
     * or the width reached so far, if any text fails to load or decode.
     */
    private static int maxTextWidth(int fontIndex, int[] items) {
        int width = 0;
        try {
            int last = items.length - 3;
            String first = new String(loadText(items[1] & '\uffff'), "UTF-8");
            width = sprites[2].measureWidth(first);
            for (int i = 2; i <= last; ++i) {
                loadText(items[i] & '\uffff');
                if (width < sprites[2].measureWidth(new String(loadText(items[i] & '\uffff'), "UTF-8"))) {
                    width = sprites[2].measureWidth(new String(loadText(items[i] & '\uffff'), "UTF-8"));
                }
            }
        } catch (Exception ex) {
        }

        return width;
    }

    /**
     * Adds the affix of page 2257: as suffix when it starts with "X", else as prefix.
     * @param str Key string.
     * @return Key string.
     */
    private static String applyAffix(String str) {
        try {
            String affix;
            // An affix that starts with "X" is appended without its first character. Any other
            // affix is prepended without its last character. For example, "X:" turns "Key" into
            // "Key:", and ">X" turns it into ">Key". An empty or unreadable affix throws, the
            // exception is caught, and str is returned unchanged.
            if ((affix = new String(readPage(2257), "UTF-8")).indexOf("X") == 0) {
                str = str.concat(affix.substring(1));
            } else {
                str = affix.substring(0, affix.length() - 1).concat(str);
            }
        } catch (Exception ex) {
        }

        return str;
    }

    /**
     * @param pageIndex The sort mode.
     * @param extra Unused.
     */
    private static void startChapter(int pageIndex, int extra) {
        setState(6);
        chapter = 1;
        cursorRow = 0;
        cursorMax = 1;
        sortMode = pageIndex;
        // Mode 1 counts one extra page for each page from 2161 to 2187 that is exactly the single
        // byte '*'. Mode 0 has 11 pages, and any other mode has 7.
        if (pageIndex == 1) {
            // one more page per "*" marker
            for (int i = 0; i < 27; i++) {
                byte[] data;
                if ((data = readPage(i + 2161)) == null || data.length != 1 || data[0] != (byte) '*') {
                    continue;
                }

                cursorMax++;
            }
        } else if (pageIndex == 0) {
            cursorMax = 11;
        } else {
            cursorMax = 7;
        }

        listDrawn = false;
    }

    private static void drawStoryText() {
        sprites[2].setTextMode(1);
        int offs = 0;
        int count = 0;
        int font = 0;
        // Pages sortKeyB to sortKeyB+sortKeyA-1 form sections separated by marker pages that are
        // exactly "*". Row N starts just after the Nth marker. If there are fewer markers than N,
        // row N falls back to the first section.
        if (cursorRow != 0) {
            font = 0;
            count = 0;
            for (font = 0; font < sortKeyA; font++) {
                byte[] data;
                if ((data = readPage(sortKeyB + font)) == null || data.length != 1 || data[0] != (byte) '*') {
                    continue;
                }
                count++;
                if (count == cursorRow) {
                    offs = font + 1;
                    break;
                }
            }

        }

        int next = sortKeyA;
        // The section ends at the next marker after its first page. For example, with markers at 3
        // and 7 and sortKeyA = 10, row 1 shows pages 4 to 6, and row 0 shows pages 0 to 2.
        for (font = offs + 1; font < sortKeyA; font++) {
            byte[] data;
            if ((data = readPage(sortKeyB + font)) == null || data.length != 1 || data[0] != (byte) '*') {
                continue;
            }

            next = font;
            break;
        }

        String str = "";
        int total;
        try {
            byte[] dt = str.getBytes("UTF-8");
            for (font = offs; font < next; ++font) {
                // dt already holds the text built so far, so str grows by one page plus a newline
                // on each pass. Each page has %s0 replaced by version.
                byte[] data = concat(dt, readPage(sortKeyB + font));
                String tStr = new String(data, "UTF-8");
                tStr = formatMessage(tStr, new String[]{version});
                str = new StringBuffer().append(tStr).append("\n").toString();
                dt = str.getBytes("UTF-8");
            }

            // Only the first section also shows the header page that sits just before sortKeyB.
            if (cursorRow == 0) {
                int c = sprites[3].getStyle();
                sprites[3].setStyle(0);
                short[] footer_lines = sprites[3].wrap(readPage(sortKeyB - 1), 426, 320);
                sprites[3].drawWrapped(readPage(sortKeyB - 1), footer_lines, 213, 102, 0, -1, 3);
                sprites[3].setStyle(c);
            }

            total = sprites[2].getAscent();
            sprites[2].setTextMode(3);
            short[] lines = sprites[2].wrap(dt, 426, 320);
            sprites[2].drawWrapped(dt, lines, 213, 155, 0, -1, 3);
            sprites[2].setTextMode(total);
        } catch (Exception ex) {
        }
    }

    /**
     * Substitutes the %s0 to %s9 placeholders of a message.
     * @param message Enumerated message string from resources.
     * @param params  Parameters to substitute in.
     * @return Formatted message.
     */
    private static String formatMessage(String message, String[] params) {
        String formatted = "";
        int paramStart;
        // If the message has no '%', it is returned as it is.
        if ((paramStart = message.indexOf('%')) < 0) {
            return message;
        }

        int offset = 0;
        int found = 0;
        do {
            // A missing '%' or a '%' in the last position ends the scan, and the remaining text
            // from offset is appended.
            if ((found = message.indexOf('%', found)) < 0 || found == message.length() - 1) {
                formatted = new StringBuffer().append(formatted).append(message.substring(offset)).toString();
                found = -1;
            } else if (message.charAt(found + 1) == 's') {
                // Only a digit after "%s" is taken as a parameter index. params must then hold at
                // least that index plus one entries. For example, "v%s0 ok" with {"1.2"} gives
                // "v1.2 ok".
                int arg = found + 2 < message.length() ? message.charAt(found + 2) - '0' : -1;
                if (arg >= 0 && arg <= 9) {
                    formatted = new StringBuffer().append(formatted).append(message.substring(offset, found)).append(params[arg]).toString();
                    found += 3;
                    // skip %sN
                    offset = found;
                } else {
                    // A "%" that is not followed by "s" and a digit is copied through as plain
                    // text.
                    found++;
                }
            } else {
                found++;
            }
        } while (found >= 0);

        return formatted;
    }

    private static void drawLoadingScreen() {
        sprites[2].setTextMode(1);
        try {
            int col = sprites[3].getStyle();
            sprites[3].setStyle(2);
            sprites[3].drawString(new String(readPage(2082), "UTF-8"), 213, 80, 3);
            sprites[3].setStyle(col);
            // The page shown is the one after 2189 + cursorRow, so row 0 reads page 2190.
            byte[] data = readPage(2189 + cursorRow + 1);
            sprites[2].setTextMode(5);

            short[] lines = sprites[2].wrap(data, 300, 320);
            sprites[2].drawWrapped(data, lines, 63, 158, 0, -1, 6);
        } catch (Exception ex) {
        }
    }

	private static final int	CLIP_HEIGHT				= 320;
	private static final int	CLIP_WIDTH				= 426;
	private static final int	MAX_LEVELS				= 5;
	private static final int	LEVELS_PER_PAGE			= 4;
	private static final int	LEVEL_SPACING			= 25000;
	private static final int	MIN_REQUIRED_GOLD		= 100000;


	private void updateTimers()
	{
		// In mode 9 the back key acts only on frames where levelIndex is a multiple of 7. Other
		// frames ignore it.
		if ((keysReleased & 0x100000) != 0)
		{
			if (levelIndex % 7 == 0 && mode == 9)
			{
				commandState = 1;
				setState(1);
			}
			else if (mode != 9)
			{
				commandState = 2;
				setState(1);
			}
		}
		else if ((keysReleased & 0x80810) != 0)
		{
			// The test is for equality, so the exit starts only on the press that makes clickCount
			// exactly equal clickTarget. Earlier presses set clipFlags to -1.
			if (++clickCount != clickTarget)
			{
				clipFlags = -1;
			}
			else
			{
				exitRequested = true;
				// A countdown already running is not restarted by further presses.
				if (alertLevel <= 0)
				{
					alertLevel = 366;
				}
			}
		}
		// count down the delay before switching to the requested state
		if (exitRequested && alertLevel > 0)
		{
			// frameDelta is a long, and the compound assignment narrows the result back to int.
			alertLevel -= frameDelta;
			if (alertLevel <= 0)
			{
				// The switch to state returnState happens once, on the frame the countdown reaches
				// zero.
				setState(returnState);
				arrow = null;
			}
		}
	}

	private static void paintLives()
	{
		try
		{
			sprites[2].setTextMode(3);
			Sprite.lineBreaks = sprites[2].wrap(clickText, 414, 320);
			// The fifth argument grows by 9 for each counted click. Any exception while drawing is
			// ignored.
			sprites[2].renderWrapped(clickText, Sprite.lineBreaks, 5, 26, clickCount * 9, 9, 20, -1);
			return;
		}
		catch (Exception e)
		{
		}
	}

	private static void parseFnResponse(byte[] data, boolean messageMode)
	{
		// The screen is released before the new bytes are stored and state 11 is entered.
		// dataReady stays false until something else sets it.
		pushScreen();
		messageBytes = data;
		dataReady = false;
		setState(11);
	}

	/**
	 * The parameter hides the static field mode. Tier values outside 0..3 leave the setting
	 * unchanged, and rows above 5 change nothing.
	 */
	private static void applyProgressStep(int mode)
	{
		switch (mode)
		{
			case 0:
				if (upgradeTiers[mode] == 0)
				{
					lastLevelState = 1;
				}
				else if (upgradeTiers[mode] == 1)
				{
					lastLevelState = 2;
				}
				else if (upgradeTiers[mode] == 2)
				{
					lastLevelState = 4;
				}
				else if (upgradeTiers[mode] == 3)
				{
					lastLevelState = 30;
				}
				break;

			case 1:
				if (upgradeTiers[mode] == 0)
				{
					tierDuration = 4;
				}
				else if (upgradeTiers[mode] == 1)
				{
					tierDuration = 5;
				}
				else if (upgradeTiers[mode] == 2)
				{
					tierDuration = 6;
				}
				else if (upgradeTiers[mode] == 3)
				{
					tierDuration = 100;
				}
				break;

			case 2:
				powerTier = upgradeTiers[mode];
				break;

			case 3:
				goldStep = (byte) (upgradeTiers[mode] + 1);
				break;

			case 4:
				maxLevel = 2 + upgradeTiers[mode];
				break;

			case 5:
				if (upgradeTiers[mode] == 0)
				{
					// The four tiers give 18800, 23800, 28800 and 38800 ms.
					timeLimitMs = 6500 + 12300;
				}
				else if (upgradeTiers[mode] == 1)
				{
					timeLimitMs = 6500 + 17300;
				}
				else if (upgradeTiers[mode] == 2)
				{
					timeLimitMs = 6500 + 22300;
				}
				else if (upgradeTiers[mode] == 3)
				{
					timeLimitMs = 6500 + 32300;
				}
				break;
		}
	}

	/**
	 * With purchase false this only reports whether the next tier is affordable. With true it also
	 * spends balance, adds the same amount to scores[15] and raises the tier.
	 */
	private static boolean tryAdvanceStage(int rowIndex, boolean purchase)
	{
		boolean available = false;
		// check if you have enough gold to upgrade the level
		if (upgradeTiers[rowIndex] < stageTable[rowIndex][2])
		{
			// The tier cost is stageTable[row][3 + tier] * 1000, computed in int before it widens
			// to long. A table value of 40 at tier 1 deducts 40000. Table values must stay below
			// about 2147483 to keep the product in range.
			long total = balance - (stageTable[rowIndex][3 + upgradeTiers[rowIndex]] * 1000);

			// if you have enough money
			if (total >= 0)
			{
				// 	if you want to spend the gold and update the level
				if (purchase)
				{
					balance = total;
					scores[15] += (stageTable[rowIndex][3 + upgradeTiers[rowIndex]] * 1000);
					upgradeTiers[rowIndex]++;
				}

				available = true;
			}
		}

		// apply the purchased upgrades
		if (purchase)
		{
			applyProgressStep(rowIndex);
		}
		return available;
	}

	private static int countUnlocked()
	{
		int unlocked = 0;
		// An empty array gives 0.
		for (int i = 0; i < collected.length; i++)
		{
			if (collected[i])
			{
				unlocked++;
			}
		}
		return unlocked;
	}

	/**
	 * The states run 0 intro, 1 row choice, 2 column choice and 3 confirm. Back from 0 or 1 loads
	 * the level and enters state 26. Back from 2 returns to row choice.
	 */
	private static void updateMenuState()
	{
		switch (menuState)
		{
			case 0:
				if ((keysReleased & 0x810) != 0 ||
				        (keysReleased & 0x80000) != 0)
				{
					repaintFlags = 16384;
					// The first confirm sets slideOffset to 30, and the check below then moves to
					// state 1 in the same frame.
					if (repeatInterval == 0)
					{
						repeatInterval = 30;
					}
				}

				if ((keysReleased & 0x100000) != 0)
				{
					loadLevel();
					setState(26);
				}
				if (repeatInterval >= 30)
				{
					repeatInterval = 30;
					menuState = 1;
					clearEntries();
				}
				break;
			case 1:
				if (activeButton != null && Button.selectedIndex >= 0)
				{
					selectedRow = Button.selectedIndex;
				}
				if ((keysReleased & 0x810) != 0 ||
				        (keysReleased & 0x80000) != 0)
				{
					repaintFlags = 16384;
					menuState = 2;
					clearEntries();
				}
				if ((keysReleased & 0x100000) != 0)
				{
					repaintFlags = 16384;
					loadLevel();
					setState(26);
				}
				break;
			case 2:
				if (activeButton != null && Button.selectedIndex >= 0)
				{
					selectedCol = Button.selectedIndex;
				}
				if ((keysReleased & 0x810) != 0 ||
				        (keysReleased & 0x80000) != 0)
				{
					repaintFlags = 16384;
					// The confirm dialog opens only when the next tier is affordable. exitFlag 1
					// preselects the second option.
					if (tryAdvanceStage(levelGrid[selectedRow][selectedCol], false))
					{
						menuState = 3;
						clearEntries();
						exitFlag = 1;
					}
				}
				if ((keysReleased & 0x100000) != 0)
				{
					repaintFlags = 16384;
					selectedCol = 0;
					menuState = 1;
					clearEntries();
				}
				break;
			case 3:
				if (activeButton != null && Button.selectedIndex >= 0)
				{
					exitFlag = Button.selectedIndex;
				}
				if ((keysReleased & 0x810) != 0 ||
				        (keysReleased & 0x80000) != 0)
				{
					// Only option 0 buys and saves. Both options return to column choice.
					if (exitFlag == 0)
					{
						tryAdvanceStage(levelGrid[selectedRow][selectedCol], true);
						saveProgress();
					}
					menuState = 2;
					clearEntries();
					repaintFlags = 16384;
				}
				break;
		}
	}

	private static void paintScreen(Graphics g)
	{
		if (menuState == 0)
		{
			addFullScreenEntry();
		}

		// A full redraw happens only while bit 0x4000 is set, which updateMenuState sets as 16384.
		// Writing 1 at the end clears it, so later frames skip the redraw until input sets it
		// again.
		if ((repaintFlags & 0x4000) != 0)
		{
			int infoLen = -1;
			boolean affordable = true;
			long upgradeCost = 0;

			int fontId = sprites[2].getStyle();

			// draw the background
			g.setColor(0x0D184D);

			g.fillRect(0, 0, CLIP_WIDTH, CLIP_HEIGHT); // clear the background

			if (menuState == 1)
			{
				g.setColor(0xDD78CC23);
				g.fillRect(0, 88, 426, 22);
			}
			else if (menuState == 2)
			{
				// infoLen is the tier whose text and cost are shown, or -1 when nothing further
				// can be bought. A tier count other than 0, 1 or 3 keeps -1.
				switch (stageTable[levelGrid[selectedRow][selectedCol]][2])
				{
					case 0:
						infoLen = 0;
						break;

					case 1:
						if (upgradeTiers[levelGrid[selectedRow][selectedCol]] == 0)
						{
							infoLen = 0;
						}
						else
						{
							infoLen = -1;
						}
						break;

					case 3:
						if (upgradeTiers[levelGrid[selectedRow][selectedCol]] == 3)
						{
							infoLen = -1;
						}
						else
						{
							infoLen = upgradeTiers[levelGrid[selectedRow][selectedCol]];
						}
						break;
				}

				if (stageTable[levelGrid[selectedRow][selectedCol]][2] == 0 && storyLives == 99)
				{
					infoLen = -1;
					affordable = false;
				}

				// With infoLen -1 this reads column 2, but upgradeCost is compared only when
				// infoLen >= 0.
				upgradeCost = stageTable[levelGrid[selectedRow][selectedCol]][infoLen + 3] * 1000;
				g.setColor(0xDD78CC23);
				g.fillRect(0, 28, CLIP_WIDTH, 20);
				g.fillRect(0, 137, CLIP_WIDTH, 20);

				if (infoLen >= 0)
				{
					sprites[9].drawFrame(g, 20, 0, 162, 0);


					sprites[9].drawFrame(g, 21, 120, 162, 0);
				}
			}

			if (repeatInterval == 0)
			{
				// lastBulletTime >> 8 divides by 256.
				g.drawImage(arrow, 53 + repeatInterval + (lastBulletTime >> 8), CLIP_HEIGHT, 40);
			}
			else
			{
				g.drawImage(arrow, repeatInterval + (lastBulletTime >> 8), CLIP_HEIGHT, 40);
			}

			if (repeatInterval == 30)
			{
				sprites[9].drawFrame(g, 19, 306, 0, 0);
				sprites[2].drawString("" + applyAffix(formatTimeLeft(balance)), 371, 13, 10);
				sprites[2].setStyle(fontId);

			}
			sprites[9].frameWidth(1);

			if (menuState == 1)
			{
				int y = 71;

				addButton(1, 4, 0, 1, 53, 16);
				for (int i = 0; i <= 2; i++)
				{
					if (i < 0 || i >= rowCounts.length)
					{
						continue;
					}

					int index = i;
					sprites[9].drawFrame(g, 1, y + 142 * index, 255, 0);
					int width = sprites[9].frameWidth(4);
					int height = sprites[9].frameHeight(4);

					addChildEntry(1, fadeAlpha, y + 142 * index - (width >> 1), 255 - (height >> 1), width, height);

					// draw the highlighted level
					if (i == Button.selectedIndex && (blinkCounter & 8) < 4)
					{
						g.setColor(0xB2FFF899);
					}
					else
					{
						g.setColor(0xDD78CC23);
					}

					g.fillRect(y + 142 * index - (width >> 1), 255 - (height >> 1), width, height);

					sprites[9].drawFrame(g, 4, y + 142 * index, 255, 0);

					sprites[44].drawFrame(g, i, y + 142 * index, 255, 0);
				}
			}
			else if (menuState == 2)
			{
				addButton(1, 4, 0, 1, 53, 16);
				for (int i = 0; i <= 2; i++)
				{
					if (i < 0 || i >= levelGrid[selectedRow].length)
					{
						continue;
					}

					int index = i;
					int width = sprites[9].frameWidth(4);
					int height = sprites[9].frameHeight(4);
					addChildEntry(1, fadeAlpha, 71 + 142 * index - (width >> 1), 220 - (height >> 1), width, height);

					if (i == Button.selectedIndex && (blinkCounter & 8) < 4)
					{
						g.setColor(0xB2FFF899);
					}
					else
					{
						g.setColor(0xDD78CC23);
					}

					g.fillRect(71 + 142 * index - (width >> 1), 220 - (height >> 1), width, height);

					sprites[44].drawFrame(g, stageTable[levelGrid[selectedRow][i]][1], 71 + 142 * index, 220, 0);
				}

				// level description
				try
				{
					sprites[3].drawText(readPage(textIds[levelGrid[selectedRow][selectedCol]]), 8, 41, 6);
					sprites[3].drawText(readPage(2539), 8, 149, 6);
					sprites[3].setStyle(fontId);
				}
				catch (Exception e)
				{
				}

				// level title
				sprites[2].setTextMode(3);
				sprites[2].wrap(readPage(textIds[levelGrid[selectedRow][selectedCol]] + 1), 419, CLIP_HEIGHT);
				try
				{
					sprites[2].drawWrappedTo(g, readPage(textIds[levelGrid[selectedRow][selectedCol]] + 1), Sprite.lineBreaks, 7, 55, 0, -1, 4 | 16);
				}
				catch (Exception e)
				{
				}

				if (infoLen >= 0)
				{
					sprites[2].wrap(readPage(textIds[levelGrid[selectedRow][selectedCol]] + 2 + infoLen), 414, 204);
					sprites[2].drawWrappedTo(g, readPage(textIds[levelGrid[selectedRow][selectedCol]] + 2 + infoLen), Sprite.lineBreaks, 7, 95, 0, -1, 4 | 16);

					if (upgradeCost > balance)
					{
						sprites[2].setStyle(1);
						affordable = false;
					}
					else
					{
						sprites[2].setStyle(2);
					}

					sprites[2].drawString(" " + applyAffix(formatTimeLeft((long) (stageTable[levelGrid[selectedRow][selectedCol]][infoLen + 3] * 1000))), 60, 178, 4 | 2);
					sprites[2].setStyle(fontId);
				}
				else
				{
					affordable = false;
					if (stageTable[levelGrid[selectedRow][selectedCol]][2] == 0)
					{
						try
						{
							sprites[2].wrap(readPage(2212), 414, CLIP_HEIGHT);
							sprites[2].drawWrappedTo(g, readPage(2212), Sprite.lineBreaks, 10, 165, 0, -1, 4 | 16);
						}
						catch (Exception e)
						{
						}
					}
					else
					{
						sprites[2].drawText(readPage(2204), 10, 165, 4 | 16);
					}
				}

				// Columns 0, 1 and 2 give offsets of -142, 0 and 142. With the base of 213, this
				// centres the markers on the tiles at 71, 213 and 355 (71 + 142 * index).
				final int OFFSET = 142 * (selectedCol - 1);
				switch (stageTable[levelGrid[selectedRow][selectedCol]][2])
				{
					case 1:
						if (upgradeTiers[levelGrid[selectedRow][selectedCol]] == 1)
						{
							sprites[43].drawFrame(g, 0, 213 + OFFSET, 220, 0);
						}
						else
						{
							if (affordable)
							{
								sprites[43].drawFrame(g, 1, 213 + OFFSET, 220, 0);
							}
							else
							{
								sprites[43].drawFrame(g, 4, 213 + OFFSET, 220, 0);
							}
						}
						break;

					case 3:
						// Tiers already owned use frame 0. The next tier uses frame 1, 2 or 3 when
						// affordable and 4, 5 or 6 when not.
						if (upgradeTiers[levelGrid[selectedRow][selectedCol]] == 3)
						{
							sprites[43].drawFrame(g, 0, 213 - 30 + OFFSET, 220, 0);
							sprites[43].drawFrame(g, 0, 213 + OFFSET, 220, 0);
							sprites[43].drawFrame(g, 0, 213 + 30 + OFFSET, 220, 0);
						}
						else if (upgradeTiers[levelGrid[selectedRow][selectedCol]] == 2)
						{
							sprites[43].drawFrame(g, 0, 213 - 30 + OFFSET, 220, 0);
							sprites[43].drawFrame(g, 0, 213 + OFFSET, 220, 0);
							if (affordable)
							{
								sprites[43].drawFrame(g, 3, 213 + 30 + OFFSET, 220, 0);
							}
							else
							{
								sprites[43].drawFrame(g, 6, 213 + 30 + OFFSET, 220, 0);
							}
						}
						else if (upgradeTiers[levelGrid[selectedRow][selectedCol]] == 1)
						{
							sprites[43].drawFrame(g, 0, 213 - 30 + OFFSET, 220, 0);
							sprites[43].drawFrame(g, 6, 213 + 30 + OFFSET, 220, 0);
							if (affordable)
							{
								sprites[43].drawFrame(g, 2, 213 + OFFSET, 220, 0);
							}
							else
							{
								sprites[43].drawFrame(g, 5, 213 + OFFSET, 220, 0);
							}
						}
						else if (upgradeTiers[levelGrid[selectedRow][selectedCol]] == 0)
						{
							sprites[43].drawFrame(g, 5, 213 + OFFSET, 220, 0);
							sprites[43].drawFrame(g, 6, 213 + 30 + OFFSET, 220, 0);
							if (affordable)
							{
								sprites[43].drawFrame(g, 1, 213 - 30 + OFFSET, 220, 0);
							}
							else
							{
								sprites[43].drawFrame(g, 4, 213 - 30 + OFFSET, 220, 0);
							}
						}
						break;
				}
				g.setColor(0xDD78CC23);
				sprites[9].frameWidth(4);
				sprites[9].frameHeight(4);
				sprites[44].drawFrame(g, selectedRow, 142, 273, 0);
			}

			sprites[2].setStyle(2);

			if (menuState == 0)
			{
				if (repeatInterval == 0)
				{
					sprites[2].setTextMode(3);
					sprites[2].wrap(readPage(2202), 414, CLIP_HEIGHT);
					try
					{
						sprites[2].drawWrappedTo(g, readPage(2202), Sprite.lineBreaks, 10, 100, 0, -1, 4 | 2);
					}
					catch (Exception e)
					{
					}
				}
			}
			else if (menuState == 1)
			{
				try
				{
					sprites[2].setTextMode(3);
					sprites[2].wrap(readPage(2327), 419, CLIP_HEIGHT);
					sprites[2].drawWrappedTo(g, readPage(2327), Sprite.lineBreaks, 10, 30, 0, -1, 4 | 16);
					sprites[2].wrap(readPage(2331 + selectedRow), 110, CLIP_HEIGHT);
					sprites[2].drawWrappedTo(g, readPage(2331 + selectedRow), Sprite.lineBreaks, 10, 120, 0, -1, 4 | 16);
				}
				catch (Exception e)
				{
				}

				sprites[3].setStyle(10);
				sprites[3].drawText(readPage(2328 + selectedRow), 8, 100, 4 | 2);
				sprites[3].setStyle(fontId);
			}

			if (menuState == 3)
			{
				addButton(1, 4, 0, 1, 53, 16);
				int width = sprites[9].frameWidth(6);
				// Only half of frame 6's height is used for each of the two option boxes.
				int height = sprites[9].frameHeight(6) >> 1;
				addChildEntry(1, fadeAlpha, 134 - (width >> 1), 143 - (height >> 1), width, height);
				addChildEntry(1, fadeAlpha, 134 - (width >> 1), 177 - (height >> 1), width, height);

				try
				{
					// The page bytes are decoded as UTF-8 for wrapping, but the raw bytes are
					// drawn.
					short[] positions = sprites[2].wrapString(new String(readPage(2048), "UTF-8"), 419);
					sprites[2].drawWrappedTo(g, readPage(2048), positions, CLIP_WIDTH >> 1, 60, 0, -1, Graphics.TOP | Graphics.HCENTER);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				if (exitFlag == 0)
				{
					if (exitFlag == Button.selectedIndex && (blinkCounter & 8) < 4)
					{
						sprites[9].drawFrame(g, 6, 134, 143, 0);
					}
					else
					{
						sprites[9].drawFrame(g, 25, 134, 144, 0);
					}
					sprites[9].drawFrame(g, 25, 134, 177, 0);
				}
				else
				{
					sprites[9].drawFrame(g, 25, 134, 144, 0);
					if (exitFlag == Button.selectedIndex && (blinkCounter & 8) < 4)
					{
						sprites[9].drawFrame(g, 6, 134, 177, 0);
					}
					else
					{
						sprites[9].drawFrame(g, 25, 134, 177, 0);
					}
				}

				if (exitFlag == 0)
				{
					if (exitFlag == Button.selectedIndex)
					{
						sprites[3].drawText(readPage(2049), 134, 145, 3);
					}
					else
					{
						sprites[2].drawText(readPage(2049), 134, 145, 3);
					}
					sprites[2].drawText(readPage(2050), 134, 179, 3);
				}
				else
				{
					if (exitFlag == Button.selectedIndex)
					{
						sprites[3].drawText(readPage(2050), 134, 179, 3);
					}
					else
					{
						sprites[2].drawText(readPage(2050), 134, 179, 3);
					}
					sprites[2].drawText(readPage(2049), 134, 145, 3);
				}
			}

			// restore the font
			sprites[2].setStyle(fontId);

			if (menuState == 2)
			{
				if (infoLen >= 0 && affordable)
				{
					switch (stageTable[levelGrid[selectedRow][selectedCol]][2])
					{
						case 0:
							drawOverlay(g, 2099, 2407);
							break;

						case 1:
						case 3:
							drawOverlay(g, 2099, 2406);
							break;
					}
				}
				else
				{
					drawOverlay(g, 2099, 2051);
				}
			}
			else if (menuState == 1)
			{
				drawOverlay(g, 2099, 2100);
			}
			else if (menuState == 3)
			{
				drawOverlay(g, 2051, 2100);
			}
			else if (menuState == 0)
			{
				drawOverlay(g, 2099, 2101);
			}

			// The clip is opened to the whole screen again for the title at the top left.
			g.setClip(0, 0, CLIP_WIDTH, CLIP_HEIGHT);
			sprites[3].drawText(readPage(2149), 1, 4, 4 | 16);
		}
		else if (menuState == 0)
		{
			drawBlinkingText(g, 275, 2, 3, true, 0xffffff, 500L);
		}
		repaintFlags = 1;
	}

	private static void initLevels()
	{
		drawY = 2051;
		drawX = 2099;
		currentLevel = 0;
		highlightedRow = -1;
		// highlight the first stage that can be bought
		for (int i = -1; ++i < LEVELS_PER_PAGE; )
		{
			if (isStageAvailable(i))
			{
				highlightedRow = i;
				break;
			}
		}
		openResource("/10");
		// This loads sprites 23..42 from frames 0..19 of "/10". The resource is closed before
		// collection runs.
		for (int i = 0, z = 0; i < 20; i++, z += 1)
		{
			loadSprite(23 + i, 0 + z);
		}
		closeResource();
		System.gc();
	}

	private static void updateStageSelect()
	{
		levelsDirty = 0;
		for (int i = 0; i < LEVELS_PER_PAGE; i++)
		{
			int k = i + (currentLevel * LEVELS_PER_PAGE);
			// Counts the slots on this page that are unblocked and affordable, using the same test
			// as isStageAvailable.
			if (!blockedSlots[k] && balance >= MIN_REQUIRED_GOLD + k * LEVEL_SPACING)
			{
				levelsDirty++;
			}
		}

		// check if all are locked
		int locked = 0;
		for (int i = 0; i < LEVELS_PER_PAGE; i++)
		{
			if (blockedSlots[i + LEVELS_PER_PAGE * currentLevel])
			{
				locked++;
			}
		}

		// Only pages after the first whose four slots are all blocked get the full-screen entry.
		// On such a page, confirm calls handleAction instead of buying.
		if (currentLevel == 0 || locked != LEVELS_PER_PAGE)
		{
			removeEntry(0, 0);
		}
		else
		{
			addFullScreenEntry();
		}

		if ((keysReleased & 1048576) != 0)
		{
			menuRefresh = true;
			inputReady = false;
			popScreen();
		}

		// next page
		if ((keysReleased & 4104) != 0)
		{
			// Changing page clears highlightedRow, so a confirm arriving in the same frame cannot
			// buy the old row index on the new page.
			if (++currentLevel >= MAX_LEVELS)
			{
				currentLevel = MAX_LEVELS - 1;
			}
			// reset the highlight column
			highlightedRow = -1;
			confirmed = false;
		}

		// pick the stage under the pointer
		if (activeButton != null && Button.selectedIndex >= 0)
		{
			highlightedRow = Button.selectedIndex;

			if (!isStageAvailable(highlightedRow))
			{
				highlightedRow = -1;   // unavailable stages can not be selected
			}
		}
		else if (activeButton == null)
		{
			// if nothing is selected, the index is reset.
			highlightedRow = -1;
		}

		if ((keysReleased & 0x810) != 0 ||
		        (keysReleased & 0x80000) != 0)
		{
			// if all stages of this page are locked
			if (currentLevel != 0 && locked == LEVELS_PER_PAGE)
			{
				handleAction(menuItemIds[currentLevel]);
			}
			else if (highlightedRow >= 0)
			{
				// lock the current level
				blockedSlots[highlightedRow + currentLevel * LEVELS_PER_PAGE] = true;
				// consume gold
				balance -= (long) (MIN_REQUIRED_GOLD + LEVEL_SPACING * (highlightedRow + currentLevel * LEVELS_PER_PAGE));
				scores[15] += (long) (MIN_REQUIRED_GOLD + LEVEL_SPACING * (highlightedRow + currentLevel * LEVELS_PER_PAGE));
				saveProgress();
				// reset the highlight column
				highlightedRow = -1;
			}
		}

		// previous page
		if ((keysReleased & 0x404) != 0)
		{
			if (--currentLevel < 0)
			{
				currentLevel = 0;
			}
			// reset the highlight column
			highlightedRow = -1;
			confirmed = false;
		}
	}

	/**
	 * Slot j is i + currentLevel * LEVELS_PER_PAGE, and it costs MIN_REQUIRED_GOLD + j *
	 * LEVEL_SPACING. For example, page 1, i = 2 gives j = 6 and a cost of 100000 + 6 * 25000 =
	 * 250000. blockedSlots must hold at least MAX_LEVELS * LEVELS_PER_PAGE = 20 entries.
	 */
	private static boolean isStageAvailable(int i)
	{
		int j = i + (currentLevel * LEVELS_PER_PAGE);
		return (!blockedSlots[j] && (balance >= MIN_REQUIRED_GOLD + j * LEVEL_SPACING));
	}
 

	/** Vertical distance between two task rows */
	static final int BLOCK_HEIGHT = 50;

	final static int STATE_TASK_SUCCESS = 22;
	final static int STATE_GAME_OVER = 25;
	final static int STATE_NEW = 26;

	final static int CMD_NONE = 2;

	private static void paintPage(Graphics g) {
		drawOverlay(g, drawX, drawY);
		// The background and page body are drawn only once per page. Later calls redraw only the
		// footer and arrows, and return early below.
		if (!confirmed) {
			g.setClip(0, 0, CLIP_WIDTH, CLIP_HEIGHT);
			drawSkyBackground(g);
		}
		g.setClip(0, CLIP_HEIGHT - 30, CLIP_WIDTH, 30);
		// The style is saved and restored so later users of sprites[2] keep their own style.
		int OPTIONS = sprites[2].getStyle();
		sprites[2].setStyle(3);
		sprites[2].drawString((currentLevel + 1) + " / " + MAX_LEVELS, 320 - 107, CLIP_HEIGHT - 8,
				Graphics.HCENTER | Graphics.VCENTER);
		sprites[2].setStyle(OPTIONS);
		if (currentLevel > 0) {
			drawLeftPanel(g);
		}
		if (currentLevel < 4) {
			drawRightPanel(g);
		}
		if (confirmed) {
			return;
		}
		g.setClip(0, 0, CLIP_WIDTH, CLIP_HEIGHT - 20);
		sprites[2].drawString(applyAffix(formatTimeLeft(balance)), 381,
				10, Graphics.RIGHT | Graphics.VCENTER);
		sprites[3].drawText(readPage(2144 + currentLevel), CLIP_WIDTH / 2, 39,
				Graphics.HCENTER | Graphics.VCENTER);
		// Registers the parent button and sets buttonIndex. It must run before the row loop,
		// because each row's touch area is added as a child of this index.
		addButton(1, 3, 0, 0, 320 / 6, 16);
		for (int i = 0; i < 4; ++i) {
			// Task index over all pages, four per page. For example, page 2 row 1 gives s = 9,
			// which draws sprite 32 and text 2223.
			int s = (currentLevel << 2) + i;
			if (blockedSlots[s]) {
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
			addChildEntry(1, fadeAlpha, 320 * 35 / 100, 57 + i * BLOCK_HEIGHT,
					309, BLOCK_HEIGHT - 5);
			// blinking highlight of the selected open task
			if (!blockedSlots[s] && i == highlightedRow && (blinkCounter & 8) < 4) {
				g.setColor(-16752489);
				g.fillRect(320 * 35 / 100, 57 + i * BLOCK_HEIGHT, 309, BLOCK_HEIGHT - 5);
			}
			
			if (highlightedRow >= 0) {
				drawY = 2407;
			} else {
				drawY = 2051;
			}

			sprites[2].setTextMode(2);	
			short[] ddd = sprites[2].wrap(readPage(s + 2214), 299, 50);

			sprites[2].drawWrapped(readPage(s + 2214), ddd, 118,
					57 + i * BLOCK_HEIGHT + 2, 0, -1, Graphics.TOP | Graphics.LEFT);
			if (blockedSlots[s]) {
				sprites[2].drawText(readPage(2543),
						117,
						42 + i * BLOCK_HEIGHT + BLOCK_HEIGHT - 5 - 3, Graphics.BOTTOM
								| Graphics.LEFT);
			} else if (i == highlightedRow) {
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
		if (currentLevel != 0) {
			sprites[3].drawText(readPage(menuItemIds[currentLevel]), CLIP_WIDTH / 2, 263 + 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		int done = 0;
		for (int i = 0; i < 4; ++i) {
			if (blockedSlots[i + 4 * currentLevel]) {
				++done;
			}
		}
		// Page 0 never shows a title or completion line. Other pages show the done text only when
		// all four tasks are completed.
		if (currentLevel != 0 && done == 4) {
			try {
				sprites[2].drawString(new String(readPage(2541), "UTF-8"),
						CLIP_WIDTH / 2, 284, Graphics.HCENTER | Graphics.VCENTER);
			} catch (Exception e) {
				// the text is left out when it cannot be decoded
			}
			drawY = 2075;
		} else if( currentLevel != 0 ) {
			int temp = sprites[3].getStyle();
			try {
				sprites[3].setStyle(3);
				sprites[3].drawString(new String(readPage(2537), "UTF-8"), CLIP_WIDTH / 2, 284, Graphics.HCENTER | Graphics.VCENTER);
				sprites[3].setStyle(temp);
			} catch (Exception e) {
				// the text is left out when it cannot be decoded
			}
		}
		// Drawn again after the body so the soft keys show the rightSoftText chosen during this
		// pass.
		drawOverlay(g, drawX, drawY);
		int temp = sprites[2].getStyle();
		sprites[2].setStyle(3);
		sprites[2].drawString((currentLevel + 1) + " / " + MAX_LEVELS, 320 - 107, CLIP_HEIGHT - 8,
				Graphics.HCENTER | Graphics.VCENTER);
		sprites[2].setStyle(temp);

		confirmed = true;
	}

	private static void processCommand() {
		// Acts only while a key bit in mask 0x810 is set. The command is then reset to CMD_NONE,
		// so it runs once.
		if ((keysReleased & 0x810) != 0) {
			switch (commandState) {
			case 1:
				loadLevel();
				setState(STATE_NEW);
				break;
			case 2:
				selectMenu(mainMenu, 1);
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
			frameImage = null;
			commandState = CMD_NONE;
		}
	}

	/**
	 * A press clears the last release point, and a release clears the press point. pointerState
	 * marks press 1, release 2 and drag 4.
	 */
	protected final void pointerPressed(int i, int j) {
		pointerX = i;
		pointerY = j;
		releaseX = 0;
		releaseY = 0;
		pointerState = 1;
	}
	
	protected final void pointerReleased(int i, int j) {
		scrollKey = 0;
		pointerX = 0;
		pointerY = 0;
		releaseX = i;
		releaseY = j;
		pointerState = 2;
	}

	protected final void pointerDragged(int i, int j) {
		// dragging over the list area scrolls it like the 2 and 8 keys
		if (gameState == STATE_NEW && i > 15 && i < 85 && j > 60 && j < 240) {
			if (dragDistance > 10) {
				scrollKey = 56;
				dragDistance = 0;
			} else if (dragDistance < -10) {
				scrollKey = 50;
				dragDistance = 0;
			} else {
				dragDistance += pointerY - j;
			}
		}
		pointerX = i;
		pointerY = j;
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
		buttonGroups[layer].addElement(entry);
		buttonGroups[layer].size();
		entryCount++;
		return buttonGroups[layer].size() - 1;
	}

	private static int addButton(int layer, int id, int x, int y, int width, int height) {
		if (entryUsed[id] > 0) {
			entryCount = -1;
			return -1;
		}
		entryUsed[id] = 1;
		Button entry = new Button(0, id, y, 53, 16);
		buttonGroups[1].addElement(entry);
		fadeAlpha = buttonGroups[1].size() - 1;
		entryCount++;
		return buttonGroups[1].size() - 1;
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
		if (index >= buttonGroups[layer].size()) {
			return null;
		}
		return (Button) buttonGroups[layer].elementAt(index);
	}

	private static void clearEntries() {
		// Removes index 0 repeatedly from layer 2 down to 0. Ids 0 to 26 are freed, so entryUsed
		// needs at least 27 slots.
		for (int layer = 2; layer >= 0; layer--) {
			while (buttonGroups[layer].size() > 0) {
				removeEntry(layer, 0);
			}
		}
		for (int i = 0; i < 27; i++) {
			entryUsed[i] = 0;
		}
		// With no parent button, addChildEntry returns -1 until addButton runs again.
		fadeAlpha = -1;
		entryCount = -1;
		activeButton = null;
	}

	private static void removeEntry(int layer, int index) {
		int size;
		if ((size = buttonGroups[layer].size()) > 0 && index < size) {
			Button entry;
			// Removing a type 1 entry moves buttonIndex back by one.
			if ((entry = getEntry(layer, index)).type == 1) {
				fadeAlpha--;
			}
			int id = entry.id;
			entryUsed[id] = 0;
			buttonGroups[layer].removeElementAt(index);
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
		int index = addEntry(2, 5, 0, 190 - (sprites[102].frameWidth(12) >> 1),
				38 - (sprites[102].frameHeight(12) >> 1), sprites[102].frameWidth(12),
				sprites[102].frameHeight(12), 12, 50, 0);
		// The fill reaches only the clipped button area. It erases the previous arrow before it is
		// redrawn shifted by arrowOffset.
		g.setClip(190 - (sprites[102].frameWidth(12) >> 1), 38 - (sprites[102].frameHeight(12) >> 1),
				sprites[102].frameWidth(12), sprites[102].frameHeight(12) + 2);
		g.setColor(-15943185);
		g.fillRect(0, 0, 426, 320);
		drawButtonFrame(g, 11, 12, 190, 38 - blinkPhase, 0);
		g.setClip(0, 0, 426, 320);
		return index;
	}

	private static int drawDownButton(Graphics g) {
		int index = addEntry(2, 6, 0, 190 - (sprites[102].frameWidth(14) >> 1),
				260 - (sprites[102].frameHeight(14) >> 1), sprites[102].frameWidth(14),
				sprites[102].frameHeight(14), 14, 56, 0);
		g.setClip(190 - (sprites[102].frameWidth(14) >> 1), 260 - (sprites[102].frameHeight(14) >> 1),
				sprites[102].frameWidth(14), sprites[102].frameHeight(14) - 2);
		g.setColor(-15943185);
		g.fillRect(0, 0, 426, 320);
		drawButtonFrame(g, 13, 14, 190, 260 + blinkPhase, 0);
		g.setClip(0, 0, 426, 320);
		return index;
	}

	private static int drawLeftPanel(Graphics g) {
		int index = addEntry(2, 7, 0, 100 - (sprites[102].frameWidth(8) >> 1),
				30 - (sprites[102].frameHeight(8) >> 1), sprites[102].frameWidth(8),
				sprites[102].frameHeight(8), 8, 52, 0);
		// The clip is padded 2 px on each side, so the sky redraw also clears arrow pixels left
		// behind by the arrowOffset shift.
		g.setClip(100 - (sprites[102].frameWidth(8) >> 1) - 2, 30 - (sprites[102].frameHeight(8) >> 1) - 2,
				sprites[102].frameWidth(8) + 4, sprites[102].frameHeight(8) + 4);
		drawSkyBackground(g);
		drawButtonFrame(g, 7, 8, 100 - blinkPhase, 30, 0);
		g.setClip(0, 0, 426, 320);
		return index;
	}

	private static int drawRightPanel(Graphics g) {
		int index = addEntry(2, 8, 0, 326 - (sprites[102].frameWidth(10) >> 1),
				30 - (sprites[102].frameHeight(10) >> 1), sprites[102].frameWidth(10),
				sprites[102].frameHeight(10), 10, 54, 0);
		g.setClip(326 - (sprites[102].frameWidth(10) >> 1) - 2, 30 - (sprites[102].frameHeight(10) >> 1) - 2,
				sprites[102].frameWidth(10) + 4, sprites[102].frameHeight(10) + 4);
		drawSkyBackground(g);
		drawButtonFrame(g, 9, 10, 326 + blinkPhase, 30, 0);
		g.setClip(0, 0, 240, 320);
		return index;
	}

	/** Registers a centered button and draws it, highlighted while it has the focus. */
	private static int drawSpriteButton(Graphics g, int id, int keyCode, int x, int y, int frame, int highlightFrame,
			int flags) {
		int width = sprites[102].frameWidth(frame);
		int height = sprites[102].frameHeight(frame);
		int index = addEntry(2, id, 0, x - (sprites[102].frameWidth(frame) >> 1),
				y - (sprites[102].frameHeight(frame) >> 1), width, height, highlightFrame, keyCode, flags);
		g.setClip(x - (sprites[102].frameWidth(frame) >> 1), y - (sprites[102].frameHeight(frame) >> 1), width,
				height);
		// The highlight frame is drawn only for the focused entry with positive flags, and it
		// blinks unless blinkTimer is 0.
		if (activeButton != null && activeButton.id == id && flags > 0 && (blinkCounter == 0 || (blinkCounter & 8) < 4)) {
			sprites[102].drawFrame(g, highlightFrame, x, y, 0);
		} else {
			sprites[102].drawFrame(g, frame, x, y, 0);
		}
		return index;
	}

	private static void drawBlinkingText(Graphics g, int y, int reserved, int style, boolean fill, int color,
			long time) {
		int lineHeight = sprites[2].getHeight();
		// The clip is a band two line heights tall centred on y. With line height 20 and y 200, it
		// covers 180 to 220.
		g.setClip(0, y - lineHeight, 426, lineHeight << 1);
		if (fill) {
			g.setColor(color);
			g.fillRect(0, y - lineHeight, 426, lineHeight << 1);
		}
		if (blink(time)) {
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


	private static void updateEffects() {
		for (int i = 0; i < shotCount; i++) {
			if (shots[i] != null) {
				shots[i].update();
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
		if (!keeperLevel) {
			return;
		}
		camera.paint(g);
	}

	private static void updatePlayers() {
		if (actors[2] != null) {
			// Bit 0x20 on the player spawns a new enemy at the centre, x 54528, and puts player
			// and actor 0 back there.
			if ((actors[2].flags & 0x20) != 0) {
				balls[ballCount] = new Actor(54528, 70912, computeScrollOffset() / 3, computeScrollOffset(), (byte) 0);
				balls[ballCount].held = true;
				balls[ballCount].owner = actors[0];
				playerCount++;
				ballCount++;
				actors[2].flags = 1;
				actors[2].x = 54528;
				actors[0].x = 54528;
			}
			for (int i = 2; i < 4; i++) {
				if (actors[i] != null) {
					actors[i].step();
				}
			}
			if (levelStarted) {
				if (cooldown <= 0 && ballCount > 0) {
					// Keep the player lined up with the first enemy, inside the play field
					if (actors[2].flags != 32) {
						int fireX = actors[2].x + offsets[0];
						if (hitToggle) {
							fireX = actors[2].x - offsets[0];
						}
						// A 512-unit dead zone on each side stops the player from jittering when
						// it is almost aligned.
						if (fireX - balls[0].x > 512) {
							actors[2].x -= stepSizes[0];
							actors[2].dir = -1;
						} else if (fireX - balls[0].x < -512) {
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
			if (ballCount > 0) {
				for (int i = 0; i < ballCount; i++) {
					if (balls[i].vy <= 0) {
						for (int j = 2; j < 4; j++) {
							if (actors[j] != null && balls[i].touched[j]
									&& balls[i].tryHit(actors[j], (balls[i].x - actors[j].x << 1) * balls[i].speed / actors[j].size, false)) {
								actors[j].hit = true;
								actors[j].state = 3;
								actors[j].counter = -1;
							}
						}
					}
				}
			}
		}
		if (ballCount > 0) {
			for (int i = 0; i < ballCount; i++) {
				// Enemies whose bottom edge is above 11008 are dropped by moving the last one into
				// their slot. i is stepped back so that moved enemy is checked too.
				if (balls[i].y + balls[i].halfSize < 11008) {
					if (--ballCount > 0) {
						balls[i] = balls[ballCount];
						i--;
					}
					// When the count reaches 0 this clears slot 0, the one just removed.
					balls[ballCount] = null;
				}
			}
			if (ballCount == 0) {
				levelStarted = false;
				bestScore++;
				repaintFlags = 336;
				actors[2].addFlag(32);
				return;
			}
		} else {
			levelStarted = false;
			if ((actors[2].flags & 0x20) != 0) {
				for (int i = 0; i < 2; i++) {
					if (actors[i] != null) {
						actors[i].x = 54528;
					}
				}
			} else if ((actors[0].flags & 0x20) == 0) {
				actors[0].addFlag(32);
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
	private static byte[] concat(byte[] a, byte[] b) {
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

		clearEntries();

		int oldState = gameState;

		confirmed = false;
		gameState = state;
		inMenu = false;
		blinkOn = false;
		blinkStamp = 0L;
		clipFlags = -1;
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
				InputHandler.stop();
				lastSelected = -1;
				clearStack();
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
					InputHandler.stop();
					InputHandler.play(1, 1);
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
					InputHandler.stop();
					InputHandler.play(fireKey, -1);
				}
				segmentStart = System.currentTimeMillis();
				drawX = 2051;
				drawY = 2113;
				repaintFlags |= 0x10;
				return;
			case 15: {
				// The addition binds tighter than the shift, so this is (426 + width) << 8. A
				// width of 20 gives 446 * 256 = 114176.
				lastBulletTime = 426 + arrow.getWidth() << 8;
				arrow.getWidth();
				// On failure slotSizes keeps whatever it held before, and the lines below still
				// read it.
				try {
					sprites[2].setStyle(3);
					Sprite.lineBreaks = sprites[2].wrap(clickText, 414, 76);
				} catch (Exception e) {
				}
				clickCount = 0;
				// This rounds up to whole groups of nine: 18 gives 2 and 19 gives 3.
				clickTarget = Sprite.lineBreaks[0] / 9 + 1;
				if (Sprite.lineBreaks[0] % 9 == 0) {
					clickTarget--;
				}
				if (mode == 9) {
					if (levelIndex % 7 == 0) {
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
				InputHandler.stop();
				if (mode != 10) {
					InputHandler.play(7, 1);
				}
				if (mode == 9) {
					storyLives = lives;
				}
				drawX = 2051;
				drawY = 2101;
				ticks = 0;
				blinkTimer = -1;
				yMin = -87;
				yMax = 513;
				bonusCount = 2;
				stateStartTime = 0L;
				keysPressed = 0;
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
						if (collected[levelIndex]) {
							stageBonus += 45;
						}
					} else {
						stageBonus += 45;
					}
				} else {
					stageBonus += 23;
				}
				stateStartTime = System.currentTimeMillis();
				InputHandler.stop();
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
				clearStack();
				if (worldProgress[0] == 0) {
					worldProgress[0] = 1;
				}
				if ((oldState == 3 || oldState == 4) && currentMenu == mainMenu) {
					inMenu = true;
				}
				lastSelected = -1;
				if (!InputHandler.isBound(2)) {
					InputHandler.stop();
					InputHandler.play(2, -1);
					return;
				}
				break;
			case 27:
				repaintFlags |= 0x3e;
				menuIndex = 0;
				return;
			case 28:
				lastSelected = -1;
				System.out.println(" GAMESTATE.SHOP:..");
				InputHandler.stop();
				if (!InputHandler.isBound(1)) {
					InputHandler.play(1, -1);
					return;
				}
				break;
			case 29:
				return;
			default:
				break;
		}
	}

	private void updateRoundOver() {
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
					if ((keysPressed & 0x80810) != 0) {
						accumulateStats();
						setState(20);
						if (!gameOver) {
							addScore(2000 * (selectedWorld + 1));
						}
						levelEndScore = score;
						saveProgress();
					}
					break;
				case 3:
				case 4:
					accumulateStats();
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
		balance = score;
		if (keeperLevel) {
			scores[16] += 1L;
		}
		if (bossActive) {
			collected[levelIndex] = true;
			typeCollected[levelIndex % 7] = true;
			bossActive = false;
		}
		if (dialogIndex > 0) {
			blockedSlots[dialogIndex - 1] = true;
			dialogIndex = 0;
		}
		if (phase == 3) {
			setState(1);
			inputReady = true;
		} else if (levelIndex < 35) {
			// This records the next playable level plus one, so level 9 (world 1, slot 2) raises
			// worldProgress[1] to 4. The value 10 marks a cleared world.
			if (worldProgress[levelIndex / 7] <= levelIndex % 7 + 1 && mode == 9) {
				worldProgress[levelIndex / 7] = (short) (levelIndex % 7 + 2);
			}
			// Every seventh level ends a world
			if (levelIndex % 7 != 6 || levelIndex == 34) {
				if (mode != 9 && mode != 10) {
					// Outside modes 9 and 10, play restarts at level 1 instead of moving on.
					levelIndex = 1;
				} else {
					levelIndex++;
				}
				setState(13);
				menuStep = 10;
				if (levelIndex == 34) {
					worldProgress[levelIndex / 7] = 10;
				}
			} else {
				if (currentWorld < 7) {
					pendingLevel = levelIndex + 1;
					saveProgress();
				}
				// The world's bonus phase is set only the first time it is cleared; a world
				// already at 10 gives -1.
				if (worldProgress[levelIndex / 7] < 10) {
					bossPhase = levelIndex / 7;
				} else {
					bossPhase = -1;
				}
				worldProgress[levelIndex / 7] = 10;
				switch (bossPhase) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						// Unlock the next world
						worldProgress[bossPhase + 1] = 1;
						selectedWorld++;
						break;
					case 7:
						specialEffectsEnabled = true;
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
		} else if (levelIndex == 35) {
			specialEffectsEnabled = true;
			if (mode == 9) {
				setState(1);
				difficulty = levelIndex;
				levelIndex = 0;
				selectedWorld = 4;
				pendingLevel = 0;
				keeperLevel = false;
				storyLives = 3;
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
		if ((keysPressed & 0x80810) != 0 || ballCount == 0 && itemCount == 0 && giftCount == 0) {
			if (ballCount != 0) {
				addScore(ballCount * 1000);
			}
			for (i = 0; i < giftCount; i++) {
				if (gifts[i].params[0] == 51) {
					bossActive = true;
					addScore(1500L);
				} else if (gifts[i].params[0] > 51) {
					dialogIndex = gifts[i].params[0] - 51;
					addScore(1500L);
				} else {
					addScore(300L);
				}
			}
			phase = 0;
			setState(17);
		}
		// Remove one remaining enemy every third tick
		for (i = ballCount - 1; i >= 0; i--) {
			// At most one enemy is removed per call, taken from the end, and only on ticks where
			// chapter is a multiple of 3 above 1.
			if (balls[i] == null || chapter % 3 != 0 || chapter <= 1) {
				continue;
			}
			balls[i] = null;
			ballCount--;
			addScore(1000L);
			break;
		}
		// Gifts go on ticks where chapter % 3 is 2, one tick after an enemy removal.
		for (i = giftCount - 1; i >= 0; i--) {
			if (gifts[i] == null || gifts[0].params[8] != 0 || chapter % 3 != 2) {
				continue;
			}
			if (gifts[i].params[0] == 51) {
				bossActive = true;
				addScore(1500L);
			} else if (gifts[i].params[0] > 51) {
				dialogIndex = gifts[i].params[0] - 51;
				addScore(1500L);
			} else {
				addScore(300L);
			}
			coins--;
			dropCount++;
			giftCount--;
			gifts[i] = null;
			break;
		}

		for (i = 0; i < ballCount; i++) {
			if (balls[i].held) {
				balls[i].move(i);
			}
		}

		if ((actors[0].flags & 0x20) == 0) {
			if ((keysDown & 0x404) != 0) {
				for (i = 0; i < 2; i++) {
					if (actors[i] != null) {
						actors[i].move(false);
					}
				}
			} else if ((keysDown & 0x1008) != 0) {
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

		// Slow the balls down over the first 20 ticks
		if (chapter <= 20) {
			for (i = 0; i < ballCount; i++) {
				// The scaling compounds on every tick and truncates; chapter 10 halves the current
				// speed. At chapter 20 the speed is forced to 0.
				balls[i].speed = balls[i].speed * (20 - chapter) / 20;
				if (chapter >= 20) {
					balls[i].speed = 0;
				}
				balls[i].updateSpeed();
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


    /**
     * Queues one entry at slot menuDelay, only in mode 9 and only once per n, since
     * achievements[n] is set last. Each levelData row holds sx, sy, ex, ey and the wrapped text
     * height.
     */
    static void addEntry(final int sx, final int sy, final int ex, final int ey, final int n, final Effect graphic) {
        if (!achievements[n] && mode == 9) {
            if (n < 46 && (keeperLevel || hasHelp)) {
                return;
            }
            if (n < 46 && hintsDisabled) {
                return;
            }
            // The queue holds at most 10 entries. A call made while it is full is dropped without
            // marking n, so the same entry can be queued later.
            if (pendingNotices == 10) {
                return;
            }
            try {
                final String s;
                // The text comes from page n + 2266. An empty string, a single space or "_" means
                // there is no entry, and n stays unmarked.
                if ((s = new String(readPage(n + 2266), "UTF-8")).equals("") || s.equals(" ")) {
                    return;
                }
                if (s.equals("_")) {
                    return;
                }
                achievementLabels[pendingNotices] = s;
            } catch (Exception ex2) {
            }
            levelData[pendingNotices] = new int[5];
            levelData[pendingNotices][0] = sx;
            levelData[pendingNotices][1] = sy;
            levelData[pendingNotices][2] = ex;
            levelData[pendingNotices][3] = ey;
            try {
                final short[] layout = sprites[2].wrap(achievementLabels[pendingNotices].getBytes("UTF-8"), 416, 320);
                sprites[2].reset();
                // layout[0] is the wrapped line count. The height is lines × (lineHeight +
                // spacing): three lines at 18 + 2 give 60.
                levelData[pendingNotices][4] = layout[0] * (sprites[2].getHeight() + sprites[2].getAscent());
            } catch (Exception ex3) {
            }
            levelSprites[pendingNotices] = graphic;
            achievements[n] = true;
            ++pendingNotices;
        }
    }

    /**
     * menuIndex counts up to 10 and stops there. The head entry can be dismissed only after the
     * count reaches 9.
     */
    private static void updateEntries() {
        if (menuIndex < 10) {
            ++menuIndex;
        }
        // Any key bit in 0x80810 removes the head entry. The three parallel arrays shift together
        // so that each index keeps its data, sprite and label aligned.
        if (menuIndex >= 9 && (keysReleased & 0x80810) != 0) {
            levelData[0] = null;
            levelSprites[0] = null;
            achievementLabels[0] = null;
            for (int i = 0; i < pendingNotices - 1; ++i) {
                levelData[i] = levelData[i + 1];
                levelSprites[i] = levelSprites[i + 1];
                achievementLabels[i] = achievementLabels[i + 1];
            }
            // After the last entry is dismissed the screen moves to state 14.
            if (--pendingNotices == 0) {
                setState(14);
            }
        }
    }

    private static void drawTooltip(final Graphics graphics, final int targetY, final int targetHeight, final String text, final int bandHeight) {
        final int span = bandHeight + 48;
        int centreY;
        // The band is bandHeight tall plus 48 of margin (span). A target wholly above
        // (300 - span)/2 - 10 or wholly below (span + 300)/2 + 10 leaves the band centred at 160.
        // For example, bandHeight = 40 gives span = 88 and an upper limit of 96, so a target at 50
        // that is 30 tall stays centred.
        if (targetY + targetHeight < (300 - span >> 1) - 10) {
            centreY = 160;
        } else if (targetY > (span + 300 >> 1) + 10) {
            centreY = 160;
        } else if (targetY + (targetHeight >> 1) > 160) {
            centreY = targetY - (span >> 1) - 10;
        } else if ((centreY = targetY + targetHeight + (span >> 1) + 10) + (span >> 1) > 302) {
            centreY = 302 - (span >> 1);
        }
        final int frameSize = fonts[1].frameSize(8);
        fonts[1].drawFrame(graphics, 8, 0, centreY - (bandHeight >> 1) - frameSize, 0);
        fonts[1].drawFrame(graphics, 8, 0, centreY + (bandHeight >> 1), 0);
        // The clip is left on the band when this method returns, so later drawing must set its own
        // clip.
        graphics.setClip(0, centreY - (bandHeight >> 1), 426, bandHeight);
        // MIDP setColor ignores the top byte, so only the low 24 bits of this negative value
        // count.
        graphics.setColor(-12150869);
        graphics.fillRect(0, centreY - (bandHeight >> 1), 426, bandHeight);
        try {
            final short[] layout = sprites[2].wrap(text.getBytes("UTF-8"), 416, 320);
            sprites[2].reset();
            if (layout[0] > 1) {
                sprites[2].drawWrappedTo(graphics, text.getBytes("UTF-8"), layout, 213, centreY, 0, -1, 3);
            } else {
                sprites[2].drawText(text.getBytes("UTF-8"), 213, centreY, 3);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Modes without a case keep the previous lives. Mode 9 takes storyLives.
     */
    private static void resetStage() {
        achievementCounter = 1;
        collectedCount = 0;
        typeCollected = new boolean[7];
        switch (mode) {
            case 0: {
                lives = 5;
                break;
            }
            case 1:
            case 2:
            case 3:
            case 5: {
                lives = 10;
                break;
            }
            case 8: {
                lives = 1;
                break;
            }
            case 9: {
                lives = storyLives;
                break;
            }
            case 10: {
                lives = 3;
                break;
            }
        }
    }

    /**
     * frameImage is dropped before sprites 46 and 47 are loaded, so its memory can be reclaimed
     * first. The load happens only when slot 47 is empty.
     */
    private static void loadLevel() {
        if (sprites[47] == null) {
            frameImage = null;
            openResource("/13");
            loadSprite(46, 5);
            loadSprite(47, 6);
            closeResource();
            System.gc();
        }
        mode = (byte) 9;
        if (collected != null) {
            totalRating = countUnlocked();
        }
        if (bossPhase >= 0) {
            shots = new Effect[5];
            openResource("/11");
            loadSprite(64, 7);
            closeResource();
            System.gc();
        }
        chainTable = null;
        scrollOffset = 250;
        // Setting arrow to null makes the next loadBackground call reload its image.
        arrow = null;
        cursorBase = 40;
    }

    private static void drawMap(final Graphics graphics) {
        // confirmed is set at the end of every full draw. Afterwards, when shots is null, only the
        // dialogs are redrawn.
        if (confirmed && shots == null) {
            if (selectedWorld != Updatable.LEVEL_ORDER.length - 2) {
                drawUpButton(graphics);
            }
            if (selectedWorld != Updatable.LEVEL_ORDER.length - 1) {
                drawDownButton(graphics);
            }
            return;
        }
        addEntry(1, 22, 0, 225, 112, 110, 110, 0, 53, 16);
        applyClip(graphics);
        graphics.setClip(0, 0, 426, 326);
        graphics.setColor(-15943185);
        graphics.fillRect(0, 0, 426, 320);
        sprites[47].drawFrame(graphics, 0, 0, 0, 0);
        sprites[47].drawFrame(graphics, 1, 284, 160, 0);
        sprites[47].drawFrame(graphics, 2, 233, 170, 0);
        if (gameState == 26) {
            for (int i = Updatable.LEVEL_ORDER.length - 1; i >= 0; --i) {
                // These two checks keep the last two items from being drawn as each other's
                // neighbours.
                if (selectedWorld != Updatable.LEVEL_ORDER.length - 1 || i != Updatable.LEVEL_ORDER.length - 2) {
                    if (selectedWorld != Updatable.LEVEL_ORDER.length - 2 || i != Updatable.LEVEL_ORDER.length - 1) {
                        // n is the row offset from the selected world: only -1, 0 and 1 are drawn,
                        // 60 px apart. The two checks below wrap the list, so world 0 shows the
                        // last item at +1 and the last world shows item 0 at -1.
                        int n = selectedWorld - i;
                        if (i == Updatable.LEVEL_ORDER.length - 1 && selectedWorld == 0) {
                            n = 1;
                        }
                        if (i == 0 && selectedWorld == Updatable.LEVEL_ORDER.length - 1) {
                            n = -1;
                        }
                        if (n <= 1) {
                            if (n >= -1) {
                                if (worldProgress[Updatable.LEVEL_ORDER[i]] > 0) {
                                    sprites[46].setStyle(0);
                                } else {
                                    sprites[46].setStyle(1);
                                }
                                graphics.setColor(16777215);
                                if (i == Updatable.LEVEL_ORDER[selectedWorld]) {
                                    graphics.fillRect(109, 119 + n * 60, 62, 62);
                                    graphics.setColor((worldProgress[Updatable.LEVEL_ORDER[i]] > 0) ? 8839165 : 742387);
                                    graphics.fillRect(110, 120 + n * 60, 60, 60);
                                } else {
                                    graphics.fillRect(114, 124 + n * 60, 52, 52);
                                    graphics.setColor((worldProgress[Updatable.LEVEL_ORDER[i]] > 0) ? 8839165 : 742387);
                                    graphics.fillRect(115, 125 + n * 60, 50, 50);
                                }
                                sprites[46].drawFrame(graphics, i + 6, 140, 150 + n * 60, 0);
                                if (i == Updatable.LEVEL_ORDER[selectedWorld]) {
                                    graphics.setColor(3240065);
                                    graphics.fillRect(224, 111, 112, 112);
                                    // (blinkCounter & 0x8) < 4 holds when bit 3 is clear, so the
                                    // highlight alternates every 8 counts: 0–7 on, 8–15 off. A
                                    // blinkCounter of 0 keeps it on.
                                    if (worldProgress[Updatable.LEVEL_ORDER[i]] > 0 && activeButton != null && activeButton.id == 22 && (blinkCounter == 0 || (blinkCounter & 0x8) < 4)) {
                                        graphics.setColor(-1291847527);
                                    } else {
                                        graphics.setColor(11921848);
                                    }
                                    graphics.fillRect(225, 112, 110, 110);
                                    sprites[46].drawFrame(graphics, Updatable.LEVEL_ORDER[selectedWorld], 280, 167, 0);
                                    sprites[3].drawText(readPage(i + 2144), cursorBase - 40 + 213, 17, 3);
                                    // The font frame is saved and put back, so the level title and
                                    // later text keep the frame they had before.
                                    if (worldProgress[i] == 0) {
                                        final int frame = sprites[3].getStyle();
                                        try {
                                            sprites[3].setStyle(3);
                                            sprites[3].drawText(readPage(2537), cursorBase - 40 + 213 + 40, 210, 3);
                                            sprites[3].setStyle(frame);
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (selectedWorld != Updatable.LEVEL_ORDER.length - 2) {
                drawUpButton(graphics);
            }
            if (selectedWorld != Updatable.LEVEL_ORDER.length - 1) {
                drawDownButton(graphics);
            }
            // In boss phase -2, autosaveTimer is kept at 5000 or more.
            if (bossPhase == -2 && autosaveTimer < 5000L) {
                autosaveTimer = 5000L;
            }
            graphics.setClip(0, 0, 426, 320);
            if (bossPhase < 0) {
                if (bossPhase == -1) {
                    if (worldProgress[selectedWorld] > 0) {
                        // pendingLevel is compared as world × 7 plus a remainder. For example, 17
                        // matches world 2 with remainder 3, which selects page 2076 instead of
                        // 2100.
                        if (selectedWorld == pendingLevel / 7 && pendingLevel % 7 > 0) {
                            drawOverlay(graphics, 2094, 2076);
                        } else {
                            drawOverlay(graphics, 2094, 2100);
                        }
                    } else {
                        drawOverlay(graphics, 2094, 2051);
                    }
                } else {
                    drawOverlay(graphics, 2051, 2207);
                }
            }
        }
        if (shots != null) {
            for (int j = 0; j < shotCount; ++j) {
                shots[j].renderOverlay(graphics);
            }
        }
        // The boss-phase message toggles every 1000 ms of clockNow.
        if (bossPhase >= 0 && blink(1000L)) {
            drawSlidingCurtain(graphics, 213, 40);
            sprites[2].setTextMode(2);
            sprites[2].wrap(readPage(2114), 419, 320);
            sprites[2].drawWrappedTo(graphics, readPage(2114), Sprite.lineBreaks, 213, 160, 0, -1, 3);
        }
        confirmed = true;
    }

    private void recordStats() {
        // scores holds five slots per level starting at 17: 17, 18, 19 and 20 store time, moves,
        // lap time and score value. Level 2 uses 27–30. A stored value is replaced only by a lower
        // one.
        if (bestTime < scores[17 + 5 * selectedWorld]) {
            scores[17 + 5 * selectedWorld] = bestTime;
        }
        if (bestMoves < scores[18 + 5 * selectedWorld]) {
            scores[18 + 5 * selectedWorld] = bestMoves;
        }
        if (bestScoreValue < scores[20 + 5 * selectedWorld]) {
            scores[20 + 5 * selectedWorld] = bestScoreValue;
        }
        if (bestLapTime < scores[19 + 5 * selectedWorld]) {
            scores[19 + 5 * selectedWorld] = bestLapTime;
        }
        if ((keysReleased & 0x80810) != 0) {
            if (bestTime < scores[17 + 5 * selectedWorld]) {
                scores[17 + 5 * selectedWorld] = bestTime;
            }
            if (bestMoves < scores[18 + 5 * selectedWorld]) {
                scores[18 + 5 * selectedWorld] = bestMoves;
            }
            if (bestScoreValue < scores[20 + 5 * selectedWorld]) {
                scores[20 + 5 * selectedWorld] = bestScoreValue;
            }
            if (bestLapTime < scores[19 + 5 * selectedWorld]) {
                scores[19 + 5 * selectedWorld] = bestLapTime;
            }
            onLevelCompleted();
            resetTotals();
        }
    }

    /**
     * Timing is measured from stateStartTime. Between 1 s and 21 s, each call moves 1000 from
     * timeLeft into 10 points and keeps channel 10 active.
     */
    private void updateTimer() {
        final long elapsed;
        if ((elapsed = System.currentTimeMillis() - stateStartTime) > 1000L && elapsed <= 21000L) {
            int step = (int) elapsed;
            if (step > 100) {
                step = 100;
            }
            if (step > 0) {
                if (timeLeft - 1000 >= 0L) {
                    if (!InputHandler.isBound(10)) {
                        InputHandler.play(10, -1);
                    }
                    timeLeft -= 1000;
                    addScore(10L);
                    repaintFlags |= 0x3E;
                } else {
                    // Any remainder under 1000 is paid at 10 points per 100, so 750 gives 70.
                    addScore((int) (timeLeft / 100L) * 10);
                    timeLeft = 0L;
                }
            } else {
                timeLeft = 0L;
            }
        } else if (elapsed > 21000L) {
            // Past 21 s the rest is paid at 100 points per 10000, so 25000 gives 200.
            addScore(timeLeft / 10000L * 100L);
            timeLeft = 0L;
        }
        // A key in 0x80810 first pays the remaining time at 10 per 1000 (4500 gives 40). A key
        // pressed once the time is zero completes the level, or moves to state 21 on the keeper
        // level or when levelIndex % 7 is 6 (except at 34).
        if ((keysReleased & 0x80810) != 0) {
            if (timeLeft > 0L) {
                addScore((int) (timeLeft / 1000L) * 10);
                timeLeft = 0L;
            } else if (!keeperLevel && (levelIndex == 34 || levelIndex % 7 != 6)) {
                onLevelCompleted();
            } else {
                setState(21);
            }
        }
        // Channel 10 runs only while time remains.
        if (timeLeft <= 0L && InputHandler.isBound(10)) {
            InputHandler.stop();
        }
    }

    /**
     * Slot 9 is set to null before loading because loadSprite fills only empty slots. Without
     * that, the old sprite would stay. Clearing images on sprites 2 and 3 before setFrame happens
     * in every branch.
     */
    private static void setMode(int state) {
        if (state == 10) {
            hasSubMenu = false;
            sprites[2].images = null;
            sprites[2].setStyle(2);
            sprites[3].images = null;
            sprites[3].setStyle(2);
            openResource("/11");
            sprites[9] = null;
            loadSprite(9, 34);
            sprites[9].setStyle(2);
            closeResource();
            System.gc();
            return;
        }
        // State 8 sets frame 8 only on sprites 2 and 9; sprite 3 uses frame 2, as in state 10.
        if (state == 8) {
            hasSubMenu = false;
            sprites[2].images = null;
            sprites[2].setStyle(8);
            sprites[3].images = null;
            sprites[3].setStyle(2);
            openResource("/11");
            sprites[9] = null;
            loadSprite(9, 34);
            sprites[9].setStyle(state);
            closeResource();
            System.gc();
            return;
        }
        hasSubMenu = true;
        sprites[2].images = null;
        sprites[2].setStyle(state);
        sprites[3].images = null;
        sprites[3].setStyle(state);
        openResource("/11");
        sprites[9] = null;
        loadSprite(9, 34);
        sprites[9].setStyle(state);
        closeResource();
        System.gc();
    }

    private static void loadBackground(final int n) {
        // A reload is skipped only when an image exists and either n matches bgIndex or n is 7 or
        // more. An index of 7 or more reuses whatever image is loaded.
        if ((bgIndex == n || n >= 7) && arrow != null) {
            return;
        }
        openResource("/8");
        arrow = null;
        byte[] array;
        arrow = Image.createImage(array = readData(n + 0), 0, array.length);
        closeResource();
        System.gc();
        bgIndex = (byte) n;
    }

    /**
     * This is one shared flag and stamp. Calls with different periods all toggle the same state.
     */
    private static boolean blink(final long n) {
        if (clockNow - blinkStamp >= n) {
            blinkOn = !blinkOn;
            blinkStamp = clockNow;
        }
        return blinkOn;
    }

    /**
     * Slots are nulled up to each count before the arrays are dropped, and the counts are then
     * zeroed. sparks must hold at least 150 entries.
     */
    private static void releaseLevel() {
        for (int i = 0; i < 4; ++i) {
            actors[i] = null;
        }
        if (balls != null) {
            for (int j = 0; j < ballCount; ++j) {
                balls[j] = null;
            }
            balls = null;
        }
        if (debris != null) {
            for (int l = 0; l < debrisCount; ++l) {
                debris[l] = null;
            }
            debris = null;
        }
        if (bullets != null) {
            for (int n = 0; n < itemCount; ++n) {
                bullets[n] = null;
            }
            bullets = null;
        }
        itemCount = 0;
        if (sparks != null) {
            for (int n = 0; n < 150; ++n) {
                sparks[n] = null;
            }
            sparks = null;
        }
        sparkCount = 0;
        for (int n = 0; n < bubbleCount; ++n) {
            bubbles[n] = null;
        }
        bubbles = null;
        bubbleCount = 0;
        if (gifts != null) {
            for (int n = 0; n < giftCount; ++n) {
                gifts[n] = null;
            }
            gifts = null;
        }
        // Effect.messageTexts and the queue arrays are cleared only when messageEffects exists.
        if (messageEffects != null) {
            for (int n = 0; n < messageEffectCount; ++n) {
                messageEffects[n] = null;
            }
            messageEffects = null;
            Effect.messageTexts = null;
            queuedTexts = null;
            queuedDisplays = null;
            msgX = null;
            queuedX = null;
            queuedY = null;
            queuedDirections = null;
        }
        if (shots != null) {
            for (int n = 0; n < shotCount; ++n) {
                shots[n] = null;
            }
            shots = null;
        }
        ballCount = 0;
        giftCount = 0;
        messageEffectCount = 0;
        shotCount = 0;
        effects = null;
        effectCount = 0;
    }

    private static void releaseSprites() {
        sprites[47] = null;
        sprites[46] = null;
    }

    private static void releaseSounds() {
        // Clips are stopped before their references are cleared.
        InputHandler.stop();
        for (int i = 0; i < 11; ++i) {
            InputHandler.clips[i] = null;
        }
        System.gc();
    }

    /**
     * Clip i comes from entry i of "/3". Collecting garbage after each clip keeps the peak memory
     * lower.
     */
    private static void loadSounds() {
        openResource("/3");
        for (int i = 0; i < 11; ++i) {
            InputHandler.load(readData(i), i, false);
            System.gc();
        }
        closeResource();
        System.gc();
    }

    /**
     * step is drawn as a fraction of 14 over 220 px, capped: 7 gives 110.
     */
    private static void drawProgress(final Graphics graphics, final int y, final int step, final int stepCount) {
        int width;
        if ((width = step * 220 / 14) > 220) {
            width = 220;
        }
        graphics.setColor(-1);
        graphics.fillRect(103, 280, width, 4);
    }

    /**
     * A negative page skips that part. The block height is lineHeight + 10 for the title plus
     * (lines + 1) × (lineHeight + spacing) for the body, centred around y 103. A title alone at
     * lineHeight 20 starts at y 88.
     */
    private static void drawLabels(final Graphics graphics, final int font, final int n2, final int titlePage, final int bodyPage) {
        sprites[2].reset();
        int blockHeight = 0;
        short[] layout = null;
        if (titlePage >= 0) {
            blockHeight = (blockHeight += sprites[2].getHeight()) + 10;
        }
        if (bodyPage >= 0) {
            blockHeight += ((layout = sprites[2].wrap(readPage(bodyPage), 416, 320))[0] + 1) * (sprites[2].getHeight() + sprites[2].getAscent());
        }
        int y = 98 - (blockHeight >> 1) + 5;
        if (titlePage >= 0) {
            sprites[2].drawString(graphics, readPage(titlePage), 213, y, 17);
            y += sprites[2].getHeight() + 10;
        }
        if (bodyPage >= 0) {
            sprites[2].drawWrappedTo(graphics, readPage(bodyPage), layout, 213, y, 0, -1, 17);
        }
    }

    /**
     * Loads only into an empty slot, reading the given entry of the resource that is currently
     * open. It must be called between openResource and closeResource.
     */
    static void loadSprite(final int slot, final int entry) {
        if (sprites[slot] == null) {
            sprites[slot] = new Sprite();
            sprites[slot].load(readData(entry), 0);
            // Id 19 appears in both lists. This first branch takes it, so it is never marked
            // repeatable.
            if (slot == 78 || slot == 64 || slot == 18 || slot == 13 || slot == 63 || slot == 67 || slot == 19) {
                for (int i = 0; i < sprites[slot].frameCount; ++i) {
                    sprites[slot].addFrame(i, 0, -1, -1);
                }
                if (slot != 80) {
                    sprites[slot].finish();
                }
            } else if (slot == 48 || slot == 56 || slot == 16 || slot == 79 || slot == 46 || slot == 47 || slot == 72 || slot == 54 || slot == 76 || slot == 80 || slot == 68 || slot == 2 || slot == 3 || slot == 65 || slot == 19 || slot == 86 || slot == 82 || slot == 11 || slot == 98 || slot == 99 || slot == 61 || slot == 17 || slot == 71 || slot == 57 || slot == 9 || slot == 100) {
                sprites[slot].repeatable = true;
            }
        }
    }

    private static Sprite createSprite(final int entry, final int n2, final boolean b, final boolean b2, final boolean b3) {
        final Sprite sprite = new Sprite();
        sprite.load(readData(entry), 0);
        int frameMask = 0;
        for (int i = 0; i < sprite.frameCount; ++i) {
            frameMask |= 1 << i;
        }
        for (int j = 0; frameMask >> j != 0; ++j) {
            if ((frameMask >> j & 0x1) != 0) {
                sprite.addFrame(j, 0, -1, -1);
            }
        }
        sprite.finish();
        return sprite;
    }

    /**
     * The depth is raised before storing, so after clearStack sets it to -1 the first push uses
     * slot 0.
     */
    private static void pushScreen() {
        ++stackDepth;
        savedScreens[stackDepth] = gameState;
        savedMenus[stackDepth] = currentMenu;
        savedPages[stackDepth] = selectedItem;
        chapter = 0;
        autosaveTimer = 0L;
        // When input is not ready, chapter and autosaveTimer start at 5000 instead of 0.
        if (!inputReady) {
            chapter = 5000;
            autosaveTimer = 5000L;
        }
        fadeTimer = 8;
        scrollStep = 0;
    }

    private static void popScreen() {
        // A saved state of 14 is restored without reselecting its menu.
        if (savedScreens[stackDepth] != 14) {
            selectMenu(savedMenus[stackDepth], savedPages[stackDepth]);
        }
        setState(savedScreens[stackDepth]);
        --stackDepth;
        chapter = 0;
        autosaveTimer = 0L;
        clipFlags = -1;
        repaintFlags = savedFlags;
        repaintFlags |= 0x1C00;
        // Returning to the credits or main menu clears inputReady. The next block then applies the
        // 5000 values and sets it true again, so inputReady is always true after a pop.
        if (currentMenu == pauseMenu || currentMenu == mainMenu) {
            inputReady = false;
        }
        if (!inputReady) {
            chapter = 5000;
            autosaveTimer = 5000L;
            inputReady = true;
        }
    }

    /**
     * Leaves the stack empty at depth -1 and clears all 8 saved menus.
     */
    private static void clearStack() {
        stackDepth = -1;
        chapter = 0;
        autosaveTimer = 0L;
        for (int i = 0; i < 8; ++i) {
            savedMenus[i] = null;
            savedPages[i] = 0;
        }
    }

    private static void openMenu(final int[] array) {
        clearEntries();
        // The main and game-over menus replace the stack top without pushing; all other menus push
        // so popScreen can return.
        if (array == mainMenu || array == cheatGridMenu) {
            chapter = 0;
            autosaveTimer = 0L;
        } else {
            pushScreen();
        }
        // Scroll menus other than storyMenu open at page 2; all other menus open at page 1.
        if (isScrollMenu(array) && array != storyMenu) {
            selectMenu(array, 2);
        } else {
            selectMenu(array, 1);
        }
        if (!inputReady) {
            chapter = 5000;
            autosaveTimer = 5000L;
        }
    }



    /**
* Reads In Bytes from Resource File;
*/
    static byte[] readData(int j) {
        // find the chunk file that holds entry j
        int chunk;
        // Walks back from the last chunk to the first whose starting entry in chunkOffsets is at or
        // below j.
        for (chunk = chunkCount - 1; chunk >= 0 && chunkOffsets[chunk] > j; chunk--) {
        }
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closeResource();
            if (currentChunk == 0) {
                String name = lastResourceName;
                lastResourceName = null;
                openResource(name);
            } else {
                resourceStream = "a".getClass().getResourceAsStream(new StringBuffer()
                        .append(lastResourceName).append(".").append(currentChunk).toString());
                readChunkEntries();
            }
        }
        else if (resourceStream == null) {
            if (currentChunk == 0) {
                String name2 = lastResourceName;
                lastResourceName = null;
                openResource(name2);
            } else {
                resourceStream = "a".getClass().getResourceAsStream(new StringBuffer()
                    .append(lastResourceName).append(".").append(currentChunk).toString());
            }
        }
        // The entry index becomes local to the chunk; entry j spans chunkEntries[j] up to
        // chunkEntries[j + 1].
        j -= chunkOffsets[currentChunk];
        int index = chunkEntries[j];
        int length = chunkEntries[j + 1] - chunkEntries[j];
        int skip = index;
        if (bytesRead != skip) {
            // a stream can only move forward, so reopen it to go back
            if (bytesRead > skip) {
                closeResource();
                if (currentChunk == 0) {
                    resourceStream = "a".getClass().getResourceAsStream(lastResourceName);
                } else {
                    resourceStream = "a".getClass().getResourceAsStream(new StringBuffer()
                            .append(lastResourceName).append(".").append(currentChunk).toString());
                }
            } else {
                // Moving forward skips only the gap, so at byte 100 a target of 160 skips 60.
                skip -= bytesRead;
            }
            skip(skip);
        }
        // A non-empty entry starts with one byte that is read and dropped, so an entry spanning
        // offsets 10 to 25 returns 14 bytes.
        if (length > 0) {
            readStreamByte();
            length--;
        }
        byte data[] = new byte[length];
        readBytes(data, 0, data.length);
        return data;
    }

    private static Image createLevelImage(int levelNum) {

        Image background = null;
        try {
            backImage = Image.createImage(426, 288);
            graphicsContext = backImage.getGraphics();
            openResource("/7");

                byte data[] = readData(0 + worldTable[selectedWorld][1]);
                background = Image.createImage(data, 0, data.length);
                closeResource();
                System.gc();
        } catch (Exception ex) {
        }

                // Levels above 4 keep whatever colour was set before.
                switch (selectedWorld) {
                    case 0:
                        graphicsContext.setColor(0x4a2671);
                        break;

                    case 1:
                        graphicsContext.setColor(0x7a1456);
                        break;

                    case 2:
                        graphicsContext.setColor(0x131396);
                        break;

                    case 3:
                        graphicsContext.setColor(0x205d1f);
                        break;

                    case 4:
                        graphicsContext.setColor(0x74d74);
                        break;

                    default:
                        break;
                }

                graphicsContext.fillRect(0, 0, 426, 320);
                graphicsContext.drawImage(background, 98, 72, 0);
                graphicsContext.setColor(0x94ffff);
                graphicsContext.fillRect(98, 264, 230, 3);
                drawGradientBar(98, 267, 230, 21, 0xfcfeff, 0x3fb5, graphicsContext);
                Graphics g = graphicsContext;
                int frame = worldTable[selectedWorld][4];
                Sprite.setGraphics(g);
                sprites[96].setStyle(frame);

                // top border
                g.setClip(101 + sprites[96].measure(4, 0), 0, 233, 288);

                for (int k = 0; k < 15; k++) {
                    sprites[96].drawPart(4, 101 + (k << 4), 11, 0);
                }

                // side borders
                g.setClip(0, 16, 426, 290);

                for (int k = 0; k < 16; k++) {
                    sprites[96].drawPart(5, 334, 16 + k * 18, 0);
                    sprites[96].drawPart(7, 101, 16 + k * 18, 0);
                }

                // Corners are drawn last, over the ends of the border strips.
                g.setClip(0, 0, 426, 320);
                // corners
                sprites[96].drawPart(0, 101, 11, 0);
                sprites[96].drawPart(1, 334, 11, 0);
                sprites[96].drawPart(2, 334, 301, 0);
                sprites[96].drawPart(3, 101, 301, 0);

         sprites[96] = null;
        System.gc();

        return backImage;
    }

    private static void spawnParticles(int numParticles, boolean offset, int k) {
        if (ballCount <= 0) {
            return;
        }
        // Copies are appended at ballCount, so only the first k actors act as sources, and the
        // total stops at 30.
        for (int source = k - 1; source >= 0; source--) {
            if (offset) {
                balls[source].update();
            }
            int heading = angle(balls[source].vx, -balls[source].vy);
            // spread the new actors over the half circle, leaving a gap of 56 between them
            int gap = (heading >= 0 && heading <= 2048) ? ((2048 - (numParticles * 56)) / (numParticles + 1))
                    : ((2048 - ((numParticles - 1) * 56)) / numParticles);
            int start = 0;
            // From 36 new actors the first formula gives a gap of 0, and no copies are made for
            // that source.
            if (gap > 0) {
                for (int n = 0; n < numParticles && ballCount < 30; n++) {
                    balls[ballCount] = new Actor(balls[source]);
                    // A slot that holds the source's own heading is stepped over, so no copy moves
                    // the same way.
                    if (start <= heading && heading < start + gap + 56) {
                        start += gap + 56;
                    }
                    int dir = 0 + randomInt(gap);
                    dir = wrapAngle(start + dir);
                    // Shifting by 12 takes off the fixed-point factor; y is negated to match the
                    // heading taken from -y.
                    balls[ballCount].vx = (((balls[ballCount].speed * sine(dir)) >> 12));
                    balls[ballCount].vy = ((-((balls[ballCount].speed * cosine(dir)) >> 12)));
                    balls[ballCount].reset();
                    ballCount++;
                    start += gap + 56;
                }
            }
        }

    }

	/**
	 * Entered from the world map just before the upgrade shop (state 28) opens. The shop draws
	 * its tier marks and upgrade icons from sprites 43 and 44, "/10" entries 20 and 21; any that
	 * is missing is loaded here, and the resource is let go before the shop runs.
	 */
	private static void startBonusGame() {
		if (sprites[43] == null || sprites[44] == null) {
			openResource("/10");
			loadSprite(43, 20);
			loadSprite(44, 21);
		}
		releaseResource();
	}

	/**
	 * Applies a changed option: the clip that is playing stops, so a sound
	 * switched off goes quiet at once and one switched on starts with the next screen's music.
	 * The options of the record store are written by saveProgress.
	 */
	private static void writeOptions() {
		InputHandler.stop();
	}
}
