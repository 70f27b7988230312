import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends Canvas implements Runnable {

	public int deviceCode = -21;
	public int deviceVariant = -22;
	public static boolean soundEnabled = true;
	private static int initTable[];
	private static Display display;

	private static byte recordBytes[] = new byte[13];

	public static int modeTitle = 0;
	public static int modePlay;
	private static int easeTable[];
	private static NetClient netClient;
	private static DataOutputStream output;
	private static boolean connected = false;
	private static int bytesSent;
	private static int bytesReceived;
	private static byte netBuffer[];
	private static int byteTable[];
	private static int netState;
	private static boolean netBusy = false;
	private static int lastKey;
	private static final int keyMap[];

	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static Image images[];
	private static Image frames[];
	private static int imageWidths[];
	private static int imageHeights[];
	private static InputStream imageStream;
	private static byte imageData[];
	private static byte sizeBytes[];
	private static long frameTimes[];
	private static int palette[];
	private static int offsetX;
	private static int offsetY;
	private static int clipX;
	private static int clipY;
	private static int drawAnchor;
	private static int lineGap;
	private static int textColor;
	private static Font font;
	private static int fontHeight;
	private static byte charTable[][];
	private static int charWidths[];
	private static byte choiceTexts[][];
	private static byte menuTexts[][];
	private static byte levelTexts[][];
	private static byte optionTexts[][];
	private static byte titleText[];
	private static byte helpTexts[][];
	private static int menuIndex;
	private static int menuCount;
	private static int menuFirst;
	private static int menuLast;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static int menuResult;
	private static int menuTimer;
	private static int messageCount;
	private static byte messageTexts[][];
	private static byte promptTexts[][];
	private static int tileMap[];
	private static Scene scene;
	private static Board board;
	private static Sprite sprites[];
	private static byte spriteData[][];
	private static int spriteCounts[];
	private static Hud hud;
	private static Effect effect;
	private static Particle particles[];
	private static boolean paused = false;
	private static int pauseTimer;
	private static byte nameBuffer[];
	private static byte textBuffer[];
	private static Tween tween;
	private static byte lineTexts[][];
	private static int score;
	private static int lives;
	private static int stageY;
	private static byte levelLayouts[][];
	private static byte levelTargets[][];
	private static int cursorY;
	private static int cursorFrame;
	private static int dragX;
	private static int dragY;
	private static int flashColor;
	private static int gridWidth;
	private static int gridHeight;
	private static int gridTop;
	private static int cellSize;
	private static int itemCount;
	private static int itemIndex;
	private static int popupTimer;
	private static int popupIndex;
	private static int bonusTimer;
	private static int bonusValue;
	private static int timeLeft;
	private static int timeLimit;
	private static int starCount;
	private static int descriptionSeen[];
	private static int objX[];
	private static int objDestY[];
	private static int objState[];
	private static int trailX[];
	private static int trailY[];
	private static int trailLife[];
	private static int trailType[];
	private static int sparkX[];
	private static int sparkY[];
	private static int sparkSpeedX[];
	private static int sparkSpeedY[];
	private static int sparkLife[];
	private static int sparkColor[];
	private static byte mapTable[][];
	private static int colorsTime[];
	private static int fadeSteps[];
	private static int blinkSteps[];
	private static int pulseSteps[];
	private static int colorsHint[];
	private static int colorsBonus[];
	private static int colorsLevel[];
	private static int colorsStar[];
	private static int shakeSteps[];
	private static int flashSteps[];
	private static int dropSteps[];
	private static int riseSteps[];
	private static int colorsCombo[];
	private static int swingSteps[];
	private static int waveSteps[];
	private static int spinSteps[];
	private static int growSteps[];
	private static int shrinkSteps[];
	private static int colorsFrame[];
	private static int glowSteps[];
	private static int colorsBackground[];

	// Builds the objects of a stage from its layout data.
	private static final void buildStage(int stageIndex) {
		// Each stage row holds n at byte 0, the column count at byte 1 and the row count at byte
		// 2, then five n-byte columns starting at byte 3: kind, x, a second row value, y and
		// height. With n = 2 the kinds sit at bytes 3-4 and the heights at bytes 11-12.
		descriptionSeen[50]++;
		bonusValue = getUnsignedByte(levelLayouts[stageIndex], 0);
		// Cells are 16 units, so a stage of 20 columns and 10 rows gives gridHeight 320 and
		// gridWidth 160.
		popupTimer = itemIndex = 16;// 0x10
		gridHeight = itemIndex * getUnsignedByte(levelLayouts[stageIndex], 1);
		popupIndex = getUnsignedByte(levelLayouts[stageIndex], 2);
		gridWidth = popupTimer * popupIndex;
		// Types 1 to 3 move descriptionSeen[32] back by 288 and double the vertical camera range.
		if (cursorY >= 1 && cursorY <= 3) {
			descriptionSeen[32] -= 0x120;
			gridWidth *= 2;
		} else
		if (cursorY == 5) {
			// Only type 5 restarts the write position, at descriptionSeen[33]; other types append
			// at whatever cellSize already holds.
			cellSize = descriptionSeen[33];
		}
		for (score = 0; score < bonusValue; score++) {
			bonusTimer = getUnsignedByte(levelLayouts[stageIndex], 3 + score);
			sparkX[cellSize] = 0;
			if (bonusTimer == 0) {
				sparkX[cellSize] = 1;
			} else
			if (bonusTimer == 2) {
				// A kind-2 entry outside type 1 skips cellSize++, so the next entry reuses the
				// slot and overwrites the 0 written above.
				if (cursorY != 1) {
					continue;
				}
				sparkX[cellSize] = 8;
			}
			// timeLeft is a 0/1 flag here: descriptionSeen[32] is added to sparkY only for type 5,
			// and to sparkSpeedX for every other type.
			timeLeft = ((cursorY != 5) ? 1 : 0);
			sparkY[cellSize] = itemIndex * getUnsignedByte(levelLayouts[stageIndex], 3 + bonusValue + score) + (descriptionSeen[32] * (1 - timeLeft));
			sparkSpeedY[cellSize] = itemIndex * getUnsignedByte(levelLayouts[stageIndex], 3 + (bonusValue * 3) + score);
			sparkLife[cellSize] = -(popupTimer * getUnsignedByte(levelLayouts[stageIndex], 3 + (bonusValue * 4) + score));
			// Example: second row value 3, height 2 and 10 stage rows give 16 * (3 + 2 - 10) = -80
			// before the offset is added.
			sparkSpeedX[cellSize] = (popupTimer * (getUnsignedByte(levelLayouts[stageIndex], 3 + (bonusValue * 2) + score) + getUnsignedByte(levelLayouts[stageIndex], 3 + (bonusValue * 4) + score) - popupIndex)) + (descriptionSeen[32] * timeLeft);
			if (bonusTimer == 2) {
				// sparkColor is 1 only when randomInRange returns 0, otherwise 2.
				sparkColor[cellSize] = (randomInRange(0, 3) != 0) ? 2 : 1;
			} else {
				// weighted random pick from the probability table of this kind
				timeLeft = randomInRange(0, 100);
				starCount = 0;
				// This keeps a running sum over the weight row starting at bonusTimer * 10.
				// timeLimit stops at the first index whose running sum exceeds the roll, and never goes past
				// 23. Weights 30 and 50 with a roll of 45 give sums 30 and 80, so the loop stops
				// at index 1.
				for (timeLimit = -1; timeLeft >= starCount && timeLimit < 23; // 0x17
				starCount += getUnsignedByte(mapTable[48], bonusTimer * 10 + ++timeLimit));
				// Pick 9 makes no object and, like the kind-2 skip, leaves the slot for the next
				// entry.
				if (timeLimit == 9) {
					continue;
				}
				// Maps the pick index to an object kind; indices not listed, including 0 to 2,
				// become kind 1.
				switch (timeLimit) {
					case 3: // '\003'
						timeLeft = 6;
						break;

					case 4: // '\004'
						timeLeft = 5;
						break;

					case 5: // '\005'
						timeLeft = 3;
						break;

					case 6: // '\006'
						timeLeft = 2;
						break;

					case 7: // '\007'
						timeLeft = 7;
						break;

					case 8: // '\b'
						timeLeft = 0;
						break;

					default:
						timeLeft = 1;
						break;
				}
				sparkX[cellSize] = timeLeft;
			}
			// For kind 3 the negative height moves 7 toward zero and sparkSpeedX moves back by 7.
			if (sparkX[cellSize] == 3) {
				sparkLife[cellSize] = sparkLife[cellSize] + 7;
				sparkSpeedX[cellSize] = sparkSpeedX[cellSize] - 7;
			}
			cellSize++;
		}
		if (cursorY == 1 || cursorY == 2) {
			for (score = 1; score < gridTop; score++) {
				// units of type 0 or 6 outside the visible range switch to type 7
				if ((objX[score] == 0 || objX[score] == 6) && ((flashColor + objDestY[score]) < 0 || (flashColor + objDestY[score]) > stageY + (objState[score] << 1) + 20)) {
					objX[score] = 7;
				}
			}
			// Runs gridTop - 2 times. The upper bound passed in is descriptionSeen[34] as it stood
			// before the new box count is stored below.
			for (score = 1; score < gridTop - 1; score++) {
				setUnitSlot(-1, (randomInRange(0, 100) >= 40) ? -2 : 0, -1, randomInRange(descriptionSeen[33], descriptionSeen[34]));
			}
		}
		// From here on, descriptionSeen[33] to descriptionSeen[34] is the range that later random
		// picks draw from.
		descriptionSeen[34] = cellSize;
		itemCount = 0;
		// For every type but 5, slots 0 and 1 become the left and right walls and overwrite
		// whatever the loop stored there. Each wall reaches 256 units past gridWidth.
		if (cursorY != 5) {
			sparkX[0] = 1;
			sparkY[0] = -75;
			sparkSpeedX[0] = 127;
			sparkSpeedY[0] = itemIndex + 75;
			sparkLife[0] = -gridWidth - 256;
			sparkX[1] = 1;
			sparkY[1] = gridHeight - itemIndex;
			sparkSpeedX[1] = 127;
			sparkSpeedY[1] = itemIndex + 75;
			sparkLife[1] = -gridWidth - 256;
		} else {
			descriptionSeen[70] = randomInRange(descriptionSeen[33], descriptionSeen[34]);
			// buildEnemyObjects reads dragX, so it has to be set before the call.
			dragX = stageIndex;
			buildEnemyObjects();
		}
	}

	/**
	 * Appends the type-4 entries of levelTargets[dragX] to the boss arrays, starting at
	 * descriptionSeen[80], and stores the new end in descriptionSeen[81]. The layout is m at byte
	 * 0, then the kind, x and row columns read from 1, 1 + m and 1 + 2m. It uses itemIndex, popupTimer and
	 * popupIndex as buildStage leaves them, so buildStage must run first.
	 */
	private static final void buildEnemyObjects() {
		dragY = descriptionSeen[80];
		lives = getUnsignedByte(levelTargets[dragX], 0);
		// The loop runs m + 1 times, for i from 0 through m.
		for (score = 0; score <= lives; score++) {
			if (getUnsignedByte(levelTargets[dragX], 1 + score) == 4) {
				// x is centred in its cell: column 4 gives 16 * 4 + 8 = 72, plus
				// descriptionSeen[32].
				trailX[dragY] = itemIndex * getUnsignedByte(levelTargets[dragX], 1 + lives + score) + (itemIndex >> 1) + descriptionSeen[32];
				trailY[dragY] = popupTimer * (getUnsignedByte(levelTargets[dragX], 1 + (lives * 2) + score) - popupIndex);
				// Each object gets its own random starting timer.
				trailType[dragY] = randomInRange(0, 20);
				trailLife[dragY] = 1;
				dragY++;
			}
		}

		descriptionSeen[81] = dragY;
	}

	/**
	 * loadImages takes no stream argument and reads imageStream, so the field must be set
	 * before the call and closed only after it. The file name is built from both numbers, for
	 * example MaskData_32_5.dat.
	 */
	private final void loadMaskData(int group, int part) {
		imageStream = getClass().getResourceAsStream("/MaskData_" + group + "_" + part + ".dat");
		loadImages(204, group, part, 0);
		try {
			// If the resource is missing, imageStream is null and close throws a
			// NullPointerException, which the catch swallows. Every loader below follows this
			// pattern.
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	/**
	 * Together these fill bank 204 entries 0-31 and 32-36, the same 37 entries that preloadGame
	 * and preloadInfo clear.
	 */
	private final void loadMaskSets() {
		loadMaskData(0, 32);
		loadMaskData(32, 5);
	}

	private final void loadAllData() {
		imageStream = getClass().getResourceAsStream("/All.dat");
		loadImages(164, 0, 20, 0);
		loadImages(164, 30, 10, 0);
		loadImages(79, 9, 4, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadNpcData() {
		imageStream = getClass().getResourceAsStream("/NPC.dat");
		loadImages(241, 0, 45, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadNpcAssets() {
		clearImages(341, 0, 80);
		clearImages(341, 0, 80);
		loadNpcData();
	}

	private final void loadGameIntro() {
		imageStream = getClass().getResourceAsStream("/GameIntro.dat");
		loadImages(79, 14, 4, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadTitle() {
		imageStream = getClass().getResourceAsStream("/Title.dat");
		loadImages(79, 71, 10, 0);
		loadImages(79, 18, 6, 0);
		loadImages(79, 1, 2, 0);
		loadImages(292, 2, 1, 0);
		loadImages(79, 25, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	/**
	 * Clears exactly the ranges loadTitle loads, so the two lists have to change together.
	 */
	private static final void preloadTitle() {
		clearImages(79, 71, 10);
		clearImages(79, 18, 6);
		clearImages(79, 1, 2);
		clearImages(292, 2, 1);
		clearImages(79, 25, 1);
	}

	private final void loadMainMenu() {
		imageStream = getClass().getResourceAsStream("/MainMenu.dat");
		loadImages(286, 0, 6, 0);
		loadImageSet(286, 0, 6, 0, colorsBackground, 0);
		loadImages(79, 0, 3, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	/**
	 * Mirrors loadMainMenu, including the image set loaded into colorsBackground at offset 0.
	 */
	private static final void preloadMainMenu() {
		clearImages(286, 0, 6);
		clearImageSet(0, 6, 0);
		clearImages(79, 0, 3);
	}

	private final void loadMenuRank() {
		imageStream = getClass().getResourceAsStream("/MenuRank.dat");
		loadImages(79, 65, 2, 0);
		// The last argument is an offset that goes up by 85 or 79 per set. preloadMenuRank
		// releases each set with the same offset, so the two lists have to stay paired.
		loadImageSet(79, 65, 1, 0, colorsLevel, 6);
		loadImageSet(79, 66, 1, 0, colorsStar, 91);
		loadImageSet(0, 39, 1, 0, shakeSteps, 176);
		loadImageSet(0, 40, 1, 0, flashSteps, 255);
		loadImageSet(0, 41, 1, 0, dropSteps, 334);
		loadImageSet(0, 42, 1, 0, riseSteps, 413);
		loadImageSet(0, 38, 1, 0, colorsCombo, 492);
		loadImageSet(0, 43, 1, 0, swingSteps, 571);
		loadImageSet(0, 39, 1, 0, waveSteps, 650);
		loadImageSet(0, 40, 1, 0, spinSteps, 729);
		loadImageSet(0, 41, 1, 0, growSteps, 808);
		loadImageSet(0, 42, 1, 0, shrinkSteps, 887);
		loadImageSet(0, 38, 1, 0, colorsFrame, 966);
		loadImageSet(0, 43, 1, 0, glowSteps, 1045);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	/**
	 * Offsets here must match the ones used in loadMenuRank.
	 */
	private static final void preloadMenuRank() {
		clearImages(79, 65, 1);
		clearImages(79, 66, 1);
		clearImageSet(65, 1, 6);
		clearImageSet(66, 1, 91);
		clearImageSet(39, 1, 176);
		clearImageSet(40, 1, 255);
		clearImageSet(41, 1, 334);
		clearImageSet(42, 1, 413);
		clearImageSet(38, 1, 492);
		clearImageSet(43, 1, 571);
		clearImageSet(39, 1, 650);
		clearImageSet(40, 1, 729);
		clearImageSet(41, 1, 808);
		clearImageSet(42, 1, 887);
		clearImageSet(38, 1, 966);
		clearImageSet(43, 1, 1045);
	}

	/**
	 * Clears game images before the menu sets load. The setScrollOffset values step up to 100 as
	 * each group finishes.
	 */
	private final void loadMenuAssets() {
		preloadGame();
		setScrollOffset(33);
		loadMainMenu();
		setScrollOffset(66);
		loadMenu();
		setScrollOffset(100);
		loadCommandYN();
	}

	private final void loadMenu() {
		imageStream = getClass().getResourceAsStream("/Menu.dat");
		loadImages(79, 26, 4, 0);
		loadImages(79, 62, 1, 0);
		loadImageSet(79, 62, 1, 0, fadeSteps, 1124);
		loadImageSet(79, 25, 1, 0, colorsTime, 1209);
		loadImages(79, 60, 2, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private static final void preloadMenu() {
		preloadMainMenu();
		preloadMenuRank();
		clearImages(79, 26, 4);
		clearImages(79, 29, 1);
		clearImages(79, 29, 1);
		clearImages(79, 62, 1);
		clearImageSet(62, 1, 1124);
		clearImageSet(25, 1, 1209);
		clearImages(79, 60, 1);
		clearImages(79, 61, 1);
		preloadCommandYN();
	}

	private final void loadAbout() {
		imageStream = getClass().getResourceAsStream("/About.dat");
		loadImages(292, 3, 5, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private static final void preloadAbout() {
		clearImages(292, 3, 5);
	}

	private final void loadGameOverScreen() {
		setScrollOffset(33);
		loadGameOverCommon();
		setScrollOffset(66);
		// descriptionSeen[16] == 1 takes the win path, which also loads InfoData2.
		if (descriptionSeen[16] == 1) {
			loadInfoData2();
			loadGameOverWin();
		} else {
			loadGameOverLose();
		}
		setScrollOffset(100);
		loadUnitsByMode();
	}

	private final void loadGameOverCommon() {
		imageStream = getClass().getResourceAsStream("/GameOver_Common.dat");
		loadImages(79, 49, 3, 0);
		loadImages(79, 67, 1, 0);
		loadImages(79, 62, 1, 0);
		loadImageSet(79, 62, 1, 0, fadeSteps, 1124);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadGameOverWin() {
		imageStream = getClass().getResourceAsStream("/GameOver_Win.dat");
		loadImages(79, 53, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadGameOverLose() {
		imageStream = getClass().getResourceAsStream("/GameOver_Lose.dat");
		loadImages(0, 0, 2, 0);
		loadImages(79, 52, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private static final void preloadGameOver() {
		clearImages(79, 49, 1);
		clearImages(79, 50, 2);
		clearImages(79, 67, 1);
		clearImages(79, 45, 4);
		clearImages(79, 45, 4);
		clearImages(79, 53, 1);
		clearImages(0, 61, 4);
		clearImages(0, 0, 2);
		clearImages(79, 52, 1);
		preloadUnitCommon();
	}

	/**
	 * Picks the unit graphic for cursorFrame; 0 and values above 11 load none.
	 */
	private final void loadUnitsByMode() {
		switch (cursorFrame) {
			case 1: // '\001'
			case 9: // '\t'
				loadUnitPiece();
				return;

			case 10: // '\n'
			case 11: // '\013'
			case 2: // '\002'
				loadUnitTime();
				return;

			case 8: // '\b'
			case 3: // '\003'
				loadUnitFeet();
				return;

			case 4: // '\004'
			case 7: // '\007'
				loadUnitPerson();
				return;

			case 5: // '\005'
				loadUnitMeter();
				return;

			case 6: // '\006'
				loadUnitStar();
				return;
		}
	}

	private static final void preloadUnitCommon() {
		clearImages(0, 42, 1);
		clearImages(0, 37, 2);
		clearImages(0, 40, 1);
		clearImages(0, 39, 1);
		clearImages(0, 41, 1);
		clearImages(0, 43, 1);
	}

	private final void loadUnitPiece() {
		imageStream = getClass().getResourceAsStream("/Unit_Piece.dat");
		loadImages(0, 42, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadUnitTime() {
		imageStream = getClass().getResourceAsStream("/Unit_Time.dat");
		loadImages(0, 37, 2, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadUnitMeter() {
		imageStream = getClass().getResourceAsStream("/Unit_Meter.dat");
		loadImages(0, 40, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadUnitFeet() {
		imageStream = getClass().getResourceAsStream("/Unit_Feet.dat");
		loadImages(0, 43, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadUnitPerson() {
		imageStream = getClass().getResourceAsStream("/Unit_Person.dat");
		loadImages(0, 39, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadUnitStar() {
		imageStream = getClass().getResourceAsStream("/Unit_Star.dat");
		loadImages(0, 41, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadInfoData1() {
		imageStream = getClass().getResourceAsStream("/InfoData1.dat");
		loadImages(79, 30, 14, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadInfoData2() {
		imageStream = getClass().getResourceAsStream("/InfoData2.dat");
		loadImages(79, 45, 4, 0);
		loadImages(0, 61, 4, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadInfoData3() {
		imageStream = getClass().getResourceAsStream("/InfoData3.dat");
		loadImages(0, 20, 3, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadInfo() {
		imageStream = getClass().getResourceAsStream("/Info.dat");
		loadImages(341, 45, 2, 0);
		loadImages(79, 44, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private static final void preloadInfo() {
		clearImages(204, 0, 37);
		clearImages(341, 45, 2);
		clearImages(79, 44, 5);
		clearImages(79, 45, 4);
		clearImages(241, 0, 45);
		clearImages(79, 30, 14);
		clearImages(0, 61, 4);
		clearImages(0, 20, 2);
		clearImages(0, 20, 2);
		clearImages(0, 22, 1);
	}

	private final void loadTransEffect() {
		imageStream = getClass().getResourceAsStream("/GameTransEffect.dat");
		loadImages(0, 5, 3, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private static final void preloadTransEffect() {
		clearImages(0, 5, 3);
		clearImages(0, 5, 2);
	}

	private final void loadLogo() {
		imageStream = getClass().getResourceAsStream("/Logo.dat");
		loadImages(292, 0, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private static final void preloadLogo() {
		clearImages(292, 0, 1);
	}

	/**
	 * Clears the game and menu image ranges first, then loads the sets for the stage.
	 */
	private final void loadGameStage() {

		preloadGame();
		preloadMenu();
		clearImages(79, 14, 4);
		setScrollOffset(20);
		// Type 0 skips the stage tiles, level sprites, transition effect and unit graphic.
		if (cursorFrame > 0) {
			loadStage0_OverData();
			loadStageCommonData();
			loadTransEffect();
			loadUnitsByMode();
		}
		setScrollOffset(40);
		loadMaskSets();
		setScrollOffset(60);
		loadCommonData();
		setScrollOffset(80);
		loadGameCommon();
		setScrollOffset(100);
		// Each type adds its own sets after the common data; values above 11 add nothing.
		switch (cursorFrame) {
			case 0: // '\0'
				loadNpcData();
				loadInfoData1();
				loadInfoData3();
				loadStage0Data();
				return;

			case 2: // '\002'
				loadStage2Data();
				loadPulleyBlock();
				return;

			case 1: // '\001'
				loadInfoData3();
				loadStage1bData();
				loadCommandYN();
				return;

			case 3: // '\003'
				loadNumberData();
				loadEffectData();
				loadStage3Data();
				loadPulleyBlock();
				loadReverseBlock();
				loadJumpBlock();
				loadThornBlock();
				return;

			case 4: // '\004'
				loadStage4Data();
				return;

			case 7: // '\007'
				loadStage7Data();
				return;

			case 6: // '\006'
				loadStage1Data();
				loadStage6Data();
				return;

			case 5: // '\005'
				loadStage1Data();
				loadStage5Data();
				loadPulleyBlock();
				loadReverseBlock();
				loadJumpBlock();
				loadThornBlock();
				return;

			case 8: // '\b'
				loadEffectData();
				loadStage8Data();
				loadPulleyBlock();
				loadReverseBlock();
				loadJumpBlock();
				loadThornBlock();
				return;

			case 9: // '\t'
				loadNumberData();
				loadEffectData();
				loadStage9Data();
				loadPulleyBlock();
				return;

			case 10: // '\n'
				loadEffectData();
				loadStage10Data();
				return;

			case 11: // '\013'
				loadStage11Data();
				return;
		}
	}

	/**
	 * Both image sets are read from range 79/3, placed at offsets 1294 and 1379.
	 */
	private final void loadPalette() {
		imageStream = getClass().getResourceAsStream("/pal.dat");
		loadImages(79, 3, 1, 0);
		loadImageSet(79, 3, 1, 0, blinkSteps, 1294);
		loadImageSet(79, 3, 1, 0, pulseSteps, 1379);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadCommandYN() {
		imageStream = getClass().getResourceAsStream("/CommandYN.dat");
		loadImages(79, 63, 2, 0);
		loadImageSet(79, 63, 1, 0, colorsHint, 1464);
		loadImageSet(79, 64, 1, 0, colorsBonus, 1549);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private static final void preloadCommandYN() {
		clearImages(79, 63, 2);
		clearImageSet(63, 1, 1464);
		clearImageSet(64, 1, 1549);
	}

	/**
	 * Clears every range the game-stage loaders can fill. Some ranges are listed twice, and
	 * clearing does not depend on which stage type was loaded.
	 */
	private static final void preloadGame() {
		preloadGameOver();
		preloadTransEffect();
		clearImages(341, 0, 80);
		clearImages(341, 0, 80);
		clearImages(329, 0, 2);
		clearImages(204, 0, 37);
		clearImages(204, 0, 37);
		clearImages(300, 0, 4);
		clearImages(300, 5, 2);
		clearImages(300, 8, 5);
		clearImages(300, 14, 9);
		clearImages(300, 16, 7);
		clearImages(300, 0, 4);
		clearImages(300, 5, 2);
		clearImages(300, 23, 4);
		clearImages(300, 27, 2);
		clearImages(0, 36, 8);
		clearImages(79, 29, 1);
		clearImages(79, 29, 1);
		clearImages(79, 27, 1);
		clearImages(0, 27, 1);
		clearImages(79, 59, 1);
		clearImages(79, 59, 1);
		clearImages(241, 0, 45);
		clearImages(79, 30, 14);
		clearImages(331, 0, 10);
		clearImages(0, 65, 2);
		clearImages(0, 65, 2);
		clearImages(0, 48, 4);
		clearImageSet(48, 4, 2120);
		clearImageSet(48, 4, 2199);
		clearImageSet(43, 1, 1956);
		clearImageSet(23, 4, 1634);
		clearImageSet(23, 4, 1713);
		clearImageSet(23, 4, 1634);
		clearImageSet(23, 4, 1713);
		clearImages(0, 67, 1);
		clearImageSet(25, 1, 1792);
		clearImageSet(25, 1, 2035);
		clearImageSet(25, 1, 2278);
		clearImageSet(25, 1, 2363);
		clearImageSet(25, 1, 2448);
		clearImageSet(25, 1, 2533);
		clearImageSet(25, 1, 2618);
		clearImages(0, 20, 2);
		clearImages(0, 20, 2);
		clearImages(0, 22, 1);
		clearImages(0, 52, 1);
		clearImages(79, 49, 1);
		clearImages(0, 36, 8);
		clearImages(0, 2, 2);
		clearImages(0, 71, 2);
		clearImageSet(71, 1, 1877);
		clearImages(0, 8, 11);
		clearImages(0, 10, 2);
		clearImages(0, 15, 1);
		clearImages(0, 17, 2);
		clearImages(0, 28, 5);
		clearImages(0, 28, 5);
		clearImages(0, 33, 3);
		clearImages(0, 33, 3);
		clearImages(0, 44, 4);
		clearImages(0, 44, 4);
		clearImages(0, 53, 7);
		clearImages(0, 68, 3);
		clearImages(0, 73, 5);
		clearImages(0, 10, 2);
		clearImages(0, 10, 2);
		clearImages(0, 12, 2);
		clearImages(0, 14, 1);
		clearImages(79, 62, 1);
		clearImageSet(62, 1, 1124);
		clearImages(0, 15, 4);
		preloadCommandYN();
	}

	/**
	 * Bank 341 is filled in five ranges that leave entries 34, 60, 64 and 71 out. preloadGame
	 * still clears all 80.
	 */
	private final void loadCommonData() {
		imageStream = getClass().getResourceAsStream("/CommonData.dat");
		loadImages(341, 0, 34, 0);
		loadImages(341, 35, 25, 0);
		loadImages(341, 61, 3, 0);
		loadImages(341, 65, 6, 0);
		loadImages(341, 72, 8, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadGameCommon() {
		imageStream = getClass().getResourceAsStream("/GameCommon.dat");
		loadImages(0, 44, 4, 0);
		loadImages(0, 36, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}
}
