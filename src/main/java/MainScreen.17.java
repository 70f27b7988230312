import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

// Game canvas: packed bit-field routines, column data decoding and the update
// steps for game modes, turns and level selection.
public final class MainScreen extends Canvas implements Runnable {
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
     * languageCodes and languageNames are parallel arrays; "en" and "us" both show as English.
     */
    private static String[] languageCodes = {"en", "de", "es", "it", "fr", "us"};
    private static String[] languageNames = {"English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais", "English"};
    public static int modeTitle;
    public static int modePlay;
    private static Thread thread;
    private static long[] timerStart;
    private static long[] timerLength;
    private static boolean[] timerRunning;
    private static int[] keyBuffer;
    private static StreamConnection connection;
    private static int netState;
    private static Graphics bufferGraphics;
    private static InputStream imageStream;
    private static int fontHeight;
    private static byte[][] charTable;
    private static int[] charWidths;
    private static int menuIndex;
    private static int menuCount;
    private static Particle[] particles;
    private static int score;
    private static int lives;
    private static Clock clock;
    private static int clockValue;
    private static int[] digits;
    private static int combo;
    private static int maxCombo;
    private static Animation animation;
    private static int[] animFrames;
    private static int[] rowValues;
    private static int[] columnValues;
    private static Keypad keypad;
    private static int[] mixTable;
    private static int stageY;
    private static int stageWidth;
    private static byte[][] levelLayouts;
    private static int cursorY;
    private static int cursorFrame;
    private static int dropX;
    private static int dropY;
    private static int matchCount;
    private static int chainCount;
    private static int fallSpeed;
    private static int fallTimer;
    private static int spawnTimer;
    private static int spawnDelay;
    private static int hintTimer;
    private static int hintIndex;
    private static int shakeTimer;
    private static int shakeAmount;
    private static int scrollX;
    private static int scrollY;
    private static int gridTop;
    private static int itemIndex;
    private static int bonusTimer;
    private static int starCount;
    private static int stageTotal;
    private static int[] itemStates;
    private static int[] unlockStates;
    private static int[] descriptionSeen;
    private static int[] objX;
    private static int[] objY;
    private static int[] objDestX;
    private static int[] objTimer;
    private static int[] objFrame;
    private static int[] objFlags;
    private static int[] objTarget;
    private static int[] objWidth;
    private static int[] objLayer;
    private static int[] objLife;
    private static byte[][] mapTable;

    /**
     * Writes the low bitCount bits of value into the 512-bit rowValues at bitOffset, clearing the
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
        rowValues[index] &= mask[0];
        // The next word is always touched, so index + 1 must be a valid slot of rowValues.
        rowValues[index + 1] &= mask[1];

        // bitwise value with mask (prepare value to bits)
        mask[0] = value;
        // Shifting left puts the low bitCount bits of value at the top and drops any higher bits.
        // With signExtend, a negative value also forces the field's top bit to 1.
        mask[0] <<= 32 - bitCount;

        // add sign
        if (signExtend)
            mask[0] |= value & 0x80000000;

        // write bits to field
        rowValues[index] |= unsignedShiftRight(mask[0], bitOffset - index * 32);
        // The shift 64 - within - bitCount equals 32 + shift. It puts the remaining low bits of
        // value at the top of the next word; for the example above that is value << 28.
        if (shift < 0)
            rowValues[index + 1] |= value << 64 - (bitOffset - index * 32) - bitCount;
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
        int bits = (rowValues[index] << bitOffset - index * 32)
                | unsignedShiftRight(rowValues[index + 1], 32 - (bitOffset - index * 32));
        // Sign extension.
        if (signExtend)
            return bits >> 32 - bitCount;
        return unsignedShiftRight(bits, 32 - bitCount);
    }

    /**
     * Encodes 62 slots of columnValues with verifyChunk, which also adds a checksum slot and a
     * start-index slot, before sendValues runs.
     */
    private static final void unpackChunk() {
        applyOpArray(columnValues, rowValues, 16, 0);
        verifyChunk(0, 62);
        sendValues(columnValues, 16);
    }

