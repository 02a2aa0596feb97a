/*
 * Turns packed sprite frames into PNG images at load time and plays packed sound entries, all
 * through static state. readFrame reads a frame's size, palette number and pixels into the tail of
 * outBuffer and snapshots them into pixelCopy. encodePng then writes an indexed-colour PNG at the
 * head of outBuffer through putInt, writeChunk and the running crc. Each transform code rewrites
 * the pixels from the snapshot and encodes again, and the images fill consecutive sprites slots
 * linked by frameTags, which findFrame walks when drawFrame draws. loadSound caches a group's
 * sound bytes in soundData, and playSound passes them to a MIDI player or the tone device.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public final class GameScreen extends GameCanvas implements Runnable
{
  /**
   * Filled lazily by updateCrc on first use, with one entry per byte value.
   */
  public static int[] crcTable;
  /**
   * Running CRC shared by writeChunk and updateCrc; it is valid only between the reset and the
   * final write of a single chunk.
   */
  public static int crc;
  /**
   * Write position in outBuffer while a PNG is built; encodePng resets it to 0, and pngSize keeps
   * its final value.
   */
  public static int pngPos;
  public static int pngSize;
  public static final byte[] ihdrChunkType = "IHDR".getBytes();
  public static final byte[] plteChunkType = "PLTE".getBytes();
  public static final byte[] TRNS_TYPE = "tRNS".getBytes();
  public static final byte[] iendChunkType = "IEND".getBytes();
  public static final byte[] idatChunkType = "IDAT".getBytes();
  public static short[][] palettes;
  public static boolean palettesLoaded = false;
  /**
   * Staging area for one chunk's payload at offset 0. Its 4096 bytes bound each stored deflate
   * block to 4087 data bytes plus a 5-byte block header.
   */
  public static byte[] readBuffer = new byte[4096];
  /**
   * Holds the encoded PNG from index 0 and, during readFrame, the raw pixels at its tail.
   */
  public static byte[] outBuffer = new byte[4394];
  public static int paletteIndex;
  public static boolean swapXY;
  public static int pngWidth;
  public static int pngHeight;
  /**
   * Snapshot of the raw pixels taken by copyToPixels; every transform reads from it.
   */
  public static byte[] pixelCopy = new byte[4394];
  /**
   * Offset in outBuffer where the current frame's pixels start, set by copyToPixels.
   */
  public static int bufferOffset;
  /**
   * One slot per frame image: a base frame followed by its transformed variants. loadSprite fills
   * the range that belongs to one sprite.
   */
  public static Image[] sprites = new Image[461];
  /**
   * frameTags[k] holds the transform code of the image in slot k + 1, or 15 in the slot of the
   * last variant.
   */
  public static int[] frameTags = new int[461];
  public static int dataSize;
  /**
   * One flag per sound group; initSound creates three.
   */
  public static boolean[] soundGroupLoaded;
  public static int currentSound;
  /**
   * Raw sound bytes indexed by indexTable[417 + entry] and filled by loadSound.
   */
  public static byte[][] soundData;
  /**
   * Registered with each MIDI player; its callback ignores every event.
   */
  public static PlayerListener playerListener = new PlayerListener() {
    public final void playerUpdate(Player player, String s, Object o) {}
  };
  public static Player musicPlayer;
  public static boolean soundInitialized = false;
  /**
   * Arguments are the MIDP face, style and size constants.
   */
  public static Font smallFont = Font.getFont(0, 0, 8);
  public static Font largeFont = Font.getFont(64, 1, 0);
  public static Font titleFont = Font.getFont(64, 1, 16);
  public static Font plainFont = Font.getFont(0, 0, 8);
  public static int shadowColor;
  public static int lastFont = -1;
  public static int lastFontFrame = -1;
  public static Graphics drawGraphics = null;
  public static int clipX = 0;
  public static int clipY = 0;
  public static int screenWidth = 128;
  public static int screenHeight = 116;
  public static int frameNumber;
  public static int currentTime;
  public static int gameTime;
  public static int frameDelta;
  public static boolean cursorBlink;
  public static int lastToggleTime;
  public static boolean textShadow;
  public static int textX;
  public static int textY;
  public static int textWidth;
  public static int textHeight;
  public static int textAnchor;
  public static int[] frameTimes = new int[4];
  public static byte[] saveData;
  public static byte[] entryTypes;
  public static short[] indexTable;
  public static int[] dataOffsets;
  public static boolean resourcesReady;
  public static boolean assetsLoaded;
  public static boolean fullLoadingScreen;
  public static int loadingBoxCounter;
  public static DataInputStream dataStream;
  public static String[] labels = new String[272];
  public static int[] keyBuffer = new int[20];
  public static boolean[] keysDown = new boolean[85];
  public static boolean[] keyTypeBuffer = new boolean[20];
  public static int keyCount = 0;
  public static boolean newKeyEvent;
  public static Graphics graphics;
  public static boolean paintRequested = false;
  public static boolean paintFinished;
  public static ByteArrayOutputStream byteSink;
  public static DataOutputStream dataSink;
  public static ByteArrayInputStream byteSource;
  public static DataInputStream dataSource;
  public static boolean gameStarted;
  public static boolean gameDisplayed;
  public static boolean forcedPaint;
  public static boolean hidden;
  public static boolean repaintScreen;
  public static AppMidlet midlet;
  public static Thread gameThread;
  public static GameScreen instance;
  public static int lastActionTime;
  public static Object lock = new Object();
  public static boolean batterySaving;
  public static boolean menuFinished;
  public static boolean introMode;
  public static boolean dialogOpen;
  public static boolean introInitialized;
  public static boolean exitRequested;
  public static int dialogItem;
  public static String dialogText;
  public static int[] menuStack = new int[9];
  public static int[] scrollStack = new int[9];
  public static int[] menuEntries = new int[30];
  public static int menuSp;
  public static int focusItem;
  public static int menuLength;
  public static int menuType;
  public static int headerIndex;
  public static int firstVisible;
  public static int soundEffectsModifier;
  public static int shipUnlockBits;
  public static int textScrollLine;
  public static int visibleRows;
  public static int focusY;
  public static int dialogPage;
  public static int linesPerPage;
  public static int lineCount;
  public static int pageCount;
  public static int lastPageLine;
  public static int[] lineAligns = new int[150];
  public static String[] lineTexts = new String[150];
  public static String[] lineRightTexts = new String[150];
  public static boolean layoutReady;
  public static int boxX;
  public static int boxY;
  public static int boxWidth;
  public static int boxHeight;
  public static int cursorX;
  public static int cursorY;
  public static int widestLine;
  public static int textFont;
  public static int cursorPos;
  public static int wrapWidth;
  public static int savedFont;
  public static int savedWidth;
  public static int savedHeight;
  public static String savedText;
  public static int[] sinTable;
  public static int[] cosTable;
  public static Random random;
  public static int mapWidth;
  public static int mapHeight;
  public static short[] tileInfo;
  public static short[] mapCells;
  public static int backdropType;
  public static int[] groupStartTimes;
  public static int[] groupDurations;
  public static int viewOffsetX;
  public static int viewOffsetY;
  public static int mapTop;
  public static int mapBottom;
  public static int mapLeft;
  public static int mapRight;
  public static int bottomBandHeight;
  public static int sideBandHeight;
  public static int rightBandWidth;
  public static int loadedMap;
  public static int[] playerState;
  public static int[] anchorOffsets;
  public static int[] limbs;
  public static int trailTick;
  public static int bodyAngle;
  public static int angularVelocity;
  public static int centerX;
  public static int centerY;
  public static int trailX;
  public static int trailY;
  public static int[] trailPoints;
  public static int popupX;
  public static int popupY;
  public static int popupStartY;
  public static int popupValue;
  public static int blinkStartTime;
  public static byte[] launcherModel;
  public static int[] launcherColors;
  public static byte[] launcherVertices;
  public static int launcherX;
  public static int launcherY;
  public static int launcherAngle;
  public static boolean launcherLoaded;
  public static int cameraX;
  public static int cameraY;
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static int cameraMinX;
  public static int cameraMaxX;
  public static int cameraMinY;
  public static int cameraMaxY;
  public static int[] script;
  public static int[] objects;
  public static int objectCount;
  public static int scriptEndIndex;
  public static int scriptTickIndex;
  public static int[] scriptVars;
  public static int currentObject;
  public static int currentObjectGroup;
  public static int targetCount;
  public static boolean resetting;
  public static int timeLimit;
  public static int[] particleData;
  public static int particleHead;
  public static boolean collided;
  public static boolean stopped;
  public static int nextX;
  public static int nextY;
  public static int normalX;
  public static int normalY;
  public static int velocityX;
  public static int velocityY;
  public static int contactTile;
  public static int contactData;
  public static int impactSpeed;
  public static int gravity;
  public static int lastMoveTick;
  public static int collisionPhase;
  public static int normalSumX;
  public static int normalSumY;
  public static int lastContactTile;
  public static int lastContactData;
  public static short[] contactSlots;
  public static int playerX;
  public static int playerY;
  public static int playerVelX;
  public static int playerVelY;
  public static int aimAngle;
  public static int shotPower;
  public static boolean inWater;
  public static int energy;
  public static int boostCount;
  public static int surfaceForceX;
  public static int surfaceForceY;
  public static int cachedCellX;
  public static int cachedCellY;
  public static short[] neighborTiles;
  public static int playTicks;
  public static boolean directionChosen;
  public static int endStartTime;
  public static boolean softKeysEnabled;
  public static int keyDownTime;
  public static int controlFlags;
  public static int introPhase;
  public static int phaseTimer;
  public static int introTimer;
  public static int physicsAccumulator;
  public static int trailAccumulator;
  public static int ballX;
  public static int ballY;
  public static int ballVelX;
  public static int ballVelY;
  public static int titleX;
  public static int titleY;
  public static int bannerY;
  public static int sideOffset;
  public static int introFrame;
  public static int[] starPoints;
  public static int starRadius;
  public static int starMinX;
  public static int starMinY;
  public static int starMaxX;
  public static int starMaxY;
  public static int spotX;
  public static int spotY;
  public static int spotTargetX;
  public static int spotTargetY;
  public static int lastTickTime;
  public static boolean introStarted;
  public static int lastEnergy;
  public static int energyGain;
  public static int energyGainTimer;
  public static int score;
  public static boolean scoreHighlighted;
  public static boolean dialogVisible;
  public static int dialogNextState;
  public static int dialogTextEnd;
  public static int talkFrameTime;
  public static int talkFrame;
  public static int dialogMinTime;
  public static boolean dialogLocked;
  public static boolean resultsVisible;
  public static int tallyStepTime;
  public static int tallyStep;
  public static int tallyScore;
  public static int tallyScoreBase;
  public static int tallyWait;
  public static int itemsCollected;
  public static int tallyTarget;
  public static int tallyValue;
  public static int medal;
  public static int oldMedal;
  public static boolean tallyDone;
  public static int bestScore;
  public static boolean blinkMedal;
  public static byte tallyPhase;
  public static boolean waitForScore;
  public static int lastTallyScore;
  public static boolean countingUp;
  public static boolean unlockPending;
  public static boolean newBestScore;
  public static boolean skipping;
  public static int scoreSwapTime;
  public static int nextTickTime;
  public static int[] bestScores;
  public static int creditsStage;
  public static int creditsTimer;
  public static boolean creditsShowPlayer;
  public static int[] creditsTitles;
  public static boolean exitGame;
  public static int gameClock;
  public static int stepDelta;
  public static int stateTimer;
  public static int stepAccumulator;
  public static int gameState;
  public static int savedAimAngle;
  public static int savedShotPower;
  public static int turn;
  public static int retrying;
  public static int shotsFired;
  public static int modeChangeTime;
  public static int aimStartTime;
  public static int aimArrowsX;
  public static int aimArrowsY;
  public static boolean showingMap;
  public static int panTime;
  public static int panX;
  public static int panY;
  public static int panAxis;
  public static int panDirX;
  public static int panDirY;
  public static short allowedDirections;
  public static int aimCameraX;
  public static int aimCameraY;
  public static boolean restartMusic;
  public static int previousStarTotal;
  public static int starAnimTime;
  public static int[] levelData;
  public static boolean returningFromLevel;
  public static boolean starsIncreased;
  public static int currentWorld;
  public static int stageIndex;
  public static int levelIndex;
  public static int blinkLevel;
  public static int blinkOffset;
  public static int blinkTimer;
  public static boolean bonusEarned;
  public static boolean goalReached;
  public static boolean extraGoalReached;
  public static boolean extraGoalShown;
  public static boolean goalShown;
  public static boolean bonusShown;
  public static boolean rebuildingMenus;
  public static int secretStep;
  public static boolean unlockAll;
  public static boolean unlockCheckPending;
  public static int goldCount;
  public static int silverCount;
  public static int statusTime;
  public static int lastCurtainX;
  public static int lastCurtainGap;
  public static int nextFadeMode;
  public static int fadeTimer;
  public static int backgroundMode;
  
  /**
   * Builds the byte-wise lookup for the reflected CRC-32 that PNG chunks carry. Each entry is its
   * index shifted right eight times, XORing in the polynomial whenever the bit shifted out is 1.
   */
  private static void initCrcTable()
  {
    crcTable = new int[256];
    for (int i1 = 0; i1 < 256; i1++)
    {
      int i2 = i1;
      for (int i3 = 0; i3 < 8; i3++) {
        if ((i2 & 0x1) != 0) {
          i2 = -306674912 ^ i2 >>> 1;
        } else {
          i2 >>>= 1;
        }
      }
      crcTable[i1] = i2;
    }
  }
  
  /**
   * off is a count: bytes 0 to off - 1 of buf are folded into crc, one table lookup per byte. The
   * caller owns the starting value and the final complement.
   */
  private static void updateCrc(byte[] buf, int off)
  {
    if (crcTable == null) {
      initCrcTable();
    }
    for (int i1 = 0; i1 < off; i1++) {
      crc = (crcTable[((crc ^ buf[i1]) & 0xFF)] ^ crc >>> 8);
    }
  }
  
  /**
   * Stores i2 big-endian at readBuffer[i1], as PNG payload fields require; for example, a width of
   * 300 becomes 0, 0, 1, 44.
   */
  private static void putInt(int i1, int i2)
  {
    readBuffer[i1] = ((byte)(i2 >>> 24));
    readBuffer[(i1 + 1)] = ((byte)((i2 >>> 16) & 0xFF));
    readBuffer[(i1 + 2)] = ((byte)((i2 >>> 8) & 0xFF));
    readBuffer[(i1 + 3)] = ((byte)(i2 & 0xFF));
  }
  
  /**
   * Copies the first length bytes of data to outBuffer at pngPos and advances pngPos by length.
   */
  private static void appendBytes(byte[] data, int length)
  {
    for (int i1 = 0; i1 < length; i1++) {
      outBuffer[(pngPos++)] = data[i1];
    }
  }
  
  /**
   * Big-endian append to outBuffer, used for chunk lengths and CRCs.
   */
  private static void appendInt(int i1)
  {
    outBuffer[(pngPos++)] = ((byte)(i1 >>> 24));
    outBuffer[(pngPos++)] = ((byte)(i1 >>> 16));
    outBuffer[(pngPos++)] = ((byte)(i1 >>> 8));
    outBuffer[(pngPos++)] = ((byte)i1);
  }
  
  /**
   * Emits one chunk: its length, its type, the first size bytes of readBuffer, then the CRC, so
   * the payload must be staged in readBuffer before the call. The CRC covers the type and the data
   * but not the length, which is why updateCrc runs over chunkType before readBuffer, starting
   * from -1 and complemented when written.
   */
  private static void writeChunk(byte[] chunkType, int size)
  {
    crc = -1;
    appendInt(size);
    appendBytes(chunkType, 4);
    appendBytes(readBuffer, size);
    updateCrc(chunkType, 4);
    updateCrc(readBuffer, size);
    appendInt(crc ^ 0xFFFFFFFF);
  }
  
  // Builds an indexed-colour PNG at the start of outBuffer from the pixels found at the given
  // offset, storing the image data in uncompressed deflate blocks.
  private static int encodePng(int _bufferOffset)
    throws Exception
  {
    pngPos = 0;
    // The fixed eight-byte PNG signature.
    byte[] arrayOfByte = { -119, 80, 78, 71, 13, 10, 26, 10 };
    appendBytes(arrayOfByte, 8);
    // When swapXY is set by a quarter turn, the stored dimensions are swapped.
    int i1 = swapXY ? pngHeight : pngWidth;
    int i2 = swapXY ? pngWidth : pngHeight;
    int i3 = paletteIndex;
    putInt(0, i1);
    putInt(4, i2);
    // IHDR fields: bit depth 8 and colour type 3 (one palette index per pixel), followed by the
    // default compression, filter and interlace methods.
    readBuffer[8] = 8;
    readBuffer[9] = 3;
    readBuffer[10] = 0;
    readBuffer[11] = 0;
    readBuffer[12] = 0;
    writeChunk(ihdrChunkType, 13);
    int i4;
    // palette entries are stored as RGB565
    for (int i5 = 1; i5 < palettes[i3].length; i5++)
    {
      short s = palettes[i3][i5];
      i4 = s >> 11 & 0x1F;
      // Widening repeats the top bits into the low bits so full intensity maps to 255. For
      // example, the 5-bit value 31 gives 248 + 7 = 255 and the 6-bit value 63 gives 252 + 3 =
      // 255. Entry i5 lands at readBuffer[i5 * 3], so bytes 0 to 2 are not written by this loop.
      readBuffer[(i5 * 3)] = ((byte)((i4 << 3) + (i4 >> 2)));
      i4 = s >> 5 & 0x3F;
      readBuffer[(i5 * 3 + 1)] = ((byte)((i4 << 2) + (i4 >> 4)));
      i4 = s & 0x1F;
      readBuffer[(i5 * 3 + 2)] = ((byte)((i4 << 3) + (i4 >> 2)));
    }
    writeChunk(plteChunkType, palettes[i3].length * 3 + 3);
    // The one-byte tRNS payload is readBuffer[0], which still holds the top byte of the width
    // written by putInt(0, i1). Both dimensions come from readUnsignedShort, so that byte is 0 and
    // palette index 0 is drawn fully transparent.
    writeChunk(TRNS_TYPE, 1);
    dataSize = _bufferOffset - bufferOffset;
    // Raw data size: each row gets one leading filter byte, so a 3×2 image gives (3 + 1) × 2 = 8
    // bytes.
    i4 = (i1 + 1) * i2;
    // The two-byte zlib stream header goes out as its own IDAT chunk; the deflate blocks follow in
    // further IDAT chunks, and the checksum goes in the last one.
    readBuffer[0] = 120;
    readBuffer[1] = -38;
    writeChunk(idatChunkType, 2);
    // i5 and i8 are the two Adler-32 sums over the uncompressed bytes, starting at 1 and 0. i9
    // counts the bytes emitted and i10 the bytes still to emit.
    int i5 = 1;
    int i8 = 0;
    int i9 = 0;
    int i10 = i4;
    do
    {
      // A block of at most 4087 bytes plus its 5-byte header fits in readBuffer.
      int i7 = 4087;
      if (i10 < 4087) {
        i7 = i10;
      }
      i10 -= i7;
      for (int i6 = 0; i6 < i7; i6++)
      {
        int i11 = 0;
        // A count that is a multiple of the row length marks a row start, where filter byte 0
        // (none) is written instead of a pixel. For a width of 3, positions 0 and 4 are filter
        // bytes.
        if (i9 % (i1 + 1) != 0)
        {
          i11 = outBuffer[_bufferOffset];
          _bufferOffset++;
        }
        i9++;
        readBuffer[(i6 + 5)] = ((byte)i11);
        // Turns the signed byte into 0..255 before it is added to the sums.
        if (i11 < 0) {
          i11 += 256;
        }
        // i5 is updated before i8 adds it, as Adler-32 requires, and reducing both modulo 65521
        // after each byte keeps them from overflowing.
        i8 += i5 += i11;
        i5 %= 65521;
        i8 %= 65521;
      }
      // The final-block bit is set only on the block that empties i10. The block type is stored
      // (no compression) in both cases.
      if (i10 == 0) {
        readBuffer[0] = 1;
      } else {
        readBuffer[0] = 0;
      }
      // LEN little-endian, then its ones' complement NLEN; a length of 8 gives 8, 0 and 247, 255.
      readBuffer[1] = ((byte)(i7 & 0xFF));
      readBuffer[2] = ((byte)((i7 >>> 8) & 0xFF));
      readBuffer[3] = ((byte)(0xFFFF - i7 & 0xFF));
      readBuffer[4] = ((byte)(0xFFFF - i7 >>> 8 & 0xFF));
      writeChunk(idatChunkType, i7 + 5);
    } while (i10 > 0);
    // The Adler-32 value is the high sum shifted left 16 and combined with the low sum. It is
    // written big-endian to close the zlib stream.
    putInt(0, i8 << 16 ^ i5);
    writeChunk(idatChunkType, 4);
    writeChunk(iendChunkType, 0);
    pngSize = pngPos;
    // The returned offset points just past the last pixel consumed, which is the start plus width
    // × height.
    return _bufferOffset;
  }
  
  private static void loadPalettes()
  {
    // After one successful load, later calls return at once.
    if (palettesLoaded) {
      return;
    }
    try
    {
      openResource("p", 0L);
      int i1;
      // Counts are unsigned bytes, and each palette's entries begin at index 1. If anything fails,
      // palettesLoaded stays false so the next call retries.
      if ((i1 = dataStream.readByte()) < 0)
      {
        i1 += 256;
      }
      palettes = new short[i1][];
      for (int i3 = 0; i3 < i1; i3++)
      {
        int i4;
        if ((i4 = dataStream.readByte()) < 0)
        {
          i4 += 256;
        }
        palettes[i3] = new short[i4];
        // Entry 0 of each palette is never read and stays 0, and encodePng skips it as well.
        for (int i6 = 1; i6 < i4; i6++)
        {
          palettes[i3][i6] = dataStream.readShort();
        }
      }
      palettesLoaded = true;
    }
    catch (Exception e)
    {
      return;
    }
  }
  
  /**
   * Decodes the PNG bytes in data from offset for length bytes into an immutable Image.
   */
  private static Image createImage(byte[] data, int offset, int length)
  {
    return Image.createImage(data, offset, length);
  }
  
  /**
   * The bufferOffset set here is later read by applyTransform, mirrorPixels and rotatePixels.
   */
  private static void copyToPixels(int offset, int count)
  {
    bufferOffset = offset;
    for (int i1 = 0; i1 < count; i1++) {
      pixelCopy[i1] = outBuffer[(i1 + offset)];
    }
  }
  
  /**
   * Writes pixelCopy back into outBuffer flipped. xAxis reverses each row, yAxis reverses the row
   * order, and both together give a half turn. i2 is the step within a row, and i1 is the
   * correction applied after each row.
   */
  private static void mirrorPixels(boolean xAxis, boolean yAxis)
  {
    // A flip keeps the width and height, so encodePng must not swap them.
    swapXY = false;
    int i1 = 0;
    int i2 = 1;
    int i3 = dataSize;
    int i4 = bufferOffset + dataSize;
    if (xAxis)
    {
      i2 = -1;
      // For example, with width 3 and xAxis only, writing starts at column 2 and goes 2, 1, 0,
      // leaving the pointer at -1. Adding 6 moves it to 5, the last pixel of the next row.
      i4 += pngWidth - 1;
      if (!yAxis) {
        i1 = pngWidth * 2;
      }
    }
    if (yAxis)
    {
      i4 += pngWidth * (pngHeight - 1);
      if (!xAxis) {
        // With yAxis only, writing starts on the last row moving right, and subtracting 2 × width
        // after each row lands on the start of the row above. With both flags, writing starts at
        // the last pixel with step -1 and correction 0, walking the whole area backwards.
        i1 = -(pngWidth * 2);
      }
    }
    for (int i5 = 0; i5 < pngHeight; i5++)
    {
      for (int i6 = 0; i6 < pngWidth; i6++)
      {
        outBuffer[i4] = pixelCopy[i3];
        i4 += i2;
        i3++;
      }
      i4 += i1;
    }
  }
  
  // Writes the pixels turned by a quarter, swapping the stored width and height.
  private static void rotatePixels(boolean xAxis, boolean yAxis)
  {
    // Setting swapXY makes encodePng swap width and height for the turned image.
    swapXY = true;
    outBuffer[bufferOffset] = pixelCopy[2];
    outBuffer[(bufferOffset + 1)] = pixelCopy[3];
    outBuffer[(bufferOffset + 2)] = pixelCopy[0];
    outBuffer[(bufferOffset + 3)] = pixelCopy[1];
    int i2 = pngHeight;
    // In the default case each source row is written down a destination column with stride
    // pngHeight. Subtracting width × height and adding 1 moves to the top of the next column. For
    // example, 3 wide by 2 tall: stride 2, the pointer advances 6, then goes back 5.
    int i3 = -(pngWidth * pngHeight) + 1;
    int i4 = dataSize;
    int i5 = bufferOffset + dataSize;
    if ((xAxis) && (yAxis))
    {
      // With both flags, writing starts at the last destination pixel and walks up columns from
      // the right. Source pixel (c, r) lands at (h - 1 - r, w - 1 - c), with h = pngHeight and w =
      // pngWidth: a transpose across the other diagonal.
      i2 = -pngHeight;
      i3 = pngHeight * pngWidth - 1;
      i5 += pngHeight * pngWidth - 1;
    }
    else if (xAxis)
    {
      // The first source row goes down the rightmost column and each later row one column further
      // left, giving a clockwise quarter turn. The top-left pixel ends at the top-right.
      i3 = -(pngHeight * pngWidth) - 1;
      i5 += pngHeight - 1;
    }
    else if (yAxis)
    {
      // Columns are filled bottom-up starting from the left, giving a counter-clockwise quarter
      // turn. The top-left pixel ends at the bottom-left.
      i3 = pngHeight * pngWidth + 1;
      i2 = -pngHeight;
      i5 += pngHeight * (pngWidth - 1);
    }
    for (int i6 = 0; i6 < pngHeight; i6++)
    {
      for (int i7 = 0; i7 < pngWidth; i7++)
      {
        outBuffer[i5] = pixelCopy[i4];
        i5 += i2;
        i4++;
      }
      i5 += i3;
    }
  }
  
  /**
   * Rewrites the frame's pixels for transform code size and re-encodes them, leaving the PNG in
   * outBuffer from 0 to pngSize. Traced through the flips above: 1 is a clockwise quarter turn, 2
   * a half turn, 3 a counter-clockwise quarter turn, 4 a horizontal mirror, 5 a vertical mirror,
   * and 6 and 7 transposes across the two diagonals.
   */
  private static void applyTransform(int size)
    throws Exception
  {
    int i1 = 0;
    while (i1 < dataSize)
    {
      outBuffer[(i1 + bufferOffset)] = pixelCopy[i1];
      i1++;
    }
    switch (size)
    {
    case 1: 
      rotatePixels(true, false);
      break;
    case 2: 
      mirrorPixels(true, true);
      break;
    case 3: 
      rotatePixels(false, true);
      break;
    case 4: 
      mirrorPixels(true, false);
      break;
    case 5: 
      mirrorPixels(false, true);
      break;
    case 6: 
      rotatePixels(false, false);
      break;
    case 7: 
      rotatePixels(true, true);
    }
    // Every transform reads from the untouched pixelCopy snapshot, so each variant derives from
    // the base pixels and not from the previous variant.
    encodePng(bufferOffset);
  }
  
  // Transformed variants follow the base frame; a tag of 15 ends the list.
  private static int findFrame(int frame, int size)
  {
    // indexTable[46 + frame] is the base slot. A nonzero transform is matched against the tags of the
    // following slots. If the 15 terminator is reached without a match, the last variant is
    // returned, not the base.
    int i = indexTable[(46 + frame)];
    if (size != 0) {
      while (true)
      {
        int j;
        if ((j = frameTags[i]) == 15) {
          break;
        }
        i++;
        if (j == size) {
          break;
        }
      }
    }
    return i;
  }
  
  /**
   * Returns the size of the untransformed base frame; quarter-turn variants have it swapped, which
   * drawFrame accounts for. The frame's sprite must already be loaded by loadSprite, or the slot
   * is null.
   */
  private static int getFrameHeight(int frame)
  {
    int i = findFrame(frame, 0);
    return sprites[i].getHeight();
  }
  
  private static int getFrameWidth(int frame)
  {
    return sprites[findFrame(frame, 0)].getWidth();
  }
  
  /**
   * Loads every slot from indexTable[37 + spriteId] up to the first slot of spriteId + 1, reading
   * from the resource named "g" plus the id, for example "g3". Palettes are loaded first because
   * encodePng reads them. A non-null first slot means the sprite is already loaded, and nothing is
   * read.
   */
  private static void loadSprite(int spriteId)
  {
    int i = indexTable[(37 + spriteId)];
    loadPalettes();
    if (sprites[i] != null) {
      return;
    }
    try
    {
      openResource(new StringBuffer("g").append(spriteId).toString(), 0L);
      while (i < indexTable[(37 + (spriteId + 1))])
      {
        onTick(2, i);
        // readFrame returns the slot after a frame's last variant, so each pass consumes one base
        // frame together with its variants.
        i = readFrame(i);
      }
      closeResStream();
    }
    catch (Exception e)
    {
      return;
    }
  }
  
  private static int readFrame(int startFrame)
  {
    try
    {
      pngWidth = dataStream.readUnsignedShort();
      pngHeight = dataStream.readUnsignedShort();
      paletteIndex = dataStream.readUnsignedByte();
      // A paletteIndex of 255 takes four bytes per pixel. For example, 16×16 reads 1024 bytes instead
      // of 256.
      int i2 = (paletteIndex == 255 ? pngWidth * 4 : pngWidth) * pngHeight;
      // Pixels are read into the tail of outBuffer while the PNG is written from the head. Because
      // the PNG grows past the pixel area, copyToPixels must snapshot them into pixelCopy first.
      int i3 = 4394 - i2 - 1;
      readFully(i3, i2, outBuffer);
      swapXY = false;
      copyToPixels(i3, i2);
      encodePng(i3);
      sprites[startFrame] = createImage(outBuffer, 0, pngSize);
      int i6;
      byte b = dataStream.readByte();
      int i5;
      // The low four bits give the variant count, and the upper bits are ignored. The count is
      // followed by one transform code byte per variant.
      if ((i5 = b & 0xF) > 0)
      {
        int[] arrayOfInt = new int[i5];
        for (i6 = 0; i6 < i5; i6++) {
          arrayOfInt[i6] = dataStream.readByte();
        }
        for (i6 = 0; i6 < i5; i6++)
        {
          applyTransform(arrayOfInt[i6]);
          sprites[(startFrame + 1)] = createImage(outBuffer, 0, pngSize);
          // For example, a base at slot 10 with codes 4 and 1 produces these results: sprites[11]
          // is the mirror and frameTags[10] = 4. Then sprites[12] is the quarter turn and
          // frameTags[11] = 1. Finally frameTags[12] = 15, and the method returns 13.
          frameTags[startFrame] = arrayOfInt[i6];
          startFrame++;
        }
        frameTags[startFrame] = 15;
      }
    }
    catch (Exception e) {}
    // Returns the slot after the last one written; a read failure is caught and the method still
    // returns startFrame + 1.
    return startFrame + 1;
  }
  
  /**
   * Draws a width × height window of frame, starting at (srcX, srcY) in the frame, at (x, y)
   * positioned by xAnchor, which serves both axes. Nothing is drawn when the window lies wholly
   * outside the 128×116 screen. The frame is drawn shifted by -srcX and -srcY so the window's
   * corner lands on (dstX, dstY); for example, srcX 8 and dstX 20 place the frame at 12.
   */
  private static void drawClipped(int frame, int x, int y, int xAnchor, int width, int height, int srcX, int srcY)
  {
    int dstX = x - pickHalfWidth(xAnchor, width);
    int dstY = y - pickHalfHeight(xAnchor, height);
    if ((dstX >= 128) || (dstY >= 116) || (dstX + width < 0) || (dstY + height < 0)) {
      return;
    }
    intersectClip(dstX, dstY, width, height);
    drawFrame(frame, dstX - srcX, dstY - srcY, 0, 0);
    applyClip();
  }
  
  /**
   * Draws the variant of frame selected by transform, with the offset from pickHalfWidth and
   * pickHalfHeight for anchor vA computed from the displayed size.
   */
  private static void drawFrame(int frame, int x, int y, int vA, int transform)
  {
    int i = getFrameWidth(frame);
    int j = getFrameHeight(frame);
    // Codes 1, 3, 6 and 7 are the quarter turns and transposes, so the displayed width and height
    // swap. A 10×20 frame drawn with code 1 is offset as 20 wide and 10 tall.
    if ((transform == 1) || (transform == 3) || (transform == 6) || (transform == 7))
    {
      int k = i;
      i = j;
      j = k;
    }
    int m = x - pickHalfWidth(vA, i);
    int n = y - pickHalfHeight(vA, j);
    int i1 = findFrame(frame, transform);
    // Anchor 0 is treated as top-left by MIDP drawImage.
    graphics.drawImage(sprites[i1], m, n, 0);
  }
  
  /**
   * Resets the sound state: no player, no current sound, three unloaded groups and nine empty
   * sound slots. loadSound calls it lazily.
   */
  private static void initSound()
  {
    musicPlayer = null;
    currentSound = -1;
    soundGroupLoaded = new boolean[3];
    soundData = new byte[9][];
    for (int i1 = 0; i1 < 3; i1++) {
      soundGroupLoaded[i1] = false;
    }
    soundInitialized = true;
  }
  
  private static void loadSound(int index)
  {
    if (!soundInitialized) {
      initSound();
    }
    if (soundGroupLoaded[index]) {
      return;
    }
    // s1 is the first entry of the group and i1 its count. Entries of type 1 and 11 are kept in
    // soundData at indexTable[417 + entry].
    short s1 = indexTable[(414 + index)];
    int i1 = indexTable[(411 + index)];
    // dataOffsets[4 + s1] is the stream position of the group's first entry in resource "s".
    int i2 = dataOffsets[(4 + s1)];
    try
    {
      openResource("s", i2);
      for (int i3 = s1; i3 < s1 + i1; i3++)
      {
        onTick(3, i3);
        int i4 = entryTypes[i3];
        // dataOffsets[13 + entry] is the entry's byte length. Entries of other types are skipped
        // by exactly that length so the next entry's bytes line up, which requires a group's
        // entries to be consecutive in the resource.
        int i5 = dataOffsets[(13 + i3)];
        switch (i4)
        {
        case 1: 
        case 11: 
          int i6 = indexTable[(417 + i3)];
          soundData[i6] = new byte[i5];
          readFully(0, i5, soundData[i6]);
          break;
        default: 
          skipFully(i5);
        }
      }
      // Set only after every entry has been read; a failure leaves it false, so a later call loads
      // the group again.
      soundGroupLoaded[index] = true;
    }
    catch (Exception e)
    {
      return;
    }
  }
  
  /**
   * Does nothing before initSound has run; otherwise it passes time to stopSoundIfInRange.
   */
  private static void updateSound(int time)
  {
    if (!soundInitialized) {
      return;
    }
    stopSoundIfInRange(time);
  }
  
  /**
   * Replaces any current player with a MIDI player over soundData[index]. loopCount 1 keeps the
   * default single play, 0 falls through to setLoopCount(-1), which MMAPI treats as endless
   * looping, and any other value sets that count. Exceptions are swallowed, so a sound that cannot
   * be played stays silent.
   */
  private static void playMidi(int index, String mimeType, int loopCount)
  {
    stopSound();
    try
    {
      musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), mimeType);
      musicPlayer.prefetch();
      musicPlayer.addPlayerListener(playerListener);
      switch (loopCount)
      {
      case 1: 
        break;
      case 0: 
        loopCount = -1;
      default: 
        musicPlayer.setLoopCount(loopCount);
      }
      musicPlayer.start();
    }
    catch (Exception e)
    {
      return;
    }
  }
  
  /**
   * Plays soundData[index] as a tone sequence on the device tone player. realize must run before
   * getControl, since MMAPI offers controls only once a player is realized.
   */
  private static void playTone(int index)
  {
    stopSound();
    try
    {
      musicPlayer = Manager.createPlayer("device://tone");
      musicPlayer.realize();
      ToneControl toneControl = (ToneControl)musicPlayer.getControl("ToneControl");
      toneControl.setSequence(soundData[index]);
      musicPlayer.start();
    }
    catch (Exception e)
    {
      return;
    }
  }
  
  /**
   * Plays entry index according to its type: type 1 as MIDI with loop count i2, type 11 as a tone
   * sequence, both from soundData[indexTable[417 + index]]. Nothing happens while saveData[0] is 0
   * or for type 0. For any other type the current sound is stopped and currentSound is still
   * recorded, though no player starts.
   */
  private static void playSound(int index, int i2)
  {
    int type = entryTypes[index];
    if ((saveData[0] == 0) || (type == 0)) {
      return;
    }
    stopSound();
    int i3 = indexTable[(417 + index)];
    String str = null;
    switch (type)
    {
    case 1: 
      str = "audio/midi";
      playMidi(i3, str, i2);
      break;
    case 11: 
      playTone(i3);
    }
    currentSound = index;
  }
}
