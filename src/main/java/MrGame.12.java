import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {
   
   public static int p_bgColor;
   public static int smoothtime;
   public static int gametime;
   public static int timedelta;
   public static byte[] p_options;
   public static Graphics p_activeGraphics;
   public static int tb_lScrollLine;
   public static int p_tbBorderX;
   public static int p_tbBorderY;
   public static int p_tbBorderWidth;
   public static int p_tbBorderHeight;
   public static int p_tbTextX;
   public static int p_tbTextY;
   public static int p_tbFont;
   public static int p_tbCurrentLine;
   public static int[] camelVariables;
   public static int mission_maxCollectibles;
   public static int mission_timeLimit;
   public static int physics_rocketSpeed;
   public static boolean canRequestIngameMenu;
   public static boolean commentaryVisible;
   public static int commentaryNextGameState;
   public static int commentaryAnimationTime;
   public static int commentaryTime;
   public static int commentaryFrameAdd;
   public static int commentaryDelayTimer;
   public static boolean commentaryDelayed;
   public static boolean debriefVisible;
   public static int debriefTimer;
   public static int debriefState;
   public static int debriefScore;
   public static int debriefScoreAdd;
   public static int debriefWait;
   public static int debriefItems;
   public static int debriefItemsMax;
   public static int debriefVar;
   public static int debriefStar;
   public static int debriefOldStar;
   public static boolean debriefEnd;
   public static int debriefHiScore;
   public static boolean debriefBlinkStar;
   public static byte debriefScreen;
   public static boolean debriefWaitScore;
   public static int debriefScoreShow;
   public static boolean debriefBlinkScore;
   public static boolean debriefSomethingOpened;
   public static boolean debriefNewHighScore;
   public static boolean debriefSkipping;
   public static int debriefScoreScrollTimer;
   public static int lastBonusTime;
   public static int stateTime;
   public static int gameState;
   public static int gameRetry;
   public static boolean menuReturnToMissionSelection;
   public static int currentArena;
   public static int currentStage;
   public static int currentMission;
   
   public static void commentary_init(String text, int nextGameState) {
      p_tb_makeBordered(0, text, 54, 74, 170, 207 - gfx_getFontHeight(1024), 0, 0, 4, true);
      commentaryVisible = true;
      commentaryNextGameState = nextGameState;
      // Talking animation lasts 50 ms per character, e.g. 40 characters give 2000 ms.
      commentaryAnimationTime = gametime + (text.length() * 50);
      commentaryTime = 0;
      // Only has an effect when commentaryDelayed is set; input and painting wait 1900 ms.
      commentaryDelayTimer = gametime + 1900;
   }
   
   public static void commentary_keyPressed(int key) {
      if (commentaryDelayed && gametime < commentaryDelayTimer) {
         return;
      }
      
      // Pages forward; when no page is left the box closes.
      if (mrg_isKey(key, 196635)) {
         if (p_tb_changePage(1) == false) {
            commentaryVisible = false;
            if (gameState == 29) {
               stateTime = gametime + (2500);
            }
            // -1 keeps the current state; -2 also passes through game_changeState before the exit
            // below.
            if (commentaryNextGameState != -1) {
               if (gameState == 26) {
                  // Must be set before game_changeState so the next state sees the retry.
                  gameRetry = 1;
               }
               game_changeState(commentaryNextGameState);
            }
            
            if (commentaryNextGameState == -2) {
               acr_exitGame();
               menuReturnToMissionSelection = true;
            }
         }
         canRequestIngameMenu = false;
      }
      
      if (gameState == 22 && mrg_isKey(key, 9)) {
         commentaryVisible = false;
         acr_exitGame();
         canRequestIngameMenu = false;
         menuReturnToMissionSelection = true;
      } else if (gameState == 26 && mrg_isKey(key, 9)) {
         commentaryVisible = false;
         // Sets the state directly without game_changeState and returns so no other key handling
         // runs.
         gameState = 12;
         return;
      }
      
      if (mrg_isKey(key, 131095)) {
         p_tb_changePage(1);
      }
      
      if (mrg_isKey(key, 131093)) {
         p_tb_changePage(3);
      }
      
      if (canRequestIngameMenu && mrg_isKey(key, 131079)) {
         mrg_requestIngameMenu();
         mrg_resetKeys();
      }
   }
   
   public static void commentary_paint() {
      if (commentaryDelayed && gametime < commentaryDelayTimer) {
         return;
      }
      // Cleared on the first paint after the delay, which also lifts the input gate in
      // commentary_keyPressed.
      commentaryDelayed = false;
      
      p_activeGraphics.setColor(0xffffff);
      p_activeGraphics.fillRect(p_tbBorderX, p_tbBorderY, p_tbBorderWidth, p_tbBorderHeight);
      
      // draw borders:
      gfx_drawImage(82, p_tbBorderX,                      p_tbBorderY + p_tbBorderHeight, Graphics.RIGHT|Graphics.TOP,     0);
      gfx_drawImage(82, p_tbBorderX,                      p_tbBorderY,                    Graphics.RIGHT|Graphics.BOTTOM,  1);
      gfx_drawImage(82, p_tbBorderX + p_tbBorderWidth,    p_tbBorderY,                    Graphics.LEFT|Graphics.BOTTOM,   2);
      gfx_drawImage(82, p_tbBorderX + p_tbBorderWidth,    p_tbBorderY + p_tbBorderHeight, Graphics.LEFT|Graphics.TOP,      3);
      
      // Clipping keeps the last 8 px edge tile from running past the box corner.
      gfx_setClip(p_tbBorderX, 0, p_tbBorderWidth, 299);
      for (int x = p_tbBorderX; x < p_tbBorderX + p_tbBorderWidth; x += 8) {
         gfx_drawImage(81, x, p_tbBorderY,                    Graphics.LEFT|Graphics.BOTTOM,   2); // top
         gfx_drawImage(81, x, p_tbBorderY + p_tbBorderHeight, Graphics.LEFT|Graphics.TOP,      0); // bottom
      }
      gfx_setClip(0, p_tbBorderY, 240, p_tbBorderHeight);
      for (int y = p_tbBorderY; y < p_tbBorderY + p_tbBorderHeight; y += 8) {
         gfx_drawImage(81, p_tbBorderX,                   y, Graphics.RIGHT|Graphics.TOP,     1); // left
         gfx_drawImage(81, p_tbBorderX + p_tbBorderWidth, y, Graphics.LEFT|Graphics.TOP,      3); // right
      }
      // Restores the full 240 x 299 clip for the rest of the frame.
      gfx_setClip(0, 0, 240, 299);
      
      p_activeGraphics.setColor(0xae0000);
      // Bottom strip as tall as the font, on which the speaker and softkeys are drawn.
      p_activeGraphics.fillRect(0, 299 - gfx_getFontHeight(1024), 240, gfx_getFontHeight(1024));
      p_activeGraphics.setColor(0xff0000);
      p_activeGraphics.fillRect(0, 299 - gfx_getFontHeight(1024), 240, 1);
      
      p_activeGraphics.setColor(0x000000);
      // The text box background must match the white fill.
      p_bgColor = 0xffffff;
      tb_draw(p_tbFont, p_tbTextX, p_tbTextY, p_tbCurrentLine);
      
      if (gametime < commentaryAnimationTime && smoothtime > commentaryTime) {
         // A new random mouth frame every 60 to 256 ms, at most 14 * 14 extra.
         commentaryTime = smoothtime + 60 + (rand() % 15 * (rand() % 15));
         commentaryFrameAdd = rand() % 4;
      } else if (gametime >= commentaryAnimationTime) {
         // After talking ends, states 21 and 28 keep frame 3 and all others return to frame 0.
         if (gameState == 21 || gameState == 28) {
            commentaryFrameAdd = 3;
         } else {
            commentaryFrameAdd = 0;
         }
      }
      // Frames 76 to 79, chosen by commentaryFrameAdd 0..3.
      gfx_drawImage(76 + commentaryFrameAdd, 0,  299 - gfx_getFontHeight(1024), Graphics.LEFT|Graphics.BOTTOM,   0);
      
      if (gameState == 20 || currentArena == 0 && gameState == 12 && commentaryNextGameState != 22) {
         gfx_drawImage(80, 61,  299 - gfx_getFontHeight(1024), Graphics.LEFT|Graphics.BOTTOM,   0);
      }
      
      boolean arrowUp = false;
      boolean arrowDown = false;
      if (p_tbCurrentLine > 0) {
         arrowUp = true;
      }
      if (p_tbCurrentLine < tb_lScrollLine) {
         arrowDown = true;
      }
      
      em_paintScrollArrows(arrowUp, arrowDown);
      // States 22 and 26 accept key 9 in commentary_keyPressed and show other softkeys.
      if (gameState == 22 || gameState == 26) {
         em_paintSoftkeys(131, 132);
      } else {
         em_paintSoftkeys(53, 139);
      }
   }
   
   public static void debrief_reset() {
      // Each arena holds 6 stages of 5 missions after 3 leading option bytes; arena 1, stage 2,
      // mission 3 reads index 3 + 30 + 10 + 3 = 46.
      debriefOldStar = debriefStar = p_options[3 + (currentArena * 6 * 5) + (currentStage * 5) + currentMission];
      // The score is taken before the bonuses below are added to camelVariables[10], so the
      // animated count in debrief_logic2 adds them back on screen one by one.
      debriefScore = camelVariables[10];
      debriefScoreAdd = 0;
      debriefHiScore = acr_hs_getScore(currentArena, currentStage, currentMission);
      debriefVisible = true;
      debriefEnd = false;
      debriefBlinkScore = false;
      debriefSomethingOpened = false;
      debriefNewHighScore = false;
      debriefSkipping = false;
      // Counts stars newly earned by this run, so acr_howManyStagesOpened can compare the star
      // total before and after it.
      int starOffer = 0;
      
      // first star for completing the mission
      if (debriefStar < 1) {
         starOffer = 1;
      }
      
      // all items collected
      if (mission_maxCollectibles == camelVariables[12]) {
         camelVariables[10] += 1000;
         if (debriefStar < 2) {
            starOffer += 1;
         }
         int currentStars = acr_getNumberOfStars();
         boolean somethingOpened = false;
         // Only checked when all items were collected, so a first star alone never sets
         // debriefSomethingOpened.
         if (acr_howManyStagesOpened(currentStars, currentStars + starOffer) != 0) {
            somethingOpened = true;
         }
         debriefSomethingOpened = somethingOpened;
      }
      
      // time bonus
      if (mission_timeLimit > 0) {
         // Integer division first: a limit of 4000 gives 100 * 10 = 1000 points, and anything
         // under 40 gives nothing.
         camelVariables[10] += mission_timeLimit / 40 * 10;
      }
      
      // speed bonus
      int bonus = 1000 * physics_rocketSpeed / 17000;
      bonus = (bonus < 0 ? 0 : bonus > 1000 ? 1000 : bonus);
      camelVariables[10] += bonus * 1000 / 1000;
      
      if (debriefStar == 0) {
         debriefStar = 1;
      }
      
      debriefWait = 1000;
      debriefState = 0;
      debriefScreen = 1;
      debriefTimer = gametime;
      debriefWaitScore = false;
      debriefScoreShow = 0;
      // The first star blinks only when the mission had no star saved before.
      debriefBlinkStar = (debriefOldStar == 0 ? true : false);
      lastBonusTime = 0;
   }
   
   public static void debrief_keyPressed(int key) {
      if (mrg_isKey(key, 196635)) {
         // The first press fast-forwards to the result screen; later presses show the unlock
         // screen once, then leave.
         if (debriefScreen < 7) {
            debrief_skip(7);
         } else if (debriefSomethingOpened) {
            debriefScreen = 9;
            debriefSomethingOpened = false;
         } else {
            acr_exitGame();
            canRequestIngameMenu = false;
            menuReturnToMissionSelection = true;
            debriefVisible = false;
         }
      } else if (mrg_isKey(key, 9)) {
         // Key 9 is ignored until the final score is shown.
         if (debriefScreen >= 7) {
            game_changeState(5);
            debriefVisible = false;
         }
      }
   }
   
   public static void debrief_skip(int screen) {
      debriefSkipping = true;
      if (debriefScreen < screen) {
         // Stops on debriefEnd because states past the high-score check never move debriefScreen,
         // which would loop forever.
         while (debriefScreen < screen && debriefEnd == false) {
            debrief_logic2();
         }
      }
      
      debriefSkipping = false;
   }
   
   public static void debrief_logic() {
      debriefScoreShow = debriefScore;
      if (debriefEnd) {
         return;
      }
      
      int t = gametime - debriefTimer;
      if (debriefWait > t) {
         return;
      }
      if (debriefWaitScore && debriefScoreShow != debriefScore) {
         return;
      }
      
      debriefTimer = gametime;
      debriefWait = 0;
      debrief_logic2();
   }
   
   public static void debrief_logic2() {
      int t;
      
      switch (debriefState) {
         // COLLECTIBLES
         case 0:
            debriefScreen = 2;
            debriefVar = 0;
            debriefItems = camelVariables[12];
            debriefItemsMax = mission_maxCollectibles;
            debriefWait = 500;
            debriefWaitScore = true;
            debriefBlinkStar = false;
            if (debriefStar < 1) {
               debriefStar = 1;
               debriefBlinkStar = true;
            }
            debriefState += 1;
            break;
            
         case 1:
            if (debriefVar < debriefItems) {
               debriefVar += 1;
               debriefWait = 100;
               debriefWaitScore = true;
            } else {
               debriefState += 1;
               debriefWait = 500;
               debriefWaitScore = true;
               if (debriefItems != debriefItemsMax) {
                  // Together with the += 1 above this jumps from 1 to 4, skipping the 1000 point
                  // screen when items are missing.
                  debriefState += 2;
               } else {
                  if (!debriefSkipping) {
                  }
               }
            }
            break;
         
         // 1000 POINTS
         case 2:
            debriefScreen = 3;
            debriefVar = 1000;
            debriefItemsMax = 1000;
            debriefItems = 1;
            debriefWait = 500;
            debriefWaitScore = true;
            debriefStar = 2;
            debriefState += 1;
            break;
            
         case 3:
            if (debriefVar > 0) {
               t = timedelta;
               // At least 15 points per step keeps the count moving on very short frames.
               if (t < 15) {
                  t = 15;
               }
               debriefVar -= t;
               debriefScore += t;
               if (debriefVar < 0) {
                  // Takes back the overshoot so exactly 1000 is added, e.g. 10 left with t = 15
                  // adds 15 - 5.
                  debriefScore += debriefVar;
                  debriefVar = 0;
               }
               debriefWait = t <= 15 ? 15 - t : 0;
               if (!debriefSkipping && smoothtime > lastBonusTime) {
                  lastBonusTime = smoothtime + 150;
               }
            } else {
               debriefState += 1;
               debriefWait = 1000;
               debriefWaitScore = true;
               sfx_stopAll();
            }
            break;
         
         // SPEED BONUS
         case 4:
            debriefScreen = 6;
            debriefVar = 1000 * physics_rocketSpeed / 17000;
            debriefVar = (debriefVar < 0 ? 0 : debriefVar > 1000 ? 1000 : debriefVar);
            debriefItemsMax = debriefVar;
            debriefWait = 500;
            debriefScoreAdd = debriefScore;
            debriefState += 1;
            break;
            
         case 5:
            if (debriefVar > 0) {
               t = timedelta;
               if (t < 15) {
                  t = 15;
               }
               
               debriefVar -= t;
               if (debriefVar < 0) {
                  debriefVar = 0;
               }
               // Recomputed from the base saved in case 4 instead of added to, so the total always
               // ends at base + bonus.
               debriefScore = debriefScoreAdd + ((debriefItemsMax - debriefVar) * 1000 / 1000);
               debriefWait = t <= 15 ? 15 - t : 0;
               if (!debriefSkipping && smoothtime > lastBonusTime) {
                  lastBonusTime = smoothtime + 150;
               }
            } else {
               debriefState += 1;
               debriefWait = 500;
               debriefScore = debriefScoreAdd + (debriefItemsMax * 1000 / 1000);
               debriefWaitScore = true;
               sfx_stopAll();
            }
            break;
         
         // TIME BONUS
         case 6:
            debriefScreen = 4;
            // Each unit is worth 10 points, matching mission_timeLimit / 40 * 10 in debrief_reset.
            debriefVar = mission_timeLimit / 40;
            debriefWait = 700;
            debriefState += 1;
            break;
            
         case 7:
            if (debriefVar > 0) {
               debriefVar -= 5;
               debriefScore += 50;
               if (debriefVar < 0) {
                  // Undoes the overshoot: 12 units count 50, 50, then 50 - 30, giving 120.
                  debriefScore += debriefVar * 10;
                  debriefVar = 0;
               }
               debriefWait = 100;
               if (!debriefSkipping && smoothtime > lastBonusTime) {
                  lastBonusTime = smoothtime + 150;
               }
            } else {
               debriefState += 1;
               debriefWait = 500;
               debriefWaitScore = true;
            }
            break;
         
         // CALCULATE HI-SCORE
         case 8:
            debriefScreen = 7;
            debriefVar = 0;
            debriefWait = 500;
            debriefState += 1;
            if (debriefScore > debriefHiScore) {
               debriefScoreScrollTimer = gametime + 10000;
               // A new high score runs straight into case 9 so the count-up starts with no pause.
               debrief_skip(8);
            } else {
               debriefWait = 1000;
               // Jumps to state 11, which has no case, and ends the debrief.
               debriefState += 2;
               debriefScoreScrollTimer = gametime + 100;
               debriefEnd = true;
            }
            break;
            
         // COUNT HISCORE
         case 9:
            debriefScreen = 8;
            debriefVar = debriefHiScore;
            debriefWait = 500;
            debriefState += 1;
            debriefNewHighScore = true;
            break;
            
         case 10:
            debriefBlinkScore = true;
            if (debriefVar < debriefScore) {
               t = timedelta;
               if (t < 15) {
                  t = 15;
               }
               
               debriefVar += t;
               if (debriefVar > debriefScore) {
                  debriefVar = debriefScore;
               }
               debriefWait = t <= 15 ? 15 - t : 0;
               if (!debriefSkipping && smoothtime > lastBonusTime) {
                  lastBonusTime = smoothtime + 150;
               }
            } else {
               debriefState += 1;
               debriefWait = 500;
               debriefWaitScore = true;
               debriefBlinkScore = false;
               sfx_stopAll();
               debriefScoreScrollTimer = gametime;
               debriefEnd = true;
            }
            break;
      }// switch
   }
   
   public static void debrief_paintBackBox(boolean displayMiddleRow) {
      int PrimaryColor = 0xfcebb9;
      int SecondaryColor = 0xe6bb5c;
      int x1 = 11;
      // 11 px margins on a 240 px screen: the box spans x 11 to 229, and lines stop at 228 to stay
      // inside it.
      int x2 = x1 + 240 - 22;
      // The 124 px box is centred vertically on the area above the font-height strip.
      acr_horizGradient(x1, ((298 - gfx_getFontHeight(0)) / 2) - 62, 218, 124, SecondaryColor, PrimaryColor, 12, 0);
      
      if (displayMiddleRow) {
         p_activeGraphics.setColor(PrimaryColor);
         p_activeGraphics.drawLine(x1, ((298 - gfx_getFontHeight(0)) / 2) - 28 - 3, x2 - 1, ((298 - gfx_getFontHeight(0)) / 2) - 28 - 3);
         p_activeGraphics.setColor(SecondaryColor);
         p_activeGraphics.drawLine(x1, ((298 - gfx_getFontHeight(0)) / 2) + 28 + 2, x2 - 1, ((298 - gfx_getFontHeight(0)) / 2) + 28 + 2);
      }
      
      p_activeGraphics.setColor(0x7d5e00);
      p_activeGraphics.drawRect(x1, ((298 - gfx_getFontHeight(0)) / 2) - 62, 218, 124);
   }
   
}
