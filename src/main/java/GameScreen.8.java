/*
 * Draws a text dialog panel with a talking portrait, runs the end-of-level results tally that
 * counts bonuses into a shown score, and keeps per-level best scores in a record named "tchs".
 * initTurn adds every bonus to playerState[10] at once and seeds the tally state. updateStep then
 * calls advanceTallyStep once each wait has passed, and advanceTallyStep moves tallyStep forward
 * and sets tallyPhase. drawScreen renders only from this shared static state, and handleResultsKey
 * can jump the tally ahead through runUntilPhase. Best scores sit in bestScores at index world *
 * 30 + stage * 5 + slot; they are loaded from the record or from levelData defaults and saved in
 * the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] crcTable;
	public static int pngPos;
	public static int pngSize;
	public static final byte[] idatChunkType = "IDAT".getBytes();
	public static boolean palettesLoaded = false;
	public static byte[] readBuffer = new byte[4096];
	public static int bufferLength;
	public static boolean[] soundGroupLoaded;
	public static int currentSound;
	public static PlayerListener playerListener = new PlayerListener() {
		public final void playerUpdate(Player player, String event, Object eventData) {
		}
	};
	public static Player musicPlayer;
	public static int shadowColor;
	public static int currentTime;
	public static int gameTime;
	public static int frameDelta;
	public static int lastToggleTime;
	public static int cursorX2;
	public static int currentScore;
	public static byte[] saveData;
	/**
	 * Indexed directly by the drawing code: world and stage titles from 33, results messages from
	 * 143 to 155.
	 */
	public static String[] labels = new String[272];
	public static Graphics graphics;
	public static ByteArrayOutputStream byteSink;
	public static DataOutputStream dataSink;
	public static ByteArrayInputStream byteSource;
	public static DataInputStream dataSource;
	public static int lastPageLine;
	public static int boxX;
	public static int boxY;
	public static int boxWidth;
	public static int boxHeight;
	public static int cursorX;
	public static int cursorY;
	public static int textFont;
	public static int cursorPos;
	public static short[] tileInfo;
	public static int[] valueTable;
	public static int[] playerState;
	public static int angularVelocity;
	public static int centerX;
	public static int centerY;
	public static int trailX;
	public static int trailY;
	public static int popupX;
	public static int popupY;
	public static int animLength;
	public static int cameraTargetX;
	public static int targetCount;
	public static int timeLimit;
	public static int energy;
	public static boolean softKeysEnabled;
	public static int dialogNextState;
	public static int dialogTextEnd;
	public static int talkFrameTime;
	public static int talkFrame;
	public static int dialogMinTime;
	public static boolean dialogLocked;
	public static boolean resultsVisible;
	public static int tallyStepTime;
	public static int tallyStep;
	public static int tallyScore;
	public static int tallyScoreBase;
	public static int tallyWait;
	public static int itemsCollected;
	public static int tallyTarget;
	public static int tallyValue;
	public static int medal;
	public static int oldMedal;
	public static boolean tallyDone;
	public static int bestScore;
	public static boolean blinkMedal;
	public static byte tallyPhase;
	public static boolean waitForScore;
	public static int lastTallyScore;
	public static boolean countingUp;
	public static boolean unlockPending;
	public static boolean newBestScore;
	public static boolean skipping;
	public static int scoreSwapTime;
	public static int nextTickTime;
	/**
	 * Holds 90 entries, 3 worlds of 30 slots, in the same layout as the medal bytes in saveData
	 * after its first two bytes.
	 */
	public static int[] bestScores;
	public static int gameState;
	/**
	 * Each world takes 108 ints and each stage 18 ints. Offset 1 of a stage is its slot count, and
	 * offset 3 + slot * 3 + 2 is that slot's default best score.
	 */
	public static int[] levelData;
	public static boolean returningFromLevel;
	public static int currentWorld;
	public static int stageIndex;
	public static int levelIndex;

	/**
	 * Returns before drawing anything while dialogLocked holds and gameTime is still below
	 * dialogMinTime. Once that time passes, the lock is cleared so later frames draw normally.
	 */
	private static void drawPanel() {
		if (dialogLocked && gameTime < dialogMinTime) {
			return;
		}

		dialogLocked = false;
		graphics.setColor(16777215);
		graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
		// Corner pieces come first, using frame 76 with a different anchor and transform for each
		// corner. The edge tiles are drawn after them.
		drawFrame(76, boxX, boxY + boxHeight, 24, 0);
		drawFrame(76, boxX, boxY, 40, 1);
		drawFrame(76, boxX + boxWidth, boxY, 36, 2);
		drawFrame(76, boxX + boxWidth, boxY + boxHeight, 20, 3);
		// Edge tiles step 4 pixels at a time, so the last one can pass the box end. The clip cuts
		// the top and bottom rows to the box width.
		setClipRect(boxX, 0, boxWidth, 116);

		int xx;
		for (xx = boxX; xx < boxX + boxWidth; xx += 4) {
			drawFrame(75, xx, boxY, 36, 2);
			drawFrame(75, xx, boxY + boxHeight, 20, 0);
		}

		setClipRect(0, boxY, 128, boxHeight);

		for (xx = boxY; xx < boxY + boxHeight; xx += 4) {
			drawFrame(75, boxX, xx, 24, 1);
			drawFrame(75, boxX + boxWidth, xx, 20, 3);
		}

		setClipRect(0, 0, 128, 116);
		graphics.setColor(11403264);
		// The portrait strip is one line of font 1024 tall, placed just above y = 116, with a
		// one-pixel top line drawn in a second colour.
		graphics.fillRect(0, 116 - getFontHeight(1024), 128, getFontHeight(1024));
		graphics.setColor(16711680);
		graphics.fillRect(0, 116 - getFontHeight(1024), 128, 1);
		graphics.setColor(0);
		shadowColor = 16777215;
		drawTextLines(textFont, cursorX, cursorY, cursorPos);
		// While the text is still running, the portrait frame changes at random times. The delay
		// is the product of two random values mod 15, plus 60 ms; for example, 3 and 4 give 60 +
		// 12 = 72 ms.
		if (gameTime < dialogTextEnd && currentTime > talkFrameTime) {
			talkFrameTime = currentTime + nextRandomPositive() % 15 * (nextRandomPositive() % 15) + 60;
			talkFrame = nextRandomPositive() % 4;
		} else if (gameTime >= dialogTextEnd) {
			// Once the text has ended, the portrait rests on frame 0, or on frame 3 in game states
			// 21 and 28.
			if (gameState != 21 && gameState != 28) {
				talkFrame = 0;
			} else {
				talkFrame = 3;
			}
		}

		drawFrame(70 + talkFrame, 0, 116 - getFontHeight(1024), 36, 0);
		if (gameState == 20 || currentWorld == 0 && gameState == 12 && dialogNextState != 22) {
			drawFrame(74, 31, 116 - getFontHeight(1024), 36, 0);
		}

		// The up arrow shows when the view is past the first line, and the down arrow shows until
		// cursorPos reaches lastPageLine.
		boolean canScrollUp = false;
		if (cursorPos > 0) {
			canScrollUp = true;
		}

		boolean canScrollDown = false;
		if (cursorPos < lastPageLine) {
			canScrollDown = true;
		}

		drawScrollArrows(canScrollUp, canScrollDown);
		if (gameState != 22 && gameState != 26) {
			drawTitles(51, 137);
		} else {
			drawTitles(129, 130);
		}

	}

	/**
	 * Sets up the end-of-round tally. Each bonus is added to playerState[10] here at once, while
	 * tallyScore keeps the old value and advanceTallyStep adds the same amounts step by step. Both must
	 * stay in step.
	 */
	private static void initTurn() {
		// Uses the same world * 30 + stage * 5 + level layout as bestScores, offset by 2 bytes.
		// oldMedal keeps the saved value so the blink can compare old and new.
		oldMedal = medal = saveData[2 + currentWorld * 6 * 5 + stageIndex * 5 + levelIndex];
		tallyScore = playerState[10];
		tallyScoreBase = 0;
		bestScore = getBest(currentWorld, stageIndex, levelIndex);
		resultsVisible = true;
		tallyDone = false;
		countingUp = false;
		unlockPending = false;
		newBestScore = false;
		skipping = false;
		// Counts the medals this finish newly earns: one when no medal was held, and one more for
		// all targets when under 2. countNewUnlocks gets this sum added to the star total.
		int bonusChance = 0;
		if (medal < 1) {
			bonusChance = 1;
		}

		// Only when this holds does advanceTallyStep run its fixed 1000 transfer (cases 2 and 3),
		// since itemsCollected and tallyTarget are loaded from these two values.
		if (targetCount == playerState[12]) {
			playerState[10] += 1000;
			if (medal < 2) {
				++bonusChance;
			}

			int total = countStars();
			unlockPending = countNewUnlocks(total, bonusChance + total) != 0;
		}

		if (timeLimit > 0) {
			// Must equal what advanceTallyStep case 7 adds. For example, timeLimit 1000 gives 1000
			// / 40 = 25, then 25 * 10 = 250.
			playerState[10] += timeLimit / 40 * 10;
		}

		// Scales energy to 0..1000 over 17000. For example, energy 8500 gives 500, and any energy
		// above 17000 is capped at 1000. Case 4 of advanceTallyStep repeats this scaling, so the
		// two must stay the same.
		int rate = 1000 * energy / 17000;
		int clampedRate = 0;
		if (rate >= 0) {
			clampedRate = rate > 1000 ? 1000 : rate;
		}

		playerState[10] += clampedRate * 1000 / 1000;
		// A finished level holds at least medal 1, even when none was saved.
		if (medal == 0) {
			medal = 1;
		}

		// The first step runs 1000 ms after the results appear. Phase 1 shows the level-complete
		// text until then.
		tallyWait = 1000;
		tallyStep = 0;
		tallyPhase = 1;
		tallyStepTime = gameTime;
		waitForScore = false;
		lastTallyScore = 0;
		boolean noStartLevel = false;
		if (oldMedal == 0) {
			noStartLevel = true;
		}

		// When the slot had no saved medal, the medal icon blinks between the old and new frame in
		// drawScreen.
		blinkMedal = noStartLevel;
		nextTickTime = 0;
	}

	private static void handleResultsKey(int key) {
		// Before phase 7, this key finishes the count at once. After that it first shows the
		// unlock screen, phase 9, if one is pending, and only then leaves to the menu.
		if (keyMatches(key, 196637)) {
			if (tallyPhase < 7) {
				runUntilPhase(7);
			} else if (unlockPending) {
				tallyPhase = 9;
				unlockPending = false;
			} else {
				returnToMenu();
				softKeysEnabled = false;
				returningFromLevel = true;
				resultsVisible = false;
			}
			return;
		}

		// Key 4 works only once the count has reached phase 7.
		if (keyMatches(key, 4) && tallyPhase >= 7) {
			changeGameState(5);
			resultsVisible = false;
		}
	}

	/**
	 * Also reached from advanceTallyStep case 8, so this method can run inside itself.
	 */
	private static void runUntilPhase(int phase) {
		// Keeps nextTickTime from being renewed while several steps run in a single call. The loop
		// also stops once the tally is finished.
		skipping = true;
		if (tallyPhase < phase) {
			while (tallyPhase < phase && !tallyDone) {
				advanceTallyStep();
			}
		}

		skipping = false;
	}

	private static void updateStep() {
		// lastTallyScore is the value drawScreen prints. It is copied here on each update, so the
		// score on screen changes once per update, not once per step.
		lastTallyScore = tallyScore;
		if (!tallyDone) {
			int elapsed = gameTime - tallyStepTime;
			// A step runs only once tallyWait ms have passed since the last step. tallyWait is
			// then set to 0, so the step just run decides the next wait.
			if (tallyWait > elapsed) {
				return;
			}

			if (waitForScore && lastTallyScore != tallyScore) {
				return;
			}

			tallyStepTime = gameTime;
			tallyWait = 0;
			advanceTallyStep();
		}
	}

	private static void advanceTallyStep() {
		// tallyStep is the tally step and tallyPhase is the phase that drawScreen
		// shows. tallyWait is the wait in ms before updateStep runs the next step.
		switch (tallyStep) {
			// Phase 2 counts the collected items from 0 up to playerState[12], showing them
			// against targetCount.
			case 0:
				tallyPhase = 2;
				tallyValue = 0;
				itemsCollected = playerState[12];
				tallyTarget = targetCount;
				tallyWait = 500;
				waitForScore = true;
				blinkMedal = false;
				if (medal < 1) {
					medal = 1;
					blinkMedal = true;
				}

				++tallyStep;
				break;
			case 1:
				if (tallyValue < itemsCollected) {
					++tallyValue;
					tallyWait = 100;
					waitForScore = true;
				} else {
					++tallyStep;
					tallyWait = 500;
					waitForScore = true;
					// If not every target was collected, tallyStep goes from 1 to 4. This skips
					// steps 2 and 3, the 1000 transfer, which initTurn added only in that same
					// case.
					if (itemsCollected != tallyTarget) {
						tallyStep += 2;
					}
				}
				break;
			case 2:
				tallyPhase = 3;
				tallyValue = 1000;
				tallyTarget = 1000;
				itemsCollected = 1;
				tallyWait = 500;
				waitForScore = true;
				medal = 2;
				++tallyStep;
				break;
			case 3:
				if (tallyValue > 0) {
					int step;
					// The amount moved is frameDelta, but never less than 15 per step. The count
					// therefore keeps a minimum speed even on fast frames.
					if ((step = frameDelta) < 15) {
						step = 15;
					}

					tallyValue -= step;
					tallyScore += step;
					if (tallyValue < 0) {
						// This takes back the overshoot, so tallyScore rises by exactly what was left.
						// For example, 10 left with a step of 15 gives +15 then -5.
						tallyScore += tallyValue;
						tallyValue = 0;
					}

					// step is never below 15, so this always gives 0, and the next step runs on
					// the next update.
					tallyWait = step <= 15 ? 15 - step : 0;
					// nextTickTime is renewed at most every 150 ms during a normal count, and left
					// alone while runUntilPhase is skipping.
					if (!skipping && currentTime > nextTickTime) {
						nextTickTime = currentTime + 150;
					}
				} else {
					++tallyStep;
					tallyWait = 1000;
					waitForScore = true;
					stopSound();
				}
				break;
			case 4:
				tallyPhase = 6;
				// Uses the same 0..1000 energy scaling as initTurn. tallyTarget keeps the full
				// amount for the score formula below.
				tallyValue = 1000 * energy / 17000;
				tallyValue = tallyValue >= 0 ? (tallyValue > 1000 ? 1000 : tallyValue) : 0;
				tallyTarget = tallyValue;
				tallyWait = 500;
				tallyScoreBase = tallyScore;
				++tallyStep;
				break;
			case 5:
				if (tallyValue > 0) {
					int step;
					if ((step = frameDelta) < 15) {
						step = 15;
					}

					tallyValue -= step;
					if (tallyValue < 0) {
						tallyValue = 0;
					}

					// Worked out again from tallyScoreBase each step, so the total always ends at
					// tallyScoreBase + tallyTarget, whatever the step sizes.
					tallyScore = tallyScoreBase + (tallyTarget - tallyValue) * 1000 / 1000;
					tallyWait = step <= 15 ? 15 - step : 0;
					if (!skipping && currentTime > nextTickTime) {
						nextTickTime = currentTime + 150;
					}
				} else {
					++tallyStep;
					tallyWait = 500;
					// Sets the exact end total in case the last partial step left any rounding.
					tallyScore = tallyScoreBase + tallyTarget * 1000 / 1000;
					waitForScore = true;
					stopSound();
				}
				break;
			case 6:
				tallyPhase = 4;
				// This count is in units of 10 points, the same as timeLimit / 40 * 10 in
				// initTurn.
				tallyValue = timeLimit / 40;
				tallyWait = 700;
				++tallyStep;
				break;
			case 7:
				if (tallyValue > 0) {
					// Takes 5 units and adds 50 points. On overshoot the extra is removed at 10
					// points a unit; for example, 3 left gives +50 then -20, a net +30.
					tallyValue -= 5;
					tallyScore += 50;
					if (tallyValue < 0) {
						tallyScore += tallyValue * 10;
						tallyValue = 0;
					}

					tallyWait = 100;
					if (!skipping && currentTime > nextTickTime) {
						nextTickTime = currentTime + 150;
					}
				} else {
					++tallyStep;
					tallyWait = 500;
					waitForScore = true;
				}
				break;
			case 8:
				tallyPhase = 7;
				tallyValue = 0;
				tallyWait = 500;
				++tallyStep;
				// If the score did not beat the best, tallyStep becomes 11 and the tally ends. The
				// shown score then starts alternating with the best after 100 ms.
				if (tallyScore <= bestScore) {
					tallyWait = 1000;
					tallyStep += 2;
					scoreSwapTime = gameTime + 100;
					tallyDone = true;
				} else {
					scoreSwapTime = gameTime + 10000;
					// A new best runs step 9 at once. Step 10 then counts up from the old best.
					runUntilPhase(8);
				}
				break;
			case 9:
				tallyPhase = 8;
				// The shown number starts at the old best and rises to tallyScore in step 10.
				tallyValue = bestScore;
				tallyWait = 500;
				++tallyStep;
				newBestScore = true;
				break;
			case 10:
				countingUp = true;
				// Counts the shown number up from the old best to the new tallyScore value.
				if (tallyValue < tallyScore) {
					int step;
					if ((step = frameDelta) < 15) {
						step = 15;
					}

					tallyValue += step;
					if (tallyValue > tallyScore) {
						tallyValue = tallyScore;
					}

					tallyWait = step <= 15 ? 15 - step : 0;
					if (!skipping && currentTime > nextTickTime) {
						nextTickTime = currentTime + 150;
					}
				} else {
					++tallyStep;
					tallyWait = 500;
					waitForScore = true;
					countingUp = false;
					stopSound();
					// Restarts the phase 7 timing in drawScreen from the moment the count-up ends.
					scoreSwapTime = gameTime;
					tallyDone = true;
				}
				break;
			default:
				break;
		}

	}

	private static void drawButtonFrame(boolean withLines) {
		// The panel is 68 pixels tall, centred on (115 - font height) / 2. The two optional lines
		// sit 17 pixels above and 16 below that centre.
		fillGradient(6, (115 - getFontHeight(0)) / 2 - 34, 117, 68, 15121244, 16575417, 12, 0);
		if (withLines) {
			graphics.setColor(16575417);
			graphics.drawLine(6, (115 - getFontHeight(0)) / 2 - 14 - 3, 122, (115 - getFontHeight(0)) / 2 - 14 - 3);
			graphics.setColor(15121244);
			graphics.drawLine(6, (115 - getFontHeight(0)) / 2 + 14 + 2, 122, (115 - getFontHeight(0)) / 2 + 14 + 2);
		}

		graphics.setColor(8216064);
		graphics.drawRect(6, (115 - getFontHeight(0)) / 2 - 34, 117, 68);
	}

	private static void drawScreen() {
		int elapsed;
		// Time since the last tally step, floored at 0.
		if ((elapsed = gameTime - tallyStepTime) < 0) {
			elapsed = 0;
		}

		int blinkOn = 0;
		// blinkOn is on for the first 200 ms of each 400 ms, then stays on once 1000 ms pass with
		// no new step. For example, elapsed 250 gives 250 / 200 = 1, which is odd, so it is off.
		if (elapsed > 1000 || (elapsed / 200 & 1) == 0) {
			blinkOn = 1;
		}

		int showScore = 0;
		// In phase 7 the new tallyScore shows for 1500 ms after scoreSwapTime, then it alternates with the
		// best score every 1000 ms.
		if (tallyPhase != 7 || gameTime - scoreSwapTime < 1500 || ((gameTime - scoreSwapTime - 1500) / 1000 & 1) == 0) {
			showScore = 1;
		}

		drawButtonFrame(true);
		shadowColor = 0;
		if (tallyPhase == 9) {
			drawShadowedText(0, labels[154], 64, (115 - getFontHeight(0)) / 2 - 15 + 7 + 2 - getFontHeight(0) / 2 - 2, 17);
			drawShadowedText(0, labels[155], 64, (115 - getFontHeight(0)) / 2 + 2 + 7 - 2 - getFontHeight(0) / 2 + 2, 17);
			if (currentWorld == 1) {
				short baseFrame = tileInfo[104];
				int frameX = 20;
				// Puts three pairs of frames at x 20, 31, 53, 64, 86 and 97. In world 1 each frame
				// switches every 500 ms, and the top and bottom rows are always out of step.
				for (int pair = 0; pair < 3; pair++) {
					int phase = elapsed / 500;
					drawFrame(baseFrame + (phase + pair & 1), frameX, (115 - getFontHeight(0)) / 2 - 32 + 7, 6, 0);
					drawFrame(baseFrame + (phase + pair + 1 & 1), frameX, (115 - getFontHeight(0)) / 2 + 18 + 7, 6, 0);
					frameX += 11;
					drawFrame(baseFrame + 4 + (phase + pair & 1), frameX, (115 - getFontHeight(0)) / 2 - 32 + 7, 6, 0);
					drawFrame(baseFrame + 4 + (phase + pair + 1 & 1), frameX, (115 - getFontHeight(0)) / 2 + 18 + 7, 6, 0);
					frameX += 22;
				}
			} else {
				short baseFrame = tileInfo[224];
				int frameX = 20;
				for (int pair = 0; pair < 3; pair++) {
					drawFrame(baseFrame, frameX, (115 - getFontHeight(0)) / 2 - 32 + 7, 6, 0);
					drawFrame(baseFrame, frameX, (115 - getFontHeight(0)) / 2 + 18 + 7, 6, 0);
					frameX += 11;
					drawFrame(baseFrame + 1, frameX, (115 - getFontHeight(0)) / 2 - 32 + 7, 6, 0);
					drawFrame(baseFrame + 1, frameX, (115 - getFontHeight(0)) / 2 + 18 + 7, 6, 0);
					frameX += 22;
				}
			}
		} else {
			int titleY = (115 - getFontHeight(0)) / 2 - 18 - 7;
			int titleIndent;
			if ((titleIndent = 7 - getFontHeight(1024) / 2) < 1) {
				titleIndent = 1;
			}

			// Once all items are counted while medal is still 1, the medal icon flashes between
			// frames 42 and 43 every 200 ms.
			if (tallyPhase == 2 && medal == 1 && tallyValue == tallyTarget) {
				if ((gameTime / 200 & 1) == 0) {
					drawFrame(43, 121, (115 - getFontHeight(0)) / 2 - 32, 24, 0);
				} else {
					drawFrame(42, 121, (115 - getFontHeight(0)) / 2 - 32, 24, 0);
				}
			} else if (blinkMedal && blinkOn == 0) {
				// While blinking, the previous medal's frame is shown in the off half.
				drawFrame(41 + medal - 1, 121, (115 - getFontHeight(0)) / 2 - 32, 24, 0);
			} else {
				drawFrame(41 + medal, 121, (115 - getFontHeight(0)) / 2 - 32, 24, 0);
			}

			graphics.setColor(16777215);
			// The title label is picked by world and stage, six labels per world, and followed by
			// the level number counted from 1.
			drawShadowedText(1024, new StringBuffer().append(labels[33 + currentWorld * 6 + stageIndex]).append(' ').append(levelIndex + 1).toString(), 8 + titleIndent, titleY - getFontHeight(1024) / 2, 20);
			graphics.setColor(6702131);
			if (tallyPhase == 1) {
				drawShadowedText(0, new StringBuffer().append(labels[146]).append(' ').append(levelIndex + 1).toString(), 64, (115 - getFontHeight(0)) / 2 - 15 + 7 + 2 - getFontHeight(0) / 2, 17);
				drawShadowedText(0, labels[147], 64, (115 - getFontHeight(0)) / 2 + 2 + 7 - 2 - getFontHeight(0) / 2, 17);
			} else {
				String message = null;
				switch (tallyPhase) {
					case 2:
						// Once the item count reaches its target, message 148 flashes every 200
						// ms. Before that the world's own label shows.
						if (tallyValue == tallyTarget) {
							if ((gameTime / 200 & 1) == 0) {
								message = labels[148];
								break;
							}

							message = null;
							break;
						}

						message = labels[151 + currentWorld];
						break;
					case 3:
						message = labels[148];
						break;
					case 4:
						message = labels[149];
						break;
					case 6:
						message = labels[150];
						break;
					case 7:
						if (showScore != 0) {
							message = labels[143];
							break;
						}

						message = labels[144];
						break;
					case 8:
						if (blinkOn != 0) {
							message = labels[145];
						}
						break;
					default:
						break;
				}

				if (message != null) {
					drawShadowedText(0, message, 64, (115 - getFontHeight(0)) / 2 - 15 + 7 + 2 - getFontHeight(0) / 2, 17);
				}

				switch (tallyPhase) {
					case 2: {
						String progressText = new StringBuffer().append(tallyValue).append('/').append(tallyTarget).toString();
						int iconFrame = 21 + currentWorld;
						// Centres the icon, a 2-pixel gap and the "value/target" text as a single
						// block around x = 64.
						int startX = 64 - (getFrameWidth(iconFrame) + 2 + measureText(progressText)) / 2;
						drawFrame(iconFrame, startX, (115 - getFontHeight(0)) / 2 + 2 + 7 - 2, 6, 0);
						drawText(progressText, startX + getFrameWidth(iconFrame) + 2, (115 - getFontHeight(0)) / 2 + 2 + 7 - 2, 6);
						break;
					}
					case 3:
						drawText(new StringBuffer().append(tallyValue).toString(), 64, (115 - getFontHeight(0)) / 2 + 2 + 7 - 2, 3);
						break;
					case 4: {
						String countText = new StringBuffer().append(tallyValue).toString();
						int startX = 64 - (11 + measureText(countText)) / 2;
						drawFrame(37, startX, (115 - getFontHeight(0)) / 2 + 2 + 7 - 2, 6, 0);
						drawText(countText, startX + 9 + 2, (115 - getFontHeight(0)) / 2 + 2 + 7 - 2, 6);
						break;
					}
					case 6: {
						// Progress bar of 15 segments, covered from the right by the remaining amount
						int barEnd = 12;

						for (int segment = 15; segment > 0; --segment) {
							drawFrame(78, barEnd, (115 - getFontHeight(0)) / 2 + 2 + 7 - 2, 6, 0);
							barEnd += 7;
						}

						drawFrame(79, 13, (115 - getFontHeight(0)) / 2 + 2 + 7 - 2, 10, 0);
						drawFrame(79, barEnd - 1, (115 - getFontHeight(0)) / 2 + 2 + 7 - 2, 6, 4);
						// The 15 segments of 7 pixels end at x = 117. For example, tallyValue 500
						// gives fillX = 12 + 500 * 105 / 1000 = 64, and black is drawn from there
						// to 117.
						int fillX = 12 + tallyValue * (barEnd - 12) / 1000;
						graphics.setColor(0);
						graphics.fillRect(fillX, (115 - getFontHeight(0)) / 2 + 2 + 7 - 2 - 4 + 3, barEnd - fillX, 4);
						break;
					}
					case 8:
						drawText(new StringBuffer().append(tallyValue).toString(), 64, (115 - getFontHeight(0)) / 2 + 2 + 7 - 2, 3);
						break;
					default:
						break;
				}

				// While step 10 counts up, the score text shows only in alternate 200 ms periods.
				if (!countingUp || (gameTime / 200 & 1) == 0) {
					String scoreText = showScore != 0 ? new StringBuffer().append(lastTallyScore).toString()
							: new StringBuffer().append(bestScore).toString();
					int rise = 0;
					if (tallyPhase == 7 || tallyPhase == 8) {
						// In phases 7 and 8 the score text slides up over 500 ms after
						// scoreSwapTime, by the gap between the two text rows. The value is
						// clamped to that gap and to 0 below.
						rise = ((115 - getFontHeight(0)) / 2 + 18 + 7 - ((115 - getFontHeight(0)) / 2 + 2 + 7 - 2)) * (gameTime - scoreSwapTime) / 500;
					}

					if (rise > (115 - getFontHeight(0)) / 2 + 18 + 7 - ((115 - getFontHeight(0)) / 2 + 2 + 7 - 2)) {
						rise = (115 - getFontHeight(0)) / 2 + 18 + 7 - ((115 - getFontHeight(0)) / 2 + 2 + 7 - 2);
					} else if (rise < 0) {
						rise = 0;
					}

					// Centres the text with 9 pixels shifted left, leaving room for the new-best
					// frame 44 before it.
					int scoreX = (128 - (measureText(scoreText) + 1)) / 2 - 9;
					if (newBestScore) {
						drawFrame(44, scoreX, (115 - getFontHeight(0)) / 2 + 18 + 7 - rise, 6, 0);
					}

					scoreX += 10;
					drawText(scoreText, scoreX, (115 - getFontHeight(0)) / 2 + 18 + 7 - rise, 6);
				}
			}
		}

		int leftTitle;
		int rightTitle;
		// Before phase 7 only label 138 shows, on the left.
		if (tallyPhase < 7) {
			leftTitle = 138;
			rightTitle = -1;
		} else if (tallyStep >= 7) {
			leftTitle = 51;
			rightTitle = 139;
		} else {
			leftTitle = 51;
			rightTitle = -1;
		}

		drawTitles(leftTitle, rightTitle);
	}

	// Best scores are kept per world, stage and slot: 6 stages of 5 slots in each world
	private static void loadBestScores() {
		// Created before the record is read. If readInt fails partway, the slots not yet read stay
		// 0, because the catch just returns.
		bestScores = new int[90];
		byte[] record;
		if ((record = readRecord("tchs")) != null) {
			try {
				byteSource = new ByteArrayInputStream(record);
				dataSource = new DataInputStream(byteSource);
				int world = 0;
				while (world < 3) {
					int stage = 0;
					while (true) {
						int extraStage = 0;
						// World 0 has 6 stages and the other worlds 5. Each stage's slot count
						// comes from levelData, so the record's length depends on that table.
						if (world == 0) {
							extraStage = 1;
						}

						if (stage >= extraStage + 5) {
							world++;
							break;
						}

						for (int slot = 0; slot < levelData[world * 108 + stage * 18 + 1]; slot++) {
							bestScores[world * 6 * 5 + stage * 5 + slot] = dataSource.readInt();
						}

						stage++;
					}
				}

				byteSource = null;
				dataSource = null;
				return;
			} catch (Exception e) {
			}

			return;
		}

		int world = 0;
		while (world < 3) {
			int stage = 0;
			while (true) {
				int extraStage = 0;
				if (world == 0) {
					extraStage = 1;
				}

				if (stage >= extraStage + 5) {
					world++;
					break;
				}

				// With no record, each slot starts from its default score in levelData.
				for (int slot = 0; slot < levelData[world * 108 + stage * 18 + 1]; slot++) {
					int defaultScore = levelData[world * 108 + stage * 18 + 3 + slot * 3 + 2];
					bestScores[world * 6 * 5 + stage * 5 + slot] = defaultScore;
				}

				stage++;
			}
		}
	}

	private static void updateBest(int world, int stage, int slot, int score) {
		// Keeps the higher score only, so an equal or lower score leaves the entry as it is.
		if (score > bestScores[world * 6 * 5 + stage * 5 + slot]) {
			bestScores[world * 6 * 5 + stage * 5 + slot] = score;
		}

	}

	private static int getBest(int world, int stage, int slot) {
		return bestScores[world * 6 * 5 + stage * 5 + slot];
	}

	private static void saveBestScores() {
		try {
			byteSink = new ByteArrayOutputStream();
			dataSink = new DataOutputStream(byteSink);
			int world = 0;
			while (world < 3) {
				int stage = 0;
				while (true) {
					int extraStage = 0;
					if (world == 0) {
						extraStage = 1;
					}

					if (stage >= extraStage + 5) {
						world++;
						break;
					}

					// Writes in the same world, stage and slot order that loadBestScores reads, so
					// any change to the loop must be made in both.
					for (int slot = 0; slot < levelData[world * 108 + stage * 18 + 1]; slot++) {
						dataSink.writeInt(bestScores[world * 6 * 5 + stage * 5 + slot]);
					}

					stage++;
				}
			}

			byte[] record = byteSink.toByteArray();
			byteSink = null;
			dataSink = null;
			writeRecord("tchs", record);
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void clearSaveData() {
		// Removes only the stored record. bestScores in memory keeps its values until
		// loadBestScores runs again.
		deleteRecord("tchs");
	}

}
