import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Updatable, Runnable {
    private static String version = "x.x.x";

    private static int actionTimer = 0;
    private static int actionTimerMax = 0;
    private static boolean running = true;
    private static long lastScrollTime = 0L;

    private static int effectLevel = 0;

    private static long startTime;
    private static byte difficulty2;

    private static byte[] buffer;

    private static boolean[] collected;
    private static boolean[] blockedSlots;

    private static Random random;
    private static Camera camera;
    static boolean paused;

    private static int currentPage;
    private static int bestScore;
    static int offsetX;
    static int frameCounter;
    private static int pendingLevel;
    static Sprite[] sprites;
    private static Sprite[] fonts;

    private static boolean loaded;
    static int enemyCount;
    private static byte ammo;
    private static byte difficulty3;
    static byte mode;
    private static boolean paused2;
    private static long startTime2;
    private static long gameClock;
    private static boolean dirty;
    private static long timeLeft;
    private static byte lastLevelState;
    private static byte goldStep;
    private static int repaintFlags;
    private static int clipFlags;

    private static int cooldownA;
    private static int lastSecond;
    static int levelCount;
    static int baseScroll;
    private static short[] counters;
    private static byte[] cardData;
    private static byte[] bannerData;

    private static short[] shortTable;
    private static byte[] arcTable;

    public static int sinScaled;
    public static int cosScaled;

    private static boolean sounds;
    private static long[] scores;
    private static long bestTime;
    private static int bestMoves;
    private static int bestScoreValue;
    private static long bestLapTime;
    static long clockNow;
    static long frameDelta2;
    static int[] chainTable;

    private static int lastMapX;
    private static int mapState;
    private static int difficulty;
    private static byte mode2;
    private static boolean[] achievements;
    private static boolean hasAbout;
    static int level;
    private static int achievementCounter;
    private static int[][] iconRects;
    static int[][] cardStats;

    private static void drawHeader(Graphics g) {
        drawGradientBar(0, 0, 426, 32, iconRects[cardStats[level][4]][1], iconRects[cardStats[level][4]][0], g);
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
        sprites[2].setPalette(cardStats[level][3]);
        sprites[2].setPalette(cardStats[level][3]);
        sprites[3].setPalette(cardStats[level][3]);
        sprites[65].setPalette(cardStats[level][4]);

        g.setClip(0, 0, 426, 320);
        Sprite.setGraphics(g);
        if ((repaintFlags & 32) != 0) {
            drawHeader(g);
        }

        if ((repaintFlags & 2) != 0 && mode != 3) {
            g.setClip(72, 22, 95, 11);
            drawHeader(g);
            // Eight icons 12 px apart, starting at x = 72, fill the 95-px clip. The clamp is
            // written back into ammo.
            if (ammo > 8) {
                ammo = 8;
            }
            for (int i = 0; i < ammo; i++) {
                sprites[67].drawFrame(0, 72 + i * 12, 22, 0);
            }
        }

        if ((repaintFlags & 8) != 0 && (mode == 9 || mode == 3)) {
            g.setClip(11, 8, 48, 19);
            drawHeader(g);
            sprites[3].setPalette(cardStats[level][4]);
            sprites[3].drawString(timeStr, 34, 10, 17);
        }

        g.setClip(0, 0, 426, 320);

        if (mode == 5 || mode == 0 || mode == 1 || mode == 8) {
            if ((repaintFlags & 256) != 0) {
                drawHeader(g);
                String scoreText = new StringBuffer().append("").append(bestScore).append(" : ").append(currentPage).toString();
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
        gameClock += points;

        // Each score adds 10 to cooldownA, up to a maximum of 30.
        cooldownA += 10;

        if (cooldownA > 30) {
            cooldownA = 30;
        }

        // This caps the total at 13 digits, which formatCount shows with an M suffix.
        if (gameClock > 9999999999999L) {
            gameClock = 9999999999999L;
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
        // either lastMapX != 0 or paused, and the paused branch never divides.
        if (mode == 9 || mode == 10) {
            if (lastMapX == 0 && !paused) {
                return calculatedOffset;
            } else {
                if (!paused) {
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
                    // While paused, the offset is the fixed 17 * 128 = 2176 plus any effect.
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
        // 55 is the reference frame time: a frameDelta2 of 110 doubles the value, and 0 yields 0.
        return (int) (value * frameDelta2 / 55);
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

                for (int i = 0; i < counters.length; i++) {
                    counters[i] = (short) data[cursor++];
                }
                for (int i = 0; i < cardData.length; i++) {
                    cardData[i] = data[cursor++];
                }

                goldStep = 1;
                startTime2 = readLong(data, cursor);
                cursor += 8;
                for (int i = 0; i < collected.length; i++) {
                    collected[i] = (data[cursor++] == 0 ? false : true);
                }
                for (int i = 0; i < blockedSlots.length; i++) {
                    blockedSlots[i] = (data[cursor++] == 0 ? false : true);
                }
                difficulty3 = data[cursor++];

                for (int i = (0); i < 57; i++) {
                    scores[i] = readLong(data, cursor);
                    cursor += 8;
                }
                difficulty2 = data[cursor++];

                for (int i = (0); i < 51; i++) {
                    achievements[i] = (data[cursor++] == 0 ? false : true);
                }

                hasAbout = data[cursor++] == 0 ? false : true;

                paused2 = data[cursor++] == 0 ? false : true;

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
        for (int i = 0; i < cardData.length; i++) {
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

        try {
            RecordStore rs = RecordStore.openRecordStore("BBD3", true);

            data[cursor++] = (byte) pendingLevel;
            data[cursor++] = (byte) difficulty;
            // Each counter is stored as a single byte.
            for (int i = 0; i < counters.length; i++) {
                data[cursor++] = (byte) counters[i];
            }
            for (int i = 0; i < cardData.length; i++) {
                data[cursor++] = cardData[i];
            }
            cursor = writeLong(data, cursor, startTime2);
            for (int i = 0; i < collected.length; i++) {
                data[cursor++] = (byte) (collected[i] ? 1 : 0);
            }
            for (int i = 0; i < blockedSlots.length; i++) {
                data[cursor++] = (byte) (blockedSlots[i] ? 1 : 0);
            }
            data[cursor++] = difficulty3;

            for (int i = (0); i < 57; i++) {
                cursor = writeLong(data, cursor, scores[i]);
            }
            data[cursor++] = difficulty2;

            for (int i = (0); i < 51; i++) {
                data[cursor++] = (byte) (achievements[i] ? 1 : 0);
            }
            data[cursor++] = (byte) (hasAbout ? 1 : 0);
            data[cursor++] = (byte) (paused2 ? 1 : 0);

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
        } catch (Exception e) {}
    }

    private static void resetProgress() {
        try {
            RecordStore.deleteRecordStore("BBD3");

            resetStatistics();

            pendingLevel = 0;
            frameCounter = 0;
            difficulty = 0;
            // Only the last counter starts at 1.
            counters = new short[]{0, 0, 0, 0, 0, 1};
            cardData = new byte[18];
            for (int i = 0; i < cardData.length; i++) {
                cardData[i] = 0;
            }
            mode2 = 0;
            goldStep = 1;
            lastLevelState = 1;
            startTime2 = 0;
            bestMoves = 0;
            bestScoreValue = 0;
            bestTime = 0;
            bestLapTime = 0;
            difficulty3 = 3;
            for (int i = 0; i < collected.length; i++) {
                collected[i] = false;
            }
            for (int i = 0; i < blockedSlots.length; i++) {
                blockedSlots[i] = false;
            }

            for (int i = 0; i < 51; i++) {
                achievements[i] = false;
            }

            difficulty2 = 0;
            hasAbout = false;

            for (int i = 0; i < cardData.length; i++) {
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
        int r = Math.abs(random.nextInt() % a);
        return r;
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
        return sine(a - 1024);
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
            return -shortTable[2048 - a];
        }
        if (a <= 3072) {
            return -shortTable[a - 2048];
        }
        if (a <= 4096) {
            return shortTable[4096 - a];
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
        long f2l = f2;
        // The factors carry an 8-bit fraction, and adding 0x80 rounds half up. The long product
        // avoids int overflow, and multiplying by 256 returns the other factor unchanged.
        long p = f1 * f2l + 0x80L;
        return (int) (p >> (8));
    }

    static final int degreesToAngle(int a) {
        // Truncates, so 90 gives 64 and 1 gives 0.
        return (a) * 256 / 360;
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
}
