import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Canvas that draws every screen from static state. Helpers share scratch statics (baseX, baseY,
 * loopIndex, tempValue, currentValue), so each method resets them before use rather than trusting
 * values from before a call.
 */
public final class MainScreen extends Canvas implements Runnable {
    public int cursorRow = -21;
    public int cursorCol = -22;
    public int frameTick;
    public Player[] sounds = new Player[21];
    public static boolean soundEnabled = true;
    private static Midlet midlet;
    private static Display display;
    private static DataInputStream dataStream;
    private static byte[][] resourceData = new byte[212][];
    private static int[] keyBuffer = new int[5];
    private static int countdown = -10;
    private static int frameCounter = 0;
    /**
     * languageCodes and languageNames are parallel by index; "us" pairs with the second "English".
     */
    private static String[] languageCodes = new String[]{"en", "de", "es", "it", "fr", "us"};
    private static String[] languageNames = new String[]{"English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais", "English"};
    private static int[] heights = new int[5];
    private static byte[] buffer2 = new byte[13];
    public static int cursorY;
    public static int drawY2;
    public static int frameCount3;
    private static int[] gridStates;
    private static int delay;
    private static int[] eventQueue;
    private static int bufferEnd;
    private static Graphics graphics;
    private static int fallbackColor;
    private static int alignment;
    private static Font font;
    private static byte[][] labels;
    private static byte[] footerText;
    private static byte[][] commandData;
    private static int animTimer;
    private static int commandY;
    private static int btnNone;
    private static byte[][] pageNames;
    private static boolean objectReady;
    private static int horizonY;
    private static byte[] canvasImage;
    private static byte[] auxBytes;
    private static ImageTable objectSet;
    private static byte[][] rowBytes;
    private static byte[] dialogText;
    private static int loopIndex;
    private static int attackResult;
    private static int baseX;
    private static int baseY;
    private static int fadeLevel;
    private static int currentState;
    private static int gameMode;
    private static int[] counters;
    private static CursorState cursor;
    private static int[] bitBuffer;
    private static Bounds decoder;
    private static int[] columnOffsets;
    private static int screenWidth;
    private static int screenHeight;
    private static int footerY;
    private static int hintY;
    private static int hasSpecial;
    private static int rowHeight;
    private static byte[][] extraImages;
    private static int levelType;
    private static int levelType2;
    private static int bonusPoints;
    private static int stepCounter;
    private static int flag;
    private static int colIndex;
    private static int centerX;
    private static int centerY;
    private static int drawHeaderPanel;
    private static int originX;
    private static int originY;
    private static int anchorX;
    private static int cameraX;
    private static int velocityX;
    private static int velocityY;
    private static int stageWidth;
    private static int actor;
    private static int boxCount;
    private static int drawSettingsScreen;
    private static int tempValue;
    private static int currentValue;
    private static int drawConfirmScreen;
    private static int bitValue;
    private static int blinkState;
    private static int offsetY;
    private static int animTick;
    private static int[] order;
    private static int[] flags2;
    private static int[] cachedOffsets;
    private static int[] counters2;
    private static int frameCount;
    private static int gravityAccel;
    private static int[] unitType;
    private static int[] actorKind;
    private static int[] posX;
    private static int[] posY;
    private static int[] prevX;
    private static int[] prevY;
    private static int[] cachedItems;
    private static int[] actorHalfH;
    private static int[] actionType;
    private static int[] actorAttrs;
    private static int[] actorHealth;
    private static int[] itemX;
    private static int[] heightTable;
    private static byte[][] bitmapData;
    private static int scrollPercent;
    private static char[] charBuffer;

