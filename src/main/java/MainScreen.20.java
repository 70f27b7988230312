import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Canvas that draws every screen from static state. Helpers share scratch statics (bonus, highScore,
 * score, itemIndex, popupTimer), so each method resets them before use rather than trusting
 * values from before a call.
 */
public final class MainScreen extends Canvas implements Runnable {
    public int deviceCode = -21;
    public int deviceVariant = -22;
    public int currentSound;
    public Player[] players = new Player[21];
    public static boolean soundEnabled = true;
    private static Midlet midlet;
    private static Display display;
    private static DataInputStream input;
    private static byte[][] strings = new byte[212][];
    private static int[] availableLanguages = new int[5];
    private static int selectedLanguage = -10;
    private static int languageCount = 0;
    /**
     * languageCodes and languageNames are parallel by index; "us" pairs with the second "English".
     */
    private static String[] languageCodes = new String[]{"en", "de", "es", "it", "fr", "us"};
    private static String[] languageNames = new String[]{"English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais", "English"};
    private static int[] recordValues = new int[5];
    private static byte[] recordBytes = new byte[13];
    public static int modePlay;
    public static int modeEnd;
    public static int mode;
    private static int[] easeTable;
    private static int frameCount;
    private static int[] keyBuffer;
    private static int bytesReceived;
    private static Graphics bufferGraphics;
    private static int clipX;
    private static int drawAnchor;
    private static Font font;
    private static byte[][] optionTexts;
    private static byte[] titleText;
    private static byte[][] helpTexts;
    private static int menuIndex;
    private static int menuCount;
    private static int menuHeight;
    private static byte[][] messageTexts;
    private static boolean paused;
    private static int pauseTimer;
    private static byte[] nameBuffer;
    private static byte[] textBuffer;
    private static Tween tween;
    private static byte[][] lineTexts;
    private static byte[] scoreText;
    private static int score;
    private static int lives;
    private static int bonus;
    private static int highScore;
    private static int clockValue;
    private static int combo;
    private static int maxCombo;
    private static int[] animFrames;
    private static Camera camera;
    private static int[] rowValues;
    private static Keypad keypad;
    private static int[] mixTable;
    private static int stageX;
    private static int stageY;
    private static int stageWidth;
    private static int stageTime;
    private static int stageCount;
    private static int stageState;
    private static byte[][] descriptionTexts;
    private static int cursorY;
    private static int cursorFrame;
    private static int dropX;
    private static int matchCount;
    private static int fallTimer;
    private static int spawnTimer;
    private static int hintTimer;
    private static int hintIndex;
    private static int shakeAmount;
    private static int flashTimer;
    private static int flashColor;
    private static int fadeLevel;
    private static int fadeStep;
    private static int scrollX;
    private static int scrollY;
    private static int gridHeight;
    private static int gridLeft;
    private static int cellSize;
    private static int itemCount;
    private static int itemIndex;
    private static int popupTimer;
    private static int popupIndex;
    private static int bonusTimer;
    private static int bonusValue;
    private static int timeLimit;
    private static int stageIndex;
    private static int[] effectX;
    private static int[] itemStates;
    private static int[] unlockStates;
    private static int[] descriptionSeen;
    private static int objectCount;
    private static int objectLimit;
    private static int[] objX;
    private static int[] objY;
    private static int[] objDestX;
    private static int[] objDestY;
    private static int[] objSpeedX;
    private static int[] objSpeedY;
    private static int[] objType;
    private static int[] objState;
    private static int[] objTimer;
    private static int[] objLayer;
    private static int[] objLife;
    private static int[] pathX;
    private static int[] pathY;
    private static byte[][] mapTable;
    private static int charCount;
    private static char[] charBuffer;

