import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Game state is held in static fields, so code that reaches them through this still shares one
 * copy across every instance of the canvas.
 */
public final class MainScreen extends Canvas implements Runnable {
    public int deviceCode = -21;
    public int deviceVariant = -22;
    public int currentSound = 0;
    public Player[] players = new Player[21];

    public static boolean soundEnabled = true;
    private static Midlet midlet;
    private static DataInputStream input;
    private static byte[][] strings = new byte[212][];
    private static int[] availableLanguages = new int[5];
    private static int selectedLanguage = -10;
    private static String[] languageCodes =
            {"en", "de", "es", "it", "fr", "us"};
    private static int[] recordValues = new int[5];
    public static int modePlay;
    public static int modeEnd;
    private static Thread thread;
    private static long[] timerStart;
    private static long[] timerLength;
    private static int frameCount;
    private static int[] keyBuffer;
    private static Graphics bufferGraphics;
    private static int[] palette;
    private static byte[][] choiceTexts;
    private static byte[][] levelTexts;
    private static byte[][] helpTexts;
    private static int menuIndex;
    private static byte[][] promptTexts;
    private static Scene scene;
    private static byte[] nameBuffer;
    private static byte[] textBuffer;
    private static Tween tween;
    private static byte[][] lineTexts;
    private static int score;
    private static int level;
    private static int bonus;
    private static int highScore;

    private static Clock clock;
    private static int clockValue;
    private static int combo;
    private static int maxCombo;

    private static Animation animation;

    private static int[] animFrames;
    private static int stageX;
    private static int stageY;
    private static int stageWidth;
    private static int stageHeight;
    private static int stageTime;
    private static int stageGoal;

    private static int stageType;
    private static int stageStep;
    private static int stageState;
    private static byte[][] descriptionTexts;
    private static int cursorFrame;
    private static int moveCount;
    private static int moveLimit;
    private static int matchCount;

    private static int fallSpeed;
    private static int fallTimer;
    private static int spawnDelay;
    private static int hintTimer;
    private static int hintIndex;
    private static int shakeTimer;

    private static int shakeAmount;
    private static int flashTimer;
    private static int flashColor;
    private static int fadeLevel;
    private static int fadeStep;
    private static int scrollX;
    private static int scrollY;

    private static int scrollSpeed;
    private static int gridWidth;
    private static int gridHeight;
    private static int gridLeft;
    private static int gridTop;
    private static int cellSize;
    private static int itemCount;
    private static int itemIndex;
    private static int popupTimer;

    private static int popupIndex;
    private static int bonusTimer;
    private static int timeLeft;

    private static int starCount;
    private static int stageIndex;

    private static int[] effectY;
    private static int[] itemStates;
    private static int[] unlockStates;
    private static int[] descriptionSeen;

    private static int[] objX;
    private static int[] objDestX;
    private static int[] objDestY;

    private static int[] objType;
    private static int[] objState;
    private static int[] objTimer;

    private static int[] objFrame;
    private static int[] objFlags;
    private static int[] objValue;

    private static int[] objTarget;
    private static int[] objLayer;
    private static int[] objLife;

    private static int[] sparkY;
    private static int[] sparkSpeedX;
    private static int[] sparkSpeedY;

    private static int[] sparkLife;
    private static byte[][] mapTable;

