import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

/**
 * All drawing helpers share the static scratch fields (loopIndex, innerIndex, scratchX and the
 * rest), so a helper called inside another method's loop must not write the counter that loop is
 * using.
 */
public final class MainScreen extends Canvas implements Runnable {
    public int currentTrack = -21;
    public int pendingTrack = -22;
    public int trackVolume;
    public Player[] players = new Player[21];
    private static Midlet midlet;
    private static int[] keyBuffer;
    private static Display display;
    private static DataInputStream dataStream;
    private static int[] keyQueue = new int[5];
    private static int lastKeyCode = -10;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    private static byte[] canvasImage;
    private static int loopIndex;
    private static int remainder;
    private static int innerIndex;
    private static int baseX;
    private static int baseY;
    private static int[] spriteOffsets;
    private static Resources resources;
    private static int[] spriteWidths;
    private static Level level;
    private static int[] levelRows;
    private static int[] levelCols;
    private static int screenWidth;
    private static int hudState;
    private static int eventSlotCount;
    private static int levelType;
    private static int bonusPoints;
    private static int bonusA;
    private static int barWidth;
    private static int healthValue;
    private static int originY;
    private static int anchorX;
    private static int cameraX;
    private static int velocityX;
    private static int velocityY;
    private static int scratchX;
    private static int scratchY;
    private static int scratchCount;
    private static int scratchPercent;
    private static int scratchValue;
    private static int scratchIndex;
    private static int scratchWidth;
    private static int animTick;
    private static int[] eventFlags;
    private static int[] cachedOffsets;
    private static int[] hudData;
    private static int[] unitType;
    private static int[] actorKind;
    private static int[] posX;
    private static int[] posY;
    private static int[] prevX;
    private static int[] prevY;
    private static int[] cachedItems;
    private static int[] actorHalfH;
    private static int[] actionType;
    private static int[] animD;
    private static int[] unitFacing;
    private static int[] actorHealth;
    private static int[] attrs;
    private static int[] itemX;
    private static int[] heightTable;
    private static int[] tableA;
    private static int[] offsets;
    private static int[] tableB;
    private static int[] tableC;
    private static int[] tableD;
    private static int[] dataTable;
    private static int[] indexTable;

    private static final void drawPanel() {
        final int RX = 12;
        // frame drawn twice: shadow first, then the frame itself
        for (loopIndex = 0; loopIndex < 2; loopIndex++) {
            setTextColor(loopIndex == 1 ? 0 : hudData[39]);
            innerIndex = (1 - loopIndex) * 2;
            drawHLine(RX + innerIndex, RX + hudData[44] + innerIndex, 9 + innerIndex);
            fillRect(RX + innerIndex, 18 + innerIndex, RX + hudData[44] + innerIndex, 19 + innerIndex);
            fillRect(RX - 1 + innerIndex, 10 + innerIndex, RX + innerIndex, 18 + innerIndex);
            fillRect(RX + hudData[44] - 1 + innerIndex, 10 + innerIndex, RX + hudData[44] + 1 + innerIndex, 18 + innerIndex);
        }

        setTextColor(3);
        if (hudData[47] == 1) {
            setTextColor(0x89);
        }
        fillRect(RX + 1, 10, RX + hudData[44] - 1, 18);

        drawVLine(RX, 11, 17);
        drawVLine(RX + hudData[44], 11, 17);

        // The health ratio is taken in tenths of a percent, then cut to whole percent. For
        // example, health 450 of maximum 600 gives 45000 / 60 = 750, which is 75 percent.
        // hudData[43] must be at least 10, or the divisor is zero.
        scratchValue = healthValue * 100 / (hudData[43] / 10);
        scratchPercent = scratchValue / 10;
        // This is the number of lit segments out of hudData[45]; at 100 percent or more every
        // segment is lit.
        scratchCount = (scratchPercent >= 100) ? hudData[45] : (scratchPercent * hudData[45] / 100);

        for (loopIndex = 0; loopIndex < hudData[45]; loopIndex++) {
            scratchX = 2;

            if (loopIndex < scratchCount) {
                // The first four segments share one colour. The next twenty step to a new colour
                // every four segments (0x6d, 0x71, ...), and any further segments use 0x89.
                scratchX = (loopIndex < 4) ? 0x4e : ((loopIndex < 24) ? (0x6d + (loopIndex - 4) / 4 * 4) : 0x89);
            }

            setTextColor(scratchX);
            fillRect(14 + loopIndex * 3, 12, 14 + loopIndex * 3 + 1, 16);
        }

        // The marker's x follows the fill: 17 plus the same percentage of the frame width
        // hudData[44].
        hudData[46] = 17 + scratchPercent * hudData[44] / 100;
        final int HY = 10;
        for (loopIndex = 0; loopIndex < 2; loopIndex++) {
            drawImageFlipped(hudData[46] - loopIndex, HY, 15, loopIndex);
        }

        scratchValue = 0;
        if (eventFlags[14] == 0) {
            if (scratchPercent < 30) {
                drawImage(hudData[46], HY, 16);
            } else if (scratchPercent > 70) {
                for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                    drawImageFlipped(hudData[46] - loopIndex, HY, 17, loopIndex);
                }
            }
        }

