import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

// Game canvas: packed bit-field routines, column data decoding and the update
// steps for game modes, turns and level selection.
public final class MainScreen extends Canvas implements Runnable {
    public int offsetPlayer = -21;
    public int offsetEnemies = -22;
    public int selection;
    public Player[] sounds = new Player[21];
    public static boolean soundEnabled = true;
    private static int[] lookupTable;
    private static DataInputStream dataStream;
    private static byte[][] resources = new byte[212][];
    private static int currentColor = -10;
    private static int loadIndex = 0;
    /**
     * languageCodes and languageNames are parallel arrays; "en" and "us" both show as English.
     */
    private static String[] languageCodes = {"en", "de", "es", "it", "fr", "us"};
    private static String[] languageNames = {"English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais", "English"};
    public static int globalCounter;
    public static int globalState;
    private static Thread thread;
    private static long[] startTimes;
    private static long[] elapsedTimes;
    private static boolean[] activeFlags;
    private static int[] valueBuffer;
    private static StreamConnection connection;
    private static int currentIndex;
    private static Graphics graphics;
    private static InputStream inputStream;
    private static int animFrame;
    private static byte[][] bankTiles;
    private static int[] bankIndex;
    private static int timerValue;
    private static int markerValue;
    private static Sprite[] sprites;
    private static int loopIndex;
    private static int frameState;
    private static ScreenState currentScreen;
    private static int fadeLevel;
    private static int[] stateTable;
    private static int state;
    private static int gameMode;
    private static HudPanel hudPanel;
    private static int[] counters;
    private static int[] bitBuffer;
    private static int[] columnMap;
    private static Decoder decoder;
    private static int[] columnOffsets;
    private static int screenHeight;
    private static int visitCount;
    private static byte[][] tileData;
    private static int levelType;
    private static int levelType2;
    private static int bonusPoints;
    private static int saveSlot;
    private static int stepCounter;
    private static int delayTimer;
    private static int flashTimer;
    private static int lastValue;
    private static int stepValue;
    private static int turnValue;
    private static int centerX;
    private static int dialogValue;
    private static int keyValue;
    private static int drawHeaderPanel;
    private static int velocityX;
    private static int velocityY;
    private static int unitCount;
    private static int tempValue;
    private static int bitValue;
    private static int iconId;
    private static int activeUnit;
    private static int[] flags2;
    private static int[] cachedOffsets;
    private static int[] counters2;
    private static int[] unitType;
    private static int[] scrollTable;
    private static int[] scrollLimits;
    private static int[] actionType;
    private static int[] actorVel;
    private static int[] actorTimer;
    private static int[] unitFacing;
    private static int[] actorContact;
    private static int[] actorAttrs;
    private static int[] actorHealth;
    private static byte[][] bitmapData;

    /**
     * Writes the low bitCount bits of value into the 512-bit bitBuffer at bitOffset, clearing the
     * field first. A count of 0 or above 32, or a field reaching bit 512, is ignored and nothing
     * is written.
     */
    private static final void writeBits(int bitOffset, int bitCount, int value, boolean signExtend) {
        int[] mask = new int[2];
        // 512-bit buffer
        if (bitOffset >= 512 || bitOffset + bitCount >= 512)
            return;
        if (bitCount == 0 || bitCount > 32)
            return;

        // build mask
        mask[0] = 1;
        for (int i = 0; i < bitCount - 1; i++) {
            mask[0] <<= 1;
            mask[0] |= 1;
        }
        // All ones, so when the field fits in one word the AND on the next word leaves it
        // unchanged.
        mask[1] = -1;

        int index = bitOffset / 32;
        // Bits are numbered from the most significant end of each word. For bitOffset 40 and
        // bitCount 8, index is 1 and shift is 16, so the mask becomes 0x00FF0000. A negative shift
        // means the field runs past the end of this word.
        int shift = 32 - bitCount - (bitOffset - index * 32);
        if (shift >= 0) {
            mask[0] <<= shift;
        } else {
            // field crosses into the next word
            mask[0] = unsignedShiftRight(mask[0], -shift);
            // For bitOffset 28 and bitCount 8, shift is -4. mask[0] becomes 0x0000000F for the low
            // 4 bits of this word. mask[1] becomes 0x0FFFFFFF and is not inverted, so it clears
            // the top 4 bits of the next word.
            mask[1] = unsignedShiftRight(mask[1], -shift);
        }
        mask[0] ^= 0xFFFFFFFF;
        bitBuffer[index] &= mask[0];
        // The next word is always touched, so index + 1 must be a valid slot of bitBuffer.
        bitBuffer[index + 1] &= mask[1];

        // bitwise value with mask (prepare value to bits)
        mask[0] = value;
        // Shifting left puts the low bitCount bits of value at the top and drops any higher bits.
        // With signExtend, a negative value also forces the field's top bit to 1.
        mask[0] <<= 32 - bitCount;

        // add sign
        if (signExtend)
            mask[0] |= value & 0x80000000;

        // write bits to field
        bitBuffer[index] |= unsignedShiftRight(mask[0], bitOffset - index * 32);
        // The shift 64 - within - bitCount equals 32 + shift. It puts the remaining low bits of
        // value at the top of the next word; for the example above that is value << 28.
        if (shift < 0)
            bitBuffer[index + 1] |= value << 64 - (bitOffset - index * 32) - bitCount;
    }