    private static final void drawChoiceBar() {
        MainScreen.fillScreen(3);
        // Every x and y in this panel adds scrollX/scrollY, so the panel moves as one. The
        // rows are 21 px apart, at hintIndex-81 and hintIndex-60.
        MainScreen.highScore = MainScreen.hintIndex - 81 + MainScreen.scrollY;
        MainScreen.score = 0;
        while (MainScreen.score < 2) {
            if (MainScreen.descriptionSeen[16] == 1) {
                MainScreen.bonus = MainScreen.score == 0 ? MainScreen.hintTimer - 49 : MainScreen.hintTimer - 60;
                MainScreen.setTextColor(MainScreen.score == 0 ? 2 : 34);
            } else {
                MainScreen.bonus = MainScreen.score == 0 ? MainScreen.hintTimer - 60 : MainScreen.hintTimer - 49;
                MainScreen.setTextColor(MainScreen.score == 0 ? 119 : 2);
            }
            MainScreen.fillRoundRectCorners(MainScreen.bonus + MainScreen.scrollX, MainScreen.highScore, MainScreen.bonus + 31 + MainScreen.scrollX, MainScreen.highScore + 12, 2);
            // itemIndex equals score XOR descriptionSeen[16]: 1 for row 0 when descriptionSeen[16] is 1,
            // and 1 for row 1 otherwise. It picks both the fill color and the text font below.
            MainScreen.itemIndex = MainScreen.descriptionSeen[16] == 1 ? (MainScreen.score == 0 ? 1 : 0) : (MainScreen.score == 0 ? 0 : 1);
            MainScreen.setTextColor(MainScreen.itemIndex);
            // The bar's right end mirrors bonus across the screen width. With bonus 60 on a
            // 240-wide screen, the fill ends at 179 and the edge line is at x=180.
            MainScreen.fillRectCorners(MainScreen.bonus + 27 + MainScreen.scrollX, MainScreen.highScore, MainScreen.stageX - MainScreen.bonus - 1 + MainScreen.scrollX, MainScreen.highScore + 12);
            MainScreen.drawVLine(MainScreen.stageX - MainScreen.bonus + MainScreen.scrollX, MainScreen.highScore + 1, MainScreen.highScore + 12 - 1);
            MainScreen.drawImage(MainScreen.bonus + 1 + MainScreen.scrollX, MainScreen.highScore, 79 + (50 + MainScreen.score));
            MainScreen.bonus = MainScreen.stageX - MainScreen.bonus - 6 + MainScreen.scrollX;
            // With descriptionSeen[77] nonzero, image 39+(descriptionSeen[77]-1) is drawn under the row, and
            // bonus moves left by its width before the value text is drawn.
            if (MainScreen.descriptionSeen[77] != 0) {
                MainScreen.popupTimer = 39 + (MainScreen.descriptionSeen[77] - 1);
                MainScreen.bonus -= MainScreen.getImageWidth(0 + MainScreen.popupTimer);
                MainScreen.popupIndex = 0;
                MainScreen.drawImage(MainScreen.bonus, MainScreen.highScore + 13, 0 + MainScreen.popupTimer);
            }
            if (MainScreen.descriptionSeen[77] == 0) {
                MainScreen.drawTimeText(MainScreen.score == 0 ? MainScreen.descriptionSeen[17] : MainScreen.dropX, MainScreen.bonus, MainScreen.highScore + 1, MainScreen.itemIndex == 0 ? 18 : 21);
            } else {
                // When descriptionSeen[77] is 5, the value text sits one pixel higher.
                MainScreen.drawTimeText(MainScreen.score == 0 ? MainScreen.descriptionSeen[17] : MainScreen.dropX, MainScreen.bonus, MainScreen.highScore + (MainScreen.descriptionSeen[77] == 5 ? 0 : 1), MainScreen.itemIndex == 0 ? 10 : 20);
            }
            MainScreen.highScore += 21;
            ++MainScreen.score;
        }
        if (MainScreen.descriptionSeen[16] == 1) {
            MainScreen.highScore = MainScreen.hintIndex + 46 + MainScreen.scrollY;
            MainScreen.setTextColor(0);
            MainScreen.fillRectCorners(MainScreen.hintTimer - 16 + MainScreen.scrollX, MainScreen.highScore - 63, MainScreen.hintTimer + 16 - 1 + MainScreen.scrollX, MainScreen.highScore - 1);
            MainScreen.score = 0;
            while (MainScreen.score < 2) {
                MainScreen.lives = 0;
                while (MainScreen.lives < 2) {
                    MainScreen.drawImageMirrored(MainScreen.hintTimer + MainScreen.scrollX, MainScreen.highScore, 79 + (47 + MainScreen.lives), MainScreen.score);
                    ++MainScreen.lives;
                }
                // The second x offset is 1*56*3/2 = 84, so the two sprites sit at hintTimer-42 and
                // hintTimer+42. score also selects the mirroring and staggers the animation
                // frame.
                MainScreen.drawImageMirrored(MainScreen.hintTimer - 42 + MainScreen.score * 56 * 3 / 2 + MainScreen.scrollX, MainScreen.highScore - 37 + 2, 79 + (45 + (MainScreen.stageIndex + MainScreen.score) % 2), MainScreen.score);
                ++MainScreen.score;
            }
        }
        MainScreen.popupTimer = 0;
        if (MainScreen.descriptionSeen[16] == 1) {
            MainScreen.popupTimer = 61;
        }
        // Centers image popupTimer (0, or 61 when descriptionSeen[16] is 1) on hintTimer. stageIndex%2
        // alternates between that index and the next one.
        MainScreen.popupIndex = MainScreen.hintTimer - (MainScreen.getImageWidth(0 + MainScreen.popupTimer) >> 1) + MainScreen.scrollX;
        MainScreen.bonusTimer = MainScreen.hintIndex + 28 + MainScreen.scrollY + (MainScreen.descriptionSeen[16] == 0 ? 12 : 0);
        MainScreen.drawImage(MainScreen.popupIndex, MainScreen.bonusTimer, 0 + (MainScreen.popupTimer + MainScreen.stageIndex % 2));
        if (MainScreen.descriptionSeen[16] == 1) {
            MainScreen.drawImage(MainScreen.popupIndex, MainScreen.bonusTimer, 0 + (63 + MainScreen.stageIndex % 2));
        }
        MainScreen.unlockStates[7] = MainScreen.hintTimer - 73 + MainScreen.scrollX;
        MainScreen.unlockStates[8] = MainScreen.hintIndex + 46 + MainScreen.scrollY;
        MainScreen.drawFrame();
        if (MainScreen.fallTimer == 0 && MainScreen.maxCombo == 109) {
            MainScreen.bonus = MainScreen.hintTimer + 15 + MainScreen.scrollX;
            MainScreen.highScore = MainScreen.hintIndex + 69 + MainScreen.scrollY;
            MainScreen.setTextColor(1);
            MainScreen.fillRectCorners(MainScreen.bonus, MainScreen.highScore - 1, MainScreen.hintTimer + 72 + MainScreen.scrollX, MainScreen.highScore + 13);
            MainScreen.drawHLine(MainScreen.bonus + 2, MainScreen.hintTimer + 72 - 2 + MainScreen.scrollX, MainScreen.highScore + 10);
            MainScreen.drawImage(MainScreen.bonus, MainScreen.highScore - 3, 141);
            MainScreen.drawImage(MainScreen.bonus + 19, MainScreen.highScore, 146);
        }
        if (MainScreen.matchCount <= 5 && MainScreen.maxCombo == 109) {
            MainScreen.drawImage(MainScreen.hintTimer + 19 + MainScreen.scrollX, MainScreen.hintIndex - 7 + MainScreen.scrollY, 79 + (MainScreen.descriptionSeen[16] == 1 ? 53 : 52));
            // These conditions include those of the block at 180 (fallTimer 0, maxCombo 109), so
            // bonus/highScore still hold that block's values here.
            if (MainScreen.descriptionSeen[16] != 1 && MainScreen.fallTimer == 0 && MainScreen.matchCount == 0 && MainScreen.stageIndex % 2 == 0) {
                MainScreen.drawImageSet(MainScreen.bonus, MainScreen.highScore - 3, 141, 1124, 62);
            }
        }
        MainScreen.bonus = MainScreen.hintTimer + 66 + MainScreen.scrollX;
        // y comes from unlockStates[8], read after drawFrame(), plus one pixel.
        MainScreen.highScore = MainScreen.unlockStates[8] + 1;
        MainScreen.bonus = MainScreen.drawTimeText(MainScreen.descriptionSeen[79], MainScreen.bonus, MainScreen.highScore, MainScreen.descriptionSeen[16] == 1 ? 23 : 22);
        MainScreen.setTextColor(MainScreen.descriptionSeen[16] == 1 ? 113 : 2);
        // drawTimeText returns an x, and these two fills form a small cross left of it. The
        // vertical bar covers x-7..x-6 over y+6..y+13; the horizontal bar covers x-9..x-2 over
        // y+9..y+10.
        MainScreen.fillRectCorners(MainScreen.bonus - 7, MainScreen.highScore + 6, MainScreen.bonus - 7 + 1, MainScreen.highScore + 13);
        MainScreen.fillRectCorners(MainScreen.bonus - 7 - 2, MainScreen.highScore + 9, MainScreen.bonus - 7 - 2 + 7, MainScreen.highScore + 10);
    }

