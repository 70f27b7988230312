import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

/**
 * All drawing helpers share the static scratch fields (score, level, itemIndex and the
 * rest), so a helper called inside another method's loop must not write the counter that loop is
 * using.
 */
public final class MainScreen extends Canvas implements Runnable {
    public int deviceCode = -21;
    public int deviceVariant = -22;
    public int currentSound;
    public Player[] players = new Player[21];
    private static Midlet midlet;
    private static int[] initTable;
    private static Display display;
    private static DataInputStream input;
    private static int[] availableLanguages = new int[5];
    private static int selectedLanguage = -10;
    public static int modeTitle;
    public static int modePlay;
    public static int modeEnd;
    public static int mode;
    private static byte[] nameBuffer;
    private static int score;
    private static int lives;
    private static int level;
    private static int bonus;
    private static int highScore;
    private static int[] bonusTable;
    private static Animation animation;
    private static int[] animFrames;
    private static Camera camera;
    private static int[] rowValues;
    private static int[] columnValues;
    private static int stageX;
    private static int stageY;
    private static int cursorX;
    private static int cursorY;
    private static int dropX;
    private static int moveCount;
    private static int moveLimit;
    private static int chainCount;
    private static int flashColor;
    private static int fadeLevel;
    private static int fadeStep;
    private static int scrollX;
    private static int scrollY;
    private static int itemIndex;
    private static int popupTimer;
    private static int popupIndex;
    private static int bonusTimer;
    private static int bonusValue;
    private static int timeLeft;
    private static int timeLimit;
    private static int stageIndex;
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
    private static int[] objValue;
    private static int[] objTarget;
    private static int[] objLife;
    private static int[] objOwner;
    private static int[] pathX;
    private static int[] pathY;
    private static int[] frameOffsetsX;
    private static int[] frameOffsetsY;
    private static int[] imageOffsetsX;
    private static int[] imageOffsetsY;
    private static int[] imageFlags;
    private static int[] imageLookup;
    private static int[] frameFlags;

