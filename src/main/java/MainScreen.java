import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.io.Connector;
import com.nokia.mid.ui.DeviceControl;

/**
 * Canvas that runs the game as a state machine: screenState picks the handler, and eventCode holds
 * the pending key or result code. It draws every screen, drives the screen states and soft-key
 * labels, and keeps the saved progress record.
 *
 * Almost all state lives in static fields, shared by every instance, which the loaders fill from
 * resources in a fixed order, so a later loader relies on the ones before it. The drawing helpers
 * share static scratch fields (loopIndex, level, lives, baseX, baseY, bonusValue, scratchValue,
 * currentValue and the rest): a helper called inside another method's loop must not write the
 * counter that loop is using, and each method sets them before use rather than trusting values
 * from before a call.
 */
public final class MainScreen extends Canvas implements Runnable
{
	public int leftSoftKey = -21;
	public int rightSoftKey = -22;
	public int currentSound;
	/**
	 * There is one slot per sound id from 0 to 20, indexed directly by the id passed to playSound.
	 */
	public Player[] players = new Player[21];
	public static boolean soundEnabled = true;
	private static Midlet midlet;

	private static int[] colorTable;
	private static Display display;
	private static DataInputStream input;
	/**
	 * This holds every string of the selected language file, and its size must match the count in
	 * readStrings. It has 212 row slots, and each row stays null until it is assigned.
	 */
	private static byte[][] strings = new byte[212][];
	private static int[] availableLanguages = new int[5];
	private static int selectedLanguage = -10;
	private static int languageCount = 0;

	/**
	* Indexed in step with languageNames. Both "en" and "us" show as English.
	*/
	private static String[] languageCodes = {
			"en",
			"de",
			"es",
			"it",
			"fr",
			"us"
	};
	private static String[] languageNames = {
			"English",
			"Deutsch",
			"Espa\u00f1ol",
			"Italiano",
			"Fran\u00e7ais",
			"English"
	};
	private static int[] formatArgs = new int[5];
	// 13 bytes fit the 11 characters of the most negative int plus a terminator.
	private static byte[] digitBuffer = new byte[13];
	public static int connClosed;
	public static int connOpening;
	public static int connOpen;
	public static int connectionState;
	private static Random random;
	private static int[] sineTable;
	private static boolean suspended;
	private static Thread thread;
	private static long[] timerDelay;
	private static long[] timerStartTime;
	private static boolean[] timerRepeats;
	private static int keyQueueHead;
	private static int keyQueueTail;
	private static int[] keyBuffer;
	private static StreamConnection connection;
	private static PacketReader netClient;
	private static DataOutputStream output;
	private static boolean readingHeader;
	private static int bytesRead;
	private static int bytesExpected;
	private static byte[] netBuffer;
	private static int[] packetData;
	private static int eventCode;
	private static boolean stageReady;
	private static int normalHeight;
	private static final int[] keyMap;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static Image[] images;
	private static Image[] recoloredImages;
	private static int[] imageOffsetX;
	private static int[] imageOffsetY;
	private static InputStream imageStream;
	private static byte[] imageData;
	private static byte[] sizeBytes;
	private static long[] crcTable;
	private static int[] palette;
	private static int offsetX;
	private static int offsetY;
	private static int charColor;
	private static int barColor;
	private static int drawAnchor;
	private static int shadeMode;
	private static int textColor;
	private static Font font;
	private static int currentTrack;
	private static byte[][] trackTable;
	private static int[] trackSounds;
	private static byte[][] choiceTexts;
	private static byte[][] helpPages;
	private static byte[][] settingTexts;
	private static byte[][] pauseMenuTexts;
	private static byte[] loadingLabel;
	private static byte[][] uiTexts;
	private static int leftLabel;
	private static int rightLabel;
	private static int selectLabel;
	private static int backLabel;
	private static int pauseLabel;
	private static int yesLabel;
	private static int noLabel;
	private static int blankLabel;
	private static int onlineLabel;
	private static int wearLabel;
	private static int messageCount;
	private static byte[][] softKeyLabels;
	private static byte[][] promptTexts;
	private static int[] packetBuffer;
	private static Scene scene;
	private static Board playerRecord;
	private static SlotState[] rankPages;
	private static byte[][] rankNames;
	private static int[] rankTotalLow;
	private static ScoreState serverRecord;
	private static Counter opponentCount;
	private static Particle[] matchEntries;
	private static boolean progressShown;
	private static int middleY;
	private static byte[] scratchText;
	private static byte[] textBuffer;
	private static Tween wrapState;
	private static byte[][] lineTexts;
	private static byte[] wrapSource;

	/**
	* Loop counters and pen position live in static fields shared by all drawing methods, so any
	* call that writes them inside a loop changes that loop.
	*/
	private static int loopIndex;
	private static int lives;
	private static int level;
	private static int baseX;
	private static int baseY;
	private static BoardState navState;
	private static int stateTicks;
	private static int[] timeOfDay;
	private static int screenState;
	private static int screenMode;
	private static int[] speedDelays;
	private static Animation settings;
	private static int[] menuCursors;
	private static Camera softKeyIcons;
	private static int[] saveBits;
	private static int[] saveRecord;
	private static Bounds cipherState;
	private static int[] mixTable;
	private static int screenWidth;
	private static int screenHeight;
	private static int footerY;
	private static int listLeft;
	private static int listTop;
	private static int titleY;
	private static int panelLeft;
	private static int panelTop;
	private static int maxRows;
	private static int rowHeight;
	private static byte[][] levelLayouts;
	private static byte[][] startPoints;
	private static byte[][] spawnPoints;
	private static byte[][] descriptionTexts;
	private static byte[][] itemNames;
	private static int halfRow;
	private static int barY;
	private static int levelType;
	private static int levelId;
	private static int layoutIndex;
	private static int collectibleCount;
	private static int runScore;
	private static int distanceCarry;
	private static int totalScoreHigh;
	private static int totalScoreLow;
	private static int healthDelta;
	private static int matchCount;
	private static int health;
	private static int dialogPage;
	private static int pendingNotices;
	private static int unlockId;
	private static int cameraMaxY;
	private static int screenCenterX;
	private static int screenCenterY;
	private static int frameDelay;
	private static int pressedKey;
	private static int originX;
	private static int originY;
	private static int cameraX;
	private static int cameraY;
	private static int shakeX;
	private static int shakeY;
	private static int cameraDeltaX;
	private static int levelHeight;
	private static int levelWidth;
	private static int actor;
	private static int unitCount;
	private static int boxCount;
	private static int scrollDistance;
	private static int scratchValue;
	private static int currentValue;
	private static int popupIndex;
	private static int bonusTimer;
	private static int bonusValue;
	private static int timeLeft;
	private static int timeLimit;
	private static int starCount;
	private static int animTick;
	private static int activeUnit;
	private static int[] rankOrder;
	private static int[] rowBuffer;
	private static int[] itemStates;
	private static int[] unlockStates;
	private static int[] descriptionSeen;
	private static int stepX;
	private static int stepY;
	private static int[] unitType;
	private static int[] objY;
	private static int[] posX;
	private static int[] posY;
	private static int[] prevX;
	private static int[] prevY;
	private static int[] halfWidth;
	private static int[] halfHeight;
	private static int[] actionType;
	private static int[] moveMode;
	private static int[] actorTimer;
	private static int[] unitFrame;
	private static int[] unitFacing;
	private static int[] hitEffectTimer;
	private static int[] hitEffectX;
	private static int[] hitEffectY;
	private static int[] actorContact;
	private static int[] contactKind;
	private static int[] objLayer;
	private static int[] resumeAction;
	private static int[] objLife;
	private static int[] unitStats;
	private static int defaultAction;
	private static int[] collectibleX;
	private static int[] collectibleY;
	private static int[] collectibleState;
	private static int[] collectibleTimer;
	private static int eventIndex;
	private static int[] eventKind;
	private static int[] eventTimer;
	private static int[] eventX;
	private static int[] eventY;
	private static int[] eventValue;
	private static int[] eventUnit;
	private static int[] boxKind;
	private static int[] boxX;
	private static int[] boxY;
	private static int[] boxW;
	private static int[] boxH;
	private static int[] sparkFrame;
	private static int[] sparkType;
	private static int[] boxState;
	private static StatsBlock levelStats;
	private static byte[][] patternTable;
	private static int[] attachX;
	private static int[] attachY;
	private static int[] backAttachX;
	private static int[] backAttachY;
	private static byte[][] effectFrames;
	private static byte[][] mapTable;
	private static TableState weightTable;
	private static int[] weights;
	private static int[] pieceOffsets;
	private static byte[] attributeTable;
	private static int[] actionLengths;
	private static int[] actionStepStart;
	private static int[] stepFrames;
	private static int[] stepDX;
	private static int[] stepDY;
	private static int[] actionParams;
	private static int[] actionParamStart;
	private static int[] stage2TileColors;
	private static int[] stage4TileColors;
	private static int[] stage5TileColors;
	private static int[] stage6TileColors;
	private static int[] stage7TileColors;
	private static int[] stage10TileColors;
	private static int[] stage11TileColors;
	private static int[] colorsTime;
	private static int[] fadeSteps;
	private static int[] cursorColors;
	private static int[] pulseSteps;
	private static int[] yesButtonColors;
	private static int[] noButtonColors;
	private static int[] markerColors;
	private static int[] bounceSteps;
	private static int[] slideSteps;
	private static int[] pendingInputColors;
	private static int[] doneInputColors;
	private static int[] zoomSteps;
	private static int[] colorsLevel;
	private static int[] colorsStar;
	private static int[] shakeSteps;
	private static int[] flashSteps;
	private static int[] dropSteps;
	private static int[] riseSteps;
	private static int[] colorsCombo;
	private static int[] swingSteps;
	private static int[] waveSteps;
	private static int[] spinSteps;
	private static int[] growSteps;
	private static int[] shrinkSteps;
	private static int[] colorsFrame;
	private static int[] glowSteps;
	private static int[] colorsBackground;
	private static int progressPercent;
	private static char[] charBuffer;

	static
	{
		connClosed = 0;
		connOpening = 1;
		connOpen = 2;
		connectionState = connClosed;
		random = new Random();
		sineTable = new int[] {0, 1, 3, 5, 6, 8, 10, 12, 13, 15, 17, 19, 20, 22, 24, 25, 27, 29, 30, 32, 34, 35, 37, 39, 40, 42,
				43, 45, 46, 48, 50, 51, 52, 54, 55, 57, 58, 60, 61, 62, 64, 65, 66, 68, 69, 70, 71, 73, 74, 75, 76, 77,
				78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 89, 90, 91, 92, 92, 93, 93, 94, 95, 95, 96, 96, 97, 97,
				97, 98, 98, 98, 99, 99, 99, 99, 99, 99, 99, 99, 100};
		suspended = false;
		timerDelay = new long[3];
		timerStartTime = new long[3];
		timerRepeats = new boolean[3];
		keyBuffer = new int[20];
		netBuffer = new byte[1024];
		packetData = new int[256];
		stageReady = false;
		keyMap = new int[] {-1, 18, 16, -1, -1, 17, 19, -1, 20, -1, 13, 171, 172, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 12, -1, -1, -1, -1, -1, -1, 11, -1, -1, -1, -1, -1, 10, 1,
				2, 3, 4, 5, 6, 7, 8, 9, -1, -1};
		images = new Image[421];
		recoloredImages = new Image[2703];
		imageOffsetX = new int[421];
		imageOffsetY = new int[421];
		imageStream = null;
		imageData = new byte[1289];
		sizeBytes = new byte[2];
		crcTable = null;
		palette = new int[768];
		offsetX = 0;
		offsetY = 0;
		charColor = 0;
		barColor = 0;
		drawAnchor = 0;
		shadeMode = 3;
		textColor = 0;
		font = Font.getDefaultFont();
		choiceTexts = new byte[2][];
		helpPages = new byte[11][];
		settingTexts = new byte[3][];
		pauseMenuTexts = new byte[5][];
		uiTexts = new byte[48][];
		messageCount = 7;
		softKeyLabels = new byte[messageCount][];
		promptTexts = new byte[2][];
		packetBuffer = new int[249];
		scene = new Scene();
		playerRecord = new Board();
		rankPages = new SlotState[] {new SlotState(), new SlotState(), new SlotState(), new SlotState(), new SlotState(), new SlotState(), new SlotState(),
				new SlotState(), new SlotState(), new SlotState(), new SlotState(), new SlotState()};
		rankNames = new byte[36][];
		rankTotalLow = new int[3];
		serverRecord = new ScoreState();
		opponentCount = new Counter();
		matchEntries = new Particle[] {new Particle(), new Particle(), new Particle(), new Particle(), new Particle()};
		progressShown = false;
		wrapState = new Tween();
		lineTexts = new byte[16][];
		navState = new BoardState();
		timeOfDay = new int[4];
		settings = new Animation();
		menuCursors = new int[12];
		softKeyIcons = new Camera();
		saveBits = new int[16];
		saveRecord = new int[16];
		cipherState = new Bounds();
		descriptionTexts = new byte[86][];
		itemNames = new byte[32][];
		halfRow = 0;
		rankOrder = new int[5];
		rowBuffer = new int[5];
		itemStates = new int[32];
		unlockStates = new int[28];
		descriptionSeen = new int[86];
		unitType = new int[16];
		objY = new int[16];
		posX = new int[16];
		posY = new int[16];
		prevX = new int[16];
		prevY = new int[16];
		halfWidth = new int[16];
		halfHeight = new int[16];
		actionType = new int[16];
		moveMode = new int[16];
		actorTimer = new int[16];
		unitFrame = new int[16];
		unitFacing = new int[16];
		hitEffectTimer = new int[16];
		hitEffectX = new int[16];
		hitEffectY = new int[16];
		actorContact = new int[16];
		contactKind = new int[16];
		objLayer = new int[16];
		resumeAction = new int[16];
		objLife = new int[16];
		unitStats = new int[16];
		collectibleX = new int[30];
		collectibleY = new int[30];
		collectibleState = new int[30];
		collectibleTimer = new int[30];
		eventKind = new int[15];
		eventTimer = new int[15];
		eventX = new int[15];
		eventY = new int[15];
		eventValue = new int[15];
		eventUnit = new int[15];
		boxKind = new int[30];
		boxX = new int[30];
		boxY = new int[30];
		boxW = new int[30];
		boxH = new int[30];
		sparkFrame = new int[30];
		sparkType = new int[30];
		boxState = new int[30];
		levelStats = new StatsBlock();
		weightTable = new TableState();
		weights = new int[17];
		progressPercent = 0;
		charBuffer = new char[100];
	}

	private void readDeviceInfo()
	{
		Object resource = null;
		byte[] header = new byte[14];

		try
		{
			InputStream stream;
			(stream = this.getClass().getResourceAsStream("/di.dw")).read(header, 0, 14);
			// The header stores two big-endian 32-bit values in bytes 0 to 7. If the resource is
			// missing, the exception is swallowed and the field defaults are kept.
			this.leftSoftKey = (header[0] & 0xFF)<<24 | (header[1] & 0xFF)<<16 | (header[2] & 0xFF)<<8 | (header[3] & 0xFF);
			this.rightSoftKey = (header[4] & 0xFF)<<24 | (header[5] & 0xFF)<<16 | (header[6] & 0xFF)<<8 | (header[7] & 0xFF);
			stream.close();

		}
		catch (Exception ex)
		{
		}
	}


	private boolean stopSound()
	{
		try
		{
			if (this.players[this.currentSound] == null)
			{
				// false means there was nothing to stop.
				return false;
			}
			else
			{
				if (this.players[this.currentSound].getState() == Player.STARTED)
				{
					// Only a started player is stopped, but close follows in every case. The slot
					// is cleared so that loadSound creates a fresh player next time.
					this.players[this.currentSound].stop();
				}
				this.players[this.currentSound].close();
				this.players[this.currentSound] = null;
			}
		}
		catch (Exception ex)
		{
			System.out.println(new StringBuffer("StopSound : ").append(ex.toString()).toString());
			return false;
		}
		return true;
	}


	private void playSound(int sound, int loopCount)
	{
		if (soundEnabled)
		{
			if (this.loadSound(sound))
			{
				try
				{
					// In MMAPI a loop count of -1 repeats the sound until it is stopped.
					this.players[sound].setLoopCount(loopCount);
					if (this.players[sound].getState() == Player.UNREALIZED)
					{
						this.players[sound].realize();
						this.players[sound].prefetch();
					}
					else
					{
						if (this.players[sound].getState() == Player.REALIZED)
						{
							this.players[sound].prefetch();
						}
					}
					// A player that is already PREFETCHED or STARTED skips both steps above and is
					// started directly.
					if (this.players[sound].getState() != Player.CLOSED)
					{
						this.players[sound].start();
					}
					// This is recorded so that stopSound acts on this player.
					this.currentSound = sound;
				}
				catch (Exception ex)
				{
					System.out.println(new StringBuffer("PlaySound : ").append(ex.toString()).toString());
				}
			}
		}
	}


	private boolean loadSound(int sound)
	{
		InputStream stream = null;

		// A player is created only for an empty or CLOSED slot, so an existing player is reused.
		// sound must be 0 to 20 to fit players, and sound 3 loads "/3.mid".
		if (this.players[sound] == null || this.players[sound].getState() == Player.CLOSED)
		{
			try
			{
				if ((stream = this.getClass().getResourceAsStream(new StringBuffer("/").append(sound).append(".mid").toString())) == null)
				{
					return false;
				}
				this.players[sound] = Manager.createPlayer(stream, "audio/midi");
			}
			catch (Exception ex)
			{
				System.out.println(new StringBuffer("LoadSound : ").append(ex.toString()).toString());
				return false;
			}
		}
		return true;
	}

	// Reads one UTF string and returns it as a zero-terminated byte array
	private static final byte[] readString()
	{
		try
		{
			byte[] text;
			// Arguments are evaluated left to right. The first assigns the encoded bytes to text
			// and the third replaces text with an array one byte longer, so text.length - 1 is the
			// encoded length and the whole string is copied. Characters outside Latin-1 become '?'
			// bytes.
			System.arraycopy(text = input.readUTF().getBytes("ISO-8859-1"), 0, text = new byte[text.length + 1], 0, text.length - 1);
			text[text.length - 1] = 0;
			return text;
		}
		catch (Exception ex)
		{
			// End of stream or a read failure gives null in place of the string.
			return null;
		}
	}

	private static final byte[] getString(int index)
	{
		return strings[index];
	}


	/**
	 * The entries refer to the same arrays as strings and are not copies. start + count must not
	 * pass 212.
	 */
	private static final byte[][] getStrings(int count, int start)
	{
		byte[][] result = new byte[count][];

		for (int index = 0; index < count; index++)
		{
			result[index] = strings[start + index];
		}
		return result;
	}



	private final void detectLanguages()
	{
		for (int i = 0; i < languageCodes.length; i++)
		{
			try
			{
				InputStream stream;
				if ((stream = this.getClass().getResourceAsStream(new StringBuffer("/lang.").append(languageCodes[i]).toString())) != null)
				{
					stream.close();
					availableLanguages[languageCount++] = i;
				}
			}
			catch (Exception ex)
			{
			}
		}
		// When exactly one language file is present it is chosen at once. Otherwise -1 leaves the
		// choice still to be made.
		selectedLanguage = languageCount == 1 ? availableLanguages[0] : -1;
	}

	private static final byte[] getAppProperty(byte[] key)
	{
		String value;
		(value = new StringBuffer().append(midlet.getAppProperty(new String(key).trim())).append("_").toString()).length();
		Object resource = null;
		byte[] bytes;
		(bytes = value.getBytes())[value.length() - 1] = 0;
		return bytes;
	}

	private final void loadLanguage()
	{
		try
		{
			// selectedLanguage must already hold an index into languageCodes. A negative value
			// throws, the exception is swallowed, and strings stay unchanged.
			InputStream stream = (this.getClass()).getResourceAsStream(new StringBuffer("/lang.").append(languageCodes[selectedLanguage]).toString());
			input = new DataInputStream(stream);
			readStrings();
			input.close();
			input = null;
		}
		catch (Exception ex)
		{
		}
	}
	/**
	 * The language file holds exactly 212 strings in order. The groups below are slices of that
	 * list, such as help texts at entries 35 to 82 and item names at 180 to 211.
	 */
	private static final void readStrings()
	{
		for (int i = 0; i < 212; i++)
		{
			strings[i] = readString();
		}
		choiceTexts = getStrings(2, 13);
		helpPages = getStrings(11, 15);
		settingTexts = getStrings(3, 26);
		pauseMenuTexts = getStrings(5, 29);
		loadingLabel = getString(34);
		uiTexts = getStrings(48, 35);
		softKeyLabels = getStrings(9, 83);
		promptTexts = getStrings(2, 92);
		descriptionTexts = getStrings(86, 94);
		itemNames = getStrings(32, 180);
	}

	private static final byte[] readBytes(int count)
	{
		byte[] buffer = new byte[count];

		try
		{
			input.read(buffer, 0, count);
		}
		catch (Exception ex)
		{
		}
		return buffer;
	}

	/**
	 * Each row is read separately, and rows left unread after a failure stay zero.
	 */
	private static final byte[][] readByteTable(int rows, int columns)
	{
		byte[][] table = new byte[rows][columns];

		try
		{
			for (int row = 0; row < rows; row++)
			{
				input.read(table[row], 0, columns);
			}
		}
		catch (Exception ex)
		{
		}
		return table;
	}


	// Reads big-endian 32-bit integers
	private static final int[] readInts(int count)
	{
		byte[] buffer = new byte[count * 4];
		int[] values = new int[count];

		try
		{
			// If the read fails, the buffer stays zeroed and every value decodes as 0.
			input.read(buffer);
		}
		catch (Exception ex)
		{
		}
		for (int index = 0; index < count; index++)
		{
			// Each shifted byte is masked because Java bytes are signed. Bytes 0x00 0x00 0x01 0x02
			// give 258, and 0xFF 0xFF 0xFF 0xFE give -2.
			values[index] = buffer[index * 4]<<24 & 0xFF000000 | (buffer[index * 4 + 1]<<16 & 0xFF0000) | (buffer[index * 4 + 2]<<8 & 0xFF00) | buffer[index * 4 + 3] & 0xFF;
		}
		return values;
	}

	private final void loadArrays()
	{
		try
		{
			InputStream stream = (this.getClass()).getResourceAsStream("/arrinit.dat");
			input = new DataInputStream(stream);
			readArrays();
			input.close();
			input = null;
		}
		catch (Exception ex)
		{
		}
	}
	/**
	 * The resource is one flat stream read in exactly this order. Adding, removing or resizing any
	 * table shifts every table after it. The 760-byte buffer holds the 190 four-byte values of
	 * colorTable.
	 */
	private static final void readArrays()
	{
		byte[] buffer = new byte[760];
		colorTable = new int[190];
		try
		{
			input.read(buffer);
		}
		catch (Exception ex)
		{
		}
		for (int index = 0; index < 190; index++)
		{
			colorTable[index] = buffer[index * 4]<<24 & 0xFF000000 | buffer[index * 4 + 1]<<16 & 0xFF0000 | buffer[index * 4 + 2]<<8 & 0xFF00 | buffer[index * 4 + 3] & 0xFF;
		}
		trackTable = readByteTable(2, 21);
		trackSounds = readInts(21);
		speedDelays = readInts(10);
		mixTable = readInts(256);
		levelLayouts = readByteTable(51, 63);
		startPoints = readByteTable(51, 58);
		spawnPoints = readByteTable(51, 13);
		patternTable = readByteTable(74, 7);
		attachX = readInts(80);
		attachY = readInts(80);
		backAttachX = readInts(80);
		backAttachY = readInts(80);
		effectFrames = readByteTable(16, 8);
		mapTable = readByteTable(49, 230);
		pieceOffsets = readInts(30);
		attributeTable = readBytes(128);
		actionLengths = readInts(42);
		actionStepStart = readInts(42);
		stepFrames = readInts(227);
		stepDX = readInts(227);
		stepDY = readInts(227);
		actionParams = readInts(232);
		actionParamStart = readInts(42);
		// These values are read only to move the stream on to the next table and are then
		// discarded.
		readInts(3);
		readInts(6);
		stage2TileColors = readInts(3);
		stage4TileColors = readInts(3);
		stage5TileColors = readInts(3);
		stage6TileColors = readInts(3);
		stage7TileColors = readInts(3);
		stage10TileColors = readInts(3);
		stage11TileColors = readInts(3);
		colorsTime = readInts(3);
		fadeSteps = readInts(5);
		cursorColors = readInts(5);
		pulseSteps = readInts(5);
		yesButtonColors = readInts(3);
		noButtonColors = readInts(3);
		markerColors = readInts(3);
		bounceSteps = readInts(5);
		slideSteps = readInts(5);
		pendingInputColors = readInts(3);
		doneInputColors = readInts(3);
		zoomSteps = readInts(5);
		colorsLevel = readInts(3);
		colorsStar = readInts(3);
		shakeSteps = readInts(5);
		flashSteps = readInts(5);
		dropSteps = readInts(5);
		riseSteps = readInts(5);
		colorsCombo = readInts(3);
		swingSteps = readInts(5);
		waveSteps = readInts(5);
		spinSteps = readInts(5);
		growSteps = readInts(5);
		shrinkSteps = readInts(5);
		colorsFrame = readInts(3);
		glowSteps = readInts(5);
		colorsBackground = readInts(3);
		readInts(3);
	}

	// Returns a buffer of at least the given size holding an empty string
	private static final byte[] clearString(byte[] buffer, int size)
	{
		// buffer is reused when it is large enough, and only its first byte is cleared.
		if (buffer == null || buffer.length < size)
		{
			buffer = new byte[size];
		}
		buffer[0] = 0;
		return buffer;
	}



	/**
	 * The length runs to the first zero byte or the end of the array, whichever comes first. null
	 * counts as 0.
	 */
	private static final int strlen(byte[] text)
	{
		int length = 0;
		if (text == null)
		{
			return 0;
		}
		int capacity = text.length;
		for (; length < capacity && text[length] != 0; length++)
		{
		}
		return length;
	}
	/**
	 * This copies the whole of src, including bytes past its terminator, and reuses dest only when
	 * it is at least as long. src must not be null.
	 */
	private static final byte[] strcpy(byte[] dest, byte[] src)
	{
		int i = 0;
		int size = src.length;
		if (dest == null || dest.length < size)
		{
			dest = new byte[size];
		}
		for (i = 0; i < size; i++)
		{
			dest[i] = src[i];
		}
		return dest;
	}



	private static final byte[] substring(byte[] dest, byte[] src, int start, int count)
	{
		// count is clamped to the bytes left after start. With src length 10, start 7 and count 5,
		// three bytes are copied plus the terminator.
		if (src.length - start < count)
		{
			count = src.length - start;
		}
		if (dest == null || dest.length < count + 1)
		{
			dest = new byte[count + 1];
		}
		int pos;
		for (pos = 0; pos < count; pos++)
		{
			dest[pos] = src[pos + start];
		}
		dest[pos] = 0;
		return dest;
	}


	/**
	 * The result is dest when the joined text fits along with its terminator, and a new array
	 * otherwise, so callers must use the returned array. dest must not be null.
	 */
	private static final byte[] strcat(byte[] dest, byte[] src)
	{
		int destLength = strlen(dest);
		int srcLength = strlen(src);
		byte[] result;
		int pos;
		if (destLength + srcLength + 1 > dest.length)
		{
			result = new byte[destLength + srcLength + 1];
			for (pos = 0; pos < destLength; pos++)
			{
				result[pos] = dest[pos];
			}
		}
		else
		{
			result = dest;
		}
		for (pos = 0; pos < srcLength; pos++)
		{
			result[destLength + pos] = src[pos];
		}
		result[destLength + pos] = 0;
		return result;
	}



	/**
	 * Bytes are compared up to the shorter length. With an equal prefix the longer string is
	 * greater, so "ab" against "abc" gives -1. Bytes are signed, so Latin-1 characters from 128 up
	 * sort below ASCII.
	 */
	private static final int strcmp(byte[] first, byte[] second)
	{
		int i = 0;
		int result;
		int limit;
		byte[] shorter;

		if (strlen(first) == strlen(second))
		{
			result = 0;
			limit = 0;
			shorter = first;
		}
		else
		{
			if (strlen(first) > strlen(second))
			{
				result = 1;
				limit = 0;
				shorter = second;
			}
			else
			{
				result = -1;
				limit = 0;
				shorter = first;
			}
		}
		limit = strlen(shorter);
		while (i < limit)
		{
			if (first[i] == second[i])
			{
				i++;
			}
			else
			{
				if (first[i] > second[i])
				{
					return 1;
				}
				return -1;
			}
		}
		return result;
	}

	private static final int charAt(byte[] text, int index)
	{
		// The value is returned as a signed byte, so characters from 128 up come back negative.
		return text[index];
	}

	// The byte is returned unsigned, 0..255; callers that need a signed value fold it back.
	private static final int getUnsignedByte(byte[] data, int index)
	{
		return data[index] & 0xFF;
	}

	private static final void setChar(byte[] text, int index, int value)
	{
		text[index] = (byte) value;
	}

	// Writes the decimal form of value as a zero-terminated string
	private static final byte[] intToString(byte[] dest, int value)
	{
		int pos = 0;
		int divisor = 1000000000;
		// Twelve bytes fit a sign, ten digits and the terminator.
		if (dest == null || dest.length < 12)
		{
			dest = new byte[12];
		}
		if (value < 0)
		{
			pos++;
			// 45 is '-', and the 48 added below is '0'.
			dest[0] = 45;
			value = -value;
		}
		// This finds the highest nonzero digit but stops at divisor 1, so zero still prints "0".
		// For 305 the output starts at divisor 100.
		for (; divisor > 1 && value / divisor <= 0; divisor /= 10)
		{

		}
		for (; divisor > 0; divisor /= 10)
		{
			dest[pos++] = (byte) (value / divisor + 48);
			value %= divisor;
		}
		dest[pos] = 0;
		return dest;
	}
    // Stores one byte into the big-endian packed int array at byte position bytePos.
    private static final void setIntByte(final int[] packed, final int bytePos, final int value) {
        // Only the low 8 bits of value are kept and the other three bytes of the int are preserved;
        // byte position 5 writes bits 16 to 23 of packed[1].
        switch (bytePos % 4) {
            case 0: {
                packed[bytePos / 4] = ((packed[bytePos / 4] & 0xFFFFFF) | (0xFF000000 & (value << 24)));
                break;
            }
            case 1: {
                packed[bytePos / 4] = ((packed[bytePos / 4] & 0xFF00FFFF) | (0xFF0000 & (value << 16)));
                break;
            }
            case 2: {
                packed[bytePos / 4] = ((packed[bytePos / 4] & 0xFFFF00FF) | (0xFF00 & (value << 8)));
                break;
            }
            case 3: {
                packed[bytePos / 4] = ((packed[bytePos / 4] & 0xFFFFFF00) | (0xFF & value));
                break;
            }
        }
    }
    private static final int getIntByte(final int[] packed, final int bytePos) {
        switch (bytePos % 4) {
            case 0: {
                // The & 0xFF removes the sign bits that >> copies down from a negative int.
                return packed[bytePos / 4] >> 24 & 0xFF;
            }
            case 1: {
                return packed[bytePos / 4] >> 16 & 0xFF;
            }
            case 2: {
                return packed[bytePos / 4] >> 8 & 0xFF;
            }
            default: {
                return packed[bytePos / 4] & 0xFF;
            }
        }
    }
    private static final byte[] intsToBytes(final int[] packed, final int bytePos, byte[] dest, final int count) {
        // The buffer is reused when it is long enough, and all of it is zeroed, not just the first
        // count bytes. Callers must use the returned array.
        if (dest == null || dest.length < count) {
            dest = new byte[count];
        }
        for (int k = 0; k < dest.length; ++k) {
            dest[k] = 0;
        }
        int i = 0;
    	for (int j = bytePos; i < count; ++j) {
			switch (j % 4) {
			case 0:
				dest[i++] = (byte) (packed[j / 4] >> 24 & 0xFF);
				break;
			case 1:
				dest[i++] = (byte) (packed[j / 4] >> 16 & 0xFF);
				break;
			case 2:
				dest[i++] = (byte) (packed[j / 4] >> 8 & 0xFF);
				break;
			case 3:
				dest[i++] = (byte) (packed[j / 4] & 0xFF);
				break;
			}
		}
        return dest;
    }
    /**
     * Reads count bytes from the start of source and writes them from byte position bytePos. The masks drop
     * the sign extension a negative byte picks up when shifted.
     */
    private static final void byteToInts(final int[] packed, final int bytePos, final byte[] source, final int count) {
        int i = 0;
        for (int j = bytePos; i < count; ++j) {
            switch (j % 4) {
                case 0: {
                	packed[j / 4] = ((packed[j / 4] & 0xFFFFFF) | (0xFF000000 & (source[i++] << 24)));
                    break;
                }
                case 1: {
                	packed[j / 4] = ((packed[j / 4] & 0xFF00FFFF) | (0xFF0000 & (source[i++] << 16)));
                    break;
                }
                case 2: {
                	packed[j / 4] = ((packed[j / 4] & 0xFFFF00FF) | (0xFF00 & (source[i++] << 8)));
                    break;
                }
                default: {
                	packed[j / 4] = ((packed[j / 4] & 0xFFFFFF00) | (0xFF & source[i++]));
                    break;
                }
            }
        }
    }
    // Replaces each "%s" in template with the zero-terminated bytes of text.
    private static final byte[] formatString(byte[] dest, final byte[] template, final byte[] text) {
        int destPos = 0;
        int templatePos = 0;
        int textPos = 0;
        if (dest == null || dest.length < template.length + text.length + 20) {
            dest = new byte[template.length + text.length + 20];
        }
        while (templatePos < template.length) {
            // Only "%s" is replaced; every other byte is copied as it stands. text must contain
            // a zero byte, since copying stops only there.
            if (template[templatePos] == 37 && template[templatePos + 1] == 115) {
                for (; text[textPos] != 0; dest[destPos++] = text[textPos++]) {
                }
                templatePos += 2;
            }
            else {
                dest[destPos++] = template[templatePos++];
            }
        }
        // The result is always zero-terminated.
        dest[destPos] = 0;
        return dest;
    }
    // Parses a "%[0][width]<letter>" specifier; spec[0] receives its length, spec[1] the pad character.
    private static final int parseWidth(final byte[] template, int pos, final int letter, final int[] spec) {
        int width = 0;
        if (template[pos++] == 37) {
            spec[0]++;
            // A leading '0' only switches the pad to '0'; the digit loop below still consumes it
            // as a digit worth zero.
            if (template[pos] == 48) {
                spec[1] = 48;
            }
            while (template[pos] >= 48 && template[pos] <= 57) {
                width = width * 10 + (template[pos++] - 48);
                spec[0]++;
            }
            // The specifier length counts the closing letter only when it equals letter, so "%05d"
            // returns 5 with length 4 and pad '0', while "%5x" returns 5 with length 2.
            if (template[pos] == letter) {
                spec[0]++;
            }
            return width;
        }
        return -1;
    }
    /**
     * Each matched specifier takes the next element of args in order. Digits go through the static
     * digitBuffer, which every specifier overwrites.
     */
    private static final void expandFormat(final byte[] dest, final byte[] template, final int[] args) {
        int templatePos = 0;
        int destPos = 0;
        int argIndex = 0;
        final int[] spec = new int[2];
        while (templatePos < template.length) {
            // Each template position starts with length 0 and space (32) as the pad character.
            spec[0] = 0;
            spec[1] = 32;
            final int width = parseWidth(template, templatePos, 100, spec);
            if (width != -1) {
                // A bare "%d" with no width always skips exactly two template bytes.
                if (width == 0) {
                    intToString(digitBuffer, args[argIndex++]);
                    for (int i = 0; digitBuffer[i] != 0; ++i) {
                        dest[destPos++] = digitBuffer[i];
                    }
                    templatePos += 2;
                }
                else {
                    intToString(digitBuffer, args[argIndex++]);
                    // Pads with width minus the digit count and never truncates, so 42 at width 5
                    // becomes "   42" or "00042", while 123456 at width 3 stays whole.
                    for (int j = width - strlen(digitBuffer); j > 0; --j) {
                        dest[destPos++] = (byte)spec[1];
                    }
                    for (int k = 0; digitBuffer[k] != 0; ++k) {
                        dest[destPos++] = digitBuffer[k];
                    }
                    templatePos += spec[0];
                }
            }
            else {
                dest[destPos++] = template[templatePos++];
            }
        }
        dest[destPos] = 0;
    }
    private static final byte[] formatOne(byte[] dest, final byte[] template, final int value) {
        if (dest == null || dest.length < template.length + 10) {
            dest = new byte[template.length + 10];
        }
        // formatArgs serves as a static argument vector; formatOne sets only slot 0, and the
        // buffer keeps 10 bytes of slack per argument.
        formatArgs[0] = value;
        expandFormat(dest, template, formatArgs);
        return dest;
    }
    private static final byte[] formatTwo(byte[] dest, final byte[] template, final int first, final int second) {
        if (dest == null || dest.length < template.length + 20) {
            dest = new byte[template.length + 20];
        }
        formatArgs[0] = first;
        formatArgs[1] = second;
        expandFormat(dest, template, formatArgs);
        return dest;
    }
    private final byte[] promptText(final byte[] title, byte[] text, final int maxLength, final int constraints) {
        final InputForm form = new InputForm(display, this, new String(title, 0, strlen(title)), new String(text, 0, strlen(text)), maxLength, constraints);
        display.setCurrent(form);
        try {
            // Blocks the calling thread, polling every 100 ms until the form sets a result. An
            // exception while sleeping ends the wait early.
            while (form.result == -1) {
                Thread.sleep(100L);
            }
        }
        catch (Exception ignored) {}
        // A cancelled form leaves text as it was. Otherwise the entered text is copied and
        // zero-terminated, in a new array when text is too short.
        if (form.result != Command.CANCEL) {
            final byte[] bytes = form.text.getBytes();
            if (text == null || text.length < bytes.length + 1) {
                text = new byte[bytes.length + 1];
            }
            int i;
            for (i = 0; i < bytes.length; ++i) {
                text[i] = bytes[i];
            }
            text[i] = 0;
        }
        eventCode = 2;
        display.setCurrent(this);
        return text;
    }
    private static final byte[] passBytes(final byte[] bytes) {
        return bytes;
    }
    // Fills hours (UTC+9), minutes, seconds and milliseconds of the current time.
    private static final void fillClock(final int[] time) {
        // Milliseconds since midnight UTC, so the shifted hour wraps past midnight: 20:30 UTC
        // gives (20 + 9) % 24 = 5.
        final long millisOfDay = System.currentTimeMillis() % 86400000L;
        time[0] = (int)(((millisOfDay / 3600000L) + 9L)  % 24L);
        final long millisOfHour = millisOfDay % 3600000L;
        time[1] = (int)(millisOfHour / 60000L);
        final long millisOfMinute = millisOfHour % 60000L;
        time[2] = (int)(millisOfMinute / 1000L);
        time[3] = (int)(millisOfMinute % 1000L);
    }
    private static final void exitApp() {
        midlet.notifyDestroyed();
    }
    /**
     * Takes inclusive corners, clamps them to the screen and turns them into width and height:
     * (10, 10, 19, 29) sets a 10 by 20 clip at (10, 10).
     */
    private static final void setClipRect(final int left, final int top, final int right, final int bottom) {
        final int clipLeft = maxInt(0, left);
        final int clipTop = maxInt(0, top);
        final int clipRight = minInt(screenWidth, right + 1);
        final int clipBottom = minInt(screenHeight, bottom + 1);
        bufferGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
    }
    private static final void resetClip() {
        setClipRect(0, 0, screenWidth - 1, screenHeight - 1);
    }
    private static final void drawPixel(final int x, final int y, final int colorIndex) {
        final int color = bufferGraphics.getColor();
        bufferGraphics.setColor(colorTable[colorIndex]);
        bufferGraphics.fillRect(x, y, 1, 1);
        bufferGraphics.setColor(color);
    }
    private static final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        bufferGraphics.drawLine(x1, y1, x2, y2);
    }
    private static final void drawVLine(final int x, final int y1, final int y2) {
        bufferGraphics.drawLine(x, y1, x, y2);
    }
    /**
     * Argument order is x1, x2, y, unlike drawVLine, which takes x, y1, y2.
     */
    private static final void drawHLine(final int x1, final int x2, final int y) {
        bufferGraphics.drawLine(x1, y, x2, y);
    }
    private static final void drawRectOutline(int left, int top, int right, int bottom) {
        int swap = 0;
        if (left > right) {
            swap = left;
            left = right;
            right = swap;
        }
        if (top > bottom) {
            swap = top;
            top = bottom;
            bottom = swap;
        }
        // drawRect with width w covers w + 1 pixels, so the outline already reaches both inclusive
        // corners without the + 1 the fill methods add.
        bufferGraphics.drawRect(left, top, right - left, bottom - top);
    }
    private static final void fillRectCorners(int left, int top, int right, int bottom) {
        int swap = 0;
        if (left > right) {
            swap = left;
            left = right;
            right = swap;
        }
        if (top > bottom) {
            swap = top;
            top = bottom;
            bottom = swap;
        }
        bufferGraphics.fillRect(left, top, right - left + 1, bottom - top + 1);
    }
    /**
     * radiusX and radiusY are the horizontal and vertical radii, so the bounding box is twice each.
     */
    private static final void fillCircle(final int centerX, final int centerY, final int radiusX, final int radiusY) {
        bufferGraphics.fillArc(centerX - radiusX, centerY - radiusY, 2 * radiusX, 2 * radiusY, 0, 360);
    }
    private static final void drawCircle(final int centerX, final int centerY, final int radiusX, final int radiusY) {
        bufferGraphics.drawArc(centerX - radiusX, centerY - radiusY, 2 * radiusX, 2 * radiusY, 0, 360);
    }
    private static final void fillRoundRectCorners(int left, int top, int right, int bottom, final int arc) {
        int swap = 0;
        if (left > right) {
            swap = left;
            left = right;
            right = swap;
        }
        if (top > bottom) {
            swap = top;
            top = bottom;
            bottom = swap;
        }
        bufferGraphics.fillRoundRect(left, top, right - left + 1, bottom - top + 1, arc, arc);
    }
    private static final void drawRoundRectCorners(int left, int top, int right, int bottom, final int arc) {
        int swap = 0;
        if (left > right) {
            swap = left;
            left = right;
            right = swap;
        }
        if (top > bottom) {
            swap = top;
            top = bottom;
            bottom = swap;
        }
        bufferGraphics.drawRoundRect(left, top, right - left, bottom - top, arc, arc);
    }
    private final void connectToHost(final byte[] host, final int port) {
        int newState;
        if (openSocket(new String(host, 0, strlen(host)), port)) {
            // This overrides the connOpening value openSocket stored. handlePause compares against
            // connOpen, so only an open connection is closed on pause.
            connectionState = connOpen;
            newState = 1;
        }
        else {
            newState = 0;
        }
        eventCode = newState;
        handleAction();
    }
    private static final boolean openSocket(final String host, final int port) {
        connectionState = connOpening;
        try {
            // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
            connection = (StreamConnection)Connector.open(new StringBuffer().append("socket://").append(host).append(":").append(port).toString(), Connector.READ_WRITE, true);
            netClient = new PacketReader(connection.openDataInputStream());
            output = connection.openDataOutputStream();
            bytesExpected = 2;
            readingHeader = true;
            return true;
        }
        catch (Exception ignored) {
            // On any failure what was opened is closed, all three connection fields are nulled
            // and connectionState returns to connClosed.
            closeConnection();
            return false;
        }
    }
    private final void resetConnection() {
        closeConnection();
        eventCode = 9;
        handleAction();
    }
    private static final void closeConnection() {
        // Each close is attempted separately and its failure ignored, and every field is nulled,
        // so calling this again does nothing more.
        if (netClient != null) {
            try {
                netClient.close();
            }
            catch (Exception ignored) {}
            netClient = null;
        }
        if (output != null) {
            try {
                output.close();
            }
            catch (Exception ignored) {}
            output = null;
        }
        if (connection != null) {
            try {
                connection.close();
            }
            catch (Exception ignored) {}
            connection = null;
        }
        connectionState = connClosed;
    }
    /**
     * count is a byte count taken big-endian from the packed ints. eventCode ends as 1 on success
     * and 0 on any exception, including a null output.
     */
    private static final void sendValues(final int[] packed, final int count) {
        final byte[] bytes = new byte[count];
        intsToBytes(packed, 0, bytes, count);
        try {
            output.write(bytes, 0, count);
            output.flush();
            eventCode = 1;
        }
        catch (Exception ignored) {
            eventCode = 0;
        }
    }
    private final void playSoundOnce(final int sound) {
        playSound(sound, 1);
    }
    public final void showNotify() {
        // Sound stays off while the resume handling runs.
        soundEnabled = false;
        if (suspended) {
            handleResume();
        }
        soundEnabled = true;
    }
    public final void hideNotify() {
        handlePause();
    }
    private void handlePause() {
        if (connectionState == connOpen) {
            suspended = true;
            closeConnection();
        }
        stopSound();
    }
    private void handleResume() {
        if (suspended) {
            eventCode = 18;
            // suspended is cleared only after the event runs, so the game loop stays held while
            // handleAction runs; hideNotify cannot come in between, as the platform calls
            // showNotify and hideNotify one after the other.
            handleAction();
            suspended = false;
        }
        repaint();
        serviceRepaints();
    }
    private static final void readRecord(final int[] values, final int count) {
        try {
            final RecordStore store = RecordStore.openRecordStore("usernvrom", true);
            final byte[] record;
            try {
                record = store.getRecord(1);
            }
            finally {
                store.closeRecordStore();
            }
            // Copies at most count * 4 bytes, so a short record leaves the remaining ints untouched.
            byteToInts(values, 0, record, minInt(count * 4, record.length));
        }
        catch (Exception ignored) {
            // Any failure, including a missing record 1, zeroes all count ints.
            for (int i = count - 1; i >= 0; --i) {
                values[i] = 0;
            }
        }
    }
    private static final void writeRecord(final int[] values, final int count) {
        final byte[] bytes = intsToBytes(values, 0, new byte[count * 4], count * 4);
        try {
            final RecordStore store = RecordStore.openRecordStore("usernvrom", true);
            // The first save adds a record and later saves overwrite record 1, which readRecord
            // reads. Errors are dropped without notice.
            if (store.getNumRecords() <= 0) {
                store.addRecord(bytes, 0, bytes.length);
            }
            else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ignored) {}
    }
    private static final void startTimerA(final int delay, final int repeat) {
        // Each timer stores delay, its start time and whether repeat was 1. clearTimerA and clearTimerB
        // mark a slot with -1.
        timerDelay[0] = delay;
        timerStartTime[0] = System.currentTimeMillis();
        timerRepeats[0] = (repeat == 1);
    }
    private static final void startTimerB(final int delay, final int repeat) {
        timerDelay[1] = delay;
        timerStartTime[1] = System.currentTimeMillis();
        timerRepeats[1] = (repeat == 1);
    }
    private static final void clearTimerA() {
        timerDelay[0] = -1L;
    }
    private static final void clearTimerB() {
        timerDelay[1] = -1L;
    }
    private static final void seedRandom(final int seed) {
        random.setSeed(seed);
    }
    /**
     * For b > a the result lies in [a, b): with a=3, b=7 and roll=-10 it is 10 % 4 + 3 = 5. A
     * value is drawn even when a == b, so the random sequence advances the same way either way.
     */
    private static final int randomInRange(final int a, final int b) {
        final int roll = random.nextInt();
        if (a == b) {
            return a;
        }
        if (roll > 0) {
            return roll % (b - a) + a;
        }
        return -roll % (b - a) + a;
    }
    private static final int absInt(final int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }
    // Looks up the 0..90 degree table, mirroring the angle into the other quadrants.
    private static final int trigValue(int angle) {
        // Negative angles are brought into range first, so -30 becomes 330 and returns
        // -sineTable[30]. sineTable must hold 91 entries, for 0 to 90.
        while (angle < 0) {
            angle += 360;
        }
        final int degrees = angle % 360;
        // The four quadrants mirror the table the way a sine does: 120 reads entry 60, 200 reads
        // the negated entry 20.
        if (degrees <= 90) {
            return sineTable[degrees];
        }
        if (degrees <= 180) {
            return sineTable[180 - degrees];
        }
        if (degrees <= 270) {
            return -sineTable[degrees - 180];
        }
        return -sineTable[360 - degrees];
    }
    private static final int minInt(final int a, final int b) {
        if (a < b) {
            return a;
        }
        return b;
    }
    private static final int maxInt(final int a, final int b) {
        if (a < b) {
            return b;
        }
        return a;
    }
    /**
     * Op codes: 0 assign, 1 add, 2 subtract, 3 multiply, 4 divide, 5 remainder, 6 and, 7 or, 8
     * assign complement, 9 xor, 10 arithmetic right shift, 11 left shift. Other codes change
     * nothing; codes 4 and 5 throw ArithmeticException when value is 0.
     */
    private static final void applyOpScalar(final int[] values, final int value, final int count, final int op) {
        switch (op) {
            case 0: {
                for (int i = 0; i < count; ++i) {
                    values[i] = value;
                }
                break;
            }
            case 1: {
                for (int i = 0; i < count; ++i) {
                    values[i] += value;
                }
                break;
            }
            case 2: {
                for (int i = 0; i < count; ++i) {
                    values[i] -= value;
                }
                break;
            }
            case 3: {
                for (int i = 0; i < count; ++i) {
                    values[i] *= value;
                }
                break;
            }
            case 4: {
                for (int i = 0; i < count; ++i) {
                    values[i] /= value;
                }
                break;
            }
            case 5: {
                for (int i = 0; i < count; ++i) {
                    values[i] %= value;
                }
                break;
            }
            case 6: {
                for (int i = 0; i < count; ++i) {
                    values[i] &= value;
                }
                break;
            }
            case 7: {
                for (int i = 0; i < count; ++i) {
                    values[i] |= value;
                }
                break;
            }
            case 8: {
                for (int i = 0; i < count; ++i) {
                    values[i] = ~value;
                }
                break;
            }
            case 9: {
                for (int i = 0; i < count; ++i) {
                    values[i] ^= value;
                }
                break;
            }
            case 10: {
                for (int i = 0; i < count; ++i) {
                    values[i] >>= value;
                }
                break;
            }
            case 11: {
                for (int i = 0; i < count; ++i) {
                    values[i] <<= value;
                }
                break;
            }
        }
    }
    /**
     * Same op codes as applyOpScalar, applied element by element. operands needs at least count
     * entries.
     */
    private static final void applyOpArray(final int[] values, final int[] operands, final int count, final int op) {
        switch (op) {
            case 0: {
                for (int i = 0; i < count; ++i) {
                    values[i] = operands[i];
                }
                break;
            }
            case 1: {
                for (int i = 0; i < count; ++i) {
                    values[i] += operands[i];
                }
                break;
            }
            case 2: {
                for (int i = 0; i < count; ++i) {
                    values[i] -= operands[i];
                }
                break;
            }
            case 3: {
                for (int i = 0; i < count; ++i) {
                    values[i] *= operands[i];
                }
                break;
            }
            case 4: {
                for (int i = 0; i < count; ++i) {
                    values[i] /= operands[i];
                }
                break;
            }
            case 5: {
                for (int i = 0; i < count; ++i) {
                    values[i] %= operands[i];
                }
                break;
            }
            case 6: {
                for (int i = 0; i < count; ++i) {
                    values[i] &= operands[i];
                }
                break;
            }
            case 7: {
                for (int i = 0; i < count; ++i) {
                    values[i] |= operands[i];
                }
                break;
            }
            case 8: {
                for (int i = 0; i < count; ++i) {
                    values[i] = ~operands[i];
                }
                break;
            }
            case 9: {
                for (int i = 0; i < count; ++i) {
                    values[i] ^= operands[i];
                }
                break;
            }
            case 10: {
                for (int i = 0; i < count; ++i) {
                    values[i] >>= operands[i];
                }
                break;
            }
            case 11: {
                for (int i = 0; i < count; ++i) {
                    values[i] <<= operands[i];
                }
                break;
            }
        }
    }
    /**
     * Returns 1 only when value lies strictly within range of center: isNear(10, 12, 3) is 1, isNear(10, 13,
     * 3) is 0. It is never 1 when range <= 0.
     */
    private static final int isNear(final int center, final int value, final int range) {
        if (center - range < value && value < center + range) {
            return 1;
        }
        return 0;
    }
    /**
     * The height is read before full-screen mode is switched on, so normalHeight keeps the
     * normal-mode height and screenHeight the full-screen one; swapping these calls makes both
     * equal. thread is static, so only the first instance starts a thread, and later instances
     * share it.
     */
    public MainScreen(final Midlet app) {
        this.leftSoftKey = -21;
        this.rightSoftKey = -22;
        this.players = new Player[21];
        this.setFullScreenMode(false);
        normalHeight = this.getHeight();
        this.setFullScreenMode(true);
        screenHeight = this.getHeight();
        screenWidth = this.getWidth();
        display = Display.getDisplay(app);
        midlet = app;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }
	private static void clearStageReady() {
		stageReady = false;
	}
	private static void setStageReady() {
		stageReady = true;
	}

    public final void run() {
        readDeviceInfo();
        long blinkStart = 0L;
        timerDelay[0] = -1L;
        timerDelay[1] = -1L;
        timerDelay[2] = -1L;
        // Wait until the reported height differs from normalHeight, so bufferImage gets the
        // final canvas size.
        while (normalHeight == getHeight()) {
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }
        }
        screenHeight = getHeight();
        screenWidth = getWidth();
        bufferImage = Image.createImage(screenWidth, screenHeight);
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
            } catch (Exception ignored) {
            }
        }
        loadLanguage();
        loadArrays();
        runLogic();
        stageReady = true;
        while (true) {
            // Repeated every 13 s so the backlight stays on.
            if (System.currentTimeMillis() - blinkStart > 13000L) {
                DeviceControl.setLights(0, 100);
                blinkStart = System.currentTimeMillis();
            }
            if (!suspended) {
                // Three timers, where -1 marks an inactive one. A timer fires once timerDelay ms
                // have passed since timerStartTime. A repeating one (timerRepeats set) restarts from now; any
                // other is switched off.
                for (int timer = 0; timer < 3; timer++) {
                    if (timerDelay[timer] >= 0L) {
                        long now = System.currentTimeMillis();
                        if (timerDelay[timer] <= now - timerStartTime[timer]) {
                            if (!timerRepeats[timer]) {
                                timerDelay[timer] = -1L;
                            } else {
                                timerStartTime[timer] = System.currentTimeMillis();
                            }
                            eventCode = timer;
                            updateFrame();
                        }
                    }
                }
                // keyBuffer is a 20-slot ring; head equal to tail means empty.
                while (keyQueueHead != keyQueueTail) {
                    eventCode = keyBuffer[keyQueueHead++];
                    handleState();
                    if (keyQueueHead >= 20) {
                        keyQueueHead = 0;
                    }
                }
                try {
                    int count;
                    if (netClient != null && netClient.available() > 0
                            && (count = netClient.read(netBuffer, bytesRead, bytesExpected - bytesRead)) > 0) {
                        bytesRead += count;
                        if (bytesRead == bytesExpected) {
                            // Two states alternate. With readingHeader set, netBuffer holds the
                            // two-byte length header; otherwise it holds a whole packet. bytesRead
                            // is not reset after the header, so the body lands after it and the
                            // length counts the header too, as writeHeader does.
                            int next;
                            if (readingHeader) {
                                // two-byte length header of the next packet
                                next = (netBuffer[0] << 8 & 65280) | (netBuffer[1] & 255);
                                // A length larger than netBuffer is rejected by throwing, which ends
                                // in the reset path below.
                                if (next > netBuffer.length) {
                                    throw new IndexOutOfBoundsException();
                                }
                            } else {
                                // refreshMenu gets the packet length through eventCode. The body
                                // is copied to packetData before netBuffer is reused for the next
                                // header.
                                eventCode = bytesExpected;
                                byteToInts(packetData, 0, netBuffer, bytesExpected);
                                refreshMenu();
                                bytesRead = 0;
                                next = 2;
                            }
                            bytesExpected = next;
                            readingHeader = !readingHeader;
                        }
                    }
                } catch (Exception ignored) {
                    // Any read or framing error runs the reset path with eventCode 0.
                    closeConnection();
                    eventCode = 0;
                    handleAction();
                }
            }
            try {
                // Yields so painting and key events can run between passes.
                Thread.yield();
            } catch (Exception ignored) {
            }
        }
    }

    public final void paint(Graphics g) {
        // selectedLanguage -1 shows the language chooser. The game image is drawn only once a language is
        // set and the stage is ready.
        if (selectedLanguage == -1) {
            g.setColor(16777215);
            // Larger shape on screens wider than 128 pixels.
            int handle = getWidth() > 128 ? 15 : 10;
            int ovalHeight = handle + 5;
            int ovalWidth = handle + 2;
            int diameter = getWidth() / 3 * 2;
            int left = getWidth() - diameter >> 1;
            int top = getHeight() - diameter - ovalHeight >> 1;
            g.setColor(13158600);
            g.fillArc(left, top, diameter, diameter, 180, 180);
            g.fillRect(left - handle, top + (diameter >> 1) - handle, handle << 1, handle);
            g.fillRect((left - handle) + diameter, top + (diameter >> 1) - handle, handle << 1, handle);
            g.fillArc(left + ((((diameter >> 1) - ovalWidth) >> 1) + handle), (top + (diameter >> 1)) - ovalHeight - handle, ovalWidth, ovalHeight, 360, 360);
            g.fillArc(((left - handle) + diameter) - ((((diameter >> 1) - ovalWidth) >> 1) + handle), (top + (diameter >> 1)) - ovalHeight - handle, ovalWidth, ovalHeight, 360, 360);
            g.setColor(16777215);
            g.fillArc(left + handle, top + handle, diameter - (handle << 1), diameter - (handle << 1), 180, 180);
            int startY = getWidth() - (g.getFont().getHeight() + 2) * languageCount >> 1;
            g.setColor(0);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            for (int i = 0; i < languageCount; i++) {
                // Rows share a left edge that centres the sample text "2. Deutsch".
                g.drawString(new StringBuffer().append("").append(i + 1).append(". ")
                        .append(languageNames[availableLanguages[i]]).toString(),
                        getWidth() - g.getFont().stringWidth("2. Deutsch") >> 1,
                        startY + i * g.getFont().getHeight() + 2, Graphics.TOP | Graphics.LEFT);
            }
        } else if (stageReady && selectedLanguage >= 0) {
            g.drawImage(bufferImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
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
        int slot = keyQueueTail;
        int next = slot + 1;
        if (next >= 20) {
            next = 0;
        }
        // One slot always stays free so a full ring can be told apart from an empty one. At most
        // 19 events wait, and further ones are dropped. The game thread reads the ring while keys
        // arrive, so a slot is filled before keyQueueTail moves past it.
        if (next != keyQueueHead) {
            // 255 marks a key release.
            keyBuffer[slot] = 255;
            keyQueueTail = next;
        }
    }

    public final void keyPressed(int keyCode) {
        // Codes -21 and -22 become the private codes 295 and 296, which mapKeyCode turns into
        // table entries 11 and 12.
        if (keyCode == leftSoftKey) {
            keyCode = 295;
        } else if (keyCode == rightSoftKey) {
            keyCode = 296;
        }
        // While the chooser lists more than one language, keys pick a language instead of being
        // queued. 49 is the code of key '1', so key 2 picks the second row.
        if (selectedLanguage != -1 || languageCount <= 1) {
            int slot = keyQueueTail;
            int next = slot + 1;
            if (next >= 20) {
                next = 0;
            }
            if (next != keyQueueHead) {
                keyBuffer[slot] = mapKeyCode(keyCode);
                keyQueueTail = next;
            }
        } else if (keyCode - 49 >= 0 && keyCode - 49 < languageCount) {
            selectedLanguage = availableLanguages[keyCode - 49];
        }
    }

    private static void setImageOffset(int ix, int size) {
        try {
            imageOffsetX[ix] = imageData[size];
            imageOffsetY[ix] = imageData[size + 1];
        } catch (Exception e) {
        }
    }

    private final void loadImages(int base, int start, int amount, int asset) {
        try {
            int k = start;
            for (int imgIndex = 0; imgIndex < amount; imgIndex++) {
                int slotBase = base;
                // Each record is a big-endian 2-byte length, the image bytes, then two signed
                // bytes giving the anchor offsets. Any exception ends loading, and slots not
                // reached keep their old images.
                imageStream.read(sizeBytes, 0, 2);
                int imageSize = ((sizeBytes[0] & 255) << 8) + (sizeBytes[1] & 255);
                imageStream.read(imageData, 0, imageSize + 2);
                setImageOffset(slotBase + k, imageSize);
                images[slotBase + k] = Image.createImage(imageData, 0, imageSize);
                k++;
            }
        } catch (Exception e) {
        }
    }

    private final void loadImageSet(int base, int start, int amount, int asset, int[] cols, int colorIndex) {
        try {
            int[] colors = cols;
            int paletteSize = 0;
            // colors[0] selects the palette size of 2, 4, 16 or 256 entries, three bytes each. Any
            // other value leaves it 0.
            switch (colors[0]) {
                case 2:
                case 5:
                    paletteSize = 2;
                    break;
                case 3:
                case 6:
                    paletteSize = 4;
                    break;
                case 4:
                case 7:
                    paletteSize = 16;
                    break;
                case 8:
                    paletteSize = 256;
                    break;
            }
            int totalSize = 3 * paletteSize;
            int k = start;
            for (int imgIndex = 0; imgIndex < amount; imgIndex++) {
                int slotBase = base;
                imageStream.read(sizeBytes, 0, 2);
                int imageSize = ((sizeBytes[0] & 255) << 8) + (sizeBytes[1] & 255);
                imageStream.read(imageData, 0, imageSize + 2);
                // The recolored palette replaces the one inside the PNG before it is decoded.
                // Offsets go to slot base + k, but the image goes to colorIndex + k.
                expandColors(colors, palette, minInt(imageData[36], totalSize));
                writeChunkChecksum(imageData, 0, palette);
                setImageOffset(slotBase + k, imageSize);
                recoloredImages[colorIndex + k] = Image.createImage(imageData, 0, imageSize);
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

    private static final void clearImageSet(int start, int amount, int asset) {
        for (int k = start; k < start + amount; k++) {
            recoloredImages[asset + k] = null;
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
    private static final void writeChunkChecksum(byte[] values, int firstEntry, int[] colorValues) {
        // CRC-32 starts from 0xFFFFFFFF and is XORed with it again at the end.
        long crc = 4294967295L;
        // The palette length is read as a signed byte, so this only works for palettes under 128
        // bytes (42 entries); a longer one makes count negative and no palette bytes are written.
        byte count = values[36];
        int start = 0;
        // firstEntry picks the first palette entry to overwrite, at three bytes per entry.
        for (int k = 41 + (firstEntry * 3); start < count; k++) {
            values[k] = (byte) colorValues[start];
            start++;
        }
        if (crcTable == null) {
            crcTable = new long[256];
            // Standard reflected CRC-32 table (polynomial 0xEDB88320), built on first use and kept
            // for later images.
            for (int entry = 0; entry < 256; entry++) {
                long c = entry;
                for (int bit = 0; bit < 8; bit++) {
                    if ((1 & c) != 0) {
                        c = 3988292384L ^ (c >> 1);
                    } else {
                        c >>= 1;
                    }
                }
                crcTable[entry] = c;
            }
        }
        // Byte 36 is the low byte of the PLTE chunk length in a PNG whose PLTE chunk follows IHDR
        // directly, so the chunk type starts at 37 and palette data at 41. The CRC covers type and
        // data and is stored big-endian right after them.
        int end = 41 + values[36];
        for (int k2 = 37; k2 < end; k2++) {
            crc = crcTable[(int) (crc ^ values[k2]) & 255] ^ (crc >> 8);
        }
        long finalCrc = crc ^ 4294967295L;
        values[end] = (byte) ((finalCrc & ~0xffffffL) >> 24);
        values[end + 1] = (byte) ((finalCrc & 16711680L) >> 16);
        values[end + 2] = (byte) ((finalCrc & 65280L) >> 8);
        values[end + 3] = (byte) (finalCrc & 255L);
    }

    private static final void drawImage(int x, int y, int ix) {
        // The offsets mark the anchor point inside the image, so that point lands on (x, y).
        bufferGraphics.drawImage(images[ix], x - imageOffsetX[ix], y - imageOffsetY[ix], 0);
    }

    private static final void drawImageSet(int x, int y, int ix, int iy, int asset) {
        // Recolored images reuse the offsets of sprite ix.
        bufferGraphics.drawImage(recoloredImages[asset + iy], x - imageOffsetX[ix], y - imageOffsetY[ix], 0);
    }

    private static final void drawImageMirrored(int x, int y, int ix, int mirror) {
        if (mirror == 0) {
            bufferGraphics.drawImage(images[ix], x - imageOffsetX[ix], y - imageOffsetY[ix], 0);
        } else {
            // Mirrored (transform 2) and anchored at its right edge at x plus the offset, so the
            // anchor point still lands on x.
            bufferGraphics.drawRegion(images[ix], 0, 0, images[ix].getWidth(), images[ix].getHeight(), Sprite.TRANS_MIRROR, x + imageOffsetX[ix], y - imageOffsetY[ix], Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static final void drawImageSetMirrored(int x, int y, int ix, int mirror, int iy, int asset) {
        Image image = recoloredImages[asset + iy];
        if (mirror == 0) {
            bufferGraphics.drawImage(image, x - imageOffsetX[ix], y - imageOffsetY[ix], 0);
        } else {
            bufferGraphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x + imageOffsetX[ix], y - imageOffsetY[ix], Graphics.TOP | Graphics.RIGHT);
        }
    }

    private final void refreshDisplay() {
        drawActiveScreen();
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
        int savedColor = bufferGraphics.getColor();
        bufferGraphics.setColor(colorTable[colorIndex]);
        bufferGraphics.fillRect(x, y, width, height);
        bufferGraphics.setColor(savedColor);
    }

    private static final void setColors(int fillColor, int textColor) {
        charColor = colorTable[fillColor];
        barColor = colorTable[textColor];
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
        shadeMode = mode;
        applyColor(textColor);
    }

    private static final void setTextColor(int colorIndex) {
        // Alpha bits are masked off, because applyColor expects 0xRRGGBB.
        textColor = colorTable[colorIndex] & 16777215;
        applyColor(textColor);
    }

    // Sets the drawing color to a lighter or darker shade of the given color.
    private static final void applyColor(int base) {
        int color = base;
        int r = (color >> 16) & 255;
        int g = (color >> 8) & 255;
        int b = color & 255;
        // Modes run from white (0) to black (6), with 3 unchanged. Modes 1 and 2 move two thirds
        // and one third toward white; modes 4 and 5 remove one third and two thirds. For a channel
        // of 90 this gives 200, 145, 60 and 30. Other modes leave the color as it was.
        switch (shadeMode) {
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
                bufferGraphics.setColor(color);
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
        if (barColor != 16711935) {
            // The bar color is set only when it differs from color, and it is shaded by the
            // current shadeMode mode.
            if (color != barColor) {
                applyColor(barColor);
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
        return imageOffsetX[ix];
    }

    private static final int getImageOffsetY(int iy) {
        return imageOffsetY[iy];
    }

    private final void updateProgress() {
        scene.progress = passBytes(scene.progress);
        connectToHost(scene.host, scene.port);
    }

    private final void refreshState() {
        resetConnection();
    }

    /**
     * Header layout: bytes 0-1 hold the total packet length big-endian, byte 3 holds id, and bytes
     * 2, 4 and 5 are fixed. Returns 6, the first payload offset that the readers also start from.
     */
    private static final int writeHeader(int type, int id) {
        scene.position = 0;
        writeShort(type);
        setIntByte(packetBuffer, 2, 109);
        setIntByte(packetBuffer, 3, id);
        setIntByte(packetBuffer, 4, 11);
        setIntByte(packetBuffer, 5, 0);
        return 6;
    }

    /**
     * Big-endian; only the low 16 bits are kept.
     */
    private static final void writeShort(int value) {
        setIntByte(packetBuffer, scene.position, (value >> 8) & 255);
        setIntByte(packetBuffer, scene.position + 1, value & 255);
        scene.position += 2;
    }

    /**
     * Big-endian, giving 0 to 65535.
     */
    private static final int readShort() {
        int value = 0;
        int highByte = getIntByte(packetData, scene.position);
        value = highByte << 8;
        value |= getIntByte(packetData, scene.position + 1);
        scene.position += 2;
        return value;
    }

    private static final void sendRecord(int id) {
        // 53 = 6 header + 8 name + 10 user id + 10 scores × 2 + 4 shorts × 2 + 1 option byte.
        scene.packetLength = 53;
        scene.position = writeHeader(scene.packetLength, id);
        for (scene.index = 0; scene.index < 8; scene.index++) {
            setIntByte(packetBuffer, scene.position + scene.index, 0);
        }
        byteToInts(packetBuffer, scene.position, playerRecord.name, minInt(strlen(playerRecord.name), 8));
        scene.position += 8;
        for (scene.index = 0; scene.index < 10; scene.index++) {
            setIntByte(packetBuffer, scene.position + scene.index, 0);
        }
        byteToInts(packetBuffer, scene.position, playerRecord.userId, minInt(strlen(playerRecord.userId), 10));
        scene.position += 10;
        for (scene.index = 0; scene.index < 10; scene.index++) {
            writeShort(playerRecord.scores[scene.index]);
        }
        writeShort(playerRecord.savedBonus);
        writeShort(playerRecord.savedWidth);
        writeShort(playerRecord.savedMaskLow);
        writeShort(playerRecord.savedMaskHigh);
        setIntByte(packetBuffer, scene.position, playerRecord.savedMaskExtra);

        sendValues(packetBuffer, scene.packetLength);
    }

    private static final void sendPageRequest() {
        scene.packetLength = 7;
        scene.position = writeHeader(scene.packetLength, 4);
        // The slot is sent one-based.
        setIntByte(packetBuffer, scene.position, playerRecord.slot + 1);
        sendValues(packetBuffer, scene.packetLength);
    }

    private static final void readRankingPage() {
        scene.position = 6;
        int readSlot = getIntByte(packetData, scene.position);
        playerRecord.slot = readSlot;
        scene.position++;
        int slot = playerRecord.slot;
        // Slots 0 to 4 each fill two rankPages entries, 1 + slot*2 and the next, and names 3 + (slot*2 +
        // index)*3 + sub. For example, slot 2, index 1, sub 0 gives name 18 and sprite 6.
        if (slot < 5) {
            for (scene.index = 0; scene.index < 2; scene.index++) {
                for (scene.subIndex = 0; scene.subIndex < 3; scene.subIndex++) {
                    scratchValue = 3 + (playerRecord.slot * 2 + scene.index) * 3 + scene.subIndex;
                    rankNames[scratchValue] = clearString(rankNames[scratchValue], 9);
                    rankNames[scratchValue] = intsToBytes(packetData, scene.position, rankNames[scratchValue], 8);
                    // Names are 8 bytes in a 9-byte buffer, ended with 0 at index 8.
                    setChar(rankNames[scratchValue], 8, 0);
                    scene.position += 8;
                    rankPages[(1 + (playerRecord.slot * 2)) + scene.index].points[scene.subIndex] = readShort();
                    rankPages[(1 + (playerRecord.slot * 2)) + scene.index].levels[scene.subIndex] = readShort();
                }
                rankPages[(1 + (playerRecord.slot * 2)) + scene.index].rankHigh = readShort();
                rankPages[(1 + (playerRecord.slot * 2)) + scene.index].rankLow = readShort();
            }
            return;
        } else {
            // Slot 5 and above read three 14-byte entries into names 33 to 35 and rankPages[11],
            // skipping 2 bytes after each, then the fields below.
            for (scene.index = 0; scene.index < 3; scene.index++) {
                rankNames[32 + scene.index + 1] = clearString(rankNames[32 + scene.index + 1], 9);
                rankNames[32 + scene.index + 1] = intsToBytes(packetData, scene.position, rankNames[32 + scene.index + 1], 8);
                setChar(rankNames[32 + scene.index + 1], 8, 0);
                scene.position += 8;
                rankPages[11].points[scene.index] = readShort();
                rankPages[11].levels[scene.index] = readShort();
                scene.position += 2;
            }
        }

        serverRecord.rankHigh = readShort();
        serverRecord.rankLow = readShort();
        serverRecord.points = readShort();
        // Read and discarded to keep position aligned.
        readShort();
        serverRecord.maskLow = readShort();
        serverRecord.maskHigh = readShort();
        int option = getIntByte(packetData, scene.position);
        serverRecord.status = option;
        scene.position++;
        for (scene.index = 0; scene.index < 3; scene.index++) {
            rankNames[scene.index] = clearString(rankNames[scene.index], 9);
            rankNames[scene.index] = intsToBytes(packetData, scene.position, rankNames[scene.index], 8);
            setChar(rankNames[scene.index], 8, 0);
            scene.position += 8;
            rankPages[0].points[scene.index] = readShort();
            rankTotalLow[scene.index] = readShort();
            rankPages[0].levels[scene.index] = readShort();
        }
        rankPages[0].rankHigh = readShort();
        rankPages[0].rankLow = readShort();
    }

    private static final void readOpponents() {
        scene.position = 6;
        int entryCount = getIntByte(packetData, scene.position);
        // At most four entries are kept; matchEntries[4] holds the totals.
        opponentCount.value = entryCount > 4 ? 4 : entryCount;
        scene.position++;
        for (scene.index = 0; scene.index < opponentCount.value; scene.index++) {
            matchEntries[scene.index].id = readShort();
            matchEntries[scene.index].level = readShort();
            matchEntries[scene.index].wins = readShort();
            matchEntries[scene.index].losses = readShort();

            readShort();

            int type = getIntByte(packetData, scene.position);
            matchEntries[scene.index].type = type;
            ++scene.position;

            matchEntries[scene.index].name = clearString(matchEntries[scene.index].name, 9);
            matchEntries[scene.index].name = intsToBytes(packetData, scene.position, matchEntries[scene.index].name, 8);

            setChar(matchEntries[scene.index].name, 8, 0);
            scene.position += 8;

        }

        if (entryCount > opponentCount.value) {
            // Each entry is 19 bytes (five shorts, the type byte, an 8-byte name), so extra
            // entries are skipped whole.
            scene.position += (entryCount - opponentCount.value) * 19;
        }

        for (scene.index = opponentCount.value; scene.index < 4; scene.index++) {
            // id 0 marks unused entries.
            matchEntries[scene.index].id = 0;
        }

        matchEntries[4].level = readShort();
        matchEntries[4].wins = readShort();
        matchEntries[4].losses = readShort();
        readShort();
        int option = getIntByte(packetData, scene.position);
        serverRecord.status = option;
        scene.position++;
    }

    private static final void sendMatchResult() {
        // 6 header + 10 user id + 1 count byte + one short per entry + three shorts. With 3
        // entries this is 17 + 6 + 2 + 4 = 29.
        scene.packetLength = (17 + (2 * opponentCount.value)) + 2 + 4;
        scene.position = writeHeader(scene.packetLength, 6);
        for (scene.index = 0; scene.index < 10; scene.index++) {
            setIntByte(packetBuffer, scene.position + scene.index, 0);
        }

        byteToInts(packetBuffer, scene.position, playerRecord.userId, strlen(playerRecord.userId));
        scene.position += 10;

        setIntByte(packetBuffer, scene.position, opponentCount.value);
        ++scene.position;

        for (scene.index = 0; scene.index < opponentCount.value; scene.index++) {
            writeShort(matchEntries[scene.index].score);
        }

        writeShort(matchEntries[4].score);
        writeShort(itemStates[0]);
        writeShort(itemStates[1]);

        sendValues(packetBuffer, scene.packetLength);
    }

    private static final void readMatchStatus() {
        scene.position = 6;
        int option = getIntByte(packetData, scene.position);
        serverRecord.status = option;
    }

    /**
     * Builds an 81-slot record in packetBuffer and hands it to sendValues. Each field is zero-filled
     * before its string is copied in, so a shorter string leaves trailing zeros. The offset then
     * moves by the field's fixed width (31, 8, 16), not by the string length, so every later field
     * keeps its position.
     */
    private static final void sendLogin() {
        scene.packetLength = 81;
        scene.position = writeHeader(scene.packetLength, 0);
        setIntByte(packetBuffer, scene.position, 0);
        scene.position++;
        for (scene.index = 0; scene.index < 31; scene.index++) {
            setIntByte(packetBuffer, scene.position + scene.index, 0);
        }
        byteToInts(packetBuffer, scene.position, strings[0], strlen(strings[0]));
        scene.position += 31;
        writeShort(15107);
        setIntByte(packetBuffer, scene.position, 4);
        scene.position++;
        for (scene.index = 0; scene.index < 8; scene.index++) {
            setIntByte(packetBuffer, scene.position + scene.index, 0);
        }
        byteToInts(packetBuffer, scene.position, strings[1], strlen(strings[1]));
        scene.position += 8;
        for (scene.index = 0; scene.index < 16; scene.index++) {
            setIntByte(packetBuffer, scene.position + scene.index, 0);
        }
        byteToInts(packetBuffer, scene.position, scene.nameText, strlen(scene.nameText));
        scene.position += 16;
        for (scene.index = 0; scene.index < 16; scene.index++) {
            setIntByte(packetBuffer, scene.position + scene.index, 0);
        }
        sendValues(packetBuffer, scene.packetLength);
    }

    private final void initLevel() {
        resetGame();
        activeUnit = 0;
        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
            descriptionSeen[0 + loopIndex] = getUnsignedByte(mapTable[0], loopIndex * 12 + levelId);
        }
        layoutIndex = descriptionSeen[0];
        levelType = descriptionSeen[1];
        for (loopIndex = 0; loopIndex < 6; loopIndex++) {
            // mapTable[0] is read as rows of 12 bytes indexed by levelId, so levelId must
            // stay within 0..11. Rows 12..17 (offset 144) fill descriptionSeen[26..31].
            descriptionSeen[26 + loopIndex] = getUnsignedByte(mapTable[0], 144 + 12 * loopIndex + levelId);
        }
        // Row 4 holds the unit count minus one. In setupLevel, levelId 10 reads this same row
        // again and adds 11.
        unitCount = getUnsignedByte(mapTable[0], 48 + levelId) + 1;
        descriptionSeen[82] = unitCount - 1;
        if (levelType == 10) {
            unitCount = opponentCount.value + 1;
            activeUnit = randomInRange(1, unitCount);
            for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                matchEntries[loopIndex].frame = 0;
            }
        }
        collectibleCount = getUnsignedByte(mapTable[0], 60 + levelId);
        descriptionSeen[77] = getUnsignedByte(mapTable[0], 132 + levelId);
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
            // Rows 6..10 (offsets 72..120) hold five values read as signed bytes. Adding 256 to
            // negatives makes them 0..255. For example, a stored -6 becomes 250.
            descriptionSeen[38 + loopIndex] = getUnsignedByte(mapTable[0], 72 + 12 * loopIndex + levelId);
            if (descriptionSeen[38 + loopIndex] < 0) {
                descriptionSeen[38 + loopIndex] += 256;
            }
        }
        descriptionSeen[17] = descriptionSeen[4 + levelId - 1];
        descriptionSeen[23] = (itemStates[11] = descriptionSeen[19] = descriptionSeen[36] = descriptionSeen[37] = descriptionSeen[47] = descriptionSeen[48] = 0);
        runScore = 0;
        distanceCarry = 0;
        healthDelta = 0;
        matchCount = 0;
        descriptionSeen[57] = 0;
        descriptionSeen[59] = 0;
        if (levelType == 12) {
            // descriptionSeen[59] is zeroed just above, so this always reads the first entry. setupLevel
            // tests the result for levelType 12.
            descriptionSeen[58] = getUnsignedByte(mapTable[46], descriptionSeen[59]);
        }
        pendingNotices = 0;
        itemStates[31] = (itemStates[30] = 0);
        itemStates[3] = (itemStates[2] = 0);
        levelStats.bestCombo = levelStats.hitLanded = levelStats.itemCarrier = 0;
        levelStats.flags = getUnsignedByte(mapTable[2], levelId);
        descriptionSeen[18] = descriptionSeen[4 + levelId - 1];
        itemStates[7] = 0;
        descriptionSeen[49] = 0;
        // Must run last, because setupLevel reads levelType, levelId, unitCount and
        // descriptionSeen[58], which are all set above.
        setupLevel();
    }

    // Clears what a finished run leaves behind and setupLevel does not clear itself: the hit
    // flicker, the combo count and window, and the match respawn countdowns.
    private static final void resetLevelState() {
        itemStates[13] = 0;
        itemStates[8] = 0;
        itemStates[9] = 0;
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
            matchEntries[loopIndex].countdown = 0;
        }
    }

    // setupLevel has already set every counter the new stage starts from.
    private static final void updateCounters() {
    }

    private final void setupLevel() {
        resetLevelState();
        applyOpScalar(actionType, 0, 16, 0);
        applyOpScalar(moveMode, 0, 16, 0);
        applyOpScalar(actorTimer, 0, 16, 0);
        applyOpScalar(unitFrame, 0, 16, 0);
        applyOpScalar(unitFacing, 0, 16, 0);
        applyOpScalar(objLayer, 0, 16, 0);
        applyOpScalar(objLife, 0, 16, 0);
        applyOpScalar(hitEffectTimer, 0, 16, 0);
        applyOpScalar(hitEffectX, 0, 16, 0);
        applyOpScalar(hitEffectY, 0, 16, 0);
        applyOpScalar(actorContact, 0, 16, 0);
        applyOpScalar(contactKind, 0, 16, 0);
        applyOpScalar(eventKind, 0, 15, 0);
        applyOpScalar(eventTimer, 0, 15, 0);
        applyOpScalar(eventX, 0, 15, 0);
        applyOpScalar(eventY, 0, 15, 0);
        applyOpScalar(eventValue, 0, 15, 0);
        applyOpScalar(eventUnit, 0, 15, 0);
        setUnitState(0, 0);
        defaultAction = 0;
        switch (levelType) {
            case 1:
            case 3:
                descriptionSeen[60] = 1;
                break;

            case 5:
                descriptionSeen[60] = (defaultAction = 1);
                break;

            case 4:
                descriptionSeen[60] = 3;
                break;

            case 0:
            case 2:
            case 7:
            case 9:
            case 10:
                descriptionSeen[60] = 0;
                break;

            case 8:
            case 12:
                descriptionSeen[60] = 0;
                descriptionSeen[65] = -1;
                descriptionSeen[66] = randomInRange(0, 8);
                descriptionSeen[67] = 0;
                descriptionSeen[22] = 32767;
                break;
        }
        descriptionSeen[64] = 0;
        descriptionSeen[53] = -1;
        // Row 3 of the level table is in tenths. For unit 0, the value may later be raised by 5%
        // per step of unitStats bits 8..11.
        health = descriptionSeen[43] = getUnsignedByte(mapTable[0], 36 + levelId) * 10;
        descriptionSeen[44] = screenWidth - 24;
        // Rounds the width down so that (width - 3) divides by 3. For example, screenWidth 176
        // gives 152, rounded to 150, and descriptionSeen[45] = 49.
        descriptionSeen[44] -= (descriptionSeen[44] - 3) % 3;
        descriptionSeen[45] = (descriptionSeen[44] - 3) / 3;
        applyOpScalar(collectibleState, 0, 30, 0);
        applyOpScalar(boxState, 0, 30, 0);
        applyOpScalar(unitType, 7, 16, 0);
        itemStates[12] = 1;
        shakeX = 0;
        shakeY = 0;
        cameraX = 0;
        cameraY = screenHeight - 22;
        levelWidth = 1638;
        levelHeight = 819;
        for (actor = 0; actor < unitCount; actor++) {
            unitType[actor] = 0;
            halfWidth[actor] = 22;
            halfHeight[actor] = 21;
            actionType[actor] = (resumeAction[actor] = 0);
            unitFacing[actor] = 0;
            objLife[actor] = 0;
            scratchValue = levelId == 2 || levelId == 7 ? 1 : randomInRange(1, 3);
            // setSpriteFrame runs before objY is computed, because objY reads bits
            // 12..15 of objLife. For example, a nibble of 3 gives 200.
            setSpriteFrame(actor, scratchValue);
            objY[actor] = 50 + 50 * (objLife[actor] >> 12 & 15);
            // Sets bit 2 only after objY is computed, so the top nibble read above is
            // unaffected.
            objLife[actor] |= 4;
            setUnitState(actor, 0);
        }

        // Unit 0 always gets 200, overriding the value set in the loop.
        objY[0] = 200;
        posX[0] = levelWidth / 2;
        descriptionSeen[71] = 0;
        descriptionSeen[24] = 0;
        switch (levelType) {
            case 1:
                for (loopIndex = 1; loopIndex < unitCount; loopIndex++) {
                    unitType[loopIndex] = 7;
                }
                // continues with the setup shared with levels 2 and 3
            case 2:
            case 3:
                layoutIndex = 13;
                descriptionSeen[32] = 0;
                descriptionSeen[33] = (descriptionSeen[34] = 2);
                boxCount = 2;
                buildStage(levelType == 2 ? 9 : 10);
                // The second buildStage starts from the descriptionSeen[34] value left by the first.
                // descriptionSeen[32] shifts it 288 to the left for level 2 and to the right for level
                // 3.
                descriptionSeen[33] = descriptionSeen[34];
                descriptionSeen[32] = currentValue = levelType == 2 ? -288 : 288;
                buildStage(11);
                posX[0] = levelWidth / 2;
                posY[0] = -288 - screenCenterY;
                posX[1] = posX[0] + 75;
                posY[1] = posY[0];
                cameraMaxY = levelHeight;
                descriptionSeen[24] = levelHeight >> 1;
                break;

            case 4:
                cameraX = 2 * screenWidth + screenCenterX;
                levelWidth = 5 * screenWidth;
                cameraMaxY = levelHeight = screenHeight;
                boxCount = 0;
                unitCount = 1;
                for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                    boxKind[boxCount] = 1;
                    boxY[boxCount] = 0;
                    boxH[boxCount] = -(screenHeight - (screenCenterY + 39)) - halfRow;
                    // loopIndex - 1 runs -1..1, so the three boxes sit one screen apart around the
                    // middle of a five-screen stage. For example, screenWidth 176 and screenCenterX 88
                    // give 194, 370 and 546. Each x is also kept in boxX[3..5].
                    boxX[boxCount] = boxX[3 + loopIndex] = 2 * screenWidth + (screenCenterX - 70) + screenWidth * (loopIndex - 1);
                    boxW[boxCount] = 135;
                    unitType[unitCount] = 3;
                    // Puts the unit two thirds of the way along the 135-wide box, at +90.
                    posX[unitCount] = boxX[boxCount] + boxW[boxCount] * 2 / 3;
                    posY[unitCount] = boxY[boxCount] + boxH[boxCount];
                    objY[unitCount] = 1;
                    halfWidth[unitCount] = 45;
                    halfHeight[unitCount] = 21;
                    actionType[unitCount] = 0;
                    // Picks the previous, current and next of 12 slots around descriptionSeen[51]. For
                    // example, 0 gives 11, 0 and 1. A slot whose bit is clear in itemStates[4] becomes
                    // 12.
                    objLayer[unitCount] = (descriptionSeen[51] + 12 - 1 + loopIndex) % 12;
                    if ((itemStates[4] >> objLayer[unitCount] & 1) == 0) {
                        objLayer[unitCount] = 12;
                    }
                    boxCount++;
                    unitCount++;
                }

                unitType[0] = 7;
                posX[0] = 2 * screenWidth + screenCenterX;
                posY[0] = -screenHeight;
                unitFacing[0] = 1;
                matchCount = 0;
                break;

            case 5:
                descriptionSeen[33] = (descriptionSeen[34] = 0);
                boxCount = 0;
                descriptionSeen[80] = (descriptionSeen[81] = 0);
                collectibleCount = 0;
                unitFacing[0] = 1;
                resumeAction[0] = defaultAction;
                setUnitState(0, defaultAction);
                descriptionSeen[32] = 0;
                buildStage(29);
                // Same two-pass build as levels 2 and 3. descriptionSeen[81] also carries over into
                // descriptionSeen[80], and the second pass starts at levelWidth.
                descriptionSeen[33] = descriptionSeen[34];
                descriptionSeen[80] = descriptionSeen[81];
                descriptionSeen[32] = currentValue = levelWidth;
                buildStage(30);
                posX[0] = 45;
                posY[0] = -195;
                cameraMaxY = levelHeight;
                break;

            case 7:
                applyOpScalar(boxX, 0, 30, 0);
                applyOpScalar(boxY, 0, 30, 0);
                applyOpScalar(boxW, 0, 30, 0);
                applyOpScalar(boxH, 0, 30, 0);
                // Parks all 16 units far off-stage before initEnemy places units 1..8.
                applyOpScalar(posX, -9999, 16, 0);
                boxKind[0] = 6;
                boxX[0] = -900;
                boxW[0] = 1330;
                boxH[1] = (boxH[0] = -16);
                boxY[1] = (boxY[0] = -478);
                cameraX = 0;
                levelWidth = 750;
                levelHeight = 900;
                boxCount = 1;
                posX[0] = 350;
                posY[0] = -825;
                unitCount = 9;
                // initEnemy is driven by descriptionSeen[76] as the unit index, not by loopIndex.
                for (descriptionSeen[76] = 1; descriptionSeen[76] < unitCount; descriptionSeen[76]++) {
                    initEnemy();
                }

                cameraMaxY = levelHeight;
                break;

            case 8:
            case 12:
                boxX[0] = -screenWidth;
                boxW[0] = screenWidth * 3;
                boxY[0] = 15;
                boxH[0] = minInt(-boxY[0] - screenHeight / 7, -boxY[0] - 19);
                cameraX = 0;
                levelWidth = screenWidth;
                levelHeight = 900;
                boxCount = 1;
                posX[0] = posX[1] = screenCenterX;
                posY[0] = posY[1] = boxY[0] + boxH[0];
                halfWidth[1] = halfWidth[0];
                halfHeight[1] = halfHeight[0];
                unitType[1] = 0;
                posX[1] += 37;
                unitFacing[0] = 1;
                unitFacing[1] = 0;
                setSpriteFrame(1, 0);
                // The second unit gets ten times the usual 50-per-step value. Level 12 replaces
                // this with a fixed 30000.
                objY[1] = ((objLife[1] >> 12 & 15) * 50 + 50) * 10;
                if (levelType == 12) {
                    objY[1] = 30000;
                }
                setUnitState(1, 0);
                unitCount = 2;
                cameraMaxY = levelHeight;
                if (levelType == 12 && descriptionSeen[58] == 0) {
                    descriptionSeen[52] = 1;
                    unlockStates[19] = 1;
                    markVisited();
                    descriptionSeen[55] = 1;
                }
                break;

            case 9:
                for (loopIndex = 1; loopIndex <= 10; loopIndex++) {
                    unitType[loopIndex] = 4;
                    halfWidth[loopIndex] = 15;
                    // Ten 15-wide units placed 30 apart, starting 30 right of screenCenterX.
                    posX[loopIndex] = halfWidth[loopIndex] * 2 * loopIndex + screenCenterX;
                    posY[loopIndex] = prevY[loopIndex] = -450;
                    halfHeight[loopIndex] = halfWidth[loopIndex];
                    objY[loopIndex] = 60;
                }
                unitCount = 11;
                cameraX = 0;
                // The stage spans the ten units plus one screen: 30 * 10 + screenWidth.
                levelWidth = (halfWidth[unitCount - 1] << 1) * 10 + screenWidth;
                levelHeight = 900;
                boxCount = 0;
                cameraMaxY = levelHeight;
                posX[0] = posX[6];
                // Places the player on top of unit 10: -450 - 30 = -480.
                posY[0] = posY[unitCount - 1] - (halfHeight[unitCount - 1] << 1);
                break;

            default:
                descriptionSeen[32] = 0;
                descriptionSeen[33] = (descriptionSeen[34] = 2);
                boxCount = 2;
                buildStage(layoutIndex);
                scratchValue = (currentValue = 16);
                popupIndex = getUnsignedByte(levelLayouts[layoutIndex], 2);
                collectibleCount = 0;
                timeLeft = 0;
                lives = getUnsignedByte(startPoints[layoutIndex], 0);
                // startPoints[layoutIndex] layout: byte 0 holds n, then n kinds, then n x cells, then
                // n y cells. y is relative to byte 2 of levelLayouts[layoutIndex]. Cells are 16 wide.
                for (loopIndex = 0; loopIndex < lives; loopIndex++) {
                    bonusTimer = getUnsignedByte(startPoints[layoutIndex], 1 + loopIndex);
                    switch (bonusTimer) {
                        case 0:
                            posX[0] = getUnsignedByte(startPoints[layoutIndex], 1 + lives + loopIndex) * scratchValue + halfWidth[0];
                            posY[0] = (getUnsignedByte(startPoints[layoutIndex], 1 + lives * 2 + loopIndex) - popupIndex) * currentValue;
                            break;

                        case 4:
                            if (levelId == 6) {
                                // Boss slots are only filled for levelId 6, centred in their
                                // cell at +8.
                                collectibleX[collectibleCount] = getUnsignedByte(startPoints[layoutIndex], 1 + lives + loopIndex) * scratchValue + (scratchValue >> 1);
                                collectibleY[collectibleCount] = (getUnsignedByte(startPoints[layoutIndex], 1 + lives * 2 + loopIndex) - popupIndex) * currentValue;
                                collectibleTimer[collectibleCount] = randomInRange(0, 20);
                                collectibleCount++;
                            }
                            break;
                    }
                }

                for (loopIndex = 1; loopIndex < unitCount; loopIndex++) {
                    if (unitType[loopIndex] == 0) {
                        // spawnPoints layout: byte 0 holds m, then m x cells, then m y cells. Every
                        // unit of type 0 other than the player gets a random entry, one row lower
                        // than startPoints would place it.
                        lives = getUnsignedByte(spawnPoints[layoutIndex], 0);
                        level = randomInRange(0, lives);
                        posX[loopIndex] = getUnsignedByte(spawnPoints[layoutIndex], 1 + level) * 16;
                        posY[loopIndex] = (getUnsignedByte(spawnPoints[layoutIndex], 1 + lives + level) - getUnsignedByte(levelLayouts[layoutIndex], 2) + 1) * 16;
                        setUnitState(loopIndex, 23);
                        moveMode[loopIndex] = 2;
                    }
                }

                cameraMaxY = levelHeight;
                break;
        }
        switch (levelId) {
            case 4:
                setSpriteFrame(1, 3);
                setSpriteFrame(2, 3);
                for (loopIndex = 1; loopIndex < unitCount; loopIndex++) {
                    objLife[loopIndex] &= 0xf000;
                    if (loopIndex <= 2) {
                        objLife[loopIndex] |= 2;
                    } else {
                        objLife[loopIndex] |= 4;
                    }
                    if (loopIndex >= 3) {
                        setSpriteFrame(loopIndex, randomInRange(1, 4));
                    }
                    objY[loopIndex] = 1;
                }

                break;

            case 6:
                // Activates one of the boss slots filled above. Then collectibleCount is grown by the
                // non-player units.
                collectibleState[randomInRange(0, collectibleCount)] = 1;
                collectibleCount += unitCount - 1;
                descriptionSeen[35] = 1;
                break;

            case 10:
                // Replaces unitCount with 11 plus row 4, overriding the value set in initLevel.
                unitCount = 11 + getUnsignedByte(mapTable[0], 48 + levelId);
                setUnitSlot(11, 5, randomInRange(posX[1], posX[10]), randomInRange(-cameraMaxY - 100, -cameraMaxY));
                for (loopIndex = 12; loopIndex < unitCount; loopIndex++) {
                    unitType[loopIndex] = 7;
                }

                break;

            case 11:
                objY[0] = 100;
                for (loopIndex = 1; loopIndex < opponentCount.value + 1; loopIndex++) {
                    objLife[loopIndex] |= 4;
                    setSpriteFrame(loopIndex, 4);
                    objY[loopIndex] = 100;
                    // Adds 5% per step of unitStats bits 8..11. For example, a nibble of 4 gives 120.
                    objY[loopIndex] += (5 * ((unitStats[loopIndex] >> 8) & 0xf) * objY[loopIndex]) / 100;
                }
                runScore = 150;

                break;
        }

        // Level 7 keeps its camera anchor cameraX at 0. Every other level centres it on the player.
        if (levelType != 7) {
            cameraX = posX[0] - screenCenterX;
        }
        applyOpScalar(unitStats, 0, 16, 0);
        for (loopIndex = 0; loopIndex < unitCount; loopIndex++) {
            prevX[loopIndex] = posX[loopIndex];
            prevY[loopIndex] = posY[loopIndex];
            if (levelType == 10 || loopIndex == 0) {
                // Only the player, and in level 10 companions up to opponentCount.value, get attributes.
                // Unit 0 uses itemStates[5], and unit k uses matchEntries[k - 1].
                if (loopIndex < opponentCount.value + 1) {
                    scratchValue = loopIndex == 0 ? itemStates[5] : matchEntries[loopIndex - 1].type;
                    for (lives = 0; lives < 4; lives++) {
                        // Packs four attributeTable bytes of entry scratchValue into nibbles. Byte k lands
                        // at bits 4k..4k+3.
                        unitStats[loopIndex] |= getUnsignedByte(attributeTable, scratchValue * 4 + lives) << lives * 4;
                    }

                    if (loopIndex == 0) {
                        // 5% per step of the nibble in bits 8..11. For example, 300 with a nibble
                        // of 2 gives 300 + 30 = 330. health is resynced to the new value.
                        descriptionSeen[43] += (5 * ((unitStats[loopIndex] >> 8) & 0xf) * descriptionSeen[43]) / 100;
                        health = descriptionSeen[43];
                    }
                }
            }
        }

        for (loopIndex = 0; loopIndex < 4; loopIndex++) {
            itemStates[22 + loopIndex] = randomInRange(0, levelWidth);
            // Four random points across the stage, between half and the full cameraMaxY above it.
            itemStates[26 + loopIndex] = -randomInRange(cameraMaxY / 2, cameraMaxY);
        }

        updateCamera();
        unitFrame[0] = 45;
        for (loopIndex = 1; loopIndex < unitCount; loopIndex++) {
            if (unitType[loopIndex] == 0) {
                unitFrame[loopIndex] = 77;
            }
        }

        updateCounters();
        handleCommand(100);
        if (levelType == 10) {
            // Set after handleCommand(100), so the value handleCommand leaves is replaced for
            // level 10.
            matchCount = 40;
        }
    }

	// Builds the objects of a stage from its layout data.
	private static final void buildStage(int stageIndex) {
		// Each stage row holds n at byte 0, the column count at byte 1 and the row count at byte
		// 2, then five n-byte columns starting at byte 3: kind, x, a second row value, y and
		// height. With n = 2 the kinds sit at bytes 3-4 and the heights at bytes 11-12.
		descriptionSeen[50]++;
		bonusValue = getUnsignedByte(levelLayouts[stageIndex], 0);
		// Cells are 16 units, so a stage of 20 columns and 10 rows gives levelWidth 320 and
		// levelHeight 160.
		currentValue = scratchValue = 16;// 0x10
		levelWidth = scratchValue * getUnsignedByte(levelLayouts[stageIndex], 1);
		popupIndex = getUnsignedByte(levelLayouts[stageIndex], 2);
		levelHeight = currentValue * popupIndex;
		// Types 1 to 3 move descriptionSeen[32] back by 288 and double the vertical camera range.
		if (levelType >= 1 && levelType <= 3) {
			descriptionSeen[32] -= 0x120;
			levelHeight *= 2;
		} else
		if (levelType == 5) {
			// Only type 5 restarts the write position, at descriptionSeen[33]; other types append
			// at whatever boxCount already holds.
			boxCount = descriptionSeen[33];
		}
		for (loopIndex = 0; loopIndex < bonusValue; loopIndex++) {
			bonusTimer = getUnsignedByte(levelLayouts[stageIndex], 3 + loopIndex);
			boxKind[boxCount] = 0;
			if (bonusTimer == 0) {
				boxKind[boxCount] = 1;
			} else
			if (bonusTimer == 2) {
				// A kind-2 entry outside type 1 skips boxCount++, so the next entry reuses the
				// slot and overwrites the 0 written above.
				if (levelType != 1) {
					continue;
				}
				boxKind[boxCount] = 8;
			}
			// timeLeft is a 0/1 flag here: descriptionSeen[32] is added to boxX only for type 5,
			// and to boxY for every other type.
			timeLeft = ((levelType != 5) ? 1 : 0);
			boxX[boxCount] = scratchValue * getUnsignedByte(levelLayouts[stageIndex], 3 + bonusValue + loopIndex) + (descriptionSeen[32] * (1 - timeLeft));
			boxW[boxCount] = scratchValue * getUnsignedByte(levelLayouts[stageIndex], 3 + (bonusValue * 3) + loopIndex);
			boxH[boxCount] = -(currentValue * getUnsignedByte(levelLayouts[stageIndex], 3 + (bonusValue * 4) + loopIndex));
			// Example: second row value 3, height 2 and 10 stage rows give 16 * (3 + 2 - 10) = -80
			// before the offset is added.
			boxY[boxCount] = (currentValue * (getUnsignedByte(levelLayouts[stageIndex], 3 + (bonusValue * 2) + loopIndex) + getUnsignedByte(levelLayouts[stageIndex], 3 + (bonusValue * 4) + loopIndex) - popupIndex)) + (descriptionSeen[32] * timeLeft);
			if (bonusTimer == 2) {
				// boxState is 1 only when randomInRange returns 0, otherwise 2.
				boxState[boxCount] = (randomInRange(0, 3) != 0) ? 2 : 1;
			} else {
				// weighted random pick from the probability table of this kind
				timeLeft = randomInRange(0, 100);
				starCount = 0;
				// This keeps a running sum over the weight row starting at bonusTimer * 10.
				// timeLimit stops at the first index whose running sum exceeds the roll, and never goes past
				// 23. Weights 30 and 50 with a roll of 45 give sums 30 and 80, so the loop stops
				// at index 1.
				for (timeLimit = -1; timeLeft >= starCount && timeLimit < 23; // 0x17
				starCount += getUnsignedByte(mapTable[48], bonusTimer * 10 + ++timeLimit));
				// Pick 9 makes no object and, like the kind-2 skip, leaves the slot for the next
				// entry.
				if (timeLimit == 9) {
					continue;
				}
				// Maps the pick index to an object kind; indices not listed, including 0 to 2,
				// become kind 1.
				switch (timeLimit) {
					case 3: // '\003'
						timeLeft = 6;
						break;

					case 4: // '\004'
						timeLeft = 5;
						break;

					case 5: // '\005'
						timeLeft = 3;
						break;

					case 6: // '\006'
						timeLeft = 2;
						break;

					case 7: // '\007'
						timeLeft = 7;
						break;

					case 8: // '\b'
						timeLeft = 0;
						break;

					default:
						timeLeft = 1;
						break;
				}
				boxKind[boxCount] = timeLeft;
			}
			// For kind 3 the negative height moves 7 toward zero and boxY moves back by 7.
			if (boxKind[boxCount] == 3) {
				boxH[boxCount] = boxH[boxCount] + 7;
				boxY[boxCount] = boxY[boxCount] - 7;
			}
			boxCount++;
		}
		if (levelType == 1 || levelType == 2) {
			for (loopIndex = 1; loopIndex < unitCount; loopIndex++) {
				// units of type 0 or 6 outside the visible range switch to type 7
				if ((unitType[loopIndex] == 0 || unitType[loopIndex] == 6) && ((originY + posY[loopIndex]) < 0 || (originY + posY[loopIndex]) > screenHeight + (halfHeight[loopIndex] << 1) + 20)) {
					unitType[loopIndex] = 7;
				}
			}
			// Runs unitCount - 2 times. The upper bound passed in is descriptionSeen[34] as it stood
			// before the new box count is stored below.
			for (loopIndex = 1; loopIndex < unitCount - 1; loopIndex++) {
				setUnitSlot(-1, (randomInRange(0, 100) >= 40) ? -2 : 0, -1, randomInRange(descriptionSeen[33], descriptionSeen[34]));
			}
		}
		// From here on, descriptionSeen[33] to descriptionSeen[34] is the range that later random
		// picks draw from.
		descriptionSeen[34] = boxCount;
		scrollDistance = 0;
		// For every type but 5, slots 0 and 1 become the left and right walls and overwrite
		// whatever the loop stored there. Each wall reaches 256 units past levelHeight.
		if (levelType != 5) {
			boxKind[0] = 1;
			boxX[0] = -75;
			boxY[0] = 127;
			boxW[0] = scratchValue + 75;
			boxH[0] = -levelHeight - 256;
			boxKind[1] = 1;
			boxX[1] = levelWidth - scratchValue;
			boxY[1] = 127;
			boxW[1] = scratchValue + 75;
			boxH[1] = -levelHeight - 256;
		} else {
			descriptionSeen[70] = randomInRange(descriptionSeen[33], descriptionSeen[34]);
			// buildEnemyObjects reads layoutIndex, so it has to be set before the call.
			layoutIndex = stageIndex;
			buildEnemyObjects();
		}
	}

	/**
	 * Appends the type-4 entries of startPoints[layoutIndex] to the boss arrays, starting at
	 * descriptionSeen[80], and stores the new end in descriptionSeen[81]. The layout is m at byte
	 * 0, then the kind, x and row columns read from 1, 1 + m and 1 + 2m. It uses scratchValue, currentValue and
	 * popupIndex as buildStage leaves them, so buildStage must run first.
	 */
	private static final void buildEnemyObjects() {
		collectibleCount = descriptionSeen[80];
		lives = getUnsignedByte(startPoints[layoutIndex], 0);
		// The loop runs m + 1 times, for i from 0 through m.
		for (loopIndex = 0; loopIndex <= lives; loopIndex++) {
			if (getUnsignedByte(startPoints[layoutIndex], 1 + loopIndex) == 4) {
				// x is centred in its cell: column 4 gives 16 * 4 + 8 = 72, plus
				// descriptionSeen[32].
				collectibleX[collectibleCount] = scratchValue * getUnsignedByte(startPoints[layoutIndex], 1 + lives + loopIndex) + (scratchValue >> 1) + descriptionSeen[32];
				collectibleY[collectibleCount] = currentValue * (getUnsignedByte(startPoints[layoutIndex], 1 + (lives * 2) + loopIndex) - popupIndex);
				// Each object gets its own random starting timer.
				collectibleTimer[collectibleCount] = randomInRange(0, 20);
				collectibleState[collectibleCount] = 1;
				collectibleCount++;
			}
		}

		descriptionSeen[81] = collectibleCount;
	}

	/**
	 * loadImages takes no stream argument and reads imageStream, so the field must be set
	 * before the call and closed only after it. The file name is built from both numbers, for
	 * example MaskData_32_5.dat.
	 */
	private final void loadMaskData(int group, int part) {
		imageStream = getClass().getResourceAsStream("/MaskData_" + group + "_" + part + ".dat");
		loadImages(204, group, part, 0);
		try {
			// If the resource is missing, imageStream is null and close throws a
			// NullPointerException, which the catch swallows. Every loader below follows this
			// pattern.
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	/**
	 * Together these fill bank 204 entries 0-31 and 32-36, the same 37 entries that unloadGame
	 * and unloadInfo clear.
	 */
	private final void loadMaskSets() {
		loadMaskData(0, 32);
		loadMaskData(32, 5);
	}

	private final void loadAllData() {
		imageStream = getClass().getResourceAsStream("/All.dat");
		loadImages(164, 0, 20, 0);
		loadImages(164, 30, 10, 0);
		loadImages(79, 9, 4, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadNpcData() {
		imageStream = getClass().getResourceAsStream("/NPC.dat");
		loadImages(241, 0, 45, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadNpcAssets() {
		clearImages(341, 0, 80);
		clearImages(341, 0, 80);
		loadNpcData();
	}

	private final void loadGameIntro() {
		imageStream = getClass().getResourceAsStream("/GameIntro.dat");
		loadImages(79, 14, 4, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadTitle() {
		imageStream = getClass().getResourceAsStream("/Title.dat");
		loadImages(79, 71, 10, 0);
		loadImages(79, 18, 6, 0);
		loadImages(79, 1, 2, 0);
		loadImages(292, 2, 1, 0);
		loadImages(79, 25, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	/**
	 * Clears exactly the ranges loadTitle loads, so the two lists have to change together.
	 */
	private static final void unloadTitle() {
		clearImages(79, 71, 10);
		clearImages(79, 18, 6);
		clearImages(79, 1, 2);
		clearImages(292, 2, 1);
		clearImages(79, 25, 1);
	}

	private final void loadMainMenu() {
		imageStream = getClass().getResourceAsStream("/MainMenu.dat");
		loadImages(286, 0, 6, 0);
		loadImageSet(286, 0, 6, 0, colorsBackground, 0);
		loadImages(79, 0, 3, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	/**
	 * Mirrors loadMainMenu, including the image set loaded into colorsBackground at offset 0.
	 */
	private static final void unloadMainMenu() {
		clearImages(286, 0, 6);
		clearImageSet(0, 6, 0);
		clearImages(79, 0, 3);
	}

	private final void loadMenuRank() {
		imageStream = getClass().getResourceAsStream("/MenuRank.dat");
		loadImages(79, 65, 2, 0);
		// The last argument is an offset that goes up by 85 or 79 per set. unloadMenuRank
		// releases each set with the same offset, so the two lists have to stay paired.
		loadImageSet(79, 65, 1, 0, colorsLevel, 6);
		loadImageSet(79, 66, 1, 0, colorsStar, 91);
		loadImageSet(0, 39, 1, 0, shakeSteps, 176);
		loadImageSet(0, 40, 1, 0, flashSteps, 255);
		loadImageSet(0, 41, 1, 0, dropSteps, 334);
		loadImageSet(0, 42, 1, 0, riseSteps, 413);
		loadImageSet(0, 38, 1, 0, colorsCombo, 492);
		loadImageSet(0, 43, 1, 0, swingSteps, 571);
		loadImageSet(0, 39, 1, 0, waveSteps, 650);
		loadImageSet(0, 40, 1, 0, spinSteps, 729);
		loadImageSet(0, 41, 1, 0, growSteps, 808);
		loadImageSet(0, 42, 1, 0, shrinkSteps, 887);
		loadImageSet(0, 38, 1, 0, colorsFrame, 966);
		loadImageSet(0, 43, 1, 0, glowSteps, 1045);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	/**
	 * Offsets here must match the ones used in loadMenuRank.
	 */
	private static final void unloadMenuRank() {
		clearImages(79, 65, 1);
		clearImages(79, 66, 1);
		clearImageSet(65, 1, 6);
		clearImageSet(66, 1, 91);
		clearImageSet(39, 1, 176);
		clearImageSet(40, 1, 255);
		clearImageSet(41, 1, 334);
		clearImageSet(42, 1, 413);
		clearImageSet(38, 1, 492);
		clearImageSet(43, 1, 571);
		clearImageSet(39, 1, 650);
		clearImageSet(40, 1, 729);
		clearImageSet(41, 1, 808);
		clearImageSet(42, 1, 887);
		clearImageSet(38, 1, 966);
		clearImageSet(43, 1, 1045);
	}

	/**
	 * Clears game images before the menu sets load. The setScrollOffset values step up to 100 as
	 * each group finishes.
	 */
	private final void loadMenuAssets() {
		unloadGame();
		setScrollOffset(33);
		loadMainMenu();
		setScrollOffset(66);
		loadMenu();
		setScrollOffset(100);
		loadCommandYN();
	}

	private final void loadMenu() {
		imageStream = getClass().getResourceAsStream("/Menu.dat");
		loadImages(79, 26, 4, 0);
		loadImages(79, 62, 1, 0);
		loadImageSet(79, 62, 1, 0, fadeSteps, 1124);
		loadImageSet(79, 25, 1, 0, colorsTime, 1209);
		loadImages(79, 60, 2, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private static final void unloadMenu() {
		unloadMainMenu();
		unloadMenuRank();
		clearImages(79, 26, 4);
		clearImages(79, 29, 1);
		clearImages(79, 29, 1);
		clearImages(79, 62, 1);
		clearImageSet(62, 1, 1124);
		clearImageSet(25, 1, 1209);
		clearImages(79, 60, 1);
		clearImages(79, 61, 1);
		unloadCommandYN();
	}

	private final void loadAbout() {
		imageStream = getClass().getResourceAsStream("/About.dat");
		loadImages(292, 3, 5, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private static final void unloadAbout() {
		clearImages(292, 3, 5);
	}

	private final void loadGameOverScreen() {
		setScrollOffset(33);
		loadGameOverCommon();
		setScrollOffset(66);
		// descriptionSeen[16] == 1 takes the win path, which also loads InfoData2.
		if (descriptionSeen[16] == 1) {
			loadInfoData2();
			loadGameOverWin();
		} else {
			loadGameOverLose();
		}
		setScrollOffset(100);
		loadUnitsByMode();
	}

	private final void loadGameOverCommon() {
		imageStream = getClass().getResourceAsStream("/GameOver_Common.dat");
		loadImages(79, 49, 3, 0);
		loadImages(79, 67, 1, 0);
		loadImages(79, 62, 1, 0);
		loadImageSet(79, 62, 1, 0, fadeSteps, 1124);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadGameOverWin() {
		imageStream = getClass().getResourceAsStream("/GameOver_Win.dat");
		loadImages(79, 53, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadGameOverLose() {
		imageStream = getClass().getResourceAsStream("/GameOver_Lose.dat");
		loadImages(0, 0, 2, 0);
		loadImages(79, 52, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private static final void unloadGameOver() {
		clearImages(79, 49, 1);
		clearImages(79, 50, 2);
		clearImages(79, 67, 1);
		clearImages(79, 45, 4);
		clearImages(79, 45, 4);
		clearImages(79, 53, 1);
		clearImages(0, 61, 4);
		clearImages(0, 0, 2);
		clearImages(79, 52, 1);
		unloadUnitCommon();
	}

	/**
	 * Picks the unit graphic for levelId; 0 and values above 11 load none.
	 */
	private final void loadUnitsByMode() {
		switch (levelId) {
			case 1: // '\001'
			case 9: // '\t'
				loadUnitPiece();
				return;

			case 10: // '\n'
			case 11: // '\013'
			case 2: // '\002'
				loadUnitTime();
				return;

			case 8: // '\b'
			case 3: // '\003'
				loadUnitFeet();
				return;

			case 4: // '\004'
			case 7: // '\007'
				loadUnitPerson();
				return;

			case 5: // '\005'
				loadUnitMeter();
				return;

			case 6: // '\006'
				loadUnitStar();
				return;
		}
	}

	private static final void unloadUnitCommon() {
		clearImages(0, 42, 1);
		clearImages(0, 37, 2);
		clearImages(0, 40, 1);
		clearImages(0, 39, 1);
		clearImages(0, 41, 1);
		clearImages(0, 43, 1);
	}

	private final void loadUnitPiece() {
		imageStream = getClass().getResourceAsStream("/Unit_Piece.dat");
		loadImages(0, 42, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadUnitTime() {
		imageStream = getClass().getResourceAsStream("/Unit_Time.dat");
		loadImages(0, 37, 2, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadUnitMeter() {
		imageStream = getClass().getResourceAsStream("/Unit_Meter.dat");
		loadImages(0, 40, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadUnitFeet() {
		imageStream = getClass().getResourceAsStream("/Unit_Feet.dat");
		loadImages(0, 43, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadUnitPerson() {
		imageStream = getClass().getResourceAsStream("/Unit_Person.dat");
		loadImages(0, 39, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadUnitStar() {
		imageStream = getClass().getResourceAsStream("/Unit_Star.dat");
		loadImages(0, 41, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadInfoData1() {
		imageStream = getClass().getResourceAsStream("/InfoData1.dat");
		loadImages(79, 30, 14, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadInfoData2() {
		imageStream = getClass().getResourceAsStream("/InfoData2.dat");
		loadImages(79, 45, 4, 0);
		loadImages(0, 61, 4, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadInfoData3() {
		imageStream = getClass().getResourceAsStream("/InfoData3.dat");
		loadImages(0, 20, 3, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadInfo() {
		imageStream = getClass().getResourceAsStream("/Info.dat");
		loadImages(341, 45, 2, 0);
		loadImages(79, 44, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private static final void unloadInfo() {
		clearImages(204, 0, 37);
		clearImages(341, 45, 2);
		clearImages(79, 44, 5);
		clearImages(79, 45, 4);
		clearImages(241, 0, 45);
		clearImages(79, 30, 14);
		clearImages(0, 61, 4);
		clearImages(0, 20, 2);
		clearImages(0, 20, 2);
		clearImages(0, 22, 1);
	}

	private final void loadTransEffect() {
		imageStream = getClass().getResourceAsStream("/GameTransEffect.dat");
		loadImages(0, 5, 3, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private static final void unloadTransEffect() {
		clearImages(0, 5, 3);
		clearImages(0, 5, 2);
	}

	private final void loadLogo() {
		imageStream = getClass().getResourceAsStream("/Logo.dat");
		loadImages(292, 0, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private static final void unloadLogo() {
		clearImages(292, 0, 1);
	}

	/**
	 * Clears the game and menu image ranges first, then loads the sets for the stage.
	 */
	private final void loadGameStage() {

		unloadGame();
		unloadMenu();
		clearImages(79, 14, 4);
		setScrollOffset(20);
		// Type 0 skips the stage tiles, level sprites, transition effect and unit graphic.
		if (levelId > 0) {
			loadStage0_OverData();
			loadStageCommonData();
			loadTransEffect();
			loadUnitsByMode();
		}
		setScrollOffset(40);
		loadMaskSets();
		setScrollOffset(60);
		loadCommonData();
		setScrollOffset(80);
		loadGameCommon();
		setScrollOffset(100);
		// Each type adds its own sets after the common data; values above 11 add nothing.
		switch (levelId) {
			case 0: // '\0'
				loadNpcData();
				loadInfoData1();
				loadInfoData3();
				loadStage0Data();
				return;

			case 2: // '\002'
				loadStage2Data();
				loadPulleyBlock();
				return;

			case 1: // '\001'
				loadInfoData3();
				loadStage1bData();
				loadCommandYN();
				return;

			case 3: // '\003'
				loadNumberData();
				loadEffectData();
				loadStage3Data();
				loadPulleyBlock();
				loadReverseBlock();
				loadJumpBlock();
				loadThornBlock();
				return;

			case 4: // '\004'
				loadStage4Data();
				return;

			case 7: // '\007'
				loadStage7Data();
				return;

			case 6: // '\006'
				loadStage1Data();
				loadStage6Data();
				return;

			case 5: // '\005'
				loadStage1Data();
				loadStage5Data();
				loadPulleyBlock();
				loadReverseBlock();
				loadJumpBlock();
				loadThornBlock();
				return;

			case 8: // '\b'
				loadEffectData();
				loadStage8Data();
				loadPulleyBlock();
				loadReverseBlock();
				loadJumpBlock();
				loadThornBlock();
				return;

			case 9: // '\t'
				loadNumberData();
				loadEffectData();
				loadStage9Data();
				loadPulleyBlock();
				return;

			case 10: // '\n'
				loadEffectData();
				loadStage10Data();
				return;

			case 11: // '\013'
				loadStage11Data();
				return;
		}
	}

	/**
	 * Both image sets are read from range 79/3, placed at offsets 1294 and 1379.
	 */
	private final void loadPalette() {
		imageStream = getClass().getResourceAsStream("/pal.dat");
		loadImages(79, 3, 1, 0);
		loadImageSet(79, 3, 1, 0, cursorColors, 1294);
		loadImageSet(79, 3, 1, 0, pulseSteps, 1379);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadCommandYN() {
		imageStream = getClass().getResourceAsStream("/CommandYN.dat");
		loadImages(79, 63, 2, 0);
		loadImageSet(79, 63, 1, 0, yesButtonColors, 1464);
		loadImageSet(79, 64, 1, 0, noButtonColors, 1549);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private static final void unloadCommandYN() {
		clearImages(79, 63, 2);
		clearImageSet(63, 1, 1464);
		clearImageSet(64, 1, 1549);
	}

	/**
	 * Clears every range the game-stage loaders can fill. Some ranges are listed twice, and
	 * clearing does not depend on which stage type was loaded.
	 */
	private static final void unloadGame() {
		unloadGameOver();
		unloadTransEffect();
		clearImages(341, 0, 80);
		clearImages(341, 0, 80);
		clearImages(329, 0, 2);
		clearImages(204, 0, 37);
		clearImages(204, 0, 37);
		clearImages(300, 0, 4);
		clearImages(300, 5, 2);
		clearImages(300, 8, 5);
		clearImages(300, 14, 9);
		clearImages(300, 16, 7);
		clearImages(300, 0, 4);
		clearImages(300, 5, 2);
		clearImages(300, 23, 4);
		clearImages(300, 27, 2);
		clearImages(0, 36, 8);
		clearImages(79, 29, 1);
		clearImages(79, 29, 1);
		clearImages(79, 27, 1);
		clearImages(0, 27, 1);
		clearImages(79, 59, 1);
		clearImages(79, 59, 1);
		clearImages(241, 0, 45);
		clearImages(79, 30, 14);
		clearImages(331, 0, 10);
		clearImages(0, 65, 2);
		clearImages(0, 65, 2);
		clearImages(0, 48, 4);
		clearImageSet(48, 4, 2120);
		clearImageSet(48, 4, 2199);
		clearImageSet(43, 1, 1956);
		clearImageSet(23, 4, 1634);
		clearImageSet(23, 4, 1713);
		clearImageSet(23, 4, 1634);
		clearImageSet(23, 4, 1713);
		clearImages(0, 67, 1);
		clearImageSet(25, 1, 1792);
		clearImageSet(25, 1, 2035);
		clearImageSet(25, 1, 2278);
		clearImageSet(25, 1, 2363);
		clearImageSet(25, 1, 2448);
		clearImageSet(25, 1, 2533);
		clearImageSet(25, 1, 2618);
		clearImages(0, 20, 2);
		clearImages(0, 20, 2);
		clearImages(0, 22, 1);
		clearImages(0, 52, 1);
		clearImages(79, 49, 1);
		clearImages(0, 36, 8);
		clearImages(0, 2, 2);
		clearImages(0, 71, 2);
		clearImageSet(71, 1, 1877);
		clearImages(0, 8, 11);
		clearImages(0, 10, 2);
		clearImages(0, 15, 1);
		clearImages(0, 17, 2);
		clearImages(0, 28, 5);
		clearImages(0, 28, 5);
		clearImages(0, 33, 3);
		clearImages(0, 33, 3);
		clearImages(0, 44, 4);
		clearImages(0, 44, 4);
		clearImages(0, 53, 7);
		clearImages(0, 68, 3);
		clearImages(0, 73, 5);
		clearImages(0, 10, 2);
		clearImages(0, 10, 2);
		clearImages(0, 12, 2);
		clearImages(0, 14, 1);
		clearImages(79, 62, 1);
		clearImageSet(62, 1, 1124);
		clearImages(0, 15, 4);
		unloadCommandYN();
	}

	/**
	 * Bank 341 is filled in five ranges that leave entries 34, 60, 64 and 71 out. unloadGame
	 * still clears all 80.
	 */
	private final void loadCommonData() {
		imageStream = getClass().getResourceAsStream("/CommonData.dat");
		loadImages(341, 0, 34, 0);
		loadImages(341, 35, 25, 0);
		loadImages(341, 61, 3, 0);
		loadImages(341, 65, 6, 0);
		loadImages(341, 72, 8, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private final void loadGameCommon() {
		imageStream = getClass().getResourceAsStream("/GameCommon.dat");
		loadImages(0, 44, 4, 0);
		loadImages(0, 36, 1, 0);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

    private final void loadStage0Data() {
        // Each loader opens its file into the shared static imageStream, makes its load calls,
        // then closes the stream and clears the field. If the stream is null, close throws a
        // NullPointerException, which the empty catch swallows.
        imageStream = getClass().getResourceAsStream("/GameStage_0.dat");
        loadImages(0, 52, 1, 0);
        loadImages(79, 49, 1, 0);
        loadImages(0, 37, 7, 0);
        loadImages(79, 29, 1, 0);
        loadImages(79, 27, 1, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage0_OverData() {
        imageStream = getClass().getResourceAsStream("/GameStage0_Over.dat");
        loadImages(329, 0, 2, 0);
        loadImages(300, 0, 2, 0);
        loadImages(300, 4, 3, 0);
        loadImages(300, 8, 5, 0);
        loadImages(300, 14, 9, 0);
        loadImages(0, 8, 2, 0);
        loadImages(0, 33, 3, 0);
        loadImages(0, 15, 2, 0);
        loadImages(0, 17, 2, 0);
        loadImages(0, 68, 3, 0);
        loadImages(0, 73, 5, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage1Data() {
        imageStream = getClass().getResourceAsStream("/GameStage1_NotOver.dat");
        loadImages(0, 15, 4, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage2Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_2.dat");
        loadImageSet(79, 25, 1, 0, stage2TileColors, 1792);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage3Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_3.dat");
        loadImages(0, 71, 2, 0);
        loadImageSet(0, 71, 1, 0, markerColors, 1877);
        loadImages(0, 67, 1, 0);
        // drawStageScene's scale label passes the same 43 and 1956 to drawImageSet.
        loadImageSet(0, 43, 1, 0, zoomSteps, 1956);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage4Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_4.dat");
        loadImageSet(79, 25, 1, 0, stage4TileColors, 2035);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage5Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_5.dat");
        loadImageSet(79, 25, 1, 0, stage5TileColors, 2278);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage6Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_6.dat");
        loadImageSet(79, 25, 1, 0, stage6TileColors, 2363);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage7Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_7.dat");
        loadImageSet(79, 25, 1, 0, stage7TileColors, 2448);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage8Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_8.dat");
        loadImages(0, 71, 2, 0);
        // This uses the same markerColors table and 1877 argument as loadStage3Data; stages 3, 8,
        // 10 and 11 all pass them.
        loadImageSet(0, 71, 1, 0, markerColors, 1877);
        loadImages(0, 67, 1, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage9Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_9.dat");
        loadImages(0, 72, 1, 0);
        loadImages(0, 4, 1, 0);
        loadImages(0, 67, 1, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage10Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_10.dat");
        loadImages(0, 71, 2, 0);
        loadImageSet(0, 71, 1, 0, markerColors, 1877);
        loadImages(300, 27, 2, 0);
        loadImageSet(79, 25, 1, 0, stage10TileColors, 2533);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage11Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_11.dat");
        loadImageSet(0, 71, 1, 0, markerColors, 1877);
        loadImageSet(79, 25, 1, 0, stage11TileColors, 2618);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStageCommonData() {
        imageStream = getClass().getResourceAsStream("/GameStageCommon0.dat");
        loadImages(0, 65, 2, 0);
        loadImages(0, 48, 4, 0);
        loadImageSet(0, 48, 4, 0, bounceSteps, 2120);
        loadImageSet(0, 48, 4, 0, slideSteps, 2199);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage1bData() {
        imageStream = getClass().getResourceAsStream("/GameStage_1.dat");
        loadImages(79, 59, 1, 0);
        loadImages(0, 27, 1, 0);
        loadImageSet(0, 23, 4, 0, pendingInputColors, 1634);
        loadImageSet(0, 23, 4, 0, doneInputColors, 1713);
        loadImages(79, 27, 1, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadPulleyBlock() {
        imageStream = getClass().getResourceAsStream("/Game_SpecialBlock_Pulley.dat");
        loadImages(0, 10, 2, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadReverseBlock() {
        imageStream = getClass().getResourceAsStream("/Game_SpecialBlock_Reverse.dat");
        loadImages(0, 28, 5, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadJumpBlock() {
        imageStream = getClass().getResourceAsStream("/Game_SpecialBlock_Jump.dat");
        loadImages(0, 12, 2, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadThornBlock() {
        imageStream = getClass().getResourceAsStream("/Game_SpecialBlock_Thorn.dat");
        loadImages(0, 14, 1, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadNumberData() {
        imageStream = getClass().getResourceAsStream("/JavaNum.dat");
        loadImages(331, 0, 10, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadEffectData() {
        imageStream = getClass().getResourceAsStream("/GameEffect.dat");
        loadImages(0, 2, 2, 0);
        loadImages(300, 23, 1, 0);
        loadImages(300, 25, 2, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadDressingData() {
        imageStream = getClass().getResourceAsStream("/DressingRoom.dat");
        loadImages(0, 53, 7, 0);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadDressingFrame() {
        // This clears the same 0, 53, 7 range that loadDressingData loads, before loadMaskSets
        // runs.
        clearImages(0, 53, 7);
        loadMaskSets();
    }

    private static final void drawPlayFrame() {
        // This runs before any drawing, so every draw step below sees its result.
        updateCamera();
        drawStageScene();
        if (levelId == 0) {
            drawSummary();
        }
        // World and HUD are drawn after the scene so they cover it. The summary is drawn only when
        // levelId is 0.
        drawWorld();
        drawHud();
    }

    private static final void drawBackground() {
        fillScreen(descriptionSeen[38]);
    }

    private static final void drawStageScene() {
        drawBackground();
        setTextColor(3);
        // This screen offset is added to every box coordinate below.
        originX = -cameraX - shakeX;
        originY = cameraY + shakeY;
        if (levelType == 1 && settings.speed < 9) {
            loopIndex = 0;
            while (loopIndex < boxCount) {
                if (boxKind[loopIndex] == 8 && boxState[loopIndex] != 0) {
                    setTextColor(descriptionSeen[39]);
                    if (boxState[loopIndex] == 1) {
                        // The panel is 33 by 46. The inner rectangle is inset 3 px on each side (3
                        // to 30 across, -43 to -3 down), with a cross of marks inside.
                        fillRectCorners(originX + boxX[loopIndex], originY + boxY[loopIndex] - 46, originX + boxX[loopIndex] + 33, originY + boxY[loopIndex]);
                        setTextColor(descriptionSeen[38]);
                        drawRectOutline(originX + boxX[loopIndex] + 3, originY + boxY[loopIndex] - 43, originX + boxX[loopIndex] + 30, originY + boxY[loopIndex] - 3);
                        drawHLine(originX + boxX[loopIndex] + 4, originX + boxX[loopIndex] + 28, originY + boxY[loopIndex] - 30);
                        drawVLine(originX + boxX[loopIndex] + 16, originY + boxY[loopIndex] - 42, originY + boxY[loopIndex] - 4);
                    } else if (boxState[loopIndex] == 2) {
                        fillRectCorners(originX + boxX[loopIndex] + 12, originY + boxY[loopIndex] - 24, originX + boxX[loopIndex] + 24, originY + boxY[loopIndex] - 16);
                        fillRectCorners(originX + boxX[loopIndex], originY + boxY[loopIndex] - 16, originX + boxX[loopIndex] + 13, originY + boxY[loopIndex] - 7);
                        fillRectCorners(originX + boxX[loopIndex] + 46, originY + boxY[loopIndex] - 7, originX + boxX[loopIndex] + 55, originY + boxY[loopIndex] - 1);
                    }
                }
                loopIndex++;
            }
            // Vertical scale: small ticks, a wider tick every 7th step and a numbered label at step 28
            loopIndex = -itemStates[30] + shakeY;
            // This is the centre x of the scale: the origin plus half of levelWidth.
            bonusValue = originX + (levelWidth >> 1);
            timeLeft = 0;
            setTextColor(descriptionSeen[39]);
            while (loopIndex < screenHeight) {
                lives = 2;
                // Each pass of this loop covers 301 px. It starts at 2 and adds 5 per small tick,
                // 8 per seventh step and 16 for the label at step 28, which wins over the
                // multiple-of-7 rule. It stops at step 54, when the sum passes 300, and loopIndex
                // then advances by that total.
                for (timeLimit = 1; lives < 300; timeLimit++) {
                    if (timeLimit == 28) {
                        // The label rounds runScore down to a multiple of 5 and adds 5 for each
                        // block already drawn. With runScore 23, the third block (timeLeft 2)
                        // reads 30.
                        scratchValue = runScore / 5 * 5 + timeLeft * 5;
                        scratchText = intToString(scratchText, scratchValue);
                        // This is the half-width of the label backing. Two characters give
                        // (2*9+10)>>1 = 14, so the panel spans from centre-24 to centre+21.
                        currentValue = strlen(scratchText) * 9 + 10 >> 1;
                        starCount = bonusValue + currentValue - 10;
                        fillRoundRectCorners(bonusValue - currentValue - 10, loopIndex + lives, bonusValue + currentValue + 7, loopIndex + lives + 12, 2);
                        drawTimeText(scratchValue, starCount, loopIndex + lives, 13);
                        drawImageSet(starCount, loopIndex + lives + 10 - 5 + 8, 43, 1956, 43);
                        lives += 16;
                    } else if (timeLimit % 7 == 0) {
                        fillRectCorners(bonusValue - 6, loopIndex + lives, bonusValue + 6, loopIndex + lives + 3);
                        lives += 8;
                    } else {
                        drawHLine(bonusValue - 3, bonusValue + 3, loopIndex + lives);
                        lives += 5;
                    }
                }
                timeLeft++;
                loopIndex += lives;
            }
        } else if ((levelType == 8 || levelType == 12) && settings.speed < 9) {
            loopIndex = itemStates[30] - screenWidth;
            // Both mirror modes of image 138 are drawn at each 33 px step. The loop runs to
            // screenWidth+33 so the last, partly visible tile is also drawn.
            while (loopIndex < screenWidth + 33) {
                lives = 0;
                while (lives < 2) {
                    drawImageMirrored(loopIndex, originY + (boxY[0] + boxH[0] - 20), 138, lives);
                    lives++;
                }
                loopIndex += 33;
            }
        } else {
            scratchValue = screenHeight * 5 / 6 + cameraY / maxInt(1, cameraMaxY / 60);
            applyOpScalar(rowBuffer, 0, 5, 0);
            lives = 0;
            loopIndex = levelType == 5 ? -itemStates[30] : originX / 10;
            if (settings.speed < 9) {
                loopIndex = 0;
                while (loopIndex < 4) {
                    // Four special tiles are placed at x offsets itemStates[22..25] and y offsets
                    // itemStates[26..29].
                    drawSpecialTile(0, 25, originX + itemStates[22 + loopIndex], originY + itemStates[26 + loopIndex]);
                    loopIndex++;
                }
            }
        }
        setTextColor(3);
        // Pass 0 draws the offset shadow, pass 1 the objects themselves
        if (levelType <= 8 || levelType == 10 || levelType == 12) {
            // Stage 8 and later start at pass 1, so no shadows are drawn there.
            level = settings.speed < 8 ? 0 : 1;
        }
        while (level < 2) {
            loopIndex = 0;
            while (loopIndex < boxCount) {
                // Pass 0 shifts every object 7 px right and 6 px down and paints it in
                // descriptionSeen[39] as a shadow; pass 1 uses no offset. popupIndex and bonusTimer
                // are the far corners: left plus the boxW width, and top plus boxH.
                scratchValue = originX + boxX[loopIndex] + 7 * (1 - level);
                currentValue = originY + boxY[loopIndex] + 6 * (1 - level);
                popupIndex = scratchValue + boxW[loopIndex];
                bonusTimer = currentValue + boxH[loopIndex];
                setTextColor(level == 0 ? descriptionSeen[39] : 3);
                // Kind 8 with boxState of 0 takes this branch only on pass 1. On pass 0 it
                // falls through to the L-shaped shadow below, together with kinds 0 and 1.
                if (boxKind[loopIndex] > 4 && (boxKind[loopIndex] != 8 || boxState[loopIndex] != 0 || level != 0)) {
                    if (boxKind[loopIndex] != 6 && boxKind[loopIndex] != 5) {
                        if (boxKind[loopIndex] == 7) {
                            if (boxState[loopIndex] == 0) {
                                setTextColor(level == 0 ? descriptionSeen[39] : 3);
                                fillRectCorners(scratchValue, bonusTimer, popupIndex, currentValue);
                                if (level == 1) {
                                    setTextColor(0);
                                    drawHLine(scratchValue + 1, popupIndex - 1, bonusTimer + 1);
                                }
                            } else {
                                timeLeft = 0;
                                bonusValue = 0;
                                if (boxState[loopIndex] == 5) {
                                    timeLeft = 1;
                                    bonusValue = 1;
                                } else if (boxState[loopIndex] == 1) {
                                    timeLeft = 3;
                                }
                                setTextColor(level == 0 ? descriptionSeen[39] : 3);
                                fillRectCorners(scratchValue + 2, bonusTimer - 2 + bonusValue, popupIndex - 2, currentValue);
                                setTextColor(level == 0 ? descriptionSeen[39] : 0);
                                // For boxState from 1 to 5 this reads bytes 4 down to 0 of
                                // mapTable[28] and uses images 32 down to 28.
                                fillRectCorners(scratchValue + 2, bonusTimer - 1 + timeLeft, popupIndex - 2, currentValue - getUnsignedByte(mapTable[28], 5 - boxState[loopIndex]));
                                if (level == 1) {
                                    drawImage(scratchValue + 2, bonusTimer, 0 + (33 - boxState[loopIndex]));
                                    drawImageMirrored(popupIndex - 2, bonusTimer, 0 + (33 - boxState[loopIndex]), 1);
                                    // Each frame's pass 1 counts boxState down by one. A kind 7
                                    // object therefore steps through its images until the value
                                    // reaches 0, and from then on it is drawn as a solid block.
                                    boxState[loopIndex]--;
                                }
                            }
                        }
                    } else {
                        if (level == 1) {
                            // Pass 1 narrows the strip by 4 px on each side, while the shadow
                            // keeps the full width.
                            scratchValue += 4;
                            popupIndex -= 4;
                            setTextColor(3);
                        } else {
                            setTextColor(descriptionSeen[39]);
                        }
                        fillRectCorners(scratchValue, bonusTimer - 1, popupIndex, currentValue - 2);
                        if (level == 1) {
                            setTextColor(0);
                            drawHLine(scratchValue, popupIndex, bonusTimer);
                            drawHLine(scratchValue, popupIndex, currentValue - 3);
                            // The dash start shifts by 1 px and the end images alternate between
                            // 10 and 11 on odd and even animTick, which animates the strip.
                            lives = scratchValue + 1 * (animTick % 2);
                            while (lives < popupIndex) {
                                drawPixel(lives, bonusTimer, 3);
                                drawPixel(lives - 3, currentValue - 3, 3);
                                lives += 10;
                            }
                            drawImageMirrored(scratchValue + 1, bonusTimer - 1, 0 + (10 + animTick % 2), 1);
                            drawImage(popupIndex, bonusTimer - 1, 0 + (10 + animTick % 2));
                        }
                    }
                } else {
                    baseY = 0;
                    if (level == 1) {
                        if (boxKind[loopIndex] == 3) {
                            baseY = 3;
                            drawHLine(scratchValue, popupIndex, bonusTimer - 7);
                        } else if (boxKind[loopIndex] == 4) {
                            // Drawing itself turns kind 4 into kind 3. A kind 4 object shows as a
                            // plain box for one frame and as kind 3 from the next frame on.
                            boxKind[loopIndex] = 3;
                        } else if (boxKind[loopIndex] == 2) {
                            lives = scratchValue + 1;
                            // Image 14 repeats every 22 px. The last copy is aligned to the right
                            // edge, so it may overlap the one before it.
                            while (lives < popupIndex - 22) {
                                drawImage(lives, bonusTimer, 14);
                                lives += 22;
                            }
                            drawImage(popupIndex - 22, bonusTimer, 14);
                        }
                    }
                    if (level == 0 && (boxKind[loopIndex] == 0 || boxKind[loopIndex] == 1 || boxKind[loopIndex] == 8 && boxState[loopIndex] == 0)) {
                        // This is the L-shaped shadow: a 6 px strip along the bottom edge and a 7
                        // px strip up the right side. baseY is always 0 on pass 0.
                        fillRectCorners(scratchValue, currentValue - 1 - baseY - 6, popupIndex, currentValue - 1);
                        fillRectCorners(popupIndex - 7, bonusTimer - 1 - baseY, popupIndex, currentValue - 1 - baseY - 6);
                    } else if (settings.speed >= 9 && boxH[loopIndex] == -16) {
                        fillRectCorners(scratchValue, bonusTimer - 1 - baseY - (boxH[loopIndex] >> 1), popupIndex, bonusTimer - 1 - baseY);
                    } else {
                        fillRectCorners(scratchValue, currentValue - 1, popupIndex, bonusTimer - 1 - baseY);
                    }
                }
                // objLayer is read one slot ahead of the box index, so entry i+1 belongs to box
                // i. A value of 11 means no label is drawn for that box.
                if (levelType == 4 && level == 1 && objLayer[loopIndex + 1] != 11) {
                    currentValue = originY + boxH[loopIndex] + 36;
                    // When the 36 px label would reach footerY - rowHeight, it is shortened to
                    // 29 px, spanning boxH-2 to boxH+27. The 29 px difference tested below
                    // detects this case.
                    if (currentValue - 5 >= footerY - rowHeight) {
                        currentValue = originY + boxH[loopIndex] + 27;
                        bonusTimer = originY + boxH[loopIndex] - 2;
                    } else {
                        bonusTimer = originY + boxH[loopIndex];
                    }
                    if (objLayer[loopIndex + 1] == 12) {
                        setTextColor(2);
                        fillRoundRectCorners(scratchValue + 4, bonusTimer + 3, popupIndex - 4, currentValue - 5, 2);
                        setColorsAligned(3, 4, 1);
                        drawTextLine(scratchValue + 4 + (popupIndex - 4 - (scratchValue + 4)) / 2, bonusTimer + 4, strings[2]);
                    } else {
                        setTextColor(0);
                        fillRoundRectCorners(scratchValue + 4, bonusTimer + 3, popupIndex - 4, currentValue - 5, 2);
                        bonusValue = popupIndex - 4 - 10;
                        timeLeft = bonusTimer + 3 + 3;
                        // Only the shortened 29 px label gets here. Its digits move up 3 px so
                        // they fit.
                        if (currentValue - bonusTimer == 29) {
                            timeLeft = bonusTimer + 3;
                        }
                        // A byte of 0 means a plain number. Other values pick image 38 + byte, and
                        // 6 draws no icon. Each item is placed left of the previous one, starting
                        // 14 px inside the right edge.
                        timeLimit = getUnsignedByte(mapTable[0], 132 + objLayer[loopIndex + 1] + 1);
                        if (timeLimit == 0) {
                            bonusValue = drawTimeText(descriptionSeen[4 + objLayer[loopIndex + 1]], bonusValue, timeLeft, 19);
                        } else {
                            if (timeLimit != 6) {
                                bonusValue -= getImageWidth(0 + (39 + timeLimit - 1));
                                drawImage(bonusValue, timeLeft + 11 + 5, 0 + (39 + timeLimit - 1));
                            }
                            // A count of zero or less shows image 164 instead of digits.
                            if (descriptionSeen[4 + objLayer[loopIndex + 1]] > 0) {
                                bonusValue = drawTimeText(descriptionSeen[4 + objLayer[loopIndex + 1]], bonusValue, timeLeft, 11);
                            } else {
                                bonusValue -= 16;
                                drawImage(bonusValue, timeLeft, 164);
                            }
                        }
                        drawImage(bonusValue - getImageWidth(52) - 1, timeLeft + 3, 52);
                    }
                }
                loopIndex++;
            }
            level++;
        }
        if (levelType == 7) {
            level = 1;
            // Numbers 1, 2, 3 and so on are drawn every 50 px leftward, starting 50 px inside the
            // right edge of box 0. With origin 0, boxX[0] 0 and width 175 they land at 125, 75 and
            // 25.
            loopIndex = -cameraX - shakeX + boxX[0] + boxW[0] - 50;
            while (loopIndex > boxX[0]) {
                drawTimeText(level++, loopIndex, cameraY + shakeY + boxY[0] + boxH[0] + 1, 24);
                loopIndex -= 50;
            }
        }
        setTextColor(3);
        // A one-pixel frame goes around the whole canvas. It is drawn last so nothing in this
        // method covers it.
        drawRectOutline(0, 0, screenWidth - 1, screenHeight - 1);
    }

	private static final void drawWorld() {
		int part = 0;
		// Screen position is world position plus origin, and the velocity terms add the shake.
		originX = -cameraX - shakeX;
		originY = cameraY + shakeY;

		setTextColorMode(3);
		for(int slot = 0; slot < 15; slot = slot + 1) {
			if (eventTimer[slot] > 0) {
				scratchValue = getUnsignedByte(effectFrames[eventKind[slot]], eventTimer[slot]);
				// getUnsignedByte yields an unsigned 0..255 value, and this folds it back to signed, e.g.
				// 200 becomes -56. Negative entries mean no frame is drawn, and 99 marks a rising
				// number effect.
				if (scratchValue > 127) 
					scratchValue = scratchValue - 256;
				if (eventKind[slot] == 8) {
					currentValue = eventValue[slot] * 2 / 30;
					part = 0;
					while (part < maxInt(1, eventUnit[slot])) {
						level = 0;
						while (level < maxInt(1, currentValue)) {
							// The eventValue terms cancel, so tile i is drawn at originX + eventX +
							// i*30 - 1. The width is counted in 30 px tiles, e.g. eventValue 45
							// gives 45*2/30 = 3 tiles.
							drawImage(originX + eventX[slot] - eventValue[slot] + level * 30 + eventValue[slot] - 1, originY + eventY[slot] - part * 30, 300 + scratchValue);
							level = level + 1;
						}
						part = part + 1;
					}
				} else if (eventKind[slot] == 10) {
					// Drawn in screen coordinates. It slides left 1 px per frame while the timer
					// is above 3, then parks at -36.
					currentValue = eventX[slot] + 66;
					popupIndex = eventY[slot];
					setTextColor(3);
					if (eventTimer[slot] >= 2) {
						drawHLine(currentValue, screenWidth, popupIndex + 3);
						drawHLine(currentValue, screenWidth, popupIndex + 6);
						fillRectCorners(currentValue, popupIndex + 8, screenWidth, popupIndex + 9);
						drawImage(eventX[slot], popupIndex, 75);
					} else {
						drawHLine(0, screenWidth, popupIndex + 8);
					}
					if (eventTimer[slot] > 3)
						eventX[slot] = eventX[slot] - 1;
					else
						eventX[slot] = -36;
				} else if (eventKind[slot] == 11) {
					drawImage(originX + eventX[slot], originY + eventY[slot], 77);
					eventY[slot] = eventY[slot] - 1;
				} else if (eventKind[slot] == 5) {
					// Sits above the linked actor's head. Subtracting the signed table value makes
					// it bob.
					popupIndex = originY + posY[eventUnit[slot]] - halfHeight[eventUnit[slot]] * 2 - 10 - 8 - scratchValue;
					currentValue = drawTimeText(eventValue[slot], originX + posX[eventUnit[slot]], popupIndex, 10);
					setTextColor(0);
					fillRectCorners(currentValue - 5, popupIndex + 2, currentValue, popupIndex + 4);
					setTextColor(3);
					drawHLine(currentValue - 4, currentValue - 1, popupIndex + 3);
				} else if (eventKind[slot] == 9) {
					if (unitType[eventUnit[slot]] != 7) {
						eventX[slot] = posX[eventUnit[slot]];
						eventY[slot] = posY[eventUnit[slot]] - 15 - 60;
						if (eventTimer[slot] >= 4)
							currentValue = eventTimer[slot] - 1;
						else 
							currentValue = eventTimer[slot] + 2;
						drawTimeText(scratchValue-100, originX + eventX[slot] + 11, originY + eventY[slot], currentValue);
						setTextColorMode(3);
					}
				} else if (eventKind[slot] == 6 || eventKind[slot] == 7) {
					part = 0;
					while (part < 3) {
						// pieceOffsets holds 6 ints per frame, three (x,y) pairs, starting with
						// timer 5 at row 0. A (0,0) pair hides that piece.
						currentValue = pieceOffsets[(5 - eventTimer[slot]) * 6 + part * 2];
						popupIndex = pieceOffsets[(5 - eventTimer[slot]) * 6 + part * 2 + 1];
						currentValue = currentValue * 1;
						popupIndex = popupIndex * 1;
						if (currentValue != 0 || popupIndex != 0) {
							drawImage(originX + eventX[slot] + currentValue,  originY + eventY[slot] + popupIndex, 0 + (68 + part));
						}
						part = part + 1;
					}
				} else {
					if (scratchValue == 99) {
						eventY[slot] = eventY[slot] - (eventTimer[slot] + 1);
						if (eventValue[slot] > 0) {
							currentValue = originX + eventX[slot] + (eventTimer[slot] == 5 ? 23 : 11);
							popupIndex = originY + eventY[slot] + eventTimer[slot] * 3;
							drawTimeText(eventValue[slot], currentValue, popupIndex, eventTimer[slot]);
							drawImage(currentValue - 3, popupIndex, 74);
							setTextColorMode(3);
						}
					} else if (scratchValue >= 0 && (actorContact[eventUnit[slot]] != -1 || (eventKind[slot] != 14 && eventKind[slot] != 12))) {
						drawImageMirrored(originX + eventX[slot], originY + eventY[slot], 300 + scratchValue, eventValue[slot]);
					}
				}
				// Each frame uses up one tick, and a slot at 0 is idle.
				eventTimer[slot] = eventTimer[slot] - 1;
			}
		}
		
		// Slots are drawn in reverse, so unit 0 is painted last and lands over the others.
		for(int slot = unitCount - 1; slot >= 0; slot = slot - 1) {
			if (unitType[slot] != 7) {
				if (slot == 0) {
					if (itemStates[13] > 0)
						itemStates[13] = itemStates[13] - 1;
					// While the counter runs down, every frame where it is 1 mod 3 is skipped,
					// which makes the unit flicker. At 0 it is always drawn.
					if (itemStates[13] % 3 == 1)
						continue;
					setTextColorMode(3);
					bonusTimer = originX + posX[slot];
					bonusValue = originY + posY[slot];
					timeLeft = 0;
					// Adding plus or minus 1 to the facing swaps the mirror flag for frames 2 and
					// 3 of action 15. Facing 0 draws as 1, and facing 1 draws as 0.
					if (unitType[slot] == 1 && actionType[slot] == 15 && actorTimer[slot] >= 2 && actorTimer[slot] <= 3)
						timeLeft = unitFacing[slot] == 0 ? 1 : -1;
					int destX = 0, destY = 0, frame = 0, flip = 0;
					// On even timer values up to 4 only the bare body frame is shown. Other units
					// skip drawing entirely under the same condition.
					if (actionType[slot] == 41 && actorTimer[slot] <= 4 && actorTimer[slot] % 2 == 0) {
						destX = bonusTimer;
						destY = bonusValue;
						frame = 341 + unitFrame[slot];
						flip = unitFacing[slot] + timeLeft;
						drawImageMirrored(destX, destY, frame, flip);
					} else if (unitType[slot] == 0 || unitType[slot] == 1) {
						scratchValue = backAttachX[unitFrame[slot]];
						currentValue = backAttachY[unitFrame[slot]];
						// -127 in these tables marks a frame with no attachment point.
						if (scratchValue != -127 && currentValue != -127) {
							if (unitFacing[slot] == 1) {
								// Mirrors the offset about the body, e.g. 5 becomes -4.
								scratchValue = -scratchValue + 1;
							}
							drawImageMirrored(bonusTimer + scratchValue, bonusValue + currentValue, 0 + (44 + animTick % 4), unitFacing[slot]);
						}
						
						scratchValue = attachX[unitFrame[slot]];
						currentValue = attachY[unitFrame[slot]];
						if (scratchValue != -127 && currentValue != -127) {
							if (unitFacing[slot] == 1) {
								scratchValue = -scratchValue + 1;
							}
							if (unitType[slot] == 1) {
								drawImage(bonusTimer + scratchValue, bonusValue + currentValue, 0 + (8 + animTick % 2));
							}
							
							drawImageMirrored(bonusTimer, bonusValue, 341 + unitFrame[slot], unitFacing[slot] + timeLeft);
							
							destX = bonusTimer + scratchValue;
							destY = bonusValue + currentValue;
							frame = 204 + itemStates[5];
							flip = unitFacing[slot];
						} else {
							destX = bonusTimer;
							destY = bonusValue;
							frame = 341 + unitFrame[slot];
							flip = unitFacing[slot] + timeLeft;
						}
						drawImageMirrored(destX, destY, frame, flip);
					}
					/* Dibuja efectos con el personaje */
					scratchValue = lookupValue(slot, 1, 0);
					if ((scratchValue & 32) == 32) {
						currentValue = lookupValue(slot, 3, 1);
						if (currentValue != 12 && currentValue != 14 || actorContact[slot] != -1) {
							popupIndex = getUnsignedByte(effectFrames[currentValue], actorTimer[slot]);
							if (popupIndex > 127 ) { popupIndex = popupIndex - 256; }
							if (popupIndex >= 0)
								drawImageMirrored(bonusTimer, bonusValue, 300 + popupIndex, unitFacing[slot] + timeLeft);

							if (unitFrame[slot] == 66) {
								popupIndex = 0;
								currentValue = unitFacing[slot] == 0 ? 1 : -1;
								int rowY = bonusValue - 69;
								int stepH = 1;
								/* Repite la imagen hacia arriba hasta salir de la pantalla */
								while (true) {
									level = rowY - stepH;
									if (level <= 0) {
										break;
									}
									drawImageMirrored(bonusTimer + (16 + 12 * popupIndex) * currentValue, level, 322, unitFacing[slot]);
									popupIndex = popupIndex + 1;
									rowY = level;
									stepH = 27;
								}
							}

						}
					}
					
					if (actionType[0] == 25 && actorTimer[0] <= 2 && itemStates[15] == 1) {
						drawImage(bonusTimer, bonusValue - (halfHeight[0] << 1) - 3, 76);
					}
					
				} else if (unitType[slot] == 4) {
					setTextColor(3);
					scratchValue = originX + posX[slot] - halfWidth[slot];

					if (actionType[slot] == 27 && actorTimer[slot] == 1) {
						drawVLine(scratchValue - 2, originY + posY[slot] - 32, originY + posY[slot] - 10);
					}
					
					fillRectCorners(scratchValue, originY + posY[slot] - (halfHeight[slot] << 1), originX + posX[slot] + halfWidth[slot] - 1, originY + posY[slot] - 1);
					/* Calcula el número de celdas de 30 en anchura y altura */
					timeLeft = (halfWidth[slot] << 1) / 30;
					currentValue = (halfHeight[slot] << 1) / 30;
					popupIndex = timeLeft * currentValue * (levelType == 9 ? 60 : 25);
					
					// Worked example: a 60x90 block is 2x3 cells, so its full value is 2*3*25 =
					// 150. A value of 75 gives 50 percent, then 50*4/100 = 2, so the stage is 4 -
					// 2 = 2.
					bonusValue = objY[slot] * 100 / (popupIndex);
					bonusValue = bonusValue * 4 / 100;
					bonusValue = 4 - bonusValue;
					
					part = 0;
					while (part < currentValue) {
						// Rows fill from the bottom. With stage 2, row 0 uses frame 309, row 1
						// uses frame 308 and row 2 is left empty. The stage is capped at 3 so only
						// frames 308 to 310 are used.
						popupIndex = bonusValue - part;
						if (popupIndex > 0) {
							if (popupIndex > 3) popupIndex = 3;
							level = 0;
							while (level < timeLeft) {
								drawImage(scratchValue + 15 + 30 * level, originY + posY[slot] - part * 30 - 2, 300 + (8 + popupIndex - 1));
								level = level + 1;
							}
						}
						part = part + 1;
					}

					if (levelType == 9) {
						// End caps are drawn only where the neighbouring slot is not another
						// block. The slot bounds keep slot + 1 and slot - 1 inside the arrays.
						if (slot < 10 && unitType[slot + 1] != 4) {
							drawImage(scratchValue + halfWidth[slot] + 15, originY + posY[slot], 327);
						}
						if (slot > 1 && unitType[slot - 1] != 4) {
							drawImage(scratchValue - halfWidth[slot] + 15 - 1, originY + posY[slot], 328);
						}
					}
				} else if (unitType[slot] == 6) {
					currentValue = 1;
					if (objY[slot] == 1) {
						scratchValue = 67;
					} else if (objY[slot] == 3) {
						scratchValue = 4;
					}
					if (actionType[slot] == 27 && actorTimer[slot] > 0) {
						drawImage(originX + posX[slot], originY + posY[slot], 300 + (20 - actorTimer[slot]));
					} else if (objY[slot] == 2) {
						drawImage(originX + posX[slot], originY + posY[slot], 204 + levelStats.itemId);
					} else {
						drawImage(originX + posX[slot], originY + posY[slot], 0 + (scratchValue + animTick % currentValue));
					}
				} else if (unitType[slot] == 5) {
					if (objLife[slot] < 4 && objLife[slot] >= 0) {
						scratchValue = 26 - objLife[slot];
						// Health 0 to 3 maps to frames 326, 325, 325 and 323. The value 24 is
						// redirected to 25.
						if (scratchValue  == 24) scratchValue = 25; 
						drawImage(originX + posX[slot], originY + posY[slot], 300 + scratchValue);
					} else {
						if ((levelType == 9 && posY[slot] > -cameraMaxY - 200 && posY[slot] < posY[1] - 30 && actionType[slot] != 27) || (levelType >= 1 && levelType <= 3 && posY[slot] > -cameraMaxY - 200 && posY[slot] < posY[0])) {
							level = 0;
							while (level < 3) {
								bonusTimer = (levelType == 9 ? originY + posY[1] - 50 : screenCenterY) + 10 * level;
								// One of the three markers is tinted, and the tinted one steps
								// down each frame.
								if (animTick % 3 == level) {
									drawImageSet(originX + posX[slot], bonusTimer, 71, 1877, 71);
								} else {
									drawImage(originX + posX[slot], bonusTimer, 71);
								}
								level = level + 1;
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
							if (slot != 0 && objY[slot] > 0) {
							setTextColor(3);
							/* Barras de energía */
							scratchValue = originX + posX[slot] - halfWidth[slot];
							// Centres the 45 px bar over the unit, e.g. half width 30 moves it (60
							// - 45)/2 = 7 px right of the left edge.
							scratchValue = scratchValue + (halfWidth[slot] * 2 - 45) / 2;
							currentValue = originY + posY[slot] - halfHeight[slot] * 2 - 10;
							// This is the bar's full value. For level 10 it is 5 times bits 8 to
							// 11 of unitStats plus 100, e.g. 2 gives 110. Otherwise it is 50 times the
							// top health nibble plus 50, e.g. 3 gives 200. A value of 0 hides the
							// bar.
							popupIndex = ((levelId == 4 || levelType == 12) ? 0 : (levelType == 10 ? 100 * (5 * ((unitStats[slot] >> 8) & 0xF)) / 100 + 100 : 50 * ((objLife[slot] >> 12) & 0xF) + 50));
							if (levelType == 8)
								popupIndex = popupIndex * 10;
							if (popupIndex > 0) {
								setTextColor(3);
								fillRectCorners(scratchValue, currentValue, scratchValue + 45, currentValue + 3);
								setTextColor(46);
								fillRectCorners(scratchValue + 1, currentValue + 1, scratchValue + 1 + minInt(43, objY[slot] / maxInt(1, popupIndex / 45)), currentValue + 3 - 1);
							}
						}
						if (unitType[slot] == 0) {
							drawImageMirrored(originX + posX[slot], originY + posY[slot], 341 + unitFrame[slot], unitFacing[slot]);  
						}
						if (unitType[slot] == 0 || unitType[slot] == 1) {
							if (levelType == 10) {
								setColorsAligned(3, 0, 1);
								drawText(originX + posX[slot], originY + posY[slot] - 82, matchEntries[slot - 1].name);
							}
							
							scratchValue = attachX[unitFrame[slot]];
							currentValue = attachY[unitFrame[slot]];
							if (scratchValue != -127 && currentValue != -127){
								if (unitFacing[slot] == 1) {
									scratchValue = -scratchValue;
								}
								if (unitType[slot] == 0) {
									if (levelType == 12) {
										popupIndex = 18;
									} else if (levelId == 4) {
										popupIndex =  slot >= 1 && slot <= 2 ? 25 : 36; 
									} else {
										if (levelType == 10)
											popupIndex = matchEntries[slot - 1].type;
										else if (levelId == 7)
											popupIndex = 35;
										else {
											popupIndex = ((objLife[slot] >> 12) & 0xF);
											// A nibble of 0 is shown as 1, so frames run 32 to 46.
											popupIndex = popupIndex == 0 ? 1 : popupIndex;
											popupIndex = popupIndex + 31;
										}
									}
									
									if (levelStats.itemCarrier == slot)
										popupIndex = levelStats.itemId;
									
									drawImageMirrored(originX + posX[slot] + scratchValue, originY + posY[slot] + currentValue, 204 + popupIndex, unitFacing[slot]);
								}
							}
						}
					}
				}

				if (levelType == 10) {
					if (activeUnit == slot && unitType[slot] != 7)
						drawImageSet(originX + posX[slot], originY + posY[slot] - (halfHeight[slot] << 1) - 30 - trigValue(animTick * 10) / 10, 71, 1877, 71);
					drawTimeText(matchEntries[slot].score, originX + posX[slot] + (halfWidth[slot] * 2 - 45) / 2 - 24, originY + posY[slot] - halfHeight[slot] * 2 - 16, 10);
				}
					
			}
		}
		if (unitType[0] == 1 && actionType[0] == 9 && (actorTimer[0] >= 1 & actorTimer[0] <= 3)) {
			scratchValue = originX + posX[0] + 38;
			currentValue = originY + posY[0] - 17;
			popupIndex = screenWidth;
			bonusTimer = currentValue + 12;
			if (unitFacing[0] == 0) {
				scratchValue = scratchValue - 76;
				popupIndex = 0;
			}
			setTextColor(0);
			setTextColor(3);
			fillRectCorners(scratchValue, currentValue - 2, popupIndex, currentValue - 1);
			fillRectCorners(scratchValue, bonusTimer, popupIndex, bonusTimer + 1);
		}

		rowBuffer[4] = 0;
		for (int slot = unitCount - 1; slot >= 0; slot = slot - 1) {
			if (unitType[slot] != 7 && unitType[slot] != 5) {
				if (hitEffectTimer[slot] > 0) {
					currentValue = randomInRange(14, 16);
					popupIndex = randomInRange(0, 2);
					bonusTimer = randomInRange(-5, 6);
					bonusValue = randomInRange(-3, 12);
					drawImage(originX + hitEffectX[slot] + bonusTimer, originY + hitEffectY[slot] + bonusValue, 300 + currentValue);
					hitEffectTimer[slot] = hitEffectTimer[slot] - 1;
				} 
				if (unitType[slot] == 3) {
					actor = slot;
					drawActorMarker();
					drawActorInfo();
					if (objLife[slot] > 0) {
						objLife[slot] += 2;
					}
				}
			}
		}
		
		if (levelType == 12) {
			drawPanel();
			if (descriptionSeen[53] > 0) {
				actor = 1;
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
		if(shakeX > 0) {
			fillRectCorners(0, 0, shakeX, screenHeight);
		} else if (shakeX < 0) {
			fillRectCorners(screenWidth - 1 + shakeX, 0, screenWidth - 1, screenHeight);
		}
		loopIndex = 0;
		while (loopIndex < collectibleCount) {
			if (collectibleState[loopIndex] == 1 || collectibleState[loopIndex] > 100) {
				currentValue = 0;
				scratchValue = 0;
				// Values above 100 pin the timer at 9, holding that frame.
				if (collectibleState[loopIndex] > 100) {
					collectibleTimer[loopIndex] = 9;
				}
				bonusTimer = collectibleTimer[loopIndex] % 10;
				// Over the 10 step cycle the frame offset runs 0,0,1,2,3,2,1,0,0,0. Step 9 also
				// drops the image 1 px.
				if (bonusTimer >= 2 && bonusTimer <= 4) {
					scratchValue = bonusTimer - 1;
				} else if (bonusTimer >= 5 && bonusTimer <= 6) {
					scratchValue = 6 - bonusTimer + 1;
				}
				if (bonusTimer == 9) currentValue  = 1;
				if (collectibleTimer[loopIndex] >= 5 && collectibleTimer[loopIndex] <= 14) {
					if (48 + scratchValue < 51)
						drawImageSet(originX + collectibleX[loopIndex], originY + collectibleY[loopIndex], 0 + (48 + scratchValue), 2120, 0 + (48 + scratchValue));
					else
						drawImageSet(originX + collectibleX[loopIndex], originY + collectibleY[loopIndex], 0 + (48 + scratchValue), 2199, 0 + (48 + scratchValue));
				} else {
					drawImage(originX + collectibleX[loopIndex], originY + collectibleY[loopIndex] + currentValue, 0 + (48 + scratchValue));
				}
				collectibleTimer[loopIndex] = collectibleTimer[loopIndex] + 1;
				if (collectibleTimer[loopIndex] >= 20) {
					collectibleTimer[loopIndex] = 0;
				}
			} else {
				// Timers 20 and 21 draw frames 65 and 66 both unmirrored and mirrored, and 22
				// resets the timer to 0.
				if (collectibleTimer[loopIndex] >= 20) {
					currentValue = 0;
					if (collectibleTimer[loopIndex] <= 21) 
						currentValue = 65 + collectibleTimer[loopIndex] - 20;
					if (currentValue != 0) {
						level = 0;
						while (level < 2) {
							drawImageMirrored(originX + collectibleX[loopIndex], originY + collectibleY[loopIndex], 0 + currentValue, level);
							level = level + 1;
						}
						collectibleTimer[loopIndex] = collectibleTimer[loopIndex] + 1;
					} else {
						collectibleTimer[loopIndex] = 0;
					}
				}
			}
			loopIndex = loopIndex + 1;
		}
		
		if (levelId != 0 && levelType != 12) {
			drawPanel();
			drawLabels();
		}
		
		if (levelType == 8 || (levelType == 12 && descriptionSeen[58] == 3 && descriptionSeen[66] == 10)) {
			drawIconRow();
		}
		
		setTextColor(3);
		drawRectOutline(0, 0, screenWidth - 1, screenHeight);
		
		if (levelType == 4) {
			loopIndex = 0;
			while (loopIndex < 2) {
				drawImageMirrored(screenWidth - 10 - (screenWidth - 20) * (loopIndex), cameraY + posY[1] - 25, 108, loopIndex);
				loopIndex = loopIndex + 1; 
			}
			setTextColor(3);
			fillRectCorners(0, footerY - rowHeight, screenWidth, footerY);
			baseX = (screenWidth - 48 - 110) / 2;
			baseY = footerY - rowHeight / 3 * 2;
			loopIndex = 0;
			while (loopIndex < 12) {
				unlockStates[18] = loopIndex;
				checkTargetReached();
				setTextColor((itemStates[4] >> loopIndex & 1) == 1 ? (descriptionSeen[20] == 1 ? 0 : 109) : 2);
				if (loopIndex >= 10)
					setTextColor(30);
				fillRectCorners(baseX, baseY, baseX + 3, baseY + 3);
				if (loopIndex < 11)
					drawPixel(baseX + 9, baseY + 1, 2);
				if (loopIndex == descriptionSeen[51]) {
					setTextColor(137);
					drawRectOutline(baseX - 3, baseY - 3, baseX + 6, baseY + 6);
				}
				baseX = baseX + 15;
				loopIndex = loopIndex + 1;
			}
		}
		
		if (levelType == 10 && matchEntries[0].timer > 0)
			drawTimeText(matchEntries[0].timer / 2, screenCenterX + 34, screenCenterY, 5);
		
	}

	private static final void updateCamera() {
		if (shakeX != 0) {
			// The shake reverses and shrinks each frame. Java division truncates toward zero, so 9
			// becomes -3, 1, 0 here, and shakeY goes 9, -6, 4, -2, 1, 0.
			shakeX = -(shakeX) * 1 / 3;
		}
		if (shakeY != 0) {
			shakeY = -(shakeY) * 2 / 3;
		}
		
		// Holds the previous anchor so cameraDeltaX ends up as this frame's horizontal scroll.
		cameraDeltaX = cameraX;
		
		/* Elige el punto a seguir según el modo de cámara */
		switch (descriptionSeen[60]) {
		case 0:
			// Facing 0 puts the unit at 2/3 of the width, otherwise 1/3, e.g. 160 or 80 on a 240
			// px screen.
			scratchValue = (unitFacing[0] == 0 ? screenWidth * 2 : screenWidth) / 3;
			currentValue = screenHeight * 2 / 3;
			popupIndex = 0;
			break;
		case 1:
			scratchValue = (unitFacing[0] == 0 ? screenWidth * 2 : screenWidth) / 3;
			currentValue = screenHeight / 3;
			popupIndex = 0;
			break;
		case 2:
			scratchValue = screenWidth >> 1;
			currentValue = screenHeight >> 1;
			popupIndex = 0;
			break;
		case 4:
			scratchValue = descriptionSeen[62];
			currentValue = descriptionSeen[63];
			popupIndex = descriptionSeen[61];
			break;
		default:
			break;
		}
		// Mode 3 leaves the horizontal camera alone. The vertical limits below still apply.
		if (descriptionSeen[60] != 3) {
			unlockStates[0] = posX[popupIndex] - scratchValue;
			// Screen y is cameraY + posY, so cameraY is negated relative to x.
			unlockStates[1] = -(posY[popupIndex] - currentValue);
			if (cameraX != unlockStates[0]) {
				// Eases toward the target by cutting the remaining gap to a third each frame, e.g.
				// target 90 from 0 gives 60, 80, 87, 89, 90. Integer division makes a gap under 3
				// snap straight to the target.
				cameraX = unlockStates[0] - (unlockStates[0] - cameraX) / 3;
			}
			if (cameraY != unlockStates[1]) {
				cameraY = unlockStates[1] - (unlockStates[1] - cameraY) / 3;
			}
			// A stage narrower than the screen is centred with a negative anchor, e.g. 240 vs 200
			// gives -20. Otherwise x stays within 0..levelWidth - screenWidth.
			if (levelWidth < screenWidth) {
				cameraX = -(screenWidth - levelWidth) / 2;
			} else if (cameraX > levelWidth - screenWidth) {
				cameraX = levelWidth - screenWidth;
			} else if (cameraX < 0) {
				cameraX = 0;
			}
		}
		// When the vertical range is shorter than the screen it is centred. Otherwise cameraY
		// stays between descriptionSeen[24] + screenHeight and cameraMaxY.
		if (cameraMaxY - descriptionSeen[24] < screenHeight) {
			cameraY = levelHeight + (screenHeight - (cameraMaxY - descriptionSeen[24])) / 2;
		} else if (cameraY - screenHeight < descriptionSeen[24]) {
			cameraY = descriptionSeen[24] + screenHeight;
		} else if (cameraY > cameraMaxY) {
			cameraY = cameraMaxY;
		}
		/* Desplaza los valores de fondo y los reinicia al salir por la izquierda */
		loopIndex = 0;
		while (loopIndex < 4) {
			// The four layers move 1, 2, 3 and 1 px per frame and wrap to levelWidth past -70.
			itemStates[22 + loopIndex] -= loopIndex % 3 + 1;
			if (itemStates[22 + loopIndex] < -70)
				itemStates[22 + loopIndex] = levelWidth;
			loopIndex = loopIndex + 1;
		}
		cameraDeltaX = cameraX - cameraDeltaX;
	}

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
            if (state < 4 || state > 18 || actionType[0] < 4 || actionType[0] > 18 || actorTimer[0] != 1) {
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
            moveMode[unit] = 3;
        } else if (!(state != 21 || ((actionType[unit] < 32 || actionType[unit] > 34) && (actionType[unit] < 38 || actionType[unit] > 40)))) {
            state = 39;
        }
        actionType[unit] = state;
        actorTimer[unit] = lookupValue(unit, 0, 0);
        if (unitType[unit] == 0 || unitType[unit] == 1) {
            // Bit 64 of the attributes survives; all other bits come from the lookup.
            objLayer[unit] = (objLayer[unit] & 64) | lookupValue(unit, 1, 0);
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
        eventIndex++;
        if (eventIndex >= 15) {
            eventIndex = 0;
        }
        eventX[eventIndex] = posX[unit];
        eventY[eventIndex] = posY[unit];
        eventKind[eventIndex] = kind;
        eventUnit[eventIndex] = unit;
        if (kind == 9) {
            eventTimer[eventIndex] = 6;
        } else if (kind == 10) {
            eventX[eventIndex] = eventX[eventIndex] + originX;
            eventY[eventIndex] = (eventY[eventIndex] + originY) - 55;
            eventTimer[eventIndex] = 5;
        } else if (kind == 11) {
            eventY[eventIndex] = eventY[eventIndex] - ((halfHeight[unit] << 1) + 4);
            eventTimer[eventIndex] = getUnsignedByte(effectFrames[11], 0);
        } else if (kind == 5) {
            eventY[eventIndex] = ((posY[unit] - (halfHeight[unit] * 2)) - 10) - 8;
            eventTimer[eventIndex] = getUnsignedByte(effectFrames[5], 0);
            eventValue[eventIndex] = unlockStates[14];
            eventX[eventIndex] = 0;
        } else if (kind == 4) {
            if (unitFacing[unit] == 0) {
                eventX[eventIndex] = eventX[eventIndex] + 8;
            } else {
                eventX[eventIndex] = eventX[eventIndex] - 8;
            }
            eventValue[eventIndex] = itemStates[8];
            eventTimer[eventIndex] = 6;
            eventY[eventIndex] = eventY[eventIndex] - 63;
        } else {
            unlockStates[10] = getUnsignedByte(effectFrames[eventKind[eventIndex]], 0);
            eventValue[eventIndex] = unitFacing[unit];
            // Turns the unsigned byte into a signed timer, e.g. 250 becomes -6.
            if (unlockStates[10] > 127) {
                unlockStates[10] = unlockStates[10] - 256;
            }
            eventTimer[eventIndex] = unlockStates[10];
            if (kind == 6 || kind == 7) {
                unlockStates[10] = 1;
                // The sign mirrors the random offset so it points away from a unit facing 0.
                if (unitFacing[unit] == 0) {
                    unlockStates[10] = -1;
                }
                if (kind == 6) {
                    eventX[eventIndex] = eventX[eventIndex] + ((randomInRange(-5, 5) + 21) * unlockStates[10]);
                }
                eventY[eventIndex] = eventY[eventIndex] - (randomInRange(-5, 5) + 21);
            }
        }
        // Kind 8 replaces the unit link with doubled half-height over 30, e.g. 45 gives 90 / 30 =
        // 3.
        if (kind == 8) {
            eventUnit[eventIndex] = (halfHeight[unit] << 1) / 30;
            eventValue[eventIndex] = halfWidth[unit];
        }
    }

    private final void updateGame() {
        int start = 0;
        // descriptionSeen[83] is cleared on every call, even when the mode check below returns, so a set
        // flag acts for one frame only.
        if (levelType != 4 && descriptionSeen[83] == 1 && (itemStates[12] == 1 || pressedKey == 13 || descriptionSeen[48] == 100 && pressedKey == 11)) {
            updateLevelSelect();
        }
        descriptionSeen[83] = 0;
        // Only modes 100, 101 and 102 get past this point.
        if (!(screenMode == 101 || screenMode == 102)) {
            if (screenMode != 100) {
                return;
            }
        }
        if (descriptionSeen[69] > 0) {
            descriptionSeen[69]--;
        }
        actor = 0;
        switch (levelType) {
            case 1:
            case 2:
                if (randomInRange(0, 100) < 8) {
                    // Spawn x is kept within 30 of the player and at least 15 from either stage
                    // edge. With posX[0] = 20 and levelWidth 300, the range is 15 to 50.
                    setUnitSlot(-1, 5, randomInRange(maxInt(15, posX[0] - 30), minInt(posX[0] + 30, levelWidth - 15)), -cameraMaxY - 225);
                }
                if (levelType == 2) {
                    // In level type 2 the camera terms cancel. The scroll is nonzero only once
                    // posY[0] is at or below -descriptionSeen[24] - 144, and then it is zero or
                    // negative. Level type 1 uses the opposite test, so its scroll is zero or
                    // positive and is halved. For example, descriptionSeen[24] = 0 and posY[0] = -100
                    // give 44 >> 1 = 22.
                    currentValue = (cameraY + posY[0] <= (cameraY - descriptionSeen[24]) + -144 ? posY[0] + descriptionSeen[24] + 144 : 0);
                    scrollDistance += absInt(currentValue);
                } else {
                    currentValue = ((cameraY + posY[0] >= (cameraY - descriptionSeen[24]) + -144 ? posY[0] + descriptionSeen[24] + 144 : 0) >> 1);
                    scrollDistance += currentValue;
                }
                loopIndex = 0;
                while (loopIndex < unitCount) {
                    posY[loopIndex] -= currentValue;
                    loopIndex++;
                }
                distanceCarry += absInt(currentValue);
                // One point is awarded per 60 / levelType units scrolled: 60 for type 1 and 30 for
                // type 2. The remainder carries over, so with type 2 a distance of 75 gives 2
                // points and leaves 15.
                if (distanceCarry > 60 / levelType) {
                    runScore += distanceCarry / (60 / levelType);
                    distanceCarry %= 60 / levelType;
                }
                // This wrap only handles growth past 300.
                itemStates[30] += currentValue;
                if (itemStates[30] > 300) {
                    itemStates[30] -= 300;
                }
                // Once more than 288 units have scrolled, the live objects from descriptionSeen[33] up
                // to descriptionSeen[34] are compacted into slots from 2 upward; slots 0 and 1 are left
                // alone. Because each destination is at or below its source, a copy never
                // overwrites an object that has not moved yet.
                if (scrollDistance > 288) {
                    // shift the remaining objects to the front and build the next part of the stage
                    descriptionSeen[32] = levelType == 2 ? -288 : 288;
                    boxCount = 2;
                    loopIndex = descriptionSeen[33];
                    while (loopIndex < descriptionSeen[34]) {
                        boxKind[boxCount] = boxKind[loopIndex];
                        boxX[boxCount] = boxX[loopIndex];
                        // This frame's scroll is applied to boxY during the copy, because the
                        // break below skips the usual shift loop.
                        boxY[boxCount] = boxY[loopIndex] - currentValue;
                        boxW[boxCount] = boxW[loopIndex];
                        boxH[boxCount] = boxH[loopIndex];
                        sparkFrame[boxCount] = sparkFrame[loopIndex];
                        sparkType[boxCount] = sparkType[loopIndex];
                        boxState[boxCount] = boxState[loopIndex];
                        lives = 0;
                        while (lives < unitCount) {
                            // Units standing on a moved object are re-pointed to its new slot.
                            // Re-pointed values are always below the source index still being
                            // scanned, so no unit is moved twice.
                            if (actorContact[lives] == loopIndex) {
                                actorContact[lives] = boxCount;
                            }
                            lives++;
                        }
                        boxCount++;
                        loopIndex++;
                    }
                    descriptionSeen[33] = boxCount;
                    buildStage(randomInRange(16, 24));
                    break;
                }
                loopIndex = 2;
                while (loopIndex < boxCount) {
                    boxY[loopIndex] -= currentValue;
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < collectibleCount) {
                    collectibleY[loopIndex] -= currentValue;
                    loopIndex++;
                }
                break;
            case 4:
                if (matchCount != 0) {
                    currentValue = 2;
                    // Case 4 eases the boxes toward a target. The first step moves a sixth of the
                    // full box spacing and later steps move half of what remains. With a spacing
                    // of 96 and matchCount 96, the moves are 16, 40, 20, 10, 5 and 2. This leaves
                    // 3, which is within 96 / 32, so the slide stops.
                    if (absInt(matchCount) == boxX[1] - boxX[0]) {
                        currentValue = 6;
                    }
                    scratchValue = matchCount;
                    // Integer division truncates toward zero, so a negative slide keeps its sign
                    // and eases the same way.
                    matchCount /= currentValue;
                    if (unitType[0] != 7) {
                        posX[0] += matchCount;
                    }
                    loopIndex = 0;
                    while (loopIndex < boxCount) {
                        boxX[loopIndex] += matchCount;
                        posX[1 + loopIndex] += matchCount;
                        loopIndex++;
                    }
                    matchCount = scratchValue - matchCount;
                    if (absInt(matchCount) <= (boxX[1] - boxX[0]) / 32) {
                        loopIndex = 0;
                        while (loopIndex < boxCount) {
                            // On finishing, each box snaps to the target kept three slots further
                            // on. Units 1 onward are placed two thirds of boxW to the right of
                            // their box.
                            boxX[loopIndex] = boxX[3 + loopIndex];
                            posX[1 + loopIndex] = boxX[loopIndex] + (((boxW[loopIndex] * 2) / 3));
                            // The attribute index wraps within 0..11. With descriptionSeen[51] = 0, box
                            // 0 gets 11. Any index whose bit is clear in itemStates[4] becomes 12,
                            // which lies outside that range.
                            objLayer[1 + loopIndex] = (((descriptionSeen[51] + 12) - 1) + loopIndex) % 12;
                            if (((itemStates[4] >> objLayer[1 + loopIndex]) & 1) == 0) {
                                objLayer[1 + loopIndex] = 12;
                            }
                            loopIndex++;
                        }
                        unitType[0] = 7;
                        matchCount = 0;
                        break;
                    }
                }
                break;
            case 5:
                // Scroll speed gains 1 per 32 points, capped at 10 once the score reaches 320. It
                // also gains however far the player is right of screenCenterX, which pulls a player
                // running ahead back toward the centre.
                currentValue = absInt(trigValue(runScore >> 1)) / 9;
                currentValue += minInt(10, runScore >> 5);
                if (posX[0] >= screenCenterX) {
                    currentValue += posX[0] - screenCenterX;
                }
                itemStates[30] += absInt(currentValue) >> 2;
                if (itemStates[30] > itemStates[31]) {
                    itemStates[30] -= itemStates[31];
                }
                distanceCarry += absInt(currentValue);
                // Only one point is awarded per frame, and anything above 30 carries into the next
                // frame.
                if (distanceCarry > 30) {
                    distanceCarry -= 30;
                    runScore++;
                }
                // Past the stage width, objects are compacted to slot 0 and item slots to index 0,
                // with the same remapping of standing units as in the vertical case.
                if (scrollDistance > levelWidth) {
                    descriptionSeen[32] = levelWidth;
                    boxCount = 0;
                    loopIndex = descriptionSeen[33];
                    while (loopIndex < descriptionSeen[34]) {
                        boxKind[boxCount] = boxKind[loopIndex];
                        boxX[boxCount] = boxX[loopIndex];
                        boxY[boxCount] = boxY[loopIndex];
                        boxW[boxCount] = boxW[loopIndex];
                        boxH[boxCount] = boxH[loopIndex];
                        sparkFrame[boxCount] = sparkFrame[loopIndex];
                        sparkType[boxCount] = sparkType[loopIndex];
                        boxState[boxCount] = boxState[loopIndex];
                        lives = 0;
                        while (lives < unitCount) {
                            if (actorContact[lives] == loopIndex) {
                                actorContact[lives] = boxCount;
                            }
                            lives++;
                        }
                        boxCount++;
                        loopIndex++;
                    }
                    descriptionSeen[33] = boxCount;
                    collectibleCount = 0;
                    loopIndex = descriptionSeen[80];
                    while (loopIndex < descriptionSeen[81]) {
                        collectibleX[collectibleCount] = collectibleX[loopIndex];
                        collectibleY[collectibleCount] = collectibleY[loopIndex];
                        collectibleState[collectibleCount] = collectibleState[loopIndex];
                        collectibleTimer[collectibleCount] = collectibleTimer[loopIndex];
                        collectibleCount++;
                        loopIndex++;
                    }
                    descriptionSeen[80] = collectibleCount;
                    buildStage(randomInRange(28, 51));
                }
                loopIndex = 0;
                while (loopIndex < boxCount) {
                    boxX[loopIndex] -= currentValue;
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < collectibleCount) {
                    collectibleX[loopIndex] -= currentValue;
                    loopIndex++;
                }
                scrollDistance += currentValue;
                posX[0] -= currentValue;
                // prevX[0] shifts with posX[0] so that comparisons against the previous position
                // do not count the scroll as player movement.
                prevX[0] -= currentValue;
                if (posX[0] < 27) {
                    posX[0] = 27;
                }
                loopIndex = 1;
                while (loopIndex < unitCount) {
                    posX[loopIndex] -= currentValue;
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < 15) {
                    eventX[loopIndex] -= currentValue;
                    loopIndex++;
                }
                break;
            case 8:
            case 12:
                // The view recentres on the player every frame. Every unit and cell shifts by
                // screenCenterX - posX[0], so posX[0] ends at screenCenterX.
                currentValue = screenCenterX - posX[0];
                itemStates[30] += currentValue;
                // The background offset wraps both ways. With screenWidth 240, an offset of 230
                // shifted by 20 becomes 10.
                if (itemStates[30] > screenWidth) {
                    itemStates[30] -= screenWidth;
                } else if (itemStates[30] < 0) {
                    itemStates[30] += screenWidth;
                }
                loopIndex = 0;
                while (loopIndex < unitCount) {
                    posX[loopIndex] += currentValue;
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < 15) {
                    eventX[loopIndex] += currentValue;
                    loopIndex++;
                }
                if (levelType == 12) {
                    // Level type 12 finishes sub-states 2, 3 and 4 by returning to sub-state 1 and
                    // incrementing descriptionSeen[57] and descriptionSeen[59]. Sub-states 2 and 3 also
                    // recentre the player with unit 1 placed 28 to the right.
                    if ((descriptionSeen[58] == 2 && actionType[0] == 4 && actorTimer[0] == 0) || ((descriptionSeen[58] == 3 && descriptionSeen[66] == 11 && actionType[1] == 0) || (descriptionSeen[58] == 4 && itemStates[7] == 0 && descriptionSeen[48] != 100))) {
                        if (descriptionSeen[58] == 3 || descriptionSeen[58] == 2) {
                            posX[0] = posX[1] = screenCenterX;
                            posX[1] += 28;
                            setUnitState(1, 0);
                        }
                        descriptionSeen[57] = descriptionSeen[57] + 1;
                        descriptionSeen[59] = descriptionSeen[59] + 1;
                        descriptionSeen[58] = 1;
                        descriptionSeen[52] = 1;
                        unlockStates[19] = 1;
                        markVisited();
                    } else if (descriptionSeen[58] == 1) {
                        if (descriptionSeen[57] == 2) {
                            descriptionSeen[47] = animTick % 2;
                        } else if (descriptionSeen[57] == 7) {
                            unitType[0] = 0;
                        }
                    }
                }
                break;
            case 9:
                loopIndex = 1;
                while (loopIndex < unitCount) {
                    if (unitType[loopIndex] == 5) {
                        // A type-5 unit reaching unit 1's height while the player is above it is
                        // forced to health 6. Its index goes in descriptionSeen[61], and descriptionSeen[60] =
                        // 4 stops further spawns.
                        if (posY[loopIndex] >= posY[1] && posY[0] < posY[1] + 15 && objLife[loopIndex] > 3) {
                            objLife[loopIndex] = 6;
                            descriptionSeen[60] = 4;
                            descriptionSeen[61] = loopIndex;
                            descriptionSeen[62] = screenCenterX;
                            descriptionSeen[63] = screenHeight;
                        }
                    }
                    loopIndex++;
                }
                if (descriptionSeen[60] != 4) {
                    matchCount++;
                    // The spawn interval starts at descriptionSeen[29] and drops by 1 every
                    // descriptionSeen[31] spawns, never below descriptionSeen[30]. With values 40, 10 and 5,
                    // it is 30 after 50 spawns. descriptionSeen[31] must not be zero.
                    if (matchCount > descriptionSeen[29] - minInt(descriptionSeen[29] - descriptionSeen[30], descriptionSeen[71] / descriptionSeen[31])) {
                        matchCount = 0;
                        descriptionSeen[71] = descriptionSeen[71] + 1;
                        setUnitSlot(-1, 5, randomInRange(posX[1], posX[10]), randomInRange(-cameraMaxY - 100, -cameraMaxY));
                    }
                }
                break;
            case 10:
                // matchCount restarts at 40 and fires once it drops below 0, so activeUnit
                // changes every 41 frames after its sprite gets +5 boost.
                matchCount--;
                if (matchCount < 0) {
                    matchEntries[activeUnit].boost += 5;
                    activeUnit = randomInRange(0, unitCount);
                    matchCount = 40;
                }
                break;
        }
        // react to the object each unit is standing on
        loopIndex = 0;
        while (loopIndex < unitCount) {
            if (unitType[loopIndex] != 7) {
                currentValue = actorContact[loopIndex];
                if (currentValue >= 0) {
                    popupIndex = 0;
                    // A unit with contactKind 2 is treated like one on a conveyor when its contact
                    // entry leads to an object of kind 5 or 6.
                    if (contactKind[loopIndex] == 2 && actorContact[currentValue] >= 0 && (boxKind[actorContact[currentValue]] == 6 || boxKind[actorContact[currentValue]] == 5)) {
                        currentValue = actorContact[currentValue];
                        popupIndex = 1;
                    }
                    if (contactKind[loopIndex] == 1 || popupIndex == 1) {
                        if (boxKind[currentValue] == 3 || boxKind[currentValue] == 4) {
                            if (actionType[loopIndex] != 23) {
                                // Entering action 23 happens once per contact; itemStates[6] is set to
                                // 10 and the new timer loses a step.
                                itemStates[6] = 10;
                                setUnitState(loopIndex, 23);
                                actorTimer[loopIndex]--;
                            }
                        } else if (boxKind[currentValue] == 6 || boxKind[currentValue] == 5 || popupIndex == 1) {
                            if (levelType == 7) {
                                if (boxKind[currentValue] == 6) {
                                    posX[loopIndex] += 9;
                                } else {
                                    posX[loopIndex] -= 9;
                                }
                            } else if (boxKind[currentValue] == 6) {
                                // Kind 6 pushes a standing unit 9 to the right each frame and kind
                                // 5 pushes it 9 to the left.
                                posX[loopIndex] += 9;
                            } else {
                                posX[loopIndex] -= 9;
                            }
                        } else if (boxKind[currentValue] == 7) {
                            // Only the player arms a kind-7 object by setting its state from 0 to
                            // 5. In state 2 it knocks any unit into action 19 with moveMode 4.
                            if (boxState[currentValue] == 0 && loopIndex == 0) {
                                boxState[currentValue] = 5;
                            } else if (boxState[currentValue] == 2) {
                                if (actionType[loopIndex] != 23) {
                                    setUnitState(loopIndex, 19);
                                    moveMode[loopIndex] = 4;
                                }
                            }
                        } else if (boxKind[currentValue] == 2 && loopIndex == 0 && itemStates[13] == 0) {
                            healthDelta -= descriptionSeen[28];
                            itemStates[13] = 12;
                            playTrack(10);
                            itemStates[14] = 1;
                        }
                    }
                } else if (actionType[loopIndex] == 15 && unitType[loopIndex] == 0 && actorTimer[loopIndex] == 1) {
                    actorTimer[loopIndex]--;
                }
            }
            loopIndex++;
        }
        // itemStates[12] set here lets updateLevelSelect run at the start of the next frame.
        if (actorTimer[0] <= lookupValue(0, 0, 0) - 2 && actionType[0] < 35) {
            itemStates[12] = 1;
        }
        if (actorTimer[0] == 2 && resumeAction[0] == 1 && actionType[0] == 1) {
            setUnitState(0, 1);
        } else if (actorTimer[0] <= 0) {
            scratchValue = lookupValue(0, 1, 0);
            // Bit 16 resets the timer to 1 each time it runs out, so the action holds at that
            // step. Bit 1 chains to the next action, or to 19 while not standing on anything.
            // Otherwise the resumeAction action restarts.
            if ((scratchValue & 16) == 16) {
                actorTimer[0] = 1;
            } else {
                if ((scratchValue & 1) == 1) {
                    scratchValue = lookupValue(0, 2, 0);
                    setUnitState(0, actorContact[0] == -1 ? 19 : scratchValue);
                } else {
                    scratchValue = resumeAction[0];
                    setUnitState(0, scratchValue);
                }
            }
        }
        if (unitType[0] == 1 && actionType[0] == 9 && actorTimer[0] > 1 && actorTimer[0] < 5) {
            // The sign of shakeY flips with animTick parity, alternating -8 and 8 for timer
            // steps 2 to 4.
            shakeY = -8 * (animTick % 2 == 0 ? -1 : 1);
        }
        // stepX and stepY are set just before updateActor for each unit. A unit that
        // should not move sets both to 0, so a value never carries over from the previous unit.
        scratchValue = lookupValue(0, 1, actorTimer[0]);
        stepX = unitFacing[0] == 0 ? -scratchValue : scratchValue;
        scratchValue = lookupValue(0, 2, actorTimer[0]);
        stepY = -scratchValue;
        updateActor();
        if (isInRange(0)) {
            playerShoots();
        }
        unitFrame[0] = lookupValue(0, 0, actorTimer[0]);
        actorTimer[0] = actorTimer[0] - 1;
        actor = 1;
        while (actor < unitCount) {
            unitStep:
            if (unitType[actor] != 7) {
                if (unitType[actor] == 2) {
                    unitFacing[actor] = posX[actor] > descriptionSeen[46] ? 0 : 1;
                    scratchValue = unitFacing[actor] == 0 ? -1 : 1;
                    // Type-2 units travel to x descriptionSeen[46] and y 10 over six timer steps. The
                    // distance is divided by 6 before multiplying, so from prevX 100 to 40 the
                    // unit is at 70 when the timer is 3. A distance of 65 steps by 10 and ends 5
                    // short.
                    posX[actor] = prevX[actor] + absInt(prevX[actor] - descriptionSeen[46]) / 6 * (6 - actorTimer[actor]) * scratchValue;
                    posY[actor] = prevY[actor] - (prevY[actor] - 10) / 6 * (6 - actorTimer[actor]);
                    start = actorTimer[actor];
                    actorTimer[actor] = start - 1;
                    // The reward and respawn happen on the frame after the timer reaches 0,
                    // because the test reads the value from before the decrement.
                    if (start <= 0) {
                        healthDelta += descriptionSeen[27];
                        if (levelType == 5) {
                            setUnitSlot(actor, 0, -1, descriptionSeen[70]);
                        } else {
                            if (levelId == 2) {
                                setSpriteFrame(actor, randomInRange(0, 4));
                            }
                            setUnitSlot(actor, objLayer[actor], 0, 0);
                        }
                    }
                } else {
                    if (unitType[actor] == 0) {
                        if (unitType[0] == 1 && actionType[0] == 13 && actorTimer[0] == 3 && contactKind[0] == 1 && contactKind[actor] == 1 && actorContact[0] == actorContact[actor] && actionType[actor] < 38) {
                            setUnitState(actor, 38);
                            break unitStep;
                        }
                        scratchValue = randomInRange(0, 100);
                        // Bits 12-15 of objLife give a 0..15 level. The level scales the base
                        // action weights and, below, attack range and chance.
                        currentValue = (objLife[actor] >> 12) & 15;
                        if (levelType == 1 && currentValue == 0 && posY[actor] - 84 < 0) {
                            setSpriteFrame(actor, randomInRange(1, 4));
                        }
                        loopIndex = 0;
                        while (loopIndex < 17) {
                            weights[loopIndex] = weightTable.baseWeights[loopIndex] + (weightTable.weightSteps[loopIndex] * currentValue);
                            loopIndex++;
                        }
                        // The active unit targets the player; every other unit targets the active
                        // unit.
                        int target = actor == activeUnit ? 0 : activeUnit;
                        if (currentValue > 0 && (actorTimer[actor] <= 0 || (currentValue == 4 && actorTimer[actor] <= randomInRange(1, 4))) && objY[actor] > 0) {
                            popupIndex = 0;
                            // Units with health bit 2 engage within 65. Others engage within 95 -
                            // 5 per level, so level 4 engages within 75.
                            if (((objLife[actor] & 2) == 2 && absInt(posX[target] - posX[actor]) < 65) || ((objLife[actor] & 2) != 2 && absInt(posX[target] - posX[actor]) < 95 - (currentValue * 5))) {
                                popupIndex = 1;
                            }
                            if (levelId == 4 && actor >= 3) {
                                popupIndex = 0;
                            }
                            // The attack chance is 30 + 10 per level percent, and only applies
                            // within twice the half height plus 10 vertically.
                            if (actionType[actor] != 26 && actionType[actor] != 25 && popupIndex == 1 && absInt(posY[actor] - posY[target]) < (halfHeight[actor] << 1) + 10 && actionType[actor] <= 34 && randomInRange(0, 100) < 30 + (currentValue * 10)) {
                                unitFacing[actor] = posX[actor] > posX[target] ? 0 : 1;
                                if (actorContact[actor] == -1) {
                                    weights[16] = weights[16] + 10;
                                }
                                loopIndex = 0;
                                while (loopIndex < 17) {
                                    // For an attack on the ground, only choices 9-15 stay. In the
                                    // air, only 14, 15 and 16 stay, and 16 has just gained 10.
                                    if ((actorContact[actor] == -1 && loopIndex != 16 && loopIndex != 14 && loopIndex != 15) || loopIndex < 9) {
                                        weights[loopIndex] = 0;
                                    } else if (actorContact[actor] != -1 && loopIndex == 16) {
                                        weights[loopIndex] = 0;
                                    }
                                    loopIndex++;
                                }
                            } else {
                                // Without an attack, only the movement choices 0-8 can be picked.
                                loopIndex = 0;
                                while (loopIndex < 17) {
                                    if (loopIndex >= 9) {
                                        weights[loopIndex] = 0;
                                    }
                                    loopIndex++;
                                }
                                if ((objLife[actor] & 2) == 2) {
                                    if ((contactKind[actor] == contactKind[target] && actorContact[actor] == actorContact[target]) && absInt(posX[actor] - posX[target]) < 180) {
                                        if (posX[actor] < posX[target]) {
                                            weights[1] = weights[1] + 20;
                                            weights[4] = 0;
                                            weights[2] = 0;
                                            weights[3] += currentValue * 10;
                                        } else {
                                            weights[2] = weights[2] + 20;
                                            weights[3] = 0;
                                            weights[1] = 0;
                                            weights[4] += currentValue * 10;
                                        }
                                        if (actorContact[actor] == -1) {
                                            weights[7 + (posX[actor] < posX[target] ? 0 : 1)] += currentValue * 10;
                                        }
                                    }
                                } else {
                                    if ((objLife[actor] & 4) == 4) {
                                        unitFacing[actor] = posX[actor] < posX[target] ? 1 : 0;
                                        weights[3 + unitFacing[actor]] = weights[3 + unitFacing[actor]] + (currentValue * 25);
                                        weights[1 + unitFacing[actor]] = weights[1 + unitFacing[actor]] + (currentValue * 25);
                                        if (posY[actor] > posY[target] - 20) {
                                            weights[5] += currentValue * 25;
                                        } else if (posY[actor] < posY[target]) {
                                            weights[1] += currentValue * 25;
                                            weights[2] += currentValue * 25;
                                        }
                                        if (actorContact[actor] == -1) {
                                            weights[7 + unitFacing[actor]] = weights[3 + unitFacing[actor]];
                                        }
                                    }
                                    if (actorContact[actor] >= 0 && (boxKind[actorContact[actor]] == 6 || boxKind[actorContact[actor]] == 5)) {
                                        if (posX[target] < posX[actor]) {
                                            weights[3] = weights[3] + 30;
                                            weights[4] = 0;
                                        } else {
                                            weights[3] = 0;
                                            weights[4] = weights[4] + 30;
                                        }
                                    }
                                    if (posY[target] > posY[actor] && absInt(posX[target] - posX[actor]) < 60 && actorContact[actor] == -1) {
                                        weights[7 + (posX[actor] > posX[target] ? 0 : 1)] += 30;
                                    }
                                }
                                // Airborne units lose the ground moves 1-5 and lean toward choice
                                // 6 unless already in action 24. Units on the ground always get a
                                // fixed weight of 20 for choice 5.
                                if (actorContact[actor] == -1) {
                                    weights[4] = 0;
                                    weights[3] = 0;
                                    weights[2] = 0;
                                    weights[1] = 0;
                                    weights[5] = 0;
                                    if (actionType[actor] != 24) {
                                        weights[6] = weights[6] + 20;
                                    }
                                } else {
                                    weights[5] = 20;
                                }
                            }
                            // weighted random choice of the next action
                            weightTable.total = 0;
                            loopIndex = 0;
                            while (loopIndex < 17) {
                                weightTable.total += weights[loopIndex];
                                loopIndex++;
                            }
                            scratchValue = randomInRange(0, weightTable.total + 1);
                            popupIndex = 0;
                            loopIndex = 0;
                            while (loopIndex < 17) {
                                // Weighted pick: running sums of weights are compared with a
                                // random value from 0 up to the total, and the first index whose
                                // running sum reaches it wins. With weights 0, 20, 0, 30, a draw
                                // of 25 passes 20 at index 1 and reaches 50 at index 3. The
                                // winning index then selects an action through mapTable[44].
                                popupIndex += weights[loopIndex];
                                if (scratchValue <= popupIndex) {
                                    scratchValue = loopIndex;
                                    break;
                                }
                                loopIndex++;
                            }
                            // Choices 1, 3 and 7 face left (0); choices 2, 4 and 8 face right (1);
                            // the rest keep their facing.
                            if (scratchValue == 1 || scratchValue == 3 || scratchValue == 7) {
                                unitFacing[actor] = 0;
                            } else if (scratchValue == 2 || scratchValue == 4 || scratchValue == 8) {
                                unitFacing[actor] = 1;
                            }
                            setUnitState(actor, getUnsignedByte(mapTable[44], scratchValue));
                        }
                        if (actorTimer[actor] <= 0) {
                            if (actionType[actor] < 41 && objY[actor] <= 0) {
                                setUnitState(actor, 41);
                            } else {
                                scratchValue = randomInRange(0, 100);
                                if (actionType[actor] == 41) {
                                    if ((objLayer[actor] & 64) == 64) {
                                        // drop an item into the first free slot
                                        loopIndex = 0;
                                        while (loopIndex < collectibleCount - (unitCount - 1) && collectibleState[loopIndex] != 0) {
                                            loopIndex++;
                                        }
                                        // The last unitCount - 1 entries of the boss arrays are
                                        // per-unit slots: unit k uses collectibleCount - (unitCount - k).
                                        // Drops are searched only in the entries before them, and
                                        // this unit's own slot is cleared.
                                        collectibleState[collectibleCount - (unitCount - actor)] = 0;
                                        // The dropped item's x is clamped between object 0's right
                                        // edge plus 5 and levelWidth - 5.
                                        collectibleX[loopIndex] = minInt(maxInt(boxX[0] + boxW[0] + 5, posX[actor]), levelWidth - 5);
                                        collectibleY[loopIndex] = posY[actor] - 10;
                                        objLayer[actor] -= 64;
                                        // Attribute bit 64 is removed above, so a unit drops at
                                        // most one item.
                                        collectibleState[loopIndex] = 1;
                                    }
                                    if (levelType != 8) {
                                        if (levelId != 4) {
                                            if (levelType == 10 && actor != 0) {
                                                unitType[actor] = 7;
                                                matchEntries[actor].state = 10;
                                                break unitStep;
                                            }
                                            if (levelStats.itemCarrier != actor) {
                                                setUnitSlot(actor, 2, 0, 0);
                                            }
                                            if (levelType == 0 && descriptionSeen[77] == 1) {
                                                runScore++;
                                            }
                                            if (levelId == 7 || levelId == 2) {
                                                if (descriptionSeen[82] < descriptionSeen[30]) {
                                                    // bonusTimer counts whole steps of descriptionSeen[31]
                                                    // points. While that is 0, two thirds of a step
                                                    // counts as one: with a step of 30, 20 points give 1
                                                    // and 12 give 0.
                                                    bonusTimer = runScore / descriptionSeen[31];
                                                    if (bonusTimer == 0) {
                                                        bonusTimer = (runScore + (descriptionSeen[31] / 3)) / descriptionSeen[31];
                                                    }
                                                    bonusValue = bonusTimer % 4;
                                                    // The frame is chosen between maxInt(b, 1) and minInt(3, b
                                                    // + 1) where b = bonusTimer % 4. With bonusTimer 2 that
                                                    // is frames 2 to 3.
                                                    setSpriteFrame(actor, randomInRange(maxInt(bonusValue, 1), minInt(3, bonusValue + 1) + 1));
                                                    if ((levelId == 2 && bonusTimer > 0 && bonusTimer % 4 == 0) || (levelId == 7 && runScore % 20 == 0)) {
                                                        setSpriteFrame(unitCount, randomInRange(maxInt(bonusValue, 1), minInt(3, bonusValue + 1) + 1));
                                                        // The new unit is appended at index unitCount before
                                                        // the count grows, so this same actor loop also
                                                        // updates it this frame.
                                                        setUnitSlot(unitCount, 0, 0, 0);
                                                        unitCount++;
                                                        descriptionSeen[82] = descriptionSeen[82] + 1;
                                                    }
                                                } else {
                                                    setSpriteFrame(actor, 3);
                                                }
                                            }
                                            if (levelStats.itemCarrier == actor) {
                                                unitType[actor] = 6;
                                                objY[actor] = 2;
                                                // The chosen unit turns into a type-6 object whose
                                                // half width and half height come from image
                                                // levelStats.itemId + 204.
                                                halfWidth[actor] = getImageWidth(levelStats.itemId + 204) >> 1;
                                                halfHeight[actor] = getImageHeight(levelStats.itemId + 204) >> 1;
                                                actionType[actor] = 0;
                                            }
                                            break unitStep;
                                        }
                                        setUnitSlot(actor, 2, 0, 0);
                                        runScore++;
                                    } else {
                                        posX[actor] = randomInRange(0, screenWidth);
                                        posY[actor] = -screenHeight;
                                        // Level type 8 respawns the unit above the screen with
                                        // objY (level × 50 + 50) × 10. Level 2 gives 1500.
                                        objY[actor] = ((((objLife[actor] >> 12) & 15) * 50) + 50) * 10;
                                        setUnitState(actor, 0);
                                    }
                                } else {
                                    int nextAction;
                                    // A chaining action while airborne goes to 19. Otherwise level
                                    // 0 idles, units 1-2 under levelId 4 always take 1, and the
                                    // rest take 1 with level × 20 percent using the draw above.
                                    // Level 3 gives 60 percent.
                                    if ((lookupValue(actor, 1, 0) & 1) == 1 && actorContact[actor] == -1) {
                                        nextAction = 19;
                                    } else if (currentValue == 0) {
                                        nextAction = 0;
                                    } else if (levelId == 4 && actor >= 1 && actor <= 2) {
                                        nextAction = 1;
                                    } else if (scratchValue < currentValue * 20) {
                                        nextAction = 1;
                                    } else {
                                        nextAction = 0;
                                    }
                                    setUnitState(actor, nextAction);
                                }
                            }
                        }
                        if (actionType[actor] != 41) {
                            scratchValue = lookupValue(actor, 1, actorTimer[actor]);
                            stepX = unitFacing[actor] == 0 ? -scratchValue : scratchValue;
                            scratchValue = lookupValue(actor, 2, actorTimer[actor]);
                            stepY = -scratchValue;
                        } else {
                            stepY = 0;
                            stepX = 0;
                        }
                    } else if (unitType[actor] == 5) {
                        stepY = 0;
                        stepX = 0;
                        if (objLife[actor] <= 1) {
                            unitType[actor] = 7;
                            // When the unit flagged by case 9 expires, the frame ends at once. No
                            // scoring, timers or sequence checks run this frame.
                            if (levelType == 9 && descriptionSeen[60] == 4 && descriptionSeen[61] == actor) {
                                handleCommand(107);
                                return;
                            }
                            if (levelType == 7) {
                                descriptionSeen[76] = actor;
                                initEnemy();
                            }
                        } else if (objLife[actor] < 3) {
                            if (objLife[actor] == 2) {
                                playTrack(13);
                                shakeY = 4;
                            }
                            halfWidth[actor] = 34;
                            halfHeight[actor] = 30;
                        } else if (objLife[actor] == 11) {
                            queueEvent(actor, 9);
                        }
                        // Health doubles as a countdown for type 5. At 11 an event is queued. At 2
                        // a sound plays and the unit takes a 34 by 30 size. At 1 or below it is
                        // switched off, after which health still drops once more.
                        objLife[actor] = objLife[actor] - 1;
                        if (objLife[actor] >= 4 && actionType[actor] != 27) {
                            if (actorTimer[actor] <= 0 && actionType[actor] == 19) {
                                setUnitState(actor, 19);
                            }
                            if (actorTimer[actor] > 0 && actionType[actor] != 0) {
                                scratchValue = lookupValue(actor, 2, actorTimer[actor]);
                                stepY = -scratchValue;
                            }
                        }
                        if (actionType[actor] == 27) {
                            if (actorTimer[actor] <= 0) {
                                setUnitState(actor, 0);
                            } else {
                                scratchValue = lookupValue(actor, 1, actorTimer[actor]);
                                // Action 27 pushes units by the player's facing, not their own:
                                // facing 0 adds to x.
                                if (unitFacing[0] == 0) {
                                    posX[actor] += scratchValue;
                                } else {
                                    posX[actor] -= scratchValue;
                                }
                            }
                        }
                        if (actorTimer[actor] <= 0) {
                            actorTimer[actor] = 0;
                        }
                    } else {
                        stepX = 0;
                        stepY = 0;
                        if (unitType[actor] == 4 && actionType[actor] == 27) {
                            if (actorTimer[actor] <= 0) {
                                setUnitState(actor, 0);
                            } else {
                                scratchValue = lookupValue(actor, 1, actorTimer[actor]);
                                if (unitFacing[0] == 0) {
                                    posX[actor] += scratchValue;
                                } else {
                                    posX[actor] -= scratchValue;
                                }
                            }
                        } else if (actorTimer[actor] <= 0) {
                            scratchValue = lookupValue(actor, 1, 0);
                            if ((scratchValue & 16) == 16) {
                                actorTimer[actor] = 1;
                            } else if ((scratchValue & 1) == 1) {
                                setUnitState(actor, lookupValue(actor, 2, 0));
                            } else {
                                actorTimer[actor] = 0;
                            }
                        }
                    }
                    if (unitType[actor] != 3) {
                        updateActor();
                    }
                    if ((objLife[actor] & 2) == 2) {
                        if ((actionType[actor] == 1 || actionType[actor] == 2) && posX[actor] == prevX[actor]) {
                            // A unit with health bit 2 that walked but did not move switches to
                            // 23. It then takes 24 with an 80 percent chance at the end of that
                            // action.
                            setUnitState(actor, 23);
                        } else if (actionType[actor] == 23 && actorTimer[actor] <= 1 && randomInRange(0, 100) < 80) {
                            setUnitState(actor, 24);
                        }
                    }
                    if (isInRange(actor)) {
                        playerShoots();
                    }
                    if (actionType[actor] != 41) {
                        if (actionType[actor] == 0 && actor > 0 && (unitType[actor] == 0 || unitType[actor] == 1)) {
                            // Idle type-0 and type-1 units other than the player alternate frames
                            // 77 and 78 with timer parity, while the timer is non-negative.
                            unitFrame[actor] = ((actorTimer[actor] % 2) + 76) + 1;
                        } else {
                            unitFrame[actor] = lookupValue(actor, 0, actorTimer[actor]);
                        }
                    }
                    actorTimer[actor] = actorTimer[actor] - 1;
                }
            }
            actor++;
        }
        if (levelId - 1 == 5) {
            // levelId - 1 == 5 is levelId == 6. A per-unit slot holding 100 + k follows unit
            // k and sits 10 above its top edge (posY - 2 * half height - 10).
            loopIndex = collectibleCount - (unitCount - 1);
            while (loopIndex < collectibleCount) {
                if (collectibleState[loopIndex] > 100) {
                    scratchValue = collectibleState[loopIndex] - 100;
                    collectibleX[loopIndex] = posX[scratchValue];
                    collectibleY[loopIndex] = (posY[scratchValue] - (halfHeight[scratchValue] << 1)) - 10;
                }
                loopIndex++;
            }
        }
        if (levelType == 8 || (levelType == 12 && descriptionSeen[58] == 3 && descriptionSeen[65] < 2)) {
            bonusTimer = getUnsignedByte(mapTable[27], descriptionSeen[66]);
            // descriptionSeen[67] = 1 records a missed step. The penalty here (position reset and 10
            // off) applies on the frame after the miss, before the completion test.
            if (descriptionSeen[67] == 1) {
                descriptionSeen[65] = -1;
                healthDelta -= 10;
            }
            // The sequence completes when its last step is reached and the player stands on object
            // 0's surface at boxY[0] + boxH[0] - 1. Level type 8 then picks the next pattern
            // from a score band: under 10 from 0, under 30 from 8, under 40 from 16, otherwise
            // from 24.
            if (descriptionSeen[65] >= bonusTimer - 1 && posY[0] == boxY[0] + boxH[0] - 1) {
                descriptionSeen[65] = -1;
                if (levelType != 8 || descriptionSeen[58] == 5) {
                    descriptionSeen[66]++;
                } else {
                    if (runScore >= 40) {
                        scratchValue = 24;
                        currentValue = 36;
                    } else if (runScore < 10) {
                        scratchValue = 0;
                        currentValue = 8;
                    } else if (runScore < 30) {
                        scratchValue = 8;
                        currentValue = 16;
                    } else if (runScore < 40) {
                        scratchValue = 16;
                        currentValue = 24;
                    }
                    descriptionSeen[66] = randomInRange(scratchValue, currentValue + 1);
                }
                descriptionSeen[65] = -1;
                descriptionSeen[67] = 0;
            } else if (descriptionSeen[67] == 1) {
                descriptionSeen[67] = 0;
            } else if (descriptionSeen[65] >= 0 && actionType[0] == 0 && descriptionSeen[65] < bonusTimer - 1 && actorContact[0] > -1) {
                descriptionSeen[67] = 1;
                descriptionSeen[65] = descriptionSeen[65] + 1;
            }
            if (descriptionSeen[64] == 1 && descriptionSeen[65] < bonusTimer - 1 && pressedKey != 13 && pressedKey >= 16) {
                descriptionSeen[65] = descriptionSeen[65] + 1;
                // Pattern n keeps the expected input in patternTable row 2n and the expected action in
                // row 2n + 1. The value 126 stands for the direction the player faces, which is
                // input 16 + facing.
                scratchValue = getUnsignedByte(patternTable[descriptionSeen[66] * 2], descriptionSeen[65]);
                currentValue = getUnsignedByte(patternTable[(descriptionSeen[66] * 2) + 1], descriptionSeen[65]);
                if (scratchValue == 126) {
                    scratchValue = 16 + unitFacing[0];
                }
                if (pressedKey == scratchValue && (actionType[0] == currentValue || itemStates[10] == currentValue - 42)) {
                    descriptionSeen[67] = 2;
                    if (descriptionSeen[65] >= bonusTimer - 1) {
                        descriptionSeen[68] = 6;
                        healthDelta += descriptionSeen[27];
                        playTrack(4);
                        handleCommand(101);
                        if (levelType == 8) {
                            runScore++;
                            if (runScore >= descriptionSeen[22]) {
                                handleCommand(107);
                            }
                        }
                    }
                } else if (descriptionSeen[65] != 0) {
                    descriptionSeen[67] = 1;
                } else {
                    descriptionSeen[65] = descriptionSeen[65] - 1;
                    descriptionSeen[67] = 0;
                }
            } else if (descriptionSeen[67] != 1) {
                descriptionSeen[67] = 0;
            }
            if (descriptionSeen[67] == 1) {
                healthDelta -= descriptionSeen[28];
                descriptionSeen[68] = 6;
                playTrack(10);
                handleCommand(101);
            }
            // descriptionSeen[64] is a one-frame input flag and is always cleared here.
            descriptionSeen[64] = 0;
        }

        if (screenMode == 100 && (descriptionSeen[77] == 0 || levelType == 10)) {
            // descriptionSeen[19] toggles between 0 and 1, so in mode 100 the score moves by 1 every
            // second frame. In level type 10 it counts down instead.
            descriptionSeen[19] = descriptionSeen[19] + 1;
            if (descriptionSeen[19] > 1) {
                descriptionSeen[19] = 0;
                runScore = levelType == 10 ? runScore - 1 : runScore + 1;
            }
        }
        // Both values are capped at 32000 from above only.
        runScore = minInt(runScore, 32000);
        distanceCarry = minInt(distanceCarry, 32000);
        // descriptionSeen[18] keeps the highest score reached, except in level types 4 and 10.
        if (descriptionSeen[18] < runScore && levelType != 4 && levelType != 10) {
            descriptionSeen[18] = runScore;
        }
        if (levelId != 0 || levelType == 7) {
            // health drains by 1 per frame, except in level type 10 and in level type 12
            // outside sub-state 2, where the net change is 0.
            health--;
            if ((levelType == 12 && descriptionSeen[58] != 2) || levelType == 10) {
                health++;
            }
            // This frame's gains and penalties in healthDelta are applied once, capped at
            // descriptionSeen[43], and then cleared. When this block is skipped, healthDelta carries over
            // to the next frame.
            if (healthDelta != 0) {
                health += healthDelta;
                if (health > descriptionSeen[43]) {
                    health = descriptionSeen[43];
                }
                if (descriptionSeen[47] != 2) {
                    descriptionSeen[47] = 1;
                }
            }
            if (levelType == 10) {
                health = objY[0];
            }
            healthDelta = 0;
        }
        if (descriptionSeen[48] > 100) {
            descriptionSeen[48] = 100;
        }
        if (descriptionSeen[49] == 1) {
            // descriptionSeen[48] drops by 2 per frame, so from its cap of 100 it ends after 50 frames
            // and the player returns to type 0.
            descriptionSeen[48]--;
            descriptionSeen[48] = descriptionSeen[48] - 1;
            if (descriptionSeen[48] <= 0) {
                descriptionSeen[49] = 0;
                unitType[0] = 0;
            }
        }
    }

	// Whether the unit's current action is inside its active frame window.
	private static final boolean isInRange(int i) {
		switch (unitType[i]) {
		case 0:
		case 1:
			if (actionParams[actionParamStart[actionType[i]] + 3] > 0
					&& actorTimer[i] >= lookupValue(i, 3, 4)
					&& actorTimer[i] <= lookupValue(i, 3, 5))
				return true;
			break;
		case 5:
			if (objLife[i] == 1) {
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
		unlockStates[11] = 0;
		// A type 5 actor in state 2 or higher makes no attack.
		if (unitType[actor] == 5)
			if (objLife[actor] >= 2)
				return;
		for (loopIndex = 0; loopIndex < unitCount; loopIndex++) {
			// Unless the actor is in action 13 or either side is type 5, direction 1 reaches only
			// targets at an equal or greater x, and direction 0 only those at an equal or smaller
			// x.
			if ((unitType[loopIndex] != 5 || levelType != 7)
					&& (activeUnit == actor || loopIndex == activeUnit
							|| unitType[actor] == 5 || levelType == 10)
					&& (loopIndex != 0 || itemStates[13] == 0)
					&& (actor != 0 || unitType[loopIndex] != 4 || levelType != 9)
					&& (loopIndex != actor && actionType[loopIndex] != 26 && actionType[loopIndex] != 41
							&& actionType[loopIndex] != 31 && (unitType[loopIndex] == 5 || objY[loopIndex] > 0))
					&& (unitType[loopIndex] != 7 && unitType[loopIndex] != 2 && unitType[loopIndex] != 3)
					&& (actionType[actor] == 13 || unitType[loopIndex] == 5
							|| unitType[actor] == 5
							|| ((unitFacing[actor] != 1 || posX[actor] <= posX[loopIndex]) && (unitFacing[actor] != 0 || posX[actor] >= posX[loopIndex])))) {
				if (actionType[actor] == 13)
					lives = isNear(posY[actor], posY[loopIndex],
							halfHeight[actor] + (halfHeight[loopIndex] << 1));
				else if (unitType[loopIndex] == 4
						&& unitType[actor] != 5
						&& posY[loopIndex] - (halfHeight[loopIndex] << 1) > posY[actor]
								- halfHeight[actor])
					lives = 0;
				else if (unitType[actor] == 5)
					lives = isNear(
							posY[actor],
							posY[loopIndex],
							posY[actor] < posY[loopIndex] ? (halfHeight[loopIndex] << 1) + 5
									: (halfHeight[actor] << 1));
				else
					lives = isNear(posY[actor], posY[loopIndex],
							(halfHeight[loopIndex] << 1) + halfHeight[actor]);

				if (isNear(
						posX[actor],
						posX[loopIndex],
						halfWidth[actor] + halfWidth[loopIndex]
								+ lookupValue(actor, 3, 0)) == 1
						&& lives == 1
						|| (unitType[actor] == 1 && actionType[actor] == 9))
					if (unitType[actor] != 1 || actionType[actor] != 9
							|| (actorTimer[actor] <= 5 && lives != 0
									&& (unitFacing[0] != 0 || posX[loopIndex] <= posX[actor])
									&& (unitFacing[0] != 1 || posX[loopIndex] >= posX[actor])
									&& -cameraX - shakeX + posX[loopIndex] >= 0
									&& -cameraX - shakeX + posX[loopIndex] < screenWidth)) {
						if ((unitType[actor] == 0 || unitType[actor] == 1) && unitType[loopIndex] != 4 && unitType[loopIndex] != 6 && unitType[loopIndex] != 5)
							unitFacing[loopIndex] = 1 - unitFacing[actor];
						if (levelId == 4)
							levelStats.hitLanded = 1;

						if (actionType[loopIndex] != 26
								&& actionType[loopIndex] != 25
								&& unitType[loopIndex] == 0
								&& (unitType[actor] == 0 || unitType[actor] == 1)
								&& (actionType[loopIndex] < 27 || actionType[loopIndex] > 30) && actionType[loopIndex] != 38) {
							scratchValue = randomInRange(0, 100);
							if (loopIndex == 0) {
								// With a bits 12-15 value of 2, the player defends when the roll
								// is below 35.
								if (scratchValue < 5 + (unitStats[0] >> 12 & 0xF) * 15) {
									setUnitState(loopIndex, 25);
									itemStates[15] = 1;
								}
							} else if (objY[loopIndex] > 0
									&& scratchValue < ((objLife[loopIndex] >> 12 & 0xF) - 1)
											* 10 + (unitStats[0] >> 12 & 0xF)
											* 5) {
								if (scratchValue % 2 == 0) {
									if (randomInRange(0, 10) < 5) {
										unitFacing[loopIndex] ^= 1;
										setUnitState(loopIndex, 24);
										// Continue skips damage, effects and the hit count for
										// this target.
										continue;
									}
									setUnitState(loopIndex, 26);
									continue;
								}
								setUnitState(loopIndex, 25);
							}
						}
						if (actor == 0) {
							// A hit while the window is still open extends the combo. Every hit
							// reopens the window at 6.
							if (itemStates[9] > 0) {
								itemStates[8]++;
								levelStats.bestCombo = maxInt(levelStats.bestCombo, itemStates[8]);
							} else
								itemStates[8] = 0;
							itemStates[9] = 6;
							if (actionType[loopIndex] != 25)
								queueEvent(0, 6);
							queueEvent(0, 4);
							healthDelta += descriptionSeen[26];

							if (levelId == 4
									&& loopIndex > 2
									&& unitType[loopIndex] == 0) {
								handleCommand(107);
								// Returning here skips the remaining targets and the hit sound.
								return;
							}
							if (unitType[0] == 1) {
								descriptionSeen[48] += 2;
							}
						} else if (loopIndex == 0 && actionType[0] != 25)
							healthDelta -= descriptionSeen[28];
						descriptionSeen[48] += 2;
						if (unitType[actor] != 5) {
							scratchValue = actionParams[actionParamStart[actionType[actor]] + 5]
									- actorTimer[actor] + 1;
							// The first read gives an offset that depends on actorTimer. With an
							// entry of 4 and actorTimer of 2, the offset is 3, so it reads entry +8.
							scratchValue = actionParams[actionParamStart[actionType[actor]] + 5 + scratchValue];
							scratchValue += randomInRange(-3, 4)
									+ (itemStates[8] > 50 ? 25 : itemStates[8] / 2);
							// The stat nibble scales damage: 2 keeps it, 0 gives 80%. Multiplying
							// before dividing limits truncation.
							scratchValue = scratchValue * (8 + (unitStats[actor] >> 0 & 0xF)) / 10;
							if (levelType == 5 && actor == 0)
								scratchValue *= 2;
							if (unitType[actor] == 1)
								scratchValue *= 2;
							// This zeroes the damage after the doublings, but the flag below is
							// still consumed.
							if (actionType[loopIndex] == 25)
								scratchValue = 0;
							if (actor == 0 && descriptionSeen[25] == 1) {
								queueEvent(0, 10);
								scratchValue *= 2;
								descriptionSeen[25] = 0;
							}
							if ((loopIndex != 0 && (unitType[loopIndex] == 0 || unitType[loopIndex] == 1))
									|| (loopIndex == 0 && levelType == 10)) {
								unlockStates[14] = scratchValue;
								queueEvent(loopIndex, 5);
							}
						}

						if (unitType[loopIndex] != 6) {
							if (unitType[actor] == 5) {
								// The divisor is at least 1. A distance of 60 with a size of 20
								// gives 3, so the damage is 20/3 = 6.
								scratchValue = unitType[loopIndex] == 4 ? 20 / maxInt(
										1,
										absInt(posX[loopIndex] - posX[actor])
												/ halfWidth[loopIndex])
										: 50;
								if (loopIndex == 0) {
									unitFacing[loopIndex] = posX[actor] < posX[loopIndex] ? 0 : 1;
									itemStates[12] = 0;
									currentValue = posY[actor] < posY[loopIndex]
											- halfHeight[loopIndex] ? 38
											: 29 + randomInRange(0, 2);
									setUnitState(loopIndex, currentValue);
									popupIndex = lookupValue(0, 1, actorTimer[0]);
									if (unitFacing[0] == 0)
										posX[0] -= popupIndex;
									else
										posX[0] += popupIndex;
									posY[0] -= lookupValue(0, 2, actorTimer[0]);
								}
							}
							if (actor == 0 && levelType == 9
									&& unitType[loopIndex] == 5
									&& posY[loopIndex] < posY[1] - (halfHeight[1] << 1) - 4)
								scratchValue = 1000;
							// Unit 0 loses life only when levelType is 10.
							if (loopIndex != 0 || levelType == 10)
								objY[loopIndex] -= scratchValue;

							if (levelType == 10 && loopIndex == 0)
								descriptionSeen[47] = 1;
							if (objY[loopIndex] < 0)
								objY[loopIndex] = 0;
						}

						// Type 6 takes no damage above. Here it falls only when its life is
						// exactly 3.
						if ((unitType[loopIndex] == 4 || unitType[loopIndex] == 5) && objY[loopIndex] <= 0
								|| unitType[loopIndex] == 6 && objY[loopIndex] == 3) {
							handleCommand(102);
							if (levelType == 7 && unitType[loopIndex] == 4)
								runScore += (halfWidth[loopIndex] << 1) / 30 * ((halfHeight[loopIndex] << 1) / 30);
							playTrack(12);
							queueEvent(loopIndex, 8);
							if (unitType[loopIndex] == 5 || unitType[loopIndex] == 4)
								healthDelta += descriptionSeen[27];
							if (unitType[loopIndex] == 6) {
								scratchValue = randomInRange(0, 100);
								if (scratchValue < 60)
									objY[loopIndex] = 0;
								else
									objY[loopIndex] = 1;
								// Current Y and start Y both move up 40.
								posY[loopIndex] = prevY[loopIndex] = posY[loopIndex] - 40;
								halfHeight[loopIndex] = 3;
								halfWidth[loopIndex] = 3;
								if (objY[loopIndex] == 0)
									setUnitSlot(loopIndex, 5, -2, 0);
								actionType[loopIndex] = 0;
							} else {
								if (levelType == 7) {
									descriptionSeen[76] = loopIndex;
									// Return at once, since initEnemy respawns this unit.
									initEnemy();
									return;
								}
								unitType[loopIndex] = 7;
							}
							// A kill ends resolution for this call, so later targets are not
							// checked.
							return;
						}

						if (actionType[loopIndex] != 25 && unitType[actor] != 5) {
							switch (actionType[actor]) {
							case 9:
								scratchValue = 31;
								break;
							case 11:
								scratchValue = actionType[loopIndex] > 32 ? 38 : randomInRange(32, 35);
								break;
							default:
								if (actionType[loopIndex] < 38) {
									scratchValue = randomInRange(0, 4);
									// A roll of 0 gives 27, and any other roll v gives 28 + v, so
									// 28 is never picked.
									scratchValue = scratchValue == 0 ? 27 : 29 + scratchValue - 1;
								}
								break;
							}
							if (unitType[loopIndex] != 4
									&& unitType[loopIndex] != 6
									&& unitType[loopIndex] != 5) {
								if (actionType[loopIndex] < 38)
									setUnitState(loopIndex, scratchValue);
							} else if (actionType[loopIndex] != 27)
								setUnitState(loopIndex, 27);
						}

						if (loopIndex == 0 && actionType[0] != 25) {
							if (actionType[loopIndex] >= 27)
								itemStates[12] = 0;
							playTrack(10);
							itemStates[14] = 1;
						}
						hitEffectTimer[actor] = 1;
						// The effect sits midway, shifted 5 toward the facing. Positions 100 and
						// 120 give 105 for direction 0.
						hitEffectX[actor] = (posX[loopIndex] + posX[actor]) / 2;
						if (unitFacing[actor] == 0)
							hitEffectX[actor] -= 5;
						else
							hitEffectX[actor] += 5;
						hitEffectY[actor] = posY[actor] - halfHeight[actor];

						unlockStates[11]++;

						// On level 10, hitting the active unit hands control to the actor for +1
						// point. A knockout adds 4 more.
						if (levelType == 10
								&& loopIndex == activeUnit) {
							matchEntries[actor].score++;
							activeUnit = actor;
							matchCount = 40;
							if (objY[loopIndex] <= 0)
								matchEntries[actor].score += 4;
						}
					}
			}
		}
		if (unlockStates[11] > 0) {
			if (loopIndex == 0 && actionType[0] != 25) {
				playTrack(10);
				itemStates[14] = 1;
			}
			switch (actionType[actor]) {
			case 9:
			case 13:
			case 17:
				playTrack(7);
				break;
			case 11:
				playTrack(6);
				break;
			default:
				playTrack(5);
				break;
			}
		} else if (actor == 0) {
			if (actionType[0] == 13)
				playTrack(7);
			else if (actorTimer[0] == lookupValue(0, 0, 0)
					|| (actionType[0] == 15 && actorTimer[0] == 4))
				playTrack(3);
		}
	}

    /**
     * Runs one frame for the unit whose index is in the static actor field: move, resolve unit and
     * platform collisions, collect items, clamp to the stage, and record what the unit rests on.
     * loopIndex is a shared static, so anything called inside these loops that also uses it would
     * disturb the iteration.
     */
    private final void updateActor() {
        // hitIndex stays -1 unless a landing happens. That -1 then becomes actorContact and drives
        // the falling checks at the end.
        int hitIndex = -1; // unit or platform we landed on
        // Type 7 units are skipped entirely. Several branches below set type 7 and return, which
        // takes a unit out of further updates.
        if (unitType[actor] == 7) {
            return;
        }

        // contactKind is rebuilt every frame: 2 after landing on a unit, 1 after landing on a
        // platform, otherwise 0.
        contactKind[actor] = 0;

        int type = unitType[actor];
        if (type == 5) {
            if (levelType == 9 && posY[actor] > 0 || levelType >= 1 && levelType <= 3
                    && posY[actor] > 0) {

                unitType[actor] = 7;
                if (levelType == 9 && descriptionSeen[60] == 4)
                    this.handleCommand(107);
                return;
            }
            if (objLife[actor] <= 3) {
                return;
            }
        }

        if (posY[actor] - 84 > 0) { // below the screen
            if (levelType == 5 && actor != 0 && type == 0) {
                setUnitSlot(actor, 0, -1, descriptionSeen[70]);
            } else if (levelType == 7) {
                posX[actor] = -9999;
                descriptionSeen[76] = actor;
                initEnemy();
            } else if (descriptionSeen[2] == 1 || actor != 0) {
                if (levelType == 1) {
                    unitType[actor] = 7;
                    return;
                }
                // respawn above the screen
                prevY[actor] = posY[actor] = -levelHeight - 42;

                if (levelId == 2) {
                    posX[actor] = randomInRange(50, 220);
                    prevX[actor] = posX[actor];
                }
                moveMode[actor] = 4;
                return;
            }
        } else if (levelType == 1 && type != 5 && posY[actor] < -cameraMaxY && actor != 0) {
            unitType[actor] = 7;
            return;
        }

        // prevX and prevY must be saved before posX and posY change. Every
        // collision test below sweeps from the previous to the new position, so moving this later
        // would make units pass through each other and through platforms.
        prevX[actor] = posX[actor];
        prevY[actor] = posY[actor];
        if (levelType == 5) {
            moveMode[actor] = 5;

        } else {
            if (actionType[actor] == 24 && moveMode[actor] == 4) {
                stepX = 0;
            }
        }

        // stepX is static and is changed in place here. Setting it to zero, negating it or
        // doubling it also changes the step used by every unit updated after this one in the same
        // frame.
        if ((actionType[actor] == 23 ||
                actionType[actor] == 19 || actionType[actor] == 21)) {
            if (moveMode[actor] == 3)
                stepX *= -1;
            else if (moveMode[actor] == 4)
                stepX = 0;
            else if (moveMode[actor] == 5)
                stepX *= 2;
        }

        posX[actor] += stepX;
        if (levelType == 4 && matchCount == 0 && actionType[actor] == 19) {
            posY[actor] += stepY * 2;
        } else {
            posY[actor] += stepY;
        }
        // gravity
        if (posY[actor] >= prevY[actor] && (type != 0 && type != 1 || (objLayer[actor] & 4) != 4)
                && actionType[actor] != 3 && (levelType != 9 || type != 4)
                && (type != 5 || actionType[actor] != 21)) {
            posY[actor] += 15;
            if (levelType == 4)
                posY[actor] += 30;
        }

        // Swept width is the horizontal step plus the full width, since halfWidth holds half the
        // width. Example: a step of 6 with halfWidth 10 gives 26.
        int colWidth = (absInt(posX[actor] - prevX[actor]) + halfWidth[actor] * 2);
        int actorMidX = (posX[actor] + prevX[actor]) / 2;
        // unit vs unit collision
        for (loopIndex = 0; loopIndex < unitCount; loopIndex++) {
            if (loopIndex == actor || actionType[loopIndex] == 41
                    || !(levelType == 7
                    ? (type != 5 || unitType[loopIndex] != 0 && unitType[loopIndex] != 1)
                    && (unitType[loopIndex] != 5 || type != 0 && type != 1)
                    && (unitType[loopIndex] != 5 || type != 5)
                    : levelType != 1 && levelType != 2 || type != 5 || loopIndex <= 0)
                    || unitType[loopIndex] == 7
                    || unitType[loopIndex] == 3
                    || type == 0 && unitType[loopIndex] == 0 && actor == 0 && actionType[0] == 13)
                continue;
            int otherWidth = (absInt(posX[loopIndex] - prevX[loopIndex]) + halfWidth[loopIndex] * 2);
            if (isNear(posX[loopIndex], posX[actor], (colWidth + otherWidth) / 2)
                    == 1 && (isNear(posY[loopIndex], posY[actor], 1 + (halfHeight[loopIndex] * 2)) == 1
                    || isNear(prevY[loopIndex], prevY[actor],
                    absInt(prevY[actor] - posY[actor]) + halfHeight[loopIndex] * 2 + 1) == 1)) {

                if ((actor != 0 && levelType >= 1 && levelType <= 3) && type == 5 && loopIndex == 0
                        && objLife[actor] >= 4) {
                    objLife[actor] = 3;
                }
                // pickup
                else if ((type == 0 || type == 1) && unitType[loopIndex] == 6
                        && actor == 0 && objY[loopIndex] != 3) {
                    switch (objY[loopIndex]) {
                        case 1:
                            healthDelta += descriptionSeen[27];
                            unitType[loopIndex] = 7;
                            playTrack(4);
                            break;
                        case 2:
                            unlockFlag(levelStats.itemId);
                            levelStats.itemCarrier = 0;
                            this.playTrack(4);
                            unitType[loopIndex] = 0;
                            objY[loopIndex] = 50 * (objLife[loopIndex] >> 12 & 15) + 50;
                            halfWidth[loopIndex] = 22; // width
                            halfHeight[loopIndex] = 21; // height
                            posY[loopIndex] = -cameraMaxY;
                            break;
                        default:
                            break;
                    }

                    if (levelType == 7 && unitType[loopIndex] == 7) {
                        descriptionSeen[76] = loopIndex;
                        initEnemy();
                    }
                } else {

                    scratchValue = halfHeight[loopIndex] * 2;

                    if (prevY[actor] <= posY[loopIndex] - scratchValue && posY[actor] >= posY[loopIndex] - scratchValue) { // landing on top of the other unit
                        // This break leaves the whole unit loop, not just this pair. When two
                        // units of type 0 or 1 land on each other, the remaining units are not
                        // checked this frame.
                        if ((type == 0 || type == 1) && (unitType[loopIndex] == 0
                                || unitType[loopIndex] == 1))
                            break;

                        if (type == 0 || type == 1) {
                            // Player-type units need 15 more overlap on each side to stand on
                            // another unit, so edge contacts fall through to the push-apart
                            // branch.
                            if (isNear(posX[loopIndex], posX[actor], (otherWidth + colWidth - 30) / 2) != 1)
                                continue;
                        }
                        posY[actor] = posY[loopIndex] - scratchValue;
                        // hitIndex, and later actorContact, can hold a unit index here but a
                        // platform index at the platform landings. Code that reads actorContact as
                        // a platform index, as boxKind[actorContact[...]] does, relies on which
                        // case happened.
                        hitIndex = loopIndex;

                        contactKind[actor] = 2;
                        timeLeft = 0;
                        if (levelType == 9 && type == 5 && actionType[actor] == 19
                                && unitType[loopIndex] == 4) {
                            timeLeft = 1;
                            shakeY = -5;
                        }
                        if ((type == 0 || type == 1) && (objLayer[actor] & 16) == 16
                                || (actionType[actor] == 24 && actorTimer[actor] <= 2)
                                || timeLeft == 1) { // bounce
                            if (actor == 0) {
                                shakeY = -5;
                                this.playTrack(14);
                            }

                            setUnitState(actor, 21);
                            resumeAction[actor] = defaultAction;
                        }

                    } else {
                        // A unit standing on this one is not pushed sideways.
                        if (contactKind[loopIndex] == 2 && actorContact[loopIndex] == actor) {
                            continue;
                        }
                        scratchValue = posY[loopIndex] > posY[actor] ? loopIndex : actor;
                        if (isNear(posY[loopIndex], posY[actor], halfHeight[loopIndex] * 2) != 1) {
                            if (isNear(prevY[loopIndex], prevY[actor], halfHeight[loopIndex] * 2) != 1)
                                continue;
                        }
                        int otherMidX = (posX[loopIndex] + prevX[loopIndex]) / 2;
                        // half of the horizontal overlap
                        scratchValue = ((colWidth + otherWidth) / 2 - absInt(actorMidX - otherMidX)) / 2;

                        if (otherMidX < actorMidX && actorMidX < posX[loopIndex] || prevX[actor] > prevX[loopIndex])
                            scratchValue = -scratchValue;
                        if (actorContact[loopIndex] >= 0 && (type == 0 || type == 1)) {
                            if (boxKind[actorContact[loopIndex]] == 6 && type == 4)
                                posX[actor] -= scratchValue;
                            else if (boxKind[actorContact[loopIndex]] == 5 && type == 4)
                                posX[actor] += scratchValue;
                            else if ((levelType != 10 || actor == 0 || loopIndex == 0 || type != 0
                                    && type != 1 || unitType[loopIndex] != 0 && unitType[loopIndex] != 1)
                                    && (actionType[actor] != 13 || unitType[loopIndex] == 4 || unitType[loopIndex] == 5)) {
                                // push the units apart
                                posX[actor] -= scratchValue;
                                // Types 4, 5 and 6 are never pushed, so the moving unit takes the
                                // whole overlap by being shifted twice.
                                if (unitType[loopIndex] != 4 && unitType[loopIndex] != 6 && unitType[loopIndex] != 5)
                                    posX[loopIndex] += scratchValue;
                                else
                                    posX[actor] -= scratchValue;
                            }
                        }
                    }
                }
            }
        }

        if (type == 5) {
            if (levelType >= 1 && levelType <= 3)
                return;
            if (levelType == 9 && contactKind[actor] == 2 && actorContact[actor] == 0) {
                halfWidth[actor] = 70;
                halfHeight[actor] = 52;
                playTrack(13);
                shakeY = 4;
                objLife[actor] = 1;
                return;
            }
        }
        int halfH = (halfHeight[actor] * 2);

        // unit vs platform collision
        for (loopIndex = 0; loopIndex < boxCount; loopIndex++) {
            // Units of type 0 and 1 always use a half-width of 15 against platforms, whatever
            // halfWidth holds.
            popupIndex = halfWidth[actor];
            if (type == 0 || type == 1)
                popupIndex = 15;
            if (posX[actor] + popupIndex < boxX[loopIndex] ||
                    posX[actor] - popupIndex > boxX[loopIndex] + boxW[loopIndex]) {
                continue;
            }
            switch (boxKind[loopIndex]) {
                case 1:
                    popupIndex = boxY[loopIndex] + boxH[loopIndex];
                    bonusTimer = boxY[loopIndex];
                    // Platforms whose top is above -cameraMaxY are ignored.
                    if (bonusTimer < -cameraMaxY) {
                        break;
                    }
                    // vertical overlap of the unit with the platform
                    bonusValue = absInt(boxH[loopIndex]) + halfH
                            - (maxInt(posY[actor], boxY[loopIndex])
                            - minInt(posY[actor] - halfH, boxY[loopIndex] + boxH[loopIndex]));
                    if (bonusValue <= 0) {
                        if (prevY[actor] >= popupIndex && prevY[actor] <= bonusTimer) {
                            bonusValue = 1;
                        }
                    }
                    scratchValue = 0;
                    if (actionType[actor] == 19) {
                        scratchValue = 15;
                    }

                    // A landing counts if the unit was at most 10 past the surface last frame and
                    // now reaches it. Units in action 19 are caught 15 early. They are snapped one
                    // above the surface.
                    if (prevY[actor] <= popupIndex + 10 && posY[actor] >= popupIndex - scratchValue) {
                        // landed on the platform
                        posY[actor] = popupIndex - 1;
                        hitIndex = loopIndex;
                        contactKind[actor] = 1;
                        if ((type != 0 && type != 1 || (objLayer[actor] & 16) != 16)
                                && (actionType[actor] != 23 && actionType[actor] != 24 || actorTimer[actor] > 2)) {
                            if (actor != 0 && type != 5 && (objLife[actor] & 1) == 1 && contactKind[actor] == 1
                                    && actorContact[actor] > 0
                                    && (boxKind[actorContact[actor]] == 1 || boxKind[actorContact[actor]] == 0)
                                    && (posX[actor] - halfWidth[actor] < boxX[loopIndex]
                                    && posX[actor] + halfWidth[actor] + 10 < boxX[loopIndex] + boxW[loopIndex]
                                    || posX[actor] - halfWidth[actor] - 10 > boxX[loopIndex]
                                    && posX[actor] + halfWidth[actor] > boxX[loopIndex] + boxW[loopIndex])
                                    && (absInt(posX[0] - posX[actor]) > 50 || posY[0] != posY[actor])) {
                                setUnitState(actor, 0);
                            }
                            // This break only leaves the switch, not the platform loop. A later
                            // platform can still move posY and replace hitIndex, so the last
                            // matching platform wins.
                            break;
                        }
                        setUnitState(actor, 21);
                        resumeAction[actor] = defaultAction;
                        if (actor == 0) {
                            shakeY = -5;
                            this.playTrack(14);
                            if (levelType >= 1 && levelType <= 3) {
                                healthDelta += descriptionSeen[26] * 2;
                                queueEvent(0, 7);
                                break;
                            }
                            if (levelType == 4 && objLife[2] == 0) {
                                descriptionSeen[52] = 0;
                                unlockStates[19] = 2;
                                markVisited();
                            }
                        }
                        break;
                    }
                    // Head bump from below. scratchValue is half the platform width minus the
                    // distance from the unit's swept centre to the platform centre. Example: width
                    // 60 at x 100 with the unit centre at 120 gives 30 - 20 = 10 > 0, so the unit
                    // is knocked into state 19.
                    if (prevY[actor] - halfH >= bonusTimer && posY[actor] - halfH < bonusTimer) {
                        // hitting the platform from below
                        scratchValue = (boxW[loopIndex] >> 1) -
                                absInt(((posX[actor] + prevX[actor]) >> 1) -
                                        (boxX[loopIndex] + (boxW[loopIndex] >> 1)));
                        if (scratchValue > 0) {
                            setUnitState(actor, 19);
                            posY[actor] = boxY[loopIndex] + 42;
                            // Clearing hitIndex keeps a head bump from counting as standing on the
                            // platform.
                            hitIndex = -1;
                            break;
                        }
                        // With the centre outside the platform, the unit is put just beside the
                        // nearer edge, half its width away.
                        if (posX[actor] < boxX[loopIndex] + (boxW[loopIndex] >> 1)) {
                            posX[actor] = boxX[loopIndex] - halfWidth[actor];
                        } else {
                            posX[actor] = boxX[loopIndex] + boxW[loopIndex] + halfWidth[actor];
                        }
                        if (actor == 0 && posX[0] < 27) {
                            // Returning here skips the bounds clamp and the actorContact update
                            // for this frame.
                            this.handleCommand(107);
                            return;
                        }
                        break;
                    }
                    if (bonusValue > 0) { // push out sideways

                        scratchValue = boxW[loopIndex] >> 1;
                        // When prevX is exactly at the platform centre, neither branch runs and
                        // posX is left as it is.
                        if (prevX[actor] > boxX[loopIndex] + scratchValue) {
                            posX[actor] = boxX[loopIndex] + boxW[loopIndex] + halfWidth[actor];
                        } else if (prevX[actor] < boxX[loopIndex] + scratchValue) {
                            posX[actor] = boxX[loopIndex] - halfWidth[actor];
                        }

                        if (actionType[actor] == 2 && actor == 0) {
                            scratchValue = posX[actor] - cameraX;
                        }
                    }
                    break;

                default:
                    // Kind 8, and kind 7 with boxState of 1 or 2, are not solid and are passed
                    // through.
                    if (boxKind[loopIndex] == 8 ||
                            (boxKind[loopIndex] == 7 && boxState[loopIndex] > 0 && boxState[loopIndex] < 3))
                        break;
                    popupIndex = boxY[loopIndex] + boxH[loopIndex];

                    bonusTimer = boxY[loopIndex];
                    if (bonusTimer < -cameraMaxY) {
                        break;
                    }
                    scratchValue = 0;
                    if (actionType[actor] == 19) {
                        scratchValue = 15;
                    }
                    if (prevY[actor] <= popupIndex + 10 && posY[actor] >= popupIndex - scratchValue) {
                        // landed on the platform
                        posY[actor] = popupIndex - 1;
                        hitIndex = loopIndex;
                        contactKind[actor] = 1;
                        // This holds for kind 6 with unitFacing 0 and for kind 5 with unitFacing
                        // 1.
                        if ((boxKind[loopIndex] - 5 == 1 - (unitFacing[actor] - 0)
                                && actionType[actor] == 0)) {
                            moveMode[actor] = 3;
                        }
                        // Kind 3 turns into kind 4 on the first landing and never turns back here.
                        if (boxKind[loopIndex] == 3) {
                            boxKind[loopIndex] = 4;
                        }

                        if (((type == 0 || type == 1) && ((objLayer[actor] & 16) == 16))
                                || ((actionType[actor] == 23
                                || actionType[actor] == 24) && actorTimer[actor] <= 2)) {
                            setUnitState(actor, 21);
                            resumeAction[actor] = defaultAction;
                            if (boxKind[loopIndex] - 5 == 1 - (unitFacing[actor] - 0)) {
                                moveMode[actor] = 3;
                            }
                            if (actor == 0) {
                                shakeY = -5;
                                playTrack(14);
                                if (levelType >= 1 && levelType <= 3) {
                                    healthDelta += descriptionSeen[26] * 2;
                                    queueEvent(0, 7);
                                }
                            }
                        }
                    }
                    break;
            }
        }
        if ((levelType == 1 || levelType == 2) && actor == 0 && actionType[actor] == 13
                && contactKind[actor] > -1 && actorTimer[actor] == 4) {
            healthDelta += (descriptionSeen[26] * 2);
            queueEvent(0, 7);
        }
        // collectibles
        for (loopIndex = 0; loopIndex < collectibleCount && (type == 0 || type == 1); loopIndex++) {
            if (collectibleState[loopIndex] != 1 || (levelId != 6 && actor != 0))
                continue;

            currentValue = absInt(posX[actor] - prevX[actor]) + halfWidth[actor] * 2;
            if (isNear(collectibleX[loopIndex], posX[actor], ((currentValue + 10) >> 1)) != 1 ||
                    isNear(collectibleY[loopIndex], posY[actor] + 5, halfHeight[actor] * 2 + 1) != 1)
                continue;
            if (actor == 0) {
                if (levelId == 6) {
                    runScore++;
                }
                this.playTrack(4);
                descriptionSeen[36]++;
                if (levelType == 5) {
                    healthDelta += descriptionSeen[27] >> 1;
                }
                collectibleState[loopIndex] = 0;
                collectibleTimer[loopIndex] = 20;
                continue;
            }
            if ((objLayer[actor] & 64) == 64 || actionType[actor] == 41)
                continue;
            // The top slots of the collectible arrays are kept per unit. Example: collectibleCount 30,
            // unitCount 4, actor 2 gives slot 28. Unit 0 never reaches here because of the
            // continue above.
            level = collectibleCount - (unitCount - actor);
            collectibleState[level] = actor + 100;
            collectibleX[level] = posX[actor];
            collectibleY[level] = posY[actor] - halfHeight[actor] * 2 - 10;
            // Bit 64 marks a unit as already carrying one. The check above stops it taking a
            // second.
            objLayer[actor] = objLayer[actor] | 64;
            collectibleState[loopIndex] = 0;
        }

        if (levelId == 6 && descriptionSeen[36] == descriptionSeen[35]) {
            if (descriptionSeen[37] == 0) {
                health = descriptionSeen[43];
                descriptionSeen[47] = 1;
            }
            if (++descriptionSeen[37] > 20) {
                descriptionSeen[37] = 0;
                descriptionSeen[36] = 0;
                // descriptionSeen[35] is held at one below the pool size collectibleCount - (unitCount - 1).
                if (++descriptionSeen[35] >= collectibleCount - (unitCount - 1)) {
                    descriptionSeen[35] = collectibleCount - (unitCount - 1) - 1;
                }
                // reactivate descriptionSeen[35] random free slots
                scratchValue = 0;
                currentValue = randomInRange(0, collectibleCount - (unitCount - 1));
                // This loop only ends after descriptionSeen[35] slots with collectibleState 0 have been set
                // to 1. The pool must therefore hold at least that many free slots. After each hit a
                // new random start is drawn, and on a taken slot the scan steps forward and wraps
                // to 0.
                while (scratchValue != descriptionSeen[35]) {
                    if (collectibleState[currentValue] == 0) {
                        collectibleState[currentValue] = 1;
                        currentValue = randomInRange(0, collectibleCount - (unitCount - 1));
                        scratchValue++;
                    } else {
                        currentValue++;
                    }
                    if (currentValue >= collectibleCount - (unitCount - 1)) {
                        currentValue = 0;
                    }
                }
            }
        }

        // screen bounds
        if (levelType == 8) {
            if (posX[actor] <= -64) {
                // Wrapping also resets prevX, or the next swept width would span the whole stage.
                prevX[actor] = posX[actor] = levelWidth + 64;
            } else if (posX[actor] > levelWidth + 64) {
                posX[actor] = -64;
                prevX[actor] = posX[actor];
            }
        } else if (levelType == 7) {
            if (actor == 0) {
                if (posX[0] < 10)
                    posX[0] = 10;
                else if (posX[0] > levelWidth - 10)
                    posX[0] = levelWidth - 10;
            }
        } else {
            // The 27 margin matches the posX[0] < 27 test after a head bump.
            if (posX[actor] < 27) {
                posX[actor] = 27;
            } else if (posX[actor] > levelWidth - 27) {
                posX[actor] = levelWidth - 27;
            }

            if (levelType == 10 && posY[actor] > boxY[2] + boxH[2]) {
                posY[actor] = boxY[2] + boxH[2];
            }
        }

        if (hitIndex == -1) {
            if (((type == 0 || type == 1) && (objLayer[actor] & 8) == 8)) {
                setUnitState(actor, 19);
            }
        } else if (actor == 0 && actionType[actor] != 23) {
            itemStates[11] = 0;

            itemStates[10] = -1;
        }
        // This catches the first frame after leaving a surface: the unit had contact last frame,
        // has none now and is in state 19.
        if (actor == 0 && actorContact[actor] > 0 && hitIndex == -1 && actionType[actor] == 19) {
            itemStates[11] = 2;
            itemStates[6] = 0;
        }
        // actorContact is written last on purpose. The checks above read it as the previous
        // frame's contact, e.g. the test just before sees "was resting, now airborne while in
        // state 19".
        actorContact[actor] = hitIndex;

        // This compares against -descriptionSeen[24], so it depends on that value being set for the
        // current stage.
        if (actor == 0 && posY[0] - 42 > -descriptionSeen[24] && descriptionSeen[2] == 0) {
            this.handleCommand(107);
            return;
        }
    }

    private static final void drawPanel() {
        final int frameLeft = 12;
        // frame drawn twice: shadow first, then the frame itself
        for (loopIndex = 0; loopIndex < 2; loopIndex++) {
            setTextColor(loopIndex == 1 ? 0 : descriptionSeen[39]);
            level = (1 - loopIndex) * 2;
            drawHLine(frameLeft + level, frameLeft + descriptionSeen[44] + level, 9 + level);
            fillRectCorners(frameLeft + level, 18 + level, frameLeft + descriptionSeen[44] + level, 19 + level);
            fillRectCorners(frameLeft - 1 + level, 10 + level, frameLeft + level, 18 + level);
            fillRectCorners(frameLeft + descriptionSeen[44] - 1 + level, 10 + level, frameLeft + descriptionSeen[44] + 1 + level, 18 + level);
        }

        setTextColor(3);
        if (descriptionSeen[47] == 1) {
            setTextColor(0x89);
        }
        fillRectCorners(frameLeft + 1, 10, frameLeft + descriptionSeen[44] - 1, 18);

        drawVLine(frameLeft, 11, 17);
        drawVLine(frameLeft + descriptionSeen[44], 11, 17);

        // The health ratio is taken in tenths of a percent, then cut to whole percent. For
        // example, health 450 of maximum 600 gives 45000 / 60 = 750, which is 75 percent.
        // descriptionSeen[43] must be at least 10, or the divisor is zero.
        bonusValue = health * 100 / (descriptionSeen[43] / 10);
        bonusTimer = bonusValue / 10;
        // This is the number of lit segments out of descriptionSeen[45]; at 100 percent or more
        // every segment is lit.
        popupIndex = (bonusTimer >= 100) ? descriptionSeen[45] : (bonusTimer * descriptionSeen[45] / 100);

        for (loopIndex = 0; loopIndex < descriptionSeen[45]; loopIndex++) {
            scratchValue = 2;

            if (loopIndex < popupIndex) {
                // The first four segments share one colour. The next twenty step to a new colour
                // every four segments (0x6d, 0x71, ...), and any further segments use 0x89.
                scratchValue = (loopIndex < 4) ? 0x4e : ((loopIndex < 24) ? (0x6d + (loopIndex - 4) / 4 * 4) : 0x89);
            }

            setTextColor(scratchValue);
            fillRectCorners(14 + loopIndex * 3, 12, 14 + loopIndex * 3 + 1, 16);
        }

        // The marker's x follows the fill: 17 plus the same percentage of the frame width
        // descriptionSeen[44].
        descriptionSeen[46] = 17 + bonusTimer * descriptionSeen[44] / 100;
        final int markerY = 10;
        for (loopIndex = 0; loopIndex < 2; loopIndex++) {
            drawImageMirrored(descriptionSeen[46] - loopIndex, markerY, 15, loopIndex);
        }

        bonusValue = 0;
        if (itemStates[14] == 0) {
            if (bonusTimer < 30) {
                drawImage(descriptionSeen[46], markerY, 16);
            } else if (bonusTimer > 70) {
                for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                    drawImageMirrored(descriptionSeen[46] - loopIndex, markerY, 17, loopIndex);
                }
            }
        }

        // When descriptionSeen[47] is 1, the flash overlay is drawn and the state moves to 2. On
        // the next frame it falls to 0, so the flash lasts one frame.
        if (descriptionSeen[47] == 1 || itemStates[14] == 1) {
            for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                drawImageMirrored(descriptionSeen[46] - loopIndex, markerY, 18, loopIndex);
                if (itemStates[14] == 1) {
                    drawImageMirrored(descriptionSeen[46] - loopIndex, markerY, 73, loopIndex);
                }
            }

            descriptionSeen[47] = 2;
        } else {
            descriptionSeen[47] = 0;
        }
        // itemStates[14] is consumed here, so it must be raised again on every frame that should
        // show overlay 73.
        itemStates[14] = 0;

        // Level type 8 has no second bar.
        if (levelType == 8) {
            return;
        }

        final int barLeft = 19;

        setTextColor(3);
        drawHLine(barLeft, 84, barY);
        drawHLine(barLeft, 84, barY + 3 + 2);

        setTextColor(0);
        drawHLine(barLeft - 1, 85, barY - 1);
        drawHLine(barLeft - 1, 85, barY + 3 + 3);

        for (level = 0; level < 2; level++) {
            drawImageMirrored(barLeft + 66 * level, barY, 33, level);
        }

        // The normal icon shows only while the bar is below 100 and not on an odd tick of a blink
        // (descriptionSeen[49] == 1).
        if (descriptionSeen[48] < 100 && (descriptionSeen[49] != 1 || animTick % 2 != 1)) {
            for (level = 0; level < 2; level++) {
                drawImageMirrored(barLeft - 10 + level, barY - 5, 34, level);
            }
        } else {
            // blinking variant of the bar icon
            for (level = 0; level < 2; level++) {
                drawImageMirrored(barLeft - 10 + level, barY - 5, 35, level);
            }
        }

        setTextColor(0);
        fillRectCorners(barLeft, barY + 1, barLeft + 65, barY + 3 + 1);

        setTextColor(34);
        if (descriptionSeen[49] == 1) {
            setTextColor(3 * 32 + 18);
        }
        if (descriptionSeen[48] > 0) {
            // descriptionSeen[48] is already a percentage, so the fill is that share of the
            // 65-pixel track.
            int len = descriptionSeen[48] * 100 / 100;
            fillRectCorners(barLeft, barY + 1, barLeft + 65 * len / 100, barY + 3 + 1);
        }
    }

    private static final void drawLabels() {
        if (descriptionSeen[77] == 0 || levelType == 10) {
            baseY = 33;
            baseX = screenWidth - 4;
            // Level type 10 shows only the first entry, drawn with type 19 instead of 18.
            for (loopIndex = 0; loopIndex < ((levelType == 10) ? 1 : 2); loopIndex++) {
                if (loopIndex == 0) {
                    timeLimit = 9;
                    timeLeft = 3;
                    bonusValue = runScore;
                } else {
                    timeLimit = 15;
                    timeLeft = -1;
                    bonusValue = descriptionSeen[18];
                }

                // Text is right-aligned: baseX is the right edge, and the call returns the new
                // left edge for the next item.
                baseX = drawTimeText(bonusValue, baseX, baseY + timeLeft, (levelType == 10) ? 19 : (18 + loopIndex));

                if (loopIndex == 0 && levelType != 10) {
                    baseX -= 9;
                    drawImage(baseX--, baseY, 36);
                }
            }
        }

        if (descriptionSeen[77] == 5 || descriptionSeen[77] == 1 || descriptionSeen[77] == 2 || descriptionSeen[77] == 3 || descriptionSeen[77] == 4) {
            baseX = screenWidth - 10;
            baseY = 33;
            // Modes 1 and 4 draw no icon, so the number starts at screenWidth - 10.
            if (!(descriptionSeen[77] == 4 || descriptionSeen[77] == 1)) {
                baseX -= getImageWidth(39 + (descriptionSeen[77] - 1));
                drawImage(baseX + 2, baseY + 14, 39 + (descriptionSeen[77] - 1));
            }

            baseX = drawTimeText(runScore, baseX, baseY + 3, 10);

            if (levelType == 10) {
                return;
            }

            baseX -= getImageWidth(36) - 2;
            drawImage(baseX--, baseY, 36);
            baseX = drawTimeText(descriptionSeen[18], baseX, baseY - 1, 11);
        }
    }

    private static final void drawSummary() {
        bonusTimer = screenWidth - 16 - 2;
        timeLeft = 0;
        // The 145-pixel frame ends at screenWidth - 14. With a width of 240 it spans x = 81 to
        // 226.
        unlockStates[7] = bonusTimer - 141;
        unlockStates[8] = 6;
        drawFrame();
        scratchText = intToString(scratchText, totalScoreLow);

        baseX = drawTimeText(totalScoreLow, bonusTimer, 8, 11);
        // unlockStates[5] holds the digit count of the totalScoreLow call just made, so it must be
        // read before any other drawTimeText call.
        timeLeft = unlockStates[5];

        // totalScoreLow becomes the low four digits and totalScoreHigh the higher ones. For example,
        // totalScoreLow 37 and totalScoreHigh 2 read as 20037.
        if (totalScoreHigh > 0) {
            // pad with zeros up to four digits
            for (lives = 4 - timeLeft; lives > 0; lives--) {
                baseX = drawTimeText(0, baseX, 8, 11);
            }

            drawTimeText(totalScoreHigh, baseX, 8, 11);
        }

        unlockStates[26] = screenWidth - 13;
        unlockStates[27] = 36;
        drawRankTitle();
    }

    /**
     * Callers must set unlockStates[7] and [8] to the frame's top-left corner first.
     */
    private static final void drawFrame() {
        setTextColor(1);
        drawRoundRectCorners(unlockStates[7], unlockStates[8] - 1, unlockStates[7] + 145, unlockStates[8] + 22 + 1, 2);
        setTextColor(0);
        fillRectCorners(unlockStates[7] + 34, unlockStates[8] + 3 - 1, unlockStates[7] + 142, unlockStates[8] + 19 + 1);
        drawImage(unlockStates[7] + 4, unlockStates[8] + 4, 128);
    }

    private static final void drawCounter() {
        drawPlayFrame();
        // This reduces to 1 < itemStates[7] < 8. In that range the counter drops by 2 per call:
        // once here and once below.
        if (itemStates[7] <= 8 && itemStates[7] < 8 && itemStates[7] > 1) {
            scratchValue = attachX[unitFrame[0]];
            currentValue = attachY[unitFrame[0]];
            // The value -127 in attachX means no overlay. It is left unflipped so that the loop
            // below still recognises it.
            if (unitFacing[0] == 1 && scratchValue != -127) {
                scratchValue = -scratchValue;
            }

            for (loopIndex = 0; loopIndex < 2 && scratchValue != -127; loopIndex++) {
                drawImageMirrored(-cameraX - shakeX + posX[0] + scratchValue, cameraY + shakeY + posY[0] + currentValue, 5 + (animTick + loopIndex) % 2, loopIndex);
            }
            // The image slides left as the counter falls. With a width of 240, counts 7, 5 and 3
            // give x = 200, 120 and 40.
            drawImage(screenWidth - screenWidth / 6 * (8 - itemStates[7]),
                    maxInt(0, originY + posY[0] - halfHeight[0] - 15 - getImageHeight(7)),
                    7);
            itemStates[7]--;
        }

        // Only the decrement that lands exactly on 0 switches unit 0 to type 1. Values of 8 and
        // above count down by one without drawing.
        if (--itemStates[7] == 0) {
            unitType[0] = 1;
        }
    }

    /**
     * The result is both returned and left in unlockStates[9].
     */
    private static final int lookupValue(int unitIndex, int kind, int index) {
        unlockStates[9] = 0;
        // A negative index yields 0 and skips every table.
        if (index < 0) return 0;

        if (unitType[unitIndex] == 1) {
            if (actionType[unitIndex] == 4 || actionType[unitIndex] == 6 ||
                    actionType[unitIndex] == 9 || actionType[unitIndex] == 13 ||
                    actionType[unitIndex] == 11 ||
                    actionType[unitIndex] == 15 || actionType[unitIndex] == 17) {
                unlockStates[9] = 1;
            }
        } else if (unitType[unitIndex] == 6 || unitType[unitIndex] == 4) {
            if (actionType[unitIndex] == 27) {
                unlockStates[9] = 1;
            }
        } else if (unitType[unitIndex] == 5) {
            unlockStates[9] = 1;
        }

        // Some unit type and action pairs read the next row (action + 1).
        unlockStates[9] = unlockStates[9] + actionType[unitIndex];
        // NOTE: получение основного значения
        if (kind == 0) {
            if (index == 0) {
                unlockStates[9] = actionLengths[unlockStates[9]];
            } else {
                unlockStates[9] = stepFrames[actionStepStart[unlockStates[9]] + index - 1];
            }
        } else if (kind == 1) {
            if (index == 0) {
                unlockStates[9] = actionParams[actionParamStart[unlockStates[9]]];
            } else {
                unlockStates[9] = stepDX[actionStepStart[unlockStates[9]] + index - 1];
            }
        } else if (kind == 2) {
            if (index == 0) {
                unlockStates[9] = actionParams[1 + actionParamStart[unlockStates[9]]];
            } else {
                unlockStates[9] = stepDY[actionStepStart[unlockStates[9]] + index - 1];
            }
        } else {
            if (index == 0) {
                unlockStates[9] = actionParams[3 + actionParamStart[unlockStates[9]]];
            } else if (index == 1) {
                unlockStates[9] = actionParams[2 + actionParamStart[unlockStates[9]]];
            } else {
                unlockStates[9] = actionParams[actionParamStart[unlockStates[9]] + index];
            }
        }
        // NOTE: преобразование основного значения
        if (kind == 2 || kind == 1) {
            // For kinds 1 and 2 with index above 0, the value is scaled by 1.5 and then by (8 +
            // bits 4–7 of unitStats) / 10, so 0.8 to 2.3, truncating at each step. For example, 20
            // becomes 30, then 24 with nibble 0.
            if (index > 0) {
                unlockStates[9] = unlockStates[9] * 3 / 2;
                unlockStates[9] = unlockStates[9] * (8 + (unitStats[unitIndex] >> 4 & 0xf)) / 10;
            }
        }
        return unlockStates[9];
    }

    /**
     * This places a new unit in slot descriptionSeen[76], to the left of the leftmost unit.
     */
    private static final void initEnemy() {
        // find the leftmost active unit
        timeLeft = 0;
        scratchValue = 0;
        for (loopIndex = 1; loopIndex < 9; loopIndex++) {
            // The search starts at x = 0, so only negative positions count. If none qualify, slot
            // 0 is used at x 0. A value of -9999 marks an empty slot, and type 7 is skipped.
            if (posX[loopIndex] != -9999 && unitType[loopIndex] != 7 && posX[loopIndex] < scratchValue) {
                scratchValue = posX[loopIndex];
                timeLeft = loopIndex;
            }
        }

        currentValue = randomInRange(0, 20);
        if (currentValue < 3) {
            unitType[descriptionSeen[76]] = 6;
            objY[descriptionSeen[76]] = 3;
            bonusTimer = 1;
            popupIndex = 1;
            bonusValue = 51;
            actionType[descriptionSeen[76]] = 0;
        } else {
            if (currentValue == 3) {
                setUnitSlot(descriptionSeen[76], 5, -30, -495);
                objLife[descriptionSeen[76]] = 18 - randomInRange(0, 14);
                return;
            }
            unitType[descriptionSeen[76]] = 4;
            currentValue = trigValue(minInt(90, runScore / 5));
            popupIndex = currentValue / 100 + (randomInRange(0, 100) < 5 ? 2 : 1);
            bonusTimer = 1 + randomInRange(0, 4 + currentValue / 18);
            bonusValue = 30;
            objY[descriptionSeen[76]] = popupIndex * bonusTimer * 25;
        }
        // halfWidth and halfHeight hold half the width and half the height, each derived as
        // cells × cell size / 2.
        halfWidth[descriptionSeen[76]] = popupIndex * bonusValue >> 1;
        halfHeight[descriptionSeen[76]] = bonusTimer * bonusValue >> 1;
        // The gap is measured from edge to edge: the leftmost unit's left half, a random spacing
        // in cells, and then this unit's own half width.
        posX[descriptionSeen[76]] = scratchValue - halfWidth[timeLeft] - (randomInRange(0, 2) + popupIndex) * bonusValue - halfWidth[descriptionSeen[76]];
        prevX[descriptionSeen[76]] = posX[descriptionSeen[76]];
        // A unit placed beyond -750 is marked type 7, which the leftmost search ignores.
        if (posX[descriptionSeen[76]] < -750) {
            unitType[descriptionSeen[76]] = 7;
        }
        posY[descriptionSeen[76]] = -495;
        prevY[descriptionSeen[76]] = posY[descriptionSeen[76]];
        actionType[descriptionSeen[76]] = 0;
    }

    /**
     * This draws value right to left ending at x and returns the left edge. It leaves the digit
     * count in unlockStates[5]. Types select the glyph set (164 + unlockStates[4] + digit, or
     * 331 + digit for 13 and 24).
     */
    private static final int drawTimeText(int value, int x, int y, int type) {
        unlockStates[2] = value;
        unlockStates[5] = 0;
        if (type == 5) {
            unlockStates[3] = 16;
            unlockStates[4] = 30;
            setTextColorMode(3);
        } else if (type == 10 || type == 18 || type == 20 || type == 21) {
            unlockStates[3] = 9;
            unlockStates[4] = 10;
        } else if (type == 11 || type == 19 || type == 22 || type == 23) {
            unlockStates[3] = 0;
            unlockStates[4] = 0;
        } else if (type == 12) {
            unlockStates[3] = 9;
        } else if (type == 24) {
            unlockStates[3] = 9;
            unlockStates[4] = 10;
        } else if (type == 13 || type == 14 || type == 15 || type == 16 || type == 17) {
            unlockStates[3] = 9;
            unlockStates[4] = 10;
        } else {
            unlockStates[3] = 16;
            unlockStates[4] = 30;
            setTextColorMode(type - 1);
        }

        // digits are drawn right to left
        do {
            // time types: two digits of seconds, then minutes
            if (type == 18 || type == 19 || type == 15 || type == 17 || type == 21) {
                // For time types, the first two digits are seconds (value % 60), then minutes, and
                // at least four digits are drawn. For example, 125 shows as 02:05.
                if (unlockStates[5] == 0) {
                    unlockStates[2] = value % 60;
                }
                if (unlockStates[5] == 2) {
                    unlockStates[2] = value / 60;
                }
            }

            unlockStates[6] = unlockStates[2] % 10;
            if (type == 11 || type == 19) {
                x -= getImageWidth(164 + (unlockStates[4] + unlockStates[6])) - 2;
                drawImage(x, y, 164 + (unlockStates[4] + unlockStates[6]));
            } else if (type == 13 || type == 24 || type == 14 || type == 15 || type == 16 || type == 17 || type == 21 || type == 20 || type == 22 || type == 23) {
                x -= ((type == 22 || type == 23) ? (getImageWidth(164 + (unlockStates[4] + unlockStates[6])) - 1) : unlockStates[3]);
                if (type == 13 || type == 24) {
                    drawImage(x, y, 331 + unlockStates[6]);
                } else {
                    drawImage(x, y, 164 + (unlockStates[4] + unlockStates[6]));
                }
            } else {
                x -= unlockStates[3];
                drawImage(x, y, 164 + (unlockStates[4] + unlockStates[6]));
            }
            unlockStates[2] /= 10;
            unlockStates[5]++;
            // After the second digit, time types insert the separator image (38, or 37 for type
            // 19).
            if (unlockStates[5] == 2) {
                if (type == 18 || type == 15 || type == 17 || type == 21) {
                    x -= 4;

                    if (type == 15 || type == 17 || type == 21) {
                        if (type == 15) {
                            drawImageSet(x, y + 1, 38, 0x1EC, 38);
                        } else if (type == 17) {
                            drawImageSet(x, y + 1, 38, 0x3C6, 38);
                        } else {
                            drawImage(x, y + 1, 38);
                        }
                    } else {
                        drawImage(x, y + 1, 38);
                    }
                } else if (type == 19) {
                    x -= getImageWidth(37) - 1;
                    drawImage(x, y + 2, 37);
                    x--;
                }
            }
        } while (
                unlockStates[2] > 0 ||
                        ((type == 18 || type == 19 || type == 15 || type == 17 || type == 21) && unlockStates[5] < 4)
        );
        // A value of 0 still draws one "0", because the loop runs at least once.
        return x;
    }
    
    // x == -1 takes the position from box y, x == -2 keeps the current position
    private static final void setUnitSlot(int slot, final int type, final int x, final int y) {
        // slot == -1: search a free slot for this type
        if (slot == -1) {
            if (type != -1) {
                // In levelType 1 and 2 each type owns a pair of slots: type 0 uses 1..2, type -2
                // uses 3..4, type 5 uses 5..6. A slot is free when its unitType is 7. If both are
                // taken, nothing is spawned.
                if (levelType == 1 || levelType == 2) {
                    if (type == 0) {
                        slot = 1;
                    }
                    else if (type == -2) {
                        slot = 3;
                    }
                    else if (type == 5) {
                        slot = 5;
                    }
                    level = slot;
                    while (level < slot + 2 && unitType[level] != 7) {
                        ++level;
                    }
                    if (level == slot + 2) {
                        return;
                    }
                }
                else {
                    // Searching starts at 1, so slot 0 is only ever set by an explicit slot
                    // argument.
                    level = 1;
                    while (level < unitCount && unitType[level] != 7) {
                        ++level;
                    }
                }
            }
            else {
                // Boss slots are taken while collectibleState is 1, and only the first collectibleCount entries
                // are searched.
                level = 0;
                while (level < collectibleCount && collectibleState[level] == 1) {
                    ++level;
                }
            }
            if (level == unitCount) {
                return;
            }
            slot = level;
        }
        if (type == -1) {
            if (x == -1) {
                // Centres the boss on box y horizontally, using half of boxW[y], and places it
                // 15 above the box's lower edge. Example: boxX 40, boxW 30 gives x = 55.
                collectibleX[slot] = boxX[y] + (boxW[y] >> 1);
                collectibleY[slot] = boxY[y] + boxH[y] - 15;
            }
            else if (x != -2) {
                collectibleX[slot] = x;
                collectibleY[slot] = y;
            }
            collectibleState[slot] = 1;
        }
        else {
            // Type 2 ignores x and y; its position is derived from the existing posX and posY in
            // case 2.
            if (type != 2) {
                if (x == -1) {
                    posX[slot] = boxX[y] + (boxW[y] >> 1);
                    posY[slot] = boxY[y] + boxH[y];
                }
                else if (x != -2) {
                    posX[slot] = x;
                    posY[slot] = y;
                }
            }
            switch (type) {
                case -2: {
                    unitType[slot] = 6;
                    objY[slot] = 1;
                    halfWidth[slot] = (halfHeight[slot] = 3);
                    actionType[slot] = 0;
                    break;
                }
                case 0: {
                    unitType[slot] = type;
                    // Reads bits 12..15 of the slot's previous objLife, so this must run
                    // before anything rewrites objLife for this slot. Nibble 3 gives 3 * 50 +
                    // 50 = 200; the range is 50..800.
                    objY[slot] = (objLife[slot] >> 12 & 0xF) * 50 + 50;
                    if (levelId == 4) {
                        objY[slot] = 1;
                    }
                    if (levelType == 10) {
                        if (slot == 0) {
                            descriptionSeen[60] = 0;
                        }
                        objY[slot] = 100;
                    }
                    halfWidth[slot] = 22;
                    halfHeight[slot] = 21;
                    // A box-placed type 0 skips the random level-data position and the bonus roll.
                    if (x == -1) {
                        if (levelType == 1) {
                            objLife[slot] |= 1;
                            setSpriteFrame(slot, 0);
                        }
                        setUnitState(slot, 0);
                        break;
                    }
                    // Layout of spawnPoints[layoutIndex]: byte 0 holds the count n, bytes 1..n the
                    // tile columns and bytes n+1..2n the matching tile rows. moveMode holds n only
                    // until it is set to 2 below.
                    moveMode[slot] = getUnsignedByte(spawnPoints[layoutIndex], 0);
                    level = randomInRange(0, moveMode[slot]);
                    posX[slot] = getUnsignedByte(spawnPoints[layoutIndex], 1 + level) * 16;
                    // Tile rows in spawnPoints are counted from the stage's top row, so byte 2 of
                    // levelLayouts[layoutIndex] is subtracted and one row added before scaling.
                    // Example: row byte 10, top row 4 gives (10 - 4 + 1) * 16 = 112.
                    posY[slot] = (getUnsignedByte(spawnPoints[layoutIndex], 1 + moveMode[slot] + level) - getUnsignedByte(levelLayouts[layoutIndex], 2) + 1) * 16;
                    unitType[slot] = 0;
                    setUnitState(slot, 23);
                    moveMode[slot] = 2;
                    // randomInRange runs only when bit 0x4 of levelStats.flags is set, because of
                    // short-circuit evaluation. A nonzero levelStats.itemCarrier means a slot already
                    // holds the pick, and no second one is made.
                    if ((levelStats.flags & 0x4) == 0x4 && randomInRange(0, 100) < 5 && levelStats.itemCarrier == 0) {
                        // For levelId values other than 6, 5, 3 and 2, levelStats.itemId keeps its
                        // previous value.
                        if (levelId == 6) {
                            levelStats.itemId = 1;
                        }
                        else if (levelId == 5) {
                            levelStats.itemId = 17;
                        }
                        else if (levelId == 3) {
                            levelStats.itemId = 23;
                        }
                        else if (levelId == 2) {
                            levelStats.itemId = 11;
                        }
                        levelStats.itemCarrier = slot;
                        int available = 1;
                        // levelStats.itemId indexes a 32-bit set split into 16-bit halves: 0..15 in
                        // itemStates[0] and itemStates[2], 16..31 in itemStates[1] and itemStates[3]. Example: 23
                        // tests bit 7 of itemStates[1] and itemStates[3]. Values of 32 and up always count
                        // as available.
                        if (levelStats.itemId < 16) {
                            if ((itemStates[0] & 1 << levelStats.itemId) != 0x0 || (itemStates[2] & 1 << levelStats.itemId) != 0x0) {
                                available = 0;
                            }
                        }
                        else if (levelStats.itemId < 32 && ((itemStates[1] & 1 << levelStats.itemId - 16) != 0x0 || (itemStates[3] & 1 << levelStats.itemId - 16) != 0x0)) {
                            available = 0;
                        }
                        // If either flag word already has the bit, the pick is dropped by clearing
                        // levelStats.itemCarrier, so another spawn can try again.
                        if (available == 0) {
                            levelStats.itemCarrier = 0;
                        }
                    }
                    break;
                }
                case 2: {
                    // Type 2 keeps the old unitType in objLayer before overwriting it, and
                    // converts the stored position by the current anchor, camera and velocity
                    // values instead of taking x and y.
                    objLayer[slot] = unitType[slot];
                    unitType[slot] = type;
                    posX[slot] = -cameraX - shakeX + posX[slot];
                    posY[slot] = cameraY + shakeY + posY[slot];
                    actorTimer[slot] = 6;
                    break;
                }
                case 5: {
                    unitType[slot] = 5;
                    halfWidth[slot] = 5;
                    halfHeight[slot] = 9;
                    objY[slot] = 80;
                    if (levelType == 1 || levelType == 2) {
                        objY[slot] = 1;
                    }
                    setUnitState(slot, 19);
                    moveMode[slot] = 4;
                    unitFacing[slot] = (unitFrame[slot] = 0);
                    if (levelType == 9) {
                        // Health grows with depth. With posY 100, (-300 - 100) / -20 = 20 goes to
                        // absInt, and 11 plus a roll between 6 and 15 is added.
                        objLife[slot] = absInt((-300 - posY[slot]) / -20) + 11 + randomInRange(6, 15);
                        break;
                    }
                    if (levelType >= 1 && levelType <= 3) {
                        objLife[slot] = 300;
                        break;
                    }
                    objLife[slot] = 18;
                    break;
                }
                default: {
                    break;
                }
            }
            // Matching previous and current positions makes the first frame show no movement.
            prevX[slot] = posX[slot];
            prevY[slot] = posY[slot];
        }
    }
    
    private static final void drawActorMarker() {
        // These offsets must match the ones in drawActorInfo, or the text will not land inside
        // this marker.
        if (screenMode == 100 && (levelType == 8 || levelType == 12)) {
            bonusTimer = 10 * ((unitFacing[actor] == 0) ? -1 : 1);
            bonusValue = -6;
        }
        else {
            bonusTimer = getUnsignedByte(mapTable[12], objLayer[actor]);
            bonusValue = getUnsignedByte(mapTable[13], objLayer[actor]);
            // The table bytes come back as 0..255 and are sign-extended here. Example: 250 becomes
            // -6.
            if (bonusTimer > 127) {
                bonusTimer -= 256;
            }
            if (bonusValue > 127) {
                bonusValue -= 256;
            }
        }
        // Integer division truncates toward zero, so -5 scales to -7 and 5 to 7.
        bonusTimer = bonusTimer * 3 / 2;
        bonusValue = bonusValue * 3 / 2;
        scratchValue = originX + posX[actor] + bonusTimer;
        currentValue = originY + posY[actor] + bonusValue;
        int left;
        int top;
        int right;
        int bottom;
        if (objLife[actor] == 0) {
            // Clamps the box top, currentValue - 97, to 0 so a box near the top of the screen
            // stays on screen.
            if (currentValue - 97 < 0) {
                currentValue = 97;
            }
            for (level = 0; level < 2; ++level) {
                // Two mirrored halves 40 px apart, starting 18 px left of the anchor.
                drawImageMirrored(scratchValue + 2 - 20 + 40 * level, currentValue - 97, 20, level);
                drawImageMirrored(scratchValue + 2 - 20 + 40 * level, currentValue - 97 + 37, 21, level);
                setTextColor(3);
                fillRectCorners(scratchValue + 2 - 20, currentValue - 97 + 37 * level, scratchValue + 2 - 20 + 40, currentValue - 97 + 37 * level + 1);
            }
            drawImage(scratchValue, currentValue - 97 + getImageHeight(20) + getImageHeight(21) - 5, 22);
            setTextColor(0);
            left = scratchValue + 2 - 20;
            top = currentValue - 97 + 2;
            right = scratchValue + 2 - 20 + 40;
            bottom = currentValue - 97 + 37 - 1;
        }
        else {
            // Panels for actors with health are centred horizontally on the screen. Only the
            // pointer image below still follows the actor's x.
            scratchValue = screenCenterX - 75;
            currentValue = maxInt(currentValue - 138 - 10, 3);
            setTextColor(3);
            for (level = 0; level < 2; ++level) {
                // For i = 1 this gives screenWidth - (w + 20), the mirror of the left position.
                // Example: screenWidth 240 with image width 10 gives 30 and 210.
                drawImageMirrored(getImageWidth(20) + 20 + (screenWidth - 2 * (getImageWidth(20) + 20)) * level, currentValue, 20, level);
                drawImageMirrored(getImageWidth(21) + 20 + (screenWidth - 2 * (getImageWidth(21) + 20)) * level, currentValue + getImageHeight(20) + 2 * rowHeight + getImageHeight(21), 21, level);
                fillRectCorners(getImageWidth(20) + 20, currentValue + (getImageHeight(20) + 2 * rowHeight + getImageHeight(21)) * level, getImageWidth(20) + 20 + screenWidth - 2 * (getImageWidth(21) + 20), currentValue + (getImageHeight(20) + 2 * rowHeight + getImageHeight(21)) * level + 1);
                fillRectCorners(20 + (screenWidth - 40 - 2) * level, currentValue + getImageHeight(20), 20 + (screenWidth - 40 - 2) * level + 1, currentValue + getImageHeight(20) + 2 * rowHeight + 1);
            }
            drawImage(originX + posX[actor] + bonusTimer, currentValue + getImageHeight(20) + 2 * rowHeight + getImageHeight(21) - 2, 22);
            setTextColor(0);
            fillRectCorners(getImageWidth(20) + 20, currentValue + 2, getImageWidth(20) + 20 + screenWidth - 2 * (getImageWidth(20) + 20), currentValue + getImageHeight(20) + 2 * rowHeight + getImageHeight(21) - 1);
            left = 22;
            top = currentValue + getImageHeight(20);
            right = screenWidth - 20 - 2 - 1;
            bottom = currentValue + getImageHeight(20) + 2 * rowHeight + 1;
        }
        // Both branches set the inner bounds, and this one rectangle fills whichever box was
        // drawn.
        fillRectCorners(left, top, right, bottom);
    }

    // The selection page needs no set-up: its colours, prompt position and flags are in place.
    private static final void prepareSelection() {
    }

    // Nor anything to finish: the panel behind the prompt is redrawn on every frame.
    private static final void finishSelection() {
    }

    private static final void drawActorInfo() {
        // Must stay in step with drawActorMarker so the text sits inside the same box.
        if (screenMode == 100 && (levelType == 8 || levelType == 12)) {
            timeLimit = 10 * ((unitFacing[actor] == 0) ? -1 : 1);
            starCount = -6;
        }
        else {
            timeLimit = getUnsignedByte(mapTable[12], objLayer[actor]);
            starCount = getUnsignedByte(mapTable[13], objLayer[actor]);
            if (timeLimit > 127) {
                timeLimit -= 256;
            }
            if (starCount > 127) {
                starCount -= 256;
            }
        }
        timeLimit = timeLimit * 3 / 2;
        starCount = starCount * 3 / 2;
        scratchValue = originX + posX[actor] + timeLimit;
        currentValue = originY + posY[actor] + starCount;
        if (objLife[actor] == 0) {
            if (currentValue - 97 < 0) {
                currentValue = 97;
            }
            setColorsAligned(3, 4, 1);
            scratchText = strcpy(scratchText, descriptionTexts[21 + objLayer[actor]]);
            drawTextLine(scratchValue + 2, currentValue - 97 + getImageHeight(20) / 3, scratchText);
            return;
        }
        scratchValue = screenCenterX - 75;
        currentValue = maxInt(currentValue - 138 - 10, 3) + 7;
        scratchValue -= 8;
        currentValue += 6;
        // The wrap width must be set before wrapTextLines runs.
        wrapState.maxWidth = 159;
        // descriptionSeen[52] picks the text source: 0 uses per-actor entries, with two entries per
        // actor in the 34 table; 1 uses 78 + descriptionSeen[57]. Any other value reuses the previous
        // wrapSource.
        if (descriptionSeen[52] == 0) {
            unlockStates[18] = objLayer[actor];
            checkTargetReached();
            if (descriptionSeen[21] == 0) {
                wrapSource = strcpy(wrapSource, descriptionTexts[((descriptionSeen[20] == 0) ? 66 : 54) + objLayer[actor]]);
            }
            else {
                wrapSource = strcpy(wrapSource, descriptionTexts[34 + objLayer[actor] * 2 + descriptionSeen[16]]);
            }
        }
        else if (descriptionSeen[52] == 1) {
            wrapSource = strcpy(wrapSource, descriptionTexts[78 + descriptionSeen[57]]);
        }
        wrapTextLines();
        // descriptionSeen[54] names the descriptionSeen entry that holds the last page index, with 3 lines per
        // page. Seven lines give (7 - 1) / 3 = 2. Actor attribute 3 outside level 12 gets one
        // extra page for the selection drawn below.
        descriptionSeen[descriptionSeen[54]] = (wrapState.lineCount - 1) / 3 + ((objLayer[actor] == 3 && levelType != 12 && descriptionSeen[21] == 0) ? 1 : 0);
        setColorsAligned(3, 4, 0);
        // dialogPage is the current page; at most 3 lines are drawn, and fewer on the last page.
        for (level = 0; level < 3 && dialogPage * 3 + level < wrapState.lineCount; ++level) {
            drawText(scratchValue - 3, currentValue + level * rowHeight, lineTexts[dialogPage * 3 + level]);
        }
        // The continue marker blinks on even animTick values while more pages follow.
        if (dialogPage < descriptionSeen[descriptionSeen[54]] && animTick % 2 == 0) {
            drawImage(screenWidth / 2, currentValue + level * rowHeight + 5, 106);
        }
        descriptionSeen[55] = 1;
        // On the extra page the selection replaces the text, and the method returns before the
        // level 12 buttons.
        if (objLayer[actor] == 3 && descriptionSeen[55] == 1 && dialogPage == descriptionSeen[descriptionSeen[54]] && descriptionSeen[21] == 0) {
            prepareSelection();
            finishSelection();
            drawText(scratchValue - 3, currentValue, uiTexts[35]);
            // bonusTimer alternates between 45 and 46, choosing both the image (386 or 387) and the
            // attachX and attachY entries.
            bonusTimer = 45 + animTick % 2;
            drawImageMirrored(scratchValue + 75, currentValue + rowHeight + 39, 341 + bonusTimer, 0);
            drawImageMirrored(scratchValue + 75 + attachX[bonusTimer], currentValue + rowHeight + 39 + attachY[bonusTimer], 229, 0);
            return;
        }
        // Two buttons 60 px apart, highlighted by menuCursors[8]. The highlighted one uses image 142
        // + index, the same ids the unhighlighted drawImageSet calls use.
        if (levelType == 12 && descriptionSeen[58] == 0 && descriptionSeen[55] == 1) {
            baseX = scratchValue + 21;
            baseY = currentValue + 2 * rowHeight;
            for (loopIndex = 0; loopIndex < 2; ++loopIndex) {
                setTextColor((menuCursors[8] == loopIndex) ? 127 : 1);
                fillRoundRectCorners(baseX + 60 * loopIndex, baseY, baseX + 60 * loopIndex + 46, baseY + 15, 2);
                if (menuCursors[8] == loopIndex) {
                    drawImage(baseX + 60 * loopIndex, baseY, 79 + (63 + loopIndex));
                }
                else if (loopIndex == 0) {
                    drawImageSet(baseX + 60 * loopIndex, baseY, 142, 1464, 63);
                }
                else {
                    drawImageSet(baseX + 60 * loopIndex, baseY, 143, 1549, 64);
                }
            }
        }
    }
    
    private static final void drawIconRow() {
        bonusValue = screenHeight + (boxY[0] + boxH[0]) + 15;
        scratchValue = getUnsignedByte(mapTable[27], descriptionSeen[66]);
        // Each of the n icons is 13 px wide with 4 px gaps, so the row spans 13n + 4(n - 1). Five
        // icons give 81, starting 41 px left of screenCenterX.
        bonusTimer = screenCenterX - (13 * scratchValue + 4 * (scratchValue - 1)) / 2 - 1;
        setTextColor(0);
        fillRoundRectCorners(bonusTimer - 10, screenHeight + (boxY[0] + boxH[0]) + 4, screenCenterX + (screenCenterX - bonusTimer) - 4, screenHeight + (boxY[0] + boxH[0]) + 28, 2);
        for (level = 0; level < scratchValue; ++level) {
            currentValue = getUnsignedByte(patternTable[descriptionSeen[66] * 2], level);
            // Code 126 becomes 16 or 17 depending on the facing of unit 0.
            if (currentValue == 126) {
                currentValue = 16 + unitFacing[0];
            }
            // Codes 16 and 17 share image 23; 17 draws it mirrored.
            if (currentValue == 16 || currentValue == 17) {
                timeLeft = ((currentValue == 16) ? 0 : 1);
                // Icons after index descriptionSeen[65] use set 1634, and icons up to and including it
                // use set 1713.
                if (level > descriptionSeen[65]) {
                    drawImageSetMirrored(bonusTimer, bonusValue, 23, timeLeft, 1634, 23);
                }
                else {
                    drawImageSetMirrored(bonusTimer, bonusValue, 23, timeLeft, 1713, 23);
                }
            }
            else if (level > descriptionSeen[65]) {
                // Other codes map to image 24 + (code - 18). Example: code 20 gives image 26.
                drawImageSet(bonusTimer, bonusValue, 0 + (24 + (currentValue - 18)), 1634, 0 + (24 + (currentValue - 18)));
            }
            else {
                drawImageSet(bonusTimer, bonusValue, 0 + (24 + (currentValue - 18)), 1713, 0 + (24 + (currentValue - 18)));
            }
            if (descriptionSeen[67] == 1 && descriptionSeen[65] == level) {
                drawImage(bonusTimer, bonusValue, 27);
            }
            bonusTimer += 18;
        }
        // descriptionSeen[68] counts effect frames down by one per draw.
        if (descriptionSeen[68] > 0) {
            --descriptionSeen[68];
            setTextColor(109);
            // Draws at 3 x 3 pixel offsets around the centre with four sizes, 35 to 44.
            if (descriptionSeen[67] == 2 && descriptionSeen[65] == scratchValue - 1) {
                for (level = -1; level < 2; ++level) {
                    for (lives = -1; lives < 2; ++lives) {
                        for (loopIndex = 0; loopIndex < 4; ++loopIndex) {
                            drawCircle(screenCenterX + level, screenCenterY + lives, 35 + loopIndex * 3, 35 + loopIndex * 3);
                        }
                    }
                }
            }
            else if (descriptionSeen[67] == 1) {
                // Twelve shifted pairs of diagonals form a thick cross.
                for (loopIndex = 0; loopIndex < 12; ++loopIndex) {
                    drawLine(screenCenterX - loopIndex - 35 + 6, screenCenterY - 35 - 12, screenCenterX - loopIndex + 35 + 6, screenCenterY + 35 + 12);
                    drawLine(screenCenterX + loopIndex + 35 - 6, screenCenterY - 35 - 12, screenCenterX + loopIndex - 35 - 6, screenCenterY + 35 + 12);
                }
            }
        }
    }
    
    private static final void drawPanelFrame() {
        fillScreen(133);
        setTextColor(90);
        fillRectColor(panelLeft, panelTop, screenWidth - panelLeft, footerY - panelTop, 5);
        drawImage(screenCenterX - 84, maxInt(1, screenCenterY - 115), 53);
        drawInventoryGrid();
    }
    
    private static final void drawInventoryGrid() {
        setColorsAligned(3, 4, 1);
        currentValue = maxInt(21, screenCenterY - 90);
        for (loopIndex = 0; loopIndex < 4; ++loopIndex, currentValue += 19) {
            scratchValue = screenCenterX - 85;
            for (lives = 0; lives < 8; ++lives, scratchValue += 22) {
                // Cells are numbered row * 8 + column, 0..31. Example: row 2, column 3 is 19,
                // which is bit 3 of itemStates[1].
                popupIndex = loopIndex * 8 + lives;
                if (popupIndex < 16) {
                    bonusTimer = itemStates[0];
                }
                else {
                    bonusTimer = itemStates[1];
                    popupIndex -= 16;
                }
                bonusTimer = (bonusTimer >> popupIndex & 0x1);
                // Only the cell at row descriptionSeen[74], column descriptionSeen[75] opens the detail panel.
                // halfRow shifts the whole panel up.
                if (descriptionSeen[74] == loopIndex && descriptionSeen[75] == lives) {
                    setTextColor(1);
                    fillRectCorners(screenCenterX - 88, screenCenterY + 13 - halfRow, screenCenterX + 87, screenCenterY + 54 - halfRow);
                    setTextColor(90);
                    drawRectOutline(scratchValue - 4 + 3, currentValue - 4 + 3, scratchValue - 4 + 21 + 3, currentValue - 4 + 21 + 3);
                    setTextColor(0);
                    fillRectCorners(screenCenterX - 85, screenCenterY + 16 - halfRow, screenCenterX - 51, screenCenterY + 51 - halfRow);
                    fillRectCorners(screenCenterX - 45, screenCenterY + 27 - halfRow, screenCenterX + 84, screenCenterY + 51 - halfRow);
                    setTextColor(69);
                    drawHLine(screenCenterX - 45, screenCenterX + 84, screenCenterY + 39 - halfRow);
                    bonusValue = loopIndex * 8 + lives;
                    // An owned item's image is centred using its size and offset; otherwise
                    // placeholder image 54 is shown.
                    if (bonusTimer == 1) {
                        drawImage(screenCenterX - 67 - ((getImageWidth(204 + bonusValue) >> 1) - getImageOffsetX(204 + bonusValue)), screenCenterY + 34 - ((getImageHeight(204 + bonusValue) >> 1) - getImageOffsetY(204 + bonusValue)) - halfRow, 204 + bonusValue);
                    }
                    else {
                        drawImage(screenCenterX - 67, screenCenterY + 34 - halfRow, 54);
                    }
                    for (level = 0; level < 4; ++level) {
                        drawImage(screenCenterX - 45 + 40 * level, screenCenterY + 16 - halfRow, 0 + (56 + level));
                    }
                    for (level = 0; level < 4; ++level) {
                        // attributeTable holds 4 bytes per item, used as the points of a small graph.
                        rowBuffer[level] = getUnsignedByte(attributeTable, (loopIndex * 8 + lives) * 4 + level);
                    }
                    setTextColor(122);
                    for (level = 0; level < 3; ++level) {
                        // Each value is drawn value * 6 px above the baseline; a value of 5 gives
                        // 30 px. The last segment ends 1 px short so it stays inside the box edge
                        // at screenCenterX + 84.
                        drawLine(screenCenterX - 45 + 43 * level, screenCenterY + 51 - rowBuffer[level] * 4 * 3 / 2 - halfRow, screenCenterX - 45 + 43 * (level + 1) - ((level == 2) ? 1 : 0), screenCenterY + 51 - rowBuffer[level + 1] * 4 * 3 / 2 - halfRow);
                    }
                    bonusValue = minInt(screenCenterY + 67 - halfRow, screenHeight - 34 - halfRow);
                    setTextColor(0);
                    fillRectCorners(screenCenterX - 87, bonusValue + 1, screenCenterX + 85, bonusValue + 1 + rowHeight);
                    // 172 is the name box width, from screenCenterX - 87 to screenCenterX + 85.
                    timeLeft = 172;
                    timeLimit = measureText(itemNames[loopIndex * 8 + lives]);
                    // names wider than the box scroll horizontally
                    if (timeLimit > timeLeft) {
                        setColorsAligned(3, 4, 0);
                        setClipRect(screenCenterX - 87, bonusValue + 1, screenCenterX + 85, bonusValue + 1 + rowHeight);
                        for (level = 0; level < 2; ++level) {
                            // Two copies timeLimit + 20 apart, so the second copy enters as the
                            // first leaves.
                            drawTextLine(screenCenterX - 87 + 7 - starCount + (timeLimit + 20) * level, bonusValue + 1, itemNames[loopIndex * 8 + lives]);
                        }
                        resetClip();
                        starCount += 4;
                        // The scroll offset advances 4 px per frame and wraps at text width + 20.
                        // starCount is also written by drawActorInfo.
                        starCount %= timeLimit + 20;
                    }
                    else {
                        drawTextLine(screenCenterX, bonusValue + 1, itemNames[loopIndex * 8 + lives]);
                    }
                }
                setTextColor(90);
                // Cell frames are drawn after the detail panel so the grid stays on top of it.
                fillRectCorners(scratchValue + 3, currentValue + 3, scratchValue + 15, currentValue + 15);
                if (descriptionSeen[74] == loopIndex && descriptionSeen[75] == lives) {
                    setTextColor(3);
                    drawRectOutline(scratchValue - 4, currentValue - 4, scratchValue - 4 + 21, currentValue - 4 + 21);
                }
                // Owned items get colour 0, others colour 3.
                setTextColor((bonusTimer == 1) ? 0 : 3);
                fillRectCorners(scratchValue, currentValue, scratchValue + 12, currentValue + 12);
            }
        }
    }

  private static final void drawEntity(int id) {
    bonusTimer = originX + posX[id];
    bonusValue = originY + posY[id];
    if (objLayer[id] == 11) {
      setTextColor(90);
      drawRectOutline(bonusTimer - 24, bonusValue - 70, (bonusTimer + 24) - 3, bonusValue - 3);
    }
    currentValue = 0;
    // The record starts with a count n followed by n static sprite ids. Next comes the animated
    // count and frames, then the wobble count and ids.
    scratchValue = getUnsignedByte(mapTable[14 + objLayer[id]], currentValue);
    currentValue += scratchValue + 1;

    // Static layers
    for (level = scratchValue; level > 0; level--) {
      // The entries are drawn last to first.
      drawImageMirrored(bonusTimer, bonusValue, 476 - 235 + getUnsignedByte(mapTable[14 + objLayer[id]], level), unitFacing[id]);
    }

    // Animated layer, cycling with the frame counter
    scratchValue = getUnsignedByte(mapTable[14 + objLayer[id]], currentValue);
    // A single-frame animated layer is only shown on odd ticks, so it blinks.
    if (scratchValue > 0 && (scratchValue != 1 || animTick % 2 != 0)) {
      drawImageMirrored(bonusTimer, bonusValue, 476 - 235 + getUnsignedByte(mapTable[14 + objLayer[id]], currentValue + (animTick % scratchValue) + 1), unitFacing[id]);
    }
    currentValue += scratchValue + 1;

    // Wobbling layers
    scratchValue = getUnsignedByte(mapTable[14 + objLayer[id]], currentValue);
    for (level = scratchValue; level > 0; level--) {
      popupIndex = getUnsignedByte(mapTable[14 + objLayer[id]], currentValue + level);
      timeLeft = timeLimit = 0;
      // timeLimit is 0 or -1. Sprites 22, 27 and 29 bob the opposite way, and 29 also shifts 5
      // right on odd ticks.
      timeLimit = -(animTick % 2);
      if (popupIndex == 22 || popupIndex == 27) {
        timeLimit *= -1;
      } else if (popupIndex == 29) {
        timeLeft = animTick % 2 == 0 ? 0 : 5;
        timeLimit *= -1;
      }
      drawImageMirrored(bonusTimer + timeLeft, bonusValue + timeLimit, 476 - 235 + popupIndex, unitFacing[id]);
    }

    if (objLayer[id] == 12) {
      drawImage(bonusTimer - 8, bonusValue - 24, 285);
    }
  }

  private static final int computeRank() {
    if (totalScoreHigh >= 1) {
      // Any ten-thousands at all give index 10.
      return 1000 / 100;
    }
    if (totalScoreLow >= 2000) {
      return minInt(10, 4 + (totalScoreLow - 2000) / 250);
    }
    // Below 2000 this yields 0 to 3. The result selects mapTable[30] and mapTable[31 + n] in
    // drawRankTitle.
    return totalScoreLow / 500;
  }

  private static final void drawRankTitle() {
    level = computeRank();
    // The start x is reset from screenCenterX only while it still equals screenCenterX. Each call then
    // moves it left by 36 and by every glyph width.
    if (unlockStates[26] == screenCenterX) {
      unlockStates[26] = screenCenterX + (16 + getUnsignedByte(mapTable[30], level) * 3 / 2) / 2;
    }

    unlockStates[26] -= 36;
    drawImage(unlockStates[26], unlockStates[27], 476 - 366);

    // Glyphs are drawn right to left; a zero entry is a gap
    loopIndex = getUnsignedByte(mapTable[31 + level], 0);
    for (; loopIndex > 0; loopIndex--) {
      scratchValue = getUnsignedByte(mapTable[31 + level], loopIndex);
      if (scratchValue == 0) {
        unlockStates[26] -= 4;
      } else {
        unlockStates[26] -= getImageWidth(476 - 397 + scratchValue);
        drawImage(unlockStates[26], unlockStates[27], 476 - 397 + scratchValue);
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
    drawDotGrid(screenCenterX - 75, y, screenCenterX + 75, y, color);
  }

  private static final void markVisited() {
    objLife[unlockStates[19]] = descriptionSeen[56] = 1;
    dialogPage = 0;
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
      dialogPage = 0;
      descriptionSeen[55] = 1;
      if (descriptionSeen[21] == 0) {
        descriptionSeen[descriptionSeen[54]] = 0;
      }
      unitType[0] = 0;
      prevY[0] = posY[0] = boxY[1] + boxH[1];
      posX[0] = boxX[1] + boxW[1] / 3;
      setUnitState(0, 0);
      unitFacing[0] = 1;
      descriptionSeen[21] = 1;
    }
  }

  private static final void checkTargetReached() {
    descriptionSeen[20] = 0;
    // Types 10 and 11 always count as ready. Otherwise the count is compared with byte type + 1 of
    // mapTable[1].
    if (unlockStates[18] == 10 || unlockStates[18] == 11 || descriptionSeen[4 + unlockStates[18]] >= getUnsignedByte(mapTable[1], unlockStates[18] + 1)) {
      descriptionSeen[20] = 1;
    }
  }

  // Takes the lowest pending flag from itemStates[2], then itemStates[3]; unlockId is -1 if
  // none is pending
  private static final void claimFreeSlot() {
    unlockId = -1;
    for (loopIndex = 0; loopIndex < 16; loopIndex++) {
      if (((itemStates[2] >> loopIndex) & 1) == 1) {
        unlockId = loopIndex;
        // 65534 << loopIndex clears bit loopIndex and the bits below it, which are already zero
        // because this is the lowest set bit. For example, loopIndex 3 keeps bits 4 and up.
        itemStates[2] &= 65534 << loopIndex;
        break;
      }
    }
    if (unlockId == -1) {
      for (loopIndex = 0; loopIndex < 16; loopIndex++) {
        if (((itemStates[3] >> loopIndex) & 1) == 1) {
          unlockId = loopIndex + 16;
          // This uses the same mask as above, but the slot number is offset by 16 for the second
          // word.
          itemStates[3] &= 65534 << loopIndex;
          break;
        }
      }
    }
  }

  private static final void checkAchievements() {
    switch (levelId) {
      case 1:
        if (runScore == 0) {
          unlockFlag(20);
        } else if (runScore >= 77) {
          unlockFlag(18);
        }
        break;
      case 4:
        if (levelStats.hitLanded == 0) {
          unlockFlag(25);
        }
        if (runScore >= 50) {
          unlockFlag(21);
        }
        break;
      case 7:
        if (runScore >= 100) {
          unlockFlag(3);
        }
        break;
      case 9:
        // This one needs exactly 100, not at least 100.
        if (runScore == 100) {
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
    pendingNotices |= 1;
    unlockId = id;
    return 1;
  }

  private static final void setSpriteFrame(int id, int frame) {
    // Bits 12 to 15 hold the frame and the low 12 bits are kept. Frame 17 stores 1, and bits above
    // 15 are cleared.
    objLife[id] &= 0xFFF;
    objLife[id] |= (frame << 12) & 0xF000;
  }

  // Sums the eleven score entries; totalScoreLow keeps the remainder below 10000, totalScoreHigh the
  // ten-thousands
  private static final void recomputeTotals() {
    totalScoreLow = totalScoreHigh = 0;
    for (loopIndex = 0; loopIndex < 11; loopIndex++) {
      // The carry is taken from the sum before the modulo. totalScoreLow stays below 10000, so a single
      // carry is at most 1. For example, 9500 then 800 gives totalScoreHigh 1 and totalScoreLow 300.
      totalScoreLow += descriptionSeen[4 + loopIndex] % 10000;
      totalScoreHigh += (descriptionSeen[4 + loopIndex] / 10000) + (totalScoreLow / 10000);
      totalScoreLow = totalScoreLow % 10000;
    }
  }

  private static final void drawSpecialTile(int tileGroup, int tileId, int px, int py) {
    // Only group 0, tile 25 is handled. Level types without an entry draw nothing.
    if (tileGroup == 0 && tileId == 25) {
      switch (levelId) {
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
    startTimerA(frameDelay, 0);
  }

  private final void updateFrame() {
    if (progressShown) {
      refreshDisplay();
      return;
    }
    // The wrap keeps animTick non-negative, so the % results used as byte indices in drawEntity
    // stay in range.
    if (++animTick > 32766) {
      animTick = 0;
    }

    switch (eventCode) {
      case 0:
        switch (screenState) {
          case 1:
            // After three calls this state hands over to state 20.
            if (++stateTicks >= 3) {
              changeState(20);
              return;
            }
            startTimerA(1000, 0);
            return;
          case 2:
            refreshDisplay();
            return;
          case 3:
            if (shakeX != 0) {
              // Each frame the speed is reversed and cut to two-thirds. Integer division brings it
              // to zero: starting from -7 it goes 4, -2, 1, 0.
              shakeX = -shakeX * 2 / 3;
            }
            if (shakeY != 0) {
              shakeY = -shakeY * 2 / 3;
            }
            if (stateTicks == 4) {
              shakeY = -7;
            }
            // stateTicks stops at 100, so the kick at 4 happens only once.
            if (stateTicks < 100) {
              stateTicks++;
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
	/**
	 * Sends the pending key in eventCode to the handler for screenState. Nothing happens while
	 * progressShown is set, while stageReady is clear, or when eventCode is 255.
	 */
	private final void handleState()
	{
		if (!progressShown)
		{
			if (!stageReady)
			{
				return;
			}
			else if (eventCode == 255)
			{
				return;
			}
		}
		else
		{
			return;
		}
		// fold alternate key codes onto the navigation codes
		pressedKey = eventCode;
		// Only pressedKey gets the folded code and eventCode keeps the raw one, so
		// handlers that switch on eventCode list both codes, such as 2 and 18.
		if (pressedKey == 2)
		{
			pressedKey = 18;
		}
		else if (pressedKey == 4)
		{
			pressedKey = 16;
		}
		else if (pressedKey == 6)
		{
			pressedKey = 17;
		}
		else if (pressedKey == 8)
		{
			pressedKey = 19;
		}
		else if (pressedKey == 5)
		{
			pressedKey = 20;
		}
		switch (screenState)
		{
			case 1 :
			{
				switch (eventCode)
				{
					case 5 :
					case 20 :
					{
						// Confirm is ignored until stateTicks reaches 1.
						if (stateTicks < 1)
						{
							return;
						}
						changeState(20);
						return;
					}
					default :
					{
						return;
					}
				}
			}
			case 2 :
			{
				// On a two-choice prompt, key 2, or confirm while menuCursors[6] is 1, becomes 13. It
				// then takes the exit path below instead of the choice handling.
				if (unlockStates[21] == 1 && (eventCode == 2 || ((eventCode == 20 || eventCode == 5) && menuCursors[6] == 1)))
				{
					eventCode = 13;
				}
				// unlockStates[21] == 1 marks a two-choice prompt, and left or right flips
				// menuCursors[6] between its two options.
				if (unlockStates[21] == 1 && eventCode != 13)
				{
					switch (eventCode)
					{
						case 1 :
						case 5 :
						case 20 :
						{
							switch (navState.nextState)
							{
								case 18 :
								{
									levelId = 0;
									beginScroll();
									loadGameStage();
									endScroll();
									initLevel();
									return;
								}
								case 5 :
								{
									// Progress is reset only when menuCursors[1] is 2, the entry in
									// state 5 that opens this prompt.
									if (menuCursors[1] == 2)
									{
										resetProgress();
										saveProgress();
										changeState(3);
									}
									return;
								}
								default :
								{
									screenMode = navState.nextMode;
									changeState(navState.nextState);
									return;
								}
							}
						}
						case 4 :
						case 16 :
						case 6 :
						case 17 :
						{
							menuCursors[6] ^= 1;
							break;
						}
					}
					refreshDisplay();
					return;
				}
				if (eventCode == 11 || eventCode == 20 || eventCode == 5 || eventCode == 13)
				{
					screenMode = navState.nextMode;
					// screenState is set directly so the branch for state 19 with mode 100 can
					// load a stage without going through changeState.
					screenState = navState.nextState;
					if (screenState == 19 && screenMode == 100)
					{
						beginScroll();
						loadGameStage();
						endScroll();
						initLevel();
						return;
					}
					changeState(screenState);
				}
				return;
			}
			case 3 :
			{
				beginScroll();
				unloadTitle();
				loadMenuAssets();
				endScroll();
				menuCursors[0] = 0;
				changeState(4);
				return;
			}
			case 4 :
			{
				switch (eventCode)
				{
					case 2 :
					case 18 :
					{
						// The cursor wraps over six entries. Adding 6 keeps the left operand
						// non-negative, because Java's % takes the sign of the dividend. Example:
						// 0 + 6 - 1 = 5.
						menuCursors[0] = (menuCursors[0] + 6 - 1) % 6;
						actorTimer[0] = 3;
						refreshDisplay();
						return;
					}
					case 5 :
					case 20 :
					case 171 :
					{
						// The cursor position is mapped through mapTable[47] to an action code
						// from 0 to 5, so menu order can differ from action order.
						descriptionSeen[84] = getUnsignedByte(mapTable[47], menuCursors[0]);
						switch (descriptionSeen[84])
						{
							case 0 :
							{
								descriptionSeen[21] = 0;
								descriptionSeen[51] = 0;
								levelId = 0;
								beginScroll();
								loadGameStage();
								endScroll();
								initLevel();
								finishFrame();
								return;
							}
							case 1 :
							{
								menuCursors[5] = 0;
								changeState(8);
								return;
							}
							case 2 :
							{
								// returnState records this menu so the next screen can come back
								// to it.
								navState.returnState = screenState;
								menuCursors[1] = 0;
								changeState(5);
								return;
							}
							case 3 :
							{
								navState.returnState = screenState;
								menuCursors[3] = 0;
								changeState(7);
								return;
							}
							case 4 :
							{
								changeState(9);
								return;
							}
							case 5 :
							{
								// State 21 pops this pushed state again.
								pushValue(screenState);
								changeState(21);
								return;
							}
						}
						return;
					}
					case 8 :
					case 19 :
					{
						menuCursors[0] = (menuCursors[0] + 6 + 1) % 6;
						actorTimer[0] = 3;
						refreshDisplay();
						return;
					}
				}
				return;
			}
			case 5 :
			{
				switch (pressedKey)
				{
					case 2 :
					case 18 :
					{
						if (--menuCursors[1] < 0)
						{
							menuCursors[1] = 2;
						}
						refreshDisplay();
						return;
					}
					case 4 :
					case 16 :
					case 6 :
					case 17 :
					{
						// Left gives -1 and right gives +1.
						scratchValue = pressedKey == 4 || pressedKey == 16 ? -1 : 1;
						switch (menuCursors[1])
						{
							case 0 :
							{
								resetGame();
								settings.sound = 1 - settings.sound;
								return;
							}
							case 2 :
							{
								navState.nextState = 5;
								wrapSource = strcpy(wrapSource, uiTexts[0]);
								menuCursors[6] = 1;
								unlockStates[21] = 1;
								changeState(2);
								return;
							}
							case 1 :
							{
								// Levels wrap within 0 to 9, and the added 10 keeps the sum
								// non-negative. Example: 0 + 10 - 1 = 9.
								settings.speed = (settings.speed + 10 + scratchValue) % 10;
								return;
							}
							default :
							{
								refreshDisplay();
								return;
							}
						}
					}
					case 20 :
					case 5 :
					case 172 :
					{
						// frameDelay takes the speedDelays entry for the chosen level before
						// progress is saved.
						frameDelay = speedDelays[settings.speed];
						saveProgress();
						switch (navState.returnState)
						{
							case 4 :
							{
								changeState(4);
								return;
							}
							case 19 :
							{
								beginScroll();
								loadGameStage();
								endScroll();
								handleCommand(105);
								return;
							}
						}
						return;
					}
					case 8 :
					case 19 :
					{
						// The pre-increment writes menuCursors[1] first, then the modulo brings it
						// back into 0 to 2.
						menuCursors[1] = ++menuCursors[1] % 3;
						refreshDisplay();
						return;
					}
				}
				return;
			}
			case 6 :
			{
				if (pressedKey == 20 || pressedKey == 13)
				{
					// unlockId 0 to 15 sets a bit in itemStates[0] and 16 to 31 sets a bit in
					// itemStates[1]. Larger values set nothing.
					if (unlockId < 16)
					{
						itemStates[0] |= 1 << unlockId;
					}
					else if (unlockId < 32)
					{
						itemStates[1] |= 1 << unlockId - 16;
					}
					saveProgress();
					// Each confirm handles one pending pendingNotices bit, lowest first. Bit 1 is cleared
					// only once claimFreeSlot leaves unlockId at -1.
					if ((pendingNotices & 1) == 1)
					{
						claimFreeSlot();
						if (unlockId == -1)
						{
							pendingNotices ^= 1;
						}
					}
					else if ((pendingNotices & 2) == 2)
					{
						pendingNotices ^= 2;
					}
					else if ((pendingNotices & 4) == 4)
					{
						pendingNotices ^= 4;
					}
					// The screen stays open, playing track 15, until every pendingNotices bit is cleared.
					if (pendingNotices == 0)
					{
						unloadInfo();
						if (navState.returnState == 19)
						{
							// dialogPage keeps the old levelId before it is zeroed for the
							// reload.
							dialogPage = levelId;
							levelId = 0;
							beginScroll();
							loadGameStage();
							endScroll();
							initLevel();
							initPlayer();
							return;
						}
						screenMode = navState.returnMode;
						changeState(navState.returnState);
					}
					else
					{
						playTrack(15);
						refreshDisplay();
					}
				}
				return;
			}
			case 7 :
			{
				switch (eventCode)
				{
					case 2 :
					case 18 :
					{
						if (menuCursors[4] == 0)
						{
							return;
						}
						if (--menuCursors[4] < 0)
						{
							menuCursors[4] = 0;
						}
						refreshDisplay();
						return;
					}
					case 4 :
					case 16 :
					{
						if (menuCursors[3] == 0)
						{
							return;
						}
						menuCursors[4] = 0;
						// A page change resets the scroll offset. Pages 0 and 10 place the cursor
						// differently from the pages between them.
						if (--menuCursors[3] > 0)
						{
							setCursor(3, 4);
						}
						else
						{
							setCursor(12, 4);
						}
						wrapSource = strcpy(wrapSource, helpPages[menuCursors[3]]);
						wrapTextLines();
						refreshDisplay();
						return;
					}
					case 5 :
					case 13 :
					case 20 :
					case 172 :
					{
						switch (navState.returnState)
						{
							case 4 :
							{
								changeState(4);
								return;
							}
							case 19 :
							{
								beginScroll();
								loadGameStage();
								endScroll();
								handleCommand(105);
								return;
							}
						}
						return;
					}
					case 6 :
					case 17 :
					{
						if (menuCursors[3] == 10)
						{
							return;
						}
						menuCursors[4] = 0;
						if (++menuCursors[3] < 10)
						{
							setCursor(3, 4);
						}
						else if (menuCursors[3] == 10)
						{
							setCursor(3, 12);
						}
						if (menuCursors[3] <= 10)
						{
							wrapSource = strcpy(wrapSource, helpPages[menuCursors[3]]);
							wrapTextLines();
						}
						refreshDisplay();
						return;
					}
					case 8 :
					case 19 :
					{
						// The scroll offset can reach at most lineCount - maxRows, and it moves
						// only when there are at least 5 lines. Example: 10 lines with maxRows 4
						// stop at 6.
						if (menuCursors[4] > wrapState.lineCount - 1 - maxRows)
						{
							return;
						}
						if (wrapState.lineCount >= 5 && menuCursors[4] <= wrapState.lineCount - 1 - maxRows)
						{
							++menuCursors[4];
						}
						refreshDisplay();
						return;
					}
				}
				return;
			}
			case 8 :
			{
				switch (eventCode)
				{
					case 4 :
					case 16 :
					{
						// menuCursors[5] wraps within 0 to 11.
						if (--menuCursors[5] < 0)
						{
							menuCursors[5] = 11;
						}
						refreshDisplay();
						return;
					}
					case 5 :
					case 20 :
					case 171 :
					{
						clearTimerA();
						scene.backState = scene.entryState = screenState;
						pushValue(screenState);
						changeState(10);
						return;
					}
					case 6 :
					case 17 :
					{
						if (++menuCursors[5] > 11)
						{
							menuCursors[5] = 0;
						}
						refreshDisplay();
						return;
					}
					case 13 :
					case 172 :
					{
						clearTimerA();
						changeState(4);
						return;
					}
				}
				return;
			}
			case 9 :
			{
				switch (eventCode)
				{
					case 5 :
					case 13 :
					case 20 :
					case 172 :
					{
						unloadAbout();
						changeState(4);
						return;
					}
				}
				return;
			}
			case 10 :
			{
				if (eventCode == 20 || eventCode == 5)
				{
					// Confirm becomes key 1 or 2, depending on which option menuCursors[7] selects.
					eventCode = menuCursors[7] == 0 ? 1 : 2;
				}
				switch (eventCode)
				{
					case 1 :
					{
						// The value pushed when this state was entered tells where it was opened
						// from.
						scratchValue = popValue();
						switch (scratchValue)
						{
							case 8 :
							case 19 :
							{
								// It is pushed back so a later state can still see where the flow
								// began.
								pushValue(scratchValue);
								if (strcmp(scene.nameText, uiTexts[40]) == 0)
								{
									scratchText = clearString(scratchText, 16);
									scratchText = promptText(strings[3], scratchText, 16, 1);
									handleAction();
								}
								else
								{
									changeState(12);
								}
								return;
							}
							case 18 :
							{
								changeState(14);
								return;
							}
						}
						return;
					}
					case 172 :
					case 2 :
					{
						scratchValue = popValue();
						switch (scratchValue)
						{
							case 4 :
							{
								changeState(4);
								return;
							}
							case 8 :
							{
								changeState(8);
								return;
							}
							case 18 :
							{
								changeState(18);
								return;
							}
							case 19 :
							{
								beginScroll();
								loadGameStage();
								endScroll();
								handleCommand(100);
								refreshDisplay();
								return;
							}
						}
						return;
					}
					case 4 :
					case 16 :
					case 6 :
					case 17 :
					{
						menuCursors[7] ^= 1;
						refreshDisplay();
						return;
					}
				}
				return;
			}
			case 11 :
			case 12 :
			case 13 :
			{
				if (eventCode == 20 || eventCode == 5)
				{
					eventCode = menuCursors[7] == 0 ? 1 : 2;
				}
				switch (eventCode)
				{
					case 1 :
					{
						// Confirm chains 11 to 13, 12 to 11 and 13 to 14. Each step pushes the
						// state it leaves, so key 172 can go back.
						if (screenState == 11)
						{
							pushValue(screenState);
							changeState(13);
						}
						else if (screenState == 12)
						{
							pushValue(screenState);
							changeState(11);
						}
						else if (screenState == 13)
						{
							changeState(14);
						}
						return;
					}
					case 2 :
					{
						// The second option builds a buffer of 8, 16 or 10 bytes for the current
						// state and passes it to handleAction.
						resetGame();
						clearTimerA();
						if (screenState == 11)
						{
							scratchText = clearString(scratchText, 8);
							scratchText = promptText(strings[4], scratchText, 8, 0);
						}
						else if (screenState == 12)
						{
							scratchText = clearString(scratchText, 16);
							scratchText = promptText(strings[5], scratchText, 16, 1);
						}
						else
						{
							scratchText = clearString(scratchText, 10);
							scratchText = promptText(strings[6], scratchText, 10, 0);
						}
						handleAction();
						return;
					}
					case 4 :
					case 6 :
					case 16 :
					case 17 :
					{
						menuCursors[7] ^= 1;
						refreshDisplay();
						return;
					}
					case 172 :
					{
						switch (popValue())
						{
							case 8 :
							case 10 :
							{
								changeState(8);
								return;
							}
							case 11 :
							{
								changeState(11);
								return;
							}
							case 12 :
							{
								changeState(12);
								return;
							}
							case 19 :
							{
								levelId = 0;
								descriptionSeen[51] = 10;
								beginScroll();
								loadGameStage();
								endScroll();
								initLevel();
								finishFrame();
								return;
							}
						}
					}
				}
				return;
			}
			case 14 :
			{
				if (eventCode == 13)
				{
					scene.targetState = scene.backState;
					scene.targetMode = scene.backMode;
					refreshState();
				}
				return;
			}
			case 15 :
			{
				screenMode = scene.backMode;
				changeState(scene.backState);
				return;
			}
			case 16 :
			{
				switch (eventCode)
				{
					case 4 :
					case 16 :
					{
						animTick = 0;
						if (--menuCursors[9] < 0)
						{
							menuCursors[9] = 11;
						}
						refreshDisplay();
						return;
					}
					case 6 :
					case 17 :
					{
						animTick = 0;
						if (++menuCursors[9] > 11)
						{
							menuCursors[9] = 0;
						}
						refreshDisplay();
						return;
					}
					case 11 :
					case 13 :
					case 20 :
					{
						changeState(8);
						return;
					}
				}
				return;
			}
			case 17 :
			case 18 :
			{
				switch (eventCode)
				{
					case 2 :
					case 18 :
					{
						if (--menuCursors[10] < 0)
						{
							menuCursors[10] = 0;
						}
						refreshDisplay();
						return;
					}
					case 8 :
					case 19 :
					{
						if (menuCursors[10] < 2)
						{
							++menuCursors[10];
							// The offset also stays small enough that three rows starting at it
							// fit within opponentCount.value + 1. For example, a count of 3 caps it at
							// 1.
							if (menuCursors[10] + 3 > opponentCount.value + 1)
							{
								--menuCursors[10];
							}
						}
						refreshDisplay();
						return;
					}
					case 11 :
					case 13 :
					{
						if (screenState == 17)
						{
							levelId = 0;
							beginScroll();
							loadGameStage();
							endScroll();
							initLevel();
						}
						else
						{
							navState.nextState = screenState;
							wrapState.maxWidth = 142;
							wrapSource = strcpy(wrapSource, uiTexts[4]);
							wrapTextLines();
							menuCursors[6] = 1;
							unlockStates[21] = 1;
							changeState(2);
						}
						return;
					}
					case 12 :
					{
						if (screenState == 17)
						{
							levelId = 11;
							descriptionSeen[20] = 1;
							handleCommand(103);
						}
						else
						{
							scene.backState = scene.entryState = screenState;
							pushValue(screenState);
							changeState(10);
						}
						return;
					}
				}
				return;
			}
			case 19 :
			{
				handleInput();
				return;
			}
			case 20 :
			{
				switch (eventCode)
				{
					case 171 :
					{
						// Key 171 turns the panel on and 172 turns it off. Any other key leaves
						// this state unchanged.
						settings.sound = 1;
						break;
					}
					case 172 :
					{
						settings.sound = 0;
						break;
					}
					default :
					{
						return;
					}
				}
				changeState(3);
				return;
			}
			case 21 :
			{
				switch (eventCode)
				{
					case 171 :
					{
						if (popValue() == 4)
						{
							exitApp();
						}
						else
						{
							beginScroll();
							loadMenuAssets();
							endScroll();
							changeState(4);
						}
						return;
					}
					case 172 :
					{
						if (popValue() == 4)
						{
							menuCursors[0] = 5;
							changeState(4);
							return;
						}
						handleCommand(100);
						return;
					}
				}
				return;
			}
		}
	}

	/**
	 * Acts on the result code in eventCode.
	 */
	private final void handleAction()
	{
		switch (eventCode)
		{
			case 0 :
			{
				scene.targetState = 15;
				refreshState();
				return;
			}
			case 18 :
			{

				// This only applies during play, in state 19 with mode 100, and only when
				// levelType is not 4.
				if (screenState == 19 && screenMode == 100 && levelType != 4)
				{
					menuCursors[2] = 0;
					navState.returnState = 19;
					handleCommand(105);
				}
				handleWaitState();
				finishFrame();
				return;
			}
			case 1 :
			{
				scratchText = strcpy(scratchText, uiTexts[5]);
				drawPreview();
				clearTables();
				return;
			}
			case 2 :
			{
				// trim leading and trailing spaces from the entered text
				lives = strlen(scratchText);
				for (loopIndex = 0; loopIndex < lives; ++loopIndex)
				{
					if (getUnsignedByte(scratchText, loopIndex) != 32)
					{
						break;
					}
				}
				for (level = lives - 1; level >= 0; --level)
				{
					if (getUnsignedByte(scratchText, level) != 32)
					{
						break;
					}
				}
				// If the text is empty or all spaces, loopIndex ends past level and nothing
				// is stored. Example: "  ab " gives loopIndex 2, level 3 and a length of 2.
				if (loopIndex <= level)
				{
					lives = level - loopIndex + 1;
					textBuffer = substring(textBuffer, scratchText, loopIndex, lives);
					if (screenState == 10)
					{
						scene.nameText = substring(scene.nameText, textBuffer, 0, 16);
						if (strcmp(scene.nameText, uiTexts[40]) != 0)
						{
							changeState(12);
						}
						else
						{
							refreshDisplay();
						}
					}
					else
					{
						if (screenState == 11)
						{
							// Each target field has its own length: 8 for label, 16 for nameText
							// and 10 for title.
							playerRecord.name = substring(playerRecord.name, textBuffer, 0, 8);
						}
						else if (screenState == 12)
						{
							scene.nameText = substring(scene.nameText, textBuffer, 0, 16);
						}
						else
						{
							playerRecord.userId = substring(playerRecord.userId, textBuffer, 0, 10);
						}
						menuCursors[7] = 0;
						refreshDisplay();
					}
					saveProgress();
				}
				else
				{
					refreshDisplay();
				}
				// startTimerA(10, 0) runs whether or not anything was stored.
				startTimerA(10, 0);
				return;
			}
			case 9 :
			{
				openScreen();
				return;
			}
		}
	}

	private final void refreshMenu()
	{
		handleMenuResult();
	}

	/**
	 * Only action codes 0 and 1 clear the three levels of all 12 rankPages entries.
	 */
	private static final void clearTables()
	{
		switch (descriptionSeen[84])
		{
			case 0 :
			case 1 :
			{
				for (loopIndex = 0; loopIndex < 12; ++loopIndex)
				{
					for (level = 0; level < 3; ++level)
					{
						rankPages[loopIndex].levels[level] = 0;
					}
				}
				sendLogin();
				return;
			}
		}
	}

	private final void openScreen()
	{
		screenMode = scene.targetMode;
		changeState(scene.targetState);
	}

	/**
	 * Dispatches on the code that getIntByte returns for packetData.
	 */
	private final void handleMenuResult()
	{
		refreshDisplay();
		switch (getIntByte(packetData, 3))
		{
			case 3 :
			{
				readRankingPage();
				if (playerRecord.slot >= 5)
				{
					if (serverRecord.status == 1)
					{
						// When serverRecord.status is 1, the result goes through the prompt in state 2,
						// which then opens nextState.
						navState.nextState = 16;
						wrapSource = strcpy(wrapSource, uiTexts[33]);
						unlockStates[21] = 0;
						scene.targetState = 2;
					}
					else
					{
						scene.targetState = 16;
					}
					descriptionSeen[14] = serverRecord.points;
					// itemStates[2] and itemStates[3] are cleared so that only bits gathered below get
					// merged into itemStates[0] and itemStates[1].
					itemStates[2] = itemStates[3] = 0;
					recomputeTotals();
					saveProgress();

					unlockFlag(30);
					if (strcmp(playerRecord.userId, uiTexts[6]) == 0 && rankPages[0].rankHigh == 0 && rankPages[0].rankLow <= 1000)
					{
						unlockFlag(26);
					}
					if (strlen(rankNames[1]) < 1)
					{
						unlockFlag(6);
					}
					if (strcmp(playerRecord.userId, uiTexts[47]) == 0)
					{
						unlockFlag(24);
					}

					itemStates[0] |= itemStates[2];
					itemStates[1] |= itemStates[3];
					// The merged masks are compared with serverRecord's. Any differing bit sets pendingNotices
					// bit 1 and opens state 6 before the target state.
					itemStates[2] = itemStates[0] ^ serverRecord.maskLow;
					itemStates[3] = itemStates[1] ^ serverRecord.maskHigh;
					if (itemStates[2] != 0 || itemStates[3] != 0)
					{
						pendingNotices |= 1;
						claimFreeSlot();
						scene.targetState = 6;
						navState.returnState = serverRecord.status == 1 ? 2 : 16;
					}
					refreshState();
				}
				else
				{
					sendPageRequest();
				}
				return;
			}
			case 5 :
			{
				readOpponents();
				if (serverRecord.status == 1)
				{
					navState.nextState = 17;
					wrapSource = strcpy(wrapSource, uiTexts[34]);
					unlockStates[21] = 0;
					scene.targetState = 2;
				}
				else
				{
					scene.targetState = 17;
				}
				descriptionSeen[14] = matchEntries[4].losses;
				scratchValue = 0;
				// Thresholds are checked highest first and every lower one also applies, so 500
				// points makes all three calls.
				if (matchEntries[4].losses >= 500)
				{
					scratchValue = unlockFlag(27);
				}
				if (matchEntries[4].losses >= 300)
				{
					scratchValue = unlockFlag(28);
				}
				if (matchEntries[4].losses >= 200)
				{
					scratchValue = unlockFlag(29);
				}
				if (scratchValue == 1)
				{
					claimFreeSlot();
					scene.targetState = 6;
					navState.returnState = serverRecord.status == 1 ? 2 : 17;
				}
				recomputeTotals();
				saveProgress();
				refreshState();
				return;
			}
			case 0 :
			{
				switch (descriptionSeen[84])
				{
					case 0 :
					case 1 :
					{
						playerRecord.slot = 0;
						for (loopIndex = 0; loopIndex < 10; ++loopIndex)
						{
							playerRecord.scores[loopIndex] = descriptionSeen[4 + loopIndex];
						}
						// Totals are first computed with descriptionSeen[14] at zero, so savedBonus and
						// savedWidth leave it out. The second recomputeTotals computes the totals
						// again with it included.
						scratchValue = descriptionSeen[14];
						descriptionSeen[14] = 0;
						recomputeTotals();
						descriptionSeen[14] = scratchValue;
						playerRecord.savedBonus = totalScoreHigh;
						playerRecord.savedWidth = totalScoreLow;
						recomputeTotals();
						playerRecord.savedMaskLow = itemStates[0];
						playerRecord.savedMaskHigh = itemStates[1];
						playerRecord.savedMaskExtra = itemStates[5];
						// Action 1 calls sendRecord with 3. Action 0 calls it with 5 while
						// descriptionSeen[23] is 0, and otherwise writes the instruments.
						if (descriptionSeen[84] == 1)
						{
							sendRecord(3);
						}
						else if (descriptionSeen[23] == 0)
						{
							sendRecord(5);
						}
						else
						{
							sendMatchResult();
						}
						break;
					}
				}
				return;
			}
			case 1 :
			case 2 :
			{
				scene.targetState = 15;
				refreshState();
				return;
			}
			case 6 :
			{
				readMatchStatus();
				navState.nextState = 19;
				navState.nextMode = 100;
				levelId = 0;
				wrapSource = strcpy(wrapSource, uiTexts[7]);
				unlockStates[21] = 0;
				scene.targetState = 2;
				descriptionSeen[14] = Math.max(0, descriptionSeen[14] + matchEntries[4].startDelta);
				recomputeTotals();
				saveProgress();
				refreshState();
				return;
			}
		}
	}

	private final void handleWaitState()
	{
		// Only state 14 moves on to state 15 here.
		if (screenState == 14)
		{
			scene.targetState = 15;
			refreshState();
		}
	}

    /**
     * Button labels and save data are loaded before the layout values are worked out, and the
     * layout is worked out before any state is entered.
     */
    private final void initGame() {
        selectLabel = identity(0);
        backLabel = identity(1);
        pauseLabel = identity(2);
        yesLabel = identity(4);
        noLabel = identity(5);
        blankLabel = identity(6);
        onlineLabel = identity(7);
        wearLabel = identity(8);
        screenWidth = screenWidth;
        screenHeight = screenHeight;

        fillClock(timeOfDay);
        seedRandom(timeOfDay[1] * 60 + timeOfDay[2]);
        // A count of -1 empties the value stack used by pushValue and eventX.
        navState.count = -1;
        scene.nameText = strcpy(scene.nameText, uiTexts[40]);
        loadSave();

        // All layout values follow from rowHeight. With screenHeight 208 and rowHeight 16, footerY
        // is 192 and maxRows is 192 / 16 - 3 = 9. panelLeft can go negative: a width of 176 gives (176
        // - 160) / 2 - 20 = -12.
        screenCenterX = screenWidth / 2;
        screenCenterY = screenHeight / 2;
        rowHeight = computeRowHeight();
        halfRow = rowHeight / 2;
        footerY = screenHeight - rowHeight;
        barY = footerY;
        maxRows = footerY / rowHeight - 3;
        panelLeft = (screenWidth - 160) / 2 - 20;
        panelTop = 0;
        titleY = panelTop + rowHeight / 4;
        listLeft = panelLeft + 10;
        listTop = titleY + rowHeight + rowHeight / 2;
        middleY = screenCenterY;
        wrapState.mode = 2;
        // The 17 key and value pairs are read from mapTable[42] and mapTable[43] at the same
        // index, so both tables need at least 17 entries.
        for (loopIndex = 0; loopIndex < 17; ++loopIndex) {
            weightTable.baseWeights[loopIndex] = getUnsignedByte(mapTable[42], loopIndex);
            weightTable.weightSteps[loopIndex] = getUnsignedByte(mapTable[43], loopIndex);
        }
        descriptionSeen[83] = 0;
        
        clearStageReady();
        this.loadAllData();
        this.loadPalette();
        setStageReady();
        int changeState;
        // The game starts at state 6 instead of 1 only when timeOfDay[0] is 16, timeOfDay[1] is
        // 44 and unlockFlag(15) returns 1.
        if (timeOfDay[0] == 16 && timeOfDay[1] == 44) {
            itemStates[3] = (itemStates[2] = 0);
            if (unlockFlag(15) == 1) {
                navState.returnState = 1;
                claimFreeSlot();
                changeState = 6;
            }
            else {
                changeState = 1;
            }
        }
        else {
            changeState = 1;
        }
        this.changeState(changeState);
    }
    
    /**
     * Mode 103 loads its intro data before state 19 is entered, because changeState(19) does no
     * loading of its own for that mode.
     */
    private final void handleCommand(final int gameMode) {
        screenMode = gameMode;
        if (screenMode == 103) {
            clearStageReady();
            this.loadGameIntro();
            setStageReady();
        }
        this.changeState(19);
    }
    
    // The connection needs nothing beyond scene.host and scene.port, set just before.
    private final void startIntro() {
    }

    // The pause list keeps its cursor, so that returning from options or help stays on that row.
    private final void startLevelView() {
    }

    /**
     * Entering a state resets stateTicks and picks the soft-key labels before any per-state setup
     * runs. The label branches are tested in order, and the first one that matches wins.
     */
    private final void changeState(final int currentState) {
        screenState = currentState;
        stateTicks = 0;
        int leftButton;
        int rightButton;
        if (screenState == 19 && screenMode == 106) {
            leftButton = wearLabel;
            rightButton = backLabel;
        }
        else if (screenState == 8) {
            leftButton = onlineLabel;
            rightButton = backLabel;
        }
        else if (screenState == 19 && screenMode == 100 && levelType == 4) {
            leftButton = selectLabel;
            rightButton = backLabel;
        }
        else if (screenState == 4) {
            leftButton = selectLabel;
            rightButton = blankLabel;
        }
        else if (screenState == 5 || (screenState == 19 && screenMode == 105) || screenState == 10 || screenState == 11 || screenState == 13 || screenState == 12) {
            leftButton = blankLabel;
            rightButton = backLabel;
        }
        else if (screenState == 7 || screenState == 9 || (screenState == 19 && ((screenMode == 100 && levelType == 4) || screenMode == 106))) {
            leftButton = blankLabel;
            rightButton = backLabel;
        }
        else if (screenState == 19 && screenMode == 100 && levelType != 4 && levelType != 12) {
            leftButton = pauseLabel;
            rightButton = blankLabel;
        }
        else if (screenState == 21 || screenState == 20) {
            leftButton = yesLabel;
            rightButton = noLabel;
        }
        else {
            leftButton = blankLabel;
            rightButton = blankLabel;
        }
        setPageRange(leftButton, rightButton);
        // Most cases end by falling through to refreshDisplay below. Cases that return early skip
        // it: state 14, modes 101 and 102, and the redirect in state 17.
        switch (screenState) {
            case 1: {
                clearStageReady();
                this.loadLogo();
                setStageReady();
                startTimerA(1000, 0);
                break;
            }
            case 2: {
                wrapState.maxWidth = 150;
                wrapTextLines();
                setCursor((((unlockStates[21] == 0) ? 1 : 0) != 0) ? 2 : 12, 12);
                finishFrame();
                break;
            }
            case 3: {
                this.playTrack(0);
                shakeY = 0;
                shakeX = 0;
                cameraY = 0;
                cameraX = 0;
                // The boxes are built only on screens wider than 150. boxY is measured against
                // screenHeight, so it acts as the top edge and boxH as the height. With
                // screenHeight 220, box 0 spans from 116 to 205 (height 89), box 2 starts at 134,
                // and box 3 starts at 160 and fits because 160 < 205.
                if (screenWidth > 150) {
                    boxX[0] = 0;
                    boxY[0] = screenCenterY + 6;
                    boxW[0] = 30;
                    boxH[0] = screenHeight - 15 - boxY[0];
                    boxX[1] = screenCenterX + 70;
                    boxY[1] = screenHeight - 45;
                    boxW[1] = 30;
                    boxH[1] = screenHeight - 15 - boxY[1];
                    boxX[2] = boxX[0];
                    boxY[2] = boxY[0] + 18;
                    boxW[2] = 10;
                    boxH[2] = 16;
                    boxCount = 3;
                    if (boxY[2] + boxH[2] + 10 < screenHeight - 15) {
                        boxX[3] = boxX[2];
                        boxY[3] = boxY[2] + boxH[2] + 10;
                        boxW[3] = 9;
                        boxH[3] = 10;
                        ++boxCount;
                    }
                    // Four 4x4 cells go in a 2x2 grid inside box 1, offset by 2 and 10 in each
                    // direction. boxCount ends at 7, or at 8 when box 3 fits, so the box arrays
                    // need that many slots.
                    for (loopIndex = 0; loopIndex < 4; ++loopIndex) {
                        boxX[boxCount] = boxX[1] + 2 + 8 * (loopIndex % 2);
                        boxY[boxCount] = boxY[1] + 2 + 8 * (loopIndex / 2);
                        boxW[boxCount] = (boxH[boxCount] = 4);
                        ++boxCount;
                    }
                }
                posX[0] = screenWidth;
                posY[0] = screenHeight - 22;
                unitFacing[0] = 0;
                posX[1] = screenWidth;
                posY[1] = screenCenterY - 75;
                posX[2] = screenCenterX;
                posY[2] = screenCenterY + 30;
                posX[3] = screenWidth - 45;
                posY[3] = screenCenterY - 30;
                posX[4] = 45;
                posY[4] = 7;
                posX[5] = screenWidth;
                posY[5] = screenCenterY + 60;
                clearStageReady();
                unloadLogo();
                this.loadTitle();
                setStageReady();
                finishFrame();
                break;
            }
            case 4: {
                actorTimer[0] = 0;
                finishFrame();
                break;
            }
            case 5: {
                setCursor(12, 12);
                finishFrame();
                break;
            }
            case 6: {
                this.beginScroll();
                this.setScrollOffset(40);
                this.loadMaskSets();
                this.setScrollOffset(60);
                this.loadNpcData();
                this.setScrollOffset(80);
                this.loadInfoData1();
                this.loadInfoData2();
                this.loadInfoData3();
                this.setScrollOffset(100);
                this.loadInfo();
                endScroll();
                this.playTrack(15);
                if ((pendingNotices & 0x4) == 0x4) {
                    unitType[15] = 3;
                    objLife[15] = 0;
                    posX[15] = screenCenterX;
                    posY[15] = screenCenterY + 14;
                    unitFacing[15] = 0;
                    originY = (originX = 0);
                }
                finishFrame();
                break;
            }
            case 17: {
                // With opponentCount.value at 0, this state hands over to state 2, set to come back to
                // 19 at index 100. The return matters because the nested changeState has already
                // refreshed the display.
                if (opponentCount.value == 0) {
                    navState.nextState = 19;
                    navState.nextMode = 100;
                    wrapSource = strcpy(wrapSource, uiTexts[10]);
                    unlockStates[21] = 0;
                    this.changeState(2);
                    return;
                }
                clearStageReady();
                this.loadMenuRank();
                setStageReady();
                for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                    matchEntries[loopIndex].score = 0;
                    matchEntries[loopIndex].rank = 0;
                }
                menuCursors[10] = 0;
                setCursor(2, 12);
                softKeyIcons.centerIcon = 9;
                finishFrame();
                break;
            }
            case 10: {
                menuCursors[7] = 0;
                break;
            }
            case 11:
            case 12:
            case 13: {
                menuCursors[7] = 0;
                setCursor(12, 12);
                break;
            }
            case 7: {
                setCursor(12, 4);
                wrapState.maxWidth = 160;
                menuCursors[3] = 0;
                menuCursors[4] = 0;
                wrapSource = strcpy(wrapSource, helpPages[menuCursors[3]]);
                wrapTextLines();
                finishFrame();
                break;
            }
            case 8: {
                setCursor(3, 4);
                softKeyIcons.centerIcon = 8;
                finishFrame();
                break;
            }
            case 15: {
                navState.nextState = scene.backState;
                navState.nextMode = 100;
                wrapSource = strcpy(wrapSource, uiTexts[9]);
                unlockStates[21] = 0;
                this.changeState(2);
                break;
            }
            case 16: {
                clearStageReady();
                this.loadMenuRank();
                setStageReady();
                menuCursors[9] = 0;
                setCursor(2, 12);
                finishFrame();
                break;
            }
            case 18: {
                this.beginScroll();
                this.loadMenuAssets();
                this.loadMenuRank();
                endScroll();
                menuCursors[10] = 0;
                descriptionSeen[23] = 1;
                setCursor(2, 12);
                softKeyIcons.centerIcon = 10;
                if (descriptionSeen[85] == 1) {
                    // rotate the scores by one slot
                    scratchValue = matchEntries[0].score;
                    for (loopIndex = 0; loopIndex < 4; ++loopIndex) {
                        matchEntries[loopIndex].score = matchEntries[loopIndex + 1].score;
                    }
                    matchEntries[4].score = scratchValue;
                    for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                        rankOrder[loopIndex] = loopIndex;
                    }
                    // sort by score, ties broken by the secondary score
                    for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                        scratchValue = loopIndex;
                        for (level = loopIndex + 1; level < 5; ++level) {
                            if (matchEntries[level].score > matchEntries[scratchValue].score
                                    || matchEntries[level].score == matchEntries[scratchValue].score && objY[level == 4 ? 0 : level + 1] > objY[scratchValue == 4 ? 0 : scratchValue + 1]) {
                                scratchValue = level;
                            }
                        }
                        unlockStates[23] = matchEntries[loopIndex].score;
                        matchEntries[loopIndex].score = matchEntries[scratchValue].score;
                        matchEntries[scratchValue].score = unlockStates[23];
                        unlockStates[23] = rankOrder[loopIndex];
                        rankOrder[loopIndex] = rankOrder[scratchValue];
                        rankOrder[scratchValue] = unlockStates[23];
                    }
                    // assign places in sorted order
                    scratchValue = 1;
                    for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                        if (loopIndex > 0 && matchEntries[rankOrder[loopIndex]].place == matchEntries[rankOrder[loopIndex - 1]].place
                                && objY[rankOrder[loopIndex] + 1] == objY[rankOrder[loopIndex - 1] + 1]) {
                            matchEntries[rankOrder[loopIndex]].place = matchEntries[rankOrder[loopIndex - 1]].place;
                        }
                        else {
                            matchEntries[rankOrder[loopIndex]].place = scratchValue;
                        }
                        matchEntries[rankOrder[loopIndex]].state = 0;
                        if (rankOrder[loopIndex] < 4 && strlen(matchEntries[rankOrder[loopIndex]].name) < 1) {
                            matchEntries[rankOrder[loopIndex]].place = 0;
                        }
                        else {
                            ++scratchValue;
                        }
                    }
                    // scratchValue is the last place, opponentCount.value + 1. The leader gets +scratchValue
                    // and the last place gets -scratchValue. With 4 places, place 2 gets +2 and place
                    // 3 gets -2. With 5 places, place 2 gets +2, place 4 gets -2 and place 3 gets
                    // 0.
                    scratchValue = opponentCount.value + 1;
                    for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                        if (matchEntries[loopIndex].place == 1) {
                            matchEntries[loopIndex].delta = scratchValue;
                        }
                        else if (matchEntries[loopIndex].place == scratchValue) {
                            matchEntries[loopIndex].delta = -scratchValue;
                        }
                        else if (scratchValue == 4) {
                            matchEntries[loopIndex].delta = (scratchValue >> 1) * (matchEntries[loopIndex].place % 2 == 0 ? 1 : -1);
                        }
                        else if (scratchValue == 5 && matchEntries[loopIndex].place % 2 == 0) {
                            matchEntries[loopIndex].delta = (scratchValue >> 1) * (matchEntries[loopIndex].place / 2 == 1 ? 1 : -1);
                        }
                        else {
                            matchEntries[loopIndex].delta = 0;
                        }
                        // startDelta keeps the first delta after delta is moved or changed.
                        matchEntries[loopIndex].startDelta = matchEntries[loopIndex].delta;
                    }
                    // order the named entries by place
                    for (loopIndex = 0; loopIndex < 4; ++loopIndex) {
                        scratchValue = loopIndex;
                        if (strlen(matchEntries[loopIndex].name) >= 1) {
                            for (level = loopIndex + 1; level < 4; ++level) {
                                if (matchEntries[level].place != 0 && matchEntries[level].place < matchEntries[scratchValue].place) {
                                    scratchValue = level;
                                }
                            }
                            if (scratchValue != loopIndex) {
                                unlockStates[23] = matchEntries[loopIndex].place;
                                matchEntries[loopIndex].place = matchEntries[scratchValue].place;
                                matchEntries[scratchValue].place = unlockStates[23];
                                unlockStates[23] = matchEntries[loopIndex].id;
                                matchEntries[loopIndex].id = matchEntries[scratchValue].id;
                                matchEntries[scratchValue].id = unlockStates[23];
                                unlockStates[23] = matchEntries[loopIndex].delta;
                                matchEntries[loopIndex].delta = matchEntries[scratchValue].delta;
                                matchEntries[scratchValue].delta = unlockStates[23];
                                scratchText = strcpy(scratchText, matchEntries[loopIndex].name);
                                matchEntries[loopIndex].name = strcpy(matchEntries[loopIndex].name, matchEntries[scratchValue].name);
                                matchEntries[scratchValue].name = strcpy(matchEntries[scratchValue].name, scratchText);
                                unlockStates[23] = matchEntries[loopIndex].score;
                                matchEntries[loopIndex].score = matchEntries[scratchValue].score;
                                matchEntries[scratchValue].score = unlockStates[23];
                            }
                        }
                    }
                }
                descriptionSeen[85] = 0;
                finishFrame();
                break;
            }
            case 9: {
                setCursor(12, 12);
                clearStageReady();
                this.loadAbout();
                setStageReady();
                break;
            }
            case 14: {
                matchCount = 0;
                this.resetGame();
                scratchText = strcpy(scratchText, uiTexts[8]);
                this.refreshDisplay();
                scene.host = strcpy(scene.host, strings[0]);
                scene.port = 15114;
                this.startIntro();
                this.updateProgress();
                return;
            }
            // Only mode 107 updates records and unlocks. It also saves progress at the end of the
            // state, so the new values persist.
            case 19: {
                switch (screenMode) {
                    case 100: {
                        finishFrame();
                        break;
                    }
                    case 101:
                    case 102: {
                        return;
                    }
                    case 105: {
                        this.startLevelView();
                        drawPlayFrame();
                        break;
                    }
                    case 106: {
                        this.beginScroll();
                        this.setScrollOffset(50);
                        this.loadMaskData(0, 32);
                        this.setScrollOffset(100);
                        this.loadDressingData();
                        endScroll();
                        // itemStates[5] is split into a column (value % 8) and a row (value / 8). For
                        // example, 19 gives column 3 and row 2. Its 6-bit save field allows 0-63,
                        // which is exactly an 8x8 grid.
                        descriptionSeen[75] = itemStates[5] % 8;
                        descriptionSeen[74] = itemStates[5] / 8;
                        starCount = 0;
                        finishFrame();
                        break;
                    }
                    case 107: {
                        navState.count = -1;
                        // descriptionSeen[4 + levelId - 1] keeps the best runScore for each
                        // levelId from 1 to 11. These are the 11 slots, descriptionSeen[4..14], that
                        // go into the saved record. levelType 10 never updates them.
                        if (descriptionSeen[4 + levelId - 1] < runScore && levelType != 10) {
                            descriptionSeen[4 + levelId - 1] = runScore;
                        }
                        descriptionSeen[79] = (descriptionSeen[78] = 0);
                        if ((levelStats.flags & 0x2) == 0x2) {
                            checkAchievements();
                        }
                        if (levelStats.bestCombo >= 30) {
                            unlockFlag(9);
                        }
                        if (levelStats.bestCombo >= 50) {
                            unlockFlag(12);
                        }
                        descriptionSeen[16] = 0;
                        // For levelType 8 with descriptionSeen[58] equal to 5, the target is the table
                        // threshold for this level. In every other case the target is the previous
                        // value in descriptionSeen[17]. descriptionSeen[16] set to 1 marks that the target was
                        // beaten.
                        if ((levelType == 8 && descriptionSeen[58] == 5) ? (runScore >= getUnsignedByte(mapTable[1], levelId)) : (descriptionSeen[17] < runScore)) {
                            descriptionSeen[16] = 1;
                        }
                        Label_4217: {
                            // An unlock is tried only for levelId from 1 to 10, and only while
                            // descriptionSeen[20] is 0. The bit to set is the mapTable[3] entry that
                            // follows this level's own entry. It is set only once, and setting it
                            // also raises pendingNotices bit 4, which state 6 checks to place unit 15.
                            if (levelId >= 1 && levelId < 11 && descriptionSeen[20] == 0) {
                                scratchValue = getUnsignedByte(mapTable[1], levelId);
                                currentValue = 0;
                                if (runScore >= scratchValue) {
                                    currentValue = 1;
                                }
                                if (currentValue == 1) {
                                    for (loopIndex = 0; loopIndex < 10; ++loopIndex) {
                                        // If no entry matches, popupIndex keeps the value
                                        // it had before this scan.
                                        if (getUnsignedByte(mapTable[3], loopIndex) == levelId - 1) {
                                            popupIndex = loopIndex;
                                            break;
                                        }
                                    }
                                    if (popupIndex < 9) {
                                        popupIndex = getUnsignedByte(mapTable[3], popupIndex + 1);
                                        if ((itemStates[4] >> popupIndex & 0x1) == 0x0) {
                                            itemStates[4] |= 1 << popupIndex;
                                            objLayer[15] = popupIndex;
                                            pendingNotices |= 4;
                                            this.beginScroll();
                                            this.setScrollOffset(50);
                                            this.loadNpcAssets();
                                            this.setScrollOffset(100);
                                            endScroll();
                                        }
                                    }
                                    else {
                                        // When the match is at the last of the ten positions,
                                        // there is no following entry, so every bit is set
                                        // instead.
                                        itemStates[4] = 65535;
                                    }
                                    descriptionSeen[3] = 0;
                                    for (loopIndex = 9; loopIndex >= 0; --loopIndex) {
                                        if ((itemStates[4] >> getUnsignedByte(mapTable[3], loopIndex) & 0x1) == 0x1) {
                                            descriptionSeen[3] = loopIndex;
                                            break Label_4217;
                                        }
                                    }
                                }
                                else {
                                    descriptionSeen[16] = 0;
                                }
                            }
                        }
                        scratchValue = computeRank();
                        // Gains are kept split across two fields: totalScoreLow stays below 10000 and
                        // totalScoreHigh counts the whole 10000s. With totalScoreLow 9500 and a gain of 12700,
                        // totalScoreHigh grows by 1 + 1 and totalScoreLow ends at 2200, because 9500 + 12700 =
                        // 22200. Keeping totalScoreLow under 10000 also keeps it inside its 16-bit save
                        // field.
                        descriptionSeen[78] = maxInt(0, runScore - descriptionSeen[17]);
                        totalScoreLow += descriptionSeen[78] % 10000;
                        totalScoreHigh += descriptionSeen[78] / 10000 + totalScoreLow / 10000;
                        totalScoreLow %= 10000;
                        currentValue = computeRank();
                        // Flag bit 2 is set only when computeRank rises from this result,
                        // compared against the value taken before the gain.
                        if (currentValue > scratchValue) {
                            pendingNotices |= 2;
                        }
                        if (currentValue >= 6 && currentValue <= 10) {
                            unlockFlag(2);
                        }
                        if (currentValue == 10) {
                            unlockFlag(19);
                        }
                        if (currentValue >= 2) {
                            unlockFlag(5);
                        }
                        if (currentValue >= 9) {
                            unlockFlag(16);
                        }
                        if (currentValue >= 7) {
                            unlockFlag(13);
                        }
                        if (runScore >= 32000) {
                            unlockFlag(8);
                        }
                        if (totalScoreHigh >= 1) {
                            unlockFlag(22);
                        }
                        this.playTrack(8);
                        shakeX = 10;
                        shakeX = 10;
                        matchCount = 5;
                        saveProgress();
                        break;
                    }
                }
                break;
            }
        }
        this.refreshDisplay();
    }
    /**
     * This is a stack of at most 10 values, buffer[0..9]. count is the index of the top entry, and
     * -1 means empty. A push onto a full stack is dropped without notice.
     */
    private static final void pushValue(final int state) {
        if (navState.count >= 9) {
            return;
        }
        ++navState.count;
        navState.buffer[navState.count] = state;
    }
    
    /**
     * Popping an empty stack returns 24 and leaves count at -1.
     */
    private static final int popValue() {
        if (navState.count < 0) {
            return 24;
        }
        --navState.count;
        return navState.buffer[navState.count + 1];
    }
    
    private static final void resetProgress() {
        settings.sound = 1;
        settings.speed = 1;
        frameDelay = speedDelays[settings.speed];
        itemStates[5] = 0;
        playerRecord.name = strcpy(playerRecord.name, uiTexts[11]);
        playerRecord.userId = strcpy(playerRecord.userId, uiTexts[6]);
        descriptionSeen[3] = 0;
        totalScoreHigh = 0;
        totalScoreLow = 0;
        for (loopIndex = 0; loopIndex < 11; ++loopIndex) {
            descriptionSeen[4 + loopIndex] = 0;
        }
        itemStates[0] = 1;
        itemStates[1] = 0;
        // This default has to fit the 12-bit itemStates[4] field of the saved record.
        itemStates[4] = 3073;
    }
    
    /**
     * Restores progress from the stored chunk. A missing chunk or a first byte other than 162
     * falls back to defaults, and those defaults are saved at once so the next start finds a valid
     * record.
     */
    private static final void loadSave() {
        readRecord(saveRecord, 16);
        int tempValue;
        if (!verifyChunk(1, 62)) {
            tempValue = 0;
        }
        else {
            applyOpArray(saveBits, saveRecord, 16, 0);
            tempValue = 1;
        }
        scratchValue = tempValue;
        if (scratchValue == 0) {
            resetProgress();
            saveProgress();
            return;
        }
        if (readBits(0, 8, false) != 162) {
            resetProgress();
            saveProgress();
            return;
        }
        settings.sound = readBits(9, 2, false);
        settings.speed = readBits(11, 4, false);
        frameDelay = speedDelays[settings.speed];
        itemStates[0] = readBits(16, 16, false);
        itemStates[1] = readBits(32, 16, false);
        itemStates[5] = readBits(48, 6, false);
        itemStates[4] = readBits(54, 12, false);
        // The buffers get one byte more than the stored characters: 9 for the 8 note bytes and 11
        // for the 10 order bytes.
        playerRecord.name = clearString(playerRecord.name, 9);
        playerRecord.userId = clearString(playerRecord.userId, 11);
        for (loopIndex = 0; loopIndex < 8; ++loopIndex) {
            setChar(playerRecord.name, loopIndex, readBits(66 + 8 * loopIndex, 8, true));
        }
        for (loopIndex = 0; loopIndex < 10; ++loopIndex) {
            setChar(playerRecord.userId, loopIndex, readBits(130 + 8 * loopIndex, 8, true));
        }
        totalScoreHigh = readBits(210, 16, false);
        totalScoreLow = readBits(226, 16, false);
        for (loopIndex = 0; loopIndex < 11; ++loopIndex) {
            descriptionSeen[4 + loopIndex] = readBits(242 + loopIndex * 16, 16, false);
        }
        descriptionSeen[3] = 0;
        // descriptionSeen[3] becomes the highest position in the mapTable[3] order whose bit is set in
        // itemStates[4], or 0 when none is set. The same scan runs again after an unlock in state 19.
        for (loopIndex = 9; loopIndex >= 0; --loopIndex) {
            if ((itemStates[4] >> getUnsignedByte(mapTable[3], loopIndex) & 0x1) == 0x1) {
                descriptionSeen[3] = loopIndex;
                return;
            }
        }
    }
    
    /**
     * The record is a fixed bit layout that loadSave reads back at the same offsets: bits 0-7 hold
     * the marker 162, bit 8 is written as 1 but never read, bits 9-10 panelType, bits 11-14
     * panelIndex, bit 15 unused, then 16-bit itemStates[0] and itemStates[1], 6-bit itemStates[5], 12-bit
     * itemStates[4], 8 note bytes from bit 66, 10 order bytes from bit 130, 16-bit totalScoreHigh and
     * totalScoreLow, and 11 sixteen-bit counters from bit 242 up to bit 417. Changing any width or
     * offset here needs the matching change in loadSave.
     */
    private static final void saveProgress() {
        writeBits(0, 8, 162, false);
        writeBits(8, 1, 1, false);
        writeBits(9, 2, settings.sound, false);
        writeBits(11, 4, settings.speed, false);
        writeBits(16, 16, itemStates[0], false);
        writeBits(32, 16, itemStates[1], false);
        writeBits(48, 6, itemStates[5], false);
        writeBits(54, 12, itemStates[4], false);
        for (loopIndex = 0; loopIndex < 8; ++loopIndex) {
            writeBits(66 + 8 * loopIndex, 8, (loopIndex < strlen(playerRecord.name)) ? getUnsignedByte(playerRecord.name, loopIndex) : 0, true);
        }
        for (loopIndex = 0; loopIndex < 10; ++loopIndex) {
            writeBits(130 + 8 * loopIndex, 8, (loopIndex < strlen(playerRecord.userId)) ? getUnsignedByte(playerRecord.userId, loopIndex) : 0, true);
        }
        writeBits(210, 16, totalScoreHigh, false);
        writeBits(226, 16, totalScoreLow, false);
        for (loopIndex = 0; loopIndex < 11; ++loopIndex) {
            writeBits(242 + 16 * loopIndex, 16, descriptionSeen[4 + loopIndex], false);
        }
        unpackChunk();
    }

    /**
     * Writes the low bitCount bits of value into the 512-bit saveBits at bitOffset, clearing the
     * field first. A count of 0 or above 32, or a field reaching bit 512, is ignored and nothing
     * is written.
     */
    private static final void writeBits(int bitOffset, int bitCount, int value, boolean signExtend) {
        int[] mask = new int[2];
        // 512-bit buffer
        if (bitOffset >= 512 || bitOffset + bitCount >= 512)
            return;
        if (bitCount == 0 || bitCount > 32)
            return;

        // build mask
        mask[0] = 1;
        for (int i = 0; i < bitCount - 1; i++) {
            mask[0] <<= 1;
            mask[0] |= 1;
        }
        // All ones, so when the field fits in one word the AND on the next word leaves it
        // unchanged.
        mask[1] = -1;

        int index = bitOffset / 32;
        // Bits are numbered from the most significant end of each word. For bitOffset 40 and
        // bitCount 8, index is 1 and shift is 16, so the mask becomes 0x00FF0000. A negative shift
        // means the field runs past the end of this word.
        int shift = 32 - bitCount - (bitOffset - index * 32);
        if (shift >= 0) {
            mask[0] <<= shift;
        } else {
            // field crosses into the next word
            mask[0] = unsignedShiftRight(mask[0], -shift);
            // For bitOffset 28 and bitCount 8, shift is -4. mask[0] becomes 0x0000000F for the low
            // 4 bits of this word. mask[1] becomes 0x0FFFFFFF and is not inverted, so it clears
            // the top 4 bits of the next word.
            mask[1] = unsignedShiftRight(mask[1], -shift);
        }
        mask[0] ^= 0xFFFFFFFF;
        saveBits[index] &= mask[0];
        // The next word is always touched, so index + 1 must be a valid slot of saveBits.
        saveBits[index + 1] &= mask[1];

        // bitwise value with mask (prepare value to bits)
        mask[0] = value;
        // Shifting left puts the low bitCount bits of value at the top and drops any higher bits.
        // With signExtend, a negative value also forces the field's top bit to 1.
        mask[0] <<= 32 - bitCount;

        // add sign
        if (signExtend)
            mask[0] |= value & 0x80000000;

        // write bits to field
        saveBits[index] |= unsignedShiftRight(mask[0], bitOffset - index * 32);
        // The shift 64 - within - bitCount equals 32 + shift. It puts the remaining low bits of
        // value at the top of the next word; for the example above that is value << 28.
        if (shift < 0)
            saveBits[index + 1] |= value << 64 - (bitOffset - index * 32) - bitCount;
    }

    /**
     * Reads a field laid out as writeBits stores it. Out-of-range requests return 0, which looks
     * the same as a stored zero. With signExtend, the arithmetic shift copies the field's top bit
     * into the upper bits.
     */
    private static final int readBits(int bitOffset, int bitCount, boolean signExtend) {
        // 512-bit buffer
        if (bitOffset >= 512 || bitOffset + bitCount >= 512)
            return 0;
        if (bitCount == 0 || bitCount > 32)
            return 0;

        int index = bitOffset / 32;
        // Joins this word with the next one. For bitOffset 28 and bitCount 8, word 0 is shifted
        // left 28 and word 1 right 4, which leaves the field in the top 8 bits. At a word boundary
        // the second term shifts by 32 and adds nothing.
        int bits = (saveBits[index] << bitOffset - index * 32)
                | unsignedShiftRight(saveBits[index + 1], 32 - (bitOffset - index * 32));
        // Sign extension.
        if (signExtend)
            return bits >> 32 - bitCount;
        return unsignedShiftRight(bits, 32 - bitCount);
    }

    /**
     * Encodes 62 slots of saveRecord with verifyChunk, which also adds a checksum slot and a
     * start-index slot, before writeRecord stores it.
     */
    private static final void unpackChunk() {
        applyOpArray(saveRecord, saveBits, 16, 0);
        verifyChunk(0, 62);
        writeRecord(saveRecord, 16);
    }

    /**
     * Mode 0 XOR-encodes size slots and appends a checksum and the start index. Any other mode
     * decodes the slots and checks the sum. For size 62, slots 0 to 61 hold data, 62 holds the
     * checksum's low byte and 63 the start index.
     */
    private static final boolean verifyChunk(int mode, int size) {
        cipherState.checksum = 0;

        // encode
        if (mode == 0) {
            // The start index is stored in slot size + 1 so that decoding restarts the key
            // sequence at the same place.
            cipherState.keyIndex = randomInRange(0, 256);
            setIntByte(saveRecord, size + 1, cipherState.keyIndex);

            for (cipherState.slot = 0; cipherState.slot < size; cipherState.slot++) {
                // keyIndex is masked to 8 bits, so the key walk wraps after 256 entries.
                cipherState.mask = mixTable[cipherState.keyIndex & 0xFF];
                setIntByte(saveRecord, cipherState.slot,
                        (getIntByte(saveRecord, cipherState.slot) ^ cipherState.mask));
                // The sum is taken after the XOR here and before it in mode 1, so both modes sum
                // the encoded form. Swapping the order in either loop breaks the check.
                cipherState.checksum += getIntByte(saveRecord, cipherState.slot);
                cipherState.keyIndex++;
            }

            setIntByte(saveRecord, size, cipherState.checksum & 0xFF);
            return true;
        }
        // decode
        else {
            cipherState.keyIndex = getIntByte(saveRecord, size + 1);

            for (cipherState.slot = 0; cipherState.slot < size; cipherState.slot++) {
                // Slots are decoded in place even when the checksum then fails.
                cipherState.checksum += getIntByte(saveRecord, cipherState.slot);
                cipherState.mask = mixTable[cipherState.keyIndex & 0xFF];
                setIntByte(saveRecord, cipherState.slot,
                        (getIntByte(saveRecord, cipherState.slot) ^ cipherState.mask));
                cipherState.keyIndex++;
            }

            // Only the low 8 bits of the sum are compared.
            if ((cipherState.checksum & 0xFF) == getIntByte(saveRecord, size))
                return true;
            else
                return false;
        }
    }

    /**
     * Matches >>> for positions 1 to 31. A position of 32 gives 0, whereas Java's >>> 32 returns a
     * unchanged; readBits relies on this at word boundaries.
     */
    private static final int unsignedShiftRight(int a, int position) {
        if (position == 0)
            return a;
        return ((a >> 1) & 0x7FFFFFFF) >> (position - 1);
    }

    /**
     * Does nothing when settings.sound is 0. While a track is playing, a new track is dropped if
     * the current track's trackTable[1] byte is lower than the new track's; an equal or lower value
     * replaces it.
     */
    private final void playTrack(int track) {
        if (settings.sound == 0)
            return;

        if ((getUnsignedByte(trackTable[1], currentTrack) < getUnsignedByte(trackTable[1], track))
                && descriptionSeen[72] == 1)
            return;

        descriptionSeen[72] = 1;
        // Records whether track 0 was started, so resumeTrack restarts it instead of calling
        // stopSound.
        descriptionSeen[73] = track == 0 ? 1 : 0;

        currentTrack = track;
        playSoundOnce(trackSounds[track]);
        // The tempo is the trackTable[0] byte times 100; for example, 12 gives 1200.
        startTimerB(getUnsignedByte(trackTable[0], track) * 100, 0);
    }

    private final void resumeTrack() {
        // The playing flag is cleared first so that playTrack's priority check cannot drop the
        // restart.
        descriptionSeen[72] = 0;
        if (descriptionSeen[73] == 1) {
            playTrack(currentTrack);
        } else {
            stopSound();
        }
    }

    private final void resetGame() {
        descriptionSeen[72] = 0;
        currentTrack = 0;
        clearTimerB();
        stopSound();
    }

    private final void updateScreenMode() {
        switch (screenMode) {
        case 100: {
            // While itemStates[7] is set, the mode 100 step is skipped, but the frame is still redrawn
            // and finished below.
            if (itemStates[7] != 0)
                break;

            if (levelType == 10) {
                for (loopIndex = 0; loopIndex < unitCount; loopIndex++) {
                    if (matchEntries[loopIndex].countdown > 0) {
                        if (--matchEntries[loopIndex].countdown == 0) {
                            setUnitSlot(loopIndex, 0, 0, 0);
                            if (loopIndex == 0) {
                                health = descriptionSeen[43];
                                descriptionSeen[60] = 0;
                                itemStates[12] = 1;
                            }
                        }
                    }
                }
            }

            if (health <= 0) {
                if (levelType == 10) {
                    // This guard makes the switch to type 7 happen only once, although health
                    // may stay at or below zero on later frames.
                    if (unitType[0] != 7) {
                        unitType[0] = 7;
                        itemStates[12] = 0;
                        descriptionSeen[48] = descriptionSeen[49] = 0;
                        matchEntries[0].countdown = 10;
                        descriptionSeen[60] = 4;
                        descriptionSeen[61] = activeUnit;
                        descriptionSeen[62] = screenCenterX;
                        descriptionSeen[63] = screenHeight - 20;
                    }
                } else {
                    handleCommand(107);
                }
            }

            if ((levelType == 10) && runScore <= 0)
                handleCommand(107);

            itemStates[9]--;
            // handleCommand above can change screenMode, so the game update runs only if mode 100 is
            // still active.
            if (screenMode == 100)
                updateGame();
            break;
        }
        case 103: {
            stateTicks += 3;
            // Rising in steps of 3, a fade that starts at 0 reaches the cap after 85 frames.
            if (stateTicks > 255)
                stateTicks = 255;
            break;
        }
        case 101:
        case 102: {
            handleCommand(100);
            drawPlayFrame();
            break;
        }
        case 105: {
            refreshDisplay();
            // Returns before finishFrame, unlike the other modes.
            return;
        }
        case 107: {
            // Falls through, so the 107 branch below runs in this same frame with matchCount
            // already at 0.
            matchCount = 0;
        }
        case 108: {
            refreshDisplay();

            if (matchCount == 0) {
                if (screenMode == 107) {
                    if (levelType == 10) {
                        descriptionSeen[85] = 1;
                        changeState(18);
                        return;
                    }

                    screenMode = 108;
                    matchCount = 3;

                    itemStates[7] = 0;
                    beginScroll();
                    unloadGame();
                    loadGameOverScreen();
                    endScroll();
                } else if (screenMode == 108) {
                    screenMode = 109;
                    matchCount = 10;
                }
            } else {
                matchCount--;
            }
            break;
        }
        case 109: {
            if (matchCount == 10) {
                // Counts up toward descriptionSeen[78] in steps of one sixth plus one, so starting from
                // 0 it takes at most 6 frames. With 60 the step is 11, and the value is clamped on
                // the sixth step.
                descriptionSeen[79] += descriptionSeen[78] / 6 + 1;
                if (descriptionSeen[79] >= descriptionSeen[78]) {
                    descriptionSeen[79] = descriptionSeen[78];
                    matchCount = 5;
                    shakeY = shakeX = 7;
                }
            } else if (matchCount == 5) {
                // Integer division truncates toward zero, so 7 becomes -4, then 2, -1 and 0, and
                // the bounce always stops.
                if (shakeX != 0)
                    shakeX = (-shakeX * 2) / 3;
                if (shakeY != 0)
                    shakeY = (-shakeY * 2) / 3;
                if (shakeX != 0 || shakeY != 0)
                    break;
                matchCount = 0;
                if (descriptionSeen[16] == 1)
                    playTrack(18);
                else
                    playTrack(19);
            }
            break;
        }
        }

        refreshDisplay();
        finishFrame();
    }

    private final void handleInput() {
        // map soft keys to the back key
        switch (pressedKey) {
        // Soft key 171 acts as back unless levelType is 4. Key 172 acts as back only in mode 106
        // or when levelId is 0.
        case 171:
            if (levelType != 4) {
                pressedKey = 13;
                eventCode = 13;
            }
            break;
        case 172:
            if (screenMode == 106 || levelId == 0) {
                pressedKey = 13;
                eventCode = 13;
            }
            break;
        }
        // process
        switch (screenMode) {
        case 100:
        case 101:
        case 102: {
            descriptionSeen[64] = 1;

            if (unitType[0] == 1)
                itemStates[12] = 1;

            // In levelType 12 the back key reaches updateTurnState only while descriptionSeen[58] is 0
            // or 1.
            if ((levelType == 12)
                    && (pressedKey != 13 || (descriptionSeen[58] == 1)
                    || (descriptionSeen[58] == 0))) {
                updateTurnState();
            } else if ((levelType == 4) && (pressedKey != 13)) {
                updateStepState();
            } else if (pressedKey == 13) {
                // While descriptionSeen[53] is running, back cancels it instead of leaving the level.
                if (descriptionSeen[53] > 0) {
                    objLife[2] = 0;
                    descriptionSeen[53] = 0;
                    dialogPage = -1;
                    descriptionSeen[21] = 0;
                } else if (pressedKey == 13) {
                    if (levelType == 4) {
                        beginScroll();
                        loadMenuAssets();
                        endScroll();
                        changeState(4);
                    } else {
                        menuCursors[2] = 0;
                        navState.returnState = 19;
                        handleCommand(105);
                    }
                }
            } else if ((itemStates[12] == 0) && (actionType[0] >= 27) && (actionType[0] <= 30)
                    && (actorContact[0] > -1)) {
                // With facing 0 or 1, this matches key 17 with facing 0 or key 16 with facing 1,
                // that is, the key pointing away from the facing.
                if (((pressedKey - 16) + unitFacing[0]) == 1) {
                    itemStates[12] = 1;
                    setUnitState(0, 26);
                } else if (pressedKey == 18) {
                    itemStates[12] = 1;
                    unitFacing[0] ^= 1;
                    setUnitState(0, 24);
                }
            } else {
                descriptionSeen[83] = 1;
            }
            break;
        }
        case 103: {
            // Key 20 is taken only once stateTicks has passed 3.
            if (pressedKey != 20 || stateTicks <= 3)
                break;
            beginScroll();
            loadGameStage();
            endScroll();
            initLevel();
            break;
        }
        case 105: {
            switch (eventCode) {
            case 5:
            case 20: {
                switch (menuCursors[2]) {
                case 0:
                    handleCommand(100);
                    break;
                case 1:
                    initLevel();
                    break;
                case 2:
                    beginScroll();
                    loadMenuAssets();
                    endScroll();
                    menuCursors[1] = 0;
                    changeState(5);
                    break;
                case 3:
                    beginScroll();
                    loadMenuAssets();
                    endScroll();
                    changeState(7);
                    break;
                case 4:
                    pushValue(screenState);
                    changeState(21);
                    break;
                }
                break;
            }
            case 8:
            case 19: {
                menuCursors[2]++;
                // Item 1 is skipped in both directions when levelType is 10. The index wraps
                // between 0 and 4.
                if (levelType == 10 && menuCursors[2] == 1)
                    menuCursors[2]++;
                if (menuCursors[2] > 4)
                    menuCursors[2] = 0;
                refreshDisplay();
                break;
            }
            case 2:
            case 18: {
                menuCursors[2]--;
                if (levelType == 10 && menuCursors[2] == 1)
                    menuCursors[2]--;
                if (menuCursors[2] < 0)
                    menuCursors[2] = 4;
                refreshDisplay();
                break;
            }
            case 13:
                handleCommand(100);
                break;
            }
            break;
        }
        case 106: {
            starCount = 0;
            switch (pressedKey) {
            case 2:
            case 18: {
                // descriptionSeen[74] is a row from 0 to 3 and wraps at both ends.
                descriptionSeen[74]--;
                if (descriptionSeen[74] < 0)
                    descriptionSeen[74] = 3;
                playTrack(17);
                break;
            }
            case 8:
            case 19: {
                descriptionSeen[74] = ++descriptionSeen[74] % 4;
                playTrack(17);
                break;
            }
            case 6:
            case 17: {
                // The column runs from 0 to 7 and carries into the row, so all 32 cells are walked
                // in order.
                descriptionSeen[75] = ++descriptionSeen[75] % 8;
                if (descriptionSeen[75] == 0)
                    descriptionSeen[74] = ++descriptionSeen[74] % 4;
                playTrack(17);
                break;
            }
            case 4:
            case 16: {
                descriptionSeen[75]--;
                if (descriptionSeen[75] < 0) {
                    descriptionSeen[75] = 7;
                    descriptionSeen[74]--;
                    if (descriptionSeen[74] < 0)
                        descriptionSeen[74] = 3;
                }
                playTrack(17);
                break;
            }
            case 20:
            case 171: {
                // The cell number is row * 8 + column, from 0 to 31. Cells below 16 use bits of
                // itemStates[0] and the rest use itemStates[1]; row 2, column 3 is cell 19, which is bit 3
                // of itemStates[1].
                scratchValue = descriptionSeen[74] * 8 + descriptionSeen[75];
                if (scratchValue < 16)
                    bonusTimer = itemStates[0];
                else {
                    bonusTimer = itemStates[1];
                    scratchValue -= 16;
                }

                bonusTimer >>= scratchValue;
                bonusTimer &= 1;

                // Only cells whose bit is 1 are stored in itemStates[5] and saved.
                if (bonusTimer == 1) {
                    itemStates[5] = descriptionSeen[74] * 8 + descriptionSeen[75];

                    saveProgress();
                }
                // There is no break, so a selection falls through into the close branch and
                // returns to mode 100.
                playTrack(16);
            }
            case 13:
            case 172:
                beginScroll();
                setScrollOffset(50);
                loadDressingFrame();
                setScrollOffset(100);
                endScroll();

                levelId = 0;
                objLife[2] = 0;
                unitType[0] = 7;
                descriptionSeen[53] = 0;
                dialogPage = -1;

                handleCommand(100);
                return;
            }
            refreshDisplay();
            break;
        }
        case 107:
        case 108:
        case 109: {
            handleScreenKey();
            break;
        }
        }
    }

    private final void updateTurnState() {
        // Reset so that the block after the switch reacts only to a phase read during this call.
        unlockStates[22] = -1;
        switch (descriptionSeen[58]) {
        case 3: {
            if (descriptionSeen[66] == 10) {
                if ((pressedKey == 20) && (actionType[0] == 0)) {
                    setUnitState(0, 4);
                    break;
                }
                if ((pressedKey == 18) && (actionType[0] == 4))
                    setUnitState(0, 11);
            }
            break;
        }
        case 2: {
            if ((pressedKey == 20) && (actionType[0] == 0)) {
                descriptionSeen[47] = 1;
                setUnitState(0, 4);
            }
            break;
        }
        case 1: {
            if (pressedKey == 20 || pressedKey == 19) {
                // The limit is indirect: descriptionSeen[54] selects the descriptionSeen slot that holds it.
                if (dialogPage >= descriptionSeen[descriptionSeen[54]] && descriptionSeen[55] == 1) {
                    objLife[1] = 0;
                    descriptionSeen[53] = 0;
                    dialogPage = -1;
                    // The next phase comes from the mapTable[46] byte sequence, stepped forward
                    // by descriptionSeen[59].
                    descriptionSeen[58] = unlockStates[22] = getUnsignedByte(mapTable[46], ++descriptionSeen[59]);
                    if (descriptionSeen[58] == 5) {
                        levelType = 8;
                        setupLevel();
                        // Entering phase 5 also switches to levelType 8 and doubles descriptionSeen[43]
                        // before health is reloaded from it.
                        descriptionSeen[43] *= 2;
                        health = descriptionSeen[43];
                        descriptionSeen[66] = 0;
                        descriptionSeen[22] = 10;
                    }
                } else if (descriptionSeen[55] == 1) {
                    dialogPage++;
                    objLife[1] = 1;
                }
            }
            break;
        }
        case 0: {
            if ((eventCode == 1) || (eventCode == 2)) {
                // eventCode 1 passes 0 and eventCode 2 passes -1.
                menuCursors[8] = absInt(1 - eventCode);
                pressedKey = 20;
            } else if (eventCode == 13) {
                menuCursors[8] = 1;
                pressedKey = 20;
            }

            // Keys 16 and 17 toggle menuCursors[8] between 0 and 1.
            if ((pressedKey == 16) || (pressedKey == 17))
                menuCursors[8] ^= 1;

            if (pressedKey == 20) {
                objLife[1] = 2;
                descriptionSeen[53] = 0;
                dialogPage = -1;

                if (menuCursors[8] == 0) {
                    descriptionSeen[58] = unlockStates[22] = getUnsignedByte(mapTable[46], ++descriptionSeen[59]);
                } else {
                    levelType = 8;
                    setupLevel();
                    // Returns before the phase block below; unlockStates[22] is still -1 at this
                    // point.
                    return;
                }
            }
            break;
        }
        case 4: {
            // descriptionSeen[49] makes key 11 start track 20 only once.
            if ((pressedKey == 11) && descriptionSeen[49] != 1) {
                descriptionSeen[49] = 1;
                itemStates[7] = 8;
                playTrack(20);
            }
            break;
        }
        }

        if (unlockStates[22] == 1) {
            descriptionSeen[57]++;
            descriptionSeen[52] = 1;
            unlockStates[19] = 1;

            markVisited();
        } else if (unlockStates[22] == 3) {
            descriptionSeen[67] = 0;
            descriptionSeen[66] = 10;
        } else if (unlockStates[22] == 4) {
            descriptionSeen[48] = 100;
        }
    }

    private final void updateLevelSelect() {
        switch (pressedKey) {
        case 7: {
            return;
        }
        // Key 1 is ignored in levelType 5. Otherwise it falls through to case 3, which sets facing
        // 0 for key 1 and 1 for key 3, and both continue into case 18, which therefore sees key 1,
        // 3 or 18.
        case 1:
            if (levelType == 5)
                return;
        case 3: {
            unitFacing[0] = pressedKey == 1 ? 0 : 1;
        }
        case 18: {
            if ((actionType[0] == 4 || actionType[0] == 6) && pressedKey == 18) {
                setUnitState(0, 11);
                itemStates[6] = 10;
            } else {
                if ((pressedKey != 18) && (actionType[0] != 2))
                    moveMode[0] = 2;
                else if (!((actionType[0] == 1) || (actionType[0] == 11)
                        || ((actionType[0] == 15) && (actorContact[0] == -1)))) {
                    if (actionType[0] == 2)
                        moveMode[0] = 5;
                    else if (!((actionType[0] == 23) || (actionType[0] == 24)))
                        moveMode[0] = 4;
                } else
                    moveMode[0] = 2;

                // itemStates[11] is increased on every call, so this runs only for the first two calls
                // until other code resets it.
                if (itemStates[11]++ < 2) {
                    scratchValue = -1;

                    if ((actorContact[0] > -1) || (actionType[0] == 2))
                        scratchValue = 23;

                    if ((actionType[0] == 23) || (actionType[0] == 11)
                            || ((actionType[0] == 15) && (actorContact[0] == -1)))
                        scratchValue = 24;
                    else
                        itemStates[6] = 10;

                    if (scratchValue > 0) {
                        setUnitState(0, scratchValue);
                        shakeY = 0;
                    }
                }
            }
            break;
        }
        case 19: {
            if (actorContact[0] == -1 && actionType[0] != 15) {
                if (actionType[0] != 17) {
                    scratchValue = 13;
                    shakeY = -10;
                } else
                    return;
            } else if ((actionType[0] == 4) || (actionType[0] == 6))
                scratchValue = 15;
            else if ((actionType[0] == 1) || (actionType[0] == 2))
                scratchValue = 0;
            else if (actionType[0] == 15) {
                if (actorContact[0] == -1) {
                    scratchValue = 13;
                    shakeY = -10;
                } else
                    scratchValue = 17;
            } else if ((objLayer[0] & 4) == 4) {
                scratchValue = 19;
            } else
                return;

            // In levelType 5, key 19 never sets state 0.
            if (levelType == 5 && scratchValue == 0)
                return;

            setUnitState(0, scratchValue);
            break;
        }
        case 17:
        case 16:
            // Keys 16 and 17 map to facing 0 and 1 through pressedKey - 16. levelType 5
            // blocks key 16.
            if (levelType == 5 && (pressedKey == 16))
                return;
            if ((actionType[0] == 6) && ((unitFacing[0]) == (pressedKey - 16))) {
                setUnitState(0, 9);
                return;
            } else if ((itemStates[10] == ((0 + pressedKey) - 16))
                    && !((actionType[0] == 19) || (actionType[0] == 21))) {
                if ((itemStates[6] > 0) && descriptionSeen[69] > 0) {
                    setUnitState(0, 3);
                    descriptionSeen[69] = 0;
                } else
                    descriptionSeen[69] = 3;

                moveMode[0] = 5;
                return;
            } else if ((actionType[0] == 3) || (actionType[0] == 19) || (actionType[0] == 23)
                    || (actionType[0] == 24)) {
                itemStates[10] = ((0 + pressedKey) - 16);
                // This arms descriptionSeen[69] to 3. A repeat press toward itemStates[10] while it is above
                // 0 gives state 3 if itemStates[6] is positive. A repeat in the facing direction from
                // state 1 gives state 2.
                descriptionSeen[69] = 3;

                moveMode[0] = (unitFacing[0] == itemStates[10] ? 5 : 2);
                unitFacing[0] = (pressedKey - 16);
                return;
            } else if ((unitFacing[0] == (pressedKey - 16)) && (actionType[0] == 1)
                    && (descriptionSeen[69] > 0)) {
                scratchValue = 2;
                descriptionSeen[69] = 0;
            } else if ((actionType[0] == 1) && ((unitFacing[0]) == (pressedKey - 16))
                    && actorTimer[0] <= 8) {
                // Each press adds 4 while actorTimer is 8 or less, so it reaches at most 12.
                actorTimer[0] += 4;
                descriptionSeen[69] = 3;
                return;
            } else if ((actionType[0] == 11)
                    || ((actionType[0] == 15) && (actorContact[0] == -1))) {
                scratchValue = 3;
            } else {
                unitFacing[0] = (pressedKey - 16);
                descriptionSeen[69] = 3;
                scratchValue = 1;
                moveMode[0] = 2;
            }
            unitFacing[0] = (pressedKey - 16);
            setUnitState(0, scratchValue);
            break;
        case 9:
            return;
        case 11:
            if (unitType[0] == 0 && descriptionSeen[48] == 100) {
                descriptionSeen[49] = 1;
                itemStates[7] = 8;

                playTrack(20);
            }

            break;
        case 20:
            if (actionType[0] == 25) {
                // The state 9 switch happens only when actorTimer is 2 or less and itemStates[15] is
                // 1.
                if (actorTimer[0] > 2)
                    itemStates[15] = 0;
                else if (itemStates[15] == 1) {
                    setUnitState(0, 9);
                    actorTimer[0] = 4;
                    queueEvent(0, 11);
                    shakeY = -10;
                }
                return;
            } else if ((actionType[0] == 8) || ((actionType[0] == 15 || actionType[0] == 17)
                    && actorTimer[0] > 1))
                return;
            if (actorContact[0] == -1) {
                if (actionType[0] == 17)
                    return;
                // With actorContact at -1, state 15 becomes 17 and any other state becomes 15.
                scratchValue = (actionType[0] == 15 ? 17 : 15);
            } else if (actionType[0] == 4)
                scratchValue = 6;
            else if (actionType[0] == 6) {
                if ((unitType[0] == 1))
                    return;
                scratchValue = 8;
            } else
                scratchValue = 4;

            setUnitState(0, scratchValue);
            break;
        }
    }

    private final void updateStepState() {
        // State 171 is handled exactly like state 20 by the switch below.
        if (pressedKey == 171)
            pressedKey = 20;
        switch (pressedKey) {
            case 16:
            case 17:
            case 19:
            case 20:
                // A nonzero matchCount means a scroll step is pending. Boxes shift down by three
                // slots and each actor is re-placed two thirds of the way across its box.
                if (matchCount != 0) {
                    for (loopIndex = 0; loopIndex < boxCount; loopIndex++) {
                        boxX[loopIndex] = boxX[loopIndex + 3];
                        posX[loopIndex + 1] =
                                boxX[loopIndex] + boxW[loopIndex] * 2 / 3;
                        // Wraps to 0..11 around descriptionSeen[51]; the +12 keeps the sum non-negative.
                        // With descriptionSeen[51] = 0 and loopIndex = 0 this gives (0 + 11) % 12 = 11.
                        objLayer[loopIndex + 1] =
                                (descriptionSeen[51] + 12 - 1 + loopIndex) % 12;
                        // Slots whose bit in itemStates[4] is clear become 12, which the check further
                        // down treats as "nothing to act on".
                        if ((itemStates[4] >> objLayer[loopIndex + 1] & 0x1) == 0)
                            objLayer[loopIndex + 1] = 12;
                        // Cleared inside the loop, so with boxCount of 0 matchCount keeps its
                        // value.
                        matchCount = 0;
                    }
                    unitType[0] = 7;
                }
                // scratchValue is always 1 here, so the two branches below depend on pressedKey alone.
                scratchValue = 1;
                if (pressedKey == 16 && scratchValue == 1) {
                    descriptionSeen[21] = 0;
                    if (actionType[0] != 0)
                        unitType[0] = 7;
                    descriptionSeen[53] = 0;
                    objLife[2] = 0;
                    // The next step moves by the spacing of the first two boxes. State 17 uses the
                    // same distance with the opposite sign.
                    matchCount = boxX[1] - boxX[0];
                    // Decrements with wrap-around: 0 becomes 11.
                    if (--descriptionSeen[51] < 0)
                        descriptionSeen[51] = 11;
                    break;
                }
                if (pressedKey == 17 && scratchValue == 1) {
                    descriptionSeen[21] = 0;
                    if (actionType[0] != 0)
                        unitType[0] = 7;
                    descriptionSeen[53] = 0;
                    objLife[2] = 0;
                    matchCount = -(boxX[1] - boxX[0]);
                    // Increments with wrap-around: 11 becomes 0.
                    descriptionSeen[51] = ++descriptionSeen[51] % 12;
                    break;
                }
                if (pressedKey != 20 &&
                        pressedKey != 19)
                    break;
                // A positive descriptionSeen[53] holds a pending choice. dialogPage counts up to the
                // limit stored at the index held in descriptionSeen[54], and it only advances while
                // descriptionSeen[55] is 1.
                if (descriptionSeen[53] > 0) {
                    if (dialogPage >=
                            descriptionSeen[descriptionSeen[54]] &&
                            descriptionSeen[55] == 1) {
                        // descriptionSeen[21] of 0 commits the choice; any other value cancels it and
                        // clears the pending state.
                        if (descriptionSeen[21] == 0) {
                            if (objLayer[2] == 10) {
                                // Menu assets are loaded between beginScroll and endScroll. The
                                // current state is pushed before changing to 10, so it can be
                                // restored later.
                                beginScroll();
                                loadMenuAssets();
                                endScroll();
                                scene.targetState = 19;
                                scene.backState = 19;
                                scene.backMode = 100;
                                pushValue(screenState);
                                changeState(10);
                                return;
                            }
                            // levelId must carry the chosen value before the command runs.
                            levelId = descriptionSeen[53];
                            if (objLayer[2] == 11) {
                                handleCommand(106);
                                return;
                            }
                            handleCommand(103);
                            return;
                        }
                        objLife[2] = 0;
                        descriptionSeen[53] = 0;
                        dialogPage = -1;
                        descriptionSeen[21] = 0;
                        break;
                    }
                    // The timer stays frozen until descriptionSeen[55] becomes 1.
                    if (descriptionSeen[55] != 1)
                        return;
                    dialogPage++;
                    objLife[2] = 1;
                    break;
                }
                // Nothing starts for a slot marked 12 or in state 19.
                if (objLayer[2] != 12 && pressedKey != 19) {
                    // unitType[0] of 0 means unit 0 is already launched, so this pass ends it.
                    // Otherwise the unit is spawned above the top edge at -cameraMaxY, falling at
                    // speed 4, a third of the way into box 1.
                    if (unitType[0] == 0) {
                        descriptionSeen[52] = 0;
                        unlockStates[19] = 2;
                        markVisited();
                        return;
                    }
                    unitType[0] = 0;
                    posY[0] = -cameraMaxY;
                    moveMode[0] = 4;
                    posX[0] = boxX[1] + boxW[1] / 3;
                    setUnitState(0, 19);
                    break;
                }
                break;
        }
    }

    private final void handleScreenKey() {
        // Modes above 109 skip straight to the full reload at the end.
        if (screenMode <= 109) {
            if (screenMode == 109) {
                if (matchCount == 0) {
                    // A nonzero flag ends the game. Bit 0 also claims a free slot before the
                    // game-over screen is loaded.
                    if (pendingNotices != 0) {
                        navState.returnState = 19;
                        if ((pendingNotices & 0x1) == 1)
                            claimFreeSlot();
                        unloadGameOver();
                        changeState(6);
                        return;
                    }
                } else if (matchCount == 10) {
                    // A matchCount of 10 is dropped to 5 on this key.
                    matchCount = 5;
                }
                descriptionSeen[79] = descriptionSeen[78];
                // This reload keeps levelId and skips initPlayer, unlike the full reload below.
                if (matchCount != 99 && pressedKey == 12 &&
                        pendingNotices == 0) {
                    beginScroll();
                    loadGameStage();
                    endScroll();
                    initLevel();
                    return;
                }
                if (matchCount != 0)
                    return;
            } else {
                // Modes 107 and 108 ignore the key until matchCount reaches 3 and 12
                // respectively; an early press only resets the counter.
                if ((screenMode == 107 &&
                        matchCount < 3) ||
                        (screenMode == 108 &&
                                matchCount < 12)) {
                    matchCount = 0;
                    return;
                }
                if (screenMode < 109)
                    return;
            }
        }
        // Full reload: levelId is cleared first, and the player is initialised after the level.
        levelId = 0;
        beginScroll();
        loadGameStage();
        endScroll();
        initLevel();
        initPlayer();
    }

    private static final void drawHeaderPanel() {
        fillScreen(133);
        setTextColor(3);
        // The panel spans four rows centred on footerY / 2. The frame below starts one pixel
        // further left and up than the fill.
        fillRoundRectCorners(10, footerY / 2 - 2 * rowHeight, screenWidth - 10,
                footerY / 2 + 2 * rowHeight, 5);
        setTextColor(0);
        drawRoundRectCorners(9, footerY / 2 - 2 * rowHeight - 1, screenWidth - 10,
                footerY / 2 + 2 * rowHeight, 5);
        setColorsAligned(0, 3, 1);
        // scratchText is the shared text buffer; each call's result is stored back before the next
        // append.
        scratchText = strcpy(scratchText, settingTexts[0]);
        scratchText = strcat(scratchText, uiTexts[24]);
        scratchText = strcat(scratchText, strings[2]);

        drawTextLine(screenWidth / 2, footerY / 2 - rowHeight / 2,
                scratchText);
    }

    private static final void drawOptionBox() {
        setTextColor(3);
        fillRoundRectCorners(10, footerY / 2 - 2 * rowHeight, screenWidth - 10,
                footerY / 2 + 2 * rowHeight, 5);
        setTextColor(0);
        drawRoundRectCorners(9, footerY / 2 - 2 * rowHeight - 1, screenWidth - 10,
                footerY / 2 + 2 * rowHeight, 5);
        setColorsAligned(0, 3, 1);
        drawTextLine(screenWidth / 2, footerY / 2 - rowHeight,
                promptTexts[0]);
        drawTextLine(screenWidth / 2, footerY / 2, promptTexts[1]);
    }

    private static final void drawCenterPanel() {
        clearScreen();

        baseX = screenCenterX;
        // Centres a block 65 pixels tall. With screenHeight 208 this gives baseY = 71.
        baseY = (screenHeight - 65) / 2;

        drawImage(baseX, baseY, 292);
    }

    private static final void drawScene() {
        fillScreen(133);
        // Narrow screens shift the scene left by 8 - (w - 128) * 2 / 5: 8 pixels at w = 128, 0 at
        // w = 148. The same amount is added back at the end, so shakeX is unchanged after the
        // call.
        if (screenWidth <= 148)
            shakeX -= 8 - (screenWidth - 128) * 2 / 5;
        for (loopIndex = 1; loopIndex < 6; loopIndex++)
            drawImage(posX[loopIndex] + shakeX, posY[loopIndex] + shakeY,
                    104);
        setTextColor(3);
        fillRectCorners(0 + shakeX, screenHeight - 22 + shakeY, screenWidth,
                screenHeight);
        if (screenWidth > 150) {
            for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                fillRectCorners(boxX[loopIndex] + shakeX, boxY[loopIndex] + shakeY,
                        boxX[loopIndex] + boxW[loopIndex] + shakeX,
                        boxY[loopIndex] + boxH[loopIndex] + shakeY);
            }
            for (loopIndex = 2; loopIndex < boxCount; loopIndex++) {
                setClipRect(boxX[loopIndex] + shakeX, boxY[loopIndex] + shakeY,
                        boxX[loopIndex] + boxW[loopIndex] + shakeX,
                        boxY[loopIndex] + boxH[loopIndex] + shakeY);
                drawImage(boxX[loopIndex] + shakeX, boxY[loopIndex] + shakeY,
                        102);
            }
            resetClip();
        }
        baseX = maxInt(screenCenterX - 79, screenCenterX - 85) + shakeX;
        baseY = maxInt(screenCenterY - 66, screenCenterY - 94) + shakeY;
        baseX -= 18;
        // Byte 0 of mapTable[4] counts the stages. Past the last stage every image up to 80 is
        // drawn.
        scratchValue = (stateTicks > getUnsignedByte(mapTable[4], 0) - 1) ? 80
                : getUnsignedByte(mapTable[4], stateTicks + 1);
        for (loopIndex = 71; loopIndex <= scratchValue; loopIndex++) {
            currentValue = baseX;
            popupIndex = baseY;
            // Per-image offsets exist only while stateTicks <= 4 (tables 5..9), two bytes per image
            // starting at image 71.
            if (5 + stateTicks <= 9) {
                for (level = 0; level < 2; level++) {
                    rowBuffer[level] = getUnsignedByte(mapTable[5 + stateTicks], (loopIndex - 71) * 2 + level);
                    // stored bytes are signed offsets
                    if ((rowBuffer[level]) > 127)
                        (rowBuffer[level]) -= 256;
                }
                // values from 100 up are absolute positions (x counted from the right edge)
                currentValue = (rowBuffer[0] >= 100) ? (screenWidth -
                        (rowBuffer[0] - 100)) : (currentValue +
                        rowBuffer[0]);
                popupIndex = (rowBuffer[1] >= 100) ? (rowBuffer[1] -
                        100) : (popupIndex + rowBuffer[1]);
            }
            // Image 80 sits 39 pixels right of the shared origin.
            if (loopIndex == 80)
                currentValue += 39;
            drawImage(currentValue, popupIndex, 79 + loopIndex);
        }
        baseX += 70;
        baseY += 91;
        // The bob is nonzero only on odd ticks, and the facing flips on each odd tick.
        scratchValue = (unitFacing[0] == 0) ? -1 : 1;
        scratchValue *= animTick % 2;
        if (animTick % 2 == 1)
            (unitFacing[0]) ^= 0x1;
        // min(4, stateTicks - 7) pieces are drawn, so none while stateTicks <= 7. At stateTicks 9 two
        // pieces appear.
        for (loopIndex = 0;
             loopIndex < minInt(4, stateTicks - 8 + 1);
             loopIndex++) {
            currentValue = (screenWidth - 16 - minInt(screenWidth - 16,
                    baseX)) / 2;
            // Each piece slides in from the right and settles once stateTicks reaches loopIndex +
            // 10. For piece 0: stateTicks 8 gives 2 * currentValue, 9 gives currentValue, and 10
            // gives 0.
            popupIndex = maxInt(0, (2 - (stateTicks - loopIndex - 8)) *
                    currentValue);
            drawImage(baseX + popupIndex, baseY + scratchValue,
                    79 + 18 + loopIndex);
            baseX += getImageWidth(79 + 18 + loopIndex);
            if (loopIndex == 1)
                baseX--;
            scratchValue *= -1;
        }
        if (screenWidth > 150) {
            scratchValue = (11 + animTick % 2) * 3 / 2 + 3;
            if (animTick % 2 == 0) {
                // The clip alternates between two boxes per tick, and unitFrame[0] records
                // which frame (1 or 2) is drawn.
                setClipRect(posX[0] - 16 + shakeX,
                        posY[0] - 66 + scratchValue + shakeY * 2,
                        posX[0] + 10 + shakeX,
                        posY[0] - 16 - 1 + scratchValue + shakeY * 2);
                (unitFrame[0]) = 1;
            } else {
                setClipRect(posX[0] - 22 + shakeX,
                        posY[0] - 63 + scratchValue + shakeY * 2,
                        posX[0] + 31 + shakeX,
                        posY[0] - 18 - 1 + scratchValue + shakeY * 2);
                (unitFrame[0]) = 2;
            }
            drawImage(posX[0] + shakeX, posY[0] + scratchValue +
                    shakeY * 2, 79 + (unitFrame[0]));
            resetClip();
        }
        // Blinks on two ticks out of three once stateTicks passes 14.
        if (animTick % 3 > 0 && stateTicks > 14)
            drawImage((screenHeight <= 130 || screenWidth <= 150) ?
                            32 : screenCenterX,
                    minInt(screenHeight - 25, baseY + 35), 101);
        if (screenWidth <= 148)
            shakeX += 8 - (screenWidth - 128) * 2 / 5;
        drawImage(screenCenterX + shakeX, screenHeight - 15 + shakeY, 294);
    }

    private static final void drawMenuBackdrop() {
        fillScreen(133);

        drawMenuList();
    }

    private static final void drawMenuList() {
        // Extra gap per row: the height of the window of up to 248 pixels around footerY / 2,
        // divided by 7, minus 27. With footerY 300: 248 / 7 = 35, giving 8. With footerY 200: 200
        // / 7 = 28, giving 1.
        scratchValue = (footerY -
                (maxInt(0, footerY / 2 - 124) + footerY -
                        minInt(footerY, footerY / 2 + 124))) / 7;
        scratchValue = maxInt(0, scratchValue - 27);
        baseY = maxInt(0, footerY / 2 - 124);
        // Screens at least 118 tall leave room for a heading row.
        if (footerY >= 118)
            baseY += rowHeight + 8;
        for (loopIndex = 0; loopIndex < 6; loopIndex++) {
            timeLeft = getUnsignedByte(mapTable[10], loopIndex) * 3 / 2;
            starCount = getUnsignedByte(mapTable[47], loopIndex);
            baseX = screenCenterX - timeLeft;
            bonusTimer = getImageWidth(286 + starCount);
            // When half the stored width would push the box past the left edge, it is centred on
            // the icon width instead.
            if (baseX - 18 < 0)
                baseX = screenCenterX - (bonusTimer + 36) / 2 - 10;
            bonusTimer = baseX + bonusTimer + 36;
            if (loopIndex == 0)
                drawImage(baseX, baseY - 21, 79);
            if (loopIndex == menuCursors[0]) {
                // The selected row bounces through signed offsets in mapTable[11] as actorTimer
                // counts down. The offset is removed again after the row, so later rows keep their
                // places.
                if (actorTimer[0] > 0) {
                    actorTimer[0]--;
                    posY[0] = getUnsignedByte(mapTable[11],
                            actorTimer[0]);
                    // stored bytes are signed offsets
                    if ((posY[0]) > 127)
                        (posY[0]) -= 256;
                    posY[0] = (posY[0]) * 1;
                } else {
                    posY[0] = 0;
                }
                drawImage(baseX - 9 + animTick % 2,
                        baseY + 7 + animTick % 2, 82);
            } else {
                posY[0] = 0;
            }
            baseY += posY[0];
            setTextColor(90);
            fillRectCorners(baseX + 7, baseY + 4, bonusTimer + 7,
                    baseY + 22 + 4 - 1);
            setTextColor(3);
            fillRectCorners(baseX, baseY - 1, bonusTimer, baseY + 22);
            if (loopIndex == menuCursors[0]) {
                // + binds tighter than >>, so this is the midpoint (baseX + bonusTimer) / 2.
                drawImageSet(baseX + bonusTimer >> 1, baseY + 10,
                        286 + starCount, 0, 0 + starCount);
            } else {
                drawImage(baseX + bonusTimer >> 1, baseY + 10,
                        286 + starCount);
            }
            baseY += 27 + scratchValue;
            baseY -= posY[0];
        }
        drawImage(minInt(screenCenterX + 90, screenWidth - 16),
                minInt(footerY, footerY / 2 + 142),
                79 + (1 + animTick % 2));
    }

    private static final void clearBackdrop() {
        fillScreen(133);
    }

    private static final void drawSelectionBox() {
        setTextColor(0);
        fillRectCorners(listLeft, listTop, screenWidth - listLeft - 1,
                listTop + maxRows * rowHeight + rowHeight / 2);
        drawDotGrid(listLeft, listTop, screenWidth - listLeft - 1,
                listTop + maxRows * rowHeight + rowHeight / 2, 33);
    }

    private static final void drawTitleFrame() {
        setTextColor(3);
        // The frame is sized to scratchText, so callers set the title text before calling this.
        fillRoundRectCorners(screenCenterX - ((measureText(scratchText) >>
                        1) + 1),
                titleY,
                screenCenterX + ((measureText(scratchText) >>
                        1) + 1),
                titleY +
                        rowHeight + 2,
                3);
        setColorsAligned(0, 4, 1);
        drawTextLine(screenCenterX, titleY + 1, scratchText);
    }

    private static final void drawRankScreen() {
        clearBackdrop();
        drawSelectionBox();
        setTextColor(104);
        scratchText = strcpy(scratchText,
                uiTexts[13]);
        drawTitleFrame();
        drawCursorRow();
        drawRankRows();
    }

    private static final void drawRankRows() {
        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
            if (loopIndex == menuCursors[1]) {
                // Row 2 sits one rowHeight lower than its index, leaving row 2's slot free for the
                // level icons drawn under row 1.
                drawImageSet(screenCenterX - 69 + animTick % 2,
                        listTop + rowHeight / 2 + rowHeight * (menuCursors[1]) +
                                animTick % 2 +
                                ((loopIndex == 2) ? rowHeight : 0),
                        82, 1294, 3);
                scratchValue = 51;
                drawImageMirrored(screenCenterX - (measureText(settingTexts[2]) + 6) / 2 * 3 / 2, listTop + rowHeight / 2 + rowHeight / 3 + rowHeight * ((loopIndex == 2) ? (loopIndex + 1) : loopIndex), 108, 1);
                drawImage(screenCenterX + (measureText(settingTexts[2]) + 6) / 2 * 3 / 2, listTop + rowHeight / 2 + rowHeight / 3 + rowHeight * ((loopIndex == 2) ? (loopIndex + 1) : loopIndex), 108);
            } else {
                scratchValue = 86;
            }
            setColorsAligned(scratchValue, 4, 1);
            switch (loopIndex) {
                case 0:
                    scratchText = strcpy(scratchText,
                            settingTexts[loopIndex]);
                    if (loopIndex == 0 &&
                            settings.sound == 1) {
                        scratchText = strcat(
                                scratchText,
                                uiTexts[24]);
                        break;
                    }
                    scratchText = strcat(
                            scratchText,
                            uiTexts[25]);
                    break;

                case 1:
                case 2:
                    scratchText = strcpy(scratchText,
                            settingTexts[loopIndex]);
                    if (loopIndex == 1)
                        for (level = 0; level < 10; level++) {
                            // Ten icons; the filled image is used for indices up to
                            // settings.speed, so level 3 shows four filled.
                            drawImage(screenCenterX - 37 + level * 5 * 3 / 2,
                                    listTop + rowHeight / 2 + rowHeight *
                                            (loopIndex + 1) +
                                            rowHeight / 2,
                                    79 + ((level <=
                                            settings.speed) ?
                                            29 : 28));
                        }
                    break;
            }
            drawTextLine(screenCenterX,
                    listTop + rowHeight / 2 + rowHeight * loopIndex +
                            ((loopIndex == 2) ? rowHeight : 0),
                    scratchText);
        }
        drawCursorRow();
    }

    private static final void drawHighScoreScreen() {
        clearBackdrop();
        drawSelectionBox();
        setTextColor(104);
        scratchText = strcpy(scratchText,
                uiTexts[14]);
        drawTitleFrame();
        drawScoreRows();
    }

    private static final void drawScoreRows() {
        setColorsAligned(51, 4, 0);
        level = 0;
        // The list is drawn only while menuCursors[3] is in 0..10.
        if (menuCursors[3] >= 0 && menuCursors[3] < 11) {
            drawSelectionBox();
            int listY = listTop + rowHeight / 4;
            setTextColor(104);
            // menuCursors[4] is the first visible line; at most maxRows lines follow.
            for (loopIndex = menuCursors[4];
                 loopIndex < wrapState.lineCount && level < maxRows;
                 loopIndex++) {
                drawTextLine((screenWidth - 160) / 2, listY + rowHeight * level, lineTexts[loopIndex]);
                level++;
            }
            // The up marker shows when the list is scrolled, and the down marker when lines remain
            // below the last visible one.
            if (menuCursors[4] > 0)
                drawImage(screenCenterX, listY - rowHeight / 4, 105);
            if (menuCursors[4] + maxRows < wrapState.lineCount) {
                drawImage(screenCenterX, listTop + rowHeight * maxRows +
                        rowHeight / 2 - getImageHeight(106) +
                        getImageOffsetY(106), 106);
            }
        }
        drawCursorRow();
    }

    private static final void drawSettingsScreen() {
        clearBackdrop();
        scratchText = strcpy(scratchText,
                uiTexts[15]);
        drawTitleFrame();
        for (level = 0; level < 2; level++) {
            // Screens taller than 200 lift the anchor 33 pixels above footerY / 2. The lines sit
            // 43 pixels above the anchor and 38 pixels below it.
            scratchValue = ((screenHeight > 200) ? (footerY / 2 -
                    33) : (footerY / 2)) -
                    43 + 81 * level;
            drawHorizontalLine(scratchValue, 90);
        }
        setTextColor(33);
        fillRoundRectCorners(screenCenterX - 69,
                ((screenHeight > 200) ? (footerY / 2 - 33) : (footerY / 2)) -
                        (rowHeight + 2),
                screenCenterX + 67,
                (screenHeight > 200) ? (footerY / 2 - 33) : (footerY / 2), 2);
        setTextColor(0);
        fillRectCorners(screenCenterX - 69,
                (screenHeight > 200) ? (footerY / 2 - 33) : (footerY / 2),
                screenCenterX + 67,
                ((screenHeight > 200) ? (footerY / 2 - 33) : (footerY / 2)) +
                        rowHeight + 2);
        for (loopIndex = 0; loopIndex < 2; loopIndex++) {
            drawImageMirrored(screenCenterX + 76 - 153 * loopIndex,
                    (screenHeight > 200 ?
                            (footerY / 2 - 33) :
                            (footerY / 2)) - 3,
                    108, loopIndex);
        }
        drawLevelNumber();
    }

    private static final void drawLevelNumber() {
        setColorsAligned(3, 4, 1);
        // Entry 0 shows totalScoreHigh with a suffix when totalScoreHigh is positive, and totalScoreLow as a plain
        // number otherwise.
        if (menuCursors[5] == 0) {
            if (totalScoreHigh > 0) {
                scratchText = intToString(scratchText,
                        totalScoreHigh);
                textBuffer = formatOne(
                        textBuffer,
                        strings[7],
                        totalScoreLow);
                scratchText = strcat(
                        scratchText,
                        textBuffer);
            } else {
                scratchText = intToString(scratchText,
                        totalScoreLow);
            }
            drawTextLine(screenCenterX,
                    ((screenHeight > 200 ?
                            (footerY / 2 - 33) :
                            (footerY / 2))) + 1,
                    scratchText);
            scratchText = strcpy(
                    scratchText,
                    uiTexts[26]);
        } else {
            scratchValue = (descriptionSeen[4 +
                    menuCursors[5] - 1]);
            // Byte 132 + menuCursors[5] of mapTable[0] selects the format. 0 is minutes and seconds
            // (125 gives 2 and 5); 1, 2, 5 and 6 add a suffix; any other value is a bare number.
            currentValue = getUnsignedByte(mapTable[0],
                    132 + menuCursors[5]);
            if (currentValue == 0) {
                // shown as minutes and seconds
                scratchText = formatTwo(
                        scratchText,
                        strings[8], scratchValue / 60, scratchValue % 60);
            } else {
                scratchText = intToString(scratchText,
                        scratchValue);
                if (currentValue == 2) {
                    scratchText = strcat(
                            scratchText,
                            uiTexts[27]);
                } else if (currentValue == 1) {
                    scratchText = strcat(
                            scratchText,
                            uiTexts[28]);
                } else if (currentValue == 6) {
                    scratchText = strcat(
                            scratchText,
                            uiTexts[29]);
                } else if (currentValue == 5) {
                    scratchText = strcat(
                            scratchText,
                            uiTexts[46]);
                }
            }
            drawTextLine(screenCenterX,
                    ((screenHeight > 200) ? (footerY / 2 -
                            33) : (footerY / 2)) + 1, scratchText);
            // The value has already been drawn, so scratchText can now take the label, which is
            // drawn one row above it.
            scratchText = strcpy(scratchText,
                    descriptionTexts[21 +
                            menuCursors[5] - 1]);
        }
        setColorsAligned(0, 4, 1);
        drawTextLine(screenCenterX,
                ((screenHeight > 200) ? (footerY / 2 - 33) : (footerY / 2)) -
                        rowHeight - 1, scratchText);
    }

    private static final void drawHelpScreen() {
        clearBackdrop();
        scratchText = strcpy(scratchText,
                uiTexts[16]);
        drawTitleFrame();
        baseX = screenCenterX;
        baseY = listTop + 2;
        scratchText = strcpy(scratchText,
                strings[9]);
        scratchText = strcat(scratchText,
                getAppProperty(strings[10]));
        setColorsAligned(3, 4, 1);
        drawTextLine(screenWidth / 2, baseY, scratchText);
        drawImage(baseX, baseY + rowHeight, 295);
        drawImage(baseX, baseY + rowHeight + 19, 296);
        drawImage(baseX, baseY + rowHeight + 34, 297);
        drawImage(baseX, baseY + rowHeight + 58, 298);
        drawImage(baseX, baseY + rowHeight + 75, 299);
        drawCursorRow();
    }

    private static final void drawConfirmScreen() {
        clearBackdrop();
        setColorsAligned(3, 4, 1);
        // Starts one and a half rows above the anchor. Each of the two lines is underlined, and
        // the options follow after one blank row.
        baseY = ((screenHeight > 200) ? (footerY / 2 - 33) : (footerY / 2)) -
                rowHeight * 3 / 2;
        for (scratchValue = 2, level = 0; level < scratchValue;
             level++) {
            drawTextLine(screenCenterX, baseY + rowHeight * level, choiceTexts[level]);
            drawHorizontalLine(baseY + rowHeight + rowHeight * level, 90);
        }
        drawOptionRows(baseY + rowHeight * (scratchValue + 1));
    }

    private static final void drawOptionRows(int startY) {
        baseX = screenCenterX - 54;
        baseY = startY;
        for (loopIndex = 0; loopIndex < 2; loopIndex++) {
            // menuCursors[7] is the selected button index. It gets colour 0 and its own image, while
            // the others use 138.
            setTextColor((menuCursors[7] == loopIndex) ? 0 : 138);
            // Buttons are 46 pixels wide and 60 pixels apart.
            fillRoundRectCorners(baseX + 60 * loopIndex, baseY, baseX + 60 * loopIndex + 46, baseY + 15, 2);
            if (menuCursors[7] == loopIndex) {
                drawImage(baseX + 60 * loopIndex, baseY, 79 + (63 + loopIndex));
                continue;
            }
            if (loopIndex == 0) {
                drawImageSet(baseX + 60 * loopIndex, baseY, 142, 1464, 63);
                continue;
            }
            drawImageSet(baseX + 60 * loopIndex, baseY, 143, 1549, 64);
        }
    }

    private static final void drawHeader()
    {
        clearBackdrop();
        int img;
        // State 11 selects title 1, state 12 selects title 3, and all other states select title 2.
        // The same split chooses the texts drawn below.
        if (screenState == 11)
        {
            img = 1;
        }
        else if (screenState == 12)
        {
            img = 3;
        }
        else
        {
            img = 2;
        }

        scratchText = strcpy(scratchText, uiTexts[img]);
        drawTitleFrame();
        setColorsAligned(3, 4, 1);

        // Content starts two rows below the title area. Five lines rule rows 0 to 4, and the
        // footer sits at row 5.
        baseY = titleY + rowHeight * 2;

        for (level = 0; level < 5; level++)
        {
            drawHorizontalLine(baseY + level * rowHeight, 90);
        }

        if (screenState == 11)
        {
            drawText(screenCenterX, baseY, uiTexts[38]);

            // descriptionSeen[84] chooses between the two text variants of each state.
            if (descriptionSeen[84] == 0)
            {
                drawText(screenCenterX, baseY + rowHeight, uiTexts[36]);
            }
            else
            {
                drawText(screenCenterX, baseY + rowHeight, uiTexts[37]);
            }

            scratchText = strcpy(scratchText, playerRecord.name);
        }
        else if (screenState == 12)
        {
            drawText(screenCenterX, baseY, uiTexts[39]);
            drawText(screenCenterX, baseY + rowHeight, uiTexts[37]);

            scratchText = strcpy(scratchText, scene.nameText);
        }
        else
        {
            if (descriptionSeen[84] == 0)
            {
                drawText(screenCenterX, baseY, uiTexts[41]);
                drawText(screenCenterX, baseY + rowHeight, uiTexts[42]);
            }
            else
            {
                drawText(screenCenterX, baseY, uiTexts[43]);
                drawText(screenCenterX, baseY + rowHeight, uiTexts[44]);
            }
            scratchText = strcpy(scratchText, playerRecord.userId);
        }

        setColors(109, 4);
        drawText(screenCenterX, baseY + rowHeight * 2, scratchText);

        setColors(3, 4);
        drawText(screenCenterX, baseY + rowHeight * 3, uiTexts[45]);

        drawOptionRows(baseY + rowHeight * 5);
    }

    private static final void drawPreview()
    {
        clearBackdrop();
        setColorsAligned(3, 4, 1);

        baseY = middleY + 7;

        drawBanner();
    }

    private static final void drawBanner()
    {
        // alternates between two animation frames
        drawImage(screenCenterX, middleY + 2, 79 + (1 + animTick++ % 2));

        drawText(screenCenterX, baseY + 13, scratchText);
    }

    private static final void drawTwoPanels()
    {
        clearBackdrop();

        drawCursorRow();

        for (loopIndex = 0; loopIndex < 2; loopIndex++)
        {
            // Image 108 is drawn 72 px left and right of centre, with last argument 1 on the left
            // and 0 on the right.
            drawImageMirrored(screenCenterX - 72 + 144 * loopIndex, titleY + rowHeight / 2, 108, 1 - loopIndex);
        }
        drawRowList();
    }

    private static final void drawRowList()
    {
        int viewRowCount = 3;
        byte[] title;

        // The title switches every 8 ticks of animTick between the map text and the page title.
        if (animTick % 16 >= 8)
        {
            title = playerRecord.userId;
        }
        else if (menuCursors[9] == 0)
        {
            title = uiTexts[26];
        }
        else
        {
            // Page n above 0 takes its title from descriptionTexts[20 + n]; page 0 uses uiTexts[26].
            title = descriptionTexts[21 + menuCursors[9] - 1];
        }
        scratchText = strcpy(scratchText, title);
        drawTitleFrame();

        setColorsAligned(51, 4, 1);
        int rowH = rowHeight + 3;

        baseY = titleY + rowH + 1;

        // If less than 15 px would remain below four blocks of rowH + 13, only two listed rows are
        // drawn instead of three.
        if (footerY - (baseY + (rowH + 13) * 4) < 15)
        {
            viewRowCount--;
        }

        for (level = 0; level < viewRowCount; level++)
        {
            drawHorizontalLine(baseY, 90);
            baseY += rowH + 19;
        }

        setTextColor(33);

        fillRectCorners(screenCenterX - 79, baseY, screenCenterX + 79, baseY + 13);
        baseY += 13;

        setTextColor(0);

        fillRectCorners(screenCenterX - 79, baseY, screenCenterX + 79, baseY + rowH);

        baseY = titleY + rowH;
        unlockStates[20] = 1;

        // There is one pass per listed row, plus a final pass for the own row. The final pass uses
        // number style 16 instead of 14 and playerRecord.name as its name.
        for (loopIndex = 0; loopIndex < viewRowCount + 1; loopIndex++)
        {
            unlockStates[13] = loopIndex < viewRowCount ? 14 : 16;

            // A row with an empty name is skipped, but baseY still advances so later rows keep
            // their slots.
            if (loopIndex < viewRowCount && strlen(rankNames[menuCursors[9] * 3 + loopIndex]) < 1)
            {
                baseY += rowH + 13;
                continue;
            }

            popupIndex = unlockStates[20];
            if (loopIndex > 0 && loopIndex < viewRowCount)
            {
                // Ranks start at 1 in unlockStates[20] and increase only when a row's key differs
                // from the row above it. On page 0, a change in rankTotalLow also increases the rank.
                // Tied rows therefore share a rank: keys 50, 50, 40 give ranks 1, 1, 2.
                if (rankPages[menuCursors[9]].points[loopIndex] != rankPages[menuCursors[9]].points[loopIndex - 1] || (menuCursors[9] == 0 && rankTotalLow[loopIndex] != rankTotalLow[loopIndex - 1]))
                {
                    popupIndex = ++unlockStates[20];
                }
            }
            else if (loopIndex == viewRowCount)
            {
                // On page 11 the last row's values come from serverRecord; on other pages they come
                // from that rankPages entry's rankLow and rankHigh.
                if (menuCursors[9] == 11)
                {
                    popupIndex = serverRecord.rankLow;
                    currentValue = serverRecord.rankHigh;
                }
                else
                {
                    popupIndex = rankPages[menuCursors[9]].rankLow;
                    currentValue = rankPages[menuCursors[9]].rankHigh;
                }
            }
            scratchText = intToString(scratchText, popupIndex);

            // The start x grows by 9 px per digit, so the number's width decides where it is
            // drawn. A last row with a currentValue part reserves four digits for the padded popupIndex.
            baseX = screenCenterX - 73 + (loopIndex == viewRowCount && currentValue > 0 ? 4 : strlen(scratchText)) * 9;

            if (loopIndex == viewRowCount)
            {
                if (currentValue > 0)
                {
                    scratchText = intToString(scratchText, currentValue);

                    baseX += strlen(scratchText) * 9;
                    // bonusValue keeps the x from before the padded digits, so the icon below is
                    // placed from it rather than from where drawing ended.
                    bonusValue = baseX;
                    baseX = drawTimeText(popupIndex, baseX, baseY + 1, 16);

                    // This relies on unlockStates[5] holding the digit count after drawTimeText.
                    // With 2 digits, two zeros are drawn before currentValue.
                    timeLeft = unlockStates[5];

                    // pad with zeros up to four digits
                    for (lives = 4 - timeLeft; lives > 0; lives--)
                    {
                        baseX = drawTimeText(0, baseX, baseY + 1, 16);
                    }
                    drawTimeText(currentValue, baseX, baseY + 1, 16);
                    baseX = bonusValue;
                }
                else
                {
                    drawTimeText(popupIndex, baseX, baseY + 1, 16);
                }
            }
            else
            {
                drawTimeText(popupIndex, baseX, baseY + 1, 14);
            }

            if (loopIndex < viewRowCount)
            {
                drawImageSet(baseX + 3, baseY + 9, 144, 6, 65);
            }
            else
            {
                drawImage(baseX + 3, baseY + 9, 144);
            }
            baseX = screenCenterX + 42;

            if (menuCursors[9] == 0)
            {
                baseX -= 6;
                if (loopIndex == viewRowCount)
                {
                    currentValue = totalScoreHigh;
                    popupIndex = totalScoreLow;
                }
                else
                {
                    currentValue = rankTotalLow[loopIndex];
                    popupIndex = rankPages[0].points[loopIndex];
                }
                baseX = drawTimeText(popupIndex, baseX, baseY + 1, unlockStates[13]);
                timeLeft = unlockStates[5];
                if (currentValue > 0)
                {
                    for (lives = 4 - timeLeft; lives > 0; lives--)
                    {
                        baseX = drawTimeText(0, baseX, baseY + 1, unlockStates[13]);
                    }
                    drawTimeText(currentValue, baseX, baseY + 1, unlockStates[13]);
                }
                unlockStates[12] = 99;
            }
            else
            {
                // The last row's value on page n is taken from descriptionSeen[3 + n].
                popupIndex = loopIndex < viewRowCount ? rankPages[menuCursors[9]].points[loopIndex] : descriptionSeen[4 + menuCursors[9] - 1];
                currentValue = popupIndex;

                // unlockStates[12] selects the right-hand layout. 99 (pages 0 and 11) draws image
                // 145. 0 draws the number 25 px further right with no icon. Any other value shifts
                // the number per value and draws icon 38 + value.
                unlockStates[12] = menuCursors[9] == 11 ? 99 : charAt(mapTable[0], 132 + menuCursors[9]);

                if (unlockStates[12] == 0)
                {
                    drawTimeText(currentValue, baseX + 25, baseY + 1, loopIndex < viewRowCount ? 15 : 17);
                }
                else
                {
                    if (unlockStates[12] == 1 || unlockStates[12] == 4)
                    {
                        baseX += 30;
                    }
                    if (unlockStates[12] == 6)
                    {
                        baseX -= 6;
                    }
                    drawTimeText(currentValue, baseX, baseY + 1, unlockStates[13]);
                }
            }

            if (unlockStates[12] == 99)
            {
                if (loopIndex >= viewRowCount)
                {
                    drawImage(screenCenterX + 49 - 7, baseY + 12, 145);
                }
                else
                {
                    drawImageSet(screenCenterX + 49 - 7, baseY + 12, 145, 91, 66);
                }
            }
            else if (unlockStates[12] != 0)
            {
                // Value 1 maps to image 39. Listed rows have icons for values 1 to 5 and the last
                // row for 1 to 4; any other value draws no icon.
                popupIndex = 39 + unlockStates[12] - 1;
                if (loopIndex < viewRowCount)
                {
                    switch (popupIndex)
                    {
                        case 39:
                            drawImageSet(screenCenterX + 49, baseY + 13, 0 + popupIndex, 176, 0 + popupIndex);
                            break;

                        case 40:
                            drawImageSet(screenCenterX + 49, baseY + 13, 0 + popupIndex, 255, 0 + popupIndex);
                            break;

                        case 41:
                            drawImageSet(screenCenterX + 49, baseY + 13, 0 + popupIndex, 334, 0 + popupIndex);
                            break;

                        case 42:
                            drawImageSet(screenCenterX + 49, baseY + 13, 0 + popupIndex, 413, 0 + popupIndex);
                            break;

                        case 43:
                            drawImageSet(screenCenterX + 49, baseY + 13, 0 + popupIndex, 571, 0 + popupIndex);
                            break;

                        default:
                            break;
                    }
                }
                else
                {
                    switch (popupIndex)
                    {
                        case 39:
                            drawImageSet(screenCenterX + 49, baseY + 13, 0 + popupIndex, 650, 0 + popupIndex);
                            break;

                        case 40:
                            drawImageSet(screenCenterX + 49, baseY + 13, 0 + popupIndex, 729, 0 + popupIndex);
                            break;

                        case 41:
                            drawImageSet(screenCenterX + 49, baseY + 13, 0 + popupIndex, 808, 0 + popupIndex);
                            break;

                        case 42:
                            drawImageSet(screenCenterX + 49, baseY + 13, 0 + popupIndex, 887, 0 + popupIndex);
                            break;

                        default:
                            break;
                    }
                }
            }
            scratchText = strcpy(scratchText, loopIndex < viewRowCount ? rankNames[menuCursors[9] * 3 + loopIndex] : playerRecord.name);

            // shorten long names to six characters plus a suffix
            if (strlen(scratchText) > 6)
            {
                scratchText = substring(scratchText, scratchText, 0, 6);

                scratchText = strcat(scratchText, strings[11]);
            }

            setColorsAligned(loopIndex < viewRowCount ? 51 : 3, 4, 0);

            drawText(screenCenterX - 75, baseY + 13, scratchText);

            setColorsAligned(loopIndex < viewRowCount ? 51 : 3, 4, 2);

            if (loopIndex < viewRowCount)
            {
                currentValue = rankPages[menuCursors[9]].levels[loopIndex];
                scratchText = formatOne(scratchText, strings[12], currentValue);
                drawText(screenCenterX + 69, baseY + 20, scratchText);
            }
            baseY += rowH + 19;
        }
    }

    private static final void drawPageRows()
    {
        clearBackdrop();

        scratchText = strcpy(scratchText, uiTexts[17]);
        drawTitleFrame();

        drawCursorRow();
        baseY = middleY - 33;

        setColorsAligned(3, 4, 0);

        for (level = 0; level < wrapState.lineCount; level++)
        {
            drawHorizontalLine(baseY, 90);
            // Each label is drawn one row above its ruling line.
            drawText(screenCenterX - 75, baseY - rowHeight, lineTexts[level]);
            baseY += rowHeight;
        }
        drawDialogButtons();
    }

    private static final void drawDialogButtons()
    {
        // Buttons are drawn only when unlockStates[21] is 1: two 46 px boxes, 60 px apart, on the
        // bottom 15 px. The selected one, menuCursors[6], shows image 142 or 143 in full; the other
        // shows a region of it.
        if (unlockStates[21] == 1)
        {
            baseX = screenCenterX - 54;

            baseY = footerY - 15;

            for (loopIndex = 0; loopIndex < 2; loopIndex++)
            {
                setTextColor(menuCursors[6] == loopIndex ? 0 : 138);

                drawRoundRectCorners(baseX + 60 * loopIndex, baseY, baseX + 60 * loopIndex + 46, baseY + 15, 2);

                if (menuCursors[6] == loopIndex)
                {
                    drawImage(baseX + 60 * loopIndex, baseY, 79 + (63 + loopIndex));
                }
                else if (loopIndex == 0)
                {
                    drawImageSet(baseX + 60 * loopIndex, baseY, 142, 1464, 63);
                }
                else
                {
                    drawImageSet(baseX + 60 * loopIndex, baseY, 143, 1549, 64);
                }
            }
        }
    }

    private static final void drawStatus()
    {
        clearBackdrop();

        drawCursorRow();
        drawScoreTable();
    }

    private static final void drawScoreTable()
    {
        byte[] heading = animTick % 16 < 8 ? playerRecord.userId : (screenState == 17 ? uiTexts[18] : uiTexts[19]);
        scratchText = strcpy(scratchText, heading);
        drawTitleFrame();

        setColorsAligned(51, 4, 1);

        int rowStep = rowHeight + 3 + 22;

        baseY = titleY + (rowHeight + 3) + 9;

        // rank of the own entry among the listed entries
        timeLimit = 0;

        // timeLimit becomes one past the last listed entry that beats the own entry: a higher score
        // in state 17, a lower major otherwise. A tie does not count as beating it.
        if (screenState == 17)
        {
            for (loopIndex = 0; loopIndex < opponentCount.value; loopIndex++)
            {
                if (matchEntries[4].score < matchEntries[loopIndex].score)
                {
                    timeLimit = loopIndex + 1;
                }
            }
        }
        else
        {
            for (loopIndex = 0; loopIndex < opponentCount.value; loopIndex++)
            {
                if (matchEntries[4].place > matchEntries[loopIndex].place)
                {
                    timeLimit = loopIndex + 1;
                }
            }
        }

        drawHorizontalLine(baseY, 90);

        // The own entry and the listed entries form one ranking, with the own entry at position
        // timeLimit. If it ranks before the window start menuCursors[10], the first visible listed
        // entry is one index earlier. For example, timeLimit 0 with menuCursors[10] 2 starts at
        // matchEntries[1].
        unlockStates[25] = menuCursors[10] - (timeLimit < menuCursors[10] ? 1 : 0);

        for (loopIndex = 0; loopIndex < 3; loopIndex++)
        {
            // The row whose combined position equals timeLimit shows the own entry, matchEntries[4],
            // highlighted and named with playerRecord.name. Every other row takes the next
            // listed index.
            if (timeLimit == menuCursors[10] + loopIndex)
            {
                drawHorizontalLine(baseY + rowStep, 90);

                unlockStates[24] = 4;
                starCount = 1;

                setTextColor(33);

                fillRectCorners(screenCenterX - 79, baseY, screenCenterX + 79, baseY + 13 - 1);

                setTextColor(0);

                fillRectCorners(screenCenterX - 79, baseY + 15 - 2, screenCenterX + 79, baseY + rowStep - 1);
            }
            else
            {
                starCount = 0;

                unlockStates[24] = unlockStates[25]++;
                // A listed entry with an empty name is skipped without moving baseY, so the next
                // entry takes its row.
                if (strlen(matchEntries[unlockStates[24]].name) < 1)
                {
                    continue;
                }

                drawHorizontalLine(baseY + rowStep, 90);
            }

            unlockStates[13] = starCount == 0 ? 14 : 16;

            popupIndex = matchEntries[unlockStates[24]].place;

            scratchText = intToString(scratchText, popupIndex);
            baseX = screenCenterX - 73 + strlen(scratchText) * 9;

            if (matchEntries[unlockStates[24]].rank > 0)
            {
                scratchText = intToString(scratchText, matchEntries[unlockStates[24]].rank);
                baseX += strlen(scratchText) * 9;
                bonusValue = baseX;
                baseX = drawTimeText(popupIndex, baseX, baseY + 0, unlockStates[13]);

                timeLeft = unlockStates[5];

                for (lives = 4 - timeLeft; lives > 0; lives--)
                {
                    baseX = drawTimeText(0, baseX, baseY + 0, unlockStates[13]);
                }
                drawTimeText(matchEntries[unlockStates[24]].rank, baseX, baseY + 0, unlockStates[13]);
                baseX = bonusValue;
            }
            else
            {
                drawTimeText(popupIndex, baseX, baseY + 0, unlockStates[13]);
            }

            if (starCount == 0)
            {
                drawImageSet(baseX + 3, baseY + 13 - 1, 144, 6, 65);
            }
            else
            {
                drawImage(baseX + 3, baseY + 13 - 1, 144);
            }
            baseX = screenCenterX + 39;

            // The absolute value is drawn here; the minus below is placed just left of the x this
            // call returns.
            baseX = drawTimeText(absInt(matchEntries[unlockStates[24]].score), baseX, baseY + 1, unlockStates[13]);

            // minus sign for negative scores
            if (matchEntries[unlockStates[24]].score < 0)
            {
                setTextColor(starCount == 0 ? 51 : 3);

                drawHLine(baseX - 4, baseX - 1, baseY + 9);
            }

            if (starCount == 0)
            {
                drawImageSet(screenCenterX + 49 - 7, baseY - 1 + 13, 145, 91, 66);
            }
            else
            {
                drawImage(screenCenterX + 49 - 7, baseY - 1 + 13, 145);
            }
            scratchText = strcpy(scratchText, starCount == 1 ? playerRecord.name : matchEntries[unlockStates[24]].name);

            if (strlen(scratchText) > 6)
            {
                scratchText = substring(scratchText, scratchText, 0, 6);
                scratchText = strcat(scratchText, strings[11]);
            }
            setColorsAligned(starCount == 0 ? 51 : 3, 4, 0);
            drawText(screenCenterX - 75, baseY + 14, scratchText);

            setColorsAligned(starCount == 0 ? 51 : 3, 4, 2);

            if (starCount == 0)
            {
                setTextColorMode(2);
                scratchText = formatOne(scratchText, strings[12], matchEntries[unlockStates[24]].level);
                drawText(screenCenterX + 69, baseY + 14, scratchText);
            }

            baseY += rowStep;
        }
        baseY = titleY + (rowHeight + 3) + 3;

        // The upper arrow shows whenever the window does not start at the first position.
        if (menuCursors[10] > 0)
        {
            drawImage(screenCenterX, baseY, 105);
        }
        // currentValue is the listed index just past the window, minus one when the own entry lies
        // inside or above the window. The lower arrow appears only when that entry has a name and
        // is not matchEntries[4]. For example, menuCursors[10] 0 with timeLimit 5 checks matchEntries[3].
        currentValue = menuCursors[10] + 3;
        if (timeLimit < menuCursors[10] + 3)
        {
            currentValue--;
        }

        if (menuCursors[10] < 2 && currentValue != 4 && strlen(matchEntries[currentValue].name) > 0)
        {
            baseY += (rowStep + 4) * 3;
            drawImage(screenCenterX, baseY, 106);
        }
    }

    private static final void drawChoiceBar() {
        fillScreen(3);
        // Every x and y in this panel adds shakeX/shakeY, so the panel moves as one. The
        // rows are 21 px apart, at screenCenterY-81 and screenCenterY-60.
        baseY = screenCenterY - 81 + shakeY;
        loopIndex = 0;
        while (loopIndex < 2) {
            if (descriptionSeen[16] == 1) {
                baseX = loopIndex == 0 ? screenCenterX - 49 : screenCenterX - 60;
                setTextColor(loopIndex == 0 ? 2 : 34);
            } else {
                baseX = loopIndex == 0 ? screenCenterX - 60 : screenCenterX - 49;
                setTextColor(loopIndex == 0 ? 119 : 2);
            }
            fillRoundRectCorners(baseX + shakeX, baseY, baseX + 31 + shakeX, baseY + 12, 2);
            // scratchValue equals loopIndex XOR descriptionSeen[16]: 1 for row 0 when descriptionSeen[16] is 1,
            // and 1 for row 1 otherwise. It picks both the fill color and the text font below.
            scratchValue = descriptionSeen[16] == 1 ? (loopIndex == 0 ? 1 : 0) : (loopIndex == 0 ? 0 : 1);
            setTextColor(scratchValue);
            // The bar's right end mirrors baseX across the screen width. With baseX 60 on a
            // 240-wide screen, the fill ends at 179 and the edge line is at x=180.
            fillRectCorners(baseX + 27 + shakeX, baseY, screenWidth - baseX - 1 + shakeX, baseY + 12);
            drawVLine(screenWidth - baseX + shakeX, baseY + 1, baseY + 12 - 1);
            drawImage(baseX + 1 + shakeX, baseY, 79 + (50 + loopIndex));
            baseX = screenWidth - baseX - 6 + shakeX;
            // With descriptionSeen[77] nonzero, image 39+(descriptionSeen[77]-1) is drawn under the row, and
            // baseX moves left by its width before the value text is drawn.
            if (descriptionSeen[77] != 0) {
                currentValue = 39 + (descriptionSeen[77] - 1);
                baseX -= getImageWidth(0 + currentValue);
                popupIndex = 0;
                drawImage(baseX, baseY + 13, 0 + currentValue);
            }
            if (descriptionSeen[77] == 0) {
                drawTimeText(loopIndex == 0 ? descriptionSeen[17] : runScore, baseX, baseY + 1, scratchValue == 0 ? 18 : 21);
            } else {
                // When descriptionSeen[77] is 5, the value text sits one pixel higher.
                drawTimeText(loopIndex == 0 ? descriptionSeen[17] : runScore, baseX, baseY + (descriptionSeen[77] == 5 ? 0 : 1), scratchValue == 0 ? 10 : 20);
            }
            baseY += 21;
            ++loopIndex;
        }
        if (descriptionSeen[16] == 1) {
            baseY = screenCenterY + 46 + shakeY;
            setTextColor(0);
            fillRectCorners(screenCenterX - 16 + shakeX, baseY - 63, screenCenterX + 16 - 1 + shakeX, baseY - 1);
            loopIndex = 0;
            while (loopIndex < 2) {
                lives = 0;
                while (lives < 2) {
                    drawImageMirrored(screenCenterX + shakeX, baseY, 79 + (47 + lives), loopIndex);
                    ++lives;
                }
                // The second x offset is 1*56*3/2 = 84, so the two sprites sit at screenCenterX-42 and
                // screenCenterX+42. loopIndex also selects the mirroring and staggers the animation
                // frame.
                drawImageMirrored(screenCenterX - 42 + loopIndex * 56 * 3 / 2 + shakeX, baseY - 37 + 2, 79 + (45 + (animTick + loopIndex) % 2), loopIndex);
                ++loopIndex;
            }
        }
        currentValue = 0;
        if (descriptionSeen[16] == 1) {
            currentValue = 61;
        }
        // Centers image currentValue (0, or 61 when descriptionSeen[16] is 1) on screenCenterX. animTick%2
        // alternates between that index and the next one.
        popupIndex = screenCenterX - (getImageWidth(0 + currentValue) >> 1) + shakeX;
        bonusTimer = screenCenterY + 28 + shakeY + (descriptionSeen[16] == 0 ? 12 : 0);
        drawImage(popupIndex, bonusTimer, 0 + (currentValue + animTick % 2));
        if (descriptionSeen[16] == 1) {
            drawImage(popupIndex, bonusTimer, 0 + (63 + animTick % 2));
        }
        unlockStates[7] = screenCenterX - 73 + shakeX;
        unlockStates[8] = screenCenterY + 46 + shakeY;
        drawFrame();
        if (pendingNotices == 0 && screenMode == 109) {
            baseX = screenCenterX + 15 + shakeX;
            baseY = screenCenterY + 69 + shakeY;
            setTextColor(1);
            fillRectCorners(baseX, baseY - 1, screenCenterX + 72 + shakeX, baseY + 13);
            drawHLine(baseX + 2, screenCenterX + 72 - 2 + shakeX, baseY + 10);
            drawImage(baseX, baseY - 3, 141);
            drawImage(baseX + 19, baseY, 146);
        }
        if (matchCount <= 5 && screenMode == 109) {
            drawImage(screenCenterX + 19 + shakeX, screenCenterY - 7 + shakeY, 79 + (descriptionSeen[16] == 1 ? 53 : 52));
            // These conditions include those of the block at 180 (pendingNotices 0, screenMode 109), so
            // baseX/baseY still hold that block's values here.
            if (descriptionSeen[16] != 1 && pendingNotices == 0 && matchCount == 0 && animTick % 2 == 0) {
                drawImageSet(baseX, baseY - 3, 141, 1124, 62);
            }
        }
        baseX = screenCenterX + 66 + shakeX;
        // y comes from unlockStates[8], read after drawFrame(), plus one pixel.
        baseY = unlockStates[8] + 1;
        baseX = drawTimeText(descriptionSeen[79], baseX, baseY, descriptionSeen[16] == 1 ? 23 : 22);
        setTextColor(descriptionSeen[16] == 1 ? 113 : 2);
        // drawTimeText returns an x, and these two fills form a small cross left of it. The
        // vertical bar covers x-7..x-6 over y+6..y+13; the horizontal bar covers x-9..x-2 over
        // y+9..y+10.
        fillRectCorners(baseX - 7, baseY + 6, baseX - 7 + 1, baseY + 13);
        fillRectCorners(baseX - 7 - 2, baseY + 9, baseX - 7 - 2 + 7, baseY + 10);
    }

    private final void drawFooterPanel() {
        // Both branches pass 3, so the fill does not depend on pendingNotices.
        fillScreen((pendingNotices & 1) != 1 && (pendingNotices & 2) != 2 ? 3 : 3);
        setTextColor(133);
        fillRoundRectCorners(screenCenterX - 84, screenCenterY + 48, screenCenterX + 84 - 1, screenCenterY + 48 + (rowHeight + 4), 1);
        drawImage(screenCenterX - 84, screenCenterY + 48, 123);
        setTextColor(3);
        drawRectOutline(screenCenterX - 84, screenCenterY + 48 + (rowHeight + 4), 3, 1);
        drawRectOutline(screenCenterX + 84, screenCenterY + 48 + (rowHeight + 4), 3, 1);
        setTextColor(0);
        fillRectCorners(screenCenterX - 79, screenCenterY + 48 + 1, screenCenterX + 79 - 1, screenCenterY + 48 + 1 + (rowHeight + 2));
        drawDotGrid(screenCenterX - 79, screenCenterY + 48 + 1, screenCenterX + 79 - 1, screenCenterY + 48 + 1 + (rowHeight + 2), 33);
        // Flag bits are tested in priority 1, then 2, then 4. With none set, textBuffer keeps its
        // previous contents and is still formatted into uiTexts[23].
        if ((pendingNotices & 1) == 1) {
            textBuffer = strcpy(textBuffer, uiTexts[20]);
        } else if ((pendingNotices & 2) == 2) {
            textBuffer = strcpy(textBuffer, uiTexts[21]);
        } else if ((pendingNotices & 4) == 4) {
            textBuffer = strcpy(textBuffer, uiTexts[22]);
        }
        scratchText = formatString(scratchText, uiTexts[23], textBuffer);
        setColorsAligned(3, 4, 1);
        drawTextLine(screenCenterX, screenCenterY + 48 + 2, scratchText);
        this.drawPopup();
    }

    private final void drawPopup() {
        // Bits 1 and 2 show the popup, and bit 1 wins when both are set. With neither, the actor
        // scene is drawn instead.
        if ((pendingNotices & 1) == 1 || (pendingNotices & 2) == 2) {
            setTextColor(0);
            fillRectCorners(screenCenterX - 16, screenCenterY - 25, screenCenterX + 16 - 1, screenCenterY + 37 - 1);
            loopIndex = 0;
            while (loopIndex < 2) {
                lives = 0;
                while (lives < 2) {
                    drawImageMirrored(screenCenterX, screenCenterY + 37, 79 + (47 + lives), loopIndex);
                    ++lives;
                }
                // Same layout as the choice bar: sprites at screenCenterX-42 and screenCenterX+42, the second
                // one mirrored.
                drawImageMirrored(screenCenterX - 42 + loopIndex * 56 * 3 / 2, screenCenterY + 3, 79 + (45 + (animTick + loopIndex) % 2), loopIndex);
                ++loopIndex;
            }
            if ((pendingNotices & 1) == 1) {
                bonusTimer = 45 + animTick % 2;
                drawImage(screenCenterX, screenCenterY + 21, 341 + bonusTimer);
                // bonusTimer (45 or 46, following animTick) indexes attachX/attachY for the offset
                // of item image 204+unlockId relative to image 341+bonusTimer.
                drawImage(screenCenterX + attachX[bonusTimer], screenCenterY + 21 + attachY[bonusTimer], 204 + unlockId);
                return;
            }
            if ((pendingNotices & 2) == 2) {
                unlockStates[26] = screenCenterX;
                unlockStates[27] = screenCenterY - 78;
                drawRankTitle();
                drawImage(screenCenterX - 19, screenCenterY + 28, 0 + (61 + animTick % 2));
                return;
            }
            return;
        }
        setTextColor(0);
        // The backdrop spans posY[15]-102 to posY[15]-1, ending just above actor 15's y.
        fillRoundRectCorners(screenCenterX - 60, posY[15] - 102, screenCenterX + 60, posY[15] - 1, 2);
        // drawActors runs between beginActorDraw and endActorDraw. Actor 15 is drawn afterwards,
        // then actor is set to 15 and objLife[15] cleared before drawActorMarker and
        // drawActorInfo draw its name box (as drawWorld does for type-3 units).
        beginActorDraw();
        drawActors();
        resetClip();
        drawEntity(15);
        actor = 15;
        objLife[15] = 0;
        drawActorMarker();
        drawActorInfo();
    }

    // Clips drawing to the new-booth backdrop that drawPopup has just filled.
    private static final void beginActorDraw() {
        setClipRect(screenCenterX - 60, posY[15] - 102, screenCenterX + 60, posY[15] - 1);
    }

    // The backdrop holds nothing behind unit 15, which drawPopup draws itself afterwards.
    private static final void drawActors() {
    }

    private static final void drawListBox() {
        baseX = screenCenterX - 81;
        // The box is 6 rows tall and vertically centered. With screenHeight 320 and rowHeight 16,
        // baseY is 112 and the box spans 112-208.
        baseY = screenHeight / 2 - 3 * rowHeight;
        // The shadow is drawn first, offset 4 px right and rowHeight/4 down, so the panel covers
        // all of it but the edge.
        setTextColor(descriptionSeen[39]);
        fillRectCorners(baseX + 4, baseY + rowHeight / 4, baseX + 4 + 157, baseY + 6 * rowHeight + rowHeight / 4);
        setTextColor(0);
        fillRectCorners(baseX, baseY, baseX + 157, baseY + 6 * rowHeight);
        setTextColor(3);
        fillRectCorners(baseX + 4, baseY + rowHeight / 4, baseX + 3 + 145, baseY + 6 * rowHeight - rowHeight / 4);
        drawListRows();
    }

    private static final void drawListRows() {
        // Five rows start half a row below the box top, one rowHeight apart; pauseMenuTexts[0..4] must
        // exist.
        baseY = screenHeight / 2 - 3 * rowHeight + rowHeight / 2;
        loopIndex = 0;
        while (loopIndex < 5) {
            scratchValue = getUnsignedByte(mapTable[45], loopIndex);
            // The row equal to menuCursors[2] gets marker image 82 and text style 46. The marker
            // shifts one pixel with animTick.
            if (menuCursors[2] == loopIndex) {
                drawImage(screenCenterX - 49 + animTick % 2 - 10, baseY + animTick % 2, 82);
            }
            setColorsAligned(menuCursors[2] == loopIndex ? 46 : 1, 4, 1);
            drawTextLine(screenCenterX, baseY, pauseMenuTexts[loopIndex]);
            baseY += rowHeight;
            ++loopIndex;
        }
    }

    private static final void drawScreenOverlay() {
        switch (screenMode) {
            case 109: {
                drawChoiceBar();
            }
            // Case 109 has no return of its own and falls into this return. Mode 109 therefore
            // draws the choice bar without the curtain, and mode 107 draws nothing here.
            case 107: {
                return;
            }
            case 108: {
                drawChoiceBar();
                setTextColor(3);
                // Curtain half-gap: matchCount 0, 1 and 2 give 90, 60 and 30 px, and step 3 gives
                // 1 px. The two fills below leave an opening 2*baseX wide around screenCenterX: 180 px
                // at step 0 and 2 px at step 3.
                baseX = matchCount == 3 ? 1 : (3 - matchCount) * 30;
                fillRectCorners(0, 0, screenCenterX - baseX, screenHeight);
                fillRectCorners(screenCenterX + baseX, 0, screenWidth, screenHeight);
                return;
            }
        }
    }

    private static final void drawInfoPanel() {
        clearScreenDark();
        scratchValue = screenCenterX - 75;
        currentValue = screenCenterY - 85;
        setTextColor(0);
        fillRectCorners(scratchValue, currentValue, screenCenterX + 75, screenCenterY - 7);
        loopIndex = 0;
        while (loopIndex < 4) {
            drawImage(scratchValue, currentValue, 79 + (14 + loopIndex));
            ++loopIndex;
        }
        setTextColor(3);
        loopIndex = 0;
        while (loopIndex < 3) {
            drawLine(scratchValue + 1 + loopIndex, currentValue, scratchValue + 81 + loopIndex, currentValue + 42);
            drawLine(scratchValue + 100 + loopIndex, currentValue + 52, screenCenterX + 75 + loopIndex, screenCenterY - 7);
            ++loopIndex;
        }
        // Wrap width for this panel; wrapTextLines reads wrapState.maxWidth.
        wrapState.maxWidth = 180;
        unlockStates[18] = objLayer[2];
        checkTargetReached();
        byte[] source;
        // descriptionTexts holds two entries per levelId, counting from 1. The odd slot is used
        // as-is when descriptionSeen[20] is set; the even slot is formatted with a number otherwise.
        // levelId 11 always takes the even slot unformatted. levelId must be at least 1.
        if (descriptionSeen[20] != 0 && levelId != 11) {
            source = descriptionTexts[(levelId - 1) * 2 + 1];
        } else if (levelId != 11) {
            scratchValue = getUnsignedByte(mapTable[1], levelId);
            if (getUnsignedByte(mapTable[0], 132 + levelId) == 0) {
                // The number is divided by 60 when the mapTable[0] entry at 132+levelId is
                // zero, so 180 becomes 3.
                scratchValue /= 60;
            }
            scratchText = formatOne(scratchText, descriptionTexts[(levelId - 1) * 2], scratchValue);
            source = scratchText;
        } else {
            source = descriptionTexts[(levelId - 1) * 2];
        }
        wrapSource = strcpy(wrapSource, source);
        wrapTextLines();
        setColorsAligned(0, 3, 1);
        loopIndex = 0;
        // Reveal: stateTicks/10 + 1 rows are drawn, capped by lineCount. Earlier rows use color 3,
        // and the newest one steps through 6 - (stateTicks%10)/3, giving 6,6,6,5,5,5,4,4,4,3. For
        // example, stateTicks 25 draws rows 0-2: rows 0 and 1 in color 3 and row 2 in color 5.
        while (loopIndex < wrapState.lineCount && loopIndex < stateTicks / 10 + 1) {
            setTextColorMode(loopIndex <= stateTicks / 10 - 1 ? 3 : 6 - stateTicks % 10 / 3);
            drawText(screenCenterX, screenCenterY + loopIndex * rowHeight, lineTexts[loopIndex]);
            ++loopIndex;
        }
        setTextColorMode(3);
    }

    /* Wraps wrapSource into rows no wider than wrapState.maxWidth pixels,
       breaking at spaces or at '^'.  Fills rowBytes[] and
       objectSet.lineCount (the line count) */
    private static final void wrapTextLines() {
        // The chain resets position, lineStart, wordLength and lineCount to 0.
        wrapState.position = 0;
        wrapState.lineStart = wrapState.position;
        wrapState.wordLength = wrapState.lineStart;
        wrapState.lineCount = wrapState.wordLength;
        while (true) {
            wrapState.currentChar = getUnsignedByte(wrapSource, wrapState.position);
            // A zero byte ends the text. Empty text leaves lineCount 0 and writes no row.
            // Otherwise the rest becomes the last row, which has zero length if the text ends
            // right after a break.
            if (wrapState.currentChar == 0) {
                if (wrapState.position != 0) {
                    lineTexts[wrapState.lineCount] = substring(lineTexts[wrapState.lineCount], wrapSource, wrapState.lineStart, wrapState.position - wrapState.lineStart);
                    ++wrapState.lineCount;
                    return;
                }
                return;
            }
            // A byte with the high bit set starts a two-byte character. Both bytes are measured
            // and kept on the same row.
            wrapState.charSize = (wrapState.currentChar & 0x80) == 0 ? 1 : 2;
            // On every row after the first, a space at the row start is skipped, so wrapped rows
            // never begin with a blank. The first row keeps its leading spaces.
            if (wrapState.lineCount != 0 && wrapState.lineStart == wrapState.position && wrapState.currentChar == 32) {
                ++wrapState.lineStart;
                ++wrapState.position;
                continue;
            }
            wrapState.lineBuffer = substring(wrapState.lineBuffer, wrapSource, wrapState.lineStart, wrapState.position - wrapState.lineStart + wrapState.charSize);
            wrapState.wordLength = wrapState.currentChar == 32 ? 0 : wrapState.wordLength + 1;
            // Keep extending the row while it still fits. '^' (94) forces a break even when there
            // is room.
            if (measureText(wrapState.lineBuffer) <= wrapState.maxWidth && wrapState.currentChar != 94) {
                wrapState.position += wrapState.charSize;
                continue;
            }
            // Overflow inside a word: move position back by wordLength and end the row before the
            // word, so the word starts the next row whole.
            if (wrapState.currentChar != 32 && getUnsignedByte(wrapSource, wrapState.position + 1) != 32 && wrapState.currentChar != 94) {
                wrapState.position -= wrapState.wordLength;
                wrapState.currentChar = getUnsignedByte(wrapSource, wrapState.position);
                lineTexts[wrapState.lineCount] = substring(lineTexts[wrapState.lineCount], wrapSource, wrapState.lineStart, wrapState.position - wrapState.lineStart);
            } else {
                // Otherwise the row ends at a space, at the last character of a word, or at '^'.
                // For '^' the row excludes the marker. In the other cases the row is lineBuffer,
                // which includes the current character. The next byte is then consumed; a space
                // there is dropped by the leading-space check.
                lineTexts[wrapState.lineCount] = wrapState.currentChar == 94 ? substring(lineTexts[wrapState.lineCount], wrapSource, wrapState.lineStart, wrapState.position - wrapState.lineStart) : strcpy(lineTexts[wrapState.lineCount], wrapState.lineBuffer);
                ++wrapState.lineStart;
                ++wrapState.position;
                wrapState.currentChar = getUnsignedByte(wrapSource, wrapState.position);
            }
            wrapState.wordLength = 0;
            wrapState.lineStart = wrapState.position;
            ++wrapState.lineCount;
            // lineStarts[n] is the byte offset where row n begins; entry 0 is not written here.
            wrapState.lineStarts[wrapState.lineCount] = wrapState.position;
        }
    }

    private static final void setCursor(int left, int right) {
        softKeyIcons.leftIcon = left;
        softKeyIcons.rightIcon = right;
        // The center icon is always reset to 12 here.
        softKeyIcons.centerIcon = 12;
    }

    private static final void drawCursorRow() {
        // Row y: states 16-18 use footerY-8 and state 8 uses middleY+46. Other states sit above
        // footerY by panelTop, one image-88 height and a quarter row.
        scratchValue = screenState == 17 || screenState == 18 || screenState == 16 ? footerY - 15 + 7 : screenState == 8 ? middleY + 46 : footerY - panelTop - getImageHeight(88) - rowHeight / 4;
        setTextColor(133);
        // Icon 12 means empty. In state 7 an empty slot is still filled with a box the size of
        // image 88 (left) or 89 (right).
        if (softKeyIcons.leftIcon != 12 || screenState == 7) {
            if (softKeyIcons.leftIcon != 12) {
                drawImage(maxInt(1, screenCenterX - 81), scratchValue, 79 + getUnsignedByte(mapTable[29], softKeyIcons.leftIcon));
            } else {
                fillRectCorners(maxInt(1, screenCenterX - 81), scratchValue, maxInt(1, screenCenterX - 81) + getImageWidth(88), scratchValue + getImageHeight(88));
            }
        }
        if (softKeyIcons.rightIcon != 12 || screenState == 7) {
            if (softKeyIcons.rightIcon != 12) {
                currentValue = getUnsignedByte(mapTable[29], softKeyIcons.rightIcon);
                popupIndex = getImageWidth(79 + currentValue);
                drawImage(minInt(screenWidth - popupIndex - 1, screenCenterX + 81 - popupIndex), scratchValue, 79 + currentValue);
            } else {
                fillRectCorners(minInt(screenWidth - popupIndex - 1, screenCenterX + 81 - popupIndex), scratchValue, minInt(screenWidth - popupIndex - 1, screenCenterX + 81 - popupIndex) + getImageWidth(89), scratchValue + getImageHeight(89));
            }
        }
        if (softKeyIcons.centerIcon != 12) {
            currentValue = getUnsignedByte(mapTable[29], softKeyIcons.centerIcon);
            setTextColor(0);
            popupIndex = screenCenterX + 76;
            // The center box ends at screenCenterX+76. Its left edge is the icon width plus 20 px (18 +
            // 2) further left.
            baseX = popupIndex - (18 + getImageWidth(79 + currentValue)) - 2;
            // Center icon y is footerY-8 in states 16-18 and middleY+70 otherwise.
            baseY = (screenState == 17 || screenState == 18 || screenState == 16 ? footerY - 15 : middleY) + (screenState == 17 || screenState == 18 || screenState == 16 ? 7 : 70);
            fillRoundRectCorners(baseX, baseY, popupIndex, baseY + 15, 2);
            drawImage(baseX, baseY, 141);
            drawImage(baseX, baseY, 79 + currentValue);
        }
    }

    private static final int identity(int value) {
        return value;
    }

    private static final void setPageRange(int pageStart, int pageEnd) {
        // leftLabel and rightLabel hold the softKeyLabels indexes for the left and right footer labels.
        leftLabel = pageStart;
        rightLabel = pageEnd;
    }

    private static final void drawRangeHighlight() {
        // Only both labels equal to blankLabel suppress the bar.
        if (leftLabel == blankLabel && rightLabel == blankLabel) {
            return;
        }
        setTextColor(3);
        fillRectCorners(0, footerY, screenWidth, screenHeight);
        setColorsAligned(0, 3, 0);
        drawTextLine(0, footerY, softKeyLabels[leftLabel]);
        // Right label is flush with the screen edge by subtracting its width.
        drawTextLine(screenWidth - measureText(softKeyLabels[rightLabel]), footerY, softKeyLabels[rightLabel]);
    }

    private final void drawActiveScreen() {
        // While progressShown is set, only the progress footer is drawn and the state's screen is
        // skipped.
        if (progressShown) {
            setTextColor(3);
            fillRectCorners(0, footerY, screenWidth, screenHeight);
            setColorsAligned(0, 3, 0);
            drawTextLine(screenWidth - measureText(loadingLabel) - 2, footerY, loadingLabel);
            if (progressShown) {
                setTextColor(0);
                // Bar width is screenWidth*progressPercent/100; 50 on a 240-wide screen gives 120
                // px. Multiplying first keeps the precision.
                fillRectCorners(0, footerY, screenWidth * progressPercent / 100, screenHeight);
            }
            return;
        }
        // State 15 and values outside 1-21 draw no screen.
        switch (screenState) {
            case 1: {
                drawCenterPanel();
                break;
            }
            case 2: {
                drawPageRows();
                break;
            }
            case 3: {
                drawScene();
                break;
            }
            case 4: {
                drawMenuBackdrop();
                break;
            }
            case 5: {
                drawRankScreen();
                break;
            }
            case 6: {
                this.drawFooterPanel();
                break;
            }
            case 7: {
                drawHighScoreScreen();
                break;
            }
            case 8: {
                drawSettingsScreen();
                break;
            }
            case 9: {
                drawHelpScreen();
                break;
            }
            case 10: {
                drawConfirmScreen();
                break;
            }
            case 11: 
            case 12: 
            case 13: {
                drawHeader();
                break;
            }
            case 14: {
                drawPreview();
                break;
            }
            case 16: {
                drawTwoPanels();
                break;
            }
            case 17: 
            case 18: {
                drawStatus();
                break;
            }
            case 19: {
                switch (screenMode) {
                    case 100: {
                        if (itemStates[7] == 0) {
                            drawPlayFrame();
                            break;
                        }
                        drawCounter();
                        break;
                    }
                    case 101: 
                    case 102: {
                        drawPlayFrame();
                        break;
                    }
                    case 103: {
                        drawInfoPanel();
                        break;
                    }
                    case 105: {
                        drawListBox();
                        break;
                    }
                    case 106: {
                        drawPanelFrame();
                        break;
                    }
                    case 107: 
                    case 108: 
                    case 109: {
                        drawScreenOverlay();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 20: {
                drawHeaderPanel();
                break;
            }
            case 21: {
                drawOptionBox();
            }
        }
        // && binds tighter than ||, so state 19 qualifies only in screenMode 100 with levelType 4,
        // or in screenMode 106. The labels are drawn over the state's screen.
        if (screenState == 4 || screenState == 5 || screenState == 7 || screenState == 8 || screenState == 9 || screenState == 21 || screenState == 20 || screenState == 19 && (screenMode == 100 && levelType == 4 || screenMode == 106) || screenState == 10 || screenState == 11 || screenState == 13 || screenState == 12) {
            drawRangeHighlight();
        }
    }

    private final void beginScroll() {
        // The flag is set before the refresh so that repaint already shows the bar.
        progressShown = true;
        this.refreshDisplay();
    }

    private static final void endScroll() {
        progressShown = false;
        // Clears the bar without repainting; the next refresh draws the state's screen again.
        progressPercent = 0;
    }

    private final void setScrollOffset(int percent) {
        progressPercent = percent;
        // percent is always stored, but a repaint happens only while the bar is active.
        if (progressShown) {
            this.refreshDisplay();
        }
    }

    private static int measureText(byte[] text) {
        int len = strlen(text);
        // charBuffer is one static scratch array shared by measureText, drawText and drawTextLine.
        // It grows to the longest text and never shrinks.
        if (charBuffer.length < len) {
            charBuffer = new char[len];
        }
        for (int i = 0; i < len; ++i) {
            // Each byte becomes one char by cast; nothing here joins two-byte characters.
            charBuffer[i] = (char)text[i];
        }
        return font.charsWidth(charBuffer, 0, len);
    }

    private static int computeRowHeight() {
        return font.getHeight();
    }

    private static void drawText(int x, int y, byte[] text) {
        int len = strlen(text);
        int color = bufferGraphics.getColor();
        if (charBuffer.length < len) {
            charBuffer = new char[len];
        }
        for (int i = 0; i < len; ++i) {
            charBuffer[i] = (char)text[i];
        }
        // The bar behind the text is drawn first, as wide as the measured text, so the characters
        // land on top of it.
        drawTextBar(x, y, color, font.charsWidth(charBuffer, 0, len));
        drawCharRun(x, y, charBuffer, color, len);
    }

    private static void drawCharRun(int x, int y, char[] chars, int color, int length) {
        int step;
        // Graphics anchors: 17 = HCENTER|TOP, 24 = RIGHT|TOP, 20 = LEFT|TOP.
        switch (drawAnchor) {
            case 1: {
                step = 17;
                break;
            }
            case 2: {
                step = 24;
                break;
            }
            default: {
                step = 20;
            }
        }
        // Characters are drawn in charColor, then the caller's color is restored so later
        // fills keep it.
        if (color != charColor) {
            applyColor(charColor);
        }
        bufferGraphics.drawChars(chars, 0, length, x, y, step);
        bufferGraphics.setColor(color);
    }

    private static void drawTextLine(int x, int y, byte[] text) {
        int len = strlen(text);
        int color = bufferGraphics.getColor();
        if (charBuffer.length < len) {
            charBuffer = new char[len];
        }
        for (int i = 0; i < len; ++i) {
            charBuffer[i] = (char)text[i];
        }
        drawCharRun(x, y, charBuffer, color, len);
    }

}