    private final void drawFooterPanel() {
        // Both branches pass 3, so the fill does not depend on fallTimer.
        MainScreen.fillScreen((MainScreen.fallTimer & 1) != 1 && (MainScreen.fallTimer & 2) != 2 ? 3 : 3);
        MainScreen.setTextColor(133);
        MainScreen.fillRoundRectCorners(MainScreen.hintTimer - 84, MainScreen.hintIndex + 48, MainScreen.hintTimer + 84 - 1, MainScreen.hintIndex + 48 + (MainScreen.stageState + 4), 1);
        MainScreen.drawImage(MainScreen.hintTimer - 84, MainScreen.hintIndex + 48, 123);
        MainScreen.setTextColor(3);
        MainScreen.drawRectOutline(MainScreen.hintTimer - 84, MainScreen.hintIndex + 48 + (MainScreen.stageState + 4), 3, 1);
        MainScreen.drawRectOutline(MainScreen.hintTimer + 84, MainScreen.hintIndex + 48 + (MainScreen.stageState + 4), 3, 1);
        MainScreen.setTextColor(0);
        MainScreen.fillRectCorners(MainScreen.hintTimer - 79, MainScreen.hintIndex + 48 + 1, MainScreen.hintTimer + 79 - 1, MainScreen.hintIndex + 48 + 1 + (MainScreen.stageState + 2));
        MainScreen.drawDotGrid(MainScreen.hintTimer - 79, MainScreen.hintIndex + 48 + 1, MainScreen.hintTimer + 79 - 1, MainScreen.hintIndex + 48 + 1 + (MainScreen.stageState + 2), 33);
        // Flag bits are tested in priority 1, then 2, then 4. With none set, textBuffer keeps its
        // previous contents and is still formatted into helpTexts[23].
        if ((MainScreen.fallTimer & 1) == 1) {
            MainScreen.textBuffer = MainScreen.strcpy(MainScreen.textBuffer, MainScreen.helpTexts[20]);
        } else if ((MainScreen.fallTimer & 2) == 2) {
            MainScreen.textBuffer = MainScreen.strcpy(MainScreen.textBuffer, MainScreen.helpTexts[21]);
        } else if ((MainScreen.fallTimer & 4) == 4) {
            MainScreen.textBuffer = MainScreen.strcpy(MainScreen.textBuffer, MainScreen.helpTexts[22]);
        }
        MainScreen.nameBuffer = MainScreen.formatString(MainScreen.nameBuffer, MainScreen.helpTexts[23], MainScreen.textBuffer);
        MainScreen.setColorsAligned(3, 4, 1);
        MainScreen.drawTextLine(MainScreen.hintTimer, MainScreen.hintIndex + 48 + 2, MainScreen.nameBuffer);
        this.drawPopup();
    }

