import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;

public final class MainScreen extends Canvas implements Runnable {

    public int offsetA = -21, offsetB = -22;
    public int frameTick;
    private static int[] colorTable;
    private static DataInputStream dataStream;
    private static byte[][] resourceData = new byte[212][];
    private static int[] keyBuffer = new int[5];
    private static int countdown = -10;
    private static byte[] buffer2 = new byte[13];
    public static int frameCount2;

    public static int cursorY;

    public static int drawY2;

    public static int frameCount3;

    private static Random random;
    private static Thread gameThread;
    private static boolean[] flags;

    private static Sprite[] sprites;
    private static int loopIndex;
    private static int attackResult;
    private static int[] bonusTable;
    private static int currentState;
    private static int gameMode;


    private static int[] columnMap;
    private static int screenWidth;
    private static int screenHeight;
    private static int bonusTimer2;
    private static int levelType;
    private static int levelType2;
    private static int bossWrite;



    private static int bonusPoints;


    private static int bonusValue;
    private static int bonusScore;
    private static int stepCounter;
    private static int delayTimer;
    private static int baseLine;
    private static int centerX;
    private static int drawHeaderPanel;
    private static int cameraX;
    private static int velocityY;
    private static int stageWidth;
    private static int actor;
    private static int unitCount;

    private static int boxCount;
    private static int drawSettingsScreen;
    private static int tempValue;
    private static int currentValue;
    private static int drawConfirmScreen;
    private static int bitValue;
    private static int blinkState;
    private static int animTick;
    private static int activeUnit;
    private static int[] flags2;

    private static int[] cachedOffsets;
    private static int[] counters2;
    private static int frameCount;
    private static int gravityAccel;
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
    private static int[] actorContact;
    private static int[] actorFlags;
    private static int[] actorAttrs;
    private static int[] actorAnim;
    private static int[] actorHealth;
    private static int[] bossX;
    private static int[] bossY;
    private static int[] bossActive;
    private static int[] bossTimer;
    private static int[] cellX;
    private static int[] objectKind;
    private static int[] boxX;
    private static int[] baseX2;
    private static int[] baseY2;
    private static int[] boxH;
    private static int[] objectData1;
    private static int[] objectData2;
    private static int[] objectData3;
    private static StatsBlock cursor2;
    private static byte[][] patternA;
    private static byte[][] bitmapData;
    private static TableState levelState;
    private static int[] weights;

