import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose per-level state is all static, so each call to loadLevel must reset every field a
 * previous level could have left behind.
 */
public final  class GameCanvas extends Canvas implements Updatable, Runnable
{
    private static String version = "x.x.x";

    private static boolean running = true;

    private static int keyStartDelay = 0;

    static int[] stepSizes = {30, 36, 44, 54, 64, 72};

    private static long startTime;

    private static int coins;
    private static byte useChroma;

    private static byte[] buffer;
    private static boolean[] collected;
    private static boolean[] blockedSlots;

    private static Random random;
    private static Camera camera;

    static boolean paused;
    private static int currentPage;
    private static int bestScore;
    static int frameCounter;
    private static int pendingLevel;
    static Player[] actors;
    private static int gameMode;
    static long frameTime;
    static Actor[] enemies;
    static Actor[] actors2;
    static int enemyCount;
    static int actorCount;
    private static byte ammo;
    private static byte difficulty3;
    static byte mode;
    private static boolean paused2;
    private static long startTime2;
    private static long gameClock;
    static boolean levelStarted;
    private static boolean dirty;
    private static long timeLeft;
    private static boolean gameOver;
    static byte playerCount;
    static byte comboLevel;
    private static byte flashTimer;
    private static Image background2;
    private static int cursorY;
    private static int inputMask;
    static int keyFlags;
    static Graphics graphicsContext;
    static Image screenImage;
    private static Graphics mapGraphics;
    private static int lastMapW;
    private static int lastMapH;
    private static int repaintFlags;
    private static int clipFlags;
    private static int cooldownA;
    private static int cursorDelay;
    private static int lastFuel;
    static int levelCount;
    static int baseScroll;
    private static int[] layerFlags;
    private static int[][] doorPos;
    private static int[][] doorState;
    private static int[] buffer2;
    private static int frameScore;
    private static int goldCount;
    private static int energy;
    private static int accumulatedTime;
    private static long elapsedMillis;
    private static int keyState;
    static int bonusKills;
    static int coinsCollected;
    private static int dropCount;
    static int jumpTimer;
    private static int escapedCount;
    static boolean alarmOn;
    private static int maxLevel;
    static int[] chainTable;
    static boolean gameOverFlag;
    private static boolean autoFire;
    private static boolean musicOn;
    static long idleTime;
    private static int frameLimit;
    private static short[][] mapTiles;
    private static short[][][] layers;
    static short bonusTimer;
    private static short[][][] overlayLayers;
    static short[][][] doorLayers;
    static Effect[] effects;
    static int actorCount2;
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
    private static int fireKey;
    private static int savedFlags;
    private static int hintLevel;
    private static int mapWidth;
    static int mapHeight;
    private static int layerCountA;
    private static int layerCountB;
    private static int[] spawnData;
    static Effect[] groups;
    private static int spriteCount;
    private static Image background3;
    static boolean inMenu2;
    static int revealRow;
    private static Effect[] bullets;
    private static Effect[] sparks;
    private static Effect[] bubbles;
    private static Effect[] explosions;
    static boolean ready;
    private static Effect[] listE;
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
    private static int[] spawnParams;
    private static int spawnIndex;
    private static int pendingEvent;
    private static boolean hasHelp;

    private static int achievementCounter;
    static int[][] pathData;