    private final void drawPopup() {
        // Bits 1 and 2 show the popup, and bit 1 wins when both are set. With neither, the actor
        // scene is drawn instead.
        if ((MainScreen.fallTimer & 1) == 1 || (MainScreen.fallTimer & 2) == 2) {
            MainScreen.setTextColor(0);
            MainScreen.fillRectCorners(MainScreen.hintTimer - 16, MainScreen.hintIndex - 25, MainScreen.hintTimer + 16 - 1, MainScreen.hintIndex + 37 - 1);
            MainScreen.score = 0;
            while (MainScreen.score < 2) {
                MainScreen.lives = 0;
                while (MainScreen.lives < 2) {
                    MainScreen.drawImageMirrored(MainScreen.hintTimer, MainScreen.hintIndex + 37, 79 + (47 + MainScreen.lives), MainScreen.score);
                    ++MainScreen.lives;
                }
                // Same layout as the choice bar: sprites at hintTimer-42 and hintTimer+42, the second
                // one mirrored.
                MainScreen.drawImageMirrored(MainScreen.hintTimer - 42 + MainScreen.score * 56 * 3 / 2, MainScreen.hintIndex + 3, 79 + (45 + (MainScreen.stageIndex + MainScreen.score) % 2), MainScreen.score);
                ++MainScreen.score;
            }
            if ((MainScreen.fallTimer & 1) == 1) {
                MainScreen.bonusTimer = 45 + MainScreen.stageIndex % 2;
                MainScreen.drawImage(MainScreen.hintTimer, MainScreen.hintIndex + 21, 341 + MainScreen.bonusTimer);
                // bonusTimer (45 or 46, following stageIndex) indexes pathX/pathY for the offset
                // of item image 204+spawnTimer relative to image 341+bonusTimer.
                MainScreen.drawImage(MainScreen.hintTimer + MainScreen.pathX[MainScreen.bonusTimer], MainScreen.hintIndex + 21 + MainScreen.pathY[MainScreen.bonusTimer], 204 + MainScreen.spawnTimer);
                return;
            }
            if ((MainScreen.fallTimer & 2) == 2) {
                MainScreen.unlockStates[26] = MainScreen.hintTimer;
                MainScreen.unlockStates[27] = MainScreen.hintIndex - 78;
                MainScreen.drawHud2();
                MainScreen.drawImage(MainScreen.hintTimer - 19, MainScreen.hintIndex + 28, 0 + (61 + MainScreen.stageIndex % 2));
                return;
            }
            return;
        }
        MainScreen.setTextColor(0);
        // The backdrop spans objDestY[15]-102 to objDestY[15]-1, ending just above actor 15's y.
        MainScreen.fillRoundRectCorners(MainScreen.hintTimer - 60, MainScreen.objDestY[15] - 102, MainScreen.hintTimer + 60, MainScreen.objDestY[15] - 1, 2);
        // drawActors runs between beginActorDraw and endActorDraw. Actor 15 is drawn afterwards,
        // then gridLeft is set to 15 and objLife[15] cleared before drawActorMarker and
        // drawActorInfo draw its name box (as drawWorld does for type-3 units).
        beginActorDraw();
        this.drawActors();
        endActorDraw();
        drawEntity(15);
        MainScreen.gridLeft = 15;
        MainScreen.objLife[15] = 0;
        MainScreen.drawActorMarker();
        MainScreen.drawActorInfo();
    }

    private static final void drawListBox() {
        MainScreen.bonus = MainScreen.hintTimer - 81;
        // The box is 6 rows tall and vertically centered. With stageY 320 and stageState 16,
        // highScore is 112 and the box spans 112-208.
        MainScreen.highScore = MainScreen.stageY / 2 - 3 * MainScreen.stageState;
        // The shadow is drawn first, offset 4 px right and stageState/4 down, so the panel covers
        // all of it but the edge.
        MainScreen.setTextColor(MainScreen.descriptionSeen[39]);
        MainScreen.fillRectCorners(MainScreen.bonus + 4, MainScreen.highScore + MainScreen.stageState / 4, MainScreen.bonus + 4 + 157, MainScreen.highScore + 6 * MainScreen.stageState + MainScreen.stageState / 4);
        MainScreen.setTextColor(0);
        MainScreen.fillRectCorners(MainScreen.bonus, MainScreen.highScore, MainScreen.bonus + 157, MainScreen.highScore + 6 * MainScreen.stageState);
        MainScreen.setTextColor(3);
        MainScreen.fillRectCorners(MainScreen.bonus + 4, MainScreen.highScore + MainScreen.stageState / 4, MainScreen.bonus + 3 + 145, MainScreen.highScore + 6 * MainScreen.stageState - MainScreen.stageState / 4);
        MainScreen.drawListRows();
    }

    private static final void drawListRows() {
        // Five rows start half a row below the box top, one stageState apart; optionTexts[0..4] must
        // exist.
        MainScreen.highScore = MainScreen.stageY / 2 - 3 * MainScreen.stageState + MainScreen.stageState / 2;
        MainScreen.score = 0;
        while (MainScreen.score < 5) {
            MainScreen.itemIndex = MainScreen.getUnsignedByte(MainScreen.mapTable[45], MainScreen.score);
            // The row equal to animFrames[2] gets marker image 82 and text style 46. The marker
            // shifts one pixel with stageIndex.
            if (MainScreen.animFrames[2] == MainScreen.score) {
                MainScreen.drawImage(MainScreen.hintTimer - 49 + MainScreen.stageIndex % 2 - 10, MainScreen.highScore + MainScreen.stageIndex % 2, 82);
            }
            MainScreen.setColorsAligned(MainScreen.animFrames[2] == MainScreen.score ? 46 : 1, 4, 1);
            MainScreen.drawTextLine(MainScreen.hintTimer, MainScreen.highScore, MainScreen.optionTexts[MainScreen.score]);
            MainScreen.highScore += MainScreen.stageState;
            ++MainScreen.score;
        }
    }