    private static final void drawPanel() {
        final int RX = 12;
        // frame drawn twice: shadow first, then the frame itself
        for (score = 0; score < 2; score++) {
            setTextColor(score == 1 ? 0 : descriptionSeen[39]);
            level = (1 - score) * 2;
            drawHLine(RX + level, RX + descriptionSeen[44] + level, 9 + level);
            fillRectCorners(RX + level, 18 + level, RX + descriptionSeen[44] + level, 19 + level);
            fillRectCorners(RX - 1 + level, 10 + level, RX + level, 18 + level);
            fillRectCorners(RX + descriptionSeen[44] - 1 + level, 10 + level, RX + descriptionSeen[44] + 1 + level, 18 + level);
        }

        setTextColor(3);
        if (descriptionSeen[47] == 1) {
            setTextColor(0x89);
        }
        fillRectCorners(RX + 1, 10, RX + descriptionSeen[44] - 1, 18);

        drawVLine(RX, 11, 17);
        drawVLine(RX + descriptionSeen[44], 11, 17);

        // The health ratio is taken in tenths of a percent, then cut to whole percent. For
        // example, health 450 of maximum 600 gives 45000 / 60 = 750, which is 75 percent.
        // descriptionSeen[43] must be at least 10, or the divisor is zero.
        bonusValue = chainCount * 100 / (descriptionSeen[43] / 10);
        bonusTimer = bonusValue / 10;
        // This is the number of lit segments out of descriptionSeen[45]; at 100 percent or more
        // every segment is lit.
        popupIndex = (bonusTimer >= 100) ? descriptionSeen[45] : (bonusTimer * descriptionSeen[45] / 100);

        for (score = 0; score < descriptionSeen[45]; score++) {
            itemIndex = 2;

            if (score < popupIndex) {
                // The first four segments share one colour. The next twenty step to a new colour
                // every four segments (0x6d, 0x71, ...), and any further segments use 0x89.
                itemIndex = (score < 4) ? 0x4e : ((score < 24) ? (0x6d + (score - 4) / 4 * 4) : 0x89);
            }

            setTextColor(itemIndex);
            fillRectCorners(14 + score * 3, 12, 14 + score * 3 + 1, 16);
        }

        // The marker's x follows the fill: 17 plus the same percentage of the frame width
        // descriptionSeen[44].
        descriptionSeen[46] = 17 + bonusTimer * descriptionSeen[44] / 100;
        final int HY = 10;
        for (score = 0; score < 2; score++) {
            drawImageMirrored(descriptionSeen[46] - score, HY, 15, score);
        }

        bonusValue = 0;
        if (itemStates[14] == 0) {
            if (bonusTimer < 30) {
                drawImage(descriptionSeen[46], HY, 16);
            } else if (bonusTimer > 70) {
                for (score = 0; score < 2; score++) {
                    drawImageMirrored(descriptionSeen[46] - score, HY, 17, score);
                }
            }
        }

        // When descriptionSeen[47] is 1, the flash overlay is drawn and the state moves to 2. On
        // the next frame it falls to 0, so the flash lasts one frame.
        if (descriptionSeen[47] == 1 || itemStates[14] == 1) {
            for (score = 0; score < 2; score++) {
                drawImageMirrored(descriptionSeen[46] - score, HY, 18, score);
                if (itemStates[14] == 1) {
                    drawImageMirrored(descriptionSeen[46] - score, HY, 73, score);
                }
            }

            descriptionSeen[47] = 2;
        } else {
            descriptionSeen[47] = 0;
        }
        // itemStates[14] is consumed here, so it must be raised again on every frame that should
        // show overlay 73.
        itemStates[14] = 0;

        // Level type 8 has no second bar.
        if (cursorY == 8) {
            return;
        }

        final int AX = 19;

        setTextColor(3);
        drawHLine(AX, 84, cursorX);
        drawHLine(AX, 84, cursorX + 3 + 2);

        setTextColor(0);
        drawHLine(AX - 1, 85, cursorX - 1);
        drawHLine(AX - 1, 85, cursorX + 3 + 3);

        for (level = 0; level < 2; level++) {
            drawImageMirrored(AX + 66 * level, cursorX, 33, level);
        }

        // The normal icon shows only while the bar is below 100 and not on an odd tick of a blink
        // (descriptionSeen[49] == 1).
        if (descriptionSeen[48] < 100 && (descriptionSeen[49] != 1 || stageIndex % 2 != 1)) {
            for (level = 0; level < 2; level++) {
                drawImageMirrored(AX - 10 + level, cursorX - 5, 34, level);
            }
        } else {
            // blinking variant of the bar icon
            for (level = 0; level < 2; level++) {
                drawImageMirrored(AX - 10 + level, cursorX - 5, 35, level);
            }
        }

        setTextColor(0);
        fillRectCorners(AX, cursorX + 1, AX + 65, cursorX + 3 + 1);

        setTextColor(34);
        if (descriptionSeen[49] == 1) {
            setTextColor(3 * 32 + 18);
        }
        if (descriptionSeen[48] > 0) {
            // descriptionSeen[48] is already a percentage, so the fill is that share of the
            // 65-pixel track.
            int len = descriptionSeen[48] * 100 / 100;
            fillRectCorners(AX, cursorX + 1, AX + 65 * len / 100, cursorX + 3 + 1);
        }
    }

    private static final void drawLabels() {
        if (descriptionSeen[77] == 0 || cursorY == 10) {
            highScore = 33;
            bonus = stageX - 4;
            // Level type 10 shows only the first entry, drawn with type 19 instead of 18.
            for (score = 0; score < ((cursorY == 10) ? 1 : 2); score++) {
                if (score == 0) {
                    timeLimit = 9;
                    timeLeft = 3;
                    bonusValue = dropX;
                } else {
                    timeLimit = 15;
                    timeLeft = -1;
                    bonusValue = descriptionSeen[18];
                }

                // Text is right-aligned: bonus is the right edge, and the call returns the new
                // left edge for the next item.
                bonus = drawTimeText(bonusValue, bonus, highScore + timeLeft, (cursorY == 10) ? 19 : (18 + score));

                if (score == 0 && cursorY != 10) {
                    bonus -= 9;
                    drawImage(bonus--, highScore, 36);
                }
            }
        }

        if (descriptionSeen[77] == 5 || descriptionSeen[77] == 1 || descriptionSeen[77] == 2 || descriptionSeen[77] == 3 || descriptionSeen[77] == 4) {
            bonus = stageX - 10;
            highScore = 33;
            // Modes 1 and 4 draw no icon, so the number starts at stageX - 10.
            if (!(descriptionSeen[77] == 4 || descriptionSeen[77] == 1)) {
                bonus -= getImageWidth(39 + (descriptionSeen[77] - 1));
                drawImage(bonus + 2, highScore + 14, 39 + (descriptionSeen[77] - 1));
            }

            bonus = drawTimeText(dropX, bonus, highScore + 3, 10);

            if (cursorY == 10) {
                return;
            }

            bonus -= getImageWidth(36) - 2;
            drawImage(bonus--, highScore, 36);
            bonus = drawTimeText(descriptionSeen[18], bonus, highScore - 1, 11);
        }
    }

