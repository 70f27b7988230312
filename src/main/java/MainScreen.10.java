import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class MainScreen extends Canvas implements Runnable {

	public Player[] players = new Player[21];
	public static boolean soundEnabled = true;
	private static int[] initTable;
	private static DataInputStream input;
	private static byte[][] strings = new byte[203 + 9][];
	public static int modeTitle, modePlay, modeEnd;
	public static int mode;
	private static Random random;
	private static Thread thread;
	private static boolean[] timerRunning;
	private static Particle[] particles;
	private static int score;
	private static int lives;
	private static int level;
	private static int[] bonusTable;
	private static int stageX;
	private static int cursorY;
	private static int cursorFrame;
	private static int dropX;
	private static int targetCount;
	private static int matchCount;
	private static int fadeLevel;
	private static int scrollX;
	private static int gridLeft;
	private static int gridTop;
	private static int itemIndex;
	private static int popupTimer;
	private static int popupIndex;
	private static int stageTotal;
	private static int[] itemStates;
	private static int[] unlockStates;
	private static int[] descriptionSeen;
	private static int[] objX;
	private static int[] objY;
	private static int[] objDestX;
	private static int[] objDestY;
	private static int[] objSpeedY;
	private static int[] objType;
	private static int[] objState;
	private static int[] objTimer;
	private static int[] objFlags;
	private static int[] objTarget;
	private static int[] objDelay;
	private static int[] objDir;
	private static int[] objAnim;
	private static int[] objLife;
	private static int[] objOwner;
	private static Layer layer;
	private static int[] imageLookup;
	private static int[] frameFlags;

	// Whether the unit's current action is inside its active frame window.
	private static final boolean isInRange(int i) {
		switch (objX[i]) {
		case 0:
		case 1:
			if (imageLookup[frameFlags[objTimer[i]] + 3] > 0
					&& objFlags[i] >= lookupValue(i, 3, 4)
					&& objFlags[i] <= lookupValue(i, 3, 5))
				return true;
			break;
		case 5:
			if (objLife[i] == 1) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	// Resolves the current actor's attack against every other unit.
	private final void playerShoots() {
		// Counts the hits landed in this call. The sound choice after the loop depends on it.
		unlockStates[11] = 0;
		// A type 5 actor in state 2 or higher makes no attack.
		if (objX[gridLeft] == 5)
			if (objLife[gridLeft] >= 2)
				return;
		for (score = 0; score < gridTop; score++) {
			// Unless the actor is in action 13 or either side is type 5, direction 1 reaches only
			// targets at an equal or greater x, and direction 0 only those at an equal or smaller
			// x.
			if ((objX[score] != 5 || cursorY != 7)
					&& (stageTotal == gridLeft || score == stageTotal
							|| objX[gridLeft] == 5 || cursorY == 10)
					&& (score != 0 || itemStates[13] == 0)
					&& (gridLeft != 0 || objX[score] != 4 || cursorY != 9)
					&& (score != gridLeft && objTimer[score] != 26 && objTimer[score] != 41
							&& objTimer[score] != 31 && (objX[score] == 5 || objY[score] > 0))
					&& (objX[score] != 7 && objX[score] != 2 && objX[score] != 3)
					&& (objTimer[gridLeft] == 13 || objX[score] == 5
							|| objX[gridLeft] == 5
							|| ((objTarget[gridLeft] != 1 || objDestX[gridLeft] <= objDestX[score]) && (objTarget[gridLeft] != 0 || objDestX[gridLeft] >= objDestX[score])))) {
				if (objTimer[gridLeft] == 13)
					lives = isNear(objDestY[gridLeft], objDestY[score],
							objState[gridLeft] + (objState[score] << 1));
				else if (objX[score] == 4
						&& objX[gridLeft] != 5
						&& objDestY[score] - (objState[score] << 1) > objDestY[gridLeft]
								- objState[gridLeft])
					lives = 0;
				else if (objX[gridLeft] == 5)
					lives = isNear(
							objDestY[gridLeft],
							objDestY[score],
							objDestY[gridLeft] < objDestY[score] ? (objState[score] << 1) + 5
									: (objState[gridLeft] << 1));
				else
					lives = isNear(objDestY[gridLeft], objDestY[score],
							(objState[score] << 1) + objState[gridLeft]);

				if (isNear(
						objDestX[gridLeft],
						objDestX[score],
						objType[gridLeft] + objType[score]
								+ lookupValue(gridLeft, 3, 0)) == 1
						&& lives == 1
						|| (objX[gridLeft] == 1 && objTimer[gridLeft] == 9))
					if (objX[gridLeft] != 1 || objTimer[gridLeft] != 9
							|| (objFlags[gridLeft] <= 5 && lives != 0
									&& (objTarget[0] != 0 || objDestX[score] <= objDestX[gridLeft])
									&& (objTarget[0] != 1 || objDestX[score] >= objDestX[gridLeft])
									&& -fadeLevel - scrollX + objDestX[score] >= 0
									&& -fadeLevel - scrollX + objDestX[score] < stageX)) {
						if ((objX[gridLeft] == 0 || objX[gridLeft] == 1) && objX[score] != 4 && objX[score] != 6 && objX[score] != 5)
							objTarget[score] = 1 - objTarget[gridLeft];
						if (cursorFrame == 4)
							layer.fourth = 1;

						if (objTimer[score] != 26
								&& objTimer[score] != 25
								&& objX[score] == 0
								&& (objX[gridLeft] == 0 || objX[gridLeft] == 1)
								&& (objTimer[score] < 27 || objTimer[score] > 30) && objTimer[score] != 38) {
							itemIndex = randomInRange(0, 100);
							if (score == 0) {
								// With a bits 12-15 value of 2, the player defends when the roll
								// is below 35.
								if (itemIndex < 5 + (objOwner[0] >> 12 & 0xF) * 15) {
									setUnitState(score, 25);
									itemStates[15] = 1;
								}
							} else if (objY[score] > 0
									&& itemIndex < ((objLife[score] >> 12 & 0xF) - 1)
											* 10 + (objOwner[0] >> 12 & 0xF)
											* 5) {
								if (itemIndex % 2 == 0) {
									if (randomInRange(0, 10) < 5) {
										objTarget[score] ^= 1;
										setUnitState(score, 24);
										// Continue skips damage, effects and the hit count for
										// this target.
										continue;
									}
									setUnitState(score, 26);
									continue;
								}
								setUnitState(score, 25);
							}
						}
						if (gridLeft == 0) {
							// A hit while the window is still open extends the combo. Every hit
							// reopens the window at 6.
							if (itemStates[9] > 0) {
								itemStates[8]++;
								layer.fifth = maxInt(layer.fifth, itemStates[8]);
							} else
								itemStates[8] = 0;
							itemStates[9] = 6;
							if (objTimer[score] != 25)
								queueEvent(0, 6);
							queueEvent(0, 4);
							targetCount += descriptionSeen[26];

							if (cursorFrame == 4
									&& score > 2
									&& objX[score] == 0) {
								handleCommand(107);
								// Returning here skips the remaining targets and the hit sound.
								return;
							}
							if (objX[0] == 1) {
								descriptionSeen[48] += 2;
							}
						} else if (score == 0 && objTimer[0] != 25)
							targetCount -= descriptionSeen[28];
						descriptionSeen[48] += 2;
						if (objX[gridLeft] != 5) {
							itemIndex = imageLookup[frameFlags[objTimer[gridLeft]] + 5]
									- objFlags[gridLeft] + 1;
							// The first read gives an offset that depends on objFlags. With an
							// entry of 4 and objFlags of 2, the offset is 3, so it reads entry +8.
							itemIndex = imageLookup[frameFlags[objTimer[gridLeft]] + 5 + itemIndex];
							itemIndex += randomInRange(-3, 4)
									+ (itemStates[8] > 50 ? 25 : itemStates[8] / 2);
							// The stat nibble scales damage: 2 keeps it, 0 gives 80%. Multiplying
							// before dividing limits truncation.
							itemIndex = itemIndex * (8 + (objOwner[gridLeft] >> 0 & 0xF)) / 10;
							if (cursorY == 5 && gridLeft == 0)
								itemIndex *= 2;
							if (objX[gridLeft] == 1)
								itemIndex *= 2;
							// This zeroes the damage after the doublings, but the flag below is
							// still consumed.
							if (objTimer[score] == 25)
								itemIndex = 0;
							if (gridLeft == 0 && descriptionSeen[25] == 1) {
								queueEvent(0, 10);
								itemIndex *= 2;
								descriptionSeen[25] = 0;
							}
							if ((score != 0 && (objX[score] == 0 || objX[score] == 1))
									|| (score == 0 && cursorY == 10)) {
								unlockStates[14] = itemIndex;
								queueEvent(score, 5);
							}
						}

						if (objX[score] != 6) {
							if (objX[gridLeft] == 5) {
								// The divisor is at least 1. A distance of 60 with a size of 20
								// gives 3, so the damage is 20/3 = 6.
								itemIndex = objX[score] == 4 ? 20 / maxInt(
										1,
										absInt(objDestX[score] - objDestX[gridLeft])
												/ objType[score])
										: 50;
								if (score == 0) {
									objTarget[score] = objDestX[gridLeft] < objDestX[score] ? 0 : 1;
									itemStates[12] = 0;
									popupTimer = objDestY[gridLeft] < objDestY[score]
											- objState[score] ? 38
											: 29 + randomInRange(0, 2);
									setUnitState(score, popupTimer);
									popupIndex = lookupValue(0, 1, objFlags[0]);
									if (objTarget[0] == 0)
										objDestX[0] -= popupIndex;
									else
										objDestX[0] += popupIndex;
									objDestY[0] -= lookupValue(0, 2, objFlags[0]);
								}
							}
							if (gridLeft == 0 && cursorY == 9
									&& objX[score] == 5
									&& objDestY[score] < objDestY[1] - (objState[1] << 1) - 4)
								itemIndex = 1000;
							// Unit 0 loses life only when cursorY is 10.
							if (score != 0 || cursorY == 10)
								objY[score] -= itemIndex;

							if (cursorY == 10 && score == 0)
								descriptionSeen[47] = 1;
							if (objY[score] < 0)
								objY[score] = 0;
						}

						// Type 6 takes no damage above. Here it falls only when its life is
						// exactly 3.
						if ((objX[score] == 4 || objX[score] == 5) && objY[score] <= 0
								|| objX[score] == 6 && objY[score] == 3) {
							handleCommand(102);
							if (cursorY == 7 && objX[score] == 4)
								dropX += (objType[score] << 1) / 30 * ((objState[score] << 1) / 30);
							playTrack(12);
							queueEvent(score, 8);
							if (objX[score] == 5 || objX[score] == 4)
								targetCount += descriptionSeen[27];
							if (objX[score] == 6) {
								itemIndex = randomInRange(0, 100);
								if (itemIndex < 60)
									objY[score] = 0;
								else
									objY[score] = 1;
								// Current Y and start Y both move up 40.
								objDestY[score] = objSpeedY[score] = objDestY[score] - 40;
								objState[score] = 3;
								objType[score] = 3;
								if (objY[score] == 0)
									setUnitSlot(score, 5, -2, 0);
								objTimer[score] = 0;
							} else {
								if (cursorY == 7) {
									descriptionSeen[76] = score;
									// Return at once, since initEnemy respawns this unit.
									initEnemy();
									return;
								}
								objX[score] = 7;
							}
							// A kill ends resolution for this call, so later targets are not
							// checked.
							return;
						}

						if (objTimer[score] != 25 && objX[gridLeft] != 5) {
							switch (objTimer[gridLeft]) {
							case 9:
								itemIndex = 31;
								break;
							case 11:
								itemIndex = objTimer[score] > 32 ? 38 : randomInRange(32, 35);
								break;
							default:
								if (objTimer[score] < 38) {
									itemIndex = randomInRange(0, 4);
									// A roll of 0 gives 27, and any other roll v gives 28 + v, so
									// 28 is never picked.
									itemIndex = itemIndex == 0 ? 27 : 29 + itemIndex - 1;
								}
								break;
							}
							if (objX[score] != 4
									&& objX[score] != 6
									&& objX[score] != 5) {
								if (objTimer[score] < 38)
									setUnitState(score, itemIndex);
							} else if (objTimer[score] != 27)
								setUnitState(score, 27);
						}

						if (score == 0 && objTimer[0] != 25) {
							if (objTimer[score] >= 27)
								itemStates[12] = 0;
							playTrack(10);
							itemStates[14] = 1;
						}
						objDelay[gridLeft] = 1;
						// The effect sits midway, shifted 5 toward the facing. Positions 100 and
						// 120 give 105 for direction 0.
						objDir[gridLeft] = (objDestX[score] + objDestX[gridLeft]) / 2;
						if (objTarget[gridLeft] == 0)
							objDir[gridLeft] -= 5;
						else
							objDir[gridLeft] += 5;
						objAnim[gridLeft] = objDestY[gridLeft] - objState[gridLeft];

						unlockStates[11]++;

						// On level 10, hitting the active unit hands control to the actor for +1
						// point. A knockout adds 4 more.
						if (cursorY == 10
								&& score == stageTotal) {
							particles[gridLeft].score++;
							stageTotal = gridLeft;
							matchCount = 40;
							if (objY[score] <= 0)
								particles[gridLeft].score += 4;
						}
					}
			}
		}
		if (unlockStates[11] > 0) {
			if (score == 0 && objTimer[0] != 25) {
				playTrack(10);
				itemStates[14] = 1;
			}
			switch (objTimer[gridLeft]) {
			case 9:
			case 13:
			case 17:
				playTrack(7);
				break;
			case 11:
				playTrack(6);
				break;
			default:
				playTrack(5);
				break;
			}
		} else if (gridLeft == 0) {
			if (objTimer[0] == 13)
				playTrack(7);
			else if (objFlags[0] == lookupValue(0, 0, 0)
					|| (objTimer[0] == 15 && objFlags[0] == 4))
				playTrack(3);
		}
	}

}
