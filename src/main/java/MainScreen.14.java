import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

public final class MainScreen extends Canvas implements Runnable {

  public int cursorRow = -21;
  public int cursorCol = -22;
  public int keyState;
  public Player[] sounds = new Player[21];
  public static boolean soundEnabled = true;
  private static Display display;
  private static DataInputStream dataStream;
  private static int[] keyBuffer = new int[5];
  private static int delayTimer = -10;
  private static String[] languageNames = {"English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais", "English"};
  public static int cursorY;
  public static int drawY2;
  private static int[] gridStates;
  private static boolean paused;
  private static long[] nextPlayTime;
  private static int currentIndex;
  private static boolean objectReady;
  private static int loopIndex;
  private static int loopIndex2;
  private static int fadeLevel;
  private static int currentState;
  private static int screenWidth;
  private static int delayBase;
  private static int countdown;
  private static int bonusTimer;
  private static int hintY;
  private static int bonusTimer2;
  private static int moveCounter;
  private static int currentArrow;
  private static byte[][] stageRows;
  private static byte[][] blockData;
  private static byte[][] levelData;
  private static byte[][] gameImages;
  private static int levelType2;
  private static int bonusPoints;
  private static int bonusA;
  private static int barWidth;
  private static int colCount;
  private static int flashTimer;
  private static int flag;
  private static int colIndex;
  private static int centerX;
  private static int handleScreenKey;
  private static int originX;
  private static int originY;
  private static int velocityX;
  private static int velocityY;
  private static int tempValue;
  private static int currentValue;
  private static int spriteId;
  private static int bitValue;
  private static int blinkState;
  private static int digitCount;
  private static int offsetY;
  private static int animTick;
  private static int[] flags2;
  private static int[] cachedOffsets;
  private static int[] counters2;
  private static int[] unitType;
  private static int[] posX;
  private static int[] posY;
  private static int[] prevY;
  private static int[] unitFacing;
  private static int[] actorAttrs;
  private static int[] actorHealth;
  private static int[] boxX;
  private static int[] baseX2;
  private static int[] baseY2;
  private static int[] boxH;
  private static StatsBlock cursor2;
  private static byte[][] bitmapData;

  private static final void drawEntity(int id) {
    bitValue = originX + posX[id];
    blinkState = originY + posY[id];
    if (actorAttrs[id] == 11) {
      setTextColor(90);
      drawRect(bitValue - 24, blinkState - 70, (bitValue + 24) - 3, blinkState - 3);
    }
    currentValue = 0;
    // The record starts with a count n followed by n static sprite ids. Next comes the animated
    // count and frames, then the wobble count and ids.
    tempValue = getByte(bitmapData[14 + actorAttrs[id]], currentValue);
    currentValue += tempValue + 1;

    // Static layers
    for (loopIndex2 = tempValue; loopIndex2 > 0; loopIndex2--) {
      // The entries are drawn last to first.
      drawImageMirrored(bitValue, blinkState, 476 - 235 + getByte(bitmapData[14 + actorAttrs[id]], loopIndex2), unitFacing[id]);
    }

    // Animated layer, cycling with the frame counter
    tempValue = getByte(bitmapData[14 + actorAttrs[id]], currentValue);
    // A single-frame animated layer is only shown on odd ticks, so it blinks.
    if (tempValue > 0 && (tempValue != 1 || animTick % 2 != 0)) {
      drawImageMirrored(bitValue, blinkState, 476 - 235 + getByte(bitmapData[14 + actorAttrs[id]], currentValue + (animTick % tempValue) + 1), unitFacing[id]);
    }
    currentValue += tempValue + 1;

    // Wobbling layers
    tempValue = getByte(bitmapData[14 + actorAttrs[id]], currentValue);
    for (loopIndex2 = tempValue; loopIndex2 > 0; loopIndex2--) {
      spriteId = getByte(bitmapData[14 + actorAttrs[id]], currentValue + loopIndex2);
      digitCount = offsetY = 0;
      // offsetY is 0 or -1. Sprites 22, 27 and 29 bob the opposite way, and 29 also shifts 5 right
      // on odd ticks.
      offsetY = -(animTick % 2);
      if (spriteId == 22 || spriteId == 27) {
        offsetY *= -1;
      } else if (spriteId == 29) {
        digitCount = animTick % 2 == 0 ? 0 : 5;
        offsetY *= -1;
      }
      drawImageMirrored(bitValue + digitCount, blinkState + offsetY, 476 - 235 + spriteId, unitFacing[id]);
    }

    if (actorAttrs[id] == 12) {
      drawImage(bitValue - 8, blinkState - 24, 285);
    }
  }

