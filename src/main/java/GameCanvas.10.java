/*
 * A full-screen game canvas that keeps all menu, progress and animation state in static fields
 * shared across its methods. handleKey turns activated menu item ids into screen changes, setMode
 * rebuilds lock flags and awards when a screen is entered, handleInput reacts to keys on the
 * current screen, and drawScreen draws each screen over a background from drawTransition. Progress
 * comes from one result byte per level slot in options at 3 + world * 30 + column * 5 + slot,
 * compared against per-column data in levelData at world * 108 + column * 18. Lock flags for menu
 * items sit in indexTable at 331 + id * 4 + 2.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Game canvas: key and screen-state handling, level-select and transition drawing,
// and progress helpers.
public final class GameCanvas extends FullCanvas implements Runnable {
    public static short[][] palettes;
    public static int fadeLevel;
    public static int frameCount;
    /**
     * The ASCII bytes of the PNG chunk type names IEND and IDAT.
     */
    public static final byte[] chunkTypeIEND = "IEND".getBytes();
    public static final byte[] chunkTypeIDAT = "IDAT".getBytes();
    public static int cardIndex;
    public static int blinkTimer;
    public static boolean[] soundFlags;
    public static boolean soundsAreLoaded = false;
    /**
     * In MIDP constants, 64, 1 and 16 are the proportional face, bold style and large size.
     */
    public static Font fontLargeBold = Font.getFont(64, 1, 16);
    public static Graphics currentGraphics = null;
    public static int clipWidth = 176;
    public static int cursor;
    public static int clockTime;
    public static int frameDelta;
    public static boolean paused;
    public static int averageDelta;
    public static int keyRepeat;
    /**
     * Holds one result byte per level slot from index 3 on, at 3 + world * 30 + column * 5 + slot.
     * drawLevelSelect draws the value as image 32 + value, and onScreenEvent counts 1 and 2 as its
     * two medal grades.
     */
    public static byte[] options;
    /**
     * Menu item flags are read and written at 331 + id * 4 + 2. For example, index 465 is item 33,
     * since 331 + 33 * 4 + 2 = 465.
     */
    public static short[] indexTable;
    public static int loadingDots;
    public static int loadedPack = -1;
    public static String[] texts = new String[275];
    public static int[] keyCodes = new int[20];
    public static int keyQueueSize = 0;
    public static Graphics graphics;
    public static boolean repaintRequested = false;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean hidden;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static int lastKeyTime;
    public static boolean idle;
    public static boolean resumeGame;
    public static boolean confirmActive;
    public static int confirmItem;
    /**
     * Screen stack: menuStack[menuDepth] is the screen currently shown, and drawing and input
     * branch on it.
     */
    public static int[] menuStack = new int[9];
    public static int menuDepth;
    public static int selectedIndex;
    public static int menuType;
    public static int menuParam;
    public static int highlightY;
    public static int scrollLimit;
    public static String[] messages = new String[150];
    public static int[] sinTable;
    public static short[] mapCells;
    public static int animPhase;
    public static int animCounter;
    public static int camTimeline;
    public static int dashCount;
    public static int menuStep;
    public static int camGoalX;
    public static int camMinX;
    public static int camMaxY;
    public static int cursorStep;
    public static int labelPos;
    public static int currentSprite;
    public static int resetStep;
    public static short[] cellData;
    public static int[] levelCells;
    public static int currentStage;
    public static int coinCount;
    /**
     * Star total taken before a level is played. setMode compares it with totalStars afterwards to
     * detect a new result.
     */
    public static int starsAtStart;
    /**
     * Per column there are 18 ints at world * 108 + column * 18. Entry 1 is the slot count, entry
     * 2 the star threshold that opens the column, and 3 + slot * 3 + 2 the target that a best
     * score must beat to earn the marker.
     */
    public static int[] levelData;
    /**
     * Set when a level is started from the menu through item 9. setMode(0) uses it once to run the
     * post-level awards.
     */
    public static boolean levelLaunched;
    public static boolean rankChanged;
    public static int world;
    public static int stage;
    public static int level;
    public static int lastLevel;
    /**
     * Slot value shown instead of the current one on lastLevel while resultTimer is above 0, so
     * the old icon can blink.
     */
    public static int previousMedal;
    public static int resultTimer;
    public static boolean allPlayed;
    public static boolean allCompleted;
    public static boolean allRecords;
    public static boolean masterRank;
    public static boolean completedRank;
    public static boolean playedRank;
    /**
     * Held true only while setMode reopens the menu stack. onScreenEvent(5) tests it to skip
     * alignY.
     */
    public static boolean bombFlag;
    /**
     * Position in the six-key sequence on screen 5. A negative value means the sequence has been
     * completed.
     */
    public static int codeIndex;
    public static boolean cheatUnlocked;
    public static int goldCount;
    public static int silverCount;
    public static int cutsceneTick;
    /**
     * bonusA and bonusB are the blend start values, bonusC is the current background style, and
     * bonusD counts down from 1000 by frame time during a transition.
     */
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    public static int bonusD;
    /**
     * Background drawn by drawTransition: 3 selects drawBackdrop and anything else the stripes.
     * drawFade style 2 uses per-world colours only while this is 2.
     */
    public static int transitionSource;

    private static void handleKey(final int key) {
        // Items 35, 34 and 33 open their reward screens (18, 17, 16) once the matching flags are
        // set, and otherwise open a fallback screen (21, 20, 19).
        if (key == 35) {
            if (GameCanvas.playedRank || GameCanvas.allPlayed) {
                prepareExtraScreen();
                openMenu(18);
            } else {
                openMenu(21);
            }
        } else if (key == 34) {
            if (GameCanvas.completedRank || GameCanvas.allCompleted) {
                openMenu(17);
            } else {
                openMenu(20);
            }
        }
        if (key == 33) {
            // Screen 16 needs both allCompleted and allRecords, or the sticky masterRank flag, so
            // it stays open after the flags change.
            if (GameCanvas.masterRank || (GameCanvas.allCompleted && GameCanvas.allRecords)) {
                openMenu(16);
            } else {
                openMenu(19);
            }
        }
        if (key == 19) {
            GameCanvas.resumeGame = true;
        }
        // levelLaunched is picked up by setMode(0) when the menu is shown again after the level.
        if (key == 9) {
            GameCanvas.levelLaunched = true;
            GameCanvas.resumeGame = true;
            recheckLevel();
        }
        switch (key) {
            // Items 20 to 22 pick world 0 to 2. Changing world resets stage and level to 0 so they
            // stay in range for the new world, then the world's stage list (screen 7, 8 or 9)
            // opens.
            case 20:
            case 21:
            case 22: {
                if (GameCanvas.world != key - 20) {
                    GameCanvas.level = (GameCanvas.stage = 0);
                }
                GameCanvas.world = key - 20;
                openMenu(7 + GameCanvas.world);
                break;
            }
        }
        // Items 23 to 29 pick column 0 to 6. A different column resets level to 0, because slot
        // counts differ between columns, and then the level select screen 10 opens.
        if (key >= 23 && key <= 29) {
            if (GameCanvas.stage != key - 23) {
                GameCanvas.level = 0;
            }
            GameCanvas.stage = key - 23;
            openMenu(10);
        }
        // Item 13 clears the coin count before switching the state to 5.
        if (key == 13) {
            GameCanvas.coinCount = 0;
            setState(5);
            GameCanvas.resumeGame = true;
        }
        if (key == 8) {
            // Only world 0, column 0 skips alignY. Every other level realigns to row 4 +
            // world.
            if (GameCanvas.world + GameCanvas.stage != 0) {
                alignY(4 + GameCanvas.world, 0);
            }
            GameCanvas.resumeGame = true;
        }
        if (key == 31) {
            resetGame();
        }
    }

    /**
     * Draws one level entry at y = rowY. Its title is in white, in yellow when focused, and in grey
     * when its item is flagged as locked. Below the title is one icon per slot, with a marker
     * where the best result beats the level target.
     */
    private static void drawLevelRow(final int rowY, int column) {
        GameCanvas.idle = false;
        // column arrives as an item id and is turned into its row position in the current card. All
        // later lookups use that position; the lock flag is that of column item 23 + position.
        column = findMenuItem(GameCanvas.menuStack[GameCanvas.menuDepth], column);
        GameCanvas.graphics.setColor(16777215);
        if (GameCanvas.selectedIndex == column) {
            GameCanvas.graphics.setColor(16765440);
        }
        // Item flags live at indexTable[331 + id * 4 + 2]. A value of 1 means the item is locked.
        if (GameCanvas.indexTable[331 + ((23 + column) * 4 + 2)] == 1) {
            GameCanvas.graphics.setColor(3487029);
        }
        drawText(512, GameCanvas.texts[33 + GameCanvas.world * 6 + column], 88, rowY, 17);
        int iconY = rowY + getFontHeight(512);
        // Entry 1 of the column's levelData block is its slot count.
        final int slotCount = GameCanvas.levelData[GameCanvas.world * 108 + column * 18 + 1];
        int bobY = 0;
        for (int i = 0; i < slotCount; ++i) {
            // The focused row's icons bob upward only, because the sine value is made absolute and
            // then negated. Each icon is 45 table steps out of phase with its neighbour, and the
            // index wraps modulo 360.
            if (GameCanvas.selectedIndex == column) {
                bobY = -abs(GameCanvas.sinTable[(i * 45 + (GameCanvas.clockTime >> 2)) % 360]) * 14 >> 17;
            }
            // Icons are 13 px apart and centred on x = 88. With 3 slots, 3 * 13 >> 1 = 19, so the
            // icons sit at x = 69, 82 and 95. The image id is 32 plus the slot's stored result.
            drawImage(32 + GameCanvas.options[3 + GameCanvas.world * 6 * 5 + column * 5 + i], 88 - (slotCount * 13 >> 1) + i * 13, iconY + bobY, 20, 0);
            // The marker (image 38) is drawn 4 px below the icon's top when the best score beats
            // the target at entry 3 + i * 3 + 2.
            if (getBest(GameCanvas.world, column, i) > GameCanvas.levelData[GameCanvas.world * 108 + column * 18 + 3 + i * 3 + 2]) {
                drawImage(38, 88 - (slotCount * 13 >> 1) + i * 13, iconY + 4, 20, 0);
            }
        }
    }

    /**
     * Row height is the title font height plus 14 for the icon row and 5 px of spacing, matching
     * the icon offset used in drawLevelRow.
     */
    private static int itemRowHeight() {
        return getFontHeight(512) + 14 + 1 + 4;
    }

    /**
     * Sums every options slot value over 3 worlds × 6 columns × 5 slots. Slot (w, c, s) is at 3
     * + w * 30 + c * 5 + s. That sum is the progress total compared against unlock thresholds.
     */
    private static int totalStars() {
        int n = 0;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 6; ++j) {
                for (int k = 0; k < 5; ++k) {
                    n += GameCanvas.options[3 + i * 6 * 5 + j * 5 + k];
                }
            }
        }
        return n;
    }

    /**
     * Reports whether world n has at least one open column at the current star total. World 0 has
     * 6 columns and the others 5, so for n = 0 columns 0 to 5 are tried. With cheatUnlocked every
     * world counts as open.
     */
    private static boolean hasMoves(final int n) {
        if (GameCanvas.cheatUnlocked) {
            return true;
        }
        int n2 = 0;
        if (n == 0) {
            n2 = 1;
        }
        final int n3 = n2 + 5;
        final int stars = totalStars();
        int n4 = 0;
        while (true) {
            if (n4 >= n3) {
                break;
            }
            if (isCellOpen(n, n4, stars)) {
                return true;
            }
            ++n4;
        }
        return false;
    }

    // Returns the levels opened by going from total i to total j in the high 16 bits,
    // and the worlds newly opened in the low bits.
    private static int compareBoards(int i, int j) {
        int n = 0;
        int n2 = 0;
        // Uses the same per-world column counts as hasMoves. A world counts as newly opened only
        // when none of its columns is open at total i and at least one is open at total j.
        for (int k = 0; k < 3; ++k) {
            int n3 = 0;
            if (k == 0) {
                n3 = 1;
            }
            final int n4 = n3 + 5;
            int n5 = 0;
            int n6 = 0;
            int m = 0;
            while (true) {
                if (m >= n4) {
                    break;
                }
                final boolean cellOpen = isCellOpen(k, m, i);
                final boolean cellOpen2 = isCellOpen(k, m, j);
                if (cellOpen) {
                    ++n5;
                }
                if (cellOpen2) {
                    ++n6;
                }
                if (!cellOpen && cellOpen2) {
                    ++n;
                }
                ++m;
            }
            if (n5 == 0 && n6 > 0) {
                ++n2;
            }
        }
        // For example, if a single column with threshold 10 is crossed, going from i = 8 to j = 12
        // and opening world 1's first column, the result is 1 << 16 | 1 = 65537. With
        // cheatUnlocked both totals open everything, so the result is 0.
        return n << 16 | n2;
    }

    /**
     * A column is open when the star total reaches entry 2 of its levelData block, or when the
     * cheat is active.
     */
    private static boolean isCellOpen(final int worldIndex, final int stageIndex, final int stars) {
        return GameCanvas.cheatUnlocked || stars >= GameCanvas.levelData[worldIndex * 108 + stageIndex * 18 + 2];
    }

    private static void setMode(final int n) {
        // Queued keys are dropped so that a key pressed on the previous screen does not act on
        // this one.
        clearKeys();
        if (n == 0) {
            // 457 is the flag slot of item 31 (331 + 31 * 4 + 2). Mode 0 writes 0 and mode 2
            // writes 2 there.
            GameCanvas.indexTable[457] = 0;
        }
        if (n == 2) {
            GameCanvas.indexTable[457] = 2;
        }
        // levelLaunched marks a return from a played level. It is cleared on every path at the end,
        // so the award runs once.
        if (n == 0 && GameCanvas.levelLaunched) {
            checkProgress();
            final int stars = totalStars();
            // i = 1 means return to the level select for this column. It is cleared below when the
            // column has no unplayed slot left, and then the stage list focuses the next column
            // instead.
            int i = 1;
            // The total changed and the current slot already has a result. previousMedal stores the
            // slot's previous value so the old icon can blink for 2000 time units.
            if (GameCanvas.starsAtStart != stars && GameCanvas.options[3 + GameCanvas.world * 6 * 5 + GameCanvas.stage * 5 + GameCanvas.level] > 0) {
                final int n2 = GameCanvas.levelData[GameCanvas.world * 108 + GameCanvas.stage * 18 + 1];
                i = 0;
                // The rise in stars is taken off the slot's current value to recover its earlier
                // one. For example, a slot now at 2 after a gain of 1 gives a previousMedal of 1.
                GameCanvas.previousMedal = GameCanvas.options[3 + GameCanvas.world * 6 * 5 + GameCanvas.stage * 5 + GameCanvas.lastLevel] - (stars - GameCanvas.starsAtStart);
                GameCanvas.resultTimer = 2000;
                // Searches the slots cyclically from the current level for an unplayed one (value
                // 0). With 3 slots, level = 2 and values [1, 0, 2], it checks index 2, then 0,
                // then 1 and moves level to 1.
                for (int j = 0; j < n2; ++j) {
                    if (GameCanvas.options[3 + GameCanvas.world * 6 * 5 + GameCanvas.stage * 5 + (GameCanvas.level + j) % n2] == 0) {
                        i = 1;
                        GameCanvas.level = (GameCanvas.level + j) % n2;
                        break;
                    }
                }
                // Every slot has a result, so level moves to the first slot, searching the same
                // way, that holds value 1.
                if (i == 0) {
                    for (int k = 0; k < n2; ++k) {
                        if (GameCanvas.options[3 + GameCanvas.world * 6 * 5 + GameCanvas.stage * 5 + (GameCanvas.level + k) % n2] == 1) {
                            GameCanvas.level = (GameCanvas.level + k) % n2;
                            break;
                        }
                    }
                }
            }
            // A rank change shows screen 5 alone and clears levelLaunched, which skips the menu
            // rebuild below.
            if (GameCanvas.rankChanged) {
                openMenu(5);
                GameCanvas.rankChanged = false;
                GameCanvas.levelLaunched = false;
            }
            // Each reward fires once. It clears its item's lock flag, opens the reward via
            // selectMenuItem, sets its done flag and cancels the normal menu rebuild.
            if (!GameCanvas.masterRank && GameCanvas.allCompleted && GameCanvas.allRecords) {
                GameCanvas.indexTable[465] = 0;
                selectMenuItem(33, 1);
                GameCanvas.masterRank = true;
                GameCanvas.levelLaunched = false;
            }
            if (!GameCanvas.completedRank && GameCanvas.allCompleted) {
                GameCanvas.indexTable[469] = 0;
                selectMenuItem(34, 1);
                GameCanvas.completedRank = true;
                GameCanvas.levelLaunched = false;
            }
            if (!GameCanvas.playedRank && GameCanvas.allPlayed) {
                GameCanvas.indexTable[473] = 0;
                selectMenuItem(35, 1);
                GameCanvas.playedRank = true;
                GameCanvas.levelLaunched = false;
            }
            // Rebuilds the stack as 5, 6, then the world's stage list, so Back leads through the
            // normal path. Screen 10 is added on top only when a slot is left to play.
            if (GameCanvas.levelLaunched) {
                GameCanvas.bombFlag = true;
                openMenu(5);
                openMenu(6);
                openMenu(7 + GameCanvas.world);
                if (i != 0) {
                    openMenu(10);
                }
                else {
                    // World 0 has 6 columns. The next column is focused only if its item flag
                    // shows it unlocked and it exists. Otherwise the column just played stays
                    // focused.
                    final int nextStage = GameCanvas.stage + 1;
                    int n3 = 0;
                    if (GameCanvas.world == 0) {
                        n3 = 1;
                    }
                    if (GameCanvas.indexTable[331 + ((23 + nextStage) * 4 + 2)] == 0 && nextStage < n3 + 5) {
                        GameCanvas.selectedIndex = nextStage;
                    }
                    else {
                        GameCanvas.selectedIndex = GameCanvas.stage;
                    }
                }
                GameCanvas.bombFlag = false;
            }
            GameCanvas.levelLaunched = false;
        }
        // The world list locks item 20 + world whenever hasMoves finds no open column in that
        // world.
        if (n == 6) {
            GameCanvas.selectedIndex = GameCanvas.world;
            for (int l = 0; l < 3; ++l) {
                if (hasMoves(l)) {
                    GameCanvas.indexTable[331 + ((20 + l) * 4 + 2)] = 0;
                }
                else {
                    GameCanvas.indexTable[331 + ((20 + l) * 4 + 2)] = 1;
                }
            }
        }
        // Stage lists 7 to 9 refresh the lock flags of items 23 + column from the current star
        // total, then focus the current column.
        if (n == 7 || n == 8 || n == 9) {
            final int stars = totalStars();
            int n4 = 0;
            while (true) {
                int n6 = 0;
                if (GameCanvas.world == 0) {
                    n6 = 1;
                }
                if (n4 >= n6 + 5) {
                    break;
                }
                if (isCellOpen(GameCanvas.world, n4, stars)) {
                    GameCanvas.indexTable[331 + ((23 + n4) * 4 + 2)] = 0;
                }
                else {
                    GameCanvas.indexTable[331 + ((23 + n4) * 4 + 2)] = 1;
                }
                ++n4;
            }
            GameCanvas.selectedIndex = GameCanvas.stage;
        }
        System.gc();
    }

    private static void drawLevelSelect() {
        // Top y of the icon row: 57, or 12 plus the small font height when menuType is 1.
        int n = 4 + ((GameCanvas.menuType != 1) ? 53 : (8 + getFontHeight(0)));
        final int n2 = GameCanvas.levelData[GameCanvas.world * 108 + GameCanvas.stage * 18 + 1];
        int i = 14;
        for (int j = 0; j < n2; ++j) {
            i += getImageWidth(20 + j);
        }
        // The gap n3 splits what is left of 166 px into 6 parts, and the total width adds n2 + 1
        // gaps to the 14 px margin and the icon widths. For example, 3 icons of width 20 give i =
        // 74, n3 = 15, a total of 134 and a left edge of 88 - 67 = 21.
        final int n3 = (166 - i) / 6;
        i = n3 * (n2 + 1) + i;
        int n4 = 0;
        // The blink phase flips every 500 clockTime units and drives the arrows and the ghost
        // icon alike.
        if ((GameCanvas.clockTime / 500 & 0x1) == 0x0) {
            n4 = 1;
        }
        final boolean b = n4 != 0;
        int n5 = 0;
        if (b) {
            // The arrows (image 39) go at the left edge and after the last icon, and are only
            // drawn in the blink-on phase.
            drawImage(39, 88 - (i >> 1) + 0, n, 17, 4);
        }
        // The first icon's centre is 7 px of margin plus one gap from the left edge.
        int n6 = 0 + (7 + n3);
        int n7 = 0;
        // resultTimer counts down by frame time. When it expires, previousMedal is cleared so the stale value
        // is not shown again.
        if (GameCanvas.resultTimer > 0) {
            GameCanvas.resultTimer -= GameCanvas.frameDelta;
            if (GameCanvas.resultTimer <= 0) {
                GameCanvas.previousMedal = 0;
            }
        }
        int n8 = 0;
        while (true) {
            if (n8 >= n2) {
                break;
            }
            // The focused icon gets a white frame n3 wide and 18 tall, centred on it and starting
            // 2 px above.
            if (n8 == GameCanvas.level) {
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawRect(88 - (i >> 1) + n6 - (n3 >> 1), n - 2, n3, 18);
            }
            drawImage(20 + n8, 88 - (i >> 1) + n6, n, 17, 0);
            // Unfocused icons show their small result image 19 px below. The focused icon's x is
            // kept in n5, and its larger result image is drawn under the row afterwards.
            if (n8 != GameCanvas.level) {
                if (n8 == GameCanvas.lastLevel && GameCanvas.resultTimer > 0 && (GameCanvas.clockTime / 500 & 0x1) == 0x0) {
                    drawImage(32 + GameCanvas.previousMedal, 88 - (i >> 1) + n6, n + 14 + 5, 17, 0);
                }
                else {
                    drawImage(32 + GameCanvas.options[3 + GameCanvas.world * 6 * 5 + GameCanvas.stage * 5 + n8], 88 - (i >> 1) + n6, n + 14 + 5, 17, 0);
                }
            }
            else {
                n5 = 88 - (i >> 1) + n6;
            }
            n6 += getImageWidth(20 + n8) + n3;
            ++n8;
        }
        if (b) {
            drawImage(39, 88 - (i >> 1) + n6, n, 17, 0);
        }
        n += 19;
        if (GameCanvas.level == GameCanvas.lastLevel && GameCanvas.resultTimer > 0 && (GameCanvas.clockTime / 500 & 0x1) == 0x0) {
            drawImage(35 + GameCanvas.previousMedal, n5, n, 17, 0);
        }
        else {
            drawImage(35 + GameCanvas.options[3 + GameCanvas.world * 6 * 5 + GameCanvas.stage * 5 + GameCanvas.level], n5, n, 17, 0);
        }
        // The best-score line is skipped for world 0, column 0.
        if (GameCanvas.world != 0 || GameCanvas.stage != 0) {
            int k = 0;
            n += 41;
            final String string = new StringBuffer().append(getBest(GameCanvas.world, GameCanvas.stage, GameCanvas.level)).toString();
            k += getDigitsWidth(string);
            // Marker and digits are centred together: the marker is left-anchored at 88 - k / 2
            // and the digits right-anchored at 88 + k / 2, where k is the digit width plus 13 when
            // the marker shows.
            if (getBest(GameCanvas.world, GameCanvas.stage, GameCanvas.level) > GameCanvas.levelData[GameCanvas.world * 108 + GameCanvas.stage * 18 + 3 + GameCanvas.level * 3 + 2]) {
                k += 13;
                drawImage(38, 88 - (k >> 1), n, 20, 0);
            }
            drawDigits(string, 88 + (k >> 1), n, 24);
        }
        drawSoftKeyLabels(4, 5);
    }

    private static void drawScreen(final int n) {
        // Screen 18 draws only renderFrame. The other screens listed draw the animated background
        // first, then their panel and soft-key labels.
        switch (n) {
            case 5: {
                drawTransition();
                drawScorePanel();
                drawSoftKeyLabels(51, 5);
                return;
            }
            case 18: {
                renderFrame();
                return;
            }
            case 10: {
                drawTransition();
                drawLevelSelect();
                return;
            }
            case 16:
            case 17: {
                drawTransition();
                drawBonusPanel();
                drawSoftKeyLabels(-1, 5);
                break;
            }
        }
    }

    /**
     * n is the key and n2 the current screen. b enables the two scroll keys after the
     * screen-specific handling.
     */
    private static void handleInput(final int n, final int n2) {
        // Entering this key sequence on screen 5 unlocks every level.
        final int[] array = {100, 101, 106, 102, 101, 105};
        boolean b = false;
        switch (n2) {
            case 5: {
                if (keyMatches(n, 196608)) {
                    selectMenuItem(14, 1);
                }
                else if (keyMatches(n, 43)) {
                    selectMenuItem(10, 1);
                }
                else if (GameCanvas.codeIndex >= 0 && keyMatches(n, array[GameCanvas.codeIndex])) {
                    if (++GameCanvas.codeIndex == 6) {
                        // After completion codeIndex goes negative as long as clockTime is
                        // positive, which stops further matching. Keys then fall through to the
                        // reset branch, which sets it back to 0.
                        GameCanvas.codeIndex = -GameCanvas.clockTime;
                        GameCanvas.cheatUnlocked = true;
                    }
                }
                else {
                    GameCanvas.codeIndex = 0;
                }
                b = true;
                break;
            }
            case 10: {
                if (keyMatches(n, 196608)) {
                    selectMenuItem(19, 1);
                }
                else if (keyMatches(n, 43)) {
                    selectMenuItem(10, 1);
                }
                // The two step keys cycle level through the column's slots with wraparound. With 3
                // slots, stepping down from 0 gives 2 and stepping up from 2 gives 0.
                if (keyMatches(n, 196617) && --GameCanvas.level < 0) {
                    GameCanvas.level = GameCanvas.levelData[GameCanvas.world * 108 + GameCanvas.stage * 18 + 1] - 1;
                }
                if (keyMatches(n, 196620) && ++GameCanvas.level > GameCanvas.levelData[GameCanvas.world * 108 + GameCanvas.stage * 18 + 1] - 1) {
                    GameCanvas.level = 0;
                }
                break;
            }
            case 16:
            case 17: {
                if (keyMatches(n, 43)) {
                    selectMenuItem(10, 1);
                }
                b = true;
                break;
            }
            case 18: {
                if (keyMatches(n, 43)) {
                    stopAllSounds();
                    selectMenuItem(10, 1);
                }
                // While stage 99 is running on screen 18, scrolling is enabled and the key that
                // would start it again is not handled.
                if (GameCanvas.currentStage == 99) {
                    b = true;
                    break;
                }
                if (keyMatches(n, 196608)) {
                    stopAllSounds();
                    startStage(99);
                }
                break;
            }
        }
        if (b) {
            if (keyMatches(n, 196623)) {
                moveScroll(1);
            }
            if (keyMatches(n, 49)) {
                moveScroll(3);
            }
        }
    }

    private static void onScreenEvent(final int n) {
        // Tallies slots with value 1 and 2. The total weighs a 2 double and picks the ranking text
        // via rankFor.
        if (n == 5) {
            // Both tallies are cleared first because they are rebuilt from scratch each time
            // screen 5 is entered.
            GameCanvas.goldCount = (GameCanvas.silverCount = 0);
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 6; ++j) {
                    for (int k = 0; k < 5; ++k) {
                        final byte b;
                        if ((b = GameCanvas.options[3 + i * 6 * 5 + j * 5 + k]) == 1) {
                            ++GameCanvas.silverCount;
                        }
                        else if (b == 2) {
                            ++GameCanvas.goldCount;
                        }
                    }
                }
            }
            GameCanvas.cutsceneTick = 0;
            // For example, 4 slots at value 2 and 3 at value 1 give a score of 11, so the text
            // shown is texts[71 + rankFor(11)].
            layoutText(512, GameCanvas.texts[71 + rankFor(GameCanvas.goldCount * 2 + GameCanvas.silverCount)], 5, 106, 166, 207 - getFontHeight(0) - 104 + 2, 0, 0, 8, true);
            if (!GameCanvas.bombFlag) {
                alignY(0, 1);
            }
        }
        else if (n == 17) {
            // Screens 17 and 16 each show their own caption text.
            showCaption(91);
        }
        else if (n == 16) {
            showCaption(90);
        }
    }

    /**
     * Linear blend from the value from at pos = 0 to the value to at pos = range. For example,
     * lerp(0, 48, 128, 255) = 24. range must not be 0.
     */
    private static int lerp(final int from, final int to, final int pos, final int range) {
        return ((range - pos) * from + pos * to) / range;
    }

    /**
     * n scales size, with 512 as full scale. n2 opens a gap at the centre and n3 shrinks the
     * height. n4 chooses the style: 0 is a gradient band, 1 is stripes in fixed colours, and 2 is
     * stripes in colours chosen by world.
     */
    private static void drawFade(final int n, final int n2, final int n3, final int n4, final boolean b) {
        final int[] array = new int[2];
        switch (n4) {
            case 1: {
                array[0] = 12586253;
                array[1] = 10783884;
                break;
            }
            case 2: {
                int n5 = 0;
                // On the world list (screen 6) the colours follow the focused world, elsewhere the
                // current world. Both only apply while transitionSource is 2; otherwise the world
                // 0 colours are used.
                if (GameCanvas.menuStack[GameCanvas.menuDepth] == 6 && GameCanvas.transitionSource == 2) {
                    n5 = GameCanvas.selectedIndex;
                }
                else if (GameCanvas.transitionSource == 2) {
                    n5 = GameCanvas.world;
                }
                switch (n5) {
                    case 0: {
                        array[0] = 1123254;
                        array[1] = 4508;
                        break;
                    }
                    case 1: {
                        array[0] = 36320;
                        array[1] = 26039;
                        break;
                    }
                    case 2: {
                        array[0] = 27243;
                        array[1] = 20814;
                        break;
                    }
                }
                break;
            }
        }
        // n6 is the drawn height, n7 half the centre gap and n8 the stripe width. drawTransition's
        // call drawFade(500, 0, 0, 2) gives n6 = 203, n7 = 0 and n8 = 10.
        final int n6 = (255 - n3) * n * 208 / 255 / 512;
        final int n7 = n2 * n * 88 / 255 / 512;
        final int n8 = 22 * n / 512;
        int n9 = 0;
        int n11;
        if (n4 != 0) {
            int n10;
            // n10 is where the solid part of each stripe begins and n11 is the top of its
            // gradient, which is half of n10. For n6 = 208 in style 2, n10 = 26 + 26 = 52 and n11
            // = 26.
            if (n4 == 2) {
                n10 = (n6 >> 3) + (n6 >> 3);
            }
            else {
                n10 = (n6 >> 2) + (n6 >> 5);
            }
            n11 = n10 >> 1;
            // Stripes are laid outward from the centre gap in both directions, alternating the two
            // colours. The left side starts with colour 0 and the right with colour 1. Each stripe
            // is a darkened-to-full gradient above a solid fill down to y = 208.
            int n12 = 88 - n7;
            while (true) {
                if (n12 <= 0) {
                    break;
                }
                fillGradient(n12 - n8, n11, n8, n10 - n11, blendColor(array[n9 & 0x1], 0, 200), array[n9 & 0x1], 3, 1);
                GameCanvas.graphics.setColor(array[n9++ & 0x1]);
                GameCanvas.graphics.fillRect(n12 - n8, n10, n8, 208 - n10);
                n12 -= n8;
            }
            int n14 = 1;
            int n15 = 88 + n7;
            while (n15 < 176) {
                fillGradient(n15, n11, n8, n10 - n11, blendColor(array[n14 & 0x1], 0, 200), array[n14 & 0x1], 3, 1);
                GameCanvas.graphics.setColor(array[n14++ & 0x1]);
                GameCanvas.graphics.fillRect(n15, n10, n8, 208 - n10);
                n15 += n8;
            }
        }
        else if (n3 != 255) {
            // When n3 is 255 the band is skipped entirely.
            n11 = 104 * n / 255;
            fillGradient(0, n6 - 104 - 104 * n / 255, 176, n11 + 104, 16, 16711680, 12, 1);
        }
        // The tile row (image 47 every 8 px, end caps image 46) sits at y = n6, and its ends slide
        // outward as n6 grows. At n6 = 0 the tiles run from x = 48 to below 128; at n6 = 255 they
        // span the whole width and the caps leave the screen.
        if (n4 == 0 && (GameCanvas.inGame || !GameCanvas.gameStarted) && !b) {
            final int lerp = lerp(0, 48, n6, 255);
            int n16 = -lerp + 48;
            while (true) {
                if (n16 >= 176 + lerp - 48) {
                    break;
                }
                drawImage(47, n16, n6, 20, 0);
                n16 += 8;
            }
            drawImage(46, -lerp, n6, 20, 0);
            drawImage(46, 176 + lerp, n6, 24, 4);
        }
    }

    private static void drawTransition() {
        if (GameCanvas.menuStack[GameCanvas.menuDepth] == 18 && GameCanvas.currentStage != 99) {
            return;
        }
        int c = 0;
        // Each screen maps to a background style c: 0 on the root, 1 on screens 1, 2, 4 and 15, 2
        // on stage and level screens, and 3 on screen 5.
        switch (GameCanvas.menuStack[GameCanvas.menuDepth]) {
            case 0: {
                c = 0;
                break;
            }
            case 1:
            case 4:
            case 15: {
                c = 1;
                break;
            }
            case 2: {
                c = 1;
                // Screen 2 snaps the transition: with bonusC = 1 and bonusD = 0 the blend lands at
                // style 1's end values at once (lerp 0, lerp2 255), and no new transition starts.
                GameCanvas.bonusC = 1;
                GameCanvas.bonusD = 0;
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 16:
            case 17:
            case 18: {
                c = 2;
                break;
            }
            case 5: {
                c = 3;
                break;
            }
            default: {
                c = 0;
                break;
            }
        }
        // An open confirmation forces style 1 on every screen except the root.
        if (GameCanvas.confirmActive && GameCanvas.menuStack[GameCanvas.menuDepth] != 0) {
            c = 1;
        }
        int n = 0;
        int n2 = 0;
        // n and n2 are the end values for the current style, used as the targets of the blend.
        switch (GameCanvas.bonusC) {
            case 0: {
                n = 0;
                n2 = 0;
                break;
            }
            case 1: {
                n = 255;
                n2 = 0;
                break;
            }
            case 2:
            case 3:
            case 4: {
                n = 255;
                n2 = 155;
                break;
            }
        }
        int lerp = 0;
        int lerp2 = 0;
        // For styles 2 to 4 the stripe blend runs in two halves: from bonusB down to 0 while
        // bonusD falls from 1000 to 500, then from 0 up to n2 as it falls from 500 to 0. Other
        // styles blend linearly over the full 1000.
        if (c == 2 || c == 3 || c == 4) {
            if (GameCanvas.bonusD > 500) {
                lerp = lerp(GameCanvas.bonusB, 0, 1000 - GameCanvas.bonusD, 500);
            }
            else {
                lerp = lerp(0, n2, 1000 - GameCanvas.bonusD - 500, 500);
            }
        }
        else {
            lerp = lerp(GameCanvas.bonusB, n2, 1000 - GameCanvas.bonusD, 1000);
        }
        lerp2 = lerp(GameCanvas.bonusA, n, 1000 - GameCanvas.bonusD, 1000);
        // The countdown uses frame time, so transition speed does not depend on frame rate. It is
        // clamped at 0 so the blends above stay within range.
        GameCanvas.bonusD -= GameCanvas.frameDelta;
        if (GameCanvas.bonusD < 0) {
            GameCanvas.bonusD = 0;
        }
        if (GameCanvas.transitionSource == 3) {
            drawBackdrop();
        }
        else {
            drawFade(500, 0, 0, 2, false);
        }
        // On a style change the old targets become the new start values and the countdown restarts
        // at 1000. The blend values for this frame were already computed from the previous state.
        if (c != GameCanvas.bonusC) {
            GameCanvas.transitionSource = GameCanvas.bonusC;
            GameCanvas.bonusD = 1000;
            GameCanvas.bonusA = n;
            GameCanvas.bonusB = n2;
            GameCanvas.bonusC = c;
        }
        // Halfway through the transition the background switches to the new style, which decides
        // whether drawBackdrop or the stripes are drawn next frame.
        if (GameCanvas.bonusD < 500 && c != 0) {
            GameCanvas.transitionSource = c;
        }
        if (lerp != 255) {
            // As lerp grows, these stripes get smaller (n = 450 - lerp) and part further from the
            // centre (n2 = lerp * 2).
            drawFade(450 - lerp, lerp * 2, 0, 1, false);
        }
        drawFade(700 - lerp2, 0, lerp2, 0, false);
        // The root screen shows image 14 at the top centre. Other screens show their title when
        // menuParam is not -1, and neither is drawn while a confirmation is open.
        if (GameCanvas.menuStack[GameCanvas.menuDepth] == 0 && !GameCanvas.confirmActive) {
            drawImage(14, 88, 4, 17, 0);
        }
        else if (GameCanvas.menuParam != -1 && !GameCanvas.confirmActive) {
            drawTitle();
        }
        // The side markers (image 18) are centred on the highlighted row at x = 5 and x = 171.
        // They are drawn only while the row's bottom edge lies below the content top.
        if (4 + ((GameCanvas.menuType != 1) ? 53 : (8 + getFontHeight(0))) < GameCanvas.highlightY + getFontHeight(512)) {
            drawImage(18, 5, GameCanvas.highlightY + (getFontHeight(512) >> 1), 6, 0);
            drawImage(18, 171, GameCanvas.highlightY + (getFontHeight(512) >> 1), 10, 4);
        }
    }

    private static void resetGame() {
        deleteScoreTable();
        // levelCells is dropped between deleting and reloading the score table.
        GameCanvas.levelCells = null;
        loadScoreTable();
        GameCanvas.masterRank = false;
        GameCanvas.completedRank = false;
        GameCanvas.playedRank = false;
        // Zeroes the option bytes from index 3 up to 91, where the per-level results begin, before
        // checkProgress is called again.
        for (int i = 3; i < 92; ++i) {
            GameCanvas.options[i] = 0;
        }
        GameCanvas.stage = (GameCanvas.world = (GameCanvas.level = 0));
        checkProgress();
        openMenu(14);
    }

    public GameCanvas() {
    }

    /**
     * Stores the midlet and this canvas in the static fields. The game thread runs this canvas but
     * is only created here; start is not called in this constructor.
     */
    public GameCanvas(MainMidlet midlet) {
        GameCanvas.midlet = midlet;
        GameCanvas.instance = this;
        GameCanvas.gameThread = new Thread(this);
    }
}