    private static final void drawChoiceBar() {
        MainScreen.fillScreen(3);
        // Every x and y in this panel adds velocityX/velocityY, so the panel moves as one. The
        // rows are 21 px apart, at centerY-81 and centerY-60.
        MainScreen.baseY = MainScreen.centerY - 81 + MainScreen.velocityY;
        MainScreen.loopIndex = 0;
        while (MainScreen.loopIndex < 2) {
            if (MainScreen.counters2[16] == 1) {
                MainScreen.baseX = MainScreen.loopIndex == 0 ? MainScreen.centerX - 49 : MainScreen.centerX - 60;
                MainScreen.setTextColor(MainScreen.loopIndex == 0 ? 2 : 34);
            } else {
                MainScreen.baseX = MainScreen.loopIndex == 0 ? MainScreen.centerX - 60 : MainScreen.centerX - 49;
                MainScreen.setTextColor(MainScreen.loopIndex == 0 ? 119 : 2);
            }
            MainScreen.fillRectColor(MainScreen.baseX + MainScreen.velocityX, MainScreen.baseY, MainScreen.baseX + 31 + MainScreen.velocityX, MainScreen.baseY + 12, 2);
            // tempValue equals loopIndex XOR counters2[16]: 1 for row 0 when counters2[16] is 1,
            // and 1 for row 1 otherwise. It picks both the fill color and the text font below.
            MainScreen.tempValue = MainScreen.counters2[16] == 1 ? (MainScreen.loopIndex == 0 ? 1 : 0) : (MainScreen.loopIndex == 0 ? 0 : 1);
            MainScreen.setTextColor(MainScreen.tempValue);
            // The bar's right end mirrors baseX across the screen width. With baseX 60 on a
            // 240-wide screen, the fill ends at 179 and the edge line is at x=180.
            MainScreen.fillRect(MainScreen.baseX + 27 + MainScreen.velocityX, MainScreen.baseY, MainScreen.screenWidth - MainScreen.baseX - 1 + MainScreen.velocityX, MainScreen.baseY + 12);
            MainScreen.drawVerticalLine(MainScreen.screenWidth - MainScreen.baseX + MainScreen.velocityX, MainScreen.baseY + 1, MainScreen.baseY + 12 - 1);
            MainScreen.drawImage(MainScreen.baseX + 1 + MainScreen.velocityX, MainScreen.baseY, 79 + (50 + MainScreen.loopIndex));
            MainScreen.baseX = MainScreen.screenWidth - MainScreen.baseX - 6 + MainScreen.velocityX;
            // With counters2[77] nonzero, image 39+(counters2[77]-1) is drawn under the row, and
            // baseX moves left by its width before the value text is drawn.
            if (MainScreen.counters2[77] != 0) {
                MainScreen.currentValue = 39 + (MainScreen.counters2[77] - 1);
                MainScreen.baseX -= MainScreen.getImageWidth(0 + MainScreen.currentValue);
                MainScreen.drawConfirmScreen = 0;
                MainScreen.drawImage(MainScreen.baseX, MainScreen.baseY + 13, 0 + MainScreen.currentValue);
            }
            if (MainScreen.counters2[77] == 0) {
                MainScreen.drawTimeText(MainScreen.loopIndex == 0 ? MainScreen.counters2[17] : MainScreen.bonusPoints, MainScreen.baseX, MainScreen.baseY + 1, MainScreen.tempValue == 0 ? 18 : 21);
            } else {
                // When counters2[77] is 5, the value text sits one pixel higher.
                MainScreen.drawTimeText(MainScreen.loopIndex == 0 ? MainScreen.counters2[17] : MainScreen.bonusPoints, MainScreen.baseX, MainScreen.baseY + (MainScreen.counters2[77] == 5 ? 0 : 1), MainScreen.tempValue == 0 ? 10 : 20);
            }
            MainScreen.baseY += 21;
            ++MainScreen.loopIndex;
        }
        if (MainScreen.counters2[16] == 1) {
            MainScreen.baseY = MainScreen.centerY + 46 + MainScreen.velocityY;
            MainScreen.setTextColor(0);
            MainScreen.fillRect(MainScreen.centerX - 16 + MainScreen.velocityX, MainScreen.baseY - 63, MainScreen.centerX + 16 - 1 + MainScreen.velocityX, MainScreen.baseY - 1);
            MainScreen.loopIndex = 0;
            while (MainScreen.loopIndex < 2) {
                MainScreen.attackResult = 0;
                while (MainScreen.attackResult < 2) {
                    MainScreen.drawImageMirrored(MainScreen.centerX + MainScreen.velocityX, MainScreen.baseY, 79 + (47 + MainScreen.attackResult), MainScreen.loopIndex);
                    ++MainScreen.attackResult;
                }
                // The second x offset is 1*56*3/2 = 84, so the two sprites sit at centerX-42 and
                // centerX+42. loopIndex also selects the mirroring and staggers the animation
                // frame.
                MainScreen.drawImageMirrored(MainScreen.centerX - 42 + MainScreen.loopIndex * 56 * 3 / 2 + MainScreen.velocityX, MainScreen.baseY - 37 + 2, 79 + (45 + (MainScreen.animTick + MainScreen.loopIndex) % 2), MainScreen.loopIndex);
                ++MainScreen.loopIndex;
            }
        }
        MainScreen.currentValue = 0;
        if (MainScreen.counters2[16] == 1) {
            MainScreen.currentValue = 61;
        }
        // Centers image currentValue (0, or 61 when counters2[16] is 1) on centerX. animTick%2
        // alternates between that index and the next one.
        MainScreen.drawConfirmScreen = MainScreen.centerX - (MainScreen.getImageWidth(0 + MainScreen.currentValue) >> 1) + MainScreen.velocityX;
        MainScreen.bitValue = MainScreen.centerY + 28 + MainScreen.velocityY + (MainScreen.counters2[16] == 0 ? 12 : 0);
        MainScreen.drawImage(MainScreen.drawConfirmScreen, MainScreen.bitValue, 0 + (MainScreen.currentValue + MainScreen.animTick % 2));
        if (MainScreen.counters2[16] == 1) {
            MainScreen.drawImage(MainScreen.drawConfirmScreen, MainScreen.bitValue, 0 + (63 + MainScreen.animTick % 2));
        }
        MainScreen.cachedOffsets[7] = MainScreen.centerX - 73 + MainScreen.velocityX;
        MainScreen.cachedOffsets[8] = MainScreen.centerY + 46 + MainScreen.velocityY;
        MainScreen.drawFrame();
        if (MainScreen.flag == 0 && MainScreen.gameMode == 109) {
            MainScreen.baseX = MainScreen.centerX + 15 + MainScreen.velocityX;
            MainScreen.baseY = MainScreen.centerY + 69 + MainScreen.velocityY;
            MainScreen.setTextColor(1);
            MainScreen.fillRect(MainScreen.baseX, MainScreen.baseY - 1, MainScreen.centerX + 72 + MainScreen.velocityX, MainScreen.baseY + 13);
            MainScreen.drawHorizontalLine(MainScreen.baseX + 2, MainScreen.centerX + 72 - 2 + MainScreen.velocityX, MainScreen.baseY + 10);
            MainScreen.drawImage(MainScreen.baseX, MainScreen.baseY - 3, 141);
            MainScreen.drawImage(MainScreen.baseX + 19, MainScreen.baseY, 146);
        }
        if (MainScreen.stepCounter <= 5 && MainScreen.gameMode == 109) {
            MainScreen.drawImage(MainScreen.centerX + 19 + MainScreen.velocityX, MainScreen.centerY - 7 + MainScreen.velocityY, 79 + (MainScreen.counters2[16] == 1 ? 53 : 52));
            // These conditions include those of the block at 180 (flag 0, gameMode 109), so
            // baseX/baseY still hold that block's values here.
            if (MainScreen.counters2[16] != 1 && MainScreen.flag == 0 && MainScreen.stepCounter == 0 && MainScreen.animTick % 2 == 0) {
                MainScreen.drawImageSet(MainScreen.baseX, MainScreen.baseY - 3, 141, 1124, 62);
            }
        }
        MainScreen.baseX = MainScreen.centerX + 66 + MainScreen.velocityX;
        // y comes from cachedOffsets[8], read after drawFrame(), plus one pixel.
        MainScreen.baseY = MainScreen.cachedOffsets[8] + 1;
        MainScreen.baseX = MainScreen.drawTimeText(MainScreen.counters2[79], MainScreen.baseX, MainScreen.baseY, MainScreen.counters2[16] == 1 ? 23 : 22);
        MainScreen.setTextColor(MainScreen.counters2[16] == 1 ? 113 : 2);
        // drawTimeText returns an x, and these two fills form a small cross left of it. The
        // vertical bar covers x-7..x-6 over y+6..y+13; the horizontal bar covers x-9..x-2 over
        // y+9..y+10.
        MainScreen.fillRect(MainScreen.baseX - 7, MainScreen.baseY + 6, MainScreen.baseX - 7 + 1, MainScreen.baseY + 13);
        MainScreen.fillRect(MainScreen.baseX - 7 - 2, MainScreen.baseY + 9, MainScreen.baseX - 7 - 2 + 7, MainScreen.baseY + 10);
    }

