import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Game state is held in static fields, so code that reaches them through this still shares one
 * copy across every instance of the canvas.
 */
public final class MainScreen extends Canvas implements Runnable {
    public int cursorRow = -21;
    public int cursorCol = -22;
    public int frameTick = 0;
    public Player[] sounds = new Player[21];

    public static boolean soundEnabled = true;
    private static Midlet midlet;
    private static DataInputStream dataStream;
    private static byte[][] resourceData = new byte[212][];
    private static int[] keyBuffer = new int[5];
    private static int countdown = -10;
    private static String[] languageCodes =
            {"en", "de", "es", "it", "fr", "us"};
    private static int[] heights = new int[5];
    public static int cursorY;
    public static int drawY2;
    private static Thread gameThread;
    private static long[] nextPlayTime;
    private static long[] delayTimes;
    private static int loadedFlag;
    private static int[] eventQueue;
    private static Graphics graphics;
    private static int[] extraArray;
    private static byte[][] effectTexts;
    private static byte[][] labelBytes;
    private static byte[][] commandData;
    private static int animTimer;
    private static byte[][] subtitleBytes;
    private static DecodeState buttonSet;
    private static byte[] canvasImage;
    private static byte[] auxBytes;
    private static ImageTable objectSet;
    private static byte[][] rowBytes;
    private static int loopIndex;
    private static int loopIndex2;
    private static int baseX;
    private static int baseY;

    private static BoardState currentScreen;
    private static int fadeLevel;
    private static int currentState;
    private static int gameMode;

    private static HudPanel hudPanel;

    private static int[] counters;
    private static int screenWidth;
    private static int screenHeight;
    private static int footerY;
    private static int bonusTimer;
    private static int hintY;
    private static int bonusTimer2;

    private static int hudX;
    private static int maxRows;
    private static int rowHeight;
    private static byte[][] extraImages;
    private static int levelType2;
    private static int bonusA;
    private static int barWidth;
    private static int stepCounter;

    private static int flashTimer;
    private static int flag;
    private static int baseLine;
    private static int centerX;
    private static int centerY;
    private static int auxCounter;

    private static int subState;
    private static int originX;
    private static int originY;
    private static int anchorX;
    private static int cameraX;
    private static int velocityX;
    private static int velocityY;

    private static int cameraDeltaX;
    private static int cameraMinY;
    private static int stageWidth;
    private static int actor;
    private static int unitCount;
    private static int boxCount;
    private static int auxIndex;
    private static int tempValue;
    private static int currentValue;

    private static int offsetY;
    private static int bitValue;
    private static int digitCount;

    private static int iconId;
    private static int animTick;

    private static int[] rowBuffer;
    private static int[] flags2;
    private static int[] cachedOffsets;
    private static int[] counters2;

    private static int[] unitType;
    private static int[] posX;
    private static int[] posY;

    private static int[] cachedItems;
    private static int[] actorHalfH;
    private static int[] actionType;

    private static int[] actorVel;
    private static int[] actorTimer;
    private static int[] animD;

    private static int[] unitFacing;
    private static int[] actorAttrs;
    private static int[] actorHealth;

    private static int[] boxX;
    private static int[] baseX2;
    private static int[] baseY2;

    private static int[] boxH;
    private static byte[][] bitmapData;