    /**
     * Reads a field laid out as writeBits stores it. Out-of-range requests return 0, which looks
     * the same as a stored zero. With signExtend, the arithmetic shift copies the field's top bit
     * into the upper bits.
     */
    private static final int readBits(int bitOffset, int bitCount, boolean signExtend) {
        // 512-bit buffer
        if (bitOffset >= 512 || bitOffset + bitCount >= 512)
            return 0;
        if (bitCount == 0 || bitCount > 32)
            return 0;

        int index = bitOffset / 32;
        // Joins this word with the next one. For bitOffset 28 and bitCount 8, word 0 is shifted
        // left 28 and word 1 right 4, which leaves the field in the top 8 bits. At a word boundary
        // the second term shifts by 32 and adds nothing.
        int bits = (bitBuffer[index] << bitOffset - index * 32)
                | unsignedShiftRight(bitBuffer[index + 1], 32 - (bitOffset - index * 32));
        // Sign extension.
        if (signExtend)
            return bits >> 32 - bitCount;
        return unsignedShiftRight(bits, 32 - bitCount);
    }

    /**
     * Encodes 62 slots of columnMap with verifyChunk, which also adds a checksum slot and a
     * start-index slot, before buildTable runs.
     */
    private static final void unpackChunk() {
        copyBits(columnMap, bitBuffer, 16, 0);
        verifyChunk(0, 62);
        buildTable(columnMap, 16);
    }

    /**
     * Mode 0 XOR-encodes size slots and appends a checksum and the start index. Any other mode
     * decodes the slots and checks the sum. For size 62, slots 0 to 61 hold data, 62 holds the
     * checksum's low byte and 63 the start index.
     */
    private static final boolean verifyChunk(int mode, int size) {
        decoder.top = 0;

        // init
        if (mode == 0) {
            // The start index is stored in slot size + 1 so that decoding restarts the key
            // sequence at the same place.
            decoder.left = readCode(0, 256);
            setColumnValue(columnMap, size + 1, decoder.left);

            for (decoder.bottom = 0; decoder.bottom < size; decoder.bottom++) {
                // left is masked to 8 bits, so the key walk wraps after 256 entries.
                decoder.right = columnOffsets[decoder.left & 0xFF];
                setColumnValue(columnMap, decoder.bottom,
                        (getColumnValue(columnMap, decoder.bottom) ^ decoder.right));
                // The sum is taken after the XOR here and before it in mode 1, so both modes sum
                // the encoded form. Swapping the order in either loop breaks the check.
                decoder.top += getColumnValue(columnMap, decoder.bottom);
                decoder.left++;
            }

            setColumnValue(columnMap, size, decoder.top & 0xFF);
            return true;
        }
        // collect
        else {
            decoder.left = getColumnValue(columnMap, size + 1);

            for (decoder.bottom = 0; decoder.bottom < size; decoder.bottom++) {
                // Slots are decoded in place even when the checksum then fails.
                decoder.top += getColumnValue(columnMap, decoder.bottom);
                decoder.right = columnOffsets[decoder.left & 0xFF];
                setColumnValue(columnMap, decoder.bottom,
                        (getColumnValue(columnMap, decoder.bottom) ^ decoder.right));
                decoder.left++;
            }

            // Only the low 8 bits of the sum are compared.
            if ((decoder.top & 0xFF) == getColumnValue(columnMap, size))
                return true;
            else
                return false;
        }
    }