    private static final void drawSummary() {
        bonusTimer = stageX - 16 - 2;
        timeLeft = 0;
        // The 145-pixel frame ends at stageX - 14. With a width of 240 it spans x = 81 to
        // 226.
        unlockStates[7] = bonusTimer - 141;
        unlockStates[8] = 6;
        drawFrame();
        nameBuffer = intToString(nameBuffer, moveLimit);

        bonus = drawTimeText(moveLimit, bonusTimer, 8, 11);
        // unlockStates[5] holds the digit count of the moveLimit call just made, so it must be
        // read before any other drawTimeText call.
        timeLeft = unlockStates[5];

        // moveLimit becomes the low four digits and moveCount the higher ones. For example,
        // moveLimit 37 and moveCount 2 read as 20037.
        if (moveCount > 0) {
            // pad with zeros up to four digits
            for (lives = 4 - timeLeft; lives > 0; lives--) {
                bonus = drawTimeText(0, bonus, 8, 11);
            }

            drawTimeText(moveCount, bonus, 8, 11);
        }

        unlockStates[26] = stageX - 13;
        unlockStates[27] = 36;
        drawHud2();
    }

    /**
     * Callers must set unlockStates[7] and [8] to the frame's top-left corner first.
     */
    private static final void drawFrame() {
        setTextColor(1);
        drawRoundRectCorners(unlockStates[7], unlockStates[8] - 1, unlockStates[7] + 145, unlockStates[8] + 22 + 1, 2);
        setTextColor(0);
        fillRectCorners(unlockStates[7] + 34, unlockStates[8] + 3 - 1, unlockStates[7] + 142, unlockStates[8] + 19 + 1);
        drawImage(unlockStates[7] + 4, unlockStates[8] + 4, 128);
    }

    private static final void drawCounter() {
        clearFrame();
        // This reduces to 1 < itemStates[7] < 8. In that range the counter drops by 2 per call:
        // once here and once below.
        if (itemStates[7] <= 8 && itemStates[7] < 8 && itemStates[7] > 1) {
            itemIndex = pathX[objValue[0]];
            popupTimer = pathY[objValue[0]];
            // The value -127 in pathX means no overlay. It is left unflipped so that the loop
            // below still recognises it.
            if (objTarget[0] == 1 && itemIndex != -127) {
                itemIndex = -itemIndex;
            }

            for (score = 0; score < 2 && itemIndex != -127; score++) {
                drawImageMirrored(-fadeLevel - scrollX + objDestX[0] + itemIndex, fadeStep + scrollY + objDestY[0] + popupTimer, 5 + (stageIndex + score) % 2, score);
            }
            // The image slides left as the counter falls. With a width of 240, counts 7, 5 and 3
            // give x = 200, 120 and 40.
            drawImage(stageX - stageX / 6 * (8 - itemStates[7]),
                    maxInt(0, flashColor + objDestY[0] - objState[0] - 15 - getImageHeight(7)),
                    7);
            itemStates[7]--;
        }

        // Only the decrement that lands exactly on 0 switches unit 0 to type 1. Values of 8 and
        // above count down by one without drawing.
        if (--itemStates[7] == 0) {
            objX[0] = 1;
        }
    }

