import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Updatable, Runnable {
    private static String version = "x.x.x";
    private static boolean running = true;
    private static int effectLevel = 0;
    private static int coins;
    private static byte[] buffer;
    private static boolean[] collected;
    private static boolean[] blockedSlots;
    static int frameCounter;
    static Player[] actors;
    static Sprite[] sprites;
    private static Sprite[] fonts;
    static long frameTime;
    static Actor[] enemies;
    static int enemyCount;
    private static byte ammo;
    static byte mode;
    private static long startTime2;
    private static long timeLeft;
    private static int keyHoldCounter;
    static byte comboLevel;
    private static byte goldStep;
    private static int repaintFlags;
    private static int[] buffer2;
    private static long[] scores;
    private static int dropCount;
    private static short[][] mapTiles;
    private static short[][] rawMap;
    private static short[][][] layers;
    private static short[][][] overlayLayers;
    static short[][] baseTiles;
    static Block[] objects;
    static int objectCount;
    private static boolean bossActive;
    private static int dialogIndex;
    private static int lastMapX;
    private static int lastMapY;
    private static int mapState;
    private static int mapWidth;
    static int mapHeight;
    private static int layerCountA;
    private static int layerCountB;
    private static int[] heights2;
    private static Effect[] bullets;
    private static int itemCount;
    private static int particleTimer;
    private static Effect[] sparks;
    private static int sparkCount;
    static long frameTime2;
    private static boolean keyPressed;
    private static Effect[] bubbles;
    private static int bossTimer;
    private static Effect[] explosions;
    private static int giftCount;
    private static int aliveCount;
    private static Effect[] listE;
    private static int listECount;
    private static String[] labels;
    private static int[] msgTimers;
    private static int[] msgX;
    private static int[] msgY;
    private static int[] heights;
    private static int[] alphas;
    private static int menuIndex2;
    private static int menuScroll;
    static int musicTrack;
    private static Effect[] shots;
    private static int shotCount;
    static int level;
    static int[][] cardStats;

    /**
     * Builds a 20-row map from random three-row bands of resource 39. Any failure, including a
     * resource shorter than its header claims, leaves mapTiles null.
     */
    private static void loadMapData() {
        // Each mode gets its own value pool. At the end, type-20 objects draw their values[0] from
        // it at random.
        switch (mode) {
            case 3:
                heights2 = new int[]{25, 2, 3, 4, 5, 6, 8, 9, 10, 12, 13, 14, 15, 17, 18, 19, 21, 22, 23, 24, 25, 25, 17, 17, 17, 17, 8, 8, 8};
                break;
            case 6:
            case 1:
                heights2 = new int[]{1, 2, 3, 4, 5, 6, 8, 9, 10, 12, 13, 14, 15, 17, 18, 19, 21, 22, 23, 24, 1, 1, 6, 6, 6, 6, 6, 6, 17, 17, 17, 17, 8, 8, 8};
                break;
            case 8:
                heights2 = new int[]{9, 9, 4, 4, 4, 9, 9, 2, 3, 9, 9, 5, 6, 6, 6, 9, 9, 11, 12, 17, 19, 21, 22, 23, 24, 11, 9, 9};
                break;
            default:
                heights2 = new int[]{1, 2, 3, 4, 5, 6, 8, 9, 10, 12, 13, 14, 15, 17, 18, 19, 21, 22, 23, 24, 1, 1, 6, 6, 6, 6, 6, 6, 17, 17, 17, 17, 8, 8, 8};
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
            layers = (short[][][]) null;
            overlayLayers = (short[][][]) null;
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
                            if (mapTiles[j][i] != 0) {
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
                if (objects[i] != null && objects[i].types[0] == 20) {
                    objects[i].values[0] = heights2[randomInt(heights2.length)];
                }
            }
        } catch (Exception e) {
            mapTiles = (short[][]) null;
        }
    }

    /**
     * Same 20-row layout as loadMapData. Two rows of resource 41 frame one band of resource 40.
     */
    private static void loadMapDataAlt() {
        heights2 = new int[]{2, 3, 6, 12, 13, 14, 17, 18, 19, 21, 4, 5, 22, 23, 24, 11, 4, 5, 22, 23, 24, 11, 4, 5, 22, 23, 24, 11};
        try {
            layers = (short[][][]) null;
            overlayLayers = (short[][][]) null;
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
                    if (mapTiles[j][i] != 0) {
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
                    if (mapTiles[j][i] != 0) {
                        lastMapX++;
                    }
                }
            }
            mapHeight = 20;
            spawnFromGrid(mapTiles, baseTiles, 0);
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] != null && objects[i].types[0] == 20) {
                    objects[i].values[0] = heights2[randomInt(heights2.length)];
                }
            }
        } catch (Exception e) {
            mapTiles = (short[][]) null;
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
        Effect g2 = new Effect((byte) 1, x, y, new int[]{0, 0, 0}, type);
        bullets[itemCount] = g2;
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
     * At most 20 bubbles; bossTimer is their count. Positions are 8.8 fixed point.
     */
    static void spawnBubble(int dir, int layer) {
        if (bossTimer >= 20) {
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
        actors[0].acting = true;
        actors[0].actionTimer = -3;
        if (dir == 0) {
            // 1280 is 5 pixels in 8.8 fixed point.
            y -= 1280;
        }
        Effect f = new Effect((byte) 4, bubbleX, y + layer, new int[]{dir}, (short) -1);
        bubbles[bossTimer++] = f;
    }

    private static void updateBubbles() {
        for (int i = 0; i < bossTimer; i++) {
            bubbles[i].updateBubble();
            if (bubbles[i].life == 0) {
                bossTimer--;
                bubbles[i] = bubbles[bossTimer];
                bubbles[bossTimer] = null;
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
        // frameCounter is split into groups of 7 mapped to 4 slots each: (f / 7) * 4 + (f % 7) /
        // 2. Example: f = 10 gives 4 + 1 = 5. Results of 28 or more drop by 12.
        int i = (frameCounter / 7) << 2;
        int i2 = (frameCounter - ((frameCounter / 7) * 7)) / 2;
        int i3 = i + i2;
        int myGift = i3;
        if (i3 >= 28) {
            myGift = i3 - 12;
        }
        System.out.println(new StringBuffer().append("myGift: ").append(myGift).toString());
        if (giftType > 51 && blockedSlots[myGift]) {
            return -1;
        }
        if (giftType == 51 && collected[frameCounter]) {
            return -1;
        }
        int finalType = 0;
        int b2 = 0;
        if (boosted) {
            b2 = 1;
        }
        // Ammo still in flight counts toward the cap of 99. Once the total reaches 99, a type-1
        // gift becomes type 7, matching collectGift's cap.
        if (giftType == 1) {
            int count = ammo;
            for (int i4 = 0; i4 < giftCount; i4++) {
                if (explosions[i4].params[0] == 1) {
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
            Effect w = new Effect((byte) 2, x + (vx << 8), y + (vy << 8), new int[]{finalType, b2}, (short) 18);
            explosions[giftCount++] = w;
            coins++;
        } else if (giftType >= 51) {
            finalType = giftType;
            Effect w2 = new Effect((byte) 2, x, y, new int[]{finalType, b2}, (short) 19);
            explosions[giftCount++] = w2;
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
            explosions[i].updateGift();
            if (explosions[i].params[9] == 0) {
                if ((explosions[i].y >> 8) < (43 - explosions[i].params[6])) {
                    giftCount--;
                    explosions[i] = explosions[giftCount];
                    explosions[giftCount] = null;
                    i--;
                } else if (actors[2] != null && (actors[2].flags & 0x20) == 0 && explosions[i].touches(actors[2])) {
                    collectGift(i, actors[2]);
                    // collectGift swap-removes entry i, so the index steps back to visit the moved
                    // entry.
                    i--;
                }
            } else if ((explosions[i].y >> 8) > ((300 - explosions[i].params[6]) + 72)) {
                giftCount--;
                explosions[i] = explosions[giftCount];
                explosions[giftCount] = null;
                i--;
            } else if ((actors[0].flags & 0x20) == 0 && explosions[i].touches(actors[0]) && explosions[i].y < 81920) {
                collectGift(i, actors[0]);
                i--;
            }
        }
    }

    /**
     * Applies a gift's effect, then swap-removes explosions[index]. Callers iterating the list
     * must step their index back.
     */
    private static void collectGift(int index, Player p) {
        int giftType = explosions[index].params[0];
        if (giftType >= 51) {
            showMessageById(giftType + 2162, cardStats[level][3], 1, true, p);
        } else {
            switch (giftType) {
                case 7:
                    try {
                        int points;
                        if (mode != 9 && mode != 10) {
                            points = 500;
                        } else {
                            points = 500 * (frameCounter + 1);
                        }
                        showMessage(applyAffix(formatTimeLeft((long) points)), cardStats[level][3], 5, true, p);
                        break;
                    } catch (Exception e) {
                        break;
                    }
                default:
                    // Text ids for types 1..25 start at 2119.
                    showMessageById((giftType + 2119) - 1, cardStats[level][3], 5, true, p);
                    break;
            }
            addScore(300L);
        }
        coins--;
        switch (giftType) {
            case 1:
                if (ammo < 99) {
                    ammo++;
                    repaintFlags |= 2;
                    break;
                }
                break;
            case 2:
                // 512 is 2 pixels per step in 8.8 fixed point. effectLevel tracks the net number
                // of speed-ups minus slow-downs.
                for (int i = 0; i < enemyCount; i++) {
                    enemies[i].speed += 512;
                    enemies[i].updateSpeed();
                }
                effectLevel++;
                break;
            case 3:
                for (int i2 = 0; i2 < enemyCount; i2++) {
                    enemies[i2].speed -= 512;
                    enemies[i2].updateSpeed();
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
                for (int i3 = 0; i3 < enemyCount; i3++) {
                    if (enemies[i3].alive) {
                        enemies[i3].kill();
                    }
                }
                spawnParticles(keyHoldCounter, false, 1);
                break;
            case 7:
                if (mode == 9 || mode == 10) {
                    addScore((frameCounter + 1) * 500);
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
                for (int i4 = 0; i4 < enemyCount; i4++) {
                    if (enemies[i4].status == 0) {
                        enemies[i4].addStatus(128);
                    }
                }
                break;
            case 13:
                // Only fires when the first enemy is deeper than 2048.
                if (enemyCount > 0 && enemies[0].depth > 2048) {
                    for (int i5 = 0; i5 < enemyCount; i5++) {
                        if (enemies[i5].alive) {
                            enemies[i5].kill();
                        }
                    }
                    spawnParticles(2, true, enemyCount);
                    break;
                }
                break;
            case 14:
                for (int i6 = 0; i6 < enemyCount; i6++) {
                    if (enemies[i6].status == 0) {
                        enemies[i6].addStatus(256);
                    }
                }
                break;
            case 15:
                addToSlots(15);
                break;
            case 17:
                for (int i7 = 0; i7 < enemyCount; i7++) {
                    enemies[i7].addStatus(1);
                }
                break;
            case 18:
                for (int i8 = 0; i8 < enemyCount; i8++) {
                    enemies[i8].addStatus(2);
                }
                break;
            case 19:
                for (int i9 = 0; i9 < enemyCount; i9++) {
                    enemies[i9].addStatus(4);
                }
                break;
            case 20:
                addToSlots(20);
                break;
            case 21:
                for (int i10 = 0; i10 < enemyCount; i10++) {
                    enemies[i10].addStatus(64);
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
                dialogIndex = explosions[index].params[0] - 51;
                addScore(1500L);
                break;
        }
        // Swap-remove, so gift order is not preserved.
        giftCount--;
        explosions[index] = explosions[giftCount];
        explosions[giftCount] = null;
        dropCount++;
    }

    private static void drawGifts(Graphics g) {
        // Gifts are clipped to the play area, and the full 426x320 clip is restored afterwards.
        g.setClip(98, 43, 230, 259);
        for (int i = 0; i < giftCount; i++) {
            explosions[i].drawGift(g);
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
     * wait in the labels/msg* arrays.
     */
    private static void showMessage(String text, int display, int duration, boolean clearOld, Player source) {
        if (listECount > 0) {
            for (int j = 0; j < listECount; j++) {
                if (Effect.messageTexts[j].equals(text)) {
                    return;
                }
            }
            // While messages are showing, one with a duration above musicTrack is dropped.
            if (duration > musicTrack) {
                return;
            }
            // Purges entries whose params[5] is 0. params[0] is rewritten so each entry's slot
            // index matches Effect.messageTexts.
            for (int i = 0; i < listECount; i++) {
                if (listE[i].params[5] == 0) {
                    listECount--;
                    listE[i] = listE[listECount];
                    listE[i].params[0] = i;
                    Effect.messageTexts[i] = Effect.messageTexts[listECount];
                    listE[listECount] = null;
                    Effect.messageTexts[listECount] = null;
                    i--;
                }
            }
            musicTrack = duration;
            // Lets the new message appear at once instead of waiting for the spacing timer.
            menuScroll = 10;
        }
        if (listECount < 5) {
            for (int i2 = 0; i2 < listECount; i2++) {
                if (Effect.messageTexts[i2] == text) {
                    return;
                }
            }
            // menuScroll spaces spawns at least 10 updates apart. Messages arriving sooner are
            // queued.
            if (menuScroll >= 10) {
                Effect.messageTexts[listECount] = text;
                int yy = source.y + 18176;
                int dir = -1;
                if (source == actors[0]) {
                    yy = (source.y - 2560) - 18176;
                    dir = 1;
                }
                // Direct spawns use a fixed x of 213 px (54528). Queued ones keep the source's x.
                Effect t = new Effect((byte) 3, 54528, yy, new int[]{listECount, display, 0, dir}, (short) -1);
                listE[listECount] = t;
                listECount++;
                menuScroll = 0;
            } else if (menuIndex2 < 5) {
                labels[menuIndex2] = text;
                msgTimers[menuIndex2] = display;
                msgX[menuIndex2] = 0;
                // msgY holds the source's x; updateNotices passes it back as the x coordinate.
                msgY[menuIndex2] = source.x;
                if (source == actors[0]) {
                    heights[menuIndex2] = (source.y - 2560) - 18176;
                    alphas[menuIndex2] = 1;
                } else {
                    heights[menuIndex2] = source.y + 18176;
                    alphas[menuIndex2] = -1;
                }
                menuIndex2++;
            }
        } else {
            // With 5 on screen, the message is dropped and musicTrack is set to 7.
            musicTrack = 7;
        }
    }

    private static void updateNotices() {
        // Releases the oldest queued message, first in first out, once the spacing timer allows
        // and a slot is free.
        if (++menuScroll >= 10 && menuIndex2 > 0 && listECount < 5) {
            Effect.messageTexts[listECount] = labels[0];
            Effect i = new Effect((byte) 3, msgY[0], heights[0], new int[]{listECount, msgTimers[0], msgX[0], alphas[0]}, (short) -1);
            listE[listECount] = i;
            listECount++;
            menuScroll = 0;
            menuIndex2--;
            for (int i2 = 0; i2 < menuIndex2; i2++) {
                labels[i2] = labels[i2 + 1];
                msgTimers[i2] = msgTimers[i2 + 1];
                msgX[i2] = msgX[i2 + 1];
                msgY[i2] = msgY[i2 + 1];
                heights[i2] = heights[i2 + 1];
                alphas[i2] = alphas[i2 + 1];
            }
            labels[menuIndex2] = null;
            msgTimers[menuIndex2] = 0;
            msgX[menuIndex2] = 0;
        }
        // Expired messages are swap-removed, and their slot index is rewritten to stay in line
        // with Effect.messageTexts.
        for (int i3 = 0; i3 < listECount; i3++) {
            listE[i3].updateMessage();
            if (listE[i3].life == 0) {
                listECount--;
                listE[i3] = listE[listECount];
                listE[i3].params[0] = i3;
                Effect.messageTexts[i3] = Effect.messageTexts[listECount];
                listE[listECount] = null;
                Effect.messageTexts[listECount] = null;
                i3--;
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
            if (frameCounter >= 0) {
                if (type == -2) {
                    // Type -2 takes its facing from the current level's card stats.
                    facing = cardStats[level][8];
                }
                Effect n = new Effect((byte) 6, x2, y2, new int[]{0, 0, facing, 2}, (short) 64);
                shots[shotCount] = n;
                shotCount++;
                n.setState((byte) 0);
            }
        }
    }
}
