import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;

public final class MainScreen extends Canvas implements Runnable {
    public int startOffset = -22;

    private static DataInputStream dataStream;
    private static byte[][] resourceData = new byte[212][];
    public static int frameCount2;
    public static int cursorY;
    public static int frameCount3;

    private static int originX;
    private static int originY;



    private static int[] flags2;
    private static int[] cachedOffsets;
    private static int[] counters2;
    private static int[] unitType;

    private static int[] posX;
    private static int[] posY;
    private static int[] cachedItems;
    private static int[] actorHalfH;
    private static int[] actionType;
    private static int[] actorVel;
    private static int[] actorTimer;
    private static int[] unitFacing;
    private static int[] actorContact;
    private static int[] actorAttrs;
    private static int eventHead;
    private static int[] cellKinds;
    private static int[] cellTimers;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] cellValues;
    private static int[] cellLinks;
    private static byte[][] glyphs;

    private static final void setUnitState(int unit, int state) {
        // State 3 spends one count from flags2[6]; when none is left, the call returns and the
        // unit keeps its current state.
        if (state == 3) {
            if (flags2[6] <= 0) {
                return;
            }
            flags2[6] = flags2[6] - 1;
        }
        if (unit == 0) {
            // counters2[25] becomes 1 only for unit 0, when both the new and the current state lie
            // in 4..18 and the timer is exactly 1.
            if (state < 4 || state > 18 || actionType[0] < 4 || actionType[0] > 18 || actorTimer[0] != 1) {
                counters2[25] = 0;
            } else {
                counters2[25] = 1;
            }
        }
        if (state == 2) {
            queueEvent(unit, 0);
        } else if (state == 23 || state == 11) {
            queueEvent(unit, 1);
        } else if (state >= 27 && state < 41) {
            actorVel[unit] = 3;
        } else if (!(state != 21 || ((actionType[unit] < 32 || actionType[unit] > 34) && (actionType[unit] < 38 || actionType[unit] > 40)))) {
            state = 39;
        }
        actionType[unit] = state;
        actorTimer[unit] = lookupValue(unit, 0, 0);
        if (unitType[unit] == 0 || unitType[unit] == 1) {
            // Bit 64 of the attributes survives; all other bits come from the lookup.
            actorAttrs[unit] = (actorAttrs[unit] & 64) | lookupValue(unit, 1, 0);
        }
    }

    // Adds an event for the given unit to the 15-slot ring buffer.
    private static final void queueEvent(int unit, int kind) {
        // Kinds 0 and 1 need a contact; without one, no slot is used.
        if ((kind == 0 || kind == 1) && actorContact[unit] == -1) {
            return;
        }
        // The head advances before writing, so it always indexes the newest entry; after slot 14
        // it wraps to 0 and overwrites the oldest.
        eventHead++;
        if (eventHead >= 15) {
            eventHead = 0;
        }
        cellX[eventHead] = posX[unit];
        cellY[eventHead] = posY[unit];
        cellKinds[eventHead] = kind;
        cellLinks[eventHead] = unit;
        if (kind == 9) {
            cellTimers[eventHead] = 6;
        } else if (kind == 10) {
            cellX[eventHead] = cellX[eventHead] + originX;
            cellY[eventHead] = (cellY[eventHead] + originY) - 55;
            cellTimers[eventHead] = 5;
        } else if (kind == 11) {
            cellY[eventHead] = cellY[eventHead] - ((actorHalfH[unit] << 1) + 4);
            cellTimers[eventHead] = getByte(glyphs[11], 0);
        } else if (kind == 5) {
            cellY[eventHead] = ((posY[unit] - (actorHalfH[unit] * 2)) - 10) - 8;
            cellTimers[eventHead] = getByte(glyphs[5], 0);
            cellValues[eventHead] = cachedOffsets[14];
            cellX[eventHead] = 0;
        } else if (kind == 4) {
            if (unitFacing[unit] == 0) {
                cellX[eventHead] = cellX[eventHead] + 8;
            } else {
                cellX[eventHead] = cellX[eventHead] - 8;
            }
            cellValues[eventHead] = flags2[8];
            cellTimers[eventHead] = 6;
            cellY[eventHead] = cellY[eventHead] - 63;
        } else {
            cachedOffsets[10] = getByte(glyphs[cellKinds[eventHead]], 0);
            cellValues[eventHead] = unitFacing[unit];
            // Turns the unsigned byte into a signed timer, e.g. 250 becomes -6.
            if (cachedOffsets[10] > 127) {
                cachedOffsets[10] = cachedOffsets[10] - 256;
            }
            cellTimers[eventHead] = cachedOffsets[10];
            if (kind == 6 || kind == 7) {
                cachedOffsets[10] = 1;
                // The sign mirrors the random offset so it points away from a unit facing 0.
                if (unitFacing[unit] == 0) {
                    cachedOffsets[10] = -1;
                }
                if (kind == 6) {
                    cellX[eventHead] = cellX[eventHead] + ((randomRange(-5, 5) + 21) * cachedOffsets[10]);
                }
                cellY[eventHead] = cellY[eventHead] - (randomRange(-5, 5) + 21);
            }
        }
        // Kind 8 replaces the unit link with doubled half-height over 30, e.g. 45 gives 90 / 30 =
        // 3.
        if (kind == 8) {
            cellLinks[eventHead] = (actorHalfH[unit] << 1) / 30;
            cellValues[eventHead] = cachedItems[unit];
        }
    }
}
