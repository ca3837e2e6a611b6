import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Updatable, Runnable {
    private static String version = "x.x.x";
    private static boolean running = true;
    private static long startTime;
    private static byte[] buffer;
    static byte mode;
    static short[][][] doorLayers;
    static short[][] collisionMap;
    static short[][] baseTiles;
    static byte[] gfxData;
    static Block[] objects;
    static int objectCount;
    static Effect[] groups;
    private static boolean needsMapRedraw;
    static int comboLevel2;
    static int level;
    static int[][] spriteFrames;
    static int[][] cardStats;
    static int[][] pathData;

    // Hits every block that borders the given block in the map, each one only once.
    static int markReachable(int targetId, short[][] map) {
        if (objects[targetId] == null) {
            return -1;
        }
        // Only type 2 blocks spread. A missing block, another type, or a running timer gives -1.
        if (objects[targetId].typeData[0] == 2) {
            if (objects[targetId].timer > 0) {
                return -1;
            }
            objects[targetId].timer = 0;
            int startX2 = objects[targetId].gridX;
            int startY2 = objects[targetId].gridY;
            int blockWidth2 = objects[targetId].sizeW;
            int blockHeight2 = objects[targetId].sizeH;
            // Up to 20 distinct neighbour ids are remembered. -1 marks a free slot and never
            // matches, because only cells > -1 are read.
            int[] checked = new int[20];
            for (int i5 = 0; i5 < checked.length; i5++) {
                checked[i5] = -1;
            }
            // This scans the rows just above and below the block, from startX - 1 to startX +
            // width inclusive, so the corners are covered. For a 2x1 block at (5,3), it checks x 4
            // to 7 at y 2 and y 4.
            int xi = startX2 - 1;
            while (true) {
                int xi2 = xi;
                if (xi2 > startX2 + blockWidth2) {
                    break;
                }
                if (xi2 >= 0 && xi2 < map.length) {
                    if (startY2 - 1 >= 0 && startY2 - 1 < map[0].length && map[xi2][startY2 - 1] > -1) {
                        int id2 = map[xi2][startY2 - 1];
                        int found2 = 0;
                        for (int i6 = 0; i6 < checked.length; i6++) {
                            if (id2 == checked[i6]) {
                                found2 = 1;
                            }
                        }
                        if (found2 == 0) {
                            for (int i7 = 0; i7 < checked.length; i7++) {
                                if (checked[i7] == -1) {
                                    checked[i7] = id2;
                                    break;
                                }
                            }
                            // Neighbours are hit with no shooter, damage 30 and hitType 2.
                            markBlock(id2, null, 30, 2);
                        }
                    }
                    if (startY2 + blockHeight2 >= 0 && startY2 + blockHeight2 < map[0].length && map[xi2][startY2 + blockHeight2] > -1) {
                        int id3 = map[xi2][startY2 + blockHeight2];
                        int found3 = 0;
                        for (int i8 = 0; i8 < checked.length; i8++) {
                            if (id3 == checked[i8]) {
                                found3 = 1;
                            }
                        }
                        if (found3 == 0) {
                            for (int i9 = 0; i9 < checked.length; i9++) {
                                if (checked[i9] == -1) {
                                    checked[i9] = id3;
                                    break;
                                }
                            }
                            markBlock(id3, null, 30, 2);
                        }
                    }
                }
                xi = xi2 + 1;
            }
            // The side columns cover only the block's own rows, because the corners were done
            // above. The map is indexed [x][y] and must have at least one column.
            for (int yi = startY2; yi < startY2 + blockHeight2; yi++) {
                if (yi >= 0 && yi < map[0].length) {
                    if (startX2 - 1 >= 0 && startX2 - 1 < map.length && map[startX2 - 1][yi] > -1) {
                        int id4 = map[startX2 - 1][yi];
                        int found4 = 0;
                        for (int i10 = 0; i10 < checked.length; i10++) {
                            if (id4 == checked[i10]) {
                                found4 = 1;
                            }
                        }
                        if (found4 == 0) {
                            for (int i11 = 0; i11 < checked.length; i11++) {
                                if (checked[i11] == -1) {
                                    checked[i11] = id4;
                                    break;
                                }
                            }
                            markBlock(id4, null, 30, 2);
                        }
                    }
                    if (startX2 + blockWidth2 >= 0 && startX2 + blockWidth2 < map.length && map[startX2 + blockWidth2][yi] > -1) {
                        int id5 = map[startX2 + blockWidth2][yi];
                        int found5 = 0;
                        for (int i12 = 0; i12 < checked.length; i12++) {
                            if (id5 == checked[i12]) {
                                found5 = 1;
                            }
                        }
                        if (found5 == 0) {
                            for (int i13 = 0; i13 < checked.length; i13++) {
                                if (checked[i13] == -1) {
                                    checked[i13] = id5;
                                    break;
                                }
                            }
                            markBlock(id5, null, 30, 2);
                        }
                    }
                }
            }
            return 1;
        }
        return -1;
    }

    // 25088 and 11008 are the map origin (98, 43) in 8.8 fixed point; 2560 is one 10-pixel tile.
    static void markBlock(int targetId, Projectile shooter, int damage, int hitType) {
        int layerOffsetX = 0;
        int layerOffsetY = 0;
        if (targetId >= 0 && objects[targetId] != null) {
            if (shooter != null) {
                if (mode == 0) {
                    objects[targetId].verses = shooter.cardData;
                }
                Block target = objects[targetId];
                if (target.group >= 0) {
                    target.setAngle(angle(shooter.dirX, -shooter.dirY));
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
                        int x2 = shooter.positionX - (layerOffsetX << 8) - 25088;
                        int y2 = shooter.posOffX - (layerOffsetY << 8) - 11008;
                        boolean hit;
                        switch (b.typeData[0]) {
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
                        shooter.kills++;
                    } else if (hitType == 1) {
                        // A hit of type 1 with no shooter leaves types 16 to 18 untouched, but
                        // type 15 and the others are still hit.
                        switch (objects[targetId].typeData[0]) {
                            case 16:
                            case 17:
                            case 18:
                                return;
                            default:
                                break;
                        }
                    }
                    if (objects[targetId].typeData[0] == -1) {
                        if (objects[targetId].group >= 0) {
                            // Grouped blocks add gridX and gridY unscaled, plus power and offsetY.
                            // Ungrouped blocks scale their cell by 2560. The break only leaves the
                            // switch, so damage is still applied.
                            spawnShot(objects[targetId].gridX + 25088 + (layerOffsetX << 8) + objects[targetId].power, objects[targetId].gridY + 11008 + (layerOffsetY << 8) + objects[targetId].offsetY, cardStats[level][8], targetId);
                            break;
                        }
                        spawnShot(objects[targetId].gridX * 2560 + 25088 + (layerOffsetX << 8), objects[targetId].gridY * 2560 + 11008 + (layerOffsetY << 8), cardStats[level][8], targetId);
                        break;
                    }
                    if (objects[targetId].timer < 0) {
                        if (objects[targetId].typeData[0] == 2) {
                            // A timer of 5 makes markReachable return -1 for this block, so a
                            // chain of hits can't come back to it.
                            objects[targetId].timer = 5;
                            spawnShot(objects[targetId].gridX * 2560 + 25088 + (layerOffsetX << 8), objects[targetId].gridY * 2560 + 11008 + (layerOffsetY << 8), cardStats[level][8], targetId);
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
                if (hitType == 1 && comboLevel2 > 0) {
                    damage = 20;
                }
                if (shooter != null) {
                    int baseDamage = 15;
                    if (shooter.type == 4096) {
                        baseDamage = 20;
                    } else if (shooter.type == 2048) {
                        baseDamage = 10;
                    }
                    // Bits 0, 1 and 3 of state, or a kind 2 shooter, give 1000 before the bonuses.
                    if ((shooter.state & 0xb) != 0 || shooter.kind == 2) {
                        baseDamage = 1000;
                    }
                    // Each bonus adds bonus/500 of the base, truncated. For example, base 20 with
                    // speedBonus 250 gives 30, and then powerBonus 100 gives 36.
                    int damage2 = baseDamage + baseDamage * shooter.speedBonus / 500;
                    int damage3 = damage2 + damage2 * shooter.powerBonus / 500;
                    if (shooter.shielded) {}
                    damage = damage3;
                }
            }
            needsMapRedraw = true;
            // This is the health before damage, kept so a gift block can be restored further down.
            int health = objects[targetId].health;
            int cardType = -1;
            if (objects[targetId].typeData[0] == 19) {
                objects[targetId].triggered = true;
                int layer = objects[targetId].layer;
                int group = objects[targetId].group;
                boolean ready = true;
                if (group >= 0) {
                    int[] ctrls = groups[group].memberIds;
                    for (int i4 = 0; i4 < ctrls.length; i4++) {
                        Block member;
                        // A group is ready when every type 19 member is triggered or already has a
                        // timer of 0 or more. Then all members get timer 1. Negative ids are
                        // skipped.
                        if (ctrls[i4] >= 0 && (member = objects[ctrls[i4]]).typeData[0] == 19 && !member.triggered && member.timer < 0) {
                            ready = false;
                            break;
                        }
                    }
                    if (ready) {
                        for (int i6 = 0; i6 < ctrls.length; i6++) {
                            Block member;
                            if (ctrls[i6] >= 0 && (member = objects[ctrls[i6]]).typeData[0] == 19) {
                                member.timer = 1;
                            }
                        }
                    }
                } else {
                    // Without a group, the same readiness rule applies to every type 19 block on
                    // the same layer.
                    for (int i7 = 0; i7 < objectCount; i7++) {
                        Block member;
                        if ((member = objects[i7]) != null && member.layer == layer && member.typeData[0] == 19 && !member.triggered && member.timer < 0) {
                            ready = false;
                            break;
                        }
                    }
                    if (ready) {
                        for (int i9 = 0; i9 < objectCount; i9++) {
                            Block member;
                            if ((member = objects[i9]) != null && member.layer == layer && member.typeData[0] == 19) {
                                member.timer = 1;
                            }
                        }
                    }
                }
                objects[targetId].activated = true;
            } else if (objects[targetId].typeData[0] == 22) {
                objects[targetId].frames++;
            } else if (objects[targetId].breakable) {
                objects[targetId].health -= damage;
                // A breakable block with typeData[3] of 0 and fewer than 2 live neighbours is
                // destroyed whatever the damage.
                if (objects[targetId].typeData[3] == 0 && objects[targetId].liveNeighbors() < 2) {
                    objects[targetId].health = -1;
                }
            } else if (objects[targetId].kind == 12) {
                objects[targetId].needsRedraw = true;
            }
            if (objects[targetId].health <= 0) {
                // Kinds 0, 1 and 4 to 7 drop cardStats[level][8], and kinds 2 and 3 drop [9].
                // Other kinds drop nothing.
                switch (objects[targetId].kind) {
                    case 0:
                    case 1:
                        cardType = cardStats[level][8];
                        break;
                    case 2:
                    case 3:
                        cardType = cardStats[level][9];
                        break;
                    case 4:
                    case 5:
                        cardType = cardStats[level][8];
                        break;
                    case 6:
                    case 7:
                        cardType = cardStats[level][8];
                        break;
                    default:
                        break;
                }
                if (cardType >= 0) {
                    if (objects[targetId].group >= 0) {
                        spawnShot(objects[targetId].gridX + 25088 + (layerOffsetX << 8) + objects[targetId].power, objects[targetId].gridY + 11008 + (layerOffsetY << 8) + objects[targetId].offsetY, cardType, targetId);
                    } else {
                        spawnShot(objects[targetId].gridX * 2560 + 25088 + (layerOffsetX << 8), objects[targetId].gridY * 2560 + 11008 + (layerOffsetY << 8), cardType, targetId);
                    }
                }
                if (objects[targetId].typeData[0] == 3 && objects[targetId].linkedEffects != null) {
                    // Only one gift comes out per hit, and only while the block has no live
                    // follow-up effect. The first nonzero giftIds slot is emptied, and
                    // activatePlayer is recounted from the slots that are still filled.
                    if (objects[targetId].next == null || objects[targetId].next.alive == 0) {
                        spawnShot(objects[targetId].gridX * 2560 + 25088 + (layerOffsetX << 8), objects[targetId].gridY * 2560 + 11008 + (layerOffsetY << 8), cardStats[level][8], targetId);
                        Block b2 = objects[targetId];
                        int removedGfx = 0;
                        for (int i10 = 0; i10 < 4; i10++) {
                            if (b2.giftIds[i10] != 0) {
                                removedGfx = b2.giftIds[i10];
                                b2.giftIds[i10] = 0;
                                break;
                            }
                        }
                        b2.activatePlayer = 0;
                        for (int i12 = 0; i12 < 4; i12++) {
                            if (b2.giftIds[i12] != 0) {
                                b2.activatePlayer++;
                            }
                        }
                        int removedGfx2 = removedGfx;
                        if (objects[targetId].activatePlayer <= 0) {
                            objects[targetId].health = -1;
                            objects[targetId].linkedEffects = null;
                            if (objects[targetId].layer == 0) {
                                // Once the last gift is gone, a marker tile is placed over the
                                // block's area. Layer 0 uses baseTiles, and layer n uses
                                // doorLayers[n - 1].
                                spawnEntity(objects[targetId].gridX, objects[targetId].gridY, objects[targetId].sizeW, objects[targetId].sizeH, findMarkerTile(6, 5), baseTiles, objects[targetId].layer);
                            } else {
                                spawnEntity(objects[targetId].gridX, objects[targetId].gridY, objects[targetId].sizeW, objects[targetId].sizeH, findMarkerTile(6, 5), doorLayers[objects[targetId].layer - 1], objects[targetId].layer);
                            }
                        }
                        if (removedGfx2 > 0) {
                            // Adding 1280 (half a tile) and using gridY + 1 drops the gift at the
                            // bottom centre of the block's cell. The layer offsets are passed
                            // separately instead of being added to the position.
                            addGift(removedGfx2, objects[targetId].gridX * 2560 + 1280 + 25088, (objects[targetId].gridY + 1) * 2560 + 11008, layerOffsetX, layerOffsetY, true);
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
                        short[][] searchMap = collisionMap;
                        byte[] tiles2 = gfxData;
                        byte tileType = (byte) spriteFrames[block.frameIndex][1];
                        // The byte to look for is (frame[2] << 4) ^ frame[1], truncated to a byte.
                        // For example, 3 and 5 give 0x35.
                        byte tileType2 = (byte) ((byte) ((byte) spriteFrames[block.frameIndex][2] << 4) ^ tileType);
                        for (int ci = 0; ci < searchMap.length; ci++) {
                            for (int ci2 = 0; ci2 < searchMap[0].length; ci2++) {
                                // The low 8 bits of a cell are a 1-based index into gfxData, where
                                // 0 means empty. The last matching cell wins, and -1/-1 means none
                                // matched.
                                if ((searchMap[ci][ci2] & 0xff) > 0 && (tiles2[(searchMap[ci][ci2] & 0xff) - 1] & 0xff) == (tileType2 & 0xff)) {
                                    block.mapCol = ci;
                                    block.mapRow = ci2;
                                }
                            }
                        }
                    }
                    block.activated = true;
                }
            }
            // A follow-up effect is attached only when the frame defines one (column 12 >= 0) and
            // there is no live effect already.
            if (targetId >= 0 && objects[targetId] != null && spriteFrames[objects[targetId].frameIndex][12] >= 0 && (objects[targetId].next == null || objects[targetId].next.alive == 0)) {
                objects[targetId].next = new Effect((byte) 1, 0, 0, new int[]{spriteFrames[objects[targetId].frameIndex][13], 0, 0}, (byte) (70 + (byte) spriteFrames[objects[targetId].frameIndex][8]));
                // The shift binds after the addition, so this is (gridX * 10 + 98) << 8, the same
                // as gridX * 2560 + 25088. For example, gridX 2 gives 30208.
                objects[targetId].next.setPosition(objects[targetId].gridX * 10 + 98 << 8, objects[targetId].gridY * 10 + 43 << 8);
            }
            needsMapRedraw = true;
        }
    }
}
