import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas that runs the game as a state machine: currentState picks the handler, and currentIndex
 * holds the pending key or result code.
 */
public final class MainScreen extends Canvas implements Runnable
{
	private static Midlet midlet;
	public int cursorRow = -21;
	public int cursorCol = -22;
	public int frameTick;
	public Player[] sounds = new Player[21];
	private static byte[][] resourceData;
	static
	{
		// resourceData has 212 row slots, and each row stays null until it is assigned.
		resourceData = new byte[212][];
	}

	public static boolean soundEnabled = true;
	private static int[] keyBuffer = new int[5];
	private static String[] languageNames = { "English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais", "English" };
	private static int[] heights = new int[5];
	public static int frameCount2;
	public static int cursorY;
	public static int drawY2;
	public static int frameCount3;
	private static int[] gridStates;
	private static boolean paused;
	private static Thread gameThread;
	private static long[] nextPlayTime;
	private static long[] delayTimes;
	private static boolean[] flags;
	private static int loadedFlag;
	private static int delay;
	private static int[] eventQueue;
	private static int[] inputBytes;
	private static int currentIndex;
	private static boolean stageReady;
	private static Image backImage;
	private static Graphics graphics;
	private static int[] imageOffsetY;
	private static byte[][] effectData;
	private static byte[][] stageRows;
	private static int animTimer;
	private static DecodeState buttonSet;
	private static SongData mapLayer;
	private static SlotState[] channels;
	private static byte[][] npcTexts;
	private static ScoreState enemySet;
	private static Counter itemSet;
	private static Sprite[] sprites;
	private static boolean objectReady;
	private static byte[] canvasImage;
	private static byte[] auxBytes;
	private static ImageTable objectSet;
	private static byte[] dialogText;
	private static int loopIndex;
	private static int attackResult;
	private static int loopIndex2;
	private static BoardState currentScreen;
	private static int fadeLevel;
	private static int currentState;
	private static int gameMode;
	private static int[] panelX;
	private static HudPanel hudPanel;
	private static int[] counters;
	private static int hudX;
	private static int maxRows;
	private static byte[][] rowTable;
	private static byte[][] levelData;
	private static byte[][] patternBlocks;
	private static int eventSlot;
	private static int eventSlotCount;
	private static int levelType;
	private static int levelType2;
	private static int bossIndex;
	private static int bossWrite;
	private static int bonusValue;
	private static int bonusA;
	private static int barWidth;
	private static int bonusScore;
	private static int flashTimer;
	private static int flag;
	private static int colIndex;
	private static int handleScreenKey;
	private static int drawHeaderPanel;
	private static int tempValue;
	private static int blinkState;
	private static int animTick;
	private static int[] flags2;
	private static int[] cachedOffsets;
	private static int[] counters2;
	private static int[] posX;
	private static int[] cachedItems;
	private static int[] actorHalfH;
	private static int[] actorTimer;
	private static byte[][] bitmapData;
	/**
	 * Sends the pending key in currentIndex to the handler for currentState. Nothing happens while
	 * objectReady is set, while stageReady is clear, or when currentIndex is 255.
	 */
	private final void handleState()
	{
		if (!objectReady)
		{
			if (!stageReady)
			{
				return;
			}
			else if (currentIndex == 255)
			{
				return;
			}
		}
		else
		{
			return;
		}
		// fold alternate key codes onto the navigation codes
		drawHeaderPanel = currentIndex;
		// Only drawHeaderPanel gets the folded code and currentIndex keeps the raw one, so
		// handlers that switch on currentIndex list both codes, such as 2 and 18.
		if (drawHeaderPanel == 2)
		{
			drawHeaderPanel = 18;
		}
		else if (drawHeaderPanel == 4)
		{
			drawHeaderPanel = 16;
		}
		else if (drawHeaderPanel == 6)
		{
			drawHeaderPanel = 17;
		}
		else if (drawHeaderPanel == 8)
		{
			drawHeaderPanel = 19;
		}
		else if (drawHeaderPanel == 5)
		{
			drawHeaderPanel = 20;
		}
		switch (currentState)
		{
			case 1 :
			{
				switch (currentIndex)
				{
					case 5 :
					case 20 :
					{
						// Confirm is ignored until fadeLevel reaches 1.
						if (fadeLevel < 1)
						{
							return;
						}
						changeState(20);
						return;
					}
					default :
					{
						return;
					}
				}
			}
			case 2 :
			{
				// On a two-choice prompt, key 2, or confirm while counters[6] is 1, becomes 13. It
				// then takes the exit path below instead of the choice handling.
				if (cachedOffsets[21] == 1 && (currentIndex == 2 || ((currentIndex == 20 || currentIndex == 5) && counters[6] == 1)))
				{
					currentIndex = 13;
				}
				// cachedOffsets[21] == 1 marks a two-choice prompt, and left or right flips
				// counters[6] between its two options.
				if (cachedOffsets[21] == 1 && currentIndex != 13)
				{
					switch (currentIndex)
					{
						case 1 :
						case 5 :
						case 20 :
						{
							switch (currentScreen.nextState)
							{
								case 18 :
								{
									levelType2 = 0;
									beginScroll();
									loadGameStage();
									endScroll();
									initLevel();
									return;
								}
								case 5 :
								{
									// Progress is reset only when counters[1] is 2, the entry in
									// state 5 that opens this prompt.
									if (counters[1] == 2)
									{
										resetProgress();
										saveProgress();
										changeState(3);
									}
									return;
								}
								default :
								{
									gameMode = currentScreen.nextMode;
									changeState(currentScreen.nextState);
									return;
								}
							}
						}
						case 4 :
						case 16 :
						case 6 :
						case 17 :
						{
							counters[6] ^= 1;
							break;
						}
					}
					refreshDisplay();
					return;
				}
				if (currentIndex == 11 || currentIndex == 20 || currentIndex == 5 || currentIndex == 13)
				{
					gameMode = currentScreen.nextMode;
					// currentState is set directly so the branch for state 19 with mode 100 can
					// load a stage without going through changeState.
					currentState = currentScreen.nextState;
					if (currentState == 19 && gameMode == 100)
					{
						beginScroll();
						loadGameStage();
						endScroll();
						initLevel();
						return;
					}
					changeState(currentState);
				}
				return;
			}
			case 3 :
			{
				beginScroll();
				readSongHeader();
				loadMenuAssets();
				endScroll();
				counters[0] = 0;
				changeState(4);
				return;
			}
			case 4 :
			{
				switch (currentIndex)
				{
					case 2 :
					case 18 :
					{
						// The cursor wraps over six entries. Adding 6 keeps the left operand
						// non-negative, because Java's % takes the sign of the dividend. Example:
						// 0 + 6 - 1 = 5.
						counters[0] = (counters[0] + 6 - 1) % 6;
						actorTimer[0] = 3;
						refreshDisplay();
						return;
					}
					case 5 :
					case 20 :
					case 171 :
					{
						// The cursor position is mapped through bitmapData[47] to an action code
						// from 0 to 5, so menu order can differ from action order.
						counters2[84] = getByte(bitmapData[47], counters[0]);
						switch (counters2[84])
						{
							case 0 :
							{
								counters2[21] = 0;
								counters2[51] = 0;
								levelType2 = 0;
								beginScroll();
								loadGameStage();
								endScroll();
								initLevel();
								finishFrame();
								return;
							}
							case 1 :
							{
								counters[5] = 0;
								changeState(8);
								return;
							}
							case 2 :
							{
								// returnState records this menu so the next screen can come back
								// to it.
								currentScreen.returnState = currentState;
								counters[1] = 0;
								changeState(5);
								return;
							}
							case 3 :
							{
								currentScreen.returnState = currentState;
								counters[3] = 0;
								changeState(7);
								return;
							}
							case 4 :
							{
								changeState(9);
								return;
							}
							case 5 :
							{
								// State 21 pops this pushed state again.
								pushValue(currentState);
								changeState(21);
								return;
							}
						}
						return;
					}
					case 8 :
					case 19 :
					{
						counters[0] = (counters[0] + 6 + 1) % 6;
						actorTimer[0] = 3;
						refreshDisplay();
						return;
					}
				}
				return;
			}
			case 5 :
			{
				switch (drawHeaderPanel)
				{
					case 2 :
					case 18 :
					{
						if (--counters[1] < 0)
						{
							counters[1] = 2;
						}
						refreshDisplay();
						return;
					}
					case 4 :
					case 16 :
					case 6 :
					case 17 :
					{
						// Left gives -1 and right gives +1.
						tempValue = drawHeaderPanel == 4 || drawHeaderPanel == 16 ? -1 : 1;
						switch (counters[1])
						{
							case 0 :
							{
								resetGame();
								hudPanel.enabled = 1 - hudPanel.enabled;
								return;
							}
							case 2 :
							{
								currentScreen.nextState = 5;
								dialogText = copyArray(dialogText, stageRows[0]);
								counters[6] = 1;
								cachedOffsets[21] = 1;
								changeState(2);
								return;
							}
							case 1 :
							{
								// Levels wrap within 0 to 9, and the added 10 keeps the sum
								// non-negative. Example: 0 + 10 - 1 = 9.
								hudPanel.level = (hudPanel.level + 10 + tempValue) % 10;
								return;
							}
							default :
							{
								refreshDisplay();
								return;
							}
						}
					}
					case 20 :
					case 5 :
					case 172 :
					{
						// handleScreenKey takes the panelX entry for the chosen level before
						// progress is saved.
						handleScreenKey = panelX[hudPanel.level];
						saveProgress();
						switch (currentScreen.returnState)
						{
							case 4 :
							{
								changeState(4);
								return;
							}
							case 19 :
							{
								beginScroll();
								loadGameStage();
								endScroll();
								handleCommand(105);
								return;
							}
						}
						return;
					}
					case 8 :
					case 19 :
					{
						// The pre-increment writes counters[1] first, then the modulo brings it
						// back into 0 to 2.
						counters[1] = ++counters[1] % 3;
						refreshDisplay();
						return;
					}
				}
				return;
			}
			case 6 :
			{
				if (drawHeaderPanel == 20 || drawHeaderPanel == 13)
				{
					// colIndex 0 to 15 sets a bit in flags2[0] and 16 to 31 sets a bit in
					// flags2[1]. Larger values set nothing.
					if (colIndex < 16)
					{
						flags2[0] |= 1 << colIndex;
					}
					else if (colIndex < 32)
					{
						flags2[1] |= 1 << colIndex - 16;
					}
					saveProgress();
					// Each confirm handles one pending flag bit, lowest first. Bit 1 is cleared
					// only once claimFreeSlot leaves colIndex at -1.
					if ((flag & 1) == 1)
					{
						claimFreeSlot();
						if (colIndex == -1)
						{
							flag ^= 1;
						}
					}
					else if ((flag & 2) == 2)
					{
						flag ^= 2;
					}
					else if ((flag & 4) == 4)
					{
						flag ^= 4;
					}
					// The screen stays open, playing track 15, until every flag bit is cleared.
					if (flag == 0)
					{
						preloadInfo();
						if (currentScreen.returnState == 19)
						{
							// flashTimer keeps the old levelType2 before it is zeroed for the
							// reload.
							flashTimer = levelType2;
							levelType2 = 0;
							beginScroll();
							loadGameStage();
							endScroll();
							initLevel();
							initPlayer();
							return;
						}
						gameMode = currentScreen.returnMode;
						changeState(currentScreen.returnState);
					}
					else
					{
						playTrack(15);
						refreshDisplay();
					}
				}
				return;
			}
			case 7 :
			{
				switch (currentIndex)
				{
					case 2 :
					case 18 :
					{
						if (counters[4] == 0)
						{
							return;
						}
						if (--counters[4] < 0)
						{
							counters[4] = 0;
						}
						refreshDisplay();
						return;
					}
					case 4 :
					case 16 :
					{
						if (counters[3] == 0)
						{
							return;
						}
						counters[4] = 0;
						// A page change resets the scroll offset. Pages 0 and 10 place the cursor
						// differently from the pages between them.
						if (--counters[3] > 0)
						{
							setCursor(3, 4);
						}
						else
						{
							setCursor(12, 4);
						}
						dialogText = copyArray(dialogText, effectData[counters[3]]);
						wrapTextLines();
						refreshDisplay();
						return;
					}
					case 5 :
					case 13 :
					case 20 :
					case 172 :
					{
						switch (currentScreen.returnState)
						{
							case 4 :
							{
								changeState(4);
								return;
							}
							case 19 :
							{
								beginScroll();
								loadGameStage();
								endScroll();
								handleCommand(105);
								return;
							}
						}
						return;
					}
					case 6 :
					case 17 :
					{
						if (counters[3] == 10)
						{
							return;
						}
						counters[4] = 0;
						if (++counters[3] < 10)
						{
							setCursor(3, 4);
						}
						else if (counters[3] == 10)
						{
							setCursor(3, 12);
						}
						if (counters[3] <= 10)
						{
							dialogText = copyArray(dialogText, effectData[counters[3]]);
							wrapTextLines();
						}
						refreshDisplay();
						return;
					}
					case 8 :
					case 19 :
					{
						// The scroll offset can reach at most lineCount - maxRows, and it moves
						// only when there are at least 5 lines. Example: 10 lines with maxRows 4
						// stop at 6.
						if (counters[4] > objectSet.lineCount - 1 - maxRows)
						{
							return;
						}
						if (objectSet.lineCount >= 5 && counters[4] <= objectSet.lineCount - 1 - maxRows)
						{
							++counters[4];
						}
						refreshDisplay();
						return;
					}
				}
				return;
			}
			case 8 :
			{
				switch (currentIndex)
				{
					case 4 :
					case 16 :
					{
						// counters[5] wraps within 0 to 11.
						if (--counters[5] < 0)
						{
							counters[5] = 11;
						}
						refreshDisplay();
						return;
					}
					case 5 :
					case 20 :
					case 171 :
					{
						resetScreen();
						buttonSet.backState = buttonSet.entryState = currentState;
						pushValue(currentState);
						changeState(10);
						return;
					}
					case 6 :
					case 17 :
					{
						if (++counters[5] > 11)
						{
							counters[5] = 0;
						}
						refreshDisplay();
						return;
					}
					case 13 :
					case 172 :
					{
						resetScreen();
						changeState(4);
						return;
					}
				}
				return;
			}
			case 9 :
			{
				switch (currentIndex)
				{
					case 5 :
					case 13 :
					case 20 :
					case 172 :
					{
						preloadAbout();
						changeState(4);
						return;
					}
				}
				return;
			}
			case 10 :
			{
				if (currentIndex == 20 || currentIndex == 5)
				{
					// Confirm becomes key 1 or 2, depending on which option counters[7] selects.
					currentIndex = counters[7] == 0 ? 1 : 2;
				}
				switch (currentIndex)
				{
					case 1 :
					{
						// The value pushed when this state was entered tells where it was opened
						// from.
						tempValue = popValue();
						switch (tempValue)
						{
							case 8 :
							case 19 :
							{
								// It is pushed back so a later state can still see where the flow
								// began.
								pushValue(tempValue);
								if (compareBytes(buttonSet.nameText, stageRows[40]) == 0)
								{
									canvasImage = resetBuffer(canvasImage, 16);
									canvasImage = combineBytes(resourceData[3], canvasImage, 16, 1);
									handleAction();
								}
								else
								{
									changeState(12);
								}
								return;
							}
							case 18 :
							{
								changeState(14);
								return;
							}
						}
						return;
					}
					case 172 :
					case 2 :
					{
						tempValue = popValue();
						switch (tempValue)
						{
							case 4 :
							{
								changeState(4);
								return;
							}
							case 8 :
							{
								changeState(8);
								return;
							}
							case 18 :
							{
								changeState(18);
								return;
							}
							case 19 :
							{
								beginScroll();
								loadGameStage();
								endScroll();
								handleCommand(100);
								refreshDisplay();
								return;
							}
						}
						return;
					}
					case 4 :
					case 16 :
					case 6 :
					case 17 :
					{
						counters[7] ^= 1;
						refreshDisplay();
						return;
					}
				}
				return;
			}
			case 11 :
			case 12 :
			case 13 :
			{
				if (currentIndex == 20 || currentIndex == 5)
				{
					currentIndex = counters[7] == 0 ? 1 : 2;
				}
				switch (currentIndex)
				{
					case 1 :
					{
						// Confirm chains 11 to 13, 12 to 11 and 13 to 14. Each step pushes the
						// state it leaves, so key 172 can go back.
						if (currentState == 11)
						{
							pushValue(currentState);
							changeState(13);
						}
						else if (currentState == 12)
						{
							pushValue(currentState);
							changeState(11);
						}
						else if (currentState == 13)
						{
							changeState(14);
						}
						return;
					}
					case 2 :
					{
						// The second option builds a buffer of 8, 16 or 10 bytes for the current
						// state and passes it to handleAction.
						resetGame();
						releaseResources();
						if (currentState == 11)
						{
							canvasImage = resetBuffer(canvasImage, 8);
							canvasImage = combineBytes(resourceData[4], canvasImage, 8, 0);
						}
						else if (currentState == 12)
						{
							canvasImage = resetBuffer(canvasImage, 16);
							canvasImage = combineBytes(resourceData[5], canvasImage, 16, 1);
						}
						else
						{
							canvasImage = resetBuffer(canvasImage, 10);
							canvasImage = combineBytes(resourceData[6], canvasImage, 10, 0);
						}
						handleAction();
						return;
					}
					case 4 :
					case 6 :
					case 16 :
					case 17 :
					{
						counters[7] ^= 1;
						refreshDisplay();
						return;
					}
					case 172 :
					{
						switch (popValue())
						{
							case 8 :
							case 10 :
							{
								changeState(8);
								return;
							}
							case 11 :
							{
								changeState(11);
								return;
							}
							case 12 :
							{
								changeState(12);
								return;
							}
							case 19 :
							{
								levelType2 = 0;
								counters2[51] = 10;
								beginScroll();
								loadGameStage();
								endScroll();
								initLevel();
								finishFrame();
								return;
							}
						}
					}
				}
				return;
			}
			case 14 :
			{
				if (currentIndex == 13)
				{
					buttonSet.targetState = buttonSet.backState;
					buttonSet.targetMode = buttonSet.backMode;
					refreshState();
				}
				return;
			}
			case 15 :
			{
				gameMode = buttonSet.backMode;
				changeState(buttonSet.backState);
				return;
			}
			case 16 :
			{
				switch (currentIndex)
				{
					case 4 :
					case 16 :
					{
						animTick = 0;
						if (--counters[9] < 0)
						{
							counters[9] = 11;
						}
						refreshDisplay();
						return;
					}
					case 6 :
					case 17 :
					{
						animTick = 0;
						if (++counters[9] > 11)
						{
							counters[9] = 0;
						}
						refreshDisplay();
						return;
					}
					case 11 :
					case 13 :
					case 20 :
					{
						changeState(8);
						return;
					}
				}
				return;
			}
			case 17 :
			case 18 :
			{
				switch (currentIndex)
				{
					case 2 :
					case 18 :
					{
						if (--counters[10] < 0)
						{
							counters[10] = 0;
						}
						refreshDisplay();
						return;
					}
					case 8 :
					case 19 :
					{
						if (counters[10] < 2)
						{
							++counters[10];
							// The offset also stays small enough that three rows starting at it
							// fit within itemSet.count + 1. For example, a count of 3 caps it at
							// 1.
							if (counters[10] + 3 > itemSet.count + 1)
							{
								--counters[10];
							}
						}
						refreshDisplay();
						return;
					}
					case 11 :
					case 13 :
					{
						if (currentState == 17)
						{
							levelType2 = 0;
							beginScroll();
							loadGameStage();
							endScroll();
							initLevel();
						}
						else
						{
							currentScreen.nextState = currentState;
							objectSet.wrapWidth = 142;
							dialogText = copyArray(dialogText, stageRows[4]);
							wrapTextLines();
							counters[6] = 1;
							cachedOffsets[21] = 1;
							changeState(2);
						}
						return;
					}
					case 12 :
					{
						if (currentState == 17)
						{
							levelType2 = 11;
							counters2[20] = 1;
							handleCommand(103);
						}
						else
						{
							buttonSet.backState = buttonSet.entryState = currentState;
							pushValue(currentState);
							changeState(10);
						}
						return;
					}
				}
				return;
			}
			case 19 :
			{
				handleInput();
				return;
			}
			case 20 :
			{
				switch (currentIndex)
				{
					case 171 :
					{
						// Key 171 turns the panel on and 172 turns it off. Any other key leaves
						// this state unchanged.
						hudPanel.enabled = 1;
						break;
					}
					case 172 :
					{
						hudPanel.enabled = 0;
						break;
					}
					default :
					{
						return;
					}
				}
				changeState(3);
				return;
			}
			case 21 :
			{
				switch (currentIndex)
				{
					case 171 :
					{
						if (popValue() == 4)
						{
							closeMenu();
						}
						else
						{
							beginScroll();
							loadMenuAssets();
							endScroll();
							changeState(4);
						}
						return;
					}
					case 172 :
					{
						if (popValue() == 4)
						{
							counters[0] = 5;
							changeState(4);
							return;
						}
						handleCommand(100);
						return;
					}
				}
				return;
			}
		}
	}

