/*
 * Runs a MIDP full-screen canvas that loads packed game resources, drives a screen-state machine
 * from its own thread and draws the screens. The constructor parses the main resource index
 * (offset tables, texts, frame tables, sprite groups) and starts the loader thread. That thread's
 * run method first counts down through the splash, then loops about every 50 ms: poll the
 * debounced key, update the state named by the static screenState, apply any pendingSwitch
 * transition, and repaint. Vectors of [image ids, frame sequence] read from the UI resource feed
 * the drawing chain drawSequenceFromVector, drawFrameSequence, drawImagePart, while imageRefCounts
 * decides which images stay decoded. Level files fill a GameState, and sound goes through MMAPI
 * players kept in a fixed slot array.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.Prefs;

/**
 * Extends Canvas for painting and key events, and implements Runnable so the thread started in the
 * constructor runs the whole game loop in run().
 */
public final class GameCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Main index resource; the constructor reads it once, from its header int through its optional
   * screen and key-map block.
   */
  private String mainResPath = "/res.png";
  /**
   * UI resource; each row begins at the byte offset stored in offsets[4][row] and holds a short
   * array of image ids followed by a short array of frame indices.
   */
  private String uiResPath = "/resUI.bin";
  /**
   * Data-set resource; set n begins at offsets[1][n] and is parsed by loadTextSet.
   */
  private String dataSetsPath = "/resDataSets.bin";
  /**
   * Image pack; image i begins at offsets[3][i] and is stored as a short byte length followed by
   * the encoded image bytes.
   */
  private String imagesPath = "/resimg.png";
  /**
   * Decoded images indexed by image id; an entry is null while no loaded row or level references
   * it, or until the next sweep in updateImageRefs loads it.
   */
  private Image[] images;
  /**
   * Stays false during the splash countdown in run, and paint draws the loading overlay only while
   * it is true.
   */
  private boolean running = true;
  /**
   * Turned off around nested sprite loads in drawFrameSequence and selectSprite so those loads
   * neither bump the progress value nor force repaints.
   */
  private boolean showProgress = true;
  /**
   * Per-image count of the loaded rows and levels that use it; a sweep drops images whose count is
   * zero or less and loads referenced ones that are still null.
   */
  private byte[] imageRefCounts;
  /**
   * Offset tables from the main index; tables 1, 3, 4 and 5 are used here as data-set offsets,
   * image offsets, UI-row offsets and the per-map list whose length is the number of maps.
   */
  private int[][] offsets;
  private int[] numbers;
  /**
   * Three lazily filled rows used by nested sprite parts: list 0 for sprite type 9, list 1 for
   * type 39 and list 2 for type 63.
   */
  private Vector[] itemLists = new Vector[3];
  /**
   * Per nested sprite id: high byte is the sprite type, low byte the frame drawn from the matching
   * item list.
   */
  private short[] spriteInfo;
  /**
   * Two ints per image part: the first packs the source image id (top 8 bits) and source x and y
   * (12 bits each, biased by 2048); the second packs the transform (top 8 bits), width and height
   * (12 bits each).
   */
  private int[] frameTable;
  /**
   * Per frame, an int per part: bit 31 clear means an image part with an 11-bit part id and 10-bit
   * x and y offsets biased by 512; top bits 11 mark a nested sprite and top bits 10 a flag word
   * read by getFrameFlag.
   */
  private int[][] frameParts;
  /**
   * Per sequence key, the groups of short arrays read from the main index; the key for group set i
   * is sequenceKeys[i].
   */
  protected short[][][] spriteGroups;
  protected int[] sequenceKeys;
  /**
   * Text blocks whose lines are separated by newlines; getLine and getText pick single lines out
   * of them.
   */
  protected String[] texts;
  protected int[] counts;
  /**
   * Static screen size used by clipping and layout everywhere; the constructor may read a size
   * from the index but then sets 240 by 320.
   */
  static short screenWidth = 128;
  static short screenHeight = 128;
  /**
   * Optional pairs of raw key code and replacement code; keyPressed swaps a matching raw code for
   * its partner.
   */
  public byte[] keyMap = null;
  private Thread loader;
  /**
   * Key currently reported by pollKey; zero means no key, and resetInput clears it so a press acts
   * once.
   */
  private int heldKey = 0;
  /**
   * Countdown that delays the next report of heldKey while above zero; keyPressed sets -1 or 0 so
   * the next poll reports at once.
   */
  private byte keyRepeatTimer = 0;
  /**
   * Frames left after a release; a new press while it is still above zero is not treated as a
   * fresh first press.
   */
  private byte keyReleaseTimer = 0;
  /**
   * Set by keyReleased and consumed on the next pollKey, so a release is applied in the game
   * thread rather than in the event callback.
   */
  private int releasePending = 0;
  /**
   * Counts game frames for animation pulses; during the splash it counts down from 100 and paint
   * sets it to 1 to end the splash early.
   */
  public int tick = 0;
  /**
   * Selection on the current screen; on state 107 it also holds the chosen volume level 0 to 4.
   */
  public int cursor;
  /**
   * Largest scroll offset for the paged text screens, set each frame by handleCommand.
   */
  public int scrollPos;
  private int textX;
  private int textY;
  /**
   * Loading percentage; values above zero with running set make paint draw the loading screen,
   * while -1 or 0 hide it.
   */
  private byte progress;
  /**
   * Number of menu rows shown on the main menu, at most three.
   */
  private byte visibleLines;
  /**
   * System face, plain style, small size (Font constants 0, 0 and 8).
   */
  protected Font font = Font.getFont(0, 0, 8);
  /**
   * Row pitch for text: font height plus two pixels of spacing.
   */
  protected byte lineHeight = (byte)(this.font.getHeight() + 2);

  /**
   * Current screen id, static so both the loop in run and paint switch on it; ids used here are 0
   * to 4, 100, 101, 102, 103, 106 and 107.
   */
  public static byte screenState;

  /**
   * Screen to resume after the pause screen 102, saved by hideNotify and restored by keyPressed.
   */
  private byte savedState;
  /**
   * Menu id handed to gameData.variable once a load finishes; zero means none.
   */
  public byte nextScreen;
  /**
   * Screen to return to when an options, help or dialog screen closes.
   */
  public byte returnState;
  /**
   * UI row 2, loaded when the splash ends; it supplies panel tiles, arrows, the volume bar and
   * border pieces.
   */
  public Vector cursorSprites = new Vector();
  private Vector mainScreenParts = new Vector();
  /**
   * Created in run after the splash; paint and input code check it for null where they can run
   * before that.
   */
  private GameState gameData;
  private String[] pageLines;
  private String[] pageLinesAlt;
  /**
   * Set to end the main loop in run after the current frame.
   */
  private boolean finished = false;

  /**
   * While set, run still reads input but skips transitions and repainting, sleeping 50 ms per
   * frame instead.
   */
  public boolean paused = false;

  /**
   * Edit values for the options screen: music level 0 to 4, and the two auto-use rows as levels 0
   * to 9 that are stored times ten.
   */
  private int musicLevel;
  private int bloodLevel;
  private int spellLevel;
  private int optionRow;
  /**
   * Highlight rectangle for the tutorial overlays in paint; these fields are written outside the
   * code shown here.
   */
  public int cursorX;
  public int cursorY;
  public int cursorX2;
  public int cursorW;
  public int cursorH;
  /**
   * Acts as the sound switch: playMusic and playEffect return at once while it is false, so code
   * that stops music sets it true first.
   */
  protected boolean drawWorld = true;
  /**
   * Music volume 0 to 4; levels 1 to 4 map to VolumeControl levels 20, 40, 60 and 80, and 0 leaves
   * the level unchanged.
   */
  protected byte volumeLevel = 2;
  /**
   * Chooses between the in-game dialog (true) and the title-menu dialog (false) when ItemDialog is
   * opened.
   */
  protected boolean inGameMenu = false;

  /**
   * Last non-zero volume chosen, so returning from the ending screen can restore music.
   */
  private int lastLevel = 0;

  protected ItemDialog controller;
  /**
   * Intro phase for paint: 0 draws the splash or title animation, 1 draws a plain fill.
   */
  private byte introStage = 0;

  /**
   * Menu option lines; while non-null, drawSelectionPanel draws the menu selector.
   */
  private String[] menuLines = null;

  /**
   * UI rows 5, 3, 7 and 8, loaded the first time a level loads and released by clearLists; rowSet3
   * supplies the digit glyphs for drawTextSprites.
   */
  protected Vector rowSet5 = new Vector();
  protected Vector rowSet3 = new Vector();
  protected Vector rowSet7 = new Vector();
  protected Vector rowSet8 = new Vector();

  /**
   * UI row 4, the menu and volume artwork, loaded with a sweep when menus are shown.
   */
  private Vector hudParts = new Vector();
  /**
   * UI row 87, whose frames animate on the loading screen.
   */
  private Vector effectParts = new Vector();

  /**
   * Data sets 0 to 6 parsed by loadTextSet on the first level load; each vector is laid out as
   * loadTextSet describes.
   */
  protected Vector textSet0 = new Vector();
  protected Vector textSet1 = new Vector();
  protected Vector textSet2 = new Vector();
  protected Vector textSet5 = new Vector();
  protected Vector textSet3 = new Vector();
  protected Vector textSet4 = new Vector();
  protected Vector textSet6 = new Vector();

  /**
   * Drives the loading animation; wraps to zero after 1000 so the frame math stays small.
   */
  private int animCounter = 0;

  /**
   * When above zero, drawImagePart draws from this image id instead of the one in the frame table;
   * 0 means no override.
   */
  private int forcedImage = 0;

  /**
   * Slot 0 holds the music player (MIDI); slots 1 to 5 hold WAV effect players for sound ids 21 to
   * 25.
   */
  private Player[] players = new Player[6];
  /**
   * Last music id and loop count started, kept so the pause screen can restart the same track on
   * resume.
   */
  byte currentMusic = -1;
  byte loopCount = -1;

  protected byte[] byteBufferA = new byte[2];
  protected byte[] byteBufferB = new byte[8];
  protected byte[] byteBufferC = new byte[12];

  /**
   * Line of texts[9] shown as the loading hint, picked at random from 0 to 7 in loadLevel.
   */
  private byte hintIndex = 0;

  /**
   * While true, leaving the pause screen resumes the game; when false, a key press there quits.
   */
  private boolean canReturn = true;
  boolean inTransition = false;
  /**
   * Counts splash iterations in run; paint moves to the next splash image once it reaches
   * Prefs.splashDelay.
   */
  private int frameCounter = 0;
  /**
   * Set by input handling in the first switch of run and consumed by the second switch, which
   * performs the screen change.
   */
  boolean pendingSwitch = false;

  /**
   * True until the first confirm on the volume screen 107, which then prepares the help pages and
   * defaults.
   */
  private boolean firstRun = false;

  /**
   * Spacing in frames between the scripted steps of each tutorial; step k fires when the counter
   * equals k times this value.
   */
  private short menuStep = 10;

  /**
   * One entry per map index; run passes the entry for the current map to playMusic as the track
   * id.
   */
  byte[] levelDifficulty = { 7, 7, 5, 5, 2, 2, 2, 2, 1, 2, 7, 6, 4, 4, 4, 4, 1, 4, 8, 8, 1, 8, 6, 8, 1, 8, 3, 3, 3, 3, 3, 3, 3, 3, 1, 3, 8, 9, 9, 9, 9, 11, 11, 2, 2, 2, 2, 2, 2, 2, 1, 7, 5, 5, 2, 2, 2, 10, 1, 1, 1, 1, 10, 10 };

  private static boolean loadingBlock = false;
  private int endingStage = 0;
  /**
   * Images for the ending screen 106; both are cleared and garbage collected when that screen
   * moves on.
   */
  private Image bgImage = null;
  private Image endImage = null;
  /**
   * While true, hideNotify returns without pausing; showNotify clears it.
   */
  public boolean shown = false;

  /**
   * Off-screen buffer for the grayscale render of state 101, recreated each frame and dropped once
   * its pixels are read.
   */
  private Image snapshot;

  private Graphics snapshotGraphics;
  boolean grayscaleMode = false;

  /**
   * Parses the main index in a fixed order, each read depending on the one before, then loads the
   * first UI row and starts the loader thread. Any exception is caught and ignored, so fields not
   * reached keep their initial values.
   */
  public GameCanvas() {
    try {
      setFullScreenMode(true);
      InputStream in = getClass().getResourceAsStream(this.mainResPath);
      DataInputStream di = new DataInputStream(in);
      // The header packs the number of offset tables in its top byte and, in bit 23, whether a
      // screen-size and key-map block follows the sprite groups.
      int header = di.readInt();
      boolean hasExtra = ((header >> 23 & 0x1) != 0);

      this.offsets = new int[header >> 24][];
      for (int i = 0; i < this.offsets.length; i++) {
        this.offsets[i] = ((int[])readArray(di, 0, 1));
      }
      // The image count is the length of offset table 3, one offset per packed image.
      this.images = new Image[this.offsets[3].length];

      this.imageRefCounts = new byte[this.images.length];
      for (int i = 0; i < this.imageRefCounts.length; i++) {
        this.imageRefCounts[i] = 0;
      }
      // Skips a UTF string that nothing here uses.
      di.readUTF();
      this.texts = ((String[])readArray(di, 0, 0));
      this.counts = ((int[])readArray(di, 0, 1));
      this.numbers = ((int[])readArray(di, 0, 1));
      this.spriteInfo = ((short[])readArray(di, 0, 2));

      for (int i = 0; i < this.itemLists.length; i++) {
        this.itemLists[i] = new Vector();
      }
      // Two ints per frame-table entry; the first allocation only sizes the fixed-length read on
      // the next line.
      this.frameTable = new int[di.readShort() << 1];
      this.frameTable = ((int[])readArray(di, this.frameTable.length, 1));
      short frameCount = di.readShort();
      this.frameParts = new int[frameCount][];
      for (int i = 0; i < frameCount; i++) {
        this.frameParts[i] = ((int[])readArray(di, 0, 1));
      }
      // The count is stored as a byte read signed: a stored 200 reads as -56 and becomes 200, and
      // a stored 0 becomes 256.
      int seqCount = di.readByte();
      if (seqCount <= 0) {
        seqCount += 256;
      }
      this.sequenceKeys = new int[seqCount];
      this.spriteGroups = new short[seqCount][][];
      for (int i = 0; i < seqCount; i++) {
        this.sequenceKeys[i] = di.readInt();
        byte groupCount = di.readByte();
        this.spriteGroups[i] = new short[groupCount][];
        for (int j = 0; j < groupCount; j++) {
          this.spriteGroups[i][j] = ((short[])readArray(di, 0, 2));
        }
      }
      // Optional block: one unused byte, a screen size, then keyLen pairs of raw and mapped key
      // codes.
      if (hasExtra) {
        di.readByte();
        screenWidth = di.readShort();
        screenHeight = di.readShort();
        byte keyLen = di.readByte();
        if (keyLen > 0) {
          // keyLen pairs take keyLen << 1 bytes; for example 3 pairs read 6 bytes.
          this.keyMap = ((byte[])readArray(di, keyLen << 1, 3));
        }
      }
      di.close();
      // The fixed 240 by 320 size replaces any size read from the block above.
      screenWidth = 240;
      screenHeight = 320;
      // Flags 3 make this load count and decode the title images at once, and loading set 0 primes
      // the data-set reader.
      loadMapRows(0, this.mainScreenParts, true);
      loadTextSet(0, new Vector());
      // The loader thread runs run(): splash countdown first, then the game loop until finished is
      // set.
      this.loader = new Thread(this);
      this.loader.start();
    } catch (Exception e) {}
  }

  /**
   * Empties a GameState and gives back its image references; the level's images are only freed at
   * the next sweep, which loadLevel triggers after loading the new level.
   */
  final void clearState(GameState state) {
    state.sprites.removeAllElements();
    state.effects.removeAllElements();
    // Must run before imageIds is nulled; flags 0 decrement each count without a sweep, so images
    // shared with the next level stay decoded.
    updateImageRefs(state.imageIds, 0);
    state.imageIds = null;
    state.header = null;
    state.mapInfo = null;
    state.actorData = null;
    state.scriptTexts = null;
    state.scripts = null;
    state.tileMap = null;
  }

  /**
   * Reads /resmapN.bin into state, then loads any still-empty UI rows and data sets and finally
   * references and decodes the level images. Returns false only for a map index outside
   * offsets[5]; read errors inside the file are caught, leaving state partly filled, and the
   * method still returns true.
   */
  final boolean loadLevel(int levelIndex, GameState state, boolean fresh) {
    clearState(state);
    // -1 hides the loading screen; it is set to 10 below only when a screen is already active, so
    // the first load from the constructor path shows nothing.
    this.progress = -1;
    if ((this.offsets[5] == null) || (levelIndex < 0) || (levelIndex >= this.offsets[5].length)) {
      return false;
    }
    // For map 3 the path is "/resmap3.bin".
    String path = new StringBuffer("/resmap").append(levelIndex).append(".bin").toString();
    if (screenState > 0) {
      this.hintIndex = ((byte)this.gameData.random(8));
      this.progress = 10;
    }
    InputStream in = getClass().getResourceAsStream(path);
    DataInputStream di = new DataInputStream(in);
    try
    {
      try
      {
        di.readUTF();
        // The level's image ids, referenced after all reads so the single sweep at the end decodes
        // them together.
        state.imageIds = ((short[])readArray(di, 0, 2));

        // Item names and item values form script slot 0 of the level, stored below.
        String[] itemNames = (String[])readArray(di, 0, 0);
        int[] items = (int[])readArray(di, 0, 1);
        // Fixed 12-byte header; bytes 6 to 9 feed the metrics computed at the end.
        state.header = new byte[12];
        di.readFully(state.header);
        state.mapInfo = ((int[])readArray(di, 5, 1));

        short actorCount = di.readShort();
        if (actorCount > 0) {
          // Actor data is a pair of shorts per actor, so 4 actors read 8 shorts.
          state.actorData = ((short[])readArray(di, actorCount << 1, 2));
        }
        // Two tile layers stored as bytes and widened to unsigned, for example a stored byte -3
        // becomes 253.
        for (int i = 0; i < 2; i++) {
          short len = di.readShort();
          state.tileLayers[i] = new short[len];
          for (int j = 0; j < len; j++) {
            state.tileLayers[i][j] = ((short)di.readByte());
            if (state.tileLayers[i][j] < 0) {
              state.tileLayers[i][j] = ((short)(state.tileLayers[i][j] + 256));
            }
          }
        }
        short eventCount = di.readShort();
        // One extra slot so slot 0 holds the level items and events fill slots 1 to eventCount.
        state.scriptTexts = new String[eventCount + 1][];
        state.scripts = new int[eventCount + 1][];
        state.scriptTexts[0] = itemNames;
        state.scripts[0] = items;
        for (int i = 0; i < eventCount; i++) {
          state.scriptTexts[(i + 1)] = ((String[])readArray(di, 0, 0));
          state.scripts[(i + 1)] = ((int[])readArray(di, 0, 1));
        }
        // Width and height are read as signed bytes, so each is at most 127.
        byte width = di.readByte();
        byte height = di.readByte();
        // The tile map is indexed as tileMap[row][column], each row a fixed-length read of width
        // ints.
        state.tileMap = new int[height][];
        for (int i = 0; i < height; i++) {
          state.tileMap[i] = ((int[])readArray(di, width, 1));
        }
        // For width 10, height 8 and header bytes 6 and 9 both 16, metrics[8] is 10*16 + 8*16 =
        // 288; metrics[9] mixes bytes 8 and 7 the same way.
        state.metrics[8] = ((short)(width * state.header[6] + height * state.header[9]));
        state.metrics[9] = ((short)(height * state.header[8] + width * state.header[7]));
        state.metrics[10] = width;
        state.metrics[11] = height;
      } catch (Exception e) {}
      di.close();

      // Each row set and data set is loaded only when empty, so they persist across levels until
      // clearLists empties them.
      if (this.rowSet5.size() == 0) {
        this.loadMapRows(5, this.rowSet5, false);
      }
      if (this.rowSet3.size() == 0) {
        this.loadMapRows(3, this.rowSet3, false);
      }
      if (this.rowSet7.size() == 0) {
        this.loadMapRows(7, this.rowSet7, false);
      }
      if (this.rowSet8.size() == 0) {
        this.loadMapRows(8, this.rowSet8, false);
      }
      if (this.textSet0.size() == 0) {
        this.loadTextSet(0, this.textSet0);
      }
      if (this.textSet1.size() == 0) {
        this.loadTextSet(1, this.textSet1);
      }
      if (this.textSet2.size() == 0) {
        this.loadTextSet(2, this.textSet2);
      }
      if (this.textSet3.size() == 0) {
        this.loadTextSet(3, this.textSet3);
      }
      if (this.textSet4.size() == 0) {
        this.loadTextSet(4, this.textSet4);
      }
      if (this.textSet5.size() == 0) {
        this.loadTextSet(5, this.textSet5);
      }
      if (this.textSet6.size() == 0) {
        this.loadTextSet(6, this.textSet6);
      }

      // Flags 3 add a reference for each level image and sweep, loading missing images with
      // progress shown and freeing those whose counts dropped to zero in clearState.
      updateImageRefs(state.imageIds, 3);
      if (this.progress != -1) {
        this.progress = 100;
        this.progress = -1;
      }
    } catch (Exception e) {}

    return true;
  }

  /**
   * Reads a typed array: type 0 UTF strings, 1 ints, 2 shorts, 3 raw bytes. A len of zero or less
   * means a short count is read first; a count of zero or less returns null. Any I/O error is
   * rethrown unchecked through sneakyThrow.
   */
  protected static Object readArray(DataInputStream in, int len, int type) {
    try {
      Object result = null;
      if (len <= 0) {
        len = in.readShort();
      }
      if (len <= 0) {
        return result;
      }
      switch (type)
      {
      case 0:
        result = new String[len];
        for (int i = 0; i < len; i++) {
          ((String[])result)[i] = in.readUTF();
        }
        break;
      case 1:
        result = new int[len];
        for (int i = 0; i < len; i++) {
          ((int[])result)[i] = in.readInt();
        }
        break;
      case 2:
        result = new short[len];
        for (int i = 0; i < len; i++) {
          ((short[])result)[i] = in.readShort();
        }
        break;
      case 3:
        result = new byte[len];
        in.readFully((byte[])result);
      }

      return result;
    } catch (Throwable t) {
      // Rethrows unchecked so this helper needs no throws clause and callers' catch blocks still
      // see the original exception.
      throw sneakyThrow(t);
    }
  }

  /**
   * Writes arrays in readArray's layout with the same type codes, always with a short count
   * prefix, so data written here must be read back with len 0; null writes a count of 0, which
   * readArray returns as null.
   */
  protected static void writeArray(DataOutputStream out, Object val, int type)
  {
    try {
      if (val == null) {
        out.writeShort(0);
        return;
      }
      switch (type)
      {
      case 0:
        out.writeShort(((String[])val).length);
        for (int i = 0; i < ((String[])val).length; i++) {
          out.writeUTF(((String[])val)[i]);
        }
        return;
      case 1:
        out.writeShort(((int[])val).length);
        for (int i = 0; i < ((int[])val).length; i++) {
          out.writeInt(((int[])val)[i]);
        }
        return;
      case 2:
        out.writeShort(((short[])val).length);
        for (int i = 0; i < ((short[])val).length; i++) {
          out.writeShort(((short[])val)[i]);
        }
        return;
      case 3:
        out.writeShort(((byte[])val).length);
        out.write((byte[])val);
        return;
      }
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Reads field index of record group from a vector built by loadTextSet. Element 1 holds the
   * field codes and record g sits at elements 2g+2 (strings) and 2g+3 (ints). A string field
   * stores the string into out[0] and returns 0; a numeric field returns a bit range of one int.
   * Out-of-range group or field returns 0.
   */
  static int decodeField(Vector data, int group, int index, int extra, String[] out, boolean flag)
  {
    // Record 0 maps to elements 2 and 3, record 1 to 4 and 5, and so on.
    int j = (group << 1) + 2;
    // The record needs both its string and int arrays, so j + 1 must be inside the vector.
    if (j + 1 >= data.size()) {
      return 0;
    }
    int[] ints = (int[])data.elementAt(1);
    if (index >= ints.length) {
      return 0;
    }
    // low byte: type (0 = string), then index, bit shift and bit count
    int packed = ints[index];
    int strIndex = packed >> 8 & 0xFF;
    int shift = packed >> 16 & 0xFF;
    int bits = packed >>> 24;
    // Low byte 0 marks a string field; strIndex then indexes the record's strings.
    if ((packed & 0xFF) == 0) {
      if (out != null) {
        out[0] = ((String[])data.elementAt(j))[strIndex];
      }
      return 0;
    }
    int[] dataInts = (int[])data.elementAt(j + 1);
    // With strIndex 1, shift 4, bits 3 and ints[1] = 0xF0: 0xF0 >> 4 = 15, masked with 7 gives 7.
    int value = dataInts[strIndex] >> shift;
    // A width of 32 or more keeps all shifted bits, since 1 << 32 would not form a valid mask.
    if (bits < 32)
      value &= (1 << bits) - 1;
    return value;
  }

  /**
   * Flag bit 0 increments each listed image's count and otherwise decrements it; flag bit 1 then
   * sweeps all images, freeing those with counts of zero or less and loading referenced ones still
   * null from the image pack in one forward pass.
   */
  private void updateImageRefs(short[] ids, int flags) {
    if (ids != null) {
      for (int i = 0; i < ids.length; i++) {
        short imgid = ids[i];
        // Ids outside the image table are ignored, so bad ids cannot break the counts.
        if ((imgid >= 0) && (imgid < this.images.length)) {
          if ((flags & 0x1) != 0) {
            this.imageRefCounts[imgid]++;
          }
          else {
            this.imageRefCounts[imgid]--;
          } } }
    }
    // Without bit 1 only the counts change; images appear or disappear at the next call that
    // sweeps.
    if ((flags & 0x2) != 0) {
      int miss = 0;
      for (int i = 0; i < this.imageRefCounts.length; i++) {
        if (this.imageRefCounts[i] <= 0) {
          this.images[i] = null;
        } else if (this.images[i] == null) {
          miss++;
        }
      }
      if (miss > 0) {
        // The loading screen appears only when a screen is active, no progress is running yet, and
        // showProgress allows it.
        if ((screenState > 0) && (this.progress <= 0) && (this.showProgress)) {
          this.progress = 10;
        }
        int loaded = 0;
        // Loading fills the span from the current progress to 100.
        int portion = 100 - this.progress;
        try {
          InputStream in = getClass().getResourceAsStream(this.imagesPath);
          DataInputStream di = new DataInputStream(in);
          // The stream starts at image 0; the pass then either reads an image or skips to the next
          // offset, so reading an image must leave the stream at the next image's offset.
          di.skipBytes(this.offsets[3][0]);
          for (int i = 0; i < this.imageRefCounts.length; i++) {
            // Each image is stored as a short length followed by that many encoded bytes passed to
            // Image.createImage.
            if ((this.imageRefCounts[i] > 0) && (this.images[i] == null)) {
              int len = di.readShort();
              byte[] data = new byte[len];
              di.readFully(data);
              this.images[i] = Image.createImage(data, 0, len);
              loaded++;
              if ((screenState > 0) && (this.showProgress)) {
                // With progress starting at 10 (portion 90) and 3 missing images, after the first
                // load progress is 100 - 90 + 90*1/3 = 40.
                this.progress = ((byte)(100 - portion + portion * loaded / miss));
                repaintNow();
              }
            }
            else {
              // The last image has no following offset to skip to, so the pass stops there.
              if (i + 1 >= this.imageRefCounts.length) {
                break;
              }
              // Skips exactly this image's bytes, the gap between its offset and the next one.
              di.skipBytes(this.offsets[3][(i + 1)] - this.offsets[3][i]);
            }
          }
          if ((this.progress >= 0) && (this.showProgress) && (!this.inTransition)) {
            this.progress = -1;
          }
          this.progress = -1;
          di.close();
        } catch (Exception e) {}
      }
    }
  }

  /**
   * Element 0 of a row vector is its image id array; its references are given back with flags
   * before the vector is emptied.
   */
  private void releaseVector(Vector arr, int flags) {
    if (arr.size() > 0)
      updateImageRefs((short[])arr.elementAt(0), flags);
    arr.removeAllElements();
  }

  /**
   * Replaces target with UI row rowIndex as [image ids, frame indices]. The old contents are
   * released first, then the new images referenced; showProg picks flags 3 (count and sweep now)
   * or 1 (count only, decoded at a later sweep). Always returns true, even when reading fails.
   */
  private boolean loadMapRows(int rowIndex, Vector target, boolean showProg) {
    releaseVector(target, 0);
    InputStream in = getClass().getResourceAsStream(this.uiResPath);
    DataInputStream di = new DataInputStream(in);
    short[] imgs = null;
    try {
      try {
        // The row starts at its offset from table 4 from the start of the UI resource.
        di.skipBytes(this.offsets[4][rowIndex]);
        imgs = (short[])readArray(di, 0, 2);
        short[] sequence = (short[])readArray(di, 0, 2);
        target.addElement(imgs);
        target.addElement(sequence);
      } catch (Exception e) {}
      // Adds 5 to a visible progress bar per row loaded, never reaching 100.
      if ((screenState > 0) && (this.showProgress) && (this.progress + 5 < 100)) {
        this.progress = ((byte)(this.progress + 5));
      }
      di.close();
      updateImageRefs(imgs, showProg ? 3 : 1);
    } catch (Exception e) {}
    return true;
  }

  /**
   * Fills target with data set setIndex: field names, field codes, then a strings array and an
   * ints array per record, the layout decodeField reads. Read errors are caught, so a short set
   * leaves target partly filled; always returns true.
   */
  private boolean loadTextSet(int setIndex, Vector target) {
    target.removeAllElements();
    InputStream in = getClass().getResourceAsStream(this.dataSetsPath);
    DataInputStream di = new DataInputStream(in);
    try
    {
      try
      {
        // The set begins at its offset from table 1.
        di.skipBytes(this.offsets[1][setIndex]);
        short fieldCount = di.readShort();
        short recordCount = di.readShort();
        String[] fieldNames = (String[])readArray(di, fieldCount, 0);
        int[] fieldCodes = (int[])readArray(di, fieldCount, 1);
        // Names at element 0 and codes at element 1, so records start at element 2.
        target.addElement(fieldNames);
        target.addElement(fieldCodes);
        short stringCount = di.readShort();
        short intCount = di.readShort();
        // Every record has the same stringCount strings and intCount ints, read in that order.
        for (int i = 0; i < recordCount; i++) {
          String[] strings = new String[stringCount];
          for (int j = 0; j < stringCount; j++) {
            strings[j] = di.readUTF();
          }
          target.addElement(strings);
          int[] ints = new int[intCount];
          for (int j = 0; j < intCount; j++) {
            ints[j] = di.readInt();
          }
          target.addElement(ints);
        }
      } catch (Exception e) {}
      di.close();
    } catch (Exception e) {}
    return true;
  }

  /**
   * Draws frame frame of a sequence (taken modulo its length) at x, y, either all parts (partIndex
   * < 0) or only part partIndex. Image parts go to drawImagePart; nested-sprite parts draw a frame
   * from the matching item list, loading that list on first use.
   */
  final void drawFrameSequence(Graphics g, short[] sequenceRef, int x, int y, int frame, int partIndex, short[] clip)
  {
    int frameCount = sequenceRef.length;
    // Frame numbers wrap, so frame 7 of a 3-frame sequence draws frame 1; the frame's index then
    // picks its parts.
    int frameIndex = frame % frameCount;
    int[] parts = this.frameParts[sequenceRef[frameIndex]];
    for (int i = 0; i < parts.length; i++) {
      if ((partIndex < 0) || (i == partIndex)) {
        // each part packs an image id and an x/y offset biased by 512; the top bits mark nested sprites
        if (parts[i] >> 31 == 0) {
          // A part with x field 520 and y field 500 is drawn 8 right and 12 up from x, y.
          drawImagePart(g, parts[i] >> 20 & 0x7FF, x + ((parts[i] >> 10 & 0x3FF) - 512), y + ((parts[i] & 0x3FF) - 512), clip, 0, screenWidth, screenHeight);
        } else {
          // Shifting the signed part right by 30 yields -1 for top bits 11 (nested sprite) and -2
          // for top bits 10 (flag word, not drawn).
          int flags = parts[i] >> 30;
          if (flags == -1) {
            int id = parts[i] >> 20 & 0x3FF;
            int dx = (parts[i] >> 10 & 0x3FF) - 512;
            int dy = (parts[i] & 0x3FF) - 512;
            // The nested sprite's type selects which item list to draw from and its low byte is
            // the frame within that list.
            int typeFlag = this.spriteInfo[id] >> 8 & 0xFF;
            int subIndex = this.spriteInfo[id] & 0xFF;
            int listIndex = 0;
            // Each list is loaded once, with progress display turned off so drawing never triggers
            // the loading screen.
            if (typeFlag == 9) {
              listIndex = 0;
              if (this.itemLists[listIndex].size() == 0) {
                this.showProgress = false;
                loadMapRows(typeFlag, this.itemLists[listIndex], true);
                this.showProgress = true;
              }
            } else {
              if (typeFlag == 39) {
                listIndex = 1;
                if (this.itemLists[listIndex].size() == 0) {
                  this.showProgress = false;
                  loadMapRows(typeFlag, this.itemLists[listIndex], true);
                  this.showProgress = true;
                }
              }
              else if (typeFlag == 63) {
                listIndex = 2;
                if (this.itemLists[listIndex].size() == 0) {
                  this.showProgress = false;
                  loadMapRows(typeFlag, this.itemLists[listIndex], true);
                  this.showProgress = true;
                }
              }
            }
            // All parts of the nested frame draw from the list's first image id rather than their
            // own image ids.
            this.forcedImage = ((short[])this.itemLists[listIndex].elementAt(0))[0];
            drawSequenceFromVector(g, this.itemLists[listIndex], x + dx, y + dy, subIndex, -1, clip);
            // Reset so later image parts use the frame table's image again.
            this.forcedImage = 0;
          }
        }
      }
    }
  }

  /**
   * Vectors with fewer than two elements have no frame sequence yet and are skipped.
   */
  final void drawSequenceFromVector(Graphics g, Vector data, int x, int y, int frame, int partIndex, short[] clip) {
    if (data.size() < 2)
      return;
    drawFrameSequence(g, (short[])data.elementAt(1), x, y, frame, partIndex, clip);
  }

  /**
   * Draws frame-table entry index centred on x, y, cropped to clip (left, top, right, bottom) and
   * to the screen. Each image part is centred by half its width and height, trimmed to the source
   * image's bounds, and drawn with the transform stored in the entry. The clip is reset to the
   * full screen afterwards.
   */
  final void drawImagePart(Graphics g, int index, int x, int y, short[] clip, int opts, int scrW, int scrH)
  {
    // Each entry takes two ints, so entry 5 starts at frameTable[10].
    int i = index << 1;
    Image img = null;
    // forcedImage overrides the entry's own image id; see drawFrameSequence.
    if (this.forcedImage > 0) {
      img = this.images[this.forcedImage];
    } else {
      img = this.images[(this.frameTable[i] >>> 24)];
    }
    // Source offsets are biased by 2048, so a stored 2058 is x 10 and 2038 is x -10.
    int imgX = (this.frameTable[i] >> 12 & 0xFFF) - 2048;
    int imgY = (this.frameTable[i] & 0xFFF) - 2048;
    // Transform codes 0 to 5 map to drawRegion transforms in the switch below.
    int trans = this.frameTable[(i + 1)] >>> 24;
    int w = this.frameTable[(i + 1)] >> 12 & 0xFFF;
    int h = this.frameTable[(i + 1)] & 0xFFF;
    // A null image means it has not been decoded yet, so nothing is drawn.
    if (img == null)
      return;
    // A 20 by 10 part at 100, 50 covers 90..110 by 45..55.
    int xDst = x - (w >> 1);
    int yDst = y - (h >> 1);
    // xClip and yClip keep the unclipped top-left, which is where drawRegion places the image so
    // the clip crops it instead of shifting it.
    int xClip = xDst;
    int yClip = yDst;
    int x2Clip = xDst + w;
    int y2Clip = yDst + h;
    // Intersects the part with the clip rectangle and returns early when nothing overlaps.
    if (clip != null) {
      int temp = Math.max(xDst, clip[0]);
      x2Clip = (short)Math.min(x2Clip, clip[2]);
      if (x2Clip <= temp) {
        return;
      }
      temp = Math.max(yDst, clip[1]);
      y2Clip = (short)Math.min(y2Clip, clip[3]);
      if (y2Clip <= temp)
        return;
      // The clipped start only narrows the Graphics clip; the draw position stays at xClip and
      // yClip.
      if (xDst < clip[0])
        xDst = clip[0];
      if (yDst < clip[1])
        yDst = clip[1];
      if (x2Clip > clip[2])
        x2Clip = clip[2];
      if (y2Clip > clip[3])
        y2Clip = clip[3];
    }
    // Nothing to draw if the clipped area is empty or lies fully off the right, bottom, left or
    // top screen edge.
    if ((x2Clip <= xDst) || (y2Clip <= yDst))
    {
      return;
    }

    if ((xDst >= scrW) || (yDst >= scrH))
    {
      return;
    }

    if ((x2Clip <= 0) || (y2Clip <= 0))
    {
      return;
    }

    // Negative source offsets are trimmed by moving the draw position right or down by the same
    // amount.
    if (imgX < 0) {
      w += imgX;
      xClip -= imgX;
      imgX = 0;
    }
    if (imgY < 0) {
      h += imgY;
      yClip -= imgY;
      imgY = 0;
    }
    // Widths and heights past the image edge are cut so drawRegion stays inside the source image.
    if (imgX + w > img.getWidth()) {
      w = img.getWidth() - imgX;
    }
    if (imgY + h > img.getHeight()) {
      h = img.getHeight() - imgY;
    }
    // For quarter-turn transforms 1 and 3 on a non-square part, width and height swap, so the clip
    // is swapped and shifted by half the difference to stay centred.
    if ((trans == 3) && (w != h))
      g.setClip(xDst + (w - h) / 2, yDst + (h - w) / 2, h, w);
    else if ((trans == 1) && (w != h))
      g.setClip(xDst + (w - h) / 2, yDst + (h - w) / 2, h, w);
    else {
      g.setClip(xDst, yDst, x2Clip - xDst, y2Clip - yDst);
    }
    // Anchor 20 is TOP|LEFT for every draw below.
    switch (trans) {
    case 0:
      // Code 0 draws with no transform.
      g.drawRegion(img, imgX, imgY, w, h, 0, xClip, yClip, 20);
      break;
    // Code 1 uses drawRegion transform 6 (TRANS_ROT270), drawn with the whole screen as the clip
    // and offset by half the width and height difference.
    case 1:
      g.setClip(0, 0, scrW, scrH);
      g.drawRegion(img, imgX, imgY, w, h, 6, xClip + (w - h) / 2, yClip + (h - w) / 2, 20);
      break;
    // Code 2 uses transform 3 (TRANS_ROT180).
    case 2:
      g.drawRegion(img, imgX, imgY, w, h, 3, xClip, yClip, 20);
      break;
    // Code 3 uses transform 5 (TRANS_ROT90), placed like code 1.
    case 3:
      g.setClip(0, 0, scrW, scrH);
      g.drawRegion(img, imgX, imgY, w, h, 5, xClip + (w - h) / 2, yClip + (h - w) / 2, 20);
      break;
    // Code 4 uses transform 2 (TRANS_MIRROR).
    case 4:
      g.drawRegion(img, imgX, imgY, w, h, 2, xClip, yClip, 20);
      break;
    // Code 5 uses transform 1 (TRANS_MIRROR_ROT180); higher codes draw nothing.
    case 5:
      g.drawRegion(img, imgX, imgY, w, h, 1, xClip, yClip, 20);
      break;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Writes the box left, top, right, bottom of entry index centred on x, y, the same centring
   * drawImagePart uses; a 20 by 10 entry at 100, 50 gives 90, 45, 110, 55.
   */
  private void computeBounds(int x, int y, int index, short[] out) {
    int i = index << 1;
    int w = this.frameTable[(i + 1)] >> 12 & 0xFFF;
    int h = this.frameTable[(i + 1)] & 0xFFF;
    out[0] = ((short)(x - (w >> 1)));
    out[1] = ((short)(y - (h >> 1)));
    out[2] = ((short)(out[0] + w));
    out[3] = ((short)(out[1] + h));
  }

  /**
   * Grows out to the union of the boxes of every image part of frame at x, y; nested sprite and
   * flag parts are ignored. If the frame has no image parts, out is left as it was.
   */
  final void computeUnionBounds(int x, int y, int frame, short[] out, int extra) {
    short[] temp = new short[4];
    int[] parts = this.frameParts[frame];
    boolean first;
    if (parts.length <= 0) {
      return;
    }
    first = false;
    for (int i = 0; i < parts.length; i++) {
      // Non-negative values are image parts (bit 31 clear); the first one seeds out and later ones
      // widen it.
      if (parts[i] >= 0) {
        int id = parts[i] >> 20 & 0x7FF;
        int dx = (parts[i] >> 10 & 0x3FF) - 512;
        int dy = (parts[i] & 0x3FF) - 512;
        if (!first) {
          computeBounds(x + dx, y + dy, id, out);
          first = true;
        } else {
          computeBounds(x + dx, y + dy, id, temp);
          if (out[0] > temp[0]) {
            out[0] = temp[0];
          }
          if (out[1] > temp[1]) {
            out[1] = temp[1];
          }
          if (out[2] < temp[2]) {
            out[2] = temp[2];
          }
          if (out[3] < temp[3]) {
            out[3] = temp[3];
          }
        }
      }
    }
  }

  /**
   * Writes the intersection of a and b into b and returns whether it is non-empty; on a false
   * return b may already hold the narrowed x range.
   */
  static boolean intersectRect(short[] a, short[] b) {
    b[0] = ((short)Math.max(a[0], b[0]));
    b[2] = ((short)Math.min(a[2], b[2]));
    if (b[2] <= b[0]) {
      return false;
    }

    b[1] = ((short)Math.max(a[1], b[1]));
    b[3] = ((short)Math.min(a[3], b[3]));
    if (b[3] <= b[1]) {
      return false;
    }

    return true;
  }

  /**
   * Expands %0 to %9 to args[n], skipping missing or null args, and turns '%' followed by any
   * other character into that character, so "%%" gives "%". For "Lv %0%%" with args {"7"} the
   * result is "Lv 7%". A '%' as the final character makes charAt throw
   * StringIndexOutOfBoundsException.
   */
  static String formatText(String text, String[] args) {
    String result = "";
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch != '%') {
        result = new StringBuffer(String.valueOf(result)).append(ch).toString();
      } else {
        i++;
        ch = text.charAt(i);
        if ((ch >= '0') && (ch <= '9')) {
          int n = ch - '0';
          if ((n < args.length) && (args[n] != null)) {
            result = new StringBuffer(String.valueOf(result)).append(args[n]).toString();
          }
        } else {
          result = new StringBuffer(String.valueOf(result)).append(ch).toString();
        }
      }
    }
    return result;
  }

  /**
   * Requests a repaint and waits for it, so loading loops can show progress while they run on the
   * loader thread.
   */
  final void repaintNow() {
    repaint();
    serviceRepaints();
  }

  /**
   * Sleep that swallows interruption, used for frame pacing and after starting players.
   */
  static void sleepMs(int ms) {
    try {
      Thread.sleep(ms);
    } catch (Exception e) {}
  }

  /**
   * Returns text block index, or its line lineIndex when lineIndex is non-negative; an index
   * outside texts gives null.
   */
  final String getText(int index, int lineIndex) {
    if ((index < 0) || (index >= this.texts.length)) {
      return null;
    }
    if (lineIndex < 0)
      return this.texts[index];
    return getLine(this.texts[index], lineIndex);
  }

  /**
   * Returns line line (0-based) of text, or "" when there are fewer lines; getLine("a\nb", 1) is
   * "b" and getLine("a\nb", 5) is "".
   */
  static String getLine(String text, int line) {
    while (text.length() > 0) {
      int idx = text.indexOf('\n');
      String out = null;
      if (idx < 0) {
        out = text;
        text = "";
      } else {
        out = text.substring(0, idx);
        text = text.substring(idx + 1);
      }
      if (line <= 0)
        return out;
      line--;
    }
    return "";
  }

  /**
   * Sums per-character widths, skipping '&', '*' and the character after '&', so "A&1B" measures
   * only A and B; null measures 0.
   */
  final int textWidth(String text) {
    if (text == null)
      return 0;
    int w = 0;
    for (int i = 0; i < text.length(); i++) {
      // A character right after '&' is a formatting code and takes no width.
      if ((text.charAt(i) != '&') && (text.charAt(i) != '*') && ((i <= 0) || (text.charAt(i - 1) != '&')))
      {
        w += this.font.stringWidth(new StringBuffer().append(text.charAt(i)).toString());
      }
    }
    return w;
  }

  /**
   * Breaks text into lines no wider than maxWidth, also breaking at '\n' and '$'. When a character
   * pushes the line to maxWidth or beyond, the line so far is emitted and that character starts
   * the next. Empty lines from consecutive breaks are kept, and a trailing empty line is dropped.
   */
  final String[] wrapText(String text, int maxWidth, boolean ignoreFormatting, int extra, boolean trim) {
    Vector lines = new Vector();
    int len = text.length();
    String cur = "";
    int skipWidth = 0;
    for (int i = 0; i < len; i++) {
      char ch = text.charAt(i);
      // '\n' and '$' both end the current line without being kept.
      if ((ch != '\n') && (ch != '$'))
      {
        // With ignoreFormatting, widths of marker characters build up in skipWidth and are
        // subtracted from the measured width.
        if ((ignoreFormatting) && ((ch == '&') || (ch == '*') || ((i > 0) && (text.charAt(i - 1) == '&'))))
        {
          skipWidth += this.font.stringWidth(String.valueOf(ch));
        }
        String test = new StringBuffer(String.valueOf(cur)).append(ch).toString();
        // The test is >=, so a line reaching exactly maxWidth already breaks.
        if (this.font.stringWidth(test) - skipWidth >= maxWidth) {
          skipWidth = 0;
          lines.addElement(cur);
          cur = new StringBuffer().append(ch).toString();
        } else {
          cur = test;
        }
      }
      else {
        lines.addElement(cur);
        cur = "";
      }
    }
    if (cur.length() > 0) {
      lines.addElement(cur);
    }
    String[] result = new String[lines.size()];
    for (int i = 0; i < lines.size(); i++) {
      result[i] = ((String)lines.elementAt(i));
    }
    lines.removeAllElements();
    return result;
  }

  /**
   * Splits on every ch; the result has at least one element and a trailing separator yields a
   * final empty string, so "a\nb\n" gives {"a", "b", ""}.
   */
  static String[] splitString(String text, char ch) {
    Vector parts = new Vector();
    int idx;
    while ((idx = text.indexOf(ch)) >= 0) {
      parts.addElement(text.substring(0, idx));
      text = text.substring(idx + 1);
    }
    parts.addElement(text);
    String[] out = new String[parts.size()];
    for (int i = 0; i < parts.size(); i++) {
      out[i] = ((String)parts.elementAt(i));
    }
    parts.removeAllElements();
    return out;
  }

  /**
   * Draws the shadow one pixel right and down first, then the text over it, anchored top-left.
   */
  static void drawShadowText(String text, int x, int y, Graphics g, int colorFront, int colorShadow) {
    g.setColor(colorShadow);
    g.drawString(text, x + 1, y + 1, 20);
    g.setColor(colorFront);
    g.drawString(text, x, y, 20);
  }

  /**
   * Draws the outline colour at the four one-pixel offsets, then the text on top with the caller's
   * anchor.
   */
  static void drawOutlinedText(String text, int x, int y, Graphics g, int colorOutline, int colorText, int anchor) {
    g.setColor(colorOutline);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.setColor(colorText);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Draws colorBottom one pixel higher first and colorTop over it, leaving a one-pixel band of
   * colorBottom along the top edge.
   */
  static void drawTwoToneText(String text, int x, int y, Graphics g, int colorTop, int colorBottom, int anchor) {
    g.setColor(colorBottom);
    g.drawString(text, x, y - 1, anchor);
    g.setColor(colorTop);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Draws text one glyph per character as part numbers of frame seqIndex in rowSet3, advancing x
   * by gap for each character. Digits map to parts 0 to 9; characters whose code falls beyond '9'
   * up to 'A' map to parts 10 to 17 as well.
   */
  protected final void drawTextSprites(Graphics g, int x, int y, String text, boolean center, short[] clip, int seqIndex, int gap) {
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      int frame = ch - '0';
      // The switch overrides a few symbols: '@' and '%' to part 10, '-' and '/' to 11, '+' and '*'
      // to 12, and '$' to 18, which is out of range.
      switch (ch) {
      case '+':
        frame = 12;
        break;
      case '@':
        frame = 10;
        break;
      case '%':
        frame = 10;
        break;
      case '-':
        frame = 11;
        break;
      case '/':
        frame = 11;
        break;
      case '*':
        frame = 12;
        break;
      case '$':
        frame = 18;
      }

      // Only parts 0 to 17 are drawn; any other character, such as '$' or a letter past 'A',
      // leaves a blank gap.
      if ((frame >= 0) && (frame <= 17)) {
        drawSequenceFromVector(g, this.rowSet3, x, y, seqIndex, frame, clip);
        x += gap;
      }
      else {
        x += gap;
      }
    }
  }

  /**
   * Fills a w by h box at x, y by tiling part 0 of frame frameIndex from cursorSprites, clipping
   * tiles that reach past the box. When styleIndex is non-negative, it then draws a border from
   * that frame's parts 4 to 7 (edges) and 0 to 3 (corners). The tile size comes from the first
   * part's frame-table entry.
   */
  protected final void drawPanel(Graphics g, int x, int y, int w, int h, int colorLine, int blockW, int blockH, int isMob, int frameIndex, int styleIndex)
  {
    // Element 1 of cursorSprites is its frame sequence; the frame index wraps like
    // drawFrameSequence.
    short[] seq = (short[])this.cursorSprites.elementAt(1);
    int frameCount = seq.length;
    int frameIdx = frameIndex % frameCount;
    int[] parts = this.frameParts[seq[frameIdx]];
    if (parts.length <= 0) {
      return;
    }
    // The tile size is taken from the first part's entry, decoded as in drawImagePart.
    int id = parts[0] >> 20 & 0x7FF;
    int partW = this.frameTable[((id << 1) + 1)] >> 12 & 0xFFF;
    // Frames above 8 use a tile 2 pixels narrower, so neighbouring tiles overlap by 2.
    if (frameIdx > 8) {
      partW -= 2;
    }
    int partH = this.frameTable[((id << 1) + 1)] & 0xFFF;
    // This is the ceiling of w / partW: for w = 240 and partW = 24 it gives 10, for w = 250 it
    // gives 10 + (10+23)/24 = 11.
    int colCount = w / partW + (w % partW + (partW - 1)) / partW;
    int rowCount = h / partH + (h % partH + (partH - 1)) / partH;
    for (int i = 0; i < rowCount; i++) {
      for (int j = 0; j < colCount; j++) {
        // Tiles crossing the right or bottom edge are drawn with a clip ending at the box edge.
        if (((i + 1) * partH > h) || ((j + 1) * partW > w))
        {
          // For frames above 8, edge tiles are placed 24 pixels in from the right edge.
          if (frameIdx > 8) {
            drawSequenceFromVector(g, this.cursorSprites, x + w - 24, y + i * partH, frameIdx, 0, new short[] { (short)(x + j * partW), (short)(y + i * partH), (short)(x + w), (short)(y + h) });
          }
          else
          {
            drawSequenceFromVector(g, this.cursorSprites, x + j * partW, y + i * partH, frameIdx, 0, new short[] { (short)(x + j * partW), (short)(y + i * partH), (short)(x + w), (short)(y + h) });
          }
        }
        else {
          // For frames above 8, inner columns draw part 1 and the first column draws part 0.
          if ((frameIdx > 8) && (j != 0))
          {
            drawSequenceFromVector(g, this.cursorSprites, x + j * partW, y + i * partH, frameIdx, 1, null);
          }
          else {
            drawSequenceFromVector(g, this.cursorSprites, x + j * partW, y + i * partH, frameIdx, 0, null);
            // A box at most 24 wide with a frame above 8 needs only the first tile per row.
            if ((w <= 24) && (frameIdx > 8)) {
              break;
            }
          }
        }
      }
    }
    // Border pieces are placed every blockW along the top and bottom and every blockH down the
    // sides, then the four corners go on top.
    if (styleIndex >= 0)
    {
      for (int i = blockW; i < w - blockW; i += blockW) {
        drawSequenceFromVector(g, this.cursorSprites, i + x, y, styleIndex, 4, null);
        drawSequenceFromVector(g, this.cursorSprites, i + x, y + h, styleIndex, 6, null);
      }
      for (int i = blockH; i < h - blockH; i += blockH) {
        drawSequenceFromVector(g, this.cursorSprites, x, y + i, styleIndex, 5, null);
        drawSequenceFromVector(g, this.cursorSprites, w + x, y + i, styleIndex, 7, null);
      }

      drawSequenceFromVector(g, this.cursorSprites, x, y, styleIndex, 0, null);
      drawSequenceFromVector(g, this.cursorSprites, x + w, y, styleIndex, 1, null);
      drawSequenceFromVector(g, this.cursorSprites, x + w, y + h, styleIndex, 2, null);
      drawSequenceFromVector(g, this.cursorSprites, x, y + h, styleIndex, 3, null);
    }
  }

  /**
   * Moves current within 0..count-1 for a key code. Bit 0 of opts enables left and right, bit 1 up
   * and down, bit 2 wrap-around. With count 3, current 2, opts 6 and the keypad 8 code 56, the
   * result wraps to 0; without bit 2 it stays at 2.
   */
  static int moveSelection(int current, int count, int input, int opts) {
    // Forward keys: -2 or 56 (Canvas KEY_NUM8) when vertical, -4 or 54 (KEY_NUM6) when horizontal.
    if ((((input == -2) || (input == 56)) && ((opts & 0x2) != 0)) || (((input == -4) || (input == 54)) && ((opts & 0x1) != 0)))
    {
      if (current + 1 < count) {
        current++;
      } else if ((opts & 0x4) != 0) {
        current = 0;
      }
    }
    // Backward keys: -1 or 50 (KEY_NUM2) when vertical, -3 or 52 (KEY_NUM4) when horizontal.
    if ((((input == -1) || (input == 50)) && ((opts & 0x2) != 0)) || (((input == -3) || (input == 52)) && ((opts & 0x1) != 0)))
    {
      if (current > 0) {
        current--;
      } else if ((opts & 0x4) != 0)
        current = count - 1;
    }
    return current;
  }

  /**
   * Moves by step on the horizontal keys only: forward while current + 1 < count, back only when
   * current >= step; for step 3, current 4 moves to 7 or to 1.
   */
  static int moveSelectionStep(int current, int count, int input, int opts, int step) {
    if (((input == -4) || (input == 54)) &&
      (current + 1 < count)) {
      current += step;
    }
    if (((input == -3) || (input == 52)) &&
      (current > step - 1)) {
      current -= step;
    }

    return current;
  }

  /**
   * Loader thread. It first counts tick down from 100 at 500 ms per step while paint shows the
   * splash, then loads the menu assets, creates the GameState and dialog, and loops until
   * finished. Each pass polls input, handles it per screen, applies pending screen changes unless
   * paused, repaints, and sleeps to hold about 50 ms per frame.
   */
  public final void run()
  {
    // false keeps the loading overlay hidden during the splash.
    this.running = false;
    this.tick = 100;
    // paint sets tick to 1 when the last splash image has shown, which ends this countdown on the
    // next pass.
    while (this.tick > 0) {
      this.tick -= 1;
      this.frameCounter += 1;
      if (this.tick > 0) {
        sleepMs(500);
        repaintNow();
      } else {
        // The cursor sprites must exist before any menu or panel is drawn.
        loadMapRows(2, this.cursorSprites, false);
        screenState = 1;
        this.introStage = 1;
        break;
      }
    }
    // Splash images and colours are no longer needed, so they are released before the menu assets
    // load.
    Prefs.splashImages = null;
    Prefs.splashColors = null;
    System.gc();
    this.running = true;
    // Rows 1 and 87 only count their images; the sweep from row 4's flags 3 then decodes all three
    // sets in one pass.
    loadMapRows(1, this.mainScreenParts, false);
    loadMapRows(87, this.effectParts, false);
    loadMapRows(4, this.hudParts, true);
    resetInput();
    // The first screen after the splash is the volume choice, 107.
    screenState = 107;

    // GameState is sized by the number of maps, or 0 when table 5 is missing.
    this.gameData = new GameState(this, this.offsets[5] == null ? 0 : this.offsets[5].length);
    this.controller = new ItemDialog(this.gameData);
    this.controller.loadSettings();
    this.controller.loadRecords();
    // The volume screen starts its cursor at the default volume.
    this.cursor = this.volumeLevel;
    this.firstRun = true;
    try {
      long startTime = System.currentTimeMillis();
      while (!this.finished) {
        // Only one key report is taken per frame; handlers that call resetInput turn a held key
        // into a single action.
        int key = pollKey();

        switch (screenState)
        {
        // Options screen: up and down pick one of three rows, left and right change that row's
        // value with wrap-around.
        case 2: {
          if (key != 0)
          {
            // opts 6 means vertical keys with wrap for the row choice.
            this.optionRow = moveSelection(this.optionRow, 3, key, 6);
            switch (this.optionRow) {
            case 0:
              // Music level 0 to 4 with horizontal keys and wrap; a change replays the menu track
              // (0) or the current map's track.
              this.musicLevel = moveSelection(this.musicLevel, 5, key, 5);
              this.volumeLevel = ((byte) this.musicLevel);
              if (this.volumeLevel > 0) {
                this.lastLevel = this.volumeLevel;
                this.drawWorld = true;
                if (this.returnState == 100) {
                  this.playMusic(0, -1);
                } else {
                  this.playMusic(this.levelDifficulty[this.gameData.mapIndex], -1);
                }
              } else {
                this.lastLevel = this.volumeLevel;
                // Music is switched off by setting drawWorld true so playMusic(-1) can stop the
                // player, then clearing it so later sound calls do nothing.
                this.drawWorld = true;
                this.playMusic(-1, -1);
                this.drawWorld = false;
              }
              break;
            case 1:
              // Rows 1 and 2 store levels 0 to 9 as percentages 0 to 90 in gameData.autoUse.
              this.bloodLevel = moveSelection(this.bloodLevel, 10, key, 5);
              this.gameData.autoUse[0] = ((byte) (this.bloodLevel * 10));
              break;
            case 2:
              this.spellLevel = moveSelection(this.spellLevel, 10, key, 5);
              this.gameData.autoUse[1] = ((byte) (this.spellLevel * 10));
            }

            // Clears the key so one press changes a value once, even while held.
            this.resetInput();
            // Confirm keys (-5, -6, 53 KEY_NUM5) and back keys (-7, -8) both close the screen and
            // ask the game view to redraw fully.
            switch (key) {
            case -5:
            case -6:
            case 53:
              this.pendingSwitch = true;
              this.resetInput();
              this.gameData.redrawFlags = 127;
              break;
            case -7:
            case -8:
              this.pendingSwitch = true;
              this.resetInput();
              this.gameData.redrawFlags = 127;
            }
          }
          break;
        }
        // Help pages: the scroll limit is the wrapped line count plus 5 minus the rows that fit;
        // for 40 lines on 320 pixels at 20 per row, it is 45 - 16 = 29.
        case 3: {
          int totalLines = this.pageLines.length + 5;
          int maxVisible = screenHeight / this.lineHeight;
          int limit = totalLines - maxVisible;
          if (limit < 0)
            limit = 0;
          handleCommand(limit, key);
          break;
        }
        case 4: {
          int totalLines = this.pageLinesAlt.length + 5;
          int maxVisible = screenHeight / this.lineHeight;
          int limit = totalLines - maxVisible;
          if (limit < 0)
            limit = 0;
          handleCommand(limit, key);
          break;
        }
        // Main menu: the option list is rebuilt each frame from texts[0] in trial mode or
        // texts[11] otherwise, one option per line.
        case 100: {
          String[] options = splitString(this.texts[(MainMIDlet.trialMode ? 0 : 11)], '\n');
          // The menu band sits three text rows plus 10 pixels above the bottom edge.
          int panelY = screenHeight - this.lineHeight * 3 - 10;
          int visible = 3;
          if (3 > options.length) {
            visible = options.length;
          }
          this.menuLines = options;
          this.visibleLines = (byte) visible;
          this.textX = -1;
          this.textY = panelY;

          // Left and right move between options with wrap; confirm sets pendingSwitch, and the
          // second switch passes the cursor to onSoftKey.
          if (key != 0) {
            this.cursor = moveSelection(this.cursor, this.menuLines.length, key, 5);
            switch (key) {
            case -5:
            case -6:
            case 53:
              this.pendingSwitch = true;
            }

            resetInput();
          }

          resetInput();
          break;
        }
        case 101:
          // scripted tutorials: each step waits menuStep frames, shows a hint and injects a key
          if (this.gameData.player.skillTutorial)
          {
            // At each multiple of menuStep the tutorial shows a message and feeds a synthetic key;
            // between those steps key is forced to 0, so player input is ignored until the
            // tutorial finishes.
            if (this.gameData.player.skillStep == this.menuStep) {
              MessageBox.get(this.gameData).show("Vào trình kỹ năng", null, 2);
              key = -6;
            }
            else if (this.gameData.player.skillStep == this.menuStep << 1) {
              MessageBox.get(this.gameData).show("Kỹ năng di chuyển ngón tay của bạn lựa chọn", null, 2);
              key = 54;
            }
            else if (this.gameData.player.skillStep == this.menuStep * 3) {
              key = 54;
            }
            else if (this.gameData.player.skillStep == this.menuStep << 2) {
              key = -6;
            }
            else if (this.gameData.player.skillStep == this.menuStep * 5) {
              MessageBox.get(this.gameData).show("Xác nhận chìa khóa để mở trình đơn chi tiết, bạn có thể thêm một chút và thiết lập các phím tắt", null, 2);

              key = 56;
            }
            else if (this.gameData.player.skillStep == this.menuStep * 6) {
              key = -6;
            }
            else if (this.gameData.player.skillStep == this.menuStep * 7) {
              MessageBox.get(this.gameData).show("các phím tắt bên dưới màn hình có thể được thiết lập sau khi phát hành các kỹ năng quan trọng tương ứng", null, 2);

              key = 54;
            }
            else if (this.gameData.player.skillStep == this.menuStep << 3) {
              key = -6;
            }
            else if (this.gameData.player.skillStep == this.menuStep * 9) {
              key = -7;
            }
            else if (this.gameData.player.skillStep == this.menuStep * 10) {
              key = -7;
            }
            else if (this.gameData.player.skillStep == this.menuStep * 11) {
              key = -7;
              this.gameData.player.skillTutorial = false;
            } else {
              key = 0;
            }

            // The step counter advances every frame, so with menuStep 10 the scripted keys fire at
            // steps 10, 20, 30 and so on.
            this.gameData.player.skillStep++;
          }

          // The remaining tutorials follow the same pattern; if several are active at once, the
          // last one's key wins.
          if (this.gameData.player.mergeTutorial) {
            if (this.gameData.player.mergeStep == this.menuStep) {
              MessageBox.get(this.gameData).show("Vào sự tổng hợp của trình đơn", null, 2);
              key = -6;
            } else if (this.gameData.player.mergeStep == this.menuStep << 1) {
              key = 56;
            } else if (this.gameData.player.mergeStep == this.menuStep * 3) {
              MessageBox.get(this.gameData).show("Di chuyển con trỏ đến sự tổng hợp của thiết bị được lựa chọn", null, 2);
              key = -6;
            } else if (this.gameData.player.mergeStep == this.menuStep << 2) {
              MessageBox.get(this.gameData).show("Xác nhận chìa khóa để mở trình đơn chi tiết, chọn tổng hợp", null, 2);
              key = -6;
            } else if (this.gameData.player.mergeStep == this.menuStep * 5) {
              key = -7;
            } else if (this.gameData.player.mergeStep == this.menuStep * 6) {
              key = -7;
              this.gameData.player.mergeTutorial = false;
            } else {
              key = 0;
            }

            this.gameData.player.mergeStep++;
          }

          if (this.gameData.player.equipTutorial) {
            if (this.gameData.player.equipStep == this.menuStep) {
              MessageBox.get(this.gameData).show("Nhập mục trình đơn", null, 2);
              key = -6;
            }
            else if (this.gameData.player.equipStep == this.menuStep << 1) {
              key = 56;
            }
            else if (this.gameData.player.equipStep == this.menuStep * 3) {
              MessageBox.get(this.gameData).show("Chọn thiết bị để di chuyển con trỏ", null, 2);
              key = -6;
            }
            else if (this.gameData.player.equipStep == this.menuStep << 2) {
              MessageBox.get(this.gameData).show("Xác nhận chìa khóa để mở trình đơn chi tiết, chọn thiết bị", null, 2);
              key = -6;
            }
            else if (this.gameData.player.equipStep == this.menuStep * 5) {
              key = -7;
            }
            else if (this.gameData.player.equipStep == this.menuStep * 6) {
              key = -7;
              this.gameData.player.equipTutorial = false;
            } else {
              key = 0;
            }

            this.gameData.player.equipStep++;
          }

          if (this.gameData.player.enchantTutorial) {
            if (this.gameData.player.enchantStep == this.menuStep) {
              key = -6;
            } else if (this.gameData.player.enchantStep == this.menuStep << 1) {
              MessageBox.get(this.gameData).show("Nhập mục trình đơn, chọn vũ khí", null, 2);
              key = -6;
            } else if (this.gameData.player.enchantStep == this.menuStep * 3) {
              MessageBox.get(this.gameData).show("Xác nhận chìa khóa để mở trình đơn chi tiết, chọn Enchanting", null, 2);
              key = 56;
            } else if (this.gameData.player.enchantStep == this.menuStep << 2) {
              key = 56;
            } else if (this.gameData.player.enchantStep == this.menuStep * 5) {
              key = -6;
            } else if (this.gameData.player.enchantStep == this.menuStep * 6) {
              key = -6;
            } else if (this.gameData.player.enchantStep == this.menuStep * 7) {
              MessageBox.get(this.gameData).show("Chọn Di để xác nhận", null, 2);
              key = -6;
            } else if (this.gameData.player.enchantStep == this.menuStep << 3) {
              key = -7;
            } else if (this.gameData.player.enchantStep == this.menuStep * 9) {
              key = -7;
              this.gameData.player.enchantTutorial = false;
            } else {
              key = 0;
            }

            this.gameData.player.enchantStep++;
          }

          if (this.gameData.player.refineTutorial) {
            if (this.gameData.player.refineStep == this.menuStep) {
              key = -6;
            } else if (this.gameData.player.refineStep == this.menuStep << 1) {
              MessageBox.get(this.gameData).show("Nhập mục trình đơn, chọn một thiết bị", null, 2);
              key = -6;
            } else if (this.gameData.player.refineStep == this.menuStep * 3) {
              MessageBox.get(this.gameData).show("Xác nhận chìa khóa để mở trình đơn chi tiết, chọn lọc", null, 2);
              key = -6;
            } else if (this.gameData.player.refineStep == this.menuStep << 2) {
              MessageBox.get(this.gameData).show("Chọn lọc đá, xác nhận", null, 2);
              key = -6;
            } else if (this.gameData.player.refineStep == this.menuStep * 5) {
              key = -7;
            } else if (this.gameData.player.refineStep == this.menuStep * 6) {
              key = -7;
              this.gameData.player.refineTutorial = false;
            } else {
              key = 0;
            }

            this.gameData.player.refineStep++;
          }

          if (this.gameData.player.statsTutorial) {
            if (this.gameData.player.statsStep == this.menuStep) {
              MessageBox.get(this.gameData).show("Vào trình đơn Properties", null, 2);
              key = -6;
            } else if (this.gameData.player.statsStep == this.menuStep << 1) {
              MessageBox.get(this.gameData).show("Tùy chọn, 4 tài sản, xác nhận điểm cộng thêm, theo các chi tiết hiển thị menu Properties", null, 2);
              key = 56;
            } else if (this.gameData.player.statsStep == this.menuStep * 3) {
              key = 56;
            } else if (this.gameData.player.statsStep == this.menuStep << 2) {
              key = 50;
            } else if (this.gameData.player.statsStep == this.menuStep * 5) {
              key = 50;
            } else if (this.gameData.player.statsStep == this.menuStep * 6) {
              key = -7;
            } else if (this.gameData.player.statsStep == this.menuStep * 7) {
              key = -7;
              this.gameData.player.statsTutorial = false;
            } else {
              key = 0;
            }

            this.gameData.player.statsStep++;
          }

          // The game state consumes the key first; a true result means the player left the game.
          if (this.gameData.handleKey(key)) {
            leaveGame();
            break;
          }

          // Shortcut keys only act when the game state is idle.
          if ((key != 0) && (!this.gameData.isBusy())) {
            switch (key) {
            case -6:
            case -9:
              // heldKey is zero for keys injected by the tutorials, so only real presses open
              // these menus.
              if (this.heldKey != 0) {
                this.gameData.variable(0, 6, true);

                this.gameData.menuStack.removeAllElements();
                this.gameData.menuStack.trimToSize();
                this.nextScreen = 4;
              }
              resetInput();
              break;
            case -7:
              // On maps 62 and 63 this key only shows a message instead of opening its menu.
              if ((this.heldKey != 0) && ((this.gameData.mapIndex == 62) || (this.gameData.mapIndex == 63))) {
                MessageBox.get(this.gameData).show("Trò chơi có được để mở trung tâm mua sắm.", null, 2);
              } else if (this.heldKey != 0) {
                this.gameData.variable(0, 13, true);

                this.gameData.menuStack.removeAllElements();
                this.gameData.menuStack.trimToSize();
                this.nextScreen = 4;
              }
              resetInput();
            }
          }
          break;
        // The item dialog owns input while open.
        case 103:
          this.controller.handleKey(this.inGameMenu, key);
          break;
        // Ending screen: stage 0 offers key -6 to load the last image or -7 to return to the menu
        // with the previous volume restored; stage 1 offers -6 to open Prefs.linkUrl through the
        // platform and quit, or -7 to quit.
        case 106:
          switch (this.endingStage) {
          case 0:
            this.drawWorld = true;
            this.playMusic(-1, -1);
            this.drawWorld = false;
            if (key == -6) {
              try {
                this.endImage = Image.createImage("/logo/last.png");
              } catch (IOException e) {}
              this.bgImage = null;
              System.gc();
              this.endingStage = 1;
              resetInput();
            }
            if (key == -7) {
              loadingBlock = false;
              this.bgImage = null;
              System.gc();
              resetInput();
              if (this.lastLevel > 0) {
                this.drawWorld = true;
                this.volumeLevel = ((byte) this.lastLevel);
                this.playMusic(0, -1);
              } else {
                this.drawWorld = false;
              }
              screenState = 100;
            }
            break;
          case 1:
            if (key == -6) {
              try {
                MainMIDlet.instance.platformRequest(Prefs.linkUrl);
              } catch (Exception e) {}
              MainMIDlet.quit();
              resetInput();
            }
            if (key == -7) {
              MainMIDlet.quit();
              resetInput();
            }
            break;
          }

          break;
        // Volume choice at start-up: the held key moves the level 0 to 4 with wrap, and confirm
        // sets pendingSwitch.
        case 107:
          // Uses heldKey directly rather than the polled key; resetInput right after limits each
          // press to one step.
          this.cursor = moveSelection(this.cursor, 5, this.heldKey, 5);
          resetInput();
          switch (key) {
          case -5:
          case -6:
          case 53:
            this.pendingSwitch = true;
            resetInput();
          }

          break;
        }

        // While paused, screen changes and painting wait, but input handling above still runs.
        if (this.paused)
        {
          sleepMs(50);
        } else {
          GameCanvas view = this;

          // Applies the transitions requested by input handling; each sets the cursor the
          // returned-to screen expects.
          switch (screenState) {
          case 2:
            if (view.pendingSwitch) {
              screenState = view.returnState;
              view.cursor = 2;
              view.pendingSwitch = false;
            }
            break;
          case 3:
            if (view.pendingSwitch) {
              screenState = view.returnState;
              view.cursor = 3;
              view.pendingSwitch = false;
            }
            break;
          case 4:
            if (view.pendingSwitch) {
              screenState = view.returnState;
              view.cursor = 4;
              view.pendingSwitch = false;
            }
            break;
          case 100:
            // The main menu runs the chosen option through onSoftKey with soft key 0.
            if (view.pendingSwitch) {
              view.onSoftKey(view.cursor, 0);
              view.pendingSwitch = false;
            }
            break;
          // Closing the dialog: on the title menu a load result 2 starts a new game and 1 resumes
          // a loaded one, releasing menu art first (hudParts with a sweep) and optionally opening
          // nextScreen.
          case 103:
            if (view.pendingSwitch) {
              view.pendingSwitch = false;
              screenState = view.returnState;
              if (view.returnState == 100) {
                view.cursor = 1;
              }
              if (!view.inGameMenu)
              {
                byte result = view.controller.getLoadResult();
                if (result == 2) {
                  view.releaseVector(view.mainScreenParts, 0);
                  view.releaseVector(view.hudParts, 2);
                  view.menuLines = null;

                  view.gameData.startNewGame();
                  screenState = 101;
                } else if (result == 1) {
                  view.releaseVector(view.mainScreenParts, 0);
                  view.releaseVector(view.hudParts, 2);
                  view.menuLines = null;

                  screenState = 101;
                  if (view.nextScreen != 0) {
                    view.gameData.variable(0, view.nextScreen, true);
                    PieceBoard.selectedIndex = -1;
                    PieceBoard.focusIndex = 0;

                    view.gameData.menuStack.removeAllElements();
                    view.resetInput();
                  }
                }
              }

              // The dialog is dropped whichever path was taken; onSoftKey creates a new one next
              // time.
              view.controller = null;
            }
            break;
          // Confirming the start-up volume: on the first run it sets auto-use defaults of 50 once,
          // saves, prepares the help pages and frees their source texts.
          case 107:
            if (view.pendingSwitch) {
              if (view.firstRun) {
                // PagedTextCanvas.paused acts as a once-only guard here; after this it stays true.
                if (!PagedTextCanvas.paused) {
                  view.gameData.autoUse[0] = 50;
                  view.gameData.autoUse[1] = 50;
                  PagedTextCanvas.paused = true;
                  view.controller.saveAll();
                }
                view.controller = null;
                view.introStage = 0;
                // Help pages are wrapped once at the screen width minus 20; texts[3] and texts[12]
                // are nulled afterwards, so they must not be read again.
                view.pageLines = view.wrapText(view.texts[3], screenWidth - 20, false, 0, true);
                view.pageLinesAlt = view.wrapText(view.texts[12], screenWidth - 20, false, 0, true);
                view.texts[3] = null;
                view.texts[12] = null;
              }

              // Cursor 0 turns music off; levels 1 to 4 set the volume and start the menu track.
              if (view.cursor == 0) {
                view.drawWorld = false;
                view.volumeLevel = 0;
                view.lastLevel = 0;
              }
              else {
                view.drawWorld = true;
                view.volumeLevel = ((byte) view.cursor);
                view.lastLevel = view.cursor;
                view.playMusic(0, -1);
              }

              screenState = 100;
              // On the first run the menu cursor starts at 0; otherwise it is set to 107.
              if (!view.firstRun) {
                view.cursor = 107;
              } else {
                view.cursor = 0;
              }
              view.pendingSwitch = false;
              view.firstRun = false;
            }
            break;
          }

          repaintNow();
        }
        // Sleeps for whatever is left of 50 ms, so frames run at about 20 per second unless work
        // takes longer.
        long spent = System.currentTimeMillis() - startTime;
        if (spent < 50L)
        {
          Thread.sleep(50L - spent);
        }
        startTime = System.currentTimeMillis();
        // tick also drives the menu arrow pulse and the splash hand-off in paint.
        this.tick += 1;
      }

      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stores limit as the scroll bound and moves the cursor within it with vertical keys and no
   * wrap; confirm and back keys both request closing the page and a full redraw.
   */
  private void handleCommand(int limit, int input) {
    this.scrollPos = ((short)limit);
    if (input != 0) {
      this.cursor = moveSelection(this.cursor, limit, input, 2);
      switch (input)
      {
      case -5:
      case -6:
      case 53:
        this.pendingSwitch = true;
        resetInput();
        this.gameData.redrawFlags = 127;
        break;
      case -7:
      case -8:
        this.pendingSwitch = true;
        resetInput();
        this.gameData.redrawFlags = 127;
      }
    }
  }

  /**
   * Performs menu action screenId: 0 starts or saves a game, 1 opens the title dialog, 2 the
   * options, 3 and 4 the help pages (4 with soft key 1 loads a save instead), and 5 and 6 exit.
   * Returns true only after a successful load.
   */
  public final boolean onSoftKey(int screenId, int softkey)
  {
    switch (screenId) {
    case 0:
      if (softkey == 0) {
        // Menu art is released without a sweep, and the new level's load sweeps it away.
        releaseVector(this.mainScreenParts, 0);
        releaseVector(this.hudParts, 0);
        this.menuLines = null;

        this.gameData.startNewGame();
        screenState = 101;
        return false; }
      if (softkey == 1) {
        // Saving is refused on these map indices with a message; elsewhere the in-game dialog
        // opens.
        if ((this.gameData.mapIndex == 8) || (this.gameData.mapIndex == 16) || (this.gameData.mapIndex == 20) || (this.gameData.mapIndex == 24) || (this.gameData.mapIndex == 34) || (this.gameData.mapIndex == 50) || (this.gameData.mapIndex == 57) || (this.gameData.mapIndex == 58) || (this.gameData.mapIndex == 59) || (this.gameData.mapIndex == 60))
        {
          MessageBox.get(this.gameData).show("Bản đồ này không thể được lưu", null, 2);
        }
        else {
          this.controller = new ItemDialog(this.gameData);
          this.returnState = screenState;
          screenState = 103;
          this.inGameMenu = true;
        }
      }
      break;
    case 1:
      if (softkey == 0) {
        this.controller = new ItemDialog(this.gameData);
        this.returnState = screenState;
        screenState = 103;
        this.inGameMenu = false;
      } else if (softkey == 1) {
        this.controller = new ItemDialog(this.gameData);
        this.returnState = screenState;
        screenState = 103;
        this.inGameMenu = false;
      }
      break;
    case 2:
      this.returnState = screenState;
      screenState = 2;
      this.optionRow = 0;

      this.musicLevel = this.volumeLevel;
      // Stored percentages become levels again: 50 gives 5.
      this.bloodLevel = (this.gameData.autoUse[0] / 10);
      this.spellLevel = (this.gameData.autoUse[1] / 10);
      break;
    case 3:
      if ((softkey == 0) || (softkey == 1)) {
        this.returnState = screenState;
        screenState = 3;
        this.cursor = 0;
      }
      break;
    case 4:
      if (softkey == 0) {
        this.returnState = screenState;
        screenState = 4;
        this.cursor = 0;
      } else if (softkey == 1) {
        // After a successful load the menu art is reloaded and the menu shown with mapIndex -1,
        // since no level is loaded yet.
        if (this.gameData.loadGame()) {
          PieceBoard.selectedIndex = -1;
          this.gameData.mapIndex = -1;
          loadMapRows(4, this.hudParts, false);
          loadMapRows(1, this.mainScreenParts, true);
          screenState = 100;
          this.cursor = 0;
          playMusic(0, -1);
          GameFlags.active = false;
          return true;
        }
      }
      break;
    case 5:
      // In trial mode exit runs on a separate ShutdownTask thread; otherwise settings are saved
      // and the application quits.
      if (MainMIDlet.trialMode) {
        new Thread(new ShutdownTask(this)).start();
      }
      else
      {
        this.controller = new ItemDialog(this.gameData);
        this.controller.saveAll();
        this.controller = null;
        this.finished = true;
        MainMIDlet.quit();
      }
      break;
    case 6:
      this.controller = new ItemDialog(this.gameData);
      this.controller.saveAll();
      this.controller = null;
      this.finished = true;
      MainMIDlet.quit();
    }

    return false;
  }

  /**
   * Draws the menu selector while menuLines is set: the HUD frame matching the cursor and two
   * pulsing arrows either side, except on the game screen 101.
   */
  private void drawSelectionPanel(Graphics g) {
    if (this.menuLines != null) {
      int longest = 0;
      for (int i = 0; i < this.menuLines.length; i++) {
        int w = this.font.stringWidth(this.menuLines[i]);
        if (w > longest)
          longest = w;
      }
      if (screenState != 101)
      {
        // Outside trial mode cursor 5 shows HUD frame 6; every other cursor value shows the frame
        // of the same number.
        drawSequenceFromVector(g, this.hudParts, screenWidth / 2, screenHeight - 25, (MainMIDlet.trialMode) || (this.cursor != 5) ? this.cursor : 6, -1, null);

        // Pulse cycles 1, 2, 3, changing every 2 frames; tick 4 gives 4/2 % 3 + 1 = 3.
        int pulse = this.tick / 2 % 3 + 1;
        drawSequenceFromVector(g, this.cursorSprites, screenWidth / 2 - 42 - pulse, screenHeight - 25 + 9, 4, 0, null);
        drawSequenceFromVector(g, this.cursorSprites, screenWidth / 2 + 42 + pulse, screenHeight - 25 + 9, 4, 1, null);
      }
    }
  }

  /**
   * Draws the current screen, then either the loading screen (when progress is above zero and
   * running) or the message box on top. Any exception is caught so one failed frame does not stop
   * painting.
   */
  protected final void paint(Graphics g)
  {
    try {
      g.setFont(this.font);
      // States 0, 1 and 100 share the title artwork; 100 adds the menu selector.
      switch (screenState) {
      case 100:
      case 1:
      case 0:
        if (this.mainScreenParts.size() > 0) {
          // Intro stage 0 shows the splash images before the menu and the title animation on the
          // menu; stage 1 fills the screen instead.
          switch (this.introStage) {
          case 0:
            if (screenState != 100) {
              // Each splash image is centred (anchor 3, HCENTER|VCENTER) over its own background
              // colour.
              if ((Prefs.splashImages != null) && (Prefs.splashIndex < Prefs.splashImages.length)) {
                g.setColor(Prefs.splashColors[Prefs.splashIndex]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(Prefs.splashImages[Prefs.splashIndex], screenWidth >> 1, screenHeight >> 1, 3);
                // frameCounter is advanced by the splash loop in run, so each image stays for
                // splashDelay of its 500 ms steps.
                if (this.frameCounter >= Prefs.splashDelay) {
                  Prefs.splashIndex += 1;
                  this.frameCounter = 0;
                }
                // Setting tick to 1 makes run's countdown end on its next pass.
                if (Prefs.splashIndex >= Prefs.splashImages.length) {
                  this.tick = 1;
                }
              }
            } else {
              drawSequenceFromVector(g, this.mainScreenParts, screenWidth / 2, screenHeight / 2, this.tick, -1, null);
            }

            break;
          case 1:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
          }
        }
        if (screenState == 100) {
          drawSelectionPanel(g);
        } else if (screenState == 0) {
          formatText(getLine(this.texts[4], 0), new String[] { new StringBuffer().append(this.tick).toString() });
        }

        break;
      // Options screen: panel, three labelled rows 60 pixels apart, a value or volume bar per row,
      // and pulsing arrows beside the selected row.
      case 2: {
        drawPanel(g, 0, 0, screenWidth, screenHeight, 1248525, 12, 12, 1, 5, 0);
        int pulse = tick / 2 % 3 + 1;
        int miny = 66;
        drawTwoToneText("Âm nhạc", screenWidth / 2 - 40 - font.stringWidth("Âm nhạc") / 2, miny, g, 5912108, 13669736, 20);

        if (this.musicLevel == 0) {
          drawSequenceFromVector(g, this.cursorSprites, screenWidth / 2 + 40, miny + 2, 15, 2, null);
        } else {
          // The bar's fill is clipped to 4 + 5*(level-1) pixels, so level 3 shows 14 pixels of it.
          short[] volumeClip = { (short)(screenWidth / 2 + 40 - 9), (short)(miny - 1), (short)(screenWidth / 2 + 40 - 9 + 4 + 5 * (this.musicLevel - 1)), (short)(miny + 19) };

          drawSequenceFromVector(g, this.cursorSprites, screenWidth / 2 + 40, miny + 2, 15, 0, null);
          drawSequenceFromVector(g, this.cursorSprites, screenWidth / 2 + 40, miny + 2, 15, 1, volumeClip);
        }

        drawSequenceFromVector(g, this.cursorSprites, screenWidth / 2 + 40 - 22 - (this.optionRow == 0 ? pulse : 0), miny + 9, 4, 0, null);
        drawSequenceFromVector(g, this.cursorSprites, screenWidth / 2 + 40 + 22 + (this.optionRow == 0 ? pulse : 0), miny + 9, 4, 1, null);

        miny += 60;
        drawTwoToneText("Máu tự động", screenWidth / 2 - 40 - font.stringWidth("Máu tự động") / 2, miny, g, 5912108, 13669736, 20);

        String str = new StringBuffer().append(this.gameData.autoUse[0]).append("%").toString();
        if (this.gameData.autoUse[0] == 0) {
          str = "Không có";
        }
        drawTwoToneText(str, screenWidth / 2 + 40 - font.stringWidth(str) / 2, miny, g, 5912108, 13669736, 20);

        drawSequenceFromVector(g, this.cursorSprites, screenWidth / 2 + 40 - 22 - (this.optionRow == 1 ? pulse : 0), miny + 9, 4, 0, null);
        drawSequenceFromVector(g, this.cursorSprites, screenWidth / 2 + 40 + 22 + (this.optionRow == 1 ? pulse : 0), miny + 9, 4, 1, null);

        PieceBoard.drawSideLabels(g, "OK", "Quay trở lại thời gian", 10, screenHeight - 4, 0);

        miny += 60;
        drawTwoToneText("Tự động điền vào phép thuật", screenWidth / 2 - 40 - font.stringWidth("Tự động điền vào phép thuật") / 2, miny, g, 5912108, 13669736, 20);

        String str2 = new StringBuffer().append(this.gameData.autoUse[1]).append("%").toString();
        if (this.gameData.autoUse[1] == 0) {
          str2 = "Không có";
        }
        drawTwoToneText(str2, screenWidth / 2 + 40 - font.stringWidth(str2) / 2, miny, g, 5912108, 13669736, 20);

        drawSequenceFromVector(g, this.cursorSprites, screenWidth / 2 + 40 - 22 - (this.optionRow == 2 ? pulse : 0), miny + 9, 4, 0, null);
        drawSequenceFromVector(g, this.cursorSprites, screenWidth / 2 + 40 + 22 + (this.optionRow == 2 ? pulse : 0), miny + 9, 4, 1, null);

        PieceBoard.drawSideLabels(g, "OK", "Quay trở lại thời gian", 10, screenHeight - 4, 0);

        break;
      }
      case 3:
        drawPanel(g, 0, 0, screenWidth, screenHeight, 1248525, 12, 12, 1, 5, 0);
        MessageBox.get(this.gameData).drawLines(g, 10, 4, screenWidth - 10, screenHeight - 25, this.pageLines, this.cursor, null, 5912108, 13669736, true);

        PieceBoard.drawSideLabels(g, "OK", "Quay trở lại thời gian", 10, screenHeight - 4, 0);
        break;
      case 4:
        drawPanel(g, 0, 0, screenWidth, screenHeight, 1248525, 12, 12, 1, 5, 0);
        MessageBox.get(this.gameData).drawLines(g, 10, 4, screenWidth - 10, screenHeight - 25, this.pageLinesAlt, this.cursor, null, 5912108, 13669736, true);

        PieceBoard.drawSideLabels(g, "OK", "Quay trở lại thời gian", 10, screenHeight - 4, 0);
        break;
      case 101:
        // Grayscale mode renders the game off-screen, converts each pixel and draws the result
        // with alpha.
        if (this.grayscaleMode) {
          // render the game off-screen and draw it back in grayscale
          this.snapshot = Image.createImage(screenWidth, screenHeight);
          this.snapshotGraphics = this.snapshot.getGraphics();
          // Bit 0 of redrawFlags asks the game view to redraw so the fresh buffer gets a full
          // image.
          this.gameData.redrawFlags |= 1;
          this.gameData.paint(this.snapshotGraphics);
          int w = this.snapshot.getWidth();
          int h = this.snapshot.getHeight();
          int[] rgb = new int[w * h];
          this.snapshot.getRGB(rgb, 0, w, 0, 0, w, h);
          this.snapshot = null;
          for (int i = 0; i < rgb.length; i++) {
            int a = rgb[i] >> 24;
            int r = rgb[i] >> 16 & 0xFF;
            int gg = rgb[i] >> 8 & 0xFF;
            int b = rgb[i] & 0xFF;
            // Weighted average 3:6:1; red 100, green 200, blue 50 gives (300+1200+50)/10 = 155.
            int avg = (3 * r + 6 * gg + b) / 10;
            // Pixels with all RGB bits set keep that value but lose their alpha.
            if ((rgb[i] & 0xFFFFFF) == 16777215) {
              rgb[i] = 16777215;
            } else {
              rgb[i] = (a << 24 | avg << 16 | avg << 8 | avg);
            }
          }
          g.drawRGB(rgb, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
        }
        else {
          this.gameData.paint(g);

          // Tutorial highlights: rectangles at fixed positions or at the cursor rectangle, shown
          // during the steps that wait for that spot.
          if (this.gameData.player.skillTutorial)
          {
            if (this.gameData.player.skillStep != this.menuStep) {
              // With menuStep 10 this covers steps 20 to 39, between the second and fourth
              // scripted keys.
              if ((this.gameData.player.skillStep >= this.menuStep << 1) && (this.gameData.player.skillStep < this.menuStep << 2)) {
                g.setColor(16711680);
                g.drawRect(100, 80, 22, 22);
              } else if ((this.gameData.player.skillStep >= this.menuStep * 5) && (this.gameData.player.skillStep < this.menuStep * 6))
              {
                g.setColor(16711680);
                g.drawRect(this.cursorX, this.cursorY, this.cursorW, this.cursorH);
              } else if ((this.gameData.player.skillStep >= this.menuStep * 7) && (this.gameData.player.skillStep < this.menuStep << 3))
              {
                g.setColor(16711680);
                g.drawRect(72, 130, 28, 26);
              }
            }
          }

          if ((this.gameData.player.mergeTutorial) && (this.gameData.player.mergeStep != this.menuStep)) {
            if (this.gameData.player.mergeStep == this.menuStep * 3) {
              g.setColor(16711680);
              g.drawRect(39, 84, 22, 22);
            } else if (this.gameData.player.mergeStep == this.menuStep << 2) {
              g.setColor(16711680);
              g.drawRect(this.cursorX, this.cursorY, this.cursorW, this.cursorH);
            }
          }

          if ((this.gameData.player.equipTutorial) && (this.gameData.player.equipStep != this.menuStep)) {
            if (this.gameData.player.equipStep == this.menuStep * 3) {
              g.setColor(16711680);
              g.drawRect(41, 88, 22, 22);
            } else if (this.gameData.player.equipStep == this.menuStep << 2) {
              g.setColor(16711680);
              g.drawRect(this.cursorX, this.cursorY, this.cursorW, this.cursorH);
            }
          }

          if (this.gameData.player.enchantTutorial)
          {
            if (this.gameData.player.enchantStep == this.menuStep << 1) {
              g.setColor(16711680);
              g.drawRect(45, 69, 22, 22);
            } else if (this.gameData.player.enchantStep == this.menuStep * 3) {
              g.setColor(16711680);
              g.drawRect(this.cursorX, this.cursorX2, this.cursorW, this.cursorH);
            } else if (this.gameData.player.enchantStep == this.menuStep * 7) {
              g.setColor(16711680);
              g.drawRect(this.cursorX, this.cursorY, this.cursorW, this.cursorH);
            }
          }

          if (this.gameData.player.refineTutorial) {
            if (this.gameData.player.refineStep == this.menuStep << 1) {
              g.setColor(16711680);
              g.drawRect(45, 69, 22, 22);
            }
            else if (this.gameData.player.refineStep == this.menuStep * 3) {
              g.setColor(16711680);
              g.drawRect(this.cursorX, this.cursorY, this.cursorW, this.cursorH);
            }
            else if (this.gameData.player.refineStep == this.menuStep << 2) {
              g.setColor(16711680);
              g.drawRect(this.cursorX, this.cursorY, this.cursorW, this.cursorH);
            }
          }

          if ((this.gameData.player.statsTutorial) &&
            (this.gameData.player.statsStep != this.menuStep)) {
            if (this.gameData.player.statsStep == this.menuStep << 1) {
              g.setColor(16711680);
              g.drawRect(187, 72, 17, 53);
            }
          }
        }

        // While the game state is busy the selector shows only if menu lines exist.
        if ((this.gameData.isBusy()) && (this.menuLines == null)) break;
        drawSelectionPanel(g);

        break;
      case 102:
        fillBackground(g);
        g.setColor(16777215);
        g.drawString(getLine(this.texts[4], 7), screenWidth / 2 - this.font.stringWidth(getLine(this.texts[4], 7)) / 2, screenHeight / 2 - this.font.getHeight() / 2, 0);

        return;
      case 103:
        if (this.controller != null) {
          this.controller.paint(g);
        }
        break;
      // Volume screen: HUD frame 7, the volume bar clipped as on the options screen, and two
      // centred lines of hint text when the text needs more than one line.
      case 107: {
        int y = (screenHeight - 60) / 2;
        fillBackground(g);

        drawSequenceFromVector(g, this.hudParts, screenWidth / 2, y, 7, 0, null);
        int pulse = this.tick / 2 % 3 + 1;
        if (this.cursor == 0) {
          drawSequenceFromVector(g, this.cursorSprites, screenWidth / 2, y + 28, 15, 2, null);
        }
        else {
          short[] volumeClip = { (short)(screenWidth / 2 - 9), (short)(y + 25), (short)(screenWidth / 2 - 9 + 4 + 5 * (this.cursor - 1)), (short)(y + 45) };

          drawSequenceFromVector(g, this.cursorSprites, screenWidth / 2, y + 28, 15, 0, null);
          drawSequenceFromVector(g, this.cursorSprites, screenWidth / 2, y + 28, 15, 1, volumeClip);
        }

        drawSequenceFromVector(g, this.cursorSprites, screenWidth / 2 - 22 - pulse, y + 35, 4, 0, null);
        drawSequenceFromVector(g, this.cursorSprites, screenWidth / 2 + 22 + pulse, y + 35, 4, 1, null);

        // The wrap only counts lines to choose the one-line or two-line layout; the strings drawn
        // below are fixed.
        String[] text = wrapText("Đóng trò chơi âm nhạc có thể cải thiện tốc độ của trò chơi", screenWidth - 20, false, 0, true);

        g.setColor(16777215);
        if (text.length > 1) {
          drawShadowText("Đóng trò chơi âm nhạc có thể", screenWidth / 2 - this.font.stringWidth("Đóng trò chơi âm nhạc có thể") / 2, 25, g, 16777215, 0);

          drawShadowText("Cải thiện tốc độ của trò chơi", screenWidth / 2 - this.font.stringWidth("Cải thiện tốc độ của trò chơi") / 2, 45, g, 16777215, 0);
        }
        else
        {
          drawShadowText("Đóng trò chơi âm nhạc có thể cải thiện tốc độ của trò chơi", screenWidth / 2 - this.font.stringWidth("Đóng trò chơi âm nhạc có thể cải thiện tốc độ của trò chơi") / 2, 40, g, 16777215, 0);
        }

        break;
      }
      case 106:
        fillBackground(g);
        if (this.endImage != null) {
          g.drawImage(this.endImage, screenWidth / 2, screenHeight / 2, 3);
        }
        PieceBoard.drawSideLabels(g, "OK", "Quay lại", 10, screenHeight - 4, 16777215);
        break;
      }
      // Loading screen: percentage at the lower right, and when a map is loading, its title,
      // recommended level, an animation and a hint.
      if ((this.progress > 0) && (this.running)) {
        // loading screen
        fillBackground(g);
        int y = screenHeight / 4;
        g.setColor(16777215);
        g.drawString(new StringBuffer(String.valueOf(this.progress)).append("%").toString(), screenWidth - 50, screenHeight - 30, 0);

        if ((this.gameData != null) && (this.gameData.mapIndex >= 0))
        {
          this.animCounter += 1;
          if (this.animCounter > 1000) {
            this.animCounter = 0;
          }
          // Frame changes every two paints and cycles through four frames.
          int frame = this.animCounter / 2 % 4;
          drawSequenceFromVector(g, this.effectParts, screenWidth / 2, screenHeight - 30, frame, -1, null);

          // Map titles are the lines of texts[7] and recommended levels the lines of texts[16],
          // both indexed by map; a level of "0" is not shown.
          String title = getLine(this.texts[7], this.gameData.mapIndex);
          int w = this.font.stringWidth(title);
          int drawX = screenWidth - w >> 1;
          g.setColor(16777215);
          g.drawString(title, drawX + 2, y - this.font.getHeight() / 2, 20);

          String levelTxt = getLine(this.texts[16], this.gameData.mapIndex);
          if (!levelTxt.equals("0")) {
            levelTxt = new StringBuffer("Khuyến nghị cấp").append(levelTxt).append("Cấp").toString();
            w = this.font.stringWidth(levelTxt);
            drawX = screenWidth - w >> 1;
            g.setColor(16777215);
            g.drawString(levelTxt, drawX + 2, y - this.font.getHeight() / 2 + 30, 20);
          }

          // The hint is a random line of texts[9]; if it wraps to several lines the message box
          // draws them, otherwise it is drawn centred.
          String[] txts = wrapText(getLine(this.texts[9], this.hintIndex), screenWidth - 40, false, 0, true);

          g.setColor(16777215);
          drawShadowText("Lời khuyên:", screenWidth / 2 - this.font.stringWidth("Lời khuyên:") / 2, screenHeight / 2 - 15, g, 16777215, 0);

          if (txts.length > 1) {
            MessageBox.get(this.gameData).drawLines(g, 20, screenHeight / 2 + 10, screenWidth - 40, 150, txts, 0, null, 16777215, 0, false);
            return;
          }
          drawShadowText(getLine(this.texts[9], this.hintIndex), screenWidth / 2 - this.font.stringWidth(getLine(this.texts[9], this.hintIndex)) / 2, screenHeight / 2 + 10, g, 16777215, 0);
          return;
        }
        return;
      }
      // The message box paints over the screen only when one exists.
      if (MessageBox.instance == null) {
        return;
      }
      MessageBox.get(this.gameData).paint(g);
    } catch (Exception e) {}
  }

  /**
   * Fills the whole screen with the loading and pause background colour.
   */
  private static void fillBackground(Graphics g) {
    g.setColor(2296324);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  /**
   * Splits color into its blue, green and red bytes, adds offset to each and clamps to 0..255;
   * 0x10C8F0 with offset 20 gives red 36, green 220, blue 255.
   */
  static void setTintColor(Graphics g, int color, int offset) {
    int[] rgb = new int[3];
    for (int i = 0; i < 3; i++) {
      rgb[i] = (color >> (i << 3) & 0xFF);
      rgb[i] += offset;
      rgb[i] = Math.min(255, Math.max(0, rgb[i]));
    }
    g.setColor(rgb[2], rgb[1], rgb[0]);
  }

  /**
   * Drops any held, pending or timed key so the next report needs a new press.
   */
  protected final void resetInput() {
    this.releasePending = 0;
    this.heldKey = 0;
    this.keyRepeatTimer = 0;
    this.keyReleaseTimer = 0;
  }

  /**
   * Returns the key to act on this frame, or 0. While a key is held with its repeat timer at zero
   * it is reported on every poll; a pending release clears it and starts a 16-poll release timer.
   */
  protected final int pollKey() {
    int result = 0;
    if (this.keyReleaseTimer > 0) {
      this.keyReleaseTimer = ((byte)(this.keyReleaseTimer - 1));
    }
    // A positive repeat timer delays reporting by that many polls.
    if (this.keyRepeatTimer > 0) {
      this.keyRepeatTimer = ((byte)(this.keyRepeatTimer - 1));
    }
    else if (this.heldKey != 0) {
      result = this.heldKey;
      // A -1 from a fresh press is reset to 0 after the first report.
      if (this.keyRepeatTimer < 0) {
        this.keyRepeatTimer = 0;
      }
    }

    // The release is applied here, on the game thread, after this frame's key was taken.
    if (this.releasePending != 0) {
      this.releasePending = 0;
      this.heldKey = 0;
      this.keyRepeatTimer = 0;
      this.keyReleaseTimer = 16;
    }
    return result;
  }

  /**
   * Only marks a release for pollKey; an 8-poll release timer is started unless one is still
   * running.
   */
  protected final void keyReleased(int code) {
    if (this.heldKey != 0) {
      this.releasePending = -1;
      if (this.keyReleaseTimer <= 0) {
        this.keyReleaseTimer = 8;
      }
    }
  }

  /**
   * Remaps the code through keyMap, makes it the held key, and on the pause screen resumes the
   * saved screen, restarting its music and forcing a redraw.
   */
  protected final void keyPressed(int code) {
    if (this.keyMap != null)
    {
      // keyMap alternates raw and mapped codes, so only even indices are compared.
      for (int i = 0; i < this.keyMap.length; i += 2)
        if (code == this.keyMap[i]) {
          code = this.keyMap[(i + 1)];
          break;
        }
    }
    if (this.heldKey != code)
    {
      // A press counts as fresh (-1) only with no key held and no release timer running; both
      // values let the next poll report it.
      if ((this.heldKey == 0) && (this.keyReleaseTimer <= 0))
        this.keyRepeatTimer = -1;
      else {
        this.keyRepeatTimer = 0;
      }
      this.heldKey = code;
      this.releasePending = 0;
    }
    // On the pause screen any key resumes; quitting happens instead when canReturn is false.
    if (screenState == 102) {
      this.heldKey = 42;

      if (!this.canReturn)
      {
        this.finished = true;
        MainMIDlet.quit();
      }

      // The held key was just set to 42, so this branch always runs after the check above.
      if (this.heldKey == 42) {
        System.gc();
        screenState = this.savedState;
        this.paused = false;
        this.playMusic(this.currentMusic, this.loopCount);
        if (this.gameData != null) {
          if (this.gameData.overlay != null) {
            this.gameData.overlay.refresh();
            this.gameData.overlay.dirty = true;
          }
          this.gameData.redrawFlags |= 2;
        }
      }

      this.resetInput();
    }
  }

  /**
   * Called when the canvas is hidden: stops music and switches to pause screen 102, keeping the
   * screen to resume unless already paused.
   */
  protected final void hideNotify() {
    if (this.shown) {
      return;
    }
    playMusic(-1, 0);
    if (screenState != 102) {
      this.savedState = screenState;
    }
    screenState = 102;
    this.paused = true;
  }

  /**
   * Un-pauses and asks the game view for a full redraw, since the screen contents may have been
   * lost.
   */
  protected final void showNotify() {
    this.paused = false;
    this.shown = false;
    if (this.gameData != null) {
      this.gameData.redrawFlags = 127;
    }
  }

  /**
   * Returns the screen position {x, y} of part partIndex of frame frame from data, offset from
   * baseX, baseY; null when the vector has no sequence, the frame is empty or partIndex is past
   * its last part.
   */
  final short[] getSpritePosition(short[] itemId, Vector data, int baseX, int baseY, int frame, int partIndex) {
    if (data.size() < 2)
      return null;
    short[] seqRef = (short[])data.elementAt(1);
    int frameCount = seqRef.length;
    int frameIndex = frame % frameCount;
    int[] parts = this.frameParts[seqRef[frameIndex]];
    if (parts.length <= 0)
      return null;
    if (partIndex > parts.length - 1)
      return null;
    int dx = (parts[partIndex] >> 10 & 0x3FF) - 512;
    int dy = (parts[partIndex] & 0x3FF) - 512;
    short[] out = { (short)(dx + baseX), (short)(dy + baseY) };
    return out;
  }

  /**
   * Draws text one character per part of frame frame, each character placed at its part's offset
   * and drawn as a rowSet3 glyph. Characters beyond the part count are not drawn.
   */
  final void drawStringSprites(Graphics g, Vector data, int x, int y, int frame, String text, short[] clip) {
    if (data.size() < 2)
      return;
    short[] seqRef = (short[])data.elementAt(1);
    int frameCount = seqRef.length;
    int frameIndex = frame % frameCount;
    int[] parts = this.frameParts[seqRef[frameIndex]];
    if (parts.length <= 0) {
      return;
    }
    for (int i = 0; i < parts.length; i++) {
      if (i >= text.length()) {
        break;
      }
      int id = parts[i] >> 20 & 0x7FF;
      int dx = (parts[i] >> 10 & 0x3FF) - 512;
      int dy = (parts[i] & 0x3FF) - 512;

      int entry = id << 1;
      int w = this.frameTable[(entry + 1)] >> 12 & 0xFFF;
      // The glyph frame depends on the part's source image: image 4, 5 or 6 selects frame 11, 12
      // or 13, and any other image frame 7.
      int imageIdx = 7;
      if (this.frameTable[entry] >>> 24 == 4) {
        imageIdx = 11;
      }

      if (this.frameTable[entry] >>> 24 == 5) {
        imageIdx = 12;
      }

      if (this.frameTable[entry] >>> 24 == 6) {
        imageIdx = 13;
      }
      // Each glyph is shifted left by half the string width plus 7; for glyph width 8 and 4
      // characters that is 16 + 7 = 23 pixels.
      drawTextSprites(g, x + dx - w * text.length() / 2 - 7, y + dy, new StringBuffer().append(text.charAt(i)).toString(), false, clip, imageIdx, w);
    }
  }

  /**
   * Empties the level rows, item lists and data sets; image references are returned without a
   * sweep, so the images are freed at the next loading sweep.
   */
  protected final void clearLists()
  {
    releaseVector(this.rowSet5, 0);
    releaseVector(this.rowSet3, 0);
    releaseVector(this.rowSet7, 0);
    releaseVector(this.rowSet8, 0);
    for (int i = 0; i < this.itemLists.length; i++) {
      releaseVector(this.itemLists[i], 0);
    }
    this.textSet0.removeAllElements();
    this.textSet1.removeAllElements();
    this.textSet2.removeAllElements();
    this.textSet3.removeAllElements();
    this.textSet4.removeAllElements();
    this.textSet5.removeAllElements();
    this.textSet6.removeAllElements();
  }

  /**
   * Returns the last part of frame when its top two bits are 10 (a flag word), or -1; -1 cannot be
   * a flag word because its top bits are 11.
   */
  public final int getFrameFlag(int frame)
  {
    int i = this.frameParts[frame][(this.frameParts[frame].length - 1)];
    if (i >> 30 == -2) {
      return i;
    }

    return -1; }

  /**
   * Bounds-checked read of the numbers table; indices outside it give 0.
   */
  public final int getNumber(int index) {
    if ((index >= 0) && (index < this.numbers.length)) {
      return this.numbers[index];
    }
    return 0;
  }

  /**
   * Swaps the images of an item list for UI row itemIndex while keeping that list's base frame
   * sequence. Item indices below 39 use list 0, below 63 list 1, and the rest list 2, and each
   * base row is loaded first if the list is empty. Returns false for negative arguments.
   */
  public final boolean selectSprite(int typeIndex, int itemIndex)
  {
    if ((typeIndex >= 0) && (itemIndex >= 0))
    {
      this.showProgress = false;
      int listIndex = 0;
      if (itemIndex < 39) {
        listIndex = 0;
        if (this.itemLists[listIndex].size() == 0) {
          loadMapRows(9, this.itemLists[listIndex], false);
        }
      } else if (itemIndex < 63) {
        listIndex = 1;
        if (this.itemLists[listIndex].size() == 0) {
          loadMapRows(39, this.itemLists[listIndex], false);
        }
      } else {
        listIndex = 2;
        if (this.itemLists[listIndex].size() == 0) {
          loadMapRows(63, this.itemLists[listIndex], false);
        }
      }
      // The base sequence is kept before the reload replaces both elements of the list.
      short[] sequenceRef = (short[])this.itemLists[listIndex].elementAt(1);
      // Flags 3 release the previous images and decode the new ones at once, without showing
      // progress.
      loadMapRows(itemIndex, this.itemLists[listIndex], true);
      // Restores the base sequence, so only the image ids at element 0 come from row itemIndex.
      this.itemLists[listIndex].setElementAt(sequenceRef, 1);
      this.showProgress = true;
      return true;
    }
    return false;
  }

  /**
   * Ids above 20 load "/id.wav" into effect slot id - 20; other ids load "/id.mid" into music slot
   * 0. Failures leave the slot null.
   */
  private void createPlayer(int which) {
    try {
      if (which > 20) {
        InputStream in = getClass().getResourceAsStream(new StringBuffer("/").append(which).append(".wav").toString());
        this.players[(which - 20)] = Manager.createPlayer(in, "audio/x-wav");
        return;
      }
      InputStream in = getClass().getResourceAsStream(new StringBuffer("/").append(which).append(".mid").toString());
      this.players[0] = Manager.createPlayer(in, "audio/midi");
    } catch (Exception e) {}
  }

  /**
   * Plays music track which with loops repetitions, or stops it for which -1; does nothing while
   * drawWorld is off. A player already started on the same track only has its volume updated.
   */
  final void playMusic(int which, int loops)
  {
    if (!this.drawWorld) {
      return;
    }
    try {
      // Stopping closes and drops the player, but currentMusic keeps its id so resuming from pause
      // restarts the same track.
      if (which == -1) {
        if (this.players[0] != null) {
          this.players[0].stop();
          this.players[0].close();
          this.players[0] = null;
        }
        return;
      }
      // The same track reuses its player; a different track replaces it.
      if (this.players[0] == null) {
        createPlayer(which);
      } else if (this.currentMusic != which)
      {
        this.players[0].deallocate();
        this.players[0].close();
        this.players[0] = null;
        createPlayer(which);
      }
      // State 400 is Player.STARTED; a running player only gets the current volume.
      if (this.players[0].getState() == 400) {
        VolumeControl vc = (VolumeControl)((Controllable)this.players[0]).getControl("VolumeControl");

        if (vc == null) {
          return;
        }
        // Volume levels 1 to 4 map to 20, 40, 60 and 80; level 0 leaves the player's level
        // unchanged.
        switch (this.volumeLevel) {
        case 1:
          vc.setLevel(20);
          break;
        case 2:
          vc.setLevel(40);
          break;
        case 3:
          vc.setLevel(60);
          break;
        case 4:
          vc.setLevel(80);
          break;
        }

        return;
      }
      // The id and loop count are recorded before starting so keyPressed can restart the same
      // music after a pause.
      this.currentMusic = ((byte)which);
      this.loopCount = ((byte)loops);
      this.players[0].setLoopCount(loops);

      // realize must come before getControl for the volume control to be available, and prefetch
      // before start.
      this.players[0].realize();

      VolumeControl vc = (VolumeControl)((Controllable)this.players[0]).getControl("VolumeControl");

      if (vc != null) {
        switch (this.volumeLevel) {
        case 1:
          vc.setLevel(20);
          break;
        case 2:
          vc.setLevel(40);
          break;
        case 3:
          vc.setLevel(60);
          break;
        case 4:
          vc.setLevel(80);
          break;
        }
      }

      this.players[0].prefetch();
      this.players[0].start();
      sleepMs(10);
    } catch (Exception e) {}
  }

  /**
   * Plays WAV effect which, an id of 21 to 25 using slot which - 20, once; a player that is
   * already started is left alone, and nothing plays while drawWorld is off.
   */
  final void playEffect(int which)
  {
    if (!this.drawWorld) {
      return;
    }
    try
    {
      // Players are created on first use and kept in their slot for later plays.
      if (this.players[(which - 20)] == null) {
        createPlayer(which);
      }
      if (this.players[(which - 20)].getState() == 400)
      {
        return;
      }

      this.players[(which - 20)].setLoopCount(1);

      this.players[(which - 20)].realize();

      VolumeControl vc = (VolumeControl)((Controllable)this.players[(which - 20)]).getControl("VolumeControl");

      if (vc != null) {
        switch (this.volumeLevel) {
        case 1:
          vc.setLevel(20);
          break;
        case 2:
          vc.setLevel(40);
          break;
        case 3:
          vc.setLevel(60);
          break;
        case 4:
          vc.setLevel(80);
        }
      }

      this.players[(which - 20)].prefetch();
      this.players[(which - 20)].start();
      sleepMs(10);
    } catch (Exception e) {}
  }

  /**
   * Walks the header of every map file, in loadLevel's layout, to reach its event count and fills
   * gameData.eventFlags[i] with eventCount + 1 ones. gameData must exist before this is called.
   */
  final void preloadMaps(boolean release)
  {
    if (this.offsets[5] == null)
      return;
    for (int i = 0; i < this.offsets[5].length; i++)
    {
      String path = new StringBuffer("/resmap").append(i).append(".bin").toString();
      InputStream in = getClass().getResourceAsStream(path);
      DataInputStream di = new DataInputStream(in);
      try {
        try {
          // skip the map body, only the event count is needed
          di.readUTF();
          // These reads must match loadLevel's layout exactly, since the event count follows them
          // in the file.
          readArray(di, 0, 2);
          readArray(di, 0, 0);
          readArray(di, 0, 1);
          readArray(di, 12, 3);
          readArray(di, 5, 1);
          short actorCount = di.readShort();
          if (actorCount > 0) {
            readArray(di, actorCount << 1, 2);
          }
          for (int j = 0; j < 2; j++) {
            short len = di.readShort();
            for (int k = 0; k < len; k++) {
              di.readByte();
            }
          }
          short eventCount = di.readShort();
          // One flag per event plus slot 0, matching loadLevel's script slots.
          this.gameData.eventFlags[i] = new byte[eventCount + 1];
          for (int j = 0; j < this.gameData.eventFlags[i].length; j++) {
            this.gameData.eventFlags[i][j] = 1;
          }
        } catch (Exception e) {}
        di.close();
      } catch (Exception e) {}
    }
  }

  // leaving the game: back to the main menu
  final void leaveGame()
  {
    // Returns from a level to the main menu: clears the level and overlay, resets the message box,
    // drops the player, clears each bag item's values[3], releases level assets and reloads the
    // menu art.
    screenState = 100;
    this.grayscaleMode = false;
    // Level images lose their references here and are freed by the sweep in the row loads below.
    clearState(this.gameData);
    if (this.gameData.overlay != null) {
      this.gameData.overlay = null;
    }
    MessageBox.get(this.gameData);
    MessageBox.clear();
    this.gameData.player = null;
    // values[3] of each bag item is set to -1, so no value left from the finished game remains in
    // it.
    for (int i = 0; i < this.gameData.inventory.items.size(); i++) {
      ((BagItem) this.gameData.inventory.items.elementAt(i)).values[3] = -1;
    }
    clearLists();
    PieceBoard.selectedIndex = -1;
    this.gameData.mapIndex = -1;
    playMusic(0, -1);
    loadMapRows(4, this.hudParts, false);
    loadMapRows(1, this.mainScreenParts, true);
  }

  /**
   * Sets finished on canvas so its main loop ends after the current frame.
   */
  static void finish(GameCanvas canvas, boolean value)
  {
    canvas.finished = true;
  }

  // rethrows any throwable unchanged without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generic erasure makes this cast unchecked, so any Throwable, checked or not, is rethrown
    // unchanged; the RuntimeException return type only lets callers write throw sneakyThrow(t).
    throw (T) thrown;
  }
}
