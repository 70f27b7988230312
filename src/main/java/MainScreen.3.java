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
    public int deviceCode = -21;
    public int deviceVariant = -22;
    public int currentSound;
    public Player[] players = new Player[21];
    public static boolean soundEnabled = true;
    private static Midlet midlet;
    private static int[] initTable;
    private static Display display;
    private static DataInputStream input;
    private static byte[][] strings = new byte[212][];
    private static int[] availableLanguages = new int[5];
    private static int selectedLanguage = -10;
    private static int languageCount = 0;
    private static String[] languageCodes = { "en", "de", "es", "it", "fr", "us" };
    private static String[] languageNames = { "English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais", "English" };
    private static int[] recordValues = new int[5];
    private static byte[] recordBytes = new byte[13];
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
    private static int frameCount;
    private static int frameTime;
    private static int[] keyBuffer;
    private static NetClient netClient;
    private static boolean connected;
    private static int bytesSent;
    private static int bytesReceived;
    private static byte[] netBuffer;
    private static int[] byteTable;
    private static int netState;
    private static boolean netBusy;
    private static int lastKey;
    private static final int[] keyMap;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static Image[] images;
    private static Image[] frames;
    private static int[] imageWidths;
    private static int[] imageHeights;
    private static InputStream imageStream;
    private static byte[] imageData;
    private static byte[] sizeBytes;
    private static long[] frameTimes;
    private static int[] palette;
    private static int offsetX;
    private static int offsetY;
    private static int clipX;
    private static int clipY;
    private static int drawAnchor;
    private static int lineGap;
    private static int textColor;
    private static int[] tileMap;
    private static Scene scene;
    private static Board board;
    private static Sprite[] sprites;
    private static byte[][] spriteData;
    private static int[] spriteCounts;
    private static Hud hud;
    private static Effect effect;
    private static Particle[] particles;
    private static int stageX;
    private static int stageY;
    private static byte[][] levelTargets;
    private static byte[][] descriptionTexts;
    private static byte[][] itemNames;
    private static int selectedItem;
    private static int cursorX;
    private static int itemIndex;
    private static int[] itemStates;
    private static int[] objSpeedY;

    public final void run() {
        readDeviceInfo();
        long blinkStart = 0L;
        timerStart[0] = -1L;
        timerStart[1] = -1L;
        timerStart[2] = -1L;
        // Wait until the reported height differs from lastKey, so bufferImage gets the
        // final canvas size.
        while (lastKey == getHeight()) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
        stageY = getHeight();
        stageX = getWidth();
        bufferImage = Image.createImage(stageX, stageY);
        bufferGraphics = bufferImage.getGraphics();
        detectLanguages();
        if (languageCount > 1) {
            repaint();
        }
        // Blocks until selectedLanguage holds a language index; keyPressed stores one while the chooser
        // is shown.
        while (selectedLanguage < 0) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
        loadLanguage();
        loadArrays();
        runLogic();
        netBusy = true;
        while (true) {
            // Repeated every 13 s so the backlight stays on.
            if (System.currentTimeMillis() - blinkStart > 13000L) {
                DeviceControl.setLights(0, 100);
                blinkStart = System.currentTimeMillis();
            }
            if (!started) {
                // Three timers, where -1 marks an inactive one. A timer fires once timerStart ms
                // have passed since timerLength. A repeating one (timerRunning set) restarts from now; any
                // other is switched off.
                for (int localNo = 0; localNo < 3; localNo++) {
                    if (timerStart[localNo] >= 0L) {
                        long now = System.currentTimeMillis();
                        if (timerStart[localNo] <= now - timerLength[localNo]) {
                            if (!timerRunning[localNo]) {
                                timerStart[localNo] = -1L;
                            } else {
                                timerLength[localNo] = System.currentTimeMillis();
                            }
                            netState = localNo;
                            updateFrame();
                        }
                    }
                }
                // keyBuffer is a 20-slot ring; head equal to tail means empty.
                while (frameCount != frameTime) {
                    netState = keyBuffer[frameCount++];
                    handleState();
                    if (frameCount >= 20) {
                        frameCount = 0;
                    }
                }
                try {
                    int b;
                    if (netClient != null && netClient.available() > 0
                            && (b = netClient.read(netBuffer, bytesSent, bytesReceived - bytesSent)) > 0) {
                        bytesSent += b;
                        if (bytesSent == bytesReceived) {
                            // Two states alternate. With connected set, netBuffer holds the
                            // two-byte length header; otherwise it holds a whole packet. bytesSent
                            // is not reset after the header, so the body lands after it and the
                            // length counts the header too, as writeHeader does.
                            int next;
                            if (connected) {
                                // two-byte length header of the next packet
                                next = (netBuffer[0] << 8 & 65280) | (netBuffer[1] & 255);
                                // A length larger than netBuffer is rejected by throwing, which ends
                                // in the reset path below.
                                if (next > netBuffer.length) {
                                    throw new IndexOutOfBoundsException();
                                }
                            } else {
                                // refreshMenu gets the packet length through netState. The body
                                // is copied to byteTable before netBuffer is reused for the next
                                // header.
                                netState = bytesReceived;
                                byteToInts(byteTable, 0, netBuffer, bytesReceived);
                                refreshMenu();
                                bytesSent = 0;
                                next = 2;
                            }
                            bytesReceived = next;
                            connected = !connected;
                        }
                    }
                } catch (Exception e2) {
                    // Any read or framing error runs the reset path with netState 0.
                    closeConnection();
                    netState = 0;
                    handleAction();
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
        // selectedLanguage -1 shows the language chooser. The game image is drawn only once a language is
        // set and the stage is ready.
        if (selectedLanguage == -1) {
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
            int startY = getWidth() - (g.getFont().getHeight() + 2) * languageCount >> 1;
            g.setColor(0);
            g.setFont(Font.getFont(0, 1, 0));
            for (int i = 0; i < languageCount; i++) {
                // Rows share a left edge that centres the sample text "2. Deutsch".
                g.drawString(new StringBuffer().append("").append(i + 1).append(". ")
                        .append(languageNames[availableLanguages[i]]).toString(),
                        getWidth() - g.getFont().stringWidth("2. Deutsch") >> 1,
                        startY + i * g.getFont().getHeight() + 2, 20);
            }
        } else if (netBusy && selectedLanguage >= 0) {
            g.drawImage(bufferImage, offsetX, offsetY, 20);
        }
    }

    /**
     * Codes below 35 go through getGameAction. A code outside keyMap, or one getGameAction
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
            return keyMap[keyCode];
        } catch (Exception e) {
            return -1;
        }
    }

    public final void keyReleased(int keyCode) {
        int tmp = frameTime;
        frameTime = tmp + 1;
        if (frameTime >= 20) {
            frameTime = 0;
        }
        // One slot always stays free so a full ring can be told apart from an empty one. At most
        // 19 events wait, and further ones are dropped.
        if (frameTime != frameCount) {
            // 255 marks a key release.
            keyBuffer[tmp] = 255;
        } else {
            frameTime = tmp;
        }
    }

    public final void keyPressed(int keyCode) {
        // Codes -21 and -22 become the private codes 295 and 296, which mapKeyCode turns into
        // table entries 11 and 12.
        if (keyCode == deviceCode) {
            keyCode = 295;
        } else if (keyCode == deviceVariant) {
            keyCode = 296;
        }
        // While the chooser lists more than one language, keys pick a language instead of being
        // queued. 49 is the code of key '1', so key 2 picks the second row.
        if (selectedLanguage != -1 || languageCount <= 1) {
            int tmp = frameTime;
            frameTime = tmp + 1;
            if (frameTime >= 20) {
                frameTime = 0;
            }
            if (frameTime != frameCount) {
                keyBuffer[tmp] = mapKeyCode(keyCode);
            } else {
                frameTime = tmp;
            }
        } else if (keyCode - 49 >= 0 && keyCode - 49 < languageCount) {
            selectedLanguage = availableLanguages[keyCode - 49];
        }
    }

    private static void setImageOffset(int ix, int size) {
        try {
            imageWidths[ix] = imageData[size];
            imageHeights[ix] = imageData[size + 1];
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
                imageStream.read(sizeBytes, 0, 2);
                int imageSize = ((sizeBytes[0] & 255) << 8) + (sizeBytes[1] & 255);
                imageStream.read(imageData, 0, imageSize + 2);
                setImageOffset(i2 + k, imageSize);
                images[i2 + k] = Image.createImage(imageData, 0, imageSize);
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
                imageStream.read(sizeBytes, 0, 2);
                int imageSize = ((sizeBytes[0] & 255) << 8) + (sizeBytes[1] & 255);
                imageStream.read(imageData, 0, imageSize + 2);
                // The recolored palette replaces the one inside the PNG before it is decoded.
                // Offsets go to slot i + k, but the image goes to colorIndex + k.
                expandColors(colors, palette, minInt(imageData[36], totalSize));
                writeChunkChecksum(imageData, 0, palette);
                setImageOffset(i2 + k, imageSize);
                frames[colorIndex + k] = Image.createImage(imageData, 0, imageSize);
                k++;
            }
        } catch (Exception e) {
        }
    }

    private static final void clearImages(int base, int start, int amount) {
        int k = start;
        for (int i = 0; i < amount; i++) {
            // Dropping the references lets the images be garbage-collected.
            images[base + k] = null;
            k++;
        }
    }

    private static final void clearImageSet(int i, int amount, int asset) {
        for (int k = i; k < i + amount; k++) {
            frames[asset + k] = null;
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
            int color = initTable[cols[i]];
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
        if (frameTimes == null) {
            frameTimes = new long[256];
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
                frameTimes[num] = c;
            }
        }
        // Byte 36 is the low byte of the PLTE chunk length in a PNG whose PLTE chunk follows IHDR
        // directly, so the chunk type starts at 37 and palette data at 41. The CRC covers type and
        // data and is stored big-endian right after them.
        int end = 41 + values[36];
        for (int k2 = 37; k2 < end; k2++) {
            crc = frameTimes[(int) (crc ^ values[k2]) & 255] ^ (crc >> 8);
        }
        long crc2 = crc ^ 4294967295L;
        values[end] = (byte) ((int) ((crc2 & ~0xffffffL) >> 24));
        values[end + 1] = (byte) ((int) ((crc2 & 16711680L) >> 16));
        values[end + 2] = (byte) ((int) ((crc2 & 65280L) >> 8));
        values[end + 3] = (byte) ((int) (crc2 & 255L));
    }

    private static final void drawImage(int x, int y, int ix) {
        // The offsets mark the anchor point inside the image, so that point lands on (x, y).
        bufferGraphics.drawImage(images[ix], x - imageWidths[ix], y - imageHeights[ix], 0);
    }

    private static final void drawImageSet(int x, int y, int ix, int iy, int asset) {
        // Recolored images reuse the offsets of sprite ix.
        bufferGraphics.drawImage(frames[asset + iy], x - imageWidths[ix], y - imageHeights[ix], 0);
    }

    private static final void drawImageMirrored(int x, int y, int ix, int mirror) {
        if (mirror == 0) {
            bufferGraphics.drawImage(images[ix], x - imageWidths[ix], y - imageHeights[ix], 0);
        } else {
            // Mirrored (transform 2) and anchored at its right edge at x plus the offset, so the
            // anchor point still lands on x.
            bufferGraphics.drawRegion(images[ix], 0, 0, images[ix].getWidth(), images[ix].getHeight(), 2, x + imageWidths[ix], y - imageHeights[ix], 24);
        }
    }

    private static final void drawImageSetMirrored(int x, int y, int ix, int mirror, int iy, int asset) {
        Image image = frames[asset + iy];
        if (mirror == 0) {
            bufferGraphics.drawImage(image, x - imageWidths[ix], y - imageHeights[ix], 0);
        } else {
            bufferGraphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + imageWidths[ix], y - imageHeights[ix], 24);
        }
    }

    private final void refreshDisplay() {
        drawActiveScreen();
        repaint();
        serviceRepaints();
    }

    private static final void fillScreen(int colorIndex) {
        fillRectColor(0, 0, stageX, stageY, colorIndex);
    }

    private static final void clearScreen() {
        fillScreen(0);
    }

    private static final void clearScreenDark() {
        fillScreen(3);
    }

    private static final void fillRectColor(int x, int y, int width, int height, int colorIndex) {
        // The previous color is restored so callers keep their drawing color.
        int savedColor = bufferGraphics.getColor();
        bufferGraphics.setColor(initTable[colorIndex]);
        bufferGraphics.fillRect(x, y, width, height);
        bufferGraphics.setColor(savedColor);
    }

    private static final void setColors(int fillColor, int textColor) {
        clipX = initTable[fillColor];
        clipY = initTable[textColor];
    }

    private static final void setAlignment(int value) {
        drawAnchor = value;
    }

    private static final void setColorsAligned(int fillColor, int textColor, int align) {
        setColors(fillColor, textColor);
        setAlignment(align);
    }

    private static void setTextColorMode(int mode) {
        // Reapplies the current color under the new shade mode.
        lineGap = mode;
        applyColor(textColor);
    }

    private static final void setTextColor(int colorIndex) {
        // Alpha bits are masked off, because applyColor expects 0xRRGGBB.
        textColor = initTable[colorIndex] & 16777215;
        applyColor(textColor);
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
        switch (lineGap) {
            case 0:
                bufferGraphics.setColor(16777215);
                return;
            case 1:
                bufferGraphics.setColor((((r + (((255 - r) * 2) / 3)) << 16) | ((g + (((255 - g) * 2) / 3)) << 8)) | (b + (((255 - b) * 2) / 3)));
                return;
            case 2:
                bufferGraphics.setColor((((r + ((255 - r) / 3)) << 16) | ((g + ((255 - g) / 3)) << 8)) | (b + ((255 - b) / 3)));
                return;
            case 3:
                bufferGraphics.setColor(n);
                return;
            case 4:
                bufferGraphics.setColor((((r - (r / 3)) << 16) | ((g - (g / 3)) << 8)) | (b - (b / 3)));
                return;
            case 5:
                bufferGraphics.setColor((((r - ((r * 2) / 3)) << 16) | ((g - ((g * 2) / 3)) << 8)) | (b - ((b * 2) / 3)));
                return;
            case 6:
                bufferGraphics.setColor(0);
                return;
            default:
                return;
        }
    }

    private static final void drawTextBar(int x, int y, int color, int width) {
        if (drawAnchor == 1) {
            // drawAnchor 1 centres the bar on x and drawAnchor 2 ends it at x. Bars are always 12
            // pixels high.
            x -= width / 2;
        } else if (drawAnchor == 2) {
            x -= width;
        }
        // 16711935 (magenta) marks a transparent bar
        if (clipY != 16711935) {
            // The bar color is set only when it differs from color, and it is shaded by the
            // current lineGap mode.
            if (color != clipY) {
                applyColor(clipY);
            }
            bufferGraphics.fillRect(x, y, width, 12);
        }
    }

    private static final int getImageWidth(int index) {
        return images[index].getWidth();
    }

    private static final int getImageHeight(int index) {
        return images[index].getHeight();
    }

    private static final int getImageOffsetX(int ix) {
        return imageWidths[ix];
    }

    private static final int getImageOffsetY(int iy) {
        return imageHeights[iy];
    }

    private final void updateProgress() {
        scene.progress = passBytes(scene.progress);
        connectToHost(scene.host, scene.port);
    }

    private final void refreshState() {
        openScreen();
    }

    /**
     * Header layout: bytes 0-1 hold the total packet length big-endian, byte 3 holds id, and bytes
     * 2, 4 and 5 are fixed. Returns 6, the first payload offset that the readers also start from.
     */
    private static final int writeHeader(int type, int id) {
        scene.position = 0;
        writeShort(type);
        setIntByte(tileMap, 2, 109);
        setIntByte(tileMap, 3, id);
        setIntByte(tileMap, 4, 11);
        setIntByte(tileMap, 5, 0);
        return 6;
    }

    /**
     * Big-endian; only the low 16 bits are kept.
     */
    private static final void writeShort(int value) {
        setIntByte(tileMap, scene.position, (value >> 8) & 255);
        setIntByte(tileMap, scene.position + 1, value & 255);
        scene.position += 2;
    }

    /**
     * Big-endian, giving 0 to 65535.
     */
    private static final int readShort() {
        int firstByte = 0;
        int i = getIntByte(byteTable, scene.position);
        firstByte = i << 8;
        firstByte |= getIntByte(byteTable, scene.position + 1);
        scene.position += 2;
        return firstByte;
    }

    private static final void writeSongData(int id) {
        // 53 = 6 header + 8 name + 10 user id + 10 scores × 2 + 4 shorts × 2 + 1 option byte.
        scene.packetLength = 53;
        scene.position = writeHeader(scene.packetLength, id);
        for (scene.index = 0; scene.index < 8; scene.index++) {
            setIntByte(tileMap, scene.position + scene.index, 0);
        }
        byteToInts(tileMap, scene.position, board.name, minInt(strlen(board.name), 8));
        scene.position += 8;
        for (scene.index = 0; scene.index < 10; scene.index++) {
            setIntByte(tileMap, scene.position + scene.index, 0);
        }
        byteToInts(tileMap, scene.position, board.userId, minInt(strlen(board.userId), 8));
        scene.position += 10;
        for (scene.index = 0; scene.index < 10; scene.index++) {
            writeShort(board.scores[scene.index]);
        }
        writeShort(board.savedBonus);
        writeShort(board.savedWidth);
        writeShort(board.savedMaskLow);
        writeShort(board.savedMaskHigh);
        setIntByte(tileMap, scene.position, board.savedMaskExtra);

        sendValues(tileMap, scene.packetLength);
    }

    private static final void writeSongEnd() {
        scene.packetLength = 7;
        scene.position = writeHeader(scene.packetLength, 4);
        // The slot is sent one-based.
        setIntByte(tileMap, scene.position, board.slot + 1);
        sendValues(tileMap, scene.packetLength);
    }

    private static final void readSongHeader() {
        scene.position = 6;
        int i = getIntByte(byteTable, scene.position);
        board.slot = i;
        scene.position++;
        int i2 = board.slot;
        // Slots 0 to 4 each fill two sprites, 1 + slot*2 and the next, and names 3 + (slot*2 +
        // index)*3 + sub. For example, slot 2, index 1, sub 0 gives name 18 and sprite 6.
        if (i2 < 5) {
            for (scene.index = 0; scene.index < 2; scene.index++) {
                for (scene.subIndex = 0; scene.subIndex < 3; scene.subIndex++) {
                    itemIndex = 3 + (board.slot * 2 + scene.index) * 3 + scene.subIndex;
                    spriteData[itemIndex] = clearString(spriteData[itemIndex], 9);
                    spriteData[itemIndex] = intsToBytes(byteTable, scene.position, spriteData[itemIndex], 8);
                    // Names are 8 bytes in a 9-byte buffer, ended with 0 at index 8.
                    setChar(spriteData[itemIndex], 8, 0);
                    scene.position += 8;
                    sprites[(1 + (board.slot * 2)) + scene.index].keys[scene.subIndex] = readShort();
                    sprites[(1 + (board.slot * 2)) + scene.index].values[scene.subIndex] = readShort();
                }
                sprites[(1 + (board.slot * 2)) + scene.index].length = readShort();
                sprites[(1 + (board.slot * 2)) + scene.index].offset = readShort();
            }
            return;
        } else {
            // Slot 5 and above read three 14-byte entries into names 33 to 35 and sprites[11],
            // skipping 2 bytes after each, then the fields below.
            for (scene.index = 0; scene.index < 3; scene.index++) {
                spriteData[32 + scene.index + 1] = clearString(spriteData[32 + scene.index + 1], 9);
                spriteData[32 + scene.index + 1] = intsToBytes(byteTable, scene.position, spriteData[32 + scene.index + 1], 8);
                setChar(spriteData[32 + scene.index + 1], 8, 0);
                scene.position += 8;
                sprites[11].keys[scene.index] = readShort();
                sprites[11].values[scene.index] = readShort();
                scene.position += 2;
            }
        }

        hud.first = readShort();
        hud.second = readShort();
        hud.third = readShort();
        // Read and discarded to keep position aligned.
        readShort();
        hud.fourth = readShort();
        hud.fifth = readShort();
        int i3 = getIntByte(byteTable, scene.position);
        hud.sixth = i3;
        scene.position++;
        for (scene.index = 0; scene.index < 3; scene.index++) {
            spriteData[scene.index] = clearString(spriteData[scene.index], 9);
            spriteData[scene.index] = intsToBytes(byteTable, scene.position, spriteData[scene.index], 8);
            setChar(spriteData[scene.index], 8, 0);
            scene.position += 8;
            sprites[0].keys[scene.index] = readShort();
            spriteCounts[scene.index] = readShort();
            sprites[0].values[scene.index] = readShort();
        }
        sprites[0].length = readShort();
        sprites[0].offset = readShort();
    }

    private static final void readInstruments() {
        scene.position = 6;
        int t = getIntByte(byteTable, scene.position);
        // At most four entries are kept; particles[4] holds the totals.
        effect.value = t > 4 ? 4 : t;
        scene.position++;
        for (scene.index = 0; scene.index < effect.value; scene.index++) {
            particles[scene.index].id = readShort();
            particles[scene.index].level = readShort();
            particles[scene.index].wins = readShort();
            particles[scene.index].losses = readShort();

            readShort();

            int b = getIntByte(byteTable, scene.position);
            particles[scene.index].type = b;
            ++scene.position;

            particles[scene.index].name = clearString(particles[scene.index].name, 9);
            particles[scene.index].name = intsToBytes(byteTable, scene.position, particles[scene.index].name, 8);

            setChar(particles[scene.index].name, 8, 92);
            scene.position += 8;

        }

        if (t > effect.value) {
            // Each entry is 19 bytes (five shorts, the type byte, an 8-byte name), so extra
            // entries are skipped whole.
            scene.position += (t - effect.value) * 19;
        }

        for (scene.index = effect.value; scene.index < 4; scene.index++) {
            // id 0 marks unused entries.
            particles[scene.index].id = 0;
        }

        particles[4].level = readShort();
        particles[4].wins = readShort();
        particles[4].losses = readShort();
        readShort();
        int f2Val = getIntByte(byteTable, scene.position);
        hud.sixth = f2Val;
        scene.position++;
    }

    private static final void writeInstruments() {
        // 6 header + 10 user id + 1 count byte + one short per entry + three shorts. With 3
        // entries this is 17 + 6 + 2 + 4 = 29.
        scene.packetLength = (17 + (2 * effect.value)) + 2 + 4;
        scene.position = writeHeader(scene.packetLength, 6);
        for (scene.index = 0; scene.index < 10; scene.index++) {
            setIntByte(tileMap, scene.position + scene.index, 0);
        }

        byteToInts(tileMap, scene.position, board.userId, strlen(board.userId));
        scene.position += 10;

        setIntByte(tileMap, scene.position, effect.value);
        ++scene.position;

        for (scene.index = 0; scene.index < effect.value; scene.index++) {
            writeShort(particles[scene.index].score);
        }

        writeShort(particles[4].score);
        writeShort(itemStates[0]);
        writeShort(itemStates[1]);

        sendValues(tileMap, scene.packetLength);
    }

    private static final void readPatternTable() {
        scene.position = 6;
        int f2Val = getIntByte(byteTable, scene.position);
        hud.sixth = f2Val;
    }

}