    private final void updateStepState() {
        // State 171 is handled exactly like state 20 by the switch below.
        if (this.shakeAmount == 171)
            this.shakeAmount = 20;
        switch (this.shakeAmount) {
            case 16:
            case 17:
            case 19:
            case 20:
                // A nonzero matchCount means a scroll step is pending. Boxes shift down by three
                // slots and each actor is re-placed two thirds of the way across its box.
                if (this.matchCount != 0) {
                    for (this.score = 0; this.score < this.cellSize; this.score++) {
                        this.sparkY[this.score] = this.sparkY[this.score + 3];
                        this.objDestX[this.score + 1] =
                                this.sparkY[this.score] + this.sparkSpeedY[this.score] * 2 / 3;
                        // Wraps to 0..11 around descriptionSeen[51]; the +12 keeps the sum non-negative.
                        // With descriptionSeen[51] = 0 and score = 0 this gives (0 + 11) % 12 = 11.
                        this.objLayer[this.score + 1] =
                                (this.descriptionSeen[51] + 12 - 1 + this.score) % 12;
                        // Slots whose bit in itemStates[4] is clear become 12, which the check further
                        // down treats as "nothing to act on".
                        if ((this.itemStates[4] >> this.objLayer[this.score + 1] & 0x1) == 0)
                            this.objLayer[this.score + 1] = 12;
                        // Cleared inside the loop, so with cellSize of 0 matchCount keeps its
                        // value.
                        this.matchCount = 0;
                    }
                    this.objX[0] = 7;
                }
                // itemIndex is always 1 here, so the two branches below depend on shakeAmount alone.
                this.itemIndex = 1;
                if (this.shakeAmount == 16 && this.itemIndex == 1) {
                    this.descriptionSeen[21] = 0;
                    if (this.objTimer[0] != 0)
                        this.objX[0] = 7;
                    this.descriptionSeen[53] = 0;
                    this.objLife[2] = 0;
                    // The next step moves by the spacing of the first two boxes. State 17 uses the
                    // same distance with the opposite sign.
                    this.matchCount = this.sparkY[1] - this.sparkY[0];
                    // Decrements with wrap-around: 0 becomes 11.
                    if (--this.descriptionSeen[51] < 0)
                        this.descriptionSeen[51] = 11;
                    break;
                }
                if (this.shakeAmount == 17 && this.itemIndex == 1) {
                    this.descriptionSeen[21] = 0;
                    if (this.objTimer[0] != 0)
                        this.objX[0] = 7;
                    this.descriptionSeen[53] = 0;
                    this.objLife[2] = 0;
                    this.matchCount = -(this.sparkY[1] - this.sparkY[0]);
                    // Increments with wrap-around: 11 becomes 0.
                    this.descriptionSeen[51] = ++this.descriptionSeen[51] % 12;
                    break;
                }
                if (this.shakeAmount != 20 &&
                        this.shakeAmount != 19)
                    break;
                // A positive descriptionSeen[53] holds a pending choice. fallSpeed counts up to the
                // limit stored at the index held in descriptionSeen[54], and it only advances while
                // descriptionSeen[55] is 1.
                if (this.descriptionSeen[53] > 0) {
                    if (this.fallSpeed >=
                            this.descriptionSeen[this.descriptionSeen[54]] &&
                            this.descriptionSeen[55] == 1) {
                        // descriptionSeen[21] of 0 commits the choice; any other value cancels it and
                        // clears the pending state.
                        if (this.descriptionSeen[21] == 0) {
                            if (this.objLayer[2] == 10) {
                                // Menu assets are loaded between beginScroll and endScroll. The
                                // current state is pushed before changing to 10, so it can be
                                // restored later.
                                beginScroll();
                                loadMenuAssets();
                                endScroll();
                                this.scene.targetState = 19;
                                (this.scene).state = 19;
                                (this.scene).progress = 100;
                                pushValue(this.combo);
                                changeState(10);
                                return;
                            }
                            // cursorFrame must carry the chosen value before the command runs.
                            this.cursorFrame = this.descriptionSeen[53];
                            if (this.objLayer[2] == 11) {
                                handleCommand(106);
                                return;
                            }
                            handleCommand(103);
                            return;
                        }
                        this.objLife[2] = 0;
                        this.descriptionSeen[53] = 0;
                        this.fallSpeed = -1;
                        this.descriptionSeen[21] = 0;
                        break;
                    }
                    // The timer stays frozen until descriptionSeen[55] becomes 1.
                    if (this.descriptionSeen[55] != 1)
                        return;
                    this.fallSpeed++;
                    this.objLife[2] = 1;
                    break;
                }
                // Nothing starts for a slot marked 12 or in state 19.
                if (this.objLayer[2] != 12 && this.shakeAmount != 19) {
                    // objX[0] of 0 means unit 0 is already launched, so this pass ends it.
                    // Otherwise the unit is spawned above the top edge at -spawnDelay, falling at
                    // speed 4, a third of the way into box 1.
                    if (this.objX[0] == 0) {
                        this.descriptionSeen[52] = 0;
                        this.unlockStates[19] = 2;
                        markVisited();
                        return;
                    }
                    this.objX[0] = 0;
                    this.objDestY[0] = -this.spawnDelay;
                    this.objFrame[0] = 4;
                    this.objDestX[0] = this.sparkY[1] + this.sparkSpeedY[1] / 3;
                    setUnitState(0, 19);
                    break;
                }
                break;
        }
    }

