/*
 * Runs a tile-based puzzle game on a MIDP Canvas. One thread, run(), moves through the info
 * screen, the title menu, level selection and a per-level loop, while paint draws whichever screen
 * screenState names. Each loop sets screenState, calls repaint and serviceRepaints, then passes
 * the rest of a 142 ms frame to Eq.sleep. paint resets screenState to 0 afterwards, so every frame
 * must set it again. Key callbacks write static direction flags and lastKeyCode, which the loops
 * poll. The 30x20 map of shorts is reached by the sprite classes through static accessors; levels
 * can be snapshotted in memory, while settings and hi-scores persist in a record store.
 */
package unnamed;

import app.Eq;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the game loop in run() can execute on its own thread, while key events
 * and paint arrive from the system; the two sides communicate through the static flags and fields
 * below.
 */
public final class World extends Canvas implements Runnable {

	/**
	 * Flag indicating player attempts to move left.
	 */
	public static boolean keyLeft = false;

	/**
	 * Flag indicating player attempts to move right.
	 */
	public static boolean keyRight = false;

	/**
	 * Flag indicating player attempts to move up.
	 */
	public static boolean keyUp = false;

	/**
	 * Flag indicating player attempts to move down.
	 */
	public static boolean keyDown = false;

	/**
	 * Flag indicating player attempts to push.
	 */
	public static boolean keyFire = false;

	/**
	 * Flag indicating player attempts to open the pause menu.
	 */
	public static boolean keyMenu = false;

	/**
	 * Last key pressed.
	 */
	private static int lastKeyCode = -666;

	/**
	 * Main menu labels.
	 */
	private static String[] mainMenuItems = new String[]{
		"START ",
		"",
		"QUIT"
	};

	/**
	 * Main "START" menu labels.
	 */
	private static final String[] startMenuItems = new String[]{
		"START",
		"QUIT"
	};

	/**
	 * Start menu labels.
	 */
	private static final String[] runMenuItems = new String[]{
		"Run begin",
		"Load"
	};

	/**
	 * Pause menu labels.
	 */
	private static final String[] pauseMenuItems = new String[]{
		"Back",
		"Map",
		"Save",
		"Quit",
		"Abort"
	};

	/**
	 * Texts to display in credits.
	 */
	private static final String[] endingLines = new String[]{
		"CONGRATULATIONS",
		"YOU HAVE 28",
		"DEADLY LEVELS",
		"AND SCORE:"
	};

	/**
	 * Texts to display on the info screen.
	 */
	private static String[] infoLines = new String[8];

	/**
	 * Current main menu labels.
	 */
	private static String[] menuItems;

	/**
	 * Level hint.
	 */
	private static String levelText;

	/**
	 * Lives hint.
	 */
	private static String livesText;

	/**
	 * Score hint.
	 */
	private static String scoreText;

	/**
	 * Menu selection inside appropriate array.
	 */
	private int menuSelection;

	/**
	 * Label and enabled arrays of the menu drawn by drawMenu. selectOption stores its arguments
	 * here so paint can reach them, and the two arrays must have the same length.
	 */
	private String[] menuLabels;
	private boolean[] menuEnabled;

	/**
	 * Each menu item enabled state.
	 */
	private boolean[] startMenuEnabled = new boolean[]{
		true,
		true
	};

	//******************************************************************************************************************
	// DISPLAY MODE
	//******************************************************************************************************************

	/**
	 * Current screen.
	 */
	private int screenState = 0;

	/**
	 * Whether display supports any-sized frame buffer.
	 */
	private boolean doubleBuffered;

	/**
	 * Frame buffer (in the case if display is not double-buffered).
	 */
	private Image backBuffer = null;

	/**
	 * Pointer to actual graphics object to draw on.
	 */
	private Graphics graphics = null;

	/**
	 * Pointer to back graphics buffer.
	 */
	private Graphics backGraphics = null;

	/**
	 * Whether painting is allowed (cleared while a paint is in progress).
	 */
	private boolean repaintPending = false;

	//******************************************************************************************************************
	// VIEW
	//******************************************************************************************************************

	/**
	 * Size of canvas.
	 */
	public static int screenWidth = 0;
	/**
	 * Written by paint in the resize state (1); initDisplay falls back to 128x128 when no size
	 * arrives.
	 */
	public static int screenHeight = 0;

	/**
	 * Cohordinates of view area.
	 */
	private int viewLeft = 0;
	/**
	 * Pixel offsets that centre the tile view on the screen, set by computeView.
	 */
	private int viewTop = 0;

	/**
	 * Cohordinates of map area.
	 */
	private int mapLeft = 0;
	/**
	 * Top-left pixel of the framed overview map drawn by drawMapScene.
	 */
	private int mapTop = 0;
	/**
	 * First map column and row shown by the overview map; runGame moves them and keeps them inside
	 * the map.
	 */
	private int scrollX = 0;
	private int scrollY = 0;

	/**
	 * The actual tile size in pixels.
	 */
	private int tileWidth = 16;
	private int tileHeight = 16;

	/**
	 * The size of small cell.
	 */
	public int cellWidth = 8;
	public int cellHeight = 8;

	/**
	 * View dimensions (in tiles) and map view dimensions (in cells).
	 */
	private int viewCols = 0;
	/**
	 * visibleCols and visibleRows count small cells in the overview map. viewCols and viewRows
	 * count 16-pixel tiles in the play view, and viewRows leaves out the HUD row. viewWidth and
	 * viewHeight are the play view in pixels, including that row.
	 */
	private int visibleRows = 0;
	private int visibleCols = 0;
	private int viewRows = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;

	/**
	 * The map dimensions (in cells).
	 */
	public static int mapWidth = 30;
	/**
	 * mapWidth * mapHeight must be a multiple of 4, because level data and snapshots pack four
	 * 2-bit cells per byte.
	 */
	public static int mapHeight = 20;

	/**
	 * Sound system.
	 */
	private static SoundManager sound = null;

	/**
	 * Map.
	 */
	private static short[] mapCells = null;
	/**
	 * Slot 0 holds the player's Pusher. Map cells with bit 0x8000 refer to a slot through their
	 * low 15 bits. A slot becomes null after removeObject.
	 */
	private static Sprite[] objects = null;
	/**
	 * Number of slots that the update, snapshot and draw loops walk.
	 */
	private static int objectTotal = 0;

	/**
	 * Game state.
	 */
	private static int levelIndex = 0;
	/**
	 * Read from each level header. The timer HUD shows tileImages[0] while this is positive and
	 * tileImages[1] otherwise.
	 */
	private static int flagValue = -1;
	private static int diamondCount = 0;
	private static int livesCount = 0;
	private static int diamondsCollected = 0;
	private static int levelNumber = 0;
	/**
	 * Remaining uses of the pause menu's Map entry in the current attempt.
	 */
	private static byte peeksLeft = 3;
	/**
	 * highestLevel is the last level before the ending screen. maxLevel is the upper bound of
	 * level selection and is the value kept in the record store.
	 */
	private static int highestLevel = 1;
	private static int maxLevel = 1;
	/**
	 * Per-frame change of the time bar in pixels. updateTimer reduces it to -1, 0 or +1, while
	 * runTimer leaves the full difference.
	 */
	private static int scrollStep = 1;

	/**
	 * Flags indicating changes in particular HUD elements.
	 */
	private static boolean livesChanged = false;
	private static boolean scoreChanged = false;
	private static boolean diamondsChanged = false;
	private static boolean timeChanged = false;
	/**
	 * scrollChanged asks updateHud to move the time bar by scrollStep on the next game frame.
	 */
	private static boolean scrollChanged = false;

	/**
	 * Count of type-5 objects in the loaded level, shown as the second number of the
	 * collected/total HUD counter.
	 */
	private static int totalDiamonds = 0;
	/**
	 * timeLimit comes from header byte 0 of the level and is saved and restored with snapshots.
	 */
	private static int timeLimit = 0;
	private static int score = 0;

	/**
	 * Current remaining time (in milliseconds).
	 */
	private static long timeRemaining = 0;

	/**
	 * Timestamp of the last garbage collection during a level.
	 */
	private static long levelStartTime = 0;

	/**
	 * Current timestamp.
	 */
	private static long currentTime = 0;

	/**
	 * Start timestamp for each frame.
	 */
	private long frameStartTime;

	/**
	 * Delay amount between frames.
	 */
	private long frameSleep;

	/**
	 * Decremented once per frame by updateTimer while positive and shown as two digits in the
	 * timer HUD. When it is zero, updateHud forces flagValue to 1.
	 */
	private static int timeSeconds = 0;
	/**
	 * Stays 0 while a level runs, and playLevel's loop ends as soon as it changes. run() handles
	 * -2 (abort), -1 (life lost) and 1 (level completed).
	 */
	public static byte gameState = 0;

	/**
	 * Sound system handling.
	 */
	private static int soundResult = 0;
	/**
	 * Handles returned by loadSound, narrowed to bytes. They stay 0 until loadSounds runs, and
	 * loadLevel hands them to newly created objects.
	 */
	private byte deathSound;
	private byte teleportSound;
	private byte diamondSound;
	private byte rockSound;
	private byte bubbleSound;
	private byte jellySound;
	private byte exitSound;
	private byte deathRockSound;
	private byte music1Sound;
	private byte music2Sound;

	/**
	 * Whether a redraw-all is needed.
	 */
	public static boolean redrawAll = false;

	/**
	 * Information panel layout.
	 */
	private int timerX = 0;
	private int timerY = 0;
	private int livesX = 0;
	private int livesY = 0;
	private int diamondsX = 0;
	private int diamondsY = 0;
	private int scoreX = 0;
	private int scoreY = 0;
	/**
	 * barX and barY place the time bar. barMax is its full width in pixels and barValue its
	 * currently drawn width.
	 */
	private int barX = 0;
	private int barY = 0;
	private int barValue = 0;
	private int barMax = 0;

	/**
	 * Whether sounds are enabled.
	 */
	private boolean soundOn = false;

	/**
	 * Whether sound resources are loaded.
	 */
	private boolean soundLoaded = false;

	//******************************************************************************************************************
	// IMAGES & TABLES
	//******************************************************************************************************************

	/**
	 * Empty tile image to cover unset cells.
	 */
	private static Image emptyTile = null;

	/**
	 * Array containing map frame images.
	 */
	public static Image[] frameImages = null;

	/**
	 * Array containing tile images.
	 */
	public static Image[] tileImages = null;

	/**
	 * Title image.
	 */
	private static Image titleImage = null;

