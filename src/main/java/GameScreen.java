import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Constants, Runnable {
    private static String version = "x.x.x";
    private static int loadProgress = 0;
    private static boolean firstRun = true;
    private static int selectedIndex;
    private static boolean[] collected;
    private static boolean[] typeCollected;
    private static int menuCursor;
    static boolean paused;
    private static int keyState;
    private static int keyRepeat;
    static int frameCounter;
    private static int pendingLevel;
    static Actor[] actors;
    static Sprite[] sprites;
    private static Sprite[] fonts;
    private static Sprite cursorSprite;
    private static int spriteCount;
    static Enemy[] enemies;
    static Enemy[] actors2;
    static int enemyCount;
    static int actorCount;
    private static byte rate;
    private static byte difficulty3;
    static byte mode;
    private static long lastFrameTime;
    private static int frameDelay;
    static boolean soundOn;
    private static long timeLeft;
    private static long stateStartTime;
    private static int scoreDisplay;
    private static int targetScore;
    private static int[][] tileMap;
    private static Image frameImage;
    private static Image bufferImage;
    private static int offsetX;
    private static int offsetY;
    private static int inputMask;
    private static short[] textBuffer;
    static Graphics bufferGraphics;
    static Image buffer;
    private static int repaintFlags;
    private static int clipFlags;
    private static short[] counters;
    private static int menuState;
    private static int[] keyCodes;
    private static long[] scores;
    private static long bestTime;
    private static int bestMoves;
    private static int bestScoreValue;
    private static long bestLapTime;
    static long clockNow;
    private static long autosaveTimer;
    static int[] chainTable;
    static short[][][] animations;
    static GameObject[] effects;
    static int actorCount2;
    private static int savedFlags;
    private static GameObject[] bullets;
    private static int itemCount;
    private static GameObject[] sparks;
    private static int sparkCount;
    private static GameObject[] bubbles;
    private static int bossTimer;
    private static GameObject[] explosions;
    private static int giftCount;
    private static GameObject[] listE;
    private static int listECount;
    private static String[] labels;
    private static int[] msgTimers;
    private static int[] offsets;
    private static int[] widths;
    private static int[] heights;
    private static int[] alphas;
    private static GameObject[] shots;
    private static int shotCount;
    private static int collectedCount;
    static int chapter;
    static int gameState;
    private static int bossPhase;
    private static int menuDelay;
    private static int[][] levelData;
    private static boolean[] achievements;
    private static GameObject[] levelSprites;
    private static String[] labels2;
    private static boolean hasHelp;
    private static boolean hasAbout;
    private static int cursorX;
    private static int cursorBase;
    private static int shakeTimer;
    static int level;
    private static boolean blinkOn;
    private static long blinkStamp;
    private static boolean hasSubMenu;
    private static int stageCounter;
    private static int[] mainMenu;
    private static int[] gameOverMenuIdx;
    private static int[] helpMenu2;
    private static int[] creditsMenu;
    private static int fadeTimer;
    private static int scrollStep;
    private static int[] currentMenu;
    private static int currentPage2;
    private static boolean inputReady;
    private static int[] savedScreens;
    private static int[][] savedMenus;
    private static int[] savedPages;
    private static int stackDepth;
    private static int menuIndex;
    private static boolean confirmed;
    private static Image arrow;
    private static byte bgIndex;
    private static int blinkCounter;
    private static Button activeButton;

    /**
     * Queues one entry at slot menuDelay, only in mode 9 and only once per n, since
     * achievements[n] is set last. Each levelData row holds sx, sy, ex, ey and the wrapped text
     * height.
     */
    static void addEntry(final int sx, final int sy, final int ex, final int ey, final int n, final GameObject graphic) {
        if (!GameScreen.achievements[n] && GameScreen.mode == 9) {
            if (n < 46 && (GameScreen.paused || GameScreen.hasHelp)) {
                return;
            }
            if (n < 46 && GameScreen.hasAbout) {
                return;
            }
            // The queue holds at most 10 entries. A call made while it is full is dropped without
            // marking n, so the same entry can be queued later.
            if (GameScreen.menuDelay == 10) {
                return;
            }
            try {
                final String s;
                // The text comes from page n + 2266. An empty string, a single space or "_" means
                // there is no entry, and n stays unmarked.
                if ((s = new String(GameScreen.readPage(n + 2266), "UTF-8")).equals("") || s.equals(" ")) {
                    return;
                }
                if (s.equals("_")) {
                    return;
                }
                GameScreen.labels2[GameScreen.menuDelay] = s;
            } catch (Exception ex2) {
            }
            GameScreen.levelData[GameScreen.menuDelay] = new int[5];
            GameScreen.levelData[GameScreen.menuDelay][0] = sx;
            GameScreen.levelData[GameScreen.menuDelay][1] = sy;
            GameScreen.levelData[GameScreen.menuDelay][2] = ex;
            GameScreen.levelData[GameScreen.menuDelay][3] = ey;
            try {
                final short[] layout = GameScreen.sprites[2].layout(GameScreen.labels2[GameScreen.menuDelay].getBytes("UTF-8"), 416, 320);
                GameScreen.sprites[2].reset();
                // layout[0] is the wrapped line count. The height is lines × (lineHeight +
                // spacing): three lines at 18 + 2 give 60.
                GameScreen.levelData[GameScreen.menuDelay][4] = layout[0] * (GameScreen.sprites[2].lineHeight() + GameScreen.sprites[2].spacing());
            } catch (Exception ex3) {
            }
            GameScreen.levelSprites[GameScreen.menuDelay] = graphic;
            GameScreen.achievements[n] = true;
            ++GameScreen.menuDelay;
        }
    }

    /**
     * menuIndex counts up to 10 and stops there. The head entry can be dismissed only after the
     * count reaches 9.
     */
    private static void updateEntries() {
        if (GameScreen.menuIndex < 10) {
            ++GameScreen.menuIndex;
        }
        // Any key bit in 0x80810 removes the head entry. The three parallel arrays shift together
        // so that each index keeps its data, sprite and label aligned.
        if (GameScreen.menuIndex >= 9 && (GameScreen.inputMask & 0x80810) != 0x0) {
            GameScreen.levelData[0] = null;
            GameScreen.levelSprites[0] = null;
            GameScreen.labels2[0] = null;
            for (int i = 0; i < GameScreen.menuDelay - 1; ++i) {
                GameScreen.levelData[i] = GameScreen.levelData[i + 1];
                GameScreen.levelSprites[i] = GameScreen.levelSprites[i + 1];
                GameScreen.labels2[i] = GameScreen.labels2[i + 1];
            }
            // After the last entry is dismissed the screen moves to state 14.
            if (--GameScreen.menuDelay == 0) {
                setState(14);
            }
        }
    }

    private static void drawTooltip(final Graphics graphics, final int n, final int n2, final String s, final int n3) {
        final int n4 = n3 + 48;
        int n5;
        // The band is n3 tall plus 48 of margin (n4). A target wholly above (300 - n4)/2 - 10 or
        // wholly below (n4 + 300)/2 + 10 leaves the band centred at 160. For example, n3 = 40
        // gives n4 = 88 and an upper limit of 96, so a target at 50 that is 30 tall stays centred.
        if (n + n2 < (300 - n4 >> 1) - 10) {
            n5 = 160;
        } else if (n > (n4 + 300 >> 1) + 10) {
            n5 = 160;
        } else if (n + (n2 >> 1) > 160) {
            n5 = n - (n4 >> 1) - 10;
        } else if ((n5 = n + n2 + (n4 >> 1) + 10) + (n4 >> 1) > 302) {
            n5 = 302 - (n4 >> 1);
        }
        final int frameSize = GameScreen.fonts[1].frameSize(8);
        GameScreen.fonts[1].drawFrame(graphics, 8, 0, n5 - (n3 >> 1) - frameSize, 0);
        GameScreen.fonts[1].drawFrame(graphics, 8, 0, n5 + (n3 >> 1), 0);
        // The clip is left on the band when this method returns, so later drawing must set its own
        // clip.
        graphics.setClip(0, n5 - (n3 >> 1), 426, n3);
        // MIDP setColor ignores the top byte, so only the low 24 bits of this negative value
        // count.
        graphics.setColor(-12150869);
        graphics.fillRect(0, n5 - (n3 >> 1), 426, n3);
        try {
            final short[] layout = GameScreen.sprites[2].layout(s.getBytes("UTF-8"), 416, 320);
            GameScreen.sprites[2].reset();
            if (layout[0] > 1) {
                GameScreen.sprites[2].drawLayout(graphics, s.getBytes("UTF-8"), layout, 213, n5, 0, -1, 3);
            } else {
                GameScreen.sprites[2].placeText(s.getBytes("UTF-8"), 213, n5, 3);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Modes without a case keep the previous rate. Mode 9 takes difficulty3.
     */
    private static void resetStage() {
        GameScreen.stageCounter = 1;
        GameScreen.collectedCount = 0;
        (GameScreen.typeCollected = new boolean[7])[0] = (GameScreen.typeCollected[1] = (GameScreen.typeCollected[2] = (GameScreen.typeCollected[3] = (GameScreen.typeCollected[4] = (GameScreen.typeCollected[5] = (GameScreen.typeCollected[6] = false))))));
        switch (GameScreen.mode) {
            case 0: {
                GameScreen.rate = 5;
                break;
            }
            case 1:
            case 2:
            case 3:
            case 5: {
                GameScreen.rate = 10;
                break;
            }
            case 8: {
                GameScreen.rate = 1;
                break;
            }
            case 9: {
                GameScreen.rate = GameScreen.difficulty3;
                break;
            }
            case 10: {
                GameScreen.rate = 3;
                break;
            }
        }
    }

    /**
     * frameImage is dropped before sprites 46 and 47 are loaded, so its memory can be reclaimed
     * first. The load happens only when slot 47 is empty.
     */
    private static void loadLevel() {
        if (GameScreen.sprites[47] == null) {
            GameScreen.frameImage = null;
            loadResource("/13");
            loadSprite(46, 5);
            loadSprite(47, 6);
            closeResource();
            System.gc();
        }
        GameScreen.mode = (byte) 9;
        if (GameScreen.collected != null) {
            GameScreen.cursorX = countUnlocked();
        }
        if (GameScreen.bossPhase >= 0) {
            GameScreen.shots = new GameObject[5];
            loadResource("/11");
            loadSprite(64, 7);
            closeResource();
            System.gc();
        }
        GameScreen.chainTable = null;
        GameScreen.shakeTimer = 250;
        // Setting arrow to null makes the next loadBackground call reload its image.
        GameScreen.arrow = null;
        GameScreen.cursorBase = 40;
    }

    private static void drawMap(final Graphics graphics) {
        // confirmed is set at the end of every full draw. Afterwards, when shots is null, only the
        // dialogs are redrawn.
        if (GameScreen.confirmed && GameScreen.shots == null) {
            if (GameScreen.level != Constants.LEVEL_ORDER.length - 2) {
                drawDialogLarge(graphics);
            }
            if (GameScreen.level != Constants.LEVEL_ORDER.length - 1) {
                drawDialogSmall(graphics);
            }
            return;
        }
        configureScene(1, 22, 0, 225, 112, 110, 110, 0, 53, 16);
        setPlayClip(graphics);
        graphics.setClip(0, 0, 426, 326);
        graphics.setColor(-15943185);
        graphics.fillRect(0, 0, 426, 320);
        GameScreen.sprites[47].drawFrame(graphics, 0, 0, 0, 0);
        GameScreen.sprites[47].drawFrame(graphics, 1, 284, 160, 0);
        GameScreen.sprites[47].drawFrame(graphics, 2, 233, 170, 0);
        if (GameScreen.gameState == 26) {
            for (int i = Constants.LEVEL_ORDER.length - 1; i >= 0; --i) {
                // These two checks keep the last two items from being drawn as each other's
                // neighbours.
                if (GameScreen.level != Constants.LEVEL_ORDER.length - 1 || i != Constants.LEVEL_ORDER.length - 2) {
                    if (GameScreen.level != Constants.LEVEL_ORDER.length - 2 || i != Constants.LEVEL_ORDER.length - 1) {
                        // n is the row offset from the current level: only -1, 0 and 1 are drawn,
                        // 60 px apart. The two checks below wrap the list, so level 0 shows the
                        // last item at +1 and the last level shows item 0 at -1.
                        int n = GameScreen.level - i;
                        if (i == Constants.LEVEL_ORDER.length - 1 && GameScreen.level == 0) {
                            n = 1;
                        }
                        if (i == 0 && GameScreen.level == Constants.LEVEL_ORDER.length - 1) {
                            n = -1;
                        }
                        if (n <= 1) {
                            if (n >= -1) {
                                if (GameScreen.counters[Constants.LEVEL_ORDER[i]] > 0) {
                                    GameScreen.sprites[46].setFrame(0);
                                } else {
                                    GameScreen.sprites[46].setFrame(1);
                                }
                                graphics.setColor(16777215);
                                if (i == Constants.LEVEL_ORDER[GameScreen.level]) {
                                    graphics.fillRect(109, 119 + n * 60, 62, 62);
                                    graphics.setColor((GameScreen.counters[Constants.LEVEL_ORDER[i]] > 0) ? 8839165 : 742387);
                                    graphics.fillRect(110, 120 + n * 60, 60, 60);
                                } else {
                                    graphics.fillRect(114, 124 + n * 60, 52, 52);
                                    graphics.setColor((GameScreen.counters[Constants.LEVEL_ORDER[i]] > 0) ? 8839165 : 742387);
                                    graphics.fillRect(115, 125 + n * 60, 50, 50);
                                }
                                GameScreen.sprites[46].drawFrame(graphics, i + 6, 140, 150 + n * 60, 0);
                                if (i == Constants.LEVEL_ORDER[GameScreen.level]) {
                                    graphics.setColor(3240065);
                                    graphics.fillRect(224, 111, 112, 112);
                                    // (blinkCounter & 0x8) < 4 holds when bit 3 is clear, so the
                                    // highlight alternates every 8 counts: 0–7 on, 8–15 off. A
                                    // blinkCounter of 0 keeps it on.
                                    if (GameScreen.counters[Constants.LEVEL_ORDER[i]] > 0 && GameScreen.activeButton != null && GameScreen.activeButton.state == 22 && (GameScreen.blinkCounter == 0 || (GameScreen.blinkCounter & 0x8) < 4)) {
                                        graphics.setColor(-1291847527);
                                    } else {
                                        graphics.setColor(11921848);
                                    }
                                    graphics.fillRect(225, 112, 110, 110);
                                    GameScreen.sprites[46].drawFrame(graphics, Constants.LEVEL_ORDER[GameScreen.level], 280, 167, 0);
                                    GameScreen.sprites[3].placeText(readPage(i + 2144), GameScreen.cursorBase - 40 + 213, 17, 3);
                                    // The font frame is saved and put back, so the level title and
                                    // later text keep the frame they had before.
                                    if (GameScreen.counters[i] == 0) {
                                        final int frame = GameScreen.sprites[3].frame();
                                        try {
                                            GameScreen.sprites[3].setFrame(3);
                                            GameScreen.sprites[3].placeText(readPage(2537), GameScreen.cursorBase - 40 + 213 + 40, 210, 3);
                                            GameScreen.sprites[3].setFrame(frame);
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (GameScreen.level != Constants.LEVEL_ORDER.length - 2) {
                drawDialogLarge(graphics);
            }
            if (GameScreen.level != Constants.LEVEL_ORDER.length - 1) {
                drawDialogSmall(graphics);
            }
            // In boss phase -2, autosaveTimer is kept at 5000 or more.
            if (GameScreen.bossPhase == -2 && GameScreen.autosaveTimer < 5000L) {
                GameScreen.autosaveTimer = 5000L;
            }
            graphics.setClip(0, 0, 426, 320);
            if (GameScreen.bossPhase < 0) {
                if (GameScreen.bossPhase == -1) {
                    if (GameScreen.counters[GameScreen.level] > 0) {
                        // pendingLevel is compared as level × 7 plus a remainder. For example, 17
                        // matches level 2 with remainder 3, which selects page 2076 instead of
                        // 2100.
                        if (GameScreen.level == GameScreen.pendingLevel / 7 && GameScreen.pendingLevel % 7 > 0) {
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
        if (GameScreen.shots != null) {
            for (int j = 0; j < GameScreen.shotCount; ++j) {
                GameScreen.shots[j].renderOverlay(graphics);
            }
        }
        // The boss-phase message toggles every 1000 ms of clockNow.
        if (GameScreen.bossPhase >= 0 && blink(1000L)) {
            drawDialogBox(graphics, 213, 40);
            GameScreen.sprites[2].setAnchor(2);
            GameScreen.sprites[2].layout(readPage(2114), 419, 320);
            GameScreen.sprites[2].drawLayout(graphics, readPage(2114), Sprite.lastLayout, 213, 160, 0, -1, 3);
        }
        GameScreen.confirmed = true;
    }

    private void recordStats() {
        // scores holds five slots per level starting at 17: 17, 18, 19 and 20 store time, moves,
        // lap time and score value. Level 2 uses 27–30. A stored value is replaced only by a lower
        // one.
        if (GameScreen.bestTime < GameScreen.scores[17 + 5 * GameScreen.level]) {
            GameScreen.scores[17 + 5 * GameScreen.level] = GameScreen.bestTime;
        }
        if (GameScreen.bestMoves < GameScreen.scores[18 + 5 * GameScreen.level]) {
            GameScreen.scores[18 + 5 * GameScreen.level] = GameScreen.bestMoves;
        }
        if (GameScreen.bestScoreValue < GameScreen.scores[20 + 5 * GameScreen.level]) {
            GameScreen.scores[20 + 5 * GameScreen.level] = GameScreen.bestScoreValue;
        }
        if (GameScreen.bestLapTime < GameScreen.scores[19 + 5 * GameScreen.level]) {
            GameScreen.scores[19 + 5 * GameScreen.level] = GameScreen.bestLapTime;
        }
        if ((GameScreen.inputMask & 0x80810) != 0x0) {
            if (GameScreen.bestTime < GameScreen.scores[17 + 5 * GameScreen.level]) {
                GameScreen.scores[17 + 5 * GameScreen.level] = GameScreen.bestTime;
            }
            if (GameScreen.bestMoves < GameScreen.scores[18 + 5 * GameScreen.level]) {
                GameScreen.scores[18 + 5 * GameScreen.level] = GameScreen.bestMoves;
            }
            if (GameScreen.bestScoreValue < GameScreen.scores[20 + 5 * GameScreen.level]) {
                GameScreen.scores[20 + 5 * GameScreen.level] = GameScreen.bestScoreValue;
            }
            if (GameScreen.bestLapTime < GameScreen.scores[19 + 5 * GameScreen.level]) {
                GameScreen.scores[19 + 5 * GameScreen.level] = GameScreen.bestLapTime;
            }
            onLevelCompleted();
            resetSessionStats();
        }
    }

    /**
     * Timing is measured from stateStartTime. Between 1 s and 21 s, each call moves 1000 from
     * timeLeft into 10 points and keeps channel 10 active.
     */
    private void updateTimer() {
        final long n;
        if ((n = System.currentTimeMillis() - GameScreen.stateStartTime) > 1000L && n <= 21000L) {
            int n2 = (int) n;
            if (n2 > 100) {
                n2 = 100;
            }
            if (n2 > 0) {
                if (GameScreen.timeLeft - 1000 >= 0L) {
                    if (!InputHandler.isActive(10)) {
                        InputHandler.activate(10, -1);
                    }
                    GameScreen.timeLeft -= 1000;
                    addScore(10L);
                    GameScreen.repaintFlags |= 0x3E;
                } else {
                    // Any remainder under 1000 is paid at 10 points per 100, so 750 gives 70.
                    addScore((int) (GameScreen.timeLeft / 100L) * 10);
                    GameScreen.timeLeft = 0L;
                }
            } else {
                GameScreen.timeLeft = 0L;
            }
        } else if (n > 21000L) {
            // Past 21 s the rest is paid at 100 points per 10000, so 25000 gives 200.
            addScore(GameScreen.timeLeft / 10000L * 100L);
            GameScreen.timeLeft = 0L;
        }
        // A key in 0x80810 first pays the remaining time at 10 per 1000 (4500 gives 40). A key
        // pressed once the time is zero completes the level, or moves to state 21 when paused or
        // when frameCounter % 7 is 6 (except at 34).
        if ((GameScreen.inputMask & 0x80810) != 0x0) {
            if (GameScreen.timeLeft > 0L) {
                addScore((int) (GameScreen.timeLeft / 1000L) * 10);
                GameScreen.timeLeft = 0L;
            } else if (!GameScreen.paused && (GameScreen.frameCounter == 34 || GameScreen.frameCounter % 7 != 6)) {
                onLevelCompleted();
            } else {
                setState(21);
            }
        }
        // Channel 10 runs only while time remains.
        if (GameScreen.timeLeft <= 0L && InputHandler.isActive(10)) {
            InputHandler.stopAll();
        }
    }

    /**
     * Slot 9 is set to null before loading because loadSprite fills only empty slots. Without
     * that, the old sprite would stay. Clearing images on sprites 2 and 3 before setFrame happens
     * in every branch.
     */
    private static void setMode(int state) {
        if (state == 10) {
            GameScreen.hasSubMenu = false;
            GameScreen.sprites[2].images = null;
            GameScreen.sprites[2].setFrame(2);
            GameScreen.sprites[3].images = null;
            GameScreen.sprites[3].setFrame(2);
            loadResource("/11");
            GameScreen.sprites[9] = null;
            loadSprite(9, 34);
            GameScreen.sprites[9].setFrame(2);
            closeResource();
            System.gc();
            return;
        }
        // State 8 sets frame 8 only on sprites 2 and 9; sprite 3 uses frame 2, as in state 10.
        if (state == 8) {
            GameScreen.hasSubMenu = false;
            GameScreen.sprites[2].images = null;
            GameScreen.sprites[2].setFrame(8);
            GameScreen.sprites[3].images = null;
            GameScreen.sprites[3].setFrame(2);
            loadResource("/11");
            GameScreen.sprites[9] = null;
            loadSprite(9, 34);
            GameScreen.sprites[9].setFrame(state);
            closeResource();
            System.gc();
            return;
        }
        GameScreen.hasSubMenu = true;
        GameScreen.sprites[2].images = null;
        GameScreen.sprites[2].setFrame(state);
        GameScreen.sprites[3].images = null;
        GameScreen.sprites[3].setFrame(state);
        loadResource("/11");
        GameScreen.sprites[9] = null;
        loadSprite(9, 34);
        GameScreen.sprites[9].setFrame(state);
        closeResource();
        System.gc();
    }

    private static void loadBackground(final int n) {
        // A reload is skipped only when an image exists and either n matches bgIndex or n is 7 or
        // more. An index of 7 or more reuses whatever image is loaded.
        if ((GameScreen.bgIndex == n || n >= 7) && GameScreen.arrow != null) {
            return;
        }
        loadResource("/8");
        GameScreen.arrow = null;
        byte[] array;
        GameScreen.arrow = Image.createImage(array = readData(n + 0), 0, array.length);
        closeResource();
        System.gc();
        GameScreen.bgIndex = (byte) n;
    }

    /**
     * This is one shared flag and stamp. Calls with different periods all toggle the same state.
     */
    private static boolean blink(final long n) {
        if (GameScreen.clockNow - GameScreen.blinkStamp >= n) {
            GameScreen.blinkOn = !GameScreen.blinkOn;
            GameScreen.blinkStamp = GameScreen.clockNow;
        }
        return GameScreen.blinkOn;
    }

    /**
     * Slots are nulled up to each count before the arrays are dropped, and the counts are then
     * zeroed. sparks must hold at least 150 entries.
     */
    private static void releaseLevel() {
        for (int i = 0; i < 4; ++i) {
            GameScreen.actors[i] = null;
        }
        if (GameScreen.enemies != null) {
            for (int j = 0; j < GameScreen.enemyCount; ++j) {
                GameScreen.enemies[j] = null;
            }
            GameScreen.enemies = null;
        }
        if (GameScreen.actors2 != null) {
            for (int l = 0; l < GameScreen.actorCount; ++l) {
                GameScreen.actors2[l] = null;
            }
            GameScreen.actors2 = null;
        }
        if (GameScreen.bullets != null) {
            for (int n = 0; n < GameScreen.itemCount; ++n) {
                GameScreen.bullets[n] = null;
            }
            GameScreen.bullets = null;
        }
        GameScreen.itemCount = 0;
        if (GameScreen.sparks != null) {
            for (int n2 = 0; n2 < 150; ++n2) {
                GameScreen.sparks[n2] = null;
            }
            GameScreen.sparks = null;
        }
        GameScreen.sparkCount = 0;
        for (int n3 = 0; n3 < GameScreen.bossTimer; ++n3) {
            GameScreen.bubbles[n3] = null;
        }
        GameScreen.bubbles = null;
        GameScreen.bossTimer = 0;
        if (GameScreen.explosions != null) {
            for (int n4 = 0; n4 < GameScreen.giftCount; ++n4) {
                GameScreen.explosions[n4] = null;
            }
            GameScreen.explosions = null;
        }
        // GameObject.shared and the label arrays are cleared only when listE exists.
        if (GameScreen.listE != null) {
            for (int n5 = 0; n5 < GameScreen.listECount; ++n5) {
                GameScreen.listE[n5] = null;
            }
            GameScreen.listE = null;
            GameObject.shared = null;
            GameScreen.labels = null;
            GameScreen.msgTimers = null;
            GameScreen.offsets = null;
            GameScreen.widths = null;
            GameScreen.heights = null;
            GameScreen.alphas = null;
        }
        if (GameScreen.shots != null) {
            for (int n6 = 0; n6 < GameScreen.shotCount; ++n6) {
                GameScreen.shots[n6] = null;
            }
            GameScreen.shots = null;
        }
        GameScreen.enemyCount = 0;
        GameScreen.giftCount = 0;
        GameScreen.listECount = 0;
        GameScreen.shotCount = 0;
        GameScreen.effects = null;
        GameScreen.actorCount2 = 0;
    }

    private static void releaseSprites() {
        GameScreen.sprites[47] = null;
        GameScreen.sprites[46] = null;
    }

    private static void releaseSounds() {
        // Clips are stopped before their references are cleared.
        InputHandler.stopAll();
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
        loadResource("/3");
        for (int i = 0; i < 11; ++i) {
            byte[] array;
            InputHandler.load(array = readData(i), i, false);
            System.gc();
        }
        closeResource();
        System.gc();
    }

    /**
     * n2 is drawn as a fraction of 14 over 220 px, capped: 7 gives 110.
     */
    private static void drawProgress(final Graphics graphics, final int n, final int n2, final int n3) {
        int width;
        if ((width = n2 * 220 / 14) > 220) {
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
    private static void drawLabels(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        GameScreen.sprites[2].reset();
        int n5 = 0;
        short[] layout = null;
        if (n3 >= 0) {
            n5 = (n5 += GameScreen.sprites[2].lineHeight()) + 10;
        }
        if (n4 >= 0) {
            n5 += ((layout = GameScreen.sprites[2].layout(readPage(n4), 416, 320))[0] + 1) * (GameScreen.sprites[2].lineHeight() + GameScreen.sprites[2].spacing());
        }
        int n6 = 98 - (n5 >> 1) + 5;
        if (n3 >= 0) {
            GameScreen.sprites[2].drawText(graphics, readPage(n3), 213, n6, 17);
            n6 += GameScreen.sprites[2].lineHeight() + 10;
        }
        if (n4 >= 0) {
            GameScreen.sprites[2].drawLayout(graphics, readPage(n4), layout, 213, n6, 0, -1, 17);
        }
    }

    /**
     * Loads only into an empty slot, reading entry n2 of the resource that is currently open. It
     * must be called between loadResource and closeResource.
     */
    static void loadSprite(final int n, final int n2) {
        if (GameScreen.sprites[n] == null) {
            GameScreen.sprites[n] = new Sprite();
            GameScreen.sprites[n].load(GameScreen.readData(n2), 0);
            // Id 19 appears in both lists. This first branch takes it, so it is never marked
            // repeatable.
            if (n == 78 || n == 64 || n == 18 || n == 13 || n == 63 || n == 67 || n == 19) {
                for (int i = 0; i < GameScreen.sprites[n].frameCount; ++i) {
                    GameScreen.sprites[n].addFrame(i, 0, -1, -1);
                }
                if (n != 80) {
                    GameScreen.sprites[n].finish();
                }
            } else if (n == 48 || n == 56 || n == 16 || n == 79 || n == 46 || n == 47 || n == 72 || n == 54 || n == 76 || n == 80 || n == 68 || n == 2 || n == 3 || n == 65 || n == 19 || n == 86 || n == 82 || n == 11 || n == 98 || n == 99 || n == 61 || n == 17 || n == 71 || n == 57 || n == 9 || n == 100) {
                GameScreen.sprites[n].repeatable = true;
            }
        }
    }

    private static Sprite createSprite(final int n, final int n2, final boolean b, final boolean b2, final boolean b3) {
        final Sprite sprite = new Sprite();
        sprite.load(readData(n), 0);
        int n3 = 0;
        for (int i = 0; i < sprite.frameCount; ++i) {
            n3 |= 1 << i;
        }
        for (int j = 0; n3 >> j != 0; ++j) {
            if ((n3 >> j & 0x1) != 0x0) {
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
        ++GameScreen.stackDepth;
        GameScreen.savedScreens[GameScreen.stackDepth] = GameScreen.gameState;
        GameScreen.savedMenus[GameScreen.stackDepth] = GameScreen.currentMenu;
        GameScreen.savedPages[GameScreen.stackDepth] = GameScreen.currentPage2;
        GameScreen.chapter = 0;
        GameScreen.autosaveTimer = 0L;
        // When input is not ready, chapter and autosaveTimer start at 5000 instead of 0.
        if (!GameScreen.inputReady) {
            GameScreen.chapter = 5000;
            GameScreen.autosaveTimer = 5000L;
        }
        GameScreen.fadeTimer = 8;
        GameScreen.scrollStep = 0;
    }

    private static void popScreen() {
        // A saved state of 14 is restored without reselecting its menu.
        if (GameScreen.savedScreens[GameScreen.stackDepth] != 14) {
            selectMenu(GameScreen.savedMenus[GameScreen.stackDepth], GameScreen.savedPages[GameScreen.stackDepth]);
        }
        setState(GameScreen.savedScreens[GameScreen.stackDepth]);
        --GameScreen.stackDepth;
        GameScreen.chapter = 0;
        GameScreen.autosaveTimer = 0L;
        GameScreen.clipFlags = -1;
        GameScreen.repaintFlags = GameScreen.savedFlags;
        GameScreen.repaintFlags |= 0x1C00;
        // Returning to the credits or main menu clears inputReady. The next block then applies the
        // 5000 values and sets it true again, so inputReady is always true after a pop.
        if (GameScreen.currentMenu == GameScreen.creditsMenu || GameScreen.currentMenu == GameScreen.mainMenu) {
            GameScreen.inputReady = false;
        }
        if (!GameScreen.inputReady) {
            GameScreen.chapter = 5000;
            GameScreen.autosaveTimer = 5000L;
            GameScreen.inputReady = true;
        }
    }

    /**
     * Leaves the stack empty at depth -1 and clears all 8 saved menus.
     */
    private static void clearStack() {
        GameScreen.stackDepth = -1;
        GameScreen.chapter = 0;
        GameScreen.autosaveTimer = 0L;
        for (int i = 0; i < 8; ++i) {
            GameScreen.savedMenus[i] = null;
            GameScreen.savedPages[i] = 0;
        }
    }

    private static void openMenu(final int[] array) {
        resetEntries();
        // The main and game-over menus replace the stack top without pushing; all other menus push
        // so popScreen can return.
        if (array == GameScreen.mainMenu || array == GameScreen.gameOverMenuIdx) {
            GameScreen.chapter = 0;
            GameScreen.autosaveTimer = 0L;
        } else {
            pushScreen();
        }
        // Scroll menus other than helpMenu2 open at page 2; all other menus open at page 1.
        if (isScrollMenu(array) && array != GameScreen.helpMenu2) {
            selectMenu(array, 2);
        } else {
            selectMenu(array, 1);
        }
        if (!GameScreen.inputReady) {
            GameScreen.chapter = 5000;
            GameScreen.autosaveTimer = 5000L;
        }
    }

}
