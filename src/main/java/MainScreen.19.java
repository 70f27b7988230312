import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class MainScreen extends Canvas implements Runnable {

    public int deviceCode = -21;
    public int deviceVariant = -22;
    public int currentSound;
    public Player[] players = new Player[21];
    private static Midlet midlet;
    private static int[] initTable;
    private static DataInputStream input;
    private static byte[][] strings = new byte[212][];
    private static int[] availableLanguages = new int[5];
    public static int modeTitle;
    public static int modePlay;
    public static int modeEnd;
    public static int mode;
    private static int fontHeight;
    private static byte[][] helpTexts;
    private static Scene scene;
    private static Board board;
    private static Sprite[] sprites;
    private static byte[][] spriteData;
    private static int[] spriteCounts;
    private static Hud hud;
    private static Effect effect;
    private static Particle[] particles;
    private static int pauseTimer;
    private static byte[] nameBuffer;
    private static Tween tween;
    private static byte[][] lineTexts;
    /**
     * Loop counters and pen position live in static fields shared by all drawing methods, so any
     * call that writes them inside a loop changes that loop.
     */
    private static int score;
    private static int lives;
    private static int level;
    private static int bonus;
    private static int highScore;
    private static int combo;
    private static int[] animFrames;
    private static int stageWidth;
    private static int stageGoal;
    private static int stageState;
    private static byte[][] descriptionTexts;
    private static int moveCount;
    private static int moveLimit;
    private static int hintTimer;
    private static int itemCount;
    private static int itemIndex;
    private static int popupTimer;
    private static int popupIndex;
    private static int bonusTimer;
    private static int bonusValue;
    private static int timeLeft;
    private static int timeLimit;
    private static int starCount;
    private static int stageIndex;
    private static int stageTotal;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] unlockStates;
    private static int[] descriptionSeen;
    private static int[] objDestY;
    private static byte[][] mapTable;

    private static final void drawHeader()
    {
        clearBackdrop();
        int img;
        // State 11 selects title 1, state 12 selects title 3, and all other states select title 2.
        // The same split chooses the texts drawn below.
        if (combo == 11)
        {
            img = 1;
        }
        else if (combo == 12)
        {
            img = 3;
        }
        else
        {
            img = 2;
        }

        nameBuffer = strcpy(nameBuffer, helpTexts[img]);
        drawTitleFrame();
        setColorsAligned(3, 4, 1);

        // Content starts two rows below the title area. Five lines rule rows 0 to 4, and the
        // footer sits at row 5.
        highScore = stageGoal + stageState * 2;

        for (level = 0; level < 5; level++)
        {
            drawHorizontalLine(highScore + level * stageState, 90);
        }

        if (combo == 11)
        {
            drawText(hintTimer, highScore, helpTexts[38]);

            // descriptionSeen[84] chooses between the two text variants of each state.
            if (descriptionSeen[84] == 0)
            {
                drawText(hintTimer, highScore + stageState, helpTexts[36]);
            }
            else
            {
                drawText(hintTimer, highScore + stageState, helpTexts[37]);
            }

            nameBuffer = strcpy(nameBuffer, board.name);
        }
        else if (combo == 12)
        {
            drawText(hintTimer, highScore, helpTexts[39]);
            drawText(hintTimer, highScore + stageState, helpTexts[37]);

            nameBuffer = strcpy(nameBuffer, scene.nameText);
        }
        else
        {
            if (descriptionSeen[84] == 0)
            {
                drawText(hintTimer, highScore, helpTexts[41]);
                drawText(hintTimer, highScore + stageState, helpTexts[42]);
            }
            else
            {
                drawText(hintTimer, highScore, helpTexts[43]);
                drawText(hintTimer, highScore + stageState, helpTexts[44]);
            }
            nameBuffer = strcpy(nameBuffer, board.userId);
        }

        setColors(109, 4);
        drawText(hintTimer, highScore + stageState * 2, nameBuffer);

        setColors(3, 4);
        drawText(hintTimer, highScore + stageState * 3, helpTexts[45]);

        drawOptionRows(highScore + stageState * 5);
    }

    private static final void drawPreview()
    {
        clearBackdrop();
        setColorsAligned(3, 4, 1);

        highScore = pauseTimer + 7;

        drawBanner();
    }

    private static final void drawBanner()
    {
        // alternates between two animation frames
        drawImage(hintTimer, pauseTimer + 2, 79 + (1 + stageIndex++ % 2));

        drawText(hintTimer, highScore + 13, nameBuffer);
    }

    private static final void drawTwoPanels()
    {
        clearBackdrop();

        drawCursorRow();

        for (score = 0; score < 2; score++)
        {
            // Image 108 is drawn 72 px left and right of centre, with last argument 1 on the left
            // and 0 on the right.
            drawImageMirrored(hintTimer - 72 + 144 * score, stageGoal + stageState / 2, 108, 1 - score);
        }
        drawRowList();
    }

    private static final void drawRowList()
    {
        int viewRowCount = 3;
        byte[] title;

        // The title switches every 8 ticks of stageIndex between the map text and the page title.
        if (stageIndex % 16 >= 8)
        {
            title = board.userId;
        }
        else if (animFrames[9] == 0)
        {
            title = helpTexts[26];
        }
        else
        {
            // Page n above 0 takes its title from descriptionTexts[20 + n]; page 0 uses helpTexts[26].
            title = descriptionTexts[21 + animFrames[9] - 1];
        }
        nameBuffer = strcpy(nameBuffer, title);
        drawTitleFrame();

        setColorsAligned(51, 4, 1);
        int rowH = stageState + 3;

        highScore = stageGoal + rowH + 1;

        // If less than 15 px would remain below four blocks of rowH + 13, only two listed rows are
        // drawn instead of three.
        if (stageWidth - (highScore + (rowH + 13) * 4) < 15)
        {
            viewRowCount--;
        }

        for (level = 0; level < viewRowCount; level++)
        {
            drawHorizontalLine(highScore, 90);
            highScore += rowH + 19;
        }

        setTextColor(33);

        fillRectCorners(hintTimer - 79, highScore, hintTimer + 79, highScore + 13);
        highScore += 13;

        setTextColor(0);

        fillRectCorners(hintTimer - 79, highScore, hintTimer + 79, highScore + rowH);

        highScore = stageGoal + rowH;
        unlockStates[20] = 1;

        // There is one pass per listed row, plus a final pass for the own row. The final pass uses
        // number style 16 instead of 14 and board.primaryText as its name.
        for (score = 0; score < viewRowCount + 1; score++)
        {
            unlockStates[13] = score < viewRowCount ? 14 : 16;

            // A row with an empty name is skipped, but highScore still advances so later rows keep
            // their slots.
            if (score < viewRowCount && strlen(spriteData[animFrames[9] * 3 + score]) < 1)
            {
                highScore += rowH + 13;
                continue;
            }

            popupIndex = unlockStates[20];
            if (score > 0 && score < viewRowCount)
            {
                // Ranks start at 1 in unlockStates[20] and increase only when a row's key differs
                // from the row above it. On page 0, a change in spriteCounts also increases the rank.
                // Tied rows therefore share a rank: keys 50, 50, 40 give ranks 1, 1, 2.
                if (sprites[animFrames[9]].keys[score] != sprites[animFrames[9]].keys[score - 1] || (animFrames[9] == 0 && spriteCounts[score] != spriteCounts[score - 1]))
                {
                    popupIndex = ++unlockStates[20];
                }
            }
            else if (score == viewRowCount)
            {
                // On page 11 the last row's values come from hud; on other pages they come
                // from that sprites entry's count and length.
                if (animFrames[9] == 11)
                {
                    popupIndex = hud.second;
                    popupTimer = hud.first;
                }
                else
                {
                    popupIndex = sprites[animFrames[9]].offset;
                    popupTimer = sprites[animFrames[9]].length;
                }
            }
            nameBuffer = intToString(nameBuffer, popupIndex);

            // The start x grows by 9 px per digit, so the number's width decides where it is
            // drawn. A last row with a popupTimer part reserves four digits for the padded popupIndex.
            bonus = hintTimer - 73 + (score == viewRowCount && popupTimer > 0 ? 4 : strlen(nameBuffer)) * 9;

            if (score == viewRowCount)
            {
                if (popupTimer > 0)
                {
                    nameBuffer = intToString(nameBuffer, popupTimer);

                    bonus += strlen(nameBuffer) * 9;
                    // bonusValue keeps the x from before the padded digits, so the icon below is
                    // placed from it rather than from where drawing ended.
                    bonusValue = bonus;
                    bonus = drawTimeText(popupIndex, bonus, highScore + 1, 16);

                    // This relies on unlockStates[5] holding the digit count after drawTimeText.
                    // With 2 digits, two zeros are drawn before popupTimer.
                    timeLeft = unlockStates[5];

                    // pad with zeros up to four digits
                    for (lives = 4 - timeLeft; lives > 0; lives--)
                    {
                        bonus = drawTimeText(0, bonus, highScore + 1, 16);
                    }
                    drawTimeText(popupTimer, bonus, highScore + 1, 16);
                    bonus = bonusValue;
                }
                else
                {
                    drawTimeText(popupIndex, bonus, highScore + 1, 16);
                }
            }
            else
            {
                drawTimeText(popupIndex, bonus, highScore + 1, 14);
            }

            if (score < viewRowCount)
            {
                drawImageSet(bonus + 3, highScore + 9, 144, 6, 65);
            }
            else
            {
                drawImage(bonus + 3, highScore + 9, 144);
            }
            bonus = hintTimer + 42;

            if (animFrames[9] == 0)
            {
                bonus -= 6;
                if (score == viewRowCount)
                {
                    popupTimer = moveCount;
                    popupIndex = moveLimit;
                }
                else
                {
                    popupTimer = spriteCounts[score];
                    popupIndex = sprites[0].keys[score];
                }
                bonus = drawTimeText(popupIndex, bonus, highScore + 1, unlockStates[13]);
                timeLeft = unlockStates[5];
                if (popupTimer > 0)
                {
                    for (lives = 4 - timeLeft; lives > 0; lives--)
                    {
                        bonus = drawTimeText(0, bonus, highScore + 1, unlockStates[13]);
                    }
                    drawTimeText(popupTimer, bonus, highScore + 1, unlockStates[13]);
                }
                unlockStates[12] = 99;
            }
            else
            {
                // The last row's value on page n is taken from descriptionSeen[3 + n].
                popupIndex = score < viewRowCount ? sprites[animFrames[9]].keys[score] : descriptionSeen[4 + animFrames[9] - 1];
                popupTimer = popupIndex;

                // unlockStates[12] selects the right-hand layout. 99 (pages 0 and 11) draws image
                // 145. 0 draws the number 25 px further right with no icon. Any other value shifts
                // the number per value and draws icon 38 + value.
                unlockStates[12] = animFrames[9] == 11 ? 99 : charAt(mapTable[0], 132 + animFrames[9]);

                if (unlockStates[12] == 0)
                {
                    drawTimeText(popupTimer, bonus + 25, highScore + 1, score < viewRowCount ? 15 : 17);
                }
                else
                {
                    if (unlockStates[12] == 1 || unlockStates[12] == 4)
                    {
                        bonus += 30;
                    }
                    if (unlockStates[12] == 6)
                    {
                        bonus -= 6;
                    }
                    drawTimeText(popupTimer, bonus, highScore + 1, unlockStates[13]);
                }
            }

            if (unlockStates[12] == 99)
            {
                if (score >= viewRowCount)
                {
                    drawImage(hintTimer + 49 - 7, highScore + 12, 145);
                }
                else
                {
                    drawImageSet(hintTimer + 49 - 7, highScore + 12, 145, 91, 66);
                }
            }
            else if (unlockStates[12] != 0)
            {
                // Value 1 maps to image 39. Listed rows have icons for values 1 to 5 and the last
                // row for 1 to 4; any other value draws no icon.
                popupIndex = 39 + unlockStates[12] - 1;
                if (score < viewRowCount)
                {
                    switch (popupIndex)
                    {
                        case 39:
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 176, 0 + popupIndex);
                            break;

                        case 40:
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 255, 0 + popupIndex);
                            break;

                        case 41:
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 334, 0 + popupIndex);
                            break;

                        case 42:
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 413, 0 + popupIndex);
                            break;

                        case 43:
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 571, 0 + popupIndex);
                            break;

                        default:
                            break;
                    }
                }
                else
                {
                    switch (popupIndex)
                    {
                        case 39:
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 650, 0 + popupIndex);
                            break;

                        case 40:
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 729, 0 + popupIndex);
                            break;

                        case 41:
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 808, 0 + popupIndex);
                            break;

                        case 42:
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 887, 0 + popupIndex);
                            break;

                        default:
                            break;
                    }
                }
            }
            nameBuffer = strcpy(nameBuffer, score < viewRowCount ? spriteData[animFrames[9] * 3 + score] : board.name);

            // shorten long names to six characters plus a suffix
            if (strlen(nameBuffer) > 6)
            {
                nameBuffer = substring(nameBuffer, nameBuffer, 0, 6);

                nameBuffer = strcat(nameBuffer, strings[11]);
            }

            setColorsAligned(score < viewRowCount ? 51 : 3, 4, 0);

            drawText(hintTimer - 75, highScore + 13, nameBuffer);

            setColorsAligned(score < viewRowCount ? 51 : 3, 4, 2);

            if (score < viewRowCount)
            {
                popupTimer = sprites[animFrames[9]].values[score];
                nameBuffer = formatOne(nameBuffer, strings[12], popupTimer);
                drawText(hintTimer + 69, highScore + 20, nameBuffer);
            }
            highScore += rowH + 19;
        }
    }

    private static final void drawPageRows()
    {
        clearBackdrop();

        nameBuffer = strcpy(nameBuffer, helpTexts[17]);
        drawTitleFrame();

        drawCursorRow();
        highScore = pauseTimer - 33;

        setColorsAligned(3, 4, 0);

        for (level = 0; level < tween.lineCount; level++)
        {
            drawHorizontalLine(highScore, 90);
            // Each label is drawn one row above its ruling line.
            drawText(hintTimer - 75, highScore - stageState, lineTexts[level]);
            highScore += stageState;
        }
        drawDialogButtons();
    }

    private static final void drawDialogButtons()
    {
        // Buttons are drawn only when unlockStates[21] is 1: two 46 px boxes, 60 px apart, on the
        // bottom 15 px. The selected one, animFrames[6], shows image 142 or 143 in full; the other
        // shows a region of it.
        if (unlockStates[21] == 1)
        {
            bonus = hintTimer - 54;

            highScore = stageWidth - 15;

            for (score = 0; score < 2; score++)
            {
                setTextColor(animFrames[6] == score ? 0 : 138);

                drawRoundRectCorners(bonus + 60 * score, highScore, bonus + 60 * score + 46, highScore + 15, 2);

                if (animFrames[6] == score)
                {
                    drawImage(bonus + 60 * score, highScore, 79 + (63 + score));
                }
                else if (score == 0)
                {
                    drawImageSet(bonus + 60 * score, highScore, 142, 1464, 63);
                }
                else
                {
                    drawImageSet(bonus + 60 * score, highScore, 143, 1549, 64);
                }
            }
        }
    }

    private static final void drawStatus()
    {
        clearBackdrop();

        drawCursorRow();
        drawScoreTable();
    }

    private static final void drawScoreTable()
    {
        byte[] imgLeft = stageIndex % 16 < 8 ? board.userId : (combo == 17 ? helpTexts[18] : helpTexts[19]);
        nameBuffer = strcpy(nameBuffer, imgLeft);
        drawTitleFrame();

        setColorsAligned(51, 4, 1);

        int rowStep = stageState + 3 + 22;

        highScore = stageGoal + (stageState + 3) + 9;

        // rank of the own entry among the listed entries
        timeLimit = 0;

        // timeLimit becomes one past the last listed entry that beats the own entry: a higher score
        // in state 17, a lower major otherwise. A tie does not count as beating it.
        if (combo == 17)
        {
            for (score = 0; score < effect.value; score++)
            {
                if (particles[4].score < particles[score].score)
                {
                    timeLimit = score + 1;
                }
            }
        }
        else
        {
            for (score = 0; score < effect.value; score++)
            {
                if (particles[4].place > particles[score].place)
                {
                    timeLimit = score + 1;
                }
            }
        }

        drawHorizontalLine(highScore, 90);

        // The own entry and the listed entries form one ranking, with the own entry at position
        // timeLimit. If it ranks before the window start animFrames[10], the first visible listed
        // entry is one index earlier. For example, timeLimit 0 with animFrames[10] 2 starts at
        // particles[1].
        unlockStates[25] = animFrames[10] - (timeLimit < animFrames[10] ? 1 : 0);

        for (score = 0; score < 3; score++)
        {
            // The row whose combined position equals timeLimit shows the own entry, particles[4],
            // highlighted and named with board.primaryText. Every other row takes the next
            // listed index.
            if (timeLimit == animFrames[10] + score)
            {
                drawHorizontalLine(highScore + rowStep, 90);

                unlockStates[24] = 4;
                starCount = 1;

                setTextColor(33);

                fillRectCorners(hintTimer - 79, highScore, hintTimer + 79, highScore + 13 - 1);

                setTextColor(0);

                fillRectCorners(hintTimer - 79, highScore + 15 - 2, hintTimer + 79, highScore + rowStep - 1);
            }
            else
            {
                starCount = 0;

                unlockStates[24] = unlockStates[25]++;
                // A listed entry with an empty name is skipped without moving highScore, so the next
                // entry takes its row.
                if (strlen(particles[unlockStates[24]].name) < 1)
                {
                    continue;
                }

                drawHorizontalLine(highScore + rowStep, 90);
            }

            unlockStates[13] = starCount == 0 ? 14 : 16;

            popupIndex = particles[unlockStates[24]].place;

            nameBuffer = intToString(nameBuffer, popupIndex);
            bonus = hintTimer - 73 + strlen(nameBuffer) * 9;

            if (particles[unlockStates[24]].rank > 0)
            {
                nameBuffer = intToString(nameBuffer, particles[unlockStates[24]].rank);
                bonus += strlen(nameBuffer) * 9;
                bonusValue = bonus;
                bonus = drawTimeText(popupIndex, bonus, highScore + 0, unlockStates[13]);

                timeLeft = unlockStates[5];

                for (lives = 4 - timeLeft; lives > 0; lives--)
                {
                    bonus = drawTimeText(0, bonus, highScore + 0, unlockStates[13]);
                }
                drawTimeText(particles[unlockStates[24]].rank, bonus, highScore + 0, unlockStates[13]);
                bonus = bonusValue;
            }
            else
            {
                drawTimeText(popupIndex, bonus, highScore + 0, unlockStates[13]);
            }

            if (starCount == 0)
            {
                drawImageSet(bonus + 3, highScore + 13 - 1, 144, 6, 65);
            }
            else
            {
                drawImage(bonus + 3, highScore + 13 - 1, 144);
            }
            bonus = hintTimer + 39;

            // The absolute value is drawn here; the minus below is placed just left of the x this
            // call returns.
            bonus = drawTimeText(absInt(particles[unlockStates[24]].score), bonus, highScore + 1, unlockStates[13]);

            // minus sign for negative scores
            if (particles[unlockStates[24]].score < 0)
            {
                setTextColor(starCount == 0 ? 51 : 3);

                drawHLine(bonus - 4, bonus - 1, highScore + 9);
            }

            if (starCount == 0)
            {
                drawImageSet(hintTimer + 49 - 7, highScore - 1 + 13, 145, 91, 66);
            }
            else
            {
                drawImage(hintTimer + 49 - 7, highScore - 1 + 13, 145);
            }
            nameBuffer = strcpy(nameBuffer, starCount == 1 ? board.name : particles[unlockStates[24]].name);

            if (strlen(nameBuffer) > 6)
            {
                nameBuffer = substring(nameBuffer, nameBuffer, 0, 6);
                nameBuffer = strcat(nameBuffer, strings[11]);
            }
            setColorsAligned(starCount == 0 ? 51 : 3, 4, 0);
            drawText(hintTimer - 75, highScore + 14, nameBuffer);

            setColorsAligned(starCount == 0 ? 51 : 3, 4, 2);

            if (starCount == 0)
            {
                setTextColorMode(2);
                nameBuffer = formatOne(nameBuffer, strings[12], particles[unlockStates[24]].level);
                drawText(hintTimer + 69, highScore + 14, nameBuffer);
            }

            highScore += rowStep;
        }
        highScore = stageGoal + (stageState + 3) + 3;

        // The upper arrow shows whenever the window does not start at the first position.
        if (animFrames[10] > 0)
        {
            drawImage(hintTimer, highScore, 105);
        }
        // popupTimer is the listed index just past the window, minus one when the own entry lies
        // inside or above the window. The lower arrow appears only when that entry has a name and
        // is not particles[4]. For example, animFrames[10] 0 with timeLimit 5 checks particles[3].
        popupTimer = animFrames[10] + 3;
        if (timeLimit < animFrames[10] + 3)
        {
            popupTimer--;
        }

        if (animFrames[10] < 2 && popupTimer != 4 && strlen(particles[popupTimer].name) > 0)
        {
            highScore += (rowStep + 4) * 3;
            drawImage(hintTimer, highScore, 106);
        }
    }
}
