import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

public final class MainScreen extends Canvas implements Runnable {

	public int deviceCode = -21;
	public int deviceVariant = -22;
	public int currentSound;
	public Player[] players = new Player[21];
	public static boolean soundEnabled = true;
	private static Midlet midlet;
	private static Display display;
	private static DataInputStream input;
	public static int modeTitle;
	public static int modePlay;
	public static int modeEnd;
	public static int mode;
	private static int[] easeTable;
	private static Particle[] particles;
	private static int score;
	private static int level;
	private static int bonus;
	private static int highScore;
	private static Clock clock;
	private static int clockValue;
	private static int[] bonusTable;
	private static Animation animation;
	private static Keypad keypad;
	private static int[] mixTable;
	private static int stageX;
	private static int stageY;
	private static int stageWidth;
	private static int stageCount;
	private static int stageState;
	private static int cursorY;
	private static int cursorFrame;
	private static int dragY;
	private static int spawnDelay;
	private static int hintTimer;
	private static int hintIndex;
	private static int flashTimer;
	private static int flashColor;
	private static int fadeLevel;
	private static int fadeStep;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	private static int gridWidth;
	private static int gridHeight;
	private static int gridLeft;
	private static int gridTop;
	private static int itemIndex;
	private static int popupTimer;
	private static int popupIndex;
	private static int bonusTimer;
	private static int bonusValue;
	private static int timeLeft;
	private static int stageIndex;
	private static int stageTotal;
	private static int[] effectY;
	private static int[] itemStates;
	private static int[] unlockStates;
	private static int[] descriptionSeen;
	private static int[] objX;
	private static int[] objY;
	private static int[] objDestX;
	private static int[] objDestY;
	private static int[] objType;
	private static int[] objState;
	private static int[] objTimer;
	private static int[] objFlags;
	private static int[] objValue;
	private static int[] objTarget;
	private static int[] objDelay;
	private static int[] objDir;
	private static int[] objAnim;
	private static int[] objWidth;
	private static int[] objLife;
	private static int[] objOwner;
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
	private static Layer layer;
	private static int[] pathX;
	private static int[] pathY;
	private static int[] pathLength;
	private static int[] pathFlags;
	private static byte[][] shapeTable;
	private static int[] scoreSteps;

