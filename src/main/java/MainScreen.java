import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Game state lives in static fields that the loaders fill from resources in a fixed order, so a
 * later loader relies on the ones before it.
 */
public final class MainScreen extends Canvas implements Runnable
{
	public int deviceCode = -21;
	public int deviceVariant = -22;
	public int currentSound;
	/**
	 * There is one slot per sound id from 0 to 20, indexed directly by the id passed to playSound.
	 */
	public Player[] players = new Player[21];
	public static boolean soundEnabled = true;
	private static Midlet midlet;

	private static int[] initTable;
	private static Display display;
	private static DataInputStream input;
	/**
	 * This holds every string of the selected language file, and its size must match the count in
	 * readStrings.
	 */
	private static byte[][] strings = new byte[212][];
	private static int[] availableLanguages = new int[5];
	private static int selectedLanguage = -10;
	private static int languageCount = 0;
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
	private static StreamConnection connection;
	private static NetClient netClient;
	private static DataOutputStream output;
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
	private static Font font;
	private static int fontHeight;
	private static byte[][] charTable;
	private static int[] charWidths;
	private static byte[][] choiceTexts;
	private static byte[][] menuTexts;
	private static byte[][] levelTexts;
	private static byte[][] optionTexts;
	private static byte[] titleText;
	private static byte[][] helpTexts;
	private static int menuIndex;
	private static int menuCount;
	private static int menuFirst;
	private static int menuLast;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static int menuResult;
	private static int menuTimer;
	private static int messageCount;
	private static byte[][] messageTexts;
	private static byte[][] promptTexts;
	private static int[] tileMap;
	private static Scene scene;
	private static Board board;
	private static Sprite[] sprites;
	private static byte[][] spriteData;
	private static int[] spriteCounts;
	private static Hud hud;
	private static Effect effect;
	private static Particle[] particles;
	private static boolean paused;
	private static int pauseTimer;
	private static byte[] nameBuffer;
	private static byte[] textBuffer;
	private static Tween tween;
	private static byte[][] lineTexts;
	private static byte[] scoreText;
	private static int score;
	private static int lives;
	private static int level;
	private static int bonus;
	private static int highScore;
	private static Clock clock;
	private static int clockValue;
	private static int[] digits;
	private static int combo;
	private static int maxCombo;
	private static int[] bonusTable;
	private static Animation animation;
	private static int[] animFrames;
	private static Camera camera;
	private static int[] rowValues;
	private static int[] columnValues;
	private static Keypad keypad;
	private static int[] mixTable;
	private static int stageX;
	private static int stageY;
	private static int stageWidth;
	private static int stageHeight;
	private static int stageTime;
	private static int stageGoal;
	private static int stageType;
	private static int stageCount;
	private static int stageStep;
	private static int stageState;
	private static byte[][] levelLayouts;
	private static byte[][] levelTargets;
	private static byte[][] levelSettings;
	private static byte[][] descriptionTexts;
	private static byte[][] itemNames;
	private static int selectedItem;
	private static int cursorX;
	private static int cursorY;
	private static int cursorFrame;
	private static int dragX;
	private static int dragY;
	private static int dropX;
	private static int dropY;
	private static int moveCount;
	private static int moveLimit;
	private static int targetCount;
	private static int matchCount;
	private static int chainCount;
	private static int fallSpeed;
	private static int fallTimer;
	private static int spawnTimer;
	private static int spawnDelay;
	private static int hintTimer;
	private static int hintIndex;
	private static int shakeTimer;
	private static int shakeAmount;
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
	private static int cellSize;
	private static int itemCount;
	private static int itemIndex;
	private static int popupTimer;
	private static int popupIndex;
	private static int bonusTimer;
	private static int bonusValue;
	private static int timeLeft;
	private static int timeLimit;
	private static int starCount;
	private static int stageIndex;
	private static int stageTotal;
	private static int[] effectX;
	private static int[] effectY;
	private static int[] itemStates;
	private static int[] unlockStates;
	private static int[] descriptionSeen;
	private static int objectCount;
	private static int objectLimit;
	private static int[] objX;
	private static int[] objY;
	private static int[] objDestX;
	private static int[] objDestY;
	private static int[] objSpeedX;
	private static int[] objSpeedY;
	private static int[] objType;
	private static int[] objState;
	private static int[] objTimer;
	private static int[] objFrame;
	private static int[] objFlags;
	private static int[] objValue;
	private static int[] objTarget;
	private static int[] objDelay;
	private static int[] objDir;
	private static int[] objAnim;
	private static int[] objWidth;
	private static int[] objHeight;
	private static int[] objLayer;
	private static int[] objColor;
	private static int[] objLife;
	private static int[] objOwner;
	private static int trailCount;
	private static int[] trailX;
	private static int[] trailY;
	private static int[] trailLife;
	private static int[] trailType;
	private static int popCount;
	private static int[] popX;
	private static int[] popY;
	private static int[] popValue;
	private static int[] popTimer;
	private static int[] popColor;
	private static int[] popSpeed;
	private static int[] sparkX;
	private static int[] sparkY;
	private static int[] sparkSpeedX;
	private static int[] sparkSpeedY;
	private static int[] sparkLife;
	private static int[] sparkFrame;
	private static int[] sparkType;
	private static int[] sparkColor;
	private static Layer layer;
	private static byte[][] patternTable;
	private static int[] pathX;
	private static int[] pathY;
	private static int[] pathLength;
	private static int[] pathFlags;
	private static byte[][] shapeTable;
	private static byte[][] mapTable;
	private static TextBox textBox;
	private static int[] lineWidths;
	private static int[] scoreSteps;
	private static byte[] sizeTable;
	private static int[] frameOffsetsX;
	private static int[] frameOffsetsY;
	private static int[] imageOffsetsX;
	private static int[] imageOffsetsY;
	private static int[] imageFlags;
	private static int[] imageLookup;
	private static int[] frameFlags;
	private static int[] colorsMenu;
	private static int[] colorsTitle;
	private static int[] colorsText;
	private static int[] colorsHighlight;
	private static int[] colorsBorder;
	private static int[] colorsShadow;
	private static int[] colorsScore;
	private static int[] colorsTime;
	private static int[] fadeSteps;
	private static int[] blinkSteps;
	private static int[] pulseSteps;
	private static int[] colorsHint;
	private static int[] colorsBonus;
	private static int[] colorsWarning;
	private static int[] bounceSteps;
	private static int[] slideSteps;
	private static int[] colorsPopup;
	private static int[] colorsCursor;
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
	private static int charCount;
	private static char[] charBuffer;