	/**
	 * Acts on the result code in currentIndex.
	 */
	private final void handleAction()
	{
		switch (currentIndex)
		{
			case 0 :
			{
				buttonSet.targetState = 15;
				refreshState();
				return;
			}
			case 18 :
			{

				// This only applies during play, in state 19 with mode 100, and only when
				// levelType is not 4.
				if (currentState == 19 && gameMode == 100 && levelType != 4)
				{
					counters[2] = 0;
					currentScreen.returnState = 19;
					handleCommand(105);
				}
				handleWaitState();
				finishFrame();
				return;
			}
			case 1 :
			{
				canvasImage = copyArray(canvasImage, stageRows[5]);
				drawPreview();
				clearTables();
				return;
			}
			case 2 :
			{
				// trim leading and trailing spaces from the entered text
				attackResult = getStringLength(canvasImage);
				for (loopIndex = 0; loopIndex < attackResult; ++loopIndex)
				{
					if (getByte(canvasImage, loopIndex) != 32)
					{
						break;
					}
				}
				for (loopIndex2 = attackResult - 1; loopIndex2 >= 0; --loopIndex2)
				{
					if (getByte(canvasImage, loopIndex2) != 32)
					{
						break;
					}
				}
				// If the text is empty or all spaces, loopIndex ends past loopIndex2 and nothing
				// is stored. Example: "  ab " gives loopIndex 2, loopIndex2 3 and a length of 2.
				if (loopIndex <= loopIndex2)
				{
					attackResult = loopIndex2 - loopIndex + 1;
					auxBytes = copyRange(auxBytes, canvasImage, loopIndex, attackResult);
					if (currentState == 10)
					{
						buttonSet.nameText = copyRange(buttonSet.nameText, auxBytes, 0, 16);
						if (compareBytes(buttonSet.nameText, stageRows[40]) != 0)
						{
							changeState(12);
						}
						else
						{
							refreshDisplay();
						}
					}
					else
					{
						if (currentState == 11)
						{
							// Each target field has its own length: 8 for label, 16 for nameText
							// and 10 for title.
							mapLayer.label = copyRange(mapLayer.label, auxBytes, 0, 8);
						}
						else if (currentState == 12)
						{
							buttonSet.nameText = copyRange(buttonSet.nameText, auxBytes, 0, 16);
						}
						else
						{
							mapLayer.title = copyRange(mapLayer.title, auxBytes, 0, 10);
						}
						counters[7] = 0;
						refreshDisplay();
					}
					saveProgress();
				}
				else
				{
					refreshDisplay();
				}
				// setMode(10, 0) runs whether or not anything was stored.
				setMode(10, 0);
				return;
			}
			case 9 :
			{
				openScreen();
				return;
			}
		}
	}

