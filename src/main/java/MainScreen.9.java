import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;

public final class MainScreen extends Canvas implements Runnable {

    public int deviceCode = -21, deviceVariant = -22;
    public int currentSound;
    private static int[] initTable;
    private static DataInputStream input;
    private static byte[][] strings = new byte[212][];
    private static int[] availableLanguages = new int[5];
    private static int selectedLanguage = -10;
    private static byte[] recordBytes = new byte[13];
    public static int modeTitle;

    public static int modePlay;

    public static int modeEnd;

    public static int mode;

    private static Random random;
    private static Thread thread;
    private static boolean[] timerRunning;

    private static Particle[] particles;
    private static int score;
    private static int lives;
    private static int[] digits;
    private static int combo;
    private static int maxCombo;


    private static int[] columnValues;
    private static int stageX;
    private static int stageY;
    private static int stageGoal;
    private static int cursorY;
    private static int cursorFrame;
    private static int dragY;



    private static int dropX;


    private static int dropY;
    private static int targetCount;
    private static int matchCount;
    private static int chainCount;
    private static int spawnDelay;
    private static int hintTimer;
    private static int shakeAmount;
    private static int fadeStep;
    private static int scrollY;
    private static int gridHeight;
    private static int gridLeft;
    private static int gridTop;

    private static int cellSize;
    private static int itemCount;
    private static int itemIndex;
    private static int popupTimer;
    private static int popupIndex;
    private static int bonusTimer;
    private static int bonusValue;
    private static int stageIndex;
    private static int stageTotal;
    private static int[] itemStates;

    private static int[] unlockStates;
    private static int[] descriptionSeen;
    private static int objectCount;
    private static int objectLimit;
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
    private static int[] objWidth;
    private static int[] objHeight;
    private static int[] objLayer;
    private static int[] objColor;
    private static int[] objLife;
    private static int[] trailX;
    private static int[] trailY;
    private static int[] trailLife;
    private static int[] trailType;
    private static int[] popValue;
    private static int[] sparkX;
    private static int[] sparkY;
    private static int[] sparkSpeedX;
    private static int[] sparkSpeedY;
    private static int[] sparkLife;
    private static int[] sparkFrame;
    private static int[] sparkType;
    private static int[] sparkColor;
    private static Layer layer;
    private static byte[][] patternTable;
    private static byte[][] mapTable;
    private static TextBox textBox;
    private static int[] lineWidths;