    private static final void drawScreenOverlay() {
        switch (MainScreen.maxCombo) {
            case 109: {
                MainScreen.drawChoiceBar();
            }
            // Case 109 has no return of its own and falls into this return. Mode 109 therefore
            // draws the choice bar without the curtain, and mode 107 draws nothing here.
            case 107: {
                return;
            }
            case 108: {
                MainScreen.drawChoiceBar();
                MainScreen.setTextColor(3);
                // Curtain half-gap: matchCount 0, 1 and 2 give 90, 60 and 30 px, and step 3 gives
                // 1 px. The two fills below leave an opening 2*bonus wide around hintTimer: 180 px
                // at step 0 and 2 px at step 3.
                MainScreen.bonus = MainScreen.matchCount == 3 ? 1 : (3 - MainScreen.matchCount) * 30;
                MainScreen.fillRectCorners(0, 0, MainScreen.hintTimer - MainScreen.bonus, MainScreen.stageY);
                MainScreen.fillRectCorners(MainScreen.hintTimer + MainScreen.bonus, 0, MainScreen.stageX, MainScreen.stageY);
                return;
            }
        }
    }

    private static final void drawInfoPanel() {
        MainScreen.clearScreenDark();
        MainScreen.itemIndex = MainScreen.hintTimer - 75;
        MainScreen.popupTimer = MainScreen.hintIndex - 85;
        MainScreen.setTextColor(0);
        MainScreen.fillRectCorners(MainScreen.itemIndex, MainScreen.popupTimer, MainScreen.hintTimer + 75, MainScreen.hintIndex - 7);
        MainScreen.score = 0;
        while (MainScreen.score < 4) {
            MainScreen.drawImage(MainScreen.itemIndex, MainScreen.popupTimer, 79 + (14 + MainScreen.score));
            ++MainScreen.score;
        }
        MainScreen.setTextColor(3);
        MainScreen.score = 0;
        while (MainScreen.score < 3) {
            MainScreen.drawLine(MainScreen.itemIndex + 1 + MainScreen.score, MainScreen.popupTimer, MainScreen.itemIndex + 81 + MainScreen.score, MainScreen.popupTimer + 42);
            MainScreen.drawLine(MainScreen.itemIndex + 100 + MainScreen.score, MainScreen.popupTimer + 52, MainScreen.hintTimer + 75 + MainScreen.score, MainScreen.hintIndex - 7);
            ++MainScreen.score;
        }
        // Wrap width for this panel; wrapTextLines reads tween.maxWidth.
        MainScreen.tween.maxWidth = 180;
        MainScreen.unlockStates[18] = MainScreen.objLayer[2];
        MainScreen.checkReady2();
        byte[] source;
        // descriptionTexts holds two entries per cursorFrame, counting from 1. The odd slot is used
        // as-is when descriptionSeen[20] is set; the even slot is formatted with a number otherwise.
        // cursorFrame 11 always takes the even slot unformatted. cursorFrame must be at least 1.
        if (MainScreen.descriptionSeen[20] != 0 && MainScreen.cursorFrame != 11) {
            source = MainScreen.descriptionTexts[(MainScreen.cursorFrame - 1) * 2 + 1];
        } else if (MainScreen.cursorFrame != 11) {
            MainScreen.itemIndex = MainScreen.getUnsignedByte(MainScreen.mapTable[1], MainScreen.cursorFrame);
            if (MainScreen.getUnsignedByte(MainScreen.mapTable[0], 132 + MainScreen.cursorFrame) == 0) {
                // The number is divided by 60 when the mapTable[0] entry at 132+cursorFrame is
                // zero, so 180 becomes 3.
                MainScreen.itemIndex /= 60;
            }
            MainScreen.nameBuffer = MainScreen.formatOne(MainScreen.nameBuffer, MainScreen.descriptionTexts[(MainScreen.cursorFrame - 1) * 2], MainScreen.itemIndex);
            source = MainScreen.nameBuffer;
        } else {
            source = MainScreen.descriptionTexts[(MainScreen.cursorFrame - 1) * 2];
        }
        MainScreen.scoreText = MainScreen.strcpy(MainScreen.scoreText, source);
        MainScreen.wrapTextLines();
        MainScreen.setColorsAligned(0, 3, 1);
        MainScreen.score = 0;
        // Reveal: clockValue/10 + 1 rows are drawn, capped by lineCount. Earlier rows use color 3,
        // and the newest one steps through 6 - (clockValue%10)/3, giving 6,6,6,5,5,5,4,4,4,3. For
        // example, clockValue 25 draws rows 0-2: rows 0 and 1 in color 3 and row 2 in color 5.
        while (MainScreen.score < MainScreen.tween.lineCount && MainScreen.score < MainScreen.clockValue / 10 + 1) {
            MainScreen.setTextColorMode(MainScreen.score <= MainScreen.clockValue / 10 - 1 ? 3 : 6 - MainScreen.clockValue % 10 / 3);
            MainScreen.drawText(MainScreen.hintTimer, MainScreen.hintIndex + MainScreen.score * MainScreen.stageState, MainScreen.lineTexts[MainScreen.score]);
            ++MainScreen.score;
        }
        MainScreen.setTextColorMode(3);
    }

