import java.io.DataInputStream;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class MainScreen extends Canvas implements Runnable {

    /**
     * Builds an 81-slot record in tileMap and hands it to sendValues. Each field is zero-filled
     * before its string is copied in, so a shorter string leaves trailing zeros. The offset then
     * moves by the field's fixed width (31, 8, 16), not by the string length, so every later field
     * keeps its position.
     */
    private static final void initDecoder() {
        scene.packetLength = 81;
        scene.position = writeHeader(scene.packetLength, 0);
        setIntByte(tileMap, scene.position, 0);
        scene.position++;
        for (scene.index = 0; scene.index < 31; scene.index++) {
            setIntByte(tileMap, scene.position + scene.index, 0);
        }
        byteToInts(tileMap, scene.position, strings[0], strlen(strings[0]));
        scene.position += 31;
        writeShort(15107);
        setIntByte(tileMap, scene.position, 4);
        scene.position++;
        for (scene.index = 0; scene.index < 8; scene.index++) {
            setIntByte(tileMap, scene.position + scene.index, 0);
        }
        byteToInts(tileMap, scene.position, strings[1], strlen(strings[1]));
        scene.position += 8;
        for (scene.index = 0; scene.index < 16; scene.index++) {
            setIntByte(tileMap, scene.position + scene.index, 0);
        }
        byteToInts(tileMap, scene.position, scene.nameText, strlen(scene.nameText));
        scene.position += 16;
        for (scene.index = 0; scene.index < 16; scene.index++) {
            setIntByte(tileMap, scene.position + scene.index, 0);
        }
        sendValues(tileMap, scene.packetLength);
    }

    private final void initLevel() {
        resetGame();
        stageTotal = 0;
        for (score = 0; score < 3; score++) {
            descriptionSeen[0 + score] = getUnsignedByte(mapTable[0], score * 12 + cursorFrame);
        }
        dragX = descriptionSeen[0];
        cursorY = descriptionSeen[1];
        for (score = 0; score < 6; score++) {
            // mapTable[0] is read as rows of 12 bytes indexed by cursorFrame, so cursorFrame must
            // stay within 0..11. Rows 12..17 (offset 144) fill descriptionSeen[26..31].
            descriptionSeen[26 + score] = getUnsignedByte(mapTable[0], 144 + 12 * score + cursorFrame);
        }
        // Row 4 holds the unit count minus one. In setupLevel, cursorFrame 10 reads this same row
        // again and adds 11.
        gridTop = getUnsignedByte(mapTable[0], 48 + cursorFrame) + 1;
        descriptionSeen[82] = gridTop - 1;
        if (cursorY == 10) {
            gridTop = effect.value + 1;
            stageTotal = randomInRange(1, gridTop);
            for (score = 0; score < 5; score++) {
                particles[score].frame = 0;
            }
        }
        dragY = getUnsignedByte(mapTable[0], 60 + cursorFrame);
        descriptionSeen[77] = getUnsignedByte(mapTable[0], 132 + cursorFrame);
        for (score = 0; score < 5; score++) {
            // Rows 6..10 (offsets 72..120) hold five values read as signed bytes. Adding 256 to
            // negatives makes them 0..255. For example, a stored -6 becomes 250.
            descriptionSeen[38 + score] = getUnsignedByte(mapTable[0], 72 + 12 * score + cursorFrame);
            if (descriptionSeen[38 + score] < 0) {
                descriptionSeen[38 + score] += 256;
            }
        }
        descriptionSeen[17] = descriptionSeen[4 + cursorFrame - 1];
        descriptionSeen[23] = (itemStates[11] = descriptionSeen[19] = descriptionSeen[36] = descriptionSeen[37] = descriptionSeen[47] = descriptionSeen[48] = 0);
        dropX = 0;
        dropY = 0;
        targetCount = 0;
        matchCount = 0;
        descriptionSeen[57] = 0;
        descriptionSeen[59] = 0;
        if (cursorY == 12) {
            // descriptionSeen[59] is zeroed just above, so this always reads the first entry. setupLevel
            // tests the result for cursorY 12.
            descriptionSeen[58] = getUnsignedByte(mapTable[46], descriptionSeen[59]);
        }
        fallTimer = 0;
        itemStates[31] = (itemStates[30] = 0);
        itemStates[3] = (itemStates[2] = 0);
        layer.fifth = layer.fourth = layer.second = 0;
        layer.first = getUnsignedByte(mapTable[2], cursorFrame);
        descriptionSeen[18] = descriptionSeen[4 + cursorFrame - 1];
        itemStates[7] = 0;
        descriptionSeen[49] = 0;
        // Must run last, because setupLevel reads cursorY, cursorFrame, gridTop and
        // descriptionSeen[58], which are all set above.
        setupLevel();
    }

    private final void setupLevel() {
        resetLevelState();
        applyOpScalar(objTimer, 0, 16, 0);
        applyOpScalar(objFrame, 0, 16, 0);
        applyOpScalar(objFlags, 0, 16, 0);
        applyOpScalar(objValue, 0, 16, 0);
        applyOpScalar(objTarget, 0, 16, 0);
        applyOpScalar(objLayer, 0, 16, 0);
        applyOpScalar(objLife, 0, 16, 0);
        applyOpScalar(objDelay, 0, 16, 0);
        applyOpScalar(objDir, 0, 16, 0);
        applyOpScalar(objAnim, 0, 16, 0);
        applyOpScalar(objWidth, 0, 16, 0);
        applyOpScalar(objHeight, 0, 16, 0);
        applyOpScalar(popX, 0, 15, 0);
        applyOpScalar(popY, 0, 15, 0);
        applyOpScalar(popValue, 0, 15, 0);
        applyOpScalar(popTimer, 0, 15, 0);
        applyOpScalar(popColor, 0, 15, 0);
        applyOpScalar(popSpeed, 0, 15, 0);
        setUnitState(0, 0);
        trailCount = 0;
        switch (cursorY) {
            case 1:
            case 3:
                descriptionSeen[60] = 1;
                break;

            case 5:
                descriptionSeen[60] = (trailCount = 1);
                break;

            case 4:
                descriptionSeen[60] = 3;
                break;

            case 0:
            case 2:
            case 7:
            case 9:
            case 10:
                descriptionSeen[60] = 0;
                break;

            case 8:
            case 12:
                descriptionSeen[60] = 0;
                descriptionSeen[65] = -1;
                descriptionSeen[66] = randomInRange(0, 8);
                descriptionSeen[67] = 0;
                descriptionSeen[22] = 32767;
                break;
        }
        descriptionSeen[64] = 0;
        descriptionSeen[53] = -1;
        // Row 3 of the level table is in tenths. For unit 0, the value may later be raised by 5%
        // per step of objOwner bits 8..11.
        chainCount = descriptionSeen[43] = getUnsignedByte(mapTable[0], 36 + cursorFrame) * 10;
        descriptionSeen[44] = stageX - 24;
        // Rounds the width down so that (width - 3) divides by 3. For example, stageX 176
        // gives 152, rounded to 150, and descriptionSeen[45] = 49.
        descriptionSeen[44] -= (descriptionSeen[44] - 3) % 3;
        descriptionSeen[45] = (descriptionSeen[44] - 3) / 3;
        applyOpScalar(trailLife, 0, 30, 0);
        applyOpScalar(sparkColor, 0, 30, 0);
        applyOpScalar(objX, 7, 16, 0);
        itemStates[12] = 1;
        scrollX = 0;
        scrollY = 0;
        fadeLevel = 0;
        fadeStep = stageY - 22;
        gridHeight = 1638;
        gridWidth = 819;
        for (gridLeft = 0; gridLeft < gridTop; gridLeft++) {
            objX[gridLeft] = 0;
            objType[gridLeft] = 22;
            objState[gridLeft] = 21;
            objTimer[gridLeft] = (objColor[gridLeft] = 0);
            objTarget[gridLeft] = 0;
            objLife[gridLeft] = 0;
            itemIndex = cursorFrame == 2 || cursorFrame == 7 ? 1 : randomInRange(1, 3);
            // setSpriteFrame runs before objY is computed, because objY reads bits
            // 12..15 of objLife. For example, a nibble of 3 gives 200.
            setSpriteFrame(gridLeft, itemIndex);
            objY[gridLeft] = 50 + 50 * (objLife[gridLeft] >> 12 & 15);
            // Sets bit 2 only after objY is computed, so the top nibble read above is
            // unaffected.
            objLife[gridLeft] |= 4;
            setUnitState(gridLeft, 0);
        }

        // Unit 0 always gets 200, overriding the value set in the loop.
        objY[0] = 200;
        objDestX[0] = gridHeight / 2;
        descriptionSeen[71] = 0;
        descriptionSeen[24] = 0;
        switch (cursorY) {
            case 1:
                for (score = 1; score < gridTop; score++) {
                    objX[score] = 7;
                }
                // continues with the setup shared with levels 2 and 3
            case 2:
            case 3:
                dragX = 13;
                descriptionSeen[32] = 0;
                descriptionSeen[33] = (descriptionSeen[34] = 2);
                cellSize = 2;
                buildStage(cursorY == 2 ? 9 : 10);
                // The second buildStage starts from the descriptionSeen[34] value left by the first.
                // descriptionSeen[32] shifts it 288 to the left for level 2 and to the right for level
                // 3.
                descriptionSeen[33] = descriptionSeen[34];
                descriptionSeen[32] = popupTimer = cursorY == 2 ? -288 : 288;
                buildStage(11);
                objDestX[0] = gridHeight / 2;
                objDestY[0] = -288 - hintIndex;
                objDestX[1] = objDestX[0] + 75;
                objDestY[1] = objDestY[0];
                spawnDelay = gridWidth;
                descriptionSeen[24] = gridWidth >> 1;
                break;

            case 4:
                fadeLevel = 2 * stageX + hintTimer;
                gridHeight = 5 * stageX;
                spawnDelay = gridWidth = stageY;
                cellSize = 0;
                gridTop = 1;
                for (score = 0; score < 3; score++) {
                    sparkX[cellSize] = 1;
                    sparkSpeedX[cellSize] = 0;
                    sparkLife[cellSize] = -(stageY - (hintIndex + 39)) - selectedItem;
                    // score - 1 runs -1..1, so the three boxes sit one screen apart around the
                    // middle of a five-screen stage. For example, stageX 176 and hintTimer 88
                    // give 194, 370 and 546. Each x is also kept in sparkY[3..5].
                    sparkY[cellSize] = sparkY[3 + score] = 2 * stageX + (hintTimer - 70) + stageX * (score - 1);
                    sparkSpeedY[cellSize] = 135;
                    objX[gridTop] = 3;
                    // Puts the unit two thirds of the way along the 135-wide box, at +90.
                    objDestX[gridTop] = sparkY[cellSize] + sparkSpeedY[cellSize] * 2 / 3;
                    objDestY[gridTop] = sparkSpeedX[cellSize] + sparkLife[cellSize];
                    objY[gridTop] = 1;
                    objType[gridTop] = 45;
                    objState[gridTop] = 21;
                    objTimer[gridTop] = 0;
                    // Picks the previous, current and next of 12 slots around descriptionSeen[51]. For
                    // example, 0 gives 11, 0 and 1. A slot whose bit is clear in itemStates[4] becomes
                    // 12.
                    objLayer[gridTop] = (descriptionSeen[51] + 12 - 1 + score) % 12;
                    if ((itemStates[4] >> objLayer[gridTop] & 1) == 0) {
                        objLayer[gridTop] = 12;
                    }
                    cellSize++;
                    gridTop++;
                }

                objX[0] = 7;
                objDestX[0] = 2 * stageX + hintTimer;
                objDestY[0] = -stageY;
                objTarget[0] = 1;
                matchCount = 0;
                break;

            case 5:
                descriptionSeen[33] = (descriptionSeen[34] = 0);
                cellSize = 0;
                descriptionSeen[80] = (descriptionSeen[81] = 0);
                dragY = 0;
                objTarget[0] = 1;
                objColor[0] = trailCount;
                setUnitState(0, trailCount);
                descriptionSeen[32] = 0;
                buildStage(29);
                // Same two-pass build as levels 2 and 3. descriptionSeen[81] also carries over into
                // descriptionSeen[80], and the second pass starts at gridHeight.
                descriptionSeen[33] = descriptionSeen[34];
                descriptionSeen[80] = descriptionSeen[81];
                descriptionSeen[32] = popupTimer = gridHeight;
                buildStage(30);
                objDestX[0] = 45;
                objDestY[0] = -195;
                spawnDelay = gridWidth;
                break;

            case 7:
                applyOpScalar(sparkY, 0, 30, 0);
                applyOpScalar(sparkSpeedX, 0, 30, 0);
                applyOpScalar(sparkSpeedY, 0, 30, 0);
                applyOpScalar(sparkLife, 0, 30, 0);
                // Parks all 16 units far off-stage before initEnemy places units 1..8.
                applyOpScalar(objDestX, -9999, 16, 0);
                sparkX[0] = 6;
                sparkY[0] = -900;
                sparkSpeedY[0] = 1330;
                sparkLife[1] = (sparkLife[0] = -16);
                sparkSpeedX[1] = (sparkSpeedX[0] = -478);
                fadeLevel = 0;
                gridHeight = 750;
                gridWidth = 900;
                cellSize = 1;
                objDestX[0] = 350;
                objDestY[0] = -825;
                gridTop = 9;
                // initEnemy is driven by descriptionSeen[76] as the unit index, not by score.
                for (descriptionSeen[76] = 1; descriptionSeen[76] < gridTop; descriptionSeen[76]++) {
                    initEnemy();
                }

                spawnDelay = gridWidth;
                break;

            case 8:
            case 12:
                sparkY[0] = -stageX;
                sparkSpeedY[0] = stageX * 3;
                sparkSpeedX[0] = 15;
                sparkLife[0] = minInt(-sparkSpeedX[0] - stageY / 7, -sparkSpeedX[0] - 19);
                fadeLevel = 0;
                gridHeight = stageX;
                gridWidth = 900;
                cellSize = 1;
                objDestX[0] = objDestX[1] = hintTimer;
                objDestY[0] = objDestY[1] = sparkSpeedX[0] + sparkLife[0];
                objType[1] = objType[0];
                objState[1] = objState[0];
                objX[1] = 0;
                objDestX[1] += 37;
                objTarget[0] = 1;
                objTarget[1] = 0;
                setSpriteFrame(1, 0);
                // The second unit gets ten times the usual 50-per-step value. Level 12 replaces
                // this with a fixed 30000.
                objY[1] = ((objLife[1] >> 12 & 15) * 50 + 50) * 10;
                if (cursorY == 12) {
                    objY[1] = 30000;
                }
                setUnitState(1, 0);
                gridTop = 2;
                spawnDelay = gridWidth;
                if (cursorY == 12 && descriptionSeen[58] == 0) {
                    descriptionSeen[52] = 1;
                    unlockStates[19] = 1;
                    markVisited();
                    descriptionSeen[55] = 1;
                }
                break;

            case 9:
                for (score = 1; score <= 10; score++) {
                    objX[score] = 4;
                    objType[score] = 15;
                    // Ten 15-wide units placed 30 apart, starting 30 right of hintTimer.
                    objDestX[score] = objType[score] * 2 * score + hintTimer;
                    objDestY[score] = objSpeedY[score] = -450;
                    objState[score] = objType[score];
                    objY[score] = 60;
                }
                gridTop = 11;
                fadeLevel = 0;
                // The stage spans the ten units plus one screen: 30 * 10 + stageX.
                gridHeight = (objType[gridTop - 1] << 1) * 10 + stageX;
                gridWidth = 900;
                cellSize = 0;
                spawnDelay = gridWidth;
                objDestX[0] = objDestX[6];
                // Places the player on top of unit 10: -450 - 30 = -480.
                objDestY[0] = objDestY[gridTop - 1] - (objState[gridTop - 1] << 1);
                break;

            default:
                descriptionSeen[32] = 0;
                descriptionSeen[33] = (descriptionSeen[34] = 2);
                cellSize = 2;
                buildStage(dragX);
                itemIndex = (popupTimer = 16);
                popupIndex = getUnsignedByte(levelLayouts[dragX], 2);
                dragY = 0;
                timeLeft = 0;
                lives = getUnsignedByte(levelTargets[dragX], 0);
                // levelTargets[dragX] layout: byte 0 holds n, then n kinds, then n x cells, then
                // n y cells. y is relative to byte 2 of levelLayouts[dragX]. Cells are 16 wide.
                for (score = 0; score < lives; score++) {
                    bonusTimer = getUnsignedByte(levelTargets[dragX], 1 + score);
                    switch (bonusTimer) {
                        case 0:
                            objDestX[0] = getUnsignedByte(levelTargets[dragX], 1 + lives + score) * itemIndex + objType[0];
                            objDestY[0] = (getUnsignedByte(levelTargets[dragX], 1 + lives * 2 + score) - popupIndex) * popupTimer;
                            break;

                        case 4:
                            if (cursorFrame == 6) {
                                // Boss slots are only filled for cursorFrame 6, centred in their
                                // cell at +8.
                                trailX[dragY] = getUnsignedByte(levelTargets[dragX], 1 + lives + score) * itemIndex + (itemIndex >> 1);
                                trailY[dragY] = (getUnsignedByte(levelTargets[dragX], 1 + lives * 2 + score) - popupIndex) * popupTimer;
                                trailType[dragY] = randomInRange(0, 20);
                                dragY++;
                            }
                            break;
                    }
                }

                for (score = 1; score < gridTop; score++) {
                    if (objX[score] == 0) {
                        // levelSettings layout: byte 0 holds m, then m x cells, then m y cells. Every
                        // unit of type 0 other than the player gets a random entry, one row lower
                        // than levelTargets would place it.
                        lives = getUnsignedByte(levelSettings[dragX], 0);
                        level = randomInRange(0, lives);
                        objDestX[score] = getUnsignedByte(levelSettings[dragX], 1 + level) * 16;
                        objDestY[score] = (getUnsignedByte(levelSettings[dragX], 1 + lives + level) - getUnsignedByte(levelLayouts[dragX], 2) + 1) * 16;
                        setUnitState(score, 23);
                        objFrame[score] = 2;
                    }
                }

                spawnDelay = gridWidth;
                break;
        }
        switch (cursorFrame) {
            case 4:
                setSpriteFrame(1, 3);
                setSpriteFrame(2, 3);
                for (score = 1; score < gridTop; score++) {
                    objLife[score] &= 0xf000;
                    if (score <= 2) {
                        objLife[score] |= 2;
                    } else {
                        objLife[score] |= 4;
                    }
                    if (score >= 3) {
                        setSpriteFrame(score, randomInRange(1, 4));
                    }
                    objY[score] = 1;
                }

                break;

            case 6:
                // Activates one of the boss slots filled above. Then dragY is grown by the
                // non-player units.
                trailLife[randomInRange(0, dragY)] = 1;
                dragY += gridTop - 1;
                descriptionSeen[35] = 1;
                break;

            case 10:
                // Replaces gridTop with 11 plus row 4, overriding the value set in initLevel.
                gridTop = 11 + getUnsignedByte(mapTable[0], 48 + cursorFrame);
                setUnitSlot(11, 5, randomInRange(objDestX[1], objDestX[10]), randomInRange(-spawnDelay - 100, -spawnDelay));
                for (score = 12; score < gridTop; score++) {
                    objX[score] = 7;
                }

                break;

            case 11:
                objY[0] = 100;
                for (score = 1; score < effect.value + 1; score++) {
                    objLife[score] |= 4;
                    setSpriteFrame(score, 4);
                    objY[score] = 100;
                    // Adds 5% per step of objOwner bits 8..11. For example, a nibble of 4 gives 120.
                    objY[score] += (5 * ((objOwner[score] >> 8) & 0xf) * objY[score]) / 100;
                }
                dropX = 150;

                break;
        }

        // Level 7 keeps its camera anchor fadeLevel at 0. Every other level centres it on the player.
        if (cursorY != 7) {
            fadeLevel = objDestX[0] - hintTimer;
        }
        applyOpScalar(objOwner, 0, 16, 0);
        for (score = 0; score < gridTop; score++) {
            objSpeedX[score] = objDestX[score];
            objSpeedY[score] = objDestY[score];
            if (cursorY == 10 || score == 0) {
                // Only the player, and in level 10 companions up to effect.value, get attributes.
                // Unit 0 uses itemStates[5], and unit k uses particles[k - 1].
                if (score < effect.value + 1) {
                    itemIndex = score == 0 ? itemStates[5] : particles[score - 1].type;
                    for (lives = 0; lives < 4; lives++) {
                        // Packs four sizeTable bytes of entry itemIndex into nibbles. Byte k lands
                        // at bits 4k..4k+3.
                        objOwner[score] |= getUnsignedByte(sizeTable, itemIndex * 4 + lives) << lives * 4;
                    }

                    if (score == 0) {
                        // 5% per step of the nibble in bits 8..11. For example, 300 with a nibble
                        // of 2 gives 300 + 30 = 330. chainCount is resynced to the new value.
                        descriptionSeen[43] += (5 * ((objOwner[score] >> 8) & 0xf) * descriptionSeen[43]) / 100;
                        chainCount = descriptionSeen[43];
                    }
                }
            }
        }

        for (score = 0; score < 4; score++) {
            itemStates[22 + score] = randomInRange(0, gridHeight);
            // Four random points across the stage, between half and the full spawnDelay above it.
            itemStates[26 + score] = -randomInRange(spawnDelay / 2, spawnDelay);
        }

        layoutUnits();
        objValue[0] = 45;
        for (score = 1; score < gridTop; score++) {
            if (objX[score] == 0) {
                objValue[score] = 77;
            }
        }

        updateCounters();
        handleCommand(100);
        if (cursorY == 10) {
            // Set after handleCommand(100), so the value handleCommand leaves is replaced for
            // level 10.
            matchCount = 40;
        }
    }

    public int deviceCode = -21;

    public int deviceVariant = -22;

    public int currentSound;

    public Player[] players = new Player[21];

    public static boolean soundEnabled = true;

    private static int[] initTable;

    private static DataInputStream input;

    private static byte[][] strings = new byte[212][];

    private static int selectedLanguage = -10;

    private static int languageCount = 0;
    /**
     * Indexed in step with languageNames. Both "en" and "us" show as English.
     */
    private static String[] languageCodes = new String[]{"en", "de", "es", "it", "fr", "us"};
    private static String[] languageNames = new String[]{"English", "Deutsch", "Español", "Italiano", "Français", "English"};
    private static byte[] recordBytes = new byte[13];
    public static int modeTitle;
    public static int modePlay;
    private static Thread thread;
    private static int frameTime;
    private static int[] keyBuffer;
    private static StreamConnection connection;
    private static int[] tileMap;
    private static Scene scene;
    private static Effect effect;
    private static Particle[] particles;
    private static int score;
    private static int lives;
    private static int level;
    private static int[] columnValues;
    private static int stageX;
    private static int stageY;
    private static int stageGoal;
    private static byte[][] levelLayouts;
    private static byte[][] levelTargets;
    private static byte[][] levelSettings;
    private static int selectedItem;
    private static int cursorY;
    private static int cursorFrame;
    private static int dragX;
    private static int dragY;
    private static int dropX;
    private static int dropY;
    private static int targetCount;
    private static int matchCount;
    private static int chainCount;
    private static int fallSpeed;
    private static int fallTimer;
    private static int spawnDelay;
    private static int hintTimer;
    private static int hintIndex;
    private static int fadeLevel;
    private static int fadeStep;
    private static int scrollX;
    private static int scrollY;
    private static int gridWidth;
    private static int gridHeight;
    private static int gridLeft;
    private static int gridTop;
    private static int cellSize;
    private static int itemIndex;
    private static int popupTimer;
    private static int popupIndex;
    private static int bonusTimer;
    private static int timeLeft;
    private static int stageTotal;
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
    private static int[] objFrame;
    private static int[] objFlags;
    private static int[] objValue;
    private static int[] objTarget;
    private static int[] objDelay;
    private static int[] objDir;
    private static int[] objAnim;
    private static int[] objWidth;
    private static int[] objHeight;
    private static int[] objLayer;
    private static int[] objColor;
    private static int[] objLife;
    private static int[] objOwner;
    private static int trailCount;
    private static int[] trailX;
    private static int[] trailY;
    private static int[] trailLife;
    private static int[] trailType;
    private static int[] popX;
    private static int[] popY;
    private static int[] popValue;
    private static int[] popTimer;
    private static int[] popColor;
    private static int[] popSpeed;
    private static int[] sparkX;
    private static int[] sparkY;
    private static int[] sparkSpeedX;
    private static int[] sparkSpeedY;
    private static int[] sparkLife;
    private static int[] sparkColor;
    private static Layer layer;
    private static byte[][] mapTable;
    private static byte[] sizeTable;
}