	private final void refreshMenu()
	{
		handleMenuResult();
	}

	/**
	 * Only action codes 0 and 1 clear the three values of all 12 channels.
	 */
	private static final void clearTables()
	{
		switch (counters2[84])
		{
			case 0 :
			case 1 :
			{
				for (loopIndex = 0; loopIndex < 12; ++loopIndex)
				{
					for (loopIndex2 = 0; loopIndex2 < 3; ++loopIndex2)
					{
						channels[loopIndex].values[loopIndex2] = 0;
					}
				}
				clearBuffers();
				return;
			}
		}
	}

	private final void openScreen()
	{
		gameMode = buttonSet.targetMode;
		changeState(buttonSet.targetState);
	}

	/**
	 * Dispatches on the code that readEntry returns for inputBytes.
	 */
	private final void handleMenuResult()
	{
		refreshDisplay();
		switch (readEntry(inputBytes, 3))
		{
			case 3 :
			{
				readSongData();
				if (mapLayer.progress >= 5)
				{
					if (enemySet.mode == 1)
					{
						// When enemySet.mode is 1, the result goes through the prompt in state 2,
						// which then opens nextState.
						currentScreen.nextState = 16;
						dialogText = copyArray(dialogText, stageRows[33]);
						cachedOffsets[21] = 0;
						buttonSet.targetState = 2;
					}
					else
					{
						buttonSet.targetState = 16;
					}
					counters2[14] = enemySet.score;
					// flags2[2] and flags2[3] are cleared so that only bits gathered below get
					// merged into flags2[0] and flags2[1].
					flags2[2] = flags2[3] = 0;
					recomputeTotals();
					saveProgress();

					unlockFlag(30);
					if (compareBytes(mapLayer.title, stageRows[6]) == 0 && channels[0].state == 0 && channels[0].total <= 1000)
					{
						unlockFlag(26);
					}
					if (getStringLength(npcTexts[1]) < 1)
					{
						unlockFlag(6);
					}
					if (compareBytes(mapLayer.title, stageRows[47]) == 0)
					{
						unlockFlag(24);
					}

					flags2[0] |= flags2[2];
					flags2[1] |= flags2[3];
					// The merged masks are compared with enemySet's. Any differing bit sets flag
					// bit 1 and opens state 6 before the target state.
					flags2[2] = flags2[0] ^ enemySet.maskLow;
					flags2[3] = flags2[1] ^ enemySet.maskHigh;
					if (flags2[2] != 0 || flags2[3] != 0)
					{
						flag |= 1;
						claimFreeSlot();
						buttonSet.targetState = 6;
						currentScreen.returnState = enemySet.mode == 1 ? 2 : 16;
					}
					refreshState();
				}
				else
				{
					openResultScreen();
				}
				return;
			}
			case 5 :
			{
				readInstruments();
				if (enemySet.mode == 1)
				{
					currentScreen.nextState = 17;
					dialogText = copyArray(dialogText, stageRows[34]);
					cachedOffsets[21] = 0;
					buttonSet.targetState = 2;
				}
				else
				{
					buttonSet.targetState = 17;
				}
				counters2[14] = sprites[4].points;
				tempValue = 0;
				// Thresholds are checked highest first and every lower one also applies, so 500
				// points makes all three calls.
				if (sprites[4].points >= 500)
				{
					tempValue = unlockFlag(27);
				}
				if (sprites[4].points >= 300)
				{
					tempValue = unlockFlag(28);
				}
				if (sprites[4].points >= 200)
				{
					tempValue = unlockFlag(29);
				}
				if (tempValue == 1)
				{
					claimFreeSlot();
					buttonSet.targetState = 6;
					currentScreen.returnState = enemySet.mode == 1 ? 2 : 17;
				}
				recomputeTotals();
				saveProgress();
				refreshState();
				return;
			}
			case 0 :
			{
				switch (counters2[84])
				{
					case 0 :
					case 1 :
					{
						mapLayer.progress = 0;
						for (loopIndex = 0; loopIndex < 10; ++loopIndex)
						{
							mapLayer.values[loopIndex] = counters2[4 + loopIndex];
						}
						// Totals are first computed with counters2[14] at zero, so savedBonus and
						// savedWidth leave it out. The second recomputeTotals computes the totals
						// again with it included.
						tempValue = counters2[14];
						counters2[14] = 0;
						recomputeTotals();
						counters2[14] = tempValue;
						mapLayer.savedBonus = bonusA;
						mapLayer.savedWidth = barWidth;
						recomputeTotals();
						mapLayer.savedMaskLow = flags2[0];
						mapLayer.savedMaskHigh = flags2[1];
						mapLayer.savedMaskExtra = flags2[5];
						// Action 1 calls writeSongData with 3. Action 0 calls it with 5 while
						// counters2[23] is 0, and otherwise writes the instruments.
						if (counters2[84] == 1)
						{
							writeSongData(3);
						}
						else if (counters2[23] == 0)
						{
							writeSongData(5);
						}
						else
						{
							writeInstruments();
						}
						break;
					}
				}
				return;
			}
			case 1 :
			case 2 :
			{
				buttonSet.targetState = 15;
				refreshState();
				return;
			}
			case 6 :
			{
				readPatternTable();
				currentScreen.nextState = 19;
				currentScreen.nextMode = 100;
				levelType2 = 0;
				dialogText = copyArray(dialogText, stageRows[7]);
				cachedOffsets[21] = 0;
				buttonSet.targetState = 2;
				counters2[14] += sprites[4].bonus;
				recomputeTotals();
				saveProgress();
				refreshState();
				return;
			}
		}
	}

	private final void handleWaitState()
	{
		// Only state 14 moves on to state 15 here.
		if (currentState == 14)
		{
			buttonSet.targetState = 15;
			refreshState();
		}
	}
}
