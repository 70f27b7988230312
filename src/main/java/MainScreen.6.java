import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

/**
 * Most state is held in static fields. drawScene uses static fields such as loopIndex, loopIndex2,
 * attackResult and blinkState as scratch, so any helper it calls that wrote them would disturb the
 * loops in progress.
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
    public static int subState;
    public static int menuPage;
    private static DataOutputStream outStream;
    private static InputStream resourceStream;
    private static int btnNone;
    private static int btnSelect;
    private static int btnBack;
    private static int unitY;
    private static byte[][] pageNames;
    private static byte[][] subtitleBytes;
    private static int[] levelBits;
    private static DecodeState buttonSet;
    private static SongData mapLayer;
    private static SlotState[] channels;
    private static byte[][] npcTexts;
    private static int[] npcIndex;
    private static ScoreState enemySet;
    private static Counter itemSet;
    private static Sprite[] sprites;
    private static boolean objectReady;
    private static int horizonY;
    private static byte[] canvasImage;
    private static byte[] auxBytes;
    private static ImageTable objectSet;
    private static byte[][] rowBytes;
    private static byte[] dialogText;
    private static int loopIndex;
    private static int attackResult;
    private static int loopIndex2;
    private static int baseX;
    private static int baseY;
    private static BoardState currentScreen;
    private static int fadeLevel;
    private static HudPanel hudPanel;
    private static int[] counters;
    private static int screenWidth;
    private static int screenHeight;
    private static int footerY;
    private static int rowHeight;
    private static int levelType;
    private static int levelType2;
    private static int bonusPoints;
    private static int baseLine;
    private static int originX;
    private static int originY;
    private static int anchorX;
    private static int cameraX;
    private static int velocityX;
    private static int velocityY;
    private static int stageWidth;
    private static int boxCount;
    private static int tempValue;
    private static int currentValue;
    private static int drawConfirmScreen;
    private static int bitValue;
    private static int blinkState;
    private static int digitCount;
    private static int offsetY;
    private static int iconId;
    private static int animTick;
    private static int[] rowBuffer;
    private static int[] flags2;
    private static int[] counters2;
    private static int[] actorAttrs;
    private static int[] objectKind;
    private static int[] boxX;
    private static int[] baseX2;
    private static int[] baseY2;
    private static int[] boxH;
    private static int[] objectData3;
    private static byte[][] bitmapData;
    private static int[] stageData2;
    private static int[] stageData4;
    private static int[] stageData5;
    private static int[] stageData6;
    private static int[] stageData7;
    private static int[] stageData10;
    private static int[] stageData11;
    private static int[] stageData3;
    private static int[] commonData0a;
    private static int[] commonData0b;
    private static int[] stageData1a;
    private static int[] stageData1b;
    private static int[] stageData3b;

    private final void loadStage0Data() {
        // Each loader opens its file into the shared static resourceStream, makes its load calls,
        // then closes the stream and clears the field. If the stream is null, close throws a
        // NullPointerException, which the empty catch swallows.
        resourceStream = getClass().getResourceAsStream("/GameStage_0.dat");
        loadImages(0, 52, 1, 0);
        loadImages(79, 49, 1, 0);
        loadImages(0, 37, 7, 0);
        loadImages(79, 29, 1, 0);
        loadImages(79, 27, 1, 0);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage0_OverData() {
        resourceStream = getClass().getResourceAsStream("/GameStage0_Over.dat");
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
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage1Data() {
        resourceStream = getClass().getResourceAsStream("/GameStage1_NotOver.dat");
        loadImages(0, 15, 4, 0);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage2Data() {
        resourceStream = getClass().getResourceAsStream("/GameStage_2.dat");
        loadImagesWithTable(79, 25, 1, 0, stageData2, 1792);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage3Data() {
        resourceStream = getClass().getResourceAsStream("/GameStage_3.dat");
        loadImages(0, 71, 2, 0);
        loadImagesWithTable(0, 71, 1, 0, stageData3, 1877);
        loadImages(0, 67, 1, 0);
        // drawScene's scale label passes the same 43 and 1956 to drawTableImage.
        loadImagesWithTable(0, 43, 1, 0, stageData3b, 1956);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage4Data() {
        resourceStream = getClass().getResourceAsStream("/GameStage_4.dat");
        loadImagesWithTable(79, 25, 1, 0, stageData4, 2035);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage5Data() {
        resourceStream = getClass().getResourceAsStream("/GameStage_5.dat");
        loadImagesWithTable(79, 25, 1, 0, stageData5, 2278);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage6Data() {
        resourceStream = getClass().getResourceAsStream("/GameStage_6.dat");
        loadImagesWithTable(79, 25, 1, 0, stageData6, 2363);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage7Data() {
        resourceStream = getClass().getResourceAsStream("/GameStage_7.dat");
        loadImagesWithTable(79, 25, 1, 0, stageData7, 2448);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage8Data() {
        resourceStream = getClass().getResourceAsStream("/GameStage_8.dat");
        loadImages(0, 71, 2, 0);
        // This uses the same stageData3 table and 1877 argument as loadStage3Data; stages 3, 8, 10
        // and 11 all pass them.
        loadImagesWithTable(0, 71, 1, 0, stageData3, 1877);
        loadImages(0, 67, 1, 0);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage9Data() {
        resourceStream = getClass().getResourceAsStream("/GameStage_9.dat");
        loadImages(0, 72, 1, 0);
        loadImages(0, 4, 1, 0);
        loadImages(0, 67, 1, 0);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage10Data() {
        resourceStream = getClass().getResourceAsStream("/GameStage_10.dat");
        loadImages(0, 71, 2, 0);
        loadImagesWithTable(0, 71, 1, 0, stageData3, 1877);
        loadImages(300, 27, 2, 0);
        loadImagesWithTable(79, 25, 1, 0, stageData10, 2533);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage11Data() {
        resourceStream = getClass().getResourceAsStream("/GameStage_11.dat");
        loadImagesWithTable(0, 71, 1, 0, stageData3, 1877);
        loadImagesWithTable(79, 25, 1, 0, stageData11, 2618);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadCommonData() {
        resourceStream = getClass().getResourceAsStream("/GameStageCommon0.dat");
        loadImages(0, 65, 2, 0);
        loadImages(0, 48, 4, 0);
        loadImagesWithTable(0, 48, 4, 0, commonData0a, 2120);
        loadImagesWithTable(0, 48, 4, 0, commonData0b, 2199);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage1bData() {
        resourceStream = getClass().getResourceAsStream("/GameStage_1.dat");
        loadImages(79, 59, 1, 0);
        loadImages(0, 27, 1, 0);
        loadImagesWithTable(0, 23, 4, 0, stageData1a, 1634);
        loadImagesWithTable(0, 23, 4, 0, stageData1b, 1713);
        loadImages(79, 27, 1, 0);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadPulleyBlock() {
        resourceStream = getClass().getResourceAsStream("/Game_SpecialBlock_Pulley.dat");
        loadImages(0, 10, 2, 0);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadReverseBlock() {
        resourceStream = getClass().getResourceAsStream("/Game_SpecialBlock_Reverse.dat");
        loadImages(0, 28, 5, 0);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadJumpBlock() {
        resourceStream = getClass().getResourceAsStream("/Game_SpecialBlock_Jump.dat");
        loadImages(0, 12, 2, 0);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadThornBlock() {
        resourceStream = getClass().getResourceAsStream("/Game_SpecialBlock_Thorn.dat");
        loadImages(0, 14, 1, 0);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadNumberData() {
        resourceStream = getClass().getResourceAsStream("/JavaNum.dat");
        loadImages(331, 0, 10, 0);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadEffectData() {
        resourceStream = getClass().getResourceAsStream("/GameEffect.dat");
        loadImages(0, 2, 2, 0);
        loadImages(300, 23, 1, 0);
        loadImages(300, 25, 2, 0);
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadDressingData() {
        resourceStream = getClass().getResourceAsStream("/DressingRoom.dat");
        loadImages(0, 53, 7, 0);
        try {
            resourceStream.close();
            resourceStream = null;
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
        drawScene();
        if (levelType2 == 0) {
            drawSummary();
        }
        // World and HUD are drawn after the scene so they cover it. The summary is drawn only when
        // levelType2 is 0.
        drawWorld();
        drawHud();
    }

    private static final void drawBackground() {
        fillScreen(counters2[38]);
    }

    private static final void drawScene() {
        drawBackground();
        setTextColor(3);
        // This screen offset is added to every box coordinate below.
        originX = -anchorX - velocityX;
        originY = cameraX + velocityY;
        if (levelType == 1 && hudPanel.stage < 9) {
            loopIndex = 0;
            while (loopIndex < boxCount) {
                if (objectKind[loopIndex] == 8 && objectData3[loopIndex] != 0) {
                    setTextColor(counters2[39]);
                    if (objectData3[loopIndex] == 1) {
                        // The panel is 33 by 46. The inner rectangle is inset 3 px on each side (3
                        // to 30 across, -43 to -3 down), with a cross of marks inside.
                        fillRect(originX + boxX[loopIndex], originY + baseX2[loopIndex] - 46, originX + boxX[loopIndex] + 33, originY + baseX2[loopIndex]);
                        setTextColor(counters2[38]);
                        drawRect(originX + boxX[loopIndex] + 3, originY + baseX2[loopIndex] - 43, originX + boxX[loopIndex] + 30, originY + baseX2[loopIndex] - 3);
                        drawTickMark(originX + boxX[loopIndex] + 4, originX + boxX[loopIndex] + 28, originY + baseX2[loopIndex] - 30);
                        drawVerticalMark(originX + boxX[loopIndex] + 16, originY + baseX2[loopIndex] - 42, originY + baseX2[loopIndex] - 4);
                    } else if (objectData3[loopIndex] == 2) {
                        fillRect(originX + boxX[loopIndex] + 12, originY + baseX2[loopIndex] - 24, originX + boxX[loopIndex] + 24, originY + baseX2[loopIndex] - 16);
                        fillRect(originX + boxX[loopIndex], originY + baseX2[loopIndex] - 16, originX + boxX[loopIndex] + 13, originY + baseX2[loopIndex] - 7);
                        fillRect(originX + boxX[loopIndex] + 46, originY + baseX2[loopIndex] - 7, originX + boxX[loopIndex] + 55, originY + baseX2[loopIndex] - 1);
                    }
                }
                loopIndex++;
            }
            // Vertical scale: small ticks, a wider tick every 7th step and a numbered label at step 28
            loopIndex = -flags2[30] + velocityY;
            // This is the centre x of the scale: the origin plus half of stageWidth.
            blinkState = originX + (stageWidth >> 1);
            digitCount = 0;
            setTextColor(counters2[39]);
            while (loopIndex < screenHeight) {
                attackResult = 2;
                // Each pass of this loop covers 301 px. It starts at 2 and adds 5 per small tick,
                // 8 per seventh step and 16 for the label at step 28, which wins over the
                // multiple-of-7 rule. It stops at step 54, when the sum passes 300, and loopIndex
                // then advances by that total.
                for (offsetY = 1; attackResult < 300; offsetY++) {
                    if (offsetY == 28) {
                        // The label rounds bonusPoints down to a multiple of 5 and adds 5 for each
                        // block already drawn. With bonusPoints 23, the third block (digitCount 2)
                        // reads 30.
                        tempValue = bonusPoints / 5 * 5 + digitCount * 5;
                        canvasImage = formatNumber(canvasImage, tempValue);
                        // This is the half-width of the label backing. Two characters give
                        // (2*9+10)>>1 = 14, so the panel spans from centre-24 to centre+21.
                        currentValue = textLength(canvasImage) * 9 + 10 >> 1;
                        iconId = blinkState + currentValue - 10;
                        drawImageSetMirrored(blinkState - currentValue - 10, loopIndex + attackResult, blinkState + currentValue + 7, loopIndex + attackResult + 12, 2);
                        drawTimeText(tempValue, iconId, loopIndex + attackResult, 13);
                        drawTableImage(iconId, loopIndex + attackResult + 10 - 5 + 8, 43, 1956, 43);
                        attackResult += 16;
                    } else if (offsetY % 7 == 0) {
                        fillRect(blinkState - 6, loopIndex + attackResult, blinkState + 6, loopIndex + attackResult + 3);
                        attackResult += 8;
                    } else {
                        drawTickMark(blinkState - 3, blinkState + 3, loopIndex + attackResult);
                        attackResult += 5;
                    }
                }
                digitCount++;
                loopIndex += attackResult;
            }
        } else if ((levelType == 8 || levelType == 12) && hudPanel.stage < 9) {
            loopIndex = flags2[30] - screenWidth;
            // Both mirror modes of image 138 are drawn at each 33 px step. The loop runs to
            // screenWidth+33 so the last, partly visible tile is also drawn.
            while (loopIndex < screenWidth + 33) {
                attackResult = 0;
                while (attackResult < 2) {
                    drawImageMirrored(loopIndex, originY + (baseX2[0] + boxH[0] - 20), 138, attackResult);
                    attackResult++;
                }
                loopIndex += 33;
            }
        } else {
            tempValue = screenHeight * 5 / 6 + cameraX / calcFactor(1, baseLine / 60);
            fillArray(rowBuffer, 0, 5, 0);
            attackResult = 0;
            loopIndex = levelType == 5 ? -flags2[30] : originX / 10;
            if (hudPanel.stage < 9) {
                loopIndex = 0;
                while (loopIndex < 4) {
                    // Four special tiles are placed at x offsets flags2[22..25] and y offsets
                    // flags2[26..29].
                    drawSpecialTile(0, 25, originX + flags2[22 + loopIndex], originY + flags2[26 + loopIndex]);
                    loopIndex++;
                }
            }
        }
        setTextColor(3);
        // Pass 0 draws the offset shadow, pass 1 the objects themselves
        if (levelType <= 8 || levelType == 10 || levelType == 12) {
            // Stage 8 and later start at pass 1, so no shadows are drawn there.
            loopIndex2 = hudPanel.stage < 8 ? 0 : 1;
        }
        while (loopIndex2 < 2) {
            loopIndex = 0;
            while (loopIndex < boxCount) {
                // Pass 0 shifts every object 7 px right and 6 px down and paints it in
                // counters2[39] as a shadow; pass 1 uses no offset. drawConfirmScreen and bitValue
                // are the far corners: left plus the baseY2 width, and top plus boxH.
                tempValue = originX + boxX[loopIndex] + 7 * (1 - loopIndex2);
                currentValue = originY + baseX2[loopIndex] + 6 * (1 - loopIndex2);
                drawConfirmScreen = tempValue + baseY2[loopIndex];
                bitValue = currentValue + boxH[loopIndex];
                setTextColor(loopIndex2 == 0 ? counters2[39] : 3);
                // Kind 8 with objectData3 of 0 takes this branch only on pass 1. On pass 0 it
                // falls through to the L-shaped shadow below, together with kinds 0 and 1.
                if (objectKind[loopIndex] > 4 && (objectKind[loopIndex] != 8 || objectData3[loopIndex] != 0 || loopIndex2 != 0)) {
                    if (objectKind[loopIndex] != 6 && objectKind[loopIndex] != 5) {
                        if (objectKind[loopIndex] == 7) {
                            if (objectData3[loopIndex] == 0) {
                                setTextColor(loopIndex2 == 0 ? counters2[39] : 3);
                                fillRect(tempValue, bitValue, drawConfirmScreen, currentValue);
                                if (loopIndex2 == 1) {
                                    setTextColor(0);
                                    drawTickMark(tempValue + 1, drawConfirmScreen - 1, bitValue + 1);
                                }
                            } else {
                                digitCount = 0;
                                blinkState = 0;
                                if (objectData3[loopIndex] == 5) {
                                    digitCount = 1;
                                    blinkState = 1;
                                } else if (objectData3[loopIndex] == 1) {
                                    digitCount = 3;
                                }
                                setTextColor(loopIndex2 == 0 ? counters2[39] : 3);
                                fillRect(tempValue + 2, bitValue - 2 + blinkState, drawConfirmScreen - 2, currentValue);
                                setTextColor(loopIndex2 == 0 ? counters2[39] : 0);
                                // For objectData3 from 1 to 5 this reads bytes 4 down to 0 of
                                // bitmapData[28] and uses images 32 down to 28.
                                fillRect(tempValue + 2, bitValue - 1 + digitCount, drawConfirmScreen - 2, currentValue - getByte(bitmapData[28], 5 - objectData3[loopIndex]));
                                if (loopIndex2 == 1) {
                                    drawImage(tempValue + 2, bitValue, 0 + (33 - objectData3[loopIndex]));
                                    drawImageMirrored(drawConfirmScreen - 2, bitValue, 0 + (33 - objectData3[loopIndex]), 1);
                                    // Each frame's pass 1 counts objectData3 down by one. A kind 7
                                    // object therefore steps through its images until the value
                                    // reaches 0, and from then on it is drawn as a solid block.
                                    objectData3[loopIndex]--;
                                }
                            }
                        }
                    } else {
                        if (loopIndex2 == 1) {
                            // Pass 1 narrows the strip by 4 px on each side, while the shadow
                            // keeps the full width.
                            tempValue += 4;
                            drawConfirmScreen -= 4;
                            setTextColor(3);
                        } else {
                            setTextColor(counters2[39]);
                        }
                        fillRect(tempValue, bitValue - 1, drawConfirmScreen, currentValue - 2);
                        if (loopIndex2 == 1) {
                            setTextColor(0);
                            drawTickMark(tempValue, drawConfirmScreen, bitValue);
                            drawTickMark(tempValue, drawConfirmScreen, currentValue - 3);
                            // The dash start shifts by 1 px and the end images alternate between
                            // 10 and 11 on odd and even animTick, which animates the strip.
                            attackResult = tempValue + 1 * (animTick % 2);
                            while (attackResult < drawConfirmScreen) {
                                drawDotRun(attackResult, bitValue, 3);
                                drawDotRun(attackResult - 3, currentValue - 3, 3);
                                attackResult += 10;
                            }
                            drawImageMirrored(tempValue + 1, bitValue - 1, 0 + (10 + animTick % 2), 1);
                            drawImage(drawConfirmScreen, bitValue - 1, 0 + (10 + animTick % 2));
                        }
                    }
                } else {
                    baseY = 0;
                    if (loopIndex2 == 1) {
                        if (objectKind[loopIndex] == 3) {
                            baseY = 3;
                            drawTickMark(tempValue, drawConfirmScreen, bitValue - 7);
                        } else if (objectKind[loopIndex] == 4) {
                            // Drawing itself turns kind 4 into kind 3. A kind 4 object shows as a
                            // plain box for one frame and as kind 3 from the next frame on.
                            objectKind[loopIndex] = 3;
                        } else if (objectKind[loopIndex] == 2) {
                            attackResult = tempValue + 1;
                            // Image 14 repeats every 22 px. The last copy is aligned to the right
                            // edge, so it may overlap the one before it.
                            while (attackResult < drawConfirmScreen - 22) {
                                drawImage(attackResult, bitValue, 14);
                                attackResult += 22;
                            }
                            drawImage(drawConfirmScreen - 22, bitValue, 14);
                        }
                    }
                    if (loopIndex2 == 0 && (objectKind[loopIndex] == 0 || objectKind[loopIndex] == 1 || objectKind[loopIndex] == 8 && objectData3[loopIndex] == 0)) {
                        // This is the L-shaped shadow: a 6 px strip along the bottom edge and a 7
                        // px strip up the right side. baseY is always 0 on pass 0.
                        fillRect(tempValue, currentValue - 1 - baseY - 6, drawConfirmScreen, currentValue - 1);
                        fillRect(drawConfirmScreen - 7, bitValue - 1 - baseY, drawConfirmScreen, currentValue - 1 - baseY - 6);
                    } else if (hudPanel.stage >= 9 && boxH[loopIndex] == -16) {
                        fillRect(tempValue, bitValue - 1 - baseY - (boxH[loopIndex] >> 1), drawConfirmScreen, bitValue - 1 - baseY);
                    } else {
                        fillRect(tempValue, currentValue - 1, drawConfirmScreen, bitValue - 1 - baseY);
                    }
                }
                // actorAttrs is read one slot ahead of the box index, so entry i+1 belongs to box
                // i. A value of 11 means no label is drawn for that box.
                if (levelType == 4 && loopIndex2 == 1 && actorAttrs[loopIndex + 1] != 11) {
                    currentValue = originY + boxH[loopIndex] + 36;
                    // When the 36 px label would reach footerY - rowHeight, it is shortened to 29
                    // px, spanning boxH-2 to boxH+27. The 29 px difference tested below detects
                    // this case.
                    if (currentValue - 5 >= footerY - rowHeight) {
                        currentValue = originY + boxH[loopIndex] + 27;
                        bitValue = originY + boxH[loopIndex] - 2;
                    } else {
                        bitValue = originY + boxH[loopIndex];
                    }
                    if (actorAttrs[loopIndex + 1] == 12) {
                        setTextColor(2);
                        drawImageSetMirrored(tempValue + 4, bitValue + 3, drawConfirmScreen - 4, currentValue - 5, 2);
                        setDrawMode(3, 4, 1);
                        drawTextLine(tempValue + 4 + (drawConfirmScreen - 4 - (tempValue + 4)) / 2, bitValue + 4, resourceData[2]);
                    } else {
                        setTextColor(0);
                        drawImageSetMirrored(tempValue + 4, bitValue + 3, drawConfirmScreen - 4, currentValue - 5, 2);
                        blinkState = drawConfirmScreen - 4 - 10;
                        digitCount = bitValue + 3 + 3;
                        // Only the shortened 29 px label gets here. Its digits move up 3 px so
                        // they fit.
                        if (currentValue - bitValue == 29) {
                            digitCount = bitValue + 3;
                        }
                        // A byte of 0 means a plain number. Other values pick image 38 + byte, and
                        // 6 draws no icon. Each item is placed left of the previous one, starting
                        // 14 px inside the right edge.
                        offsetY = getByte(bitmapData[0], 132 + actorAttrs[loopIndex + 1] + 1);
                        if (offsetY == 0) {
                            blinkState = drawTimeText(counters2[4 + actorAttrs[loopIndex + 1]], blinkState, digitCount, 19);
                        } else {
                            if (offsetY != 6) {
                                blinkState -= getImageWidth(0 + (39 + offsetY - 1));
                                drawImage(blinkState, digitCount + 11 + 5, 0 + (39 + offsetY - 1));
                            }
                            // A count of zero or less shows image 164 instead of digits.
                            if (counters2[4 + actorAttrs[loopIndex + 1]] > 0) {
                                blinkState = drawTimeText(counters2[4 + actorAttrs[loopIndex + 1]], blinkState, digitCount, 11);
                            } else {
                                blinkState -= 16;
                                drawImage(blinkState, digitCount, 164);
                            }
                        }
                        drawImage(blinkState - getImageWidth(52) - 1, digitCount + 3, 52);
                    }
                }
                loopIndex++;
            }
            loopIndex2++;
        }
        if (levelType == 7) {
            loopIndex2 = 1;
            // Numbers 1, 2, 3 and so on are drawn every 50 px leftward, starting 50 px inside the
            // right edge of box 0. With origin 0, boxX[0] 0 and width 175 they land at 125, 75 and
            // 25.
            loopIndex = -anchorX - velocityX + boxX[0] + baseY2[0] - 50;
            while (loopIndex > boxX[0]) {
                drawTimeText(loopIndex2++, loopIndex, cameraX + velocityY + baseX2[0] + boxH[0] + 1, 24);
                loopIndex -= 50;
            }
        }
        setTextColor(3);
        // A one-pixel frame goes around the whole canvas. It is drawn last so nothing in this
        // method covers it.
        drawRect(0, 0, screenWidth - 1, screenHeight - 1);
    }
}
