/*
 * Moves the player's ball through a tile map in fixed point: positions and velocities are in
 * 1/1024 pixel and cells are 16 pixels square. updatePlayer copies playerState[0..3] into
 * positionX/positionY/velocityX/velocityY, runs stepPhysics and copies them back. stepPhysics
 * moves the ball through moveWithCollision, which probes with checkCollision; that tests the
 * cached 3x3 neighbour cells through collidesWith, resolveShape, hitsSlope, hitsRound and
 * setCornerNormal. Results pass through shared static fields (normalX/normalY, contactTile,
 * contactObject, impactSpeed, resultX/resultY, collided), so each must be read straight after the
 * call that sets it. fillGradient separately draws banded vertical colour gradients.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static short[][] palettes;
    public static int tableIndex;
    public static int tableCount;
    /**
     * ASCII bytes of three PNG chunk type names, for comparing against a chunk header.
     */
    public static final byte[] chunkTypeTRNS = "tRNS".getBytes();
    public static final byte[] chunkTypeIEND = "IEND".getBytes();
    public static final byte[] chunkTypeIDAT = "IDAT".getBytes();
    public static int screenMode;
    public static int scrollOffset = 0;
    public static int clipWidth = 176;
    public static int menuIndex;
    public static boolean soundOn;
    public static int selection;
    public static int[] frameTimes = new int[4];
    public static int[] offsetTable;
    public static boolean paused;
    public static boolean running;
    public static DataInputStream resourceStream;
    public static String[] texts = new String[275];
    public static boolean[] keyStates = new boolean[110];
    public static boolean[] keyPressedFlags = new boolean[20];
    public static Graphics graphics;
    public static DataInputStream dataInput;
    public static boolean repaintNeeded;
    public static boolean loading;
    public static int hudState;
    public static int nextState;
    public static int activeScreen;
    public static int offsetX;
    public static int offsetY;
    public static int[] sinTable;
    public static int[] cosTable;
    public static int mapCols;
    public static int mapRows;
    /**
     * Four entries per tile; entry 3 packs the collision shape in its low byte and the surface
     * kind in its high byte. Surface 2 adds push and charge on contact, and surface 3 gives
     * particles and no spin.
     */
    public static short[] tileAttributes;
    /**
     * Bit 0x8000 marks fluid and bit 0x4000 marks an object cell whose low 13 bits index
     * objectData; otherwise the low 8 bits index tileAttributes. Bits 0x1f00 of a plain tile index
     * objectTouchTimes.
     */
    public static short[] mapCells;
    public static int[] objectTouchTimes;
    /**
     * Indices 0-3 hold position X/Y and velocity X/Y, index 10 collects impact points, and index
     * 13 holds flags: 1 set once moving, 4 for falling through the map, 8 once fallen out.
     */
    public static int[] playerState;
    /**
     * Degrees shifted left by 8; fluid drag reads rotation >> 8.
     */
    public static int rotation;
    public static int spin;
    // object records, 10 ints each
    public static int[] objectData;
    public static int restAction;
    public static int restCountdown;
    public static boolean collided;
    public static boolean atRest;
    public static int resultX;
    public static int resultY;
    public static int normalX;
    public static int normalY;
    public static int bounceVelX;
    public static int bounceVelY;
    public static int contactTile;
    public static int contactObject;
    public static int impactSpeed;
    public static int gravity;
    public static int lastMoveTick;
    public static int triggerMode;
    public static int normalSumX;
    public static int normalSumY;
    public static int lastContactTile;
    public static int lastContactObject;
    /**
     * Nine slots parallel to neighbourTiles. checkCollision clears them and the shape lookups fill
     * them with object cells that take part in collision, whether or not they were actually hit.
     */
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
    // 3x3 tiles around the player, row by row from the row above
    public static short[] neighbourTiles;
    public static int tickCount;
    public static boolean launchRequested;
    public static int fallStartTime;
    public static int abilityFlags;
    public static int launchTimer;
    public static int currentTime;

    /**
     * Angles are degrees shifted left by 8, so aimAngle 23040 reads table entry 90. Each component
     * is the table entry times launchSpeed, shifted right by 16. Setting the cached cell to -1
     * forces the next checkCollision to reload neighbourTiles.
     */
    private static void launchPlayer() {
        playerState[2] = sinTable[(aimAngle >> 8) % 360] * launchSpeed >> 16;
        playerState[3] = cosTable[(aimAngle >> 8) % 360] * launchSpeed >> 16;
        atRest = false;
        gravity = 160;
        chargePower = 0;
        resetEffects();
        cachedCellX = -1;
        cachedCellY = -1;
        launchCount = 0;
        launchTimer = 0;
        launchRequested = false;
        inFluid = false;
    }

    /**
     * Reads the three cells below from the neighbour cache, so it reflects the last checkCollision
     * position.
     */
    private static boolean standsOnObjectType2() {
        short tileBelowLeft;
        int typeBelowLeft;
        if (((tileBelowLeft = neighbourTiles[6]) & 0x4000) != 0) {
            typeBelowLeft = objectData[(tileBelowLeft & 0x1fff) * 10 + 2];
        } else {
            typeBelowLeft = 0;
        }
        short tileBelow;
        int typeBelow;
        if (((tileBelow = neighbourTiles[7]) & 0x4000) != 0) {
            typeBelow = objectData[(tileBelow & 0x1fff) * 10 + 2];
        } else {
            typeBelow = 0;
        }
        short tileBelowRight;
        int typeBelowRight;
        if (((tileBelowRight = neighbourTiles[8]) & 0x4000) != 0) {
            typeBelowRight = objectData[(tileBelowRight & 0x1fff) * 10 + 2];
        } else {
            typeBelowRight = 0;
        }
        boolean result = false;
        // When the cell straight below is not an object, the pixel within the 16-pixel cell picks
        // a side: 0-7 uses below-right and 8-15 below-left. At x pixel 40, 40 & 15 = 8 selects
        // below-left.
        if ((typeBelow == 0 ? (playerState[0] >> 10 & 0xf) < 8 ? typeBelowRight : typeBelowLeft : typeBelow) == 2) {
            result = true;
        }
        return result;
    }

    private static void updatePlayer() {
        // While flag 4 is set the ball skips collision and only falls, once more than 500 has
        // passed since fallStartTime.
        if ((playerState[13] & 4) != 0) {
            if (currentTime - fallStartTime > 500) {
                playerState[1] += playerState[3];
                playerState[3] += 400;
                // Three rows past the map bottom; with mapRows 20 that is 23 * 16 = 368 pixels, or
                // 376832 in fixed point.
                if (playerState[1] > (mapRows + 3) * 16 << 10) {
                    playerState[13] |= 8;
                    onGameEvent(21);
                    atRest = true;
                } else {
                    atRest = false;
                }
            }
        } else {
            positionX = playerState[0];
            positionY = playerState[1];
            velocityX = playerState[2];
            velocityY = playerState[3];
            stepPhysics();
            playerState[0] = positionX;
            playerState[1] = positionY;
            playerState[2] = velocityX;
            playerState[3] = velocityY;
            // Sets flag bit 1 when not at rest; it is never cleared here.
            playerState[13] |= 1 - (atRest ? 1 : 0);
        }
        // Runs on every tick the condition holds, not only the first tick of rest.
        if (atRest && (chargePower == 0 || standsOnObjectType2() || (abilityFlags & 0x10) == 0) && restAction != -1) {
            runAction(restAction, -1);
        }
        tickCount++;
        // On reaching zero while the ball stands on an object of type 2, the countdown goes back
        // to 1 so it is checked again next tick; event 28 fires only once the ball leaves such an
        // object.
        if (restCountdown > 0) {
            restCountdown--;
            if (restCountdown == 0) {
                if (!standsOnObjectType2()) {
                    onGameEvent(28);
                    return;
                }
                restCountdown++;
            }
        }
    }

    private static void stepPhysics() {
        // Shift binds after the arithmetic, so this is (mapRows * 16 - 1) << 10: the last pixel
        // row of the map.
        if (positionY > mapRows * 16 - 1 << 10) {
            onFallOut();
            return;
        }
        // Adding 8 pixels before dividing by 16 takes the cell under the ball's centre; x pixel
        // 100 gives (100 + 8) >> 4 = 6.
        int cellX = (positionX >> 10) + 8 >> 4;
        int cellY = (positionY >> 10) + 8 >> 4;
        int accelX = 0;
        int accelY = gravity;
        if (launchRequested && chargePower != 0) {
            onLaunch();
            velocityX = 0;
            velocityY = 0;
            // A charged launch replaces the velocity with an acceleration scaled by chargePower /
            // 17000, so 8500 gives half the full 12000-scaled push.
            accelX = 0 + (sinTable[(aimAngle >> 8) % 360] * 12000 >> 16) * chargePower / 17000;
            accelY += (cosTable[(aimAngle >> 8) % 360] * 12000 >> 16) * chargePower / 17000;
            chargePower = 0;
            launchCount++;
        }
        // Cleared every tick, so a request without charge is dropped.
        launchRequested = false;
        inFluid = false;
        // fluid tiles (flag 0x8000) push the player up
        int buoyancy = 0;
        // One gravity of lift comes from a fluid cell below the centre, plus one for each fluid
        // cell from the ball's row upward, up to five rows above and stopping at the first dry
        // cell.
        if ((mapCells[clampTileIndex(cellX, cellY + 1)] & 0x8000) != 0) {
            buoyancy = 0 + gravity;
            inFluid = true;
        }
        int topRow;
        if ((topRow = cellY - 5) < 0) {
            topRow = 0;
        }
        for (int row = cellY; row >= topRow && (mapCells[clampTileIndex(cellX, row)] & 0x8000) != 0; row--) {
            buoyancy += gravity;
            inFluid = true;
        }
        // buoyancy * 256 >> 8 keeps the value for non-negative buoyancy, so two fluid cells turn
        // gravity 160 into a net -160.
        int totalAccelY = accelY - (buoyancy * 256 >> 8);
        int startX = positionX;
        int startY = positionY;
        // Moves by the velocity from before this tick's acceleration; the acceleration goes in
        // through computeBounce or the free-flight branch.
        moveWithCollision(positionX, positionY, velocityX, velocityY);
        positionX = resultX;
        positionY = resultY;
        // A closing speed above 2 pixels per tick triggers the contact object in mode 0;
        // contactObject is 0 for a plain tile.
        if (collided && impactSpeed < -2048) {
            triggerMode = 0;
            touchObject(contactObject);
        }
        if (collided) {
            // bounceVelX/bounceVelY still hold the previous bounce here, since computeBounce runs
            // further down. The particle starts 8 pixels (8192) lower.
            if (tileAttributes[((contactTile & 0xff) << 2) + 3] >> 8 == 3 && impactSpeed < -128) {
                spawnParticle(positionX, positionY + 8192, -bounceVelX >> 2, (bounceVelY >> 2) - (randomInt() & 0x3ff));
            } else if (impactSpeed < -2048) {
                spawnImpact(positionX, positionY);
            }
            // Closing speed below -8000 scores 100, and -8000 to -5001 scores 25; -5000 to -1025
            // scores nothing.
            if (impactSpeed < -1024) {
                if (impactSpeed < -8000) {
                    playerState[10] += 100;
                    showScore(100, positionX, positionY);
                } else if (impactSpeed < -5000) {
                    playerState[10] += 25;
                    showScore(25, positionX, positionY);
                }
            }
            if (chargePower < 17000 && impactSpeed < -2048 && (abilityFlags & 0x10) != 0) {
                int spare = 0;
                // Closes the gap to 17000 by impactSpeed / 17000 of it: from 0 an impact of -3400
                // adds 3400, from 8500 it adds 1700.
                chargePower -= impactSpeed * (17000 - chargePower) / 17000;
                if (chargePower > 17000) {
                    chargePower = 17000;
                }
            }
            // Passes the pre-move velocity, so the bounce reflects what hit the surface.
            computeBounce(velocityX, velocityY, accelX, totalAccelY);
            velocityX = bounceVelX;
            velocityY = bounceVelY;
            int touchIndex;
            // Only plain tiles with nonzero bits 0x1f00 record a touch time, in slots 1 to 31.
            if (contactObject == 0 && (touchIndex = (contactTile & 0x1f00) >> 8) > 0) {
                objectTouchTimes[touchIndex] = currentTime;
            }
        } else {
            velocityX += accelX;
            velocityY += totalAccelY;
        }
        // Drag keeps 248/256 of X and 242/256 of Y per tick. Tilt maps rotation into -179..180, so
        // 350 degrees gives -10 and spin grows by 40 toward upright.
        if (inFluid) {
            velocityX = velocityX * 248 >> 8;
            velocityY = velocityY * 242 >> 8;
            int tilt;
            if ((tilt = rotation >> 8) > 180) {
                tilt = -(360 - tilt);
            }
            spin -= tilt << 2;
            fluidEffect(0, gravity, 250);
        }
        // The loop uses touchedObjects from the latest checkCollision, the last probe in
        // moveWithCollision, and calls each object whose field 4 is nonzero in mode 1.
        triggerMode = 1;
        impactSpeed = 0;
        for (int slot = 0; slot < 9; slot++) {
            short object;
            if ((object = touchedObjects[slot]) != 0 && objectData[(object & 0x1fff) * 10 + 4] != 0) {
                touchObject(object);
            }
        }
        // After a bounce the new velocity is tried at once; the move is kept unless it also stops
        // at a contact, and the probe refreshes the contact fields and touchedObjects.
        if (collided) {
            moveWithCollision(positionX, positionY, velocityX, velocityY);
            if (!collided) {
                positionX = resultX;
                positionY = resultY;
            }
        }
        int moved;
        // Moving more than one pixel this tick restarts the 40-tick rest timer.
        if ((moved = approxMagnitude(positionX - startX, positionY - startY)) > 1024) {
            lastMoveTick = tickCount;
            atRest = false;
            return;
        }
        // Rest needs a non-fluid cached cell, 40 ticks without a one-pixel move and speed under
        // 1024.
        if ((mapCells[clampTileIndex(cachedCellX, cachedCellY)] & 0x8000) == 0 && tickCount - lastMoveTick > 40) {
            if (approxMagnitude(velocityX, velocityY) < 1024) {
                atRest = true;
            } else {
                atRest = false;
            }
            return;
        }
        atRest = false;
    }

    /**
     * Sets contactTile and contactObject only for a non-empty cell; an empty cell returns 0 and
     * leaves both unchanged.
     */
    private static int tileShapeAt(int slot, int cellX, int cellY) {
        int tile;
        if ((tile = mapCells[clampTileIndex(cellX, cellY)] & ~0xa000) == 0) {
            return 0;
        }
        contactObject = 0;
        if ((tile & 0x4000) != 0) {
            int object = tile & 0x1fff;
            // An object with field 3 or 4 at zero does not collide and is not recorded.
            if (objectData[object * 10 + 4] == 0 || objectData[object * 10 + 3] == 0) {
                return 0;
            }
            touchedObjects[slot] = (short) tile;
            contactObject = tile;
            tile = objectData[object * 10 + 5];
        }
        contactTile = tile;
        return tileAttributes[((tile & 0xff) << 2) + 3] & 0xff;
    }

    /**
     * Same lookup as tileShapeAt, but from the neighbour cache, so no map index is computed.
     */
    private static int neighbourShape(int slot) {
        int tile = neighbourTiles[slot];
        contactObject = 0;
        if ((tile & 0x4000) != 0) {
            int object = tile & 0x1fff;
            if (objectData[object * 10 + 4] == 0 || objectData[object * 10 + 3] == 0) {
                return 0;
            }
            touchedObjects[slot] = (short) tile;
            contactObject = tile;
            tile = objectData[object * 10 + 5];
        }
        contactTile = tile;
        return tileAttributes[((tile & 0xff) << 2) + 3] & 0xff;
    }

    // returns 1 when the tile counts as a full block seen from the given direction
    private static int resolveShape(int direction, int shape) {
        // Directions run clockwise from 1 at top-left: 2 above, 3 top-right, 4 right, 5
        // bottom-right, 6 below, 7 bottom-left, 8 left, 0 the own cell. Shape 1 is a full block
        // from every neighbour; any other value returned means a detailed test.
        int adjusted = shape;
        switch (shape) {
            // Shape 10 is always tested in detail.
            case 10:
                return adjusted;
            case 11:
                // Shape 11 is full from directions 1, 7 and 8; shape 12 is full from 3, 4 and 5.
                if (direction < 7 && direction != 1) {
                    return adjusted;
                }
                return 1;
            case 12:
                if (direction >= 3 && direction <= 5) {
                    return 1;
                }
                return adjusted;
            default:
                // Rounds 6-9 share the open sides of slopes 2-5. A slope counts as full unless its
                // open side faces the player: shape 2 from direction 3 stays 2 and gets the slope
                // test, while from direction 1 it is a full block.
                if (adjusted >= 6) {
                    adjusted -= 4;
                }
                switch (direction) {
                    case 1:
                        if (adjusted != 5) {
                            return 1;
                        }
                        break;
                    case 2:
                        if (adjusted != 5 && adjusted != 2) {
                            return 1;
                        }
                        break;
                    case 3:
                        if (adjusted != 2) {
                            return 1;
                        }
                        break;
                    case 4:
                        if (adjusted != 2 && adjusted != 3) {
                            return 1;
                        }
                        break;
                    case 5:
                        if (adjusted != 3) {
                            return 1;
                        }
                        break;
                    case 6:
                        if (adjusted != 3 && adjusted != 4) {
                            return 1;
                        }
                        break;
                    case 7:
                        if (adjusted != 4) {
                            return 1;
                        }
                        break;
                    case 8:
                        if (adjusted != 4 && adjusted != 5) {
                            return 1;
                        }
                        break;
                    default:
                        break;
                }
                return shape;
        }
    }

    /**
     * x and y are the ball centre in pixels relative to the tile's top-left. Mirroring reduces
     * every slope to the segment from (0,0) to (15,15). 450 is 15² + 15², so projection is the
     * position along it in 1/1024, clamped to the ends. A hit is a distance under 12 pixels (144),
     * and 724 is 1024 divided by the square root of 2. At x = y = 8, projection 546 gives distance
     * (1,1).
     */
    private static boolean hitsSlope(int shape, int x, int y) {
        int slopeNormalX = 724;
        int slopeNormalY = -724;
        if (shape == 2 || shape == 3) {
            x = 16 - x;
            slopeNormalX = -724;
        }
        if (shape == 2 || shape == 5) {
            y = 16 - y;
            slopeNormalY = 724;
        }
        int projection;
        int distX;
        int distY;
        if ((projection = (x * 15 + y * 15 << 10) / 450) < 0) {
            distX = x;
            distY = y;
        } else if (projection > 1024) {
            distX = x - 15;
            distY = y - 15;
        } else {
            distX = x - (15 * projection >> 10);
            distY = y - (15 * projection >> 10);
        }
        if (distX * distX + distY * distY < 144) {
            normalX = slopeNormalX;
            normalY = slopeNormalY;
            return true;
        }
        return false;
    }

    /**
     * Rounds 6, 7, 8 and 9 centre a radius-16 disc at corners (16,0), (16,16), (0,16) and (0,0).
     * Shape 10 is a radius-8 disc at the centre; 11 and 12 halve x, making a 16-by-8 oval at the
     * right or left edge.
     */
    private static boolean hitsRound(int shape, int x, int y) {
        int radius = 16;
        if (shape == 6 || shape == 7) {
            x -= 16;
        }
        if (shape == 7 || shape == 8) {
            y -= 16;
        }
        if (shape == 10) {
            x -= 8;
            y -= 8;
            radius = 8;
        } else if (shape == 11) {
            x -= 16;
            x /= 2;
            y -= 8;
            radius = 8;
        } else if (shape == 12) {
            x /= 2;
            y -= 8;
            radius = 8;
        }
        // Adds 10 pixels for the ball's radius.
        radius += 10;
        if (x * x + y * y < radius * radius) {
            int dirX = x << 10;
            int dirY = y << 10;
            int length;
            // The normal points from the disc centre to the ball, scaled to about 1024; x = 20, y
            // = 0 gives roughly (1023, 0).
            if ((length = approxMagnitude(dirX, dirY) + 17) > 1) {
                dirX = (dirX << 10) / length;
                dirY = (dirY << 10) / length;
            }
            normalX = dirX;
            normalY = dirY;
            return true;
        }
        return false;
    }

    /**
     * Coordinates become relative to the tile centre and are mirrored so every corner acts like
     * top-left. The normal then points along whichever axis the ball is further out on, or at 45
     * degrees when equal. For direction 1 at x = 20, y = 22 this gives (0, 1024), pushing down.
     */
    private static void setCornerNormal(int direction, int x, int y) {
        x -= 8;
        y -= 8;
        int cornerX = 1024;
        int cornerY = 1024;
        if (direction == 3 || direction == 5) {
            x = -x;
            cornerX = -1024;
        }
        if (direction == 5 || direction == 7) {
            y = -y;
            cornerY = -1024;
        }
        if (x == y) {
            cornerX = cornerX * 724 >> 10;
            cornerY = cornerY * 724 >> 10;
        }
        if (x < y) {
            cornerX = 0;
        } else if (x > y) {
            cornerY = 0;
        }
        normalX = cornerX;
        normalY = cornerY;
    }

    private static boolean collidesWith(int direction, int shape, int x, int y) {
        if (shape != 0) {
            int resolved;
            if ((resolved = resolveShape(direction, shape)) == 1) {
                if ((direction & 1) == 1) {
                    setCornerNormal(direction, x, y);
                } else {
                    // Edge normals point from the neighbour toward the ball: above pushes down
                    // (+Y), right pushes left.
                    switch (direction) {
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
            // Resolved shapes up to 5 are slopes; 6 and above, including 10-12, are rounds.
            if (resolved <= 5) {
                if (hitsSlope(resolved, x, y)) {
                    return true;
                }
            } else if (hitsRound(resolved, x, y)) {
                return true;
            }
        }
        return false;
    }

    private static void addContactNormal() {
        normalSumX += normalX;
        normalSumY += normalY;
        lastContactTile = contactTile;
        lastContactObject = contactObject;
        // Surface kind 2 stores this normal as the push, the last such contact winning, and adds
        // 170 charge per contact per probe.
        if (tileAttributes[((contactTile & 0xff) << 2) + 3] >> 8 == 2) {
            pushX = normalX;
            pushY = normalY;
            if (chargePower < 17000 && (abilityFlags & 0x10) != 0) {
                chargePower += 170;
            }
        }
    }

    /**
     * x and y are fixed point, with +8 pixels giving the ball centre and sub-cell offsets 0..15.
     * Contact normals from all hit neighbours are summed and normalised; contactTile and
     * contactObject come from the last hit in test order: edges, then corners, then the own cell.
     */
    private static boolean checkCollision(int x, int y) {
        int pixelX = (x >> 10) + 8;
        int pixelY = (y >> 10) + 8;
        int subX = pixelX & 0xf;
        int subY = pixelY & 0xf;
        int cellX = pixelX >> 4;
        int cellY = pixelY >> 4;
        // Out-of-map rows and columns clamp to the border, repeating edge cells; at cellY 0 the
        // row above reads row 0 again.
        if (cellX != cachedCellX || cellY != cachedCellY) {
            int index = 0;
            int mapSize = mapCols * mapRows;
            int rowOffset = cellY * mapCols;
            for (int rowDelta = -mapCols; rowDelta <= mapCols; rowDelta += mapCols) {
                for (int colDelta = -1; colDelta <= 1; colDelta++) {
                    int col = cellX + colDelta;
                    int row = rowOffset + rowDelta;
                    if (col < 0) {
                        col = 0;
                    } else if (col >= mapCols) {
                        col = mapCols - 1;
                    }
                    if (row < 0) {
                        row = 0;
                    } else if (row >= mapSize) {
                        row = mapSize - mapCols;
                    }
                    neighbourTiles[index] = (short) (mapCells[col + row] & ~0xa000);
                    index++;
                }
            }
            cachedCellX = cellX;
            cachedCellY = cellY;
        }
        int contacts = 0;
        normalSumX = 0;
        normalSumY = 0;
        lastContactTile = 0;
        lastContactObject = 0;
        pushX = 0;
        pushY = 0;
        for (int slot = 0; slot < 9; slot++) {
            touchedObjects[slot] = 0;
        }
        // Offsets of the ball centre relative to the tiles on each side; the left tile sees the
        // ball at subX + 16.
        int shiftedLeftX = subX - 16;
        int shiftedTopY = subY - 16;
        int shiftedRightX = subX + 16;
        int shiftedBottomY = subY + 16;
        // An edge neighbour is tested only when the centre is within 10 pixels of that side: subX
        // < 10 for the left, and subX >= 6, i.e. 15 - subX <= 9, for the right.
        if (neighbourTiles[3] != 0 && subX < 10 && collidesWith(8, neighbourShape(3), shiftedRightX, subY)) {
            contacts++;
            addContactNormal();
        }
        if (neighbourTiles[5] != 0 && subX >= 6 && collidesWith(4, neighbourShape(5), shiftedLeftX, subY)) {
            contacts++;
            addContactNormal();
        }
        if (neighbourTiles[1] != 0 && subY < 10 && collidesWith(2, neighbourShape(1), subX, shiftedBottomY)) {
            contacts++;
            addContactNormal();
        }
        if (neighbourTiles[7] != 0 && subY >= 6 && collidesWith(6, neighbourShape(7), subX, shiftedTopY)) {
            contacts++;
            addContactNormal();
        }
        int squareX = subX * subX;
        int squareY = subY * subY;
        int invertedX;
        int squareInvertedX = (invertedX = 15 - subX) * invertedX;
        int invertedY;
        int squareInvertedY = (invertedY = 15 - subY) * invertedY;
        // Corners are tested when the squared distance to the corner is under 100; subX 3 and subY
        // 4 give 25.
        if (neighbourTiles[0] != 0 && squareX + squareY < 100 && collidesWith(1, neighbourShape(0), shiftedRightX, shiftedBottomY)) {
            contacts++;
            addContactNormal();
        }
        if (neighbourTiles[8] != 0 && squareInvertedX + squareInvertedY < 100 && collidesWith(5, neighbourShape(8), shiftedLeftX, shiftedTopY)) {
            contacts++;
            addContactNormal();
        }
        if (neighbourTiles[2] != 0 && squareInvertedX + squareY < 100 && collidesWith(3, neighbourShape(2), shiftedLeftX, shiftedBottomY)) {
            contacts++;
            addContactNormal();
        }
        if (neighbourTiles[6] != 0 && squareX + squareInvertedY < 100 && collidesWith(7, neighbourShape(6), shiftedRightX, shiftedTopY)) {
            contacts++;
            addContactNormal();
        }
        if (neighbourTiles[4] != 0 && collidesWith(0, neighbourShape(4), subX, subY)) {
            contacts++;
            addContactNormal();
        }
        if (contacts > 0) {
            int length;
            if ((length = approxMagnitude(normalSumX, normalSumY) + 17) > 1) {
                normalSumX = (normalSumX << 10) / length;
                normalSumY = (normalSumY << 10) / length;
            }
            normalX = normalSumX;
            normalY = normalSumY;
            contactTile = lastContactTile;
            contactObject = lastContactObject;
            return true;
        }
        return false;
    }

    /**
     * impactSpeed must still hold the value from the colliding moveWithCollision. Removing the
     * normal part of the velocity twice reflects it, and adding back bounceFactor/64 leaves a
     * rebound of 1 - bounceFactor/64: 59/64 on surface 1, 39/64 on 2, 9/64 on 3, 19/64 otherwise.
     */
    private static void computeBounce(int vx, int vy, int ax, int ay) {
        int surface;
        if ((surface = tileAttributes[((contactTile & 0xff) << 2) + 3] >> 8) != 3) {
            // Spin gains the cross product of velocity and normal / 2550, then keeps 180/256.
            spin += (vy * normalX - vx * normalY) / 2550;
            spin = spin * 180 >> 8;
        }
        int bounceFactor;
        int damping;
        switch (surface) {
            case 1:
                bounceFactor = 5;
                damping = 20;
                break;
            case 2:
                bounceFactor = 25;
                damping = 15;
                break;
            case 3:
                bounceFactor = 55;
                damping = 2;
                break;
            default:
                bounceFactor = 45;
                damping = 8;
                break;
        }
        int impact;
        int newX;
        int newY;
        if ((impact = impactSpeed) < 0) {
            // Falling at 2048 onto a floor with normal (0,-1024): impact is -2048, reflected Y is
            // -2048 and pushed Y is -608.
            int reflectedX = vx - (normalX * impact >> 9);
            int reflectedY = vy - (normalY * impact >> 9);
            int pushedX = reflectedX + (normalX * impact * bounceFactor >> 16);
            int pushedY = reflectedY + (normalY * impact * bounceFactor >> 16);
            int totalX = pushedX + ax;
            int totalY = pushedY + ay;
            int penetration;
            // Raises the outward component to at least 16 units, so the ball cannot stay pressed
            // into the surface.
            if ((penetration = totalX * normalX + totalY * normalY - 16384 >> 10) < 0) {
                totalX -= normalX * penetration >> 10;
                totalY -= normalY * penetration >> 10;
            }
            int divisor;
            // The divisor falls from 256 at rest to a floor of 64, so slow bounces lose more.
            // Speed 448 gives divisor 64 and keeps 56/64 by default; speed 100 keeps about 56/206.
            if ((divisor = 256 - (approxMagnitude(totalX, totalY) >> 1)) < 64) {
                divisor = 64;
            }
            int kept = 64 - damping;
            newX = totalX * kept / divisor;
            newY = totalY * kept / divisor;
        } else {
            newX = vx + ax;
            newY = vy + ay;
        }
        // A push normal of 1024 adds 3200.
        int finalX = newX + (pushX * 25 >> 3);
        int finalY = newY + (pushY * 25 >> 3);
        // Each axis is capped at 15 pixels per tick.
        if (finalX < -15360) {
            finalX = -15360;
        } else if (finalX > 15360) {
            finalX = 15360;
        }
        if (finalY < -15360) {
            finalY = -15360;
        } else if (finalY > 15360) {
            finalY = 15360;
        }
        bounceVelX = finalX;
        bounceVelY = finalY;
    }

    // moves in small steps and stops before the first contact the player moves into
    private static void moveWithCollision(int x, int y, int dx, int dy) {
        // A free endpoint is taken directly without probing the path.
        if (!checkCollision(x + dx, y + dy)) {
            resultX = x + dx;
            resultY = y + dy;
            collided = false;
            return;
        }
        int stepX = x;
        int stepY = y;
        int distX = (x >> 10) - (x + dx >> 10);
        int distY = (y >> 10) - (y + dy >> 10);
        int absX = abs(distX);
        int absY = abs(distY);
        // One probe per pixel crossed on the longer axis; dx = 3000 from x = 0 gives 2 steps.
        // Under one pixel crossed there are no steps, and the ball stays at its start without
        // colliding.
        int steps = absX > absY ? absX : absY;
        for (int step = 1; step <= steps; step++) {
            stepX = x + dx * step / steps;
            stepY = y + dy * step / steps;
            if (checkCollision(stepX, stepY)) {
                impactSpeed = normalX * dx + normalY * dy >> 10;
                // Contacts the ball is moving away from are ignored. On contact it backs off one
                // step, so a hit on step 1 returns the start position.
                if (impactSpeed < 0) {
                    step--;
                    resultX = x + dx * step / steps;
                    resultY = y + dy * step / steps;
                    collided = true;
                    return;
                }
            }
        }
        resultX = stepX;
        resultY = stepY;
        collided = false;
    }

    private static boolean isSolidAt(int x, int y) {
        // Uses slot 0 and overwrites contactTile and contactObject like any shape lookup.
        int shape = tileShapeAt(0, ((x >> 10) + 8) / 16, ((y >> 10) + 8) / 16);
        boolean solid = false;
        if (shape != 0) {
            solid = true;
        }
        return solid;
    }

    private static int hashNoise(int seed) {
        int mixed;
        // Int overflow wraps as in Java, and the final mask keeps the result in 0..0x7fffffff.
        return (mixed = seed << 13 ^ seed) * (mixed * mixed * 15731 + 789221) + 1376312589 & 0x7fffffff;
    }

    // vertical colour gradient in bands; flag 1 fills above, flag 2 fills below
    private static void fillGradient(int x, int y, int width, int height, int topColor, int bottomColor, int steps, int fillFlags) {
        // Screen bounds are 176 by 208. steps must be nonzero, or the divisions throw
        // ArithmeticException. Channels advance in 8.8 fixed point, and band height is rounded up
        // by one pixel so bands leave no gaps. Height 100 in 10 steps gives bands every 10 pixels,
        // 11 high.
        if (x < 176 && x + width >= 0 && width > 0 && height > 0) {
            if (y >= 208) {
                if ((fillFlags & 1) != 0) {
                    graphics.setColor(topColor);
                    graphics.fillRect(x, 0, width, 208);
                }
                return;
            }
            if (y + height < 0) {
                if ((fillFlags & 2) != 0) {
                    graphics.setColor(bottomColor);
                    graphics.fillRect(x, 0, width, 208);
                }
                return;
            }
            int bandStep;
            int bandHeight = ((bandStep = (height << 8) / steps) >> 8) + 1;
            int startRed = topColor >> 16 & 0xff;
            int startGreen = topColor >> 8 & 0xff;
            int startBlue = topColor & 0xff;
            int stepRed = ((bottomColor >> 16 & 0xff) - startRed << 8) / steps;
            int stepGreen = ((bottomColor >> 8 & 0xff) - startGreen << 8) / steps;
            int stepBlue = ((bottomColor & 0xff) - startBlue << 8) / steps;
            int red = startRed << 8;
            int green = startGreen << 8;
            int blue = startBlue << 8;
            int bandY = y << 8;
            if (y < 0) {
                // Bands above the screen are skipped, with colour and position advanced to match.
                int skipped = (-y << 8) / bandHeight >> 8;
                bandY += bandStep * skipped;
                red += stepRed * skipped;
                green += stepGreen * skipped;
                blue += stepBlue * skipped;
            } else if ((fillFlags & 1) != 0) {
                graphics.setColor(topColor);
                graphics.fillRect(x, 0, width, y);
            }
            int drawHeight = bandHeight;
            for (; bandY < (y + height << 8) + 1 && bandY >> 8 < 208; bandY += bandStep) {
                // red << 8 moves the integer part of the 8.8 red value into bits 16-23.
                graphics.setColor(red << 8 & 0xff0000 | green & 0xff00 | blue >> 8 & 0xff);
                // The last band is cut at y + height; once shortened, drawHeight stays shortened.
                if ((bandY >> 8) + bandHeight > y + height) {
                    drawHeight = y + height - (bandY >> 8);
                }
                graphics.fillRect(x, bandY >> 8, width, drawHeight);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
            // Fills from the end of the last band to the screen bottom.
            if ((fillFlags & 2) != 0 && (bandY >> 8) - bandHeight < 208) {
                graphics.setColor(bottomColor);
                int fillY = (bandY >> 8) - bandHeight + drawHeight;
                graphics.fillRect(x, fillY, width, 208 - fillY);
            }
            return;
        }
    }
}
