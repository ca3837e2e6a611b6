import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shared game state, the key-code mapping and the helpers that read the resource stream.
public final class GameCanvas extends Canvas implements Updatable, Runnable {
	private static String versionName = "x.x.x";
	private static int bonusKills = 0;
	private static int coinsCollected = 0;
	private static int jumpTimer = 0;
	private static boolean bonusRound = false;
	private static int dropCount = 0;
	private static int escapedCount = 0;
	private static boolean firstRun = true;
	private static long bestTime = 0L;
	private static int bestMoves = 0;
	static int[] levelTargets = {30, 36, 44, 54, 64, 72};
	private static long lastTick;
	private static int frameCounter;
	private static byte gameSpeed;
	private static byte[] levelData;
	private static boolean[] levelUnlocked;
	private static boolean[] levelPerfect;
	private static boolean[] levelVisited;
	private static Random random;
	private static int randomSeed;
	private static AppState appState;
	static boolean scrolling;
	private static int scrollX;
	private static int scrollY;
	static int cameraX;
	static int cameraY;
	private static int cameraTarget;
	static Player[] actors;
	static Sprite[] sprites;
	private static Sprite[] fonts;
	private static Sprite iconSprite;
	private static int spriteCount;
	private static boolean pendingRestart;
	static long clockNow;
	static Unit[] units;
	static Unit[] deadUnits;
	static int unitCount;
	static int deadUnitCount;
	private static byte playerCount;
	private static byte activePlayer;
	static byte difficulty;
	private static boolean soundEnabled;
	private static long startTime;
	private static long pauseTime;
	private static long elapsedTime;
	private static int frameDelay;
	static boolean paused;
	private static boolean vibrationOn;
	private static long levelTimeLimit;
	private static long levelTimeLeft;
	private static boolean timeUp;
	private static int lives;
	private static byte lastLevelState;
	static byte gameState;
	static byte prevGameState;
	private static byte nextGameState;
	private static byte menuSelection;
	private static int flashTimer;
	private static int[][] flashColors;
	private static Image leftBarImage;
	private static Image rightBarImage;
	static int[] scoreDigits;
	private static int instantKeyMask;
	private static int keysHeld;
	private static int keysLast;
	static int keysDown;
	private static int keysReleased;
	private static String openResourceName;
	private static InputStream dataStream;
	private static byte[] skipBuffer;
	private static int bytesRead;
	private static short chunkDataEnd;
	private static int[] chunkEntries;
	private static short chunkCount;
	private static short[] chunkOffsets;
	private static int currentChunk;
	private static int[][] themeColors;
	private static Image mapImage;
	static Graphics screenGraphics;
	static Image screenImage;
	private static Graphics mapGraphics;
	private static int lastMapX;
	private static int lastMapY;
	private static int repaintFlags;
	private static int dirtyLeft;
	private static int dirtyRight;
	private static int dirtyTop;
	private static int dirtyBottom;
	private static int paintFlags;
	static int viewWidth;
	static int viewHeight;
	private static short[] layerFlags;
	private static byte[] tileMap;
	private static byte[] tileAttributes;
	private static short[] tileIndices;
	private static byte[] tileFlags;
	public static int mapWidth;
	public static int mapHeight;
	private static boolean mapLoaded;
	private static int mapX;
	private static int mapY;
	private static int mapColumns;
	private static int mapRows;
	private static int[] savedGridSlotsA;
	private static int[] savedGridSlotsB;
	private static int[] savedSlotFlags;
	private static int[][] gridCellsA;
	private static int[][] gridCellsB;
	private static int boundaryFlags;
	private static int[] gridSlotsA;
	private static int[] gridSlotsB;
	private static int gridColumn;
	private static int[] columnX;
	private static int[] columnY;
	private static int savedEdgeFlags;
	private static int edgeCount;
	private static int gridWidth;
	private static int gridHeight;
	private static boolean[] triggerFlags;
	private static boolean[] savedTriggerFlags;
	private static int visitedCount;
	private static int gridFlagsA;
	private static boolean[] visitedFlags;
	private static boolean[] savedVisitedFlags;
	private static int pathLength;
	private static int hitCount;
	private static int pathStart;
	private static int pathEnd;
	private static int[] laneX;
	private static int[] laneY;
	private static int[] slotX;
	private static int[] slotY;
	private static int[] slotState;
	private static byte[] frameSetA;
	private static byte[] frameSetB;
	private static byte[] frameSetC;
	private static byte[] frameSetD;
	private static int[] scaleFactors;
	private static int[] scaleOffsets;
	private static long[] stampTimes;
	private static int stampIndex;
	private static int comboCount;
	private static int comboScore;
	private static int comboBest;
	private static long comboTime;
	private static int chainCount;
	static int score;
	static int hiScore;
	private static int displayedScore;
	static int level;
	private static int levelCount;
	private static long levelStartTime;
	private static int bestLevel;
	private static int bestScoreValue;
	private static long bestLapTime;
	static long frameDelta;
	private static long lastFrameStart;
	static long segmentStart;
	private static long autosaveTimer;
	private static long savedClock;
	private static boolean saveRequested;
	private static boolean saveInProgress;
	private static int comboTimer;
	private static int lastSelected;
	private static int pendingArg;
	private static int actionDelay;
	private static boolean alarmOn;
	private static long alarmTime;
	private static long alarmEnd;
	static boolean scrollStarted;
	private static int counter;
	static boolean keyLatched;
	static boolean gameOverFlag;
	private static boolean hasEffects;
	private static int maxLevel;
	static int[] levelScores;
	private static boolean levelFailed;
	static boolean levelCleared;
	private static boolean bossActive;
	private static boolean bossDefeated;
	static long timeLimitMs;
	static long timeElapsedMs;
	private static int checkpointSec;
	private static short[][] pathPoints;
	private static short[][] pathLinks;
	private static short[][][] layerTiles;
	static short currentLayer;
	private static short[][][] layerObjects;
	static short[][][] levelObjects;
	static Effect[] effects;
	static int effectCount;
	static short[][] spawnPoints;
	static short[][] spawnParams;
	static byte[] spawnTypes;
	static Item[] items;
	static int itemCount;
	static boolean drawMap;
	private static boolean mapDirty;
	private static int mapOffsetX;
	private static int mapOffsetY;
	private static int tileWidth;
	private static int tileHeight;
	private static int selectedTile;
	private static int cursorCol;
	private static int cursorRow;
	private static int cursorFrame;
	static int cursorX;
	private static int cursorY;
	private static int cursorTimer;
	private static int[] cursorPath;
	static Sprite hudFont;
	static Effect[] groups;
	private static int groupCount;
	private static int[] groupTimers;
	static int shakeX;
	static int shakeY;
	private static Image backgroundImage;
	private static boolean backgroundDirty;
	static boolean quake;
	static int quakeTimer;
	private static Effect[] pendingEffects;
	private static int pendingEffectCount;
	private static int pendingEffectIndex;
	private static Effect[] bonusEffects;
	private static int bonusEffectCount;
	static long bonusTime;
	private static boolean bonusShown;
	private static Effect[] popupEffects;
	private static int popupCount;
	private static Effect[] trailEffects;
	private static int trailCount;
	private static int aliveCount;
	static boolean trailActive;
	private static Effect[] hitEffects;
	private static int hitEffectCount;
	private static String[] messages;
	private static int[] messageX;
	private static int[] messageY;
	private static int[] messageTimers;
	private static int[] messageColors;
	private static int[] messageIds;
	private static int messageCount;
	private static int messageIndex;
	static int messageTimer;
	private static Effect[] explosionEffects;
	private static int explosionCount;
	private static int[] explosionFrames;
	private static int bossTimer;
	private static int giftCount;
	static int bonusLevel;
	private static boolean autoColors;
	private static int[] speedSteps;
	static int[] hitTable;
	private static int[] speedOffsets;
	private static int speedIndex;
	private static int[] pageLengths;
	private static byte[][] pageData;
	private static int[] pageOffsets;
	private static int[][] pageParams;
	private static byte[][] pageBuffers;
	static int pageCount;
	static int currentPage;
	private static int pageX;
	private static int pageY;
	private static int pageWidth;
	private static int pageHeight;
	private static int pageScroll;
	private static int loadedPage;
	private static int pageTimer;
	private static long pageLoadTime;
	private static int slideOffset;
	private static int selectedRow;
	private static int selectedCol;
	static int page;
	static int pageTotal;
	static int dialogSpeed;
	private static byte dialogCharCount;
	private static int dialogIndex;
	private static int dialogLine;
	static byte wrapIndent;
	private static int dialogLength;
	private static int[][] dialogRows;
	private static boolean[] dialogFlags;
	private static Effect[] dialogEffects;
	private static String[] dialogLines;
	private static boolean dialogOpen;
	private static boolean confirmExit;
	private static int exitChoice;
	private static int indentX;
	private static int textOffset;
	private static boolean wrapText;
	private static int menuResult;
	static int gravity;
	static int bottomOffset;
	private static boolean phase;
	private static long phaseStart;
	private boolean repaintPending = false;
	private static boolean hasAbout;
	private static int lastScore;
	private static int[] palette;
	private static int[][] paletteGradients;
	private static int highlightIndex;
	private static int highlightTimer;
	private static boolean highlightOn;
	private static int highlightColor;
	static int[][] waveTable;
	static int[][] waveParams;
	private static int[][] waveTimers;
	static int[][] spawnTable;
	private static int[][] spawnTimers;
	static int[][] bonusTable;
	private static int[][] bonusTimers;
	private static int[][] upgradeTable;
	static int[][] upgradeParams;
	private static int[][] upgradeTimers;
	private static int currentLevel;
	private static boolean levelsSeen;
	private static int[] keySeqA;
	private static int[] keySeqB;
	private static byte keySeqAPos;
	private static byte keySeqBPos;
	private static boolean cheatToggle;
	private static byte cheatTimer;
	private static byte cheatTimerB;
	private static boolean cheatActive;
	private static int[] mainMenu;
	private static int[] optionsMenu;
	private static int[] helpMenu;
	private static int[] pauseMenu;
	private static int[] customMenu;
	private static int[] recordMenu;
	private static int[] settingsMenu;
	private static int[] toggleMenu;
	private static int[] helpMenu2;
	private static int[] shopMenu;
	private static int[] aboutMenu;
	private static int[] scoreMenu;
	private static int[] helpMenu3;
	private static int[] creditsMenu;
	private static int[] startMenu;
	private static int[] inventoryMenu;
	private static int menuIndex;
	private static int menuCount;
	private static int[] menuItems;
	private static int menuTop;
	private static int menuVisible;
	private static int[] menuStates;
	private static int menuIdx2;
	private static int menuIdx3;
	private static int menuDelay;
	private static boolean menuRefresh;
	private static int[] savedMenus;
	private static int[][] savedMenuItems;
	private static int[] savedPages;
	private static int stackDepth;
	private static boolean menuOpen;
	private static boolean inMenu;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static int menuItemHeight;
	private static int menuScroll;
	private static boolean menuAnimating;
	private static boolean menuClosing;
	private static int menuAnimTimer;
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static int textHeight;
	private static int textColor;
	private static byte[] inputBuffer;
	private static int inputLength;
	private static int inputCursor;
	private static Image iconImage;
	private static byte lastAction;
	private static byte[] actionQueue;
	private static boolean isSelectActionHeld;
	private static int pressTimer;
	private static int pressTimerB;
	private static int pressTimerMax;
	private static int repeatTimer;
	private static int repeatInterval;
	private static int repeatCount;
	private static int[] rowCounts;
	private static int[][] levelGrid;
	private static int[] stringIds;
	static int lineCount;
	private static int lineHeight;
	private static int lineWidth;
	private static int lineSpacing;
	private static int[] menuItemIds;
	private static Vector[] textQueues;
	private static int queueCount;
	private static byte[] queueFlags;
	private static int soundId;
	private static int soundTimer;
	private static int soundOrder;
	private static int musicOrder;
	private static int musicOrderNext;
	private static int musicOrderIndex;
	private static int volume;
	private static int panning;
	private static Dialog dialog;
	private static int dialogX;
	private static int dialogY;
	private static int dialogTimer;

