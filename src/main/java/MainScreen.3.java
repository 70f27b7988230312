import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class MainScreen extends Canvas implements Runnable {
    public int cursorRow = -21;
    public int cursorCol = -22;
    public int frameTick;
    public Player[] sounds = new Player[21];
    public static boolean soundEnabled = true;
    private static Midlet midlet;
    private static int[] colorTable;
    private static Display display;
    private static DataInputStream dataStream;
    private static byte[][] resourceData = new byte[212][];
    private static int[] languageOrder = new int[5];
    private static int countdown = -10;
    private static int frameCounter = 0;
    private static String[] languageCodes = { "en", "de", "es", "it", "fr", "us" };
    private static String[] languageNames = { "English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais", "English" };
    private static int[] heights = new int[5];
    private static byte[] buffer2 = new byte[13];
    public static int frameCount2;
    public static int cursorY;
    public static int drawY2;
    public static int frameCount3;
    private static Random random;
    private static int[] gridStates;
    private static boolean paused;
    private static Thread gameThread;
    private static long[] nextPlayTime;
    private static long[] delayTimes;
    private static boolean[] flags;
    private static int eventHead;
    private static int eventTail;
    private static int[] eventQueue;
    private static PacketReader screenView;
    private static boolean dataLoaded;
    private static int bufferPos;
    private static int bufferEnd;
    private static byte[] buffer;
    private static int[] inputBytes;
    private static int currentIndex;
    private static boolean stageReady;
    private static int lastHeight;
    private static final int[] fixedTable;
    private static Image backBuffer;
    private static Graphics graphics;
    private static Image[] spriteImages;
    private static Image[] iconImages;
    private static int[] imageOffsetX;
    private static int[] imageOffsetY;
    private static InputStream resourceStream;
    private static byte[] readBuffer;
    private static byte[] headerBuffer;
    private static long[] crcTable;
    private static int[] extraArray;
    private static int drawX;
    private static int drawY;
    private static int fallbackColor;
    private static int menuItemCount;
    private static int alignment;
    private static int modeIndex;
    private static int sectionIndex;
    private static int[] levelBits;
    private static DecodeState buttonSet;
    private static SongData mapLayer;
    private static SlotState[] channels;
    private static byte[][] npcTexts;
    private static int[] npcIndex;
    private static ScoreState enemySet;
    private static Counter itemSet;
    private static Sprite[] sprites;
    private static int screenWidth;
    private static int screenHeight;
    private static byte[][] blockData;
    private static byte[][] extraImages;
    private static byte[][] patternBlocks;
    private static int eventSlot;
    private static int eventSlotCount;
    private static int tempValue;
    private static int[] flags2;
    private static int[] prevY;

    public final void run() {
        loadConfig();
        long blinkStart = 0L;
        nextPlayTime[0] = -1L;
        nextPlayTime[1] = -1L;
        nextPlayTime[2] = -1L;
        // Wait until the reported height differs from lastHeight, so the back buffer gets the
        // final canvas size.
        while (lastHeight == getHeight()) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
        screenHeight = getHeight();
        screenWidth = getWidth();
        backBuffer = Image.createImage(screenWidth, screenHeight);
        graphics = backBuffer.getGraphics();
        detectLanguages();
        if (frameCounter > 1) {
            repaint();
        }
        // Blocks until countdown holds a language index; keyPressed stores one while the chooser
        // is shown.
        while (countdown < 0) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
        initLevel();
        loadArrayData();
        runLogic();
        stageReady = true;
        while (true) {
            // Repeated every 13 s so the backlight stays on.
            if (System.currentTimeMillis() - blinkStart > 13000L) {
                DeviceControl.setLights(0, 100);
                blinkStart = System.currentTimeMillis();
            }
            if (!paused) {
                // Three timers, where -1 marks an inactive one. A timer fires once nextPlayTime ms
                // have passed since delayTimes. A repeating one (flags set) restarts from now; any
                // other is switched off.
                for (int localNo = 0; localNo < 3; localNo++) {
                    if (nextPlayTime[localNo] >= 0L) {
                        long now = System.currentTimeMillis();
                        if (nextPlayTime[localNo] <= now - delayTimes[localNo]) {
                            if (!flags[localNo]) {
                                nextPlayTime[localNo] = -1L;
                            } else {
                                delayTimes[localNo] = System.currentTimeMillis();
                            }
                            currentIndex = localNo;
                            updateFrame();
                        }
                    }
                }
                // eventQueue is a 20-slot ring; head equal to tail means empty.
                while (eventHead != eventTail) {
                    currentIndex = eventQueue[eventHead++];
                    processQueuedEvent();
                    if (eventHead >= 20) {
                        eventHead = 0;
                    }
                }
                try {
                    int b;
                    if (screenView != null && screenView.available() > 0
                            && (b = screenView.read(buffer, bufferPos, bufferEnd - bufferPos)) > 0) {
                        bufferPos += b;
                        if (bufferPos == bufferEnd) {
                            // Two states alternate. With dataLoaded set, the buffer holds the
                            // two-byte length header; otherwise it holds a whole packet. bufferPos
                            // is not reset after the header, so the body lands after it and the
                            // length counts the header too, as writeHeader does.
                            int next;
                            if (dataLoaded) {
                                // two-byte length header of the next packet
                                next = (buffer[0] << 8 & 65280) | (buffer[1] & 255);
                                // A length larger than buffer is rejected by throwing, which ends
                                // in the reset path below.
                                if (next > buffer.length) {
                                    throw new IndexOutOfBoundsException();
                                }
                            } else {
                                // applyInput gets the packet length through currentIndex. The body
                                // is copied to inputBytes before buffer is reused for the next
                                // header.
                                currentIndex = bufferEnd;
                                copyIntoBuffer(inputBytes, 0, buffer, bufferEnd);
                                applyInput();
                                bufferPos = 0;
                                next = 2;
                            }
                            bufferEnd = next;
                            dataLoaded = !dataLoaded;
                        }
                    }
                } catch (Exception e2) {
                    // Any read or framing error runs the reset path with currentIndex 0.
                    resetPlayers();
                    currentIndex = 0;
                    resetEventSlot();
                }
            }
            try {
                // Yields so painting and key events can run between passes.
                Thread.yield();
            } catch (Exception e3) {
            }
        }
    }

    public final void paint(Graphics g) {
        // countdown -1 shows the language chooser. The game image is drawn only once a language is
        // set and the stage is ready.
        if (countdown == -1) {
            g.setColor(16777215);
            // Larger shape on screens wider than 128 pixels.
            int r = getWidth() > 128 ? 15 : 10;
            int rr = r + 5;
            int a = r + 2;
            int d = getWidth() / 3 * 2;
            int cx = getWidth() - d >> 1;
            int cy = getHeight() - d - rr >> 1;
            g.setColor(13158600);
            g.fillArc(cx, cy, d, d, 180, 180);
            g.fillRect(cx - r, cy + (d >> 1) - r, r << 1, r);
            g.fillRect((cx - r) + d, cy + (d >> 1) - r, r << 1, r);
            g.fillArc(cx + ((((d >> 1) - a) >> 1) + r), (cy + (d >> 1)) - rr - r, a, rr, 360, 360);
            g.fillArc(((cx - r) + d) - ((((d >> 1) - a) >> 1) + r), (cy + (d >> 1)) - rr - r, a, rr, 360, 360);
            g.setColor(16777215);
            g.fillArc(cx + r, cy + r, d - (r << 1), d - (r << 1), 180, 180);
            int startY = getWidth() - (g.getFont().getHeight() + 2) * frameCounter >> 1;
            g.setColor(0);
            g.setFont(Font.getFont(0, 1, 0));
            for (int i = 0; i < frameCounter; i++) {
                // Rows share a left edge that centres the sample text "2. Deutsch".
                g.drawString(new StringBuffer().append("").append(i + 1).append(". ")
                        .append(languageNames[languageOrder[i]]).toString(),
                        getWidth() - g.getFont().stringWidth("2. Deutsch") >> 1,
                        startY + i * g.getFont().getHeight() + 2, 20);
            }
        } else if (stageReady && countdown >= 0) {
            g.drawImage(backBuffer, drawX, drawY, 20);
        }
    }

    /**
     * Codes below 35 go through getGameAction. A code outside fixedTable, or one getGameAction
     * rejects, gives -1.
     */
    private final int mapKeyCode(int keyCode) {
        try {
            if (keyCode == 295) {
                keyCode = 11;
            } else if (keyCode == 296) {
                keyCode = 12;
            } else if (keyCode < 35) {
                keyCode = getGameAction(keyCode);
            }
            return fixedTable[keyCode];
        } catch (Exception e) {
            return -1;
        }
    }

    public final void keyReleased(int keyCode) {
        int tmp = eventTail;
        eventTail = tmp + 1;
        if (eventTail >= 20) {
            eventTail = 0;
        }
        // One slot always stays free so a full ring can be told apart from an empty one. At most
        // 19 events wait, and further ones are dropped.
        if (eventTail != eventHead) {
            // 255 marks a key release.
            eventQueue[tmp] = 255;
        } else {
            eventTail = tmp;
        }
    }

    public final void keyPressed(int keyCode) {
        // Codes -21 and -22 become the private codes 295 and 296, which mapKeyCode turns into
        // table entries 11 and 12.
        if (keyCode == cursorRow) {
            keyCode = 295;
        } else if (keyCode == cursorCol) {
            keyCode = 296;
        }
        // While the chooser lists more than one language, keys pick a language instead of being
        // queued. 49 is the code of key '1', so key 2 picks the second row.
        if (countdown != -1 || frameCounter <= 1) {
            int tmp = eventTail;
            eventTail = tmp + 1;
            if (eventTail >= 20) {
                eventTail = 0;
            }
            if (eventTail != eventHead) {
                eventQueue[tmp] = mapKeyCode(keyCode);
            } else {
                eventTail = tmp;
            }
        } else if (keyCode - 49 >= 0 && keyCode - 49 < frameCounter) {
            countdown = languageOrder[keyCode - 49];
        }
    }

    private static void setImageOffset(int ix, int size) {
        try {
            imageOffsetX[ix] = readBuffer[size];
            imageOffsetY[ix] = readBuffer[size + 1];
        } catch (Exception e) {
        }
    }

    private final void loadImages(int i, int ox, int amount, int asset) {
        try {
            int k = ox;
            for (int imgIndex = 0; imgIndex < amount; imgIndex++) {
                int i2 = i;
                // Each record is a big-endian 2-byte length, the image bytes, then two signed
                // bytes giving the anchor offsets. Any exception ends loading, and slots not
                // reached keep their old images.
                resourceStream.read(headerBuffer, 0, 2);
                int imageSize = ((headerBuffer[0] & 255) << 8) + (headerBuffer[1] & 255);
                resourceStream.read(readBuffer, 0, imageSize + 2);
                setImageOffset(i2 + k, imageSize);
                spriteImages[i2 + k] = Image.createImage(readBuffer, 0, imageSize);
                k++;
            }
        } catch (Exception e) {
        }
    }

    private final void loadImageSet(int i, int ox, int amount, int asset, int[] cols, int colorIndex) {
        try {
            int[] colors = cols;
            int imageWidth = 0;
            // colors[0] selects the palette size of 2, 4, 16 or 256 entries, three bytes each. Any
            // other value leaves it 0.
            switch (colors[0]) {
                case 2:
                case 5:
                    imageWidth = 2;
                    break;
                case 3:
                case 6:
                    imageWidth = 4;
                    break;
                case 4:
                case 7:
                    imageWidth = 16;
                    break;
                case 8:
                    imageWidth = 256;
                    break;
            }
            int totalSize = 3 * imageWidth;
            int k = ox;
            for (int imgIndex = 0; imgIndex < amount; imgIndex++) {
                int i2 = i;
                resourceStream.read(headerBuffer, 0, 2);
                int imageSize = ((headerBuffer[0] & 255) << 8) + (headerBuffer[1] & 255);
                resourceStream.read(readBuffer, 0, imageSize + 2);
                // The recolored palette replaces the one inside the PNG before it is decoded.
                // Offsets go to slot i + k, but the image goes to colorIndex + k.
                expandColors(colors, extraArray, padLength(readBuffer[36], totalSize));
                writeChunkChecksum(readBuffer, 0, extraArray);
                setImageOffset(i2 + k, imageSize);
                iconImages[colorIndex + k] = Image.createImage(readBuffer, 0, imageSize);
                k++;
            }
        } catch (Exception e) {
        }
    }

    private static final void clearImages(int base, int start, int amount) {
        int k = start;
        for (int i = 0; i < amount; i++) {
            // Dropping the references lets the images be garbage-collected.
            spriteImages[base + k] = null;
            k++;
        }
    }

    private static final void clearImageSet(int i, int amount, int asset) {
        for (int k = i; k < i + amount; k++) {
            iconImages[asset + k] = null;
        }
    }

    /**
     * cols[0] holds the type code, so colors start at cols[1]. Each color becomes three bytes R,
     * G, B: 0xFF8000 gives 255, 128, 0. targetSize should be a multiple of 3, since the loop
     * writes whole triples.
     */
    private static final void expandColors(int[] cols, int[] extra, int targetSize) {
        int i = 1;
        int k = 0;
        while (k < targetSize) {
            int color = colorTable[cols[i]];
            extra[k] = (color >> 16) & 255;
            int k2 = k + 1;
            extra[k2] = (color >> 8) & 255;
            k = k2 + 1;
            extra[k] = color & 255;
            i++;
            k++;
        }
    }

    // Writes the palette entries into the PNG data and recomputes the chunk's CRC-32.
    private static final void writeChunkChecksum(byte[] values, int i, int[] colorValues) {
        // CRC-32 starts from 0xFFFFFFFF and is XORed with it again at the end.
        long crc = 4294967295L;
        // The palette length is read as a signed byte, so this only works for palettes under 128
        // bytes (42 entries); a longer one makes count negative and no palette bytes are written.
        byte count = values[36];
        int start = 0;
        // i picks the first palette entry to overwrite, at three bytes per entry.
        for (int k = 41 + (i * 3); start < count; k++) {
            values[k] = (byte) colorValues[start];
            start++;
        }
        if (crcTable == null) {
            crcTable = new long[256];
            // Standard reflected CRC-32 table (polynomial 0xEDB88320), built on first use and kept
            // for later images.
            for (int num = 0; num < 256; num++) {
                long c = (long) num;
                for (int n = 0; n < 8; n++) {
                    if ((1 & c) != 0) {
                        c = 3988292384L ^ (c >> 1);
                    } else {
                        c >>= 1;
                    }
                }
                crcTable[num] = c;
            }
        }
        // Byte 36 is the low byte of the PLTE chunk length in a PNG whose PLTE chunk follows IHDR
        // directly, so the chunk type starts at 37 and palette data at 41. The CRC covers type and
        // data and is stored big-endian right after them.
        int end = 41 + values[36];
        for (int k2 = 37; k2 < end; k2++) {
            crc = crcTable[(int) (crc ^ values[k2]) & 255] ^ (crc >> 8);
        }
        long crc2 = crc ^ 4294967295L;
        values[end] = (byte) ((int) ((crc2 & ~0xffffffL) >> 24));
        values[end + 1] = (byte) ((int) ((crc2 & 16711680L) >> 16));
        values[end + 2] = (byte) ((int) ((crc2 & 65280L) >> 8));
        values[end + 3] = (byte) ((int) (crc2 & 255L));
    }

    private static final void drawImage(int x, int y, int ix) {
        // The offsets mark the anchor point inside the image, so that point lands on (x, y).
        graphics.drawImage(spriteImages[ix], x - imageOffsetX[ix], y - imageOffsetY[ix], 0);
    }

    private static final void drawImageSet(int x, int y, int ix, int iy, int asset) {
        // Recolored images reuse the offsets of sprite ix.
        graphics.drawImage(iconImages[asset + iy], x - imageOffsetX[ix], y - imageOffsetY[ix], 0);
    }

    private static final void drawImageMirrored(int x, int y, int ix, int mirror) {
        if (mirror == 0) {
            graphics.drawImage(spriteImages[ix], x - imageOffsetX[ix], y - imageOffsetY[ix], 0);
        } else {
            // Mirrored (transform 2) and anchored at its right edge at x plus the offset, so the
            // anchor point still lands on x.
            graphics.drawRegion(spriteImages[ix], 0, 0, spriteImages[ix].getWidth(), spriteImages[ix].getHeight(), 2, x + imageOffsetX[ix], y - imageOffsetY[ix], 24);
        }
    }

    private static final void drawImageSetMirrored(int x, int y, int ix, int mirror, int iy, int asset) {
        Image image = iconImages[asset + iy];
        if (mirror == 0) {
            graphics.drawImage(image, x - imageOffsetX[ix], y - imageOffsetY[ix], 0);
        } else {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + imageOffsetX[ix], y - imageOffsetY[ix], 24);
        }
    }

    private final void refreshDisplay() {
        renderScreen();
        repaint();
        serviceRepaints();
    }

    private static final void fillScreen(int colorIndex) {
        fillRectColor(0, 0, screenWidth, screenHeight, colorIndex);
    }

    private static final void clearScreen() {
        fillScreen(0);
    }

    private static final void clearScreenDark() {
        fillScreen(3);
    }

    private static final void fillRectColor(int x, int y, int width, int height, int colorIndex) {
        // The previous color is restored so callers keep their drawing color.
        int savedColor = graphics.getColor();
        graphics.setColor(colorTable[colorIndex]);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(savedColor);
    }

    private static final void setColors(int fillColor, int textColor) {
        fallbackColor = colorTable[fillColor];
        menuItemCount = colorTable[textColor];
    }

    private static final void setAlignment(int value) {
        alignment = value;
    }

    private static final void setColorsAligned(int fillColor, int textColor, int align) {
        setColors(fillColor, textColor);
        setAlignment(align);
    }

    private static void setTextColorMode(int mode) {
        // Reapplies the current color under the new shade mode.
        modeIndex = mode;
        applyColor(sectionIndex);
    }

    private static final void setTextColor(int colorIndex) {
        // Alpha bits are masked off, because applyColor expects 0xRRGGBB.
        sectionIndex = colorTable[colorIndex] & 16777215;
        applyColor(sectionIndex);
    }

    // Sets the drawing color to a lighter or darker shade of the given color.
    private static final void applyColor(int base) {
        int n = base;
        int r = (n >> 16) & 255;
        int g = (n >> 8) & 255;
        int b = n & 255;
        // Modes run from white (0) to black (6), with 3 unchanged. Modes 1 and 2 move two thirds
        // and one third toward white; modes 4 and 5 remove one third and two thirds. For a channel
        // of 90 this gives 200, 145, 60 and 30. Other modes leave the color as it was.
        switch (modeIndex) {
            case 0:
                graphics.setColor(16777215);
                return;
            case 1:
                graphics.setColor((((r + (((255 - r) * 2) / 3)) << 16) | ((g + (((255 - g) * 2) / 3)) << 8)) | (b + (((255 - b) * 2) / 3)));
                return;
            case 2:
                graphics.setColor((((r + ((255 - r) / 3)) << 16) | ((g + ((255 - g) / 3)) << 8)) | (b + ((255 - b) / 3)));
                return;
            case 3:
                graphics.setColor(n);
                return;
            case 4:
                graphics.setColor((((r - (r / 3)) << 16) | ((g - (g / 3)) << 8)) | (b - (b / 3)));
                return;
            case 5:
                graphics.setColor((((r - ((r * 2) / 3)) << 16) | ((g - ((g * 2) / 3)) << 8)) | (b - ((b * 2) / 3)));
                return;
            case 6:
                graphics.setColor(0);
                return;
            default:
                return;
        }
    }

    private static final void drawTextBar(int x, int y, int color, int width) {
        if (alignment == 1) {
            // Alignment 1 centres the bar on x and alignment 2 ends it at x. Bars are always 12
            // pixels high.
            x -= width / 2;
        } else if (alignment == 2) {
            x -= width;
        }
        // 16711935 (magenta) marks a transparent bar
        if (menuItemCount != 16711935) {
            // The bar color is set only when it differs from color, and it is shaded by the
            // current mode.
            if (color != menuItemCount) {
                applyColor(menuItemCount);
            }
            graphics.fillRect(x, y, width, 12);
        }
    }

    private static final int getImageWidth(int index) {
        return spriteImages[index].getWidth();
    }

    private static final int getImageHeight(int index) {
        return spriteImages[index].getHeight();
    }

    private static final int getImageOffsetX(int ix) {
        return imageOffsetX[ix];
    }

    private static final int getImageOffsetY(int iy) {
        return imageOffsetY[iy];
    }

    private final void updateProgress() {
        buttonSet.progress = readBytes(buttonSet.progress);
        setPageRange(buttonSet.rangeStart, buttonSet.rangeEnd);
    }

    private final void refreshState() {
        processInput();
    }

    /**
     * Header layout: bytes 0-1 hold the total packet length big-endian, byte 3 holds id, and bytes
     * 2, 4 and 5 are fixed. Returns 6, the first payload offset that the readers also start from.
     */
    private static final int writeHeader(int type, int id) {
        buttonSet.position = 0;
        writeShort(type);
        setLevelByte(levelBits, 2, 109);
        setLevelByte(levelBits, 3, id);
        setLevelByte(levelBits, 4, 11);
        setLevelByte(levelBits, 5, 0);
        return 6;
    }

    /**
     * Big-endian; only the low 16 bits are kept.
     */
    private static final void writeShort(int value) {
        setLevelByte(levelBits, buttonSet.position, (value >> 8) & 255);
        setLevelByte(levelBits, buttonSet.position + 1, value & 255);
        buttonSet.position += 2;
    }

    /**
     * Big-endian, giving 0 to 65535.
     */
    private static final int readShort() {
        int firstByte = 0;
        int i = readByteAt(inputBytes, buttonSet.position);
        firstByte = i << 8;
        firstByte |= readByteAt(inputBytes, buttonSet.position + 1);
        buttonSet.position += 2;
        return firstByte;
    }

    private static final void writeSongData(int id) {
        // 53 = 6 header + 8 name + 10 user id + 10 scores × 2 + 4 shorts × 2 + 1 option byte.
        buttonSet.packetLength = 53;
        buttonSet.position = writeHeader(buttonSet.packetLength, id);
        for (buttonSet.index = 0; buttonSet.index < 8; buttonSet.index++) {
            setLevelByte(levelBits, buttonSet.position + buttonSet.index, 0);
        }
        copyIntoBuffer(levelBits, buttonSet.position, mapLayer.name, padLength(getStringLength(mapLayer.name), 8));
        buttonSet.position += 8;
        for (buttonSet.index = 0; buttonSet.index < 10; buttonSet.index++) {
            setLevelByte(levelBits, buttonSet.position + buttonSet.index, 0);
        }
        copyIntoBuffer(levelBits, buttonSet.position, mapLayer.userId, padLength(getStringLength(mapLayer.userId), 8));
        buttonSet.position += 10;
        for (buttonSet.index = 0; buttonSet.index < 10; buttonSet.index++) {
            writeShort(mapLayer.scores[buttonSet.index]);
        }
        writeShort(mapLayer.totalScore);
        writeShort(mapLayer.bestScore);
        writeShort(mapLayer.playTime);
        writeShort(mapLayer.rank);
        setLevelByte(levelBits, buttonSet.position, mapLayer.option);

        finishSection(levelBits, buttonSet.packetLength);
    }

    private static final void writeSongEnd() {
        buttonSet.packetLength = 7;
        buttonSet.position = writeHeader(buttonSet.packetLength, 4);
        // The slot is sent one-based.
        setLevelByte(levelBits, buttonSet.position, mapLayer.slot + 1);
        finishSection(levelBits, buttonSet.packetLength);
    }

    private static final void readSongHeader() {
        buttonSet.position = 6;
        int i = readByteAt(inputBytes, buttonSet.position);
        mapLayer.slot = i;
        buttonSet.position++;
        int i2 = mapLayer.slot;
        // Slots 0 to 4 each fill two channels, 1 + slot*2 and the next, and names 3 + (slot*2 +
        // index)*3 + sub. For example, slot 2, index 1, sub 0 gives name 18 and channel 6.
        if (i2 < 5) {
            for (buttonSet.index = 0; buttonSet.index < 2; buttonSet.index++) {
                for (buttonSet.subIndex = 0; buttonSet.subIndex < 3; buttonSet.subIndex++) {
                    tempValue = 3 + (mapLayer.slot * 2 + buttonSet.index) * 3 + buttonSet.subIndex;
                    npcTexts[tempValue] = resetBuffer(npcTexts[tempValue], 9);
                    npcTexts[tempValue] = readBytesInto(inputBytes, buttonSet.position, npcTexts[tempValue], 8);
                    // Names are 8 bytes in a 9-byte buffer, ended with 0 at index 8.
                    setByte(npcTexts[tempValue], 8, 0);
                    buttonSet.position += 8;
                    channels[(1 + (mapLayer.slot * 2)) + buttonSet.index].scores[buttonSet.subIndex] = readShort();
                    channels[(1 + (mapLayer.slot * 2)) + buttonSet.index].times[buttonSet.subIndex] = readShort();
                }
                channels[(1 + (mapLayer.slot * 2)) + buttonSet.index].totalScore = readShort();
                channels[(1 + (mapLayer.slot * 2)) + buttonSet.index].totalTime = readShort();
            }
            return;
        } else {
            // Slot 5 and above read three 14-byte entries into names 33 to 35 and channel 11,
            // skipping 2 bytes after each, then the fields below.
            for (buttonSet.index = 0; buttonSet.index < 3; buttonSet.index++) {
                npcTexts[32 + buttonSet.index + 1] = resetBuffer(npcTexts[32 + buttonSet.index + 1], 9);
                npcTexts[32 + buttonSet.index + 1] = readBytesInto(inputBytes, buttonSet.position, npcTexts[32 + buttonSet.index + 1], 8);
                setByte(npcTexts[32 + buttonSet.index + 1], 8, 0);
                buttonSet.position += 8;
                channels[11].scores[buttonSet.index] = readShort();
                channels[11].times[buttonSet.index] = readShort();
                buttonSet.position += 2;
            }
        }

        enemySet.score = readShort();
        enemySet.level = readShort();
        enemySet.lives = readShort();
        // Read and discarded to keep position aligned.
        readShort();
        enemySet.time = readShort();
        enemySet.bonus = readShort();
        int i3 = readByteAt(inputBytes, buttonSet.position);
        enemySet.status = i3;
        buttonSet.position++;
        for (buttonSet.index = 0; buttonSet.index < 3; buttonSet.index++) {
            npcTexts[buttonSet.index] = resetBuffer(npcTexts[buttonSet.index], 9);
            npcTexts[buttonSet.index] = readBytesInto(inputBytes, buttonSet.position, npcTexts[buttonSet.index], 8);
            setByte(npcTexts[buttonSet.index], 8, 0);
            buttonSet.position += 8;
            channels[0].scores[buttonSet.index] = readShort();
            npcIndex[buttonSet.index] = readShort();
            channels[0].times[buttonSet.index] = readShort();
        }
        channels[0].totalScore = readShort();
        channels[0].totalTime = readShort();
    }

    private static final void readInstruments() {
        buttonSet.position = 6;
        int t = readByteAt(inputBytes, buttonSet.position);
        // At most four entries are kept; sprites[4] holds the totals.
        itemSet.count = t > 4 ? 4 : t;
        buttonSet.position++;
        for (buttonSet.index = 0; buttonSet.index < itemSet.count; buttonSet.index++) {
            sprites[buttonSet.index].id = readShort();
            sprites[buttonSet.index].level = readShort();
            sprites[buttonSet.index].wins = readShort();
            sprites[buttonSet.index].losses = readShort();

            readShort();

            int b = readByteAt(inputBytes, buttonSet.position);
            sprites[buttonSet.index].type = b;
            ++buttonSet.position;

            sprites[buttonSet.index].name = resetBuffer(sprites[buttonSet.index].name, 9);
            sprites[buttonSet.index].name = readBytesInto(inputBytes, buttonSet.position, sprites[buttonSet.index].name, 8);

            setByte(sprites[buttonSet.index].name, 8, 92);
            buttonSet.position += 8;

        }

        if (t > itemSet.count) {
            // Each entry is 19 bytes (five shorts, the type byte, an 8-byte name), so extra
            // entries are skipped whole.
            buttonSet.position += (t - itemSet.count) * 19;
        }

        for (buttonSet.index = itemSet.count; buttonSet.index < 4; buttonSet.index++) {
            // id 0 marks unused entries.
            sprites[buttonSet.index].id = 0;
        }

        sprites[4].level = readShort();
        sprites[4].wins = readShort();
        sprites[4].losses = readShort();
        readShort();
        int f2Val = readByteAt(inputBytes, buttonSet.position);
        enemySet.status = f2Val;
        buttonSet.position++;
    }

    private static final void writeInstruments() {
        // 6 header + 10 user id + 1 count byte + one short per entry + three shorts. With 3
        // entries this is 17 + 6 + 2 + 4 = 29.
        buttonSet.packetLength = (17 + (2 * itemSet.count)) + 2 + 4;
        buttonSet.position = writeHeader(buttonSet.packetLength, 6);
        for (buttonSet.index = 0; buttonSet.index < 10; buttonSet.index++) {
            setLevelByte(levelBits, buttonSet.position + buttonSet.index, 0);
        }

        copyIntoBuffer(levelBits, buttonSet.position, mapLayer.userId, getStringLength(mapLayer.userId));
        buttonSet.position += 10;

        setLevelByte(levelBits, buttonSet.position, itemSet.count);
        ++buttonSet.position;

        for (buttonSet.index = 0; buttonSet.index < itemSet.count; buttonSet.index++) {
            writeShort(sprites[buttonSet.index].score);
        }

        writeShort(sprites[4].score);
        writeShort(flags2[0]);
        writeShort(flags2[1]);

        finishSection(levelBits, buttonSet.packetLength);
    }

    private static final void readPatternTable() {
        buttonSet.position = 6;
        int f2Val = readByteAt(inputBytes, buttonSet.position);
        enemySet.status = f2Val;
    }

}
