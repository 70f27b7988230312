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
    public int deviceCode = -21;
    public int deviceVariant = -22;
    public int currentSound;
    public Player[] players = new Player[21];
    public static boolean soundEnabled = true;
    private static Display display;
    private static byte[][] strings = new byte[212][];
    private static int[] availableLanguages = new int[5];
    private static int selectedLanguage = -10;
    private static int languageCount = 0;
    private static String[] languageCodes = {"en", "de", "es", "it", "fr", "us"};
    private static String[] languageNames = {"English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais", "English"};
    private static int[] recordValues = new int[5];
    public static int modeTitle;
    public static int modePlay;
    public static int modeEnd;
    private static Random random;
    private static boolean started;
    private static Thread thread;
    private static long[] timerStart;
    private static long[] timerLength;
    private static boolean[] timerRunning;
    private static int frameCount;
    private static int[] keyBuffer;
    private static DataOutputStream output;
    private static boolean connected;
    private static int bytesSent;
    private static int bytesReceived;
    private static byte[] netBuffer;
    private static int[] byteTable;
    private static final int[] keyMap;
    private static Graphics bufferGraphics;
    private static int[] imageWidths;
    private static int offsetX;
    private static byte[][] charTable;
    private static int[] charWidths;
    private static byte[][] choiceTexts;
    private static byte[][] menuTexts;
    private static byte[] titleText;
    private static byte[][] helpTexts;
    private static int menuIndex;
    private static int menuFirst;
    private static int menuLast;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuResult;
    private static int menuTimer;
    private static Scene scene;
    private static Board board;
    private static Effect effect;
    private static Particle[] particles;
    private static int pauseTimer;
    private static byte[] nameBuffer;
    private static Tween tween;
    private static byte[] scoreText;
    private static int score;
    private static int level;
    private static int bonus;
    private static Clock clock;
    private static int clockValue;
    private static int[] digits;
    private static int combo;
    private static int maxCombo;
    private static int[] bonusTable;
    private static Animation animation;
    private static int[] animFrames;
    private static Camera camera;
    private static int[] rowValues;
    private static int[] columnValues;
    private static int stageX;
    private static int stageY;
    private static int stageWidth;
    private static int stageHeight;
    private static int stageTime;
    private static int stageGoal;
    private static int stageType;
    private static int stageCount;
    private static int stageStep;
    private static int stageState;
    private static byte[][] levelLayouts;
    private static int selectedItem;
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private static int dropX;
    private static int dropY;
    private static int moveCount;
    private static int moveLimit;
    private static int targetCount;
    private static int matchCount;
    private static int chainCount;
    private static int fallTimer;
    private static int hintTimer;
    private static int hintIndex;
    private static int shakeTimer;
    private static int flashTimer;
    private static int flashColor;
    private static int fadeLevel;
    private static int fadeStep;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int cellSize;
    private static int itemIndex;
    private static int popupTimer;
    private static int popupIndex;
    private static int starCount;
    private static int[] effectX;
    private static int[] itemStates;
    private static int[] unlockStates;
    private static int[] descriptionSeen;
    private static int[] objX;
    private static int[] objY;
    private static int[] objDestX;
    private static int[] objDestY;
    private static int[] objSpeedX;
    private static int[] objSpeedY;
    private static int[] objType;
    private static int[] objFlags;
    private static int[] objTarget;
    private static int[] objLayer;
    private static int[] objLife;
    private static int[] sparkY;
    private static int[] sparkSpeedX;
    private static int[] sparkSpeedY;
    private static int[] sparkLife;
    private static Layer layer;
    private static byte[][] mapTable;
    private static TextBox textBox;

    /**
     * Button labels and save data are loaded before the layout values are worked out, and the
     * layout is worked out before any state is entered.
     */
    private final void initGame() {
        this.menuFirst = identity(0);
        this.menuLast = identity(1);
        this.menuX = identity(2);
        this.menuY = identity(4);
        this.menuWidth = identity(5);
        this.menuHeight = identity(6);
        this.menuResult = identity(7);
        this.menuTimer = identity(8);
        this.stageX = this.stageX;
        this.stageY = this.stageY;

        this.fillClock(digits);
        this.seedRandom(digits[1] * 60 + digits[2]);
        // A count of -1 empties the value stack used by pushValue and popValue.
        this.clock.count = -1;
        this.scene.nameText = strcpy(this.scene.nameText, MainScreen.helpTexts[40]);
        this.loadSave();

        // All layout values follow from stageState. With stageY 208 and stageState 16, stageWidth
        // is 192 and stageStep is 192 / 16 - 3 = 9. stageType can go negative: a width of 176 gives (176
        // - 160) / 2 - 20 = -12.
        this.hintTimer = this.stageX / 2;
        this.hintIndex = this.stageY / 2;
        this.stageState   = this.computeRowHeight();
        this.selectedItem   = this.stageState / 2;
        this.stageWidth     = this.stageY - this.stageState;
        this.cursorX = this.stageWidth;
        this.stageStep     = this.stageWidth / this.stageState - 3;
        this.stageType        = (this.stageX - 160) / 2 - 20;
        this.stageCount  = 0;
        this.stageGoal = this.stageCount + this.stageState / 4;
        this.stageHeight  = this.stageType + 10;
        this.stageTime       = this.stageGoal + this.stageState + this.stageState / 2;
        this.pauseTimer    = this.hintIndex;
        this.tween.mode = 2;
        // The 17 key and value pairs are read from mapTable[42] and mapTable[43] at the same
        // index, so both tables need at least 17 entries.
        for (score = 0; score < 17; ++score) {
            this.textBox.keys[score] = getUnsignedByte(MainScreen.mapTable[42], score);
            this.textBox.values[score] = getUnsignedByte(MainScreen.mapTable[43], score);
        }
        this.descriptionSeen[83] = 0;
        
        this.clearStageReady();
        this.loadAllData();
        this.loadPalette();
        this.setStageReady();
        int changeState;
        // The game starts at state 6 instead of 1 only when digits[0] is 16, digits[1] is
        // 44 and unlockFlag(15) returns 1.
        if (digits[0] == 16 && digits[1] == 44) {
            this.itemStates[3] = (this.itemStates[2] = 0);
            if (this.unlockFlag(15) == 1) {
                this.clock.head = 1;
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
        this.maxCombo = gameMode;
        if (this.maxCombo == 103) {
            this.clearStageReady();
            this.loadGameIntro();
            this.setStageReady();
        }
        this.changeState(19);
    }
    
    /**
     * Entering a state resets clockValue and picks the soft-key labels before any per-state setup
     * runs. The label branches are tested in order, and the first one that matches wins.
     */
    private final void changeState(final int currentState) {
        this.combo = currentState;
        this.clockValue = 0;
        int leftButton;
        int rightButton;
        if (this.combo == 19 && this.maxCombo == 106) {
            leftButton = this.menuTimer;
            rightButton = this.menuLast;
        }
        else if (this.combo == 8) {
            leftButton = this.menuResult;
            rightButton = this.menuLast;
        }
        else if (this.combo == 19 && this.maxCombo == 100 && this.cursorY == 4) {
            leftButton = this.menuFirst;
            rightButton = this.menuLast;
        }
        else if (this.combo == 4) {
            leftButton = this.menuFirst;
            rightButton = this.menuHeight;
        }
        else if (this.combo == 5 || (this.combo == 19 && this.maxCombo == 105) || this.combo == 10 || this.combo == 11 || this.combo == 13 || this.combo == 12) {
            leftButton = this.menuHeight;
            rightButton = this.menuLast;
        }
        else if (this.combo == 7 || this.combo == 9 || (this.combo == 19 && ((this.maxCombo == 100 && this.cursorY == 4) || this.maxCombo == 106))) {
            leftButton = this.menuHeight;
            rightButton = this.menuLast;
        }
        else if (this.combo == 19 && this.maxCombo == 100 && this.cursorY != 4 && this.cursorY != 12) {
            leftButton = this.menuX;
            rightButton = this.menuHeight;
        }
        else if (this.combo == 21 || this.combo == 20) {
            leftButton = this.menuY;
            rightButton = this.menuWidth;
        }
        else {
            leftButton = this.menuHeight;
            rightButton = this.menuHeight;
        }
        this.setPageRange(leftButton, rightButton);
        // Most cases end by falling through to refreshDisplay below. Cases that return early skip
        // it: state 14, modes 101 and 102, and the redirect in state 17.
        switch (this.combo) {
            case 1: {
                this.clearStageReady();
                this.loadLogo();
                this.setStageReady();
                this.startTimerA(1000, 0);
                break;
            }
            case 2: {
                this.tween.maxWidth = 150;
                this.wrapTextLines();
                this.setCursor((((unlockStates[21] == 0) ? 1 : 0) != 0) ? 2 : 12, 12);
                finishFrame();
                break;
            }
            case 3: {
                this.playTrack(0);
                this.scrollY = 0;
                this.scrollX = 0;
                this.fadeStep = 0;
                this.fadeLevel = 0;
                // The boxes are built only on screens wider than 150. sparkSpeedX is measured against
                // stageY, so it acts as the top edge and sparkLife as the height. With
                // stageY 220, box 0 spans from 116 to 205 (height 89), box 2 starts at 134,
                // and box 3 starts at 160 and fits because 160 < 205.
                if (this.stageX > 150) {
                    this.sparkY[0] = 0;
                    this.sparkSpeedX[0] = this.hintIndex + 6;
                    this.sparkSpeedY[0] = 30;
                    this.sparkLife[0] = this.stageY - 15 - this.sparkSpeedX[0];
                    this.sparkY[1] = this.hintTimer + 70;
                    this.sparkSpeedX[1] = this.stageY - 45;
                    this.sparkSpeedY[1] = 30;
                    this.sparkLife[1] = this.stageY - 15 - this.sparkSpeedX[1];
                    this.sparkY[2] = this.sparkY[0];
                    this.sparkSpeedX[2] = this.sparkSpeedX[0] + 18;
                    this.sparkSpeedY[2] = 10;
                    this.sparkLife[2] = 16;
                    this.cellSize = 3;
                    if (this.sparkSpeedX[2] + this.sparkLife[2] + 10 < this.stageY - 15) {
                        this.sparkY[3] = this.sparkY[2];
                        this.sparkSpeedX[3] = this.sparkSpeedX[2] + this.sparkLife[2] + 10;
                        this.sparkSpeedY[3] = 9;
                        this.sparkLife[3] = 10;
                        ++this.cellSize;
                    }
                    // Four 4x4 cells go in a 2x2 grid inside box 1, offset by 2 and 10 in each
                    // direction. cellSize ends at 7, or at 8 when box 3 fits, so the box arrays
                    // need that many slots.
                    for (score = 0; score < 4; ++score) {
                        this.sparkY[this.cellSize] = this.sparkY[1] + 2 + 8 * (score % 2);
                        this.sparkSpeedX[this.cellSize] = this.sparkSpeedX[1] + 2 + 8 * (score / 2);
                        this.sparkSpeedY[this.cellSize] = (this.sparkLife[this.cellSize] = 4);
                        ++this.cellSize;
                    }
                }
                this.objDestX[0] = this.stageX;
                this.objDestY[0] = this.stageY - 22;
                this.objTarget[0] = 0;
                this.objDestX[1] = this.stageX;
                this.objDestY[1] = this.hintIndex - 75;
                this.objDestX[2] = this.hintTimer;
                this.objDestY[2] = this.hintIndex + 30;
                this.objDestX[3] = this.stageX - 45;
                this.objDestY[3] = this.hintIndex - 30;
                this.objDestX[4] = 45;
                this.objDestY[4] = 7;
                this.objDestX[5] = this.stageX;
                this.objDestY[5] = this.hintIndex + 60;
                this.clearStageReady();
                this.preloadLogo();
                this.loadTitle();
                this.setStageReady();
                finishFrame();
                break;
            }
            case 4: {
                this.objFlags[0] = 0;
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
                if ((this.fallTimer & 0x4) == 0x4) {
                    this.objX[15] = 3;
                    this.objLife[15] = 0;
                    this.objDestX[15] = this.hintTimer;
                    this.objDestY[15] = this.hintIndex + 14;
                    this.objTarget[15] = 0;
                    this.flashColor = (this.flashTimer = 0);
                }
                finishFrame();
                break;
            }
            case 17: {
                // With effect.value at 0, this state hands over to state 2, set to come back to
                // 19 at index 100. The return matters because the nested changeState has already
                // refreshed the display.
                if (this.effect.value == 0) {
                    this.clock.size = 19;
                    this.clock.index = 100;
                    this.scoreText = strcpy(this.scoreText, MainScreen.helpTexts[10]);
                    unlockStates[21] = 0;
                    this.changeState(2);
                    return;
                }
                this.clearStageReady();
                this.loadMenuRank();
                this.setStageReady();
                for (score = 0; score < 5; ++score) {
                    this.particles[score].score = 0;
                    this.particles[score].rank = 0;
                }
                animFrames[10] = 0;
                this.setCursor(2, 12);
                this.camera.centerIcon = 9;
                finishFrame();
                break;
            }
            case 10: {
                animFrames[7] = 0;
                break;
            }
            case 11:
            case 12:
            case 13: {
                animFrames[7] = 0;
                this.setCursor(12, 12);
                break;
            }
            case 7: {
                this.setCursor(12, 4);
                this.tween.maxWidth = 160;
                animFrames[3] = 0;
                animFrames[4] = 0;
                this.scoreText = strcpy(this.scoreText, MainScreen.menuTexts[animFrames[3]]);
                this.wrapTextLines();
                this.initBattle();
                break;
            }
            case 8: {
                this.setCursor(3, 4);
                this.camera.centerIcon = 8;
                finishFrame();
                break;
            }
            case 15: {
                this.clock.size = this.scene.targetState;
                this.clock.index = 100;
                this.scoreText = strcpy(this.scoreText, MainScreen.helpTexts[9]);
                unlockStates[21] = 0;
                this.changeState(2);
                break;
            }
            case 16: {
                this.clearStageReady();
                this.loadMenuRank();
                this.setStageReady();
                animFrames[9] = 0;
                this.setCursor(2, 12);
                this.finishFrame();
                break;
            }
            case 18: {
                this.beginScroll();
                this.loadRankingData();
                this.loadMenuRank();
                this.endScroll();
                animFrames[10] = 0;
                descriptionSeen[23] = 1;
                this.setCursor(2, 12);
                this.camera.centerIcon = 10;
                if (descriptionSeen[85] == 1) {
                    // rotate the scores by one slot
                    itemIndex = particles[0].score;
                    for (score = 0; score < 4; ++score) {
                        particles[score].score = particles[score + 1].score;
                    }
                    particles[4].score = itemIndex;
                    for (score = 0; score < 5; ++score) {
                        effectX[score] = score;
                    }
                    // sort by score, ties broken by the secondary score
                    for (score = 0; score < 5; ++score) {
                        itemIndex = score;
                        for (level = score + 1; level < 5; ++level) {
                            if (particles[level].score > particles[itemIndex].score
                                    || particles[level].score == particles[itemIndex].score && objY[level == 4 ? 0 : level + 1] > objY[itemIndex == 4 ? 0 : itemIndex + 1]) {
                                itemIndex = level;
                            }
                        }
                        unlockStates[23] = particles[score].score;
                        particles[score].score = particles[itemIndex].score;
                        particles[itemIndex].score = unlockStates[23];
                        unlockStates[23] = effectX[score];
                        effectX[score] = effectX[itemIndex];
                        effectX[itemIndex] = unlockStates[23];
                    }
                    // assign places in sorted order
                    itemIndex = 1;
                    for (score = 0; score < 5; ++score) {
                        if (score > 0 && particles[effectX[score]].place == particles[effectX[score - 1]].place
                                && objY[effectX[score] + 1] == objY[effectX[score - 1] + 1]) {
                            particles[effectX[score]].place = particles[effectX[score - 1]].place;
                        }
                        else {
                            particles[effectX[score]].place = itemIndex;
                        }
                        particles[effectX[score]].state = 0;
                        if (effectX[score] < 4 && strlen(particles[effectX[score]].name) < 1) {
                            particles[effectX[score]].place = 0;
                        }
                        else {
                            ++itemIndex;
                        }
                    }
                    // itemIndex is the last place, effect.value + 1. The leader gets +itemIndex
                    // and the last place gets -itemIndex. With 4 places, place 2 gets +2 and place
                    // 3 gets -2. With 5 places, place 2 gets +2, place 4 gets -2 and place 3 gets
                    // 0.
                    itemIndex = this.effect.value + 1;
                    for (score = 0; score < 5; ++score) {
                        if (particles[score].place == 1) {
                            particles[score].delta = itemIndex;
                        }
                        else if (particles[score].place == itemIndex) {
                            particles[score].delta = -itemIndex;
                        }
                        else if (itemIndex == 4) {
                            particles[score].delta = (itemIndex >> 1) * (particles[score].place % 2 == 0 ? 1 : -1);
                        }
                        else if (itemIndex == 5 && particles[score].place % 2 == 0) {
                            particles[score].delta = (itemIndex >> 1) * (particles[score].place / 2 == 1 ? 1 : -1);
                        }
                        else {
                            particles[score].delta = 0;
                        }
                        // startDelta keeps the first delta after delta is moved or changed.
                        particles[score].startDelta = particles[score].delta;
                    }
                    // order the named entries by place
                    for (score = 0; score < 4; ++score) {
                        itemIndex = score;
                        if (strlen(particles[score].name) >= 1) {
                            for (level = score + 1; level < 4; ++level) {
                                if (particles[level].place != 0 && particles[level].place < particles[itemIndex].place) {
                                    itemIndex = level;
                                }
                            }
                            if (itemIndex != score) {
                                unlockStates[23] = particles[score].place;
                                particles[score].place = particles[itemIndex].place;
                                particles[itemIndex].place = unlockStates[23];
                                unlockStates[23] = particles[score].id;
                                particles[score].id = particles[itemIndex].id;
                                particles[itemIndex].id = unlockStates[23];
                                unlockStates[23] = particles[score].delta;
                                particles[score].delta = particles[itemIndex].delta;
                                particles[itemIndex].delta = unlockStates[23];
                                this.nameBuffer = strcpy(this.nameBuffer, particles[score].name);
                                particles[score].name = strcpy(particles[score].name, particles[itemIndex].name);
                                particles[itemIndex].name = strcpy(particles[itemIndex].name, this.nameBuffer);
                                unlockStates[23] = particles[score].score;
                                particles[score].score = particles[itemIndex].score;
                                particles[itemIndex].score = unlockStates[23];
                            }
                        }
                    }
                }
                descriptionSeen[85] = 0;
                this.finishFrame();
                break;
            }
            case 9: {
                this.setCursor(12, 12);
                this.clearStageReady();
                this.loadAbout();
                this.setStageReady();
                break;
            }
            case 14: {
                this.matchCount = 0;
                this.resetGame();
                this.nameBuffer = strcpy(this.nameBuffer, MainScreen.helpTexts[8]);
                this.refreshDisplay();
                this.scene.host = strcpy(this.scene.host, MainScreen.strings[0]);
                this.scene.port = 15114;
                this.startIntro();
                this.updateProgress();
                return;
            }
            // Only mode 107 updates records and unlocks. It also saves progress at the end of the
            // state, so the new values persist.
            case 19: {
                switch (this.maxCombo) {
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
                        this.loadDressingData();
                        this.endScroll();
                        // itemStates[5] is split into a column (value % 8) and a row (value / 8). For
                        // example, 19 gives column 3 and row 2. Its 6-bit save field allows 0-63,
                        // which is exactly an 8x8 grid.
                        descriptionSeen[75] = this.itemStates[5] % 8;
                        descriptionSeen[74] = this.itemStates[5] / 8;
                        this.starCount = 0;
                        this.finishFrame();
                        break;
                    }
                    case 107: {
                        this.clock.count = -1;
                        // descriptionSeen[4 + cursorFrame - 1] keeps the best dropX for each
                        // cursorFrame from 1 to 11. These are the 11 slots, descriptionSeen[4..14], that
                        // go into the saved record. cursorY 10 never updates them.
                        if (descriptionSeen[4 + this.cursorFrame - 1] < this.dropX && this.cursorY != 10) {
                            descriptionSeen[4 + this.cursorFrame - 1] = this.dropX;
                        }
                        descriptionSeen[79] = (descriptionSeen[78] = 0);
                        if ((this.layer.first & 0x2) == 0x2) {
                            this.checkAchievements();
                        }
                        if (this.layer.fifth >= 30) {
                            this.unlockFlag(9);
                        }
                        if (this.layer.fifth >= 50) {
                            this.unlockFlag(12);
                        }
                        descriptionSeen[16] = 0;
                        // For cursorY 8 with descriptionSeen[58] equal to 5, the target is the table
                        // threshold for this level. In every other case the target is the previous
                        // value in descriptionSeen[17]. descriptionSeen[16] set to 1 marks that the target was
                        // beaten.
                        if ((this.cursorY == 8 && descriptionSeen[58] == 5) ? (this.dropX >= getUnsignedByte(MainScreen.mapTable[1], this.cursorFrame)) : (descriptionSeen[17] < this.dropX)) {
                            descriptionSeen[16] = 1;
                        }
                        Label_4217: {
                            // An unlock is tried only for cursorFrame from 1 to 10, and only while
                            // descriptionSeen[20] is 0. The bit to set is the mapTable[3] entry that
                            // follows this level's own entry. It is set only once, and setting it
                            // also raises fallTimer bit 4, which state 6 checks to place unit 15.
                            if (this.cursorFrame >= 1 && this.cursorFrame < 11 && descriptionSeen[20] == 0) {
                                this.itemIndex = getUnsignedByte(MainScreen.mapTable[1], this.cursorFrame);
                                this.popupTimer = 0;
                                if (this.dropX >= this.itemIndex) {
                                    this.popupTimer = 1;
                                }
                                if (this.popupTimer == 1) {
                                    for (score = 0; score < 10; ++score) {
                                        // If no entry matches, popupIndex keeps the value
                                        // it had before this scan.
                                        if (getUnsignedByte(MainScreen.mapTable[3], score) == this.cursorFrame - 1) {
                                            this.popupIndex = score;
                                            break;
                                        }
                                    }
                                    if (this.popupIndex < 9) {
                                        this.popupIndex = getUnsignedByte(MainScreen.mapTable[3], this.popupIndex + 1);
                                        if ((this.itemStates[4] >> this.popupIndex & 0x1) == 0x0) {
                                            this.itemStates[4] |= 1 << this.popupIndex;
                                            this.objLayer[15] = this.popupIndex;
                                            this.fallTimer |= 4;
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
                                        this.itemStates[4] = 65535;
                                    }
                                    descriptionSeen[3] = 0;
                                    for (score = 9; score >= 0; --score) {
                                        if ((this.itemStates[4] >> getUnsignedByte(MainScreen.mapTable[3], score) & 0x1) == 0x1) {
                                            descriptionSeen[3] = score;
                                            break Label_4217;
                                        }
                                    }
                                }
                                else {
                                    descriptionSeen[16] = 0;
                                }
                            }
                        }
                        this.itemIndex = this.computeScore();
                        // Gains are kept split across two fields: moveLimit stays below 10000 and
                        // moveCount counts the whole 10000s. With moveLimit 9500 and a gain of 12700,
                        // moveCount grows by 1 + 1 and moveLimit ends at 2200, because 9500 + 12700 =
                        // 22200. Keeping moveLimit under 10000 also keeps it inside its 16-bit save
                        // field.
                        descriptionSeen[78] = maxInt(0, this.dropX - descriptionSeen[17]);
                        this.moveLimit += descriptionSeen[78] % 10000;
                        this.moveCount += descriptionSeen[78] / 10000 + this.moveLimit / 10000;
                        this.moveLimit %= 10000;
                        this.popupTimer = this.computeScore();
                        // Flag bit 2 is set only when computeScore rises from this result,
                        // compared against the value taken before the gain.
                        if (this.popupTimer > this.itemIndex) {
                            this.fallTimer |= 2;
                        }
                        if (this.popupTimer >= 6 && this.popupTimer <= 10) {
                            this.unlockFlag(2);
                        }
                        if (this.popupTimer == 10) {
                            this.unlockFlag(19);
                        }
                        if (this.popupTimer >= 2) {
                            this.unlockFlag(5);
                        }
                        if (this.popupTimer >= 9) {
                            this.unlockFlag(16);
                        }
                        if (this.popupTimer >= 7) {
                            this.unlockFlag(13);
                        }
                        if (this.dropX >= 32000) {
                            this.unlockFlag(8);
                        }
                        if (this.moveCount >= 1) {
                            this.unlockFlag(22);
                        }
                        this.playTrack(8);
                        this.scrollX = 10;
                        this.scrollX = 10;
                        this.matchCount = 5;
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
        if (clock.count >= 9) {
            return;
        }
        ++clock.count;
        clock.buffer[clock.count] = n;
    }
    
    /**
     * Popping an empty stack returns 24 and leaves count at -1.
     */
    private static final int popValue() {
        if (clock.count < 0) {
            return 24;
        }
        --clock.count;
        return clock.buffer[clock.count + 1];
    }
    
    private static final void resetProgress() {
        animation.enabled = 1;
        animation.level = 1;
        shakeTimer = bonusTable[animation.level];
        itemStates[5] = 0;
        board.name = strcpy(board.name, helpTexts[11]);
        board.userId = strcpy(board.userId, helpTexts[6]);
        descriptionSeen[3] = 0;
        moveCount = 0;
        moveLimit = 0;
        for (score = 0; score < 11; ++score) {
            descriptionSeen[4 + score] = 0;
        }
        itemStates[0] = 1;
        itemStates[1] = 0;
        // This default has to fit the 12-bit itemStates[4] field of the saved record.
        itemStates[4] = 3073;
    }
    
    /**
     * Restores progress from the stored chunk. A missing chunk or a first byte other than 162
     * falls back to defaults, and those defaults are saved at once so the next start finds a valid
     * record.
     */
    private static final void loadSave() {
        readRecord(columnValues, 16);
        int tempValue;
        if (!verifyChunk(1, 62)) {
            tempValue = 0;
        }
        else {
            applyOpArray(rowValues, columnValues, 16, 0);
            tempValue = 1;
        }
        MainScreen.itemIndex = tempValue;
        if (MainScreen.itemIndex == 0) {
            resetProgress();
            saveProgress();
            return;
        }
        if (readBits(0, 8, false) != 162) {
            resetProgress();
            saveProgress();
            return;
        }
        animation.enabled = readBits(9, 2, false);
        animation.level = readBits(11, 4, false);
        shakeTimer = bonusTable[animation.level];
        itemStates[0] = readBits(16, 16, false);
        itemStates[1] = readBits(32, 16, false);
        itemStates[5] = readBits(48, 6, false);
        itemStates[4] = readBits(54, 12, false);
        // The buffers get one byte more than the stored characters: 9 for the 8 note bytes and 11
        // for the 10 order bytes.
        board.name = clearString(board.name, 9);
        board.userId = clearString(board.userId, 11);
        for (score = 0; score < 8; ++score) {
            setChar(board.name, score, readBits(66 + 8 * score, 8, true));
        }
        for (score = 0; score < 10; ++score) {
            setChar(board.userId, score, readBits(130 + 8 * score, 8, true));
        }
        moveCount = readBits(210, 16, false);
        moveLimit = readBits(226, 16, false);
        for (score = 0; score < 11; ++score) {
            descriptionSeen[4 + score] = readBits(242 + score * 16, 16, false);
        }
        descriptionSeen[3] = 0;
        // descriptionSeen[3] becomes the highest position in the mapTable[3] order whose bit is set in
        // itemStates[4], or 0 when none is set. The same scan runs again after an unlock in state 19.
        for (score = 9; score >= 0; --score) {
            if ((itemStates[4] >> getUnsignedByte(MainScreen.mapTable[3], score) & 0x1) == 0x1) {
                descriptionSeen[3] = score;
                return;
            }
        }
    }
    
    /**
     * The record is a fixed bit layout that loadSave reads back at the same offsets: bits 0-7 hold
     * the marker 162, bit 8 is written as 1 but never read, bits 9-10 panelType, bits 11-14
     * panelIndex, bit 15 unused, then 16-bit itemStates[0] and itemStates[1], 6-bit itemStates[5], 12-bit
     * itemStates[4], 8 note bytes from bit 66, 10 order bytes from bit 130, 16-bit moveCount and
     * moveLimit, and 11 sixteen-bit counters from bit 242 up to bit 417. Changing any width or
     * offset here needs the matching change in loadSave.
     */
    private static final void saveProgress() {
        writeBits(0, 8, 162, false);
        writeBits(8, 1, 1, false);
        writeBits(9, 2, animation.enabled, false);
        writeBits(11, 4, animation.level, false);
        writeBits(16, 16, itemStates[0], false);
        writeBits(32, 16, itemStates[1], false);
        writeBits(48, 6, itemStates[5], false);
        writeBits(54, 12, itemStates[4], false);
        for (score = 0; score < 8; ++score) {
            writeBits(66 + 8 * score, 8, (score < strlen(board.name)) ? getUnsignedByte(board.name, score) : 0, true);
        }
        for (score = 0; score < 10; ++score) {
            writeBits(130 + 8 * score, 8, (score < strlen(board.userId)) ? getUnsignedByte(board.userId, score) : 0, true);
        }
        writeBits(210, 16, moveCount, false);
        writeBits(226, 16, moveLimit, false);
        for (score = 0; score < 11; ++score) {
            writeBits(242 + 16 * score, 16, descriptionSeen[4 + score], false);
        }
        unpackChunk();
    }
}
