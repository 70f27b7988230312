import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

public final class MainScreen extends Canvas implements Runnable {

	public int cursorRow = -21;
	public int cursorCol = -22;
	public int frameTick;
	public Player[] sounds = new Player[21];
	public static boolean soundEnabled = true;
	private static Midlet midlet;
	private static Display display;
	private static DataInputStream dataStream;
	public static int frameCount2;
	public static int cursorY;
	public static int drawY2;
	public static int frameCount3;
	private static int[] gridStates;
	private static Sprite[] sprites;
	private static int loopIndex;
	private static int loopIndex2;
	private static int baseX;
	private static int baseY;
	private static BoardState currentScreen;
	private static int fadeLevel;
	private static int[] panelX;
	private static HudPanel hudPanel;
	private static Bounds decoder;
	private static int[] columnOffsets;
	private static int screenWidth;
	private static int screenHeight;
	private static int footerY;
	private static int hasSpecial;
	private static int rowHeight;
	private static int levelType;
	private static int levelType2;
	private static int bossWrite;
	private static int baseLine;
	private static int centerX;
	private static int centerY;
	private static int originX;
	private static int originY;
	private static int anchorX;
	private static int cameraX;
	private static int velocityX;
	private static int velocityY;
	private static int cameraDeltaX;
	private static int cameraMinY;
	private static int stageWidth;
	private static int actor;
	private static int unitCount;
	private static int tempValue;
	private static int currentValue;
	private static int drawConfirmScreen;
	private static int bitValue;
	private static int blinkState;
	private static int digitCount;
	private static int animTick;
	private static int activeUnit;
	private static int[] rowBuffer;
	private static int[] flags2;
	private static int[] cachedOffsets;
	private static int[] counters2;
	private static int[] unitType;
	private static int[] actorKind;
	private static int[] posX;
	private static int[] posY;
	private static int[] cachedItems;
	private static int[] actorHalfH;
	private static int[] actionType;
	private static int[] actorTimer;
	private static int[] animD;
	private static int[] unitFacing;
	private static int[] animF;
	private static int[] animG;
	private static int[] animH;
	private static int[] actorContact;
	private static int[] actorHealth;
	private static int[] attrs;
	private static int[] bossX;
	private static int[] bossY;
	private static int[] bossActive;
	private static int[] bossTimer;
	private static int[] cellKinds;
	private static int[] cellTimers;
	private static int[] cellX;
	private static int[] cellY;
	private static int[] cellValues;
	private static int[] cellLinks;
	private static StatsBlock cursor2;
	private static int[] itemX;
	private static int[] heightTable;
	private static int[] itemDX;
	private static int[] itemDY;
	private static byte[][] glyphs;
	private static int[] dirOffsets;

