import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas.
public final class GameCanvas extends Canvas implements Updatable, Runnable {
   private static String version = "x.x.x";
   private static boolean running = true;
   // Background image drawn below the top bar in some scenes.
   private static Image backImage;
   static int[] stepSizes = new int[]{30, 36, 44, 54, 64, 72};
   private static byte[] buffer;
   private static boolean[] blockedSlots;
   private static Random random;
   private static Camera camera;
   static boolean paused;
   static int frameCounter;
   static Player[] actors;
   static Sprite[] sprites;
   private static Sprite[] fonts;
   private static boolean loaded;
   private static byte difficulty3;
   // Current game mode.
   static byte mode;
   private static boolean paused2;
   private static long startTime2;
   private static long gameClock;
   private static long savedClock;
   private static boolean dirty;
   private static long timeLeft;
   private static boolean gameOver;
   private static Image frameImage;
   private static int keysCleared;
   private static short cursor;
   private static short[] charWidths;
   private static int[][] colors;
   static Image screenImage;
   private static int lastMapW;
   private static int lastMapH;
   private static int repaintFlags;

   private static int clipFlags;
   private static boolean aborted;
   private static boolean[] objectHit;
   private static int[] columnX;
   private static int[] columnY;
   private static int[] cachedSizes;

   private static long[] scores;
   private static long elapsedMillis;
   private static long bestTime;
   private static int bestMoves;
   private static int bestScoreValue;
   // True if a redraw is needed in the current frame.
   private static boolean frameDone;
   // Timestamp of the current screen paint operation.
   private static long now;
   // Timestamp of the last screen paint operation.
   private static long lastPaint;
   static int chapter;
   // Current state machine mode/state for game flow control.
   static int gameState;
   private static int[][] levelData;
   private static Effect[] levelSprites;
   private static String[] labels2;
   // Current selected level.
   static int level;
   private static int achievementCounter;
   private static int menuStep;
   private static boolean hidden;
   private static int lastScore;
   static int[][] cardStats;
   private static int menuResult;
   private static int[] mainMenu;
   private static int[] gameOverMenuIdx;
   private static int[] recordMenu;
   private static int[] currentMenu;
   private static int alertLevel;
   private static boolean finished;
   private static int drawX;
   private static int drawY;
   private static int slideOffset;
   private static boolean confirmed;
   private static boolean listDrawn;
   private static int cursorRow;
   private static int cursorMax;
   private static int sortMode;
   private static int sortKeyA;
   private static int sortKeyB;
   private static Image arrow;
   private static byte[] messageBytes;

