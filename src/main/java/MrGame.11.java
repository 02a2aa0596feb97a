import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {

   public static int p_bgColor;
    public static int smoothtime;
    public static int gametime;
    public static int timedelta;
    public static short[] p_indexTable2;
    public static boolean p_mainGroupsLoaded;
    public static String[] p_allTexts = new String[274];
    public static Graphics p_activeGraphics;

   public static int tilemap_type;
    public static int tilemapStartX;
    public static int tilemapStartY;
    public static int[] camelVariables;
    public static int camelAngle;
    public static int camelAngleV;

   public static int cannon_angle;
    public static boolean cannon_inited;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int mission_maxCollectibles;
    public static int mission_timeLimit;
    public static int physics_gravity;
    public static int camelShootAngle;
    public static int camelShootForce;
    public static int physics_rocketSpeed;
    public static int aimingStartTime;

   public static int scriptEnabledKeys;

   // ==== Intro ====
    // intro phase: -1 initial wait, 0..1 star reveal, 2 camel flies to the centre, 3 logo and cannons slide in,
    // 4 camel logo drops, 5 quake, 6..10 camel shots from the cannons, 11 camel falls from above, 12 end
    public static int introState;
    public static int introStateTimer;
    public static int introTimer;
    public static int introPhysicsTimer;
    public static int introTimeLeft;
    public static int introCamelX;
    public static int introCamelY;
    public static int introCamelDx;
    public static int introCamelDy;
    public static int introMrgLogoX;
    public static int introMrgLogoY;
    public static int introCamelLogoY;
    public static int introCannonX;
    public static int introQuakeCounter;
    public static int[] introStarTips;
    public static int introStarScale, introMinTipX, introMinTipY, introMaxTipX, introMaxTipY, introSpotX, introSpotY, introSpotTX, introSpotTY;
    public static int lastLoadingTime;
    public static boolean loadingDrawCannon;


    public static int lastRocketSpeed;
    public static int smoothRocketAcc;
    public static int justAddedRocketSpeed;
    public static int justAddedRocketSpeedTime;
    public static int hudScore;
    public static boolean gameNewHighScore;
    public static int myGametime, myTimedelta;
    public static int stateTime;
    public static MrGame p_mrgame;
    public static int gameState;

    public static int currentArena;
    public static int currentStage;
    public static int[] sinTbl;

    /// handle rotating cannon and speed change
    public static void game_handleKeys()
  {
    if (gameState == 10)
    {
      if ((scriptEnabledKeys & 2) != 0)
      {
        boolean posis = mrg_isKey(131089);
        boolean negis = mrg_isKey(131091);
        if ((posis) || (negis))
        {
          int cannondt = myGametime - aimingStartTime;
          if (cannondt >= 50)
          {
            // Frame time is capped at 100 ms so one long stall cannot swing the cannon far.
            int dt_ms = myTimedelta > 100 ? 100 : myTimedelta;

            // Rotation starts only 50 ms after aimingStartTime. Speed then ramps over one second:
            // after 550 ms it is 1+179*500/1000 = 90, and a 50 ms frame turns 256*90*50/1000 =
            // 1152.
            cannondt -= 50;
            if (cannondt > 1000)
              cannondt = 1000;
            cannondt = 1 + 179 * cannondt / 1000;   // now is 1..180
            int calcStep = (1 << 8) * cannondt * dt_ms / 1000;
            if (calcStep > 10000) {
              calcStep = 10000;
            }
            // With both keys held, only the positive direction applies.
            if (posis) {
              camelShootAngle = camelShootAngle + calcStep;
            } else {
              camelShootAngle = camelShootAngle - calcStep;
            }
            // The angle is checked before it is copied to cannon_angle, so the cannon never shows
            // an unchecked value.
            game_validateShootingAngle();
            cannon_angle = camelShootAngle;
          }
        }
      }
      if ((scriptEnabledKeys & 0x4) != 0) {
        int dt_ms = myTimedelta;
        if (dt_ms > 100) {
          dt_ms = 100;
        }
        if (mrg_isKey(131093)) {
          if (camelShootForce < 10240) {
            // Force changes by 8 per ms within 3072..10240, so a full sweep takes 896 ms of held
            // keys.
            camelShootForce += (dt_ms << 3);
            if (camelShootForce > 10240) {
              camelShootForce = 10240;
            }
          }
        }
        if (mrg_isKey(131095)) {
          if (camelShootForce > 3072) {
            camelShootForce -= (dt_ms << 3);
            if (camelShootForce < 3072) {
              camelShootForce = 3072;
            }
          }
        }
      }
    }
    if (gameState == 11)
    {
      int dx = 0;
      int dy = 0;
      // Each of these keys sets both axes. When opposing keys are held, the later check wins.
      if ((mrg_isKey(131091)) || (mrg_isKey(81)) || (mrg_isKey(87))) {
        // Camera pan uses the uncapped timedelta, unlike aiming.
        dx = timedelta * 256;
      }
      if ((mrg_isKey(131089)) || (mrg_isKey(79)) || (mrg_isKey(85))) {
        dx = -timedelta * 256;
      }
      if ((mrg_isKey(131093)) || (mrg_isKey(81)) ||(mrg_isKey(79))) {
        dy = -timedelta * 256;
      }
      if ((mrg_isKey(131095)) ||(mrg_isKey(87)) || (mrg_isKey(85))) {
          dy = timedelta * 256;
      }
      camera_setTarget(cameraTargetX + dx, cameraTargetY + dy, false);
    }
  }

      /// when intro has started, create objects and make initial values
   public static void emi_introStart() {
        loadingDrawCannon = true;


        camelVariables = new int[14];
        camel_init();
        camel_reset();
        particles_init();


        cameraY = 0;
        cameraX = 0;
        tilemapStartY = 0;
        tilemapStartX = 0;
        introStarScale = 0;
        introStarTips = new int[20];
        introState = -1;
        // Starts 2 s below zero; state -1 waits for it to reach zero.
        introTimer = -2000;
        introPhysicsTimer = 0;
        introTimeLeft = 0;
        introMrgLogoX = 120 << 10;
        introMrgLogoY = 149 << 10;
        introCamelLogoY = 0;
        introCannonX = -50 << 10;
        introSpotTX = 0;
        introSpotX = 0;
        introSpotTY = 299 << 10;
        introSpotY = 299 << 10;
        camelAngle = 0;
        camelAngleV = 10;
        physics_gravity = 800;
        gameState = 10;
        scriptEnabledKeys = 0;

    }

        /// free allocated intro objects
   public static void emi_introExit() {
        // gameState is reset before the intro objects are freed.
        gameState = 0;
        introStarTips = null;
        particles_free();
        camel_free();
        camelVariables = null;
        gfx_unloadGroup(1); // offload intro
        sfx_unloadGroup(0);
    }

      /// jet a new camel from the left or the right side of the terrain.
   public static void intro_initCamelShoot() {
        introCamelX = 30 << 10;
        // Odd states launch the camel from x 30 moving right; even states launch it from x 210
        // moving left. The horizontal speed is 18000 to 26188 either way.
        if ((introState & 1) == 0) {
            introCamelX = (240 << 10) - introCamelX;
        }
        int fontH = gfx_getFontHeight(1024);
        // Start height sits 78 px plus one font line above the bottom edge.
        introCamelY = (299 - fontH - 78) << 10;
        introCamelDx = ((introState & 1) == 0 ? (-4500 - (rand() & 2047)) : (4500 + (rand() & 2047))) << 2;
        introCamelDy = -14000;
    }

   public static void emi_introLogic() {
        introTimer += timedelta;
        introStateTimer += timedelta;
        introPhysicsTimer += timedelta;
        if (introState >= 2) {
            introTimeLeft += timedelta;
        }
        myGametime = stateTime = introStateTimer;


          if ((introCamelX >= 0) && (introCamelX < 240 << 10)) {
            // The spotlight target exaggerates the camel's offset from the centre by 1.5; a camel
            // at x 40 gives a target of x 0. It is only updated while the camel is on screen.
            introSpotTX = (120 << 10) - ((120 << 10) - introCamelX) * 3 / 2;
        }
        if ((introCamelY >= 0) && (introCamelY < 299 << 10)) {
            introSpotTY = (149 << 10) - ((149 << 10) - introCamelY) * 3 / 2;
        }

        if ((introState >= 6) && (introStateTimer > 1366)) {
              introSpotTX = 120 << 10;
         
               if (!(introState >= 11)) {
                introSpotTY = 149 << 10;
            }
        }

        // Spot eases toward its target by timedelta/150 of the gap each frame, e.g. a 15 ms frame
        // closes 10% of it.
        introSpotX += (introSpotTX - introSpotX) * timedelta / 150;
        introSpotY += (introSpotTY - introSpotY) * timedelta / 150;

               switch (introState) {
            case -1:
                // wait until the intro timer reaches zero
                if (introTimer >= 0) {
                    ++introState;
                }
                break;

            case 0: {
                // start the intro sound after 0.5 s
                   if (introTimer > 500) {
                    p_playSound(0, 128, 1);
                    ++introState;
                }
            }
            break;

            case 1: {
                // launch the camel from the left towards the centre
                   if (introTimer > 2900) {
                    ++introState;
                    introCamelX = -30 << 10;
                    introCamelY = 149 << 10;
                    introCamelDx = 18000;
                    introCamelDy = -3600;
                    introPhysicsTimer = 0;
                }
            }
            break;

            case 5: {
                if (introStateTimer > 800) {
                    ++introState;
                    // Entering state 6 with the timer at 1025 makes the first wait about 1025 ms
                    // instead of the 2050 ms used between later shots.
                    introStateTimer = 1025;
                }
            }
            break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                if (introStateTimer > 2050) {
                    ++introState;
                    if (introState == 12) {
                        stateTime = introStateTimer = 0;
                        gameState = 12;
                        // Leaving here skips the timer reset below; state 12 has already zeroed
                        // it.
                        break;
                    }
                    introStateTimer = 0;
                    if (introState < 11) {
                        intro_initCamelShoot();
                    } else {
                        introCamelX = 120 << 10;
                        introCamelY = -149 << 10;
                        introCamelDx = 0;
                        introCamelDy = 0;
                    }
                }
            }
            break;

            case 12: {
                // automatic exit (after 3 seconds)
                if (introStateTimer > 3000) {
                    // After 3 s the intro ends itself by feeding a key press to the canvas.
                    p_mrgame.keyPressed(p_indexTable2[4] - 30);
                }
            }
            break;
        }

        if (introState >= 2) {
            // Intro physics runs in fixed 50 ms steps whatever the frame time; any remainder below
            // zero is carried into the next frame.
            while (introPhysicsTimer > 0) {
                introCamelX += introCamelDx;
                introCamelY += introCamelDy;
                if (introState == 3) {
                    // In state 3 the logo moves against the camel at twice its horizontal speed.
                    // The cannons slide 2000 per step from -50<<10 to 18<<10, which takes about 35
                    // steps or 1.75 s.
                    introMrgLogoX -= introCamelDx << 1;
                    introMrgLogoY += introCamelDy;
                    introCannonX += 2000;
                    if (introCannonX > (18 << 10)) {
                        introCannonX = 18 << 10;
                        // This state change happens inside the step, so the state 4 block below
                        // runs in the same step with introCamelDy already at 0.
                        ++introState;
                        introCamelDy = 0;
                    }
                }
                if (introState == 4) {
                    introCamelLogoY += introCamelDy << 4;
                    if (introCamelLogoY > (149 << 10)) {
                        introCamelLogoY = 149 << 10;
                        ++introState;
                        introStateTimer = 0;
                    }
                }

                // Gravity of 400 per step applies in every state; states 6 to 10 add 800 more, so
                // shot camels fall faster than the one dropped in state 11.
                introCamelDy += 400;
                   if (introState == 2) {
                    if (introCamelX > (120 << 10)) {
                        introCamelX = 120 << 10;
                        // On reaching the centre the camel bounces back at an eighth of its speed,
                        // e.g. 18000 becomes -2250, and state 3 begins.
                        introCamelDx = -introCamelDx >> 3;
                        ++introState; // fall
                    }
                } else {
                    if (introState >= 6) {
                        if (((introCamelDx < 0) && (introCamelX < 0)) || ((introCamelDx > 0) && (introCamelX > (240 << 10)))) {
                            // A wall bounce reverses the camel and keeps 160/256 of its speed.
                            // Stars start at the wall it hit and point back into the screen.
                            introCamelDx = -introCamelDx * 160 >> 8;
                            particles_generateStars((introCamelDx > 0) ? 0 : 240, introCamelY >> 10, (introCamelDx < 0) ? -1 : 1);
                        }
                        if (introState != 11) {
                            introCamelDy += 800;
                        }
                    }
                }

                   if ((introState >= 6) && (introState < 12)) {
                    particles_update();
                }

                introPhysicsTimer -= 50;
            }
        }

        if ((introState >= 0) && (introState <= 1)) {
            // Star scale is 0 at 500 ms and 280 at 1000 ms, and keeps growing until state 2. The
            // star turns one degree per 16 ms.
            introStarScale = (-500 + introTimer) * 280 / 500;
            intro_calcStar(introTimer >> 4);
        }
    }

    /// calculates the star outline tips from the current star scale and the given angle
  public static void intro_calcStar(int introStarAngle) {
        // Bounds start at zero, so the box always contains the star centre. They are pulled in by
        // 2 px afterwards.
        introMaxTipX = 0;
        introMaxTipY = 0;
        introMinTipY = 0;
        introMinTipX = 0;

        int i;
        if (introStarScale < 0) {
            introStarScale = 0;
        }
        for (i = 0; i < 5; ++i) {
            int x = (sinTbl[(introStarAngle + i * 360 / 5) % 360] * 362 >> 10) * introStarScale >> 16;
            int y = (sinTbl[(introStarAngle + i * 360 / 5 + 90) % 360] * 362 >> 10) * introStarScale >> 16;
            // Entries 10..19 hold the inner points, turned 36 degrees and drawn at half radius
            // times 200/256.
            introStarTips[10 + (i << 1)] = (((sinTbl[(introStarAngle + i * 360 / 5 + 36) % 360] * 362 >> 10) * introStarScale >> 17) * 200) >> 8;
            introStarTips[10 + (i << 1) + 1] = (((sinTbl[(introStarAngle + i * 360 / 5 + 90 + 36) % 360] * 362 >> 10) * introStarScale >> 17) * 200) >> 8;
               if (x < introMinTipX) {
                introMinTipX = x;
            }
            if (x > introMaxTipX) {
                introMaxTipX = x;
            }
            if (y < introMinTipY) {
                introMinTipY = y;
            }
            if (y > introMaxTipY) {
                introMaxTipY = y;
            }
            introStarTips[i << 1] = x;
            introStarTips[(i << 1) + 1] = y;
        }

        introMinTipX += 2;
        introMinTipY += 2;
        introMaxTipX -= 2;
        introMaxTipY -= 2;
    }

  public static void emi_introPaint() {
        introQuakeCounter++;
        int offsY = 0;
        if (introState == 5) {
            // Quake offset flips sign every frame and shrinks to zero over 800 ms; at
            // introStateTimer 0 it is 800*299>>14, about 14 px. The black fill first covers the
            // strip the shifted red rectangle leaves bare.
            offsY = (((introQuakeCounter & 1) << 1) - 1) * (800 - introStateTimer) * 299 >> 14;
            p_activeGraphics.setColor(0);
            p_activeGraphics.fillRect(0, 0, 240, 299);
        }
        p_activeGraphics.setColor(0x7f0000);
        p_activeGraphics.fillRect(0, offsY, 240, 299);

        if ((introState >= 2) && (introState <= 11)) {
            intro_drawSpotLight((introSpotX >> 10), (introSpotY >> 10) + offsY);
        }
        if (introState == -1) {
            gfx_drawImage(52, 120, 149, 3, 0);
            return;
        }
        if (introState <= 3) {
            gfx_drawImage(51, introMrgLogoX >> 10, introMrgLogoY >> 10, 3, 0);
        }
        gfx_setClip(0, 0, 240, 299);
        if (introState == 11) {
            gfx_drawSubImage(26, 120 - (introStateTimer >> 1), (introCamelLogoY >> 10) - 35, 33, 171, 35, 0, 0);
            gfx_drawSubImage(26, 120 + (introStateTimer >> 1), (introCamelLogoY >> 10), 33, 171, 35, 0, 35);
        } else if ((introState >= 4) && (introState < 11)) {
            gfx_drawImage(26, 120, (introCamelLogoY >> 10) + offsY, 33, 0);
        }

           if (introState >= 3) {
            int t = 75 + (introStateTimer >> 1);
            if (t > 200) {
                t = 200;
            }

            cannon_paint((introCannonX >> 10), 299 - gfx_getFontHeight(1024) - 26 + offsY, 135, (introState >= 6) && (introState < 11) && ((introState & 1) == 1) ? t : 200, (introState >= 6) && ((introState & 1) == 0) && (introState < 10));
            cannon_paint(240 - (introCannonX >> 10), 299 - gfx_getFontHeight(1024) - 26 + offsY, 225, (introState >= 7) && (introState < 11) && ((introState & 1) == 0) ? t : 200, (introState >= 6) && ((introState & 1) == 1) && (introState < 11));
        }

           if (introState >= 11) {
            int i;
            for (i = 8; i < 20; ++i) {
                int x = noise(i * 420 + ((smoothtime + i * 482) >> 7)) % (i << 1);
                gfx_drawImage(46, (introCamelX >> 10) - (x >> 1) + x, (introCamelY >> 10) - noise(i * 3141 + ((smoothtime + i * 571) >> 7)) % (i << 1) - ((i - 8) * 299 >> 4), 3, 0);
            }
        }

        if (introState >= 2) {
            intro_drawCamel(introCamelX >> 10, introCamelY >> 10);
        }

        if ((introState >= 6) && (introState < 12)) {
            particles_paint();
        }
    }

   public static void intro_drawSpotLight(int SpotX, int SpotY) {
        gfx_drawImage(53, SpotX, SpotY - 63 - 26, 20, 0);
        gfx_drawImage(53, SpotX - 63, SpotY - 63 - 26, 20, 4);
        gfx_drawImage(53, SpotX, SpotY + 63, 20, 5);
        gfx_drawImage(53, SpotX - 63, SpotY + 63, 20, 2);
        gfx_drawImage(53, SpotX + 63, SpotY - 63, 20, 7);
        gfx_drawImage(53, SpotX + 63, SpotY, 20, 1);
        gfx_drawImage(53, SpotX - 63 - 26, SpotY - 63, 20, 3);
        gfx_drawImage(53, SpotX - 63 - 26, SpotY, 20, 6);

       
        p_activeGraphics.setColor(0xb41c08);
        p_activeGraphics.fillRect(SpotX - 63, SpotY - 63, 126, 126);
    }

  public static void intro_drawCamel(int camelX, int camelY) {

      // Maps a screen offset from the centre into camel units; x 142 gives (22<<10)*16/22 = 16384.
      camelVariables[0] = (((camelX - 120) << 10) * 16 / 22);
      camelVariables[1] = (((camelY - 149) << 10) * 16 / 22);
      // Animation advances in 25 ms ticks taken from introTimeLeft, so the rate does not depend on
      // frame time.
      while (introTimeLeft >= 25) {
          camel_updateAnim(camelVariables[0], camelVariables[1], introCamelDx, introCamelDy);
          introTimeLeft -= 25;
      }
      camel_paint(true, false);
      camel_paint(false, false);
  }

  public static void game_loadingCallback(int step, int steps) {
      // A smoothtime that went backwards would otherwise block repaints; resetting restores the
      // 100 ms throttle.
      if (lastLoadingTime > smoothtime) {
          lastLoadingTime = 0;
      }

      if (smoothtime - lastLoadingTime > 100) {
          mrg_forcePaintNow();
          lastLoadingTime = smoothtime;
      }
  }

  public static void game_forcedPaint()
  {
    boolean dp = true;
    int prevGameState = gameState;
    // State is switched to 0 for the curtain and to 10 for the cannon, then restored at the end.
    gameState = 0;
    drawCurtain(700, 0, 0, 0, true);
    int h = gfx_getFontHeight(1024);

    if ((p_mainGroupsLoaded) && (cannon_inited) && (loadingDrawCannon))
    {

        // Triangle wave in 0..180 shifted to 90..270; one full swing takes 360*16 = 5760 ms.
        int cd = ((smoothtime >> 4) % 360);
        if (cd > 180) {
            cd = 360 - cd;
        }

        cd += 90;
        gameState = 10;

        cannon_paint(120, 149 - h, cd, 200, false);
        dp = false;
    }


    if (p_allTexts[19] != null)
    {
      p_activeGraphics.setColor(0xffffff);
      p_bgColor = 0;
      int tw = gfx_stringWidth(1024, p_allTexts[19]);
      // Shows one to three dots, changing every 512 ms.
      int dst = 1 + (smoothtime >> 9) % 3;
      int d3w = gfx_stringWidth(1024, ".");
      int d3x = 120 - (d3w >> 1);

      gfx_drawString(1024, p_allTexts[19], d3x, 149 - (h >> 2), 17);
      for (int i = 0; i < dst; i++) {
        gfx_drawString(1024, ".", d3x + (tw >> 1) + i * d3w, 149 - (h >> 2), 20);
      }
      dp = false;
    }

    if (dp)
    {
      p_activeGraphics.setColor(0);
      p_activeGraphics.fillRect(60, 145, 120, 10);
      p_activeGraphics.setColor(16777215);
      // Bar used only when neither cannon nor text was drawn; the block crosses 112 px every 1792
      // ms.
      p_activeGraphics.fillRect(62 + (smoothtime >> 4) % 112, 147, 7, 7);
      p_activeGraphics.drawRect(60, 145, 120, 10);
    }
    gameState = prevGameState;
  }

  public static void hud_paint()
  {
    if ((gameState != 11) && (gameState != 10) && (gameState != 25) &&
      ((scriptEnabledKeys & 0x10) != 0) && ((gameState != 29) || ((gametime / 200 & 0x1) == 0)))
    {
      // Rocket speed 0..17000 maps to 0..116 px of bar.
      int wr = physics_rocketSpeed * 116 / 17000;
      int jwr = justAddedRocketSpeed * 116 / 17000;


      for (int i = 6; i <= 110; i += 14) {
        gfx_drawImage(84, i, 297, 36, 0);
      }
      int j;
      p_activeGraphics.setColor(0);
      // Black covers the part of the bar above the current speed.
      p_activeGraphics.fillRect(3 + wr, 285, 116 - wr, 10);
      justAddedRocketSpeedTime += timedelta;
      if (physics_rocketSpeed - lastRocketSpeed > 0)
      {
        justAddedRocketSpeed = physics_rocketSpeed - lastRocketSpeed;
        justAddedRocketSpeedTime = 0;
      }
      else if (physics_rocketSpeed - lastRocketSpeed < 0)
      {
        justAddedRocketSpeed = 0;
      }
      // A speed gain blinks on the bar every 300 ms. It clears after 1.5 s or as soon as the speed
      // drops.
      if ((justAddedRocketSpeed > 0) && ((smoothtime / 300 & 0x1) == 0)) {
        p_activeGraphics.setColor(16515072);
        p_activeGraphics.fillRect(3 + wr - jwr, 285, jwr, 7);
        p_activeGraphics.setColor(13173767);
        p_activeGraphics.fillRect(3 + wr - jwr, 292, jwr, 3);
      }
      gfx_drawImage(85, 3, 297, 36, 0);
      gfx_drawImage(85, 117, 297, 36, 4);
      if (justAddedRocketSpeedTime > 1500) {
        justAddedRocketSpeed = 0;
      }
      smoothRocketAcc += physics_rocketSpeed - lastRocketSpeed;
      if (smoothRocketAcc < 0) {
        // Accumulated change decays toward zero by 10 per ms and never crosses it; its size sets
        // how far the marker wobbles.
        smoothRocketAcc += timedelta * 10;
        if (smoothRocketAcc > 0) {
          smoothRocketAcc = 0;
        }
      }
      else if (smoothRocketAcc > 0) {
        smoothRocketAcc -= timedelta * 10;
        if (smoothRocketAcc < 0) {
          smoothRocketAcc = 0;
        }
      }
      int sra = smoothRocketAcc * 116 / 17000;
      int i = smoothtime >> 2;
      j = abs(smoothRocketAcc) * 14 / 17000;
      j = sinTbl[(i % 360)] * j >> 14;
      gfx_drawImage(86, 2 + wr + j - sra, 278, 3, 0);
      gfx_drawImage(86, 2 + wr + j - sra, 297, 3, 5);
      // Saved last because both delta computations above need the previous value.
      lastRocketSpeed = physics_rocketSpeed;
    }
    int x;
    if ((gameState == 12) || (gameState == 10)) {
      x = 2;
      switch (tilemap_type)
      {
      case 1: 
        gfx_drawImage(27, x, 2, 20, 0);
        x += 22;
        break;
      case 2: 
        gfx_drawImage(29, x, 2, 20, 0);
        x += 22;
        break;
      case 3: 
        gfx_drawImage(28, x, 2, 20, 0);
        x += 19; break;
      }

      // Collectible count follows the tile type icon. The score is shown everywhere except arena 0
      // stage 0.
      gfx_drawPFString(new StringBuffer().append(camelVariables[12]).append('/').append(mission_maxCollectibles).toString(), x, 2, 20); if ((currentArena != 0) || (currentStage != 0))
      {
        String hss = new StringBuffer().append(hudScore).toString();
        int wc = gfx_getPFWidth(hss);
        int k = 238 - wc;
        gfx_drawPFString(hss, k, 2, 20);
        if (gameNewHighScore) {
          gfx_drawImage(50, k, 2, 24, 0);
        }
      }
    }
    if (gameState != 11) {
      // Shown as (limit-39)/40, so a limit of 439 reads 10. At 400 or less it blinks with a period
      // of 40, and 0 is always shown.
      int timeLeft = mission_timeLimit - 39;
      if (timeLeft < 0) {
        timeLeft = 0;
      }
      if (((currentArena != 0) || (currentStage != 0)) && ((timeLeft > 400) || ((timeLeft / 20 & 0x1) == 0) || (timeLeft == 0)))
      {
        String ts = new StringBuffer().append(timeLeft / 40).toString();
        int tw = gfx_getPFWidth(ts) + 18;

        x = 120 - (tw >> 1);
        gfx_drawImage(43, x, 2, 20, 0);
        gfx_drawPFString(ts, x + 19, 2, 20);
      }
    }
    if (gameState == 11)
    {
      // ax and ay come from the same angle, so all four hints pulse together.
      int ax = sinTbl[(gametime >> 2) % 360] >> 8;
      int ay = sinTbl[(gametime >> 2) % 360] >> 8;
      int DX = ax * 240 * 6 >> 14;
      int DY = ay * 299 * 6 >> 14;
      if (DX < 0) {
        DX = -DX;
      }
      if (DY < 0) {
        DY = -DY;
      }
      p_activeGraphics.setColor(16768256);
      p_bgColor = 0;
      int y;
      drawKeyHelp(1, 120, y = -1 + DY - 6);
      drawKeyHelp(4, x = 240 - DX + 5, 149);
      drawKeyHelp(6, 120, y = 300 - DY + 6);
      drawKeyHelp(3, x = DX - 5, 149);
    }
  }
}