	private static final void drawWorld() {
		int pad1 = 0, pad2 = 0;
		// Screen position is world position plus origin, and the velocity terms add the shake.
		originX = -anchorX - velocityX;
		originY = cameraX + velocityY;

		setTextColorMode(3);
		for(int slot = 0; slot < 15; slot = slot + 1) {
			if (cellTimers[slot] > 0) {
				tempValue = getByte(glyphs[cellKinds[slot]], cellTimers[slot]);
				// getByte yields an unsigned 0..255 value, and this folds it back to signed, e.g.
				// 200 becomes -56. Negative entries mean no frame is drawn, and 99 marks a rising
				// number effect.
				if (tempValue > 127) 
					tempValue = tempValue - 256;
				if (cellKinds[slot] == 8) {
					currentValue  = cellValues[slot] * 2 / 30;
					pad2 = 0;
					while (pad2 < clampValue(1, cellLinks[slot])) {
						loopIndex2 = 0;
						while (loopIndex2 < clampValue(1, currentValue)) {
							// The cellValues terms cancel, so tile i is drawn at originX + cellX +
							// i*30 - 1. The width is counted in 30 px tiles, e.g. cellValues 45
							// gives 45*2/30 = 3 tiles.
							drawImage(originX + cellX[slot] - cellValues[slot] + loopIndex2 * 30 + cellValues[slot] - 1, originY + cellY[slot] - pad2 * 30, 300 + tempValue);
							loopIndex2 = loopIndex2 + 1;
						}
						pad2 = pad2 + 1;
					}
				} else if (cellKinds[slot] == 10) {
					// Drawn in screen coordinates. It slides left 1 px per frame while the timer
					// is above 3, then parks at -36.
					currentValue = cellX[slot] + 66;
					drawConfirmScreen = cellY[slot];
					setTextColor(3);
					if (cellTimers[slot] >= 2) {
						drawSegment(currentValue, screenWidth, drawConfirmScreen + 3);
						drawSegment(currentValue, screenWidth, drawConfirmScreen + 6);
						fillRect(currentValue, drawConfirmScreen + 8, screenWidth, drawConfirmScreen + 9);
						drawImage(cellX[slot], drawConfirmScreen, 75);
					} else {
						drawSegment(0, screenWidth, drawConfirmScreen + 8);
					}
					if (cellTimers[slot] > 3)
						cellX[slot] = cellX[slot] - 1;
					else
						cellX[slot] = -36;
				} else if (cellKinds[slot] == 11) {
					drawImage(originX + cellX[slot], originY + cellY[slot], 77);
					cellY[slot] = cellY[slot] - 1;
				} else if (cellKinds[slot] == 5) {
					// Sits above the linked actor's head. Subtracting the signed table value makes
					// it bob.
					drawConfirmScreen = originY + posY[cellLinks[slot]] - actorHalfH[cellLinks[slot]] * 2 - 10 - 8 - tempValue;
					currentValue = drawTimeText(cellValues[slot], originX + posX[cellLinks[slot]], drawConfirmScreen, 10);
					setTextColor(0);
					fillRect(currentValue - 5, drawConfirmScreen + 2, currentValue, drawConfirmScreen + 4);
					setTextColor(3);
					drawSegment(currentValue - 4, currentValue - 1, drawConfirmScreen + 3);
				} else if (cellKinds[slot] == 9) {
					if (unitType[cellLinks[slot]] != 7) {
						cellX[slot] = posX[cellLinks[slot]];
						cellY[slot] = posY[cellLinks[slot]] - 15 - 60;
						if (cellTimers[slot] >= 4)
							currentValue = cellTimers[slot] - 1;
						else 
							currentValue = cellTimers[slot] + 2;
						drawTimeText(tempValue-100, originX + cellX[slot] + 11, originY + cellY[slot], currentValue);
						setTextColorMode(3);
					}
				} else if (cellKinds[slot] == 6 || cellKinds[slot] == 7) {
					pad2 = 0;
					while (pad2 < 3) {
						// dirOffsets holds 6 ints per frame, three (x,y) pairs, starting with
						// timer 5 at row 0. A (0,0) pair hides that piece.
						currentValue = dirOffsets[(5 - cellTimers[slot]) * 6 + pad2 * 2];
						drawConfirmScreen = dirOffsets[(5 - cellTimers[slot]) * 6 + pad2 * 2 + 1];
						currentValue = currentValue * 1;
						drawConfirmScreen = drawConfirmScreen * 1;
						if (currentValue != 0 || drawConfirmScreen != 0) {
							drawImage(originX + cellX[slot] + currentValue,  originY + cellY[slot] + drawConfirmScreen, 0 + (68 + pad2));
						}
						pad2 = pad2 + 1;
					}
				} else {
					if (tempValue == 99) {
						cellY[slot] = cellY[slot] - (cellTimers[slot] + 1);
						if (cellValues[slot] > 0) {
							currentValue = originX + cellX[slot] + (cellTimers[slot] == 5 ? 23 : 11);
							drawConfirmScreen = originY + cellY[slot] + cellTimers[slot] * 3;
							drawTimeText(cellValues[slot], currentValue, drawConfirmScreen, cellTimers[slot]);
							drawImage(currentValue - 3, drawConfirmScreen, 74);
							setTextColorMode(3);
						}
					} else if (tempValue >= 0 && (actorContact[cellLinks[slot]] != -1 || (cellKinds[slot] != 14 && cellKinds[slot] != 12))) {
						drawImageMirrored(originX + cellX[slot], originY + cellY[slot], 300 + tempValue, cellValues[slot]);
					}
				}
				// Each frame uses up one tick, and a slot at 0 is idle.
				cellTimers[slot] = cellTimers[slot] - 1;
			}
		}
		
		// Slots are drawn in reverse, so unit 0 is painted last and lands over the others.
		for(int slot = unitCount - 1; slot >= 0; slot = slot - 1) {
			if (unitType[slot] != 7) {
				if (slot == 0) {
					if (flags2[13] > 0)
						flags2[13] = flags2[13] - 1;
					// While the counter runs down, every frame where it is 1 mod 3 is skipped,
					// which makes the unit flicker. At 0 it is always drawn.
					if (flags2[13] % 3 == 1)
						continue;
					setTextColorMode(3);
					bitValue = originX + posX[slot];
					blinkState = originY + posY[slot];
					digitCount = 0;
					// Adding plus or minus 1 to the facing swaps the mirror flag for frames 2 and
					// 3 of action 15. Facing 0 draws as 1, and facing 1 draws as 0.
					if (unitType[slot] == 1 && actionType[slot] == 15 && actorTimer[slot] >= 2 && actorTimer[slot] <= 3)
						digitCount = unitFacing[slot] == 0 ? 1 : -1;
					int destX = 0, destY = 0, frame = 0, flip = 0;
					// On even timer values up to 4 only the bare body frame is shown. Other units
					// skip drawing entirely under the same condition.
					if (actionType[slot] == 41 && actorTimer[slot] <= 4 && actorTimer[slot] % 2 == 0) {
						destX = bitValue;
						destY = blinkState;
						frame = 341 + animD[slot];
						flip = unitFacing[slot] + digitCount;
						drawImageMirrored(destX, destY, frame, flip);
					} else if (unitType[slot] == 0 || unitType[slot] == 1) {
						tempValue = itemDX[animD[slot]];
						currentValue = itemDY[animD[slot]];
						// -127 in these tables marks a frame with no attachment point.
						if (tempValue != -127 && currentValue != -127) {
							if (unitFacing[slot] == 1) {
								// Mirrors the offset about the body, e.g. 5 becomes -4.
								tempValue = -tempValue + 1;
							}
							drawImageMirrored(bitValue + tempValue, blinkState + currentValue, 0 + (44 + animTick % 4), unitFacing[slot]);
						}
						
						tempValue = itemX[animD[slot]];
						currentValue = heightTable[animD[slot]];
						if (tempValue != -127 && currentValue != -127) {
							if (unitFacing[slot] == 1) {
								tempValue = -tempValue + 1;
							}
							if (unitType[slot] == 1) {
								drawImage(bitValue + tempValue, blinkState + currentValue, 0 + (8 + animTick % 2));
							}
							
							drawImageMirrored(bitValue, blinkState, 341 + animD[slot], unitFacing[slot] + digitCount);
							
							destX = bitValue + tempValue;
							destY = blinkState + currentValue;
							frame = 204 + flags2[5];
							flip = unitFacing[slot];
						} else {
							destX = bitValue;
							destY = blinkState;
							frame = 341 + animD[slot];
							flip = unitFacing[slot] + digitCount;
						}
						drawImageMirrored(destX, destY, frame, flip);
					}
					/* Dibuja efectos con el personaje */
					tempValue = lookupValue(slot, 1, 0);
					if ((tempValue & 32) == 32) {
						currentValue  = lookupValue(slot, 3, 1);
						if (currentValue != 12 && currentValue != 14 || actorContact[slot] != -1) {
							drawConfirmScreen  = getByte(glyphs[currentValue], actorTimer[slot]);
							if (drawConfirmScreen > 127 ) { drawConfirmScreen = drawConfirmScreen - 256; }
							if (drawConfirmScreen >= 0)
								drawImageMirrored(bitValue, blinkState, 300 + drawConfirmScreen, unitFacing[slot] + digitCount);

							if (animD[slot] == 66) {
								drawConfirmScreen = 0;
								currentValue = unitFacing[slot] == 0 ? 1 : -1;
								int rowY = blinkState - 69;
								int stepH = 1;
								/* Repite la imagen hacia arriba hasta salir de la pantalla */
								while (true) {
									loopIndex2 = rowY - stepH;
									if (loopIndex2 <= 0) {
										break;
									}
									drawImageMirrored(bitValue + (16 + 12 * drawConfirmScreen) * currentValue, loopIndex2, 322, unitFacing[slot]);
									drawConfirmScreen = drawConfirmScreen + 1;
									rowY = loopIndex2;
									stepH = 27;
								}
							}

						}
					}
					
					if (actionType[0] == 25 && actorTimer[0] <= 2 && flags2[15] == 1) {
						drawImage(bitValue, blinkState - (actorHalfH[0] << 1) - 3, 76);
					}
					
				} else if (unitType[slot] == 4) {
					setTextColor(3);
					tempValue = originX + posX[slot] - cachedItems[slot];

					if (actionType[slot] == 27 && actorTimer[slot] == 1) {
						drawVLine(tempValue - 2, originY + posY[slot] - 32, originY + posY[slot] - 10);
					}
					
					fillRect(tempValue, originY + posY[slot] - (actorHalfH[slot] << 1), originX + posX[slot] + cachedItems[slot] - 1, originY + posY[slot] - 1);
					/* Calcula el número de celdas de 30 en anchura y altura */
					digitCount = (cachedItems[slot] << 1) / 30;
					currentValue = (actorHalfH[slot] << 1) / 30;
					drawConfirmScreen = digitCount * currentValue * (levelType == 9 ? 60 : 25);
					
					// Worked example: a 60x90 block is 2x3 cells, so its full value is 2*3*25 =
					// 150. A value of 75 gives 50 percent, then 50*4/100 = 2, so the stage is 4 -
					// 2 = 2.
					blinkState = actorKind[slot] * 100 / (drawConfirmScreen);
					blinkState = blinkState * 4 / 100;
					blinkState = 4 - blinkState;
					
					pad2 = 0;
					while (pad2 < currentValue) {
						// Rows fill from the bottom. With stage 2, row 0 uses frame 309, row 1
						// uses frame 308 and row 2 is left empty. The stage is capped at 3 so only
						// frames 308 to 310 are used.
						drawConfirmScreen = blinkState - pad2;
						if (drawConfirmScreen > 0) {
							if (drawConfirmScreen > 3) drawConfirmScreen = 3;
							loopIndex2 = 0;
							while (loopIndex2 < digitCount) {
								drawImage(tempValue + 15 + 30 * loopIndex2, originY + posY[slot] - pad2 * 30 - 2, 300 + (8 + drawConfirmScreen - 1));
								loopIndex2 = loopIndex2 + 1;
							}
						}
						pad2 = pad2 + 1;
					}

					if (levelType == 9) {
						// End caps are drawn only where the neighbouring slot is not another
						// block. The slot bounds keep slot + 1 and slot - 1 inside the arrays.
						if (slot < 10 && unitType[slot + 1] != 4) {
							drawImage(tempValue + cachedItems[slot] + 15, originY + posY[slot], 327);
						}
						if (slot > 1 && unitType[slot - 1] != 4) {
							drawImage(tempValue - cachedItems[slot] + 15 - 1, originY + posY[slot], 328);
						}
					}
				} else if (unitType[slot] == 6) {
					currentValue = 1;
					if (actorKind[slot] == 1) {
						tempValue = 67;
					} else if (actorKind[slot] == 3) {
						tempValue = 4;
					}
					if (actionType[slot] == 27 && actorTimer[slot] > 0) {
						drawImage(originX + posX[slot], originY + posY[slot], 300 + (20 - actorTimer[slot]));
					} else if (actorKind[slot] == 2) {
						drawImage(originX + posX[slot], originY + posY[slot], 204 + cursor2.frame);
					} else {
						drawImage(originX + posX[slot], originY + posY[slot], 0 + (tempValue + animTick % currentValue));
					}
				} else if (unitType[slot] == 5) {
					if (actorHealth[slot] < 4 && actorHealth[slot] >= 0) {
						tempValue = 26 - actorHealth[slot];
						// Health 0 to 3 maps to frames 326, 325, 325 and 323. The value 24 is
						// redirected to 25.
						if (tempValue  == 24) tempValue = 25; 
						drawImage(originX + posX[slot], originY + posY[slot], 300 + tempValue);
					} else {
						if ((levelType == 9 && posY[slot] > -baseLine - 200 && posY[slot] < posY[1] - 30 && actionType[slot] != 27) || (levelType >= 1 && levelType <= 3 && posY[slot] > -baseLine - 200 && posY[slot] < posY[0])) {
							loopIndex2 = 0;
							while (loopIndex2 < 3) {
								bitValue = (levelType == 9 ? originY + posY[1] - 50 : centerY) + 10 * loopIndex2;
								// One of the three markers is tinted, and the tinted one steps
								// down each frame.
								if (animTick % 3 == loopIndex2) {
									drawImageTinted(originX + posX[slot], bitValue, 71, 1877, 71);
								} else {
									drawImage(originX + posX[slot], bitValue, 71);
								}
								loopIndex2 = loopIndex2 + 1;
							}
						}
						drawImage(originX + posX[slot], originY + posY[slot], 72);
						drawImage(originX + posX[slot], originY + posY[slot], 0 + (2 + animTick % 2));
					}
				} else if (unitType[slot] == 2) {
					drawImage(posX[slot], posY[slot], 329 + animTick % 2);
				} else if (unitType[slot] == 3) {
					drawEntity(slot);
				} else {
					if (actionType[slot] != 41 || actorTimer[slot] > 4 || actorTimer[slot] % 2 != 0) {
							if (slot != 0 && actorKind[slot] > 0) {
							setTextColor(3);
							/* Barras de energía */
							tempValue = originX + posX[slot] - cachedItems[slot];
							// Centres the 45 px bar over the unit, e.g. half width 30 moves it (60
							// - 45)/2 = 7 px right of the left edge.
							tempValue = tempValue + (cachedItems[slot] * 2 - 45) / 2;
							currentValue = originY + posY[slot] - actorHalfH[slot] * 2 - 10;
							// This is the bar's full value. For level 10 it is 5 times bits 8 to
							// 11 of attrs plus 100, e.g. 2 gives 110. Otherwise it is 50 times the
							// top health nibble plus 50, e.g. 3 gives 200. A value of 0 hides the
							// bar.
							drawConfirmScreen = ((levelType2 == 4 || levelType == 12) ? 0 : (levelType == 10 ? 100 * (5 * ((attrs[slot] >> 8) & 0xF)) / 100 + 100 : 50 * ((actorHealth[slot] >> 12) & 0xF) + 50));
							if (levelType == 8)
								drawConfirmScreen = drawConfirmScreen * 10;
							if (drawConfirmScreen > 0) {
								setTextColor(3);
								fillRect(tempValue, currentValue, tempValue + 45, currentValue + 3);
								setTextColor(46);
								fillRect(tempValue + 1, currentValue + 1, tempValue + 1 + clampScale(43, actorKind[slot] / clampValue(1, drawConfirmScreen / 45)), currentValue + 3 - 1);
							}
						}
						if (unitType[slot] == 0) {
							drawImageMirrored(originX + posX[slot], originY + posY[slot], 341 + animD[slot], unitFacing[slot]);  
						}
						if (unitType[slot] == 0 || unitType[slot] == 1) {
							if (levelType == 10) {
								setColorsAligned(3, 0, 1);
								drawLabel(originX + posX[slot], originY + posY[slot] - 82, sprites[slot - 1].name);
							}
							
							tempValue = itemX[animD[slot]];
							currentValue = heightTable[animD[slot]];
							if (tempValue != -127 && currentValue != -127){
								if (unitFacing[slot] == 1) {
									tempValue = -tempValue;
								}
								if (unitType[slot] == 0) {
									if (levelType == 12) {
										drawConfirmScreen = 18;
									} else if (levelType2 == 4) {
										drawConfirmScreen =  slot >= 1 && slot <= 2 ? 25 : 36; 
									} else {
										if (levelType == 10)
											drawConfirmScreen = sprites[slot - 1].iconFrame;
										else if (levelType2 == 7)
											drawConfirmScreen = 35;
										else {
											drawConfirmScreen = ((actorHealth[slot] >> 12) & 0xF);
											// A nibble of 0 is shown as 1, so frames run 32 to 46.
											drawConfirmScreen = drawConfirmScreen == 0 ? 1 : drawConfirmScreen;
											drawConfirmScreen = drawConfirmScreen + 31;
										}
									}
									
									if (cursor2.unitIndex == slot)
										drawConfirmScreen = cursor2.frame;
									
									drawImageMirrored(originX + posX[slot] + tempValue, originY + posY[slot] + currentValue, 204 + drawConfirmScreen, unitFacing[slot]);
								}
							}
						}
					}
				}

				if (levelType == 10) {
					if (activeUnit == slot && unitType[slot] != 7)
						drawImageTinted(originX + posX[slot], originY + posY[slot] - (actorHalfH[slot] << 1) - 30 - wave(animTick * 10) / 10, 71, 1877, 71);
					drawTimeText(sprites[slot].points, originX + posX[slot] + (cachedItems[slot] * 2 - 45) / 2 - 24, originY + posY[slot] - actorHalfH[slot] * 2 - 16, 10);
				}
					
			}
		}
		if (unitType[0] == 1 && actionType[0] == 9 && (actorTimer[0] >= 1 & actorTimer[0] <= 3)) {
			tempValue = originX + posX[0] + 38;
			currentValue = originY + posY[0] - 17;
			drawConfirmScreen = screenWidth;
			bitValue = currentValue + 12;
			if (unitFacing[0] == 0) {
				tempValue = tempValue - 76;
				drawConfirmScreen = 0;
			}
			setTextColor(0);
			setTextColor(3);
			fillRect(tempValue, currentValue - 2, drawConfirmScreen, currentValue - 1);
			fillRect(tempValue, bitValue, drawConfirmScreen, bitValue + 1);
		}

		rowBuffer[4] = 0;
		for (int slot = unitCount - 1; slot >= 0; slot = slot - 1) {
			if (unitType[slot] != 7 && unitType[slot] != 5) {
				if (animF[slot] > 0) {
					currentValue = random(14, 16);
					drawConfirmScreen = random(0, 2);
					bitValue = random(-5, 6);
					blinkState = random(-3, 12);
					drawImage(originX + animG[slot] + bitValue, originY + animH[slot] + blinkState, 300 + currentValue);
					animF[slot] = animF[slot] - 1;
				} 
				if (unitType[slot] == 3) {
					actor = slot;
					drawUnitInfo();
					drawUnitExtras();
					if (actorHealth[slot] > 0) {
						actorHealth[slot] += 2;
					}
				}
			}
		}
		
		if (levelType == 12) {
			drawPanel();
			if (counters2[53] > 0) {
				actor = 1;
				drawUnitInfo();
				drawUnitExtras();
				if (actorHealth[1] > 0) {
					actorHealth[1] += 2;
				}
			}
		}
	}

