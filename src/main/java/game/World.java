/*
 * Runs a tile-based puzzle game on a MIDP canvas. run() is the game thread: it sizes the view,
 * loads the packed images and sounds, then loops through the title menu, level select, level intro
 * and the in-level frame loop, each paced at about 142 ms per frame. Every loop sets screenState
 * (and redrawAll when a screen is new) and then calls repaint plus serviceRepaints; paint draws
 * the matching screen once and resets screenState to 0. Key callbacks only record held directions
 * and lastKey, which the loops poll. Map, object and score state is static, so sprite code reaches
 * it through the static accessors.
 */
package game;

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
 * Runnable, so the game loops run on their own thread while the system delivers key and paint
 * callbacks; both sides read and write the static held-key flags and lastKey without locking.
 */
final class World extends Canvas
  implements Runnable
{
  /**
   * Held-direction flags are set by keyPressed and cleared by keyReleased or resetKeys. Pressing a
   * new direction clears the other three and menuHeld, so at most one direction is held at a time.
   */
  private static boolean leftHeld = false;
  private static boolean rightHeld = false;
  private static boolean upHeld = false;
  private static boolean downHeld = false;
  /**
   * Set by the fire game action or by keys 3, 5, 7, 9 and 0. During play it makes the player call
   * hitAt instead of collisionAt; while browsing the map it ends the browse.
   */
  private static boolean fireHeld = false;
  /**
   * Set only by key 1; playLevel checks it once per frame to open the pause menu.
   */
  static boolean menuHeld = false;
  /**
   * Last key seen, or -666 for none. Number keys are stored as their raw codes 48 to 57 and other
   * keys as their getGameAction value (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8); keyRepeated stores
   * the raw code. Menu loops consume a key by setting this back to -666.
   */
  private static int lastKey = -666;
  /**
   * titleMenu rebuilds the middle entry as SOUND ON or SOUND OFF before each menu pass.
   */
  private static String[] soundMenuItems = { "START ", "", "QUIT" };
  /**
   * chooseMenuItem pairs pauseMenuItems with pauseMenuEnabled index for index: 0 Back, 1 Map, 2
   * Save, 3 Quit, 4 Abort. playLevel's switch relies on this order.
   */
  private static final String[] titleMenuItems = { "START", "QUIT" }, newOrLoadItems = { "Run begin", "Load" }, pauseMenuItems = { "Back", "Map", "Save", "Quit", "Abort" };
  /**
   * drawWinScreen draws these four lines in winRed/winGreen/winBlue colors 0 to 3; color 4 is used
   * for the score line below them.
   */
  private static final String[] winTextLines = { "CONGRATULATIONS", "YOU HAVE 28", "DEADLY LEVELS", "AND SCORE:" };
  /**
   * Device details are filled by run and shown on screen state 2. Entries left null are skipped
   * but still take a line of height.
   */
  private static String[] infoLines = new String[8];
  /**
   * Items drawn by paint state 4; selectMenuItem assigns it on every frame.
   */
  private static String[] menuItems;
  private static String levelLabel, livesLabel, scoreLabel;
  /**
   * Highlighted entry of the pop-up menu drawn by drawMenuScreen, copied from chooseMenuItem's
   * selection on each frame.
   */
  private int menuIndex;
  private String[] menuLabels;
  private boolean[] menuEnabled;
  /**
   * Both choices of the new-or-load prompt are always enabled.
   */
  private boolean[] newOrLoadEnabled = { true, true };
  /**
   * Selects what paint draws: 2 info, 3 loading bar, 4 title menu, 6 hi-scores, 7 level select, 8
   * level intro, 9 game over, 10 play, 11 win, 12 name entry, 14 map browse, 15 black, 16 pause
   * menu. paint resets it to 0 after every pass, so each loop must set it again before calling
   * repaint.
   */
  private int screenState;
  /**
   * Read once in run; when false, all drawing goes to offscreenImage, which is copied to the
   * screen at the end of paint.
   */
  private boolean doubleBuffered;
  /**
   * Created in run only when the device does not double buffer.
   */
  private Image offscreenImage;
  /**
   * graphics is the target used by every draw helper, and paint points it at either the screen or
   * offscreenGraphics. The helpers check it for null because it stays null until the first paint.
   */
  private Graphics graphics, offscreenGraphics;
  /**
   * Stays false until run has measured the screen, so paint calls before that draw nothing. paint
   * clears it while drawing and sets it again at the end.
   */
  private boolean needsRepaint;
  private static int screenWidth = 0, screenHeight = 0;
  /**
   * offsetX/offsetY center the 16-pixel tile view on screen. boardX/boardY place the framed
   * 8-pixel map overview. browseCol/browseRow hold the top-left map cell shown in that overview
   * while browsing.
   */
  private int offsetX, offsetY, boardX, boardY, browseCol, browseRow;
  /**
   * Play tiles are 16 px; HUD icons, menu frames and the overview use 8 px cells.
   * viewCols/viewRows count visible play tiles, and run reduces viewRows by one to leave two 8 px
   * HUD rows. boardCols/boardRows count overview cells.
   */
  private int tileWidth = 16, tileHeight = 16, cellWidth = 8, cellHeight = 8, viewCols = 0, boardRows = 0, boardCols = 0, viewRows = 0, viewWidth = 0, viewHeight = 0;
  /**
   * Map size in cells. The constructor sizes mapData and packedMap from these values, so they must
   * not change afterwards.
   */
  public static int MAP_W = 30, MAP_H = 20;
  private static SoundPlayer soundManager = null;
  /**
   * One short per cell, in row-major order. If bit 15 is set, the low 15 bits index mapObjects.
   * Otherwise bit 14 marks a wall and the low 14 bits are a 1-based tileImages index, with 0 drawn
   * as blankTile.
   */
  private static short[] mapData = null;
  /**
   * Level objects. Index 0 holds the player Slider after loadLevel or a restore. Removed objects
   * become null so the indices of the others stay valid.
   */
  private static Sprite[] mapObjects = null;
  /**
   * objectCount is the part of mapObjects in use. gravity comes from the level and is the row
   * offset objects fall by, -1 while flipped; it selects the HUD icon. specialCount counts Blinker2
   * objects. currentLevel is 1-based.
   */
  private static int objectCount = 0, rockFrameOffset = 0, gravity = -1, specialCount = 0, lives = 0, collectedCount = 0, currentLevel = 0;
  /**
   * Map browses left in this level; playLevel resets it to 3 and each Map choice lowers it by one.
   */
  private static byte mapUses = 3;
  /**
   * levelCap is the last level. maxLevel is the highest unlocked level and is stored with the
   * hi-scores. scrollDelta is the change in time-bar length for this frame, in pixels.
   */
  private static int levelCap = 28, maxLevel = 1, scrollDelta = 1;
  /**
   * diamondCount counts the Spinner objects placed by loadLevel and is shown as the second number
   * of the collected HUD.
   */
  private static int diamondCount = 0, diamondsNeeded = 0, score = 0;
  /**
   * timeLeft is in milliseconds, capped at 240000. lastGcTime and nowTime pace the 30-second
   * System.gc calls in playLevel.
   */
  private static long timeLeft = 0L, lastGcTime = 0L, nowTime = 0L;
  private long frameStart, sleepMs;
  /**
   * Countdown set to 100 by setFlipTimer and lowered once per play frame; when it reaches 0, the
   * HUD pass sets gravity to 1.
   */
  private static int flipFrames = 0;
  /**
   * Outcome of playLevel: 0 while playing, 1 level done, -1 life lost, -2 aborted. setGameStatus
   * sets it from outside, and the Abort menu item sets it here.
   */
  public static byte gameStatus = 0;
  /**
   * Return value of the most recent sound wrapper call.
   */
  private static int lastResult = 0;
  /**
   * Handles returned by loadSoundPair, cast to byte. They are handed to sprites through setSoundId
   * and passed to playSound.
   */
  private byte deathSoundId, teleportSoundId, diamondSoundId, rockSoundId, bubbleSoundId, gravitySoundId, jellySoundId;
  private byte exitSoundId, deathRockSoundId, elixirSoundId, music1Id, music2Id;
  /**
   * Requests a full redraw. Screens draw their static parts only while this is true and then clear
   * it, so any change of screen must set it first.
   */
  public static boolean redrawAll = false;
  /**
   * HUD anchor points in pixels, all computed in run from the view size.
   */
  private int gravityX, gravityY, livesX, livesY, diamondsX, diamondsY;
  /**
   * barProgress is the drawn length of the time bar in pixels, and barMax is its full length.
   */
  private int scoreX, scoreY, barX, barY, barProgress, barMax;
  /**
   * Sound preference; it is saved as a one-byte record and loadHiScores resets it to false before
   * reading.
   */
  private boolean soundOn = false;
  /**
   * Lets titleMenu skip reloading clips when sound is switched back on; it is cleared when sound
   * is switched off.
   */
  private boolean soundsLoaded = false;
  /**
   * Set to tileImages[88] by loadImages and drawn for map cells whose tile id is 0.
   */
  private static Image blankTile = null;
  public static Image[] tileImages = null;
  private static Image[] spriteImages = null;
  private static Image logoImage = null;
  private static final Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  /**
   * Four names of eight characters each, matching the eight name bytes in each saved score record.
   */
  private char[][] hiScoreNames;
  /**
   * Characters offered during name entry. Index 0, '_', marks a position not yet chosen and
   * becomes a space when confirmed.
   */
  private final char[] nameAlphabet;
  private char[] nameBuffer;
  private String nameString;
  /**
   * Scores in descending order, index-matched with hiScoreNames; enterName's slot search depends
   * on that order.
   */
  private int[] hiScores;
  /**
   * Used as the enable flags for pauseMenuItems, one per entry.
   */
  private static boolean[] pauseMenuEnabled = { true, true, true, true, true };
  private static Random random;
  /**
   * colorIndex persists across frames, so the hi-score row colors rotate over time.
   */
  private int progressValue, progressMax, menuSelection, colorIndex;
  private final int[] colorRed, colorGreen, colorBlue;
  private final int[] winRed, winGreen, winBlue;
  /**
   * Bubble animation: each step draws spriteImages[animFrames[f]] shifted up and left by
   * animOffsets[f] pixels, over eight steps per cycle.
   */
  private final byte[] animFrames, animOffsets;
  /**
   * Ten bubbles, shared by the hi-score and win screens.
   */
  private final short[] bubbleX, bubbleY;
  private final byte[] bubbleFrame;
  /**
   * Zero-padded hi-score texts, rebuilt by showHighScoresTitle before each display.
   */
  private final String[] scoreStrings;
  // 8x8 bitmap font, one byte per row, starting at character 32
  private static final byte[] fontBitmap = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 108, 108, 36, 72, 0, 0, 0,
    0, 40, 124, 40, 124, 40, 0, 0, 0, 124, 112, 124, 28, 124, 0, 0, 0, -58, -50, 60, 120, -26, -58, 0, 0, 112,
    -40, -16, 122, -36, -10, 0, 0, 24, 24, 8, 16, 0, 0, 0, 0, 60, 112, 112, 112, 112, 60, 0, 0, 120, 28, 28, 28,
    28, 120, 0, 0, 16, 16, -2, 56, 108, 68, 0, 0, 56, 56, -2, 56, 56, 0, 0, 0, 0, 0, 0, 24, 24, 8, 16, 0, 0, 0,
    -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 24, 24, 0, 0, 6, 12, 24, 48, 96, -64, 0, 0, 124, -18, -18, -18, -18, 124, 0,
    0, 56, -8, 56, 56, 56, -2, 0, 0, 124, -34, -34, 60, 120, -2, 0, 0, 124, -34, 60, 30, -34, 124, 0, 0, -20,
    -20, -2, 28, 28, 28, 0, 0, -4, -32, -4, 30, 30, -4, 0, 0, 124, -32, -4, -18, -18, 124, 0, 0, -2, 14, 28, 56,
    56, 56, 0, 0, 124, -18, 124, -18, -18, 124, 0, 0, 124, -18, -18, 126, 14, 124, 0, 0, 24, 24, 0, 0, 24, 24,
    0, 0, 24, 24, 0, 24, 24, 8, 16, 0, 28, 56, 112, 56, 28, 0, 0, 0, 0, -2, 0, -2, 0, 0, 0, 0, 112, 56, 28, 56,
    112, 0, 0, 0, 124, -18, 14, 28, 0, 48, 0, 0, -18, -92, -28, -92, -92, 0, 0, 0, 124, -18, -18, -2, -18, -18,
    0, 0, -4, -34, -4, -34, -34, -4, 0, 0, 124, -10, -16, -16, -10, 124, 0, 0, -4, -18, -18, -18, -18, -4, 0, 0,
    126, -16, -2, -16, -2, 126, 0, 0, 126, -16, -2, -16, -16, -16, 0, 0, 124, -18, -32, -18, -26, 126, 0, 0,
    -18, -18, -2, -18, -18, -18, 0, 0, -2, 56, 56, 56, 56, -2, 0, 0, -2, 28, 28, -36, -36, 120, 0, 0, -18, -18,
    -4, -18, -18, -18, 0, 0, -32, -32, -32, -32, -32, -2, 0, 0, 108, -2, -2, -2, -42, -42, 0, 0, 124, -18, -18,
    -18, -18, -18, 0, 0, 124, -18, -18, -18, -18, 124, 0, 0, -4, -18, -18, -4, -32, -32, 0, 0, 124, -18, -18,
    -18, -18, 127, 0, 0, -4, -18, -18, -4, -18, -18, 0, 0, 126, -16, -4, 126, 30, -4, 0, 0, -2, 56, 56, 56, 56,
    56, 0, 0, -18, -18, -18, -18, -18, 124, 0, 0, -18, -18, -18, -18, 108, 56, 0, 0, -42, -42, -2, -2, -2, 108,
    0, 0, -18, -18, 124, -18, -18, -18, 0, 0, -18, -18, -18, 124, 56, 56, 0, 0, -2, 30, 60, 120, -16, -2, 0, 0,
    124, 112, 112, 112, 112, 124, 0, 0, -64, 96, 48, 24, 12, 6, 0, 0, 124, 28, 28, 28, 28, 124, 0, 0, 16, 56,
    84, 16, 16, 16, 0, 0, 0, 0, 0, 0, 0, -2, 0, 0, 60, 118, 112, -8, 112, 126, 0, 56, 124, -70, -58, 84, 84, 40,
    16, 0, 108, -2, -2, -2, 124, 56, 16, 16, 56, 108, 16, 56, 124, 16, 16, 16, 16, 124, 56, 16, 108, 56, 16, 0,
    60, 108, 108, 60, 12, 108, 56, 0, 126, -16, -2, -16, -16, -16, 0, 0, 124, -18, -32, -18, -26, 126, 0, 0,
    -18, -18, -2, -18, -18, -18, 0, 0, -2, 56, 56, 56, 56, -2, 0, 0, -2, 28, 28, -36, -36, 120, 0, 0, -18, -18,
    -4, -18, -18, -18, 0, 0, -32, -32, -32, -32, -32, -2, 0, 0, 108, -2, -2, -2, -42, -42, 0, 0, 124, -18, -18,
    -18, -18, -18, 0, 0, 124, -18, -18, -18, -18, 124, 0, 0, -4, -18, -18, -4, -32, -32, 0, 0, 124, -18, -18,
    -18, -18, 127, 0, 0, -4, -18, -18, -4, -18, -18, 0, 0, 126, -16, -4, 126, 30, -4, 0, 0, -2, 56, 56, 56, 56,
    56, 0, 0, -18, -18, -18, -18, -18, 124, 0, 0, -18, -18, -18, -18, 108, 56, 0, 0, -42, -42, -2, -2, -2, 108,
    0, 0, -18, -18, 124, -18, -18, -18, 0, 0, -18, -18, -18, 124, 56, 56, 0, 0, -2, 30, 60, 120, -16, -2, 0, 0,
    124, 32, 112, 112, 32, 124, 0, 0, 56, 56, 56, 56, 56, 56, 0, 0, 124, 8, 28, 28, 8, 124, 0, 0, -66, -6, 0, 0,
    0, 0, 0, 0, 124, -58, -98, -98, -58, 124 };
  /**
   * Two bits per cell and four cells per byte, with the first cell in the top two bits: 0 empty, 1
   * any non-wall tile, 2 wall. Object cells are stored as 0.
   */
  private static byte[] packedMap = null;
  /**
   * Tile ids that restore packedMap values 1 and 2; snapshotLevel picks them from the first such
   * cells it finds.
   */
  private static short wallTile = 0, emptyTile = 0;
  /**
   * Copy of the live objects made by snapshotLevel.
   */
  private static Sprite[] savedObjects = null;
  /**
   * Counters captured by snapshotLevel and written back by the load branch of playLevel.
   */
  private static int savedObjectCount = 0, savedCollected = 0, savedDiamondsNeeded = 0, savedGravity = 0;
  private static long savedTime = 0L;
  /**
   * savedLevel is -1 when there is no snapshot; the load prompt appears only when it equals
   * currentLevel.
   */
  private static int savedLevel = -1, savedFlipFrames = 0, savedScore = 0;
  /**
   * Scratch drawing coordinates shared by the paint cases.
   */
  private static int textY = 0, textX = 0;
  /**
   * Fixed closing bytes appended to every rebuilt PNG after its image data chunk.
   */
  private byte[] pngTail;
  /**
   * The standard 8-byte PNG signature, copied to the start of the rebuild buffer.
   */
  private byte[] pngHeader;
  /**
   * CRC-32 lookup table, filled on the first computeCrc call.
   */
  private long[] crcTable;
  private boolean crcReady;
  /**
   * Sets defaults only; screen geometry, images and sounds are set up later in run.
   */
  public World()
  {
    super();
    screenState = 0;
    offscreenImage = null;
    graphics = null;
    offscreenGraphics = null;
    needsRepaint = false;
    offsetX = 0;
    offsetY = 0;
    boardX = 0;
    boardY = 0;
    browseCol = 0;
    browseRow = 0;
    tileWidth = 16;
    tileHeight = 16;
    cellWidth = 8;
    cellHeight = 8;
    viewCols = 0;
    boardRows = 0;
    boardCols = 0;
    viewRows = 0;
    viewWidth = 0;
    viewHeight = 0;
    gravityX = 0;
    gravityY = 0;
    livesX = 0;
    livesY = 0;
    diamondsX = 0;
    diamondsY = 0;
    scoreX = 0;
    scoreY = 0;
    barX = 0;
    barY = 0;
    barProgress = 0;
    barMax = 0;
    soundOn = false;
    soundsLoaded = false;
    // Default table used until loadHiScores replaces it from the record store.
    hiScoreNames = 
    new char[][] {
      new char[] { 'N', 'O', 'N', 'A', 'M', 'E', ' ', ' ' },
      new char[] { 'N', 'O', 'N', 'A', 'M', 'E', ' ', ' ' },
      new char[] { 'N', 'O', 'N', 'A', 'M', 'E', ' ', ' ' },
      new char[] { 'N', 'O', 'N', 'A', 'M', 'E', ' ', ' ' } }
    ;
    nameAlphabet = 
    new char[] {
      '_', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
      'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', ':', ',',
      '?', '!' }
    ;
    nameBuffer = new char[] {
      ' ',
      ' ',
      ' ',
      ' ',
      ' ',
      ' ',
      ' ',
      ' ' };
    // Default scores, kept in descending order.
    hiScores = new int[] {
      400,
      300,
      200,
      100 };
    progressValue = 0;
    progressMax = 0;
    menuSelection = 0;
    // The row color cycle starts at the second color.
    colorIndex = 1;
    colorRed = new int[] { 255, 255, 200, 0, 0 };
    colorGreen = new int[] { 0, 0, 255, 100, 255 };
    colorBlue = new int[] { 0, 255, 0, 255, 30 };
    winRed = new int[] { 255, 0, 0, 255, 0, 255 };
    winGreen = new int[] { 0, 255, 0, 255, 255, 255 };
    winBlue = new int[] { 0, 0, 255, 255, 255, 0 };
    // Sprite indices 24 to 28, going up and back down, with one jump to 28 at the end.
    animFrames = new byte[] { 24, 25, 26, 27, 26, 25, 24, 28 };
    animOffsets = new byte[] { -2, -4, -6, -8, -6, -4, -2, -8 };
    bubbleX = new short[10];
    bubbleY = new short[10];
    bubbleFrame = new byte[10];
    // One display string per hi-score entry.
    scoreStrings = new String[hiScores.length];
    pngTail = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 }
    ;
    pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }
    ;
    crcTable = new long[256];
    crcReady = false;
    // 30 by 20 gives 600 cells; packedMap needs a quarter of that, 150 bytes, at two bits per
    // cell.
    int mapSize = MAP_W * MAP_H;
    // The static soundManager is replaced on every construction.
    soundManager = new SoundPlayer();
    mapData = new short[mapSize];
    packedMap = new byte[mapSize >> 2];
    // Random is seeded from the clock, so bubble positions differ from run to run.
    random = new Random(System.currentTimeMillis());
  }
  
  /**
   * Forces the next paint to redraw static parts, because the screen content may have been lost
   * while the canvas was hidden.
   */
  protected final void showNotify()
  {
    redrawAll = true;
  }
  
  /**
   * Draws one screen selected by screenState; the Graphics parameter shadows the field of the same
   * name.
   */
  protected final void paint(Graphics graphics)
  {
    // paint does nothing until run has set needsRepaint, which it does after measuring the screen.
    if (needsRepaint) 
    {
      needsRepaint = false;
      // Without double buffering, drawing goes into the offscreen image and is copied to the
      // screen at the end.
      if (doubleBuffered)
        this.graphics = graphics;
      else
        this.graphics = offscreenGraphics;
      switch (screenState) 
      {
        // Game over is a block nine font lines high, centered in the view, with its five texts two
        // lines apart.
        case 9:
          if (redrawAll) 
          {
            setRgb(0, 0, 0);
            clearScreen();
            setRgb(255, 255, 255);
            textY = (viewHeight - 9 * smallFont.getHeight()) / 2 + offsetY;
            textX = offsetX + (viewWidth - smallFont.stringWidth("GAME OVER")) / 2;
            //Game over
            setRgb(255, 255, 0);
            setFontUsed(smallFont);
            drawText("GAME OVER", textX, textY);
            textY += 2 * smallFont.getHeight();
            textX = offsetX + (viewWidth - smallFont.stringWidth("YOU SCORED:")) / 2;
            setRgb(0, 128, 255);
            drawText("YOU SCORED:", textX, textY);
            textY += 2 * smallFont.getHeight();
            textX = offsetX + (viewWidth - smallFont.stringWidth(scoreLabel)) / 2;
            setRgb(255, 255, 255);
            drawText(scoreLabel, textX, textY);
            textY += 2 * smallFont.getHeight();
            textX = offsetX + (viewWidth - smallFont.stringWidth("AND REACHED")) / 2;
            setRgb(0, 255, 0);
            drawText("AND REACHED", textX, textY);
            textY += 2 * smallFont.getHeight();
            setRgb(0, 128, 255);
            // The label and the number are measured together so the pair is centered as one
            // string.
            textX = offsetX + (viewWidth - (smallFont.stringWidth("LEVEL:") + smallFont.stringWidth(levelLabel))) / 2;
            drawText("LEVEL:", textX, textY);
            setRgb(255, 255, 255);
            drawText(levelLabel, textX + smallFont.stringWidth("LEVEL:"), textY);
            redrawAll = false;
          }
          break;
        default:
          break;
        // Level intro: level, lives and score lines placed 0, 2 and 4 font lines into a centered
        // block six lines high.
        case 8:
          if (redrawAll) 
          {
            setRgb(0, 0, 0);
            clearScreen();
            setRgb(255, 255, 255);
            textY = (viewHeight - 6 * smallFont.getHeight()) / 2;
            setFontUsed(smallFont);

            //level label
            drawText(levelLabel, offsetX + (viewWidth - smallFont.stringWidth(levelLabel)) / 2, offsetY + textY);
            //Lives
            setRgb(255, 0, 0);
            drawText(livesLabel, offsetX + (viewWidth - smallFont.stringWidth(livesLabel)) / 2, offsetY + (smallFont.getHeight() << 1) + textY);
            //Score label
            setRgb(0, 255, 0);
            drawText(scoreLabel, offsetX + (viewWidth - smallFont.stringWidth(scoreLabel)) / 2, offsetY + (smallFont.getHeight() << 2) + textY); 
            redrawAll = false;
          }
          break;
        // The info screen lists infoLines from the top-left corner, one font line each.
        case 2:
          {
            if (redrawAll) 
            {
              setRgb(0, 0, 0);
              clearScreen();
              setRgb(255, 255, 255);
              textY = 0;
              setFontUsed(smallFont);
              for (int line = 0; line < infoLines.length; ++line) {
                if (infoLines[line] != null) {
                  setFontUsed(smallFont);
                  drawText(infoLines[line], 0, textY);
                }
                textY += smallFont.getHeight();
              }
              redrawAll = false;
            }
            break;
          }
        // The loading screen redraws the bar on every call; the texts are drawn only when
        // redrawAll is set.
        case 3:
          {
            textY = offsetY + (viewHeight - smallFont.getHeight() - 10 >> 1);
            textX = offsetX + ((viewWidth - smallFont.stringWidth("loading")) >> 1);
            if (redrawAll) 
            {
              setRgb(0, 0, 0);
              clearScreen();
              setRgb(255, 255, 255);
              setFontUsed(smallFont);
              drawText("loading", textX, textY);
            }
            setRgb(255, 255, 255);
            textY += smallFont.getHeight();
            // The bar area is 60 px wide, drawn inside a 62 by 12 outline.
            textX = offsetX + (viewWidth - 60 >> 1);
            if (this.graphics != null)
              this.graphics.drawRect(textX - 1, textY - 1, 61, 11);
            // progressMax is always 135 here, as set by showProgress. For example, progressValue
            // 67 gives 60 * 67 / 135 = 29 px; multiplying first keeps the integer result from
            // dropping to zero.
            int barWidth = 60 * progressValue / progressMax;
            setRgb(255, 0, 0);
            fillRectAt(textX, textY, barWidth, 10);
            textY = offsetY + (viewHeight - smallFont.getHeight());
            textX = offsetX + (viewWidth - smallFont.stringWidth("www.studio.example") >> 1);
            if (redrawAll) 
            {
              setRgb(255, 255, 255);
              setFontUsed(smallFont);
              drawText("www.studio.example", textX, textY);
              redrawAll = false;
            }
            break;
          }
        // The title screen gets a gray gradient, logo and footer once, then redraws the menu on
        // every frame with the selected item white and the others gray.
        case 4:
          {
            int itemCount = menuItems.length;
            if (redrawAll) 
            {
              setRgb(0, 0, 0);
              clearScreen();
              int top = offsetY + logoImage.getHeight();
              // Gray is kept in 16.16 fixed point, starting at 128 (8388608 is 128 << 16) on the
              // bottom line and dropping by shadeStep every second line. With screenHeight 208 and
              // top 60 there are 74 lines, so shadeStep is 113359, about 1.7 gray levels. The
              // subtraction must be at least 2, or the division by zero throws.
              int shade = 8388608, shadeStep = 8388608 / (screenHeight - top >> 1);
              for (int lineY = screenHeight - 1; lineY >= top; lineY -= 2) {
                int gray = shade >> 16;
                setRgb(gray, gray, gray);
                if (this.graphics != null)
                  this.graphics.drawLine(0, lineY, screenWidth, lineY);
                shade -= shadeStep;
              }
              drawImageAt(logoImage, offsetX + ((viewWidth - logoImage.getWidth()) >> 1), offsetY);
              setFontUsed(smallFont);
              drawOutlinedText("©2005 John Smith", offsetX + ((viewWidth - smallFont.stringWidth("©2005 John Smith")) >> 1), offsetY + viewHeight - smallFont.getHeight(), 255, 255, 255);
              redrawAll = false;
            }
            //Print menu start, quit
            setFontUsed(bigFont);
            //Start position for menu
            int itemY = (viewHeight - itemCount * bigFont.getHeight()) / 2;
            // Items are stacked one large-font line apart, starting where the whole list is
            // centered vertically.
            for (int item = 0; item < itemCount; item++) 
            {
              setFontUsed(bigFont);
              //Get widht of String to set x position
              int itemX = (viewWidth - bigFont.stringWidth(menuItems[item])) / 2;
              //If Item in array has been choosen
              if (item == menuSelection) 
              {
              drawOutlinedText( menuItems[item], offsetX + itemX, offsetY + itemY, 255, 255, 255);
              } 
              else
              {
                drawOutlinedText(menuItems[item], offsetX + itemX, offsetY + itemY, 100, 100, 100);
              }
              itemY += bigFont.getHeight();
            }
            break;
          }
          //Draw hi scores
        case 6:
          {
            if (redrawAll) 
            {
              setRgb(0, 0, 0);
              clearScreen();
            }
            // The title and four rows, six small-font lines in all, are centered vertically.
            textY = viewHeight - (hiScoreNames.length + 2) * smallFont.getHeight() >> 1;
            textX = 0;

            //Place bubbles
            for (int bubble = 0; bubble < 10; ++bubble) 
            {
              // The bubble sprite comes from the animation step, shifted by its offset and placed
              // 15 px below the logo.
              drawImageAt(spriteImages[animFrames[bubbleFrame[bubble]]], offsetX + bubbleX[bubble] + animOffsets[bubbleFrame[bubble]], offsetY + logoImage.getHeight() + bubbleY[bubble] + animOffsets[bubbleFrame[bubble]] + 15);
              
              //Calculate new position
              bubbleFrame[bubble] = (byte) (bubbleFrame[bubble] + 1);
              // After the eighth step a bubble restarts at a new random spot below the logo.
              if (bubbleFrame[bubble] >= animFrames.length) 
              {
                bubbleFrame[bubble] = 0;
                //Set new position
                bubbleX[bubble] = (short) (Math.abs(random.nextInt()) % viewWidth);
                bubbleY[bubble] = (short) (Math.abs(random.nextInt()) % (viewHeight - logoImage.getHeight()));
              }
            }
            //Print HI-SCORES
            textX = viewWidth - smallFont.stringWidth("HI-SCORES") >> 1;
            if (redrawAll) 
            {
              drawImageAt(logoImage, offsetX + ((viewWidth - logoImage.getWidth()) >> 1), offsetY);
              setRgb(255, 255, 255);
              setFontUsed(smallFont);
              drawOutlinedText("HI-SCORES", offsetX + textX, offsetY + textY, 255, 255, 255);
              redrawAll = false;
            }
            //Hi scores list name + score
            for (int entry = 0; entry < hiScoreNames.length; ++entry) 
            {
              setFontUsed(smallFont);
              setRgb(colorRed[colorIndex], colorGreen[colorIndex], colorBlue[colorIndex]);
              drawText(String.valueOf(hiScoreNames[entry]), offsetX + 4, offsetY + textY + (entry + 2) * smallFont.getHeight());
              drawText(scoreStrings[entry], offsetX + viewWidth - smallFont.stringWidth(scoreStrings[entry]) - 4, offsetY + textY + (entry + 2) * smallFont.getHeight());
              ++colorIndex;
              if (colorIndex >= colorRed.length)
                colorIndex = 0;
            }
            //Copyright on bottom
            setFontUsed(smallFont);
            drawOutlinedText("©2005 John Smith", offsetX + ((viewWidth - smallFont.stringWidth("©2005 John Smith")) >> 1), offsetY + viewHeight - smallFont.getHeight(), 255, 255, 255);
            break;
          }
        //Select level when starting
        case 7:
          {
            // Level select: the screen is cleared and fully redrawn on every frame, and the
            // two-digit level comes from currentLevel.
            textX = 0;
            textY = 0;
            setRgb(0, 0, 0);
            clearScreen();
            setRgb(255, 0, 0);
            setFontUsed(smallFont);
            textY = offsetY + smallFont.getHeight();
            //Choose level print
            drawText("CHOOSE LEVEL:", offsetX + ((viewWidth - smallFont.stringWidth("CHOOSE LEVEL:")) >> 1), textY);
            textY += smallFont.getHeight();
            //left right menu
            setRgb(255, 255, 255);
            drawText("(use left/right key)", offsetX + ((viewWidth - smallFont.stringWidth("(use left/right key)")) >> 1), textY);
            textY = viewHeight - smallFont.getHeight() >> 1;
            textX = viewWidth - (smallFont.stringWidth("LEVEL:") + smallFont.stringWidth("00")) >> 1;
            //Level print
            setRgb(0, 255, 0);
            setFontUsed(smallFont);
            drawText("LEVEL:", offsetX + textX, offsetY + textY);
            setRgb(255, 255, 255);
            //Level print
            levelLabel = currentLevel < 10 ? "0" : "";
            levelLabel = new StringBuffer().append(levelLabel).append(currentLevel).toString();
            setFontUsed(smallFont);
            drawText(levelLabel, textX + smallFont.stringWidth("LEVEL:"), offsetY + textY);
            break;
          }
          
        //Map overview
        case 14:
          {
            // Map browse: the frame is drawn once, and the 8-pixel cells inside it are redrawn
            // every frame from browseCol/browseRow.
            if (redrawAll) 
            {
              setRgb(0, 0, 0);
              clearScreen();
              drawFrame(boardX, boardY, boardCols + 2, boardRows + 2);
              redrawAll = false;
            }
            drawFrameTiles(browseCol, browseRow);
            break;
          }
        case 15:
          {
            setRgb(0, 0, 0);
            clearScreen();
            break;
          }
        // Pause menu: the game screen with the framed menu drawn on top.
        case 16:
          drawMenuScreen();
          break;
        case 11:
          drawWinScreen();
          break;
        case 10:
          drawGameScreen();
          break;
        // Name entry: the screen is redrawn every frame with the current nameString.
        case 12:
          {
            setRgb(0, 0, 0);
            clearScreen();
            setRgb(255, 255, 0);
            setFontUsed(smallFont);
            drawText("ENTER YOUR NAME:", offsetX + (viewWidth - smallFont.stringWidth("ENTER YOUR NAME:") >> 1), offsetY + 16);
            setRgb(255, 255, 255);
            drawText("(use left/right key)", offsetX + (viewWidth - smallFont.stringWidth("(use left/right key)") >> 1), offsetY + 16 + smallFont.getHeight());
            setRgb(255, 255, 255);
            drawText(nameString, offsetX + (viewWidth - smallFont.stringWidth(nameString) >> 1), offsetY + (viewWidth >> 1));
            break;
          }
      }
      // Here graphics is the paint parameter, not the field, so the offscreen image is copied to
      // the real screen.
      if (!doubleBuffered)
        graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Resetting the state means a repaint with no new state set draws nothing new.
      screenState = 0;
      needsRepaint = true;
    }
  }
  
  //Set drawing color
  private void setRgb(int red, int green, int blue) 
  {
    if (graphics != null)
      graphics.setColor(red, green, blue);
  }
  
  //Fill rectangle
  private void fillRectAt(int newX, int newYL, int newWidth, int newHeight)
  {
    if (graphics != null)
      graphics.fillRect(newX, newYL, newWidth, newHeight);
  }
  
  //Clear screen before paint new evets
  private void clearScreen() 
  {
    if (graphics != null)
      graphics.fillRect(0, 0, screenWidth, screenHeight);
  }
  
  //Print text 
  private void drawText(String textPrint, int textX, int textY) 
  {
    if (graphics != null)
      graphics.drawString(textPrint, textX, textY, Graphics.TOP | Graphics.LEFT);
  }
  
  //Print outlined text
  private void drawOutlinedText(String textPrint, int textX, int textY, int red, int green, int blue)
  {
    if (graphics != null) 
    {
      setRgb(0, 0, 0);
      graphics.drawString(textPrint, textX + 1, textY, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(textPrint, textX - 1, textY, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(textPrint, textX, textY + 1, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(textPrint, textX, textY - 1, Graphics.TOP | Graphics.LEFT);
      setRgb(red, green, blue);
      graphics.drawString(textPrint, textX, textY, Graphics.TOP | Graphics.LEFT);
    }
    
  }
  
  //Print text with the built-in 8x8 bitmap font
  private void drawBitmapText(String textPrint, int textX, int textY)
  {
    if (graphics == null)
      return;
    for (int index = 0; index < textPrint.length(); ++index) 
    {
      // Characters are narrowed to a byte; only codes from 32 up to the end of the table have
      // glyphs.
      byte character = (byte) textPrint.charAt(index);
      int rowY = textY;
      if (graphics != null) 
        {
          // The shift binds looser than the minus, so this is (character - 32) * 8; for '0' (48)
          // the glyph starts at 128.
          int glyphOffset = character - 32 << 3;
          int row = 0;
          while (row < 8) 
          {
            int pixelX = textX;
            // Each row byte is read with its top bit as the leftmost pixel.
            int bits = 0xFF & fontBitmap[glyphOffset];
            int column = 0;
            while (column < 8) 
            {
              // Each set bit is drawn as a one-pixel line, since MIDP has no single-pixel call.
              if ((bits & 0x80) == 128) 
                graphics.drawLine(pixelX, rowY, pixelX, rowY);
              ++column;
              ++pixelX;
              bits <<= 1;
            }
            ++row;
            ++glyphOffset;
            ++rowY;
          }
        }
      textX += 8;
    }
  }
  
  //Set font to new
  private void setFontUsed(Font font) 
  {
    if (graphics != null)
    graphics.setFont(font);
  }
  
  //Print image on screen
  public final void drawImageAt(Image image, int newX, int newY)
  {
    if (graphics != null)
      graphics.drawImage(image, newX, newY, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Shows the loading screen at step out of a fixed 135, the total number of images loaded; the
   * total argument is not read. serviceRepaints makes the bar update while loading blocks this
   * thread.
   */
  private final void showProgress(int step, int total) 
  {
    screenState = 3;
    progressValue = step;
    progressMax = 135;
    repaint();
    serviceRepaints();
  }
  
  //Draw playfield and HUD
  private final void drawGameScreen() 
  {
  	//If need to clean
    if (redrawAll) 
    {
      setRgb(0, 0, 0);
      clearScreen();

      setRgb(0, 0, 0);
      // Clears the HUD strip just below the tile rows.
      fillRectAt(offsetX, offsetY + viewRows * tileHeight, viewCols * tileWidth, tileHeight);
      
      drawGravityHud();
      
      //Draw lives statistic
      drawImageAt(spriteImages[23], livesX, livesY);
      drawLivesHud();
      
      //Draw bars on time score
      // The bar is drawn one pixel column at a time, blending from (0,0,179) at column 0 toward
      // (255,40,0) at barMax. For example, barMax 136 and column 68 give (127,20,90).
      for (int column = 0; column < barProgress; ++column) 
      {
        setRgb(0 + column * 255 / barMax, 0 + column * 40 / barMax, 179 + column * -179 / barMax);
        fillRectAt(barX + column, barY, 1, 8);
      }
      
      //Diamonds icon
      drawImageAt(spriteImages[2], diamondsX, diamondsY);
      
      //Draw diamonds info
      drawDiamondsHud();
      
      //Draw score info in top right
      drawScoreHud();
      //Always redraw once 
      redrawAll = false;
    }
    
    //Player position x, y
    short playerCol = mapObjects[0].getCol();
    short playerRow = mapObjects[0].getRow();
    
    // The view is centered on the player and clamped to the map. With viewCols 11, player column 3
    // gives 3 - 5 = -2, which becomes 0; column 28 gives 23, which becomes 30 - 11 = 19.
    int firstCol = playerCol - (viewCols >> 1);
    int firstRow = playerRow - (viewRows >> 1);
    if (firstCol < 0)
      firstCol = 0;
    if (firstRow < 0)
      firstRow = 0;
    if (firstCol >= MAP_W - viewCols)
      firstCol = MAP_W - viewCols;
    if (firstRow >= MAP_H - viewRows)
      firstRow = MAP_H - viewRows;
    
    // Row-major index of the top-left visible cell; each row then adds MAP_W.
    int cellIndex = firstRow * MAP_W + firstCol;
    
    int drawY = offsetY;
    
    for (byte row = 0; row < viewRows; row = (byte) (row + 1)) 
      {
        int drawX = offsetX;
        for (byte column = 0; column < viewCols; column = (byte) (column + 1)) 
          {
          int cell;
          // Object cells are drawn by their object; others are drawn as a tile, with the wall flag
          // in bit 14 masked off.
          if (((cell = 0xFFFF & mapData[cellIndex + column]) & 0x8000) == 
            32768)
            mapObjects[cell & 0x7FFF].draw(drawX, drawY);
          else 
            {
              int tile;
              if ((tile = cell & 0x3FFF) != 0)
                drawImageAt(tileImages[tile - 1], drawX, drawY);
              else
                drawImageAt(blankTile, drawX, drawY);
            }
          drawX += tileWidth;
        }
        drawY += tileHeight;
        cellIndex += MAP_W;
      }
    
    //Deal with changes and update current scores and stuff
    // Dirty flags are set by the static mutators that sprites call, so only changed HUD parts are
    // redrawn each frame.
    if (scoreDirty) 
    {
      drawScoreHud();
      scoreDirty = false;
    }
    if (collectedDirty) {
      drawDiamondsHud();
      collectedDirty = false;
    }
    // While the flip countdown runs, its digits are redrawn every frame; when it reaches 0,
    // gravity becomes 1 and the icon changes.
    if (flipDirty) 
    {
      if (flipFrames > 0)
        drawGravityHud();
      else 
        {
          gravity = 1;
          flipDirty = false;
          drawGravityHud();
        }
    }
    if (livesDirty) 
    {
      livesDirty = false;
      drawLivesHud();
    }
    // Grows or shrinks the bar by scrollDelta, clamped to 0..barMax. Growing paints the new
    // columns in their gradient color; shrinking paints the freed columns black.
    if (barDirty) 
    {
      int delta = scrollDelta;
      if (delta != 0) 
        {
        if (delta > 0) 
          {
          if (barProgress + delta > barMax)
            delta = barMax - barProgress;
          barProgress += delta;
          for (int column = barProgress - delta; column < barProgress; ++column) 
            {
            setRgb(0 + column * 255 / barMax, 0 + column * 40 / barMax, 179 + column * -179 / barMax);
            fillRectAt(barX + column, barY, 1, 8);
          }
          } 
        else 
          {
          if (barProgress + delta < 0)
            delta = -barProgress;
          barProgress += delta;
          setRgb(0, 0, 0);
          fillRectAt(barX + barProgress, barY, -delta, 8);
        }
      }
      barDirty = false;
    }
  }
  /**
   * Dirty flags, set by the static mutators and cleared after drawGameScreen redraws the matching
   * HUD part.
   */
  private static boolean scoreDirty = false;
  private static boolean collectedDirty = false;
  private static boolean flipDirty = false;
  private static boolean livesDirty = false;
  private static boolean barDirty = false;
  
  /**
   * Win screen: the bubbles animate over the whole view, with the four text lines and the score
   * centered on top.
   */
  private final void drawWinScreen() {
    if (redrawAll) {
      setRgb(0, 0, 0);
      clearScreen();
      redrawAll = false;
    }
    for (int bubble = 0; bubble < 10; bubble++) {
      drawImageAt((spriteImages[animFrames[bubbleFrame[bubble]]]),
                  offsetX + bubbleX[bubble] + animOffsets[bubbleFrame[bubble]],
                  offsetY + bubbleY[bubble] + animOffsets[bubbleFrame[bubble]]);
      bubbleFrame[bubble]++;
      if (bubbleFrame[bubble] >= animFrames.length) {
        bubbleFrame[bubble] = (byte) 0;
        // After a full animation cycle a bubble moves to a random spot anywhere in the view.
        bubbleX[bubble] = (short) (Math.abs(random.nextInt()) % viewWidth);
        bubbleY[bubble] = (short) (Math.abs(random.nextInt()) % viewHeight);
      }
    }
    int startY = ((viewHeight - (winTextLines.length + 1) * smallFont.getHeight()) / 2 + offsetY);
    int line;
    for (line = 0; line < winTextLines.length; line++) {
      textX = offsetX + (viewWidth - smallFont.stringWidth(winTextLines[line])) / 2;
      setRgb(winRed[line], winGreen[line], winBlue[line]);
      setFontUsed(smallFont);
      drawText(winTextLines[line], textX, startY);
      startY += smallFont.getHeight();
    }
    // After the loop line is 4, so the score uses the fifth color.
    setRgb(winRed[line], winGreen[line], winBlue[line]);
    setFontUsed(smallFont);
    textX = offsetX + (viewWidth - smallFont.stringWidth(scoreLabel)) / 2;
    drawText(scoreLabel, textX, startY);
  }
  
  /**
   * Draws the pause menu as a framed box just large enough for the enabled items. The game screen
   * is redrawn under it only on full redraws.
   */
  private final void drawMenuScreen() {
    int maxWidth = 0;
    int visibleCount = 0;
    if (redrawAll) {
      drawGameScreen();
      redrawAll = false;
    }
    for (int item = 0; item < menuLabels.length; item++) {
      if (menuEnabled[item]) {
        if (maxWidth < smallFont.stringWidth(menuLabels[item]))
          maxWidth = smallFont.stringWidth(menuLabels[item]);
        visibleCount++;
      }
    }
    // Width in 8 px cells is one for each border plus one for rounding. For example, a widest
    // label of 30 px gives 30 / 8 + 3 = 6 columns; five 12 px lines give 60 / 8 + 3 = 10 rows.
    int frameCols = maxWidth / cellWidth + 3;
    int frameRows = smallFont.getHeight() * visibleCount / cellHeight + 3;
    // Centered in the view width and height, then shifted by the overview origin.
    int frameX = (viewWidth - frameCols * cellWidth) >> 1;
    int frameY = (viewHeight - frameRows * cellHeight) >> 1;
    frameX += boardX;
    frameY += boardY;
    drawFrame(frameX, frameY, frameCols, frameRows);
    setRgb(0, 0, 0);
    fillRectAt(frameX + cellWidth, frameY + cellHeight, (frameCols - 2) * cellWidth,
               (frameRows - 2) * cellHeight);
    // Labels are centered vertically inside the frame's inner area.
    int lineY = frameY + cellHeight + (((frameRows - 2) * cellHeight
                             - smallFont.getHeight() * visibleCount) >> 1);
    int lineX = frameX + cellWidth;
    for (int item = 0; item < menuLabels.length; item++) {
      if (menuEnabled[item]) {
        if (item == menuIndex)
          setRgb(255, 255, 255);
        else
          setRgb(100, 100, 100);
        setFontUsed(smallFont);
        drawText(menuLabels[item],
                 (lineX
                  + (((frameCols - 2) * cellWidth
                      - smallFont.stringWidth(menuLabels[item])) >> 1)),
                 lineY);
        lineY += smallFont.getHeight();
      }
    }
  }
  
  /**
   * Clears all held flags and the pending key so a screen does not react to a press left over from
   * the previous one.
   */
  private void resetKeys() {
    leftHeld = rightHeld = upHeld = downHeld = fireHeld = menuHeld = false;
    lastKey = -666;
  }
  
  /**
   * Repeats store the raw key code, not a game action, so menus that only list game action codes
   * ignore repeats of non-number keys.
   */
  protected final void keyRepeated(int keyCode) {
    lastKey = keyCode;
  }
  
  /**
   * Number keys map directly: 2 up, 8 down, 4 left, 6 right, 1 menu, 3 fire. 5, 7, 9 and 0 press
   * fire together with up, left, right and down. Other keys go through getGameAction.
   */
  protected final void keyPressed(int keyCode) {
    lastKey = keyCode;
    switch (keyCode) {
      default:
        // lastKey is overwritten with the game action, so menus see 1, 2, 5, 6 or 8 for non-number
        // keys.
        lastKey = keyCode = getGameAction(keyCode);
        switch (keyCode) {
          case UP:
            upHeld = true;
            rightHeld = downHeld = leftHeld = menuHeld = false;
            break;
          case DOWN:
            downHeld = true;
            upHeld = rightHeld = leftHeld = menuHeld = false;
            break;
          case LEFT:
            leftHeld = true;
            rightHeld = upHeld = downHeld = menuHeld = false;
            break;
          case RIGHT:
            rightHeld = true;
            upHeld = downHeld = leftHeld = menuHeld = false;
            break;
          case FIRE:
            fireHeld = true;
            break;
        }
        break;
      // No break: key 5 falls through so it also holds up.
      case KEY_NUM5:
        fireHeld = true;
      case KEY_NUM2:
        upHeld = true;
        rightHeld = downHeld = leftHeld = menuHeld = false;
        break;
      case KEY_NUM8:
        downHeld = true;
        upHeld = rightHeld = leftHeld = menuHeld = false;
        break;
      // Menu does not clear the direction flags.
      case KEY_NUM1:
        menuHeld = true;
        break;
      case KEY_NUM7:
        fireHeld = true;
      case KEY_NUM4:
        leftHeld = true;
        rightHeld = upHeld = downHeld = menuHeld = false;
        break;
      case KEY_NUM3:
        fireHeld = true;
        break;
      case KEY_NUM9:
        fireHeld = true;
      case KEY_NUM6:
        rightHeld = true;
        upHeld = downHeld = leftHeld = menuHeld = false;
        break;
      case KEY_NUM0:
        fireHeld = true;
        downHeld = true;
        upHeld = rightHeld = leftHeld = menuHeld = false;
        break;
    }
  }
  
  /**
   * Mirrors keyPressed; each release clears only its own flags.
   */
  protected final void keyReleased(int keyCode) {
    switch (keyCode) {
      default:
        switch (getGameAction(keyCode)) {
          case UP:
            upHeld = false;
            break;
          case DOWN:
            downHeld = false;
            break;
          case LEFT:
            leftHeld = false;
            break;
          case RIGHT:
            rightHeld = false;
            break;
          case FIRE:
            fireHeld = false;
            break;
        }
        break;
      case KEY_NUM8:
      // Raw code 6 is listed alongside key 8.
      case 6:
        downHeld = false;
        break;
      // Keys 5, 7 and 9 fall through so releasing them also clears the direction they held.
      case KEY_NUM5:
        fireHeld = false;
      case KEY_NUM2:
        upHeld = false;
        break;
      case KEY_NUM1:
        menuHeld = false;
        break;
      case KEY_NUM7:
        fireHeld = false;
      case KEY_NUM4:
        leftHeld = false;
        break;
      case KEY_NUM9:
        fireHeld = false;
      case KEY_NUM6:
        rightHeld = false;
        break;
      case KEY_NUM0:
        fireHeld = false;
        downHeld = false;
        break;
      case KEY_NUM3:
        fireHeld = false;
        break;
    }
  }
  
  /**
   * Each sound wrapper records its result in lastResult and returns -1 when there is no
   * soundManager.
   */
  private static int initSound() {
    lastResult = 0;
    if (soundManager == null)
      return -1;
    return lastResult = soundManager.initialize();
  }
  
  /**
   * Registers one clip with an AMR path and a MIDI path (the AMR path may be null) plus a
   * priority; the returned id is what callers store.
   */
  private static int loadSoundPair(String amrPath, String midiPath,
                                   int priority) {
    lastResult = 0;
    if (soundManager == null)
      return -1;
    return lastResult = soundManager.loadSound(amrPath, midiPath, priority);
  }
  
  /**
   * Public so sprites can start their clips by id; it goes through SoundPlayer.selectClip.
   */
  public static final int playSound(int soundNumber) {
    lastResult = 0;
    if (soundManager == null)
      return -1;
    return lastResult = SoundPlayer.selectClip(soundNumber);
  }
  
  /**
   * Called once per frame by every loop after playSound.
   */
  private static int playNextSound() {
    lastResult = 0;
    if (soundManager == null)
      return -1;
    return lastResult = soundManager.playNext();
  }
  
  /**
   * Always returns 0 once a soundManager exists.
   */
  private static int stopSound() {
    if (soundManager == null)
      return -1;
    soundManager.release();
    return 0;
  }
  
  /**
   * Row-major store, with no bounds check: column 5, row 2 is index 2 * 30 + 5 = 65.
   */
  public static final void setCell(short col, short row, short value) {
    mapData[(row * MAP_W + col)] = value;
  }
  
  public static final short getCell(short col, short row) {
    return mapData[(row * MAP_W + col)];
  }
  
  /**
   * May return null for an object that was removed.
   */
  public static final Sprite getObject(int index) {
    return mapObjects[index];
  }
  
  /**
   * Clears the object's map cell to empty and nulls its slot; other indices keep their meaning,
   * and the update and snapshot loops skip nulls.
   */
  public static final void removeObject(int index) {
    setCell(mapObjects[index].getCol(), mapObjects[index].getRow(), ((short) 0));
    mapObjects[index] = null;
  }
  
  public static final int getGravity() {
    return gravity;
  }
  
  /**
   * Only sets specialCount to zero.
   */
  public static final void resetSpecialCount(int value) {
    specialCount = 0;
  }
  
  public static final int getSpecialCount() {
    return specialCount;
  }
  
  /**
   * Marks the lives digits for redraw in the next play frame.
   */
  public static final void setLives(int count) {
    lives = count;
    livesDirty = true;
  }
  
  public static final int getLives() {
    return lives;
  }
  
  public static final int getCollected() {
    return collectedCount;
  }
  
  /**
   * Stores count as the new collected total and marks the collected HUD for redraw.
   */
  static final void setCollected(int count) {
    collectedCount = count;
    collectedDirty = true;
  }
  
  /**
   * Returns diamondsNeeded, the first byte of the level data.
   */
  static final int getDiamondsNeeded() {
    return diamondsNeeded;
  }
  
  /**
   * Starts the 100-frame countdown and sets gravity to -1 until the countdown ends.
   */
  public static final void setFlipTimer(int value) {
    gravity = -1;
    flipFrames = 100;
  }
  
  /**
   * Marks the score digits for redraw.
   */
  public static final void addScore(int points) {
    scoreDirty = true;
    score += points;
  }
  
  public static final long getTimeLeft() {
    return timeLeft;
  }
  
  /**
   * The time limit for a level: 240000 ms, four minutes.
   */
  public static final long getMaxTime() {
    return 240000L;
  }
  
  /**
   * Negative values are ignored and larger ones are capped: 300000 becomes 240000.
   */
  public static final void setTimeLeft(long newTime) {
    if (newTime < 0L)
      return;
    timeLeft = newTime > 240000L ? 240000L : newTime;
  }
  
  public static final void setGameStatus(int statusCode) {
    gameStatus = (byte) statusCode;
  }
  
  /**
   * Reads store "Eq": record 1 is maxLevel, record 2 the sound flag, records 3 to 6 the four score
   * entries. Returns -1 on any failure, including a store that does not exist yet, because it is
   * opened without create.
   */
  public final int loadHiScores() {
    soundOn = false;
    try {
      RecordStore recordStore;
      if ((recordStore = RecordStore.openRecordStore("Eq", false))
        .getNumRecords()
          > 0) {
        byte[] level = recordStore.getRecord(1);
        maxLevel = level[0];
        byte[] soundFlag = recordStore.getRecord(2);
        soundOn = soundFlag[0] == 1;
        byte[] score0 = recordStore.getRecord(3);
        byte[] score1 = recordStore.getRecord(4);
        byte[] score2 = recordStore.getRecord(5);
        byte[] score3 = recordStore.getRecord(6);
        int value = 0;
        // Scores are little-endian 4-byte values, read from byte 3 down to 0. Bytes 90 01 00 00
        // (hex) give 0x190 = 400.
        for (int index = 3; index >= 0; index--) {
          value <<= 8;
          value |= 0xff & score0[index];
        }
        hiScores[0] = value;
        // Bytes 4 to 11 are the name, one byte per character, widened back to char.
        for (int index = 0; index < 8; index++)
          hiScoreNames[0][index] = (char) score0[index + 4];
        value = 0;
        for (int index = 3; index >= 0; index--) {
          value <<= 8;
          value |= 0xff & score1[index];
        }
        hiScores[1] = value;
        for (int index = 0; index < 8; index++)
          hiScoreNames[1][index] = (char) score1[index + 4];
        value = 0;
        for (int index = 3; index >= 0; index--) {
          value <<= 8;
          value |= 0xff & score2[index];
        }
        hiScores[2] = value;
        for (int index = 0; index < 8; index++)
          hiScoreNames[2][index] = (char) score2[index + 4];
        value = 0;
        for (int index = 3; index >= 0; index--) {
          value <<= 8;
          value |= 0xff & score3[index];
        }
        hiScores[3] = value;
        for (int index = 0; index < 8; index++)
          hiScoreNames[3][index] = (char) score3[index + 4];
      }
      recordStore.closeRecordStore();
      return 0;
    } catch (Exception exception) {
      return -1;
    }
  }
  
  /**
   * Writes the six records in the same layout loadHiScores reads; characters are narrowed to one
   * byte each.
   */
  public final int saveHiScores() {
    byte[] levelRecord = new byte[1];
    byte[] soundFlag = new byte[1];
    byte[] rec0 = new byte[12];
    byte[] rec1 = new byte[12];
    byte[] rec2 = new byte[12];
    byte[] rec3 = new byte[12];
    levelRecord[0] = (byte) maxLevel;
    soundFlag[0] = soundOn ? (byte) 1 : (byte) 0;
    // Little-endian, low byte first: 400 is stored as 90 01 00 00 (hex).
    int value = hiScores[0];
    for (int index = 0; index < 4; index++) {
      rec0[index] = (byte) value;
      value >>= 8;
    }
    for (int j = 0; j < 8; j++)
      rec0[j + 4] = (byte) hiScoreNames[0][j];
    value = hiScores[1];
    for (int k = 0; k < 4; k++) {
      rec1[k] = (byte) value;
      value >>= 8;
    }
    for (int l = 0; l < 8; l++)
      rec1[l + 4] = (byte) hiScoreNames[1][l];
    value = hiScores[2];
    for (int index = 0; index < 4; index++) {
      rec2[index] = (byte) value;
      value >>= 8;
    }
    for (int index = 0; index < 8; index++)
      rec2[index + 4] = (byte) hiScoreNames[2][index];
    value = hiScores[3];
    for (int index = 0; index < 4; index++) {
      rec3[index] = (byte) value;
      value >>= 8;
    }
    for (int index = 0; index < 8; index++)
      rec3[index + 4] = (byte) hiScoreNames[3][index];
    try {
      RecordStore recordStore;
      // The store is created if it is missing. An existing store is overwritten in place at ids 1
      // to 6; a new one gets its records added in that order, so they take ids 1 to 6.
      if ((recordStore = RecordStore.openRecordStore("Eq", true))
        .getNumRecords()
          > 0) {
        recordStore.setRecord(1, levelRecord, 0, 1);
        recordStore.setRecord(2, soundFlag, 0, 1);
        recordStore.setRecord(3, rec0, 0, 12);
        recordStore.setRecord(4, rec1, 0, 12);
        recordStore.setRecord(5, rec2, 0, 12);
        recordStore.setRecord(6, rec3, 0, 12);
      } else {
        recordStore.addRecord(levelRecord, 0, 1);
        recordStore.addRecord(soundFlag, 0, 1);
        recordStore.addRecord(rec0, 0, 12);
        recordStore.addRecord(rec1, 0, 12);
        recordStore.addRecord(rec2, 0, 12);
        recordStore.addRecord(rec3, 0, 12);
      }
      recordStore.closeRecordStore();
      return 0;
    } catch (Exception exception) {
      return -1;
    }
  }
  
  /**
   * Loads level levelNumber (1-based) from levels.bin, resets the level counters, rebuilds mapData
   * from the packed cells and creates one object per object cell.
   */
  private final void loadLevel(int levelNumber) throws Exception {
    byte[] levelData = null;
    try {
      InputStream inputStream
        = getClass().getResourceAsStream("/eq/Data/Levels/levels.bin");
      DataInputStream dataInputStream = new DataInputStream(inputStream);
      // Records are read in order and only the last one read is kept, so reaching level n reads n
      // records. levelNumber 0 leaves levelData null.
      for (int index = 0; index < levelNumber; ++index) {
        System.gc();
        short header = dataInputStream.readShort();
        // length is stored little-endian
        int length = ((header & 0xff) << 8 | header >> 8 & 0xff);
        if (length <= 0)
          throw new Exception("Bad data format");
        levelData = new byte[length];
        // readFully reads on until the whole record is in, as a single read call may return less.
        dataInputStream.readFully(levelData, 0, length);
      }
      inputStream.close();
    } catch (IOException ioException) {
      throw new Exception("Resource not found");
    }
    // Timer, bar and counters start fresh for every level load.
    flipFrames = 0;
    timeLeft = 240000L;
    barProgress = barMax;
    specialCount = 0;
    collectedCount = 0;
    
    // Header bytes: 0 diamonds needed, 1 gravity, 2 rock frame offset, 3 wall tile id, 4 floor
    // tile id. The 150 map bytes start at 5.
    diamondsNeeded = 0xff & levelData[0];
    gravity = 0xff & levelData[1];
    rockFrameOffset = 0xff & levelData[2];
    int wallId = 0xff & levelData[3];
    int groundId = 0xff & levelData[4];
    
    int packedLength = MAP_W * MAP_H / 4;
    objectCount = 0;
    
    // each byte holds four 2-bit cells; value 3 marks an object
    for (int index = 0; index < packedLength; index++) {
      // Counting reads from the low bits up; the order does not matter for a count.
      int packed = 0xff & levelData[index + 5];
      for (int cell = 0; cell < 4; cell++) {
        if ((packed & 3) == 3)
          objectCount++;
        packed >>= 2;
      }
    }
    int extraIndex = 0;
    int objectIndex = 1;
    diamondCount = 0;
    int cellIndex = 0;
    // The array is sized to the number of object cells, with the player expected in one of them.
    mapObjects = new Sprite[objectCount];
    for (int index = 0; index < packedLength; index++) {
      int packed = 0xff & levelData[index + 5];
      for (int cell = 0; cell < 4; cell++) {
        // Decoding takes the top two bits first, so the first cell of a byte sits in bits 7 to 6.
        // For example, 0x63 = 01 10 00 11 gives floor, wall, empty, object.
        switch (packed & 0xc0) {
          case 0:
            mapData[cellIndex] = 0;
            break;
          case 64:
            mapData[cellIndex] = (short) groundId;
            break;
          case 128:
            // Walls keep their tile id with bit 14 set, as drawGameScreen and snapshotLevel
            // expect.
            mapData[cellIndex] = (short) wallId;
            mapData[cellIndex] |= 16384;
            break;
          // This branch writes no mapData value itself.
          case 192:
            {
            // Converts the cell index back to coordinates: 47 gives row 1, column 17.
            int row = cellIndex / MAP_W;
            int col = cellIndex - row * MAP_W;
            byte type;
            // Object type bytes follow the map bytes in the order of their cells. Most types use
            // one byte; type 16 carries two more.
            switch (type
                      = levelData[packedLength + 5 + extraIndex]) {
              // Type 3 is the player and always goes to slot 0; every other object takes the next
              // slot from 1 up.
              case 3:
                mapObjects[0] = new Slider();
                mapObjects[0].place((short) col, (short) row, 0);
                mapObjects[0].setType(type);
                mapObjects[0].setSoundId(deathSoundId);
                mapObjects[0].activate();
                extraIndex++;
                break;
              case 5:
                mapObjects[objectIndex] = new Spinner();
                mapObjects[objectIndex].place
                  ((short) col, (short) row, objectIndex);
                mapObjects[objectIndex].setType(type);
                mapObjects[objectIndex].setSoundId(diamondSoundId);
                mapObjects[objectIndex].activate();
                extraIndex++;
                objectIndex++;
                // Each type 5 object adds to the total shown in the collected HUD.
                diamondCount++;
                break;
              case 1:
                mapObjects[objectIndex] = new Pusher();
                mapObjects[objectIndex].place
                  ((short) col, (short) row, objectIndex);
                mapObjects[objectIndex].setType(type);
                mapObjects[objectIndex].setSoundId(bubbleSoundId);
                mapObjects[objectIndex].activate();
                extraIndex++;
                objectIndex++;
                break;
              case 2:
                mapObjects[objectIndex] = new Walker();
                mapObjects[objectIndex].place
                  ((short) col, (short) row, objectIndex);
                mapObjects[objectIndex].setType(type);
                mapObjects[objectIndex].activate();
                extraIndex++;
                objectIndex++;
                break;
              case 4:
                mapObjects[objectIndex] = new Shooter();
                mapObjects[objectIndex].place
                  ((short) col, (short) row, objectIndex);
                mapObjects[objectIndex].setType(type);
                mapObjects[objectIndex].setSoundId(rockSoundId);
                ((Shooter) mapObjects[objectIndex])
                  .setDeathSoundId(deathRockSoundId);
                // The frame offset is set once per Shooter created, always with the same level
                // value.
                Shooter.setFrameOffset(rockFrameOffset);
                mapObjects[objectIndex].activate();
                extraIndex++;
                objectIndex++;
                break;
              // The two bytes after the type byte are passed to setDestination before the object
              // is placed.
              case 16:
                mapObjects[objectIndex] = new Actor();
                ((Actor) mapObjects[objectIndex]).setDestination
                  ((short) (0xff
                             & (levelData
                                [packedLength + 5 + extraIndex + 1])),
                   (short) (0xff
                            & levelData[packedLength + 5 + extraIndex + 2]));
                mapObjects[objectIndex].place
                  ((short) col, (short) row, objectIndex);
                mapObjects[objectIndex].setType(type);
                mapObjects[objectIndex].setSoundId(teleportSoundId);
                mapObjects[objectIndex].activate();
                extraIndex += 3;
                objectIndex++;
                break;
              case 7:
                mapObjects[objectIndex] = new Blinker2();
                mapObjects[objectIndex].place
                  ((short) col, (short) row, objectIndex);
                mapObjects[objectIndex].setType(type);
                mapObjects[objectIndex].setSoundId(rockSoundId);
                mapObjects[objectIndex].activate();
                extraIndex++;
                objectIndex++;
                // Each type 7 object adds to specialCount.
                specialCount++;
                break;
              case 18:
                mapObjects[objectIndex] = new Bonus();
                mapObjects[objectIndex].place
                  ((short) col, (short) row, objectIndex);
                mapObjects[objectIndex].setType(type);
                mapObjects[objectIndex].setSoundId(elixirSoundId);
                mapObjects[objectIndex].activate();
                extraIndex++;
                objectIndex++;
                break;
              case 17:
                mapObjects[objectIndex] = new Coin();
                mapObjects[objectIndex].place
                  ((short) col, (short) row, objectIndex);
                mapObjects[objectIndex].setType(type);
                mapObjects[objectIndex].activate();
                mapObjects[objectIndex].setSoundId(gravitySoundId);
                extraIndex++;
                objectIndex++;
                break;
              case 9:
                mapObjects[objectIndex] = new Wanderer();
                mapObjects[objectIndex].place
                  ((short) col, (short) row, objectIndex);
                mapObjects[objectIndex].setType(type);
                mapObjects[objectIndex].setSoundId(jellySoundId);
                mapObjects[objectIndex].activate();
                extraIndex++;
                objectIndex++;
                break;
              case 8:
                mapObjects[objectIndex] = new Blinker();
                mapObjects[objectIndex].place
                  ((short) col, (short) row, objectIndex);
                mapObjects[objectIndex].setType(type);
                mapObjects[objectIndex].setSoundId(exitSoundId);
                mapObjects[objectIndex].activate();
                extraIndex++;
                objectIndex++;
                break;
              case 6:
                mapObjects[objectIndex] = new Cannon();
                mapObjects[objectIndex].place
                  ((short) col, (short) row, objectIndex);
                mapObjects[objectIndex].setType(type);
                mapObjects[objectIndex].activate();
                extraIndex++;
                objectIndex++;
                break;
              case 19:
                mapObjects[objectIndex] = new Chaser();
                mapObjects[objectIndex].place
                  ((short) col, (short) row, objectIndex);
                mapObjects[objectIndex].setType(type);
                mapObjects[objectIndex].activate();
                extraIndex++;
                objectIndex++;
                break;
            }
            break;
            }
        }
        // Shifts the next cell's two bits into the top position, masked back to one byte.
        packed = (packed << 2) & 0xff;
        cellIndex++;
      }
    }
    System.gc();
  }
  
  /**
   * Saves the level state in memory: map cells are reduced to packedMap, and each live object is
   * copied into savedObjects with its slot order kept, so the player stays first.
   */
  private static int snapshotLevel() {
    int cellCount = MAP_W * MAP_H;
    // Finds one wall tile id and one non-wall, non-object tile id, stopping once both are found;
    // these ids are used for all cells on restore.
    wallTile = emptyTile = 0;
    for (int index = 0; index < cellCount; index++) {
      int cell;
      if ((cell = 0xFFFF & mapData[index]) != 0) {
        if ((cell & 0x4000) == 16384)
          wallTile = (short) (cell & 0x3FFF);
        else if ((cell & 0x8000) == 0)
          emptyTile = (short) (cell & 0x3FFF);
      }
      if (wallTile != 0 && emptyTile != 0)
        break;
    }
    int packedLength = cellCount >> 2;
    int cellIndex = 0;
    for (int index = 0; index < packedLength; index++) {
      short packed = 0;
      // Each cell value is ORed in and shifted, so after four cells the byte is the first cell's
      // value in bits 9 to 8 down to the last cell's in bits 3 to 2.
      for (int cell = 0; cell < 4; cell++) {
        int value;
        if ((value = 0xFFFF & mapData[cellIndex + cell]) != 0) {
          if ((value & 0x4000) == 16384)
            packed |= 2;
          else if ((value & 0x8000) == 0)
            packed |= 1;
        }
        packed <<= 2;
      }
      // Dropping two bits puts the first cell in bits 7 to 6, the layout loadLevel reads. Values
      // 1, 2, 0, 1 give 0x61.
      short result = (short) (packed >> 2);
      cellIndex += 4;
      packedMap[index] = (byte) result;
    }
    // timeLeft, score and the counters are captured so a restore resumes with the same clock and
    // score.
    savedTime = timeLeft;
    savedCollected = collectedCount;
    savedDiamondsNeeded = diamondsNeeded;
    savedGravity = gravity;
    savedFlipFrames = flipFrames;
    savedScore = score;
    savedObjectCount = 0;
    specialCount = 0;
    // Counts non-null objects so the copy array holds only live ones.
    for (int index = 0; index < objectCount; index++) {
      if (mapObjects[index] != null)
        savedObjectCount++;
    }
    savedObjects = new Sprite[savedObjectCount];
    int target = 0;
    for (int index = 0; index < objectCount; index++) {
      if (mapObjects[index] != null) {
        // The type is the code loadLevel used to create the object.
        switch (mapObjects[index].getType()) {
          case 3:
            savedObjects[target] = new Slider();
            ((Slider) savedObjects[target])
              .copyFrom(((Slider) mapObjects[index]));
            break;
          case 5:
            savedObjects[target] = new Spinner();
            savedObjects[target].copyFrom(mapObjects[index]);
            break;
          case 1:
            savedObjects[target] = new Pusher();
            savedObjects[target].copyFrom(mapObjects[index]);
            break;
          case 2:
            savedObjects[target] = new Walker();
            savedObjects[target].copyFrom(mapObjects[index]);
            break;
          case 4:
            savedObjects[target] = new Shooter();
            ((Shooter) savedObjects[target])
              .copyFrom(((Shooter) mapObjects[index]));
            break;
          case 16:
            savedObjects[target] = new Actor();
            ((Actor) savedObjects[target])
              .copyState(((Actor) mapObjects[index]));
            break;
          case 17:
            savedObjects[target] = new Coin();
            savedObjects[target].copyFrom(mapObjects[index]);
            break;
          case 7:
            savedObjects[target] = new Blinker2();
            savedObjects[target].copyFrom(mapObjects[index]);
            // specialCount is recounted from the live Blinker2 objects.
            specialCount++;
            break;
          case 18:
            savedObjects[target] = new Bonus();
            savedObjects[target].copyFrom(mapObjects[index]);
            break;
          case 9:
            savedObjects[target] = new Wanderer();
            savedObjects[target].copyFrom(mapObjects[index]);
            break;
          case 8:
            savedObjects[target] = new Blinker();
            savedObjects[target].copyFrom(mapObjects[index]);
            break;
          case 6:
            savedObjects[target] = new Cannon();
            savedObjects[target].copyFrom(mapObjects[index]);
            break;
          case 19:
            savedObjects[target] = new Chaser();
            savedObjects[target].copyFrom(mapObjects[index]);
            break;
        }
        target++;
      }
    }
    // Marks the snapshot as belonging to this level; playLevel offers to load it only while
    // currentLevel still matches.
    savedLevel = currentLevel;
    return 0;
  }
  
  /**
   * Registers all clips in a fixed order and keeps their ids; the elixir clip reuses the jelly
   * MIDI file.
   */
  private final void loadSounds() {
    deathSoundId = (byte) loadSoundPair("/eq/Data/Audio/death.amr", "/eq/Data/Audio/death.mid", 4);
    diamondSoundId = (byte) loadSoundPair("/eq/Data/Audio/diamond.amr", "/eq/Data/Audio/diamond.mid", 3);
    rockSoundId = (byte) loadSoundPair("/eq/Data/Audio/rock.amr", "/eq/Data/Audio/rock.mid", 2);
    bubbleSoundId = (byte) loadSoundPair("/eq/Data/Audio/bubble.amr", "/eq/Data/Audio/bubble.mid", 3);
    gravitySoundId = (byte) loadSoundPair("/eq/Data/Audio/gravity.amr", "/eq/Data/Audio/gravity.mid", 3);
    jellySoundId = (byte) loadSoundPair("/eq/Data/Audio/jelly.amr", "/eq/Data/Audio/jelly.mid", 3);
    // The exit, death-rock and music clips have no AMR variant.
    exitSoundId = (byte) loadSoundPair(null, "/eq/Data/Audio/exit.mid", 4);
    deathRockSoundId = (byte) loadSoundPair(null, "/eq/Data/Audio/deathrock.mid", 2);
    elixirSoundId = (byte) loadSoundPair("/eq/Data/Audio/elexir.amr", "/eq/Data/Audio/jelly.mid", 3);
    teleportSoundId = (byte) loadSoundPair("/eq/Data/Audio/teleporting.amr", "/eq/Data/Audio/teleporting.mid", 3);
    music1Id = (byte) loadSoundPair(null, "/eq/Data/Audio/mus1.mid", 4);
    music2Id = (byte) loadSoundPair(null, "/eq/Data/Audio/mus2.mid", 4);
    soundsLoaded = true;
  }
  
  // CRC-32 of a PNG chunk, as required by the PNG format
  private long computeCrc(byte[] data, int offset, int length) {
    // Standard CRC-32 with the reflected polynomial 0xEDB88320, starting from all ones and
    // inverting at the end.
    long crc = 0xffffffffL;
    // The table is built on the first call only; crcReady guards it.
    if (!crcReady) {
      for (int entry = 0; entry < 256; entry++) {
        long value = entry;
        for (int bit = 0; bit < 8; bit++) {
          if ((value & 1L) == 1L)
            value = 0xedb88320L ^ value >> 1;
          else
            value >>= 1;
        }
        crcTable[entry] = value;
      }
      crcReady = true;
    }
    for (int index = 0; index < length; index++) {
      // One table lookup per byte: the low 8 bits of crc XOR byte select the entry, which is XORed
      // with crc shifted right by 8.
      crc = (crcTable[(int) ((crc ^ 0xff & data[offset + index]) & 0xffL)] ^ crc >> 8) & 0xffffffffL;
    }
    return crc ^ 0xffffffffL;
  }
  
  // Big-endian 32-bit write
  private static void writeInt(byte[] buffer, int offset, long value) {
    buffer[offset + 3] = (byte) (0xffL & value);
    value >>= 8;
    buffer[offset + 2] = (byte) (0xffL & value);
    value >>= 8;
    buffer[offset + 1] = (byte) (0xffL & value);
    // Two shifts have already been applied, so this takes bits 24 to 31. For example, 400 is
    // written as 00 00 01 90.
    buffer[offset] = (byte) (0xffL & value >> 8);
  }
  
  /**
   * Swaps the two bytes, turning a little-endian value read by readShort into its real value:
   * 0x2C01 becomes 0x012C.
   */
  private static short swapBytes(short value) {
    return (short) ((value & 0xff) << 8 | value >> 8 & 0xff);
  }
  
  // Rebuilds a PNG from the shared header/palette and the next IDAT block of the stream
  private Image readImage(byte[] buffer, DataInputStream stream) throws Exception {
    short dataLength;
    try {
      // Each image block starts with a little-endian length that includes the width and height
      // bytes that follow it.
      short blockLength = swapBytes(stream.readShort());
      // Width and height are one byte each and fill only the low byte of the header fields, so
      // images are at most 255 px per side.
      buffer[19] = stream.readByte();
      buffer[23] = stream.readByte();
      dataLength = (short) (blockLength - 2);
      // The header chunk's CRC covers its type and 13 data bytes, 17 bytes from offset 12.
      writeInt(buffer, 29, computeCrc(buffer, 12, 17));
      writeInt(buffer, 813, dataLength);
      stream.readFully(buffer, 821, dataLength);
      // The data CRC covers the chunk type at 817 plus the data. For example, a block length of
      // 402 gives 400 data bytes at 821 to 1220, the CRC at 1221, the tail at 1225 and an image of
      // 1237 bytes.
      writeInt(buffer, dataLength + 821, computeCrc(buffer, 817, dataLength + 4));
      System.arraycopy(pngTail, 0, buffer, dataLength + 825, pngTail.length);
    } catch (Exception exception) {
      throw new Exception(exception.getMessage());
    }
    return Image.createImage(buffer, 0, dataLength + 825 + pngTail.length);
  }
  
  /**
   * Rebuilds 105 tiles, 29 sprites and the logo from one packed file that shares a single palette,
   * showing progress after each image.
   */
  private int loadImages(String path) throws Exception {
    // Everything for one image must fit in 5000 bytes, so data is at most 5000 - 825 - 12 = 4163
    // bytes.
    byte[] buffer = new byte[5000];
    tileImages = new Image[105];
    spriteImages = new Image[29];
    if (tileImages != null && spriteImages != null) {
      // Fills the fixed parts of the PNG: signature, header length 13, header chunk type, bit
      // depth 8 with indexed color type 3, and the chunk type bytes of the palette (37) and image
      // data (817) chunks.
      System.arraycopy(pngHeader, 0, buffer, 0, pngHeader.length);
      buffer[11] = 13;
      buffer[12] = 73;
      buffer[13] = 72;
      buffer[14] = 68;
      buffer[15] = 82;
      buffer[24] = 8;
      buffer[25] = 3;
      buffer[37] = 80;
      buffer[38] = 76;
      buffer[39] = 84;
      buffer[40] = 69;
      buffer[817] = 73;
      buffer[818] = 68;
      buffer[819] = 65;
      buffer[820] = 84;
      try {
        InputStream inputStream = getClass()
          .getResourceAsStream(new StringBuffer().append(path).append("data.bin").toString());
        DataInputStream stream = new DataInputStream(inputStream);
        try {
          // shared palette chunk
          short paletteLength = swapBytes(stream.readShort());
          stream.readFully(buffer, 41, paletteLength);
          writeInt(buffer, 33, paletteLength);
          writeInt(buffer, 809, computeCrc(buffer, 37, paletteLength + 4));
        } catch (Exception exception) {
          throw new Exception(exception.getMessage());
        }
        redrawAll = true;
        // Progress runs through steps 0 to 134 out of 135.
        for (short index = 0; index < 105; index++) {
          tileImages[index] = readImage(buffer, stream);
          showProgress(index, 135);
        }
        // Tile 88 serves as the image for empty map cells.
        blankTile = tileImages[88];
        for (short index = 0; index < 29; index++) {
          spriteImages[index] = readImage(buffer, stream);
          showProgress(index + 105, 135);
        }
        logoImage = readImage(buffer, stream);
        showProgress(134, 135);
        inputStream.close();
        // The CRC table is released once all images are built.
        crcTable = null;
        System.gc();
        return 0;
      } catch (Exception exception) {
        throw new Exception(exception.getMessage());
      }
    }
    throw new Exception("No enough memory");
  }
  
  /**
   * Draws the map overview at one 8 px sprite per cell, starting at map cell (firstCol, firstRow),
   * inside the frame drawn by paint.
   */
  private final void drawFrameTiles(int firstCol, int firstRow) {
    int cellIndex = firstRow * MAP_W + firstCol;
    int drawY = boardY;
    drawY += cellHeight;
    for (byte row = 0; row < boardRows; row++) {
        int drawX = boardX + cellWidth;
        for (byte column = 0; column < boardCols; column++) {
        int cell;
        int sprite;
        if (((cell = 0xFFFF & mapData[cellIndex + column])
             & 0x8000) == 32768) {
          // Objects are shown by type with small sprites; unknown types use sprite 5.
          switch (mapObjects[cell & 0x7FFF].getType()) {
            case 3:
              sprite = 16;
              break;
            case 5:
              sprite = 2;
              break;
            case 16:
              sprite = 15;
              break;
            case 4:
              sprite = 3;
              break;
            case 1:
              sprite = 8;
              break;
            case 6:
              sprite = 9;
              break;
            case 2:
              sprite = 10;
              break;
            case 18:
              sprite = 12;
              break;
            case 7:
              sprite = 11;
              break;
            case 19:
              sprite = 6;
              break;
            case 17:
              sprite = 7;
              break;
            case 9:
              sprite = 14;
              break;
            case 8:
              sprite = 13;
              break;
            default:
              sprite = 5;
              break;
          }
        } else {
          // Walls use sprite 4, other tiles sprite 6 and empty cells sprite 5.
          if ((cell & 0x4000) == 16384)
            sprite = 4;
          else if ((cell & 0x3FFF) != 0)
            sprite = 6;
          else
            sprite = 5;
        }
        drawImageAt(spriteImages[sprite], drawX, drawY);
        drawX += cellWidth;
      }
      drawY += cellHeight;
      cellIndex += MAP_W;
    }
  }
  
  /**
   * Map browse mode: the player scrolls the overview with the direction keys until fire is pressed
   * or 12 seconds pass, with music 1 playing.
   */
  private final void browseMap() {
    boolean done = false;
    stopSound();
    playSound(music1Id);
    playNextSound();
    long limit = 12000L;
    // Starts with the overview centered on the player.
    browseCol = mapObjects[0].getCol() - (boardCols >> 1);
    browseRow = mapObjects[0].getRow() - (boardRows >> 1);
    resetKeys();
    redrawAll = true;
    frameStart = System.currentTimeMillis();
    while (!done) {
      long loopStart = System.currentTimeMillis();
      // One step per frame in a single direction; fire ends the browse.
      if (leftHeld)
        browseCol--;
      else if (rightHeld)
        browseCol++;
      else if (upHeld)
        browseRow--;
      else if (downHeld)
        browseRow++;
      else if (fireHeld)
        done = true;
      // Clamped so the overview never shows beyond the map: at most MAP_W - boardCols columns and
      // MAP_H - boardRows rows.
      if (browseCol < 0)
        browseCol = 0;
      if (browseCol > MAP_W - boardCols)
        browseCol = MAP_W - boardCols;
      if (browseRow < 0)
        browseRow = 0;
      if (browseRow > MAP_H - boardRows)
        browseRow = MAP_H - boardRows;
      screenState = 14;
      repaint();
      serviceRepaints();
      if (frameStart + limit < System.currentTimeMillis())
        done = true;
      // Each frame takes at least 142 ms; only the positive remainder after the frame's work is
      // slept.
      sleepMs = 142L - (System.currentTimeMillis() - loopStart);
      if (sleepMs > 0L)
        Eq.sleep(sleepMs);
    }
    stopSound();
    redrawAll = true;
    System.gc();
  }
  
  /**
   * Draws the gravity icon (sprite 0 when gravity is positive, else sprite 1) and the flip
   * countdown as two green digits.
   */
  private final void drawGravityHud() {
    // Gravity icon and flip countdown
    drawImageAt((spriteImages[gravity > 0 ? 0 : 1]), gravityX, gravityY);

    String title = "";
    if (flipFrames < 10)
    	title = new StringBuffer().append(title).append("0").toString();
    title = new StringBuffer().append(title).append(flipFrames).toString();
    setRgb(0, 0, 0);
    fillRectAt(gravityX + cellWidth, gravityY, 16, 8);
    setRgb(0, 255, 0);
    drawBitmapText(title, gravityX + cellWidth, gravityY);
    }
    
    //Draw lives left
  private final void drawLivesHud() 
    {
    // Draws the lives count in red next to the icon at livesX; only one 8 px digit is cleared
    // first.
    setRgb(0, 0, 0);
    fillRectAt(livesX + cellWidth, livesY, 8, 8);
    setRgb(255, 0, 0); 
    drawBitmapText(new StringBuffer().append("")
                     .append(lives).toString(),
                   livesX + cellWidth, livesY);
  }
  
  /**
   * Draws collected/total as two-digit numbers: 3 of 12 shows 03/12.
   */
  private final void drawDiamondsHud() 
  {
    setRgb(0, 0, 0);
    fillRectAt(diamondsX + cellWidth, diamondsY, 40, 8);
    setRgb(0, 240, 240);
    String string = "";
    if (collectedCount < 10)
      string = new StringBuffer().append(string).append("0").toString();
    string = new StringBuffer().append(string).append(collectedCount).toString();
    string = new StringBuffer().append(string).append("/").toString();
    if (diamondCount < 10)
      string = new StringBuffer().append(string).append("0").toString();
    string = (new StringBuffer().append(string).append(diamondCount).toString());
    drawBitmapText(string, diamondsX + cellWidth, diamondsY);
  }

  /**
   * Pads the score to five digits, so 577 shows as 00577; scores of 100000 and more get no padding
   * and are wider.
   */
  private final void drawScoreHud() 
  {
    String title = "";
    setRgb(0, 0, 0);
    fillRectAt(scoreX + 8, scoreY, 40, 8);
    setRgb(240, 240, 0);
    //if less then 10000 add 0 to start for example 00577
    if (score < 10000)
        title = new StringBuffer().append(title).append("0").toString();
    //if less then 1000
    if (score < 1000)
        title = new StringBuffer().append(title).append("0").toString();
    //if less then 100
    if (score < 100)
        title = new StringBuffer().append(title).append("0").toString();

    if (score < 10)
        title = new StringBuffer().append(title).append("0").toString();

    title = new StringBuffer().append(title).append(score).toString();

    drawBitmapText(title, scoreX + 8, scoreY);
  }
  
  /**
   * Game thread: sets up the screen and layout, shows device info, loads resources, then loops
   * forever between the title menu and complete games.
   */
  public final void run() {
    // Decides whether paint draws straight to the screen or through offscreenImage.
    doubleBuffered = isDoubleBuffered();
    
    //Full screen on MIDP 2.0 or later
    if (Eq.getProfileMajor() >= 2) 
      {
        // Full-screen mode exists only on MIDP 2.0; the yield gives the size change a chance to
        // apply before getWidth and getHeight are read.
        setFullScreenMode(true);
        Thread.yield();
      } 
    needsRepaint = true;
    screenWidth = getWidth();
    screenHeight = getHeight();
    if (!doubleBuffered) 
      {
        offscreenImage = Image.createImage(screenWidth, screenHeight);
        offscreenGraphics = offscreenImage.getGraphics();
      }
    //Initialize sound if enabled
    if (soundOn)
      initSound();
    // Layout applies only when the screen is at least 101 px wide. For 176 by 208: 11 by 13 tiles,
    // both offsets 0, a 176 by 208 view and a 20 by 24 overview.
    if (screenWidth >= 101 && screenWidth >= 80) 
      {
      	//Measure max avaible columns
        viewCols = screenWidth / tileWidth;
        //Measure max avaible rows
        viewRows = screenHeight / tileHeight;
        if (viewCols > MAP_W) 
        {
          viewCols = MAP_W;
        }
        if (viewRows > MAP_H) {
          viewRows = MAP_H;
        }
        //Calculate start offsetX
        offsetX = screenWidth - viewCols * tileWidth >> 1;
        //Calculate start offsetY
        offsetY = screenHeight - viewRows * tileHeight >> 1;
        //Calculate game view widht
        viewWidth = screenWidth - (offsetX << 1);
        //Calculate game view height
        viewHeight = screenHeight - (offsetY << 1);
        // One tile row is given up for the two 8 px HUD rows below the play area.
        viewRows--;
        //Widht screen / cells
        boardCols = screenWidth / cellWidth - 2;
        // The overview loses two cells each way for its frame and is capped at the map size.
        boardRows = screenHeight / cellHeight - 2;
        boardCols = (boardCols > MAP_W) ? MAP_W : boardCols;
        boardRows = (boardRows > MAP_H) ? MAP_H : boardRows;
        //Start X pos in pixels
        boardX = (screenWidth - (boardCols + 2) * cellWidth) / 2;
        //Start Y pos in pixels 
        boardY = (screenHeight - (boardRows + 2) * cellHeight) / 2;
        //Gravity x position
        gravityX = offsetX;
        //Gravity y position
        gravityY = offsetY + viewRows * tileHeight;
        //lives x = offset + width bitmap
        livesX = offsetX + viewCols * tileWidth - 2 * cellWidth;
        //lives y = starty
        livesY = offsetY + viewRows * tileHeight;
        //Diamonds X  
        diamondsX = offsetX;
        //diamonds y
        diamondsY = gravityY + cellHeight;
        //Score x pos = start + width bitmap - 6 * cell width
        scoreX = offsetX + viewCols * tileWidth - 48;
        //score y pos
        scoreY = diamondsY;
        //Bar X after 3 cells
        barX = offsetX + 3 * cellWidth;
        //bar y position = offset y + screen rows * tile height
        barY = (offsetY + viewRows * tileHeight);
        //Bar length
        barMax = viewCols * tileWidth - 5 * cellWidth;
        // The bar starts full. For a 176 px view it is 176 - 40 = 136 px, starting three cells in.
        barProgress = barMax;
      }
    timeLeft = 240000L;
    infoLines[0] = new StringBuffer().append("MIDP: ").append
      (Eq.getProfileMajor()).append
      (".").append
      (Eq.getProfileMinor()).toString();
    infoLines[1] = new StringBuffer().append("Heap size: ").append
      (Eq.getTotalMemory()).toString();
    infoLines[2] = new StringBuffer().append("Buffered: ").append
      (doubleBuffered ? "yes" : "no").toString();
    infoLines[3] = new StringBuffer().append("Platform: ").append
      (Eq.getPlatform()).toString();
    infoLines[4] = new StringBuffer().append("Config: ").append
      (Eq.getConfiguration()).toString();
    infoLines[5] = new StringBuffer().append("Sound: ").append
      (SoundPlayer.isSupported()
       ? "enabled" : "disabled").toString();
    if (soundOn && SoundPlayer.isSupported()) {
      infoLines[6] = new StringBuffer().append("AMR: ").append
        (SoundPlayer.isContentTypeSupported
         (MimeTypes.contentTypes
          [MimeTypes.CONTENT_TYPE_AMR]) ? "yes" : "no").toString();
      infoLines[7] = new StringBuffer().append("MIDI: ").append
        (SoundPlayer.isContentTypeSupported
         (MimeTypes.contentTypes
          [MimeTypes.CONTENT_TYPE_MIDI]) ? "yes" : "no").toString();
    }
    // The info screen lasts up to 2 seconds in 100 ms steps, and any key ends it early.
    redrawAll = true;
    lastKey = -666;
    //Show device info for up to two seconds
    for (long waited = 0L; waited < 2000L; waited += 100L) {
      screenState = 2;
      repaint();
      serviceRepaints();
      if (lastKey != -666)
        break;
      Eq.sleep(100L);
    }
    // Without images nothing can be drawn, so a load failure ends the game here.
    try {
      loadImages("/eq/Data/Graphics/");
    } catch (Exception exception) {
      Eq.quitGame();
      return;
    }
      if (soundOn) {
        loadSounds();
      }
      // Every game starts from the title menu again once it ends.
      do {
        int menuResult = titleMenu();
        switch (menuResult) {
          //After press start
          case 0: 
          {
          // A new game has score 0 and 5 lives, starts at the highest unlocked level and discards
          // any snapshot.
          boolean finished = false;
          scoreDirty = true;
          score = 0;
          setLives(5); //Set start number of lives = 5
          
          //Current level = max avaible level
          currentLevel = maxLevel; 
          savedLevel = -1;
          
          levelSelect();
          
          //While game isn't finished 
          while (!finished) 
          {
            //Play level
            playLevel();
           //Check game status
            switch (gameStatus) 
            {
              // Aborted from the pause menu.
              case -2:
               //Stop sounds 
                stopSound();
                finished = true;
                break;
              // Life lost: after a 2 s pause, the same level is replayed unless no lives remain,
              // in which case name entry and game over follow.
              case -1:
                Eq.sleep(2000L);
                stopSound();
                if (lives == 0) {
                  enterName(score);
                  showGameOver();
                  finished = true;
                }
                break;
              //Next level
              case 1:
                // Level done: leftover time is converted to score, the next level is unlocked, and
                // beyond levelCap the win screen ends the game.
                stopSound();
                drainTime();

                //Current leve passed
                ++currentLevel;
                savedLevel = -1;
                if (currentLevel > levelCap) {
                  showWin();
                  enterName(score);
                  finished = true;

                } else {
                  if (currentLevel > maxLevel) {
                    maxLevel = currentLevel;
                  }
                }
                break;
            }
          }
          break;
          }
        }
        System.gc();
      } while (true);
  }
  
  /**
   * Prepares the level (a fresh load, or a restore of the snapshot when one exists for this
   * level), shows the intro for up to 8 seconds, then runs the play loop until gameStatus becomes
   * non-zero.
   */
  private final void playLevel() {
    boolean saved = false;
    mapUses = 3;
    stopSound();
    // A snapshot for this level exists, so the player is asked to start over or load it.
    if (savedLevel == currentLevel) {
      screenState = 15;
      repaint();
      serviceRepaints();
      switch (chooseMenuItem(newOrLoadItems, newOrLoadEnabled)) {
        case 1:
          {
          if (savedLevel == -1)
            break;
          System.gc();
          int packedLength = MAP_W * MAP_H >> 2;
          int cellIndex = 0;
          // Unpacks packedMap into mapData: low bits first, into the last cell of each group of
          // four. Floor cells get emptyTile, and walls get wallTile with bit 14 set.
          for (int index = 0; index < packedLength; index++) {
            short packed = (short) (0xff & packedMap[index]);
            for (int cell = 0; cell < 4; cell++) {
              int value;
              if ((value = (packed & 3)) == 0)
                mapData[cellIndex + 3 - cell] = 0;
              else if (value == 1)
                mapData[cellIndex + 3 - cell] = emptyTile;
              else if (value == 2) {
                mapData[cellIndex + 3 - cell] = wallTile;
                mapData[cellIndex + 3 - cell] |= 16384;
              }
              packed >>= 2;
            }
            cellIndex += 4;
          }
          // The bar restarts full; the play loop moves it back toward timeLeft one pixel per
          // frame.
          barProgress = barMax;
          timeLeft = savedTime;
          collectedCount = savedCollected;
          diamondsNeeded = savedDiamondsNeeded;
          gravity = savedGravity;
          flipFrames = savedFlipFrames;
          score = savedScore;
          specialCount = 0;
          // Objects are copied back into the start of the existing mapObjects array, with the
          // player first because the snapshot kept slot order.
          objectCount = savedObjectCount;
          currentLevel = savedLevel;
          int target = 0;
          for (int index = 0; index < savedObjectCount; index++) {
            switch (savedObjects[index].getType()) {
              case 3:
                mapObjects[target] = new Slider();
                ((Slider) mapObjects[target])
                  .copyFrom(((Slider) savedObjects[index]));
                break;
              case 2:
                mapObjects[target] = new Walker();
                mapObjects[target].copyFrom(savedObjects[index]);
                break;
              case 1:
                mapObjects[target] = new Pusher();
                mapObjects[target].copyFrom(savedObjects[index]);
                break;
              case 5:
                mapObjects[target] = new Spinner();
                mapObjects[target].copyFrom(savedObjects[index]);
                break;
              case 4:
                mapObjects[target] = new Shooter();
                ((Shooter) mapObjects[target])
                  .copyFrom(((Shooter) savedObjects[index]));
                break;
              case 16:
                mapObjects[target] = new Actor();
                ((Actor) mapObjects[target])
                  .copyState(((Actor) savedObjects[index]));
                break;
              case 17:
                mapObjects[target] = new Coin();
                mapObjects[target].copyFrom(savedObjects[index]);
                break;
              case 7:
                mapObjects[target] = new Blinker2();
                mapObjects[target].copyFrom(savedObjects[index]);
                specialCount++;
                break;
              case 18:
                mapObjects[target] = new Bonus();
                mapObjects[target].copyFrom(savedObjects[index]);
                break;
              case 9:
                mapObjects[target] = new Wanderer();
                mapObjects[target].copyFrom(savedObjects[index]);
                break;
              case 8:
                mapObjects[target] = new Blinker();
                mapObjects[target].copyFrom(savedObjects[index]);
                break;
              case 6:
                mapObjects[target] = new Cannon();
                mapObjects[target].copyFrom(savedObjects[index]);
                break;
              case 19:
                mapObjects[target] = new Chaser();
                mapObjects[target].copyFrom(savedObjects[index]);
                break;
            }
            // Each object is placed again with its new, compacted slot number.
            mapObjects[target].place(mapObjects[target].getCol(),
                                     mapObjects[target].getRow(), target);
            target++;
          }
          System.gc();
          break;
          }
        // Starting over discards the snapshot.
        case 0:
          savedLevel = -1;
          try {
            loadLevel(currentLevel);
          } catch (Exception exception) {
            Eq.quitGame();
          }
          break;
      }
    } else {
      savedLevel = -1;
      try {
        loadLevel(currentLevel);
      } catch (Exception exception) {
        Eq.quitGame();
      }
    }
    boolean skip = false;
    // Labels for the intro screen; the score is padded to five digits the same way as the HUD.
    levelLabel = "LEVEL ";
    livesLabel = "LIVES LEFT:";
    scoreLabel = "SCORE:";
    if (currentLevel < 10)
      levelLabel
        = new StringBuffer().append(levelLabel).append("0").toString();
    levelLabel
      = new StringBuffer().append(levelLabel).append(currentLevel).toString();
    livesLabel
      = new StringBuffer().append(livesLabel).append(lives).toString();
    if (score < 10000)
      scoreLabel
        = new StringBuffer().append(scoreLabel).append("0").toString();
    if (score < 1000)
      scoreLabel
        = new StringBuffer().append(scoreLabel).append("0").toString();
    if (score < 100)
      scoreLabel
        = new StringBuffer().append(scoreLabel).append("0").toString();
    if (score < 10)
      scoreLabel
        = new StringBuffer().append(scoreLabel).append("0").toString();
    scoreLabel
      = new StringBuffer().append(scoreLabel).append(score).toString();
    resetKeys();
    stopSound();
    playSound(music2Id);
    playNextSound();
    // The intro lasts at most 8 seconds; any key sets skip, which ends it on the next pass.
    frameStart = System.currentTimeMillis();
    long limit = 8000L;
    redrawAll = true;
    while (true) {
      if (skip) {
        stopSound();
        break;
      }
      long loopStart = System.currentTimeMillis();
      screenState = 8;
      repaint();
      serviceRepaints();
      if (System.currentTimeMillis() - frameStart >= limit)
        break;
      sleepMs = 142L - (System.currentTimeMillis() - loopStart);
      if (sleepMs > 0L)
        Eq.sleep(sleepMs);
      if (lastKey != -666)
        skip = true;
    }
    resetKeys();
    // The play loop runs while gameStatus is 0, and other code ends it through setGameStatus.
    gameStatus = 0;
    redrawAll = true;
    lastGcTime = System.currentTimeMillis();
    do {
      frameStart = System.currentTimeMillis();
      int moveY = 0;
      int moveX = 0;
      if (menuHeld) {
        // Save is offered only while playing and only once per playLevel call.
        if (gameStatus == 0 && !saved)
          pauseMenuEnabled[2] = true;
        else
          pauseMenuEnabled[2] = false;
        if (mapUses == 0)
          pauseMenuEnabled[1] = false;
        else
          pauseMenuEnabled[1] = true;
        switch (chooseMenuItem(pauseMenuItems, pauseMenuEnabled)) {
          // Map browsing freezes the level clock because frameStart is reset afterwards, and it
          // uses up one of the three browses.
          case 1:
            browseMap();
            frameStart = System.currentTimeMillis();
            mapUses--;
            break;
          // Quit drops the time to zero, which makes the player's step run every frame from then
          // on.
          case 3:
            timeLeft = 0L;
            break;
          case 2:
            snapshotLevel();
            saved = true;
            break;
          case 4:
            gameStatus = -2;
            break;
        }
        frameStart = System.currentTimeMillis();
        redrawAll = true;
      }
      // Every live object gets one update per frame, in slot order.
      for (int index = 0; index < objectCount; index++) {
        if (mapObjects[index] != null)
          mapObjects[index].update();
      }
      // Only one direction counts, checked in the order right, left, up, down.
      if (rightHeld)
        moveX = 1;
      else if (leftHeld)
        moveX = -1;
      else if (upHeld)
        moveY = -1;
      else if (downHeld)
        moveY = 1;
      // With fire held the player calls hitAt, otherwise collisionAt, with the same move.
      if (fireHeld)
        ((Slider) mapObjects[0]).hitAt((short) moveX, (short) moveY);
      else
        ((Slider) mapObjects[0])
          .collisionAt((short) moveX, (short) moveY);
      if (timeLeft == 0L)
        mapObjects[0].step();
      // Counts the flip down and flags the HUD so drawGameScreen can show it and finish it.
      if (flipFrames > 0) {
        flipDirty = true;
        flipFrames--;
      }
      // Target bar length is barMax * timeLeft / 240000, and scrollDelta is limited to one pixel
      // per frame. With barMax 136 and 120000 ms left the target is 68; a bar at 70 gets -1.
      scrollDelta = (int) (barMax * timeLeft / 240000L);
      if ((scrollDelta -= barProgress) != 0) {
        barDirty = true;
        scrollDelta = scrollDelta > 0 ? 1 : -1;
      }
      screenState = 10;
      repaint();
      serviceRepaints();
      playNextSound();
      // Class-wide animation counters advance once per frame, after drawing.
      Slider.nextFrame();
      Shooter.nextFrame();
      Spinner.nextFrame();
      Cannon.nextFrame();
      Blinker2.advanceFrame();
      Wanderer.advanceFrame();
      Coin.advanceFrame();
      Actor.advanceFrame();
      Bonus.advanceFrame();
      Blinker.nextFrame();
      Chaser.advanceFrame();
      Walker.nextFrame();
      Pusher.nextFrame();
      sleepMs = 142L - (System.currentTimeMillis() - frameStart);
      if (sleepMs > 0L)
        Eq.sleep(sleepMs);
      // A full System.gc runs at most once every 30 seconds.
      if ((nowTime = System.currentTimeMillis()) - lastGcTime >= 30000L) {
        lastGcTime = nowTime;
        System.gc();
      }
      // The clock drops by the wall time since the frame began, including the sleep, and stops at
      // 0.
      if ((timeLeft -= nowTime - frameStart) < 0L)
        timeLeft = 0L;
    } while (gameStatus == 0);
  }
  
  /**
   * Turns leftover time into score, taking 8000 ms and adding 8 points per frame. For example,
   * 20000 ms takes three frames (12000, 4000, 0) and gives 24 points.
   */
  private final void drainTime() {
    while (timeLeft > 0L) {
      frameStart = System.currentTimeMillis();
      playSound(jellySoundId);
      if ((timeLeft -= 8000L) < 0L)
        timeLeft = 0L;
      addScore(8);
      barDirty = true;
      // The delta is not limited to one pixel here; drawGameScreen keeps the bar within 0..barMax.
      scrollDelta = (int) (barMax * timeLeft / 240000L);
      scrollDelta -= barProgress;
      screenState = 10;
      repaint();
      serviceRepaints();
      playNextSound();
      sleepMs = 142L - (System.currentTimeMillis() - frameStart);
      if (sleepMs > 0L)
        Eq.sleep(sleepMs);
    }
    stopSound();
  }
  
  /**
   * Runs the title-style menu until confirmed and returns the chosen index. With a timeout other
   * than -1, it returns -1 after that many ms without a key, since each key restarts the timer.
   */
  private final int selectMenuItem(String[] items, byte curItem, int timeout) {
    boolean done = false;
    byte count = (byte) items.length;
    resetKeys();
    lastKey = -666;
    frameStart = System.currentTimeMillis();
    redrawAll = true;
    while (!done) {
      long now = System.currentTimeMillis();
      // Down (key 8 or action 6) and up (key 2 or action 1) wrap around; key 3 or fire confirms.
      switch (lastKey) {
        case KEY_NUM8:
        case DOWN:
          if (++curItem >= count)
            curItem = 0;
          frameStart = System.currentTimeMillis();
          lastKey = -666;
          break;
        case KEY_NUM3:
        case FIRE:
          frameStart = System.currentTimeMillis();
          done = true;
          lastKey = -666;
          break;
        case KEY_NUM2:
        case UP:
          if (--curItem < 0)
            curItem = (byte) (count - 1);
          frameStart = System.currentTimeMillis();
          lastKey = -666;
          break;
      }
      menuItems = items;
      menuSelection = curItem;
      screenState = 4;
      repaint();
      serviceRepaints();
      // State 17 matches no paint case, so this pass draws nothing new; without double buffering
      // it only copies the offscreen image again.
      screenState = 17;
      repaint();
      serviceRepaints();
      if (timeout != -1) {
        if (System.currentTimeMillis() - frameStart >= timeout) {
          return -1;
        }
      }
      sleepMs = 142L - (System.currentTimeMillis() - now);
      if (sleepMs > 0L)
        Eq.sleep(sleepMs);
    }
    return curItem;
  }
  
  /**
   * Runs the title menu until START is picked. With sound support it adds a sound toggle and an 8
   * s idle timeout that shows the hi-scores.
   */
  private final int titleMenu() {
    byte selection = 0;
    boolean done = false;
    if (SoundPlayer.isSupported()) {
      do {
        soundMenuItems[1] = new StringBuffer().append("SOUND ")
          .append(soundOn ? "ON" : "OFF")
          .toString();
        selection = (byte) selectMenuItem(soundMenuItems, selection, 8000);
        switch (selection) {
          case 2:
            Eq.quitGame();
            break;
          case 0:
            done = true;
            break;
          // Turning sound on initializes it and loads clips the first time; turning it off shuts
          // the manager down and marks clips for reloading.
          case 1:
            if (SoundPlayer.isSupported()) {
              soundOn = !soundOn;
              if (soundOn) {
                if (initSound() == 0 && !soundsLoaded)
                  loadSounds();
              } else {
                if (soundManager != null)
                  soundManager.shutdown();
                soundsLoaded = false;
              }
            }
            break;
          // Idle timeout: show the hi-scores, then return to the menu on START.
          case -1:
            showHighScoresTitle();
            selection = 0;
            break;
        }
      } while (!done);
    } else {
      // Without sound support there is no toggle and no timeout, and QUIT is index 1.
      do {
        selection = (byte) selectMenuItem(titleMenuItems, selection, -1);
        switch (selection) {
          case 1:
            Eq.quitGame();
            break;
          case 0:
            done = true;
            break;
        }
      } while (!done);
    }
    return selection;
  }
  
  /**
   * Shows the hi-score table for up to 10 seconds or until a key is pressed, with scores padded to
   * five digits and the bubbles given random positions and starting frames.
   */
  private final void showHighScoresTitle() {
    short i = 0;
    for (i = 0; i < hiScores.length; i++) {
      scoreStrings[i] = "";
      if (hiScores[i] < 10000)
        scoreStrings[i]
          = new StringBuffer().append(scoreStrings[i]).append("0").toString();
      if (hiScores[i] < 1000)
        scoreStrings[i]
          = new StringBuffer().append(scoreStrings[i]).append("0").toString();
      if (hiScores[i] < 100)
        scoreStrings[i]
          = new StringBuffer().append(scoreStrings[i]).append("0").toString();
      if (hiScores[i] < 10)
        scoreStrings[i]
          = new StringBuffer().append(scoreStrings[i]).append("0").toString();
      scoreStrings[i]
        = new StringBuffer().append(scoreStrings[i]).append(hiScores[i]).toString();
    }
    for (i = 0; i < 10; i++) {
      bubbleX[i]
        = (short) (Math.abs(random.nextInt()) % viewWidth);
      bubbleY[i]
        = (short) (Math.abs(random.nextInt()) % (viewHeight
                                                 - logoImage.getHeight()));
      bubbleFrame[i]
        = (byte) Math.abs(random.nextInt() % animFrames.length);
    }
    resetKeys();
    frameStart = System.currentTimeMillis();
    long limit = 10000L;
    boolean done = false;
    redrawAll = true;
    while (!done) {
      long loopStart = System.currentTimeMillis();
      screenState = 6;
      repaint();
      serviceRepaints();
      if (System.currentTimeMillis() - frameStart >= limit)
        break;
      sleepMs = 142L - (System.currentTimeMillis() - loopStart);
      if (sleepMs > 0L)
        Eq.sleep(sleepMs);
      if (lastKey != -666) {
        done = true;
        break;
      }
    }
  }
  
  /**
   * Lets the player pick any level from 1 to maxLevel. Right or down raises it, left or up lowers
   * it, each step plays a sound, and fire or key 3 starts.
   */
  private final void levelSelect() {
    boolean done = false;
    resetKeys();
    lastKey = -666;
    while (!done) {
      long loopStart = System.currentTimeMillis();
      switch (lastKey) {
        case FIRE:
        case KEY_NUM3:
          playSound(teleportSoundId);
          done = true;
          lastKey = -666;
          break;
        case RIGHT:
        case KEY_NUM6:
        case KEY_NUM8:
        case DOWN:
          if (currentLevel + 1 <= maxLevel) {
            currentLevel++;
            playSound(diamondSoundId);
          }
          lastKey = -666;
          break;
        case LEFT:
        case KEY_NUM4:
        case UP:
        case KEY_NUM2:
          if (currentLevel - 1 >= 1) {
            currentLevel--;
            playSound(diamondSoundId);
          }
          lastKey = -666;
          break;
      }
      playNextSound();
      screenState = 7;
      repaint();
      serviceRepaints();
      sleepMs = 142L - (System.currentTimeMillis() - loopStart);
      if (sleepMs > 0L)
        Eq.sleep(sleepMs);
    }
  }
  
  /**
   * Shows score and level for up to 3 seconds or until a key is pressed.
   */
  private final void showGameOver()
  {
    scoreLabel = "";
    levelLabel = "";
    resetKeys();
    if (score < 10000)
      scoreLabel = new StringBuffer().append(scoreLabel).append("0").toString();
    if (score < 1000)
      scoreLabel = new StringBuffer().append(scoreLabel).append("0").toString();
    if (score < 100)
      scoreLabel = new StringBuffer().append(scoreLabel).append("0").toString();
    if (score < 10)
      scoreLabel = new StringBuffer().append(scoreLabel).append("0").toString();
    scoreLabel = new StringBuffer().append(scoreLabel).append(score).toString();
    if (currentLevel < 10)
      levelLabel = new StringBuffer().append(levelLabel).append("0").toString();
    levelLabel = new StringBuffer().append(levelLabel).append(currentLevel).toString();
    frameStart = System.currentTimeMillis();
    long limit = 3000L;
    boolean done = false;
    redrawAll = true;
    while (!done) 
      {
      long loopStart = System.currentTimeMillis();
      screenState = 9;
      repaint();
      serviceRepaints();
      if (System.currentTimeMillis() - frameStart >= limit)
        break;
      sleepMs = 142L - (System.currentTimeMillis() - loopStart);
      if (sleepMs > 0L)
        Eq.sleep(sleepMs);
      if (lastKey != -666) 
      {
        done = true;
        break;
      }
    }
  }
  
  /**
   * Shows the win screen with bubbles over the whole view for up to 10 seconds or until a key is
   * pressed.
   */
  private final void showWin() 
  {
    for (short i = 0; i < 10; i = (short)(i + 1)) 
      {
      bubbleX[i] = (short) (Math.abs(random.nextInt()) % viewWidth);
      bubbleY[i] = (short) (Math.abs(random.nextInt()) % viewHeight);
      bubbleFrame[i] = (byte) Math.abs(random.nextInt() % animFrames.length);
    }
    boolean done = false;
    scoreLabel = "";
    if (score < 10000)
      scoreLabel = new StringBuffer().append(scoreLabel).append("0").toString();
    if (score < 1000)
      scoreLabel = new StringBuffer().append(scoreLabel).append("0").toString();
    if (score < 100)
      scoreLabel = new StringBuffer().append(scoreLabel).append("0").toString();
    if (score < 10)
      scoreLabel = new StringBuffer().append(scoreLabel).append("0").toString();
    scoreLabel = new StringBuffer().append(scoreLabel).append(score).toString();
    resetKeys();
    frameStart = System.currentTimeMillis();
    long limit = 10000L;
    redrawAll = true;
    while (!done) 
    {
      long loopStart = System.currentTimeMillis();
      screenState = 11;
      repaint();
      serviceRepaints();
      if (System.currentTimeMillis() - frameStart >= limit) {
	      break;
     }
      sleepMs = 142L - (System.currentTimeMillis() - loopStart);
      if (sleepMs > 0L)
        Eq.sleep(sleepMs);
      if (lastKey != -666) {
        done = true;
        break;
      }
    }
  }
  
  /**
   * Lets the player spell an 8-character name for a qualifying score and stores it at the found
   * slot; lower entries move down.
   */
  private final void enterName(int score) {
    int letter = 0;
    int position = 0;
    int slot = 0;
    boolean done = false;
    // Finds the first entry below the new score. With 400, 300, 200, 100 a score of 250 takes slot
    // 2; 100 or less takes no slot.
    while (slot < hiScores.length && hiScores[slot] >= score)
      slot++;
    if (slot >= hiScores.length)
      return;
    lastKey = -666;
    for (int i = 0; i < nameBuffer.length; i++)
      nameBuffer[i] = ' ';
    while (!done) {
      long loopStart = System.currentTimeMillis();
      // The current position always shows the selected letter, so the display follows every
      // change.
      nameBuffer[position] = nameAlphabet[letter];
      nameString = String.valueOf(nameBuffer);
      screenState = 12;
      repaint();
      serviceRepaints();
      switch (lastKey) {
        // Confirming turns a still-blank '_' into a space and moves to the next position; after
        // the eighth position entry ends.
        case KEY_NUM3:
        case FIRE:
          if (nameBuffer[position] == nameAlphabet[0])
            nameBuffer[position] = ' ';
          playSound(teleportSoundId);
          position++;
          if (position >= nameString.length()) {
            done = true;
          } else {
            letter = 0;
            nameBuffer[position] = nameAlphabet[0];
            Eq.sleep(100L);
          }
          lastKey = -666;
          break;
        // Right or down moves forward through the alphabet and left or up moves back, stopping at
        // either end.
        case KEY_NUM8:
        case KEY_NUM6:
        case RIGHT:
        case DOWN:
          if (letter + 1 < nameAlphabet.length) {
            letter++;
            playSound(diamondSoundId);
          }
          lastKey = -666;
          break;
        case KEY_NUM2:
        case KEY_NUM4:
        case LEFT:
        case UP:
          if (letter - 1 >= 0) {
            letter--;
            playSound(diamondSoundId);
          }
          lastKey = -666;
          break;
      }
      playNextSound();
      sleepMs = 142L - (System.currentTimeMillis() - loopStart);
      if (sleepMs > 0L)
        Eq.sleep(sleepMs);
    }
    // The name is copied so later edits to nameBuffer do not change the stored entry. The entries
    // from slot down move one place lower, and the last one drops out.
    char[] name = new char[nameBuffer.length];
    System.arraycopy(nameBuffer, 0, name, 0, nameBuffer.length);
    System.arraycopy(hiScores, slot, hiScores, slot + 1, hiScores.length - slot - 1);
    System.arraycopy(hiScoreNames, slot, hiScoreNames, slot + 1, hiScoreNames.length - slot - 1);
    hiScoreNames[slot] = name;
    hiScores[slot] = score;
  }
  
  /**
   * Draws a frame cols by rows cells in size from 8 px border sprites; cols and rows must be at
   * least 2.
   */
  private final void drawFrame(int x, int y, int cols,
                               int rows) {
    int right = x + (cols - 1) * cellWidth;
    int bottom = y + (rows - 1) * cellHeight;
    // Corner sprites 19 to 22 go top-left, bottom-left, top-right and bottom-right; 17 is the
    // vertical edge and 18 the horizontal edge.
    drawImageAt((spriteImages[19]), x, y);
    drawImageAt((spriteImages[20]), x, bottom);
    drawImageAt((spriteImages[21]), right, y);
    drawImageAt((spriteImages[22]), right, bottom);
    int sideY = y + cellHeight;
    for (int r = 0; r < rows - 2; r++) {
      drawImageAt((spriteImages[17]), x, sideY);
      drawImageAt((spriteImages[17]), right, sideY);
      sideY += cellHeight;
    }
    int sideX = x + cellWidth;
    for (int c = 0; c < cols - 2; c++) {
      drawImageAt((spriteImages[18]), sideX, y);
      drawImageAt((spriteImages[18]), sideX, bottom);
      sideX += cellWidth;
    }
  }
  
  /**
   * Runs the pop-up menu and returns the confirmed index. Moving skips disabled items and wraps
   * around; confirm works only on an enabled item.
   */
  private final int chooseMenuItem(String[] items, boolean[] enabled) {
    int selected = 0;
    // The selection starts at the first enabled item, so it is 0 when the first item is enabled.
    while (selected < items.length && !enabled[selected])
      selected++;
    menuLabels = items;
    menuEnabled = enabled;
    boolean done = false;
    resetKeys();
    while (!done) {
      frameStart = System.currentTimeMillis();
      switch (lastKey) {
        case KEY_NUM2:
        case UP:
          {
          // move up to the previous enabled item
          int steps = 0;
          while (true) {
            if (selected == 0)
              selected = items.length - 1;
            else
              selected--;
            steps++;
            // Stops after one full lap even if no item is enabled, so the loop always ends.
            if (steps >= items.length || enabled[selected]) {
              lastKey = -666;
              playSound(diamondSoundId);
              break;
            }
          }
          break;
          }
        case KEY_NUM3:
        case FIRE:
          if (enabled[selected]) {
            playSound(rockSoundId);
            done = true;
          }
          lastKey = -666;
          break;
        case DOWN:
        case KEY_NUM8:
          {
          // move down to the next enabled item
          int steps = 0;
          while (true) {
            if (selected == items.length - 1)
              selected = 0;
            else
              selected++;
            steps++;
            if (steps >= items.length || enabled[selected]) {
              playSound(diamondSoundId);
              break;
            }
          }
	      lastKey = -666;
	      break;
          }
      }
      //Align menu content
      menuIndex = selected;
      // paint state 16 draws the menu box over the game screen.
      screenState = 16;
      repaint();
      serviceRepaints();
      playNextSound();
      sleepMs = 142L - (System.currentTimeMillis() - frameStart);
      if (sleepMs > 0L)
        Eq.sleep(sleepMs);
    }
    return selected;
  }
}