    private final void drawFooterPanel() {
        // Both branches pass 3, so the fill does not depend on flag.
        MainScreen.fillScreen((MainScreen.flag & 1) != 1 && (MainScreen.flag & 2) != 2 ? 3 : 3);
        MainScreen.setTextColor(133);
        MainScreen.fillRectColor(MainScreen.centerX - 84, MainScreen.centerY + 48, MainScreen.centerX + 84 - 1, MainScreen.centerY + 48 + (MainScreen.rowHeight + 4), 1);
        MainScreen.drawImage(MainScreen.centerX - 84, MainScreen.centerY + 48, 123);
        MainScreen.setTextColor(3);
        MainScreen.drawRectOutline(MainScreen.centerX - 84, MainScreen.centerY + 48 + (MainScreen.rowHeight + 4), 3, 1);
        MainScreen.drawRectOutline(MainScreen.centerX + 84, MainScreen.centerY + 48 + (MainScreen.rowHeight + 4), 3, 1);
        MainScreen.setTextColor(0);
        MainScreen.fillRect(MainScreen.centerX - 79, MainScreen.centerY + 48 + 1, MainScreen.centerX + 79 - 1, MainScreen.centerY + 48 + 1 + (MainScreen.rowHeight + 2));
        MainScreen.drawDotGrid(MainScreen.centerX - 79, MainScreen.centerY + 48 + 1, MainScreen.centerX + 79 - 1, MainScreen.centerY + 48 + 1 + (MainScreen.rowHeight + 2), 33);
        // Flag bits are tested in priority 1, then 2, then 4. With none set, auxBytes keeps its
        // previous contents and is still formatted into commandData[23].
        if ((MainScreen.flag & 1) == 1) {
            MainScreen.auxBytes = MainScreen.copyArray(MainScreen.auxBytes, MainScreen.commandData[20]);
        } else if ((MainScreen.flag & 2) == 2) {
            MainScreen.auxBytes = MainScreen.copyArray(MainScreen.auxBytes, MainScreen.commandData[21]);
        } else if ((MainScreen.flag & 4) == 4) {
            MainScreen.auxBytes = MainScreen.copyArray(MainScreen.auxBytes, MainScreen.commandData[22]);
        }
        MainScreen.canvasImage = MainScreen.formatBytes(MainScreen.canvasImage, MainScreen.commandData[23], MainScreen.auxBytes);
        MainScreen.setTextStyle(3, 4, 1);
        MainScreen.drawTextLine(MainScreen.centerX, MainScreen.centerY + 48 + 2, MainScreen.canvasImage);
        this.drawPopup();
    }

