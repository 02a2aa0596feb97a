/*
 * Keeps the game's state in static fields of one MIDP game canvas, and the code here updates
 * per-frame effects, draws the player and a rotating launcher model, eases a clamped camera and
 * runs a small level script interpreter. loadLevel reads a script int block and a resource holding
 * the start position and object records. It marks each object's tile in mapCells and binds handler
 * entry points from the script's handler section. resetLevel then restores every object record and
 * runs the reset section. Tile triggers run object and group handlers through runScript, whose
 * operands are decoded by getValue and written by setVariable. Positions are fixed point with 10
 * fraction bits, and 16 world units draw as 11 pixels.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static int[] crcTable;
    public static int imageWidth;
    public static int imageHeight;
    /**
     * ASCII bytes of the PNG chunk type names; getBytes uses the platform default encoding, which
     * leaves these plain letters unchanged.
     */
    public static final byte[] iendChunkType = "IEND".getBytes();
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static byte[] pngBuffer = new byte[4394];
    public static int pngLength;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font largeFont = Font.getFont(64, 1, 0);
    public static int shadowColor;
    public static int lastFont = -1;
    public static int lastFontFrame = -1;
    public static int scrollPosition = 0;
    /**
     * drawPlayerState and initCamera use the literal 128 in their screen math rather than reading
     * this field.
     */
    public static int screenWidth = 128;
    public static int startTime;
    public static int gameTime;
    public static int pauseTime;
    /**
     * Per-level bytes sit at index 2 + currentWorld*30 + stageIndex*5 + levelIndex; world 1, stage
     * 2, level 4 gives 2 + 30 + 10 + 4 = 46.
     */
    public static byte[] saveData;
    public static byte[] entryTypes;
    public static int[] dataOffsets;
    public static DataInputStream dataStream;
    /**
     * Script ops 13, 14, 17 and 18 take their next script int as an index into this array.
     */
    public static String[] labels = new String[272];
    public static Graphics graphics;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean paused;
    public static int keyStates;
    public static int keysPressed;
    public static int keysReleased;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int textLines;
    public static int textPage;
    public static int[] cosTable;
    public static int[] sinTable;
    public static int mapWidth;
    public static int mapHeight;
    public static short[] tileInfo;
    public static short[] mapCells;
    public static int viewOffsetX;
    public static int viewOffsetY;
    /**
     * Slots 0 and 1 hold the position and 6 and 7 the level start, all shifted left by 10. Slot 10
     * gains 250 per target, 12 counts collected targets and bit 1 of 13 enables the target
     * indicator; loadLevel clears slots 0 to 13.
     */
    public static int[] playerState;
    public static int[] anchorOffsets;
    public static int[] limbs;
    /**
     * Counts 0 to 3 in updateEffects, so limb pushes happen on one call in four.
     */
    public static int trailTick;
    public static int trailX;
    public static int trailY;
    /**
     * Popup coordinates use the same 10-bit fixed point as positions; popupStartY lets
     * updateEffects measure how far the popup has risen.
     */
    public static int popupX;
    public static int popupY;
    public static int popupStartY;
    public static int popupValue;
    public static int blinkStartTime;
    public static byte[] launcherModel;
    public static int[] launcherColors;
    /**
     * Holds the rotated model as signed bytes, so transformed coordinates must stay within -128 to
     * 127.
     */
    public static byte[] launcherVertices;
    public static boolean launcherLoaded;
    /**
     * Camera values are compared with pixel counts shifted left by 10; the targets are where
     * updateCamera eases toward.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    /**
     * Marker values: -3 starts the reset section, -4 the handler section, -5 ends the script and
     * -6 ends a handler or block.
     */
    public static int[] script;
    /**
     * Flat array of objectCount records, 10 ints each, laid out as described in loadLevel.
     */
    public static int[] objects;
    public static int objectCount;
    public static int scriptEndIndex;
    public static int scriptTickIndex;
    /**
     * Seven script variables, addressed as 0x2000000 plus an index and zeroed by resetLevel.
     */
    public static int[] scriptVars;
    public static int currentObject;
    public static int currentObjectGroup;
    public static int targetCount;
    public static boolean resetting;
    /**
     * Stored as 40 times the script value and divided by 40 when read back, so a script value of 3
     * stores 120; resetLevel sets -1.
     */
    public static int timeLimit;
    public static int impactSpeed;
    public static int collisionPhase;
    /**
     * Degrees shifted left by 8, for example 180 degrees is 46080.
     */
    public static int aimAngle;
    public static boolean inWater;
    public static int boostCount;
    public static int playTicks;
    /**
     * resetLevel sets 31, the low five bits; scripts read it and write it as engine value 14.
     */
    public static int controlFlags;
    public static boolean scoreHighlighted;
    public static boolean dialogLocked;
    public static boolean resultsVisible;
    public static int gameClock;
    public static int stepDelta;
    public static int stateTimer;
    /**
     * Scripts can read it as engine value 10 and change it with ops 10, 12 and 19.
     */
    public static int gameState;
    public static int turn;
    public static int retrying;
    public static int shotsFired;
    public static short allowedDirections;
    public static int[] levelData;
    public static int currentWorld;
    public static int stageIndex;
    public static int levelIndex;
    
    /**
     * Takes a target position and, on the sampling call, passes pushLimbs first that position with
     * strength 2500 and then the movement since the last sample with 350.
     */
    private static void updateEffects(final int n, final int n2) {
        if (GameScreen.trailTick == 0) {
            pushLimbs(n, n2, 2500);
            // The old trail position is read before being overwritten, so -n4 is the new minus the
            // old x; from 5000 to 6000 it passes 1000.
            final int n3 = GameScreen.trailX;
            GameScreen.trailX = n;
            final int n4 = n3 - GameScreen.trailX;
            final int n5 = GameScreen.trailY;
            GameScreen.trailY = n2;
            pushLimbs(-n4, -(n5 - GameScreen.trailY), 350);
        }
        // Particles and the trail advance on every call, and only the limb pushes are throttled.
        updateParticles();
        updateTrail();
        GameScreen.trailTick++;
        // Wrapping at 4 keeps the sampling block above to one call in four.
        if (GameScreen.trailTick == 4) {
            GameScreen.trailTick = 0;
        }
        // the score popup rises until it is 64 units above its start, then is hidden
        GameScreen.popupY -= 1024;
        if (GameScreen.popupStartY - GameScreen.popupY > 65536) {
            GameScreen.popupY = -10240;
        }
    }
    
    private static void drawPlayerState(final boolean b, final boolean b2) {
        // The player's screen x is the view's half width plus the scaled world x minus the camera;
        // a world x of 16<<10 becomes 16384*11/16 = 11264, which is 11 pixels after the shift.
        final int n = (128 - GameScreen.viewOffsetX) / 2 + ((GameScreen.playerState[0] * 11 / 16 >> 10) + GameScreen.viewOffsetX - (GameScreen.cameraX >> 10));
        // The same mapping as x, using a 116-pixel view height and viewOffsetY.
        final int n2 = (116 - GameScreen.viewOffsetY) / 2 + ((GameScreen.playerState[1] * 11 / 16 >> 10) + GameScreen.viewOffsetY - (GameScreen.cameraY >> 10));
        setPlayerScreenPosition(n, n2);
        drawPlayerSprite();
        // The trail is drawn from limbs slots 45 and 46 only when the second flag is set.
        if (b2) {
            drawTrail(GameScreen.limbs[45], GameScreen.limbs[46]);
        }
        // While bit 1 of playerState[13] is set and a time limit is active, an indicator is drawn 27
        // pixels above the player. For 2000 ms after blinkStartTime it alternates every 200 ms
        // between sprite offsets 3 and 0. It uses the next sprite once playerState[12] equals
        // targetCount.
        if ((GameScreen.playerState[13] & 0x2) != 0x0 && GameScreen.timeLimit != 0) {
            // Milliseconds since the indicator timer restarted; after 2000 the offset stays at 0.
            final int n3 = GameScreen.gameTime - GameScreen.blinkStartTime;
            final int n4 = (n3 <= 2000 && (n3 / 200 & 0x1) == 0x0) ? 3 : 0;
            final int n5 = (GameScreen.playerState[12] == GameScreen.targetCount) ? 1 : 0;
            drawFrame(n4 + (n5 + 39), n, n2 - 20 - 7, 3, 0);
        }
    }
    
    /**
     * The top bits of aimAngle are degrees; for example, 46080 >> 8 is 180.
     */
    private static void drawPlayer() {
        // Index 180 for aimAngle 46080; the % 360 keeps angles of 360 degrees and more inside the
        // tables, and the negated cos and sin scaled down by 6 bits give the vehicle's facing.
        drawVehicle(GameScreen.playerState[0], GameScreen.playerState[1], -GameScreen.cosTable[(GameScreen.aimAngle >> 8) % 360] >> 6, -GameScreen.sinTable[(GameScreen.aimAngle >> 8) % 360] >> 6);
    }
    
    private static void showScorePopup(final int value, final int x, final int y) {
        // Popups are skipped in stage 0 of world 0 and appear in every other stage.
        if (GameScreen.currentWorld != 0 || GameScreen.stageIndex != 0) {
            GameScreen.popupValue = value;
            GameScreen.popupX = x;
            GameScreen.popupY = y;
            // Recording the start lets updateEffects hide the popup once it has risen far enough.
            GameScreen.popupStartY = y;
        }
    }
    
    /**
     * launcherLoaded makes repeated calls return without reloading.
     */
    private static void loadLauncher() {
        if (GameScreen.launcherLoaded) {
            return;
        }
        GameScreen.launcherModel = loadByteBlock(0, 1040, 38, null);
        GameScreen.launcherColors = loadIntBlock(0, 1078, 28, null);
        // One slot per model byte after the two count bytes, filled by drawLauncher on each draw.
        GameScreen.launcherVertices = new byte[GameScreen.launcherModel.length - 2];
        GameScreen.launcherLoaded = true;
    }
    
    /**
     * State 12 draws explosion debris until resultsVisible is set, states 10 and 11 draw the
     * model, and other states draw nothing.
     */
    private static void drawLauncher(final int n, final int n2, final int n3, int n4, final boolean b) {
        // n and n2 are the screen anchor, n3 the angle in degrees and n4 the model scale or debris
        // spread.
        int i = n2 + 0;
        if (GameScreen.gameState == 12 && !GameScreen.resultsVisible) {
            // explosion: scatter debris sprites around the wreck
            for (int n5 = 24 - (GameScreen.stateTimer >> 6), j = 0; j < n5; ++j) {
                // n4 is a divisor below, so zero is raised to 1.
                if (n4 == 0) {
                    n4 = 1;
                }
                // The piece's distance from the wreck, whose magnitude stays below n4.
                final int n6 = noise(n3 * j) % n4;
                int n7 = n6 >> 3;
                // n7 is also a divisor on the next line, so it is kept at least 1.
                if (n7 == 0) {
                    n7 = 1;
                }
                // Spreads the piece's angle by up to half of n7 on either side of n3; Java's %
                // keeps the sign of the dividend, so the loop below wraps negatives into 0..359.
                int n8 = (n3 + noise(j) % n7 - (n7 >> 1)) % 360;
                while (n8 < 0) {
                    n8 += 360;
                }
                final int n9 = GameScreen.cosTable[n8] * 11 / 16;
                final int n10 = GameScreen.sinTable[n8] * 11 / 16;
                // Offset is the scaled direction times the distance, using the same 11/16
                // world-to-screen factor as player drawing.
                final int n11 = (n9 >> 8) * n6 >> 10;
                final int n12 = (n10 >> 8) * n6 >> 10;
                // Per-piece speed between 512 and 1023, from the low 9 bits of noise.
                final int n13 = 512 + (noise(j * n3) & 0x1FF);
                // Debris rises with time; stateTimer 640 and speed 768 give 640*768>>10 = 480,
                // then -480>>5 = -15 pixels.
                final int n14 = -(GameScreen.stateTimer * n13 >> 10) >> 5;
                // Frames 1 to 3 are picked, later and higher-indexed pieces using the last one.
                int n15 = (j + (GameScreen.stateTimer >> 6)) * 3 / 4;
                if (n15 > 2) {
                    n15 = 2;
                }
                // The last argument cycles 0 to 3 as gameClock advances by 256, offset per piece
                // by j*377.
                drawFrame(1 + n15, n + n11, i + n12 + n14, 3, (GameScreen.gameClock + j * 377 >> 8) + noise(j) & 0x3);
            }
            return;
        }
        if (GameScreen.gameState == 10 || GameScreen.gameState == 11) {
            final int n16 = GameScreen.cosTable[n3 % 360] * 11 / 16;
            final int n17 = GameScreen.sinTable[n3 % 360] * 11 / 16;
            int m = 0;
            int n18 = 0;
            // The model header gives the quad count, then the line count. The rest are x,y byte
            // pairs, which is why launcherVertices is two bytes shorter than the model.
            final int n19 = GameScreen.launcherModel[m++];
            final int n20 = GameScreen.launcherModel[m++];
            // rotate and scale the model's points
            for (int k = 0; k < GameScreen.launcherVertices.length; ++k) {
                // x is scaled by (128 + n4)/256, so n4 of 128 keeps full size and 0 halves it; an
                // x of 20 with n4 of 0 becomes 10.
                final int n21 = GameScreen.launcherModel[m++] * (128 + n4) >> 8;
                final int n22 = GameScreen.launcherModel[m++];
                // Rotates each point by n3; the extra k++ in the body plus the loop's ++k fills an
                // x,y pair per pass.
                GameScreen.launcherVertices[k++] = (byte)(n21 * n16 - n22 * n17 >> 16);
                // The rotated y is moved up by 2 pixels.
                GameScreen.launcherVertices[k] = (byte)((n21 * n17 + n22 * n16 >> 16) - 2);
            }
            if (b) {
                // Turns the angle into one of eight directions; n3 of 0 gives 960/90 = 10, so n24
                // = 1, n25 = 4 and anchor pair (10 & 7) = 2 is read from anchorOffsets[4] and [5].
                final int n23 = (360 - n3 % 360 + 120) * 2 / 90;
                final int n24 = n23 >> 1 & 0x3;
                final int n25 = 4 + (n23 & 0x1);
                // Model point 10, bytes 20 and 21, is where the extra frame is attached.
                final int n26 = n + GameScreen.launcherVertices[20];
                final int n27 = i + GameScreen.launcherVertices[21];
                drawFrame(n25, n26 - GameScreen.anchorOffsets[(n23 & 0x7) << 1], n27 - GameScreen.anchorOffsets[((n23 & 0x7) << 1) + 1], 20, n24);
            }
            // Quads and lines read the vertex array in order, so the color block must hold one
            // entry per quad followed by one per line.
            int n28 = 0;
            // Each quad takes 8 vertex bytes and is filled as triangles (p0, p1, p3) and (p1, p2,
            // p3), which share the p1 to p3 edge.
            for (int l = 0; l < n19; ++l) {
                GameScreen.graphics.setColor(GameScreen.launcherColors[n18++]);
                final int n29 = n + GameScreen.launcherVertices[n28++];
                final int n30 = i + GameScreen.launcherVertices[n28++];
                final int n31 = n + GameScreen.launcherVertices[n28++];
                final int n32 = i + GameScreen.launcherVertices[n28++];
                final int n33 = n + GameScreen.launcherVertices[n28++];
                final int n34 = i + GameScreen.launcherVertices[n28++];
                final int n35 = n + GameScreen.launcherVertices[n28++];
                final int n36 = i + GameScreen.launcherVertices[n28++];
                fillTriangle(n29, n30, n31, n32, n35, n36);
                fillTriangle(n31, n32, n33, n34, n35, n36);
            }
            // Lines follow the quads and take 4 vertex bytes each.
            for (int n37 = 0; n37 < n20; ++n37) {
                GameScreen.graphics.setColor(GameScreen.launcherColors[n18++]);
                final int n38 = n + GameScreen.launcherVertices[n28++];
                final int n39 = i + GameScreen.launcherVertices[n28++];
                final int n40 = n + GameScreen.launcherVertices[n28++];
                final int n41 = i + GameScreen.launcherVertices[n28++];
                GameScreen.graphics.drawLine(n38, n39, n40, n41);
            }
            drawFrame(0, n, i, 10, 0);
            drawFrame(0, n - 1, i, 6, 4);
        }
    }
    
    private static void initCamera() {
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraY = 0;
        cameraX = 0;
        // Bounds are half the view area less 5 pixels, in fixed point; with viewOffsetX 0 the
        // minimum is (64 - 5) << 10.
        cameraMinX = (128 - viewOffsetX) / 2 - 5 << 10;
        cameraMinY = (116 - viewOffsetY) / 2 - 5 << 10;
        // Maps are 11 pixels per tile wide, so mapWidth 20 with viewOffsetX 0 gives (220 - 64 - 5)
        // << 10 = 151 << 10.
        cameraMaxX = mapWidth * 11 - (128 - viewOffsetX) / 2 - 5 << 10;
        cameraMaxY = mapHeight * 11 - (116 - viewOffsetY) / 2 - 5 << 10;
        // When the map is smaller than the view the maximum is raised to the minimum, pinning the
        // camera at one position.
        if (cameraMinY > cameraMaxY) {
            cameraMaxY = cameraMinY;
        }
        if (cameraMinX > cameraMaxX) {
            cameraMaxX = cameraMinX;
        }
    }
    
    /**
     * With jump set, the camera jumps to the target instead of easing.
     */
    private static void setCameraTarget(final int x, final int y, final boolean jump) {
        GameScreen.cameraTargetX = x;
        GameScreen.cameraTargetY = y;
        if (jump) {
            GameScreen.cameraX = GameScreen.cameraTargetX;
            GameScreen.cameraY = GameScreen.cameraTargetY;
            // Clamping also pulls the target inside the bounds.
            clampCamera();
        }
    }
    
    private static void updateCamera() {
        // The camera closes stepDelta/150 of the remaining distance. For example, 50 ms moves a
        // third (341/1024), and 150 ms or more snaps to the target.
        int n = GameScreen.stepDelta * 1024 / 150;
        if (n > 1024) {
            n = 1024;
        }
        // The product is shifted back by 10 because n is a fraction of 1024.
        GameScreen.cameraX += (GameScreen.cameraTargetX - GameScreen.cameraX) * n >> 10;
        GameScreen.cameraY += (GameScreen.cameraTargetY - GameScreen.cameraY) * n >> 10;
        // Clamping after each step keeps easing from carrying the camera past a map edge.
        clampCamera();
    }
    
    private static void clampCamera() {
        if (GameScreen.cameraX > GameScreen.cameraMaxX) {
            GameScreen.cameraX = GameScreen.cameraMaxX;
            // The target is moved with the camera so later easing does not keep pushing against
            // the bound.
            GameScreen.cameraTargetX = GameScreen.cameraX;
        }
        else if (GameScreen.cameraX < GameScreen.cameraMinX) {
            GameScreen.cameraX = GameScreen.cameraMinX;
            GameScreen.cameraTargetX = GameScreen.cameraX;
        }
        if (GameScreen.cameraY > GameScreen.cameraMaxY) {
            GameScreen.cameraY = GameScreen.cameraMaxY;
            GameScreen.cameraTargetY = GameScreen.cameraY;
            return;
        }
        if (GameScreen.cameraY < GameScreen.cameraMinY) {
            GameScreen.cameraY = GameScreen.cameraMinY;
            GameScreen.cameraTargetY = GameScreen.cameraY;
        }
    }
    
    private static int findScriptMarker(final int marker) {
        // Returns the first index holding the marker, or -1 when no entry matches.
        for (int i = 0; i < GameScreen.script.length; ++i) {
            if (GameScreen.script[i] == marker) {
                return i;
            }
        }
        return -1;
    }
    
    private static void bindScriptHandlers() {
        // Handler entries follow the -4 marker as kind, operand and body up to -6; if -4 is absent
        // the scan starts at index 0.
        int n = findScriptMarker(-4) + 1;
        while (GameScreen.script[n] != -3 && GameScreen.script[n] != -5) {
            final int n2 = GameScreen.script[n++];
            if (n2 == 3) {
                // Kind 3 is the tick handler, which has no operand, so its body starts right after
                // the kind.
                GameScreen.scriptTickIndex = n;
            }
            else if (n2 == 1) {
                // Kind 1 binds one object: the operand is 0x4000000 plus the object index, and
                // slot 0 gets the body start; operand 67108864+2 at index 10 sets objects[20] to
                // 12.
                GameScreen.objects[(GameScreen.script[n] - 67108864) * 10] = n + 1;
            }
            else {
                // Every other kind binds a group: each object whose slot 2 equals the operand
                // minus 0x8000000 gets the body start in slot 1.
                for (int i = 0; i < GameScreen.objectCount; ++i) {
                    if (GameScreen.objects[i * 10 + 2] == GameScreen.script[n] - 134217728) {
                        GameScreen.objects[i * 10 + 1] = n + 1;
                    }
                }
            }
            // Skips the body and then the -6, so n lands on the next entry's kind or on the
            // closing -3 or -5.
            while (GameScreen.script[n] != -6) {
                ++n;
            }
            ++n;
        }
    }
    
    /**
     * Each world spans 108 levelData ints and each stage 18: 3 header ints, then five 3-int level
     * entries. Word 0 selects the script, whose three loadIntBlock arguments sit at
     * dataOffsets[178 + id*3 .. +2]. Word 1 is the resource holding the start position and
     * object list. For example, world 1, stage 2, level 4 reads levelData[108 + 36 + 3 + 12] =
     * levelData[159].
     */
    private static void loadLevel() {
        GameScreen.script = loadIntBlock(GameScreen.dataOffsets[178 + GameScreen.levelData[GameScreen.currentWorld * 108 + GameScreen.stageIndex * 18 + 3 + GameScreen.levelIndex * 3] * 3], GameScreen.dataOffsets[178 + (GameScreen.levelData[GameScreen.currentWorld * 108 + GameScreen.stageIndex * 18 + 3 + GameScreen.levelIndex * 3] * 3 + 1)], GameScreen.dataOffsets[178 + (GameScreen.levelData[GameScreen.currentWorld * 108 + GameScreen.stageIndex * 18 + 3 + GameScreen.levelIndex * 3] * 3 + 2)], null);
        int i = 0;
        // Clears player slots 0 to 13 before the start position is read.
        while (i < 14) {
            GameScreen.playerState[i++] = 0;
        }
        openSpriteResource(GameScreen.levelData[GameScreen.currentWorld * 108 + GameScreen.stageIndex * 18 + 3 + GameScreen.levelIndex * 3 + 1]);
        try {
            // Start position is read as two shorts and converted to fixed point.
            GameScreen.playerState[6] = GameScreen.dataStream.readShort() << 10;
            GameScreen.playerState[7] = GameScreen.dataStream.readShort() << 10;
            GameScreen.objectCount = GameScreen.dataStream.readShort();
            GameScreen.objects = new int[GameScreen.objectCount * 10];
            int n = -1;
            int n2 = 0;
            while (n2 < GameScreen.objectCount) {
                // tile gaps are stored in one byte, or two when the high bit is set
                int n3 = GameScreen.dataStream.readByte();
                // For example, bytes 0x81 and 0x20 give (1 << 8) + 0x20 = 288.
                if (n3 < 0) {
                    n3 = ((n3 & 0x7F) << 8) + (GameScreen.dataStream.readByte() & 0xFF);
                }
                // n starts at -1, so a first gap of 0 places the object on tile 0, and gaps 0 then
                // 3 use tiles 0 and 4.
                n += n3 + 1;
                // Keeps bit 15 of the cell and stores 0x4000 plus the object index, which
                // triggerTile recognises and masks with 0x1FFF.
                GameScreen.mapCells[n] &= 0x8000;
                GameScreen.mapCells[n] |= (short)(16384 + n2);
                // Object records are 10 ints: 0 and 1 handler starts, 2 group, 3 and 4 flags
                // restored by resetLevel, 5 current value with its initial copy in 8, 6 state<<24
                // | gameClock, 7 per-object script value, 9 tile index.
                GameScreen.objects[n2 * 10 + 2] = GameScreen.dataStream.readByte();
                GameScreen.objects[n2 * 10 + 5] = GameScreen.dataStream.readByte();
                GameScreen.objects[n2 * 10 + 8] = GameScreen.objects[n2 * 10 + 5];
                GameScreen.objects[n2 * 10 + 9] = n;
                ++n2;
            }
        }
        catch (Exception ex) {}
        closeResStream();
        GameScreen.scriptVars = new int[7];
        // -1 means no tick handler unless bindScriptHandlers finds a kind 3 entry.
        GameScreen.scriptTickIndex = -1;
        bindScriptHandlers();
        GameScreen.scriptEndIndex = findScriptMarker(-5);
        // The player starts at the level's start position.
        GameScreen.playerState[0] = GameScreen.playerState[6];
        GameScreen.playerState[1] = GameScreen.playerState[7];
    }
    
    private static void releaseLevel() {
        // After this, loadLevel must run again before resetLevel, triggerTile or runScript use
        // these arrays.
        GameScreen.script = null;
        GameScreen.objects = null;
        GameScreen.scriptVars = null;
    }
    
    private static void resetLevel() {
        // While set, ops 6 and 16 skip dust, so the reset script restores objects silently.
        GameScreen.resetting = true;
        for (int i = 0; i < 7; ++i) {
            GameScreen.scriptVars[i] = 0;
        }
        for (int j = 0; j < GameScreen.objectCount; ++j) {
            // Slot 3 gets 256 and slot 4 gets 1, the same values ops 5 and 7 write.
            GameScreen.objects[j * 10 + 3] = 256;
            GameScreen.objects[j * 10 + 4] = 1;
            GameScreen.objects[j * 10 + 5] = GameScreen.objects[j * 10 + 8];
            GameScreen.objects[j * 10 + 7] = 0;
            // The initial value picks a tileInfo entry of 4 shorts; when the low byte of its
            // second short exceeds 1, the high byte 0 or 1 picks state 3 or 4, so 0x0105 gives
            // state 4 and slot 6 = 0x04000000.
            final int n = GameScreen.objects[j * 10 + 8] << 2;
            int n2;
            if ((GameScreen.tileInfo[n + 1] & 0xFF) > 1) {
                switch (GameScreen.tileInfo[n + 1] >> 8) {
                    case 0: {
                        n2 = 3;
                        break;
                    }
                    case 1: {
                        n2 = 4;
                        break;
                    }
                    default: {
                        n2 = 0;
                        break;
                    }
                }
            }
            else {
                n2 = 0;
            }
            GameScreen.objects[j * 10 + 6] = n2 << 24;
        }
        GameScreen.targetCount = 0;
        // -1 marks no time limit until the reset script sets one.
        GameScreen.timeLimit = -1;
        GameScreen.playerState[13] = 0;
        GameScreen.playerState[6] = GameScreen.playerState[6];
        GameScreen.playerState[7] = GameScreen.playerState[7];
        GameScreen.playerState[10] = 0;
        GameScreen.playerState[12] = 0;
        // All five low control bits set.
        GameScreen.controlFlags = 31;
        // Snaps the camera to the start position without easing.
        setCameraTarget(GameScreen.playerState[6], GameScreen.playerState[7], true);
        // Runs from the -3 marker, which the switch ignores, until the next -6 or -4.
        runScript(findScriptMarker(-3), -1);
        GameScreen.resetting = false;
        GameScreen.scoreHighlighted = false;
    }
    
    private static void triggerTile(final int n) {
        // Only cells flagged 0x4000 by loadLevel carry an object; cell 0x4005 is object 5.
        if ((n & 0x4000) != 0) {
            final int n2 = n & 0x1FFF;
            final int n3 = GameScreen.objects[n2 * 10];
            // A zero slot means no handler is bound, which never clashes with a body start because
            // a body follows at least a kind and a marker.
            if (n3 != 0) {
                runScript(n3, n2);
            }
            // The object's own handler runs before its group's handler.
            final int n4 = GameScreen.objects[n2 * 10 + 1];
            if (n4 != 0) {
                runScript(n4, n2);
            }
        }
    }
    
    private static void runScript(int n, final int n2) {
        // currentObject is set even when n2 is -1, while currentObjectGroup keeps its previous
        // value in that case.
        GameScreen.currentObject = n2;
        if (n2 >= 0) {
            GameScreen.currentObjectGroup = GameScreen.objects[n2 * 10 + 2];
        }
        // Runs until -6 ends the block, -4 starts the handler section, the array ends or op 21
        // returns.
        for (; n < GameScreen.script.length && GameScreen.script[n] != -6 && GameScreen.script[n] != -4; n++) {
            final int op = GameScreen.script[n];
            switch (GameScreen.script[n]) {
                case -14:
                case -13:
                case -12:
                case -11: {
                    final int left = getValue(GameScreen.script[++n]);
                    final int right = getValue(GameScreen.script[++n]);
                    // Both operands have been consumed by now, so script[n - 2] is the comparison
                    // opcode. The result of runConditionalBlock is added to n.
                    n += runConditionalBlock(n, left, right, GameScreen.script[n - 2]);
                    break;
                }
                case -9:
                case -8: {
                    // n is moved to findBlockEnd's result, and the loop's increment steps past it.
                    n = findBlockEnd(n, false);
                    break;
                }
                case 1: {
                    // Each op reads its operands with ++n, leaving n on the last one for the loop
                    // to step past.
                    setVariable(GameScreen.script[++n], getValue(GameScreen.script[++n]));
                    break;
                }
                case 2: {
                    int target;
                    // The target is decoded by getValue to read the current value, so scriptVars
                    // index 3 (33554432 + 3) goes from 5 to 6.
                    setVariable(target = GameScreen.script[++n], getValue(target) + 1);
                    break;
                }
                case 3: {
                    final int left = getValue(GameScreen.script[++n]);
                    final int right = getValue(GameScreen.script[++n]);
                    // The third operand names where the sum is stored.
                    setVariable(GameScreen.script[++n], left + right);
                    break;
                }
                case 4: {
                    final int target = GameScreen.script[++n];
                    final int value = getValue(GameScreen.script[++n]);
                    // A target with the 0x8000000 flag names a group and writes every member's
                    // slot 5; other targets name one object.
                    if ((target & 0x8000000) != 0 && (target != -1 || target == -2)) {
                        final int group = objectGroup(target);
                        for (int i = 0; i < GameScreen.objectCount; ++i) {
                            if (GameScreen.objects[i * 10 + 2] == group) {
                                GameScreen.objects[i * 10 + 5] = value;
                            }
                        }
                        break;
                    }
                    GameScreen.objects[objectIndex(target) * 10 + 5] = value;
                    break;
                }
                // Collecting a target adds 250 to playerState[10] and one to playerState[12], and restarts
                // the blink timer once the count reaches targetCount. There is no break: control
                // falls into the 5..8 handler, which for op 16 clears slots 3 and 4 of the target.
                case 16: {
                    GameScreen.playerState[10] += 250;
                    GameScreen.playerState[12]++;
                    if (GameScreen.playerState[12] >= GameScreen.targetCount) {
                        GameScreen.blinkStartTime = GameScreen.gameTime;
                    }
                    showScorePopup(250, GameScreen.playerState[0], GameScreen.playerState[1]);
                }
                case 5:
                case 6:
                case 7:
                case 8: {
                    int slot = 0;
                    int value = 0;
                    // Op 5 sets slot 3 to 256, 6 sets it to 0, 7 sets slot 4 to 1 and 8 sets it to
                    // 0; op 16 leaves slot and value at 0 and clears both slots instead.
                    if (op != 5 && op != 6) {
                        if (op == 7 || op == 8) {
                            slot = 4;
                            if (op == 7) {
                                value = 1;
                            }
                            else if (op == 8) {
                                value = 0;
                            }
                        }
                    }
                    else {
                        slot = 3;
                        if (op == 5) {
                            value = 256;
                        }
                        else if (op == 6) {
                            value = 0;
                        }
                    }
                    final int target = GameScreen.script[++n];
                    if ((target & 0x8000000) != 0 && (target != -1 || target == -2)) {
                        final int group = objectGroup(target);
                        for (int i = 0; i < GameScreen.objectCount; ++i) {
                            if (GameScreen.objects[i * 10 + 2] == group) {
                                if (op == 16) {
                                    GameScreen.objects[i * 10 + 4] = 0;
                                    GameScreen.objects[i * 10 + 3] = 0;
                                }
                                else {
                                    GameScreen.objects[i * 10 + slot] = value;
                                }
                                if ((op == 16 || op == 6) && !GameScreen.resetting) {
                                    final int tile = GameScreen.objects[i * 10 + 9];
                                    // Dust spawns at the tile's corner in world fixed point, 16
                                    // units per tile; with mapWidth 20, tile 45 is column 5, row
                                    // 2, giving 80 << 10 and 32 << 10.
                                    spawnDust(tile % GameScreen.mapWidth * 16 << 10, tile / GameScreen.mapWidth * 16 << 10);
                                }
                            }
                        }
                        break;
                    }
                    if (op == 16) {
                        GameScreen.objects[objectIndex(target) * 10 + 4] = 0;
                        GameScreen.objects[objectIndex(target) * 10 + 3] = 0;
                    }
                    else {
                        GameScreen.objects[objectIndex(target) * 10 + slot] = value;
                    }
                    if ((op == 16 || op == 6) && !GameScreen.resetting) {
                        final int tile = GameScreen.objects[objectIndex(target) * 10 + 9];
                        spawnDust(tile % GameScreen.mapWidth * 16 << 10, tile / GameScreen.mapWidth * 16 << 10);
                    }
                    break;
                }
                case 9: {
                    final int state = GameScreen.script[++n];
                    final int target = GameScreen.script[++n];
                    if ((target & 0x8000000) != 0 && (target != -1 || target == -2)) {
                        final int group = objectGroup(target);
                        for (int i = 0; i < GameScreen.objectCount; ++i) {
                            if (GameScreen.objects[i * 10 + 2] == group) {
                                // The state goes in the top byte and gameClock in the low bits,
                                // which stay separate only while gameClock is below 1 << 24.
                                GameScreen.objects[i * 10 + 6] = state << 24 | GameScreen.gameClock;
                            }
                        }
                        break;
                    }
                    final int index = objectIndex(target);
                    GameScreen.objects[index * 10 + 6] = state << 24 | GameScreen.gameClock;
                    break;
                }
                case 10: {
                    changeGameState(20);
                    break;
                }
                case 11: {
                    // Enables the target indicator and restarts its blink timer.
                    GameScreen.playerState[13] |= 2;
                    GameScreen.blinkStartTime = GameScreen.gameTime;
                    break;
                }
                case 12: {
                    changeGameState(21);
                    break;
                }
                case 13: {
                    showDialog(GameScreen.labels[GameScreen.script[++n]], -2);
                    break;
                }
                case 14: {
                    showDialog(GameScreen.labels[GameScreen.script[++n]], 22);
                    break;
                }
                case 15: {
                    handleLevelEnd();
                    break;
                }
                // Op 18 falls through into 17, showing the same message with dialogLocked set.
                case 18: {
                    GameScreen.dialogLocked = true;
                }
                case 17: {
                    final int text = GameScreen.script[++n];
                    showDialog(GameScreen.labels[text], -1);
                    break;
                }
                case 19: {
                    changeGameState(GameScreen.script[++n]);
                    break;
                }
                case 20: {
                    // Writes the operand into this level's save byte, the same index getValue
                    // reads as engine id 20.
                    GameScreen.saveData[2 + GameScreen.currentWorld * 6 * 5 + GameScreen.stageIndex * 5 + GameScreen.levelIndex] = (byte) GameScreen.script[++n];
                    break;
                }
                case 21: {
                    // Ends the script at once, even mid-block.
                    return;
                }
                case 22: {
                    int target;
                    // Decrement, the counterpart of op 2.
                    setVariable(target = GameScreen.script[++n], getValue(target) - 1);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Callers pass value already decoded, so script variables (flag 0x2000000), engine values and
     * player slots all store value as it is. Unknown engine ids are ignored.
     */
    private static void setVariable(final int target, final int value) {
        if ((target & 0x2000000) != 0) {
            // The variable index is the target minus the 0x2000000 flag.
            GameScreen.scriptVars[target - 33554432] = value;
            return;
        }
        if ((target & 0x10000000) != 0) {
            final int id = target & 0xFFFFFF;
            if (id == 12) {
                GameScreen.targetCount = value;
            }
            else if (id == 14) {
                GameScreen.controlFlags = value;
            }
            else if (id == 19) {
                GameScreen.timeLimit = value * 40;
            }
            else if (id == 13) {
                // 0 selects 225 degrees, 1 selects 180 and any other value 135, each shifted left
                // by 8.
                GameScreen.aimAngle = value == 0 ? 57600 : value == 1 ? 46080 : 34560;
            }
            else if (id == 23) {
                GameScreen.allowedDirections = (short) value;
            }
            else if (id == 22) {
                // Writes slot 7 of the object whose handler is running, so currentObject must not
                // be -1 here.
                GameScreen.objects[GameScreen.currentObject * 10 + 7] = value;
            }
            return;
        }
        if ((target & 0x40000000) != 0) {
            // The player slot is the low 12 bits minus 100, so 0x40000000 | 100 is slot 0.
            GameScreen.playerState[(target & 0xFFF) - 100] = value;
        }
    }
    
    // Decodes a script operand: a plain constant, a script variable, an engine value or an object reference.
    private static int getValue(final int operand) {
        // Non-negative values below 0x2000000 are constants and returned unchanged.
        if (operand >= 0 && operand < 33554432) {
            return operand;
        }
        // Flags are tested in order: object index first, then group, variable, engine value and
        // player slot, so an operand with several flags takes the first match.
        if ((operand & 0x4000000) == 0 && operand != -1) {
            if ((operand & 0x8000000) == 0 && operand != -2) {
                if ((operand & 0x2000000) != 0) {
                    return GameScreen.scriptVars[operand - 33554432];
                }
                if ((operand & 0x10000000) != 0) {
                    final int id = operand & 0xFFFFFF;
                    if (id == 12) {
                        return GameScreen.targetCount;
                    }
                    if (id == 5) {
                        // Returned negated, so scripts see the opposite sign of impactSpeed.
                        return -GameScreen.impactSpeed;
                    }
                    if (id == 6) {
                        return GameScreen.inWater ? 1 : 0;
                    }
                    if (id == 7) {
                        return GameScreen.collisionPhase;
                    }
                    if (id == 10) {
                        return GameScreen.gameState;
                    }
                    if (id == 14) {
                        return GameScreen.controlFlags;
                    }
                    if (id == 15) {
                        return GameScreen.turn;
                    }
                    if (id == 16) {
                        return GameScreen.boostCount;
                    }
                    if (id == 17) {
                        return GameScreen.retrying;
                    }
                    if (id == 18) {
                        return GameScreen.shotsFired;
                    }
                    if (id == 19) {
                        // Undoes the scaling in setVariable, so a stored 120 reads as 3.
                        return GameScreen.timeLimit / 40;
                    }
                    if (id == 20) {
                        return GameScreen.saveData[2 + GameScreen.currentWorld * 6 * 5 + GameScreen.stageIndex * 5 + GameScreen.levelIndex];
                    }
                    if (id == 21) {
                        // For example, 80 play ticks read as 2000.
                        return GameScreen.playTicks * 1000 / 40;
                    }
                    if (id == 22) {
                        return GameScreen.objects[GameScreen.currentObject * 10 + 7];
                    }
                    // Ids 8 and 9 report 2 while hasSafeNeighbor() holds, otherwise -10. Unknown
                    // engine ids fall through to 0.
                    if (id == 8 || id == 9) {
                        if (hasSafeNeighbor()) {
                            return 2;
                        }
                        return -10;
                    }
                }
                else if ((operand & 0x40000000) != 0) {
                    return GameScreen.playerState[(operand & 0xFFF) - 100];
                }
                // Operands with none of the tested flags also read as 0.
                return 0;
            }
            return objectGroup(operand);
        }
        return objectIndex(operand);
    }
}
