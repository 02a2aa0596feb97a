/*
 * Holds the shared static state of the game canvas, and draws and drives a results animation and
 * the world, stage and level menus. drawScene paints a sky gradient, three striped backdrop rows
 * and a mirrored sun. drawStatusPanel then steps through timed phases keyed on statusTime, which
 * it advances by frameDelta on each call. handleGameCommand turns menu command ids into pushMenu
 * calls and world, stage and level choices. onStateChange runs for a newly shown menu page: it
 * writes lock flags into indexTable from the star totals in saveData compared with the thresholds
 * in levelData, and after a level it picks the slot to focus and the goal popups to show.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// The game's main canvas.
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int canvasWidth;
    public static int canvasHeight;
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static int frameCounter;
    public static int pendingInput;
    public static PlayerListener playerListener = new PlayerListener() {
        // Player events are ignored.
        public final void playerUpdate(Player player, String event, Object data) {}
    };
    public static Player musicPlayer;
    /**
     * Under the MIDP Font constants these arguments ask for the system face, plain style and small
     * size.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int shadowColor;
    public static int worldIndex = -1;
    public static int screenHeight = 116;
    public static int frameNumber;
    public static int currentTime;
    public static int frameDelta;
    public static boolean loaded;
    public static int scrollX;
    public static int scrollY;
    public static int scrollTarget;
    /**
     * Star counts live from index 2 at 2 + world * 30 + level * 5 + slot, for 3 worlds of 6 levels
     * with 5 slots each; countStars sums all 90 of these bytes.
     */
    public static byte[] saveData;
    /**
     * From index 711 entries come in groups of four per menu item id, and offset +2 of a group is
     * the lock flag: 1 greys the item out in drawLevelRow and 0 leaves it open. Ids 20 to 22 are
     * the worlds and 23 onward the stages.
     */
    public static short[] indexTable;
    public static int[] dataOffsets;
    public static int loadingBoxCounter;
    public static String[] labels = new String[272];
    public static int[] keyBuffer = new int[20];
    public static boolean newKeyEvent;
    public static Graphics graphics;
    public static boolean paintRequested = false;
    public static DataInputStream dataSource;
    public static boolean ready;
    public static boolean popupOpen;
    public static boolean batterySaving;
    public static boolean menuFinished;
    /**
     * menuStack[menuSp] is the menu currently shown; drawLevelRow maps its rows to levels through
     * it.
     */
    public static int[] menuStack = new int[9];
    public static int menuSp;
    public static int focusItem;
    public static int menuType;
    public static int lastPageLine;
    public static String[] texts = new String[150];
    public static int cursorX;
    public static int cursorY;
    public static int textFont;
    public static int cursorPos;
    public static String savedText;
    public static int[] sinTable;
    public static int[] cosTable;
    public static short[] spriteData;
    public static int[] groupStartTimes;
    public static int[] groupDurations;
    public static int menuX;
    public static int menuY;
    public static int cameraX;
    public static int cameraY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuTop;
    public static int menuBottom;
    public static int menuRows;
    public static int menuScroll;
    public static int menuCount;
    public static int menuSelection;
    public static int retrying;
    /**
     * onStateChange compares this with a fresh countStars to see whether the last level added
     * stars.
     */
    public static int previousStarTotal;
    public static int starAnimTime;
    public static int[] levelData;
    public static boolean returningFromLevel;
    public static boolean starsIncreased;
    public static int currentWorld;
    public static int stageIndex;
    public static int levelIndex;
    public static int blinkLevel;
    public static int blinkOffset;
    public static int blinkTimer;
    /**
     * Each earned or reached flag pairs with a shown flag. onStateChange raises a popup once when
     * the first is set and the second is not, then sets the second, and handleGameCommand picks
     * between two menus from the same pair.
     */
    public static boolean bonusEarned;
    public static boolean goalReached;
    public static boolean extraGoalReached;
    public static boolean extraGoalShown;
    public static boolean goalShown;
    public static boolean bonusShown;
    public static boolean rebuildingMenus;
    public static int secretStep;
    /**
     * When set, isWorldUnlocked and isLevelUnlocked report everything open, whatever the star
     * total.
     */
    public static boolean unlockAll;
    /**
     * Consumed by resetResults, which rechecks the goals once and then clears it.
     */
    public static boolean unlockCheckPending;
    public static int goldCount;
    public static int silverCount;
    /**
     * Clock of the results animation, in the same units as frameDelta. The phase edges are 1000
     * (panel has settled), 3000 (camera and counter finished), 3400 (text shown) and 4400 (smoke
     * starts).
     */
    public static int statusTime;
    public static int lastCurtainX;
    public static int lastCurtainGap;
    public static int nextFadeMode;
    public static int fadeTimer;

    /**
     * Draws one backdrop row of alternating two-colour stripes across the screen, and if alpha is
     * positive, a row of animated sprites along its top edge. The colours are blended by layer *
     * 255 / 4, which is 0, 63 and 127 for layers 0, 1 and 2. Stripe width X and height P come from
     * scaleToScreen at the row's seed.
     */
    private static void drawBackdrop(int y, int seed, int layer, int alpha) {
        int P = scaleToScreen(11, seed);
        int X = scaleToScreen(44, seed);

        int A = blendColor(0x0A0A64, 0, layer * 255 / 4);
        int B = blendColor(0x0F0F9B, 0, layer * 255 / 4);

        int offset = noise(layer);
        int widthWorld = scaleFromScreen(X * 2, seed) << 10;

        int sx0 = leftWorldEdge(seed) + offset;
        // Aligns the first stripe pair to a multiple of the two-stripe period and steps one period
        // further left, so the drawn row always covers the left screen edge whatever the camera
        // offset.
        int worldStart = sx0 - sx0 % widthWorld - widthWorld - offset;
        int sx = toScreenX(worldStart, seed);

        // Each pass draws one A stripe and one B stripe, stopping once the next pair would start
        // past the 128-pixel canvas width.
        while (sx < 128) {
            graphics.setColor(A);
            graphics.fillRect(sx, toScreenY(y, seed) - P, X, P);

            graphics.setColor(B);
            graphics.fillRect(sx + X, toScreenY(y, seed) - P, X, P);

            sx += X * 2;
        }

        if (alpha > 0) {
            // Converts the stripe height back to world units, so the sprites sit on top of the
            // stripes.
            int ly = y - scaleFromScreen(P << 10, seed);

            int startX = leftWorldEdge(seed) - cameraX;
            int endX = rightWorldEdge(seed) - cameraX;

            int i = 0;
            // A larger alpha packs the sprites closer together: alpha 255 gives a spacing of 28500
            // and alpha 1 gives 409500.
            int dx = 27000 + (256 - alpha) * 1500;

            for (int x = startX; x < endX; x += dx) {
                int rr = noise(i + seed + 2425);
                // The noise bit picks one of two sprite sets, each three frames wide, so the final
                // sprite index runs from 57 to 62.
                int frame = ((noise(i + seed + 3463) >> 3) & 1) * 3;

                // Animation speed also grows with alpha, from 4 at alpha 0 to 19 at alpha 255.
                int arm = 4 + (alpha >> 4);
                int wing = (currentTime + rr) * arm >> 11;

                int tile = (noise(i + seed + 2342) >> 3) % 3;

                switch (tile) {
                    case 0:
                        frame += (wing + rr) % 3;
                        break;
                    case 1:
                        // This sprite kind only cycles between the second and third frames of its
                        // set.
                        frame += (wing + rr) % 2 + 1;
                        break;
                    case 2:
                        frame += (wing + rr) % 3;
                        break;
                }

                drawSpriteAt(rr % dx + x, ly, seed, 57 + frame, 33);
                i++;
            }
        }
    }

    /**
     * Paints the results backdrop. The camera eases in, then the gradient sky and a sprite row are
     * drawn, then three backdrop rows whose sprite density follows the gold and silver counts.
     * Random stripes appear while early in the fade, and the sun is drawn last.
     */
    private static void drawScene() {
        int y = statusTime;
        if (y > 3000) y = 3000;

        // statusTime is capped at 3000, so the camera eases from -(64 << 11) to 0 and then stays
        // put.
        cameraX = easeInterpolate(-(64 << 11), 0, y, 3000);
        cameraY = 0;

        int horizonY = 55000;
        int horizonSeed = 50;

        int colTop = 0x110030;
        int colBot = 0x28289B;

        int topY = toScreenY(horizonY, horizonSeed);
        int bottomY = toScreenY(horizonY, 100);
        // The gradient runs from the horizon projected at seed 50 down to the same height
        // projected at seed 100.
        fillGradient(0, topY, 128, bottomY - topY, colTop, colBot, 12, 3);

        drawSpriteRow(-horizonY, horizonSeed, 0, 50, 6);

        int mix = goldCount + silverCount;
        if (mix > 35) mix = 35;

        // band is 0..255, reaching full at 35 combined counts. It is forced to 0 while starStatus
        // reports 0, meaning a weighted total under 8.
        int band = interpolate(0, 255, mix, 35);
        if (starStatus(2 * goldCount + silverCount) == 0) {
            band = 0;
        }

        // The rows are drawn in the order layer 2, 1, 0, so the later, less darkened rows paint
        // over the earlier ones wherever they overlap.
        drawBackdrop(32472, 70, 2, band);
        drawBackdrop(55000 - 11264, 80, 1, band);
        drawBackdrop(55000, 90, 0, band);

        int i3;

        // Noise stripes while the scene is fading in
        if (currentTime + secretStep < 1000) {
            // Covers the 116-pixel play height in 3-pixel bands, each filled with a fresh random
            // colour whose lowest bit is cleared.
            for (i3 = 0; i3 < 116; i3 += 2 + 1) {
                graphics.setColor(nextRandomPositive() & ~1);
                graphics.fillRect(0, i3, 128, 2 + 1);
            }
        }

        int sunSX = toScreenX(0, 147);
        int sunSY = toScreenY(horizonY, 147);

        drawFrame(63, sunSX, sunSY, 40, 0);
        drawFrame(63, sunSX, sunSY, 36, 2 + 2);
        drawFrame(63, sunSX, sunSY, 24, 2 + 3);
        drawFrame(63, sunSX, sunSY, 20, 2);

        drawFrame(64, sunSX, sunSY, 40, 0);
        drawFrame(64, sunSX, sunSY, 36, 2 + 2);
        drawFrame(64, sunSX, sunSY, 24, 2 + 3);
        drawFrame(64, sunSX, sunSY, 20, 2);

        // The two sun-side sprites sit at the same scaled distance either side of world x 0, so
        // they mirror each other about the sun's centre.
        int sunDX = scaleToScreen(8960, 150);
        drawSpriteAt(-sunDX, horizonY, 150, 51, 33);
        drawSpriteAt(sunDX, horizonY, 150, 49, 33);
    }

    /**
     * Returns a decaying bounce height that is never negative. The angle runs from 90 through (m -
     * 1) half-turns as i goes from 0 to l, and the amplitude falls linearly from sk to 0. For
     * example l = 1000, m = 3, sk = 29 gives amplitude 29 at angle 90 for i = 0, 14 at angle 270
     * for i = 500, and 0 for any i at or past 1000, because ii is clamped.
     */
    private static int sway(int i, int l, int m, int sk) {
        int at = (i * (180 * (m - 1))) / l + 90;
        int ii = i;

        if (ii > l) ii = l;
        if (ii < 0) ii = 0;

        int iii = (l - ii) * sk / l;
        int a = (sinTable[at % 360] * iii) >> 15;
        if (a < 0) a = -a;
        return a;
    }

    /**
     * Launches one flying sprite per gold count (frame 40) and per silver count (frame 39), at
     * most 15 of each. Each waits a noise-based delay under 2000, then moves from (64, 36) towards
     * a noise-chosen x at y -29 over 1400 time units.
     */
    private static void drawBirds() {
        int v1 = (goldCount > 15) ? 15 : goldCount;
        int v2 = (silverCount > 15) ? 15 : silverCount;

        int scr = 64;
        int _dx = 1400;

        for (int i = 0; i < v1; i++) {
            int t = starAnimTime;
            if (t > 2000) {
                t = t - noise(i) % 2000;
            } else {
                t = (t - noise(i) % 2000) % 2000;
            }

            // A negative t means this sprite's delay has not yet passed, and t of exactly 0 draws
            // nothing.
            if (t < 0) continue;
            if (t > 0) {
                int xx = interpolate(scr, noise(i) % 128, t, _dx);
                int yy = interpolate(36, -29, t, _dx);
                drawFrame(40, xx, yy, 3, 0);
            }
        }

        for (int i = 0; i < v2; i++) {
            int t = starAnimTime;
            if (t > 2000) {
                // The offset of 6435 gives silver sprites noise values of their own, apart from
                // the gold ones.
                t = t - noise(i + 6435) % 2000;
            } else {
                t = (t - noise(i + 6435) % 2000) % 2000;
            }

            if (t < 0) continue;
            if (t > 0) {
                int xx = interpolate(scr, noise(i + 6435) % 128, t, _dx);
                int yy = interpolate(36, -29, t, _dx);
                drawFrame(40 - 1, xx, yy, 3, 0);
            }
        }
    }

    /**
     * Reuses the bird noise values, so each falling sprite keeps the x column of its matching
     * bird. It starts 3400 units plus that bird's delay after starAnimTime 0 and falls from y -29
     * to 145 over 2000.
     */
    private static void drawSmoke() {
        int v1 = (goldCount > 15) ? 15 : goldCount;
        int v2 = (silverCount > 15) ? 15 : silverCount;

        for (int i = 0; i < v1; i++) {
            int t = (starAnimTime - noise(i) % 2000) - 3400;
            drawFrame(40, noise(i) % 128, interpolate(-29, 145, t, 2000), 3, 0);
        }

        for (int i = 0; i < v2; i++) {
            int t = (starAnimTime - noise(i + 6435) % 2000) - 3400;
            drawFrame(40 - 1, noise(i + 6435) % 128, interpolate(-29, 145, t, 2000), 3, 0);
        }
    }

    private static int starStatus(int v) {
        if (extraGoalShown) return 7;

        // The result is the highest index whose threshold v meets; for example 50 gives 3 and 112
        // or more gives 6. Values under 8, including negatives, give 0. Once extraGoalShown is set
        // the result is always 7.
        int[] THR = {0, 8, 13, 43, 75, 108, 112};

        // THR rises, so the last threshold met is also the highest one.
        int i = 0;
        for (int j = 0; j < THR.length; j++) {
            if (v >= THR[j]) i = j;
        }

        return i;
    }

    /**
     * Runs the results panel through three phases of statusTime. Under 1000 the panel drops in
     * with a sway bounce and settles at y 43. From 1000 to 3400 extra stacked frames are drawn
     * while the total counts up. Past 3400 the first layout returns together with blinking text,
     * and smoke falls once starAnimTime passes 3400.
     */
    private static void drawStatusPanel() {
        batterySaving = false;

        int wSX = 64;
        int wSY = 43 - sway(statusTime, 1000, 3, 29);

        boolean c0 = statusTime < 1000;
        boolean c1 = statusTime > 3400;

        starAnimTime = statusTime - 1000;

        int logTarget = 2000;
        int logProg = statusTime - 1000;
        if (logProg < 0) logProg = 0;
        if (logProg > logTarget) logProg = logTarget;

        int cloudH = 15;

        if (c0 || c1) {
            drawFrame(54, wSX, wSY - cloudH, 40, 0);
            drawFrame(54, wSX, wSY - cloudH, 36, 4);

            // Birds fly only while starAnimTime, which is statusTime - 1000, is under 3400.
            if (starAnimTime < 3400) drawBirds();

            drawFrame(52, wSX, wSY, 40, 0);
            drawFrame(52, wSX, wSY, 36, 4);

            drawFrame(55, wSX, wSY - cloudH, 3, 0);
        } else {
            drawFrame(53, wSX, wSY - cloudH, 40, 0);
            drawFrame(53, wSX, wSY - cloudH, 36, 4);

            drawFrame(54, wSX, wSY - cloudH - cloudH, 40, 0);
            drawFrame(54, wSX, wSY - cloudH - cloudH, 36, 4);

            drawFrame(55, wSX, wSY - cloudH - cloudH - 1, 17, 0);

            if (starAnimTime < 3400) drawBirds();

            drawFrame(52, wSX, wSY, 40, 0);
            drawFrame(52, wSX, wSY, 36, 4);

            drawFrame(56, wSX, wSY - cloudH, 17, 0);
        }

        // Gold counts double in the total, so 5 gold and 3 silver give 13.
        int total = 2 * goldCount + silverCount;
        // Counts up from 0 to total over the 2000 units after statusTime passes 1000.
        int valN = 0 + interpolate(0, total, logProg, logTarget);
        String sv = "" + valN;

        // The 15 pixels added to the text width leave room for the icon drawn after the number; tx
        // then centres the number and icon together on wSX.
        int w = measureText(sv) + 15;

        int tx = wSX - (w >> 1);
        int ty = wSY - 7 + 5;

        drawText(sv, tx, ty, 36);
        drawFrame(65, wSX + (w >> 1), ty, 40, 0);

        starStatus(total);

        if (statusTime > 3400) {
            // Flips between white and yellow every 300 units of currentTime.
            if ((currentTime / 300 & 1) != 0) {
                graphics.setColor(0xFFFFFF);
            } else {
                graphics.setColor(0xFFD200);
            }

            drawTextLines(textFont, cursorX, cursorY, cursorPos);

            boolean showUp = cursorPos > 0;
            boolean showDown = cursorPos < lastPageLine;
            drawScrollArrows(showUp, showDown);
        }

        if (starAnimTime > 3400) {
            drawSmoke();
        }

        // Advanced after drawing, so each frame shows the state from the start of that frame.
        statusTime += frameDelta;
    }

    /**
     * With menuType 1 the box starts at font height minus 2 and is 117 minus twice the font height
     * tall, so a 12-pixel font gives y 10 to 103.
     */
    private static void drawItemLabel(int selected) {
        // With menuType other than 1 this gives y = 28 and height = 85 minus the font height.
        drawTextBox(1024, labels[selected], 4, 4 + (menuType != 1 ? 38 : 8 + getFontHeight(0)) - 38 + 21 + 3, 120,
                115 - getFontHeight(0) - (4 + (menuType != 1 ? 38 : 8 + getFontHeight(0))) + 38 - 24, 0, 0, 0, true);
    }

    /**
     * Draws the current page of text in white at the cursor. The up arrow shows past the first
     * line and the down arrow before lastPageLine, the same as the blinking text in
     * drawStatusPanel.
     */
    private static void drawScrollBar() {
        graphics.setColor(0xFFFFFF);

        drawTextLines(textFont, cursorX, cursorY, cursorPos);

        boolean showUp = cursorPos > 0;
        boolean showDown = cursorPos < lastPageLine;
        drawScrollArrows(showUp, showDown);
    }

    /**
     * Clears the curtain, fade and blink counters and the return flags before results or menus
     * start again. The goal recheck runs only when unlockCheckPending is set, and it clears the
     * flag so each request is served once.
     */
    private static void resetResults() {
        lastCurtainX = 0;
        lastCurtainGap = 0;
        nextFadeMode = 0;
        fadeTimer = 0;
        blinkOffset = 0;
        blinkTimer = 0;
        returningFromLevel = false;
        starsIncreased = false;
        rebuildingMenus = false;
        // After checkAllEarned the shown flags are set again from what is already reached. This
        // keeps onStateChange from popping up goals that were reached earlier.
        if (unlockCheckPending) {
            extraGoalShown = false;
            goalShown = false;
            bonusShown = false;
            checkAllEarned();
            if (bonusEarned) {
                bonusShown = true;
            }
            if (goalReached) {
                goalShown = true;
            }
            if (goalReached && extraGoalReached) {
                extraGoalShown = true;
            }
            unlockCheckPending = false;
        }
    }

    /**
     * Dispatches a menu command id. Ids 35, 34 and 33 each open one of two menus, depending on
     * whether that goal is reached or already shown. Ids 20 to 22 choose world command - 20 and
     * open menu 7 + world, so 22 opens menu 9. Ids 23 to 29 choose the stage and open menu 10.
     * Choosing a different world resets the stage and level, and choosing a different stage resets
     * the level.
     */
    private static void handleGameCommand(int command) {
        if (command == 35) {
            if (!bonusShown && !bonusEarned) {
                pushMenu(21);
                return;
            }
            // Only 35 returns early; the other ids fall through the later checks, and their value
            // ranges do not overlap.
            prepareBonusMenu();
            pushMenu(18);
            return;
        }
        if (command == 34) {
            if (!goalShown && !goalReached) {
                pushMenu(20);
            } else {
                pushMenu(17);
            }
        }
        if (command == 33) {
            if (!extraGoalShown && (!goalReached || !extraGoalReached)) {
                pushMenu(19);
            } else {
                pushMenu(16);
            }
        }
        if (command == 19) {
            menuFinished = true;
        }
        if (command == 9) {
            returningFromLevel = true;
            menuFinished = true;
            startLevelPlay();
        }
        switch (command) {
            case 20:
            case 21:
            case 22:
                if (currentWorld != command - 20) {
                    stageIndex = 0;
                    levelIndex = 0;
                }
                currentWorld = command - 20;
                pushMenu(7 + currentWorld);
                break;
            default:
                break;
        }
        if (command >= 23 && command <= 29) {
            if (stageIndex != command - 23) {
                levelIndex = 0;
            }
            stageIndex = command - 23;
            pushMenu(10);
        }
        if (command == 13) {
            retrying = 0;
            changeGameState(5);
            menuFinished = true;
        }
        if (command == 8) {
            // Skipped only at world 0, stage 0, when both indices are zero.
            if (currentWorld + stageIndex != 0) {
                activateItem(5 + currentWorld, 0);
            }
            menuFinished = true;
        }
        if (command == 31) {
            openExtraScreen();
        }
    }

    /**
     * Draws one stage row: a centred label, then one star frame per slot. The label is white, or
     * yellow when focused, and grey when its lock flag is set, which is checked last and so wins.
     * The label index is 33 + world * 6 + level.
     */
    private static void drawLevelRow(int y, int row) {
        batterySaving = false;
        int level = indexOfItem(menuStack[menuSp], row);
        graphics.setColor(0xFFFFFF);
        if (focusItem == level) {
            graphics.setColor(0xFFD200);
        }
        // Locked entries are greyed out
        if (indexTable[711 + (row * 4 + 2)] == 1) {
            graphics.setColor(0x353535);
        }
        drawShadowedText(1024, labels[33 + currentWorld * 6 + level], 64, y, 17);
        int starsY = y + getFontHeight(1024);
        // levelData holds 108 entries per world and 18 per level. Offset +1 is the slot count, +2
        // the stars needed to unlock, and +3 + i*3 + 2 a per-slot threshold.
        int slots = levelData[currentWorld * 108 + level * 18 + 1];
        int bounce = 0;
        for (int i = 0; i < slots; i++) {
            if (focusItem == level) {
                // Only the focused row bobs, and each slot is 45 degrees out of phase with its
                // neighbour. The result is never positive, so stars rise above starsY.
                bounce = -abs(sinTable[(i * 45 + (currentTime >> 2)) % 360]) * 9 >> 17;
            }
            // Stars are spaced 9 pixels apart and centred on x 64; with 3 slots they start at x
            // 51, 60 and 69. The frame index is 38 plus the slot's stored star count.
            drawFrame(38 + saveData[2 + currentWorld * 6 * 5 + level * 5 + i], 64 - (slots * 9 >> 1) + i * 9, starsY + bounce, 20, 0);
            // An extra marker frame is drawn over a slot whose best result is strictly above that
            // slot's threshold in levelData.
            if (getBest(currentWorld, level, i) > levelData[currentWorld * 108 + level * 18 + 3 + i * 3 + 2]) {
                drawFrame(44, 64 - (slots * 9 >> 1) + i * 9 - 1, starsY + 3, 20, 0);
            }
        }
    }

    private static int getStageRowHeight() {
        // The font height of 1024 plus 14 pixels for the star line below it.
        return getFontHeight(1024) + 9 + 1 + 4;
    }

    private static int countStars() {
        int total = 0;
        for (int world = 0; world < 3; world++) {
            for (int level = 0; level < 6; level++) {
                for (int slot = 0; slot < 5; slot++) {
                    total += saveData[2 + world * 6 * 5 + level * 5 + slot];
                }
            }
        }
        return total;
    }

    /**
     * World 0 has 6 stages and the others 5. A world counts as open as soon as any one of its
     * stages is open at the current star total.
     */
    private static boolean isWorldUnlocked(int world) {
        if (unlockAll) {
            return true;
        }
        int count = (world == 0 ? 1 : 0) + 5;
        int stars = countStars();
        for (int level = 0; level < count; level++) {
            if (isLevelUnlocked(world, level, stars)) {
                return true;
            }
        }
        return false;
    }

    // Returns the newly unlocked levels in the high half and newly unlocked worlds in the low half.
    private static int countNewUnlocks(int oldStars, int newStars) {
        int newLevels = 0;
        int newWorlds = 0;
        for (int world = 0; world < 3; world++) {
            int count = (world == 0 ? 1 : 0) + 5;
            int oldOpen = 0;
            int newOpen = 0;
            for (int level = 0; level < count; level++) {
                boolean wasOpen = isLevelUnlocked(world, level, oldStars);
                boolean isOpen = isLevelUnlocked(world, level, newStars);
                if (wasOpen) {
                    oldOpen++;
                }
                if (isOpen) {
                    newOpen++;
                }
                if (!wasOpen && isOpen) {
                    newLevels++;
                }
            }
            if (oldOpen == 0 && newOpen > 0) {
                newWorlds++;
            }
        }
        // For example, 3 newly opened stages that open 1 new world return 0x30001. A world counts
        // as new only if none of its stages were open at oldStars.
        return newLevels << 16 | newWorlds;
    }

    private static boolean isLevelUnlocked(int world, int level, int stars) {
        if (unlockAll) {
            return true;
        }
        // Offset +2 of the level record is the star total needed; equal counts unlock.
        if (stars >= levelData[world * 108 + level * 18 + 2]) {
            return true;
        }
        return false;
    }

    /**
     * Prepares a menu page as it opens. Page 0 after a level picks the next slot, shows pending
     * popups and may rebuild the menu stack down to the current stage. Page 6 sets the world lock
     * flags, and pages 7 to 9 set the stage lock flags of the current world.
     */
    private static void onStateChange(int menuPage) {
        resetKeys();
        if (menuPage == 0) {
            indexTable[837] = 0;
        }
        if (menuPage == 2) {
            indexTable[837] = 2;
        }
        if (menuPage == 0 && returningFromLevel) {
            checkAllEarned();
            int stars = countStars();
            // Staying at 1 when no stars were gained makes the rebuild below reopen the slot menu
            // 10.
            int foundEmpty = 1;
            // Moves on only when the total changed and the slot just played has at least one star.
            if (previousStarTotal != stars && saveData[2 + currentWorld * 6 * 5 + stageIndex * 5 + levelIndex] > 0) {
                int slots = levelData[currentWorld * 108 + stageIndex * 18 + 1];
                foundEmpty = 0;
                // blinkOffset is the star count stored for blinkLevel minus the stars gained since
                // previousStarTotal; blinkTimer keeps it on screen for 2000 time units.
                blinkOffset = saveData[2 + currentWorld * 6 * 5 + stageIndex * 5 + blinkLevel] - (stars - previousStarTotal);
                blinkTimer = 2000;
                // Move to the next slot that has no star yet, else to one with a single star
                for (int i = 0; i < slots; i++) {
                    // Searches from levelIndex, wrapping around, for the first slot with no star.
                    // If there is none, it takes the first slot with one star.
                    if (saveData[2 + currentWorld * 6 * 5 + stageIndex * 5 + (levelIndex + i) % slots] == 0) {
                        foundEmpty = 1;
                        levelIndex = (levelIndex + i) % slots;
                        break;
                    }
                }
                if (foundEmpty == 0) {
                    for (int i = 0; i < slots; i++) {
                        if (saveData[2 + currentWorld * 6 * 5 + stageIndex * 5 + (levelIndex + i) % slots] == 1) {
                            levelIndex = (levelIndex + i) % slots;
                            break;
                        }
                    }
                }
            }
            // Showing menu 5 clears returningFromLevel, so the menu rebuild below is skipped.
            if (starsIncreased) {
                pushMenu(5);
                starsIncreased = false;
                returningFromLevel = false;
            }
            // These three checks are independent, so several popups can be queued in one call.
            // Each of them also cancels the menu rebuild.
            if (!extraGoalShown && goalReached && extraGoalReached) {
                indexTable[845] = 0;
                showPopup(33, 1);
                extraGoalShown = true;
                returningFromLevel = false;
            }
            if (!goalShown && goalReached) {
                indexTable[849] = 0;
                showPopup(34, 1);
                goalShown = true;
                returningFromLevel = false;
            }
            if (!bonusShown && bonusEarned) {
                indexTable[853] = 0;
                showPopup(35, 1);
                bonusShown = true;
                returningFromLevel = false;
            }
            // While rebuildingMenus is set the world, stage and level menus are pushed in order.
            // If every slot of the stage has a star, focus moves to the next stage when it is
            // unlocked and below the limit. For world 1, finishing stage 2 focuses stage 3, since
            // 3 is below 4.
            if (returningFromLevel) {
                rebuildingMenus = true;
                pushMenu(5);
                pushMenu(6);
                pushMenu(7 + currentWorld);
                if (foundEmpty != 0) {
                    pushMenu(10);
                } else {
                    int next = stageIndex + 1;
                    int extra = currentWorld == 0 ? 1 : 0;
                    if (indexTable[711 + ((23 + next) * 4 + 2)] == 0 && next < extra + 5 - 1) {
                        focusItem = next;
                    } else {
                        focusItem = stageIndex;
                    }
                }
                rebuildingMenus = false;
            }
            returningFromLevel = false;
        }
        // Writes the lock flag of each world item, ids 20 to 22, from isWorldUnlocked and focuses
        // the current world.
        if (menuPage == 6) {
            focusItem = currentWorld;
            for (int world = 0; world < 3; world++) {
                if (isWorldUnlocked(world)) {
                    indexTable[711 + ((20 + world) * 4 + 2)] = 0;
                } else {
                    indexTable[711 + ((20 + world) * 4 + 2)] = 1;
                }
            }
        }
        // Menus 7, 8 and 9 are the stage menus of worlds 0, 1 and 2, the same ids
        // handleGameCommand pushes as 7 + currentWorld.
        if (menuPage == 7 || menuPage == 8 || menuPage == 9) {
            int stars = countStars();
            int count = (currentWorld == 0 ? 1 : 0) + 5;
            for (int level = 0; level < count; level++) {
                if (isLevelUnlocked(currentWorld, level, stars)) {
                    indexTable[711 + ((23 + level) * 4 + 2)] = 0;
                } else {
                    indexTable[711 + ((23 + level) * 4 + 2)] = 1;
                }
            }
            focusItem = stageIndex;
        }
    }
}