   // The main callback for rendering the current screen; exceptions while drawing are ignored.
   public final synchronized void paint(Graphics graphics) {
      now = System.currentTimeMillis();
      // After a long gap between paints, cycle the hide/show notifications.
      if (lastPaint > 0L && this.now - lastPaint > 3000L && !hidden) {
         this.hideNotify();
         this.showNotify();
      }

      // Drawing happens only when frameDone has been set, and it is cleared again at once. Each
      // request therefore yields one frame, and platform repaints in between draw nothing.
      // lastPaint is stamped only for frames that are actually drawn.
      if (!frameDone) {
         return;
      }

      frameDone = false;
      lastPaint = System.currentTimeMillis();

      // Any exception while drawing ends the frame silently. frameDone is already cleared, so the
      // frame is not retried until a new redraw is requested.
      try {
         Graphics g = graphics;
         switch (gameState) {
            case 0:
               g = graphics;
               graphics.setColor(0);
               // The screen is 426 x 320, so (213, 160) is the centre used throughout.
               g.fillRect(0, 0, 426, 320);
               sprites[1].drawFrame(g, 0, 213, 160, 0);
               break;
            case 1:
               g = graphics;
               graphics.setClip(0, 0, 426, 320);
               if (frameImage != null) {
                  // Anchor 3 is HCENTER|VCENTER, so the cached frame is centred on the screen.
                  g.drawImage(frameImage, 213, 160, 3);
               } else {
                  drawLowerBackground(g);
                  drawDialogBox(g, 106, 45);
                  if (menuStep >= 1) {
                     drawLabels(g, 2, -1, 2560, 2190 + menuResult);
                  }
               }

               if (menuStep >= 0) {
                  g = graphics;
                  g.setClip(0, 0, 426, 320);
                  drawProgress(g, 280, menuStep, 14);
               }
               break;
            case 2:
               g = graphics;
               addFullScreenEntry();
               int savedStyle = sprites[2].getStyle();
               int lineHeight = sprites[2].getHeight();
               // After the first full draw sets confirmed, later frames redraw only a strip of
               // lineHeight * 2 around y 285, which holds the blinking prompt. With lineHeight 16
               // that strip is y 269..301. The early return skips the style restore at the end of
               // this branch.
               if (confirmed) {
                  g.setClip(0, 285 - lineHeight, 426, lineHeight << 1);
                  drawLowerBackground(g);
                  if (blink(500L)) {
                     Sprite.setGraphics(g);
                     sprites[2].drawText(readPage(2151), 213, 285, 3);
                     return;
                  }
               } else {
                  if (frameImage != null) {
                     g.drawImage(frameImage, 213, 160, 3);
                     sprites[2].setStyle(3);
                     g = graphics;
                     g.setColor(16777215);
                     g.fillRect(0, 285 - lineHeight, 426, lineHeight << 1);
                     g = graphics;
                     Sprite.setGraphics(g);
                     g.setClip(0, 0, 426, 320);
                     sprites[2].setStyle(0);
                     sprites[2].drawText(readPage(2618), 213, 320 - lineHeight, 3);
                     sprites[2].setStyle(3);
                  } else {
                     drawLowerBackground(g);
                     drawDialogBox(g, 106, 45);
                     if (menuStep >= 1) {
                        g = graphics;
                        drawLabels(g, 2, -1, 2560, 2190 + menuResult);
                     }

                     // Set only on the fallback path, so a screen drawn from frameImage is
                     // repainted in full each frame until confirmed is set elsewhere.
                     confirmed = true;
                  }

                  if (blink(500L)) {
                     graphics.setClip(0, 0, 426, 320);
                     g = graphics;
                     Sprite.setGraphics(g);
                     sprites[2].drawText(readPage(2151), 213, 285, 3);
                  }

                  // Restores the style saved at entry; the frameImage path changes it twice.
                  sprites[2].setStyle(savedStyle);
               }
               break;
            case 3:
            case 24:
               g = graphics;
               // Once finished, the list screen is drawn once and then left alone via confirmed.
               // Scroll menus never set confirmed, so they redraw on every frame.
               if (finished) {
                  if (!confirmed) {
                     refreshSoftKeys();
                     graphics.setClip(0, 0, 426, 320);
                     if (currentMenu == gameOverMenuIdx) {
                        drawNumberGrid(graphics);
                     } else if (isScrollMenu(currentMenu)) {
                        drawLevelSelect(graphics);
                     } else {
                        drawListScreen(graphics);
                     }

                     if (!isScrollMenu(currentMenu)) {
                        g = graphics;
                        confirmed = true;
                     }
                  }

                  return;
               }

               if (isScrollMenu(currentMenu)) {
                  drawLevelSelect(graphics);
                  return;
               }

               if (currentMenu == gameOverMenuIdx) {
                  drawNumberGrid(graphics);
                  return;
               }

               // Both this branch and the fall-through below draw the list screen, so any menu
               // that is not a scroll menu or the number grid ends up here.
               if (currentMenu == mainMenu || currentMenu == recordMenu) {
                  drawListScreen(graphics);
                  return;
               }

               drawListScreen(graphics);
               break;
            case 6:
               g = graphics;
               // listDrawn guards only the background and the page body. The header, the page
               // counter and the side panels are redrawn every frame.
               if (!listDrawn) {
                  drawSkyBackground(graphics);
               }

               int pageStyle;
               sprites[2].setTextMode(2);
               // In sort mode 1 the overlay keys are forced to 27 and 2161 before drawOverlay uses
               // them.
               if (sortMode == 1) {
                  sortKeyA = 27;
                  sortKeyB = 2161;
               }

               drawOverlay(g, 2099, 2051);
               graphics.setClip(0, 302, 426, 18);
               pageStyle = sprites[2].getStyle();
               sprites[2].setStyle(3);
               // Page counter shown 1-based, e.g. cursorRow 0 with cursorMax 7 shows "1/7".
               sprites[2].drawString(new StringBuffer().append(cursorRow + 1).append("/").append(cursorMax).toString(), 213, 313, 3);
               sprites[2].setStyle(pageStyle);
               // The left and right panels appear only when a previous or next page exists.
               if (cursorRow > 0) {
                  g = graphics;
                  drawLeftPanel(g);
               }

               if (cursorRow < cursorMax - 1) {
                  g = graphics;
                  drawRightPanel(g);
               }

               if (!listDrawn) {
                  g = graphics;
                  graphics.setClip(0, 50, 426, 260);
                  if (sortMode == 1) {
                     drawStoryText();
                  } else if (sortMode == 0) {
                     drawLoadingScreen();
                  } else {
                     sprites[2].setTextMode(1);
                     // Page 0 shows totals, pages 1..5 show one level each (row = cursorRow - 1),
                     // and later pages show the per-mode counts.
                     if (cursorRow < 1) {
                        short[] titleLines = sprites[3].wrap(readPage(2209), 300, 320);
                        sprites[3].drawWrapped(readPage(2209), titleLines, 213, 68, 0, -1, 3);
                        sprites[2].drawText(readPage(2568), 60, 95, 6);
                        sprites[2].drawText(readPage(2562), 60, 113, 6);
                        sprites[2].drawText(readPage(2569), 60, 131, 6);
                        sprites[2].drawText(readPage(2570), 60, 149, 6);
                        sprites[2].drawText(readPage(2564), 60, 167, 6);
                        sprites[2].drawText(readPage(2563), 60, 185, 6);
                        sprites[2].drawText(readPage(2573), 60, 203, 6);
                        sprites[2].drawText(readPage(2571), 60, 221, 6);
                        sprites[2].drawText(readPage(2572), 60, 239, 6);
                        sprites[2].drawString(new StringBuffer().append("").append(scores[0]).toString(), 353, 95, 10);
                        sprites[2].drawString(formatClock(scores[2], false), 353, 113, 10);
                        sprites[2].drawString(new StringBuffer().append("").append(scores[1]).toString(), 353, 131, 10);
                        sprites[2].drawString(new StringBuffer().append("").append(scores[3]).toString(), 353, 149, 10);
                        sprites[2].drawString(new StringBuffer().append("").append(formatCount(scores[12], true, 0)).toString(), 353, 167, 10);
                        sprites[2].drawString(new StringBuffer().append("").append(scores[13]).toString(), 353, 185, 10);
                        sprites[2].drawString(applyAffix(formatCount(scores[14], true, 0)), 353, 203, 10);
                        sprites[2].drawString(applyAffix(formatCount(scores[15], true, 0)), 353, 221, 10);
                        sprites[2].drawString(new StringBuffer().append("").append(scores[16]).toString(), 353, 239, 10);
                     } else if (cursorRow < 6) {
                        int row = cursorRow - 1;
                        int titleStyle = sprites[3].getStyle();
                        short[] titleLines = sprites[3].wrap(readPage(2209), 300, 320);
                        sprites[3].drawWrapped(readPage(2209), titleLines, 213, 68, 0, -1, 3);
                        sprites[3].setStyle(0);
                        sprites[3].drawText(readPage(row + 2144), 213, 95, 3);
                        sprites[2].drawText(readPage(2562), 60, 135, 6);
                        // Each per-level record takes five consecutive entries starting at 17 +
                        // row * 5, so row 2 uses entries 27 to 31. 360000000 marks a time with no
                        // record and is shown as "-".
                        if (scores[17 + row * 5] == 360000000L) {
                           sprites[2].drawString("-", 353, 135, 10);
                        } else {
                           sprites[2].drawString(formatClock(scores[17 + row * 5], false), 353, 135, 10);
                        }

                        sprites[2].drawText(readPage(2563), 60, 153, 6);
                        // 999999 marks a count with no record and is shown as "-", like the time
                        // at 17 + row * 5.
                        if (scores[18 + row * 5] == 999999L) {
                           sprites[2].drawString("-", 353, 153, 10);
                        } else {
                           sprites[2].drawString(new StringBuffer().append("").append(scores[18 + row * 5]).toString(), 353, 153, 10);
                        }

                        sprites[2].drawText(readPage(2564), 60, 171, 6);
                        if (scores[20 + row * 5] == 999999L) {
                           sprites[2].drawString("-", 353, 171, 10);
                        } else {
                           sprites[2].drawString(new StringBuffer().append("").append(formatCount(scores[20 + row * 5], true, 0)).toString(), 353, 171, 10);
                        }

                        // The entry at 19 + row * 5 is shown only for the fifth level (row 4,
                        // entries 36 and 37 around it).
                        if (row == 4) {
                           sprites[2].drawText(readPage(2565), 60, 189, 6);
                           if (scores[19 + row * 5] == 360000000L) {
                              sprites[2].drawString("-", 353, 189, 10);
                           } else {
                              sprites[2].drawString(formatClock(scores[19 + row * 5], false), 353, 189, 10);
                           }
                        }

                        sprites[3].setStyle(titleStyle);
                     } else {
                        short[] titleLines = sprites[3].wrap(readPage(2209), 300, 320);
                        sprites[3].drawWrapped(readPage(2209), titleLines, 213, 68, 0, -1, 3);
                        sprites[2].drawText(readPage(2410), 60, 95, 6);
                        sprites[2].drawText(readPage(2412), 60, 113, 6);
                        sprites[2].drawText(readPage(2408), 60, 131, 6);
                        sprites[2].drawText(readPage(2414), 60, 149, 6);
                        sprites[2].drawText(readPage(2538), 60, 167, 6);
                        sprites[2].drawText(readPage(2574), 353, 95, 10);
                        sprites[2].drawString(new StringBuffer().append("").append(scores[4]).toString(), 353, 113, 10);
                        sprites[2].drawString(new StringBuffer().append("").append(scores[7]).toString(), 353, 131, 10);
                        sprites[2].drawString(new StringBuffer().append("").append(scores[8]).toString(), 353, 149, 10);
                        sprites[2].drawString(new StringBuffer().append("").append(scores[11]).toString(), 353, 167, 10);
                     }
                  }

                  listDrawn = true;
               }
               break;
            case 11:
               g = graphics;
               graphics.setColor(858189);
               g.fillRect(0, 0, 426, 320);
               if (currentMenu != recordMenu && currentMenu == gameOverMenuIdx) {
                  try {
                     drawNumberGrid(graphics);
                  } catch (Exception e) {
                  }
               }

               graphics.setClip(0, 0, 426, 320);
               sprites[2].reset();
               short[] messageLines = sprites[2].wrap(messageBytes, 140, 320);
               sprites[2].setTextMode(1);
               g = graphics;
               // Box height grows with the line count in messageLines[0]. With gap 2, height 16
               // and 3 lines this is (2 + 16 + 3) * 3 + 10 = 73.
               drawMessageBox(g, 140, (sprites[2].getLineGap() + sprites[2].getHeight() + 3) * messageLines[0] + 10);
               // The message body is skipped when chapter is a multiple of 5, including 0; only
               // the box is drawn then.
               if (chapter % 5 != 0) {
                  g = graphics;
                  sprites[2].drawWrappedTo(g, messageBytes, messageLines, 213, 160, 0, -1, 3);
               }
               break;
            case 13:
               g = graphics;
               if (confirmed) {
                  // Mirrors the condition at the end of the full draw below. Later frames only
                  // blink the prompt in a strip of promptHeight * 2 around y 280; otherwise they
                  // draw nothing.
                  if (lastScore >= 0 && menuStep == 15 && mode != 10) {
                     int promptHeight = sprites[2].getHeight();
                     g = graphics;
                     graphics.setClip(0, 280 - promptHeight, 426, promptHeight << 1);
                     drawLowerBackground(g);
                     if (blink(500L)) {
                        g = graphics;
                        Sprite.setGraphics(g);
                        sprites[2].drawText(readPage(2151), 213, 280, 3);
                        return;
                     }
                  }

                  return;
               }

               if (menuStep >= 15) {
                  g = graphics;
                  addFullScreenEntry();
               }

               int menuStyle = sprites[2].getStyle();
               sprites[2].setStyle(2);
               if (menuStep >= 2) {
                  g = graphics;
                  graphics.setClip(0, 0, 426, 320);
                  drawLowerBackground(g);
                  drawDialogBox(g, 106, 45);
                  graphics.setClip(0, 0, 426, 320);
                  // Clamps lastScore to 0..13. Values 0..8 pick label 2190 + lastScore, and 9..13
                  // pick 2287..2291; 14 or a negative value falls back to label 2190. After this
                  // clamp the check below is always true.
                  if (lastScore >= 14 || lastScore < 0) {
                     lastScore = 0;
                  }

                  if (lastScore >= 0) {
                     g = graphics;
                     if (lastScore < 9) {
                        drawLabels(g, 2, -1, 2560, 2190 + lastScore);
                     } else {
                        switch (lastScore - 9) {
                           case 0:
                              drawLabels(graphics, 2, 16, -1, 2287);
                              break;
                           case 1:
                              drawLabels(graphics, 2, 16, -1, 2288);
                              break;
                           case 2:
                              drawLabels(graphics, 2, 16, -1, 2289);
                              break;
                           case 3:
                              drawLabels(graphics, 2, 16, -1, 2290);
                              break;
                           case 4:
                              drawLabels(graphics, 2, 16, -1, 2291);
                        }
                     }
                  }

                  if (lastScore >= 0 && menuStep == 15 && mode != 10) {
                     g = graphics;
                     if (blink(500L)) {
                        sprites[2].drawText(readPage(2151), 213, 280, 3);
                     }

                     confirmed = true;
                  } else if (hidden) {
                     drawProgress(graphics, 280, menuStep, 14);
                  }

                  sprites[2].setStyle(menuStyle);
               }
               break;
            case 14:
               renderFrame(graphics);
               break;
            case 15:
               g = graphics;
               // A non-zero clipFlags asks for one full redraw, after which it is reset to 0.
               // Frames in between redraw only the banner.
               if (clipFlags != 0) {
                  addFullScreenEntry();
                  // Column 4 of the level's card stats selects the colour pair for the top
                  // gradient.
                  int colorIndex = cardStats[level][4];
                  g = graphics;
                  drawGradientBar(0, 0, 426, 32, colors[colorIndex][0], colors[colorIndex][1], g);
                  graphics.drawImage(backImage, 0, 32, 20);
                  drawDialogBox(g, 106, 20);
                  Sprite.setGraphics(graphics);
                  g.setClip(0, 0, 426, 320);
                  if (mode != 9 && mode != 10) {
                     // Anchor 24 is TOP|RIGHT, so the arrow's right edge sits at x 406.
                     g.drawImage(arrow, 406, 176, 24);
                  } else {
                     g.drawImage(arrow, 406, 126, 24);
                  }

                  if (mode == 9 || mode == 10) {
                     graphics.setColor(3414901);
                     graphics.fillRect(0, 251, 426, 53);
                     int nameStyle = sprites[3].getStyle();
                     sprites[3].setStyle(0);
                     sprites[3].drawText(readPage(2144 + level), 5, 265, 6);
                     graphics.setClip(0, 245, 426, 6);
                     g.setColor(15204011);
                     g.fillRect(0, 245, 426, 6);
                     sprites[3].setStyle(nameStyle);
                  }

                  graphics.setClip(0, 0, 426, 320);
                  drawProgressBar();
                  drawOverlay(graphics, drawX, drawY);
                  clipFlags = 0;
               } else {
                  g = graphics;
                  drawBanner(g, 278, 2, 2, true, 3414901, 500L);
               }
               break;
            case 16:
               g = graphics;
               addFullScreenEntry();
               if (!confirmed) {
                  g = graphics;
                  graphics.setClip(0, 0, 426, 320);
                  // Anchor 0 is treated as TOP|LEFT by drawImage, placing the back image just
                  // below the 32 px top bar.
                  graphics.drawImage(backImage, 0, 32, 0);
                  g = graphics;
                  graphics.setClip(0, 0, 426, 320);
                  // Opens the centre band by 10 px per drawn frame, capped at 53: 10, 20, 30, 40,
                  // 50, 53, so six frames. At the cap the band spans y 107..213, and confirmed is
                  // set so later frames only redraw the bottom banner strip.
                  slideOffset += 10;
                  if (slideOffset >= 53) {
                     slideOffset = 53;
                     confirmed = true;
                  }

                  fonts[1].drawFrame(g, 5, 0, 160 - slideOffset, 0);
                  fonts[1].drawFrame(g, 6, 0, 160 + slideOffset, 0);
                  // Clips to the band of height slideOffset * 2 centred on y 160, so the gradient
                  // and fill below cover only the opened part.
                  g.setClip(0, 160 - slideOffset, 426, slideOffset << 1);
                  drawGradientBar(0, 0, 426, 160, -16135284, -12150869, g);
                  g.setColor(-12150869);
                  g.fillRect(0, 160, 426, 160);
                  if (alertLevel > 0) {
                     actors[0].draw(graphics, false);
                  }

                  // repaintFlags is rebuilt on each opening frame. It starts at 62, gains 0x40
                  // (giving 126) for modes 0, 1, 3 and 8, and is replaced by 336 for mode 5. It is
                  // set to 1 before paintHud, so drawHud and paintHud see different flags.
                  repaintFlags = 62;
                  if (mode != 0 && mode != 3 && mode != 8 && mode != 1) {
                     if (mode == 5) {
                        repaintFlags = 336;
                     }
                  } else {
                     repaintFlags |= 0x40;
                  }

                  g = graphics;
                  drawHud(g);
                  repaintFlags = 1;

                  paintHud(graphics);
                  g = graphics;
                  Sprite.setGraphics(g);
                  if (mode != 9 && mode != 10) {
                     Sprite.textCursor = 0;

                     try {
                        // 2210 is kept for any mode not listed in the switch below.
                        int textId = 2210;
                        switch (mode) {
                           case 0:
                              textId = 2409;
                              break;
                           case 1:
                              textId = 2412;
                              break;
                           case 2:
                              textId = 2413;
                              break;
                           case 3:
                              textId = 2408;
                              break;
                           case 5:
                              textId = 2414;
                              break;
                           case 8:
                              textId = 2538;
                              break;
                        }

                        g = graphics;
                        graphics.setClip(0, 0, 426, 320);
                        sprites[3].drawText(readPage(textId), 213, 160, 3);
                        sprites[2].drawString(new StringBuffer().append(new String(readPage(2150), "UTF-8")).append(" ").append(achievementCounter).toString(), 213, 160 + sprites[3].getHeight(), 17);
                     } catch (Exception e) {
                     }

                     Sprite.textCursor = 0;
                  } else {
                     Sprite.textCursor = 0;
                     sprites[3].setTextMode(0);

                     try {
                        // frameCounter 35 shows a single fixed text. Otherwise the stage number is
                        // frameCounter % 7 + 1, in 1..7 for non-negative counters; for example 10
                        // gives 4.
                        if (frameCounter == 35) {
                           sprites[2].drawString(new String(readPage(2551), "UTF-8"), 213, 160, 3);
                        } else {
                           String levelName = new String(readPage(2144 + level), "UTF-8");
                           short[] nameLines = sprites[3].wrap(levelName.getBytes("UTF-8"), 200, 320);
                           sprites[3].drawWrappedTo(graphics, levelName.getBytes("UTF-8"), nameLines, 213, 151, 0, -1, 3);
                           Sprite.textCursor = 0;
                           sprites[2].drawString(new StringBuffer().append(new String(readPage(2150), "UTF-8")).append(" ").append(frameCounter % 7 + 1).toString(), 213, 169, 3);
                        }
                     } catch (Exception e) {
                     }
                  }

                  drawOverlay(graphics, drawX, drawY);
               } else {
                  int bannerHeight = sprites[2].getHeight();
                  g = graphics;
                  graphics.setClip(0, 311 - bannerHeight, 426, bannerHeight << 1);
                  graphics.drawImage(backImage, 0, 32, 0);
                  g = graphics;
                  drawBanner(g, 311, 2, 2, false, 0, 500L);
               }
               break;
            case 17:
               g = graphics;
               addFullScreenEntry();
               if (mode == 9) {
                  drawBlackBackground(graphics);
                  drawDialogBox(graphics, 80, 115);

                  try {
                     int headerStyle = sprites[3].getStyle();
                     sprites[3].setStyle(0);
                     sprites[3].drawText(readPage(2211), 213, 145, 3);
                     sprites[3].setStyle(headerStyle);
                     int bodyStyle = sprites[2].getStyle();
                     sprites[2].setStyle(2);
                     if (paused) {
                        sprites[2].drawText(readPage(2255), 213, 175, 3);
                     } else {
                        String stageText;
                        stageText = "";

                        // readPage bytes are decoded as UTF-8, and the String constructor can
                        // throw UnsupportedEncodingException. On failure stageText stays empty and
                        // the line draws blank instead of aborting the screen.
                        try {
                           stageText = new StringBuffer().append(new String(readPage(2150), "UTF-8")).append(" ").append(frameCounter % 7 + 1).append(" ").append(new String(readPage(2579), "UTF-8")).toString();
                        } catch (Exception e) {
                        }

                        sprites[2].drawString(stageText, 213, 175, 3);
                     }

                     sprites[2].setStyle(bodyStyle);
                  } catch (Exception e) {
                  }

                  graphics.setClip(0, 0, 426, 320);
                  drawOverlay(graphics, drawX, drawY);
                  g = graphics;
                  drawBanner(g, 285, 2, 2, false, 0, 500L);
               }
               break;
            case 18:
               g = graphics;
               renderFrame(graphics);
               break;
            case 19:
               // This state draws nothing.
               break;
            case 20:
               g = graphics;
               addFullScreenEntry();
               Sprite.setGraphics(graphics);
               drawBlackBackground(graphics);
               graphics.setColor(2848350);
               graphics.fillRect(202, 0, 22, 320);
               graphics.setColor(212266);
               graphics.fillRect(209, 0, 8, 320);
               drawDialogBox(graphics, 140, 130);
               graphics.setClip(0, 0, 426, 320);
               fonts[1].drawFrame(graphics, 3, 0, 270, 0);
               int summaryStyle = sprites[3].getStyle();
               sprites[3].setStyle(0);
               short[] summaryLines = sprites[3].wrap(readPage(2211), 426, 320);
               sprites[3].drawWrappedTo(Sprite.getGraphics(), readPage(2211), summaryLines, 213, 20, 0, -1, 3);
               Sprite.textCursor = 0;
               sprites[3].setStyle(summaryStyle);

               try {
                  int valueStyle = sprites[2].getStyle();
                  sprites[2].setStyle(2);
                  short[] labelLines = sprites[2].wrap(readPage(2626), 426, 320);
                  sprites[2].drawWrappedTo(graphics, readPage(2626), labelLines, 110, 160, 0, -1, 20);
                  sprites[2].drawString(applyAffix(formatCount(savedClock, true, 0)), 250, 160, 20);
                  labelLines = sprites[2].wrapString(new String(readPage(2158), "UTF-8"), 426);
                  sprites[2].drawWrappedTo(graphics, readPage(2158), labelLines, 110, 180, 0, -1, 20);
                  // Adds 999 ms before formatting, for example 1001 becomes 2000.
                  sprites[2].drawString(formatClock(elapsedMillis + 999L, false), 250, 180, 20);
                  labelLines = sprites[2].wrapString(new String(readPage(2581), "UTF-8"), 426);
                  sprites[2].drawWrappedTo(graphics, readPage(2581), labelLines, 110, 200, 0, -1, 20);
                  // Integer division drops the partial second before scaling, for example 12345
                  // becomes 12 * 10 = 120.
                  sprites[2].drawString(new String(new StringBuffer().append("").append(timeLeft / 1000L * 10L).toString()), 250, 200, 20);
                  labelLines = sprites[2].wrapString(new String(readPage(2627), "UTF-8"), 426);
                  sprites[2].drawWrappedTo(graphics, readPage(2627), labelLines, 110, 220, 0, -1, 20);
                  sprites[2].drawString(applyAffix(formatCount(gameClock, true, 0)), 250, 220, 20);
                  sprites[2].setStyle(valueStyle);
               } catch (Exception e) {
               }

               if (mode == 9) {
                  sprites[19].drawFrame(graphics, 4, 213, 64, 0);
               }

               drawOverlay(graphics, drawX, drawY);
               g = graphics;
               drawBanner(g, 311, 2, 3, false, 0, 500L);
               // hidden is set after this summary, which stops the 3000 ms hide/show cycle in
               // paint and enables the progress display in state 13.
               hidden = true;
               break;
            case 21:
               g = graphics;
               addFullScreenEntry();
               Sprite.setGraphics(graphics);
               drawBlackBackground(graphics);
               drawDialogBox(graphics, 160, 80);
               int resultStyle = sprites[3].getStyle();
               sprites[3].setStyle(0);
               short[] resultLines = sprites[3].wrap(readPage(2561), 426, 320);
               sprites[3].drawWrappedTo(Sprite.getGraphics(), readPage(2561), resultLines, 213, 100, 0, -1, 3);
               sprites[3].setStyle(resultStyle);
               Sprite.textCursor = 0;

               // A failure inside this block skips the remaining rows only. The overlay and the
               // banner below are still drawn.
               try {
                  int rowStyle = sprites[2].getStyle();
                  sprites[2].setStyle(2);
                  sprites[2].drawString(new String(readPage(2566), "UTF-8"), 248, 118, 3);
                  sprites[2].drawString(new String(readPage(2567), "UTF-8"), 355, 118, 3);
                  sprites[2].drawString(new String(readPage(2158), "UTF-8"), 10, 142, 6);
                  sprites[2].drawString(formatClock(bestTime, false), 233, 142, 3);
                  // Per-level records use the same five-entry layout as the statistics pages: the
                  // time at 17, the count at 18 and the value at 20, each plus 5 * level.
                  if (scores[17 + 5 * level] == 360000000L) {
                     sprites[2].drawString("-", 293, 139, 3);
                  } else {
                     sprites[2].drawString(formatClock(scores[17 + 5 * level], false), 293, 142, 3);
                  }

                  short[] rowLines = sprites[2].wrap(readPage(2563), 119, 320);
                  sprites[2].drawWrappedTo(Sprite.getGraphics(), readPage(2563), rowLines, 10, 190, 0, -1, 6);
                  sprites[2].drawString(new StringBuffer().append("").append(bestMoves).toString(), 233, 190, 3);
                  if (scores[18 + 5 * level] == 999999L) {
                     sprites[2].drawString("-", 293, 190, 3);
                  } else {
                     sprites[2].drawString(new StringBuffer().append("").append(scores[18 + 5 * level]).toString(), 293, 190, 3);
                  }

                  rowLines = sprites[2].wrap(readPage(2564), 119, 320);
                  sprites[2].drawWrappedTo(Sprite.getGraphics(), readPage(2564), rowLines, 10, 230, 0, -1, 6);
                  sprites[2].drawString(new StringBuffer().append("").append(formatCount(bestScoreValue, true, 0)).toString(), 233, 230, 3);
                  if (scores[20 + 5 * level] == 999999L) {
                     sprites[2].drawString("-", 293, 230, 3);
                  } else {
                     sprites[2].drawString(new StringBuffer().append("").append(scores[20 + 5 * level]).toString(), 293, 230, 3);
                  }

                  sprites[2].setStyle(rowStyle);
               } catch (Exception e) {
               }

               drawOverlay(graphics, drawX, drawY);
               g = graphics;
               drawBanner(g, 285, 2, 3, false, 0, 500L);
               break;
            case 25:
               g = graphics;
               addFullScreenEntry();
               graphics.setClip(0, 0, 426, 320);
               drawLowerBackground(g);
               drawDialogBox(g, 106, 45);
               sprites[2].reset();
               // The notice wraps to 406 px, leaving 10 px on each side of the 426 px screen.
               short[] noticeLines = sprites[2].wrap(readPage(2259), 406, 70);
               sprites[2].drawWrapped(readPage(2259), noticeLines, 213, 98, 0, -1, 3);
               g = graphics;
               // The lower-half clip keeps the blinking prompt from touching the notice text above
               // y 160.
               graphics.setClip(0, 160, 426, 160);
               if (blink(500L)) {
                  sprites[2].drawText(readPage(2151), 213, 280, 3);
               }
               break;
            case 26:
               g = graphics;
               drawMap(graphics);
               break;
            case 27:
               g = graphics;
               addFullScreenEntry();
               drawMainScreen(graphics);
               // levelSprites[0] is optional; the tooltip below is drawn either way.
               if (levelSprites[0] != null) {
                  g = graphics;
                  levelSprites[0].draw(g);
               }

               graphics.setClip(0, 0, 426, 320);
               g = graphics;
               drawTooltip(g, levelData[0][1], levelData[0][3], labels2[0], levelData[0][4]);
               graphics.setClip(0, 0, 426, 320);
               drawOverlay(graphics, 2051, 2076);
               g = graphics;
               drawBanner(g, 311, 2, 2, false, 0, 500L);
               break;
            case 28:
               g = graphics;
               paintScreen(graphics);
               break;
            case 29:
               g = graphics;
               paintPage(graphics);
         }
      } catch (Exception e) {
      }
   }
}