	private static final void drawWorld() {
		int pad1 = 0, pad2 = 0;
		// Screen position is world position plus origin, and the velocity terms add the shake.
		flashTimer = -fadeLevel - scrollX;
		flashColor = fadeStep + scrollY;

		setTextColorMode(3);
		for(int slot = 0; slot < 15; slot = slot + 1) {
			if (popY[slot] > 0) {
				itemIndex = getUnsignedByte(shapeTable[popX[slot]], popY[slot]);
				// getUnsignedByte yields an unsigned 0..255 value, and this folds it back to signed, e.g.
				// 200 becomes -56. Negative entries mean no frame is drawn, and 99 marks a rising
				// number effect.
				if (itemIndex > 127) 
					itemIndex = itemIndex - 256;
				if (popX[slot] == 8) {
					popupTimer  = popColor[slot] * 2 / 30;
					pad2 = 0;
					while (pad2 < maxInt(1, popSpeed[slot])) {
						level = 0;
						while (level < maxInt(1, popupTimer)) {
							// The popColor terms cancel, so tile i is drawn at flashTimer + popValue +
							// i*30 - 1. The width is counted in 30 px tiles, e.g. popColor 45
							// gives 45*2/30 = 3 tiles.
							drawImage(flashTimer + popValue[slot] - popColor[slot] + level * 30 + popColor[slot] - 1, flashColor + popTimer[slot] - pad2 * 30, 300 + itemIndex);
							level = level + 1;
						}
						pad2 = pad2 + 1;
					}
				} else if (popX[slot] == 10) {
					// Drawn in screen coordinates. It slides left 1 px per frame while the timer
					// is above 3, then parks at -36.
					popupTimer = popValue[slot] + 66;
					popupIndex = popTimer[slot];
					setTextColor(3);
					if (popY[slot] >= 2) {
						drawHLine(popupTimer, stageX, popupIndex + 3);
						drawHLine(popupTimer, stageX, popupIndex + 6);
						fillRectCorners(popupTimer, popupIndex + 8, stageX, popupIndex + 9);
						drawImage(popValue[slot], popupIndex, 75);
					} else {
						drawHLine(0, stageX, popupIndex + 8);
					}
					if (popY[slot] > 3)
						popValue[slot] = popValue[slot] - 1;
					else
						popValue[slot] = -36;
				} else if (popX[slot] == 11) {
					drawImage(flashTimer + popValue[slot], flashColor + popTimer[slot], 77);
					popTimer[slot] = popTimer[slot] - 1;
				} else if (popX[slot] == 5) {
					// Sits above the linked actor's head. Subtracting the signed table value makes
					// it bob.
					popupIndex = flashColor + objDestY[popSpeed[slot]] - objState[popSpeed[slot]] * 2 - 10 - 8 - itemIndex;
					popupTimer = drawTimeText(popColor[slot], flashTimer + objDestX[popSpeed[slot]], popupIndex, 10);
					setTextColor(0);
					fillRectCorners(popupTimer - 5, popupIndex + 2, popupTimer, popupIndex + 4);
					setTextColor(3);
					drawHLine(popupTimer - 4, popupTimer - 1, popupIndex + 3);
				} else if (popX[slot] == 9) {
					if (objX[popSpeed[slot]] != 7) {
						popValue[slot] = objDestX[popSpeed[slot]];
						popTimer[slot] = objDestY[popSpeed[slot]] - 15 - 60;
						if (popY[slot] >= 4)
							popupTimer = popY[slot] - 1;
						else 
							popupTimer = popY[slot] + 2;
						drawTimeText(itemIndex-100, flashTimer + popValue[slot] + 11, flashColor + popTimer[slot], popupTimer);
						setTextColorMode(3);
					}
				} else if (popX[slot] == 6 || popX[slot] == 7) {
					pad2 = 0;
					while (pad2 < 3) {
						// scoreSteps holds 6 ints per frame, three (x,y) pairs, starting with
						// timer 5 at row 0. A (0,0) pair hides that piece.
						popupTimer = scoreSteps[(5 - popY[slot]) * 6 + pad2 * 2];
						popupIndex = scoreSteps[(5 - popY[slot]) * 6 + pad2 * 2 + 1];
						popupTimer = popupTimer * 1;
						popupIndex = popupIndex * 1;
						if (popupTimer != 0 || popupIndex != 0) {
							drawImage(flashTimer + popValue[slot] + popupTimer,  flashColor + popTimer[slot] + popupIndex, 0 + (68 + pad2));
						}
						pad2 = pad2 + 1;
					}
				} else {
					if (itemIndex == 99) {
						popTimer[slot] = popTimer[slot] - (popY[slot] + 1);
						if (popColor[slot] > 0) {
							popupTimer = flashTimer + popValue[slot] + (popY[slot] == 5 ? 23 : 11);
							popupIndex = flashColor + popTimer[slot] + popY[slot] * 3;
							drawTimeText(popColor[slot], popupTimer, popupIndex, popY[slot]);
							drawImage(popupTimer - 3, popupIndex, 74);
							setTextColorMode(3);
						}
					} else if (itemIndex >= 0 && (objWidth[popSpeed[slot]] != -1 || (popX[slot] != 14 && popX[slot] != 12))) {
						drawImageMirrored(flashTimer + popValue[slot], flashColor + popTimer[slot], 300 + itemIndex, popColor[slot]);
					}
				}
				// Each frame uses up one tick, and a slot at 0 is idle.
				popY[slot] = popY[slot] - 1;
			}
		}
		
		// Slots are drawn in reverse, so unit 0 is painted last and lands over the others.
		for(int slot = gridTop - 1; slot >= 0; slot = slot - 1) {
			if (objX[slot] != 7) {
				if (slot == 0) {
					if (itemStates[13] > 0)
						itemStates[13] = itemStates[13] - 1;
					// While the counter runs down, every frame where it is 1 mod 3 is skipped,
					// which makes the unit flicker. At 0 it is always drawn.
					if (itemStates[13] % 3 == 1)
						continue;
					setTextColorMode(3);
					bonusTimer = flashTimer + objDestX[slot];
					bonusValue = flashColor + objDestY[slot];
					timeLeft = 0;
					// Adding plus or minus 1 to the facing swaps the mirror flag for frames 2 and
					// 3 of action 15. Facing 0 draws as 1, and facing 1 draws as 0.
					if (objX[slot] == 1 && objTimer[slot] == 15 && objFlags[slot] >= 2 && objFlags[slot] <= 3)
						timeLeft = objTarget[slot] == 0 ? 1 : -1;
					int destX = 0, destY = 0, frame = 0, flip = 0;
					// On even timer values up to 4 only the bare body frame is shown. Other units
					// skip drawing entirely under the same condition.
					if (objTimer[slot] == 41 && objFlags[slot] <= 4 && objFlags[slot] % 2 == 0) {
						destX = bonusTimer;
						destY = bonusValue;
						frame = 341 + objValue[slot];
						flip = objTarget[slot] + timeLeft;
						drawImageMirrored(destX, destY, frame, flip);
					} else if (objX[slot] == 0 || objX[slot] == 1) {
						itemIndex = pathLength[objValue[slot]];
						popupTimer = pathFlags[objValue[slot]];
						// -127 in these tables marks a frame with no attachment point.
						if (itemIndex != -127 && popupTimer != -127) {
							if (objTarget[slot] == 1) {
								// Mirrors the offset about the body, e.g. 5 becomes -4.
								itemIndex = -itemIndex + 1;
							}
							drawImageMirrored(bonusTimer + itemIndex, bonusValue + popupTimer, 0 + (44 + stageIndex % 4), objTarget[slot]);
						}
						
						itemIndex = pathX[objValue[slot]];
						popupTimer = pathY[objValue[slot]];
						if (itemIndex != -127 && popupTimer != -127) {
							if (objTarget[slot] == 1) {
								itemIndex = -itemIndex + 1;
							}
							if (objX[slot] == 1) {
								drawImage(bonusTimer + itemIndex, bonusValue + popupTimer, 0 + (8 + stageIndex % 2));
							}
							
							drawImageMirrored(bonusTimer, bonusValue, 341 + objValue[slot], objTarget[slot] + timeLeft);
							
							destX = bonusTimer + itemIndex;
							destY = bonusValue + popupTimer;
							frame = 204 + itemStates[5];
							flip = objTarget[slot];
						} else {
							destX = bonusTimer;
							destY = bonusValue;
							frame = 341 + objValue[slot];
							flip = objTarget[slot] + timeLeft;
						}
						drawImageMirrored(destX, destY, frame, flip);
					}
					/* Dibuja efectos con el personaje */
					itemIndex = lookupValue(slot, 1, 0);
					if ((itemIndex & 32) == 32) {
						popupTimer  = lookupValue(slot, 3, 1);
						if (popupTimer != 12 && popupTimer != 14 || objWidth[slot] != -1) {
							popupIndex  = getUnsignedByte(shapeTable[popupTimer], objFlags[slot]);
							if (popupIndex > 127 ) { popupIndex = popupIndex - 256; }
							if (popupIndex >= 0)
								drawImageMirrored(bonusTimer, bonusValue, 300 + popupIndex, objTarget[slot] + timeLeft);

							if (objValue[slot] == 66) {
								popupIndex = 0;
								popupTimer = objTarget[slot] == 0 ? 1 : -1;
								int rowY = bonusValue - 69;
								int stepH = 1;
								/* Repite la imagen hacia arriba hasta salir de la pantalla */
								while (true) {
									level = rowY - stepH;
									if (level <= 0) {
										break;
									}
									drawImageMirrored(bonusTimer + (16 + 12 * popupIndex) * popupTimer, level, 322, objTarget[slot]);
									popupIndex = popupIndex + 1;
									rowY = level;
									stepH = 27;
								}
							}

						}
					}
					
					if (objTimer[0] == 25 && objFlags[0] <= 2 && itemStates[15] == 1) {
						drawImage(bonusTimer, bonusValue - (objState[0] << 1) - 3, 76);
					}
					
				} else if (objX[slot] == 4) {
					setTextColor(3);
					itemIndex = flashTimer + objDestX[slot] - objType[slot];

					if (objTimer[slot] == 27 && objFlags[slot] == 1) {
						drawVLine(itemIndex - 2, flashColor + objDestY[slot] - 32, flashColor + objDestY[slot] - 10);
					}
					
					fillRectCorners(itemIndex, flashColor + objDestY[slot] - (objState[slot] << 1), flashTimer + objDestX[slot] + objType[slot] - 1, flashColor + objDestY[slot] - 1);
					/* Calcula el número de celdas de 30 en anchura y altura */
					timeLeft = (objType[slot] << 1) / 30;
					popupTimer = (objState[slot] << 1) / 30;
					popupIndex = timeLeft * popupTimer * (cursorY == 9 ? 60 : 25);
					
					// Worked example: a 60x90 block is 2x3 cells, so its full value is 2*3*25 =
					// 150. A value of 75 gives 50 percent, then 50*4/100 = 2, so the stage is 4 -
					// 2 = 2.
					bonusValue = objY[slot] * 100 / (popupIndex);
					bonusValue = bonusValue * 4 / 100;
					bonusValue = 4 - bonusValue;
					
					pad2 = 0;
					while (pad2 < popupTimer) {
						// Rows fill from the bottom. With stage 2, row 0 uses frame 309, row 1
						// uses frame 308 and row 2 is left empty. The stage is capped at 3 so only
						// frames 308 to 310 are used.
						popupIndex = bonusValue - pad2;
						if (popupIndex > 0) {
							if (popupIndex > 3) popupIndex = 3;
							level = 0;
							while (level < timeLeft) {
								drawImage(itemIndex + 15 + 30 * level, flashColor + objDestY[slot] - pad2 * 30 - 2, 300 + (8 + popupIndex - 1));
								level = level + 1;
							}
						}
						pad2 = pad2 + 1;
					}

					if (cursorY == 9) {
						// End caps are drawn only where the neighbouring slot is not another
						// block. The slot bounds keep slot + 1 and slot - 1 inside the arrays.
						if (slot < 10 && objX[slot + 1] != 4) {
							drawImage(itemIndex + objType[slot] + 15, flashColor + objDestY[slot], 327);
						}
						if (slot > 1 && objX[slot - 1] != 4) {
							drawImage(itemIndex - objType[slot] + 15 - 1, flashColor + objDestY[slot], 328);
						}
					}
				} else if (objX[slot] == 6) {
					popupTimer = 1;
					if (objY[slot] == 1) {
						itemIndex = 67;
					} else if (objY[slot] == 3) {
						itemIndex = 4;
					}
					if (objTimer[slot] == 27 && objFlags[slot] > 0) {
						drawImage(flashTimer + objDestX[slot], flashColor + objDestY[slot], 300 + (20 - objFlags[slot]));
					} else if (objY[slot] == 2) {
						drawImage(flashTimer + objDestX[slot], flashColor + objDestY[slot], 204 + layer.third);
					} else {
						drawImage(flashTimer + objDestX[slot], flashColor + objDestY[slot], 0 + (itemIndex + stageIndex % popupTimer));
					}
				} else if (objX[slot] == 5) {
					if (objLife[slot] < 4 && objLife[slot] >= 0) {
						itemIndex = 26 - objLife[slot];
						// Health 0 to 3 maps to frames 326, 325, 325 and 323. The value 24 is
						// redirected to 25.
						if (itemIndex  == 24) itemIndex = 25; 
						drawImage(flashTimer + objDestX[slot], flashColor + objDestY[slot], 300 + itemIndex);
					} else {
						if ((cursorY == 9 && objDestY[slot] > -spawnDelay - 200 && objDestY[slot] < objDestY[1] - 30 && objTimer[slot] != 27) || (cursorY >= 1 && cursorY <= 3 && objDestY[slot] > -spawnDelay - 200 && objDestY[slot] < objDestY[0])) {
							level = 0;
							while (level < 3) {
								bonusTimer = (cursorY == 9 ? flashColor + objDestY[1] - 50 : hintIndex) + 10 * level;
								// One of the three markers is tinted, and the tinted one steps
								// down each frame.
								if (stageIndex % 3 == level) {
									drawImageSet(flashTimer + objDestX[slot], bonusTimer, 71, 1877, 71);
								} else {
									drawImage(flashTimer + objDestX[slot], bonusTimer, 71);
								}
								level = level + 1;
							}
						}
						drawImage(flashTimer + objDestX[slot], flashColor + objDestY[slot], 72);
						drawImage(flashTimer + objDestX[slot], flashColor + objDestY[slot], 0 + (2 + stageIndex % 2));
					}
				} else if (objX[slot] == 2) {
					drawImage(objDestX[slot], objDestY[slot], 329 + stageIndex % 2);
				} else if (objX[slot] == 3) {
					drawEntity(slot);
				} else {
					if (objTimer[slot] != 41 || objFlags[slot] > 4 || objFlags[slot] % 2 != 0) {
							if (slot != 0 && objY[slot] > 0) {
							setTextColor(3);
							/* Barras de energía */
							itemIndex = flashTimer + objDestX[slot] - objType[slot];
							// Centres the 45 px bar over the unit, e.g. half width 30 moves it (60
							// - 45)/2 = 7 px right of the left edge.
							itemIndex = itemIndex + (objType[slot] * 2 - 45) / 2;
							popupTimer = flashColor + objDestY[slot] - objState[slot] * 2 - 10;
							// This is the bar's full value. For level 10 it is 5 times bits 8 to
							// 11 of objOwner plus 100, e.g. 2 gives 110. Otherwise it is 50 times the
							// top health nibble plus 50, e.g. 3 gives 200. A value of 0 hides the
							// bar.
							popupIndex = ((cursorFrame == 4 || cursorY == 12) ? 0 : (cursorY == 10 ? 100 * (5 * ((objOwner[slot] >> 8) & 0xF)) / 100 + 100 : 50 * ((objLife[slot] >> 12) & 0xF) + 50));
							if (cursorY == 8)
								popupIndex = popupIndex * 10;
							if (popupIndex > 0) {
								setTextColor(3);
								fillRectCorners(itemIndex, popupTimer, itemIndex + 45, popupTimer + 3);
								setTextColor(46);
								fillRectCorners(itemIndex + 1, popupTimer + 1, itemIndex + 1 + minInt(43, objY[slot] / maxInt(1, popupIndex / 45)), popupTimer + 3 - 1);
							}
						}
						if (objX[slot] == 0) {
							drawImageMirrored(flashTimer + objDestX[slot], flashColor + objDestY[slot], 341 + objValue[slot], objTarget[slot]);  
						}
						if (objX[slot] == 0 || objX[slot] == 1) {
							if (cursorY == 10) {
								setColorsAligned(3, 0, 1);
								drawText(flashTimer + objDestX[slot], flashColor + objDestY[slot] - 82, particles[slot - 1].name);
							}
							
							itemIndex = pathX[objValue[slot]];
							popupTimer = pathY[objValue[slot]];
							if (itemIndex != -127 && popupTimer != -127){
								if (objTarget[slot] == 1) {
									itemIndex = -itemIndex;
								}
								if (objX[slot] == 0) {
									if (cursorY == 12) {
										popupIndex = 18;
									} else if (cursorFrame == 4) {
										popupIndex =  slot >= 1 && slot <= 2 ? 25 : 36; 
									} else {
										if (cursorY == 10)
											popupIndex = particles[slot - 1].type;
										else if (cursorFrame == 7)
											popupIndex = 35;
										else {
											popupIndex = ((objLife[slot] >> 12) & 0xF);
											// A nibble of 0 is shown as 1, so frames run 32 to 46.
											popupIndex = popupIndex == 0 ? 1 : popupIndex;
											popupIndex = popupIndex + 31;
										}
									}
									
									if (layer.second == slot)
										popupIndex = layer.third;
									
									drawImageMirrored(flashTimer + objDestX[slot] + itemIndex, flashColor + objDestY[slot] + popupTimer, 204 + popupIndex, objTarget[slot]);
								}
							}
						}
					}
				}

				if (cursorY == 10) {
					if (stageTotal == slot && objX[slot] != 7)
						drawImageSet(flashTimer + objDestX[slot], flashColor + objDestY[slot] - (objState[slot] << 1) - 30 - trigValue(stageIndex * 10) / 10, 71, 1877, 71);
					drawTimeText(particles[slot].score, flashTimer + objDestX[slot] + (objType[slot] * 2 - 45) / 2 - 24, flashColor + objDestY[slot] - objState[slot] * 2 - 16, 10);
				}
					
			}
		}
		if (objX[0] == 1 && objTimer[0] == 9 && (objFlags[0] >= 1 & objFlags[0] <= 3)) {
			itemIndex = flashTimer + objDestX[0] + 38;
			popupTimer = flashColor + objDestY[0] - 17;
			popupIndex = stageX;
			bonusTimer = popupTimer + 12;
			if (objTarget[0] == 0) {
				itemIndex = itemIndex - 76;
				popupIndex = 0;
			}
			setTextColor(0);
			setTextColor(3);
			fillRectCorners(itemIndex, popupTimer - 2, popupIndex, popupTimer - 1);
			fillRectCorners(itemIndex, bonusTimer, popupIndex, bonusTimer + 1);
		}

		effectY[4] = 0;
		for (int slot = gridTop - 1; slot >= 0; slot = slot - 1) {
			if (objX[slot] != 7 && objX[slot] != 5) {
				if (objDelay[slot] > 0) {
					popupTimer = randomInRange(14, 16);
					popupIndex = randomInRange(0, 2);
					bonusTimer = randomInRange(-5, 6);
					bonusValue = randomInRange(-3, 12);
					drawImage(flashTimer + objDir[slot] + bonusTimer, flashColor + objAnim[slot] + bonusValue, 300 + popupTimer);
					objDelay[slot] = objDelay[slot] - 1;
				} 
				if (objX[slot] == 3) {
					gridLeft = slot;
					drawActorMarker();
					drawActorInfo();
					if (objLife[slot] > 0) {
						objLife[slot] += 2;
					}
				}
			}
		}
		
		if (cursorY == 12) {
			drawPanel();
			if (descriptionSeen[53] > 0) {
				gridLeft = 1;
				drawActorMarker();
				drawActorInfo();
				if (objLife[1] > 0) {
					objLife[1] += 2;
				}
			}
		}
	}

