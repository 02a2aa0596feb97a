/*
 * Drives one game canvas through all-static shared state, where gameState picks which branch of
 * each method runs. handleHeldKeys turns held keys into aim and power changes (state 10) or camera
 * panning (state 11). initIntro, updateIntro and drawIntro run a title sequence as a phase
 * machine: per-frame timers advance the phases, and a fixed 50 ms physics step moves the ball,
 * title, banner and launchers. Positions are fixed point with 10 fractional bits, so `>> 10` gives
 * pixels on the 128x116 screen, centred at (64, 58). The remaining methods draw the loading screen
 * and HUD and run the modal dialog; initIntro must run before the intro methods because it
 * allocates playerState and starPoints.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int levelWidth;
    public static int levelHeight;
    /**
     * Four-byte chunk type tags from the PNG format, taken from ASCII literals.
     */
    public static final byte[] iendChunkType = "IEND".getBytes();
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static int pngLength;
    public static byte[] pixelCopy = new byte[4394];
    public static Image[] sprites = new Image[461];
    public static boolean[] soundGroupLoaded;
    /**
     * Every player event is ignored; the listener only gives players a non-null target.
     */
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    public static Player musicPlayer;
    /**
     * In MIDP constants these are a proportional, bold, large font.
     */
    public static Font titleFont = Font.getFont(64, 1, 16);
    public static int shadowColor;
    /**
     * The drawing code below uses the literals 128, 116, 64 and 58 directly rather than these
     * fields.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 116;
    public static int currentTime;
    public static int gameTime;
    public static int frameDelta;
    public static int scrollX;
    public static int scrollY;
    public static short[] indexTable;
    public static boolean assetsLoaded;
    public static String[] labels = new String[272];
    public static Graphics graphics;
    public static boolean soundEnabled;
    public static GameScreen instance;
    public static int hudX;
    public static int hudY;
    public static int menuIndex;
    public static int menuCount;
    public static int menuOffset;
    public static int[] sinTable;
    public static int backdropType;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int shotCount;
    public static int bestShot;
    public static int hitCount;
    public static int missCount;
    public static int bounceCount;
    public static int comboCount;
    public static int bonusCount;
    public static int[] playerState;
    public static int trailTick;
    public static int bodyAngle;
    public static int angularVelocity;
    public static int launcherAngle;
    public static boolean launcherLoaded;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int targetCount;
    public static int timeLimit;
    public static int gravity;
    public static int aimAngle;
    /**
     * Kept between 3072 and 10240 by the power keys in handleHeldKeys.
     */
    public static int shotPower;
    public static int energy;
    public static boolean softKeysEnabled;
    public static int keyDownTime;
    public static int controlFlags;
    public static int introPhase;
    public static int phaseTimer;
    public static int introTimer;
    public static int physicsAccumulator;
    public static int trailAccumulator;
    /**
     * Ball position and velocity in 1/1024-pixel units; the intro adds the velocity once per 50 ms
     * step.
     */
    public static int ballX;
    public static int ballY;
    public static int ballVelX;
    public static int ballVelY;
    public static int titleX;
    public static int titleY;
    public static int bannerY;
    public static int sideOffset;
    public static int introFrame;
    /**
     * Twenty ints: indices 0-9 hold the five outer vertices as x,y pairs, and indices 10-19 hold
     * the five inner points, all relative to the screen centre.
     */
    public static int[] starPoints;
    public static int starRadius;
    public static int starMinX;
    public static int starMinY;
    public static int starMaxX;
    public static int starMaxY;
    public static int spotX;
    public static int spotY;
    public static int spotTargetX;
    public static int spotTargetY;
    public static int lastTickTime;
    public static boolean introStarted;
    public static int lastEnergy;
    public static int energyGain;
    public static int energyGainTimer;
    public static int score;
    public static boolean scoreHighlighted;
    public static boolean dialogVisible;
    public static int dialogNextState;
    public static int dialogTextEnd;
    public static int talkFrameTime;
    public static int dialogMinTime;
    public static boolean dialogLocked;
    public static int gameClock;
    public static int stepDelta;
    public static int stateTimer;
    public static int gameState;
    public static int retrying;
    public static boolean returningFromLevel;
    public static int currentWorld;
    public static int stageIndex;

    // touches maintenues : visée, puissance et défilement de la carte
    private static void handleHeldKeys() {
        if (gameState == 10) {
            if ((controlFlags & 2) != 0) {
                boolean leftDown = isKeyDown(131091);
                boolean rightDown = isKeyDown(131093);
                int heldTime;
                // Turning starts only after a key has been held 50 ms since keyDownTime, so a
                // short tap does not move the aim.
                if ((leftDown || rightDown) && (heldTime = gameClock - keyDownTime) >= 50) {
                    int step;
                    if ((step = stepDelta) > 100) {
                        step = 100;
                    }
                    heldTime -= 50;
                    if (heldTime > 1000) {
                        heldTime = 1000;
                    }
                    int delta;
                    // Shift binds looser than +, so this is ((1 + 179*held/1000) << 8) * step /
                    // 1000; with 500 ms held past the threshold and a 20 ms step, that is 90 << 8
                    // = 23040, times 20 / 1000 = 460 per frame, rising to 4608 at the 1000 ms and
                    // 100 ms caps.
                    if ((delta = (1 + 179 * heldTime / 1000 << 8) * step / 1000) > 10000) {
                        delta = 10000;
                    }
                    if (leftDown) {
                        aimAngle += delta;
                    } else {
                        aimAngle -= delta;
                    }
                    wrapAimAngle();
                    // launcherAngle records the value after wrapAimAngle has run.
                    launcherAngle = aimAngle;
                }
            }
            if ((controlFlags & 4) != 0) {
                int step;
                if ((step = stepDelta) > 100) {
                    step = 100;
                }
                // Power moves by step*8 per frame, 160 at a 20 ms step; the limit is checked
                // before the add and clamped after, so the value lands exactly on 10240 or 3072.
                if (isKeyDown(131095) && shotPower < 10240 && (shotPower += step << 3) > 10240) {
                    shotPower = 10240;
                }
                if (isKeyDown(131097) && shotPower > 3072 && (shotPower -= step << 3) < 3072) {
                    shotPower = 3072;
                }
            }
        }
        // In state 11 the arrows pan the camera target by frameDelta*256 per axis per frame. Each
        // of the four extra codes counts for one horizontal and one vertical direction, giving
        // diagonals. Left is tested after right and down after up, so the later test wins when
        // opposite keys are held.
        if (gameState == 11) {
            int dx = 0;
            int dy = 0;
            if (isKeyDown(131093) || isKeyDown(76) || isKeyDown(82)) {
                dx = frameDelta * 256;
            }
            if (isKeyDown(131091) || isKeyDown(74) || isKeyDown(80)) {
                dx = -frameDelta * 256;
            }
            if (isKeyDown(131095) || isKeyDown(76) || isKeyDown(74)) {
                dy = -frameDelta * 256;
            }
            if (isKeyDown(131097) || isKeyDown(82) || isKeyDown(80)) {
                dy = frameDelta * 256;
            }
            setCameraTarget(cameraTargetX + dx, cameraTargetY + dy, false);
        }
    }

    private static void initIntro() {
        introStarted = true;
        // Allocated here because drawIntroBall writes playerState and computeStar writes
        // starPoints.
        playerState = new int[14];
        resetLevel();
        resetPlayer();
        allocParticles();
        cameraY = 0;
        cameraX = 0;
        viewOffsetY = 0;
        viewOffsetX = 0;
        starRadius = 0;
        starPoints = new int[20];
        introPhase = -1;
        // Starting at -2000 keeps phase -1 for two seconds, until introTimer reaches zero.
        introTimer = -2000;
        physicsAccumulator = 0;
        trailAccumulator = 0;
        // Title at screen centre (64<<10, 58<<10); the spot starts on the bottom edge (116<<10),
        // and the side launchers start 50 px off screen.
        titleX = 65536;
        titleY = 59392;
        bannerY = 0;
        sideOffset = -51200;
        spotTargetX = 0;
        spotX = 0;
        spotTargetY = 118784;
        spotY = 118784;
        bodyAngle = 0;
        angularVelocity = 10;
        gravity = 800;
        gameState = 10;
        controlFlags = 0;
    }

    /**
     * Even phases launch from 112 px moving left and odd phases from 16 px moving right. The
     * horizontal speed is (4500 + 0..2047) << 2, so 18000 to 26188 per step, with a fixed upward
     * push of -14000.
     */
    private static void spawnIntroBall() {
        ballX = 16384;
        if ((introPhase & 1) == 0) {
            ballX = 131072 - ballX;
        }
        // Subtraction binds tighter than the shift, so the whole pixel height is converted to
        // fixed point.
        ballY = 116 - getFontHeight(1024) - 39 << 10;
        ballVelX = ((introPhase & 1) == 0 ? -4500 - (nextRandomPositive() & 0x7ff) : 4500 + (nextRandomPositive() & 0x7ff)) << 2;
        ballVelY = -14000;
    }

    // séquence d'introduction
    private static void updateIntro() {
        introTimer += frameDelta;
        phaseTimer += frameDelta;
        physicsAccumulator += frameDelta;
        if (introPhase >= 2) {
            trailAccumulator += frameDelta;
        }
        stateTimer = phaseTimer;
        gameClock = stateTimer;
        if (ballX >= 0 && ballX < 131072) {
            // The spot target sits 1.5 times as far from the centre as the ball: a ball at 16 px
            // gives 65536 - 49152*3/2 = -8192, i.e. -8 px. It is only followed while the ball is
            // on screen.
            spotTargetX = 65536 - (65536 - ballX) * 3 / 2;
        }
        if (ballY >= 0 && ballY < 118784) {
            spotTargetY = 59392 - (59392 - ballY) * 3 / 2;
        }
        // About 1.37 s into each timed phase the spot recentres horizontally; it also recentres
        // vertically before phase 11.
        if (introPhase >= 6 && phaseTimer > 1366) {
            spotTargetX = 65536;
            if (introPhase < 11) {
                spotTargetY = 59392;
            }
        }
        // Exponential easing: with frameDelta 50 the spot covers a third of the remaining distance
        // each frame.
        spotX += (spotTargetX - spotX) * frameDelta / 150;
        spotY += (spotTargetY - spotY) * frameDelta / 150;
        switch (introPhase) {
            case -1:
                if (introTimer >= 0) {
                    introPhase++;
                }
                break;
            case 0:
                if (introTimer > 500) {
                    playSound(0, 1);
                    introPhase++;
                }
                break;
            case 1:
                // The ball enters from 30 px left of the screen at mid height, heading right. The
                // physics accumulator is cleared so no backlog of steps runs at once.
                if (introTimer > 2900) {
                    introPhase++;
                    ballX = -30720;
                    ballY = 59392;
                    ballVelX = 18000;
                    ballVelY = -3600;
                    physicsAccumulator = 0;
                }
                break;
            case 5:
                if (phaseTimer > 800) {
                    introPhase++;
                    // Starting phase 6 at 1025 shortens its wait to about 1025 ms before the 2050
                    // ms limit.
                    phaseTimer = 1025;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                if (phaseTimer > 2050) {
                    introPhase++;
                    // Reaching phase 12 ends the intro by switching gameState to 12. Phases 7-10
                    // relaunch the ball, and phase 11 parks it 58 px above the screen with no
                    // velocity.
                    if (introPhase == 12) {
                        phaseTimer = 0;
                        stateTimer = 0;
                        gameState = 12;
                        break;
                    }
                    phaseTimer = 0;
                    if (introPhase < 11) {
                        spawnIntroBall();
                        break;
                    }
                    ballX = 65536;
                    ballY = -59392;
                    ballVelX = 0;
                    ballVelY = 0;
                }
                break;
            case 12:
                if (phaseTimer > 3000) {
                    // Once 3 s have passed in phase 12, a key press is simulated with a code taken
                    // from indexTable, so the intro moves on without input.
                    instance.keyPressed(indexTable[4] - 25);
                }
                break;
            default:
                break;
        }
        if (introPhase >= 2) {
            // pas fixe de 50 ms
            while (physicsAccumulator > 0) {
                ballX += ballVelX;
                ballY += ballVelY;
                if (introPhase == 3) {
                    // Phase 3 moves the title opposite the ball at twice its horizontal speed. The
                    // launchers slide in 2000 units per step, reaching 10 px after 31 steps from
                    // -51200.
                    titleX -= ballVelX << 1;
                    titleY += ballVelY;
                    sideOffset += 2000;
                    if (sideOffset > 10240) {
                        sideOffset = 10240;
                        introPhase++;
                        // Zeroing the vertical speed here means phase 4, which runs in this same
                        // step, starts the banner from rest; gravity then speeds it up until it
                        // stops at mid screen.
                        ballVelY = 0;
                    }
                }
                if (introPhase == 4) {
                    bannerY += ballVelY << 4;
                    if (bannerY > 59392) {
                        bannerY = 59392;
                        introPhase++;
                        phaseTimer = 0;
                    }
                }
                // Base gravity of 400 per step applies in every phase; phases 6-10 add 800 more
                // below, and phase 11 gets only the base.
                ballVelY += 400;
                if (introPhase == 2) {
                    if (ballX > 65536) {
                        ballX = 65536;
                        // The ball stops at the centre and rebounds at an eighth of its speed,
                        // which also ends phase 2.
                        ballVelX = -ballVelX >> 3;
                        introPhase++;
                    }
                } else if (introPhase >= 6) {
                    // A wall hit needs the ball outside 0..128 px and still moving outward. Its
                    // speed is reversed and scaled by 160/256, and a ring spawns at the wall it
                    // hit.
                    if (ballVelX < 0 && ballX < 0 || ballVelX > 0 && ballX > 131072) {
                        ballVelX = -ballVelX * 160 >> 8;
                        spawnRing(ballVelX > 0 ? 0 : 128, ballY >> 10, ballVelX < 0 ? -1 : 1);
                    }
                    if (introPhase != 11) {
                        ballVelY += 800;
                    }
                }
                if (introPhase >= 6 && introPhase < 12) {
                    updateParticles();
                }
                physicsAccumulator -= 50;
            }
        }
        if (introPhase >= 0 && introPhase <= 1) {
            // The radius is zero at 500 ms and grows 0.56 px per ms; computeStar clamps the
            // negative values of the first 500 ms to zero. The star turns one degree every 16 ms.
            starRadius = (-500 + introTimer) * 280 / 500;
            computeStar(introTimer >> 4);
        }
    }

    // étoile à cinq branches : sommets, points intérieurs et boîte englobante
    private static void computeStar(int angle) {
        starMaxX = 0;
        starMaxY = 0;
        starMinY = 0;
        starMinX = 0;
        if (starRadius < 0) {
            starRadius = 0;
        }
        for (int point = 0; point < 5; point++) {
            int px = (sinTable[(angle + point * 360 / 5) % 360] * 181 >> 10) * starRadius >> 16;
            int py = (sinTable[(angle + point * 360 / 5 + 90) % 360] * 181 >> 10) * starRadius >> 16;
            starPoints[(point << 1) + 10] = ((sinTable[(angle + point * 360 / 5 + 36) % 360] * 181 >> 10) * starRadius >> 17) * 200 >> 8;
            starPoints[(point << 1) + 11] = ((sinTable[(angle + point * 360 / 5 + 90 + 36) % 360] * 181 >> 10) * starRadius >> 17) * 200 >> 8;
            if (px < starMinX) {
                starMinX = px;
            }
            if (px > starMaxX) {
                starMaxX = px;
            }
            if (py < starMinY) {
                starMinY = py;
            }
            if (py > starMaxY) {
                starMaxY = py;
            }
            starPoints[point << 1] = px;
            starPoints[(point << 1) + 1] = py;
        }
        starMinX++;
        starMinY++;
        starMaxX--;
        starMaxY--;
    }

    private static void drawIntro() {
        introFrame++;
        int shakeY = 0;
        if (introPhase == 5) {
            // In phase 5 the whole scene shakes up and down, flipping sign every frame. The shake
            // starts at 800*116 >> 14 = 5 px and falls to zero at 800 ms. The black fill first
            // covers the strip that the shifted background leaves open.
            shakeY = ((introFrame & 1) * 2 - 1) * (800 - phaseTimer) * 116 >> 14;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 116);
        }
        graphics.setColor(8323072);
        graphics.fillRect(0, shakeY, 128, 116);
        if (introPhase >= 2 && introPhase <= 11) {
            drawFrame(spotX >> 10, (spotY >> 10) + shakeY);
        }
        if (introPhase == -1) {
            drawFrame(46, 64, 58, 3, 0);
            return;
        }
        // The title is clipped to the star's bounding box, so it is revealed through the growing
        // star.
        setClipRect(64 + starMinX, 58 + starMinY, starMaxX - starMinX, starMaxY - starMinY);
        if (introPhase <= 3) {
            drawFrame(45, titleX >> 10, titleY >> 10, 3, 0);
        }
        setClipRect(0, 0, 128, 116);
        if (introPhase == 11) {
            // In phase 11 the banner's two 18-pixel halves slide apart horizontally by half a
            // pixel per ms each.
            drawClipped(20, 64 - (phaseTimer >> 1), (bannerY >> 10) - 18, 33, 86, 18, 0, 0);
            drawClipped(20, 64 + (phaseTimer >> 1), bannerY >> 10, 33, 86, 18, 0, 18);
        } else if (introPhase >= 4 && introPhase < 11) {
            drawFrame(20, 64, (bannerY >> 10) + shakeY, 33, 0);
        }
        if (introPhase <= 1) {
            drawStar(true);
        }
        if (introPhase >= 3) {
            int length;
            // In phases 6-10 the launcher length grows from 75 to 200 over 250 ms of phaseTimer.
            // The left launcher uses this growing length in phases 7 and 9, the right one in
            // phases 8 and 10, and every other case uses the full 200.
            if ((length = 75 + (phaseTimer >> 1)) > 200) {
                length = 200;
            }
            int leftX = sideOffset >> 10;
            int leftY = 116 - getFontHeight(1024) - 13 + shakeY;
            int leftLength = introPhase >= 6 && introPhase < 11 && (introPhase & 1) == 1 ? length : 200;
            boolean leftActive = false;
            // The left launcher is active in phases 6 and 8, the right one in phases 7 and 9.
            if (introPhase >= 6 && (introPhase & 1) == 0 && introPhase < 10) {
                leftActive = true;
            }
            drawLauncher(leftX, leftY, 135, leftLength, leftActive);
            int rightX = 128 - (sideOffset >> 10);
            int rightY = 116 - getFontHeight(1024) - 13 + shakeY;
            int rightLength = introPhase >= 7 && introPhase < 11 && (introPhase & 1) == 0 ? length : 200;
            boolean rightActive = false;
            if (introPhase >= 6 && (introPhase & 1) == 1 && introPhase < 11) {
                rightActive = true;
            }
            drawLauncher(rightX, rightY, 225, rightLength, rightActive);
        }
        if (introPhase >= 11) {
            // The particles are drawn above the ball, rising in steps of 116/16 px, with jitter
            // from noise that changes every 128 ms.
            for (int index = 8; index < 20; index++) {
                int spread = noise(index * 420 + (currentTime + index * 482 >> 7)) % (index << 1);
                drawFrame(40, (ballX >> 10) - (spread >> 1) + spread,
                        (ballY >> 10) - noise(index * 3141 + (currentTime + index * 571 >> 7)) % (index << 1) - ((index - 8) * 116 >> 4), 3, 0);
            }
        }
        if (introPhase >= 2) {
            drawIntroBall(ballX >> 10, ballY >> 10);
        }
        if (introPhase >= 6 && introPhase < 12) {
            drawParticles();
        }
    }

    /**
     * Each star point is filled by two triangles on the same outer edge. The first ends at the
     * inner point, and the second at that point scaled five times.
     */
    private static void drawStar(boolean filled) {
        if (filled) {
            graphics.setColor(8323072);
            for (int point = 0; point < 5; point++) {
                fillTriangle(64 + starPoints[point * 2], 58 + starPoints[point * 2 + 1], 64 + starPoints[(point * 2 + 2) % 10], 58 + starPoints[(point * 2 + 3) % 10],
                        64 + starPoints[point * 2 + 10], 58 + starPoints[point * 2 + 11]);
                fillTriangle(64 + starPoints[point * 2], 58 + starPoints[point * 2 + 1], 64 + starPoints[(point * 2 + 2) % 10], 58 + starPoints[(point * 2 + 3) % 10],
                        64 + starPoints[point * 2 + 10] * 5, 58 + starPoints[point * 2 + 11] * 5);
            }
        }
        // Joining each vertex to the one two places ahead traces the pentagram outline.
        for (int point = 0; point < 5; point++) {
            drawDottedLine(64 + starPoints[point * 2], 58 + starPoints[point * 2 + 1], 64 + starPoints[(point * 2 + 4) % 10], 58 + starPoints[(point * 2 + 5) % 10]);
        }
    }

    // 12 pas le long du segment, les pas 5 à 7 restent vides
    private static void drawDottedLine(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Steps are kept in 8.8 fixed point; the loop stops before the end point, so the last dot
        // sits at 11/12 of the segment.
        int stepX = (dx << 8) / 12;
        int stepY = (dy << 8) / 12;
        int x = x1 << 8;
        int y = y1 << 8;
        for (int step = 0; step < 12; step++) {
            if (step < 5 || step > 7) {
                drawFrame(40, x >> 8, y >> 8, 3, 0);
            }
            x += stepX;
            y += stepY;
        }
    }

    /**
     * Eight sprite-47 frames are placed around a 62x62 square centred on (x, y), and the square is
     * then filled in solid colour.
     */
    private static void drawFrame(int x, int y) {
        drawFrame(47, x, y - 31 - 13, 20, 0);
        drawFrame(47, x - 31, y - 31 - 13, 20, 4);
        drawFrame(47, x, y + 31, 20, 5);
        drawFrame(47, x - 31, y + 31, 20, 2);
        drawFrame(47, x + 31, y - 31, 20, 7);
        drawFrame(47, x + 31, y, 20, 1);
        drawFrame(47, x - 31 - 13, y - 31, 20, 3);
        drawFrame(47, x - 31 - 13, y, 20, 6);
        graphics.setColor(11803656);
        graphics.fillRect(x - 31, y - 31, 62, 62);
    }

    private static void drawIntroBall(int x, int y) {
        // Pixel positions are converted to offsets from the centre (64, 58) in 1/1024 units,
        // scaled by 16/11; x = 75 gives 11264*16/11 = 16384.
        playerState[0] = (x - 64 << 10) * 16 / 11;
        playerState[1] = (y - 58 << 10) * 16 / 11;
        // The trail effect advances once per 25 ms of trailAccumulator, whatever the frame rate.
        while (trailAccumulator >= 25) {
            updateEffects(ballVelX, ballVelY);
            trailAccumulator -= 25;
        }
        drawPlayerState(false, false);
    }

    private static void tickPeriodic() {
        // If the clock has gone backwards, the reference is reset so the next check can still
        // fire.
        if (lastTickTime > currentTime) {
            lastTickTime = 0;
        }
        if (currentTime - lastTickTime > 100) {
            onTick();
            lastTickTime = currentTime;
        }
    }

    private static void drawLoadingScreen() {
        int showProgressBar = 1;
        int savedState = gameState;
        // gameState is swapped to 0 (and to 10 while the launcher is drawn) only for this drawing,
        // then restored at the end.
        gameState = 0;
        drawSkyGradient(700, 0, 0, 0, true);
        int textHeight = getFontHeight(1024);
        if (assetsLoaded && launcherLoaded && introStarted) {
            int angle;
            // The launcher swings between 90 and 270 degrees, folding the 0-359 cycle back at 180,
            // one degree per 16 ms.
            if ((angle = (currentTime >> 4) % 360) > 180) {
                angle = 360 - angle;
            }
            angle += 90;
            gameState = 10;
            drawLauncher(64, 58 - textHeight, angle, 200, false);
            showProgressBar = 0;
        }
        if (labels[18] != null) {
            graphics.setColor(16777215);
            shadowColor = 0;
            int labelWidth = stringWidth(1024, labels[18]);
            // One to three dots are drawn, cycling every 512 ms and placed just after the centred
            // label.
            int dotCount = 1 + (currentTime >> 9) % 3;
            int dotWidth = stringWidth(1024, ".");
            int textX = 64 - (dotWidth >> 1);
            drawShadowedText(1024, labels[18], textX, 58 - (textHeight >> 2), 17);
            for (int dot = 0; dot < dotCount; dot++) {
                drawShadowedText(1024, ".", textX + (labelWidth >> 1) + dotWidth * dot, 58 - (textHeight >> 2), 20);
            }
            showProgressBar = 0;
        }
        if (showProgressBar != 0) {
            graphics.setColor(0);
            graphics.fillRect(32, 54, 64, 10);
            graphics.setColor(16777215);
            // Without a label or launcher, a 7 px block moves across the 64 px bar, one pixel per
            // 16 ms, wrapping after 56.
            graphics.fillRect(34 + (currentTime >> 4) % 56, 56, 7, 7);
            graphics.drawRect(32, 54, 64, 10);
        }
        gameState = savedState;
    }

    // HUD
    private static void drawHud() {
        // The energy bar is hidden in states 10, 11 and 25, and when bit 0x10 of controlFlags is
        // clear. In state 29 it blinks every 200 ms.
        if (gameState != 11 && gameState != 10 && gameState != 25 && (controlFlags & 0x10) != 0 && (gameState != 29 || (gameTime / 200 & 1) == 0)) {
            // 17000 energy fills 65 px, so 8500 gives 32 px.
            int energyWidth = energy * 65 / 17000;
            int lossWidth = energyGain * 65 / 17000;
            for (int y = 4; y <= 63; y += 7) {
                drawFrame(78, y, 114, 36, 0);
            }
            graphics.setColor(0);
            graphics.fillRect(3 + energyWidth, 108, 65 - energyWidth, 4);
            energyGainTimer += frameDelta;
            // A rise in energy is shown as a blinking segment at the end of the bar. The segment
            // is cleared when energy falls or after 1500 ms without a new rise.
            if (energy - lastEnergy > 0) {
                energyGain = energy - lastEnergy;
                energyGainTimer = 0;
            } else if (energy - lastEnergy < 0) {
                energyGain = 0;
            }
            if (energyGain > 0 && (currentTime / 300 & 1) == 0) {
                graphics.setColor(16515072);
                graphics.fillRect(3 + energyWidth - lossWidth, 108, lossWidth, 2);
                graphics.setColor(13173767);
                graphics.fillRect(3 + energyWidth - lossWidth, 110, lossWidth, 2);
            }
            drawFrame(79, 3, 114, 36, 0);
            drawFrame(79, 66, 114, 36, 4);
            if (energyGainTimer > 1500) {
                energyGain = 0;
            }
            lastEnergy = energy;
        }
        if (gameState == 12 || gameState == 10) {
            int textX = 2;
            switch (backdropType) {
                case 1:
                    drawFrame(21, 2, 2, 20, 0);
                    textX += 11;
                    break;
                case 2:
                    drawFrame(23, 2, 2, 20, 0);
                    textX += 11;
                    break;
                case 3:
                    drawFrame(22, 2, 2, 20, 0);
                    textX += 11;
                    break;
                default:
                    break;
            }
            // Shows playerState[12] against targetCount; the score is left out on world 0, stage
            // 0.
            drawText(new StringBuffer().append(playerState[12]).append('/').append(targetCount).toString(), textX, 2, 20);
            if (currentWorld != 0 || stageIndex != 0) {
                String scoreText = new StringBuffer().append(score).toString();
                int scoreX = 126 - measureText(scoreText);
                drawText(scoreText, scoreX, 2, 20);
                if (scoreHighlighted) {
                    drawFrame(44, scoreX, 2, 24, 0);
                }
            }
        }
        if (gameState != 11) {
            int ticks;
            // The remaining time is timeLimit less 39, shown divided by 40: a timeLimit of 439
            // gives 400 and shows "10". At or below 400 it blinks every 20 units but stays shown
            // at zero.
            if ((ticks = timeLimit - 39) < 0) {
                ticks = 0;
            }
            if ((currentWorld != 0 || stageIndex != 0) && (ticks > 400 || (ticks / 20 & 1) == 0 || ticks == 0)) {
                String timeText = new StringBuffer().append(ticks / 40).toString();
                int timeX = 64 - (measureText(timeText) + 9 >> 1);
                drawFrame(37, timeX, 2, 20, 0);
                drawText(timeText, timeX + 10, 2, 20);
            }
        }
        if (gameState == 11) {
            // Both arrow offsets follow the same sine, folded to positive values, so the four
            // markers pulse in and out together.
            int arrowX = (sinTable[(gameTime >> 2) % 360] >> 8) * 128 * 6 >> 14;
            int arrowY = (sinTable[(gameTime >> 2) % 360] >> 8) * 116 * 6 >> 14;
            if (arrowX < 0) {
                arrowX = -arrowX;
            }
            if (arrowY < 0) {
                arrowY = -arrowY;
            }
            graphics.setColor(16768256);
            shadowColor = 0;
            drawButton(1, 64, -1 + arrowY - 3);
            drawButton(4, 128 - arrowX + 2, 58);
            drawButton(6, 64, 117 - arrowY + 3);
            drawButton(3, arrowX - 2, 58);
        }
    }

    private static void showDialog(String text, int nextState) {
        drawTextBox(0, text, 28, 29, 92, 80 - getFontHeight(1024), 0, 0, 4, true);
        dialogVisible = true;
        dialogNextState = nextState;
        // The text is given 50 ms per character; dialogMinTime gives a 1.9 s window during which a
        // locked dialog ignores keys.
        dialogTextEnd = gameTime + text.length() * 50;
        talkFrameTime = 0;
        dialogMinTime = gameTime + 1900;
    }

    private static void handleDialogKey(int keyCode) {
        if (dialogLocked && gameTime < dialogMinTime) {
            return;
        }
        if (keyMatches(keyCode, 196637)) {
            // The confirm key first scrolls the box; only when moveCursor reports no further
            // movement does the dialog close and move to dialogNextState.
            if (!moveCursor(1)) {
                dialogVisible = false;
                if (gameState == 29) {
                    stateTimer = gameTime + 2500;
                }
                // -1 leaves the state unchanged. -2 still passes through changeGameState before
                // returnToMenu runs.
                if (dialogNextState != -1) {
                    if (gameState == 26) {
                        retrying = 1;
                    }
                    changeGameState(dialogNextState);
                }
                if (dialogNextState == -2) {
                    returnToMenu();
                    returningFromLevel = true;
                }
            }
            // Confirming always clears softKeysEnabled, so the restart key below acts only if it
            // is set again elsewhere.
            softKeysEnabled = false;
        }
        // In state 22 this key leaves to the menu. In state 26 it drops back to state 12 and
        // returns, so no later key checks run.
        if (gameState == 22 && keyMatches(keyCode, 4)) {
            dialogVisible = false;
            returnToMenu();
            softKeysEnabled = false;
            returningFromLevel = true;
        } else if (gameState == 26 && keyMatches(keyCode, 4)) {
            dialogVisible = false;
            gameState = 12;
            return;
        }
        if (keyMatches(keyCode, 131097)) {
            moveCursor(1);
        }
        if (keyMatches(keyCode, 131095)) {
            moveCursor(3);
        }
        if (softKeysEnabled && keyMatches(keyCode, 131080)) {
            restartLevel();
            startLevel();
        }
    }
}