	static
	{
		RecordStore[] stores = {null, null, null};
		int[] storeIds = {0, 0, 0};
		modeTitle = 0;
		modePlay = 1;
		modeEnd = 2;
		mode = 0;
		random = new Random();
		easeTable = new int[] {0, 1, 3, 5, 6, 8, 10, 12, 13, 15, 17, 19, 20, 22, 24, 25, 27, 29, 30, 32, 34, 35, 37, 39, 40, 42,
				43, 45, 46, 48, 50, 51, 52, 54, 55, 57, 58, 60, 61, 62, 64, 65, 66, 68, 69, 70, 71, 73, 74, 75, 76, 77,
				78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 89, 90, 91, 92, 92, 93, 93, 94, 95, 95, 96, 96, 97, 97,
				97, 98, 98, 98, 99, 99, 99, 99, 99, 99, 99, 99, 100};
		int[] curveTable = {90, 89, 89, 88, 88, 87, 87, 86, 85, 85, 84, 84, 83, 83, 82, 81, 81, 80, 80, 79, 78, 78, 77, 77, 76,
				76, 75, 74, 74, 73, 73, 72, 71, 71, 70, 70, 69, 68, 68, 67, 66, 66, 65, 65, 64, 63, 63, 62, 61, 61, 60,
				59, 59, 58, 57, 57, 56, 55, 55, 54, 53, 52, 52, 51, 50, 49, 49, 48, 47, 46, 46, 45, 44, 43, 42, 41, 41,
				40, 39, 38, 37, 36, 35, 34, 33, 32, 31, 30, 28, 27, 26, 24, 23, 22, 20, 18, 16, 14, 11, 8, 0};
		started = false;
		timerStart = new long[3];
		timerLength = new long[3];
		timerRunning = new boolean[3];
		keyBuffer = new int[20];
		netBuffer = new byte[1024];
		byteTable = new int[256];
		netBusy = false;
		keyMap = new int[] {-1, 18, 16, -1, -1, 17, 19, -1, 20, -1, 13, 171, 172, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 12, -1, -1, -1, -1, -1, -1, 11, -1, -1, -1, -1, -1, 10, 1,
				2, 3, 4, 5, 6, 7, 8, 9, -1, -1};
		images = new Image[421];
		frames = new Image[2703];
		imageWidths = new int[421];
		imageHeights = new int[421];
		imageStream = null;
		imageData = new byte[1289];
		sizeBytes = new byte[2];
		frameTimes = null;
		palette = new int[768];
		offsetX = 0;
		offsetY = 0;
		clipX = 0;
		clipY = 0;
		drawAnchor = 0;
		lineGap = 3;
		textColor = 0;
		font = Font.getDefaultFont();
		choiceTexts = new byte[2][];
		menuTexts = new byte[11][];
		levelTexts = new byte[3][];
		optionTexts = new byte[5][];
		helpTexts = new byte[48][];
		messageCount = 7;
		messageTexts = new byte[messageCount][];
		promptTexts = new byte[2][];
		tileMap = new int[249];
		scene = new Scene();
		board = new Board();
		sprites = new Sprite[] {new Sprite(), new Sprite(), new Sprite(), new Sprite(), new Sprite(), new Sprite(), new Sprite(),
				new Sprite(), new Sprite(), new Sprite(), new Sprite(), new Sprite()};
		spriteData = new byte[36][];
		spriteCounts = new int[3];
		hud = new Hud();
		effect = new Effect();
		particles = new Particle[] {new Particle(), new Particle(), new Particle(), new Particle(), new Particle()};
		paused = false;
		tween = new Tween();
		lineTexts = new byte[16][];
		clock = new Clock();
		digits = new int[4];
		animation = new Animation();
		animFrames = new int[12];
		camera = new Camera();
		rowValues = new int[16];
		columnValues = new int[16];
		keypad = new Keypad();
		descriptionTexts = new byte[86][];
		itemNames = new byte[32][];
		selectedItem = 0;
		effectX = new int[5];
		effectY = new int[5];
		itemStates = new int[32];
		unlockStates = new int[28];
		descriptionSeen = new int[86];
		objX = new int[16];
		objY = new int[16];
		objDestX = new int[16];
		objDestY = new int[16];
		objSpeedX = new int[16];
		objSpeedY = new int[16];
		objType = new int[16];
		objState = new int[16];
		objTimer = new int[16];
		objFrame = new int[16];
		objFlags = new int[16];
		objValue = new int[16];
		objTarget = new int[16];
		objDelay = new int[16];
		objDir = new int[16];
		objAnim = new int[16];
		objWidth = new int[16];
		objHeight = new int[16];
		objLayer = new int[16];
		objColor = new int[16];
		objLife = new int[16];
		objOwner = new int[16];
		trailX = new int[30];
		trailY = new int[30];
		trailLife = new int[30];
		trailType = new int[30];
		popX = new int[15];
		popY = new int[15];
		popValue = new int[15];
		popTimer = new int[15];
		popColor = new int[15];
		popSpeed = new int[15];
		sparkX = new int[30];
		sparkY = new int[30];
		sparkSpeedX = new int[30];
		sparkSpeedY = new int[30];
		sparkLife = new int[30];
		sparkFrame = new int[30];
		sparkType = new int[30];
		sparkColor = new int[30];
		layer = new Layer();
		textBox = new TextBox();
		lineWidths = new int[17];
		charCount = 0;
		charBuffer = new char[100];
	}

