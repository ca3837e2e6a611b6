import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public final class GameCanvas extends Canvas implements Updatable, Runnable {

    private static String version = "x.x.x";

    private static boolean running = true;
    private static long startTime;
    private static byte[] buffer;

    static int frameCounter = 0;

    static Player[] actors;

    static Sprite[] sprites;
    private static Sprite[] fonts;

    private static Sprite background;
    private static boolean loaded;

    static Actor[] enemies;
    static int enemyCount;

    static byte mode;
    private static boolean paused2;
    private static boolean dirty;
    private static boolean gameOver;
    private static Image background2;

    private static int cursorY;
    static int keyFlags;
    private static int keysCleared;

    private static byte[] dataBuffer;

    private static Image backImage;

    private static int lastMapW;
    private static int lastMapH;
    private static byte[] cardData;
    private static byte[] bannerData;

    private static boolean aborted;

    private static int[] columnX;

    private static long[] scores;

    static int chapter;

    private static boolean cheatToggle;

    private static byte cheatTimer;

    private static byte cheatTimerB;

    private static int[] mainMenu;

    private static int[] optionMenu;

    private static int blinkPhase;

    private static int[] recordMenu;

    private static int[] aboutMenu;

    private static int[] scoreMenu;

    private static int[] helpMenuY;

    private static int[] inventoryMenu;

    private static int fadeTimer;
    private static int[] currentMenu;
    private static int currentPage2;
    /** Starting option after scroll. */
    private static int firstVisibleItem;
    /** Visible options after scroll. */
    private static int visibleItemCount;
    /** Options available on menu. */
    private static int itemCount2;

    private static int alertLevel;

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

    /** Blink phase of the selected entry. */
    private static int blinkCounter;

    private static int fadeAlpha;

    /**
     * Draw main game screen.
     * @param g Screen to which drawing.
     */
    private static void drawMainScreen(Graphics g) {
        setPlayClip(g);
        drawHud(g);
        g.drawImage(backImage, 0, 32, 20);
        paintHud(g);
        drawBlocks(g, false);
        // The HUD is drawn first, in the rows above y = 32. Enemies and the other sprites are then
        // clipped to the play area so they cannot draw over it.
        g.setClip(0, 32, 426, 320);
        for (int i = 0; i < enemyCount; ++i) {
            enemies[i].render(g, i);
        }
        drawGifts(g);
        renderOverlay(g);
        if (mode == 5) {
            renderPlayers(g);
        } else if (mode == 0) {
            drawActors(g);
        }
        actors[0].render(g, false);
        if (actors[1] != null && actors[1].visible) {
            actors[0].render(g, true);
        }
    }

    /**
     * Display level selection screen.
     * @param screen Screen display.
     */
    private static void drawLevelSelect(Graphics screen) {
        if (confirmed) {
            return;
        }

        drawSkyBackground(screen);
        Sprite.prepareFrame(screen);
        // The curtain opens by a sixteenth of slideLimit per call and stops at half of it. For
        // example, slideLimit 160 opens 10 pixels per frame and stops at 80 after 8 frames. Once
        // it is fully open, confirmed is set and later calls return at the top.
        int midX = getMenuY();
        int midY = getMenuHeight() + 24;
        sprites[2].setStyle(2);
        int totalHeight = itemCount2 * 37 - sprites[2].getAscent();
        int startY = midY - totalHeight / 2;
        int midYScreen = 142;
        int slideLimit = totalHeight + 25;
        Graphics g = screen;
        screen.setClip(0, 0, 426, 320);
        slideOffset += slideLimit >> 4;
        if (slideOffset >= (slideLimit >> 1)) {
            slideOffset = slideLimit >> 1;
            confirmed = true;
        }

        // The two door halves sit above and below y = 142. The clip that follows keeps all later
        // drawing inside the gap between them.
        fonts[1].drawFrame(g, 5, 0, 142 - slideOffset, 0);
        fonts[1].drawFrame(g, 6, 0, 142 + slideOffset, 0);
        g.setClip(0, 142 - slideOffset, 426, slideOffset << 1);

        // While an alert is showing, only the doors are drawn and the menu is not.
        if (alertLevel > 0) {
            return;
        }

        // Menu arrays are laid out as follows. Index 0 holds the title text id, where 0x803 means
        // no title. Indexes 1 to length-3 are entries whose low 16 bits are a text id and whose
        // high bits are flags. The last two slots are never drawn as entries.
        int rowY = startY + (sprites[2].getHeight() / 2 - 7);
        if ((currentMenu[0] & 0xFFFF) != 0x803) {
            sprites[2].setStyle(2);
            byte[] text = loadText(currentMenu[0]);
            Sprite.prepareFrame(screen);
            short[] lines = sprites[2].layoutText(text, 80, 320);
            sprites[2].drawText(text, lines, 44, rowY, 0, -1, 3);
        }

        int offset = rowY - 18;
        int count = currentMenu.length - 3;
        int i;
        maxTextWidth(2, currentMenu);
        addButton(1, 2, 0, 0, 53, 16);
        for (i = 1; i <= count; ++i) {
            int part = currentMenu[i];
            addChildEntry(1, fadeAlpha, midX - (fonts[2].frameWidth(1) >> 1), offset + (i - 1) * 37 - (fonts[2].frameHeight(1) >> 1), fonts[2].frameWidth(1), fonts[2].frameHeight(1) - 5);
            if (i == currentPage2) {
                int color = sprites[3].getColor();
                sprites[3].setColor(0);
                // blinkCounter & 8 is either 0 or 8, so the test is true while bit 3 is clear. The
                // highlighted frame therefore blinks in 8-count halves, unless a cursorY bit in
                // 2064 holds it lit.
                if ((cursorY & 2064) != 0 || (blinkCounter & 8) < 4) {
                    fonts[2].drawFrame(screen, 1, midX - (fonts[2].frameWidth(1) >> 1), offset + (i - 1) * 37 - (fonts[2].frameHeight(1) >> 1), 0);
                } else {
                    fonts[2].drawFrame(screen, 0, midX - (fonts[2].frameWidth(0) >> 1), offset + (currentPage2 - 1) * 37 - (fonts[2].frameHeight(0) >> 1), 0);

                }
                sprites[3].drawString(screen, loadText(part & 0xFFFF), midX, offset + (i - 1) * 37 + 3, 3);
                sprites[3].setColor(color);
            } else {
                int save = sprites[2].getColor();
                sprites[2].setColor(3);
                fonts[2].drawFrame(screen, 0, midX - (fonts[2].frameWidth(0) >> 1), offset + (i - 1) * 37 - (fonts[2].frameHeight(0) >> 1), 0);
                sprites[2].drawString(screen, loadText(part & 0xFFFF), midX, offset + (i - 1) * 37, 3);
                sprites[2].setColor(save);

            }
        }

        // These menus force drawX to 0x803 before the overlay is drawn, whatever value it held
        // before.
        if (currentMenu == inventoryMenu || currentMenu == helpMenuY || currentMenu == aboutMenu || currentMenu == scoreMenu) {
            drawX = 0x803;
        }

        drawOverlay(screen, drawX, drawY);
    }

    /**
     * Draw number-grid (levels, inventory)
     * @param g Screen to draw.
     */
    private static void drawNumberGrid(Graphics g) {
        Sprite.prepareFrame(g);
        g.setColor(0x0);
        g.fillRect(0, 0, 426, 320);
        for (int i = 0; i < 5; ++i) {
            sprites[2].drawString(readPage(i + 2144), 2, 20 + i * 15, 6);
            for (int j = 0; j < 7; ++j) {
                // The grid has 5 rows of 7 cells, and the cell at row i, column j has index i*7+j.
                // The row labels come from pages 2144 to 2148.
                if (i * 7 + j == currentPage2) {
                    g.setColor(0xff00);
                    g.fillRect(35 + j * 13, 10 + i * 15, 20, 20);
                }
                sprites[2].drawString(new StringBuffer().append("").append(j + 1).toString(), 45 + j * 13, 20 + i * 15, 3);
            }
        }

        g.setClip(0, 0, 426, 320);
        Sprite.prepareFrame(g);
        drawOverlay(g, drawX, drawY);
    }

    /**
     * Draws a menu list screen.
     * @param screen Graphics object to use for drawing.
     */
    private static void drawListScreen(Graphics screen) {
        refreshSoftKeys();

        if (currentMenu == mainMenu) {
            addEntry(2, 10, 0, 0, 0, 20, 20, -1, 49, 0);
            addEntry(2, 12, 0, 406, 0, 20, 20, -1, 51, 0);
            addEntry(2, 13, 0, 0, 300, 20, 20, -1, 55, 0);
            addEntry(2, 14, 0, 406, 300, 20, 20, -1, 57, 0);
        }

        Sprite.prepareFrame(screen);

        int midX = getMenuY();
        int midY = getMenuHeight();
        sprites[2].setStyle(6);
        int totalHeight = itemCount2 * 35 - sprites[2].getAscent();
        // When there are more entries than visible rows, the height is based on the visible rows
        // only, so the block is centred on what is actually shown.
        if (itemCount2 > visibleItemCount) {
            totalHeight = visibleItemCount * 35 - sprites[2].getAscent();
        }
        if ((currentMenu[0] & 0xFFFF) != 0x803) {
            totalHeight += 10;
        }

        int k = midY - totalHeight / 2;
        // The arrows are drawn again at blinkPhase past these positions, so each one moves by
        // twice blinkPhase away from the list.
        int upArrowY = k - blinkPhase - 30;
        int downArrowY = k + visibleItemCount * 35 + blinkPhase;
        if (cheatTimer > 0) {
            sprites[2].drawString(new StringBuffer().append("Cheats ").append(cheatToggle ? "Enabled" : "Disabled").toString(), 426, 0, 8);
        } else if (cheatTimerB > 0) {
            sprites[2].drawString("All location Unlocked", 426, 0, 8);
        }

        int first = 1;
        int last = currentMenu.length - 3;
        int offset;
        if (itemCount2 > visibleItemCount) {
            first = firstVisibleItem;
            last = first + visibleItemCount - 1;
        }

        maxTextWidth(2, currentMenu);
        // After the first full draw, only the two arrow areas are repainted. Each area is first
        // cleared with sky and background2 so the moved arrow leaves no trace.
        if (confirmed) {
            if (currentMenu == mainMenu) {
                // redraw only the scroll arrows
                screen.setClip(midX - (sprites[102].frameWidth(12) >> 1), upArrowY - (sprites[102].frameHeight(12) >> 1) - blinkPhase - 2, sprites[102].frameWidth(12), sprites[102].frameHeight(12)
                        + 4);
                drawSkyBackground(screen);
                screen.drawRegion(background2, midX - (sprites[102].frameWidth(12) >> 1), upArrowY - (sprites[102].frameHeight(12) >> 1) - blinkPhase, sprites[102].frameWidth(12), sprites[102].frameHeight(12)
                        + 2, 0, midX - (sprites[102].frameWidth(12) >> 1), upArrowY - (sprites[102].frameHeight(12) >> 1) - blinkPhase, 0);

                addEntry(2, 5, 0, midX - 65, upArrowY - 50 + (sprites[102].frameHeight(12) >> 1) + 2, 130, 50, 12, 50, 0);
                // The up arrow is hidden on the first entry, and the down arrow is hidden on the
                // last entry (length-3).
                if (currentPage2 != 1) {
                    drawFramedItem(screen, 11, 12, midX, upArrowY - blinkPhase, 0);
                }

                screen.setClip(midX - (sprites[102].frameWidth(14) >> 1), downArrowY - (sprites[102].frameHeight(14) >> 1) - 4, sprites[102].frameWidth(14), sprites[102].frameHeight(14) + 4);
                drawSkyBackground(screen);
                screen.drawRegion(background2, midX - (sprites[102].frameWidth(14) >> 1), downArrowY - (sprites[102].frameHeight(14) >> 1) - 4, sprites[102].frameWidth(14), sprites[102].frameHeight(14)
                        + 8, 0, midX - (sprites[102].frameWidth(14) >> 1), downArrowY - (sprites[102].frameHeight(14) >> 1) - 4, 0);

                addEntry(2, 6, 0, midX - 65, downArrowY - (sprites[102].frameHeight(14) >> 1) - 4, 130, 50, 14, 56, 0);
                if (currentPage2 != currentMenu.length - 3) {
                    drawFramedItem(screen, 13, 14, midX, downArrowY + blinkPhase, 0);
                }
            }

            return;
        }

        drawSkyBackground(screen);

        if (currentMenu == recordMenu) {
            // If the page cannot be read or decoded, the exception is swallowed and the title is
            // simply not drawn.
            try {
                int col = sprites[3].getColor();
                sprites[3].setColor(2);
                sprites[3].drawString(new String(readPage(2077), "UTF-8"), 213, 80, 3);
                sprites[3].setColor(col);
            } catch (Exception ex) {
            }

        }

        if (currentMenu == mainMenu) {
            drawSkyBackground(screen);
            screen.drawImage(background2, 213, 160, 3);
        }

        // description of the current menu
        if ((currentMenu[0] & 0xFFFF) != 0x803) {
            sprites[3].setStyle(2);
            byte[] text = loadText(currentMenu[0]);
            Sprite.prepareFrame(screen);
            short[] lines = sprites[3].layoutText(text, 80, 320);
            int t = lines[0] * (sprites[3].getAscent() + sprites[3].getHeight());
            // The title block moves the list up by half its height plus 5, then pushes the start
            // of the list below the title by its full height plus 10.
            k -= t / 2 + 5;
            sprites[3].drawText(text, lines, midX, k, 0, -1, 3);

            k += t;
            k += 10;
        }

        final int sep = 35;
        int offset2 = k + sprites[2].getHeight() / 2;
        addButton(1, 2, 0, 0, 53, 16);
        int part;
        int dy = 1;

        for (offset = first; offset <= last; ++offset) {
            // Entries flagged 0x20000 take no row. When the list scrolls, last is extended by one
            // so that visibleItemCount shown rows are still drawn. dy counts only the rows that
            // are shown.
            if (((part = currentMenu[offset]) & 0x20000) != 0) {
                // hidden entry: show one more
                if (itemCount2 > visibleItemCount) {
                    last++;
                }
            } else if ((part & 0x20000) == 0) {
                addChildEntry(1, fadeAlpha, midX - (fonts[2].frameWidth(1) >> 1), offset2 + (dy - 1) * sep - (fonts[2].frameHeight(1) >> 1), fonts[2].frameWidth(1), fonts[2].frameHeight(1) - 5);
                if (offset == currentPage2) {
                    // Entries flagged 0x10000 never show the lit frame and always draw their text
                    // in colour 3.
                    if (((currentMenu[offset] & 0x10000) == 0)
                            && ((cursorY & 2064) != 0 || (blinkCounter & 8) < 4)) {
                        fonts[2].drawFrame(screen, 1, midX - (fonts[2].frameWidth(1) >> 1), offset2 + (dy - 1) * sep - (fonts[2].frameHeight(1) >> 1), 0);
                    } else {
                        fonts[2].drawFrame(screen, 0, midX - (fonts[2].frameWidth(0) >> 1), offset2 + (dy - 1) * sep - (fonts[2].frameHeight(0) >> 1), 0);
                    }
                    if (fadeTimer > 4) {
                        int save = sprites[3].getColor();
                        // Entries 2085 and 2264 use their own text colours, both when selected and
                        // when not.
                        if (currentMenu[offset] != 2085 && currentMenu[offset] != 2264) {
                            sprites[3].setColor(0);
                        } else {
                            sprites[3].setColor(3);
                        }
                        if ((currentMenu[currentPage2] & 0x10000) != 0) {
                            sprites[3].setColor(3);
                        }

                        sprites[3].drawString(screen, loadText(part & 0xFFFF), midX, offset2 + (dy - 1) * sep + 3, 3);
                        sprites[3].setColor(save);
                    }
                } else {
                    fonts[2].drawFrame(screen, 0, midX - (fonts[2].frameWidth(0) >> 1), offset2 + (dy - 1) * sep - (fonts[2].frameHeight(0) >> 1), 0);

                    int saveFlags = sprites[2].getColor();
                    if (currentMenu[offset] != 2085 && currentMenu[offset] != 2264) {
                        sprites[2].setColor(3);
                    } else {
                        sprites[2].setColor(1);
                    }

                    sprites[2].drawString(screen, loadText(part & 0xFFFF), midX, offset2 + (dy - 1) * sep, 3);
                    sprites[2].setColor(saveFlags);

                    // On the options menu, a flagged entry also gets an 8x8 square at x = 311.
                    if (((currentMenu[offset] & 0x10000) != 0) && currentMenu == optionMenu) {
                        screen.setColor(12259601);
                        screen.fillRect(311, offset2 + (dy - 1) * sep - 4, 8, 8);
                    }
                }

                dy++;
            }
        }

        if (currentMenu == optionMenu) {
            try {
                sprites[2].setStyle(2);
                int speed;
                // The selected option maps to a page offset: option 1 gives 0, 2 gives 2, 3 gives
                // 4, and 4 gives 7. Any other option keeps currentPage2-1. For example, option 3
                // reads page 2508 + 8 = 2516.
                switch (speed = currentPage2 - 1) {
                    case 0:
                    default:
                        break;
                    case 1:
                        speed = 2;
                        break;
                    case 2:
                        speed = 4;
                        break;
                    case 3:
                        speed = 7;
                        break;
                }

                if (speed > -2) {
                    String subMessage = new String(readPage(2508 + (speed << 1)), "UTF-8");
                    int liEndX2 = 416;
                    short[] lines = sprites[2].layoutText(subMessage.getBytes("UTF-8"), liEndX2, 320);
                    sprites[2].drawText(screen, subMessage.getBytes("UTF-8"), lines, 213, 187, 0, -1, 17);
                }
            } catch (Exception ex) {
            }
        }

        if (currentMenu == mainMenu) {
            // top arrows
            if (currentPage2 != 1) {
                drawFramedItem(screen, 11, 12, midX, upArrowY - blinkPhase, 0);
            }

            // bottom arrows
            if (currentPage2 != currentMenu.length - 3) {
                drawFramedItem(screen, 13, 14, midX, downArrowY + blinkPhase, 0);
            }
        }
        drawOverlay(screen, drawX, drawY);
        if (currentMenu == mainMenu) {
            try {
                int col = sprites[2].getColor();
                sprites[2].setColor(0);
                sprites[2].drawString(new String(readPage(2618), "UTF-8"), 213, 317, 33);
                sprites[2].setColor(col);
            } catch (Exception ex) {
            }

        }
        // Setting this makes later calls repaint only the arrows, until confirmed is cleared
        // again.
        confirmed = true;
    }

    /** draw
     * @param g Screen to draw upon.
     */
    private static void drawSkyBackground(Graphics g) {
        // The gradient covers the top 160 rows and ends on the same colour that fills the bottom
        // 160, so there is no visible seam at y = 160.
        drawGradientBar(0, 0, 426, 160, -16135284, -12150869, g);
        g.setColor(-12150869);
        g.fillRect(0, 160, 426, 160);
    }

    private static void drawLowerBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 426, 213);

        // The black area covers rows 0 to 212 and the gradient covers 107 rows from y = 213, which
        // together fill the 320-row screen.
        drawGradientBar(0, 426 >> 1, 426, 107, 0, 1066569, g);
    }

    /** Draws the sliding doors and the sky between them. */
    private static void drawSlidingCurtain(Graphics screen, int offset, int slide) {
        screen.setClip(0, 0, 426, 320);
        fonts[1].drawFrame(screen, 5, 0, slide, 0);
        fonts[1].drawFrame(screen, 6, 0, slide + offset, 0);

        // The sky is clipped to the gap of height offset that starts at slide, between the two
        // doors.
        screen.setClip(0, slide, 426, offset);
        drawSkyBackground(screen);
    }

    private static void drawBlackBackground(Graphics g) {
        drawGradientBar(0, 0, 426, 320, -16777216, -11593403, g);
    }

    /** Draws a translucent box centred on screen. */
    private static void drawDialogBox(Graphics g, int boxWidth, int boxHeight) {
        int border = 1;
        int color = 4456538;
        int x = 213 - (boxWidth >> 1);
        int y = 160 - (boxHeight >> 1);
        Sprite.prepareFrame(g);
        g.setColor(color | 0xA0000000);
        g.fillRect(x + border, y + border, boxWidth - border, boxHeight - border);

        for (int i = 0; i < 3; ++i) {
            int lineColor;
            switch (i) {
                case 0:
                    lineColor = 8080638;
                    break;
                case 1:
                    lineColor = 3724031;
                    break;
                default:
                    lineColor = 9915588;
            }
            g.setColor(lineColor);
        }
    }

    /**
     * Returns the widest label among entries 1 to length-3, measured with sprites[2]. Returns 0,
     * or the width reached so far, if any text fails to load or decode.
     */
    private static int maxTextWidth(int fontIndex, int[] items) {
        int width = 0;
        try {
            int last = items.length - 3;
            String first = new String(loadText(items[1] & '\uffff'), "UTF-8");
            width = sprites[2].measureWidth(first);
            for (int i = 2; i <= last; ++i) {
                loadText(items[i] & '\uffff');
                if (width < sprites[2].measureWidth(new String(loadText(items[i] & '\uffff'), "UTF-8"))) {
                    width = sprites[2].measureWidth(new String(loadText(items[i] & '\uffff'), "UTF-8"));
                }
            }
        } catch (Exception ex) {
        }

        return width;
    }

    /**
     * Adds the affix of page 2257: as suffix when it starts with "X", else as prefix.
     * @param str Key string.
     * @return Key string.
     */
    private static String applyAffix(String str) {
        try {
            String affix;
            // An affix that starts with "X" is appended without its first character. Any other
            // affix is prepended without its last character. For example, "X:" turns "Key" into
            // "Key:", and ">X" turns it into ">Key". An empty or unreadable affix throws, the
            // exception is caught, and str is returned unchanged.
            if ((affix = new String(readPage(2257), "UTF-8")).indexOf("X") == 0) {
                str = str.concat(affix.substring(1));
            } else {
                str = affix.substring(0, affix.length() - 1).concat(str);
            }
        } catch (Exception ex) {
        }

        return str;
    }

    /**
     * @param pageIndex The sort mode.
     * @param extra Unused.
     */
    private static void startChapter(int pageIndex, int extra) {
        setState(6);
        chapter = 1;
        cursorRow = 0;
        cursorMax = 1;
        sortMode = pageIndex;
        // Mode 1 counts one extra page for each page from 2161 to 2187 that is exactly the single
        // byte '*'. Mode 0 has 11 pages, and any other mode has 7.
        if (pageIndex == 1) {
            // one more page per "*" marker
            for (int i = 0; i < 27; i++) {
                byte[] data;
                if ((data = readPage(i + 2161)) == null || data.length != 1 || data[0] != (byte) '*') {
                    continue;
                }

                cursorMax++;
            }
        } else if (pageIndex == 0) {
            cursorMax = 11;
        } else {
            cursorMax = 7;
        }

        listDrawn = false;
    }

    private static void drawStoryText() {
        sprites[2].setStyle(1);
        int offs = 0;
        int count = 0;
        int font = 0;
        // Pages sortKeyB to sortKeyB+sortKeyA-1 form sections separated by marker pages that are
        // exactly "*". Row N starts just after the Nth marker. If there are fewer markers than N,
        // row N falls back to the first section.
        if (cursorRow != 0) {
            font = 0;
            count = 0;
            for (font = 0; font < sortKeyA; font++) {
                byte[] data;
                if ((data = readPage(sortKeyB + font)) == null || data.length != 1 || data[0] != (byte) '*') {
                    continue;
                }
                count++;
                if (count == cursorRow) {
                    offs = font + 1;
                    break;
                }
            }

        }

        int next = sortKeyA;
        // The section ends at the next marker after its first page. For example, with markers at 3
        // and 7 and sortKeyA = 10, row 1 shows pages 4 to 6, and row 0 shows pages 0 to 2.
        for (font = offs + 1; font < sortKeyA; font++) {
            byte[] data;
            if ((data = readPage(sortKeyB + font)) == null || data.length != 1 || data[0] != (byte) '*') {
                continue;
            }

            next = font;
            break;
        }

        String str = "";
        int total;
        try {
            byte[] dt = str.getBytes("UTF-8");
            for (font = offs; font < next; ++font) {
                // dt already holds the text built so far, so str grows by one page plus a newline
                // on each pass. Each page has %s0 replaced by version.
                byte[] data = concatBytes(dt, readPage(sortKeyB + font));
                String tStr = new String(data, "UTF-8");
                tStr = formatMessage(tStr, new String[]{version});
                str = new StringBuffer().append(tStr).append("\n").toString();
                dt = str.getBytes("UTF-8");
            }

            // Only the first section also shows the header page that sits just before sortKeyB.
            if (cursorRow == 0) {
                int c = sprites[3].getColor();
                sprites[3].setColor(0);
                short[] footer_lines = sprites[3].layoutText(readPage(sortKeyB - 1), 426, 320);
                sprites[3].drawText(readPage(sortKeyB - 1), footer_lines, 213, 102, 0, -1, 3);
                sprites[3].setColor(c);
            }

            total = sprites[2].getAscent();
            sprites[2].setStyle(3);
            short[] lines = sprites[2].layoutText(dt, 426, 320);
            sprites[2].drawText(dt, lines, 213, 155, 0, -1, 3);
            sprites[2].setStyle(total);
        } catch (Exception ex) {
        }
    }

    /**
     * Substitutes the %s0 to %s9 placeholders of a message.
     * @param message Enumerated message string from resources.
     * @param params  Parameters to substitute in.
     * @return Formatted message.
     */
    private static String formatMessage(String message, String[] params) {
        String formatted = "";
        int paramStart;
        // If the message has no '%', it is returned as it is.
        if ((paramStart = message.indexOf('%')) < 0) {
            return message;
        }

        int offset = 0;
        int found = 0;
        do {
            // A missing '%' or a '%' in the last position ends the scan, and the remaining text
            // from offset is appended.
            if ((found = message.indexOf('%', found)) < 0 || found == message.length() - 1) {
                formatted = new StringBuffer().append(formatted).append(message.substring(offset)).toString();
                found = -1;
            } else if (message.charAt(found + 1) == 's') {
                // Only a digit after "%s" is taken as a parameter index. params must then hold at
                // least that index plus one entries. For example, "v%s0 ok" with {"1.2"} gives
                // "v1.2 ok".
                int arg = found + 2 < message.length() ? message.charAt(found + 2) - '0' : -1;
                if (arg >= 0 && arg <= 9) {
                    formatted = new StringBuffer().append(formatted).append(message.substring(offset, found)).append(params[arg]).toString();
                    found += 3;
                    // skip %sN
                    offset = found;
                } else {
                    // A "%" that is not followed by "s" and a digit is copied through as plain
                    // text.
                    found++;
                }
            } else {
                found++;
            }
        } while (found >= 0);

        return formatted;
    }

    private static void drawLoadingScreen() {
        sprites[2].setStyle(1);
        try {
            int col = sprites[3].getColor();
            sprites[3].setColor(2);
            sprites[3].drawString(new String(readPage(2082), "UTF-8"), 213, 80, 3);
            sprites[3].setColor(col);
            // The page shown is the one after 2189 + cursorRow, so row 0 reads page 2190.
            byte[] data = readPage(2189 + cursorRow + 1);
            sprites[2].setStyle(5);

            short[] lines = sprites[2].layoutText(data, 300, 320);
            sprites[2].drawText(data, lines, 63, 158, 0, -1, 6);
        } catch (Exception ex) {
        }
    }

}