    private final void updateStepState() {
        // State 171 is handled exactly like state 20 by the switch below.
        if (this.subState == 171)
            this.subState = 20;
        switch (this.subState) {
            case 16:
            case 17:
            case 19:
            case 20:
                // A nonzero stepCounter means a scroll step is pending. Boxes shift down by three
                // slots and each actor is re-placed two thirds of the way across its box.
                if (this.stepCounter != 0) {
                    for (this.loopIndex = 0; this.loopIndex < this.boxCount; this.loopIndex++) {
                        this.boxX[this.loopIndex] = this.boxX[this.loopIndex + 3];
                        this.posX[this.loopIndex + 1] =
                                this.boxX[this.loopIndex] + this.baseY2[this.loopIndex] * 2 / 3;
                        // Wraps to 0..11 around counters2[51]; the +12 keeps the sum non-negative.
                        // With counters2[51] = 0 and loopIndex = 0 this gives (0 + 11) % 12 = 11.
                        this.actorAttrs[this.loopIndex + 1] =
                                (this.counters2[51] + 12 - 1 + this.loopIndex) % 12;
                        // Slots whose bit in flags2[4] is clear become 12, which the check further
                        // down treats as "nothing to act on".
                        if ((this.flags2[4] >> this.actorAttrs[this.loopIndex + 1] & 0x1) == 0)
                            this.actorAttrs[this.loopIndex + 1] = 12;
                        // Cleared inside the loop, so with boxCount of 0 stepCounter keeps its
                        // value.
                        this.stepCounter = 0;
                    }
                    this.unitType[0] = 7;
                }
                // tempValue is always 1 here, so the two branches below depend on subState alone.
                this.tempValue = 1;
                if (this.subState == 16 && this.tempValue == 1) {
                    this.counters2[21] = 0;
                    if (this.actionType[0] != 0)
                        this.unitType[0] = 7;
                    this.counters2[53] = 0;
                    this.actorHealth[2] = 0;
                    // The next step moves by the spacing of the first two boxes. State 17 uses the
                    // same distance with the opposite sign.
                    this.stepCounter = this.boxX[1] - this.boxX[0];
                    // Decrements with wrap-around: 0 becomes 11.
                    if (--this.counters2[51] < 0)
                        this.counters2[51] = 11;
                    break;
                }
                if (this.subState == 17 && this.tempValue == 1) {
                    this.counters2[21] = 0;
                    if (this.actionType[0] != 0)
                        this.unitType[0] = 7;
                    this.counters2[53] = 0;
                    this.actorHealth[2] = 0;
                    this.stepCounter = -(this.boxX[1] - this.boxX[0]);
                    // Increments with wrap-around: 11 becomes 0.
                    this.counters2[51] = ++this.counters2[51] % 12;
                    break;
                }
                if (this.subState != 20 &&
                        this.subState != 19)
                    break;
                // A positive counters2[53] holds a pending choice. flashTimer counts up to the
                // limit stored at the index held in counters2[54], and it only advances while
                // counters2[55] is 1.
                if (this.counters2[53] > 0) {
                    if (this.flashTimer >=
                            this.counters2[this.counters2[54]] &&
                            this.counters2[55] == 1) {
                        // counters2[21] of 0 commits the choice; any other value cancels it and
                        // clears the pending state.
                        if (this.counters2[21] == 0) {
                            if (this.actorAttrs[2] == 10) {
                                // Menu assets are loaded between beginScroll and endScroll. The
                                // current state is pushed before changing to 10, so it can be
                                // restored later.
                                beginScroll();
                                loadMenuAssets();
                                endScroll();
                                this.buttonSet.targetState = 19;
                                (this.buttonSet).state = 19;
                                (this.buttonSet).progress = 100;
                                pushValue(this.currentState);
                                changeState(10);
                                return;
                            }
                            // levelType2 must carry the chosen value before the command runs.
                            this.levelType2 = this.counters2[53];
                            if (this.actorAttrs[2] == 11) {
                                handleCommand(106);
                                return;
                            }
                            handleCommand(103);
                            return;
                        }
                        this.actorHealth[2] = 0;
                        this.counters2[53] = 0;
                        this.flashTimer = -1;
                        this.counters2[21] = 0;
                        break;
                    }
                    // The timer stays frozen until counters2[55] becomes 1.
                    if (this.counters2[55] != 1)
                        return;
                    this.flashTimer++;
                    this.actorHealth[2] = 1;
                    break;
                }
                // Nothing starts for a slot marked 12 or in state 19.
                if (this.actorAttrs[2] != 12 && this.subState != 19) {
                    // unitType[0] of 0 means unit 0 is already launched, so this pass ends it.
                    // Otherwise the unit is spawned above the top edge at -baseLine, falling at
                    // speed 4, a third of the way into box 1.
                    if (this.unitType[0] == 0) {
                        this.counters2[52] = 0;
                        this.cachedOffsets[19] = 2;
                        markVisited();
                        return;
                    }
                    this.unitType[0] = 0;
                    this.posY[0] = -this.baseLine;
                    this.actorVel[0] = 4;
                    this.posX[0] = this.boxX[1] + this.baseY2[1] / 3;
                    setUnitState(0, 19);
                    break;
                }
                break;
        }
    }

