import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Updatable, Runnable
{
	private static final int	CLIP_HEIGHT				= 320;
	private static final int	CLIP_WIDTH				= 426;
	private static final int	MAX_LEVELS				= 5;
	private static final int	LEVELS_PER_PAGE			= 4;
	private static final int	LEVEL_SPACING			= 25000;
	private static final int	MIN_REQUIRED_GOLD		= 100000;
	private static String		version					= "x.x.x";
	private static boolean		running					= true;
	private static byte[]		buffer;
	private static boolean[]	collected;
	private static boolean[]	blockedSlots;
	private static int			currentPage;
	static int					frameCounter;
	static Sprite[]				sprites;
	private static Sprite[]		fonts;
	private static Sprite		background;
	private static boolean		loaded;
	static Actor[]				actors;
	private static byte			difficulty;
	static byte					mode;
	private static boolean		paused;
	private static long			startTime2;
	private static int			coins2;
	private static byte			lastLevelState;
	private static byte			goldStep;
	private static int[][]		fileTables;
	private static Image		background3;
	private static int			cursorX;
	private static int			cursorY;
	private static int			keyFlags;
	private static int			repaintFlags;
	private static int			clipFlags;
	private static int			stateTimer;
	private static int			cooldownA;
	private static int			cursorDelay;
	static int					levelCount;
	private static byte[]		cardData;
	private static int			lastFrame;
	private static int[]		costTable;
	private static long[]		scores;
	static long					frameDelta2;
	private static int			maxLevel;
	static long					timeLimitMs;
	static int					comboLevel2;
	private boolean				exitRequested			= false;
	private static int			commandState;
	private static int[][]		stageTable;
	private static int			alertLevel;
	private static boolean		inputReady;
	private static boolean		menuRefresh;
	private static int			drawX;
	private static int			drawY;
	private static boolean		confirmed;
	private static int			lastBulletTime;
	private static byte[]		clickText;
	private static int			clickCount;
	private static int			clickTarget;
	private static Image		arrow;
	private static byte[]		messageBytes;
	private static boolean		dataReady;
	private static int			selectedRow;
	private static int			selectedCol;
	private static int			menuState;
	private static int			exitFlag;
	private static int			slideOffset;
	private static int[]		rowCounts;
	private static int[][]		levelGrid;
	private static int[]		textIds;
	static int					tierDuration;
	private static int			currentLevel;
	private static int			highlightedRow;
	private static int			levelsDirty;
	private static int[]		menuItemIds;
	private static int			blinkCounter;
	private static int			fadeAlpha;
	private static Button		activeButton;


	private void updateTimers()
	{
		// In mode 9 the back key acts only on frames where frameCounter is a multiple of 7. Other
		// frames ignore it.
		if ((keyFlags & 0x100000) != 0)
		{
			if (frameCounter % 7 == 0 && mode == 9)
			{
				commandState = 1;
				setState(1);
			}
			else if (mode != 9)
			{
				commandState = 2;
				setState(1);
			}
		}
		else if ((keyFlags & 0x80810) != 0)
		{
			// The test is for equality, so the exit starts only on the press that makes clickCount
			// exactly equal clickTarget. Earlier presses set clipFlags to -1.
			if (++clickCount != clickTarget)
			{
				clipFlags = -1;
			}
			else
			{
				exitRequested = true;
				// A countdown already running is not restarted by further presses.
				if (alertLevel <= 0)
				{
					alertLevel = 366;
				}
			}
		}
		// count down the delay before switching to the requested state
		if (exitRequested && alertLevel > 0)
		{
			// frameDelta2 is a long, and the compound assignment narrows the result back to int.
			alertLevel -= frameDelta2;
			if (alertLevel <= 0)
			{
				// The switch to state coins2 happens once, on the frame the countdown reaches
				// zero.
				setState(coins2);
				arrow = null;
			}
		}
	}

	private static void paintLives()
	{
		try
		{
			sprites[2].setLayoutMode(3);
			Sprite.lineBreaks = sprites[2].wrapBytes(clickText, 414, 320);
			// The fifth argument grows by 9 for each counted click. Any exception while drawing is
			// ignored.
			sprites[2].renderWrapped(clickText, Sprite.lineBreaks, 5, 26, clickCount * 9, 9, 20, -1);
			return;
		}
		catch (Exception e)
		{
		}
	}

	private static void parseFnResponse(byte[] data, boolean messageMode)
	{
		// The screen is released before the new bytes are stored and state 11 is entered.
		// dataReady stays false until something else sets it.
		releaseScreen();
		messageBytes = data;
		dataReady = false;
		setState(11);
	}

	/**
	 * The parameter hides the static field mode. Tier values outside 0..3 leave the setting
	 * unchanged, and rows above 5 change nothing.
	 */
	private static void applyProgressStep(int mode)
	{
		switch (mode)
		{
			case 0:
				if (cardData[mode] == 0)
				{
					lastLevelState = 1;
				}
				else if (cardData[mode] == 1)
				{
					lastLevelState = 2;
				}
				else if (cardData[mode] == 2)
				{
					lastLevelState = 4;
				}
				else if (cardData[mode] == 3)
				{
					lastLevelState = 30;
				}
				break;

			case 1:
				if (cardData[mode] == 0)
				{
					tierDuration = 4;
				}
				else if (cardData[mode] == 1)
				{
					tierDuration = 5;
				}
				else if (cardData[mode] == 2)
				{
					tierDuration = 6;
				}
				else if (cardData[mode] == 3)
				{
					tierDuration = 100;
				}
				break;

			case 2:
				comboLevel2 = cardData[mode];
				break;

			case 3:
				goldStep = (byte) (cardData[mode] + 1);
				break;

			case 4:
				maxLevel = 2 + cardData[mode];
				break;

			case 5:
				if (cardData[mode] == 0)
				{
					// The four tiers give 18800, 23800, 28800 and 38800 ms.
					timeLimitMs = 6500 + 12300;
				}
				else if (cardData[mode] == 1)
				{
					timeLimitMs = 6500 + 17300;
				}
				else if (cardData[mode] == 2)
				{
					timeLimitMs = 6500 + 22300;
				}
				else if (cardData[mode] == 3)
				{
					timeLimitMs = 6500 + 32300;
				}
				break;
		}
	}

	/**
	 * With purchase false this only reports whether the next tier is affordable. With true it also
	 * spends startTime2, adds the same amount to scores[15] and raises the tier.
	 */
	private static boolean tryAdvanceStage(int rowIndex, boolean purchase)
	{
		boolean available = false;
		// check if you have enough gold to upgrade the level
		if (cardData[rowIndex] < stageTable[rowIndex][2])
		{
			// The tier cost is stageTable[row][3 + tier] * 1000, computed in int before it widens
			// to long. A table value of 40 at tier 1 deducts 40000. Table values must stay below
			// about 2147483 to keep the product in range.
			long total = startTime2 - (stageTable[rowIndex][3 + cardData[rowIndex]] * 1000);

			// if you have enough money
			if (total >= 0)
			{
				// 	if you want to spend the gold and update the level
				if (purchase == true)
				{
					startTime2 = total;
					scores[15] += (stageTable[rowIndex][3 + cardData[rowIndex]] * 1000);
					cardData[rowIndex]++;
				}

				available = true;
			}
		}

		// apply the purchased upgrades
		if (purchase == true)
		{
			applyProgressStep(rowIndex);
		}
		return available;
	}

	private static int countUnlocked()
	{
		int unlocked = 0;
		// An empty array gives 0.
		for (int i = 0; i < collected.length; i++)
		{
			if (collected[i])
			{
				unlocked++;
			}
		}
		return unlocked;
	}

	/**
	 * The states run 0 intro, 1 row choice, 2 column choice and 3 confirm. Back from 0 or 1 loads
	 * the level and enters state 26. Back from 2 returns to row choice.
	 */
	private static void updateMenuState()
	{
		switch (menuState)
		{
			case 0:
				if ((keyFlags & 0x810) != 0 ||
				        (keyFlags & 0x80000) != 0)
				{
					repaintFlags = 16384;
					// The first confirm sets slideOffset to 30, and the check below then moves to
					// state 1 in the same frame.
					if (slideOffset == 0)
					{
						slideOffset = 30;
					}
				}

				if ((keyFlags & 0x100000) != 0)
				{
					loadLevel();
					setState(26);
				}
				if (slideOffset >= 30)
				{
					slideOffset = 30;
					menuState = 1;
					resetEntries();
				}
				break;
			case 1:
				if (activeButton != null && Button.selectedIndex >= 0)
				{
					selectedRow = Button.selectedIndex;
				}
				if ((keyFlags & 0x810) != 0 ||
				        (keyFlags & 0x80000) != 0)
				{
					repaintFlags = 16384;
					menuState = 2;
					resetEntries();
				}
				if ((keyFlags & 0x100000) != 0)
				{
					repaintFlags = 16384;
					loadLevel();
					setState(26);
				}
				break;
			case 2:
				if (activeButton != null && Button.selectedIndex >= 0)
				{
					selectedCol = Button.selectedIndex;
				}
				if ((keyFlags & 0x810) != 0 ||
				        (keyFlags & 0x80000) != 0)
				{
					repaintFlags = 16384;
					// The confirm dialog opens only when the next tier is affordable. exitFlag 1
					// preselects the second option.
					if (tryAdvanceStage(levelGrid[selectedRow][selectedCol], false))
					{
						menuState = 3;
						resetEntries();
						exitFlag = 1;
					}
				}
				if ((keyFlags & 0x100000) != 0)
				{
					repaintFlags = 16384;
					selectedCol = 0;
					menuState = 1;
					resetEntries();
				}
				break;
			case 3:
				if (activeButton != null && Button.selectedIndex >= 0)
				{
					exitFlag = Button.selectedIndex;
				}
				if ((keyFlags & 0x810) != 0 ||
				        (keyFlags & 0x80000) != 0)
				{
					// Only option 0 buys and saves. Both options return to column choice.
					if (exitFlag == 0)
					{
						tryAdvanceStage(levelGrid[selectedRow][selectedCol], true);
						saveProgress();
					}
					menuState = 2;
					resetEntries();
					repaintFlags = 16384;
				}
				break;
		}
	}

	private static void paintScreen(Graphics g)
	{
		if (menuState == 0)
		{
			addFullScreenEntry();
		}

		// A full redraw happens only while bit 0x4000 is set, which updateMenuState sets as 16384.
		// Writing 1 at the end clears it, so later frames skip the redraw until input sets it
		// again.
		if ((repaintFlags & 0x4000) != 0)
		{
			int infoLen = -1;
			boolean affordable = true;
			long upgradeCost = 0;

			int fontId = sprites[2].getPalette();

			// draw the background
			g.setColor(0x0D184D);

			g.fillRect(0, 0, CLIP_WIDTH, CLIP_HEIGHT); // clear the background

			if (menuState == 1)
			{
				g.setColor(0xDD78CC23);
				g.fillRect(0, 88, 426, 22);
			}
			else if (menuState == 2)
			{
				// infoLen is the tier whose text and cost are shown, or -1 when nothing further
				// can be bought. A tier count other than 0, 1 or 3 keeps -1.
				switch (stageTable[levelGrid[selectedRow][selectedCol]][2])
				{
					case 0:
						infoLen = 0;
						break;

					case 1:
						if (cardData[levelGrid[selectedRow][selectedCol]] == 0)
						{
							infoLen = 0;
						}
						else
						{
							infoLen = -1;
						}
						break;

					case 3:
						if (cardData[levelGrid[selectedRow][selectedCol]] == 3)
						{
							infoLen = -1;
						}
						else
						{
							infoLen = cardData[levelGrid[selectedRow][selectedCol]];
						}
						break;
				}

				if (stageTable[levelGrid[selectedRow][selectedCol]][2] == 0 && difficulty == 99)
				{
					infoLen = -1;
					affordable = false;
				}

				// With infoLen -1 this reads column 2, but upgradeCost is compared only when
				// infoLen >= 0.
				upgradeCost = stageTable[levelGrid[selectedRow][selectedCol]][infoLen + 3] * 1000;
				g.setColor(0xDD78CC23);
				g.fillRect(0, 28, CLIP_WIDTH, 20);
				g.fillRect(0, 137, CLIP_WIDTH, 20);

				if (infoLen >= 0)
				{
					sprites[9].drawFrame(g, 20, 0, 162, 0);


					sprites[9].drawFrame(g, 21, 120, 162, 0);
				}
			}

			if (slideOffset == 0)
			{
				// lastBulletTime >> 8 divides by 256.
				g.drawImage(arrow, 53 + slideOffset + (lastBulletTime >> 8), CLIP_HEIGHT, 40);
			}
			else
			{
				g.drawImage(arrow, slideOffset + (lastBulletTime >> 8), CLIP_HEIGHT, 40);
			}

			if (slideOffset == 30)
			{
				sprites[9].drawFrame(g, 19, 306, 0, 0);
				sprites[2].drawString("" + applyAffix(formatTimeLeft(startTime2)), 371, 13, 10);
				sprites[2].setPalette(fontId);

			}
			sprites[9].frameWidth(1);

			if (menuState == 1)
			{
				int y = 71;

				addButton(1, 4, 0, 1, 53, 16);
				for (int i = 0; i <= 2; i++)
				{
					if (i < 0 || i >= rowCounts.length)
					{
						continue;
					}

					int index = i;
					sprites[9].drawFrame(g, 1, y + 142 * index, 255, 0);
					int width = sprites[9].frameWidth(4);
					int height = sprites[9].frameHeight(4);

					addChildEntry(1, fadeAlpha, y + 142 * index - (width >> 1), 255 - (height >> 1), width, height);

					// draw the highlighted level
					if (i == Button.selectedIndex && (blinkCounter & 8) < 4)
					{
						g.setColor(0xB2FFF899);
					}
					else
					{
						g.setColor(0xDD78CC23);
					}

					g.fillRect(y + 142 * index - (width >> 1), 255 - (height >> 1), width, height);

					sprites[9].drawFrame(g, 4, y + 142 * index, 255, 0);

					sprites[44].drawFrame(g, i, y + 142 * index, 255, 0);
				}
			}
			else if (menuState == 2)
			{
				addButton(1, 4, 0, 1, 53, 16);
				for (int i = 0; i <= 2; i++)
				{
					if (i < 0 || i >= levelGrid[selectedRow].length)
					{
						continue;
					}

					int index = i;
					int width = sprites[9].frameWidth(4);
					int height = sprites[9].frameHeight(4);
					addChildEntry(1, fadeAlpha, 71 + 142 * index - (width >> 1), 220 - (height >> 1), width, height);

					if (i == Button.selectedIndex && (blinkCounter & 8) < 4)
					{
						g.setColor(0xB2FFF899);
					}
					else
					{
						g.setColor(0xDD78CC23);
					}

					g.fillRect(71 + 142 * index - (width >> 1), 220 - (height >> 1), width, height);

					sprites[44].drawFrame(g, stageTable[levelGrid[selectedRow][i]][1], 71 + 142 * index, 220, 0);
				}

				// level description
				try
				{
					sprites[3].drawText(readPage(textIds[levelGrid[selectedRow][selectedCol]]), 8, 41, 6);
					sprites[3].drawText(readPage(2539), 8, 149, 6);
					sprites[3].setPalette(fontId);
				}
				catch (Exception e)
				{
				}

				// level title
				sprites[2].setLayoutMode(3);
				sprites[2].wrapBytes(readPage(textIds[levelGrid[selectedRow][selectedCol]] + 1), 419, CLIP_HEIGHT);
				try
				{
					sprites[2].drawWrapped(g, readPage(textIds[levelGrid[selectedRow][selectedCol]] + 1), Sprite.lineBreaks, 7, 55, 0, -1, 4 | 16);
				}
				catch (Exception e)
				{
				}

				if (infoLen >= 0)
				{
					sprites[2].wrapBytes(readPage(textIds[levelGrid[selectedRow][selectedCol]] + 2 + infoLen), 414, 204);
					sprites[2].drawWrapped(g, readPage(textIds[levelGrid[selectedRow][selectedCol]] + 2 + infoLen), Sprite.lineBreaks, 7, 95, 0, -1, 4 | 16);

					if (upgradeCost > startTime2)
					{
						sprites[2].setPalette(1);
						affordable = false;
					}
					else
					{
						sprites[2].setPalette(2);
					}

					sprites[2].drawString(" " + applyAffix(formatTimeLeft((long) (stageTable[levelGrid[selectedRow][selectedCol]][infoLen + 3] * 1000))), 60, 178, 4 | 2);
					sprites[2].setPalette(fontId);
				}
				else
				{
					affordable = false;
					if (stageTable[levelGrid[selectedRow][selectedCol]][2] == 0)
					{
						try
						{
							sprites[2].wrapBytes(readPage(2212), 414 + slideOffset, CLIP_HEIGHT);
							sprites[2].drawWrapped(g, readPage(2212), Sprite.lineBreaks, 10, 165, 0, -1, 4 | 16);
						}
						catch (Exception e)
						{
						}
					}
					else
					{
						sprites[2].drawText(readPage(2204), 10, 165, 4 | 16);
					}
				}

				// Columns 0, 1 and 2 give offsets of -142, 0 and 142. With the base of 213, this
				// centres the markers on the tiles at 71, 213 and 355 (71 + 142 * index).
				final int OFFSET = 142 * (selectedCol - 1);
				switch (stageTable[levelGrid[selectedRow][selectedCol]][2])
				{
					case 1:
						if (cardData[levelGrid[selectedRow][selectedCol]] == 1)
						{
							sprites[43].drawFrame(g, 0, 213 + OFFSET, 220, 0);
						}
						else
						{
							if (affordable)
							{
								sprites[43].drawFrame(g, 1, 213 + OFFSET, 220, 0);
							}
							else
							{
								sprites[43].drawFrame(g, 4, 213 + OFFSET, 220, 0);
							}
						}
						break;

					case 3:
						// Tiers already owned use frame 0. The next tier uses frame 1, 2 or 3 when
						// affordable and 4, 5 or 6 when not.
						if (cardData[levelGrid[selectedRow][selectedCol]] == 3)
						{
							sprites[43].drawFrame(g, 0, 213 - 30 + OFFSET, 220, 0);
							sprites[43].drawFrame(g, 0, 213 + OFFSET, 220, 0);
							sprites[43].drawFrame(g, 0, 213 + 30 + OFFSET, 220, 0);
						}
						else if (cardData[levelGrid[selectedRow][selectedCol]] == 2)
						{
							sprites[43].drawFrame(g, 0, 213 - 30 + OFFSET, 220, 0);
							sprites[43].drawFrame(g, 0, 213 + OFFSET, 220, 0);
							if (affordable)
							{
								sprites[43].drawFrame(g, 3, 213 + 30 + OFFSET, 220, 0);
							}
							else
							{
								sprites[43].drawFrame(g, 6, 213 + 30 + OFFSET, 220, 0);
							}
						}
						else if (cardData[levelGrid[selectedRow][selectedCol]] == 1)
						{
							sprites[43].drawFrame(g, 0, 213 - 30 + OFFSET, 220, 0);
							sprites[43].drawFrame(g, 6, 213 + 30 + OFFSET, 220, 0);
							if (affordable)
							{
								sprites[43].drawFrame(g, 2, 213 + OFFSET, 220, 0);
							}
							else
							{
								sprites[43].drawFrame(g, 5, 213 + OFFSET, 220, 0);
							}
						}
						else if (cardData[levelGrid[selectedRow][selectedCol]] == 0)
						{
							sprites[43].drawFrame(g, 5, 213 + OFFSET, 220, 0);
							sprites[43].drawFrame(g, 6, 213 + 30 + OFFSET, 220, 0);
							if (affordable)
							{
								sprites[43].drawFrame(g, 1, 213 - 30 + OFFSET, 220, 0);
							}
							else
							{
								sprites[43].drawFrame(g, 4, 213 - 30 + OFFSET, 220, 0);
							}
						}
						break;
				}
				g.setColor(0xDD78CC23);
				sprites[9].frameWidth(4);
				sprites[9].frameHeight(4);
				sprites[44].drawFrame(g, selectedRow, 142, 273, 0);
			}

			sprites[2].setPalette(2);

			if (menuState == 0)
			{
				if (slideOffset == 0)
				{
					sprites[2].setLayoutMode(3);
					sprites[2].wrapBytes(readPage(2202), 414, CLIP_HEIGHT);
					try
					{
						sprites[2].drawWrapped(g, readPage(2202), Sprite.lineBreaks, 10, 100, 0, -1, 4 | 2);
					}
					catch (Exception e)
					{
					}
				}
			}
			else if (menuState == 1)
			{
				try
				{
					sprites[2].setLayoutMode(3);
					sprites[2].wrapBytes(readPage(2327), 419, CLIP_HEIGHT);
					sprites[2].drawWrapped(g, readPage(2327), Sprite.lineBreaks, 10, 30, 0, -1, 4 | 16);
					sprites[2].wrapBytes(readPage(2331 + selectedRow), 110, CLIP_HEIGHT);
					sprites[2].drawWrapped(g, readPage(2331 + selectedRow), Sprite.lineBreaks, 10, 120, 0, -1, 4 | 16);
				}
				catch (Exception e)
				{
				}

				sprites[3].setPalette(10);
				sprites[3].drawText(readPage(2328 + selectedRow), 8, 100, 4 | 2);
				sprites[3].setPalette(fontId);
			}

			if (menuState == 3)
			{
				addButton(1, 4, 0, 1, 53, 16);
				int width = sprites[9].frameWidth(6);
				// Only half of frame 6's height is used for each of the two option boxes.
				int height = sprites[9].frameHeight(6) >> 1;
				addChildEntry(1, fadeAlpha, 134 - (width >> 1), 143 - (height >> 1), width, height);
				addChildEntry(1, fadeAlpha, 134 - (width >> 1), 177 - (height >> 1), width, height);

				try
				{
					// The page bytes are decoded as UTF-8 for wrapping, but the raw bytes are
					// drawn.
					short[] positions = sprites[2].wrapString(new String(readPage(2048), "UTF-8"), 419);
					sprites[2].drawWrapped(g, readPage(2048), positions, CLIP_WIDTH >> 1, 60, 0, -1, Graphics.TOP | Graphics.HCENTER);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				if (exitFlag == 0)
				{
					if (exitFlag == Button.selectedIndex && (blinkCounter & 8) < 4)
					{
						sprites[9].drawFrame(g, 6, 134, 143, 0);
					}
					else
					{
						sprites[9].drawFrame(g, 25, 134, 144, 0);
					}
					sprites[9].drawFrame(g, 25, 134, 177, 0);
				}
				else
				{
					sprites[9].drawFrame(g, 25, 134, 144, 0);
					if (exitFlag == Button.selectedIndex && (blinkCounter & 8) < 4)
					{
						sprites[9].drawFrame(g, 6, 134, 177, 0);
					}
					else
					{
						sprites[9].drawFrame(g, 25, 134, 177, 0);
					}
				}

				if (exitFlag == 0)
				{
					if (exitFlag == Button.selectedIndex)
					{
						sprites[3].drawText(readPage(2049), 134, 145, 3);
					}
					else
					{
						sprites[2].drawText(readPage(2049), 134, 145, 3);
					}
					sprites[2].drawText(readPage(2050), 134, 179, 3);
				}
				else
				{
					if (exitFlag == Button.selectedIndex)
					{
						sprites[3].drawText(readPage(2050), 134, 179, 3);
					}
					else
					{
						sprites[2].drawText(readPage(2050), 134, 179, 3);
					}
					sprites[2].drawText(readPage(2049), 134, 145, 3);
				}
			}

			// restore the font
			sprites[2].setPalette(fontId);

			if (menuState == 2)
			{
				if (infoLen >= 0 && affordable)
				{
					switch (stageTable[levelGrid[selectedRow][selectedCol]][2])
					{
						case 0:
							drawOverlay(g, 2099, 2407);
							break;

						case 1:
						case 3:
							drawOverlay(g, 2099, 2406);
							break;
					}
				}
				else
				{
					drawOverlay(g, 2099, 2051);
				}
			}
			else if (menuState == 1)
			{
				drawOverlay(g, 2099, 2100);
			}
			else if (menuState == 3)
			{
				drawOverlay(g, 2051, 2100);
			}
			else if (menuState == 0)
			{
				drawOverlay(g, 2099, 2101);
			}

			// The clip is left on the bottom strip of one sprites[3] line, so this last text lands
			// only in that strip.
			g.setClip(0, CLIP_HEIGHT - sprites[3].lineHeight(), CLIP_WIDTH, sprites[3].lineHeight());
			sprites[3].drawText(readPage(2149), 1, 4, 4 | 16);
		}
		else if (menuState == 0)
		{
			drawBanner(g, 275, 2, 3, true, 0xffffff, 500L);
		}
		repaintFlags = 1;
	}

	private static void initLevels()
	{
		drawY = 2051;
		drawX = 2099;
		currentLevel = 0;
		highlightedRow = -1;
		// highlight the first stage that can be bought
		for (int i = -1; ++i < LEVELS_PER_PAGE; )
		{
			if (isStageAvailable(i))
			{
				highlightedRow = i;
				break;
			}
		}
		loadResource("/10");
		// This loads sprites 23..42 from frames 0..19 of "/10". The resource is closed before
		// collection runs.
		for (int i = 0, z = 0; i < 20; i++, z += 1)
		{
			loadSprite(23 + i, 0 + z);
		}
		closeResource();
		System.gc();
	}

	private static void updateStageSelect()
	{
		levelsDirty = 0;
		for (int i = 0; i < LEVELS_PER_PAGE; i++)
		{
			int k = i + (currentLevel * LEVELS_PER_PAGE);
			// Counts the slots on this page that are unblocked and affordable, using the same test
			// as isStageAvailable.
			if (!blockedSlots[k] && startTime2 >= MIN_REQUIRED_GOLD + k * LEVEL_SPACING)
			{
				levelsDirty++;
			}
		}

		// check if all are locked
		int locked = 0;
		for (int i = 0; i < LEVELS_PER_PAGE; i++)
		{
			if (blockedSlots[i + LEVELS_PER_PAGE * currentLevel])
			{
				locked++;
			}
		}

		// Only pages after the first whose four slots are all blocked get the full-screen entry.
		// On such a page, confirm calls handleAction instead of buying.
		if (currentLevel == 0 || locked != LEVELS_PER_PAGE)
		{
			removeEntry(0, 0);
		}
		else
		{
			addFullScreenEntry();
		}

		if ((keyFlags & 1048576) != 0)
		{
			menuRefresh = true;
			inputReady = false;
			popScreen();
		}

		// next page
		if ((keyFlags & 4104) != 0)
		{
			// Changing page clears highlightedRow, so a confirm arriving in the same frame cannot
			// buy the old row index on the new page.
			if (++currentLevel >= MAX_LEVELS)
			{
				currentLevel = MAX_LEVELS - 1;
			}
			// reset the highlight column
			highlightedRow = -1;
			confirmed = false;
		}

		// pick the stage under the pointer
		if (activeButton != null && Button.selectedIndex >= 0)
		{
			highlightedRow = Button.selectedIndex;

			if (!isStageAvailable(highlightedRow))
			{
				highlightedRow = -1;   // unavailable stages can not be selected
			}
		}
		else if (activeButton == null)
		{
			// if nothing is selected, the index is reset.
			highlightedRow = -1;
		}

		if ((keyFlags & 0x810) != 0 ||
		        (keyFlags & 0x80000) != 0)
		{
			// if all stages of this page are locked
			if (currentLevel != 0 && locked == LEVELS_PER_PAGE)
			{
				handleAction(menuItemIds[currentLevel]);
			}
			else if (highlightedRow >= 0)
			{
				// lock the current level
				blockedSlots[highlightedRow + currentLevel * LEVELS_PER_PAGE] = true;
				// consume gold
				startTime2 -= (long) (MIN_REQUIRED_GOLD + LEVEL_SPACING * (highlightedRow + currentLevel * LEVELS_PER_PAGE));
				scores[15] += (long) (MIN_REQUIRED_GOLD + LEVEL_SPACING * (highlightedRow + currentLevel * LEVELS_PER_PAGE));
				saveProgress();
				// reset the highlight column
				highlightedRow = -1;
			}
		}

		// previous page
		if ((keyFlags & 0x404) != 0)
		{
			if (--currentLevel < 0)
			{
				currentLevel = 0;
			}
			// reset the highlight column
			highlightedRow = -1;
			confirmed = false;
		}
	}

	/**
	 * Slot j is i + currentLevel * LEVELS_PER_PAGE, and it costs MIN_REQUIRED_GOLD + j *
	 * LEVEL_SPACING. For example, page 1, i = 2 gives j = 6 and a cost of 100000 + 6 * 25000 =
	 * 250000. blockedSlots must hold at least MAX_LEVELS * LEVELS_PER_PAGE = 20 entries.
	 */
	private static boolean isStageAvailable(int i)
	{
		int j = i + (currentLevel * LEVELS_PER_PAGE);
		return (!blockedSlots[j] && (startTime2 >= MIN_REQUIRED_GOLD + j * LEVEL_SPACING));
	}

}
