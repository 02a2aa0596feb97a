/*
 * Keeps the game's shared state in static fields and uses it to lay out and draw a tile map and to
 * animate a jointed player figure with a dangling chain. loadMap reads a map's cells, centres the
 * map on the screen, picks a backdrop through setMode and reads the animation group durations;
 * drawMap then walks the visible cells and asks tileFrame for each tile's current frame. For the
 * figure, loadLimbs must run before resetBody, because resetBody takes each joint's start angle
 * modulo a limit held in limbs. pushLimbs and updateLimbs change joint angles and velocities in
 * limbs, setPlayerScreenPosition turns them into screen points, and drawPlayerSprite draws them.
 * updateTrail and drawTrail hang the chain from the third segment's joint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Every field and method shown is static, so the map, figure and chain code share state through
 * these fields rather than through the canvas instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] crcTable;
    public static int keyState;
    public static int lastKey;

    // PNG transparency chunk type
    public static final byte[] TRNS_TYPE = "tRNS".getBytes();

    public static byte[] outBuffer = new byte[4394];

    public static int pngWidth;

    public static byte[] pixelCopy = new byte[4394];

    public static int bufferOffset;
    public static int dataSize;

    public static int currentSound;

    public static Player musicPlayer;

    public static int clipX = 0;
    public static int clipY = 0;

    /**
     * The layout code in this class uses the literals 128 and 116 (and 115 for loadMap's vertical
     * centring) instead of these fields, so changing the fields alone does not move the map.
     */
    public static int screenWidth = 128;

    public static int screenHeight = 116;

    public static boolean stateFlag;

    // Offset, packed size and unpacked size triples of the data blocks
    public static int[] dataOffsets;

    public static boolean modeFlag;
    public static boolean toggleFlag;

    /**
     * drawButton reads entries 20 to 28; drawLabel returns without drawing when an entry is null.
     */
    public static String[] labels = new String[272];

    public static Graphics graphics;

    public static boolean drawFlag;

    public static int headerIndex;
    public static int firstVisible;
    public static int gameState;
    public static int scoreTimer;
    public static int levelTimeMsec;
    public static int bonusTime;
    public static int animLoops;
    public static int cellSize;
    public static int cellSize2;

    // Fixed-point (16.16) sine and cosine per degree
    public static int[] sinTable;
    public static int[] cosTable;

    // Map size in cells, each cell 11 pixels wide
    public static int mapWidth;
    /**
     * loadMap sets both sizes from the last two shorts of mapCells.
     */
    public static int mapHeight;

    /*
       Four shorts per tile: base frame, frame count and frame delay.
     */
    public static short[] tileInfo;

    /*
       0x8000 draws the base tile underneath the cell.
       0x4000 marks the cell as an entity cell.
       The bottom 0x1FFF are the tile or entity number.
       The last two values hold the map width and height.
     */
    public static short[] mapCells;

    /**
     * Starts at 0, which modeTileCount maps to 0 tiles, so the first setMode call applies no undo
     * shift.
     */
    public static int backdropType;

    // Animation start time and duration per animated tile group
    public static int[] groupStartTimes;
    /**
     * Indexed by the group number in bits 8 to 12 of a cell (0 to 31); tileFrame treats group 0 as
     * an endless loop and never reads these arrays for it.
     */
    public static int[] groupDurations;

    /**
     * Left and top margins that centre the map on the screen, set by loadMap and never below 0.
     */
    public static int viewOffsetX;
    public static int viewOffsetY;

    public static int mapTop;
    public static int mapBottom;
    public static int mapLeft;
    public static int mapRight;
    public static int bottomBandHeight;
    public static int sideBandHeight;
    public static int rightBandWidth;

    // Id of the currently loaded map, -1 when none
    public static int loadedMap = -1;

    /**
     * resetBody reads entries 0 and 1 as a map position with 10 fractional bits and 16 units per
     * 11-pixel cell.
     */
    public static int[] playerState;

    // Sprite anchor offsets, x and y per frame
    public static int[] anchorOffsets;

    // Three jointed segments, 18 ints each
    public static int[] limbs;

    public static int trailTick;
    /**
     * Degrees times 256; updateLimbs keeps it within 0 to 92159.
     */
    public static int bodyAngle;
    /**
     * Added to bodyAngle on each updateLimbs call and then scaled by 245/256.
     */
    public static int angularVelocity;
    /**
     * Screen pixel position of the figure, the origin for every segment root in
     * setPlayerScreenPosition.
     */
    public static int centerX;
    public static int centerY;
    public static int trailX;
    public static int trailY;

    // Trail points: x, y, velocity x, velocity y (fixed point, 10 bits)
    public static int[] trailPoints;

    public static int popupX;
    public static int popupY;
    public static int popupValue;
    public static int blinkStartTime;

    /**
     * Camera position in the same 10-bit fixed point as playerState; resetBody shifts it right by
     * 10 to get pixels.
     */
    public static int cameraX;
    public static int cameraY;

    // Ten ints per entity
    public static int[] objects;

    /**
     * Degrees times 256; resetBody adds 90 degrees (23040) to it to get the starting bodyAngle.
     */
    public static int aimAngle;

    /**
     * Time base for tile animation: tileFrame divides it by each tile's frame delay, and group
     * start times are stored relative to it.
     */
    public static int gameClock;

    /**
     * One record of 18 ints per stage and 108 per world, so six stages fit in a world's stride;
     * the first int of a stage record is its map id.
     */
    public static int[] levelData;

    public static int currentWorld;
    public static int stageIndex;

    /**
     * Draws digits, '*', '/' and spaces from sprite frames, starting at (x, y); anchor holds
     * alignment bits. Any other character is skipped without moving the pen.
     */
    private static void drawText(String text, int x, int y, int anchor) {
        // Moving y down by the glyph height lets the pen's y be the glyph bottom, which the anchor
        // value 36 used below expresses: it is the sum of the Graphics BOTTOM (32) and LEFT (4)
        // constants.
        int glyphHeight = 10;
        y += glyphHeight;

        // The whole string is measured once for alignment, and the variable is then reused as the
        // advance of each glyph.
        int nextWidth = measureText(text);

        // Bit 8: right aligned, bit 1: horizontally centred
        if ((8 & anchor) != 0) {
            // Example: a 20-pixel string at x = 100 starts at 80 when right aligned, or at 90 when
            // centred.
            x -= nextWidth;
        } else if ((anchor & 1) != 0) {
            x -= nextWidth >> 1;
        }

        // Bit 32: bottom aligned, bit 2: vertically centred
        if ((anchor & 32) != 0) {
            // This undoes the earlier shift, so the glyph bottom sits on the given y. With no
            // vertical bit the glyph top sits on y, and with bit 2 the glyph is centred on y.
            y -= glyphHeight;
        }
        else if ((anchor & 2) != 0) {
            y -= glyphHeight / 2;
        }

        for (int i = 0; i < text.length(); i++) {

            int imgId = -1;

            char c = text.charAt(i);

            if (c >= '0' && c <= '9') {
                // Digit frames are consecutive, so '0' is frame 25 and '9' is frame 34, each with
                // its own width.
                imgId = 25 + (c - '0');
                nextWidth = getFrameWidth(imgId);
            } else if (c == ' ') {
                // A space moves the pen 3 pixels and draws nothing.
                x += 3;
            } else if (c == '*') {
                imgId = 36;
                nextWidth = 7;
            } else if (c == '/') {
                imgId = 35;
                nextWidth = 6;
            }
            if (imgId != -1) {
                drawFrame(imgId, x, y, 36, 0);
                // The pen moves one pixel less than the glyph width, so neighbouring glyphs share
                // a column; a 6-pixel digit advances the pen by 5.
                x += nextWidth - 1;
            }
        }
    }

    /*
       Fixed-point atan2 approximation; the result is in radians scaled
       by 65536, so 205887 stands for 180 degrees.
     */
    private static int angleOf(int y, int x) {
        // Only the magnitude of y enters the ratio, and its sign is applied to the result at the
        // end.
        int absY = (y < 0) ? -y : y;
        if (absY == 0) {
            // Forcing absY to at least 1 keeps both divisors, x + absY and absY - x, non-zero,
            // even for (0, 0).
            absY = 1;
        }

        int angle;

        if (x >= 0) {
            // For x >= 0 the angle is 45 degrees (51471) minus 45 degrees times (x - |y|) / (x +
            // |y|), using an 8-bit ratio. Example: x = 0, y = 5 gives a ratio of -256, so 51471 +
            // 51471 = 102942, which is 90 degrees; x = |y| gives exactly 45.
            angle = 51471 - ((51471 * (((x - absY) << 8) / (x + absY))) >> 8);
        } else {
            // For x < 0 the base is 135 degrees (154415), so x = -|y| gives 135 exactly. Callers
            // must keep (x ± |y|) << 8 within int range.
            angle = 154415 - ((51471 * (((x + absY) << 8) / (absY - x))) >> 8);
        }

        // The result runs from about -180 to 180 degrees, negative for y < 0.
        return (y < 0) ? -angle : angle;
    }

    // Approximate length of (x, y) without a square root
    private static int approxMagnitude(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        int min;                                      //min
        int max;                                      //max

        if (x < y) {
            min = x;
            max = y;
        } else {
            min = y;
            max = x;
        }

        // Weights of 1007/1024 and 441/1024, lowered by 40/1024 of max unless max is at least 16
        // times min. Example: (3, 4) gives 4028 + 1323 - 160 = 5191, and 5191 >> 10 = 5; (10, 0)
        // gives 10070 >> 10 = 9, one below the true length.
        int sum = (max * 1007) + (min * 441);       //a max + b min
        if (max < (min << 4)) {                         //(16 * min)
            sum -= (max * 40);
        }

        return (sum >> 10);
    }

    /**
     * A string starting with a digit goes to drawText with anchor 3 (centred both ways). Any other
     * string goes to drawShadowedText, raised by half of that font's height so it is also centred
     * on y. An empty string makes charAt(0) throw StringIndexOutOfBoundsException.
     */
    private static void drawLabel(String s, int x, int y) {
        if (s == null) {
            return;
        }

        int imgId;
        if (s.charAt(0) >= '0' && s.charAt(0) <= ('9')) {
            imgId = 3;
        } else {
            drawShadowedText(1024, s, x,
                    y - getFontHeight(1024) / 2, 17);
            return;
        }
        drawText(s, x, y, imgId);
    }

    /**
     * Ids 0 to 8 form a 3 by 3 pad, read row by row, with 8 in the centre. Each frame is nudged 2
     * pixels outward toward its own position, and the matching label from entries 20 to 28 is
     * centred on (x, y). Any other id draws nothing.
     */
    private static void drawButton(int buttonId, int x, int y) {
        switch (buttonId) {
            case 0:
                drawFrame(81, x - 2, y - 2, 3, 3);
                drawLabel(labels[24], x, y);
                break;
            case 1:
                drawFrame(80, x, y - 2, 3, 0);
                drawLabel(labels[22], x, y);
                break;
            case 2:
                drawFrame(81, x + 2, y - 2, 3, 0);
                drawLabel(labels[25], x, y);
                break;
            case 3:
                drawFrame(80, x - 2, y, 3, 3);
                drawLabel(labels[20], x, y);
                break;
            case 4:
                drawFrame(80, x + 2, y, 3, 1);
                drawLabel(labels[21], x, y);
                break;
            case 5:
                drawFrame(81, x - 2, y + 2, 3, 2);
                drawLabel(labels[26], x, y);
                break;
            case 6:
                drawFrame(80, x, y + 2, 3, 5);
                drawLabel(labels[23], x, y);
                break;
            case 7:
                drawFrame(81, x + 2, y + 2, 3, 1);
                drawLabel(labels[27], x, y);
                break;
            case 8:
                drawFrame(77, x, y, 3, 0);
                drawLabel(labels[28], x, y);
                break;
        }
    }

    /**
     * Starts at entry 4, so tile 0 is never shifted, and negative base frames are left as they
     * are. Tiles 47 and 48 (entries 188 and 192) are then pinned to frames 82 and 83 whatever the
     * offset.
     */
    private static void shiftTiles(int offset) {
        for (int i = 4; i < tileInfo.length; i += 4) {
            if (tileInfo[i] >= 0) {
                tileInfo[i] += offset;
            }
        }
        tileInfo[0xBC] = 82;
        tileInfo[0xBC + 4] = 83;
    }

    // Swaps the backdrop tile set and rebases the tile frames on it
    private static void setMode(int newBackdropType) {
        // Returning on the same type keeps the shift from being applied twice.
        if (backdropType == newBackdropType) {
            return;
        }

        // The old type's shift is undone first, so the new one starts from unshifted frames.
        // Example: going from type 1 to type 2 shifts by -272 and then by +86.
        switch (backdropType) {
            case 1:
                shiftTiles(-modeTileCount(backdropType));
                break;
            case 2:
                shiftTiles(-modeTileCount(backdropType));
                break;
            case 3:
                shiftTiles(-modeTileCount(backdropType));
                break;
        }

        switch (newBackdropType) {
            case 1:
                loadSprite(7);
                break;
            case 2:
                loadSprite(5);
                break;
            case 3:
                loadSprite(6);
                break;
        }

        shiftTiles(modeTileCount(newBackdropType));
        backdropType = newBackdropType;
    }

    /**
     * Each start time is set to gameClock minus the duration, so at the current clock delta equals
     * the duration. That is the last value at which tileFrame still steps a group; from any later
     * clock the group shows frame 0.
     */
    private static void updateTimers() {
        for (int i = 0; i < 32; i++) {
            groupStartTimes[i] = gameClock - groupDurations[i];
        }
    }

    /*
       Loads the given map, or the current stage's map when mapId is -1,
       and lays it out on the screen.
     */
    private static void loadMap(int mapId) {
        int mapToLoad = mapId;
        if (mapId == -1) {
            // Example: world 1, stage 2 reads levelData[144].
            mapToLoad = levelData[currentWorld * 108 + stageIndex * 18];
        }

        // Nothing is reloaded here, so non-entity cells keep whatever values they hold now. An
        // entity cell 0xC005 becomes 0x8000, which draws only the base tile, and 0x4005 becomes 0,
        // which drawMap skips.
        if (mapToLoad == loadedMap) {
            // same map again: drop the entity cells, keep the base tile flag
            short mask = (short) (1 << 0xF);

            for (int i = 0; i < mapCells.length; i++) {
                if ((mapCells[i] & (1 << 0xE)) != 0) {
                    mapCells[i] &= mask;
                }
            }
        } else {
            if (loadedMap != -1) {
                mapCells = null;
            }

            loadedMap = mapToLoad;
            // Map k's triple starts at 178 + 3k, so map 2 uses entries 184 to 186.
            int offsetIndex = 178 + loadedMap * 3;

            mapCells = loadShortBlock(
                    dataOffsets[offsetIndex],           //offset
                    dataOffsets[offsetIndex + 1],       //comp
                    dataOffsets[offsetIndex + 2],       //decomp
                    null);
        }

        int len = mapCells.length;

        mapWidth = mapCells[len - 2];
        mapHeight = mapCells[len - 1];

        // Example: a 10-cell map is 110 pixels wide, giving a margin of (128 - 110) / 2 = 9.
        // Twelve or more cells (132 pixels) would give a negative margin, which is clamped to 0.
        viewOffsetX = (128 - mapWidth * 11) / 2;
        if (viewOffsetX < 0) {
            viewOffsetX = 0;
        }

        // The height of font 0 is taken off the vertical space before centring. Example: 8 rows
        // (88 pixels) with a 12-pixel font give (115 - 12 - 88) / 2 = 7.
        viewOffsetY = (115 - getFontHeight(0) - mapHeight * 11) / 2;
        if (viewOffsetY < 0) {
            viewOffsetY = 0;
        }

        mapTop = viewOffsetY;
        mapBottom = viewOffsetY + mapHeight * 11;

        mapLeft = viewOffsetX;

        mapRight = viewOffsetX + mapWidth * 11;

        // bottomBandHeight is the screen height below the top margin, sideBandHeight the map's
        // pixel height, and rightBandWidth the space right of the map.
        bottomBandHeight = 116 - mapTop;

        sideBandHeight = mapBottom - mapTop;
        rightBandWidth = 128 - mapRight;

        // Only a stage map (-1) changes the backdrop: world 0 gets type 1, world 1 type 3, and any
        // other world type 2. An explicit map id keeps the current backdrop.
        if (mapId == -1) {
            int newMode = 1;
            if (currentWorld != 0) {
                newMode = 2;
                if (currentWorld == 1) {
                    newMode = 3;
                }
            }
            setMode(newMode);
        }

        // Fresh arrays on every call, including the same-map reset, so earlier group timings are
        // dropped.
        groupStartTimes = new int[32];
        groupDurations = new int[32];

        // after the cells: pairs of animation group and its duration
        int offset = mapWidth * mapHeight;
        // Pairs must come in ascending group order: a group whose number does not match the next
        // pair gets duration 0 and the read position stays put. The loop stops before the two size
        // shorts, and any group it does not reach keeps the zeros of the fresh arrays.
        for (int i = 0; i < 32 && offset < mapCells.length - 2; i++) {
            if (mapCells[offset] == i) {
                groupDurations[i] = mapCells[++offset];
                offset++;
            } else {
                groupDurations[i] = 0;
            }
            groupStartTimes[i] = gameClock - groupDurations[i];
        }
    }

    /**
     * Tile frame counts per backdrop type, used by setMode as shift amounts; any other type counts
     * as 0.
     */
    private static int modeTileCount(int type) {
        if (type == 1) {
            return 272;
        } else if (type == 2) {
            return 86;
        } else if (type == 3) {
            return 179;
        }
        return 0;
    }

    /**
     * Until loadMap runs again, updateTimers, or tileFrame on a grouped animated tile, throws
     * NullPointerException.
     */
    private static void clearTimers() {
        groupStartTimes = null;
        groupDurations = null;
    }

    /**
     * Out-of-range coordinates are clamped to the border cell. Example with mapWidth 10: (-3, 2)
     * becomes (0, 2) and returns 20, and (12, 2) returns 29.
     */
    private static int cellIndex(int cx, int cy) {
        if (cx < 0) {
            cx = 0;
        } else if (cx >= mapWidth) {
            cx = mapWidth - 1;
        }
        if (cy < 0) {
            cy = 0;
        } else if (cy >= mapHeight) {
            cy = mapHeight - 1;
        }
        return cx + cy * mapWidth;
    }

    /**
     * The low 8 bits pick the tile (4 shorts each in tileInfo) and bits 8 to 12 (mask 7936) pick
     * the animation group. Ungrouped: delay 100, 4 frames and clock 1350 give 13 % 4 = 1, so the
     * base frame plus 1. Grouped: duration 300, delay 100, 3 frames give frame 1 at delta 0, 2 at
     * delta 150, 2 (clamped from 4) at delta 300, and 0 at delta 301. An animated tile needs a
     * non-zero delay.
     */
    private static int tileFrame(int cell) {

        int i = (cell & 255) << 2;
        int numFrames = tileInfo[i + 1] & 255;
        if (numFrames > 1) {
            int l = (cell & 7936) >> 8;

            int now = gameClock;

            int frame = 0;

            // grouped tiles play once from the group's start time
            if (l != 0) {
                int delta = now - groupStartTimes[l];

                if (delta <= groupDurations[l]) {
                    frame = 1 + delta / tileInfo[i + 2];
                    if (frame >= numFrames) {
                        frame = numFrames - 1;
                    }
                }
            } else {
                frame = now / (tileInfo[i + 2]);
            }
            return tileInfo[i] + frame % numFrames;
        } else {
            return tileInfo[i];
        }
    }

    /**
     * Arguments are camera pixel positions in map space. Subtracting half the view size, less 5,
     * gives the map pixel at the view's left or top edge. Example: viewOffsetX 9 and camera x 100
     * give offsetX 46, so drawing starts at column 4, at screen x 9 - 2 = 7.
     */
    private static void drawMap(int textureOffsetX, int positionY) {
        int offsetX = textureOffsetX - ((128 - viewOffsetX) / 2 - 5);
        int xx = -(offsetX % 11) + viewOffsetX;
        int x = offsetX / 11;

        int offsetY = positionY - ((116 - viewOffsetY) / 2 - 5);
        int yy = -(offsetY % 11) + viewOffsetY;
        // y is the index of the first cell of the current row, not a row number.
        int y = offsetY / 11 * mapWidth;

        int lastRowIndex = (mapWidth * mapHeight);
        int rowEnd = y + mapWidth;

        // The base tile is tile 45; its frame is computed once per call.
        int emptyImg = tileFrame(0x2D);
        // Remembers the last plain tile id and its frame, so a run of equal tiles calls tileFrame
        // only once.
        int lastBlock = -1;
        int lastImg = -1;

        for (int targetY = yy; targetY < 116; targetY += 11) {
            int cell = x + y;
            for (int targetX = xx; targetX < 128; targetX += 11) {
                short block = mapCells[cell];

                // A cell of 0 draws nothing, not even the base tile.
                if (block != 0) {
                    if ((block & (1 << 0xF)) != 0) {
                        drawFrame(emptyImg, targetX, targetY, 20, 0);
                    }

                    int img;
                    if ((block & (1 << 0xE)) != 0) {
                        int entity = block & 0x1FFF;
                        // An entity cell draws its own frame only when field 3 of its 10-int
                        // record is 256; otherwise img is 0 and only the base tile, if flagged,
                        // shows.
                        if (objects[entity * 10 + 3] == 256) {
                            img = resolveFrame(entity);
                        } else {
                            img = 0;
                        }
                    } else {
                        int tileId = block & 0x1FFF;
                        if (lastBlock == tileId) {
                            img = lastImg;
                        } else {
                            lastBlock = tileId;
                            lastImg = img = tileFrame(tileId);
                        }
                    }

                    // Frame 0 is never drawn, so a tile whose frame is 0 stays blank.
                    if (img > 0) {
                        drawFrame(img, targetX, targetY, 20, 0);
                    }
                }

                // Stopping at the row end keeps columns from wrapping into the next row.
                if (++cell >= rowEnd) {
                    break;
                }
            }

            rowEnd += mapWidth;
            y += mapWidth;
            if (y >= lastRowIndex) {
                return;
            }
        }
    }

    /**
     * Needs loadLimbs to have run, and every limit in entries 5 and 12 of each segment must be
     * non-zero, or the modulo throws ArithmeticException.
     */
    private static void resetBody() {
        for (int i = 0; i < 3; i++) {
            // Spreads the joints' start angles. Example: with a limit of 200, segment 1 starts at
            // 234 % 200 = 34 and segment 0 at 0. All joint velocities start at 0.
            limbs[6 + i * 18] = (i * 234) % limbs[5 + i * 18];
            limbs[7 + i * 18] = 0;
            limbs[13 + i * 18] = (i * 134) % limbs[12 + i * 18];
            limbs[14 + i * 18] = 0;
        }
        // Example: aimAngle 0 gives 23040, which is 90 degrees.
        bodyAngle = (23040 + aimAngle) % ((90 << 8) * 4);            //degrees * 256
        angularVelocity = 0;
        trailX = 0;
        trailY = 0;
        // View centre, plus the player's map position in pixels (16 units per 11-pixel cell, 10
        // fractional bits), plus the margin, minus the camera. Example: playerState[0] = 32 << 10
        // gives 32768 * 11 / 16 >> 10 = 22 pixels, two cells.
        centerX = (128 - viewOffsetX) / 2 + (((playerState[0] * 11 / 16) >> 10) + viewOffsetX - (cameraX >> 10));
        centerY = (116 - viewOffsetY) / 2 + (((playerState[1] * 11 / 16) >> 10) + viewOffsetY - (cameraY >> 10));

        // The eight points start in a vertical column 4 pixels apart below the centre, in 10-bit
        // fixed point, with zero velocity.
        for (int i = 0; i < 8 * 4; i += 4) {
            trailPoints[i + 0] = centerX << 10;
            trailPoints[i + 1] = (centerY + i) << 10;
            trailPoints[i + 2] = 0;
            trailPoints[i + 3] = 0;
        }

        popupX = 0;
        // y = -100 puts the popup above the top of the screen.
        popupY = -100;
        popupValue = 0;
        trailTick = 0;
        blinkStartTime = 0;
    }

    /**
     * angle is the line's angle in degrees, with 0 pointing up. Near-vertical lines are thickened
     * sideways and the others up and down. A true flag draws both sides for a 3-pixel line; false
     * draws one side for 2 pixels. A limb of 2 or more picks the darker colours.
     */
    private static void drawThickLine(int sx, int sy, int ex, int ey, int angle, boolean bothSides, int limb) {
        Graphics g = graphics;

        int offsetX1 = 0;
        int offsetY1 = 0;
        int offsetX2 = 0;
        int offsetY2 = 0;

        // shade on the side that fits the line's direction
        if (angle < 315 && angle >= 45) {
            if (angle < 135) {
                offsetY1 = -1;
                offsetY2 = 1;
            } else if (angle < 225) {
                offsetX1 = -1;
                offsetX2 = 1;
            } else {
                offsetY1 = -1;
                offsetY2 = 1;
            }
        } else {
            offsetX1 = -1;
            offsetX2 = 1;
        }

        // The darker colours are exactly half of the lighter ones in each channel (154 to 77, 56
        // to 28, 14 to 7, and likewise for the core colour).
        g.setColor((limb < 2) ? (154 << 16) | (56 << 8) | (14) : (77 << 16) | (28 << 8) | 7);

        if ((bothSides)) {
            g.drawLine(sx + offsetX1, sy + offsetY1, ex + offsetX1, ey + offsetY1);
            g.drawLine(sx + offsetX2, sy + offsetY2, ex + offsetX2, ey + offsetY2);
        } else {
            // The one-sided line uses the +1 offset.
            g.drawLine(sx + offsetX2, sy + offsetY2, ex + offsetX2, ey + offsetY2);
        }

        // The core line is drawn last, in the brighter colour, over the edge lines.
        g.setColor((limb < 2) ? (252 << 16) | (134 << 8) | (44) : (126 << 16) | (67 << 8) | 22);
        g.drawLine(sx, sy, ex, ey);
    }

    /**
     * Works out where each of the three segments lies on screen. Each root offset (entries 0 and
     * 1) is rotated by the body angle into the root point (2, 3). The first piece's angle (8) is
     * the body angle plus (entry 4 + entry 6) / 256 degrees; it runs 7 pixels (12 for segment 2)
     * to the joint (9, 10). The second piece adds (entry 11 + entry 13) / 256 degrees, runs 8
     * pixels to the tip (16, 17), and stores its angle in 15.
     */
    private static void setPlayerScreenPosition(int cx, int cy) {
        centerX = cx;
        centerY = cy;

        for (int i = 0; i < 3; i++) {
            int b = i * 18;
            int ang = bodyAngle >> 8;

            // rotate the segment's root offset by the body angle
            int x = centerX + ((limbs[b + 0] * (cosTable[ang]) - limbs[b + 1] * (sinTable[ang])) >> 16);
            int y = centerY + ((limbs[b + 1] * (cosTable[ang]) + limbs[b + 0] * (sinTable[ang])) >> 16);

            limbs[b + 2] = x;
            limbs[b + 3] = y;

            ang += (limbs[b + 4] + limbs[b + 6]) >> 8;

            // The modulo keeps the table index within 0 to 359 as long as the sum is not negative.
            int angleUnified = ang % 360;

            int mod = 7;

            if (i == 2) {
                mod = 12;
            }

            int curPitch = angleUnified;

            // The direction is (sin, -cos), so 0 degrees points up and 90 points right, matching
            // drawThickLine.
            x += ((sinTable[curPitch] * mod) >> 16);
            y -= ((cosTable[curPitch] * mod) >> 16);

            limbs[b + 9] = x;
            limbs[b + 10] = y;

            limbs[b + 8] = angleUnified;

            angleUnified += (limbs[b + 11] + limbs[b + 13]) >> 8;

            angleUnified %= 360;

            int len = 8;

            curPitch = angleUnified;

            x += ((sinTable[curPitch] * len) >> 16);
            y -= ((cosTable[curPitch] * len) >> 16);

            limbs[b + 16] = x;
            limbs[b + 17] = y;

            limbs[b + 15] = angleUnified;
        }
    }

    /**
     * Each joint angle is advanced by its velocity and clamped to 0 through its limit. On hitting
     * either end, 1/8 of the velocity goes to the body rotation, the opposite 1/8 goes to the
     * outer joint, and the velocity reverses at a quarter. Example: velocity 80 at the limit adds
     * 10 to angularVelocity, takes 10 from the outer joint's velocity, and becomes -20. When the
     * outer joint hits an end, 1/8 of its velocity passes to the inner joint instead.
     */
    private static void updateLimbs() {

        /* momentum and joint limits */
        for (int i = 0; i < 3; i++) {
            int b = i * 18;
            limbs[b + 6] += limbs[b + 7];
            if (limbs[b + 6] > limbs[b + 5]) {
                limbs[b + 6] = limbs[b + 5];
                angularVelocity += (limbs[b + 7] >> 3);

                limbs[b + 14] -= (limbs[b + 7] >> 3);
                limbs[b + 7] = (-limbs[b + 7] >> 2);
            } else if (limbs[b + 6] < 0) {
                limbs[b + 6] = 0;
                angularVelocity += (limbs[b + 7] >> 3);

                limbs[b + 14] -= (limbs[b + 7] >> 3);
                limbs[b + 7] = (-limbs[b + 7] >> 2);
            }
            limbs[b + 13] += limbs[b + 14];
            if (limbs[b + 13] > limbs[b + 12]) {
                limbs[b + 13] = limbs[b + 12];
                limbs[b + 7] += (limbs[b + 14] >> 3);
                limbs[b + 14] = (-limbs[b + 14] >> 2);
            } else if (limbs[b + 13] < 0) {
                limbs[b + 13] = 0;
                limbs[b + 7] += (limbs[b + 14] >> 3);
                limbs[b + 14] = (-limbs[b + 14] >> 2);
            }
        }

        /* dissipate roll velocity, roll */
        bodyAngle += angularVelocity;
        // Damping of 245/256 per call; a velocity of 256 becomes 245.
        angularVelocity = (angularVelocity * 245) >> 8;

        // Keeps the angle in 0 to 92160, so ang in setPlayerScreenPosition stays a valid index from 0 to 359.
        while (bodyAngle < 0) {
            bodyAngle += (90 << 8) * 4;
        }

        while (bodyAngle >= (90 << 8) * 4) {
            bodyAngle -= (90 << 8) * 4;
        }
    }

    /**
     * Draws the upper piece one-sided, then the lower piece, then a joint sprite and a tip sprite,
     * with limb id 0 or 1 giving the lighter colours.
     */
    private static void drawLeg(int id) {
        int b = id * 18;

        drawThickLine(limbs[b + 2],
                limbs[b + 3],
                limbs[b + 9],
                limbs[b + 10],
                limbs[b + 8],
                false, id);


        // The angle plus 215, in 45-degree steps: the low bit picks frame 6 or 7 and the next two
        // bits form the last drawFrame argument. Example: 0 degrees gives 4, so frame 6 with value
        // 2; 45 degrees gives 5, so frame 7 with value 2.
        int angleHull = (limbs[b + 8] + 215) / 45;

        //used for the index
        int angle = (angleHull >> 1) & (4 - 1);

        int img = 6 + (angleHull & (2 - 1));

        drawThickLine(limbs[b + 9],
                limbs[b + 10],
                limbs[b + 16],
                limbs[b + 17],
                limbs[b + 15],
                false, id);

        drawFrame(img,
                limbs[b + 9] - 2,
                limbs[b + 10] - 2,
                20, angle);

        // 22.5-degree steps: the low two bits pick frames 8 to 11, the next two the last drawFrame
        // argument, and the low four select one of 16 anchor pairs starting at entry 16. Example:
        // 0 degrees gives 800 / 90 = 8, so frame 8, value 2, and offsets 32 and 33.
        int angleTip = (limbs[(b + 15)] + 200) * 4 / 90;
        img = 8 + (angleTip & (4 - 1));
        angle = (angleTip >> 2) & (4 - 1);

        drawFrame(img,
                limbs[b + 16] - anchorOffsets[16 + (((angleTip & 15) << 1))],
                limbs[b + 17] - anchorOffsets[16 + 1 + (((angleTip & 15) << 1))],
                20, angle);
    }

    /**
     * Only segment 2's first piece is drawn as a line, on both sides, so it is 3 pixels thick in
     * the lighter colours. The sprite then sits at that segment's joint (entries 45 and 46),
     * turned by its second piece's angle (entry 51).
     */
    private static void drawNeckAndHead() {
        drawThickLine(limbs[18 * 2 + 2],
                limbs[18 * 2 + 3],
                limbs[18 * 2 + 9],
                limbs[18 * 2 + 10],
                limbs[18 * 2 + 8],
                true, 0);

        /* draw tail */
        int neckAngleIndex = 51;
        // 45-degree steps. Example: 135 degrees gives 3, so frame 5, value 1, and anchor entries 6
        // and 7.
        int angleTail = (limbs[neckAngleIndex] * 2) / 90;
        int angle = (angleTail >> 1) & (4 - 1);
        int imgId = 4 + (angleTail & 1);
        drawFrame(imgId,
                limbs[neckAngleIndex - 6] - anchorOffsets[((angleTail & 7) << 1)],
                limbs[neckAngleIndex - 5] - anchorOffsets[((angleTail & 7) << 1) + 1],
                20, angle);
    }

    private static void drawPlayerSprite() {
        // Order is back to front: neck and head, leg 1, leg 0, then the body frame on top.
        drawNeckAndHead();

        drawLeg(1);
        drawLeg(0);

        // Body frame in 11.25-degree steps (0 to 31): the low three bits pick frames 12 to 19 and
        // the next two the last drawFrame argument. Example: 100 degrees gives 8, so frame 12 with
        // value 1. Anchor 3 centres it on the figure.
        int azimuthRolled = (bodyAngle >> 8) * 8 / 90;

        drawFrame(12 + (azimuthRolled & 7),
                centerX,
                centerY, 3, (azimuthRolled >> 3) & (4 - 1));
    }

    // Pushes the segments according to the steering vector
    private static void pushLimbs(int forceX, int forceY, int divisor) {
        // Converts radians times 65536 to degrees. Example: force (0, 5) gives 102942, which is
        // 90.
        int ax = angleOf(forceY, forceX);

        int angleDegree = ax * 180 / 205887;
        if (angleDegree < 0) {
            angleDegree = (360 + angleDegree);
        }

        int replaceDegree;
        // (630 - a) % 360 equals -(a + 90) modulo 360, where a + 90 is the force direction in the
        // limbs' up-is-zero, clockwise convention. Adding it to a limb angle gives the limb's
        // offset from the force, and the push below is zero when that offset is 180, so pieces are
        // driven to point away from the force.
        replaceDegree = (630 - angleDegree) % 360;

        // The force size divided by 64 and clamped to 0 through 256.
        int airAccum = approxMagnitude(forceX, forceY) >> 6;
        if (airAccum < 0) {
            airAccum = 0;
        } else if (airAccum > 256) {
            airAccum = 256;
        }

        for (int i = 0; i < 3; i++) {
            int z = i * 18;

            // Push grows with the square of the misalignment and keeps its sign. The added 1 means
            // even a zero push nudges. divisor must not be zero.
            int deltaFix = 180 - (limbs[z + 8] + replaceDegree) % 360;

            // Example: a misalignment of 10, airAccum 256 and divisor 1000 give 100 * 256 / 1000 =
            // 25, plus 1, so the velocity gains 26.
            int another = deltaFix * deltaFix * airAccum;

            another /= (divisor);

            another += 1;
            if (deltaFix < 0) {
                another = -another;
            }
            limbs[z + 7] += another;

            deltaFix = 180 - (limbs[z + 15] + replaceDegree) % 360;

            another = deltaFix * deltaFix * airAccum;

            another /= (divisor);

            another += 1;
            if (deltaFix < 0) {
                another = -another;
            }
            limbs[z + 14] += another;

        }
    }

    /**
     * Draws the chain as seven lines, moved so point 0 lands on (x, y), then a sprite at the last
     * point facing away from segment 2's joint.
     */
    private static void drawTrail(int x, int y) {
        Graphics g = graphics;
        g.setColor((87 << 16) | (56 << 8) | (19));

        int startX = trailPoints[0] >> 10;
        int startY = trailPoints[1] >> 10;

        int adjustX = x - startX;
        int adjustY = y - startY;

        for (int i = 4; i < 32; i += 4) {
            int nx = trailPoints[i] >> 10;
            int ny = trailPoints[i + 1] >> 10;
            g.drawLine(startX + adjustX, startY + adjustY, nx + adjustX, ny + adjustY);
            startX = nx;
            startY = ny;
        }

        int dx = startX - limbs[45];
        int dy = startY - limbs[46];
        // Both differences are shifted up 16 bits, which angleOf shifts a further 8, so they must
        // stay small for its int arithmetic.
        int ax = angleOf(dy << 16, dx << 16);

        int angleDegree = ax * 180 / 205887;
        if (angleDegree < 0) {
            angleDegree = (360 + angleDegree);
        }
        // Adding 180 turns the direction around; the result, from 180 to 539, is cut into
        // 45-degree steps that pick frame 68 or 69, an anchor pair from entry 48, and the last
        // drawFrame argument.
        angleDegree += 180;

        int azimuthRolled = angleDegree * 2 / 90;
        int angle = (azimuthRolled >> 1) & (4 - 1);
        int imgId = 68 + (azimuthRolled & 1);

        drawFrame(imgId,
                startX + adjustX - anchorOffsets[48 + ((azimuthRolled & 7) << 1)],
                startY + adjustY - anchorOffsets[49 + ((azimuthRolled & 7) << 1)],
                20, angle);
    }

    /**
     * Point 0 is pinned to segment 2's joint. Points 1 to 7 are handled in order, so each is held
     * against an already settled neighbour.
     */
    private static void updateTrail() {
        trailPoints[0] = limbs[45] << 10;
        trailPoints[1] = limbs[46] << 10;

        for (int i = 4; i < 32; i += 4) {
            trailPoints[i] += trailPoints[i + 2];
            trailPoints[i + 1] += trailPoints[i + 3];

            // Velocity damping of 255/256 per step.
            trailPoints[i + 2] = (trailPoints[i + 2] * 255) >> 8;             //velx
            trailPoints[i + 3] = (trailPoints[i + 3] * 255) >> 8;             //vely

            // fixed distance between neighbouring points
            int fine = 5;

            int dx = trailPoints[i] - trailPoints[i - 4];
            int dy = trailPoints[i + 1] - trailPoints[i - 3];

            int rawdist = approxMagnitude(dx, dy) >> 10;
            if (rawdist > 0) {
                // The offset is rescaled to 5 pixels, using the approximate length. Example: dx =
                // 10 << 10 and dy = 0 give rawdist 9 and dx = 10240 * 5 / 9 = 5688, about 5.6
                // pixels. Under one pixel, rawdist is 0 and the offset is kept.
                dx = dx * fine / rawdist;
                dy = dy * fine / rawdist;
            }

            int startX = trailPoints[i];
            int startY = trailPoints[i + 1];
            trailPoints[i] = trailPoints[i - 4] + (dx);
            trailPoints[i + 1] = trailPoints[i - 3] + (dy);

            int posdx = trailPoints[i] - startX;
            int posdy = trailPoints[i + 1] - startY;

            // An eighth of the correction feeds the velocity, and gravity adds 150/1024 of a pixel
            // downward each step.
            trailPoints[i + 2] += (posdx) >> 3;
            // constraint correction plus gravity
            trailPoints[i + 3] += ((posdy) >> 3) + 150;
        }
    }

    /**
     * Must run before resetBody and the other figure methods, which all read these arrays.
     */
    private static void loadLimbs() {
        limbs = loadIntBlock(0, 568, 216, null);
        for (int i = 0; i < 3; i++) {
            int b = i * 18;
            // The root offsets are rescaled from 16 units to 11 pixels per cell; 16 becomes 11.
            limbs[b] = (limbs[b] * 11) / 16;
            limbs[b + 1] = (limbs[b + 1] * 11) / 16;
        }

        anchorOffsets = loadIntBlock(0, 784, 256, null);
        for (int i = 0; i < anchorOffsets.length; i++) {
            // Every anchor offset is scaled by the same 11/16.
            anchorOffsets[i] = (anchorOffsets[i] * 11) / 16;
        }

        trailPoints = new int[8 * 4];
        for (int i = 0; i < 8 * 4; i++) {
            trailPoints[i] = 0;
        }

    }

    /**
     * After this, any figure or chain method throws NullPointerException until loadLimbs runs
     * again.
     */
    private static void releaseLimbs() {
        anchorOffsets = null;
        limbs = null;
        trailPoints = null;
    }

}
