/*
 * Runs the end-of-level results tally and the ending sequence, keeps a best-score table per level,
 * and loads the game's start-up data, all through static fields shared by every method.
 * updateBonusPhase moves the tally forward one step per call, keyed on levelBonusWave, and writes
 * resultStep, battleRound, levelBonusTime, skillValue and battleTime; paintHud reads those fields
 * to draw the results panel. The ending starts in startEndingSequence, which picks stage 0 through
 * startStage; after that, each paintEnding call first advances time in updateEndingStage and then
 * draws. initGame loads levelData before calling loadScoreTable, because the score code takes each
 * column's level count from levelData; saveScoreTable writes the scores back in that same order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so the tally, ending and score methods work on one shared set of state,
 * not on per-instance copies.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    public static short[][] palettes;
    public static int[] crc32Table;
    public static int status;
    public static int subStatus;
    public static boolean hasAlphaChunk;
    /**
     * The ASCII bytes of the PNG chunk type tags that mark an image data chunk and the image end.
     */
    public static final byte[] chunkTypeIEND = "IEND".getBytes();
    public static final byte[] chunkTypeIDAT = "IDAT".getBytes();
    public static byte[] chunkData = new byte[4096];
    public static byte[] imageBuffer = new byte[7596];
    public static int cursorPos;
    public static int textOutlineColor;
    public static int selectedId = -1;
    public static Graphics currentGraphics = null;
    public static int frameCount;
    public static int clockTime;
    public static int playTime;
    public static int frameDelta;
    public static int scrollY;
    public static int viewWidth;
    public static int[] frameTimes = new int[4];
    public static int loadingDots;
    public static String[] texts = new String[275];
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOutput;
    public static DataOutputStream dataOutput;
    public static ByteArrayInputStream byteInput;
    public static DataInputStream dataInput;
    public static boolean needsRepaint;
    public static boolean inputPending;
    public static int menuIndex;
    public static int menuCount;
    public static int listTop;
    public static int listSize;
    public static int pageIndex;
    public static int lineCount;
    public static String[] messages = new String[150];
    public static int windowWidth;
    public static int textBoxX;
    public static int textBoxY;
    public static int textMaxWidth;
    public static int textFont;
    public static int scrollOffset;
    public static int cursorX;
    public static int cursorY;
    public static int cursorFrame;
    public static short[] tileAttributes;
    public static int cachedIndex;
    public static int animFrame;
    public static int cachedSet;
    public static int[] playerState;
    public static int randomPhase;
    public static int pathX;
    public static int pathY;
    public static int pathStep;
    public static int pathLength;
    public static int pathSpeed;
    public static int pathTimer;
    public static int pathDirection;
    public static int pathTarget;
    public static int pathState;
    public static boolean levelComplete;
    public static int cameraX;
    public static int cameraY;
    public static int scrollPosition;
    public static int activeTrack;
    public static int itemTotal;
    public static int timeLeft;
    public static int scrollLimit;
    public static int scrollSpeed;
    public static int energy;
    public static boolean eventActive;
    public static boolean hintShown;
    public static boolean helpShown;
    public static boolean introShown;
    public static int phaseStartTime;
    public static int levelBonusWave;
    public static int skillValue;
    public static int tallyBaseScore;
    public static int timerValue;
    public static int tallyTarget;
    public static int levelBonusTime;
    /**
     * The number shown by the current tally step; updateBonusPhase counts it up or down towards
     * its target.
     */
    public static int battleRound;
    public static int playerValue;
    public static boolean battleOver;
    public static int totalScore;
    public static boolean levelScreenPlayed;
    /**
     * Picks the panel that paintHud draws: updateBonusPhase sets 2, 3, 6, 4, 7 and 8 in turn, and
     * paintHud also draws a case for 1 and 9.
     */
    public static byte resultStep;
    public static boolean scoreCounting;
    public static int shownScore;
    public static boolean showEffect;
    public static boolean showBorder;
    public static boolean tickMuted;
    public static int battleTime;
    /**
     * The clockTime after which the tally steps may rearm it again, so it moves forward at most
     * once every 150 clock units.
     */
    public static int bonusState;
    /**
     * Flat table of 3 worlds x 6 columns x 5 levels, indexed as world*30 + column*5 + level; for
     * example world 1, column 2, level 3 is 30+10+3 = 43.
     */
    public static int[] levelScores;
    public static int currentStage;
    public static int stageTime;
    public static boolean playerActive;
    public static int[] stageTextIds;
    public static int gameTime;
    public static int deltaTime;
    public static int accumulatedTime;
    public static int menuScroll;
    public static int menuCursor;
    public static boolean extraEnabled;
    public static short allowedDirections;
    /**
     * Each world takes 108 ints, which is 6 columns of 18. A column's entry 1 holds its level
     * count, and each level owns 3 ints from entry 3 on, the third being its default score.
     */
    public static int[] levelData;
    public static int world;
    public static int stage;
    public static int level;
    public static int introStep;
    public static boolean stageLoaded;
    public static boolean initialized;

    /**
     * One call does one step of the results tally. levelBonusWave is the step index, and each case
     * either sets a counter up or moves it and then advances the index; indexes from 11 on do
     * nothing. Each step writes timerValue, and how long the caller waits before the next call is
     * decided outside this method.
     */
    private static void updateBonusPhase()
    {
        switch(levelBonusWave)
        {
        case 0:
            resultStep = 2;
            battleRound = 0;
            tallyTarget = playerState[12];
            levelBonusTime = itemTotal;
            timerValue = 500;
            scoreCounting = true;
            levelScreenPlayed = false;
            // A playerValue below 1 is raised to 1, and levelScreenPlayed then makes paintHud
            // blink between the old and new icon.
            if(playerValue < 1)
            {
                playerValue = 1;
                levelScreenPlayed = true;
            }
            levelBonusWave++;
            return;

        case 1:
            // Counts up by exactly one per call. Once the count reaches tallyTarget, a total that
            // differs from levelBonusTime jumps from index 2 straight to 4, which skips the fixed
            // 1000-point bonus in steps 2 and 3.
            if(battleRound < tallyTarget)
            {
                battleRound++;
                timerValue = 100;
                scoreCounting = true;
            } else
            {
                levelBonusWave++;
                timerValue = 500;
                scoreCounting = true;
                if(tallyTarget != levelBonusTime)
                    levelBonusWave += 2;
            }
            return;

        case 2:
            resultStep = 3;
            battleRound = 1000;
            levelBonusTime = 1000;
            tallyTarget = 1;
            timerValue = 500;
            scoreCounting = true;
            playerValue = 2;
            levelBonusWave++;
            return;

        case 3:
            if(battleRound > 0)
            {
                // The drain is frameDelta but never less than 15 per call, so the step's wait j
                // below always works out to 0.
                int k = frameDelta;
                if(k < 15)
                    k = 15;
                battleRound -= k;
                skillValue += k;
                // Overshoot correction: battleRound is negative here, so adding it back means
                // skillValue gains exactly 1000 in total. For example, 10 left and k = 15 adds 15,
                // then -5, for a net of 10.
                if(battleRound < 0)
                {
                    skillValue += battleRound;
                    battleRound = 0;
                }
                int j = 0;
                if(k <= 15)
                    j = 15 - k;
                timerValue = j;
                // Rearms bonusState only after clockTime has passed it, which limits this to once
                // every 150 clock units.
                if(!tickMuted && clockTime > bonusState)
                    bonusState = clockTime + 150;
            } else
            {
                levelBonusWave++;
                timerValue = 1000;
                scoreCounting = true;
                stopAllSounds();
            }
            return;

        case 4:
        {
            resultStep = 6;
            // Scales energy to 0..1000 with 17000 as full; for example, energy 8500 gives 500. A
            // negative result becomes 0 and anything above 1000 is capped.
            battleRound = (1000 * energy) / 17000;
            int k1 = 0;
            if(battleRound >= 0)
                k1 = battleRound > 1000 ? 1000 : battleRound;
            battleRound = k1;
            levelBonusTime = battleRound;
            timerValue = 500;
            // Keeps the score from before this bonus, so skillValue can be rebuilt from it on each
            // call rather than added to step by step.
            tallyBaseScore = skillValue;
            levelBonusWave++;
            return;
        }

        case 5:
            if(battleRound > 0)
            {
                int l = frameDelta;
                if(l < 15)
                    l = 15;
                battleRound -= l;
                if(battleRound < 0)
                    battleRound = 0;
                // The *1000/1000 leaves the value unchanged, so skillValue equals the base plus
                // the amount drained so far.
                skillValue = tallyBaseScore + ((levelBonusTime - battleRound) * 1000) / 1000;
                int k2 = 0;
                if(l <= 15)
                    k2 = 15 - l;
                timerValue = k2;
                if(!tickMuted && clockTime > bonusState)
                    bonusState = clockTime + 150;
            } else
            {
                levelBonusWave++;
                timerValue = 500;
                skillValue = tallyBaseScore + (levelBonusTime * 1000) / 1000;
                scoreCounting = true;
                stopAllSounds();
            }
            return;

        case 6:
            resultStep = 4;
            // Converts the remaining time to tally units; for example, timeLeft 2000 gives 50.
            battleRound = timeLeft / 40;
            timerValue = 700;
            levelBonusWave++;
            return;

        case 7:
            if(battleRound > 0)
            {
                // Each call drains 5 units and pays 50 points, so each unit is worth 10. If the
                // count goes below 0, the correction takes back 10 per unit of overshoot: 3 left
                // becomes -2, for a net gain of 50 - 20 = 30.
                battleRound -= 5;
                skillValue += 50;
                if(battleRound < 0)
                {
                    skillValue += battleRound * 10;
                    battleRound = 0;
                }
                timerValue = 100;
                if(!tickMuted && clockTime > bonusState)
                    bonusState = clockTime + 150;
            } else
            {
                levelBonusWave++;
                timerValue = 500;
                scoreCounting = true;
            }
            return;

        case 8:
            resultStep = 7;
            battleRound = 0;
            timerValue = 500;
            levelBonusWave++;
            // If the new total does not beat totalScore, the index goes to 11, which ends the
            // tally, and battleOver is set with battleTime 100 units ahead. Otherwise battleTime
            // is pushed 10000 ahead, which keeps paintHud's score line from sliding and blinking
            // until step 10 resets it.
            if(skillValue <= totalScore)
            {
                timerValue = 1000;
                levelBonusWave += 2;
                battleTime = playTime + 100;
                battleOver = true;
            } else
            {
                battleTime = playTime + 10000;
                advanceTurns(8);
            }
            return;

        case 9:
            resultStep = 8;
            // The best-score display starts from the old total and counts up towards skillValue.
            battleRound = totalScore;
            timerValue = 500;
            levelBonusWave++;
            showBorder = true;
            return;

        case 10:
            showEffect = true;
            if(battleRound < skillValue)
            {
                int l1 = frameDelta;
                if(l1 < 15)
                    l1 = 15;
                battleRound += l1;
                if(battleRound > skillValue)
                    battleRound = skillValue;
                int i2 = 0;
                if(l1 <= 15)
                    i2 = 15 - l1;
                timerValue = i2;
                if(!tickMuted && clockTime > bonusState)
                    bonusState = clockTime + 150;
                return;
            }
            levelBonusWave++;
            timerValue = 500;
            scoreCounting = true;
            showEffect = false;
            stopAllSounds();
            // Resetting battleTime to now starts paintHud's 500-unit slide of the score line.
            battleTime = playTime;
            battleOver = true;
            break;

        default:
            break;
        }
    }

    /**
     * Draws the results box, 160x92, at x 8, with its top 46 pixels above the centre line (207 -
     * font height)/2; with a font height of 14 the centre is 96 and the box spans rows 50 to 142.
     * The optional marks are two separator lines just above and below the middle rows.
     */
    private static void drawFrame(boolean showMarks)
    {
        fillGradient(8, (207 - getFontHeight(0)) / 2 - 46, 160, 92, 15121244, 16575417, 12, 0);
        if(showMarks)
        {
            graphics.setColor(16575417);
            graphics.drawLine(8, ((207 - getFontHeight(0)) / 2 - 20) - 3, 167, ((207 - getFontHeight(0)) / 2 - 20) - 3);
            graphics.setColor(15121244);
            graphics.drawLine(8, (207 - getFontHeight(0)) / 2 + 20 + 2, 167, (207 - getFontHeight(0)) / 2 + 20 + 2);
        }
        graphics.setColor(8216064);
        graphics.drawRect(8, (207 - getFontHeight(0)) / 2 - 46, 160, 92);
    }

    private static void paintHud()
    {
        // Time since phaseStartTime, clamped so a start time in the future counts as 0.
        int i = playTime - phaseStartTime;
        if(i < 0)
            i = 0;
        // flag is true after the first 1000 ms, and before that only in even 200 ms slots, which
        // gives a one-second blink.
        boolean flag = i > 1000 || ((i / 200) & 1) == 0;
        // flag1 is always true outside phase 7. In phase 7 it holds true for 1500 ms, then
        // alternates every 1000 ms, which switches the score line between shownScore and
        // totalScore.
        boolean flag1 = resultStep != 7 || playTime - battleTime < 1500
                || (((playTime - battleTime) - 1500) / 1000 & 1) == 0;

        drawFrame(true);
        textOutlineColor = 0;
        // Step 9 draws two text lines framed by three rows of icon pairs at the top and bottom, at
        // x 24/40, 72/88 and 120/136.
        if(resultStep == 9)
        {
            drawText(0, texts[157], 88, (207 - getFontHeight(0)) / 2 - 21 + 10 + 2 - getFontHeight(0) / 2 - 2, 17);
            drawText(0, texts[158], 88, (207 - getFontHeight(0)) / 2 + 2 + 10 - 2 - getFontHeight(0) / 2 + 2, 17);
            if(world == 1)
            {
                short i1 = tileAttributes[104];
                int l2 = 24;
                for(int j3 = 0; j3 < 3; j3++)
                {
                    // In world 1 each icon swaps between two frames every 500 ms, and the top and
                    // bottom rows are out of phase; other worlds use fixed frames.
                    int l3 = i / 500;
                    drawImage(i1 + ((l3 + j3) & 1), l2, ((207 - getFontHeight(0)) / 2 - 44) + 10, 6, 0);
                    drawImage(i1 + ((l3 + j3 + 1) & 1), l2, ((207 - getFontHeight(0)) / 2 + 24) + 10, 6, 0);
                    l2 += 16;
                    drawImage(i1 + 4 + ((l3 + j3) & 1), l2, ((207 - getFontHeight(0)) / 2 - 44) + 10, 6, 0);
                    drawImage(i1 + 4 + ((l3 + j3 + 1) & 1), l2, ((207 - getFontHeight(0)) / 2 + 24) + 10, 6, 0);
                    l2 += 32;
                }

            } else
            {
                short j1 = tileAttributes[224];
                int i3 = 24;
                for(int k3 = 0; k3 < 3; k3++)
                {
                    drawImage(j1, i3, ((207 - getFontHeight(0)) / 2 - 44) + 10, 6, 0);
                    drawImage(j1, i3, ((207 - getFontHeight(0)) / 2 + 24) + 10, 6, 0);
                    i3 += 16;
                    drawImage(j1 + 1, i3, ((207 - getFontHeight(0)) / 2 - 44) + 10, 6, 0);
                    drawImage(j1 + 1, i3, ((207 - getFontHeight(0)) / 2 + 24) + 10, 6, 0);
                    i3 += 32;
                }

            }
        } else
        {
            // Baseline for the title line, 34 pixels above the box centre; k1 keeps the title at
            // least 1 pixel in from x 10.
            int k = ((207 - getFontHeight(0)) / 2 - 24) - 10;
            int k1 = 10 - getFontHeight(512) / 2;
            if(k1 < 1)
                k1 = 1;
            // While the step-2 count shows as full, the corner icon switches between images 36 and
            // 37 every 200 ms. Otherwise, during the first second's blink it shows the previous
            // playerValue's image if levelScreenPlayed is set.
            if(resultStep == 2 && playerValue == 1 && battleRound == levelBonusTime)
            {
                if(((playTime / 200) & 1) == 0)
                    drawImage(37, 166, (207 - getFontHeight(0)) / 2 - 44, 24, 0);
                else
                    drawImage(36, 166, (207 - getFontHeight(0)) / 2 - 44, 24, 0);
            } else
            if(levelScreenPlayed && !flag)
                drawImage(35 + playerValue - 1, 166, (207 - getFontHeight(0)) / 2 - 44, 24, 0);
            else
                drawImage(35 + playerValue, 166, (207 - getFontHeight(0)) / 2 - 44, 24, 0);
            graphics.setColor(0xffffff);
            // The label index takes 6 entries per world, so stage must stay within 0..5.
            drawText(512, new StringBuffer().append(texts[33 + world * 6 + stage]).append(' ').append(level + 1).toString(), 10 + k1, k - getFontHeight(512) / 2, 20);
            graphics.setColor(6702131);
            if(resultStep == 1)
            {
                drawText(0, new StringBuffer().append(texts[149]).append(' ').append(level + 1).toString(), 88, (207 - getFontHeight(0)) / 2 - 21 + 10 + 2 - getFontHeight(0) / 2, 17);
                drawText(0, texts[150], 88, (207 - getFontHeight(0)) / 2 + 2 + 10 - 2 - getFontHeight(0) / 2, 17);
            } else
            {
                String s = null;
                switch(resultStep)
                {
                case 2:
                    // When the count is full, the step-2 label blinks every 200 ms; until then it
                    // shows a label chosen by world.
                    if(battleRound == levelBonusTime)
                    {
                        if(((playTime / 200) & 1) == 0)
                            s = texts[151];
                    } else
                    {
                        s = texts[154 + world];
                    }
                    break;

                case 3:
                    s = texts[151];
                    break;

                case 4:
                    s = texts[152];
                    break;

                case 6:
                    s = texts[153];
                    break;

                case 7:
                    if(flag1)
                        s = texts[146];
                    else
                        s = texts[147];
                    break;

                case 8:
                    if(flag)
                        s = texts[148];
                    break;

                default:
                    break;
                }
                if(s != null)
                    drawText(0, s, 88, (207 - getFontHeight(0)) / 2 - 21 + 10 + 2 - getFontHeight(0) / 2, 17);
                switch(resultStep)
                {
                case 2:
                {
                    // Shows "count/total" after the world's icon, with the pair centred on x 88
                    // using the icon width plus a 2-pixel gap plus the digit width.
                    String s1 = new StringBuffer().append(battleRound).append('/').append(levelBonusTime).toString();
                    int l1 = 15 + world;
                    int j2 = 88 - (getImageWidth(l1) + 2 + getDigitsWidth(s1)) / 2;
                    drawImage(l1, j2, ((207 - getFontHeight(0)) / 2 + 2) + 10 - 2, 6, 0);
                    drawDigits(s1, j2 + getImageWidth(l1) + 2, ((207 - getFontHeight(0)) / 2 + 2) + 10 - 2, 6);
                    break;
                }

                case 3:
                    drawDigits(new StringBuffer().append(battleRound).toString(), 88, ((207 - getFontHeight(0)) / 2 + 2) + 10 - 2, 3);
                    break;

                case 4:
                {
                    String s3 = new StringBuffer().append(battleRound).toString();
                    // Here the icon is treated as 13 pixels wide with a 2-pixel gap, which is the
                    // 15 used for centring.
                    int j1 = 88 - (15 + getDigitsWidth(s3)) / 2;
                    drawImage(31, j1, ((207 - getFontHeight(0)) / 2 + 2) + 10 - 2, 6, 0);
                    drawDigits(s3, j1 + 13 + 2, ((207 - getFontHeight(0)) / 2 + 2) + 10 - 2, 6);
                    break;
                }

                case 6:
                {
                    // Draws 14 bar segments 10 pixels apart starting at x 17, so i2 ends at 157;
                    // the end caps come after them.
                    int i2 = 17;
                    for(int i3 = 14; i3 > 0; i3--)
                    {
                        drawImage(56, i2, ((207 - getFontHeight(0)) / 2 + 2) + 10 - 2, 6, 0);
                        i2 += 10;
                    }

                    drawImage(57, 18, ((207 - getFontHeight(0)) / 2 + 2) + 10 - 2, 10, 0);
                    drawImage(57, i2 - 1, ((207 - getFontHeight(0)) / 2 + 2) + 10 - 2, 6, 4);
                    // Blacks out everything right of the filled part. For example, battleRound 500
                    // gives l = 17 + 500*140/1000 = 87 and a 70-pixel black rectangle.
                    int l = 17 + (battleRound * (i2 - 17)) / 1000;
                    graphics.setColor(0);
                    graphics.fillRect(l, ((((207 - getFontHeight(0)) / 2 + 2) + 10) - 2 - 7) + 5, i2 - l, 6);
                    break;
                }

                case 8:
                    drawDigits(new StringBuffer().append(battleRound).toString(), 88, ((207 - getFontHeight(0)) / 2 + 2) + 10 - 2, 3);
                    break;

                default:
                    break;
                }
                // While showEffect is set, the score line is hidden in odd 200 ms slots.
                if(!showEffect || ((playTime / 200) & 1) == 0)
                {
                    String s5 = flag1 ? new StringBuffer().append(shownScore).toString() : new StringBuffer().append(totalScore).toString();
                    // score line slides up while the result is shown
                    int k3 = 0;
                    // The offset grows to the 24-pixel gap between the score row and the value row
                    // over 500 ms from battleTime and is clamped to 0..24. A battleTime in the
                    // future therefore keeps the line still.
                    if(resultStep == 7 || resultStep == 8)
                        k3 = (((207 - getFontHeight(0)) / 2 + 24) + 10 - ((((207 - getFontHeight(0)) / 2 + 2) + 10) - 2)) * (playTime - battleTime) / 500;
                    if(k3 > ((207 - getFontHeight(0)) / 2 + 24) + 10 - ((((207 - getFontHeight(0)) / 2 + 2) + 10) - 2))
                        k3 = ((207 - getFontHeight(0)) / 2 + 24) + 10 - ((((207 - getFontHeight(0)) / 2 + 2) + 10) - 2);
                    else
                    if(k3 < 0)
                        k3 = 0;
                    // Centres the border icon and digits on the 176-pixel width; the digits start
                    // 13 pixels after the icon.
                    int i4 = (176 - (getDigitsWidth(s5) + 1)) / 2 - 12;
                    if(showBorder)
                        drawImage(38, i4, ((207 - getFontHeight(0)) / 2 + 24) + 10 - k3, 6, 0);
                    i4 += 13;
                    drawDigits(s5, i4, ((207 - getFontHeight(0)) / 2 + 24) + 10 - k3, 6);
                }
            }
        }
        int l4;
        int i5;
        // Picks the two arguments for drawHud from the results step and from how far the tally has
        // gone.
        if(resultStep < 7)
        {
            l4 = 141;
            i5 = -1;
        } else
        if(levelBonusWave >= 7)
        {
            l4 = 51;
            i5 = 142;
        } else
        {
            l4 = 51;
            i5 = -1;
        }
        drawHud(l4, i5);
    }

    private static void loadScoreTable()
    {
        // Allocates 90 ints, enough for 3 worlds of 6 columns with up to 5 levels each; a column
        // with more than 5 levels would run into the next column's entries.
        levelScores = new int[90];
        byte[] record;
        // A saved record is read back in the same world, column, level order that saveScoreTable
        // writes. If reading throws, the entries not yet read stay 0 and the defaults are not
        // applied.
        if((record = readRecord("tchs")) != null)
        {
            try
            {
                byteInput = new ByteArrayInputStream(record);
                dataInput = new DataInputStream(byteInput);
                for(int world = 0; world < 3; world++)
                {
                    // the first world has one column more than the others
                    for(int column = 0; column < (world == 0 ? 1 : 0) + 5; column++)
                    {
                        for(int level = 0; level < levelData[world * 108 + column * 18 + 1]; level++)
                            levelScores[world * 6 * 5 + column * 5 + level] = dataInput.readInt();
                    }
                }
                // The shared stream fields are cleared only once reading succeeds.
                byteInput = null;
                dataInput = null;
                return;
            }
            catch(Exception e) { }
            return;
        }
        // With no saved record, each level starts from the default score that levelData holds.
        for(int world = 0; world < 3; world++)
        {
            for(int column = 0; column < (world == 0 ? 1 : 0) + 5; column++)
            {
                for(int level = 0; level < levelData[world * 108 + column * 18 + 1]; level++)
                {
                    int defaultScore = levelData[world * 108 + column * 18 + 3 + level * 3 + 2];
                    levelScores[world * 6 * 5 + column * 5 + level] = defaultScore;
                }
            }
        }
    }

    private static void updateBest(int world, int column, int level, int score)
    {
        // Keeps the higher score only; an equal score leaves the entry unchanged.
        if(score > levelScores[world * 6 * 5 + column * 5 + level])
            levelScores[world * 6 * 5 + column * 5 + level] = score;
    }

    private static int getBest(int world, int column, int level)
    {
        return levelScores[world * 6 * 5 + column * 5 + level];
    }

    /**
     * Writes each known level's score as an int in the order loadScoreTable reads. If writing
     * throws, nothing is stored.
     */
    private static void saveScoreTable()
    {
        try
        {
            byteOutput = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteOutput);
            for(int world = 0; world < 3; world++)
            {
                for(int column = 0; column < (world == 0 ? 1 : 0) + 5; column++)
                {
                    for(int level = 0; level < levelData[world * 108 + column * 18 + 1]; level++)
                        dataOutput.writeInt(levelScores[world * 6 * 5 + column * 5 + level]);
                }
            }
            byte[] data = byteOutput.toByteArray();
            byteOutput = null;
            dataOutput = null;
            writeRecord("tchs", data);
        }
        catch(Exception e) { }
    }

    /**
     * Removes the saved record, so a later loadScoreTable finds none and falls back to the
     * levelData defaults.
     */
    private static void deleteScoreTable()
    {
        deleteRecord("tchs");
    }

    private static void startEndingSequence()
    {
        gameTime = 0;
        deltaTime = 0;
        setState(3);
        playMusic(1);
        // playerState and stageTextIds have to exist before startStage(0), which writes
        // playerState[0..1] and reads stageTextIds.
        playerState = new int[14];
        resetPlayer();
        resetEffects();
        resetObjects();
        loadImageGroup(1);
        loadSpriteGroup(5);
        resetInput();
        resetCamera();
        stageTextIds = loadInts(0, 5238, 288, null);
        accumulatedTime = 0;
        activeTrack = -1;
        startStage(0);
        timeLeft = 144000;
        setKeyMode(1, 1);
    }

    /**
     * Sets up one ending stage: whether the player moves, its start position and scroll values,
     * the camera target, and the two-part caption. Stage 99 starts a transition and returns before
     * any text is laid out.
     */
    private static void startStage(int stage)
    {
        playerActive = false;
        // stages with a moving player fall through to the camera setup of the stage before them
        switch(stage)
        {
        case 0:
        case 1:
            playerActive = true;
            scrollSpeed = 0;
            // hashNoise with a fixed seed per stage gives the same start offset every time this
            // stage runs.
            playerState[0] = 16384 + hashNoise(stage * 2 + 420) % 32768;
            playerState[1] = -65536 - hashNoise(stage * 2 + 999) % 32768;
            setCameraTarget(0, 0, true);
            break;

        case 3:
        case 4:
            playerActive = true;
            scrollSpeed = 10000;
            scrollLimit = 16640 + hashNoise(stage * 3 + 689) % 5000;
            playerState[0] = 196608;
            playerState[1] = 49152;
        case 2:
            setCameraTarget(409600, 49152, false);
            break;

        case 6:
        case 7:
        case 8:
        case 9:
            playerActive = true;
            scrollSpeed = 5500;
            scrollLimit = 26880;
            playerState[0] = 212992;
            playerState[1] = 212992;
        case 5:
            setCameraTarget(573440, 229376, false);
            break;

        case 11:
        case 12:
        case 13:
        case 14:
            playerActive = true;
            scrollSpeed = 11000;
            scrollLimit = 67840 + hashNoise(stage * 38 + 98) % 1280;
            playerState[0] = 163840;
            playerState[1] = 262144;
        case 10:
            setCameraTarget(0, 311296, false);
            break;

        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            playerActive = true;
            scrollSpeed = 0;
            playerState[0] = 311296 + randomInt() % 1024;
            playerState[1] = 294912;
        case 15:
            setCameraTarget(278528, 458752, false);
            break;

        case 23:
        case 24:
        case 25:
            playerActive = true;
            scrollSpeed = 0;
            playerState[0] = 442368;
            playerState[1] = 524288;
        case 22:
            setCameraTarget(491520, 704512, false);
            break;

        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
            playerActive = true;
            scrollSpeed = 7000;
            scrollLimit = 46080;
            playerState[0] = 65536;
            playerState[1] = 786432;
        case 26:
            setCameraTarget(0, 655360, false);
            break;

        case 99:
            startTransition(92);
            currentStage = stage;
            stageTime = 0;
            return;

        // Stages with no case of their own, including 34 and 35, use this camera target and a
        // still player.
        default:
            setCameraTarget(245760, 917504, false);
            break;
        }
        resetScroll();
        randomPhase = randomInt() % 92160;
        String text = "";
        // Each stage owns two text ids at stage*2 and stage*2+1; -1 in the first one means no
        // caption, and an empty string is laid out instead.
        if(stageTextIds[stage * 2] != -1)
            text = new StringBuffer().append(text).append(texts[stageTextIds[stage * 2]]).append(texts[stageTextIds[stage * 2 + 1]]).toString();
        // Stage 35 gets a 1000-pixel-tall layout for its scrolling text, while other stages fit
        // the 208-pixel screen.
        layoutText(512, text, 0, 0, 176, stage == 35 ? 1000 : 208, 1, 1, stage < 24 ? 4 : 8, true);
        currentStage = stage;
        stageTime = 0;
    }

    /**
     * Moves every ending timer forward by frameDelta. Each stage lasts 3000 time units before the
     * next starts, up to stage 35, which runs until its text has scrolled away and then switches
     * to 99.
     */
    private static void updateEndingStage()
    {
        deltaTime = frameDelta;
        gameTime += deltaTime;
        stageTime += deltaTime;
        accumulatedTime += deltaTime;
        if(stageTime > 3000 && currentStage < 35)
            startStage(currentStage + 1);
        // the last stage ends once its scrolling text has left the screen
        if(208 - (208 * stageTime >> 13) + (lineCount + 1) * getFontHeight(512) < 0 && currentStage == 35)
            startStage(99);
        // Runs the simulation in fixed 25-unit ticks, and any remainder of up to 25 carries over
        // to the next frame. For example, frameDelta 60 gives two ticks and leaves 10.
        while(accumulatedTime > 25)
        {
            accumulatedTime -= 25;
            if(playerActive)
            {
                updatePlayer();
                movePlayer(playerState[2], playerState[3]);
            }
            updateParticles();
        }
        updateScroll();
        inputPending = false;
    }

    /**
     * Painting drives the update: every paint of a stage other than 99 first calls
     * updateEndingStage. Stage 99 only draws the ending screen and HUD, with no update.
     */
    private static void paintEnding()
    {
        if(currentStage == 99)
        {
            drawEnding();
            drawHud(-1, 5);
            return;
        }
        updateEndingStage();
        drawBackground();
        // Shifting right by 10 turns the camera's fixed-point position into pixels for the layer
        // drawing.
        drawLayers(cameraX >> 10, cameraY >> 10);
        if(playerActive)
            drawPlayer(false);
        drawEffects();
        textOutlineColor = 0;
        graphics.setColor(0xffffff);
        if(currentStage == 35)
        {
            // Uses the same scroll formula as the end check in updateEndingStage, so the two stay
            // in step.
            drawTextLines(512, 0, 208 - (208 * stageTime >> 13), 0);
            return;
        }
        drawTextLines(textFont, textBoxX, textBoxY, scrollOffset);
    }

    private static void initGame()
    {
        levelComplete = false;
        eventActive = false;
        resetMenu();
        introStep = 0;
        currentStage = -1;
        stageLoaded = false;
        resetSounds();
        setState(2);
        world = 0;
        stage = 0;
        level = 0;
        // levelData has to be loaded before loadScoreTable, which reads each column's level count
        // and default scores from it.
        levelData = loadInts(0, 63247, 1296, null);
        cachedIndex = -1;
        cachedSet = -1;
        tileAttributes = loadShorts(0, 0, 568, null);
        menuScroll = 0;
        menuCursor = 0;
        hintShown = false;
        introShown = false;
        extraEnabled = false;
        helpShown = false;
        // 255 sets all eight low bits of the direction mask.
        allowedDirections = 255;
        loadScoreTable();
        initialized = true;
        System.gc();
    }
}
