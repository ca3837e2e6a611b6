import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static game state and level building: spawns and removes map blocks, deco pieces, actors and
 * effects, and draws block graphics.
 */
public final class GameCanvas extends Canvas implements Updatable, Runnable {

    private static String version = "x.x.x";

    private static boolean running = true;

    private static long startTime, lastScrollTime = 0;

    static Sprite[] sprites;

    static int actorCount;

    static Actor[] actors2;

    private static byte ammo;

    private static Image backImage;

    private static int[] spawnData;

    /**
     * Progress of updateLayer across calls: phase2 picks the stage and scanX the row or column
     * that stage handles next.
     */
    static int phase2, scanX;

    private static int goldCount;

    static short bonusTimer;

    private static short[][][] layers;

    static Sprite hudFont;

    static int[][] spriteFrames;

    private static byte[] buffer;

    static byte[] gfxData;

    static Block[] objects;

    /**
     * Object slot per map cell, -1 where no block sits.
     */
    static short[][] baseTiles;

    static Effect[] effects;

    static int actorCount2;

    static Effect[] groups;

    static short[][] collisionMap;

    /**
     * One past the highest objects slot filled; nothing here lowers it.
     */
    static int objectCount;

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
        if (spriteIndex < 0) {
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
                if (objects[slot].attrs[0] != 2) {
                    goldCount++;
                }
            } else if (objects[slot].category <= 40) {
                if (sizeW > 1 || sizeH > 1) {
                    goldCount = goldCount + 2;
                } else {
                    goldCount++;
                }
            }