    /**
     * Mode 0 XOR-encodes size slots and appends a checksum and the start index. Any other mode
     * decodes the slots and checks the sum. For size 62, slots 0 to 61 hold data, 62 holds the
     * checksum's low byte and 63 the start index.
     */
    private static final boolean verifyChunk(int mode, int size) {
        keypad.top = 0;

        // init
        if (mode == 0) {
            // The start index is stored in slot size + 1 so that decoding restarts the key
            // sequence at the same place.
            keypad.left = randomInRange(0, 256);
            setIntByte(columnValues, size + 1, keypad.left);

            for (keypad.bottom = 0; keypad.bottom < size; keypad.bottom++) {
                // left is masked to 8 bits, so the key walk wraps after 256 entries.
                keypad.right = mixTable[keypad.left & 0xFF];
                setIntByte(columnValues, keypad.bottom,
                        (getIntByte(columnValues, keypad.bottom) ^ keypad.right));
                // The sum is taken after the XOR here and before it in mode 1, so both modes sum
                // the encoded form. Swapping the order in either loop breaks the check.
                keypad.top += getIntByte(columnValues, keypad.bottom);
                keypad.left++;
            }

            setIntByte(columnValues, size, keypad.top & 0xFF);
            return true;
        }
        // collect
        else {
            keypad.left = getIntByte(columnValues, size + 1);

            for (keypad.bottom = 0; keypad.bottom < size; keypad.bottom++) {
                // Slots are decoded in place even when the checksum then fails.
                keypad.top += getIntByte(columnValues, keypad.bottom);
                keypad.right = mixTable[keypad.left & 0xFF];
                setIntByte(columnValues, keypad.bottom,
                        (getIntByte(columnValues, keypad.bottom) ^ keypad.right));
                keypad.left++;
            }

            // Only the low 8 bits of the sum are compared.
            if ((keypad.top & 0xFF) == getIntByte(columnValues, size))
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
     * Does nothing when animation.active is 0. While a track is playing, a new track is dropped if
     * the current track's charTable[1] byte is lower than the new track's; an equal or lower value
     * replaces it.
     */
    private final void playTrack(int track) {
        if (animation.enabled == 0)
            return;

        if ((getUnsignedByte(charTable[1], fontHeight) < getUnsignedByte(charTable[1], track))
                && descriptionSeen[72] == 1)
            return;

        descriptionSeen[72] = 1;
        // Records whether track 0 was started, so resumeTrack restarts it instead of calling
        // stopSound.
        descriptionSeen[73] = track == 0 ? 1 : 0;

        fontHeight = track;
        playSoundOnce(charWidths[track]);
        // The tempo is the charTable[0] byte times 100; for example, 12 gives 1200.
        startTimerB(getUnsignedByte(charTable[0], track) * 100, 0);
    }

    private final void resumeTrack() {
        // The playing flag is cleared first so that playTrack's priority check cannot drop the
        // restart.
        descriptionSeen[72] = 0;
        if (descriptionSeen[73] == 1) {
            playTrack(fontHeight);
        } else {
            stopSound();
        }
    }

    private final void resetGame() {
        descriptionSeen[72] = 0;
        fontHeight = 0;
        clearTimerB();
        stopSound();
    }

    private final void updateScreenMode() {
        switch (maxCombo) {
        case 100: {
            // While itemStates[7] is set, the mode 100 step is skipped, but the frame is still redrawn
            // and finished below.
            if (itemStates[7] != 0)
                break;

            if (cursorY == 10) {
                for (score = 0; score < gridTop; score++) {
                    if (particles[score].countdown > 0) {
                        if (--particles[score].countdown == 0) {
                            setUnitSlot(score, 0, 0, 0);
                            if (score == 0) {
                                chainCount = descriptionSeen[43];
                                descriptionSeen[60] = 0;
                                itemStates[12] = 1;
                            }
                        }
                    }
                }
            }

            if (chainCount <= 0) {
                if (cursorY == 10) {
                    // This guard makes the switch to type 7 happen only once, although chainCount
                    // may stay at or below zero on later frames.
                    if (objX[0] != 7) {
                        objX[0] = 7;
                        itemStates[12] = 0;
                        descriptionSeen[48] = descriptionSeen[49] = 0;
                        particles[0].countdown = 10;
                        descriptionSeen[60] = 4;
                        descriptionSeen[61] = stageTotal;
                        descriptionSeen[62] = hintTimer;
                        descriptionSeen[63] = stageY - 20;
                    }
                } else {
                    handleCommand(107);
                }
            }

            if ((cursorY == 10) && dropX <= 0)
                handleCommand(107);

            itemStates[9]--;
            // handleCommand above can change maxCombo, so the game update runs only if mode 100 is
            // still active.
            if (maxCombo == 100)
                updateGame();
            break;
        }
        case 103: {
            clockValue += 3;
            // Rising in steps of 3, a fade that starts at 0 reaches the cap after 85 frames.
            if (clockValue > 255)
                clockValue = 255;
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
            // Falls through, so the 107 branch below runs in this same frame with matchCount
            // already at 0.
            matchCount = 0;
        }
        case 108: {
            refreshDisplay();

            if (matchCount == 0) {
                if (maxCombo == 107) {
                    if (cursorY == 10) {
                        descriptionSeen[85] = 1;
                        changeState(18);
                        return;
                    }

                    maxCombo = 108;
                    matchCount = 3;

                    itemStates[7] = 0;
                    beginScroll();
                    preloadGame();
                    loadGameOverScreen();
                    endScroll();
                } else if (maxCombo == 108) {
                    maxCombo = 109;
                    matchCount = 10;
                }
            } else {
                matchCount--;
            }
            break;
        }
        case 109: {
            if (matchCount == 10) {
                // Counts up toward descriptionSeen[78] in steps of one sixth plus one, so starting from
                // 0 it takes at most 6 frames. With 60 the step is 11, and the value is clamped on
                // the sixth step.
                descriptionSeen[79] += descriptionSeen[78] / 6 + 1;
                if (descriptionSeen[79] >= descriptionSeen[78]) {
                    descriptionSeen[79] = descriptionSeen[78];
                    matchCount = 5;
                    scrollY = scrollX = 7;
                }
            } else if (matchCount == 5) {
                // Integer division truncates toward zero, so 7 becomes -4, then 2, -1 and 0, and
                // the bounce always stops.
                if (scrollX != 0)
                    scrollX = (-scrollX * 2) / 3;
                if (scrollY != 0)
                    scrollY = (-scrollY * 2) / 3;
                if (scrollX != 0 || scrollY != 0)
                    break;
                matchCount = 0;
                if (descriptionSeen[16] == 1)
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
        switch (shakeAmount) {
        // Soft key 171 acts as back unless cursorY is 4. Key 172 acts as back only in mode 106
        // or when cursorFrame is 0.
        case 171:
            if (cursorY != 4) {
                shakeAmount = 13;
                netState = 13;
            }
            break;
        case 172:
            if (maxCombo == 106 || cursorFrame == 0) {
                shakeAmount = 13;
                netState = 13;
            }
            break;
        }
        // process
        switch (maxCombo) {
        case 100:
        case 101:
        case 102: {
            descriptionSeen[64] = 1;

            if (objX[0] == 1)
                itemStates[12] = 1;

            // In cursorY 12 the back key reaches updateTurnState only while descriptionSeen[58] is 0
            // or 1.
            if ((cursorY == 12)
                    && (shakeAmount != 13 || (descriptionSeen[58] == 1)
                    || (descriptionSeen[58] == 0))) {
                updateTurnState();
            } else if ((cursorY == 4) && (shakeAmount != 13)) {
                updateStepState();
            } else if (shakeAmount == 13) {
                // While descriptionSeen[53] is running, back cancels it instead of leaving the level.
                if (descriptionSeen[53] > 0) {
                    objLife[2] = 0;
                    descriptionSeen[53] = 0;
                    fallSpeed = -1;
                    descriptionSeen[21] = 0;
                } else if (shakeAmount == 13) {
                    if (cursorY == 4) {
                        beginScroll();
                        loadMenuAssets();
                        endScroll();
                        changeState(4);
                    } else {
                        animFrames[2] = 0;
                        clock.head = 19;
                        handleCommand(105);
                    }
                }
            } else if ((itemStates[12] == 0) && (objTimer[0] >= 27) && (objTimer[0] <= 30)
                    && (objWidth[0] > -1)) {
                // With facing 0 or 1, this matches key 17 with facing 0 or key 16 with facing 1,
                // that is, the key pointing away from the facing.
                if (((shakeAmount - 16) + objTarget[0]) == 1) {
                    itemStates[12] = 1;
                    setUnitState(0, 26);
                } else if (shakeAmount == 18) {
                    itemStates[12] = 1;
                    objTarget[0] ^= 1;
                    setUnitState(0, 24);
                }
            } else {
                descriptionSeen[83] = 1;
            }
            break;
        }
        case 103: {
            // Key 20 is taken only once clockValue has passed 3.
            if (shakeAmount != 20 || clockValue <= 3)
                break;
            beginScroll();
            loadGameStage();
            endScroll();
            initLevel();
            break;
        }
        case 105: {
            switch (netState) {
            case 5:
            case 20: {
                switch (animFrames[2]) {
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
                    animFrames[1] = 0;
                    changeState(5);
                    break;
                case 3:
                    beginScroll();
                    loadMenuAssets();
                    endScroll();
                    changeState(7);
                    break;
                case 4:
                    pushValue(combo);
                    changeState(21);
                    break;
                }
                break;
            }
            case 8:
            case 19: {
                animFrames[2]++;
                // Item 1 is skipped in both directions when cursorY is 10. The index wraps
                // between 0 and 4.
                if (cursorY == 10 && animFrames[2] == 1)
                    animFrames[2]++;
                if (animFrames[2] > 4)
                    animFrames[2] = 0;
                refreshDisplay();
                break;
            }
            case 2:
            case 18: {
                animFrames[2]--;
                if (cursorY == 10 && animFrames[2] == 1)
                    animFrames[2]--;
                if (animFrames[2] < 0)
                    animFrames[2] = 4;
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
            starCount = 0;
            switch (shakeAmount) {
            case 2:
            case 18: {
                // descriptionSeen[74] is a row from 0 to 3 and wraps at both ends.
                descriptionSeen[74]--;
                if (descriptionSeen[74] < 0)
                    descriptionSeen[74] = 3;
                playTrack(17);
                break;
            }
            case 8:
            case 19: {
                descriptionSeen[74] = ++descriptionSeen[74] % 4;
                playTrack(17);
                break;
            }
            case 6:
            case 17: {
                // The column runs from 0 to 7 and carries into the row, so all 32 cells are walked
                // in order.
                descriptionSeen[75] = ++descriptionSeen[75] % 8;
                if (descriptionSeen[75] == 0)
                    descriptionSeen[74] = ++descriptionSeen[74] % 4;
                playTrack(17);
                break;
            }
            case 4:
            case 16: {
                descriptionSeen[75]--;
                if (descriptionSeen[75] < 0) {
                    descriptionSeen[75] = 7;
                    descriptionSeen[74]--;
                    if (descriptionSeen[74] < 0)
                        descriptionSeen[74] = 3;
                }
                playTrack(17);
                break;
            }
            case 20:
            case 171: {
                // The cell number is row * 8 + column, from 0 to 31. Cells below 16 use bits of
                // itemStates[0] and the rest use itemStates[1]; row 2, column 3 is cell 19, which is bit 3
                // of itemStates[1].
                itemIndex = descriptionSeen[74] * 8 + descriptionSeen[75];
                if (itemIndex < 16)
                    bonusTimer = itemStates[0];
                else {
                    bonusTimer = itemStates[1];
                    itemIndex -= 16;
                }

                bonusTimer >>= itemIndex;
                bonusTimer &= 1;

                // Only cells whose bit is 1 are stored in itemStates[5] and saved.
                if (bonusTimer == 1) {
                    itemStates[5] = descriptionSeen[74] * 8 + descriptionSeen[75];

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
                loadDressingFrame();
                setScrollOffset(100);
                endScroll();

                cursorFrame = 0;
                objLife[2] = 0;
                objX[0] = 7;
                descriptionSeen[53] = 0;
                fallSpeed = -1;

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
        unlockStates[22] = -1;
        switch (descriptionSeen[58]) {
        case 3: {
            if (descriptionSeen[66] == 10) {
                if ((shakeAmount == 20) && (objTimer[0] == 0)) {
                    setUnitState(0, 4);
                    break;
                }
                if ((shakeAmount == 18) && (objTimer[0] == 4))
                    setUnitState(0, 11);
            }
            break;
        }
        case 2: {
            if ((shakeAmount == 20) && (objTimer[0] == 0)) {
                descriptionSeen[47] = 1;
                setUnitState(0, 4);
            }
            break;
        }
        case 1: {
            if (shakeAmount == 20 || shakeAmount == 19) {
                // The limit is indirect: descriptionSeen[54] selects the descriptionSeen slot that holds it.
                if (fallSpeed >= descriptionSeen[descriptionSeen[54]] && descriptionSeen[55] == 1) {
                    objLife[1] = 0;
                    descriptionSeen[53] = 0;
                    fallSpeed = -1;
                    // The next phase comes from the mapTable[46] byte sequence, stepped forward
                    // by descriptionSeen[59].
                    descriptionSeen[58] = unlockStates[22] = getUnsignedByte(mapTable[46], ++descriptionSeen[59]);
                    if (descriptionSeen[58] == 5) {
                        cursorY = 8;
                        setupLevel();
                        // Entering phase 5 also switches to cursorY 8 and doubles descriptionSeen[43]
                        // before chainCount is reloaded from it.
                        descriptionSeen[43] *= 2;
                        chainCount = descriptionSeen[43];
                        descriptionSeen[66] = 0;
                        descriptionSeen[22] = 10;
                    }
                } else if (descriptionSeen[55] == 1) {
                    fallSpeed++;
                    objLife[1] = 1;
                }
            }
            break;
        }
        case 0: {
            if ((netState == 1) || (netState == 2)) {
                // netState 1 passes 0 and netState 2 passes -1.
                animFrames[8] = absInt(1 - netState);
                shakeAmount = 20;
            } else if (netState == 13) {
                animFrames[8] = 1;
                shakeAmount = 20;
            }

            // Keys 16 and 17 toggle animFrames[8] between 0 and 1.
            if ((shakeAmount == 16) || (shakeAmount == 17))
                animFrames[8] ^= 1;

            if (shakeAmount == 20) {
                objLife[1] = 2;
                descriptionSeen[53] = 0;
                fallSpeed = -1;

                if (animFrames[8] == 0) {
                    descriptionSeen[58] = unlockStates[22] = getUnsignedByte(mapTable[46], ++descriptionSeen[59]);
                } else {
                    cursorY = 8;
                    setupLevel();
                    // Returns before the phase block below; unlockStates[22] is still -1 at this
                    // point.
                    return;
                }
            }
            break;
        }
        case 4: {
            // descriptionSeen[49] makes key 11 start track 20 only once.
            if ((shakeAmount == 11) && descriptionSeen[49] != 1) {
                descriptionSeen[49] = 1;
                itemStates[7] = 8;
                playTrack(20);
            }
            break;
        }
        }

        if (unlockStates[22] == 1) {
            descriptionSeen[57]++;
            descriptionSeen[52] = 1;
            unlockStates[19] = 1;

            markVisited();
        } else if (unlockStates[22] == 3) {
            descriptionSeen[67] = 0;
            descriptionSeen[66] = 10;
        } else if (unlockStates[22] == 4) {
            descriptionSeen[48] = 100;
        }
    }

    private final void updateLevelSelect() {
        switch (shakeAmount) {
        case 7: {
            return;
        }
        // Key 1 is ignored in cursorY 5. Otherwise it falls through to case 3, which sets facing
        // 0 for key 1 and 1 for key 3, and both continue into case 18, which therefore sees key 1,
        // 3 or 18.
        case 1:
            if (cursorY == 5)
                return;
        case 3: {
            objTarget[0] = shakeAmount == 1 ? 0 : 1;
        }
        case 18: {
            if ((objTimer[0] == 4 || objTimer[0] == 6) && shakeAmount == 18) {
                setUnitState(0, 11);
                itemStates[6] = 10;
            } else {
                if ((shakeAmount != 18) && (objTimer[0] != 2))
                    objFrame[0] = 2;
                else if (!((objTimer[0] == 1) || (objTimer[0] == 11)
                        || ((objTimer[0] == 15) && (objWidth[0] == -1)))) {
                    if (objTimer[0] == 2)
                        objFrame[0] = 5;
                    else if (!((objTimer[0] == 23) || (objTimer[0] == 24)))
                        objFrame[0] = 4;
                } else
                    objFrame[0] = 2;

                // itemStates[11] is increased on every call, so this runs only for the first two calls
                // until other code resets it.
                if (itemStates[11]++ < 2) {
                    itemIndex = -1;

                    if ((objWidth[0] > -1) || (objTimer[0] == 2))
                        itemIndex = 23;

                    if ((objTimer[0] == 23) || (objTimer[0] == 11)
                            || ((objTimer[0] == 15) && (objWidth[0] == -1)))
                        itemIndex = 24;
                    else
                        itemStates[6] = 10;

                    if (itemIndex > 0) {
                        setUnitState(0, itemIndex);
                        scrollY = 0;
                    }
                }
            }
            break;
        }
        case 19: {
            if (objWidth[0] == -1 && objTimer[0] != 15) {
                if (objTimer[0] != 17) {
                    itemIndex = 13;
                    scrollY = -10;
                } else
                    return;
            } else if ((objTimer[0] == 4) || (objTimer[0] == 6))
                itemIndex = 15;
            else if ((objTimer[0] == 1) || (objTimer[0] == 2))
                itemIndex = 0;
            else if (objTimer[0] == 15) {
                if (objWidth[0] == -1) {
                    itemIndex = 13;
                    scrollY = -10;
                } else
                    itemIndex = 17;
            } else if ((objLayer[0] & 4) == 4) {
                itemIndex = 19;
            } else
                return;

            // In cursorY 5, key 19 never sets state 0.
            if (cursorY == 5 && itemIndex == 0)
                return;

            setUnitState(0, itemIndex);
            break;
        }
        case 17:
        case 16:
            // Keys 16 and 17 map to facing 0 and 1 through shakeAmount - 16. cursorY 5
            // blocks key 16.
            if (cursorY == 5 && (shakeAmount == 16))
                return;
            if ((objTimer[0] == 6) && ((objTarget[0]) == (shakeAmount - 16))) {
                setUnitState(0, 9);
                return;
            } else if ((itemStates[10] == ((0 + shakeAmount) - 16))
                    && !((objTimer[0] == 19) || (objTimer[0] == 21))) {
                if ((itemStates[6] > 0) && descriptionSeen[69] > 0) {
                    setUnitState(0, 3);
                    descriptionSeen[69] = 0;
                } else
                    descriptionSeen[69] = 3;

                objFrame[0] = 5;
                return;
            } else if ((objTimer[0] == 3) || (objTimer[0] == 19) || (objTimer[0] == 23)
                    || (objTimer[0] == 24)) {
                itemStates[10] = ((0 + shakeAmount) - 16);
                // This arms descriptionSeen[69] to 3. A repeat press toward itemStates[10] while it is above
                // 0 gives state 3 if itemStates[6] is positive. A repeat in the facing direction from
                // state 1 gives state 2.
                descriptionSeen[69] = 3;

                objFrame[0] = (objTarget[0] == itemStates[10] ? 5 : 2);
                objTarget[0] = (shakeAmount - 16);
                return;
            } else if ((objTarget[0] == (shakeAmount - 16)) && (objTimer[0] == 1)
                    && (descriptionSeen[69] > 0)) {
                itemIndex = 2;
                descriptionSeen[69] = 0;
            } else if ((objTimer[0] == 1) && ((objTarget[0]) == (shakeAmount - 16))
                    && objFlags[0] <= 8) {
                // Each press adds 4 while objFlags is 8 or less, so it reaches at most 12.
                objFlags[0] += 4;
                descriptionSeen[69] = 3;
                return;
            } else if ((objTimer[0] == 11)
                    || ((objTimer[0] == 15) && (objWidth[0] == -1))) {
                itemIndex = 3;
            } else {
                objTarget[0] = (shakeAmount - 16);
                descriptionSeen[69] = 3;
                itemIndex = 1;
                objFrame[0] = 2;
            }
            objTarget[0] = (shakeAmount - 16);
            setUnitState(0, itemIndex);
            break;
        case 9:
            return;
        case 11:
            if (objX[0] == 0 && descriptionSeen[48] == 100) {
                descriptionSeen[49] = 1;
                itemStates[7] = 8;

                playTrack(20);
            }

            break;
        case 20:
            if (objTimer[0] == 25) {
                // The state 9 switch happens only when objFlags is 2 or less and itemStates[15] is
                // 1.
                if (objFlags[0] > 2)
                    itemStates[15] = 0;
                else if (itemStates[15] == 1) {
                    setUnitState(0, 9);
                    objFlags[0] = 4;
                    queueEvent(0, 11);
                    scrollY = -10;
                }
                return;
            } else if ((objTimer[0] == 8) || ((objTimer[0] == 15 || objTimer[0] == 17)
                    && objFlags[0] > 1))
                return;
            if (objWidth[0] == -1) {
                if (objTimer[0] == 17)
                    return;
                // With objWidth at -1, state 15 becomes 17 and any other state becomes 15.
                itemIndex = (objTimer[0] == 15 ? 17 : 15);
            } else if (objTimer[0] == 4)
                itemIndex = 6;
            else if (objTimer[0] == 6) {
                if ((objX[0] == 1))
                    return;
                itemIndex = 8;
            } else
                itemIndex = 4;

            setUnitState(0, itemIndex);
            break;
        }
    }

}