    private final void updateGame() {
        int start = 0;
        // descriptionSeen[83] is cleared on every call, even when the mode check below returns, so a set
        // flag acts for one frame only.
        if (cursorY != 4 && descriptionSeen[83] == 1 && (itemStates[12] == 1 || shakeAmount == 13 || descriptionSeen[48] == 100 && shakeAmount == 11)) {
            updateLevelSelect();
        }
        descriptionSeen[83] = 0;
        // Only modes 100, 101 and 102 get past this point.
        if (!(maxCombo == 101 || maxCombo == 102)) {
            if (maxCombo != 100) {
                return;
            }
        }
        if (descriptionSeen[69] > 0) {
            descriptionSeen[69]--;
        }
        gridLeft = 0;
        switch (cursorY) {
            case 1:
            case 2:
                if (randomInRange(0, 100) < 8) {
                    // Spawn x is kept within 30 of the player and at least 15 from either stage
                    // edge. With objDestX[0] = 20 and gridHeight 300, the range is 15 to 50.
                    setUnitSlot(-1, 5, randomInRange(maxInt(15, objDestX[0] - 30), minInt(objDestX[0] + 30, gridHeight - 15)), -spawnDelay - 225);
                }
                if (cursorY == 2) {
                    // In level type 2 the camera terms cancel. The scroll is nonzero only once
                    // objDestY[0] is at or below -descriptionSeen[24] - 144, and then it is zero or
                    // negative. Level type 1 uses the opposite test, so its scroll is zero or
                    // positive and is halved. For example, descriptionSeen[24] = 0 and objDestY[0] = -100
                    // give 44 >> 1 = 22.
                    popupTimer = (fadeStep + objDestY[0] <= (fadeStep - descriptionSeen[24]) + -144 ? objDestY[0] + descriptionSeen[24] + 144 : 0);
                    itemCount += absInt(popupTimer);
                } else {
                    popupTimer = ((fadeStep + objDestY[0] >= (fadeStep - descriptionSeen[24]) + -144 ? objDestY[0] + descriptionSeen[24] + 144 : 0) >> 1);
                    itemCount += popupTimer;
                }
                score = 0;
                while (score < gridTop) {
                    objDestY[score] -= popupTimer;
                    score++;
                }
                dropY += absInt(popupTimer);
                // One point is awarded per 60 / cursorY units scrolled: 60 for type 1 and 30 for
                // type 2. The remainder carries over, so with type 2 a distance of 75 gives 2
                // points and leaves 15.
                if (dropY > 60 / cursorY) {
                    dropX += dropY / (60 / cursorY);
                    dropY %= 60 / cursorY;
                }
                // This wrap only handles growth past 300.
                itemStates[30] += popupTimer;
                if (itemStates[30] > 300) {
                    itemStates[30] -= 300;
                }
                // Once more than 288 units have scrolled, the live objects from descriptionSeen[33] up
                // to descriptionSeen[34] are compacted into slots from 2 upward; slots 0 and 1 are left
                // alone. Because each destination is at or below its source, a copy never
                // overwrites an object that has not moved yet.
                if (itemCount > 288) {
                    // shift the remaining objects to the front and build the next part of the stage
                    descriptionSeen[32] = cursorY == 2 ? -288 : 288;
                    cellSize = 2;
                    score = descriptionSeen[33];
                    while (score < descriptionSeen[34]) {
                        sparkX[cellSize] = sparkX[score];
                        sparkY[cellSize] = sparkY[score];
                        // This frame's scroll is applied to sparkSpeedX during the copy, because the
                        // break below skips the usual shift loop.
                        sparkSpeedX[cellSize] = sparkSpeedX[score] - popupTimer;
                        sparkSpeedY[cellSize] = sparkSpeedY[score];
                        sparkLife[cellSize] = sparkLife[score];
                        sparkFrame[cellSize] = sparkFrame[score];
                        sparkType[cellSize] = sparkType[score];
                        sparkColor[cellSize] = sparkColor[score];
                        lives = 0;
                        while (lives < gridTop) {
                            // Units standing on a moved object are re-pointed to its new slot.
                            // Re-pointed values are always below the source index still being
                            // scanned, so no unit is moved twice.
                            if (objWidth[lives] == score) {
                                objWidth[lives] = cellSize;
                            }
                            lives++;
                        }
                        cellSize++;
                        score++;
                    }
                    descriptionSeen[33] = cellSize;
                    buildStage(randomInRange(16, 24));
                    break;
                }
                score = 2;
                while (score < cellSize) {
                    sparkSpeedX[score] -= popupTimer;
                    score++;
                }
                score = 0;
                while (score < dragY) {
                    trailY[score] -= popupTimer;
                    score++;
                }
                break;
            case 4:
                if (matchCount != 0) {
                    popupTimer = 2;
                    // Case 4 eases the boxes toward a target. The first step moves a sixth of the
                    // full box spacing and later steps move half of what remains. With a spacing
                    // of 96 and matchCount 96, the moves are 16, 40, 20, 10, 5 and 2. This leaves
                    // 3, which is within 96 / 32, so the slide stops.
                    if (absInt(matchCount) == sparkY[1] - sparkY[0]) {
                        popupTimer = 6;
                    }
                    itemIndex = matchCount;
                    // Integer division truncates toward zero, so a negative slide keeps its sign
                    // and eases the same way.
                    matchCount /= popupTimer;
                    if (objX[0] != 7) {
                        objDestX[0] += matchCount;
                    }
                    score = 0;
                    while (score < cellSize) {
                        sparkY[score] += matchCount;
                        objDestX[1 + score] += matchCount;
                        score++;
                    }
                    matchCount = itemIndex - matchCount;
                    if (absInt(matchCount) <= (sparkY[1] - sparkY[0]) / 32) {
                        score = 0;
                        while (score < cellSize) {
                            // On finishing, each box snaps to the target kept three slots further
                            // on. Units 1 onward are placed two thirds of sparkSpeedY to the right of
                            // their box.
                            sparkY[score] = sparkY[3 + score];
                            objDestX[1 + score] = sparkY[score] + (((sparkSpeedY[score] * 2) / 3));
                            // The attribute index wraps within 0..11. With descriptionSeen[51] = 0, box
                            // 0 gets 11. Any index whose bit is clear in itemStates[4] becomes 12,
                            // which lies outside that range.
                            objLayer[1 + score] = (((descriptionSeen[51] + 12) - 1) + score) % 12;
                            if (((itemStates[4] >> objLayer[1 + score]) & 1) == 0) {
                                objLayer[1 + score] = 12;
                            }
                            score++;
                        }
                        objX[0] = 7;
                        matchCount = 0;
                        break;
                    }
                }
                break;
            case 5:
                // Scroll speed gains 1 per 32 points, capped at 10 once the score reaches 320. It
                // also gains however far the player is right of hintTimer, which pulls a player
                // running ahead back toward the centre.
                popupTimer = absInt(trigValue(dropX >> 1)) / 9;
                popupTimer += minInt(10, dropX >> 5);
                if (objDestX[0] >= hintTimer) {
                    popupTimer += objDestX[0] - hintTimer;
                }
                itemStates[30] += absInt(popupTimer) >> 2;
                if (itemStates[30] > itemStates[31]) {
                    itemStates[30] -= itemStates[31];
                }
                dropY += absInt(popupTimer);
                // Only one point is awarded per frame, and anything above 30 carries into the next
                // frame.
                if (dropY > 30) {
                    dropY -= 30;
                    dropX++;
                }
                // Past the stage width, objects are compacted to slot 0 and item slots to index 0,
                // with the same remapping of standing units as in the vertical case.
                if (itemCount > gridHeight) {
                    descriptionSeen[32] = gridHeight;
                    cellSize = 0;
                    score = descriptionSeen[33];
                    while (score < descriptionSeen[34]) {
                        sparkX[cellSize] = sparkX[score];
                        sparkY[cellSize] = sparkY[score];
                        sparkSpeedX[cellSize] = sparkSpeedX[score];
                        sparkSpeedY[cellSize] = sparkSpeedY[score];
                        sparkLife[cellSize] = sparkLife[score];
                        sparkFrame[cellSize] = sparkFrame[score];
                        sparkType[cellSize] = sparkType[score];
                        sparkColor[cellSize] = sparkColor[score];
                        lives = 0;
                        while (lives < gridTop) {
                            if (objWidth[lives] == score) {
                                objWidth[lives] = cellSize;
                            }
                            lives++;
                        }
                        cellSize++;
                        score++;
                    }
                    descriptionSeen[33] = cellSize;
                    dragY = 0;
                    score = descriptionSeen[80];
                    while (score < descriptionSeen[81]) {
                        trailX[dragY] = trailX[score];
                        trailY[dragY] = trailY[score];
                        trailLife[dragY] = trailLife[score];
                        trailType[dragY] = trailType[score];
                        dragY++;
                        score++;
                    }
                    descriptionSeen[80] = dragY;
                    buildStage(randomInRange(28, 51));
                }
                score = 0;
                while (score < cellSize) {
                    sparkY[score] -= popupTimer;
                    score++;
                }
                score = 0;
                while (score < dragY) {
                    trailX[score] -= popupTimer;
                    score++;
                }
                itemCount += popupTimer;
                objDestX[0] -= popupTimer;
                // objSpeedX[0] shifts with objDestX[0] so that comparisons against the previous position
                // do not count the scroll as player movement.
                objSpeedX[0] -= popupTimer;
                if (objDestX[0] < 27) {
                    objDestX[0] = 27;
                }
                score = 1;
                while (score < gridTop) {
                    objDestX[score] -= popupTimer;
                    score++;
                }
                score = 0;
                while (score < 15) {
                    popValue[score] -= popupTimer;
                    score++;
                }
                break;
            case 8:
            case 12:
                // The view recentres on the player every frame. Every unit and cell shifts by
                // hintTimer - objDestX[0], so objDestX[0] ends at hintTimer.
                popupTimer = hintTimer - objDestX[0];
                itemStates[30] += popupTimer;
                // The background offset wraps both ways. With stageX 240, an offset of 230
                // shifted by 20 becomes 10.
                if (itemStates[30] > stageX) {
                    itemStates[30] -= stageX;
                } else if (itemStates[30] < 0) {
                    itemStates[30] += stageX;
                }
                score = 0;
                while (score < gridTop) {
                    objDestX[score] += popupTimer;
                    score++;
                }
                score = 0;
                while (score < 15) {
                    popValue[score] += popupTimer;
                    score++;
                }
                if (cursorY == 12) {
                    // Level type 12 finishes sub-states 2, 3 and 4 by returning to sub-state 1 and
                    // incrementing descriptionSeen[57] and descriptionSeen[59]. Sub-states 2 and 3 also
                    // recentre the player with unit 1 placed 28 to the right.
                    if ((descriptionSeen[58] == 2 && objTimer[0] == 4 && objFlags[0] == 0) || ((descriptionSeen[58] == 3 && descriptionSeen[66] == 11 && objTimer[1] == 0) || (descriptionSeen[58] == 4 && itemStates[7] == 0 && descriptionSeen[48] != 100))) {
                        if (descriptionSeen[58] == 3 || descriptionSeen[58] == 2) {
                            objDestX[0] = objDestX[1] = hintTimer;
                            objDestX[1] += 28;
                            setUnitState(1, 0);
                        }
                        descriptionSeen[57] = descriptionSeen[57] + 1;
                        descriptionSeen[59] = descriptionSeen[59] + 1;
                        descriptionSeen[58] = 1;
                        descriptionSeen[52] = 1;
                        unlockStates[19] = 1;
                        markVisited();
                    } else if (descriptionSeen[58] == 1) {
                        if (descriptionSeen[57] == 2) {
                            descriptionSeen[47] = stageIndex % 2;
                        } else if (descriptionSeen[57] == 7) {
                            objX[0] = 0;
                        }
                    }
                }
                break;
            case 9:
                score = 1;
                while (score < gridTop) {
                    if (objX[score] == 5) {
                        // A type-5 unit reaching unit 1's height while the player is above it is
                        // forced to health 6. Its index goes in descriptionSeen[61], and descriptionSeen[60] =
                        // 4 stops further spawns.
                        if (objDestY[score] >= objDestY[1] && objDestY[0] < objDestY[1] + 15 && objLife[score] > 3) {
                            objLife[score] = 6;
                            descriptionSeen[60] = 4;
                            descriptionSeen[61] = score;
                            descriptionSeen[62] = hintTimer;
                            descriptionSeen[63] = stageY;
                        }
                    }
                    score++;
                }
                if (descriptionSeen[60] != 4) {
                    matchCount++;
                    // The spawn interval starts at descriptionSeen[29] and drops by 1 every
                    // descriptionSeen[31] spawns, never below descriptionSeen[30]. With values 40, 10 and 5,
                    // it is 30 after 50 spawns. descriptionSeen[31] must not be zero.
                    if (matchCount > descriptionSeen[29] - minInt(descriptionSeen[29] - descriptionSeen[30], descriptionSeen[71] / descriptionSeen[31])) {
                        matchCount = 0;
                        descriptionSeen[71] = descriptionSeen[71] + 1;
                        setUnitSlot(-1, 5, randomInRange(objDestX[1], objDestX[10]), randomInRange(-spawnDelay - 100, -spawnDelay));
                    }
                }
                break;
            case 10:
                // matchCount restarts at 40 and fires once it drops below 0, so stageTotal
                // changes every 41 frames after its sprite gets +5 boost.
                matchCount--;
                if (matchCount < 0) {
                    particles[stageTotal].boost += 5;
                    stageTotal = randomInRange(0, gridTop);
                    matchCount = 40;
                }
                break;
        }
        // react to the object each unit is standing on
        score = 0;
        while (score < gridTop) {
            if (objX[score] != 7) {
                popupTimer = objWidth[score];
                if (popupTimer >= 0) {
                    popupIndex = 0;
                    // A unit with objHeight 2 is treated like one on a conveyor when its contact
                    // entry leads to an object of kind 5 or 6.
                    if (objHeight[score] == 2 && objWidth[popupTimer] >= 0 && (sparkX[objWidth[popupTimer]] == 6 || sparkX[objWidth[popupTimer]] == 5)) {
                        popupTimer = objWidth[popupTimer];
                        popupIndex = 1;
                    }
                    if (objHeight[score] == 1 || popupIndex == 1) {
                        if (sparkX[popupTimer] == 3 || sparkX[popupTimer] == 4) {
                            if (objTimer[score] != 23) {
                                // Entering action 23 happens once per contact; itemStates[6] is set to
                                // 10 and the new timer loses a step.
                                itemStates[6] = 10;
                                setUnitState(score, 23);
                                objFlags[score]--;
                            }
                        } else if (sparkX[popupTimer] == 6 || sparkX[popupTimer] == 5 || popupIndex == 1) {
                            if (cursorY == 7) {
                                if (sparkX[popupTimer] == 6) {
                                    objDestX[score] += 9;
                                } else {
                                    objDestX[score] -= 9;
                                }
                            } else if (sparkX[popupTimer] == 6) {
                                // Kind 6 pushes a standing unit 9 to the right each frame and kind
                                // 5 pushes it 9 to the left.
                                objDestX[score] += 9;
                            } else {
                                objDestX[score] -= 9;
                            }
                        } else if (sparkX[popupTimer] == 7) {
                            // Only the player arms a kind-7 object by setting its state from 0 to
                            // 5. In state 2 it knocks any unit into action 19 with objFrame 4.
                            if (sparkColor[popupTimer] == 0 && score == 0) {
                                sparkColor[popupTimer] = 5;
                            } else if (sparkColor[popupTimer] == 2) {
                                if (objTimer[score] != 23) {
                                    setUnitState(score, 19);
                                    objFrame[score] = 4;
                                }
                            }
                        } else if (sparkX[popupTimer] == 2 && score == 0 && itemStates[13] == 0) {
                            targetCount -= descriptionSeen[28];
                            itemStates[13] = 12;
                            playTrack(10);
                            itemStates[14] = 1;
                        }
                    }
                } else if (objTimer[score] == 15 && objX[score] == 0 && objFlags[score] == 1) {
                    objFlags[score]--;
                }
            }
            score++;
        }
        // itemStates[12] set here lets updateLevelSelect run at the start of the next frame.
        if (objFlags[0] <= lookupValue(0, 0, 0) - 2 && objTimer[0] < 35) {
            itemStates[12] = 1;
        }
        if (objFlags[0] == 2 && objColor[0] == 1 && objTimer[0] == 1) {
            setUnitState(0, 1);
        } else if (objFlags[0] <= 0) {
            itemIndex = lookupValue(0, 1, 0);
            // Bit 16 resets the timer to 1 each time it runs out, so the action holds at that
            // step. Bit 1 chains to the next action, or to 19 while not standing on anything.
            // Otherwise the objColor action restarts.
            if ((itemIndex & 16) == 16) {
                objFlags[0] = 1;
            } else {
                if ((itemIndex & 1) == 1) {
                    itemIndex = lookupValue(0, 2, 0);
                    setUnitState(0, objWidth[0] == -1 ? 19 : itemIndex);
                } else {
                    itemIndex = objColor[0];
                    setUnitState(0, itemIndex);
                }
            }
        }
        if (objX[0] == 1 && objTimer[0] == 9 && objFlags[0] > 1 && objFlags[0] < 5) {
            // The sign of scrollY flips with stageIndex parity, alternating -8 and 8 for timer
            // steps 2 to 4.
            scrollY = -8 * (stageIndex % 2 == 0 ? -1 : 1);
        }
        // objectCount and objectLimit are set just before updateActor for each unit. A unit that
        // should not move sets both to 0, so a value never carries over from the previous unit.
        itemIndex = lookupValue(0, 1, objFlags[0]);
        objectCount = objTarget[0] == 0 ? -itemIndex : itemIndex;
        itemIndex = lookupValue(0, 2, objFlags[0]);
        objectLimit = -itemIndex;
        updateActor();
        if (isInRange(0)) {
            playerShoots();
        }
        objValue[0] = lookupValue(0, 0, objFlags[0]);
        objFlags[0] = objFlags[0] - 1;
        gridLeft = 1;
        while (gridLeft < gridTop) {
            unitStep:
            if (objX[gridLeft] != 7) {
                if (objX[gridLeft] == 2) {
                    objTarget[gridLeft] = objDestX[gridLeft] > descriptionSeen[46] ? 0 : 1;
                    itemIndex = objTarget[gridLeft] == 0 ? -1 : 1;
                    // Type-2 units travel to x descriptionSeen[46] and y 10 over six timer steps. The
                    // distance is divided by 6 before multiplying, so from objSpeedX 100 to 40 the
                    // unit is at 70 when the timer is 3. A distance of 65 steps by 10 and ends 5
                    // short.
                    objDestX[gridLeft] = objSpeedX[gridLeft] + absInt(objSpeedX[gridLeft] - descriptionSeen[46]) / 6 * (6 - objFlags[gridLeft]) * itemIndex;
                    objDestY[gridLeft] = objSpeedY[gridLeft] - (objSpeedY[gridLeft] - 10) / 6 * (6 - objFlags[gridLeft]);
                    start = objFlags[gridLeft];
                    objFlags[gridLeft] = start - 1;
                    // The reward and respawn happen on the frame after the timer reaches 0,
                    // because the test reads the value from before the decrement.
                    if (start <= 0) {
                        targetCount += descriptionSeen[27];
                        if (cursorY == 5) {
                            setUnitSlot(gridLeft, 0, -1, descriptionSeen[70]);
                        } else {
                            if (cursorFrame == 2) {
                                setSpriteFrame(gridLeft, randomInRange(0, 4));
                            }
                            setUnitSlot(gridLeft, objLayer[gridLeft], 0, 0);
                        }
                    }
                } else {
                    if (objX[gridLeft] == 0) {
                        if (objX[0] == 1 && objTimer[0] == 13 && objFlags[0] == 3 && objHeight[0] == 1 && objHeight[gridLeft] == 1 && objWidth[0] == objWidth[gridLeft] && objTimer[gridLeft] < 38) {
                            setUnitState(gridLeft, 38);
                            break unitStep;
                        }
                        itemIndex = randomInRange(0, 100);
                        // Bits 12-15 of objLife give a 0..15 level. The level scales the base
                        // action weights and, below, attack range and chance.
                        popupTimer = (objLife[gridLeft] >> 12) & 15;
                        if (cursorY == 1 && popupTimer == 0 && objDestY[gridLeft] - 84 < 0) {
                            setSpriteFrame(gridLeft, randomInRange(1, 4));
                        }
                        score = 0;
                        while (score < 17) {
                            lineWidths[score] = textBox.keys[score] + (textBox.values[score] * popupTimer);
                            score++;
                        }
                        // The active unit targets the player; every other unit targets the active
                        // unit.
                        int target = gridLeft == stageTotal ? 0 : stageTotal;
                        if (popupTimer > 0 && (objFlags[gridLeft] <= 0 || (popupTimer == 4 && objFlags[gridLeft] <= randomInRange(1, 4))) && objY[gridLeft] > 0) {
                            popupIndex = 0;
                            // Units with health bit 2 engage within 65. Others engage within 95 -
                            // 5 per level, so level 4 engages within 75.
                            if (((objLife[gridLeft] & 2) == 2 && absInt(objDestX[target] - objDestX[gridLeft]) < 65) || ((objLife[gridLeft] & 2) != 2 && absInt(objDestX[target] - objDestX[gridLeft]) < 95 - (popupTimer * 5))) {
                                popupIndex = 1;
                            }
                            if (cursorFrame == 4 && gridLeft >= 3) {
                                popupIndex = 0;
                            }
                            // The attack chance is 30 + 10 per level percent, and only applies
                            // within twice the half height plus 10 vertically.
                            if (objTimer[gridLeft] != 26 && objTimer[gridLeft] != 25 && popupIndex == 1 && absInt(objDestY[gridLeft] - objDestY[target]) < (objState[gridLeft] << 1) + 10 && objTimer[gridLeft] <= 34 && randomInRange(0, 100) < 30 + (popupTimer * 10)) {
                                objTarget[gridLeft] = objDestX[gridLeft] > objDestX[target] ? 0 : 1;
                                if (objWidth[gridLeft] == -1) {
                                    lineWidths[16] = lineWidths[16] + 10;
                                }
                                score = 0;
                                while (score < 17) {
                                    // For an attack on the ground, only choices 9-15 stay. In the
                                    // air, only 14, 15 and 16 stay, and 16 has just gained 10.
                                    if ((objWidth[gridLeft] == -1 && score != 16 && score != 14 && score != 15) || score < 9) {
                                        lineWidths[score] = 0;
                                    } else if (objWidth[gridLeft] != -1 && score == 16) {
                                        lineWidths[score] = 0;
                                    }
                                    score++;
                                }
                            } else {
                                // Without an attack, only the movement choices 0-8 can be picked.
                                score = 0;
                                while (score < 17) {
                                    if (score >= 9) {
                                        lineWidths[score] = 0;
                                    }
                                    score++;
                                }
                                if ((objLife[gridLeft] & 2) == 2) {
                                    if ((objHeight[gridLeft] == objHeight[target] && objWidth[gridLeft] == objWidth[target]) && absInt(objDestX[gridLeft] - objDestX[target]) < 180) {
                                        if (objDestX[gridLeft] < objDestX[target]) {
                                            lineWidths[1] = lineWidths[1] + 20;
                                            lineWidths[4] = 0;
                                            lineWidths[2] = 0;
                                            lineWidths[3] += popupTimer * 10;
                                        } else {
                                            lineWidths[2] = lineWidths[2] + 20;
                                            lineWidths[3] = 0;
                                            lineWidths[1] = 0;
                                            lineWidths[4] += popupTimer * 10;
                                        }
                                        if (objWidth[gridLeft] == -1) {
                                            lineWidths[7 + (objDestX[gridLeft] < objDestX[target] ? 0 : 1)] += popupTimer * 10;
                                        }
                                    }
                                } else {
                                    if ((objLife[gridLeft] & 4) == 4) {
                                        objTarget[gridLeft] = objDestX[gridLeft] < objDestX[target] ? 1 : 0;
                                        lineWidths[3 + objTarget[gridLeft]] = lineWidths[3 + objTarget[gridLeft]] + (popupTimer * 25);
                                        lineWidths[1 + objTarget[gridLeft]] = lineWidths[1 + objTarget[gridLeft]] + (popupTimer * 25);
                                        if (objDestY[gridLeft] > objDestY[target] - 20) {
                                            lineWidths[5] += popupTimer * 25;
                                        } else if (objDestY[gridLeft] < objDestY[target]) {
                                            lineWidths[1] += popupTimer * 25;
                                            lineWidths[2] += popupTimer * 25;
                                        }
                                        if (objWidth[gridLeft] == -1) {
                                            lineWidths[7 + objTarget[gridLeft]] = lineWidths[3 + objTarget[gridLeft]];
                                        }
                                    }
                                    if (objWidth[gridLeft] >= 0 && (sparkX[objWidth[gridLeft]] == 6 || sparkX[objWidth[gridLeft]] == 5)) {
                                        if (objDestX[target] < objDestX[gridLeft]) {
                                            lineWidths[3] = lineWidths[3] + 30;
                                            lineWidths[4] = 0;
                                        } else {
                                            lineWidths[3] = 0;
                                            lineWidths[4] = lineWidths[4] + 30;
                                        }
                                    }
                                    if (objDestY[target] > objDestY[gridLeft] && absInt(objDestX[target] - objDestX[gridLeft]) < 60 && objWidth[gridLeft] == -1) {
                                        lineWidths[7 + (objDestX[gridLeft] > objDestX[target] ? 0 : 1)] += 30;
                                    }
                                }
                                // Airborne units lose the ground moves 1-5 and lean toward choice
                                // 6 unless already in action 24. Units on the ground always get a
                                // fixed weight of 20 for choice 5.
                                if (objWidth[gridLeft] == -1) {
                                    lineWidths[4] = 0;
                                    lineWidths[3] = 0;
                                    lineWidths[2] = 0;
                                    lineWidths[1] = 0;
                                    lineWidths[5] = 0;
                                    if (objTimer[gridLeft] != 24) {
                                        lineWidths[6] = lineWidths[6] + 20;
                                    }
                                } else {
                                    lineWidths[5] = 20;
                                }
                            }
                            // weighted random choice of the next action
                            textBox.size = 0;
                            score = 0;
                            while (score < 17) {
                                textBox.size += lineWidths[score];
                                score++;
                            }
                            itemIndex = randomInRange(0, textBox.size + 1);
                            popupIndex = 0;
                            score = 0;
                            while (score < 17) {
                                // Weighted pick: running sums of weights are compared with a
                                // random value from 0 up to the total, and the first index whose
                                // running sum reaches it wins. With weights 0, 20, 0, 30, a draw
                                // of 25 passes 20 at index 1 and reaches 50 at index 3. The
                                // winning index then selects an action through mapTable[44].
                                popupIndex += lineWidths[score];
                                if (itemIndex <= popupIndex) {
                                    itemIndex = score;
                                    break;
                                }
                                score++;
                            }
                            // Choices 1, 3 and 7 face left (0); choices 2, 4 and 8 face right (1);
                            // the rest keep their facing.
                            if (itemIndex == 1 || itemIndex == 3 || itemIndex == 7) {
                                objTarget[gridLeft] = 0;
                            } else if (itemIndex == 2 || itemIndex == 4 || itemIndex == 8) {
                                objTarget[gridLeft] = 1;
                            }
                            setUnitState(gridLeft, getUnsignedByte(mapTable[44], itemIndex));
                        }
                        if (objFlags[gridLeft] <= 0) {
                            if (objTimer[gridLeft] < 41 && objY[gridLeft] <= 0) {
                                setUnitState(gridLeft, 41);
                            } else {
                                itemIndex = randomInRange(0, 100);
                                if (objTimer[gridLeft] == 41) {
                                    if ((objLayer[gridLeft] & 64) == 64) {
                                        // drop an item into the first free slot
                                        score = 0;
                                        while (score < dragY - (gridTop - 1) && trailLife[score] != 0) {
                                            score++;
                                        }
                                        // The last gridTop - 1 entries of the boss arrays are
                                        // per-unit slots: unit k uses dragY - (gridTop - k).
                                        // Drops are searched only in the entries before them, and
                                        // this unit's own slot is cleared.
                                        trailLife[dragY - (gridTop - gridLeft)] = 0;
                                        // The dropped item's x is clamped between object 0's right
                                        // edge plus 5 and gridHeight - 5.
                                        trailX[score] = minInt(maxInt(sparkY[0] + sparkSpeedY[0] + 5, objDestX[gridLeft]), gridHeight - 5);
                                        trailY[score] = objDestY[gridLeft] - 10;
                                        objLayer[gridLeft] -= 64;
                                        // Attribute bit 64 is removed above, so a unit drops at
                                        // most one item.
                                        trailLife[score] = 1;
                                    }
                                    if (cursorY != 8) {
                                        if (cursorFrame != 4) {
                                            if (cursorY == 10 && gridLeft != 0) {
                                                objX[gridLeft] = 7;
                                                particles[gridLeft].state = 10;
                                                break unitStep;
                                            }
                                            if (layer.second != gridLeft) {
                                                setUnitSlot(gridLeft, 2, 0, 0);
                                            }
                                            if (cursorY == 0 && descriptionSeen[77] == 1) {
                                                dropX++;
                                            }
                                            if (cursorFrame == 7 || cursorFrame == 2) {
                                                if (descriptionSeen[82] < descriptionSeen[30]) {
                                                    // bonusTimer counts whole steps of descriptionSeen[31]
                                                    // points. While that is 0, two thirds of a step
                                                    // counts as one: with a step of 30, 20 points give 1
                                                    // and 12 give 0.
                                                    bonusTimer = dropX / descriptionSeen[31];
                                                    if (bonusTimer == 0) {
                                                        bonusTimer = (dropX + (descriptionSeen[31] / 3)) / descriptionSeen[31];
                                                    }
                                                    bonusValue = bonusTimer % 4;
                                                    // The frame is chosen between maxInt(b, 1) and minInt(3, b
                                                    // + 1) where b = bonusTimer % 4. With bonusTimer 2 that
                                                    // is frames 2 to 3.
                                                    setSpriteFrame(gridLeft, randomInRange(maxInt(bonusValue, 1), minInt(3, bonusValue + 1) + 1));
                                                    if ((cursorFrame == 2 && bonusTimer > 0 && bonusTimer % 4 == 0) || (cursorFrame == 7 && dropX % 20 == 0)) {
                                                        setSpriteFrame(gridTop, randomInRange(maxInt(bonusValue, 1), minInt(3, bonusValue + 1) + 1));
                                                        // The new unit is appended at index gridTop before
                                                        // the count grows, so this same actor loop also
                                                        // updates it this frame.
                                                        setUnitSlot(gridTop, 0, 0, 0);
                                                        gridTop++;
                                                        descriptionSeen[82] = descriptionSeen[82] + 1;
                                                    }
                                                } else {
                                                    setSpriteFrame(gridLeft, 3);
                                                }
                                            }
                                            if (layer.second == gridLeft) {
                                                objX[gridLeft] = 6;
                                                objY[gridLeft] = 2;
                                                // The chosen unit turns into a type-6 object whose
                                                // half width and half height come from image
                                                // layer.third + 204.
                                                objType[gridLeft] = getImageWidth(layer.third + 204) >> 1;
                                                objState[gridLeft] = getImageHeight(layer.third + 204) >> 1;
                                                objTimer[gridLeft] = 0;
                                            }
                                            break unitStep;
                                        }
                                        setUnitSlot(gridLeft, 2, 0, 0);
                                        dropX++;
                                    } else {
                                        objDestX[gridLeft] = randomInRange(0, stageX);
                                        objDestY[gridLeft] = -stageY;
                                        // Level type 8 respawns the unit above the screen with
                                        // objY (level × 50 + 50) × 10. Level 2 gives 1500.
                                        objY[gridLeft] = ((((objLife[gridLeft] >> 12) & 15) * 50) + 50) * 10;
                                        setUnitState(gridLeft, 0);
                                    }
                                } else {
                                    int nextAction;
                                    // A chaining action while airborne goes to 19. Otherwise level
                                    // 0 idles, units 1-2 under cursorFrame 4 always take 1, and the
                                    // rest take 1 with level × 20 percent using the draw above.
                                    // Level 3 gives 60 percent.
                                    if ((lookupValue(gridLeft, 1, 0) & 1) == 1 && objWidth[gridLeft] == -1) {
                                        nextAction = 19;
                                    } else if (popupTimer == 0) {
                                        nextAction = 0;
                                    } else if (cursorFrame == 4 && gridLeft >= 1 && gridLeft <= 2) {
                                        nextAction = 1;
                                    } else if (itemIndex < popupTimer * 20) {
                                        nextAction = 1;
                                    } else {
                                        nextAction = 0;
                                    }
                                    setUnitState(gridLeft, nextAction);
                                }
                            }
                        }
                        if (objTimer[gridLeft] != 41) {
                            itemIndex = lookupValue(gridLeft, 1, objFlags[gridLeft]);
                            objectCount = objTarget[gridLeft] == 0 ? -itemIndex : itemIndex;
                            itemIndex = lookupValue(gridLeft, 2, objFlags[gridLeft]);
                            objectLimit = -itemIndex;
                        } else {
                            objectLimit = 0;
                            objectCount = 0;
                        }
                    } else if (objX[gridLeft] == 5) {
                        objectLimit = 0;
                        objectCount = 0;
                        if (objLife[gridLeft] <= 1) {
                            objX[gridLeft] = 7;
                            // When the unit flagged by case 9 expires, the frame ends at once. No
                            // scoring, timers or sequence checks run this frame.
                            if (cursorY == 9 && descriptionSeen[60] == 4 && descriptionSeen[61] == gridLeft) {
                                handleCommand(107);
                                return;
                            }
                            if (cursorY == 7) {
                                descriptionSeen[76] = gridLeft;
                                initEnemy();
                            }
                        } else if (objLife[gridLeft] < 3) {
                            if (objLife[gridLeft] == 2) {
                                playTrack(13);
                                scrollY = 4;
                            }
                            objType[gridLeft] = 34;
                            objState[gridLeft] = 30;
                        } else if (objLife[gridLeft] == 11) {
                            queueEvent(gridLeft, 9);
                        }
                        // Health doubles as a countdown for type 5. At 11 an event is queued. At 2
                        // a sound plays and the unit takes a 34 by 30 size. At 1 or below it is
                        // switched off, after which health still drops once more.
                        objLife[gridLeft] = objLife[gridLeft] - 1;
                        if (objLife[gridLeft] >= 4 && objTimer[gridLeft] != 27) {
                            if (objFlags[gridLeft] <= 0 && objTimer[gridLeft] == 19) {
                                setUnitState(gridLeft, 19);
                            }
                            if (objFlags[gridLeft] > 0 && objTimer[gridLeft] != 0) {
                                itemIndex = lookupValue(gridLeft, 2, objFlags[gridLeft]);
                                objectLimit = -itemIndex;
                            }
                        }
                        if (objTimer[gridLeft] == 27) {
                            if (objFlags[gridLeft] <= 0) {
                                setUnitState(gridLeft, 0);
                            } else {
                                itemIndex = lookupValue(gridLeft, 1, objFlags[gridLeft]);
                                // Action 27 pushes units by the player's facing, not their own:
                                // facing 0 adds to x.
                                if (objTarget[0] == 0) {
                                    objDestX[gridLeft] += itemIndex;
                                } else {
                                    objDestX[gridLeft] -= itemIndex;
                                }
                            }
                        }
                        if (objFlags[gridLeft] <= 0) {
                            objFlags[gridLeft] = 0;
                        }
                    } else {
                        objectCount = 0;
                        objectLimit = 0;
                        if (objX[gridLeft] == 4 && objTimer[gridLeft] == 27) {
                            if (objFlags[gridLeft] <= 0) {
                                setUnitState(gridLeft, 0);
                            } else {
                                itemIndex = lookupValue(gridLeft, 1, objFlags[gridLeft]);
                                if (objTarget[0] == 0) {
                                    objDestX[gridLeft] += itemIndex;
                                } else {
                                    objDestX[gridLeft] -= itemIndex;
                                }
                            }
                        } else if (objFlags[gridLeft] <= 0) {
                            itemIndex = lookupValue(gridLeft, 1, 0);
                            if ((itemIndex & 16) == 16) {
                                objFlags[gridLeft] = 1;
                            } else if ((itemIndex & 1) == 1) {
                                setUnitState(gridLeft, lookupValue(gridLeft, 2, 0));
                            } else {
                                objFlags[gridLeft] = 0;
                            }
                        }
                    }
                    if (objX[gridLeft] != 3) {
                        updateActor();
                    }
                    if ((objLife[gridLeft] & 2) == 2) {
                        if ((objTimer[gridLeft] == 1 || objTimer[gridLeft] == 2) && objDestX[gridLeft] == objSpeedX[gridLeft]) {
                            // A unit with health bit 2 that walked but did not move switches to
                            // 23. It then takes 24 with an 80 percent chance at the end of that
                            // action.
                            setUnitState(gridLeft, 23);
                        } else if (objTimer[gridLeft] == 23 && objFlags[gridLeft] <= 1 && randomInRange(0, 100) < 80) {
                            setUnitState(gridLeft, 24);
                        }
                    }
                    if (isInRange(gridLeft)) {
                        playerShoots();
                    }
                    if (objTimer[gridLeft] != 41) {
                        if (objTimer[gridLeft] == 0 && gridLeft > 0 && (objX[gridLeft] == 0 || objX[gridLeft] == 1)) {
                            // Idle type-0 and type-1 units other than the player alternate frames
                            // 77 and 78 with timer parity, while the timer is non-negative.
                            objValue[gridLeft] = ((objFlags[gridLeft] % 2) + 76) + 1;
                        } else {
                            objValue[gridLeft] = lookupValue(gridLeft, 0, objFlags[gridLeft]);
                        }
                    }
                    objFlags[gridLeft] = objFlags[gridLeft] - 1;
                }
            }
            gridLeft++;
        }
        if (cursorFrame - 1 == 5) {
            // cursorFrame - 1 == 5 is cursorFrame == 6. A per-unit slot holding 100 + k follows unit
            // k and sits 10 above its top edge (objDestY - 2 * half height - 10).
            score = dragY - (gridTop - 1);
            while (score < dragY) {
                if (trailLife[score] > 100) {
                    itemIndex = trailLife[score] - 100;
                    trailX[score] = objDestX[itemIndex];
                    trailY[score] = (objDestY[itemIndex] - (objState[itemIndex] << 1)) - 10;
                }
                score++;
            }
        }
        if (cursorY == 8 || (cursorY == 12 && descriptionSeen[58] == 3 && descriptionSeen[65] < 2)) {
            bonusTimer = getUnsignedByte(mapTable[27], descriptionSeen[66]);
            // descriptionSeen[67] = 1 records a missed step. The penalty here (position reset and 10
            // off) applies on the frame after the miss, before the completion test.
            if (descriptionSeen[67] == 1) {
                descriptionSeen[65] = -1;
                targetCount -= 10;
            }
            // The sequence completes when its last step is reached and the player stands on object
            // 0's surface at sparkSpeedX[0] + sparkLife[0] - 1. Level type 8 then picks the next pattern
            // from a score band: under 10 from 0, under 30 from 8, under 40 from 16, otherwise
            // from 24.
            if (descriptionSeen[65] >= bonusTimer - 1 && objDestY[0] == sparkSpeedX[0] + sparkLife[0] - 1) {
                descriptionSeen[65] = -1;
                if (cursorY != 8 || descriptionSeen[58] == 5) {
                    descriptionSeen[66]++;
                } else {
                    if (dropX >= 40) {
                        itemIndex = 24;
                        popupTimer = 36;
                    } else if (dropX < 10) {
                        itemIndex = 0;
                        popupTimer = 8;
                    } else if (dropX < 30) {
                        itemIndex = 8;
                        popupTimer = 16;
                    } else if (dropX < 40) {
                        itemIndex = 16;
                        popupTimer = 24;
                    }
                    descriptionSeen[66] = randomInRange(itemIndex, popupTimer + 1);
                }
                descriptionSeen[65] = -1;
                descriptionSeen[67] = 0;
            } else if (descriptionSeen[67] == 1) {
                descriptionSeen[67] = 0;
            } else if (descriptionSeen[65] >= 0 && objTimer[0] == 0 && descriptionSeen[65] < bonusTimer - 1 && objWidth[0] > -1) {
                descriptionSeen[67] = 1;
                descriptionSeen[65] = descriptionSeen[65] + 1;
            }
            if (descriptionSeen[64] == 1 && descriptionSeen[65] < bonusTimer - 1 && shakeAmount != 13 && shakeAmount >= 16) {
                descriptionSeen[65] = descriptionSeen[65] + 1;
                // Pattern n keeps the expected input in patternTable row 2n and the expected action in
                // row 2n + 1. The value 126 stands for the direction the player faces, which is
                // input 16 + facing.
                itemIndex = getUnsignedByte(patternTable[descriptionSeen[66] * 2], descriptionSeen[65]);
                popupTimer = getUnsignedByte(patternTable[(descriptionSeen[66] * 2) + 1], descriptionSeen[65]);
                if (itemIndex == 126) {
                    itemIndex = 16 + objTarget[0];
                }
                if (shakeAmount == itemIndex && (objTimer[0] == popupTimer || itemStates[10] == popupTimer - 42)) {
                    descriptionSeen[67] = 2;
                    if (descriptionSeen[65] >= bonusTimer - 1) {
                        descriptionSeen[68] = 6;
                        targetCount += descriptionSeen[27];
                        playTrack(4);
                        handleCommand(101);
                        if (cursorY == 8) {
                            dropX++;
                            if (dropX >= descriptionSeen[22]) {
                                handleCommand(107);
                            }
                        }
                    }
                } else if (descriptionSeen[65] != 0) {
                    descriptionSeen[67] = 1;
                } else {
                    descriptionSeen[65] = descriptionSeen[65] - 1;
                    descriptionSeen[67] = 0;
                }
            } else if (descriptionSeen[67] != 1) {
                descriptionSeen[67] = 0;
            }
            if (descriptionSeen[67] == 1) {
                targetCount -= descriptionSeen[28];
                descriptionSeen[68] = 6;
                playTrack(10);
                handleCommand(101);
            }
            // descriptionSeen[64] is a one-frame input flag and is always cleared here.
            descriptionSeen[64] = 0;
        }

        if (maxCombo == 100 && (descriptionSeen[77] == 0 || cursorY == 10)) {
            // descriptionSeen[19] toggles between 0 and 1, so in mode 100 the score moves by 1 every
            // second frame. In level type 10 it counts down instead.
            descriptionSeen[19] = descriptionSeen[19] + 1;
            if (descriptionSeen[19] > 1) {
                descriptionSeen[19] = 0;
                dropX = cursorY == 10 ? dropX - 1 : dropX + 1;
            }
        }
        // Both values are capped at 32000 from above only.
        dropX = minInt(dropX, 32000);
        dropY = minInt(dropY, 32000);
        // descriptionSeen[18] keeps the highest score reached, except in level types 4 and 10.
        if (descriptionSeen[18] < dropX && cursorY != 4 && cursorY != 10) {
            descriptionSeen[18] = dropX;
        }
        if (cursorFrame != 0 || cursorY == 7) {
            // chainCount drains by 1 per frame, except in level type 10 and in level type 12
            // outside sub-state 2, where the net change is 0.
            chainCount--;
            if ((cursorY == 12 && descriptionSeen[58] != 2) || cursorY == 10) {
                chainCount++;
            }
            // This frame's gains and penalties in targetCount are applied once, capped at
            // descriptionSeen[43], and then cleared. When this block is skipped, targetCount carries over
            // to the next frame.
            if (targetCount != 0) {
                chainCount += targetCount;
                if (chainCount > descriptionSeen[43]) {
                    chainCount = descriptionSeen[43];
                }
                if (descriptionSeen[47] != 2) {
                    descriptionSeen[47] = 1;
                }
            }
            if (cursorY == 10) {
                chainCount = objY[0];
            }
            targetCount = 0;
        }
        if (descriptionSeen[48] > 100) {
            descriptionSeen[48] = 100;
        }
        if (descriptionSeen[49] == 1) {
            // descriptionSeen[48] drops by 2 per frame, so from its cap of 100 it ends after 50 frames
            // and the player returns to type 0.
            descriptionSeen[48]--;
            descriptionSeen[48] = descriptionSeen[48] - 1;
            if (descriptionSeen[48] <= 0) {
                descriptionSeen[49] = 0;
                objX[0] = 0;
            }
        }
    }

}
