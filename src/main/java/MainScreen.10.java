import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class MainScreen extends Canvas implements Runnable {

	public Player[] sounds = new Player[21];
	public static boolean soundEnabled = true;
	private static int[] intData;
	private static DataInputStream dataIn;
	private static byte[][] res = new byte[203 + 9][];
	public static int frameCount2, drawY2, frameCount3;
	public static int cursorY;
	private static Random cRand;
	private static Thread thread;
	private static boolean[] game;
	private static Sprite[] tabSprite;
	private static int target;
	private static int verticalHit;
	private static int auxValue;
	private static int[] auxTable;
	private static int screenWidth;
	private static int levelEnnemi;
	private static int levelAmiral;
	private static int bonusScore;
	private static int score;
	private static int opening;
	private static int scrollX;
	private static int scrollOffset;
	private static int actor;
	private static int unitCount;
	private static int tempValue;
	private static int stateId;
	private static int pushBack;
	private static int playerTypeActive;
	private static int[] timer2;
	private static int[] from;
	private static int[] bonusMissiles2;
	private static int[] heroType;
	private static int[] heroLife;
	private static int[] coords;
	private static int[] coords2;
	private static int[] startY;
	private static int[] enemyType;
	private static int[] enemyACoords;
	private static int[] action;
	private static int[] timer;
	private static int[] heroDirection;
	private static int[] effectActive;
	private static int[] effectX;
	private static int[] effectY;
	private static int[] heroState;
	private static int[] heroStats;
	private static StatsBlock cursor2;
	private static int[] dataTable;
	private static int[] bonus5;

	// Whether the unit's current action is inside its active frame window.
	private static final boolean isInRange(int i) {
		switch (heroType[i]) {
		case 0:
		case 1:
			if (dataTable[bonus5[action[i]] + 3] > 0
					&& timer[i] >= lookupValue(i, 3, 4)
					&& timer[i] <= lookupValue(i, 3, 5))
				return true;
			break;
		case 5:
			if (heroState[i] == 1) {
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
		from[11] = 0;
		// A type 5 actor in state 2 or higher makes no attack.
		if (heroType[actor] == 5)
			if (heroState[actor] >= 2)
				return;
		for (target = 0; target < unitCount; target++) {
			// Unless the actor is in action 13 or either side is type 5, direction 1 reaches only
			// targets at an equal or greater x, and direction 0 only those at an equal or smaller
			// x.
			if ((heroType[target] != 5 || levelEnnemi != 7)
					&& (playerTypeActive == actor || target == playerTypeActive
							|| heroType[actor] == 5 || levelEnnemi == 10)
					&& (target != 0 || timer2[13] == 0)
					&& (actor != 0 || heroType[target] != 4 || levelEnnemi != 9)
					&& (target != actor && action[target] != 26 && action[target] != 41
							&& action[target] != 31 && (heroType[target] == 5 || heroLife[target] > 0))
					&& (heroType[target] != 7 && heroType[target] != 2 && heroType[target] != 3)
					&& (action[actor] == 13 || heroType[target] == 5
							|| heroType[actor] == 5
							|| ((heroDirection[actor] != 1 || coords[actor] <= coords[target]) && (heroDirection[actor] != 0 || coords[actor] >= coords[target])))) {
				if (action[actor] == 13)
					verticalHit = checkHit(coords2[actor], coords2[target],
							enemyACoords[actor] + (enemyACoords[target] << 1));
				else if (heroType[target] == 4
						&& heroType[actor] != 5
						&& coords2[target] - (enemyACoords[target] << 1) > coords2[actor]
								- enemyACoords[actor])
					verticalHit = 0;
				else if (heroType[actor] == 5)
					verticalHit = checkHit(
							coords2[actor],
							coords2[target],
							coords2[actor] < coords2[target] ? (enemyACoords[target] << 1) + 5
									: (enemyACoords[actor] << 1));
				else
					verticalHit = checkHit(coords2[actor], coords2[target],
							(enemyACoords[target] << 1) + enemyACoords[actor]);

				if (checkHit(
						coords[actor],
						coords[target],
						enemyType[actor] + enemyType[target]
								+ lookupValue(actor, 3, 0)) == 1
						&& verticalHit == 1
						|| (heroType[actor] == 1 && action[actor] == 9))
					if (heroType[actor] != 1 || action[actor] != 9
							|| (timer[actor] <= 5 && verticalHit != 0
									&& (heroDirection[0] != 0 || coords[target] <= coords[actor])
									&& (heroDirection[0] != 1 || coords[target] >= coords[actor])
									&& -scrollX - scrollOffset + coords[target] >= 0
									&& -scrollX - scrollOffset + coords[target] < screenWidth)) {
						if ((heroType[actor] == 0 || heroType[actor] == 1) && heroType[target] != 4 && heroType[target] != 6 && heroType[target] != 5)
							heroDirection[target] = 1 - heroDirection[actor];
						if (levelAmiral == 4)
							cursor2.hitFlag = 1;

						if (action[target] != 26
								&& action[target] != 25
								&& heroType[target] == 0
								&& (heroType[actor] == 0 || heroType[actor] == 1)
								&& (action[target] < 27 || action[target] > 30) && action[target] != 38) {
							tempValue = randomBetween(0, 100);
							if (target == 0) {
								// With a bits 12-15 value of 2, the player defends when the roll
								// is below 35.
								if (tempValue < 5 + (heroStats[0] >> 12 & 0xF) * 15) {
									setUnitState(target, 25);
									timer2[15] = 1;
								}
							} else if (heroLife[target] > 0
									&& tempValue < ((heroState[target] >> 12 & 0xF) - 1)
											* 10 + (heroStats[0] >> 12 & 0xF)
											* 5) {
								if (tempValue % 2 == 0) {
									if (randomBetween(0, 10) < 5) {
										heroDirection[target] ^= 1;
										setUnitState(target, 24);
										// Continue skips damage, effects and the hit count for
										// this target.
										continue;
									}
									setUnitState(target, 26);
									continue;
								}
								setUnitState(target, 25);
							}
						}
						if (actor == 0) {
							// A hit while the window is still open extends the combo. Every hit
							// reopens the window at 6.
							if (timer2[9] > 0) {
								timer2[8]++;
								cursor2.bestCombo = maxValue(cursor2.bestCombo, timer2[8]);
							} else
								timer2[8] = 0;
							timer2[9] = 6;
							if (action[target] != 25)
								queueEvent(0, 6);
							queueEvent(0, 4);
							score += bonusMissiles2[26];

							if (levelAmiral == 4
									&& target > 2
									&& heroType[target] == 0) {
								setMenuCode(107);
								// Returning here skips the remaining targets and the hit sound.
								return;
							}
							if (heroType[0] == 1) {
								bonusMissiles2[48] += 2;
							}
						} else if (target == 0 && action[0] != 25)
							score -= bonusMissiles2[28];
						bonusMissiles2[48] += 2;
						if (heroType[actor] != 5) {
							tempValue = dataTable[bonus5[action[actor]] + 5]
									- timer[actor] + 1;
							// The first read gives an offset that depends on the timer. With an
							// entry of 4 and a timer of 2, the offset is 3, so it reads entry +8.
							tempValue = dataTable[bonus5[action[actor]] + 5 + tempValue];
							tempValue += randomBetween(-3, 4)
									+ (timer2[8] > 50 ? 25 : timer2[8] / 2);
							// The stat nibble scales damage: 2 keeps it, 0 gives 80%. Multiplying
							// before dividing limits truncation.
							tempValue = tempValue * (8 + (heroStats[actor] >> 0 & 0xF)) / 10;
							if (levelEnnemi == 5 && actor == 0)
								tempValue *= 2;
							if (heroType[actor] == 1)
								tempValue *= 2;
							// This zeroes the damage after the doublings, but the flag below is
							// still consumed.
							if (action[target] == 25)
								tempValue = 0;
							if (actor == 0 && bonusMissiles2[25] == 1) {
								queueEvent(0, 10);
								tempValue *= 2;
								bonusMissiles2[25] = 0;
							}
							if ((target != 0 && (heroType[target] == 0 || heroType[target] == 1))
									|| (target == 0 && levelEnnemi == 10)) {
								from[14] = tempValue;
								queueEvent(target, 5);
							}
						}

						if (heroType[target] != 6) {
							if (heroType[actor] == 5) {
								// The divisor is at least 1. A distance of 60 with a size of 20
								// gives 3, so the damage is 20/3 = 6.
								tempValue = heroType[target] == 4 ? 20 / maxValue(
										1,
										absValue(coords[target] - coords[actor])
												/ enemyType[target])
										: 50;
								if (target == 0) {
									heroDirection[target] = coords[actor] < coords[target] ? 0 : 1;
									timer2[12] = 0;
									stateId = coords2[actor] < coords2[target]
											- enemyACoords[target] ? 38
											: 29 + randomBetween(0, 2);
									setUnitState(target, stateId);
									pushBack = lookupValue(0, 1, timer[0]);
									if (heroDirection[0] == 0)
										coords[0] -= pushBack;
									else
										coords[0] += pushBack;
									coords2[0] -= lookupValue(0, 2, timer[0]);
								}
							}
							if (actor == 0 && levelEnnemi == 9
									&& heroType[target] == 5
									&& coords2[target] < coords2[1] - (enemyACoords[1] << 1) - 4)
								tempValue = 1000;
							// Unit 0 loses life only when levelEnnemi is 10.
							if (target != 0 || levelEnnemi == 10)
								heroLife[target] -= tempValue;

							if (levelEnnemi == 10 && target == 0)
								bonusMissiles2[47] = 1;
							if (heroLife[target] < 0)
								heroLife[target] = 0;
						}

						// Type 6 takes no damage above. Here it falls only when its life is
						// exactly 3.
						if ((heroType[target] == 4 || heroType[target] == 5) && heroLife[target] <= 0
								|| heroType[target] == 6 && heroLife[target] == 3) {
							setMenuCode(102);
							if (levelEnnemi == 7 && heroType[target] == 4)
								bonusScore += (enemyType[target] << 1) / 30 * ((enemyACoords[target] << 1) / 30);
							playSound(12);
							queueEvent(target, 8);
							if (heroType[target] == 5 || heroType[target] == 4)
								score += bonusMissiles2[27];
							if (heroType[target] == 6) {
								tempValue = randomBetween(0, 100);
								if (tempValue < 60)
									heroLife[target] = 0;
								else
									heroLife[target] = 1;
								// Current Y and start Y both move up 40.
								coords2[target] = startY[target] = coords2[target] - 40;
								enemyACoords[target] = 3;
								enemyType[target] = 3;
								if (heroLife[target] == 0)
									spawnEffect(target, 5, -2, 0);
								action[target] = 0;
							} else {
								if (levelEnnemi == 7) {
									bonusMissiles2[76] = target;
									// Return at once, since initLevel rebuilds the level state.
									initLevel();
									return;
								}
								heroType[target] = 7;
							}
							// A kill ends resolution for this call, so later targets are not
							// checked.
							return;
						}

						if (action[target] != 25 && heroType[actor] != 5) {
							switch (action[actor]) {
							case 9:
								tempValue = 31;
								break;
							case 11:
								tempValue = action[target] > 32 ? 38 : randomBetween(32, 35);
								break;
							default:
								if (action[target] < 38) {
									tempValue = randomBetween(0, 4);
									// A roll of 0 gives 27, and any other roll v gives 28 + v, so
									// 28 is never picked.
									tempValue = tempValue == 0 ? 27 : 29 + tempValue - 1;
								}
								break;
							}
							if (heroType[target] != 4
									&& heroType[target] != 6
									&& heroType[target] != 5) {
								if (action[target] < 38)
									setUnitState(target, tempValue);
							} else if (action[target] != 27)
								setUnitState(target, 27);
						}

						if (target == 0 && action[0] != 25) {
							if (action[target] >= 27)
								timer2[12] = 0;
							playSound(10);
							timer2[14] = 1;
						}
						effectActive[actor] = 1;
						// The effect sits midway, shifted 5 toward the facing. Positions 100 and
						// 120 give 105 for direction 0.
						effectX[actor] = (coords[target] + coords[actor]) / 2;
						if (heroDirection[actor] == 0)
							effectX[actor] -= 5;
						else
							effectX[actor] += 5;
						effectY[actor] = coords2[actor] - enemyACoords[actor];

						from[11]++;

						// On level 10, hitting the active unit hands control to the actor for +1
						// point. A knockout adds 4 more.
						if (levelEnnemi == 10
								&& target == playerTypeActive) {
							tabSprite[actor].points++;
							playerTypeActive = actor;
							opening = 40;
							if (heroLife[target] <= 0)
								tabSprite[actor].points += 4;
						}
					}
			}
		}
		if (from[11] > 0) {
			if (target == 0 && action[0] != 25) {
				playSound(10);
				timer2[14] = 1;
			}
			switch (action[actor]) {
			case 9:
			case 13:
			case 17:
				playSound(7);
				break;
			case 11:
				playSound(6);
				break;
			default:
				playSound(5);
				break;
			}
		} else if (actor == 0) {
			if (action[0] == 13)
				playSound(7);
			else if (timer[0] == lookupValue(0, 0, 0)
					|| (action[0] == 15 && timer[0] == 4))
				playSound(3);
		}
	}

}