  private static final int computeScore() {
    if (bonusA >= 1) {
      // Any ten-thousands at all give index 10.
      return 1000 / 100;
    }
    if (barWidth >= 2000) {
      return computeLevel(10, 4 + (barWidth - 2000) / 250);
    }
    // Below 2000 this yields 0 to 3. The result selects bitmapData[30] and bitmapData[31 + n] in
    // drawHud2.
    return barWidth / 500;
  }

  private static final void drawHud2() {
    loopIndex2 = computeScore();
    // The start x is reset from centerX only while it still equals centerX. Each call then moves
    // it left by 36 and by every glyph width.
    if (cachedOffsets[26] == centerX) {
      cachedOffsets[26] = centerX + (16 + getByte(bitmapData[30], loopIndex2) * 3 / 2) / 2;
    }

    cachedOffsets[26] -= 36;
    drawImage(cachedOffsets[26], cachedOffsets[27], 476 - 366);

    // Glyphs are drawn right to left; a zero entry is a gap
    loopIndex = getByte(bitmapData[31 + loopIndex2], 0);
    for (; loopIndex > 0; loopIndex--) {
      tempValue = getByte(bitmapData[31 + loopIndex2], loopIndex);
      if (tempValue == 0) {
        cachedOffsets[26] -= 4;
      } else {
        cachedOffsets[26] -= getImageWidth(476 - 397 + tempValue);
        drawImage(cachedOffsets[26], cachedOffsets[27], 476 - 397 + tempValue);
      }
    }
    drawImage(cachedOffsets[26] - 1, cachedOffsets[27] - 1, 476 - 354);
  }

  // Draws the outline of the box as a dashed line (4 dots on, 3 off)
  private static final void drawDotGrid(int x1, int y1, int x2, int y2, int dotColor) {
    cachedOffsets[16] = 0;
    // Pass 0 draws the top and left edges. Pass 1 shifts by the full span to draw the bottom and
    // right edges. Corners are skipped.
    while (cachedOffsets[16] < 2) {
      for (cachedOffsets[15] = x1 + 1; cachedOffsets[15] < x2; cachedOffsets[15]++) {
        // The dash phase follows absolute coordinates, so neighbouring boxes line up. A negative
        // coordinate gives a negative remainder and is always drawn.
        if (cachedOffsets[15] % 7 < 4) {
          plotDot(cachedOffsets[15], y1 + cachedOffsets[16] * (y2 - y1), dotColor);
        }
      }
      for (cachedOffsets[15] = y1 + 1; cachedOffsets[15] < y2; cachedOffsets[15]++) {
        if (cachedOffsets[15] % 7 < 4) {
          plotDot(x1 + cachedOffsets[16] * (x2 - x1), cachedOffsets[15], dotColor);
        }
      }
      cachedOffsets[16]++;
    }
  }

  private static final void drawHorizontalLine(int y, int color) {
    // With y1 equal to y2, the vertical loops do nothing and both passes draw the same 149-pixel
    // row.
    drawDotGrid(centerX - 75, y, centerX + 75, y, color);
  }

  private static final void markVisited() {
    actorHealth[cachedOffsets[19]] = counters2[56] = 1;
    flashTimer = 0;
    if (counters2[52] == 0) {
      // In mode 0 the next index is chosen, and in mode 1 the current one.
      counters2[53] = counters2[51] + 1;
    } else if (counters2[52] == 1) {
      counters2[53] = cachedOffsets[19];
    }
  }

