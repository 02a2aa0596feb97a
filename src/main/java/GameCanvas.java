/*
 * Turns packed game resources into usable objects and holds the shared state of the game canvas in
 * static fields. Palettes come from resource "p" and image groups from "g<n>". Each image is
 * rebuilt in imageBuffer as an uncompressed PNG, using hand-written CRC-32, stored deflate blocks
 * and Adler-32, and then handed to Image.createImage. Sound groups are read from resource "s" into
 * Nokia Sound objects, and playSound and stopSound track a single current sound. Text drawing
 * caches the font per frame, updateFrameTiming smooths a game clock and a blink flag, and the
 * options record "ropt" gates sound through options[0]. indexTable and offsetTable must be filled
 * before any image or sound group is loaded.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * One array per palette, holding RGB565 entries. Slot 0 of each array is never read from the
     * resource and stays 0.
     */
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    /**
     * Indexed by global image number. A slot stays null until its group loads it successfully.
     */
    public static Image[] images = new Image[343];
    /**
     * Lookup from a 5-bit colour channel to an 8-bit PNG byte. It is built the first time buildPng
     * runs.
     */
    public static byte[] colorLevels;
    public static int[] crc32Table;
    /**
     * Running CRC-32 register shared by writeChunk and updateCrc. Only one chunk can be in
     * progress at a time.
     */
    public static int crc;
    /**
     * Next write position in imageBuffer while a PNG is being built.
     */
    public static int pngOutPos;
    public static int pngLength;
    public static boolean hasAlphaChunk;
    public static final byte[] chunkTypeIHDR = "IHDR".getBytes();
    public static final byte[] chunkTypePLTE = "PLTE".getBytes();
    public static final byte[] chunkTypeTRNS = "tRNS".getBytes();
    public static final byte[] chunkTypeIEND = "IEND".getBytes();
    public static final byte[] chunkTypeIDAT = "IDAT".getBytes();
    /**
     * Scratch space for the data of one chunk. The block caps in buildPng keep each IDAT payload
     * within its 4096 bytes.
     */
    public static byte[] chunkData = new byte[4096];
    /**
     * Holds the raw pixels of one image at its end and the PNG built from its start, so the PNG
     * writer trails the pixel reader.
     */
    public static byte[] imageBuffer = new byte[7596];
    public static int pngWidth;
    public static int pngHeight;
    /**
     * Palette of the current image. The value 255 means truecolor RGBA with no palette.
     */
    public static int pngPalIndex;
    /**
     * One flag per sound group, set once that group's sounds have been read.
     */
    public static boolean[] soundFlags;
    /**
     * Fixed eight slots indexed by global sound number. setSoundVolume loops over all eight.
     */
    public static Sound[] cachedSounds;
    /**
     * Sound number last started by playSound, or -1 when none is playing.
     */
    public static int currentSoundId;
    public static boolean soundsAreLoaded = false;
    public static Font fontSmallBold = Font.getFont(64, 1, 8);
    public static Font fontMediumBold = Font.getFont(64, 1, 0);
    public static Font fontLargeBold = Font.getFont(64, 1, 16);
    public static Font fontSystemSmall = Font.getFont(0, 0, 8);
    public static int textOutlineColor;
    /**
     * Together with currentGraphics and fontSetFrame, this is the key applyFont checks before
     * calling setFont again.
     */
    public static int currentFontStyle = -1;
    public static int fontSetFrame = -1;
    public static Graphics currentGraphics = null;
    /**
     * Last clip given to setClip, kept so applyClip can restore it.
     */
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 176;
    public static int clipHeight = 208;
    public static int frameCount;
    /**
     * Smoothed milliseconds since startTime. It follows real time rather than matching it.
     */
    public static int clockTime;
    /**
     * Milliseconds of play that build up from frameDelta only while inGame is set and playTimeHeld
     * is not.
     */
    public static int playTime;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean playTimeHeld;
    public static int elapsedTime;
    public static int previousGameTime;
    public static int frameSampleCount;
    public static int averageFrameTime;
    public static int startTime;
    /**
     * The last four values of elapsedTime, oldest first, used to average the frame time.
     */
    public static int[] frameTimes = new int[4];
    /**
     * 93 bytes from the "ropt" record. A nonzero options[0] lets playSound play.
     */
    public static byte[] options;
    /**
     * Table read by the loaders: indexTable[25+g] is the first image of group g, indexTable[33+t]
     * a draw transform, and indexTable[41+g] and indexTable[43+g] a sound group's count and first
     * index.
     */
    public static short[] indexTable;
    /**
     * Offsets and lengths in resource "s": offsetTable[4+first] is where a group starts and
     * offsetTable[12+n] is the byte length of sound n.
     */
    public static int[] offsetTable;
    public static boolean initialized;
    public static boolean ready;
    /**
     * Volume byte from the options record, kept here after loadOptions clears options[1].
     */
    public static byte defaultVolume;
    public static boolean showLoadingDialog;
    public static int loadingDots;
    public static DataInputStream resourceStream;
    public static byte[] packData;
    public static int loadedPack = -1;
    public static String[] texts = new String[275];
    public static int[] keyCodes = new int[20];
    public static boolean[] keyStates = new boolean[110];
    public static boolean[] keyPressedFlags = new boolean[20];
    public static int keyQueueSize = 0;
    public static boolean keyEventPending;
    public static Graphics graphics;
    public static boolean repaintRequested = false;
    public static boolean paintDone;
    public static ByteArrayOutputStream byteOutput;
    public static DataOutputStream dataOutput;
    public static ByteArrayInputStream byteInput;
    public static DataInputStream dataInput;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean loadingPaint;
    public static boolean hidden;
    public static boolean needsRepaint;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static int lastKeyTime;
    public static Object keyLock = new Object();
    public static boolean idle;
    public static boolean resumeGame;
    public static boolean splashActive;
    public static boolean confirmActive;
    public static boolean splashInitialized;
    public static boolean mainMenuInitialized;
    public static int confirmItem;
    public static String messageText;
    public static int[] menuStack = new int[9];
    public static int[] menuSelectionStack = new int[9];
    public static int[] visibleItems = new int[30];
    public static int menuDepth;
    public static int selectedIndex;
    public static int itemCount;
    public static int menuType;
    public static int menuParam;
    public static int scrollTop;
    public static int pendingMenu;
    public static int resumeMenu;
    public static int textScroll;
    public static int visibleRows;
    public static int highlightY;
    public static int dialogPos;
    public static int scrollStep;
    public static int lineCount;
    public static int pageCount;
    public static int maxTextScroll;
    public static int[] lineAligns = new int[150];
    public static String[] textLines = new String[150];
    public static String[] textLineValues = new String[150];
    public static boolean layoutDone;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textBoxX;
    public static int textBoxY;
    public static int textMaxWidth;
    public static int textFont;
    public static int scrollOffset;
    public static int wrapWidth;
    public static int messageFont;
    public static int messageWidth;
    public static int messageHeight;
    public static String pendingMessage;
    public static int[] sinTable;
    public static int[] cosTable;
    public static Random random;
    public static int mapCols;
    public static int mapRows;
    public static short[] tileAttributes;
    public static short[] mapCells;
    public static int currentState;
    public static int[] animTable;
    public static int[] animOffsets;
    public static int mapLeft;
    public static int mapTop;
    public static int clipTop;
    public static int clipBottom;
    public static int clipLeft;
    public static int clipRight;
    public static int bottomBandHeight;
    public static int mapPixelHeight;
    public static int rightMargin;
    public static int loadedLevel;
    public static int[] playerState;
    public static int[] arrowOffsets;
    public static int[] mapCounts;
    public static int dragFrame;
    public static int headingAngle;
    public static int angularVelocity;
    public static int playerScreenX;
    public static int playerScreenY;
    public static int energy;
    public static int animPhase;
    public static int camTargetX;
    public static int animCounter;
    public static int camTimeline;
    public static int camTargetA;
    public static int dashCount;
    public static byte[] packedData;
    public static int[] pathTable;
    public static byte[] packedBytes;
    public static int levelIndex;
    public static int levelWidth;
    public static int levelHeight;
    public static boolean levelLoaded;
    public static int enemyCount;
    public static int enemyIndex;
    public static int enemyTimer;
    public static int enemySpawnX;
    public static int enemySpawnY;
    public static int enemyType;
    public static int enemyState;
    public static int enemySpeed;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int bulletCount;
    public static int bulletSpeed;
    public static int bulletTimer;
    public static int[] bulletData;
    public static int effectX;
    public static int effectY;
    public static int effectTimer;
    public static boolean effectActive;
    public static int effectType;
    public static int[] effectData;
    public static int shakeTimer;
    public static boolean shakeActive;
    public static boolean flashActive;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int scoreValue;
    public static int scoreDisplay;
    public static int bonusValue;
    public static int bonusTimer;
    public static int comboCount;
    public static int comboTimer;
    public static int timeLimit;
    public static int timeLeft;
    public static int stageIndex;
    public static int stageCount;
    public static int stageTimer;
    public static int stageState;
    public static short[] touchedObjects;
    public static int positionX;
    public static int positionY;
    public static int velocityX;
    public static int velocityY;
    public static int aimAngle;
    public static int launchSpeed;
    public static boolean inFluid;
    public static int chargePower;
    public static int launchCount;
    public static int pushX;
    public static int pushY;
    public static int cachedCellX;
    public static int cachedCellY;
    public static short[] neighbourTiles;
    public static int pathLength;
    public static boolean pathFound;
    public static int pathIndex;
    public static boolean moving;
    public static int moveX;
    public static int moveY;
    public static int moveDx;
    public static int moveDy;
    public static int moveSteps;
    public static boolean jumping;
    public static int jumpHeight;
    public static int jumpSpeed;
    public static int jumpTimer;
    public static int fallSpeed;
    public static boolean onGround;
    public static boolean falling;
    public static int animIndex;
    public static int animFrame;
    public static int animTimer;
    public static int animDelay;
    public static int animCount;
    public static boolean animLoop;
    public static boolean animDone;
    public static int fadeLevel;
    public static int fadeStep;
    public static int fadeColor;
    public static int fadeTimer;
    public static int transitionType;
    public static int transitionTimer;
    public static int transitionStep;
    public static int nextState;
    public static int gameState;
    public static int previousState;
    public static boolean resultsDone;
    public static int bestScore;
    public static boolean firstClear;
    public static byte resultStep;
    public static boolean scoreCounting;
    public static int shownScore;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static int battleTime;
    public static int bonusState;
    public static int[] levelScores;
    public static int currentStage;
    public static int stageTime;
    public static boolean playerActive;
    public static int[] stageTextIds;
    public static boolean newHighScore;
    public static int gameTime;
    public static int deltaTime;
    public static int totalScore;
    public static int totalTime;
    public static int bonusCount;
    public static int lifeBonus;
    public static int timeBonus;
    public static int levelBonus;
    public static int secretCount;
    public static int secretFound;
    public static int killCount;
    public static int killTotal;
    public static int shotCount;
    public static int hitCount;
    public static boolean perfectRun;
    public static int unlockLevel;
    public static int unlockCount;
    public static int menuMode;
    public static int menuPage;
    public static int menuPageCount;
    public static int menuDelay;
    public static short allowedDirections;
    public static int cameraStartX;
    public static int cameraStartY;
    public static boolean pendingResult;
    public static int starsAtStart;
    public static int resultAnimTime;
    public static int[] levelData;
    public static boolean levelLaunched;
    public static boolean rankChanged;
    public static int world;
    public static int stage;
    public static int level;
    public static int lastLevel;
    public static int previousMedal;
    public static int resultTimer;
    public static boolean allPlayed;
    public static boolean allCompleted;
    public static boolean allRecords;
    public static boolean masterRank;
    public static boolean completedRank;
    public static boolean playedRank;
    public static boolean bombFlag;
    public static int codeIndex;
    public static boolean loadComplete;
    public static boolean loadFailed;
    public static int goldCount;
    public static int silverCount;
    public static int creditsY;
    public static int creditsSpeed;
    public static int creditsLines;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static int softKeyTimer;

    // Reads the palettes (RGB565 entries, index 0 unused) from resource "p" once.
    private static void loadPalettes() {
        // Once a full read has succeeded, later calls return at once. loadImageGroup calls this
        // before each group load.
        if (palettesLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int paletteCount;
            // Counts are stored as single bytes but read signed, so 256 is added to negatives. A
            // stored 200 reads as -56 and becomes 200, giving a range of 0 to 255.
            if ((paletteCount = resourceStream.readByte()) < 0) {
                paletteCount += 256;
            }
            palettes = new short[paletteCount][];
            for (int palette = 0; palette < paletteCount; palette++) {
                int entryCount;
                if ((entryCount = resourceStream.readByte()) < 0) {
                    entryCount += 256;
                }
                palettes[palette] = new short[entryCount];
                // Only entryCount-1 shorts are read per palette, because the loop starts at slot
                // 1.
                for (int entry = 1; entry < entryCount; entry++) {
                    palettes[palette][entry] = resourceStream.readShort();
                }
            }
            palettesLoaded = true;
            return;
        } catch (Exception e) {
            // Errors are swallowed and leave palettes partially built. palettesLoaded stays
            // false in that case.
            return;
        }
    }

    /**
     * Builds the standard reflected CRC-32 table that PNG uses. Each entry is one byte value put
     * through eight shift-and-xor steps with polynomial 0xEDB88320.
     */
    private static void initCrc32Table() {
        crc32Table = new int[256];
        for (int n = 0; n < 256; n++) {
            int value = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            crc32Table[n] = value;
        }
    }

    /**
     * Folds the first length bytes of data into crc. The caller must set crc to -1 first and
     * complement it at the end, as writeChunk does.
     */
    private static void updateCrc(byte[] data, int length) {
        if (crc32Table == null) {
            initCrc32Table();
        }
        for (int index = 0; index < length; index++) {
            // Masking with 0xff after the xor drops the sign extension of a negative byte, so the
            // index stays within 0 to 255.
            crc = crc32Table[(crc ^ data[index]) & 0xff] ^ crc >>> 8;
        }
    }

    /**
     * Writes big-endian, as PNG requires for widths, heights and checksums. For example, 300
     * becomes 0, 0, 1, 44.
     */
    private static void putChunkInt(int offset, int value) {
        chunkData[offset] = (byte) (value >>> 24);
        chunkData[offset + 1] = (byte) (value >>> 16 & 0xff);
        chunkData[offset + 2] = (byte) (value >>> 8 & 0xff);
        chunkData[offset + 3] = (byte) (value & 0xff);
    }

    /**
     * Copies bytes into imageBuffer and moves pngOutPos past them. There is no bound check, so the
     * caller must keep output below the unread pixel data.
     */
    private static void appendBytes(byte[] data, int length) {
        for (int index = 0; index < length; index++) {
            imageBuffer[pngOutPos++] = data[index];
        }
    }

    private static void appendInt(int value) {
        imageBuffer[pngOutPos++] = (byte) (value >>> 24);
        imageBuffer[pngOutPos++] = (byte) (value >>> 16);
        imageBuffer[pngOutPos++] = (byte) (value >>> 8);
        imageBuffer[pngOutPos++] = (byte) value;
    }

    // Writes a PNG chunk (length, type, data from chunkData, CRC) to imageBuffer.
    private static void writeChunk(byte[] type, int length) {
        // The CRC covers the chunk type and data but not the length field, which is why the length
        // is appended before the CRC starts.
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        appendInt(~crc);
    }

    // Builds an uncompressed PNG at the start of imageBuffer from the raw pixels
    // stored there from dataPos on; returns the position after the pixels read.
    private static int buildPng(int dataPos) throws Exception {
        if (colorLevels == null) {
            colorLevels = new byte[32];
            for (int level = 0; level < 32; level++) {
                // The result is rounded to a high nibble and the nibble is repeated. Level 16
                // gives 128+3=131, masked to 128, then 128+8=136; level 31 gives 255 and level 0
                // gives 0.
                int high = (level * 8 + 7 * level / 31) & 0xf0;
                colorLevels[level] = (byte) (high + (high >> 4));
            }
        }
        pngOutPos = 0;
        // The standard 8-byte PNG signature comes first.
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);
        int width = pngWidth;
        int height = pngHeight;
        int palIndex = pngPalIndex;
        // IHDR data: width and height as big-endian ints, then bit depth 8.
        putChunkInt(0, width);
        putChunkInt(4, height);
        chunkData[8] = 8;
        boolean hasAlpha = false;
        // palIndex 255 marks a truecolor RGBA image (colour type 6). Any other value selects a
        // palette in palettes (colour type 3).
        if (palIndex == 255) {
            hasAlpha = true;
        }
        hasAlphaChunk = hasAlpha;
        if (hasAlphaChunk) {
            // Colour type 6 is RGBA and colour type 3 is indexed, per PNG.
            chunkData[9] = 6;
        } else {
            chunkData[9] = 3;
        }
        // Compression, filter and interlace methods are all 0, the only values PNG defines for the
        // first two.
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(chunkTypeIHDR, 13);
        if (palIndex != 255) {
            // Each RGB565 entry is split into red (top 5 bits), green (6 bits, reduced to 5 by the
            // extra shift) and blue (low 5 bits), and each goes through colorLevels. Entry n lands
            // at bytes n*3 to n*3+2.
            for (int entry = 1; entry < palettes[palIndex].length; entry++) {
                short color = palettes[palIndex][entry];
                chunkData[entry * 3] = colorLevels[color >> 11 & 0x1f];
                chunkData[entry * 3 + 1] = colorLevels[(color >> 5 & 0x3f) >> 1];
                chunkData[entry * 3 + 2] = colorLevels[color & 0x1f];
            }
            // The length also counts the three bytes at offsets 0 to 2 for entry 0, so the chunk
            // has as many entries as the palette array has slots.
            writeChunk(chunkTypePLTE, palettes[palIndex].length * 3 + 3);
            // Per PNG, a one-byte tRNS chunk sets alpha only for palette entry 0, taken from
            // chunkData[0]. All later entries stay opaque.
            writeChunk(chunkTypeTRNS, 1);
        }
        // zlib header
        chunkData[0] = 120;
        // The two zlib header bytes go in an IDAT chunk of their own. Decoders join all IDAT data
        // into one zlib stream, so the stream may be split anywhere.
        chunkData[1] = -38;
        writeChunk(chunkTypeIDAT, 2);
        // Adler-32 over every uncompressed scanline byte, carried across all blocks and written as
        // the zlib trailer after the last one.
        int adlerA = 1;
        int adlerB = 0;
        // Counts units, where each row is one filter byte plus width pixels. A 20 by 10 image
        // gives 21*10=210.
        int remaining = (width + 1) * height;
        int column = 0;
        do {
            int blockLen = remaining;
            // The caps keep a block plus its 5-byte header within chunkData. An RGBA unit expands
            // to at most 4 bytes, so 1015*4+5=4065; a palette block gives 4087+5=4092.
            if (palIndex == 255 && blockLen > 1015) {
                blockLen = 1015;
            } else if (blockLen > 4087) {
                blockLen = 4087;
            }
            remaining -= blockLen;
            if (palIndex == 255) {
                int outLen = 0;
                int count = 0;
                while (count < blockLen) {
                    int value = 0;
                    // column counts units across the whole image, so a multiple of width+1 marks
                    // the start of a row. There, filter byte 0 is emitted without consuming any
                    // input.
                    if (column % (width + 1) != 0) {
                        // The source stores blue, green, red and alpha, while PNG wants red,
                        // green, blue and alpha, so the bytes are reordered. Each is lifted into 0
                        // to 255 before it enters the Adler sums.
                        int blue = imageBuffer[dataPos];
                        dataPos++;
                        int green = imageBuffer[dataPos];
                        dataPos++;
                        int red = imageBuffer[dataPos];
                        dataPos++;
                        int alpha = imageBuffer[dataPos];
                        dataPos++;
                        if (alpha < 0) {
                            alpha += 256;
                        }
                        if (red < 0) {
                            red += 256;
                        }
                        if (green < 0) {
                            green += 256;
                        }
                        if (blue < 0) {
                            blue += 256;
                        }
                        chunkData[outLen + 5] = (byte) red;
                        adlerA = (adlerA + red) % 65521;
                        adlerB = (adlerB + adlerA) % 65521;
                        outLen++;
                        chunkData[outLen + 5] = (byte) green;
                        adlerA = (adlerA + green) % 65521;
                        adlerB = (adlerB + adlerA) % 65521;
                        outLen++;
                        chunkData[outLen + 5] = (byte) blue;
                        adlerA = (adlerA + blue) % 65521;
                        adlerB = (adlerB + adlerA) % 65521;
                        outLen++;
                        // Alpha is written by the shared tail below, the same path that emits
                        // filter bytes.
                        value = alpha;
                    }
                    column++;
                    chunkData[outLen + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerA = (adlerA + value) % 65521;
                    adlerB = (adlerB + adlerA) % 65521;
                    count++;
                    outLen++;
                }
                // For RGBA the stored block length becomes the number of bytes written, not the
                // number of units consumed.
                blockLen = outLen;
            } else {
                // Indexed images use one input byte per pixel, so units and output bytes match.
                for (int outIndex = 0; outIndex < blockLen; outIndex++) {
                    int value = 0;
                    if (column % (width + 1) != 0) {
                        value = imageBuffer[dataPos];
                        dataPos++;
                    }
                    column++;
                    chunkData[outIndex + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerA = (adlerA + value) % 65521;
                    adlerB = (adlerB + adlerA) % 65521;
                }
            }
            // stored deflate block header
            if (remaining == 0) {
                // BFINAL is set only on the block that empties remaining. The BTYPE bits stay 00,
                // meaning a stored block.
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            // LEN is little-endian, followed by NLEN as its ones' complement, as deflate stored
            // blocks require. For 4087 this gives F7 0F, then 08 F0.
            chunkData[1] = (byte) (blockLen & 0xff);
            chunkData[2] = (byte) (blockLen >>> 8 & 0xff);
            chunkData[3] = (byte) ((0xffff - blockLen) & 0xff);
            chunkData[4] = (byte) ((0xffff - blockLen) >>> 8 & 0xff);
            writeChunk(chunkTypeIDAT, blockLen + 5);
        } while (remaining > 0);
        // The zlib trailer is the Adler-32 value B<<16 + A, written big-endian.
        putChunkInt(0, (adlerB << 16) + adlerA);
        writeChunk(chunkTypeIDAT, 4);
        writeChunk(chunkTypeIEND, 0);
        // pngLength tells Image.createImage how many bytes of imageBuffer form the file.
        pngLength = pngOutPos;
        // Returns the input position just past the last pixel consumed.
        return dataPos;
    }

    private static int getImageHeight(int imageIndex) {
        // The slot must already be loaded; a null entry throws NullPointerException.
        return images[imageIndex].getHeight();
    }

    private static int getImageWidth(int imageIndex) {
        return images[imageIndex].getWidth();
    }

    private static void loadImageGroup(int group) {
        // indexTable[25+group] through indexTable[26+group] bound the image indices of a
        // group. The group counts as loaded when its first image exists.
        int imageIndex = indexTable[25 + group];
        if (images[imageIndex] != null) {
            return;
        }
        // Indexed images need palettes when buildPng runs, so palettes are read first.
        loadPalettes();
        try {
            // The resource name is "g" followed by the group number, for example "g3".
            openResource(new StringBuffer("g").append(group).toString(), 0L);
            // Images are read in index order from one stream, up to but not including the next
            // group's first index.
            for (; imageIndex < indexTable[25 + (group + 1)]; imageIndex++) {
                onLoadProgress(2, imageIndex);
                loadImage(imageIndex);
            }
            closeStream();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void loadImage(int imageIndex) {
        try {
            // Each record is width (u16), height (u16) and palette index (u8), followed by the
            // pixel bytes.
            pngWidth = resourceStream.readUnsignedShort();
            pngHeight = resourceStream.readUnsignedShort();
            pngPalIndex = resourceStream.readUnsignedByte();
            // A 20 by 10 indexed image gives 201 bytes; in RGBA it gives 801. The extra byte is
            // read along with the pixels.
            int dataLength = (pngPalIndex == 255 ? pngWidth * 4 : pngWidth) * pngHeight + 1;
            // Places the pixels one byte short of the end of imageBuffer. For 201 bytes this gives
            // dataPos 7394, leaving the start free for the PNG.
            int dataPos = 7596 - dataLength - 1;
            readBytes(dataPos, dataLength, imageBuffer);
            buildPng(dataPos);
            images[imageIndex] = Image.createImage(imageBuffer, 0, pngLength);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void drawImage(int imageIndex, int x, int y, int anchor, int transform) {
        int width = getImageWidth(imageIndex);
        int height = getImageHeight(imageIndex);
        // Converts the anchor to a top-left corner. A width of 30 with anchor 1 at x 88 draws at
        // 73.
        int drawX = x - anchorOffsetX(anchor, width);
        int drawY = y - anchorOffsetY(anchor, height);
        // Transform 0 uses plain MIDP drawing. Any other value is mapped through
        // indexTable[33+transform] to a Nokia DirectGraphics manipulation.
        if (transform == 0) {
            // The position is already top-left, so anchor 0 is passed, which MIDP treats as
            // TOP|LEFT.
            graphics.drawImage(images[imageIndex], drawX, drawY, 0);
            return;
        }
        short manipulation = indexTable[33 + transform];
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.drawImage(images[imageIndex], drawX, drawY, 0, manipulation);
    }

    /**
     * The gain is the volume times four, capped at 255. A volume of 50 gives 200 and 70 gives 255.
     * Nothing happens before initSounds has run.
     */
    private static void setSoundVolume(int volume) {
        if (cachedSounds != null) {
            int gain;
            if ((gain = volume << 2) > 255) {
                gain = 255;
            }
            for (int index = 0; index < 8; index++) {
                if (cachedSounds[index] != null) {
                    cachedSounds[index].setGain(gain);
                }
            }
            return;
        }
    }

    /**
     * Both groups start unloaded. loadSoundGroup calls this on first use.
     */
    private static void initSounds() {
        soundFlags = new boolean[2];
        cachedSounds = new Sound[8];
        currentSoundId = -1;
        for (int group = 0; group < 2; group++) {
            soundFlags[group] = false;
        }
        soundsAreLoaded = true;
    }

    private static void loadSoundGroup(int group) {
        if (!soundsAreLoaded) {
            initSounds();
        }
        if (soundFlags[group]) {
            return;
        }
        // indexTable[43+group] is a group's first sound index and indexTable[41+group] is
        // its count. The sounds sit back to back in resource "s", starting at
        // offsetTable[4+first].
        short first = indexTable[43 + group];
        short count = indexTable[41 + group];
        openResource("s", offsetTable[4 + first]);
        for (int soundIndex = first; soundIndex < first + count; soundIndex++) {
            onLoadProgress(3, soundIndex);
            // The length comes from offsetTable[12+soundIndex]. Each sound is read in sequence
            // from the stream opened at the group's start.
            int length = offsetTable[12 + soundIndex];
            // A new buffer is used for each sound, since the Sound object is built from this
            // array.
            byte[] soundData = new byte[length];
            try {
                readBytes(0, length, soundData);
                cachedSounds[soundIndex] = new Sound(soundData, 1);
            } catch (Exception e) {}
        }
        soundFlags[group] = true;
    }

    private static void stopSoundGroupIfReady(int group) {
        if (!soundsAreLoaded) {
            return;
        }
        stopSoundGroup(group);
    }

    private static void playSound(int soundId, int loopCount) {
        // When options[0] is 0, nothing is stopped or played and currentSoundId keeps its value.
        if (options[0] != 0) {
            // Stops the current sound if it belongs to a loaded group, then stops it by number for
            // the case where it does not.
            stopAllSounds();
            if (currentSoundId != -1) {
                stopSound(currentSoundId);
            }
            try {
                // A missing sound or sound array throws and is caught, yet currentSoundId is still
                // set to soundId.
                cachedSounds[soundId].play(loopCount);
            } catch (Exception e) {}
            currentSoundId = soundId;
            return;
        }
    }

    private static void stopSound(int soundId) {
        // Only the current sound is acted on and other numbers are ignored, so stopping a whole
        // group stops at most one sound.
        if (soundId == currentSoundId) {
            currentSoundId = -1;
            try {
                cachedSounds[soundId].stop();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void stopSoundGroup(int group) {
        // Groups that were never loaded are skipped, since their slots hold no sounds.
        if (soundFlags[group]) {
            short first = indexTable[43 + group];
            short count = indexTable[41 + group];
            for (int soundIndex = first; soundIndex < first + count; soundIndex++) {
                stopSound(soundIndex);
            }
            return;
        }
    }

    private static void stopAllSounds() {
        if (soundsAreLoaded) {
            for (int group = 0; group < 2; group++) {
                stopSoundGroup(group);
            }
            return;
        }
    }

    private static int anchorOffsetX(int anchor, int width) {
        // MIDP anchor bits: 1 centres horizontally and 8 aligns right. If both are set, centring
        // wins; otherwise the offset is 0, as for left.
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    private static int anchorOffsetY(int anchor, int height) {
        // MIDP anchor bits: 2 centres vertically and 0x20 aligns to the bottom. Anything else
        // counts as top.
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return height;
        }
        return 0;
    }

    // Bit 0x200 draws a drop shadow, bit 0x400 an outline, both in textOutlineColor.
    private static void drawText(int style, String text, int x, int y, int anchor) {
        // The low seven bits pick the font. Bits 0x200 and 0x400 only add extra passes in the
        // outline colour.
        applyFont(graphics, style & 0x7f);
        // The current colour is saved so the main text is drawn in it after the outline passes.
        int color = graphics.getColor();
        graphics.setColor(textOutlineColor);
        if ((style & 0x200) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        if ((style & 0x400) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static int getTextWidth(int style, String text) {
        // A style without a font returns null here and then throws NullPointerException.
        Font font = getFont(style);
        return font.stringWidth(text);
    }

    private static Font getFont(int style) {
        // Only styles 0, 1, 2 and 16 map to fonts; any other value gives null.
        switch (style & 0x7f) {
            case 0:
                return fontSmallBold;
            case 1:
                return fontMediumBold;
            case 2:
                return fontLargeBold;
            case 16:
                return fontSystemSmall;
            default:
                return null;
        }
    }

    // Sets the font only when the graphics, the frame or the style changed.
    private static void applyFont(Graphics target, int style) {
        int fontStyle = style & 0x7f;
        // frameCount is part of the key, so the font is set again at least once per frame even
        // when the target and style stay the same.
        if (currentGraphics == target && fontSetFrame == frameCount && currentFontStyle == fontStyle) {
            return;
        }
        currentGraphics = target;
        fontSetFrame = frameCount;
        currentFontStyle = fontStyle;
        target.setFont(getFont(fontStyle));
    }

    private static int getFontHeight(int style) {
        switch (style & 0x7f) {
            case 0:
                return fontSmallBold.getHeight();
            case 1:
                return fontMediumBold.getHeight();
            case 2:
                return fontLargeBold.getHeight();
            case 16:
                return fontSystemSmall.getHeight();
            default:
                // Unknown styles report -1 instead of a height.
                return -1;
        }
    }

    private static void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        // The values are stored before they are applied, so applyClip can restore this clip later.
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void resetTimer() {
        // The cast keeps only the low 32 bits, but elapsed times are taken as differences in int
        // arithmetic and stay correct while under about 24 days.
        startTime = (int) System.currentTimeMillis();
        clockTime = 0;
        elapsedTime = 0;
        previousGameTime = 0;
        // resetFrameTiming sets clockTime from this new startTime, so it begins at close to 0.
        resetFrameTiming();
    }

    private static void resetFrameTiming() {
        frameCount = 0;
        frameSampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        playTimeHeld = false;
        // clockTime restarts near the real elapsed time, not at zero, so the first smoothed step is
        // small.
        clockTime = (int) System.currentTimeMillis() - startTime;
        for (int index = 0; index < 4; index++) {
            frameTimes[index] = 0;
        }
        // Blinking restarts in the on state, timed from clockTime 0.
        blinkOn = true;
        lastBlinkTime = 0;
    }

    // Smooths the game clock over the last four frames and toggles the blink state every 300 ms.
    private static void updateFrameTiming() {
        frameCount++;
        previousGameTime = clockTime;
        elapsedTime = (int) System.currentTimeMillis() - startTime;
        // step is real time minus the previous smoothed clock. It is only used for the jump check
        // below.
        int step = elapsedTime - previousGameTime;
        for (int index = 0; index < 3; index++) {
            frameTimes[index] = frameTimes[index + 1];
        }
        frameTimes[3] = elapsedTime;
        if (frameSampleCount < 4) {
            frameSampleCount++;
        }
        // Averages across the stored samples. With 100, 140, 180 and 220 stored this is
        // (220-100)/4=30; with a single sample the oldest entry is the current one, giving 0.
        averageFrameTime = (elapsedTime - frameTimes[4 - frameSampleCount]) / frameSampleCount;
        // The old clock is held in frameDelta so the step taken this frame can be worked out
        // below.
        frameDelta = clockTime;
        clockTime += averageFrameTime;
        // The clock is pulled a quarter of the way toward real time. For example, a clockTime of
        // 200 against a real 240 gives 210.
        clockTime += elapsedTime - clockTime >> 2;
        frameDelta = clockTime - frameDelta;
        // A jump of more than one second either way gives a fixed delta of 10 ms. clockTime itself
        // keeps its smoothed value.
        if (step < -1000 || step > 1000) {
            frameDelta = 10;
        }
        // Smoothing can move clockTime backwards, so the delta is clamped at 0 and playTime never
        // decreases.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inGame && !playTimeHeld) {
            playTime += frameDelta;
        }
        // Toggles once more than 300 ms of smoothed clock have passed since the last toggle.
        if (clockTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = clockTime;
        }
    }

    private static void loadOptions() {
        options = readRecord("ropt");
        // A missing record, or one that is not exactly 93 bytes, is replaced by zeros with
        // options[0]=1, which lets playSound play.
        if (options == null || options.length != 93) {
            options = new byte[93];
            for (int index = 0; index < 93; index++) {
                options[index] = 0;
            }
            options[0] = 1;
            options[1] = 0;
        }
        // The stored volume is kept in defaultVolume, then cleared in memory. It is only
        // persisted as cleared if saveOptions runs.
        defaultVolume = options[1];
        options[1] = 0;
    }

    private static void saveOptions() {
        // Writes the whole array, including options[1] as loadOptions left it in memory.
        writeRecord("ropt", options);
    }
}
