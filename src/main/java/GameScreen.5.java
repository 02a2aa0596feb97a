/*
 * Runs per-tick game logic on shared static state. updatePlayer copies the body's position and
 * velocity out of playerState. stepPlayerPhysics then moves the body with collision and applies
 * water lift, bounce, scoring and a charge-and-release impulse, and updatePlayer copies the
 * results back. Particles live in a ring of 220 slots that addParticle overwrites in turn,
 * updateParticles advances and drawParticles projects to the screen. In the flat int level script,
 * runConditionalBlock returns how far to skip past failed tests. allocParticles and allocNeighbors
 * must run before any method that indexes particleData, contactSlots or neighborTiles.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Game canvas: particle pool, player state and movement, neighbouring tiles, circle collision
// checks and conditional blocks in level scripts.
public final class GameScreen extends GameCanvas implements Runnable {
   public static int[] crcTable;
   public static int pngPos;
   public static int pngSize;
   public static final byte[] iendChunkType = "IEND".getBytes();
   public static final byte[] idatChunkType = "IDAT".getBytes();
   public static byte[] readBuffer = new byte[4096];
   public static byte[] outBuffer = new byte[4394];
   /**
    * Its playerUpdate ignores every event.
    */
   public static PlayerListener playerListener = new PlayerListener() {
      public final void playerUpdate(Player player, String eventType, Object eventData) {
      }
   };
   /**
    * Face 0, style 0 and size 8 are the MIDP constants for the system face, plain style and small
    * size.
    */
   public static Font smallFont = Font.getFont(0, 0, 8);
   /**
    * Face 64, style 1 and size 0 are the MIDP proportional face, bold style and medium size.
    */
   public static Font largeFont = Font.getFont(64, 1, 0);
   public static int lastFont = -1;
   public static Graphics drawGraphics = null;
   public static int clipX = 0;
   public static int clipY = 0;
   public static int flashTimer;
   public static int currentTime;
   public static int currentScore;
   public static byte[] entryTypes;
   public static short[] indexTable;
   public static boolean inGame;
   public static boolean soundOn;
   public static boolean[] keysDown = new boolean[85];
   public static boolean[] keyTypeBuffer = new boolean[20];
   public static Graphics graphics;
   public static boolean canDraw;
   public static boolean gameStarted;
   public static boolean gameDisplayed;
   public static boolean loading;
   public static int menuType;
   public static int focusY;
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
   /**
    * Both are indexed by (aimAngle >> 8) % 360, one entry per degree, and products with them are
    * shifted right by 16, so entries are 16-bit fixed point.
    */
   public static int[] sinTable;
   public static int[] cosTable;
   public static int mapWidth;
   public static int mapHeight;
   public static short[] tileInfo;
   /**
    * Bit 15 (32768) marks cells that add lift and set inWater. Bit 14 (16384) marks an entity
    * whose index is in the low 13 bits. lookupTileAt also masks off bit 13 before reading the tile
    * number.
    */
   public static short[] mapCells;
   /**
    * Indexed by bits 8 to 12 of a contact tile (1 to 31); each entry holds the gameClock at which
    * a plain tile of that group was last hit.
    */
   public static int[] groupStartTimes;
   public static int viewOffsetX;
   public static int viewOffsetY;
   /**
    * Slots 0 and 1 hold position and slots 2 and 3 velocity, in 10-bit fixed-point pixels. Slot 10
    * collects score. Slot 13 holds flags: 4 is set by handleLevelEnd, 8 once the body falls off
    * the map, and 2 is cleared at level end.
    */
   public static int[] playerState;
   public static int bodyAngle;
   public static int angularVelocity;
   public static int cameraX;
   public static int cameraY;
   public static int[] script;
   /**
    * Ten ints per entity. Besides slots 5 and 6, read by resolveFrame, slot 2 is the type that
    * hasSafeNeighbor tests for 2. Collision ignores the entity unless slots 3 and 4 are both
    * nonzero, and slot 4 also gates triggerTile after a move.
    */
   public static int[] objects;
   public static int scriptEndIndex;
   public static int currentObject;
   public static int currentObjectGroup;
   public static int timeLimit;
   public static int[] particleData;
   /**
    * This is the next slot addParticle writes. It wraps at 220, so once the ring is full each new
    * particle replaces the oldest, live or not.
    */
   public static int particleHead;
   public static boolean collided;
   public static boolean stopped;
   public static int nextX;
   public static int nextY;
   /**
    * collideSlope sets these to ±724, which is 1024 divided by √2, so the pair is a unit 45-degree
    * vector in 10-bit fixed point.
    */
   public static int normalX;
   public static int normalY;
   public static int velocityX;
   public static int velocityY;
   public static int contactTile;
   public static int contactData;
   /**
    * Negative on impact, and compared against -128, -1024, -2048, -5000 and -8000. It is cleared
    * to 0 before the entity events run.
    */
   public static int impactSpeed;
   /**
    * Added to vertical velocity each step. resetPlayer sets it to 160, and water lift and particle
    * bounces are measured in multiples of it.
    */
   public static int gravity;
   public static int lastMoveTick;
   public static int collisionPhase;
   public static short[] contactSlots;
   public static int playerX;
   public static int playerY;
   public static int playerVelX;
   public static int playerVelY;
   public static int aimAngle;
   public static int shotPower;
   public static boolean inWater;
   /**
    * Charge from 0 to 17000. Impacts build it while controlFlags bit 16 is set, and
    * stepPlayerPhysics spends it as an impulse.
    */
   public static int energy;
   public static int boostCount;
   public static int cachedCellX;
   public static int cachedCellY;
   public static short[] neighborTiles;
   public static int playTicks;
   public static boolean directionChosen;
   public static int endStartTime;
   /**
    * Bit 16 enables impact charging; when clear, it lets the end script run as soon as the body
    * stops.
    */
   public static int controlFlags;
   public static int lastEnergy;
   public static int gameClock;

   // Script markers: -7 ends a block, -8 starts an else-if, -9 an else; -11..-14 open a conditional block.
   private static int findBlockEnd(int pos, boolean acceptElse) {
      // Nested openers raise depth, so -8 and -9 inside an inner block are ignored and its -7 only
      // closes it. Returns script.length when no end is found.
      int depth = 0;

      // Example from pos 0 over [x, -11, a, b, -9, -7, -7]: the -11 raises depth to 1, the -9 is
      // passed at depth 1, the first -7 drops depth to 0, and the second -7 is returned at index
      // 6.
      for(; pos < script.length; ++pos) {
         if (depth == 0) {
            if (acceptElse) {
               if (script[pos] == -7 || script[pos] == -8 || script[pos] == -9) {
                  return pos;
               }
            } else if (script[pos] == -7) {
               return pos;
            }
         } else if (script[pos] == -7) {
            --depth;
         }

         // Openers are counted after the terminator test, so a -7 that closes an inner block
         // brings depth back to 0 without being returned itself.
         if (script[pos] == -11 || script[pos] == -12 || script[pos] == -14 || script[pos] == -13) {
            ++depth;
         }
      }

      return pos;
   }

   /**
    * Returns how many codes to skip from pos to reach the branch that runs. That is 0 when the
    * test holds. Otherwise it is the offset of the matching -9 or -7, or of the last operand of
    * the first else-if whose test holds. Running off the end of script gives script.length
    * - pos.
    */
   private static int runConditionalBlock(int pos, int left, int right, int op) {
      int start = pos;
      // When the test holds, start equals pos and the result is 0, so the caller runs the code
      // that follows.
      if (!testCondition(left, right, op)) {
         int end;
         if ((end = findBlockEnd(start, true)) >= script.length) {
            return end - pos;
         } else {
            int nextLeft;
            int nextRight;
            int nextOp;
            // A plain else recurses with op -11 on 0 and 0, a test that always holds, so the
            // offset lands on the -9 itself.
            if (script[end] == -9) {
               nextRight = 0;
               nextLeft = 0;
               nextOp = -11;
            } else {
               // Any other terminator, in practice -7, ends the chain with no branch taken; both
               // returns give the same offset.
               if (script[end] != -8) {
                  if (script[end] == -7) {
                     return end - pos;
                  }

                  return end - pos;
               }

               // An else-if carries its own operator and two operand codes after the -8. getValue
               // turns each code into a value, and end is left on the right operand.
               nextOp = script[++end];
               nextLeft = getValue(script[++end]);
               nextRight = getValue(script[++end]);
            }

            // The recursive offset is measured from end, so the two are added. Example: pos 10,
            // with -8 at 14 and operands at 15 to 17 whose test holds, gives 7 + 0 = 7.
            return end - pos + runConditionalBlock(end, nextLeft, nextRight, nextOp);
         }
      } else {
         return start - pos;
      }
   }

   // -11: equal, -12: not equal, -14: greater, -13: less
   private static boolean testCondition(int left, int right, int op) {
      if (op == -11 && left == right) {
         return true;
      } else if (op == -12 && left != right) {
         return true;
      } else if (op == -14 && left > right) {
         return true;
      } else {
         // An operator outside the four codes makes every test false.
         return op == -13 && left < right;
      }
   }

   /**
    * Code -1 means the current object. Otherwise bit 26 (67108864) flags an object reference and
    * is subtracted to leave the index; a code without it gives -1.
    */
   private static int objectIndex(int code) {
      if (code == -1) {
         return currentObject;
      } else {
         return (code & 67108864) != 0 ? code - 67108864 : -1;
      }
   }

   /**
    * Same scheme as objectIndex, with -2 for the current group and bit 27 (134217728) as the flag.
    */
   private static int objectGroup(int code) {
      if (code == -2) {
         return currentObjectGroup;
      } else {
         return (code & 134217728) != 0 ? code - 134217728 : -1;
      }
   }

   /**
    * Entity records are 10 ints, and slot 5 indexes tileInfo at 4 shorts per tile: base frame,
    * frame count in the low byte, frame time, shape. Slot 6 packs the play mode in the top byte
    * and the start clock in the low 24 bits.
    */
   private static int resolveFrame(int entity) {
      int tileBase = objects[entity * 10 + 5] << 2;
      int mode;
      // Mode 0 shows the base frame with no animation.
      if ((mode = objects[entity * 10 + 6] >> 24) == 0) {
         return tileInfo[tileBase];
      } else {
         int frameCount = tileInfo[tileBase + 1] & 255;
         short frameTime = tileInfo[tileBase + 2];
         int frame = 0;
         if (frameCount > 1) {
            // Elapsed clock over frame time, plus one, so frame is 1 from the first tick.
            // frameTime must be nonzero for any tile with more than one frame, and a single-frame
            // tile stays at frame 0.
            frame = (gameClock - (objects[entity * 10 + 6] & 16777215)) / frameTime + 1;
         }

         // Mode 1 plays once: with 4 frames it steps 1, 2, 3 and then shows frame 0 from then on.
         if (mode == 1) {
            if (frame >= frameCount) {
               frame = 0;
            }
         } else if (mode == 2) {
            if (frame >= frameCount) {
               frame = frameCount - 1;
            }
         } else if (mode == 3) {
            if (frameCount != 0) {
               frame %= frameCount;
            }
         } else if (mode == 4) {
            // Mode 4 runs forward and back with period (frameCount - 1) * 2. Example with 4
            // frames: the period is 6, and frame 5 maps to 8 - 2 - 5 = 1.
            if (frameCount >= 3) {
               if ((frame %= (frameCount - 1) * 2) >= frameCount) {
                  frame = frameCount * 2 - 2 - frame;
               }
            } else if (frameCount > 0) {
               frame %= frameCount;
            }
         } else if (mode == 5 && (frame = frameCount - frame + 1) < 0) {
            frame = 0;
         }

         return tileInfo[tileBase] + frame;
      }
   }

   // 220 particles of 8 ints: x, y, vx, vy, type (0 = free), lifetime, physics mode, colour
   private static void allocParticles() {
      // The pool starts with every type slot at 0, so nothing is updated or drawn until
      // addParticle writes.
      particleData = new int[1760];
      clearParticles();
   }

   private static void freeParticles() {
      particleData = null;
   }

   private static void clearParticles() {
      for(int i = 0; i < 1760; ++i) {
         particleData[i] = 0;
      }

      particleHead = 0;
   }

   private static void updateParticles() {
      for(int i = 0; i < 220; ++i) {
         // A type above 0 marks a live particle. Velocity is added before any physics, so a new
         // particle moves on its first update.
         if (particleData[i * 8 + 4] > 0) {
            particleData[i * 8] += particleData[i * 8 + 2];
            particleData[i * 8 + 1] += particleData[i * 8 + 3];
            // Physics mode 0 drifts in a straight line and 1 bounces off solid ground and falls.
            // Any other nonzero mode, such as the 2 used by spawnRing, falls without bouncing.
            if (particleData[i * 8 + 6] != 0) {
               if (particleData[i * 8 + 6] == 1 && isSolidAt(particleData[i * 8], particleData[i * 8 + 1])) {
                  // The bounce reverses and halves vertical speed but never leaves it slower
                  // upward than gravity. Example with gravity 160: vy 1000 becomes -500, while vy
                  // 200 would give -100 and is raised to -160, so after gravity is added below it
                  // is at most 0.
                  int bounceSpeed = -particleData[i * 8 + 3] >> 1;
                  if (-gravity < bounceSpeed) {
                     bounceSpeed = -gravity;
                  }

                  particleData[i * 8 + 3] = bounceSpeed;
                  // A type 2 particle that hits ground once its lifetime is under 450, about 50
                  // updates after spawnFlash set 500, gets lifetime 0, and the decrement below
                  // frees it in the same update.
                  if (particleData[i * 8 + 4] == 2 && particleData[i * 8 + 5] < 450) {
                     particleData[i * 8 + 5] = 0;
                  }
               }

               particleData[i * 8 + 3] += gravity;
            }

            // The decrement comes first, so a particle given lifetime L survives L + 1 updates.
            if (--particleData[i * 8 + 5] < 0) {
               particleData[i * 8 + 4] = 0;
            }
         }
      }
   }

   private static void addParticle(int x, int y, int vx, int vy, int type, int lifetime, int physics, int color) {
      particleData[particleHead * 8] = x;
      particleData[particleHead * 8 + 1] = y;
      particleData[particleHead * 8 + 2] = vx;
      particleData[particleHead * 8 + 3] = vy;
      particleData[particleHead * 8 + 4] = type;
      particleData[particleHead * 8 + 5] = lifetime;
      particleData[particleHead * 8 + 6] = physics;
      particleData[particleHead * 8 + 7] = color;
      // No free slot is searched for: the head advances and wraps 219 to 0.
      particleHead = ++particleHead % 220;
   }

   private static void spawnSparks(int x, int y) {
      for(int i = 0; i < 3; ++i) {
         // Three particles within ±4 px (4096 in 10-bit fixed point) of the point, with horizontal
         // speed -63 to 64, upward speed 127 to 382, lifetime 30 to 61 and no physics.
         addParticle(x - 4096 + (nextRandomPositive() & 8191), y - 4096 + (nextRandomPositive() & 8191), -63 + (nextRandomPositive() & 127), -127 - (nextRandomPositive() & 255), 1, 30 + (nextRandomPositive() & 31), 0, 0);
      }

   }

   private static void spawnDust(int x, int y) {
      for(int i = 0; i < 3; ++i) {
         // Same spread and speed as spawnSparks, but with a shorter lifetime of 10 to 41.
         addParticle(x - 4096 + (nextRandomPositive() & 8191), y - 4096 + (nextRandomPositive() & 8191), -63 + (nextRandomPositive() & 127), -127 - (nextRandomPositive() & 255), 1, 10 + (nextRandomPositive() & 31), 0, 0);
      }

   }

   private static void spawnFlash(int x, int y, int vx, int vy) {
      // The shade, 192 to 255, goes into red and green while blue is fixed at 255, giving a colour
      // between light blue and white.
      int shade = 255 - (nextRandomPositive() & 63);
      addParticle(x, y, vx, vy, 2, 500, 1, shade << 16 | shade << 8 | 255);
   }

   private static void spawnDebris(int x, int y, int vx, int vy) {
      for(int i = 0; i < 4; ++i) {
         // Four particles spaced along the velocity at 8 times it each and jittered by ±2 px.
         // Lifetimes are 20, 30, 40 and 50, so the one farthest ahead lasts longest.
         addParticle(x + (i * vx << 3) - 2048 + (nextRandomPositive() & 4095), y + (i * vy << 3) - 2048 + (nextRandomPositive() & 4095), vx, vy, 3, 50 - (3 - i) * 50 / 5, 0, 0);
      }

   }

   private static void spawnRing(int x, int y, int direction) {
      for(int i = 0; i < 5; ++i) {
         // Coordinates arrive in whole pixels and are shifted into 10-bit fixed point. direction
         // sets the horizontal sign, and vertical speed is -2048 to -6140 after the shift.
         addParticle(x << 10, y << 10, direction * (256 + (nextRandomPositive() & 511)) << 2, -512 - (nextRandomPositive() & 1023) << 2, 4, 100, 2, 0);
      }

   }

   private static void drawParticles() {
      for(int i = 0; i < 220; ++i) {
         if (particleData[i * 8 + 4] > 0) {
            // World coordinates are scaled by 11/16, shifted to pixels, offset by the camera and
            // centred in a 128 by 116 area. Example with view offset 0, camera 0 and x 65536: 64 +
            // 44 = 108.
            int screenX = (128 - viewOffsetX) / 2 + ((particleData[i * 8] * 11 / 16 >> 10) + viewOffsetX - (cameraX >> 10));
            int screenY = (116 - viewOffsetY) / 2 + ((particleData[i * 8 + 1] * 11 / 16 >> 10) + viewOffsetY - (cameraY >> 10));
            switch(particleData[i * 8 + 4]) {
            case 1:
               // i * 6813 staggers each particle's four-frame cycle, which advances every 256 time
               // units.
               drawFrame(3, screenX, screenY, 3, currentTime + i * 6813 >> 8 & 3);
               break;
            case 2: {
               // The streak runs back along the velocity. The horizontal part is scaled by 8 and
               // clamped to ±2048; the vertical part is used as is.
               int tailX = particleData[i * 8 + 2] << 3;
               int tailY = particleData[i * 8 + 3];
               if (tailX > 2048) {
                  tailX = 2048;
               } else if (tailX < -2048) {
                  tailX = -2048;
               }

               int endX = (128 - viewOffsetX) / 2 + (((particleData[i * 8] - tailX) * 11 / 16 >> 10) + viewOffsetX - (cameraX >> 10));
               int endY = (116 - viewOffsetY) / 2 + (((particleData[i * 8 + 1] - tailY) * 11 / 16 >> 10) + viewOffsetY - (cameraY >> 10));
               graphics.setColor(particleData[i * 8 + 7]);
               graphics.drawLine(screenX, screenY, endX, endY);
               break;
            }
            case 3: {
               int age;
               // Remaining lifetime maps to 0 to 2, so the first drawFrame argument goes from 1 at
               // lifetime 50 up to 3 as the particle dies. The frame cycle here is twice as fast
               // as for type 1.
               if ((age = particleData[i * 8 + 5] * 3 / 50) > 2) {
                  age = 2;
               }

               if (age < 0) {
                  age = 0;
               }

               drawFrame(3 - age, screenX, screenY, 3, currentTime + i * 6813 >> 7 & 3);
               break;
            }
            case 4:
               // Type 4 positions are shifted straight to pixels without the camera projection, so
               // spawnRing particles sit in screen coordinates.
               drawFrame(40, particleData[i * 8] >> 10, particleData[i * 8 + 1] >> 10, 3, 0);
               break;
            default:
               break;
            }
         }
      }

   }

   private static void handleLevelEnd() {
      // Bit 4 switches updatePlayer to its falling branch. If bit 2 was set, it is cleared and
      // nine dust particles are spawned above the body.
      playerState[13] |= 4;
      if ((playerState[13] & 2) != 0) {
         playerState[13] &= -3;

         for(int i = 0; i < 3; ++i) {
            spawnDust(playerState[0], playerState[1] - 35746);
         }
      }

      playerVelX = 0;
      // updatePlayer copies this velocity into playerState. After the 500 clock-unit wait the body
      // rises for 15 updates, since -5632 + 400 * 15 is the first sum at or above 0, and then
      // falls.
      playerVelY = -5632;
      endStartTime = gameClock;
   }

   private static void allocNeighbors() {
      // Both arrays have 9 slots, and contactSlots is written at the same slot index as
      // neighborTiles.
      contactSlots = new short[9];
      neighborTiles = new short[9];
   }

   private static void freeNeighbors() {
      contactSlots = null;
      neighborTiles = null;
   }

   private static void resetPlayer() {
      // aimAngle is degrees shifted by 8 and must be non-negative to index the tables.
      playerState[2] = sinTable[(aimAngle >> 8) % 360] * shotPower >> 16;
      playerState[3] = cosTable[(aimAngle >> 8) % 360] * shotPower >> 16;
      stopped = false;
      gravity = 160;
      energy = 0;
      resetBody();
      cachedCellX = -1;
      cachedCellY = -1;
      boostCount = 0;
      lastEnergy = 0;
      directionChosen = false;
      inWater = false;
   }

   private static boolean hasSafeNeighbor() {
      short leftCell;
      int leftType;
      // Slots 6, 7 and 8 are read as left, middle and right. Only entity cells, with bit 14 set,
      // supply a type; other cells count as 0.
      if (((leftCell = neighborTiles[6]) & 16384) != 0) {
         leftType = objects[(leftCell & 8191) * 10 + 2];
      } else {
         leftType = 0;
      }

      short middleCell;
      int middleType;
      if (((middleCell = neighborTiles[7]) & 16384) != 0) {
         middleType = objects[(middleCell & 8191) * 10 + 2];
      } else {
         middleType = 0;
      }

      short rightCell;
      int rightType;
      if (((rightCell = neighborTiles[8]) & 16384) != 0) {
         rightType = objects[(rightCell & 8191) * 10 + 2];
      } else {
         rightType = 0;
      }

      boolean safe = false;
      // The middle type wins when nonzero. Otherwise the pixel within the tile picks a side: 0 to
      // 7 reads slot 8 and 8 to 15 reads slot 6. The result is true only when that type is 2.
      if ((middleType == 0 ? (playerState[0] >> 10 & 15) < 8 ? rightType : leftType : middleType) == 2) {
         safe = true;
      }

      return safe;
   }

   private static void updatePlayer() {
      // In this branch the body no longer collides and only falls, once 500 clock units have
      // passed since the level end.
      if ((playerState[13] & 4) != 0) {
         if (gameClock - endStartTime > 500) {
            playerState[1] += playerState[3];
            playerState[3] += 400;
            // Falling past three tiles below the map bottom sets bit 8 and changes to state 21.
            if (playerState[1] > (mapHeight + 3) * 16 << 10) {
               playerState[13] |= 8;
               changeGameState(21);
               stopped = true;
            } else {
               stopped = false;
            }
         }
      } else {
         // stepPlayerPhysics works on these statics, so position and velocity are copied in before it
         // and back out after it.
         playerX = playerState[0];
         playerY = playerState[1];
         playerVelX = playerState[2];
         playerVelY = playerState[3];
         stepPlayerPhysics();
         playerState[0] = playerX;
         playerState[1] = playerY;
         playerState[2] = playerVelX;
         playerState[3] = playerVelY;
         // Bit 1 is set only while not stopped.
         playerState[13] |= 1 - (stopped ? 1 : 0);
      }

      // The end script runs once the body is stopped, unless it still holds charge, is not over a
      // type 2 neighbour and controlFlags bit 16 is set. An index of -1 means there is no end
      // script.
      if (stopped && (energy == 0 || hasSafeNeighbor() || (controlFlags & 16) == 0) && scriptEndIndex != -1) {
         runScript(scriptEndIndex, -1);
      }

      ++playTicks;
      // A timeLimit of 0 or less means no limit. When it reaches 0, the state changes to 28 unless
      // hasSafeNeighbor holds; in that case it is put back to 1 and checked again next update.
      if (timeLimit > 0) {
         --timeLimit;
         if (timeLimit == 0) {
            if (!hasSafeNeighbor()) {
               changeGameState(28);
               return;
            }

            ++timeLimit;
         }
      }

   }

   private static void stepPlayerPhysics() {
      // (mapHeight * 16 - 1) << 10 is the last pixel row of the map in fixed point; below it, the
      // level ends instead of the body moving.
      if (playerY > mapHeight * 16 - 1 << 10) {
         handleLevelEnd();
      } else {
         // Adding 8 before dividing by 16 rounds to the nearest tile: pixel 23 is tile 1 and pixel
         // 24 is tile 2.
         int tileX = (playerX >> 10) + 8 >> 4;
         int tileY = (playerY >> 10) + 8 >> 4;
         int pushX = 0;
         int pushY = gravity;
         // A release happens only with stored charge. directionChosen is cleared below on every
         // step, so a choice counts in one step only.
         if (directionChosen && energy != 0) {
            drawPlayerAt();
            playerVelX = 0;
            playerVelY = 0;
            // A charged release replaces velocity with an impulse along aimAngle scaled by
            // energy / 17000, which is full strength at 17000.
            pushX = 0 + (sinTable[(aimAngle >> 8) % 360] * 12000 >> 16) * energy / 17000;
            pushY += (cosTable[(aimAngle >> 8) % 360] * 12000 >> 16) * energy / 17000;
            energy = 0;
            ++boostCount;
         }

         directionChosen = false;
         inWater = false;
         int lift = 0;
         // Lift comes from the cell below, then from each water cell from the body's own cell up
         // to five above, stopping at the first dry one. Each adds one gravity. Example: water
         // below and in the body's cell gives 320, so pushY is 160 - 320 = -160, upward.
         if ((mapCells[cellIndex(tileX, tileY + 1)] & 32768) != 0) {
            lift = 0 + gravity;
            inWater = true;
         }

         int topY;
         if ((topY = tileY - 5) < 0) {
            topY = 0;
         }

         for(int y = tileY; y >= topY && (mapCells[cellIndex(tileX, y)] & 32768) != 0; --y) {
            lift += gravity;
            inWater = true;
         }

         pushY -= lift * 256 >> 8;
         int oldX = playerX;
         int oldY = playerY;
         // The move uses the velocity from before this step's push; the push is applied
         // afterwards, through bounce or directly.
         moveWithCollision(playerX, playerY, playerVelX, playerVelY);
         // moveWithCollision leaves the resolved position in nextX and nextY.
         playerX = nextX;
         playerY = nextY;
         // Only a hard impact, below -2048, fires the contact in phase 0. contactData is 0 when
         // the contact was a plain tile.
         if (collided && impactSpeed < -2048) {
            collisionPhase = 0;
            triggerTile(contactData);
         }

         if (collided) {
            // Tiles with 3 in the high byte of their shape word throw a flash 8 px below the body,
            // against the motion. Other hard impacts throw sparks.
            if (tileInfo[((contactTile & 255) << 2) + 3] >> 8 == 3 && impactSpeed < -128) {
               spawnFlash(playerX, playerY + 8192, -velocityX >> 2, (velocityY >> 2) - (nextRandomPositive() & 1023));
            } else if (impactSpeed < -2048) {
               spawnSparks(playerX, playerY);
            }

            // Below -8000 adds 100, from -8000 to just under -5000 adds 25, and softer hits add
            // nothing.
            if (impactSpeed < -1024) {
               if (impactSpeed < -8000) {
                  playerState[10] += 100;
                  showScorePopup(100, playerX, playerY);
               } else if (impactSpeed < -5000) {
                  playerState[10] += 25;
                  showScorePopup(25, playerX, playerY);
               }
            }

            if (energy < 17000 && impactSpeed < -2048 && (controlFlags & 16) != 0) {
               int spare = 0;
               // The charge closes the gap to 17000 in proportion to impact. Example: at 8500,
               // impactSpeed -3400 adds 1700; from 0 it would add 3400.
               energy -= impactSpeed * (17000 - energy) / 17000;
               // An impact below -17000 adds more than the remaining gap, hence the clamp.
               if (energy > 17000) {
                  energy = 17000;
               }
            }

            // bounce leaves the new velocity in velocityX and velocityY.
            bounce(playerVelX, playerVelY, pushX, pushY);
            playerVelX = velocityX;
            playerVelY = velocityY;
            int slot;
            // Bits 8 to 12 of a plain tile give a group from 1 to 31, whose start time is stamped
            // with the clock.
            if (contactData == 0 && (slot = (contactTile & 7936) >> 8) > 0) {
               groupStartTimes[slot] = gameClock;
            }
         } else {
            playerVelX += pushX;
            playerVelY += pushY;
         }

         if (inWater) {
            // Water damping keeps 248/256 of horizontal and 242/256 of vertical speed each step.
            playerVelX = playerVelX * 248 >> 8;
            playerVelY = playerVelY * 242 >> 8;
            int angle;
            // The body angle is mapped to -180..180 degrees, and angular velocity is pulled toward
            // 0 by four times it. Example: 350 degrees becomes -10, which adds 40.
            if ((angle = bodyAngle >> 8) > 180) {
               angle = -(360 - angle);
            }

            angularVelocity -= angle << 2;
            pushLimbs(0, gravity, 250);
         }

         // Phase 1 marks the triggers below as post-move contact events, as against the phase 0
         // impact trigger above.
         collisionPhase = 1;
         impactSpeed = 0;

         // Every entity recorded by a lookup that is still active, with slot 4 nonzero, is
         // triggered.
         for(int i = 0; i < 9; ++i) {
            short part;
            if ((part = contactSlots[i]) != 0 && objects[(part & 8191) * 10 + 4] != 0) {
               triggerTile(part);
            }
         }

         // After a bounce the body tries to move again with the new velocity, and keeps that move
         // only if it hits nothing.
         if (collided) {
            moveWithCollision(playerX, playerY, playerVelX, playerVelY);
            if (!collided) {
               playerX = nextX;
               playerY = nextY;
            }
         }

         // A move of more than 1024, one pixel, resets the idle count. Out of water, 40 updates
         // without such a move plus a speed under one pixel mark the body stopped.
         if (approxMagnitude(playerX - oldX, playerY - oldY) > 1024) {
            lastMoveTick = playTicks;
         } else if ((mapCells[cellIndex(tileX, tileY)] & 32768) == 0 && playTicks - lastMoveTick > 40) {
            if (approxMagnitude(playerVelX, playerVelY) < 1024) {
               stopped = true;
            } else {
               stopped = false;
            }
         } else {
            stopped = false;
         }
      }
   }

   private static int lookupTileAt(int slot, int x, int y) {
      int cell;
      // ~0xa000 strips bits 15 and 13, so a cell holding only those flags counts as empty and
      // returns 0.
      if ((cell = mapCells[cellIndex(x, y)] & ~0xa000) == 0) {
         return 0;
      } else {
         // contactData is reset only past the empty check, so an empty cell leaves the previous
         // value.
         contactData = 0;
         if ((cell & 16384) != 0) {
            int entity = cell & 8191;
            // An entity with slot 3 or slot 4 at 0 gives no contact and is not recorded.
            if (objects[entity * 10 + 4] == 0 || objects[entity * 10 + 3] == 0) {
               return 0;
            }

            // Recording the entity in contactSlots lets stepPlayerPhysics fire its events after the move.
            contactSlots[slot] = (short)cell;
            contactData = cell;
            // The entity's tile from slot 5 replaces the cell, so contactTile and the shape come
            // from that tile.
            cell = objects[entity * 10 + 5];
         }

         contactTile = cell;
         // The low byte of the tile's fourth word is its shape type; the high byte is tested
         // against 3 in stepPlayerPhysics.
         return tileInfo[((cell & 255) << 2) + 3] & 255;
      }
   }

   private static int lookupNeighborTile(int slot) {
      // This reads the cached neighbour instead of the map. Unlike lookupTileAt it has no empty
      // check, so a zero cell returns tile 0's shape.
      int cell = neighborTiles[slot];
      contactData = 0;
      if ((cell & 16384) != 0) {
         int entity = cell & 8191;
         if (objects[entity * 10 + 4] == 0 || objects[entity * 10 + 3] == 0) {
            return 0;
         }

         contactSlots[slot] = (short)cell;
         contactData = cell;
         cell = objects[entity * 10 + 5];
      }

      contactTile = cell;
      return tileInfo[((cell & 255) << 2) + 3] & 255;
   }

   private static int adjustTileType(int side, int tileType) {
      int type = tileType;
      switch(tileType) {
      case 10:
         return type;
      // Type 11 becomes 1 on side 1 and on sides 7 and above.
      case 11:
         if (side < 7 && side != 1) {
            return type;
         }

         return 1;
      // Type 12 becomes 1 on sides 3 to 5.
      case 12:
         if (side >= 3 && side <= 5) {
            return 1;
         }

         return type;
      default:
         // For the side checks, types from 6 up are reduced by 4, but the unreduced tileType is
         // returned. Example: 6 on side 3 reduces to 2 and returns 6, while 7 on side 3 reduces to
         // 3 and returns 1.
         if (type >= 6) {
            type -= 4;
         }

         // Each side lists the reduced types that keep their value; any other type returns 1.
         // Types below 2 return 1 on all eight sides, and sides outside 1..8 pass every type
         // through.
         switch(side) {
         case 1:
            if (type != 5) {
               return 1;
            }
            break;
         case 2:
            if (type != 5 && type != 2) {
               return 1;
            }
            break;
         case 3:
            if (type != 2) {
               return 1;
            }
            break;
         case 4:
            if (type != 2 && type != 3) {
               return 1;
            }
            break;
         case 5:
            if (type != 3) {
               return 1;
            }
            break;
         case 6:
            if (type != 3 && type != 4) {
               return 1;
            }
            break;
         case 7:
            if (type != 4) {
               return 1;
            }
            break;
         case 8:
            if (type != 4 && type != 5) {
               return 1;
            }
            break;
         default:
            break;
         }

         return tileType;
      }
   }

   // Distance test between a point in the tile and its diagonal edge, projected in 10-bit fixed point.
   private static boolean collideSlope(int corner, int localX, int localY) {
      int pushX = 724;
      int pushY = -724;
      // Corners 2 and 3 mirror x, and corners 2 and 5 mirror y, so the test always runs against
      // the diagonal from (0,0) to (15,15). The normal's signs follow the mirroring.
      if (corner == 2 || corner == 3) {
         localX = 16 - localX;
         pushX = -724;
      }

      if (corner == 2 || corner == 5) {
         localY = 16 - localY;
         pushY = 724;
      }

      int t;
      int dx;
      int dy;
      // t is the point's projection on that diagonal as a 10-bit fixed-point fraction, with 450
      // the squared length 15² + 15²; it is clamped to the ends.
      if ((t = (localX * 15 + localY * 15 << 10) / 450) < 0) {
         dx = localX;
         dy = localY;
      } else if (t > 1024) {
         dx = localX - 15;
         dy = localY - 15;
      } else {
         dx = localX - (15 * t >> 10);
         dy = localY - (15 * t >> 10);
      }

      // A hit is within 12 px (144 squared). Example: local (10, 4) gives t 477, nearest point 6,
      // offset (4, -2) and 20 < 144, so it hits.
      if (dx * dx + dy * dy < 144) {
         normalX = pushX;
         normalY = pushY;
         return true;
      } else {
         return false;
      }
   }

}