	private void readDeviceInfo()
	{
		Object resource = null;
		byte[] header = new byte[14];

		try
		{
			InputStream stream;
			(stream = (this.getClass()).getResourceAsStream("/di.dw")).read(header, 0, 14);
			// The header stores two big-endian 32-bit values in bytes 0 to 7. If the resource is
			// missing, the exception is swallowed and the field defaults are kept.
			this.deviceCode = (header[0] & 0xFF)<<24 | (header[1] & 0xFF)<<16 | (header[2] & 0xFF)<<8 | (header[3] & 0xFF);
			this.deviceVariant = (header[4] & 0xFF)<<24 | (header[5] & 0xFF)<<16 | (header[6] & 0xFF)<<8 | (header[7] & 0xFF);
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
				// 400 = Player.STARTED
				if (this.players[this.currentSound].getState() == 400)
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
					// 100 = UNREALIZED, 200 = REALIZED, 0 = CLOSED
					if (this.players[sound].getState() == 100)
					{
						this.players[sound].realize();
						this.players[sound].prefetch();
					}
					else
					{
						if (this.players[sound].getState() == 200)
						{
							this.players[sound].prefetch();
						}
					}
					// A player that is already PREFETCHED or STARTED skips both steps above and is
					// started directly.
					if (this.players[sound].getState() != 0)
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
		if (this.players[sound] == null || this.players[sound].getState() == 0)
		{
			try
			{
				if ((stream = (this.getClass()).getResourceAsStream(new StringBuffer("/").append(sound).append(".mid").toString())) == null)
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
				if ((stream = (this.getClass()).getResourceAsStream(new StringBuffer("/lang.").append(languageCodes[i]).toString())) != null)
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
		menuTexts = getStrings(11, 15);
		levelTexts = getStrings(3, 26);
		optionTexts = getStrings(5, 29);
		titleText = getString(34);
		helpTexts = getStrings(48, 35);
		messageTexts = getStrings(9, 83);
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
	 * initTable.
	 */
	private static final void readArrays()
	{
		byte[] buffer = new byte[760];
		initTable = new int[190];
		try
		{
			input.read(buffer);
		}
		catch (Exception ex)
		{
		}
		for (int index = 0; index < 190; index++)
		{
			initTable[index] = buffer[index * 4]<<24 & 0xFF000000 | buffer[index * 4 + 1]<<16 & 0xFF0000 | buffer[index * 4 + 2]<<8 & 0xFF00 | buffer[index * 4 + 3] & 0xFF;
		}
		charTable = readByteTable(2, 21);
		charWidths = readInts(21);
		bonusTable = readInts(10);
		mixTable = readInts(256);
		levelLayouts = readByteTable(51, 63);
		levelTargets = readByteTable(51, 58);
		levelSettings = readByteTable(51, 13);
		patternTable = readByteTable(74, 7);
		pathX = readInts(80);
		pathY = readInts(80);
		pathLength = readInts(80);
		pathFlags = readInts(80);
		shapeTable = readByteTable(16, 8);
		mapTable = readByteTable(49, 230);
		scoreSteps = readInts(30);
		sizeTable = readBytes(128);
		frameOffsetsX = readInts(42);
		frameOffsetsY = readInts(42);
		imageOffsetsX = readInts(227);
		imageOffsetsY = readInts(227);
		imageFlags = readInts(227);
		imageLookup = readInts(232);
		frameFlags = readInts(42);
		// These values are read only to move the stream on to the next table and are then
		// discarded.
		readInts(3);
		readInts(6);
		colorsMenu = readInts(3);
		colorsTitle = readInts(3);
		colorsText = readInts(3);
		colorsHighlight = readInts(3);
		colorsBorder = readInts(3);
		colorsShadow = readInts(3);
		colorsScore = readInts(3);
		colorsTime = readInts(3);
		fadeSteps = readInts(5);
		blinkSteps = readInts(5);
		pulseSteps = readInts(5);
		colorsHint = readInts(3);
		colorsBonus = readInts(3);
		colorsWarning = readInts(3);
		bounceSteps = readInts(5);
		slideSteps = readInts(5);
		colorsPopup = readInts(3);
		colorsCursor = readInts(3);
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
}
