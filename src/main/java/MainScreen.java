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
import javax.microedition.io.Connector;
import com.nokia.mid.ui.DeviceControl;

/**
 * Canvas that runs the game as a state machine: combo picks the handler, and netState holds the
 * pending key or result code. It draws every screen, drives the screen states and soft-key labels,
 * and keeps the saved progress record.
 *
 * Almost all state lives in static fields, shared by every instance, which the loaders fill from
 * resources in a fixed order, so a later loader relies on the ones before it. The drawing helpers
 * share static scratch fields (score, level, lives, bonus, bonusValue, highScore, itemIndex,
 * popupTimer and the rest): a helper called inside another method's loop must not write the
 * counter that loop is using, and each method sets them before use rather than trusting values
 * from before a call.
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
	private static int[] recordValues = new int[5];
	// 13 bytes fit the 11 characters of the most negative int plus a terminator.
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
	private static PacketReader netClient;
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
	private static SlotState[] sprites;
	private static byte[][] spriteData;
	private static int[] spriteCounts;
	private static ScoreState hud;
	private static Counter effect;
	private static Particle[] particles;
	private static boolean paused;
	private static int pauseTimer;
	private static byte[] nameBuffer;
	private static byte[] textBuffer;
	private static Tween tween;
	private static byte[][] lineTexts;
	private static byte[] scoreText;

	/**
	* Loop counters and pen position live in static fields shared by all drawing methods, so any
	* call that writes them inside a loop changes that loop.
	*/
	private static int score;
	private static int lives;
	private static int level;
	private static int bonus;
	private static int highScore;
	private static BoardState clock;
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
	private static Bounds keypad;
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
	private static StatsBlock layer;
	private static byte[][] patternTable;
	private static int[] pathX;
	private static int[] pathY;
	private static int[] pathLength;
	private static int[] pathFlags;
	private static byte[][] shapeTable;
	private static byte[][] mapTable;
	private static TableState textBox;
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
		sprites = new SlotState[] {new SlotState(), new SlotState(), new SlotState(), new SlotState(), new SlotState(), new SlotState(), new SlotState(),
				new SlotState(), new SlotState(), new SlotState(), new SlotState(), new SlotState()};
		spriteData = new byte[36][];
		spriteCounts = new int[3];
		hud = new ScoreState();
		effect = new Counter();
		particles = new Particle[] {new Particle(), new Particle(), new Particle(), new Particle(), new Particle()};
		paused = false;
		tween = new Tween();
		lineTexts = new byte[16][];
		clock = new BoardState();
		digits = new int[4];
		animation = new Animation();
		animFrames = new int[12];
		camera = new Camera();
		rowValues = new int[16];
		columnValues = new int[16];
		keypad = new Bounds();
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
		layer = new StatsBlock();
		textBox = new TableState();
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
			(stream = this.getClass().getResourceAsStream("/di.dw")).read(header, 0, 14);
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
     * recordBytes, which every specifier overwrites.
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
                    intToString(recordBytes, args[argIndex++]);
                    for (int i = 0; recordBytes[i] != 0; ++i) {
                        dest[destPos++] = recordBytes[i];
                    }
                    templatePos += 2;
                }
                else {
                    intToString(recordBytes, args[argIndex++]);
                    // Pads with width minus the digit count and never truncates, so 42 at width 5
                    // becomes "   42" or "00042", while 123456 at width 3 stays whole.
                    for (int j = width - strlen(recordBytes); j > 0; --j) {
                        dest[destPos++] = (byte)spec[1];
                    }
                    for (int k = 0; recordBytes[k] != 0; ++k) {
                        dest[destPos++] = recordBytes[k];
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
        // recordValues serves as a static argument vector; formatOne sets only slot 0, and the
        // buffer keeps 10 bytes of slack per argument.
        recordValues[0] = value;
        expandFormat(dest, template, recordValues);
        return dest;
    }
    private static final byte[] formatTwo(byte[] dest, final byte[] template, final int first, final int second) {
        if (dest == null || dest.length < template.length + 20) {
            dest = new byte[template.length + 20];
        }
        recordValues[0] = first;
        recordValues[1] = second;
        expandFormat(dest, template, recordValues);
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
        // A result of 3 leaves text as it was. Any other result copies the entered text and
        // zero-terminates it, allocating a new array when text is too short.
        if (form.result != 3) {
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
        netState = 2;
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
        final int clipRight = minInt(stageX, right + 1);
        final int clipBottom = minInt(stageY, bottom + 1);
        bufferGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
    }
    private static final void resetClip() {
        setClipRect(0, 0, stageX - 1, stageY - 1);
    }
    private static final void drawPixel(final int x, final int y, final int colorIndex) {
        final int color = bufferGraphics.getColor();
        bufferGraphics.setColor(initTable[colorIndex]);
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
            // This overrides the modePlay value openSocket stored. handlePause compares against
            // modeEnd, so only an open connection is closed on pause.
            mode = modeEnd;
            newState = 1;
        }
        else {
            newState = 0;
        }
        netState = newState;
        handleAction();
    }
    private static final boolean openSocket(final String host, final int port) {
        mode = modePlay;
        try {
            // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
            connection = (StreamConnection)Connector.open(new StringBuffer().append("socket://").append(host).append(":").append(port).toString(), 3, true);
            netClient = new PacketReader(connection.openDataInputStream());
            output = connection.openDataOutputStream();
            bytesReceived = 2;
            connected = true;
            return true;
        }
        catch (Exception ignored) {
            // On any failure what was opened is closed, all three connection fields are nulled
            // and mode returns to modeTitle.
            closeConnection();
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
        mode = modeTitle;
    }
    /**
     * count is a byte count taken big-endian from the packed ints. netState ends as 1 on success
     * and 0 on any exception, including a null output.
     */
    private static final void sendValues(final int[] packed, final int count) {
        final byte[] bytes = new byte[count];
        intsToBytes(packed, 0, bytes, count);
        try {
            output.write(bytes, 0, count);
            output.flush();
            netState = 1;
        }
        catch (Exception ignored) {
            netState = 0;
        }
    }
    private final void playSoundOnce(final int sound) {
        playSound(sound, 1);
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
            // started is cleared only after the event runs, so the game loop stays held while
            // handleAction runs; hideNotify cannot come in between, as the platform calls
            // showNotify and hideNotify one after the other.
            handleAction();
            started = false;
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
        timerStart[0] = delay;
        timerLength[0] = System.currentTimeMillis();
        timerRunning[0] = (repeat == 1);
    }
    private static final void startTimerB(final int delay, final int repeat) {
        timerStart[1] = delay;
        timerLength[1] = System.currentTimeMillis();
        timerRunning[1] = (repeat == 1);
    }
    private static final void clearTimerA() {
        timerStart[0] = -1L;
    }
    private static final void clearTimerB() {
        timerStart[1] = -1L;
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
        // -easeTable[30]. easeTable must hold 91 entries, for 0 to 90.
        while (angle < 0) {
            angle += 360;
        }
        final int degrees = angle % 360;
        // The four quadrants mirror the table the way a sine does: 120 reads entry 60, 200 reads
        // the negated entry 20.
        if (degrees <= 90) {
            return easeTable[degrees];
        }
        if (degrees <= 180) {
            return easeTable[180 - degrees];
        }
        if (degrees <= 270) {
            return -easeTable[degrees - 180];
        }
        return -easeTable[360 - degrees];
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
     * The height is read before full-screen mode is switched on, so lastKey keeps the
     * normal-mode height and stageY the full-screen one; swapping these calls makes both
     * equal. thread is static, so only the first instance starts a thread, and later instances
     * share it.
     */
    public MainScreen(final Midlet app) {
        this.deviceCode = -21;
        this.deviceVariant = -22;
        this.players = new Player[21];
        this.setFullScreenMode(false);
        lastKey = this.getHeight();
        this.setFullScreenMode(true);
        stageY = this.getHeight();
        stageX = this.getWidth();
        display = Display.getDisplay(app);
        midlet = app;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }
	private static void clearStageReady() {
		netBusy = false;
	}
	private static void setStageReady() {
		netBusy = true;
	}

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
            } catch (Exception ignored) {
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
            } catch (Exception ignored) {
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
                for (int timer = 0; timer < 3; timer++) {
                    if (timerStart[timer] >= 0L) {
                        long now = System.currentTimeMillis();
                        if (timerStart[timer] <= now - timerLength[timer]) {
                            if (!timerRunning[timer]) {
                                timerStart[timer] = -1L;
                            } else {
                                timerLength[timer] = System.currentTimeMillis();
                            }
                            netState = timer;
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
                    int count;
                    if (netClient != null && netClient.available() > 0
                            && (count = netClient.read(netBuffer, bytesSent, bytesReceived - bytesSent)) > 0) {
                        bytesSent += count;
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
                } catch (Exception ignored) {
                    // Any read or framing error runs the reset path with netState 0.
                    closeConnection();
                    netState = 0;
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
        int slot = frameTime;
        int next = slot + 1;
        if (next >= 20) {
            next = 0;
        }
        // One slot always stays free so a full ring can be told apart from an empty one. At most
        // 19 events wait, and further ones are dropped. The game thread reads the ring while keys
        // arrive, so a slot is filled before frameTime moves past it.
        if (next != frameCount) {
            // 255 marks a key release.
            keyBuffer[slot] = 255;
            frameTime = next;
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
            int slot = frameTime;
            int next = slot + 1;
            if (next >= 20) {
                next = 0;
            }
            if (next != frameCount) {
                keyBuffer[slot] = mapKeyCode(keyCode);
                frameTime = next;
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

    private static final void clearImageSet(int start, int amount, int asset) {
        for (int k = start; k < start + amount; k++) {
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
        if (frameTimes == null) {
            frameTimes = new long[256];
            // Standard reflected CRC-32 table (polynomial 0xEDB88320), built on first use and kept
            // for later images.
            for (int entry = 0; entry < 256; entry++) {
                long c = (long) entry;
                for (int bit = 0; bit < 8; bit++) {
                    if ((1 & c) != 0) {
                        c = 3988292384L ^ (c >> 1);
                    } else {
                        c >>= 1;
                    }
                }
                frameTimes[entry] = c;
            }
        }
        // Byte 36 is the low byte of the PLTE chunk length in a PNG whose PLTE chunk follows IHDR
        // directly, so the chunk type starts at 37 and palette data at 41. The CRC covers type and
        // data and is stored big-endian right after them.
        int end = 41 + values[36];
        for (int k2 = 37; k2 < end; k2++) {
            crc = frameTimes[(int) (crc ^ values[k2]) & 255] ^ (crc >> 8);
        }
        long finalCrc = crc ^ 4294967295L;
        values[end] = (byte) ((int) ((finalCrc & ~0xffffffL) >> 24));
        values[end + 1] = (byte) ((int) ((finalCrc & 16711680L) >> 16));
        values[end + 2] = (byte) ((int) ((finalCrc & 65280L) >> 8));
        values[end + 3] = (byte) ((int) (finalCrc & 255L));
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
        int color = base;
        int r = (color >> 16) & 255;
        int g = (color >> 8) & 255;
        int b = color & 255;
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
        resetConnection();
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
        int value = 0;
        int highByte = getIntByte(byteTable, scene.position);
        value = highByte << 8;
        value |= getIntByte(byteTable, scene.position + 1);
        scene.position += 2;
        return value;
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
        byteToInts(tileMap, scene.position, board.userId, minInt(strlen(board.userId), 10));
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
        int readSlot = getIntByte(byteTable, scene.position);
        board.slot = readSlot;
        scene.position++;
        int slot = board.slot;
        // Slots 0 to 4 each fill two sprites, 1 + slot*2 and the next, and names 3 + (slot*2 +
        // index)*3 + sub. For example, slot 2, index 1, sub 0 gives name 18 and sprite 6.
        if (slot < 5) {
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
        int option = getIntByte(byteTable, scene.position);
        hud.sixth = option;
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
        int entryCount = getIntByte(byteTable, scene.position);
        // At most four entries are kept; particles[4] holds the totals.
        effect.value = entryCount > 4 ? 4 : entryCount;
        scene.position++;
        for (scene.index = 0; scene.index < effect.value; scene.index++) {
            particles[scene.index].id = readShort();
            particles[scene.index].level = readShort();
            particles[scene.index].wins = readShort();
            particles[scene.index].losses = readShort();

            readShort();

            int type = getIntByte(byteTable, scene.position);
            particles[scene.index].type = type;
            ++scene.position;

            particles[scene.index].name = clearString(particles[scene.index].name, 9);
            particles[scene.index].name = intsToBytes(byteTable, scene.position, particles[scene.index].name, 8);

            setChar(particles[scene.index].name, 8, 0);
            scene.position += 8;

        }

        if (entryCount > effect.value) {
            // Each entry is 19 bytes (five shorts, the type byte, an 8-byte name), so extra
            // entries are skipped whole.
            scene.position += (entryCount - effect.value) * 19;
        }

        for (scene.index = effect.value; scene.index < 4; scene.index++) {
            // id 0 marks unused entries.
            particles[scene.index].id = 0;
        }

        particles[4].level = readShort();
        particles[4].wins = readShort();
        particles[4].losses = readShort();
        readShort();
        int option = getIntByte(byteTable, scene.position);
        hud.sixth = option;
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
        int option = getIntByte(byteTable, scene.position);
        hud.sixth = option;
    }

    /**
     * Builds an 81-slot record in tileMap and hands it to sendValues. Each field is zero-filled
     * before its string is copied in, so a shorter string leaves trailing zeros. The offset then
     * moves by the field's fixed width (31, 8, 16), not by the string length, so every later field
     * keeps its position.
     */
    private static final void initDecoder() {
        scene.packetLength = 81;
        scene.position = writeHeader(scene.packetLength, 0);
        setIntByte(tileMap, scene.position, 0);
        scene.position++;
        for (scene.index = 0; scene.index < 31; scene.index++) {
            setIntByte(tileMap, scene.position + scene.index, 0);
        }
        byteToInts(tileMap, scene.position, strings[0], strlen(strings[0]));
        scene.position += 31;
        writeShort(15107);
        setIntByte(tileMap, scene.position, 4);
        scene.position++;
        for (scene.index = 0; scene.index < 8; scene.index++) {
            setIntByte(tileMap, scene.position + scene.index, 0);
        }
        byteToInts(tileMap, scene.position, strings[1], strlen(strings[1]));
        scene.position += 8;
        for (scene.index = 0; scene.index < 16; scene.index++) {
            setIntByte(tileMap, scene.position + scene.index, 0);
        }
        byteToInts(tileMap, scene.position, scene.nameText, strlen(scene.nameText));
        scene.position += 16;
        for (scene.index = 0; scene.index < 16; scene.index++) {
            setIntByte(tileMap, scene.position + scene.index, 0);
        }
        sendValues(tileMap, scene.packetLength);
    }

    private final void initLevel() {
        resetGame();
        stageTotal = 0;
        for (score = 0; score < 3; score++) {
            descriptionSeen[0 + score] = getUnsignedByte(mapTable[0], score * 12 + cursorFrame);
        }
        dragX = descriptionSeen[0];
        cursorY = descriptionSeen[1];
        for (score = 0; score < 6; score++) {
            // mapTable[0] is read as rows of 12 bytes indexed by cursorFrame, so cursorFrame must
            // stay within 0..11. Rows 12..17 (offset 144) fill descriptionSeen[26..31].
            descriptionSeen[26 + score] = getUnsignedByte(mapTable[0], 144 + 12 * score + cursorFrame);
        }
        // Row 4 holds the unit count minus one. In setupLevel, cursorFrame 10 reads this same row
        // again and adds 11.
        gridTop = getUnsignedByte(mapTable[0], 48 + cursorFrame) + 1;
        descriptionSeen[82] = gridTop - 1;
        if (cursorY == 10) {
            gridTop = effect.value + 1;
            stageTotal = randomInRange(1, gridTop);
            for (score = 0; score < 5; score++) {
                particles[score].frame = 0;
            }
        }
        dragY = getUnsignedByte(mapTable[0], 60 + cursorFrame);
        descriptionSeen[77] = getUnsignedByte(mapTable[0], 132 + cursorFrame);
        for (score = 0; score < 5; score++) {
            // Rows 6..10 (offsets 72..120) hold five values read as signed bytes. Adding 256 to
            // negatives makes them 0..255. For example, a stored -6 becomes 250.
            descriptionSeen[38 + score] = getUnsignedByte(mapTable[0], 72 + 12 * score + cursorFrame);
            if (descriptionSeen[38 + score] < 0) {
                descriptionSeen[38 + score] += 256;
            }
        }
        descriptionSeen[17] = descriptionSeen[4 + cursorFrame - 1];
        descriptionSeen[23] = (itemStates[11] = descriptionSeen[19] = descriptionSeen[36] = descriptionSeen[37] = descriptionSeen[47] = descriptionSeen[48] = 0);
        dropX = 0;
        dropY = 0;
        targetCount = 0;
        matchCount = 0;
        descriptionSeen[57] = 0;
        descriptionSeen[59] = 0;
        if (cursorY == 12) {
            // descriptionSeen[59] is zeroed just above, so this always reads the first entry. setupLevel
            // tests the result for cursorY 12.
            descriptionSeen[58] = getUnsignedByte(mapTable[46], descriptionSeen[59]);
        }
        fallTimer = 0;
        itemStates[31] = (itemStates[30] = 0);
        itemStates[3] = (itemStates[2] = 0);
        layer.fifth = layer.fourth = layer.second = 0;
        layer.first = getUnsignedByte(mapTable[2], cursorFrame);
        descriptionSeen[18] = descriptionSeen[4 + cursorFrame - 1];
        itemStates[7] = 0;
        descriptionSeen[49] = 0;
        // Must run last, because setupLevel reads cursorY, cursorFrame, gridTop and
        // descriptionSeen[58], which are all set above.
        setupLevel();
    }

    // Clears what a finished run leaves behind and setupLevel does not clear itself: the hit
    // flicker, the combo count and window, and the match respawn countdowns.
    private static final void resetLevelState() {
        itemStates[13] = 0;
        itemStates[8] = 0;
        itemStates[9] = 0;
        for (score = 0; score < 5; score++) {
            particles[score].countdown = 0;
        }
    }

    // setupLevel has already set every counter the new stage starts from.
    private static final void updateCounters() {
    }

    private final void setupLevel() {
        resetLevelState();
        applyOpScalar(objTimer, 0, 16, 0);
        applyOpScalar(objFrame, 0, 16, 0);
        applyOpScalar(objFlags, 0, 16, 0);
        applyOpScalar(objValue, 0, 16, 0);
        applyOpScalar(objTarget, 0, 16, 0);
        applyOpScalar(objLayer, 0, 16, 0);
        applyOpScalar(objLife, 0, 16, 0);
        applyOpScalar(objDelay, 0, 16, 0);
        applyOpScalar(objDir, 0, 16, 0);
        applyOpScalar(objAnim, 0, 16, 0);
        applyOpScalar(objWidth, 0, 16, 0);
        applyOpScalar(objHeight, 0, 16, 0);
        applyOpScalar(popX, 0, 15, 0);
        applyOpScalar(popY, 0, 15, 0);
        applyOpScalar(popValue, 0, 15, 0);
        applyOpScalar(popTimer, 0, 15, 0);
        applyOpScalar(popColor, 0, 15, 0);
        applyOpScalar(popSpeed, 0, 15, 0);
        setUnitState(0, 0);
        trailCount = 0;
        switch (cursorY) {
            case 1:
            case 3:
                descriptionSeen[60] = 1;
                break;

            case 5:
                descriptionSeen[60] = (trailCount = 1);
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
        // per step of objOwner bits 8..11.
        chainCount = descriptionSeen[43] = getUnsignedByte(mapTable[0], 36 + cursorFrame) * 10;
        descriptionSeen[44] = stageX - 24;
        // Rounds the width down so that (width - 3) divides by 3. For example, stageX 176
        // gives 152, rounded to 150, and descriptionSeen[45] = 49.
        descriptionSeen[44] -= (descriptionSeen[44] - 3) % 3;
        descriptionSeen[45] = (descriptionSeen[44] - 3) / 3;
        applyOpScalar(trailLife, 0, 30, 0);
        applyOpScalar(sparkColor, 0, 30, 0);
        applyOpScalar(objX, 7, 16, 0);
        itemStates[12] = 1;
        scrollX = 0;
        scrollY = 0;
        fadeLevel = 0;
        fadeStep = stageY - 22;
        gridHeight = 1638;
        gridWidth = 819;
        for (gridLeft = 0; gridLeft < gridTop; gridLeft++) {
            objX[gridLeft] = 0;
            objType[gridLeft] = 22;
            objState[gridLeft] = 21;
            objTimer[gridLeft] = (objColor[gridLeft] = 0);
            objTarget[gridLeft] = 0;
            objLife[gridLeft] = 0;
            itemIndex = cursorFrame == 2 || cursorFrame == 7 ? 1 : randomInRange(1, 3);
            // setSpriteFrame runs before objY is computed, because objY reads bits
            // 12..15 of objLife. For example, a nibble of 3 gives 200.
            setSpriteFrame(gridLeft, itemIndex);
            objY[gridLeft] = 50 + 50 * (objLife[gridLeft] >> 12 & 15);
            // Sets bit 2 only after objY is computed, so the top nibble read above is
            // unaffected.
            objLife[gridLeft] |= 4;
            setUnitState(gridLeft, 0);
        }

        // Unit 0 always gets 200, overriding the value set in the loop.
        objY[0] = 200;
        objDestX[0] = gridHeight / 2;
        descriptionSeen[71] = 0;
        descriptionSeen[24] = 0;
        switch (cursorY) {
            case 1:
                for (score = 1; score < gridTop; score++) {
                    objX[score] = 7;
                }
                // continues with the setup shared with levels 2 and 3
            case 2:
            case 3:
                dragX = 13;
                descriptionSeen[32] = 0;
                descriptionSeen[33] = (descriptionSeen[34] = 2);
                cellSize = 2;
                buildStage(cursorY == 2 ? 9 : 10);
                // The second buildStage starts from the descriptionSeen[34] value left by the first.
                // descriptionSeen[32] shifts it 288 to the left for level 2 and to the right for level
                // 3.
                descriptionSeen[33] = descriptionSeen[34];
                descriptionSeen[32] = popupTimer = cursorY == 2 ? -288 : 288;
                buildStage(11);
                objDestX[0] = gridHeight / 2;
                objDestY[0] = -288 - hintIndex;
                objDestX[1] = objDestX[0] + 75;
                objDestY[1] = objDestY[0];
                spawnDelay = gridWidth;
                descriptionSeen[24] = gridWidth >> 1;
                break;

            case 4:
                fadeLevel = 2 * stageX + hintTimer;
                gridHeight = 5 * stageX;
                spawnDelay = gridWidth = stageY;
                cellSize = 0;
                gridTop = 1;
                for (score = 0; score < 3; score++) {
                    sparkX[cellSize] = 1;
                    sparkSpeedX[cellSize] = 0;
                    sparkLife[cellSize] = -(stageY - (hintIndex + 39)) - selectedItem;
                    // score - 1 runs -1..1, so the three boxes sit one screen apart around the
                    // middle of a five-screen stage. For example, stageX 176 and hintTimer 88
                    // give 194, 370 and 546. Each x is also kept in sparkY[3..5].
                    sparkY[cellSize] = sparkY[3 + score] = 2 * stageX + (hintTimer - 70) + stageX * (score - 1);
                    sparkSpeedY[cellSize] = 135;
                    objX[gridTop] = 3;
                    // Puts the unit two thirds of the way along the 135-wide box, at +90.
                    objDestX[gridTop] = sparkY[cellSize] + sparkSpeedY[cellSize] * 2 / 3;
                    objDestY[gridTop] = sparkSpeedX[cellSize] + sparkLife[cellSize];
                    objY[gridTop] = 1;
                    objType[gridTop] = 45;
                    objState[gridTop] = 21;
                    objTimer[gridTop] = 0;
                    // Picks the previous, current and next of 12 slots around descriptionSeen[51]. For
                    // example, 0 gives 11, 0 and 1. A slot whose bit is clear in itemStates[4] becomes
                    // 12.
                    objLayer[gridTop] = (descriptionSeen[51] + 12 - 1 + score) % 12;
                    if ((itemStates[4] >> objLayer[gridTop] & 1) == 0) {
                        objLayer[gridTop] = 12;
                    }
                    cellSize++;
                    gridTop++;
                }

                objX[0] = 7;
                objDestX[0] = 2 * stageX + hintTimer;
                objDestY[0] = -stageY;
                objTarget[0] = 1;
                matchCount = 0;
                break;

            case 5:
                descriptionSeen[33] = (descriptionSeen[34] = 0);
                cellSize = 0;
                descriptionSeen[80] = (descriptionSeen[81] = 0);
                dragY = 0;
                objTarget[0] = 1;
                objColor[0] = trailCount;
                setUnitState(0, trailCount);
                descriptionSeen[32] = 0;
                buildStage(29);
                // Same two-pass build as levels 2 and 3. descriptionSeen[81] also carries over into
                // descriptionSeen[80], and the second pass starts at gridHeight.
                descriptionSeen[33] = descriptionSeen[34];
                descriptionSeen[80] = descriptionSeen[81];
                descriptionSeen[32] = popupTimer = gridHeight;
                buildStage(30);
                objDestX[0] = 45;
                objDestY[0] = -195;
                spawnDelay = gridWidth;
                break;

            case 7:
                applyOpScalar(sparkY, 0, 30, 0);
                applyOpScalar(sparkSpeedX, 0, 30, 0);
                applyOpScalar(sparkSpeedY, 0, 30, 0);
                applyOpScalar(sparkLife, 0, 30, 0);
                // Parks all 16 units far off-stage before initEnemy places units 1..8.
                applyOpScalar(objDestX, -9999, 16, 0);
                sparkX[0] = 6;
                sparkY[0] = -900;
                sparkSpeedY[0] = 1330;
                sparkLife[1] = (sparkLife[0] = -16);
                sparkSpeedX[1] = (sparkSpeedX[0] = -478);
                fadeLevel = 0;
                gridHeight = 750;
                gridWidth = 900;
                cellSize = 1;
                objDestX[0] = 350;
                objDestY[0] = -825;
                gridTop = 9;
                // initEnemy is driven by descriptionSeen[76] as the unit index, not by score.
                for (descriptionSeen[76] = 1; descriptionSeen[76] < gridTop; descriptionSeen[76]++) {
                    initEnemy();
                }

                spawnDelay = gridWidth;
                break;

            case 8:
            case 12:
                sparkY[0] = -stageX;
                sparkSpeedY[0] = stageX * 3;
                sparkSpeedX[0] = 15;
                sparkLife[0] = minInt(-sparkSpeedX[0] - stageY / 7, -sparkSpeedX[0] - 19);
                fadeLevel = 0;
                gridHeight = stageX;
                gridWidth = 900;
                cellSize = 1;
                objDestX[0] = objDestX[1] = hintTimer;
                objDestY[0] = objDestY[1] = sparkSpeedX[0] + sparkLife[0];
                objType[1] = objType[0];
                objState[1] = objState[0];
                objX[1] = 0;
                objDestX[1] += 37;
                objTarget[0] = 1;
                objTarget[1] = 0;
                setSpriteFrame(1, 0);
                // The second unit gets ten times the usual 50-per-step value. Level 12 replaces
                // this with a fixed 30000.
                objY[1] = ((objLife[1] >> 12 & 15) * 50 + 50) * 10;
                if (cursorY == 12) {
                    objY[1] = 30000;
                }
                setUnitState(1, 0);
                gridTop = 2;
                spawnDelay = gridWidth;
                if (cursorY == 12 && descriptionSeen[58] == 0) {
                    descriptionSeen[52] = 1;
                    unlockStates[19] = 1;
                    markVisited();
                    descriptionSeen[55] = 1;
                }
                break;

            case 9:
                for (score = 1; score <= 10; score++) {
                    objX[score] = 4;
                    objType[score] = 15;
                    // Ten 15-wide units placed 30 apart, starting 30 right of hintTimer.
                    objDestX[score] = objType[score] * 2 * score + hintTimer;
                    objDestY[score] = objSpeedY[score] = -450;
                    objState[score] = objType[score];
                    objY[score] = 60;
                }
                gridTop = 11;
                fadeLevel = 0;
                // The stage spans the ten units plus one screen: 30 * 10 + stageX.
                gridHeight = (objType[gridTop - 1] << 1) * 10 + stageX;
                gridWidth = 900;
                cellSize = 0;
                spawnDelay = gridWidth;
                objDestX[0] = objDestX[6];
                // Places the player on top of unit 10: -450 - 30 = -480.
                objDestY[0] = objDestY[gridTop - 1] - (objState[gridTop - 1] << 1);
                break;

            default:
                descriptionSeen[32] = 0;
                descriptionSeen[33] = (descriptionSeen[34] = 2);
                cellSize = 2;
                buildStage(dragX);
                itemIndex = (popupTimer = 16);
                popupIndex = getUnsignedByte(levelLayouts[dragX], 2);
                dragY = 0;
                timeLeft = 0;
                lives = getUnsignedByte(levelTargets[dragX], 0);
                // levelTargets[dragX] layout: byte 0 holds n, then n kinds, then n x cells, then
                // n y cells. y is relative to byte 2 of levelLayouts[dragX]. Cells are 16 wide.
                for (score = 0; score < lives; score++) {
                    bonusTimer = getUnsignedByte(levelTargets[dragX], 1 + score);
                    switch (bonusTimer) {
                        case 0:
                            objDestX[0] = getUnsignedByte(levelTargets[dragX], 1 + lives + score) * itemIndex + objType[0];
                            objDestY[0] = (getUnsignedByte(levelTargets[dragX], 1 + lives * 2 + score) - popupIndex) * popupTimer;
                            break;

                        case 4:
                            if (cursorFrame == 6) {
                                // Boss slots are only filled for cursorFrame 6, centred in their
                                // cell at +8.
                                trailX[dragY] = getUnsignedByte(levelTargets[dragX], 1 + lives + score) * itemIndex + (itemIndex >> 1);
                                trailY[dragY] = (getUnsignedByte(levelTargets[dragX], 1 + lives * 2 + score) - popupIndex) * popupTimer;
                                trailType[dragY] = randomInRange(0, 20);
                                dragY++;
                            }
                            break;
                    }
                }

                for (score = 1; score < gridTop; score++) {
                    if (objX[score] == 0) {
                        // levelSettings layout: byte 0 holds m, then m x cells, then m y cells. Every
                        // unit of type 0 other than the player gets a random entry, one row lower
                        // than levelTargets would place it.
                        lives = getUnsignedByte(levelSettings[dragX], 0);
                        level = randomInRange(0, lives);
                        objDestX[score] = getUnsignedByte(levelSettings[dragX], 1 + level) * 16;
                        objDestY[score] = (getUnsignedByte(levelSettings[dragX], 1 + lives + level) - getUnsignedByte(levelLayouts[dragX], 2) + 1) * 16;
                        setUnitState(score, 23);
                        objFrame[score] = 2;
                    }
                }

                spawnDelay = gridWidth;
                break;
        }
        switch (cursorFrame) {
            case 4:
                setSpriteFrame(1, 3);
                setSpriteFrame(2, 3);
                for (score = 1; score < gridTop; score++) {
                    objLife[score] &= 0xf000;
                    if (score <= 2) {
                        objLife[score] |= 2;
                    } else {
                        objLife[score] |= 4;
                    }
                    if (score >= 3) {
                        setSpriteFrame(score, randomInRange(1, 4));
                    }
                    objY[score] = 1;
                }

                break;

            case 6:
                // Activates one of the boss slots filled above. Then dragY is grown by the
                // non-player units.
                trailLife[randomInRange(0, dragY)] = 1;
                dragY += gridTop - 1;
                descriptionSeen[35] = 1;
                break;

            case 10:
                // Replaces gridTop with 11 plus row 4, overriding the value set in initLevel.
                gridTop = 11 + getUnsignedByte(mapTable[0], 48 + cursorFrame);
                setUnitSlot(11, 5, randomInRange(objDestX[1], objDestX[10]), randomInRange(-spawnDelay - 100, -spawnDelay));
                for (score = 12; score < gridTop; score++) {
                    objX[score] = 7;
                }

                break;

            case 11:
                objY[0] = 100;
                for (score = 1; score < effect.value + 1; score++) {
                    objLife[score] |= 4;
                    setSpriteFrame(score, 4);
                    objY[score] = 100;
                    // Adds 5% per step of objOwner bits 8..11. For example, a nibble of 4 gives 120.
                    objY[score] += (5 * ((objOwner[score] >> 8) & 0xf) * objY[score]) / 100;
                }
                dropX = 150;

                break;
        }

        // Level 7 keeps its camera anchor fadeLevel at 0. Every other level centres it on the player.
        if (cursorY != 7) {
            fadeLevel = objDestX[0] - hintTimer;
        }
        applyOpScalar(objOwner, 0, 16, 0);
        for (score = 0; score < gridTop; score++) {
            objSpeedX[score] = objDestX[score];
            objSpeedY[score] = objDestY[score];
            if (cursorY == 10 || score == 0) {
                // Only the player, and in level 10 companions up to effect.value, get attributes.
                // Unit 0 uses itemStates[5], and unit k uses particles[k - 1].
                if (score < effect.value + 1) {
                    itemIndex = score == 0 ? itemStates[5] : particles[score - 1].type;
                    for (lives = 0; lives < 4; lives++) {
                        // Packs four sizeTable bytes of entry itemIndex into nibbles. Byte k lands
                        // at bits 4k..4k+3.
                        objOwner[score] |= getUnsignedByte(sizeTable, itemIndex * 4 + lives) << lives * 4;
                    }

                    if (score == 0) {
                        // 5% per step of the nibble in bits 8..11. For example, 300 with a nibble
                        // of 2 gives 300 + 30 = 330. chainCount is resynced to the new value.
                        descriptionSeen[43] += (5 * ((objOwner[score] >> 8) & 0xf) * descriptionSeen[43]) / 100;
                        chainCount = descriptionSeen[43];
                    }
                }
            }
        }

        for (score = 0; score < 4; score++) {
            itemStates[22 + score] = randomInRange(0, gridHeight);
            // Four random points across the stage, between half and the full spawnDelay above it.
            itemStates[26 + score] = -randomInRange(spawnDelay / 2, spawnDelay);
        }

        updateCamera();
        objValue[0] = 45;
        for (score = 1; score < gridTop; score++) {
            if (objX[score] == 0) {
                objValue[score] = 77;
            }
        }

        updateCounters();
        handleCommand(100);
        if (cursorY == 10) {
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
		// Cells are 16 units, so a stage of 20 columns and 10 rows gives gridHeight 320 and
		// gridWidth 160.
		popupTimer = itemIndex = 16;// 0x10
		gridHeight = itemIndex * getUnsignedByte(levelLayouts[stageIndex], 1);
		popupIndex = getUnsignedByte(levelLayouts[stageIndex], 2);
		gridWidth = popupTimer * popupIndex;
		// Types 1 to 3 move descriptionSeen[32] back by 288 and double the vertical camera range.
		if (cursorY >= 1 && cursorY <= 3) {
			descriptionSeen[32] -= 0x120;
			gridWidth *= 2;
		} else
		if (cursorY == 5) {
			// Only type 5 restarts the write position, at descriptionSeen[33]; other types append
			// at whatever cellSize already holds.
			cellSize = descriptionSeen[33];
		}
		for (score = 0; score < bonusValue; score++) {
			bonusTimer = getUnsignedByte(levelLayouts[stageIndex], 3 + score);
			sparkX[cellSize] = 0;
			if (bonusTimer == 0) {
				sparkX[cellSize] = 1;
			} else
			if (bonusTimer == 2) {
				// A kind-2 entry outside type 1 skips cellSize++, so the next entry reuses the
				// slot and overwrites the 0 written above.
				if (cursorY != 1) {
					continue;
				}
				sparkX[cellSize] = 8;
			}
			// timeLeft is a 0/1 flag here: descriptionSeen[32] is added to sparkY only for type 5,
			// and to sparkSpeedX for every other type.
			timeLeft = ((cursorY != 5) ? 1 : 0);
			sparkY[cellSize] = itemIndex * getUnsignedByte(levelLayouts[stageIndex], 3 + bonusValue + score) + (descriptionSeen[32] * (1 - timeLeft));
			sparkSpeedY[cellSize] = itemIndex * getUnsignedByte(levelLayouts[stageIndex], 3 + (bonusValue * 3) + score);
			sparkLife[cellSize] = -(popupTimer * getUnsignedByte(levelLayouts[stageIndex], 3 + (bonusValue * 4) + score));
			// Example: second row value 3, height 2 and 10 stage rows give 16 * (3 + 2 - 10) = -80
			// before the offset is added.
			sparkSpeedX[cellSize] = (popupTimer * (getUnsignedByte(levelLayouts[stageIndex], 3 + (bonusValue * 2) + score) + getUnsignedByte(levelLayouts[stageIndex], 3 + (bonusValue * 4) + score) - popupIndex)) + (descriptionSeen[32] * timeLeft);
			if (bonusTimer == 2) {
				// sparkColor is 1 only when randomInRange returns 0, otherwise 2.
				sparkColor[cellSize] = (randomInRange(0, 3) != 0) ? 2 : 1;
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
				sparkX[cellSize] = timeLeft;
			}
			// For kind 3 the negative height moves 7 toward zero and sparkSpeedX moves back by 7.
			if (sparkX[cellSize] == 3) {
				sparkLife[cellSize] = sparkLife[cellSize] + 7;
				sparkSpeedX[cellSize] = sparkSpeedX[cellSize] - 7;
			}
			cellSize++;
		}
		if (cursorY == 1 || cursorY == 2) {
			for (score = 1; score < gridTop; score++) {
				// units of type 0 or 6 outside the visible range switch to type 7
				if ((objX[score] == 0 || objX[score] == 6) && ((flashColor + objDestY[score]) < 0 || (flashColor + objDestY[score]) > stageY + (objState[score] << 1) + 20)) {
					objX[score] = 7;
				}
			}
			// Runs gridTop - 2 times. The upper bound passed in is descriptionSeen[34] as it stood
			// before the new box count is stored below.
			for (score = 1; score < gridTop - 1; score++) {
				setUnitSlot(-1, (randomInRange(0, 100) >= 40) ? -2 : 0, -1, randomInRange(descriptionSeen[33], descriptionSeen[34]));
			}
		}
		// From here on, descriptionSeen[33] to descriptionSeen[34] is the range that later random
		// picks draw from.
		descriptionSeen[34] = cellSize;
		itemCount = 0;
		// For every type but 5, slots 0 and 1 become the left and right walls and overwrite
		// whatever the loop stored there. Each wall reaches 256 units past gridWidth.
		if (cursorY != 5) {
			sparkX[0] = 1;
			sparkY[0] = -75;
			sparkSpeedX[0] = 127;
			sparkSpeedY[0] = itemIndex + 75;
			sparkLife[0] = -gridWidth - 256;
			sparkX[1] = 1;
			sparkY[1] = gridHeight - itemIndex;
			sparkSpeedX[1] = 127;
			sparkSpeedY[1] = itemIndex + 75;
			sparkLife[1] = -gridWidth - 256;
		} else {
			descriptionSeen[70] = randomInRange(descriptionSeen[33], descriptionSeen[34]);
			// buildEnemyObjects reads dragX, so it has to be set before the call.
			dragX = stageIndex;
			buildEnemyObjects();
		}
	}

	/**
	 * Appends the type-4 entries of levelTargets[dragX] to the boss arrays, starting at
	 * descriptionSeen[80], and stores the new end in descriptionSeen[81]. The layout is m at byte
	 * 0, then the kind, x and row columns read from 1, 1 + m and 1 + 2m. It uses itemIndex, popupTimer and
	 * popupIndex as buildStage leaves them, so buildStage must run first.
	 */
	private static final void buildEnemyObjects() {
		dragY = descriptionSeen[80];
		lives = getUnsignedByte(levelTargets[dragX], 0);
		// The loop runs m + 1 times, for i from 0 through m.
		for (score = 0; score <= lives; score++) {
			if (getUnsignedByte(levelTargets[dragX], 1 + score) == 4) {
				// x is centred in its cell: column 4 gives 16 * 4 + 8 = 72, plus
				// descriptionSeen[32].
				trailX[dragY] = itemIndex * getUnsignedByte(levelTargets[dragX], 1 + lives + score) + (itemIndex >> 1) + descriptionSeen[32];
				trailY[dragY] = popupTimer * (getUnsignedByte(levelTargets[dragX], 1 + (lives * 2) + score) - popupIndex);
				// Each object gets its own random starting timer.
				trailType[dragY] = randomInRange(0, 20);
				trailLife[dragY] = 1;
				dragY++;
			}
		}

		descriptionSeen[81] = dragY;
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
	 * Together these fill bank 204 entries 0-31 and 32-36, the same 37 entries that preloadGame
	 * and preloadInfo clear.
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
	private static final void preloadTitle() {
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
	private static final void preloadMainMenu() {
		clearImages(286, 0, 6);
		clearImageSet(0, 6, 0);
		clearImages(79, 0, 3);
	}

	private final void loadMenuRank() {
		imageStream = getClass().getResourceAsStream("/MenuRank.dat");
		loadImages(79, 65, 2, 0);
		// The last argument is an offset that goes up by 85 or 79 per set. preloadMenuRank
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
	private static final void preloadMenuRank() {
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
		preloadGame();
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

	private static final void preloadMenu() {
		preloadMainMenu();
		preloadMenuRank();
		clearImages(79, 26, 4);
		clearImages(79, 29, 1);
		clearImages(79, 29, 1);
		clearImages(79, 62, 1);
		clearImageSet(62, 1, 1124);
		clearImageSet(25, 1, 1209);
		clearImages(79, 60, 1);
		clearImages(79, 61, 1);
		preloadCommandYN();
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

	private static final void preloadAbout() {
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

	private static final void preloadGameOver() {
		clearImages(79, 49, 1);
		clearImages(79, 50, 2);
		clearImages(79, 67, 1);
		clearImages(79, 45, 4);
		clearImages(79, 45, 4);
		clearImages(79, 53, 1);
		clearImages(0, 61, 4);
		clearImages(0, 0, 2);
		clearImages(79, 52, 1);
		preloadUnitCommon();
	}

	/**
	 * Picks the unit graphic for cursorFrame; 0 and values above 11 load none.
	 */
	private final void loadUnitsByMode() {
		switch (cursorFrame) {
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

	private static final void preloadUnitCommon() {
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

	private static final void preloadInfo() {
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

	private static final void preloadTransEffect() {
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

	private static final void preloadLogo() {
		clearImages(292, 0, 1);
	}

	/**
	 * Clears the game and menu image ranges first, then loads the sets for the stage.
	 */
	private final void loadGameStage() {

		preloadGame();
		preloadMenu();
		clearImages(79, 14, 4);
		setScrollOffset(20);
		// Type 0 skips the stage tiles, level sprites, transition effect and unit graphic.
		if (cursorFrame > 0) {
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
		switch (cursorFrame) {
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
		loadImageSet(79, 3, 1, 0, blinkSteps, 1294);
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
		loadImageSet(79, 63, 1, 0, colorsHint, 1464);
		loadImageSet(79, 64, 1, 0, colorsBonus, 1549);
		try {
			imageStream.close();
			imageStream = null;
		} catch (Exception exception) {
		}
	}

	private static final void preloadCommandYN() {
		clearImages(79, 63, 2);
		clearImageSet(63, 1, 1464);
		clearImageSet(64, 1, 1549);
	}

	/**
	 * Clears every range the game-stage loaders can fill. Some ranges are listed twice, and
	 * clearing does not depend on which stage type was loaded.
	 */
	private static final void preloadGame() {
		preloadGameOver();
		preloadTransEffect();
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
		preloadCommandYN();
	}

	/**
	 * Bank 341 is filled in five ranges that leave entries 34, 60, 64 and 71 out. preloadGame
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
        loadImageSet(79, 25, 1, 0, colorsMenu, 1792);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage3Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_3.dat");
        loadImages(0, 71, 2, 0);
        loadImageSet(0, 71, 1, 0, colorsWarning, 1877);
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
        loadImageSet(79, 25, 1, 0, colorsTitle, 2035);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage5Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_5.dat");
        loadImageSet(79, 25, 1, 0, colorsText, 2278);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage6Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_6.dat");
        loadImageSet(79, 25, 1, 0, colorsHighlight, 2363);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage7Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_7.dat");
        loadImageSet(79, 25, 1, 0, colorsBorder, 2448);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage8Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_8.dat");
        loadImages(0, 71, 2, 0);
        // This uses the same colorsWarning table and 1877 argument as loadStage3Data; stages 3, 8,
        // 10 and 11 all pass them.
        loadImageSet(0, 71, 1, 0, colorsWarning, 1877);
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
        loadImageSet(0, 71, 1, 0, colorsWarning, 1877);
        loadImages(300, 27, 2, 0);
        loadImageSet(79, 25, 1, 0, colorsShadow, 2533);
        try {
            imageStream.close();
            imageStream = null;
        } catch (Exception ex) {
        }
    }

    private final void loadStage11Data() {
        imageStream = getClass().getResourceAsStream("/GameStage_11.dat");
        loadImageSet(0, 71, 1, 0, colorsWarning, 1877);
        loadImageSet(79, 25, 1, 0, colorsScore, 2618);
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
        loadImageSet(0, 23, 4, 0, colorsPopup, 1634);
        loadImageSet(0, 23, 4, 0, colorsCursor, 1713);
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

    private static final void clearFrame() {
        // This runs before any drawing, so every draw step below sees its result.
        updateCamera();
        drawStageScene();
        if (cursorFrame == 0) {
            drawSummary();
        }
        // World and HUD are drawn after the scene so they cover it. The summary is drawn only when
        // cursorFrame is 0.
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
        flashTimer = -fadeLevel - scrollX;
        flashColor = fadeStep + scrollY;
        if (cursorY == 1 && animation.level < 9) {
            score = 0;
            while (score < cellSize) {
                if (sparkX[score] == 8 && sparkColor[score] != 0) {
                    setTextColor(descriptionSeen[39]);
                    if (sparkColor[score] == 1) {
                        // The panel is 33 by 46. The inner rectangle is inset 3 px on each side (3
                        // to 30 across, -43 to -3 down), with a cross of marks inside.
                        fillRectCorners(flashTimer + sparkY[score], flashColor + sparkSpeedX[score] - 46, flashTimer + sparkY[score] + 33, flashColor + sparkSpeedX[score]);
                        setTextColor(descriptionSeen[38]);
                        drawRectOutline(flashTimer + sparkY[score] + 3, flashColor + sparkSpeedX[score] - 43, flashTimer + sparkY[score] + 30, flashColor + sparkSpeedX[score] - 3);
                        drawHLine(flashTimer + sparkY[score] + 4, flashTimer + sparkY[score] + 28, flashColor + sparkSpeedX[score] - 30);
                        drawVLine(flashTimer + sparkY[score] + 16, flashColor + sparkSpeedX[score] - 42, flashColor + sparkSpeedX[score] - 4);
                    } else if (sparkColor[score] == 2) {
                        fillRectCorners(flashTimer + sparkY[score] + 12, flashColor + sparkSpeedX[score] - 24, flashTimer + sparkY[score] + 24, flashColor + sparkSpeedX[score] - 16);
                        fillRectCorners(flashTimer + sparkY[score], flashColor + sparkSpeedX[score] - 16, flashTimer + sparkY[score] + 13, flashColor + sparkSpeedX[score] - 7);
                        fillRectCorners(flashTimer + sparkY[score] + 46, flashColor + sparkSpeedX[score] - 7, flashTimer + sparkY[score] + 55, flashColor + sparkSpeedX[score] - 1);
                    }
                }
                score++;
            }
            // Vertical scale: small ticks, a wider tick every 7th step and a numbered label at step 28
            score = -itemStates[30] + scrollY;
            // This is the centre x of the scale: the origin plus half of gridHeight.
            bonusValue = flashTimer + (gridHeight >> 1);
            timeLeft = 0;
            setTextColor(descriptionSeen[39]);
            while (score < stageY) {
                lives = 2;
                // Each pass of this loop covers 301 px. It starts at 2 and adds 5 per small tick,
                // 8 per seventh step and 16 for the label at step 28, which wins over the
                // multiple-of-7 rule. It stops at step 54, when the sum passes 300, and score
                // then advances by that total.
                for (timeLimit = 1; lives < 300; timeLimit++) {
                    if (timeLimit == 28) {
                        // The label rounds dropX down to a multiple of 5 and adds 5 for each
                        // block already drawn. With dropX 23, the third block (timeLeft 2)
                        // reads 30.
                        itemIndex = dropX / 5 * 5 + timeLeft * 5;
                        nameBuffer = intToString(nameBuffer, itemIndex);
                        // This is the half-width of the label backing. Two characters give
                        // (2*9+10)>>1 = 14, so the panel spans from centre-24 to centre+21.
                        popupTimer = strlen(nameBuffer) * 9 + 10 >> 1;
                        starCount = bonusValue + popupTimer - 10;
                        fillRoundRectCorners(bonusValue - popupTimer - 10, score + lives, bonusValue + popupTimer + 7, score + lives + 12, 2);
                        drawTimeText(itemIndex, starCount, score + lives, 13);
                        drawImageSet(starCount, score + lives + 10 - 5 + 8, 43, 1956, 43);
                        lives += 16;
                    } else if (timeLimit % 7 == 0) {
                        fillRectCorners(bonusValue - 6, score + lives, bonusValue + 6, score + lives + 3);
                        lives += 8;
                    } else {
                        drawHLine(bonusValue - 3, bonusValue + 3, score + lives);
                        lives += 5;
                    }
                }
                timeLeft++;
                score += lives;
            }
        } else if ((cursorY == 8 || cursorY == 12) && animation.level < 9) {
            score = itemStates[30] - stageX;
            // Both mirror modes of image 138 are drawn at each 33 px step. The loop runs to
            // stageX+33 so the last, partly visible tile is also drawn.
            while (score < stageX + 33) {
                lives = 0;
                while (lives < 2) {
                    drawImageMirrored(score, flashColor + (sparkSpeedX[0] + sparkLife[0] - 20), 138, lives);
                    lives++;
                }
                score += 33;
            }
        } else {
            itemIndex = stageY * 5 / 6 + fadeStep / maxInt(1, spawnDelay / 60);
            applyOpScalar(effectY, 0, 5, 0);
            lives = 0;
            score = cursorY == 5 ? -itemStates[30] : flashTimer / 10;
            if (animation.level < 9) {
                score = 0;
                while (score < 4) {
                    // Four special tiles are placed at x offsets itemStates[22..25] and y offsets
                    // itemStates[26..29].
                    drawSpecialTile(0, 25, flashTimer + itemStates[22 + score], flashColor + itemStates[26 + score]);
                    score++;
                }
            }
        }
        setTextColor(3);
        // Pass 0 draws the offset shadow, pass 1 the objects themselves
        if (cursorY <= 8 || cursorY == 10 || cursorY == 12) {
            // Stage 8 and later start at pass 1, so no shadows are drawn there.
            level = animation.level < 8 ? 0 : 1;
        }
        while (level < 2) {
            score = 0;
            while (score < cellSize) {
                // Pass 0 shifts every object 7 px right and 6 px down and paints it in
                // descriptionSeen[39] as a shadow; pass 1 uses no offset. popupIndex and bonusTimer
                // are the far corners: left plus the sparkSpeedY width, and top plus sparkLife.
                itemIndex = flashTimer + sparkY[score] + 7 * (1 - level);
                popupTimer = flashColor + sparkSpeedX[score] + 6 * (1 - level);
                popupIndex = itemIndex + sparkSpeedY[score];
                bonusTimer = popupTimer + sparkLife[score];
                setTextColor(level == 0 ? descriptionSeen[39] : 3);
                // Kind 8 with sparkColor of 0 takes this branch only on pass 1. On pass 0 it
                // falls through to the L-shaped shadow below, together with kinds 0 and 1.
                if (sparkX[score] > 4 && (sparkX[score] != 8 || sparkColor[score] != 0 || level != 0)) {
                    if (sparkX[score] != 6 && sparkX[score] != 5) {
                        if (sparkX[score] == 7) {
                            if (sparkColor[score] == 0) {
                                setTextColor(level == 0 ? descriptionSeen[39] : 3);
                                fillRectCorners(itemIndex, bonusTimer, popupIndex, popupTimer);
                                if (level == 1) {
                                    setTextColor(0);
                                    drawHLine(itemIndex + 1, popupIndex - 1, bonusTimer + 1);
                                }
                            } else {
                                timeLeft = 0;
                                bonusValue = 0;
                                if (sparkColor[score] == 5) {
                                    timeLeft = 1;
                                    bonusValue = 1;
                                } else if (sparkColor[score] == 1) {
                                    timeLeft = 3;
                                }
                                setTextColor(level == 0 ? descriptionSeen[39] : 3);
                                fillRectCorners(itemIndex + 2, bonusTimer - 2 + bonusValue, popupIndex - 2, popupTimer);
                                setTextColor(level == 0 ? descriptionSeen[39] : 0);
                                // For sparkColor from 1 to 5 this reads bytes 4 down to 0 of
                                // mapTable[28] and uses images 32 down to 28.
                                fillRectCorners(itemIndex + 2, bonusTimer - 1 + timeLeft, popupIndex - 2, popupTimer - getUnsignedByte(mapTable[28], 5 - sparkColor[score]));
                                if (level == 1) {
                                    drawImage(itemIndex + 2, bonusTimer, 0 + (33 - sparkColor[score]));
                                    drawImageMirrored(popupIndex - 2, bonusTimer, 0 + (33 - sparkColor[score]), 1);
                                    // Each frame's pass 1 counts sparkColor down by one. A kind 7
                                    // object therefore steps through its images until the value
                                    // reaches 0, and from then on it is drawn as a solid block.
                                    sparkColor[score]--;
                                }
                            }
                        }
                    } else {
                        if (level == 1) {
                            // Pass 1 narrows the strip by 4 px on each side, while the shadow
                            // keeps the full width.
                            itemIndex += 4;
                            popupIndex -= 4;
                            setTextColor(3);
                        } else {
                            setTextColor(descriptionSeen[39]);
                        }
                        fillRectCorners(itemIndex, bonusTimer - 1, popupIndex, popupTimer - 2);
                        if (level == 1) {
                            setTextColor(0);
                            drawHLine(itemIndex, popupIndex, bonusTimer);
                            drawHLine(itemIndex, popupIndex, popupTimer - 3);
                            // The dash start shifts by 1 px and the end images alternate between
                            // 10 and 11 on odd and even stageIndex, which animates the strip.
                            lives = itemIndex + 1 * (stageIndex % 2);
                            while (lives < popupIndex) {
                                drawPixel(lives, bonusTimer, 3);
                                drawPixel(lives - 3, popupTimer - 3, 3);
                                lives += 10;
                            }
                            drawImageMirrored(itemIndex + 1, bonusTimer - 1, 0 + (10 + stageIndex % 2), 1);
                            drawImage(popupIndex, bonusTimer - 1, 0 + (10 + stageIndex % 2));
                        }
                    }
                } else {
                    highScore = 0;
                    if (level == 1) {
                        if (sparkX[score] == 3) {
                            highScore = 3;
                            drawHLine(itemIndex, popupIndex, bonusTimer - 7);
                        } else if (sparkX[score] == 4) {
                            // Drawing itself turns kind 4 into kind 3. A kind 4 object shows as a
                            // plain box for one frame and as kind 3 from the next frame on.
                            sparkX[score] = 3;
                        } else if (sparkX[score] == 2) {
                            lives = itemIndex + 1;
                            // Image 14 repeats every 22 px. The last copy is aligned to the right
                            // edge, so it may overlap the one before it.
                            while (lives < popupIndex - 22) {
                                drawImage(lives, bonusTimer, 14);
                                lives += 22;
                            }
                            drawImage(popupIndex - 22, bonusTimer, 14);
                        }
                    }
                    if (level == 0 && (sparkX[score] == 0 || sparkX[score] == 1 || sparkX[score] == 8 && sparkColor[score] == 0)) {
                        // This is the L-shaped shadow: a 6 px strip along the bottom edge and a 7
                        // px strip up the right side. highScore is always 0 on pass 0.
                        fillRectCorners(itemIndex, popupTimer - 1 - highScore - 6, popupIndex, popupTimer - 1);
                        fillRectCorners(popupIndex - 7, bonusTimer - 1 - highScore, popupIndex, popupTimer - 1 - highScore - 6);
                    } else if (animation.level >= 9 && sparkLife[score] == -16) {
                        fillRectCorners(itemIndex, bonusTimer - 1 - highScore - (sparkLife[score] >> 1), popupIndex, bonusTimer - 1 - highScore);
                    } else {
                        fillRectCorners(itemIndex, popupTimer - 1, popupIndex, bonusTimer - 1 - highScore);
                    }
                }
                // objLayer is read one slot ahead of the box index, so entry i+1 belongs to box
                // i. A value of 11 means no label is drawn for that box.
                if (cursorY == 4 && level == 1 && objLayer[score + 1] != 11) {
                    popupTimer = flashColor + sparkLife[score] + 36;
                    // When the 36 px label would reach stageWidth - stageState, it is shortened to
                    // 29 px, spanning sparkLife-2 to sparkLife+27. The 29 px difference tested below
                    // detects this case.
                    if (popupTimer - 5 >= stageWidth - stageState) {
                        popupTimer = flashColor + sparkLife[score] + 27;
                        bonusTimer = flashColor + sparkLife[score] - 2;
                    } else {
                        bonusTimer = flashColor + sparkLife[score];
                    }
                    if (objLayer[score + 1] == 12) {
                        setTextColor(2);
                        fillRoundRectCorners(itemIndex + 4, bonusTimer + 3, popupIndex - 4, popupTimer - 5, 2);
                        setColorsAligned(3, 4, 1);
                        drawTextLine(itemIndex + 4 + (popupIndex - 4 - (itemIndex + 4)) / 2, bonusTimer + 4, strings[2]);
                    } else {
                        setTextColor(0);
                        fillRoundRectCorners(itemIndex + 4, bonusTimer + 3, popupIndex - 4, popupTimer - 5, 2);
                        bonusValue = popupIndex - 4 - 10;
                        timeLeft = bonusTimer + 3 + 3;
                        // Only the shortened 29 px label gets here. Its digits move up 3 px so
                        // they fit.
                        if (popupTimer - bonusTimer == 29) {
                            timeLeft = bonusTimer + 3;
                        }
                        // A byte of 0 means a plain number. Other values pick image 38 + byte, and
                        // 6 draws no icon. Each item is placed left of the previous one, starting
                        // 14 px inside the right edge.
                        timeLimit = getUnsignedByte(mapTable[0], 132 + objLayer[score + 1] + 1);
                        if (timeLimit == 0) {
                            bonusValue = drawTimeText(descriptionSeen[4 + objLayer[score + 1]], bonusValue, timeLeft, 19);
                        } else {
                            if (timeLimit != 6) {
                                bonusValue -= getImageWidth(0 + (39 + timeLimit - 1));
                                drawImage(bonusValue, timeLeft + 11 + 5, 0 + (39 + timeLimit - 1));
                            }
                            // A count of zero or less shows image 164 instead of digits.
                            if (descriptionSeen[4 + objLayer[score + 1]] > 0) {
                                bonusValue = drawTimeText(descriptionSeen[4 + objLayer[score + 1]], bonusValue, timeLeft, 11);
                            } else {
                                bonusValue -= 16;
                                drawImage(bonusValue, timeLeft, 164);
                            }
                        }
                        drawImage(bonusValue - getImageWidth(52) - 1, timeLeft + 3, 52);
                    }
                }
                score++;
            }
            level++;
        }
        if (cursorY == 7) {
            level = 1;
            // Numbers 1, 2, 3 and so on are drawn every 50 px leftward, starting 50 px inside the
            // right edge of box 0. With origin 0, sparkY[0] 0 and width 175 they land at 125, 75 and
            // 25.
            score = -fadeLevel - scrollX + sparkY[0] + sparkSpeedY[0] - 50;
            while (score > sparkY[0]) {
                drawTimeText(level++, score, fadeStep + scrollY + sparkSpeedX[0] + sparkLife[0] + 1, 24);
                score -= 50;
            }
        }
        setTextColor(3);
        // A one-pixel frame goes around the whole canvas. It is drawn last so nothing in this
        // method covers it.
        drawRectOutline(0, 0, stageX - 1, stageY - 1);
    }

	private static final void drawWorld() {
		int pad1 = 0, pad2 = 0;
		// Screen position is world position plus origin, and the velocity terms add the shake.
		flashTimer = -fadeLevel - scrollX;
		flashColor = fadeStep + scrollY;

		setTextColorMode(3);
		for(int slot = 0; slot < 15; slot = slot + 1) {
			if (popY[slot] > 0) {
				itemIndex = getUnsignedByte(shapeTable[popX[slot]], popY[slot]);
				// getUnsignedByte yields an unsigned 0..255 value, and this folds it back to signed, e.g.
				// 200 becomes -56. Negative entries mean no frame is drawn, and 99 marks a rising
				// number effect.
				if (itemIndex > 127) 
					itemIndex = itemIndex - 256;
				if (popX[slot] == 8) {
					popupTimer  = popColor[slot] * 2 / 30;
					pad2 = 0;
					while (pad2 < maxInt(1, popSpeed[slot])) {
						level = 0;
						while (level < maxInt(1, popupTimer)) {
							// The popColor terms cancel, so tile i is drawn at flashTimer + popValue +
							// i*30 - 1. The width is counted in 30 px tiles, e.g. popColor 45
							// gives 45*2/30 = 3 tiles.
							drawImage(flashTimer + popValue[slot] - popColor[slot] + level * 30 + popColor[slot] - 1, flashColor + popTimer[slot] - pad2 * 30, 300 + itemIndex);
							level = level + 1;
						}
						pad2 = pad2 + 1;
					}
				} else if (popX[slot] == 10) {
					// Drawn in screen coordinates. It slides left 1 px per frame while the timer
					// is above 3, then parks at -36.
					popupTimer = popValue[slot] + 66;
					popupIndex = popTimer[slot];
					setTextColor(3);
					if (popY[slot] >= 2) {
						drawHLine(popupTimer, stageX, popupIndex + 3);
						drawHLine(popupTimer, stageX, popupIndex + 6);
						fillRectCorners(popupTimer, popupIndex + 8, stageX, popupIndex + 9);
						drawImage(popValue[slot], popupIndex, 75);
					} else {
						drawHLine(0, stageX, popupIndex + 8);
					}
					if (popY[slot] > 3)
						popValue[slot] = popValue[slot] - 1;
					else
						popValue[slot] = -36;
				} else if (popX[slot] == 11) {
					drawImage(flashTimer + popValue[slot], flashColor + popTimer[slot], 77);
					popTimer[slot] = popTimer[slot] - 1;
				} else if (popX[slot] == 5) {
					// Sits above the linked actor's head. Subtracting the signed table value makes
					// it bob.
					popupIndex = flashColor + objDestY[popSpeed[slot]] - objState[popSpeed[slot]] * 2 - 10 - 8 - itemIndex;
					popupTimer = drawTimeText(popColor[slot], flashTimer + objDestX[popSpeed[slot]], popupIndex, 10);
					setTextColor(0);
					fillRectCorners(popupTimer - 5, popupIndex + 2, popupTimer, popupIndex + 4);
					setTextColor(3);
					drawHLine(popupTimer - 4, popupTimer - 1, popupIndex + 3);
				} else if (popX[slot] == 9) {
					if (objX[popSpeed[slot]] != 7) {
						popValue[slot] = objDestX[popSpeed[slot]];
						popTimer[slot] = objDestY[popSpeed[slot]] - 15 - 60;
						if (popY[slot] >= 4)
							popupTimer = popY[slot] - 1;
						else 
							popupTimer = popY[slot] + 2;
						drawTimeText(itemIndex-100, flashTimer + popValue[slot] + 11, flashColor + popTimer[slot], popupTimer);
						setTextColorMode(3);
					}
				} else if (popX[slot] == 6 || popX[slot] == 7) {
					pad2 = 0;
					while (pad2 < 3) {
						// scoreSteps holds 6 ints per frame, three (x,y) pairs, starting with
						// timer 5 at row 0. A (0,0) pair hides that piece.
						popupTimer = scoreSteps[(5 - popY[slot]) * 6 + pad2 * 2];
						popupIndex = scoreSteps[(5 - popY[slot]) * 6 + pad2 * 2 + 1];
						popupTimer = popupTimer * 1;
						popupIndex = popupIndex * 1;
						if (popupTimer != 0 || popupIndex != 0) {
							drawImage(flashTimer + popValue[slot] + popupTimer,  flashColor + popTimer[slot] + popupIndex, 0 + (68 + pad2));
						}
						pad2 = pad2 + 1;
					}
				} else {
					if (itemIndex == 99) {
						popTimer[slot] = popTimer[slot] - (popY[slot] + 1);
						if (popColor[slot] > 0) {
							popupTimer = flashTimer + popValue[slot] + (popY[slot] == 5 ? 23 : 11);
							popupIndex = flashColor + popTimer[slot] + popY[slot] * 3;
							drawTimeText(popColor[slot], popupTimer, popupIndex, popY[slot]);
							drawImage(popupTimer - 3, popupIndex, 74);
							setTextColorMode(3);
						}
					} else if (itemIndex >= 0 && (objWidth[popSpeed[slot]] != -1 || (popX[slot] != 14 && popX[slot] != 12))) {
						drawImageMirrored(flashTimer + popValue[slot], flashColor + popTimer[slot], 300 + itemIndex, popColor[slot]);
					}
				}
				// Each frame uses up one tick, and a slot at 0 is idle.
				popY[slot] = popY[slot] - 1;
			}
		}
		
		// Slots are drawn in reverse, so unit 0 is painted last and lands over the others.
		for(int slot = gridTop - 1; slot >= 0; slot = slot - 1) {
			if (objX[slot] != 7) {
				if (slot == 0) {
					if (itemStates[13] > 0)
						itemStates[13] = itemStates[13] - 1;
					// While the counter runs down, every frame where it is 1 mod 3 is skipped,
					// which makes the unit flicker. At 0 it is always drawn.
					if (itemStates[13] % 3 == 1)
						continue;
					setTextColorMode(3);
					bonusTimer = flashTimer + objDestX[slot];
					bonusValue = flashColor + objDestY[slot];
					timeLeft = 0;
					// Adding plus or minus 1 to the facing swaps the mirror flag for frames 2 and
					// 3 of action 15. Facing 0 draws as 1, and facing 1 draws as 0.
					if (objX[slot] == 1 && objTimer[slot] == 15 && objFlags[slot] >= 2 && objFlags[slot] <= 3)
						timeLeft = objTarget[slot] == 0 ? 1 : -1;
					int destX = 0, destY = 0, frame = 0, flip = 0;
					// On even timer values up to 4 only the bare body frame is shown. Other units
					// skip drawing entirely under the same condition.
					if (objTimer[slot] == 41 && objFlags[slot] <= 4 && objFlags[slot] % 2 == 0) {
						destX = bonusTimer;
						destY = bonusValue;
						frame = 341 + objValue[slot];
						flip = objTarget[slot] + timeLeft;
						drawImageMirrored(destX, destY, frame, flip);
					} else if (objX[slot] == 0 || objX[slot] == 1) {
						itemIndex = pathLength[objValue[slot]];
						popupTimer = pathFlags[objValue[slot]];
						// -127 in these tables marks a frame with no attachment point.
						if (itemIndex != -127 && popupTimer != -127) {
							if (objTarget[slot] == 1) {
								// Mirrors the offset about the body, e.g. 5 becomes -4.
								itemIndex = -itemIndex + 1;
							}
							drawImageMirrored(bonusTimer + itemIndex, bonusValue + popupTimer, 0 + (44 + stageIndex % 4), objTarget[slot]);
						}
						
						itemIndex = pathX[objValue[slot]];
						popupTimer = pathY[objValue[slot]];
						if (itemIndex != -127 && popupTimer != -127) {
							if (objTarget[slot] == 1) {
								itemIndex = -itemIndex + 1;
							}
							if (objX[slot] == 1) {
								drawImage(bonusTimer + itemIndex, bonusValue + popupTimer, 0 + (8 + stageIndex % 2));
							}
							
							drawImageMirrored(bonusTimer, bonusValue, 341 + objValue[slot], objTarget[slot] + timeLeft);
							
							destX = bonusTimer + itemIndex;
							destY = bonusValue + popupTimer;
							frame = 204 + itemStates[5];
							flip = objTarget[slot];
						} else {
							destX = bonusTimer;
							destY = bonusValue;
							frame = 341 + objValue[slot];
							flip = objTarget[slot] + timeLeft;
						}
						drawImageMirrored(destX, destY, frame, flip);
					}
					/* Dibuja efectos con el personaje */
					itemIndex = lookupValue(slot, 1, 0);
					if ((itemIndex & 32) == 32) {
						popupTimer  = lookupValue(slot, 3, 1);
						if (popupTimer != 12 && popupTimer != 14 || objWidth[slot] != -1) {
							popupIndex  = getUnsignedByte(shapeTable[popupTimer], objFlags[slot]);
							if (popupIndex > 127 ) { popupIndex = popupIndex - 256; }
							if (popupIndex >= 0)
								drawImageMirrored(bonusTimer, bonusValue, 300 + popupIndex, objTarget[slot] + timeLeft);

							if (objValue[slot] == 66) {
								popupIndex = 0;
								popupTimer = objTarget[slot] == 0 ? 1 : -1;
								int rowY = bonusValue - 69;
								int stepH = 1;
								/* Repite la imagen hacia arriba hasta salir de la pantalla */
								while (true) {
									level = rowY - stepH;
									if (level <= 0) {
										break;
									}
									drawImageMirrored(bonusTimer + (16 + 12 * popupIndex) * popupTimer, level, 322, objTarget[slot]);
									popupIndex = popupIndex + 1;
									rowY = level;
									stepH = 27;
								}
							}

						}
					}
					
					if (objTimer[0] == 25 && objFlags[0] <= 2 && itemStates[15] == 1) {
						drawImage(bonusTimer, bonusValue - (objState[0] << 1) - 3, 76);
					}
					
				} else if (objX[slot] == 4) {
					setTextColor(3);
					itemIndex = flashTimer + objDestX[slot] - objType[slot];

					if (objTimer[slot] == 27 && objFlags[slot] == 1) {
						drawVLine(itemIndex - 2, flashColor + objDestY[slot] - 32, flashColor + objDestY[slot] - 10);
					}
					
					fillRectCorners(itemIndex, flashColor + objDestY[slot] - (objState[slot] << 1), flashTimer + objDestX[slot] + objType[slot] - 1, flashColor + objDestY[slot] - 1);
					/* Calcula el número de celdas de 30 en anchura y altura */
					timeLeft = (objType[slot] << 1) / 30;
					popupTimer = (objState[slot] << 1) / 30;
					popupIndex = timeLeft * popupTimer * (cursorY == 9 ? 60 : 25);
					
					// Worked example: a 60x90 block is 2x3 cells, so its full value is 2*3*25 =
					// 150. A value of 75 gives 50 percent, then 50*4/100 = 2, so the stage is 4 -
					// 2 = 2.
					bonusValue = objY[slot] * 100 / (popupIndex);
					bonusValue = bonusValue * 4 / 100;
					bonusValue = 4 - bonusValue;
					
					pad2 = 0;
					while (pad2 < popupTimer) {
						// Rows fill from the bottom. With stage 2, row 0 uses frame 309, row 1
						// uses frame 308 and row 2 is left empty. The stage is capped at 3 so only
						// frames 308 to 310 are used.
						popupIndex = bonusValue - pad2;
						if (popupIndex > 0) {
							if (popupIndex > 3) popupIndex = 3;
							level = 0;
							while (level < timeLeft) {
								drawImage(itemIndex + 15 + 30 * level, flashColor + objDestY[slot] - pad2 * 30 - 2, 300 + (8 + popupIndex - 1));
								level = level + 1;
							}
						}
						pad2 = pad2 + 1;
					}

					if (cursorY == 9) {
						// End caps are drawn only where the neighbouring slot is not another
						// block. The slot bounds keep slot + 1 and slot - 1 inside the arrays.
						if (slot < 10 && objX[slot + 1] != 4) {
							drawImage(itemIndex + objType[slot] + 15, flashColor + objDestY[slot], 327);
						}
						if (slot > 1 && objX[slot - 1] != 4) {
							drawImage(itemIndex - objType[slot] + 15 - 1, flashColor + objDestY[slot], 328);
						}
					}
				} else if (objX[slot] == 6) {
					popupTimer = 1;
					if (objY[slot] == 1) {
						itemIndex = 67;
					} else if (objY[slot] == 3) {
						itemIndex = 4;
					}
					if (objTimer[slot] == 27 && objFlags[slot] > 0) {
						drawImage(flashTimer + objDestX[slot], flashColor + objDestY[slot], 300 + (20 - objFlags[slot]));
					} else if (objY[slot] == 2) {
						drawImage(flashTimer + objDestX[slot], flashColor + objDestY[slot], 204 + layer.third);
					} else {
						drawImage(flashTimer + objDestX[slot], flashColor + objDestY[slot], 0 + (itemIndex + stageIndex % popupTimer));
					}
				} else if (objX[slot] == 5) {
					if (objLife[slot] < 4 && objLife[slot] >= 0) {
						itemIndex = 26 - objLife[slot];
						// Health 0 to 3 maps to frames 326, 325, 325 and 323. The value 24 is
						// redirected to 25.
						if (itemIndex  == 24) itemIndex = 25; 
						drawImage(flashTimer + objDestX[slot], flashColor + objDestY[slot], 300 + itemIndex);
					} else {
						if ((cursorY == 9 && objDestY[slot] > -spawnDelay - 200 && objDestY[slot] < objDestY[1] - 30 && objTimer[slot] != 27) || (cursorY >= 1 && cursorY <= 3 && objDestY[slot] > -spawnDelay - 200 && objDestY[slot] < objDestY[0])) {
							level = 0;
							while (level < 3) {
								bonusTimer = (cursorY == 9 ? flashColor + objDestY[1] - 50 : hintIndex) + 10 * level;
								// One of the three markers is tinted, and the tinted one steps
								// down each frame.
								if (stageIndex % 3 == level) {
									drawImageSet(flashTimer + objDestX[slot], bonusTimer, 71, 1877, 71);
								} else {
									drawImage(flashTimer + objDestX[slot], bonusTimer, 71);
								}
								level = level + 1;
							}
						}
						drawImage(flashTimer + objDestX[slot], flashColor + objDestY[slot], 72);
						drawImage(flashTimer + objDestX[slot], flashColor + objDestY[slot], 0 + (2 + stageIndex % 2));
					}
				} else if (objX[slot] == 2) {
					drawImage(objDestX[slot], objDestY[slot], 329 + stageIndex % 2);
				} else if (objX[slot] == 3) {
					drawEntity(slot);
				} else {
					if (objTimer[slot] != 41 || objFlags[slot] > 4 || objFlags[slot] % 2 != 0) {
							if (slot != 0 && objY[slot] > 0) {
							setTextColor(3);
							/* Barras de energía */
							itemIndex = flashTimer + objDestX[slot] - objType[slot];
							// Centres the 45 px bar over the unit, e.g. half width 30 moves it (60
							// - 45)/2 = 7 px right of the left edge.
							itemIndex = itemIndex + (objType[slot] * 2 - 45) / 2;
							popupTimer = flashColor + objDestY[slot] - objState[slot] * 2 - 10;
							// This is the bar's full value. For level 10 it is 5 times bits 8 to
							// 11 of objOwner plus 100, e.g. 2 gives 110. Otherwise it is 50 times the
							// top health nibble plus 50, e.g. 3 gives 200. A value of 0 hides the
							// bar.
							popupIndex = ((cursorFrame == 4 || cursorY == 12) ? 0 : (cursorY == 10 ? 100 * (5 * ((objOwner[slot] >> 8) & 0xF)) / 100 + 100 : 50 * ((objLife[slot] >> 12) & 0xF) + 50));
							if (cursorY == 8)
								popupIndex = popupIndex * 10;
							if (popupIndex > 0) {
								setTextColor(3);
								fillRectCorners(itemIndex, popupTimer, itemIndex + 45, popupTimer + 3);
								setTextColor(46);
								fillRectCorners(itemIndex + 1, popupTimer + 1, itemIndex + 1 + minInt(43, objY[slot] / maxInt(1, popupIndex / 45)), popupTimer + 3 - 1);
							}
						}
						if (objX[slot] == 0) {
							drawImageMirrored(flashTimer + objDestX[slot], flashColor + objDestY[slot], 341 + objValue[slot], objTarget[slot]);  
						}
						if (objX[slot] == 0 || objX[slot] == 1) {
							if (cursorY == 10) {
								setColorsAligned(3, 0, 1);
								drawText(flashTimer + objDestX[slot], flashColor + objDestY[slot] - 82, particles[slot - 1].name);
							}
							
							itemIndex = pathX[objValue[slot]];
							popupTimer = pathY[objValue[slot]];
							if (itemIndex != -127 && popupTimer != -127){
								if (objTarget[slot] == 1) {
									itemIndex = -itemIndex;
								}
								if (objX[slot] == 0) {
									if (cursorY == 12) {
										popupIndex = 18;
									} else if (cursorFrame == 4) {
										popupIndex =  slot >= 1 && slot <= 2 ? 25 : 36; 
									} else {
										if (cursorY == 10)
											popupIndex = particles[slot - 1].type;
										else if (cursorFrame == 7)
											popupIndex = 35;
										else {
											popupIndex = ((objLife[slot] >> 12) & 0xF);
											// A nibble of 0 is shown as 1, so frames run 32 to 46.
											popupIndex = popupIndex == 0 ? 1 : popupIndex;
											popupIndex = popupIndex + 31;
										}
									}
									
									if (layer.second == slot)
										popupIndex = layer.third;
									
									drawImageMirrored(flashTimer + objDestX[slot] + itemIndex, flashColor + objDestY[slot] + popupTimer, 204 + popupIndex, objTarget[slot]);
								}
							}
						}
					}
				}

				if (cursorY == 10) {
					if (stageTotal == slot && objX[slot] != 7)
						drawImageSet(flashTimer + objDestX[slot], flashColor + objDestY[slot] - (objState[slot] << 1) - 30 - trigValue(stageIndex * 10) / 10, 71, 1877, 71);
					drawTimeText(particles[slot].score, flashTimer + objDestX[slot] + (objType[slot] * 2 - 45) / 2 - 24, flashColor + objDestY[slot] - objState[slot] * 2 - 16, 10);
				}
					
			}
		}
		if (objX[0] == 1 && objTimer[0] == 9 && (objFlags[0] >= 1 & objFlags[0] <= 3)) {
			itemIndex = flashTimer + objDestX[0] + 38;
			popupTimer = flashColor + objDestY[0] - 17;
			popupIndex = stageX;
			bonusTimer = popupTimer + 12;
			if (objTarget[0] == 0) {
				itemIndex = itemIndex - 76;
				popupIndex = 0;
			}
			setTextColor(0);
			setTextColor(3);
			fillRectCorners(itemIndex, popupTimer - 2, popupIndex, popupTimer - 1);
			fillRectCorners(itemIndex, bonusTimer, popupIndex, bonusTimer + 1);
		}

		effectY[4] = 0;
		for (int slot = gridTop - 1; slot >= 0; slot = slot - 1) {
			if (objX[slot] != 7 && objX[slot] != 5) {
				if (objDelay[slot] > 0) {
					popupTimer = randomInRange(14, 16);
					popupIndex = randomInRange(0, 2);
					bonusTimer = randomInRange(-5, 6);
					bonusValue = randomInRange(-3, 12);
					drawImage(flashTimer + objDir[slot] + bonusTimer, flashColor + objAnim[slot] + bonusValue, 300 + popupTimer);
					objDelay[slot] = objDelay[slot] - 1;
				} 
				if (objX[slot] == 3) {
					gridLeft = slot;
					drawActorMarker();
					drawActorInfo();
					if (objLife[slot] > 0) {
						objLife[slot] += 2;
					}
				}
			}
		}
		
		if (cursorY == 12) {
			drawPanel();
			if (descriptionSeen[53] > 0) {
				gridLeft = 1;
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
		if(scrollX > 0) {
			fillRectCorners(0, 0, scrollX, stageY);
		} else if (scrollX < 0) {
			fillRectCorners(stageX - 1 + scrollX, 0, stageX - 1, stageY);
		}
		score = 0;
		while (score < dragY) {
			if (trailLife[score] == 1 || trailLife[score] > 100) {
				popupTimer = 0;
				itemIndex = 0;
				// Values above 100 pin the timer at 9, holding that frame.
				if (trailLife[score] > 100) {
					trailType[score] = 9;
				}
				bonusTimer = trailType[score] % 10;
				// Over the 10 step cycle the frame offset runs 0,0,1,2,3,2,1,0,0,0. Step 9 also
				// drops the image 1 px.
				if (bonusTimer >= 2 && bonusTimer <= 4) {
					itemIndex = bonusTimer - 1;
				} else if (bonusTimer >= 5 && bonusTimer <= 6) {
					itemIndex = 6 - bonusTimer + 1;
				}
				if (bonusTimer == 9) popupTimer  = 1;
				if (trailType[score] >= 5 && trailType[score] <= 14) {
					if (48 + itemIndex < 51)
						drawImageSet(flashTimer + trailX[score], flashColor + trailY[score], 0 + (48 + itemIndex), 2120, 0 + (48 + itemIndex));
					else
						drawImageSet(flashTimer + trailX[score], flashColor + trailY[score], 0 + (48 + itemIndex), 2199, 0 + (48 + itemIndex));
				} else {
					drawImage(flashTimer + trailX[score], flashColor + trailY[score] + popupTimer, 0 + (48 + itemIndex));
				}
				trailType[score] = trailType[score] + 1;
				if (trailType[score] >= 20) {
					trailType[score] = 0;
				}
			} else {
				// Timers 20 and 21 draw frames 65 and 66 both unmirrored and mirrored, and 22
				// resets the timer to 0.
				if (trailType[score] >= 20) {
					popupTimer = 0;
					if (trailType[score] <= 21) 
						popupTimer = 65 + trailType[score] - 20;
					if (popupTimer != 0) {
						level = 0;
						while (level < 2) {
							drawImageMirrored(flashTimer + trailX[score], flashColor + trailY[score], 0 + popupTimer, level);
							level = level + 1;
						}
						trailType[score] = trailType[score] + 1;
					} else {
						trailType[score] = 0;
					}
				}
			}
			score = score + 1;
		}
		
		if (cursorFrame != 0 && cursorY != 12) {
			drawPanel();
			drawLabels();
		}
		
		if (cursorY == 8 || (cursorY == 12 && descriptionSeen[58] == 3 && descriptionSeen[66] == 10)) {
			drawIconRow();
		}
		
		setTextColor(3);
		drawRectOutline(0, 0, stageX - 1, stageY);
		
		if (cursorY == 4) {
			score = 0;
			while (score < 2) {
				drawImageMirrored(stageX - 10 - (stageX - 20) * (score), fadeStep + objDestY[1] - 25, 108, score);
				score = score + 1; 
			}
			setTextColor(3);
			fillRectCorners(0, stageWidth - stageState, stageX, stageWidth);
			bonus = (stageX - 48 - 110) / 2;
			highScore = stageWidth - stageState / 3 * 2;
			score = 0;
			while (score < 12) {
				unlockStates[18] = score;
				checkReady2();
				setTextColor((itemStates[4] >> score & 1) == 1 ? (descriptionSeen[20] == 1 ? 0 : 109) : 2);
				if (score >= 10)
					setTextColor(30);
				fillRectCorners(bonus, highScore, bonus + 3, highScore + 3);
				if (score < 11)
					drawPixel(bonus + 9, highScore + 1, 2);
				if (score == descriptionSeen[51]) {
					setTextColor(137);
					drawRectOutline(bonus - 3, highScore - 3, bonus + 6, highScore + 6);
				}
				bonus = bonus + 15;
				score = score + 1;
			}
		}
		
		if (cursorY == 10 && particles[0].timer > 0)
			drawTimeText(particles[0].timer / 2, hintTimer + 34, hintIndex, 5);
		
	}

	private static final void updateCamera() {
		if (scrollX != 0) {
			// The shake reverses and shrinks each frame. Java division truncates toward zero, so 9
			// becomes -3, 1, 0 here, and scrollY goes 9, -6, 4, -2, 1, 0.
			scrollX = -(scrollX) * 1 / 3;
		}
		if (scrollY != 0) {
			scrollY = -(scrollY) * 2 / 3;
		}
		
		// Holds the previous anchor so scrollSpeed ends up as this frame's horizontal scroll.
		scrollSpeed = fadeLevel;
		
		/* Elige el punto a seguir según el modo de cámara */
		switch (descriptionSeen[60]) {
		case 0:
			// Facing 0 puts the unit at 2/3 of the width, otherwise 1/3, e.g. 160 or 80 on a 240
			// px screen.
			itemIndex = (objTarget[0] == 0 ? stageX * 2 : stageX) / 3;
			popupTimer = stageY * 2 / 3;
			popupIndex = 0;
			break;
		case 1:
			itemIndex = (objTarget[0] == 0 ? stageX * 2 : stageX) / 3;
			popupTimer = stageY / 3;
			popupIndex = 0;
			break;
		case 2:
			itemIndex = stageX >> 1;
			popupTimer = stageY >> 1;
			popupIndex = 0;
			break;
		case 4:
			itemIndex = descriptionSeen[62];
			popupTimer = descriptionSeen[63];
			popupIndex = descriptionSeen[61];
			break;
		default:
			break;
		}
		// Mode 3 leaves the horizontal camera alone. The vertical limits below still apply.
		if (descriptionSeen[60] != 3) {
			unlockStates[0] = objDestX[popupIndex] - itemIndex;
			// Screen y is fadeStep + objDestY, so fadeStep is negated relative to x.
			unlockStates[1] = -(objDestY[popupIndex] - popupTimer);
			if (fadeLevel != unlockStates[0]) {
				// Eases toward the target by cutting the remaining gap to a third each frame, e.g.
				// target 90 from 0 gives 60, 80, 87, 89, 90. Integer division makes a gap under 3
				// snap straight to the target.
				fadeLevel = unlockStates[0] - (unlockStates[0] - fadeLevel) / 3;
			}
			if (fadeStep != unlockStates[1]) {
				fadeStep = unlockStates[1] - (unlockStates[1] - fadeStep) / 3;
			}
			// A stage narrower than the screen is centred with a negative anchor, e.g. 240 vs 200
			// gives -20. Otherwise x stays within 0..gridHeight - stageX.
			if (gridHeight < stageX) {
				fadeLevel = -(stageX - gridHeight) / 2;
			} else if (fadeLevel > gridHeight - stageX) {
				fadeLevel = gridHeight - stageX;
			} else if (fadeLevel < 0) {
				fadeLevel = 0;
			}
		}
		// When the vertical range is shorter than the screen it is centred. Otherwise fadeStep
		// stays between descriptionSeen[24] + stageY and spawnDelay.
		if (spawnDelay - descriptionSeen[24] < stageY) {
			fadeStep = gridWidth + (stageY - (spawnDelay - descriptionSeen[24])) / 2;
		} else if (fadeStep - stageY < descriptionSeen[24]) {
			fadeStep = descriptionSeen[24] + stageY;
		} else if (fadeStep > spawnDelay) {
			fadeStep = spawnDelay;
		}
		/* Desplaza los valores de fondo y los reinicia al salir por la izquierda */
		score = 0;
		while (score < 4) {
			// The four layers move 1, 2, 3 and 1 px per frame and wrap to gridHeight past -70.
			itemStates[22 + score] -= score % 3 + 1;
			if (itemStates[22 + score] < -70)
				itemStates[22 + score] = gridHeight;
			score = score + 1;
		}
		scrollSpeed = fadeLevel - scrollSpeed;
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

    private final void updateGame() {
        int start = 0;
        // descriptionSeen[83] is cleared on every call, even when the mode check below returns, so a set
        // flag acts for one frame only.
        if (cursorY != 4 && descriptionSeen[83] == 1 && (itemStates[12] == 1 || shakeAmount == 13 || descriptionSeen[48] == 100 && shakeAmount == 11)) {
            updateLevelSelect();
        }
        descriptionSeen[83] = 0;
        // Only modes 100, 101 and 102 get past this point.
        if (!(maxCombo == 101 || maxCombo == 102)) {
            if (maxCombo != 100) {
                return;
            }
        }
        if (descriptionSeen[69] > 0) {
            descriptionSeen[69]--;
        }
        gridLeft = 0;
        switch (cursorY) {
            case 1:
            case 2:
                if (randomInRange(0, 100) < 8) {
                    // Spawn x is kept within 30 of the player and at least 15 from either stage
                    // edge. With objDestX[0] = 20 and gridHeight 300, the range is 15 to 50.
                    setUnitSlot(-1, 5, randomInRange(maxInt(15, objDestX[0] - 30), minInt(objDestX[0] + 30, gridHeight - 15)), -spawnDelay - 225);
                }
                if (cursorY == 2) {
                    // In level type 2 the camera terms cancel. The scroll is nonzero only once
                    // objDestY[0] is at or below -descriptionSeen[24] - 144, and then it is zero or
                    // negative. Level type 1 uses the opposite test, so its scroll is zero or
                    // positive and is halved. For example, descriptionSeen[24] = 0 and objDestY[0] = -100
                    // give 44 >> 1 = 22.
                    popupTimer = (fadeStep + objDestY[0] <= (fadeStep - descriptionSeen[24]) + -144 ? objDestY[0] + descriptionSeen[24] + 144 : 0);
                    itemCount += absInt(popupTimer);
                } else {
                    popupTimer = ((fadeStep + objDestY[0] >= (fadeStep - descriptionSeen[24]) + -144 ? objDestY[0] + descriptionSeen[24] + 144 : 0) >> 1);
                    itemCount += popupTimer;
                }
                score = 0;
                while (score < gridTop) {
                    objDestY[score] -= popupTimer;
                    score++;
                }
                dropY += absInt(popupTimer);
                // One point is awarded per 60 / cursorY units scrolled: 60 for type 1 and 30 for
                // type 2. The remainder carries over, so with type 2 a distance of 75 gives 2
                // points and leaves 15.
                if (dropY > 60 / cursorY) {
                    dropX += dropY / (60 / cursorY);
                    dropY %= 60 / cursorY;
                }
                // This wrap only handles growth past 300.
                itemStates[30] += popupTimer;
                if (itemStates[30] > 300) {
                    itemStates[30] -= 300;
                }
                // Once more than 288 units have scrolled, the live objects from descriptionSeen[33] up
                // to descriptionSeen[34] are compacted into slots from 2 upward; slots 0 and 1 are left
                // alone. Because each destination is at or below its source, a copy never
                // overwrites an object that has not moved yet.
                if (itemCount > 288) {
                    // shift the remaining objects to the front and build the next part of the stage
                    descriptionSeen[32] = cursorY == 2 ? -288 : 288;
                    cellSize = 2;
                    score = descriptionSeen[33];
                    while (score < descriptionSeen[34]) {
                        sparkX[cellSize] = sparkX[score];
                        sparkY[cellSize] = sparkY[score];
                        // This frame's scroll is applied to sparkSpeedX during the copy, because the
                        // break below skips the usual shift loop.
                        sparkSpeedX[cellSize] = sparkSpeedX[score] - popupTimer;
                        sparkSpeedY[cellSize] = sparkSpeedY[score];
                        sparkLife[cellSize] = sparkLife[score];
                        sparkFrame[cellSize] = sparkFrame[score];
                        sparkType[cellSize] = sparkType[score];
                        sparkColor[cellSize] = sparkColor[score];
                        lives = 0;
                        while (lives < gridTop) {
                            // Units standing on a moved object are re-pointed to its new slot.
                            // Re-pointed values are always below the source index still being
                            // scanned, so no unit is moved twice.
                            if (objWidth[lives] == score) {
                                objWidth[lives] = cellSize;
                            }
                            lives++;
                        }
                        cellSize++;
                        score++;
                    }
                    descriptionSeen[33] = cellSize;
                    buildStage(randomInRange(16, 24));
                    break;
                }
                score = 2;
                while (score < cellSize) {
                    sparkSpeedX[score] -= popupTimer;
                    score++;
                }
                score = 0;
                while (score < dragY) {
                    trailY[score] -= popupTimer;
                    score++;
                }
                break;
            case 4:
                if (matchCount != 0) {
                    popupTimer = 2;
                    // Case 4 eases the boxes toward a target. The first step moves a sixth of the
                    // full box spacing and later steps move half of what remains. With a spacing
                    // of 96 and matchCount 96, the moves are 16, 40, 20, 10, 5 and 2. This leaves
                    // 3, which is within 96 / 32, so the slide stops.
                    if (absInt(matchCount) == sparkY[1] - sparkY[0]) {
                        popupTimer = 6;
                    }
                    itemIndex = matchCount;
                    // Integer division truncates toward zero, so a negative slide keeps its sign
                    // and eases the same way.
                    matchCount /= popupTimer;
                    if (objX[0] != 7) {
                        objDestX[0] += matchCount;
                    }
                    score = 0;
                    while (score < cellSize) {
                        sparkY[score] += matchCount;
                        objDestX[1 + score] += matchCount;
                        score++;
                    }
                    matchCount = itemIndex - matchCount;
                    if (absInt(matchCount) <= (sparkY[1] - sparkY[0]) / 32) {
                        score = 0;
                        while (score < cellSize) {
                            // On finishing, each box snaps to the target kept three slots further
                            // on. Units 1 onward are placed two thirds of sparkSpeedY to the right of
                            // their box.
                            sparkY[score] = sparkY[3 + score];
                            objDestX[1 + score] = sparkY[score] + (((sparkSpeedY[score] * 2) / 3));
                            // The attribute index wraps within 0..11. With descriptionSeen[51] = 0, box
                            // 0 gets 11. Any index whose bit is clear in itemStates[4] becomes 12,
                            // which lies outside that range.
                            objLayer[1 + score] = (((descriptionSeen[51] + 12) - 1) + score) % 12;
                            if (((itemStates[4] >> objLayer[1 + score]) & 1) == 0) {
                                objLayer[1 + score] = 12;
                            }
                            score++;
                        }
                        objX[0] = 7;
                        matchCount = 0;
                        break;
                    }
                }
                break;
            case 5:
                // Scroll speed gains 1 per 32 points, capped at 10 once the score reaches 320. It
                // also gains however far the player is right of hintTimer, which pulls a player
                // running ahead back toward the centre.
                popupTimer = absInt(trigValue(dropX >> 1)) / 9;
                popupTimer += minInt(10, dropX >> 5);
                if (objDestX[0] >= hintTimer) {
                    popupTimer += objDestX[0] - hintTimer;
                }
                itemStates[30] += absInt(popupTimer) >> 2;
                if (itemStates[30] > itemStates[31]) {
                    itemStates[30] -= itemStates[31];
                }
                dropY += absInt(popupTimer);
                // Only one point is awarded per frame, and anything above 30 carries into the next
                // frame.
                if (dropY > 30) {
                    dropY -= 30;
                    dropX++;
                }
                // Past the stage width, objects are compacted to slot 0 and item slots to index 0,
                // with the same remapping of standing units as in the vertical case.
                if (itemCount > gridHeight) {
                    descriptionSeen[32] = gridHeight;
                    cellSize = 0;
                    score = descriptionSeen[33];
                    while (score < descriptionSeen[34]) {
                        sparkX[cellSize] = sparkX[score];
                        sparkY[cellSize] = sparkY[score];
                        sparkSpeedX[cellSize] = sparkSpeedX[score];
                        sparkSpeedY[cellSize] = sparkSpeedY[score];
                        sparkLife[cellSize] = sparkLife[score];
                        sparkFrame[cellSize] = sparkFrame[score];
                        sparkType[cellSize] = sparkType[score];
                        sparkColor[cellSize] = sparkColor[score];
                        lives = 0;
                        while (lives < gridTop) {
                            if (objWidth[lives] == score) {
                                objWidth[lives] = cellSize;
                            }
                            lives++;
                        }
                        cellSize++;
                        score++;
                    }
                    descriptionSeen[33] = cellSize;
                    dragY = 0;
                    score = descriptionSeen[80];
                    while (score < descriptionSeen[81]) {
                        trailX[dragY] = trailX[score];
                        trailY[dragY] = trailY[score];
                        trailLife[dragY] = trailLife[score];
                        trailType[dragY] = trailType[score];
                        dragY++;
                        score++;
                    }
                    descriptionSeen[80] = dragY;
                    buildStage(randomInRange(28, 51));
                }
                score = 0;
                while (score < cellSize) {
                    sparkY[score] -= popupTimer;
                    score++;
                }
                score = 0;
                while (score < dragY) {
                    trailX[score] -= popupTimer;
                    score++;
                }
                itemCount += popupTimer;
                objDestX[0] -= popupTimer;
                // objSpeedX[0] shifts with objDestX[0] so that comparisons against the previous position
                // do not count the scroll as player movement.
                objSpeedX[0] -= popupTimer;
                if (objDestX[0] < 27) {
                    objDestX[0] = 27;
                }
                score = 1;
                while (score < gridTop) {
                    objDestX[score] -= popupTimer;
                    score++;
                }
                score = 0;
                while (score < 15) {
                    popValue[score] -= popupTimer;
                    score++;
                }
                break;
            case 8:
            case 12:
                // The view recentres on the player every frame. Every unit and cell shifts by
                // hintTimer - objDestX[0], so objDestX[0] ends at hintTimer.
                popupTimer = hintTimer - objDestX[0];
                itemStates[30] += popupTimer;
                // The background offset wraps both ways. With stageX 240, an offset of 230
                // shifted by 20 becomes 10.
                if (itemStates[30] > stageX) {
                    itemStates[30] -= stageX;
                } else if (itemStates[30] < 0) {
                    itemStates[30] += stageX;
                }
                score = 0;
                while (score < gridTop) {
                    objDestX[score] += popupTimer;
                    score++;
                }
                score = 0;
                while (score < 15) {
                    popValue[score] += popupTimer;
                    score++;
                }
                if (cursorY == 12) {
                    // Level type 12 finishes sub-states 2, 3 and 4 by returning to sub-state 1 and
                    // incrementing descriptionSeen[57] and descriptionSeen[59]. Sub-states 2 and 3 also
                    // recentre the player with unit 1 placed 28 to the right.
                    if ((descriptionSeen[58] == 2 && objTimer[0] == 4 && objFlags[0] == 0) || ((descriptionSeen[58] == 3 && descriptionSeen[66] == 11 && objTimer[1] == 0) || (descriptionSeen[58] == 4 && itemStates[7] == 0 && descriptionSeen[48] != 100))) {
                        if (descriptionSeen[58] == 3 || descriptionSeen[58] == 2) {
                            objDestX[0] = objDestX[1] = hintTimer;
                            objDestX[1] += 28;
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
                            descriptionSeen[47] = stageIndex % 2;
                        } else if (descriptionSeen[57] == 7) {
                            objX[0] = 0;
                        }
                    }
                }
                break;
            case 9:
                score = 1;
                while (score < gridTop) {
                    if (objX[score] == 5) {
                        // A type-5 unit reaching unit 1's height while the player is above it is
                        // forced to health 6. Its index goes in descriptionSeen[61], and descriptionSeen[60] =
                        // 4 stops further spawns.
                        if (objDestY[score] >= objDestY[1] && objDestY[0] < objDestY[1] + 15 && objLife[score] > 3) {
                            objLife[score] = 6;
                            descriptionSeen[60] = 4;
                            descriptionSeen[61] = score;
                            descriptionSeen[62] = hintTimer;
                            descriptionSeen[63] = stageY;
                        }
                    }
                    score++;
                }
                if (descriptionSeen[60] != 4) {
                    matchCount++;
                    // The spawn interval starts at descriptionSeen[29] and drops by 1 every
                    // descriptionSeen[31] spawns, never below descriptionSeen[30]. With values 40, 10 and 5,
                    // it is 30 after 50 spawns. descriptionSeen[31] must not be zero.
                    if (matchCount > descriptionSeen[29] - minInt(descriptionSeen[29] - descriptionSeen[30], descriptionSeen[71] / descriptionSeen[31])) {
                        matchCount = 0;
                        descriptionSeen[71] = descriptionSeen[71] + 1;
                        setUnitSlot(-1, 5, randomInRange(objDestX[1], objDestX[10]), randomInRange(-spawnDelay - 100, -spawnDelay));
                    }
                }
                break;
            case 10:
                // matchCount restarts at 40 and fires once it drops below 0, so stageTotal
                // changes every 41 frames after its sprite gets +5 boost.
                matchCount--;
                if (matchCount < 0) {
                    particles[stageTotal].boost += 5;
                    stageTotal = randomInRange(0, gridTop);
                    matchCount = 40;
                }
                break;
        }
        // react to the object each unit is standing on
        score = 0;
        while (score < gridTop) {
            if (objX[score] != 7) {
                popupTimer = objWidth[score];
                if (popupTimer >= 0) {
                    popupIndex = 0;
                    // A unit with objHeight 2 is treated like one on a conveyor when its contact
                    // entry leads to an object of kind 5 or 6.
                    if (objHeight[score] == 2 && objWidth[popupTimer] >= 0 && (sparkX[objWidth[popupTimer]] == 6 || sparkX[objWidth[popupTimer]] == 5)) {
                        popupTimer = objWidth[popupTimer];
                        popupIndex = 1;
                    }
                    if (objHeight[score] == 1 || popupIndex == 1) {
                        if (sparkX[popupTimer] == 3 || sparkX[popupTimer] == 4) {
                            if (objTimer[score] != 23) {
                                // Entering action 23 happens once per contact; itemStates[6] is set to
                                // 10 and the new timer loses a step.
                                itemStates[6] = 10;
                                setUnitState(score, 23);
                                objFlags[score]--;
                            }
                        } else if (sparkX[popupTimer] == 6 || sparkX[popupTimer] == 5 || popupIndex == 1) {
                            if (cursorY == 7) {
                                if (sparkX[popupTimer] == 6) {
                                    objDestX[score] += 9;
                                } else {
                                    objDestX[score] -= 9;
                                }
                            } else if (sparkX[popupTimer] == 6) {
                                // Kind 6 pushes a standing unit 9 to the right each frame and kind
                                // 5 pushes it 9 to the left.
                                objDestX[score] += 9;
                            } else {
                                objDestX[score] -= 9;
                            }
                        } else if (sparkX[popupTimer] == 7) {
                            // Only the player arms a kind-7 object by setting its state from 0 to
                            // 5. In state 2 it knocks any unit into action 19 with objFrame 4.
                            if (sparkColor[popupTimer] == 0 && score == 0) {
                                sparkColor[popupTimer] = 5;
                            } else if (sparkColor[popupTimer] == 2) {
                                if (objTimer[score] != 23) {
                                    setUnitState(score, 19);
                                    objFrame[score] = 4;
                                }
                            }
                        } else if (sparkX[popupTimer] == 2 && score == 0 && itemStates[13] == 0) {
                            targetCount -= descriptionSeen[28];
                            itemStates[13] = 12;
                            playTrack(10);
                            itemStates[14] = 1;
                        }
                    }
                } else if (objTimer[score] == 15 && objX[score] == 0 && objFlags[score] == 1) {
                    objFlags[score]--;
                }
            }
            score++;
        }
        // itemStates[12] set here lets updateLevelSelect run at the start of the next frame.
        if (objFlags[0] <= lookupValue(0, 0, 0) - 2 && objTimer[0] < 35) {
            itemStates[12] = 1;
        }
        if (objFlags[0] == 2 && objColor[0] == 1 && objTimer[0] == 1) {
            setUnitState(0, 1);
        } else if (objFlags[0] <= 0) {
            itemIndex = lookupValue(0, 1, 0);
            // Bit 16 resets the timer to 1 each time it runs out, so the action holds at that
            // step. Bit 1 chains to the next action, or to 19 while not standing on anything.
            // Otherwise the objColor action restarts.
            if ((itemIndex & 16) == 16) {
                objFlags[0] = 1;
            } else {
                if ((itemIndex & 1) == 1) {
                    itemIndex = lookupValue(0, 2, 0);
                    setUnitState(0, objWidth[0] == -1 ? 19 : itemIndex);
                } else {
                    itemIndex = objColor[0];
                    setUnitState(0, itemIndex);
                }
            }
        }
        if (objX[0] == 1 && objTimer[0] == 9 && objFlags[0] > 1 && objFlags[0] < 5) {
            // The sign of scrollY flips with stageIndex parity, alternating -8 and 8 for timer
            // steps 2 to 4.
            scrollY = -8 * (stageIndex % 2 == 0 ? -1 : 1);
        }
        // objectCount and objectLimit are set just before updateActor for each unit. A unit that
        // should not move sets both to 0, so a value never carries over from the previous unit.
        itemIndex = lookupValue(0, 1, objFlags[0]);
        objectCount = objTarget[0] == 0 ? -itemIndex : itemIndex;
        itemIndex = lookupValue(0, 2, objFlags[0]);
        objectLimit = -itemIndex;
        updateActor();
        if (isInRange(0)) {
            playerShoots();
        }
        objValue[0] = lookupValue(0, 0, objFlags[0]);
        objFlags[0] = objFlags[0] - 1;
        gridLeft = 1;
        while (gridLeft < gridTop) {
            unitStep:
            if (objX[gridLeft] != 7) {
                if (objX[gridLeft] == 2) {
                    objTarget[gridLeft] = objDestX[gridLeft] > descriptionSeen[46] ? 0 : 1;
                    itemIndex = objTarget[gridLeft] == 0 ? -1 : 1;
                    // Type-2 units travel to x descriptionSeen[46] and y 10 over six timer steps. The
                    // distance is divided by 6 before multiplying, so from objSpeedX 100 to 40 the
                    // unit is at 70 when the timer is 3. A distance of 65 steps by 10 and ends 5
                    // short.
                    objDestX[gridLeft] = objSpeedX[gridLeft] + absInt(objSpeedX[gridLeft] - descriptionSeen[46]) / 6 * (6 - objFlags[gridLeft]) * itemIndex;
                    objDestY[gridLeft] = objSpeedY[gridLeft] - (objSpeedY[gridLeft] - 10) / 6 * (6 - objFlags[gridLeft]);
                    start = objFlags[gridLeft];
                    objFlags[gridLeft] = start - 1;
                    // The reward and respawn happen on the frame after the timer reaches 0,
                    // because the test reads the value from before the decrement.
                    if (start <= 0) {
                        targetCount += descriptionSeen[27];
                        if (cursorY == 5) {
                            setUnitSlot(gridLeft, 0, -1, descriptionSeen[70]);
                        } else {
                            if (cursorFrame == 2) {
                                setSpriteFrame(gridLeft, randomInRange(0, 4));
                            }
                            setUnitSlot(gridLeft, objLayer[gridLeft], 0, 0);
                        }
                    }
                } else {
                    if (objX[gridLeft] == 0) {
                        if (objX[0] == 1 && objTimer[0] == 13 && objFlags[0] == 3 && objHeight[0] == 1 && objHeight[gridLeft] == 1 && objWidth[0] == objWidth[gridLeft] && objTimer[gridLeft] < 38) {
                            setUnitState(gridLeft, 38);
                            break unitStep;
                        }
                        itemIndex = randomInRange(0, 100);
                        // Bits 12-15 of objLife give a 0..15 level. The level scales the base
                        // action weights and, below, attack range and chance.
                        popupTimer = (objLife[gridLeft] >> 12) & 15;
                        if (cursorY == 1 && popupTimer == 0 && objDestY[gridLeft] - 84 < 0) {
                            setSpriteFrame(gridLeft, randomInRange(1, 4));
                        }
                        score = 0;
                        while (score < 17) {
                            lineWidths[score] = textBox.keys[score] + (textBox.values[score] * popupTimer);
                            score++;
                        }
                        // The active unit targets the player; every other unit targets the active
                        // unit.
                        int target = gridLeft == stageTotal ? 0 : stageTotal;
                        if (popupTimer > 0 && (objFlags[gridLeft] <= 0 || (popupTimer == 4 && objFlags[gridLeft] <= randomInRange(1, 4))) && objY[gridLeft] > 0) {
                            popupIndex = 0;
                            // Units with health bit 2 engage within 65. Others engage within 95 -
                            // 5 per level, so level 4 engages within 75.
                            if (((objLife[gridLeft] & 2) == 2 && absInt(objDestX[target] - objDestX[gridLeft]) < 65) || ((objLife[gridLeft] & 2) != 2 && absInt(objDestX[target] - objDestX[gridLeft]) < 95 - (popupTimer * 5))) {
                                popupIndex = 1;
                            }
                            if (cursorFrame == 4 && gridLeft >= 3) {
                                popupIndex = 0;
                            }
                            // The attack chance is 30 + 10 per level percent, and only applies
                            // within twice the half height plus 10 vertically.
                            if (objTimer[gridLeft] != 26 && objTimer[gridLeft] != 25 && popupIndex == 1 && absInt(objDestY[gridLeft] - objDestY[target]) < (objState[gridLeft] << 1) + 10 && objTimer[gridLeft] <= 34 && randomInRange(0, 100) < 30 + (popupTimer * 10)) {
                                objTarget[gridLeft] = objDestX[gridLeft] > objDestX[target] ? 0 : 1;
                                if (objWidth[gridLeft] == -1) {
                                    lineWidths[16] = lineWidths[16] + 10;
                                }
                                score = 0;
                                while (score < 17) {
                                    // For an attack on the ground, only choices 9-15 stay. In the
                                    // air, only 14, 15 and 16 stay, and 16 has just gained 10.
                                    if ((objWidth[gridLeft] == -1 && score != 16 && score != 14 && score != 15) || score < 9) {
                                        lineWidths[score] = 0;
                                    } else if (objWidth[gridLeft] != -1 && score == 16) {
                                        lineWidths[score] = 0;
                                    }
                                    score++;
                                }
                            } else {
                                // Without an attack, only the movement choices 0-8 can be picked.
                                score = 0;
                                while (score < 17) {
                                    if (score >= 9) {
                                        lineWidths[score] = 0;
                                    }
                                    score++;
                                }
                                if ((objLife[gridLeft] & 2) == 2) {
                                    if ((objHeight[gridLeft] == objHeight[target] && objWidth[gridLeft] == objWidth[target]) && absInt(objDestX[gridLeft] - objDestX[target]) < 180) {
                                        if (objDestX[gridLeft] < objDestX[target]) {
                                            lineWidths[1] = lineWidths[1] + 20;
                                            lineWidths[4] = 0;
                                            lineWidths[2] = 0;
                                            lineWidths[3] += popupTimer * 10;
                                        } else {
                                            lineWidths[2] = lineWidths[2] + 20;
                                            lineWidths[3] = 0;
                                            lineWidths[1] = 0;
                                            lineWidths[4] += popupTimer * 10;
                                        }
                                        if (objWidth[gridLeft] == -1) {
                                            lineWidths[7 + (objDestX[gridLeft] < objDestX[target] ? 0 : 1)] += popupTimer * 10;
                                        }
                                    }
                                } else {
                                    if ((objLife[gridLeft] & 4) == 4) {
                                        objTarget[gridLeft] = objDestX[gridLeft] < objDestX[target] ? 1 : 0;
                                        lineWidths[3 + objTarget[gridLeft]] = lineWidths[3 + objTarget[gridLeft]] + (popupTimer * 25);
                                        lineWidths[1 + objTarget[gridLeft]] = lineWidths[1 + objTarget[gridLeft]] + (popupTimer * 25);
                                        if (objDestY[gridLeft] > objDestY[target] - 20) {
                                            lineWidths[5] += popupTimer * 25;
                                        } else if (objDestY[gridLeft] < objDestY[target]) {
                                            lineWidths[1] += popupTimer * 25;
                                            lineWidths[2] += popupTimer * 25;
                                        }
                                        if (objWidth[gridLeft] == -1) {
                                            lineWidths[7 + objTarget[gridLeft]] = lineWidths[3 + objTarget[gridLeft]];
                                        }
                                    }
                                    if (objWidth[gridLeft] >= 0 && (sparkX[objWidth[gridLeft]] == 6 || sparkX[objWidth[gridLeft]] == 5)) {
                                        if (objDestX[target] < objDestX[gridLeft]) {
                                            lineWidths[3] = lineWidths[3] + 30;
                                            lineWidths[4] = 0;
                                        } else {
                                            lineWidths[3] = 0;
                                            lineWidths[4] = lineWidths[4] + 30;
                                        }
                                    }
                                    if (objDestY[target] > objDestY[gridLeft] && absInt(objDestX[target] - objDestX[gridLeft]) < 60 && objWidth[gridLeft] == -1) {
                                        lineWidths[7 + (objDestX[gridLeft] > objDestX[target] ? 0 : 1)] += 30;
                                    }
                                }
                                // Airborne units lose the ground moves 1-5 and lean toward choice
                                // 6 unless already in action 24. Units on the ground always get a
                                // fixed weight of 20 for choice 5.
                                if (objWidth[gridLeft] == -1) {
                                    lineWidths[4] = 0;
                                    lineWidths[3] = 0;
                                    lineWidths[2] = 0;
                                    lineWidths[1] = 0;
                                    lineWidths[5] = 0;
                                    if (objTimer[gridLeft] != 24) {
                                        lineWidths[6] = lineWidths[6] + 20;
                                    }
                                } else {
                                    lineWidths[5] = 20;
                                }
                            }
                            // weighted random choice of the next action
                            textBox.size = 0;
                            score = 0;
                            while (score < 17) {
                                textBox.size += lineWidths[score];
                                score++;
                            }
                            itemIndex = randomInRange(0, textBox.size + 1);
                            popupIndex = 0;
                            score = 0;
                            while (score < 17) {
                                // Weighted pick: running sums of weights are compared with a
                                // random value from 0 up to the total, and the first index whose
                                // running sum reaches it wins. With weights 0, 20, 0, 30, a draw
                                // of 25 passes 20 at index 1 and reaches 50 at index 3. The
                                // winning index then selects an action through mapTable[44].
                                popupIndex += lineWidths[score];
                                if (itemIndex <= popupIndex) {
                                    itemIndex = score;
                                    break;
                                }
                                score++;
                            }
                            // Choices 1, 3 and 7 face left (0); choices 2, 4 and 8 face right (1);
                            // the rest keep their facing.
                            if (itemIndex == 1 || itemIndex == 3 || itemIndex == 7) {
                                objTarget[gridLeft] = 0;
                            } else if (itemIndex == 2 || itemIndex == 4 || itemIndex == 8) {
                                objTarget[gridLeft] = 1;
                            }
                            setUnitState(gridLeft, getUnsignedByte(mapTable[44], itemIndex));
                        }
                        if (objFlags[gridLeft] <= 0) {
                            if (objTimer[gridLeft] < 41 && objY[gridLeft] <= 0) {
                                setUnitState(gridLeft, 41);
                            } else {
                                itemIndex = randomInRange(0, 100);
                                if (objTimer[gridLeft] == 41) {
                                    if ((objLayer[gridLeft] & 64) == 64) {
                                        // drop an item into the first free slot
                                        score = 0;
                                        while (score < dragY - (gridTop - 1) && trailLife[score] != 0) {
                                            score++;
                                        }
                                        // The last gridTop - 1 entries of the boss arrays are
                                        // per-unit slots: unit k uses dragY - (gridTop - k).
                                        // Drops are searched only in the entries before them, and
                                        // this unit's own slot is cleared.
                                        trailLife[dragY - (gridTop - gridLeft)] = 0;
                                        // The dropped item's x is clamped between object 0's right
                                        // edge plus 5 and gridHeight - 5.
                                        trailX[score] = minInt(maxInt(sparkY[0] + sparkSpeedY[0] + 5, objDestX[gridLeft]), gridHeight - 5);
                                        trailY[score] = objDestY[gridLeft] - 10;
                                        objLayer[gridLeft] -= 64;
                                        // Attribute bit 64 is removed above, so a unit drops at
                                        // most one item.
                                        trailLife[score] = 1;
                                    }
                                    if (cursorY != 8) {
                                        if (cursorFrame != 4) {
                                            if (cursorY == 10 && gridLeft != 0) {
                                                objX[gridLeft] = 7;
                                                particles[gridLeft].state = 10;
                                                break unitStep;
                                            }
                                            if (layer.second != gridLeft) {
                                                setUnitSlot(gridLeft, 2, 0, 0);
                                            }
                                            if (cursorY == 0 && descriptionSeen[77] == 1) {
                                                dropX++;
                                            }
                                            if (cursorFrame == 7 || cursorFrame == 2) {
                                                if (descriptionSeen[82] < descriptionSeen[30]) {
                                                    // bonusTimer counts whole steps of descriptionSeen[31]
                                                    // points. While that is 0, two thirds of a step
                                                    // counts as one: with a step of 30, 20 points give 1
                                                    // and 12 give 0.
                                                    bonusTimer = dropX / descriptionSeen[31];
                                                    if (bonusTimer == 0) {
                                                        bonusTimer = (dropX + (descriptionSeen[31] / 3)) / descriptionSeen[31];
                                                    }
                                                    bonusValue = bonusTimer % 4;
                                                    // The frame is chosen between maxInt(b, 1) and minInt(3, b
                                                    // + 1) where b = bonusTimer % 4. With bonusTimer 2 that
                                                    // is frames 2 to 3.
                                                    setSpriteFrame(gridLeft, randomInRange(maxInt(bonusValue, 1), minInt(3, bonusValue + 1) + 1));
                                                    if ((cursorFrame == 2 && bonusTimer > 0 && bonusTimer % 4 == 0) || (cursorFrame == 7 && dropX % 20 == 0)) {
                                                        setSpriteFrame(gridTop, randomInRange(maxInt(bonusValue, 1), minInt(3, bonusValue + 1) + 1));
                                                        // The new unit is appended at index gridTop before
                                                        // the count grows, so this same actor loop also
                                                        // updates it this frame.
                                                        setUnitSlot(gridTop, 0, 0, 0);
                                                        gridTop++;
                                                        descriptionSeen[82] = descriptionSeen[82] + 1;
                                                    }
                                                } else {
                                                    setSpriteFrame(gridLeft, 3);
                                                }
                                            }
                                            if (layer.second == gridLeft) {
                                                objX[gridLeft] = 6;
                                                objY[gridLeft] = 2;
                                                // The chosen unit turns into a type-6 object whose
                                                // half width and half height come from image
                                                // layer.third + 204.
                                                objType[gridLeft] = getImageWidth(layer.third + 204) >> 1;
                                                objState[gridLeft] = getImageHeight(layer.third + 204) >> 1;
                                                objTimer[gridLeft] = 0;
                                            }
                                            break unitStep;
                                        }
                                        setUnitSlot(gridLeft, 2, 0, 0);
                                        dropX++;
                                    } else {
                                        objDestX[gridLeft] = randomInRange(0, stageX);
                                        objDestY[gridLeft] = -stageY;
                                        // Level type 8 respawns the unit above the screen with
                                        // objY (level × 50 + 50) × 10. Level 2 gives 1500.
                                        objY[gridLeft] = ((((objLife[gridLeft] >> 12) & 15) * 50) + 50) * 10;
                                        setUnitState(gridLeft, 0);
                                    }
                                } else {
                                    int nextAction;
                                    // A chaining action while airborne goes to 19. Otherwise level
                                    // 0 idles, units 1-2 under cursorFrame 4 always take 1, and the
                                    // rest take 1 with level × 20 percent using the draw above.
                                    // Level 3 gives 60 percent.
                                    if ((lookupValue(gridLeft, 1, 0) & 1) == 1 && objWidth[gridLeft] == -1) {
                                        nextAction = 19;
                                    } else if (popupTimer == 0) {
                                        nextAction = 0;
                                    } else if (cursorFrame == 4 && gridLeft >= 1 && gridLeft <= 2) {
                                        nextAction = 1;
                                    } else if (itemIndex < popupTimer * 20) {
                                        nextAction = 1;
                                    } else {
                                        nextAction = 0;
                                    }
                                    setUnitState(gridLeft, nextAction);
                                }
                            }
                        }
                        if (objTimer[gridLeft] != 41) {
                            itemIndex = lookupValue(gridLeft, 1, objFlags[gridLeft]);
                            objectCount = objTarget[gridLeft] == 0 ? -itemIndex : itemIndex;
                            itemIndex = lookupValue(gridLeft, 2, objFlags[gridLeft]);
                            objectLimit = -itemIndex;
                        } else {
                            objectLimit = 0;
                            objectCount = 0;
                        }
                    } else if (objX[gridLeft] == 5) {
                        objectLimit = 0;
                        objectCount = 0;
                        if (objLife[gridLeft] <= 1) {
                            objX[gridLeft] = 7;
                            // When the unit flagged by case 9 expires, the frame ends at once. No
                            // scoring, timers or sequence checks run this frame.
                            if (cursorY == 9 && descriptionSeen[60] == 4 && descriptionSeen[61] == gridLeft) {
                                handleCommand(107);
                                return;
                            }
                            if (cursorY == 7) {
                                descriptionSeen[76] = gridLeft;
                                initEnemy();
                            }
                        } else if (objLife[gridLeft] < 3) {
                            if (objLife[gridLeft] == 2) {
                                playTrack(13);
                                scrollY = 4;
                            }
                            objType[gridLeft] = 34;
                            objState[gridLeft] = 30;
                        } else if (objLife[gridLeft] == 11) {
                            queueEvent(gridLeft, 9);
                        }
                        // Health doubles as a countdown for type 5. At 11 an event is queued. At 2
                        // a sound plays and the unit takes a 34 by 30 size. At 1 or below it is
                        // switched off, after which health still drops once more.
                        objLife[gridLeft] = objLife[gridLeft] - 1;
                        if (objLife[gridLeft] >= 4 && objTimer[gridLeft] != 27) {
                            if (objFlags[gridLeft] <= 0 && objTimer[gridLeft] == 19) {
                                setUnitState(gridLeft, 19);
                            }
                            if (objFlags[gridLeft] > 0 && objTimer[gridLeft] != 0) {
                                itemIndex = lookupValue(gridLeft, 2, objFlags[gridLeft]);
                                objectLimit = -itemIndex;
                            }
                        }
                        if (objTimer[gridLeft] == 27) {
                            if (objFlags[gridLeft] <= 0) {
                                setUnitState(gridLeft, 0);
                            } else {
                                itemIndex = lookupValue(gridLeft, 1, objFlags[gridLeft]);
                                // Action 27 pushes units by the player's facing, not their own:
                                // facing 0 adds to x.
                                if (objTarget[0] == 0) {
                                    objDestX[gridLeft] += itemIndex;
                                } else {
                                    objDestX[gridLeft] -= itemIndex;
                                }
                            }
                        }
                        if (objFlags[gridLeft] <= 0) {
                            objFlags[gridLeft] = 0;
                        }
                    } else {
                        objectCount = 0;
                        objectLimit = 0;
                        if (objX[gridLeft] == 4 && objTimer[gridLeft] == 27) {
                            if (objFlags[gridLeft] <= 0) {
                                setUnitState(gridLeft, 0);
                            } else {
                                itemIndex = lookupValue(gridLeft, 1, objFlags[gridLeft]);
                                if (objTarget[0] == 0) {
                                    objDestX[gridLeft] += itemIndex;
                                } else {
                                    objDestX[gridLeft] -= itemIndex;
                                }
                            }
                        } else if (objFlags[gridLeft] <= 0) {
                            itemIndex = lookupValue(gridLeft, 1, 0);
                            if ((itemIndex & 16) == 16) {
                                objFlags[gridLeft] = 1;
                            } else if ((itemIndex & 1) == 1) {
                                setUnitState(gridLeft, lookupValue(gridLeft, 2, 0));
                            } else {
                                objFlags[gridLeft] = 0;
                            }
                        }
                    }
                    if (objX[gridLeft] != 3) {
                        updateActor();
                    }
                    if ((objLife[gridLeft] & 2) == 2) {
                        if ((objTimer[gridLeft] == 1 || objTimer[gridLeft] == 2) && objDestX[gridLeft] == objSpeedX[gridLeft]) {
                            // A unit with health bit 2 that walked but did not move switches to
                            // 23. It then takes 24 with an 80 percent chance at the end of that
                            // action.
                            setUnitState(gridLeft, 23);
                        } else if (objTimer[gridLeft] == 23 && objFlags[gridLeft] <= 1 && randomInRange(0, 100) < 80) {
                            setUnitState(gridLeft, 24);
                        }
                    }
                    if (isInRange(gridLeft)) {
                        playerShoots();
                    }
                    if (objTimer[gridLeft] != 41) {
                        if (objTimer[gridLeft] == 0 && gridLeft > 0 && (objX[gridLeft] == 0 || objX[gridLeft] == 1)) {
                            // Idle type-0 and type-1 units other than the player alternate frames
                            // 77 and 78 with timer parity, while the timer is non-negative.
                            objValue[gridLeft] = ((objFlags[gridLeft] % 2) + 76) + 1;
                        } else {
                            objValue[gridLeft] = lookupValue(gridLeft, 0, objFlags[gridLeft]);
                        }
                    }
                    objFlags[gridLeft] = objFlags[gridLeft] - 1;
                }
            }
            gridLeft++;
        }
        if (cursorFrame - 1 == 5) {
            // cursorFrame - 1 == 5 is cursorFrame == 6. A per-unit slot holding 100 + k follows unit
            // k and sits 10 above its top edge (objDestY - 2 * half height - 10).
            score = dragY - (gridTop - 1);
            while (score < dragY) {
                if (trailLife[score] > 100) {
                    itemIndex = trailLife[score] - 100;
                    trailX[score] = objDestX[itemIndex];
                    trailY[score] = (objDestY[itemIndex] - (objState[itemIndex] << 1)) - 10;
                }
                score++;
            }
        }
        if (cursorY == 8 || (cursorY == 12 && descriptionSeen[58] == 3 && descriptionSeen[65] < 2)) {
            bonusTimer = getUnsignedByte(mapTable[27], descriptionSeen[66]);
            // descriptionSeen[67] = 1 records a missed step. The penalty here (position reset and 10
            // off) applies on the frame after the miss, before the completion test.
            if (descriptionSeen[67] == 1) {
                descriptionSeen[65] = -1;
                targetCount -= 10;
            }
            // The sequence completes when its last step is reached and the player stands on object
            // 0's surface at sparkSpeedX[0] + sparkLife[0] - 1. Level type 8 then picks the next pattern
            // from a score band: under 10 from 0, under 30 from 8, under 40 from 16, otherwise
            // from 24.
            if (descriptionSeen[65] >= bonusTimer - 1 && objDestY[0] == sparkSpeedX[0] + sparkLife[0] - 1) {
                descriptionSeen[65] = -1;
                if (cursorY != 8 || descriptionSeen[58] == 5) {
                    descriptionSeen[66]++;
                } else {
                    if (dropX >= 40) {
                        itemIndex = 24;
                        popupTimer = 36;
                    } else if (dropX < 10) {
                        itemIndex = 0;
                        popupTimer = 8;
                    } else if (dropX < 30) {
                        itemIndex = 8;
                        popupTimer = 16;
                    } else if (dropX < 40) {
                        itemIndex = 16;
                        popupTimer = 24;
                    }
                    descriptionSeen[66] = randomInRange(itemIndex, popupTimer + 1);
                }
                descriptionSeen[65] = -1;
                descriptionSeen[67] = 0;
            } else if (descriptionSeen[67] == 1) {
                descriptionSeen[67] = 0;
            } else if (descriptionSeen[65] >= 0 && objTimer[0] == 0 && descriptionSeen[65] < bonusTimer - 1 && objWidth[0] > -1) {
                descriptionSeen[67] = 1;
                descriptionSeen[65] = descriptionSeen[65] + 1;
            }
            if (descriptionSeen[64] == 1 && descriptionSeen[65] < bonusTimer - 1 && shakeAmount != 13 && shakeAmount >= 16) {
                descriptionSeen[65] = descriptionSeen[65] + 1;
                // Pattern n keeps the expected input in patternTable row 2n and the expected action in
                // row 2n + 1. The value 126 stands for the direction the player faces, which is
                // input 16 + facing.
                itemIndex = getUnsignedByte(patternTable[descriptionSeen[66] * 2], descriptionSeen[65]);
                popupTimer = getUnsignedByte(patternTable[(descriptionSeen[66] * 2) + 1], descriptionSeen[65]);
                if (itemIndex == 126) {
                    itemIndex = 16 + objTarget[0];
                }
                if (shakeAmount == itemIndex && (objTimer[0] == popupTimer || itemStates[10] == popupTimer - 42)) {
                    descriptionSeen[67] = 2;
                    if (descriptionSeen[65] >= bonusTimer - 1) {
                        descriptionSeen[68] = 6;
                        targetCount += descriptionSeen[27];
                        playTrack(4);
                        handleCommand(101);
                        if (cursorY == 8) {
                            dropX++;
                            if (dropX >= descriptionSeen[22]) {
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
                targetCount -= descriptionSeen[28];
                descriptionSeen[68] = 6;
                playTrack(10);
                handleCommand(101);
            }
            // descriptionSeen[64] is a one-frame input flag and is always cleared here.
            descriptionSeen[64] = 0;
        }

        if (maxCombo == 100 && (descriptionSeen[77] == 0 || cursorY == 10)) {
            // descriptionSeen[19] toggles between 0 and 1, so in mode 100 the score moves by 1 every
            // second frame. In level type 10 it counts down instead.
            descriptionSeen[19] = descriptionSeen[19] + 1;
            if (descriptionSeen[19] > 1) {
                descriptionSeen[19] = 0;
                dropX = cursorY == 10 ? dropX - 1 : dropX + 1;
            }
        }
        // Both values are capped at 32000 from above only.
        dropX = minInt(dropX, 32000);
        dropY = minInt(dropY, 32000);
        // descriptionSeen[18] keeps the highest score reached, except in level types 4 and 10.
        if (descriptionSeen[18] < dropX && cursorY != 4 && cursorY != 10) {
            descriptionSeen[18] = dropX;
        }
        if (cursorFrame != 0 || cursorY == 7) {
            // chainCount drains by 1 per frame, except in level type 10 and in level type 12
            // outside sub-state 2, where the net change is 0.
            chainCount--;
            if ((cursorY == 12 && descriptionSeen[58] != 2) || cursorY == 10) {
                chainCount++;
            }
            // This frame's gains and penalties in targetCount are applied once, capped at
            // descriptionSeen[43], and then cleared. When this block is skipped, targetCount carries over
            // to the next frame.
            if (targetCount != 0) {
                chainCount += targetCount;
                if (chainCount > descriptionSeen[43]) {
                    chainCount = descriptionSeen[43];
                }
                if (descriptionSeen[47] != 2) {
                    descriptionSeen[47] = 1;
                }
            }
            if (cursorY == 10) {
                chainCount = objY[0];
            }
            targetCount = 0;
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
                objX[0] = 0;
            }
        }
    }

	// Whether the unit's current action is inside its active frame window.
	private static final boolean isInRange(int i) {
		switch (objX[i]) {
		case 0:
		case 1:
			if (imageLookup[frameFlags[objTimer[i]] + 3] > 0
					&& objFlags[i] >= lookupValue(i, 3, 4)
					&& objFlags[i] <= lookupValue(i, 3, 5))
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
		if (objX[gridLeft] == 5)
			if (objLife[gridLeft] >= 2)
				return;
		for (score = 0; score < gridTop; score++) {
			// Unless the actor is in action 13 or either side is type 5, direction 1 reaches only
			// targets at an equal or greater x, and direction 0 only those at an equal or smaller
			// x.
			if ((objX[score] != 5 || cursorY != 7)
					&& (stageTotal == gridLeft || score == stageTotal
							|| objX[gridLeft] == 5 || cursorY == 10)
					&& (score != 0 || itemStates[13] == 0)
					&& (gridLeft != 0 || objX[score] != 4 || cursorY != 9)
					&& (score != gridLeft && objTimer[score] != 26 && objTimer[score] != 41
							&& objTimer[score] != 31 && (objX[score] == 5 || objY[score] > 0))
					&& (objX[score] != 7 && objX[score] != 2 && objX[score] != 3)
					&& (objTimer[gridLeft] == 13 || objX[score] == 5
							|| objX[gridLeft] == 5
							|| ((objTarget[gridLeft] != 1 || objDestX[gridLeft] <= objDestX[score]) && (objTarget[gridLeft] != 0 || objDestX[gridLeft] >= objDestX[score])))) {
				if (objTimer[gridLeft] == 13)
					lives = isNear(objDestY[gridLeft], objDestY[score],
							objState[gridLeft] + (objState[score] << 1));
				else if (objX[score] == 4
						&& objX[gridLeft] != 5
						&& objDestY[score] - (objState[score] << 1) > objDestY[gridLeft]
								- objState[gridLeft])
					lives = 0;
				else if (objX[gridLeft] == 5)
					lives = isNear(
							objDestY[gridLeft],
							objDestY[score],
							objDestY[gridLeft] < objDestY[score] ? (objState[score] << 1) + 5
									: (objState[gridLeft] << 1));
				else
					lives = isNear(objDestY[gridLeft], objDestY[score],
							(objState[score] << 1) + objState[gridLeft]);

				if (isNear(
						objDestX[gridLeft],
						objDestX[score],
						objType[gridLeft] + objType[score]
								+ lookupValue(gridLeft, 3, 0)) == 1
						&& lives == 1
						|| (objX[gridLeft] == 1 && objTimer[gridLeft] == 9))
					if (objX[gridLeft] != 1 || objTimer[gridLeft] != 9
							|| (objFlags[gridLeft] <= 5 && lives != 0
									&& (objTarget[0] != 0 || objDestX[score] <= objDestX[gridLeft])
									&& (objTarget[0] != 1 || objDestX[score] >= objDestX[gridLeft])
									&& -fadeLevel - scrollX + objDestX[score] >= 0
									&& -fadeLevel - scrollX + objDestX[score] < stageX)) {
						if ((objX[gridLeft] == 0 || objX[gridLeft] == 1) && objX[score] != 4 && objX[score] != 6 && objX[score] != 5)
							objTarget[score] = 1 - objTarget[gridLeft];
						if (cursorFrame == 4)
							layer.fourth = 1;

						if (objTimer[score] != 26
								&& objTimer[score] != 25
								&& objX[score] == 0
								&& (objX[gridLeft] == 0 || objX[gridLeft] == 1)
								&& (objTimer[score] < 27 || objTimer[score] > 30) && objTimer[score] != 38) {
							itemIndex = randomInRange(0, 100);
							if (score == 0) {
								// With a bits 12-15 value of 2, the player defends when the roll
								// is below 35.
								if (itemIndex < 5 + (objOwner[0] >> 12 & 0xF) * 15) {
									setUnitState(score, 25);
									itemStates[15] = 1;
								}
							} else if (objY[score] > 0
									&& itemIndex < ((objLife[score] >> 12 & 0xF) - 1)
											* 10 + (objOwner[0] >> 12 & 0xF)
											* 5) {
								if (itemIndex % 2 == 0) {
									if (randomInRange(0, 10) < 5) {
										objTarget[score] ^= 1;
										setUnitState(score, 24);
										// Continue skips damage, effects and the hit count for
										// this target.
										continue;
									}
									setUnitState(score, 26);
									continue;
								}
								setUnitState(score, 25);
							}
						}
						if (gridLeft == 0) {
							// A hit while the window is still open extends the combo. Every hit
							// reopens the window at 6.
							if (itemStates[9] > 0) {
								itemStates[8]++;
								layer.fifth = maxInt(layer.fifth, itemStates[8]);
							} else
								itemStates[8] = 0;
							itemStates[9] = 6;
							if (objTimer[score] != 25)
								queueEvent(0, 6);
							queueEvent(0, 4);
							targetCount += descriptionSeen[26];

							if (cursorFrame == 4
									&& score > 2
									&& objX[score] == 0) {
								handleCommand(107);
								// Returning here skips the remaining targets and the hit sound.
								return;
							}
							if (objX[0] == 1) {
								descriptionSeen[48] += 2;
							}
						} else if (score == 0 && objTimer[0] != 25)
							targetCount -= descriptionSeen[28];
						descriptionSeen[48] += 2;
						if (objX[gridLeft] != 5) {
							itemIndex = imageLookup[frameFlags[objTimer[gridLeft]] + 5]
									- objFlags[gridLeft] + 1;
							// The first read gives an offset that depends on objFlags. With an
							// entry of 4 and objFlags of 2, the offset is 3, so it reads entry +8.
							itemIndex = imageLookup[frameFlags[objTimer[gridLeft]] + 5 + itemIndex];
							itemIndex += randomInRange(-3, 4)
									+ (itemStates[8] > 50 ? 25 : itemStates[8] / 2);
							// The stat nibble scales damage: 2 keeps it, 0 gives 80%. Multiplying
							// before dividing limits truncation.
							itemIndex = itemIndex * (8 + (objOwner[gridLeft] >> 0 & 0xF)) / 10;
							if (cursorY == 5 && gridLeft == 0)
								itemIndex *= 2;
							if (objX[gridLeft] == 1)
								itemIndex *= 2;
							// This zeroes the damage after the doublings, but the flag below is
							// still consumed.
							if (objTimer[score] == 25)
								itemIndex = 0;
							if (gridLeft == 0 && descriptionSeen[25] == 1) {
								queueEvent(0, 10);
								itemIndex *= 2;
								descriptionSeen[25] = 0;
							}
							if ((score != 0 && (objX[score] == 0 || objX[score] == 1))
									|| (score == 0 && cursorY == 10)) {
								unlockStates[14] = itemIndex;
								queueEvent(score, 5);
							}
						}

						if (objX[score] != 6) {
							if (objX[gridLeft] == 5) {
								// The divisor is at least 1. A distance of 60 with a size of 20
								// gives 3, so the damage is 20/3 = 6.
								itemIndex = objX[score] == 4 ? 20 / maxInt(
										1,
										absInt(objDestX[score] - objDestX[gridLeft])
												/ objType[score])
										: 50;
								if (score == 0) {
									objTarget[score] = objDestX[gridLeft] < objDestX[score] ? 0 : 1;
									itemStates[12] = 0;
									popupTimer = objDestY[gridLeft] < objDestY[score]
											- objState[score] ? 38
											: 29 + randomInRange(0, 2);
									setUnitState(score, popupTimer);
									popupIndex = lookupValue(0, 1, objFlags[0]);
									if (objTarget[0] == 0)
										objDestX[0] -= popupIndex;
									else
										objDestX[0] += popupIndex;
									objDestY[0] -= lookupValue(0, 2, objFlags[0]);
								}
							}
							if (gridLeft == 0 && cursorY == 9
									&& objX[score] == 5
									&& objDestY[score] < objDestY[1] - (objState[1] << 1) - 4)
								itemIndex = 1000;
							// Unit 0 loses life only when cursorY is 10.
							if (score != 0 || cursorY == 10)
								objY[score] -= itemIndex;

							if (cursorY == 10 && score == 0)
								descriptionSeen[47] = 1;
							if (objY[score] < 0)
								objY[score] = 0;
						}

						// Type 6 takes no damage above. Here it falls only when its life is
						// exactly 3.
						if ((objX[score] == 4 || objX[score] == 5) && objY[score] <= 0
								|| objX[score] == 6 && objY[score] == 3) {
							handleCommand(102);
							if (cursorY == 7 && objX[score] == 4)
								dropX += (objType[score] << 1) / 30 * ((objState[score] << 1) / 30);
							playTrack(12);
							queueEvent(score, 8);
							if (objX[score] == 5 || objX[score] == 4)
								targetCount += descriptionSeen[27];
							if (objX[score] == 6) {
								itemIndex = randomInRange(0, 100);
								if (itemIndex < 60)
									objY[score] = 0;
								else
									objY[score] = 1;
								// Current Y and start Y both move up 40.
								objDestY[score] = objSpeedY[score] = objDestY[score] - 40;
								objState[score] = 3;
								objType[score] = 3;
								if (objY[score] == 0)
									setUnitSlot(score, 5, -2, 0);
								objTimer[score] = 0;
							} else {
								if (cursorY == 7) {
									descriptionSeen[76] = score;
									// Return at once, since initEnemy respawns this unit.
									initEnemy();
									return;
								}
								objX[score] = 7;
							}
							// A kill ends resolution for this call, so later targets are not
							// checked.
							return;
						}

						if (objTimer[score] != 25 && objX[gridLeft] != 5) {
							switch (objTimer[gridLeft]) {
							case 9:
								itemIndex = 31;
								break;
							case 11:
								itemIndex = objTimer[score] > 32 ? 38 : randomInRange(32, 35);
								break;
							default:
								if (objTimer[score] < 38) {
									itemIndex = randomInRange(0, 4);
									// A roll of 0 gives 27, and any other roll v gives 28 + v, so
									// 28 is never picked.
									itemIndex = itemIndex == 0 ? 27 : 29 + itemIndex - 1;
								}
								break;
							}
							if (objX[score] != 4
									&& objX[score] != 6
									&& objX[score] != 5) {
								if (objTimer[score] < 38)
									setUnitState(score, itemIndex);
							} else if (objTimer[score] != 27)
								setUnitState(score, 27);
						}

						if (score == 0 && objTimer[0] != 25) {
							if (objTimer[score] >= 27)
								itemStates[12] = 0;
							playTrack(10);
							itemStates[14] = 1;
						}
						objDelay[gridLeft] = 1;
						// The effect sits midway, shifted 5 toward the facing. Positions 100 and
						// 120 give 105 for direction 0.
						objDir[gridLeft] = (objDestX[score] + objDestX[gridLeft]) / 2;
						if (objTarget[gridLeft] == 0)
							objDir[gridLeft] -= 5;
						else
							objDir[gridLeft] += 5;
						objAnim[gridLeft] = objDestY[gridLeft] - objState[gridLeft];

						unlockStates[11]++;

						// On level 10, hitting the active unit hands control to the actor for +1
						// point. A knockout adds 4 more.
						if (cursorY == 10
								&& score == stageTotal) {
							particles[gridLeft].score++;
							stageTotal = gridLeft;
							matchCount = 40;
							if (objY[score] <= 0)
								particles[gridLeft].score += 4;
						}
					}
			}
		}
		if (unlockStates[11] > 0) {
			if (score == 0 && objTimer[0] != 25) {
				playTrack(10);
				itemStates[14] = 1;
			}
			switch (objTimer[gridLeft]) {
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
		} else if (gridLeft == 0) {
			if (objTimer[0] == 13)
				playTrack(7);
			else if (objFlags[0] == lookupValue(0, 0, 0)
					|| (objTimer[0] == 15 && objFlags[0] == 4))
				playTrack(3);
		}
	}

    /**
     * Runs one frame for the unit whose index is in the static gridLeft field: move, resolve unit and
     * platform collisions, collect items, clamp to the stage, and record what the unit rests on.
     * score is a shared static, so anything called inside these loops that also uses it would
     * disturb the iteration.
     */
    private final void updateActor() {
        // hitIndex stays -1 unless a landing happens. That -1 then becomes objWidth and drives
        // the falling checks at the end.
        int hitIndex = -1; // unit or platform we landed on
        // Type 7 units are skipped entirely. Several branches below set type 7 and return, which
        // takes a unit out of further updates.
        if (objX[gridLeft] == 7) {
            return;
        }

        // objHeight is rebuilt every frame: 2 after landing on a unit, 1 after landing on a
        // platform, otherwise 0.
        objHeight[gridLeft] = 0;

        int type = objX[gridLeft];
        if (type == 5) {
            if (cursorY == 9 && objDestY[gridLeft] > 0 || cursorY >= 1 && cursorY <= 3
                    && objDestY[gridLeft] > 0) {

                objX[gridLeft] = 7;
                if (cursorY == 9 && descriptionSeen[60] == 4)
                    this.handleCommand(107);
                return;
            }
            if (objLife[gridLeft] <= 3) {
                return;
            }
        }

        if (objDestY[gridLeft] - 84 > 0) { // below the screen
            if (cursorY == 5 && gridLeft != 0 && type == 0) {
                setUnitSlot(gridLeft, 0, -1, descriptionSeen[70]);
            } else if (cursorY == 7) {
                objDestX[gridLeft] = -9999;
                descriptionSeen[76] = gridLeft;
                initEnemy();
            } else if (descriptionSeen[2] == 1 || gridLeft != 0) {
                if (cursorY == 1) {
                    objX[gridLeft] = 7;
                    return;
                }
                // respawn above the screen
                objSpeedY[gridLeft] = objDestY[gridLeft] = -gridWidth - 42;

                if (cursorFrame == 2) {
                    objDestX[gridLeft] = randomInRange(50, 220);
                    objSpeedX[gridLeft] = objDestX[gridLeft];
                }
                objFrame[gridLeft] = 4;
                return;
            }
        } else if (cursorY == 1 && type != 5 && objDestY[gridLeft] < -spawnDelay && gridLeft != 0) {
            objX[gridLeft] = 7;
            return;
        }

        // objSpeedX and objSpeedY must be saved before objDestX and objDestY change. Every
        // collision test below sweeps from the previous to the new position, so moving this later
        // would make units pass through each other and through platforms.
        objSpeedX[gridLeft] = objDestX[gridLeft];
        objSpeedY[gridLeft] = objDestY[gridLeft];
        if (cursorY == 5) {
            objFrame[gridLeft] = 5;

        } else {
            if (objTimer[gridLeft] == 24 && objFrame[gridLeft] == 4) {
                objectCount = 0;
            }
        }

        // objectCount is static and is changed in place here. Setting it to zero, negating it or
        // doubling it also changes the step used by every unit updated after this one in the same
        // frame.
        if ((objTimer[gridLeft] == 23 ||
                objTimer[gridLeft] == 19 || objTimer[gridLeft] == 21)) {
            if (objFrame[gridLeft] == 3)
                objectCount *= -1;
            else if (objFrame[gridLeft] == 4)
                objectCount = 0;
            else if (objFrame[gridLeft] == 5)
                objectCount *= 2;
        }

        objDestX[gridLeft] += objectCount;
        if (cursorY == 4 && matchCount == 0 && objTimer[gridLeft] == 19) {
            objDestY[gridLeft] += objectLimit * 2;
        } else {
            objDestY[gridLeft] += objectLimit;
        }
        // gravity
        if (objDestY[gridLeft] >= objSpeedY[gridLeft] && (type != 0 && type != 1 || (objLayer[gridLeft] & 4) != 4)
                && objTimer[gridLeft] != 3 && (cursorY != 9 || type != 4)
                && (type != 5 || objTimer[gridLeft] != 21)) {
            objDestY[gridLeft] += 15;
            if (cursorY == 4)
                objDestY[gridLeft] += 30;
        }

        // Swept width is the horizontal step plus the full width, since objType holds half the
        // width. Example: a step of 6 with objType 10 gives 26.
        int colWidth = (absInt(objDestX[gridLeft] - objSpeedX[gridLeft]) + objType[gridLeft] * 2);
        int actorMidX = (objDestX[gridLeft] + objSpeedX[gridLeft]) / 2;
        // unit vs unit collision
        for (score = 0; score < gridTop; score++) {
            if (score == gridLeft || objTimer[score] == 41
                    || !(cursorY == 7
                    ? (type != 5 || objX[score] != 0 && objX[score] != 1)
                    && (objX[score] != 5 || type != 0 && type != 1)
                    && (objX[score] != 5 || type != 5)
                    : cursorY != 1 && cursorY != 2 || type != 5 || score <= 0)
                    || objX[score] == 7
                    || objX[score] == 3
                    || type == 0 && objX[score] == 0 && gridLeft == 0 && objTimer[0] == 13)
                continue;
            int otherWidth = (absInt(objDestX[score] - objSpeedX[score]) + objType[score] * 2);
            if (isNear(objDestX[score], objDestX[gridLeft], (colWidth + otherWidth) / 2)
                    == 1 && (isNear(objDestY[score], objDestY[gridLeft], 1 + (objState[score] * 2)) == 1
                    || isNear(objSpeedY[score], objSpeedY[gridLeft],
                    absInt(objSpeedY[gridLeft] - objDestY[gridLeft]) + objState[score] * 2 + 1) == 1)) {

                if ((gridLeft != 0 && cursorY >= 1 && cursorY <= 3) && type == 5 && score == 0
                        && objLife[gridLeft] >= 4) {
                    objLife[gridLeft] = 3;
                }
                // pickup
                else if ((type == 0 || type == 1) && objX[score] == 6
                        && gridLeft == 0 && objY[score] != 3) {
                    switch (objY[score]) {
                        case 1:
                            targetCount += descriptionSeen[27];
                            objX[score] = 7;
                            playTrack(4);
                            break;
                        case 2:
                            unlockFlag(layer.third);
                            layer.second = 0;
                            this.playTrack(4);
                            objX[score] = 0;
                            objY[score] = 50 * (objLife[score] >> 12 & 15) + 50;
                            objType[score] = 22; // width
                            objState[score] = 21; // height
                            objDestY[score] = -spawnDelay;
                            break;
                        default:
                            break;
                    }

                    if (cursorY == 7 && objX[score] == 7) {
                        descriptionSeen[76] = score;
                        initEnemy();
                    }
                } else {

                    itemIndex = objState[score] * 2;

                    if (objSpeedY[gridLeft] <= objDestY[score] - itemIndex && objDestY[gridLeft] >= objDestY[score] - itemIndex) { // landing on top of the other unit
                        // This break leaves the whole unit loop, not just this pair. When two
                        // units of type 0 or 1 land on each other, the remaining units are not
                        // checked this frame.
                        if ((type == 0 || type == 1) && (objX[score] == 0
                                || objX[score] == 1))
                            break;

                        if (type == 0 || type == 1) {
                            // Player-type units need 15 more overlap on each side to stand on
                            // another unit, so edge contacts fall through to the push-apart
                            // branch.
                            if (isNear(objDestX[score], objDestX[gridLeft], (otherWidth + colWidth - 30) / 2) != 1)
                                continue;
                        }
                        objDestY[gridLeft] = objDestY[score] - itemIndex;
                        // hitIndex, and later objWidth, can hold a unit index here but a
                        // platform index at the platform landings. Code that reads objWidth as
                        // a platform index, as sparkX[objWidth[...]] does, relies on which
                        // case happened.
                        hitIndex = score;

                        objHeight[gridLeft] = 2;
                        timeLeft = 0;
                        if (cursorY == 9 && type == 5 && objTimer[gridLeft] == 19
                                && objX[score] == 4) {
                            timeLeft = 1;
                            scrollY = -5;
                        }
                        if ((type == 0 || type == 1) && (objLayer[gridLeft] & 16) == 16
                                || (objTimer[gridLeft] == 24 && objFlags[gridLeft] <= 2)
                                || timeLeft == 1) { // bounce
                            if (gridLeft == 0) {
                                scrollY = -5;
                                this.playTrack(14);
                            }

                            setUnitState(gridLeft, 21);
                            objColor[gridLeft] = trailCount;
                        }

                    } else {
                        // A unit standing on this one is not pushed sideways.
                        if (objHeight[score] == 2 && objWidth[score] == gridLeft) {
                            continue;
                        }
                        itemIndex = objDestY[score] > objDestY[gridLeft] ? score : gridLeft;
                        if (isNear(objDestY[score], objDestY[gridLeft], objState[score] * 2) != 1) {
                            if (isNear(objSpeedY[score], objSpeedY[gridLeft], objState[score] * 2) != 1)
                                continue;
                        }
                        int otherMidX = (objDestX[score] + objSpeedX[score]) / 2;
                        // half of the horizontal overlap
                        itemIndex = ((colWidth + otherWidth) / 2 - absInt(actorMidX - otherMidX)) / 2;

                        if (otherMidX < actorMidX && actorMidX < objDestX[score] || objSpeedX[gridLeft] > objSpeedX[score])
                            itemIndex = -itemIndex;
                        if (objWidth[score] >= 0 && (type == 0 || type == 1)) {
                            if (sparkX[objWidth[score]] == 6 && type == 4)
                                objDestX[gridLeft] -= itemIndex;
                            else if (sparkX[objWidth[score]] == 5 && type == 4)
                                objDestX[gridLeft] += itemIndex;
                            else if ((cursorY != 10 || gridLeft == 0 || score == 0 || type != 0
                                    && type != 1 || objX[score] != 0 && objX[score] != 1)
                                    && (objTimer[gridLeft] != 13 || objX[score] == 4 || objX[score] == 5)) {
                                // push the units apart
                                objDestX[gridLeft] -= itemIndex;
                                // Types 4, 5 and 6 are never pushed, so the moving unit takes the
                                // whole overlap by being shifted twice.
                                if (objX[score] != 4 && objX[score] != 6 && objX[score] != 5)
                                    objDestX[score] += itemIndex;
                                else
                                    objDestX[gridLeft] -= itemIndex;
                            }
                        }
                    }
                }
            }
        }

        if (type == 5) {
            if (cursorY >= 1 && cursorY <= 3)
                return;
            if (cursorY == 9 && objHeight[gridLeft] == 2 && objWidth[gridLeft] == 0) {
                objType[gridLeft] = 70;
                objState[gridLeft] = 52;
                playTrack(13);
                scrollY = 4;
                objLife[gridLeft] = 1;
                return;
            }
        }
        int halfH = (objState[gridLeft] * 2);

        // unit vs platform collision
        for (score = 0; score < cellSize; score++) {
            // Units of type 0 and 1 always use a half-width of 15 against platforms, whatever
            // objType holds.
            popupIndex = objType[gridLeft];
            if (type == 0 || type == 1)
                popupIndex = 15;
            if (objDestX[gridLeft] + popupIndex < sparkY[score] ||
                    objDestX[gridLeft] - popupIndex > sparkY[score] + sparkSpeedY[score]) {
                continue;
            }
            switch (sparkX[score]) {
                case 1:
                    popupIndex = sparkSpeedX[score] + sparkLife[score];
                    bonusTimer = sparkSpeedX[score];
                    // Platforms whose top is above -spawnDelay are ignored.
                    if (bonusTimer < -spawnDelay) {
                        break;
                    }
                    // vertical overlap of the unit with the platform
                    bonusValue = absInt(sparkLife[score]) + halfH
                            - (maxInt(objDestY[gridLeft], sparkSpeedX[score])
                            - minInt(objDestY[gridLeft] - halfH, sparkSpeedX[score] + sparkLife[score]));
                    if (bonusValue <= 0) {
                        if (objSpeedY[gridLeft] >= popupIndex && objSpeedY[gridLeft] <= bonusTimer) {
                            bonusValue = 1;
                        }
                    }
                    itemIndex = 0;
                    if (objTimer[gridLeft] == 19) {
                        itemIndex = 15;
                    }

                    // A landing counts if the unit was at most 10 past the surface last frame and
                    // now reaches it. Units in action 19 are caught 15 early. They are snapped one
                    // above the surface.
                    if (objSpeedY[gridLeft] <= popupIndex + 10 && objDestY[gridLeft] >= popupIndex - itemIndex) {
                        // landed on the platform
                        objDestY[gridLeft] = popupIndex - 1;
                        hitIndex = score;
                        objHeight[gridLeft] = 1;
                        if ((type != 0 && type != 1 || (objLayer[gridLeft] & 16) != 16)
                                && (objTimer[gridLeft] != 23 && objTimer[gridLeft] != 24 || objFlags[gridLeft] > 2)) {
                            if (gridLeft != 0 && type != 5 && (objLife[gridLeft] & 1) == 1 && objHeight[gridLeft] == 1
                                    && objWidth[gridLeft] > 0
                                    && (sparkX[objWidth[gridLeft]] == 1 || sparkX[objWidth[gridLeft]] == 0)
                                    && (objDestX[gridLeft] - objType[gridLeft] < sparkY[score]
                                    && objDestX[gridLeft] + objType[gridLeft] + 10 < sparkY[score] + sparkSpeedY[score]
                                    || objDestX[gridLeft] - objType[gridLeft] - 10 > sparkY[score]
                                    && objDestX[gridLeft] + objType[gridLeft] > sparkY[score] + sparkSpeedY[score])
                                    && (absInt(objDestX[0] - objDestX[gridLeft]) > 50 || objDestY[0] != objDestY[gridLeft])) {
                                setUnitState(gridLeft, 0);
                            }
                            // This break only leaves the switch, not the platform loop. A later
                            // platform can still move objDestY and replace hitIndex, so the last
                            // matching platform wins.
                            break;
                        }
                        setUnitState(gridLeft, 21);
                        objColor[gridLeft] = trailCount;
                        if (gridLeft == 0) {
                            scrollY = -5;
                            this.playTrack(14);
                            if (cursorY >= 1 && cursorY <= 3) {
                                targetCount += descriptionSeen[26] * 2;
                                queueEvent(0, 7);
                                break;
                            }
                            if (cursorY == 4 && objLife[2] == 0) {
                                descriptionSeen[52] = 0;
                                unlockStates[19] = 2;
                                markVisited();
                            }
                        }
                        break;
                    }
                    // Head bump from below. itemIndex is half the platform width minus the
                    // distance from the unit's swept centre to the platform centre. Example: width
                    // 60 at x 100 with the unit centre at 120 gives 30 - 20 = 10 > 0, so the unit
                    // is knocked into state 19.
                    if (objSpeedY[gridLeft] - halfH >= bonusTimer && objDestY[gridLeft] - halfH < bonusTimer) {
                        // hitting the platform from below
                        itemIndex = (sparkSpeedY[score] >> 1) -
                                absInt(((objDestX[gridLeft] + objSpeedX[gridLeft]) >> 1) -
                                        (sparkY[score] + (sparkSpeedY[score] >> 1)));
                        if (itemIndex > 0) {
                            setUnitState(gridLeft, 19);
                            objDestY[gridLeft] = sparkSpeedX[score] + 42;
                            // Clearing hitIndex keeps a head bump from counting as standing on the
                            // platform.
                            hitIndex = -1;
                            break;
                        }
                        // With the centre outside the platform, the unit is put just beside the
                        // nearer edge, half its width away.
                        if (objDestX[gridLeft] < sparkY[score] + (sparkSpeedY[score] >> 1)) {
                            objDestX[gridLeft] = sparkY[score] - objType[gridLeft];
                        } else {
                            objDestX[gridLeft] = sparkY[score] + sparkSpeedY[score] + objType[gridLeft];
                        }
                        if (gridLeft == 0 && objDestX[0] < 27) {
                            // Returning here skips the bounds clamp and the objWidth update
                            // for this frame.
                            this.handleCommand(107);
                            return;
                        }
                        break;
                    }
                    if (bonusValue > 0) { // push out sideways

                        itemIndex = sparkSpeedY[score] >> 1;
                        // When objSpeedX is exactly at the platform centre, neither branch runs and
                        // objDestX is left as it is.
                        if (objSpeedX[gridLeft] > sparkY[score] + itemIndex) {
                            objDestX[gridLeft] = sparkY[score] + sparkSpeedY[score] + objType[gridLeft];
                        } else if (objSpeedX[gridLeft] < sparkY[score] + itemIndex) {
                            objDestX[gridLeft] = sparkY[score] - objType[gridLeft];
                        }

                        if (objTimer[gridLeft] == 2 && gridLeft == 0) {
                            itemIndex = objDestX[gridLeft] - fadeLevel;
                        }
                    }
                    break;

                default:
                    // Kind 8, and kind 7 with sparkColor of 1 or 2, are not solid and are passed
                    // through.
                    if (sparkX[score] == 8 ||
                            (sparkX[score] == 7 && sparkColor[score] > 0 && sparkColor[score] < 3))
                        break;
                    popupIndex = sparkSpeedX[score] + sparkLife[score];

                    bonusTimer = sparkSpeedX[score];
                    if (bonusTimer < -spawnDelay) {
                        break;
                    }
                    itemIndex = 0;
                    if (objTimer[gridLeft] == 19) {
                        itemIndex = 15;
                    }
                    if (objSpeedY[gridLeft] <= popupIndex + 10 && objDestY[gridLeft] >= popupIndex - itemIndex) {
                        // landed on the platform
                        objDestY[gridLeft] = popupIndex - 1;
                        hitIndex = score;
                        objHeight[gridLeft] = 1;
                        // This holds for kind 6 with objTarget 0 and for kind 5 with objTarget
                        // 1.
                        if ((sparkX[score] - 5 == 1 - (objTarget[gridLeft] - 0)
                                && objTimer[gridLeft] == 0)) {
                            objFrame[gridLeft] = 3;
                        }
                        // Kind 3 turns into kind 4 on the first landing and never turns back here.
                        if (sparkX[score] == 3) {
                            sparkX[score] = 4;
                        }

                        if (((type == 0 || type == 1) && ((objLayer[gridLeft] & 16) == 16))
                                || ((objTimer[gridLeft] == 23
                                || objTimer[gridLeft] == 24) && objFlags[gridLeft] <= 2)) {
                            setUnitState(gridLeft, 21);
                            objColor[gridLeft] = trailCount;
                            if (sparkX[score] - 5 == 1 - (objTarget[gridLeft] - 0)) {
                                objFrame[gridLeft] = 3;
                            }
                            if (gridLeft == 0) {
                                scrollY = -5;
                                playTrack(14);
                                if (cursorY >= 1 && cursorY <= 3) {
                                    targetCount += descriptionSeen[26] * 2;
                                    queueEvent(0, 7);
                                }
                            }
                        }
                    }
                    break;
            }
        }
        if ((cursorY == 1 || cursorY == 2) && gridLeft == 0 && objTimer[gridLeft] == 13
                && objHeight[gridLeft] > -1 && objFlags[gridLeft] == 4) {
            targetCount += (descriptionSeen[26] * 2);
            queueEvent(0, 7);
        }
        // collectibles
        for (score = 0; score < dragY && (type == 0 || type == 1); score++) {
            if (trailLife[score] != 1 || (cursorFrame != 6 && gridLeft != 0))
                continue;

            popupTimer = absInt(objDestX[gridLeft] - objSpeedX[gridLeft]) + objType[gridLeft] * 2;
            if (isNear(trailX[score], objDestX[gridLeft], ((popupTimer + 10) >> 1)) != 1 ||
                    isNear(trailY[score], objDestY[gridLeft] + 5, objState[gridLeft] * 2 + 1) != 1)
                continue;
            if (gridLeft == 0) {
                if (cursorFrame == 6) {
                    dropX++;
                }
                this.playTrack(4);
                descriptionSeen[36]++;
                if (cursorY == 5) {
                    targetCount += descriptionSeen[27] >> 1;
                }
                trailLife[score] = 0;
                trailType[score] = 20;
                continue;
            }
            if ((objLayer[gridLeft] & 64) == 64 || objTimer[gridLeft] == 41)
                continue;
            // The top slots of the collectible arrays are kept per unit. Example: dragY 30,
            // gridTop 4, gridLeft 2 gives slot 28. Unit 0 never reaches here because of the
            // continue above.
            level = dragY - (gridTop - gridLeft);
            trailLife[level] = gridLeft + 100;
            trailX[level] = objDestX[gridLeft];
            trailY[level] = objDestY[gridLeft] - objState[gridLeft] * 2 - 10;
            // Bit 64 marks a unit as already carrying one. The check above stops it taking a
            // second.
            objLayer[gridLeft] = objLayer[gridLeft] | 64;
            trailLife[score] = 0;
        }

        if (cursorFrame == 6 && descriptionSeen[36] == descriptionSeen[35]) {
            if (descriptionSeen[37] == 0) {
                chainCount = descriptionSeen[43];
                descriptionSeen[47] = 1;
            }
            if (++descriptionSeen[37] > 20) {
                descriptionSeen[37] = 0;
                descriptionSeen[36] = 0;
                // descriptionSeen[35] is held at one below the pool size dragY - (gridTop - 1).
                if (++descriptionSeen[35] >= dragY - (gridTop - 1)) {
                    descriptionSeen[35] = dragY - (gridTop - 1) - 1;
                }
                // reactivate descriptionSeen[35] random free slots
                itemIndex = 0;
                popupTimer = randomInRange(0, dragY - (gridTop - 1));
                // This loop only ends after descriptionSeen[35] slots with trailLife 0 have been set
                // to 1. The pool must therefore hold at least that many free slots. After each hit a
                // new random start is drawn, and on a taken slot the scan steps forward and wraps
                // to 0.
                while (itemIndex != descriptionSeen[35]) {
                    if (trailLife[popupTimer] == 0) {
                        trailLife[popupTimer] = 1;
                        popupTimer = randomInRange(0, dragY - (gridTop - 1));
                        itemIndex++;
                    } else {
                        popupTimer++;
                    }
                    if (popupTimer >= dragY - (gridTop - 1)) {
                        popupTimer = 0;
                    }
                }
            }
        }

        // screen bounds
        if (cursorY == 8) {
            if (objDestX[gridLeft] <= -64) {
                // Wrapping also resets objSpeedX, or the next swept width would span the whole stage.
                objSpeedX[gridLeft] = objDestX[gridLeft] = gridHeight + 64;
            } else if (objDestX[gridLeft] > gridHeight + 64) {
                objDestX[gridLeft] = -64;
                objSpeedX[gridLeft] = objDestX[gridLeft];
            }
        } else if (cursorY == 7) {
            if (gridLeft == 0) {
                if (objDestX[0] < 10)
                    objDestX[0] = 10;
                else if (objDestX[0] > gridHeight - 10)
                    objDestX[0] = gridHeight - 10;
            }
        } else {
            // The 27 margin matches the objDestX[0] < 27 test after a head bump.
            if (objDestX[gridLeft] < 27) {
                objDestX[gridLeft] = 27;
            } else if (objDestX[gridLeft] > gridHeight - 27) {
                objDestX[gridLeft] = gridHeight - 27;
            }

            if (cursorY == 10 && objDestY[gridLeft] > sparkSpeedX[2] + sparkLife[2]) {
                objDestY[gridLeft] = sparkSpeedX[2] + sparkLife[2];
            }
        }

        if (hitIndex == -1) {
            if (((type == 0 || type == 1) && (objLayer[gridLeft] & 8) == 8)) {
                setUnitState(gridLeft, 19);
            }
        } else if (gridLeft == 0 && objTimer[gridLeft] != 23) {
            itemStates[11] = 0;

            itemStates[10] = -1;
        }
        // This catches the first frame after leaving a surface: the unit had contact last frame,
        // has none now and is in state 19.
        if (gridLeft == 0 && objWidth[gridLeft] > 0 && hitIndex == -1 && objTimer[gridLeft] == 19) {
            itemStates[11] = 2;
            itemStates[6] = 0;
        }
        // objWidth is written last on purpose. The checks above read it as the previous
        // frame's contact, e.g. the test just before sees "was resting, now airborne while in
        // state 19".
        objWidth[gridLeft] = hitIndex;

        // This compares against -descriptionSeen[24], so it depends on that value being set for the
        // current stage.
        if (gridLeft == 0 && objDestY[0] - 42 > -descriptionSeen[24] && descriptionSeen[2] == 0) {
            this.handleCommand(107);
            return;
        }
    }

    private static final void drawPanel() {
        final int RX = 12;
        // frame drawn twice: shadow first, then the frame itself
        for (score = 0; score < 2; score++) {
            setTextColor(score == 1 ? 0 : descriptionSeen[39]);
            level = (1 - score) * 2;
            drawHLine(RX + level, RX + descriptionSeen[44] + level, 9 + level);
            fillRectCorners(RX + level, 18 + level, RX + descriptionSeen[44] + level, 19 + level);
            fillRectCorners(RX - 1 + level, 10 + level, RX + level, 18 + level);
            fillRectCorners(RX + descriptionSeen[44] - 1 + level, 10 + level, RX + descriptionSeen[44] + 1 + level, 18 + level);
        }

        setTextColor(3);
        if (descriptionSeen[47] == 1) {
            setTextColor(0x89);
        }
        fillRectCorners(RX + 1, 10, RX + descriptionSeen[44] - 1, 18);

        drawVLine(RX, 11, 17);
        drawVLine(RX + descriptionSeen[44], 11, 17);

        // The health ratio is taken in tenths of a percent, then cut to whole percent. For
        // example, health 450 of maximum 600 gives 45000 / 60 = 750, which is 75 percent.
        // descriptionSeen[43] must be at least 10, or the divisor is zero.
        bonusValue = chainCount * 100 / (descriptionSeen[43] / 10);
        bonusTimer = bonusValue / 10;
        // This is the number of lit segments out of descriptionSeen[45]; at 100 percent or more
        // every segment is lit.
        popupIndex = (bonusTimer >= 100) ? descriptionSeen[45] : (bonusTimer * descriptionSeen[45] / 100);

        for (score = 0; score < descriptionSeen[45]; score++) {
            itemIndex = 2;

            if (score < popupIndex) {
                // The first four segments share one colour. The next twenty step to a new colour
                // every four segments (0x6d, 0x71, ...), and any further segments use 0x89.
                itemIndex = (score < 4) ? 0x4e : ((score < 24) ? (0x6d + (score - 4) / 4 * 4) : 0x89);
            }

            setTextColor(itemIndex);
            fillRectCorners(14 + score * 3, 12, 14 + score * 3 + 1, 16);
        }

        // The marker's x follows the fill: 17 plus the same percentage of the frame width
        // descriptionSeen[44].
        descriptionSeen[46] = 17 + bonusTimer * descriptionSeen[44] / 100;
        final int HY = 10;
        for (score = 0; score < 2; score++) {
            drawImageMirrored(descriptionSeen[46] - score, HY, 15, score);
        }

        bonusValue = 0;
        if (itemStates[14] == 0) {
            if (bonusTimer < 30) {
                drawImage(descriptionSeen[46], HY, 16);
            } else if (bonusTimer > 70) {
                for (score = 0; score < 2; score++) {
                    drawImageMirrored(descriptionSeen[46] - score, HY, 17, score);
                }
            }
        }

        // When descriptionSeen[47] is 1, the flash overlay is drawn and the state moves to 2. On
        // the next frame it falls to 0, so the flash lasts one frame.
        if (descriptionSeen[47] == 1 || itemStates[14] == 1) {
            for (score = 0; score < 2; score++) {
                drawImageMirrored(descriptionSeen[46] - score, HY, 18, score);
                if (itemStates[14] == 1) {
                    drawImageMirrored(descriptionSeen[46] - score, HY, 73, score);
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
        if (cursorY == 8) {
            return;
        }

        final int AX = 19;

        setTextColor(3);
        drawHLine(AX, 84, cursorX);
        drawHLine(AX, 84, cursorX + 3 + 2);

        setTextColor(0);
        drawHLine(AX - 1, 85, cursorX - 1);
        drawHLine(AX - 1, 85, cursorX + 3 + 3);

        for (level = 0; level < 2; level++) {
            drawImageMirrored(AX + 66 * level, cursorX, 33, level);
        }

        // The normal icon shows only while the bar is below 100 and not on an odd tick of a blink
        // (descriptionSeen[49] == 1).
        if (descriptionSeen[48] < 100 && (descriptionSeen[49] != 1 || stageIndex % 2 != 1)) {
            for (level = 0; level < 2; level++) {
                drawImageMirrored(AX - 10 + level, cursorX - 5, 34, level);
            }
        } else {
            // blinking variant of the bar icon
            for (level = 0; level < 2; level++) {
                drawImageMirrored(AX - 10 + level, cursorX - 5, 35, level);
            }
        }

        setTextColor(0);
        fillRectCorners(AX, cursorX + 1, AX + 65, cursorX + 3 + 1);

        setTextColor(34);
        if (descriptionSeen[49] == 1) {
            setTextColor(3 * 32 + 18);
        }
        if (descriptionSeen[48] > 0) {
            // descriptionSeen[48] is already a percentage, so the fill is that share of the
            // 65-pixel track.
            int len = descriptionSeen[48] * 100 / 100;
            fillRectCorners(AX, cursorX + 1, AX + 65 * len / 100, cursorX + 3 + 1);
        }
    }

    private static final void drawLabels() {
        if (descriptionSeen[77] == 0 || cursorY == 10) {
            highScore = 33;
            bonus = stageX - 4;
            // Level type 10 shows only the first entry, drawn with type 19 instead of 18.
            for (score = 0; score < ((cursorY == 10) ? 1 : 2); score++) {
                if (score == 0) {
                    timeLimit = 9;
                    timeLeft = 3;
                    bonusValue = dropX;
                } else {
                    timeLimit = 15;
                    timeLeft = -1;
                    bonusValue = descriptionSeen[18];
                }

                // Text is right-aligned: bonus is the right edge, and the call returns the new
                // left edge for the next item.
                bonus = drawTimeText(bonusValue, bonus, highScore + timeLeft, (cursorY == 10) ? 19 : (18 + score));

                if (score == 0 && cursorY != 10) {
                    bonus -= 9;
                    drawImage(bonus--, highScore, 36);
                }
            }
        }

        if (descriptionSeen[77] == 5 || descriptionSeen[77] == 1 || descriptionSeen[77] == 2 || descriptionSeen[77] == 3 || descriptionSeen[77] == 4) {
            bonus = stageX - 10;
            highScore = 33;
            // Modes 1 and 4 draw no icon, so the number starts at stageX - 10.
            if (!(descriptionSeen[77] == 4 || descriptionSeen[77] == 1)) {
                bonus -= getImageWidth(39 + (descriptionSeen[77] - 1));
                drawImage(bonus + 2, highScore + 14, 39 + (descriptionSeen[77] - 1));
            }

            bonus = drawTimeText(dropX, bonus, highScore + 3, 10);

            if (cursorY == 10) {
                return;
            }

            bonus -= getImageWidth(36) - 2;
            drawImage(bonus--, highScore, 36);
            bonus = drawTimeText(descriptionSeen[18], bonus, highScore - 1, 11);
        }
    }

    private static final void drawSummary() {
        bonusTimer = stageX - 16 - 2;
        timeLeft = 0;
        // The 145-pixel frame ends at stageX - 14. With a width of 240 it spans x = 81 to
        // 226.
        unlockStates[7] = bonusTimer - 141;
        unlockStates[8] = 6;
        drawFrame();
        nameBuffer = intToString(nameBuffer, moveLimit);

        bonus = drawTimeText(moveLimit, bonusTimer, 8, 11);
        // unlockStates[5] holds the digit count of the moveLimit call just made, so it must be
        // read before any other drawTimeText call.
        timeLeft = unlockStates[5];

        // moveLimit becomes the low four digits and moveCount the higher ones. For example,
        // moveLimit 37 and moveCount 2 read as 20037.
        if (moveCount > 0) {
            // pad with zeros up to four digits
            for (lives = 4 - timeLeft; lives > 0; lives--) {
                bonus = drawTimeText(0, bonus, 8, 11);
            }

            drawTimeText(moveCount, bonus, 8, 11);
        }

        unlockStates[26] = stageX - 13;
        unlockStates[27] = 36;
        drawHud2();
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
        clearFrame();
        // This reduces to 1 < itemStates[7] < 8. In that range the counter drops by 2 per call:
        // once here and once below.
        if (itemStates[7] <= 8 && itemStates[7] < 8 && itemStates[7] > 1) {
            itemIndex = pathX[objValue[0]];
            popupTimer = pathY[objValue[0]];
            // The value -127 in pathX means no overlay. It is left unflipped so that the loop
            // below still recognises it.
            if (objTarget[0] == 1 && itemIndex != -127) {
                itemIndex = -itemIndex;
            }

            for (score = 0; score < 2 && itemIndex != -127; score++) {
                drawImageMirrored(-fadeLevel - scrollX + objDestX[0] + itemIndex, fadeStep + scrollY + objDestY[0] + popupTimer, 5 + (stageIndex + score) % 2, score);
            }
            // The image slides left as the counter falls. With a width of 240, counts 7, 5 and 3
            // give x = 200, 120 and 40.
            drawImage(stageX - stageX / 6 * (8 - itemStates[7]),
                    maxInt(0, flashColor + objDestY[0] - objState[0] - 15 - getImageHeight(7)),
                    7);
            itemStates[7]--;
        }

        // Only the decrement that lands exactly on 0 switches unit 0 to type 1. Values of 8 and
        // above count down by one without drawing.
        if (--itemStates[7] == 0) {
            objX[0] = 1;
        }
    }

    /**
     * The result is both returned and left in unlockStates[9].
     */
    private static final int lookupValue(int unitIndex, int kind, int index) {
        unlockStates[9] = 0;
        // A negative index yields 0 and skips every table.
        if (index < 0) return 0;

        if (objX[unitIndex] == 1) {
            if (objTimer[unitIndex] == 4 || objTimer[unitIndex] == 6 ||
                    objTimer[unitIndex] == 9 || objTimer[unitIndex] == 13 ||
                    objTimer[unitIndex] == 11 ||
                    objTimer[unitIndex] == 15 || objTimer[unitIndex] == 17) {
                unlockStates[9] = 1;
            }
        } else if (objX[unitIndex] == 6 || objX[unitIndex] == 4) {
            if (objTimer[unitIndex] == 27) {
                unlockStates[9] = 1;
            }
        } else if (objX[unitIndex] == 5) {
            unlockStates[9] = 1;
        }

        // Some unit type and action pairs read the next row (action + 1).
        unlockStates[9] = unlockStates[9] + objTimer[unitIndex];
        // NOTE: получение основного значения
        if (kind == 0) {
            if (index == 0) {
                unlockStates[9] = frameOffsetsX[unlockStates[9]];
            } else {
                unlockStates[9] = imageOffsetsX[frameOffsetsY[unlockStates[9]] + index - 1];
            }
        } else if (kind == 1) {
            if (index == 0) {
                unlockStates[9] = imageLookup[frameFlags[unlockStates[9]]];
            } else {
                unlockStates[9] = imageOffsetsY[frameOffsetsY[unlockStates[9]] + index - 1];
            }
        } else if (kind == 2) {
            if (index == 0) {
                unlockStates[9] = imageLookup[1 + frameFlags[unlockStates[9]]];
            } else {
                unlockStates[9] = imageFlags[frameOffsetsY[unlockStates[9]] + index - 1];
            }
        } else {
            if (index == 0) {
                unlockStates[9] = imageLookup[3 + frameFlags[unlockStates[9]]];
            } else if (index == 1) {
                unlockStates[9] = imageLookup[2 + frameFlags[unlockStates[9]]];
            } else {
                unlockStates[9] = imageLookup[frameFlags[unlockStates[9]] + index];
            }
        }
        // NOTE: преобразование основного значения
        if (kind == 2 || kind == 1) {
            // For kinds 1 and 2 with index above 0, the value is scaled by 1.5 and then by (8 +
            // bits 4–7 of objOwner) / 10, so 0.8 to 2.3, truncating at each step. For example, 20
            // becomes 30, then 24 with nibble 0.
            if (index > 0) {
                unlockStates[9] = unlockStates[9] * 3 / 2;
                unlockStates[9] = unlockStates[9] * (8 + (objOwner[unitIndex] >> 4 & 0xf)) / 10;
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
        itemIndex = 0;
        for (score = 1; score < 9; score++) {
            // The search starts at x = 0, so only negative positions count. If none qualify, slot
            // 0 is used at x 0. A value of -9999 marks an empty slot, and type 7 is skipped.
            if (objDestX[score] != -9999 && objX[score] != 7 && objDestX[score] < itemIndex) {
                itemIndex = objDestX[score];
                timeLeft = score;
            }
        }

        popupTimer = randomInRange(0, 20);
        if (popupTimer < 3) {
            objX[descriptionSeen[76]] = 6;
            objY[descriptionSeen[76]] = 3;
            bonusTimer = 1;
            popupIndex = 1;
            bonusValue = 51;
            objTimer[descriptionSeen[76]] = 0;
        } else {
            if (popupTimer == 3) {
                setUnitSlot(descriptionSeen[76], 5, -30, -495);
                objLife[descriptionSeen[76]] = 18 - randomInRange(0, 14);
                return;
            }
            objX[descriptionSeen[76]] = 4;
            popupTimer = trigValue(minInt(90, dropX / 5));
            popupIndex = popupTimer / 100 + (randomInRange(0, 100) < 5 ? 2 : 1);
            bonusTimer = 1 + randomInRange(0, 4 + popupTimer / 18);
            bonusValue = 30;
            objY[descriptionSeen[76]] = popupIndex * bonusTimer * 25;
        }
        // objType and objState hold half the width and half the height, each derived as
        // cells × cell size / 2.
        objType[descriptionSeen[76]] = popupIndex * bonusValue >> 1;
        objState[descriptionSeen[76]] = bonusTimer * bonusValue >> 1;
        // The gap is measured from edge to edge: the leftmost unit's left half, a random spacing
        // in cells, and then this unit's own half width.
        objDestX[descriptionSeen[76]] = itemIndex - objType[timeLeft] - (randomInRange(0, 2) + popupIndex) * bonusValue - objType[descriptionSeen[76]];
        objSpeedX[descriptionSeen[76]] = objDestX[descriptionSeen[76]];
        // A unit placed beyond -750 is marked type 7, which the leftmost search ignores.
        if (objDestX[descriptionSeen[76]] < -750) {
            objX[descriptionSeen[76]] = 7;
        }
        objDestY[descriptionSeen[76]] = -495;
        objSpeedY[descriptionSeen[76]] = objDestY[descriptionSeen[76]];
        objTimer[descriptionSeen[76]] = 0;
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
                // In cursorY 1 and 2 each type owns a pair of slots: type 0 uses 1..2, type -2
                // uses 3..4, type 5 uses 5..6. A slot is free when its objX is 7. If both are
                // taken, nothing is spawned.
                if (cursorY == 1 || cursorY == 2) {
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
                    while (level < slot + 2 && objX[level] != 7) {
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
                    while (level < gridTop && objX[level] != 7) {
                        ++level;
                    }
                }
            }
            else {
                // Boss slots are taken while trailLife is 1, and only the first dragY entries
                // are searched.
                level = 0;
                while (level < dragY && trailLife[level] == 1) {
                    ++level;
                }
            }
            if (level == gridTop) {
                return;
            }
            slot = level;
        }
        if (type == -1) {
            if (x == -1) {
                // Centres the boss on box y horizontally, using half of sparkSpeedY[y], and places it
                // 15 above the box's lower edge. Example: sparkY 40, sparkSpeedY 30 gives x = 55.
                trailX[slot] = sparkY[y] + (sparkSpeedY[y] >> 1);
                trailY[slot] = sparkSpeedX[y] + sparkLife[y] - 15;
            }
            else if (x != -2) {
                trailX[slot] = x;
                trailY[slot] = y;
            }
            trailLife[slot] = 1;
        }
        else {
            // Type 2 ignores x and y; its position is derived from the existing objDestX and objDestY in
            // case 2.
            if (type != 2) {
                if (x == -1) {
                    objDestX[slot] = sparkY[y] + (sparkSpeedY[y] >> 1);
                    objDestY[slot] = sparkSpeedX[y] + sparkLife[y];
                }
                else if (x != -2) {
                    objDestX[slot] = x;
                    objDestY[slot] = y;
                }
            }
            switch (type) {
                case -2: {
                    objX[slot] = 6;
                    objY[slot] = 1;
                    objType[slot] = (objState[slot] = 3);
                    objTimer[slot] = 0;
                    break;
                }
                case 0: {
                    objX[slot] = type;
                    // Reads bits 12..15 of the slot's previous objLife, so this must run
                    // before anything rewrites objLife for this slot. Nibble 3 gives 3 * 50 +
                    // 50 = 200; the range is 50..800.
                    objY[slot] = (objLife[slot] >> 12 & 0xF) * 50 + 50;
                    if (cursorFrame == 4) {
                        objY[slot] = 1;
                    }
                    if (cursorY == 10) {
                        if (slot == 0) {
                            descriptionSeen[60] = 0;
                        }
                        objY[slot] = 100;
                    }
                    objType[slot] = 22;
                    objState[slot] = 21;
                    // A box-placed type 0 skips the random level-data position and the bonus roll.
                    if (x == -1) {
                        if (cursorY == 1) {
                            objLife[slot] |= 1;
                            setSpriteFrame(slot, 0);
                        }
                        setUnitState(slot, 0);
                        break;
                    }
                    // Layout of levelSettings[dragX]: byte 0 holds the count n, bytes 1..n the
                    // tile columns and bytes n+1..2n the matching tile rows. objFrame holds n only
                    // until it is set to 2 below.
                    objFrame[slot] = getUnsignedByte(levelSettings[dragX], 0);
                    level = randomInRange(0, objFrame[slot]);
                    objDestX[slot] = getUnsignedByte(levelSettings[dragX], 1 + level) * 16;
                    // Tile rows in levelSettings are counted from the stage's top row, so byte 2 of
                    // levelLayouts[dragX] is subtracted and one row added before scaling.
                    // Example: row byte 10, top row 4 gives (10 - 4 + 1) * 16 = 112.
                    objDestY[slot] = (getUnsignedByte(levelSettings[dragX], 1 + objFrame[slot] + level) - getUnsignedByte(levelLayouts[dragX], 2) + 1) * 16;
                    objX[slot] = 0;
                    setUnitState(slot, 23);
                    objFrame[slot] = 2;
                    // randomInRange runs only when bit 0x4 of layer.first is set, because of
                    // short-circuit evaluation. A nonzero layer.second means a slot already
                    // holds the pick, and no second one is made.
                    if ((layer.first & 0x4) == 0x4 && randomInRange(0, 100) < 5 && layer.second == 0) {
                        // For cursorFrame values other than 6, 5, 3 and 2, layer.third keeps its
                        // previous value.
                        if (cursorFrame == 6) {
                            layer.third = 1;
                        }
                        else if (cursorFrame == 5) {
                            layer.third = 17;
                        }
                        else if (cursorFrame == 3) {
                            layer.third = 23;
                        }
                        else if (cursorFrame == 2) {
                            layer.third = 11;
                        }
                        layer.second = slot;
                        int available = 1;
                        // layer.third indexes a 32-bit set split into 16-bit halves: 0..15 in
                        // itemStates[0] and itemStates[2], 16..31 in itemStates[1] and itemStates[3]. Example: 23
                        // tests bit 7 of itemStates[1] and itemStates[3]. Values of 32 and up always count
                        // as available.
                        if (layer.third < 16) {
                            if ((itemStates[0] & 1 << layer.third) != 0x0 || (itemStates[2] & 1 << layer.third) != 0x0) {
                                available = 0;
                            }
                        }
                        else if (layer.third < 32 && ((itemStates[1] & 1 << layer.third - 16) != 0x0 || (itemStates[3] & 1 << layer.third - 16) != 0x0)) {
                            available = 0;
                        }
                        // If either flag word already has the bit, the pick is dropped by clearing
                        // layer.second, so another spawn can try again.
                        if (available == 0) {
                            layer.second = 0;
                        }
                    }
                    break;
                }
                case 2: {
                    // Type 2 keeps the old objX in objLayer before overwriting it, and
                    // converts the stored position by the current anchor, camera and velocity
                    // values instead of taking x and y.
                    objLayer[slot] = objX[slot];
                    objX[slot] = type;
                    objDestX[slot] = -fadeLevel - scrollX + objDestX[slot];
                    objDestY[slot] = fadeStep + scrollY + objDestY[slot];
                    objFlags[slot] = 6;
                    break;
                }
                case 5: {
                    objX[slot] = 5;
                    objType[slot] = 5;
                    objState[slot] = 9;
                    objY[slot] = 80;
                    if (cursorY == 1 || cursorY == 2) {
                        objY[slot] = 1;
                    }
                    setUnitState(slot, 19);
                    objFrame[slot] = 4;
                    objTarget[slot] = (objValue[slot] = 0);
                    if (cursorY == 9) {
                        // Health grows with depth. With objDestY 100, (-300 - 100) / -20 = 20 goes to
                        // absInt, and 11 plus a roll between 6 and 15 is added.
                        objLife[slot] = absInt((-300 - objDestY[slot]) / -20) + 11 + randomInRange(6, 15);
                        break;
                    }
                    if (cursorY >= 1 && cursorY <= 3) {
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
            objSpeedX[slot] = objDestX[slot];
            objSpeedY[slot] = objDestY[slot];
        }
    }
    
    private static final void drawActorMarker() {
        // These offsets must match the ones in drawActorInfo, or the text will not land inside
        // this marker.
        if (maxCombo == 100 && (cursorY == 8 || cursorY == 12)) {
            bonusTimer = 10 * ((objTarget[gridLeft] == 0) ? -1 : 1);
            bonusValue = -6;
        }
        else {
            bonusTimer = getUnsignedByte(mapTable[12], objLayer[gridLeft]);
            bonusValue = getUnsignedByte(mapTable[13], objLayer[gridLeft]);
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
        itemIndex = flashTimer + objDestX[gridLeft] + bonusTimer;
        popupTimer = flashColor + objDestY[gridLeft] + bonusValue;
        int left;
        int top;
        int right;
        int bottom;
        if (objLife[gridLeft] == 0) {
            // Clamps the box top, popupTimer - 97, to 0 so a box near the top of the screen
            // stays on screen.
            if (popupTimer - 97 < 0) {
                popupTimer = 97;
            }
            for (level = 0; level < 2; ++level) {
                // Two mirrored halves 40 px apart, starting 18 px left of the anchor.
                drawImageMirrored(itemIndex + 2 - 20 + 40 * level, popupTimer - 97, 20, level);
                drawImageMirrored(itemIndex + 2 - 20 + 40 * level, popupTimer - 97 + 37, 21, level);
                setTextColor(3);
                fillRectCorners(itemIndex + 2 - 20, popupTimer - 97 + 37 * level, itemIndex + 2 - 20 + 40, popupTimer - 97 + 37 * level + 1);
            }
            drawImage(itemIndex, popupTimer - 97 + getImageHeight(20) + getImageHeight(21) - 5, 22);
            setTextColor(0);
            left = itemIndex + 2 - 20;
            top = popupTimer - 97 + 2;
            right = itemIndex + 2 - 20 + 40;
            bottom = popupTimer - 97 + 37 - 1;
        }
        else {
            // Panels for actors with health are centred horizontally on the screen. Only the
            // pointer image below still follows the actor's x.
            itemIndex = hintTimer - 75;
            popupTimer = maxInt(popupTimer - 138 - 10, 3);
            setTextColor(3);
            for (level = 0; level < 2; ++level) {
                // For i = 1 this gives stageX - (w + 20), the mirror of the left position.
                // Example: stageX 240 with image width 10 gives 30 and 210.
                drawImageMirrored(getImageWidth(20) + 20 + (stageX - 2 * (getImageWidth(20) + 20)) * level, popupTimer, 20, level);
                drawImageMirrored(getImageWidth(21) + 20 + (stageX - 2 * (getImageWidth(21) + 20)) * level, popupTimer + getImageHeight(20) + 2 * stageState + getImageHeight(21), 21, level);
                fillRectCorners(getImageWidth(20) + 20, popupTimer + (getImageHeight(20) + 2 * stageState + getImageHeight(21)) * level, getImageWidth(20) + 20 + stageX - 2 * (getImageWidth(21) + 20), popupTimer + (getImageHeight(20) + 2 * stageState + getImageHeight(21)) * level + 1);
                fillRectCorners(20 + (stageX - 40 - 2) * level, popupTimer + getImageHeight(20), 20 + (stageX - 40 - 2) * level + 1, popupTimer + getImageHeight(20) + 2 * stageState + 1);
            }
            drawImage(flashTimer + objDestX[gridLeft] + bonusTimer, popupTimer + getImageHeight(20) + 2 * stageState + getImageHeight(21) - 2, 22);
            setTextColor(0);
            fillRectCorners(getImageWidth(20) + 20, popupTimer + 2, getImageWidth(20) + 20 + stageX - 2 * (getImageWidth(20) + 20), popupTimer + getImageHeight(20) + 2 * stageState + getImageHeight(21) - 1);
            left = 22;
            top = popupTimer + getImageHeight(20);
            right = stageX - 20 - 2 - 1;
            bottom = popupTimer + getImageHeight(20) + 2 * stageState + 1;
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
        if (maxCombo == 100 && (cursorY == 8 || cursorY == 12)) {
            timeLimit = 10 * ((objTarget[gridLeft] == 0) ? -1 : 1);
            starCount = -6;
        }
        else {
            timeLimit = getUnsignedByte(mapTable[12], objLayer[gridLeft]);
            starCount = getUnsignedByte(mapTable[13], objLayer[gridLeft]);
            if (timeLimit > 127) {
                timeLimit -= 256;
            }
            if (starCount > 127) {
                starCount -= 256;
            }
        }
        timeLimit = timeLimit * 3 / 2;
        starCount = starCount * 3 / 2;
        itemIndex = flashTimer + objDestX[gridLeft] + timeLimit;
        popupTimer = flashColor + objDestY[gridLeft] + starCount;
        if (objLife[gridLeft] == 0) {
            if (popupTimer - 97 < 0) {
                popupTimer = 97;
            }
            setColorsAligned(3, 4, 1);
            nameBuffer = strcpy(nameBuffer, descriptionTexts[21 + objLayer[gridLeft]]);
            drawTextLine(itemIndex + 2, popupTimer - 97 + getImageHeight(20) / 3, nameBuffer);
            return;
        }
        itemIndex = hintTimer - 75;
        popupTimer = maxInt(popupTimer - 138 - 10, 3) + 7;
        itemIndex -= 8;
        popupTimer += 6;
        // The wrap width must be set before wrapTextLines runs.
        tween.maxWidth = 159;
        // descriptionSeen[52] picks the text source: 0 uses per-actor entries, with two entries per
        // actor in the 34 table; 1 uses 78 + descriptionSeen[57]. Any other value reuses the previous
        // scoreText.
        if (descriptionSeen[52] == 0) {
            unlockStates[18] = objLayer[gridLeft];
            checkReady2();
            if (descriptionSeen[21] == 0) {
                scoreText = strcpy(scoreText, descriptionTexts[((descriptionSeen[20] == 0) ? 66 : 54) + objLayer[gridLeft]]);
            }
            else {
                scoreText = strcpy(scoreText, descriptionTexts[34 + objLayer[gridLeft] * 2 + descriptionSeen[16]]);
            }
        }
        else if (descriptionSeen[52] == 1) {
            scoreText = strcpy(scoreText, descriptionTexts[78 + descriptionSeen[57]]);
        }
        wrapTextLines();
        // descriptionSeen[54] names the descriptionSeen entry that holds the last page index, with 3 lines per
        // page. Seven lines give (7 - 1) / 3 = 2. Actor attribute 3 outside level 12 gets one
        // extra page for the selection drawn below.
        descriptionSeen[descriptionSeen[54]] = (tween.lineCount - 1) / 3 + ((objLayer[gridLeft] == 3 && cursorY != 12 && descriptionSeen[21] == 0) ? 1 : 0);
        setColorsAligned(3, 4, 0);
        // fallSpeed is the current page; at most 3 lines are drawn, and fewer on the last page.
        for (level = 0; level < 3 && fallSpeed * 3 + level < tween.lineCount; ++level) {
            drawText(itemIndex - 3, popupTimer + level * stageState, lineTexts[fallSpeed * 3 + level]);
        }
        // The continue marker blinks on even stageIndex values while more pages follow.
        if (fallSpeed < descriptionSeen[descriptionSeen[54]] && stageIndex % 2 == 0) {
            drawImage(stageX / 2, popupTimer + level * stageState + 5, 106);
        }
        descriptionSeen[55] = 1;
        // On the extra page the selection replaces the text, and the method returns before the
        // level 12 buttons.
        if (objLayer[gridLeft] == 3 && descriptionSeen[55] == 1 && fallSpeed == descriptionSeen[descriptionSeen[54]] && descriptionSeen[21] == 0) {
            prepareSelection();
            finishSelection();
            drawText(itemIndex - 3, popupTimer, helpTexts[35]);
            // bonusTimer alternates between 45 and 46, choosing both the image (386 or 387) and the
            // pathX and pathY entries.
            bonusTimer = 45 + stageIndex % 2;
            drawImageMirrored(itemIndex + 75, popupTimer + stageState + 39, 341 + bonusTimer, 0);
            drawImageMirrored(itemIndex + 75 + pathX[bonusTimer], popupTimer + stageState + 39 + pathY[bonusTimer], 229, 0);
            return;
        }
        // Two buttons 60 px apart, highlighted by animFrames[8]. The highlighted one uses image 142
        // + index, the same ids the unhighlighted drawImageSet calls use.
        if (cursorY == 12 && descriptionSeen[58] == 0 && descriptionSeen[55] == 1) {
            bonus = itemIndex + 21;
            highScore = popupTimer + 2 * stageState;
            for (score = 0; score < 2; ++score) {
                setTextColor((animFrames[8] == score) ? 127 : 1);
                fillRoundRectCorners(bonus + 60 * score, highScore, bonus + 60 * score + 46, highScore + 15, 2);
                if (animFrames[8] == score) {
                    drawImage(bonus + 60 * score, highScore, 79 + (63 + score));
                }
                else if (score == 0) {
                    drawImageSet(bonus + 60 * score, highScore, 142, 1464, 63);
                }
                else {
                    drawImageSet(bonus + 60 * score, highScore, 143, 1549, 64);
                }
            }
        }
    }
    
    private static final void drawIconRow() {
        bonusValue = stageY + (sparkSpeedX[0] + sparkLife[0]) + 15;
        itemIndex = getUnsignedByte(mapTable[27], descriptionSeen[66]);
        // Each of the n icons is 13 px wide with 4 px gaps, so the row spans 13n + 4(n - 1). Five
        // icons give 81, starting 41 px left of hintTimer.
        bonusTimer = hintTimer - (13 * itemIndex + 4 * (itemIndex - 1)) / 2 - 1;
        setTextColor(0);
        fillRoundRectCorners(bonusTimer - 10, stageY + (sparkSpeedX[0] + sparkLife[0]) + 4, hintTimer + (hintTimer - bonusTimer) - 4, stageY + (sparkSpeedX[0] + sparkLife[0]) + 28, 2);
        for (level = 0; level < itemIndex; ++level) {
            popupTimer = getUnsignedByte(patternTable[descriptionSeen[66] * 2], level);
            // Code 126 becomes 16 or 17 depending on the facing of unit 0.
            if (popupTimer == 126) {
                popupTimer = 16 + objTarget[0];
            }
            // Codes 16 and 17 share image 23; 17 draws it mirrored.
            if (popupTimer == 16 || popupTimer == 17) {
                timeLeft = ((popupTimer == 16) ? 0 : 1);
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
                drawImageSet(bonusTimer, bonusValue, 0 + (24 + (popupTimer - 18)), 1634, 0 + (24 + (popupTimer - 18)));
            }
            else {
                drawImageSet(bonusTimer, bonusValue, 0 + (24 + (popupTimer - 18)), 1713, 0 + (24 + (popupTimer - 18)));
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
            if (descriptionSeen[67] == 2 && descriptionSeen[65] == itemIndex - 1) {
                for (level = -1; level < 2; ++level) {
                    for (lives = -1; lives < 2; ++lives) {
                        for (score = 0; score < 4; ++score) {
                            drawCircle(hintTimer + level, hintIndex + lives, 35 + score * 3, 35 + score * 3);
                        }
                    }
                }
            }
            else if (descriptionSeen[67] == 1) {
                // Twelve shifted pairs of diagonals form a thick cross.
                for (score = 0; score < 12; ++score) {
                    drawLine(hintTimer - score - 35 + 6, hintIndex - 35 - 12, hintTimer - score + 35 + 6, hintIndex + 35 + 12);
                    drawLine(hintTimer + score + 35 - 6, hintIndex - 35 - 12, hintTimer + score - 35 - 6, hintIndex + 35 + 12);
                }
            }
        }
    }
    
    private static final void drawPanelFrame() {
        fillScreen(133);
        setTextColor(90);
        fillRectColor(stageType, stageCount, stageX - stageType, stageWidth - stageCount, 5);
        drawImage(hintTimer - 84, maxInt(1, hintIndex - 115), 53);
        drawInventoryGrid();
    }
    
    private static final void drawInventoryGrid() {
        setColorsAligned(3, 4, 1);
        popupTimer = maxInt(21, hintIndex - 90);
        for (score = 0; score < 4; ++score, popupTimer += 19) {
            itemIndex = hintTimer - 85;
            for (lives = 0; lives < 8; ++lives, itemIndex += 22) {
                // Cells are numbered row * 8 + column, 0..31. Example: row 2, column 3 is 19,
                // which is bit 3 of itemStates[1].
                popupIndex = score * 8 + lives;
                if (popupIndex < 16) {
                    bonusTimer = itemStates[0];
                }
                else {
                    bonusTimer = itemStates[1];
                    popupIndex -= 16;
                }
                bonusTimer = (bonusTimer >> popupIndex & 0x1);
                // Only the cell at row descriptionSeen[74], column descriptionSeen[75] opens the detail panel.
                // selectedItem shifts the whole panel up.
                if (descriptionSeen[74] == score && descriptionSeen[75] == lives) {
                    setTextColor(1);
                    fillRectCorners(hintTimer - 88, hintIndex + 13 - selectedItem, hintTimer + 87, hintIndex + 54 - selectedItem);
                    setTextColor(90);
                    drawRectOutline(itemIndex - 4 + 3, popupTimer - 4 + 3, itemIndex - 4 + 21 + 3, popupTimer - 4 + 21 + 3);
                    setTextColor(0);
                    fillRectCorners(hintTimer - 85, hintIndex + 16 - selectedItem, hintTimer - 51, hintIndex + 51 - selectedItem);
                    fillRectCorners(hintTimer - 45, hintIndex + 27 - selectedItem, hintTimer + 84, hintIndex + 51 - selectedItem);
                    setTextColor(69);
                    drawHLine(hintTimer - 45, hintTimer + 84, hintIndex + 39 - selectedItem);
                    bonusValue = score * 8 + lives;
                    // An owned item's image is centred using its size and offset; otherwise
                    // placeholder image 54 is shown.
                    if (bonusTimer == 1) {
                        drawImage(hintTimer - 67 - ((getImageWidth(204 + bonusValue) >> 1) - getImageOffsetX(204 + bonusValue)), hintIndex + 34 - ((getImageHeight(204 + bonusValue) >> 1) - getImageOffsetY(204 + bonusValue)) - selectedItem, 204 + bonusValue);
                    }
                    else {
                        drawImage(hintTimer - 67, hintIndex + 34 - selectedItem, 54);
                    }
                    for (level = 0; level < 4; ++level) {
                        drawImage(hintTimer - 45 + 40 * level, hintIndex + 16 - selectedItem, 0 + (56 + level));
                    }
                    for (level = 0; level < 4; ++level) {
                        // sizeTable holds 4 bytes per item, used as the points of a small graph.
                        effectY[level] = getUnsignedByte(sizeTable, (score * 8 + lives) * 4 + level);
                    }
                    setTextColor(122);
                    for (level = 0; level < 3; ++level) {
                        // Each value is drawn value * 6 px above the baseline; a value of 5 gives
                        // 30 px. The last segment ends 1 px short so it stays inside the box edge
                        // at hintTimer + 84.
                        drawLine(hintTimer - 45 + 43 * level, hintIndex + 51 - effectY[level] * 4 * 3 / 2 - selectedItem, hintTimer - 45 + 43 * (level + 1) - ((level == 2) ? 1 : 0), hintIndex + 51 - effectY[level + 1] * 4 * 3 / 2 - selectedItem);
                    }
                    bonusValue = minInt(hintIndex + 67 - selectedItem, stageY - 34 - selectedItem);
                    setTextColor(0);
                    fillRectCorners(hintTimer - 87, bonusValue + 1, hintTimer + 85, bonusValue + 1 + stageState);
                    // 172 is the name box width, from hintTimer - 87 to hintTimer + 85.
                    timeLeft = 172;
                    timeLimit = measureText(itemNames[score * 8 + lives]);
                    // names wider than the box scroll horizontally
                    if (timeLimit > timeLeft) {
                        setColorsAligned(3, 4, 0);
                        setClipRect(hintTimer - 87, bonusValue + 1, hintTimer + 85, bonusValue + 1 + stageState);
                        for (level = 0; level < 2; ++level) {
                            // Two copies timeLimit + 20 apart, so the second copy enters as the
                            // first leaves.
                            drawTextLine(hintTimer - 87 + 7 - starCount + (timeLimit + 20) * level, bonusValue + 1, itemNames[score * 8 + lives]);
                        }
                        resetClip();
                        starCount += 4;
                        // The scroll offset advances 4 px per frame and wraps at text width + 20.
                        // starCount is also written by drawActorInfo.
                        starCount %= timeLimit + 20;
                    }
                    else {
                        drawTextLine(hintTimer, bonusValue + 1, itemNames[score * 8 + lives]);
                    }
                }
                setTextColor(90);
                // Cell frames are drawn after the detail panel so the grid stays on top of it.
                fillRectCorners(itemIndex + 3, popupTimer + 3, itemIndex + 15, popupTimer + 15);
                if (descriptionSeen[74] == score && descriptionSeen[75] == lives) {
                    setTextColor(3);
                    drawRectOutline(itemIndex - 4, popupTimer - 4, itemIndex - 4 + 21, popupTimer - 4 + 21);
                }
                // Owned items get colour 0, others colour 3.
                setTextColor((bonusTimer == 1) ? 0 : 3);
                fillRectCorners(itemIndex, popupTimer, itemIndex + 12, popupTimer + 12);
            }
        }
    }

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
	/**
	 * Sends the pending key in netState to the handler for combo. Nothing happens while
	 * paused is set, while netBusy is clear, or when netState is 255.
	 */
	private final void handleState()
	{
		if (!paused)
		{
			if (!netBusy)
			{
				return;
			}
			else if (netState == 255)
			{
				return;
			}
		}
		else
		{
			return;
		}
		// fold alternate key codes onto the navigation codes
		shakeAmount = netState;
		// Only shakeAmount gets the folded code and netState keeps the raw one, so
		// handlers that switch on netState list both codes, such as 2 and 18.
		if (shakeAmount == 2)
		{
			shakeAmount = 18;
		}
		else if (shakeAmount == 4)
		{
			shakeAmount = 16;
		}
		else if (shakeAmount == 6)
		{
			shakeAmount = 17;
		}
		else if (shakeAmount == 8)
		{
			shakeAmount = 19;
		}
		else if (shakeAmount == 5)
		{
			shakeAmount = 20;
		}
		switch (combo)
		{
			case 1 :
			{
				switch (netState)
				{
					case 5 :
					case 20 :
					{
						// Confirm is ignored until clockValue reaches 1.
						if (clockValue < 1)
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
				// On a two-choice prompt, key 2, or confirm while animFrames[6] is 1, becomes 13. It
				// then takes the exit path below instead of the choice handling.
				if (unlockStates[21] == 1 && (netState == 2 || ((netState == 20 || netState == 5) && animFrames[6] == 1)))
				{
					netState = 13;
				}
				// unlockStates[21] == 1 marks a two-choice prompt, and left or right flips
				// animFrames[6] between its two options.
				if (unlockStates[21] == 1 && netState != 13)
				{
					switch (netState)
					{
						case 1 :
						case 5 :
						case 20 :
						{
							switch (clock.size)
							{
								case 18 :
								{
									cursorFrame = 0;
									beginScroll();
									loadGameStage();
									endScroll();
									initLevel();
									return;
								}
								case 5 :
								{
									// Progress is reset only when animFrames[1] is 2, the entry in
									// state 5 that opens this prompt.
									if (animFrames[1] == 2)
									{
										resetProgress();
										saveProgress();
										changeState(3);
									}
									return;
								}
								default :
								{
									maxCombo = clock.index;
									changeState(clock.size);
									return;
								}
							}
						}
						case 4 :
						case 16 :
						case 6 :
						case 17 :
						{
							animFrames[6] ^= 1;
							break;
						}
					}
					refreshDisplay();
					return;
				}
				if (netState == 11 || netState == 20 || netState == 5 || netState == 13)
				{
					maxCombo = clock.index;
					// combo is set directly so the branch for state 19 with mode 100 can
					// load a stage without going through changeState.
					combo = clock.size;
					if (combo == 19 && maxCombo == 100)
					{
						beginScroll();
						loadGameStage();
						endScroll();
						initLevel();
						return;
					}
					changeState(combo);
				}
				return;
			}
			case 3 :
			{
				beginScroll();
				preloadTitle();
				loadMenuAssets();
				endScroll();
				animFrames[0] = 0;
				changeState(4);
				return;
			}
			case 4 :
			{
				switch (netState)
				{
					case 2 :
					case 18 :
					{
						// The cursor wraps over six entries. Adding 6 keeps the left operand
						// non-negative, because Java's % takes the sign of the dividend. Example:
						// 0 + 6 - 1 = 5.
						animFrames[0] = (animFrames[0] + 6 - 1) % 6;
						objFlags[0] = 3;
						refreshDisplay();
						return;
					}
					case 5 :
					case 20 :
					case 171 :
					{
						// The cursor position is mapped through mapTable[47] to an action code
						// from 0 to 5, so menu order can differ from action order.
						descriptionSeen[84] = getUnsignedByte(mapTable[47], animFrames[0]);
						switch (descriptionSeen[84])
						{
							case 0 :
							{
								descriptionSeen[21] = 0;
								descriptionSeen[51] = 0;
								cursorFrame = 0;
								beginScroll();
								loadGameStage();
								endScroll();
								initLevel();
								finishFrame();
								return;
							}
							case 1 :
							{
								animFrames[5] = 0;
								changeState(8);
								return;
							}
							case 2 :
							{
								// returnState records this menu so the next screen can come back
								// to it.
								clock.head = combo;
								animFrames[1] = 0;
								changeState(5);
								return;
							}
							case 3 :
							{
								clock.head = combo;
								animFrames[3] = 0;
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
								pushValue(combo);
								changeState(21);
								return;
							}
						}
						return;
					}
					case 8 :
					case 19 :
					{
						animFrames[0] = (animFrames[0] + 6 + 1) % 6;
						objFlags[0] = 3;
						refreshDisplay();
						return;
					}
				}
				return;
			}
			case 5 :
			{
				switch (shakeAmount)
				{
					case 2 :
					case 18 :
					{
						if (--animFrames[1] < 0)
						{
							animFrames[1] = 2;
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
						itemIndex = shakeAmount == 4 || shakeAmount == 16 ? -1 : 1;
						switch (animFrames[1])
						{
							case 0 :
							{
								resetGame();
								animation.enabled = 1 - animation.enabled;
								return;
							}
							case 2 :
							{
								clock.size = 5;
								scoreText = strcpy(scoreText, helpTexts[0]);
								animFrames[6] = 1;
								unlockStates[21] = 1;
								changeState(2);
								return;
							}
							case 1 :
							{
								// Levels wrap within 0 to 9, and the added 10 keeps the sum
								// non-negative. Example: 0 + 10 - 1 = 9.
								animation.level = (animation.level + 10 + itemIndex) % 10;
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
						// shakeTimer takes the bonusTable entry for the chosen level before
						// progress is saved.
						shakeTimer = bonusTable[animation.level];
						saveProgress();
						switch (clock.head)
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
						// The pre-increment writes animFrames[1] first, then the modulo brings it
						// back into 0 to 2.
						animFrames[1] = ++animFrames[1] % 3;
						refreshDisplay();
						return;
					}
				}
				return;
			}
			case 6 :
			{
				if (shakeAmount == 20 || shakeAmount == 13)
				{
					// spawnTimer 0 to 15 sets a bit in itemStates[0] and 16 to 31 sets a bit in
					// itemStates[1]. Larger values set nothing.
					if (spawnTimer < 16)
					{
						itemStates[0] |= 1 << spawnTimer;
					}
					else if (spawnTimer < 32)
					{
						itemStates[1] |= 1 << spawnTimer - 16;
					}
					saveProgress();
					// Each confirm handles one pending fallTimer bit, lowest first. Bit 1 is cleared
					// only once claimFreeSlot leaves spawnTimer at -1.
					if ((fallTimer & 1) == 1)
					{
						claimFreeSlot();
						if (spawnTimer == -1)
						{
							fallTimer ^= 1;
						}
					}
					else if ((fallTimer & 2) == 2)
					{
						fallTimer ^= 2;
					}
					else if ((fallTimer & 4) == 4)
					{
						fallTimer ^= 4;
					}
					// The screen stays open, playing track 15, until every fallTimer bit is cleared.
					if (fallTimer == 0)
					{
						preloadInfo();
						if (clock.head == 19)
						{
							// fallSpeed keeps the old cursorFrame before it is zeroed for the
							// reload.
							fallSpeed = cursorFrame;
							cursorFrame = 0;
							beginScroll();
							loadGameStage();
							endScroll();
							initLevel();
							initPlayer();
							return;
						}
						maxCombo = clock.tail;
						changeState(clock.head);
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
				switch (netState)
				{
					case 2 :
					case 18 :
					{
						if (animFrames[4] == 0)
						{
							return;
						}
						if (--animFrames[4] < 0)
						{
							animFrames[4] = 0;
						}
						refreshDisplay();
						return;
					}
					case 4 :
					case 16 :
					{
						if (animFrames[3] == 0)
						{
							return;
						}
						animFrames[4] = 0;
						// A page change resets the scroll offset. Pages 0 and 10 place the cursor
						// differently from the pages between them.
						if (--animFrames[3] > 0)
						{
							setCursor(3, 4);
						}
						else
						{
							setCursor(12, 4);
						}
						scoreText = strcpy(scoreText, menuTexts[animFrames[3]]);
						wrapTextLines();
						refreshDisplay();
						return;
					}
					case 5 :
					case 13 :
					case 20 :
					case 172 :
					{
						switch (clock.head)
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
						if (animFrames[3] == 10)
						{
							return;
						}
						animFrames[4] = 0;
						if (++animFrames[3] < 10)
						{
							setCursor(3, 4);
						}
						else if (animFrames[3] == 10)
						{
							setCursor(3, 12);
						}
						if (animFrames[3] <= 10)
						{
							scoreText = strcpy(scoreText, menuTexts[animFrames[3]]);
							wrapTextLines();
						}
						refreshDisplay();
						return;
					}
					case 8 :
					case 19 :
					{
						// The scroll offset can reach at most lineCount - stageStep, and it moves
						// only when there are at least 5 lines. Example: 10 lines with stageStep 4
						// stop at 6.
						if (animFrames[4] > tween.lineCount - 1 - stageStep)
						{
							return;
						}
						if (tween.lineCount >= 5 && animFrames[4] <= tween.lineCount - 1 - stageStep)
						{
							++animFrames[4];
						}
						refreshDisplay();
						return;
					}
				}
				return;
			}
			case 8 :
			{
				switch (netState)
				{
					case 4 :
					case 16 :
					{
						// animFrames[5] wraps within 0 to 11.
						if (--animFrames[5] < 0)
						{
							animFrames[5] = 11;
						}
						refreshDisplay();
						return;
					}
					case 5 :
					case 20 :
					case 171 :
					{
						clearTimerA();
						scene.backState = scene.entryState = combo;
						pushValue(combo);
						changeState(10);
						return;
					}
					case 6 :
					case 17 :
					{
						if (++animFrames[5] > 11)
						{
							animFrames[5] = 0;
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
				switch (netState)
				{
					case 5 :
					case 13 :
					case 20 :
					case 172 :
					{
						preloadAbout();
						changeState(4);
						return;
					}
				}
				return;
			}
			case 10 :
			{
				if (netState == 20 || netState == 5)
				{
					// Confirm becomes key 1 or 2, depending on which option animFrames[7] selects.
					netState = animFrames[7] == 0 ? 1 : 2;
				}
				switch (netState)
				{
					case 1 :
					{
						// The value pushed when this state was entered tells where it was opened
						// from.
						itemIndex = popValue();
						switch (itemIndex)
						{
							case 8 :
							case 19 :
							{
								// It is pushed back so a later state can still see where the flow
								// began.
								pushValue(itemIndex);
								if (strcmp(scene.nameText, helpTexts[40]) == 0)
								{
									nameBuffer = clearString(nameBuffer, 16);
									nameBuffer = promptText(strings[3], nameBuffer, 16, 1);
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
						itemIndex = popValue();
						switch (itemIndex)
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
						animFrames[7] ^= 1;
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
				if (netState == 20 || netState == 5)
				{
					netState = animFrames[7] == 0 ? 1 : 2;
				}
				switch (netState)
				{
					case 1 :
					{
						// Confirm chains 11 to 13, 12 to 11 and 13 to 14. Each step pushes the
						// state it leaves, so key 172 can go back.
						if (combo == 11)
						{
							pushValue(combo);
							changeState(13);
						}
						else if (combo == 12)
						{
							pushValue(combo);
							changeState(11);
						}
						else if (combo == 13)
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
						if (combo == 11)
						{
							nameBuffer = clearString(nameBuffer, 8);
							nameBuffer = promptText(strings[4], nameBuffer, 8, 0);
						}
						else if (combo == 12)
						{
							nameBuffer = clearString(nameBuffer, 16);
							nameBuffer = promptText(strings[5], nameBuffer, 16, 1);
						}
						else
						{
							nameBuffer = clearString(nameBuffer, 10);
							nameBuffer = promptText(strings[6], nameBuffer, 10, 0);
						}
						handleAction();
						return;
					}
					case 4 :
					case 6 :
					case 16 :
					case 17 :
					{
						animFrames[7] ^= 1;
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
								cursorFrame = 0;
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
				if (netState == 13)
				{
					scene.targetState = scene.backState;
					scene.targetMode = scene.backMode;
					refreshState();
				}
				return;
			}
			case 15 :
			{
				maxCombo = scene.backMode;
				changeState(scene.backState);
				return;
			}
			case 16 :
			{
				switch (netState)
				{
					case 4 :
					case 16 :
					{
						stageIndex = 0;
						if (--animFrames[9] < 0)
						{
							animFrames[9] = 11;
						}
						refreshDisplay();
						return;
					}
					case 6 :
					case 17 :
					{
						stageIndex = 0;
						if (++animFrames[9] > 11)
						{
							animFrames[9] = 0;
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
				switch (netState)
				{
					case 2 :
					case 18 :
					{
						if (--animFrames[10] < 0)
						{
							animFrames[10] = 0;
						}
						refreshDisplay();
						return;
					}
					case 8 :
					case 19 :
					{
						if (animFrames[10] < 2)
						{
							++animFrames[10];
							// The offset also stays small enough that three rows starting at it
							// fit within effect.count + 1. For example, a count of 3 caps it at
							// 1.
							if (animFrames[10] + 3 > effect.value + 1)
							{
								--animFrames[10];
							}
						}
						refreshDisplay();
						return;
					}
					case 11 :
					case 13 :
					{
						if (combo == 17)
						{
							cursorFrame = 0;
							beginScroll();
							loadGameStage();
							endScroll();
							initLevel();
						}
						else
						{
							clock.size = combo;
							tween.maxWidth = 142;
							scoreText = strcpy(scoreText, helpTexts[4]);
							wrapTextLines();
							animFrames[6] = 1;
							unlockStates[21] = 1;
							changeState(2);
						}
						return;
					}
					case 12 :
					{
						if (combo == 17)
						{
							cursorFrame = 11;
							descriptionSeen[20] = 1;
							handleCommand(103);
						}
						else
						{
							scene.backState = scene.entryState = combo;
							pushValue(combo);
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
				switch (netState)
				{
					case 171 :
					{
						// Key 171 turns the panel on and 172 turns it off. Any other key leaves
						// this state unchanged.
						animation.enabled = 1;
						break;
					}
					case 172 :
					{
						animation.enabled = 0;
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
				switch (netState)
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
							animFrames[0] = 5;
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
	 * Acts on the result code in netState.
	 */
	private final void handleAction()
	{
		switch (netState)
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
				// cursorY is not 4.
				if (combo == 19 && maxCombo == 100 && cursorY != 4)
				{
					animFrames[2] = 0;
					clock.head = 19;
					handleCommand(105);
				}
				handleWaitState();
				finishFrame();
				return;
			}
			case 1 :
			{
				nameBuffer = strcpy(nameBuffer, helpTexts[5]);
				drawPreview();
				clearTables();
				return;
			}
			case 2 :
			{
				// trim leading and trailing spaces from the entered text
				lives = strlen(nameBuffer);
				for (score = 0; score < lives; ++score)
				{
					if (getUnsignedByte(nameBuffer, score) != 32)
					{
						break;
					}
				}
				for (level = lives - 1; level >= 0; --level)
				{
					if (getUnsignedByte(nameBuffer, level) != 32)
					{
						break;
					}
				}
				// If the text is empty or all spaces, score ends past level and nothing
				// is stored. Example: "  ab " gives score 2, level 3 and a length of 2.
				if (score <= level)
				{
					lives = level - score + 1;
					textBuffer = substring(textBuffer, nameBuffer, score, lives);
					if (combo == 10)
					{
						scene.nameText = substring(scene.nameText, textBuffer, 0, 16);
						if (strcmp(scene.nameText, helpTexts[40]) != 0)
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
						if (combo == 11)
						{
							// Each target field has its own length: 8 for label, 16 for nameText
							// and 10 for title.
							board.name = substring(board.name, textBuffer, 0, 8);
						}
						else if (combo == 12)
						{
							scene.nameText = substring(scene.nameText, textBuffer, 0, 16);
						}
						else
						{
							board.userId = substring(board.userId, textBuffer, 0, 10);
						}
						animFrames[7] = 0;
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
	 * Only action codes 0 and 1 clear the three values of all 12 sprites.
	 */
	private static final void clearTables()
	{
		switch (descriptionSeen[84])
		{
			case 0 :
			case 1 :
			{
				for (score = 0; score < 12; ++score)
				{
					for (level = 0; level < 3; ++level)
					{
						sprites[score].values[level] = 0;
					}
				}
				initDecoder();
				return;
			}
		}
	}

	private final void openScreen()
	{
		maxCombo = scene.targetMode;
		changeState(scene.targetState);
	}

	/**
	 * Dispatches on the code that getIntByte returns for byteTable.
	 */
	private final void handleMenuResult()
	{
		refreshDisplay();
		switch (getIntByte(byteTable, 3))
		{
			case 3 :
			{
				readSongHeader();
				if (board.slot >= 5)
				{
					if (hud.sixth == 1)
					{
						// When hud.mode is 1, the result goes through the prompt in state 2,
						// which then opens nextState.
						clock.size = 16;
						scoreText = strcpy(scoreText, helpTexts[33]);
						unlockStates[21] = 0;
						scene.targetState = 2;
					}
					else
					{
						scene.targetState = 16;
					}
					descriptionSeen[14] = hud.third;
					// itemStates[2] and itemStates[3] are cleared so that only bits gathered below get
					// merged into itemStates[0] and itemStates[1].
					itemStates[2] = itemStates[3] = 0;
					recomputeTotals();
					saveProgress();

					unlockFlag(30);
					if (strcmp(board.userId, helpTexts[6]) == 0 && sprites[0].length == 0 && sprites[0].offset <= 1000)
					{
						unlockFlag(26);
					}
					if (strlen(spriteData[1]) < 1)
					{
						unlockFlag(6);
					}
					if (strcmp(board.userId, helpTexts[47]) == 0)
					{
						unlockFlag(24);
					}

					itemStates[0] |= itemStates[2];
					itemStates[1] |= itemStates[3];
					// The merged masks are compared with hud's. Any differing bit sets fallTimer
					// bit 1 and opens state 6 before the target state.
					itemStates[2] = itemStates[0] ^ hud.fourth;
					itemStates[3] = itemStates[1] ^ hud.fifth;
					if (itemStates[2] != 0 || itemStates[3] != 0)
					{
						fallTimer |= 1;
						claimFreeSlot();
						scene.targetState = 6;
						clock.head = hud.sixth == 1 ? 2 : 16;
					}
					refreshState();
				}
				else
				{
					writeSongEnd();
				}
				return;
			}
			case 5 :
			{
				readInstruments();
				if (hud.sixth == 1)
				{
					clock.size = 17;
					scoreText = strcpy(scoreText, helpTexts[34]);
					unlockStates[21] = 0;
					scene.targetState = 2;
				}
				else
				{
					scene.targetState = 17;
				}
				descriptionSeen[14] = particles[4].losses;
				itemIndex = 0;
				// Thresholds are checked highest first and every lower one also applies, so 500
				// points makes all three calls.
				if (particles[4].losses >= 500)
				{
					itemIndex = unlockFlag(27);
				}
				if (particles[4].losses >= 300)
				{
					itemIndex = unlockFlag(28);
				}
				if (particles[4].losses >= 200)
				{
					itemIndex = unlockFlag(29);
				}
				if (itemIndex == 1)
				{
					claimFreeSlot();
					scene.targetState = 6;
					clock.head = hud.sixth == 1 ? 2 : 17;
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
						board.slot = 0;
						for (score = 0; score < 10; ++score)
						{
							board.scores[score] = descriptionSeen[4 + score];
						}
						// Totals are first computed with descriptionSeen[14] at zero, so savedBonus and
						// savedWidth leave it out. The second recomputeTotals computes the totals
						// again with it included.
						itemIndex = descriptionSeen[14];
						descriptionSeen[14] = 0;
						recomputeTotals();
						descriptionSeen[14] = itemIndex;
						board.savedBonus = moveCount;
						board.savedWidth = moveLimit;
						recomputeTotals();
						board.savedMaskLow = itemStates[0];
						board.savedMaskHigh = itemStates[1];
						board.savedMaskExtra = itemStates[5];
						// Action 1 calls writeSongData with 3. Action 0 calls it with 5 while
						// descriptionSeen[23] is 0, and otherwise writes the instruments.
						if (descriptionSeen[84] == 1)
						{
							writeSongData(3);
						}
						else if (descriptionSeen[23] == 0)
						{
							writeSongData(5);
						}
						else
						{
							writeInstruments();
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
				readPatternTable();
				clock.size = 19;
				clock.index = 100;
				cursorFrame = 0;
				scoreText = strcpy(scoreText, helpTexts[7]);
				unlockStates[21] = 0;
				scene.targetState = 2;
				descriptionSeen[14] = Math.max(0, descriptionSeen[14] + particles[4].startDelta);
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
		if (combo == 14)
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
        menuFirst = identity(0);
        menuLast = identity(1);
        menuX = identity(2);
        menuY = identity(4);
        menuWidth = identity(5);
        menuHeight = identity(6);
        menuResult = identity(7);
        menuTimer = identity(8);
        stageX = stageX;
        stageY = stageY;

        fillClock(digits);
        seedRandom(digits[1] * 60 + digits[2]);
        // A count of -1 empties the value stack used by pushValue and popValue.
        clock.count = -1;
        scene.nameText = strcpy(scene.nameText, helpTexts[40]);
        loadSave();

        // All layout values follow from stageState. With stageY 208 and stageState 16, stageWidth
        // is 192 and stageStep is 192 / 16 - 3 = 9. stageType can go negative: a width of 176 gives (176
        // - 160) / 2 - 20 = -12.
        hintTimer = stageX / 2;
        hintIndex = stageY / 2;
        stageState   = computeRowHeight();
        selectedItem   = stageState / 2;
        stageWidth     = stageY - stageState;
        cursorX = stageWidth;
        stageStep     = stageWidth / stageState - 3;
        stageType        = (stageX - 160) / 2 - 20;
        stageCount  = 0;
        stageGoal = stageCount + stageState / 4;
        stageHeight  = stageType + 10;
        stageTime       = stageGoal + stageState + stageState / 2;
        pauseTimer    = hintIndex;
        tween.mode = 2;
        // The 17 key and value pairs are read from mapTable[42] and mapTable[43] at the same
        // index, so both tables need at least 17 entries.
        for (score = 0; score < 17; ++score) {
            textBox.keys[score] = getUnsignedByte(mapTable[42], score);
            textBox.values[score] = getUnsignedByte(mapTable[43], score);
        }
        descriptionSeen[83] = 0;
        
        clearStageReady();
        this.loadAllData();
        this.loadPalette();
        setStageReady();
        int changeState;
        // The game starts at state 6 instead of 1 only when digits[0] is 16, digits[1] is
        // 44 and unlockFlag(15) returns 1.
        if (digits[0] == 16 && digits[1] == 44) {
            itemStates[3] = (itemStates[2] = 0);
            if (unlockFlag(15) == 1) {
                clock.head = 1;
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
        maxCombo = gameMode;
        if (maxCombo == 103) {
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
     * Entering a state resets clockValue and picks the soft-key labels before any per-state setup
     * runs. The label branches are tested in order, and the first one that matches wins.
     */
    private final void changeState(final int currentState) {
        combo = currentState;
        clockValue = 0;
        int leftButton;
        int rightButton;
        if (combo == 19 && maxCombo == 106) {
            leftButton = menuTimer;
            rightButton = menuLast;
        }
        else if (combo == 8) {
            leftButton = menuResult;
            rightButton = menuLast;
        }
        else if (combo == 19 && maxCombo == 100 && cursorY == 4) {
            leftButton = menuFirst;
            rightButton = menuLast;
        }
        else if (combo == 4) {
            leftButton = menuFirst;
            rightButton = menuHeight;
        }
        else if (combo == 5 || (combo == 19 && maxCombo == 105) || combo == 10 || combo == 11 || combo == 13 || combo == 12) {
            leftButton = menuHeight;
            rightButton = menuLast;
        }
        else if (combo == 7 || combo == 9 || (combo == 19 && ((maxCombo == 100 && cursorY == 4) || maxCombo == 106))) {
            leftButton = menuHeight;
            rightButton = menuLast;
        }
        else if (combo == 19 && maxCombo == 100 && cursorY != 4 && cursorY != 12) {
            leftButton = menuX;
            rightButton = menuHeight;
        }
        else if (combo == 21 || combo == 20) {
            leftButton = menuY;
            rightButton = menuWidth;
        }
        else {
            leftButton = menuHeight;
            rightButton = menuHeight;
        }
        setPageRange(leftButton, rightButton);
        // Most cases end by falling through to refreshDisplay below. Cases that return early skip
        // it: state 14, modes 101 and 102, and the redirect in state 17.
        switch (combo) {
            case 1: {
                clearStageReady();
                this.loadLogo();
                setStageReady();
                startTimerA(1000, 0);
                break;
            }
            case 2: {
                tween.maxWidth = 150;
                wrapTextLines();
                setCursor((((unlockStates[21] == 0) ? 1 : 0) != 0) ? 2 : 12, 12);
                finishFrame();
                break;
            }
            case 3: {
                this.playTrack(0);
                scrollY = 0;
                scrollX = 0;
                fadeStep = 0;
                fadeLevel = 0;
                // The boxes are built only on screens wider than 150. sparkSpeedX is measured against
                // stageY, so it acts as the top edge and sparkLife as the height. With
                // stageY 220, box 0 spans from 116 to 205 (height 89), box 2 starts at 134,
                // and box 3 starts at 160 and fits because 160 < 205.
                if (stageX > 150) {
                    sparkY[0] = 0;
                    sparkSpeedX[0] = hintIndex + 6;
                    sparkSpeedY[0] = 30;
                    sparkLife[0] = stageY - 15 - sparkSpeedX[0];
                    sparkY[1] = hintTimer + 70;
                    sparkSpeedX[1] = stageY - 45;
                    sparkSpeedY[1] = 30;
                    sparkLife[1] = stageY - 15 - sparkSpeedX[1];
                    sparkY[2] = sparkY[0];
                    sparkSpeedX[2] = sparkSpeedX[0] + 18;
                    sparkSpeedY[2] = 10;
                    sparkLife[2] = 16;
                    cellSize = 3;
                    if (sparkSpeedX[2] + sparkLife[2] + 10 < stageY - 15) {
                        sparkY[3] = sparkY[2];
                        sparkSpeedX[3] = sparkSpeedX[2] + sparkLife[2] + 10;
                        sparkSpeedY[3] = 9;
                        sparkLife[3] = 10;
                        ++cellSize;
                    }
                    // Four 4x4 cells go in a 2x2 grid inside box 1, offset by 2 and 10 in each
                    // direction. cellSize ends at 7, or at 8 when box 3 fits, so the box arrays
                    // need that many slots.
                    for (score = 0; score < 4; ++score) {
                        sparkY[cellSize] = sparkY[1] + 2 + 8 * (score % 2);
                        sparkSpeedX[cellSize] = sparkSpeedX[1] + 2 + 8 * (score / 2);
                        sparkSpeedY[cellSize] = (sparkLife[cellSize] = 4);
                        ++cellSize;
                    }
                }
                objDestX[0] = stageX;
                objDestY[0] = stageY - 22;
                objTarget[0] = 0;
                objDestX[1] = stageX;
                objDestY[1] = hintIndex - 75;
                objDestX[2] = hintTimer;
                objDestY[2] = hintIndex + 30;
                objDestX[3] = stageX - 45;
                objDestY[3] = hintIndex - 30;
                objDestX[4] = 45;
                objDestY[4] = 7;
                objDestX[5] = stageX;
                objDestY[5] = hintIndex + 60;
                clearStageReady();
                preloadLogo();
                this.loadTitle();
                setStageReady();
                finishFrame();
                break;
            }
            case 4: {
                objFlags[0] = 0;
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
                if ((fallTimer & 0x4) == 0x4) {
                    objX[15] = 3;
                    objLife[15] = 0;
                    objDestX[15] = hintTimer;
                    objDestY[15] = hintIndex + 14;
                    objTarget[15] = 0;
                    flashColor = (flashTimer = 0);
                }
                finishFrame();
                break;
            }
            case 17: {
                // With effect.value at 0, this state hands over to state 2, set to come back to
                // 19 at index 100. The return matters because the nested changeState has already
                // refreshed the display.
                if (effect.value == 0) {
                    clock.size = 19;
                    clock.index = 100;
                    scoreText = strcpy(scoreText, helpTexts[10]);
                    unlockStates[21] = 0;
                    this.changeState(2);
                    return;
                }
                clearStageReady();
                this.loadMenuRank();
                setStageReady();
                for (score = 0; score < 5; ++score) {
                    particles[score].score = 0;
                    particles[score].rank = 0;
                }
                animFrames[10] = 0;
                setCursor(2, 12);
                camera.centerIcon = 9;
                finishFrame();
                break;
            }
            case 10: {
                animFrames[7] = 0;
                break;
            }
            case 11:
            case 12:
            case 13: {
                animFrames[7] = 0;
                setCursor(12, 12);
                break;
            }
            case 7: {
                setCursor(12, 4);
                tween.maxWidth = 160;
                animFrames[3] = 0;
                animFrames[4] = 0;
                scoreText = strcpy(scoreText, menuTexts[animFrames[3]]);
                wrapTextLines();
                finishFrame();
                break;
            }
            case 8: {
                setCursor(3, 4);
                camera.centerIcon = 8;
                finishFrame();
                break;
            }
            case 15: {
                clock.size = scene.backState;
                clock.index = 100;
                scoreText = strcpy(scoreText, helpTexts[9]);
                unlockStates[21] = 0;
                this.changeState(2);
                break;
            }
            case 16: {
                clearStageReady();
                this.loadMenuRank();
                setStageReady();
                animFrames[9] = 0;
                setCursor(2, 12);
                finishFrame();
                break;
            }
            case 18: {
                this.beginScroll();
                this.loadMenuAssets();
                this.loadMenuRank();
                endScroll();
                animFrames[10] = 0;
                descriptionSeen[23] = 1;
                setCursor(2, 12);
                camera.centerIcon = 10;
                if (descriptionSeen[85] == 1) {
                    // rotate the scores by one slot
                    itemIndex = particles[0].score;
                    for (score = 0; score < 4; ++score) {
                        particles[score].score = particles[score + 1].score;
                    }
                    particles[4].score = itemIndex;
                    for (score = 0; score < 5; ++score) {
                        effectX[score] = score;
                    }
                    // sort by score, ties broken by the secondary score
                    for (score = 0; score < 5; ++score) {
                        itemIndex = score;
                        for (level = score + 1; level < 5; ++level) {
                            if (particles[level].score > particles[itemIndex].score
                                    || particles[level].score == particles[itemIndex].score && objY[level == 4 ? 0 : level + 1] > objY[itemIndex == 4 ? 0 : itemIndex + 1]) {
                                itemIndex = level;
                            }
                        }
                        unlockStates[23] = particles[score].score;
                        particles[score].score = particles[itemIndex].score;
                        particles[itemIndex].score = unlockStates[23];
                        unlockStates[23] = effectX[score];
                        effectX[score] = effectX[itemIndex];
                        effectX[itemIndex] = unlockStates[23];
                    }
                    // assign places in sorted order
                    itemIndex = 1;
                    for (score = 0; score < 5; ++score) {
                        if (score > 0 && particles[effectX[score]].place == particles[effectX[score - 1]].place
                                && objY[effectX[score] + 1] == objY[effectX[score - 1] + 1]) {
                            particles[effectX[score]].place = particles[effectX[score - 1]].place;
                        }
                        else {
                            particles[effectX[score]].place = itemIndex;
                        }
                        particles[effectX[score]].state = 0;
                        if (effectX[score] < 4 && strlen(particles[effectX[score]].name) < 1) {
                            particles[effectX[score]].place = 0;
                        }
                        else {
                            ++itemIndex;
                        }
                    }
                    // itemIndex is the last place, effect.value + 1. The leader gets +itemIndex
                    // and the last place gets -itemIndex. With 4 places, place 2 gets +2 and place
                    // 3 gets -2. With 5 places, place 2 gets +2, place 4 gets -2 and place 3 gets
                    // 0.
                    itemIndex = effect.value + 1;
                    for (score = 0; score < 5; ++score) {
                        if (particles[score].place == 1) {
                            particles[score].delta = itemIndex;
                        }
                        else if (particles[score].place == itemIndex) {
                            particles[score].delta = -itemIndex;
                        }
                        else if (itemIndex == 4) {
                            particles[score].delta = (itemIndex >> 1) * (particles[score].place % 2 == 0 ? 1 : -1);
                        }
                        else if (itemIndex == 5 && particles[score].place % 2 == 0) {
                            particles[score].delta = (itemIndex >> 1) * (particles[score].place / 2 == 1 ? 1 : -1);
                        }
                        else {
                            particles[score].delta = 0;
                        }
                        // startDelta keeps the first delta after delta is moved or changed.
                        particles[score].startDelta = particles[score].delta;
                    }
                    // order the named entries by place
                    for (score = 0; score < 4; ++score) {
                        itemIndex = score;
                        if (strlen(particles[score].name) >= 1) {
                            for (level = score + 1; level < 4; ++level) {
                                if (particles[level].place != 0 && particles[level].place < particles[itemIndex].place) {
                                    itemIndex = level;
                                }
                            }
                            if (itemIndex != score) {
                                unlockStates[23] = particles[score].place;
                                particles[score].place = particles[itemIndex].place;
                                particles[itemIndex].place = unlockStates[23];
                                unlockStates[23] = particles[score].id;
                                particles[score].id = particles[itemIndex].id;
                                particles[itemIndex].id = unlockStates[23];
                                unlockStates[23] = particles[score].delta;
                                particles[score].delta = particles[itemIndex].delta;
                                particles[itemIndex].delta = unlockStates[23];
                                nameBuffer = strcpy(nameBuffer, particles[score].name);
                                particles[score].name = strcpy(particles[score].name, particles[itemIndex].name);
                                particles[itemIndex].name = strcpy(particles[itemIndex].name, nameBuffer);
                                unlockStates[23] = particles[score].score;
                                particles[score].score = particles[itemIndex].score;
                                particles[itemIndex].score = unlockStates[23];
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
                nameBuffer = strcpy(nameBuffer, helpTexts[8]);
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
                switch (maxCombo) {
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
                        clearFrame();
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
                        clock.count = -1;
                        // descriptionSeen[4 + cursorFrame - 1] keeps the best dropX for each
                        // cursorFrame from 1 to 11. These are the 11 slots, descriptionSeen[4..14], that
                        // go into the saved record. cursorY 10 never updates them.
                        if (descriptionSeen[4 + cursorFrame - 1] < dropX && cursorY != 10) {
                            descriptionSeen[4 + cursorFrame - 1] = dropX;
                        }
                        descriptionSeen[79] = (descriptionSeen[78] = 0);
                        if ((layer.first & 0x2) == 0x2) {
                            checkAchievements();
                        }
                        if (layer.fifth >= 30) {
                            unlockFlag(9);
                        }
                        if (layer.fifth >= 50) {
                            unlockFlag(12);
                        }
                        descriptionSeen[16] = 0;
                        // For cursorY 8 with descriptionSeen[58] equal to 5, the target is the table
                        // threshold for this level. In every other case the target is the previous
                        // value in descriptionSeen[17]. descriptionSeen[16] set to 1 marks that the target was
                        // beaten.
                        if ((cursorY == 8 && descriptionSeen[58] == 5) ? (dropX >= getUnsignedByte(mapTable[1], cursorFrame)) : (descriptionSeen[17] < dropX)) {
                            descriptionSeen[16] = 1;
                        }
                        Label_4217: {
                            // An unlock is tried only for cursorFrame from 1 to 10, and only while
                            // descriptionSeen[20] is 0. The bit to set is the mapTable[3] entry that
                            // follows this level's own entry. It is set only once, and setting it
                            // also raises fallTimer bit 4, which state 6 checks to place unit 15.
                            if (cursorFrame >= 1 && cursorFrame < 11 && descriptionSeen[20] == 0) {
                                itemIndex = getUnsignedByte(mapTable[1], cursorFrame);
                                popupTimer = 0;
                                if (dropX >= itemIndex) {
                                    popupTimer = 1;
                                }
                                if (popupTimer == 1) {
                                    for (score = 0; score < 10; ++score) {
                                        // If no entry matches, popupIndex keeps the value
                                        // it had before this scan.
                                        if (getUnsignedByte(mapTable[3], score) == cursorFrame - 1) {
                                            popupIndex = score;
                                            break;
                                        }
                                    }
                                    if (popupIndex < 9) {
                                        popupIndex = getUnsignedByte(mapTable[3], popupIndex + 1);
                                        if ((itemStates[4] >> popupIndex & 0x1) == 0x0) {
                                            itemStates[4] |= 1 << popupIndex;
                                            objLayer[15] = popupIndex;
                                            fallTimer |= 4;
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
                                    for (score = 9; score >= 0; --score) {
                                        if ((itemStates[4] >> getUnsignedByte(mapTable[3], score) & 0x1) == 0x1) {
                                            descriptionSeen[3] = score;
                                            break Label_4217;
                                        }
                                    }
                                }
                                else {
                                    descriptionSeen[16] = 0;
                                }
                            }
                        }
                        itemIndex = computeScore();
                        // Gains are kept split across two fields: moveLimit stays below 10000 and
                        // moveCount counts the whole 10000s. With moveLimit 9500 and a gain of 12700,
                        // moveCount grows by 1 + 1 and moveLimit ends at 2200, because 9500 + 12700 =
                        // 22200. Keeping moveLimit under 10000 also keeps it inside its 16-bit save
                        // field.
                        descriptionSeen[78] = maxInt(0, dropX - descriptionSeen[17]);
                        moveLimit += descriptionSeen[78] % 10000;
                        moveCount += descriptionSeen[78] / 10000 + moveLimit / 10000;
                        moveLimit %= 10000;
                        popupTimer = computeScore();
                        // Flag bit 2 is set only when computeScore rises from this result,
                        // compared against the value taken before the gain.
                        if (popupTimer > itemIndex) {
                            fallTimer |= 2;
                        }
                        if (popupTimer >= 6 && popupTimer <= 10) {
                            unlockFlag(2);
                        }
                        if (popupTimer == 10) {
                            unlockFlag(19);
                        }
                        if (popupTimer >= 2) {
                            unlockFlag(5);
                        }
                        if (popupTimer >= 9) {
                            unlockFlag(16);
                        }
                        if (popupTimer >= 7) {
                            unlockFlag(13);
                        }
                        if (dropX >= 32000) {
                            unlockFlag(8);
                        }
                        if (moveCount >= 1) {
                            unlockFlag(22);
                        }
                        this.playTrack(8);
                        scrollX = 10;
                        scrollX = 10;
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
    private static final void pushValue(final int n) {
        if (clock.count >= 9) {
            return;
        }
        ++clock.count;
        clock.buffer[clock.count] = n;
    }
    
    /**
     * Popping an empty stack returns 24 and leaves count at -1.
     */
    private static final int popValue() {
        if (clock.count < 0) {
            return 24;
        }
        --clock.count;
        return clock.buffer[clock.count + 1];
    }
    
    private static final void resetProgress() {
        animation.enabled = 1;
        animation.level = 1;
        shakeTimer = bonusTable[animation.level];
        itemStates[5] = 0;
        board.name = strcpy(board.name, helpTexts[11]);
        board.userId = strcpy(board.userId, helpTexts[6]);
        descriptionSeen[3] = 0;
        moveCount = 0;
        moveLimit = 0;
        for (score = 0; score < 11; ++score) {
            descriptionSeen[4 + score] = 0;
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
        readRecord(columnValues, 16);
        int tempValue;
        if (!verifyChunk(1, 62)) {
            tempValue = 0;
        }
        else {
            applyOpArray(rowValues, columnValues, 16, 0);
            tempValue = 1;
        }
        itemIndex = tempValue;
        if (itemIndex == 0) {
            resetProgress();
            saveProgress();
            return;
        }
        if (readBits(0, 8, false) != 162) {
            resetProgress();
            saveProgress();
            return;
        }
        animation.enabled = readBits(9, 2, false);
        animation.level = readBits(11, 4, false);
        shakeTimer = bonusTable[animation.level];
        itemStates[0] = readBits(16, 16, false);
        itemStates[1] = readBits(32, 16, false);
        itemStates[5] = readBits(48, 6, false);
        itemStates[4] = readBits(54, 12, false);
        // The buffers get one byte more than the stored characters: 9 for the 8 note bytes and 11
        // for the 10 order bytes.
        board.name = clearString(board.name, 9);
        board.userId = clearString(board.userId, 11);
        for (score = 0; score < 8; ++score) {
            setChar(board.name, score, readBits(66 + 8 * score, 8, true));
        }
        for (score = 0; score < 10; ++score) {
            setChar(board.userId, score, readBits(130 + 8 * score, 8, true));
        }
        moveCount = readBits(210, 16, false);
        moveLimit = readBits(226, 16, false);
        for (score = 0; score < 11; ++score) {
            descriptionSeen[4 + score] = readBits(242 + score * 16, 16, false);
        }
        descriptionSeen[3] = 0;
        // descriptionSeen[3] becomes the highest position in the mapTable[3] order whose bit is set in
        // itemStates[4], or 0 when none is set. The same scan runs again after an unlock in state 19.
        for (score = 9; score >= 0; --score) {
            if ((itemStates[4] >> getUnsignedByte(mapTable[3], score) & 0x1) == 0x1) {
                descriptionSeen[3] = score;
                return;
            }
        }
    }
    
    /**
     * The record is a fixed bit layout that loadSave reads back at the same offsets: bits 0-7 hold
     * the marker 162, bit 8 is written as 1 but never read, bits 9-10 panelType, bits 11-14
     * panelIndex, bit 15 unused, then 16-bit itemStates[0] and itemStates[1], 6-bit itemStates[5], 12-bit
     * itemStates[4], 8 note bytes from bit 66, 10 order bytes from bit 130, 16-bit moveCount and
     * moveLimit, and 11 sixteen-bit counters from bit 242 up to bit 417. Changing any width or
     * offset here needs the matching change in loadSave.
     */
    private static final void saveProgress() {
        writeBits(0, 8, 162, false);
        writeBits(8, 1, 1, false);
        writeBits(9, 2, animation.enabled, false);
        writeBits(11, 4, animation.level, false);
        writeBits(16, 16, itemStates[0], false);
        writeBits(32, 16, itemStates[1], false);
        writeBits(48, 6, itemStates[5], false);
        writeBits(54, 12, itemStates[4], false);
        for (score = 0; score < 8; ++score) {
            writeBits(66 + 8 * score, 8, (score < strlen(board.name)) ? getUnsignedByte(board.name, score) : 0, true);
        }
        for (score = 0; score < 10; ++score) {
            writeBits(130 + 8 * score, 8, (score < strlen(board.userId)) ? getUnsignedByte(board.userId, score) : 0, true);
        }
        writeBits(210, 16, moveCount, false);
        writeBits(226, 16, moveLimit, false);
        for (score = 0; score < 11; ++score) {
            writeBits(242 + 16 * score, 16, descriptionSeen[4 + score], false);
        }
        unpackChunk();
    }

    /**
     * Writes the low bitCount bits of value into the 512-bit rowValues at bitOffset, clearing the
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
        rowValues[index] &= mask[0];
        // The next word is always touched, so index + 1 must be a valid slot of rowValues.
        rowValues[index + 1] &= mask[1];

        // bitwise value with mask (prepare value to bits)
        mask[0] = value;
        // Shifting left puts the low bitCount bits of value at the top and drops any higher bits.
        // With signExtend, a negative value also forces the field's top bit to 1.
        mask[0] <<= 32 - bitCount;

        // add sign
        if (signExtend)
            mask[0] |= value & 0x80000000;

        // write bits to field
        rowValues[index] |= unsignedShiftRight(mask[0], bitOffset - index * 32);
        // The shift 64 - within - bitCount equals 32 + shift. It puts the remaining low bits of
        // value at the top of the next word; for the example above that is value << 28.
        if (shift < 0)
            rowValues[index + 1] |= value << 64 - (bitOffset - index * 32) - bitCount;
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
        int bits = (rowValues[index] << bitOffset - index * 32)
                | unsignedShiftRight(rowValues[index + 1], 32 - (bitOffset - index * 32));
        // Sign extension.
        if (signExtend)
            return bits >> 32 - bitCount;
        return unsignedShiftRight(bits, 32 - bitCount);
    }

    /**
     * Encodes 62 slots of columnValues with verifyChunk, which also adds a checksum slot and a
     * start-index slot, before writeRecord stores it.
     */
    private static final void unpackChunk() {
        applyOpArray(columnValues, rowValues, 16, 0);
        verifyChunk(0, 62);
        writeRecord(columnValues, 16);
    }

    /**
     * Mode 0 XOR-encodes size slots and appends a checksum and the start index. Any other mode
     * decodes the slots and checks the sum. For size 62, slots 0 to 61 hold data, 62 holds the
     * checksum's low byte and 63 the start index.
     */
    private static final boolean verifyChunk(int mode, int size) {
        keypad.top = 0;

        // init
        if (mode == 0) {
            // The start index is stored in slot size + 1 so that decoding restarts the key
            // sequence at the same place.
            keypad.left = randomInRange(0, 256);
            setIntByte(columnValues, size + 1, keypad.left);

            for (keypad.bottom = 0; keypad.bottom < size; keypad.bottom++) {
                // left is masked to 8 bits, so the key walk wraps after 256 entries.
                keypad.right = mixTable[keypad.left & 0xFF];
                setIntByte(columnValues, keypad.bottom,
                        (getIntByte(columnValues, keypad.bottom) ^ keypad.right));
                // The sum is taken after the XOR here and before it in mode 1, so both modes sum
                // the encoded form. Swapping the order in either loop breaks the check.
                keypad.top += getIntByte(columnValues, keypad.bottom);
                keypad.left++;
            }

            setIntByte(columnValues, size, keypad.top & 0xFF);
            return true;
        }
        // collect
        else {
            keypad.left = getIntByte(columnValues, size + 1);

            for (keypad.bottom = 0; keypad.bottom < size; keypad.bottom++) {
                // Slots are decoded in place even when the checksum then fails.
                keypad.top += getIntByte(columnValues, keypad.bottom);
                keypad.right = mixTable[keypad.left & 0xFF];
                setIntByte(columnValues, keypad.bottom,
                        (getIntByte(columnValues, keypad.bottom) ^ keypad.right));
                keypad.left++;
            }

            // Only the low 8 bits of the sum are compared.
            if ((keypad.top & 0xFF) == getIntByte(columnValues, size))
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
     * Does nothing when animation.active is 0. While a track is playing, a new track is dropped if
     * the current track's charTable[1] byte is lower than the new track's; an equal or lower value
     * replaces it.
     */
    private final void playTrack(int track) {
        if (animation.enabled == 0)
            return;

        if ((getUnsignedByte(charTable[1], fontHeight) < getUnsignedByte(charTable[1], track))
                && descriptionSeen[72] == 1)
            return;

        descriptionSeen[72] = 1;
        // Records whether track 0 was started, so resumeTrack restarts it instead of calling
        // stopSound.
        descriptionSeen[73] = track == 0 ? 1 : 0;

        fontHeight = track;
        playSoundOnce(charWidths[track]);
        // The tempo is the charTable[0] byte times 100; for example, 12 gives 1200.
        startTimerB(getUnsignedByte(charTable[0], track) * 100, 0);
    }

    private final void resumeTrack() {
        // The playing flag is cleared first so that playTrack's priority check cannot drop the
        // restart.
        descriptionSeen[72] = 0;
        if (descriptionSeen[73] == 1) {
            playTrack(fontHeight);
        } else {
            stopSound();
        }
    }

    private final void resetGame() {
        descriptionSeen[72] = 0;
        fontHeight = 0;
        clearTimerB();
        stopSound();
    }

    private final void updateScreenMode() {
        switch (maxCombo) {
        case 100: {
            // While itemStates[7] is set, the mode 100 step is skipped, but the frame is still redrawn
            // and finished below.
            if (itemStates[7] != 0)
                break;

            if (cursorY == 10) {
                for (score = 0; score < gridTop; score++) {
                    if (particles[score].countdown > 0) {
                        if (--particles[score].countdown == 0) {
                            setUnitSlot(score, 0, 0, 0);
                            if (score == 0) {
                                chainCount = descriptionSeen[43];
                                descriptionSeen[60] = 0;
                                itemStates[12] = 1;
                            }
                        }
                    }
                }
            }

            if (chainCount <= 0) {
                if (cursorY == 10) {
                    // This guard makes the switch to type 7 happen only once, although chainCount
                    // may stay at or below zero on later frames.
                    if (objX[0] != 7) {
                        objX[0] = 7;
                        itemStates[12] = 0;
                        descriptionSeen[48] = descriptionSeen[49] = 0;
                        particles[0].countdown = 10;
                        descriptionSeen[60] = 4;
                        descriptionSeen[61] = stageTotal;
                        descriptionSeen[62] = hintTimer;
                        descriptionSeen[63] = stageY - 20;
                    }
                } else {
                    handleCommand(107);
                }
            }

            if ((cursorY == 10) && dropX <= 0)
                handleCommand(107);

            itemStates[9]--;
            // handleCommand above can change maxCombo, so the game update runs only if mode 100 is
            // still active.
            if (maxCombo == 100)
                updateGame();
            break;
        }
        case 103: {
            clockValue += 3;
            // Rising in steps of 3, a fade that starts at 0 reaches the cap after 85 frames.
            if (clockValue > 255)
                clockValue = 255;
            break;
        }
        case 101:
        case 102: {
            handleCommand(100);
            clearFrame();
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
                if (maxCombo == 107) {
                    if (cursorY == 10) {
                        descriptionSeen[85] = 1;
                        changeState(18);
                        return;
                    }

                    maxCombo = 108;
                    matchCount = 3;

                    itemStates[7] = 0;
                    beginScroll();
                    preloadGame();
                    loadGameOverScreen();
                    endScroll();
                } else if (maxCombo == 108) {
                    maxCombo = 109;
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
                    scrollY = scrollX = 7;
                }
            } else if (matchCount == 5) {
                // Integer division truncates toward zero, so 7 becomes -4, then 2, -1 and 0, and
                // the bounce always stops.
                if (scrollX != 0)
                    scrollX = (-scrollX * 2) / 3;
                if (scrollY != 0)
                    scrollY = (-scrollY * 2) / 3;
                if (scrollX != 0 || scrollY != 0)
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
        switch (shakeAmount) {
        // Soft key 171 acts as back unless cursorY is 4. Key 172 acts as back only in mode 106
        // or when cursorFrame is 0.
        case 171:
            if (cursorY != 4) {
                shakeAmount = 13;
                netState = 13;
            }
            break;
        case 172:
            if (maxCombo == 106 || cursorFrame == 0) {
                shakeAmount = 13;
                netState = 13;
            }
            break;
        }
        // process
        switch (maxCombo) {
        case 100:
        case 101:
        case 102: {
            descriptionSeen[64] = 1;

            if (objX[0] == 1)
                itemStates[12] = 1;

            // In cursorY 12 the back key reaches updateTurnState only while descriptionSeen[58] is 0
            // or 1.
            if ((cursorY == 12)
                    && (shakeAmount != 13 || (descriptionSeen[58] == 1)
                    || (descriptionSeen[58] == 0))) {
                updateTurnState();
            } else if ((cursorY == 4) && (shakeAmount != 13)) {
                updateStepState();
            } else if (shakeAmount == 13) {
                // While descriptionSeen[53] is running, back cancels it instead of leaving the level.
                if (descriptionSeen[53] > 0) {
                    objLife[2] = 0;
                    descriptionSeen[53] = 0;
                    fallSpeed = -1;
                    descriptionSeen[21] = 0;
                } else if (shakeAmount == 13) {
                    if (cursorY == 4) {
                        beginScroll();
                        loadMenuAssets();
                        endScroll();
                        changeState(4);
                    } else {
                        animFrames[2] = 0;
                        clock.head = 19;
                        handleCommand(105);
                    }
                }
            } else if ((itemStates[12] == 0) && (objTimer[0] >= 27) && (objTimer[0] <= 30)
                    && (objWidth[0] > -1)) {
                // With facing 0 or 1, this matches key 17 with facing 0 or key 16 with facing 1,
                // that is, the key pointing away from the facing.
                if (((shakeAmount - 16) + objTarget[0]) == 1) {
                    itemStates[12] = 1;
                    setUnitState(0, 26);
                } else if (shakeAmount == 18) {
                    itemStates[12] = 1;
                    objTarget[0] ^= 1;
                    setUnitState(0, 24);
                }
            } else {
                descriptionSeen[83] = 1;
            }
            break;
        }
        case 103: {
            // Key 20 is taken only once clockValue has passed 3.
            if (shakeAmount != 20 || clockValue <= 3)
                break;
            beginScroll();
            loadGameStage();
            endScroll();
            initLevel();
            break;
        }
        case 105: {
            switch (netState) {
            case 5:
            case 20: {
                switch (animFrames[2]) {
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
                    animFrames[1] = 0;
                    changeState(5);
                    break;
                case 3:
                    beginScroll();
                    loadMenuAssets();
                    endScroll();
                    changeState(7);
                    break;
                case 4:
                    pushValue(combo);
                    changeState(21);
                    break;
                }
                break;
            }
            case 8:
            case 19: {
                animFrames[2]++;
                // Item 1 is skipped in both directions when cursorY is 10. The index wraps
                // between 0 and 4.
                if (cursorY == 10 && animFrames[2] == 1)
                    animFrames[2]++;
                if (animFrames[2] > 4)
                    animFrames[2] = 0;
                refreshDisplay();
                break;
            }
            case 2:
            case 18: {
                animFrames[2]--;
                if (cursorY == 10 && animFrames[2] == 1)
                    animFrames[2]--;
                if (animFrames[2] < 0)
                    animFrames[2] = 4;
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
            switch (shakeAmount) {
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
                itemIndex = descriptionSeen[74] * 8 + descriptionSeen[75];
                if (itemIndex < 16)
                    bonusTimer = itemStates[0];
                else {
                    bonusTimer = itemStates[1];
                    itemIndex -= 16;
                }

                bonusTimer >>= itemIndex;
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

                cursorFrame = 0;
                objLife[2] = 0;
                objX[0] = 7;
                descriptionSeen[53] = 0;
                fallSpeed = -1;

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
                if ((shakeAmount == 20) && (objTimer[0] == 0)) {
                    setUnitState(0, 4);
                    break;
                }
                if ((shakeAmount == 18) && (objTimer[0] == 4))
                    setUnitState(0, 11);
            }
            break;
        }
        case 2: {
            if ((shakeAmount == 20) && (objTimer[0] == 0)) {
                descriptionSeen[47] = 1;
                setUnitState(0, 4);
            }
            break;
        }
        case 1: {
            if (shakeAmount == 20 || shakeAmount == 19) {
                // The limit is indirect: descriptionSeen[54] selects the descriptionSeen slot that holds it.
                if (fallSpeed >= descriptionSeen[descriptionSeen[54]] && descriptionSeen[55] == 1) {
                    objLife[1] = 0;
                    descriptionSeen[53] = 0;
                    fallSpeed = -1;
                    // The next phase comes from the mapTable[46] byte sequence, stepped forward
                    // by descriptionSeen[59].
                    descriptionSeen[58] = unlockStates[22] = getUnsignedByte(mapTable[46], ++descriptionSeen[59]);
                    if (descriptionSeen[58] == 5) {
                        cursorY = 8;
                        setupLevel();
                        // Entering phase 5 also switches to cursorY 8 and doubles descriptionSeen[43]
                        // before chainCount is reloaded from it.
                        descriptionSeen[43] *= 2;
                        chainCount = descriptionSeen[43];
                        descriptionSeen[66] = 0;
                        descriptionSeen[22] = 10;
                    }
                } else if (descriptionSeen[55] == 1) {
                    fallSpeed++;
                    objLife[1] = 1;
                }
            }
            break;
        }
        case 0: {
            if ((netState == 1) || (netState == 2)) {
                // netState 1 passes 0 and netState 2 passes -1.
                animFrames[8] = absInt(1 - netState);
                shakeAmount = 20;
            } else if (netState == 13) {
                animFrames[8] = 1;
                shakeAmount = 20;
            }

            // Keys 16 and 17 toggle animFrames[8] between 0 and 1.
            if ((shakeAmount == 16) || (shakeAmount == 17))
                animFrames[8] ^= 1;

            if (shakeAmount == 20) {
                objLife[1] = 2;
                descriptionSeen[53] = 0;
                fallSpeed = -1;

                if (animFrames[8] == 0) {
                    descriptionSeen[58] = unlockStates[22] = getUnsignedByte(mapTable[46], ++descriptionSeen[59]);
                } else {
                    cursorY = 8;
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
            if ((shakeAmount == 11) && descriptionSeen[49] != 1) {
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
        switch (shakeAmount) {
        case 7: {
            return;
        }
        // Key 1 is ignored in cursorY 5. Otherwise it falls through to case 3, which sets facing
        // 0 for key 1 and 1 for key 3, and both continue into case 18, which therefore sees key 1,
        // 3 or 18.
        case 1:
            if (cursorY == 5)
                return;
        case 3: {
            objTarget[0] = shakeAmount == 1 ? 0 : 1;
        }
        case 18: {
            if ((objTimer[0] == 4 || objTimer[0] == 6) && shakeAmount == 18) {
                setUnitState(0, 11);
                itemStates[6] = 10;
            } else {
                if ((shakeAmount != 18) && (objTimer[0] != 2))
                    objFrame[0] = 2;
                else if (!((objTimer[0] == 1) || (objTimer[0] == 11)
                        || ((objTimer[0] == 15) && (objWidth[0] == -1)))) {
                    if (objTimer[0] == 2)
                        objFrame[0] = 5;
                    else if (!((objTimer[0] == 23) || (objTimer[0] == 24)))
                        objFrame[0] = 4;
                } else
                    objFrame[0] = 2;

                // itemStates[11] is increased on every call, so this runs only for the first two calls
                // until other code resets it.
                if (itemStates[11]++ < 2) {
                    itemIndex = -1;

                    if ((objWidth[0] > -1) || (objTimer[0] == 2))
                        itemIndex = 23;

                    if ((objTimer[0] == 23) || (objTimer[0] == 11)
                            || ((objTimer[0] == 15) && (objWidth[0] == -1)))
                        itemIndex = 24;
                    else
                        itemStates[6] = 10;

                    if (itemIndex > 0) {
                        setUnitState(0, itemIndex);
                        scrollY = 0;
                    }
                }
            }
            break;
        }
        case 19: {
            if (objWidth[0] == -1 && objTimer[0] != 15) {
                if (objTimer[0] != 17) {
                    itemIndex = 13;
                    scrollY = -10;
                } else
                    return;
            } else if ((objTimer[0] == 4) || (objTimer[0] == 6))
                itemIndex = 15;
            else if ((objTimer[0] == 1) || (objTimer[0] == 2))
                itemIndex = 0;
            else if (objTimer[0] == 15) {
                if (objWidth[0] == -1) {
                    itemIndex = 13;
                    scrollY = -10;
                } else
                    itemIndex = 17;
            } else if ((objLayer[0] & 4) == 4) {
                itemIndex = 19;
            } else
                return;

            // In cursorY 5, key 19 never sets state 0.
            if (cursorY == 5 && itemIndex == 0)
                return;

            setUnitState(0, itemIndex);
            break;
        }
        case 17:
        case 16:
            // Keys 16 and 17 map to facing 0 and 1 through shakeAmount - 16. cursorY 5
            // blocks key 16.
            if (cursorY == 5 && (shakeAmount == 16))
                return;
            if ((objTimer[0] == 6) && ((objTarget[0]) == (shakeAmount - 16))) {
                setUnitState(0, 9);
                return;
            } else if ((itemStates[10] == ((0 + shakeAmount) - 16))
                    && !((objTimer[0] == 19) || (objTimer[0] == 21))) {
                if ((itemStates[6] > 0) && descriptionSeen[69] > 0) {
                    setUnitState(0, 3);
                    descriptionSeen[69] = 0;
                } else
                    descriptionSeen[69] = 3;

                objFrame[0] = 5;
                return;
            } else if ((objTimer[0] == 3) || (objTimer[0] == 19) || (objTimer[0] == 23)
                    || (objTimer[0] == 24)) {
                itemStates[10] = ((0 + shakeAmount) - 16);
                // This arms descriptionSeen[69] to 3. A repeat press toward itemStates[10] while it is above
                // 0 gives state 3 if itemStates[6] is positive. A repeat in the facing direction from
                // state 1 gives state 2.
                descriptionSeen[69] = 3;

                objFrame[0] = (objTarget[0] == itemStates[10] ? 5 : 2);
                objTarget[0] = (shakeAmount - 16);
                return;
            } else if ((objTarget[0] == (shakeAmount - 16)) && (objTimer[0] == 1)
                    && (descriptionSeen[69] > 0)) {
                itemIndex = 2;
                descriptionSeen[69] = 0;
            } else if ((objTimer[0] == 1) && ((objTarget[0]) == (shakeAmount - 16))
                    && objFlags[0] <= 8) {
                // Each press adds 4 while objFlags is 8 or less, so it reaches at most 12.
                objFlags[0] += 4;
                descriptionSeen[69] = 3;
                return;
            } else if ((objTimer[0] == 11)
                    || ((objTimer[0] == 15) && (objWidth[0] == -1))) {
                itemIndex = 3;
            } else {
                objTarget[0] = (shakeAmount - 16);
                descriptionSeen[69] = 3;
                itemIndex = 1;
                objFrame[0] = 2;
            }
            objTarget[0] = (shakeAmount - 16);
            setUnitState(0, itemIndex);
            break;
        case 9:
            return;
        case 11:
            if (objX[0] == 0 && descriptionSeen[48] == 100) {
                descriptionSeen[49] = 1;
                itemStates[7] = 8;

                playTrack(20);
            }

            break;
        case 20:
            if (objTimer[0] == 25) {
                // The state 9 switch happens only when objFlags is 2 or less and itemStates[15] is
                // 1.
                if (objFlags[0] > 2)
                    itemStates[15] = 0;
                else if (itemStates[15] == 1) {
                    setUnitState(0, 9);
                    objFlags[0] = 4;
                    queueEvent(0, 11);
                    scrollY = -10;
                }
                return;
            } else if ((objTimer[0] == 8) || ((objTimer[0] == 15 || objTimer[0] == 17)
                    && objFlags[0] > 1))
                return;
            if (objWidth[0] == -1) {
                if (objTimer[0] == 17)
                    return;
                // With objWidth at -1, state 15 becomes 17 and any other state becomes 15.
                itemIndex = (objTimer[0] == 15 ? 17 : 15);
            } else if (objTimer[0] == 4)
                itemIndex = 6;
            else if (objTimer[0] == 6) {
                if ((objX[0] == 1))
                    return;
                itemIndex = 8;
            } else
                itemIndex = 4;

            setUnitState(0, itemIndex);
            break;
        }
    }

    private final void updateStepState() {
        // State 171 is handled exactly like state 20 by the switch below.
        if (shakeAmount == 171)
            shakeAmount = 20;
        switch (shakeAmount) {
            case 16:
            case 17:
            case 19:
            case 20:
                // A nonzero matchCount means a scroll step is pending. Boxes shift down by three
                // slots and each actor is re-placed two thirds of the way across its box.
                if (matchCount != 0) {
                    for (score = 0; score < cellSize; score++) {
                        sparkY[score] = sparkY[score + 3];
                        objDestX[score + 1] =
                                sparkY[score] + sparkSpeedY[score] * 2 / 3;
                        // Wraps to 0..11 around descriptionSeen[51]; the +12 keeps the sum non-negative.
                        // With descriptionSeen[51] = 0 and score = 0 this gives (0 + 11) % 12 = 11.
                        objLayer[score + 1] =
                                (descriptionSeen[51] + 12 - 1 + score) % 12;
                        // Slots whose bit in itemStates[4] is clear become 12, which the check further
                        // down treats as "nothing to act on".
                        if ((itemStates[4] >> objLayer[score + 1] & 0x1) == 0)
                            objLayer[score + 1] = 12;
                        // Cleared inside the loop, so with cellSize of 0 matchCount keeps its
                        // value.
                        matchCount = 0;
                    }
                    objX[0] = 7;
                }
                // itemIndex is always 1 here, so the two branches below depend on shakeAmount alone.
                itemIndex = 1;
                if (shakeAmount == 16 && itemIndex == 1) {
                    descriptionSeen[21] = 0;
                    if (objTimer[0] != 0)
                        objX[0] = 7;
                    descriptionSeen[53] = 0;
                    objLife[2] = 0;
                    // The next step moves by the spacing of the first two boxes. State 17 uses the
                    // same distance with the opposite sign.
                    matchCount = sparkY[1] - sparkY[0];
                    // Decrements with wrap-around: 0 becomes 11.
                    if (--descriptionSeen[51] < 0)
                        descriptionSeen[51] = 11;
                    break;
                }
                if (shakeAmount == 17 && itemIndex == 1) {
                    descriptionSeen[21] = 0;
                    if (objTimer[0] != 0)
                        objX[0] = 7;
                    descriptionSeen[53] = 0;
                    objLife[2] = 0;
                    matchCount = -(sparkY[1] - sparkY[0]);
                    // Increments with wrap-around: 11 becomes 0.
                    descriptionSeen[51] = ++descriptionSeen[51] % 12;
                    break;
                }
                if (shakeAmount != 20 &&
                        shakeAmount != 19)
                    break;
                // A positive descriptionSeen[53] holds a pending choice. fallSpeed counts up to the
                // limit stored at the index held in descriptionSeen[54], and it only advances while
                // descriptionSeen[55] is 1.
                if (descriptionSeen[53] > 0) {
                    if (fallSpeed >=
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
                                (scene).backState = 19;
                                (scene).backMode = 100;
                                pushValue(combo);
                                changeState(10);
                                return;
                            }
                            // cursorFrame must carry the chosen value before the command runs.
                            cursorFrame = descriptionSeen[53];
                            if (objLayer[2] == 11) {
                                handleCommand(106);
                                return;
                            }
                            handleCommand(103);
                            return;
                        }
                        objLife[2] = 0;
                        descriptionSeen[53] = 0;
                        fallSpeed = -1;
                        descriptionSeen[21] = 0;
                        break;
                    }
                    // The timer stays frozen until descriptionSeen[55] becomes 1.
                    if (descriptionSeen[55] != 1)
                        return;
                    fallSpeed++;
                    objLife[2] = 1;
                    break;
                }
                // Nothing starts for a slot marked 12 or in state 19.
                if (objLayer[2] != 12 && shakeAmount != 19) {
                    // objX[0] of 0 means unit 0 is already launched, so this pass ends it.
                    // Otherwise the unit is spawned above the top edge at -spawnDelay, falling at
                    // speed 4, a third of the way into box 1.
                    if (objX[0] == 0) {
                        descriptionSeen[52] = 0;
                        unlockStates[19] = 2;
                        markVisited();
                        return;
                    }
                    objX[0] = 0;
                    objDestY[0] = -spawnDelay;
                    objFrame[0] = 4;
                    objDestX[0] = sparkY[1] + sparkSpeedY[1] / 3;
                    setUnitState(0, 19);
                    break;
                }
                break;
        }
    }

    private final void handleScreenKey() {
        // Modes above 109 skip straight to the full reload at the end.
        if (maxCombo <= 109) {
            if (maxCombo == 109) {
                if (matchCount == 0) {
                    // A nonzero flag ends the game. Bit 0 also claims a free slot before the
                    // game-over screen is loaded.
                    if (fallTimer != 0) {
                        (clock).head = 19;
                        if ((fallTimer & 0x1) == 1)
                            claimFreeSlot();
                        preloadGameOver();
                        changeState(6);
                        return;
                    }
                } else if (matchCount == 10) {
                    // A matchCount of 10 is dropped to 5 on this key.
                    matchCount = 5;
                }
                descriptionSeen[79] = descriptionSeen[78];
                // This reload keeps cursorFrame and skips initPlayer, unlike the full reload below.
                if (matchCount != 99 && shakeAmount == 12 &&
                        fallTimer == 0) {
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
                if ((maxCombo == 107 &&
                        matchCount < 3) ||
                        (maxCombo == 108 &&
                                matchCount < 12)) {
                    matchCount = 0;
                    return;
                }
                if (maxCombo < 109)
                    return;
            }
        }
        // Full reload: cursorFrame is cleared first, and the player is initialised after the level.
        cursorFrame = 0;
        beginScroll();
        loadGameStage();
        endScroll();
        initLevel();
        initPlayer();
    }

    private static final void drawHeaderPanel() {
        fillScreen(133);
        setTextColor(3);
        // The panel spans four rows centred on stageWidth / 2. The frame below starts one pixel
        // further left and up than the fill.
        fillRoundRectCorners(10, stageWidth / 2 - 2 * stageState, stageX - 10,
                stageWidth / 2 + 2 * stageState, 5);
        setTextColor(0);
        drawRoundRectCorners(9, stageWidth / 2 - 2 * stageState - 1, stageX - 10,
                stageWidth / 2 + 2 * stageState, 5);
        setColorsAligned(0, 3, 1);
        // nameBuffer is the shared text buffer; each call's result is stored back before the next
        // append.
        nameBuffer = strcpy(nameBuffer, levelTexts[0]);
        nameBuffer = strcat(nameBuffer, helpTexts[24]);
        nameBuffer = strcat(nameBuffer, strings[2]);

        drawTextLine(stageX / 2, stageWidth / 2 - stageState / 2,
                nameBuffer);
    }

    private static final void drawOptionBox() {
        setTextColor(3);
        fillRoundRectCorners(10, stageWidth / 2 - 2 * stageState, stageX - 10,
                stageWidth / 2 + 2 * stageState, 5);
        setTextColor(0);
        drawRoundRectCorners(9, stageWidth / 2 - 2 * stageState - 1, stageX - 10,
                stageWidth / 2 + 2 * stageState, 5);
        setColorsAligned(0, 3, 1);
        drawTextLine(stageX / 2, stageWidth / 2 - stageState,
                promptTexts[0]);
        drawTextLine(stageX / 2, stageWidth / 2, promptTexts[1]);
    }

    private static final void drawCenterPanel() {
        clearScreen();

        bonus = hintTimer;
        // Centres a block 65 pixels tall. With stageY 208 this gives highScore = 71.
        highScore = (stageY - 65) / 2;

        drawImage(bonus, highScore, 292);
    }

    private static final void drawScene() {
        fillScreen(133);
        // Narrow screens shift the scene left by 8 - (w - 128) * 2 / 5: 8 pixels at w = 128, 0 at
        // w = 148. The same amount is added back at the end, so scrollX is unchanged after the
        // call.
        if (stageX <= 148)
            scrollX -= 8 - (stageX - 128) * 2 / 5;
        for (score = 1; score < 6; score++)
            drawImage(objDestX[score] + scrollX, objDestY[score] + scrollY,
                    104);
        setTextColor(3);
        fillRectCorners(0 + scrollX, stageY - 22 + scrollY, stageX,
                stageY);
        if (stageX > 150) {
            for (score = 0; score < 2; score++) {
                fillRectCorners(sparkY[score] + scrollX, sparkSpeedX[score] + scrollY,
                        sparkY[score] + sparkSpeedY[score] + scrollX,
                        sparkSpeedX[score] + sparkLife[score] + scrollY);
            }
            for (score = 2; score < cellSize; score++) {
                setClipRect(sparkY[score] + scrollX, sparkSpeedX[score] + scrollY,
                        sparkY[score] + sparkSpeedY[score] + scrollX,
                        sparkSpeedX[score] + sparkLife[score] + scrollY);
                drawImage(sparkY[score] + scrollX, sparkSpeedX[score] + scrollY,
                        102);
            }
            resetClip();
        }
        bonus = maxInt(hintTimer - 79, hintTimer - 85) + scrollX;
        highScore = maxInt(hintIndex - 66, hintIndex - 94) + scrollY;
        bonus -= 18;
        // Byte 0 of mapTable[4] counts the stages. Past the last stage every image up to 80 is
        // drawn.
        itemIndex = (clockValue > getUnsignedByte(mapTable[4], 0) - 1) ? 80
                : getUnsignedByte(mapTable[4], clockValue + 1);
        for (score = 71; score <= itemIndex; score++) {
            popupTimer = bonus;
            popupIndex = highScore;
            // Per-image offsets exist only while clockValue <= 4 (tables 5..9), two bytes per image
            // starting at image 71.
            if (5 + clockValue <= 9) {
                for (level = 0; level < 2; level++) {
                    effectY[level] = getUnsignedByte(mapTable[5 + clockValue], (score - 71) * 2 + level);
                    // stored bytes are signed offsets
                    if ((effectY[level]) > 127)
                        (effectY[level]) -= 256;
                }
                // values from 100 up are absolute positions (x counted from the right edge)
                popupTimer = (effectY[0] >= 100) ? (stageX -
                        (effectY[0] - 100)) : (popupTimer +
                        effectY[0]);
                popupIndex = (effectY[1] >= 100) ? (effectY[1] -
                        100) : (popupIndex + effectY[1]);
            }
            // Image 80 sits 39 pixels right of the shared origin.
            if (score == 80)
                popupTimer += 39;
            drawImage(popupTimer, popupIndex, 79 + score);
        }
        bonus += 70;
        highScore += 91;
        // The bob is nonzero only on odd ticks, and the facing flips on each odd tick.
        itemIndex = (objTarget[0] == 0) ? -1 : 1;
        itemIndex *= stageIndex % 2;
        if (stageIndex % 2 == 1)
            (objTarget[0]) ^= 0x1;
        // min(4, clockValue - 7) pieces are drawn, so none while clockValue <= 7. At clockValue 9 two
        // pieces appear.
        for (score = 0;
             score < minInt(4, clockValue - 8 + 1);
             score++) {
            popupTimer = (stageX - 16 - minInt(stageX - 16,
                    bonus)) / 2;
            // Each piece slides in from the right and settles once clockValue reaches score +
            // 10. For piece 0: clockValue 8 gives 2 * popupTimer, 9 gives popupTimer, and 10
            // gives 0.
            popupIndex = maxInt(0, (2 - (clockValue - score - 8)) *
                    popupTimer);
            drawImage(bonus + popupIndex, highScore + itemIndex,
                    79 + 18 + score);
            bonus += getImageWidth(79 + 18 + score);
            if (score == 1)
                bonus--;
            itemIndex *= -1;
        }
        if (stageX > 150) {
            itemIndex = (11 + stageIndex % 2) * 3 / 2 + 3;
            if (stageIndex % 2 == 0) {
                // The clip alternates between two boxes per tick, and objValue[0] records
                // which frame (1 or 2) is drawn.
                setClipRect(objDestX[0] - 16 + scrollX,
                        objDestY[0] - 66 + itemIndex + scrollY * 2,
                        objDestX[0] + 10 + scrollX,
                        objDestY[0] - 16 - 1 + itemIndex + scrollY * 2);
                (objValue[0]) = 1;
            } else {
                setClipRect(objDestX[0] - 22 + scrollX,
                        objDestY[0] - 63 + itemIndex + scrollY * 2,
                        objDestX[0] + 31 + scrollX,
                        objDestY[0] - 18 - 1 + itemIndex + scrollY * 2);
                (objValue[0]) = 2;
            }
            drawImage(objDestX[0] + scrollX, objDestY[0] + itemIndex +
                    scrollY * 2, 79 + (objValue[0]));
            resetClip();
        }
        // Blinks on two ticks out of three once clockValue passes 14.
        if (stageIndex % 3 > 0 && clockValue > 14)
            drawImage((stageY <= 130 || stageX <= 150) ?
                            32 : hintTimer,
                    minInt(stageY - 25, highScore + 35), 101);
        if (stageX <= 148)
            scrollX += 8 - (stageX - 128) * 2 / 5;
        drawImage(hintTimer + scrollX, stageY - 15 + scrollY, 294);
    }

    private static final void drawMenuBackdrop() {
        fillScreen(133);

        drawMenuList();
    }

    private static final void drawMenuList() {
        // Extra gap per row: the height of the window of up to 248 pixels around stageWidth / 2,
        // divided by 7, minus 27. With stageWidth 300: 248 / 7 = 35, giving 8. With stageWidth 200: 200
        // / 7 = 28, giving 1.
        itemIndex = (stageWidth -
                (maxInt(0, stageWidth / 2 - 124) + stageWidth -
                        minInt(stageWidth, stageWidth / 2 + 124))) / 7;
        itemIndex = maxInt(0, itemIndex - 27);
        highScore = maxInt(0, stageWidth / 2 - 124);
        // Screens at least 118 tall leave room for a heading row.
        if (stageWidth >= 118)
            highScore += stageState + 8;
        for (score = 0; score < 6; score++) {
            timeLeft = getUnsignedByte(mapTable[10], score) * 3 / 2;
            starCount = getUnsignedByte(mapTable[47], score);
            bonus = hintTimer - timeLeft;
            bonusTimer = getImageWidth(286 + starCount);
            // When half the stored width would push the box past the left edge, it is centred on
            // the icon width instead.
            if (bonus - 18 < 0)
                bonus = hintTimer - (bonusTimer + 36) / 2 - 10;
            bonusTimer = bonus + bonusTimer + 36;
            if (score == 0)
                drawImage(bonus, highScore - 21, 79);
            if (score == animFrames[0]) {
                // The selected row bounces through signed offsets in mapTable[11] as objFlags
                // counts down. The offset is removed again after the row, so later rows keep their
                // places.
                if (objFlags[0] > 0) {
                    objFlags[0]--;
                    objDestY[0] = getUnsignedByte(mapTable[11],
                            objFlags[0]);
                    // stored bytes are signed offsets
                    if ((objDestY[0]) > 127)
                        (objDestY[0]) -= 256;
                    objDestY[0] = (objDestY[0]) * 1;
                } else {
                    objDestY[0] = 0;
                }
                drawImage(bonus - 9 + stageIndex % 2,
                        highScore + 7 + stageIndex % 2, 82);
            } else {
                objDestY[0] = 0;
            }
            highScore += objDestY[0];
            setTextColor(90);
            fillRectCorners(bonus + 7, highScore + 4, bonusTimer + 7,
                    highScore + 22 + 4 - 1);
            setTextColor(3);
            fillRectCorners(bonus, highScore - 1, bonusTimer, highScore + 22);
            if (score == animFrames[0]) {
                // + binds tighter than >>, so this is the midpoint (bonus + bonusTimer) / 2.
                drawImageSet(bonus + bonusTimer >> 1, highScore + 10,
                        286 + starCount, 0, 0 + starCount);
            } else {
                drawImage(bonus + bonusTimer >> 1, highScore + 10,
                        286 + starCount);
            }
            highScore += 27 + itemIndex;
            highScore -= objDestY[0];
        }
        drawImage(minInt(hintTimer + 90, stageX - 16),
                minInt(stageWidth, stageWidth / 2 + 142),
                79 + (1 + stageIndex % 2));
    }

    private static final void clearBackdrop() {
        fillScreen(133);
    }

    private static final void drawSelectionBox() {
        setTextColor(0);
        fillRectCorners(stageHeight, stageTime, stageX - stageHeight - 1,
                stageTime + stageStep * stageState + stageState / 2);
        drawDotGrid(stageHeight, stageTime, stageX - stageHeight - 1,
                stageTime + stageStep * stageState + stageState / 2, 33);
    }

    private static final void drawTitleFrame() {
        setTextColor(3);
        // The frame is sized to nameBuffer, so callers set the title text before calling this.
        fillRoundRectCorners(hintTimer - ((measureText(nameBuffer) >>
                        1) + 1),
                stageGoal,
                hintTimer + ((measureText(nameBuffer) >>
                        1) + 1),
                stageGoal +
                        stageState + 2,
                3);
        setColorsAligned(0, 4, 1);
        drawTextLine(hintTimer, stageGoal + 1, nameBuffer);
    }

    private static final void drawRankScreen() {
        clearBackdrop();
        drawSelectionBox();
        setTextColor(104);
        nameBuffer = strcpy(nameBuffer,
                helpTexts[13]);
        drawTitleFrame();
        drawCursorRow();
        drawRankRows();
    }

    private static final void drawRankRows() {
        for (score = 0; score < 3; score++) {
            if (score == animFrames[1]) {
                // Row 2 sits one stageState lower than its index, leaving row 2's slot free for the
                // level icons drawn under row 1.
                drawImageSet(hintTimer - 69 + stageIndex % 2,
                        stageTime + stageState / 2 + stageState * (animFrames[1]) +
                                stageIndex % 2 +
                                ((score == 2) ? stageState : 0),
                        82, 1294, 3);
                itemIndex = 51;
                drawImageMirrored(hintTimer - (measureText(levelTexts[2]) + 6) / 2 * 3 / 2, stageTime + stageState / 2 + stageState / 3 + stageState * ((score == 2) ? (score + 1) : score), 108, 1);
                drawImage(hintTimer + (measureText(levelTexts[2]) + 6) / 2 * 3 / 2, stageTime + stageState / 2 + stageState / 3 + stageState * ((score == 2) ? (score + 1) : score), 108);
            } else {
                itemIndex = 86;
            }
            setColorsAligned(itemIndex, 4, 1);
            switch (score) {
                case 0:
                    nameBuffer = strcpy(nameBuffer,
                            levelTexts[score]);
                    if (score == 0 &&
                            animation.enabled == 1) {
                        nameBuffer = strcat(
                                nameBuffer,
                                helpTexts[24]);
                        break;
                    }
                    nameBuffer = strcat(
                            nameBuffer,
                            helpTexts[25]);
                    break;

                case 1:
                case 2:
                    nameBuffer = strcpy(nameBuffer,
                            levelTexts[score]);
                    if (score == 1)
                        for (level = 0; level < 10; level++) {
                            // Ten icons; the filled image is used for indices up to
                            // animation.level, so level 3 shows four filled.
                            drawImage(hintTimer - 37 + level * 5 * 3 / 2,
                                    stageTime + stageState / 2 + stageState *
                                            (score + 1) +
                                            stageState / 2,
                                    79 + ((level <=
                                            animation.level) ?
                                            29 : 28));
                        }
                    break;
            }
            drawTextLine(hintTimer,
                    stageTime + stageState / 2 + stageState * score +
                            ((score == 2) ? stageState : 0),
                    nameBuffer);
        }
        drawCursorRow();
    }

    private static final void drawHighScoreScreen() {
        clearBackdrop();
        drawSelectionBox();
        setTextColor(104);
        nameBuffer = strcpy(nameBuffer,
                helpTexts[14]);
        drawTitleFrame();
        drawScoreRows();
    }

    private static final void drawScoreRows() {
        setColorsAligned(51, 4, 0);
        level = 0;
        // The list is drawn only while animFrames[3] is in 0..10.
        if (animFrames[3] >= 0 && animFrames[3] < 11) {
            drawSelectionBox();
            int listY = stageTime + stageState / 4;
            setTextColor(104);
            // animFrames[4] is the first visible line; at most stageStep lines follow.
            for (score = animFrames[4];
                 score < tween.lineCount && level < stageStep;
                 score++) {
                drawTextLine((stageX - 160) / 2, listY + stageState * level, lineTexts[score]);
                level++;
            }
            // The up marker shows when the list is scrolled, and the down marker when lines remain
            // below the last visible one.
            if (animFrames[4] > 0)
                drawImage(hintTimer, listY - stageState / 4, 105);
            if (animFrames[4] + stageStep < tween.lineCount) {
                drawImage(hintTimer, stageTime + stageState * stageStep +
                        stageState / 2 - getImageHeight(106) +
                        getImageOffsetY(106), 106);
            }
        }
        drawCursorRow();
    }

    private static final void drawSettingsScreen() {
        clearBackdrop();
        nameBuffer = strcpy(nameBuffer,
                helpTexts[15]);
        drawTitleFrame();
        for (level = 0; level < 2; level++) {
            // Screens taller than 200 lift the anchor 33 pixels above stageWidth / 2. The lines sit
            // 43 pixels above the anchor and 38 pixels below it.
            itemIndex = ((stageY > 200) ? (stageWidth / 2 -
                    33) : (stageWidth / 2)) -
                    43 + 81 * level;
            drawHorizontalLine(itemIndex, 90);
        }
        setTextColor(33);
        fillRoundRectCorners(hintTimer - 69,
                ((stageY > 200) ? (stageWidth / 2 - 33) : (stageWidth / 2)) -
                        (stageState + 2),
                hintTimer + 67,
                (stageY > 200) ? (stageWidth / 2 - 33) : (stageWidth / 2), 2);
        setTextColor(0);
        fillRectCorners(hintTimer - 69,
                (stageY > 200) ? (stageWidth / 2 - 33) : (stageWidth / 2),
                hintTimer + 67,
                ((stageY > 200) ? (stageWidth / 2 - 33) : (stageWidth / 2)) +
                        stageState + 2);
        for (score = 0; score < 2; score++) {
            drawImageMirrored(hintTimer + 76 - 153 * score,
                    (stageY > 200 ?
                            (stageWidth / 2 - 33) :
                            (stageWidth / 2)) - 3,
                    108, score);
        }
        drawLevelNumber();
    }

    private static final void drawLevelNumber() {
        setColorsAligned(3, 4, 1);
        // Entry 0 shows moveCount with a suffix when moveCount is positive, and moveLimit as a plain
        // number otherwise.
        if (animFrames[5] == 0) {
            if (moveCount > 0) {
                nameBuffer = intToString(nameBuffer,
                        moveCount);
                textBuffer = formatOne(
                        textBuffer,
                        strings[7],
                        moveLimit);
                nameBuffer = strcat(
                        nameBuffer,
                        textBuffer);
            } else {
                nameBuffer = intToString(nameBuffer,
                        moveLimit);
            }
            drawTextLine(hintTimer,
                    ((stageY > 200 ?
                            (stageWidth / 2 - 33) :
                            (stageWidth / 2))) + 1,
                    nameBuffer);
            nameBuffer = strcpy(
                    nameBuffer,
                    helpTexts[26]);
        } else {
            itemIndex = (descriptionSeen[4 +
                    animFrames[5] - 1]);
            // Byte 132 + animFrames[5] of mapTable[0] selects the format. 0 is minutes and seconds
            // (125 gives 2 and 5); 1, 2, 5 and 6 add a suffix; any other value is a bare number.
            popupTimer = getUnsignedByte(mapTable[0],
                    132 + animFrames[5]);
            if (popupTimer == 0) {
                // shown as minutes and seconds
                nameBuffer = formatTwo(
                        nameBuffer,
                        strings[8], itemIndex / 60, itemIndex % 60);
            } else {
                nameBuffer = intToString(nameBuffer,
                        itemIndex);
                if (popupTimer == 2) {
                    nameBuffer = strcat(
                            nameBuffer,
                            helpTexts[27]);
                } else if (popupTimer == 1) {
                    nameBuffer = strcat(
                            nameBuffer,
                            helpTexts[28]);
                } else if (popupTimer == 6) {
                    nameBuffer = strcat(
                            nameBuffer,
                            helpTexts[29]);
                } else if (popupTimer == 5) {
                    nameBuffer = strcat(
                            nameBuffer,
                            helpTexts[46]);
                }
            }
            drawTextLine(hintTimer,
                    ((stageY > 200) ? (stageWidth / 2 -
                            33) : (stageWidth / 2)) + 1, nameBuffer);
            // The value has already been drawn, so nameBuffer can now take the label, which is
            // drawn one row above it.
            nameBuffer = strcpy(nameBuffer,
                    descriptionTexts[21 +
                            animFrames[5] - 1]);
        }
        setColorsAligned(0, 4, 1);
        drawTextLine(hintTimer,
                ((stageY > 200) ? (stageWidth / 2 - 33) : (stageWidth / 2)) -
                        stageState - 1, nameBuffer);
    }

    private static final void drawHelpScreen() {
        clearBackdrop();
        nameBuffer = strcpy(nameBuffer,
                helpTexts[16]);
        drawTitleFrame();
        bonus = hintTimer;
        highScore = stageTime + 2;
        nameBuffer = strcpy(nameBuffer,
                strings[9]);
        nameBuffer = strcat(nameBuffer,
                getAppProperty(strings[10]));
        setColorsAligned(3, 4, 1);
        drawTextLine(stageX / 2, highScore, nameBuffer);
        drawImage(bonus, highScore + stageState, 295);
        drawImage(bonus, highScore + stageState + 19, 296);
        drawImage(bonus, highScore + stageState + 34, 297);
        drawImage(bonus, highScore + stageState + 58, 298);
        drawImage(bonus, highScore + stageState + 75, 299);
        drawCursorRow();
    }

    private static final void drawConfirmScreen() {
        clearBackdrop();
        setColorsAligned(3, 4, 1);
        // Starts one and a half rows above the anchor. Each of the two lines is underlined, and
        // the options follow after one blank row.
        highScore = ((stageY > 200) ? (stageWidth / 2 - 33) : (stageWidth / 2)) -
                stageState * 3 / 2;
        for (itemIndex = 2, level = 0; level < itemIndex;
             level++) {
            drawTextLine(hintTimer, highScore + stageState * level, choiceTexts[level]);
            drawHorizontalLine(highScore + stageState + stageState * level, 90);
        }
        drawOptionRows(highScore + stageState * (itemIndex + 1));
    }

    private static final void drawOptionRows(int startY) {
        bonus = hintTimer - 54;
        highScore = startY;
        for (score = 0; score < 2; score++) {
            // animFrames[7] is the selected button index. It gets colour 0 and its own image, while
            // the others use 138.
            setTextColor((animFrames[7] == score) ? 0 : 138);
            // Buttons are 46 pixels wide and 60 pixels apart.
            fillRoundRectCorners(bonus + 60 * score, highScore, bonus + 60 * score + 46, highScore + 15, 2);
            if (animFrames[7] == score) {
                drawImage(bonus + 60 * score, highScore, 79 + (63 + score));
                continue;
            }
            if (score == 0) {
                drawImageSet(bonus + 60 * score, highScore, 142, 1464, 63);
                continue;
            }
            drawImageSet(bonus + 60 * score, highScore, 143, 1549, 64);
        }
    }

    private static final void drawHeader()
    {
        clearBackdrop();
        int img;
        // State 11 selects title 1, state 12 selects title 3, and all other states select title 2.
        // The same split chooses the texts drawn below.
        if (combo == 11)
        {
            img = 1;
        }
        else if (combo == 12)
        {
            img = 3;
        }
        else
        {
            img = 2;
        }

        nameBuffer = strcpy(nameBuffer, helpTexts[img]);
        drawTitleFrame();
        setColorsAligned(3, 4, 1);

        // Content starts two rows below the title area. Five lines rule rows 0 to 4, and the
        // footer sits at row 5.
        highScore = stageGoal + stageState * 2;

        for (level = 0; level < 5; level++)
        {
            drawHorizontalLine(highScore + level * stageState, 90);
        }

        if (combo == 11)
        {
            drawText(hintTimer, highScore, helpTexts[38]);

            // descriptionSeen[84] chooses between the two text variants of each state.
            if (descriptionSeen[84] == 0)
            {
                drawText(hintTimer, highScore + stageState, helpTexts[36]);
            }
            else
            {
                drawText(hintTimer, highScore + stageState, helpTexts[37]);
            }

            nameBuffer = strcpy(nameBuffer, board.name);
        }
        else if (combo == 12)
        {
            drawText(hintTimer, highScore, helpTexts[39]);
            drawText(hintTimer, highScore + stageState, helpTexts[37]);

            nameBuffer = strcpy(nameBuffer, scene.nameText);
        }
        else
        {
            if (descriptionSeen[84] == 0)
            {
                drawText(hintTimer, highScore, helpTexts[41]);
                drawText(hintTimer, highScore + stageState, helpTexts[42]);
            }
            else
            {
                drawText(hintTimer, highScore, helpTexts[43]);
                drawText(hintTimer, highScore + stageState, helpTexts[44]);
            }
            nameBuffer = strcpy(nameBuffer, board.userId);
        }

        setColors(109, 4);
        drawText(hintTimer, highScore + stageState * 2, nameBuffer);

        setColors(3, 4);
        drawText(hintTimer, highScore + stageState * 3, helpTexts[45]);

        drawOptionRows(highScore + stageState * 5);
    }

    private static final void drawPreview()
    {
        clearBackdrop();
        setColorsAligned(3, 4, 1);

        highScore = pauseTimer + 7;

        drawBanner();
    }

    private static final void drawBanner()
    {
        // alternates between two animation frames
        drawImage(hintTimer, pauseTimer + 2, 79 + (1 + stageIndex++ % 2));

        drawText(hintTimer, highScore + 13, nameBuffer);
    }

    private static final void drawTwoPanels()
    {
        clearBackdrop();

        drawCursorRow();

        for (score = 0; score < 2; score++)
        {
            // Image 108 is drawn 72 px left and right of centre, with last argument 1 on the left
            // and 0 on the right.
            drawImageMirrored(hintTimer - 72 + 144 * score, stageGoal + stageState / 2, 108, 1 - score);
        }
        drawRowList();
    }

    private static final void drawRowList()
    {
        int viewRowCount = 3;
        byte[] title;

        // The title switches every 8 ticks of stageIndex between the map text and the page title.
        if (stageIndex % 16 >= 8)
        {
            title = board.userId;
        }
        else if (animFrames[9] == 0)
        {
            title = helpTexts[26];
        }
        else
        {
            // Page n above 0 takes its title from descriptionTexts[20 + n]; page 0 uses helpTexts[26].
            title = descriptionTexts[21 + animFrames[9] - 1];
        }
        nameBuffer = strcpy(nameBuffer, title);
        drawTitleFrame();

        setColorsAligned(51, 4, 1);
        int rowH = stageState + 3;

        highScore = stageGoal + rowH + 1;

        // If less than 15 px would remain below four blocks of rowH + 13, only two listed rows are
        // drawn instead of three.
        if (stageWidth - (highScore + (rowH + 13) * 4) < 15)
        {
            viewRowCount--;
        }

        for (level = 0; level < viewRowCount; level++)
        {
            drawHorizontalLine(highScore, 90);
            highScore += rowH + 19;
        }

        setTextColor(33);

        fillRectCorners(hintTimer - 79, highScore, hintTimer + 79, highScore + 13);
        highScore += 13;

        setTextColor(0);

        fillRectCorners(hintTimer - 79, highScore, hintTimer + 79, highScore + rowH);

        highScore = stageGoal + rowH;
        unlockStates[20] = 1;

        // There is one pass per listed row, plus a final pass for the own row. The final pass uses
        // number style 16 instead of 14 and board.primaryText as its name.
        for (score = 0; score < viewRowCount + 1; score++)
        {
            unlockStates[13] = score < viewRowCount ? 14 : 16;

            // A row with an empty name is skipped, but highScore still advances so later rows keep
            // their slots.
            if (score < viewRowCount && strlen(spriteData[animFrames[9] * 3 + score]) < 1)
            {
                highScore += rowH + 13;
                continue;
            }

            popupIndex = unlockStates[20];
            if (score > 0 && score < viewRowCount)
            {
                // Ranks start at 1 in unlockStates[20] and increase only when a row's key differs
                // from the row above it. On page 0, a change in spriteCounts also increases the rank.
                // Tied rows therefore share a rank: keys 50, 50, 40 give ranks 1, 1, 2.
                if (sprites[animFrames[9]].keys[score] != sprites[animFrames[9]].keys[score - 1] || (animFrames[9] == 0 && spriteCounts[score] != spriteCounts[score - 1]))
                {
                    popupIndex = ++unlockStates[20];
                }
            }
            else if (score == viewRowCount)
            {
                // On page 11 the last row's values come from hud; on other pages they come
                // from that sprites entry's count and length.
                if (animFrames[9] == 11)
                {
                    popupIndex = hud.second;
                    popupTimer = hud.first;
                }
                else
                {
                    popupIndex = sprites[animFrames[9]].offset;
                    popupTimer = sprites[animFrames[9]].length;
                }
            }
            nameBuffer = intToString(nameBuffer, popupIndex);

            // The start x grows by 9 px per digit, so the number's width decides where it is
            // drawn. A last row with a popupTimer part reserves four digits for the padded popupIndex.
            bonus = hintTimer - 73 + (score == viewRowCount && popupTimer > 0 ? 4 : strlen(nameBuffer)) * 9;

            if (score == viewRowCount)
            {
                if (popupTimer > 0)
                {
                    nameBuffer = intToString(nameBuffer, popupTimer);

                    bonus += strlen(nameBuffer) * 9;
                    // bonusValue keeps the x from before the padded digits, so the icon below is
                    // placed from it rather than from where drawing ended.
                    bonusValue = bonus;
                    bonus = drawTimeText(popupIndex, bonus, highScore + 1, 16);

                    // This relies on unlockStates[5] holding the digit count after drawTimeText.
                    // With 2 digits, two zeros are drawn before popupTimer.
                    timeLeft = unlockStates[5];

                    // pad with zeros up to four digits
                    for (lives = 4 - timeLeft; lives > 0; lives--)
                    {
                        bonus = drawTimeText(0, bonus, highScore + 1, 16);
                    }
                    drawTimeText(popupTimer, bonus, highScore + 1, 16);
                    bonus = bonusValue;
                }
                else
                {
                    drawTimeText(popupIndex, bonus, highScore + 1, 16);
                }
            }
            else
            {
                drawTimeText(popupIndex, bonus, highScore + 1, 14);
            }

            if (score < viewRowCount)
            {
                drawImageSet(bonus + 3, highScore + 9, 144, 6, 65);
            }
            else
            {
                drawImage(bonus + 3, highScore + 9, 144);
            }
            bonus = hintTimer + 42;

            if (animFrames[9] == 0)
            {
                bonus -= 6;
                if (score == viewRowCount)
                {
                    popupTimer = moveCount;
                    popupIndex = moveLimit;
                }
                else
                {
                    popupTimer = spriteCounts[score];
                    popupIndex = sprites[0].keys[score];
                }
                bonus = drawTimeText(popupIndex, bonus, highScore + 1, unlockStates[13]);
                timeLeft = unlockStates[5];
                if (popupTimer > 0)
                {
                    for (lives = 4 - timeLeft; lives > 0; lives--)
                    {
                        bonus = drawTimeText(0, bonus, highScore + 1, unlockStates[13]);
                    }
                    drawTimeText(popupTimer, bonus, highScore + 1, unlockStates[13]);
                }
                unlockStates[12] = 99;
            }
            else
            {
                // The last row's value on page n is taken from descriptionSeen[3 + n].
                popupIndex = score < viewRowCount ? sprites[animFrames[9]].keys[score] : descriptionSeen[4 + animFrames[9] - 1];
                popupTimer = popupIndex;

                // unlockStates[12] selects the right-hand layout. 99 (pages 0 and 11) draws image
                // 145. 0 draws the number 25 px further right with no icon. Any other value shifts
                // the number per value and draws icon 38 + value.
                unlockStates[12] = animFrames[9] == 11 ? 99 : charAt(mapTable[0], 132 + animFrames[9]);

                if (unlockStates[12] == 0)
                {
                    drawTimeText(popupTimer, bonus + 25, highScore + 1, score < viewRowCount ? 15 : 17);
                }
                else
                {
                    if (unlockStates[12] == 1 || unlockStates[12] == 4)
                    {
                        bonus += 30;
                    }
                    if (unlockStates[12] == 6)
                    {
                        bonus -= 6;
                    }
                    drawTimeText(popupTimer, bonus, highScore + 1, unlockStates[13]);
                }
            }

            if (unlockStates[12] == 99)
            {
                if (score >= viewRowCount)
                {
                    drawImage(hintTimer + 49 - 7, highScore + 12, 145);
                }
                else
                {
                    drawImageSet(hintTimer + 49 - 7, highScore + 12, 145, 91, 66);
                }
            }
            else if (unlockStates[12] != 0)
            {
                // Value 1 maps to image 39. Listed rows have icons for values 1 to 5 and the last
                // row for 1 to 4; any other value draws no icon.
                popupIndex = 39 + unlockStates[12] - 1;
                if (score < viewRowCount)
                {
                    switch (popupIndex)
                    {
                        case 39:
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 176, 0 + popupIndex);
                            break;

                        case 40:
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 255, 0 + popupIndex);
                            break;

                        case 41:
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 334, 0 + popupIndex);
                            break;

                        case 42:
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 413, 0 + popupIndex);
                            break;

                        case 43:
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 571, 0 + popupIndex);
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
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 650, 0 + popupIndex);
                            break;

                        case 40:
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 729, 0 + popupIndex);
                            break;

                        case 41:
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 808, 0 + popupIndex);
                            break;

                        case 42:
                            drawImageSet(hintTimer + 49, highScore + 13, 0 + popupIndex, 887, 0 + popupIndex);
                            break;

                        default:
                            break;
                    }
                }
            }
            nameBuffer = strcpy(nameBuffer, score < viewRowCount ? spriteData[animFrames[9] * 3 + score] : board.name);

            // shorten long names to six characters plus a suffix
            if (strlen(nameBuffer) > 6)
            {
                nameBuffer = substring(nameBuffer, nameBuffer, 0, 6);

                nameBuffer = strcat(nameBuffer, strings[11]);
            }

            setColorsAligned(score < viewRowCount ? 51 : 3, 4, 0);

            drawText(hintTimer - 75, highScore + 13, nameBuffer);

            setColorsAligned(score < viewRowCount ? 51 : 3, 4, 2);

            if (score < viewRowCount)
            {
                popupTimer = sprites[animFrames[9]].values[score];
                nameBuffer = formatOne(nameBuffer, strings[12], popupTimer);
                drawText(hintTimer + 69, highScore + 20, nameBuffer);
            }
            highScore += rowH + 19;
        }
    }

    private static final void drawPageRows()
    {
        clearBackdrop();

        nameBuffer = strcpy(nameBuffer, helpTexts[17]);
        drawTitleFrame();

        drawCursorRow();
        highScore = pauseTimer - 33;

        setColorsAligned(3, 4, 0);

        for (level = 0; level < tween.lineCount; level++)
        {
            drawHorizontalLine(highScore, 90);
            // Each label is drawn one row above its ruling line.
            drawText(hintTimer - 75, highScore - stageState, lineTexts[level]);
            highScore += stageState;
        }
        drawDialogButtons();
    }

    private static final void drawDialogButtons()
    {
        // Buttons are drawn only when unlockStates[21] is 1: two 46 px boxes, 60 px apart, on the
        // bottom 15 px. The selected one, animFrames[6], shows image 142 or 143 in full; the other
        // shows a region of it.
        if (unlockStates[21] == 1)
        {
            bonus = hintTimer - 54;

            highScore = stageWidth - 15;

            for (score = 0; score < 2; score++)
            {
                setTextColor(animFrames[6] == score ? 0 : 138);

                drawRoundRectCorners(bonus + 60 * score, highScore, bonus + 60 * score + 46, highScore + 15, 2);

                if (animFrames[6] == score)
                {
                    drawImage(bonus + 60 * score, highScore, 79 + (63 + score));
                }
                else if (score == 0)
                {
                    drawImageSet(bonus + 60 * score, highScore, 142, 1464, 63);
                }
                else
                {
                    drawImageSet(bonus + 60 * score, highScore, 143, 1549, 64);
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
        byte[] imgLeft = stageIndex % 16 < 8 ? board.userId : (combo == 17 ? helpTexts[18] : helpTexts[19]);
        nameBuffer = strcpy(nameBuffer, imgLeft);
        drawTitleFrame();

        setColorsAligned(51, 4, 1);

        int rowStep = stageState + 3 + 22;

        highScore = stageGoal + (stageState + 3) + 9;

        // rank of the own entry among the listed entries
        timeLimit = 0;

        // timeLimit becomes one past the last listed entry that beats the own entry: a higher score
        // in state 17, a lower major otherwise. A tie does not count as beating it.
        if (combo == 17)
        {
            for (score = 0; score < effect.value; score++)
            {
                if (particles[4].score < particles[score].score)
                {
                    timeLimit = score + 1;
                }
            }
        }
        else
        {
            for (score = 0; score < effect.value; score++)
            {
                if (particles[4].place > particles[score].place)
                {
                    timeLimit = score + 1;
                }
            }
        }

        drawHorizontalLine(highScore, 90);

        // The own entry and the listed entries form one ranking, with the own entry at position
        // timeLimit. If it ranks before the window start animFrames[10], the first visible listed
        // entry is one index earlier. For example, timeLimit 0 with animFrames[10] 2 starts at
        // particles[1].
        unlockStates[25] = animFrames[10] - (timeLimit < animFrames[10] ? 1 : 0);

        for (score = 0; score < 3; score++)
        {
            // The row whose combined position equals timeLimit shows the own entry, particles[4],
            // highlighted and named with board.primaryText. Every other row takes the next
            // listed index.
            if (timeLimit == animFrames[10] + score)
            {
                drawHorizontalLine(highScore + rowStep, 90);

                unlockStates[24] = 4;
                starCount = 1;

                setTextColor(33);

                fillRectCorners(hintTimer - 79, highScore, hintTimer + 79, highScore + 13 - 1);

                setTextColor(0);

                fillRectCorners(hintTimer - 79, highScore + 15 - 2, hintTimer + 79, highScore + rowStep - 1);
            }
            else
            {
                starCount = 0;

                unlockStates[24] = unlockStates[25]++;
                // A listed entry with an empty name is skipped without moving highScore, so the next
                // entry takes its row.
                if (strlen(particles[unlockStates[24]].name) < 1)
                {
                    continue;
                }

                drawHorizontalLine(highScore + rowStep, 90);
            }

            unlockStates[13] = starCount == 0 ? 14 : 16;

            popupIndex = particles[unlockStates[24]].place;

            nameBuffer = intToString(nameBuffer, popupIndex);
            bonus = hintTimer - 73 + strlen(nameBuffer) * 9;

            if (particles[unlockStates[24]].rank > 0)
            {
                nameBuffer = intToString(nameBuffer, particles[unlockStates[24]].rank);
                bonus += strlen(nameBuffer) * 9;
                bonusValue = bonus;
                bonus = drawTimeText(popupIndex, bonus, highScore + 0, unlockStates[13]);

                timeLeft = unlockStates[5];

                for (lives = 4 - timeLeft; lives > 0; lives--)
                {
                    bonus = drawTimeText(0, bonus, highScore + 0, unlockStates[13]);
                }
                drawTimeText(particles[unlockStates[24]].rank, bonus, highScore + 0, unlockStates[13]);
                bonus = bonusValue;
            }
            else
            {
                drawTimeText(popupIndex, bonus, highScore + 0, unlockStates[13]);
            }

            if (starCount == 0)
            {
                drawImageSet(bonus + 3, highScore + 13 - 1, 144, 6, 65);
            }
            else
            {
                drawImage(bonus + 3, highScore + 13 - 1, 144);
            }
            bonus = hintTimer + 39;

            // The absolute value is drawn here; the minus below is placed just left of the x this
            // call returns.
            bonus = drawTimeText(absInt(particles[unlockStates[24]].score), bonus, highScore + 1, unlockStates[13]);

            // minus sign for negative scores
            if (particles[unlockStates[24]].score < 0)
            {
                setTextColor(starCount == 0 ? 51 : 3);

                drawHLine(bonus - 4, bonus - 1, highScore + 9);
            }

            if (starCount == 0)
            {
                drawImageSet(hintTimer + 49 - 7, highScore - 1 + 13, 145, 91, 66);
            }
            else
            {
                drawImage(hintTimer + 49 - 7, highScore - 1 + 13, 145);
            }
            nameBuffer = strcpy(nameBuffer, starCount == 1 ? board.name : particles[unlockStates[24]].name);

            if (strlen(nameBuffer) > 6)
            {
                nameBuffer = substring(nameBuffer, nameBuffer, 0, 6);
                nameBuffer = strcat(nameBuffer, strings[11]);
            }
            setColorsAligned(starCount == 0 ? 51 : 3, 4, 0);
            drawText(hintTimer - 75, highScore + 14, nameBuffer);

            setColorsAligned(starCount == 0 ? 51 : 3, 4, 2);

            if (starCount == 0)
            {
                setTextColorMode(2);
                nameBuffer = formatOne(nameBuffer, strings[12], particles[unlockStates[24]].level);
                drawText(hintTimer + 69, highScore + 14, nameBuffer);
            }

            highScore += rowStep;
        }
        highScore = stageGoal + (stageState + 3) + 3;

        // The upper arrow shows whenever the window does not start at the first position.
        if (animFrames[10] > 0)
        {
            drawImage(hintTimer, highScore, 105);
        }
        // popupTimer is the listed index just past the window, minus one when the own entry lies
        // inside or above the window. The lower arrow appears only when that entry has a name and
        // is not particles[4]. For example, animFrames[10] 0 with timeLimit 5 checks particles[3].
        popupTimer = animFrames[10] + 3;
        if (timeLimit < animFrames[10] + 3)
        {
            popupTimer--;
        }

        if (animFrames[10] < 2 && popupTimer != 4 && strlen(particles[popupTimer].name) > 0)
        {
            highScore += (rowStep + 4) * 3;
            drawImage(hintTimer, highScore, 106);
        }
    }

    private static final void drawChoiceBar() {
        fillScreen(3);
        // Every x and y in this panel adds scrollX/scrollY, so the panel moves as one. The
        // rows are 21 px apart, at hintIndex-81 and hintIndex-60.
        highScore = hintIndex - 81 + scrollY;
        score = 0;
        while (score < 2) {
            if (descriptionSeen[16] == 1) {
                bonus = score == 0 ? hintTimer - 49 : hintTimer - 60;
                setTextColor(score == 0 ? 2 : 34);
            } else {
                bonus = score == 0 ? hintTimer - 60 : hintTimer - 49;
                setTextColor(score == 0 ? 119 : 2);
            }
            fillRoundRectCorners(bonus + scrollX, highScore, bonus + 31 + scrollX, highScore + 12, 2);
            // itemIndex equals score XOR descriptionSeen[16]: 1 for row 0 when descriptionSeen[16] is 1,
            // and 1 for row 1 otherwise. It picks both the fill color and the text font below.
            itemIndex = descriptionSeen[16] == 1 ? (score == 0 ? 1 : 0) : (score == 0 ? 0 : 1);
            setTextColor(itemIndex);
            // The bar's right end mirrors bonus across the screen width. With bonus 60 on a
            // 240-wide screen, the fill ends at 179 and the edge line is at x=180.
            fillRectCorners(bonus + 27 + scrollX, highScore, stageX - bonus - 1 + scrollX, highScore + 12);
            drawVLine(stageX - bonus + scrollX, highScore + 1, highScore + 12 - 1);
            drawImage(bonus + 1 + scrollX, highScore, 79 + (50 + score));
            bonus = stageX - bonus - 6 + scrollX;
            // With descriptionSeen[77] nonzero, image 39+(descriptionSeen[77]-1) is drawn under the row, and
            // bonus moves left by its width before the value text is drawn.
            if (descriptionSeen[77] != 0) {
                popupTimer = 39 + (descriptionSeen[77] - 1);
                bonus -= getImageWidth(0 + popupTimer);
                popupIndex = 0;
                drawImage(bonus, highScore + 13, 0 + popupTimer);
            }
            if (descriptionSeen[77] == 0) {
                drawTimeText(score == 0 ? descriptionSeen[17] : dropX, bonus, highScore + 1, itemIndex == 0 ? 18 : 21);
            } else {
                // When descriptionSeen[77] is 5, the value text sits one pixel higher.
                drawTimeText(score == 0 ? descriptionSeen[17] : dropX, bonus, highScore + (descriptionSeen[77] == 5 ? 0 : 1), itemIndex == 0 ? 10 : 20);
            }
            highScore += 21;
            ++score;
        }
        if (descriptionSeen[16] == 1) {
            highScore = hintIndex + 46 + scrollY;
            setTextColor(0);
            fillRectCorners(hintTimer - 16 + scrollX, highScore - 63, hintTimer + 16 - 1 + scrollX, highScore - 1);
            score = 0;
            while (score < 2) {
                lives = 0;
                while (lives < 2) {
                    drawImageMirrored(hintTimer + scrollX, highScore, 79 + (47 + lives), score);
                    ++lives;
                }
                // The second x offset is 1*56*3/2 = 84, so the two sprites sit at hintTimer-42 and
                // hintTimer+42. score also selects the mirroring and staggers the animation
                // frame.
                drawImageMirrored(hintTimer - 42 + score * 56 * 3 / 2 + scrollX, highScore - 37 + 2, 79 + (45 + (stageIndex + score) % 2), score);
                ++score;
            }
        }
        popupTimer = 0;
        if (descriptionSeen[16] == 1) {
            popupTimer = 61;
        }
        // Centers image popupTimer (0, or 61 when descriptionSeen[16] is 1) on hintTimer. stageIndex%2
        // alternates between that index and the next one.
        popupIndex = hintTimer - (getImageWidth(0 + popupTimer) >> 1) + scrollX;
        bonusTimer = hintIndex + 28 + scrollY + (descriptionSeen[16] == 0 ? 12 : 0);
        drawImage(popupIndex, bonusTimer, 0 + (popupTimer + stageIndex % 2));
        if (descriptionSeen[16] == 1) {
            drawImage(popupIndex, bonusTimer, 0 + (63 + stageIndex % 2));
        }
        unlockStates[7] = hintTimer - 73 + scrollX;
        unlockStates[8] = hintIndex + 46 + scrollY;
        drawFrame();
        if (fallTimer == 0 && maxCombo == 109) {
            bonus = hintTimer + 15 + scrollX;
            highScore = hintIndex + 69 + scrollY;
            setTextColor(1);
            fillRectCorners(bonus, highScore - 1, hintTimer + 72 + scrollX, highScore + 13);
            drawHLine(bonus + 2, hintTimer + 72 - 2 + scrollX, highScore + 10);
            drawImage(bonus, highScore - 3, 141);
            drawImage(bonus + 19, highScore, 146);
        }
        if (matchCount <= 5 && maxCombo == 109) {
            drawImage(hintTimer + 19 + scrollX, hintIndex - 7 + scrollY, 79 + (descriptionSeen[16] == 1 ? 53 : 52));
            // These conditions include those of the block at 180 (fallTimer 0, maxCombo 109), so
            // bonus/highScore still hold that block's values here.
            if (descriptionSeen[16] != 1 && fallTimer == 0 && matchCount == 0 && stageIndex % 2 == 0) {
                drawImageSet(bonus, highScore - 3, 141, 1124, 62);
            }
        }
        bonus = hintTimer + 66 + scrollX;
        // y comes from unlockStates[8], read after drawFrame(), plus one pixel.
        highScore = unlockStates[8] + 1;
        bonus = drawTimeText(descriptionSeen[79], bonus, highScore, descriptionSeen[16] == 1 ? 23 : 22);
        setTextColor(descriptionSeen[16] == 1 ? 113 : 2);
        // drawTimeText returns an x, and these two fills form a small cross left of it. The
        // vertical bar covers x-7..x-6 over y+6..y+13; the horizontal bar covers x-9..x-2 over
        // y+9..y+10.
        fillRectCorners(bonus - 7, highScore + 6, bonus - 7 + 1, highScore + 13);
        fillRectCorners(bonus - 7 - 2, highScore + 9, bonus - 7 - 2 + 7, highScore + 10);
    }

    private final void drawFooterPanel() {
        // Both branches pass 3, so the fill does not depend on fallTimer.
        fillScreen((fallTimer & 1) != 1 && (fallTimer & 2) != 2 ? 3 : 3);
        setTextColor(133);
        fillRoundRectCorners(hintTimer - 84, hintIndex + 48, hintTimer + 84 - 1, hintIndex + 48 + (stageState + 4), 1);
        drawImage(hintTimer - 84, hintIndex + 48, 123);
        setTextColor(3);
        drawRectOutline(hintTimer - 84, hintIndex + 48 + (stageState + 4), 3, 1);
        drawRectOutline(hintTimer + 84, hintIndex + 48 + (stageState + 4), 3, 1);
        setTextColor(0);
        fillRectCorners(hintTimer - 79, hintIndex + 48 + 1, hintTimer + 79 - 1, hintIndex + 48 + 1 + (stageState + 2));
        drawDotGrid(hintTimer - 79, hintIndex + 48 + 1, hintTimer + 79 - 1, hintIndex + 48 + 1 + (stageState + 2), 33);
        // Flag bits are tested in priority 1, then 2, then 4. With none set, textBuffer keeps its
        // previous contents and is still formatted into helpTexts[23].
        if ((fallTimer & 1) == 1) {
            textBuffer = strcpy(textBuffer, helpTexts[20]);
        } else if ((fallTimer & 2) == 2) {
            textBuffer = strcpy(textBuffer, helpTexts[21]);
        } else if ((fallTimer & 4) == 4) {
            textBuffer = strcpy(textBuffer, helpTexts[22]);
        }
        nameBuffer = formatString(nameBuffer, helpTexts[23], textBuffer);
        setColorsAligned(3, 4, 1);
        drawTextLine(hintTimer, hintIndex + 48 + 2, nameBuffer);
        this.drawPopup();
    }

    private final void drawPopup() {
        // Bits 1 and 2 show the popup, and bit 1 wins when both are set. With neither, the actor
        // scene is drawn instead.
        if ((fallTimer & 1) == 1 || (fallTimer & 2) == 2) {
            setTextColor(0);
            fillRectCorners(hintTimer - 16, hintIndex - 25, hintTimer + 16 - 1, hintIndex + 37 - 1);
            score = 0;
            while (score < 2) {
                lives = 0;
                while (lives < 2) {
                    drawImageMirrored(hintTimer, hintIndex + 37, 79 + (47 + lives), score);
                    ++lives;
                }
                // Same layout as the choice bar: sprites at hintTimer-42 and hintTimer+42, the second
                // one mirrored.
                drawImageMirrored(hintTimer - 42 + score * 56 * 3 / 2, hintIndex + 3, 79 + (45 + (stageIndex + score) % 2), score);
                ++score;
            }
            if ((fallTimer & 1) == 1) {
                bonusTimer = 45 + stageIndex % 2;
                drawImage(hintTimer, hintIndex + 21, 341 + bonusTimer);
                // bonusTimer (45 or 46, following stageIndex) indexes pathX/pathY for the offset
                // of item image 204+spawnTimer relative to image 341+bonusTimer.
                drawImage(hintTimer + pathX[bonusTimer], hintIndex + 21 + pathY[bonusTimer], 204 + spawnTimer);
                return;
            }
            if ((fallTimer & 2) == 2) {
                unlockStates[26] = hintTimer;
                unlockStates[27] = hintIndex - 78;
                drawHud2();
                drawImage(hintTimer - 19, hintIndex + 28, 0 + (61 + stageIndex % 2));
                return;
            }
            return;
        }
        setTextColor(0);
        // The backdrop spans objDestY[15]-102 to objDestY[15]-1, ending just above actor 15's y.
        fillRoundRectCorners(hintTimer - 60, objDestY[15] - 102, hintTimer + 60, objDestY[15] - 1, 2);
        // drawActors runs between beginActorDraw and endActorDraw. Actor 15 is drawn afterwards,
        // then gridLeft is set to 15 and objLife[15] cleared before drawActorMarker and
        // drawActorInfo draw its name box (as drawWorld does for type-3 units).
        beginActorDraw();
        drawActors();
        resetClip();
        drawEntity(15);
        gridLeft = 15;
        objLife[15] = 0;
        drawActorMarker();
        drawActorInfo();
    }

    // Clips drawing to the new-booth backdrop that drawPopup has just filled.
    private static final void beginActorDraw() {
        setClipRect(hintTimer - 60, objDestY[15] - 102, hintTimer + 60, objDestY[15] - 1);
    }

    // The backdrop holds nothing behind unit 15, which drawPopup draws itself afterwards.
    private static final void drawActors() {
    }

    private static final void drawListBox() {
        bonus = hintTimer - 81;
        // The box is 6 rows tall and vertically centered. With stageY 320 and stageState 16,
        // highScore is 112 and the box spans 112-208.
        highScore = stageY / 2 - 3 * stageState;
        // The shadow is drawn first, offset 4 px right and stageState/4 down, so the panel covers
        // all of it but the edge.
        setTextColor(descriptionSeen[39]);
        fillRectCorners(bonus + 4, highScore + stageState / 4, bonus + 4 + 157, highScore + 6 * stageState + stageState / 4);
        setTextColor(0);
        fillRectCorners(bonus, highScore, bonus + 157, highScore + 6 * stageState);
        setTextColor(3);
        fillRectCorners(bonus + 4, highScore + stageState / 4, bonus + 3 + 145, highScore + 6 * stageState - stageState / 4);
        drawListRows();
    }

    private static final void drawListRows() {
        // Five rows start half a row below the box top, one stageState apart; optionTexts[0..4] must
        // exist.
        highScore = stageY / 2 - 3 * stageState + stageState / 2;
        score = 0;
        while (score < 5) {
            itemIndex = getUnsignedByte(mapTable[45], score);
            // The row equal to animFrames[2] gets marker image 82 and text style 46. The marker
            // shifts one pixel with stageIndex.
            if (animFrames[2] == score) {
                drawImage(hintTimer - 49 + stageIndex % 2 - 10, highScore + stageIndex % 2, 82);
            }
            setColorsAligned(animFrames[2] == score ? 46 : 1, 4, 1);
            drawTextLine(hintTimer, highScore, optionTexts[score]);
            highScore += stageState;
            ++score;
        }
    }

    private static final void drawScreenOverlay() {
        switch (maxCombo) {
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
                // 1 px. The two fills below leave an opening 2*bonus wide around hintTimer: 180 px
                // at step 0 and 2 px at step 3.
                bonus = matchCount == 3 ? 1 : (3 - matchCount) * 30;
                fillRectCorners(0, 0, hintTimer - bonus, stageY);
                fillRectCorners(hintTimer + bonus, 0, stageX, stageY);
                return;
            }
        }
    }

    private static final void drawInfoPanel() {
        clearScreenDark();
        itemIndex = hintTimer - 75;
        popupTimer = hintIndex - 85;
        setTextColor(0);
        fillRectCorners(itemIndex, popupTimer, hintTimer + 75, hintIndex - 7);
        score = 0;
        while (score < 4) {
            drawImage(itemIndex, popupTimer, 79 + (14 + score));
            ++score;
        }
        setTextColor(3);
        score = 0;
        while (score < 3) {
            drawLine(itemIndex + 1 + score, popupTimer, itemIndex + 81 + score, popupTimer + 42);
            drawLine(itemIndex + 100 + score, popupTimer + 52, hintTimer + 75 + score, hintIndex - 7);
            ++score;
        }
        // Wrap width for this panel; wrapTextLines reads tween.maxWidth.
        tween.maxWidth = 180;
        unlockStates[18] = objLayer[2];
        checkReady2();
        byte[] source;
        // descriptionTexts holds two entries per cursorFrame, counting from 1. The odd slot is used
        // as-is when descriptionSeen[20] is set; the even slot is formatted with a number otherwise.
        // cursorFrame 11 always takes the even slot unformatted. cursorFrame must be at least 1.
        if (descriptionSeen[20] != 0 && cursorFrame != 11) {
            source = descriptionTexts[(cursorFrame - 1) * 2 + 1];
        } else if (cursorFrame != 11) {
            itemIndex = getUnsignedByte(mapTable[1], cursorFrame);
            if (getUnsignedByte(mapTable[0], 132 + cursorFrame) == 0) {
                // The number is divided by 60 when the mapTable[0] entry at 132+cursorFrame is
                // zero, so 180 becomes 3.
                itemIndex /= 60;
            }
            nameBuffer = formatOne(nameBuffer, descriptionTexts[(cursorFrame - 1) * 2], itemIndex);
            source = nameBuffer;
        } else {
            source = descriptionTexts[(cursorFrame - 1) * 2];
        }
        scoreText = strcpy(scoreText, source);
        wrapTextLines();
        setColorsAligned(0, 3, 1);
        score = 0;
        // Reveal: clockValue/10 + 1 rows are drawn, capped by lineCount. Earlier rows use color 3,
        // and the newest one steps through 6 - (clockValue%10)/3, giving 6,6,6,5,5,5,4,4,4,3. For
        // example, clockValue 25 draws rows 0-2: rows 0 and 1 in color 3 and row 2 in color 5.
        while (score < tween.lineCount && score < clockValue / 10 + 1) {
            setTextColorMode(score <= clockValue / 10 - 1 ? 3 : 6 - clockValue % 10 / 3);
            drawText(hintTimer, hintIndex + score * stageState, lineTexts[score]);
            ++score;
        }
        setTextColorMode(3);
    }

    /* Wraps scoreText into rows no wider than tween.maxWidth pixels,
       breaking at spaces or at '^'.  Fills rowBytes[] and
       objectSet.lineCount (the line count) */
    private static final void wrapTextLines() {
        // The chain resets position, lineStart, wordLength and lineCount to 0.
        tween.position = 0;
        tween.lineStart = tween.position;
        tween.wordLength = tween.lineStart;
        tween.lineCount = tween.wordLength;
        while (true) {
            tween.currentChar = getUnsignedByte(scoreText, tween.position);
            // A zero byte ends the text. Empty text leaves lineCount 0 and writes no row.
            // Otherwise the rest becomes the last row, which has zero length if the text ends
            // right after a break.
            if (tween.currentChar == 0) {
                if (tween.position != 0) {
                    lineTexts[tween.lineCount] = substring(lineTexts[tween.lineCount], scoreText, tween.lineStart, tween.position - tween.lineStart);
                    ++tween.lineCount;
                    return;
                }
                return;
            }
            // A byte with the high bit set starts a two-byte character. Both bytes are measured
            // and kept on the same row.
            tween.charSize = (tween.currentChar & 0x80) == 0 ? 1 : 2;
            // On every row after the first, a space at the row start is skipped, so wrapped rows
            // never begin with a blank. The first row keeps its leading spaces.
            if (tween.lineCount != 0 && tween.lineStart == tween.position && tween.currentChar == 32) {
                ++tween.lineStart;
                ++tween.position;
                continue;
            }
            tween.lineBuffer = substring(tween.lineBuffer, scoreText, tween.lineStart, tween.position - tween.lineStart + tween.charSize);
            tween.wordLength = tween.currentChar == 32 ? 0 : tween.wordLength + 1;
            // Keep extending the row while it still fits. '^' (94) forces a break even when there
            // is room.
            if (measureText(tween.lineBuffer) <= tween.maxWidth && tween.currentChar != 94) {
                tween.position += tween.charSize;
                continue;
            }
            // Overflow inside a word: move position back by wordLength and end the row before the
            // word, so the word starts the next row whole.
            if (tween.currentChar != 32 && getUnsignedByte(scoreText, tween.position + 1) != 32 && tween.currentChar != 94) {
                tween.position -= tween.wordLength;
                tween.currentChar = getUnsignedByte(scoreText, tween.position);
                lineTexts[tween.lineCount] = substring(lineTexts[tween.lineCount], scoreText, tween.lineStart, tween.position - tween.lineStart);
            } else {
                // Otherwise the row ends at a space, at the last character of a word, or at '^'.
                // For '^' the row excludes the marker. In the other cases the row is lineBuffer,
                // which includes the current character. The next byte is then consumed; a space
                // there is dropped by the leading-space check.
                lineTexts[tween.lineCount] = tween.currentChar == 94 ? substring(lineTexts[tween.lineCount], scoreText, tween.lineStart, tween.position - tween.lineStart) : strcpy(lineTexts[tween.lineCount], tween.lineBuffer);
                ++tween.lineStart;
                ++tween.position;
                tween.currentChar = getUnsignedByte(scoreText, tween.position);
            }
            tween.wordLength = 0;
            tween.lineStart = tween.position;
            ++tween.lineCount;
            // lineStarts[n] is the byte offset where row n begins; entry 0 is not written here.
            tween.lineStarts[tween.lineCount] = tween.position;
        }
    }

    private static final void setCursor(int left, int right) {
        camera.leftIcon = left;
        camera.rightIcon = right;
        // The center icon is always reset to 12 here.
        camera.centerIcon = 12;
    }

    private static final void drawCursorRow() {
        // Row y: states 16-18 use stageWidth-8 and state 8 uses pauseTimer+46. Other states sit above
        // stageWidth by stageCount, one image-88 height and a quarter row.
        itemIndex = combo == 17 || combo == 18 || combo == 16 ? stageWidth - 15 + 7 : combo == 8 ? pauseTimer + 46 : stageWidth - stageCount - getImageHeight(88) - stageState / 4;
        setTextColor(133);
        // Icon 12 means empty. In state 7 an empty slot is still filled with a box the size of
        // image 88 (left) or 89 (right).
        if (camera.leftIcon != 12 || combo == 7) {
            if (camera.leftIcon != 12) {
                drawImage(maxInt(1, hintTimer - 81), itemIndex, 79 + getUnsignedByte(mapTable[29], camera.leftIcon));
            } else {
                fillRectCorners(maxInt(1, hintTimer - 81), itemIndex, maxInt(1, hintTimer - 81) + getImageWidth(88), itemIndex + getImageHeight(88));
            }
        }
        if (camera.rightIcon != 12 || combo == 7) {
            if (camera.rightIcon != 12) {
                popupTimer = getUnsignedByte(mapTable[29], camera.rightIcon);
                popupIndex = getImageWidth(79 + popupTimer);
                drawImage(minInt(stageX - popupIndex - 1, hintTimer + 81 - popupIndex), itemIndex, 79 + popupTimer);
            } else {
                fillRectCorners(minInt(stageX - popupIndex - 1, hintTimer + 81 - popupIndex), itemIndex, minInt(stageX - popupIndex - 1, hintTimer + 81 - popupIndex) + getImageWidth(89), itemIndex + getImageHeight(89));
            }
        }
        if (camera.centerIcon != 12) {
            popupTimer = getUnsignedByte(mapTable[29], camera.centerIcon);
            setTextColor(0);
            popupIndex = hintTimer + 76;
            // The center box ends at hintTimer+76. Its left edge is the icon width plus 20 px (18 +
            // 2) further left.
            bonus = popupIndex - (18 + getImageWidth(79 + popupTimer)) - 2;
            // Center icon y is stageWidth-8 in states 16-18 and pauseTimer+70 otherwise.
            highScore = (combo == 17 || combo == 18 || combo == 16 ? stageWidth - 15 : pauseTimer) + (combo == 17 || combo == 18 || combo == 16 ? 7 : 70);
            fillRoundRectCorners(bonus, highScore, popupIndex, highScore + 15, 2);
            drawImage(bonus, highScore, 141);
            drawImage(bonus, highScore, 79 + popupTimer);
        }
    }

    private static final int identity(int value) {
        return value;
    }

    private static final void setPageRange(int pageStart, int pageEnd) {
        // menuIndex and menuCount hold the messageTexts indexes for the left and right footer labels.
        menuIndex = pageStart;
        menuCount = pageEnd;
    }

    private static final void drawRangeHighlight() {
        // Only both labels equal to menuHeight suppress the bar.
        if (menuIndex == menuHeight && menuCount == menuHeight) {
            return;
        }
        setTextColor(3);
        fillRectCorners(0, stageWidth, stageX, stageY);
        setColorsAligned(0, 3, 0);
        drawTextLine(0, stageWidth, messageTexts[menuIndex]);
        // Right label is flush with the screen edge by subtracting its width.
        drawTextLine(stageX - measureText(messageTexts[menuCount]), stageWidth, messageTexts[menuCount]);
    }

    private final void drawActiveScreen() {
        // While paused is set, only the progress footer is drawn and the state's screen is
        // skipped.
        if (paused) {
            setTextColor(3);
            fillRectCorners(0, stageWidth, stageX, stageY);
            setColorsAligned(0, 3, 0);
            drawTextLine(stageX - measureText(titleText) - 2, stageWidth, titleText);
            if (paused) {
                setTextColor(0);
                // Bar width is stageX*charCount/100; 50 on a 240-wide screen gives 120
                // px. Multiplying first keeps the precision.
                fillRectCorners(0, stageWidth, stageX * charCount / 100, stageY);
            }
            return;
        }
        // State 15 and values outside 1-21 draw no screen.
        switch (combo) {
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
                switch (maxCombo) {
                    case 100: {
                        if (itemStates[7] == 0) {
                            clearFrame();
                            break;
                        }
                        drawCounter();
                        break;
                    }
                    case 101: 
                    case 102: {
                        clearFrame();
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
        // && binds tighter than ||, so state 19 qualifies only in maxCombo 100 with cursorY 4,
        // or in maxCombo 106. The labels are drawn over the state's screen.
        if (combo == 4 || combo == 5 || combo == 7 || combo == 8 || combo == 9 || combo == 21 || combo == 20 || combo == 19 && (maxCombo == 100 && cursorY == 4 || maxCombo == 106) || combo == 10 || combo == 11 || combo == 13 || combo == 12) {
            drawRangeHighlight();
        }
    }

    private final void beginScroll() {
        // The flag is set before the refresh so that repaint already shows the bar.
        paused = true;
        this.refreshDisplay();
    }

    private static final void endScroll() {
        paused = false;
        // Clears the bar without repainting; the next refresh draws the state's screen again.
        charCount = 0;
    }

    private final void setScrollOffset(int percent) {
        charCount = percent;
        // percent is always stored, but a repaint happens only while the bar is active.
        if (paused) {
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
        // Characters are drawn in clipX, then the caller's color is restored so later
        // fills keep it.
        if (color != clipX) {
            applyColor(clipX);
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