    private final void updateGame() {
        int start = 0;
        // counters2[83] is cleared on every call, even when the mode check below returns, so a set
        // flag acts for one frame only.
        if (levelType != 4 && counters2[83] == 1 && (flags2[12] == 1 || drawHeaderPanel == 13 || counters2[48] == 100 && drawHeaderPanel == 11)) {
            updateLevelSelect();
        }
        counters2[83] = 0;
        // Only modes 100, 101 and 102 get past this point.
        if (!(gameMode == 101 || gameMode == 102)) {
            if (gameMode != 100) {
                return;
            }
        }
        if (counters2[69] > 0) {
            counters2[69]--;
        }
        actor = 0;
        switch (levelType) {
            case 1:
            case 2:
                if (randomRange(0, 100) < 8) {
                    // Spawn x is kept within 30 of the player and at least 15 from either stage
                    // edge. With posX[0] = 20 and stageWidth 300, the range is 15 to 50.
                    spawnUnit(-1, 5, randomRange(max(15, posX[0] - 30), min(posX[0] + 30, stageWidth - 15)), -baseLine - 225);
                }
                if (levelType == 2) {
                    // In level type 2 the camera terms cancel. The scroll is nonzero only once
                    // posY[0] is at or below -counters2[24] - 144, and then it is zero or
                    // negative. Level type 1 uses the opposite test, so its scroll is zero or
                    // positive and is halved. For example, counters2[24] = 0 and posY[0] = -100
                    // give 44 >> 1 = 22.
                    currentValue = (cameraX + posY[0] <= (cameraX - counters2[24]) + -144 ? posY[0] + counters2[24] + 144 : 0);
                    drawSettingsScreen += abs(currentValue);
                } else {
                    currentValue = ((cameraX + posY[0] >= (cameraX - counters2[24]) + -144 ? posY[0] + counters2[24] + 144 : 0) >> 1);
                    drawSettingsScreen += currentValue;
                }
                loopIndex = 0;
                while (loopIndex < unitCount) {
                    posY[loopIndex] -= currentValue;
                    loopIndex++;
                }
                bonusValue += abs(currentValue);
                // One point is awarded per 60 / levelType units scrolled: 60 for type 1 and 30 for
                // type 2. The remainder carries over, so with type 2 a distance of 75 gives 2
                // points and leaves 15.
                if (bonusValue > 60 / levelType) {
                    bonusPoints += bonusValue / (60 / levelType);
                    bonusValue %= 60 / levelType;
                }
                // This wrap only handles growth past 300.
                flags2[30] += currentValue;
                if (flags2[30] > 300) {
                    flags2[30] -= 300;
                }
                // Once more than 288 units have scrolled, the live objects from counters2[33] up
                // to counters2[34] are compacted into slots from 2 upward; slots 0 and 1 are left
                // alone. Because each destination is at or below its source, a copy never
                // overwrites an object that has not moved yet.
                if (drawSettingsScreen > 288) {
                    // shift the remaining objects to the front and build the next part of the stage
                    counters2[32] = levelType == 2 ? -288 : 288;
                    boxCount = 2;
                    loopIndex = counters2[33];
                    while (loopIndex < counters2[34]) {
                        objectKind[boxCount] = objectKind[loopIndex];
                        boxX[boxCount] = boxX[loopIndex];
                        // This frame's scroll is applied to baseX2 during the copy, because the
                        // break below skips the usual shift loop.
                        baseX2[boxCount] = baseX2[loopIndex] - currentValue;
                        baseY2[boxCount] = baseY2[loopIndex];
                        boxH[boxCount] = boxH[loopIndex];
                        objectData1[boxCount] = objectData1[loopIndex];
                        objectData2[boxCount] = objectData2[loopIndex];
                        objectData3[boxCount] = objectData3[loopIndex];
                        attackResult = 0;
                        while (attackResult < unitCount) {
                            // Units standing on a moved object are re-pointed to its new slot.
                            // Re-pointed values are always below the source index still being
                            // scanned, so no unit is moved twice.
                            if (actorContact[attackResult] == loopIndex) {
                                actorContact[attackResult] = boxCount;
                            }
                            attackResult++;
                        }
                        boxCount++;
                        loopIndex++;
                    }
                    counters2[33] = boxCount;
                    buildStage(randomRange(16, 24));
                    break;
                }
                loopIndex = 2;
                while (loopIndex < boxCount) {
                    baseX2[loopIndex] -= currentValue;
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < bossWrite) {
                    bossY[loopIndex] -= currentValue;
                    loopIndex++;
                }
                break;
            case 4:
                if (stepCounter != 0) {
                    currentValue = 2;
                    // Case 4 eases the boxes toward a target. The first step moves a sixth of the
                    // full box spacing and later steps move half of what remains. With a spacing
                    // of 96 and stepCounter 96, the moves are 16, 40, 20, 10, 5 and 2. This leaves
                    // 3, which is within 96 / 32, so the slide stops.
                    if (abs(stepCounter) == boxX[1] - boxX[0]) {
                        currentValue = 6;
                    }
                    tempValue = stepCounter;
                    // Integer division truncates toward zero, so a negative slide keeps its sign
                    // and eases the same way.
                    stepCounter /= currentValue;
                    if (unitType[0] != 7) {
                        posX[0] += stepCounter;
                    }
                    loopIndex = 0;
                    while (loopIndex < boxCount) {
                        boxX[loopIndex] += stepCounter;
                        posX[1 + loopIndex] += stepCounter;
                        loopIndex++;
                    }
                    stepCounter = tempValue - stepCounter;
                    if (abs(stepCounter) <= (boxX[1] - boxX[0]) / 32) {
                        loopIndex = 0;
                        while (loopIndex < boxCount) {
                            // On finishing, each box snaps to the target kept three slots further
                            // on. Units 1 onward are placed two thirds of baseY2 to the right of
                            // their box.
                            boxX[loopIndex] = boxX[3 + loopIndex];
                            posX[1 + loopIndex] = boxX[loopIndex] + (((baseY2[loopIndex] * 2) / 3));
                            // The attribute index wraps within 0..11. With counters2[51] = 0, box
                            // 0 gets 11. Any index whose bit is clear in flags2[4] becomes 12,
                            // which lies outside that range.
                            actorAttrs[1 + loopIndex] = (((counters2[51] + 12) - 1) + loopIndex) % 12;
                            if (((flags2[4] >> actorAttrs[1 + loopIndex]) & 1) == 0) {
                                actorAttrs[1 + loopIndex] = 12;
                            }
                            loopIndex++;
                        }
                        unitType[0] = 7;
                        stepCounter = 0;
                        break;
                    }
                }
                break;
            case 5:
                // Scroll speed gains 1 per 32 points, capped at 10 once the score reaches 320. It
                // also gains however far the player is right of centerX, which pulls a player
                // running ahead back toward the centre.
                currentValue = abs(halve(bonusPoints >> 1)) / 9;
                currentValue += min(10, bonusPoints >> 5);
                if (posX[0] >= centerX) {
                    currentValue += posX[0] - centerX;
                }
                flags2[30] += abs(currentValue) >> 2;
                if (flags2[30] > flags2[31]) {
                    flags2[30] -= flags2[31];
                }
                bonusValue += abs(currentValue);
                // Only one point is awarded per frame, and anything above 30 carries into the next
                // frame.
                if (bonusValue > 30) {
                    bonusValue -= 30;
                    bonusPoints++;
                }
                // Past the stage width, objects are compacted to slot 0 and item slots to index 0,
                // with the same remapping of standing units as in the vertical case.
                if (drawSettingsScreen > stageWidth) {
                    counters2[32] = stageWidth;
                    boxCount = 0;
                    loopIndex = counters2[33];
                    while (loopIndex < counters2[34]) {
                        objectKind[boxCount] = objectKind[loopIndex];
                        boxX[boxCount] = boxX[loopIndex];
                        baseX2[boxCount] = baseX2[loopIndex];
                        baseY2[boxCount] = baseY2[loopIndex];
                        boxH[boxCount] = boxH[loopIndex];
                        objectData1[boxCount] = objectData1[loopIndex];
                        objectData2[boxCount] = objectData2[loopIndex];
                        objectData3[boxCount] = objectData3[loopIndex];
                        attackResult = 0;
                        while (attackResult < unitCount) {
                            if (actorContact[attackResult] == loopIndex) {
                                actorContact[attackResult] = boxCount;
                            }
                            attackResult++;
                        }
                        boxCount++;
                        loopIndex++;
                    }
                    counters2[33] = boxCount;
                    bossWrite = 0;
                    loopIndex = counters2[80];
                    while (loopIndex < counters2[81]) {
                        bossX[bossWrite] = bossX[loopIndex];
                        bossY[bossWrite] = bossY[loopIndex];
                        bossActive[bossWrite] = bossActive[loopIndex];
                        bossTimer[bossWrite] = bossTimer[loopIndex];
                        bossWrite++;
                        loopIndex++;
                    }
                    counters2[80] = bossWrite;
                    buildStage(randomRange(28, 51));
                }
                loopIndex = 0;
                while (loopIndex < boxCount) {
                    boxX[loopIndex] -= currentValue;
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < bossWrite) {
                    bossX[loopIndex] -= currentValue;
                    loopIndex++;
                }
                drawSettingsScreen += currentValue;
                posX[0] -= currentValue;
                // prevX[0] shifts with posX[0] so that comparisons against the previous position
                // do not count the scroll as player movement.
                prevX[0] -= currentValue;
                if (posX[0] < 27) {
                    posX[0] = 27;
                }
                loopIndex = 1;
                while (loopIndex < unitCount) {
                    posX[loopIndex] -= currentValue;
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < 15) {
                    cellX[loopIndex] -= currentValue;
                    loopIndex++;
                }
                break;
            case 8:
            case 12:
                // The view recentres on the player every frame. Every unit and cell shifts by
                // centerX - posX[0], so posX[0] ends at centerX.
                currentValue = centerX - posX[0];
                flags2[30] += currentValue;
                // The background offset wraps both ways. With screenWidth 240, an offset of 230
                // shifted by 20 becomes 10.
                if (flags2[30] > screenWidth) {
                    flags2[30] -= screenWidth;
                } else if (flags2[30] < 0) {
                    flags2[30] += screenWidth;
                }
                loopIndex = 0;
                while (loopIndex < unitCount) {
                    posX[loopIndex] += currentValue;
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < 15) {
                    cellX[loopIndex] += currentValue;
                    loopIndex++;
                }
                if (levelType == 12) {
                    // Level type 12 finishes sub-states 2, 3 and 4 by returning to sub-state 1 and
                    // incrementing counters2[57] and counters2[59]. Sub-states 2 and 3 also
                    // recentre the player with unit 1 placed 28 to the right.
                    if ((counters2[58] == 2 && actionType[0] == 4 && actorTimer[0] == 0) || ((counters2[58] == 3 && counters2[66] == 11 && actionType[1] == 0) || (counters2[58] == 4 && flags2[7] == 0 && counters2[48] != 100))) {
                        if (counters2[58] == 3 || counters2[58] == 2) {
                            posX[0] = posX[1] = centerX;
                            posX[1] += 28;
                            setUnitState(1, 0);
                        }
                        counters2[57] = counters2[57] + 1;
                        counters2[59] = counters2[59] + 1;
                        counters2[58] = 1;
                        counters2[52] = 1;
                        cachedOffsets[19] = 1;
                        markVisited();
                    } else if (counters2[58] == 1) {
                        if (counters2[57] == 2) {
                            counters2[47] = animTick % 2;
                        } else if (counters2[57] == 7) {
                            unitType[0] = 0;
                        }
                    }
                }
                break;
            case 9:
                loopIndex = 1;
                while (loopIndex < unitCount) {
                    if (unitType[loopIndex] == 5) {
                        // A type-5 unit reaching unit 1's height while the player is above it is
                        // forced to health 6. Its index goes in counters2[61], and counters2[60] =
                        // 4 stops further spawns.
                        if (posY[loopIndex] >= posY[1] && posY[0] < posY[1] + 15 && actorHealth[loopIndex] > 3) {
                            actorHealth[loopIndex] = 6;
                            counters2[60] = 4;
                            counters2[61] = loopIndex;
                            counters2[62] = centerX;
                            counters2[63] = screenHeight;
                        }
                    }
                    loopIndex++;
                }
                if (counters2[60] != 4) {
                    stepCounter++;
                    // The spawn interval starts at counters2[29] and drops by 1 every
                    // counters2[31] spawns, never below counters2[30]. With values 40, 10 and 5,
                    // it is 30 after 50 spawns. counters2[31] must not be zero.
                    if (stepCounter > counters2[29] - min(counters2[29] - counters2[30], counters2[71] / counters2[31])) {
                        stepCounter = 0;
                        counters2[71] = counters2[71] + 1;
                        spawnUnit(-1, 5, randomRange(posX[1], posX[10]), randomRange(-baseLine - 100, -baseLine));
                    }
                }
                break;
            case 10:
                // stepCounter restarts at 40 and fires once it drops below 0, so activeUnit
                // changes every 41 frames after its sprite gets +5 boost.
                stepCounter--;
                if (stepCounter < 0) {
                    sprites[activeUnit].boost += 5;
                    activeUnit = randomRange(0, unitCount);
                    stepCounter = 40;
                }
                break;
        }
        // react to the object each unit is standing on
        loopIndex = 0;
        while (loopIndex < unitCount) {
            if (unitType[loopIndex] != 7) {
                currentValue = actorContact[loopIndex];
                if (currentValue >= 0) {
                    drawConfirmScreen = 0;
                    // A unit with actorFlags 2 is treated like one on a conveyor when its contact
                    // entry leads to an object of kind 5 or 6.
                    if (actorFlags[loopIndex] == 2 && actorContact[currentValue] >= 0 && (objectKind[actorContact[currentValue]] == 6 || objectKind[actorContact[currentValue]] == 5)) {
                        currentValue = actorContact[currentValue];
                        drawConfirmScreen = 1;
                    }
                    if (actorFlags[loopIndex] == 1 || drawConfirmScreen == 1) {
                        if (objectKind[currentValue] == 3 || objectKind[currentValue] == 4) {
                            if (actionType[loopIndex] != 23) {
                                // Entering action 23 happens once per contact; flags2[6] is set to
                                // 10 and the new timer loses a step.
                                flags2[6] = 10;
                                setUnitState(loopIndex, 23);
                                actorTimer[loopIndex]--;
                            }
                        } else if (objectKind[currentValue] == 6 || objectKind[currentValue] == 5 || drawConfirmScreen == 1) {
                            if (levelType == 7) {
                                if (objectKind[currentValue] == 6) {
                                    posX[loopIndex] += 9;
                                } else {
                                    posX[loopIndex] -= 9;
                                }
                            } else if (objectKind[currentValue] == 6) {
                                // Kind 6 pushes a standing unit 9 to the right each frame and kind
                                // 5 pushes it 9 to the left.
                                posX[loopIndex] += 9;
                            } else {
                                posX[loopIndex] -= 9;
                            }
                        } else if (objectKind[currentValue] == 7) {
                            // Only the player arms a kind-7 object by setting its state from 0 to
                            // 5. In state 2 it knocks any unit into action 19 with actorVel 4.
                            if (objectData3[currentValue] == 0 && loopIndex == 0) {
                                objectData3[currentValue] = 5;
                            } else if (objectData3[currentValue] == 2) {
                                if (actionType[loopIndex] != 23) {
                                    setUnitState(loopIndex, 19);
                                    actorVel[loopIndex] = 4;
                                }
                            }
                        } else if (objectKind[currentValue] == 2 && loopIndex == 0 && flags2[13] == 0) {
                            bonusScore -= counters2[28];
                            flags2[13] = 12;
                            playTrack(10);
                            flags2[14] = 1;
                        }
                    }
                } else if (actionType[loopIndex] == 15 && unitType[loopIndex] == 0 && actorTimer[loopIndex] == 1) {
                    actorTimer[loopIndex]--;
                }
            }
            loopIndex++;
        }
        // flags2[12] set here lets updateLevelSelect run at the start of the next frame.
        if (actorTimer[0] <= lookupValue(0, 0, 0) - 2 && actionType[0] < 35) {
            flags2[12] = 1;
        }
        if (actorTimer[0] == 2 && actorAnim[0] == 1 && actionType[0] == 1) {
            setUnitState(0, 1);
        } else if (actorTimer[0] <= 0) {
            tempValue = lookupValue(0, 1, 0);
            // Bit 16 resets the timer to 1 each time it runs out, so the action holds at that
            // step. Bit 1 chains to the next action, or to 19 while not standing on anything.
            // Otherwise the actorAnim action restarts.
            if ((tempValue & 16) == 16) {
                actorTimer[0] = 1;
            } else {
                if ((tempValue & 1) == 1) {
                    tempValue = lookupValue(0, 2, 0);
                    setUnitState(0, actorContact[0] == -1 ? 19 : tempValue);
                } else {
                    tempValue = actorAnim[0];
                    setUnitState(0, tempValue);
                }
            }
        }
        if (unitType[0] == 1 && actionType[0] == 9 && actorTimer[0] > 1 && actorTimer[0] < 5) {
            // The sign of velocityY flips with animTick parity, alternating -8 and 8 for timer
            // steps 2 to 4.
            velocityY = -8 * (animTick % 2 == 0 ? -1 : 1);
        }
        // frameCount and gravityAccel are set just before updateActor for each unit. A unit that
        // should not move sets both to 0, so a value never carries over from the previous unit.
        tempValue = lookupValue(0, 1, actorTimer[0]);
        frameCount = unitFacing[0] == 0 ? -tempValue : tempValue;
        tempValue = lookupValue(0, 2, actorTimer[0]);
        gravityAccel = -tempValue;
        updateActor();
        if (isInRange(0)) {
            playTurn();
        }
        animD[0] = lookupValue(0, 0, actorTimer[0]);
        actorTimer[0] = actorTimer[0] - 1;
        actor = 1;
        while (actor < unitCount) {
            unitStep:
            if (unitType[actor] != 7) {
                if (unitType[actor] == 2) {
                    unitFacing[actor] = posX[actor] > counters2[46] ? 0 : 1;
                    tempValue = unitFacing[actor] == 0 ? -1 : 1;
                    // Type-2 units travel to x counters2[46] and y 10 over six timer steps. The
                    // distance is divided by 6 before multiplying, so from prevX 100 to 40 the
                    // unit is at 70 when the timer is 3. A distance of 65 steps by 10 and ends 5
                    // short.
                    posX[actor] = prevX[actor] + abs(prevX[actor] - counters2[46]) / 6 * (6 - actorTimer[actor]) * tempValue;
                    posY[actor] = prevY[actor] - (prevY[actor] - 10) / 6 * (6 - actorTimer[actor]);
                    start = actorTimer[actor];
                    actorTimer[actor] = start - 1;
                    // The reward and respawn happen on the frame after the timer reaches 0,
                    // because the test reads the value from before the decrement.
                    if (start <= 0) {
                        bonusScore += counters2[27];
                        if (levelType == 5) {
                            spawnUnit(actor, 0, -1, counters2[70]);
                        } else {
                            if (levelType2 == 2) {
                                setSpriteFrame(actor, randomRange(0, 4));
                            }
                            spawnUnit(actor, actorAttrs[actor], 0, 0);
                        }
                    }
                } else {
                    if (unitType[actor] == 0) {
                        if (unitType[0] == 1 && actionType[0] == 13 && actorTimer[0] == 3 && actorFlags[0] == 1 && actorFlags[actor] == 1 && actorContact[0] == actorContact[actor] && actionType[actor] < 38) {
                            setUnitState(actor, 38);
                            break unitStep;
                        }
                        tempValue = randomRange(0, 100);
                        // Bits 12-15 of actorHealth give a 0..15 level. The level scales the base
                        // action weights and, below, attack range and chance.
                        currentValue = (actorHealth[actor] >> 12) & 15;
                        if (levelType == 1 && currentValue == 0 && posY[actor] - 84 < 0) {
                            setSpriteFrame(actor, randomRange(1, 4));
                        }
                        loopIndex = 0;
                        while (loopIndex < 17) {
                            weights[loopIndex] = levelState.keys[loopIndex] + (levelState.values[loopIndex] * currentValue);
                            loopIndex++;
                        }
                        // The active unit targets the player; every other unit targets the active
                        // unit.
                        int target = actor == activeUnit ? 0 : activeUnit;
                        if (currentValue > 0 && (actorTimer[actor] <= 0 || (currentValue == 4 && actorTimer[actor] <= randomRange(1, 4))) && actorKind[actor] > 0) {
                            drawConfirmScreen = 0;
                            // Units with health bit 2 engage within 65. Others engage within 95 -
                            // 5 per level, so level 4 engages within 75.
                            if (((actorHealth[actor] & 2) == 2 && abs(posX[target] - posX[actor]) < 65) || ((actorHealth[actor] & 2) != 2 && abs(posX[target] - posX[actor]) < 95 - (currentValue * 5))) {
                                drawConfirmScreen = 1;
                            }
                            if (levelType2 == 4 && actor >= 3) {
                                drawConfirmScreen = 0;
                            }
                            // The attack chance is 30 + 10 per level percent, and only applies
                            // within twice the half height plus 10 vertically.
                            if (actionType[actor] != 26 && actionType[actor] != 25 && drawConfirmScreen == 1 && abs(posY[actor] - posY[target]) < (actorHalfH[actor] << 1) + 10 && actionType[actor] <= 34 && randomRange(0, 100) < 30 + (currentValue * 10)) {
                                unitFacing[actor] = posX[actor] > posX[target] ? 0 : 1;
                                if (actorContact[actor] == -1) {
                                    weights[16] = weights[16] + 10;
                                }
                                loopIndex = 0;
                                while (loopIndex < 17) {
                                    // For an attack on the ground, only choices 9-15 stay. In the
                                    // air, only 14, 15 and 16 stay, and 16 has just gained 10.
                                    if ((actorContact[actor] == -1 && loopIndex != 16 && loopIndex != 14 && loopIndex != 15) || loopIndex < 9) {
                                        weights[loopIndex] = 0;
                                    } else if (actorContact[actor] != -1 && loopIndex == 16) {
                                        weights[loopIndex] = 0;
                                    }
                                    loopIndex++;
                                }
                            } else {
                                // Without an attack, only the movement choices 0-8 can be picked.
                                loopIndex = 0;
                                while (loopIndex < 17) {
                                    if (loopIndex >= 9) {
                                        weights[loopIndex] = 0;
                                    }
                                    loopIndex++;
                                }
                                if ((actorHealth[actor] & 2) == 2) {
                                    if ((actorFlags[actor] == actorFlags[target] && actorContact[actor] == actorContact[target]) && abs(posX[actor] - posX[target]) < 180) {
                                        if (posX[actor] < posX[target]) {
                                            weights[1] = weights[1] + 20;
                                            weights[4] = 0;
                                            weights[2] = 0;
                                            weights[3] += currentValue * 10;
                                        } else {
                                            weights[2] = weights[2] + 20;
                                            weights[3] = 0;
                                            weights[1] = 0;
                                            weights[4] += currentValue * 10;
                                        }
                                        if (actorContact[actor] == -1) {
                                            weights[7 + (posX[actor] < posX[target] ? 0 : 1)] += currentValue * 10;
                                        }
                                    }
                                } else {
                                    if ((actorHealth[actor] & 4) == 4) {
                                        unitFacing[actor] = posX[actor] < posX[target] ? 1 : 0;
                                        weights[3 + unitFacing[actor]] = weights[3 + unitFacing[actor]] + (currentValue * 25);
                                        weights[1 + unitFacing[actor]] = weights[1 + unitFacing[actor]] + (currentValue * 25);
                                        if (posY[actor] > posY[target] - 20) {
                                            weights[5] += currentValue * 25;
                                        } else if (posY[actor] < posY[target]) {
                                            weights[1] += currentValue * 25;
                                            weights[2] += currentValue * 25;
                                        }
                                        if (actorContact[actor] == -1) {
                                            weights[7 + unitFacing[actor]] = weights[3 + unitFacing[actor]];
                                        }
                                    }
                                    if (actorContact[actor] >= 0 && (objectKind[actorContact[actor]] == 6 || objectKind[actorContact[actor]] == 5)) {
                                        if (posX[target] < posX[actor]) {
                                            weights[3] = weights[3] + 30;
                                            weights[4] = 0;
                                        } else {
                                            weights[3] = 0;
                                            weights[4] = weights[4] + 30;
                                        }
                                    }
                                    if (posY[target] > posY[actor] && abs(posX[target] - posX[actor]) < 60 && actorContact[actor] == -1) {
                                        weights[7 + (posX[actor] > posX[target] ? 0 : 1)] += 30;
                                    }
                                }
                                // Airborne units lose the ground moves 1-5 and lean toward choice
                                // 6 unless already in action 24. Units on the ground always get a
                                // fixed weight of 20 for choice 5.
                                if (actorContact[actor] == -1) {
                                    weights[4] = 0;
                                    weights[3] = 0;
                                    weights[2] = 0;
                                    weights[1] = 0;
                                    weights[5] = 0;
                                    if (actionType[actor] != 24) {
                                        weights[6] = weights[6] + 20;
                                    }
                                } else {
                                    weights[5] = 20;
                                }
                            }
                            // weighted random choice of the next action
                            levelState.size = 0;
                            loopIndex = 0;
                            while (loopIndex < 17) {
                                levelState.size += weights[loopIndex];
                                loopIndex++;
                            }
                            tempValue = randomRange(0, levelState.size + 1);
                            drawConfirmScreen = 0;
                            loopIndex = 0;
                            while (loopIndex < 17) {
                                // Weighted pick: running sums of weights are compared with a
                                // random value from 0 up to the total, and the first index whose
                                // running sum reaches it wins. With weights 0, 20, 0, 30, a draw
                                // of 25 passes 20 at index 1 and reaches 50 at index 3. The
                                // winning index then selects an action through bitmapData[44].
                                drawConfirmScreen += weights[loopIndex];
                                if (tempValue <= drawConfirmScreen) {
                                    tempValue = loopIndex;
                                    break;
                                }
                                loopIndex++;
                            }
                            // Choices 1, 3 and 7 face left (0); choices 2, 4 and 8 face right (1);
                            // the rest keep their facing.
                            if (tempValue == 1 || tempValue == 3 || tempValue == 7) {
                                unitFacing[actor] = 0;
                            } else if (tempValue == 2 || tempValue == 4 || tempValue == 8) {
                                unitFacing[actor] = 1;
                            }
                            setUnitState(actor, getByte(bitmapData[44], tempValue));
                        }
                        if (actorTimer[actor] <= 0) {
                            if (actionType[actor] < 41 && actorKind[actor] <= 0) {
                                setUnitState(actor, 41);
                            } else {
                                tempValue = randomRange(0, 100);
                                if (actionType[actor] == 41) {
                                    if ((actorAttrs[actor] & 64) == 64) {
                                        // drop an item into the first free slot
                                        loopIndex = 0;
                                        while (loopIndex < bossWrite - (unitCount - 1) && bossActive[loopIndex] != 0) {
                                            loopIndex++;
                                        }
                                        // The last unitCount - 1 entries of the boss arrays are
                                        // per-unit slots: unit k uses bossWrite - (unitCount - k).
                                        // Drops are searched only in the entries before them, and
                                        // this unit's own slot is cleared.
                                        bossActive[bossWrite - (unitCount - actor)] = 0;
                                        // The dropped item's x is clamped between object 0's right
                                        // edge plus 5 and stageWidth - 5.
                                        bossX[loopIndex] = min(max(boxX[0] + baseY2[0] + 5, posX[actor]), stageWidth - 5);
                                        bossY[loopIndex] = posY[actor] - 10;
                                        actorAttrs[actor] -= 64;
                                        // Attribute bit 64 is removed above, so a unit drops at
                                        // most one item.
                                        bossActive[loopIndex] = 1;
                                    }
                                    if (levelType != 8) {
                                        if (levelType2 != 4) {
                                            if (levelType == 10 && actor != 0) {
                                                unitType[actor] = 7;
                                                sprites[actor].state = 10;
                                                break unitStep;
                                            }
                                            if (cursor2.second != actor) {
                                                spawnUnit(actor, 2, 0, 0);
                                            }
                                            if (levelType == 0 && counters2[77] == 1) {
                                                bonusPoints++;
                                            }
                                            if (levelType2 == 7 || levelType2 == 2) {
                                                if (counters2[82] < counters2[30]) {
                                                    // bitValue counts whole steps of counters2[31]
                                                    // points. While that is 0, two thirds of a step
                                                    // counts as one: with a step of 30, 20 points give 1
                                                    // and 12 give 0.
                                                    bitValue = bonusPoints / counters2[31];
                                                    if (bitValue == 0) {
                                                        bitValue = (bonusPoints + (counters2[31] / 3)) / counters2[31];
                                                    }
                                                    blinkState = bitValue % 4;
                                                    // The frame is chosen between max(b, 1) and min(3, b
                                                    // + 1) where b = bitValue % 4. With bitValue 2 that
                                                    // is frames 2 to 3.
                                                    setSpriteFrame(actor, randomRange(max(blinkState, 1), min(3, blinkState + 1) + 1));
                                                    if ((levelType2 == 2 && bitValue > 0 && bitValue % 4 == 0) || (levelType2 == 7 && bonusPoints % 20 == 0)) {
                                                        setSpriteFrame(unitCount, randomRange(max(blinkState, 1), min(3, blinkState + 1) + 1));
                                                        // The new unit is appended at index unitCount before
                                                        // the count grows, so this same actor loop also
                                                        // updates it this frame.
                                                        spawnUnit(unitCount, 0, 0, 0);
                                                        unitCount++;
                                                        counters2[82] = counters2[82] + 1;
                                                    }
                                                } else {
                                                    setSpriteFrame(actor, 3);
                                                }
                                            }
                                            if (cursor2.second == actor) {
                                                unitType[actor] = 6;
                                                actorKind[actor] = 2;
                                                // The chosen unit turns into a type-6 object whose
                                                // half width and half height come from image
                                                // cursor2.third + 204.
                                                cachedItems[actor] = getImageWidth(cursor2.third + 204) >> 1;
                                                actorHalfH[actor] = getImageHeight(cursor2.third + 204) >> 1;
                                                actionType[actor] = 0;
                                            }
                                            break unitStep;
                                        }
                                        spawnUnit(actor, 2, 0, 0);
                                        bonusPoints++;
                                    } else {
                                        posX[actor] = randomRange(0, screenWidth);
                                        posY[actor] = -screenHeight;
                                        // Level type 8 respawns the unit above the screen with
                                        // actorKind (level × 50 + 50) × 10. Level 2 gives 1500.
                                        actorKind[actor] = ((((actorHealth[actor] >> 12) & 15) * 50) + 50) * 10;
                                        setUnitState(actor, 0);
                                    }
                                } else {
                                    int nextAction;
                                    // A chaining action while airborne goes to 19. Otherwise level
                                    // 0 idles, units 1-2 under levelType2 4 always take 1, and the
                                    // rest take 1 with level × 20 percent using the draw above.
                                    // Level 3 gives 60 percent.
                                    if ((lookupValue(actor, 1, 0) & 1) == 1 && actorContact[actor] == -1) {
                                        nextAction = 19;
                                    } else if (currentValue == 0) {
                                        nextAction = 0;
                                    } else if (levelType2 == 4 && actor >= 1 && actor <= 2) {
                                        nextAction = 1;
                                    } else if (tempValue < currentValue * 20) {
                                        nextAction = 1;
                                    } else {
                                        nextAction = 0;
                                    }
                                    setUnitState(actor, nextAction);
                                }
                            }
                        }
                        if (actionType[actor] != 41) {
                            tempValue = lookupValue(actor, 1, actorTimer[actor]);
                            frameCount = unitFacing[actor] == 0 ? -tempValue : tempValue;
                            tempValue = lookupValue(actor, 2, actorTimer[actor]);
                            gravityAccel = -tempValue;
                        } else {
                            gravityAccel = 0;
                            frameCount = 0;
                        }
                    } else if (unitType[actor] == 5) {
                        gravityAccel = 0;
                        frameCount = 0;
                        if (actorHealth[actor] <= 1) {
                            unitType[actor] = 7;
                            // When the unit flagged by case 9 expires, the frame ends at once. No
                            // scoring, timers or sequence checks run this frame.
                            if (levelType == 9 && counters2[60] == 4 && counters2[61] == actor) {
                                handleCommand(107);
                                return;
                            }
                            if (levelType == 7) {
                                counters2[76] = actor;
                                initEnemy();
                            }
                        } else if (actorHealth[actor] < 3) {
                            if (actorHealth[actor] == 2) {
                                playTrack(13);
                                velocityY = 4;
                            }
                            cachedItems[actor] = 34;
                            actorHalfH[actor] = 30;
                        } else if (actorHealth[actor] == 11) {
                            queueEvent(actor, 9);
                        }
                        // Health doubles as a countdown for type 5. At 11 an event is queued. At 2
                        // a sound plays and the unit takes a 34 by 30 size. At 1 or below it is
                        // switched off, after which health still drops once more.
                        actorHealth[actor] = actorHealth[actor] - 1;
                        if (actorHealth[actor] >= 4 && actionType[actor] != 27) {
                            if (actorTimer[actor] <= 0 && actionType[actor] == 19) {
                                setUnitState(actor, 19);
                            }
                            if (actorTimer[actor] > 0 && actionType[actor] != 0) {
                                tempValue = lookupValue(actor, 2, actorTimer[actor]);
                                gravityAccel = -tempValue;
                            }
                        }
                        if (actionType[actor] == 27) {
                            if (actorTimer[actor] <= 0) {
                                setUnitState(actor, 0);
                            } else {
                                tempValue = lookupValue(actor, 1, actorTimer[actor]);
                                // Action 27 pushes units by the player's facing, not their own:
                                // facing 0 adds to x.
                                if (unitFacing[0] == 0) {
                                    posX[actor] += tempValue;
                                } else {
                                    posX[actor] -= tempValue;
                                }
                            }
                        }
                        if (actorTimer[actor] <= 0) {
                            actorTimer[actor] = 0;
                        }
                    } else {
                        frameCount = 0;
                        gravityAccel = 0;
                        if (unitType[actor] == 4 && actionType[actor] == 27) {
                            if (actorTimer[actor] <= 0) {
                                setUnitState(actor, 0);
                            } else {
                                tempValue = lookupValue(actor, 1, actorTimer[actor]);
                                if (unitFacing[0] == 0) {
                                    posX[actor] += tempValue;
                                } else {
                                    posX[actor] -= tempValue;
                                }
                            }
                        } else if (actorTimer[actor] <= 0) {
                            tempValue = lookupValue(actor, 1, 0);
                            if ((tempValue & 16) == 16) {
                                actorTimer[actor] = 1;
                            } else if ((tempValue & 1) == 1) {
                                setUnitState(actor, lookupValue(actor, 2, 0));
                            } else {
                                actorTimer[actor] = 0;
                            }
                        }
                    }
                    if (unitType[actor] != 3) {
                        updateActor();
                    }
                    if ((actorHealth[actor] & 2) == 2) {
                        if ((actionType[actor] == 1 || actionType[actor] == 2) && posX[actor] == prevX[actor]) {
                            // A unit with health bit 2 that walked but did not move switches to
                            // 23. It then takes 24 with an 80 percent chance at the end of that
                            // action.
                            setUnitState(actor, 23);
                        } else if (actionType[actor] == 23 && actorTimer[actor] <= 1 && randomRange(0, 100) < 80) {
                            setUnitState(actor, 24);
                        }
                    }
                    if (isInRange(actor)) {
                        playTurn();
                    }
                    if (actionType[actor] != 41) {
                        if (actionType[actor] == 0 && actor > 0 && (unitType[actor] == 0 || unitType[actor] == 1)) {
                            // Idle type-0 and type-1 units other than the player alternate frames
                            // 77 and 78 with timer parity, while the timer is non-negative.
                            animD[actor] = ((actorTimer[actor] % 2) + 76) + 1;
                        } else {
                            animD[actor] = lookupValue(actor, 0, actorTimer[actor]);
                        }
                    }
                    actorTimer[actor] = actorTimer[actor] - 1;
                }
            }
            actor++;
        }
        if (levelType2 - 1 == 5) {
            // levelType2 - 1 == 5 is levelType2 == 6. A per-unit slot holding 100 + k follows unit
            // k and sits 10 above its top edge (posY - 2 * half height - 10).
            loopIndex = bossWrite - (unitCount - 1);
            while (loopIndex < bossWrite) {
                if (bossActive[loopIndex] > 100) {
                    tempValue = bossActive[loopIndex] - 100;
                    bossX[loopIndex] = posX[tempValue];
                    bossY[loopIndex] = (posY[tempValue] - (actorHalfH[tempValue] << 1)) - 10;
                }
                loopIndex++;
            }
        }
        if (levelType == 8 || (levelType == 12 && counters2[58] == 3 && counters2[65] < 2)) {
            bitValue = getByte(bitmapData[27], counters2[66]);
            // counters2[67] = 1 records a missed step. The penalty here (position reset and 10
            // off) applies on the frame after the miss, before the completion test.
            if (counters2[67] == 1) {
                counters2[65] = -1;
                bonusScore -= 10;
            }
            // The sequence completes when its last step is reached and the player stands on object
            // 0's surface at baseX2[0] + boxH[0] - 1. Level type 8 then picks the next pattern
            // from a score band: under 10 from 0, under 30 from 8, under 40 from 16, otherwise
            // from 24.
            if (counters2[65] >= bitValue - 1 && posY[0] == baseX2[0] + boxH[0] - 1) {
                counters2[65] = -1;
                if (levelType != 8 || counters2[58] == 5) {
                    counters2[66]++;
                } else {
                    if (bonusPoints >= 40) {
                        tempValue = 24;
                        currentValue = 36;
                    } else if (bonusPoints < 10) {
                        tempValue = 0;
                        currentValue = 8;
                    } else if (bonusPoints < 30) {
                        tempValue = 8;
                        currentValue = 16;
                    } else if (bonusPoints < 40) {
                        tempValue = 16;
                        currentValue = 24;
                    }
                    counters2[66] = randomRange(tempValue, currentValue + 1);
                }
                counters2[65] = -1;
                counters2[67] = 0;
            } else if (counters2[67] == 1) {
                counters2[67] = 0;
            } else if (counters2[65] >= 0 && actionType[0] == 0 && counters2[65] < bitValue - 1 && actorContact[0] > -1) {
                counters2[67] = 1;
                counters2[65] = counters2[65] + 1;
            }
            if (counters2[64] == 1 && counters2[65] < bitValue - 1 && drawHeaderPanel != 13 && drawHeaderPanel >= 16) {
                counters2[65] = counters2[65] + 1;
                // Pattern n keeps the expected input in patternA row 2n and the expected action in
                // row 2n + 1. The value 126 stands for the direction the player faces, which is
                // input 16 + facing.
                tempValue = getByte(patternA[counters2[66] * 2], counters2[65]);
                currentValue = getByte(patternA[(counters2[66] * 2) + 1], counters2[65]);
                if (tempValue == 126) {
                    tempValue = 16 + unitFacing[0];
                }
                if (drawHeaderPanel == tempValue && (actionType[0] == currentValue || flags2[10] == currentValue - 42)) {
                    counters2[67] = 2;
                    if (counters2[65] >= bitValue - 1) {
                        counters2[68] = 6;
                        bonusScore += counters2[27];
                        playTrack(4);
                        handleCommand(101);
                        if (levelType == 8) {
                            bonusPoints++;
                            if (bonusPoints >= counters2[22]) {
                                handleCommand(107);
                            }
                        }
                    }
                } else if (counters2[65] != 0) {
                    counters2[67] = 1;
                } else {
                    counters2[65] = counters2[65] - 1;
                    counters2[67] = 0;
                }
            } else if (counters2[67] != 1) {
                counters2[67] = 0;
            }
            if (counters2[67] == 1) {
                bonusScore -= counters2[28];
                counters2[68] = 6;
                playTrack(10);
                handleCommand(101);
            }
            // counters2[64] is a one-frame input flag and is always cleared here.
            counters2[64] = 0;
        }

        if (gameMode == 100 && (counters2[77] == 0 || levelType == 10)) {
            // counters2[19] toggles between 0 and 1, so in mode 100 the score moves by 1 every
            // second frame. In level type 10 it counts down instead.
            counters2[19] = counters2[19] + 1;
            if (counters2[19] > 1) {
                counters2[19] = 0;
                bonusPoints = levelType == 10 ? bonusPoints - 1 : bonusPoints + 1;
            }
        }
        // Both values are capped at 32000 from above only.
        bonusPoints = min(bonusPoints, 32000);
        bonusValue = min(bonusValue, 32000);
        // counters2[18] keeps the highest score reached, except in level types 4 and 10.
        if (counters2[18] < bonusPoints && levelType != 4 && levelType != 10) {
            counters2[18] = bonusPoints;
        }
        if (levelType2 != 0 || levelType == 7) {
            // delayTimer drains by 1 per frame, except in level type 10 and in level type 12
            // outside sub-state 2, where the net change is 0.
            delayTimer--;
            if ((levelType == 12 && counters2[58] != 2) || levelType == 10) {
                delayTimer++;
            }
            // This frame's gains and penalties in bonusScore are applied once, capped at
            // counters2[43], and then cleared. When this block is skipped, bonusScore carries over
            // to the next frame.
            if (bonusScore != 0) {
                delayTimer += bonusScore;
                if (delayTimer > counters2[43]) {
                    delayTimer = counters2[43];
                }
                if (counters2[47] != 2) {
                    counters2[47] = 1;
                }
            }
            if (levelType == 10) {
                delayTimer = actorKind[0];
            }
            bonusScore = 0;
        }
        if (counters2[48] > 100) {
            counters2[48] = 100;
        }
        if (counters2[49] == 1) {
            // counters2[48] drops by 2 per frame, so from its cap of 100 it ends after 50 frames
            // and the player returns to type 0.
            counters2[48]--;
            counters2[48] = counters2[48] - 1;
            if (counters2[48] <= 0) {
                counters2[49] = 0;
                unitType[0] = 0;
            }
        }
    }

}
