import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Updatable, Runnable {
    private static String version = "x.x.x";
    private static boolean firstLaunch = true;
    private static long lastScrollTime = 0L;
    private static long startTime;
    private static Camera camera;
    static boolean paused;
    private static int currentPage;
    static Player[] actors;
    static Sprite[] sprites;
    private static Sprite overlaySprite;
    static long frameTime;
    static Actor[] enemies;
    static Actor[] actors2;
    static int enemyCount;
    static int actorCount;
    static byte mode;
    private static boolean dirty;
    private static long timestamp;
    private static boolean ready;
    private static byte lastLevelState;
    static byte playerCount;
    static byte comboLevel;
    private static int prevKeyFlags;
    private static int releasedKeys;
    private static int pressedKeys;
    static int keyFlags;
    private static int keysCleared;
    private static InputStream resourceStream;
    static Image bufferImage;
    private static int repaintFlags;
    private static int fadeAlpha;
    static int frameCounter;
    private static boolean aborted;
    private static int[] columnX;
    private static int[] columnY;
    private static int[] cachedSizes;
    private static int[] gridX;
    private static int[] gridY;
    private static int[] offsets3;
    private static long[] scores;
    private static int roundPoints;
    private static long roundTime;
    static int roundHits;
    static int roundCatches;
    private static int escapedCount;
    private static long totalTime;
    private static int totalPoints;
    private static int totalHits;
    private static long pausedTime;
    static long frameDelta2;
    static long clockNow;
    private static long lastFrameStart;
    private static long segmentStart;
    private static boolean frameDone;
    private static boolean saveRequested;
    private static int comboTimer;
    private static int lastSelected;
    private static int pendingArg;
    private static int actionDelay;
    private static boolean paused3;
    static int[] chainTable;
    static boolean gameOverFlag;
    private static boolean autoFire;
    private static boolean musicOn;
    static long timeLimitMs;
    static long idleTime;
    private static int frameLimit;
    static short bonusTimer;
    static Block[] objects;
    private static int lastMapY;
    private static int fireKey;
    private static int savedFlags;
    static int cooldown;
    private static boolean hitToggle;
    static int[] hitTable;
    static int gameState;
    static int maxEnemies;
    static int startEnemies;
    static int level;
    private static long blinkStamp;
    private static int achievementCounter;
    private static int[][] iconRects;
    static int[][] cardStats;
    private static int[] currentMenu;
    private static int currentPage2;
    private static int alertLevel;
    private static int drawX;
    private static boolean confirmed;
    private static boolean listDrawn;
    private static int menuState;
    private static int exitFlag;
    private static Vector[] buttonGroups;
    private static int entryCount;
    private static byte[] occupiedSlots;
    private static int pointerX;
    private static int pointerY;
    private static int dragX;
    private static int dragY;
    private static int pointerEvent;
    private static int blinkCounter;
    private static int activeIndex;
    private static int lastIndex;
    private static Button activeButton;
    private static int activeButtonId;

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
        totalTime = 0L;
        totalPoints = 0;
        totalHits = 0;
        pausedTime = 0L;
    }

    private static void accumulateStats() {
        scores[13] += (long) roundPoints;
        // time is rounded up to whole seconds
        scores[2] += (roundTime + 999L) / 1000L * 1000L;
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
        // Mode 9 keeps running totals, and paused time grows only while paused is set.
        if (mode == 9) {
            totalTime += (roundTime + 999L) / 1000L * 1000L;
            totalPoints += roundPoints;
            totalHits += roundHits;
            if (paused) {
                pausedTime += (roundTime + 999L) / 1000L * 1000L;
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
        occupiedSlots = new byte[27];
        for (int j = 0; j < 27; j++) {
            occupiedSlots[j] = 0;
        }
        // -1 means no entry or index is selected.
        lastIndex = -1;
        entryCount = -1;
        activeIndex = -1;
    }

    public final void run() {
        setState(0);
        while (!saveRequested) {

            // Elapsed time since the last frame start. If the clock went backwards, the blink and
            // scroll stamps restart from now.
            clockNow = (frameDelta2 = System.currentTimeMillis()) - lastFrameStart;
            if (clockNow < 0) {
                blinkStamp = frameDelta2;
                lastScrollTime = frameDelta2;
            }
            // Each step advances at most 50 ms. A 120 ms stall counts as 50, and a backward jump
            // also counts as 50.
            if (clockNow > 50L || clockNow < 0) clockNow = 50L;
            lastFrameStart = frameDelta2;
            // While paused3 is set (by pauseGame, cleared by showNotify), only key polling runs.
            // No frame is stepped or painted.
            if (paused3) {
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
                            this.keyReleased(activeButton.id);
                        }
                        Button.focusedIndex = -1;
                        activeIndex = -1;
                        activeButtonId = 0;
                    } else {
                        confirmed = false;
                        // This assignment replaces any other pending repaint bits with 0x4000
                        // alone.
                        repaintFlags = 0x4000;
                    }
                } else if (pointerEvent != 0) {
                    confirmed = false;
                    repaintFlags = 0x4000;
                    // Groups are scanned from 2 down to 0 and entries from last to first, so the
                    // highest group and the latest entry win. The first hit ends the scan.
                    for (int l = 2; l >= 0; --l) {
                        for (int j = buttonGroups[l].size() - 1; j >= 0; --j) {
                            Button button;
                            if ((button = getEntry(l, j)) != null) {
                                if ((pointerEvent & 5) != 0 && button.contains(pointerX, pointerY)) {
                                    // Moving onto a different group-1 button resets key state
                                    // first, so the earlier button's key is not left held.
                                    if (activeButtonId != 0 && activeButtonId != button.id) {
                                        resetKeyState();
                                        activeButtonId = 0;
                                    }
                                    if (l == 1) activeButtonId = button.id;
                                    activeButton = button;
                                    activeIndex = button.index;
                                    this.keyPressed(button.id);

                                    break pointer;
                                }
                                if (pointerEvent == 2 && button.contains(dragX, dragY)) {
                                    if (activeButtonId != 0 && activeButtonId != button.id) {
                                        resetKeyState();
                                        activeButtonId = 0;
                                    }
                                    if (l == 1) activeButtonId = button.id;
                                    activeButton = button;
                                    // A button with an index and a positive holdTime stays active
                                    // for that many frames and is released when blinkCounter
                                    // reaches zero. Otherwise it is released at once.
                                    blinkCounter = button.holdTime;
                                    if (button.index >= 0 && blinkCounter > 0) {
                                        activeIndex = button.index;
                                        break pointer;
                                    }

                                    activeIndex = -1;
                                    Button.focusedIndex = -1;
                                    activeButtonId = 0;
                                    this.keyReleased(button.id);
                                    blinkCounter = 0;

                                    break pointer;
                                }

                            }
                        }
                    }

                    // The pointer hit no button, so focus and the active button are cleared.
                    activeIndex = -1;
                    Button.focusedIndex = -1;
                    activeButtonId = 0;
                    activeButton = null;

                }
            }


            // Edge detection on the key bitmask. With prev 0b0110 and now 0b0011, releasedKeys is
            // 0b0001 (bits newly set) and pressedKeys is 0b0100 (bits that were set and are now
            // clear).
            releasedKeys = ~prevKeyFlags & keyFlags;
            pressedKeys = prevKeyFlags & ~keyFlags;
            prevKeyFlags = keyFlags;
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
                keyFlags &= ~keysCleared;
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
        pendingArg = InputHandler.args[0];
        if (lastSelected == 2 || lastSelected == 1 || lastSelected == fireKey || lastSelected == 7 || lastSelected == 8 || lastSelected == 10) {
            actionDelay = 5;
            InputHandler.clear();
            return;
        }
        lastSelected = -1;
    }

    public final void pauseGame() {
        paused3 = true;
        fadeAlpha = -1;
        repaintFlags |= 0x1c00;
        handleKeyInput();
        resetKeyState();
        switch (gameState) {
            case 3:
                if (isScrollMenu(currentMenu))
                    return;
                break;

            case 14:
                if (canLaunch()) {
                    comboTimer = 2;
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
                    currentPage2 = 2;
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
        fadeAlpha = -1;
        confirmed = false;
        listDrawn = false;
        paused3 = false;
        // Timing restarts from the moment the canvas is shown again.
        segmentStart = System.currentTimeMillis();
    }

    public static void restart() {
        InputHandler.clear();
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
                actors[0].addFlags(4);
                actors[0].animator.play((byte) 0);
                return;

            case 10:
                actors[0].addFlags(2);
                actors[0].weaponAnim.play((byte) 6);
                gameOverFlag = true;
                return;

            case 15:
                actors[0].addFlags(512);
                actors[0].ammo = 6;
                actors[0].jumpAnim.play((byte) 2);
                gameOverFlag = true;
                return;

            case 20:
                actors[0].addFlags(2048);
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
        sprites[68].setFrame(cardStats[level][4]);
        for (int i = 0; i < chainTable.length; i++) {

            g.setColor(iconRects[cardStats[level][4]][0]);
            // Slot i is drawn at frameLimit - 21 * (4 - i), 21 px apart. Slot 0 sits at frameLimit
            // - 84 and slot 4 at frameLimit.
            g.drawRect(frameLimit - 21 * (5 - i - 1), 2, 18, 18);

            g.setColor(iconRects[cardStats[level][4]][1]);
            g.fillRect(frameLimit - 21 * (5 - i - 1) + 1, 3, 17, 17);
            if (chainTable[i] > 0) sprites[17].drawFrame(g, chainTable[i] - 1, frameLimit - 21 * (5 - i - 1) + 9, 10, 0);

        }
        if (idleTime > 0L) {
            // remaining time drawn as a shrinking outline around the first slot
            int i = (int) (((timeLimitMs - idleTime) * 72L) / timeLimitMs);


            // frameLimit is shifted to slot 0's x only for the outline and must be restored by the
            // matching += 84.
            frameLimit -= 84;
            g.setColor(iconRects[cardStats[level][4]][1]);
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
        if (chainTable[0] > 0 && mode != 8) drawSelectableItem(g, 18, 7, 406, 300, 3, 0, 0);
        else {
            removeEntry(2, 18);
            activeButton = null;
        }
    }

    private static void updateEnemies() {

        // scores[3] keeps the most balls seen at once.
        if (enemyCount > scores[3]) scores[3] = enemyCount;

        if (enemies[0] != null) {
            // While frameTime is positive it counts down by the frame time, and sizes are not
            // updated.
            if (frameTime > 0L) frameTime -= clockNow;
            else {
                for (int i = 0; i < enemyCount; i++) {
                    // A ball at the base size 0xc00 with no 0x77 flags keeps its size.
                    if (enemies[i].size != 0xc00 || (enemies[i].flags & 0x77) != 0) {
                        enemies[i].updateSize();
                    }
                }
            }
        }
        maxEnemies = 30;
        // While the player is invulnerable, each bouncing ball lowers the cap of 30 by one.
        if (actors[0].invulnerable) {
            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i].bounces) {
                    maxEnemies--;
                }
            }
        }

        for (int i = 0; i < enemyCount; i++) {
            for (int j = 0; j < 4; j++) {
                enemies[i].touched[j] = false;
            }
            if (!enemies[i].removed) {
                enemies[i].prepare(i);
                moveActor(enemies[i]);
                enemies[i].lastY = enemies[i].currentY;
                enemies[i].prevX = enemies[i].x;
                enemies[i].prevY = enemies[i].y;
                enemies[i].integrate(i);

                for (int j = 0; j < 2; ++j) {
                    if (enemies[i].touched[j]) {
                        if (actors[j].playerFlag) {
                            if (enemies[i].tryHit(actors[j], (enemies[i].x - actors[j].x << 1) * enemies[i].weight / actors[1].width, false)) {
                                actors[j].hit = true;
                                actors[j].state = 3;
                                actors[j].counter = -1;
                            }
                        } else {
                            hitToggle = !hitToggle;
                            cooldown = hitTable[0];
                            // A ball whose top is below the actor's y reverses vx once while
                            // falling. The bounced flag is cleared again by a normal hit.
                            if (enemies[i].y - enemies[i].radius > actors[j].y) {
                                if (!enemies[i].bounced && enemies[i].vy > 0) {
                                    enemies[i].bounced = true;
                                    enemies[i].vx = -enemies[i].vx;
                                }
                            } else if ((actors[j].flags & 2) != 0 && actors[j].hitTimer <= 0L && playerCount < lastLevelState && (prevKeyFlags & 0x800) == 0) {
                                // the player catches the ball
                                actors[j].hit = true;
                                actors[j].state = -3;
                                actors[j].counter = 1;
                                playerCount++;
                                enemies[i].vx = enemies[i].x - actors[j].x;
                                enemies[i].vy = 0;
                                enemies[i].removed = true;
                                enemies[i].hitPlayer = actors[j];
                            } else {
                                enemies[i].bounced = false;
                                if (enemies[i].tryHit(actors[j], (enemies[i].x - actors[j].x << 1) * enemies[i].weight / actors[j].width, true)) {
                                    if (enemies[i].edgeDamped && Math.abs(enemies[i].x - actors[j].x) > actors[j].width / 4) {
                                        enemies[i].vx = enemies[i].vx / 2;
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
                    if (enemies[i].vy > 0 && enemies[i].y + enemies[i].radius > 76288) {
                        enemies[i].vy = -enemies[i].vy;
                        enemies[i].y = 76288 - enemies[i].radius;
                        comboLevel--;
                        enemies[i].state = 0x3ef;
                    }
                }
                // the ball left the bottom of the field
                if (enemies[i].y - enemies[i].radius > 81920) {
                    if (mode == 5) {
                        enemyCount--;
                        escapedCount++;

                        if (enemyCount > 0) {
                            // Swap-remove: the last ball moves into slot i, and i-- processes it
                            // this frame. Ball order is not kept.
                            enemies[i] = enemies[enemyCount];
                            i--;
                        } else {
                            currentPage++;
                            repaintFlags |= 0x3e;
                        }
                        enemies[enemyCount] = null;
                    } else {
                        enemyCount--;
                        escapedCount++;
                        if (enemyCount > 0) {
                            enemies[i] = enemies[enemyCount];
                            enemies[enemyCount] = null;
                            i--;
                        } else if (lastMapY > 0) {
                            return;
                        } else {
                            return;
                        }
                    }
                }
            }


            if (paused && Math.abs((enemies[i].x >> 8) - camera.centerX()) <= Math.abs(3072 + camera.width()) >> 9 && Math.abs((enemies[i].y >> 8) - camera.centerY()) <= Math.abs(3072 + camera.height()) >> 9) {
                Actor actor = enemies[i];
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
                camera.track(enemies[i], 0xf);


            }


        }

    }


    static void resetEnemyPositions() {
        // Only the first min(enemyCount, startEnemies) balls return to base size 0xc00 and radius
        // 0x600 (12 px and 6 px).
        int count = enemyCount < startEnemies ? enemyCount : startEnemies;
        for (int i = 0; i < count; i++) {
            enemies[i].size = 0xc00;
            enemies[i].radius = 0x600;
        }
    }

    private static void updateDebris() {

        // All slot keys are cleared before any piece moves.
        for (int i = 0; i < actorCount; i++) actors2[i].slotKey = -1;

        for (int i = 0; i < actorCount; i++) {

            if (objects[actors2[i].objectIndex].tier > 6) {
                removeDebris(i);
                // After removal, a piece swapped into i is examined on the next pass.
                if (i < actorCount) --i;
            } else {
                Actor actor;
                // A resting piece that regains weight wakes for one frame without decaying or
                // moving.
                if ((actor = actors2[i]).resting && actor.weight > 0) {
                    actor.resting = false;
                } else {
                    // Weight decays by 10/11 each frame, for example 1000, 909, 826. At 512 or
                    // below the piece comes to rest with zero velocity.
                    actor.weight = actor.weight * 10 / 11;
                    if (actor.weight > 512) actor.stop();
                    else {
                        actor.resting = true;
                        actor.weight = 0;
                        actor.vx = 0;
                        actor.vy = 0;
                    }

                    actor.y += scaleByTime(actor.vy);
                    actor.x += scaleByTime(actor.vx);
                }
                actors2[i].sideHit = -1;
                actors2[i].state = -1;
                actors2[i].slot = i;
                moveActor((actors2[i]));
                actors2[i].prevX = actors2[i].x;
                actors2[i].prevY = actors2[i].y;
            }
        }
    }

    private static void removeDebris(int index) {
        // The particle spawns at the piece's top-left corner, and the piece's object entry is
        // released with it.
        spawnParticle((short) 0x36, 0, 0, actors2[index].x - actors2[index].radius, actors2[index].y - actors2[index].radius);
        objects[actors2[index].objectIndex] = null;
        actors2[index] = null;
        actorCount--;
        // Swap-remove keeps pieces packed in 0..actorCount-1.
        if (index < actorCount) {
            actors2[index] = actors2[actorCount];
            actors2[actorCount] = null;
        }
    }

}
