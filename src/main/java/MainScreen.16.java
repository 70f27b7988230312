import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * This canvas drives screen states, soft-key labels and the saved progress record. Almost every
 * field is static, so the this. accesses below all reach the same shared state.
 */
public final class MainScreen extends Canvas implements Runnable {
    public int leftSoftKey = -21;
    public int rightSoftKey = -22;
    public int lastKey;
    public Player[] players = new Player[21];
    public static boolean soundEnabled = true;
    private static Display display;
    private static byte[][] resourceData = new byte[212][];
    private static int[] settings = new int[5];
    private static int lastKeyState = -10;
    private static int languageIndex = 0;
    private static String[] languageCodes = {"en", "de", "es", "it", "fr", "us"};
    private static String[] languageNames = {"English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais", "English"};
    private static int[] tempValues = new int[5];
    public static int elapsed;
    public static int frameTime;
    public static int phase;
    private static Random random;
    private static boolean running;
    private static Thread thread;
    private static long[] timers;
    private static long[] timerStarts;
    private static boolean[] keyStates;
    private static int pressedKeys;
    private static int[] keyBuffer;
    private static DataOutputStream output;
    private static boolean paused;
    private static int sleepTime;
    private static int lastTime;
    private static byte[] recordData;
    private static int[] recordOffsets;
    private static final int[] lookupTable;
    private static Graphics graphics;
    private static int[] bounds;
    private static int lineCount;
    private static byte[][] textLines;
    private static int[] lineWidths;
    private static byte[][] strings;
    private static byte[][] effectData;
    private static byte[] textBuffer;
    private static byte[][] commandData;
    private static int textCount;
    private static int btnLeft;
    private static int btnRight;
    private static int animFrame2;
    private static int btnFire;
    private static int btnDown;
    private static int btnNone;
    private static int btnSelect;
    private static int btnBack;
    private static ButtonSet buttonSet;
    private static ProfileData flagCount;
    private static ItemSet itemSet;
    private static PlayerEntry[] sprites;
    private static int horizonY;
    private static byte[] canvasImage;
    private static ObjectSet objectSet;
    private static byte[] dialogText;
    private static int loopIndex;
    private static int innerIndex;
    private static int scrollY;
    private static ScreenStack currentScreen;
    private static int fadeLevel;
    private static int[] bonusTable;
    private static int currentState;
    private static int gameMode;
    private static int[] panelX;
    private static PanelSettings hitCount;
    private static int[] counters;
    private static CursorState cursor;
    private static int[] bitBuffer;
    private static int[] columnMap;
    private static int screenWidth;
    private static int screenHeight;
    private static int footerY;
    private static int bonusTimer;
    private static int hintY;
    private static int bonusTimer2;
    private static int hudX;
    private static int hasSpecial;
    private static int maxRows;
    private static int rowHeight;
    private static byte[][] frameData;
    private static int eventSlot;
    private static int eventSlotCount;
    private static int levelType;
    private static int levelType2;
    private static int bonusPoints;
    private static int comboCount;
    private static int bonusA;
    private static int barWidth;
    private static int barLimit;
    private static int stepCounter;
    private static int stepLimit;
    private static int flag;
    private static int centerX;
    private static int centerY;
    private static int handleScreenKey;
    private static int originX;
    private static int originY;
    private static int anchorX;
    private static int cameraX;
    private static int velocityX;
    private static int velocityY;
    private static int iconCount;
    private static int boxCount;
    private static int tempValue;
    private static int currentValue;
    private static int drawConfirmScreen;
    private static int iconId;
    private static int[] rankOrder;
    private static int[] flags2;
    private static int[] cachedOffsets;
    private static int[] counters2;
    private static int[] unitType;
    private static int[] secondaryScores;
    private static int[] posX;
    private static int[] posY;
    private static int[] unitSpeed;
    private static int[] unitFrame;
    private static int[] unitTimer;
    private static int[] actorTimer;
    private static int[] unitFacing;
    private static int[] actorAttrs;
    private static int[] actorHealth;
    private static int[] boxX;
    private static int[] baseX2;
    private static int[] baseY2;
    private static int[] boxH;
    private static RunStats cursor2;
    private static byte[][] bitmapData;
    private static LevelState levelState;

