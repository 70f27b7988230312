import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas that runs the game as a state machine: combo picks the handler, and netState
 * holds the pending key or result code.
 */
public final class MainScreen extends Canvas implements Runnable
{
	private static Midlet midlet;
	public int deviceCode = -21;
	public int deviceVariant = -22;
	public int currentSound;
	public Player[] players = new Player[21];
	private static byte[][] strings;
	static
	{
		// strings has 212 row slots, and each row stays null until it is assigned.
		strings = new byte[212][];
	}

	public static boolean soundEnabled = true;
	private static int[] availableLanguages = new int[5];
	private static String[] languageNames = { "English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais", "English" };
	private static int[] recordValues = new int[5];
	public static int modeTitle;
	public static int modePlay;
	public static int modeEnd;
	public static int mode;
	private static int[] easeTable;
	private static boolean started;
	private static Thread thread;
	private static long[] timerStart;
	private static long[] timerLength;
	private static boolean[] timerRunning;
	private static int frameCount;
	private static int frameTime;
	private static int[] keyBuffer;
	private static int[] byteTable;
	private static int netState;
	private static boolean netBusy;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static int[] imageHeights;
	private static byte[][] menuTexts;
	private static byte[][] helpTexts;
	private static int menuIndex;
	private static Scene scene;
	private static Board board;
	private static Sprite[] sprites;
	private static byte[][] spriteData;
	private static Hud hud;
	private static Effect effect;
	private static Particle[] particles;
	private static boolean paused;
	private static byte[] nameBuffer;
	private static byte[] textBuffer;
	private static Tween tween;
	private static byte[] scoreText;
	private static int score;
	private static int lives;
	private static int level;
	private static Clock clock;
	private static int clockValue;
	private static int combo;
	private static int maxCombo;
	private static int[] bonusTable;
	private static Animation animation;
	private static int[] animFrames;
	private static int stageType;
	private static int stageStep;
	private static byte[][] levelTargets;
	private static byte[][] levelSettings;
	private static byte[][] itemNames;
	private static int selectedItem;
	private static int cursorX;
	private static int cursorY;
	private static int cursorFrame;
	private static int dragX;
	private static int dragY;
	private static int dropY;
	private static int moveCount;
	private static int moveLimit;
	private static int targetCount;
	private static int fallSpeed;
	private static int fallTimer;
	private static int spawnTimer;
	private static int shakeTimer;
	private static int shakeAmount;
	private static int itemIndex;
	private static int bonusValue;
	private static int stageIndex;
	private static int[] itemStates;
	private static int[] unlockStates;
	private static int[] descriptionSeen;
	private static int[] objDestX;
	private static int[] objType;
	private static int[] objState;
	private static int[] objFlags;
	private static byte[][] mapTable;
	/**
	 * Sends the pending key in netState to the handler for combo. Nothing happens while
	 * paused is set, while netBusy is clear, or when netState is 255.
	 */
	private final void handleState()
	{
		if (!paused)
		{
			if (!netBusy)
			{
				return;
			}
			else if (netState == 255)
			{
				return;
			}
		}
		else
		{
			return;
		}
		// fold alternate key codes onto the navigation codes
		shakeAmount = netState;
		// Only shakeAmount gets the folded code and netState keeps the raw one, so
		// handlers that switch on netState list both codes, such as 2 and 18.
		if (shakeAmount == 2)
		{
			shakeAmount = 18;
		}
		else if (shakeAmount == 4)
		{
			shakeAmount = 16;
		}
		else if (shakeAmount == 6)
		{
			shakeAmount = 17;
		}
		else if (shakeAmount == 8)
		{
			shakeAmount = 19;
		}
		else if (shakeAmount == 5)
		{
			shakeAmount = 20;
		}
		switch (combo)
		{
			case 1 :
			{
				switch (netState)
				{
					case 5 :
					case 20 :
					{
						// Confirm is ignored until clockValue reaches 1.
						if (clockValue < 1)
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
				// On a two-choice prompt, key 2, or confirm while animFrames[6] is 1, becomes 13. It
				// then takes the exit path below instead of the choice handling.
				if (unlockStates[21] == 1 && (netState == 2 || ((netState == 20 || netState == 5) && animFrames[6] == 1)))
				{
					netState = 13;
				}
				// unlockStates[21] == 1 marks a two-choice prompt, and left or right flips
				// animFrames[6] between its two options.
				if (unlockStates[21] == 1 && netState != 13)
				{
					switch (netState)
					{
						case 1 :
						case 5 :
						case 20 :
						{
							switch (clock.size)
							{
								case 18 :
								{
									cursorFrame = 0;
									beginScroll();
									loadGameStage();
									endScroll();
									initLevel();
									return;
								}
								case 5 :
								{
									// Progress is reset only when animFrames[1] is 2, the entry in
									// state 5 that opens this prompt.
									if (animFrames[1] == 2)
									{
										resetProgress();
										saveProgress();
										changeState(3);
									}
									return;
								}
								default :
								{
									maxCombo = clock.index;
									changeState(clock.size);
									return;
								}
							}
						}
						case 4 :
						case 16 :
						case 6 :
						case 17 :
						{
							animFrames[6] ^= 1;
							break;
						}
					}
					refreshDisplay();
					return;
				}
				if (netState == 11 || netState == 20 || netState == 5 || netState == 13)
				{
					maxCombo = clock.index;
					// combo is set directly so the branch for state 19 with mode 100 can
					// load a stage without going through changeState.
					combo = clock.size;
					if (combo == 19 && maxCombo == 100)
					{
						beginScroll();
						loadGameStage();
						endScroll();
						initLevel();
						return;
					}
					changeState(combo);
				}
				return;
			}
			case 3 :
			{
				beginScroll();
				preloadTitle();
				loadMenuAssets();
				endScroll();
				animFrames[0] = 0;
				changeState(4);
				return;
			}
			case 4 :
			{
				switch (netState)
				{
					case 2 :
					case 18 :
					{
						// The cursor wraps over six entries. Adding 6 keeps the left operand
						// non-negative, because Java's % takes the sign of the dividend. Example:
						// 0 + 6 - 1 = 5.
						animFrames[0] = (animFrames[0] + 6 - 1) % 6;
						objFlags[0] = 3;
						refreshDisplay();
						return;
					}
					case 5 :
					case 20 :
					case 171 :
					{
						// The cursor position is mapped through mapTable[47] to an action code
						// from 0 to 5, so menu order can differ from action order.
						descriptionSeen[84] = getUnsignedByte(mapTable[47], animFrames[0]);
						switch (descriptionSeen[84])
						{
							case 0 :
							{
								descriptionSeen[21] = 0;
								descriptionSeen[51] = 0;
								cursorFrame = 0;
								beginScroll();
								loadGameStage();
								endScroll();
								initLevel();
								finishFrame();
								return;
							}
							case 1 :
							{
								animFrames[5] = 0;
								changeState(8);
								return;
							}
							case 2 :
							{
								// returnState records this menu so the next screen can come back
								// to it.
								clock.head = combo;
								animFrames[1] = 0;
								changeState(5);
								return;
							}
							case 3 :
							{
								clock.head = combo;
								animFrames[3] = 0;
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
								pushValue(combo);
								changeState(21);
								return;
							}
						}
						return;
					}
					case 8 :
					case 19 :
					{
						animFrames[0] = (animFrames[0] + 6 + 1) % 6;
						objFlags[0] = 3;
						refreshDisplay();
						return;
					}
				}
				return;
			}
			case 5 :
			{
				switch (shakeAmount)
				{
					case 2 :
					case 18 :
					{
						if (--animFrames[1] < 0)
						{
							animFrames[1] = 2;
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
						itemIndex = shakeAmount == 4 || shakeAmount == 16 ? -1 : 1;
						switch (animFrames[1])
						{
							case 0 :
							{
								resetGame();
								animation.enabled = 1 - animation.enabled;
								return;
							}
							case 2 :
							{
								clock.size = 5;
								scoreText = strcpy(scoreText, helpTexts[0]);
								animFrames[6] = 1;
								unlockStates[21] = 1;
								changeState(2);
								return;
							}
							case 1 :
							{
								// Levels wrap within 0 to 9, and the added 10 keeps the sum
								// non-negative. Example: 0 + 10 - 1 = 9.
								animation.level = (animation.level + 10 + itemIndex) % 10;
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
						// shakeTimer takes the bonusTable entry for the chosen level before
						// progress is saved.
						shakeTimer = bonusTable[animation.level];
						saveProgress();
						switch (clock.head)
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
						// The pre-increment writes animFrames[1] first, then the modulo brings it
						// back into 0 to 2.
						animFrames[1] = ++animFrames[1] % 3;
						refreshDisplay();
						return;
					}
				}
				return;
			}
			case 6 :
			{
				if (shakeAmount == 20 || shakeAmount == 13)
				{
					// spawnTimer 0 to 15 sets a bit in itemStates[0] and 16 to 31 sets a bit in
					// itemStates[1]. Larger values set nothing.
					if (spawnTimer < 16)
					{
						itemStates[0] |= 1 << spawnTimer;
					}
					else if (spawnTimer < 32)
					{
						itemStates[1] |= 1 << spawnTimer - 16;
					}
					saveProgress();
					// Each confirm handles one pending fallTimer bit, lowest first. Bit 1 is cleared
					// only once claimFreeSlot leaves spawnTimer at -1.
					if ((fallTimer & 1) == 1)
					{
						claimFreeSlot();
						if (spawnTimer == -1)
						{
							fallTimer ^= 1;
						}
					}
					else if ((fallTimer & 2) == 2)
					{
						fallTimer ^= 2;
					}
					else if ((fallTimer & 4) == 4)
					{
						fallTimer ^= 4;
					}
					// The screen stays open, playing track 15, until every fallTimer bit is cleared.
					if (fallTimer == 0)
					{
						preloadInfo();
						if (clock.head == 19)
						{
							// fallSpeed keeps the old cursorFrame before it is zeroed for the
							// reload.
							fallSpeed = cursorFrame;
							cursorFrame = 0;
							beginScroll();
							loadGameStage();
							endScroll();
							initLevel();
							initPlayer();
							return;
						}
						maxCombo = clock.tail;
						changeState(clock.head);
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
				switch (netState)
				{
					case 2 :
					case 18 :
					{
						if (animFrames[4] == 0)
						{
							return;
						}
						if (--animFrames[4] < 0)
						{
							animFrames[4] = 0;
						}
						refreshDisplay();
						return;
					}
					case 4 :
					case 16 :
					{
						if (animFrames[3] == 0)
						{
							return;
						}
						animFrames[4] = 0;
						// A page change resets the scroll offset. Pages 0 and 10 place the cursor
						// differently from the pages between them.
						if (--animFrames[3] > 0)
						{
							setCursor(3, 4);
						}
						else
						{
							setCursor(12, 4);
						}
						scoreText = strcpy(scoreText, menuTexts[animFrames[3]]);
						wrapTextLines();
						refreshDisplay();
						return;
					}
					case 5 :
					case 13 :
					case 20 :
					case 172 :
					{
						switch (clock.head)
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
						if (animFrames[3] == 10)
						{
							return;
						}
						animFrames[4] = 0;
						if (++animFrames[3] < 10)
						{
							setCursor(3, 4);
						}
						else if (animFrames[3] == 10)
						{
							setCursor(3, 12);
						}
						if (animFrames[3] <= 10)
						{
							scoreText = strcpy(scoreText, menuTexts[animFrames[3]]);
							wrapTextLines();
						}
						refreshDisplay();
						return;
					}
					case 8 :
					case 19 :
					{
						// The scroll offset can reach at most lineCount - stageStep, and it moves
						// only when there are at least 5 lines. Example: 10 lines with stageStep 4
						// stop at 6.
						if (animFrames[4] > tween.lineCount - 1 - stageStep)
						{
							return;
						}
						if (tween.lineCount >= 5 && animFrames[4] <= tween.lineCount - 1 - stageStep)
						{
							++animFrames[4];
						}
						refreshDisplay();
						return;
					}
				}
				return;
			}
			case 8 :
			{
				switch (netState)
				{
					case 4 :
					case 16 :
					{
						// animFrames[5] wraps within 0 to 11.
						if (--animFrames[5] < 0)
						{
							animFrames[5] = 11;
						}
						refreshDisplay();
						return;
					}
					case 5 :
					case 20 :
					case 171 :
					{
						clearTimerA();
						scene.backState = scene.entryState = combo;
						pushValue(combo);
						changeState(10);
						return;
					}
					case 6 :
					case 17 :
					{
						if (++animFrames[5] > 11)
						{
							animFrames[5] = 0;
						}
						refreshDisplay();
						return;
					}
					case 13 :
					case 172 :
					{
						clearTimerA();
						changeState(4);
						return;
					}
				}
				return;
			}
			case 9 :
			{
				switch (netState)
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
				if (netState == 20 || netState == 5)
				{
					// Confirm becomes key 1 or 2, depending on which option animFrames[7] selects.
					netState = animFrames[7] == 0 ? 1 : 2;
				}
				switch (netState)
				{
					case 1 :
					{
						// The value pushed when this state was entered tells where it was opened
						// from.
						itemIndex = popValue();
						switch (itemIndex)
						{
							case 8 :
							case 19 :
							{
								// It is pushed back so a later state can still see where the flow
								// began.
								pushValue(itemIndex);
								if (strcmp(scene.nameText, helpTexts[40]) == 0)
								{
									nameBuffer = clearString(nameBuffer, 16);
									nameBuffer = promptText(strings[3], nameBuffer, 16, 1);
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
						itemIndex = popValue();
						switch (itemIndex)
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
						animFrames[7] ^= 1;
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
				if (netState == 20 || netState == 5)
				{
					netState = animFrames[7] == 0 ? 1 : 2;
				}
				switch (netState)
				{
					case 1 :
					{
						// Confirm chains 11 to 13, 12 to 11 and 13 to 14. Each step pushes the
						// state it leaves, so key 172 can go back.
						if (combo == 11)
						{
							pushValue(combo);
							changeState(13);
						}
						else if (combo == 12)
						{
							pushValue(combo);
							changeState(11);
						}
						else if (combo == 13)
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
						clearTimerA();
						if (combo == 11)
						{
							nameBuffer = clearString(nameBuffer, 8);
							nameBuffer = promptText(strings[4], nameBuffer, 8, 0);
						}
						else if (combo == 12)
						{
							nameBuffer = clearString(nameBuffer, 16);
							nameBuffer = promptText(strings[5], nameBuffer, 16, 1);
						}
						else
						{
							nameBuffer = clearString(nameBuffer, 10);
							nameBuffer = promptText(strings[6], nameBuffer, 10, 0);
						}
						handleAction();
						return;
					}
					case 4 :
					case 6 :
					case 16 :
					case 17 :
					{
						animFrames[7] ^= 1;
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
								cursorFrame = 0;
								descriptionSeen[51] = 10;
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
				if (netState == 13)
				{
					scene.targetState = scene.backState;
					scene.targetMode = scene.backMode;
					refreshState();
				}
				return;
			}
			case 15 :
			{
				maxCombo = scene.backMode;
				changeState(scene.backState);
				return;
			}
			case 16 :
			{
				switch (netState)
				{
					case 4 :
					case 16 :
					{
						stageIndex = 0;
						if (--animFrames[9] < 0)
						{
							animFrames[9] = 11;
						}
						refreshDisplay();
						return;
					}
					case 6 :
					case 17 :
					{
						stageIndex = 0;
						if (++animFrames[9] > 11)
						{
							animFrames[9] = 0;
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
				switch (netState)
				{
					case 2 :
					case 18 :
					{
						if (--animFrames[10] < 0)
						{
							animFrames[10] = 0;
						}
						refreshDisplay();
						return;
					}
					case 8 :
					case 19 :
					{
						if (animFrames[10] < 2)
						{
							++animFrames[10];
							// The offset also stays small enough that three rows starting at it
							// fit within effect.count + 1. For example, a count of 3 caps it at
							// 1.
							if (animFrames[10] + 3 > effect.value + 1)
							{
								--animFrames[10];
							}
						}
						refreshDisplay();
						return;
					}
					case 11 :
					case 13 :
					{
						if (combo == 17)
						{
							cursorFrame = 0;
							beginScroll();
							loadGameStage();
							endScroll();
							initLevel();
						}
						else
						{
							clock.size = combo;
							tween.maxWidth = 142;
							scoreText = strcpy(scoreText, helpTexts[4]);
							wrapTextLines();
							animFrames[6] = 1;
							unlockStates[21] = 1;
							changeState(2);
						}
						return;
					}
					case 12 :
					{
						if (combo == 17)
						{
							cursorFrame = 11;
							descriptionSeen[20] = 1;
							handleCommand(103);
						}
						else
						{
							scene.backState = scene.entryState = combo;
							pushValue(combo);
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
				switch (netState)
				{
					case 171 :
					{
						// Key 171 turns the panel on and 172 turns it off. Any other key leaves
						// this state unchanged.
						animation.enabled = 1;
						break;
					}
					case 172 :
					{
						animation.enabled = 0;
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
				switch (netState)
				{
					case 171 :
					{
						if (popValue() == 4)
						{
							exitApp();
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
							animFrames[0] = 5;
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
	 * Acts on the result code in netState.
	 */
	private final void handleAction()
	{
		switch (netState)
		{
			case 0 :
			{
				scene.targetState = 15;
				refreshState();
				return;
			}
			case 18 :
			{

				// This only applies during play, in state 19 with mode 100, and only when
				// cursorY is not 4.
				if (combo == 19 && maxCombo == 100 && cursorY != 4)
				{
					animFrames[2] = 0;
					clock.head = 19;
					handleCommand(105);
				}
				handleWaitState();
				finishFrame();
				return;
			}
			case 1 :
			{
				nameBuffer = strcpy(nameBuffer, helpTexts[5]);
				drawPreview();
				clearTables();
				return;
			}
			case 2 :
			{
				// trim leading and trailing spaces from the entered text
				lives = strlen(nameBuffer);
				for (score = 0; score < lives; ++score)
				{
					if (getUnsignedByte(nameBuffer, score) != 32)
					{
						break;
					}
				}
				for (level = lives - 1; level >= 0; --level)
				{
					if (getUnsignedByte(nameBuffer, level) != 32)
					{
						break;
					}
				}
				// If the text is empty or all spaces, score ends past level and nothing
				// is stored. Example: "  ab " gives score 2, level 3 and a length of 2.
				if (score <= level)
				{
					lives = level - score + 1;
					textBuffer = substring(textBuffer, nameBuffer, score, lives);
					if (combo == 10)
					{
						scene.nameText = substring(scene.nameText, textBuffer, 0, 16);
						if (strcmp(scene.nameText, helpTexts[40]) != 0)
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
						if (combo == 11)
						{
							// Each target field has its own length: 8 for label, 16 for nameText
							// and 10 for title.
							board.name = substring(board.name, textBuffer, 0, 8);
						}
						else if (combo == 12)
						{
							scene.nameText = substring(scene.nameText, textBuffer, 0, 16);
						}
						else
						{
							board.userId = substring(board.userId, textBuffer, 0, 10);
						}
						animFrames[7] = 0;
						refreshDisplay();
					}
					saveProgress();
				}
				else
				{
					refreshDisplay();
				}
				// startTimerA(10, 0) runs whether or not anything was stored.
				startTimerA(10, 0);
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
	 * Only action codes 0 and 1 clear the three values of all 12 sprites.
	 */
	private static final void clearTables()
	{
		switch (descriptionSeen[84])
		{
			case 0 :
			case 1 :
			{
				for (score = 0; score < 12; ++score)
				{
					for (level = 0; level < 3; ++level)
					{
						sprites[score].values[level] = 0;
					}
				}
				initDecoder();
				return;
			}
		}
	}

	private final void openScreen()
	{
		maxCombo = scene.targetMode;
		changeState(scene.targetState);
	}

	/**
	 * Dispatches on the code that getIntByte returns for byteTable.
	 */
	private final void handleMenuResult()
	{
		refreshDisplay();
		switch (getIntByte(byteTable, 3))
		{
			case 3 :
			{
				readSongHeader();
				if (board.slot >= 5)
				{
					if (hud.sixth == 1)
					{
						// When hud.mode is 1, the result goes through the prompt in state 2,
						// which then opens nextState.
						clock.size = 16;
						scoreText = strcpy(scoreText, helpTexts[33]);
						unlockStates[21] = 0;
						scene.targetState = 2;
					}
					else
					{
						scene.targetState = 16;
					}
					descriptionSeen[14] = hud.third;
					// itemStates[2] and itemStates[3] are cleared so that only bits gathered below get
					// merged into itemStates[0] and itemStates[1].
					itemStates[2] = itemStates[3] = 0;
					recomputeTotals();
					saveProgress();

					unlockFlag(30);
					if (strcmp(board.userId, helpTexts[6]) == 0 && sprites[0].length == 0 && sprites[0].offset <= 1000)
					{
						unlockFlag(26);
					}
					if (strlen(spriteData[1]) < 1)
					{
						unlockFlag(6);
					}
					if (strcmp(board.userId, helpTexts[47]) == 0)
					{
						unlockFlag(24);
					}

					itemStates[0] |= itemStates[2];
					itemStates[1] |= itemStates[3];
					// The merged masks are compared with hud's. Any differing bit sets fallTimer
					// bit 1 and opens state 6 before the target state.
					itemStates[2] = itemStates[0] ^ hud.fourth;
					itemStates[3] = itemStates[1] ^ hud.fifth;
					if (itemStates[2] != 0 || itemStates[3] != 0)
					{
						fallTimer |= 1;
						claimFreeSlot();
						scene.targetState = 6;
						clock.head = hud.sixth == 1 ? 2 : 16;
					}
					refreshState();
				}
				else
				{
					writeSongEnd();
				}
				return;
			}
			case 5 :
			{
				readInstruments();
				if (hud.sixth == 1)
				{
					clock.size = 17;
					scoreText = strcpy(scoreText, helpTexts[34]);
					unlockStates[21] = 0;
					scene.targetState = 2;
				}
				else
				{
					scene.targetState = 17;
				}
				descriptionSeen[14] = particles[4].losses;
				itemIndex = 0;
				// Thresholds are checked highest first and every lower one also applies, so 500
				// points makes all three calls.
				if (particles[4].losses >= 500)
				{
					itemIndex = unlockFlag(27);
				}
				if (particles[4].losses >= 300)
				{
					itemIndex = unlockFlag(28);
				}
				if (particles[4].losses >= 200)
				{
					itemIndex = unlockFlag(29);
				}
				if (itemIndex == 1)
				{
					claimFreeSlot();
					scene.targetState = 6;
					clock.head = hud.sixth == 1 ? 2 : 17;
				}
				recomputeTotals();
				saveProgress();
				refreshState();
				return;
			}
			case 0 :
			{
				switch (descriptionSeen[84])
				{
					case 0 :
					case 1 :
					{
						board.slot = 0;
						for (score = 0; score < 10; ++score)
						{
							board.scores[score] = descriptionSeen[4 + score];
						}
						// Totals are first computed with descriptionSeen[14] at zero, so savedBonus and
						// savedWidth leave it out. The second recomputeTotals computes the totals
						// again with it included.
						itemIndex = descriptionSeen[14];
						descriptionSeen[14] = 0;
						recomputeTotals();
						descriptionSeen[14] = itemIndex;
						board.savedBonus = moveCount;
						board.savedWidth = moveLimit;
						recomputeTotals();
						board.savedMaskLow = itemStates[0];
						board.savedMaskHigh = itemStates[1];
						board.savedMaskExtra = itemStates[5];
						// Action 1 calls writeSongData with 3. Action 0 calls it with 5 while
						// descriptionSeen[23] is 0, and otherwise writes the instruments.
						if (descriptionSeen[84] == 1)
						{
							writeSongData(3);
						}
						else if (descriptionSeen[23] == 0)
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
				scene.targetState = 15;
				refreshState();
				return;
			}
			case 6 :
			{
				readPatternTable();
				clock.size = 19;
				clock.index = 100;
				cursorFrame = 0;
				scoreText = strcpy(scoreText, helpTexts[7]);
				unlockStates[21] = 0;
				scene.targetState = 2;
				descriptionSeen[14] += particles[4].startDelta;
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
		if (combo == 14)
		{
			scene.targetState = 15;
			refreshState();
		}
	}
}