    /* Wraps scoreText into rows no wider than tween.maxWidth pixels,
       breaking at spaces or at '^'.  Fills MainScreen.rowBytes[] and
       MainScreen.objectSet.lineCount (the line count) */
    private static final void wrapTextLines() {
        // The chain resets position, lineStart, wordLength and lineCount to 0.
        MainScreen.tween.position = 0;
        MainScreen.tween.lineStart = MainScreen.tween.position;
        MainScreen.tween.wordLength = MainScreen.tween.lineStart;
        MainScreen.tween.lineCount = MainScreen.tween.wordLength;
        while (true) {
            MainScreen.tween.currentChar = MainScreen.getUnsignedByte(MainScreen.scoreText, MainScreen.tween.position);
            // A zero byte ends the text. Empty text leaves lineCount 0 and writes no row.
            // Otherwise the rest becomes the last row, which has zero length if the text ends
            // right after a break.
            if (MainScreen.tween.currentChar == 0) {
                if (MainScreen.tween.position != 0) {
                    MainScreen.lineTexts[MainScreen.tween.lineCount] = MainScreen.substring(MainScreen.lineTexts[MainScreen.tween.lineCount], MainScreen.scoreText, MainScreen.tween.lineStart, MainScreen.tween.position - MainScreen.tween.lineStart);
                    ++MainScreen.tween.lineCount;
                    return;
                }
                return;
            }
            // A byte with the high bit set starts a two-byte character. Both bytes are measured
            // and kept on the same row.
            MainScreen.tween.charSize = (MainScreen.tween.currentChar & 0x80) == 0 ? 1 : 2;
            // On every row after the first, a space at the row start is skipped, so wrapped rows
            // never begin with a blank. The first row keeps its leading spaces.
            if (MainScreen.tween.lineCount != 0 && MainScreen.tween.lineStart == MainScreen.tween.position && MainScreen.tween.currentChar == 32) {
                ++MainScreen.tween.lineStart;
                ++MainScreen.tween.position;
                continue;
            }
            MainScreen.tween.lineBuffer = MainScreen.substring(MainScreen.tween.lineBuffer, MainScreen.scoreText, MainScreen.tween.lineStart, MainScreen.tween.position - MainScreen.tween.lineStart + MainScreen.tween.charSize);
            MainScreen.tween.wordLength = MainScreen.tween.currentChar == 32 ? 0 : MainScreen.tween.wordLength + 1;
            // Keep extending the row while it still fits. '^' (94) forces a break even when there
            // is room.
            if (MainScreen.measureText(MainScreen.tween.lineBuffer) <= MainScreen.tween.maxWidth && MainScreen.tween.currentChar != 94) {
                MainScreen.tween.position += MainScreen.tween.charSize;
                continue;
            }
            // Overflow inside a word: move position back by wordLength and end the row before the
            // word, so the word starts the next row whole.
            if (MainScreen.tween.currentChar != 32 && MainScreen.getUnsignedByte(MainScreen.scoreText, MainScreen.tween.position + 1) != 32 && MainScreen.tween.currentChar != 94) {
                MainScreen.tween.position -= MainScreen.tween.wordLength;
                MainScreen.tween.currentChar = MainScreen.getUnsignedByte(MainScreen.scoreText, MainScreen.tween.position);
                MainScreen.lineTexts[MainScreen.tween.lineCount] = MainScreen.substring(MainScreen.lineTexts[MainScreen.tween.lineCount], MainScreen.scoreText, MainScreen.tween.lineStart, MainScreen.tween.position - MainScreen.tween.lineStart);
            } else {
                // Otherwise the row ends at a space, at the last character of a word, or at '^'.
                // For '^' the row excludes the marker. In the other cases the row is lineBuffer,
                // which includes the current character. The next byte is then consumed; a space
                // there is dropped by the leading-space check.
                MainScreen.lineTexts[MainScreen.tween.lineCount] = MainScreen.tween.currentChar == 94 ? MainScreen.substring(MainScreen.lineTexts[MainScreen.tween.lineCount], MainScreen.scoreText, MainScreen.tween.lineStart, MainScreen.tween.position - MainScreen.tween.lineStart) : MainScreen.strcpy(MainScreen.lineTexts[MainScreen.tween.lineCount], MainScreen.tween.lineBuffer);
                ++MainScreen.tween.lineStart;
                ++MainScreen.tween.position;
                MainScreen.tween.currentChar = MainScreen.getUnsignedByte(MainScreen.scoreText, MainScreen.tween.position);
            }
            MainScreen.tween.wordLength = 0;
            MainScreen.tween.lineStart = MainScreen.tween.position;
            ++MainScreen.tween.lineCount;
            // lineStarts[n] is the byte offset where row n begins; entry 0 is not written here.
            MainScreen.tween.lineStarts[MainScreen.tween.lineCount] = MainScreen.tween.position;
        }
    }

    private static final void setCursor(int left, int right) {
        MainScreen.camera.leftIcon = left;
        MainScreen.camera.rightIcon = right;
        // The center icon is always reset to 12 here.
        MainScreen.camera.centerIcon = 12;
    }