    /**
     * Matches >>> for positions 1 to 31. A position of 32 gives 0, whereas Java's >>> 32 returns a
     * unchanged; readBits relies on this at word boundaries.
     */
    private static final int unsignedShiftRight(int a, int position) {
        if (position == 0)
            return a;
        return ((a >> 1) & 0x7FFFFFFF) >> (position - 1);
    }

    /**
     * Does nothing when hudPanel.active is 0. While a track is playing, a new track is dropped if
     * the current track's bankTiles[1] byte is lower than the new track's; an equal or lower value
     * replaces it.
     */
    private final void playTrack(int track) {
        if (hudPanel.active == 0)
            return;

        if ((getByte(bankTiles[1], animFrame) < getByte(bankTiles[1], track))
                && counters2[72] == 1)
            return;

        counters2[72] = 1;
        // Records whether track 0 was started, so resumeTrack restarts it instead of calling
        // nextStep.
        counters2[73] = track == 0 ? 1 : 0;

        animFrame = track;
        loadBank(bankIndex[track]);
        // The tempo is the bankTiles[0] byte times 100; for example, 12 gives 1200.
        setTempo(getByte(bankTiles[0], track) * 100, 0);
    }

    private final void resumeTrack() {
        // The playing flag is cleared first so that playTrack's priority check cannot drop the
        // restart.
        counters2[72] = 0;
        if (counters2[73] == 1) {
            playTrack(animFrame);
        } else {
            nextStep();
        }
    }

    private final void resetGame() {
        counters2[72] = 0;
        animFrame = 0;
        checkReady();
        nextStep();
    }

    private final void updateScreenMode() {
        switch (gameMode) {
        case 100: {
            // While flags2[7] is set, the mode 100 step is skipped, but the frame is still redrawn
            // and finished below.
            if (flags2[7] != 0)
                break;

            if (levelType == 10) {
                for (loopIndex = 0; loopIndex < unitCount; loopIndex++) {
                    if (sprites[loopIndex].countdown > 0) {
                        if (--sprites[loopIndex].countdown == 0) {
                            triggerSprite(loopIndex, 0, 0, 0);
                            if (loopIndex == 0) {
                                delayTimer = counters2[43];
                                counters2[60] = 0;
                                flags2[12] = 1;
                            }
                        }
                    }
                }
            }

            if (delayTimer <= 0) {
                if (levelType == 10) {
                    // This guard makes the switch to type 7 happen only once, although delayTimer
                    // may stay at or below zero on later frames.
                    if (unitType[0] != 7) {
                        unitType[0] = 7;
                        flags2[12] = 0;
                        counters2[48] = counters2[49] = 0;
                        sprites[0].countdown = 10;
                        counters2[60] = 4;
                        counters2[61] = activeUnit;
                        counters2[62] = centerX;
                        counters2[63] = screenHeight - 20;
                    }
                } else {
                    handleCommand(107);
                }
            }

            if ((levelType == 10) && bonusPoints <= 0)
                handleCommand(107);

            flags2[9]--;
            // handleCommand above can change gameMode, so the game update runs only if mode 100 is
            // still active.
            if (gameMode == 100)
                updateGame();
            break;
        }
        case 103: {
            fadeLevel += 3;
            // Rising in steps of 3, a fade that starts at 0 reaches the cap after 85 frames.
            if (fadeLevel > 255)
                fadeLevel = 255;
            break;
        }
        case 101:
        case 102: {
            handleCommand(100);
            clearFrame();
            break;
        }
        case 105: {
            refreshDisplay();
            // Returns before finishFrame, unlike the other modes.
            return;
        }
        case 107: {
            // Falls through, so the 107 branch below runs in this same frame with stepCounter
            // already at 0.
            stepCounter = 0;
        }
        case 108: {
            refreshDisplay();

            if (stepCounter == 0) {
                if (gameMode == 107) {
                    if (levelType == 10) {
                        counters2[85] = 1;
                        changeState(18);
                        return;
                    }

                    gameMode = 108;
                    stepCounter = 3;

                    flags2[7] = 0;
                    beginScroll();
                    preloadGame();
                    loadGameOverScreen();
                    endScroll();
                } else if (gameMode == 108) {
                    gameMode = 109;
                    stepCounter = 10;
                }
            } else {
                stepCounter--;
            }
            break;
        }
        case 109: {
            if (stepCounter == 10) {
                // Counts up toward counters2[78] in steps of one sixth plus one, so starting from
                // 0 it takes at most 6 frames. With 60 the step is 11, and the value is clamped on
                // the sixth step.
                counters2[79] += counters2[78] / 6 + 1;
                if (counters2[79] >= counters2[78]) {
                    counters2[79] = counters2[78];
                    stepCounter = 5;
                    velocityY = velocityX = 7;
                }
            } else if (stepCounter == 5) {
                // Integer division truncates toward zero, so 7 becomes -4, then 2, -1 and 0, and
                // the bounce always stops.
                if (velocityX != 0)
                    velocityX = (-velocityX * 2) / 3;
                if (velocityY != 0)
                    velocityY = (-velocityY * 2) / 3;
                if (velocityX != 0 || velocityY != 0)
                    break;
                stepCounter = 0;
                if (counters2[16] == 1)
                    playTrack(18);
                else
                    playTrack(19);
            }
            break;
        }
        }

        refreshDisplay();
        finishFrame();
    }