	private static final void drawHud() {
		/* Rellena el borde lateral según el desplazamiento horizontal */
		setTextColor(3);
		// Covers the strip uncovered by the horizontal shake on whichever side it opens.
		if(velocityX > 0) {
			fillRect(0, 0, velocityX, screenHeight);
		} else if (velocityX < 0) {
			fillRect(screenWidth - 1 + velocityX, 0, screenWidth - 1, screenHeight);
		}
		loopIndex = 0;
		while (loopIndex < bossWrite) {
			if (bossActive[loopIndex] == 1 || bossActive[loopIndex] > 100) {
				currentValue = 0;
				tempValue = 0;
				// Values above 100 pin the timer at 9, holding that frame.
				if (bossActive[loopIndex] > 100) {
					bossTimer[loopIndex] = 9;
				}
				bitValue = bossTimer[loopIndex] % 10;
				// Over the 10 step cycle the frame offset runs 0,0,1,2,3,2,1,0,0,0. Step 9 also
				// drops the image 1 px.
				if (bitValue >= 2 && bitValue <= 4) {
					tempValue = bitValue - 1;
				} else if (bitValue >= 5 && bitValue <= 6) {
					tempValue = 6 - bitValue + 1;
				}
				if (bitValue == 9) currentValue  = 1;
				if (bossTimer[loopIndex] >= 5 && bossTimer[loopIndex] <= 14) {
					if (48 + tempValue < 51)
						drawImageTinted(originX + bossX[loopIndex], originY + bossY[loopIndex], 0 + (48 + tempValue), 2120, 0 + (48 + tempValue));
					else
						drawImageTinted(originX + bossX[loopIndex], originY + bossY[loopIndex], 0 + (48 + tempValue), 2199, 0 + (48 + tempValue));
				} else {
					drawImage(originX + bossX[loopIndex], originY + bossY[loopIndex] + currentValue, 0 + (48 + tempValue));
				}
				bossTimer[loopIndex] = bossTimer[loopIndex] + 1;
				if (bossTimer[loopIndex] >= 20) {
					bossTimer[loopIndex] = 0;
				}
			} else {
				// Timers 20 and 21 draw frames 65 and 66 both unmirrored and mirrored, and 22
				// resets the timer to 0.
				if (bossTimer[loopIndex] >= 20) {
					currentValue = 0;
					if (bossTimer[loopIndex] <= 21) 
						currentValue = 65 + bossTimer[loopIndex] - 20;
					if (currentValue != 0) {
						loopIndex2 = 0;
						while (loopIndex2 < 2) {
							drawImageMirrored(originX + bossX[loopIndex], originY + bossY[loopIndex], 0 + currentValue, loopIndex2);
							loopIndex2 = loopIndex2 + 1;
						}
						bossTimer[loopIndex] = bossTimer[loopIndex] + 1;
					} else {
						bossTimer[loopIndex] = 0;
					}
				}
			}
			loopIndex = loopIndex + 1;
		}
		
		if (levelType2 != 0 && levelType != 12) {
			drawPanel();
			drawLabels();
		}
		
		if (levelType == 8 || (levelType == 12 && counters2[58] == 3 && counters2[66] == 10)) {
			drawFrame();
		}
		
		setTextColor(3);
		drawRectFrame(0, 0, screenWidth - 1, screenHeight);
		
		if (levelType == 4) {
			loopIndex = 0;
			while (loopIndex < 2) {
				drawImageMirrored(screenWidth - 10 - (screenWidth - 20) * (loopIndex), cameraX + posY[1] - 25, 108, loopIndex);
				loopIndex = loopIndex + 1; 
			}
			setTextColor(3);
			fillRect(0, footerY - rowHeight, screenWidth, footerY);
			baseX = (screenWidth - 48 - 110) / 2;
			baseY = footerY - rowHeight / 3 * 2;
			loopIndex = 0;
			while (loopIndex < 12) {
				cachedOffsets[18] = loopIndex;
				checkReady2();
				setTextColor((flags2[4] >> loopIndex & 1) == 1 ? (counters2[20] == 1 ? 0 : 109) : 2);
				if (loopIndex >= 10)
					setTextColor(30);
				fillRect(baseX, baseY, baseX + 3, baseY + 3);
				if (loopIndex < 11)
					drawMarker(baseX + 9, baseY + 1, 2);
				if (loopIndex == counters2[51]) {
					setTextColor(137);
					drawRectFrame(baseX - 3, baseY - 3, baseX + 6, baseY + 6);
				}
				baseX = baseX + 15;
				loopIndex = loopIndex + 1;
			}
		}
		
		if (levelType == 10 && sprites[0].timer > 0)
			drawTimeText(sprites[0].timer / 2, centerX + 34, centerY, 5);
		
	}