    private final void drawPopup() {
        // Bits 1 and 2 show the popup, and bit 1 wins when both are set. With neither, the actor
        // scene is drawn instead.
        if ((MainScreen.flag & 1) == 1 || (MainScreen.flag & 2) == 2) {
            MainScreen.setTextColor(0);
            MainScreen.fillRect(MainScreen.centerX - 16, MainScreen.centerY - 25, MainScreen.centerX + 16 - 1, MainScreen.centerY + 37 - 1);
            MainScreen.loopIndex = 0;
            while (MainScreen.loopIndex < 2) {
                MainScreen.attackResult = 0;
                while (MainScreen.attackResult < 2) {
                    MainScreen.drawImageMirrored(MainScreen.centerX, MainScreen.centerY + 37, 79 + (47 + MainScreen.attackResult), MainScreen.loopIndex);
                    ++MainScreen.attackResult;
                }
                // Same layout as the choice bar: sprites at centerX-42 and centerX+42, the second
                // one mirrored.
                MainScreen.drawImageMirrored(MainScreen.centerX - 42 + MainScreen.loopIndex * 56 * 3 / 2, MainScreen.centerY + 3, 79 + (45 + (MainScreen.animTick + MainScreen.loopIndex) % 2), MainScreen.loopIndex);
                ++MainScreen.loopIndex;
            }
            if ((MainScreen.flag & 1) == 1) {
                MainScreen.bitValue = 45 + MainScreen.animTick % 2;
                MainScreen.drawImage(MainScreen.centerX, MainScreen.centerY + 21, 341 + MainScreen.bitValue);
                // bitValue (45 or 46, following animTick) indexes itemX/heightTable for the offset
                // of item image 204+colIndex relative to image 341+bitValue.
                MainScreen.drawImage(MainScreen.centerX + MainScreen.itemX[MainScreen.bitValue], MainScreen.centerY + 21 + MainScreen.heightTable[MainScreen.bitValue], 204 + MainScreen.colIndex);
                return;
            }
            if ((MainScreen.flag & 2) == 2) {
                MainScreen.cachedOffsets[26] = MainScreen.centerX;
                MainScreen.cachedOffsets[27] = MainScreen.centerY - 78;
                MainScreen.drawHud2();
                MainScreen.drawImage(MainScreen.centerX - 19, MainScreen.centerY + 28, 0 + (61 + MainScreen.animTick % 2));
                return;
            }
            return;
        }
        MainScreen.setTextColor(0);
        // The backdrop spans posY[15]-102 to posY[15]-1, ending just above actor 15's y.
        MainScreen.fillRectColor(MainScreen.centerX - 60, MainScreen.posY[15] - 102, MainScreen.centerX + 60, MainScreen.posY[15] - 1, 2);
        // drawActors runs between beginActorDraw and endActorDraw. Actor 15 is drawn afterwards,
        // then actor is set to 15 and actorHealth[15] cleared before the counter and status rows.
        beginActorDraw();
        this.drawActors();
        endActorDraw();
        drawActor(15);
        MainScreen.actor = 15;
        MainScreen.actorHealth[15] = 0;
        MainScreen.drawCounterRows();
        MainScreen.drawStatusRows();
    }

    private static final void drawListBox() {
        MainScreen.baseX = MainScreen.centerX - 81;
        // The box is 6 rows tall and vertically centered. With screenHeight 320 and rowHeight 16,
        // baseY is 112 and the box spans 112-208.
        MainScreen.baseY = MainScreen.screenHeight / 2 - 3 * MainScreen.rowHeight;
        // The shadow is drawn first, offset 4 px right and rowHeight/4 down, so the panel covers
        // all of it but the edge.
        MainScreen.setTextColor(MainScreen.counters2[39]);
        MainScreen.fillRect(MainScreen.baseX + 4, MainScreen.baseY + MainScreen.rowHeight / 4, MainScreen.baseX + 4 + 157, MainScreen.baseY + 6 * MainScreen.rowHeight + MainScreen.rowHeight / 4);
        MainScreen.setTextColor(0);
        MainScreen.fillRect(MainScreen.baseX, MainScreen.baseY, MainScreen.baseX + 157, MainScreen.baseY + 6 * MainScreen.rowHeight);
        MainScreen.setTextColor(3);
        MainScreen.fillRect(MainScreen.baseX + 4, MainScreen.baseY + MainScreen.rowHeight / 4, MainScreen.baseX + 3 + 145, MainScreen.baseY + 6 * MainScreen.rowHeight - MainScreen.rowHeight / 4);
        MainScreen.drawListRows();
    }