    private static final void drawCursorRow() {
        // Row y: states 16-18 use stageWidth-8 and state 8 uses pauseTimer+46. Other states sit above
        // stageWidth by stageCount, one image-88 height and a quarter row.
        MainScreen.itemIndex = combo == 17 || combo == 18 || combo == 16 ? MainScreen.stageWidth - 15 + 7 : MainScreen.combo == 8 ? MainScreen.pauseTimer + 46 : MainScreen.stageWidth - MainScreen.stageCount - MainScreen.getImageHeight(88) - MainScreen.stageState / 4;
        MainScreen.setTextColor(133);
        // Icon 12 means empty. In state 7 an empty slot is still filled with a box the size of
        // image 88 (left) or 89 (right).
        if (MainScreen.camera.leftIcon != 12 || MainScreen.combo == 7) {
            if (MainScreen.camera.leftIcon != 12) {
                MainScreen.drawImage(MainScreen.maxInt(1, MainScreen.hintTimer - 81), MainScreen.itemIndex, 79 + MainScreen.getUnsignedByte(MainScreen.mapTable[29], MainScreen.camera.leftIcon));
            } else {
                MainScreen.fillRectCorners(MainScreen.maxInt(1, MainScreen.hintTimer - 81), MainScreen.itemIndex, MainScreen.maxInt(1, MainScreen.hintTimer - 81) + MainScreen.getImageWidth(88), MainScreen.itemIndex + MainScreen.getImageHeight(88));
            }
        }
        if (MainScreen.camera.rightIcon != 12 || MainScreen.combo == 7) {
            if (MainScreen.camera.rightIcon != 12) {
                MainScreen.popupTimer = MainScreen.getUnsignedByte(MainScreen.mapTable[29], MainScreen.camera.rightIcon);
                MainScreen.popupIndex = MainScreen.getImageWidth(79 + MainScreen.popupTimer);
                MainScreen.drawImage(MainScreen.minInt(MainScreen.stageX - MainScreen.popupIndex - 1, MainScreen.hintTimer + 81 - MainScreen.popupIndex), MainScreen.itemIndex, 79 + MainScreen.popupTimer);
            } else {
                MainScreen.fillRectCorners(MainScreen.minInt(MainScreen.stageX - MainScreen.popupIndex - 1, MainScreen.hintTimer + 81 - MainScreen.popupIndex), MainScreen.itemIndex, MainScreen.minInt(MainScreen.stageX - MainScreen.popupIndex - 1, MainScreen.hintTimer + 81 - MainScreen.popupIndex) + MainScreen.getImageWidth(89), MainScreen.itemIndex + MainScreen.getImageHeight(89));
            }
        }
        if (MainScreen.camera.centerIcon != 12) {
            MainScreen.popupTimer = MainScreen.getUnsignedByte(MainScreen.mapTable[29], MainScreen.camera.centerIcon);
            MainScreen.setTextColor(0);
            MainScreen.popupIndex = MainScreen.hintTimer + 76;
            // The center box ends at hintTimer+76. Its left edge is the icon width plus 20 px (18 +
            // 2) further left.
            MainScreen.bonus = MainScreen.popupIndex - (18 + MainScreen.getImageWidth(79 + MainScreen.popupTimer)) - 2;
            // Center icon y is stageWidth-8 in states 16-18 and pauseTimer+70 otherwise.
            MainScreen.highScore = (combo == 17 || combo == 18 || combo == 16 ? MainScreen.stageWidth - 15 : MainScreen.pauseTimer) + (combo == 17 || combo == 18 || combo == 16 ? 7 : 70);
            MainScreen.fillRoundRectCorners(MainScreen.bonus, MainScreen.highScore, MainScreen.popupIndex, MainScreen.highScore + 15, 2);
            MainScreen.drawImage(MainScreen.bonus, MainScreen.highScore, 141);
            MainScreen.drawImage(MainScreen.bonus, MainScreen.highScore, 79 + MainScreen.popupTimer);
        }
    }

    private static final int identity(int value) {
        return value;
    }

    private static final void setPageRange(int pageStart, int pageEnd) {
        // menuIndex and menuCount hold the messageTexts indexes for the left and right footer labels.
        MainScreen.menuIndex = pageStart;
        MainScreen.menuCount = pageEnd;
    }

    private static final void drawRangeHighlight() {
        // Only both labels equal to menuHeight suppress the bar.
        if (MainScreen.menuIndex == MainScreen.menuHeight && MainScreen.menuCount == MainScreen.menuHeight) {
            return;
        }
        MainScreen.setTextColor(3);
        MainScreen.fillRectCorners(0, MainScreen.stageWidth, MainScreen.stageX, MainScreen.stageY);
        MainScreen.setColorsAligned(0, 3, 0);
        MainScreen.drawTextLine(0, MainScreen.stageWidth, MainScreen.messageTexts[MainScreen.menuIndex]);
        // Right label is flush with the screen edge by subtracting its width.
        MainScreen.drawTextLine(MainScreen.stageX - MainScreen.measureText(MainScreen.messageTexts[MainScreen.menuCount]), MainScreen.stageWidth, MainScreen.messageTexts[MainScreen.menuCount]);
    }

