import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MainScreen extends Canvas implements Runnable {
    public int deviceCode;
    public int deviceVariant;
    public int currentSound;
    public Player[] players;
    public static boolean soundEnabled;
    private static Midlet midlet;
    private static int[] initTable;
    private static Display display;
    private static DataInputStream input;
    private static byte[][] strings;
    private static int[] availableLanguages;
    private static int selectedLanguage;
    private static int languageCount;
    private static String[] languageCodes;
    private static int[] recordValues;
    private static byte[] recordBytes;
    public static int modeTitle;
    public static int modePlay;
    public static int modeEnd;
    public static int mode;
    private static Random random;
    private static int[] easeTable;
    private static boolean started;
    private static Thread thread;
    private static long[] timerStart;
    private static long[] timerLength;
    private static boolean[] timerRunning;
    private static StreamConnection connection;
    private static NetClient netClient;
    private static DataOutputStream output;
    private static boolean connected;
    private static int bytesReceived;
    private static int netState;
    private static boolean netBusy;
    private static int lastKey;
    private static Graphics bufferGraphics;
    private static int stageX;
    private static int stageY;
    private static int selectedItem;
    // Stores one byte into the big-endian packed int array at byte position n.
    private static final void setIntByte(final int[] array, final int n, final int n2) {
        // Only the low 8 bits of n2 are kept and the other three bytes of the int are preserved;
        // byte position 5 writes bits 16 to 23 of array[1].
        switch (n % 4) {
            case 0: {
                array[n / 4] = ((array[n / 4] & 0xFFFFFF) | (0xFF000000 & (n2 << 24)));
                break;
            }
            case 1: {
                array[n / 4] = ((array[n / 4] & 0xFF00FFFF) | (0xFF0000 & (n2 << 16)));
                break;
            }
            case 2: {
                array[n / 4] = ((array[n / 4] & 0xFFFF00FF) | (0xFF00 & (n2 << 8)));
                break;
            }
            case 3: {
                array[n / 4] = ((array[n / 4] & 0xFFFFFF00) | (0xFF & n2));
                break;
            }
        }
    }
    private static final int getIntByte(final int[] array, final int n) {
        switch (n % 4) {
            case 0: {
                // The & 0xFF removes the sign bits that >> copies down from a negative int.
                return array[n / 4] >> 24 & 0xFF;
            }
            case 1: {
                return array[n / 4] >> 16 & 0xFF;
            }
            case 2: {
                return array[n / 4] >> 8 & 0xFF;
            }
            default: {
                return array[n / 4] & 0xFF;
            }
        }
    }
    private static final byte[] intsToBytes(final int[] array, final int n, byte[] array2, final int n2) {
        // The buffer is reused when it is long enough, and all of it is zeroed, not just the first
        // n2 bytes. Callers must use the returned array.
        if (array2 == null || array2.length < n2) {
            array2 = new byte[n2];
        }
        for (int k = 0; k < array2.length; ++k) {
            array2[k] = 0;
        }
        int i = 0;
    	for (int j = n; i < n2; ++j) {
			switch (j % 4) {
			case 0:
				array2[i++] = (byte) (array[j / 4] >> 24 & 0xFF);
				break;
			case 1:
				array2[i++] = (byte) (array[j / 4] >> 16 & 0xFF);
				break;
			case 2:
				array2[i++] = (byte) (array[j / 4] >> 8 & 0xFF);
				break;
			case 3:
				array2[i++] = (byte) (array[j / 4] & 0xFF);
				break;
			}
		}
        return array2;
    }
    /**
     * Reads n2 bytes from the start of array2 and writes them from byte position n. The masks drop
     * the sign extension a negative byte picks up when shifted.
     */
    private static final void byteToInts(final int[] array, final int n, final byte[] array2, final int n2) {
        int i = 0;
        for (int j = n; i < n2; ++j) {
            switch (j % 4) {
                case 0: {
                	array[j / 4] = ((array[j / 4] & 0xFFFFFF) | (0xFF000000 & (array2[i++] << 24)));
                    break;
                }
                case 1: {
                	array[j / 4] = ((array[j / 4] & 0xFF00FFFF) | (0xFF0000 & (array2[i++] << 16)));
                    break;
                }
                case 2: {
                	array[j / 4] = ((array[j / 4] & 0xFFFF00FF) | (0xFF00 & (array2[i++] << 8)));
                    break;
                }
                default: {
                	array[j / 4] = ((array[j / 4] & 0xFFFFFF00) | (0xFF & array2[i++]));
                    break;
                }
            }
        }
    }
    // Replaces each "%s" in array2 with the zero-terminated text of array3.
    private static final byte[] formatString(byte[] array, final byte[] array2, final byte[] array3) {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        if (array == null || array.length < array2.length + array3.length + 20) {
            array = new byte[array2.length + array3.length + 20];
        }
        while (n2 < array2.length) {
            // Only "%s" is replaced; every other byte is copied as it stands. array3 must contain
            // a zero byte, since copying stops only there.
            if (array2[n2] == 37 && array2[n2 + 1] == 115) {
                for (; array3[n3] != 0; array[n++] = array3[n3++]) {
                }
                n2 += 2;
            }
            else {
                array[n++] = array2[n2++];
            }
        }
        // The result is always zero-terminated.
        array[n] = 0;
        return array;
    }
    // Parses a "%[0][width]<n2>" specifier; array2[0] receives its length, array2[1] the pad character.
    private static final int parseWidth(final byte[] array, int n, final int n2, final int[] array2) {
        int num = 0;
        if (array[n++] == 37) {
            array2[0]++;
            // A leading '0' only switches the pad to '0'; the digit loop below still consumes it
            // as a digit worth zero.
            if (array[n] == 48) {
                array2[1] = 48;
            }
            while (array[n] >= 48 && array[n] <= 57) {
                num = num * 10 + (array[n++] - 48);
                array2[0]++;
            }
            // The specifier length counts the closing letter only when it equals n2, so "%05d"
            // returns 5 with length 4 and pad '0', while "%5x" returns 5 with length 2.
            if (array[n] == n2) {
                array2[0]++;
            }
            return num;
        }
        return -1;
    }
    /**
     * Each matched specifier takes the next element of args in order. Digits go through the static
     * recordBytes, which every specifier overwrites.
     */
    private static final void expandFormat(final byte[] array, final byte[] array2, final int[] args) {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        final int[] array3 = new int[2];
        while (n < array2.length) {
            // Each template position starts with length 0 and space (32) as the pad character.
            array3[0] = 0;
            array3[1] = 32;
            final int parseWidth = parseWidth(array2, n, 100, array3);
            if (parseWidth != -1) {
                // A bare "%d" with no width always skips exactly two template bytes.
                if (parseWidth == 0) {
                    intToString(MainScreen.recordBytes, args[n3++]);
                    for (int i = 0; MainScreen.recordBytes[i] != 0; ++i) {
                        array[n2++] = MainScreen.recordBytes[i];
                    }
                    n += 2;
                }
                else {
                    intToString(MainScreen.recordBytes, args[n3++]);
                    // Pads with width minus the digit count and never truncates, so 42 at width 5
                    // becomes "   42" or "00042", while 123456 at width 3 stays whole.
                    for (int j = parseWidth - strlen(MainScreen.recordBytes); j > 0; --j) {
                        array[n2++] = (byte)array3[1];
                    }
                    for (int k = 0; MainScreen.recordBytes[k] != 0; ++k) {
                        array[n2++] = MainScreen.recordBytes[k];
                    }
                    n += array3[0];
                }
            }
            else {
                array[n2++] = array2[n++];
            }
        }
        array[n2] = 0;
    }
    private static final byte[] formatOne(byte[] array, final byte[] array2, final int n) {
        if (array == null || array.length < array2.length + 10) {
            array = new byte[array2.length + 10];
        }
        // recordValues serves as a static argument vector; formatOne sets only slot 0, and the
        // buffer keeps 10 bytes of slack per argument.
        MainScreen.recordValues[0] = n;
        expandFormat(array, array2, MainScreen.recordValues);
        return array;
    }
    private static final byte[] formatTwo(byte[] array, final byte[] array2, final int n, final int n2) {
        if (array == null || array.length < array2.length + 20) {
            array = new byte[array2.length + 20];
        }
        MainScreen.recordValues[0] = n;
        MainScreen.recordValues[1] = n2;
        expandFormat(array, array2, MainScreen.recordValues);
        return array;
    }
    private final byte[] promptText(final byte[] array, byte[] array2, final int n, final int startStopMenu) {
        final InputForm displayable = new InputForm(MainScreen.display, this, new String(array, 0, strlen(array)), new String(array2, 0, strlen(array2)), n, startStopMenu);
        MainScreen.display.setCurrent(displayable);
        try {
            // Blocks the calling thread, polling every 100 ms until the form sets a result. An
            // exception while sleeping ends the wait early.
            while (displayable.result == -1) {
                Thread.sleep(100L);
            }
        }
        catch (Exception ex) {}
        // A result of 3 leaves array2 as it was. Any other result copies the entered text and
        // zero-terminates it, allocating a new array when array2 is too short.
        if (displayable.result != 3) {
            final byte[] bytes = displayable.text.getBytes();
            if (array2 == null || array2.length < bytes.length + 1) {
                array2 = new byte[bytes.length + 1];
            }
            int i;
            for (i = 0; i < bytes.length; ++i) {
                array2[i] = bytes[i];
            }
            array2[i] = 0;
        }
        netState = 2;
        MainScreen.display.setCurrent(this);
        return array2;
    }
    private static final byte[] passBytes(final byte[] array) {
        return array;
    }
    // Fills hours (UTC+9), minutes, seconds and milliseconds of the current time.
    private static final void fillClock(final int[] array) {
        // Milliseconds since midnight UTC, so the shifted hour wraps past midnight: 20:30 UTC
        // gives (20 + 9) % 24 = 5.
        final long n = System.currentTimeMillis() % 86400000L;
        array[0] = (int)(((n / 3600000L) + 9L)  % 24L);
        final long n2 = n % 3600000L;
        array[1] = (int)(n2 / 60000L);
        final long n3 = n2 % 60000L;
        array[2] = (int)(n3 / 1000L);
        array[3] = (int)(n3 % 1000L);
    }
    private static final void exitApp() {
        midlet.notifyDestroyed();
    }
    /**
     * Takes inclusive corners, clamps them to the screen and turns them into width and height:
     * (10, 10, 19, 29) sets a 10 by 20 clip at (10, 10).
     */
    private static final void setClipRect(final int n, final int n2, final int n3, final int n4) {
        final int maxInt = maxInt(0, n);
        final int maxInt2 = maxInt(0, n2);
        final int minInt = minInt(MainScreen.stageX, n3 + 1);
        final int minInt2 = minInt(MainScreen.stageY, n4 + 1);
        MainScreen.bufferGraphics.setClip(maxInt, maxInt2, minInt - maxInt, minInt2 - maxInt2);
    }
    private static final void resetClip() {
        setClipRect(0, 0, MainScreen.stageX - 1, MainScreen.stageY - 1);
    }
    private static final void drawPixel(final int n, final int n2, final int n3) {
        final int color = MainScreen.bufferGraphics.getColor();
        MainScreen.bufferGraphics.setColor(MainScreen.initTable[n3]);
        MainScreen.bufferGraphics.fillRect(n, n2, 1, 1);
        MainScreen.bufferGraphics.setColor(color);
    }
    private static final void drawLine(final int n, final int n2, final int n3, final int n4) {
        MainScreen.bufferGraphics.drawLine(n, n2, n3, n4);
    }
    private static final void drawVLine(final int n, final int n2, final int n3) {
        MainScreen.bufferGraphics.drawLine(n, n2, n, n3);
    }
    /**
     * Argument order is x1, x2, y, unlike drawVLine, which takes x, y1, y2.
     */
    private static final void drawHLine(final int n, final int n2, final int n3) {
        MainScreen.bufferGraphics.drawLine(n, n3, n2, n3);
    }
    private static final void drawRectOutline(int n, int n2, int n3, int n4) {
        int n5 = 0;
        if (n > n3) {
            n5 = n;
            n = n3;
            n3 = n5;
        }
        if (n2 > n4) {
            n5 = n2;
            n2 = n4;
            n4 = n5;
        }
        // drawRect with width w covers w + 1 pixels, so the outline already reaches both inclusive
        // corners without the + 1 the fill methods add.
        MainScreen.bufferGraphics.drawRect(n, n2, n3 - n, n4 - n2);
    }
    private static final void fillRectCorners(int n, int n2, int n3, int n4) {
        int n5 = 0;
        if (n > n3) {
            n5 = n;
            n = n3;
            n3 = n5;
        }
        if (n2 > n4) {
            n5 = n2;
            n2 = n4;
            n4 = n5;
        }
        MainScreen.bufferGraphics.fillRect(n, n2, n3 - n + 1, n4 - n2 + 1);
    }
    /**
     * n3 and n4 are the horizontal and vertical radii, so the bounding box is twice each.
     */
    private static final void fillCircle(final int n, final int n2, final int n3, final int n4) {
        MainScreen.bufferGraphics.fillArc(n - n3, n2 - n4, 2 * n3, 2 * n4, 0, 360);
    }
    private static final void drawCircle(final int n, final int n2, final int n3, final int n4) {
        MainScreen.bufferGraphics.drawArc(n - n3, n2 - n4, 2 * n3, 2 * n4, 0, 360);
    }
    private static final void fillRoundRectCorners(int n, int n2, int n3, int n4, final int n5) {
        int n6 = 0;
        if (n > n3) {
            n6 = n;
            n = n3;
            n3 = n6;
        }
        if (n2 > n4) {
            n6 = n2;
            n2 = n4;
            n4 = n6;
        }
        MainScreen.bufferGraphics.fillRoundRect(n, n2, n3 - n + 1, n4 - n2 + 1, n5, n5);
    }
    private static final void drawRoundRectCorners(int n, int n2, int n3, int n4, final int n5) {
        int n6 = 0;
        if (n > n3) {
            n6 = n;
            n = n3;
            n3 = n6;
        }
        if (n2 > n4) {
            n6 = n2;
            n2 = n4;
            n4 = n6;
        }
        MainScreen.bufferGraphics.drawRoundRect(n, n2, n3 - n, n4 - n2, n5, n5);
    }
    private final void connectToHost(final byte[] array, final int n) {
        int currentIndex;
        if (openSocket(new String(array, 0, strlen(array)), n)) {
            // This overrides the modePlay value openSocket stored. handlePause compares against
            // modeEnd, so only an open connection is closed on pause.
            MainScreen.mode = MainScreen.modeEnd;
            currentIndex = 1;
        }
        else {
            currentIndex = 0;
        }
        MainScreen.netState = currentIndex;
        handleAction();
    }
    private static final boolean openSocket(final String s, final int i) {
        MainScreen.mode = MainScreen.modePlay;
        try {
            // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
            MainScreen.connection = (StreamConnection)Connector.open(new StringBuffer().append("socket://").append(s).append(":").append(i).toString(), 3, true);
            MainScreen.netClient = new NetClient(MainScreen.connection.openDataInputStream());
            MainScreen.output = MainScreen.connection.openDataOutputStream();
            MainScreen.bytesReceived = 2;
            MainScreen.connected = true;
            return true;
        }
        catch (Exception ex) {
            // On any failure all three connection fields are nulled and mode returns to
            // modeTitle.
            MainScreen.connection = null;
            MainScreen.netClient = null;
            MainScreen.output = null;
            MainScreen.mode = MainScreen.modeTitle;
            return false;
        }
    }
    private final void resetConnection() {
        closeConnection();
        netState = 9;
        handleAction();
    }
    private static final void closeConnection() {
        // Each close is attempted separately and its failure ignored, and every field is nulled,
        // so calling this again does nothing more.
        if (MainScreen.netClient != null) {
            try {
                MainScreen.netClient.close();
            }
            catch (Exception ex) {}
            MainScreen.netClient = null;
        }
        if (MainScreen.output != null) {
            try {
                MainScreen.output.close();
            }
            catch (Exception ex2) {}
            MainScreen.output = null;
        }
        if (MainScreen.connection != null) {
            try {
                MainScreen.connection.close();
            }
            catch (Exception ex3) {}
            MainScreen.connection = null;
        }
        MainScreen.mode = MainScreen.modeTitle;
    }
    /**
     * n is a byte count taken big-endian from the packed ints. netState ends as 1 on success
     * and 0 on any exception, including a null output.
     */
    private static final void sendValues(final int[] array, final int n) {
        final byte[] array2 = new byte[n];
        intsToBytes(array, 0, array2, n);
        try {
            MainScreen.output.write(array2, 0, n);
            MainScreen.output.flush();
            netState = 1;
        }
        catch (Exception ex) {
            netState = 0;
        }
    }
    private final void playSoundOnce(final int n) {
        playSound(n, 1);
    }
    public final void showNotify() {
        // Sound stays off while the resume handling runs.
        soundEnabled = false;
        if (started) {
            handleResume();
        }
        soundEnabled = true;
    }
    public final void hideNotify() {
        handlePause();
    }
    private void handlePause() {
        if (mode == modeEnd) {
            started = true;
            closeConnection();
        }
        stopSound();
    }
    private void handleResume() {
        if (started) {
            netState = 18;
            // started is cleared only after the event runs, so a pause during handleAction is not
            // lost.
            handleAction();
            started = false;
        }
        repaint();
        serviceRepaints();
    }
    private static final void readRecord(final int[] array, final int n) {
        try {
            final RecordStore open = RecordStore.openRecordStore("usernvrom", true);
            final byte[] record = open.getRecord(1);
            open.closeRecordStore();
            // Copies at most n * 4 bytes, so a short record leaves the remaining ints untouched.
            byteToInts(array, 0, record, minInt(n * 4, record.length));
        }
        catch (Exception ex) {
            // Any failure, including a missing record 1, zeroes all n ints.
            for (int i = n - 1; i >= 0; --i) {
                array[i] = 0;
            }
        }
    }
    private static final void writeRecord(final int[] array, final int n) {
        final byte[] ints2Bytes = intsToBytes(array, 0, new byte[n * 4], n * 4);
        try {
            final RecordStore open = RecordStore.openRecordStore("usernvrom", true);
            // The first save adds a record and later saves overwrite record 1, which readRecord
            // reads. Errors are dropped without notice.
            if (open.getNumRecords() <= 0) {
                open.addRecord(ints2Bytes, 0, ints2Bytes.length);
            }
            else {
                open.setRecord(1, ints2Bytes, 0, ints2Bytes.length);
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    private static final void startTimerA(final int n, final int n2) {
        // Each timer stores n, its start time and whether n2 was 1. clearTimerA and clearTimerB
        // mark a slot with -1.
        timerStart[0] = n;
        timerLength[0] = System.currentTimeMillis();
        timerRunning[0] = (n2 == 1);
    }
    private static final void startTimerB(final int n, final int n2) {
        timerStart[1] = n;
        timerLength[1] = System.currentTimeMillis();
        timerRunning[1] = (n2 == 1);
    }
    private static final void clearTimerA() {
        timerStart[0] = -1L;
    }
    private static final void clearTimerB() {
        timerStart[1] = -1L;
    }
    private static final void seedRandom(final int seed) {
        MainScreen.random.setSeed(seed);
    }
    /**
     * For b > a the result lies in [a, b): with a=3, b=7 and nextInt=-10 it is 10 % 4 + 3 = 5. A
     * value is drawn even when a == b, so the random sequence advances the same way either way.
     */
    private static final int randomInRange(final int a, final int b) {
        final int nextInt = MainScreen.random.nextInt();
        if (a == b) {
            return a;
        }
        if (nextInt > 0) {
            return nextInt % (b - a) + a;
        }
        return -nextInt % (b - a) + a;
    }
    private static final int absInt(final int n) {
        if (n < 0) {
            return -n;
        }
        return n;
    }
    // Looks up the 0..90 degree table, mirroring the angle into the other quadrants.
    private static final int trigValue(int n) {
        // Negative angles are brought into range first, so -30 becomes 330 and returns
        // -easeTable[30]. easeTable must hold 91 entries, for 0 to 90.
        while (n < 0) {
            n += 360;
        }
        final int n2 = n % 360;
        // The four quadrants mirror the table the way a sine does: 120 reads entry 60, 200 reads
        // the negated entry 20.
        if (n2 <= 90) {
            return MainScreen.easeTable[n2];
        }
        if (n2 <= 180) {
            return MainScreen.easeTable[180 - n2];
        }
        if (n2 <= 270) {
            return -MainScreen.easeTable[n2 - 180];
        }
        return -MainScreen.easeTable[360 - n2];
    }
    private static final int minInt(final int n, final int n2) {
        if (n < n2) {
            return n;
        }
        return n2;
    }
    private static final int maxInt(final int n, final int n2) {
        if (n < n2) {
            return n2;
        }
        return n;
    }
    /**
     * Op codes: 0 assign, 1 add, 2 subtract, 3 multiply, 4 divide, 5 remainder, 6 and, 7 or, 8
     * assign complement, 9 xor, 10 arithmetic right shift, 11 left shift. Other codes change
     * nothing; codes 4 and 5 throw ArithmeticException when value is 0.
     */
    private static final void applyOpScalar(final int[] array, final int value, final int n, final int n2) {
        switch (n2) {
            case 0: {
                for (int i = 0; i < n; ++i) {
                    array[i] = value;
                }
                break;
            }
            case 1: {
                for (int j = 0; j < n; ++j) {
                    final int[] array2 = array;
                    final int n3 = j;
                    array2[n3] += value;
                }
                break;
            }
            case 2: {
                for (int k = 0; k < n; ++k) {
                    final int[] array3 = array;
                    final int n4 = k;
                    array3[n4] -= value;
                }
                break;
            }
            case 3: {
                for (int l = 0; l < n; ++l) {
                    final int[] array4 = array;
                    final int n5 = l;
                    array4[n5] *= value;
                }
                break;
            }
            case 4: {
                for (int n6 = 0; n6 < n; ++n6) {
                    final int[] array5 = array;
                    final int n7 = n6;
                    array5[n7] /= value;
                }
                break;
            }
            case 5: {
                for (int n8 = 0; n8 < n; ++n8) {
                    final int[] array6 = array;
                    final int n9 = n8;
                    array6[n9] %= value;
                }
                break;
            }
            case 6: {
                for (int n10 = 0; n10 < n; ++n10) {
                    final int[] array7 = array;
                    final int n11 = n10;
                    array7[n11] &= value;
                }
                break;
            }
            case 7: {
                for (int n12 = 0; n12 < n; ++n12) {
                    final int[] array8 = array;
                    final int n13 = n12;
                    array8[n13] |= value;
                }
                break;
            }
            case 8: {
                for (int n14 = 0; n14 < n; ++n14) {
                    array[n14] = ~value;
                }
                break;
            }
            case 9: {
                for (int n15 = 0; n15 < n; ++n15) {
                    final int[] array9 = array;
                    final int n16 = n15;
                    array9[n16] ^= value;
                }
                break;
            }
            case 10: {
                for (int n17 = 0; n17 < n; ++n17) {
                    final int[] array10 = array;
                    final int n18 = n17;
                    array10[n18] >>= value;
                }
                break;
            }
            case 11: {
                for (int n19 = 0; n19 < n; ++n19) {
                    final int[] array11 = array;
                    final int n20 = n19;
                    array11[n20] <<= value;
                }
                break;
            }
        }
    }
    /**
     * Same op codes as applyOpScalar, applied element by element. array2 needs at least n entries.
     */
    private static final void applyOpArray(final int[] array, final int[] array2, final int n, final int n2) {
        switch (n2) {
            case 0: {
                for (int i = 0; i < n; ++i) {
                    array[i] = array2[i];
                }
                break;
            }
            case 1: {
                for (int j = 0; j < n; ++j) {
                    final int[] array3 = array;
                    final int n3 = j;
                    array3[n3] += array2[j];
                }
                break;
            }
            case 2: {
                for (int k = 0; k < n; ++k) {
                    final int[] array4 = array;
                    final int n4 = k;
                    array4[n4] -= array2[k];
                }
                break;
            }
            case 3: {
                for (int l = 0; l < n; ++l) {
                    final int[] array5 = array;
                    final int n5 = l;
                    array5[n5] *= array2[l];
                }
                break;
            }
            case 4: {
                for (int n6 = 0; n6 < n; ++n6) {
                    final int[] array6 = array;
                    final int n7 = n6;
                    array6[n7] /= array2[n6];
                }
                break;
            }
            case 5: {
                for (int n8 = 0; n8 < n; ++n8) {
                    final int[] array7 = array;
                    final int n9 = n8;
                    array7[n9] %= array2[n8];
                }
                break;
            }
            case 6: {
                for (int n10 = 0; n10 < n; ++n10) {
                    final int[] array8 = array;
                    final int n11 = n10;
                    array8[n11] &= array2[n10];
                }
                break;
            }
            case 7: {
                for (int n12 = 0; n12 < n; ++n12) {
                    final int[] array9 = array;
                    final int n13 = n12;
                    array9[n13] |= array2[n12];
                }
                break;
            }
            case 8: {
                for (int n14 = 0; n14 < n; ++n14) {
                    array[n14] = ~array2[n14];
                }
                break;
            }
            case 9: {
                for (int n15 = 0; n15 < n; ++n15) {
                    final int[] array10 = array;
                    final int n16 = n15;
                    array10[n16] ^= array2[n15];
                }
                break;
            }
            case 10: {
                for (int n17 = 0; n17 < n; ++n17) {
                    final int[] array11 = array;
                    final int n18 = n17;
                    array11[n18] >>= array2[n17];
                }
                break;
            }
            case 11: {
                for (int n19 = 0; n19 < n; ++n19) {
                    final int[] array12 = array;
                    final int n20 = n19;
                    array12[n20] <<= array2[n19];
                }
                break;
            }
        }
    }
    /**
     * Returns 1 only when n2 lies strictly within n3 of n: isNear(10, 12, 3) is 1, isNear(10, 13,
     * 3) is 0. It is never 1 when n3 <= 0.
     */
    private static final int isNear(final int n, final int n2, final int n3) {
        if (n - n3 < n2 && n2 < n + n3) {
            return 1;
        }
        return 0;
    }
    /**
     * The height is read before full-screen mode is switched on, so lastKey keeps the
     * normal-mode height and stageY the full-screen one; swapping these calls makes both
     * equal. thread is static, so only the first instance starts a thread, and later instances
     * share it.
     */
    public MainScreen(final Midlet midlet2) {
        this.deviceCode = -21;
        this.deviceVariant = -22;
        this.players = new Player[21];
        this.setFullScreenMode(false);
        lastKey = this.getHeight();
        this.setFullScreenMode(true);
        MainScreen.stageY = this.getHeight();
        MainScreen.stageX = this.getWidth();
        MainScreen.display = Display.getDisplay(midlet2);
        MainScreen.midlet = midlet2;
        if (MainScreen.thread == null) {
            MainScreen.thread = new Thread(this);
            MainScreen.thread.start();
        }
    }
	private static void clearStageReady() {
		netBusy = false;
	}
	private static void setStageReady() {
		netBusy = true;
	}
	static {
        MainScreen.soundEnabled = true;
    	MainScreen.strings = new byte[212][];
        MainScreen.availableLanguages = new int[5];
        MainScreen.selectedLanguage = -10;
        MainScreen.languageCount = 0;
        MainScreen.languageCodes = new String[] { "en", "de", "es", "it", "fr", "us" };
        MainScreen.recordValues = new int[5];
        // 13 bytes fit the 11 characters of the most negative int plus a terminator.
        MainScreen.recordBytes = new byte[13];
	}
}