    private final void handleInput() {
        // map soft keys to the back key
        switch (drawHeaderPanel) {
        // Soft key 171 acts as back unless levelType is 4. Key 172 acts as back only in mode 106
        // or when levelType2 is 0.
        case 171:
            if (levelType != 4) {
                drawHeaderPanel = 13;
                currentIndex = 13;
            }
            break;
        case 172:
            if (gameMode == 106 || levelType2 == 0) {
                drawHeaderPanel = 13;
                currentIndex = 13;
            }
            break;
        }
        // process
        switch (gameMode) {
        case 100:
        case 101:
        case 102: {
            counters2[64] = 1;

            if (unitType[0] == 1)
                flags2[12] = 1;

            // In levelType 12 the back key reaches updateTurnState only while counters2[58] is 0
            // or 1.
            if ((levelType == 12)
                    && (drawHeaderPanel != 13 || (counters2[58] == 1)
                    || (counters2[58] == 0))) {
                updateTurnState();
            } else if ((levelType == 4) && (drawHeaderPanel != 13)) {
                openDialog();
            } else if (drawHeaderPanel == 13) {
                // While counters2[53] is running, back cancels it instead of leaving the level.
                if (counters2[53] > 0) {
                    actorHealth[2] = 0;
                    counters2[53] = 0;
                    flashTimer = -1;
                    counters2[21] = 0;
                } else if (drawHeaderPanel == 13) {
                    if (levelType == 4) {
                        beginScroll();
                        loadMenuAssets();
                        endScroll();
                        changeState(4);
                    } else {
                        counters[2] = 0;
                        currentScreen.head = 19;
                        handleCommand(105);
                    }
                }
            } else if ((flags2[12] == 0) && (actionType[0] >= 27) && (actionType[0] <= 30)
                    && (actorContact[0] > -1)) {
                // With facing 0 or 1, this matches key 17 with facing 0 or key 16 with facing 1,
                // that is, the key pointing away from the facing.
                if (((drawHeaderPanel - 16) + unitFacing[0]) == 1) {
                    flags2[12] = 1;
                    setUnitState(0, 26);
                } else if (drawHeaderPanel == 18) {
                    flags2[12] = 1;
                    unitFacing[0] ^= 1;
                    setUnitState(0, 24);
                }
            } else {
                counters2[83] = 1;
            }
            break;
        }
        case 103: {
            // Key 20 is taken only once fadeLevel has passed 3.
            if (drawHeaderPanel != 20 || fadeLevel <= 3)
                break;
            beginScroll();
            loadGameStage();
            endScroll();
            initLevel();
            break;
        }
        case 105: {
            switch (currentIndex) {
            case 5:
            case 20: {
                switch (counters[2]) {
                case 0:
                    handleCommand(100);
                    break;
                case 1:
                    initLevel();
                    break;
                case 2:
                    beginScroll();
                    loadMenuAssets();
                    endScroll();
                    counters[1] = 0;
                    changeState(5);
                    break;
                case 3:
                    beginScroll();
                    loadMenuAssets();
                    endScroll();
                    changeState(7);
                    break;
                case 4:
                    pushValue(state);
                    changeState(21);
                    break;
                }
                break;
            }
            case 8:
            case 19: {
                counters[2]++;
                // Item 1 is skipped in both directions when levelType is 10. The index wraps
                // between 0 and 4.
                if (levelType == 10 && counters[2] == 1)
                    counters[2]++;
                if (counters[2] > 4)
                    counters[2] = 0;
                refreshDisplay();
                break;
            }
            case 2:
            case 18: {
                counters[2]--;
                if (levelType == 10 && counters[2] == 1)
                    counters[2]--;
                if (counters[2] < 0)
                    counters[2] = 4;
                refreshDisplay();
                break;
            }
            case 13:
                handleCommand(100);
                break;
            }
            break;
        }
        case 106: {
            iconId = 0;
            switch (drawHeaderPanel) {
            case 2:
            case 18: {
                // counters2[74] is a row from 0 to 3 and wraps at both ends.
                counters2[74]--;
                if (counters2[74] < 0)
                    counters2[74] = 3;
                playTrack(17);
                break;
            }
            case 8:
            case 19: {
                counters2[74] = ++counters2[74] % 4;
                playTrack(17);
                break;
            }
            case 6:
            case 17: {
                // The column runs from 0 to 7 and carries into the row, so all 32 cells are walked
                // in order.
                counters2[75] = ++counters2[75] % 8;
                if (counters2[75] == 0)
                    counters2[74] = ++counters2[74] % 4;
                playTrack(17);
                break;
            }
            case 4:
            case 16: {
                counters2[75]--;
                if (counters2[75] < 0) {
                    counters2[75] = 7;
                    counters2[74]--;
                    if (counters2[74] < 0)
                        counters2[74] = 3;
                }
                playTrack(17);
                break;
            }
            case 20:
            case 171: {
                // The cell number is row * 8 + column, from 0 to 31. Cells below 16 use bits of
                // flags2[0] and the rest use flags2[1]; row 2, column 3 is cell 19, which is bit 3
                // of flags2[1].
                tempValue = counters2[74] * 8 + counters2[75];
                if (tempValue < 16)
                    bitValue = flags2[0];
                else {
                    bitValue = flags2[1];
                    tempValue -= 16;
                }

                bitValue >>= tempValue;
                bitValue &= 1;

                // Only cells whose bit is 1 are stored in flags2[5] and saved.
                if (bitValue == 1) {
                    flags2[5] = counters2[74] * 8 + counters2[75];

                    saveProgress();
                }
                // There is no break, so a selection falls through into the close branch and
                // returns to mode 100.
                playTrack(16);
            }
            case 13:
            case 172:
                beginScroll();
                setScrollOffset(50);
                resetLoop();
                setScrollOffset(100);
                endScroll();

                levelType2 = 0;
                actorHealth[2] = 0;
                unitType[0] = 7;
                counters2[53] = 0;
                flashTimer = -1;

                handleCommand(100);
                return;
            }
            refreshDisplay();
            break;
        }
        case 107:
        case 108:
        case 109: {
            handleScreenKey();
            break;
        }
        }
    }