	/**
	 * Large and small fonts.
	 */
	private static final Font largeFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE );
	private static final Font smallFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );

	/**
	 * Hi-scores table.
	 */
	private char[][] nameTable = new char[][]{
		{'N', 'O', 'N', 'A', 'M', 'E', ' ', ' '},
		{'N', 'O', 'N', 'A', 'M', 'E', ' ', ' '},
		{'N', 'O', 'N', 'A', 'M', 'E', ' ', ' '},
		{'N', 'O', 'N', 'A', 'M', 'E', ' ', ' '}
	};

	/**
	 * Alphabet to use in hi-score entry.
	 */
	private final char[] nameAlphabet = new char[]{
		'_', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', ':', ',', '?', '!'
	};

	/**
	 * Buffer to store a name to.
	 */
	public char[] nameBuffer = new char[]{' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};

	/**
	 * Temporary buffer to convert name to String.
	 */
	public String nameText;

	/**
	 * Table of hi-scores.
	 */
	private int[] scoreTable = new int[]{400, 300, 200, 100};

	/**
	 * Enabled state of the pause menu items.
	 */
	private static boolean[] pauseMenuEnabled = new boolean[]{
		true,
		true,
		true,
		true,
		true
	};

	/**
	 * Seeded from the clock whenever a World is created; used for sparkle placement.
	 */
	public static Random random;

	/**
	 * Current and total values.
	 */
	private int progressValue = 0;
	private int progressMax = 0;

	/**
	 * Service variables used in various routines.
	 */
	private int menuCursor = 0;
	/**
	 * Rotating index into the hi-score colour arrays. drawHiScores advances it once per row and
	 * keeps it across frames: with four rows and five colours, each frame starts one colour later,
	 * so the colours appear to cycle.
	 */
	private int colorIndex = 1;

	/**
	 * Hi-screen layout.
	 */
	private final int[] hiScoreRed = new int[]{
		255, 255, 200, 0, 0
	};

	private final int[] hiScoreGreen = new int[]{
		0, 0, 255, 100, 255
	};

	private final int[] hiScoreBlue = new int[]{
		0, 255, 0, 255, 30
	};

	/**
	 * Ending screen colors.
	 */
	private final int[] endingRed = new int[]{
		255, 0, 0, 255, 0, 255
	};

	private final int[] endingGreen = new int[]{
		0, 255, 0, 255, 255, 255
	};

	private final int[] endingBlue = new int[]{
		0, 0, 255, 255, 255, 0
	};

	/**
	 * Frames data for "sparkles" animation.
	 */
	private final byte[] sparkleFrames = new byte[]{
		24, 25, 26, 27, 26, 25, 24, 28
	};

	/**
	 * Offsets data for "sparkles" animation.
	 */
	private final byte[] sparkleOffsets = new byte[]{
		-2, -4, -6, -8, -6, -4, -2, -8
	};

	/**
	 * "Sparkles" animation data.
	 */
	private final short[] sparkleX = new short[10];
	private final short[] sparkleY = new short[10];
	/**
	 * sparkleFrame indexes both sparkleFrames and sparkleOffsets. When it wraps past the end, the
	 * sparkle jumps to a new random position.
	 */
	private final byte[] sparkleFrame = new byte[10];

	/**
	 * Hi-scores lines.
	 */
	private final String[] scoreStrings = new String[scoreTable.length];

	/**
	 * 8x8 bitmap font, starting from the space character.
	 */
	private static final byte[] fontBits = new byte[]{
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 108, 108, 36, 72, 0, 0, 0, 0, 40, 124, 40, 124, 40, 0, 0, 0, 124, 112, 124, 28, 124, 0, 0, 0, -58, -50, 60, 120, -26, -58, 0, 0, 112, -40, -16, 122, -36, -10, 0, 0, 24, 24, 8, 16, 0, 0, 0, 0, 60, 112, 112, 112, 112, 60, 0, 0, 120, 28, 28, 28, 28, 120, 0, 0, 16, 16, -2, 56, 108, 68, 0, 0, 56, 56, -2, 56, 56, 0, 0, 0, 0, 0, 0, 24, 24, 8, 16, 0, 0, 0, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 24, 24, 0, 0, 6, 12, 24, 48, 96, -64, 0, 0, 124, -18, -18, -18, -18, 124, 0, 0, 56, -8, 56, 56, 56, -2, 0, 0, 124, -34, -34, 60, 120, -2, 0, 0, 124, -34, 60, 30, -34, 124, 0, 0, -20, -20, -2, 28, 28, 28, 0, 0, -4, -32, -4, 30, 30, -4, 0, 0, 124, -32, -4, -18, -18, 124, 0, 0, -2, 14, 28, 56, 56, 56, 0, 0, 124, -18, 124, -18, -18, 124, 0, 0, 124, -18, -18, 126, 14, 124, 0, 0, 24, 24, 0, 0, 24, 24, 0, 0, 24, 24, 0, 24, 24, 8, 16, 0, 28, 56, 112, 56, 28, 0, 0, 0, 0, -2, 0, -2, 0, 0, 0, 0, 112, 56, 28, 56, 112, 0, 0, 0, 124, -18, 14, 28, 0, 48, 0, 0, -18, -92, -28, -92, -92, 0, 0, 0, 124, -18, -18, -2, -18, -18, 0, 0, -4, -34, -4, -34, -34, -4, 0, 0, 124, -10, -16, -16, -10, 124, 0, 0, -4, -18, -18, -18, -18, -4, 0, 0, 126, -16, -2, -16, -2, 126, 0, 0, 126, -16, -2, -16, -16, -16, 0, 0, 124, -18, -32, -18, -26, 126, 0, 0, -18, -18, -2, -18, -18, -18, 0, 0, -2, 56, 56, 56, 56, -2, 0, 0, -2, 28, 28, -36, -36, 120, 0, 0, -18, -18, -4, -18, -18, -18, 0, 0, -32, -32, -32, -32, -32, -2, 0, 0, 108, -2, -2, -2, -42, -42, 0, 0, 124, -18, -18, -18, -18, -18, 0, 0, 124, -18, -18, -18, -18, 124, 0, 0, -4, -18, -18, -4, -32, -32, 0, 0, 124, -18, -18, -18, -18, 127, 0, 0, -4, -18, -18, -4, -18, -18, 0, 0, 126, -16, -4, 126, 30, -4, 0, 0, -2, 56, 56, 56, 56, 56, 0, 0, -18, -18, -18, -18, -18, 124, 0, 0, -18, -18, -18, -18, 108, 56, 0, 0, -42, -42, -2, -2, -2, 108, 0, 0, -18, -18, 124, -18, -18, -18, 0, 0, -18, -18, -18, 124, 56, 56, 0, 0, -2, 30, 60, 120, -16, -2, 0, 0, 124, 112, 112, 112, 112, 124, 0, 0, -64, 96, 48, 24, 12, 6, 0, 0, 124, 28, 28, 28, 28, 124, 0, 0, 16, 56, 84, 16, 16, 16, 0, 0, 0, 0, 0, 0, 0, -2, 0, 0, 60, 118, 112, -8, 112, 126, 0, 56, 124, -70, -58, 84, 84, 40, 16, 0, 108, -2, -2, -2, 124, 56, 16, 16, 56, 108, 16, 56, 124, 16, 16, 16, 16, 124, 56, 16, 108, 56, 16, 0, 60, 108, 108, 60, 12, 108, 56, 0, 126, -16, -2, -16, -16, -16, 0, 0, 124, -18, -32, -18, -26, 126, 0, 0, -18, -18, -2, -18, -18, -18, 0, 0, -2, 56, 56, 56, 56, -2, 0, 0, -2, 28, 28, -36, -36, 120, 0, 0, -18, -18, -4, -18, -18, -18, 0, 0, -32, -32, -32, -32, -32, -2, 0, 0, 108, -2, -2, -2, -42, -42, 0, 0, 124, -18, -18, -18, -18, -18, 0, 0, 124, -18, -18, -18, -18, 124, 0, 0, -4, -18, -18, -4, -32, -32, 0, 0, 124, -18, -18, -18, -18, 127, 0, 0, -4, -18, -18, -4, -18, -18, 0, 0, 126, -16, -4, 126, 30, -4, 0, 0, -2, 56, 56, 56, 56, 56, 0, 0, -18, -18, -18, -18, -18, 124, 0, 0, -18, -18, -18, -18, 108, 56, 0, 0, -42, -42, -2, -2, -2, 108, 0, 0, -18, -18, 124, -18, -18, -18, 0, 0, -18, -18, -18, 124, 56, 56, 0, 0, -2, 30, 60, 120, -16, -2, 0, 0, 124, 32, 112, 112, 32, 124, 0, 0, 56, 56, 56, 56, 56, 56, 0, 0, 124, 8, 28, 28, 8, 124, 0, 0, -66, -6, 0, 0, 0, 0, 0, 0, 124, -58, -98, -98, -58, 124
	};

	/**
	 * Saved level state (2 bits per map cell, tile ids and objects).
	 */
	private static byte[] packedMap = null;
	/**
	 * A snapshot keeps one flagged and one plain tile id. Every flagged cell comes back with the
	 * same id on restore, and the same holds for plain cells.
	 */
	private static short savedFlaggedTile = 0;
	private static short savedPlainTile = 0;
	/**
	 * Copies of the live objects taken by snapshotLevelState, stored compactly without null slots.
	 */
	private static Sprite[] snapshotObjects = null;
	private static int snapshotCount = 0;
	private static int savedDiamondsCollected = 0;
	private static int savedTimeLimit = 0;
	private static int savedFlagValue = 0;
	private static long savedTimeRemaining = 0;
	/**
	 * Level number the snapshot belongs to, or -1 when none is held. playLevel offers loading only
	 * while this equals the current level.
	 */
	private static int snapshotLevel = -1;
	private static int savedTimeSeconds = 0;
	private static int savedScore = 0;

	/**
	 * Text position used by the drawing routines.
	 */
	private static int textY = 0;
	private static int textX = 0;

	//******************************************************************************************************************
	// ACTUAL GAME LOGIC
	//******************************************************************************************************************

	{
		// Runs for every new World and replaces the static map buffers, sound manager and random
		// generator. With the default 30x20 map, mapCells has 600 entries and packedMap 150 bytes,
		// four cells per byte.
		int mapSize = mapWidth * mapHeight;

		sound = new SoundManager();
		mapCells = new short[mapSize];
		packedMap = new byte[mapSize >> 2];

		random = new Random( System.currentTimeMillis() );
	}

	/**
	 * Activation handling.
	 */
	public final void showNotify() {
		// Makes the next paint of any screen redraw its static parts as well, not only the parts
		// that change each frame.
		redrawAll = true;
	}

	/**
	 * Helper function to work with fullscreen mode under MIDP1/MIDP2.
	 */
	public final void setFullScreen( final boolean state ) {
		// setFullScreenMode is a MIDP 2 method, so it is called only when Eq.getProfileMajor() is
		// 2 or more; otherwise the canvas keeps its normal size.
		if ( Eq.getProfileMajor() >= 2 ) {
			super.setFullScreenMode( state );

			// switching to fullscreen may take time...
			Thread.yield();
		}
	}

	/**
	 * Waits for initial dimension settings (should be called from thread only!).
	 */
	public final void waitForSize() {
		// Clears the size, then repeatedly requests a paint in state 1, where paint copies the
		// clip size into screenWidth and screenHeight. It polls up to 20 times with Eq.sleep(100L)
		// between tries and returns as soon as both values are nonzero.
		screenWidth = 0;
		screenHeight = 0;
		// paint ignores requests while repaintPending is false, so it is opened here before the
		// first probe.
		repaintPending = true;
		for ( int a = 0; a < 20; ++a ) {
			screenState = 1;
			super.repaint();
			super.serviceRepaints();

			Eq.sleep( 100L );
			if ( screenWidth != 0 && screenHeight != 0 ) {
				return;
			}
		}
	}

	/**
	 * Initializes display for current session.
	 */
	public final void initDisplay( final boolean askForFullScreen ) {
		// Queried before any drawing, because it decides whether paint draws straight onto the
		// supplied Graphics or into a screen-sized back buffer.
		doubleBuffered = isDoubleBuffered();

		setFullScreen( askForFullScreen );
		waitForSize();

		// Falls back to 128x128 when no paint reported a size during the wait.
		if ( screenWidth == 0 || screenHeight == 0 ) {
			screenWidth = 128;
			screenHeight = 128;
		}

		// The back buffer is sized here, once, from the size just found.
		if ( !doubleBuffered ) {
			backBuffer = Image.createImage( screenWidth, screenHeight );
			backGraphics = backBuffer.getGraphics();
		}
	}

	/**
	 * Paints whole screen for a modern profiles with variable fraphics context.
	 * This is a callback handler for superinterface.
	 */
	public final void paint( final Graphics gc ) {
		// repaintPending gates painting: it is cleared while a screen is drawn and set again at
		// the end. The graphics field stays null until the first paint assigns it, so every draw
		// helper does nothing before then.
		if ( repaintPending ) {
			repaintPending = false;
			if ( doubleBuffered ) {
				graphics = gc;
			} else {
				graphics = backGraphics;
			}

			// The game thread sets screenState just before each repaint. States without a case
			// here, such as 0 or the 17 used by selectMenu, draw nothing but still copy the back
			// buffer when one is used.
			switch ( screenState ) {
				// loading...
				case 3: {
					drawLoading();
					break;
				}
				// title
				case 4: {
					drawTitle();
					break;
				}
				// option menu
				case 16: {
					drawMenu();
					break;
				}
				// blank screen
				case 15: {
					clearPlayfield();
					break;
				}
				// game scene
				case 10: {
					drawGameFrame();
					break;
				}
				// map scene
				case 14: {
					drawMapScene();
					break;
				}
				// level select
				case 7: {
					drawLevelSelect();
					break;
				}
				// name entry
				case 12: {
					drawNameEntry();
					break;
				}
				// info screen
				case 2: {
					drawInfo();
					break;
				}
				// game over
				case 9: {
					drawGameOver();
					break;
				}
				// level info
				case 8: {
					drawLevelInfo();
					break;
				}
				// hi-scores info
				case 6: {
					drawHiScores();
					break;
				}
				// end scene
				case 11: {
					drawEnding();
					break;
				}
				// just a resize
				case 1: {
					// Resize probe used by waitForSize: only the clip size is recorded, and the
					// early return skips the back-buffer copy, since the buffer is created only
					// after the size is known.
					screenWidth = gc.getClipWidth();
					screenHeight = gc.getClipHeight();

					screenState = 0;
					repaintPending = true;
					return;
				}
			}

			// Without platform double buffering, the whole frame was drawn into backBuffer, and it
			// reaches the screen here in one copy.
			if ( !doubleBuffered ) {
				gc.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
			}

			// After the reset to 0, a paint started by the system redraws nothing new; it only
			// recopies the buffer when one is used.
			screenState = 0;
			repaintPending = true;
		}
	}

	/**
	 * Select color to use in subsequent draw operations.
	 */
	public final void setColor( final int r, final int g, final int b ) {
		// Like the other drawing helpers, this does nothing while graphics is null, which is the
		// case until the first paint assigns it.
		if ( graphics != null ) {
			graphics.setColor( r, g, b );
		}
	}

	/**
	 * Fill a rectangle at the specified location with the specified size.
	 */
	public final void fillRect( final int x, final int y, final int w, final int h ) {
		if ( graphics != null ) {
			graphics.fillRect( x, y, w, h );
		}
	}

	/**
	 * Fill whole screen with solid color.
	 */
	public final void clearScreen() {
		if ( graphics != null ) {
			// Covers the whole canvas, not just the centred view area, in the last colour set.
			graphics.fillRect( 0, 0, screenWidth, screenHeight );
		}
	}

	/**
	 * Draw a string at the specified location.
	 */
	public final void drawString( final String text, final int x, final int y ) {
		if ( graphics != null ) {
			graphics.drawString( text, x, y, Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	 * Draw a string at the specified location with the dark edges.
	 */
	public final void drawShadowText( final String text, final int x, final int y, final int r, final int g, final int b ) {
		// The black copies shifted one pixel left, right, up and down, drawn before the coloured
		// copy, leave a one-pixel dark outline around the text.
		if ( graphics != null ) {
			// dark outline
			setColor( 0, 0, 0 );
			graphics.drawString( text, x + 1, y, Graphics.TOP | Graphics.LEFT );
			graphics.drawString( text, x - 1, y, Graphics.TOP | Graphics.LEFT );
			graphics.drawString( text, x, y + 1, Graphics.TOP | Graphics.LEFT );
			graphics.drawString( text, x, y - 1, Graphics.TOP | Graphics.LEFT );

			// main string in the center
			setColor( r, g, b );
			graphics.drawString( text, x, y, Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	 * Draw a pixel glyph at the specified location.
	 */
	public final void drawGlyph( final byte ch, final int left, final int top ) {
		if ( graphics == null ) {
			return;
		}

		// Each glyph takes eight bytes in fontBits, one per row, starting with the space
		// character. For example, 'A' (65) begins at byte (65 - 32) * 8 = 264. Characters must lie
		// between 32 and the end of the table.
		int index = ( ch - 32 ) << 3;
		int row = 0;
		int col;
		int dx;
		int dy = top;
		int mask;

		while ( row < 8 ) {
			dx = left;

			// The byte is masked to 0..255 so that each left shift brings the next pixel into bit
			// 0x80. The most significant bit is the leftmost pixel.
			mask = ( 0xff & fontBits[index] );
			col = 0;

			while ( col < 8 ) {
				if ( ( mask & 0x80 ) == 0x80 ) {
					// A zero-length line plots a single pixel in the current colour.
					graphics.drawLine( dx, dy, dx, dy );
				}
				++col;
				++dx;
				mask <<= 1;
			}

			++row;
			++index;
			++dy;
		}
	}

	/**
	 * Draw a string at the specified location.
	 */
	public final void drawPixelText( final String text, final int left, final int top ) {
		if ( graphics == null ) {
			return;
		}

		int offset = 0;
		int x = left;

		while ( offset < text.length() ) {
			// Each character advances 8 pixels, so a five-digit score is 40 pixels wide, matching
			// the boxes the HUD clears.
			drawGlyph( ( byte ) text.charAt( offset++ ), x, top );
			x += 8;
		}
	}

	/**
	 * Draw rectangle
	 */
	public final void drawRect( final int x, final int y, final int width, final int height ) {
		if ( graphics != null ) {
			graphics.drawRect( x, y, width, height );
		}
	}

	/**
	 * Select font to uses in subsequent draw operations.
	 */
	public final void setFont( final Font f ) {
		if ( graphics != null ) {
			graphics.setFont( f );
		}
	}

	/**
	 * Draw image at the specified location.
	 */
	public final void drawImage( final Image image, final int x, final int y ) {
		if ( graphics != null ) {
			graphics.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	 * Display info screen.
	 */
	private final void drawInfo() {
		// Drawn once per redrawAll, and later paints in this state leave the screen alone. Null
		// lines, such as the AMR and MIDI lines when they were not filled, still advance one line
		// height.
		if ( redrawAll ) {
			setColor( 0, 0, 0 );
			clearScreen();
			setColor( 255, 255, 255 );

			textY = 0;
			setFont( smallFont );

			for ( int a = 0; a < infoLines.length; ++a ) {
				if ( infoLines[a] != null ) {
					setFont( smallFont );
					drawString( infoLines[a], 0, textY );
				}
				textY += smallFont.getHeight();
			}

			redrawAll = false;
		}
	}

	/**
	 * Show progress bar.
	 */
	private final void drawLoading() {
		// The label sits above the vertical centre. The bar is placed one line height below the
		// label and its outline is 61x11 pixels around a 60x10 fill.
		textY = viewTop + ( ( viewHeight - smallFont.getHeight() - 10 ) >> 1 );
		textX = viewLeft + ( ( viewWidth - smallFont.stringWidth( "loading" ) ) >> 1 );

		// draw label
		if ( redrawAll ) {
			setColor( 0, 0, 0 );
			clearScreen();

			setColor( 255, 255, 255 );

			setFont( smallFont );
			drawString( "loading", textX, textY );
		}

		// draw bar...
		setColor( 255, 255, 255 );
		textY += smallFont.getHeight();
		textX = viewLeft + ( ( viewWidth - 60 ) >> 1 );
		drawRect( textX - 1, textY - 1, 61, 11 );

		// The bar width is proportional: 67 of 134 gives 60 * 67 / 134 = 30 pixels. progressMax
		// must be nonzero; loadImages passes 134 or 135.
		int barLength = 60 * progressValue / progressMax;
		setColor( 255, 0, 0 );
		fillRect( textX, textY, barLength, 10 );

		// web address
		textY = viewTop + ( viewHeight - smallFont.getHeight() );
		textX = viewLeft + ( ( viewWidth - smallFont.stringWidth( "www.game-studio.example" ) ) >> 1 );

		// The footer text is drawn once per redrawAll, while the bar is redrawn on every progress
		// step over the previous one.
		if ( redrawAll ) {
			setColor( 255, 255, 255 );

			setFont( smallFont );
			drawString( "www.game-studio.example", textX, textY );

			redrawAll = false;
		}
	}

	/**
	 * Display loading progress.
	 */
	private final void showProgress( final int value, final int maximum ) {
		// Paints synchronously through serviceRepaints, so the bar advances even though loading
		// blocks the game thread.
		screenState = 3;
		progressValue = value;
		progressMax = maximum;

		super.repaint();
		super.serviceRepaints();
	}

	/**
	 * Display main menu.
	 */
	private final void drawTitle() {
		// menuItems is the array last passed to selectMenu, and menuCursor marks the entry drawn
		// in white; the others are grey. The items are centred vertically as one block of
		// large-font lines.
		final int menuTotal = menuItems.length;

		// draw background image
		if ( redrawAll ) {
			setColor( 0, 0, 0 );
			clearScreen();

			drawImage( titleImage, viewLeft + ( ( viewWidth - titleImage.getWidth() ) >> 1 ), viewTop );
			setColor( 255, 255, 255 );

			setFont( smallFont );
			drawString( "(c)2005 Alex Sample", viewLeft + ( ( viewWidth - smallFont.stringWidth( "(c)2005 Alex Sample" ) ) >> 1 ), viewTop + viewHeight - smallFont.getHeight() );
			redrawAll = false;
		}

		int a = 0;
		int stringWidth = 0;
		setFont( largeFont );
		int y = ( viewHeight - menuTotal * largeFont.getHeight() ) / 2;

		while ( a < menuTotal ) {
			setFont( largeFont );
			stringWidth = ( viewWidth - largeFont.stringWidth( menuItems[a] ) ) / 2;
			if ( a == menuCursor ) {
				drawShadowText( menuItems[a], viewLeft + stringWidth, viewTop + y, 255, 255, 255 );
			} else {
				drawShadowText( menuItems[a], viewLeft + stringWidth, viewTop + y, 100, 100, 100 );
			}
			++a;
			y += largeFont.getHeight();
		}
	}

	/**
	 * Display hi-scores menu.
	 */
	private final void drawHiScores() {
		if ( redrawAll ) {
			setColor( 0, 0, 0 );
			clearScreen();
		}

		// Centres a block of nameTable.length + 2 line heights: the heading, a blank line and the
		// four rows.
		textY = ( viewHeight - ( nameTable.length + 2 ) * smallFont.getHeight() ) >> 1;
		textX = 0;
		for ( int a = 0; a < 10; ++a ) {
			// Ten sparkles below the title image are drawn every frame at their current animation
			// step. After the last step, each jumps to a random spot in the area under the title.
			drawImage( tileImages[sparkleFrames[sparkleFrame[a]]], viewLeft + sparkleX[a] + sparkleOffsets[sparkleFrame[a]], viewTop + titleImage.getHeight() + sparkleY[a] + sparkleOffsets[sparkleFrame[a]] + 15 );
			++sparkleFrame[a];
			if ( sparkleFrame[a] >= sparkleFrames.length ) {
				sparkleFrame[a] = 0;
				sparkleX[a] = ( short ) ( Math.abs( random.nextInt() ) % viewWidth );
				sparkleY[a] = ( short ) ( Math.abs( random.nextInt() ) % ( viewHeight - titleImage.getHeight() ) );
			}
		}

		textX = viewWidth - smallFont.stringWidth( "HI-SCORES" ) >> 1;
		if ( redrawAll ) {
			drawImage( titleImage, viewLeft + ( ( viewWidth - titleImage.getWidth() ) >> 1 ), viewTop );
			setColor( 255, 255, 255 );
			setFont( smallFont );
			drawShadowText( "HI-SCORES", viewLeft + textX, viewTop + textY, 255, 255, 255 );
			redrawAll = false;
		}

		// Names are left-aligned and scores right-aligned 4 pixels from the view edges.
		// scoreStrings must be filled by fillHighScores before this screen is shown.
		for ( int a = 0; a < nameTable.length; ++a ) {
			setFont( smallFont );
			setColor( hiScoreRed[colorIndex], hiScoreGreen[colorIndex], hiScoreBlue[colorIndex] );

			drawString( String.valueOf( nameTable[a] ), viewLeft + 4, viewTop + textY + ( a + 2 ) * smallFont.getHeight() );
			drawString( scoreStrings[a], viewLeft + viewWidth - smallFont.stringWidth( scoreStrings[a] ) - 4, viewTop + textY + ( a + 2 ) * smallFont.getHeight() );

			if ( ++colorIndex >= hiScoreRed.length ) {
				colorIndex = 0;
			}
		}

		setColor( 255, 255, 255 );
		setFont( smallFont );
		drawString( "(c)2005 Alex Sample", viewLeft + ( ( viewWidth - smallFont.stringWidth( "(c)2005 Alex Sample" ) ) >> 1 ), viewTop + viewHeight - smallFont.getHeight() );
	}

	/**
	 * Display level select menu.
	 */
	private final void drawLevelSelect() {
		textX = 0;
		textY = 0;
		setColor( 0, 0, 0 );
		clearScreen();

		setColor( 255, 0, 0 );
		setFont( smallFont );
		textY = viewTop + smallFont.getHeight();
		drawString( "CHOOSE LEVEL:", viewLeft + ( ( viewWidth - smallFont.stringWidth( "CHOOSE LEVEL:" ) ) >> 1 ), textY );
		textY += smallFont.getHeight();
		setColor( 255, 255, 255 );
		drawString( "(use left/right key)", viewLeft + ( ( viewWidth - smallFont.stringWidth( "(use left/right key)" ) ) >> 1 ), textY );

		textY = ( viewHeight - smallFont.getHeight() ) >> 1;

		// The label and a two-digit number are centred together using the width of "00", so the
		// pair does not shift as the number changes.
		textX = ( viewWidth - ( smallFont.stringWidth( "LEVEL:" ) + smallFont.stringWidth( "00" ) ) ) >> 1;

		setColor( 0, 255, 0 );
		setFont( smallFont );
		drawString( "LEVEL:", viewLeft + textX, viewTop + textY );

		setColor( 255, 255, 255 );
		// Pads to two digits, so 7 becomes "07". levelText is shared with the level info and game
		// over screens, which rebuild it themselves.
		levelText = ( levelNumber < 10 ? "0" : "" ) + levelNumber;
		setFont( smallFont );
		drawString( levelText, textX + smallFont.stringWidth( "LEVEL:" ), viewTop + textY );
	}

	/**
	 * Display level information.
	 */
	private final void drawLevelInfo() {
		if ( redrawAll ) {
			setColor( 0, 0, 0 );
			clearScreen();

			setColor( 255, 255, 255 );

			textY = ( viewHeight - 6 * smallFont.getHeight() ) / 2;

			setFont( smallFont );
			drawString( levelText, viewLeft + ( ( viewWidth - smallFont.stringWidth( levelText ) ) / 2 ), viewTop + textY );

			setColor( 255, 0, 0 );
			drawString( livesText, viewLeft + ( ( viewWidth - smallFont.stringWidth( livesText ) ) / 2 ), viewTop + smallFont.getHeight() * 2 + textY );

			setColor( 0, 255, 0 );
			drawString( scoreText, viewLeft + ( ( viewWidth - smallFont.stringWidth( scoreText ) ) / 2 ), viewTop + smallFont.getHeight() * 4 + textY );

			redrawAll = false;
		}
	}

	/**
	 * Display game over text.
	 */
	private final void drawGameOver() {
		if ( redrawAll ) {
			setColor( 0, 0, 0 );
			clearScreen();

			setColor( 255, 255, 255 );

			// Nine line heights are reserved: five text lines with a blank line between each pair.
			textY = ( ( viewHeight - 9 * smallFont.getHeight() ) / 2 ) + viewTop;
			textX = viewLeft + ( ( viewWidth - smallFont.stringWidth( "GAME OVER" ) ) / 2 );

			setColor( 255, 255, 0 );
			setFont( smallFont );
			drawString( "GAME OVER", textX, textY );
			textY += 2 * smallFont.getHeight();

			textX = viewLeft + ( ( viewWidth - smallFont.stringWidth( "YOU SCORED:" ) ) / 2 );

			setColor( 0, 128, 255 );
			drawString( "YOU SCORED:", textX, textY );
			textY += 2 * smallFont.getHeight();

			textX = viewLeft + ( ( viewWidth - smallFont.stringWidth( scoreText ) ) / 2 );

			setColor( 255, 255, 255 );
			drawString( scoreText, textX, textY );
			textY += 2 * smallFont.getHeight();

			textX = viewLeft + ( ( viewWidth - smallFont.stringWidth( "AND REACHED" ) ) / 2 );

			setColor( 0, 255, 0 );
			drawString( "AND REACHED", textX, textY );
			textY += 2 * smallFont.getHeight();

			setColor( 0, 128, 255 );
			textX = viewLeft + ( ( viewWidth - ( smallFont.stringWidth( "LEVEL:" ) + smallFont.stringWidth( levelText ) ) ) / 2 );
			drawString( "LEVEL:", textX, textY );

			setColor( 255, 255, 255 );
			drawString( levelText, textX + smallFont.stringWidth( "LEVEL:" ), textY );

			redrawAll = false;
		}
	}

	/**
	 * Draw actual playground frame.
	 */
	private final void drawGameFrame() {
		// A full redraw clears the screen and draws the whole HUD from current values; otherwise
		// updateHud touches only the parts that changed. The tiles are redrawn every frame around
		// the player in slot 0.
		if ( redrawAll ) {
			setColor( 0, 0, 0 );
			clearScreen();

			drawHud();

			redrawAll = false;
		}
		drawTiles( objects[0].posX, objects[0].posY );

		updateHud();
	}

	/**
	 * Display game end screen.
	 */
	private final void drawEnding() {
		if ( redrawAll ) {
			setColor( 0, 0, 0 );
			clearScreen();

			redrawAll = false;
		}

		// Sparkles are drawn before the text so the lines stay on top. Here their random positions
		// cover the whole view.
		for ( int a = 0; a < 10; ++a ) {
			drawImage( tileImages[sparkleFrames[sparkleFrame[a]]], viewLeft + sparkleX[a] + sparkleOffsets[sparkleFrame[a]], viewTop + sparkleY[a] + sparkleOffsets[sparkleFrame[a]] );
			++sparkleFrame[a];
			if ( sparkleFrame[a] >= sparkleFrames.length ) {
				sparkleFrame[a] = 0;
				sparkleX[a] = ( short ) ( Math.abs( random.nextInt() ) % viewWidth );
				sparkleY[a] = ( short ) ( Math.abs( random.nextInt() ) % viewHeight );
			}
		}

		textY = ( ( viewHeight - ( endingLines.length + 1 ) * smallFont.getHeight() ) / 2 ) + viewTop;

		for ( int a = 0; a < endingLines.length; ++a ) {
			textX = viewLeft + ( ( viewWidth - smallFont.stringWidth( endingLines[a] ) ) / 2 );
			setColor( endingRed[a], endingGreen[a], endingBlue[a] );
			setFont( smallFont );
			drawString( endingLines[a], textX, textY );
			textY += smallFont.getHeight();
		}

		// The colour arrays hold more entries than endingLines, and index endingLines.length
		// colours the score line.
		setColor( endingRed[endingLines.length], endingGreen[endingLines.length], endingBlue[endingLines.length] );
		setFont( smallFont );
		textX = viewLeft + ( ( viewWidth - smallFont.stringWidth( scoreText ) ) / 2 );
		drawString( scoreText, textX, textY );
	}

	/**
	 * Display name entry dialog.
	 */
	private final void drawNameEntry() {
		setColor( 0, 0, 0 );
		clearScreen();

		setColor( 255, 255, 0 );
		setFont( smallFont );
		// enterName rebuilds nameText before each repaint, so the letter under the cursor appears
		// in the 8-character name.
		drawString( "ENTER YOUR NAME:", viewLeft + ( ( viewWidth - smallFont.stringWidth( "ENTER YOUR NAME:" ) >> 1 ) ), viewTop + 16 );

		setColor( 255, 255, 255 );
		drawString( "(use left/right key)", viewLeft + ( ( viewWidth - smallFont.stringWidth( "(use left/right key)" ) >> 1 ) ), viewTop + 16 + smallFont.getHeight() );

		setColor( 255, 255, 255 );
		// The name row is placed half the view width below the view top.
		drawString( nameText, viewLeft + ( ( viewWidth - smallFont.stringWidth( nameText ) >> 1 ) ), viewTop + ( viewWidth >> 1 ) );
	}

	/**
	 * Clear the screen and draw the frame around the map.
	 */
	private final void drawMapBackground() {
		setColor( 0, 0, 0 );
		clearScreen();
		// The frame takes one cell on every side, hence visibleCols + 2 by visibleRows + 2 cells.
		drawFrame( mapLeft, mapTop, visibleCols + 2, visibleRows + 2 );
	}

	/**
	 * Display the whole level map.
	 */
	private final void drawMapScene() {
		if ( redrawAll ) {
			drawMapBackground();
			redrawAll = false;
		}
		// Map cells are redrawn every frame from the current scroll position, while the frame is
		// drawn only on a full redraw.
		drawObjectTiles( scrollX, scrollY );
	}

	/**
	 * Fill whole screen with black.
	 */
	private final void clearPlayfield() {
		setColor( 0, 0, 0 );
		clearScreen();
	}

	/**
	 * Display option menu in a frame over the game scene.
	 */
	private final void drawMenu() {
		int maxWidth = 0;
		int enabledCount = 0;

		// On a full redraw the game scene is painted first, so the menu appears over it.
		if ( redrawAll ) {
			drawGameFrame();
			redrawAll = false;
		}

		for ( int a = 0; a < menuLabels.length; ++a ) {
			if ( menuEnabled[a] ) {
				if ( maxWidth < smallFont.stringWidth( menuLabels[a] ) ) {
					maxWidth = smallFont.stringWidth( menuLabels[a] );
				}
				++enabledCount;
			}
		}

		// frame size in cells
		final int cols = maxWidth / cellWidth + 3;
		// The frame is sized in cells, with room for its border. A widest label of 30 pixels with
		// 8-pixel cells gives 30 / 8 + 3 = 6 columns, and five 12-pixel lines give 60 / 8 + 3 = 10
		// rows. Disabled items take no space.
		final int rows = smallFont.getHeight() * enabledCount / cellHeight + 3;
		// The frame is centred on the view width and height, measured from the overview map origin
		// mapLeft and mapTop.
		final int left = mapLeft + ( viewWidth - cols * cellWidth >> 1 );
		final int top = mapTop + ( viewHeight - rows * cellHeight >> 1 );

		drawFrame( left, top, cols, rows );
		setColor( 0, 0, 0 );
		fillRect( left + cellWidth, top + cellHeight, ( cols - 2 ) * cellWidth, ( rows - 2 ) * cellHeight );

		// The first label starts where the block of enabled lines is vertically centred inside the
		// frame's interior.
		int y = top + cellHeight + ( ( rows - 2 ) * cellHeight - smallFont.getHeight() * enabledCount >> 1 );
		final int x = left + cellWidth;

		for ( int a = 0; a < menuLabels.length; ++a ) {
			if ( menuEnabled[a] ) {
				if ( a == menuSelection ) {
					setColor( 255, 255, 255 );
				} else {
					setColor( 100, 100, 100 );
				}
				setFont( smallFont );
				drawString( menuLabels[a], x + ( ( cols - 2 ) * cellWidth - smallFont.stringWidth( menuLabels[a] ) >> 1 ), y );
				y += smallFont.getHeight();
			}
		}
	}

	//******************************************************************************************************************
	// INPUT
	//******************************************************************************************************************

	/**
	 * Release all direction and action flags.
	 */
	public final void resetInput() {
		// Clears every action flag and the last key, so a key still held from the previous screen
		// does nothing on the next one until it is pressed again.
		keyLeft = false;
		keyRight = false;
		keyUp = false;
		keyDown = false;
		keyFire = false;
		keyMenu = false;
		clearKeyState();
	}

	/**
	 * Forget the last key pressed.
	 */
	public final void clearKeyState() {
		// -666 is the "no key" marker that the polling loops test against.
		lastKeyCode = -666;
	}

	public final void keyRepeated( final int keyCode ) {
		// Auto-repeat only refreshes lastKeyCode with the raw key code; it never changes the
		// direction flags.
		lastKeyCode = keyCode;
	}

	public final void keyPressed( final int keyCode ) {
		// lastKeyCode keeps the raw code for the digit keys handled below, for example 50 for
		// KEY_NUM2. For other keys it is replaced by the game action (UP 1, LEFT 2, RIGHT 5, DOWN
		// 6, FIRE 8), which is why the menus test pairs such as 1 or 50.
		lastKeyCode = keyCode;
		// Setting a direction clears the other three and keyMenu, so at most one direction is
		// active. 5, 7 and 9 set fire and fall through to up, left and right. 1 sets only keyMenu,
		// and 3 sets only fire.
		switch ( keyCode ) {
			// KEY_NUM0 and KEY_NUM8 break out to the shared tail after the switch, which selects
			// down; KEY_NUM0 also sets fire.
			case KEY_NUM0:
				keyFire = true;
				break;
			case KEY_NUM1:
				keyMenu = true;
				return;
			case KEY_NUM5:
				keyFire = true;
			case KEY_NUM2:
				keyUp = true;
				keyRight = false;
				keyDown = false;
				keyLeft = false;
				keyMenu = false;
				return;
			case KEY_NUM3:
				keyFire = true;
				return;
			case KEY_NUM7:
				keyFire = true;
			case KEY_NUM4:
				keyLeft = true;
				keyRight = false;
				keyUp = false;
				keyDown = false;
				keyMenu = false;
				return;
			case KEY_NUM9:
				keyFire = true;
			case KEY_NUM6:
				keyRight = true;
				keyUp = false;
				keyDown = false;
				keyLeft = false;
				keyMenu = false;
				return;
			case KEY_NUM8:
				break;
			default: {
				// Arrows, the centre key and every other non-digit key are mapped through the
				// device's game action table.
				final int gameAction = getGameAction( keyCode );
				lastKeyCode = gameAction;
				switch ( gameAction ) {
					case UP:
						keyUp = true;
						keyRight = false;
						keyDown = false;
						keyLeft = false;
						keyMenu = false;
						return;
					case LEFT:
						keyLeft = true;
						keyRight = false;
						keyUp = false;
						keyDown = false;
						keyMenu = false;
						return;
					case RIGHT:
						keyRight = true;
						keyUp = false;
						keyDown = false;
						keyLeft = false;
						keyMenu = false;
						return;
					case DOWN:
						keyDown = true;
						keyUp = false;
						keyRight = false;
						keyLeft = false;
						keyMenu = false;
						return;
					case FIRE:
						keyFire = true;
						return;
					default:
						return;
				}
			}
		}
		keyDown = true;
		keyUp = false;
		keyRight = false;
		keyLeft = false;
		keyMenu = false;
	}

	/**
	 * Last key pressed (game action for keys other than the digits).
	 */
	public final int getLastKey() {
		return lastKeyCode;
	}

	public final void keyReleased( final int keyCode ) {
		// A release clears only the matching flags and never restores another held direction.
		// KEY_NUM8 and key code 6 break to the tail, which clears down.
		switch ( keyCode ) {
			case 6:
			case KEY_NUM8:
				break;
			case KEY_NUM0:
				keyFire = false;
				break;
			case KEY_NUM1:
				keyMenu = false;
				return;
			case KEY_NUM5:
				keyFire = false;
			case KEY_NUM2:
				keyUp = false;
				return;
			case KEY_NUM3:
				keyFire = false;
				return;
			case KEY_NUM7:
				keyFire = false;
			case KEY_NUM4:
				keyLeft = false;
				return;
			case KEY_NUM9:
				keyFire = false;
			case KEY_NUM6:
				keyRight = false;
				return;
			default: {
				switch ( getGameAction( keyCode ) ) {
					case UP:
						keyUp = false;
						return;
					case LEFT:
						keyLeft = false;
						return;
					case RIGHT:
						keyRight = false;
						return;
					case DOWN:
						keyDown = false;
						return;
					case FIRE:
						keyFire = false;
						return;
					default:
						return;
				}
			}
		}
		keyDown = false;
	}

	//******************************************************************************************************************
	// SOUND
	//******************************************************************************************************************

	public static final int readSoundStatus() {
		// These wrappers return -1 when no SoundManager exists; otherwise they pass on its result,
		// which is also kept in soundResult.
		soundResult = 0;
		if ( sound == null ) {
			return -1;
		}
		soundResult = sound.initialize();
		return soundResult;
	}

	public static final void stopSound() {
		if ( sound == null ) {
			return;
		}
		sound.close();
	}

	public static final int loadSound( final String amrPath, final String midiPath, final int priority ) {
		soundResult = 0;
		if ( sound == null ) {
			return -1;
		}
		// Callers keep the returned value as the handle they later pass to playSoundId.
		soundResult = sound.load( amrPath, midiPath, priority );
		return soundResult;
	}

	public static final int playSoundId( final int id ) {
		soundResult = 0;
		if ( sound == null ) {
			return -1;
		}
		soundResult = sound.play( id );
		return soundResult;
	}

	public static final int updateSound() {
		soundResult = 0;
		if ( sound == null ) {
			return -1;
		}
		soundResult = sound.update();
		return soundResult;
	}

	public static final int stopAllSounds() {
		if ( sound == null ) {
			return -1;
		}
		sound.stopAll();
		return 0;
	}

	//******************************************************************************************************************
	// GAME STATE ACCESS
	//******************************************************************************************************************

	public static final void setCell( final short x, final short y, final short value ) {
		// Cells are stored row by row, so (x, y) lives at y * mapWidth + x; for example, (3, 2) is
		// entry 63. Coordinates are not checked.
		mapCells[y * mapWidth + x] = value;
	}

	public static final short getCell( final short x, final short y ) {
		return mapCells[y * mapWidth + x];
	}

	public static final Sprite getObject( final int index ) {
		return objects[index];
	}

	public static final void removeObject( final int index ) {
		// The cell is emptied before the slot is nulled, because the cell is found through the
		// object's own position.
		setCell( objects[index].posX, objects[index].posY, ( short ) 0 );
		objects[index] = null;
	}

	public static final int getFlagValue() {
		return flagValue;
	}

	public static final void setDiamondCount( final int value ) {
		diamondCount = value;
	}

	public static final int getDiamondCount() {
		return diamondCount;
	}

	public static final void setLivesCount( final int value ) {
		livesCount = value;
		// Also marks this HUD part as changed, so updateHud redraws it on the next game frame.
		livesChanged = true;
	}

	public static final int getLivesCount() {
		return livesCount;
	}

	public static final int getDiamondsCollected() {
		return diamondsCollected;
	}

	public static final void setDiamondsCollected( final int value ) {
		diamondsCollected = value;
		diamondsChanged = true;
	}

	public static final int getTimeLimit() {
		return timeLimit;
	}

	public static final void setLevel( final int value ) {
		levelNumber = value;
	}

	public static final int getLevel() {
		return levelNumber;
	}

	public static final void setScore( final int value ) {
		scoreChanged = true;
		score = value;
	}

	public static final void addScore( final int value ) {
		scoreChanged = true;
		score += value;
	}

	public static final int getScore() {
		return score;
	}

	public static final long getTimeRemaining() {
		return timeRemaining;
	}

	public static final void setTimeRemaining( final long value ) {
		if ( value < 0L ) {
			return;
		}
		// Negative values are ignored, and larger values are capped at 210000 ms, the full time
		// bar.
		timeRemaining = value > 210000L ? 210000L : value;
	}

	public static final void setGameState( final int value ) {
		// Narrowed to a byte, so values outside -128..127 wrap.
		gameState = ( byte ) value;
	}

	//******************************************************************************************************************
	// PERSISTENCE
	//******************************************************************************************************************

	/**
	 * Read max level, sound state and hi-scores from the record store.
	 */
	public final int loadSettings() {
		// Defaults are set first, so a missing or unreadable store leaves maxLevel 28 and sound
		// off.
		maxLevel = 28;
		soundOn = false;
		try {
			// Opening with false makes a missing store throw; the exception lands in the catch,
			// which returns -1.
			RecordStore store = RecordStore.openRecordStore( "Eq", false );
			if ( store.getNumRecords() > 0 ) {
				// Records 1 and 2 hold one byte each. The level byte is signed, giving values from
				// -128 to 127.
				maxLevel = store.getRecord( 1 )[0];
				soundOn = store.getRecord( 2 )[0] == 1;

				byte[][] records = new byte[4][];
				for ( int a = 0; a < 4; ++a ) {
					records[a] = store.getRecord( 3 + a );
				}

				for ( int a = 0; a < 4; ++a ) {
					// score is stored little-endian in 4 bytes, followed by 8 name characters
					int value = 0;
					for ( int b = 3; b >= 0; --b ) {
						// Rebuilds the score from its highest byte down: bytes 0x90 0x01 0x00 0x00
						// give 0x190 = 400.
						value = value << 8 | 0xff & records[a][b];
					}
					scoreTable[a] = value;
					for ( int c = 0; c < 8; ++c ) {
						// Bytes are widened to chars, so names round-trip unchanged only for
						// characters below 128, which covers nameAlphabet.
						nameTable[a][c] = ( char ) records[a][4 + c];
					}
				}
			}
			store.closeRecordStore();
			return 0;
		} catch ( Exception e ) {
			return -1;
		}
	}

	/**
	 * Write max level, sound state and hi-scores to the record store.
	 */
	public final int saveSettings() {
		// All six records are built before the store is opened, so a failure to open leaves the
		// old contents untouched.
		byte[] levelRecord = new byte[1];
		byte[] soundRecord = new byte[1];
		byte[][] scoreRecords = new byte[4][12];

		levelRecord[0] = ( byte ) maxLevel;
		soundRecord[0] = soundOn ? ( byte ) 1 : ( byte ) 0;

		for ( int a = 0; a < 4; ++a ) {
			int value = scoreTable[a];
			for ( int b = 0; b < 4; ++b ) {
				// Low byte first, the order in which loadSettings reads the bytes back.
				scoreRecords[a][b] = ( byte ) ( value & 0xff );
				value >>= 8;
			}
			for ( int c = 0; c < 8; ++c ) {
				scoreRecords[a][4 + c] = ( byte ) nameTable[a][c];
			}
		}

		try {
			RecordStore store = RecordStore.openRecordStore( "Eq", true );
			// An existing store is overwritten in place by record id. A new, empty store is filled
			// with addRecord, which numbers the records 1 to 6 in this order.
			if ( store.getNumRecords() > 0 ) {
				store.setRecord( 1, levelRecord, 0, 1 );
				store.setRecord( 2, soundRecord, 0, 1 );
				for ( int a = 0; a < 4; ++a ) {
					store.setRecord( 3 + a, scoreRecords[a], 0, 12 );
				}
			} else {
				store.addRecord( levelRecord, 0, 1 );
				store.addRecord( soundRecord, 0, 1 );
				for ( int a = 0; a < 4; ++a ) {
					store.addRecord( scoreRecords[a], 0, 12 );
				}
			}
			store.closeRecordStore();
			return 0;
		} catch ( Exception e ) {
			return -1;
		}
	}

	//******************************************************************************************************************
	// LEVELS
	//******************************************************************************************************************

	/**
	 * Load the given level from resources and create its objects.
	 */
	private final void loadLevel( final int level ) throws Exception {
		// Levels are stored back to back in one resource. To reach level n, the loop reads n
		// records and keeps the last, so level 1 is the first record.
		byte[] data = null;
		try {
			InputStream resourceStream = getClass().getResourceAsStream( "/eq/Data/Levels/levels.bin" );
			DataInputStream stream = new DataInputStream( resourceStream );
			// each level is prefixed by its length (little-endian)
			for ( int a = 0; a < level; ++a ) {
				System.gc();
				short rawLength = stream.readShort();
				// readShort is big-endian, so the two bytes are swapped: bytes 0x34 0x12 read as
				// 0x3412 and become 0x1234 = 4660.
				int length = ( rawLength & 0xff ) << 8 | rawLength >> 8 & 0xff;
				if ( length <= 0 ) {
					throw new Exception( "Bad data format" );
				}
				data = new byte[length];
				stream.readFully( data, 0, length );
			}
			resourceStream.close();
		} catch ( IOException e ) {
			// An I/O failure is rethrown as a plain Exception; playLevel answers it by calling
			// Eq.quit.
			throw new Exception( "Resource not found" );
		}

		// Per-level state restarts: the full 210000 ms of time, a full time bar and zero counters.
		timeSeconds = 0;
		timeRemaining = 210000L;
		barValue = barMax;
		diamondCount = 0;
		diamondsCollected = 0;
		// Header bytes 0 to 4 are masked to 0..255. The packed map starts at byte 5, and one
		// object type byte per object cell follows it.
		timeLimit = 0xff & data[0];
		flagValue = 0xff & data[1];
		levelIndex = 0xff & data[2];
		final int flaggedTile = 0xff & data[3];
		final int plainTile = 0xff & data[4];
		// 150 bytes for the default 30x20 map.
		final int packedSize = mapWidth * mapHeight / 4;

		// count objects (cell code 3)
		objectTotal = 0;
		// The first pass only counts 3-codes, so the objects array can be allocated at its exact
		// size; the order in which the bits are read does not matter for counting.
		for ( int a = 0; a < packedSize; ++a ) {
			int bits = 0xff & data[a + 5];
			for ( int b = 0; b < 4; ++b ) {
				if ( ( bits & 3 ) == 3 ) {
					++objectTotal;
				}
				bits >>= 2;
			}
		}

		int objectData = 0;
		int slot = 1;
		totalDiamonds = 0;
		int cell = 0;
		objects = new Sprite[objectTotal];
		// The second pass walks the cells in map order, reading each byte from its top two bits
		// down, so the first cell of a byte is in bits 7-6.
		for ( int a = 0; a < packedSize; ++a ) {
			int bits = 0xff & data[a + 5];
			for ( int b = 0; b < 4; ++b ) {
				// Code 0 is empty, 1 the level's plain tile, 2 its flagged tile with bit 0x4000
				// added, and 3 an object whose type comes from the next type byte.
				switch ( bits & 0xc0 ) {
					case 0x00:
						mapCells[cell] = 0;
						break;
					case 0x40:
						mapCells[cell] = ( short ) plainTile;
						break;
					case 0x80:
						mapCells[cell] = ( short ) ( flaggedTile | 0x4000 );
						break;
					case 0xc0: {
						final int cellY = cell / mapWidth;
						final int cellX = cell - cellY * mapWidth;
						// Type bytes appear in the same order as the object cells, one per object.
						final byte type = data[5 + packedSize + objectData];
						switch ( type ) {
							case 1:
								objects[slot] = new Slider();
								objects[slot].setPosition( ( short ) cellX, ( short ) cellY, slot );
								objects[slot].active = type;
								objects[slot].setSound( bubbleSound );
								objects[slot].activate();
								++objectData;
								++slot;
								break;
							case 2:
								objects[slot] = new Walker();
								objects[slot].setPosition( ( short ) cellX, ( short ) cellY, slot );
								objects[slot].active = type;
								objects[slot].activate();
								++objectData;
								++slot;
								break;
							case 3:
								// Type 3 always goes to slot 0 and takes no new slot. That is why
								// the other objects start at slot 1 and the play and draw code can
								// reach the player as objects[0].
								objects[0] = new Pusher();
								objects[0].setPosition( ( short ) cellX, ( short ) cellY, 0 );
								objects[0].active = type;
								objects[0].setSound( deathSound );
								objects[0].activate();
								++objectData;
								break;
							case 4:
								objects[slot] = new Chaser();
								objects[slot].setPosition( ( short ) cellX, ( short ) cellY, slot );
								objects[slot].active = type;
								objects[slot].setSound( rockSound );
								( ( Chaser ) objects[slot] ).crushSound = deathRockSound;
								( ( Chaser ) objects[slot] ).setLevelIndex( levelIndex );
								objects[slot].activate();
								++objectData;
								++slot;
								break;
							case 5:
								objects[slot] = new Turret();
								objects[slot].setPosition( ( short ) cellX, ( short ) cellY, slot );
								objects[slot].active = type;
								objects[slot].setSound( diamondSound );
								objects[slot].activate();
								++objectData;
								++slot;
								// Only type-5 objects count toward totalDiamonds; type-7 objects
								// count toward diamondCount below.
								++totalDiamonds;
								break;
							case 6:
								objects[slot] = new Spinner();
								objects[slot].setPosition( ( short ) cellX, ( short ) cellY, slot );
								objects[slot].active = type;
								objects[slot].activate();
								++objectData;
								++slot;
								break;
							case 7:
								objects[slot] = new AnimatedSprite();
								objects[slot].setPosition( ( short ) cellX, ( short ) cellY, slot );
								objects[slot].active = type;
								objects[slot].setSound( rockSound );
								objects[slot].activate();
								++objectData;
								++slot;
								++diamondCount;
								break;
							case 8:
								objects[slot] = new Blinker();
								objects[slot].setPosition( ( short ) cellX, ( short ) cellY, slot );
								objects[slot].active = type;
								objects[slot].setSound( exitSound );
								objects[slot].activate();
								++objectData;
								++slot;
								break;
							case 19:
								objects[slot] = new Dropper();
								objects[slot].setPosition( ( short ) cellX, ( short ) cellY, slot );
								objects[slot].active = type;
								objects[slot].activate();
								++objectData;
								++slot;
								break;
							default:
								break;
						}
						break;
					}
					default:
						break;
				}
				// Moves the next cell's code into the top two bits and drops anything above 8
				// bits.
				bits = bits << 2 & 0xff;
				++cell;
			}
		}
		System.gc();
	}

	/**
	 * Save the current level state so it can be restored later.
	 */
	private final int snapshotLevelState() {
		// Stores the map as 2-bit codes plus one plain and one flagged tile id, and copies every
		// live object into a fresh instance, so play can later continue from this point.
		final int mapSize = mapWidth * mapHeight;
		savedFlaggedTile = 0;
		savedPlainTile = 0;
		// Scans for tile ids, skipping object cells (bit 0x8000). It keeps the latest id of each
		// kind and stops once both are nonzero.
		for ( int a = 0; a < mapSize; ++a ) {
			final int value = 0xffff & mapCells[a];
			if ( value != 0 ) {
				if ( ( value & 0x4000 ) == 0x4000 ) {
					savedFlaggedTile = ( short ) ( value & 0x3fff );
				} else if ( ( value & 0x8000 ) == 0 ) {
					savedPlainTile = ( short ) ( value & 0x3fff );
				}
			}
			if ( savedFlaggedTile != 0 && savedPlainTile != 0 ) {
				break;
			}
		}

		// pack map: 2 bits per cell (0 empty, 1 plain, 2 flagged)
		final int packedSize = mapSize >> 2;
		int cell = 0;
		for ( int a = 0; a < packedSize; ++a ) {
			short bits = 0;
			for ( int b = 0; b < 4; ++b ) {
				// Object cells match neither branch and pack as 0, so the packed map shows them as
				// empty; the objects themselves are saved separately below.
				final int value = 0xffff & mapCells[cell + b];
				if ( value != 0 ) {
					if ( ( value & 0x4000 ) == 0x4000 ) {
						bits |= 2;
					} else if ( ( value & 0x8000 ) == 0 ) {
						bits |= 1;
					}
				}
				bits <<= 2;
			}
			// Each cell's code is ORed in and then shifted, so after four cells the codes sit two
			// bits too high. Shifting back right leaves the first cell in bits 7-6, the layout
			// loadLevel reads.
			final short packed = ( short ) ( bits >> 2 );
			cell += 4;
			packedMap[a] = ( byte ) packed;
		}

		savedTimeRemaining = timeRemaining;
		savedDiamondsCollected = diamondsCollected;
		savedTimeLimit = timeLimit;
		savedFlagValue = flagValue;
		savedTimeSeconds = timeSeconds;
		savedScore = score;
		snapshotCount = 0;
		// diamondCount is recounted from the type-7 objects copied below.
		diamondCount = 0;
		for ( int a = 0; a < objectTotal; ++a ) {
			if ( objects[a] != null ) {
				++snapshotCount;
			}
		}

		snapshotObjects = new Sprite[snapshotCount];
		int index = 0;
		for ( int a = 0; a < objectTotal; ++a ) {
			if ( objects[a] != null ) {
				// A new instance of the class matching the stored type receives the copy; Pusher
				// and Chaser are cast so their own copyFrom variants run.
				switch ( objects[a].active ) {
					case 1:
						snapshotObjects[index] = new Slider();
						snapshotObjects[index].copyFrom( objects[a] );
						break;
					case 2:
						snapshotObjects[index] = new Walker();
						snapshotObjects[index].copyFrom( objects[a] );
						break;
					case 3:
						snapshotObjects[index] = new Pusher();
						( ( Pusher ) snapshotObjects[index] ).copyFrom( ( Pusher ) objects[a] );
						break;
					case 4:
						snapshotObjects[index] = new Chaser();
						( ( Chaser ) snapshotObjects[index] ).copyFrom( ( Chaser ) objects[a] );
						break;
					case 5:
						snapshotObjects[index] = new Turret();
						snapshotObjects[index].copyFrom( objects[a] );
						break;
					case 6:
						snapshotObjects[index] = new Spinner();
						snapshotObjects[index].copyFrom( objects[a] );
						break;
					case 7:
						snapshotObjects[index] = new AnimatedSprite();
						snapshotObjects[index].copyFrom( objects[a] );
						++diamondCount;
						break;
					case 8:
						snapshotObjects[index] = new Blinker();
						snapshotObjects[index].copyFrom( objects[a] );
						break;
					case 19:
						snapshotObjects[index] = new Dropper();
						snapshotObjects[index].copyFrom( objects[a] );
						break;
					default:
						break;
				}
				++index;
			}
		}
		// Recording the level is the last step, and it makes the snapshot available to playLevel.
		snapshotLevel = levelNumber;
		return 0;
	}

	/**
	 * Restore the level state saved by snapshotLevelState().
	 */
	private final int restoreLevel() {
		// Returns -1 without changing anything when no snapshot is held.
		if ( snapshotLevel == -1 ) {
			return -1;
		}
		System.gc();

		final int packedSize = mapWidth * mapHeight >> 2;
		int cell = 0;
		for ( int a = 0; a < packedSize; ++a ) {
			// Masked to 0..255 so the right shifts bring in zeros. The low two bits belong to the
			// last of the four cells, hence the cell + 3 - b index.
			short bits = ( short ) ( 0xff & packedMap[a] );
			for ( int b = 0; b < 4; ++b ) {
				final int code = bits & 3;
				if ( code == 0 ) {
					mapCells[cell + 3 - b] = 0;
				} else if ( code == 1 ) {
					mapCells[cell + 3 - b] = savedPlainTile;
				} else if ( code == 2 ) {
					mapCells[cell + 3 - b] = ( short ) ( savedFlaggedTile | 0x4000 );
				}
				bits >>= 2;
			}
			cell += 4;
		}

		// Time, counters and score return to their values at snapshot time. The bar is reset to
		// full, and updateTimer then moves it toward the restored time by one pixel per frame.
		barValue = barMax;
		timeRemaining = savedTimeRemaining;
		diamondsCollected = savedDiamondsCollected;
		timeLimit = savedTimeLimit;
		flagValue = savedFlagValue;
		timeSeconds = savedTimeSeconds;
		score = savedScore;
		diamondCount = 0;
		// objectTotal shrinks to the compacted count. The existing objects array is reused; it is
		// at least this long because the snapshot was taken from it.
		objectTotal = snapshotCount;
		levelNumber = snapshotLevel;

		// Compaction keeps the original order, so the player taken from slot 0 lands in slot 0
		// again.
		int slot = 0;
		for ( int a = 0; a < snapshotCount; ++a ) {
			switch ( snapshotObjects[a].active ) {
				case 1:
					objects[slot] = new Slider();
					objects[slot].copyFrom( snapshotObjects[a] );
					break;
				case 2:
					objects[slot] = new Walker();
					objects[slot].copyFrom( snapshotObjects[a] );
					break;
				case 3:
					objects[slot] = new Pusher();
					( ( Pusher ) objects[slot] ).copyFrom( ( Pusher ) snapshotObjects[a] );
					break;
				case 4:
					objects[slot] = new Chaser();
					( ( Chaser ) objects[slot] ).copyFrom( ( Chaser ) snapshotObjects[a] );
					break;
				case 5:
					objects[slot] = new Turret();
					objects[slot].copyFrom( snapshotObjects[a] );
					break;
				case 6:
					objects[slot] = new Spinner();
					objects[slot].copyFrom( snapshotObjects[a] );
					break;
				case 7:
					objects[slot] = new AnimatedSprite();
					objects[slot].copyFrom( snapshotObjects[a] );
					++diamondCount;
					break;
				case 8:
					objects[slot] = new Blinker();
					objects[slot].copyFrom( snapshotObjects[a] );
					break;
				case 19:
					objects[slot] = new Dropper();
					objects[slot].copyFrom( snapshotObjects[a] );
					break;
				default:
					break;
			}
			// Each restored object is given its new slot index, since compaction can move it to a
			// lower slot than it had.
			objects[slot].setPosition( objects[slot].posX, objects[slot].posY, slot );
			++slot;
		}
		System.gc();
		return 0;
	}

	//******************************************************************************************************************
	// RESOURCES
	//******************************************************************************************************************

	/**
	 * Load all sound effects and music.
	 */
	private final void loadSounds() {
		// Each call returns a handle stored in a byte field; two loads keep none. loadLevel gives
		// objects these handles, so sounds loaded after a level start reach only objects created
		// later.
		deathSound = ( byte ) loadSound( "/eq/Data/Audio/death.amr", "/eq/Data/Audio/death.mid", 4 );
		diamondSound = ( byte ) loadSound( "/eq/Data/Audio/diamond.amr", "/eq/Data/Audio/diamond.mid", 3 );
		rockSound = ( byte ) loadSound( "/eq/Data/Audio/rock.amr", "/eq/Data/Audio/rock.mid", 2 );
		bubbleSound = ( byte ) loadSound( "/eq/Data/Audio/bubble.amr", "/eq/Data/Audio/bubble.mid", 3 );
		loadSound( "/eq/Data/Audio/gravity.amr", "/eq/Data/Audio/gravity.mid", 3 );
		jellySound = ( byte ) loadSound( "/eq/Data/Audio/jelly.amr", "/eq/Data/Audio/jelly.mid", 3 );
		exitSound = ( byte ) loadSound( null, "/eq/Data/Audio/exit.mid", 4 );
		deathRockSound = ( byte ) loadSound( null, "/eq/Data/Audio/deathrock.mid", 2 );
		loadSound( "/eq/Data/Audio/elexir.amr", "/eq/Data/Audio/jelly.mid", 3 );
		teleportSound = ( byte ) loadSound( "/eq/Data/Audio/teleporting.amr", "/eq/Data/Audio/teleporting.mid", 3 );
		music1Sound = ( byte ) loadSound( null, "/eq/Data/Audio/mus1.mid", 4 );
		music2Sound = ( byte ) loadSound( null, "/eq/Data/Audio/mus2.mid", 4 );
		// Marks the resources as loaded, so switching sound back on in the title menu does not
		// load them twice.
		soundLoaded = true;
	}

	/**
	 * Load all images from the packed data file in the given folder.
	 */
	public final int loadImages( final String path ) throws Exception {
		// The data file holds 105 frame images, then 29 tile images, then an optional title image,
		// each prefixed by a byte-swapped length.
		frameImages = new Image[105];
		tileImages = new Image[29];
		if ( frameImages != null && tileImages != null ) {
			try {
				InputStream resourceStream = getClass().getResourceAsStream( path + "data.bin" );
				if ( resourceStream == null ) {
					throw new Exception( "Resource not found" );
				}
				DataInputStream stream = new DataInputStream( resourceStream );
				redrawAll = true;
				// each image is prefixed by its length (little-endian)
				for ( int a = 0; a < 105; ++a ) {
					short rawLength = stream.readShort();
					// The swapped length is a short, so lengths of 32768 and above come out
					// negative and are rejected as bad data.
					short length = ( short ) ( ( rawLength & 0xff ) << 8 | rawLength >> 8 & 0xff );
					if ( length <= 0 ) {
						throw new Exception( "Bad data format" );
					}
					byte[] data = new byte[length];
					stream.readFully( data, 0, length );
					frameImages[a] = Image.createImage( data, 0, length );
					// Progress is reported against 134 images in all, repainting the loading
					// screen after each one.
					showProgress( a, 134 );
					System.gc();
				}
				// frameImages[88] is also drawn by drawTiles for empty map cells.
				emptyTile = frameImages[88];
				for ( int a = 0; a < 29; ++a ) {
					short rawLength = stream.readShort();
					short length = ( short ) ( ( rawLength & 0xff ) << 8 | rawLength >> 8 & 0xff );
					if ( length <= 0 ) {
						throw new Exception( "Bad data format" );
					}
					byte[] data = new byte[length];
					stream.readFully( data, 0, length );
					tileImages[a] = Image.createImage( data, 0, length );
					showProgress( 105 + a, 134 );
					System.gc();
				}
				// Fills the bar completely before the title image is read.
				showProgress( 135, 135 );
				try {
					short rawLength = stream.readShort();
					short length = ( short ) ( ( rawLength & 0xff ) << 8 | rawLength >> 8 & 0xff );
					if ( length <= 0 ) {
						throw new Exception( "Bad data format" );
					}
					byte[] data = new byte[length];
					stream.readFully( data, 0, length );
					titleImage = Image.createImage( data, 0, length );
				} catch ( IOException e ) {
					// Running out of data here is accepted and leaves no title image.
					titleImage = null;
				}
				resourceStream.close();
				return 0;
			} catch ( IOException e ) {
				// Other I/O errors return -1 instead of throwing.
				return -1;
			}
		}
		throw new Exception( "No enough memory" );
	}

	//***********************************************************

	// draw actual map with given shift
	private final void drawTiles( final int ox, final int oy ) {
		// Centres a viewCols by viewRows window on the given cell and clamps it to the map. With
		// viewCols 8, a player at column 2 gives -2, which clamps to 0; at column 28 it gives 24,
		// which clamps to 30 - 8 = 22.
		int startX = ox;
		int startY = oy;
		int tileX;
		int tileY;

		tileX = startX - ( viewCols >> 1 );
		tileY = startY - ( viewRows >> 1 );

		if ( tileX < 0 ) {
			tileX = 0;
		}
		if ( tileY < 0 ) {
			tileY = 0;
		}
		if ( tileX >= mapWidth - viewCols ) {
			tileX = mapWidth - viewCols;
		}
		if ( tileY >= mapHeight - viewRows ) {
			tileY = mapHeight - viewRows;
		}

		int mapOffset = tileX + ( tileY * mapWidth );

		int tx = viewLeft;
		int ty = viewTop;

		byte row = 0;
		byte col = 0;
		int index;

		while ( row < viewRows ) {
			tx = viewLeft;
			col = 0;
			while ( col < viewCols ) {
				// Bit 0x8000 marks an object cell whose low 15 bits select the slot. Otherwise the
				// low 14 bits hold a tile id n, drawn from frameImages[n - 1], with 0 drawn as
				// emptyTile. Bit 0x4000 does not change how a tile is drawn here.
				index = 0xffff & mapCells[mapOffset + col++];

				if ( ( index & 0x8000 ) == 0x8000 ) {
					// Hands the tile's pixel position to the object in that slot.
					objects[index & 0x7fff].playAt( tx, ty );
				} else {
					index &= 0x3fff;
					if ( index != 0 ) {
						drawImage( frameImages[index - 1], tx, ty );
					} else {
						drawImage( emptyTile, tx, ty );
					}
				}
				tx += tileWidth;
			}
			++row;
			ty += tileHeight;
			mapOffset += mapWidth;
		}
	}

	// draw small-cell map with given shift
	private final void drawObjectTiles( final int ox, final int oy ) {
		int startX = ox;
		int startY = oy;
		int tileX;
		int tileY;

		// Unlike drawTiles, the origin is used as given, so the caller must keep it inside the
		// map; runGame clamps scrollX and scrollY before each draw.
		tileX = startX;
		tileY = startY;

		int mapOffset = tileX + ( tileY * mapWidth );

		int tx = mapLeft + cellWidth;
		int ty = mapTop + cellHeight;

		byte row = 0;
		byte col = 0;
		int index;

		while ( row < visibleRows ) {
			tx = mapLeft + cellWidth;
			col = 0;
			while ( col < visibleCols ) {
				index = 0xffff & mapCells[mapOffset + col++];

				// Each cell becomes one small tileImages icon. Objects get an icon by their active
				// type, and unknown types get 5. Flagged cells get 4, other tiles 6 and empty
				// cells 5.
				if ( ( index & 0x8000 ) == 0x8000 ) {
					// map icon by object type
					switch ( objects[index & 0x7fff].active ) {
						case 1: {
							index = 8;
							break;
						}
						case 2: {
							index = 10;
							break;
						}
						case 3: {
							index = 16;
							break;
						}
						case 4: {
							index = 3;
							break;
						}
						case 5: {
							index = 2;
							break;
						}
						case 6: {
							index = 9;
							break;
						}
						case 7: {
							index = 11;
							break;
						}
						case 8: {
							index = 13;
							break;
						}
						case 9: {
							index = 14;
							break;
						}
						case 16: {
							index = 15;
							break;
						}
						case 17: {
							index = 7;
							break;
						}
						case 18: {
							index = 12;
							break;
						}
						case 19: {
							index = 6;
							break;
						}
						default: {
							index = 5;
						}
					}
				} else if ( ( index & 0x4000 ) == 0x4000 ) {
					index = 4;
				} else {
					index &= 0x3fff;
					if ( index != 0 ) {
						index = 6;
					} else {
						index = 5;
					}
				}
				drawImage( tileImages[index], tx, ty );
				tx += cellWidth;
			}
			++row;
			ty += cellHeight;
			mapOffset += mapWidth;
		}
	}

	// show level map, scrollable until fire or time-out
	private final void runGame() {
		// Shows the overview map, starting centred on the player. Arrow keys scroll one cell per
		// 142 ms frame, and fire or 12 seconds end the view. Music starts here, and all sounds
		// stop on exit.
		boolean finish = false;
		long levelTimer;
		long frameStart;

		stopAllSounds();
		playSoundId( music1Sound );
		updateSound();

		levelTimer = 12000;
		// With visibleCols 14, a player at column 25 starts the view at 18, which the clamp below
		// lowers to 30 - 14 = 16.
		scrollX = objects[0].posX - ( visibleCols >> 1 );
		scrollY = objects[0].posY - ( visibleRows >> 1 );

		resetInput();
		redrawAll = true;
		frameStartTime = System.currentTimeMillis();
		while ( !finish ) {
			// One direction is applied per frame, with left taking priority over right, up and
			// down; fire counts only when no direction is held.
			frameStart = System.currentTimeMillis();

			// map movement
			if ( keyLeft ) {
				--scrollX;
			} else if ( keyRight ) {
				++scrollX;
			} else if ( keyUp ) {
				--scrollY;
			} else if ( keyDown ) {
				++scrollY;
			} else if ( keyFire ) {
				finish = true;
			}
			// keep inside the map
			if ( scrollX < 0 ) {
				scrollX = 0;
			}
			if ( scrollX > mapWidth - visibleCols ) {
				scrollX = mapWidth - visibleCols;
			}
			if ( scrollY < 0 ) {
				scrollY = 0;
			}
			if ( scrollY > mapHeight - visibleRows ) {
				scrollY = mapHeight - visibleRows;
			}

			// draw the map
			screenState = 14;
			super.repaint();
			super.serviceRepaints();
			// time-out
			if ( frameStartTime + levelTimer < System.currentTimeMillis() ) {
				// The 12-second limit runs from entry and is not extended by key presses.
				finish = true;
			}

			// Passes the rest of the 142 ms frame to Eq.sleep; a slow frame gets no sleep call
			// rather than a negative one.
			frameSleep = 142L - ( System.currentTimeMillis() - frameStart );
			if ( frameSleep > 0 ) {
				Eq.sleep( frameSleep );
			}
		}
		stopAllSounds();
		redrawAll = true;
		System.gc();
	}

	// (top left) timer icon and countdown
	private final void drawLivesHud() {
		// Draws the timer icon, chosen by whether flagValue is positive, then the timer text
		// beside it.
		drawImage( tileImages[( flagValue > 0 ? 0 : 1 )], timerX, timerY );
		drawDiamondsHud();
	}

	// (top left) countdown text
	private final void drawDiamondsHud() {
		String timeText = "";
		// Pads to two digits, so 7 becomes "07". The 16-pixel black box behind the text clears the
		// previous digits first.
		if ( timeSeconds < 10 ) {
			timeText += "0";
		}
		timeText += timeSeconds;

		setColor( 0, 0, 0 );
		fillRect( timerX + cellWidth, timerY, 16, 8 );
		setColor( 0, 255, 0 );
		drawPixelText( timeText, timerX + cellWidth, timerY );
	}

	// (top right) lives icon and count
	private final void drawScoreHud() {
		drawImage( tileImages[23], livesX, livesY );
		drawScoreText();
	}

	// (top right) lives count text
	private final void drawScoreText() {
		setColor( 0, 0, 0 );
		// Clears one glyph's width, then draws the lives count in red.
		fillRect( livesX + cellWidth, livesY, 8, 8 );
		setColor( 255, 0, 0 );
		drawPixelText( ( livesCount + "" ), livesX + cellWidth, livesY );
	}

	// (bottom left) diamonds icon and counter
	private final void drawKeysHud() {
		drawImage( tileImages[2], diamondsX, diamondsY );
		drawTimerHud();
	}

	// (bottom left) collected/total diamonds text
	private final void drawTimerHud() {
		setColor( 0, 0, 0 );
		// Clears 40 pixels, five glyphs, then draws collected/total with each number padded to two
		// digits, for example 03/12.
		fillRect( diamondsX + cellWidth, diamondsY, 40, 8 );

		setColor( 0, 240, 240 );

		String timerText = "";

		if ( diamondsCollected < 10 ) {
			timerText += "0";
		}
		timerText += diamondsCollected;
		timerText += "/";
		if ( totalDiamonds < 10 ) {
			timerText += "0";
		}
		timerText += totalDiamonds;
		drawPixelText( timerText, diamondsX + cellWidth, diamondsY );
	}

	// (bottom right) score
	private final void drawTotalHud() {
		drawScoreBar();
	}

	// (bottom right) score text
	private final void drawScoreBar() {
		String scoreString = "";
		setColor( 0, 0, 0 );
		// Clears five glyphs and pads the score to five digits, so 42 becomes 00042.
		fillRect( scoreX + 8, scoreY, 8 * 5, 8 );
		setColor( 240, 240, 0 );
		if ( score < 10000 ) {
			scoreString += "0";
		}
		if ( score < 1000 ) {
			scoreString += "0";
		}
		if ( score < 100 ) {
			scoreString += "0";
		}
		if ( score < 10 ) {
			scoreString += "0";
		}
		scoreString += score;
		drawPixelText( scoreString, scoreX + 8, scoreY );
	}

	// remaining time bar (blue to orange gradient)
	private final void drawDiamondBar( final int value ) {
		// Draws value one-pixel columns from barX, fading from blue toward orange across barMax.
		// With barMax 88, column 44 gets red 44 * 255 / 88 = 127, green 20 and blue 179 - 89 = 90.
		int sy = barX;
		int sx = barY;
		int dr = 0;
		int dg = 0;
		int db = 0;

		for ( int a = 0; a < value; ++a ) {
			dr = 0;
			dg = 0;
			db = 179;
			dr += ( a * ( 255 - dr ) / barMax );
			dg += ( a * ( 40 - dg ) / barMax );
			db += ( a * ( 0 - db ) / barMax );

			setColor( dr, dg, db );
			fillRect( sy + a, sx, 1, 8 );
		}
	}

	private final void updateDiamondBar( final int dv ) {
		int sy = barX;
		int sx = barY;
		int dr = 0;
		int dg = 0;
		int db = 0;

		// Moves the drawn end of the bar by dv pixels, within 0..barMax. Growth paints the new
		// columns with the same gradient; shrinking blacks out columns from the new end. For
		// example, barValue 88 with dv -1 becomes 87 and clears the column at barX + 87.
		if ( dv == 0 ) {
			return;
		}

		int dt = dv;

		if ( dt > 0 ) {
			if ( barValue + dt > barMax ) {
				dt = barMax - barValue;
			}
			barValue += dt;

			for ( int a = barValue - dt; a < barValue; ++a ) {
				dr = 0;
				dg = 0;
				db = 179;
				dr += ( a * ( 255 - dr ) / barMax );
				dg += ( a * ( 40 - dg ) / barMax );
				db += ( a * ( 0 - db ) / barMax );

				setColor( dr, dg, db );
				fillRect( sy + a, sx, 1, 8 );
			}
		} else {
			if ( barValue + dt < 0 ) {
				dt = -barValue;
			}
			barValue += dt;

			setColor( 0, 0, 0 );
			fillRect( sy + barValue, sx, -dt, 8 );
		}
	}

	// info panel for lower panel section
	private final void drawHud() {
		setColor( 0, 0, 0 );
		// Blacks out the tile row below the view, which computeView removed from viewRows, then
		// draws every HUD element from current values.
		fillRect( viewLeft, viewTop + viewRows * tileHeight, viewCols * tileWidth, tileHeight );

		drawLivesHud();
		drawScoreHud();
		drawDiamondBar( barValue );
		drawKeysHud();
		drawTotalHud();
	}

	private final void updateHud() {
		// Redraws only the parts whose change flag is set, then clears the flag, so setters such
		// as setScore show up on the next game frame.
		if ( scoreChanged == true ) {
			drawScoreBar();
			scoreChanged = false;
		}
		if ( diamondsChanged == true ) {
			drawTimerHud();
			diamondsChanged = false;
		}
		if ( timeChanged == true ) {
			// While timeSeconds is positive, the timer is redrawn each frame. At zero, flagValue
			// is forced to 1, the flag is cleared and the icon is redrawn once.
			if ( timeSeconds > 0 ) {
				drawLivesHud();
			} else {
				flagValue = 1;
				timeChanged = false;
				drawLivesHud();
			}
		}
		if ( livesChanged == true ) {
			livesChanged = false;
			drawScoreText();
		}

		if ( scrollChanged == true ) {
			// Moves the bar by scrollStep toward the target computed in updateTimer or runTimer.
			updateDiamondBar( scrollStep );
			scrollChanged = false;
		}
	}

	private final void updateTimer() {
		// Called once per game frame: it decrements timeSeconds while positive and derives the
		// bar's pixel target from timeRemaining.
		if ( timeSeconds > 0 ) {
			timeChanged = true;
			timeSeconds--;
		}

		// With barMax 88 and 105000 ms left, the target is 88 * 105000 / 210000 = 44. From a full
		// bar the difference is -44, which is reduced to a step of -1 below, so the bar catches up
		// one pixel per frame.
		scrollStep = ( int ) ( barMax * timeRemaining / 210000L ) - barValue;

		if ( scrollStep != 0 ) {
			scrollChanged = true;
			scrollStep = scrollStep > 0 ? 1 : -1;
		}
	}

	/**
	 * Compute actual size of view and the positions of the info panel elements.
	 */
	private final void computeView() {
		// Layout is computed only for screens at least 101 pixels wide; for narrower screens, the
		// view and HUD fields keep their previous values.
		if ( screenWidth >= 101 && screenWidth >= 80 ) {
			// view position and dimension
			viewCols = screenWidth / tileWidth;
			// On a 128x128 screen this gives 8 by 8 tiles, viewLeft and viewTop 0 and a 128x128
			// view, with viewRows then reduced to 7 for the HUD row.
			viewRows = screenHeight / tileHeight;
			if ( viewCols > mapWidth ) {
				viewCols = mapWidth;
			}
			if ( viewRows > mapHeight ) {
				viewRows = mapHeight;
			}
			viewLeft = ( screenWidth - viewCols * tileWidth ) >> 1;
			viewTop = ( screenHeight - viewRows * tileHeight ) >> 1;
			viewWidth = screenWidth - ( viewLeft << 1 );
			viewHeight = screenHeight - ( viewTop << 1 );
			// last tile row is used by the info panel
			viewRows--;

			// map position and dimension
			visibleCols = screenWidth / cellWidth - 2;
			// The overview map leaves one cell for the frame on each side: 128 / 8 - 2 = 14 cells,
			// giving mapLeft (128 - 16 * 8) / 2 = 0.
			visibleRows = screenHeight / cellHeight - 2;
			visibleCols = visibleCols > mapWidth ? mapWidth : visibleCols;
			visibleRows = visibleRows > mapHeight ? mapHeight : visibleRows;
			mapLeft = ( screenWidth - ( visibleCols + 2 ) * cellWidth ) / 2;
			mapTop = ( screenHeight - ( visibleRows + 2 ) * cellHeight ) / 2;

			// absolute info panel positions
			timerX = viewLeft;
			// The HUD fills the row below the tiles as two 8-pixel lines. On 128x128, the timer
			// and bar sit at y 112, lives at x 112, the diamond counter at y 120 and the score at
			// x 80. The bar starts at x 24 and is 128 - 40 = 88 pixels long.
			timerY = viewTop + viewRows * tileHeight;
			livesX = viewLeft + viewCols * tileWidth - 2 * cellWidth;
			livesY = viewTop + viewRows * tileHeight;
			diamondsX = viewLeft;
			diamondsY = timerY + cellHeight;
			scoreX = viewLeft + viewCols * tileWidth - 48;
			scoreY = diamondsY;
			barX = viewLeft + 3 * cellWidth;
			barY = viewTop + viewRows * tileHeight;
			barMax = viewCols * tileWidth - 5 * cellWidth;
			barValue = barMax;
		}

		// default values
		timeRemaining = 210000L;
	}

	/**
	 * Prepare display and initialize sound.
	 */
	public final void startGame() {
		// The display must be set up before computeView, which reads the screen size.
		initDisplay( true );
		if ( soundOn ) {
			readSoundStatus();
		}
		computeView();
	}

	/**
	 * Game stream entry point. Equivalent to main().
	 */
	public final void run() {
		// Startup runs once: display and layout, the info screen, images (Eq.quit and return if
		// loadImages throws), and sounds when enabled. After that, the title menu and the game
		// loop repeat forever.
		startGame();

		loadInfo();
		try {
			loadImages( "/eq/Data/Graphics/" );
		} catch ( Exception e ) {
			Eq.quit();
			return;
		}

		if ( soundOn ) {
			loadSounds();
		}

		boolean finish = false;

		// "POWER ON" loop
		while ( true ) {
			switch ( titleLoop() ) {
				case 0: {
					finish = false;
					// A new game starts with score 0, 5 lives and level highestLevel. It discards
					// any snapshot and lets the player pick a level up to maxLevel.
					setScore( 0 );
					setLivesCount( 5 );
					maxLevel = highestLevel;
					setLevel( maxLevel );
					snapshotLevel = -1;

					// level selection
					levelSelect();

					// game loop
					while ( !finish ) {
						playLevel();
						// -2 ends the game. -1 ends it only when no lives are left; otherwise the
						// loop replays the same level, which offers the snapshot again if one was
						// saved. 1 converts the leftover time to score and advances.
						switch ( gameState ) {
							case -2: {
								stopAllSounds();
								finish = true;
								break;
							}
							case -1: {
								Eq.sleep( 2000L );
								stopAllSounds();
								if ( getLivesCount() == 0 ) {
									// enterName records the score only when it beats an entry in
									// the table.
									enterName( score );
									showGameOver();
									finish = true;
								}
								break;
							}
							case 1: {
								stopAllSounds();
								runTimer();
								++levelNumber;
								snapshotLevel = -1;

								// Completing the level after highestLevel shows the ending
								// instead; otherwise maxLevel grows so later level selections can
								// reach the new level.
								if ( levelNumber > highestLevel ) {
									showEnding();
									finish = true;
									break;
								}

								if ( levelNumber > maxLevel ) {
									maxLevel = levelNumber;
								}
								break;
							}
						}
					}
					break;
				}
			}
			System.gc();
		}
	}
	//********************************************************************

	// play level
	private final void playLevel() {
		int dx = 0;
		int dy = 0;
		boolean saved = false;

		// cleanup sound buffers
		peeksLeft = 3;
		stopAllSounds();

		// restoring?
		if ( snapshotLevel == getLevel() ) {
			// A snapshot of this very level exists, so a blank screen and a two-item menu offer a
			// fresh start (0) or restoring the snapshot (1).
			screenState = 15;
			super.repaint();
			super.serviceRepaints();

			// run menu...
			switch ( selectOption( runMenuItems, startMenuEnabled ) ) {
				case 0: {
					snapshotLevel = -1;
					try {
						loadLevel( getLevel() );
					} catch ( Exception e ) {
						Eq.quit();
					}
					break;
				}
				case 1: {
					restoreLevel();
					break;
				}
			}
		} else {
			// A snapshot of any other level is dropped, and the level is loaded fresh.
			snapshotLevel = -1;
			try {
				loadLevel( getLevel() );
			} catch ( Exception e ) {
				Eq.quit();
			}
		}

		// Shows the level, lives and score screen before play starts.
		prepareLevelText();
		resetInput();

		gameState = 0;

		// player loop
		redrawAll = true;
		// Starts the 30-second interval for the periodic garbage collection below.
		levelStartTime = System.currentTimeMillis();
		do {
			frameStartTime = System.currentTimeMillis();

			// movement direction
			dx = 0;
			dy = 0;

			// pause/exit
			if ( keyMenu ) {
				// Save is offered only while the level is running and has not been saved in this
				// attempt; Map needs one of the three peeks. selectOption blocks, so no game time
				// passes while the menu is open.
				pauseMenuEnabled[2] = gameState == 0 && !saved;
				pauseMenuEnabled[1] = peeksLeft > 0;
				switch ( selectOption( pauseMenuItems, pauseMenuEnabled ) ) {
					case 1: {
						// Map view. The frame clock is reset afterwards, so time spent looking at
						// the map is not charged to the level.
						runGame();
						frameStartTime = System.currentTimeMillis();
						--peeksLeft;
						break;
					}
					case 2: {
						snapshotLevelState();
						saved = true;
						break;
					}
					case 3: {
						// Quit drains the time, so on this and every later frame the player's
						// release method is called.
						timeRemaining = 0;
						break;
					}
					case 4: {
						gameState = -2;
						break;
					}
				}
				// Restarts the frame clock so the time spent in the menu is not subtracted from
				// timeRemaining.
				frameStartTime = System.currentTimeMillis();
				redrawAll = true;
			}

			// Every live object, the player in slot 0 included, takes its turn before the keys are
			// read.
			for ( int a = 0; a < objectTotal; ++a ) {
				if ( objects[a] != null ) {
					objects[a].update();
				}
			}

			// One direction per frame, with right taking priority over left, up and down. Fire
			// turns the move into tryPush; otherwise collidesAt runs.
			if ( keyRight ) {
				dx = 1;
			} else if ( keyLeft ) {
				dx = -1;
			} else if ( keyUp ) {
				dy = -1;
			} else if ( keyDown ) {
				dy = 1;
			}

			// movement logics
			if ( keyFire ) {
				( ( Pusher ) objects[0] ).tryPush( ( short ) dx, ( short ) dy );
			} else {
				( ( Pusher ) objects[0] ).collidesAt( ( short ) dx, ( short ) dy );
			}

			// time logics
			if ( timeRemaining == 0 ) {
				// Runs on every frame while the time stays at zero.
				objects[0].release();
			}

			updateTimer();

			// screen update
			screenState = 10;
			// Draws the game scene synchronously, before the class-wide animation steps advance.
			super.repaint();
			super.serviceRepaints();

			updateSound();

			// game step
			Pusher.advanceFrame();
			// The static animation step of each object class advances once per frame, after
			// drawing.
			Chaser.advanceFrame();
			Turret.advanceFrame();
			Spinner.advanceFrame();
			AnimatedSprite.advanceFrame();
			Blinker.advanceFrame();
			Dropper.advanceFrame();
			Walker.advanceFrame();
			Slider.advanceFrame();

			frameSleep = 142L - ( System.currentTimeMillis() - frameStartTime );
			if ( frameSleep > 0 ) {
				Eq.sleep( frameSleep );
			}

			currentTime = System.currentTimeMillis();

			// periodic garbage collection
			if ( currentTime - levelStartTime >= 30000 ) {
				levelStartTime = currentTime;
				System.gc();
			}
			// Time drains by the real elapsed time of the frame, sleep included, so 210000 ms
			// lasts 210 seconds of play at any frame rate; it is clamped at 0 below.
			timeRemaining -= currentTime - frameStartTime;

			if ( timeRemaining < 0 ) {
				timeRemaining = 0;
			}
		} while ( gameState == 0 );
	}

	//********************************************************************
	// MENUES
	//********************************************************************

	// show version information
	private final void loadInfo() {
		// Fills the info screen lines from Eq queries and the sound manager.
		infoLines[0] = "MIDP: " + Eq.getProfileMajor() + "." + Eq.getProfileMinor();
		infoLines[1] = "Heap size: " + Eq.getTotalMemory();
		infoLines[2] = "Buffered: " + ( doubleBuffered ? "yes" : "no" );
		infoLines[3] = "Platform: " + Eq.getPlatform();
		infoLines[4] = "Config: " + Eq.getConfiguration();
		infoLines[5] = "Sound: " + ( sound.hasPlayerSupport() ? "enabled" : "disabled" );

		// The AMR and MIDI lines stay null unless sound is on and a player exists.
		if ( soundOn && sound.hasPlayerSupport() ) {
			infoLines[6] = "AMR: " + ( sound.isContentTypeSupported( MediaTypes.mimeTypes[1] ) ? "yes" : "no" );
			infoLines[7] = "MIDI: " + ( sound.isContentTypeSupported( MediaTypes.mimeTypes[2] ) ? "yes" : "no" );
		}

		redrawAll = true;
		clearKeyState();
		long elapsed = 0;
		// Shows the info screen until any key is pressed or the counter, which adds 100 per pass,
		// reaches 2000.
		do {
			screenState = 2;
			super.repaint();
			super.serviceRepaints();

			if ( getLastKey() != -666 ) {
				return;
			}
			Eq.sleep( 100L );
		} while ( ( elapsed += 100 ) < 2000 );
	}

	//***********************************************************

	// countdown from remaining time to zero
	private final void runTimer() {
		// Converts leftover time into score: each step takes 8000 ms and gives 8 points, so a full
		// 210000 ms needs 27 steps and yields 216 points. scrollStep keeps the full difference
		// here, so the bar jumps to its target each step.
		while ( timeRemaining > 0 ) {
			frameStartTime = System.currentTimeMillis();

			// decrease counter
			playSoundId( jellySound );
			timeRemaining -= 8000L;

			if ( timeRemaining < 0 ) {
				timeRemaining = 0;
			}

			addScore( 8 );

			// update scroll bar only
			scrollChanged = true;
			scrollStep = ( int ) ( barMax * timeRemaining / 210000L ) - barValue;

			screenState = 10;
			super.repaint();
			super.serviceRepaints();

			updateSound();

			frameSleep = 142L - ( System.currentTimeMillis() - frameStartTime );
			if ( frameSleep > 0 ) {
				Eq.sleep( frameSleep );
			}
		}
		stopAllSounds();
	}

	//***********************************************************

	// select from menu items
	private final int selectMenu( final String[] items, byte cursorPos, final int ttl ) {
		// Polls lastKeyCode every 142 ms frame. Up (1, or 50 for KEY_NUM2) and down (6, or 54 for
		// KEY_NUM6) wrap around the items; fire (8, or 51 for KEY_NUM3) returns the index. Each
		// handled key is cleared, so one press moves one step.
		boolean finish = false;
		byte menuSize = ( byte ) items.length;
		long frameStart;
		int key;

		resetInput();
		clearKeyState();

		// time of the last key action, used for time-out
		frameStartTime = System.currentTimeMillis();
		// frameStartTime is reset on every key action, making the time-out an inactivity limit.
		redrawAll = true;
		while ( !finish ) {
			frameStart = System.currentTimeMillis();

			key = getLastKey();
			// up - decrement
			if ( ( key == 1 ) || ( key == 50 ) ) {
				if ( --cursorPos < 0 ) {
					cursorPos = ( byte ) ( menuSize - 1 );
				}
				frameStartTime = System.currentTimeMillis();
				clearKeyState();
			}
			// down - increment
			else if ( ( key == 6 ) || ( key == 54 ) ) {
				if ( ++cursorPos >= menuSize ) {
					cursorPos = 0;
				}
				frameStartTime = System.currentTimeMillis();
				clearKeyState();
			}
			// fire - exit
			else if ( ( key == 8 ) || ( key == 51 ) ) {
				frameStartTime = System.currentTimeMillis();
				finish = true;
				clearKeyState();
			}

			menuItems = items;
			menuCursor = cursorPos;

			screenState = 4;
			super.repaint();
			super.serviceRepaints();

			// State 17 has no case in paint, so this second repaint draws nothing. Without
			// platform double buffering, it only copies the back buffer again.
			screenState = 17;
			super.repaint();
			super.serviceRepaints();

			// check for time-out
			if ( ttl != -1 && System.currentTimeMillis() - frameStartTime >= ttl ) {
				// Returns -1 after ttl ms without a key action; a ttl of -1 waits forever.
				return -1;
			}

			// delay
			frameSleep = 142L - ( System.currentTimeMillis() - frameStart );
			if ( frameSleep > 0 ) {
				Eq.sleep( frameSleep );
			}
		}
		return cursorPos;
	}

	// title screen
	private final int titleLoop() {
		byte selectedIndex = 0;
		boolean finish = false;

		// With a media player, the menu has START, a sound toggle and QUIT, and it falls through
		// to the hi-score screen after 8 idle seconds. Without a player, only START and QUIT are
		// offered, with no time-out.
		if ( sound.hasPlayerSupport() ) {
			while ( !finish ) {
				// The sound label is rebuilt each pass, so it shows the state after a toggle.
				mainMenuItems[1] = "SOUND " + ( soundOn ? "ON" : "OFF" );
				selectedIndex = ( byte ) selectMenu( mainMenuItems, selectedIndex, 8000 );
				switch ( selectedIndex ) {
					case -1: {
						fillHighScores();
						selectedIndex = 0;
						break;
					}
					case 0: {
						finish = true;
						break;
					}
					case 1: {
						if ( sound.hasPlayerSupport() ) {
							soundOn = !soundOn;
							if ( soundOn ) {
								// load resources if it hasn't done yet
								if ( readSoundStatus() == 0 && !soundLoaded ) {
									// Resources are loaded on the first switch-on, and only when
									// readSoundStatus reports 0.
									loadSounds();
								}
							} else {
								// Switching sound off closes the sound system and marks the
								// resources unloaded, so the next switch-on loads them again.
								stopSound();
								soundLoaded = false;
							}
						}
						break;
					}
					case 2: {
						Eq.quit();
						break;
					}
				}
			}
		}
		// limited interface (just start & exit)
		else {
			while ( !finish ) {
				selectedIndex = ( byte ) selectMenu( startMenuItems, selectedIndex, -1 );
				switch ( selectedIndex ) {
					case 0: {
						finish = true;
						break;
					}
					case 1: {
						Eq.quit();
						break;
					}
				}
			}
		}
		// Both loops finish only on index 0, the START entry.
		return selectedIndex;
	}

	//***********************************************************

	// fill highscores
	private final void fillHighScores() {
		// Pads each score to five digits for display, so 400 becomes 00400.
		for ( short a = 0; a < scoreTable.length; ++a ) {
			scoreStrings[a] = "";
			if ( scoreTable[a] < 10000 ) {
				scoreStrings[a] += "0";
			}
			if ( scoreTable[a] < 1000 ) {
				scoreStrings[a] += "0";
			}
			if ( scoreTable[a] < 100 ) {
				scoreStrings[a] += "0";
			}
			if ( scoreTable[a] < 10 ) {
				scoreStrings[a] += "0";
			}
			scoreStrings[a] += scoreTable[a];
		}

		for ( short a = 0; a < 10; ++a ) {
			sparkleX[a] = ( short ) ( Math.abs( random.nextInt() ) % viewWidth );
			sparkleY[a] = ( short ) ( Math.abs( random.nextInt() ) % ( viewHeight - titleImage.getHeight() ) );
			// The remainder is taken before Math.abs, which keeps the starting step in 0..7 even
			// for negative random values.
			sparkleFrame[a] = ( byte ) Math.abs( random.nextInt() % sparkleFrames.length );
		}

		resetInput();
		boolean finish = false;
		long frameStart;
		frameStartTime = System.currentTimeMillis();
		redrawAll = true;
		while ( !finish ) {
			frameStart = System.currentTimeMillis();

			screenState = 6;

			super.repaint();
			super.serviceRepaints();

			// Returns after 10 seconds or at a key press; keys held on entry were cleared by
			// resetInput.
			if ( System.currentTimeMillis() - frameStartTime >= 10000 ) {
				return;
			}

			// delay
			frameSleep = 142L - ( System.currentTimeMillis() - frameStart );
			if ( frameSleep > 0 ) {
				Eq.sleep( frameSleep );
			}
			if ( getLastKey() != -666 ) {
				finish = true;
			}
		}
	}

	//***********************************************************

	// level selection menu
	private final void levelSelect() {
		// Left, up, KEY_NUM4 and KEY_NUM2 step down; right, down, KEY_NUM6 and KEY_NUM8 step up.
		// The level stays within 1..maxLevel, and fire (8 or 51) confirms. The screen has no
		// time-out.
		boolean finish = false;
		int key;

		resetInput();
		clearKeyState();
		while ( !finish ) {
			long idleTime = System.currentTimeMillis();

			key = getLastKey();
			if ( ( key == 2 ) || ( key == 1 ) || ( key == 52 ) || ( key == 50 ) ) {
				if ( levelNumber - 1 >= 1 ) {
					--levelNumber;
					playSoundId( diamondSound );
				}
				clearKeyState();
			} else if ( ( key == 5 ) || ( key == 6 ) || ( key == 54 ) || ( key == 56 ) ) {
				if ( levelNumber + 1 <= maxLevel ) {
					++levelNumber;
					playSoundId( diamondSound );
				}
				clearKeyState();
			} else if ( ( key == 8 ) || ( key == 51 ) ) {
				playSoundId( teleportSound );
				finish = true;
				clearKeyState();
			}

			updateSound();
			screenState = 7;
			super.repaint();
			super.serviceRepaints();

			// delay
			frameSleep = 142L - ( System.currentTimeMillis() - idleTime );
			if ( frameSleep > 0 ) {
				Eq.sleep( frameSleep );
			}
		}
	}

	//***********************************************************

	// level hint menu
	private final void prepareLevelText() {
		// Builds the three texts drawn by drawLevelInfo: the level padded to two digits, the
		// lives, and the score padded to five digits, for example "SCORE:00042".
		levelText = "LEVEL " + ( getLevel() < 10 ? "0" : "" ) + getLevel();
		livesText = "LIVES LEFT:" + getLivesCount();
		scoreText = "SCORE:";

		scoreText += ( getScore() < 10000 ? "0" : "" ) + ( getScore() < 1000 ? "0" : "" ) + ( getScore() < 100 ? "0" : "" ) + ( getScore() < 10 ? "0" : "" ) + getScore();

		boolean finish = false;
		long frameStart;

		resetInput();
		stopAllSounds();
		// Music plays while the screen is up, for at most 8 seconds or until a key press; the
		// stopAllSounds call at the end runs only when a key ends the screen.
		playSoundId( music2Sound );
		updateSound();
		frameStartTime = System.currentTimeMillis();
		redrawAll = true;
		while ( !finish ) {
			frameStart = System.currentTimeMillis();

			screenState = 8;
			super.repaint();
			super.serviceRepaints();

			// key vs timeout
			if ( System.currentTimeMillis() - frameStartTime >= 8000 ) {
				return;
			}

			// delay
			frameSleep = 142L - ( System.currentTimeMillis() - frameStart );
			if ( frameSleep > 0 ) {
				Eq.sleep( frameSleep );
			}
			if ( getLastKey() != -666 ) {
				finish = true;
			}
		}
		stopAllSounds();
	}

	//***********************************************************

	// game over message
	private final void showGameOver() {
		// Rebuilds scoreText and levelText as bare padded numbers for the game over screen, which
		// stays up for 3 seconds or until a key press.
		scoreText = "";
		levelText = "";

		boolean finish = false;
		long frameStart;
		resetInput();

		scoreText += ( getScore() < 10000 ? "0" : "" ) + ( getScore() < 1000 ? "0" : "" ) + ( getScore() < 100 ? "0" : "" ) + ( getScore() < 10 ? "0" : "" ) + getScore();

		levelText += ( getLevel() < 10 ? "0" : "" ) + getLevel();

		frameStartTime = System.currentTimeMillis();
		redrawAll = true;
		while ( !finish ) {
			frameStart = System.currentTimeMillis();

			screenState = 9;
			super.repaint();
			super.serviceRepaints();

			// key vs timeout
			if ( System.currentTimeMillis() - frameStartTime >= 3000 ) {
				return;
			}

			// delay
			frameSleep = 142L - ( System.currentTimeMillis() - frameStart );
			if ( frameSleep > 0 ) {
				Eq.sleep( frameSleep );
			}
			if ( getLastKey() != -666 ) {
				finish = true;
			}
		}
	}

	//***********************************************************

	// show ending screen
	private final void showEnding() {
		// Places ten sparkles anywhere in the view, then shows the ending text and score for up to
		// 10 seconds or until a key press.
		for ( short a = 0; a < 10; ++a ) {
			sparkleX[a] = ( short ) ( Math.abs( random.nextInt() ) % viewWidth );
			sparkleY[a] = ( short ) ( Math.abs( random.nextInt() ) % viewHeight );
			sparkleFrame[a] = ( byte ) ( Math.abs( random.nextInt() % sparkleFrames.length ) );
		}

		boolean finish = false;
		long frameStart;

		scoreText = "";
		scoreText += ( getScore() < 10000 ? "0" : "" ) + ( getScore() < 1000 ? "0" : "" ) + ( getScore() < 100 ? "0" : "" ) + ( getScore() < 10 ? "0" : "" ) + getScore();
		resetInput();
		frameStartTime = System.currentTimeMillis();
		redrawAll = true;
		while ( !finish ) {
			frameStart = System.currentTimeMillis();

			screenState = 11;
			super.repaint();
			super.serviceRepaints();
			if ( System.currentTimeMillis() - frameStartTime >= 10000 ) {
				return;
			}

			// delay
			frameSleep = 142L - ( System.currentTimeMillis() - frameStart );
			if ( frameSleep > 0 ) {
				Eq.sleep( frameSleep );
			}
			if ( getLastKey() != -666 ) {
				finish = true;
			}
		}
	}

	//***********************************************************

	// check name input
	private final void enterName( final int newScore ) {
		int index;
		int maxIndex;
		int key;

		// check range
		index = 0;
		// Finds the first entry whose score is lower than newScore, which assumes the table runs
		// from highest down; ties do not place. With 400, 300, 200, 100, a score of 250 lands at
		// index 2, and 100 does not place.
		maxIndex = scoreTable.length;
		while ( ( index < maxIndex ) && ( scoreTable[index] >= newScore ) ) {
			++index;
		}

		// place new score in table
		if ( index >= maxIndex ) {
			return;
		}

		boolean finish = false;
		long idleTime;
		int alphaPosition = 0;
		int nameIndex = 0;
		clearKeyState();

		for ( int a = 0; a < nameBuffer.length; ++a ) {
			nameBuffer[a] = ' ';
		}

		while ( !finish ) {
			idleTime = System.currentTimeMillis();

			// The letter under the cursor is written into the current position every frame, so the
			// displayed name always includes it.
			nameBuffer[nameIndex] = nameAlphabet[alphaPosition];
			nameText = String.valueOf( nameBuffer );
			screenState = 12;
			super.repaint();
			super.serviceRepaints();

			key = getLastKey();
			// previous letter
			if ( ( key == 2 ) || ( key == 1 ) || ( key == 52 ) || ( key == 50 ) ) {
				// Left, up, KEY_NUM4 and KEY_NUM2 move back in the alphabet and stop at its first
				// entry; the mirrored keys move forward and stop at its last.
				if ( alphaPosition - 1 >= 0 ) {
					--alphaPosition;
					playSoundId( diamondSound );
				}
				clearKeyState();
			} else if ( ( key == 5 ) || ( key == 6 ) || ( key == 54 ) || ( key == 56 ) ) {
				if ( alphaPosition + 1 < nameAlphabet.length ) {
					++alphaPosition;
					playSoundId( diamondSound );
				}
				clearKeyState();
			}

			// accept letter
			else if ( ( key == 8 ) || ( key == 51 ) ) {
				// The first alphabet entry stands for a blank and is stored as a space.
				if ( ( nameBuffer[nameIndex] == nameAlphabet[0] ) ) {
					nameBuffer[nameIndex] = ' ';
				}

				playSoundId( teleportSound );
				++nameIndex;
				// nameText has the buffer's 8 characters, so the eighth accepted letter ends the
				// entry.
				if ( nameIndex >= nameText.length() ) {
					finish = true;
				} else {
					alphaPosition = 0;
					nameBuffer[nameIndex] = nameAlphabet[0];
					Eq.sleep( 100L );
				}
				clearKeyState();
			}

			updateSound();
			frameSleep = 142L - ( System.currentTimeMillis() - idleTime );
			if ( frameSleep > 0 ) {
				Eq.sleep( frameSleep );
			}
		}

		// The name is copied into a new array, so later edits of nameBuffer leave the table entry
		// alone. The entries from index on move one place down, and the last one drops out.
		char[] storedName = new char[nameBuffer.length];
		System.arraycopy( nameBuffer, 0, storedName, 0, nameBuffer.length );
		System.arraycopy( scoreTable, index, scoreTable, index + 1, scoreTable.length - index - 1 );
		System.arraycopy( nameTable, index, nameTable, index + 1, nameTable.length - index - 1 );
		nameTable[index] = storedName;
		scoreTable[index] = newScore;
	}

	//***********************************************************

	// draw frame around the given rectangle
	private final void drawFrame( final int left, final int top, final int width, final int height ) {
		// width and height are counted in cells, border included. Corners come from tileImages 19
		// to 22, vertical edges from 17 and horizontal edges from 18, each one cell in size.
		final int l = left;
		final int t = top;
		final int r = left + ( width - 1 ) * cellWidth;
		final int b = top + ( height - 1 ) * cellHeight;

		drawImage( tileImages[19], l, t );
		drawImage( tileImages[20], l, b );
		drawImage( tileImages[21], r, t );
		drawImage( tileImages[22], r, b );

		int dsy = top + cellHeight;
		for ( int a = 0; a < height - 2; ++a ) {
			drawImage( tileImages[17], l, dsy );
			drawImage( tileImages[17], r, dsy );
			dsy += cellHeight;
		}

		int dsx = left + cellWidth;
		for ( int a = 0; a < width - 2; ++a ) {
			drawImage( tileImages[18], dsx, t );
			drawImage( tileImages[18], dsx, b );
			dsx += cellWidth;
		}
	}

	//***********************************************************

	// generic menu interface
	private final int selectOption( final String[] menuItems, final boolean[] menuEnabled ) {
		// Blocking menu drawn over the game scene. Up (1 or 50) and down (6, or 56 for KEY_NUM8)
		// move to the previous or next enabled item with wrap-around. Fire (8 or 51) returns the
		// index only when that item is enabled.
		boolean finish = false;
		int a;
		int selectedIndex = 0;
		int key;

		// initial position is the first enabled item
		while ( ( selectedIndex < menuItems.length ) && !menuEnabled[selectedIndex] ) {
			++selectedIndex;
		}

		// store some values and cleanup buffers
		this.menuLabels = menuItems;
		this.menuEnabled = menuEnabled;

		resetInput();

		// main loop
		while ( !finish ) {
			frameStartTime = System.currentTimeMillis();

			key = getLastKey();
			if ( ( key == 1 ) || ( key == 50 ) ) {
				// counter for termination
				a = 0;
				// find previous valid position
				do {
					// The step counter a ends the search after one full lap, so a menu whose items
					// are all disabled cannot loop forever.
					if ( selectedIndex == 0 ) {
						selectedIndex = menuItems.length - 1;
					} else {
						--selectedIndex;
					}
					++a;
				}
				while ( ( a < menuItems.length ) && !menuEnabled[selectedIndex] );
				clearKeyState();

				playSoundId( diamondSound );
			}
			else if ( ( key == 6 ) || ( key == 56 ) ) {
				// counter for termination
				a = 0;
				// find next valid position
				do {
					if ( selectedIndex == menuItems.length - 1 ) {
						selectedIndex = 0;
					} else {
						++selectedIndex;
					}
					++a;
				}
				while ( ( a < menuItems.length ) && !menuEnabled[selectedIndex] );
				playSoundId( diamondSound );
				clearKeyState();
			}
			else if ( ( key == 8 ) || ( key == 51 ) ) {
				// only enabled elements can be chosen
				if ( menuEnabled[selectedIndex] ) {
					playSoundId( rockSound );
					finish = true;
				}
				clearKeyState();
			}

			// for drawing purposes
			menuSelection = selectedIndex;
			// drawMenu reads menuSelection, menuLabels and menuEnabled when paint handles state
			// 16.
			screenState = 16;
			super.repaint();
			super.serviceRepaints();

			// system
			updateSound();
			frameSleep = 142L - ( System.currentTimeMillis() - frameStartTime );
			if ( frameSleep > 0 ) {
				Eq.sleep( frameSleep );
			}
		}
		return selectedIndex;
	}

}