	private static final void drawHud() {
		/* Rellena el borde lateral según el desplazamiento horizontal */
		setTextColor(3);
		// Covers the strip uncovered by the horizontal shake on whichever side it opens.
		if(scrollX > 0) {
			fillRectCorners(0, 0, scrollX, stageY);
		} else if (scrollX < 0) {
			fillRectCorners(stageX - 1 + scrollX, 0, stageX - 1, stageY);
		}
		score = 0;
		while (score < dragY) {
			if (trailLife[score] == 1 || trailLife[score] > 100) {
				popupTimer = 0;
				itemIndex = 0;
				// Values above 100 pin the timer at 9, holding that frame.
				if (trailLife[score] > 100) {
					trailType[score] = 9;
				}
				bonusTimer = trailType[score] % 10;
				// Over the 10 step cycle the frame offset runs 0,0,1,2,3,2,1,0,0,0. Step 9 also
				// drops the image 1 px.
				if (bonusTimer >= 2 && bonusTimer <= 4) {
					itemIndex = bonusTimer - 1;
				} else if (bonusTimer >= 5 && bonusTimer <= 6) {
					itemIndex = 6 - bonusTimer + 1;
				}
				if (bonusTimer == 9) popupTimer  = 1;
				if (trailType[score] >= 5 && trailType[score] <= 14) {
					if (48 + itemIndex < 51)
						drawImageSet(flashTimer + trailX[score], flashColor + trailY[score], 0 + (48 + itemIndex), 2120, 0 + (48 + itemIndex));
					else
						drawImageSet(flashTimer + trailX[score], flashColor + trailY[score], 0 + (48 + itemIndex), 2199, 0 + (48 + itemIndex));
				} else {
					drawImage(flashTimer + trailX[score], flashColor + trailY[score] + popupTimer, 0 + (48 + itemIndex));
				}
				trailType[score] = trailType[score] + 1;
				if (trailType[score] >= 20) {
					trailType[score] = 0;
				}
			} else {
				// Timers 20 and 21 draw frames 65 and 66 both unmirrored and mirrored, and 22
				// resets the timer to 0.
				if (trailType[score] >= 20) {
					popupTimer = 0;
					if (trailType[score] <= 21) 
						popupTimer = 65 + trailType[score] - 20;
					if (popupTimer != 0) {
						level = 0;
						while (level < 2) {
							drawImageMirrored(flashTimer + trailX[score], flashColor + trailY[score], 0 + popupTimer, level);
							level = level + 1;
						}
						trailType[score] = trailType[score] + 1;
					} else {
						trailType[score] = 0;
					}
				}
			}
			score = score + 1;
		}
		
		if (cursorFrame != 0 && cursorY != 12) {
			drawPanel();
			drawLabels();
		}
		
		if (cursorY == 8 || (cursorY == 12 && descriptionSeen[58] == 3 && descriptionSeen[66] == 10)) {
			drawFrame();
		}
		
		setTextColor(3);
		drawRectOutline(0, 0, stageX - 1, stageY);
		
		if (cursorY == 4) {
			score = 0;
			while (score < 2) {
				drawImageMirrored(stageX - 10 - (stageX - 20) * (score), fadeStep + objDestY[1] - 25, 108, score);
				score = score + 1; 
			}
			setTextColor(3);
			fillRectCorners(0, stageWidth - stageState, stageX, stageWidth);
			bonus = (stageX - 48 - 110) / 2;
			highScore = stageWidth - stageState / 3 * 2;
			score = 0;
			while (score < 12) {
				unlockStates[18] = score;
				checkReady2();
				setTextColor((itemStates[4] >> score & 1) == 1 ? (descriptionSeen[20] == 1 ? 0 : 109) : 2);
				if (score >= 10)
					setTextColor(30);
				fillRectCorners(bonus, highScore, bonus + 3, highScore + 3);
				if (score < 11)
					drawPixel(bonus + 9, highScore + 1, 2);
				if (score == descriptionSeen[51]) {
					setTextColor(137);
					drawRectOutline(bonus - 3, highScore - 3, bonus + 6, highScore + 6);
				}
				bonus = bonus + 15;
				score = score + 1;
			}
		}
		
		if (cursorY == 10 && particles[0].timer > 0)
			drawTimeText(particles[0].timer / 2, hintTimer + 34, hintIndex, 5);
		
	}