            objects[slot].slot = slot;
            objects[slot].mode = p;
            // A negative p carries a delay instead of a mode: -1 gives delay 0, -3 gives delay 2.
            if (p < 0) {
                objects[slot].delay = -p - 1;
                objects[slot].mode = 0;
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
            if (actorCount < 10) {
                // Positions use 2560 units per cell, and half the size moves them to the block
                // centre: row 2 with width 3 gives 25088 + 5120 + 3840 = 34048.
                actors2[actorCount] = new Actor(25088 + gridRow * 2560 + (sizeW * 2560 >> 1),
                        11008 + gridCol * 2560 + (sizeH * 2560 >> 1), 0, 0, (byte) 2);
                actors2[actorCount].blockSlot = slot;
                actors2[actorCount].state = 0;
                actorCount++;
            }
        } else if (objects[slot].behavior == 12) {
            // At most 30 effects. Params are the slot, then position and size in 2560 units per
            // cell, then attrs[0].
            if (actorCount2 < 30) {
                effects[actorCount2++] = new Effect((byte) 11, 0, 0,
                        new int[]{
                            slot, gridRow * 1280 * 2, gridCol * 1280 * 2,
                            sizeW * 1280 * 2, sizeH * 1280 * 2, objects[slot].attrs[0]
                        }, (short) 61);
            }

        } else {
            // mark the block's cells; type 11 marks only its border
            Block block = objects[slot];
            if (spawnMap != null) {
                for (int r = 0; r < block.cellsX; r++) {
                    for (int c = 0; c < block.cellsY; c++) {
                        // Cells past the map edge are skipped. With attrs[0] equal to 11 only the
                        // border cells are written, and the interior keeps its old values.
                        if (block.cellX + r < spawnMap.length && block.cellY + c < spawnMap[0].length
                                && (block.attrs[0] != 11 || r == 0 || r == block.cellsX - 1
                                || c == 0 || c == block.cellsY - 1)) {
                            spawnMap[block.cellX + r][block.cellY + c] = (short) block.slot;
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
            if (phase2 == 0) {
                // one row per call
                if (scanX < baseTiles.length) {
                    for (j = 0; j < baseTiles[scanX].length; j++) {
                        removeEntity(baseTiles[scanX][j], 0);
                    }
                    scanX++;
                    return;
                }
                // reset objects arrays
                for (i = 0; i < actorCount2; i++) {
                    effects[i] = null;
                }
                actorCount2 = 0;
                // Ends only once removeDebris has brought actorCount to 0.
                while (actorCount > 0) {
                    removeDebris(0);
                }
                if (groups != null) {
                    for (i = 0; i < groups.length; i++) {
                        removeNpc(i);
                    }
                }

                // Stage 1 scans columns from 0 again.
                scanX = 0;
                phase2++;
            } else if (phase2 == 1) {
                // update layer blocks, one column per call
                if (scanX < layers[li][0].length) {
                    j = scanX;
                    for (i = 0; i < layers[li].length; i++) {
                        int tileIndex, tf_id, i2, j2;
                        if ((tileIndex = (layers[li][i][j] & 0xFF)
                                - 1) >= 0 && (tf_id = findTileDef(
                                gfxData[tileIndex] & 0x0F, (gfxData[tileIndex] & 0xFF) >> 4)) >= 0) {
                            // Columns 6 and 7 hold a fixed height and width in cells. A zero means
                            // the extent runs down to a tile whose high nibble is 14, or across to
                            // one whose high nibble is 15, with that end tile included. Fixed size
                            // 2 by 3 at (4, 5) gives i2 = 5 and j2 = 7.
                            if (spriteFrames[tf_id][6] == 0
                                    && spriteFrames[tf_id][7] == 0) {
                                for (i2 = i; i2 < layers[li].length
                                        && (layers[li][i2][j] <= 0
                                        || (gfxData[layers[li][i2][j] - 1]
                                        & 0xFF) >> 4 != 14); i2++) {
                                }
                                for (j2 = j; j2 < layers[li][0].length
                                        && (layers[li][i][j2] <= 0
                                        || (gfxData[layers[li][i][j2] - 1]
                                        & 0xFF) >> 4 != 15); j2++) {
                                }
                            } else if (spriteFrames[tf_id][6] == 0) {
                                j2 = j;
                                for (i2 = i; i2 < layers[li].length
                                        && (layers[li][i2][j] <= 0
                                        || (gfxData[layers[li][i2][j] - 1]
                                        & 0xFF) >> 4 != 14); i2++) {
                                }
                            } else if (spriteFrames[tf_id][7] == 0) {
                                i2 = i;
                                for (j2 = j; j2 < layers[li][0].length
                                        && (layers[li][i][j2] <= 0
                                        || (gfxData[layers[li][i][j2] - 1]
                                        & 0xFF) >> 4 != 15); j2++) {
                                }
                            } else {
                                i2 = i + spriteFrames[tf_id][6] - 1;
                                j2 = j + spriteFrames[tf_id][7] - 1;
                            }
                            // check if this is a remove block
                            if ((gfxData[tileIndex] & 0x0F) == 15) {
                                if (baseTiles[i][j] >= 0) {
                                    removeEntity(baseTiles[i][j], 0);
                                }

                                // remove groups at this cell
                                for (k = 0; k < groups.length; k++) {
                                    // Group params 1 and 2 are positions in 2560 units per cell,
                                    // so dividing by 2560 gives the cell.
                                    if (groups[k] != null && groups[k].params[1] / (8 * 320) == i
                                            && groups[k].params[2] / (8 * 320) == j) {
                                        removeNpc(k);
                                    }

                                }
                            } else {
                                // remove old blocks
                                for (int i3 = i; i3 <= i2; i3++) {
                                    for (int j3 = j; j3 <= j2; j3++) {
                                        if (baseTiles[i3][j3] >= 0) {
                                            removeEntity(baseTiles[i3][j3], 0);
                                        }

                                    }
                                }

                                // create block(s)
                                spawnEntity(i, j, i2 - i + 1, j2 - j + 1,
                                        layers[li][i][j] & 0xFF, baseTiles, 0);
                            }
                        }
                    }
                    scanX++;
                    return;
                }
                phase2++;
            } else if (phase2 == 2) {
                // attach link values to blocks of this layer
                for (int g = 0; g < spawnData.length / 4; g++) {
                    // spawnData is a flat list of groups of four: layer number counted from 1,
                    // row, column and link value. The value goes into the first zero entry of
                    // links, so a block keeps at most four and later ones are dropped.
                    if (spawnData[g << 2] == li + 1
                            && baseTiles[spawnData[(g << 2) + 1]][spawnData[(g << 2) + 2]] >= 0) {
                        for (j = 0; j < 4; j++) {
                            if (objects[baseTiles[spawnData[(g << 2) + 1]][spawnData[(g << 2) + 2]]].links[j] == 0) {
                                objects[baseTiles[spawnData[(g << 2) + 1]][spawnData[(g << 2) + 2]]].links[j] = (short) spawnData[(g << 2) + 3];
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
                groups[index].blockIds != null) {
            for (int i = 0; i < groups[index].blockIds.length; i++) {
                if (groups[index].blockIds[i] >= 0) {
                    removeEntity(groups[index].blockIds[i], -1);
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
                int tl = -1;
                int tileIndex = -1;
                if ((tileIndex = (blockMap[y][x] & 0xFF) - 1) >= 0 && (tl = findTileDef(
                        gfxData[tileIndex] & 0x0F, (gfxData[tileIndex] & 0xFF) >> 4)) >= 0) {
                    if (spriteFrames[tl][5] == 30) {
                        if (objects != null) {
                            int i4, j4, rot_x, rot_y, rot_dir;
                            i4 = 0;
                            j4 = 0;
                            rot_x = 0;
                            rot_y = 0;
                            rot_dir = 0;
                            int decoIndex = 0;
                            int[] angles = null;
                            int tf_id = findTileDef(gfxData[tileIndex] & 0x0F, (gfxData[tileIndex] & 0xFF) >> 4);
                            int kind = tf_id;
                            // Ids 135 to 146 share the shapes of ids 123 to 134.
                            if (tf_id > 134) {
                                kind -= 12;
                            }
                            if (kind >= 123 && kind <= 134) {
                                // piece count, length and first frame per size
                                if (kind >= 123 && kind <= 126) {
                                    rot_x = 2;
                                    rot_y = 3;
                                    angles = Tables.smallAngles;
                                    decoIndex = 0;
                                } else if (kind >= 127 && kind <= 130) {
                                    rot_x = 4;
                                    rot_y = 5;
                                    angles = Tables.largeAngles;
                                    decoIndex = 8;
                                } else if (kind >= 131 && kind <= 134) {
                                    rot_x = 4;
                                    rot_y = 8;
                                    angles = Tables.largeAngles;
                                    decoIndex = 24;
                                }
                                // Within each size the four ids turn by 0, 90, 180 and 270
                                // degrees; each turn moves the anchor and skips rot_x frames. Id
                                // 129 gives 180 degrees and frames 16 to 19.
                                if (kind == 123 || kind == 127 || kind == 131) {
                                    i4 = y - rot_y + 1;
                                    j4 = x;
                                    rot_dir = 0;
                                } else if (kind == 124 || kind == 128 || kind == 132) {
                                    i4 = y + 1;
                                    j4 = x - rot_y + 1;
                                    rot_dir = 90;
                                    decoIndex += rot_x * 1;
                                } else if (kind == 125 || kind == 129 || kind == 133) {
                                    i4 = y + rot_y;
                                    j4 = x + 1;
                                    rot_dir = 180;
                                    decoIndex += rot_x * 2;
                                } else if (kind == 126 || kind == 130 || kind == 134) {
                                    i4 = y;
                                    j4 = x + rot_y;
                                    rot_dir = 270;
                                    decoIndex += rot_x * 3;
                                }
                                int l2 = 0;
                                // fill free slots until all pieces are placed
                                for (int i5 = 0; i5 < objects.length; i5++) {
                                    if (objects[i5] == null) {
                                        // Angles are read in pairs, so the table needs one entry
                                        // beyond the piece count.
                                        int l5 = rot_dir + angles[l2];
                                        int i6 = rot_dir + angles[l2 + 1];
                                        int delay = 0;

                                        // create new deco
                                        objects[i5] = new Block(i4, j4, 0, 0, tf_id);
                                        objects[i5].slot = i5;
                                        // set sprite coordinates
                                        objects[i5].posX = objects[i5].cellX * 8 * 320;
                                        objects[i5].posY = objects[i5].cellY * 8 * 320;
                                        objects[i5].frame = decoIndex + l2;
                                        objects[i5].frameRect = new int[4];  // sprite frame size
                                        sprites[57].getFrameRect(objects[i5].frame, 0,
                                                objects[i5].frameRect);
                                        // Last cell the frame rectangle covers. x 2 and width 15
                                        // at 30 pixels give (2 + 15 - 1 + 30) / 10 = 4; the first
                                        // cell is (30 + 2) / 10 = 3, so cellsX is 2.
                                        int k9 = (objects[i5].frameRect[0] + objects[i5].frameRect[2] - 1 + (objects[i5].posX >> 8)) / (1 * 8 * 320 >> 8);
                                        int l9 = (objects[i5].frameRect[1] + objects[i5].frameRect[3] - 1 + (objects[i5].posY >> 8)) / (1 * 8 * 320 >> 8);
                                        // posX must be taken from the anchor cell before cellX is
                                        // recomputed from the frame here.
                                        objects[i5].cellX = ((objects[i5].posX >> 8) + objects[i5].frameRect[0]) / (1 * 8 * 320 >> 8);
                                        objects[i5].cellY = ((objects[i5].posY >> 8) + objects[i5].frameRect[1]) / (1 * 8 * 320 >> 8);
                                        objects[i5].cellsX = k9 - objects[i5].cellX + 1;
                                        objects[i5].cellsY = l9 - objects[i5].cellY + 1;

                                        // get collision box rect
                                        int j6 = ((objects[i5].posX + objects[i5].offsetX) >> 8) + 98;
                                        int k6 = ((objects[i5].posY + objects[i5].offsetY) >> 8) + 11;
                                        objects[i5].boxX = j6 + sprites[57].getFrameOffsetX(objects[i5].frame, 0);
                                        objects[i5].boxY = k6 + sprites[57].getFrameOffsetY(objects[i5].frame, 0);
                                        objects[i5].boxW = sprites[57].getFrameWidth(objects[i5].frame, 0);
                                        objects[i5].boxH = sprites[57].getFrameHeight(objects[i5].frame, 0);

                                        Block block = objects[i5];
                                        if (spawnMap != null) {
                                            for (int k10 = block.cellX; k10 < block.cellX + block.cellsX; k10++) {
                                                for (int l10 = block.cellY; l10 < block.cellY + block.cellsY; l10++) {
                                                    if (k10 < spawnMap.length && l10 < spawnMap[0].length) {
                                                        spawnMap[k10][l10] = (short) i5;
                                                    }
                                                }
                                            }
                                        }
                                        if (i5 >= objectCount) {
                                            objectCount = i5 + 1;
                                        }
                                        if (delay != 0) {
                                            objects[i5].delay = delay - 1;
                                        }
                                        rot_x--;
                                        l2++;
                                    }
                                    if (rot_x == 0) {
                                        break;
                                    }
                                } // end of deco creation loop
                            } // if it's a deco

                        }
                    } else {
                        int i3, j3;

                        if (spriteFrames[tl][6] == 0 && spriteFrames[tl][7] == 0) {
                            for (i3 = y; i3 < blockMap.length
                                    && (blockMap[i3][x] <= 0
                                    || (gfxData[blockMap[i3][x] - 1] & 0xFF) >> 4 != 14); i3++);
                            for (j3 = x; j3 < blockMap[0].length
                                    && (blockMap[y][j3] <= 0 || (gfxData[blockMap[y][j3] - 1] & 0xFF) >> 4 != 15); j3++);
                        } else if (spriteFrames[tl][6] == 0) {
                            j3 = x;
                            for (i3 = y; i3 < blockMap.length
                                    && (blockMap[i3][x] <= 0
                                    || (gfxData[blockMap[i3][x] - 1] & 0xFF) >> 4 != 14); i3++);
                        } else if (spriteFrames[tl][7] == 0) {
                            i3 = y;
                            for (j3 = x; j3 < blockMap[0].length
                                    && (blockMap[y][j3] <= 0 || (gfxData[blockMap[y][j3] - 1] & 0xFF) >> 4 != 15); j3++);
                        } else {
                            i3 = y + spriteFrames[tl][6] - 1;
                            j3 = x + spriteFrames[tl][7] - 1;
                        }

                        spawnEntity(y, x, i3 - y + 1, j3 - x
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
            for (int i1 = 0; i1 < baseTiles.length; i1++) {
                for (int j1 = 0; j1 < baseTiles[0].length; j1++) {
                    if (baseTiles[i1][j1] == index) {
                        baseTiles[i1][j1] = -1;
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
}