	static {
		int[] baseSizes = {56, 56, 56, 56, 58, 60};
		frameCounter = 0;
		gameSpeed = 0;
		random = new Random();
		scrolling = false;
		scrollX = 0;
		scrollY = 0;
		cameraX = 0;
		actors = new Player[4];
		spriteCount = 0;
		pendingRestart = false;
		soundEnabled = true;
		startTime = 0L;
		pauseTime = 0L;
		elapsedTime = 0L;
		frameDelay = 16;
		paused = false;
		vibrationOn = true;
		levelTimeLimit = 180000L;
		timeUp = false;
		lives = 2;
		lastLevelState = 1;
		gameState = 0;
		nextGameState = 1;
		flashTimer = 0;
		flashColors = new int[][]{{3182832, 53488, 15790320, 53488, 3182832}, {9870080, 13686786, 16776960, 13686786, 9870080},
				{6767616, 11367168, 16755203, 11367168, 6767616}, {7602176, 12387075, 16711680, 12387075, 7602176}};
		scoreDigits = new int[5];
		instantKeyMask = 0;
		keysHeld = 0;
		keysLast = 0;
		keysDown = 0;
		keysReleased = 0;
		themeColors = new int[][]{{3414901, 7416742}, {15876608, 16744474}, {3945378, 5655485}, {2713139, 6000442},
				{7542393, 10888604}, {1654334, 3114305}, {9450496, 13269760}, {7542393, 10888604}, {3414901, 7416742}};
		mapImage = null;
		screenGraphics = null;
		screenImage = null;
		mapGraphics = null;
		lastMapX = -1;
		lastMapY = -1;
		repaintFlags = 1;
		viewWidth = 2304;
		viewHeight = 1792;
		layerFlags = new short[]{0, 0, 0, 0, 0, 1};
		tileAttributes = null;
		mapLoaded = false;
		savedGridSlotsA = new int[]{0, 0, 0, 0};
		savedGridSlotsB = new int[]{0, 0, 0, 0};
		gridCellsA = null;
		gridCellsB = null;
		gridSlotsA = new int[]{0, 0, 0, 0};
		gridSlotsB = new int[]{0, 0, 0, 0};
		columnX = new int[]{0, 0, 0, 0};
		columnY = new int[]{0, 0, 0, 0};
		triggerFlags = new boolean[10];
		savedTriggerFlags = new boolean[10];
		gridFlagsA = 0;
		visitedFlags = null;
		savedVisitedFlags = null;
		hitCount = 0;
		laneX = new int[]{0, 0, 0, 0};
		laneY = new int[]{0, 0, 0, 0};
		slotX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
		slotY = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
		slotState = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
		frameSetA = new byte[]{0, 1, 3, 3};
		frameSetB = new byte[]{2, 1, 5, 5};
		frameSetC = new byte[]{6, 7, 3, 3};
		frameSetD = new byte[]{8, 5, 7, 7};
		scaleFactors = new int[]{256, 0, 0};
		scaleOffsets = new int[3];
		int[][] pairTable = {{1, 2}, {2, 4}, {3, 4}, {10, 8}, {5, 4}, {6, 25}, {4, 5}, {9, 1}, {11, 5}, {7, 2}, {8, 13},
				{25, 10}};
		new Random();
		stampTimes = new long[57];
		frameDelta = 0L;
		lastFrameStart = 0L;
		segmentStart = 0L;
		autosaveTimer = 0L;
		savedClock = 0L;
		saveInProgress = false;
		comboTimer = -1;
		lastSelected = -1;
		pendingArg = -1;
		actionDelay = -1;
		alarmOn = false;
		scrollStarted = false;
		counter = 0;
		keyLatched = false;
		gameOverFlag = false;
		hasEffects = false;
		maxLevel = 2;
		levelFailed = false;
		timeLimitMs = 18800L;
		(new int[1])[0] = 5;
		(new int[1])[0] = 5;
		currentLayer = -1;
		drawMap = true;
		mapOffsetY = 0;
		selectedTile = -1;
		hudFont = null;
		groups = null;
		groupCount = 0;
		bonusTime = 0L;
		bonusShown = false;
		popupCount = 0;
		trailCount = 0;
		aliveCount = -1;
		trailActive = false;
		hitEffectCount = 0;
		int[] flashPalette = {16711680, 16773120, 255};
		explosionFrames = null;
		bossTimer = 0;
		giftCount = 0;
		bonusLevel = 0;
		autoColors = true;
		speedSteps = new int[]{768, 768, 768, 768, 1024};
		hitTable = new int[]{8, 7, 7, 6, 6};
		speedOffsets = new int[]{512, 768, 1024, 1280, 1536};
		pageBuffers = new byte[3][];
		loadedPage = -1;
		pageLoadTime = 0L;
		slideOffset = 0;
		selectedRow = 0;
		selectedCol = 0;
		page = 0;
		dialogSpeed = 3;
		confirmExit = false;
		wrapText = false;
		menuResult = 0;
		gravity = 0;
		bottomOffset = -76800;
		hasAbout = false;
		palette = new int[]{4860111, 10175753, 2249153, -1120972799, -1122792302, 163085, -1116588543, 9119877, 82509,
				1114197};
		paletteGradients = new int[][]{{-12707990, -3368449}, {-540672, -6606323}, {-5855489, -12248986}, {-4654514, -13416902},
				{-3243777, -10021525}, {-13502719, -15779545}, {-328850, -9032420}, {-28241, -11665371},
				{-16718593, -10021525}};
		highlightIndex = -1;
		highlightTimer = 0;
		currentLevel = 0;
		levelsSeen = false;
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
		cheatActive = false;
		// Each menu list below holds ids and ends with 2100.
		mainMenu = new int[]{2051, 2081, 2525, 2076, 2074, 2077, 2410, 2533, 2082, 2087, 2083, 2084, 2051, 2100};
		optionsMenu = new int[]{2051, 2412, 2408, 2414, 2538, 2099, 2100};
		helpMenu = new int[]{2051, 2074, 2260, 2051, 2100};
		pauseMenu = new int[]{2078, 2072, 2073, 2051, 2100};
		recordMenu = new int[]{2051, 2091, 2092, 2090, 2115, 2099, 2100};
		settingsMenu = new int[]{2069, 2070, 2071, 2099, 2100};
		toggleMenu = new int[]{2526, 2528, 2529, 2099, 2100};
		helpMenu2 = new int[]{2055, 2056, 2057, 2099, 2100};
		shopMenu = new int[]{2154, 2155, 2156, 2051, 2100};
		aboutMenu = new int[]{2066, 2067, 2068, 2099, 2100};
		scoreMenu = new int[]{2052, 2053, 2054, 2099, 2100};
		helpMenu3 = new int[]{2058, 2059, 2060, 2099, 2100};
		creditsMenu = new int[]{2051, 2089, 2088, 2091, 2092, 2082, 2074, 2094, 2084, 2099, 2100};
		startMenu = new int[]{2048, 2049, 2050, 2051, 2100};
		inventoryMenu = new int[]{2061, 2062, 2063, 2099, 2100};
		menuStates = new int[14];
		menuDelay = 0;
		menuRefresh = true;
		savedMenus = new int[8];
		savedMenuItems = new int[8][];
		savedPages = new int[8];
		// stackDepth starts at -1, one below the first slot of the eight-entry savedMenus,
		// savedMenuItems and savedPages arrays.
		stackDepth = -1;
		inMenu = false;
		menuScroll = 0;
		menuAnimating = false;
		menuClosing = false;
		inputBuffer = null;
		lastAction = -2;
		rowCounts = new int[]{0, 1, 2};
		levelGrid = new int[][]{OPT_OPEN_COMBO, OPT_POWER, OPT_LIGHTNING_BALL};
		stringIds = new int[]{2334, 2349, 2364, 2369, 2389, 2394, 7, 8, 9, 10};
		lineCount = 4;
		menuItemIds = new int[]{2409, 2412, 2408, 2414, 2538};
		int[] columnOffsets = {-50, -58, -15, -33, -58};
		musicOrderIndex = 0;
		dialogX = 0;
		dialogY = 0;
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
	 * A key whose bit is in instantKeyMask leaves keysDown at once. Any other release is only
	 * recorded in keysReleased, and its bit in keysDown stays set here.
	 */
	protected final void keyReleased(int keyCode) {
		if ((instantKeyMask & keyToMask(keyCode)) != 0) {
			keysDown &= ~keyToMask(keyCode);
		} else {
			keysReleased |= keyToMask(keyCode);
		}
		// releasing FIRE or '5' drops the held state of every unit
		if ((keyToMask(keyCode) & 0x810) != 0) {
			// 0x810 is 2048 | 16, the masks for code 53 and code 5. Only the first unitCount
			// entries of units are touched.
			for (int index = 0; index < unitCount; index++) {
				units[index].keyHeld = false;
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
		instantKeyMask = 0;
		keysHeld = 0;
		keysLast = 0;
		keysDown = 0;
		keysReleased = 0;
	}

	/**
	 * An exception from read is swallowed and gives 0, while end of stream gives -1. Either way
	 * bytesRead grows by one on every call.
	 */
	private static int readStreamByte() {
		int value = 0;
		try {
			value = dataStream.read();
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
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception e) {}
			dataStream = null;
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
				int read = dataStream.read(buffer, position, remaining);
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
		if (openResourceName != null && name.equals(openResourceName)) {
			return true;
		}
		closeResource();
		System.gc();
		openResourceName = name;
		try {
			System.gc();
			dataStream = "a".getClass().getResourceAsStream(name);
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
			return false;
		}
	}

	static void releaseResource() {
		closeResource();
		System.gc();
	}
}