	private static final void updateCamera() {
		if (scrollX != 0) {
			// The shake reverses and shrinks each frame. Java division truncates toward zero, so 9
			// becomes -3, 1, 0 here, and scrollY goes 9, -6, 4, -2, 1, 0.
			scrollX = -(scrollX) * 1 / 3;
		}
		if (scrollY != 0) {
			scrollY = -(scrollY) * 2 / 3;
		}
		
		// Holds the previous anchor so scrollSpeed ends up as this frame's horizontal scroll.
		scrollSpeed = fadeLevel;
		
		/* Elige el punto a seguir según el modo de cámara */
		switch (descriptionSeen[60]) {
		case 0:
			// Facing 0 puts the unit at 2/3 of the width, otherwise 1/3, e.g. 160 or 80 on a 240
			// px screen.
			itemIndex = (objTarget[0] == 0 ? stageX * 2 : stageX) / 3;
			popupTimer = stageY * 2 / 3;
			popupIndex = 0;
			break;
		case 1:
			itemIndex = (objTarget[0] == 0 ? stageX * 2 : stageX) / 3;
			popupTimer = stageY / 3;
			popupIndex = 0;
			break;
		case 2:
			itemIndex = stageX >> 1;
			popupTimer = stageY >> 1;
			popupIndex = 0;
			break;
		case 4:
			itemIndex = descriptionSeen[62];
			popupTimer = descriptionSeen[63];
			popupIndex = descriptionSeen[61];
			break;
		default:
			break;
		}
		// Mode 3 leaves the horizontal camera alone. The vertical limits below still apply.
		if (descriptionSeen[60] != 3) {
			unlockStates[0] = objDestX[popupIndex] - itemIndex;
			// Screen y is fadeStep + objDestY, so fadeStep is negated relative to x.
			unlockStates[1] = -(objDestY[popupIndex] - popupTimer);
			if (fadeLevel != unlockStates[0]) {
				// Eases toward the target by cutting the remaining gap to a third each frame, e.g.
				// target 90 from 0 gives 60, 80, 87, 89, 90. Integer division makes a gap under 3
				// snap straight to the target.
				fadeLevel = unlockStates[0] - (unlockStates[0] - fadeLevel) / 3;
			}
			if (fadeStep != unlockStates[1]) {
				fadeStep = unlockStates[1] - (unlockStates[1] - fadeStep) / 3;
			}
			// A stage narrower than the screen is centred with a negative anchor, e.g. 240 vs 200
			// gives -20. Otherwise x stays within 0..gridHeight - stageX.
			if (gridHeight < stageX) {
				fadeLevel = -(stageX - gridHeight) / 2;
			} else if (fadeLevel > gridHeight - stageX) {
				fadeLevel = gridHeight - stageX;
			} else if (fadeLevel < 0) {
				fadeLevel = 0;
			}
		}
		// When the vertical range is shorter than the screen it is centred. Otherwise fadeStep
		// stays between descriptionSeen[24] + stageY and spawnDelay.
		if (spawnDelay - descriptionSeen[24] < stageY) {
			fadeStep = gridWidth + (stageY - (spawnDelay - descriptionSeen[24])) / 2;
		} else if (fadeStep - stageY < descriptionSeen[24]) {
			fadeStep = descriptionSeen[24] + stageY;
		} else if (fadeStep > spawnDelay) {
			fadeStep = spawnDelay;
		}
		/* Desplaza los valores de fondo y los reinicia al salir por la izquierda */
		score = 0;
		while (score < 4) {
			// The four layers move 1, 2, 3 and 1 px per frame and wrap to gridHeight past -70.
			itemStates[22 + score] -= score % 3 + 1;
			if (itemStates[22 + score] < -70)
				itemStates[22 + score] = gridHeight;
			score = score + 1;
		}
		scrollSpeed = fadeLevel - scrollSpeed;
	}



}