    private final void handleScreenKey() {
        // Modes above 109 skip straight to the full reload at the end.
        if (this.gameMode <= 109) {
            if (this.gameMode == 109) {
                if (this.stepCounter == 0) {
                    // A nonzero flag ends the game. Bit 0 also claims a free slot before the
                    // game-over screen is loaded.
                    if (this.flag != 0) {
                        (this.currentScreen).state = 19;
                        if ((this.flag & 0x1) == 1)
                            claimFreeSlot();
                        preloadGameOver();
                        changeState(6);
                        return;
                    }
                } else if (this.stepCounter == 10) {
                    // A stepCounter of 10 is dropped to 5 on this key.
                    this.stepCounter = 5;
                }
                this.counters2[79] = this.counters2[78];
                // This reload keeps levelType2 and skips initPlayer, unlike the full reload below.
                if (this.stepCounter != 99 && this.subState == 12 &&
                        this.flag == 0) {
                    beginScroll();
                    loadGameStage();
                    endScroll();
                    initLevel();
                    return;
                }
                if (this.stepCounter != 0)
                    return;
            } else {
                // Modes 107 and 108 ignore the key until stepCounter reaches 3 and 12
                // respectively; an early press only resets the counter.
                if ((this.gameMode == 107 &&
                        this.stepCounter < 3) ||
                        (this.gameMode == 108 &&
                                this.stepCounter < 12)) {
                    this.stepCounter = 0;
                    return;
                }
                if (this.gameMode < 109)
                    return;
            }
        }
        // Full reload: levelType2 is cleared first, and the player is initialised after the level.
        this.levelType2 = 0;
        beginScroll();
        loadGameStage();
        endScroll();
        initLevel();
        initPlayer();
    }

    private static final void drawHeaderPanel() {
        fillScreen(133);
        setTextColor(3);
        // The panel spans four rows centred on footerY / 2. The frame below starts one pixel
        // further left and up than the fill.
        drawRect(10, footerY / 2 - 2 * rowHeight, screenWidth - 10,
                footerY / 2 + 2 * rowHeight, 5);
        setTextColor(0);
        drawFrame(9, footerY / 2 - 2 * rowHeight - 1, screenWidth - 10,
                footerY / 2 + 2 * rowHeight, 5);
        setColorsAligned(0, 3, 1);
        // canvasImage is the shared text buffer; each call's result is stored back before the next
        // append.
        canvasImage = copyArray(MainScreen.canvasImage, MainScreen.labelBytes[0]);
        canvasImage = concatBytes(MainScreen.canvasImage, MainScreen.commandData[24]);
        canvasImage = concatBytes(MainScreen.canvasImage, MainScreen.resourceData[2]);

        drawTextLine(screenWidth / 2, footerY / 2 - rowHeight / 2,
                canvasImage);
    }

    private static final void drawOptionBox() {
        setTextColor(3);
        drawRect(10, footerY / 2 - 2 * rowHeight, screenWidth - 10,
                footerY / 2 + 2 * rowHeight, 5);
        setTextColor(0);
        drawFrame(9, footerY / 2 - 2 * rowHeight - 1, screenWidth - 10,
                footerY / 2 + 2 * rowHeight, 5);
        setColorsAligned(0, 3, 1);
        drawTextLine(screenWidth / 2, footerY / 2 - rowHeight,
                subtitleBytes[0]);
        drawTextLine(screenWidth / 2, footerY / 2, subtitleBytes[1]);
    }

    private static final void drawCenterPanel() {
        clearScreen();

        baseX = centerX;
        // Centres a block 65 pixels tall. With screenHeight 208 this gives baseY = 71.
        baseY = (screenHeight - 65) / 2;

        drawImage(baseX, baseY, 292);
    }

