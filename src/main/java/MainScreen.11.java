import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class MainScreen extends Canvas implements Runnable {

    public int deviceVariant = -22;

    public int currentSound;

    public Player[] players = new Player[21];

    private static int[] initTable;

    private static DataInputStream input;

    private static byte[][] strings = new byte[212][];

    public static int modeTitle;

    public static int modePlay;

    public static int modeEnd;

    private static boolean started;

    private static Thread thread;

    private static boolean[] timerRunning;

    private static int score;

    private static int level;

    private static int maxCombo;

    private static int[] bonusTable;

    private static int cursorX;

    private static int cursorY;

    private static int cursorFrame;

    private static int dragY;

    private static int dropX;

    private static int targetCount;

    private static int matchCount;

    private static int chainCount;

    private static int spawnDelay;

    private static int fadeLevel;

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

    private static int bonusValue;

    private static int timeLeft;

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

    private static int[] objTarget;

    private static int[] objWidth;

    private static int[] objHeight;

    private static int[] objLayer;

    private static int[] objColor;

    private static int[] objLife;

    private static int trailCount;

    private static int[] trailX;

    private static int[] trailY;

    private static int[] trailLife;

    private static int[] trailType;

    private static int[] sparkX;

    private static int[] sparkY;

    private static int[] sparkSpeedX;

    private static int[] sparkSpeedY;

    private static int[] sparkLife;

    private static int[] sparkColor;

    private static Layer layer;

    /**
     * Runs one frame for the unit whose index is in the static gridLeft field: move, resolve unit and
     * platform collisions, collect items, clamp to the stage, and record what the unit rests on.
     * score is a shared static, so anything called inside these loops that also uses it would
     * disturb the iteration.
     */
    private final void updateActor() {
        // hitIndex stays -1 unless a landing happens. That -1 then becomes objWidth and drives
        // the falling checks at the end.
        int hitIndex = -1; // unit or platform we landed on
        // Type 7 units are skipped entirely. Several branches below set type 7 and return, which
        // takes a unit out of further updates.
        if (objX[gridLeft] == 7) {
            return;
        }

        // objHeight is rebuilt every frame: 2 after landing on a unit, 1 after landing on a
        // platform, otherwise 0.
        objHeight[gridLeft] = 0;

        int type = objX[gridLeft];
        if (type == 5) {
            if (cursorY == 9 && objDestY[gridLeft] > 0 || cursorY >= 1 && cursorY <= 3
                    && objDestY[gridLeft] > 0) {

                objX[gridLeft] = 7;
                if (cursorY == 9 && descriptionSeen[60] == 4)
                    this.handleCommand(107);
                return;
            }
            if (objLife[gridLeft] <= 3) {
                return;
            }
        }

        if (objDestY[gridLeft] - 84 > 0) { // below the screen
            if (cursorY == 5 && gridLeft != 0 && type == 0) {
                setUnitSlot(gridLeft, 0, -1, descriptionSeen[70]);
            } else if (cursorY == 7) {
                objDestX[gridLeft] = -9999;
                descriptionSeen[76] = gridLeft;
                this.initEnemy();
            } else if (descriptionSeen[2] == 1 || gridLeft != 0) {
                if (cursorY == 1) {
                    objX[gridLeft] = 7;
                    return;
                }
                // respawn above the screen
                objSpeedY[gridLeft] = objDestY[gridLeft] = -gridWidth - 42;

                if (cursorFrame == 2) {
                    objDestX[gridLeft] = randomInRange(50, 220);
                    objSpeedX[gridLeft] = objDestX[gridLeft];
                }
                objFrame[gridLeft] = 4;
                return;
            }
        } else if (cursorY == 1 && type != 5 && objDestY[gridLeft] < -spawnDelay && gridLeft != 0) {
            objX[gridLeft] = 7;
            return;
        }

        // objSpeedX and objSpeedY must be saved before objDestX and objDestY change. Every
        // collision test below sweeps from the previous to the new position, so moving this later
        // would make units pass through each other and through platforms.
        objSpeedX[gridLeft] = objDestX[gridLeft];
        objSpeedY[gridLeft] = objDestY[gridLeft];
        if (cursorY == 5) {
            objFrame[gridLeft] = 5;

        } else {
            if (objTimer[gridLeft] == 24 && objFrame[gridLeft] == 4) {
                objectCount = 0;
            }
        }

        // objectCount is static and is changed in place here. Setting it to zero, negating it or
        // doubling it also changes the step used by every unit updated after this one in the same
        // frame.
        if ((objTimer[gridLeft] == 23 ||
                objTimer[gridLeft] == 19 || objTimer[gridLeft] == 21)) {
            if (objFrame[gridLeft] == 3)
                objectCount *= -1;
            else if (objFrame[gridLeft] == 4)
                objectCount = 0;
            else if (objFrame[gridLeft] == 5)
                objectCount *= 2;
        }

        objDestX[gridLeft] += objectCount;
        if (cursorY == 4 && matchCount == 0 && objTimer[gridLeft] == 19) {
            objDestY[gridLeft] += objectLimit * 2;
        } else {
            objDestY[gridLeft] += objectLimit;
        }
        // gravity
        if (objDestY[gridLeft] >= objSpeedY[gridLeft] && (type != 0 && type != 1 || (objLayer[gridLeft] & 4) != 4)
                && objTimer[gridLeft] != 3 && (cursorY != 9 || type != 4)
                && (type != 5 || objTimer[gridLeft] != 21)) {
            objDestY[gridLeft] += 15;
            if (cursorY == 4)
                objDestY[gridLeft] += 30;
        }

        // Swept width is the horizontal step plus the full width, since objType holds half the
        // width. Example: a step of 6 with objType 10 gives 26.
        int colWidth = (absInt(objDestX[gridLeft] - objSpeedX[gridLeft]) + objType[gridLeft] * 2);
        int actorMidX = (objDestX[gridLeft] + objSpeedX[gridLeft]) / 2;
        // unit vs unit collision
        for (score = 0; score < gridTop; score++) {
            if (score == gridLeft || objTimer[score] == 41
                    || !(cursorY == 7
                    ? (type != 5 || objX[score] != 0 && objX[score] != 1)
                    && (objX[score] != 5 || type != 0 && type != 1)
                    && (objX[score] != 5 || type != 5)
                    : cursorY != 1 && cursorY != 2 || type != 5 || score <= 0)
                    || objX[score] == 7
                    || objX[score] == 3
                    || type == 0 && objX[score] == 0 && gridLeft == 0 && objTimer[0] == 13)
                continue;
            int otherWidth = (absInt(objDestX[score] - objSpeedX[score]) + objType[score] * 2);
            if (isNear(objDestX[score], objDestX[gridLeft], (colWidth + otherWidth) / 2)
                    == 1 && (isNear(objDestY[score], objDestY[gridLeft], 1 + (objState[score] * 2)) == 1
                    || isNear(objSpeedY[score], objSpeedY[gridLeft],
                    absInt(objSpeedY[gridLeft] - objDestY[gridLeft]) + objState[score] * 2 + 1) == 1)) {

                if ((gridLeft != 0 && cursorY >= 1 && cursorY <= 3) && type == 5 && score == 0
                        && objLife[gridLeft] >= 4) {
                    objLife[gridLeft] = 3;
                }
                // pickup
                else if ((type == 0 || type == 1) && objX[score] == 6
                        && gridLeft == 0 && objY[score] != 3) {
                    switch (objY[score]) {
                        case 1:
                            targetCount += descriptionSeen[27];
                            objX[score] = 7;
                            playTrack(4);
                            break;
                        case 2:
                            unlockFlag(layer.third);
                            layer.second = 0;
                            this.playTrack(4);
                            objX[score] = 0;
                            objY[score] = 50 * (objLife[score] >> 12 & 15) + 50;
                            objType[score] = 22; // width
                            objState[score] = 21; // height
                            objDestY[score] = -spawnDelay;
                            break;
                        default:
                            break;
                    }

                    if (cursorY == 7 && objX[score] == 7) {
                        descriptionSeen[76] = score;
                        this.initEnemy();
                    }
                } else {

                    itemIndex = objState[score] * 2;

                    if (objSpeedY[gridLeft] <= objDestY[score] - itemIndex && objDestY[gridLeft] >= objDestY[score] - itemIndex) { // landing on top of the other unit
                        // This break leaves the whole unit loop, not just this pair. When two
                        // units of type 0 or 1 land on each other, the remaining units are not
                        // checked this frame.
                        if ((type == 0 || type == 1) && (objX[score] == 0
                                || objX[score] == 1))
                            break;

                        if (type == 0 || type == 1) {
                            // Player-type units need 15 more overlap on each side to stand on
                            // another unit, so edge contacts fall through to the push-apart
                            // branch.
                            if (isNear(objDestX[score], objDestX[gridLeft], (otherWidth + colWidth - 30) / 2) != 1)
                                continue;
                        }
                        objDestY[gridLeft] = objDestY[score] - itemIndex;
                        // hitIndex, and later objWidth, can hold a unit index here but a
                        // platform index at the platform landings. Code that reads objWidth as
                        // a platform index, as sparkX[objWidth[...]] does, relies on which
                        // case happened.
                        hitIndex = score;

                        objHeight[gridLeft] = 2;
                        timeLeft = 0;
                        if (cursorY == 9 && type == 5 && objTimer[gridLeft] == 19
                                && objX[score] == 4) {
                            timeLeft = 1;
                            scrollY = -5;
                        }
                        if ((type == 0 || type == 1) && (objLayer[gridLeft] & 16) == 16
                                || (objTimer[gridLeft] == 24 && objFlags[gridLeft] <= 2)
                                || timeLeft == 1) { // bounce
                            if (gridLeft == 0) {
                                scrollY = -5;
                                this.playTrack(14);
                            }

                            setUnitState(gridLeft, 21);
                            objColor[gridLeft] = trailCount;
                        }

                    } else {
                        // A unit standing on this one is not pushed sideways.
                        if (objHeight[score] == 2 && objWidth[score] == gridLeft) {
                            continue;
                        }
                        itemIndex = objDestY[score] > objDestY[gridLeft] ? score : gridLeft;
                        if (isNear(objDestY[score], objDestY[gridLeft], objState[score] * 2) != 1) {
                            if (isNear(objSpeedY[score], objSpeedY[gridLeft], objState[score] * 2) != 1)
                                continue;
                        }
                        int otherMidX = (objDestX[score] + objSpeedX[score]) / 2;
                        // half of the horizontal overlap
                        itemIndex = ((colWidth + otherWidth) / 2 - absInt(actorMidX - otherMidX)) / 2;

                        if (otherMidX < actorMidX && actorMidX < objDestX[score] || objSpeedX[gridLeft] > objSpeedX[score])
                            itemIndex = -itemIndex;
                        if (objWidth[score] >= 0 && (type == 0 || type == 1)) {
                            if (sparkX[objWidth[score]] == 6 && type == 4)
                                objDestX[gridLeft] -= itemIndex;
                            else if (sparkX[objWidth[score]] == 5 && type == 4)
                                objDestX[gridLeft] += itemIndex;
                            else if ((cursorY != 10 || gridLeft == 0 || score == 0 || type != 0
                                    && type != 1 || objX[score] != 0 && objX[score] != 1)
                                    && (objTimer[gridLeft] != 13 || objX[score] == 4 || objX[score] == 5)) {
                                // push the units apart
                                objDestX[gridLeft] -= itemIndex;
                                // Types 4, 5 and 6 are never pushed, so the moving unit takes the
                                // whole overlap by being shifted twice.
                                if (objX[score] != 4 && objX[score] != 6 && objX[score] != 5)
                                    objDestX[score] += itemIndex;
                                else
                                    objDestX[gridLeft] -= itemIndex;
                            }
                        }
                    }
                }
            }
        }

        if (type == 5) {
            if (cursorY >= 1 && cursorY <= 3)
                return;
            if (cursorY == 9 && objHeight[gridLeft] == 2 && objWidth[gridLeft] == 0) {
                objType[gridLeft] = 70;
                objState[gridLeft] = 52;
                playTrack(13);
                scrollY = 4;
                objLife[gridLeft] = 1;
                return;
            }
        }
        int halfH = (objState[gridLeft] * 2);

        // unit vs platform collision
        for (score = 0; score < cellSize; score++) {
            // Units of type 0 and 1 always use a half-width of 15 against platforms, whatever
            // objType holds.
            popupIndex = objType[gridLeft];
            if (type == 0 || type == 1)
                popupIndex = 15;
            if (objDestX[gridLeft] + popupIndex < sparkY[score] ||
                    objDestX[gridLeft] - popupIndex > sparkY[score] + sparkSpeedY[score]) {
                continue;
            }
            switch (sparkX[score]) {
                case 1:
                    popupIndex = sparkSpeedX[score] + sparkLife[score];
                    bonusTimer = sparkSpeedX[score];
                    // Platforms whose top is above -spawnDelay are ignored.
                    if (bonusTimer < -spawnDelay) {
                        break;
                    }
                    // vertical overlap of the unit with the platform
                    bonusValue = absInt(sparkLife[score]) + halfH
                            - (maxInt(objDestY[gridLeft], sparkSpeedX[score])
                            - minInt(objDestY[gridLeft] - halfH, sparkSpeedX[score] + sparkLife[score]));
                    if (bonusValue <= 0) {
                        if (objSpeedY[gridLeft] >= popupIndex && objSpeedY[gridLeft] <= bonusTimer) {
                            bonusValue = 1;
                        }
                    }
                    itemIndex = 0;
                    if (objTimer[gridLeft] == 19) {
                        itemIndex = 15;
                    }

                    // A landing counts if the unit was at most 10 past the surface last frame and
                    // now reaches it. Units in action 19 are caught 15 early. They are snapped one
                    // above the surface.
                    if (objSpeedY[gridLeft] <= popupIndex + 10 && objDestY[gridLeft] >= popupIndex - itemIndex) {
                        // landed on the platform
                        objDestY[gridLeft] = popupIndex - 1;
                        hitIndex = score;
                        objHeight[gridLeft] = 1;
                        if ((type != 0 && type != 1 || (objLayer[gridLeft] & 16) != 16)
                                && (objTimer[gridLeft] != 23 && objTimer[gridLeft] != 24 || objFlags[gridLeft] > 2)) {
                            if (gridLeft != 0 && type != 5 && (objLife[gridLeft] & 1) == 1 && objHeight[gridLeft] == 1
                                    && objWidth[gridLeft] > 0
                                    && (sparkX[objWidth[gridLeft]] == 1 || sparkX[objWidth[gridLeft]] == 0)
                                    && (objDestX[gridLeft] - objType[gridLeft] < sparkY[score]
                                    && objDestX[gridLeft] + objType[gridLeft] + 10 < sparkY[score] + sparkSpeedY[score]
                                    || objDestX[gridLeft] - objType[gridLeft] - 10 > sparkY[score]
                                    && objDestX[gridLeft] + objType[gridLeft] > sparkY[score] + sparkSpeedY[score])
                                    && (absInt(objDestX[0] - objDestX[gridLeft]) > 50 || objDestY[0] != objDestY[gridLeft])) {
                                setUnitState(gridLeft, 0);
                            }
                            // This break only leaves the switch, not the platform loop. A later
                            // platform can still move objDestY and replace hitIndex, so the last
                            // matching platform wins.
                            break;
                        }
                        setUnitState(gridLeft, 21);
                        objColor[gridLeft] = trailCount;
                        if (gridLeft == 0) {
                            scrollY = -5;
                            this.playTrack(14);
                            if (cursorY >= 1 && cursorY <= 3) {
                                targetCount += descriptionSeen[26] * 2;
                                queueEvent(0, 7);
                                break;
                            }
                            if (cursorY == 4 && objLife[2] == 0) {
                                descriptionSeen[52] = 0;
                                unlockStates[19] = 2;
                                markVisited();
                            }
                        }
                        break;
                    }
                    // Head bump from below. itemIndex is half the platform width minus the
                    // distance from the unit's swept centre to the platform centre. Example: width
                    // 60 at x 100 with the unit centre at 120 gives 30 - 20 = 10 > 0, so the unit
                    // is knocked into state 19.
                    if (objSpeedY[gridLeft] - halfH >= bonusTimer && objDestY[gridLeft] - halfH < bonusTimer) {
                        // hitting the platform from below
                        itemIndex = (sparkSpeedY[score] >> 1) -
                                absInt(((objDestX[gridLeft] + objSpeedX[gridLeft]) >> 1) -
                                        (sparkY[score] + (sparkSpeedY[score] >> 1)));
                        if (itemIndex > 0) {
                            setUnitState(gridLeft, 19);
                            objDestY[gridLeft] = sparkSpeedX[score] + 42;
                            // Clearing hitIndex keeps a head bump from counting as standing on the
                            // platform.
                            hitIndex = -1;
                            break;
                        }
                        // With the centre outside the platform, the unit is put just beside the
                        // nearer edge, half its width away.
                        if (objDestX[gridLeft] < sparkY[score] + (sparkSpeedY[score] >> 1)) {
                            objDestX[gridLeft] = sparkY[score] - objType[gridLeft];
                        } else {
                            objDestX[gridLeft] = sparkY[score] + sparkSpeedY[score] + objType[gridLeft];
                        }
                        if (gridLeft == 0 && objDestX[0] < 27) {
                            // Returning here skips the bounds clamp and the objWidth update
                            // for this frame.
                            this.handleCommand(107);
                            return;
                        }
                        break;
                    }
                    if (bonusValue > 0) { // push out sideways

                        itemIndex = sparkSpeedY[score] >> 1;
                        // When objSpeedX is exactly at the platform centre, neither branch runs and
                        // objDestX is left as it is.
                        if (objSpeedX[gridLeft] > sparkY[score] + itemIndex) {
                            objDestX[gridLeft] = sparkY[score] + sparkSpeedY[score] + objType[gridLeft];
                        } else if (objSpeedX[gridLeft] < sparkY[score] + itemIndex) {
                            objDestX[gridLeft] = sparkY[score] - objType[gridLeft];
                        }

                        if (objTimer[gridLeft] == 2 && gridLeft == 0) {
                            itemIndex = objDestX[gridLeft] - fadeLevel;
                        }
                    }
                    break;

                default:
                    // Kind 8, and kind 7 with sparkColor of 1 or 2, are not solid and are passed
                    // through.
                    if (sparkX[score] == 8 ||
                            (sparkX[score] == 7 && sparkColor[score] > 0 && sparkColor[score] < 3))
                        break;
                    popupIndex = sparkSpeedX[score] + sparkLife[score];

                    bonusTimer = sparkSpeedX[score];
                    if (bonusTimer < -spawnDelay) {
                        break;
                    }
                    itemIndex = 0;
                    if (objTimer[gridLeft] == 19) {
                        itemIndex = 15;
                    }
                    if (objSpeedY[gridLeft] <= popupIndex + 10 && objDestY[gridLeft] >= popupIndex - itemIndex) {
                        // landed on the platform
                        objDestY[gridLeft] = popupIndex - 1;
                        hitIndex = score;
                        objHeight[gridLeft] = 1;
                        // This holds for kind 6 with objTarget 0 and for kind 5 with objTarget
                        // 1.
                        if ((sparkX[score] - 5 == 1 - (objTarget[gridLeft] - 0)
                                && objTimer[gridLeft] == 0)) {
                            objFrame[gridLeft] = 3;
                        }
                        // Kind 3 turns into kind 4 on the first landing and never turns back here.
                        if (sparkX[score] == 3) {
                            sparkX[score] = 4;
                        }

                        if (((type == 0 || type == 1) && ((objLayer[gridLeft] & 16) == 16))
                                || ((objTimer[gridLeft] == 23
                                || objTimer[gridLeft] == 24) && objFlags[gridLeft] <= 2)) {
                            setUnitState(gridLeft, 21);
                            objColor[gridLeft] = trailCount;
                            if (sparkX[score] - 5 == 1 - (objTarget[gridLeft] - 0)) {
                                objFrame[gridLeft] = 3;
                            }
                            if (gridLeft == 0) {
                                scrollY = -5;
                                playTrack(14);
                                if (cursorY >= 1 && cursorY <= 3) {
                                    targetCount += descriptionSeen[26] * 2;
                                    queueEvent(0, 7);
                                }
                            }
                        }
                    }
                    break;
            }
        }
        if ((cursorY == 1 || cursorY == 2) && gridLeft == 0 && objTimer[gridLeft] == 13
                && objHeight[gridLeft] > -1 && objFlags[gridLeft] == 4) {
            targetCount += (descriptionSeen[26] * 2);
            queueEvent(0, 7);
        }
        // collectibles
        for (score = 0; score < dragY && (type == 0 || type == 1); score++) {
            if (trailLife[score] != 1 || (cursorFrame != 6 && gridLeft != 0))
                continue;

            popupTimer = absInt(objDestX[gridLeft] - objSpeedX[gridLeft]) + objType[gridLeft] * 2;
            if (isNear(trailX[score], objDestX[gridLeft], ((popupTimer + 10) >> 1)) != 1 ||
                    isNear(trailY[score], objDestY[gridLeft] + 5, objState[gridLeft] * 2 + 1) != 1)
                continue;
            if (gridLeft == 0) {
                if (cursorFrame == 6) {
                    dropX++;
                }
                this.playTrack(4);
                descriptionSeen[36]++;
                if (cursorY == 5) {
                    targetCount += descriptionSeen[27] >> 1;
                }
                trailLife[score] = 0;
                trailType[score] = 20;
                continue;
            }
            if ((objLayer[gridLeft] & 64) == 64 || objTimer[gridLeft] == 41)
                continue;
            // The top slots of the collectible arrays are kept per unit. Example: dragY 30,
            // gridTop 4, gridLeft 2 gives slot 28. Unit 0 never reaches here because of the
            // continue above.
            level = dragY - (gridTop - gridLeft);
            trailLife[level] = gridLeft + 100;
            trailX[level] = objDestX[gridLeft];
            trailY[level] = objDestY[gridLeft] - objState[gridLeft] * 2 - 10;
            // Bit 64 marks a unit as already carrying one. The check above stops it taking a
            // second.
            objLayer[gridLeft] = objLayer[gridLeft] | 64;
            trailLife[score] = 0;
        }

        if (cursorFrame == 6 && descriptionSeen[36] == descriptionSeen[35]) {
            if (descriptionSeen[37] == 0) {
                chainCount = descriptionSeen[43];
                descriptionSeen[47] = 1;
            }
            if (++descriptionSeen[37] > 20) {
                descriptionSeen[37] = 0;
                descriptionSeen[36] = 0;
                // descriptionSeen[35] is held at one below the pool size dragY - (gridTop - 1).
                if (++descriptionSeen[35] >= dragY - (gridTop - 1)) {
                    descriptionSeen[35] = dragY - (gridTop - 1) - 1;
                }
                // reactivate descriptionSeen[35] random free slots
                itemIndex = 0;
                popupTimer = randomInRange(0, dragY - (gridTop - 1));
                // This loop only ends after descriptionSeen[35] slots with trailLife 0 have been set
                // to 1. The pool must therefore hold at least that many free slots. After each hit a
                // new random start is drawn, and on a taken slot the scan steps forward and wraps
                // to 0.
                while (itemIndex != descriptionSeen[35]) {
                    if (trailLife[popupTimer] == 0) {
                        trailLife[popupTimer] = 1;
                        popupTimer = randomInRange(0, dragY - (gridTop - 1));
                        itemIndex++;
                    } else {
                        popupTimer++;
                    }
                    if (popupTimer >= dragY - (gridTop - 1)) {
                        popupTimer = 0;
                    }
                }
            }
        }

        // screen bounds
        if (cursorY == 8) {
            if (objDestX[gridLeft] <= -64) {
                // Wrapping also resets objSpeedX, or the next swept width would span the whole stage.
                objSpeedX[gridLeft] = objDestX[gridLeft] = gridHeight + 64;
            } else if (objDestX[gridLeft] > gridHeight + 64) {
                objDestX[gridLeft] = -64;
                objSpeedX[gridLeft] = objDestX[gridLeft];
            }
        } else if (cursorY == 7) {
            if (gridLeft == 0) {
                if (objDestX[0] < 10)
                    objDestX[0] = 10;
                else if (objDestX[0] > gridHeight - 10)
                    objDestX[0] = gridHeight - 10;
            }
        } else {
            // The 27 margin matches the objDestX[0] < 27 test after a head bump.
            if (objDestX[gridLeft] < 27) {
                objDestX[gridLeft] = 27;
            } else if (objDestX[gridLeft] > gridHeight - 27) {
                objDestX[gridLeft] = gridHeight - 27;
            }

            if (cursorY == 10 && objDestY[gridLeft] > sparkSpeedX[2] + sparkLife[2]) {
                objDestY[gridLeft] = sparkSpeedX[2] + sparkLife[2];
            }
        }

        if (hitIndex == -1) {
            if (((type == 0 || type == 1) && (objLayer[gridLeft] & 8) == 8)) {
                setUnitState(gridLeft, 19);
            }
        } else if (gridLeft == 0 && objTimer[gridLeft] != 23) {
            itemStates[11] = 0;

            itemStates[10] = -1;
        }
        // This catches the first frame after leaving a surface: the unit had contact last frame,
        // has none now and is in state 19.
        if (gridLeft == 0 && objWidth[gridLeft] > 0 && hitIndex == -1 && objTimer[gridLeft] == 19) {
            itemStates[11] = 2;
            itemStates[6] = 0;
        }
        // objWidth is written last on purpose. The checks above read it as the previous
        // frame's contact, e.g. the test just before sees "was resting, now airborne while in
        // state 19".
        objWidth[gridLeft] = hitIndex;

        // This compares against -descriptionSeen[24], so it depends on that value being set for the
        // current stage.
        if (gridLeft == 0 && objDestY[0] - 42 > -descriptionSeen[24] && descriptionSeen[2] == 0) {
            this.handleCommand(107);
            return;
        }
    }

}