    /**
     * Button labels and save data are loaded before the layout values are worked out, and the
     * layout is worked out before any state is entered.
     */
    private final void initGame() {
        this.btnLeft = identity(0);
        this.btnRight = identity(1);
        this.animFrame2 = identity(2);
        this.btnFire = identity(4);
        this.btnDown = identity(5);
        this.btnNone = identity(6);
        this.btnSelect = identity(7);
        this.btnBack = identity(8);
        this.screenWidth = this.screenWidth;
        this.screenHeight = this.screenHeight;

        this.setupBonusTable(bonusTable);
        this.setTimer(bonusTable[1] * 60 + bonusTable[2]);
        // A count of -1 empties the value stack used by pushValue and popValue.
        this.currentScreen.count = -1;
        this.buttonSet.title = copyArray(this.buttonSet.title, MainScreen.commandData[40]);
        this.loadSave();

        // All layout values follow from rowHeight. With screenHeight 208 and rowHeight 16, footerY
        // is 192 and maxRows is 192 / 16 - 3 = 9. hudX can go negative: a width of 176 gives (176
        // - 160) / 2 - 20 = -12.
        this.centerX = this.screenWidth / 2;
        this.centerY = this.screenHeight / 2;
        this.rowHeight   = this.computeRowHeight();
        this.eventSlot   = this.rowHeight / 2;
        this.footerY     = this.screenHeight - this.rowHeight;
        this.eventSlotCount = this.footerY;
        this.maxRows     = this.footerY / this.rowHeight - 3;
        this.hudX        = (this.screenWidth - 160) / 2 - 20;
        this.hasSpecial  = 0;
        this.bonusTimer2 = this.hasSpecial + this.rowHeight / 4;
        this.bonusTimer  = this.hudX + 10;
        this.hintY       = this.bonusTimer2 + this.rowHeight + this.rowHeight / 2;
        this.horizonY    = this.centerY;
        this.objectSet.mode = 2;
        // The 17 key and value pairs are read from bitmapData[42] and bitmapData[43] at the same
        // index, so both tables need at least 17 entries.
        for (loopIndex = 0; loopIndex < 17; ++loopIndex) {
            this.levelState.keys[loopIndex] = getByte(MainScreen.bitmapData[42], loopIndex);
            this.levelState.values[loopIndex] = getByte(MainScreen.bitmapData[43], loopIndex);
        }
        this.counters2[83] = 0;
        
        this.beginLoad();
        this.loadAllData();
        this.loadPalette();
        this.endLoad();
        int changeState;
        // The game starts at state 6 instead of 1 only when bonusTable[0] is 16, bonusTable[1] is
        // 44 and unlockFlag(15) returns 1.
        if (bonusTable[0] == 16 && bonusTable[1] == 44) {
            this.flags2[3] = (this.flags2[2] = 0);
            if (this.unlockFlag(15) == 1) {
                this.currentScreen.head = 1;
                this.claimFreeSlot();
                changeState = 6;
            }
            else {
                changeState = 1;
            }
        }
        else {
            changeState = 1;
        }
        this.changeState(changeState);
    }
    
    /**
     * Mode 103 loads its intro data before state 19 is entered, because changeState(19) does no
     * loading of its own for that mode.
     */
    private final void handleCommand(final int gameMode) {
        this.gameMode = gameMode;
        if (this.gameMode == 103) {
            this.beginLoad();
            this.loadGameIntro();
            this.endLoad();
        }
        this.changeState(19);
    }
    