    private final void handleScreenKey() {
        // Modes above 109 skip straight to the full reload at the end.
        if (this.maxCombo <= 109) {
            if (this.maxCombo == 109) {
                if (this.matchCount == 0) {
                    // A nonzero flag ends the game. Bit 0 also claims a free slot before the
                    // game-over screen is loaded.
                    if (this.fallTimer != 0) {
                        (this.clock).state = 19;
                        if ((this.fallTimer & 0x1) == 1)
                            claimFreeSlot();
                        preloadGameOver();
                        changeState(6);
                        return;
                    }
                } else if (this.matchCount == 10) {
                    // A matchCount of 10 is dropped to 5 on this key.
                    this.matchCount = 5;
                }
                this.descriptionSeen[79] = this.descriptionSeen[78];
                // This reload keeps cursorFrame and skips initPlayer, unlike the full reload below.
                if (this.matchCount != 99 && this.shakeAmount == 12 &&
                        this.fallTimer == 0) {
                    beginScroll();
                    loadGameStage();
                    endScroll();
                    initLevel();
                    return;
                }
                if (this.matchCount != 0)
                    return;
            } else {
                // Modes 107 and 108 ignore the key until matchCount reaches 3 and 12
                // respectively; an early press only resets the counter.
                if ((this.maxCombo == 107 &&
                        this.matchCount < 3) ||
                        (this.maxCombo == 108 &&
                                this.matchCount < 12)) {
                    this.matchCount = 0;
                    return;
                }
                if (this.maxCombo < 109)
                    return;
            }
        }
        // Full reload: cursorFrame is cleared first, and the player is initialised after the level.
        this.cursorFrame = 0;
        beginScroll();
        loadGameStage();
        endScroll();
        initLevel();
        initPlayer();
    }

    private static final void drawHeaderPanel() {
        fillScreen(133);
        setTextColor(3);
        // The panel spans four rows centred on stageWidth / 2. The frame below starts one pixel
        // further left and up than the fill.
        fillRoundRectCorners(10, stageWidth / 2 - 2 * stageState, stageX - 10,
                stageWidth / 2 + 2 * stageState, 5);
        setTextColor(0);
        drawRoundRectCorners(9, stageWidth / 2 - 2 * stageState - 1, stageX - 10,
                stageWidth / 2 + 2 * stageState, 5);
        setColorsAligned(0, 3, 1);
        // nameBuffer is the shared text buffer; each call's result is stored back before the next
        // append.
        nameBuffer = strcpy(MainScreen.nameBuffer, MainScreen.levelTexts[0]);
        nameBuffer = strcat(MainScreen.nameBuffer, MainScreen.helpTexts[24]);
        nameBuffer = strcat(MainScreen.nameBuffer, MainScreen.strings[2]);

        drawTextLine(stageX / 2, stageWidth / 2 - stageState / 2,
                nameBuffer);
    }

    private static final void drawOptionBox() {
        setTextColor(3);
        fillRoundRectCorners(10, stageWidth / 2 - 2 * stageState, stageX - 10,
                stageWidth / 2 + 2 * stageState, 5);
        setTextColor(0);
        drawRoundRectCorners(9, stageWidth / 2 - 2 * stageState - 1, stageX - 10,
                stageWidth / 2 + 2 * stageState, 5);
        setColorsAligned(0, 3, 1);
        drawTextLine(stageX / 2, stageWidth / 2 - stageState,
                promptTexts[0]);
        drawTextLine(stageX / 2, stageWidth / 2, promptTexts[1]);
    }

    private static final void drawCenterPanel() {
        clearScreen();

        bonus = hintTimer;
        // Centres a block 65 pixels tall. With stageY 208 this gives highScore = 71.
        highScore = (stageY - 65) / 2;

        drawImage(bonus, highScore, 292);
    }

