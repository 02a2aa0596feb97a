/*
 * Moves a ball through a tile map with fixed-point collision and bounce physics, draws parallax
 * gradient backdrops and sprite rows, and routes key presses by game state, all through shared
 * static fields. Movement goes from moveWithCollision to checkCollision, which tests the ball's
 * cell and its eight neighbours through collideTile, setCornerNormal and collideRound and sums
 * their normals in accumulateContact. bounce must run after that check, because it reads normalX,
 * normalY, contactTile, surfaceForceX/Y and impactSpeed. Drawing converts world positions to the
 * 128 by 116 screen through toScreenX/Y at a parallax scale out of 128. handleGameKey first tries
 * the open overlays, then gameState, and may call itself once.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  public static int[] crcTable;
  public static int scratchValue;
  public static int spareValue;
  public static byte[] readBuffer = new byte[4096];
  public static byte[] dataBuffer = new byte[4394];
  public static int pendingValue;
  public static Image[] sprites = new Image[461];
  public static boolean[] soundGroupLoaded;
  public static int timerValue;
  /**
   * The 116 here is the same screen height that fillGradient and the backdrops use as a literal;
   * toScreenY centres on row 58, half of it.
   */
  public static int screenHeight = 116;
  public static int auxCounter;
  public static int auxIndex;
  public static int auxOffset;
  public static int auxLength;
  public static int auxTimer;
  public static int[] frameTimes = new int[4];
  public static byte[] saveData;
  public static short[] indexTable;
  public static boolean optionFlag;
  public static boolean busyFlag;
  public static DataInputStream dataStream;
  public static boolean[] keysDown = new boolean[85];
  public static boolean[] keyTypeBuffer = new boolean[20];
  public static boolean newKeyEvent;
  public static Graphics graphics;
  public static boolean paintRequested = false;
  public static DataInputStream dataSource;
  public static boolean repaintFlag;
  public static boolean drawFlag;
  public static boolean updateFlag;
  public static boolean resumeFlag;
  public static int[] intList;
  public static int mapWidth;
  public static int mapHeight;
  public static short[] tileInfo;
  /**
   * Row-major map of mapWidth by mapHeight cells, indexed column + row * mapWidth.
   */
  public static short[] mapCells;
  public static int backdropType;
  public static int[] positions;
  public static int rangeStart;
  public static int rangeEnd;
  public static int rangeStep;
  public static int rangeCount;
  /**
   * Elements 0 and 1 become the camera target when the map view is closed.
   */
  public static int[] playerState;
  public static int angularVelocity;
  public static int launcherAngle;
  /**
   * Fixed point with 10 fractional bits; toScreenX/Y place this point at screen column 64 and row
   * 58.
   */
  public static int cameraX;
  public static int cameraY;
  public static int cameraTargetY;
  public static int cameraTargetX;
  /**
   * Set by moveWithCollision; true only when it stopped short of a surface the move was heading
   * into.
   */
  public static boolean collided;
  public static int nextX;
  public static int nextY;
  /**
   * Surface normal with 1024 as unit length, written by the collide helpers and then replaced by
   * the averaged normal in checkCollision.
   */
  public static int normalX;
  public static int normalY;
  public static int velocityX;
  public static int velocityY;
  public static int contactTile;
  public static int contactData;
  /**
   * Dot product of the normal and the attempted move, shifted down by 10; a negative value means
   * the move goes into the surface.
   */
  public static int impactSpeed;
  public static int normalSumX;
  public static int normalSumY;
  public static int lastContactTile;
  public static int lastContactData;
  /**
   * checkCollision clears nine entries on every call, so this array needs at least nine.
   */
  public static short[] contactSlots;
  /**
   * Units of 1/256 degree: 92160 is a full turn and 11520 is 45 degrees.
   */
  public static int aimAngle;
  public static int energy;
  /**
   * Normal of the last type 2 surface touched, reset on every collision check and added to
   * velocity by bounce.
   */
  public static int surfaceForceX;
  public static int surfaceForceY;
  /**
   * Cell whose 3x3 neighbourhood neighborTiles holds; after mapCells changes, the cache stays
   * stale until the ball enters another cell.
   */
  public static int cachedCellX;
  public static int cachedCellY;
  /**
   * 3x3 row-major cache: 0-2 are the row above, 3-5 the ball's row with 4 its own cell, and 6-8
   * the row below.
   */
  public static short[] neighborTiles;
  public static boolean directionChosen;
  public static boolean softKeysEnabled;
  public static int keyDownTime;
  /**
   * Bits used here: 1 lets state 10 go to 12, 2 allows aiming, 8 allows state 11, and 0x10 enables
   * the direction choice in state 12 and the energy gain.
   */
  public static int controlFlags;
  public static boolean dialogVisible;
  public static boolean resultsVisible;
  public static int gameClock;
  public static int gameState;
  public static boolean showingMap;
  public static short allowedDirections;
  public static int currentWorld;
  public static int stageIndex;
  public static int levelIndex;
  /**
   * Position in the key sequence of state 11; it resets to 0 on a wrong key or after the ninth.
   */
  public static int secretStep;

  // Tests a rounded tile part against the ball and stores the push-out normal.
  private static boolean collideRound(int shape, int dx, int dy) {
    // A radius of 16 is a whole-tile arc; shapes 6, 7 and 8 move the arc centre to the tile's
    // right and/or lower edge by subtracting 16.
    int radius = 16;
    if (shape == 6 || shape == 7) {
      dx -= 16;
    }
    if (shape == 7 || shape == 8) {
      dy -= 16;
    }
    // Shapes 10-12 are radius-8 arcs centred 8 pixels down; 11 and 12 also halve dx, which
    // stretches the circle into an ellipse twice as wide.
    if (shape == 10) {
      dx -= 8;
      dy -= 8;
      radius = 8;
    } else if (shape == 11) {
      dx -= 16;
      dx /= 2;
      dy -= 8;
      radius = 8;
    } else if (shape == 12) {
      dx /= 2;
      dy -= 8;
      radius = 8;
    }
    // Adds the same 10-pixel reach that checkCollision uses, so for shape 10 a hit needs dx*dx +
    // dy*dy under 18*18 = 324.
    radius += 10;
    if (dx * dx + dy * dy < radius * radius) {
      // The offset is raised to fixed point, then divided by approxMagnitude plus 17 to bring it
      // to about 1024; the >1 test guards the division.
      int nx = dx << 10;
      int ny = dy << 10;
      int length;
      if ((length = approxMagnitude(nx, ny) + 17) > 1) {
        nx = (nx << 10) / length;
        ny = (ny << 10) / length;
      }
      normalX = nx;
      normalY = ny;
      return true;
    }
    return false;
  }

  /**
   * dx and dy become relative to the tile centre and are mirrored so every corner is handled like
   * corner 1; e.g. corner 1 with dx=20, dy=30 gives 12, 22, and the normal is (0, 1024).
   */
  private static void setCornerNormal(int corner, int dx, int dy) {
    dx -= 8;
    dy -= 8;
    int nx = 1024;
    int ny = 1024;
    if (corner == 3 || corner == 5) {
      dx = -dx;
      nx = -1024;
    }
    if (corner == 5 || corner == 7) {
      dy = -dy;
      ny = -1024;
    }
    if (dx == dy) {
      // 724/1024 is about 1/sqrt(2), so an exact diagonal keeps the normal near unit length.
      nx = nx * 724 >> 10;
      ny = ny * 724 >> 10;
    }
    if (dx < dy) {
      nx = 0;
    } else if (dx > dy) {
      ny = 0;
    }
    normalX = nx;
    normalY = ny;
  }

  /**
   * side is the neighbour position from checkCollision: 0 is the ball's own cell, even values are
   * edge neighbours and odd values are corners; dx, dy are the ball's pixel offsets from that
   * tile's top-left.
   */
  private static boolean collideTile(int side, int tile, int dx, int dy) {
    if (tile != 0) {
      int shape;
      // adjustTileType maps the stored tile to a shape for this side; shape 1 counts as a full
      // square and always hits.
      if ((shape = adjustTileType(side, tile)) == 1) {
        if ((side & 1) == 1) {
          setCornerNormal(side, dx, dy);
        } else {
          // Edge sides push straight away from the neighbour; side 2 is the tile above, so its
          // normal points down. Side 0 matches no case and leaves the normal as it was.
          switch (side) {
            case 2:
              normalX = 0;
              normalY = 1024;
              break;
            case 4:
              normalX = -1024;
              normalY = 0;
              break;
            case 6:
              normalX = 0;
              normalY = -1024;
              break;
            case 8:
              normalX = 1024;
              normalY = 0;
              break;
            default:
              break;
          }
        }
        return true;
      }
      // Other shapes up to 5 go to collideSlope and higher ones to collideRound, which writes the
      // normal only on a hit.
      if (shape <= 5) {
        if (collideSlope(shape, dx, dy)) {
          return true;
        }
      } else if (collideRound(shape, dx, dy)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Called for each neighbour that hits, so the normals add up and the tile and data of the latest
   * hit are kept.
   */
  private static void accumulateContact() {
    normalSumX += normalX;
    normalSumY += normalY;
    lastContactTile = contactTile;
    lastContactData = contactData;
    // Surface type is the high byte of the fourth attribute word. Type 2 stores its normal as a
    // push and, with ability bit 0x10, adds 170 to energy while it is under 17000.
    if (tileInfo[((contactTile & 0xff) << 2) + 3] >> 8 == 2) {
      surfaceForceX = normalX;
      surfaceForceY = normalY;
      if (energy < 17000 && (controlFlags & 0x10) != 0) {
        energy += 170;
      }
    }
  }

  private static boolean checkCollision(int posX, int posY) {
    // Adds 8 to the whole-pixel position, then splits it into a 16-pixel cell and a 0-15 offset
    // within that cell.
    int pixelX = (posX >> 10) + 8;
    int pixelY = (posY >> 10) + 8;
    int fracX = pixelX & 0xf;
    int fracY = pixelY & 0xf;
    int cellX = pixelX >> 4;
    int cellY = pixelY >> 4;
    // Refresh the cached 3x3 neighbourhood when the ball enters another cell
    if (cellX != cachedCellX || cellY != cachedCellY) {
      // Out-of-map neighbours are clamped to the nearest edge cell; at cell 0,0, slots 0, 1 and 3
      // all read cell 0,0.
      int slot = 0;
      int mapSize = mapWidth * mapHeight;
      int rowOffset = cellY * mapWidth;
      for (int rowStep = -mapWidth; rowStep <= mapWidth; rowStep += mapWidth) {
        for (int colStep = -1; colStep <= 1; colStep++) {
          int column = cellX + colStep;
          int row = rowOffset + rowStep;
          if (column < 0) {
            column = 0;
          } else if (column >= mapWidth) {
            column = mapWidth - 1;
          }
          if (row < 0) {
            row = 0;
          } else if (row >= mapSize) {
            row = mapSize - mapWidth;
          }
          neighborTiles[slot] = (short) (mapCells[column + row] & ~0xa000);
          slot++;
        }
      }
      cachedCellX = cellX;
      cachedCellY = cellY;
    }
    // Clears the sums and outputs so a miss leaves no contact data from an earlier call.
    int contacts = 0;
    normalSumX = 0;
    normalSumY = 0;
    lastContactTile = 0;
    lastContactData = 0;
    surfaceForceX = 0;
    surfaceForceY = 0;
    for (int index = 0; index < 9; index++) {
      contactSlots[index] = 0;
    }
    // Ball offsets relative to each neighbour's origin: xPlus for the left column and xMinus for
    // the right.
    int xMinus = fracX - 16;
    int yMinus = fracY - 16;
    int xPlus = fracX + 16;
    int yPlus = fracY + 16;
    // An edge neighbour is tested only when the ball is within 10 pixels of that edge: fracX < 10
    // for the left tile, and fracX >= 6 (15 - fracX < 10) for the right.
    if (neighborTiles[3] != 0 && fracX < 10 && collideTile(8, lookupNeighborTile(3), xPlus, fracY)) {
      contacts++;
      accumulateContact();
    }
    if (neighborTiles[5] != 0 && fracX >= 6 && collideTile(4, lookupNeighborTile(5), xMinus, fracY)) {
      contacts++;
      accumulateContact();
    }
    if (neighborTiles[1] != 0 && fracY < 10 && collideTile(2, lookupNeighborTile(1), fracX, yPlus)) {
      contacts++;
      accumulateContact();
    }
    if (neighborTiles[7] != 0 && fracY >= 6 && collideTile(6, lookupNeighborTile(7), fracX, yMinus)) {
      contacts++;
      accumulateContact();
    }
    // Corner neighbours need the squared distance to that corner under 100; the far edge counts as
    // 15, so fracX = fracY = 9 gives 36 + 36 = 72 for the bottom-right test, which then runs.
    int fracXSquared = fracX * fracX;
    int fracYSquared = fracY * fracY;
    int restX;
    int restXSquared = (restX = 15 - fracX) * restX;
    int restY;
    int restYSquared = (restY = 15 - fracY) * restY;
    if (neighborTiles[0] != 0 && fracXSquared + fracYSquared < 100 && collideTile(1, lookupNeighborTile(0), xPlus, yPlus)) {
      contacts++;
      accumulateContact();
    }
    if (neighborTiles[8] != 0 && restXSquared + restYSquared < 100 && collideTile(5, lookupNeighborTile(8), xMinus, yMinus)) {
      contacts++;
      accumulateContact();
    }
    if (neighborTiles[2] != 0 && restXSquared + fracYSquared < 100 && collideTile(3, lookupNeighborTile(2), xMinus, yPlus)) {
      contacts++;
      accumulateContact();
    }
    if (neighborTiles[6] != 0 && fracXSquared + restYSquared < 100 && collideTile(7, lookupNeighborTile(6), xPlus, yMinus)) {
      contacts++;
      accumulateContact();
    }
    // The ball's own cell is tested last, so on a hit its tile and data are the ones kept.
    if (neighborTiles[4] != 0 && collideTile(0, lookupNeighborTile(4), fracX, fracY)) {
      contacts++;
      accumulateContact();
    }
    // The summed normal is rescaled to about 1024; e.g. left and above neighbours give (1024,
    // 1024), brought near (724, 724) if approxMagnitude is close to the true length.
    if (contacts > 0) {
      int length;
      if ((length = approxMagnitude(normalSumX, normalSumY) + 17) > 1) {
        normalSumX = (normalSumX << 10) / length;
        normalSumY = (normalSumY << 10) / length;
      }
      normalX = normalSumX;
      normalY = normalSumY;
      contactTile = lastContactTile;
      contactData = lastContactData;
      return true;
    }
    return false;
  }

  /**
   * velX, velY are the incoming velocity; accelX, accelY are added after the rebound.
   */
  private static void bounce(int velX, int velY, int accelX, int accelY) {
    int surfaceType;
    if ((surfaceType = tileInfo[((contactTile & 0xff) << 2) + 3] >> 8) != 3) {
      // Spin gains the cross product of velocity and normal divided by 2550, then keeps 180/256 of
      // itself; type 3 surfaces leave spin unchanged.
      angularVelocity += (velY * normalX - velX * normalY) / 2550;
      angularVelocity = angularVelocity * 180 >> 8;
    }
    int restitution;
    int friction;
    // A higher restitution gives a weaker rebound: the normal speed keeps (64 - restitution)/64,
    // so type 1 keeps 59/64 and type 3 only 9/64.
    switch (surfaceType) {
      case 1:
        restitution = 5;
        friction = 20;
        break;
      case 2:
        restitution = 25;
        friction = 15;
        break;
      case 3:
        restitution = 55;
        friction = 2;
        break;
      default:
        restitution = 45;
        friction = 8;
        break;
    }
    int impact;
    int outVelX;
    int outVelY;
    // Shifting by 9 instead of 10 removes the normal part twice, which mirrors the velocity. E.g.
    // with normal (0, -1024), velY = 4096 and impactSpeed = -4096, slideY = -4096, and restitution
    // 45 makes reboundY = -4096 + 2880 = -1216.
    if ((impact = impactSpeed) < 0) {
      int slideX = velX - (normalX * impact >> 9);
      int slideY = velY - (normalY * impact >> 9);
      int reboundX = slideX + (normalX * impact * restitution >> 16);
      int reboundY = slideY + (normalY * impact * restitution >> 16);
      int sumX = reboundX + accelX;
      int sumY = reboundY + accelY;
      int depth;
      // If the outgoing speed along the normal is below 16 (16384 >> 10), it is raised to about 16
      // so the ball leaves the surface.
      if ((depth = sumX * normalX + sumY * normalY - 16384 >> 10) < 0) {
        sumX -= normalX * depth >> 10;
        sumY -= normalY * depth >> 10;
      }
      int divisor;
      // Slow results are damped harder: divisor is 256 minus half of approxMagnitude, floored at
      // 64. From about 384 upward the factor is (64 - friction)/64; near rest it falls toward (64
      // - friction)/256.
      if ((divisor = 256 - (approxMagnitude(sumX, sumY) >> 1)) < 64) {
        divisor = 64;
      }
      int retained = 64 - friction;
      outVelX = sumX * retained / divisor;
      outVelY = sumY * retained / divisor;
    } else {
      outVelX = velX + accelX;
      outVelY = velY + accelY;
    }
    // A type 2 surface adds 25/8 of its unit normal, 3200 per call. Each axis is then clamped to
    // 15360, which is 15 pixels in this fixed point.
    int resultX = outVelX + (surfaceForceX * 25 >> 3);
    int resultY = outVelY + (surfaceForceY * 25 >> 3);
    if (resultX < -15360) {
      resultX = -15360;
    } else if (resultX > 15360) {
      resultX = 15360;
    }
    if (resultY < -15360) {
      resultY = -15360;
    } else if (resultY > 15360) {
      resultY = 15360;
    }
    velocityX = resultX;
    velocityY = resultY;
  }

  // Moves in small steps and stops just before the first colliding position.
  private static void moveWithCollision(int x, int y, int dx, int dy) {
    // When the end position is clear, the path in between is not checked.
    if (!checkCollision(x + dx, y + dy)) {
      nextX = x + dx;
      nextY = y + dy;
      collided = false;
      return;
    }
    int currentX = x;
    int currentY = y;
    // steps is the larger count of whole-pixel boundaries crossed on either axis. If none is
    // crossed, steps is 0, the loop does not run, and the ball stays at x, y with collided false.
    int stepsX = (x >> 10) - (x + dx >> 10);
    int stepsY = (y >> 10) - (y + dy >> 10);
    int absX = abs(stepsX);
    int absY = abs(stepsY);
    int steps = absX > absY ? absX : absY;
    for (int step = 1; step <= steps; step++) {
      currentX = x + dx * step / steps;
      currentY = y + dy * step / steps;
      if (checkCollision(currentX, currentY)) {
        // Only a contact the move pushes into stops it; touches along or away from the normal are
        // passed through.
        impactSpeed = normalX * dx + normalY * dy >> 10;
        if (impactSpeed < 0) {
          // Steps back to the previous probe; a hit on the first probe leaves the ball at x, y.
          step--;
          nextX = x + dx * step / steps;
          nextY = y + dy * step / steps;
          collided = true;
          return;
        }
      }
    }
    nextX = currentX;
    nextY = currentY;
    collided = false;
  }

  private static boolean isSolidAt(int x, int y) {
    // Uses the same +8 offset and 16-pixel cells as checkCollision, but only asks whether layer 0
    // holds a non-zero value, without any shape test.
    int layer = lookupTileAt(0, ((x >> 10) + 8) / 16, ((y >> 10) + 8) / 16);
    boolean solid = false;
    if (layer != 0) {
      solid = true;
    }
    return solid;
  }

  /**
   * Integer hash: the same seed always gives the same value, products wrap on overflow, and the
   * mask keeps the result in 0 to 2^31-1.
   */
  private static int noise(int seed) {
    int mixed;
    return (mixed = seed << 13 ^ seed) * (mixed * mixed * 15731 + 789221) + 1376312589 & 0x7fffffff;
  }

  // Draws a vertical gradient in bands; fillMode bit 1 fills above, bit 2 fills below.
  private static void fillGradient(int x, int y, int width, int height, int topColor, int bottomColor, int bands, int fillMode) {
    // Nothing is drawn when the strip lies wholly left or right of the 128-pixel width or has no
    // size.
    if (x < 128 && x + width >= 0 && width > 0 && height > 0) {
      // A gradient wholly below the screen leaves only the fill above it, so bit 1 paints the
      // whole screen in topColor; one wholly above leaves only the fill below it.
      if (y >= 116) {
        if ((fillMode & 1) != 0) {
          graphics.setColor(topColor);
          graphics.fillRect(x, 0, width, 116);
        }
        return;
      }
      if (y + height < 0) {
        if ((fillMode & 2) != 0) {
          graphics.setColor(bottomColor);
          graphics.fillRect(x, 0, width, 116);
        }
        return;
      }
      int bandStep;
      // Band positions and colour channels run in 8.8 fixed point; e.g. height 100 in 12 bands
      // gives bandStep 2133 (about 8.33 px) and bandHeight 9, one pixel taller so that rounding
      // leaves no gaps.
      int bandHeight = ((bandStep = (height << 8) / bands) >> 8) + 1;
      int red = topColor >> 16 & 0xff;
      int green = topColor >> 8 & 0xff;
      int blue = topColor & 0xff;
      int redStep = ((bottomColor >> 16 & 0xff) - red << 8) / bands;
      int greenStep = ((bottomColor >> 8 & 0xff) - green << 8) / bands;
      int blueStep = ((bottomColor & 0xff) - blue << 8) / bands;
      int redAcc = red << 8;
      int greenAcc = green << 8;
      int blueAcc = blue << 8;
      int bandY = y << 8;
      // Bands wholly above the screen are skipped by moving colour and position forward together.
      if (y < 0) {
        int skipped = (-y << 8) / bandHeight >> 8;
        bandY += bandStep * skipped;
        redAcc += redStep * skipped;
        greenAcc += greenStep * skipped;
        blueAcc += blueStep * skipped;
      } else if ((fillMode & 1) != 0) {
        graphics.setColor(topColor);
        graphics.fillRect(x, 0, width, y);
      }
      int drawHeight = bandHeight;
      for (; bandY < (y + height << 8) + 1 && bandY >> 8 < 116; bandY += bandStep) {
        graphics.setColor(redAcc << 8 & 0xff0000 | greenAcc & 0xff00 | blueAcc >> 8 & 0xff);
        // The last band is cut at y + height so it does not spill past the gradient.
        if ((bandY >> 8) + bandHeight > y + height) {
          drawHeight = y + height - (bandY >> 8);
        }
        graphics.fillRect(x, bandY >> 8, width, drawHeight);
        redAcc += redStep;
        greenAcc += greenStep;
        blueAcc += blueStep;
      }
      // belowY is derived from the final bandY, stepped back by one band height, as where the last
      // band ended; the rest down to row 116 gets bottomColor.
      if ((fillMode & 2) != 0 && (bandY >> 8) - bandHeight < 116) {
        graphics.setColor(bottomColor);
        int belowY = (bandY >> 8) - bandHeight + drawHeight;
        graphics.fillRect(x, belowY, width, 116 - belowY);
      }
      return;
    }
  }

  private static int toScreenX(int worldX, int scale) {
    // scale/128 sets parallax: 128 follows the camera 1:1. E.g. a point 100 px right of the camera
    // at scale 64 lands at 64 + 50 = 114.
    return 64 + (((worldX >> 10) - (cameraX >> 10)) * scale >> 7);
  }

  private static int toScreenY(int worldY, int scale) {
    return 58 + (((worldY >> 10) - (cameraY >> 10)) * scale >> 7);
  }

  private static int scaleToScreen(int value, int scale) {
    return value * scale >> 7;
  }

  private static int scaleFromScreen(int value, int scale) {
    // Inverts scaleToScreen apart from rounding; scale must be non-zero.
    return (value << 7) / scale;
  }

  private static int leftWorldEdge(int scale) {
    // World x, in fixed point, that this scale shows at the left screen edge: 65536 is 64 pixels,
    // half the width, enlarged by 128/scale around a point 128 units right of cameraX.
    int center = cameraX + 128;
    return (-65536 + cameraX - center << 7) / scale + center;
  }

  private static int rightWorldEdge(int scale) {
    int center = cameraX + 128;
    return (65536 + cameraX - center << 7) / scale + center;
  }

  // Repeats a sprite across the screen width at the given world height.
  private static void drawSpriteRow(int worldY, int scale, int offset, int sprite, int anchor) {
    int spacing = scaleFromScreen(getFrameWidth(sprite), scale) << 10;
    int edge;
    // Start aligns to a multiple of the world spacing, one sprite left of the edge, so the row
    // scrolls with its layer. Either sign of edge % spacing leaves it at or left of the edge.
    // getFrameWidth must be positive or the loop never ends.
    int startScreenX = toScreenX((edge = leftWorldEdge(scale) + offset) - edge % spacing - spacing - offset, scale);
    int screenY = toScreenY(worldY, scale);
    // Steps by the frame's on-screen width, which matches spacing at this scale, until past column
    // 127.
    for (int screenX = startScreenX; screenX < 128; screenX += getFrameWidth(sprite)) {
      drawFrame(sprite, screenX, screenY, anchor, 0);
    }
  }

  private static void drawSpriteAt(int worldX, int worldY, int scale, int sprite, int anchor) {
    drawFrame(sprite, toScreenX(worldX, scale), toScreenY(worldY, scale), anchor, 0);
  }

  private static void drawDayBackdrop() {
    int bottom;
    // bottom is mapHeight*11 - 11 pixels in fixed point, and top works out to 0; the int colours
    // are 0xRRGGBB values for Graphics.setColor.
    int top = (bottom = mapHeight * 11 - 11 << 10) - bottom;
    int skyTop = 14415355;
    int skyBottom = 6152703;
    int groundTop = 2536177;
    int groundBottom = 364750;
    int skyY = toScreenY(top, 50);
    int skyHeight = scaleToScreen(bottom, 50) >> 10;
    int groundY = toScreenY(bottom, 50);
    // The ground band runs from bottom at scale 50 to bottom at scale 100, so its screen height
    // changes as the camera moves vertically.
    int groundEnd = toScreenY(bottom, 100);
    fillGradient(0, skyY, 128, skyHeight + 1, skyTop, skyBottom, 12, 1);
    fillGradient(0, groundY, 128, groundEnd - groundY, groundTop, groundBottom, 12, 2);
  }

  private static void drawWaterBackdrop() {
    int bottom;
    // Three sky bands at scale 14 run from -bottom through bottom/2 to bottom, then a floor runs
    // to bottom at scale 94; only the first band fills above and only the last fills below.
    int topY = toScreenY(-(bottom = mapHeight * 11 - 11 << 10), 14);
    int middleY = toScreenY(bottom >> 1, 14);
    int bottomY = toScreenY(bottom, 14);
    int floorY = toScreenY(bottom, 94);
    fillGradient(0, topY, 128, middleY - topY, 2064, 9278, 12, 1);
    fillGradient(0, middleY, 128, bottomY - middleY, 9278, 10310, 12, 0);
    fillGradient(0, bottomY, 128, floorY - bottomY, 10310, 9540, 12, 2);
  }

  private static void drawNightBackdrop() {
    int bottom = mapHeight * 11 - 11 << 10;
    int skyTop = 1249589;
    int skyBottom = 2499177;
    int groundTop = 1578058;
    int groundBottom = 8016489;
    // With horizon equal to bottom, the sky ends exactly where the ground gradient begins.
    int horizon = bottom;
    int skyY = toScreenY(-bottom, 24);
    int horizonY = toScreenY(horizon, 24);
    int groundY = toScreenY(bottom, 24);
    int groundEnd = toScreenY(bottom, 104);
    fillGradient(0, skyY, 128, horizonY - skyY, skyTop, skyBottom, 12, 1);
    fillGradient(0, groundY, 128, groundEnd - groundY, groundTop, groundBottom, 12, 2);
  }

  private static void drawBackdrop() {
    // Any backdropType other than 1-3 draws nothing, so the screen keeps its earlier pixels.
    switch (backdropType) {
      case 1:
        drawNightBackdrop();
        break;
      case 2:
        drawWaterBackdrop();
        return;
      case 3:
        drawDayBackdrop();
        return;
      default:
        break;
    }
  }

  private static void handleGameKey(int key) {
    softKeysEnabled = true;
    // The index reaches at most 8, because step 9 resets secretStep to 0.
    int[] secretKeys = {67, 67, 60, 67, 60, 60, 60, 60, 60};
    // Entering the key sequence step by step changes the current level's record
    if (gameState == 11) {
      if (secretStep >= 0 && keyMatches(key, secretKeys[secretStep])) {
        secretStep++;
        if (secretStep == 7) {
          // Record layout: an offset of 2, then 30 bytes per world and 5 per stage, one per level.
          saveData[2 + currentWorld * 6 * 5 + stageIndex * 5 + levelIndex] = 1;
          setCameraTarget(cameraTargetX, cameraTargetY, false);
        } else if (secretStep == 8) {
          saveData[2 + currentWorld * 6 * 5 + stageIndex * 5 + levelIndex] = 2;
          setCameraTarget(cameraTargetX, cameraTargetY, false);
        } else if (secretStep == 9) {
          updateBest(currentWorld, stageIndex, levelIndex, getBest(currentWorld, stageIndex, levelIndex) + 1);
          changeGameState(20);
          secretStep = 0;
        }
      } else {
        secretStep = 0;
      }
    }
    if (showingMap) {
      if (keyMatches(key, 196637)) {
        // Centres on the player at the map's 11/16 scale, rounded down to a whole pixel by
        // >>10<<10.
        setCameraTarget(playerState[0] * 11 / 16 >> 10 << 10, playerState[1] * 11 / 16 >> 10 << 10, false);
        showingMap = false;
        return;
      }
      if (softKeysEnabled && keyMatches(key, 131080)) {
        stopPlay();
        openMenu();
      }
      return;
    }
    if (resultsVisible) {
      handleResultsKey(key);
      return;
    }
    if (dialogVisible) {
      handleDialogKey(key);
      return;
    }
    switch (gameState) {
      case 5:
      case 20:
      case 21:
      case 22:
        handleDialogKey(key);
        return;
      case 10:
        if ((controlFlags & 1) != 0 && keyMatches(key, 131099)) {
          changeGameState(12);
        }
        if (keyMatches(key, 3)) {
          if ((controlFlags & 8) != 0) {
            changeGameState(11);
          }
          return;
        }
        // Aiming reads held keys through isKeyDown rather than the event key, turning 256 (one
        // degree) per call and wrapping past a full turn.
        if ((controlFlags & 2) != 0) {
          if (isKeyDown(131093)) {
            aimAngle -= 256;
            wrapAimAngle();
          }
          if (isKeyDown(131091)) {
            aimAngle += 256;
            wrapAimAngle();
          }
          launcherAngle = aimAngle;
          keyDownTime = gameClock;
        }
        break;
      case 11:
        if (!keyMatches(key, 3) && !keyMatches(key, 131099)) {
          break;
        }
        changeGameState(10);
        return;
      case 12:
        // The first direction key picks one of eight 45-degree headings; after that, the four axis
        // keys only tilt an axis heading by 45 degrees, e.g. 69120 with key 131097 becomes 80640.
        if ((controlFlags & 0x10) != 0) {
          if (!directionChosen) {
            if (keyMatches(key, 131097)) {
              aimAngle = 0;
              directionChosen = true;
            } else if (keyMatches(key, 131093)) {
              aimAngle = 23040;
              directionChosen = true;
            } else if (keyMatches(key, 131095)) {
              aimAngle = 46080;
              directionChosen = true;
            } else if (keyMatches(key, 131091)) {
              aimAngle = 69120;
              directionChosen = true;
            } else if (keyMatches(key, 82)) {
              aimAngle = 11520;
              directionChosen = true;
            } else if (keyMatches(key, 76)) {
              aimAngle = 34560;
              directionChosen = true;
            } else if (keyMatches(key, 74)) {
              aimAngle = 57600;
              directionChosen = true;
            } else if (keyMatches(key, 80)) {
              aimAngle = 80640;
              directionChosen = true;
            }
          } else if (keyMatches(key, 131097)) {
            if (aimAngle == 69120) {
              aimAngle = 80640;
            } else if (aimAngle == 23040) {
              aimAngle = 11520;
            }
          } else if (keyMatches(key, 131093)) {
            if (aimAngle == 46080) {
              aimAngle = 34560;
            } else if (aimAngle == 0) {
              aimAngle = 11520;
            }
          } else if (keyMatches(key, 131095)) {
            if (aimAngle == 69120) {
              aimAngle = 57600;
            } else if (aimAngle == 23040) {
              aimAngle = 34560;
            }
          } else if (keyMatches(key, 131091)) {
            if (aimAngle == 46080) {
              aimAngle = 57600;
            } else if (aimAngle == 0) {
              aimAngle = 80640;
            }
          }
        }
        if (keyMatches(key, 3)) {
          changeGameState(26);
          return;
        }
        break;
      case 27:
        // A key counts only if its bit in allowedDirections is set. gameState is then set to 12
        // directly, without changeGameState, and the same key is replayed so it becomes the first
        // direction choice there.
        if (keyMatches(key, 131091) && (allowedDirections & 8) != 0 || keyMatches(key, 131093) && (allowedDirections & 0x10) != 0
            || keyMatches(key, 131095) && (allowedDirections & 2) != 0 || keyMatches(key, 131097) && (allowedDirections & 0x40) != 0
            || keyMatches(key, 74) && (allowedDirections & 1) != 0 || keyMatches(key, 76) && (allowedDirections & 4) != 0
            || keyMatches(key, 80) && (allowedDirections & 0x20) != 0 || keyMatches(key, 82) && (allowedDirections & 0x80) != 0) {
          gameState = 12;
          handleGameKey(key);
        }
        break;
      // State 29 ignores every key, including the menu key below.
      case 29:
        return;
      default:
        if (keyMatches(key, 131099)) {
          changeGameState(10);
        }
        break;
    }
    // Menu key shared by every state that breaks out of the switch rather than returning.
    if (softKeysEnabled && keyMatches(key, 131080)) {
      stopPlay();
      openMenu();
    }
  }

  // Keeps the aim angle within one full turn (360 * 256).
  private static void wrapAimAngle() {
    // The loops handle any overshoot; the ±256 steps from aiming need at most one pass.
    while (aimAngle < 0) {
      aimAngle += 92160;
    }
    while (aimAngle >= 92160) {
      aimAngle -= 92160;
    }
  }
}