  private static final void initPlayer() {
    // Nothing is reset while the actor in slot 2 has type 10 or 11.
    if (actorAttrs[2] != 10 && actorAttrs[2] != 11) {
      counters2[52] = 0;
      actorHealth[2] = 1;
      counters2[53] = 1;
      flashTimer = 0;
      counters2[55] = 1;
      if (counters2[21] == 0) {
        counters2[counters2[54]] = 0;
      }
      unitType[0] = 0;
      prevY[0] = posY[0] = baseX2[1] + boxH[1];
      posX[0] = boxX[1] + baseY2[1] / 3;
      setUnitState(0, 0);
      unitFacing[0] = 1;
      counters2[21] = 1;
    }
  }

  private static final void checkReady2() {
    counters2[20] = 0;
    // Types 10 and 11 always count as ready. Otherwise the count is compared with byte type + 1 of
    // bitmapData[1].
    if (cachedOffsets[18] == 10 || cachedOffsets[18] == 11 || counters2[4 + cachedOffsets[18]] >= getByte(bitmapData[1], cachedOffsets[18] + 1)) {
      counters2[20] = 1;
    }
  }

  // Takes the lowest pending flag from flags2[2], then flags2[3]; colIndex is -1 if none is pending
  private static final void claimFreeSlot() {
    colIndex = -1;
    for (loopIndex = 0; loopIndex < 16; loopIndex++) {
      if (((flags2[2] >> loopIndex) & 1) == 1) {
        colIndex = loopIndex;
        // 65534 << loopIndex clears bit loopIndex and the bits below it, which are already zero
        // because this is the lowest set bit. For example, loopIndex 3 keeps bits 4 and up.
        flags2[2] &= 65534 << loopIndex;
        break;
      }
    }
    if (colIndex == -1) {
      for (loopIndex = 0; loopIndex < 16; loopIndex++) {
        if (((flags2[3] >> loopIndex) & 1) == 1) {
          colIndex = loopIndex + 16;
          // This uses the same mask as above, but the slot number is offset by 16 for the second
          // word.
          flags2[3] &= 65534 << loopIndex;
          break;
        }
      }
    }
  }

  private static final void checkAchievements() {
    switch (levelType2) {
      case 1:
        if (bonusPoints == 0) {
          unlockFlag(20);
        } else if (bonusPoints >= 77) {
          unlockFlag(18);
        }
        break;
      case 4:
        if (cursor2.fourth == 0) {
          unlockFlag(25);
        }
        if (bonusPoints >= 50) {
          unlockFlag(21);
        }
        break;
      case 7:
        if (bonusPoints >= 100) {
          unlockFlag(3);
        }
        break;
      case 9:
        // This one needs exactly 100, not at least 100.
        if (bonusPoints == 100) {
          unlockFlag(14);
        }
        break;
    }
  }

  // Marks flag id as pending unless it is already set; returns 1 if newly marked
  private static final int unlockFlag(int id) {
    if (id < 16) {
      // A flag already recorded in flags2[0] or flags2[1] is never marked pending again.
      if ((flags2[0] & 1 << id) != 0) {
        return 0;
      }
      flags2[2] |= 1 << id;
    } else if (id < 32) {
      if ((flags2[1] & 1 << (id - 16)) != 0) {
        return 0;
      }
      flags2[3] |= 1 << (id - 16);
    }
    // An id of 32 or more sets no pending bit but still reaches here and returns 1.
    flag |= 1;
    colIndex = id;
    return 1;
  }

  private static final void setSpriteFrame(int id, int frame) {
    // Bits 12 to 15 hold the frame and the low 12 bits are kept. Frame 17 stores 1, and bits above
    // 15 are cleared.
    actorHealth[id] &= 0xFFF;
    actorHealth[id] |= (frame << 12) & 0xF000;
  }