    private static final void drawListRows() {
        // Five rows start half a row below the box top, one rowHeight apart; labels[0..4] must
        // exist.
        MainScreen.baseY = MainScreen.screenHeight / 2 - 3 * MainScreen.rowHeight + MainScreen.rowHeight / 2;
        MainScreen.loopIndex = 0;
        while (MainScreen.loopIndex < 5) {
            MainScreen.tempValue = MainScreen.getByte(MainScreen.bitmapData[45], MainScreen.loopIndex);
            // The row equal to counters[2] gets marker image 82 and text style 46. The marker
            // shifts one pixel with animTick.
            if (MainScreen.counters[2] == MainScreen.loopIndex) {
                MainScreen.drawImage(MainScreen.centerX - 49 + MainScreen.animTick % 2 - 10, MainScreen.baseY + MainScreen.animTick % 2, 82);
            }
            MainScreen.setTextStyle(MainScreen.counters[2] == MainScreen.loopIndex ? 46 : 1, 4, 1);
            MainScreen.drawTextLine(MainScreen.centerX, MainScreen.baseY, MainScreen.labels[MainScreen.loopIndex]);
            MainScreen.baseY += MainScreen.rowHeight;
            ++MainScreen.loopIndex;
        }
    }

    private static final void drawScreenOverlay() {
        switch (MainScreen.gameMode) {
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
                // Curtain half-gap: stepCounter 0, 1 and 2 give 90, 60 and 30 px, and step 3 gives
                // 1 px. The two fills below leave an opening 2*baseX wide around centerX: 180 px
                // at step 0 and 2 px at step 3.
                MainScreen.baseX = MainScreen.stepCounter == 3 ? 1 : (3 - MainScreen.stepCounter) * 30;
                MainScreen.fillRect(0, 0, MainScreen.centerX - MainScreen.baseX, MainScreen.screenHeight);
                MainScreen.fillRect(MainScreen.centerX + MainScreen.baseX, 0, MainScreen.screenWidth, MainScreen.screenHeight);
                return;
            }
        }
    }

    private static final void drawInfoPanel() {
        MainScreen.clearScreenDark();
        MainScreen.tempValue = MainScreen.centerX - 75;
        MainScreen.currentValue = MainScreen.centerY - 85;
        MainScreen.setTextColor(0);
        MainScreen.fillRect(MainScreen.tempValue, MainScreen.currentValue, MainScreen.centerX + 75, MainScreen.centerY - 7);
        MainScreen.loopIndex = 0;
        while (MainScreen.loopIndex < 4) {
            MainScreen.drawImage(MainScreen.tempValue, MainScreen.currentValue, 79 + (14 + MainScreen.loopIndex));
            ++MainScreen.loopIndex;
        }
        MainScreen.setTextColor(3);
        MainScreen.loopIndex = 0;
        while (MainScreen.loopIndex < 3) {
            MainScreen.drawLine(MainScreen.tempValue + 1 + MainScreen.loopIndex, MainScreen.currentValue, MainScreen.tempValue + 81 + MainScreen.loopIndex, MainScreen.currentValue + 42);
            MainScreen.drawLine(MainScreen.tempValue + 100 + MainScreen.loopIndex, MainScreen.currentValue + 52, MainScreen.centerX + 75 + MainScreen.loopIndex, MainScreen.centerY - 7);
            ++MainScreen.loopIndex;
        }
        // Wrap width for this panel; wrapTextLines reads objectSet.maxWidth.
        MainScreen.objectSet.maxWidth = 180;
        MainScreen.cachedOffsets[18] = MainScreen.actorAttrs[2];
        MainScreen.drawHeaderPanelBody();
        byte[] source;
        // extraImages holds two entries per levelType2, counting from 1. The odd slot is used
        // as-is when counters2[20] is set; the even slot is formatted with a number otherwise.
        // levelType2 11 always takes the even slot unformatted. levelType2 must be at least 1.
        if (MainScreen.counters2[20] != 0 && MainScreen.levelType2 != 11) {
            source = MainScreen.extraImages[(MainScreen.levelType2 - 1) * 2 + 1];
        } else if (MainScreen.levelType2 != 11) {
            MainScreen.tempValue = MainScreen.getByte(MainScreen.bitmapData[1], MainScreen.levelType2);
            if (MainScreen.getByte(MainScreen.bitmapData[0], 132 + MainScreen.levelType2) == 0) {
                // The number is divided by 60 when the bitmapData[0] entry at 132+levelType2 is
                // zero, so 180 becomes 3.
                MainScreen.tempValue /= 60;
            }
            MainScreen.canvasImage = MainScreen.appendBytes(MainScreen.canvasImage, MainScreen.extraImages[(MainScreen.levelType2 - 1) * 2], MainScreen.tempValue);
            source = MainScreen.canvasImage;
        } else {
            source = MainScreen.extraImages[(MainScreen.levelType2 - 1) * 2];
        }
        MainScreen.dialogText = MainScreen.copyArray(MainScreen.dialogText, source);
        MainScreen.wrapTextLines();
        MainScreen.setTextStyle(0, 3, 1);
        MainScreen.loopIndex = 0;
        // Reveal: fadeLevel/10 + 1 rows are drawn, capped by lineCount. Earlier rows use color 3,
        // and the newest one steps through 6 - (fadeLevel%10)/3, giving 6,6,6,5,5,5,4,4,4,3. For
        // example, fadeLevel 25 draws rows 0-2: rows 0 and 1 in color 3 and row 2 in color 5.
        while (MainScreen.loopIndex < MainScreen.objectSet.lineCount && MainScreen.loopIndex < MainScreen.fadeLevel / 10 + 1) {
            MainScreen.setColors(MainScreen.loopIndex <= MainScreen.fadeLevel / 10 - 1 ? 3 : 6 - MainScreen.fadeLevel % 10 / 3);
            MainScreen.drawText(MainScreen.centerX, MainScreen.centerY + MainScreen.loopIndex * MainScreen.rowHeight, MainScreen.rowBytes[MainScreen.loopIndex]);
            ++MainScreen.loopIndex;
        }
        MainScreen.setColors(3);
    }

    /* Wraps dialogText into rows no wider than objectSet.maxWidth pixels,
       breaking at spaces or at '^'.  Fills MainScreen.rowBytes[] and
       MainScreen.objectSet.lineCount (the line count) */
    private static final void wrapTextLines() {
        // The chain resets position, lineStart, wordLength and lineCount to 0.
        MainScreen.objectSet.position = 0;
        MainScreen.objectSet.lineStart = MainScreen.objectSet.position;
        MainScreen.objectSet.wordLength = MainScreen.objectSet.lineStart;
        MainScreen.objectSet.lineCount = MainScreen.objectSet.wordLength;
        while (true) {
            MainScreen.objectSet.currentChar = MainScreen.getByte(MainScreen.dialogText, MainScreen.objectSet.position);
            // A zero byte ends the text. Empty text leaves lineCount 0 and writes no row.
            // Otherwise the rest becomes the last row, which has zero length if the text ends
            // right after a break.
            if (MainScreen.objectSet.currentChar == 0) {
                if (MainScreen.objectSet.position != 0) {
                    MainScreen.rowBytes[MainScreen.objectSet.lineCount] = MainScreen.copyRange(MainScreen.rowBytes[MainScreen.objectSet.lineCount], MainScreen.dialogText, MainScreen.objectSet.lineStart, MainScreen.objectSet.position - MainScreen.objectSet.lineStart);
                    ++MainScreen.objectSet.lineCount;
                    return;
                }
                return;
            }
            // A byte with the high bit set starts a two-byte character. Both bytes are measured
            // and kept on the same row.
            MainScreen.objectSet.charSize = (MainScreen.objectSet.currentChar & 0x80) == 0 ? 1 : 2;
            // On every row after the first, a space at the row start is skipped, so wrapped rows
            // never begin with a blank. The first row keeps its leading spaces.
            if (MainScreen.objectSet.lineCount != 0 && MainScreen.objectSet.lineStart == MainScreen.objectSet.position && MainScreen.objectSet.currentChar == 32) {
                ++MainScreen.objectSet.lineStart;
                ++MainScreen.objectSet.position;
                continue;
            }
            MainScreen.objectSet.lineBuffer = MainScreen.copyRange(MainScreen.objectSet.lineBuffer, MainScreen.dialogText, MainScreen.objectSet.lineStart, MainScreen.objectSet.position - MainScreen.objectSet.lineStart + MainScreen.objectSet.charSize);
            MainScreen.objectSet.wordLength = MainScreen.objectSet.currentChar == 32 ? 0 : MainScreen.objectSet.wordLength + 1;
            // Keep extending the row while it still fits. '^' (94) forces a break even when there
            // is room.
            if (MainScreen.measureText(MainScreen.objectSet.lineBuffer) <= MainScreen.objectSet.maxWidth && MainScreen.objectSet.currentChar != 94) {
                MainScreen.objectSet.position += MainScreen.objectSet.charSize;
                continue;
            }
            // Overflow inside a word: move position back by wordLength and end the row before the
            // word, so the word starts the next row whole.
            if (MainScreen.objectSet.currentChar != 32 && MainScreen.getByte(MainScreen.dialogText, MainScreen.objectSet.position + 1) != 32 && MainScreen.objectSet.currentChar != 94) {
                MainScreen.objectSet.position -= MainScreen.objectSet.wordLength;
                MainScreen.objectSet.currentChar = MainScreen.getByte(MainScreen.dialogText, MainScreen.objectSet.position);
                MainScreen.rowBytes[MainScreen.objectSet.lineCount] = MainScreen.copyRange(MainScreen.rowBytes[MainScreen.objectSet.lineCount], MainScreen.dialogText, MainScreen.objectSet.lineStart, MainScreen.objectSet.position - MainScreen.objectSet.lineStart);
            } else {
                // Otherwise the row ends at a space, at the last character of a word, or at '^'.
                // For '^' the row excludes the marker. In the other cases the row is lineBuffer,
                // which includes the current character. The next byte is then consumed; a space
                // there is dropped by the leading-space check.
                MainScreen.rowBytes[MainScreen.objectSet.lineCount] = MainScreen.objectSet.currentChar == 94 ? MainScreen.copyRange(MainScreen.rowBytes[MainScreen.objectSet.lineCount], MainScreen.dialogText, MainScreen.objectSet.lineStart, MainScreen.objectSet.position - MainScreen.objectSet.lineStart) : MainScreen.copyArray(MainScreen.rowBytes[MainScreen.objectSet.lineCount], MainScreen.objectSet.lineBuffer);
                ++MainScreen.objectSet.lineStart;
                ++MainScreen.objectSet.position;
                MainScreen.objectSet.currentChar = MainScreen.getByte(MainScreen.dialogText, MainScreen.objectSet.position);
            }
            MainScreen.objectSet.wordLength = 0;
            MainScreen.objectSet.lineStart = MainScreen.objectSet.position;
            ++MainScreen.objectSet.lineCount;
            // lineStarts[n] is the byte offset where row n begins; entry 0 is not written here.
            MainScreen.objectSet.lineStarts[MainScreen.objectSet.lineCount] = MainScreen.objectSet.position;
        }
    }

    private static final void setCursor(int left, int right) {
        MainScreen.cursor.leftIcon = left;
        MainScreen.cursor.rightIcon = right;
        // The center icon is always reset to 12 here.
        MainScreen.cursor.centerIcon = 12;
    }

    private static final void drawCursorRow() {
        // Row y: states 16-18 use footerY-8 and state 8 uses horizonY+46. Other states sit above
        // footerY by hasSpecial, one image-88 height and a quarter row.
        MainScreen.tempValue = currentState == 17 || currentState == 18 || currentState == 16 ? MainScreen.footerY - 15 + 7 : MainScreen.currentState == 8 ? MainScreen.horizonY + 46 : MainScreen.footerY - MainScreen.hasSpecial - MainScreen.getImageHeight(88) - MainScreen.rowHeight / 4;
        MainScreen.setTextColor(133);
        // Icon 12 means empty. In state 7 an empty slot is still filled with a box the size of
        // image 88 (left) or 89 (right).
        if (MainScreen.cursor.leftIcon != 12 || MainScreen.currentState == 7) {
            if (MainScreen.cursor.leftIcon != 12) {
                MainScreen.drawImage(MainScreen.alignLeft(1, MainScreen.centerX - 81), MainScreen.tempValue, 79 + MainScreen.getByte(MainScreen.bitmapData[29], MainScreen.cursor.leftIcon));
            } else {
                MainScreen.fillRect(MainScreen.alignLeft(1, MainScreen.centerX - 81), MainScreen.tempValue, MainScreen.alignLeft(1, MainScreen.centerX - 81) + MainScreen.getImageWidth(88), MainScreen.tempValue + MainScreen.getImageHeight(88));
            }
        }
        if (MainScreen.cursor.rightIcon != 12 || MainScreen.currentState == 7) {
            if (MainScreen.cursor.rightIcon != 12) {
                MainScreen.currentValue = MainScreen.getByte(MainScreen.bitmapData[29], MainScreen.cursor.rightIcon);
                MainScreen.drawConfirmScreen = MainScreen.getImageWidth(79 + MainScreen.currentValue);
                MainScreen.drawImage(MainScreen.alignRight(MainScreen.screenWidth - MainScreen.drawConfirmScreen - 1, MainScreen.centerX + 81 - MainScreen.drawConfirmScreen), MainScreen.tempValue, 79 + MainScreen.currentValue);
            } else {
                MainScreen.fillRect(MainScreen.alignRight(MainScreen.screenWidth - MainScreen.drawConfirmScreen - 1, MainScreen.centerX + 81 - MainScreen.drawConfirmScreen), MainScreen.tempValue, MainScreen.alignRight(MainScreen.screenWidth - MainScreen.drawConfirmScreen - 1, MainScreen.centerX + 81 - MainScreen.drawConfirmScreen) + MainScreen.getImageWidth(89), MainScreen.tempValue + MainScreen.getImageHeight(89));
            }
        }
        if (MainScreen.cursor.centerIcon != 12) {
            MainScreen.currentValue = MainScreen.getByte(MainScreen.bitmapData[29], MainScreen.cursor.centerIcon);
            MainScreen.setTextColor(0);
            MainScreen.drawConfirmScreen = MainScreen.centerX + 76;
            // The center box ends at centerX+76. Its left edge is the icon width plus 20 px (18 +
            // 2) further left.
            MainScreen.baseX = MainScreen.drawConfirmScreen - (18 + MainScreen.getImageWidth(79 + MainScreen.currentValue)) - 2;
            // Center icon y is footerY-8 in states 16-18 and horizonY+70 otherwise.
            MainScreen.baseY = (currentState == 17 || currentState == 18 || currentState == 16 ? MainScreen.footerY - 15 : MainScreen.horizonY) + (currentState == 17 || currentState == 18 || currentState == 16 ? 7 : 70);
            MainScreen.fillRectColor(MainScreen.baseX, MainScreen.baseY, MainScreen.drawConfirmScreen, MainScreen.baseY + 15, 2);
            MainScreen.drawImage(MainScreen.baseX, MainScreen.baseY, 141);
            MainScreen.drawImage(MainScreen.baseX, MainScreen.baseY, 79 + MainScreen.currentValue);
        }
    }

    private static final int identity(int value) {
        return value;
    }

    private static final void setPageRange(int pageStart, int pageEnd) {
        // animTimer and commandY hold the pageNames indexes for the left and right footer labels.
        MainScreen.animTimer = pageStart;
        MainScreen.commandY = pageEnd;
    }

    private static final void drawRangeHighlight() {
        // Only both labels equal to btnNone suppress the bar.
        if (MainScreen.animTimer == MainScreen.btnNone && MainScreen.commandY == MainScreen.btnNone) {
            return;
        }
        MainScreen.setTextColor(3);
        MainScreen.fillRect(0, MainScreen.footerY, MainScreen.screenWidth, MainScreen.screenHeight);
        MainScreen.setTextStyle(0, 3, 0);
        MainScreen.drawTextLine(0, MainScreen.footerY, MainScreen.pageNames[MainScreen.animTimer]);
        // Right label is flush with the screen edge by subtracting its width.
        MainScreen.drawTextLine(MainScreen.screenWidth - MainScreen.measureText(MainScreen.pageNames[MainScreen.commandY]), MainScreen.footerY, MainScreen.pageNames[MainScreen.commandY]);
    }

    private final void drawActiveScreen() {
        // While objectReady is set, only the progress footer is drawn and the state's screen is
        // skipped.
        if (MainScreen.objectReady) {
            MainScreen.setTextColor(3);
            MainScreen.fillRect(0, MainScreen.footerY, MainScreen.screenWidth, MainScreen.screenHeight);
            MainScreen.setTextStyle(0, 3, 0);
            MainScreen.drawTextLine(MainScreen.screenWidth - MainScreen.measureText(MainScreen.footerText) - 2, MainScreen.footerY, MainScreen.footerText);
            if (MainScreen.objectReady) {
                MainScreen.setTextColor(0);
                // Bar width is screenWidth*scrollPercent/100; 50 on a 240-wide screen gives 120
                // px. Multiplying first keeps the precision.
                MainScreen.fillRect(0, MainScreen.footerY, MainScreen.screenWidth * MainScreen.scrollPercent / 100, MainScreen.screenHeight);
            }
            return;
        }
        // State 15 and values outside 1-21 draw no screen.
        switch (MainScreen.currentState) {
            case 1: {
                this.drawTitleBar();
                break;
            }
            case 2: {
                this.drawPageRows();
                break;
            }
            case 3: {
                this.drawBoard();
                break;
            }
            case 4: {
                MainScreen.drawSideBar();
                break;
            }
            case 5: {
                this.drawBoxList();
                break;
            }
            case 6: {
                this.drawFooterPanel();
                break;
            }
            case 7: {
                this.drawMenuBoxes();
                break;
            }
            case 8: {
                this.drawSettingsScreen();
                break;
            }
            case 9: {
                this.drawSaveScreen();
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
                switch (MainScreen.gameMode) {
                    case 100: {
                        if (MainScreen.flags2[7] == 0) {
                            MainScreen.drawCounter();
                            break;
                        }
                        MainScreen.drawPlayScreen();
                        break;
                    }
                    case 101: 
                    case 102: {
                        MainScreen.drawCounter();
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
                        MainScreen.drawSettingsPanel();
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
                MainScreen.drawOriginPanel();
            }
        }
        // && binds tighter than ||, so state 19 qualifies only in gameMode 100 with levelType 4,
        // or in gameMode 106. The labels are drawn over the state's screen.
        if (MainScreen.currentState == 4 || MainScreen.currentState == 5 || MainScreen.currentState == 7 || MainScreen.currentState == 8 || MainScreen.currentState == 9 || MainScreen.currentState == 21 || MainScreen.currentState == 20 || MainScreen.currentState == 19 && (MainScreen.gameMode == 100 && MainScreen.levelType == 4 || MainScreen.gameMode == 106) || MainScreen.currentState == 10 || MainScreen.currentState == 11 || MainScreen.currentState == 13 || MainScreen.currentState == 12) {
            MainScreen.drawRangeHighlight();
        }
    }

    private final void beginScroll() {
        // The flag is set before the refresh so that repaint already shows the bar.
        MainScreen.objectReady = true;
        this.refreshDisplay();
    }

    private static final void endScroll() {
        MainScreen.objectReady = false;
        // Clears the bar without repainting; the next refresh draws the state's screen again.
        MainScreen.scrollPercent = 0;
    }

    private final void setScrollOffset(int percent) {
        MainScreen.scrollPercent = percent;
        // percent is always stored, but a repaint happens only while the bar is active.
        if (MainScreen.objectReady) {
            this.refreshDisplay();
        }
    }

    private static int measureText(byte[] text) {
        int len = MainScreen.getStringLength(text);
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
        int len = MainScreen.getStringLength(text);
        int color = graphics.getColor();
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
        switch (alignment) {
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
        // Characters are drawn in fallbackColor, then the caller's color is restored so later
        // fills keep it.
        if (color != fallbackColor) {
            MainScreen.applyColor(fallbackColor);
        }
        graphics.drawChars(chars, 0, length, x, y, step);
        graphics.setColor(color);
    }

    private static void drawTextLine(int x, int y, byte[] text) {
        int len = MainScreen.getStringLength(text);
        int color = graphics.getColor();
        if (MainScreen.charBuffer.length < len) {
            MainScreen.charBuffer = new char[len];
        }
        for (int i = 0; i < len; ++i) {
            MainScreen.charBuffer[i] = (char)text[i];
        }
        MainScreen.drawCharRun(x, y, MainScreen.charBuffer, color, len);
    }
}
