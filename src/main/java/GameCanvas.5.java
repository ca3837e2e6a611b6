import javax.microedition.lcdui.Canvas;

/**
 * All collision state is static and shared, so checkCollisions and applyContacts work on one actor
 * at a time. The saved* fields keep the result of the last test that found a contact, across
 * calls.
 */
public final class GameCanvas extends Canvas implements Updatable, Runnable {
    // The game version number
    private static String version = "x.x.x";

    private static boolean running = true;

    private static long startTime;

    // An array of player character actors.
    static Player[] actors;

    // An array of non-player character actors.
    static Actor[] actors2;

    // The number of entries in actors2 that take part in collision tests.
    static int actorCount;

    /**
     * Together with comboLevel, this picks the top bound in checkCollisions when player slot 2 is
     * filled.
     */
    static byte mode;

    static byte comboLevel;

    // Set by the tile collision test when the remaining tests should be skipped.
    private static boolean aborted;

    private static int effectState;

    // Combined collision flags of the current test.
    private static int collisionMask;

    // Saved copy of collisionMask from the last test that found a contact.
    private static int savedCollisionMask;

    // Collision flags against the base tile layer.
    private static int baseTileMask;

    // Per corner, the object index hit in the base tile layer, or -1.
    private static int[] baseTileHits;

    /**
     * Copy of baseTileHits from the last test that found a contact, read by applyContacts.
     */
    private static int[] savedBaseTileHits;

    // Collision flags against each door layer.
    private static int[] layerMasks;

    // Per door layer and corner, the object index hit, or -1.
    private static int[][] layerHits;

    private static int[][] savedLayerHits;

    // Collision flags against the effect regions (8, 4, 2 and 1 for the four corners).
    private static int effectMask;

    // Per corner, the id of the effect region hit, or -1.
    private static int[] effectHits;

    private static int[] savedEffectHits;

    // Collision flags against the grouped objects (8, 4, 2 and 1 for the four corners).
    private static int blockMask;

    // Per corner, the index of the object hit, or -1.
    private static int[] blockHits;

    private static int[] savedBlockHits;

    // Flags for the level bounds the actor touches.
    private static int boundsMask;

    private static int savedBoundsMask;

    // Number of other actors the actor touches.
    private static int actorHitCount;

    private static int savedActorHitCount;

    // Per entry of actors2, whether the actor touches it.
    private static boolean[] actorHits;

    private static boolean[] savedActorHits;

    /**
     * Reset to 0 whenever a test saves a contact.
     */
    private static int collisionTimer;

    private static int auxMask;

    // Bit n is set when the actor touches player n.
    private static int playerMask;

    private static int savedPlayerMask;

    // Per corner, the object index found by the tile collision test, or -1.
    private static int[] tileHits;

    // Per corner, the merged object index of all saved hits, or -1.
    private static int[] mergedHits;

    // X coordinates of the 3x3 probe points around the actor.
    private static int[] probeX;

    // Y coordinates of the 3x3 probe points around the actor.
    private static int[] probeY;

    // Probe point indices tested for each of the four corners.
    private static byte[] topLeftProbes;

    private static byte[] topRightProbes;

    private static byte[] bottomLeftProbes;

    private static byte[] bottomRightProbes;

    // Offsets used to place the probe points.
    private static int[] probeOffsets;

    // The tile data of each door layer.
    static short[][][] doorLayers;

    // The effect regions in the level
    static Effect[] effs;

    // The number of effect regions in the level
    static int eff_count;

    // The tile data for the level
    static short[][] baseTiles;

    // The interactable objects in the level
    static Block[] objects;

    /**
     * Column count, checked by tileAt.
     */
    private static int levelWidth;

    /**
     * Row count. It also sets the bottom bound in checkCollisions: 11008 + levelHeight * 2560, so
     * 10 rows give 36608.
     */
    static int levelHeight;

    // Groups that each list indices into objects.
    static Effect[] groups;

    // Data for the door layers; entries 13 and 14 hold the layer's offset.
    static int[][] doorData;

