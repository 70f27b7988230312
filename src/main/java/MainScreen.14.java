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
  private static Display display;
  private static DataInputStream input;
  private static int[] availableLanguages = new int[5];
  private static int selectedLanguage = -10;
  private static String[] languageNames = {"English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais", "English"};
  public static int modePlay;
  public static int modeEnd;
  private static int[] easeTable;
  private static boolean started;
  private static long[] timerStart;
  private static int netState;
  private static boolean paused;
  private static int score;
  private static int level;
  private static int clockValue;
  private static int combo;
  private static int stageX;
  private static int stageY;
  private static int stageWidth;
  private static int stageHeight;
  private static int stageTime;
  private static int stageGoal;
  private static int stageType;
  private static int stageCount;
  private static byte[][] levelLayouts;
  private static byte[][] levelTargets;
  private static byte[][] levelSettings;
  private static byte[][] descriptionTexts;
  private static int cursorFrame;
  private static int dropX;
  private static int moveCount;
  private static int moveLimit;
  private static int targetCount;
  private static int fallSpeed;
  private static int fallTimer;
  private static int spawnTimer;
  private static int hintTimer;
  private static int shakeTimer;
  private static int flashTimer;
  private static int flashColor;
  private static int scrollX;
  private static int scrollY;
  private static int itemIndex;
  private static int popupTimer;
  private static int popupIndex;
  private static int bonusTimer;
  private static int bonusValue;
  private static int timeLeft;
  private static int timeLimit;
  private static int stageIndex;
  private static int[] itemStates;
  private static int[] unlockStates;
  private static int[] descriptionSeen;
  private static int[] objX;
  private static int[] objDestX;
  private static int[] objDestY;
  private static int[] objSpeedY;
  private static int[] objTarget;
  private static int[] objLayer;
  private static int[] objLife;
  private static int[] sparkY;
  private static int[] sparkSpeedX;
  private static int[] sparkSpeedY;
  private static int[] sparkLife;
  private static Layer layer;
  private static byte[][] mapTable;

  private static final void drawEntity(int id) {
    bonusTimer = flashTimer + objDestX[id];
    bonusValue = flashColor + objDestY[id];
    if (objLayer[id] == 11) {
      setTextColor(90);
      drawRectOutline(bonusTimer - 24, bonusValue - 70, (bonusTimer + 24) - 3, bonusValue - 3);
    }
    popupTimer = 0;
    // The record starts with a count n followed by n static sprite ids. Next comes the animated
    // count and frames, then the wobble count and ids.
    itemIndex = getUnsignedByte(mapTable[14 + objLayer[id]], popupTimer);
    popupTimer += itemIndex + 1;

    // Static layers
    for (level = itemIndex; level > 0; level--) {
      // The entries are drawn last to first.
      drawImageMirrored(bonusTimer, bonusValue, 476 - 235 + getUnsignedByte(mapTable[14 + objLayer[id]], level), objTarget[id]);
    }

    // Animated layer, cycling with the frame counter
    itemIndex = getUnsignedByte(mapTable[14 + objLayer[id]], popupTimer);
    // A single-frame animated layer is only shown on odd ticks, so it blinks.
    if (itemIndex > 0 && (itemIndex != 1 || stageIndex % 2 != 0)) {
      drawImageMirrored(bonusTimer, bonusValue, 476 - 235 + getUnsignedByte(mapTable[14 + objLayer[id]], popupTimer + (stageIndex % itemIndex) + 1), objTarget[id]);
    }
    popupTimer += itemIndex + 1;

    // Wobbling layers
    itemIndex = getUnsignedByte(mapTable[14 + objLayer[id]], popupTimer);
    for (level = itemIndex; level > 0; level--) {
      popupIndex = getUnsignedByte(mapTable[14 + objLayer[id]], popupTimer + level);
      timeLeft = timeLimit = 0;
      // timeLimit is 0 or -1. Sprites 22, 27 and 29 bob the opposite way, and 29 also shifts 5
      // right on odd ticks.
      timeLimit = -(stageIndex % 2);
      if (popupIndex == 22 || popupIndex == 27) {
        timeLimit *= -1;
      } else if (popupIndex == 29) {
        timeLeft = stageIndex % 2 == 0 ? 0 : 5;
        timeLimit *= -1;
      }
      drawImageMirrored(bonusTimer + timeLeft, bonusValue + timeLimit, 476 - 235 + popupIndex, objTarget[id]);
    }

    if (objLayer[id] == 12) {
      drawImage(bonusTimer - 8, bonusValue - 24, 285);
    }
  }

  private static final int computeScore() {
    if (moveCount >= 1) {
      // Any ten-thousands at all give index 10.
      return 1000 / 100;
    }
    if (moveLimit >= 2000) {
      return minInt(10, 4 + (moveLimit - 2000) / 250);
    }
    // Below 2000 this yields 0 to 3. The result selects mapTable[30] and mapTable[31 + n] in
    // drawHud2.
    return moveLimit / 500;
  }

  private static final void drawHud2() {
    level = computeScore();
    // The start x is reset from hintTimer only while it still equals hintTimer. Each call then
    // moves it left by 36 and by every glyph width.
    if (unlockStates[26] == hintTimer) {
      unlockStates[26] = hintTimer + (16 + getUnsignedByte(mapTable[30], level) * 3 / 2) / 2;
    }

    unlockStates[26] -= 36;
    drawImage(unlockStates[26], unlockStates[27], 476 - 366);

    // Glyphs are drawn right to left; a zero entry is a gap
    score = getUnsignedByte(mapTable[31 + level], 0);
    for (; score > 0; score--) {
      itemIndex = getUnsignedByte(mapTable[31 + level], score);
      if (itemIndex == 0) {
        unlockStates[26] -= 4;
      } else {
        unlockStates[26] -= getImageWidth(476 - 397 + itemIndex);
        drawImage(unlockStates[26], unlockStates[27], 476 - 397 + itemIndex);
      }
    }
    drawImage(unlockStates[26] - 1, unlockStates[27] - 1, 476 - 354);
  }

  // Draws the outline of the box as a dashed line (4 dots on, 3 off)
  private static final void drawDotGrid(int x1, int y1, int x2, int y2, int dotColor) {
    unlockStates[16] = 0;
    // Pass 0 draws the top and left edges. Pass 1 shifts by the full span to draw the bottom and
    // right edges. Corners are skipped.
    while (unlockStates[16] < 2) {
      for (unlockStates[15] = x1 + 1; unlockStates[15] < x2; unlockStates[15]++) {
        // The dash phase follows absolute coordinates, so neighbouring boxes line up. A negative
        // coordinate gives a negative remainder and is always drawn.
        if (unlockStates[15] % 7 < 4) {
          drawPixel(unlockStates[15], y1 + unlockStates[16] * (y2 - y1), dotColor);
        }
      }
      for (unlockStates[15] = y1 + 1; unlockStates[15] < y2; unlockStates[15]++) {
        if (unlockStates[15] % 7 < 4) {
          drawPixel(x1 + unlockStates[16] * (x2 - x1), unlockStates[15], dotColor);
        }
      }
      unlockStates[16]++;
    }
  }

  private static final void drawHorizontalLine(int y, int color) {
    // With y1 equal to y2, the vertical loops do nothing and both passes draw the same 149-pixel
    // row.
    drawDotGrid(hintTimer - 75, y, hintTimer + 75, y, color);
  }

  private static final void markVisited() {
    objLife[unlockStates[19]] = descriptionSeen[56] = 1;
    fallSpeed = 0;
    if (descriptionSeen[52] == 0) {
      // In mode 0 the next index is chosen, and in mode 1 the current one.
      descriptionSeen[53] = descriptionSeen[51] + 1;
    } else if (descriptionSeen[52] == 1) {
      descriptionSeen[53] = unlockStates[19];
    }
  }

  private static final void initPlayer() {
    // Nothing is reset while the actor in slot 2 has type 10 or 11.
    if (objLayer[2] != 10 && objLayer[2] != 11) {
      descriptionSeen[52] = 0;
      objLife[2] = 1;
      descriptionSeen[53] = 1;
      fallSpeed = 0;
      descriptionSeen[55] = 1;
      if (descriptionSeen[21] == 0) {
        descriptionSeen[descriptionSeen[54]] = 0;
      }
      objX[0] = 0;
      objSpeedY[0] = objDestY[0] = sparkSpeedX[1] + sparkLife[1];
      objDestX[0] = sparkY[1] + sparkSpeedY[1] / 3;
      setUnitState(0, 0);
      objTarget[0] = 1;
      descriptionSeen[21] = 1;
    }
  }

  private static final void checkReady2() {
    descriptionSeen[20] = 0;
    // Types 10 and 11 always count as ready. Otherwise the count is compared with byte type + 1 of
    // mapTable[1].
    if (unlockStates[18] == 10 || unlockStates[18] == 11 || descriptionSeen[4 + unlockStates[18]] >= getUnsignedByte(mapTable[1], unlockStates[18] + 1)) {
      descriptionSeen[20] = 1;
    }
  }

  // Takes the lowest pending flag from itemStates[2], then itemStates[3]; spawnTimer is -1 if
  // none is pending
  private static final void claimFreeSlot() {
    spawnTimer = -1;
    for (score = 0; score < 16; score++) {
      if (((itemStates[2] >> score) & 1) == 1) {
        spawnTimer = score;
        // 65534 << score clears bit score and the bits below it, which are already zero
        // because this is the lowest set bit. For example, score 3 keeps bits 4 and up.
        itemStates[2] &= 65534 << score;
        break;
      }
    }
    if (spawnTimer == -1) {
      for (score = 0; score < 16; score++) {
        if (((itemStates[3] >> score) & 1) == 1) {
          spawnTimer = score + 16;
          // This uses the same mask as above, but the slot number is offset by 16 for the second
          // word.
          itemStates[3] &= 65534 << score;
          break;
        }
      }
    }
  }

  private static final void checkAchievements() {
    switch (cursorFrame) {
      case 1:
        if (dropX == 0) {
          unlockFlag(20);
        } else if (dropX >= 77) {
          unlockFlag(18);
        }
        break;
      case 4:
        if (layer.fourth == 0) {
          unlockFlag(25);
        }
        if (dropX >= 50) {
          unlockFlag(21);
        }
        break;
      case 7:
        if (dropX >= 100) {
          unlockFlag(3);
        }
        break;
      case 9:
        // This one needs exactly 100, not at least 100.
        if (dropX == 100) {
          unlockFlag(14);
        }
        break;
    }
  }

  // Marks flag id as pending unless it is already set; returns 1 if newly marked
  private static final int unlockFlag(int id) {
    if (id < 16) {
      // A flag already recorded in itemStates[0] or itemStates[1] is never marked pending again.
      if ((itemStates[0] & 1 << id) != 0) {
        return 0;
      }
      itemStates[2] |= 1 << id;
    } else if (id < 32) {
      if ((itemStates[1] & 1 << (id - 16)) != 0) {
        return 0;
      }
      itemStates[3] |= 1 << (id - 16);
    }
    // An id of 32 or more sets no pending bit but still reaches here and returns 1.
    fallTimer |= 1;
    spawnTimer = id;
    return 1;
  }

  private static final void setSpriteFrame(int id, int frame) {
    // Bits 12 to 15 hold the frame and the low 12 bits are kept. Frame 17 stores 1, and bits above
    // 15 are cleared.
    objLife[id] &= 0xFFF;
    objLife[id] |= (frame << 12) & 0xF000;
  }

  // Sums the eleven score entries; moveLimit keeps the remainder below 10000, moveCount the
  // ten-thousands
  private static final void recomputeTotals() {
    moveLimit = moveCount = 0;
    for (score = 0; score < 11; score++) {
      // The carry is taken from the sum before the modulo. moveLimit stays below 10000, so a single
      // carry is at most 1. For example, 9500 then 800 gives moveCount 1 and moveLimit 300.
      moveLimit += descriptionSeen[4 + score] % 10000;
      moveCount += (descriptionSeen[4 + score] / 10000) + (moveLimit / 10000);
      moveLimit = moveLimit % 10000;
    }
  }

  private static final void drawSpecialTile(int tileGroup, int tileId, int px, int py) {
    // Only group 0, tile 25 is handled. Level types without an entry draw nothing.
    if (tileGroup == 0 && tileId == 25) {
      switch (cursorFrame) {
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
    startTimerA(shakeTimer, 0);
  }

  private final void updateFrame() {
    if (paused) {
      refreshDisplay();
      return;
    }
    // The wrap keeps stageIndex non-negative, so the % results used as byte indices in drawEntity
    // stay in range.
    if (++stageIndex > 32766) {
      stageIndex = 0;
    }

    switch (netState) {
      case 0:
        switch (combo) {
          case 1:
            // After three calls this state hands over to state 20.
            if (++clockValue >= 3) {
              changeState(20);
              return;
            }
            startTimerA(1000, 0);
            return;
          case 2:
            refreshDisplay();
            return;
          case 3:
            if (scrollX != 0) {
              // Each frame the speed is reversed and cut to two-thirds. Integer division brings it
              // to zero: starting from -7 it goes 4, -2, 1, 0.
              scrollX = -scrollX * 2 / 3;
            }
            if (scrollY != 0) {
              scrollY = -scrollY * 2 / 3;
            }
            if (clockValue == 4) {
              scrollY = -7;
            }
            // clockValue stops at 100, so the kick at 4 happens only once.
            if (clockValue < 100) {
              clockValue++;
            }
            // The layers scroll at different speeds: 6, 1 and 2 pixels per frame.
            objDestX[0] -= 6;
            for (score = 1; score < 3; score++) {
              objDestX[score]--;
            }
            for (score = 3; score < 6; score++) {
              objDestX[score] -= 2;
            }
            // Wrap scrolled-out sprites back to the right edge
            for (score = 1; score < 6; score++) {
              if (objDestX[score] < -getImageWidth(176 - 72)) {
                objDestX[score] = stageX;
              }
            }
            if (objDestX[0] < -30) {
              objDestX[0] = stageX;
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