    /**
     * Resets per-level state and builds the level from resource "/14". Modes 3, 8, 1 and 6 use
     * loadMapDataAlt, modes 0 and 5 use loadMapData, and all other modes parse record level + 2
     * here. A parse failure in that branch leaves mapTiles null.
     */
    private static void loadLevel(int level)
    {
        paused = false;
        // Only level 35 in modes 9 and 10 sets paused. The camera is created whenever the level is
        // 35, so it always exists when paused is checked near the end.
        if ((mode == 9 || mode == 10) && level == 35)
        {
            paused = true;
            gameMode = 1;
        }
        if (mode == 9)
        {
            // Raises difficulty3 to at least 3 and copies it to ammo. For example, 1 becomes 3 and
            // 5 stays 5.
            ammo = difficulty3 = (byte)((difficulty3 < 3) ? 3 : difficulty3);
            pendingLevel = frameCounter;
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
        gameClock = startTime2;
        cooldownA = 0;
        active = true;
        bossActive = false;
        dialogIndex = 0;
        running = true;
        keyStartDelay = 0;
        inMenu2 = true;
        revealRow = 0;
        hasHelp = true;
        ready = false;
        alarmOn = false;

        releaseLevel();

        goldCount = energy = frameScore = accumulatedTime = 0;
        elapsedMillis = 0;
        keyState = bonusKills = coinsCollected = dropCount = jumpTimer = escapedCount = comboLevel = flashTimer = 0;
        // Mode 3 with achievementCounter above 1 adds 30 000 ms to the time left. Every other case
        // resets it to 180 000 ms, which is three minutes.
        if (mode == 3 && achievementCounter > 1)
            timeLeft += 5 * 6 * 1000;
        else timeLeft = 3 * 60 * 1000;
        gameOver = false;

        coins = 0;

        frameCounter = level;

        levelCount = 2304;
        baseScroll = 1792;
        if (mode == 9 || mode == 10)
        {
            // Rises by 8 per level. For example, level 8 gives 2304 + 64 = 2368 and 1792 + 64 =
            // 1856.
            levelCount = 2304 + (256 * frameCounter / 32);
            baseScroll = 1792 + (256 * frameCounter / 32);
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
        if (paused)
        {
            currentPage = 0;
            bestScore = 0;
        }
        actors2 = new Actor[10];
        actorCount = 0;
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

        inMenu2 = true;
        revealRow = 0;

        // Dropping the old array before allocating the new one lets its memory be reclaimed first.
        objects = null;
        objects = new Block[1000];
        objectCount = 0;
        mapTiles = null;
        baseTiles = null;
        overlayLayers = null;
        doorLayers = null;
        layerFlags = null;
        doorPos = null;
        doorState = null;
        effects = new Effect[30];
        actorCount2 = 0;

        if (levelNo == 35)
        {
            camera = new Camera(213, 160, 256, 75, 5120, 13312, 34560, 26880);
        }

        loadResource("/" + (14));

        // The graphics table and collision map are kept across levels and reread only when either
        // one is missing.
        if (gfxData == null || collisionMap == null)
        {
            gfxData = null;
            gfxData = readData(0);
            for (int n = 0; n < gfxData.length; n++)
            {
                gfxData[n] = (byte) gfxData[n];
            }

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
            loadMapDataAlt();
        }
        else if (mode == 0 || mode == 5)
        {
            loadMapData();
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
                    layerFlags = new int[4];
                    doorPos = new int[layerCountB][4];
                    doorState = new int[layerCountB][4];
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
                        if (params[eventPtr] == 20 || params[eventPtr] == 21) // spawn enemies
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
                                                if (objects[baseTiles[xx][yy]].slots[bb2] == 0)
                                                {
                                                    objects[baseTiles[xx][yy]].slots[bb2] = enemyType;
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
                                                if (objects[doorLayers[limit - 1][xx][yy]].slots[bb2] == 0)
                                                {
                                                    objects[doorLayers[limit - 1][xx][yy]].slots[bb2] = enemyType;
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
                                if (groups[spriteCount].values[0] == 2 ||
                                groups[spriteCount].values[0] == 4)
                                {
                                    // For kinds 2 and 4, a non-zero propD in degrees replaces
                                    // values[6] with a 4096-per-turn angle. For example, 90 gives
                                    // 1024.
                                    if (propD != 0) groups[spriteCount].values[6] = (propD << 12) / 360;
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
            loadResource("/10");
            loadSprite(23 + hintLevel - 1, 0 + hintLevel - 1);
            closeResource();
            System.gc();
        }

        System.gc();

        frameTime = 0;

        enemies = new Actor[32];

        bullets = new Effect[170];
        sparks = new Effect[150];
        bubbles = new Effect[50];
        explosions = new Effect[50];
        listE = new Effect[5];
        shots = new Effect[5];
        Effect.texts = new String[5];
        labels = new String[5];
        msgTimers = new int[5];
        msgX = new int[5];
        msgY = new int[5];
        heights = new int[5];
        alphas = new int[5];
        menuIndex2 = 0;
        menuScroll = 0;
        musicTrack = 7;
        levelStarted = false;
        dirty = true;
        pendingEvent = -1;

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
                actors[2].pos = 11520;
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
                actors[2].pos = 11520;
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
        enemies[enemyCount] = new Actor(actors[0].sprite, 71424, computeScrollOffset() / 3, computeScrollOffset(), (byte)0);
        enemies[enemyCount].visible = true;
        enemies[enemyCount].player = actors[0];
        enemies[enemyCount].reset();
        enemyCount++;

        cursorDelay = -1;
        lastFuel = -1;
        keyFlags = 0;
        cursorY = 0;
        inputMask = 0;
        clipFlags = -1;

        InputHandler.reset();

        if (paused)
        {
            // The camera is non-null here because paused is only set for level 35.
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

        if (screenImage != null && background3 != null && mapGraphics != null)
        {
            // Cells are 10 pixels square, and the clip adds two extra rows of pixels.
            mapGraphics.setClip(0, 0, mapWidth * 10, mapHeight * 10 + 2);
            mapGraphics.drawImage(background3, -98, -43, 0);
        }
        System.gc();
    }
}