    // Tests the actor at the given position against players, door layers, base tiles,
    // effect regions, grouped objects, other actors and the level bounds, and saves
    // the results whenever anything was touched.
    private static void checkCollisions(Actor actor, int x, int y) {
        collisionMask = 0;
        baseTileMask = 0;
        boundsMask = 0;
        auxMask = 0;
        aborted = false;
        int playerHits;
        // Players are only tested when the actor has a link that is enabled. The loop reads
        // actors[0..3], so actors must have at least four entries.
        if (actor.link != null && !actor.linkDisabled) {
            int mask = 0;
            int velocityY = actor.velocityY;
            for (int n = 0; n < 4; n++) {
                // Players 0 and 1 count only while velocityY moves the way their reversed flag
                // allows (<= 0 if reversed, >= 0 if not). Players 2 and 3 count only while
                // velocityY <= 0.
                if (actors[n] != null && (n < 2 ? actors[n].reversed ? velocityY <= 0 : velocityY >= 0 : velocityY <= 0) && actor.overlaps(actors[n])) {
                    mask |= 1 << n;
                }
            }
            playerHits = mask;
        } else {
            playerHits = 0;
        }
        playerMask = playerHits;
        // A player contact ends the test here. Only savedPlayerMask is updated, so the other saved
        // results stay as they were from the earlier contact.
        if (playerHits != 0) {
            savedPlayerMask = playerMask;
            return;
        }
        if (doorLayers != null) {
            for (int layer = 0; layer < doorLayers.length; layer++) {
                // Door layers are shifted by their stored offset, so the actor is tested in the
                // layer's own coordinates.
                layerMasks[layer] = collideTiles(actor, x - doorData[layer][13], y - doorData[layer][14], doorLayers[layer]);
                // A layer with no contact that set aborted ends the whole test, and nothing is
                // saved.
                if (layerMasks[layer] == 0 && aborted) {
                    return;
                }
                // Cleared so a flag from a layer that did hit is not seen by the next layer.
                aborted = false;
                if (layerMasks[layer] > 0) {
                    for (int corner = 0; corner < 4; corner++) {
                        // tileHits is overwritten by every collideTiles call, so it must be copied
                        // before the next layer or the base tiles are tested.
                        layerHits[layer][corner] = tileHits[corner];
                        if (tileHits[corner] >= 0) {
                            // Every object hit at a corner is switched to its touchedState, even
                            // if later tests override that corner.
                            objects[tileHits[corner]].state = objects[tileHits[corner]].touchedState;
                        }
                    }
                } else {
                    for (int corner = 0; corner < 4; corner++) {
                        layerHits[layer][corner] = -1;
                    }
                }
                collisionMask |= layerMasks[layer];
            }
        }
        if ((baseTileMask = collideTiles(actor, x, y, baseTiles)) > 0) {
            for (int corner = 0; corner < 4; corner++) {
                baseTileHits[corner] = tileHits[corner];
                if (tileHits[corner] >= 0) {
                    objects[tileHits[corner]].state = objects[tileHits[corner]].touchedState;
                }
            }
        } else {
            for (int corner = 0; corner < 4; corner++) {
                baseTileHits[corner] = -1;
            }
        }
        collisionMask |= baseTileMask;

        // Effect regions
        int probe = -1;
        effectMask = 0;
        for (int corner = 0; corner < 4; corner++) {
            effectHits[corner] = -1;
        }
        if (eff_count > 0) {
            // The grid index is row * 3 + col, so probe 4 is the centre and 1, 3, 5 and 7 are the
            // edge middles.
            probeOffsets[1] = actor.halfSize;
            probeOffsets[2] = actor.size;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    probe++;
                    probeX[probe] = x + probeOffsets[col];
                    probeY[probe] = y + probeOffsets[row];
                }
            }
            // The corner points are moved to the middle between their neighbours
            probeX[0] = probeX[1] + probeX[3] >> 1;
            probeY[0] = probeY[1] + probeY[3] >> 1;
            probeX[2] = probeX[1] + probeX[5] >> 1;
            probeY[2] = probeY[1] + probeY[5] >> 1;
            probeX[6] = probeX[3] + probeX[7] >> 1;
            probeY[6] = probeY[3] + probeY[7] >> 1;
            probeX[8] = probeX[5] + probeX[7] >> 1;
            probeY[8] = probeY[5] + probeY[7] >> 1;
            // Regions are tested in order, so a later region overwrites an earlier one's id at the
            // same corner.
            for (int eff = 0; eff < eff_count; eff++) {
                effectState = 0;
                if (effs[eff].isNear(x, y, actor.size)) {
                    int id = effs[eff].ids[0];
                    // Each corner tries the four probes from its table, and the first probe inside
                    // the region is enough.
                    for (int n = 0; n < 4; n++) {
                        byte point = topLeftProbes[n];
                        if (effs[eff].contains(probeX[point], probeY[point])) {
                            effectHits[0] = id;
                            effectMask |= 8;
                            break;
                        }
                    }
                    for (int n = 0; n < 4; n++) {
                        byte point = topRightProbes[n];
                        if (effs[eff].contains(probeX[point], probeY[point])) {
                            effectHits[1] = id;
                            effectMask |= 4;
                            break;
                        }
                    }
                    for (int n = 0; n < 4; n++) {
                        byte point = bottomLeftProbes[n];
                        if (effs[eff].contains(probeX[point], probeY[point])) {
                            effectHits[2] = id;
                            effectMask |= 2;
                            break;
                        }
                    }
                    for (int n = 0; n < 4; n++) {
                        byte point = bottomRightProbes[n];
                        if (effs[eff].contains(probeX[point], probeY[point])) {
                            effectHits[3] = id;
                            effectMask |= 1;
                            break;
                        }
                    }
                }
            }
        }
        collisionMask |= effectMask;

        // Grouped objects
        probe = -1;
        blockMask = 0;
        for (int corner = 0; corner < 4; corner++) {
            blockHits[corner] = -1;
        }
        if (groups != null) {
            probeOffsets[1] = actor.halfSize;
            probeOffsets[2] = actor.size;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    probe++;
                    probeX[probe] = x + probeOffsets[col];
                    probeY[probe] = y + probeOffsets[row];
                }
            }
            probeX[0] = probeX[1] + probeX[3] >> 1;
            probeY[0] = probeY[1] + probeY[3] >> 1;
            probeX[2] = probeX[1] + probeX[5] >> 1;
            probeY[2] = probeY[1] + probeY[5] >> 1;
            probeX[6] = probeX[3] + probeX[7] >> 1;
            probeY[6] = probeY[3] + probeY[7] >> 1;
            probeX[8] = probeX[5] + probeX[7] >> 1;
            probeY[8] = probeY[5] + probeY[7] >> 1;
            for (int group = 0; group < groups.length; group++) {
                if (groups[group] != null && groups[group].members != null) {
                    for (int member = 0; member < groups[group].members.length; member++) {
                        // Negative member entries and null objects are skipped. A later member
                        // overwrites an earlier one at the same corner.
                        if (groups[group].members[member] >= 0 && objects[groups[group].members[member]] != null) {
                            int index = groups[group].members[member];
                            if (objects[index].isNear(x, y, actor.size)) {
                                for (int n = 0; n < 4; n++) {
                                    byte point = topLeftProbes[n];
                                    if (objects[index].contains(probeX[point], probeY[point])) {
                                        blockHits[0] = index;
                                        blockMask |= 8;
                                        break;
                                    }
                                }
                                for (int n = 0; n < 4; n++) {
                                    byte point = topRightProbes[n];
                                    if (objects[index].contains(probeX[point], probeY[point])) {
                                        blockHits[1] = index;
                                        blockMask |= 4;
                                        break;
                                    }
                                }
                                for (int n = 0; n < 4; n++) {
                                    byte point = bottomLeftProbes[n];
                                    if (objects[index].contains(probeX[point], probeY[point])) {
                                        blockHits[2] = index;
                                        blockMask |= 2;
                                        break;
                                    }
                                }
                                for (int n = 0; n < 4; n++) {
                                    byte point = bottomRightProbes[n];
                                    if (objects[index].contains(probeX[point], probeY[point])) {
                                        blockHits[3] = index;
                                        blockMask |= 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        collisionMask |= blockMask;

        // Other actors
        actorHitCount = 0;
        if (actorCount > 0) {
            // A type 2 actor leaves entries up to its own slot untouched and tests only the slots
            // after it. A partner is counted without an overlap test.
            if (actor.type == 2) {
                actorHits[actor.slot] = false;
                for (int n = 0; n < actor.slot; n++) {
                    actorHits[n] = false;
                }
                if (actor.partnerSlot >= 0) {
                    actorHitCount++;
                    actorHits[actor.partnerSlot] = true;
                }
                for (int n = actor.slot + 1; n < actorCount; n++) {
                    actorHits[n] = false;
                    if (actor.overlaps(actors2[n])) {
                        actorHits[n] = true;
                        actorHitCount++;
                    }
                }
            } else {
                // actors2 and actorHits must have at least actorCount entries.
                for (int n = 0; n < actorCount; n++) {
                    actorHits[n] = false;
                    if (actor.overlaps(actors2[n])) {
                        actorHits[n] = true;
                        actorHitCount++;
                    }
                }
            }
        }

        // Level bounds
        int bounds = 0;
        // Corner bits are 8 top-left, 4 top-right, 2 bottom-left and 1 bottom-right. So 10 means
        // both left corners and 5 both right corners. An actor at the edge uses player 0's bounds
        // and is flagged only while moving toward that bound.
        if (actor.atEdge) {
            if (actor.x - actor.halfSize <= actors[0].leftBound && actor.velocityX < 0) {
                bounds = 10;
            } else if (actor.x + actor.halfSize >= actors[0].rightBound && actor.velocityX > 0) {
                bounds = 5;
            }
        } else if (actor.x - actor.halfSize <= 25088) {
            bounds = 10;
        } else if (actor.x + actor.halfSize >= 83968) {
            bounds = 5;
        }
        // The top bound depends on whether player slot 2 is filled, the actor type, mode and
        // comboLevel.
        int top = 11008;
        if (actors[2] != null) {
            if (actor.type == 2) {
                top = 16640;
            } else if (mode != 0 || comboLevel != 10) {
                top = -81920;
            }
        }
        // 0xc flags both top corners and 3 flags both bottom corners. The bottom is tested only
        // when the top is not hit, and never for type 0 actors.
        if (actor.y - actor.halfSize <= top) {
            bounds |= 0xc;
        } else if (actor.type != 0 && actor.y + actor.halfSize >= 11008 + levelHeight * 2560) {
            bounds |= 3;
        }
        boundsMask = bounds;

        // boundsMask is merged into collisionMask here. Results are saved only when something was
        // touched, so a test that touches nothing leaves the previous contact in place.
        if ((collisionMask |= boundsMask) != 0 || actorHitCount > 0 || playerMask != 0) {
            savedCollisionMask = collisionMask;
            for (int corner = 0; corner < 4; corner++) {
                savedBaseTileHits[corner] = baseTileHits[corner];
                savedEffectHits[corner] = effectHits[corner];
                savedBlockHits[corner] = blockHits[corner];
            }
            savedActorHitCount = actorHitCount;
            for (int n = 0; n < actorCount; n++) {
                savedActorHits[n] = actorHits[n];
            }
            if (doorLayers != null) {
                for (int layer = 0; layer < doorLayers.length; layer++) {
                    for (int corner = 0; corner < 4; corner++) {
                        savedLayerHits[layer][corner] = layerHits[layer][corner];
                    }
                }
            }
            savedBoundsMask = boundsMask;
            collisionTimer = 0;
            savedPlayerMask = playerMask;
        }
    }

    // Merges the saved hits per corner and sets the actor's collision flags
    // if any corner touched something.
    private static void applyContacts(Actor actor) {
        for (int corner = 0; corner < 4; corner++) {
            // Priority per corner is base tiles first, then effect regions, then grouped objects,
            // then door layers in order. Each later one overwrites the earlier.
            mergedHits[corner] = savedBaseTileHits[corner];
            if (savedEffectHits[corner] >= 0) {
                mergedHits[corner] = savedEffectHits[corner];
            }
            if (savedBlockHits[corner] >= 0) {
                mergedHits[corner] = savedBlockHits[corner];
            }
        }
        if (doorLayers != null) {
            for (int layer = 0; layer < doorLayers.length; layer++) {
                int[] hits = savedLayerHits[layer];
                for (int corner = 0; corner < 4; corner++) {
                    if (hits[corner] >= 0) {
                        mergedHits[corner] = hits[corner];
                    }
                }
            }
        }
        // -1 means no corner hit. Contacts from bounds, actors or players alone leave it at -1
        // even though savedCollisionMask may be non-zero.
        actor.collisionFlags = -1;
        for (int corner = 0; corner < 4; corner++) {
            if (mergedHits[corner] >= 0) {
                actor.collisionFlags = savedCollisionMask;
            }
        }
    }

    // Returns the tile at the given cell, or -1 outside the level.
    static short tileAt(int column, int row, short[][] tiles) {
        // tiles is indexed [column][row]. Any cell outside levelWidth by levelHeight gives -1.
        if (column >= 0 && column < levelWidth && row >= 0 && row < levelHeight) {
            return tiles[column][row];
        }
        return -1;
    }
}
