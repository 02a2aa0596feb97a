import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable
{

    public static int smoothtime;

    public static byte[] p_options;
    public static Graphics p_activeGraphics;

    public static int[] sinTbl;

    public static int tilemap_width;
    public static int tilemap_height;
    public static int tilemap_type;

    public static int[] camelVariables;

    public static int cannon_angle;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int camelShootAngle;     // in 1/256 degrees
    public static int camelShootForce;

    public static boolean physics_burnRocket;

    public static boolean canRequestIngameMenu;

    public static int aimingStartTime;
    public static int scriptEnabledKeys;
    public static boolean commentaryVisible;
    public static boolean debriefVisible;
    public static int myGametime;
    public static int gameState;

    public static boolean gameShowLevel;
    public static short showBoostKeyFlags;

    public static int currentArena, currentStage, currentMission;

    public static int cheatKeyCounter;

    public static void acr_horizGradient(int screenX, int worldY, int screenWidth, int worldHeight, int topColor, int bottomColor, int colorCount, int clipFlags)
    {
        // The target surface is 240 x 299 pixels. Bit 1 of clipFlags fills the space above the
        // gradient with topColor, and bit 2 fills the space below with bottomColor.
        if (screenX >= 240 || screenX + screenWidth < 0 || screenWidth <= 0 || worldHeight <= 0)
        {
            return;
        }

        // The whole gradient lies below the screen, so any visible part of the column belongs to
        // the area above it.
        if (worldY >= 299)
        {
            if ((clipFlags & 1) != 0)
            {
                p_activeGraphics.setColor(topColor);
                p_activeGraphics.fillRect(screenX, 0, screenWidth, 299);
            }
            return;
        }

        if (worldY + worldHeight < 0)
        {
            if ((clipFlags & 2) != 0)
            {
                p_activeGraphics.setColor(bottomColor);
                p_activeGraphics.fillRect(screenX, 0, screenWidth, 299);
            }
            return;
        }

        int area = worldHeight << 8;
        int dammit = area / colorCount;

        // The band pitch dammit is in 1/256 pixel. rowHeight adds one pixel to its whole part so
        // truncated bands overlap and leave no gaps. Example: worldHeight 120 and colorCount 12
        // give area 30720, dammit 2560 (10 px) and rowHeight 11. colorCount must not be zero.
        int rowHeight = 1 + (dammit >> 8); //ceiling
        int topR = (topColor >> 16) & 0xFF;
        int topG = (topColor >> 8) & 0xFF;
        int topB = topColor & 0xFF;
        int botR = (bottomColor >> 16) & 0xFF;
        int botG = (bottomColor >> 8) & 0xFF;
        int botB = bottomColor & 0xFF;
        // Per-band channel steps are in 8.8 fixed point. Example: red 0x13 to 0x26 over 12 bands
        // is (19 << 8) / 12 = 405 per band.
        int stepR = ((botR - topR) << 8) / colorCount;
        int stepG = ((botG - topG) << 8) / colorCount;
        int stepB = ((botB - topB) << 8) / colorCount;
        int r = topR << 8;
        int g = topG << 8;
        int b = topB << 8;
        int steppedY = worldY << 8;

        if (worldY < 0)
        {
            // skip the color bands above the screen
            int skip = ((-worldY << 8) / rowHeight) >> 8;
            steppedY += (dammit * skip);
            r += (stepR * skip);
            g += (stepG * skip);
            b += (stepB * skip);
        }
        else
        {
            if ((clipFlags & 1) != 0)
            {
                p_activeGraphics.setColor(topColor);
                p_activeGraphics.fillRect(screenX, 0, screenWidth, worldY);
            }
        }

        int actualHeight = rowHeight;
        int endY = worldY + worldHeight;

        // Stops at the gradient's end (one extra 1/256 step included) or at the screen bottom,
        // whichever comes first.
        while (steppedY < (endY << 8) + 1 && (steppedY >> 8) < 299)
        {
            // r, g and b hold 8.8 values. Masking keeps each integer part and moves it to its byte
            // of 0xRRGGBB, so the fraction never leaks into the neighbouring channel.
            int color = ((r << 8) & 0xFF0000) | (g & 0xFF00) | ((b >> 8) & 0xFF);
            p_activeGraphics.setColor(color);

            if ((steppedY >> 8) + rowHeight > endY)
            {
                // do clipping to the bottom of the rect, e.g. worldY + worldHeight, if necessary
                actualHeight = endY - (steppedY >> 8);
            }

            p_activeGraphics.fillRect(screenX, steppedY >> 8, screenWidth, actualHeight);

            r += stepR;
            g += stepG;
            b += stepB;
            steppedY += dammit;
        }

        if ((clipFlags & 2) != 0)
        {
            if ((steppedY >> 8) - rowHeight < 299)
            {
                p_activeGraphics.setColor(bottomColor);
                // Starts the bottom fill from the position after the last band, backed off by
                // rowHeight and moved down by the height actually drawn for that band.
                int clippedY = (steppedY >> 8) - rowHeight + actualHeight;
                p_activeGraphics.fillRect(screenX, clippedY, screenWidth, 299 - clippedY);
            }
        }
    }

    /**
     * World coordinates are pixels << 10. parallaxBase 128 means 1:1, and smaller values move less
     * and appear farther away. Example: a point 10 px right of the camera at base 64 lands at 120
     * + 5 = 125.
     */
    public static int parallaxX(int worldX, int parallaxBase)
    {
        worldX >>= 10;
        int targetX = cameraX >> 10;
        return 120 + (((worldX - targetX) * parallaxBase) >> 7);
    }

    public static int parallaxY(int worldY, int parallaxBase)
    {
        worldY >>= 10;
        int targetY = cameraY >> 10;
        return 149 + (((worldY - targetY) * parallaxBase) >> 7);
    }

    public static int parallaxWidth(int worldWidth, int parallaxBase)
    {
        return (worldWidth * parallaxBase) >> 7;
    }

    /**
     * Inverse of parallaxWidth, and parallaxBase must be nonzero. Example: 100 screen pixels at
     * base 64 cover 200 world pixels.
     */
    public static int unparallaxWidth(int worldParallaxedWidth, int parallaxBase)
    {
        return (worldParallaxedWidth << 7) / parallaxBase;
    }

    /**
     * Returns the world x, in << 10 units, that projects to screen x 0 at this depth. At base 128
     * it is cameraX - (120 << 10), shifted by the 240-unit (below one pixel) term.
     */
    public static int parallaxLeftBound(int parallaxBase)
    {
        int worldX = cameraX;
        int targetX = 240;
        int targetCameraX = worldX + targetX;
        return targetCameraX + ((-(120 << 10) + worldX - targetCameraX) << 7) / parallaxBase;
    }

    public static int parallaxRightBound(int parallaxBase)
    {
        int worldX = cameraX;
        int targetX = 240;
        int targetCameraX = worldX + targetX;
        return targetCameraX + (((120 << 10) + worldX - targetCameraX) << 7) / parallaxBase;
    }

    public static int parallaxTopBound(int parallaxBase)
    {
        int worldY = cameraY;
        int targetY = 298;
        int targetCameraY = worldY + targetY;
        return targetCameraY + ((-(149 << 10) + worldY - targetCameraY) << 7) / parallaxBase;
    }

    /**
     * Returns the world y that, drawn at this parallaxBase, lands on the same screen row as world
     * y 0 drawn at base 128.
     */
    public static int parallaxLevelTopBound(int parallaxBase)
    {
        int worldY = cameraY;
        int targetY = 298;
        int targetCameraY = worldY + targetY;
        return targetCameraY + (-targetCameraY << 7) / parallaxBase;
    }

    public static int parallaxBottomBound(int parallaxBase)
    {
        int worldY = cameraY;
        int targetY = 298;
        int targetCameraY = worldY + targetY;
        return targetCameraY + (((150 << 10) + worldY - targetCameraY) << 7) / parallaxBase;
    }

    /**
     * Draws an image repeatedly side by side across the screen at the given height
     *
     * @param worldY       y-coordinate, tied together with parallaxBase
     * @param parallaxBase parallax factor (128 = no parallax)
     * @param gametime     horizontal scroll offset
     * @param tilemapBack  repeatedly drawn image
     * @param layer        anchor flags passed to the image drawing
     */
    public static void drawHorizontalRepeated(int worldY, int parallaxBase, int gametime, int tilemapBack, int layer)
    {
        // One image width in world << 10 units at this depth. Screen steps stay at the image's
        // pixel width.
        int width = unparallaxWidth(gfx_getImageWidth(tilemapBack), parallaxBase) << 10;

        int leftTile = parallaxLeftBound(parallaxBase) + gametime;
        // Aligns to a whole image width and then goes back one more. Java's % keeps the sign of a
        // negative leftTile, so without the extra width the left edge could be left uncovered.
        leftTile = leftTile - leftTile % width - width;

        // gametime is added to the bound and subtracted again here, so it scrolls the pattern
        // while the grid stays aligned.
        int parallaxLeft = parallaxX(leftTile - gametime, parallaxBase);
        int parallaxedY = parallaxY(worldY, parallaxBase);

        for (int parallaxedX = parallaxLeft; parallaxedX < 240; parallaxedX += gfx_getImageWidth(tilemapBack))
        {
            gfx_drawImage(tilemapBack, parallaxedX, parallaxedY, layer, 0);
        }
    }

    /**
     * Draws an image on a horizontal grid with noise-based offsets in position and parallax
     *
     * @param worldY               y-coordinate, tied together with parallaxBase
     * @param parallaxBase         base parallax factor
     * @param imageWidth           horizontal offset of the grid
     * @param maxParallaxVariation range of the random parallax added to parallaxBase
     * @param padding              range of the random horizontal offset
     * @param GRID                 grid spacing
     * @param tilemapBack          repeatedly drawn image
     * @param layer                anchor flags passed to the image drawing
     */
    public static void drawSparseRepeated(int worldY, int parallaxBase, int imageWidth, int maxParallaxVariation, int padding, int GRID, int tilemapBack, int layer)
    {
        int leftLimit = parallaxLeftBound(parallaxBase) + imageWidth;
        // The cells start one grid step left of the aligned bound, so images pulled left by their
        // offset still reach the screen edge. maxParallaxVariation and padding must be nonzero
        // because they are used as % divisors. The value 1 for both makes the spacing exact and
        // the depth uniform.
        leftLimit = leftLimit - (leftLimit % GRID) - GRID;

        int rightLimit = parallaxRightBound(parallaxBase) + padding;

        for (int worldX = leftLimit; worldX < rightLimit + GRID; worldX += GRID)
        {
            // per-position parallax derived from noise
            int parallax = parallaxBase + (noise(worldX + parallaxBase) % maxParallaxVariation);
            int parallaxedY = parallaxY(worldY, parallax);

            // draw
            gfx_drawImage(tilemapBack, parallaxX(worldX - (noise(worldX) % padding) - imageWidth, parallax), parallaxedY, layer, 0);
        }
    }

    /**
     * Draws an image at a world position projected with the given parallax
     *
     * @param worldX       x-coordinate, tied together with parallaxBase
     * @param worldY       y-coordinate, tied together with parallaxBase
     * @param parallaxBase parallax factor
     * @param tile         image to draw
     * @param layer        anchor flags passed to the image drawing
     */
    public static void drawParallaxImage(final int worldX, final int worldY, int parallaxBase, int tile, int layer)
    {
        parallaxX(worldX, parallaxBase);
        parallaxY(worldY, parallaxBase);
        gfx_drawImage(tile, parallaxX(worldX, parallaxBase), parallaxY(worldY, parallaxBase), layer, 0);
    }

    /**
     * Renders a layer of clouds with given parallax base and vertical bounds
     *
     * @param vBound       Bound beyond which clouds are not rendered
     * @param parallaxBase parallax base
     * @param tile         cloud image
     */
    public static void drawCloudLayer(int vBound, int parallaxBase, int tile)
    {
        int time = smoothtime << 5;

        // A cell is 35840 * 16 = 573440 units, which is 560 px at 1:1.
        int hgrid = 35840 * 16;
        int vgrid = 35840 * 16;
        int leftLimit = parallaxLeftBound(parallaxBase) + time, rightLimit = parallaxRightBound(parallaxBase) + time;

        int topLimit = parallaxTopBound(parallaxBase), bottomLimit = parallaxBottomBound(parallaxBase);
        // vBound caps the lowest cloud row. Passing 0 keeps clouds above world y 0.
        if (bottomLimit > vBound)
        {
            bottomLimit = vBound;
        }

        // Starts two cells plus one image height before the visible top, because the noise shift
        // can push a cloud down by up to one cell. The x loop adds the same margin and allows
        // shifts of up to two cells.
        for (int worldY = topLimit - unparallaxWidth(gfx_getImageHeight(tile), parallaxBase) * (1 << 10) - 2 * vgrid - (topLimit % vgrid); worldY < bottomLimit; worldY += vgrid)
        {
            for (int worldX = leftLimit - unparallaxWidth(gfx_getImageWidth(tile), parallaxBase) * (1 << 10) - 2 * hgrid - (leftLimit % hgrid); worldX < rightLimit + hgrid; worldX += hgrid)
            {
                int rand = (worldX & worldY) << 2;    // distinct noise seeds per grid cell
                int cloudY = worldY + (noise(rand + 2) % vgrid);
                drawParallaxImage(worldX + (noise(rand + 1) % (hgrid << 1)) - time, cloudY, parallaxBase, tile, 3);
            }
        }
    }

    public static void drawCircusBackground()
    {
        // The tile size is 22 px, and spline is the top of the last tile row in << 10 units.
        // Example: tilemap_height 20 gives 418 px, which is 428032.
        int spline = tilemap_height * 22 - 22;
        spline <<= 10;

        final int parallaxBase = 24;
        final int bgParallax = parallaxBase + 80;

        int wstrp = 44;   // pixel width of one pair of background stripes

        int BG1_TOP_COLOR = 0x131135;
        int BG1_BOTTOM_COLOR = 0x262269;
        int BG2_TOP_COLOR = 0x1A183C;
        int BG2_BOTTOM_COLOR = 0x332F77;
        int FG1_TOP_COLOR = 0x18144A;
        int FG1_BOTTOM_COLOR = 0x7A5269;

        int curtains = spline - unparallaxWidth(30208, parallaxBase - 2);
        int floor = curtains - unparallaxWidth(15872, parallaxBase - 4);

        final int topWorldY = parallaxY(-spline, parallaxBase);
        int bottomWorldY = parallaxY(floor, parallaxBase);
        int curtTopWorldY = parallaxY(spline, parallaxBase);
        int curtBottomWorldY = parallaxY(spline, bgParallax);

        final int wt = unparallaxWidth(wstrp, parallaxBase - 4) << 10;

        final int leftBound = parallaxLeftBound(parallaxBase - 4);
        // The stripe pairs use the same aligned, one-extra-tile start as drawHorizontalRepeated,
        // so they scroll with the parallaxBase - 4 layers.
        final int leftTile = leftBound - (leftBound % wt) - wt;

        for (int drawX = parallaxX(leftTile, parallaxBase - 4); drawX < 240; drawX += wstrp)
        {
            acr_horizGradient(drawX, topWorldY, wstrp >> 1, bottomWorldY - topWorldY, BG1_TOP_COLOR, BG1_BOTTOM_COLOR, 12, 1);
            acr_horizGradient(drawX + (wstrp >> 1), topWorldY, wstrp >> 1, bottomWorldY - topWorldY, BG2_TOP_COLOR, BG2_BOTTOM_COLOR, 12, 1);
        }

        acr_horizGradient(0, curtTopWorldY, 240, curtBottomWorldY - curtTopWorldY, FG1_TOP_COLOR, FG1_BOTTOM_COLOR, 12, 2);

        // Layers are drawn back to front with rising parallax, so nearer images cover farther
        // ones.
        drawHorizontalRepeated(floor, parallaxBase - 4, 0, 392, 36);
        drawHorizontalRepeated(curtains, parallaxBase - 2, 0, 394, 36);
        drawHorizontalRepeated(spline, parallaxBase, 0, 393, 36);
        drawHorizontalRepeated(spline, parallaxBase + 2, 0, 395, 36);
        // ((24 + 104) >> 1 + 24) >> 1 = 44, a depth between the base layers and the background
        // layer.
        int midParallax = (((parallaxBase + bgParallax) >> 1) + parallaxBase) >> 1;
        int midfloor = spline - unparallaxWidth(202752, midParallax);
        p_activeGraphics.setColor(0x262269);
        p_activeGraphics.fillRect(0, parallaxY(midfloor, midParallax), 240, 1);
        drawSparseRepeated(spline, midParallax, 0, 1, 1, unparallaxWidth(245760, midParallax), 397, 36);
        // Anchoring the strip at parallaxLevelTopBound makes it appear where the level top appears
        // at 1:1.
        drawHorizontalRepeated(parallaxLevelTopBound(bgParallax), bgParallax, 0, 396, 6);
    }

    public static void drawZooBackground()
    {
        final int PARALLAX_FEAR = 50;
        final int RESOLUTION = 22;
        final int parallaxBase = 50;
        int spline = tilemap_height * RESOLUTION - RESOLUTION;
        spline <<= 10;

        int GRID = 102400;
        int RAND_DIST = 51200;

        final int TOP_COLOR = 0xDBF5FB;
        final int BOTTOM_COLOR = 0x5DE1FF;
        final int MID_TOP_COLOR = 0x26B2F1;
        final int MID_BOTTOM_COLOR = 0x0590CE;

        // Always 0, so the sky starts at the level's top edge.
        int spline0 = spline - spline;
        int top_y = parallaxY(spline0, parallaxBase);
        int gnd_height = parallaxWidth(spline, parallaxBase) >> 10;
        int gnd_y = parallaxY(spline, parallaxBase);
        int deepgnd_y = parallaxY(spline, parallaxBase + PARALLAX_FEAR);

        // sky
        acr_horizGradient(0, top_y, 240, gnd_height + 1, TOP_COLOR, BOTTOM_COLOR, 12, 1);

        drawCloudLayer(0, parallaxBase - 30, 291);
        drawCloudLayer(0, parallaxBase - 10, 292);

        // mid gradient
        acr_horizGradient(0, gnd_y, 240, deepgnd_y - gnd_y, MID_TOP_COLOR, MID_BOTTOM_COLOR, 12, 2);
        drawHorizontalRepeated(spline, parallaxBase, 0, 293, 36);
        // Half the level width: 22 * tilemap_width px << 10, then halved, gives << 9.
        drawParallaxImage(RESOLUTION * tilemap_width << 9, spline, parallaxBase + 10, 298, 33);

        drawSparseRepeated(spline, parallaxBase + 21, 0, 4, RAND_DIST, 5 * RAND_DIST, 295, 33);
        drawHorizontalRepeated(spline, parallaxBase + 25, 0, 297, 36);
        drawSparseRepeated(spline, parallaxBase + 25, 3 * RAND_DIST - (RAND_DIST >> 1), 4, RAND_DIST, 5 * RAND_DIST, 295, 33);
        drawSparseRepeated(spline, parallaxBase + 60, 3 * RAND_DIST, 6, RAND_DIST, 5 * RAND_DIST, 294, 33);
        drawSparseRepeated(spline, parallaxBase + 60, 0, 6, 2 * RAND_DIST, 6 * RAND_DIST, 296, 33);
    }

    public static void drawGhostBackground()
    {
        int spline = tilemap_height * 22 - 22;
        spline <<= 10;

        final int parallaxBase = 14;
        final int DISPLACEMENT_PARALLAX = 80;
        final int bgParallax = parallaxBase + DISPLACEMENT_PARALLAX;

        int TOP_COLOR = 0x000810, BOTTOM_COLOR = 0x00243E, MID_TOP_COLOR = 0x002846, MID_BOTTOM_COLOR = 0x002544;

        int top_y = parallaxY(-spline, parallaxBase);
        int pit_y = parallaxY(spline >> 1, parallaxBase);
        int gnd_y = parallaxY(spline, parallaxBase);
        int deepgnd_y = parallaxY(spline, bgParallax);

        // sky
        acr_horizGradient(0, top_y, 240, pit_y - top_y, TOP_COLOR, BOTTOM_COLOR, 12, 1);

        // clipFlags 0 means this middle band draws only itself.
        acr_horizGradient(0, pit_y, 240, gnd_y - pit_y, BOTTOM_COLOR, MID_TOP_COLOR, 12, 0);

        // ground
        acr_horizGradient(0, gnd_y, 240, deepgnd_y - gnd_y, MID_TOP_COLOR, MID_BOTTOM_COLOR, 12, 2);

        int towerX = parallaxX(22 * tilemap_width << 9, parallaxBase + 2);
        int towerY = parallaxY(spline, parallaxBase + 2);
        int backX = parallaxX(22 * tilemap_width << 8, parallaxBase >> 1);
        int backY = parallaxY(spline - (80 * 22 << 10), parallaxBase >> 1);
        gfx_drawImage(191, backX, backY, 40, 0);
        gfx_drawImage(191, backX, backY, 36, 4);
        gfx_drawImage(191, backX, backY, 24, 5);
        gfx_drawImage(191, backX, backY, 20, 2);

        drawHorizontalRepeated(spline - (90 * 22 << 10), (parallaxBase >> 1) + 2, smoothtime << 7, 189, 20);

        int tree_parallax = parallaxBase - 8;
        final int diff = unparallaxWidth(193, tree_parallax) << 9;
        drawSparseRepeated(spline, tree_parallax, 0, 1, 1, diff, 193, 36);
        drawSparseRepeated(spline, tree_parallax, diff >> 1, 1, 1, diff, 194, 36);

        gfx_drawImage(190, towerX, towerY, 36, 0);
        gfx_drawImage(190, towerX + 1, towerY, 40, 4);

        drawGhostTreeField(spline, parallaxBase, (parallaxBase + bgParallax) >> 1);

        drawHorizontalRepeated(spline, bgParallax, 0, 192, 36);
        int donut_y = parallaxY(spline, bgParallax) - 21;
        int donut_w = unparallaxWidth(tilemap_width * 22, bgParallax) << 10;
        // The donut moves left from donut_w and wraps every 1.25 * donut_w, so it stays off its
        // start position for a quarter of each cycle.
        int donut_x = parallaxX(donut_w - ((smoothtime << 6) % (donut_w + (donut_w >> 2))), bgParallax);
        gfx_drawImage(188, donut_x, donut_y, 36, 0);

        // two ghosts floating on sine paths with alternating frames
        for (int ghost_i = 0; ghost_i < 2; ghost_i++)
        {
            // The two ghosts show opposite frames and both switch every 256 smoothtime units.
            int ti1 = 186 + ((smoothtime >> 8) + ghost_i) % 2;
            int phase = (smoothtime >> 6) + (ghost_i << 6);
            // sinTbl has 360 entries indexed by degree, so phase must stay non-negative for % 360
            // to give a valid index. Adding a half-amplitude second sine makes the path wobble
            // instead of tracing a circle. Both ghosts are centred on the level's middle x and sit
            // 50 tiles above spline.
            int x = ((sinTbl[phase % 360] + (sinTbl[(phase / 2 + 42) % 360] >> 1)) * 22 * 3 >> 3) + (tilemap_width * 22 << 8);
            int y = ((sinTbl[(phase + 90) % 360] + (sinTbl[(phase * 2 + 74) % 360] >> 1)) * 22 * 3 >> 3) + (spline - (50 * 22 << 10));

            drawParallaxImage(x, y, parallaxBase, ti1, 3);
        }
    }

    public static void drawGhostTreeField(int spline, int lwbound, int upbound)
    {
        int tw = 51200 * 25;  // the tile displacement in the x axis
        int offset = 0, counter = 0;  // counter varies the noise seeds per tree
        // Depth layers run from lwbound up to upbound in steps of 5. For the ghost stage that is
        // 14 up to (14 + 94) >> 1 = 54, giving layers 14, 19, ... 49, which is eight rows of
        // trees.
        for (int l = lwbound; l < upbound; l += 5)
        {
            int left_limit = parallaxLeftBound(l);
            int right_limit = parallaxRightBound(l);

            int left_offset = tw << 1;
            int start_single = left_limit - left_offset - (left_limit % tw);

            for (int x = start_single - (unparallaxWidth(gfx_getImageWidth(195), l) << 10); x < right_limit + tw; x += tw)
            {
                // Picks one of three tree images, a random offset and a random depth parallax for each tree
                int tilemap = 195 + noise(x & spline - counter * 9) % 3;
                int drawX = x + noise(23423 + (x + 345 & spline + 2342 + (counter >> 3)) * 5 + 1) % (tw << 1);
                int parallax = l + (noise((x & spline + (counter << 1)) * 4 + 2) % 10);
                drawParallaxImage(drawX, spline, parallax, tilemap, 3);
                counter++;
            }
        }
    }

    public static void background_paint()
    {
        // Any other tilemap_type draws no background.
        switch (tilemap_type)
        {
        case 1:
            drawCircusBackground();
            break;
        case 2:
            drawGhostBackground();
            break;
        case 3:
            drawZooBackground();
            break;
        }
    }

    public static void game_keyPressed(int key)
    {
        canRequestIngameMenu = true;

        // Cheat key sequence
        int passcode[] = new int[]
        {
        72,
        72,
        65,
        72,
        65,
        65,
        65,
        65,
        65
        };

        if (gameState == 11)
        {
            // A wrong key restarts the sequence. Resetting to 0 after the final key keeps the
            // index inside passcode.
            if (cheatKeyCounter >= 0 && mrg_isKey(key, passcode[cheatKeyCounter]))
            {
                ++cheatKeyCounter;
                if (cheatKeyCounter == passcode.length - 2)
                {
                    // p_options holds one entry per mission: offset 3, then 6 stages of 5 missions
                    // per arena. Example: arena 1, stage 2, mission 3 give index 3 + 30 + 10 + 3 =
                    // 46.
                    p_options[3 + currentArena * 6 * 5 + currentStage * 5 + currentMission] = 1;
                    camera_setTarget(cameraTargetY, cameraTargetX, false);
                }
                else if (cheatKeyCounter == passcode.length - 1)
                {
                    p_options[3 + currentArena * 6 * 5 + currentStage * 5 + currentMission] = 2;
                    camera_setTarget(cameraTargetY, cameraTargetX, false);
                }
                else if (cheatKeyCounter == passcode.length)
                {
                    // Increment current stage score
                    acr_hs_setIfHigher(currentArena, currentStage, currentMission, acr_hs_getScore(currentArena, currentStage, currentMission) + 1);
                    game_changeState(20);
                    cheatKeyCounter = 0;
                }
            }
            else
            {
                cheatKeyCounter = 0;
            }
        }

        // While the level view is open, only that key and the menu key are handled. Every other
        // branch below is skipped.
        if (gameShowLevel)
        {
            if (mrg_isKey(key, 196635))
            {
                // Remove the sub-pixel bits
                camera_setTarget((camelVariables[0] * 22 / 16) >> 10 << 10, (camelVariables[1] * 22 / 16) >> 10 << 10, false);
                gameShowLevel = false;
            }
            else if (canRequestIngameMenu && mrg_isKey(key, 131079))
            {
                mrg_requestIngameMenu();
                mrg_resetKeys();
            }
        }
        else if (debriefVisible)
        {
            debrief_keyPressed(key);
        }
        else if (commentaryVisible)
        {
            commentary_keyPressed(key);
        }
        else
        {
            switch (gameState)
            {
            // These states send keys to the commentary and return, so the menu key check at the
            // bottom is not reached.
            case 5:
            case 20:
            case 21:
            case 22:
                commentary_keyPressed(key);
                return;
            case 10: // aiming
                if ((scriptEnabledKeys & 0x01) != 0 && mrg_isKey(key, 131097))
                {
                    game_changeState(12);
                }
                // This returns even when bit 0x08 is clear, so the key never falls through to
                // aiming or the menu check.
                if (mrg_isKey(key, 8))
                {
                    if ((scriptEnabledKeys & 0x08) != 0)
                    {
                        game_changeState(11);
                    }
                    return;
                }
                if ((scriptEnabledKeys & 0x02) != 0)
                {
                    if (mrg_isKey(131091))
                    {
                        // One key step changes the angle by one degree (256 units), then the angle
                        // is wrapped back into range.
                        camelShootAngle -= 256;
                        game_validateShootingAngle();
                    }
                    if (mrg_isKey(131089))
                    {
                        camelShootAngle += 256;
                        game_validateShootingAngle();
                    }
                    // Runs whenever bit 0x02 is set, even with no angle key down, so any key press
                    // refreshes aimingStartTime.
                    cannon_angle = camelShootAngle;
                    aimingStartTime = myGametime;
                }
                if ((scriptEnabledKeys & 0x04) != 0 && (camelShootForce >= 10240 || !mrg_isKey(131093))
                    && camelShootForce > 3072)
                {
                    mrg_isKey(131095);
                }
                break;
            case 11:
                if (mrg_isKey(key, 8) || mrg_isKey(key, 131097))
                {
                    game_changeState(10);
                    return;
                }
                break;
            case 12: // flight
                if ((scriptEnabledKeys & 0x10) != 0)
                {
                    // The first direction key starts the burn along one of eight fixed angles
                    // spaced 45 degrees apart.
                    if (!physics_burnRocket)
                    {
                        if (mrg_isKey(key, 131095))
                        {
                            camelShootAngle = 0 * 256;
                            physics_burnRocket = true;
                        }
                        else if (mrg_isKey(key, 131091))
                        {
                            camelShootAngle = 90 * 256;
                            physics_burnRocket = true;
                        }
                        else if (mrg_isKey(key, 131093))
                        {
                            camelShootAngle = 180 * 256;
                            physics_burnRocket = true;
                        }
                        else if (mrg_isKey(key, 131089))
                        {
                            camelShootAngle = 270 * 256;
                            physics_burnRocket = true;
                        }
                        else if (mrg_isKey(key, 87))
                        {
                            camelShootAngle = 45 * 256;
                            physics_burnRocket = true;
                        }
                        else if (mrg_isKey(key, 81))
                        {
                            camelShootAngle = 135 * 256;
                            physics_burnRocket = true;
                        }
                        else if (mrg_isKey(key, 79))
                        {
                            camelShootAngle = 225 * 256;
                            physics_burnRocket = true;
                        }
                        else if (mrg_isKey(key, 85))
                        {
                            camelShootAngle = 315 * 256;
                            physics_burnRocket = true;
                        }
                    }
                    else // while burning, a key turns a straight direction into the adjacent diagonal
                    {
                        if (mrg_isKey(key, 131095))
                        {
                            if (camelShootAngle == 270 * 256)
                            {
                                camelShootAngle = 315 * 256;
                            }
                            else if (camelShootAngle == 90 * 256)
                            {
                                camelShootAngle = 45 * 256;
                            }
                        }
                        else if (mrg_isKey(key, 131091))
                        {
                            if (camelShootAngle == 180 * 256)
                            {
                                camelShootAngle = 135 * 256;
                            }
                            else if (camelShootAngle == 0 * 256)
                            {
                                camelShootAngle = 45 * 256;
                            }
                        }
                        else if (mrg_isKey(key, 131093))
                        {
                            if (camelShootAngle == 270 * 256)
                            {
                                camelShootAngle = 225 * 256;
                            }
                            else if (camelShootAngle == 90 * 256)
                            {
                                camelShootAngle = 135 * 256;
                            }
                        }
                        else if (mrg_isKey(key, 131089))
                        {
                            if (camelShootAngle == 180 * 256)
                            {
                                camelShootAngle = 225 * 256;
                            }
                            else if (camelShootAngle == 0 * 256)
                            {
                                camelShootAngle = 315 * 256;
                            }
                        }
                    }
                }

                if (mrg_isKey(key, 8))
                {
                    game_changeState(26);
                    return;
                }
                break;
            case 27:
                if ((mrg_isKey(key, 131089) && (showBoostKeyFlags & (1 << 3)) != 0)
                    || (mrg_isKey(key, 131091) && (showBoostKeyFlags & (1 << 4)) != 0)
                    || (mrg_isKey(key, 131093) && (showBoostKeyFlags & (1 << 1)) != 0)
                    || (mrg_isKey(key, 131095) && (showBoostKeyFlags & (1 << 6)) != 0)
                    || (mrg_isKey(key, 79) && (showBoostKeyFlags & (1 << 0)) != 0)
                    || (mrg_isKey(key, 81) && (showBoostKeyFlags & (1 << 2)) != 0)
                    || (mrg_isKey(key, 85) && (showBoostKeyFlags & (1 << 5)) != 0)
                    || (mrg_isKey(key, 87) && (showBoostKeyFlags & (1 << 7)) != 0))
                {
                    // The state is set directly and the same key is handled again as flight input,
                    // so it starts the burn at once. The nested call finds state 12 and does not
                    // recurse further.
                    gameState = 12;
                    game_keyPressed(key);
                }
                break;
            // Every key is ignored in this state, including the menu key.
            case 29:
                return;
            default:
                if (mrg_isKey(key, 131097))
                {
                    game_changeState(10);
                }
                break;
            }
            if (canRequestIngameMenu && mrg_isKey(key, 131079))
            {
                mrg_requestIngameMenu();
                mrg_resetKeys();
            }
        }
    }

    public static void game_keyReleased(int key)
    {
        if (gameState == 10)    // aiming
        {
            if (!mrg_isKey(key, 131089))
            {
                mrg_isKey(key, 131091);
            }
            if (!mrg_isKey(key, 131093))
            {
                mrg_isKey(key, 131095);
            }
        }
    }

    /**
     * Wraps the angle into [0, 360 * 256). Example: -256 becomes 91904. The loops also handle
     * values several turns out of range.
     */
    public static void game_validateShootingAngle()
    {
        while (camelShootAngle < 0)
        {
            camelShootAngle += 360 * 256;
        }
        while (camelShootAngle >= 360 * 256)
        {
            camelShootAngle -= 360 * 256;
        }
    }
}
