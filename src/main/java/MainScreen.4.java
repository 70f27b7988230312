import java.io.DataInputStream;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class MainScreen extends Canvas implements Runnable {

    /**
     * Builds an 81-slot record in levelBits and hands it to flushBuffer. Each field is zero-filled
     * before its string is copied in, so a shorter string leaves trailing zeros. The offset then
     * moves by the field's fixed width (31, 8, 16), not by the string length, so every later field
     * keeps its position.
     */
    private static final void initDecoder() {
        buttonSet.headerSize = 81;
        buttonSet.offset = writeHeader(buttonSet.headerSize, 0);
        writeByte(levelBits, buttonSet.offset, 0);
        buttonSet.offset++;
        for (buttonSet.index = 0; buttonSet.index < 31; buttonSet.index++) {
            writeByte(levelBits, buttonSet.offset + buttonSet.index, 0);
        }
        copyChunk(levelBits, buttonSet.offset, resourceData[0], getStringLength(resourceData[0]));
        buttonSet.offset += 31;
        writeShort(15107);
        writeByte(levelBits, buttonSet.offset, 4);
        buttonSet.offset++;
        for (buttonSet.index = 0; buttonSet.index < 8; buttonSet.index++) {
            writeByte(levelBits, buttonSet.offset + buttonSet.index, 0);
        }
        copyChunk(levelBits, buttonSet.offset, resourceData[1], getStringLength(resourceData[1]));
        buttonSet.offset += 8;
        for (buttonSet.index = 0; buttonSet.index < 16; buttonSet.index++) {
            writeByte(levelBits, buttonSet.offset + buttonSet.index, 0);
        }
        copyChunk(levelBits, buttonSet.offset, buttonSet.table, getStringLength(buttonSet.table));
        buttonSet.offset += 16;
        for (buttonSet.index = 0; buttonSet.index < 16; buttonSet.index++) {
            writeByte(levelBits, buttonSet.offset + buttonSet.index, 0);
        }
        flushBuffer(levelBits, buttonSet.headerSize);
    }

    private final void initLevel() {
        resetGame();
        activeUnit = 0;
        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
            counters2[0 + loopIndex] = getByte(levelData[0], loopIndex * 12 + levelType2);
        }
        bossIndex = counters2[0];
        levelType = counters2[1];
        for (loopIndex = 0; loopIndex < 6; loopIndex++) {
            // levelData[0] is read as rows of 12 bytes indexed by levelType2, so levelType2 must
            // stay within 0..11. Rows 12..17 (offset 144) fill counters2[26..31].
            counters2[26 + loopIndex] = getByte(levelData[0], 144 + 12 * loopIndex + levelType2);
        }
        // Row 4 holds the unit count minus one. In setupLevel, levelType2 10 reads this same row
        // again and adds 11.
        unitCount = getByte(levelData[0], 48 + levelType2) + 1;
        counters2[82] = unitCount - 1;
        if (levelType == 10) {
            unitCount = itemSet.value + 1;
            activeUnit = randomInt(1, unitCount);
            for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                sprites[loopIndex].frame = 0;
            }
        }
        bossWrite = getByte(levelData[0], 60 + levelType2);
        counters2[77] = getByte(levelData[0], 132 + levelType2);
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
            // Rows 6..10 (offsets 72..120) hold five values read as signed bytes. Adding 256 to
            // negatives makes them 0..255. For example, a stored -6 becomes 250.
            counters2[38 + loopIndex] = getByte(levelData[0], 72 + 12 * loopIndex + levelType2);
            if (counters2[38 + loopIndex] < 0) {
                counters2[38 + loopIndex] += 256;
            }
        }
        counters2[17] = counters2[4 + levelType2 - 1];
        counters2[23] = (flags2[11] = counters2[19] = counters2[36] = counters2[37] = counters2[47] = counters2[48] = 0);
        bonusPoints = 0;
        bonusValue = 0;
        bonusScore = 0;
        stepCounter = 0;
        counters2[57] = 0;
        counters2[59] = 0;
        if (levelType == 12) {
            // counters2[59] is zeroed just above, so this always reads the first entry. setupLevel
            // tests the result for levelType 12.
            counters2[58] = getByte(levelData[46], counters2[59]);
        }
        flag = 0;
        flags2[31] = (flags2[30] = 0);
        flags2[3] = (flags2[2] = 0);
        cursor2.fifth = cursor2.fourth = cursor2.second = 0;
        cursor2.first = getByte(levelData[2], levelType2);
        counters2[18] = counters2[4 + levelType2 - 1];
        flags2[7] = 0;
        counters2[49] = 0;
        // Must run last, because setupLevel reads levelType, levelType2, unitCount and
        // counters2[58], which are all set above.
        setupLevel();
    }

    private final void setupLevel() {
        resetLevelState();
        setCell(actionType, 0, 16, 0);
        setCell(actorVel, 0, 16, 0);
        setCell(actorTimer, 0, 16, 0);
        setCell(animD, 0, 16, 0);
        setCell(unitFacing, 0, 16, 0);
        setCell(actorAttrs, 0, 16, 0);
        setCell(actorHealth, 0, 16, 0);
        setCell(animF, 0, 16, 0);
        setCell(animG, 0, 16, 0);
        setCell(animH, 0, 16, 0);
        setCell(actorContact, 0, 16, 0);
        setCell(actorFlags, 0, 16, 0);
        setCell(cellKinds, 0, 15, 0);
        setCell(cellTimers, 0, 15, 0);
        setCell(cellX, 0, 15, 0);
        setCell(cellY, 0, 15, 0);
        setCell(cellValues, 0, 15, 0);
        setCell(cellLinks, 0, 15, 0);
        setUnitState(0, 0);
        animFrame3 = 0;
        switch (levelType) {
            case 1:
            case 3:
                counters2[60] = 1;
                break;

            case 5:
                counters2[60] = (animFrame3 = 1);
                break;

            case 4:
                counters2[60] = 3;
                break;

            case 0:
            case 2:
            case 7:
            case 9:
            case 10:
                counters2[60] = 0;
                break;

            case 8:
            case 12:
                counters2[60] = 0;
                counters2[65] = -1;
                counters2[66] = randomInt(0, 8);
                counters2[67] = 0;
                counters2[22] = 32767;
                break;
        }
        counters2[64] = 0;
        counters2[53] = -1;
        // Row 3 of the level table is in tenths. For unit 0, the value may later be raised by 5%
        // per step of attrs bits 8..11.
        delayTimer = counters2[43] = getByte(levelData[0], 36 + levelType2) * 10;
        counters2[44] = screenWidth - 24;
        // Rounds the width down so that (width - 3) divides by 3. For example, screenWidth 176
        // gives 152, rounded to 150, and counters2[45] = 49.
        counters2[44] -= (counters2[44] - 3) % 3;
        counters2[45] = (counters2[44] - 3) / 3;
        setCell(bossActive, 0, 30, 0);
        setCell(objectData3, 0, 30, 0);
        setCell(unitType, 7, 16, 0);
        flags2[12] = 1;
        velocityX = 0;
        velocityY = 0;
        anchorX = 0;
        cameraX = screenHeight - 22;
        stageWidth = 1638;
        cameraMinY = 819;
        for (actor = 0; actor < unitCount; actor++) {
            unitType[actor] = 0;
            cachedItems[actor] = 22;
            actorHalfH[actor] = 21;
            actionType[actor] = (actorAnim[actor] = 0);
            unitFacing[actor] = 0;
            actorHealth[actor] = 0;
            tempValue = levelType2 == 2 || levelType2 == 7 ? 1 : randomInt(1, 3);
            // setSpriteFrame runs before actorKind is computed, because actorKind reads bits
            // 12..15 of actorHealth. For example, a nibble of 3 gives 200.
            setSpriteFrame(actor, tempValue);
            actorKind[actor] = 50 + 50 * (actorHealth[actor] >> 12 & 15);
            // Sets bit 2 only after actorKind is computed, so the top nibble read above is
            // unaffected.
            actorHealth[actor] |= 4;
            setUnitState(actor, 0);
        }

        // Unit 0 always gets 200, overriding the value set in the loop.
        actorKind[0] = 200;
        posX[0] = stageWidth / 2;
        counters2[71] = 0;
        counters2[24] = 0;
        switch (levelType) {
            case 1:
                for (loopIndex = 1; loopIndex < unitCount; loopIndex++) {
                    unitType[loopIndex] = 7;
                }
                // continues with the setup shared with levels 2 and 3
            case 2:
            case 3:
                bossIndex = 13;
                counters2[32] = 0;
                counters2[33] = (counters2[34] = 2);
                boxCount = 2;
                buildStage(levelType == 2 ? 9 : 10);
                // The second buildStage starts from the counters2[34] value left by the first.
                // counters2[32] shifts it 288 to the left for level 2 and to the right for level
                // 3.
                counters2[33] = counters2[34];
                counters2[32] = currentValue = levelType == 2 ? -288 : 288;
                buildStage(11);
                posX[0] = stageWidth / 2;
                posY[0] = -288 - centerY;
                posX[1] = posX[0] + 75;
                posY[1] = posY[0];
                baseLine = cameraMinY;
                counters2[24] = cameraMinY >> 1;
                break;

            case 4:
                anchorX = 2 * screenWidth + centerX;
                stageWidth = 5 * screenWidth;
                baseLine = cameraMinY = screenHeight;
                boxCount = 0;
                unitCount = 1;
                for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                    objectKind[boxCount] = 1;
                    boxX[boxCount] = 0;
                    boxH[boxCount] = -(screenHeight - (centerY + 39)) - eventSlot;
                    // loopIndex - 1 runs -1..1, so the three boxes sit one screen apart around the
                    // middle of a five-screen stage. For example, screenWidth 176 and centerX 88
                    // give 194, 370 and 546. Each x is also kept in baseX2[3..5].
                    baseX2[boxCount] = baseX2[3 + loopIndex] = 2 * screenWidth + (centerX - 70) + screenWidth * (loopIndex - 1);
                    baseY2[boxCount] = 135;
                    unitType[unitCount] = 3;
                    // Puts the unit two thirds of the way along the 135-wide box, at +90.
                    posX[unitCount] = baseX2[boxCount] + baseY2[boxCount] * 2 / 3;
                    posY[unitCount] = boxX[boxCount] + boxH[boxCount];
                    actorKind[unitCount] = 1;
                    cachedItems[unitCount] = 45;
                    actorHalfH[unitCount] = 21;
                    actionType[unitCount] = 0;
                    // Picks the previous, current and next of 12 slots around counters2[51]. For
                    // example, 0 gives 11, 0 and 1. A slot whose bit is clear in flags2[4] becomes
                    // 12.
                    actorAttrs[unitCount] = (counters2[51] + 12 - 1 + loopIndex) % 12;
                    if ((flags2[4] >> actorAttrs[unitCount] & 1) == 0) {
                        actorAttrs[unitCount] = 12;
                    }
                    boxCount++;
                    unitCount++;
                }

                unitType[0] = 7;
                posX[0] = 2 * screenWidth + centerX;
                posY[0] = -screenHeight;
                unitFacing[0] = 1;
                stepCounter = 0;
                break;

            case 5:
                counters2[33] = (counters2[34] = 0);
                boxCount = 0;
                counters2[80] = (counters2[81] = 0);
                bossWrite = 0;
                unitFacing[0] = 1;
                actorAnim[0] = animFrame3;
                setUnitState(0, animFrame3);
                counters2[32] = 0;
                buildStage(29);
                // Same two-pass build as levels 2 and 3. counters2[81] also carries over into
                // counters2[80], and the second pass starts at stageWidth.
                counters2[33] = counters2[34];
                counters2[80] = counters2[81];
                counters2[32] = currentValue = stageWidth;
                buildStage(30);
                posX[0] = 45;
                posY[0] = -195;
                baseLine = cameraMinY;
                break;

            case 7:
                setCell(baseX2, 0, 30, 0);
                setCell(boxX, 0, 30, 0);
                setCell(baseY2, 0, 30, 0);
                setCell(boxH, 0, 30, 0);
                // Parks all 16 units far off-stage before initEnemy places units 1..8.
                setCell(posX, -9999, 16, 0);
                objectKind[0] = 6;
                baseX2[0] = -900;
                baseY2[0] = 1330;
                boxH[1] = (boxH[0] = -16);
                boxX[1] = (boxX[0] = -478);
                anchorX = 0;
                stageWidth = 750;
                cameraMinY = 900;
                boxCount = 1;
                posX[0] = 350;
                posY[0] = -825;
                unitCount = 9;
                // initEnemy is driven by counters2[76] as the unit index, not by loopIndex.
                for (counters2[76] = 1; counters2[76] < unitCount; counters2[76]++) {
                    initEnemy();
                }

                baseLine = cameraMinY;
                break;

            case 8:
            case 12:
                baseX2[0] = -screenWidth;
                baseY2[0] = screenWidth * 3;
                boxX[0] = 15;
                boxH[0] = clampInt(-boxX[0] - screenHeight / 7, -boxX[0] - 19);
                anchorX = 0;
                stageWidth = screenWidth;
                cameraMinY = 900;
                boxCount = 1;
                posX[0] = posX[1] = centerX;
                posY[0] = posY[1] = boxX[0] + boxH[0];
                cachedItems[1] = cachedItems[0];
                actorHalfH[1] = actorHalfH[0];
                unitType[1] = 0;
                posX[1] += 37;
                unitFacing[0] = 1;
                unitFacing[1] = 0;
                setSpriteFrame(1, 0);
                // The second unit gets ten times the usual 50-per-step value. Level 12 replaces
                // this with a fixed 30000.
                actorKind[1] = ((actorHealth[1] >> 12 & 15) * 50 + 50) * 10;
                if (levelType == 12) {
                    actorKind[1] = 30000;
                }
                setUnitState(1, 0);
                unitCount = 2;
                baseLine = cameraMinY;
                if (levelType == 12 && counters2[58] == 0) {
                    counters2[52] = 1;
                    cachedOffsets[19] = 1;
                    markVisited();
                    counters2[55] = 1;
                }
                break;

            case 9:
                for (loopIndex = 1; loopIndex <= 10; loopIndex++) {
                    unitType[loopIndex] = 4;
                    cachedItems[loopIndex] = 15;
                    // Ten 15-wide units placed 30 apart, starting 30 right of centerX.
                    posX[loopIndex] = cachedItems[loopIndex] * 2 * loopIndex + centerX;
                    posY[loopIndex] = prevY[loopIndex] = -450;
                    actorHalfH[loopIndex] = cachedItems[loopIndex];
                    actorKind[loopIndex] = 60;
                }
                unitCount = 11;
                anchorX = 0;
                // The stage spans the ten units plus one screen: 30 * 10 + screenWidth.
                stageWidth = (cachedItems[unitCount - 1] << 1) * 10 + screenWidth;
                cameraMinY = 900;
                boxCount = 0;
                baseLine = cameraMinY;
                posX[0] = posX[6];
                // Places the player on top of unit 10: -450 - 30 = -480.
                posY[0] = posY[unitCount - 1] - (actorHalfH[unitCount - 1] << 1);
                break;

            default:
                counters2[32] = 0;
                counters2[33] = (counters2[34] = 2);
                boxCount = 2;
                buildStage(bossIndex);
                tempValue = (currentValue = 16);
                drawConfirmScreen = getByte(stageRows[bossIndex], 2);
                bossWrite = 0;
                objectCount = 0;
                attackResult = getByte(blockData[bossIndex], 0);
                // blockData[bossIndex] layout: byte 0 holds n, then n kinds, then n x cells, then
                // n y cells. y is relative to byte 2 of stageRows[bossIndex]. Cells are 16 wide.
                for (loopIndex = 0; loopIndex < attackResult; loopIndex++) {
                    bitValue = getByte(blockData[bossIndex], 1 + loopIndex);
                    switch (bitValue) {
                        case 0:
                            posX[0] = getByte(blockData[bossIndex], 1 + attackResult + loopIndex) * tempValue + cachedItems[0];
                            posY[0] = (getByte(blockData[bossIndex], 1 + attackResult * 2 + loopIndex) - drawConfirmScreen) * currentValue;
                            break;

                        case 4:
                            if (levelType2 == 6) {
                                // Boss slots are only filled for levelType2 6, centred in their
                                // cell at +8.
                                bossX[bossWrite] = getByte(blockData[bossIndex], 1 + attackResult + loopIndex) * tempValue + (tempValue >> 1);
                                bossY[bossWrite] = (getByte(blockData[bossIndex], 1 + attackResult * 2 + loopIndex) - drawConfirmScreen) * currentValue;
                                bossTimer[bossWrite] = randomInt(0, 20);
                                bossWrite++;
                            }
                            break;
                    }
                }

                for (loopIndex = 1; loopIndex < unitCount; loopIndex++) {
                    if (unitType[loopIndex] == 0) {
                        // spawnData layout: byte 0 holds m, then m x cells, then m y cells. Every
                        // unit of type 0 other than the player gets a random entry, one row lower
                        // than the block data would place it.
                        attackResult = getByte(spawnData[bossIndex], 0);
                        loopIndex2 = randomInt(0, attackResult);
                        posX[loopIndex] = getByte(spawnData[bossIndex], 1 + loopIndex2) * 16;
                        posY[loopIndex] = (getByte(spawnData[bossIndex], 1 + attackResult + loopIndex2) - getByte(stageRows[bossIndex], 2) + 1) * 16;
                        setUnitState(loopIndex, 23);
                        actorVel[loopIndex] = 2;
                    }
                }

                baseLine = cameraMinY;
                break;
        }
        switch (levelType2) {
            case 4:
                setSpriteFrame(1, 3);
                setSpriteFrame(2, 3);
                for (loopIndex = 1; loopIndex < unitCount; loopIndex++) {
                    actorHealth[loopIndex] &= 0xf000;
                    if (loopIndex <= 2) {
                        actorHealth[loopIndex] |= 2;
                    } else {
                        actorHealth[loopIndex] |= 4;
                    }
                    if (loopIndex >= 3) {
                        setSpriteFrame(loopIndex, randomInt(1, 4));
                    }
                    actorKind[loopIndex] = 1;
                }

                break;

            case 6:
                // Activates one of the boss slots filled above. Then bossWrite is grown by the
                // non-player units.
                bossActive[randomInt(0, bossWrite)] = 1;
                bossWrite += unitCount - 1;
                counters2[35] = 1;
                break;

            case 10:
                // Replaces unitCount with 11 plus row 4, overriding the value set in initLevel.
                unitCount = 11 + getByte(levelData[0], 48 + levelType2);
                spawnRow(11, 5, randomInt(posX[1], posX[10]), randomInt(-baseLine - 100, -baseLine));
                for (loopIndex = 12; loopIndex < unitCount; loopIndex++) {
                    unitType[loopIndex] = 7;
                }

                break;

            case 11:
                actorKind[0] = 100;
                for (loopIndex = 1; loopIndex < itemSet.value + 1; loopIndex++) {
                    actorHealth[loopIndex] |= 4;
                    setSpriteFrame(loopIndex, 4);
                    actorKind[loopIndex] = 100;
                    // Adds 5% per step of attrs bits 8..11. For example, a nibble of 4 gives 120.
                    actorKind[loopIndex] += (5 * ((attrs[loopIndex] >> 8) & 0xf) * actorKind[loopIndex]) / 100;
                }
                bonusPoints = 150;

                break;
        }

        // Level 7 keeps its camera anchor at 0. Every other level centres it on the player.
        if (levelType != 7) {
            anchorX = posX[0] - centerX;
        }
        setCell(attrs, 0, 16, 0);
        for (loopIndex = 0; loopIndex < unitCount; loopIndex++) {
            prevX[loopIndex] = posX[loopIndex];
            prevY[loopIndex] = posY[loopIndex];
            if (levelType == 10 || loopIndex == 0) {
                // Only the player, and in level 10 companions up to itemSet.value, get attributes.
                // Unit 0 uses flags2[5], and unit k uses sprites[k - 1].
                if (loopIndex < itemSet.value + 1) {
                    tempValue = loopIndex == 0 ? flags2[5] : sprites[loopIndex - 1].index;
                    for (attackResult = 0; attackResult < 4; attackResult++) {
                        // Packs four palette bytes of entry tempValue into nibbles. Byte k lands
                        // at bits 4k..4k+3.
                        attrs[loopIndex] |= getByte(palette, tempValue * 4 + attackResult) << attackResult * 4;
                    }

                    if (loopIndex == 0) {
                        // 5% per step of the nibble in bits 8..11. For example, 300 with a nibble
                        // of 2 gives 300 + 30 = 330. delayTimer is resynced to the new value.
                        counters2[43] += (5 * ((attrs[loopIndex] >> 8) & 0xf) * counters2[43]) / 100;
                        delayTimer = counters2[43];
                    }
                }
            }
        }

        for (loopIndex = 0; loopIndex < 4; loopIndex++) {
            flags2[22 + loopIndex] = randomInt(0, stageWidth);
            // Four random points across the stage, between half and the full baseline above it.
            flags2[26 + loopIndex] = -randomInt(baseLine / 2, baseLine);
        }

        layoutUnits();
        animD[0] = 45;
        for (loopIndex = 1; loopIndex < unitCount; loopIndex++) {
            if (unitType[loopIndex] == 0) {
                animD[loopIndex] = 77;
            }
        }

        updateCounters();
        handleCommand(100);
        if (levelType == 10) {
            // Set after handleCommand(100), so the value handleCommand leaves is replaced for
            // level 10.
            stepCounter = 40;
        }
    }

    public int cursorRow = -21;

    public int cursorCol = -22;

    public int frameTick;

    public Player[] sounds = new Player[21];

    public static boolean soundEnabled = true;

    private static int[] colorTable;

    private static DataInputStream dataStream;

    private static byte[][] resourceData = new byte[212][];

    private static int countdown = -10;

    private static int frameCounter = 0;
    /**
     * Indexed in step with languageNames. Both "en" and "us" show as English.
     */
    private static String[] languageCodes = new String[]{"en", "de", "es", "it", "fr", "us"};
    private static String[] languageNames = new String[]{"English", "Deutsch", "Español", "Italiano", "Français", "English"};
    private static byte[] buffer2 = new byte[13];
    public static int frameCount2;
    public static int cursorY;
    private static Thread gameThread;
    private static int delay;
    private static int[] lookupTable;
    private static StreamConnection connection;
    private static int[] levelBits;
    private static DecodeState buttonSet;
    private static Counter itemSet;
    private static ActorInfo[] sprites;
    private static int loopIndex;
    private static int attackResult;
    private static int loopIndex2;
    private static int[] columnMap;
    private static int screenWidth;
    private static int screenHeight;
    private static int bonusTimer2;
    private static byte[][] stageRows;
    private static byte[][] blockData;
    private static byte[][] spawnData;
    private static int eventSlot;
    private static int levelType;
    private static int levelType2;
    private static int bossIndex;
    private static int bossWrite;
    private static int bonusPoints;
    private static int bonusValue;
    private static int bonusScore;
    private static int stepCounter;
    private static int delayTimer;
    private static int flashTimer;
    private static int flag;
    private static int baseLine;
    private static int centerX;
    private static int centerY;
    private static int anchorX;
    private static int cameraX;
    private static int velocityX;
    private static int velocityY;
    private static int cameraMinY;
    private static int stageWidth;
    private static int actor;
    private static int unitCount;
    private static int boxCount;
    private static int tempValue;
    private static int currentValue;
    private static int drawConfirmScreen;
    private static int bitValue;
    private static int objectCount;
    private static int activeUnit;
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
    private static int[] animF;
    private static int[] animG;
    private static int[] animH;
    private static int[] actorContact;
    private static int[] actorFlags;
    private static int[] actorAttrs;
    private static int[] actorAnim;
    private static int[] actorHealth;
    private static int[] attrs;
    private static int animFrame3;
    private static int[] bossX;
    private static int[] bossY;
    private static int[] bossActive;
    private static int[] bossTimer;
    private static int[] cellKinds;
    private static int[] cellTimers;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] cellValues;
    private static int[] cellLinks;
    private static int[] objectKind;
    private static int[] baseX2;
    private static int[] boxX;
    private static int[] baseY2;
    private static int[] boxH;
    private static int[] objectData3;
    private static StatsBlock cursor2;
    private static byte[][] levelData;
    private static byte[] palette;
}
