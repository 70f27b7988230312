import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;

public final class MainScreen extends Canvas implements Runnable {
    public int deviceVariant = -22;

    private static DataInputStream input;
    private static byte[][] strings = new byte[212][];
    public static int modeTitle;
    public static int modePlay;
    public static int mode;

    private static int flashTimer;
    private static int flashColor;



    private static int[] itemStates;
    private static int[] unlockStates;
    private static int[] descriptionSeen;
    private static int[] objX;

    private static int[] objDestX;
    private static int[] objDestY;
    private static int[] objType;
    private static int[] objState;
    private static int[] objTimer;
    private static int[] objFrame;
    private static int[] objFlags;
    private static int[] objTarget;
    private static int[] objWidth;
    private static int[] objLayer;
    private static int popCount;
    private static int[] popX;
    private static int[] popY;
    private static int[] popValue;
    private static int[] popTimer;
    private static int[] popColor;
    private static int[] popSpeed;
    private static byte[][] shapeTable;

    private static final void setUnitState(int unit, int state) {
        // State 3 spends one count from itemStates[6]; when none is left, the call returns and the
        // unit keeps its current state.
        if (state == 3) {
            if (itemStates[6] <= 0) {
                return;
            }
            itemStates[6] = itemStates[6] - 1;
        }
        if (unit == 0) {
            // descriptionSeen[25] becomes 1 only for unit 0, when both the new and the current
            // state lie in 4..18 and the timer is exactly 1.
            if (state < 4 || state > 18 || objTimer[0] < 4 || objTimer[0] > 18 || objFlags[0] != 1) {
                descriptionSeen[25] = 0;
            } else {
                descriptionSeen[25] = 1;
            }
        }
        if (state == 2) {
            queueEvent(unit, 0);
        } else if (state == 23 || state == 11) {
            queueEvent(unit, 1);
        } else if (state >= 27 && state < 41) {
            objFrame[unit] = 3;
        } else if (!(state != 21 || ((objTimer[unit] < 32 || objTimer[unit] > 34) && (objTimer[unit] < 38 || objTimer[unit] > 40)))) {
            state = 39;
        }
        objTimer[unit] = state;
        objFlags[unit] = lookupValue(unit, 0, 0);
        if (objX[unit] == 0 || objX[unit] == 1) {
            // Bit 64 of the attributes survives; all other bits come from the lookup.
            objLayer[unit] = (objLayer[unit] & 64) | lookupValue(unit, 1, 0);
        }
    }

    // Adds an event for the given unit to the 15-slot ring buffer.
    private static final void queueEvent(int unit, int kind) {
        // Kinds 0 and 1 need a contact; without one, no slot is used.
        if ((kind == 0 || kind == 1) && objWidth[unit] == -1) {
            return;
        }
        // The head advances before writing, so it always indexes the newest entry; after slot 14
        // it wraps to 0 and overwrites the oldest.
        popCount++;
        if (popCount >= 15) {
            popCount = 0;
        }
        popValue[popCount] = objDestX[unit];
        popTimer[popCount] = objDestY[unit];
        popX[popCount] = kind;
        popSpeed[popCount] = unit;
        if (kind == 9) {
            popY[popCount] = 6;
        } else if (kind == 10) {
            popValue[popCount] = popValue[popCount] + flashTimer;
            popTimer[popCount] = (popTimer[popCount] + flashColor) - 55;
            popY[popCount] = 5;
        } else if (kind == 11) {
            popTimer[popCount] = popTimer[popCount] - ((objState[unit] << 1) + 4);
            popY[popCount] = getUnsignedByte(shapeTable[11], 0);
        } else if (kind == 5) {
            popTimer[popCount] = ((objDestY[unit] - (objState[unit] * 2)) - 10) - 8;
            popY[popCount] = getUnsignedByte(shapeTable[5], 0);
            popColor[popCount] = unlockStates[14];
            popValue[popCount] = 0;
        } else if (kind == 4) {
            if (objTarget[unit] == 0) {
                popValue[popCount] = popValue[popCount] + 8;
            } else {
                popValue[popCount] = popValue[popCount] - 8;
            }
            popColor[popCount] = itemStates[8];
            popY[popCount] = 6;
            popTimer[popCount] = popTimer[popCount] - 63;
        } else {
            unlockStates[10] = getUnsignedByte(shapeTable[popX[popCount]], 0);
            popColor[popCount] = objTarget[unit];
            // Turns the unsigned byte into a signed timer, e.g. 250 becomes -6.
            if (unlockStates[10] > 127) {
                unlockStates[10] = unlockStates[10] - 256;
            }
            popY[popCount] = unlockStates[10];
            if (kind == 6 || kind == 7) {
                unlockStates[10] = 1;
                // The sign mirrors the random offset so it points away from a unit facing 0.
                if (objTarget[unit] == 0) {
                    unlockStates[10] = -1;
                }
                if (kind == 6) {
                    popValue[popCount] = popValue[popCount] + ((randomInRange(-5, 5) + 21) * unlockStates[10]);
                }
                popTimer[popCount] = popTimer[popCount] - (randomInRange(-5, 5) + 21);
            }
        }
        // Kind 8 replaces the unit link with doubled half-height over 30, e.g. 45 gives 90 / 30 =
        // 3.
        if (kind == 8) {
            popSpeed[popCount] = (objState[unit] << 1) / 30;
            popColor[popCount] = objType[unit];
        }
    }
}
