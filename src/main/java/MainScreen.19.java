import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class MainScreen extends Canvas implements Runnable {

    public int cursorRow = -21;
    public int cursorCol = -22;
    public int frameTick;
    public Player[] sounds = new Player[21];
    private static Midlet midlet;
    private static int[] colorTable;
    private static DataInputStream dataStream;
    private static byte[][] resourceData = new byte[212][];
    private static int[] keyBuffer = new int[5];
    public static int sharedState;
    public static int sharedMode;
    public static int sharedIndex;
    public static int sharedLevel;
    private static int baseOffset;
    private static byte[][] commandData;
    private static DecodeState buttonSet;
    private static SongData mapLayer;
    private static SlotState[] channels;
    private static byte[][] npcTexts;
    private static int[] npcIndex;
    private static ScoreState enemySet;
    private static Counter itemSet;
    private static Sprite[] sprites;
    private static int centerY;
    private static byte[] canvasImage;
    private static ImageTable objectSet;
    private static byte[][] rowBytes;
    /**
     * Loop counters and pen position live in static fields shared by all drawing methods, so any
     * call that writes them inside a loop changes that loop.
     */
    private static int loopIndex;
    private static int attackResult;
    private static int loopIndex2;
    private static int baseX;
    private static int baseY;
    private static int currentState;
    private static int[] counters;
    private static int bottomY;
    private static int currentHeight;
    private static int rowHeight;
    private static byte[][] labelTexts;
    private static int bonusA;
    private static int barWidth;
    private static int centerX;
    private static int stateValue;
    private static int stateCount;
    private static int length;
    private static int c_offset;
    private static int stateIndex;
    private static int blinkState;
    private static int digitCount;
    private static int offsetY;
    private static int iconId;
    private static int animTick;
    private static int stateStep;
    private static int[] order;
    private static int[] rowBuffer;
    private static int[] cachedOffsets;
    private static int[] counters2;
    private static int[] posY;
    private static byte[][] bitmapData;

    private static final void drawHeader()
    {
        prepareScreen();
        int img;
        // State 11 selects title 1, state 12 selects title 3, and all other states select title 2.
        // The same split chooses the texts drawn below.
        if (currentState == 11)
        {
            img = 1;
        }
        else if (currentState == 12)
        {
            img = 3;
        }
        else
        {
            img = 2;
        }

        canvasImage = copyText(canvasImage, commandData[img]);
        drawTitle();
        setTextStyle(3, 4, 1);

        // Content starts two rows below the title area. Five lines rule rows 0 to 4, and the
        // footer sits at row 5.
        baseY = currentHeight + rowHeight * 2;

        for (loopIndex2 = 0; loopIndex2 < 5; loopIndex2++)
        {
            drawRowLine(baseY + loopIndex2 * rowHeight, 90);
        }

        if (currentState == 11)
        {
            drawText(centerX, baseY, commandData[38]);

            // counters2[84] chooses between the two text variants of each state.
            if (counters2[84] == 0)
            {
                drawText(centerX, baseY + rowHeight, commandData[36]);
            }
            else
            {
                drawText(centerX, baseY + rowHeight, commandData[37]);
            }

            canvasImage = copyText(canvasImage, mapLayer.primaryText);
        }
        else if (currentState == 12)
        {
            drawText(centerX, baseY, commandData[39]);
            drawText(centerX, baseY + rowHeight, commandData[37]);

            canvasImage = copyText(canvasImage, buttonSet.name);
        }
        else
        {
            if (counters2[84] == 0)
            {
                drawText(centerX, baseY, commandData[41]);
                drawText(centerX, baseY + rowHeight, commandData[42]);
            }
            else
            {
                drawText(centerX, baseY, commandData[43]);
                drawText(centerX, baseY + rowHeight, commandData[44]);
            }
            canvasImage = copyText(canvasImage, mapLayer.secondaryText);
        }

        setTextColors(109, 4);
        drawText(centerX, baseY + rowHeight * 2, canvasImage);

        setTextColors(3, 4);
        drawText(centerX, baseY + rowHeight * 3, commandData[45]);

        drawFooter(baseY + rowHeight * 5);
    }

    private static final void drawPreview()
    {
        prepareScreen();
        setTextStyle(3, 4, 1);

        baseY = centerY + 7;

        drawBanner();
    }

    private static final void drawBanner()
    {
        // alternates between two animation frames
        drawImage(centerX, centerY + 2, 79 + (1 + animTick++ % 2));

        drawText(centerX, baseY + 13, canvasImage);
    }

    private static final void drawTwoPanels()
    {
        prepareScreen();

        drawCursorRow();

        for (loopIndex = 0; loopIndex < 2; loopIndex++)
        {
            // Image 108 is drawn 72 px left and right of centre, with last argument 1 on the left
            // and 0 on the right.
            drawImageTransformed(centerX - 72 + 144 * loopIndex, currentHeight + rowHeight / 2, 108, 1 - loopIndex);
        }
        drawRowList();
    }

    private static final void drawRowList()
    {
        int viewRowCount = 3;
        byte[] title;

        // The title switches every 8 ticks of animTick between the map text and the page title.
        if (animTick % 16 >= 8)
        {
            title = mapLayer.secondaryText;
        }
        else if (counters[9] == 0)
        {
            title = commandData[26];
        }
        else
        {
            // Page n above 0 takes its title from labelTexts[20 + n]; page 0 uses commandData[26].
            title = labelTexts[21 + counters[9] - 1];
        }
        canvasImage = copyText(canvasImage, title);
        drawTitle();

        setTextStyle(51, 4, 1);
        int rowH = rowHeight + 3;

        baseY = currentHeight + rowH + 1;

        // If less than 15 px would remain below four blocks of rowH + 13, only two listed rows are
        // drawn instead of three.
        if (bottomY - (baseY + (rowH + 13) * 4) < 15)
        {
            viewRowCount--;
        }

        for (loopIndex2 = 0; loopIndex2 < viewRowCount; loopIndex2++)
        {
            drawRowLine(baseY, 90);
            baseY += rowH + 19;
        }

        setColor(33);

        fillRect(centerX - 79, baseY, centerX + 79, baseY + 13);
        baseY += 13;

        setColor(0);

        fillRect(centerX - 79, baseY, centerX + 79, baseY + rowH);

        baseY = currentHeight + rowH;
        cachedOffsets[20] = 1;

        // There is one pass per listed row, plus a final pass for the own row. The final pass uses
        // number style 16 instead of 14 and mapLayer.primaryText as its name.
        for (loopIndex = 0; loopIndex < viewRowCount + 1; loopIndex++)
        {
            cachedOffsets[13] = loopIndex < viewRowCount ? 14 : 16;

            // A row with an empty name is skipped, but baseY still advances so later rows keep
            // their slots.
            if (loopIndex < viewRowCount && textLength(npcTexts[counters[9] * 3 + loopIndex]) < 1)
            {
                baseY += rowH + 13;
                continue;
            }

            c_offset = cachedOffsets[20];
            if (loopIndex > 0 && loopIndex < viewRowCount)
            {
                // Ranks start at 1 in cachedOffsets[20] and increase only when a row's key differs
                // from the row above it. On page 0, a change in npcIndex also increases the rank.
                // Tied rows therefore share a rank: keys 50, 50, 40 give ranks 1, 1, 2.
                if (channels[counters[9]].keys[loopIndex] != channels[counters[9]].keys[loopIndex - 1] || (counters[9] == 0 && npcIndex[loopIndex] != npcIndex[loopIndex - 1]))
                {
                    c_offset = ++cachedOffsets[20];
                }
            }
            else if (loopIndex == viewRowCount)
            {
                // On page 11 the last row's values come from enemySet; on other pages they come
                // from that channel's count and length.
                if (counters[9] == 11)
                {
                    c_offset = enemySet.second;
                    length = enemySet.first;
                }
                else
                {
                    c_offset = channels[counters[9]].count;
                    length = channels[counters[9]].length;
                }
            }
            canvasImage = numberToText(canvasImage, c_offset);

            // The start x grows by 9 px per digit, so the number's width decides where it is
            // drawn. A last row with a length part reserves four digits for the padded c_offset.
            baseX = centerX - 73 + (loopIndex == viewRowCount && length > 0 ? 4 : textLength(canvasImage)) * 9;

            if (loopIndex == viewRowCount)
            {
                if (length > 0)
                {
                    canvasImage = numberToText(canvasImage, length);

                    baseX += textLength(canvasImage) * 9;
                    // blinkState keeps the x from before the padded digits, so the icon below is
                    // placed from it rather than from where drawing ended.
                    blinkState = baseX;
                    baseX = drawNumber(c_offset, baseX, baseY + 1, 16);

                    // This relies on cachedOffsets[5] holding the digit count after drawNumber.
                    // With 2 digits, two zeros are drawn before length.
                    digitCount = cachedOffsets[5];

                    // pad with zeros up to four digits
                    for (attackResult = 4 - digitCount; attackResult > 0; attackResult--)
                    {
                        baseX = drawNumber(0, baseX, baseY + 1, 16);
                    }
                    drawNumber(length, baseX, baseY + 1, 16);
                    baseX = blinkState;
                }
                else
                {
                    drawNumber(c_offset, baseX, baseY + 1, 16);
                }
            }
            else
            {
                drawNumber(c_offset, baseX, baseY + 1, 14);
            }

            if (loopIndex < viewRowCount)
            {
                drawImageRegion(baseX + 3, baseY + 9, 144, 6, 65);
            }
            else
            {
                drawImage(baseX + 3, baseY + 9, 144);
            }
            baseX = centerX + 42;

            if (counters[9] == 0)
            {
                baseX -= 6;
                if (loopIndex == viewRowCount)
                {
                    length = bonusA;
                    c_offset = barWidth;
                }
                else
                {
                    length = npcIndex[loopIndex];
                    c_offset = channels[0].keys[loopIndex];
                }
                baseX = drawNumber(c_offset, baseX, baseY + 1, cachedOffsets[13]);
                digitCount = cachedOffsets[5];
                if (length > 0)
                {
                    for (attackResult = 4 - digitCount; attackResult > 0; attackResult--)
                    {
                        baseX = drawNumber(0, baseX, baseY + 1, cachedOffsets[13]);
                    }
                    drawNumber(length, baseX, baseY + 1, cachedOffsets[13]);
                }
                cachedOffsets[12] = 99;
            }
            else
            {
                // The last row's value on page n is taken from counters2[3 + n].
                c_offset = loopIndex < viewRowCount ? channels[counters[9]].keys[loopIndex] : counters2[4 + counters[9] - 1];
                length = c_offset;

                // cachedOffsets[12] selects the right-hand layout. 99 (pages 0 and 11) draws image
                // 145. 0 draws the number 25 px further right with no icon. Any other value shifts
                // the number per value and draws icon 38 + value.
                cachedOffsets[12] = counters[9] == 11 ? 99 : readValue(bitmapData[0], 132 + counters[9]);

                if (cachedOffsets[12] == 0)
                {
                    drawNumber(length, baseX + 25, baseY + 1, loopIndex < viewRowCount ? 15 : 17);
                }
                else
                {
                    if (cachedOffsets[12] == 1 || cachedOffsets[12] == 4)
                    {
                        baseX += 30;
                    }
                    if (cachedOffsets[12] == 6)
                    {
                        baseX -= 6;
                    }
                    drawNumber(length, baseX, baseY + 1, cachedOffsets[13]);
                }
            }

            if (cachedOffsets[12] == 99)
            {
                if (loopIndex >= viewRowCount)
                {
                    drawImage(centerX + 49 - 7, baseY + 12, 145);
                }
                else
                {
                    drawImageRegion(centerX + 49 - 7, baseY + 12, 145, 91, 66);
                }
            }
            else if (cachedOffsets[12] != 0)
            {
                // Value 1 maps to image 39. Listed rows have icons for values 1 to 5 and the last
                // row for 1 to 4; any other value draws no icon.
                c_offset = 39 + cachedOffsets[12] - 1;
                if (loopIndex < viewRowCount)
                {
                    switch (c_offset)
                    {
                        case 39:
                            drawImageRegion(centerX + 49, baseY + 13, 0 + c_offset, 176, 0 + c_offset);
                            break;

                        case 40:
                            drawImageRegion(centerX + 49, baseY + 13, 0 + c_offset, 255, 0 + c_offset);
                            break;

                        case 41:
                            drawImageRegion(centerX + 49, baseY + 13, 0 + c_offset, 334, 0 + c_offset);
                            break;

                        case 42:
                            drawImageRegion(centerX + 49, baseY + 13, 0 + c_offset, 413, 0 + c_offset);
                            break;

                        case 43:
                            drawImageRegion(centerX + 49, baseY + 13, 0 + c_offset, 571, 0 + c_offset);
                            break;

                        default:
                            break;
                    }
                }
                else
                {
                    switch (c_offset)
                    {
                        case 39:
                            drawImageRegion(centerX + 49, baseY + 13, 0 + c_offset, 650, 0 + c_offset);
                            break;

                        case 40:
                            drawImageRegion(centerX + 49, baseY + 13, 0 + c_offset, 729, 0 + c_offset);
                            break;

                        case 41:
                            drawImageRegion(centerX + 49, baseY + 13, 0 + c_offset, 808, 0 + c_offset);
                            break;

                        case 42:
                            drawImageRegion(centerX + 49, baseY + 13, 0 + c_offset, 887, 0 + c_offset);
                            break;

                        default:
                            break;
                    }
                }
            }
            canvasImage = copyText(canvasImage, loopIndex < viewRowCount ? npcTexts[counters[9] * 3 + loopIndex] : mapLayer.primaryText);

            // shorten long names to six characters plus a suffix
            if (textLength(canvasImage) > 6)
            {
                canvasImage = copyTextRange(canvasImage, canvasImage, 0, 6);

                canvasImage = appendText(canvasImage, resourceData[11]);
            }

            setTextStyle(loopIndex < viewRowCount ? 51 : 3, 4, 0);

            drawText(centerX - 75, baseY + 13, canvasImage);

            setTextStyle(loopIndex < viewRowCount ? 51 : 3, 4, 2);

            if (loopIndex < viewRowCount)
            {
                length = channels[counters[9]].values[loopIndex];
                canvasImage = formatText(canvasImage, resourceData[12], length);
                drawText(centerX + 69, baseY + 20, canvasImage);
            }
            baseY += rowH + 19;
        }
    }

    private static final void drawPageRows()
    {
        prepareScreen();

        canvasImage = copyText(canvasImage, commandData[17]);
        drawTitle();

        drawCursorRow();
        baseY = centerY - 33;

        setTextStyle(3, 4, 0);

        for (loopIndex2 = 0; loopIndex2 < objectSet.count; loopIndex2++)
        {
            drawRowLine(baseY, 90);
            // Each label is drawn one row above its ruling line.
            drawText(centerX - 75, baseY - rowHeight, rowBytes[loopIndex2]);
            baseY += rowHeight;
        }
        drawDialogButtons();
    }

    private static final void drawDialogButtons()
    {
        // Buttons are drawn only when cachedOffsets[21] is 1: two 46 px boxes, 60 px apart, on the
        // bottom 15 px. The selected one, counters[6], shows image 142 or 143 in full; the other
        // shows a region of it.
        if (cachedOffsets[21] == 1)
        {
            baseX = centerX - 54;

            baseY = bottomY - 15;

            for (loopIndex = 0; loopIndex < 2; loopIndex++)
            {
                setColor(counters[6] == loopIndex ? 0 : 138);

                drawBox(baseX + 60 * loopIndex, baseY, baseX + 60 * loopIndex + 46, baseY + 15, 2);

                if (counters[6] == loopIndex)
                {
                    drawImage(baseX + 60 * loopIndex, baseY, 79 + (63 + loopIndex));
                }
                else if (loopIndex == 0)
                {
                    drawImageRegion(baseX + 60 * loopIndex, baseY, 142, 1464, 63);
                }
                else
                {
                    drawImageRegion(baseX + 60 * loopIndex, baseY, 143, 1549, 64);
                }
            }
        }
    }

    private static final void drawStatus()
    {
        prepareScreen();

        drawCursorRow();
        drawScoreTable();
    }

    private static final void drawScoreTable()
    {
        byte[] imgLeft = animTick % 16 < 8 ? mapLayer.secondaryText : (currentState == 17 ? commandData[18] : commandData[19]);
        canvasImage = copyText(canvasImage, imgLeft);
        drawTitle();

        setTextStyle(51, 4, 1);

        int rowStep = rowHeight + 3 + 22;

        baseY = currentHeight + (rowHeight + 3) + 9;

        // rank of the own entry among the listed entries
        offsetY = 0;

        // offsetY becomes one past the last listed entry that beats the own entry: a higher score
        // in state 17, a lower major otherwise. A tie does not count as beating it.
        if (currentState == 17)
        {
            for (loopIndex = 0; loopIndex < itemSet.value; loopIndex++)
            {
                if (sprites[4].score < sprites[loopIndex].score)
                {
                    offsetY = loopIndex + 1;
                }
            }
        }
        else
        {
            for (loopIndex = 0; loopIndex < itemSet.value; loopIndex++)
            {
                if (sprites[4].major > sprites[loopIndex].major)
                {
                    offsetY = loopIndex + 1;
                }
            }
        }

        drawRowLine(baseY, 90);

        // The own entry and the listed entries form one ranking, with the own entry at position
        // offsetY. If it ranks before the window start counters[10], the first visible listed
        // entry is one index earlier. For example, offsetY 0 with counters[10] 2 starts at
        // sprites[1].
        cachedOffsets[25] = counters[10] - (offsetY < counters[10] ? 1 : 0);

        for (loopIndex = 0; loopIndex < 3; loopIndex++)
        {
            // The row whose combined position equals offsetY shows the own entry, sprites[4],
            // highlighted and named with mapLayer.primaryText. Every other row takes the next
            // listed index.
            if (offsetY == counters[10] + loopIndex)
            {
                drawRowLine(baseY + rowStep, 90);

                cachedOffsets[24] = 4;
                iconId = 1;

                setColor(33);

                fillRect(centerX - 79, baseY, centerX + 79, baseY + 13 - 1);

                setColor(0);

                fillRect(centerX - 79, baseY + 15 - 2, centerX + 79, baseY + rowStep - 1);
            }
            else
            {
                iconId = 0;

                cachedOffsets[24] = cachedOffsets[25]++;
                // A listed entry with an empty name is skipped without moving baseY, so the next
                // entry takes its row.
                if (textLength(sprites[cachedOffsets[24]].name) < 1)
                {
                    continue;
                }

                drawRowLine(baseY + rowStep, 90);
            }

            cachedOffsets[13] = iconId == 0 ? 14 : 16;

            c_offset = sprites[cachedOffsets[24]].major;

            canvasImage = numberToText(canvasImage, c_offset);
            baseX = centerX - 73 + textLength(canvasImage) * 9;

            if (sprites[cachedOffsets[24]].minor > 0)
            {
                canvasImage = numberToText(canvasImage, sprites[cachedOffsets[24]].minor);
                baseX += textLength(canvasImage) * 9;
                blinkState = baseX;
                baseX = drawNumber(c_offset, baseX, baseY + 0, cachedOffsets[13]);

                digitCount = cachedOffsets[5];

                for (attackResult = 4 - digitCount; attackResult > 0; attackResult--)
                {
                    baseX = drawNumber(0, baseX, baseY + 0, cachedOffsets[13]);
                }
                drawNumber(sprites[cachedOffsets[24]].minor, baseX, baseY + 0, cachedOffsets[13]);
                baseX = blinkState;
            }
            else
            {
                drawNumber(c_offset, baseX, baseY + 0, cachedOffsets[13]);
            }

            if (iconId == 0)
            {
                drawImageRegion(baseX + 3, baseY + 13 - 1, 144, 6, 65);
            }
            else
            {
                drawImage(baseX + 3, baseY + 13 - 1, 144);
            }
            baseX = centerX + 39;

            // The absolute value is drawn here; the minus below is placed just left of the x this
            // call returns.
            baseX = drawNumber(absValue(sprites[cachedOffsets[24]].score), baseX, baseY + 1, cachedOffsets[13]);

            // minus sign for negative scores
            if (sprites[cachedOffsets[24]].score < 0)
            {
                setColor(iconId == 0 ? 51 : 3);

                drawHorizontalLine(baseX - 4, baseX - 1, baseY + 9);
            }

            if (iconId == 0)
            {
                drawImageRegion(centerX + 49 - 7, baseY - 1 + 13, 145, 91, 66);
            }
            else
            {
                drawImage(centerX + 49 - 7, baseY - 1 + 13, 145);
            }
            canvasImage = copyText(canvasImage, iconId == 1 ? mapLayer.primaryText : sprites[cachedOffsets[24]].name);

            if (textLength(canvasImage) > 6)
            {
                canvasImage = copyTextRange(canvasImage, canvasImage, 0, 6);
                canvasImage = appendText(canvasImage, resourceData[11]);
            }
            setTextStyle(iconId == 0 ? 51 : 3, 4, 0);
            drawText(centerX - 75, baseY + 14, canvasImage);

            setTextStyle(iconId == 0 ? 51 : 3, 4, 2);

            if (iconId == 0)
            {
                setFontStyle(2);
                canvasImage = formatText(canvasImage, resourceData[12], sprites[cachedOffsets[24]].value);
                drawText(centerX + 69, baseY + 14, canvasImage);
            }

            baseY += rowStep;
        }
        baseY = currentHeight + (rowHeight + 3) + 3;

        // The upper arrow shows whenever the window does not start at the first position.
        if (counters[10] > 0)
        {
            drawImage(centerX, baseY, 105);
        }
        // length is the listed index just past the window, minus one when the own entry lies
        // inside or above the window. The lower arrow appears only when that entry has a name and
        // is not sprites[4]. For example, counters[10] 0 with offsetY 5 checks sprites[3].
        length = counters[10] + 3;
        if (offsetY < counters[10] + 3)
        {
            length--;
        }

        if (counters[10] < 2 && length != 4 && textLength(sprites[length].name) > 0)
        {
            baseY += (rowStep + 4) * 3;
            drawImage(centerX, baseY, 106);
        }
    }
}