    private final void updateTurnState() {
        // Reset so that the block after the switch reacts only to a phase read during this call.
        cachedOffsets[22] = -1;
        switch (counters2[58]) {
        case 3: {
            if (counters2[66] == 10) {
                if ((drawHeaderPanel == 20) && (actionType[0] == 0)) {
                    setUnitState(0, 4);
                    break;
                }
                if ((drawHeaderPanel == 18) && (actionType[0] == 4))
                    setUnitState(0, 11);
            }
            break;
        }
        case 2: {
            if ((drawHeaderPanel == 20) && (actionType[0] == 0)) {
                counters2[47] = 1;
                setUnitState(0, 4);
            }
            break;
        }
        case 1: {
            if (drawHeaderPanel == 20 || drawHeaderPanel == 19) {
                // The limit is indirect: counters2[54] selects the counters2 slot that holds it.
                if (flashTimer >= counters2[counters2[54]] && counters2[55] == 1) {
                    actorHealth[1] = 0;
                    counters2[53] = 0;
                    flashTimer = -1;
                    // The next phase comes from the bitmapData[46] byte sequence, stepped forward
                    // by counters2[59].
                    counters2[58] = cachedOffsets[22] = getByte(bitmapData[46], ++counters2[59]);
                    if (counters2[58] == 5) {
                        levelType = 8;
                        setupLevel();
                        // Entering phase 5 also switches to levelType 8 and doubles counters2[43]
                        // before delayTimer is reloaded from it.
                        counters2[43] *= 2;
                        delayTimer = counters2[43];
                        counters2[66] = 0;
                        counters2[22] = 10;
                    }
                } else if (counters2[55] == 1) {
                    flashTimer++;
                    actorHealth[1] = 1;
                }
            }
            break;
        }
        case 0: {
            if ((currentIndex == 1) || (currentIndex == 2)) {
                // currentIndex 1 passes 0 and currentIndex 2 passes -1.
                counters[8] = pickResult(1 - currentIndex);
                drawHeaderPanel = 20;
            } else if (currentIndex == 13) {
                counters[8] = 1;
                drawHeaderPanel = 20;
            }

            // Keys 16 and 17 toggle counters[8] between 0 and 1.
            if ((drawHeaderPanel == 16) || (drawHeaderPanel == 17))
                counters[8] ^= 1;

            if (drawHeaderPanel == 20) {
                actorHealth[1] = 2;
                counters2[53] = 0;
                flashTimer = -1;

                if (counters[8] == 0) {
                    counters2[58] = cachedOffsets[22] = getByte(bitmapData[46], ++counters2[59]);
                } else {
                    levelType = 8;
                    setupLevel();
                    // Returns before the phase block below; cachedOffsets[22] is still -1 at this
                    // point.
                    return;
                }
            }
            break;
        }
        case 4: {
            // counters2[49] makes key 11 start track 20 only once.
            if ((drawHeaderPanel == 11) && counters2[49] != 1) {
                counters2[49] = 1;
                flags2[7] = 8;
                playTrack(20);
            }
            break;
        }
        }

        if (cachedOffsets[22] == 1) {
            counters2[57]++;
            counters2[52] = 1;
            cachedOffsets[19] = 1;

            markVisited();
        } else if (cachedOffsets[22] == 3) {
            counters2[67] = 0;
            counters2[66] = 10;
        } else if (cachedOffsets[22] == 4) {
            counters2[48] = 100;
        }
    }