    private static final void drawScene() {
        fillScreen(133);
        // Narrow screens shift the scene left by 8 - (w - 128) * 2 / 5: 8 pixels at w = 128, 0 at
        // w = 148. The same amount is added back at the end, so velocityX is unchanged after the
        // call.
        if (screenWidth <= 148)
            velocityX -= 8 - (screenWidth - 128) * 2 / 5;
        for (loopIndex = 1; loopIndex < 6; loopIndex++)
            drawImage(posX[loopIndex] + velocityX, posY[loopIndex] + velocityY,
                    104);
        setTextColor(3);
        fillRect(0 + velocityX, screenHeight - 22 + velocityY, screenWidth,
                screenHeight);
        if (screenWidth > 150) {
            for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                fillRect(boxX[loopIndex] + velocityX, baseX2[loopIndex] + velocityY,
                        boxX[loopIndex] + baseY2[loopIndex] + velocityX,
                        baseX2[loopIndex] + boxH[loopIndex] + velocityY);
            }
            for (loopIndex = 2; loopIndex < boxCount; loopIndex++) {
                drawOutline(boxX[loopIndex] + velocityX, baseX2[loopIndex] + velocityY,
                        boxX[loopIndex] + baseY2[loopIndex] + velocityX,
                        baseX2[loopIndex] + boxH[loopIndex] + velocityY);
                drawImage(boxX[loopIndex] + velocityX, baseX2[loopIndex] + velocityY,
                        102);
            }
            restoreClip();
        }
        baseX = maxValue(centerX - 79, centerX - 85) + velocityX;
        baseY = maxValue(centerY - 66, centerY - 94) + velocityY;
        baseX -= 18;
        // Byte 0 of bitmapData[4] counts the stages. Past the last stage every image up to 80 is
        // drawn.
        tempValue = (fadeLevel > getByte(bitmapData[4], 0) - 1) ? 80
                : getByte(bitmapData[4], fadeLevel + 1);
        for (loopIndex = 71; loopIndex <= tempValue; loopIndex++) {
            currentValue = baseX;
            offsetY = baseY;
            // Per-image offsets exist only while fadeLevel <= 4 (tables 5..9), two bytes per image
            // starting at image 71.
            if (5 + fadeLevel <= 9) {
                for (loopIndex2 = 0; loopIndex2 < 2; loopIndex2++) {
                    rowBuffer[loopIndex2] = getByte(bitmapData[5 + fadeLevel], (loopIndex - 71) * 2 + loopIndex2);
                    // stored bytes are signed offsets
                    if ((rowBuffer[loopIndex2]) > 127)
                        (rowBuffer[loopIndex2]) -= 256;
                }
                // values from 100 up are absolute positions (x counted from the right edge)
                currentValue = (rowBuffer[0] >= 100) ? (screenWidth -
                        (rowBuffer[0] - 100)) : (currentValue +
                        rowBuffer[0]);
                offsetY = (rowBuffer[1] >= 100) ? (rowBuffer[1] -
                        100) : (offsetY + rowBuffer[1]);
            }
            // Image 80 sits 39 pixels right of the shared origin.
            if (loopIndex == 80)
                currentValue += 39;
            drawImage(currentValue, offsetY, 79 + loopIndex);
        }
        baseX += 70;
        baseY += 91;
        // The bob is nonzero only on odd ticks, and the facing flips on each odd tick.
        tempValue = (unitFacing[0] == 0) ? -1 : 1;
        tempValue *= animTick % 2;
        if (animTick % 2 == 1)
            (unitFacing[0]) ^= 0x1;
        // min(4, fadeLevel - 7) pieces are drawn, so none while fadeLevel <= 7. At fadeLevel 9 two
        // pieces appear.
        for (loopIndex = 0;
             loopIndex < minValue(4, fadeLevel - 8 + 1);
             loopIndex++) {
            currentValue = (screenWidth - 16 - minValue(screenWidth - 16,
                    baseX)) / 2;
            // Each piece slides in from the right and settles once fadeLevel reaches loopIndex +
            // 10. For piece 0: fadeLevel 8 gives 2 * currentValue, 9 gives currentValue, and 10
            // gives 0.
            offsetY = maxValue(0, (2 - (fadeLevel - loopIndex - 8)) *
                    currentValue);
            drawImage(baseX + offsetY, baseY + tempValue,
                    79 + 18 + loopIndex);
            baseX += getImageWidth(79 + 18 + loopIndex);
            if (loopIndex == 1)
                baseX--;
            tempValue *= -1;
        }
        if (screenWidth > 150) {
            tempValue = (11 + animTick % 2) * 3 / 2 + 3;
            if (animTick % 2 == 0) {
                // The outline alternates between two clip boxes per tick, and animD[0] records
                // which frame (1 or 2) is drawn.
                drawOutline(posX[0] - 16 + velocityX,
                        posY[0] - 66 + tempValue + velocityY * 2,
                        posX[0] + 10 + velocityX,
                        posY[0] - 16 - 1 + tempValue + velocityY * 2);
                (animD[0]) = 1;
            } else {
                drawOutline(posX[0] - 22 + velocityX,
                        posY[0] - 63 + tempValue + velocityY * 2,
                        posX[0] + 31 + velocityX,
                        posY[0] - 18 - 1 + tempValue + velocityY * 2);
                (animD[0]) = 2;
            }
            drawImage(posX[0] + velocityX, posY[0] + tempValue +
                    velocityY * 2, 79 + (animD[0]));
            restoreClip();
        }
        // Blinks on two ticks out of three once fadeLevel passes 14.
        if (animTick % 3 > 0 && fadeLevel > 14)
            drawImage((screenHeight <= 130 || screenWidth <= 150) ?
                            32 : centerX,
                    minValue(screenHeight - 25, baseY + 35), 101);
        if (screenWidth <= 148)
            velocityX += 8 - (screenWidth - 128) * 2 / 5;
        drawImage(centerX + velocityX, screenHeight - 15 + velocityY, 294);
    }

    private static final void drawMenuBackdrop() {
        fillScreen(133);

        drawMenuList();
    }

    private static final void drawMenuList() {
        // Extra gap per row: the height of the window of up to 248 pixels around footerY / 2,
        // divided by 7, minus 27. With footerY 300: 248 / 7 = 35, giving 8. With footerY 200: 200
        // / 7 = 28, giving 1.
        tempValue = (footerY -
                (maxValue(0, footerY / 2 - 124) + footerY -
                        minValue(footerY, footerY / 2 + 124))) / 7;
        tempValue = maxValue(0, tempValue - 27);
        baseY = maxValue(0, footerY / 2 - 124);
        // Screens at least 118 tall leave room for a heading row.
        if (footerY >= 118)
            baseY += rowHeight + 8;
        for (loopIndex = 0; loopIndex < 6; loopIndex++) {
            digitCount = getByte(bitmapData[10], loopIndex) * 3 / 2;
            iconId = getByte(bitmapData[47], loopIndex);
            baseX = centerX - digitCount;
            bitValue = getImageWidth(286 + iconId);
            // When half the stored width would push the box past the left edge, it is centred on
            // the icon width instead.
            if (baseX - 18 < 0)
                baseX = centerX - (bitValue + 36) / 2 - 10;
            bitValue = baseX + bitValue + 36;
            if (loopIndex == 0)
                drawImage(baseX, baseY - 21, 79);
            if (loopIndex == counters[0]) {
                // The selected row bounces through signed offsets in bitmapData[11] as actorTimer
                // counts down. The offset is removed again after the row, so later rows keep their
                // places.
                if (actorTimer[0] > 0) {
                    actorTimer[0]--;
                    posY[0] = getByte(bitmapData[11],
                            actorTimer[0]);
                    // stored bytes are signed offsets
                    if ((posY[0]) > 127)
                        (posY[0]) -= 256;
                    posY[0] = (posY[0]) * 1;
                } else {
                    posY[0] = 0;
                }
                drawImage(baseX - 9 + animTick % 2,
                        baseY + 7 + animTick % 2, 82);
            } else {
                posY[0] = 0;
            }
            baseY += posY[0];
            setTextColor(90);
            fillRect(baseX + 7, baseY + 4, bitValue + 7,
                    baseY + 22 + 4 - 1);
            setTextColor(3);
            fillRect(baseX, baseY - 1, bitValue, baseY + 22);
            if (loopIndex == counters[0]) {
                // + binds tighter than >>, so this is the midpoint (baseX + bitValue) / 2.
                drawImageSet(baseX + bitValue >> 1, baseY + 10,
                        286 + iconId, 0, 0 + iconId);
            } else {
                drawImage(baseX + bitValue >> 1, baseY + 10,
                        286 + iconId);
            }
            baseY += 27 + tempValue;
            baseY -= posY[0];
        }
        drawImage(minValue(centerX + 90, screenWidth - 16),
                minValue(footerY, footerY / 2 + 142),
                79 + (1 + animTick % 2));
    }

    private static final void clearBackdrop() {
        fillScreen(133);
    }

    private static final void drawSelectionBox() {
        setTextColor(0);
        fillRect(bonusTimer, hintY, screenWidth - bonusTimer - 1,
                hintY + maxRows * rowHeight + rowHeight / 2);
        drawDotGrid(bonusTimer, hintY, screenWidth - bonusTimer - 1,
                hintY + maxRows * rowHeight + rowHeight / 2, 33);
    }

    private static final void drawTitleFrame() {
        setTextColor(3);
        // The frame is sized to canvasImage, so callers set the title text before calling this.
        drawRect(centerX - ((measureText(MainScreen.canvasImage) >>
                        1) + 1),
                bonusTimer2,
                centerX + ((measureText(MainScreen.canvasImage) >>
                        1) + 1),
                bonusTimer2 +
                        rowHeight + 2,
                3);
        setColorsAligned(0, 4, 1);
        drawTextLine(centerX, bonusTimer2 + 1, MainScreen.canvasImage);
    }

    private static final void drawRankScreen() {
        clearBackdrop();
        drawSelectionBox();
        setTextColor(104);
        MainScreen.canvasImage = copyArray(MainScreen.canvasImage,
                MainScreen.commandData[13]);
        drawTitleFrame();
        drawCursorRow();
        drawRankRows();
    }

    private static final void drawRankRows() {
        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
            if (loopIndex == counters[1]) {
                // Row 2 sits one rowHeight lower than its index, leaving row 2's slot free for the
                // level icons drawn under row 1.
                drawImageSet(centerX - 69 + animTick % 2,
                        hintY + rowHeight / 2 + rowHeight * (counters[1]) +
                                animTick % 2 +
                                ((loopIndex == 2) ? rowHeight : 0),
                        82, 1294, 3);
                tempValue = 51;
                drawImageFlipped(centerX - (measureText(labelBytes[2]) + 6) / 2 * 3 / 2, hintY + rowHeight / 2 + rowHeight / 3 + rowHeight * ((loopIndex == 2) ? (loopIndex + 1) : loopIndex), 108, 1);
                drawImage(centerX + (measureText(labelBytes[2]) + 6) / 2 * 3 / 2, hintY + rowHeight / 2 + rowHeight / 3 + rowHeight * ((loopIndex == 2) ? (loopIndex + 1) : loopIndex), 108);
            } else {
                tempValue = 86;
            }
            setColorsAligned(tempValue, 4, 1);
            switch (loopIndex) {
                case 0:
                    MainScreen.canvasImage = copyArray(MainScreen.canvasImage,
                            MainScreen.labelBytes[loopIndex]);
                    if (loopIndex == 0 &&
                            hudPanel.enabled == 1) {
                        MainScreen.canvasImage = concatBytes(
                                MainScreen.canvasImage,
                                MainScreen.commandData[24]);
                        break;
                    }
                    MainScreen.canvasImage = concatBytes(
                            MainScreen.canvasImage,
                            MainScreen.commandData[25]);
                    break;

                case 1:
                case 2:
                    MainScreen.canvasImage = copyArray(MainScreen.canvasImage,
                            MainScreen.labelBytes[loopIndex]);
                    if (loopIndex == 1)
                        for (loopIndex2 = 0; loopIndex2 < 10; loopIndex2++) {
                            // Ten icons; the filled image is used for indices up to
                            // hudPanel.level, so level 3 shows four filled.
                            drawImage(centerX - 37 + loopIndex2 * 5 * 3 / 2,
                                    hintY + rowHeight / 2 + rowHeight *
                                            (loopIndex + 1) +
                                            rowHeight / 2,
                                    79 + ((loopIndex2 <=
                                            hudPanel.level) ?
                                            29 : 28));
                        }
                    break;
            }
            drawTextLine(centerX,
                    hintY + rowHeight / 2 + rowHeight * loopIndex +
                            ((loopIndex == 2) ? rowHeight : 0),
                    MainScreen.canvasImage);
        }
        drawCursorRow();
    }

    private static final void drawHighScoreScreen() {
        clearBackdrop();
        drawSelectionBox();
        setTextColor(104);
        MainScreen.canvasImage = copyArray(MainScreen.canvasImage,
                MainScreen.commandData[14]);
        drawTitleFrame();
        drawScoreRows();
    }

    private static final void drawScoreRows() {
        setColorsAligned(51, 4, 0);
        loopIndex2 = 0;
        // The list is drawn only while counters[3] is in 0..10.
        if (counters[3] >= 0 && counters[3] < 11) {
            drawSelectionBox();
            int listY = hintY + rowHeight / 4;
            setTextColor(104);
            // counters[4] is the first visible line; at most maxRows lines follow.
            for (loopIndex = counters[4];
                 loopIndex < objectSet.lineCount && loopIndex2 < maxRows;
                 loopIndex++) {
                drawTextLine((screenWidth - 160) / 2, listY + rowHeight * loopIndex2, rowBytes[loopIndex]);
                loopIndex2++;
            }
            // The up marker shows when the list is scrolled, and the down marker when lines remain
            // below the last visible one.
            if (counters[4] > 0)
                drawImage(centerX, listY - rowHeight / 4, 105);
            if (counters[4] + maxRows < objectSet.lineCount) {
                drawImage(centerX, hintY + rowHeight * maxRows +
                        rowHeight / 2 - getImageHeight(106) +
                        getImageOffsetY(106), 106);
            }
        }
        drawCursorRow();
    }

    private static final void drawSettingsScreen() {
        clearBackdrop();
        MainScreen.canvasImage = copyArray(MainScreen.canvasImage,
                MainScreen.commandData[15]);
        drawTitleFrame();
        for (loopIndex2 = 0; loopIndex2 < 2; loopIndex2++) {
            // Screens taller than 200 lift the anchor 33 pixels above footerY / 2. The lines sit
            // 43 pixels above the anchor and 38 pixels below it.
            tempValue = ((screenHeight > 200) ? (footerY / 2 -
                    33) : (footerY / 2)) -
                    43 + 81 * loopIndex2;
            drawHorizontalLine(tempValue, 90);
        }
        setTextColor(33);
        drawRect(centerX - 69,
                ((screenHeight > 200) ? (footerY / 2 - 33) : (footerY / 2)) -
                        (rowHeight + 2),
                centerX + 67,
                (screenHeight > 200) ? (footerY / 2 - 33) : (footerY / 2), 2);
        setTextColor(0);
        fillRect(centerX - 69,
                (screenHeight > 200) ? (footerY / 2 - 33) : (footerY / 2),
                centerX + 67,
                ((screenHeight > 200) ? (footerY / 2 - 33) : (footerY / 2)) +
                        rowHeight + 2);
        for (loopIndex = 0; loopIndex < 2; loopIndex++) {
            drawImageFlipped(centerX + 76 - 153 * loopIndex,
                    (screenHeight > 200 ?
                            (footerY / 2 - 33) :
                            (footerY / 2)) - 3,
                    108, loopIndex);
        }
        drawLevelNumber();
    }

    private static final void drawLevelNumber() {
        setColorsAligned(3, 4, 1);
        // Entry 0 shows bonusA with a suffix when bonusA is positive, and barWidth as a plain
        // number otherwise.
        if (counters[5] == 0) {
            if (bonusA > 0) {
                MainScreen.canvasImage = formatInt(MainScreen.canvasImage,
                        bonusA);
                MainScreen.auxBytes = copyArrayPrefix(
                        MainScreen.auxBytes,
                        MainScreen.resourceData[7],
                        barWidth);
                MainScreen.canvasImage = concatBytes(
                        MainScreen.canvasImage,
                        MainScreen.auxBytes);
            } else {
                MainScreen.canvasImage = formatInt(MainScreen.canvasImage,
                        barWidth);
            }
            drawTextLine(centerX,
                    ((screenHeight > 200 ?
                            (footerY / 2 - 33) :
                            (footerY / 2))) + 1,
                    MainScreen.canvasImage);
            MainScreen.canvasImage = MainScreen.copyArray(
                    MainScreen.canvasImage,
                    MainScreen.commandData[26]);
        } else {
            tempValue = (counters2[4 +
                    counters[5] - 1]);
            // Byte 132 + counters[5] of bitmapData[0] selects the format. 0 is minutes and seconds
            // (125 gives 2 and 5); 1, 2, 5 and 6 add a suffix; any other value is a bare number.
            currentValue = getByte(bitmapData[0],
                    132 + counters[5]);
            if (currentValue == 0) {
                // shown as minutes and seconds
                canvasImage = appendTime(
                        MainScreen.canvasImage,
                        MainScreen.resourceData[8], tempValue / 60, tempValue % 60);
            } else {
                MainScreen.canvasImage = formatInt(MainScreen.canvasImage,
                        tempValue);
                if (currentValue == 2) {
                    MainScreen.canvasImage = concatBytes(
                            MainScreen.canvasImage,
                            MainScreen.commandData[27]);
                } else if (currentValue == 1) {
                    MainScreen.canvasImage = concatBytes(
                            MainScreen.canvasImage,
                            MainScreen.commandData[28]);
                } else if (currentValue == 6) {
                    MainScreen.canvasImage = concatBytes(
                            MainScreen.canvasImage,
                            MainScreen.commandData[29]);
                } else if (currentValue == 5) {
                    MainScreen.canvasImage = concatBytes(
                            MainScreen.canvasImage,
                            MainScreen.commandData[46]);
                }
            }
            drawTextLine(centerX,
                    ((screenHeight > 200) ? (footerY / 2 -
                            33) : (footerY / 2)) + 1, MainScreen.canvasImage);
            // The value has already been drawn, so canvasImage can now take the label, which is
            // drawn one row above it.
            MainScreen.canvasImage = copyArray(MainScreen.canvasImage,
                    MainScreen.extraImages[21 +
                            counters[5] - 1]);
        }
        setColorsAligned(0, 4, 1);
        drawTextLine(centerX,
                ((screenHeight > 200) ? (footerY / 2 - 33) : (footerY / 2)) -
                        rowHeight - 1, canvasImage);
    }

    private static final void drawHelpScreen() {
        clearBackdrop();
        MainScreen.canvasImage = copyArray(MainScreen.canvasImage,
                MainScreen.commandData[16]);
        drawTitleFrame();
        baseX = centerX;
        baseY = hintY + 2;
        MainScreen.canvasImage = copyArray(MainScreen.canvasImage,
                MainScreen.resourceData[9]);
        MainScreen.canvasImage = concatBytes(MainScreen.canvasImage,
                cloneBytes(MainScreen.resourceData[10]));
        setColorsAligned(3, 4, 1);
        drawTextLine(screenWidth / 2, baseY, MainScreen.canvasImage);
        drawImage(baseX, baseY + rowHeight, 295);
        drawImage(baseX, baseY + rowHeight + 19, 296);
        drawImage(baseX, baseY + rowHeight + 34, 297);
        drawImage(baseX, baseY + rowHeight + 58, 298);
        drawImage(baseX, baseY + rowHeight + 75, 299);
        drawCursorRow();
    }

    private static final void drawConfirmScreen() {
        clearBackdrop();
        setColorsAligned(3, 4, 1);
        // Starts one and a half rows above the anchor. Each of the two lines is underlined, and
        // the options follow after one blank row.
        baseY = ((screenHeight > 200) ? (footerY / 2 - 33) : (footerY / 2)) -
                rowHeight * 3 / 2;
        for (tempValue = 2, loopIndex2 = 0; loopIndex2 < tempValue;
             loopIndex2++) {
            drawTextLine(centerX, baseY + rowHeight * loopIndex2, effectTexts[loopIndex2]);
            drawHorizontalLine(baseY + rowHeight + rowHeight * loopIndex2, 90);
        }
        drawOptionRows(baseY + rowHeight * (tempValue + 1));
    }

    private static final void drawOptionRows(int startY) {
        baseX = centerX - 54;
        baseY = startY;
        for (loopIndex = 0; loopIndex < 2; loopIndex++) {
            // counters[7] is the selected button index. It gets colour 0 and its own image, while
            // the others use 138.
            setTextColor((counters[7] == loopIndex) ? 0 : 138);
            // Buttons are 46 pixels wide and 60 pixels apart.
            drawRect(baseX + 60 * loopIndex, baseY, baseX + 60 * loopIndex + 46, baseY + 15, 2);
            if (counters[7] == loopIndex) {
                drawImage(baseX + 60 * loopIndex, baseY, 79 + (63 + loopIndex));
                continue;
            }
            if (loopIndex == 0) {
                drawImageSet(baseX + 60 * loopIndex, baseY, 142, 1464, 63);
                continue;
            }
            drawImageSet(baseX + 60 * loopIndex, baseY, 143, 1549, 64);
        }
    }

}
