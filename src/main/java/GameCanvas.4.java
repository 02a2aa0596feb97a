/*
 * Keeps a full-screen game's level, camera and rendering state in static fields that every method
 * reads and writes. loadLevel unpacks a short array into the tile map, centres it on a 176x208
 * screen, sets clip bounds and per-group animation timers, and may switch the active image group
 * through switchState. The camera works in fixed point with 10 fractional bits: resetCameraBounds
 * sets limits, setCameraTarget and easeCamera move toward a goal, and clampCamera holds position
 * inside the limits. A three-arm rig in mapCounts is loaded by loadWheelTables, seeded by
 * initWheels, pushed by applyDrag through updateSpin, stepped by stepWheelPhysics and drawn by
 * drawPlayer, while drawSprite's output depends on gameState.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
  /**
   * Size of animTable and animOffsets; a cell's group bits (cell & 7936) >> 8 span 0..31, so every
   * group has a slot.
   */
  private static final int MAX_TILES = 32;
  private static final int STATE_ARM_DEMO = 10;
  private static final int STATE_RANDOM_TILES = 11;
  private static final int STATE_EXPLODE = 12;
  private static final int SCREEN_W = 176;
  /**
   * Stride between stages in levelData; worlds are 108 entries apart.
   */
  private static final int ZONE_INCREMENT = 18;
  private static final int BLOCK_SIZE = 16;

  public static short[][] palettes;
  public static int cursor;
  public static int selectedItem;
  public static boolean hasAlphaChunk;
  public static final byte[] chunkTypeTRNS = "tRNS".getBytes();
  public static byte[] imageBuffer = new byte[7596];
  public static int scrollOffset;
  public static int clipOffset;
  public static int menuCount;
  public static Font fontSystemSmall = Font.getFont(0, 0, 8);
  public static int textOutlineColor;
  public static int currentFontStyle = -1;
  public static int fontSetFrame = -1;
  public static int clipHeight = 208;
  public static int frameCount;
  public static int clockTime;
  public static int playTime;
  public static boolean busy;
  public static int[] offsetTable;
  public static boolean initDone;
  public static Graphics graphics;
  public static boolean imgHasAlpha;
  public static boolean hasLoaded;
  public static int dialogPos;
  public static int gridWidth;
  public static int cardIndex;
  public static int cursorX;
  public static int dragStartX;
  public static int dragStartY;
  public static int mapaPosWidth;
  public static int mapaPosHeight;
  public static int animPhase2;
  public static int angleFront;
  public static int barValue;
  public static int lastPointerX;
  public static int imgPalette;
  public static int[] sinTable;
  public static int[] cosTable;
  public static int mapCols;
  public static int mapRows;
  /**
   * Four shorts per tile type, indexed by type << 2: first frame, frame count in the low byte of
   * the second, and a divisor for the frame clock in the third.
   */
  public static short[] tileAttributes;
  /**
   * Row-major cells followed by animation pairs and, last, the column and row counts; bit 32768
   * requests the fill tile underneath and bit 16384 marks a cell drawn through cellTable.
   */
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
  /**
   * Eighteen ints per arm: anchor offset, anchor on screen, then for each of two joints a base
   * angle, limit, position, velocity, absolute angle and end point.
   */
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
  public static boolean dataLoaded;
  /**
   * Camera position with 10 fractional bits; pixel values are obtained with >> 10.
   */
  public static int camPosX;
  public static int camPosY;
  public static int camGoalX;
  public static int camGoalY;
  public static int camMinX;
  public static int camMaxX;
  public static int camMinY;
  public static int camMaxY;
  public static int[] cellIds;
  public static int[] cellTable;
  public static int deaths;
  public static int hintCount;
  public static int angleFixed;
  public static boolean battleOpen;
  /**
   * Running clock that tile frames are derived from and that group timers in animTable are
   * measured against.
   */
  public static int dragX;
  public static int frameDelta;
  public static int endTimer;
  public static int gameState;
  public static int[] levelData;
  public static int world;
  public static int stage;

  /**
   * Leaving state 1, 2 or 3 undoes its offset amount before the new state's image group loads and
   * its amount is applied, so offsets carry only the active state's amount. Example: going from 1
   * to 2 calls adjustOffsets(-250), loadImageGroup(4), then adjustOffsets(64). Asking for the
   * current state does nothing.
   */
  private static void switchState(int newState) {
    int old;
    if (currentState != (old = newState)) {
      switch (currentState) {
      case 1:
      case 2:
      case 3:
        adjustOffsets(-stateCodeFor(currentState));
        break;
      }
      // Runs between the undo of the old state and the load of the new image group.
      System.gc();
      switch (old) {
      case 1:
        loadImageGroup(6);
        break;
      case 2:
        loadImageGroup(4);
        break;
      case 3:
        loadImageGroup(5);
        break;
      }
      adjustOffsets(stateCodeFor(old));
      currentState = old;
    }
  }

  private static void loadLevel(int level) {
    int index = level;
    // -1 means take the level index for the current world and stage from levelData.
    if (level == -1)
      index = levelData[world * 108 + stage * ZONE_INCREMENT];
    // A different level is loaded fresh; reloading the same one only resets its cells in place.
    if (index != loadedLevel) {
      if (loadedLevel != -1) {
        mapCells = null;
        System.gc();
      }
      loadedLevel = index;
      // Level data is a short array: the first mapCols*mapRows entries are cells, then (tile,
      // offset) pairs for animated groups, and the last two entries are column and row counts.
      // Three consecutive offsetTable entries per level give its read arguments.
      mapCells = loadShorts(offsetTable[187 - 11 + loadedLevel * 3],
          offsetTable[187 - 11 + loadedLevel * 3 + 1],
          offsetTable[187 - 11 + loadedLevel * 3 + 2], null);
    } else {
      // Cells marked with bit 16384 keep only bit 32768, dropping their id and the mark.
      for (int i = 0; i < mapCells.length; ++i)
        if ((mapCells[i] & 16384) != 0)
          mapCells[i] &= 32768;
    }
    int length = mapCells.length;
    mapCols = mapCells[length - 2];
    mapRows = mapCells[length - 1];

    // Centres the map horizontally: 8 columns give (176 - 128) / 2 = 24, while 12 columns (192
    // pixels) go negative and clamp to 0.
    mapLeft = (SCREEN_W - (mapCols * BLOCK_SIZE)) / 2;
    if (mapLeft < 0)
      mapLeft = 0;
    // Vertical centring leaves room for one line of font 0 below the map.
    mapTop = (207 - getFontHeight(0) - (mapRows * BLOCK_SIZE)) / 2;
    if (mapTop < 0)
      mapTop = 0;
    clipTop = mapTop;
    clipBottom = clipTop + (mapRows * BLOCK_SIZE);
    clipLeft = mapLeft;
    clipRight = mapLeft + (mapCols * BLOCK_SIZE);
    bottomBandHeight = 208 - clipTop;

    mapPixelHeight = clipBottom - clipTop;
    rightMargin = SCREEN_W - clipRight;

    // The image group is switched only when the level came from world and stage: world 0 gives
    // state 1, world 1 gives state 3, any other world state 2.
    if (level == -1) {
      int state = 1;
      if (world != 0)
        state = 2 + ((world == 1) ? (1) : 0);
      switchState(state);
    }
    // Fresh arrays on each load; entries the loop below does not reach stay 0.
    animTable = new int[MAX_TILES];
    animOffsets = new int[MAX_TILES];
    int idx = (mapCols * mapRows);
    // Animation pairs must be listed by ascending group; a group without a pair gets offset 0, and
    // the scan never reads the final two dimension entries.
    for (int k = 0; k < MAX_TILES && idx < (mapCells.length - 2); ++k) {
      if (mapCells[idx] == k) {
        animOffsets[k] = mapCells[++idx];
        ++idx;
      } else
        animOffsets[k] = 0;
      // Starts each group's timer so that dragX - animTable[k] equals its offset, the last moment
      // tileFrameIndex still treats it as running.
      animTable[k] = dragX - animOffsets[k];
    }
  }

  /**
   * Rewinds every group timer the same way loadLevel does; needs the arrays loadLevel allocates.
   */
  private static void resetColumnOffsets() {
    for (int i = 0; i < MAX_TILES; ++i)
      animTable[i] = dragX - animOffsets[i];
  }

  /**
   * States other than 1, 2 and 3 map to 0, so entering or leaving them leaves offsets unchanged.
   */
  private static int stateCodeFor(int i) {
    return (i == 1) ? 250 : ((i == 2) ? 64 : ((i == 3) ? 157 : 0));
  }

  private static void releaseColumns() {
    animTable = null;
    animOffsets = null;
  }

  /**
   * Clamps both coordinates into the map before indexing: with 10 columns and 5 rows, (-3, 7)
   * becomes (0, 4) and returns 40.
   */
  private static int clampTileIndex(int col, int row) {
    if (col < 0)
      col = 0;
    else if (col >= mapCols)
      col = mapCols - 1;
    if (row < 0)
      row = 0;
    else if (row >= mapRows)
      row = mapRows - 1;
    return col + row * mapCols;
  }

  /**
   * Single-frame tiles return their first frame. Grouped tiles play once: while dragX -
   * animTable[group] is within animOffsets[group], the frame is 1 + delta / divisor capped at
   * count - 1, afterwards frame 0. Ungrouped tiles loop on dragX / divisor: count 4, divisor 100
   * and dragX 750 give 7 % 4 = 3.
   */
  private static int tileFrameIndex(int cell) {
    int type = cell & 255;
    int off = type << 2;
    int state=0;
    int count;
    if ((count = tileAttributes[off + 1] & 255) > 1) {
      int group = (cell & 7936) >> 8;
      if (group != 0) {
        int delta;
        if ((delta = dragX - animTable[group]) <= animOffsets[group]) {
          state = 1 + (delta / tileAttributes[off + 2]);
          if (state >= count)
            state = count - 1;
        } else
          state = 0;
      } else
        state = dragX / tileAttributes[off + 2];
      state %= count;
    }
    return tileAttributes[off] + state;
  }

  /**
   * x and y are scroll positions in pixels; subtracting half the view less 8 makes x = 80 with
   * mapLeft 0 show column 0 at startX 0, and x = 100 gives column 1 starting at -4.
   */
  private static void drawTileGrid( int x, int y) {
    int startX = mapLeft - ((x - ((SCREEN_W - mapLeft) / 2 - 8)) % BLOCK_SIZE);
    int col = (x - ((SCREEN_W - mapLeft) / 2 - 8)) / BLOCK_SIZE;
    int startY = mapTop
        - ((y - ((208 - mapTop) / 2 - 8)) % BLOCK_SIZE);
    int rowOff = ((y - ((208 - mapTop) / 2 - 8)) / BLOCK_SIZE)
        * mapCols;
    int cellCount = mapCols * mapRows;
    int rowEnd = rowOff + mapCols;
    // Frame drawn beneath every cell carrying bit 32768.
    int fillTile = tileFrameIndex(45);
    int lastCell = -1;
    int lastTile = -1;
    for (int py = startY; py < 208; py += BLOCK_SIZE) {
      int idx = rowOff + col;
      for (int px = startX; px < SCREEN_W; px += BLOCK_SIZE) {
        int cell, tile;
        if ((cell = mapCells[idx]) != 0) {
          if ((cell & 32768) != 0)
            drawImage(fillTile, px, py, 20, 0);
          if ((cell & 16384) != 0) {
            int cellId = cell & 8191;
            // Marked cells draw a frame only when their cellTable record holds 256 in slot 3;
            // otherwise tile 0 is skipped below.
            tile = (cellTable[cellId * 10 + 3] == 256) ? (currentTileFrame(cellId))
                : (0);
          } else {
            int cellId = cell & 8191;
            // Runs of equal ids reuse the previous lookup instead of calling tileFrameIndex again.
            if (lastCell == cellId)
              tile = lastTile;
            else {
              lastCell = cellId;
              lastTile = tile = tileFrameIndex(cellId);
            }
          }
          if (tile > 0)
            drawImage(tile, px, py, 20, 0);
        }
        ++idx;
        // Stops at the end of the map row so drawing never wraps into the next row.
        if (idx >= rowEnd)
          break;
      }
      rowEnd += mapCols;
      rowOff += mapCols;
      // Stops once rows run past the last map row, even if screen space remains.
      if (rowOff >= cellCount)
        break;
    }
  }

  /**
   * Seeds each arm's joint positions from fixed multiples modulo their limits, for example 234 %
   * 200 = 34 for arm 1 with limit 200, and zeroes joint velocities. Heading is angleFixed plus 90
   * degrees in 1/256-degree units, wrapped below 360 * 256. The screen position matches
   * drawPlayer's formula.
   */
  private static void initWheels() {
    for (int w = 0; w < 3; ++w) {
      mapCounts[w * 18 + 6] = w * 234 % mapCounts[w * 18 + 5];
      mapCounts[w * 18 + 7] = 0;
      mapCounts[w * 18 + 13] = w * 134 % mapCounts[w * 18 + 12];
      mapCounts[w * 18 + 14] = 0;
    }
    headingAngle = (angleFixed + 90 * 256) % (360 * 256);
    angularVelocity = 0;
    playerScreenX = (SCREEN_W - mapLeft) / 2
        + ((playerState[0] * BLOCK_SIZE / BLOCK_SIZE) >> 10) + mapLeft
        - (camPosX >> 10);
    playerScreenY = (208 - mapTop) / 2
        + ((playerState[1] * BLOCK_SIZE / BLOCK_SIZE) >> 10) + mapTop
        - (camPosY >> 10);
    energy = (animPhase = 0);
    camTargetX = (dragFrame = (dashCount = 0));
    animCounter = -100;
    camTargetA = 0;
  }

  /**
   * Draws a three-pixel-wide line: the centre in a bright colour and a darker line one pixel to
   * one side, plus the other side when shadow is set. Sides are vertical neighbours for angles
   * 45..134 and 225..314, horizontal otherwise; shade below 2 picks the first colour pair.
   */
  private static void drawArrow( int x1,  int y1, int x2,
       int y2,  int angle,  boolean shadow,
         int shade) {
    int dxA = 0, dyA = 0, dxB = 0, dyB = 0;
    if (angle < 315 && angle >= 45) {
      if (angle < 135) {
        dyA = -1;
        dyB = 1;
      } else if (angle < 225) {
        dxA = -1;
        dxB = 1;
      } else {
        dyA = -1;
        dyB = 1;
      }
    } else {
      dxA = -1;
      dxB = 1;
    }
    graphics.setColor((shade < 2) ? (10106894) : (5053447));
    if (shadow)
      graphics.drawLine(x1 + dxA, y1 + dyA, x2 + dxA, y2 + dyA);
    graphics.drawLine(x1 + dxB, y1 + dyB, x2 + dxB, y2 + dyB);

    graphics.setColor((shade < 2) ? (16549420) : (8274710));
    graphics.drawLine(x1, y1, x2, y2);
  }

  /**
   * Rotates each arm's anchor offset by the heading with the sin and cos tables (products shifted
   * >> 16), then chains two segments, of length 11 (18 for arm 2) and 12, at angles built from
   * heading plus each joint's base angle and position >> 8, storing angles and end points back
   * into mapCounts.
   */
  private static void updateWheelPositions(int x, int y) {
    playerScreenX = x;
    playerScreenY = y;
    for (int w = 0; w < 3; ++w) {
      int base = w * 18;
      int ang = headingAngle >> 8;
      int px = playerScreenX + (mapCounts[base] * cosTable[ang] - mapCounts[base + 1]
          * sinTable[ang] >> 16);
      int py = playerScreenY + (mapCounts[base + 1] * cosTable[ang] + mapCounts[base]
          * sinTable[ang] >> 16);
      mapCounts[base + 2] = px;
      mapCounts[base + 3] = py;
      int angSum, ang2 = (angSum = ang + ((mapCounts[base + 4] + mapCounts[base + 6]) >> 8))
          % 360;
      int len = (w == 2) ? 18 : 11;
      mapCounts[base + 9] = px + (sinTable[ang2] * len >> 16);
      mapCounts[base + 10] = py - (cosTable[ang2] * len >> 16);
      mapCounts[base + 8] = ang2;
      int ang3 = (ang2 + ((mapCounts[base + 11] + mapCounts[base + 13]) >> 8))
          % 360;
      mapCounts[base + 16] = mapCounts[base + 9] + (sinTable[ang3] * 12 >> 16);
      mapCounts[base + 17] = mapCounts[base + 10] - (cosTable[ang3] * 12 >> 16);
      mapCounts[base + 15] = ang3;
    }
  }

  /**
   * Each joint's position moves by its velocity; on hitting 0 or its limit it is clamped, an
   * eighth of the velocity is passed on and the velocity reverses at a quarter. Example: first
   * joint velocity 800 at the limit adds 100 to angularVelocity, subtracts 100 from the second
   * joint's velocity and becomes -200.
   */
  private static void stepWheelPhysics() {
    for (int w = 0; w < 3; ++w) {
      int base = w * 18;
      mapCounts[base + 6] += mapCounts[base + 7];
      if (mapCounts[base + 6] > mapCounts[base + 5]) {
        mapCounts[base + 6] = mapCounts[base + 5];
        angularVelocity += mapCounts[base + 7] >> 3;
        mapCounts[base + 14] -= mapCounts[base + 7] >> 3;
        mapCounts[base + 7] = -mapCounts[base + 7] >> 2;
      } else if (mapCounts[base + 6] < 0) {
        mapCounts[base + 6] = 0;
        angularVelocity += mapCounts[base + 7] >> 3;
        mapCounts[base + 14] -= mapCounts[base + 7] >> 3;
        mapCounts[base + 7] = -mapCounts[base + 7] >> 2;
      }
      mapCounts[base + 13] += mapCounts[base + 14];
      if (mapCounts[base + 13] > mapCounts[base + 12]) {
        mapCounts[base + 13] = mapCounts[base + 12];
        mapCounts[base + 7] += mapCounts[base + 14] >> 3;
        mapCounts[base + 14] = -mapCounts[base + 14] >> 2;
      } else if (mapCounts[base + 13] < 0) {
        mapCounts[base + 13] = 0;
        mapCounts[base + 7] += mapCounts[base + 14] >> 3;
        mapCounts[base + 14] = -mapCounts[base + 14] >> 2;
      }
    }
    headingAngle += angularVelocity;
    // Spin decays by 245/256 each step, then heading is wrapped into 0..360*256-1.
    angularVelocity = angularVelocity * 245 >> 8;
    int full = 360 * 256;
    while (headingAngle < 0)
      headingAngle += full;
    while (headingAngle >= full)
      headingAngle -= full;
  }

  private static void drawWheel(int w) {
    int base = w * 18;
    drawArrow(mapCounts[base + 2], mapCounts[base + 3],
        mapCounts[base + 9], mapCounts[base + 10],
        mapCounts[base + 8], false, w);
    int shade, sprite, seg;
    // Sprite and shade come from 45-degree sectors of the segment angle: angle 100 gives seg 7,
    // shade 3 and sprite 7.
    shade = (seg = (215 + mapCounts[base + 8]) / 45) >> 1 & 3;
    sprite = 6 + (seg & 1);
    drawArrow(mapCounts[base + 9], mapCounts[base + 10],
        mapCounts[base + 16], mapCounts[base + 17],
        mapCounts[base + 15], false, w);
    drawImage(sprite, mapCounts[base + 9] - 3, mapCounts[base + 10] - 3,
        20, shade);
    // The tip sprite uses sectors of its own angle and offset pairs from arrowOffsets starting at
    // index 16.
    shade = (seg = (200 + mapCounts[base + 15]) * 2 / 90) >> 1 & 3;
    drawImage(
        sprite = 8 + (seg & 1),
        mapCounts[base + 16]
            - arrowOffsets[16 + (((seg << 1) & 15) << 1)],
        mapCounts[base + 17]
            - arrowOffsets[17 + (((seg << 1) & 15) << 1)],
        20, shade);
  }

  /**
   * Draws arm 2's first segment with both side lines and its elbow sprite, picked from the tip
   * angle using the first eight offset pairs in arrowOffsets.
   */
  private static void drawIndicatorA() {
    drawArrow(mapCounts[38], mapCounts[39], mapCounts[45], mapCounts[46],
        mapCounts[44], true, 0);
    int shade, sprite, seg;
    shade = (seg = mapCounts[51] * 2 / 90) >> 1 & 3;
    drawImage(
        sprite = 4 + (seg & 1),
        mapCounts[45] - arrowOffsets[((seg & 7) << 1)],
        mapCounts[46] - arrowOffsets[((seg & 7) << 1) + 1], 20, shade);
  }

  /**
   * Arm 2 is drawn first and arm 0 last, so arm 0 ends up on top. The body sprite steps every 22.5
   * degrees: heading 100 degrees gives seg 4, sprite 10 and shade 1.
   */
  private static void drawIndicators() {
    drawIndicatorA();
    drawWheel(1);
    drawWheel(0);
    int shade, sprite, seg;
    shade = ((seg = (headingAngle >> 8) * 4 / 90) >> 2) & 3;
    drawImage(sprite = 10 + ((seg & 3)), playerScreenX, playerScreenY,
        3, shade);
  }

  /**
   * Converts the drag vector to degrees, shifts it into 0..359 and turns it into rot. Strength is
   * the magnitude >> 6 clamped to 0..256. Each joint gets d * d * strength / divisor + 1 with the
   * sign of d, where d is 180 minus its angle plus rot modulo 360: d = 90, strength 256 and
   * divisor 2500 push by 830.
   */
  private static void applyDrag( int dx,  int dy,  int divisor) {
    int dAngle, angle = ((dAngle = atan2Approx(dy, dx)) * 180) / 205887;
    if (angle < 0)
      angle = +360 + angle;
    int rot = (630 - angle) % 360;
    int strength;
    if ((strength = approxMagnitude(dx, dy) >> 6) < 0)
      strength = 0;
    else if (strength > 256)
      strength = 256;
    for (int w = 0; w < 3; ++w) {
      int base = w * 18;
      int d9, t10 = ((d9 = 180 - ((mapCounts[base + 8] + rot) % 360))
          * d9 * strength) / divisor + 1;
      if (d9 < 0)
        t10 = -t10;
      mapCounts[base + 7] += t10;
      int d11, t12 = ((d11 = 180 - ((mapCounts[base + 15] + rot) % 360))
          * d11 * strength) / divisor + 1;
      if (d11 < 0)
        t12 = -t12;
      mapCounts[base + 14] += t12;
    }
  }

  private static void loadWheelTables() {
    mapCounts = loadInts(0, 568, 216, null);
    for (int w = 0; w < 3; ++w) {
      int base = w * 18;
      mapCounts[base + 0] = mapCounts[base] * (BLOCK_SIZE) / BLOCK_SIZE;
      mapCounts[base + 1] = mapCounts[base + 1] * (BLOCK_SIZE)
          / BLOCK_SIZE;
    }
    arrowOffsets = loadInts(0, 784, 256, null);
    for (int i = 0; i < arrowOffsets.length; ++i)
      arrowOffsets[i] = arrowOffsets[i] * BLOCK_SIZE / BLOCK_SIZE;
  }

  private static void releaseWheelTables() {
    arrowOffsets = null;
    mapCounts = null;
  }

  private static void updateSpin( int newEnergy,  int newPhase) {
    // Drag is applied only on every fourth frame: dragFrame cycles 0..3. The first call uses absolute
    // input and the second uses its change since the last sample, with a stronger divisor.
    if (dragFrame == 0) {
      applyDrag(newEnergy, newPhase, 2500);
      int prevEnergy = energy;
      energy = newEnergy;
      int diffX = prevEnergy - energy;
      int prevPhase = animPhase;
      animPhase = newPhase;
      applyDrag(-diffX, -(prevPhase - animPhase), 350);
    }
    stepWheelPhysics();
    if (++dragFrame == 4)
      dragFrame = 0;
    // With camTimeline 0 and animCounter starting at -100 as initWheels sets it, the 64th call
    // takes the gap past 65536 and resets animCounter to -10240.
    animCounter -= 1024;
    if ((camTimeline - animCounter) > 65536)
      animCounter = -10240;
  }

  private static void drawPlayer( boolean flag) {
    // Same world-to-screen mapping as initWheels: fixed-point position >> 10, plus the map origin
    // and half the view, minus the camera.
    int x = -(camPosX >> 10)
        + (mapLeft + ((playerState[0] * BLOCK_SIZE / BLOCK_SIZE) >> 10) + ((SCREEN_W - mapLeft) / 2));
    int y = -(camPosY >> 10)
        + (mapTop + ((playerState[1] * BLOCK_SIZE / BLOCK_SIZE) >> 10) + (((208 - mapTop) / 2)));
    updateWheelPositions(x, y);
    drawIndicators();
    // The marker above the player shows only with bit 2 of playerState[13] set and hints
    // available; for 2000 playTime units after dashCount it swaps to the +3 sprite in alternate
    // 200-unit windows.
    if ((playerState[13] & 2) != 0 && hintCount != 0) {
      int elapsed, blink = 0;
      if ((elapsed = playTime - dashCount) <= 2000
          && ((elapsed / 200) & 1) == 0)
        blink = 3;
      int marker = 0;
      if (playerState[12] == deaths)
        marker = 1;
      drawImage(
          blink + (marker + 33), x,
          y - 29 - 10, 1 | 2, 0);
    }
  }

  /**
   * Spawns at the player position with a velocity opposite the current heading, scaled down by >>
   * 6.
   */
  private static void drawCompassNeedle() {
    spawnExplosion(playerState[0], playerState[1],
        -sinTable[(angleFixed >> 8) % 360] >> 6,
        -cosTable[(angleFixed >> 8) % 360] >> 6);
  }

  /**
   * Ignored in world 0 stage 0; starting animCounter equal to camTimeline puts updateSpin's gap at
   * zero.
   */
  private static void setCamera( int targetA,  int targetX,
       int time) {
    if (world != 0 || stage != 0) {
      camTargetA = targetA;
      camTargetX = targetX;
      animCounter = (camTimeline = time);
    }
  }

  /**
   * Loads once: packedData starts with a polygon count and a line count followed by coordinate
   * pairs, and packedBytes is sized to hold those pairs after transformation.
   */
  private static void loadPolygonData() {
    if (dataLoaded)
      return;
    packedData = loadBytes(0, 1040, 38, null);
    pathTable = loadInts(0, 1078, 28, null);
    packedBytes = new byte[(packedData.length) - 2];
    dataLoaded = true;
  }

  private static void drawSprite( int x,  int y,
      int angle,  int mode,  boolean flag) {
    --y;
    if (gameState == STATE_EXPLODE && !battleOpen) {
      // Fewer particles as endTimer grows: 24 at 0, none from 1536 onward.
      int count = 24 - (endTimer >> 6);
      for (int k = 0; k < count; ++k) {
        // A zero mode is raised to 1 so the modulo below cannot divide by zero.
        if (mode == 0)
          mode = 1;
        int rem = hashNoise(angle * k) % mode;

        int span;
        // Angular spread is an eighth of the radius, at least 1, so the modulo stays defined.
        if ((span = rem >> 3) == 0)
          span = 1;

        int ang = (angle
            + (hashNoise(k) % span) - (span >> 1)) % 360;

        while (ang < 0) {
          ang = ang + 360;
        }

        int rotsin = (sinTable[ang] * 0x10) / 0x10;
        int rotcos = (cosTable[ang] * 0x10) / 0x10;

        int dx = ((rotsin >> 8) * rem >> 10);
        int dy = ((rotcos >> 8) * rem >> 10);
        int jit = 512 + (hashNoise(k * angle) & 511), bob;
        bob = -((endTimer * jit) >> 10) >> 5;

        int frame;
        // Frame advances every two steps of k plus endTimer >> 6, capped at 2, giving sprites 1 to
        // 3.
        if ((frame = ((k + (endTimer >> 6)) * 3) / 6) > 2)
          frame = 2;

        drawImage(1 + frame, x + dx, y + dy + bob, 1 | 2,
            ((dragX + (k * 377)) >> 8) + hashNoise(k) & 3);
      }
    } else if (gameState == STATE_ARM_DEMO
        || gameState == STATE_RANDOM_TILES) {
      int rotsin = (sinTable[angle % 360] * 0x10) / 0x10;
      int rotcos = (cosTable[angle % 360] * 0x10) / 0x10;

      // Requires loadPolygonData first; colours are consumed in order, all polygons before all
      // lines.
      int read = 0, colorIdx = 0, polyCount = packedData[read++], lineCount = packedData[read++];
      // rotate and scale the packed outline points
      for (int i11 = 0; i11 < packedBytes.length; i11 += 2) {
        // Scales x by (mode + 128) / 256: mode 128 keeps size, mode 0 halves it; y is then shifted
        // up 3 pixels after rotation.
        int i12 = ((packedData[read++] * (mode + 128)) >> 8);
        byte b1 = packedData[read++];
        packedBytes[i11] = (byte) (((i12 * rotsin) - (b1 * rotcos)) >> 16);
        packedBytes[i11 + 1] = (byte) ((((i12 * rotcos) + (b1 * rotsin)) >> 16) - 3);
      }

      if (flag) {
        // Optional tip sprite sits at the eleventh transformed point, chosen from the mirrored
        // angle in 45-degree sectors; uses arrowOffsets, so loadWheelTables must have run.
        int seg, shade = (seg = ((360 - (angle % 360)) + 120) * 2 / 90) >> 1 & 3, sprite = 4
            + (seg & 1);
        int mx = x + packedBytes[20], my = y + packedBytes[21];
        drawImage(sprite, mx - arrowOffsets[((seg & 7) << 1)], my
            - arrowOffsets[((seg & 7) << 1) + 1], 20, shade);
      }

      int pi = 0;
      while (polyCount > 0) {
        graphics.setColor(pathTable[colorIdx++]);
        int x1 = x + packedBytes[pi++], y1 = y + packedBytes[pi++];
        int x2 = x + packedBytes[pi++], y2 = y + packedBytes[pi++];
        int x3 = x + packedBytes[pi++], y3 = y + packedBytes[pi++];
        int x4 = x + packedBytes[pi++], y4 = y + packedBytes[pi++];
        // Each four-point shape is filled as triangles (1, 2, 4) and (2, 3, 4) with full alpha
        // forced onto the current colour.
        int[] xx1 = { x1, x2, x4 };
        int[] yy1 = { y1, y2, y4 };
        DirectUtils.getDirectGraphics(graphics).fillPolygon(xx1, 0, yy1, 0, 3,
            0xFF000000 | (graphics.getColor() & 0xFFFFFF));
        int[] xx2 = { x2, x3, x4 };
        int[] yy2 = { y2, y3, y4 };
        DirectUtils.getDirectGraphics(graphics).fillPolygon(xx2, 0, yy2, 0, 3,
            0xFF000000 | (graphics.getColor() & 0xFFFFFF));
        polyCount--;
      }
      while (lineCount > 0) {
        graphics.setColor(pathTable[colorIdx++]);
        int x1 = x + packedBytes[pi++], y1 = y + packedBytes[pi++];
        int x2 = x + packedBytes[pi++], y2 = y + packedBytes[pi++];
        graphics.drawLine(x1, y1, x2, y2);
        lineCount--;
      }
      drawImage(0, x, y, 10, 0);
      drawImage(0, x - 1, y, 6, 4);
    }
  }

  /**
   * Limits keep half the view minus 8 pixels from each edge: mapLeft 0 and 20 columns give camMinX
   * = 80 << 10 and camMaxX = (320 - 88 - 8) << 10. A map narrower than the view gets max raised to
   * min, fixing the camera on that axis.
   */
  private static void resetCameraBounds() {
    camGoalY = (camGoalX = 0);
    camPosY = (camPosX = 0);
    camMinX = ((SCREEN_W - mapLeft) / 2 - 8) << 10;
    camMinY = ((208 - mapTop) / 2 - 8) << 10;
    camMaxX = mapCols * BLOCK_SIZE - (SCREEN_W - mapLeft) / 2 - 8 << 10;
    camMaxY = mapRows * BLOCK_SIZE - (208 - mapTop) / 2 - 8 << 10;
    if (camMinY > camMaxY)
      camMaxY = camMinY;
    if (camMinX > camMaxX)
      camMaxX = camMinX;
  }

  /**
   * snap jumps straight to the goal and clamps; otherwise easeCamera approaches it over later
   * frames.
   */
  private static void setCameraTarget( int goalX,  int goalY,
       boolean snap) {
    camGoalX = goalX;
    camGoalY = goalY;
    if (snap) {
      camPosX = camGoalX;
      camPosY = camGoalY;
      clampCamera();
    }
  }

  private static void easeCamera() {
    int rate;
    // Moves a fraction rate / 1024 of the remaining gap: frameDelta 50 gives rate 341, about a
    // third, and 150 or more reaches the goal at once.
    if ((rate = 1024 * frameDelta / 150) > 1024)
      rate = 1024;
    camPosX += ((camGoalX - camPosX) * rate) >> 10;
    camPosY += ((camGoalY - camPosY) * rate) >> 10;
    clampCamera();
  }

  /**
   * The goal is pulled to the bound too, so easing stops pushing past the limit.
   */
  private static void clampCamera() {
    if (camPosX > camMaxX) {
      camGoalX = (camPosX = camMaxX);
    } else if (camPosX < camMinX)
      camGoalX = (camPosX = camMinX);
    if (camPosY > camMaxY) {
      camGoalY = (camPosY = camMaxY);
    } else if (camPosY < camMinY)
      camGoalY = (camPosY = camMinY);
  }

  /**
   * Linear search returning the first matching position, or -1 when absent.
   */
  private static int indexOfCellId(int value) {
    for (int i = 0; i < cellIds.length; ++i)
      if (cellIds[i] == value)
        return i;
    return -1;
  }
}
