/*
 * Runs the game's play screen on a 128 x 116 canvas, with all of its state in static fields that
 * the methods below share. A timed sequence of scripted stages is started by setupNewGame, driven
 * each frame by renderStage through tickStage, and moved on by startStage until stage 35's
 * scrolling text hands over to stage 99. Level play is built by initLevelState and torn down by
 * releaseAll. changeGameState runs each state's entry actions, while tickGame and paintScene do
 * the per-frame update and drawing. Both update paths split elapsed frame time into fixed 25-unit
 * steps and move the camera after the steps. resetState loads the level table that checkAllEarned
 * reads together with saveData.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] crcTable;

    public static int imageWidth;

    public static int imageHeight;

    /**
     * ASCII bytes of the PNG chunk type names tRNS, IEND and IDAT, in the form the four type bytes
     * take inside a PNG stream.
     */
    public static final byte[] TRNS_TYPE = "tRNS".getBytes();
    public static final byte[] iendChunkType = "IEND".getBytes();
    public static final byte[] idatChunkType = "IDAT".getBytes();

    public static byte[] readBuffer = new byte[4096];

    public static int depth;

    public static int colorType;

    public static int fontLineHeight;

    /**
     * playerUpdate has an empty body, so every event passed to this listener is ignored.
     */
    public static PlayerListener playerListener =
        new PlayerListener() {
            public final void playerUpdate(Player p, String event, Object eventData) {
            }
        };

    public static int shadowColor;

    public static int currentSound = -1;

    public static int clipY = 0;

    /**
     * 128 x 116 matches the literal 128 and 116 that the methods below use for view sizes, clip
     * rectangles and border bands.
     */
    public static int screenWidth = 128;

    public static int screenHeight = 116;

    public static int gameTime;

    public static int frameDelta;

    public static int frameCount;

    public static int keysHeld;

    public static int keysPressed;

    public static byte[] saveData;

    public static boolean hasFocus;

    /**
     * Text table indexed by label number, for example labels[131] to labels[142] for dialogs and
     * level captions, and the pairs named in creditsTitles.
     */
    public static String[] labels = new String[272];

    public static Graphics graphics;

    public static DataInputStream dataSource;

    public static boolean repaintNeeded;

    public static boolean repaintScreen;

    public static boolean batterySaving;

    public static boolean musicEnabled;

    public static int menuIndex;

    public static int menuCount;

    public static int menuTop;

    public static int textScroll;

    public static int textLines;

    public static int keyRepeat;

    public static int stateTime;

    public static int lineCount;

    public static String[] lineRightTexts = new String[150];

    public static int boxX;

    public static int boxY;

    public static int boxWidth;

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
     * Indexed by whole degrees 0..359, which is (angle >> 8) % 360 for the degrees-times-256
     * angles used here. Entries are shifted right by 6 before they are stored in playerState.
     */
    public static int[] sinTable;

    public static int[] cosTable;

    public static int mapWidth;

    public static int mapHeight;

    public static short[] tileInfo;

    public static short[] mapCells;

    public static int backdropType;

    public static int viewOffsetX;

    public static int viewOffsetY;

    public static int mapTop;

    public static int mapBottom;

    public static int mapLeft;

    public static int mapRight;

    public static int bottomBandHeight;

    public static int sideBandHeight;

    public static int rightBandWidth;

    public static int loadedMap;

    /**
     * Fourteen ints, allocated by setupNewGame and initLevelState and nulled by releaseAll. The
     * shown code uses indexes 0 and 1 as the world position, 2 and 3 as values from the aim
     * angle's sine and cosine, and 6 and 7 as the start position copied into 0 and 1. Index 10 is
     * what score counts up to, index 12 is compared with targetCount, and bit 4 of index 13 stops
     * the camera follow.
     */
    public static int[] playerState;

    public static int bodyAngle;

    public static int panelX;

    public static int panelY;

    public static int panelWidth;

    public static int panelHeight;

    public static int popupX;

    public static int popupY;

    public static int popupValue;

    public static int blinkStartTime;

    public static int launcherX;

    public static int launcherY;

    public static int launcherAngle;

    public static boolean launcherLoaded;

    public static int cameraX;

    public static int cameraY;

    public static int cameraTargetX;

    public static int cameraTargetY;

    public static int cameraMinX;

    public static int cameraMaxX;

    public static int cameraMinY;

    public static int cameraMaxY;

    public static int scriptEndIndex;

    public static int scriptTickIndex;

    public static int targetCount;

    public static int timeLimit;

    public static int aimAngle;

    public static int shotPower;

    public static int cachedCellX;

    public static int cachedCellY;

    public static int playTicks;

    public static int controlFlags;

    public static boolean introStarted;

    public static int score;

    public static boolean scoreHighlighted;

    public static boolean dialogVisible;

    public static boolean dialogLocked;

    public static boolean resultsVisible;

    public static int creditsStage;

    public static int creditsTimer;

    public static boolean creditsShowPlayer;

    /**
     * Holds two label indexes per stage at id * 2 and id * 2 + 1, loaded as 288 ints by
     * setupNewGame.
     */
    public static int[] creditsTitles;

    public static boolean exitGame;

    public static int gameClock;

    public static int stepDelta;

    public static int stateTimer;

    public static int stepAccumulator;

    /**
     * Current play state. Entry actions for 9, 10, 11, 12, 20, 21, 22, 26 and 28 are in
     * changeGameState, and tickGame treats 27 and 29 specially.
     */
    public static int gameState;

    public static int savedAimAngle;

    public static int savedShotPower;

    public static int turn;

    public static int retrying;

    public static int shotsFired;

    public static int modeChangeTime;

    public static int aimStartTime;

    public static int aimArrowsX;

    public static int aimArrowsY;

    public static boolean showingMap;

    public static int panTime;

    public static int panX;

    public static int panY;

    public static int panAxis;

    public static int panDirX;

    public static int panDirY;

    public static short allowedDirections;

    public static int aimCameraX;

    public static int aimCameraY;

    public static boolean restartMusic;

    public static int previousStarTotal;

    /**
     * 1296 ints laid out as 108 per world and 18 per stage. Within a stage block, offset 1 holds
     * the level count and offset 3 + level * 3 starts each level's three values.
     */
    public static int[] levelData;

    public static boolean starsIncreased;

    public static int currentWorld;

    public static int stageIndex;

    public static int levelIndex;

    public static int blinkLevel;

    public static boolean bonusEarned;

    public static boolean goalReached;

    public static boolean extraGoalReached;

    public static int secretStep;

    public static boolean unlockAll;

    public static boolean unlockCheckPending;

    /**
     * Builds the stage sequence: clears the clocks, allocates playerState and the shared helpers,
     * loads map 5 and places the camera, then loads the title table and starts stage 0 with sound
     * 2.
     */
    private static void setupNewGame() {
        gameClock = 0;
        stepDelta = 0;
        loadSprite(4);
        loadSound(2);

        // Must be allocated before startStage, which writes indexes 0 and 1 for the stages that
        // show the player.
        playerState = new int[14];

        loadLimbs();
        allocNeighbors();

        allocParticles();

        setMode(1);

        loadMap(5);

        updateTimers();
        initCamera();

        // startStage reads creditsTitles and writes playerState, so both must exist before
        // startStage(0) runs.
        creditsTitles = loadIntBlock(0, 5238, 288, null);
        // A zero accumulator keeps the first tickStage from running steps left over from an
        // earlier session.
        stepAccumulator = 0;
        scriptTickIndex = -1;

        startStage(0);

        timeLimit = 144000;

        playSound(2, 1);
    }

    /**
     * Sets up one stage of the sequence. Each group of ids shares one camera position, and the
     * groups that show the player also set shotPower, the aim angle and the player's start. Every
     * id except 99 then resets the player, picks a random body angle and builds a title box.
     */
    private static void startStage(int id) {
        creditsShowPlayer = false;

        switch (id) {
        case 0:
        case 1:
            creditsShowPlayer = true;
            shotPower = 0;

            // id * 2 + 420 gives stages 0 and 1 different noise inputs, 420 and 422, so the two
            // starts differ.
            playerState[0] = 16384 + noise(id * 2 + 420) % 32768;
            playerState[1] = -65536 - noise(id * 2 + 999) % 32768;

            setCameraTarget(0, 0, true);

            break;

        case 2:
            setCameraTarget(281600, 33792, false);
            break;

        case 3:
        case 4:
            creditsShowPlayer = true;
            shotPower = 10000;
            // 16640 is 65 degrees in the degrees-times-256 form. Stages 6-9 use 26880, which is
            // 105 degrees, and stages 27-33 use 46080, which is 180 degrees.
            aimAngle = 16640 + noise(id * 3 + 689) % 5000;

            playerState[0] = 196608;
            playerState[1] = 49152;

            setCameraTarget(281600, 33792, false);
            break;

        case 5:
            setCameraTarget(394240, 157696, false);
            break;

        case 6:
        case 7:
        case 8:
        case 9:
            creditsShowPlayer = true;
            shotPower = 5500;
            aimAngle = 26880;

            playerState[0] = 212992;
            playerState[1] = 212992;

            setCameraTarget(394240, 157696, false);
            break;

        case 10:
            setCameraTarget(0, 214016, false);
            break;

        case 11:
        case 12:
        case 13:
        case 14:
            creditsShowPlayer = true;
            shotPower = 11000;
            // 67840 is 265 degrees, so these stages aim near 265 degrees plus at most 1279 more
            // units, a further 5 degrees.
            aimAngle = 67840 + noise(id * 38 + 98) % 1280;

            playerState[0] = 163840;
            playerState[1] = 262144;

            setCameraTarget(0, 214016, false);
            break;

        case 15:
            setCameraTarget(191488, 315392, false);
            break;

        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            creditsShowPlayer = true;
            shotPower = 0;

            playerState[0] = 311296 + nextRandomPositive() % 1024;
            playerState[1] = 294912;

            setCameraTarget(191488, 315392, false);
            break;

        case 22:
            setCameraTarget(337920, 484352, false);
            break;

        case 23:
        case 24:
        case 25:
            creditsShowPlayer = true;
            shotPower = 0;

            playerState[0] = 442368;
            playerState[1] = 524288;

            setCameraTarget(337920, 484352, false);
            break;

        case 26:
            setCameraTarget(0, 450560, false);
            break;

        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
            creditsShowPlayer = true;
            shotPower = 7000;
            aimAngle = 46080;

            playerState[0] = 65536;
            playerState[1] = 786432;

            setCameraTarget(0, 450560, false);
            break;

        // Every id not listed, including 34 and 35, lands here and only moves the camera, so those
        // stages draw no player.
        default:
            setCameraTarget(168960, 630784, false);
            break;

        // Returns before resetPlayer and the title box. creditsStage 99 makes renderStage take its
        // early branch, which also stops tickStage and so freezes the clocks.
        case 99:
            drawItemLabel(89);
            creditsStage = id;
            creditsTimer = 0;
            return;
        }

        resetPlayer();
        // 92160 is 360 * 256, so bodyAngle stays below a full turn whenever the random value is
        // non-negative.
        bodyAngle = nextRandomPositive() % 92160;

        String title = "";
        // Each stage has two label indexes in creditsTitles at id * 2. -1 means no title.
        if (creditsTitles[id * 2] != -1) {
            title = title + labels[creditsTitles[id * 2]] + labels[creditsTitles[id * 2 + 1]];
        }
        // Font 512 is the one whose height tickStage uses for the scroll test. Stage 35 passes
        // 1000 instead of the 116 screen height because its text scrolls. Stages below 24 pass 4
        // and the rest pass 8.
        drawTextBox(512, title, 0, 0, 128, id == 35 ? 1000 : 116, 1, 1, id < 24 ? 4 : 8, true);
        // creditsTimer restarts so that the 3000 timer in tickStage counts from this stage.
        creditsStage = id;
        creditsTimer = 0;
    }

    private static void tickStage() {
        stepDelta = frameDelta;

        gameClock += stepDelta;
        creditsTimer += stepDelta;
        stepAccumulator += stepDelta;

        // Stages 0 to 34 each last just over 3000 time units. Stage 35 is excluded because the
        // scroll test below ends it.
        if (creditsTimer > 3000 && creditsStage < 35) {
            startStage(creditsStage + 1);
        }

        // the last stage ends once its scrolling text has left the screen
        if (116 - (116 * creditsTimer >> 13) + (lineCount + 1) * getFontHeight(512) < 0
                && creditsStage == 35) {
            // The text top is at 116 - 116 * creditsTimer / 8192 and rises 116 pixels per 8192
            // units. With 20 lines of 10-pixel font it ends once 116 * t / 8192 exceeds 326, near
            // creditsTimer 23030.
            startStage(99);
        }

        // Logic runs in fixed 25-unit steps, and leftover time stays in stepAccumulator for the next
        // frame. No cap applies here.
        while (stepAccumulator > 25) {
            stepAccumulator -= 25;

            // The player and its effects step only in stages that set creditsShowPlayer. Particles
            // step in every stage.
            if (creditsShowPlayer) {
                updatePlayer();
                updateEffects(playerState[2], playerState[3]);
            }

            updateParticles();
        }

        // The camera moves once per frame, after all steps, so it eases toward the target that the
        // last step left.
        updateCamera();

        // batterySaving lasts one frame; this frame's steps have already seen it.
        batterySaving = false;
    }

    /**
     * Drawing drives the update here: each paint calls tickStage first, so the stage sequence
     * advances only while frames are painted.
     */
    private static void renderStage() {
        if (creditsStage == 99) {
            drawScrollBar();
            drawTitles(-1, 5);
            return;
        }
        tickStage();

        drawNightBackdrop();
        // World coordinates carry 10 fraction bits, so >> 10 turns the camera position into
        // pixels.
        drawMap(cameraX >> 10, cameraY >> 10);

        if (creditsShowPlayer) {
            drawPlayerState(false, true);
        }

        drawParticles();
        // Text below is drawn white with a black shadow.
        shadowColor = 0;
        graphics.setColor(0xffffff);

        // the last stage scrolls its text upwards
        if (creditsStage == 35) {
            drawTextLines(512, 0, 116 - (116 * creditsTimer >> 13), 0);
        } else {
            drawTextLines(textFont, cursorX, cursorY, cursorPos);
        }
    }

    /**
     * Returns the game to its starting state: clears the intro and unlock flags, loads the angle
     * tables, level table and tile info, resets world, stage and level to 0, and hides every
     * overlay.
     */
    private static void resetState() {
        launcherLoaded = false;
        introStarted = false;
        loadLauncher();
        secretStep = 0;
        creditsStage = -1;
        unlockAll = false;

        initAngleTables();
        loadSprite(3);
        currentWorld = 0;
        stageIndex = 0;
        levelIndex = 0;
        // checkAllEarned reads level counts and score thresholds from this table.
        levelData = loadIntBlock(4, 0, 1296, null);
        backdropType = -1;
        loadedMap = -1;
        tileInfo = loadShortBlock(0, 0, 568, null);

        modeChangeTime = 0;
        aimStartTime = 0;

        dialogVisible = false;
        resultsVisible = false;
        showingMap = false;
        dialogLocked = false;

        // All eight direction bits are set, so the state 27 ring in paintScene shows every button
        // until something narrows the mask.
        allowedDirections = 0xFF;

        loadBestScores();
        unlockCheckPending = true;
    }

    /**
     * Scans every stored level result and clears each flag on the first level that fails it. World
     * 0 has six stages and worlds 1 and 2 have five. For example, for world 1, stage 2 the level
     * count is at levelData[145] and level 3's threshold is at levelData[158].
     */
    private static void checkAllEarned() {
        bonusEarned = true;
        goalReached = true;
        extraGoalReached = true;

        for (int j = 0; j < 3; j++) {
            for (int k = 0; k < 5 + (j == 0 ? 1 : 0); k++) {
                for (int l = 0; l < levelData[j * 108 + k * 18 + 1]; l++) {
                    int medal;
                    // The same byte layout that state 20 writes: 2 + world * 30 + stage * 5 +
                    // level.
                    if ((medal = saveData[2 + j * 6 * 5 + k * 5 + l]) == 0) {
                        bonusEarned = false;
                    }
                    if (medal < 2) {
                        goalReached = false;
                    }
                    // A level keeps extraGoalReached only if its best is above its threshold.
                    // Levels in world 0, stage 0 pass whatever their best.
                    if (getBest(j, k, l) > levelData[j * 108 + k * 18 + 3 + l * 3 + 2]
                            || j == 0 && k == 0) {
                        continue;
                    }
                    extraGoalReached = false;
                }
            }
        }
    }

    /**
     * Prepares one level. playerState is allocated before loadLevel, and setCameraTarget reads
     * indexes 6 and 7 right after it. The method finishes with changeGameState(5), whose chain
     * ends in state 10 or 11.
     */
    private static void initLevelState() {
        loadSprite(4);
        prepareScene(3);
        loadSound(2);

        playerState = new int[14];

        initCamera();
        loadLimbs();

        loadMap(-1);

        allocNeighbors();
        allocParticles();

        exitGame = false;

        gameClock = 0;
        stepDelta = 0;
        stateTimer = 0;

        scoreHighlighted = false;

        aimAngle = 0x8700;
        shotPower = 0x1a00;
        // -1 marks no saved aim, so the first entry to state 12 records this starting aim and
        // power.
        savedAimAngle = -1;
        savedShotPower = -1;
        launcherAngle = aimAngle;
        gameState = 0;
        retrying = 0;

        loadLevel();
        setCameraTarget(playerState[6], playerState[7], true);
        restartMusic = false;

        // This is the reference that checkCountChanged compares against. starsIncreased is set only
        // when starStatus of the total changes.
        previousStarTotal = countStars();
        blinkLevel = levelIndex;

        changeGameState(5);
    }

    /**
     * Undoes initLevelState. playerState is null afterwards, so initLevelState or setupNewGame
     * must run again before any method that indexes it.
     */
    private static void releaseAll() {
        releaseLevel();
        freeParticles();
        freeNeighbors();
        clearTimers();
        releaseLimbs();

        playerState = null;

        unloadSound(2);
        loadSprite(3);
    }

    /**
     * Compares the star status of the current count with the one recorded at level start.
     * starsIncreased is only ever set here and never cleared here.
     */
    private static void checkCountChanged() {
        int current = countStars();
        if (starStatus(previousStarTotal) != starStatus(current)) {
            starsIncreased = true;
        }
        // exitGame is set on every call, and tickGame then returns false.
        exitGame = true;
    }

    private static void refreshCount() {
        checkCountChanged();
    }

    /**
     * Runs the entry actions for a new state. resetKeys runs first for every state, so a key held
     * across the change does not carry over.
     */
    private static void changeGameState(int state) {
        resetKeys();

        // State 29 is a timed wait. It skips the stepAccumulator reset and every entry action below,
        // and tickGame later sets gameState to 12 directly, so the state 12 entry code
        // (resetPlayer, shotsFired++) does not run on that path.
        if (state == 29) {
            gameState = state;
            stateTimer = gameTime + 2500;
            return;
        }
        // State 26 keeps the step accumulator and stateTimer, so play time continues across it.
        if (state != 26) {
            stepAccumulator = 0;
            stateTimer = 0;
        }
        // Once set, retrying stays 1 until initLevelState clears it. Every later state 5 in the
        // same level then skips the opening map pan.
        if (gameState == 22) {
            retrying = 1;
        }

        // State 5 is never stored in gameState. It chains into 9, which chains into 10, and then
        // into 11 on a first entry, so gameState ends up 11 or 10. retrying is 0 only when no
        // earlier state was 22.
        if (state == 5) {
            initCamera();
            dialogVisible = false;
            changeGameState(9);

            if (retrying == 0) {
                changeGameState(11);

                // World 0, level 0 skips the opening pan and sets showingMap only on the other
                // levels.
                if (currentWorld == 0 && stageIndex == 0) {
                    playSound(8, 1);
                    return;
                }
                playSound(5 + currentWorld, 0);
                // Scales the start position by 11 / 16 and drops the fraction bits. For example,
                // 100000 becomes 68750, then 67 pixels, then 68608.
                setCameraTarget(playerState[6] * 11 / 16 >> 10 << 10, playerState[7] * 11 / 16 >> 10 << 10, true);

                panX = cameraX >> 10;
                panY = cameraY >> 10;
                panAxis = 0;
                // The pan starts toward the farther half of the map. With mapWidth 40 the middle
                // is 220, so panX 100 moves right.
                panDirX = panX < mapWidth * 11 / 2 ? 1 : -1;
                panDirY = panY < mapHeight * 11 / 2 ? 1 : -1;
                panTime = gameTime;
                showingMap = true;
            } else if (restartMusic) {
                playSound(5 + currentWorld, 0);
                restartMusic = false;
            }

            return;
        }

        // Starts a new attempt: resets the level, restores any saved aim, clears counters, places
        // the player at its start and chains into state 10.
        if (state == 9) {
            controlFlags = 31;

            resetLevel();
            updateTimers();
            clearParticles();

            // savedAimAngle and savedShotPower hold the aimAngle and shotPower saved on the first entry
            // to state 12. -1 means nothing is saved, and they are cleared once restored.
            if (savedAimAngle != -1) {
                aimAngle = savedAimAngle;
                shotPower = savedShotPower;

                savedShotPower = -1;
                savedAimAngle = -1;
            }
            launcherAngle = aimAngle;

            turn = 1;
            shotsFired = 0;
            playTicks = 0;
            score = 0;
            cachedCellX = -1;
            cachedCellY = -1;
            scoreHighlighted = false;

            playerState[0] = playerState[6];
            // The player starts one unit, 1024, above the start position.
            playerState[1] = playerState[7] - 1024;
            // aimAngle holds degrees times 256. For example 0x8700 >> 8 is 135 degrees. The % 360
            // keeps the table index in range.
            playerState[2] = sinTable[(aimAngle >> 8) % 360] >> 6;
            playerState[3] = cosTable[(aimAngle >> 8) % 360] >> 6;

            changeGameState(10);
            return;
        }

        if (state == 10) {
            launcherX = playerState[0];
            // The launcher is drawn 3584 units, 3.5 pixels, below the player.
            launcherY = playerState[1] + 3584;

            if (savedAimAngle != -1) {
                aimAngle = savedAimAngle;
                shotPower = savedShotPower;

                savedShotPower = -1;
                savedAimAngle = -1;
            }
            modeChangeTime = gameClock;

            // 0x40 and 0x3a are 64 and 58, the centre of the 128 x 116 screen, where paintScene
            // draws the arrow hint.
            aimArrowsX = 0x40;
            aimArrowsY = 0x3a;
            aimStartTime = gameClock;
        }

        if (state == 11) {
            modeChangeTime = gameClock;
        }

        if (state == 12) {
            // Only the first entry into state 12 after a restore saves the aim, so later shots do
            // not overwrite it.
            if (savedAimAngle == -1) {
                savedAimAngle = aimAngle;
                savedShotPower = shotPower;
            }

            stepAccumulator = 0;
            resetPlayer();
            shotsFired++;
        }

        if (state == 21) {
            showDialog(labels[131], 22);
            stopSound();

            // restartMusic makes the next state 5 with retrying set play the world music again.
            restartMusic = true;
            playSound(3, 1);
        }

        // Records a finished level: stores the better of the old and new result byte, saves
        // options, records playerState[10] as a best score if it qualifies, and plays sound 4.
        if (state == 20) {
            initTurn();

            // keep the better of the new and the stored stage result
            byte minLevel = 1;
            if (playerState[12] >= targetCount) {
                minLevel = 2;
            }

            // The byte index is 2 + world * 30 + level * 5 + stage, so world 1, level 2, stage 3
            // is byte 45. The stored result only ever rises: 1 for a finish, 2 when
            // playerState[12] reaches targetCount.
            byte current = saveData[2 + currentWorld * 6 * 5 + stageIndex * 5 + levelIndex];
            if (current > minLevel) {
                minLevel = current;
            }

            saveData[2 + currentWorld * 6 * 5 + stageIndex * 5 + levelIndex] = (byte) minLevel;
            saveOptions();
            updateBest(currentWorld, stageIndex, levelIndex, playerState[10]);
            saveBestScores();

            stopSound();

            restartMusic = true;
            playSound(4, 1);
        }

        if (state == 22) {
            showDialog(labels[133], 5);
        }

        if (state == 26) {
            showDialog(labels[134], 5);
        }

        if (state == 28) {
            showDialog(labels[132], 22);
            stopSound();

            restartMusic = true;
            playSound(3, 1);
        }

        // Only reached for states other than 5, 9 and 29, which return earlier.
        gameState = state;
    }

    /**
     * Advances play by one frame and returns false once exitGame is set. Map panning, the results
     * screen, an open dialog and states 27 and 29 each take their own early path. Only normal play
     * runs the fixed steps.
     */
    private static boolean tickGame() {
        repaintScreen = true;

        // camera pans back and forth over the map
        if (showingMap) {
            // The pan moves one pixel per 10 time units, and only once more than 20 have built up.
            // panAxis picks the axis: a horizontal sweep runs until an edge, then the direction
            // flips and the vertical axis takes over.
            if (gameTime - panTime > 20) {
                // For example, 47 units since panTime gives i = 4, a 4-pixel move. The 7 leftover
                // units are dropped because panTime is reset to gameTime.
                int i = (gameTime - panTime) / 10;
                panTime = gameTime;

                if (panAxis == 0) {
                    panX += panDirX * i;
                    if (panDirX > 0) {
                        if (panX >= cameraMaxX >> 10) {
                            panX = (cameraMaxX >> 10) - 1;
                            // Toggles panAxis between 0 and 1.
                            panAxis = panAxis + 1 & 1;
                            panDirX = -panDirX;
                        }
                    } else if (panX <= (cameraMinX >> 10) - 1) {
                        panX = cameraMinX >> 10;
                        panAxis = panAxis + 1 & 1;
                        panDirX = -panDirX;
                    }
                } else {
                    panY += panDirY * i;
                    if (panDirY > 0) {
                        if (panY >= cameraMaxY >> 10) {
                            panY = (cameraMaxY >> 10) - 1;
                            panAxis = panAxis + 1 & 1;
                            panDirY = -panDirY;
                        }
                    } else if (panY <= (cameraMinY >> 10) - 1) {
                        panY = cameraMinY >> 10;
                        panAxis = panAxis + 1 & 1;
                        panDirY = -panDirY;
                    }
                }
            }
            // In map mode gameClock still advances, but no fixed steps run.
            stepDelta = frameDelta;
            gameClock += stepDelta;

            setCameraTarget(panX << 10, panY << 10, false);
            updateCamera();

            return !exitGame;
        }
        if (resultsVisible) {
            // While the results screen shows, only updateStep runs. The camera, clocks and score
            // stay as they are.
            updateStep();
        } else {
            if (dialogVisible) {
                // With a scale of 1024 (1.0), this leaves frameDelta unchanged.
                stepDelta = ((( frameDelta + 0) * 1024)) >> 10;
                updateCamera();

                return !exitGame;
            }
            // State 27 freezes clocks and steps while paintScene draws the direction ring.
            if (gameState == 27) {
                return !exitGame;
            }

            if (gameState == 29) {
                // Uses gameTime, not gameClock, so the 2500-unit wait runs even though gameClock
                // is not advanced here.
                if (gameTime > stateTimer) {
                    gameState = 12;
                }
                return !exitGame;
            }

            stepDelta = ((( frameDelta + 0) * 1024)) >> 10;
            gameClock += stepDelta;
            stateTimer += stepDelta;

            handleTiltInput();
            stepAccumulator += stepDelta;

            // The cap allows at most five 25-unit steps per frame. A 300-unit frame runs 5 steps,
            // and the rest is dropped.
            if (stepAccumulator > 125) {
                stepAccumulator = 125;
            }

            // fixed 25 ms steps
            while (stepAccumulator >= 25) {
                stepAccumulator -= 25;

                // The script runs every step except in state 22.
                if (gameState != 22) {
                    runScript(scriptEndIndex, -1);
                }
                // runScript or updatePlayer can open a menu. The frame stops there, and the unused
                // time stays in stepAccumulator.
                if (dialogVisible) {
                    repaintScreen = false;
                    return !exitGame;
                }
                if (gameState == 12) {
                    updatePlayer();

                    if (dialogVisible) {
                        repaintScreen = false;
                        return !exitGame;
                    }

                    updateEffects(playerState[2], playerState[3]);
                    updateParticles();
                }

                // The shown score catches up with playerState[10] by 100, 10 or 1 per step. A gap
                // of 257 takes 2 steps of 100, 5 of 10 and 7 of 1, 14 steps in all.
                if (score + 100 <= playerState[10]) {
                    score += 100;
                } else if (score + 10 <= playerState[10]) {
                    score += 10;
                } else if (score + 1 <= playerState[10]) {
                    score++;
                } else {
                    continue;
                }
            }

            // Once set, the highlight stays on until state 9 or initLevelState clears it.
            if (score > getBest(currentWorld, stageIndex, levelIndex)) {
                scoreHighlighted = true;
            }

            // State 11 leaves the camera target alone. State 10 leads the camera along the aim
            // direction, and other states follow the player unless bit 4 of playerState[13] is
            // set.
            if (gameState != 11) {
                if (gameState == 10) {
                    playerState[2] = sinTable[(aimAngle >> 8) % 360] >> 6;
                    playerState[3] = cosTable[(aimAngle >> 8) % 360] >> 6;

                    // With viewOffsetX 0, the factor is (64 / 11 - 1) * 11 + 5 = 49 times 3 / 2,
                    // which is 73. The lead is then clamped to 49 << 10, so the camera leads by at
                    // most 49 pixels. Vertically, with viewOffsetY 0, the limit is 38 pixels.
                    int i1 = playerState[2]
                            * ((((128 - viewOffsetX) / 2 / 11 - 1) * 11 + 5) * 3 / 2);
                    int l1 = playerState[3]
                            * ((((116 - viewOffsetY) / 2 / 11 - 2) * 11 + 5) * 3 / 2);

                    if (i1 < -(((128 - viewOffsetX) / 2 / 11 - 1) * 11 + 5 << 10)) {
                        i1 = -(((128 - viewOffsetX) / 2 / 11 - 1) * 11 + 5 << 10);
                    } else if (i1 > (((128 - viewOffsetX) / 2 / 11 - 1) * 11 + 5 << 10)) {
                        i1 = ((128 - viewOffsetX) / 2 / 11 - 1) * 11 + 5 << 10;
                    }

                    if (l1 < -(((116 - viewOffsetY) / 2 / 11 - 2) * 11 + 5 << 10)) {
                        l1 = -(((116 - viewOffsetY) / 2 / 11 - 2) * 11 + 5 << 10);
                    } else if (l1 > (((116 - viewOffsetY) / 2 / 11 - 2) * 11 + 5 << 10)) {
                        l1 = ((116 - viewOffsetY) / 2 / 11 - 2) * 11 + 5 << 10;
                    }

                    // aimCameraX and aimCameraY keep this aimed point so the next state can ease
                    // away from it.
                    aimCameraX = (playerState[0] * 11 / 16 >> 10 << 10)
                            + i1;
                    aimCameraY = (playerState[1] * 11 / 16 >> 10 << 10)
                            + l1;
                    setCameraTarget(aimCameraX, aimCameraY, false);
                }
                else if ((playerState[13] & 4) == 0) {
                    // The player's pixel-aligned screen-scale position, the same conversion used
                    // for the opening pan.
                    int baseX = playerState[0] * 11 / 16 >> 10 << 10;
                    int baseY = playerState[1] * 11 / 16 >> 10 << 10;

                    // While playTicks runs from 0 to 40, the target slides linearly from the
                    // saved aimed point to the player. At 10 it is 25% player and 75% aimed point.
                    if (playTicks < 40) {
                        baseX = baseX * playTicks / 40 + aimCameraX
                                * (40 - playTicks) / 40;
                        baseY = baseY * playTicks / 40 + aimCameraY
                                * (40 - playTicks) / 40;
                    }

                    setCameraTarget(baseX, baseY, true);
                }
            }

            updateCamera();
        }
        return !exitGame;
    }

    /**
     * Draws one play frame. The world is drawn clipped to the view, then border bands go over the
     * full screen, then the HUD, dialogs and state captions. Map mode adds its caption last.
     */
    private static void paintScene() {
        setClipRect(viewOffsetX, viewOffsetY, 128 - viewOffsetX, 116 - viewOffsetY);

        drawBackdrop();

        boolean drawPlayer = false;

        // The player is hidden in states 10 and 11, where the launcher stands in for it.
        if (gameState != 10 && gameState != 11) {
            drawPlayer = true;
        }

        drawMap(cameraX >> 10, cameraY >> 10);

        if (drawPlayer) {
            drawPlayerState(false, true);
        }

        if (gameState != 26 && gameState != 27) {
            // Screen position is the view centre plus the world position (times 11 / 16, shifted
            // right by 10) minus the camera (shifted right by 10). The last argument maps
            // shotPower 3072..10240 to 0..256, so 0x1a00 gives 128.
            drawLauncher((128 - viewOffsetX) / 2
                    + (viewOffsetX + (launcherX * 11 / 16 >> 10) - (cameraX >> 10)), (116 - viewOffsetY)
                    / 2
                    + (viewOffsetY + (launcherY * 11 / 16 >> 10) - (cameraY >> 10)),
                    0 + (launcherAngle >> 8), (shotPower - 3072) * 256 / (10240 - 3072), true);
        }

        if (!dialogVisible && gameState != 27) {
            drawParticles();
        }

        // The border bands lie outside the view clip, so the clip must return to the full screen
        // before they are drawn.
        setClipRect(0, 0, 128, 116);

        // borders around the play area
        graphics.setColor(0x7f0010);
        if (mapTop > 0) {
            graphics.fillRect(0, 0, 128, mapTop);
        }
        if (mapBottom < 116) {
            graphics.fillRect(0, mapBottom, 128, bottomBandHeight);
        }
        if (mapLeft > 0) {
            graphics.fillRect(0, mapTop, mapLeft, sideBandHeight);
        }
        if (mapRight < 128) {
            graphics.fillRect(mapRight, mapTop, rightBandWidth, sideBandHeight);
        }

        if (!showingMap) {
            if (resultsVisible) {
                drawScreen();
            } else if (dialogVisible) {
                drawPanel();
            }

            if (!dialogVisible && !resultsVisible) {
                if (gameState == 12) {
                    // The popup value is drawn only while popupY is above 0, at the popup's world
                    // position converted like the launcher's.
                    if (popupY > 0) {
                        graphics.setColor(0xffdd00);
                        drawShadowedText(1040, popupValue + "",
                                (128 - viewOffsetX) / 2 + (viewOffsetX + (popupX * 11 / 16 >> 10) - (cameraX >> 10)),
                                (116 - viewOffsetY) / 2
                                        + (viewOffsetY + (popupY * 11 / 16 >> 10) - (cameraY >> 10)), Graphics.HCENTER
                                        | Graphics.TOP);
                    }
                }

                drawHud();
            }
        }

        if (!dialogVisible && !resultsVisible) {
            if (gameState == 10) {
                drawTitles((controlFlags & 8) != 0 ? 136 : -1, 0x89);

                graphics.setColor(0xffdd00);
                shadowColor = 0;
                // The level label shows for 1500 time units after modeChangeTime is set.
                if (gameClock - modeChangeTime < 1500) {
                    drawShadowedText(1024, labels[141], 0x40, 58 - getFontHeight(1024) / 2,
                            Graphics.HCENTER | Graphics.TOP);
                }

                if (currentWorld == 0 && stageIndex == 0) {
                    if (gameClock - modeChangeTime > 1500 && gameClock - aimStartTime < 3400) {
                        // The dividend is negative here and Java division truncates toward zero.
                        // At 2000 units, -1400 / 500 = -2, which is even, so the four arrows show.
                        // At 2600 units, -800 / 500 = -1, and -1 % 2 = -1, so button 8 shows. The
                        // two alternate every 500 units.
                        if ((gameClock - aimStartTime - 3400) / 500 % 2 == 0) {
                            drawButton(1, aimArrowsX, aimArrowsY - 15);
                            drawButton(3, aimArrowsX - 15, aimArrowsY);
                            drawButton(4, aimArrowsX + 15, aimArrowsY);
                            drawButton(6, aimArrowsX, aimArrowsY + 15);
                        } else {
                            drawButton(8, aimArrowsX, aimArrowsY);
                        }
                    }
                }
            }
            else {
                if (gameState == 11) {
                    drawTitles((controlFlags & 8) != 0 ? 135 : -1, 0x89);
                    if (gameClock - modeChangeTime < 1500) {
                        graphics.setColor(0xffdd00);
                        shadowColor = 0;
                        drawShadowedText(1024, labels[142], 0x40, 58 - getFontHeight(1024) / 2,
                                Graphics.HCENTER | Graphics.TOP);
                    }
                }

                // blinking ring of direction buttons around the player
                else if (gameState == 27 && gameTime / 500 % 2 == 0) {
                    // A 3 x 3 grid with 20-pixel spacing, centred on the player. It is walked
                    // clockwise from the top-left, and each allowedDirections bit shows one of the eight
                    // buttons. 0xFF, set in resetState, shows them all.
                    int kx = (128 - viewOffsetX) / 2
                            + (viewOffsetX + (playerState[0] * 11 / 16 >> 10) - (cameraX >> 10))
                            - 20;
                    int ky = (116 - viewOffsetY) / 2
                            + (viewOffsetY + (playerState[1] * 11 / 16 >> 10) - (cameraY >> 10))
                            - 20;
                    graphics.setColor(0xffdd00);
                    shadowColor = 0;
                    // For example, a mask of 0x0A shows only the top-middle button (1) and the
                    // left-middle button (3).
                    if ((allowedDirections & 1) != 0) {
                        drawButton(0, kx, ky);
                    }
                    kx += 20;
                    if ((allowedDirections & 2) != 0) {
                        drawButton(1, kx, ky);
                    }
                    kx += 20;
                    if ((allowedDirections & 4) != 0) {
                        drawButton(2, kx, ky);
                    }
                    ky += 20;
                    if ((allowedDirections & 0x10) != 0) {
                        drawButton(4, kx, ky);
                    }
                    ky += 20;
                    if ((allowedDirections & 0x80) != 0) {
                        drawButton(7, kx, ky);
                    }
                    kx -= 20;
                    if ((allowedDirections & 0x40) != 0) {
                        drawButton(6, kx, ky);
                    }
                    kx -= 20;
                    if ((allowedDirections & 0x20) != 0) {
                        drawButton(5, kx, ky);
                    }
                    ky -= 20;
                    if ((allowedDirections & 8) != 0) {
                        drawButton(3, kx, ky);
                    }
                }
                else {
                    drawTitles(-1, -1);
                }
            }
        }

        // Map mode draws its caption on top of everything else in the frame.
        if (showingMap) {
            drawTitles(0x8c, 0x89);
        }
    }

    // mixes two RGB colours; ratio runs from 0 (color1) to 256 (color2)
    private static int blendColor(int color1, int color2, int ratio) {
        // Red and blue share one int with 8 spare bits between them, so one multiply scales both
        // without carry between channels. The 0xff00ff00 mask keeps the high byte of each product.
        // For example, 0xff0000 and 0x0000ff at ratio 128 give 0x7f007f.
        int rb1 = color1 & 0xff00ff;
        int rb2 = color2 & 0xff00ff;
        return ((rb1 * (256 - ratio) + rb2 * ratio & 0xff00ff00) + ((color1 & 0xff00) * (256 - ratio) + (color2 & 0xff00) * ratio & 0xff0000)) >> 8;
    }

}