  // Sums the eleven score entries; barWidth keeps the remainder below 10000, bonusA the ten-thousands
  private static final void recomputeTotals() {
    barWidth = bonusA = 0;
    for (loopIndex = 0; loopIndex < 11; loopIndex++) {
      // The carry is taken from the sum before the modulo. barWidth stays below 10000, so a single
      // carry is at most 1. For example, 9500 then 800 gives bonusA 1 and barWidth 300.
      barWidth += counters2[4 + loopIndex] % 10000;
      bonusA += (counters2[4 + loopIndex] / 10000) + (barWidth / 10000);
      barWidth = barWidth % 10000;
    }
  }

  private static final void drawSpecialTile(int tileGroup, int tileId, int px, int py) {
    // Only group 0, tile 25 is handled. Level types without an entry draw nothing.
    if (tileGroup == 0 && tileId == 25) {
      switch (levelType2) {
        case 0:
          break;
        case 1:
          break;
        case 2:
          drawImageSet(px, py, 476 - 397 + tileId, 1792, 0 + tileId);
          break;
        case 3:
          break;
        case 4:
          drawImageSet(px, py, 476 - 397 + tileId, 2035, 0 + tileId);
          break;
        case 5:
          drawImageSet(px, py, 476 - 397 + tileId, 2278, 0 + tileId);
          break;
        case 6:
          drawImageSet(px, py, 476 - 397 + tileId, 2363, 0 + tileId);
          break;
        case 7:
          drawImageSet(px, py, 476 - 397 + tileId, 2448, 0 + tileId);
          break;
        case 8:
          break;
        case 9:
          break;
        case 10:
          drawImageSet(px, py, 476 - 397 + tileId, 2533, 0 + tileId);
          break;
        case 11:
          drawImageSet(px, py, 476 - 397 + tileId, 2618, 0 + tileId);
          break;
      }
    }
  }

  private final void runLogic() {
    initGame();
  }

  private static final void finishFrame() {
    playNote(handleScreenKey, 0);
  }

  private final void updateFrame() {
    if (objectReady) {
      refreshDisplay();
      return;
    }
    // The wrap keeps animTick non-negative, so the % results used as byte indices in drawEntity
    // stay in range.
    if (++animTick > 32766) {
      animTick = 0;
    }

    switch (currentIndex) {
      case 0:
        switch (currentState) {
          case 1:
            // After three calls this state hands over to state 20.
            if (++fadeLevel >= 3) {
              changeState(20);
              return;
            }
            playNote(1000, 0);
            return;
          case 2:
            refreshDisplay();
            return;
          case 3:
            if (velocityX != 0) {
              // Each frame the speed is reversed and cut to two-thirds. Integer division brings it
              // to zero: starting from -7 it goes 4, -2, 1, 0.
              velocityX = -velocityX * 2 / 3;
            }
            if (velocityY != 0) {
              velocityY = -velocityY * 2 / 3;
            }
            if (fadeLevel == 4) {
              velocityY = -7;
            }
            // fadeLevel stops at 100, so the kick at 4 happens only once.
            if (fadeLevel < 100) {
              fadeLevel++;
            }
            // The layers scroll at different speeds: 6, 1 and 2 pixels per frame.
            posX[0] -= 6;
            for (loopIndex = 1; loopIndex < 3; loopIndex++) {
              posX[loopIndex]--;
            }
            for (loopIndex = 3; loopIndex < 6; loopIndex++) {
              posX[loopIndex] -= 2;
            }
            // Wrap scrolled-out sprites back to the right edge
            for (loopIndex = 1; loopIndex < 6; loopIndex++) {
              if (posX[loopIndex] < -getImageWidth(176 - 72)) {
                posX[loopIndex] = screenWidth;
              }
            }
            if (posX[0] < -30) {
              posX[0] = screenWidth;
            }
            refreshDisplay();
            break;
          case 4:
          case 5:
          case 7:
          case 8:
          case 9:
          case 16:
          case 17:
          case 18:
            refreshDisplay();
            break;
          // States 6, 2 and 10 return before the shared finishFrame call below. Unlisted states
          // still reach it.
          case 6:
            refreshDisplay();
            finishFrame();
            return;
          case 19:
            updateScreenMode();
            return;
          case 10:
            refreshDisplay();
            return;
        }
        finishFrame();
        break;
      case 1:
        resumeTrack();
        break;
    }
  }
}
