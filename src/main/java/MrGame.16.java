import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {

	public static int smoothtime;
	public static int timedelta;
	public static byte[] p_options;
	public static short[] p_indexTable2;
	public static String[] p_allTexts = new String[274];
	public static Graphics p_activeGraphics;
	public static boolean p_inGame = false;
	public static boolean p_gameDisplay = false;
	public static S p_start;
	public static Thread p_thread;
	public static MrGame p_mrgame;

	public static boolean p_em_confirming;
	public static int[] p_em_menuStack = new int[9];
	public static int p_em_stackPos;
	public static int p_em_currentMenuPointer;
	public static int p_em_currentMenuType;
	public static int p_em_currentMenuTopic;
	public static int p_em_cursorY;
	public static int[] highscores;
	public static int creditsState;
	public static int starsBeforeAttempt;
	public static int[] levelData;

	public static boolean menuReturnToMissionSelection;
	public static boolean increasedStarStatus;

	public static int currentArena;
	public static int currentStage;
	public static int currentMission;
	public static int blinkMission;
	public static int blinkMissionStarBefore;
	public static int blinkMissionStarTimer;

	public static boolean everyMissionCompleted;
	public static boolean everyMissionCompletedWithAGoldStar;
	public static boolean everyHiScore;
	public static boolean gotFirstPrizeAlready;
	public static boolean gotSecondPrizeAlready;
	public static boolean gotThirdPrizeAlready;

	public static boolean fastforwardingMenusSoDontPlaySound;

	public static int cheatKeyCounter;
	public static boolean cheat_allLevelsUnlocked;

	public static int starStatusGoldStars;
	public static int starStatusSilverStars;
	public static int starStatusTime;

	public static int acr_lastCurtain1;
	public static int acr_lastCurtain2;
	public static int acr_lastMenuDepth;
	public static int acr_curtainTime;
	public static int acr_bgMenuDepth;

	public static void emi_menuInitCallback(int menu) {
		mrg_resetKeys();
		if (menu == 0) {
			p_indexTable2[873] = 0;
		}
		if (menu == 2) {
			p_indexTable2[873] = 2;
		}
		if (menu == 0 && menuReturnToMissionSelection) {
			game_checkPrizes();
			int numstars = acr_getNumberOfStars();
			boolean foundNextMission = true;
			// Only when this attempt raised the star count and the mission has at least a silver
			// star (1 = silver, 2 = gold, as counted in emi_gameMenu_init).
			if (starsBeforeAttempt != numstars && p_options[3 + currentArena*30 + currentStage*5 + currentMission] > 0) {
				int maxMissionsPerStage = levelData[currentArena*108+currentStage*18+1];
				foundNextMission = false;
				// Star of blinkMission before the attempt, so the list can blink between old and
				// new star for 2000 ms.
				blinkMissionStarBefore = p_options[3 + currentArena*30 + currentStage*5 + blinkMission];
				blinkMissionStarBefore -= (numstars - starsBeforeAttempt);
				blinkMissionStarTimer = 2000;
				
				if (!foundNextMission) {
					// jump to NEXT mission we haven't completed yet
					for (int i = 0;i < maxMissionsPerStage; i++) {
						// i = 0 tests the current mission itself; with 5 missions and current 3
						// the order is 3, 4, 0, 1, 2.
						if (p_options[3 + currentArena*30 + currentStage*5 + ((currentMission + i) % maxMissionsPerStage)] == 0) {
							foundNextMission = true;
							currentMission = (currentMission + i) % maxMissionsPerStage;
							break;
						}
					}
				}
				// Falls back to the first silver mission; if all are gold, currentMission is kept
				// and foundNextMission stays false, which moves the pointer to the stage list
				// below.
				if (!foundNextMission) {
					// look for a mission we have completed, but not very well
					for (int i = 0;i < maxMissionsPerStage; i++) {
						if (p_options[3 + currentArena*30 + currentStage*5 + ((currentMission + i) % maxMissionsPerStage)] == 1) {
							currentMission = (currentMission + i) % maxMissionsPerStage;
							break;
						}
					}
				}
			}
			
			// Each pushed screen clears menuReturnToMissionSelection so the automatic menu rebuild
			// below is skipped. Several prizes can trigger in one pass; their actions then run in
			// the order first, second, third.
			if (increasedStarStatus) {
				em_pushMenu(5);
				increasedStarStatus = false;
				menuReturnToMissionSelection = false;
			}

			// Check if the player got a prize!
			if (!gotFirstPrizeAlready && everyMissionCompletedWithAGoldStar && everyHiScore) {
				p_indexTable2[881] = 0;
				em_doAction(34, 1);
				gotFirstPrizeAlready = true;
				menuReturnToMissionSelection = false;
			}
			if (!gotSecondPrizeAlready && everyMissionCompletedWithAGoldStar) {
				p_indexTable2[885] = 0;
				em_doAction(35, 1);
				gotSecondPrizeAlready = true;
				menuReturnToMissionSelection = false;
			}
			if (!gotThirdPrizeAlready && everyMissionCompleted) {
				p_indexTable2[889] = 0;
				em_doAction(36, 1);
				gotThirdPrizeAlready = true;
				menuReturnToMissionSelection = false;
			}
			
			// Rebuilds the stack main, star status, arena, stage list, mission list so the player
			// lands back in mission select. The flag mutes the sound in emi_gameMenu_init for menu
			// 5.
			if (menuReturnToMissionSelection) {
				fastforwardingMenusSoDontPlaySound = true;
				em_pushMenu(5);
				em_pushMenu(6);
				em_pushMenu(7 + currentArena);
				if (foundNextMission) {
					em_pushMenu(10);
				} else {
					int tempinnot = currentStage + 1;
					int maxstages = (currentArena == 0) ? 6 : 5;
					// Entry flags live at 743 + entry * 4 + 2, with stage entries from 24. Points
					// to the next stage only if it is open (flag 0) and not the last one.
					if (p_indexTable2[743 + (24 + tempinnot) * 4 + 2] == 0 && tempinnot < (maxstages - 1)) {
						p_em_currentMenuPointer = tempinnot;
					} else {
						p_em_currentMenuPointer = currentStage;
					}
				}
					
				fastforwardingMenusSoDontPlaySound = false;
				
			}
			menuReturnToMissionSelection = false;
		}

		// the arena menu in mission select; entry flag 0 = open, 1 = locked
		if (menu == 6) {
			p_em_currentMenuPointer = currentArena;

			for (int i = 0; i < 3; i++) {
				if (acr_isArenaOpen(i)) {
					// Arena entries are 21..23 in the same flag layout.
					p_indexTable2[743 + (21 + i) * 4 + 2] = 0;
				} else {
					p_indexTable2[743 + (21 + i) * 4 + 2] = 1;
				}
			}
		}
		// The stage menus in mission select
		if ((menu == 7) || (menu == 8) || (menu == 9)) {
			int numstars = acr_getNumberOfStars();
			for (int i = 0; i < ((currentArena == 0) ? 6 : 5); i++) {
				if (acr_isStageOpen(currentArena,i,numstars)) {
					p_indexTable2[743 + (24 + i) * 4 + 2] = 0;
				} else {
					p_indexTable2[743 + (24 + i) * 4 + 2] = 1;
				}
			}

			p_em_currentMenuPointer = currentStage;
		}
	}

	public static void drawMissionSelect() {
		// Same top offset as yhi in emi_paintBackground.
		int y = 4 + ((p_em_currentMenuType != 1) ? 72 : (8+gfx_getFontHeight(0)));
		int width = 226;

		int maxMissionsPerStage = levelData[currentArena*108+currentStage*18+1];

		int imagesWidth = 20;
		for (int i = 0; i < maxMissionsPerStage; i++) {
			imagesWidth += gfx_getImageWidth(32 + i);
		}

		// Leftover width split into 6 gaps, one more than the 5 missions a stage can hold.
		int space = (width - imagesWidth) / 6;

		int fullWidth = (space ) * (maxMissionsPerStage + 1) + imagesWidth;
		// On for 500 ms, off for 500 ms.
		boolean showArrows = ((smoothtime / 500) & 1)==0;
		int tempInt = 0;
		if (showArrows) {
			gfx_drawImage(54, 120 - (fullWidth >> 1) + tempInt, y, 17, 4);
		}
		tempInt += (10 + space);
		int centerX = 0;

		// The blink timer runs down only while this screen is painted; on expiry the old star is
		// cleared.
		if (blinkMissionStarTimer > 0) {
			blinkMissionStarTimer -= timedelta;
			if (blinkMissionStarTimer <= 0) {
				blinkMissionStarBefore = 0;
			}
		}

		// draw the missions; the selected one gets its star drawn further down
		for (int i = 0; i < maxMissionsPerStage; i++) {
			if (i == currentMission) {
				p_activeGraphics.setColor(0x00FFFFFF);
				p_activeGraphics.drawRect(120 - (fullWidth >> 1) + tempInt - (space >> 1), y - 2, space, 24);
			}
			gfx_drawImage(32 + i, 120 - (fullWidth >> 1) + tempInt, y, 17, 0);
			if (i != currentMission) {
				if (i == blinkMission && (blinkMissionStarTimer > 0)) {
					if (((smoothtime / 500) & 1)==0) {
						gfx_drawImage(44 + blinkMissionStarBefore, 120 - (fullWidth >> 1) + tempInt, y + 20 + 5, 17, 0);
					} else {
						gfx_drawImage(44 + p_options[3 + currentArena*30 + currentStage*5 + i], 120 - (fullWidth >> 1) + tempInt, y + 20 + 5, 17, 0);
					}
				} else {
					gfx_drawImage(44 + p_options[3 + currentArena*30 + currentStage*5 + i], 120 - (fullWidth >> 1) + tempInt, y + 20 + 5, 17, 0);
				}
			} else {
				// The selected mission's star is drawn after the loop, lower and with the 47-based
				// images.
				centerX = 120 - (fullWidth >> 1) + tempInt;
			}
			tempInt += gfx_getImageWidth(32 + i) + space;
		}

		if (showArrows) {
			gfx_drawImage(54, 120 - (fullWidth >> 1) + tempInt, y , 17, 0);
		}
		y += 25;
		// separate selected one from the crowd and lower it down
		if ((currentMission == blinkMission) && (blinkMissionStarTimer > 0)) {
			if (((smoothtime / 500) & 1)==0) {
				gfx_drawImage(47 + blinkMissionStarBefore, centerX, y, 17, 0);
			} else {
				gfx_drawImage(47 + p_options[3 + currentArena*30 + currentStage*5 + currentMission], centerX, y, 17, 0);
			}
		} else {
			gfx_drawImage(47 + p_options[3 + currentArena*30 + currentStage*5 + currentMission], centerX, y, 17, 0);
		}
	
		// Arena 0, stage 0 shows no record.
		if ((currentArena != 0) || (currentStage != 0)) {
			y += 57;
			
			String record = acr_hs_getScore(currentArena,currentStage,currentMission)+"";
			tempInt = 0;
			tempInt += gfx_getPFWidth(record);
			// Each mission has 3 ints from offset 3 of its stage block. Beating the third adds an
			// 18 px icon, and the width grows so icon plus score stay centered on x = 120.
			if (acr_hs_getScore(currentArena,currentStage,currentMission) > levelData[(currentArena*108+currentStage*18+3+currentMission*3)+2]) {
				tempInt += 18;
				gfx_drawImage(50, 120 - (tempInt >> 1), y,20,0);
			}
			gfx_drawPFString(record, 120 + (tempInt >> 1), y, 24);
		}

		em_paintSoftkeys(5, 6);
	}

	public static void emi_gameMenu_paint(int menu) {
		switch (menu) {
			case 5:
				emi_paintBackground();
				drawStarStatus();
				em_paintSoftkeys(53, 6);
				break;
			case 10:
				emi_paintBackground();
				drawMissionSelect();
				break;
			case 16:
			case 17:
				emi_paintBackground();
				drawPrizeScreen();
				em_paintSoftkeys(-1, 6);
				break;
			case 18:
				credits_paint();
				break;

		// end of: switch (menu)
		}
	}

	public static void emi_gameMenu_keyPressed(int keys, int menu) {
		final int cheatarray[] = {80, 81, 86, 82, 81, 85};
		boolean allowBackMovement = false;
		switch (menu) {
			case 5:
				if (mrg_isKey(keys, 196612)) {
					em_doAction(15, 1);
				} else if (mrg_isKey(keys, 9)) {
					em_doAction(11, 1);
				} else if (cheatKeyCounter >= 0
					&& mrg_isKey(keys, cheatarray[cheatKeyCounter])) {
					cheatKeyCounter++;
					if (cheatKeyCounter == 6) {
						// a negative counter stops further cheat input
						cheatKeyCounter = -smoothtime;
						cheat_allLevelsUnlocked = true;
					}
				} else {
					cheatKeyCounter = 0;
				}
				allowBackMovement = true;
				break;
			case 10:
				if (mrg_isKey(keys, 196612)) {
					em_doAction(20, 1);
				} else if (mrg_isKey(keys, 9)) {
					em_doAction(11, 1);
				}
				// Left and right wrap around the stage's mission count.
				if (mrg_isKey(keys, 131089)) {
					currentMission--;
					if (currentMission < 0) {
						currentMission = levelData[currentArena*108+currentStage*18+1] - 1;
					}
				}
				if (mrg_isKey(keys, 131091)) {
					currentMission++;
					if (currentMission > levelData[currentArena*108+currentStage*18+1] - 1) {
						currentMission = 0;
					}
				}
				break;
			case 16:
			case 17:
				if (mrg_isKey(keys, 9))
					em_doAction(11, 1);
				allowBackMovement = true;
				break;
			case 18:
				if (mrg_isKey(keys, 9)) {
					sfx_stopAll();
					em_doAction(11, 1);
				}
				// While the credits run, the confirm key jumps to their end state 99; page keys
				// work only after that.
				if (creditsState == 99) {
					allowBackMovement = true;
					break;
				}
				if (mrg_isKey(keys, 196612)) {
					sfx_stopAll();
					credits_setState(99);
				}
				break;
		
		// end of: switch (menu)
		}
		if (allowBackMovement) {
			if (mrg_isKey(keys, 131095)) {
				p_tb_changePage(1);
			}
			if (mrg_isKey(keys, 131093)) {
				p_tb_changePage(3);
			}
		}
	}

	public static void emi_gameMenu_keyReleased(int keys, int menu) {
	}

	public static void emi_gameMenu_init(int menu) {
		if (menu == 5) {
			starStatusGoldStars = 0;
			starStatusSilverStars = 0;
			// Walks the full 3 arenas x 6 stages x 5 missions star grid.
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 6; j++) {
					for (int k = 0; k < 5; k++) {
						int optioni = p_options[3 + i * 30 + j * 5 + k];
						if (optioni == 1) {
							starStatusSilverStars++;
						} else if (optioni == 2) {
							starStatusGoldStars++;
						}
					}
				}
			}
			starStatusTime = 0;
			// Gold counts double, e.g. 4 silver and 3 gold give 10.
			int starStatusOrder = getStarStatus(starStatusSilverStars + starStatusGoldStars * 2);
			p_tb_makeBordered(1024, p_allTexts[70 + starStatusOrder],
					7, 113, 226, 298 - gfx_getFontHeight(0) - 111 + 2, 0, 0, 8, true);
			if (!fastforwardingMenusSoDontPlaySound) {
				p_playSound(1, 128, 1);
			}
		}
		if (menu == 17)
			initPrizeScreen(90);
		else if (menu == 16)
			initPrizeScreen(89);
	}


	/**
	 * Linear blend from x (now = 0) to y (now = max), e.g. interpolate(0, 255, 500, 1000) = 127.
	 * max must not be 0.
	 */
	public static int interpolate(int x, int y, int now, int max) {
		return ((max - now) * x + now * y) / max;
	}
	/**
	 * Eases val between x0 and x1 and scales it to 0..max. x1 must differ from x0, and max must
	 * stay below 65536 or result * max overflows int.
	 */
	public static int smoothstep(int x0, int x1, int val, int max) {
		val = (((val - x0) << 15) / (x1 - x0));
		if (val < 0) val = 0;
		if (val > (1 << 15)) val = (1 << 15);
		// 3t^2 - 2t^3 in 15 bit fixed point
		int fraction = ((((3 << 14) - val) * val) >> 14);
		int result = ((fraction * val) >> 15);
		return (result * max) >> 15;
	}
	/**
	 * Runs now through smoothstep first, so the linear blend starts and ends slowly.
	 */
	public static int interpolate_smooth(int x, int y, int now, int max) {
		return interpolate(x,y,smoothstep(0, max, now, max),max);
	}

	public static void drawCurtain(int curtainX, int curtainSpace,
						int curtainY, int curtainType, boolean jokermode) {

		int[] curtainColors = new int[2];
		switch (curtainType) {
			case 1:
				curtainColors[0] = 0xc00d0d;
				curtainColors[1] = 0xa48c8c;
				break;
			case 2:
				int tempMenuID = 0;
				if ((p_em_menuStack[p_em_stackPos] == 6) && (acr_bgMenuDepth == 2)) {
					tempMenuID = p_em_currentMenuPointer;
				} else if (acr_bgMenuDepth == 2) {
					tempMenuID = currentArena;
				}
				switch (tempMenuID) {
					case 0:
						curtainColors[0] = 0x1123b6;
						curtainColors[1] = 0x119c;
						break;
					case 1:
						curtainColors[0] = 0x008de0;
						curtainColors[1] = 0x0065b7;
						break;
					case 2:
						curtainColors[0] = 0x006a6b;
						curtainColors[1] = 0x00514e;
						break;
					// end of: switch (tempMenuID)
				}
				break;
			// end of: switch (curtainType)
		}

		// height of the curtain
		int xcyg = (255 - curtainY) * curtainX * 299 / 255 / 512;
		// gap in the middle of the curtain
		int space = curtainSpace * curtainX * 120 / 255 / 512;
		// width of one stripe
		int widi = (30 * curtainX) / 512;

		int colorType = 0;

		if (1 == 0) {
			for (int xg = 120 - space; xg > 0; xg -= widi) {
				p_activeGraphics.setColor(curtainColors[colorType & 1]);
				p_activeGraphics.fillRect(xg - widi, 0, widi, xcyg);
				colorType++;
			}
			colorType = 1;
			for (int xg = 120 + space; xg < 240; xg += widi) {
				p_activeGraphics.setColor(curtainColors[colorType & 1]);
				p_activeGraphics.fillRect(xg, 0, widi, xcyg);
				colorType++;
			}
		} else {
			int stripes = 3;
			if (stripes < 1) {
				stripes = 1;
			}
			if (curtainType != 0) {
				int gradientEnd;
				if (curtainType == 2) {
					gradientEnd = (xcyg >> 3) + (xcyg >> 3);
				} else {
					gradientEnd = (xcyg >> 2) + (xcyg >> 5);
				}
				int gradientStart = gradientEnd >> 1;
				for (int xg = 120 - space; xg > 0; xg -= widi) {
					acr_horizGradient(xg - widi, gradientStart, widi, gradientEnd - gradientStart,
							gfx_blendColor(curtainColors[colorType & 1], 0, 200), curtainColors[colorType & 1], stripes, 1);
					p_activeGraphics.setColor(curtainColors[colorType & 1]);
					p_activeGraphics.fillRect(xg - widi, gradientEnd, widi, 299 - gradientEnd);
					colorType++;
				}
				colorType = 1;
				for (int xg = 120 + space; xg < 240; xg += widi) {
					acr_horizGradient(xg, gradientStart, widi, gradientEnd - gradientStart,
							gfx_blendColor(curtainColors[colorType & 1], 0, 200), curtainColors[colorType & 1], stripes, 1);
					p_activeGraphics.setColor(curtainColors[colorType & 1]);
					p_activeGraphics.fillRect(xg, gradientEnd, widi, 299 - gradientEnd);
					colorType++;
				}
			} else if (curtainY != 255) {
				acr_horizGradient(0, xcyg - 149 - 149 * curtainX / 255, 240, 149 * curtainX / 255 + 149, 16, 0xff0000, 12, 1);
			}
		}
		if ((curtainType == 0) && ((p_gameDisplay) || (MrGame.p_inGame == false)) && (jokermode == false)) {
			int alphaa = 66;
			// Fringe width grows with curtain height, up to 66 px at xcyg 255.
			int neke = interpolate(0, alphaa, xcyg, 255);
			for (int x = -neke + alphaa; x < 240 + neke - alphaa; x += 3) {
				gfx_drawImage(73, x, xcyg, 20, 0);
			}
			gfx_drawImage(72, -neke, xcyg, 20, 0);
			gfx_drawImage(72, 240 + neke, xcyg, 24, 4);
		}
	}

	public static void emi_paintBackground() {
		// Running credits paint their own background.
		if (p_em_menuStack[p_em_stackPos] == 18 && creditsState != 99) return;

		// find the background depth for the current menu
		int acr_bgMenu;
		switch (p_em_menuStack[p_em_stackPos]) {
			case 0:
				acr_bgMenu = 0;
				break;
			case 1:
			case 4:
			case 15:
				acr_bgMenu = 1;
				break;
			case 2:
				acr_bgMenu = 1;
				acr_lastMenuDepth = 1;
				acr_curtainTime = 0;
				break;
			case 5:
				acr_bgMenu = 3;
				break;
			case 6:
				acr_bgMenu = 2;
				break;
			case 7:
			case 8:
			case 9:
				acr_bgMenu = 2;
				break;
			case 10:
				acr_bgMenu = 2;
				break;
			case 16:
			case 17:
			case 18:
				acr_bgMenu = 2;
				break;
			default:
				acr_bgMenu = 0;
				break;
			// end of: switch (p_em_menuStack[p_em_stackPos])
		}
		// Confirm dialogs use depth 1 except over the main menu.
		if (p_em_confirming && p_em_menuStack[p_em_stackPos] != 0) {
			acr_bgMenu = 1;
		}

		// target curtain values of the depth the curtain is moving to
		int targetCurtainX = 0;
		int targetCurtainSpace = 0;
		switch (acr_lastMenuDepth) {
			case 0:
				targetCurtainX = 0;
				targetCurtainSpace = 0;
				break;
			case 1:
				targetCurtainX = 255;
				targetCurtainSpace = 0;
				break;
			case 2:
			case 3:
			case 4:
				targetCurtainX = 255;
				targetCurtainSpace = 155;
				break;
		}

		// Interpolate curtainX and curtainSpace from old values to
		// the current desired ones according to the remaining time
		int curtainSpace;
		// Depths 2 to 4 close the gap during the first 500 ms and reopen it during the last 500
		// ms. At curtainTime 750 the gap is halfway closed.
		if ((acr_bgMenu != 2) && (acr_bgMenu != 3) && (acr_bgMenu != 4)) {
			curtainSpace = interpolate(acr_lastCurtain2, targetCurtainSpace, 1000 - acr_curtainTime, 1000);
		} else if (acr_curtainTime > 500) {
			curtainSpace = interpolate(acr_lastCurtain2, 0, 1000 - acr_curtainTime, 500);
		} else {
			// now here is 500 - acr_curtainTime, so 0..500.
			curtainSpace = interpolate(0, targetCurtainSpace, 1000 - acr_curtainTime - 500, 500);
		}
		int curtainX = interpolate(acr_lastCurtain1, targetCurtainX, 1000 - acr_curtainTime, 1000);

		// decrease the curtain time by the time that has passed
		// since the last run of this function
		acr_curtainTime -= timedelta;
		if (acr_curtainTime < 0) {
			acr_curtainTime = 0;
		}

		if (acr_bgMenuDepth == 3) {
			drawStarStatusBackground();
		} else {
			drawCurtain(500, 0, 0, 2, false);
		}

		// set the values for acr_bgMenu* to make them for use in next calls of this func
		if (acr_bgMenu != acr_lastMenuDepth) {
			acr_bgMenuDepth=acr_lastMenuDepth;
			acr_curtainTime = 1000;
			acr_lastCurtain1 = targetCurtainX;
			acr_lastCurtain2 = targetCurtainSpace;
			acr_lastMenuDepth = acr_bgMenu;
		}
		// Switches the drawn background at the halfway point, when the gap is closed.
		if (acr_curtainTime < 500 && acr_bgMenu!=0) {
			acr_bgMenuDepth=acr_bgMenu;
		}

		if (curtainSpace != 255) {
			drawCurtain(450 - curtainSpace, curtainSpace * 2, 0, 1, false);
		}
		drawCurtain(700 - curtainX, 0, curtainX, 0, false);
		if ((p_em_menuStack[p_em_stackPos] == 0) && !p_em_confirming) {
			gfx_drawImage(26, 120, 4, 17, 0);
			
		} else if ((p_em_currentMenuTopic != -1) && !p_em_confirming) {
			em_drawTopic();
		}

		int yhi = 4 + ((p_em_currentMenuType != 1) ? 72 : (8+gfx_getFontHeight(0)));
		// Cursor arrows only when the cursor lies below the header.
		if (yhi < (p_em_cursorY+gfx_getFontHeight(1024))) {
			gfx_drawImage(30,7,p_em_cursorY+(gfx_getFontHeight(1024)>>1), 6,0);
			gfx_drawImage(30,233,p_em_cursorY+(gfx_getFontHeight(1024)>>1), 10,4);
		}
	}

	public static void acr_resetRecordStore() {
		// The store is reset before the cached highscores are dropped and reloaded.
		acr_hs_reset();
		
		highscores = null;
		
		acr_hs_init();
		
		// Prize flags are cleared before game_checkPrizes so the prizes can be earned again.
		gotFirstPrizeAlready = gotSecondPrizeAlready = gotThirdPrizeAlready = false;
		for (int i = 3; i < 92; i++) {
			p_options[i] = 0;
		}
		
		currentMission = currentStage = currentArena = 0;
		game_checkPrizes();
		em_pushMenu(14);
	}

	public MrGame () {
		super(false);
	}

	/**
	 * The thread is created here but not started.
	 */
	public MrGame (S j2mestart) {
		super(false);
		p_start = j2mestart;
		p_mrgame = this;
		
		setFullScreenMode(true);

		p_thread = new Thread (this);
	}

}