    private static final void drawScene() {
        fillScreen(133);
        // Narrow screens shift the scene left by 8 - (w - 128) * 2 / 5: 8 pixels at w = 128, 0 at
        // w = 148. The same amount is added back at the end, so scrollX is unchanged after the
        // call.
        if (stageX <= 148)
            scrollX -= 8 - (stageX - 128) * 2 / 5;
        for (score = 1; score < 6; score++)
            drawImage(objDestX[score] + scrollX, objDestY[score] + scrollY,
                    104);
        setTextColor(3);
        fillRectCorners(0 + scrollX, stageY - 22 + scrollY, stageX,
                stageY);
        if (stageX > 150) {
            for (score = 0; score < 2; score++) {
                fillRectCorners(sparkY[score] + scrollX, sparkSpeedX[score] + scrollY,
                        sparkY[score] + sparkSpeedY[score] + scrollX,
                        sparkSpeedX[score] + sparkLife[score] + scrollY);
            }
            for (score = 2; score < cellSize; score++) {
                drawRectOutline(sparkY[score] + scrollX, sparkSpeedX[score] + scrollY,
                        sparkY[score] + sparkSpeedY[score] + scrollX,
                        sparkSpeedX[score] + sparkLife[score] + scrollY);
                drawImage(sparkY[score] + scrollX, sparkSpeedX[score] + scrollY,
                        102);
            }
            resetClip();
        }
        bonus = maxInt(hintTimer - 79, hintTimer - 85) + scrollX;
        highScore = maxInt(hintIndex - 66, hintIndex - 94) + scrollY;
        bonus -= 18;
        // Byte 0 of mapTable[4] counts the stages. Past the last stage every image up to 80 is
        // drawn.
        itemIndex = (clockValue > getUnsignedByte(mapTable[4], 0) - 1) ? 80
                : getUnsignedByte(mapTable[4], clockValue + 1);
        for (score = 71; score <= itemIndex; score++) {
            popupTimer = bonus;
            popupIndex = highScore;
            // Per-image offsets exist only while clockValue <= 4 (tables 5..9), two bytes per image
            // starting at image 71.
            if (5 + clockValue <= 9) {
                for (level = 0; level < 2; level++) {
                    effectY[level] = getUnsignedByte(mapTable[5 + clockValue], (score - 71) * 2 + level);
                    // stored bytes are signed offsets
                    if ((effectY[level]) > 127)
                        (effectY[level]) -= 256;
                }
                // values from 100 up are absolute positions (x counted from the right edge)
                popupTimer = (effectY[0] >= 100) ? (stageX -
                        (effectY[0] - 100)) : (popupTimer +
                        effectY[0]);
                popupIndex = (effectY[1] >= 100) ? (effectY[1] -
                        100) : (popupIndex + effectY[1]);
            }
            // Image 80 sits 39 pixels right of the shared origin.
            if (score == 80)
                popupTimer += 39;
            drawImage(popupTimer, popupIndex, 79 + score);
        }
        bonus += 70;
        highScore += 91;
        // The bob is nonzero only on odd ticks, and the facing flips on each odd tick.
        itemIndex = (objTarget[0] == 0) ? -1 : 1;
        itemIndex *= stageIndex % 2;
        if (stageIndex % 2 == 1)
            (objTarget[0]) ^= 0x1;
        // min(4, clockValue - 7) pieces are drawn, so none while clockValue <= 7. At clockValue 9 two
        // pieces appear.
        for (score = 0;
             score < minInt(4, clockValue - 8 + 1);
             score++) {
            popupTimer = (stageX - 16 - minInt(stageX - 16,
                    bonus)) / 2;
            // Each piece slides in from the right and settles once clockValue reaches score +
            // 10. For piece 0: clockValue 8 gives 2 * popupTimer, 9 gives popupTimer, and 10
            // gives 0.
            popupIndex = maxInt(0, (2 - (clockValue - score - 8)) *
                    popupTimer);
            drawImage(bonus + popupIndex, highScore + itemIndex,
                    79 + 18 + score);
            bonus += getImageWidth(79 + 18 + score);
            if (score == 1)
                bonus--;
            itemIndex *= -1;
        }
        if (stageX > 150) {
            itemIndex = (11 + stageIndex % 2) * 3 / 2 + 3;
            if (stageIndex % 2 == 0) {
                // The outline alternates between two clip boxes per tick, and objValue[0] records
                // which frame (1 or 2) is drawn.
                drawRectOutline(objDestX[0] - 16 + scrollX,
                        objDestY[0] - 66 + itemIndex + scrollY * 2,
                        objDestX[0] + 10 + scrollX,
                        objDestY[0] - 16 - 1 + itemIndex + scrollY * 2);
                (objValue[0]) = 1;
            } else {
                drawRectOutline(objDestX[0] - 22 + scrollX,
                        objDestY[0] - 63 + itemIndex + scrollY * 2,
                        objDestX[0] + 31 + scrollX,
                        objDestY[0] - 18 - 1 + itemIndex + scrollY * 2);
                (objValue[0]) = 2;
            }
            drawImage(objDestX[0] + scrollX, objDestY[0] + itemIndex +
                    scrollY * 2, 79 + (objValue[0]));
            resetClip();
        }
        // Blinks on two ticks out of three once clockValue passes 14.
        if (stageIndex % 3 > 0 && clockValue > 14)
            drawImage((stageY <= 130 || stageX <= 150) ?
                            32 : hintTimer,
                    minInt(stageY - 25, highScore + 35), 101);
        if (stageX <= 148)
            scrollX += 8 - (stageX - 128) * 2 / 5;
        drawImage(hintTimer + scrollX, stageY - 15 + scrollY, 294);
    }

