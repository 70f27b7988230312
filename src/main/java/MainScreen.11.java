import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class MainScreen extends Canvas implements Runnable {

    public int cursorCol = -22;

    public int frameTick;

    public Player[] sounds = new Player[21];

    private static int[] colorTable;

    private static DataInputStream dataStream;

    private static byte[][] resourceData = new byte[212][];

    public static int frameCount2;

    public static int cursorY;

    public static int drawY2;

    private static boolean paused;

    private static Thread gameThread;

    private static boolean[] flags;

    private static int loopIndex;

    private static int loopIndex2;

    private static int gameMode;

    private static int[] auxTable;

    private static int stepCounter;

    private static int levelType;

    private static int levelType2;

    private static int bossWrite;

    private static int bonusPoints;

    private static int bonusScore;

    private static int bonusTimer2;

    private static int delayTimer;

    private static int baseLine;

    private static int anchorX;

    private static int velocityY;

    private static int cameraMinY;

    private static int stageWidth;

    private static int actor;

    private static int unitCount;

    private static int boxCount;

    private static int tempValue;

    private static int scanValue;

    private static int currentValue;

    private static int bitValue;

    private static int blinkState;

    private static int stompFlag;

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

    private static int[] unitFacing;

    private static int[] actorContact;

    private static int[] actorFlags;

    private static int[] actorAttrs;

    private static int[] actorAnim;

    private static int[] actorHealth;

    private static int animFrame3;

    private static int[] bossX;

    private static int[] bossY;

    private static int[] bossActive;

    private static int[] bossTimer;

    private static int[] objectKind;

    private static int[] boxX;

    private static int[] baseX2;

    private static int[] baseY2;

    private static int[] boxH;

    private static int[] objectData3;

    private static StatsBlock cursor2;

    /**
     * Runs one frame for the unit whose index is in the static actor field: move, resolve unit and
     * platform collisions, collect items, clamp to the stage, and record what the unit rests on.
     * loopIndex is a shared static, so anything called inside these loops that also uses it would
     * disturb the iteration.
     */
    private final void updateActor() {
        // hitIndex stays -1 unless a landing happens. That -1 then becomes actorContact and drives
        // the falling checks at the end.
        int hitIndex = -1; // unit or platform we landed on
        // Type 7 units are skipped entirely. Several branches below set type 7 and return, which
        // takes a unit out of further updates.
        if (unitType[actor] == 7) {
            return;
        }

        // actorFlags is rebuilt every frame: 2 after landing on a unit, 1 after landing on a
        // platform, otherwise 0.
        actorFlags[actor] = 0;

        int type = unitType[actor];
        if (type == 5) {
            if (levelType == 9 && posY[actor] > 0 || levelType >= 1 && levelType <= 3
                    && posY[actor] > 0) {

                unitType[actor] = 7;
                if (levelType == 9 && counters2[60] == 4)
                    this.handleCommand(107);
                return;
            }
            if (actorHealth[actor] <= 3) {
                return;
            }
        }

        if (posY[actor] - 84 > 0) { // below the screen
            if (levelType == 5 && actor != 0 && type == 0) {
                moveActor(actor, 0, -1, counters2[70]);
            } else if (levelType == 7) {
                posX[actor] = -9999;
                counters2[76] = actor;
                this.initEnemy();
            } else if (counters2[2] == 1 || actor != 0) {
                if (levelType == 1) {
                    unitType[actor] = 7;
                    return;
                }
                // respawn above the screen
                prevY[actor] = posY[actor] = -cameraMinY - 42;

                if (levelType2 == 2) {
                    posX[actor] = randomRange(50, 220);
                    prevX[actor] = posX[actor];
                }
                actorVel[actor] = 4;
                return;
            }
        } else if (levelType == 1 && type != 5 && posY[actor] < -baseLine && actor != 0) {
            unitType[actor] = 7;
            return;
        }

        // prevX and prevY must be saved before posX and posY change. Every collision test below
        // sweeps from the previous to the new position, so moving this later would make units pass
        // through each other and through platforms.
        prevX[actor] = posX[actor];
        prevY[actor] = posY[actor];
        if (levelType == 5) {
            actorVel[actor] = 5;

        } else {
            if (actionType[actor] == 24 && actorVel[actor] == 4) {
                frameCount = 0;
            }
        }

        // frameCount is static and is changed in place here. Setting it to zero, negating it or
        // doubling it also changes the step used by every unit updated after this one in the same
        // frame.
        if ((actionType[actor] == 23 ||
                actionType[actor] == 19 || actionType[actor] == 21)) {
            if (actorVel[actor] == 3)
                frameCount *= -1;
            else if (actorVel[actor] == 4)
                frameCount = 0;
            else if (actorVel[actor] == 5)
                frameCount *= 2;
        }

        posX[actor] += frameCount;
        if (levelType == 4 && bonusTimer2 == 0 && actionType[actor] == 19) {
            posY[actor] += gravityAccel * 2;
        } else {
            posY[actor] += gravityAccel;
        }
        // gravity
        if (posY[actor] >= prevY[actor] && (type != 0 && type != 1 || (actorAttrs[actor] & 4) != 4)
                && actionType[actor] != 3 && (levelType != 9 || type != 4)
                && (type != 5 || actionType[actor] != 21)) {
            posY[actor] += 15;
            if (levelType == 4)
                posY[actor] += 30;
        }

        // Swept width is the horizontal step plus the full width, since cachedItems holds half the
        // width. Example: a step of 6 with cachedItems 10 gives 26.
        int colWidth = (abs(posX[actor] - prevX[actor]) + cachedItems[actor] * 2);
        int actorMidX = (posX[actor] + prevX[actor]) / 2;
        // unit vs unit collision
        for (loopIndex = 0; loopIndex < unitCount; loopIndex++) {
            if (loopIndex == actor || actionType[loopIndex] == 41
                    || !(levelType == 7
                    ? (type != 5 || unitType[loopIndex] != 0 && unitType[loopIndex] != 1)
                    && (unitType[loopIndex] != 5 || type != 0 && type != 1)
                    && (unitType[loopIndex] != 5 || type != 5)
                    : levelType != 1 && levelType != 2 || type != 5 || loopIndex <= 0)
                    || unitType[loopIndex] == 7
                    || unitType[loopIndex] == 3
                    || type == 0 && unitType[loopIndex] == 0 && actor == 0 && actionType[0] == 13)
                continue;
            int otherWidth = (abs(posX[loopIndex] - prevX[loopIndex]) + cachedItems[loopIndex] * 2);
            if (inRange(posX[loopIndex], posX[actor], (colWidth + otherWidth) / 2)
                    == 1 && (inRange(posY[loopIndex], posY[actor], 1 + (actorHalfH[loopIndex] * 2)) == 1
                    || inRange(prevY[loopIndex], prevY[actor],
                    abs(prevY[actor] - posY[actor]) + actorHalfH[loopIndex] * 2 + 1) == 1)) {

                if ((actor != 0 && levelType >= 1 && levelType <= 3) && type == 5 && loopIndex == 0
                        && actorHealth[actor] >= 4) {
                    actorHealth[actor] = 3;
                }
                // pickup
                else if ((type == 0 || type == 1) && unitType[loopIndex] == 6
                        && actor == 0 && actorKind[loopIndex] != 3) {
                    switch (actorKind[loopIndex]) {
                        case 1:
                            bonusScore += counters2[27];
                            unitType[loopIndex] = 7;
                            playTrack(4);
                            break;
                        case 2:
                            unlockFlag(cursor2.unlockIndex);
                            cursor2.unlockState = 0;
                            this.playTrack(4);
                            unitType[loopIndex] = 0;
                            actorKind[loopIndex] = 50 * (actorHealth[loopIndex] >> 12 & 15) + 50;
                            cachedItems[loopIndex] = 22; // width
                            actorHalfH[loopIndex] = 21; // height
                            posY[loopIndex] = -baseLine;
                            break;
                        default:
                            break;
                    }

                    if (levelType == 7 && unitType[loopIndex] == 7) {
                        counters2[76] = loopIndex;
                        this.initEnemy();
                    }
                } else {

                    tempValue = actorHalfH[loopIndex] * 2;

                    if (prevY[actor] <= posY[loopIndex] - tempValue && posY[actor] >= posY[loopIndex] - tempValue) { // landing on top of the other unit
                        // This break leaves the whole unit loop, not just this pair. When two
                        // units of type 0 or 1 land on each other, the remaining units are not
                        // checked this frame.
                        if ((type == 0 || type == 1) && (unitType[loopIndex] == 0
                                || unitType[loopIndex] == 1))
                            break;

                        if (type == 0 || type == 1) {
                            // Player-type units need 15 more overlap on each side to stand on
                            // another unit, so edge contacts fall through to the push-apart
                            // branch.
                            if (inRange(posX[loopIndex], posX[actor], (otherWidth + colWidth - 30) / 2) != 1)
                                continue;
                        }
                        posY[actor] = posY[loopIndex] - tempValue;
                        // hitIndex, and later actorContact, can hold a unit index here but a
                        // platform index at the platform landings. Code that reads actorContact as
                        // a platform index, as objectKind[actorContact[...]] does, relies on which
                        // case happened.
                        hitIndex = loopIndex;

                        actorFlags[actor] = 2;
                        stompFlag = 0;
                        if (levelType == 9 && type == 5 && actionType[actor] == 19
                                && unitType[loopIndex] == 4) {
                            stompFlag = 1;
                            velocityY = -5;
                        }
                        if ((type == 0 || type == 1) && (actorAttrs[actor] & 16) == 16
                                || (actionType[actor] == 24 && actorTimer[actor] <= 2)
                                || stompFlag == 1) { // bounce
                            if (actor == 0) {
                                velocityY = -5;
                                this.playTrack(14);
                            }

                            setUnitState(actor, 21);
                            actorAnim[actor] = animFrame3;
                        }

                    } else {
                        // A unit standing on this one is not pushed sideways.
                        if (actorFlags[loopIndex] == 2 && actorContact[loopIndex] == actor) {
                            continue;
                        }
                        tempValue = posY[loopIndex] > posY[actor] ? loopIndex : actor;
                        if (inRange(posY[loopIndex], posY[actor], actorHalfH[loopIndex] * 2) != 1) {
                            if (inRange(prevY[loopIndex], prevY[actor], actorHalfH[loopIndex] * 2) != 1)
                                continue;
                        }
                        int otherMidX = (posX[loopIndex] + prevX[loopIndex]) / 2;
                        // half of the horizontal overlap
                        tempValue = ((colWidth + otherWidth) / 2 - abs(actorMidX - otherMidX)) / 2;

                        if (otherMidX < actorMidX && actorMidX < posX[loopIndex] || prevX[actor] > prevX[loopIndex])
                            tempValue = -tempValue;
                        if (actorContact[loopIndex] >= 0 && (type == 0 || type == 1)) {
                            if (objectKind[actorContact[loopIndex]] == 6 && type == 4)
                                posX[actor] -= tempValue;
                            else if (objectKind[actorContact[loopIndex]] == 5 && type == 4)
                                posX[actor] += tempValue;
                            else if ((levelType != 10 || actor == 0 || loopIndex == 0 || type != 0
                                    && type != 1 || unitType[loopIndex] != 0 && unitType[loopIndex] != 1)
                                    && (actionType[actor] != 13 || unitType[loopIndex] == 4 || unitType[loopIndex] == 5)) {
                                // push the units apart
                                posX[actor] -= tempValue;
                                // Types 4, 5 and 6 are never pushed, so the moving unit takes the
                                // whole overlap by being shifted twice.
                                if (unitType[loopIndex] != 4 && unitType[loopIndex] != 6 && unitType[loopIndex] != 5)
                                    posX[loopIndex] += tempValue;
                                else
                                    posX[actor] -= tempValue;
                            }
                        }
                    }
                }
            }
        }

        if (type == 5) {
            if (levelType >= 1 && levelType <= 3)
                return;
            if (levelType == 9 && actorFlags[actor] == 2 && actorContact[actor] == 0) {
                cachedItems[actor] = 70;
                actorHalfH[actor] = 52;
                playTrack(13);
                velocityY = 4;
                actorHealth[actor] = 1;
                return;
            }
        }
        int halfH = (actorHalfH[actor] * 2);

        // unit vs platform collision
        for (loopIndex = 0; loopIndex < boxCount; loopIndex++) {
            // Units of type 0 and 1 always use a half-width of 15 against platforms, whatever
            // cachedItems holds.
            currentValue = cachedItems[actor];
            if (type == 0 || type == 1)
                currentValue = 15;
            if (posX[actor] + currentValue < boxX[loopIndex] ||
                    posX[actor] - currentValue > boxX[loopIndex] + baseY2[loopIndex]) {
                continue;
            }
            switch (objectKind[loopIndex]) {
                case 1:
                    currentValue = baseX2[loopIndex] + boxH[loopIndex];
                    bitValue = baseX2[loopIndex];
                    // Platforms whose top is above -baseLine are ignored.
                    if (bitValue < -baseLine) {
                        break;
                    }
                    // vertical overlap of the unit with the platform
                    blinkState = abs(boxH[loopIndex]) + halfH
                            - (maxOf(posY[actor], baseX2[loopIndex])
                            - minOf(posY[actor] - halfH, baseX2[loopIndex] + boxH[loopIndex]));
                    if (blinkState <= 0) {
                        if (prevY[actor] >= currentValue && prevY[actor] <= bitValue) {
                            blinkState = 1;
                        }
                    }
                    tempValue = 0;
                    if (actionType[actor] == 19) {
                        tempValue = 15;
                    }

                    // A landing counts if the unit was at most 10 past the surface last frame and
                    // now reaches it. Units in action 19 are caught 15 early. They are snapped one
                    // above the surface.
                    if (prevY[actor] <= currentValue + 10 && posY[actor] >= currentValue - tempValue) {
                        // landed on the platform
                        posY[actor] = currentValue - 1;
                        hitIndex = loopIndex;
                        actorFlags[actor] = 1;
                        if ((type != 0 && type != 1 || (actorAttrs[actor] & 16) != 16)
                                && (actionType[actor] != 23 && actionType[actor] != 24 || actorTimer[actor] > 2)) {
                            if (actor != 0 && type != 5 && (actorHealth[actor] & 1) == 1 && actorFlags[actor] == 1
                                    && actorContact[actor] > 0
                                    && (objectKind[actorContact[actor]] == 1 || objectKind[actorContact[actor]] == 0)
                                    && (posX[actor] - cachedItems[actor] < boxX[loopIndex]
                                    && posX[actor] + cachedItems[actor] + 10 < boxX[loopIndex] + baseY2[loopIndex]
                                    || posX[actor] - cachedItems[actor] - 10 > boxX[loopIndex]
                                    && posX[actor] + cachedItems[actor] > boxX[loopIndex] + baseY2[loopIndex])
                                    && (abs(posX[0] - posX[actor]) > 50 || posY[0] != posY[actor])) {
                                setUnitState(actor, 0);
                            }
                            // This break only leaves the switch, not the platform loop. A later
                            // platform can still move posY and replace hitIndex, so the last
                            // matching platform wins.
                            break;
                        }
                        setUnitState(actor, 21);
                        actorAnim[actor] = animFrame3;
                        if (actor == 0) {
                            velocityY = -5;
                            this.playTrack(14);
                            if (levelType >= 1 && levelType <= 3) {
                                bonusScore += counters2[26] * 2;
                                queueEvent(0, 7);
                                break;
                            }
                            if (levelType == 4 && actorHealth[2] == 0) {
                                counters2[52] = 0;
                                cachedOffsets[19] = 2;
                                markVisited();
                            }
                        }
                        break;
                    }
                    // Head bump from below. tempValue is half the platform width minus the
                    // distance from the unit's swept centre to the platform centre. Example: width
                    // 60 at x 100 with the unit centre at 120 gives 30 - 20 = 10 > 0, so the unit
                    // is knocked into state 19.
                    if (prevY[actor] - halfH >= bitValue && posY[actor] - halfH < bitValue) {
                        // hitting the platform from below
                        tempValue = (baseY2[loopIndex] >> 1) -
                                abs(((posX[actor] + prevX[actor]) >> 1) -
                                        (boxX[loopIndex] + (baseY2[loopIndex] >> 1)));
                        if (tempValue > 0) {
                            setUnitState(actor, 19);
                            posY[actor] = baseX2[loopIndex] + 42;
                            // Clearing hitIndex keeps a head bump from counting as standing on the
                            // platform.
                            hitIndex = -1;
                            break;
                        }
                        // With the centre outside the platform, the unit is put just beside the
                        // nearer edge, half its width away.
                        if (posX[actor] < boxX[loopIndex] + (baseY2[loopIndex] >> 1)) {
                            posX[actor] = boxX[loopIndex] - cachedItems[actor];
                        } else {
                            posX[actor] = boxX[loopIndex] + baseY2[loopIndex] + cachedItems[actor];
                        }
                        if (actor == 0 && posX[0] < 27) {
                            // Returning here skips the bounds clamp and the actorContact update
                            // for this frame.
                            this.handleCommand(107);
                            return;
                        }
                        break;
                    }
                    if (blinkState > 0) { // push out sideways

                        tempValue = baseY2[loopIndex] >> 1;
                        // When prevX is exactly at the platform centre, neither branch runs and
                        // posX is left as it is.
                        if (prevX[actor] > boxX[loopIndex] + tempValue) {
                            posX[actor] = boxX[loopIndex] + baseY2[loopIndex] + cachedItems[actor];
                        } else if (prevX[actor] < boxX[loopIndex] + tempValue) {
                            posX[actor] = boxX[loopIndex] - cachedItems[actor];
                        }

                        if (actionType[actor] == 2 && actor == 0) {
                            tempValue = posX[actor] - anchorX;
                        }
                    }
                    break;

                default:
                    // Kind 8, and kind 7 with objectData3 of 1 or 2, are not solid and are passed
                    // through.
                    if (objectKind[loopIndex] == 8 ||
                            (objectKind[loopIndex] == 7 && objectData3[loopIndex] > 0 && objectData3[loopIndex] < 3))
                        break;
                    currentValue = baseX2[loopIndex] + boxH[loopIndex];

                    bitValue = baseX2[loopIndex];
                    if (bitValue < -baseLine) {
                        break;
                    }
                    tempValue = 0;
                    if (actionType[actor] == 19) {
                        tempValue = 15;
                    }
                    if (prevY[actor] <= currentValue + 10 && posY[actor] >= currentValue - tempValue) {
                        // landed on the platform
                        posY[actor] = currentValue - 1;
                        hitIndex = loopIndex;
                        actorFlags[actor] = 1;
                        // This holds for kind 6 with unitFacing 0 and for kind 5 with unitFacing
                        // 1.
                        if ((objectKind[loopIndex] - 5 == 1 - (unitFacing[actor] - 0)
                                && actionType[actor] == 0)) {
                            actorVel[actor] = 3;
                        }
                        // Kind 3 turns into kind 4 on the first landing and never turns back here.
                        if (objectKind[loopIndex] == 3) {
                            objectKind[loopIndex] = 4;
                        }

                        if (((type == 0 || type == 1) && ((actorAttrs[actor] & 16) == 16))
                                || ((actionType[actor] == 23
                                || actionType[actor] == 24) && actorTimer[actor] <= 2)) {
                            setUnitState(actor, 21);
                            actorAnim[actor] = animFrame3;
                            if (objectKind[loopIndex] - 5 == 1 - (unitFacing[actor] - 0)) {
                                actorVel[actor] = 3;
                            }
                            if (actor == 0) {
                                velocityY = -5;
                                playTrack(14);
                                if (levelType >= 1 && levelType <= 3) {
                                    bonusScore += counters2[26] * 2;
                                    queueEvent(0, 7);
                                }
                            }
                        }
                    }
                    break;
            }
        }
        if ((levelType == 1 || levelType == 2) && actor == 0 && actionType[actor] == 13
                && actorFlags[actor] > -1 && actorTimer[actor] == 4) {
            bonusScore += (counters2[26] * 2);
            queueEvent(0, 7);
        }
        // collectibles
        for (loopIndex = 0; loopIndex < bossWrite && (type == 0 || type == 1); loopIndex++) {
            if (bossActive[loopIndex] != 1 || (levelType2 != 6 && actor != 0))
                continue;

            scanValue = abs(posX[actor] - prevX[actor]) + cachedItems[actor] * 2;
            if (inRange(bossX[loopIndex], posX[actor], ((scanValue + 10) >> 1)) != 1 ||
                    inRange(bossY[loopIndex], posY[actor] + 5, actorHalfH[actor] * 2 + 1) != 1)
                continue;
            if (actor == 0) {
                if (levelType2 == 6) {
                    bonusPoints++;
                }
                this.playTrack(4);
                counters2[36]++;
                if (levelType == 5) {
                    bonusScore += counters2[27] >> 1;
                }
                bossActive[loopIndex] = 0;
                bossTimer[loopIndex] = 20;
                continue;
            }
            if ((actorAttrs[actor] & 64) == 64 || actionType[actor] == 41)
                continue;
            // The top slots of the collectible arrays are kept per unit. Example: bossWrite 30,
            // unitCount 4, actor 2 gives slot 28. Unit 0 never reaches here because of the
            // continue above.
            loopIndex2 = bossWrite - (unitCount - actor);
            bossActive[loopIndex2] = actor + 100;
            bossX[loopIndex2] = posX[actor];
            bossY[loopIndex2] = posY[actor] - actorHalfH[actor] * 2 - 10;
            // Bit 64 marks a unit as already carrying one. The check above stops it taking a
            // second.
            actorAttrs[actor] = actorAttrs[actor] | 64;
            bossActive[loopIndex] = 0;
        }

        if (levelType2 == 6 && counters2[36] == counters2[35]) {
            if (counters2[37] == 0) {
                delayTimer = counters2[43];
                counters2[47] = 1;
            }
            if (++counters2[37] > 20) {
                counters2[37] = 0;
                counters2[36] = 0;
                // counters2[35] is held at one below the pool size bossWrite - (unitCount - 1).
                if (++counters2[35] >= bossWrite - (unitCount - 1)) {
                    counters2[35] = bossWrite - (unitCount - 1) - 1;
                }
                // reactivate counters2[35] random free slots
                tempValue = 0;
                scanValue = randomRange(0, bossWrite - (unitCount - 1));
                // This loop only ends after counters2[35] slots with bossActive 0 have been set to
                // 1. The pool must therefore hold at least that many free slots. After each hit a
                // new random start is drawn, and on a taken slot the scan steps forward and wraps
                // to 0.
                while (tempValue != counters2[35]) {
                    if (bossActive[scanValue] == 0) {
                        bossActive[scanValue] = 1;
                        scanValue = randomRange(0, bossWrite - (unitCount - 1));
                        tempValue++;
                    } else {
                        scanValue++;
                    }
                    if (scanValue >= bossWrite - (unitCount - 1)) {
                        scanValue = 0;
                    }
                }
            }
        }

        // screen bounds
        if (levelType == 8) {
            if (posX[actor] <= -64) {
                // Wrapping also resets prevX, or the next swept width would span the whole stage.
                prevX[actor] = posX[actor] = stageWidth + 64;
            } else if (posX[actor] > stageWidth + 64) {
                posX[actor] = -64;
                prevX[actor] = posX[actor];
            }
        } else if (levelType == 7) {
            if (actor == 0) {
                if (posX[0] < 10)
                    posX[0] = 10;
                else if (posX[0] > stageWidth - 10)
                    posX[0] = stageWidth - 10;
            }
        } else {
            // The 27 margin matches the posX[0] < 27 test after a head bump.
            if (posX[actor] < 27) {
                posX[actor] = 27;
            } else if (posX[actor] > stageWidth - 27) {
                posX[actor] = stageWidth - 27;
            }

            if (levelType == 10 && posY[actor] > baseX2[2] + boxH[2]) {
                posY[actor] = baseX2[2] + boxH[2];
            }
        }

        if (hitIndex == -1) {
            if (((type == 0 || type == 1) && (actorAttrs[actor] & 8) == 8)) {
                setUnitState(actor, 19);
            }
        } else if (actor == 0 && actionType[actor] != 23) {
            flags2[11] = 0;

            flags2[10] = -1;
        }
        // This catches the first frame after leaving a surface: the unit had contact last frame,
        // has none now and is in state 19.
        if (actor == 0 && actorContact[actor] > 0 && hitIndex == -1 && actionType[actor] == 19) {
            flags2[11] = 2;
            flags2[6] = 0;
        }
        // actorContact is written last on purpose. The checks above read it as the previous
        // frame's contact, e.g. the test just before sees "was resting, now airborne while in
        // state 19".
        actorContact[actor] = hitIndex;

        // This compares against -counters2[24], so it depends on that value being set for the
        // current stage.
        if (actor == 0 && posY[0] - 42 > -counters2[24] && counters2[2] == 0) {
            this.handleCommand(107);
            return;
        }
    }

}
