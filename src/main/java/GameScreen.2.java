/*
 * Runs the menu layer of a game canvas. It keeps a stack of menus described by tables in
 * indexTable, and its key handling moves focus, activates items, pages a confirmation dialog or
 * scrolls text. pushMenu and popMenu call loadMenu, which reads the menu record and sets menuType,
 * menuEntries and visibleRows. updateScrollPosition then keeps the focused row in view, and
 * paintMenu draws the dialog, intro or menu. layoutText wraps text into the shared lineTexts,
 * lineRightTexts and lineAligns arrays, and drawTextLines reads them only after layoutReady is
 * set. Fixed-point cosine and sine tables and a digit-based width measure sit alongside.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Every field and method is static, so the menu, dialog, layout and paint code all share one set
 * of state and draw through the static graphics field.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int readPos;
    public static int readLength;
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static int chunkLength;
    public static int chunkOffset;
    public static int[] frameTags = new int[461];
    public static boolean[] soundGroupLoaded;
    public static byte[][] soundData;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    public static Player musicPlayer;
    /**
     * Font.getFont(64, 1, 16) asks for a proportional, bold, large font; plainFont's (0, 0, 8)
     * asks for the system face, plain style, small size.
     */
    public static Font titleFont = Font.getFont(64, 1, 16);
    public static Font plainFont = Font.getFont(0, 0, 8);
    public static int shadowColor;
    public static int lastFont = -1;
    public static int lastFontFrame = -1;
    public static int currentScore = 0;
    public static int screenHeight = 116;
    public static int frameNumber;
    public static int currentTime;
    public static boolean cursorBlink;
    public static int lastToggleTime;
    public static int avgDelta;
    public static int frameSize;
    public static int loadingDots;
    public static byte[] saveData;
    /**
     * Packed tables read by offset. indexTable[689 + menu] gives a menu's offset into the records
     * at 582, and each item has four shorts at 711 + item * 4: type, parameter, state and label
     * index.
     */
    public static short[] indexTable;
    public static boolean fullLoadingScreen;
    public static int loadingBoxCounter;
    /**
     * Text strings addressed by the label indices stored in indexTable and by fixed indices in the
     * paint code, such as 9 and 10 for a toggle's set and unset value.
     */
    public static String[] labels = new String[272];
    public static int keyCount = 0;
    public static Graphics graphics;
    public static boolean gameStarted;
    public static boolean gameDisplayed;
    public static boolean repaintScreen;
    public static int lastActionTime;
    public static boolean batterySaving;
    public static boolean menuFinished;
    public static boolean introMode;
    public static boolean dialogOpen;
    public static boolean introInitialized;
    public static int dialogItem;
    public static String dialogText;
    /**
     * Holds the menu id for each open level, while scrollStack holds the focus row saved when a
     * deeper level was pushed; both hold 9 levels and are indexed by menuSp.
     */
    public static int[] menuStack = new int[9];
    public static int[] scrollStack = new int[9];
    /**
     * Item indices of the rows loadMenu kept for the current menu, at most 30; menuLength counts
     * the filled slots.
     */
    public static int[] menuEntries = new int[30];
    /**
     * Top of menuStack; -1 means empty, so the first pushMenu lands on 0.
     */
    public static int menuSp;
    /**
     * A row in menuEntries, not an item index; menuEntries[focusItem] gives the item.
     */
    public static int focusItem;
    public static int menuLength;
    /**
     * Read from the menu record. Types 0 and 5 are item lists, with 5 drawn by drawLevelRow at its
     * own row height, and 1 is wrapped text. Type 2 is handed to drawResultScreen, switchState and
     * handleKeyInput.
     */
    public static int menuType;
    public static int headerIndex;
    public static int firstVisible;
    /**
     * First drawn line of a text menu, kept by handleKey between 0 and lastPageLine.
     */
    public static int textScrollLine;
    public static int visibleRows;
    /**
     * Top y of the focused row as set by updateScrollPosition, or -1 when no row is highlighted
     * (other menu types and open dialogs).
     */
    public static int focusY;
    /**
     * Page of the open dialog, shown from line dialogPage * linesPerPage.
     */
    public static int dialogPage;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int lastPageLine;
    /**
     * Anchor for each laid-out line: 20 left, 17 centered, 24 right, or -65535 for a two-column
     * row whose right part is in lineRightTexts.
     */
    public static int[] lineAligns = new int[150];
    public static String[] lineTexts = new String[150];
    public static String[] lineRightTexts = new String[150];
    /**
     * Cleared while layoutText rebuilds the line arrays; drawTextLines draws nothing until it is
     * set again.
     */
    public static boolean layoutReady;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int cursorX;
    public static int cursorY;
    /**
     * Widest laid-out line in pixels, raised by layoutText and zeroed by drawTextBox.
     */
    public static int widestLine;
    public static int textFont;
    /**
     * First line shown by a text box, moved a page at a time by moveCursor and reset to 0 by
     * drawTextBox.
     */
    public static int cursorPos;
    public static int wrapWidth;
    /**
     * Copies of the last layoutText arguments, stored only when it is called with remember true.
     */
    public static int savedFont;
    public static String savedText;
    public static int savedWidth;
    public static int savedHeight;
    /**
     * Indexed 0 to 359 in fixed point with 65536 as 1.0, and filled once by initAngleTables.
     */
    public static int[] sinTable;
    public static int[] cosTable;
    public static Random random;
    public static int beatCount;
    public static int clipHeight;
    public static int pauseStep;
    public static int frameColor;

    /**
     * Only switches sound with updateSound(1) and drops any dialog text; the menu stack and focus
     * are left as they are.
     */
    private static void openRootMenu() {
        updateSound(1);
        GameScreen.dialogText = null;
    }

    /**
     * Returns false only when a non-intro menu has finished; otherwise it updates intro or scroll
     * state and asks for a repaint.
     */
    private static boolean updateScrollPosition() {
        if (GameScreen.introMode) {
            if (!GameScreen.dialogOpen) {
                // introInitialized latches so initIntro runs once per intro.
                if (!GameScreen.introInitialized) {
                    initIntro();
                    GameScreen.introInitialized = true;
                }
                updateIntro();
            }
            GameScreen.repaintScreen = true;
            return true;
        }
        if (GameScreen.menuFinished)
            return false;
        // Scrolls the window just enough that firstVisible <= focusItem < firstVisible + visibleRows.
        // With visibleRows 4 and focus 6, firstVisible becomes 3.
        while (GameScreen.firstVisible > GameScreen.focusItem)
            GameScreen.firstVisible--;
        while (GameScreen.firstVisible + GameScreen.visibleRows <= GameScreen.focusItem)
            GameScreen.firstVisible++;
        if (GameScreen.menuType == 0 || GameScreen.menuType == 5) {
            // Top of the list area. It is 42 for every menu type except 1, where it is 12 plus the
            // height of font 0; the same expression recurs in the dialog, layout and paint code.
            int top = 4 + (GameScreen.menuType != 1 ? 38 : 8 + getFontHeight(0));
            int rowStep = getFontHeight(1024);
            if (GameScreen.menuType == 5) {
                rowStep = getStageRowHeight();
            }
            // With top 42, a row height of 12, firstVisible 3 and focusItem 6, focusY is 42 + 3 *
            // 12 = 78.
            GameScreen.focusY = top + (GameScreen.focusItem - GameScreen.firstVisible) * rowStep;
        } else
            GameScreen.focusY = -1;
        // An open dialog covers the list, so no row is marked as focused.
        if (GameScreen.dialogOpen) {
            GameScreen.focusY = -1;
        }
        GameScreen.repaintScreen = true;
        return true;
    }

    /**
     * Field 1 of the item record acts as a confirm flag. When it is 1 and no dialog is open, this
     * opens a dialog for the item and returns false so the caller waits. It returns true, letting
     * the command run, when the item needs no confirmation or a dialog is already open.
     */
    private static boolean showDialogOnce(int item) {
        short confirm = GameScreen.indexTable[711 + (item * 4 + 1)];
        if (!GameScreen.dialogOpen && confirm == 1) {
            GameScreen.dialogOpen = true;
            GameScreen.dialogItem = item;
            // The dialog text is labels[3] with its placeholder replaced by the item's own label
            // from field 3.
            GameScreen.dialogText = replacePlaceholder(GameScreen.labels[3], GameScreen.labels[GameScreen.indexTable[711
                    + (item * 4 + 3)]], 1);
            // Laid out 120 pixels wide, from the list top down to 115 minus the height of font 0.
            // remember is false, so the saved layout arguments stay intact.
            layoutText(1024, GameScreen.dialogText, 120,
                    115 - getFontHeight(0) - (4 + (GameScreen.menuType != 1 ? 38 : 8 + getFontHeight(0))), false);
            GameScreen.dialogPage = 0;
            return false;
        }
        return true;
    }

    /**
     * Dispatches on field 0 of the item record, using field 1 as its parameter. Only action 1 does
     * anything here, so actions 2 and 3 reach no branch. Type 1 opens a submenu, type 4 flips a
     * stored option, and types 2 and 3 run commands after any confirmation.
     */
    private static void activateItem(int item, int action) {
        short type = GameScreen.indexTable[711 + item * 4];
        short param = GameScreen.indexTable[711 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            pushMenu(param);
        }
        if (type == 4 && action == 1) {
            // 1 - value swaps 0 and 1, so the option byte is expected to hold one of those; the
            // new value is saved straight away.
            GameScreen.saveData[param] = (byte) (1 - GameScreen.saveData[param]);
            saveOptions();
            // Toggling option 0 in either direction also stops sound.
            if (param == 0)
                stopSound();
        }
        // For items that need confirmation, the command runs only once showDialogOnce returns
        // true, as when handleCommand 11 re-activates the stored item while dialogOpen is still
        // set.
        if (type == 2 && action == 1 && showDialogOnce(item)) {
            handleCommand(item);
        }
        if (type == 3 && action == 1 && showDialogOnce(item)) {
            handleGameCommand(item);
        }
    }

    /**
     * The command number is the item index itself: 8 ends the menu, 5 calls controllerTick, 10
     * goes up a level, 11 confirms, 12 cancels the dialog and 7 sets option byte 0.
     */
    private static void handleCommand(int command) {
        if (command == 8) {
            GameScreen.menuFinished = true;
        }
        if (command == 5) {
            controllerTick();
        }
        if (command == 10) {
            popMenu();
        }
        if (command == 11) {
            // dialogOpen is still true here, so showDialogOnce lets the stored item run instead
            // of reopening the dialog. It must be cleared only afterwards.
            activateItem(GameScreen.dialogItem, 1);
            GameScreen.dialogOpen = false;
        }
        if (command == 12) {
            GameScreen.dialogOpen = false;
        }
        if (command == 7) {
            GameScreen.saveData[0] = 1;
        }
    }

    private static void handleKey(int keys) {
        if (GameScreen.dialogOpen) {
            // While the dialog is open, keys confirm, cancel, or page through the text, kept
            // within 0 to pageCount - 1.
            if (keyMatches(keys, 262148)) {
                activateItem(11, 1);
            }
            if (keyMatches(keys, 4)) {
                activateItem(12, 1);
            }
            if (keyMatches(keys, 131072) && --GameScreen.dialogPage < 0) {
                GameScreen.dialogPage = 0;
            }
            if (keyMatches(keys, 131074) && ++GameScreen.dialogPage >= GameScreen.pageCount - 1) {
                GameScreen.dialogPage = GameScreen.pageCount - 1;
            }
        } else if (GameScreen.introMode) {
            // Leaving the intro is allowed only after updateScrollPosition has run initIntro for this
            // intro.
            if (GameScreen.introInitialized && keyMatches(keys, 327690)) {
                GameScreen.introMode = false;
                updateSound(0);
                updateMenu();
                resetKeys();
            }
        } else {
            switch (GameScreen.menuType) {
                case 0:
                case 5: {
                    int step = 0;
                    if (keyMatches(keys, 131072)) {
                        step = -1;
                    }
                    if (keyMatches(keys, 131074)) {
                        step = 1;
                    }
                    // Skip entries that cannot be focused, wrapping around the list
                    while (step != 0) {
                        GameScreen.cursorBlink = true;
                        GameScreen.lastToggleTime = currentTime;
                        GameScreen.focusItem += step;
                        // Focus wraps both ways. Moving up from row 0 of a 4-row menu lands on row
                        // 3, and moving down from row 3 lands on row 0.
                        if (GameScreen.focusItem < 0) {
                            GameScreen.focusItem = GameScreen.menuLength - 1;
                        }
                        if (GameScreen.focusItem >= GameScreen.menuLength) {
                            GameScreen.focusItem = 0;
                        }
                        // Focus stops only on a row whose state field is 0; rows with state 1 are
                        // drawn grey by paintMenu but skipped here.
                        if (GameScreen.indexTable[711 + (GameScreen.menuEntries[GameScreen.focusItem] * 4 + 2)] == 0)
                            step = 0;
                    }
                    int item = GameScreen.menuEntries[GameScreen.focusItem];
                    // The select key maps to action 1, and the two other key codes map to actions
                    // 2 and 3 for activateItem.
                    if (keyMatches(keys, 262148) || keyMatches(keys, 131087) || keyMatches(keys, 131089)) {
                        int action = 1;
                        if (!keyMatches(keys, 262148)) {
                            if (keyMatches(keys, 131087)) {
                                action = 2;
                            } else if (keyMatches(keys, 131089))
                                action = 3;
                        }
                        activateItem(item, action);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (keyMatches(keys, 131074)) {
                        GameScreen.textScrollLine += GameScreen.linesPerPage;
                    }
                    if (keyMatches(keys, 131072)) {
                        GameScreen.textScrollLine -= GameScreen.linesPerPage;
                    }
                    // Clamps to the last page first and to 0 last. If the text fits on one page,
                    // lastPageLine is negative and the result is 0.
                    if (GameScreen.textScrollLine > GameScreen.lastPageLine) {
                        GameScreen.textScrollLine = GameScreen.lastPageLine;
                    }
                    if (GameScreen.textScrollLine >= 0)
                        break;
                    GameScreen.textScrollLine = 0;
                    break;
                }
                case 2:
                    // Type 2 screens take all keys themselves and return early, so the back-key
                    // handling below is not applied to them.
                    handleKeyInput(keys, menuStack[menuSp]);
                    if (keyMatches(keys, 131072) || keyMatches(keys, 131074)) {
                        GameScreen.cursorBlink = true;
                        GameScreen.lastToggleTime = currentTime;
                    }
                    return;
            }
            // Back key. At the root it activates item 8 once a game has started, or item 5 before
            // that; in a submenu it activates item 10, which handleCommand maps to popMenu.
            if (keyMatches(keys, 4)) {
                if (GameScreen.menuSp == 0) {
                    if (GameScreen.gameStarted) {
                        activateItem(8, 1);
                    } else {
                        activateItem(5, 1);
                    }
                } else {
                    activateItem(10, 1);
                }
            }
        }
    }

    /**
     * Empties the menu stack; the next pushMenu writes level 0 and saves no focus.
     */
    private static void resetStack() {
        GameScreen.menuSp = -1;
    }

    /**
     * Rebuilds the current level from menuStack[menuSp]: reads type and header, sizes the visible
     * window, fills menuEntries or lays out the text, then calls onStateChange with the menu id.
     * focusItem must already be set, since it is only clamped here.
     */
    private static void loadMenu() {
        int menu = menuStack[menuSp];
        // indexTable[689 + menu] points into the menu table at 582. There a record holds type, header
        // label, entry count and then the entries.
        short base = GameScreen.indexTable[689 + menu];
        GameScreen.menuType = GameScreen.indexTable[582 + base];
        GameScreen.headerIndex = GameScreen.indexTable[582 + (base + 1)];
        GameScreen.menuLength = 0;
        GameScreen.firstVisible = 0;
        int top = 4 + (GameScreen.menuType != 1 ? 38 : 8 + getFontHeight(0));
        if (menuType == 5) {
            // visibleRows is the space between top and the soft-key line divided by the row
            // height. With top 42, font 0 12 high and rows 12 high, (115 - 12 - 42) / 12 gives 5.
            GameScreen.visibleRows = (115 - getFontHeight(0) - top) / getStageRowHeight();
        } else {
            GameScreen.visibleRows = (115 - getFontHeight(0) - top) / getFontHeight(1024);
        }
        if (GameScreen.menuType == 0 || GameScreen.menuType == 5) {
            int firstEntry = -1;
            for (int i = 3; i < GameScreen.indexTable[582 + (base + 2)] + 3; i++) {
                short entry;
                // Entries of -1 or with state 2 are left out of the list. menuEntries maps visible
                // rows to item indices.
                if ((entry = GameScreen.indexTable[582 + (base + i)]) != -1 && GameScreen.indexTable[711 + (entry * 4 + 2)] != 2) {
                    GameScreen.menuEntries[GameScreen.menuLength] = entry;
                    if (firstEntry == -1) {
                        firstEntry = GameScreen.menuLength;
                    }
                    GameScreen.menuLength++;
                }
            }
            // A focus row beyond the rebuilt list falls back to the first kept row, which is
            // always row 0; an empty list leaves focusItem alone.
            if (GameScreen.focusItem >= GameScreen.menuLength && firstEntry > -1) {
                GameScreen.focusItem = firstEntry;
            }
        } else if (GameScreen.menuType == 1) {
            String text = "";
            short kind = GameScreen.indexTable[582 + (base + 2)];
            short labelIndex = GameScreen.indexTable[582 + (base + 3)];
            if (kind == 1) {
                text = GameScreen.labels[labelIndex];
                if (menu == 3) {
                    // Menu 3 appends labels[56] after a blank line; the two newlines become an
                    // empty line in layoutText.
                    text = new StringBuffer().append(text).append("\n\n").append(GameScreen.labels[56]).toString();
                }
            }
            layoutText(1024, text, 120, 115 - getFontHeight(0) - top, false);
            GameScreen.textScrollLine = 0;
            // A text menu counts as one entry, so menuLength is 1 after loading.
            GameScreen.menuLength++;
        } else if (GameScreen.menuType == 2) {
            drawResultScreen(menu);
        }
        onStateChange(menu);
    }

    private static void pushMenu(int menu) {
        // Saves the current focus before moving down so popMenu can restore it. The stack holds 9
        // levels, and menuSp -1 means empty.
        if (GameScreen.menuSp >= 0) {
            scrollStack[menuSp] = GameScreen.focusItem;
        }
        GameScreen.menuSp++;
        GameScreen.menuStack[menuSp] = menu;
        GameScreen.focusItem = 0;
        loadMenu();
    }

    /**
     * Steps back one level and restores the focus row saved by pushMenu; loadMenu then clamps it
     * if the list is shorter. It expects menuSp above 0, and handleKey offers it only from a
     * submenu.
     */
    private static void popMenu() {
        GameScreen.menuSp--;
        GameScreen.focusItem = scrollStack[menuSp];
        loadMenu();
    }

    /**
     * Returns the position among all listed entries, counting -1 slots, unlike the filtered
     * menuEntries.
     */
    private static int indexOfItem(int menu, int item) {
        short base = GameScreen.indexTable[689 + menu];
        for (int i = 0; i < GameScreen.indexTable[582 + (base + 2)]; i++) {
            // Entries start at base + 3, after type, header and count.
            if (GameScreen.indexTable[582 + (base + 3 + i)] == item)
                return i;
        }
        return -1;
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        if (GameScreen.fullLoadingScreen)
            return;
        // The shift binds after the subtractions, so size is (1 + font height) >> 1. A font 12
        // high gives size 6 and baseY 110.
        int size = 116 - (115 - getFontHeight(1024)) >> 1;
        int baseY = 116 - size;
        int halfWidth = size;
        graphics.setColor(0);
        if (up) {
            fillTriangle(64 - halfWidth, baseY - 1, 64, baseY - size - 1, 64 + halfWidth, baseY - 1);
        }
        if (down) {
            fillTriangle(64 - halfWidth, baseY + 1, 64, baseY + size + 1, 64 + halfWidth, baseY + 1);
        }
        // The white copy is drawn one pixel right and one pixel up over the black one, which shows
        // as a shadow; the arrows are centered on x 64.
        --baseY;
        graphics.setColor(16777215);
        if (up) {
            fillTriangle(65 - halfWidth, baseY - 1, 65, baseY - size - 1, 65 + halfWidth, baseY - 1);
        }
        if (down) {
            fillTriangle(65 - halfWidth, baseY + 1, 65, baseY + size + 1, 65 + halfWidth, baseY + 1);
        }
    }

    /**
     * Soft-key labels sit on the bottom line at 115 minus the font height: the left one at x 2
     * with TOP|LEFT (20), the right one at x 126 with TOP|RIGHT (24). -1 skips a side.
     */
    private static void drawTitles(int rightLabel, int leftLabel) {
        if (GameScreen.fullLoadingScreen)
            return;
        GameScreen.shadowColor = 0;
        graphics.setColor(16777215);
        if (leftLabel != -1) {
            GameScreen.drawShadowedText(1024, GameScreen.labels[leftLabel], 2, 115 - getFontHeight(1024), 20);
        }
        if (rightLabel != -1) {
            GameScreen.drawShadowedText(1024, GameScreen.labels[rightLabel], 126, 115 - getFontHeight(1024), 24);
        }
    }

    private static void drawHeader() {
        GameScreen.shadowColor = 0;
        graphics.setColor(16777215);
        // Header label centered at x 64 with TOP|HCENTER (17).
        GameScreen.drawShadowedText(1024, GameScreen.labels[headerIndex], 64, 4, 17);
    }

    /**
     * Paints one of three views in order of priority: an open dialog, the intro, or the current
     * menu by menuType. Drawing is clipped to 128 by 116.
     */
    private static void paintMenu() {
        setClipRect(0, 0, 128, 116);

        if (GameScreen.dialogOpen) {
            drawBackground();
            int top = 4 + (GameScreen.menuType != 1 ? 38 : 8 + getFontHeight(0));
            graphics.setColor(16777215);
            drawTextLines(1024, 4, top, GameScreen.dialogPage * GameScreen.linesPerPage);
            boolean canScrollUp = false;
            if (GameScreen.dialogPage > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (GameScreen.dialogPage < GameScreen.pageCount - 1) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            // Dialog soft keys use label 1 on the right and label 2 on the left.
            drawTitles(1, 2);
            return;
        }
        if (GameScreen.introMode) {
            drawIntro();
            drawTitles(53, -1);
            return;
        }
        GameScreen.batterySaving = true;
        drawBackground();
        int y = 4 + (GameScreen.menuType != 1 ? 38 : 8 + getFontHeight(0));
        int rightLabel = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int leftLabel;
        // Left soft-key label: 5 inside a submenu, 8 at the root once a game has started, 7 before
        // that.
        if (GameScreen.menuSp > 0) {
            leftLabel = 5;
        } else if (GameScreen.gameStarted) {
            leftLabel = 8;
        } else
            leftLabel = 7;
        switch (GameScreen.menuType) {
            case 0: {
                for (int i = GameScreen.firstVisible; i < GameScreen.menuLength
                        && i - GameScreen.firstVisible < GameScreen.visibleRows; i++) {
                    int offset = GameScreen.menuEntries[i] * 4;
                    short type = GameScreen.indexTable[711 + offset];
                    short param = GameScreen.indexTable[711 + (offset + 1)];
                    short state = GameScreen.indexTable[711 + (offset + 2)];
                    short labelIndex = GameScreen.indexTable[711 + (offset + 3)];
                    String text = GameScreen.labels[labelIndex];
                    int color = 16777215;
                    // Toggle rows read as the label, " : ", then labels[9] when the option byte is
                    // 1 or labels[10] otherwise.
                    if (type == 4) {
                        String prefix = new StringBuffer().append(text).append(" : ").toString();
                        if (GameScreen.saveData[param] == 1) {
                            text = new StringBuffer().append(prefix).append(GameScreen.labels[9]).toString();
                        } else {
                            text = new StringBuffer().append(prefix).append(GameScreen.labels[10]).toString();
                        }
                    }
                    // State 1 rows are grey even when focused. The focused row is yellow and sets
                    // the right soft-key label; all other rows are white.
                    if (state == 1) {
                        color = 0x353535;
                    } else if (i == GameScreen.focusItem) {
                        color = 0xFFD200;
                        if (type == 4) {
                            rightLabel = 6;
                        } else if (type == 5) {
                            int enabled = 0;
                            if (GameScreen.saveData[param] != 0) {
                                enabled = 1;
                            }
                            // For type 5 the right label is 10 when the option byte is nonzero and
                            // 9 when it is zero.
                            rightLabel = enabled + 9;
                        } else {
                            rightLabel = 4;
                        }
                    }
                    GameScreen.shadowColor = 0;
                    graphics.setColor(color);
                    GameScreen.drawShadowedText(1024, text, 64, y, 17);
                    y += getFontHeight(1024);
                }
                if (GameScreen.firstVisible > 0) {
                    canScrollUp = true;
                }
                // The down arrow shows while rows remain below the window; with 7 rows and 5
                // visible, it shows until firstVisible reaches 2.
                if (GameScreen.firstVisible < GameScreen.menuLength - GameScreen.visibleRows) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawTitles(rightLabel, leftLabel);
                return;
            }
            case 1: {
                graphics.setColor(16777215);
                drawTextLines(1024, 4, 4 + (GameScreen.menuType != 1 ? 38 : 8 + getFontHeight(0)), GameScreen.textScrollLine);
                if (GameScreen.textScrollLine > 0) {
                    canScrollUp = true;
                }
                if (GameScreen.textScrollLine < GameScreen.lastPageLine) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawTitles(-1, leftLabel);
                return;
            }
            case 2:
                // Type 2 is painted by switchState; no arrows or soft keys are drawn here.
                switchState(menuStack[menuSp]);
                break;
            case 5: {
                for (int i = GameScreen.firstVisible; i < GameScreen.menuLength
                        && i - GameScreen.firstVisible < GameScreen.visibleRows; i++) {
                    int offset = GameScreen.menuEntries[i] * 4;
                    short type = GameScreen.indexTable[711 + offset];
                    short state = GameScreen.indexTable[711 + (offset + 2)];
                    if (state != 1 && i == GameScreen.focusItem) {
                        if (type != 4 && type != 5) {
                            rightLabel = 4;
                        } else
                            rightLabel = 6;
                    }
                    // offset >> 2 turns the record offset back into the item index from
                    // menuEntries.
                    drawLevelRow(y, offset >> 2);
                    y += getStageRowHeight();
                }
                if (GameScreen.firstVisible > 0) {
                    canScrollUp = true;
                }
                if (GameScreen.firstVisible < GameScreen.menuLength - GameScreen.visibleRows) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawTitles(rightLabel, leftLabel);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Wraps text into lineTexts, lineRightTexts and lineAligns for drawTextLines, and sets
     * linesPerPage, lineCount, pageCount and lastPageLine. Character 0x14 selects left alignment
     * and 0x16 centered. Character 0x15 selects right alignment, or in a left-aligned line acts as
     * a tab between a label and a right-aligned value. Lines break on a newline, on an alignment
     * code inside a line, or where the width reaches width, at the last space if there is one.
     */
    private static void layoutText(int font, String text, int width, int height, boolean remember) {
        if (remember) {
            GameScreen.savedFont = font;
            GameScreen.savedText = text;
            GameScreen.savedWidth = width;
            GameScreen.savedHeight = height;
        }
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int align = 17;
        // All 150 slots are cleared before relayout, so no string from an earlier text stays
        // reachable and the following System.gc can reclaim them.
        for (int i = 0; i < 150; ++i) {
            GameScreen.lineTexts[i] = null;
            GameScreen.lineRightTexts[i] = null;
        }
        System.gc();
        GameScreen.wrapWidth = width;
        // Each page holds at least one line; with 0, the page count loop below would never end for
        // any non-empty text.
        GameScreen.linesPerPage = height / getFontHeight(font);
        if (GameScreen.linesPerPage < 1) {
            GameScreen.linesPerPage = 1;
        }
        GameScreen.lineCount = 0;
        String label = null;
        int tabPos = -1;
        boolean hasText = false;
        int lastTick = (int) System.currentTimeMillis();
        GameScreen.layoutReady = false;
        for (; pos < text.length(); ++pos) {
            // Keep the loading screen alive while laying out long texts
            if ((!GameScreen.gameStarted || !GameScreen.gameDisplayed && GameScreen.gameStarted)
                    && (int) (System.currentTimeMillis() - lastTick) > 250) {
                showLoadingScreen();
                lastTick = (int) System.currentTimeMillis();
            }
            boolean lineBreak = true;
            boolean splitWord = false;
            int lineEnd = pos;
            int nextAlign = -1;
            char ch;
            // A newline leaves lineBreak true with no new alignment, which ends the line before
            // it; two newlines in a row give an empty line.
            if ((ch = text.charAt(pos)) != '\n') {
                if (ch == '\u0014') {
                    nextAlign = 20;
                } else if (ch == '\u0016') {
                    nextAlign = 17;
                } else if (ch == '\u0015') {
                    // Only the first 0x15 in a left-aligned line is a tab: the text before it
                    // becomes the label, its position is kept, and it is then treated as a space.
                    if (align == 20 && tabPos < 0) {
                        label = text.substring(lineStart + 1, pos);
                        tabPos = pos;
                        lineBreak = false;
                        ch = ' ';
                    } else {
                        nextAlign = 24;
                    }
                } else {
                    hasText = true;
                    lineBreak = false;
                }
            }
            // An alignment code before any text on the line sets the alignment at once and is
            // skipped by moving lineStart past it; a code after text ends the line and applies to
            // the next one.
            if (!hasText && nextAlign != -1) {
                align = nextAlign;
                lineBreak = false;
                nextAlign = -1;
                ++lineStart;
            } else if (!lineBreak
                    && stringWidth(font, text.substring(lineStart + 1, pos + 1)) >= GameScreen.wrapWidth) {
                lineBreak = true;
                if (tabPos >= 0) {
                    // A two-column row that does not fit is split: the label ends this line and
                    // the value continues on the next line, right-aligned.
                    lineEnd = tabPos;
                    tabPos = -1;
                    nextAlign = 24;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    // With no space to break at, the line ends before pos - 1, and splitWord moves
                    // lineStart back one. The next line then resumes at pos - 1, so no character
                    // is lost.
                    lineEnd = pos - 1;
                    splitWord = true;
                }
            }
            if (ch == ' ') {
                lastSpace = pos;
            }
            // The last character closes the line with lineEnd at the text length, so that
            // character is included.
            if (!lineBreak && pos == text.length() - 1) {
                lineBreak = true;
                lineEnd = text.length();
            }
            if (lineBreak) {
                if (tabPos >= 0) {
                    GameScreen.lineTexts[GameScreen.lineCount] = label;
                    GameScreen.lineRightTexts[GameScreen.lineCount] = text.substring(tabPos + 1, lineEnd);
                    // -65535 marks a two-column row. drawTextLines draws lineTexts[i] on the left
                    // and lineRightTexts[i] right-aligned.
                    GameScreen.lineAligns[GameScreen.lineCount] = -65535;
                    tabPos = -1;
                } else {
                    GameScreen.lineTexts[GameScreen.lineCount] = text.substring(lineStart + 1, lineEnd);
                    GameScreen.lineAligns[GameScreen.lineCount] = align;
                }
                // The next line starts after lineEnd, which skips the space or control character a
                // break landed on; pos resumes there because the loop increments it.
                lineStart = lineEnd;
                pos = lineEnd;
                if (splitWord) {
                    --lineStart;
                }
                ++GameScreen.lineCount;
                lastSpace = -1;
                hasText = false;
                if (nextAlign != -1) {
                    align = nextAlign;
                }
                int lineWidth;
                // Tracks the widest line for drawTextBox. layoutText never resets widestLine;
                // drawTextBox zeroes it before calling.
                if ((lineWidth = stringWidth(font, GameScreen.lineTexts[GameScreen.lineCount - 1])) > GameScreen.widestLine) {
                    GameScreen.widestLine = lineWidth;
                }
            }
        }
        // pageCount is lineCount divided by linesPerPage, rounded up: 7 lines at 3 per page give 3
        // pages, and empty text gives 0.
        GameScreen.pageCount = 0;
        while (GameScreen.pageCount * GameScreen.linesPerPage < GameScreen.lineCount) {
            ++GameScreen.pageCount;
        }
        // First line of the last full page, used as the scroll limit: 7 lines at 3 per page give
        // 4. It is zero or negative when the text fits on one page.
        GameScreen.lastPageLine = GameScreen.lineCount - GameScreen.linesPerPage;
        GameScreen.layoutReady = true;
        GameScreen.fullLoadingScreen = false;
        System.gc();
    }

    /**
     * Draws up to linesPerPage lines from firstLine at the given x and y, offsetting x inside
     * wrapWidth by each line's anchor and stepping y by the font height.
     */
    private static void drawTextLines(int font, int x, int y, int firstLine) {
        int i;
        if (!GameScreen.layoutReady) {
            return;
        }
        for (i = firstLine; i < firstLine + GameScreen.linesPerPage && i < GameScreen.lineCount; ++i) {
            if (i >= 0 && i < 150) {
                boolean twoColumns = false;
                int align = GameScreen.lineAligns[i];
                int lineX = x;
                if (align == -65535) {
                    align = 20;
                    twoColumns = true;
                }
                // Anchor bit 1 (HCENTER) puts x at the middle of wrapWidth, and bit 8 (RIGHT) puts
                // it at the right end.
                if ((align & 1) != 0) {
                    lineX = x + (GameScreen.wrapWidth >> 1);
                }
                if ((align & 8) != 0) {
                    lineX = x + GameScreen.wrapWidth;
                }
                GameScreen.drawShadowedText(font, GameScreen.lineTexts[i], lineX, y, align);
                if (twoColumns) {
                    // The value of a two-column row is drawn right-aligned at x plus wrapWidth.
                    GameScreen.drawShadowedText(font, GameScreen.lineRightTexts[i], lineX + GameScreen.wrapWidth, y, 24);
                }
                y += getFontHeight(font);
            }
        }
    }

    /**
     * Lays text out inside width and height minus the padding on each side, then sets boxX, boxY,
     * boxWidth and boxHeight, and the text start in cursorX and cursorY. Anchor bits narrow the
     * box to the text: bits 4 and 8 vertically, only when the text fits on one page, and bits 1
     * and 2 horizontally, using widestLine.
     */
    private static void drawTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int anchor, boolean remember) {
        GameScreen.widestLine = 0;
        // widestLine was zeroed just above, so only this layout's lines are measured.
        layoutText(font, text, width - (padX << 1), height - (padY << 1), remember);
        GameScreen.boxX = x + padX;
        GameScreen.boxY = y + padY;
        GameScreen.boxWidth = width - (padX << 1);
        GameScreen.boxHeight = height - (padY << 1);
        GameScreen.cursorX = GameScreen.boxX;
        GameScreen.cursorY = GameScreen.boxY;
        int textHeight = GameScreen.lineCount * getFontHeight(font);
        if (textHeight < GameScreen.boxHeight) {
            GameScreen.cursorY += (GameScreen.boxHeight >> 1) - (textHeight >> 1);
        }
        if (anchor != 0) {
            if (GameScreen.pageCount == 1) {
                int spareHeight = height - (padY << 1) - textHeight;
                // With both bits 4 and 8, the box shrinks to the text height around its middle.
                // Bit 4 alone keeps the box at the bottom and moves the text there. Bit 8 alone
                // keeps the box at the top.
                if ((anchor & 4) != 0 && (anchor & 8) != 0) {
                    GameScreen.boxY += spareHeight >> 1;
                    GameScreen.boxHeight -= spareHeight;
                } else if ((anchor & 4) != 0) {
                    int bottomY = GameScreen.boxY + GameScreen.boxHeight - textHeight;
                    GameScreen.cursorY = bottomY;
                    GameScreen.boxY = bottomY;
                    GameScreen.boxHeight = textHeight;
                } else if ((anchor & 8) != 0) {
                    GameScreen.cursorY = GameScreen.boxY;
                    GameScreen.boxHeight = textHeight;
                }
            }
            // With width 100, padX 5 and a widest line of 60, spare is 30. Bits 1 and 2 give a box
            // 60 wide starting 15 in; bit 1 alone moves the left edge 15 in and keeps the right
            // edge; bit 2 alone keeps the left edge and trims 15 off the right.
            int innerWidth = width - (padX << 1);
            int spareWidth = innerWidth - GameScreen.widestLine;
            if ((anchor & 1) != 0 && (anchor & 2) != 0) {
                GameScreen.boxX += spareWidth >> 1;
                GameScreen.boxWidth -= spareWidth;
            } else if ((anchor & 1) != 0) {
                GameScreen.boxX += spareWidth >> 1;
                GameScreen.boxWidth -= spareWidth >> 1;
            } else if ((anchor & 2) != 0) {
                GameScreen.boxWidth -= spareWidth >> 1;
            }
        }
        // Padding is added back around the narrowed inner box, so the final box includes the
        // margins.
        GameScreen.boxX -= padX;
        GameScreen.boxY -= padY;
        GameScreen.boxWidth += padX << 1;
        GameScreen.boxHeight += padY << 1;
        GameScreen.textFont = font;
        GameScreen.cursorPos = 0;
    }

    /**
     * Pages the cursor by linesPerPage: direction 1 moves forward and 3 moves back. A move that
     * would leave the text is undone and returns false; other directions change nothing and return
     * true.
     */
    private static boolean moveCursor(int direction) {
        if (direction == 1) {
            GameScreen.cursorPos += GameScreen.linesPerPage;
            // The limit is lineCount - 1: with 7 lines at 3 per page, the cursor can go from 0 to
            // 3 and from 3 to 6, but not from 6 to 9.
            if (GameScreen.cursorPos > GameScreen.lastPageLine + GameScreen.linesPerPage - 1) {
                GameScreen.cursorPos -= GameScreen.linesPerPage;
                return false;
            }
        }
        if (direction == 3) {
            GameScreen.cursorPos -= GameScreen.linesPerPage;
            if (GameScreen.cursorPos < 0) {
                GameScreen.cursorPos += GameScreen.linesPerPage;
                return false;
            }
        }
        return true;
    }

    /**
     * Builds both tables once; later calls return early.
     */
    private static void initAngleTables() {
        int i;
        if (GameScreen.sinTable != null) {
            return;
        }
        GameScreen.sinTable = new int[360];
        GameScreen.cosTable = new int[360];
        // The seeds are the first two values scaled by 2^30. Shifting right by 14 stores them with
        // 65536 as 1.0, so entry 0 is exactly 65536.
        long previous = 1073741824L;
        long current = 1073578287L;
        GameScreen.cosTable[0] = (int) (previous >> 14);
        GameScreen.cosTable[1] = (int) (current >> 14);
        // Fixed-point recurrence for the first quadrant, mirrored into the rest
        for (i = 2; i < 90; ++i) {
            // Each value is the fixed multiplier times the current value, shifted down 30 bits,
            // minus the previous value. This linear recurrence is carried in 2^30 scale for the
            // first 90 entries.
            long next = ((current * 2147156574L) >> 30) - previous;
            GameScreen.cosTable[i] = (int) (next >> 14);
            previous = current;
            current = next;
        }
        GameScreen.cosTable[90] = 0;
        // Entries 91 to 179 are the negated mirror of entries 89 to 1, and entry 180 is exactly
        // -65536.
        for (i = 89; i > 0; --i) {
            GameScreen.cosTable[i + 90] = -GameScreen.cosTable[90 - i];
        }
        GameScreen.cosTable[180] = -65536;
        // Entries 181 to 359 repeat entries 179 to 1, so the table is symmetric about 180.
        for (i = 179; i > 0; --i) {
            GameScreen.cosTable[i + 180] = GameScreen.cosTable[180 - i];
        }
        // sinTable[i] is cosTable[(i + 270) % 360]. So sinTable[0] is cosTable[270], which is 0,
        // and sinTable[90] is cosTable[0], which is 65536.
        for (i = 359; i >= 0; --i) {
            GameScreen.sinTable[i] = GameScreen.cosTable[(i + 270) % 360];
        }
    }

    private static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Creates the generator on first use and returns abs of its next int.
     */
    private static int nextRandomPositive() {
        if (GameScreen.random == null) {
            GameScreen.random = new Random();
        }
        return GameScreen.abs(GameScreen.random.nextInt());
    }

    /**
     * Width in pixels of a string: digits take the frame widths from getFrameWidth(25) to
     * getFrameWidth(34), '/' is 6, '*' is 7, a space is 3, and any other character adds nothing.
     */
    private static int measureText(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            boolean space = false;
            char ch = text.charAt(i);
            if (ch == ' ') {
                space = true;
            }
            boolean isSpace = space;
            if (ch >= '0' && ch <= '9') {
                width += getFrameWidth(25 + (ch - 48));
            } else if (ch == '/') {
                width += 6;
            } else if (ch == '*') {
                width += 7;
            } else if (isSpace) {
                width += 3;
            }
            // Each character other than a space or the last character takes back one pixel, so
            // neighbours overlap by a pixel; "12" measures the width of 1 plus the width of 2,
            // minus 1.
            if (!isSpace && i < text.length() - 1) {
                width--;
            }
        }
        return width;
    }
}