    /**
     * The result is both returned and left in unlockStates[9].
     */
    private static final int lookupValue(int unitIndex, int kind, int index) {
        unlockStates[9] = 0;
        // A negative index yields 0 and skips every table.
        if (index < 0) return 0;

        if (objX[unitIndex] == 1) {
            if (objTimer[unitIndex] == 4 || objTimer[unitIndex] == 6 ||
                    objTimer[unitIndex] == 9 || objTimer[unitIndex] == 13 ||
                    objTimer[unitIndex] == 11 ||
                    objTimer[unitIndex] == 15 || objTimer[unitIndex] == 17) {
                unlockStates[9] = 1;
            }
        } else if (objX[unitIndex] == 6 || objX[unitIndex] == 4) {
            if (objTimer[unitIndex] == 27) {
                unlockStates[9] = 1;
            }
        } else if (objX[unitIndex] == 5) {
            unlockStates[9] = 1;
        }

        // Some unit type and action pairs read the next row (action + 1).
        unlockStates[9] = unlockStates[9] + objTimer[unitIndex];
        // NOTE: получение основного значения
        if (kind == 0) {
            if (index == 0) {
                unlockStates[9] = frameOffsetsX[unlockStates[9]];
            } else {
                unlockStates[9] = imageOffsetsX[frameOffsetsY[unlockStates[9]] + index - 1];
            }
        } else if (kind == 1) {
            if (index == 0) {
                unlockStates[9] = imageLookup[frameFlags[unlockStates[9]]];
            } else {
                unlockStates[9] = imageOffsetsY[frameOffsetsY[unlockStates[9]] + index - 1];
            }
        } else if (kind == 2) {
            if (index == 0) {
                unlockStates[9] = imageLookup[1 + frameFlags[unlockStates[9]]];
            } else {
                unlockStates[9] = imageFlags[frameOffsetsY[unlockStates[9]] + index - 1];
            }
        } else {
            if (index == 0) {
                unlockStates[9] = imageLookup[3 + frameFlags[unlockStates[9]]];
            } else if (index == 1) {
                unlockStates[9] = imageLookup[2 + frameFlags[unlockStates[9]]];
            } else {
                unlockStates[9] = imageLookup[frameFlags[unlockStates[9]] + index];
            }
        }
        // NOTE: преобразование основного значения
        if (kind == 2 || kind == 1) {
            // For kinds 1 and 2 with index above 0, the value is scaled by 1.5 and then by (8 +
            // bits 4–7 of objOwner) / 10, so 0.8 to 2.3, truncating at each step. For example, 20
            // becomes 30, then 24 with nibble 0.
            if (index > 0) {
                unlockStates[9] = unlockStates[9] * 3 / 2;
                unlockStates[9] = unlockStates[9] * (8 + (objOwner[unitIndex] >> 4 & 0xf)) / 10;
            }
        }
        return unlockStates[9];
    }

    /**
     * This places a new unit in slot descriptionSeen[76], to the left of the leftmost unit.
     */
    private static final void initEnemy() {
        // find the leftmost active unit
        timeLeft = 0;
        itemIndex = 0;
        for (score = 1; score < 9; score++) {
            // The search starts at x = 0, so only negative positions count. If none qualify, slot
            // 0 is used at x 0. A value of -9999 marks an empty slot, and type 7 is skipped.
            if (objDestX[score] != -9999 && objX[score] != 7 && objDestX[score] < itemIndex) {
                itemIndex = objDestX[score];
                timeLeft = score;
            }
        }

        popupTimer = randomInRange(0, 20);
        if (popupTimer < 3) {
            objX[descriptionSeen[76]] = 6;
            objY[descriptionSeen[76]] = 3;
            bonusTimer = 1;
            popupIndex = 1;
            bonusValue = 51;
            objTimer[descriptionSeen[76]] = 0;
        } else {
            if (popupTimer == 3) {
                setUnitSlot(descriptionSeen[76], 5, -30, -495);
                objLife[descriptionSeen[76]] = 18 - randomInRange(0, 14);
                return;
            }
            objX[descriptionSeen[76]] = 4;
            popupTimer = trigValue(minInt(90, dropX / 5));
            popupIndex = popupTimer / 100 + (randomInRange(0, 100) < 5 ? 2 : 1);
            bonusTimer = 1 + randomInRange(0, 4 + popupTimer / 18);
            bonusValue = 30;
            objY[descriptionSeen[76]] = popupIndex * bonusTimer * 25;
        }
        // objType and objState hold half the width and half the height, each derived as
        // cells × cell size / 2.
        objType[descriptionSeen[76]] = popupIndex * bonusValue >> 1;
        objState[descriptionSeen[76]] = bonusTimer * bonusValue >> 1;
        // The gap is measured from edge to edge: the leftmost unit's left half, a random spacing
        // in cells, and then this unit's own half width.
        objDestX[descriptionSeen[76]] = itemIndex - objType[timeLeft] - (randomInRange(0, 2) + popupIndex) * bonusValue - objType[descriptionSeen[76]];
        objSpeedX[descriptionSeen[76]] = objDestX[descriptionSeen[76]];
        // A unit placed beyond -750 is marked type 7, which the leftmost search ignores.
        if (objDestX[descriptionSeen[76]] < -750) {
            objX[descriptionSeen[76]] = 7;
        }
        objDestY[descriptionSeen[76]] = -495;
        objSpeedY[descriptionSeen[76]] = objDestY[descriptionSeen[76]];
        objTimer[descriptionSeen[76]] = 0;
    }