    private static final void drawMenuBackdrop() {
        fillScreen(133);

        drawMenuList();
    }

    private static final void drawMenuList() {
        // Extra gap per row: the height of the window of up to 248 pixels around stageWidth / 2,
        // divided by 7, minus 27. With stageWidth 300: 248 / 7 = 35, giving 8. With stageWidth 200: 200
        // / 7 = 28, giving 1.
        itemIndex = (stageWidth -
                (maxInt(0, stageWidth / 2 - 124) + stageWidth -
                        minInt(stageWidth, stageWidth / 2 + 124))) / 7;
        itemIndex = maxInt(0, itemIndex - 27);
        highScore = maxInt(0, stageWidth / 2 - 124);
        // Screens at least 118 tall leave room for a heading row.
        if (stageWidth >= 118)
            highScore += stageState + 8;
        for (score = 0; score < 6; score++) {
            timeLeft = getUnsignedByte(mapTable[10], score) * 3 / 2;
            starCount = getUnsignedByte(mapTable[47], score);
            bonus = hintTimer - timeLeft;
            bonusTimer = getImageWidth(286 + starCount);
            // When half the stored width would push the box past the left edge, it is centred on
            // the icon width instead.
            if (bonus - 18 < 0)
                bonus = hintTimer - (bonusTimer + 36) / 2 - 10;
            bonusTimer = bonus + bonusTimer + 36;
            if (score == 0)
                drawImage(bonus, highScore - 21, 79);
            if (score == animFrames[0]) {
                // The selected row bounces through signed offsets in mapTable[11] as objFlags
                // counts down. The offset is removed again after the row, so later rows keep their
                // places.
                if (objFlags[0] > 0) {
                    objFlags[0]--;
                    objDestY[0] = getUnsignedByte(mapTable[11],
                            objFlags[0]);
                    // stored bytes are signed offsets
                    if ((objDestY[0]) > 127)
                        (objDestY[0]) -= 256;
                    objDestY[0] = (objDestY[0]) * 1;
                } else {
                    objDestY[0] = 0;
                }
                drawImage(bonus - 9 + stageIndex % 2,
                        highScore + 7 + stageIndex % 2, 82);
            } else {
                objDestY[0] = 0;
            }
            highScore += objDestY[0];
            setTextColor(90);
            fillRectCorners(bonus + 7, highScore + 4, bonusTimer + 7,
                    highScore + 22 + 4 - 1);
            setTextColor(3);
            fillRectCorners(bonus, highScore - 1, bonusTimer, highScore + 22);
            if (score == animFrames[0]) {
                // + binds tighter than >>, so this is the midpoint (bonus + bonusTimer) / 2.
                drawImageSet(bonus + bonusTimer >> 1, highScore + 10,
                        286 + starCount, 0, 0 + starCount);
            } else {
                drawImage(bonus + bonusTimer >> 1, highScore + 10,
                        286 + starCount);
            }
            highScore += 27 + itemIndex;
            highScore -= objDestY[0];
        }
        drawImage(minInt(hintTimer + 90, stageX - 16),
                minInt(stageWidth, stageWidth / 2 + 142),
                79 + (1 + stageIndex % 2));
    }

