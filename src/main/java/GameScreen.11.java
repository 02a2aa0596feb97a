/*
 * Draws and drives the menu screens of a full-screen game canvas, with nearly all state kept in
 * static fields that the shown methods share. switchState picks the draw routines for the menu id
 * it is given, and handleKeyInput applies key masks to the same ids to move the selection, open
 * other menus or start a stage. Most screens first call drawBackground, which maps the menu on top
 * of menuStack to a background mode and eases curtain values over a 1000-unit fadeTimer before
 * drawing sky layers. Level progress is one byte per level in saveData, read at 2 + world*30 +
 * stage*5 + level.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] crcTable;
	public static int readPosition;
	public static int readLength;
	public static final byte[] idatChunkType = "IDAT".getBytes();
	public static byte[] readBuffer = new byte[4096];
	public static int fontLineHeight;
	public static boolean[] soundGroupLoaded;
	public static Player musicPlayer;
	public static Font titleFont = Font.getFont(64, 1, 16);
	public static int selectedIndex = -1;
	public static int currentTime;
	public static int lastFrameTime;
	public static int frameDelta;
	public static int frameCount;
	public static int cameraY;
	/**
	 * Marks per level start at index 2: 3 worlds of 6 stages of 5 levels; drawResultScreen counts
	 * 1 as silver and 2 as gold.
	 */
	public static byte[] saveData;
	public static String[] labels = new String[272];
	public static int[] keyBuffer = new int[20];
	public static int keyCount = 0;
	public static Graphics graphics;
	public static DataInputStream dataSource;
	public static boolean gameStarted;
	public static boolean gameDisplayed;
	public static AppMidlet midlet;
	public static Thread gameThread;
	public static GameScreen instance;
	public static int lastActionTime;
	public static boolean batterySaving;
	public static boolean redrawNeeded;
	public static boolean dialogOpen;
	/**
	 * Up to nine menu levels, indexed by menuSp.
	 */
	public static int menuStack[] = new int[9];
	public static int menuSp;
	public static int focusItem;
	public static int menuType;
	public static int headerIndex;
	public static int focusY;
	public static int pageCount;
	/**
	 * Read at indices taken modulo 360, so it needs at least 360 entries.
	 */
	public static int[] sinTable;
	public static short[] mapCells;
	public static int animFrame;
	public static int animLength;
	public static int gridCols;
	public static int cameraMaxX;
	public static int channelCount;
	public static int bonusBase;
	public static int bpm;
	public static int beatCount;
	public static int approxCount;
	public static int exactCount;
	public static short[] tileCells;
	public static int dialogIndex;
	public static int[] bestScores;
	public static int creditsStage;
	/**
	 * Each world spans 108 ints and each stage 18; a stage's level count sits at offset 1, and
	 * each level has three ints from offset 3.
	 */
	public static int[] levelData;
	public static int currentWorld;
	public static int stageIndex;
	public static int levelIndex;
	public static int blinkLevel;
	public static int blinkOffset;
	public static int blinkTimer;
	public static boolean extraGoalShown;
	public static boolean goalShown;
	public static boolean bonusShown;
	public static boolean rebuildingMenus;
	/**
	 * Counts matched keys of the secret sequence; it is set negative once the whole sequence is
	 * entered.
	 */
	public static int secretStep;
	public static boolean unlockAll;
	public static int goldCount;
	public static int silverCount;
	public static int statusTime;
	public static int lastCurtainX;
	public static int lastCurtainGap;
	public static int nextFadeMode;
	/**
	 * Counts down from 1000 to 0 by frameDelta while a background fade runs.
	 */
	public static int fadeTimer;
	public static int backgroundMode;
	
	/**
	 * Lays the stage's level frames out in a row centred on x 64, draws each unselected level's
	 * small mark under it and the selected level's larger mark beneath the row, then shows the
	 * best score for stages other than the first.
	 */
	private static void drawStageMenu() {
		int menuY = 4;
		
		menuY += 8;
		if (menuType == 1) {
			menuY += getFontHeight(0);
		} else {
			menuY += 30;
		}
		
		// Example: world 1, stage 2 gives 108 + 36 + 1 = 145, the stage's level count.
		int level = currentWorld * 108 + stageIndex * 18 + 1;
		int totalLevels = levelData[level];
		
		// get amount of space each level will occupy
		int usedSpace = 10;
		
		// add level frames size
		for (int i = 0; i < totalLevels; i++) {
			usedSpace += getFrameWidth(26 + i);
		}
		
		// Spare width is split by six whatever the count; three frames 20 wide give usedSpace 70,
		// gaps of 8 and totalPipeSize 8*4 + 70 = 102, so the row starts at 64 - 51 = 13.
		int distributedSpace = (120 - usedSpace) / 6;
		int totalPipeSize = distributedSpace * (totalLevels + 1) + usedSpace;
		
		// Toggles every 500 units of currentTime; the same test drives the blink of a changed
		// mark.
		boolean flashing = (currentTime / 500) % 2 == 0;
		
		int startX = 0;
		
		// Frame 48 marks both ends of the row, drawn only in the on half of the blink.
		if (flashing) {
			drawFrame(48, 64 - (totalPipeSize >> 1) + startX, menuY, 17, 4);
		}
		
		startX += 5 + distributedSpace;
		
		// draw the level frames and their marks, blinking the changed one
		int t = 0;
		
		// When blinkTimer runs out, blinkOffset is cleared so later blinks show the base frame.
		if (blinkTimer > 0) {
			blinkTimer -= frameDelta;
			if (blinkTimer <= 0) {
				blinkOffset = 0;
			}
		}
		
		for (int i = 0; i < totalLevels; i++) {
			
			if (i == levelIndex) {
				// cursor
				graphics.setColor(0xffffff);
				// The outline is one gap wide and starts half a gap left of the selected frame's
				// x.
				graphics.drawRect(64 - (totalPipeSize >> 1) + startX - (distributedSpace >> 1), menuY - 2, distributedSpace, 14);
			}
			drawFrame(26 + i, 64 - (totalPipeSize >> 1) + startX, menuY, 17, 0);
			if (i != levelIndex) {
				if (i == blinkLevel
						&& blinkTimer > 0 && (currentTime / 500) % 2 == 0) {
					drawFrame(38 + blinkOffset, 64 - (totalPipeSize >> 1) + startX, menuY + 10 + 5, 17, 0);
				} else {
					drawFrame(38 + saveData[2 + currentWorld * (6 * 5) + stageIndex * 5 + i], 64 - (totalPipeSize >> 1) + startX, menuY + 10 + 5, 17, 0);
				}
			} else {
				// The selected level's mark is not drawn in the row; its x is kept so the larger
				// mark (frames 41 up) goes below it.
				t = 64 - (totalPipeSize >> 1) + startX;
			}
			startX += getFrameWidth(26 + i) + distributedSpace;
		}
		
		if (flashing) {
			drawFrame(48, 64 - (totalPipeSize >> 1) + startX, menuY, 17, 0);
		}
		

		menuY += 15;
		if (levelIndex == blinkLevel
				&& blinkTimer > 0 && (currentTime / 500) % 2 == 0) {
			drawFrame(41 + blinkOffset, t, menuY, 17, 0);
		} else {
			drawFrame(41 + saveData[2 + currentWorld * (6 * 5) + stageIndex * 5 + levelIndex], t, menuY, 17, 0);
		}
		
		if (currentWorld != 0 || stageIndex != 0) {
			menuY += 29;
			String best = "" + getBest(currentWorld, stageIndex, levelIndex);

			usedSpace = 0;

			// keep the whole number string centered by adding icon size to string size
			usedSpace += measureText(best);
			// mark scores above the level's target value
			if (getBest(currentWorld, stageIndex, levelIndex) > levelData[currentWorld * 108 + stageIndex * 18 + 3 + levelIndex * 3 + 2]) {
				// Adding 10 widens the block so icon and right-aligned number stay centred
				// together on x 64.
				usedSpace += 10;
				drawFrame(44, 64 - (usedSpace >> 1), menuY, 20, 0);
			}
			
			drawText(best, 64 + (usedSpace >> 1), menuY, Graphics.RIGHT | Graphics.TOP);
		}

		drawTitles(4, 5);
	}
	
	/**
	 * Menu ids without a case draw nothing.
	 */
	private static void switchState(int state) {
		switch (state) {
		
		case 10:
			drawBackground();
			drawStageMenu();
			break;
		case 5:
			drawBackground();
			drawStatusPanel();
			drawTitles(51, 5);
			break;
			
		case 16:
			drawBackground();drawScrollBar();

			drawTitles(-1, 5);
			break;
		case 17:
			drawBackground();drawScrollBar();
			
			drawTitles(-1, 5);
			break;
		case 18:
			drawInfoScreen();
			break;
		default:
			return;
		}
		return;
	}
	
	/**
	 * Key masks go through keyMatches; several tests can hit the same key, and moveCursor runs
	 * last only for states that set handleDirection.
	 */
	private static void handleKeyInput(int keyPressed, int gameState) {
		int[] codes = {
				0x4b,
				0x4c,
				0x51,
				0x4d,
				0x4c,
				0x50
		};
		boolean handleDirection = false;
		
		switch (gameState) {
		case 5:
			if (keyMatches(keyPressed, 0x40004)) {
				activateItem(14, 1);
			} else if (keyMatches(keyPressed, 4)) {
				activateItem(10, 1);
			} else {
				// secret key sequence
				if (secretStep >= 0 && keyMatches(keyPressed, codes[secretStep])) {
					secretStep++;
					if (secretStep == codes.length) {
						// Negative once complete, so the next key in this state fails the secretStep
						// >= 0 test and resets it to 0.
						secretStep = -currentTime;
						
						unlockAll = true;
					}
				} else {
					secretStep = 0;
				}
			}
			handleDirection = true;
			break;
		case 10:
			if (keyMatches(keyPressed, 0x40004)) {
				activateItem(19, 1);
			} else if (keyMatches(keyPressed, 4)) {
				activateItem(10, 1);
			}
			
			if (keyMatches(keyPressed, 0x20013)) {
				levelIndex--;
				// Wraps to the last level; with three levels, moving left from 0 gives 2.
				if (levelIndex < 0) {
					levelIndex = levelData[currentWorld * 108 + stageIndex * (9 * 2) + 1/* level count */] - 1;
				}
			}

			if (keyMatches(keyPressed, 0x20015)) {
				levelIndex++;
				// Wraps past the last level back to 0.
				if (levelIndex > levelData[currentWorld * 108 + stageIndex * (9 * 2) + 1/* level count */] - 1) {
					levelIndex = 0;
				}
			}
			break;
		case 16:
		case 17:
			if (keyMatches(keyPressed, 4)) {
				activateItem(10, 1);
			}
			handleDirection = true;
			break;
		case 18:
			if (keyMatches(keyPressed, 0x4)) {
				stopSound();
				activateItem(10, 1);
			}
			// Once creditsStage is 99, cursor keys work and the confirm key is ignored; before
			// that, confirm stops the sound and calls startStage(99).
			if (creditsStage == 99) {
				handleDirection = true;
				break;
			}
			if (keyMatches(keyPressed, 0x40004)) {
				stopSound();
				startStage(99);
			}
			break;
		default:
			break;
		}
		
		// horizontal cursor movement
		if (handleDirection) {
			if (keyMatches(keyPressed, 0x20019)) {
				moveCursor(1);
			}
			if (keyMatches(keyPressed, 0x20017)) {
				moveCursor(3);
			}
		}
	}
	
	/**
	 * For state 5 it counts every level mark in saveData and shows label 68 + starStatus(gold*2 +
	 * silver); 4 gold and 3 silver pass 11.
	 */
	private static void drawResultScreen(int gameState) {
		switch (gameState) {
		case 5:
			
			int x, y;
			
			goldCount = 0;
			silverCount = 0;
			
			for (y = 0; y < 3; y++) {
				for (x = 0; x < 6; x++) {
					for (int z = 0; z < 5; z++) {
						byte b = saveData[2 + y * (6 * 5) + x * 5 + z];
						if (b == 1) {
							silverCount++;
						} else if (b == 2) {
							goldCount++;
						}
					}
				}
			}
			
			statusTime = 0;
			
			drawTextBox(1024, labels[68
					+ starStatus((goldCount * 2 + silverCount))
					], 4, 45, 120, 115 - getFontHeight(0) - 43 + 2, 0, 0, 8, true);
			
			// The sound is skipped while rebuildingMenus is set.
			if (!rebuildingMenus) {
				playSound(1, 1);
			}
			break;
		case 17:
			drawItemLabel(88);
			break;
		case 16:
			drawItemLabel(87);
			break;
		}
	}
	
	
	/**
	 * Blends a toward b by c out of d: c 0 gives a, c equal to d gives b; a 0, b 255, c 250, d
	 * 1000 gives 63, as integer division truncates.
	 */
	private static int interpolate(int a, int b, int c, int d) {
		return (((d - c) * a) + (c * b)) / d;
	}

	/**
	 * Scales a to a 15-bit fraction f between 0 and 32768 and returns m*f*f*(3 - 2f), a curve from
	 * 0 to m with flat ends; the midpoint gives m/2.
	 */
	private static int easeCurve(int minimum, int maximum, int a, int m) {
		final int x = 15;
		int i = ((a - minimum) << x) / (maximum - minimum);
		
		// clamp to minimum and maximum
		if (i < 0) {
			i = 0;
		}
		
		if (i > (1 << x)) {
			i = (1 << x);
		}
		
		return ((((49152 - i) * i >> 14) * i >> x) * m) >> x;
	}
	
	private static int easeInterpolate(int a, int b, int minimum, int maximum) {
		// The value in minimum is the progress over 0..maximum; a 0, b 100, minimum 500, maximum
		// 1000 gives eased weight 500 and result 50.
		return interpolate(a, b, easeCurve(0, maximum, minimum, maximum), maximum);
	}
	
	/**
	 * Draws one sky layer: colorIndex 0 fills a red gradient, 1 and 2 draw vertical strips in two
	 * alternating colors; worlds other than 0 to 2 leave both colors 0.
	 */
	private static void drawSkyGradient(int scale, int m0, int m1, int colorIndex, boolean drawLogo) {
		int[] sky_colors = new int[2];
		switch (colorIndex) {
		case 1:
			sky_colors[0] = 0xC00D0D;
			sky_colors[1] = 0xA48C8C;
			break;
		case 2:
			int world = 0;
			
			// Only with backgroundMode 2 do colors follow a world; menu 6 previews the focused item's
			// world.
			if (menuStack[menuSp] == 6 && backgroundMode == 2) {
				world = focusItem;
			} else if (backgroundMode == 2) {
				world = currentWorld;
			}
			
			switch (world) {
			case 0:
				sky_colors[0] = 0x1123B6;
				sky_colors[1] = 0x00119C;
				break;
			case 1:
				sky_colors[0] = 0x008DE0;
				sky_colors[1] = 0x0065b7;
				break;
			case 2:
				sky_colors[0] = 0x006A6b;
				sky_colors[1] = 0x00514E;
				break;
			}
			break;
		}
		
		// With scale 500 and m0, m1 both 0: hColor 113, hRandom 0, hStrip 15; colorIndex 2 then
		// cuts hColor to 28.
		int hColor = (255 - m1) * scale * 116 / 255 / 512;
		int hRandom = m0 * scale * 64 / 255 / 512;
		int hStrip = 16 * scale / 512;

		if (colorIndex == 0) {
			if (m1 != 255) {
				fillGradient(0, hColor - 58 - ((58 * scale) / 255), 128, 58 * scale / 255 + 58, 16, 0xFF0000, 12, 1);
			}
		} else {
			if (colorIndex == 2) {
				hColor = (hColor >> 3) + (hColor >> 3);
			} else {
				hColor = (hColor >> 2) + (hColor >> 5);
			}

			int hSection = hColor >> 1;

			int t;
			t = 0;
			// The loop value is the x coordinate: strips go out from x 64 in both directions, and
			// t starts at 0 on the left and 1 on the right so colors alternate across the centre.
			for (int y = 64 - hRandom; y > 0; y -= hStrip) {
				fillGradient(y - hStrip, hSection, hStrip, hColor - hSection, blendColor(sky_colors[t & 0x1], 0, 200),	sky_colors[t & 0x1], 3, 1);
				graphics.setColor(sky_colors[t & 0x1]);
				graphics.fillRect(y - hStrip, hColor, hStrip, 116 - hColor);
				t++;
			}

			t = 1;
			for (int y = 64 + hRandom; y < 128; y += hStrip) {
				fillGradient(y, hSection, hStrip, hColor - hSection, blendColor(sky_colors[t & 0x1], 0, 200), sky_colors[t & 0x1], 3, 1);
				graphics.setColor(sky_colors[t & 0x1]);
				graphics.fillRect(y, hColor, hStrip, 116 - hColor);
				t++;
			}
		}
		
		if (colorIndex == 0 && ((gameDisplayed || !gameStarted)) && !drawLogo) {
			// bandLength is 33*hColor/255, so the band frames spread wider as hColor grows.
			int bandLength = interpolate(0, 33, hColor, 0xff);
			for (int y = -bandLength + 33; y < 128 + bandLength - 33; y += 5) {
				drawFrame(67, y, hColor, 20, 0);
			}
			drawFrame(66, -bandLength, hColor, 20, 0);
			drawFrame(66, 128 + bandLength, hColor, 24, 4);
		}
	}
	
	private static void drawBackground() {
		// The info screen has no background until creditsStage reaches 99.
		if (menuStack[menuSp] == 18
				&& creditsStage != 99) {
			return;
		}
		
		int targetMode;
		switch (menuStack[menuSp]) {
		case 0:
			targetMode = 0;
			break;
		case 1:
		case 4:
		case 15:
			targetMode = 1;
			break;
		case 2:
			targetMode = 1;
			// Menu 2 sets nextFadeMode to 1 and fadeTimer to 0 on each call, so its background
			// never fades.
			nextFadeMode = 1;
			fadeTimer = 0;
			break;
		case 5:
			targetMode = 3;
			break;
		case 6:
			targetMode = 2;
			break;
		case 8:
		case 7:
		case 9:
			targetMode = 2;
			break;
		case 10:
			targetMode = 2;
			break;
		case 16:
		case 17:
		case 18:
			targetMode = 2;
			break;
		default:
			targetMode = 0;
			break;
		}
		
		// An open dialog forces mode 1 on every menu but 0.
		if (dialogOpen && menuStack[menuSp] != 0) {
			targetMode = 1;
		}
		
		int targetCurtainX = 0;
		int targetCurtainGap = 0;
		switch (nextFadeMode) {
		case 0:
			targetCurtainX = 0;
			targetCurtainGap = 0;
			break;
		case 1:
			targetCurtainX = 255;
			targetCurtainGap = 0;
			break;
		case 2:
		case 3:
		case 4:
			targetCurtainX = 255;
			targetCurtainGap = 155;
			break;
		}
		
		int curtainGap;
		if (!(targetMode == 2 || targetMode == 3 || targetMode == 4)) {
			// fadeTimer runs from 1000 down to 0; modes 2 to 4 first fade lastCurtainGap to 0, then
			// rise to the target in the second half.
			curtainGap = interpolate(lastCurtainGap, targetCurtainGap, 1000 - fadeTimer, 1000);
		} else if (fadeTimer > 500) {
			// With fadeTimer 750 the gap is halfway from lastCurtainGap to 0; at 500 it reaches 0.
			curtainGap = interpolate(lastCurtainGap, 0, 1000 - fadeTimer, 500);
		} else {
			curtainGap = interpolate(0, targetCurtainGap, 1000 - fadeTimer - 500, 500);
		}
		
		// From 0 toward 255 with fadeTimer 750, curtainX is interpolate(0, 255, 250, 1000) = 63.
		int curtainX = interpolate(lastCurtainX, targetCurtainX, 1000 - fadeTimer, 1000);
		
		// Values for this frame are computed before the timer steps, so the first frame of a fade
		// uses fadeTimer 1000.
		fadeTimer -= frameDelta;
		if (fadeTimer < 0) {
			fadeTimer = 0;
		}
		
		if (backgroundMode == 3) {
			drawScene();
		} else {
			if (menuStack[menuSp] == 16 || menuStack[menuSp] == 17
					|| menuStack[menuSp] == 18) {
				batterySaving = false;
				drawSkyGradient(500, 0, 0, 2, false);
				
				// Time is shifted by 3, 4 and 5 so each term cycles at its own speed.
				dialogIndex = (320 + (sinTable[(currentTime >> 3) % 360] >> 10) + (sinTable[(currentTime >> 4) % 360] >> 10));
				computeRayShape((0x70000000 + sinTable[(currentTime >> 5) % 360]) >> 8);

				drawRays(false);
			} else {
				drawSkyGradient(500, 0, 0, 2, false);
			}
		}
		
		// A new target restarts the fade: the mode fading in becomes the current one and its
		// curtain targets become the start values.
		if (targetMode != nextFadeMode) {
			fadeTimer = 1000;
			
			backgroundMode = nextFadeMode;
			nextFadeMode = targetMode;
			lastCurtainX = targetCurtainX;
			lastCurtainGap = targetCurtainGap;
		}

		// backgroundMode switches halfway through a fade, except toward mode 0.
		if (fadeTimer < 500 && (targetMode != 0)) {
			backgroundMode = targetMode;
		}
		
		// A gap of 255 skips the layer.
		if (curtainGap != 255) {
			drawSkyGradient(450 - curtainGap, curtainGap * 2, 0, 1, false);
		}
		
		drawSkyGradient(700 - curtainX, 0, curtainX, 0, false);
		
		if (menuStack[menuSp] == 0
				&& !dialogOpen) {
			drawFrame(20, 64, 4, 17, 0);
		} else if (headerIndex != -1 && !dialogOpen) {
			drawHeader();
		}
		
		// draw the scroll bar when necessary
		int headerY = 4 + (menuType == 1 ? 8 + getFontHeight(0) : 38);
		if (headerY < focusY + getFontHeight(1024)) {
			drawFrame(24, 4, focusY + (getFontHeight(1024) >> 1), 6, 0);
			drawFrame(24, 124, focusY + (getFontHeight(1024) >> 1), 10, 4);
		}
	}
	
	/**
	 * Reloads best scores, clears level marks 2 to 90 and the goal flags, selects the first level
	 * of the first stage and world, then opens menu 14.
	 */
	private static void resetGame() {
		clearSaveData();
		bestScores = null;
		loadBestScores();
		
		extraGoalShown = false;
		goalShown = false;
		bonusShown = false;
		
		for (int z = 2; z < 91; z++) {
			saveData[z] = 0;
		}
		
		levelIndex = 0;
		stageIndex = 0;
		currentWorld = 0;
		
		resetWorld();
		
		pushMenu(14);
		return;
	}

	public GameScreen() {
		super(false);
	}

	/**
	 * Stores the owner and this canvas in the static fields and builds the game thread with this
	 * canvas as its Runnable; the thread is not started here.
	 */
	public GameScreen(AppMidlet owner) {
		super(false);
		midlet = owner;
		instance = this;
		setFullScreenMode(true);
		gameThread = new Thread(this);
	}
}