    /**
     * This draws value right to left ending at x and returns the left edge. It leaves the digit
     * count in unlockStates[5]. Types select the glyph set (164 + unlockStates[4] + digit, or
     * 331 + digit for 13 and 24).
     */
    private static final int drawTimeText(int value, int x, int y, int type) {
        unlockStates[2] = value;
        unlockStates[5] = 0;
        if (type == 5) {
            unlockStates[3] = 16;
            unlockStates[4] = 30;
            setTextColorMode(3);
        } else if (type == 10 || type == 18 || type == 20 || type == 21) {
            unlockStates[3] = 9;
            unlockStates[4] = 10;
        } else if (type == 11 || type == 19 || type == 22 || type == 23) {
            unlockStates[3] = 0;
            unlockStates[4] = 0;
        } else if (type == 12) {
            unlockStates[3] = 9;
        } else if (type == 24) {
            unlockStates[3] = 9;
            unlockStates[4] = 10;
        } else if (type == 13 || type == 14 || type == 15 || type == 16 || type == 17) {
            unlockStates[3] = 9;
            unlockStates[4] = 10;
        } else {
            unlockStates[3] = 16;
            unlockStates[4] = 30;
            setTextColorMode(type - 1);
        }

        // digits are drawn right to left
        do {
            // time types: two digits of seconds, then minutes
            if (type == 18 || type == 19 || type == 15 || type == 17 || type == 21) {
                // For time types, the first two digits are seconds (value % 60), then minutes, and
                // at least four digits are drawn. For example, 125 shows as 02:05.
                if (unlockStates[5] == 0) {
                    unlockStates[2] = value % 60;
                }
                if (unlockStates[5] == 2) {
                    unlockStates[2] = value / 60;
                }
            }

            unlockStates[6] = unlockStates[2] % 10;
            if (type == 11 || type == 19) {
                x -= getImageWidth(164 + (unlockStates[4] + unlockStates[6])) - 2;
                drawImage(x, y, 164 + (unlockStates[4] + unlockStates[6]));
            } else if (type == 13 || type == 24 || type == 14 || type == 15 || type == 16 || type == 17 || type == 21 || type == 20 || type == 22 || type == 23) {
                x -= ((type == 22 || type == 23) ? (getImageWidth(164 + (unlockStates[4] + unlockStates[6])) - 1) : unlockStates[3]);
                if (type == 13 || type == 24) {
                    drawImage(x, y, 331 + unlockStates[6]);
                } else {
                    drawImage(x, y, 164 + (unlockStates[4] + unlockStates[6]));
                }
            } else {
                x -= unlockStates[3];
                drawImage(x, y, 164 + (unlockStates[4] + unlockStates[6]));
            }
            unlockStates[2] /= 10;
            unlockStates[5]++;
            // After the second digit, time types insert the separator image (38, or 37 for type
            // 19).
            if (unlockStates[5] == 2) {
                if (type == 18 || type == 15 || type == 17 || type == 21) {
                    x -= 4;

                    if (type == 15 || type == 17 || type == 21) {
                        if (type == 15) {
                            drawImageSet(x, y + 1, 38, 0x1EC, 38);
                        } else if (type == 17) {
                            drawImageSet(x, y + 1, 38, 0x3C6, 38);
                        } else {
                            drawImage(x, y + 1, 38);
                        }
                    } else {
                        drawImage(x, y + 1, 38);
                    }
                } else if (type == 19) {
                    x -= getImageWidth(37) - 1;
                    drawImage(x, y + 2, 37);
                    x--;
                }
            }
        } while (
                unlockStates[2] > 0 ||
                        ((type == 18 || type == 19 || type == 15 || type == 17 || type == 21) && unlockStates[5] < 4)
        );
        // A value of 0 still draws one "0", because the loop runs at least once.
        return x;
    }
}