    private final void updateLevelSelect() {
        switch (drawHeaderPanel) {
        case 7: {
            return;
        }
        // Key 1 is ignored in levelType 5. Otherwise it falls through to case 3, which sets facing
        // 0 for key 1 and 1 for key 3, and both continue into case 18, which therefore sees key 1,
        // 3 or 18.
        case 1:
            if (levelType == 5)
                return;
        case 3: {
            unitFacing[0] = drawHeaderPanel == 1 ? 0 : 1;
        }
        case 18: {
            if ((actionType[0] == 4 || actionType[0] == 6) && drawHeaderPanel == 18) {
                setUnitState(0, 11);
                flags2[6] = 10;
            } else {
                if ((drawHeaderPanel != 18) && (actionType[0] != 2))
                    actorVel[0] = 2;
                else if (!((actionType[0] == 1) || (actionType[0] == 11)
                        || ((actionType[0] == 15) && (actorContact[0] == -1)))) {
                    if (actionType[0] == 2)
                        actorVel[0] = 5;
                    else if (!((actionType[0] == 23) || (actionType[0] == 24)))
                        actorVel[0] = 4;
                } else
                    actorVel[0] = 2;

                // flags2[11] is increased on every call, so this runs only for the first two calls
                // until other code resets it.
                if (flags2[11]++ < 2) {
                    tempValue = -1;

                    if ((actorContact[0] > -1) || (actionType[0] == 2))
                        tempValue = 23;

                    if ((actionType[0] == 23) || (actionType[0] == 11)
                            || ((actionType[0] == 15) && (actorContact[0] == -1)))
                        tempValue = 24;
                    else
                        flags2[6] = 10;

                    if (tempValue > 0) {
                        setUnitState(0, tempValue);
                        velocityY = 0;
                    }
                }
            }
            break;
        }
        case 19: {
            if (actorContact[0] == -1 && actionType[0] != 15) {
                if (actionType[0] != 17) {
                    tempValue = 13;
                    velocityY = -10;
                } else
                    return;
            } else if ((actionType[0] == 4) || (actionType[0] == 6))
                tempValue = 15;
            else if ((actionType[0] == 1) || (actionType[0] == 2))
                tempValue = 0;
            else if (actionType[0] == 15) {
                if (actorContact[0] == -1) {
                    tempValue = 13;
                    velocityY = -10;
                } else
                    tempValue = 17;
            } else if ((actorAttrs[0] & 4) == 4) {
                tempValue = 19;
            } else
                return;

            // In levelType 5, key 19 never sets state 0.
            if (levelType == 5 && tempValue == 0)
                return;

            setUnitState(0, tempValue);
            break;
        }
        case 17:
        case 16:
            // Keys 16 and 17 map to facing 0 and 1 through drawHeaderPanel - 16. levelType 5
            // blocks key 16.
            if (levelType == 5 && (drawHeaderPanel == 16))
                return;
            if ((actionType[0] == 6) && ((unitFacing[0]) == (drawHeaderPanel - 16))) {
                setUnitState(0, 9);
                return;
            } else if ((flags2[10] == ((0 + drawHeaderPanel) - 16))
                    && !((actionType[0] == 19) || (actionType[0] == 21))) {
                if ((flags2[6] > 0) && counters2[69] > 0) {
                    setUnitState(0, 3);
                    counters2[69] = 0;
                } else
                    counters2[69] = 3;

                actorVel[0] = 5;
                return;
            } else if ((actionType[0] == 3) || (actionType[0] == 19) || (actionType[0] == 23)
                    || (actionType[0] == 24)) {
                flags2[10] = ((0 + drawHeaderPanel) - 16);
                // This arms counters2[69] to 3. A repeat press toward flags2[10] while it is above
                // 0 gives state 3 if flags2[6] is positive. A repeat in the facing direction from
                // state 1 gives state 2.
                counters2[69] = 3;

                actorVel[0] = (unitFacing[0] == flags2[10] ? 5 : 2);
                unitFacing[0] = (drawHeaderPanel - 16);
                return;
            } else if ((unitFacing[0] == (drawHeaderPanel - 16)) && (actionType[0] == 1)
                    && (counters2[69] > 0)) {
                tempValue = 2;
                counters2[69] = 0;
            } else if ((actionType[0] == 1) && ((unitFacing[0]) == (drawHeaderPanel - 16))
                    && actorTimer[0] <= 8) {
                // Each press adds 4 while actorTimer is 8 or less, so it reaches at most 12.
                actorTimer[0] += 4;
                counters2[69] = 3;
                return;
            } else if ((actionType[0] == 11)
                    || ((actionType[0] == 15) && (actorContact[0] == -1))) {
                tempValue = 3;
            } else {
                unitFacing[0] = (drawHeaderPanel - 16);
                counters2[69] = 3;
                tempValue = 1;
                actorVel[0] = 2;
            }
            unitFacing[0] = (drawHeaderPanel - 16);
            setUnitState(0, tempValue);
            break;
        case 9:
            return;
        case 11:
            if (unitType[0] == 0 && counters2[48] == 100) {
                counters2[49] = 1;
                flags2[7] = 8;

                playTrack(20);
            }

            break;
        case 20:
            if (actionType[0] == 25) {
                // The state 9 switch happens only when actorTimer is 2 or less and flags2[15] is
                // 1.
                if (actorTimer[0] > 2)
                    flags2[15] = 0;
                else if (flags2[15] == 1) {
                    setUnitState(0, 9);
                    actorTimer[0] = 4;
                    queueEvent(0, 11);
                    velocityY = -10;
                }
                return;
            } else if ((actionType[0] == 8) || ((actionType[0] == 15 || actionType[0] == 17)
                    && actorTimer[0] > 1))
                return;
            if (actorContact[0] == -1) {
                if (actionType[0] == 17)
                    return;
                // With actorContact at -1, state 15 becomes 17 and any other state becomes 15.
                tempValue = (actionType[0] == 15 ? 17 : 15);
            } else if (actionType[0] == 4)
                tempValue = 6;
            else if (actionType[0] == 6) {
                if ((unitType[0] == 1))
                    return;
                tempValue = 8;
            } else
                tempValue = 4;

            setUnitState(0, tempValue);
            break;
        }
    }

}
