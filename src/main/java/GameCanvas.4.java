import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Updatable, Runnable {

   private static String version = "x.x.x";
   private static boolean running = true;
   private static long startTime;
   private static byte[] buffer;
   private static Camera camera;
   static Player[] actors;
   static Actor[] actors2;
   static int enemyCount;
   static int actorCount;
   private static boolean aborted;
   private static int frameIndex;
   private static int combinedFlags;
   private static int keepPath;
   private static int edgeFlags;
   private static int savedEdgeFlags;
   private static int hitCount;
   private static int linkCount;
   private static boolean[] linked;
   private static int blockedCount;
   private static int flagTimer;
   private static int freeze;
   private static int slotMask;
   private static int bounced;
   private static int[] columnX;
   private static int[] columnY;
   private static int[] cachedSizes;
   private static int[] gridX;
   private static int[] gridY;
   private static byte[] filter;
   private static byte[] filter2;
   private static byte[] filter3;
   private static byte[] filter4;
   private static int[] offsets3;
   private static int[] buffer2;
   static Block[] objects;

   /**
    * Samples a 3x3 grid over the actor's box in tile units and returns a 4-bit side mask, or 0
    * when nothing was hit. offsets3[0] is used as it stands, while [1] and [2] are overwritten
    * every call. It also fills cachedSizes, columnX, buffer2 and the aborted flag.
    */
   private static int computeMask(Actor actor, int x, int y, short[][] map) {
      int cell = -1;
      frameIndex = 0;
      offsets3[1] = actor.halfWidth;
      offsets3[2] = actor.halfHeight;

      for(int row = 0; row < 3; ++row) {
         for(int col = 0; col < 3; ++col) {
            ++cell;
            gridX[cell] = x + offsets3[col];
            gridY[cell] = y + offsets3[row];
         }
      }

      // corner samples are moved to the midpoints of the edges
      gridX[0] = gridX[1] + gridX[3] >> 1;
      // Addition binds tighter than >>, so each value is the average of the two neighbours. For
      // example, 100 and 300 give 200.
      gridY[0] = gridY[1] + gridY[3] >> 1;
      gridX[2] = gridX[1] + gridX[5] >> 1;
      gridY[2] = gridY[1] + gridY[5] >> 1;
      gridX[6] = gridX[3] + gridX[7] >> 1;
      gridY[6] = gridY[3] + gridY[7] >> 1;
      gridX[8] = gridX[5] + gridX[7] >> 1;
      gridY[8] = gridY[5] + gridY[7] >> 1;
      boolean anyHit = false;

      for(int i = 0; i < 9; ++i) {
         // Integer division truncates toward zero, so -100 and +100 both land in tile 0.
         gridX[i] /= 2560;
         gridY[i] /= 2560;
         cachedSizes[i] = tileAt(gridX[i], gridY[i], map);
         int index;
         if ((index = cachedSizes[i]) >= 0 && 4 <= objects[index].kinds[0] && objects[index].kinds[0] <= 9) {
            int centerX = x + actor.halfWidth;
            int centerY = y + actor.halfWidth;
            int radius = actor.halfWidth;
            Block block = objects[index];
            int left = block.x * 2560;
            int top = block.y * 2560;
            int width = block.width * 2560;
            int height = block.height * 2560;
            // 0 = passable, 1 = solid, 2 = touching the slope
            int result;
            label240: {
               int startX;
               int startY;
               int endX;
               int endY;
               switch(block.kinds[0]) {
               // Kinds 4 and 5 are one-way: passable when moving against vy's sign, and they set
               // aborted.
               case 4:
                  if (actor.vy < 0) {
                     aborted = true;
                     result = 0;
                     break label240;
                  }

                  result = 1;
                  break label240;
               case 5:
                  if (actor.vy > 0) {
                     aborted = true;
                     result = 0;
                     break label240;
                  }

                  result = 1;
                  break label240;
               case 6:
                  startX = left;
                  startY = top;
                  endX = left + width;
                  endY = top + height;
                  break;
               case 7:
                  startX = left + width;
                  startY = top;
                  endX = left;
                  endY = top + height;
                  break;
               case 8:
                  startX = left + width;
                  startY = top + height;
                  endX = left;
                  endY = top;
                  break;
               case 9:
                  startX = left;
                  startY = top + height;
                  endX = left + width;
                  endY = top;
                  break;
               default:
                  result = 1;
                  break label240;
               }

               block.hitFlag = false;
               // slopeNum is applied with >>8, so 256 is a slope of one. For example, slopeNum 128
               // at centerX 5120 gives 2560 plus slopeOffset.
               int lineY = (block.slopeNum * centerX >> 8) + block.slopeOffset;
               boolean crossed;
               // Kinds 6 and 7 are crossed when the line lies beyond the centre on one side, 8 and
               // 9 on the other. An uncrossed slope counts as solid.
               switch(block.kinds[0]) {
               case 6:
                  crossed = lineY > centerY;
                  break;
               case 7:
                  crossed = lineY > centerY;
                  break;
               case 8:
                  crossed = lineY < centerY;
                  break;
               case 9:
                  crossed = lineY < centerY;
                  break;
               default:
                  crossed = false;
                  break;
               }

               if (crossed) {
                  // project the centre onto the slope line and measure the distance to it
                  int pointY = centerY >> 8;
                  int pointX = centerX >> 8;
                  int lineEndY = endY >> 8;
                  int lineEndX = endX >> 8;
                  int lineStartY = startY >> 8;
                  int lineStartX = startX >> 8;
                  int dirX = lineEndX - lineStartX;
                  int dirY = lineEndY - lineStartY;
                  // A block whose width and height both shrink to zero here gives length 0, and
                  // the next line throws ArithmeticException.
                  int length = sqrt(dirX * dirX + dirY * dirY);
                  long along = (long)((pointX - lineStartX) * dirX + (pointY - lineStartY) * dirY) / (length * length);
                  int closestX = (int)(lineStartX + along * dirX);
                  int closestY = (int)(lineStartY + along * dirY);
                  int closestZ = 0;
                  int offsetX = pointX - closestX;
                  int offsetY = pointY - closestY;
                  int offsetZ = 0 - closestZ;
                  int distance = sqrt(offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ);
                  // The closest point stays in buffer2 after the call.
                  buffer2[0] = closestX;
                  buffer2[1] = closestY;
                  buffer2[2] = closestZ;
                  if ((distance < 0 ? -distance : distance) < (radius >> 8) + 15) {
                     block.hitFlag = true;
                     result = 2;
                  } else {
                     result = 0;
                  }
               } else {
                  result = 1;
               }
            }

            // Only passable samples are removed; solid (1) and touching (2) samples count as hits.
            if (result == 0) {
               cachedSizes[i] = -1;
            }
         }

         if (cachedSizes[i] >= 0) {
            anyHit = true;
         }
      }

      if (!anyHit) {
         return frameIndex;
      } else {
         // Each filter holds four sample indices. The first sample that hit sets its bit (8, 4, 2,
         // 1) and leaves its block in columnX, otherwise that entry ends negative. On the early
         // return above, columnX keeps the values from the previous call.
         for(int k = 0; k < 4; ++k) {
            byte sample = filter[k];
            if ((columnX[0] = cachedSizes[sample]) >= 0) {
               frameIndex = 8;
               break;
            }
         }

         for(int k = 0; k < 4; ++k) {
            byte sample = filter2[k];
            if ((columnX[1] = cachedSizes[sample]) >= 0) {
               frameIndex |= 4;
               break;
            }
         }

         for(int k = 0; k < 4; ++k) {
            byte sample = filter3[k];
            if ((columnX[2] = cachedSizes[sample]) >= 0) {
               frameIndex |= 2;
               break;
            }
         }

         for(int k = 0; k < 4; ++k) {
            byte sample = filter4[k];
            if ((columnX[3] = cachedSizes[sample]) >= 0) {
               frameIndex |= 1;
               break;
            }
         }

         return frameIndex;
      }
   }

   /**
    * Sweeps the actor from prevX/prevY to x/y one tile at a time. After a contact it searches back
    * to the contact point, then resolves links, edges and side hits. Returns the block index hit,
    * or -1.
    */
   private static int moveActor(Actor actor) {
      actor.hitBlock = -1;
      int hitFlags = 0;
      combinedFlags = 0;
      hitCount = 0;
      blockedCount = 0;
      freeze = 0;
      slotMask = 0;
      int prevX = actor.prevX;
      int prevY = actor.prevY;
      int startX = actor.x;
      int startY = actor.y;
      int probeX = actor.x - actor.halfWidth - 25088;
      int probeY = actor.y - actor.halfWidth - 11008;
      int deltaX = actor.x - prevX;
      int deltaY = actor.y - prevY;
      // Both axes are counted in whole tiles of 2560, and steps is the larger count plus one, so
      // it is never zero. For example, deltaX 6000 and deltaY -1000 give 2 and 0, so 3 steps of
      // 2000 and -333. The leftover -1 is applied after the loop.
      int tilesX = deltaX / 2560 < 0 ? -(deltaX / 2560) : deltaX / 2560;
      int tilesY = deltaY / 2560 < 0 ? -(deltaY / 2560) : deltaY / 2560;
      int steps = tilesX;
      if (tilesX < tilesY) {
         steps = tilesY;
      }

      boolean collided = false;
      int totalX = deltaX;
      int totalY = deltaY;
      int movedX = 0;
      int movedY = 0;
      if (actor.relinkPending) {
         actor.blockIndex = -1;
         actor.targetId = -1;
      }

      // step from the previous position towards the new one, one tile at a time
      actor.x -= deltaX;
      actor.y -= deltaY;
      probeX -= deltaX;
      probeY -= deltaY;
      ++steps;
      int stepX = deltaX / steps;
      int stepY = deltaY / steps;

      for(int step = 0; step < steps; ++step) {
         actor.x += stepX;
         actor.y += stepY;
         probeX += stepX;
         probeY += stepY;
         movedX += stepX;
         movedY += stepY;
         probeAt(actor, probeX, probeY);
         if (combinedFlags != 0 || hitCount > 0 || slotMask != 0) {
            collided = true;
            break;
         }
      }

      if (!collided) {
         // Truncated steps may fall short of the full move, so the remainder gets one more probe.
         if (totalX == movedX && totalY == movedY) {
            actor.blockIndex = -1;
            actor.targetId = -1;
            return -1;
         }

         int restX = totalX - movedX;
         int restY = totalY - movedY;
         actor.x += restX;
         actor.y += restY;
         probeX += restX;
         probeY += restY;
         probeAt(actor, probeX, probeY);
         if (combinedFlags == 0 && hitCount <= 0 && slotMask == 0) {
            actor.blockIndex = -1;
            actor.targetId = -1;
            return -1;
         }

         // The back-off below starts from the whole move.
         movedX = totalX;
         movedY = totalY;
      }

      int backX = movedX;
      int backY = movedY;
      boolean settle;
      label119: {
         // Actors with neither bit 1 nor bit 8 always settle.
         if ((actor.flags & 9) != 0) {
            if (edgeFlags == 0 && slotMask == 0 && hitCount <= 0) {
               settleActor(actor);

               for(int side = 0; side < 4; ++side) {
                  if (columnY[side] >= 0 && objects[columnY[side]].isActive()) {
                     if ((actor.flags & 8) != 0) {
                        actor.cooldown = 0;
                     }

                     settle = true;
                     break label119;
                  }
               }

               settle = false;
            } else {
               settle = true;
            }
         } else {
            settle = true;
         }
      }

      if (settle) {
         // binary search for the contact position
         while(backX != 0 || backY != 0) {
            backX /= 2;
            backY /= 2;
            if (combinedFlags == 0 && hitCount <= 0 && slotMask == 0) {
               actor.x += backX;
               actor.y += backY;
               probeX += backX;
               probeY += backY;
            } else {
               // Contacts equal to exitMask never become hitFlags.
               if (combinedFlags != actor.exitMask) {
                  hitFlags = combinedFlags;
               }

               actor.x -= backX;
               actor.y -= backY;
               probeX -= backX;
               probeY -= backY;
            }

            probeAt(actor, probeX, probeY);
         }

         if ((combinedFlags != 0 || hitCount > 0 || slotMask != 0) && combinedFlags != actor.exitMask) {
            hitFlags = combinedFlags;
         }
      }

      // Bit n of bounced marks side n, and the method then returns -1 without side handling.
      if (bounced != 0) {
         for(int side = 0; side < 4; ++side) {
            if ((bounced & 1 << side) != 0) {
               actor.sideBounced[side] = true;
            }
         }

         actor.blockIndex = -1;
         return actor.blockIndex;
      }

      if ((actor.flags & 8) != 0) {
         actor.cooldown--;
      }

      settleActor(actor);
      if (linkCount > 0) {
         boolean handled = false;

         for(int other = 0; other < actorCount; ++other) {
            if (linked[other]) {
               if (other == actor.partner) {
                  handled = true;
               } else if (actor.targetId != actors2[other].id) {
                  handled = true;
                  updateObject(actors2[other].id, actor, -1, 0);
                  Actor target = actors2[other];
                  // exchange the velocity components along the line between both actors
                  int ownVx = scaleByTime(actor.vx);
                  int ownVy = scaleByTime(actor.vy);
                  int otherVx = scaleByTime(target.vx);
                  int otherVy = scaleByTime(target.vy);
                  int dx = target.x - actor.x;
                  int dy = target.y - actor.y;
                  int distance = sqrt(dx * dx + dy * dy);
                  // The normal is in 8.8 fixed point, so the products are shifted right by 16
                  // below. Two actors at the same position give distance 0 and throw
                  // ArithmeticException.
                  int normalX = (dx << 8) / distance;
                  int normalY = (dy << 8) / distance;
                  int ownNormal = ownVx * normalX + ownVy * normalY;
                  int ownTangent = -ownVx * normalY + ownVy * normalX;
                  int otherNormal = otherVx * normalX + otherVy * normalY;
                  int otherTangent = -otherVx * normalY + otherVy * normalX;
                  // Each actor takes the other's normal component and keeps its own tangent
                  // component.
                  actor.vx = otherNormal * normalX - ownTangent * normalY >> 16;
                  actor.vy = otherNormal * normalY + ownTangent * normalX >> 16;
                  target.vx = ownNormal * normalX - otherTangent * normalY >> 16;
                  target.vy = ownNormal * normalY + otherTangent * normalX >> 16;
                  target.scale = actor.scale;
                  switch(actor.kind) {
                  case 2:
                     actor.scale = 1280;
                     target.scale = 1280;
                     break;
                  default:
                     break;
                  }

                  actor.update();
                  actor.targetId = actors2[other].id;
                  actors2[other].partner = actor.linkId;
               }

               actor.relinkPending = false;
            }
         }

         // With keepPath 0, the actor returns to its start only when no link was handled.
         if (keepPath == 0) {
            if (!handled) {
               actor.x = startX;
               actor.y = startY;
            }

            actor.blockIndex = -1;
            return actor.blockIndex;
         }
      }

      if (savedEdgeFlags > 0) {
         boolean free = true;

         for(int side = 0; side < 4; ++side) {
            if (columnY[side] >= 0) {
               free = false;
            }
         }

         if (flagTimer > 0) {
            free = false;
         }

         if (free) {
            int edges = savedEdgeFlags;
            boolean reflected = false;
            // Each pair of edge bits reflects only when moving into that edge; with no reflection
            // the move is undone.
            if ((edges & 10) == 10 && actor.vx < 0) {
               reflected = true;
               actor.vx = -actor.vx;
               actor.reflect(false);
            }

            if ((edges & 5) == 5 && actor.vx > 0) {
               reflected = true;
               actor.vx = -actor.vx;
               actor.reflect(false);
            }

            if ((edges & 12) == 12) {
               if (actor.vy < 0) {
                  reflected = true;
                  actor.vy = -actor.vy;
                  actor.reflect(true);
               }

               actor.cooldown = 0;
            }

            if ((edges & 3) == 3 && actor.vy > 0) {
               reflected = true;
               actor.vy = -actor.vy;
               actor.reflect(true);
            }

            if (!reflected) {
               actor.x = startX;
               actor.y = startY;
            }

            actor.blockIndex = -1;
            return actor.blockIndex;
         }
      }

      if (flagTimer > 0) {
         actor.moveBy(hitFlags, 2560, 2560, -1);
         actor.blockIndex = -1;
         return actor.blockIndex;
      }

      if ((actor.flags & 64) != 0) {
         for(int side = 0; side < 4; ++side) {
            if (columnY[side] >= 0 && objects[columnY[side]].isActive()) {
               actor.idleTimer = 0;
            }
         }
      }

      int result = actor.blockIndex;
      // reorder the side hits according to the facing
      switch(actor.facing()) {
      case 1: {
         int swap = columnY[0];
         columnY[0] = columnY[3];
         columnY[3] = swap;
         int swap2 = columnY[1];
         columnY[1] = columnY[2];
         columnY[2] = swap2;
         break;
      }
      case 2: {
         int swap = columnY[0];
         columnY[0] = columnY[2];
         columnY[2] = swap;
         int swap2 = columnY[1];
         columnY[1] = columnY[3];
         columnY[3] = swap2;
         break;
      }
      case 4: {
         int swap = columnY[0];
         columnY[0] = columnY[1];
         columnY[1] = swap;
         int swap2 = columnY[3];
         columnY[3] = columnY[2];
         columnY[2] = swap2;
         break;
      }
      default:
         break;
      }

      if (columnY[1] >= 0 && columnY[2] >= 0) {
         columnY[0] = -1;
      }

      // drop duplicate hits of the same block
      for(int first = 0; first < 3; ++first) {
         if (columnY[first] != -1) {
            for(int second = first + 1; second < 4; ++second) {
               if (columnY[first] == columnY[second]) {
                  columnY[second] = -1;
               }
            }
         }
      }

      if (columnY[0] >= 0) {
         if (columnY[2] >= 0 && objects[columnY[0]].kinds[0] != objects[columnY[2]].kinds[0]) {
            objects[columnY[2]].active = false;
         }

         if (columnY[1] >= 0 && objects[columnY[0]].kinds[0] != objects[columnY[1]].kinds[0]) {
            objects[columnY[1]].active = false;
         }
      }

      // The result is the last side still holding a block.
      for(int side = 0; side < 4; ++side) {
         if (columnY[side] >= 0) {
            int blockId = columnY[side];
            updateObject(blockId, actor, -1, 0);
            actor.state = 5;
            result = blockId;
         }
      }

      if (settle) {
         actor.blockIndex = result;
         actor.moveBy(actor.hitBlock, 2560, 2560, result);
         return result;
      } else {
         actor.relinkPending = false;
         return -1;
      }
   }
}
