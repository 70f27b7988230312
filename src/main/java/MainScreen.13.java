import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class MainScreen extends Canvas implements Runnable
{
    public int deviceCode=-21;
    public int deviceVariant=-22;
    public int currentSound;
    public Player[] players=new Player[21];
    private static Midlet midlet;
    private static int[] initTable;
    private static DataInputStream input;
    private static int[] availableLanguages;
    private static int selectedLanguage;
    private static int languageCount;
    private static String[] languageCodes;
    public static int modeTitle;
    public static int modePlay;
    public static int modeEnd;
    private static byte[][] helpTexts;
    private static byte[] nameBuffer;
    private static Tween tween;
    private static byte[][] lineTexts;
    private static byte[] scoreText;
    private static int score;
    private static int lives;
    private static int level;
    private static int bonus;
    private static int highScore;
    private static int maxCombo;
    private static int[] animFrames;
    private static Keypad keypad;
    private static int[] mixTable;
    private static int stageX;
    private static int stageY;
    private static int stageWidth;
    private static int stageType;
    private static int stageCount;
    private static int stageState;
    private static byte[][] levelLayouts;
    private static byte[][] levelSettings;
    private static byte[][] descriptionTexts;
    private static byte[][] itemNames;
    private static int selectedItem;
    private static int cursorY;
    private static int cursorFrame;
    private static int dragX;
    private static int dragY;
    private static int fallSpeed;
    private static int hintTimer;
    private static int hintIndex;
    private static int flashTimer;
    private static int flashColor;
    private static int fadeLevel;
    private static int fadeStep;
    private static int scrollX;
    private static int scrollY;
    private static int gridLeft;
    private static int gridTop;
    private static int itemIndex;
    private static int popupTimer;
    private static int popupIndex;
    private static int bonusTimer;
    private static int bonusValue;
    private static int timeLeft;
    private static int timeLimit;
    private static int starCount;
    private static int stageIndex;
    private static int[] effectY;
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
    private static int[] objState;
    private static int[] objTimer;
    private static int[] objFrame;
    private static int[] objFlags;
    private static int[] objValue;
    private static int[] objTarget;
    private static int[] objLayer;
    private static int[] objLife;
    private static int[] trailX;
    private static int[] trailY;
    private static int[] trailLife;
    private static int[] sparkY;
    private static int[] sparkSpeedX;
    private static int[] sparkSpeedY;
    private static int[] sparkLife;
    private static Layer layer;
    private static byte[][] patternTable;
    private static int[] pathX;
    private static int[] pathY;
    private static byte[][] mapTable;
    private static byte[] sizeTable;
    
    static {
        MainScreen.availableLanguages = new int[5];
        MainScreen.selectedLanguage = -10;
        MainScreen.languageCount = 0;
        MainScreen.languageCodes = new String[] { "en", "de", "es", "it", "fr", "us" };
    }
    
    // x == -1 takes the position from box y, x == -2 keeps the current position
    private static final void setUnitSlot(int slot, final int type, final int x, final int y) {
        // slot == -1: search a free slot for this type
        if (slot == -1) {
            if (type != -1) {
                // In cursorY 1 and 2 each type owns a pair of slots: type 0 uses 1..2, type -2
                // uses 3..4, type 5 uses 5..6. A slot is free when its objX is 7. If both are
                // taken, nothing is spawned.
                if (MainScreen.cursorY == 1 || MainScreen.cursorY == 2) {
                    if (type == 0) {
                        slot = 1;
                    }
                    else if (type == -2) {
                        slot = 3;
                    }
                    else if (type == 5) {
                        slot = 5;
                    }
                    MainScreen.level = slot;
                    while (MainScreen.level < slot + 2 && MainScreen.objX[MainScreen.level] != 7) {
                        ++MainScreen.level;
                    }
                    if (MainScreen.level == slot + 2) {
                        return;
                    }
                }
                else {
                    // Searching starts at 1, so slot 0 is only ever set by an explicit slot
                    // argument.
                    MainScreen.level = 1;
                    while (MainScreen.level < MainScreen.gridTop && MainScreen.objX[MainScreen.level] != 7) {
                        ++MainScreen.level;
                    }
                }
            }
            else {
                // Boss slots are taken while trailLife is 1, and only the first dragY entries
                // are searched.
                MainScreen.level = 0;
                while (MainScreen.level < MainScreen.dragY && MainScreen.trailLife[MainScreen.level] == 1) {
                    ++MainScreen.level;
                }
            }
            if (MainScreen.level == MainScreen.gridTop) {
                return;
            }
            slot = MainScreen.level;
        }
        if (type == -1) {
            if (x == -1) {
                // Centres the boss on box y horizontally, using half of sparkSpeedY[y], and places it
                // 15 above the box's lower edge. Example: sparkY 40, sparkSpeedY 30 gives x = 55.
                MainScreen.trailX[slot] = MainScreen.sparkY[y] + (MainScreen.sparkSpeedY[y] >> 1);
                MainScreen.trailY[slot] = MainScreen.sparkSpeedX[y] + MainScreen.sparkLife[y] - 15;
            }
            else if (x != -2) {
                MainScreen.trailX[slot] = x;
                MainScreen.trailY[slot] = y;
            }
            MainScreen.trailLife[slot] = 1;
        }
        else {
            // Type 2 ignores x and y; its position is derived from the existing objDestX and objDestY in
            // case 2.
            if (type != 2) {
                if (x == -1) {
                    MainScreen.objDestX[slot] = MainScreen.sparkY[y] + (MainScreen.sparkSpeedY[y] >> 1);
                    MainScreen.objDestY[slot] = MainScreen.sparkSpeedX[y] + MainScreen.sparkLife[y];
                }
                else if (x != -2) {
                    MainScreen.objDestX[slot] = x;
                    MainScreen.objDestY[slot] = y;
                }
            }
            switch (type) {
                case -2: {
                    MainScreen.objX[slot] = 6;
                    MainScreen.objY[slot] = 1;
                    MainScreen.objType[slot] = (MainScreen.objState[slot] = 3);
                    MainScreen.objTimer[slot] = 0;
                    break;
                }
                case 0: {
                    MainScreen.objX[slot] = type;
                    // Reads bits 12..15 of the slot's previous objLife, so this must run
                    // before anything rewrites objLife for this slot. Nibble 3 gives 3 * 50 +
                    // 50 = 200; the range is 50..800.
                    MainScreen.objY[slot] = (MainScreen.objLife[slot] >> 12 & 0xF) * 50 + 50;
                    if (MainScreen.cursorFrame == 4) {
                        MainScreen.objY[slot] = 1;
                    }
                    if (MainScreen.cursorY == 10) {
                        if (slot == 0) {
                            MainScreen.descriptionSeen[60] = 0;
                        }
                        MainScreen.objY[slot] = 100;
                    }
                    MainScreen.objType[slot] = 22;
                    MainScreen.objState[slot] = 21;
                    // A box-placed type 0 skips the random level-data position and the bonus roll.
                    if (x == -1) {
                        if (MainScreen.cursorY == 1) {
                            MainScreen.objLife[slot] |= 1;
                            setSpriteFrame(slot, 0);
                        }
                        setUnitState(slot, 0);
                        break;
                    }
                    // Layout of levelSettings[dragX]: byte 0 holds the count n, bytes 1..n the
                    // tile columns and bytes n+1..2n the matching tile rows. objFrame holds n only
                    // until it is set to 2 below.
                    MainScreen.objFrame[slot] = getUnsignedByte(MainScreen.levelSettings[MainScreen.dragX], 0);
                    MainScreen.level = randomInRange(0, MainScreen.objFrame[slot]);
                    MainScreen.objDestX[slot] = getUnsignedByte(MainScreen.levelSettings[MainScreen.dragX], 1 + MainScreen.level) * 16;
                    // Tile rows in levelSettings are counted from the stage's top row, so byte 2 of
                    // levelLayouts[dragX] is subtracted and one row added before scaling.
                    // Example: row byte 10, top row 4 gives (10 - 4 + 1) * 16 = 112.
                    MainScreen.objDestY[slot] = (getUnsignedByte(MainScreen.levelSettings[MainScreen.dragX], 1 + MainScreen.objFrame[slot] + MainScreen.level) - getUnsignedByte(MainScreen.levelLayouts[MainScreen.dragX], 2) + 1) * 16;
                    MainScreen.objX[slot] = 0;
                    setUnitState(slot, 23);
                    MainScreen.objFrame[slot] = 2;
                    // randomInRange runs only when bit 0x4 of layer.first is set, because of
                    // short-circuit evaluation. A nonzero layer.second means a slot already
                    // holds the pick, and no second one is made.
                    if ((MainScreen.layer.first & 0x4) == 0x4 && randomInRange(0, 100) < 5 && MainScreen.layer.second == 0) {
                        // For cursorFrame values other than 6, 5, 3 and 2, layer.third keeps its
                        // previous value.
                        if (MainScreen.cursorFrame == 6) {
                            MainScreen.layer.third = 1;
                        }
                        else if (MainScreen.cursorFrame == 5) {
                            MainScreen.layer.third = 17;
                        }
                        else if (MainScreen.cursorFrame == 3) {
                            MainScreen.layer.third = 23;
                        }
                        else if (MainScreen.cursorFrame == 2) {
                            MainScreen.layer.third = 11;
                        }
                        MainScreen.layer.second = slot;
                        int available = 1;
                        // layer.third indexes a 32-bit set split into 16-bit halves: 0..15 in
                        // itemStates[0] and itemStates[2], 16..31 in itemStates[1] and itemStates[3]. Example: 23
                        // tests bit 7 of itemStates[1] and itemStates[3]. Values of 32 and up always count
                        // as available.
                        if (MainScreen.layer.third < 16) {
                            if ((MainScreen.itemStates[0] & 1 << MainScreen.layer.third) != 0x0 || (MainScreen.itemStates[2] & 1 << MainScreen.layer.third) != 0x0) {
                                available = 0;
                            }
                        }
                        else if (MainScreen.layer.third < 32 && ((MainScreen.itemStates[1] & 1 << MainScreen.layer.third - 16) != 0x0 || (MainScreen.itemStates[3] & 1 << MainScreen.layer.third - 16) != 0x0)) {
                            available = 0;
                        }
                        // If either flag word already has the bit, the pick is dropped by clearing
                        // layer.second, so another spawn can try again.
                        if (available == 0) {
                            MainScreen.layer.second = 0;
                        }
                    }
                    break;
                }
                case 2: {
                    // Type 2 keeps the old objX in objLayer before overwriting it, and
                    // converts the stored position by the current anchor, camera and velocity
                    // values instead of taking x and y.
                    MainScreen.objLayer[slot] = MainScreen.objX[slot];
                    MainScreen.objX[slot] = type;
                    MainScreen.objDestX[slot] = -MainScreen.fadeLevel - MainScreen.scrollX + MainScreen.objDestX[slot];
                    MainScreen.objDestY[slot] = MainScreen.fadeStep + MainScreen.scrollY + MainScreen.objDestY[slot];
                    MainScreen.objFlags[slot] = 6;
                    break;
                }
                case 5: {
                    MainScreen.objX[slot] = 5;
                    MainScreen.objType[slot] = 5;
                    MainScreen.objState[slot] = 9;
                    MainScreen.objY[slot] = 80;
                    if (MainScreen.cursorY == 1 || MainScreen.cursorY == 2) {
                        MainScreen.objY[slot] = 1;
                    }
                    setUnitState(slot, 19);
                    MainScreen.objFrame[slot] = 4;
                    MainScreen.objTarget[slot] = (MainScreen.objValue[slot] = 0);
                    if (MainScreen.cursorY == 9) {
                        // Health grows with depth. With objDestY 100, (-300 - 100) / -20 = 20 goes to
                        // absInt, and 11 plus a roll between 6 and 15 is added.
                        MainScreen.objLife[slot] = absInt((-300 - MainScreen.objDestY[slot]) / -20) + 11 + randomInRange(6, 15);
                        break;
                    }
                    if (MainScreen.cursorY >= 1 && MainScreen.cursorY <= 3) {
                        MainScreen.objLife[slot] = 300;
                        break;
                    }
                    MainScreen.objLife[slot] = 18;
                    break;
                }
                default: {
                    break;
                }
            }
            // Matching previous and current positions makes the first frame show no movement.
            MainScreen.objSpeedX[slot] = MainScreen.objDestX[slot];
            MainScreen.objSpeedY[slot] = MainScreen.objDestY[slot];
        }
    }
    
    private static final void drawActorMarker() {
        // These offsets must match the ones in drawActorInfo, or the text will not land inside
        // this marker.
        if (MainScreen.maxCombo == 100 && (MainScreen.cursorY == 8 || MainScreen.cursorY == 12)) {
            MainScreen.bonusTimer = 10 * ((MainScreen.objTarget[MainScreen.gridLeft] == 0) ? -1 : 1);
            MainScreen.bonusValue = -6;
        }
        else {
            MainScreen.bonusTimer = getUnsignedByte(MainScreen.mapTable[12], MainScreen.objLayer[MainScreen.gridLeft]);
            MainScreen.bonusValue = getUnsignedByte(MainScreen.mapTable[13], MainScreen.objLayer[MainScreen.gridLeft]);
            // The table bytes come back as 0..255 and are sign-extended here. Example: 250 becomes
            // -6.
            if (MainScreen.bonusTimer > 127) {
                MainScreen.bonusTimer -= 256;
            }
            if (MainScreen.bonusValue > 127) {
                MainScreen.bonusValue -= 256;
            }
        }
        // Integer division truncates toward zero, so -5 scales to -7 and 5 to 7.
        MainScreen.bonusTimer = MainScreen.bonusTimer * 3 / 2;
        MainScreen.bonusValue = MainScreen.bonusValue * 3 / 2;
        MainScreen.itemIndex = MainScreen.flashTimer + MainScreen.objDestX[MainScreen.gridLeft] + MainScreen.bonusTimer;
        MainScreen.popupTimer = MainScreen.flashColor + MainScreen.objDestY[MainScreen.gridLeft] + MainScreen.bonusValue;
        int left;
        int top;
        int right;
        int bottom;
        if (MainScreen.objLife[MainScreen.gridLeft] == 0) {
            // Clamps the box top, popupTimer - 97, to 0 so a box near the top of the screen
            // stays on screen.
            if (MainScreen.popupTimer - 97 < 0) {
                MainScreen.popupTimer = 97;
            }
            for (MainScreen.level = 0; MainScreen.level < 2; ++MainScreen.level) {
                // Two mirrored halves 40 px apart, starting 18 px left of the anchor.
                drawImageMirrored(MainScreen.itemIndex + 2 - 20 + 40 * MainScreen.level, MainScreen.popupTimer - 97, 20, MainScreen.level);
                drawImageMirrored(MainScreen.itemIndex + 2 - 20 + 40 * MainScreen.level, MainScreen.popupTimer - 97 + 37, 21, MainScreen.level);
                setTextColor(3);
                fillRectCorners(MainScreen.itemIndex + 2 - 20, MainScreen.popupTimer - 97 + 37 * MainScreen.level, MainScreen.itemIndex + 2 - 20 + 40, MainScreen.popupTimer - 97 + 37 * MainScreen.level + 1);
            }
            drawImage(MainScreen.itemIndex, MainScreen.popupTimer - 97 + getImageHeight(20) + getImageHeight(21) - 5, 22);
            setTextColor(0);
            left = MainScreen.itemIndex + 2 - 20;
            top = MainScreen.popupTimer - 97 + 2;
            right = MainScreen.itemIndex + 2 - 20 + 40;
            bottom = MainScreen.popupTimer - 97 + 37 - 1;
        }
        else {
            // Panels for actors with health are centred horizontally on the screen. Only the
            // pointer image below still follows the actor's x.
            MainScreen.itemIndex = MainScreen.hintTimer - 75;
            MainScreen.popupTimer = maxInt(MainScreen.popupTimer - 138 - 10, 3);
            setTextColor(3);
            for (MainScreen.level = 0; MainScreen.level < 2; ++MainScreen.level) {
                // For i = 1 this gives stageX - (w + 20), the mirror of the left position.
                // Example: stageX 240 with image width 10 gives 30 and 210.
                drawImageMirrored(getImageWidth(20) + 20 + (MainScreen.stageX - 2 * (getImageWidth(20) + 20)) * MainScreen.level, MainScreen.popupTimer, 20, MainScreen.level);
                drawImageMirrored(getImageWidth(21) + 20 + (MainScreen.stageX - 2 * (getImageWidth(21) + 20)) * MainScreen.level, MainScreen.popupTimer + getImageHeight(20) + 2 * MainScreen.stageState + getImageHeight(21), 21, MainScreen.level);
                fillRectCorners(getImageWidth(20) + 20, MainScreen.popupTimer + (getImageHeight(20) + 2 * MainScreen.stageState + getImageHeight(21)) * MainScreen.level, getImageWidth(20) + 20 + MainScreen.stageX - 2 * (getImageWidth(21) + 20), MainScreen.popupTimer + (getImageHeight(20) + 2 * MainScreen.stageState + getImageHeight(21)) * MainScreen.level + 1);
                fillRectCorners(20 + (MainScreen.stageX - 40 - 2) * MainScreen.level, MainScreen.popupTimer + getImageHeight(20), 20 + (MainScreen.stageX - 40 - 2) * MainScreen.level + 1, MainScreen.popupTimer + getImageHeight(20) + 2 * MainScreen.stageState + 1);
            }
            drawImage(MainScreen.flashTimer + MainScreen.objDestX[MainScreen.gridLeft] + MainScreen.bonusTimer, MainScreen.popupTimer + getImageHeight(20) + 2 * MainScreen.stageState + getImageHeight(21) - 2, 22);
            setTextColor(0);
            fillRectCorners(getImageWidth(20) + 20, MainScreen.popupTimer + 2, getImageWidth(20) + 20 + MainScreen.stageX - 2 * (getImageWidth(20) + 20), MainScreen.popupTimer + getImageHeight(20) + 2 * MainScreen.stageState + getImageHeight(21) - 1);
            left = 22;
            top = MainScreen.popupTimer + getImageHeight(20);
            right = MainScreen.stageX - 20 - 2 - 1;
            bottom = MainScreen.popupTimer + getImageHeight(20) + 2 * MainScreen.stageState + 1;
        }
        // Both branches set the inner bounds, and this one rectangle fills whichever box was
        // drawn.
        fillRectCorners(left, top, right, bottom);
    }
    
    private static final void drawActorInfo() {
        // Must stay in step with drawActorMarker so the text sits inside the same box.
        if (MainScreen.maxCombo == 100 && (MainScreen.cursorY == 8 || MainScreen.cursorY == 12)) {
            MainScreen.timeLimit = 10 * ((MainScreen.objTarget[MainScreen.gridLeft] == 0) ? -1 : 1);
            MainScreen.starCount = -6;
        }
        else {
            MainScreen.timeLimit = getUnsignedByte(MainScreen.mapTable[12], MainScreen.objLayer[MainScreen.gridLeft]);
            MainScreen.starCount = getUnsignedByte(MainScreen.mapTable[13], MainScreen.objLayer[MainScreen.gridLeft]);
            if (MainScreen.timeLimit > 127) {
                MainScreen.timeLimit -= 256;
            }
            if (MainScreen.starCount > 127) {
                MainScreen.starCount -= 256;
            }
        }
        MainScreen.timeLimit = MainScreen.timeLimit * 3 / 2;
        MainScreen.starCount = MainScreen.starCount * 3 / 2;
        MainScreen.itemIndex = MainScreen.flashTimer + MainScreen.objDestX[MainScreen.gridLeft] + MainScreen.timeLimit;
        MainScreen.popupTimer = MainScreen.flashColor + MainScreen.objDestY[MainScreen.gridLeft] + MainScreen.starCount;
        if (MainScreen.objLife[MainScreen.gridLeft] == 0) {
            if (MainScreen.popupTimer - 97 < 0) {
                MainScreen.popupTimer = 97;
            }
            setColorsAligned(3, 4, 1);
            MainScreen.nameBuffer = strcpy(MainScreen.nameBuffer, MainScreen.descriptionTexts[21 + MainScreen.objLayer[MainScreen.gridLeft]]);
            drawTextLine(MainScreen.itemIndex + 2, MainScreen.popupTimer - 97 + getImageHeight(20) / 3, MainScreen.nameBuffer);
            return;
        }
        MainScreen.itemIndex = MainScreen.hintTimer - 75;
        MainScreen.popupTimer = maxInt(MainScreen.popupTimer - 138 - 10, 3) + 7;
        MainScreen.itemIndex -= 8;
        MainScreen.popupTimer += 6;
        // The wrap width must be set before wrapTextLines runs.
        MainScreen.tween.maxWidth = 159;
        // descriptionSeen[52] picks the text source: 0 uses per-actor entries, with two entries per
        // actor in the 34 table; 1 uses 78 + descriptionSeen[57]. Any other value reuses the previous
        // scoreText.
        if (MainScreen.descriptionSeen[52] == 0) {
            MainScreen.unlockStates[18] = MainScreen.objLayer[MainScreen.gridLeft];
            checkReady2();
            if (MainScreen.descriptionSeen[21] == 0) {
                MainScreen.scoreText = strcpy(MainScreen.scoreText, MainScreen.descriptionTexts[((MainScreen.descriptionSeen[20] == 0) ? 66 : 54) + MainScreen.objLayer[MainScreen.gridLeft]]);
            }
            else {
                MainScreen.scoreText = strcpy(MainScreen.scoreText, MainScreen.descriptionTexts[34 + MainScreen.objLayer[MainScreen.gridLeft] * 2 + MainScreen.descriptionSeen[16]]);
            }
        }
        else if (MainScreen.descriptionSeen[52] == 1) {
            MainScreen.scoreText = strcpy(MainScreen.scoreText, MainScreen.descriptionTexts[78 + MainScreen.descriptionSeen[57]]);
        }
        wrapTextLines();
        // descriptionSeen[54] names the descriptionSeen entry that holds the last page index, with 3 lines per
        // page. Seven lines give (7 - 1) / 3 = 2. Actor attribute 3 outside level 12 gets one
        // extra page for the selection drawn below.
        MainScreen.descriptionSeen[MainScreen.descriptionSeen[54]] = (MainScreen.tween.lineCount - 1) / 3 + ((MainScreen.objLayer[MainScreen.gridLeft] == 3 && MainScreen.cursorY != 12 && MainScreen.descriptionSeen[21] == 0) ? 1 : 0);
        setColorsAligned(3, 4, 0);
        // fallSpeed is the current page; at most 3 lines are drawn, and fewer on the last page.
        for (MainScreen.level = 0; MainScreen.level < 3 && MainScreen.fallSpeed * 3 + MainScreen.level < MainScreen.tween.lineCount; ++MainScreen.level) {
            drawText(MainScreen.itemIndex - 3, MainScreen.popupTimer + MainScreen.level * MainScreen.stageState, MainScreen.lineTexts[MainScreen.fallSpeed * 3 + MainScreen.level]);
        }
        // The continue marker blinks on even stageIndex values while more pages follow.
        if (MainScreen.fallSpeed < MainScreen.descriptionSeen[MainScreen.descriptionSeen[54]] && MainScreen.stageIndex % 2 == 0) {
            drawImage(MainScreen.stageX / 2, MainScreen.popupTimer + MainScreen.level * MainScreen.stageState + 5, 106);
        }
        MainScreen.descriptionSeen[55] = 1;
        // On the extra page the selection replaces the text, and the method returns before the
        // level 12 buttons.
        if (MainScreen.objLayer[MainScreen.gridLeft] == 3 && MainScreen.descriptionSeen[55] == 1 && MainScreen.fallSpeed == MainScreen.descriptionSeen[MainScreen.descriptionSeen[54]] && MainScreen.descriptionSeen[21] == 0) {
            prepareSelection();
            finishSelection();
            drawText(MainScreen.itemIndex - 3, MainScreen.popupTimer, MainScreen.helpTexts[35]);
            // bonusTimer alternates between 45 and 46, choosing both the image (386 or 387) and the
            // pathX and pathY entries.
            MainScreen.bonusTimer = 45 + MainScreen.stageIndex % 2;
            drawImageMirrored(MainScreen.itemIndex + 75, MainScreen.popupTimer + MainScreen.stageState + 39, 341 + MainScreen.bonusTimer, 0);
            drawImageMirrored(MainScreen.itemIndex + 75 + MainScreen.pathX[MainScreen.bonusTimer], MainScreen.popupTimer + MainScreen.stageState + 39 + MainScreen.pathY[MainScreen.bonusTimer], 229, 0);
            return;
        }
        // Two buttons 60 px apart, highlighted by animFrames[8]. The highlighted one uses image 142
        // + index, the same ids the unhighlighted drawImageSet calls use.
        if (MainScreen.cursorY == 12 && MainScreen.descriptionSeen[58] == 0 && MainScreen.descriptionSeen[55] == 1) {
            MainScreen.bonus = MainScreen.itemIndex + 21;
            MainScreen.highScore = MainScreen.popupTimer + 2 * MainScreen.stageState;
            for (MainScreen.score = 0; MainScreen.score < 2; ++MainScreen.score) {
                setTextColor((MainScreen.animFrames[8] == MainScreen.score) ? 127 : 1);
                fillRoundRectCorners(MainScreen.bonus + 60 * MainScreen.score, MainScreen.highScore, MainScreen.bonus + 60 * MainScreen.score + 46, MainScreen.highScore + 15, 2);
                if (MainScreen.animFrames[8] == MainScreen.score) {
                    drawImage(MainScreen.bonus + 60 * MainScreen.score, MainScreen.highScore, 79 + (63 + MainScreen.score));
                }
                else if (MainScreen.score == 0) {
                    drawImageSet(MainScreen.bonus + 60 * MainScreen.score, MainScreen.highScore, 142, 1464, 63);
                }
                else {
                    drawImageSet(MainScreen.bonus + 60 * MainScreen.score, MainScreen.highScore, 143, 1549, 64);
                }
            }
        }
    }
    
    private static final void drawIconRow() {
        MainScreen.bonusValue = MainScreen.stageY + (MainScreen.sparkSpeedX[0] + MainScreen.sparkLife[0]) + 15;
        MainScreen.itemIndex = getUnsignedByte(MainScreen.mapTable[27], MainScreen.descriptionSeen[66]);
        // Each of the n icons is 13 px wide with 4 px gaps, so the row spans 13n + 4(n - 1). Five
        // icons give 81, starting 41 px left of hintTimer.
        MainScreen.bonusTimer = MainScreen.hintTimer - (13 * MainScreen.itemIndex + 4 * (MainScreen.itemIndex - 1)) / 2 - 1;
        setTextColor(0);
        fillRoundRectCorners(MainScreen.bonusTimer - 10, MainScreen.stageY + (MainScreen.sparkSpeedX[0] + MainScreen.sparkLife[0]) + 4, MainScreen.hintTimer + (MainScreen.hintTimer - MainScreen.bonusTimer) - 4, MainScreen.stageY + (MainScreen.sparkSpeedX[0] + MainScreen.sparkLife[0]) + 28, 2);
        for (MainScreen.level = 0; MainScreen.level < MainScreen.itemIndex; ++MainScreen.level) {
            MainScreen.popupTimer = getUnsignedByte(MainScreen.patternTable[MainScreen.descriptionSeen[66] * 2], MainScreen.level);
            // Code 126 becomes 16 or 17 depending on the facing of unit 0.
            if (MainScreen.popupTimer == 126) {
                MainScreen.popupTimer = 16 + MainScreen.objTarget[0];
            }
            // Codes 16 and 17 share image 23; 17 draws it mirrored.
            if (MainScreen.popupTimer == 16 || MainScreen.popupTimer == 17) {
                MainScreen.timeLeft = ((MainScreen.popupTimer == 16) ? 0 : 1);
                // Icons after index descriptionSeen[65] use set 1634, and icons up to and including it
                // use set 1713.
                if (MainScreen.level > MainScreen.descriptionSeen[65]) {
                    drawImageSetMirrored(MainScreen.bonusTimer, MainScreen.bonusValue, 23, MainScreen.timeLeft, 1634, 23);
                }
                else {
                    drawImageSetMirrored(MainScreen.bonusTimer, MainScreen.bonusValue, 23, MainScreen.timeLeft, 1713, 23);
                }
            }
            else if (MainScreen.level > MainScreen.descriptionSeen[65]) {
                // Other codes map to image 24 + (code - 18). Example: code 20 gives image 26.
                drawImageSet(MainScreen.bonusTimer, MainScreen.bonusValue, 0 + (24 + (MainScreen.popupTimer - 18)), 1634, 0 + (24 + (MainScreen.popupTimer - 18)));
            }
            else {
                drawImageSet(MainScreen.bonusTimer, MainScreen.bonusValue, 0 + (24 + (MainScreen.popupTimer - 18)), 1713, 0 + (24 + (MainScreen.popupTimer - 18)));
            }
            if (MainScreen.descriptionSeen[67] == 1 && MainScreen.descriptionSeen[65] == MainScreen.level) {
                drawImage(MainScreen.bonusTimer, MainScreen.bonusValue, 27);
            }
            MainScreen.bonusTimer += 18;
        }
        // descriptionSeen[68] counts effect frames down by one per draw.
        if (MainScreen.descriptionSeen[68] > 0) {
            --MainScreen.descriptionSeen[68];
            setTextColor(109);
            // Draws at 3 x 3 pixel offsets around the centre with four sizes, 35 to 44.
            if (MainScreen.descriptionSeen[67] == 2 && MainScreen.descriptionSeen[65] == MainScreen.itemIndex - 1) {
                for (MainScreen.level = -1; MainScreen.level < 2; ++MainScreen.level) {
                    for (MainScreen.lives = -1; MainScreen.lives < 2; ++MainScreen.lives) {
                        for (MainScreen.score = 0; MainScreen.score < 4; ++MainScreen.score) {
                            drawCircle(MainScreen.hintTimer + MainScreen.level, MainScreen.hintIndex + MainScreen.lives, 35 + MainScreen.score * 3, 35 + MainScreen.score * 3);
                        }
                    }
                }
            }
            else if (MainScreen.descriptionSeen[67] == 1) {
                // Twelve shifted pairs of diagonals form a thick cross.
                for (MainScreen.score = 0; MainScreen.score < 12; ++MainScreen.score) {
                    drawLine(MainScreen.hintTimer - MainScreen.score - 35 + 6, MainScreen.hintIndex - 35 - 12, MainScreen.hintTimer - MainScreen.score + 35 + 6, MainScreen.hintIndex + 35 + 12);
                    drawLine(MainScreen.hintTimer + MainScreen.score + 35 - 6, MainScreen.hintIndex - 35 - 12, MainScreen.hintTimer + MainScreen.score - 35 - 6, MainScreen.hintIndex + 35 + 12);
                }
            }
        }
    }
    
    private static final void drawPanelFrame() {
        fillScreen(133);
        setTextColor(90);
        fillRectColor(MainScreen.stageType, MainScreen.stageCount, MainScreen.stageX - MainScreen.stageType, MainScreen.stageWidth - MainScreen.stageCount, 5);
        drawImage(MainScreen.hintTimer - 84, maxInt(1, MainScreen.hintIndex - 115), 53);
        drawInventoryGrid();
    }
    
    private static final void drawInventoryGrid() {
        setColorsAligned(3, 4, 1);
        MainScreen.popupTimer = maxInt(21, MainScreen.hintIndex - 90);
        for (MainScreen.score = 0; MainScreen.score < 4; ++MainScreen.score, MainScreen.popupTimer += 19) {
            MainScreen.itemIndex = MainScreen.hintTimer - 85;
            for (MainScreen.lives = 0; MainScreen.lives < 8; ++MainScreen.lives, MainScreen.itemIndex += 22) {
                // Cells are numbered row * 8 + column, 0..31. Example: row 2, column 3 is 19,
                // which is bit 3 of itemStates[1].
                MainScreen.popupIndex = MainScreen.score * 8 + MainScreen.lives;
                if (MainScreen.popupIndex < 16) {
                    MainScreen.bonusTimer = MainScreen.itemStates[0];
                }
                else {
                    MainScreen.bonusTimer = MainScreen.itemStates[1];
                    MainScreen.popupIndex -= 16;
                }
                MainScreen.bonusTimer = (MainScreen.bonusTimer >> MainScreen.popupIndex & 0x1);
                // Only the cell at row descriptionSeen[74], column descriptionSeen[75] opens the detail panel.
                // selectedItem shifts the whole panel up.
                if (MainScreen.descriptionSeen[74] == MainScreen.score && MainScreen.descriptionSeen[75] == MainScreen.lives) {
                    setTextColor(1);
                    fillRectCorners(MainScreen.hintTimer - 88, MainScreen.hintIndex + 13 - MainScreen.selectedItem, MainScreen.hintTimer + 87, MainScreen.hintIndex + 54 - MainScreen.selectedItem);
                    setTextColor(90);
                    drawRectOutline(MainScreen.itemIndex - 4 + 3, MainScreen.popupTimer - 4 + 3, MainScreen.itemIndex - 4 + 21 + 3, MainScreen.popupTimer - 4 + 21 + 3);
                    setTextColor(0);
                    fillRectCorners(MainScreen.hintTimer - 85, MainScreen.hintIndex + 16 - MainScreen.selectedItem, MainScreen.hintTimer - 51, MainScreen.hintIndex + 51 - MainScreen.selectedItem);
                    fillRectCorners(MainScreen.hintTimer - 45, MainScreen.hintIndex + 27 - MainScreen.selectedItem, MainScreen.hintTimer + 84, MainScreen.hintIndex + 51 - MainScreen.selectedItem);
                    setTextColor(69);
                    drawHLine(MainScreen.hintTimer - 45, MainScreen.hintTimer + 84, MainScreen.hintIndex + 39 - MainScreen.selectedItem);
                    MainScreen.bonusValue = MainScreen.score * 8 + MainScreen.lives;
                    // An owned item's image is centred using its size and offset; otherwise
                    // placeholder image 54 is shown.
                    if (MainScreen.bonusTimer == 1) {
                        drawImage(MainScreen.hintTimer - 67 - ((getImageWidth(204 + MainScreen.bonusValue) >> 1) - getImageOffsetX(204 + MainScreen.bonusValue)), MainScreen.hintIndex + 34 - ((getImageHeight(204 + MainScreen.bonusValue) >> 1) - getImageOffsetY(204 + MainScreen.bonusValue)) - MainScreen.selectedItem, 204 + MainScreen.bonusValue);
                    }
                    else {
                        drawImage(MainScreen.hintTimer - 67, MainScreen.hintIndex + 34 - MainScreen.selectedItem, 54);
                    }
                    for (MainScreen.level = 0; MainScreen.level < 4; ++MainScreen.level) {
                        drawImage(MainScreen.hintTimer - 45 + 40 * MainScreen.level, MainScreen.hintIndex + 16 - MainScreen.selectedItem, 0 + (56 + MainScreen.level));
                    }
                    for (MainScreen.level = 0; MainScreen.level < 4; ++MainScreen.level) {
                        // sizeTable holds 4 bytes per item, used as the points of a small graph.
                        MainScreen.effectY[MainScreen.level] = getUnsignedByte(MainScreen.sizeTable, (MainScreen.score * 8 + MainScreen.lives) * 4 + MainScreen.level);
                    }
                    setTextColor(122);
                    for (MainScreen.level = 0; MainScreen.level < 3; ++MainScreen.level) {
                        // Each value is drawn value * 6 px above the baseline; a value of 5 gives
                        // 30 px. The last segment ends 1 px short so it stays inside the box edge
                        // at hintTimer + 84.
                        drawLine(MainScreen.hintTimer - 45 + 43 * MainScreen.level, MainScreen.hintIndex + 51 - MainScreen.effectY[MainScreen.level] * 4 * 3 / 2 - MainScreen.selectedItem, MainScreen.hintTimer - 45 + 43 * (MainScreen.level + 1) - ((MainScreen.level == 2) ? 1 : 0), MainScreen.hintIndex + 51 - MainScreen.effectY[MainScreen.level + 1] * 4 * 3 / 2 - MainScreen.selectedItem);
                    }
                    MainScreen.bonusValue = minInt(MainScreen.hintIndex + 67 - MainScreen.selectedItem, MainScreen.stageY - 34 - MainScreen.selectedItem);
                    setTextColor(0);
                    fillRectCorners(MainScreen.hintTimer - 87, MainScreen.bonusValue + 1, MainScreen.hintTimer + 85, MainScreen.bonusValue + 1 + MainScreen.stageState);
                    // 172 is the name box width, from hintTimer - 87 to hintTimer + 85.
                    MainScreen.timeLeft = 172;
                    MainScreen.timeLimit = measureText(MainScreen.itemNames[MainScreen.score * 8 + MainScreen.lives]);
                    // names wider than the box scroll horizontally
                    if (MainScreen.timeLimit > MainScreen.timeLeft) {
                        setColorsAligned(3, 4, 0);
                        setClipRect(MainScreen.hintTimer - 87, MainScreen.bonusValue + 1, MainScreen.hintTimer + 85, MainScreen.bonusValue + 1 + MainScreen.stageState);
                        for (MainScreen.level = 0; MainScreen.level < 2; ++MainScreen.level) {
                            // Two copies timeLimit + 20 apart, so the second copy enters as the
                            // first leaves.
                            drawTextLine(MainScreen.hintTimer - 87 + 7 - MainScreen.starCount + (MainScreen.timeLimit + 20) * MainScreen.level, MainScreen.bonusValue + 1, MainScreen.itemNames[MainScreen.score * 8 + MainScreen.lives]);
                        }
                        resetClip();
                        MainScreen.starCount += 4;
                        // The scroll offset advances 4 px per frame and wraps at text width + 20.
                        // starCount is also written by drawActorInfo.
                        MainScreen.starCount %= MainScreen.timeLimit + 20;
                    }
                    else {
                        drawTextLine(MainScreen.hintTimer, MainScreen.bonusValue + 1, MainScreen.itemNames[MainScreen.score * 8 + MainScreen.lives]);
                    }
                }
                setTextColor(90);
                // Cell frames are drawn after the detail panel so the grid stays on top of it.
                fillRectCorners(MainScreen.itemIndex + 3, MainScreen.popupTimer + 3, MainScreen.itemIndex + 15, MainScreen.popupTimer + 15);
                if (MainScreen.descriptionSeen[74] == MainScreen.score && MainScreen.descriptionSeen[75] == MainScreen.lives) {
                    setTextColor(3);
                    drawRectOutline(MainScreen.itemIndex - 4, MainScreen.popupTimer - 4, MainScreen.itemIndex - 4 + 21, MainScreen.popupTimer - 4 + 21);
                }
                // Owned items get colour 0, others colour 3.
                setTextColor((MainScreen.bonusTimer == 1) ? 0 : 3);
                fillRectCorners(MainScreen.itemIndex, MainScreen.popupTimer, MainScreen.itemIndex + 12, MainScreen.popupTimer + 12);
            }
        }
    }
}
