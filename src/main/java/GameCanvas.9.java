/*
 * Runs one level of a ship-flight game on a 176x208 canvas and draws the medal results screen
 * afterwards. startLevel loads resources and enters state 5; from there setState drives a numbered
 * state machine that resets the ship, aims it, launches it and records medals and scores. Once per
 * frame, updateGame advances the game in fixed 25 ms steps and moves the camera, and drawGame
 * renders the map, ship, borders, HUD and key hints from the same static fields. World positions
 * are fixed-point values with 10 fractional bits, so a value shifted right by 10 is a pixel and
 * each map tile is 16 pixels. endLevel frees what startLevel loaded, and resetResults with
 * checkProgress turns the saved medals into the overall rank flags.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static short[][] palettes;
    public static int loadStep;
    public static boolean hasAlphaChunk;
    public static final byte[] chunkTypeIEND = "IEND".getBytes();
    public static final byte[] chunkTypeIDAT = "IDAT".getBytes();
    public static byte[] chunkData = new byte[4096];
    public static byte[] imageBuffer = new byte[7596];
    public static int textOffset;
    public static int textOutlineColor;
    public static int selectedIndex = -1;
    public static Graphics currentGraphics = null;
    public static int frameCounter = 0;
    public static int clockTime;
    public static int playTime;
    public static int frameDelta;
    public static boolean loaded;
    public static int posX;
    public static byte[] options;
    public static int loadingDots;
    public static String[] texts = new String[275];
    public static Graphics graphics;
    public static boolean initialized;
    public static boolean suspended;
    public static boolean needsRepaint;
    public static boolean idle;
    public static int pressedKey;
    public static int menuType;
    public static int lastKey;
    public static int keyState;
    public static int menuSelection;
    public static int menuCount;
    public static int maxTextScroll;
    public static String[] textLines = new String[150];
    public static String[] textLineValues = new String[150];
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textBoxX;
    public static int textBoxY;
    public static int textMaxWidth;
    public static int textFont;
    public static int scrollOffset;
    public static int wrapWidth;
    public static int messageFont;
    public static int messageWidth;
    public static int messageHeight;
    public static String pendingMessage;
    public static int[] sinTable;
    public static int[] cosTable;
    public static int mapCols;
    public static int mapRows;
    public static short[] mapTiles;
    public static int mapLeft;
    public static int mapTop;
    public static int borderTop;
    public static int borderBottom;
    public static int borderLeft;
    public static int borderRight;
    public static int bottomHeight;
    public static int sideHeight;
    public static int rightWidth;
    public static int[] playerState;
    public static int bonusX;
    public static int bonusY;
    public static int bonusTime;
    public static int bonusType;
    public static int bonusValue;
    public static int popupX;
    public static int popupY;
    public static int popupValue;
    public static int shipX;
    public static int shipY;
    public static int drawnHeading;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static int cameraSpeed;
    public static int stepValue;
    public static int goldThreshold;
    public static int heading;
    public static int thrust;
    public static int lastHitX;
    public static int lastHitY;
    public static int followTime;
    public static int blinkCounter;
    public static int displayedScore;
    public static boolean newRecord;
    public static boolean crashed;
    public static boolean finishing;
    public static boolean quitRequested;
    public static int gameTime;
    public static int deltaTime;
    public static int stateTime;
    public static int tickAccumulator;
    public static int gameState;
    public static int savedHeading;
    public static int savedThrust;
    public static int attempt;
    public static int resumed;
    public static int launchCount;
    public static int stateStartTime;
    public static int hintStartTime;
    public static int hintX;
    public static int hintY;
    public static boolean panning;
    public static int panTime;
    public static int panX;
    public static int panY;
    public static int panAxis;
    public static int panDirX;
    public static int panDirY;
    public static short allowedDirections;
    public static int cameraStartX;
    public static int cameraStartY;
    public static boolean pendingResult;
    public static int starsAtStart;
    public static int resultAnimTime;
    public static int[] levelData;
    public static boolean levelLaunched;
    public static boolean rankChanged;
    public static int world;
    public static int stage;
    public static int level;
    public static int lastLevel;
    public static int previousMedal;
    public static int resultTimer;
    public static boolean allPlayed;
    public static boolean allCompleted;
    public static boolean allRecords;
    public static boolean masterRank;
    public static boolean completedRank;
    public static boolean playedRank;
    public static boolean bonusShown;
    public static boolean progressDirty;
    public static int goldCount;
    public static int silverCount;
    public static int resultTime;
    public static int resultScore;
    public static int resultBonus;
    public static int resultTotal;
    public static int resultDelay;

    // Scans every level's saved medal and best score to see which overall goals are met.
    private static void checkProgress() {
        // Each flag starts true and is cleared by the first level that fails its goal, so it stays
        // true only if every counted level passes.
        allPlayed = true;
        allCompleted = true;
        allRecords = true;
        int worldIndex = 0;
        while (worldIndex < 3) {
            int stageIndex = 0;
            while (true) {
                // World 0 has six stages and every other world has five; extra adds the sixth
                // stage only for world 0.
                int extra = 0;
                if (worldIndex == 0) {
                    extra = 1;
                }
                if (stageIndex >= extra + 5) {
                    worldIndex++;
                    break;
                }
                // levelData holds 108 ints per world and 18 per stage, and offset 1 of a stage
                // holds its level count; for world 1, stage 2 the count is at 108 + 36 + 1 = 145.
                for (int levelIndex = 0; levelIndex < levelData[worldIndex * 108 + stageIndex * 18 + 1]; levelIndex++) {
                    byte medal;
                    // options holds one medal byte per level, starting at offset 3, with 6 stages
                    // of 5 slots per world; 0 means never played and values below 2 mean the level
                    // is not completed.
                    if ((medal = options[3 + worldIndex * 6 * 5 + stageIndex * 5 + levelIndex]) == 0) {
                        allPlayed = false;
                    }
                    if (medal < 2) {
                        allCompleted = false;
                    }
                    // Offset 3 + level * 3 + 2 of a stage block holds a score that the saved best
                    // must beat; for world 1, stage 2, level 0 that is index 149. Stage 0 of world
                    // 0 never clears allRecords.
                    if (getBest(worldIndex, stageIndex, levelIndex) <= levelData[worldIndex * 108 + stageIndex * 18 + 3 + levelIndex * 3 + 2] && (worldIndex != 0 || stageIndex != 0)) {
                        allRecords = false;
                    }
                }
                stageIndex++;
            }
        }
    }

    /**
     * Order matters: the screen and resource groups are loaded first, playerState must exist
     * before resetPlayer and loadLevel fill it, and setState(5) runs last because it reads the
     * start position, the map and the camera.
     */
    private static void startLevel() {
        System.gc();
        setScreen(3);
        loadImageGroup(3);
        loadGroup(1);
        System.gc();
        playerState = new int[14];
        resetPlayer();
        loadLevel();
        playSound(-1);
        allocateParticles();
        initEnemies();
        quitRequested = false;
        gameTime = 0;
        deltaTime = 0;
        stateTime = 0;
        newRecord = false;
        // heading keeps 8 fractional bits of degrees: 34560 >> 8 is 135, the index used into
        // sinTable and cosTable.
        heading = 34560;
        // drawGame maps thrust to a 0..256 range by (thrust - 3072) * 256 / 7168, so 6656 draws as
        // 128.
        thrust = 6656;
        // A value of -1 means no aim has been saved yet; state 12 saves the aim and states 9 and
        // 10 restore it.
        savedHeading = -1;
        savedThrust = -1;
        drawnHeading = heading;
        gameState = 0;
        resumed = 0;
        initMap();
        setCameraTarget(playerState[6], playerState[7], true);
        pendingResult = false;
        // The star total at the start is kept so finishLevel can tell whether this level moved the
        // player into another rank.
        starsAtStart = totalStars();
        lastLevel = level;
        setState(5);
        System.gc();
    }

    /**
     * Frees in roughly the reverse order of startLevel and unloads group 1, which startLevel
     * loaded; group 3 is not unloaded here.
     */
    private static void endLevel() {
        freeMap();
        freeEnemies();
        freeParticles();
        freeLevel();
        freeObjects();
        playerState = null;
        unloadGroup(1);
        System.gc();
        setScreen(2);
    }

    private static void finishLevel() {
        int stars = totalStars();
        // Compares the ranks, not the star counts, so gaining stars within one rank does not set
        // rankChanged.
        if (rankFor(starsAtStart) != rankFor(stars)) {
            rankChanged = true;
        }
        // updateGame returns !quitRequested, so this makes the next frame report that the level is
        // over.
        quitRequested = true;
    }

    private static void leaveLevel() {
        finishLevel();
    }

    private static void setState(int state) {
        // Any state change stops every sound before the new state sets up its own.
        stopAllSounds();
        // State 29 is a timed pause: it only records an end time 2500 ms ahead, and updateGame
        // switches straight to state 12 after that without calling setState again.
        if (state == 29) {
            gameState = state;
            stateTime = playTime + 2500;
            return;
        }
        // State 26 keeps the fixed-step accumulator and stateTime so timing carries on from the
        // state before it.
        if (state != 26) {
            tickAccumulator = 0;
            stateTime = 0;
        }
        // gameState still holds the old state here, so resumed becomes 1 only when leaving state
        // 22.
        if (gameState == 22) {
            resumed = 1;
        }
        // State 5 starts a level: it chains to 9, which chains to 10, and so leaves gameState at
        // 10, or at 11 on the first entry. It never reaches the assignment at the end itself.
        if (state == 5) {
            resetPlayer();
            crashed = false;
            setState(9);
            if (resumed == 0) {
                setState(11);
                if (world == 0 && stage == 0) {
                    showDialog(7, 1);
                    return;
                }
                showDialog(4 + world, 0);
                // Shifting right then left by 10 drops the fractional bits, so the camera starts
                // on a whole pixel: 5000 becomes 4096.
                setCameraTarget(playerState[6] * 16 / 16 >> 10 << 10, playerState[7] * 16 / 16 >> 10 << 10, true);
                panX = cameraX >> 10;
                panY = cameraY >> 10;
                panAxis = 0;
                // Panning starts toward the far half of the map, with the half width measured in
                // pixels as mapCols * 16 / 2; a camera left of centre pans right (+1).
                panDirX = panX < mapCols * 16 / 2 ? 1 : -1;
                panDirY = panY < mapRows * 16 / 2 ? 1 : -1;
                panTime = playTime;
                panning = true;
                return;
            }
            // When a result dialog left pendingResult set, a retry shows the world dialog again
            // instead of panning.
            if (pendingResult) {
                showDialog(4 + world, 0);
                pendingResult = false;
            }
            return;
        }
        // State 9 resets one attempt: map, objects and effects are cleared, any saved aim is
        // restored so a retry keeps its heading and thrust, and the ship waits above its start
        // point.
        if (state == 9) {
            blinkCounter = 31;
            resetMap();
            resetObjects();
            resetEffects();
            if (savedHeading != -1) {
                heading = savedHeading;
                thrust = savedThrust;
                savedThrust = -1;
                savedHeading = -1;
            }
            drawnHeading = heading;
            attempt = 1;
            launchCount = 0;
            followTime = 0;
            displayedScore = 0;
            lastHitX = -1;
            lastHitY = -1;
            newRecord = false;
            playerState[0] = playerState[6];
            // 1024 units is one pixel, so the ship starts one pixel above the start point.
            playerState[1] = playerState[7] - 1024;
            // Velocity comes from the heading angle in whole degrees; sine drives x and cosine
            // drives y, both scaled down by 64.
            playerState[2] = sinTable[(heading >> 8) % 360] >> 6;
            playerState[3] = cosTable[(heading >> 8) % 360] >> 6;
            setState(10);
            System.gc();
            return;
        }
        if (state == 10) {
            shipX = playerState[0];
            // The ship sprite is drawn 3584 units, which is 3.5 pixels, below the simulated
            // position while aiming.
            shipY = playerState[1] + 3584;
            if (savedHeading != -1) {
                heading = savedHeading;
                thrust = savedThrust;
                savedThrust = -1;
                savedHeading = -1;
            }
            stateStartTime = gameTime;
            hintX = 88;
            hintY = 104;
            hintStartTime = gameTime;
        }
        if (state == 11) {
            stateStartTime = gameTime;
        }
        if (state == 12) {
            // The aim is saved only once, before the first launch since the last restore, so every
            // later retry returns to the first launch aim.
            if (savedHeading == -1) {
                savedHeading = heading;
                savedThrust = thrust;
            }
            tickAccumulator = 0;
            launch();
            launchCount++;
        }
        if (state == 21) {
            showDialog(texts[134], 22);
            clearKeys();
            pendingResult = true;
            showDialog(2, 1);
        }
        // State 20 awards medal 1 for finishing, or 2 when playerState[12] reaches goldThreshold.
        if (state == 20) {
            computeScore();
            byte medal = 1;
            if (playerState[12] >= goldThreshold) {
                medal = 2;
            }
            byte savedMedal;
            // The stored medal is never lowered: a saved 2 stays 2 when this run earns only 1.
            if ((savedMedal = options[3 + world * 6 * 5 + stage * 5 + level]) > medal) {
                medal = savedMedal;
            }
            options[3 + world * 6 * 5 + stage * 5 + level] = (byte) medal;
            storeProgress();
            // playerState[10] holds the score, which storeScore records for this level.
            storeScore(world, stage, level, playerState[10]);
            updateTotals();
            clearKeys();
            pendingResult = true;
            showDialog(3, 1);
        }
        if (state == 22) {
            showDialog(texts[136], 5);
        }
        if (state == 26) {
            showDialog(texts[137], 5);
        }
        if (state == 28) {
            showDialog(texts[135], 22);
            clearKeys();
            pendingResult = true;
            showDialog(2, 1);
        }
        gameState = state;
    }

    /**
     * Returns false once quitRequested is set, which tells the caller to stop running the level.
     */
    private static boolean updateGame() {
        needsRepaint = true;
        if (panning) {
            // The pan moves once more than 20 ms have passed, by one pixel per 10 ms elapsed:
            // after 30 ms it moves 3 pixels.
            if (playTime - panTime > 20) {
                int step = (playTime - panTime) / 10;
                panTime = playTime;
                if (panAxis == 0) {
                    panX += panDirX * step;
                    if (panDirX > 0) {
                        // At an edge of the camera range the pan clamps, reverses and switches to
                        // the other axis, so it sweeps the map in alternating horizontal and
                        // vertical runs.
                        if (panX >= cameraMaxX >> 10) {
                            panX = (cameraMaxX >> 10) - 1;
                            panAxis = panAxis + 1 & 1;
                            panDirX = -panDirX;
                        }
                    } else if (panX <= (cameraMinX >> 10) - 1) {
                        panX = cameraMinX >> 10;
                        panAxis = panAxis + 1 & 1;
                        panDirX = -panDirX;
                    }
                } else {
                    panY += panDirY * step;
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
            deltaTime = frameDelta;
            gameTime += deltaTime;
            setCameraTarget(panX << 10, panY << 10, false);
            updateView();
            return !quitRequested;
        }
        if (finishing) {
            updateFinish();
            return !quitRequested;
        }
        if (crashed) {
            // While crashed, deltaTime is updated but gameTime is not advanced, so only the view
            // keeps moving.
            deltaTime = frameDelta * 1024 >> 10;
            updateView();
            return !quitRequested;
        }
        if (gameState == 27) {
            return !quitRequested;
        }
        if (gameState == 29) {
            if (playTime > stateTime) {
                gameState = 12;
            }
            return !quitRequested;
        }
        // The multiply by 1024 and shift by 10 leave frameDelta unchanged.
        deltaTime = frameDelta * 1024 >> 10;
        gameTime += deltaTime;
        stateTime += deltaTime;
        updateEnemies();
        tickAccumulator += deltaTime;
        // The cap at 125 ms allows at most five steps per frame, so a long stall does not run a
        // burst of catch-up steps; the remainder carries to the next frame: 60 ms gives two steps
        // and keeps 10.
        if (tickAccumulator > 125) {
            tickAccumulator = 125;
        }
        // Fixed 25 ms simulation steps
        while (tickAccumulator >= 25) {
            tickAccumulator -= 25;
            // In state 22 the steps still count down and the score still counts up, but tick is
            // not called.
            if (gameState != 22) {
                tick(stepValue, -1);
            }
            // A crash inside a step ends the frame at once, with repainting off, so no later step
            // moves the ship.
            if (crashed) {
                needsRepaint = false;
                return !quitRequested;
            }
            if (gameState == 12) {
                updateFlight();
                if (crashed) {
                    needsRepaint = false;
                    return !quitRequested;
                }
                applyVelocity(playerState[2], playerState[3]);
                updateParticles();
            }
            // Each step adds one increment of 100, 10 or 1 toward the real score, and continue
            // skips the smaller checks: from 0 toward 250 the display shows 100, 200, 210, 220 and
            // so on.
            if (displayedScore + 100 <= playerState[10]) {
                displayedScore += 100;
                continue;
            }
            if (displayedScore + 10 <= playerState[10]) {
                displayedScore += 10;
                continue;
            }
            if (displayedScore + 1 <= playerState[10]) {
                displayedScore++;
            }
        }
        if (displayedScore > getBest(world, stage, level)) {
            newRecord = true;
        }
        if (gameState != 11) {
            // While aiming, the velocity is recomputed from the heading each frame, and the camera
            // is pushed ahead of the ship along it so the player can see where the ship will fly.
            if (gameState == 10) {
                playerState[2] = sinTable[(heading >> 8) % 360] >> 6;
                playerState[3] = cosTable[(heading >> 8) % 360] >> 6;
                // The half width used here is half the view, rounded down to whole tiles, minus
                // one tile plus 8 pixels: with mapLeft 0 it is 4 * 16 + 8 = 72, and the aim factor
                // is 72 * 3 / 2 = 108.
                int aimX = playerState[2] * ((((176 - mapLeft) / 2 / 16 - 1) * 16 + 8) * 3 / 2);
                int aimY = playerState[3] * ((((208 - mapTop) / 2 / 16 - 2) * 16 + 8) * 3 / 2);
                // Each offset is clamped to that half width in fixed point, 72 << 10 when mapLeft
                // is 0, so the ship stays on screen.
                if (aimX < -(((176 - mapLeft) / 2 / 16 - 1) * 16 + 8 << 10)) {
                    aimX = -(((176 - mapLeft) / 2 / 16 - 1) * 16 + 8 << 10);
                } else if (aimX > ((176 - mapLeft) / 2 / 16 - 1) * 16 + 8 << 10) {
                    aimX = ((176 - mapLeft) / 2 / 16 - 1) * 16 + 8 << 10;
                }
                if (aimY < -(((208 - mapTop) / 2 / 16 - 2) * 16 + 8 << 10)) {
                    aimY = -(((208 - mapTop) / 2 / 16 - 2) * 16 + 8 << 10);
                } else if (aimY > ((208 - mapTop) / 2 / 16 - 2) * 16 + 8 << 10) {
                    aimY = ((208 - mapTop) / 2 / 16 - 2) * 16 + 8 << 10;
                }
                cameraStartX = (playerState[0] * 16 / 16 >> 10 << 10) + aimX;
                cameraStartY = (playerState[1] * 16 / 16 >> 10 << 10) + aimY;
                setCameraTarget(cameraStartX, cameraStartY, false);
            } else if ((playerState[13] & 4) == 0) {
                int targetX = playerState[0] * 16 / 16 >> 10 << 10;
                int targetY = playerState[1] * 16 / 16 >> 10 << 10;
                // Ease from the aiming view to the ship over the first 40 steps
                if (followTime < 40) {
                    int remaining = 40 - followTime;
                    // The target is a weighted mix of the ship and the aim view: at followTime 10
                    // it is 10/40 ship plus 30/40 aim view.
                    targetX = targetX * followTime / 40 + cameraStartX * remaining / 40;
                    targetY = targetY * followTime / 40 + cameraStartY * remaining / 40;
                }
                setCameraTarget(targetX, targetY, true);
            }
        }
        updateView();
        return !quitRequested;
    }

    private static void drawGame() {
        // Clipping to the map area keeps map, objects, ship and effects off the border strips
        // drawn afterwards.
        setClip(mapLeft, mapTop, 176 - mapLeft, 208 - mapTop);
        drawBackground();
        int flying = 0;
        if (gameState != 10 && gameState != 11) {
            flying = 1;
        }
        int showObjects = flying;
        drawMap(cameraX >> 10, cameraY >> 10);
        if (showObjects != 0) {
            drawObjects(false);
        }
        if (gameState != 26 && gameState != 27) {
            // Screen position is the view centre plus the world pixel plus mapLeft minus the
            // camera pixel, so a ship at the camera position draws at the centre of the map area.
            drawSprite((176 - mapLeft) / 2 + ((shipX * 16 / 16 >> 10) + mapLeft - (cameraX >> 10)),
                    (208 - mapTop) / 2 + ((shipY * 16 / 16 >> 10) + mapTop - (cameraY >> 10)), drawnHeading >> 8, (thrust - 3072) * 256 / 7168, true);
        }
        if (!crashed && gameState != 27) {
            drawEffects();
        }
        setClip(0, 0, 176, 208);
        graphics.setColor(8323088);
        // The four strips fill whatever lies outside the map area; each is drawn only when that
        // side has a margin.
        if (borderTop > 0) {
            graphics.fillRect(0, 0, 176, borderTop);
        }
        if (borderBottom < 208) {
            graphics.fillRect(0, borderBottom, 176, bottomHeight);
        }
        if (borderLeft > 0) {
            graphics.fillRect(0, borderTop, borderLeft, sideHeight);
        }
        if (borderRight < 176) {
            graphics.fillRect(borderRight, borderTop, rightWidth, sideHeight);
        }
        if (!panning) {
            if (finishing) {
                drawFinish();
            } else if (crashed) {
                drawCrash();
            }
            if (!crashed && !finishing) {
                if (gameState == 12 && popupY > 0) {
                    graphics.setColor(16768256);
                    drawText(528, new StringBuffer().append(popupValue).toString(),
                            (176 - mapLeft) / 2 + ((popupX * 16 / 16 >> 10) + mapLeft - (cameraX >> 10)),
                            (208 - mapTop) / 2 + ((popupY * 16 / 16 >> 10) + mapTop - (cameraY >> 10)), 17);
                }
                drawHud();
            }
        }
        if (!crashed && !finishing) {
            if (gameState == 10) {
                // The first soft key label blinks, shown only while bit 8 of blinkCounter is set.
                drawSoftKeyLabels((blinkCounter & 8) != 0 ? 139 : -1, 140);
                graphics.setColor(16768256);
                textOutlineColor = 0;
                if (gameTime - stateStartTime < 1500) {
                    drawText(512, texts[144], 88, 104 - getFontHeight(512) / 2, 17);
                }
                // The tutorial hint appears only in world 0, stage 0, between 1500 and 3400 ms
                // after aiming starts, because state 10 sets stateStartTime and hintStartTime to
                // the same gameTime.
                if (world == 0 && stage == 0 && gameTime - stateStartTime > 1500 && gameTime - hintStartTime < 3400) {
                    // Every 500 ms the hint switches between the four arrow buttons around the
                    // centre and button 8 at the centre.
                    if (((gameTime - hintStartTime - 3400) / 500 & 1) == 0) {
                        drawDirectionButton(1, hintX, hintY - 22);
                        drawDirectionButton(3, hintX - 22, hintY);
                        drawDirectionButton(4, hintX + 22, hintY);
                        drawDirectionButton(6, hintX, hintY + 22);
                    } else {
                        drawDirectionButton(8, hintX, hintY);
                    }
                }
            } else if (gameState == 11) {
                drawSoftKeyLabels((blinkCounter & 8) != 0 ? 138 : -1, 140);
                if (gameTime - stateStartTime < 1500) {
                    graphics.setColor(16768256);
                    textOutlineColor = 0;
                    drawText(512, texts[145], 88, 104 - getFontHeight(512) / 2, 17);
                }
            } else if (gameState == 27 && (playTime / 500 & 1) == 0) {
                // Blinking key hints around the ship, one per bit of the direction mask
                int hintLeft = (176 - mapLeft) / 2 + ((playerState[0] * 16 / 16 >> 10) + mapLeft - (cameraX >> 10)) - 29;
                int hintTop = (208 - mapTop) / 2 + ((playerState[1] * 16 / 16 >> 10) + mapTop - (cameraY >> 10)) - 29;
                graphics.setColor(16768256);
                textOutlineColor = 0;
                if ((allowedDirections & 1) != 0) {
                    drawDirectionButton(0, hintLeft, hintTop);
                }
                hintLeft += 29;
                if ((allowedDirections & 2) != 0) {
                    drawDirectionButton(1, hintLeft, hintTop);
                }
                hintLeft += 29;
                if ((allowedDirections & 4) != 0) {
                    drawDirectionButton(2, hintLeft, hintTop);
                }
                hintTop += 29;
                if ((allowedDirections & 0x10) != 0) {
                    drawDirectionButton(4, hintLeft, hintTop);
                }
                hintTop += 29;
                if ((allowedDirections & 0x80) != 0) {
                    drawDirectionButton(7, hintLeft, hintTop);
                }
                hintLeft -= 29;
                if ((allowedDirections & 0x40) != 0) {
                    drawDirectionButton(6, hintLeft, hintTop);
                }
                hintLeft -= 29;
                if ((allowedDirections & 0x20) != 0) {
                    drawDirectionButton(5, hintLeft, hintTop);
                }
                hintTop -= 29;
                if ((allowedDirections & 8) != 0) {
                    drawDirectionButton(3, hintLeft, hintTop);
                }
            } else {
                drawSoftKeyLabels(-1, -1);
            }
        }
        if (panning) {
            drawSoftKeyLabels(143, 140);
        }
    }

    // Mixes two RGB colours; alpha runs from 0 (first colour) to 256 (second colour).
    private static int blendColor(int from, int to, int alpha) {
        // Red and blue are weighted together in one multiply and green in another. Masking keeps
        // the high byte of each 16-bit product, and the shift by 8 moves the result back: black
        // and white at alpha 128 give 0x7F7F7F.
        return ((from & 0xff00ff) * (256 - alpha) + (to & 0xff00ff) * alpha & ~0xff00ff
                | (from & 0xff00) * (256 - alpha) + (to & 0xff00) * alpha & 0xff0000) >> 8;
    }

    private static void dimScreen() {
        fillGradient(0, 0, 176, 208, 64, 4210816, 12, 0);
    }

    // Damped bounce offset: the sine wave shrinks linearly to zero by the end of the duration.
    private static int bounce(int time, int duration, int bounces, int height) {
        // The angle starts at 90, the sine peak, and advances 180 degrees per bounce over the
        // duration. It is computed before the time clamp, so it keeps advancing past the duration
        // while the amplitude is already zero.
        int angle = time * (180 * (bounces - 1)) / duration + 90;
        if (time > duration) {
            time = duration;
        }
        if (time < 0) {
            time = 0;
        }
        // With duration 1000 and height 52, time 500 gives amplitude 26; with 3 bounces the angle
        // there is 500 * 360 / 1000 + 90 = 270.
        int amplitude = (duration - time) * height / duration;
        int offset;
        // Returning the absolute value makes every bounce rise above the base line and never dip
        // below it.
        if ((offset = sinTable[angle % 360] * amplitude >> 15) < 0) {
            return -offset;
        }
        return offset;
    }

    private static void drawFlyingMedals() {
        // At most 15 medals of each kind are animated, however many were earned.
        int gold = goldCount > 15 ? 15 : goldCount;
        int silver = silverCount > 15 ? 15 : silverCount;
        for (int index = 0; index < gold; index++) {
            int elapsed;
            if (resultAnimTime > 2000) {
                // Each medal gets a pseudo-random start delay below 2000 ms from hashNoise. Before 2000
                // ms the elapsed time wraps modulo 2000 so the medals loop; after that it runs
                // freely.
                elapsed = resultAnimTime - hashNoise(index) % 2000;
            } else {
                elapsed = (resultAnimTime - hashNoise(index) % 2000) % 2000;
            }
            if (elapsed >= 0 && elapsed > 0) {
                // Each gold medal flies from the box at (88, 93) to its own hashed x across the
                // 176-pixel width, rising to y = -52 above the screen over 1400 ms.
                drawImage(34, lerp(88, hashNoise(index) % 176, elapsed, 1400), lerp(93, -52, elapsed, 1400), 3, 0);
            }
        }
        for (int index = 0; index < silver; index++) {
            int elapsed;
            if (resultAnimTime > 2000) {
                // Adding 6435 to the index gives silver medals delays and x positions that differ
                // from the gold ones.
                elapsed = resultAnimTime - hashNoise(index + 6435) % 2000;
            } else {
                elapsed = (resultAnimTime - hashNoise(index + 6435) % 2000) % 2000;
            }
            if (elapsed >= 0 && elapsed > 0) {
                drawImage(33, lerp(88, hashNoise(index + 6435) % 176, elapsed, 1400), lerp(93, -52, elapsed, 1400), 3, 0);
            }
        }
    }

    private static void drawDroppingMedals() {
        int gold = goldCount > 15 ? 15 : goldCount;
        int silver = silverCount > 15 ? 15 : silverCount;
        for (int index = 0; index < gold; index++) {
            // Dropping starts 3400 ms after each medal's own delay, and each medal falls at its
            // flying-phase x from above the screen to y = 260, below the 208-pixel screen, over
            // 2000 ms.
            int elapsed = resultAnimTime - hashNoise(index) % 2000 - 3400;
            drawImage(34, hashNoise(index) % 176, lerp(-52, 260, elapsed, 2000), 3, 0);
        }
        for (int index = 0; index < silver; index++) {
            int elapsed = resultAnimTime - hashNoise(index + 6435) % 2000 - 3400;
            drawImage(33, hashNoise(index + 6435) % 176, lerp(-52, 260, elapsed, 2000), 3, 0);
        }
    }

    // Maps a point total to a rank from 0 to 6; rank 7 once the top goal is reached.
    private static int rankFor(int points) {
        if (masterRank) {
            return 7;
        }
        // Index 0 stays 0, so any non-negative total reaches at least rank 0.
        int[] limits = new int[7];
        limits[1] = 8;
        limits[2] = 13;
        limits[3] = 43;
        limits[4] = 75;
        limits[5] = 108;
        limits[6] = 112;
        int[] thresholds = limits;
        int rank = 0;
        // The thresholds rise, so the last one met is the highest: 50 points passes 43 but not 75
        // and gives rank 3. A negative total meets none and also gives 0.
        for (int index = 0; index < 7; index++) {
            if (points >= thresholds[index]) {
                rank = index;
            }
        }
        return rank;
    }

    /**
     * resultTime drives the whole screen and is advanced by frameDelta at the end of each draw, so
     * the animation moves only while this is painted.
     */
    private static void drawResults() {
        idle = false;
        // For the first 1000 ms the box drops onto y = 104 with three damped bounces.
        int baseY = 104 - bounce(resultTime, 1000, 3, 52);
        int opening = 0;
        if (resultTime < 1000) {
            opening = 1;
        }
        // The closed box is drawn while bouncing (before 1000 ms) and after 3400 ms; in between it
        // is drawn open with the lid raised while the medals fly out.
        int closedLid = opening;
        if (resultTime > 3400) {
            closedLid = 1;
        }
        resultAnimTime = resultTime - 1000;
        int countTime;
        // Over the 2000 ms counting window, from 1000 to 3000 ms, the point counter runs from 0 up
        // to the total.
        if ((countTime = resultTime - 1000) < 0) {
            countTime = 0;
        }
        if (countTime > 2000) {
            countTime = 2000;
        }
        if (closedLid != 0) {
            drawImage(42, 88, baseY - 22, 40, 0);
            drawImage(42, 88, baseY - 22, 36, 4);
            if (resultAnimTime < 3400) {
                drawFlyingMedals();
            }
            drawImage(40, 88, baseY, 40, 0);
            drawImage(40, 88, baseY, 36, 4);
            drawImage(43, 88, baseY - 22, 3, 0);
        } else {
            drawImage(41, 88, baseY - 22, 40, 0);
            drawImage(41, 88, baseY - 22, 36, 4);
            drawImage(42, 88, baseY - 22 - 21, 40, 0);
            drawImage(42, 88, baseY - 22 - 21, 36, 4);
            drawImage(43, 88, baseY - 22 - 21 - 1, 17, 0);
            if (resultAnimTime < 3400) {
                drawFlyingMedals();
            }
            drawImage(40, 88, baseY, 40, 0);
            drawImage(40, 88, baseY, 36, 4);
            drawImage(44, 88, baseY - 22, 17, 0);
        }
        // A gold medal counts 2 points and a silver 1, so 3 gold and 4 silver give 10.
        int points = goldCount * 2 + silverCount;
        int padding = 0;
        int shownPoints = lerp(0, points, countTime, 2000);
        String label;
        // The 15 extra pixels leave room for image 45 beside the digits, and the digits and image
        // together are centred on x = 88.
        int labelWidth = getDigitsWidth(label = new StringBuffer().append(shownPoints).toString()) + 15;
        int labelY = baseY - 11 + 7;
        drawDigits(label, 88 - (labelWidth >> 1), labelY, 36);
        drawImage(45, 88 + (labelWidth >> 1), labelY, 40, 0);
        rankFor(points);
        // After 3400 ms the laid-out text appears with scroll arrows, as in drawTextBox.
        if (resultTime > 3400) {
            if ((clockTime / 300 & 1) != 0) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(16765440);
            }
            graphics.setColor(16777215);
            drawTextLines(textFont, textBoxX, textBoxY, scrollOffset);
            boolean canScrollUp = false;
            if (scrollOffset > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (scrollOffset < maxTextScroll) {
                canScrollDown = true;
            }
            drawVerticalArrows(canScrollUp, canScrollDown);
        }
        if (resultAnimTime > 3400) {
            drawDroppingMedals();
        }
        resultTime += frameDelta;
    }

    private static void drawTextPage(int textIndex) {
        // The text area sits below the header, which is 53 pixels high unless menuType is 1, when
        // it is a font line plus 8. The area ends above a bottom font line.
        layoutText(512, texts[textIndex], 5, 4 + (menuType != 1 ? 53 : 8 + getFontHeight(0)) - 53 + 30 + 5, 166,
                207 - getFontHeight(0) - (4 + (menuType != 1 ? 53 : 8 + getFontHeight(0))) + 53 - 35, 0, 0, 0, true);
    }

    private static void drawTextBox() {
        graphics.setColor(16777215);
        drawTextLines(textFont, textBoxX, textBoxY, scrollOffset);
        boolean canScrollUp = false;
        // Arrows show only where more text lies: up once scrolled past 0, down until scrollOffset
        // reaches maxTextScroll.
        if (scrollOffset > 0) {
            canScrollUp = true;
        }
        boolean canScrollDown = false;
        if (scrollOffset < maxTextScroll) {
            canScrollDown = true;
        }
        drawVerticalArrows(canScrollUp, canScrollDown);
    }

    /**
     * Clears the per-level result fields. The rank flags are recomputed only when progressDirty is
     * set, so checkProgress runs once per progress change and not on every call.
     */
    private static void resetResults() {
        resultScore = 0;
        resultBonus = 0;
        resultTotal = 0;
        resultDelay = 0;
        previousMedal = 0;
        resultTimer = 0;
        levelLaunched = false;
        rankChanged = false;
        bonusShown = false;
        if (progressDirty) {
            masterRank = false;
            completedRank = false;
            playedRank = false;
            checkProgress();
            if (allPlayed) {
                playedRank = true;
            }
            if (allCompleted) {
                completedRank = true;
            }
            // The top rank needs both a completed run of every level and every counted record
            // beaten; once masterRank is set, rankFor returns 7 whatever the points.
            if (allCompleted && allRecords) {
                masterRank = true;
            }
            progressDirty = false;
        }
    }
}