    private static final void clearBackdrop() {
        fillScreen(133);
    }

    private static final void drawSelectionBox() {
        setTextColor(0);
        fillRectCorners(stageHeight, stageTime, stageX - stageHeight - 1,
                stageTime + stageStep * stageState + stageState / 2);
        drawDotGrid(stageHeight, stageTime, stageX - stageHeight - 1,
                stageTime + stageStep * stageState + stageState / 2, 33);
    }

    private static final void drawTitleFrame() {
        setTextColor(3);
        // The frame is sized to nameBuffer, so callers set the title text before calling this.
        fillRoundRectCorners(hintTimer - ((measureText(MainScreen.nameBuffer) >>
                        1) + 1),
                stageGoal,
                hintTimer + ((measureText(MainScreen.nameBuffer) >>
                        1) + 1),
                stageGoal +
                        stageState + 2,
                3);
        setColorsAligned(0, 4, 1);
        drawTextLine(hintTimer, stageGoal + 1, MainScreen.nameBuffer);
    }

    private static final void drawRankScreen() {
        clearBackdrop();
        drawSelectionBox();
        setTextColor(104);
        MainScreen.nameBuffer = strcpy(MainScreen.nameBuffer,
                MainScreen.helpTexts[13]);
        drawTitleFrame();
        drawCursorRow();
        drawRankRows();
    }

    private static final void drawRankRows() {
        for (score = 0; score < 3; score++) {
            if (score == animFrames[1]) {
                // Row 2 sits one stageState lower than its index, leaving row 2's slot free for the
                // level icons drawn under row 1.
                drawImageSet(hintTimer - 69 + stageIndex % 2,
                        stageTime + stageState / 2 + stageState * (animFrames[1]) +
                                stageIndex % 2 +
                                ((score == 2) ? stageState : 0),
                        82, 1294, 3);
                itemIndex = 51;
                drawImageMirrored(hintTimer - (measureText(levelTexts[2]) + 6) / 2 * 3 / 2, stageTime + stageState / 2 + stageState / 3 + stageState * ((score == 2) ? (score + 1) : score), 108, 1);
                drawImage(hintTimer + (measureText(levelTexts[2]) + 6) / 2 * 3 / 2, stageTime + stageState / 2 + stageState / 3 + stageState * ((score == 2) ? (score + 1) : score), 108);
            } else {
                itemIndex = 86;
            }
            setColorsAligned(itemIndex, 4, 1);
            switch (score) {
                case 0:
                    MainScreen.nameBuffer = strcpy(MainScreen.nameBuffer,
                            MainScreen.levelTexts[score]);
                    if (score == 0 &&
                            animation.enabled == 1) {
                        MainScreen.nameBuffer = strcat(
                                MainScreen.nameBuffer,
                                MainScreen.helpTexts[24]);
                        break;
                    }
                    MainScreen.nameBuffer = strcat(
                            MainScreen.nameBuffer,
                            MainScreen.helpTexts[25]);
                    break;

                case 1:
                case 2:
                    MainScreen.nameBuffer = strcpy(MainScreen.nameBuffer,
                            MainScreen.levelTexts[score]);
                    if (score == 1)
                        for (level = 0; level < 10; level++) {
                            // Ten icons; the filled image is used for indices up to
                            // animation.level, so level 3 shows four filled.
                            drawImage(hintTimer - 37 + level * 5 * 3 / 2,
                                    stageTime + stageState / 2 + stageState *
                                            (score + 1) +
                                            stageState / 2,
                                    79 + ((level <=
                                            animation.level) ?
                                            29 : 28));
                        }
                    break;
            }
            drawTextLine(hintTimer,
                    stageTime + stageState / 2 + stageState * score +
                            ((score == 2) ? stageState : 0),
                    MainScreen.nameBuffer);
        }
        drawCursorRow();
    }

    private static final void drawHighScoreScreen() {
        clearBackdrop();
        drawSelectionBox();
        setTextColor(104);
        MainScreen.nameBuffer = strcpy(MainScreen.nameBuffer,
                MainScreen.helpTexts[14]);
        drawTitleFrame();
        drawScoreRows();
    }

