/*
 * Drives the play screen of a full-screen phone game. Static fields hold all the shared state
 * (camera, view angle, zoom, energy, dialog, intro and results progress), and static methods read
 * keys, advance timers and paint into the shared graphics field. handleKeyPress routes each key to
 * free-look first, then the results screen, then an open dialog, and only then by the numeric
 * state. handleHeldKeys applies continuous rotation, zoom and camera panning every frame.
 * showDialog and startResults must run before their key handlers and per-frame updates, because
 * they set the timers and flags those methods read.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static short[][] palettes;
    public static int loadProgress;
    public static int loadTotal;
    /**
     * Byte form of the PNG image-data chunk type, for matching chunk headers while reading image
     * data.
     */
    public static final byte[] chunkTypeIDAT = "IDAT".getBytes();
    /**
     * Reusable 4096-byte buffer for chunk contents.
     */
    public static byte[] chunkData = new byte[4096];
    public static int resourceIndex;
    public static boolean[] soundFlags;
    /**
     * MIDP constants for a proportional, bold, large font.
     */
    public static Font fontLargeBold = Font.getFont(64, 1, 16);
    public static int textOutlineColor;
    /**
     * Starts at -1; any other value is a state number queued for later.
     */
    public static int pendingState = -1;
    public static Graphics currentGraphics = null;
    public static int clockTime;
    public static int playTime;
    public static int frameDelta;
    public static boolean paused;
    public static int tempX;
    public static int tempY;
    public static int tempWidth;
    public static int tempHeight;
    public static int tempValue;
    /**
     * Holds the last four frame times.
     */
    public static int[] frameTimes = new int[4];
    public static byte[] options;
    public static short[] indexTable;
    public static boolean gameLoaded;
    public static boolean repaintNeeded;
    /**
     * Localized strings are looked up by fixed index, for example 18 for the loading caption and
     * 54 to 56 for the three intro pages.
     */
    public static String[] texts = new String[275];
    public static boolean keyEventPending;
    public static Graphics graphics;
    public static boolean repaintRequested = false;
    public static GameCanvas instance;
    public static int maxTextScroll;
    public static String[] textCache = new String[150];
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textBoxX;
    public static int textBoxY;
    public static int textFont;
    public static int scrollOffset;
    public static int[] sinTable;
    /**
     * Map height in 16-pixel rows; the background gradients take the map's bottom edge from this
     * value.
     */
    public static int mapRows;
    /**
     * Picks the sky gradient and HUD icon: 1 dusk, 2 night, 3 day; any other value draws neither.
     */
    public static int backgroundType;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int scrollSpeedX;
    public static int scrollSpeedY;
    public static int animationFrame;
    public static int animationTimer;
    public static int menuSelection;
    public static int menuScroll;
    public static int[] stats;
    public static int effectTimer;
    public static int effectX;
    public static int effectY;
    public static int effectType;
    public static int effectFrame;
    public static int targetAngle;
    public static boolean levelLoaded;
    public static int cameraY;
    public static int cameraX;
    public static int cameraTargetY;
    public static int totalCollectibles;
    public static int timeLeft;
    /**
     * Heading in 1/256 degree, so a full turn is 92160 and 90 degrees is 23040.
     */
    public static int angle;
    /**
     * handleHeldKeys keeps the zoom within 3072 to 10240.
     */
    public static int zoom;
    /**
     * A full bar is 17000; the HUD and the result bonus both scale against this value.
     */
    public static int energy;
    public static boolean directionChosen;
    public static boolean menuKeyEnabled;
    public static int rotateStartTime;
    /**
     * Bit flags that enable controls: 1 allows entering state 12, 2 allows rotation, 4 allows
     * zoom, 8 allows the free camera of state 11, and 0x10 enables direction picking and the
     * energy bar.
     */
    public static int controlFlags;
    public static int introTime;
    public static int introStep;
    public static int lastGcTime;
    public static boolean introStarted;
    public static int lastEnergy;
    public static int energyGain;
    public static int energyGainTimer;
    public static int bonusCount;
    public static boolean bonusIconShown;
    public static boolean dialogActive;
    public static int dialogNextState;
    public static int talkEndTime;
    public static int nextMouthTime;
    public static int mouthFrame;
    public static int dialogLockTime;
    public static boolean dialogLocked;
    public static boolean resultsActive;
    public static int resultStepTime;
    public static int resultCounter;
    public static int resultScore;
    public static int resultBonus;
    public static int resultStepDelay;
    public static int levelRating;
    public static int previousRating;
    public static boolean resultsDone;
    public static int bestScore;
    public static boolean firstClear;
    public static byte resultStep;
    public static boolean scoreCounting;
    public static int shownScore;
    public static boolean recordBroken;
    public static boolean bonusUnlocked;
    public static boolean ratingImproved;
    public static boolean skippingResults;
    public static int resultExtraStep;
    public static int inputClock;
    public static int frameStep;
    public static int resumeTime;
    public static int state;
    public static int moveConfirmed;
    public static boolean freeLook;
    /**
     * Bit mask of the directions accepted in state 27, one bit for each of the eight direction
     * keys.
     */
    public static short allowedDirections;
    public static boolean exitRequested;
    public static int world;
    public static int stage;
    public static int level;
    /**
     * Index of the next expected key in the cheat sequence; it resets to 0 on any wrong key and
     * after a completed run.
     */
    public static int cheatProgress;

    // Converts a world coordinate (10-bit fixed point) to a screen row with a parallax factor (1/128 units)
    private static int toScreenY(int worldY, int parallax) {
        // The camera and worldY are shifted right by 10 to get pixels, scaled by parallax/128 and
        // centred on row 104, half the 208-pixel screen height. For example, worldY 50<<10 with
        // cameraY 10<<10 and parallax 64 gives 104 + (40*64>>7) = 124.
        return 104 + (((worldY >> 10) - (cameraY >> 10)) * parallax >> 7);
    }

    /**
     * Scales a length by parallax/128 without the camera offset. For example, 256 with parallax 64
     * gives 128.
     */
    private static int scaleParallax(int value, int parallax) {
        return value * parallax >> 7;
    }

    /**
     * Paints the day sky as two bands: from world row 0 down to the map bottom at half parallax,
     * then a lower band from that edge to where the map bottom lies at parallax 100.
     */
    private static void drawDayGradient() {
        int mapBottom;
        // Shift binds looser than subtraction, so with mapRows 10 this is (160-16)<<10 = 147456;
        // mapTop then comes out as 0.
        int mapTop = (mapBottom = mapRows * 16 - 16 << 10) - mapBottom;
        int upperTopColor = 14415355;
        int upperBottomColor = 6152703;
        int lowerTopColor = 2536177;
        int lowerBottomColor = 364750;
        int upperY = toScreenY(mapTop, 50);
        // Band height in pixels. With mapRows 10, 147456*50>>7 is 57600, and >>10 gives 56.
        int upperHeight = scaleParallax(mapBottom, 50) >> 10;
        int lowerY = toScreenY(mapBottom, 50);
        int lowerEndY = toScreenY(mapBottom, 100);
        fillGradient(0, upperY, 176, upperHeight + 1, upperTopColor, upperBottomColor, 12, 1);
        fillGradient(0, lowerY, 176, lowerEndY - lowerY, lowerTopColor, lowerBottomColor, 12, 2);
    }

    /**
     * Paints three night bands at parallax 14: from minus the map height down to its middle, then
     * from the middle down to the bottom, then a fourth edge at parallax 94 closes the lowest
     * band.
     */
    private static void drawNightGradient() {
        int mapBottom;
        int topY = toScreenY(-(mapBottom = mapRows * 16 - 16 << 10), 14);
        int middleY = toScreenY(mapBottom >> 1, 14);
        int bottomY = toScreenY(mapBottom, 14);
        int endY = toScreenY(mapBottom, 94);
        fillGradient(0, topY, 176, middleY - topY, 2064, 9278, 12, 1);
        fillGradient(0, middleY, 176, bottomY - middleY, 9278, 10310, 12, 0);
        fillGradient(0, bottomY, 176, endY - bottomY, 10310, 9540, 12, 2);
    }

    /**
     * Paints the dusk sky as an upper band from minus the map height down to the horizon at
     * parallax 24, and a lower band from the map bottom down to its parallax-104 position.
     */
    private static void drawDuskGradient() {
        int mapBottom = mapRows * 16 - 16 << 10;
        int upperTopColor = 1249589;
        int upperBottomColor = 2499177;
        int lowerTopColor = 1578058;
        int lowerBottomColor = 8016489;
        int horizon = mapBottom;
        int topY = toScreenY(-mapBottom, 24);
        int horizonY = toScreenY(horizon, 24);
        int lowerY = toScreenY(mapBottom, 24);
        int endY = toScreenY(mapBottom, 104);
        fillGradient(0, topY, 176, horizonY - topY, upperTopColor, upperBottomColor, 12, 1);
        fillGradient(0, lowerY, 176, endY - lowerY, lowerTopColor, lowerBottomColor, 12, 2);
    }

    /**
     * Chooses one gradient by backgroundType; the break and return branches both end the method,
     * so nothing else is drawn here.
     */
    private static void drawBackgroundGradient() {
        switch (backgroundType) {
            case 1:
                drawDuskGradient();
                break;
            case 2:
                drawNightGradient();
                return;
            case 3:
                drawDayGradient();
                return;
            default:
                break;
        }
    }

    /**
     * Handles a key press. The order of checks decides which handler owns the key: free-look, then
     * results, then dialog, then the state switch. The menu key is checked again at the end for
     * states that fall through the switch.
     */
    private static void handleKeyPress(int keyCode) {
        menuKeyEnabled = true;
        // The state 11 cheat has nine steps. Reaching step 7 sets this level's rating slot to 1,
        // step 8 sets it to 2, and step 9 raises the stored best, switches to state 20 and
        // restarts the sequence.
        int[] cheatSequence = {92, 92, 85, 92, 85, 85, 85, 85, 85};
        if (state == 11) {
            // The bounds check and the reset at step 9 keep cheatProgress inside 0..8, the array's
            // index range. A wrong key resets to 0 without testing that key as a new first step.
            if (cheatProgress >= 0 && keyMatches(keyCode, cheatSequence[cheatProgress])) {
                cheatProgress++;
                if (cheatProgress == 7) {
                    // Rating slots start at offset 3, with 30 per world (6 stages of 5 levels) and
                    // 5 per stage. For example, world 1, stage 2, level 3 maps to 3+30+10+3 = 46.
                    options[3 + world * 6 * 5 + stage * 5 + level] = 1;
                    // Setting the target to the current position, presumably to refresh the view,
                    // leaves the camera where it is.
                    setCameraTarget(cameraX, cameraTargetY, false);
                } else if (cheatProgress == 8) {
                    options[3 + world * 6 * 5 + stage * 5 + level] = 2;
                    setCameraTarget(cameraX, cameraTargetY, false);
                } else if (cheatProgress == 9) {
                    updateBest(world, stage, level, getBest(world, stage, level) + 1);
                    setState(20);
                    cheatProgress = 0;
                }
            } else {
                cheatProgress = 0;
            }
        }
        // In free-look only two keys act: one recentres and ends free-look, the other opens the
        // menu. Every other key is swallowed.
        if (freeLook) {
            if (keyMatches(keyCode, 131090)) {
                // Recentres on the position in stats[0] and stats[1], with the low 10 fraction
                // bits cleared so the target lands on a whole pixel.
                setCameraTarget(stats[0] * 16 / 16 >> 10 << 10, stats[1] * 16 / 16 >> 10 << 10, false);
                freeLook = false;
                return;
            }
            if (menuKeyEnabled && keyMatches(keyCode, 131075)) {
                pauseGame();
                openMenu();
            }
            return;
        }
        if (resultsActive) {
            handleResultsKey(keyCode);
            return;
        }
        if (dialogActive) {
            handleDialogKey(keyCode);
            return;
        }
        switch (state) {
            case 5:
            case 20:
            case 21:
            case 22:
                handleDialogKey(keyCode);
                return;
            // State 10 is the rotate-and-zoom view. Key 45 can move to state 12 and then still
            // runs the checks below. Key 44 can move to state 11 and always ends the handling.
            case 10:
                if ((controlFlags & 1) != 0 && keyMatches(keyCode, 45)) {
                    setState(12);
                }
                if (keyMatches(keyCode, 44)) {
                    if ((controlFlags & 8) != 0) {
                        setState(11);
                    }
                    return;
                }
                // A single press turns by exactly one degree (256 units). rotateStartTime is
                // restarted so that handleHeldKeys waits 50 ms before it starts continuous
                // turning.
                if ((controlFlags & 2) != 0) {
                    if (isKeyHeld(196620)) {
                        angle -= 256;
                        normalizeAngle();
                    }
                    if (isKeyHeld(196617)) {
                        angle += 256;
                        normalizeAngle();
                    }
                    targetAngle = angle;
                    rotateStartTime = inputClock;
                }
                break;
            case 11:
                if (!keyMatches(keyCode, 44) && !keyMatches(keyCode, 45)) {
                    break;
                }
                setState(10);
                return;
            // In state 12 a direction is picked with the keys below. Key 44 always moves on to
            // state 26, even when direction picking is disabled.
            case 12:
                if ((controlFlags & 0x10) != 0) {
                    // First key picks one of the eight directions, a second key refines it to a diagonal
                    if (!directionChosen) {
                        if (keyMatches(keyCode, 196623)) {
                            angle = 0;
                            directionChosen = true;
                        } else if (keyMatches(keyCode, 196620)) {
                            angle = 23040;
                            directionChosen = true;
                        } else if (keyMatches(keyCode, 49)) {
                            angle = 46080;
                            directionChosen = true;
                        } else if (keyMatches(keyCode, 196617)) {
                            angle = 69120;
                            directionChosen = true;
                        } else if (keyMatches(keyCode, 105)) {
                            angle = 11520;
                            directionChosen = true;
                        } else if (keyMatches(keyCode, 98)) {
                            angle = 34560;
                            directionChosen = true;
                        } else if (keyMatches(keyCode, 99)) {
                            angle = 57600;
                            directionChosen = true;
                        } else if (keyMatches(keyCode, 102)) {
                            angle = 80640;
                            directionChosen = true;
                        }
                    } else if (keyMatches(keyCode, 196623)) {
                        // For example, an angle of 69120 (270 degrees) becomes 80640 (315
                        // degrees), and 23040 (90 degrees) becomes 11520 (45 degrees).
                        if (angle == 69120) {
                            angle = 80640;
                        } else if (angle == 23040) {
                            angle = 11520;
                        }
                    } else if (keyMatches(keyCode, 196620)) {
                        if (angle == 46080) {
                            angle = 34560;
                        } else if (angle == 0) {
                            angle = 11520;
                        }
                    } else if (keyMatches(keyCode, 49)) {
                        if (angle == 69120) {
                            angle = 57600;
                        } else if (angle == 23040) {
                            angle = 34560;
                        }
                    } else if (keyMatches(keyCode, 196617)) {
                        if (angle == 46080) {
                            angle = 57600;
                        } else if (angle == 0) {
                            angle = 80640;
                        }
                    }
                }
                if (keyMatches(keyCode, 44)) {
                    setState(26);
                    return;
                }
                break;
            // State 27 accepts only the directions whose bit is set in allowedDirections. Each key
            // is paired with its own bit.
            case 27:
                if (keyMatches(keyCode, 196617) && (allowedDirections & 8) != 0 || keyMatches(keyCode, 196620) && (allowedDirections & 0x10) != 0
                        || keyMatches(keyCode, 49) && (allowedDirections & 2) != 0 || keyMatches(keyCode, 196623) && (allowedDirections & 0x40) != 0
                        || keyMatches(keyCode, 99) && (allowedDirections & 1) != 0 || keyMatches(keyCode, 98) && (allowedDirections & 4) != 0
                        || keyMatches(keyCode, 102) && (allowedDirections & 0x20) != 0 || keyMatches(keyCode, 105) && (allowedDirections & 0x80) != 0) {
                    // State is written directly, not through setState, and the same key is handled
                    // again so that it picks the direction in state 12.
                    state = 12;
                    handleKeyPress(keyCode);
                }
                break;
            // State 29 ignores every key, including the menu key.
            case 29:
                return;
            default:
                if (keyMatches(keyCode, 45)) {
                    setState(10);
                }
                break;
        }
        if (menuKeyEnabled && keyMatches(keyCode, 131075)) {
            pauseGame();
            openMenu();
        }
    }

    // Keeps the angle within one full turn (360 * 256)
    private static void normalizeAngle() {
        // Loops, not a modulo, so any out-of-range value is folded back. For example, -256 becomes
        // 91904.
        while (angle < 0) {
            angle += 92160;
        }
        while (angle >= 92160) {
            angle -= 92160;
        }
    }

    /**
     * Runs every frame for keys held down. In state 10 it turns and zooms, and in state 11 it pans
     * the free camera.
     */
    private static void handleHeldKeys() {
        if (state == 10) {
            if ((controlFlags & 2) != 0) {
                boolean increaseHeld = isKeyHeld(196617);
                boolean decreaseHeld = isKeyHeld(196620);
                int holdTime;
                // Continuous turning starts 50 ms after the single-step turn done in
                // handleKeyPress.
                if ((increaseHeld || decreaseHeld) && (holdTime = inputClock - rotateStartTime) >= 50) {
                    int step;
                    if ((step = frameStep) > 100) {
                        step = 100;
                    }
                    holdTime -= 50;
                    if (holdTime > 1000) {
                        holdTime = 1000;
                    }
                    int turnSpeed;
                    // The turn rate climbs from 1 to 180 degrees per second over the first second
                    // of holding, then is converted to this frame's share. For example, holdTime
                    // 550 becomes 500, giving (1+89)<<8 = 23040; with step 40 that is 921 units
                    // this frame.
                    if ((turnSpeed = (1 + 179 * holdTime / 1000 << 8) * step / 1000) > 10000) {
                        turnSpeed = 10000;
                    }
                    if (increaseHeld) {
                        angle += turnSpeed;
                    } else {
                        angle -= turnSpeed;
                    }
                    normalizeAngle();
                    targetAngle = angle;
                }
            }
            if ((controlFlags & 4) != 0) {
                int step;
                if ((step = frameStep) > 100) {
                    step = 100;
                }
                // Zoom changes by 8 units for each millisecond of frame time, capped at 100 ms per
                // frame, and is clamped to 3072..10240. The short-circuit leaves the zoom
                // untouched once it is at its limit.
                if (isKeyHeld(49) && zoom < 10240 && (zoom += step << 3) > 10240) {
                    zoom = 10240;
                }
                if (isKeyHeld(196623) && zoom > 3072 && (zoom -= step << 3) < 3072) {
                    zoom = 3072;
                }
            }
        }
        if (state == 11) {
            int dx = 0;
            int dy = 0;
            // Each axis has three keys, a straight one and two diagonals. When opposite keys are
            // held together, the later assignment wins.
            if (isKeyHeld(196620) || isKeyHeld(98) || isKeyHeld(105)) {
                dx = frameDelta * 256;
            }
            if (isKeyHeld(196617) || isKeyHeld(99) || isKeyHeld(102)) {
                dx = -frameDelta * 256;
            }
            if (isKeyHeld(49) || isKeyHeld(98) || isKeyHeld(99)) {
                dy = -frameDelta * 256;
            }
            if (isKeyHeld(196623) || isKeyHeld(105) || isKeyHeld(102)) {
                dy = frameDelta * 256;
            }
            // Goes through setCameraTarget, not a direct write to the camera fields.
            setCameraTarget(cameraX + dx, cameraTargetY + dy, false);
        }
    }

    /**
     * Starts the three-page intro: it plays music track 1, resets the timers and lays out the
     * first page full-screen.
     */
    private static void startIntro() {
        introStarted = true;
        playMusic(1);
        introTime = 0;
        introStep = 0;
        layoutText(1024, texts[54], 0, 0, 176, 208, 0, 0, 12, true);
    }

    private static void drawIntroScreen() {
        graphics.setColor(9633798);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(16766819);
        textOutlineColor = 0;
        drawTextLines(textFont, textBoxX, textBoxY, scrollOffset);
    }

    /**
     * Moves to the next page at 3000 and 6000 ms of intro time. introStep keeps each page from
     * being laid out more than once.
     */
    private static void updateIntro() {
        introTime += frameDelta;
        if (introTime > 3000 && introStep == 0) {
            layoutText(1024, texts[55], 0, 0, 176, 208, 0, 0, 12, true);
            introStep++;
        }
        if (introTime > 6000 && introStep == 1) {
            layoutText(1024, texts[56], 0, 0, 176, 208, 0, 0, 12, true);
            introStep++;
        }
        if (introTime > 9000) {
            // Past 9000 ms this fakes a key press with the code derived from indexTable[0], once
            // on every frame until that key changes the screen.
            instance.keyPressed(indexTable[0] - 50);
        }
    }

    /**
     * Calls releaseCaches at most once per 100 clock units, but System.gc runs on every call.
     */
    private static void collectGarbage() {
        // If the clock has gone backwards, the stamp resets so that the difference below cannot
        // stay negative.
        if (lastGcTime > clockTime) {
            lastGcTime = 0;
        }
        if (clockTime - lastGcTime > 100) {
            releaseCaches();
            lastGcTime = clockTime;
        }
        System.gc();
    }

    /**
     * Paints the waiting screen. state is switched to 0 for renderScene and to 10 for the sprite,
     * then restored at the end. The progress block is drawn only when neither the sprite nor the
     * caption was drawn.
     */
    private static void drawLoadingScreen() {
        int drawBar = 1;
        int savedState = state;
        state = 0;
        renderScene(700, 0, 0, 0, true);
        int fontHeight = getFontHeight(512);
        if (gameLoaded && levelLoaded && introStarted) {
            int spinAngle;
            // A triangle wave: clockTime/16 runs 0 to 359 and is folded at 180, giving 90 to 270.
            if ((spinAngle = (clockTime >> 4) % 360) > 180) {
                spinAngle = 360 - spinAngle;
            }
            spinAngle += 90;
            state = 10;
            drawSprite(88, 104 - fontHeight, spinAngle, 200, false);
            drawBar = 0;
        }
        if (texts[18] != null) {
            graphics.setColor(16777215);
            textOutlineColor = 0;
            int textWidth = getTextWidth(512, texts[18]);
            // Shows 1 to 3 trailing dots, changing every 512 clock units.
            int dotCount = 1 + (clockTime >> 9) % 3;
            int dotWidth = getTextWidth(512, ".");
            int centerX = 88 - (dotWidth >> 1);
            drawText(512, texts[18], centerX, 104 - (fontHeight >> 2), 17);
            for (int dot = 0; dot < dotCount; dot++) {
                drawText(512, ".", centerX + (textWidth >> 1) + dotWidth * dot, 104 - (fontHeight >> 2), 20);
            }
            drawBar = 0;
        }
        if (drawBar != 0) {
            graphics.setColor(0);
            graphics.fillRect(44, 100, 88, 10);
            graphics.setColor(16777215);
            // The white block steps across x 46..125 and wraps every 80 steps of 16 clock units.
            graphics.fillRect(46 + (clockTime >> 4) % 80, 102, 7, 7);
            graphics.drawRect(44, 100, 88, 10);
        }
        state = savedState;
    }

    /**
     * Paints the HUD in layers: the energy bar, then the collectible and bonus counters in states
     * 10 and 12, then the timer outside state 11, then the pulsing edge arrows in state 11.
     */
    private static void drawHud() {
        // The energy bar is hidden in states 10, 11 and 25. In state 29 it blinks, shown only in
        // even 200-unit periods of playTime.
        if (state != 11 && state != 10 && state != 25 && (controlFlags & 0x10) != 0 && (state != 29 || (playTime / 200 & 1) == 0)) {
            // Scales energy to the 84-pixel bar. For example, 8500 gives 42, and the black fill
            // then covers the remaining 42 pixels.
            int energyWidth = energy * 84 / 17000;
            int gainWidth = energyGain * 84 / 17000;
            for (int x = 6; x <= 78; x += 10) {
                drawImage(56, x, 206, 36, 0);
            }
            graphics.setColor(0);
            graphics.fillRect(3 + energyWidth, 197, 84 - energyWidth, 6);
            energyGainTimer += frameDelta;
            // A rise since the last frame is kept as energyGain and flashed at the right end of
            // the filled bar. Any drop, or 1500 units without a new rise, clears it.
            if (energy - lastEnergy > 0) {
                energyGain = energy - lastEnergy;
                energyGainTimer = 0;
            } else if (energy - lastEnergy < 0) {
                energyGain = 0;
            }
            if (energyGain > 0 && (clockTime / 300 & 1) == 0) {
                graphics.setColor(16515072);
                graphics.fillRect(3 + energyWidth - gainWidth, 197, gainWidth, 4);
                graphics.setColor(13173767);
                graphics.fillRect(3 + energyWidth - gainWidth, 201, gainWidth, 2);
            }
            drawImage(57, 3, 206, 36, 0);
            drawImage(57, 85, 206, 36, 4);
            if (energyGainTimer > 1500) {
                energyGain = 0;
            }
            lastEnergy = energy;
        }
        if (state == 12 || state == 10) {
            int textLeft = 2;
            switch (backgroundType) {
                case 1:
                    drawImage(15, 2, 2, 20, 0);
                    textLeft += 16;
                    break;
                case 2:
                    drawImage(17, 2, 2, 20, 0);
                    textLeft += 16;
                    break;
                case 3:
                    drawImage(16, 2, 2, 20, 0);
                    textLeft += 14;
                    break;
                default:
                    break;
            }
            // Shows the collected count out of totalCollectibles, to the right of the world icon;
            // the icon's width is set by the switch above.
            drawDigits(new StringBuffer().append(stats[12]).append('/').append(totalCollectibles).toString(), textLeft, 2, 20);
            // World 0, stage 0 shows neither the bonus counter nor the timer.
            if (world != 0 || stage != 0) {
                String bonusText = new StringBuffer().append(bonusCount).toString();
                int bonusX = 174 - getDigitsWidth(bonusText);
                drawDigits(bonusText, bonusX, 2, 20);
                if (bonusIconShown) {
                    drawImage(38, bonusX, 2, 24, 0);
                }
            }
        }
        if (state != 11) {
            int remaining;
            // The shown time is (timeLeft-39)/40, clamped at 0. For example, timeLeft 439 shows
            // 10. At 400 or below it blinks every 20 units, but a value of 0 stays visible.
            if ((remaining = timeLeft - 39) < 0) {
                remaining = 0;
            }
            if ((world != 0 || stage != 0) && (remaining > 400 || (remaining / 20 & 1) == 0 || remaining == 0)) {
                String timeText = new StringBuffer().append(remaining / 40).toString();
                // Centres the clock icon (13 pixels plus a 1-pixel gap) together with the digits
                // on x 88.
                int timeX = 88 - (getDigitsWidth(timeText) + 13 >> 1);
                drawImage(31, timeX, 2, 20, 0);
                drawDigits(timeText, timeX + 14, 2, 20);
            }
        }
        if (state == 11) {
            // Scroll arrows pulse along the screen edges
            int offsetX = (sinTable[(playTime >> 2) % 360] >> 8) * 176 * 6 >> 14;
            int offsetY = (sinTable[(playTime >> 2) % 360] >> 8) * 208 * 6 >> 14;
            if (offsetX < 0) {
                offsetX = -offsetX;
            }
            if (offsetY < 0) {
                offsetY = -offsetY;
            }
            graphics.setColor(16768256);
            textOutlineColor = 0;
            drawArrow(1, 88, -1 + offsetY - 4);
            drawArrow(4, 176 - offsetX + 3, 104);
            drawArrow(6, 88, 209 - offsetY + 4);
            drawArrow(3, offsetX - 3, 104);
        }
    }

    /**
     * Lays out the text inside the speech box and arms the dialog. The speaking animation lasts 50
     * ms per character, so 40 characters take 2000 ms. dialogLockTime is set 1900 ms ahead, which
     * matters only when dialogLocked is set.
     */
    private static void showDialog(String text, int nextState) {
        layoutText(0, text, 39, 52, 125, 143 - getFontHeight(512), 0, 0, 4, true);
        dialogActive = true;
        dialogNextState = nextState;
        talkEndTime = playTime + text.length() * 50;
        nextMouthTime = 0;
        dialogLockTime = playTime + 1900;
    }

    /**
     * While locked, keys are ignored. Key 131090 scrolls, and if moveScroll(1) returns false it
     * closes the dialog and applies dialogNextState. A value of -1 keeps the current state; -2
     * goes through setState and then also leaves the level.
     */
    private static void handleDialogKey(int keyCode) {
        if (dialogLocked && playTime < dialogLockTime) {
            return;
        }
        if (keyMatches(keyCode, 131090)) {
            if (!moveScroll(1)) {
                dialogActive = false;
                if (state == 29) {
                    // Closing a dialog in state 29 sets resumeTime 2500 ms ahead.
                    resumeTime = playTime + 2500;
                }
                if (dialogNextState != -1) {
                    if (state == 26) {
                        // moveConfirmed is set before setState, so that code reacting to the new
                        // state can see it.
                        moveConfirmed = 1;
                    }
                    setState(dialogNextState);
                }
                if (dialogNextState == -2) {
                    leaveLevel();
                    exitRequested = true;
                }
            }
            menuKeyEnabled = false;
        }
        // Key 43 quits the level in state 22, but in state 26 it cancels back to direction picking
        // by a direct write of state, skipping the keys below.
        if (state == 22 && keyMatches(keyCode, 43)) {
            dialogActive = false;
            leaveLevel();
            menuKeyEnabled = false;
            exitRequested = true;
        } else if (state == 26 && keyMatches(keyCode, 43)) {
            dialogActive = false;
            state = 12;
            return;
        }
        if (keyMatches(keyCode, 196623)) {
            moveScroll(1);
        }
        if (keyMatches(keyCode, 49)) {
            moveScroll(3);
        }
        if (menuKeyEnabled && keyMatches(keyCode, 131075)) {
            pauseGame();
            openMenu();
        }
    }

    /**
     * Paints nothing until the lock time has passed, then clears the lock for good. After that it
     * paints the bordered white box, the bottom strip with the speaker, the text, the scroll
     * arrows and the soft-key labels.
     */
    private static void drawDialog() {
        if (dialogLocked && playTime < dialogLockTime) {
            return;
        }
        dialogLocked = false;
        graphics.setColor(16777215);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        // The four corners use one image with four different transform arguments. The edges are
        // then tiled every 6 pixels under a clip, so the last tile cannot overrun the box.
        drawImage(54, boxX, boxY + boxHeight, 24, 0);
        drawImage(54, boxX, boxY, 40, 1);
        drawImage(54, boxX + boxWidth, boxY, 36, 2);
        drawImage(54, boxX + boxWidth, boxY + boxHeight, 20, 3);
        setClip(boxX, 0, boxWidth, 208);
        for (int x = boxX; x < boxX + boxWidth; x += 6) {
            drawImage(53, x, boxY, 36, 2);
            drawImage(53, x, boxY + boxHeight, 20, 0);
        }
        setClip(0, boxY, 176, boxHeight);
        for (int y = boxY; y < boxY + boxHeight; y += 6) {
            drawImage(53, boxX, y, 24, 1);
            drawImage(53, boxX + boxWidth, y, 20, 3);
        }
        setClip(0, 0, 176, 208);
        graphics.setColor(11403264);
        graphics.fillRect(0, 208 - getFontHeight(512), 176, getFontHeight(512));
        graphics.setColor(16711680);
        graphics.fillRect(0, 208 - getFontHeight(512), 176, 1);
        graphics.setColor(0);
        textOutlineColor = 16777215;
        drawTextLines(textFont, textBoxX, textBoxY, scrollOffset);
        // The speaker's mouth moves at random until the text has been "spoken"
        if (playTime < talkEndTime && clockTime > nextMouthTime) {
            // Delays the next mouth change by 60 plus the product of two randomInt()%15 values.
            // For example, 7 and 3 give 81 clock units.
            nextMouthTime = clockTime + randomInt() % 15 * (randomInt() % 15) + 60;
            mouthFrame = randomInt() % 4;
        } else if (playTime >= talkEndTime) {
            // Once talking ends, the mouth rests on frame 3 in states 21 and 28 and on frame 0 in
            // every other state.
            if (state != 21 && state != 28) {
                mouthFrame = 0;
            } else {
                mouthFrame = 3;
            }
        }
        drawImage(48 + mouthFrame, 0, 208 - getFontHeight(512), 36, 0);
        if (state == 20 || world == 0 && state == 12 && dialogNextState != 22) {
            drawImage(52, 44, 208 - getFontHeight(512), 36, 0);
        }
        boolean canScrollUp = false;
        if (scrollOffset > 0) {
            canScrollUp = true;
        }
        boolean canScrollDown = false;
        if (scrollOffset < maxTextScroll) {
            canScrollDown = true;
        }
        drawVerticalArrows(canScrollUp, canScrollDown);
        // States 22 and 26 show a different pair of soft-key labels; these are the states where
        // handleDialogKey also reacts to key 43.
        if (state != 22 && state != 26) {
            drawSoftKeyLabels(51, 140);
            return;
        }
        drawSoftKeyLabels(132, 133);
    }

    /**
     * Prepares the results screen. resultScore takes stats[10] before the bonuses are added, and
     * ratingGain counts how many new ratings this clear earns: one for a first clear and one for
     * collecting everything below rating 2.
     */
    private static void startResults() {
        previousRating = levelRating = options[3 + world * 6 * 5 + stage * 5 + level];
        resultScore = stats[10];
        resultBonus = 0;
        bestScore = getBest(world, stage, level);
        resultsActive = true;
        resultsDone = false;
        recordBroken = false;
        bonusUnlocked = false;
        ratingImproved = false;
        skippingResults = false;
        int ratingGain = 0;
        if (levelRating < 1) {
            ratingGain = 1;
        }
        // Collecting every item adds 1000 points. bonusUnlocked becomes true when countUnlocks
        // returns a non-zero value for the star total before and after the gain.
        if (totalCollectibles == stats[12]) {
            stats[10] += 1000;
            if (levelRating < 2) {
                ratingGain++;
            }
            int starTotal = totalStars();
            boolean unlocked = false;
            if (countUnlocks(starTotal, ratingGain + starTotal) != 0) {
                unlocked = true;
            }
            bonusUnlocked = unlocked;
        }
        if (timeLeft > 0) {
            // Each 40 units of time left is worth 10 points. For example, timeLeft 2000 adds 500.
            stats[10] += timeLeft / 40 * 10;
        }
        // Energy becomes a 0..1000 per-mille value that is added as points. For example, energy
        // 8500 adds 500.
        int energyPermille = 1000 * energy / 17000;
        int clampedEnergy = 0;
        if (energyPermille >= 0) {
            clampedEnergy = energyPermille > 1000 ? 1000 : energyPermille;
        }
        int energyBonus = clampedEnergy;
        stats[10] += energyBonus * 1000 / 1000;
        if (levelRating == 0) {
            levelRating = 1;
        }
        // The first step appears 1000 ms after the results open; after that, updateResults sets
        // the delay to 0.
        resultStepDelay = 1000;
        resultCounter = 0;
        resultStep = 1;
        resultStepTime = playTime;
        scoreCounting = false;
        shownScore = 0;
        boolean cleared = false;
        if (previousRating == 0) {
            cleared = true;
        }
        firstClear = cleared;
        resultExtraStep = 0;
    }

    /**
     * Before step 7, key 131090 jumps straight to step 7. After that it shows step 9 once if
     * something was unlocked, and otherwise leaves the level. Key 43 from step 7 onward switches
     * to state 5.
     */
    private static void handleResultsKey(int keyCode) {
        if (keyMatches(keyCode, 131090)) {
            if (resultStep < 7) {
                skipResultsTo(7);
            } else if (bonusUnlocked) {
                resultStep = 9;
                bonusUnlocked = false;
            } else {
                leaveLevel();
                menuKeyEnabled = false;
                exitRequested = true;
                resultsActive = false;
            }
            return;
        }
        if (keyMatches(keyCode, 43) && resultStep >= 7) {
            setState(5);
            resultsActive = false;
        }
    }

    /**
     * Calls advanceResults repeatedly until the step is reached or resultsDone is set.
     * skippingResults stays true only for the duration of that loop.
     */
    private static void skipResultsTo(int step) {
        skippingResults = true;
        if (resultStep < step) {
            while (resultStep < step && !resultsDone) {
                advanceResults();
            }
        }
        skippingResults = false;
    }

    /**
     * Runs each frame while results are shown. Once resultStepDelay has passed since
     * resultStepTime, it restarts the step timer with a zero delay and advances one step;
     * resultsDone stops all further steps.
     */
    private static void updateResults() {
        shownScore = resultScore;
        if (!resultsDone) {
            int elapsed = playTime - resultStepTime;
            if (resultStepDelay > elapsed) {
                return;
            }
            if (!scoreCounting || shownScore == resultScore) {
                resultStepTime = playTime;
                resultStepDelay = 0;
                advanceResults();
            }
        }
    }
}
