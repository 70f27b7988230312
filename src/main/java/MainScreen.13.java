import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class MainScreen extends Canvas implements Runnable
{
    public int cursorRow=-21;
    public int cursorCol=-22;
    public int frameTick;
    public Player[] sounds=new Player[21];
    private static Midlet midlet;
    private static int[] intTable;
    private static DataInputStream dataStream;
    private static int[] keyBuffer;
    private static int countdown;
    private static int frameCounter;
    private static String[] languageCodes;
    public static int frameCount2;
    public static int cursorY;
    public static int drawY2;
    private static byte[][] commandData;
    private static byte[] canvasImage;
    private static ImageTable objectSet;
    private static byte[][] rowBytes;
    private static byte[] dialogText;
    private static int loopIndex;
    private static int attackResult;
    private static int loopIndex2;
    private static int baseX;
    private static int baseY;
    private static int gameMode;
    private static int[] counters;
    private static Bounds decoder;
    private static int[] columnOffsets;
    private static int screenWidth;
    private static int screenHeight;
    private static int footerY;
    private static int hudX;
    private static int hasSpecial;
    private static int rowHeight;
    private static byte[][] stageRows;
    private static byte[][] levelData;
    private static byte[][] extraImages;
    private static byte[][] patternBlocks;
    private static int eventSlot;
    private static int levelType;
    private static int levelType2;
    private static int bossIndex;
    private static int bossWrite;
    private static int flashTimer;
    private static int centerX;
    private static int centerY;
    private static int originX;
    private static int originY;
    private static int anchorX;
    private static int cameraX;
    private static int velocityX;
    private static int velocityY;
    private static int actor;
    private static int unitCount;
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
    private static int[] cachedOffsets;
    private static int[] counters2;
    private static int[] unitType;
    private static int[] actorKind;
    private static int[] posX;
    private static int[] posY;
    private static int[] prevX;
    private static int[] prevY;
    private static int[] cachedItems;
    private static int[] actorHalfH;
    private static int[] actionType;
    private static int[] actorVel;
    private static int[] actorTimer;
    private static int[] animD;
    private static int[] unitFacing;
    private static int[] actorAttrs;
    private static int[] actorHealth;
    private static int[] bossX;
    private static int[] bossY;
    private static int[] bossActive;
    private static int[] boxX;
    private static int[] baseX2;
    private static int[] baseY2;
    private static int[] boxH;
    private static StatsBlock cursor2;
    private static byte[][] patternA;
    private static int[] itemX;
    private static int[] heightTable;
    private static byte[][] bitmapData;
    private static byte[] palette;
    
    static {
        MainScreen.keyBuffer = new int[5];
        MainScreen.countdown = -10;
        MainScreen.frameCounter = 0;
        MainScreen.languageCodes = new String[] { "en", "de", "es", "it", "fr", "us" };
    }
    
    // x == -1 takes the position from box y, x == -2 keeps the current position
    private static final void setUnitSlot(int slot, final int type, final int x, final int y) {
        // slot == -1: search a free slot for this type
        if (slot == -1) {
            if (type != -1) {
                // In levelType 1 and 2 each type owns a pair of slots: type 0 uses 1..2, type -2
                // uses 3..4, type 5 uses 5..6. A slot is free when its unitType is 7. If both are
                // taken, nothing is spawned.
                if (MainScreen.levelType == 1 || MainScreen.levelType == 2) {
                    if (type == 0) {
                        slot = 1;
                    }
                    else if (type == -2) {
                        slot = 3;
                    }
                    else if (type == 5) {
                        slot = 5;
                    }
                    MainScreen.loopIndex2 = slot;
                    while (MainScreen.loopIndex2 < slot + 2 && MainScreen.unitType[MainScreen.loopIndex2] != 7) {
                        ++MainScreen.loopIndex2;
                    }
                    if (MainScreen.loopIndex2 == slot + 2) {
                        return;
                    }
                }
                else {
                    // Searching starts at 1, so slot 0 is only ever set by an explicit slot
                    // argument.
                    MainScreen.loopIndex2 = 1;
                    while (MainScreen.loopIndex2 < MainScreen.unitCount && MainScreen.unitType[MainScreen.loopIndex2] != 7) {
                        ++MainScreen.loopIndex2;
                    }
                }
            }
            else {
                // Boss slots are taken while bossActive is 1, and only the first bossWrite entries
                // are searched.
                MainScreen.loopIndex2 = 0;
                while (MainScreen.loopIndex2 < MainScreen.bossWrite && MainScreen.bossActive[MainScreen.loopIndex2] == 1) {
                    ++MainScreen.loopIndex2;
                }
            }
            if (MainScreen.loopIndex2 == MainScreen.unitCount) {
                return;
            }
            slot = MainScreen.loopIndex2;
        }
        if (type == -1) {
            if (x == -1) {
                // Centres the boss on box y horizontally, using half of baseY2[y], and places it
                // 15 above the box's lower edge. Example: boxX 40, baseY2 30 gives x = 55.
                MainScreen.bossX[slot] = MainScreen.boxX[y] + (MainScreen.baseY2[y] >> 1);
                MainScreen.bossY[slot] = MainScreen.baseX2[y] + MainScreen.boxH[y] - 15;
            }
            else if (x != -2) {
                MainScreen.bossX[slot] = x;
                MainScreen.bossY[slot] = y;
            }
            MainScreen.bossActive[slot] = 1;
        }
        else {
            // Type 2 ignores x and y; its position is derived from the existing posX and posY in
            // case 2.
            if (type != 2) {
                if (x == -1) {
                    MainScreen.posX[slot] = MainScreen.boxX[y] + (MainScreen.baseY2[y] >> 1);
                    MainScreen.posY[slot] = MainScreen.baseX2[y] + MainScreen.boxH[y];
                }
                else if (x != -2) {
                    MainScreen.posX[slot] = x;
                    MainScreen.posY[slot] = y;
                }
            }
            switch (type) {
                case -2: {
                    MainScreen.unitType[slot] = 6;
                    MainScreen.actorKind[slot] = 1;
                    MainScreen.cachedItems[slot] = (MainScreen.actorHalfH[slot] = 3);
                    MainScreen.actionType[slot] = 0;
                    break;
                }
                case 0: {
                    MainScreen.unitType[slot] = type;
                    // Reads bits 12..15 of the slot's previous actorHealth, so this must run
                    // before anything rewrites actorHealth for this slot. Nibble 3 gives 3 * 50 +
                    // 50 = 200; the range is 50..800.
                    MainScreen.actorKind[slot] = (MainScreen.actorHealth[slot] >> 12 & 0xF) * 50 + 50;
                    if (MainScreen.levelType2 == 4) {
                        MainScreen.actorKind[slot] = 1;
                    }
                    if (MainScreen.levelType == 10) {
                        if (slot == 0) {
                            MainScreen.counters2[60] = 0;
                        }
                        MainScreen.actorKind[slot] = 100;
                    }
                    MainScreen.cachedItems[slot] = 22;
                    MainScreen.actorHalfH[slot] = 21;
                    // A box-placed type 0 skips the random level-data position and the bonus roll.
                    if (x == -1) {
                        if (MainScreen.levelType == 1) {
                            MainScreen.actorHealth[slot] |= 1;
                            setSpriteFrame(slot, 0);
                        }
                        setUnitState(slot, 0);
                        break;
                    }
                    // Layout of levelData[bossIndex]: byte 0 holds the count n, bytes 1..n the
                    // tile columns and bytes n+1..2n the matching tile rows. actorVel holds n only
                    // until it is set to 2 below.
                    MainScreen.actorVel[slot] = getByte(MainScreen.levelData[MainScreen.bossIndex], 0);
                    MainScreen.loopIndex2 = randomInRange(0, MainScreen.actorVel[slot]);
                    MainScreen.posX[slot] = getByte(MainScreen.levelData[MainScreen.bossIndex], 1 + MainScreen.loopIndex2) * 16;
                    // Tile rows in levelData are counted from the stage's top row, so byte 2 of
                    // stageRows[bossIndex] is subtracted and one row added before scaling.
                    // Example: row byte 10, top row 4 gives (10 - 4 + 1) * 16 = 112.
                    MainScreen.posY[slot] = (getByte(MainScreen.levelData[MainScreen.bossIndex], 1 + MainScreen.actorVel[slot] + MainScreen.loopIndex2) - getByte(MainScreen.stageRows[MainScreen.bossIndex], 2) + 1) * 16;
                    MainScreen.unitType[slot] = 0;
                    setUnitState(slot, 23);
                    MainScreen.actorVel[slot] = 2;
                    // randomInRange runs only when bit 0x4 of cursor2.first is set, because of
                    // short-circuit evaluation. A nonzero cursor2.second means a slot already
                    // holds the pick, and no second one is made.
                    if ((MainScreen.cursor2.first & 0x4) == 0x4 && randomInRange(0, 100) < 5 && MainScreen.cursor2.second == 0) {
                        // For levelType2 values other than 6, 5, 3 and 2, cursor2.third keeps its
                        // previous value.
                        if (MainScreen.levelType2 == 6) {
                            MainScreen.cursor2.third = 1;
                        }
                        else if (MainScreen.levelType2 == 5) {
                            MainScreen.cursor2.third = 17;
                        }
                        else if (MainScreen.levelType2 == 3) {
                            MainScreen.cursor2.third = 23;
                        }
                        else if (MainScreen.levelType2 == 2) {
                            MainScreen.cursor2.third = 11;
                        }
                        MainScreen.cursor2.second = slot;
                        int available = 1;
                        // cursor2.third indexes a 32-bit set split into 16-bit halves: 0..15 in
                        // flags2[0] and flags2[2], 16..31 in flags2[1] and flags2[3]. Example: 23
                        // tests bit 7 of flags2[1] and flags2[3]. Values of 32 and up always count
                        // as available.
                        if (MainScreen.cursor2.third < 16) {
                            if ((MainScreen.flags2[0] & 1 << MainScreen.cursor2.third) != 0x0 || (MainScreen.flags2[2] & 1 << MainScreen.cursor2.third) != 0x0) {
                                available = 0;
                            }
                        }
                        else if (MainScreen.cursor2.third < 32 && ((MainScreen.flags2[1] & 1 << MainScreen.cursor2.third - 16) != 0x0 || (MainScreen.flags2[3] & 1 << MainScreen.cursor2.third - 16) != 0x0)) {
                            available = 0;
                        }
                        // If either flag word already has the bit, the pick is dropped by clearing
                        // cursor2.second, so another spawn can try again.
                        if (available == 0) {
                            MainScreen.cursor2.second = 0;
                        }
                    }
                    break;
                }
                case 2: {
                    // Type 2 keeps the old unitType in actorAttrs before overwriting it, and
                    // converts the stored position by the current anchor, camera and velocity
                    // values instead of taking x and y.
                    MainScreen.actorAttrs[slot] = MainScreen.unitType[slot];
                    MainScreen.unitType[slot] = type;
                    MainScreen.posX[slot] = -MainScreen.anchorX - MainScreen.velocityX + MainScreen.posX[slot];
                    MainScreen.posY[slot] = MainScreen.cameraX + MainScreen.velocityY + MainScreen.posY[slot];
                    MainScreen.actorTimer[slot] = 6;
                    break;
                }
                case 5: {
                    MainScreen.unitType[slot] = 5;
                    MainScreen.cachedItems[slot] = 5;
                    MainScreen.actorHalfH[slot] = 9;
                    MainScreen.actorKind[slot] = 80;
                    if (MainScreen.levelType == 1 || MainScreen.levelType == 2) {
                        MainScreen.actorKind[slot] = 1;
                    }
                    setUnitState(slot, 19);
                    MainScreen.actorVel[slot] = 4;
                    MainScreen.unitFacing[slot] = (MainScreen.animD[slot] = 0);
                    if (MainScreen.levelType == 9) {
                        // Health grows with depth. With posY 100, (-300 - 100) / -20 = 20 goes to
                        // computeOffset, and 11 plus a roll between 6 and 15 is added.
                        MainScreen.actorHealth[slot] = computeOffset((-300 - MainScreen.posY[slot]) / -20) + 11 + randomInRange(6, 15);
                        break;
                    }
                    if (MainScreen.levelType >= 1 && MainScreen.levelType <= 3) {
                        MainScreen.actorHealth[slot] = 300;
                        break;
                    }
                    MainScreen.actorHealth[slot] = 18;
                    break;
                }
                default: {
                    break;
                }
            }
            // Matching previous and current positions makes the first frame show no movement.
            MainScreen.prevX[slot] = MainScreen.posX[slot];
            MainScreen.prevY[slot] = MainScreen.posY[slot];
        }
    }
    
    private static final void drawActorMarker() {
        // These offsets must match the ones in drawActorInfo, or the text will not land inside
        // this marker.
        if (MainScreen.gameMode == 100 && (MainScreen.levelType == 8 || MainScreen.levelType == 12)) {
            MainScreen.bitValue = 10 * ((MainScreen.unitFacing[MainScreen.actor] == 0) ? -1 : 1);
            MainScreen.blinkState = -6;
        }
        else {
            MainScreen.bitValue = getByte(MainScreen.bitmapData[12], MainScreen.actorAttrs[MainScreen.actor]);
            MainScreen.blinkState = getByte(MainScreen.bitmapData[13], MainScreen.actorAttrs[MainScreen.actor]);
            // The table bytes come back as 0..255 and are sign-extended here. Example: 250 becomes
            // -6.
            if (MainScreen.bitValue > 127) {
                MainScreen.bitValue -= 256;
            }
            if (MainScreen.blinkState > 127) {
                MainScreen.blinkState -= 256;
            }
        }
        // Integer division truncates toward zero, so -5 scales to -7 and 5 to 7.
        MainScreen.bitValue = MainScreen.bitValue * 3 / 2;
        MainScreen.blinkState = MainScreen.blinkState * 3 / 2;
        MainScreen.tempValue = MainScreen.originX + MainScreen.posX[MainScreen.actor] + MainScreen.bitValue;
        MainScreen.currentValue = MainScreen.originY + MainScreen.posY[MainScreen.actor] + MainScreen.blinkState;
        int left;
        int top;
        int right;
        int bottom;
        if (MainScreen.actorHealth[MainScreen.actor] == 0) {
            // Clamps the box top, currentValue - 97, to 0 so a box near the top of the screen
            // stays on screen.
            if (MainScreen.currentValue - 97 < 0) {
                MainScreen.currentValue = 97;
            }
            for (MainScreen.loopIndex2 = 0; MainScreen.loopIndex2 < 2; ++MainScreen.loopIndex2) {
                // Two mirrored halves 40 px apart, starting 18 px left of the anchor.
                drawImageMirrored(MainScreen.tempValue + 2 - 20 + 40 * MainScreen.loopIndex2, MainScreen.currentValue - 97, 20, MainScreen.loopIndex2);
                drawImageMirrored(MainScreen.tempValue + 2 - 20 + 40 * MainScreen.loopIndex2, MainScreen.currentValue - 97 + 37, 21, MainScreen.loopIndex2);
                setTextColor(3);
                drawRect(MainScreen.tempValue + 2 - 20, MainScreen.currentValue - 97 + 37 * MainScreen.loopIndex2, MainScreen.tempValue + 2 - 20 + 40, MainScreen.currentValue - 97 + 37 * MainScreen.loopIndex2 + 1);
            }
            drawImage(MainScreen.tempValue, MainScreen.currentValue - 97 + getImageHeight(20) + getImageHeight(21) - 5, 22);
            setTextColor(0);
            left = MainScreen.tempValue + 2 - 20;
            top = MainScreen.currentValue - 97 + 2;
            right = MainScreen.tempValue + 2 - 20 + 40;
            bottom = MainScreen.currentValue - 97 + 37 - 1;
        }
        else {
            // Panels for actors with health are centred horizontally on the screen. Only the
            // pointer image below still follows the actor's x.
            MainScreen.tempValue = MainScreen.centerX - 75;
            MainScreen.currentValue = alignRow(MainScreen.currentValue - 138 - 10, 3);
            setTextColor(3);
            for (MainScreen.loopIndex2 = 0; MainScreen.loopIndex2 < 2; ++MainScreen.loopIndex2) {
                // For i = 1 this gives screenWidth - (w + 20), the mirror of the left position.
                // Example: screenWidth 240 with image width 10 gives 30 and 210.
                drawImageMirrored(getImageWidth(20) + 20 + (MainScreen.screenWidth - 2 * (getImageWidth(20) + 20)) * MainScreen.loopIndex2, MainScreen.currentValue, 20, MainScreen.loopIndex2);
                drawImageMirrored(getImageWidth(21) + 20 + (MainScreen.screenWidth - 2 * (getImageWidth(21) + 20)) * MainScreen.loopIndex2, MainScreen.currentValue + getImageHeight(20) + 2 * MainScreen.rowHeight + getImageHeight(21), 21, MainScreen.loopIndex2);
                drawRect(getImageWidth(20) + 20, MainScreen.currentValue + (getImageHeight(20) + 2 * MainScreen.rowHeight + getImageHeight(21)) * MainScreen.loopIndex2, getImageWidth(20) + 20 + MainScreen.screenWidth - 2 * (getImageWidth(21) + 20), MainScreen.currentValue + (getImageHeight(20) + 2 * MainScreen.rowHeight + getImageHeight(21)) * MainScreen.loopIndex2 + 1);
                drawRect(20 + (MainScreen.screenWidth - 40 - 2) * MainScreen.loopIndex2, MainScreen.currentValue + getImageHeight(20), 20 + (MainScreen.screenWidth - 40 - 2) * MainScreen.loopIndex2 + 1, MainScreen.currentValue + getImageHeight(20) + 2 * MainScreen.rowHeight + 1);
            }
            drawImage(MainScreen.originX + MainScreen.posX[MainScreen.actor] + MainScreen.bitValue, MainScreen.currentValue + getImageHeight(20) + 2 * MainScreen.rowHeight + getImageHeight(21) - 2, 22);
            setTextColor(0);
            drawRect(getImageWidth(20) + 20, MainScreen.currentValue + 2, getImageWidth(20) + 20 + MainScreen.screenWidth - 2 * (getImageWidth(20) + 20), MainScreen.currentValue + getImageHeight(20) + 2 * MainScreen.rowHeight + getImageHeight(21) - 1);
            left = 22;
            top = MainScreen.currentValue + getImageHeight(20);
            right = MainScreen.screenWidth - 20 - 2 - 1;
            bottom = MainScreen.currentValue + getImageHeight(20) + 2 * MainScreen.rowHeight + 1;
        }
        // Both branches set the inner bounds, and this one rectangle fills whichever box was
        // drawn.
        drawRect(left, top, right, bottom);
    }
    
    private static final void drawActorInfo() {
        // Must stay in step with drawActorMarker so the text sits inside the same box.
        if (MainScreen.gameMode == 100 && (MainScreen.levelType == 8 || MainScreen.levelType == 12)) {
            MainScreen.offsetY = 10 * ((MainScreen.unitFacing[MainScreen.actor] == 0) ? -1 : 1);
            MainScreen.iconId = -6;
        }
        else {
            MainScreen.offsetY = getByte(MainScreen.bitmapData[12], MainScreen.actorAttrs[MainScreen.actor]);
            MainScreen.iconId = getByte(MainScreen.bitmapData[13], MainScreen.actorAttrs[MainScreen.actor]);
            if (MainScreen.offsetY > 127) {
                MainScreen.offsetY -= 256;
            }
            if (MainScreen.iconId > 127) {
                MainScreen.iconId -= 256;
            }
        }
        MainScreen.offsetY = MainScreen.offsetY * 3 / 2;
        MainScreen.iconId = MainScreen.iconId * 3 / 2;
        MainScreen.tempValue = MainScreen.originX + MainScreen.posX[MainScreen.actor] + MainScreen.offsetY;
        MainScreen.currentValue = MainScreen.originY + MainScreen.posY[MainScreen.actor] + MainScreen.iconId;
        if (MainScreen.actorHealth[MainScreen.actor] == 0) {
            if (MainScreen.currentValue - 97 < 0) {
                MainScreen.currentValue = 97;
            }
            setColorsAligned(3, 4, 1);
            MainScreen.canvasImage = copyArray(MainScreen.canvasImage, MainScreen.extraImages[21 + MainScreen.actorAttrs[MainScreen.actor]]);
            drawTextLine(MainScreen.tempValue + 2, MainScreen.currentValue - 97 + getImageHeight(20) / 3, MainScreen.canvasImage);
            return;
        }
        MainScreen.tempValue = MainScreen.centerX - 75;
        MainScreen.currentValue = alignRow(MainScreen.currentValue - 138 - 10, 3) + 7;
        MainScreen.tempValue -= 8;
        MainScreen.currentValue += 6;
        // The wrap width must be set before wrapTextLines runs.
        MainScreen.objectSet.panelWidth = 159;
        // counters2[52] picks the text source: 0 uses per-actor entries, with two entries per
        // actor in the 34 table; 1 uses 78 + counters2[57]. Any other value reuses the previous
        // dialogText.
        if (MainScreen.counters2[52] == 0) {
            MainScreen.cachedOffsets[18] = MainScreen.actorAttrs[MainScreen.actor];
            checkReady2();
            if (MainScreen.counters2[21] == 0) {
                MainScreen.dialogText = copyArray(MainScreen.dialogText, MainScreen.extraImages[((MainScreen.counters2[20] == 0) ? 66 : 54) + MainScreen.actorAttrs[MainScreen.actor]]);
            }
            else {
                MainScreen.dialogText = copyArray(MainScreen.dialogText, MainScreen.extraImages[34 + MainScreen.actorAttrs[MainScreen.actor] * 2 + MainScreen.counters2[16]]);
            }
        }
        else if (MainScreen.counters2[52] == 1) {
            MainScreen.dialogText = copyArray(MainScreen.dialogText, MainScreen.extraImages[78 + MainScreen.counters2[57]]);
        }
        wrapTextLines();
        // counters2[54] names the counters2 entry that holds the last page index, with 3 lines per
        // page. Seven lines give (7 - 1) / 3 = 2. Actor attribute 3 outside level 12 gets one
        // extra page for the selection drawn below.
        MainScreen.counters2[MainScreen.counters2[54]] = (MainScreen.objectSet.itemCount - 1) / 3 + ((MainScreen.actorAttrs[MainScreen.actor] == 3 && MainScreen.levelType != 12 && MainScreen.counters2[21] == 0) ? 1 : 0);
        setColorsAligned(3, 4, 0);
        // flashTimer is the current page; at most 3 lines are drawn, and fewer on the last page.
        for (MainScreen.loopIndex2 = 0; MainScreen.loopIndex2 < 3 && MainScreen.flashTimer * 3 + MainScreen.loopIndex2 < MainScreen.objectSet.itemCount; ++MainScreen.loopIndex2) {
            drawText(MainScreen.tempValue - 3, MainScreen.currentValue + MainScreen.loopIndex2 * MainScreen.rowHeight, MainScreen.rowBytes[MainScreen.flashTimer * 3 + MainScreen.loopIndex2]);
        }
        // The continue marker blinks on even animTick values while more pages follow.
        if (MainScreen.flashTimer < MainScreen.counters2[MainScreen.counters2[54]] && MainScreen.animTick % 2 == 0) {
            drawImage(MainScreen.screenWidth / 2, MainScreen.currentValue + MainScreen.loopIndex2 * MainScreen.rowHeight + 5, 106);
        }
        MainScreen.counters2[55] = 1;
        // On the extra page the selection replaces the text, and the method returns before the
        // level 12 buttons.
        if (MainScreen.actorAttrs[MainScreen.actor] == 3 && MainScreen.counters2[55] == 1 && MainScreen.flashTimer == MainScreen.counters2[MainScreen.counters2[54]] && MainScreen.counters2[21] == 0) {
            prepareSelection();
            finishSelection();
            drawText(MainScreen.tempValue - 3, MainScreen.currentValue, MainScreen.commandData[35]);
            // bitValue alternates between 45 and 46, choosing both the image (386 or 387) and the
            // itemX and heightTable entries.
            MainScreen.bitValue = 45 + MainScreen.animTick % 2;
            drawImageMirrored(MainScreen.tempValue + 75, MainScreen.currentValue + MainScreen.rowHeight + 39, 341 + MainScreen.bitValue, 0);
            drawImageMirrored(MainScreen.tempValue + 75 + MainScreen.itemX[MainScreen.bitValue], MainScreen.currentValue + MainScreen.rowHeight + 39 + MainScreen.heightTable[MainScreen.bitValue], 229, 0);
            return;
        }
        // Two buttons 60 px apart, highlighted by counters[8]. The highlighted one uses image 142
        // + index, the same ids the unhighlighted drawImageSet calls use.
        if (MainScreen.levelType == 12 && MainScreen.counters2[58] == 0 && MainScreen.counters2[55] == 1) {
            MainScreen.baseX = MainScreen.tempValue + 21;
            MainScreen.baseY = MainScreen.currentValue + 2 * MainScreen.rowHeight;
            for (MainScreen.loopIndex = 0; MainScreen.loopIndex < 2; ++MainScreen.loopIndex) {
                setTextColor((MainScreen.counters[8] == MainScreen.loopIndex) ? 127 : 1);
                fillRectPattern(MainScreen.baseX + 60 * MainScreen.loopIndex, MainScreen.baseY, MainScreen.baseX + 60 * MainScreen.loopIndex + 46, MainScreen.baseY + 15, 2);
                if (MainScreen.counters[8] == MainScreen.loopIndex) {
                    drawImage(MainScreen.baseX + 60 * MainScreen.loopIndex, MainScreen.baseY, 79 + (63 + MainScreen.loopIndex));
                }
                else if (MainScreen.loopIndex == 0) {
                    drawImageSet(MainScreen.baseX + 60 * MainScreen.loopIndex, MainScreen.baseY, 142, 1464, 63);
                }
                else {
                    drawImageSet(MainScreen.baseX + 60 * MainScreen.loopIndex, MainScreen.baseY, 143, 1549, 64);
                }
            }
        }
    }
    
    private static final void drawIconRow() {
        MainScreen.blinkState = MainScreen.screenHeight + (MainScreen.baseX2[0] + MainScreen.boxH[0]) + 15;
        MainScreen.tempValue = getByte(MainScreen.bitmapData[27], MainScreen.counters2[66]);
        // Each of the n icons is 13 px wide with 4 px gaps, so the row spans 13n + 4(n - 1). Five
        // icons give 81, starting 41 px left of centerX.
        MainScreen.bitValue = MainScreen.centerX - (13 * MainScreen.tempValue + 4 * (MainScreen.tempValue - 1)) / 2 - 1;
        setTextColor(0);
        fillRectPattern(MainScreen.bitValue - 10, MainScreen.screenHeight + (MainScreen.baseX2[0] + MainScreen.boxH[0]) + 4, MainScreen.centerX + (MainScreen.centerX - MainScreen.bitValue) - 4, MainScreen.screenHeight + (MainScreen.baseX2[0] + MainScreen.boxH[0]) + 28, 2);
        for (MainScreen.loopIndex2 = 0; MainScreen.loopIndex2 < MainScreen.tempValue; ++MainScreen.loopIndex2) {
            MainScreen.currentValue = getByte(MainScreen.patternA[MainScreen.counters2[66] * 2], MainScreen.loopIndex2);
            // Code 126 becomes 16 or 17 depending on the facing of unit 0.
            if (MainScreen.currentValue == 126) {
                MainScreen.currentValue = 16 + MainScreen.unitFacing[0];
            }
            // Codes 16 and 17 share image 23; 17 draws it mirrored.
            if (MainScreen.currentValue == 16 || MainScreen.currentValue == 17) {
                MainScreen.digitCount = ((MainScreen.currentValue == 16) ? 0 : 1);
                // Icons after index counters2[65] use set 1634, and icons up to and including it
                // use set 1713.
                if (MainScreen.loopIndex2 > MainScreen.counters2[65]) {
                    drawImageSetMirrored(MainScreen.bitValue, MainScreen.blinkState, 23, MainScreen.digitCount, 1634, 23);
                }
                else {
                    drawImageSetMirrored(MainScreen.bitValue, MainScreen.blinkState, 23, MainScreen.digitCount, 1713, 23);
                }
            }
            else if (MainScreen.loopIndex2 > MainScreen.counters2[65]) {
                // Other codes map to image 24 + (code - 18). Example: code 20 gives image 26.
                drawImageSet(MainScreen.bitValue, MainScreen.blinkState, 0 + (24 + (MainScreen.currentValue - 18)), 1634, 0 + (24 + (MainScreen.currentValue - 18)));
            }
            else {
                drawImageSet(MainScreen.bitValue, MainScreen.blinkState, 0 + (24 + (MainScreen.currentValue - 18)), 1713, 0 + (24 + (MainScreen.currentValue - 18)));
            }
            if (MainScreen.counters2[67] == 1 && MainScreen.counters2[65] == MainScreen.loopIndex2) {
                drawImage(MainScreen.bitValue, MainScreen.blinkState, 27);
            }
            MainScreen.bitValue += 18;
        }
        // counters2[68] counts effect frames down by one per draw.
        if (MainScreen.counters2[68] > 0) {
            --MainScreen.counters2[68];
            setTextColor(109);
            // Draws at 3 x 3 pixel offsets around the centre with four sizes, 35 to 44.
            if (MainScreen.counters2[67] == 2 && MainScreen.counters2[65] == MainScreen.tempValue - 1) {
                for (MainScreen.loopIndex2 = -1; MainScreen.loopIndex2 < 2; ++MainScreen.loopIndex2) {
                    for (MainScreen.attackResult = -1; MainScreen.attackResult < 2; ++MainScreen.attackResult) {
                        for (MainScreen.loopIndex = 0; MainScreen.loopIndex < 4; ++MainScreen.loopIndex) {
                            drawCell(MainScreen.centerX + MainScreen.loopIndex2, MainScreen.centerY + MainScreen.attackResult, 35 + MainScreen.loopIndex * 3, 35 + MainScreen.loopIndex * 3);
                        }
                    }
                }
            }
            else if (MainScreen.counters2[67] == 1) {
                // Twelve shifted pairs of diagonals form a thick cross.
                for (MainScreen.loopIndex = 0; MainScreen.loopIndex < 12; ++MainScreen.loopIndex) {
                    drawSegment(MainScreen.centerX - MainScreen.loopIndex - 35 + 6, MainScreen.centerY - 35 - 12, MainScreen.centerX - MainScreen.loopIndex + 35 + 6, MainScreen.centerY + 35 + 12);
                    drawSegment(MainScreen.centerX + MainScreen.loopIndex + 35 - 6, MainScreen.centerY - 35 - 12, MainScreen.centerX + MainScreen.loopIndex - 35 - 6, MainScreen.centerY + 35 + 12);
                }
            }
        }
    }
    
    private static final void drawPanelFrame() {
        fillScreen(133);
        setTextColor(90);
        fillRect(MainScreen.hudX, MainScreen.hasSpecial, MainScreen.screenWidth - MainScreen.hudX, MainScreen.footerY - MainScreen.hasSpecial, 5);
        drawImage(MainScreen.centerX - 84, alignRow(1, MainScreen.centerY - 115), 53);
        drawInventoryGrid();
    }
    
    private static final void drawInventoryGrid() {
        setColorsAligned(3, 4, 1);
        MainScreen.currentValue = alignRow(21, MainScreen.centerY - 90);
        for (MainScreen.loopIndex = 0; MainScreen.loopIndex < 4; ++MainScreen.loopIndex, MainScreen.currentValue += 19) {
            MainScreen.tempValue = MainScreen.centerX - 85;
            for (MainScreen.attackResult = 0; MainScreen.attackResult < 8; ++MainScreen.attackResult, MainScreen.tempValue += 22) {
                // Cells are numbered row * 8 + column, 0..31. Example: row 2, column 3 is 19,
                // which is bit 3 of flags2[1].
                MainScreen.drawConfirmScreen = MainScreen.loopIndex * 8 + MainScreen.attackResult;
                if (MainScreen.drawConfirmScreen < 16) {
                    MainScreen.bitValue = MainScreen.flags2[0];
                }
                else {
                    MainScreen.bitValue = MainScreen.flags2[1];
                    MainScreen.drawConfirmScreen -= 16;
                }
                MainScreen.bitValue = (MainScreen.bitValue >> MainScreen.drawConfirmScreen & 0x1);
                // Only the cell at row counters2[74], column counters2[75] opens the detail panel.
                // eventSlot shifts the whole panel up.
                if (MainScreen.counters2[74] == MainScreen.loopIndex && MainScreen.counters2[75] == MainScreen.attackResult) {
                    setTextColor(1);
                    drawRect(MainScreen.centerX - 88, MainScreen.centerY + 13 - MainScreen.eventSlot, MainScreen.centerX + 87, MainScreen.centerY + 54 - MainScreen.eventSlot);
                    setTextColor(90);
                    drawFrame(MainScreen.tempValue - 4 + 3, MainScreen.currentValue - 4 + 3, MainScreen.tempValue - 4 + 21 + 3, MainScreen.currentValue - 4 + 21 + 3);
                    setTextColor(0);
                    drawRect(MainScreen.centerX - 85, MainScreen.centerY + 16 - MainScreen.eventSlot, MainScreen.centerX - 51, MainScreen.centerY + 51 - MainScreen.eventSlot);
                    drawRect(MainScreen.centerX - 45, MainScreen.centerY + 27 - MainScreen.eventSlot, MainScreen.centerX + 84, MainScreen.centerY + 51 - MainScreen.eventSlot);
                    setTextColor(69);
                    drawLine(MainScreen.centerX - 45, MainScreen.centerX + 84, MainScreen.centerY + 39 - MainScreen.eventSlot);
                    MainScreen.blinkState = MainScreen.loopIndex * 8 + MainScreen.attackResult;
                    // An owned item's image is centred using its size and offset; otherwise
                    // placeholder image 54 is shown.
                    if (MainScreen.bitValue == 1) {
                        drawImage(MainScreen.centerX - 67 - ((getImageWidth(204 + MainScreen.blinkState) >> 1) - getImageOffsetX(204 + MainScreen.blinkState)), MainScreen.centerY + 34 - ((getImageHeight(204 + MainScreen.blinkState) >> 1) - getImageOffsetY(204 + MainScreen.blinkState)) - MainScreen.eventSlot, 204 + MainScreen.blinkState);
                    }
                    else {
                        drawImage(MainScreen.centerX - 67, MainScreen.centerY + 34 - MainScreen.eventSlot, 54);
                    }
                    for (MainScreen.loopIndex2 = 0; MainScreen.loopIndex2 < 4; ++MainScreen.loopIndex2) {
                        drawImage(MainScreen.centerX - 45 + 40 * MainScreen.loopIndex2, MainScreen.centerY + 16 - MainScreen.eventSlot, 0 + (56 + MainScreen.loopIndex2));
                    }
                    for (MainScreen.loopIndex2 = 0; MainScreen.loopIndex2 < 4; ++MainScreen.loopIndex2) {
                        // palette holds 4 bytes per item, used as the points of a small graph.
                        MainScreen.rowBuffer[MainScreen.loopIndex2] = getByte(MainScreen.palette, (MainScreen.loopIndex * 8 + MainScreen.attackResult) * 4 + MainScreen.loopIndex2);
                    }
                    setTextColor(122);
                    for (MainScreen.loopIndex2 = 0; MainScreen.loopIndex2 < 3; ++MainScreen.loopIndex2) {
                        // Each value is drawn value * 6 px above the baseline; a value of 5 gives
                        // 30 px. The last segment ends 1 px short so it stays inside the box edge
                        // at centerX + 84.
                        drawSegment(MainScreen.centerX - 45 + 43 * MainScreen.loopIndex2, MainScreen.centerY + 51 - MainScreen.rowBuffer[MainScreen.loopIndex2] * 4 * 3 / 2 - MainScreen.eventSlot, MainScreen.centerX - 45 + 43 * (MainScreen.loopIndex2 + 1) - ((MainScreen.loopIndex2 == 2) ? 1 : 0), MainScreen.centerY + 51 - MainScreen.rowBuffer[MainScreen.loopIndex2 + 1] * 4 * 3 / 2 - MainScreen.eventSlot);
                    }
                    MainScreen.blinkState = limitRow(MainScreen.centerY + 67 - MainScreen.eventSlot, MainScreen.screenHeight - 34 - MainScreen.eventSlot);
                    setTextColor(0);
                    drawRect(MainScreen.centerX - 87, MainScreen.blinkState + 1, MainScreen.centerX + 85, MainScreen.blinkState + 1 + MainScreen.rowHeight);
                    // 172 is the name box width, from centerX - 87 to centerX + 85.
                    MainScreen.digitCount = 172;
                    MainScreen.offsetY = measureText(MainScreen.patternBlocks[MainScreen.loopIndex * 8 + MainScreen.attackResult]);
                    // names wider than the box scroll horizontally
                    if (MainScreen.offsetY > MainScreen.digitCount) {
                        setColorsAligned(3, 4, 0);
                        fillBox(MainScreen.centerX - 87, MainScreen.blinkState + 1, MainScreen.centerX + 85, MainScreen.blinkState + 1 + MainScreen.rowHeight);
                        for (MainScreen.loopIndex2 = 0; MainScreen.loopIndex2 < 2; ++MainScreen.loopIndex2) {
                            // Two copies offsetY + 20 apart, so the second copy enters as the
                            // first leaves.
                            drawTextLine(MainScreen.centerX - 87 + 7 - MainScreen.iconId + (MainScreen.offsetY + 20) * MainScreen.loopIndex2, MainScreen.blinkState + 1, MainScreen.patternBlocks[MainScreen.loopIndex * 8 + MainScreen.attackResult]);
                        }
                        finishScroll();
                        MainScreen.iconId += 4;
                        // The scroll offset advances 4 px per frame and wraps at text width + 20.
                        // iconId is also written by drawActorInfo.
                        MainScreen.iconId %= MainScreen.offsetY + 20;
                    }
                    else {
                        drawTextLine(MainScreen.centerX, MainScreen.blinkState + 1, MainScreen.patternBlocks[MainScreen.loopIndex * 8 + MainScreen.attackResult]);
                    }
                }
                setTextColor(90);
                // Cell frames are drawn after the detail panel so the grid stays on top of it.
                drawRect(MainScreen.tempValue + 3, MainScreen.currentValue + 3, MainScreen.tempValue + 15, MainScreen.currentValue + 15);
                if (MainScreen.counters2[74] == MainScreen.loopIndex && MainScreen.counters2[75] == MainScreen.attackResult) {
                    setTextColor(3);
                    drawFrame(MainScreen.tempValue - 4, MainScreen.currentValue - 4, MainScreen.tempValue - 4 + 21, MainScreen.currentValue - 4 + 21);
                }
                // Owned items get colour 0, others colour 3.
                setTextColor((MainScreen.bitValue == 1) ? 0 : 3);
                drawRect(MainScreen.tempValue, MainScreen.currentValue, MainScreen.tempValue + 12, MainScreen.currentValue + 12);
            }
        }
    }
}
