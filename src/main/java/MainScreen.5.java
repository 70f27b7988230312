import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends Canvas implements Runnable {

	public int cursorRow = -21;
	public int cursorCol = -22;
	public static boolean soundEnabled = true;
	private static int colorTable[];
	private static Display display;

	private static byte buffer2[] = new byte[13];

	public static int cursorY = 0;
	public static int btnUp;
	private static int valueTable[];
	private static PacketReader screenData;
	private static DataOutputStream outPacketStream;
	private static boolean dataLoaded = false;
	private static int bufferPos;
	private static int bufferEnd;
	private static byte buffer[];
	private static int indexTable[];
	private static int currentIndex;
	private static boolean stageReady = false;
	private static int lastHeight;
	private static final int fixedValues[];

	private static Image offscreenImage;
	private static Graphics graphics;
	private static Image spriteImages[];
	private static Image iconImages[];
	private static int imageOffsetX[];
	private static int imageOffsetY[];
	private static InputStream resourceStream;
	private static byte readBuffer[];
	private static byte headerBuffer[];
	private static long crcTable[];
	private static int extraArray[];
	private static int drawX;
	private static int drawY;
	private static int fallbackColor;
	private static int menuItemCount;
	private static int alignment;
	private static int modeIndex;
	private static int sectionIndex;
	private static Font font;
	private static int animFrame;
	private static byte bankTiles[][];
	private static int textX[];
	private static byte effectTexts[][];
	private static byte effectData[][];
	private static byte labelBytes[][];
	private static byte labels[][];
	private static byte footerText[];
	private static byte commandData[][];
	private static int animTimer;
	private static int commandY;
	private static int btnLeft;
	private static int btnRight;
	private static int animFrame2;
	private static int btnFire;
	private static int btnDown;
	private static int btnNone;
	private static int btnSelect;
	private static int btnBack;
	private static int commandWidth;
	private static byte pageNames[][];
	private static byte subtitleBytes[][];
	private static int levelBits[];
	private static DecodeState buttonSet;
	private static SongData mapLayer;
	private static SlotState channels[];
	private static byte npcTexts[][];
	private static int npcIndex[];
	private static ScoreState enemySet;
	private static Counter itemSet;
	private static Sprite sprites[];
	private static boolean objectReady = false;
	private static int horizonY;
	private static byte canvasImage[];
	private static byte auxBytes[];
	private static ImageTable objectSet;
	private static byte rowBytes[][];
	private static int loopIndex;
	private static int attackResult;
	private static int screenHeight;
	private static byte stageRows[][];
	private static byte blockData[][];
	private static int levelType;
	private static int levelType2;
	private static int bossIndex;
	private static int bossWrite;
	private static int originY;
	private static int cameraMinY;
	private static int stageWidth;
	private static int unitCount;
	private static int boxCount;
	private static int drawSettingsScreen;
	private static int currentValue;
	private static int tempValue;
	private static int drawConfirmScreen;
	private static int bitValue;
	private static int blinkState;
	private static int digitCount;
	private static int offsetY;
	private static int iconId;
	private static int counters2[];
	private static int unitType[];
	private static int posY[];
	private static int actorHalfH[];
	private static int bossX[];
	private static int bossY[];
	private static int bossActive[];
	private static int bossTimer[];
	private static int objectKind[];
	private static int boxX[];
	private static int baseX2[];
	private static int baseY2[];
	private static int boxH[];
	private static int objectData3[];
	private static byte bitmapData[][];
	private static int menuTextX[];
	private static int menuTextY[];
	private static int palRows[];
	private static int palCols[];
	private static int cmdRows[];
	private static int cmdCols[];
	private static int rankRows[];
	private static int rankCols[];
	private static int rankX[];
	private static int rankY[];
	private static int rankW[];
	private static int rankH[];
	private static int rankSrc[];
	private static int rankSrcX[];
	private static int rankSrcY[];
	private static int rankSrcW[];
	private static int rankSrcH[];
	private static int rankDstX[];
	private static int rankDstY[];
	private static int rankDstW[];
	private static int mainMenuRows[];

	// Builds the objects of a stage from its layout data.
	private static final void buildStage(int stageIndex) {
		// Each stage row holds n at byte 0, the column count at byte 1 and the row count at byte
		// 2, then five n-byte columns starting at byte 3: kind, x, a second row value, y and
		// height. With n = 2 the kinds sit at bytes 3-4 and the heights at bytes 11-12.
		counters2[50]++;
		blinkState = getByte(stageRows[stageIndex], 0);
		// Cells are 16 units, so a stage of 20 columns and 10 rows gives stageWidth 320 and
		// cameraMinY 160.
		tempValue = currentValue = 16;// 0x10
		stageWidth = currentValue * getByte(stageRows[stageIndex], 1);
		drawConfirmScreen = getByte(stageRows[stageIndex], 2);
		cameraMinY = tempValue * drawConfirmScreen;
		// Types 1 to 3 move counters2[32] back by 288 and double the vertical camera range.
		if (levelType >= 1 && levelType <= 3) {
			counters2[32] -= 0x120;
			cameraMinY *= 2;
		} else
		if (levelType == 5) {
			// Only type 5 restarts the write position, at counters2[33]; other types append at
			// whatever boxCount already holds.
			boxCount = counters2[33];
		}
		for (loopIndex = 0; loopIndex < blinkState; loopIndex++) {
			bitValue = getByte(stageRows[stageIndex], 3 + loopIndex);
			objectKind[boxCount] = 0;
			if (bitValue == 0) {
				objectKind[boxCount] = 1;
			} else
			if (bitValue == 2) {
				// A kind-2 entry outside type 1 skips boxCount++, so the next entry reuses the
				// slot and overwrites the 0 written above.
				if (levelType != 1) {
					continue;
				}
				objectKind[boxCount] = 8;
			}
			// digitCount is a 0/1 flag here: counters2[32] is added to boxX only for type 5, and
			// to baseX2 for every other type.
			digitCount = ((levelType != 5) ? 1 : 0);
			boxX[boxCount] = currentValue * getByte(stageRows[stageIndex], 3 + blinkState + loopIndex) + (counters2[32] * (1 - digitCount));
			baseY2[boxCount] = currentValue * getByte(stageRows[stageIndex], 3 + (blinkState * 3) + loopIndex);
			boxH[boxCount] = -(tempValue * getByte(stageRows[stageIndex], 3 + (blinkState * 4) + loopIndex));
			// Example: second row value 3, height 2 and 10 stage rows give 16 * (3 + 2 - 10) = -80
			// before the offset is added.
			baseX2[boxCount] = (tempValue * (getByte(stageRows[stageIndex], 3 + (blinkState * 2) + loopIndex) + getByte(stageRows[stageIndex], 3 + (blinkState * 4) + loopIndex) - drawConfirmScreen)) + (counters2[32] * digitCount);
			if (bitValue == 2) {
				// objectData3 is 1 only when randomInt returns 0, otherwise 2.
				objectData3[boxCount] = (randomInt(0, 3) != 0) ? 2 : 1;
			} else {
				// weighted random pick from the probability table of this kind
				digitCount = randomInt(0, 100);
				iconId = 0;
				// This keeps a running sum over the weight row starting at bitValue * 10. offsetY
				// stops at the first index whose running sum exceeds the roll, and never goes past
				// 23. Weights 30 and 50 with a roll of 45 give sums 30 and 80, so the loop stops
				// at index 1.
				for (offsetY = -1; digitCount >= iconId && offsetY < 23; // 0x17
				iconId += getByte(bitmapData[48], bitValue * 10 + ++offsetY));
				// Pick 9 makes no object and, like the kind-2 skip, leaves the slot for the next
				// entry.
				if (offsetY == 9) {
					continue;
				}
				// Maps the pick index to an object kind; indices not listed, including 0 to 2,
				// become kind 1.
				switch (offsetY) {
					case 3: // '\003'
						digitCount = 6;
						break;

					case 4: // '\004'
						digitCount = 5;
						break;

					case 5: // '\005'
						digitCount = 3;
						break;

					case 6: // '\006'
						digitCount = 2;
						break;

					case 7: // '\007'
						digitCount = 7;
						break;

					case 8: // '\b'
						digitCount = 0;
						break;

					default:
						digitCount = 1;
						break;
				}
				objectKind[boxCount] = digitCount;
			}
			// For kind 3 the negative height moves 7 toward zero and baseX2 moves back by 7.
			if (objectKind[boxCount] == 3) {
				boxH[boxCount] = boxH[boxCount] + 7;
				baseX2[boxCount] = baseX2[boxCount] - 7;
			}
			boxCount++;
		}
		if (levelType == 1 || levelType == 2) {
			for (loopIndex = 1; loopIndex < unitCount; loopIndex++) {
				// units of type 0 or 6 outside the visible range switch to type 7
				if ((unitType[loopIndex] == 0 || unitType[loopIndex] == 6) && ((originY + posY[loopIndex]) < 0 || (originY + posY[loopIndex]) > screenHeight + (actorHalfH[loopIndex] << 1) + 20)) {
					unitType[loopIndex] = 7;
				}
			}
			// Runs unitCount - 2 times. The upper bound passed in is counters2[34] as it stood
			// before the new box count is stored below.
			for (loopIndex = 1; loopIndex < unitCount - 1; loopIndex++) {
				spawnUnit(-1, (randomInt(0, 100) >= 40) ? -2 : 0, -1, randomInt(counters2[33], counters2[34]));
			}
		}
		// From here on, counters2[33] to counters2[34] is the range that later random picks draw
		// from.
		counters2[34] = boxCount;
		drawSettingsScreen = 0;
		// For every type but 5, slots 0 and 1 become the left and right walls and overwrite
		// whatever the loop stored there. Each wall reaches 256 units past cameraMinY.
		if (levelType != 5) {
			objectKind[0] = 1;
			boxX[0] = -75;
			baseX2[0] = 127;
			baseY2[0] = currentValue + 75;
			boxH[0] = -cameraMinY - 256;
			objectKind[1] = 1;
			boxX[1] = stageWidth - currentValue;
			baseX2[1] = 127;
			baseY2[1] = currentValue + 75;
			boxH[1] = -cameraMinY - 256;
		} else {
			counters2[70] = randomInt(counters2[33], counters2[34]);
			// buildEnemyObjects reads bossIndex, so it has to be set before the call.
			bossIndex = stageIndex;
			buildEnemyObjects();
		}
	}

	/**
	 * Appends the type-4 entries of blockData[bossIndex] to the boss arrays, starting at
	 * counters2[80], and stores the new end in counters2[81]. The layout is m at byte 0, then the
	 * kind, x and row columns read from 1, 1 + m and 1 + 2m. It uses currentValue, tempValue and
	 * drawConfirmScreen as buildStage leaves them, so buildStage must run first.
	 */
	private static final void buildEnemyObjects() {
		bossWrite = counters2[80];
		attackResult = getByte(blockData[bossIndex], 0);
		// The loop runs m + 1 times, for i from 0 through m.
		for (loopIndex = 0; loopIndex <= attackResult; loopIndex++) {
			if (getByte(blockData[bossIndex], 1 + loopIndex) == 4) {
				// x is centred in its cell: column 4 gives 16 * 4 + 8 = 72, plus counters2[32].
				bossX[bossWrite] = currentValue * getByte(blockData[bossIndex], 1 + attackResult + loopIndex) + (currentValue >> 1) + counters2[32];
				bossY[bossWrite] = tempValue * (getByte(blockData[bossIndex], 1 + (attackResult * 2) + loopIndex) - drawConfirmScreen);
				// Each object gets its own random starting timer.
				bossTimer[bossWrite] = randomInt(0, 20);
				bossActive[bossWrite] = 1;
				bossWrite++;
			}
		}

		counters2[81] = bossWrite;
	}

	/**
	 * loadImages takes no stream argument and reads resourceStream, so the field must be set
	 * before the call and closed only after it. The file name is built from both numbers, for
	 * example MaskData_32_5.dat.
	 */
	private final void loadMaskData(int group, int part) {
		resourceStream = getClass().getResourceAsStream("/MaskData_" + group + "_" + part + ".dat");
		loadImages(204, group, part, 0);
		try {
			// If the resource is missing, resourceStream is null and close throws a
			// NullPointerException, which the catch swallows. Every loader below follows this
			// pattern.
			resourceStream.close();
			resourceStream = null;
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
		resourceStream = getClass().getResourceAsStream("/All.dat");
		loadImages(164, 0, 20, 0);
		loadImages(164, 30, 10, 0);
		loadImages(79, 9, 4, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadNpcData() {
		resourceStream = getClass().getResourceAsStream("/NPC.dat");
		loadImages(241, 0, 45, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadNpcAssets() {
		clearImages(341, 0, 80);
		clearImages(341, 0, 80);
		loadNpcData();
	}

	private final void loadGameIntro() {
		resourceStream = getClass().getResourceAsStream("/GameIntro.dat");
		loadImages(79, 14, 4, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadTitle() {
		resourceStream = getClass().getResourceAsStream("/Title.dat");
		loadImages(79, 71, 10, 0);
		loadImages(79, 18, 6, 0);
		loadImages(79, 1, 2, 0);
		loadImages(292, 2, 1, 0);
		loadImages(79, 25, 1, 0);
		try {
			resourceStream.close();
			resourceStream = null;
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
		resourceStream = getClass().getResourceAsStream("/MainMenu.dat");
		loadImages(286, 0, 6, 0);
		loadImageSet(286, 0, 6, 0, mainMenuRows, 0);
		loadImages(79, 0, 3, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	/**
	 * Mirrors loadMainMenu, including the image set loaded into mainMenuRows at offset 0.
	 */
	private static final void preloadMainMenu() {
		clearImages(286, 0, 6);
		clearImageSet(0, 6, 0);
		clearImages(79, 0, 3);
	}

	private final void loadMenuRank() {
		resourceStream = getClass().getResourceAsStream("/MenuRank.dat");
		loadImages(79, 65, 2, 0);
		// The last argument is an offset that goes up by 85 or 79 per set. preloadMenuRank
		// releases each set with the same offset, so the two lists have to stay paired.
		loadImageSet(79, 65, 1, 0, rankRows, 6);
		loadImageSet(79, 66, 1, 0, rankCols, 91);
		loadImageSet(0, 39, 1, 0, rankX, 176);
		loadImageSet(0, 40, 1, 0, rankY, 255);
		loadImageSet(0, 41, 1, 0, rankW, 334);
		loadImageSet(0, 42, 1, 0, rankH, 413);
		loadImageSet(0, 38, 1, 0, rankSrc, 492);
		loadImageSet(0, 43, 1, 0, rankSrcX, 571);
		loadImageSet(0, 39, 1, 0, rankSrcY, 650);
		loadImageSet(0, 40, 1, 0, rankSrcW, 729);
		loadImageSet(0, 41, 1, 0, rankSrcH, 808);
		loadImageSet(0, 42, 1, 0, rankDstX, 887);
		loadImageSet(0, 38, 1, 0, rankDstY, 966);
		loadImageSet(0, 43, 1, 0, rankDstW, 1045);
		try {
			resourceStream.close();
			resourceStream = null;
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
		resourceStream = getClass().getResourceAsStream("/Menu.dat");
		loadImages(79, 26, 4, 0);
		loadImages(79, 62, 1, 0);
		loadImageSet(79, 62, 1, 0, menuTextY, 1124);
		loadImageSet(79, 25, 1, 0, menuTextX, 1209);
		loadImages(79, 60, 2, 0);
		try {
			resourceStream.close();
			resourceStream = null;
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
		resourceStream = getClass().getResourceAsStream("/About.dat");
		loadImages(292, 3, 5, 0);
		try {
			resourceStream.close();
			resourceStream = null;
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
		// counters2[16] == 1 takes the win path, which also loads InfoData2.
		if (counters2[16] == 1) {
			loadInfoData2();
			loadGameOverWin();
		} else {
			loadGameOverLose();
		}
		setScrollOffset(100);
		loadUnitsByMode();
	}

	private final void loadGameOverCommon() {
		resourceStream = getClass().getResourceAsStream("/GameOver_Common.dat");
		loadImages(79, 49, 3, 0);
		loadImages(79, 67, 1, 0);
		loadImages(79, 62, 1, 0);
		loadImageSet(79, 62, 1, 0, menuTextY, 1124);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadGameOverWin() {
		resourceStream = getClass().getResourceAsStream("/GameOver_Win.dat");
		loadImages(79, 53, 1, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadGameOverLose() {
		resourceStream = getClass().getResourceAsStream("/GameOver_Lose.dat");
		loadImages(0, 0, 2, 0);
		loadImages(79, 52, 1, 0);
		try {
			resourceStream.close();
			resourceStream = null;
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
	 * Picks the unit graphic for levelType2; 0 and values above 11 load none.
	 */
	private final void loadUnitsByMode() {
		switch (levelType2) {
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
		resourceStream = getClass().getResourceAsStream("/Unit_Piece.dat");
		loadImages(0, 42, 1, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadUnitTime() {
		resourceStream = getClass().getResourceAsStream("/Unit_Time.dat");
		loadImages(0, 37, 2, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadUnitMeter() {
		resourceStream = getClass().getResourceAsStream("/Unit_Meter.dat");
		loadImages(0, 40, 1, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadUnitFeet() {
		resourceStream = getClass().getResourceAsStream("/Unit_Feet.dat");
		loadImages(0, 43, 1, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadUnitPerson() {
		resourceStream = getClass().getResourceAsStream("/Unit_Person.dat");
		loadImages(0, 39, 1, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadUnitStar() {
		resourceStream = getClass().getResourceAsStream("/Unit_Star.dat");
		loadImages(0, 41, 1, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadInfoData1() {
		resourceStream = getClass().getResourceAsStream("/InfoData1.dat");
		loadImages(79, 30, 14, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadInfoData2() {
		resourceStream = getClass().getResourceAsStream("/InfoData2.dat");
		loadImages(79, 45, 4, 0);
		loadImages(0, 61, 4, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadInfoData3() {
		resourceStream = getClass().getResourceAsStream("/InfoData3.dat");
		loadImages(0, 20, 3, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadInfo() {
		resourceStream = getClass().getResourceAsStream("/Info.dat");
		loadImages(341, 45, 2, 0);
		loadImages(79, 44, 1, 0);
		try {
			resourceStream.close();
			resourceStream = null;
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
		resourceStream = getClass().getResourceAsStream("/GameTransEffect.dat");
		loadImages(0, 5, 3, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	private static final void preloadTransEffect() {
		clearImages(0, 5, 3);
		clearImages(0, 5, 2);
	}

	private final void loadLogo() {
		resourceStream = getClass().getResourceAsStream("/Logo.dat");
		loadImages(292, 0, 1, 0);
		try {
			resourceStream.close();
			resourceStream = null;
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
		if (levelType2 > 0) {
			loadStageTiles();
			loadLevelSprites();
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
		switch (levelType2) {
			case 0: // '\0'
				loadNpcData();
				loadInfoData1();
				loadInfoData3();
				loadLevelEffects();
				return;

			case 2: // '\002'
				loadBossEffects();
				loadSpriteAssets();
				return;

			case 1: // '\001'
				loadInfoData3();
				loadItemData();
				loadCommandYN();
				return;

			case 3: // '\003'
				loadStageObjects();
				loadEnemyData();
				loadEnemyAssets();
				loadSpriteAssets();
				loadSpriteSet();
				loadSpriteFrames();
				loadSpriteEffects();
				return;

			case 4: // '\004'
				loadBossData();
				return;

			case 7: // '\007'
				loadBossFrames();
				return;

			case 6: // '\006'
				loadEnemyFrames();
				loadItemFrames();
				return;

			case 5: // '\005'
				loadEnemyFrames();
				loadEnemyEffects();
				loadSpriteAssets();
				loadSpriteSet();
				loadSpriteFrames();
				loadSpriteEffects();
				return;

			case 8: // '\b'
				loadEnemyData();
				loadBossAssets();
				loadSpriteAssets();
				loadSpriteSet();
				loadSpriteFrames();
				loadSpriteEffects();
				return;

			case 9: // '\t'
				loadStageObjects();
				loadEnemyData();
				loadLevelTiles();
				loadSpriteAssets();
				return;

			case 10: // '\n'
				loadEnemyData();
				loadUnitFrames();
				return;

			case 11: // '\013'
				loadSongData();
				return;
		}
	}

	/**
	 * Both image sets are read from range 79/3, placed at offsets 1294 and 1379.
	 */
	private final void loadPalette() {
		resourceStream = getClass().getResourceAsStream("/pal.dat");
		loadImages(79, 3, 1, 0);
		loadImageSet(79, 3, 1, 0, palRows, 1294);
		loadImageSet(79, 3, 1, 0, palCols, 1379);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadCommandYN() {
		resourceStream = getClass().getResourceAsStream("/CommandYN.dat");
		loadImages(79, 63, 2, 0);
		loadImageSet(79, 63, 1, 0, cmdRows, 1464);
		loadImageSet(79, 64, 1, 0, cmdCols, 1549);
		try {
			resourceStream.close();
			resourceStream = null;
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
		resourceStream = getClass().getResourceAsStream("/CommonData.dat");
		loadImages(341, 0, 34, 0);
		loadImages(341, 35, 25, 0);
		loadImages(341, 61, 3, 0);
		loadImages(341, 65, 6, 0);
		loadImages(341, 72, 8, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadGameCommon() {
		resourceStream = getClass().getResourceAsStream("/GameCommon.dat");
		loadImages(0, 44, 4, 0);
		loadImages(0, 36, 1, 0);
		try {
			resourceStream.close();
			resourceStream = null;
		} catch (Exception exception) {
		}
	}
}
