import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {

    public static int p_bgColor = 0;

    public static int gametime = 0;
    public static int timedelta = 0;

    public static byte[] p_options;

    public static Graphics p_activeGraphics;
    
    public static String[] p_allTexts = new String[274];
    
    public static boolean repaintScreen;
    public static boolean repaintAll;

    public static int[] sinTbl;
    public static int[] cosTbl;

    public static int tilemap_width;
    public static int tilemap_height;

    public static int tilemapStartX;
    public static int tilemapStartY;

    // Screen borders around the tilemap area.
    public static int tilemapBorder1;
    public static int tilemapBorder2;
    public static int tilemapBorder3;
    public static int tilemapBorder4;
    public static int tilemapBorder5;
    public static int tilemapBorder6;
    public static int tilemapBorder7;
    
    // Camera position, fixed point with 10 fractional bits.
    public static int cameraX;
    public static int cameraY;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    
    // Camel state: position, direction, start position, score, items and flags.
    public static int camelVariables[];
    
    // Score popup value and position.
    public static int camelScoreItemX;
    public static int camelScoreItemY;
    public static int camelScoreItem;
    
    // Position of the cannon.
    public static int cannon_posX, cannon_posY;
    
    // Angle of the cannon.
    public static int cannon_angle;
    
    public static int missionLoopIndex;

    public static int mission_maxCollectibles;

    public static int camelShootAngle;
    public static int camelShootForce;
    public static int physicsOldCheckX;
    public static int physicsOldCheckY;
    /**
     * Physics frame counter, used to blend the camera after a shot.
     */
    public static int physics_frame;
    public static int scriptEnabledKeys;
    public static int hudScore;
    public static boolean gameNewHighScore;
    public static boolean commentaryVisible;
    public static boolean debriefVisible;
    public static boolean exitGame;
    public static int myGametime;
    public static int myTimedelta;
    public static int stateTime;
    public static int timeLeft;
    public static int gameState;
    public static int oldCamelShootAngle;
    public static int oldCamelShootForce;

    public static int currentPlayer;
    public static int activePlayers;
    public static int gameTurn;
    public static int gameRetry;

    public static int game_shootCount;
    
    public static int modeChangeTime;
    public static int aimStartTime;
    public static int aimArrowsX;
    public static int aimArrowsY;
    
    public static boolean gameShowLevel;
    public static int gameShowLevelTimer;
    public static int gameShowLevelX;
    public static int gameShowLevelY;
    public static int gameShowLevelDir;
    public static int gameShowLevelDir1;
    public static int gameShowLevelDir2;

    public static short showBoostKeyFlags;
    public static int gameAimingCameraPosX;
    public static int gameAimingCameraPosY;
    public static boolean gameBgMusicRestart;
    public static int starsBeforeAttempt;

    public static int levelData[];

    public static int currentArena;
    public static int currentStage;
    public static int currentMission;
    public static int blinkMission;
    
    public static void game_checkPrizes() {
        // A stage holds 18 level ints: [1] is the mission count and [3 + mission*3 + 2] is the
        // target score. Stars are at p_options[3 + arena*30 + stage*5 + mission], with 0 meaning
        // not completed.
        everyMissionCompleted = true;
        everyMissionCompletedWithAGoldStar = true;
        everyHiScore = true;
        int cl;
        for (int gn = 0; gn < 3; ++gn) {
            // Arena 0 has six stages. The other arenas have five.
            for (int ln = 0; ln < 5 + (gn == 0 ? 1 : 0); ++ln) {
                for (int mn = 0; mn < levelData[gn * 6 * 18 + ln * 18 + 1]; ++mn) {
                    // Check if all missions were completed
                    cl = p_options[3 + gn * 6 * 5 + ln * 5 + mn];
                    if (cl == 0) {
                        everyMissionCompleted = false;
                    }
                    if (cl < 2) {
                        everyMissionCompletedWithAGoldStar = false;
                    }

                    // Check if every high score beats the mission's target score
                    if (acr_hs_getScore(gn, ln, mn) <= levelData[gn * 6 * 18 + ln * 18 + 3 + mn * 3 + 2]) {
                        if (gn != 0 || ln != 0) {
                            everyHiScore = false;
                        }
                    }
                }
            }
        }
    }   
    
    public static boolean everyMissionCompleted;
    public static boolean everyMissionCompletedWithAGoldStar;
    public static boolean everyHiScore;

    public static void game_start() {
        // Group 3 is swapped out for the game's group 4. game_unload reverses these steps and
        // loads group 3 back.
        gfx_unloadGroup(3);
        gfx_loadGroup(4);
        txt_loadGroup(3);
        sfx_loadGroup(2);
        
        camelVariables = new int[14];
        camera_init();
        camel_init();
        tilemap_init(-1);
        physics_init();
        particles_init();
        
        exitGame = false;
        repaintAll = true;
        myGametime = 0;
      
        myTimedelta = 0;
        stateTime = 0;
        currentPlayer = 0;
        activePlayers = 1;
        gameNewHighScore = false;
      
        // The angle has 8 fractional bits: 34560 is 135 degrees.
        camelShootAngle = 34560;
        camelShootForce = 6656;
        oldCamelShootAngle = -1;
        oldCamelShootForce = -1;
      
        cannon_angle = camelShootAngle;
      
        gameState = 0; 
        gameRetry = 0;
      
        mission_load();
        camera_setTarget(camelVariables[6], camelVariables[7], true);
      
        gameBgMusicRestart = false;
      
        starsBeforeAttempt = acr_getNumberOfStars();
      
        blinkMission = currentMission;
        game_changeState(5);
        }
    
    public static void game_unload() {
        mission_free();
        particles_free();
        physics_free();
        tilemap_free();
        camel_free();
        camelVariables = null;
        sfx_unloadGroup(2);
        
        txt_unloadGroup(3);
        
        gfx_unloadGroup(4);
        
        gfx_loadGroup(3);
    }

    public static void acr_exitGame() {
        int starsNow= acr_getNumberOfStars();
        // The flag is raised only when the star status differs from the one counted when the game
        // started.
        if (getStarStatus(starsBeforeAttempt)!=getStarStatus(starsNow)) {
            increasedStarStatus= true;
        }
        exitGame = true;
    }
    
    public static boolean increasedStarStatus;
      
    public static void game_exit() {
        acr_exitGame();
    }

    public static void game_changeState(int newState) {
        mrg_resetKeys();
    
        // State 29 is a timed pause. It keeps timeLeft and sets a deadline 2500 ms ahead.
        // game_logic then sets gameState to 12 directly, so the shot setup in the state 12 branch
        // is not run again.
        if (newState == 29) {
            gameState = newState;
            stateTime = gametime + 2500;
            return;
        }
    
        // Entering state 26 keeps the leftover step time and the state timer. Every other state
        // starts them from zero.
        if (newState != 26) {
            timeLeft = 0;
            stateTime = 0;
        }
    
        // Leaving state 22 marks a retry. The stage reset then skips the intro fly-over and only
        // restarts the music if a jingle replaced it.
        if (gameState == 22) {
            gameRetry = 1;
        }
    
        // State 5 returns without storing itself. gameState ends as whatever the nested calls
        // leave: 10 on a retry, 11 otherwise.
        if (newState == 5) {
            // Stage reset            
            camera_init();
    
            commentaryVisible = false;
    
            game_changeState(9);
            
            if (gameRetry == 0) {
                game_changeState(11);
                        
                if (currentArena == 0 && currentStage == 0) {
                    p_playSound(8, 128, 1);
                    }
                else {
                    p_playSound(5 + currentArena, 128, 0);
                
                    // Snaps the camera to the start position in whole screen pixels (×22/16,
                    // fraction dropped). The fly-over then starts from there.
                    camera_setTarget(camelVariables[6] * 22 / 16 >> 10 << 10, camelVariables[7] * 22 / 16 >> 10 << 10, true);
                    
                    gameShowLevelX=cameraX>>10;
                    gameShowLevelY=cameraY>>10;
                    gameShowLevelDir=0;
                    
                    // The pan first heads toward the farther map edge: right when left of the
                    // map's pixel centre, otherwise left.
                    gameShowLevelDir1=gameShowLevelX<(tilemap_width*22/2)?1:-1;
                    gameShowLevelDir2=gameShowLevelY<(tilemap_height*22/2)?1:-1;
                
                    gameShowLevelTimer=gametime;
                    gameShowLevel=true;
                }
            } 
            else {
                if (gameBgMusicRestart) {
                    p_playSound(5 + currentArena, 128, 0);
                    gameBgMusicRestart = false;
                }
            }
            return;
        } else if (newState == 9) {
            // Initialize scripting specific data.
            scriptEnabledKeys = 31;
            
            mission_reset();
            tilemap_reset();
            particles_reset();
    
            // Apply angle after reset.
            if (oldCamelShootAngle != -1) {
                camelShootAngle = oldCamelShootAngle;
                camelShootForce = oldCamelShootForce;
                oldCamelShootForce = -1;
                oldCamelShootAngle = -1;
            }
    
            cannon_angle = camelShootAngle;
            currentPlayer = 0;  
            gameTurn = 1;
            game_shootCount = 0;
            physics_frame = 0;
            
            hudScore=0;
            physicsOldCheckX= -1;
            physicsOldCheckY= -1;
            gameNewHighScore= false;
    
            // Some variables reset...
            camelVariables[0] = camelVariables[6];
            // 1024 is one unit in 10-bit fixed point, so the camel starts one unit above its start
            // point.
            camelVariables[1] = camelVariables[7] - 1024;
            // The angle's integer part (>> 8) is used as a table index, wrapped into 0..359.
            // Example: 34560 >> 8 = 135.
            camelVariables[2] = sinTbl[(camelShootAngle >> 8) % 360] >> 6;
            camelVariables[3] = cosTbl[(camelShootAngle >> 8) % 360] >> 6;
            game_changeState(10);
            return;
        } else if (newState == 10) { 
            cannon_posX = camelVariables[0];
            // The cannon sits 3.5 units (3584) below the camel position.
            cannon_posY = camelVariables[1] + (768 * 4 + 512);
    
            // Apply angle after reset.
            if (oldCamelShootAngle != -1) {
                camelShootAngle = oldCamelShootAngle;
                camelShootForce = oldCamelShootForce;
                oldCamelShootForce = -1;
                oldCamelShootAngle = -1;
            }

            modeChangeTime=myGametime;
            
            aimArrowsX = 30*4;
            aimArrowsY = 299/2;            
            aimStartTime = myGametime;
        }
        if (newState == 11) {
            modeChangeTime=myGametime;
        }
        if (newState == 12) {
            // Only the first shot since the last restore saves the aim.
            if (oldCamelShootAngle == -1) {
                oldCamelShootAngle = camelShootAngle;
                oldCamelShootForce = camelShootForce;
            }
            timeLeft = 0;
            physics_initCamelShoot();
            setVibra(300);
            game_shootCount++;
        }
        if (newState == 21) {
            commentary_init(p_allTexts[133], 22);
            sfx_stopAll();
            gameBgMusicRestart = true;
            p_playSound(3, 128, 1);
        }
        if (newState == 20) {
            debrief_reset();
    
            byte star= 1;
            if (camelVariables[12]/*items*/ >= mission_maxCollectibles) {
                star= 2;
            }
            byte currentStar = p_options[3 + currentArena*6*5 + currentStage*5 + currentMission];
            // A stored star is never lowered. 1 marks completion, 2 marks all collectibles taken.
            if (currentStar>star) star= currentStar;
            p_options[3 + currentArena*6*5 + currentStage*5 + currentMission]= star;
            mrg_saveOptions();
    
            acr_hs_setIfHigher(currentArena, currentStage, currentMission, camelVariables[10]/*score*/);
            acr_hs_save();
    
            sfx_stopAll();
            gameBgMusicRestart = true;
            p_playSound(4, 128, 1);
        }
        if (newState == 22) {
            commentary_init(p_allTexts[135], 5);
        }
        if (newState == 26) {
            commentary_init(p_allTexts[136], 5);
        }
        if (newState == 28) {
            commentary_init(p_allTexts[134], 22);
            sfx_stopAll();
            gameBgMusicRestart = true;
            p_playSound(3, 128, 1);
        }
        gameState = newState;
    }
    
    public static boolean game_logic() {
        int toKonseq;
        repaintScreen = true;
        int steps;
    
        if (gameShowLevel) {
            // The pan moves one pixel per 10 ms, but only once more than 20 ms have passed. The
            // remainder is dropped because the timer is reset to gametime. Example: 35 ms moves 3
            // pixels.
            if (gametime-gameShowLevelTimer>20) {
                    steps=(gametime-gameShowLevelTimer)/10;
                    gameShowLevelTimer= gametime;
        
                    // Direction 0 pans X and 1 pans Y. Each time a camera limit is hit, the pan
                    // flips that axis and switches to the other one.
                    if (gameShowLevelDir==0) {
                        gameShowLevelX+=gameShowLevelDir1*steps;
                        if (gameShowLevelDir1>0) {
                            if (gameShowLevelX>=(cameraMaxX>>10)) {
                                gameShowLevelX= (cameraMaxX>>10)-1;
                                gameShowLevelDir=(gameShowLevelDir+1)&1;
                                gameShowLevelDir1=-gameShowLevelDir1;        
                                }
                            }
                        else {
                            if (gameShowLevelX<=(cameraMinX>>10)-1) {
                                gameShowLevelX= (cameraMinX>>10);
                                gameShowLevelDir=(gameShowLevelDir+1)&1;
                                gameShowLevelDir1=-gameShowLevelDir1; 
                                }
                            }
                    
                        }
                    else {
                        gameShowLevelY+=gameShowLevelDir2*steps;
                    
                        if (gameShowLevelDir2>0) {
                            if (gameShowLevelY>=(cameraMaxY>>10)) {
                                gameShowLevelY= (cameraMaxY>>10)-1;
                                gameShowLevelDir=(gameShowLevelDir+1)&1;
                                gameShowLevelDir2=-gameShowLevelDir2;        
                                }
                            }
                        else {
                            if (gameShowLevelY<=(cameraMinY>>10)-1) {
                                gameShowLevelY= (cameraMinY>>10);
                                gameShowLevelDir=(gameShowLevelDir+1)&1;
                                gameShowLevelDir2=-gameShowLevelDir2;
                                }
                            }
                        }
                
                    }
        
                
                myTimedelta = timedelta;
                myGametime += myTimedelta;            
                
                camera_setTarget(gameShowLevelX<<10, gameShowLevelY<<10, false);
        
                camera_update();
                return !exitGame;
            }
    
        if (debriefVisible) {
            debrief_logic();
            return !exitGame;
            }
    
        if (commentaryVisible) {
            // Multiplying by 1024 and shifting by 10 keeps the time scale at 1.0.
            myTimedelta = (timedelta * 1024) >> 10;
            camera_update();
            return !exitGame;
        }
    
        if (gameState == 27) {
            return !exitGame;
        }
    
        if (gameState == 29) {
            if (gametime > stateTime) {
                gameState = 12;
            }
            return !exitGame;
        }
    
        myTimedelta = (timedelta * 1024) >> 10;
        myGametime += myTimedelta;
    
        stateTime += myTimedelta;
    
        // Handle scripted keys.
        game_handleKeys();    
    
        // Run the game logic in fixed steps of 25 ms.
        timeLeft += myTimedelta;
        // At most five 25 ms steps run per frame, so a long stall cannot trigger a burst of
        // catch-up physics. Example: a 300 ms frame is capped at 125 and runs 5 steps, with 0 ms
        // carried over.
        if (timeLeft > 5 * 25) {
            timeLeft = 5 * 25;
        }
        while (timeLeft >= 25) {
            timeLeft -= 25;
        
            if (gameState != 22) {
                mission_processCommands(missionLoopIndex, -1);
            }
            // A mission command can open a commentary. The frame stops at once without repainting,
            // and the unused time stays in timeLeft.
            if (commentaryVisible) {
                repaintScreen = false;
                return !exitGame;
            }
        
            if (gameState == 12) {
                physics_doMultiplayerPhysics();
                // Physics can also open a commentary mid-step. The camel animation and particles
                // are then not advanced for that step.
                if (commentaryVisible) {
                    repaintScreen = false;
                    return !exitGame;
                }
                camel_updateAnim(camelVariables[0], camelVariables[1], camelVariables[2], camelVariables[3]);
                particles_update();
            }
        
            // Update scoring "wheel"
            if (hudScore + 100 <= camelVariables[10]) hudScore += 100; 
            else if (hudScore + 10 <= camelVariables[10]) hudScore += 10; 
            else if (hudScore + 1 <= camelVariables[10]) hudScore += 1; 
            }
    
        // Update hi score
        if (hudScore > acr_hs_getScore(currentArena, currentStage,currentMission) ) {
            gameNewHighScore= true;
            }
    
        if (gameState != 11) {
            if (gameState == 10) {
                camelVariables[2] = sinTbl[(camelShootAngle >> 8) % 360] >> 6;
                camelVariables[3] = cosTbl[(camelShootAngle >> 8) % 360] >> 6;
        
                // Offsets the aiming view along the shot direction, clamped to the half view less
                // whole tiles. Example: with tilemapStartX 0 the limit is ((120/22 - 1)*22 + 11) =
                // 99 px, or 99 << 10.
                toKonseq = (camelVariables[2] * ((((240 - tilemapStartX) / 2 / 22 - 1) * 22 + 11) * 3 / 2));
                if (toKonseq < -((((240 - tilemapStartX) / 2 / 22 - 1) * 22 + 11) << 10)) {
                    toKonseq = -((((240 - tilemapStartX) / 2 / 22 - 1) * 22 + 11) << 10);
                } else if (toKonseq > (((240 - tilemapStartX) / 2 / 22 - 1) * 22 + 11) << 10) {
                    toKonseq = (((240 - tilemapStartX) / 2 / 22 - 1) * 22 + 11) << 10;
                }
                gameAimingCameraPosX = ((camelVariables[0] * 22 / 16) >> 10 << 10) + toKonseq;
        
                // The vertical limit keeps one more tile of margin. With tilemapStartY 0 it is
                // (149/22 - 2)*22 + 11 = 99 px as well.
                toKonseq = (camelVariables[3] * ((((299 - tilemapStartY) / 2 / 22 - 2) * 22 + 11) * 3 / 2));
                if (toKonseq < -((((299 - tilemapStartY) / 2 / 22 - 2) * 22 + 11) << 10)) {
                    toKonseq = -((((299 - tilemapStartY) / 2 / 22 - 2) * 22 + 11) << 10);
                } else if (toKonseq > (((299 - tilemapStartY) / 2 / 22 - 2) * 22 + 11) << 10) {
                    toKonseq = (((299 - tilemapStartY) / 2 / 22 - 2) * 22 + 11) << 10;
                }
                gameAimingCameraPosY = ((camelVariables[1] * 22 / 16) >> 10 << 10) + toKonseq;
        
                camera_setTarget(gameAimingCameraPosX, gameAimingCameraPosY, false);
        
            } else if ((camelVariables[13] & 4) == 0) {
                int angeladraxx = (camelVariables[0] * 22 / 16) >> 10 << 10;
                int angeladraxy = (camelVariables[1] * 22 / 16) >> 10 << 10;
                if (physics_frame < 40) {
                    // Blend from the aiming camera position to the camel during the first frames.
                    angeladraxx = (angeladraxx * physics_frame / 40) + gameAimingCameraPosX * (40 - physics_frame) / 40;
                    angeladraxy = (angeladraxy * physics_frame / 40) + gameAimingCameraPosY * (40 - physics_frame) / 40;
                }
                camera_setTarget(angeladraxx, angeladraxy, true);
            }
        }
    
        camera_update();
        return !exitGame;
    }
    
    public static void game_paint() {        
        gfx_setClip(tilemapStartX, tilemapStartY, 240 - tilemapStartX, 299 - tilemapStartY);
        background_paint();
        
        // Paint game: BEGIN
        boolean doPaint= !(gameState == 11 || gameState == 10);
    
        if (doPaint) {
            camel_paint(true, false);
        }
        tilemap_paint(cameraX >> 10, cameraY >> 10);
        if (doPaint) {
            camel_paint(false, true);
        }        
        if (gameState != 26 && gameState != 27) {
            cannon_paint(
                    (240 - tilemapStartX) / 2 + ( ( ( (cannon_posX * 22 / 16) >> 10) +tilemapStartX ) ) - (cameraX >> 10),
                    (299 - tilemapStartY) / 2 + ( ( ( (cannon_posY * 22 / 16) >> 10)+tilemapStartY )) - (cameraY >> 10),
                    cannon_angle >> 8, ((camelShootForce - 3072) * 256 / 7168), true);
        }
    
        if (!commentaryVisible && gameState != 27) {
            particles_paint();
        }
        // Paint game: END
        
        gfx_setClip(0, 0, 240, 299);
        p_activeGraphics.setColor(0x7F0010);
        if (tilemapBorder1>0) p_activeGraphics.fillRect(0, 0, 240, tilemapBorder1);
        if (tilemapBorder2<299) p_activeGraphics.fillRect(0, tilemapBorder2, 240, tilemapBorder5);
        if (tilemapBorder3>0) p_activeGraphics.fillRect(0, tilemapBorder1, tilemapBorder3, tilemapBorder6);
        if (tilemapBorder4<240) p_activeGraphics.fillRect(tilemapBorder4, tilemapBorder1, tilemapBorder7, tilemapBorder6);
        
        if (!gameShowLevel) {
        if (debriefVisible) {
            debrief_paint();
        } else if (commentaryVisible) {
            commentary_paint();
        }
    
        // If not in commentary mode then render in-game HUD!
        if (!commentaryVisible && !debriefVisible) {
            // Paint camel score item
            if (gameState == 12 && camelScoreItemY > 0) {
                p_activeGraphics.setColor(0xFFDD00);
                
                gfx_drawString(1040, "" + camelScoreItem, 
                        (240 - tilemapStartX) / 2 + (((camelScoreItemX * 22 / 16) >> 10) + tilemapStartX) - (cameraX >> 10),
                        ((299 - tilemapStartY) / 2 + (((camelScoreItemY * 22 / 16) >> 10) + tilemapStartY)) - (cameraY >> 10),
                        Graphics.TOP | Graphics.HCENTER);
            }

            hud_paint();
        }
        }
        
        if (!commentaryVisible && !debriefVisible) {
            // Commands for aiming.
            if (gameState == 10) {
                em_paintSoftkeys((scriptEnabledKeys & 8) != 0 ? 138 : -1, 139);
                p_activeGraphics.setColor(0xFFDD00);   
                p_bgColor=0;

                if (myGametime-modeChangeTime<1500) {
                    // Centred on y 149, half of the 299-pixel screen.
                    gfx_drawString(1024, p_allTexts[143], 120, 149-gfx_getFontHeight(1024)/2, Graphics.TOP | Graphics.HCENTER);
                    }
                
                // The key-help hint appears only on the first stage of arena 0, from 1.5 s after
                // the mode change until 3.4 s after aiming began. It swaps between arrows and fire
                // every 500 ms.
                if (currentArena == 0 && currentStage == 0 && myGametime-modeChangeTime>1500 && myGametime-aimStartTime<3400) {
                    if ( (((myGametime-aimStartTime-(3400)) / 500) &1 ) ==0) {
                        drawKeyHelp(1,aimArrowsX, aimArrowsY-30);                        
                        drawKeyHelp(3,aimArrowsX-30, aimArrowsY);
                        drawKeyHelp(4,aimArrowsX+30, aimArrowsY);
                        
                        drawKeyHelp(6,aimArrowsX, aimArrowsY+30);
                    } else {
                        drawKeyHelp(8,aimArrowsX, aimArrowsY);
                    }                                    
                }
            } else if (gameState == 11) {
                em_paintSoftkeys((scriptEnabledKeys & 8) != 0 ? 137 : -1, 139);
                if (myGametime-modeChangeTime<1500) {
                    p_activeGraphics.setColor(0xFFDD00);   
                    p_bgColor=0;
                    gfx_drawString(1024, p_allTexts[144], 120, 149-gfx_getFontHeight(1024)/2, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (gameState == 27) {
                // Flashing dpad keys.
                if ( ((gametime / 500) & 1) == 0) {
                    // The hints form a 3×3 grid with 40-pixel spacing centred on the camel. The
                    // walk is clockwise from the top-left, and each bit selects one cell.
                    int x0 = (240 - tilemapStartX) / 2 + (((camelVariables[0] * 22 / 16) >> 10) + tilemapStartX) - (cameraX >> 10) - 4*10;
                    int y0 = ((299 - tilemapStartY) / 2 + (((camelVariables[1] * 22 / 16) >> 10) + tilemapStartY)) - (cameraY >> 10) - 4*10;
    
                    p_activeGraphics.setColor(0xFFDD00);   
                    p_bgColor=0;
                    
                    if ((showBoostKeyFlags & 0x01) != 0) {
                        drawKeyHelp(0, x0, y0);
                    }
                    x0+=40;
                    if ((showBoostKeyFlags & 0x02) != 0) {
                        drawKeyHelp(1, x0, y0);
                    }
                    x0+=40;
                    if ((showBoostKeyFlags & 0x04) != 0) {
                        drawKeyHelp(2, x0, y0);
                    }
                    y0+=40;
                    if ((showBoostKeyFlags & 0x10) != 0) {
                        drawKeyHelp(4, x0, y0);
                    }
    
                    y0+=40;
                    if ((showBoostKeyFlags & 0x80) != 0) {
                        drawKeyHelp(7, x0, y0);
                    }
    
                    x0-=40;
                    if ((showBoostKeyFlags & 0x40) != 0) {
                        drawKeyHelp(6, x0, y0);
                    }
    
                    x0-=40;
                    if ((showBoostKeyFlags & 0x20) != 0) {
                        drawKeyHelp(5, x0, y0);
                    }
                    
                    y0-=40;
                    if ((showBoostKeyFlags & 0x08) != 0) {
                        drawKeyHelp(3, x0, y0);
                    }
                    
                } else {
                    em_paintSoftkeys(-1, -1);    
                }
            } else {
                em_paintSoftkeys(-1, -1);
            }
        }
        
        if (gameShowLevel) {
            em_paintSoftkeys(142, 139);
            }
    }
    
    // Blends two RGB colors; alpha0to256 is the weight of color1 (0..256).
    public static int gfx_blendColor(int color0, int color1, int alpha0to256) {
        // Red and blue are weighted together in the 0xff00ff lanes and green in 0xff00, so one
        // multiply serves two channels. The weights sum to 256, and the masks drop the low bits
        // before the final >> 8. Example: 0xFF0000 and 0x0000FF at 128 give 0x7F007F.
        return ((color0 & 0xff00ff) * (256 - alpha0to256) + (color1 & 0xff00ff) * alpha0to256 & ~0xff00ff
                | (color0 & 0xff00) * (256 - alpha0to256) + (color1 & 0xff00) * alpha0to256 & 0xff0000) >> 8;
    }
}