    private static final void drawScoreRows() {
        setColorsAligned(51, 4, 0);
        level = 0;
        // The list is drawn only while animFrames[3] is in 0..10.
        if (animFrames[3] >= 0 && animFrames[3] < 11) {
            drawSelectionBox();
            int listY = stageTime + stageState / 4;
            setTextColor(104);
            // animFrames[4] is the first visible line; at most stageStep lines follow.
            for (score = animFrames[4];
                 score < tween.lineCount && level < stageStep;
                 score++) {
                drawTextLine((stageX - 160) / 2, listY + stageState * level, lineTexts[score]);
                level++;
            }
            // The up marker shows when the list is scrolled, and the down marker when lines remain
            // below the last visible one.
            if (animFrames[4] > 0)
                drawImage(hintTimer, listY - stageState / 4, 105);
            if (animFrames[4] + stageStep < tween.lineCount) {
                drawImage(hintTimer, stageTime + stageState * stageStep +
                        stageState / 2 - getImageHeight(106) +
                        getImageOffsetY(106), 106);
            }
        }
        drawCursorRow();
    }

    private static final void drawSettingsScreen() {
        clearBackdrop();
        MainScreen.nameBuffer = strcpy(MainScreen.nameBuffer,
                MainScreen.helpTexts[15]);
        drawTitleFrame();
        for (level = 0; level < 2; level++) {
            // Screens taller than 200 lift the anchor 33 pixels above stageWidth / 2. The lines sit
            // 43 pixels above the anchor and 38 pixels below it.
            itemIndex = ((stageY > 200) ? (stageWidth / 2 -
                    33) : (stageWidth / 2)) -
                    43 + 81 * level;
            drawHorizontalLine(itemIndex, 90);
        }
        setTextColor(33);
        fillRoundRectCorners(hintTimer - 69,
                ((stageY > 200) ? (stageWidth / 2 - 33) : (stageWidth / 2)) -
                        (stageState + 2),
                hintTimer + 67,
                (stageY > 200) ? (stageWidth / 2 - 33) : (stageWidth / 2), 2);
        setTextColor(0);
        fillRectCorners(hintTimer - 69,
                (stageY > 200) ? (stageWidth / 2 - 33) : (stageWidth / 2),
                hintTimer + 67,
                ((stageY > 200) ? (stageWidth / 2 - 33) : (stageWidth / 2)) +
                        stageState + 2);
        for (score = 0; score < 2; score++) {
            drawImageMirrored(hintTimer + 76 - 153 * score,
                    (stageY > 200 ?
                            (stageWidth / 2 - 33) :
                            (stageWidth / 2)) - 3,
                    108, score);
        }
        drawLevelNumber();
    }

