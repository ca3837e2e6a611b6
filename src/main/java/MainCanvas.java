import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Updatable, Runnable {

    /**
* Global Version ID
*/
    static private String version = "x.x.x";

    static private boolean running = true;

    static int[] stepSizes = {30, 36, 44, 54, 64, 72};
    private static long startTime;

    private static byte[] buffer;
    static Sprite[] sprites;
    static Actor[] enemies;
    static int enemyCount;

    private static String lastResourceName;
    private static InputStream resourceStream;
    /**
* Bytes Read
*/
    private static int bytesRead;
    private static int[] offsets2;
    private static short cursor;
    private static short[] charWidths;
    private static int chunkIndex;

    private static Image backImage;
    static Graphics graphicsContext;

    static int level;
    static int[][] cardStats;


    /**
* Reads In Bytes from Resource File;
*/
    static byte[] readData(int j) {
        // find the chunk file that holds entry j
        int chunk;
        // Walks back from the last chunk to the first whose starting entry in charWidths is at or
        // below j; cursor is the chunk count.
        for (chunk = cursor - 1; chunk >= 0 && charWidths[chunk] > j; chunk--) {
        }
        if (chunkIndex != chunk) {
            chunkIndex = chunk;
            closeResource();
            if (chunkIndex == 0) {
                String name = lastResourceName;
                lastResourceName = null;
                loadResource(name);
            } else {
                resourceStream = "a".getClass().getResourceAsStream(new StringBuffer()
                        .append(lastResourceName).append(".").append(chunkIndex).toString());
                readFrameTable();
            }
        }
        else if (resourceStream == null) {
            if (chunkIndex == 0) {
                String name2 = lastResourceName;
                lastResourceName = null;
                loadResource(name2);
            } else {
                resourceStream = "a".getClass().getResourceAsStream(new StringBuffer()
                    .append(lastResourceName).append(".").append(chunkIndex).toString());
            }
        }
        // The entry index becomes local to the chunk; entry j spans offsets2[j] up to offsets2[j +
        // 1].
        j -= charWidths[chunkIndex];
        int index = offsets2[j];
        int length = offsets2[j + 1] - offsets2[j];
        int skip = index;
        if (bytesRead != skip) {
            // a stream can only move forward, so reopen it to go back
            if (bytesRead > skip) {
                closeResource();
                if (chunkIndex == 0) {
                    resourceStream = "a".getClass().getResourceAsStream(lastResourceName);
                } else {
                    resourceStream = "a".getClass().getResourceAsStream(new StringBuffer()
                            .append(lastResourceName).append(".").append(chunkIndex).toString());
                }
            } else {
                // Moving forward skips only the gap, so at byte 100 a target of 160 skips 60.
                skip -= bytesRead;
            }
            skipBytes(skip);
        }
        // A non-empty entry starts with one byte that is read and dropped, so an entry spanning
        // offsets 10 to 25 returns 14 bytes.
        if (length > 0) {
            readByte();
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
            loadResource("/7");

                byte data[] = readData(0 + cardStats[level][1]);
                background = Image.createImage(data, 0, data.length);
                closeResource();
                System.gc();
        } catch (Exception ex) {
        }

                // Levels above 4 keep whatever colour was set before.
                switch (level) {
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
                int frame = cardStats[level][4];
                Graphics g2 = g;
                Sprite.setGraphics(g);
                sprites[96].setFrame(frame);

                // top border
                g2.setClip(101 + sprites[96].measure(4, 0), 0, 233, 288);

                for (int k = 0; k < 15; k++) {
                    sprites[96].drawPart(4, 101 + (k << 4), 11, 0);
                }

                // side borders
                g2.setClip(0, 16, 426, 290);

                for (int k = 0; k < 16; k++) {
                    sprites[96].drawPart(5, 334, 16 + k * 18, 0);
                    sprites[96].drawPart(7, 101, 16 + k * 18, 0);
                }

                // Corners are drawn last, over the ends of the border strips.
                g2.setClip(0, 0, 426, 320);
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
        if (enemyCount <= 0) {
            return;
        }
        // Copies are appended at enemyCount, so only the first k actors act as sources, and the
        // total stops at 30.
        for (int source = k - 1; source >= 0; source--) {
            if (offset) {
                enemies[source].update();
            }
            int heading = angle(enemies[source].x, -enemies[source].y);
            // spread the new actors over the half circle, leaving a gap of 56 between them
            int gap = (heading >= 0 && heading <= 2048) ? ((2048 - (numParticles * 56)) / (numParticles + 1))
                    : ((2048 - ((numParticles - 1) * 56)) / numParticles);
            int start = 0;
            // From 36 new actors the first formula gives a gap of 0, and no copies are made for
            // that source.
            if (gap > 0) {
                for (int n = 0; n < numParticles && enemyCount < 30; n++) {
                    enemies[enemyCount] = new Actor(enemies[source]);
                    // A slot that holds the source's own heading is stepped over, so no copy moves
                    // the same way.
                    if (start <= heading && heading < start + gap + 56) {
                        start += gap + 56;
                    }
                    int dir = 0 + randomInt(gap);
                    dir = wrapAngle(start + dir);
                    // Shifting by 12 takes off the fixed-point factor; y is negated to match the
                    // heading taken from -y.
                    enemies[enemyCount].x = (((enemies[enemyCount].speed * sine(dir)) >> 12));
                    enemies[enemyCount].y = ((-((enemies[enemyCount].speed * cosine(dir)) >> 12)));
                    enemies[enemyCount].reset();
                    enemyCount++;
                    start += gap + 56;
                }
            }
        }

    }
}