	private static final void updateCamera() {
		if (velocityX != 0) {
			// The shake reverses and shrinks each frame. Java division truncates toward zero, so 9
			// becomes -3, 1, 0 here, and velocityY goes 9, -6, 4, -2, 1, 0.
			velocityX = -(velocityX) * 1 / 3;
		}
		if (velocityY != 0) {
			velocityY = -(velocityY) * 2 / 3;
		}
		
		// Holds the previous anchor so cameraDeltaX ends up as this frame's horizontal scroll.
		cameraDeltaX = anchorX;
		
		/* Elige el punto a seguir según el modo de cámara */
		switch (counters2[60]) {
		case 0:
			// Facing 0 puts the unit at 2/3 of the width, otherwise 1/3, e.g. 160 or 80 on a 240
			// px screen.
			tempValue = (unitFacing[0] == 0 ? screenWidth * 2 : screenWidth) / 3;
			currentValue = screenHeight * 2 / 3;
			drawConfirmScreen = 0;
			break;
		case 1:
			tempValue = (unitFacing[0] == 0 ? screenWidth * 2 : screenWidth) / 3;
			currentValue = screenHeight / 3;
			drawConfirmScreen = 0;
			break;
		case 2:
			tempValue = screenWidth >> 1;
			currentValue = screenHeight >> 1;
			drawConfirmScreen = 0;
			break;
		case 4:
			tempValue = counters2[62];
			currentValue = counters2[63];
			drawConfirmScreen = counters2[61];
			break;
		default:
			break;
		}
		// Mode 3 leaves the horizontal camera alone. The vertical limits below still apply.
		if (counters2[60] != 3) {
			cachedOffsets[0] = posX[drawConfirmScreen] - tempValue;
			// Screen y is cameraX + posY, so cameraX is negated relative to x.
			cachedOffsets[1] = -(posY[drawConfirmScreen] - currentValue);
			if (anchorX != cachedOffsets[0]) {
				// Eases toward the target by cutting the remaining gap to a third each frame, e.g.
				// target 90 from 0 gives 60, 80, 87, 89, 90. Integer division makes a gap under 3
				// snap straight to the target.
				anchorX = cachedOffsets[0] - (cachedOffsets[0] - anchorX) / 3;
			}
			if (cameraX != cachedOffsets[1]) {
				cameraX = cachedOffsets[1] - (cachedOffsets[1] - cameraX) / 3;
			}
			// A stage narrower than the screen is centred with a negative anchor, e.g. 240 vs 200
			// gives -20. Otherwise x stays within 0..stageWidth - screenWidth.
			if (stageWidth < screenWidth) {
				anchorX = -(screenWidth - stageWidth) / 2;
			} else if (anchorX > stageWidth - screenWidth) {
				anchorX = stageWidth - screenWidth;
			} else if (anchorX < 0) {
				anchorX = 0;
			}
		}
		// When the vertical range is shorter than the screen it is centred. Otherwise cameraX
		// stays between counters2[24] + screenHeight and baseLine.
		if (baseLine - counters2[24] < screenHeight) {
			cameraX = cameraMinY + (screenHeight - (baseLine - counters2[24])) / 2;
		} else if (cameraX - screenHeight < counters2[24]) {
			cameraX = counters2[24] + screenHeight;
		} else if (cameraX > baseLine) {
			cameraX = baseLine;
		}
		/* Desplaza los valores de fondo y los reinicia al salir por la izquierda */
		loopIndex = 0;
		while (loopIndex < 4) {
			// The four layers move 1, 2, 3 and 1 px per frame and wrap to stageWidth past -70.
			flags2[22 + loopIndex] -= loopIndex % 3 + 1;
			if (flags2[22 + loopIndex] < -70)
				flags2[22 + loopIndex] = stageWidth;
			loopIndex = loopIndex + 1;
		}
		cameraDeltaX = anchorX - cameraDeltaX;
	}



}
