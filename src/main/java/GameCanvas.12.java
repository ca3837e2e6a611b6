import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas implements Updatable, Runnable {
    private static String version = "x.x.x";
    private static boolean running = true;
    private static int effectLevel = 0;
    private static long startTime;
    private static byte[] buffer;
    static boolean paused;
    static Player[] actors;
    static Sprite[] sprites;
    private static Sprite[] extraSprites;
    static Actor[] enemies;
    static Actor[] actors2;
    static int enemyCount;
    static int actorCount;
    private static byte lives;
    static byte mode;
    private static long startTime2;
    static boolean levelStarted;
    private static boolean dirty;
    private static boolean gameOver;
    private static byte lastLevelState;
    static byte comboLevel;
    private static byte flashTimer;
    private static int animFrame;
    private static int[][] fileTables;
    static int keyFlags;
    private static InputStream dataStream;
    private static short[] charWidths;
    static Graphics graphicsContext;
    static Image screenImage;
    private static Graphics mapGraphics;
    private static int repaint;
    private static int clipFlags;
    private static int deathCount;
    static long frameDelta2;
    private static int counter;
    static boolean scrolling;
    static boolean scrollStarted;
    private static boolean hasEffects;
    static int[] tallies;
    static boolean gameOverFlag;
    static short bonusTimer;
    static Effect[] effects;
    static int effectCount;
    static short[][] baseTiles;
    static Block[] objects;
    static int objectCount;
    private static int lastMapX;
    private static int lastMapY;
    private static int mapState;
    private static int mapWidth;
    static int mapHeight;
    private static Image background3;
    private static boolean needsMapRedraw;
    static boolean inMenu2;
    static int revealRow;
    private static Effect[] itemList;
    private static int itemCount;
    private static Effect[] sparks;
    private static int sparkCount;
    private static Effect[] bubbles;
    private static int bubbleCount;
    private static Effect[] listE;
    private static int listECount;
    private static Effect[] shots;
    private static int shotCount;
    static int gameState;
    private static int pendingState;
    static byte phaseCounter;
    static int[][] pathData;

    // Moves a path follower (fixed point, 8 fractional bits) toward the next waypoint of its route.
    private static void stepPath(int i1) {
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
        switch (pathData[i1][12]) {
            case 0:
                dx = pathData[i1][5] - pathData[i1][3] << 8;
                dy = pathData[i1][6] - pathData[i1][4] << 8;
                axis = 1;
                break;
            case 1:
                dx = pathData[i1][7] - pathData[i1][5] << 8;
                dy = pathData[i1][8] - pathData[i1][6] << 8;
                axis = 2;
                break;
            case 2:
                dx = pathData[i1][9] - pathData[i1][7] << 8;
                dy = pathData[i1][10] - pathData[i1][8] << 8;
                axis = 3;
                break;
            case 3:
                if (pathData[i1][11] == 1) {
                    dx = pathData[i1][3] - pathData[i1][9] << 8;
                    dy = pathData[i1][4] - pathData[i1][10] << 8;
                    axis = 0;
                    break;
                }
                dx = pathData[i1][7] - pathData[i1][9] << 8;
                dy = pathData[i1][8] - pathData[i1][10] << 8;
                axis = 2;
                break;
            case 10:
                dx = pathData[i1][5] - pathData[i1][7] << 8;
                dy = pathData[i1][6] - pathData[i1][8] << 8;
                axis = 1;
                break;
            case 11:
                dx = pathData[i1][3] - pathData[i1][5] << 8;
                dy = pathData[i1][4] - pathData[i1][6] << 8;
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
        if (dx == 0 && dy == 0 || ((pathData[i1][13] >> 8) - pathData[i1][3 + axis * 2] < 0 ? -((pathData[i1][13] >> 8) - pathData[i1][3 + axis * 2]) : (pathData[i1][13] >> 8) - pathData[i1][3 + axis * 2]) < 2 && ((pathData[i1][14] >> 8) - pathData[i1][4 + axis * 2] < 0 ? -((pathData[i1][14] >> 8) - pathData[i1][4 + axis * 2]) : (pathData[i1][14] >> 8) - pathData[i1][4 + axis * 2]) < 2) {
            pathData[i1][12]++;
            pathData[i1][13] = pathData[i1][3 + axis * 2] << 8;
            pathData[i1][14] = pathData[i1][4 + axis * 2] << 8;
            // State 4 never survives this call: a loop restarts at 0, and a back-and-forth route
            // continues at 10. After 11 the state reaches 12 and wraps to 0.
            if (pathData[i1][12] == 4) {
                if (pathData[i1][11] == 1) {
                    pathData[i1][12] = 0;
                    return;
                }
                pathData[i1][12] = 10;
                return;
            }
            if (pathData[i1][12] == 12) {
                pathData[i1][12] = 0;
            }
            return;
        }
        int horizontal;
        // The axis with the larger delta moves by speed times frameDelta2 milliseconds. For
        // example, speed 60 and 50 ms give (60*50<<8)/1000 = 768, which is exactly 3 pixels. The
        // divisions below never see zero: once the zero-length case has returned, the major-axis
        // delta is a nonzero multiple of 256.
        if ((horizontal = (dx < 0 ? -dx : dx) >= (dy < 0 ? -dy : dy) ? 1 : 0) != 0) {
            // step is the slope with 8 fractional bits. A dx of 100 px and dy of 50 px give
            // 12800/100 = 128, i.e. 0.5.
            int step = dy / (dx >> 8);
            if (dx < 0) {
                int[] row = pathData[i1];
                row[13] = (int) (row[13] - (pathData[i1][2] * frameDelta2 << 8) / 1000L);
            } else {
                int[] row = pathData[i1];
                row[13] = (int) (row[13] + (pathData[i1][2] * frameDelta2 << 8) / 1000L);
            }
            pathData[i1][14] += step * pathData[i1][13];
            return;
        }
        int step = dx / (dy >> 8);
        if (dy < 0) {
            int[] row = pathData[i1];
            row[14] = (int) (row[14] - (pathData[i1][2] * frameDelta2 << 8) / 1000L);
        } else {
            int[] row = pathData[i1];
            row[14] = (int) (row[14] + (pathData[i1][2] * frameDelta2 << 8) / 1000L);
        }
        pathData[i1][13] += step * pathData[i1][14];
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
        objects[keep].index = keep;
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
            int left = objects[baseTiles[col][y]].tileX * 10 >> 8;
            int right = (objects[baseTiles[col][y]].tileX + objects[baseTiles[col][y]].tileWidth) * 10 >> 8;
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

    private static void updateGame2() {
        if (actors[2] != null) {
            if ((keyFlags & 0x200080) != 0) {
                actors[2].move(false);
            } else if ((keyFlags & 0x400200) != 0) {
                actors[2].move(true);
            }
            if ((keyFlags & 8192) != 0) {
                actors[0].move(false);
            } else if ((keyFlags & 32768) != 0) {
                actors[0].move(true);
            }
            actors[2].update();
            if (enemyCount > 0) {
                for (int i = 0; i < enemyCount; i++) {
                    if (enemies[i] != null && enemies[i].speedY < 0) {
                        if (enemies[i].flags[2] &&
                                enemies[i].collides(actors[2], (enemies[i].posX - actors[2].posX << 1) * enemies[i].deflection / actors[2].width, false)) {
                            actors[2].hit = true;
                            actors[2].action = 3;
                            actors[2].actionFrame = -1;
                        }
                        // Removal swaps in the last enemy and steps i back, so the moved enemy is
                        // still checked in this pass. Enemy order is not kept.
                        if (enemies[i].posY + enemies[i].height < 12544) {
                            enemies[i] = null;
                            enemies[i] = enemies[enemyCount - 1];
                            i--;
                            enemyCount--;
                        }
                    }
                }
            }
            // The 0x20 checks make this fire once: both actors get the flag together, so later
            // frames skip it until actors[2] is reset.
            if (enemyCount == 0 &&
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
                actors[2].posX = 54528;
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
        Graphics graphics1 = graphics;
        int yOffset = 32;
        if (inMenu2) {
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
                mapGraphics.drawImage(background3, -98, -11, 0);
            }
            countObjects(true);
            needsMapRedraw = false;
            if (paused) {
                inMenu2 = false;
            }
        } else if (needsMapRedraw) {
            Sprite.begin(graphicsContext);
            countObjects(false);
            needsMapRedraw = false;
        }
        Sprite.begin(graphics1);
        graphics1.drawImage(background3, 0, 32, 0);
        if (bonusTimer >= 0) {
            sprites[2].drawText(readPage(2157), 213, 311, 3);
        }
        // Any exception while drawing the blinking prompt is dropped so the rest of the frame
        // still draws.
        if (dirty && !inMenu2 && blink(500L)) {
            try {
                sprites[2].drawText(readPage(2633), 213, 311, 3);
            } catch (Exception e) {
            }
        }
        drawHud(graphics);
        graphics.setClip(0, yOffset, 426, 288);
        drawBlocks(graphics, hasEffects && scrolling);
        Graphics graphics2 = graphics;
        graphics.setClip(98, yOffset + 11, 230, 252);
        int i = 0;
        while (i < bubbleCount) {
            bubbles[i].drawBackdrop(graphics2);
            i++;
        }
        Graphics graphics3 = graphics;
        Graphics graphics4 = graphics;
        i = 0;
        while (i < sparkCount) {
            sparks[i].draw(graphics4);
            i++;
        }
        i = 0;
        while (i < itemCount) {
            itemList[i].draw(graphics3);
            i++;
        }
        // Slot 169 is drawn even when it lies past itemCount, after the others, so it ends up on
        // top.
        if (itemList[169] != null) {
            itemList[169].draw(graphics3);
        }
        graphics3.setClip(0, 20, 426, 282);
        Graphics graphics5 = graphics;
        // hasEffects is recomputed here, but drawBlocks reads it earlier in this method, so the
        // forced block redraw follows shots one frame late.
        hasEffects = false;
        i = 0;
        while (i < shotCount) {
            if (shots[i] != null) {
                shots[i].drawMoving(graphics5);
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
        while (i < enemyCount) {
            if (enemies[i] != null) {
                enemies[i].draw(graphics, i);
            }
            i++;
        }
        graphics.setClip(0, 0, 426, 320);
        paintHud(graphics);
        // listE draws only while bonusTimer is negative, the opposite of the prompt above, so the
        // two never share a frame.
        if (bonusTimer < 0) {
            Graphics graphics6 = graphics;
            i = 0;
            while (i < listECount) {
                listE[i].drawInterface(graphics6);
                i++;
            }
        }
        // Plain assignment clears every other bit, including the 2 that loseLife sets.
        repaint = 1;
        Graphics graphics6 = graphics;
        drawSelectableItem(graphics, 17, 6, 406, 17, 1, 2, 0);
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
     * Lives and deathCount are left untouched; only enemies, the actors[1] slot, tallies and phase
     * state are cleared.
     */
    static void resetGame() {
        pendingState = -1;
        phaseCounter = 0;
        gameOverFlag = false;
        gameOver = true;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i] = null;
            }
        }
        enemyCount = 0;
        actors[0].reset();
        actors[1] = null;
        for (int i = 0; i < tallies.length; i++) {
            tallies[i] = 0;
        }
    }

    static void loseLife() {
        deathCount++;
        levelStarted = false;
        lives--;
        repaint |= 2;
        if (lives <= 0) {
            pendingState = 3;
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
        while (i < actorCount) {
            actors2[i].draw(graphics, 0);
            i++;
        }
        if (inMenu2) {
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
                inMenu2 = false;
            }
        }
        // Both contexts leave with a full-screen clip so the next drawer starts unclipped.
        graphics.setClip(0, 0, 426, 320);
        graphicsContext.setClip(0, 0, 426, 320);
    }
}
