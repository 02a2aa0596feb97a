import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable
 {

	public static int[] sinTbl; // sine table
	public static int[] cosTbl; // cosine table
	public static int tilemap_width;
	public static int tilemap_height;
	public static short[] tilemap_tiles;
	public static short[] tilemap_tilemap;
	public static int[] tilemap_tilegroup_status; // time when group status-changed
	public static int[] camelVariables;
	public static int camelAngle;		
	public static int camelAngleV;
	public static int[] objectTable;
	
	public static boolean physics_collided;
	public static boolean physics_stopped;
	public static int physics_retPosx;
	public static int physics_retPosy;
	public static int physics_retNorx;
	public static int physics_retNory;
	public static int physics_retVelx;
	public static int physics_retVely;
	public static int physics_retTile;
	public static int physics_retTileData;
	public static int physics_retDp;
	public static int physics_gravity;
	public static int physics_lastTimeMoved;
	public static int physics_eventType;
	public static int physics_tmpNorx;
	public static int physics_tmpNory;
	public static int physics_tmpTile;
	public static int physics_tmpTileData;
	public static short[] physics_touchedTiles;

	public static int camelX;
	public static int camelY;
	public static int camelDx;
	public static int camelDy;
	
	public static int camelShootAngle;	 	// rocket shooting angle
	public static boolean camelIsInWater;
	
	public static int physics_rocketSpeed;
	public static int physics_rocketSpeedAddTime;
	public static int physics_rocketSpeedAdd;
	public static int physics_rocketTimesUsed;
	public static int physics_bmpNorx;
	public static int physics_bmpNory;
	public static int physicsOldCheckX;
	public static int physicsOldCheckY;
	public static short[] physicsTileCache;
	public static int physics_frame;
	public static boolean physics_burnRocket;
	public static int scriptEnabledKeys;

	public static int creditsState; 
	public static int myGametime;



/**
*  Handles the physics and collisions of the camel object
*/ 

public static void physics_doPhysics() { // - MAIN CAMEL PHYSICS MOVEMENT ROUTINE
	
	// Kill the camel if it has fallen below the map
	if (camelY > ( (tilemap_height*16 - 1) << 10)) {
		physics_killCamel();
		return;
	}
	// get the location of the current tile camel is on
	int posx = (camelX >> 10) + 8; int ltx = posx >> 4;														
	int posy = (camelY >> 10) + 8; int lty = posy >> 4;															
			
	int vx = 0;
	int vy = physics_gravity;
	
	// Is rocket burning?
	if (physics_burnRocket && physics_rocketSpeed != 0) { 
		camel_burnRocket();				
		// Velocity to zero
		camelDx = 0;				
		camelDy = 0;
		// Rocket impulse scales linearly with charge: at 17000 it is the table value times 12000
		// >> 16, and at 8500 it is half of that. The angle is stored in degrees << 8.
		vx += (sinTbl[(camelShootAngle >> 8) % 360] * 12000 >> 16) * physics_rocketSpeed / 17000;
		vy += (cosTbl[(camelShootAngle >> 8) % 360] * 12000 >> 16) * physics_rocketSpeed / 17000;	
		physics_rocketSpeed = 0;
		physics_rocketTimesUsed++;
	}
	
	physics_burnRocket = false;
	
	// Check if we're in water
	int waterLength = 0;
	camelIsInWater = false;
	
	// Bit 0x8000 of a map cell marks water. The column scan below stops at the first dry tile.
	if ((tilemap_tilemap[tilemap_coordToIndex(ltx, lty + 1)] & 0x8000) != 0) {
		waterLength += physics_gravity;
		camelIsInWater = true;
	}
	
	int hh = lty - 5;
	
	if (hh < 0) {
		hh = 0;
	}
	
	for (int y = lty; y >= hh; y--) {
		if ((tilemap_tilemap[tilemap_coordToIndex(ltx, y)] & 0x8000) != 0) {
			waterLength += physics_gravity;
			camelIsInWater = true;	
		} else {
			break;
		}
	}
	
	// Multiplying by 256 and shifting by 8 leaves waterLength unchanged, so each water tile
	// cancels one gravity step. The tile below plus up to six in the column give up to seven,
	// which lifts the camel.
	vy = (vy) - ((waterLength * 256) >> 8);
	
	int ox = camelX;
	int oy = camelY;
	
	physics_interpolatePosition(camelX, camelY, camelDx, camelDy);
	
	camelX = physics_retPosx;
	camelY = physics_retPosy;
	
	if (physics_collided && physics_retDp < -2048) {
		physics_eventType = 0;
		mission_handleEvent(physics_retTileData);
	}
	
	if (physics_collided) {
	
		if ((tilemap_tiles[((physics_retTile & 255) << 2) + 3] >> 8) == 3 && physics_retDp < -128) { // Collide with ice
			particles_generateIce(camelX, camelY + 8192, -physics_retVelx >> 2, (physics_retVely >> 2) - (rand() & 1023));
		} else
			if (physics_retDp < -2048) {
				particles_generateSmoke(camelX, camelY);
			}

		if (physics_retDp < -1024 ) {
			if (physics_retDp < -8000) {	
				camelVariables[10]+= 100;
				
				camel_addScoreItem(100, camelX, camelY);
				
				if (creditsState == -1) {
				
					setVibra(160);
				}	
			} else {
				if (physics_retDp < -5000) {			
					camelVariables[10] += 25;
					camel_addScoreItem(25, camelX, camelY);
				} 
			}
		}
		
		if (physics_rocketSpeed < 17000 && physics_retDp < -2048 && ((scriptEnabledKeys & 0x10) != 0)) {
			
			int oldSpeed = physics_rocketSpeed;
			// Charge grows with impact depth and shrinks as it nears full. From 0 with dp -3000 it
			// adds 3000; from 8500 with dp -3000 it adds 1500.
			physics_rocketSpeed -= (physics_retDp * (17000 - physics_rocketSpeed)) / 17000;
			
			if (physics_rocketSpeed > 17000) {
				physics_rocketSpeed = 17000;
			}
			
			physics_rocketSpeedAdd = physics_rocketSpeed - oldSpeed;
			physics_rocketSpeedAddTime = myGametime;
		}
		
		physics_calculateResponse(camelDx, camelDy, vx, vy);
		
		camelDx = physics_retVelx;
		camelDy = physics_retVely;
		
		if (physics_retTileData == 0) {
			
			// Bits 8-12 of a plain map tile (no object data) pick a tile group whose status time
			// is stamped.
			int sou = (physics_retTile & 0x1f00) >> 8;
			if (sou > 0) {
				tilemap_tilegroup_status[sou] = myGametime;
			}
		}
		
	} else {
	
		camelDx = camelDx + vx;
		camelDy = camelDy + vy;
	
	}
	
	// In water, set new drag force
	if (camelIsInWater) {
		// Water drag per frame is about 3% horizontal (248/256) and 5.5% vertical (242/256).
		camelDx = (camelDx * 248) >> 8;
		camelDy = (camelDy * 242) >> 8;
		// Maps the angle to -180..180 so the spin pull always turns the camel back toward zero.
		int angle = camelAngle >> 8;
		if (angle > 180) {
			angle = -(360 - angle);
		}
		camelAngleV -= angle << 2;		
		camel_addForce(0, physics_gravity, 250);
	}
	
	physics_eventType = 1;
	physics_retDp = 0;
	
	for (int i = 0; i < 9; i++) { 
	
		if (physics_touchedTiles[i] != 0) { 
	
			if (objectTable[((physics_touchedTiles[i] & 0x1fff) * 10) + 4] != 0) { 
	
				mission_handleEvent(physics_touchedTiles[i]);
	
			}
	
		}
	
	}
	
	// Check collision on the new collision position
	if (physics_collided) {
		// Retries the move with the post-bounce velocity. The position is kept only if that move
		// is free.
		physics_interpolatePosition(camelX, camelY, camelDx, camelDy);
		
		if (!physics_collided) {

			camelX = physics_retPosx;
			camelY = physics_retPosy;
		}
	}
	
	// Check if camel's stopped
	if (dist(camelX - ox, camelY - oy) > 1024) {
		physics_lastTimeMoved = physics_frame;
	} else {
		if ((physicsTileCache[4] & 0x8000) == 0 && physics_frame - physics_lastTimeMoved > 40) {
	
			if (dist(camelDx, camelDy) < 1024) {
				physics_stopped  = true;
			} else {
				physics_stopped = false;
			}
		} else {
			physics_stopped = false;
		}
	}
	
} // END OF MAIN CAMEL MOVE METHOD


/**
* Get the collision information of the given tile
*/ 
public static int physics_getCollisionData(int touchIndex, int tile_x, int tile_y) {

	// Clears bits 0x8000 and 0x2000. Bit 0x4000 means the low 13 bits index a 10-int objectTable
	// record, whose fields 3 and 4 must both be non-zero for it to collide, and whose field 5
	// gives the tile used for shape and material.
	int tile  = tilemap_tilemap[tilemap_coordToIndex(tile_x, tile_y)] & ~0xa000;
	
	if (tile == 0) {
		return 0;
	} 

	physics_retTileData = 0;
	
	if ((tile & 0x4000) != 0) {
		if (objectTable[((tile & 0x1fff) * 10) + 4] == 0 || objectTable[((tile & 0x1fff) * 10) + 3] == 0) {
			return 0;
		}
		physics_touchedTiles[touchIndex] = (short)tile;
		physics_retTileData = tile;		
		tile = objectTable[((tile & 0x1fff) * 10) + 5];
	} 
		
	physics_retTile = tile;
	
	// Each tile has 4 shorts. In the fourth, the low byte is the collision shape and the high byte
	// the material (3 is ice, 2 bumps).
	return tilemap_tiles[((tile & 255) << 2) + 3] & 255;
	
}

/**
* Get the collision information of the given tile 
*/
public static int physics_getCollisionData(int touchIndex)  
{
	int tile = physicsTileCache[touchIndex];
	
	physics_retTileData = 0;
	
	if ((tile & 0x4000) != 0) {

		if (objectTable[((tile & 0x1fff) * 10) + 4] == 0 || objectTable[((tile & 0x1fff) * 10) + 3] == 0) {

			return 0;

		}
		
		physics_touchedTiles[touchIndex] = (short)tile;
		physics_retTileData = tile;	
		tile = objectTable[((tile & 0x1fff) * 10) + 5];

	}
	
	physics_retTile = tile;
	
	return tilemap_tiles[((tile & 255) << 2) + 3] & 255;

}


/**
* Checks if the tile in given rotation makes basically a full block
*/ 
public static int physics_checkForFullBlock(int rotation, int tileType) {
	
	// Rotation is the neighbour's direction from the camel: 0 centre, 1 top-left, then clockwise
	// to 8 left. Returns 1 when the tile's solid side faces the camel, so it can be handled as a
	// full block.
	int originalType = tileType;
	
	switch (tileType) {
		case 10: return tileType;  // Ball
		case 11:  // Up-heavy elliptic shapes
			if (rotation < 7 && rotation != 1) {
				return tileType;
			} else {
				return 1;
			}
	
		case 12:  // Down-heavy elliptic shapes					
			if (rotation >= 3 && rotation <= 5) {
				return 1;
			} else {
				return tileType;
			}
	}
	
	// Types 6-9 map onto the 2-5 cases.
	if (tileType >= 6) {
		tileType -= 4;  // Group half-blocks and corners to same
	}
	
	switch (rotation) {
		case 1:  if (tileType != 5) {
			return 1;
		} 
	
		break;
		
		case 2:  if (tileType != 5 && tileType != 2) {
			return 1;
		} 
	
		break;
		
		case 3:  if (tileType != 2) {
			return 1; 
		} 
	
		break;
		
		case 4:  if (tileType != 2 && tileType != 3) {
			return 1;
		} 
	
		break;
		
		case 5:  if (tileType != 3) {
			return 1;
		} 
	
		break;
		
		case 6:  if (tileType != 3 && tileType != 4) {
			return 1;
		} 
	
		break;
		
		case 7:  if (tileType != 4) {
			return 1;
		} 
	
		break;
		
		case 8:  if (tileType != 4 && tileType != 5) {
			return 1;
		} 
	
		break;
	

	}
	
	return originalType;
}


public static boolean physics_check45AngleCollision(int rotation, int tileType, int px, int py) {

	// 724 is 1024/√2, a unit diagonal normal.
	int nx = 724;
	int ny = -724;
	
	if (tileType == 2 || tileType == 3) { // Horizontal flip
		px = 16 - px;
		nx = -nx;
	}
	
	if (tileType == 2 || tileType == 5) { // Vertical flip
		py = 16 - py;
		ny = -ny;
	}
	
	// 450 is 2·15², so k is the fraction, 0..1024, of the projection of (px,py) onto the diagonal
	// from (0,0) to (15,15). Clamping it gives the nearest point on that segment.
	int k = ((15*px) + (15*py) << 10) / 450 ;
	
	if (k < 0) { 
		px -= (0); 
		py -= (0); 
	} else {
		if (k > 1024) {
			px -= ((15 << 10)>>10); 
			py -= ((15 << 10)>>10); 
		} else {
			px -= ((15*k)>>10); 
			py -= ((15*k)>>10); 
		}
	}
	
	int dst = (px*px) + (py*py);
	
	// Hits when within 12 pixels of the slope line.
	if (dst < (12 >> 0)*(12 >> 0)) {
	
		physics_retNorx = nx;
		physics_retNory = ny;
		return true;
	} 
	
	return false;
}

public static boolean physics_checkRoundTileCollision(int rotation, int tileType, int px, int py)  {

	int r = 16;
	int r2 = 10;
	
	if (tileType == 6 || tileType == 7) { // expand these to deal also with box
		px -= (16);
	}
	
	if (tileType == 7 || tileType == 8) {
		py -= (16);
	}
	
	
	if (tileType == 10) {
		px -= (16 >> 1); py -= (16 >> 1); r /= 2; 		// Balls
	} else  {
		if (tileType == 11) {
			px -= (16); px /= 2; py -= (16 >> 1); r /= 2; 	// Q/T
		} else {
			if (tileType == 12) {
				px /= 2; py -= (16 >> 1); r /= 2; 	// P/T
			}	
		}
	}
	
	// Collides within tile radius plus 10, 26 pixels for full corners. Types 11 and 12 halve x,
	// making the shape an ellipse twice as wide as tall.
	int rr2 = (r+r2)*(r+r2);
	
	if ((px*px + py*py) < rr2) {
		int nx = px << 10;
		int ny = py << 10;
		
		// +17 avoids dividing by zero and keeps the normal just under 1024.
		int len = dist(nx, ny) + 17;
		if (len > 1) {
			nx = (nx << 10) / len;
			ny = (ny << 10) / len;
		}
		physics_retNorx = nx;
		physics_retNory = ny;
		return true;
	}
	
	return false;
} 


public static void physics_calcCornerNormal(int rotation, int px, int py) {
	px = px - (16 >> 1);
	py = py - (16 >> 1);
	
	int nx = (1 << 10);
	int ny = (1 << 10);
		
	
	if (rotation == 3 || rotation == 5) {
		px = -px;
		nx = -nx;
	}
	
	if (rotation == 5 || rotation == 7) {
		py = -py;
		ny = -ny;
	}
	
	// px and py are relative to the tile centre. The axis with the larger offset wins, and a tie
	// gives the diagonal.
	if (px == py) {
		nx = (nx * 724) >> 10;
		ny = (ny * 724) >> 10;
	}
	
	if (px < py) {
		nx = 0;
	} else {
		if (px > py) {
			ny = 0;	
		}
	}
	
	physics_retNorx = nx;
	physics_retNory = ny;
} 


public static boolean physics_checkTileCollision(int rotation, int tile, int px, int py) {

	if (tile != 0) {
		int tileType = physics_checkForFullBlock(rotation, tile);
		if (tileType == 1) {
			if ((rotation & 1) == 1) {
				// Corner block
				physics_calcCornerNormal(rotation, px, py);
			} else {
				switch (rotation) {
					case 2: physics_retNorx = 0; physics_retNory = (1 << 10); break;
					case 4: physics_retNorx = -(1 << 10); physics_retNory = 0; break;
					case 6: physics_retNorx = 0; physics_retNory = -(1 << 10); break;
					case 8: physics_retNorx = (1 << 10); physics_retNory = 0; break;
				}
				
			}
			
			return true;
			
		} else {
			if (tileType <= 5 ) {
				if (physics_check45AngleCollision(rotation, tileType, px, py)) {
					return true;
				}
			} else {
				if (physics_checkRoundTileCollision(rotation, tileType, px, py)) {
					return true;
				}
			}
		}
	}
	
	return false;
}

/*
	Add normal from given collision data
*/

public static void physics_addNormal() {

	physics_tmpNorx += physics_retNorx;
	physics_tmpNory += physics_retNory;
	physics_tmpTile = physics_retTile;
	physics_tmpTileData = physics_retTileData;
	// Type 2 tiles store their normal for a push in physics_calculateResponse and add 1% (170)
	// rocket charge per contact.
	if ((tilemap_tiles[((physics_retTile & 255) << 2) + 3] >> 8) == 2) {
		physics_bmpNorx = physics_retNorx;
		physics_bmpNory = physics_retNory;
		if (physics_rocketSpeed < 17000 && ((scriptEnabledKeys & 0x10) != 0)) {
			physics_rocketSpeed += 170; 
			physics_rocketSpeedAdd = 170;
			physics_rocketSpeedAddTime = myGametime;
		}
	}
}


/*
	Check collisions around the object
*/ 

public static boolean physics_checkCollisions(int x, int y, int dx, int dy) {

	// Positions are pixels << 10. Adding 8 moves to the camel's centre, and px/py are the 0..15
	// offset inside that tile.
	int posx = (x >> 10) + 8;
	int posy = (y >> 10) + 8;
	
	int px = (posx & 0xf);
	int py = (posy & 0xf);
	
	// get the location of the current tile camel is on
	int tile_x = (posx >> 4);														
	int tile_y = (posy >> 4);															
	
	// Cache tiles if necessary
	if (tile_x != physicsOldCheckX || tile_y != physicsOldCheckY) {
		int i = 0;
		int hh = tilemap_width*tilemap_height;
		int group_y = (tile_y * tilemap_width);
		for (int y2 = -tilemap_width; y2 <= tilemap_width; y2 += tilemap_width) {
			for (int x2 = -1; x2 <= 1; x2++) {
				int pos_x = (tile_x + x2);
				int pos_y = (group_y + y2);
				if (pos_x < 0) {
					pos_x = 0;
				} else {
					if (pos_x >= tilemap_width) {
						pos_x = tilemap_width-1;
					}
				}
		
				if (pos_y < 0) {
					pos_y = 0;
				} else {
					if (pos_y >= hh) {
						pos_y = hh-tilemap_width;
					}
				}
		
				physicsTileCache[i] = (short)(tilemap_tilemap[pos_x + pos_y] & 0x5fff);
				i++;
			}
		}
		
		physicsOldCheckX = tile_x;
		physicsOldCheckY = tile_y;
	}
	
	int tn = 0;
	
	physics_tmpNorx = 0;
	physics_tmpNory = 0;
	physics_tmpTile = 0;
	physics_tmpTileData = 0;
	physics_bmpNorx = 0;
	physics_bmpNory = 0;
	
	for (int i = 0; i < 9; i++) { 
		physics_touchedTiles[i] = 0;
	}
	
	// Offsets of the camel relative to a neighbour tile's origin.
	int left8 = (px) - (16);
	int top8 = (py) - (16);
	
	int width8 = (px) + (16);
	int height8 = (py) + (16);
	
	// check all sides of the camel
	
	if (physicsTileCache[3] != 0 && px < (10)) { // left
	
		if (physics_checkTileCollision(8, physics_getCollisionData(3), width8, py)) {
			tn++;
			physics_addNormal();
		}
	
	}
	
	if (physicsTileCache[5] != 0 && px >= (6)) { // right

		if (physics_checkTileCollision(4, physics_getCollisionData(5), left8, py)) {
			tn++;
			physics_addNormal();
		}
	
	}
	
	if (physicsTileCache[1] != 0 && py < (10)) { // top 

		if (physics_checkTileCollision(2, physics_getCollisionData(1), px, height8)) {
			tn++;
			physics_addNormal();
		}
	
	}
	
	if (physicsTileCache[7] != 0 && py >= (6)) { // bottom

		if (physics_checkTileCollision(6, physics_getCollisionData(7), px, top8)) {
			tn++;
			physics_addNormal();
		}
	}
	
	int p = (px*px);
	int q = (py*py);
	
	int r = (15-px);
	int r2 = r*r;
	
	int s = (15-py);
	int s2 = s*s;
	
	// and the corners
	
	// top left
	if (physicsTileCache[0] != 0 && p + q < 100) { 
		if (physics_checkTileCollision(1, physics_getCollisionData(0), width8, height8)) {
			tn++;
			physics_addNormal();
		}
	}
	
	// bottom right
	if (physicsTileCache[8] != 0 && r2 + s2 < 100) {
		if (physics_checkTileCollision(5, physics_getCollisionData(8), left8, top8)) {
			tn++;
			physics_addNormal();
		}
	}
	
	// top right
	if (physicsTileCache[2] != 0 && r2 + q < 100) {
		if (physics_checkTileCollision(3, physics_getCollisionData(2), left8, height8)) {
			tn++;
			physics_addNormal();
		}
	}
	
	// bottom left
	if (physicsTileCache[6] != 0 && p + s2 < 100) {
		if (physics_checkTileCollision(7, physics_getCollisionData(6), width8, top8)) {
			tn++;
			physics_addNormal();
		}
	}
	
	// center
	if (physicsTileCache[4] != 0  && physics_checkTileCollision(0, physics_getCollisionData(4), px, py)) {
		tn++;
		physics_addNormal();
	}

	if (tn > 0) {
	
		// Sums all contact normals and rescales to about 1024. With several contacts, tile and
		// data come from the last one added.
		int len = dist(physics_tmpNorx, physics_tmpNory) + 17;
		
		if (len > 1) {
			physics_tmpNorx = (physics_tmpNorx << 10) / len;
			physics_tmpNory = (physics_tmpNory << 10) / len;
		}
		
		physics_retNorx = physics_tmpNorx;
		physics_retNory = physics_tmpNory;
		physics_retTile = physics_tmpTile;
		physics_retTileData = physics_tmpTileData;
		
		return true;
	}
	
	return false;
}

/**
*  Given action-vector and the normal vector, calculate response movement for colliding object
*/
public static void physics_calculateResponse(int ex, int ey, int dx, int dy) { // calculate movement vector from bouncing down

	// Spin comes from the cross product of velocity and normal, then damped by 180/256 unless on
	// ice.
	int tType = tilemap_tiles[((physics_retTile & 255) << 2) + 3] >> 8;
	
	if (tType != 3) { // not on ice
		camelAngleV += (ey*physics_retNorx - ex*physics_retNory)/2550;
		camelAngleV = (camelAngleV * 180) >> 8;
	}

	int a1 = 45;
	int a2 = 8;
	
	switch (tType) {
		case 1: a1 = 5; a2 = 20; break;
		case 2: a1 = 25; a2 = 15; break;
		case 3: a1 = 55; a2 = 2; break;
	}
	
	// simple collision
	
	int dp = physics_retDp;
	
	if (dp < 0) {
		// dp is the normal speed. Subtracting it twice (>> 9) mirrors the velocity, then a1/64 of
		// it is taken back. The default 45 keeps 19/64 of the bounce, type 1 keeps 59/64 and ice
		// 9/64.
		int vx0 = ex - ((physics_retNorx*dp) >> 9);
		int vy0 = ey - ((physics_retNory*dp) >> 9);
		
		int vx1 = vx0 + ((physics_retNorx*dp*a1) >> 16);
		int vy1 = vy0 + ((physics_retNory*dp*a1) >> 16);
		
		int vx = vx1 + dx;
		int vy = vy1 + dy;
		
		// Forces the outward normal speed to at least 16 units (1 << 14 over a 1024 normal).
		dp = ((vx*physics_retNorx + vy*physics_retNory) - (1 << 14)) >> 10;
		
		if (dp < 0) {
			vx = vx - ((physics_retNorx*dp) >> 10);
			vy = vy - ((physics_retNory*dp) >> 10);
		}
		
		// Contact friction is s/m. With the default a2 8, speed 0 gives 56/256 and speed ≥384
		// gives 56/64, so slow contacts stop quickly.
		int m = (1 << 8) - (dist(vx, vy) >> 1);
		if (m < (1 << 6)) {
			m = (1 << 6);
		}
		
		int s = (1 << 6) - a2;

		vx = (vx*s)/m;
		vy = (vy*s)/m;
		
		ex = vx;
		ey = vy;
	}  else { // no collision
		ex = ex + dx;
		ey = ey + dy;
	}

	ex = ex + (((physics_bmpNorx)*25) >> 3);
	ey = ey + (((physics_bmpNory)*25) >> 3);
	
	// Caps each axis at 15 pixels per frame.
	if (ex < -((60 << 10) >> 2)) {
		ex = -((60 << 10) >> 2);
	}
	
	if (ex > ((60 << 10) >> 2)) {
		ex = ((60 << 10) >> 2);
	}
	
	if (ey < -((60 << 10) >> 2)) {
		ey = -((60 << 10) >> 2);
	}
	
	if (ey > ((60 << 10) >> 2)) {
		ey = ((60 << 10) >> 2);
	}
	
	physics_retVelx = ex;
	physics_retVely = ey;
	
}

/**
* Function interpolates entity position between its current position and the given speeds.
* it will increase the entity position in small increments to ensure that it doesn't jump
* through walls.
*/
public static void physics_interpolatePosition(int px, int py, int speedX, int speedY) {

	if (!physics_checkCollisions(px + speedX, py + speedY, speedX, speedY)) {
		physics_retPosx = px + speedX;
		physics_retPosy = py + speedY;
	
		physics_collided = false;
		return;
	}
	
	int ox = px;
	int oy = py;
	
	// One step per pixel along the longer axis, so no step skips a 16-pixel tile. Under one pixel
	// of movement gives zero steps and the position does not change.
	int dx = (px>>10) - ((px + speedX)>>10);
	int dy = (py>>10) - ((py + speedY)>>10);
	
	int steps;
	
	dx = abs(dx);
	dy = abs(dy);
	
	if (dx > dy) {
		steps = dx;
	} else {
		steps = dy;
	}
	
	for (int i = 1; i <= steps; i++) {
		 
		ox = px + (i*speedX)/steps;
		oy = py + (i*speedY)/steps;
		
		if (physics_checkCollisions(ox, oy, speedX, speedY)) {
		
			physics_retDp = (physics_retNorx*speedX + physics_retNory*speedY) >> 10;
			
			// Only contacts moving into the surface stop the move. The result is the last free
			// step, which may be the start point.
			if (physics_retDp < 0) { 
				// new position
				i--;
				physics_retPosx = px + (i*speedX)/steps;
				physics_retPosy = py + (i*speedY)/steps;
				physics_collided = true;
				return;
			}
		}
	}	// End of steps

	physics_retPosx = ox;
	physics_retPosy = oy;
	physics_collided = false;
} // END OF MAIN COLLISION ROUTINE

/**
* Check collision on just single point in similar manner than camel vs. world
*/

public static boolean physics_checkPointCollision(int px, int py) {
	int x = (px >> 10) + 8;
	int y = (py >> 10) + 8;
	int px2 = (x & 0xf);
	int py2 = (y & 0xf);
	
	return physics_getCollisionData(0, x / 16, y / 16) != 0;
}


public static int noise(int random) {  
	random = (random << 13) ^ random;
	// Masking with 2147483647 clears the sign bit, so the result is never negative. The
	// multiplications wrap on overflow.
	return (random * (random * random * 15731 + 789221) + 1376312589) & 2147483647;
}



	
}