        // When hudData[47] is 1, the flash overlay is drawn and the state moves to 2. On the next
        // frame it falls to 0, so the flash lasts one frame.
        if (hudData[47] == 1 || eventFlags[14] == 1) {
            for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                drawImageFlipped(hudData[46] - loopIndex, HY, 18, loopIndex);
                if (eventFlags[14] == 1) {
                    drawImageFlipped(hudData[46] - loopIndex, HY, 73, loopIndex);
                }
            }

            hudData[47] = 2;
        } else {
            hudData[47] = 0;
        }
        // eventFlags[14] is consumed here, so it must be raised again on every frame that should
        // show overlay 73.
        eventFlags[14] = 0;

        // Level type 8 has no second bar.
        if (levelType == 8) {
            return;
        }

        final int AX = 19;

        setTextColor(3);
        drawHLine(AX, 84, eventSlotCount);
        drawHLine(AX, 84, eventSlotCount + 3 + 2);

        setTextColor(0);
        drawHLine(AX - 1, 85, eventSlotCount - 1);
        drawHLine(AX - 1, 85, eventSlotCount + 3 + 3);

        for (innerIndex = 0; innerIndex < 2; innerIndex++) {
            drawImageFlipped(AX + 66 * innerIndex, eventSlotCount, 33, innerIndex);
        }

        // The normal icon shows only while the bar is below 100 and not on an odd tick of a blink
        // (hudData[49] == 1).
        if (hudData[48] < 100 && (hudData[49] != 1 || animTick % 2 != 1)) {
            for (innerIndex = 0; innerIndex < 2; innerIndex++) {
                drawImageFlipped(AX - 10 + innerIndex, eventSlotCount - 5, 34, innerIndex);
            }
        } else {
            // blinking variant of the bar icon
            for (innerIndex = 0; innerIndex < 2; innerIndex++) {
                drawImageFlipped(AX - 10 + innerIndex, eventSlotCount - 5, 35, innerIndex);
            }
        }

        setTextColor(0);
        fillRect(AX, eventSlotCount + 1, AX + 65, eventSlotCount + 3 + 1);

        setTextColor(34);
        if (hudData[49] == 1) {
            setTextColor(3 * 32 + 18);
        }
        if (hudData[48] > 0) {
            // hudData[48] is already a percentage, so the fill is that share of the 65-pixel
            // track.
            int len = hudData[48] * 100 / 100;
            fillRect(AX, eventSlotCount + 1, AX + 65 * len / 100, eventSlotCount + 3 + 1);
        }
    }

    private static final void drawLabels() {
        if (hudData[77] == 0 || levelType == 10) {
            baseY = 33;
            baseX = screenWidth - 4;
            // Level type 10 shows only the first entry, drawn with type 19 instead of 18.
            for (loopIndex = 0; loopIndex < ((levelType == 10) ? 1 : 2); loopIndex++) {
                if (loopIndex == 0) {
                    scratchWidth = 9;
                    scratchIndex = 3;
                    scratchValue = bonusPoints;
                } else {
                    scratchWidth = 15;
                    scratchIndex = -1;
                    scratchValue = hudData[18];
                }

                // Text is right-aligned: baseX is the right edge, and the call returns the new
                // left edge for the next item.
                baseX = drawTimeText(scratchValue, baseX, baseY + scratchIndex, (levelType == 10) ? 19 : (18 + loopIndex));

                if (loopIndex == 0 && levelType != 10) {
                    baseX -= 9;
                    drawImage(baseX--, baseY, 36);
                }
            }
        }

        if (hudData[77] == 5 || hudData[77] == 1 || hudData[77] == 2 || hudData[77] == 3 || hudData[77] == 4) {
            baseX = screenWidth - 10;
            baseY = 33;
            // Modes 1 and 4 draw no icon, so the number starts at screenWidth - 10.
            if (!(hudData[77] == 4 || hudData[77] == 1)) {
                baseX -= getImageWidth(39 + (hudData[77] - 1));
                drawImage(baseX + 2, baseY + 14, 39 + (hudData[77] - 1));
            }

            baseX = drawTimeText(bonusPoints, baseX, baseY + 3, 10);

            if (levelType == 10) {
                return;
            }

            baseX -= getImageWidth(36) - 2;
            drawImage(baseX--, baseY, 36);
            baseX = drawTimeText(hudData[18], baseX, baseY - 1, 11);
        }
    }

    private static final void drawSummary() {
        scratchPercent = screenWidth - 16 - 2;
        scratchIndex = 0;
        // The 145-pixel frame ends at screenWidth - 14. With a width of 240 it spans x = 81 to
        // 226.
        cachedOffsets[7] = scratchPercent - 141;
        cachedOffsets[8] = 6;
        drawFrame();
        canvasImage = prepareBuffer(canvasImage, barWidth);

        baseX = drawTimeText(barWidth, scratchPercent, 8, 11);
        // cachedOffsets[5] holds the digit count of the barWidth call just made, so it must be
        // read before any other drawTimeText call.
        scratchIndex = cachedOffsets[5];

        // barWidth becomes the low four digits and bonusA the higher ones. For example, barWidth
        // 37 and bonusA 2 read as 20037.
        if (bonusA > 0) {
            // pad with zeros up to four digits
            for (remainder = 4 - scratchIndex; remainder > 0; remainder--) {
                baseX = drawTimeText(0, baseX, 8, 11);
            }

            drawTimeText(bonusA, baseX, 8, 11);
        }

        cachedOffsets[26] = screenWidth - 13;
        cachedOffsets[27] = 36;
        drawHud2();
    }

    /**
     * Callers must set cachedOffsets[7] and [8] to the frame's top-left corner first.
     */
    private static final void drawFrame() {
        setTextColor(1);
        drawBox(cachedOffsets[7], cachedOffsets[8] - 1, cachedOffsets[7] + 145, cachedOffsets[8] + 22 + 1, 2);
        setTextColor(0);
        fillRect(cachedOffsets[7] + 34, cachedOffsets[8] + 3 - 1, cachedOffsets[7] + 142, cachedOffsets[8] + 19 + 1);
        drawImage(cachedOffsets[7] + 4, cachedOffsets[8] + 4, 128);
    }

    private static final void drawCounter() {
        clearFrame();
        // This reduces to 1 < eventFlags[7] < 8. In that range the counter drops by 2 per call:
        // once here and once below.
        if (eventFlags[7] <= 8 && eventFlags[7] < 8 && eventFlags[7] > 1) {
            scratchX = itemX[animD[0]];
            scratchY = heightTable[animD[0]];
            // The value -127 in itemX means no overlay. It is left unflipped so that the loop
            // below still recognises it.
            if (unitFacing[0] == 1 && scratchX != -127) {
                scratchX = -scratchX;
            }

            for (loopIndex = 0; loopIndex < 2 && scratchX != -127; loopIndex++) {
                drawImageFlipped(-anchorX - velocityX + posX[0] + scratchX, cameraX + velocityY + posY[0] + scratchY, 5 + (animTick + loopIndex) % 2, loopIndex);
            }
            // The image slides left as the counter falls. With a width of 240, counts 7, 5 and 3
            // give x = 200, 120 and 40.
            drawImage(screenWidth - screenWidth / 6 * (8 - eventFlags[7]),
                    computeOffset(0, originY + posY[0] - actorHalfH[0] - 15 - getImageHeight(7)),
                    7);
            eventFlags[7]--;
        }

        // Only the decrement that lands exactly on 0 switches unit 0 to type 1. Values of 8 and
        // above count down by one without drawing.
        if (--eventFlags[7] == 0) {
            unitType[0] = 1;
        }
    }

    /**
     * The result is both returned and left in cachedOffsets[9].
     */
    private static final int lookupValue(int unitIndex, int kind, int index) {
        cachedOffsets[9] = 0;
        // A negative index yields 0 and skips every table.
        if (index < 0) return 0;

        if (unitType[unitIndex] == 1) {
            if (actionType[unitIndex] == 4 || actionType[unitIndex] == 6 ||
                    actionType[unitIndex] == 9 || actionType[unitIndex] == 13 ||
                    actionType[unitIndex] == 11 ||
                    actionType[unitIndex] == 15 || actionType[unitIndex] == 17) {
                cachedOffsets[9] = 1;
            }
        } else if (unitType[unitIndex] == 6 || unitType[unitIndex] == 4) {
            if (actionType[unitIndex] == 27) {
                cachedOffsets[9] = 1;
            }
        } else if (unitType[unitIndex] == 5) {
            cachedOffsets[9] = 1;
        }

        // Some unit type and action pairs read the next row (action + 1).
        cachedOffsets[9] = cachedOffsets[9] + actionType[unitIndex];
        // NOTE: получение основного значения
        if (kind == 0) {
            if (index == 0) {
                cachedOffsets[9] = tableA[cachedOffsets[9]];
            } else {
                cachedOffsets[9] = tableB[offsets[cachedOffsets[9]] + index - 1];
            }
        } else if (kind == 1) {
            if (index == 0) {
                cachedOffsets[9] = dataTable[indexTable[cachedOffsets[9]]];
            } else {
                cachedOffsets[9] = tableC[offsets[cachedOffsets[9]] + index - 1];
            }
        } else if (kind == 2) {
            if (index == 0) {
                cachedOffsets[9] = dataTable[1 + indexTable[cachedOffsets[9]]];
            } else {
                cachedOffsets[9] = tableD[offsets[cachedOffsets[9]] + index - 1];
            }
        } else {
            if (index == 0) {
                cachedOffsets[9] = dataTable[3 + indexTable[cachedOffsets[9]]];
            } else if (index == 1) {
                cachedOffsets[9] = dataTable[2 + indexTable[cachedOffsets[9]]];
            } else {
                cachedOffsets[9] = dataTable[indexTable[cachedOffsets[9]] + index];
            }
        }
        // NOTE: преобразование основного значения
        if (kind == 2 || kind == 1) {
            // For kinds 1 and 2 with index above 0, the value is scaled by 1.5 and then by (8 +
            // bits 4–7 of attrs) / 10, so 0.8 to 2.3, truncating at each step. For example, 20
            // becomes 30, then 24 with nibble 0.
            if (index > 0) {
                cachedOffsets[9] = cachedOffsets[9] * 3 / 2;
                cachedOffsets[9] = cachedOffsets[9] * (8 + (attrs[unitIndex] >> 4 & 0xf)) / 10;
            }
        }
        return cachedOffsets[9];
    }

    /**
     * This places a new unit in slot hudData[76], to the left of the leftmost unit.
     */
    private static final void initEnemy() {
        // find the leftmost active unit
        scratchIndex = 0;
        scratchX = 0;
        for (loopIndex = 1; loopIndex < 9; loopIndex++) {
            // The search starts at x = 0, so only negative positions count. If none qualify, slot
            // 0 is used at x 0. A value of -9999 marks an empty slot, and type 7 is skipped.
            if (posX[loopIndex] != -9999 && unitType[loopIndex] != 7 && posX[loopIndex] < scratchX) {
                scratchX = posX[loopIndex];
                scratchIndex = loopIndex;
            }
        }

        scratchY = randomRange(0, 20);
        if (scratchY < 3) {
            unitType[hudData[76]] = 6;
            actorKind[hudData[76]] = 3;
            scratchPercent = 1;
            scratchCount = 1;
            scratchValue = 51;
            actionType[hudData[76]] = 0;
        } else {
            if (scratchY == 3) {
                initUnit(hudData[76], 5, -30, -495);
                actorHealth[hudData[76]] = 18 - randomRange(0, 14);
                return;
            }
            unitType[hudData[76]] = 4;
            scratchY = computeY(limitValue(90, bonusPoints / 5));
            scratchCount = scratchY / 100 + (randomRange(0, 100) < 5 ? 2 : 1);
            scratchPercent = 1 + randomRange(0, 4 + scratchY / 18);
            scratchValue = 30;
            actorKind[hudData[76]] = scratchCount * scratchPercent * 25;
        }
        // cachedItems and actorHalfH hold half the width and half the height, each derived as
        // cells × cell size / 2.
        cachedItems[hudData[76]] = scratchCount * scratchValue >> 1;
        actorHalfH[hudData[76]] = scratchPercent * scratchValue >> 1;
        // The gap is measured from edge to edge: the leftmost unit's left half, a random spacing
        // in cells, and then this unit's own half width.
        posX[hudData[76]] = scratchX - cachedItems[scratchIndex] - (randomRange(0, 2) + scratchCount) * scratchValue - cachedItems[hudData[76]];
        prevX[hudData[76]] = posX[hudData[76]];
        // A unit placed beyond -750 is marked type 7, which the leftmost search ignores.
        if (posX[hudData[76]] < -750) {
            unitType[hudData[76]] = 7;
        }
        posY[hudData[76]] = -495;
        prevY[hudData[76]] = posY[hudData[76]];
        actionType[hudData[76]] = 0;
    }

    /**
     * This draws value right to left ending at x and returns the left edge. It leaves the digit
     * count in cachedOffsets[5]. Types select the glyph set (164 + cachedOffsets[4] + digit, or
     * 331 + digit for 13 and 24).
     */
    private static final int drawTimeText(int value, int x, int y, int type) {
        cachedOffsets[2] = value;
        cachedOffsets[5] = 0;
        if (type == 5) {
            cachedOffsets[3] = 16;
            cachedOffsets[4] = 30;
            setTextColorMode(3);
        } else if (type == 10 || type == 18 || type == 20 || type == 21) {
            cachedOffsets[3] = 9;
            cachedOffsets[4] = 10;
        } else if (type == 11 || type == 19 || type == 22 || type == 23) {
            cachedOffsets[3] = 0;
            cachedOffsets[4] = 0;
        } else if (type == 12) {
            cachedOffsets[3] = 9;
        } else if (type == 24) {
            cachedOffsets[3] = 9;
            cachedOffsets[4] = 10;
        } else if (type == 13 || type == 14 || type == 15 || type == 16 || type == 17) {
            cachedOffsets[3] = 9;
            cachedOffsets[4] = 10;
        } else {
            cachedOffsets[3] = 16;
            cachedOffsets[4] = 30;
            setTextColorMode(type - 1);
        }

        // digits are drawn right to left
        do {
            // time types: two digits of seconds, then minutes
            if (type == 18 || type == 19 || type == 15 || type == 17 || type == 21) {
                // For time types, the first two digits are seconds (value % 60), then minutes, and
                // at least four digits are drawn. For example, 125 shows as 02:05.
                if (cachedOffsets[5] == 0) {
                    cachedOffsets[2] = value % 60;
                }
                if (cachedOffsets[5] == 2) {
                    cachedOffsets[2] = value / 60;
                }
            }

            cachedOffsets[6] = cachedOffsets[2] % 10;
            if (type == 11 || type == 19) {
                x -= getImageWidth(164 + (cachedOffsets[4] + cachedOffsets[6])) - 2;
                drawImage(x, y, 164 + (cachedOffsets[4] + cachedOffsets[6]));
            } else if (type == 13 || type == 24 || type == 14 || type == 15 || type == 16 || type == 17 || type == 21 || type == 20 || type == 22 || type == 23) {
                x -= ((type == 22 || type == 23) ? (getImageWidth(164 + (cachedOffsets[4] + cachedOffsets[6])) - 1) : cachedOffsets[3]);
                if (type == 13 || type == 24) {
                    drawImage(x, y, 331 + cachedOffsets[6]);
                } else {
                    drawImage(x, y, 164 + (cachedOffsets[4] + cachedOffsets[6]));
                }
            } else {
                x -= cachedOffsets[3];
                drawImage(x, y, 164 + (cachedOffsets[4] + cachedOffsets[6]));
            }
            cachedOffsets[2] /= 10;
            cachedOffsets[5]++;
            // After the second digit, time types insert the separator image (38, or 37 for type
            // 19).
            if (cachedOffsets[5] == 2) {
                if (type == 18 || type == 15 || type == 17 || type == 21) {
                    x -= 4;

                    if (type == 15 || type == 17 || type == 21) {
                        if (type == 15) {
                            drawImageTinted(x, y + 1, 38, 0x1EC, 38);
                        } else if (type == 17) {
                            drawImageTinted(x, y + 1, 38, 0x3C6, 38);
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
                cachedOffsets[2] > 0 ||
                        ((type == 18 || type == 19 || type == 15 || type == 17 || type == 21) && cachedOffsets[5] < 4)
        );
        // A value of 0 still draws one "0", because the loop runs at least once.
        return x;
    }
}
