import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

/**
 * Most state is held in static fields. drawStageScene uses static fields such as score, level,
 * lives and bonusValue as scratch, so any helper it calls that wrote them would disturb the
 * loops in progress.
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
    public static int modeTitle;
    public static int modePlay;
    private static DataOutputStream output;
    private static InputStream imageStream;
    private static int menuHeight;
    private static int menuResult;
    private static int menuTimer;
    private static int messageCount;
    private static byte[][] messageTexts;
    private static byte[][] promptTexts;
    private static int[] tileMap;
    private static Scene scene;
    private static Board board;
    private static Sprite[] sprites;
    private static byte[][] spriteData;
    private static int[] spriteCounts;
    private static Hud hud;
    private static Effect effect;
    private static Particle[] particles;
    private static boolean paused;
    private static int pauseTimer;
    private static byte[] nameBuffer;
    private static byte[] textBuffer;
    private static Tween tween;
    private static byte[][] lineTexts;
    private static byte[] scoreText;
    private static int score;
    private static int lives;
    private static int level;
    private static int bonus;
    private static int highScore;
    private static Clock clock;
    private static int clockValue;
    private static Animation animation;
    private static int[] animFrames;
    private static int stageX;
    private static int stageY;
    private static int stageWidth;
    private static int stageState;
    private static int cursorY;
    private static int cursorFrame;
    private static int dropX;
    private static int spawnDelay;
    private static int flashTimer;
    private static int flashColor;
    private static int fadeLevel;
    private static int fadeStep;
    private static int scrollX;
    private static int scrollY;
    private static int gridHeight;
    private static int cellSize;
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
    private static int[] descriptionSeen;
    private static int[] objLayer;
    private static int[] sparkX;
    private static int[] sparkY;
    private static int[] sparkSpeedX;
    private static int[] sparkSpeedY;
    private static int[] sparkLife;
    private static int[] sparkColor;
    private static byte[][] mapTable;
    private static int[] colorsMenu;
    private static int[] colorsTitle;
    private static int[] colorsText;
    private static int[] colorsHighlight;
    private static int[] colorsBorder;
    private static int[] colorsShadow;
    private static int[] colorsScore;
    private static int[] colorsWarning;
    private static int[] bounceSteps;
    private static int[] slideSteps;
    private static int[] colorsPopup;
    private static int[] colorsCursor;
    private static int[] zoomSteps;

    private final void loadStage0Data() {
        // Each loader opens its file into the shared static imageStream, makes its load calls,
        // then closes the stream and clears the field. If the stream is null, close throws a
        // NullPointerException, which the empty catch swallows.
        imageStream = getClass().getResourceAsStream("/GameStage_0.dat");
        loadImages(0, 52, 1, 0);
        loadImages(79, 49, 1, 0);
        loadImages(0, 37, 7, 0);
        loadImages(79, 29, 1, 0);
        loadImages(79, 27, 1, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage0_OverData() {
        imageStream = getClass().getResourceAsStream("/GameStage0_Over.dat");
        loadImages(329, 0, 2, 0);
        loadImages(300, 0, 2, 0);
        loadImages(300, 4, 3, 0);
        loadImages(300, 8, 5, 0);
        loadImages(300, 14, 9, 0);
        loadImages(0, 8, 2, 0);
        loadImages(0, 33, 3, 0);
        loadImages(0, 15, 1, 0);
        loadImages(0, 17, 2, 0);
        loadImages(0, 68, 3, 0);
        loadImages(0, 73, 5, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage1Data() {
        imageStream = getClass().getResourceAsStream("/GameStage1_NotOver.dat");
        loadImages(0, 15, 4, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage2Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_2.dat");
        loadImageSet(79, 25, 1, 0, colorsMenu, 1792);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage3Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_3.dat");
        loadImages(0, 71, 2, 0);
        loadImageSet(0, 71, 1, 0, colorsWarning, 1877);
        loadImages(0, 67, 1, 0);
        // drawStageScene's scale label passes the same 43 and 1956 to drawImageSet.
        loadImageSet(0, 43, 1, 0, zoomSteps, 1956);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage4Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_4.dat");
        loadImageSet(79, 25, 1, 0, colorsTitle, 2035);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage5Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_5.dat");
        loadImageSet(79, 25, 1, 0, colorsText, 2278);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage6Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_6.dat");
        loadImageSet(79, 25, 1, 0, colorsHighlight, 2363);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage7Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_7.dat");
        loadImageSet(79, 25, 1, 0, colorsBorder, 2448);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage8Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_8.dat");
        loadImages(0, 71, 2, 0);
        // This uses the same colorsWarning table and 1877 argument as loadStage3Data; stages 3, 8,
        // 10 and 11 all pass them.
        loadImageSet(0, 71, 1, 0, colorsWarning, 1877);
        loadImages(0, 67, 1, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage9Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_9.dat");
        loadImages(0, 72, 1, 0);
        loadImages(0, 4, 1, 0);
        loadImages(0, 67, 1, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage10Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_10.dat");
        loadImages(0, 71, 2, 0);
        loadImageSet(0, 71, 1, 0, colorsWarning, 1877);
        loadImages(300, 27, 2, 0);
        loadImageSet(79, 25, 1, 0, colorsShadow, 2533);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage11Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_11.dat");
        loadImageSet(0, 71, 1, 0, colorsWarning, 1877);
        loadImageSet(79, 25, 1, 0, colorsScore, 2618);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStageCommonData() {
        imageStream = getClass().getResourceAsStream("/GameStageCommon0.dat");
        loadImages(0, 65, 2, 0);
        loadImages(0, 48, 4, 0);
        loadImageSet(0, 48, 4, 0, bounceSteps, 2120);
        loadImageSet(0, 48, 4, 0, slideSteps, 2199);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage1bData() {
        imageStream = getClass().getResourceAsStream("/GameStage_1.dat");
        loadImages(79, 59, 1, 0);
        loadImages(0, 27, 1, 0);
        loadImageSet(0, 23, 4, 0, colorsPopup, 1634);
        loadImageSet(0, 23, 4, 0, colorsCursor, 1713);
        loadImages(79, 27, 1, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadPulleyBlock() {
        imageStream = getClass().getResourceAsStream("/Game_SpecialBlock_Pulley.dat");
        loadImages(0, 10, 2, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadReverseBlock() {
        imageStream = getClass().getResourceAsStream("/Game_SpecialBlock_Reverse.dat");
        loadImages(0, 28, 5, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadJumpBlock() {
        imageStream = getClass().getResourceAsStream("/Game_SpecialBlock_Jump.dat");
        loadImages(0, 12, 2, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadThornBlock() {
        imageStream = getClass().getResourceAsStream("/Game_SpecialBlock_Thorn.dat");
        loadImages(0, 14, 1, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadNumberData() {
        imageStream = getClass().getResourceAsStream("/JavaNum.dat");
        loadImages(331, 0, 10, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadEffectData() {
        imageStream = getClass().getResourceAsStream("/GameEffect.dat");
        loadImages(0, 2, 2, 0);
        loadImages(300, 23, 1, 0);
        loadImages(300, 25, 2, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadDressingData() {
        imageStream = getClass().getResourceAsStream("/DressingRoom.dat");
        loadImages(0, 53, 7, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadDressingFrame() {
        // This clears the same 0, 53, 7 range that loadDressingData loads, before loadMaskSets
        // runs.
        clearImages(0, 53, 7);
        loadMaskSets();
    }

    private static final void clearFrame() {
        // This runs before any drawing, so every draw step below sees its result.
        updateCamera();
        drawStageScene();
        if (cursorFrame == 0) {
            drawSummary();
        }
        // World and HUD are drawn after the scene so they cover it. The summary is drawn only when
        // cursorFrame is 0.
        drawWorld();
        drawHud();
    }

    private static final void drawBackground() {
        fillScreen(descriptionSeen[38]);
    }

    private static final void drawStageScene() {
        drawBackground();
        setTextColor(3);
        // This screen offset is added to every box coordinate below.
        flashTimer = -fadeLevel - scrollX;
        flashColor = fadeStep + scrollY;
        if (cursorY == 1 && animation.level < 9) {
            score = 0;
            while (score < cellSize) {
                if (sparkX[score] == 8 && sparkColor[score] != 0) {
                    setTextColor(descriptionSeen[39]);
                    if (sparkColor[score] == 1) {
                        // The panel is 33 by 46. The inner rectangle is inset 3 px on each side (3
                        // to 30 across, -43 to -3 down), with a cross of marks inside.
                        fillRectCorners(flashTimer + sparkY[score], flashColor + sparkSpeedX[score] - 46, flashTimer + sparkY[score] + 33, flashColor + sparkSpeedX[score]);
                        setTextColor(descriptionSeen[38]);
                        drawRectOutline(flashTimer + sparkY[score] + 3, flashColor + sparkSpeedX[score] - 43, flashTimer + sparkY[score] + 30, flashColor + sparkSpeedX[score] - 3);
                        drawHLine(flashTimer + sparkY[score] + 4, flashTimer + sparkY[score] + 28, flashColor + sparkSpeedX[score] - 30);
                        drawVLine(flashTimer + sparkY[score] + 16, flashColor + sparkSpeedX[score] - 42, flashColor + sparkSpeedX[score] - 4);
                    } else if (sparkColor[score] == 2) {
                        fillRectCorners(flashTimer + sparkY[score] + 12, flashColor + sparkSpeedX[score] - 24, flashTimer + sparkY[score] + 24, flashColor + sparkSpeedX[score] - 16);
                        fillRectCorners(flashTimer + sparkY[score], flashColor + sparkSpeedX[score] - 16, flashTimer + sparkY[score] + 13, flashColor + sparkSpeedX[score] - 7);
                        fillRectCorners(flashTimer + sparkY[score] + 46, flashColor + sparkSpeedX[score] - 7, flashTimer + sparkY[score] + 55, flashColor + sparkSpeedX[score] - 1);
                    }
                }
                score++;
            }
            // Vertical scale: small ticks, a wider tick every 7th step and a numbered label at step 28
            score = -itemStates[30] + scrollY;
            // This is the centre x of the scale: the origin plus half of gridHeight.
            bonusValue = flashTimer + (gridHeight >> 1);
            timeLeft = 0;
            setTextColor(descriptionSeen[39]);
            while (score < stageY) {
                lives = 2;
                // Each pass of this loop covers 301 px. It starts at 2 and adds 5 per small tick,
                // 8 per seventh step and 16 for the label at step 28, which wins over the
                // multiple-of-7 rule. It stops at step 54, when the sum passes 300, and score
                // then advances by that total.
                for (timeLimit = 1; lives < 300; timeLimit++) {
                    if (timeLimit == 28) {
                        // The label rounds dropX down to a multiple of 5 and adds 5 for each
                        // block already drawn. With dropX 23, the third block (timeLeft 2)
                        // reads 30.
                        itemIndex = dropX / 5 * 5 + timeLeft * 5;
                        nameBuffer = intToString(nameBuffer, itemIndex);
                        // This is the half-width of the label backing. Two characters give
                        // (2*9+10)>>1 = 14, so the panel spans from centre-24 to centre+21.
                        popupTimer = strlen(nameBuffer) * 9 + 10 >> 1;
                        starCount = bonusValue + popupTimer - 10;
                        fillRoundRectCorners(bonusValue - popupTimer - 10, score + lives, bonusValue + popupTimer + 7, score + lives + 12, 2);
                        drawTimeText(itemIndex, starCount, score + lives, 13);
                        drawImageSet(starCount, score + lives + 10 - 5 + 8, 43, 1956, 43);
                        lives += 16;
                    } else if (timeLimit % 7 == 0) {
                        fillRectCorners(bonusValue - 6, score + lives, bonusValue + 6, score + lives + 3);
                        lives += 8;
                    } else {
                        drawHLine(bonusValue - 3, bonusValue + 3, score + lives);
                        lives += 5;
                    }
                }
                timeLeft++;
                score += lives;
            }
        } else if ((cursorY == 8 || cursorY == 12) && animation.level < 9) {
            score = itemStates[30] - stageX;
            // Both mirror modes of image 138 are drawn at each 33 px step. The loop runs to
            // stageX+33 so the last, partly visible tile is also drawn.
            while (score < stageX + 33) {
                lives = 0;
                while (lives < 2) {
                    drawImageMirrored(score, flashColor + (sparkSpeedX[0] + sparkLife[0] - 20), 138, lives);
                    lives++;
                }
                score += 33;
            }
        } else {
            itemIndex = stageY * 5 / 6 + fadeStep / maxInt(1, spawnDelay / 60);
            applyOpScalar(effectY, 0, 5, 0);
            lives = 0;
            score = cursorY == 5 ? -itemStates[30] : flashTimer / 10;
            if (animation.level < 9) {
                score = 0;
                while (score < 4) {
                    // Four special tiles are placed at x offsets itemStates[22..25] and y offsets
                    // itemStates[26..29].
                    drawSpecialTile(0, 25, flashTimer + itemStates[22 + score], flashColor + itemStates[26 + score]);
                    score++;
                }
            }
        }
        setTextColor(3);
        // Pass 0 draws the offset shadow, pass 1 the objects themselves
        if (cursorY <= 8 || cursorY == 10 || cursorY == 12) {
            // Stage 8 and later start at pass 1, so no shadows are drawn there.
            level = animation.level < 8 ? 0 : 1;
        }
        while (level < 2) {
            score = 0;
            while (score < cellSize) {
                // Pass 0 shifts every object 7 px right and 6 px down and paints it in
                // descriptionSeen[39] as a shadow; pass 1 uses no offset. popupIndex and bonusTimer
                // are the far corners: left plus the sparkSpeedY width, and top plus sparkLife.
                itemIndex = flashTimer + sparkY[score] + 7 * (1 - level);
                popupTimer = flashColor + sparkSpeedX[score] + 6 * (1 - level);
                popupIndex = itemIndex + sparkSpeedY[score];
                bonusTimer = popupTimer + sparkLife[score];
                setTextColor(level == 0 ? descriptionSeen[39] : 3);
                // Kind 8 with sparkColor of 0 takes this branch only on pass 1. On pass 0 it
                // falls through to the L-shaped shadow below, together with kinds 0 and 1.
                if (sparkX[score] > 4 && (sparkX[score] != 8 || sparkColor[score] != 0 || level != 0)) {
                    if (sparkX[score] != 6 && sparkX[score] != 5) {
                        if (sparkX[score] == 7) {
                            if (sparkColor[score] == 0) {
                                setTextColor(level == 0 ? descriptionSeen[39] : 3);
                                fillRectCorners(itemIndex, bonusTimer, popupIndex, popupTimer);
                                if (level == 1) {
                                    setTextColor(0);
                                    drawHLine(itemIndex + 1, popupIndex - 1, bonusTimer + 1);
                                }
                            } else {
                                timeLeft = 0;
                                bonusValue = 0;
                                if (sparkColor[score] == 5) {
                                    timeLeft = 1;
                                    bonusValue = 1;
                                } else if (sparkColor[score] == 1) {
                                    timeLeft = 3;
                                }
                                setTextColor(level == 0 ? descriptionSeen[39] : 3);
                                fillRectCorners(itemIndex + 2, bonusTimer - 2 + bonusValue, popupIndex - 2, popupTimer);
                                setTextColor(level == 0 ? descriptionSeen[39] : 0);
                                // For sparkColor from 1 to 5 this reads bytes 4 down to 0 of
                                // mapTable[28] and uses images 32 down to 28.
                                fillRectCorners(itemIndex + 2, bonusTimer - 1 + timeLeft, popupIndex - 2, popupTimer - getUnsignedByte(mapTable[28], 5 - sparkColor[score]));
                                if (level == 1) {
                                    drawImage(itemIndex + 2, bonusTimer, 0 + (33 - sparkColor[score]));
                                    drawImageMirrored(popupIndex - 2, bonusTimer, 0 + (33 - sparkColor[score]), 1);
                                    // Each frame's pass 1 counts sparkColor down by one. A kind 7
                                    // object therefore steps through its images until the value
                                    // reaches 0, and from then on it is drawn as a solid block.
                                    sparkColor[score]--;
                                }
                            }
                        }
                    } else {
                        if (level == 1) {
                            // Pass 1 narrows the strip by 4 px on each side, while the shadow
                            // keeps the full width.
                            itemIndex += 4;
                            popupIndex -= 4;
                            setTextColor(3);
                        } else {
                            setTextColor(descriptionSeen[39]);
                        }
                        fillRectCorners(itemIndex, bonusTimer - 1, popupIndex, popupTimer - 2);
                        if (level == 1) {
                            setTextColor(0);
                            drawHLine(itemIndex, popupIndex, bonusTimer);
                            drawHLine(itemIndex, popupIndex, popupTimer - 3);
                            // The dash start shifts by 1 px and the end images alternate between
                            // 10 and 11 on odd and even stageIndex, which animates the strip.
                            lives = itemIndex + 1 * (stageIndex % 2);
                            while (lives < popupIndex) {
                                drawPixel(lives, bonusTimer, 3);
                                drawPixel(lives - 3, popupTimer - 3, 3);
                                lives += 10;
                            }
                            drawImageMirrored(itemIndex + 1, bonusTimer - 1, 0 + (10 + stageIndex % 2), 1);
                            drawImage(popupIndex, bonusTimer - 1, 0 + (10 + stageIndex % 2));
                        }
                    }
                } else {
                    highScore = 0;
                    if (level == 1) {
                        if (sparkX[score] == 3) {
                            highScore = 3;
                            drawHLine(itemIndex, popupIndex, bonusTimer - 7);
                        } else if (sparkX[score] == 4) {
                            // Drawing itself turns kind 4 into kind 3. A kind 4 object shows as a
                            // plain box for one frame and as kind 3 from the next frame on.
                            sparkX[score] = 3;
                        } else if (sparkX[score] == 2) {
                            lives = itemIndex + 1;
                            // Image 14 repeats every 22 px. The last copy is aligned to the right
                            // edge, so it may overlap the one before it.
                            while (lives < popupIndex - 22) {
                                drawImage(lives, bonusTimer, 14);
                                lives += 22;
                            }
                            drawImage(popupIndex - 22, bonusTimer, 14);
                        }
                    }
                    if (level == 0 && (sparkX[score] == 0 || sparkX[score] == 1 || sparkX[score] == 8 && sparkColor[score] == 0)) {
                        // This is the L-shaped shadow: a 6 px strip along the bottom edge and a 7
                        // px strip up the right side. highScore is always 0 on pass 0.
                        fillRectCorners(itemIndex, popupTimer - 1 - highScore - 6, popupIndex, popupTimer - 1);
                        fillRectCorners(popupIndex - 7, bonusTimer - 1 - highScore, popupIndex, popupTimer - 1 - highScore - 6);
                    } else if (animation.level >= 9 && sparkLife[score] == -16) {
                        fillRectCorners(itemIndex, bonusTimer - 1 - highScore - (sparkLife[score] >> 1), popupIndex, bonusTimer - 1 - highScore);
                    } else {
                        fillRectCorners(itemIndex, popupTimer - 1, popupIndex, bonusTimer - 1 - highScore);
                    }
                }
                // objLayer is read one slot ahead of the box index, so entry i+1 belongs to box
                // i. A value of 11 means no label is drawn for that box.
                if (cursorY == 4 && level == 1 && objLayer[score + 1] != 11) {
                    popupTimer = flashColor + sparkLife[score] + 36;
                    // When the 36 px label would reach stageWidth - stageState, it is shortened to
                    // 29 px, spanning sparkLife-2 to sparkLife+27. The 29 px difference tested below
                    // detects this case.
                    if (popupTimer - 5 >= stageWidth - stageState) {
                        popupTimer = flashColor + sparkLife[score] + 27;
                        bonusTimer = flashColor + sparkLife[score] - 2;
                    } else {
                        bonusTimer = flashColor + sparkLife[score];
                    }
                    if (objLayer[score + 1] == 12) {
                        setTextColor(2);
                        fillRoundRectCorners(itemIndex + 4, bonusTimer + 3, popupIndex - 4, popupTimer - 5, 2);
                        setColorsAligned(3, 4, 1);
                        drawTextLine(itemIndex + 4 + (popupIndex - 4 - (itemIndex + 4)) / 2, bonusTimer + 4, strings[2]);
                    } else {
                        setTextColor(0);
                        fillRoundRectCorners(itemIndex + 4, bonusTimer + 3, popupIndex - 4, popupTimer - 5, 2);
                        bonusValue = popupIndex - 4 - 10;
                        timeLeft = bonusTimer + 3 + 3;
                        // Only the shortened 29 px label gets here. Its digits move up 3 px so
                        // they fit.
                        if (popupTimer - bonusTimer == 29) {
                            timeLeft = bonusTimer + 3;
                        }
                        // A byte of 0 means a plain number. Other values pick image 38 + byte, and
                        // 6 draws no icon. Each item is placed left of the previous one, starting
                        // 14 px inside the right edge.
                        timeLimit = getUnsignedByte(mapTable[0], 132 + objLayer[score + 1] + 1);
                        if (timeLimit == 0) {
                            bonusValue = drawTimeText(descriptionSeen[4 + objLayer[score + 1]], bonusValue, timeLeft, 19);
                        } else {
                            if (timeLimit != 6) {
                                bonusValue -= getImageWidth(0 + (39 + timeLimit - 1));
                                drawImage(bonusValue, timeLeft + 11 + 5, 0 + (39 + timeLimit - 1));
                            }
                            // A count of zero or less shows image 164 instead of digits.
                            if (descriptionSeen[4 + objLayer[score + 1]] > 0) {
                                bonusValue = drawTimeText(descriptionSeen[4 + objLayer[score + 1]], bonusValue, timeLeft, 11);
                            } else {
                                bonusValue -= 16;
                                drawImage(bonusValue, timeLeft, 164);
                            }
                        }
                        drawImage(bonusValue - getImageWidth(52) - 1, timeLeft + 3, 52);
                    }
                }
                score++;
            }
            level++;
        }
        if (cursorY == 7) {
            level = 1;
            // Numbers 1, 2, 3 and so on are drawn every 50 px leftward, starting 50 px inside the
            // right edge of box 0. With origin 0, sparkY[0] 0 and width 175 they land at 125, 75 and
            // 25.
            score = -fadeLevel - scrollX + sparkY[0] + sparkSpeedY[0] - 50;
            while (score > sparkY[0]) {
                drawTimeText(level++, score, fadeStep + scrollY + sparkSpeedX[0] + sparkLife[0] + 1, 24);
                score -= 50;
            }
        }
        setTextColor(3);
        // A one-pixel frame goes around the whole canvas. It is drawn last so nothing in this
        // method covers it.
        drawRectOutline(0, 0, stageX - 1, stageY - 1);
    }
}