    private final void drawActiveScreen() {
        // While paused is set, only the progress footer is drawn and the state's screen is
        // skipped.
        if (MainScreen.paused) {
            MainScreen.setTextColor(3);
            MainScreen.fillRectCorners(0, MainScreen.stageWidth, MainScreen.stageX, MainScreen.stageY);
            MainScreen.setColorsAligned(0, 3, 0);
            MainScreen.drawTextLine(MainScreen.stageX - MainScreen.measureText(MainScreen.titleText) - 2, MainScreen.stageWidth, MainScreen.titleText);
            if (MainScreen.paused) {
                MainScreen.setTextColor(0);
                // Bar width is stageX*charCount/100; 50 on a 240-wide screen gives 120
                // px. Multiplying first keeps the precision.
                MainScreen.fillRectCorners(0, MainScreen.stageWidth, MainScreen.stageX * MainScreen.charCount / 100, MainScreen.stageY);
            }
            return;
        }
        // State 15 and values outside 1-21 draw no screen.
        switch (MainScreen.combo) {
            case 1: {
                this.drawCenterPanel();
                break;
            }
            case 2: {
                this.drawPageRows();
                break;
            }
            case 3: {
                this.drawScene();
                break;
            }
            case 4: {
                MainScreen.drawMenuBackdrop();
                break;
            }
            case 5: {
                this.drawRankScreen();
                break;
            }
            case 6: {
                this.drawFooterPanel();
                break;
            }
            case 7: {
                this.drawHighScoreScreen();
                break;
            }
            case 8: {
                this.drawSettingsScreen();
                break;
            }
            case 9: {
                this.drawHelpScreen();
                break;
            }
            case 10: {
                MainScreen.drawConfirmScreen();
                break;
            }
            case 11: 
            case 12: 
            case 13: {
                MainScreen.drawHeader();
                break;
            }
            case 14: {
                this.drawPreview();
                break;
            }
            case 16: {
                this.drawTwoPanels();
                break;
            }
            case 17: 
            case 18: {
                this.drawStatus();
                break;
            }
            case 19: {
                switch (MainScreen.maxCombo) {
                    case 100: {
                        if (MainScreen.itemStates[7] == 0) {
                            MainScreen.clearFrame();
                            break;
                        }
                        MainScreen.drawCounter();
                        break;
                    }
                    case 101: 
                    case 102: {
                        MainScreen.clearFrame();
                        break;
                    }
                    case 103: {
                        MainScreen.drawInfoPanel();
                        break;
                    }
                    case 105: {
                        MainScreen.drawListBox();
                        break;
                    }
                    case 106: {
                        MainScreen.drawPanelFrame();
                        break;
                    }
                    case 107: 
                    case 108: 
                    case 109: {
                        MainScreen.drawScreenOverlay();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 20: {
                this.drawHeaderPanel();
                break;
            }
            case 21: {
                MainScreen.drawOptionBox();
            }
        }
        // && binds tighter than ||, so state 19 qualifies only in maxCombo 100 with cursorY 4,
        // or in maxCombo 106. The labels are drawn over the state's screen.
        if (MainScreen.combo == 4 || MainScreen.combo == 5 || MainScreen.combo == 7 || MainScreen.combo == 8 || MainScreen.combo == 9 || MainScreen.combo == 21 || MainScreen.combo == 20 || MainScreen.combo == 19 && (MainScreen.maxCombo == 100 && MainScreen.cursorY == 4 || MainScreen.maxCombo == 106) || MainScreen.combo == 10 || MainScreen.combo == 11 || MainScreen.combo == 13 || MainScreen.combo == 12) {
            MainScreen.drawRangeHighlight();
        }
    }

    private final void beginScroll() {
        // The flag is set before the refresh so that repaint already shows the bar.
        MainScreen.paused = true;
        this.refreshDisplay();
    }

    private static final void endScroll() {
        MainScreen.paused = false;
        // Clears the bar without repainting; the next refresh draws the state's screen again.
        MainScreen.charCount = 0;
    }

    private final void setScrollOffset(int percent) {
        MainScreen.charCount = percent;
        // percent is always stored, but a repaint happens only while the bar is active.
        if (MainScreen.paused) {
            this.refreshDisplay();
        }
    }

    private static int measureText(byte[] text) {
        int len = MainScreen.strlen(text);
        // charBuffer is one static scratch array shared by measureText, drawText and drawTextLine.
        // It grows to the longest text and never shrinks.
        if (MainScreen.charBuffer.length < len) {
            MainScreen.charBuffer = new char[len];
        }
        for (int i = 0; i < len; ++i) {
            // Each byte becomes one char by cast; nothing here joins two-byte characters.
            MainScreen.charBuffer[i] = (char)text[i];
        }
        return font.charsWidth(MainScreen.charBuffer, 0, len);
    }

    private static int computeRowHeight() {
        return font.getHeight();
    }

    private static void drawText(int x, int y, byte[] text) {
        int len = MainScreen.strlen(text);
        int color = bufferGraphics.getColor();
        if (MainScreen.charBuffer.length < len) {
            MainScreen.charBuffer = new char[len];
        }
        for (int i = 0; i < len; ++i) {
            MainScreen.charBuffer[i] = (char)text[i];
        }
        // The bar behind the text is drawn first, as wide as the measured text, so the characters
        // land on top of it.
        MainScreen.drawTextBar(x, y, color, font.charsWidth(MainScreen.charBuffer, 0, len));
        MainScreen.drawCharRun(x, y, MainScreen.charBuffer, color, len);
    }

    private static void drawCharRun(int x, int y, char[] chars, int color, int length) {
        int step;
        // Graphics anchors: 17 = HCENTER|TOP, 24 = RIGHT|TOP, 20 = LEFT|TOP.
        switch (drawAnchor) {
            case 1: {
                step = 17;
                break;
            }
            case 2: {
                step = 24;
                break;
            }
            default: {
                step = 20;
            }
        }
        // Characters are drawn in clipX, then the caller's color is restored so later
        // fills keep it.
        if (color != clipX) {
            MainScreen.applyColor(clipX);
        }
        bufferGraphics.drawChars(chars, 0, length, x, y, step);
        bufferGraphics.setColor(color);
    }

    private static void drawTextLine(int x, int y, byte[] text) {
        int len = MainScreen.strlen(text);
        int color = bufferGraphics.getColor();
        if (MainScreen.charBuffer.length < len) {
            MainScreen.charBuffer = new char[len];
        }
        for (int i = 0; i < len; ++i) {
            MainScreen.charBuffer[i] = (char)text[i];
        }
        MainScreen.drawCharRun(x, y, MainScreen.charBuffer, color, len);
    }
}
