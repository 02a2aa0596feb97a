import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas
 implements Runnable {
 public static int[] p_indexTable3;
 public static Graphics p_activeGraphics;
 public static int[] sinTbl;
 public static int[] cosTbl;
 public static int tilemap_width;
 public static int tilemap_height;
 public static short[]
 tilemap_tiles;
 public static short[] tilemap_tilemap;
 public static int tilemap_type;
 public static int[] tilemap_tilegroup_status;
 public static int[] tilemap_tilegroup_duration;
 public static int tilemapStartX;
 public static int tilemapStartY;
 public static int tilemapBorder1;
 public static int tilemapBorder2;
 public static int tilemapBorder3;
 public static int tilemapBorder4;
 public static int tilemapBorder5;
 public static int tilemapBorder6;
 public static int tilemapBorder7;
 public static int tilemap_currentLoadedTilemap;
 public static int[] camelVariables;
 public static int[] camelAnimPositions;
 public static int[] camelLimbs;
 public static int camelUpdateCounter;
 public static int camelAngle;
 public static int camelAngleV;
 public static int camelXPos;
 public static int camelYPos;
 public static int camelOldFx;
 public static int camelOldFy;
 public static int[] camelRider;
 public static int camelScoreItemX;
 public static int camelScoreItemY;
 public static int camelScoreItem;
 public static int camelGotStarTime;
 public static int cameraX;
 public static int cameraY;
 public static int[] objectTable;
 public static int camelShootAngle;
 public static int myGametime;
 public static int[] levelData;
 public static int currentArena;
 public static int currentStage;

 public static void tilemap_setTilesetData(int addvalue) {
  // Entries are 4 shorts per tile, and tile 0 is skipped. Negative image values are never shifted.
  for (int i = 4; i < tilemap_tiles.length; i += 4) {
   if (tilemap_tiles[i] >= 0) {
    tilemap_tiles[i] += addvalue;
   }
  }
  // Tiles 47 and 48 always get these fixed images, whatever offset was just applied.
  tilemap_tiles[47 * 4] = 89;
  tilemap_tiles[48 * 4] = 90;
 }

 public static void tilemap_setType(int itype) {
  if (tilemap_type != itype) {
   switch (tilemap_type) {
   case 1:
    // Remove the old type's first-tile offset before the new one is added. Otherwise offsets pile
    // up on every switch. Types outside 1-3 get offset 0 and no graphics group.
    tilemap_setTilesetData(-tilemap_getFirstTile(tilemap_type));
    gfx_unloadGroup(7);
    break;
   case 2:
    tilemap_setTilesetData(-tilemap_getFirstTile(tilemap_type));
    gfx_unloadGroup(5);
    break;
   case 3:
    tilemap_setTilesetData(-tilemap_getFirstTile(tilemap_type));
    gfx_unloadGroup(6);
    break;
   } // switch
   switch (itype) {
   case 1:
    gfx_loadGroup(7);
    break;
   case 2:
    gfx_loadGroup(5);
    break;
   case 3:
    gfx_loadGroup(6);
    break;
   } // switch
   tilemap_setTilesetData(tilemap_getFirstTile(itype));
   tilemap_type = itype;
  }
 }

 public static void tilemap_reset() {
  for (int i = 0; i < 32; i++) {
   tilemap_tilegroup_status[i] = myGametime - tilemap_tilegroup_duration[i];
  }
 }

 public static void tilemap_init(int itilemap) {
  int i = itilemap;
  if (i == -1) {
   i = (levelData[currentArena * 108 + currentStage * 18]);
  }
  if (i != tilemap_currentLoadedTilemap) {
   if (tilemap_currentLoadedTilemap != -1) {
    tilemap_tilemap = null;
   }
   tilemap_currentLoadedTilemap = i;
   tilemap_tilemap = p_getFile_short(p_indexTable3[178 + tilemap_currentLoadedTilemap *
   3],
   p_indexTable3[
   178 + (tilemap_currentLoadedTilemap
   * 3 + 1)],
   p_indexTable3[
   178 + (tilemap_currentLoadedTilemap
   * 3 + 2)], null);
  } else {
   for (int j = 0; j < tilemap_tilemap.length; j++) {
    if ((tilemap_tilemap[j] & 0x4000) != 0) {
     // Reusing the loaded map: drop object-reference cells (0x4000), keeping only the back-image
     // flag 0x8000.
     tilemap_tilemap[j] &= 0x8000;
    }
   }
  }
  // The last two shorts of the map file hold width and height.
  int j = tilemap_tilemap.length;
  tilemap_width = tilemap_tilemap[j - 2];
  tilemap_height = tilemap_tilemap[j - 1];
  // Center the map on a 240-wide view with 22-px tiles. Example: width 10 gives (240-220)/2 = 10.
  // Maps wider than the view start at 0.
  tilemapStartX = (240 - tilemap_width * 22) /
  2;
  if (tilemapStartX < 0) {
   tilemapStartX = 0;
  }
  tilemapStartY = (298 -
  gfx_getFontHeight(0)
  - tilemap_height * 22) / 2;
  if (tilemapStartY < 0) {
   tilemapStartY = 0;
  }
  tilemapBorder1 = tilemapStartY;
  tilemapBorder2 = tilemapStartY +
  tilemap_height * 22;
  tilemapBorder3 = tilemapStartX;
  tilemapBorder4 = tilemapStartX +
  tilemap_width * 22;
  tilemapBorder5 = 299 - tilemapBorder1;
  tilemapBorder6 = tilemapBorder2 -
  tilemapBorder1;
  tilemapBorder7 = 240 - tilemapBorder4;
  // The tile type is only changed for level-driven maps: arena 0 gives type 1, arena 1 gives type
  // 3, any other arena type 2.
  if (itilemap == -1) {
   int i1 = 1;
   if (currentArena != 0) {
    i1 = 0;
    if (currentArena == 1) {
     i1 = 1;
    }
    i1 += 2;
   }
   tilemap_setType(i1);
  }
  tilemap_tilegroup_status = new int[32];
  tilemap_tilegroup_duration = new int[32];
  // After the width*height cells comes an optional table of (group, duration) pairs in ascending
  // group order. A group missing from it gets duration 0.
  j = tilemap_width *
  tilemap_height;
  for (int k = 0; k < 32 && j < tilemap_tilemap.length -
  2; k++) {
   if (tilemap_tilemap[j] == k) {
    tilemap_tilegroup_duration[k] =
    tilemap_tilemap[
    ++j];
    j++;
   }
   else {
    tilemap_tilegroup_duration[k] = 0;
   }
   // Status = now - duration makes every group start as already finished, so it shows frame 0.
   tilemap_tilegroup_status[k] =
   myGametime -
   tilemap_tilegroup_duration
   [k];
  }
 }

 public static int tilemap_getFirstTile(int itype) {
  if (itype == 1) {
   return 299;
  }
  else if (itype == 2) {
   return 93;
  }
  else if (itype == 3) {
   return 198;
  }
  return 0;
 }

 public static void tilemap_free() {
  tilemap_tilegroup_status = null;
  tilemap_tilegroup_duration = null;
 }

 public static int tilemap_coordToIndex(int x, int y) {
  if (x < 0) {
   x = 0;
  }
  else if (x >= tilemap_width) {
   x = tilemap_width - 1;
  }
  if (y < 0) {
   y = 0;
  }
  else if (y >= tilemap_height) {
   y = tilemap_height - 1;
  }
  return x + y * tilemap_width;
 }

 public static int tilemap_getTile(int n) {
  int i = tilemap_tilemap[n] & 65535;
  if (i != 0) {
   if ((i & 0x4000) != 0) {
    // Bit 0x4000 makes the low 13 bits an objectTable index (stride 10). Only entries whose field
    // 3 is 256 show their field 5.
    if (objectTable[(i & 0x1FFF) * 10 + 3] == 256) {
     return objectTable[(i & 0x1FFF) * 10 + 5];
    }
    else {
     return 0;
    }
   }
   else {
    return i;
   }
  }
  return 0;
 }

 public static int tilemap_getTileImage(int i) {
  int k = (i & 0xFF) << 2;
  int i2 = (tilemap_tiles[k + 1] & 0xFF);
  if (i2 >
  1) {
   // Bits 8-12 of the cell value pick one of the 32 tile groups. Bits 0-7 pick the tile, whose
   // 4-short entry holds the base image, the frame count and the frames-per-step divisor.
   int j1 = (i & 0x1F00) >> 8;
   int j2 = myGametime;
   if (j1 != 0) {
    j2 -= tilemap_tilegroup_status[j1];
    if (j2 >
    tilemap_tilegroup_duration[
    j1]) {
     j2 = 0;
    }
    else {
     // A timed group plays once from the moment its status was set. The +1 shows frame 1 at once,
     // and the last frame holds until the duration ends. After that the tile falls back to frame
     // 0. Example: divisor 3, elapsed 7, 4 frames gives frame 3.
     j2 /= tilemap_tiles[k + 2];
     j2++;
     if (j2 >= i2) {
      j2 = i2 - 1;
     }
    }
   }
   else {
    // Group 0 loops forever on global time: the frame is (myGametime / divisor) modulo the frame
    // count.
    j2 /= tilemap_tiles[k + 2];
   }
   return(tilemap_tiles[k] +
   j2 % i2);
  }
  else {
   return tilemap_tiles[k];
  }
 }

 public static void tilemap_paint(int x,
                           int y) {
  int i = x - ((240- tilemapStartX) /
        2 - 11);
  int j = -(i % 22) +
    tilemapStartX;
  i /= 22;
  int k = y - ((299-
      tilemapStartY) / 2 -
       11);
  int i1 = -(k % 22) +
    tilemapStartY;
  k = (k / 22) *
  tilemap_width;
  int j1 = tilemap_width *
     tilemap_height;
  int k1 = k + tilemap_width;
  int i2 = -1;
  int j2 = -1;
  int k2 = -1;
  // image drawn under cells flagged with 0x8000
  int backImage = tilemap_getTileImage(45);
  for (int l2 = i1; l2 < 299;
     l2 += 22) {
   int i3 = i + k;
   for (int j3 = j; j3 < 240;
      j3 += 22) {
    int l1 = tilemap_tilemap[i3];
    if (l1 != 0) {
     if ((l1 & 0x8000) != 0) {
      gfx_drawImage(backImage, j3, l2, 20, 0);
     }
     if ((l1 & 0x4000) != 0) {
      k2 = l1 & 0x1FFF;
      if (objectTable[k2 * 10 + 3] ==
       256) {
       l1 = mission_getObjectImage(k2);
      }
      else {
       l1 = 0;
      }
     }
     else {
      k2 = l1 & 0x1FFF;
      // Runs of identical cells reuse the image looked up for the previous cell.
      if (i2 == k2) {
       l1 = j2;
      }
      else {
       i2 = k2;
       l1 = tilemap_getTileImage(k2);
       j2 = l1;
      }
     }
     if (l1 > 0) {
      gfx_drawImage(l1, j3, l2,
      20, 0);
     }
    }
    // Stop at the row's end so a partly visible row never wraps into the next row.
    if (++i3 >= k1) {
     break;
    }
   }

   k1 += tilemap_width;
   k += tilemap_width;
   if (k >= j1) {
    break;
   }
  }

 }

 public static void camel_reset() {
  for (int i = 0; i < 5; i++) {
   // Each limb starts at a different phase so the legs don't swing in step.
   camelLimbs[i * 18 + 6] =
   (i * 234) %
          camelLimbs[i * 18 + 5];
   camelLimbs[i * 18 + 7] =
          0;
   camelLimbs[i * 18 + 13] =
   (i * 134) %
          camelLimbs[i * 18 + 12];
   camelLimbs[i * 18 + 14] =
          0;
  }

  // Angles are kept in 1/256 degree, so 92160 is 360 degrees and 23040 is 90 degrees.
  camelAngle = ( (camelShootAngle + 23040)) % 92160;
  camelAngleV = 0;
  camelOldFx = 0;
  camelOldFy = 0;
  camelXPos = (240 - tilemapStartX) /
   2 + (tilemapStartX +
      (camelVariables[0] * 22 / 16 >> 10) -
        (cameraX >> 10));
  camelYPos = (299 - tilemapStartY) /
   2 + (tilemapStartY +
      (camelVariables[1] * 22 / 16 >> 10) -
        (cameraY >> 10));
  // The rider is 8 nodes of (x, y, vx, vy) in 10-bit fixed point, first stacked 4 px apart
  // straight down.
  for (int i = 0; i < 32; i += 4) {
   camelRider[i + 0] = (camelXPos << 10);
   camelRider[i + 1] = ( (camelYPos + i) << 10);
   camelRider[i + 2] =
   (0 << 10);
   camelRider[i + 3] =
   (0 << 10);
  }

  camelScoreItemX = 0;
  camelScoreItemY = -100;
  camelScoreItem = 0;
  camelUpdateCounter = 0;
  camelGotStarTime = 0;
 }

 public static void drawThickLine(int x, int y,
                            int x2, int y2,
                            int angle,
                            boolean shadow,
                            int what) {
  int i = 0;
  int j = 0;
  int k = 0;
  int i1 = 0;
  // The offset is vertical for near-vertical angles (45-135 and 225-315 degrees) and horizontal
  // otherwise, giving the line a two-pixel width.
  if (angle < 315 &&
   angle >= 45) {
   if (angle < 135) {
    j = -1;
    i1 = 1;
   }
   else if (angle < 225) {
    i = -1;
    k = 1;
   }
   else {
    j = -1;
    i1 = 1;
   }
  }
  else {
   i = -1;
   k = 1;
  }

  // Limbs 0 and 1 and the neck use the bright pair. Legs 2 and up get colors of exactly half those
  // values, shading the far side.
  p_activeGraphics.setColor( (what < 2) ? 10106894 : 5053447);
  if (shadow) {
   p_activeGraphics.drawLine(x + i, y + j, x2 + i,
                 y2 + j);
  }
  p_activeGraphics.drawLine(x + k, y + i1, x2 + k,
                y2 + i1);
  p_activeGraphics.setColor( (what < 2) ? 16549420 : 8274710);
  p_activeGraphics.drawLine(x, y, x2, y2);
 }

 public static void camel_updatePos(int x, int y) {
  camelXPos = x;
  camelYPos = y;
  for (int i = 0; i < 5; i++) {
   int j = i * 18;
   // camelAngle stays in [0, 92160), so >>8 gives a table index of 0-359 degrees. The tables are
   // 16.16 fixed point.
   int i1 = camelAngle >> 8;
   int k1 = camelXPos +
   ((camelLimbs[j] * cosTbl[i1] -
   camelLimbs[j + 1] * sinTbl[i1]) >> 16);
   int l1 = camelYPos +
   ((camelLimbs[j + 1] * cosTbl[i1] +
   camelLimbs[j] * sinTbl[i1]) >> 16);
   camelLimbs[j + 2] = k1;
   camelLimbs[j + 3] = l1;
   int i2 = (i1 + ((camelLimbs[j + 4] +
       camelLimbs[j + 6]
       >> 8))) % 360;
   // Upper segment length: 24 px for limb 2 (the neck), 15 px for legs. The lower segment is 16
   // px.
   int j2 = ( (i == 2) ? 24 : 15);
   int k2 = (k1 + (sinTbl[i2] * j2 >> 16));
   int l2 = (l1 - (cosTbl[i2] * j2 >> 16));
   camelLimbs[j + 9] = k2;
   camelLimbs[j + 10] = l2;
   camelLimbs[j + 8] = i2;
   i2 = (i2 + ((camelLimbs[j + 11] +
    camelLimbs[j + 13]
    >> 8))) % 360;
   j2 = (k2 + (sinTbl[i2] * ( (16)) >> 16));
   int i3 = (l2 -
      (cosTbl[i2] * ( (16)) >> 16));
   camelLimbs[j + 16] = j2;
   camelLimbs[j + 17] = i3;
   camelLimbs[j + 15] = i2;
  }

 }

 public static void camel_updateVel() {
  for (int i1 = 0; i1 < 5; i1++) {
   int k1 = i1 * 18;
   camelLimbs[k1 + 6] +=
   (camelLimbs[k1 + 7]);
   // A phase that hits its limit bounces back at a quarter of its speed. Part of the impact goes
   // into body spin (>>4) and the lower joint (>>3).
   if (camelLimbs[k1 + 6] >
   camelLimbs[k1 + 5]) {
    camelLimbs[k1 + 6] = camelLimbs[k1 + 5];
    camelAngleV +=
    (camelLimbs[k1 +
          7] >>
      4);
    camelLimbs[k1 + 14] -=
    (camelLimbs[k1 +
          7] >>
     3);
    camelLimbs[k1 + 7] =
    (-camelLimbs[k1 +
           7] >>
     2);
   }
   else if (camelLimbs[k1 + 6] < 0) {
    camelLimbs[k1 + 6] = 0;
    camelAngleV +=
    (camelLimbs[k1 +
          7] >>
      4);
    camelLimbs[k1 + 14] -=
    (camelLimbs[k1 +
          7] >>
     3);
    camelLimbs[k1 + 7] =
    (-camelLimbs[k1 +
           7] >>
     2);
   }
   camelLimbs[k1 + 13] +=
    camelLimbs[k1 + 14];
   if (camelLimbs[k1 + 13] >
   camelLimbs[k1 + 12]) {
    camelLimbs[k1 + 13] = camelLimbs[k1 + 12];
    camelLimbs[k1 + 7] +=
    (camelLimbs[k1 +
          14] >>
      3);
    camelLimbs[k1 + 14] =
    (-camelLimbs[k1 + 14] >>
     2);
   }
   else if (camelLimbs[k1 + 13] < 0) {
    camelLimbs[k1 + 13] = 0;
    camelLimbs[k1 + 7] +=
    (camelLimbs[k1 +
          14] >>
      3);
    camelLimbs[k1 + 14] =
    (-camelLimbs[k1 + 14] >>
     2);
   }

  }

  camelAngle += camelAngleV;
  // Spin decays by 245/256 on each update.
  camelAngleV =
  (camelAngleV * 245 >>
   8);
  for (; camelAngle < 0; camelAngle += 92160) {
  }

  for (; camelAngle >= 92160; camelAngle -= 92160) {
  }

 }

 public static void camel_drawLeg(int i) {
  int j = i * 18;
  int i1 = camelXPos;
  int k1 = camelYPos;
  drawThickLine(camelLimbs[j +
        2],
         camelLimbs[j +
           3],
         camelLimbs[j +
           9],
         camelLimbs[j +
           10],
         camelLimbs[j +
           8],
         false, i);
  // Eight 45-degree steps: bit 0 picks one of two images, bits 1-2 the transform.
  int l1 = (camelLimbs[j + 8] +
       50 + 165) / 45;
  int i2 = l1 >> 1 & 3;
  l1 &= 1;
  int j2 = (i > 1 ? 8 : 6) + l1;
  drawThickLine(camelLimbs[j +
        9],
         camelLimbs[j +
           10],
         camelLimbs[j +
           16],
         camelLimbs[j +
           17],
         camelLimbs[j +
           15],
         false, i);
  gfx_drawImage(j2,
       camelLimbs[j +
         9] -
       4,
       camelLimbs[j +
         10] -
       5, 20,
       i2);
  int k2 = ( (camelLimbs[j + 15] +
    50 + 150)) * 4 / 90;
  j2 = (i > 1 ? 22 : 10);
  int frame = k2 & 3;
  int l2 = k2 >> 2 & 3;
  gfx_drawImage(j2 + frame,
       camelLimbs[j + 16] -
       camelAnimPositions[16 +
              ((k2 &
        15) <<
        1)],
       camelLimbs[j + 17] -
       camelAnimPositions[17 +
              ((k2 &
        15) <<
        1)],
       20, l2);
 }

 public static void camel_drawNeckAndHead() {
  int i = camelXPos;
  int j = camelYPos;
  drawThickLine(camelLimbs[38],
       camelLimbs[39],
       camelLimbs[45],
       camelLimbs[46],
       camelLimbs[44], true, 0);
  int k = camelLimbs[51] * 2 / 90;
  int l = (k & 7) << 1;
  int j1 = k >> 1 & 3;
  gfx_drawImage(4 + (k & 1),
       camelLimbs[45] -
       camelAnimPositions[l],
       camelLimbs[46] -
       camelAnimPositions[l + 1], 20, j1);
 }

 public static void camel_drawCamel(boolean flag) {
  int i = camelXPos;
  int j = camelYPos;
  // true draws the far legs 3 and 4. false draws the neck, the near legs and the body over them.
  if (flag) {
   camel_drawLeg(4);
   camel_drawLeg(3);
  }
  else {
   camel_drawNeckAndHead();
   camel_drawLeg(1);
   camel_drawLeg(0);
   int k = (camelAngle >> 8) * 8 / 90;
   gfx_drawImage(14 + (k & 7), i,
        j, 3, k >> 3 & 3);
  }
 }

 public static void camel_addForce(int i, int j,
                            int k) {
  // l ends up in degrees 0-359, then is mirrored and rotated by (630 - l) % 360.
  int l = arctan2(j, i) * 180 / 205887;
  if (l < 0) {
   l = 360 + l;
  }
  l = (630 - l) % 360;
  int l1 = dist(i, j) >> 6;
  if (l1 < 0) {
   l1 = 0;
  }
  else if (l1 > 256) {
   l1 = 256;
  }
  for (int i1 = 0; i1 < 5; i1++) {
   int j1 = i1 * 18;
   int j2 = 180 -
      (l + camelLimbs[j1 + 8]) % 360;
   // Torque grows with the square of the angle from 180 degrees, scaled by the clamped force and
   // divided by k, so k must not be 0. The +1 keeps it nonzero and the sign follows the side.
   int j3 = (j2 * j2) * l1 / k + 1;
   if (j2 < 0) {
    j3 = -j3;
   }
   camelLimbs[j1 + 7] += (j3);
   j2 = 180 -
    (l + camelLimbs[j1 + 15]) % 360;
   j3 = (j2 * j2) * l1 / k + 1;
   if (j2 < 0) {
    j3 = -j3;
   }
   camelLimbs[j1 + 14] += (j3);
  }

 }

 public static void camel_updateRider() {
  // Node 0 is pinned to the head end of limb 2 on every update.
  camelRider[0] = (camelLimbs[45] << 10);
  camelRider[1] = (camelLimbs[46] << 10);
  for (int i = 4; i < 32; i += 4) {
   camelRider[i] += camelRider[i + 2];
   camelRider[i + 1] += camelRider[i + 3];
   camelRider[i + 2] =
   (camelRider[i + 2] * 255 >>
    8);
   camelRider[i + 3] =
   (camelRider[i + 3] * 255 >>
    8);
   int j = camelRider[i] - camelRider[i - 4];
   int j1 = camelRider[i + 1] -
       camelRider[i - 3];
   int k1 = dist(j, j1) >> 10;
   // Each node is pulled back to 11 px from the one before. A zero distance is left as is to avoid
   // dividing by zero.
   if (k1 > 0) {
    j = j * ( (11)) / k1;
    j1 = j1 * ( (11)) / k1;
   }
   int l1 = camelRider[i];
   int i2 = camelRider[i + 1];
   camelRider[i] = (camelRider[i - 4] + j);
   camelRider[i + 1] =
   (camelRider[i - 3] + j1);
   camelRider[i + 2] +=
   (camelRider[i] - l1 >> 3);
   // One eighth of the position correction becomes velocity, plus 150/1024 px of downward pull
   // each step.
   camelRider[i + 3] +=
   ( (camelRider[i + 1] - i2 >> 3) +
   150);
  }

 }

 public static void camel_drawRider(int i,
                             int j) {
  p_activeGraphics.setColor(5715987);
  int k = camelRider[0] >> 10;
  int l = camelRider[1] >> 10;
  // The chain is shifted so node 0 lands on (i, j).
  int i1 = i - k;
  int j1 = j - l;
  for (int k1 = 4; k1 < 32; k1 += 4) {
   int l1 = camelRider[k1] >> 10;
   int i2 = camelRider[k1 + 1] >> 10;
   p_activeGraphics.drawLine(k + i1,
         l + j1,
         l1 + i1,
         i2 + j1);
   k = l1;
   l = i2;
  }

  int j2 = (k - camelLimbs[45]);
  int k2 = arctan2(l - camelLimbs[46] <<
    16, j2 << 16) * 180 / 205887;
  if (k2 < 0) {
   k2 = 360 + k2;
  }
  int l2 = (k2 + 180) * 2 / 90;
  gfx_drawImage(74 + (l2 & 1),
       (k + i1) -
       camelAnimPositions[48 +
             ((l2 & 7) <<
       1)],
       (l + j1) -
       camelAnimPositions[49 +
             ((l2 & 7) <<
        1)], 20, l2 >> 1 & 3);
 }

 public static void camel_init() {
  camelLimbs = p_getFile_int(0, 568, 360, null);
  for (int i = 0; i < 5; i++) {
   int
   j = i * 18;
   // Offsets are stored for 16-px tiles and scaled to 22-px tiles.
   camelLimbs[j +
   0] =
    (camelLimbs[j + 0] *
    22 / 16);
   camelLimbs[j +
   1] =
    (camelLimbs[j + 1] *
    22 / 16);
  }

  camelAnimPositions = p_getFile_int(0, 928, 256,
      null);
  for (int i = 0; i < camelAnimPositions.length;
     i++) {
   camelAnimPositions[i] = (camelAnimPositions[i] * 22 / 16);
  }

  camelRider = new int[32];
  for (int i = 0; i < 32; i++) {
   camelRider[i] = 0;
  }

 }

 public static void camel_free() {
  camelAnimPositions = null;
  camelLimbs = null;
  camelRider = null;
 }

}
