import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable
{
		
		/* --- Variables --- */
		//gametime
		public static int smoothtime;
		
		public static byte[] p_options;
		
		//graphics
		public static Graphics p_activeGraphics;
		
		public static int sinTbl[];
		public static int cosTbl[];
		
		public static int tilemap_height;
		public static short[] tilemap_tiles;
		public static int tilemapStartX, tilemapStartY; // leftmost x coord of first level column
		
		public static int camelVariables[];
		public static int cameraX, cameraY;
		
		public static int[] missionData;
		public static int [] objectTable;
		public static int missionStopIndex;
		
		public static int missionVariables[];
		public static int mission_currentObject;
		public static int mission_currentGroup;
		public static int mission_maxCollectibles;
		public static int mission_timeLimit;
		
		public static int particles[];
		public static int particles_current;
		
		public static boolean physics_stopped;
		public static int physics_retDp;
		public static int physics_gravity;
		public static int physics_eventType;
		public static short physics_touchedTiles[];
		
		public static int camelX,camelY;
		public static int camelDx,camelDy;
		public static int camelShootAngle;
		public static int camelShootForce;
		
		public static boolean camelIsInWater;
		public static int physics_rocket;
		public static int physics_rocketSpeed;
		public static int physics_rocketSpeedAddTime, physics_rocketSpeedAdd;
		public static int physics_rocketTimesUsed;
		
		public static int physicsOldCheckX, physicsOldCheckY;
		public static short[] physicsTileCache;
		public static int physics_frame;
		public static boolean physics_burnRocket;
		public static int physicsDyingTime;
		
		public static int scriptEnabledKeys;
		public static int lastRocketSpeed;
		public static int smoothRocketAcc;
		
		public static int myGametime;
		
		public static int gameState;
		public static int gameTurn = 0;
		public static int gameRetry;
		public static int game_shootCount = 0;
		public static short showBoostKeyFlags;
		
		//custom stuff
		public static int currentArena;
		public static int currentStage;
		public static int currentMission;
		
		
		public static void mission_setValue (int idx, int value) {
			int realValue = mission_getValue (value);
			
			// Only local variables store the resolved realValue; script commands and camel
			// variables store the raw value as written in the script.
			if ((idx & 0x2000000) != 0)
				missionVariables[idx - 0x2000000] = realValue;
			else if ((idx & 0x10000000) != 0) {
				int command = idx & 0xFFFFFF;
				
				if (command == 12)
					mission_maxCollectibles = value;
				else if (command == 14)
					scriptEnabledKeys = value;
				else if (command == 19)
					mission_timeLimit = value * 40; // 40 ticks per second
				else if (command == 13)
					camelShootAngle = value == 0 ? 225 * 256 : (value == 1 ? 180 * 256 : 135 * 256);
				else if (command == 23) {
					showBoostKeyFlags = (short) value;
				}
				else if (command == 22)
					objectTable[mission_currentObject * 10 + 7] = value;
			}
			else if ((idx & 0x40000000) != 0)
				camelVariables[(idx & 0xFFF) - 100] = value;
		}
		
		/**
		 * Checks run in a fixed order: immediates 0 to 0x1FFFFFF, then object (-1 means the
		 * current one), group (-2 means the current one), local, global and camel flags. Anything
		 * unmatched reads as 0.
		 */
		public static int mission_getValue (int value) {
			if (value >= 0 && value < 0x2000000)
				// typical table constants (immediate values)
				return (int) value;
			else if ((value & 0x4000000) != 0 || value == -1)
				// scriptValue is object
				return mission_getObjectIndex (value);
			else if ((value & 0x8000000) != 0 || value == -2)
				// scriptValue is group
				return mission_getGroupIndex (value);
			else if ((value & 0x2000000) != 0)
				// scriptValue is local mission variable
				return missionVariables[value - 0x2000000];
			else if ((value & 0x10000000) != 0) {
				// scriptValue is global mission variable
				int cmd = value & 0xFFFFFF;
				
				if (cmd == 12)
					return mission_maxCollectibles;
				else if (cmd == 5)
					return -physics_retDp;
				else if (cmd == 6)
					return camelIsInWater ? 1 : 0;
				else if (cmd == 7)
					return physics_eventType;
				else if (cmd == 8 || cmd == 9) {
					// Commands 8 and 9 give the same answer: 2 on target, -10 otherwise.
					if (physics_camelOnTarget ())
						return 2;
					else
						return -10;
				}
				else if (cmd == 10)
					return gameState;
				else if (cmd == 14)
					return scriptEnabledKeys;
				else if (cmd == 15)
					return gameTurn;
				else if (cmd == 16)
					return physics_rocketTimesUsed;
				else if (cmd == 17)
					return gameRetry;
				else if (cmd == 18)
					return game_shootCount;
				else if (cmd == 19)
					return mission_timeLimit / 40;
				else if (cmd == 20)
					// 6 stages per arena, 5 missions per stage
					return (int) p_options[3 + currentArena * (6 * 5) + currentStage * 5 + currentMission];
				else if (cmd == 21)
					return physics_frame * 1000 / 40; // in milliseconds
				else if (cmd == 22)
					return objectTable[mission_currentObject * 10 + 7];
			}
			else if ((value & 0x40000000) != 0)
				// scriptValue is camel value
				return camelVariables[(value & 0xFFF) - 100];
			
			// not found
			return 0;
		}
		
		/**
		 * At depth 0, stops at an end-if (-7), and also at -8 or -9 when mayBeElse is set. The
		 * tokens -11 to -14 open a nested block that needs its own -7. The word at offset is
		 * checked first. Returns missionData.length when no match exists.
		 */
		public static int mission_findNextEndIf (int offset, boolean mayBeElse) {
			int recurseLevel = 0;
			
			while (offset < missionData.length) {
				if (recurseLevel == 0) {
					if (mayBeElse) {
						if (missionData[offset] == -7 || missionData[offset] == -8 || missionData[offset] == -9)
							return offset;
					}
					else if (missionData[offset] == -7)
						return offset;
				}
				else if (missionData[offset] == -7)
					recurseLevel--;
				
				if (missionData[offset] == -11 || missionData[offset] == -12 || missionData[offset] == -14 || missionData[offset] == -13)
					recurseLevel++;
					
				offset++;
			}
			
			return offset;
		}
			
		/**
		 * Returns how many words to skip from offset. It returns 0 when the condition holds. An
		 * else token (-9) is treated as a condition that always holds (0 == 0). An else-if token
		 * (-8) reads its op and two operands, then recurses from the last operand, so the skip
		 * covers them. Example: if the -8 token is at offset+5 and its condition holds, the result
		 * is 8.
		 */
		public static int mission_processConditional (int offset, int value1, int value2, int op) {
			int base = offset;
			
			if (!mission_checkConditional (value1, value2, op)) {
				int newOffset = mission_findNextEndIf (offset, true);
				
				if (newOffset >= missionData.length)
					return newOffset - base;
				else {
					if (missionData[newOffset] == -9) {
						value1 = 0;
						value2 = 0;
						op = -11;
					}
					else if (missionData[newOffset] == -8) {
						newOffset++;
						op = missionData[newOffset];
						newOffset++;
						value1 = mission_getValue (missionData[newOffset]);
						newOffset++;
						value2 = mission_getValue (missionData[newOffset]);
					}
					else if (missionData[newOffset] == -7) {
						return newOffset - base;
					}
					else {
						return newOffset - base;
					}
					
					return (newOffset - base) + mission_processConditional (newOffset, value1, value2, op);
				}
			}
			else
				return (offset - base);
		}
		
		public static boolean mission_checkConditional (int value1, int value2, int op) {
			if (op == -11 && value1 == value2) 	// equal to
				return true;
			else if (op == -12 && value1 != value2)   // not equal to
				return true;
			else if (op == -14 && value1 > value2)   // greater than
				return true;
			else if (op == -13 && value1 < value2)   // less than
				return true;
			
			return false;
		}
		
		public static int mission_getObjectIndex (int scriptValue) {
			if (scriptValue == -1)
				// the current object
				return mission_currentObject;
			else if ((scriptValue & 0x4000000) != 0)
				// scriptValue is really an object index
				return scriptValue - 0x4000000;
			else
				// scriptValue is not an object
				return -1;
		}
		
		public static int mission_getGroupIndex (int scriptValue) {
			if (scriptValue == -2)
				// the current group
				return mission_currentGroup;
			else if ((scriptValue & 0x8000000) != 0)
				// scriptValue is really a group index
				return scriptValue - 0x8000000;
			else
				// scriptValue is not a group
				return -1;
		}

	// -----------------------------------------------------------------------------------------------
		public static int mission_getObjectImage(int obj) {
			
			int imageFrame = 0;
			// Each image entry is 4 shorts: first image, frame count in the low byte of the
			// second, ticks per frame in the third.
			int base = objectTable[obj * 10 + 5] << 2;			
			// Field 6 holds the animation type in its top byte and the start time in its low 24
			// bits.
			int type = objectTable[obj * 10 + 6] >> 24;
			
			if (type == 0) // normal image
				return (int) tilemap_tiles[base];
			else { // animated
				int animationFrames = (int) (tilemap_tiles[base + 1] & 0xFF);
				short animTicks = tilemap_tiles[base + 2];
			
				if (animationFrames > 1)
					// we need to animate the image, gametime - animstarttime / milliseconds per frame
					imageFrame = (myGametime - (objectTable[obj * 10 + 6] & 0xFFFFFF)) / (int)animTicks + 1;

				if (type == 1) { // negative looping
					if (imageFrame >= animationFrames)
						imageFrame = 0;
				}
				else if (type == 2) { // negative hold
					if (imageFrame >= animationFrames)
						imageFrame = animationFrames - 1;
				}
				else if (type == 3) { // positive looping
					if (animationFrames != 0)
						imageFrame %= (int)animationFrames;
				}
				else if (type == 4) { // positive looping alternate
					if (animationFrames >= 3) {
						// Ping-pong with period (n - 1) * 2. For n = 4 the frames run 0 1 2 3 2 1.
						imageFrame %= (int)((animationFrames - 1) * 2);
						if (imageFrame >= animationFrames)
							imageFrame = animationFrames * 2 - 2 - imageFrame;
					}
					else if (animationFrames > 0)
						imageFrame %= (int)animationFrames;
				}
				else if (type == 5) { // positive hold
					imageFrame = animationFrames - (int)imageFrame + 1;
				
					if (imageFrame < 0)
						imageFrame = 0;
				}

				return (int) ((int) tilemap_tiles[base] + imageFrame);
			}
		}
		
		// per particle there are 8 integers
		// 0: 		x-coord
		// 1: 		y-coord
		// 2: 		x-speed
		// 3: 		y-speed
		// 4: 		type (1=smoke, 2=line, 3=boost, 4=star)
		// 5: 		ttl (frames left)
		// 6: 		collision (0=none, 1=bounce and gravity, 2=gravity only)
		// 7:		color
		static public void particles_init () {
			// Ring buffer of 220 slots with 8 ints each. When full, particles_add overwrites the
			// oldest slot.
			particles = new int[220 * 8];
			
			particles_reset();
		}
		
		static public void particles_free () {
			particles = null;
		}
		
		static public void particles_reset () {
			for (int i = 0; i < 220 * 8; i++)
				particles[i] = 0;
			
			particles_current = 0;
		}
		
		public static void particles_update () {
			for (int i = 0; i < 220; i++) {
				// Type 0 marks a free slot. Since ttl counts down to -1 before freeing, a particle
				// lives ttl + 1 updates.
				if (particles[i * 8 + 4] > 0) {
					particles[i * 8 + 0] += particles[i * 8 + 2];
					particles[i * 8 + 1] += particles[i * 8 + 3];
					
					if (particles[i * 8 + 6] != 0) {
						if (particles[i * 8 + 6] == 1) {// on collision
							if (physics_checkPointCollision (particles[i * 8 + 0], particles[i * 8 + 1])) {
								// particle hit a wall, so bounce it away (reverse and half the dy with gravity in mind)
								int dy = -particles[i * 8 + 3] >> 1;
								
								if (-physics_gravity < dy)
									dy = -physics_gravity;
								
								particles[i * 8 + 3] = dy;
								
								// line particles behave different
								if (particles[i * 8 + 4] == 2 && particles[i * 8 + 5] < 450)
									// line particles older than 50 frames die when blocked
									particles[i * 8 + 5] = 0;
							}
						}
						
						// apply gravity
						particles[i * 8 + 3] += physics_gravity;
					}
					
					particles[i * 8 + 5]--;
					
					if (particles[i * 8 + 5] < 0) {
						particles[i * 8 + 4] = 0;
					}
				}
			}
		}
		
		public static void particles_add (int posX, int posY, int dx, int dy, int partType, int ttl, int doCollision, int idx) {
			particles[particles_current * 8 + 0] = posX;
			particles[particles_current * 8 + 1] = posY;
			particles[particles_current * 8 + 2] = dx;
			particles[particles_current * 8 + 3] = dy;
			particles[particles_current * 8 + 4] = partType;
			particles[particles_current * 8 + 5] = ttl;
			particles[particles_current * 8 + 6] = doCollision;
			particles[particles_current * 8 + 7] = idx;
			particles_current = (particles_current + 1) % 220;
		}
		
		static public void particles_generateSmoke (int posX, int posY) {
			for (int i = 0; i < 3; i++) {
				particles_add (posX - 4096 + (MrGame.rand () & 8191),
							   posY - 4096 + (MrGame.rand () & 8191),
							   -63 + (MrGame.rand () & 127),
							   -127 - (MrGame.rand () & 255),
							   1, 30 + (MrGame.rand () & 31), 0, 0x00);
			}
		}
		
		public static void particles_generateSmokeForObjects (int posX, int posY) {
			for (int i = 0; i < 3; i++) {
				particles_add (posX - 4096 + (MrGame.rand () & 8191),
							   posY - 4096 + (MrGame.rand () & 8191),
							   -63 + (MrGame.rand () & 127),
							   -127 - (MrGame.rand () & 255),
							   1, 10 + (MrGame.rand () & 31), 0, 0x00);
			}
		}
		
		public static void particles_generateIce (int posX, int posY, int dx, int dy) {
			int let = 255 - (MrGame.rand () & 63);
			particles_add (posX, posY, dx, dy, 2, 500, 1, let << 16 | let << 8 | 0xFF);
		}
		
		public static void particles_generateBoost (int posX, int posY, int dx, int dy) {
			for (int i = 0; i < 4; i++) {
				// Multiplication binds before the shift, so this is (i * dx) << 3. Lifetimes for i
				// = 0 to 3 are 20, 30, 40 and 50.
				particles_add (posX + (i * dx << 3) - 2048 + (MrGame.rand () & 4095),
							   posY + (i * dy << 3) - 2048 + (MrGame.rand () & 4095),
							   dx, dy, 3, 50 - (3 - i) * 50 / 5, 0, 0x00);
			}
		}
		
		public static void particles_generateStars (int posX, int posY, int direction) {
			for (int i = 0; i < 5; i++) {
				// Positions come in pixels and are moved to 10-bit fixed point. The dy sum is
				// shifted as a whole: (-512 - r) << 2.
				particles_add (posX << 10, posY << 10,
					   direction * (256 + (MrGame.rand () & 511)) << 2,
					   -512 - (MrGame.rand () & 1023) << 2, 4, 100, 2, 0x00);
			}
		}
		
		static public void particles_paint() {
				
			// each particle is 8 integers in size
			for (int i = 0; i < 220; i++) {
				if(particles[i * 8 + 4] > 0) {
					// World x has 10 fractional bits and is scaled by 22/16 before the fraction is
					// dropped. Example: x = 16384 gives 22528 >> 10 = 22 pixels, centred in a 240
					// by 299 view.
					int screenX = (240 - tilemapStartX) / 2 + (((particles[i * 8 + 0] * 22 / 16) >> 10) + tilemapStartX - (cameraX >> 10));
					int screenY = (299 - tilemapStartY) / 2 + (((particles[i * 8 + 1] * 22 / 16) >> 10) + tilemapStartY - (cameraY >> 10));
				
					if (particles[i * 8 + 4] == 1) {
						// i * 6813 offsets each particle's phase so smoke does not spin in step.
						// The value is one of 0 to 3 and changes every 256 smoothtime.
						int rot = (smoothtime + i * 6813) >> 8 & 3;
						
						gfx_drawImage (3, screenX, screenY, 3, rot); // HCENTER | VCENTER
					}
					else if (particles[i * 8 + 4] == 2) {
						// Only dx is scaled and clamped to ±2048 for trail length; dy is used as
						// is.
						int dx = particles[i * 8 + 2] << 3;
						int dy = particles[i * 8 + 3];
						
						if (dx > 2048)
							dx = 2048;
						else if (dx < -2048)
							dx = -2048;
							
						int oldX = (240 - tilemapStartX) / 2 + (((particles[i * 8 + 0] - dx) * 22 / 16 >> 10) + tilemapStartX - (cameraX >> 10));
						int oldY = (299 - tilemapStartY) / 2 + (((particles[i * 8 + 1] - dy) * 22 / 16 >> 10) + tilemapStartY - (cameraY >> 10));
						
						p_activeGraphics.setColor (particles[i * 8 + 7]);
						p_activeGraphics.drawLine (screenX, screenY, oldX, oldY);
					}
					else if (particles[i * 8 + 4] == 3) {
						// A fresh ttl of 50 gives 3, clamped to 2, so image 1. A ttl below 17
						// gives image 3.
						int rot = particles[i * 8 + 5] * 3 / 50;
						
						if (rot > 2)
							rot = 2;
						if (rot < 0)
							rot = 0;
						
						gfx_drawImage (3 - rot, screenX, screenY, 3, (smoothtime + i * 6813) >> 7 & 3); // HCENTER | VCENTER
					}
					else if (particles[i * 8 + 4] == 4) {
						// Stars are drawn at their raw position with no camera offset.
						gfx_drawImage (46, particles[i * 8 + 0] >> 10, particles[i * 8 + 1] >> 10, 3, 0x00);
					}
				}
			}
		}

		public static void physics_killCamel() {

			camelVariables[13] |= 4;

			// bit 2 set: clear it and emit smoke once
			if ((camelVariables[13] & 2) != 0) {
				camelVariables[13] &= ~2;
				
				for (int i = 0; i < 3; i++)
					particles_generateSmokeForObjects (camelVariables[0], camelVariables[1] - 36491);
			}

			setVibra (20 * 8);
			camelDx = 0;
			camelDy = -11 * 512;
			physicsDyingTime = myGametime;
		}

		public static void physics_init() {
			physics_touchedTiles = new short[9];
			physicsTileCache = new short[9];
		}
		
		public static void physics_free() {
			physics_touchedTiles = null;
			physicsTileCache = null;
		}

		public static void physics_initCamelShoot() {
			// The angle is degrees times 256; >> 8 and % 360 keep the index inside the 360-entry
			// tables.
			camelVariables[2] = sinTbl[(camelShootAngle >> 8) % 360] * camelShootForce >> 16;
			camelVariables[3] = cosTbl[(camelShootAngle >> 8) % 360] * camelShootForce >> 16;
			
			physics_stopped = false;
			physics_gravity = 2560 / 16;
			physics_rocket = 0;
			physics_rocketSpeed = 0;
			camel_reset();
			physicsOldCheckX = -1;
			physicsOldCheckY = -1;
			physics_rocketSpeedAdd = 0;
			physics_rocketSpeedAddTime = myGametime;
			physics_rocketTimesUsed = 0;
			lastRocketSpeed = 0;
			smoothRocketAcc = 0;
			physics_burnRocket = false;
			
			camelIsInWater = false;
		}
		
		public static boolean physics_camelOnTarget() {
			int objectTile = 0;
			
			// Cache entries 6 to 8 hold an object reference when bit 0x4000 is set, with the
			// object index in the low 13 bits. Field 2 of that object must equal 2 to count as the
			// target.
			if ((physicsTileCache[6] & 0x4000) != 0)
				objectTile = objectTable[(physicsTileCache[6] & 0x1FFF) * 10 + 2];
			
			int objectTile2 = 0;
			
			if ((physicsTileCache[7] & 0x4000) != 0)
				objectTile2 = objectTable[(physicsTileCache[7] & 0x1FFF) * 10 + 2];
			
			int objectTile3 = 0;
			
			if ((physicsTileCache[8] & 0x4000) != 0)
				objectTile3 = objectTable[(physicsTileCache[8] & 0x1FFF) * 10 + 2];
				
			int onTarget = objectTile2;
			
			// The middle entry wins. If it is empty, x within the 16-unit tile picks a side: below
			// 8 uses entry 8, otherwise entry 6.
			if (objectTile2 == 0) {
				if ((camelVariables[0] >> 10 & 15) < 8)
					// pick the neighbour tile by the position inside the tile
					onTarget = objectTile3;
				else
					onTarget = objectTile;
			}
			
			return onTarget == 2;
		}
		
		public static void physics_doMultiplayerPhysics () {
			if ((camelVariables[13] & 4) != 0) {
				// simulate dying fall across canvas
				if (myGametime - physicsDyingTime > 500) { // wait a while before beginning the fall
					// accelerate
					camelVariables[1] += camelVariables[3];
					camelVariables[3] += 25600 >> 6;

					// The fall ends at (tilemap_height + 3) * 16384, past the bottom of the map.
					if (camelVariables[1] > (tilemap_height + 3) * (1 << (20 - 6))) {
						camelVariables[13] |= 8;

						game_changeState (21); // game over
						physics_stopped = true;
					}
					else
						physics_stopped = false;
				}
			}
			else { // the normal case
				// fetch camel's current values
				camelX = camelVariables[0];
				camelY = camelVariables[1];
				camelDx = camelVariables[2];
				camelDy = camelVariables[3];

				physics_doPhysics ();

				// write back to camel structure
				camelVariables[0] = camelX;
				camelVariables[1] = camelY;
				camelVariables[2] = camelDx;
				camelVariables[3] = camelDy;
				// Bit 1 is only ever set here, never cleared.
				camelVariables[13] |= (physics_stopped ? 0 : 1);
			}

			if (physics_stopped) {
				// Stop scripts are held back while the rocket still has speed off target and key
				// flag 16 is enabled.
				if ((physics_rocketSpeed != 0 && !physics_camelOnTarget ()) && (scriptEnabledKeys & 16) != 0) {
					// rocket still active off target: stop scripts are not run
				}
				else if (missionStopIndex != -1) {
					// mission stop scripts
					mission_processCommands (missionStopIndex, -1); // -1=no group
				}
			}

			physics_frame++;
			
			if (mission_timeLimit > 0) {
				mission_timeLimit--;
				
				if (mission_timeLimit == 0) {
					// On target at zero, the limit is set back to 1, so the check repeats every
					// frame instead of ending the game.
					if (!physics_camelOnTarget ()) {
						game_changeState (28); // time is up
					}
					else
						mission_timeLimit++;
				}
			}
		}

}