    /**
     * Entering a state resets fadeLevel and picks the soft-key labels before any per-state setup
     * runs. The label branches are tested in order, and the first one that matches wins.
     */
    private final void changeState(final int currentState) {
        this.currentState = currentState;
        this.fadeLevel = 0;
        int leftButton;
        int rightButton;
        if (this.currentState == 19 && this.gameMode == 106) {
            leftButton = this.btnBack;
            rightButton = this.btnRight;
        }
        else if (this.currentState == 8) {
            leftButton = this.btnSelect;
            rightButton = this.btnRight;
        }
        else if (this.currentState == 19 && this.gameMode == 100 && this.levelType == 4) {
            leftButton = this.btnLeft;
            rightButton = this.btnRight;
        }
        else if (this.currentState == 4) {
            leftButton = this.btnLeft;
            rightButton = this.btnNone;
        }
        else if (this.currentState == 5 || (this.currentState == 19 && this.gameMode == 105) || this.currentState == 10 || this.currentState == 11 || this.currentState == 13 || this.currentState == 12) {
            leftButton = this.btnNone;
            rightButton = this.btnRight;
        }
        else if (this.currentState == 7 || this.currentState == 9 || (this.currentState == 19 && ((this.gameMode == 100 && this.levelType == 4) || this.gameMode == 106))) {
            leftButton = this.btnNone;
            rightButton = this.btnRight;
        }
        else if (this.currentState == 19 && this.gameMode == 100 && this.levelType != 4 && this.levelType != 12) {
            leftButton = this.animFrame2;
            rightButton = this.btnNone;
        }
        else if (this.currentState == 21 || this.currentState == 20) {
            leftButton = this.btnFire;
            rightButton = this.btnDown;
        }
        else {
            leftButton = this.btnNone;
            rightButton = this.btnNone;
        }
        this.setPageRange(leftButton, rightButton);
        // Most cases end by falling through to refreshDisplay below. Cases that return early skip
        // it: state 14, modes 101 and 102, and the redirect in state 17.
        switch (this.currentState) {
            case 1: {
                this.beginLoad();
                this.loadLogo();
                this.endLoad();
                this.waitFor(1000, 0);
                break;
            }
            case 2: {
                this.objectSet.frameDelay = 150;
                this.wrapTextLines();
                this.setCursor((((cachedOffsets[21] == 0) ? 1 : 0) != 0) ? 2 : 12, 12);
                finishFrame();
                break;
            }
            case 3: {
                this.playTrack(0);
                this.velocityY = 0;
                this.velocityX = 0;
                this.cameraX = 0;
                this.anchorX = 0;
                // The boxes are built only on screens wider than 150. baseX2 is measured against
                // screenHeight, so it acts as the top edge and boxH as the height. With
                // screenHeight 220, box 0 spans from 116 to 205 (height 89), box 2 starts at 134,
                // and box 3 starts at 160 and fits because 160 < 205.
                if (this.screenWidth > 150) {
                    this.boxX[0] = 0;
                    this.baseX2[0] = this.centerY + 6;
                    this.baseY2[0] = 30;
                    this.boxH[0] = this.screenHeight - 15 - this.baseX2[0];
                    this.boxX[1] = this.centerX + 70;
                    this.baseX2[1] = this.screenHeight - 45;
                    this.baseY2[1] = 30;
                    this.boxH[1] = this.screenHeight - 15 - this.baseX2[1];
                    this.boxX[2] = this.boxX[0];
                    this.baseX2[2] = this.baseX2[0] + 18;
                    this.baseY2[2] = 10;
                    this.boxH[2] = 16;
                    this.boxCount = 3;
                    if (this.baseX2[2] + this.boxH[2] + 10 < this.screenHeight - 15) {
                        this.boxX[3] = this.boxX[2];
                        this.baseX2[3] = this.baseX2[2] + this.boxH[2] + 10;
                        this.baseY2[3] = 9;
                        this.boxH[3] = 10;
                        ++this.boxCount;
                    }
                    // Four 4x4 cells go in a 2x2 grid inside box 1, offset by 2 and 10 in each
                    // direction. boxCount ends at 7, or at 8 when box 3 fits, so the box arrays
                    // need that many slots.
                    for (loopIndex = 0; loopIndex < 4; ++loopIndex) {
                        this.boxX[this.boxCount] = this.boxX[1] + 2 + 8 * (loopIndex % 2);
                        this.baseX2[this.boxCount] = this.baseX2[1] + 2 + 8 * (loopIndex / 2);
                        this.baseY2[this.boxCount] = (this.boxH[this.boxCount] = 4);
                        ++this.boxCount;
                    }
                }
                this.posX[0] = this.screenWidth;
                this.posY[0] = this.screenHeight - 22;
                this.unitFacing[0] = 0;
                this.posX[1] = this.screenWidth;
                this.posY[1] = this.centerY - 75;
                this.posX[2] = this.centerX;
                this.posY[2] = this.centerY + 30;
                this.posX[3] = this.screenWidth - 45;
                this.posY[3] = this.centerY - 30;
                this.posX[4] = 45;
                this.posY[4] = 7;
                this.posX[5] = this.screenWidth;
                this.posY[5] = this.centerY + 60;
                this.beginLoad();
                this.preloadLogo();
                this.loadTitle();
                this.endLoad();
                finishFrame();
                break;
            }
            case 4: {
                this.actorTimer[0] = 0;
                finishFrame();
                break;
            }
            case 5: {
                this.setCursor(12, 12);
                finishFrame();
                break;
            }
            case 6: {
                this.beginScroll();
                this.setScrollOffset(40);
                this.loadMaskSets();
                this.setScrollOffset(60);
                this.loadNpcData();
                this.setScrollOffset(80);
                this.loadInfoData1();
                this.loadInfoData2();
                this.loadInfoData3();
                this.setScrollOffset(100);
                this.loadInfo();
                this.endScroll();
                this.playTrack(15);
                if ((this.flag & 0x4) == 0x4) {
                    this.unitType[15] = 3;
                    this.actorHealth[15] = 0;
                    this.posX[15] = this.centerX;
                    this.posY[15] = this.centerY + 14;
                    this.unitFacing[15] = 0;
                    this.originY = (this.originX = 0);
                }
                finishFrame();
                break;
            }
            case 17: {
                // With itemSet.value at 0, this state hands over to state 2, set to come back to
                // 19 at index 100. The return matters because the nested changeState has already
                // refreshed the display.
                if (this.itemSet.value == 0) {
                    this.currentScreen.size = 19;
                    this.currentScreen.index = 100;
                    this.dialogText = copyArray(this.dialogText, MainScreen.commandData[10]);
                    cachedOffsets[21] = 0;
                    this.changeState(2);
                    return;
                }
                this.beginLoad();
                this.loadMenuRank();
                this.endLoad();
                for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                    this.sprites[loopIndex].score = 0;
                    this.sprites[loopIndex].rank = 0;
                }
                counters[10] = 0;
                this.setCursor(2, 12);
                this.cursor.stage = 9;
                finishFrame();
                break;
            }
            case 10: {
                counters[7] = 0;
                break;
            }
            case 11:
            case 12:
            case 13: {
                counters[7] = 0;
                this.setCursor(12, 12);
                break;
            }
            case 7: {
                this.setCursor(12, 4);
                this.objectSet.frameDelay = 160;
                counters[3] = 0;
                counters[4] = 0;
                this.dialogText = copyArray(this.dialogText, MainScreen.effectData[counters[3]]);
                this.wrapTextLines();
                this.initBattle();
                break;
            }
            case 8: {
                this.setCursor(3, 4);
                this.cursor.stage = 8;
                finishFrame();
                break;
            }
            case 15: {
                this.currentScreen.size = this.buttonSet.returnState;
                this.currentScreen.index = 100;
                this.dialogText = copyArray(this.dialogText, MainScreen.commandData[9]);
                cachedOffsets[21] = 0;
                this.changeState(2);
                break;
            }
            case 16: {
                this.beginLoad();
                this.loadMenuRank();
                this.endLoad();
                counters[9] = 0;
                this.setCursor(2, 12);
                this.finishFrame();
                break;
            }
            case 18: {
                this.beginScroll();
                this.loadRankingData();
                this.loadMenuRank();
                this.endScroll();
                counters[10] = 0;
                counters2[23] = 1;
                this.setCursor(2, 12);
                this.cursor.stage = 10;
                if (counters2[85] == 1) {
                    // rotate the scores by one slot
                    tempValue = sprites[0].score;
                    for (loopIndex = 0; loopIndex < 4; ++loopIndex) {
                        sprites[loopIndex].score = sprites[loopIndex + 1].score;
                    }
                    sprites[4].score = tempValue;
                    for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                        rankOrder[loopIndex] = loopIndex;
                    }
                    // sort by score, ties broken by the secondary score
                    for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                        tempValue = loopIndex;
                        for (innerIndex = loopIndex + 1; innerIndex < 5; ++innerIndex) {
                            if (sprites[innerIndex].score > sprites[tempValue].score
                                    || sprites[innerIndex].score == sprites[tempValue].score && secondaryScores[innerIndex == 4 ? 0 : innerIndex + 1] > secondaryScores[tempValue == 4 ? 0 : tempValue + 1]) {
                                tempValue = innerIndex;
                            }
                        }
                        cachedOffsets[23] = sprites[loopIndex].score;
                        sprites[loopIndex].score = sprites[tempValue].score;
                        sprites[tempValue].score = cachedOffsets[23];
                        cachedOffsets[23] = rankOrder[loopIndex];
                        rankOrder[loopIndex] = rankOrder[tempValue];
                        rankOrder[tempValue] = cachedOffsets[23];
                    }
                    // assign places in sorted order
                    tempValue = 1;
                    for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                        if (loopIndex > 0 && sprites[rankOrder[loopIndex]].place == sprites[rankOrder[loopIndex - 1]].place
                                && secondaryScores[rankOrder[loopIndex] + 1] == secondaryScores[rankOrder[loopIndex - 1] + 1]) {
                            sprites[rankOrder[loopIndex]].place = sprites[rankOrder[loopIndex - 1]].place;
                        }
                        else {
                            sprites[rankOrder[loopIndex]].place = tempValue;
                        }
                        sprites[rankOrder[loopIndex]].state = 0;
                        if (rankOrder[loopIndex] < 4 && getStringLength(sprites[rankOrder[loopIndex]].name) < 1) {
                            sprites[rankOrder[loopIndex]].place = 0;
                        }
                        else {
                            ++tempValue;
                        }
                    }
                    // tempValue is the last place, itemSet.value + 1. The leader gets +tempValue
                    // and the last place gets -tempValue. With 4 places, place 2 gets +2 and place
                    // 3 gets -2. With 5 places, place 2 gets +2, place 4 gets -2 and place 3 gets
                    // 0.
                    tempValue = this.itemSet.value + 1;
                    for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                        if (sprites[loopIndex].place == 1) {
                            sprites[loopIndex].delta = tempValue;
                        }
                        else if (sprites[loopIndex].place == tempValue) {
                            sprites[loopIndex].delta = -tempValue;
                        }
                        else if (tempValue == 4) {
                            sprites[loopIndex].delta = (tempValue >> 1) * (sprites[loopIndex].place % 2 == 0 ? 1 : -1);
                        }
                        else if (tempValue == 5 && sprites[loopIndex].place % 2 == 0) {
                            sprites[loopIndex].delta = (tempValue >> 1) * (sprites[loopIndex].place / 2 == 1 ? 1 : -1);
                        }
                        else {
                            sprites[loopIndex].delta = 0;
                        }
                        // startDelta keeps the first delta after delta is moved or changed.
                        sprites[loopIndex].startDelta = sprites[loopIndex].delta;
                    }
                    // order the named entries by place
                    for (loopIndex = 0; loopIndex < 4; ++loopIndex) {
                        tempValue = loopIndex;
                        if (getStringLength(sprites[loopIndex].name) >= 1) {
                            for (innerIndex = loopIndex + 1; innerIndex < 4; ++innerIndex) {
                                if (sprites[innerIndex].place != 0 && sprites[innerIndex].place < sprites[tempValue].place) {
                                    tempValue = innerIndex;
                                }
                            }
                            if (tempValue != loopIndex) {
                                cachedOffsets[23] = sprites[loopIndex].place;
                                sprites[loopIndex].place = sprites[tempValue].place;
                                sprites[tempValue].place = cachedOffsets[23];
                                cachedOffsets[23] = sprites[loopIndex].id;
                                sprites[loopIndex].id = sprites[tempValue].id;
                                sprites[tempValue].id = cachedOffsets[23];
                                cachedOffsets[23] = sprites[loopIndex].delta;
                                sprites[loopIndex].delta = sprites[tempValue].delta;
                                sprites[tempValue].delta = cachedOffsets[23];
                                this.canvasImage = copyArray(this.canvasImage, sprites[loopIndex].name);
                                sprites[loopIndex].name = copyArray(sprites[loopIndex].name, sprites[tempValue].name);
                                sprites[tempValue].name = copyArray(sprites[tempValue].name, this.canvasImage);
                                cachedOffsets[23] = sprites[loopIndex].score;
                                sprites[loopIndex].score = sprites[tempValue].score;
                                sprites[tempValue].score = cachedOffsets[23];
                            }
                        }
                    }
                }
                counters2[85] = 0;
                this.finishFrame();
                break;
            }
            case 9: {
                this.setCursor(12, 12);
                this.beginLoad();
                this.loadAbout();
                this.endLoad();
                break;
            }
            case 14: {
                this.stepCounter = 0;
                this.resetGame();
                this.canvasImage = copyArray(this.canvasImage, MainScreen.commandData[8]);
                this.refreshDisplay();
                this.buttonSet.message = copyArray(this.buttonSet.message, MainScreen.resourceData[0]);
                this.buttonSet.checksum = 15114;
                this.startIntro();
                this.updateProgress();
                return;
            }
            // Only mode 107 updates records and unlocks. It also saves progress at the end of the
            // state, so the new values persist.
            case 19: {
                switch (this.gameMode) {
                    case 100: {
                        this.finishFrame();
                        break;
                    }
                    case 101:
                    case 102: {
                        return;
                    }
                    case 105: {
                        this.startLevelView();
                        this.clearFrame();
                        break;
                    }
                    case 106: {
                        this.beginScroll();
                        this.setScrollOffset(50);
                        this.loadMaskData(0, 32);
                        this.setScrollOffset(100);
                        this.loadDialogs();
                        this.endScroll();
                        // flags2[5] is split into a column (value % 8) and a row (value / 8). For
                        // example, 19 gives column 3 and row 2. Its 6-bit save field allows 0-63,
                        // which is exactly an 8x8 grid.
                        counters2[75] = this.flags2[5] % 8;
                        counters2[74] = this.flags2[5] / 8;
                        this.iconId = 0;
                        this.finishFrame();
                        break;
                    }
                    case 107: {
                        this.currentScreen.count = -1;
                        // counters2[4 + levelType2 - 1] keeps the best bonusPoints for each
                        // levelType2 from 1 to 11. These are the 11 slots, counters2[4..14], that
                        // go into the saved record. levelType 10 never updates them.
                        if (counters2[4 + this.levelType2 - 1] < this.bonusPoints && this.levelType != 10) {
                            counters2[4 + this.levelType2 - 1] = this.bonusPoints;
                        }
                        counters2[79] = (counters2[78] = 0);
                        if ((this.cursor2.first & 0x2) == 0x2) {
                            this.checkAchievements();
                        }
                        if (this.cursor2.fifth >= 30) {
                            this.unlockFlag(9);
                        }
                        if (this.cursor2.fifth >= 50) {
                            this.unlockFlag(12);
                        }
                        counters2[16] = 0;
                        // For levelType 8 with counters2[58] equal to 5, the target is the table
                        // threshold for this level. In every other case the target is the previous
                        // value in counters2[17]. counters2[16] set to 1 marks that the target was
                        // beaten.
                        if ((this.levelType == 8 && counters2[58] == 5) ? (this.bonusPoints >= getByte(MainScreen.bitmapData[1], this.levelType2)) : (counters2[17] < this.bonusPoints)) {
                            counters2[16] = 1;
                        }
                        Label_4217: {
                            // An unlock is tried only for levelType2 from 1 to 10, and only while
                            // counters2[20] is 0. The bit to set is the bitmapData[3] entry that
                            // follows this level's own entry. It is set only once, and setting it
                            // also raises flag bit 4, which state 6 checks to place unit 15.
                            if (this.levelType2 >= 1 && this.levelType2 < 11 && counters2[20] == 0) {
                                this.tempValue = getByte(MainScreen.bitmapData[1], this.levelType2);
                                this.currentValue = 0;
                                if (this.bonusPoints >= this.tempValue) {
                                    this.currentValue = 1;
                                }
                                if (this.currentValue == 1) {
                                    for (loopIndex = 0; loopIndex < 10; ++loopIndex) {
                                        // If no entry matches, drawConfirmScreen keeps the value
                                        // it had before this scan.
                                        if (getByte(MainScreen.bitmapData[3], loopIndex) == this.levelType2 - 1) {
                                            this.drawConfirmScreen = loopIndex;
                                            break;
                                        }
                                    }
                                    if (this.drawConfirmScreen < 9) {
                                        this.drawConfirmScreen = getByte(MainScreen.bitmapData[3], this.drawConfirmScreen + 1);
                                        if ((this.flags2[4] >> this.drawConfirmScreen & 0x1) == 0x0) {
                                            this.flags2[4] |= 1 << this.drawConfirmScreen;
                                            this.actorAttrs[15] = this.drawConfirmScreen;
                                            this.flag |= 4;
                                            this.beginScroll();
                                            this.setScrollOffset(50);
                                            this.loadNpcAssets();
                                            this.setScrollOffset(100);
                                            this.endScroll();
                                        }
                                    }
                                    else {
                                        // When the match is at the last of the ten positions,
                                        // there is no following entry, so every bit is set
                                        // instead.
                                        this.flags2[4] = 65535;
                                    }
                                    counters2[3] = 0;
                                    for (loopIndex = 9; loopIndex >= 0; --loopIndex) {
                                        if ((this.flags2[4] >> getByte(MainScreen.bitmapData[3], loopIndex) & 0x1) == 0x1) {
                                            counters2[3] = loopIndex;
                                            break Label_4217;
                                        }
                                    }
                                }
                                else {
                                    counters2[16] = 0;
                                }
                            }
                        }
                        this.tempValue = this.computeScore();
                        // Gains are kept split across two fields: barWidth stays below 10000 and
                        // bonusA counts the whole 10000s. With barWidth 9500 and a gain of 12700,
                        // bonusA grows by 1 + 1 and barWidth ends at 2200, because 9500 + 12700 =
                        // 22200. Keeping barWidth under 10000 also keeps it inside its 16-bit save
                        // field.
                        counters2[78] = computeGain(0, this.bonusPoints - counters2[17]);
                        this.barWidth += counters2[78] % 10000;
                        this.bonusA += counters2[78] / 10000 + this.barWidth / 10000;
                        this.barWidth %= 10000;
                        this.currentValue = this.computeScore();
                        // Flag bit 2 is set only when computeScore rises from this result,
                        // compared against the value taken before the gain.
                        if (this.currentValue > this.tempValue) {
                            this.flag |= 2;
                        }
                        if (this.currentValue >= 6 && this.currentValue <= 10) {
                            this.unlockFlag(2);
                        }
                        if (this.currentValue == 10) {
                            this.unlockFlag(19);
                        }
                        if (this.currentValue >= 2) {
                            this.unlockFlag(5);
                        }
                        if (this.currentValue >= 9) {
                            this.unlockFlag(16);
                        }
                        if (this.currentValue >= 7) {
                            this.unlockFlag(13);
                        }
                        if (this.bonusPoints >= 32000) {
                            this.unlockFlag(8);
                        }
                        if (this.bonusA >= 1) {
                            this.unlockFlag(22);
                        }
                        this.playTrack(8);
                        this.velocityX = 10;
                        this.velocityX = 10;
                        this.stepCounter = 5;
                        this.saveProgress();
                        break;
                    }
                }
                break;
            }
        }
        this.refreshDisplay();
    }
    /**
     * This is a stack of at most 10 values, buffer[0..9]. count is the index of the top entry, and
     * -1 means empty. A push onto a full stack is dropped without notice.
     */
    private static final void pushValue(final int n) {
        if (currentScreen.count >= 9) {
            return;
        }
        ++currentScreen.count;
        currentScreen.buffer[currentScreen.count] = n;
    }
    
    /**
     * Popping an empty stack returns 24 and leaves count at -1.
     */
    private static final int popValue() {
        if (currentScreen.count < 0) {
            return 24;
        }
        --currentScreen.count;
        return currentScreen.buffer[currentScreen.count + 1];
    }
    
    private static final void resetProgress() {
        hitCount.panelType = 1;
        hitCount.panelIndex = 1;
        handleScreenKey = panelX[hitCount.panelIndex];
        flags2[5] = 0;
        flagCount.noteData = copyArray(flagCount.noteData, commandData[11]);
        flagCount.orderData = copyArray(flagCount.orderData, commandData[6]);
        counters2[3] = 0;
        bonusA = 0;
        barWidth = 0;
        for (loopIndex = 0; loopIndex < 11; ++loopIndex) {
            counters2[4 + loopIndex] = 0;
        }
        flags2[0] = 1;
        flags2[1] = 0;
        // This default has to fit the 12-bit flags2[4] field of the saved record.
        flags2[4] = 3073;
    }
    
    /**
     * Restores progress from the stored chunk. A missing chunk or a first byte other than 162
     * falls back to defaults, and those defaults are saved at once so the next start finds a valid
     * record.
     */
    private static final void loadSave() {
        readByteTable(columnMap, 16);
        int tempValue;
        if (!verifyChunk(1, 62)) {
            tempValue = 0;
        }
        else {
            copyRange(bitBuffer, columnMap, 16, 0);
            tempValue = 1;
        }
        MainScreen.tempValue = tempValue;
        if (MainScreen.tempValue == 0) {
            resetProgress();
            saveProgress();
            return;
        }
        if (readBits(0, 8, false) != 162) {
            resetProgress();
            saveProgress();
            return;
        }
        hitCount.panelType = readBits(9, 2, false);
        hitCount.panelIndex = readBits(11, 4, false);
        handleScreenKey = panelX[hitCount.panelIndex];
        flags2[0] = readBits(16, 16, false);
        flags2[1] = readBits(32, 16, false);
        flags2[5] = readBits(48, 6, false);
        flags2[4] = readBits(54, 12, false);
        // The buffers get one byte more than the stored characters: 9 for the 8 note bytes and 11
        // for the 10 order bytes.
        flagCount.noteData = resetBuffer(flagCount.noteData, 9);
        flagCount.orderData = resetBuffer(flagCount.orderData, 11);
        for (loopIndex = 0; loopIndex < 8; ++loopIndex) {
            setByte(flagCount.noteData, loopIndex, readBits(66 + 8 * loopIndex, 8, true));
        }
        for (loopIndex = 0; loopIndex < 10; ++loopIndex) {
            setByte(flagCount.orderData, loopIndex, readBits(130 + 8 * loopIndex, 8, true));
        }
        bonusA = readBits(210, 16, false);
        barWidth = readBits(226, 16, false);
        for (loopIndex = 0; loopIndex < 11; ++loopIndex) {
            counters2[4 + loopIndex] = readBits(242 + loopIndex * 16, 16, false);
        }
        counters2[3] = 0;
        // counters2[3] becomes the highest position in the bitmapData[3] order whose bit is set in
        // flags2[4], or 0 when none is set. The same scan runs again after an unlock in state 19.
        for (loopIndex = 9; loopIndex >= 0; --loopIndex) {
            if ((flags2[4] >> getByte(MainScreen.bitmapData[3], loopIndex) & 0x1) == 0x1) {
                counters2[3] = loopIndex;
                return;
            }
        }
    }
    
    /**
     * The record is a fixed bit layout that loadSave reads back at the same offsets: bits 0-7 hold
     * the marker 162, bit 8 is written as 1 but never read, bits 9-10 panelType, bits 11-14
     * panelIndex, bit 15 unused, then 16-bit flags2[0] and flags2[1], 6-bit flags2[5], 12-bit
     * flags2[4], 8 note bytes from bit 66, 10 order bytes from bit 130, 16-bit bonusA and
     * barWidth, and 11 sixteen-bit counters from bit 242 up to bit 417. Changing any width or
     * offset here needs the matching change in loadSave.
     */
    private static final void saveProgress() {
        writeBits(0, 8, 162, false);
        writeBits(8, 1, 1, false);
        writeBits(9, 2, hitCount.panelType, false);
        writeBits(11, 4, hitCount.panelIndex, false);
        writeBits(16, 16, flags2[0], false);
        writeBits(32, 16, flags2[1], false);
        writeBits(48, 6, flags2[5], false);
        writeBits(54, 12, flags2[4], false);
        for (loopIndex = 0; loopIndex < 8; ++loopIndex) {
            writeBits(66 + 8 * loopIndex, 8, (loopIndex < getStringLength(flagCount.noteData)) ? getByte(flagCount.noteData, loopIndex) : 0, true);
        }
        for (loopIndex = 0; loopIndex < 10; ++loopIndex) {
            writeBits(130 + 8 * loopIndex, 8, (loopIndex < getStringLength(flagCount.orderData)) ? getByte(flagCount.orderData, loopIndex) : 0, true);
        }
        writeBits(210, 16, bonusA, false);
        writeBits(226, 16, barWidth, false);
        for (loopIndex = 0; loopIndex < 11; ++loopIndex) {
            writeBits(242 + 16 * loopIndex, 16, counters2[4 + loopIndex], false);
        }
        unpackChunk();
    }
}