    private static final void drawLevelNumber() {
        setColorsAligned(3, 4, 1);
        // Entry 0 shows moveCount with a suffix when moveCount is positive, and moveLimit as a plain
        // number otherwise.
        if (animFrames[5] == 0) {
            if (moveCount > 0) {
                MainScreen.nameBuffer = intToString(MainScreen.nameBuffer,
                        moveCount);
                MainScreen.textBuffer = formatOne(
                        MainScreen.textBuffer,
                        MainScreen.strings[7],
                        moveLimit);
                MainScreen.nameBuffer = strcat(
                        MainScreen.nameBuffer,
                        MainScreen.textBuffer);
            } else {
                MainScreen.nameBuffer = intToString(MainScreen.nameBuffer,
                        moveLimit);
            }
            drawTextLine(hintTimer,
                    ((stageY > 200 ?
                            (stageWidth / 2 - 33) :
                            (stageWidth / 2))) + 1,
                    MainScreen.nameBuffer);
            MainScreen.nameBuffer = MainScreen.strcpy(
                    MainScreen.nameBuffer,
                    MainScreen.helpTexts[26]);
        } else {
            itemIndex = (descriptionSeen[4 +
                    animFrames[5] - 1]);
            // Byte 132 + animFrames[5] of mapTable[0] selects the format. 0 is minutes and seconds
            // (125 gives 2 and 5); 1, 2, 5 and 6 add a suffix; any other value is a bare number.
            popupTimer = getUnsignedByte(mapTable[0],
                    132 + animFrames[5]);
            if (popupTimer == 0) {
                // shown as minutes and seconds
                nameBuffer = formatTwo(
                        MainScreen.nameBuffer,
                        MainScreen.strings[8], itemIndex / 60, itemIndex % 60);
            } else {
                MainScreen.nameBuffer = intToString(MainScreen.nameBuffer,
                        itemIndex);
                if (popupTimer == 2) {
                    MainScreen.nameBuffer = strcat(
                            MainScreen.nameBuffer,
                            MainScreen.helpTexts[27]);
                } else if (popupTimer == 1) {
                    MainScreen.nameBuffer = strcat(
                            MainScreen.nameBuffer,
                            MainScreen.helpTexts[28]);
                } else if (popupTimer == 6) {
                    MainScreen.nameBuffer = strcat(
                            MainScreen.nameBuffer,
                            MainScreen.helpTexts[29]);
                } else if (popupTimer == 5) {
                    MainScreen.nameBuffer = strcat(
                            MainScreen.nameBuffer,
                            MainScreen.helpTexts[46]);
                }
            }
            drawTextLine(hintTimer,
                    ((stageY > 200) ? (stageWidth / 2 -
                            33) : (stageWidth / 2)) + 1, MainScreen.nameBuffer);
            // The value has already been drawn, so nameBuffer can now take the label, which is
            // drawn one row above it.
            MainScreen.nameBuffer = strcpy(MainScreen.nameBuffer,
                    MainScreen.descriptionTexts[21 +
                            animFrames[5] - 1]);
        }
        setColorsAligned(0, 4, 1);
        drawTextLine(hintTimer,
                ((stageY > 200) ? (stageWidth / 2 - 33) : (stageWidth / 2)) -
                        stageState - 1, nameBuffer);
    }

    private static final void drawHelpScreen() {
        clearBackdrop();
        MainScreen.nameBuffer = strcpy(MainScreen.nameBuffer,
                MainScreen.helpTexts[16]);
        drawTitleFrame();
        bonus = hintTimer;
        highScore = stageTime + 2;
        MainScreen.nameBuffer = strcpy(MainScreen.nameBuffer,
                MainScreen.strings[9]);
        MainScreen.nameBuffer = strcat(MainScreen.nameBuffer,
                passBytes(MainScreen.strings[10]));
        setColorsAligned(3, 4, 1);
        drawTextLine(stageX / 2, highScore, MainScreen.nameBuffer);
        drawImage(bonus, highScore + stageState, 295);
        drawImage(bonus, highScore + stageState + 19, 296);
        drawImage(bonus, highScore + stageState + 34, 297);
        drawImage(bonus, highScore + stageState + 58, 298);
        drawImage(bonus, highScore + stageState + 75, 299);
        drawCursorRow();
    }

    private static final void drawConfirmScreen() {
        clearBackdrop();
        setColorsAligned(3, 4, 1);
        // Starts one and a half rows above the anchor. Each of the two lines is underlined, and
        // the options follow after one blank row.
        highScore = ((stageY > 200) ? (stageWidth / 2 - 33) : (stageWidth / 2)) -
                stageState * 3 / 2;
        for (itemIndex = 2, level = 0; level < itemIndex;
             level++) {
            drawTextLine(hintTimer, highScore + stageState * level, choiceTexts[level]);
            drawHorizontalLine(highScore + stageState + stageState * level, 90);
        }
        drawOptionRows(highScore + stageState * (itemIndex + 1));
    }

    private static final void drawOptionRows(int startY) {
        bonus = hintTimer - 54;
        highScore = startY;
        for (score = 0; score < 2; score++) {
            // animFrames[7] is the selected button index. It gets colour 0 and its own image, while
            // the others use 138.
            setTextColor((animFrames[7] == score) ? 0 : 138);
            // Buttons are 46 pixels wide and 60 pixels apart.
            fillRoundRectCorners(bonus + 60 * score, highScore, bonus + 60 * score + 46, highScore + 15, 2);
            if (animFrames[7] == score) {
                drawImage(bonus + 60 * score, highScore, 79 + (63 + score));
                continue;
            }
            if (score == 0) {
                drawImageSet(bonus + 60 * score, highScore, 142, 1464, 63);
                continue;
            }
            drawImageSet(bonus + 60 * score, highScore, 143, 1549, 64);
        }
    }

}
