/*
 * Runs the game on its own thread as a full-screen canvas: it reads packed resources from the jar,
 * queues key events from the UI thread and drives a stack of data-defined menus before handing
 * control to the game. run() loads the index tables, initializes, then loops: it replays queued
 * keys, updates the menu or the game, and asks for a repaint, waiting until paint() has finished.
 * All state is static and shared between the game thread and the UI callbacks (keyPressed, paint,
 * hideNotify). Resource reads share the single resourceStream, which every open replaces. Menus
 * and menu items are described by records inside indexTable rather than by code.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static short[][] palettes;
    public static int[] crc32Table;
    public static int sharedCount;
    public static int stateValue;
    public static boolean hasAlphaChunk;
    /**
     * PNG chunk type names, kept as raw bytes.
     */
    public static final byte[] chunkTypeTRNS = "tRNS".getBytes();
    public static final byte[] chunkTypeIEND = "IEND".getBytes();
    public static final byte[] chunkTypeIDAT = "IDAT".getBytes();
    public static byte[] chunkData = new byte[4096];
    public static byte[] imageBuffer = new byte[7596];
    public static int imageOffset;
    public static boolean[] soundFlags;
    public static Sound[] cachedSounds;
    public static boolean soundsAreLoaded = false;
    /**
     * Proportional bold fonts in MIDP: face 64, style 1, and size 8 (small) or 0 (medium).
     */
    public static Font fontSmallBold = Font.getFont(64, 1, 8);
    public static Font fontMediumBold = Font.getFont(64, 1, 0);
    public static int currentFontStyle = -1;
    public static int fontSetFrame = -1;
    public static int clipX = 0;
    public static int clipY = 0;
    /**
     * Full screen of 176 by 208 pixels; the paint code uses 88 and 104 as its horizontal and
     * vertical centre.
     */
    public static int clipWidth = 176;
    public static int clipHeight = 208;
    public static int frameCount;
    public static int clockTime;
    public static int playTime;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static int elapsedTime;
    public static int previousGameTime;
    public static int frameSampleCount;
    public static int averageFrameTime;
    public static int startTime;
    /**
     * Index 0 is the sound on/off switch and index 1 the volume, as runMenuAction and
     * selectMenuItem use them.
     */
    public static byte[] options;
    /**
     * Holds 475 shorts read by loadIndex; fixed regions hold string slots (20+), pack numbers
     * (45+), pack sizes (201+), menu records (202+), menu starts (309+) and four-short item
     * records (331+item*4).
     */
    public static short[] indexTable;
    public static int[] offsetTable;
    public static boolean initialized;
    public static boolean ready;
    public static byte defaultVolume;
    public static boolean showLoadingDialog;
    public static int loadingDots;
    public static DataInputStream resourceStream;
    public static byte[] packData;
    /**
     * -1 means no pack is cached yet.
     */
    public static int loadedPack = -1;
    public static String[] texts = new String[275];
    /**
     * Key queue of 20 slots filled by the UI thread; keyStates is indexed by key code plus 50, so
     * codes from -50 to 59 fit its 110 entries.
     */
    public static int[] keyCodes = new int[20];
    public static boolean[] keyStates = new boolean[110];
    public static boolean[] keyPressedFlags = new boolean[20];
    public static int keyQueueSize = 0;
    public static boolean keyEventPending;
    public static Graphics graphics;
    public static boolean repaintRequested = false;
    public static boolean paintDone;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean loadingPaint;
    public static boolean hidden;
    public static boolean needsRepaint;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static int lastKeyTime;
    /**
     * run() waits on this lock when the menu is idle, and keyPressed notifies it to wake the loop.
     */
    public static Object keyLock = new Object();
    public static boolean idle;
    public static boolean resumeGame;
    public static boolean splashActive;
    public static boolean confirmActive;
    public static boolean splashInitialized;
    public static boolean mainMenuInitialized;
    public static int confirmItem;
    public static String messageText;
    /**
     * Menu stack of at most 9 levels, each with the selection to restore when the menu above is
     * closed.
     */
    public static int[] menuStack = new int[9];
    public static int[] menuSelectionStack = new int[9];
    public static int[] visibleItems = new int[30];
    public static int menuDepth;
    public static int selectedIndex;
    public static int itemCount;
    public static int menuType;
    public static int menuParam;
    public static int scrollTop;
    public static int pendingMenu;
    public static int resumeMenu;
    public static int textScroll;
    public static int visibleRows;
    public static int highlightY;
    public static int dialogPos;
    public static int scrollStep;
    public static int pageCount;
    public static int maxTextScroll;
    public static String[] textLines = new String[150];
    public static int messageFont;
    public static int messageWidth;
    public static int messageHeight;
    public static String pendingMessage;
    public static int scoreValue;
    public static int levelValue;
    public static int livesValue;
    public static int timeValue;
    public static int bonusValue;
    public static int stageValue;
    public static int comboValue;
    public static int bestScore;
    public static int totalScore;

    // Reads the index resource: the short table and the offset table
    private static void loadIndex() {
        try {
            openResource("i", 0L);
            // Counts are fixed: 475 big-endian shorts followed by 644 ints; a read error leaves
            // the rest of both tables zero and is ignored.
            indexTable = new short[475];
            for (int i = 0; i < 475; i++) {
                indexTable[i] = resourceStream.readShort();
            }
            offsetTable = new int[644];
            for (int i = 0; i < 644; i++) {
                offsetTable[i] = resourceStream.readInt();
            }
            closeStream();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Paint dispatch: a loading paint shows either the one-shot dialog or the loading screen;
     * otherwise it draws the menu or the game, depending on inGame.
     */
    private static void paintScreen() {
        if (loadingPaint) {
            if (showLoadingDialog) {
                String text = texts[18];
                // Appends 1 + loadingDots % 3 dots, so successive paints cycle through 1, 2 and 3
                // dots; for example loadingDots 4 gives 2.
                for (int i = 0; i < 1 + loadingDots % 3; i++) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                loadingDots++;
                // The width is measured with three dots, so the box keeps one size while the dots
                // animate.
                int fullWidth = getTextWidth(0, new StringBuffer().append(texts[18]).append("...").toString());
                // Box is a quarter wider than the text; text 80 pixels wide gives a box of 100.
                int boxWidth = fullWidth + (fullWidth >> 2);
                int height = fontSmallBold.getHeight();
                // Box is two lines tall and spans from 104 - 1.5h to 104 + 0.5h; with h = 12 it
                // covers y 86 to 110.
                int top = 104 - (height >> 1) - height;
                graphics.setColor(0);
                // A black copy drawn 1 pixel left and 2 pixels down acts as a shadow under the
                // filled box and its white border.
                graphics.fillRect(88 - (boxWidth >> 1) - 1, top + 2, boxWidth, height << 1);
                graphics.setColor(9633798);
                graphics.fillRect(88 - (boxWidth >> 1), top, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(88 - (boxWidth >> 1), top, boxWidth, height << 1);
                graphics.setColor(16777215);
                drawText(0, text, 88 - (getTextWidth(0, new StringBuffer().append(texts[18]).append("...").toString()) >> 1), 104, 36);
                // The flag is cleared, so the dialog appears only on the paint that
                // showLoadingMessage requested.
                showLoadingDialog = false;
                return;
            }
            drawLoadingScreen();
            return;
        }
        if (!inGame) {
            paintMenu();
            return;
        }
        drawGame();
    }

    /**
     * Both arguments are ignored; each call only advances frame timing and repaints progress.
     */
    private static void onLoadProgress(int step, int amount) {
        updateFrameTiming();
        paintProgress();
    }

    /**
     * Sets the flag before forcing a synchronous paint, so paintScreen takes the dialog branch.
     */
    private static void showLoadingMessage() {
        showLoadingDialog = true;
        paintLoadingNow();
    }

    /**
     * While the splash runs without a confirmation, a press of key indexTable[0] is injected
     * (keyPressed adds back the 50), then sound stops, a running game drops to the menu and the
     * run loop sleeps.
     */
    public final void hideNotify() {
        if (splashActive && !confirmActive) {
            instance.keyPressed(indexTable[0] - 50);
        }
        stopAllSounds();
        if (inGame) {
            pauseGame();
        }
        hidden = true;
    }

    public final void showNotify() {
        // Drops keys queued while hidden and forces a full repaint on return.
        clearKeys();
        needsRepaint = true;
        if (splashActive && !confirmActive) {
            instance.keyPressed(indexTable[0] - 50);
        }
        hidden = false;
    }

    /**
     * Reads record 1 of the store; returns null when the store is missing or the read fails, and
     * closes the store in either case.
     */
    private static byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return data;
    }

    /**
     * The store is deleted first, so the reopened store normally holds no records and addRecord is
     * used. Any failure while opening or writing, including a null data array, returns false.
     */
    private static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean success = true;
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {}
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            success = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return success;
    }

    /**
     * A missing store is not an error; every exception is swallowed.
     */
    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {}
            resourceStream = null;
        }
    }

    // Opens a jar resource and skips to the given position
    private static void openResource(String name, long skip) {
        // InputStream.skip may skip fewer bytes than asked, so the loop subtracts what was
        // actually skipped until the offset is reached. An exception after closeStream leaves
        // resourceStream null.
        try {
            onLoadProgress(4, (int) skip);
            closeStream();
            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer("/").append(name).toString()));
            for (; skip > 0L; skip -= stream.skip(skip)) {}
            resourceStream = stream;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * read may return fewer bytes than requested, so this keeps reading into the next part of the
     * buffer until length bytes have arrived; resourceStream must already be open.
     */
    private static void readBytes(int offset, int length, byte[] buffer) throws IOException {
        int read;
        for (; length > 0; length -= read) {
            read = resourceStream.read(buffer, offset, length);
            offset += read;
        }
    }

    // Loads a data pack into memory (cached) and opens a stream at the given offset
    private static void openPackEntry(int pack, int offset) {
        // Sizes are stored as unsigned shorts; a stored -1 becomes 65535, so a pack can hold up to
        // 65535 bytes.
        int size = indexTable[201 + pack] & 0xFFFF;
        // Only one pack is cached; asking for another reloads the whole file, for example pack 3
        // reads "/b3".
        if (loadedPack != pack) {
            // release the previous pack before allocating the new one
            packData = null;
            packData = new byte[size];
            openResource(new StringBuffer("b").append(pack).toString(), 0L);
            try {
                resourceStream.readFully(packData);
            } catch (Exception e) {}
            closeStream();
            loadedPack = pack;
        }
        // The returned stream is a view of the cached bytes from offset to the end of the pack, so
        // closing it leaves packData cached for the next call.
        resourceStream = new DataInputStream(new ByteArrayInputStream(packData, offset, size - offset));
    }

    private static void openEntry(int entry) {
        // Entry numbers map to a pack via indexTable[45+entry] and to a byte offset via
        // offsetTable[20+entry].
        openPackEntry(indexTable[45 + entry], offsetTable[20 + entry]);
    }

    private static byte[] loadBytes(int pack, int offset, int length, byte[] buffer) {
        // The caller's buffer is reused when it is large enough, so callers must use the returned
        // array; on a read error it is returned partly filled.
        if (buffer == null || buffer.length < length) {
            buffer = new byte[length];
        }
        try {
            openPackEntry(pack, offset);
            readBytes(0, length, buffer);
            closeStream();
        } catch (IOException e) {}
        return buffer;
    }

    private static int[] loadInts(int pack, int offset, int length, int[] buffer) {
        // length is in bytes: 10 bytes gives 2 ints, and the trailing 2 bytes are not read.
        if (buffer == null || buffer.length < length >> 2) {
            buffer = new int[length >> 2];
        }
        try {
            openPackEntry(pack, offset);
            for (int i = 0; i < length >> 2; i++) {
                buffer[i] = resourceStream.readInt();
            }
            closeStream();
            return buffer;
        } catch (IOException e) {}
        return buffer;
    }

    private static short[] loadShorts(int pack, int offset, int length, short[] buffer) {
        // length is in bytes, halved into a short count; an odd trailing byte is not read.
        if (buffer == null || buffer.length < length >> 1) {
            buffer = new short[length >> 1];
        }
        try {
            openPackEntry(pack, offset);
            for (int i = 0; i < length >> 1; i++) {
                buffer[i] = resourceStream.readShort();
            }
            closeStream();
            return buffer;
        } catch (Exception e) {}
        return buffer;
    }

    private static void loadStrings(int index) {
        // The argument only picks a slot to test; if that slot is empty, all 275 strings are read
        // as modified-UTF entries from "/l" starting at offsetTable[0].
        if (texts[indexTable[20 + index]] != null) {
            return;
        }
        try {
            openResource("l", offsetTable[0]);
            for (int i = 0; i < 275; i++) {
                texts[i] = resourceStream.readUTF();
            }
            closeStream();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Replaces the placeholder "%n" in the text with the given value
    private static String replaceParam(String text, String value, int param) {
        int indexOf;
        // Only the first occurrence is replaced, and exactly two characters are cut, so "Delete
        // %1?" with "save" and param 1 becomes "Delete save?".
        if ((indexOf = text.indexOf(new StringBuffer("%").append(param).toString())) == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, indexOf)).append(value)
                .append(text.substring(indexOf + 2, text.length())).toString();
    }

    private static void clearKeys() {
        // Empties the event queue and also releases every held key.
        keyQueueSize = 0;
        for (int i = 0; i < 110; i++) {
            keyStates[i] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        // The time stamp and wake-up happen for every key, even one outside the accepted range.
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (keyLock) {
            keyLock.notifyAll();
        }
        // Accepts codes -50 to 59, stored shifted by +50 into 0 to 109; for example -6 becomes 44.
        if (keyCode + 50 >= 110 || keyCode < -50) {
            return;
        }
        keyEventPending = true;
        // When 19 events are queued, the queue and all held states are dropped before the new
        // event is added.
        if (keyQueueSize >= 19) {
            clearKeys();
        }
        keyCode += 50;
        keyCodes[keyQueueSize] = keyCode;
        keyPressedFlags[keyQueueSize] = true;
        keyQueueSize++;
    }

    /**
     * Unlike keyPressed, a release neither updates lastKeyTime nor wakes the waiting loop.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 110 || keyCode < -50) {
            return;
        }
        keyEventPending = true;
        if (keyQueueSize >= 19) {
            clearKeys();
        }
        keyCode += 50;
        keyCodes[keyQueueSize] = keyCode;
        keyPressedFlags[keyQueueSize] = false;
        keyQueueSize++;
    }

    private static void processKeys() {
        // Events are replayed in arrival order on the game thread. A press marks the key held and
        // goes to the menu or game handler according to inGame at that moment; a release only
        // clears the held state.
        for (int i = 0; i < keyQueueSize; i++) {
            int key = keyCodes[i];
            if (keyPressedFlags[i]) {
                keyStates[key] = true;
                if (!inGame) {
                    handleMenuKey(key);
                } else {
                    handleKeyPress(key);
                }
            } else if (keyStates[key]) {
                keyStates[key] = false;
            }
        }
        keyQueueSize = 0;
    }

    // A key value of 65536 or more is a group: count in the high half, table start in the low half
    private static boolean isKeyHeld(int key) {
        // For example, 196608 is 3 << 16 and tests indexTable[0] to [2], and 262149 is 4 << 16 | 5
        // and tests indexTable[5] to [8].
        if (key < 65536) {
            return keyStates[key];
        }
        for (int i = 0; i < key >> 16; i++) {
            if (keyStates[indexTable[(key & 0xFFFF) + i]]) {
                return true;
            }
        }
        return false;
    }

    private static boolean keyMatches(int code, int key) {
        // Uses the same group encoding as isKeyHeld, but compares the event code with each group
        // entry instead of checking held state.
        if (key < 65536) {
            return code == key;
        }
        for (int i = 0; i < key >> 16; i++) {
            if (indexTable[(key & 0xFFFF) + i] == code) {
                return true;
            }
        }
        return false;
    }

    private void requestRepaint() {
        // paintDone is cleared before the repaint, so the waiting loops spin until paint() sets it
        // again. serviceRepaints blocks until the pending paint has run.
        paintDone = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        currentFontStyle = -1;
        // Repaints the system asks for on its own draw nothing; only requestRepaint sets the flag
        // that allows drawing.
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        DirectUtils.getDirectGraphics(g);
        graphics = g;
        paintScreen();
        paintDone = true;
    }

    private static void paintLoadingNow() {
        // Does nothing while a paint is in progress. Otherwise loadingPaint routes the next paint
        // to the loading screen, and the method yields until that paint completes.
        if (!paintDone) {
            return;
        }
        needsRepaint = false;
        loadingPaint = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!paintDone);
        loadingPaint = false;
    }

    private static void initialize() {
        // Runs once. Options and menu state are set before the game and strings load, and image
        // group 0 is loaded after initialized is set.
        if (initialized) {
            return;
        }
        initGraphics();
        loadOptions();
        resetMenuState();
        initGame();
        loadStrings(0);
        initialized = true;
        loadImageGroup(0);
        ready = true;
    }

    public final void run() {
        // paintDone starts true so that loading paints during startup are not skipped, and
        // loadIndex must run before anything that reads indexTable.
        initialized = false;
        paintDone = true;
        loadIndex();
        initialize();
        gameStarted = false;
        inGame = false;
        loadingPaint = false;
        needsRepaint = false;
        showLoadingDialog = false;
        hidden = false;
        enterMenu();
        clearKeys();
        // Setting gameThread to null (see shutdown) ends this loop; the check is repeated after each
        // step that may block or take long, so the thread exits promptly.
        while (gameThread != null) {
            idle = false;
            // While the canvas is hidden, the loop polls every 100 ms and still exits if shutdown
            // clears gameThread.
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    return;
                }
            }
            updateFrameTiming();
            processKeys();
            if (gameThread == null) {
                return;
            }
            if (inGame) {
                // updateGame returning false means the game has ended: it is torn down and the
                // loop returns to a fresh main menu.
                if (!updateGame()) {
                    if (gameThread == null) {
                        return;
                    }
                    endGame();
                    releaseResources();
                    gameStarted = false;
                    inGame = false;
                    needsRepaint = false;
                    enterMenu();
                    clearKeys();
                }
            } else if (!updateMenu()) {
                if (gameThread == null) {
                    return;
                }
                needsRepaint = false;
                inGame = true;
                if (!gameStarted) {
                    startNewGame();
                    releaseResources();
                    gameStarted = true;
                    beginGame();
                } else if (pendingMessage != null) {
                    layoutText(messageFont, pendingMessage, messageWidth, messageHeight, false);
                }
                clearKeys();
            }
            if (gameThread == null) {
                return;
            }
            // After the repaint, the loop keeps yielding until the paint is done and one full
            // yield passes with no new key event.
            if (needsRepaint) {
                instance.requestRepaint();
                do {
                    keyEventPending = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {}
                } while (!paintDone || keyEventPending);
                needsRepaint = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception e) {}
            }
            // idle is reset to false at the top of each pass, so it can be true here only if the
            // menu update set it during this pass.
            boolean idleInMenu = !inGame & idle;
            boolean noRecentKey = false;
            // Counts as no recent key when 10000 ms have passed since the last press.
            if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                noRecentKey = true;
            }
            // sleep until a key is pressed when the menu has been idle for a while
            if (idleInMenu & noRecentKey) {
                synchronized (keyLock) {
                    try {
                        // Sleeps up to 10 s or until keyPressed notifies; an interruption counts
                        // as fresh activity.
                        keyLock.wait(10000L);
                    } catch (Exception e) {
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void shutdown() {
        // Clearing gameThread makes run() return at its next check, after which sound stops and
        // options are saved.
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void exitApp() {
        midlet.quit();
    }

    private static void pauseGame() {
        // gameStarted stays true, so enterMenu opens the in-game menu (resumeMenu or menu 2)
        // instead of the main menu.
        stopAllSounds();
        inGame = false;
        enterMenu();
    }

    private static void resetMenuState() {
        // The splash shows first; -1 marks no pending menu, no resume menu, no menu parameter and
        // no highlight.
        splashActive = true;
        pendingMenu = -1;
        splashInitialized = false;
        mainMenuInitialized = false;
        menuParam = -1;
        resumeMenu = -1;
        highlightY = -1;
        confirmActive = false;
    }

    private static void enterMenu() {
        // On the splash, sound is switched off and item 7 is put up for confirmation; confirming
        // it turns sound back on at the default volume.
        if (splashActive) {
            loadStrings(1);
            options[0] = 0;
            checkConfirmation(7);
            return;
        }
        // Rows fit below a header line and a top offset of 57, or 12 plus a font height for text
        // menus. With font heights 16 and 14 this gives (207 - 16 - 57) / 14 = 9 rows.
        visibleRows = (207 - getFontHeight(0) - (4 + (menuType != 1 ? 53 : 8 + getFontHeight(0)))) / getFontHeight(512);
        resumeGame = false;
        resetMenuStack();
        if (gameStarted) {
            if (resumeMenu != -1) {
                openMenu(resumeMenu);
                resumeMenu = -1;
            } else {
                openMenu(2);
            }
            stopAllSounds();
            return;
        }
        // Main-menu path: load menu images and strings, start music, then open menu 0 and any menu
        // queued in pendingMenu on top of it.
        loadImageGroup(1);
        loadStrings(2);
        playMusic(0);
        if (!mainMenuInitialized) {
            initMainMenu();
            mainMenuInitialized = true;
        }
        openMenu(0);
        if (pendingMenu != -1) {
            openMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static void startNewGame() {
        // Resets the game with 0 and drops any confirmation text left over from the menus.
        resetGame(0);
        messageText = null;
    }

    // Returns false when the menu is left to start or resume the game
    private static boolean updateMenu() {
        if (splashActive) {
            if (!confirmActive) {
                if (!splashInitialized) {
                    initSplash();
                    splashInitialized = true;
                }
                updateSplash();
            }
            needsRepaint = true;
            return true;
        }
        if (resumeGame) {
            return false;
        }
        // Keeps the selection inside the visible window; selection 12 with 9 rows and scrollTop 0
        // moves scrollTop to 4.
        while (scrollTop > selectedIndex) {
            scrollTop--;
        }
        while (scrollTop + visibleRows <= selectedIndex) {
            scrollTop++;
        }
        if (menuType != 0 && menuType != 5) {
            highlightY = -1;
        } else {
            int rowHeight = getFontHeight(512);
            if (menuType == 5) {
                rowHeight = itemRowHeight();
            }
            // Only list menus (types 0 and 5) get a highlight; continuing the example, 57 + (12 -
            // 4) * 14 = 169.
            highlightY = 4 + (menuType != 1 ? 53 : 8 + getFontHeight(0)) + (selectedIndex - scrollTop) * rowHeight;
        }
        if (confirmActive) {
            highlightY = -1;
        }
        needsRepaint = true;
        return true;
    }

    // Opens a confirmation for items that need one; returns true when the item may run right away
    private static boolean checkConfirmation(int item) {
        // The item's second short doubles as its confirmation flag. When runMenuAction(11) replays
        // the item, confirmActive is still true, so this returns true and the action runs.
        short needsConfirm = indexTable[331 + (item * 4 + 1)];
        if (!confirmActive && needsConfirm == 1) {
            confirmActive = true;
            confirmItem = item;
            // The prompt is texts[3] with %1 replaced by the item's label text, laid out for the
            // full menu body and shown from page 0.
            messageText = replaceParam(texts[3], texts[indexTable[331 + (item * 4 + 3)]], 1);
            layoutText(512, messageText, 166, 207 - getFontHeight(0) - (4 + (menuType != 1 ? 53 : 8 + getFontHeight(0))), false);
            dialogPos = 0;
            return false;
        }
        return true;
    }

    private static void selectMenuItem(int item, int action) {
        // An item record is four shorts: type (1 submenu, 2 menu action, 3 game action, 4 toggle,
        // 5 volume), value, selectable state and label text index.
        short type = indexTable[331 + item * 4];
        short value = indexTable[331 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            openMenu(value);
        }
        if (type == 4 && action == 1) {
            // Toggle options flip between 0 and 1; setting 0 is the sound switch, so turning it
            // off also stops sound.
            options[value] = (byte) (1 - options[value]);
            saveOptions();
            if (value == 0) {
                stopAllSounds();
            }
        }
        // For a volume item, select passes 100, and keys 46 and 47 pass +1 and -1, to
        // adjustVolume. The result is saved, and sound stops if setting 0 ends at zero.
        if (type == 5) {
            if (action == 1) {
                adjustVolume(value, 100);
            }
            if (action == 2) {
                adjustVolume(value, 1);
            }
            if (action == 3) {
                adjustVolume(value, -1);
            }
            if (value == 0 && options[value] == 0) {
                stopAllSounds();
            }
            saveOptions();
        }
        if (type == 2 && action == 1 && checkConfirmation(item)) {
            runMenuAction(item);
        }
        if (type == 3 && action == 1 && checkConfirmation(item)) {
            runGameAction(item);
        }
    }

    private static void runMenuAction(int item) {
        // Item 8 sets the flag that makes updateMenu return false and resume the game.
        if (item == 8) {
            resumeGame = true;
        }
        if (item == 5) {
            exitApp();
        }
        // Item 10 pops one menu level; 11 and 12 answer the confirmation with yes and no.
        if (item == 10) {
            closeMenu();
        }
        if (item == 11) {
            selectMenuItem(confirmItem, 1);
            confirmActive = false;
        }
        if (item == 12) {
            confirmActive = false;
        }
        // Item 7 turns sound on at defaultVolume, or at 64 when no default is set.
        if (item == 7) {
            options[1] = defaultVolume;
            if (options[1] == 0) {
                options[1] = 64;
            }
            options[0] = 1;
            setSoundVolume(options[1]);
        }
    }

    private static void handleMenuKey(int code) {
        // An open confirmation takes every key: key group 196608 answers yes, 43 answers no, and
        // 49 and 48 page the text, kept within 0 to pageCount-1.
        if (confirmActive) {
            if (keyMatches(code, 196608)) {
                selectMenuItem(11, 1);
            }
            if (keyMatches(code, 43)) {
                selectMenuItem(12, 1);
            }
            if (keyMatches(code, 49) && --dialogPos < 0) {
                dialogPos = 0;
            }
            if (keyMatches(code, 48) && ++dialogPos >= pageCount - 1) {
                dialogPos = pageCount - 1;
            }
            return;
        }
        if (splashActive) {
            // The splash ends only after it has been initialized and a key in group 262149 is
            // pressed.
            if (splashInitialized && keyMatches(code, 262149)) {
                splashActive = false;
                enterMenu();
                clearKeys();
            }
            return;
        }
        switch (menuType) {
            case 0:
            case 5:
                {
                    int step = 0;
                    if (keyMatches(code, 49)) {
                        step = -1;
                    }
                    if (keyMatches(code, 48)) {
                        step = 1;
                    }
                    // move in steps, skipping items that cannot be selected
                    while (step != 0) {
                        // Wraps at both ends (with 5 items, index 4 plus 1 goes to 0) and keeps
                        // stepping until it lands on an item whose state short is 0.
                        blinkOn = true;
                        lastBlinkTime = clockTime;
                        selectedIndex += step;
                        if (selectedIndex < 0) {
                            selectedIndex = itemCount - 1;
                        }
                        if (selectedIndex >= itemCount) {
                            selectedIndex = 0;
                        }
                        if (indexTable[331 + (visibleItems[selectedIndex] * 4 + 2)] == 0) {
                            step = 0;
                        }
                    }
                    int item = visibleItems[selectedIndex];
                    // Only key group 196608 and keys 46 and 47 act on the item, as actions 1, 2
                    // and 3.
                    if (!keyMatches(code, 196608) && !keyMatches(code, 46) && !keyMatches(code, 47)) {
                        break;
                    }
                    int action = 1;
                    if (!keyMatches(code, 196608)) {
                        if (keyMatches(code, 46)) {
                            action = 2;
                        } else if (keyMatches(code, 47)) {
                            action = 3;
                        }
                    }
                    selectMenuItem(item, action);
                    break;
                }
            case 1:
                // Text pages scroll by scrollStep, limited to the range 0 to maxTextScroll.
                if (keyMatches(code, 48)) {
                    textScroll += scrollStep;
                }
                if (keyMatches(code, 49)) {
                    textScroll -= scrollStep;
                }
                if (textScroll > maxTextScroll) {
                    textScroll = maxTextScroll;
                }
                if (textScroll < 0) {
                    textScroll = 0;
                }
                break;
            case 2:
                // Custom menus handle their own keys and return early, so the shared back-key
                // handling below does not apply to them.
                handleInput(code, menuStack[menuDepth]);
                if (keyMatches(code, 49) || keyMatches(code, 48)) {
                    blinkOn = true;
                    lastBlinkTime = clockTime;
                }
                return;
            default:
                break;
        }
        // At the root, back resumes a started game or otherwise asks to exit, through
        // selectMenuItem so the item's type and confirmation apply; deeper levels pop one menu.
        if (keyMatches(code, 43)) {
            if (menuDepth == 0) {
                if (gameStarted) {
                    selectMenuItem(8, 1);
                } else {
                    selectMenuItem(5, 1);
                }
                return;
            }
            selectMenuItem(10, 1);
        }
    }

    private static void resetMenuStack() {
        // -1 marks an empty stack; openMenu raises the depth to 0 for the first menu.
        menuDepth = -1;
    }

    // Sets up the menu on top of the stack
    private static void buildMenu() {
        int menu = menuStack[menuDepth];
        // A menu record starts at indexTable[202+start]: type, parameter, then either an item
        // count followed by item numbers, or a text kind and a text index.
        short start = indexTable[309 + menu];
        menuType = indexTable[202 + start];
        menuParam = indexTable[202 + (start + 1)];
        itemCount = 0;
        scrollTop = 0;
        if (menuType == 5) {
            visibleRows = (207 - getFontHeight(0) - (4 + (menuType != 1 ? 53 : 8 + getFontHeight(0)))) / itemRowHeight();
        } else {
            visibleRows = (207 - getFontHeight(0) - (4 + (menuType != 1 ? 53 : 8 + getFontHeight(0)))) / getFontHeight(512);
        }
        if (menuType == 0 || menuType == 5) {
            int firstItem = -1;
            // Items of -1 and items whose state is 2 are left out of visibleItems; state 0 items
            // are also the only ones navigation stops on.
            for (int i = 3; i < indexTable[202 + (start + 2)] + 3; i++) {
                short item;
                if ((item = indexTable[202 + (start + i)]) != -1 && indexTable[331 + (item * 4 + 2)] != 2) {
                    visibleItems[itemCount] = item;
                    if (firstItem == -1) {
                        firstItem = itemCount;
                    }
                    itemCount++;
                }
            }
            // A restored selection is kept unless the list is now shorter; then it falls back to
            // the first visible item, which is index 0 whenever any item is visible.
            if (selectedIndex >= itemCount && firstItem > -1) {
                selectedIndex = firstItem;
            }
        } else if (menuType == 1) {
            // Text menus lay out one string, and menu 3 also appends texts[59]; itemCount becomes
            // 1.
            String text = "";
            short kind = indexTable[202 + (start + 2)];
            short textIndex = indexTable[202 + (start + 3)];
            if (kind == 1) {
                text = texts[textIndex];
                if (menu == 3) {
                    text = new StringBuffer().append(text).append("\n\n").append(texts[59]).toString();
                }
            }
            layoutText(512, text, 166, 207 - getFontHeight(0) - (4 + (menuType != 1 ? 53 : 8 + getFontHeight(0))), false);
            textScroll = 0;
            itemCount++;
        } else if (menuType == 2) {
            setupListMenu(menu);
        }
        onMenuOpened(menu);
    }

    private static void openMenu(int menu) {
        // Saves the current selection so closeMenu can restore it, then starts the new menu at its
        // top item.
        if (menuDepth >= 0) {
            menuSelectionStack[menuDepth] = selectedIndex;
        }
        menuDepth++;
        menuStack[menuDepth] = menu;
        selectedIndex = 0;
        buildMenu();
    }

    private static void closeMenu() {
        // Pops one level; callers only do this above the root, since the back key at depth 0
        // resumes or exits instead.
        menuDepth--;
        selectedIndex = menuSelectionStack[menuDepth];
        buildMenu();
    }

    private static int findMenuItem(int menu, int item) {
        // Returns the position in the menu's raw item list, counting -1 and hidden entries, so it
        // can differ from an index into visibleItems; returns -1 when the item is not found.
        short start = indexTable[309 + menu];
        for (int i = 0; i < indexTable[202 + (start + 2)]; i++) {
            if (indexTable[202 + (start + 3 + i)] == item) {
                return i;
            }
        }
        return -1;
    }
}
