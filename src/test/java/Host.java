import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet S in MicroEmulator, headless, in this JVM, and presses keys as the host
 * delivers them.
 */
public final class Host {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, STAR = '*', POUND = '#';

    static {
        // Each test starts with no record stores.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Starts S; its record stores persist under the given id, across starts in one test. */
    public static void start(String id) {
        Headless.main(new String[] {"--rms", "file", "--id", id, "--device", "device/device.xml",
                "--appclassloader", "system", "S"});
    }

    public static void key(int code) throws InterruptedException {
        press(code);
        release(code);
    }

    public static void press(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(40);
    }

    public static void release(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(40);
    }

    public static void hold(int code, int ms) throws InterruptedException {
        press(code);
        Thread.sleep(ms);
        release(code);
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** The menu on top of the menu stack. */
    public static int menu() {
        return MrGame.p_em_menuStack[MrGame.p_em_stackPos];
    }

    /** Starts S and answers the sound question: yes (fire) or no (left soft key). */
    public static void startAndAnswerSound(String id, boolean yes) throws InterruptedException {
        Thread before = MrGame.p_thread;
        start(id);
        await("the sound question", () -> MrGame.p_thread != before && MrGame.p_em_confirming);
        // The boot drops the keys that come before its main loop counts a frame.
        int frame = MrGame.frameNum;
        await("the main loop", () -> MrGame.frameNum > frame);
        key(yes ? FIRE : SOFT_LEFT);
        await("the intro", () -> MrGame.p_gameIntroInited);
    }

    /** Starts S, says no to sound, leaves the intro and waits for the main menu. */
    public static void toMainMenu(String id) throws InterruptedException {
        startAndAnswerSound(id, false);
        leaveIntro();
    }

    /** Ends S as the phone does and waits for the game thread to end. */
    public static void quit() throws Exception {
        Thread game = MrGame.p_thread;
        MIDletBridge.getMIDletAccess().destroyApp(true);
        game.join(10000);
    }

    public static void leaveIntro() throws InterruptedException {
        key(FIRE);
        await("the main menu", () -> !MrGame.p_em_introMode && menu() == 0 && MrGame.p_em_stackPos == 0);
    }

    /** Moves the menu pointer down to the given entry. */
    public static void down(int entry) throws InterruptedException {
        while (MrGame.p_em_currentMenuPointer != entry) {
            int before = MrGame.p_em_currentMenuPointer;
            key(DOWN);
            await("the pointer to move", () -> MrGame.p_em_currentMenuPointer != before);
        }
    }

    /** Options with the given stars: {arena, stage, mission, star}... */
    public static byte[] options(int... stars) {
        byte[] options = new byte[93];
        options[0] = 0;
        options[1] = 1;
        for (int i = 0; i < stars.length; i += 4) {
            options[3 + stars[i] * 30 + stars[i + 1] * 5 + stars[i + 2]] = (byte) stars[i + 3];
        }
        return options;
    }

    /** Presses a key and waits for the given menu on top. */
    public static void keyTo(int code, int menu) throws InterruptedException {
        key(code);
        await("menu " + menu, () -> menu() == menu);
    }

    /** Record 1 of a record store, or null. */
    public static byte[] record(String store) throws Exception {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
    }

    /** Sets record 1 of a record store. */
    public static void setRecord(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /** Ends the game thread, if one runs. */
    public static void stop() {
        MrGame.p_thread = null;
        synchronized (MrGame.p_batterySaver) {
            MrGame.p_batterySaver.notifyAll();
        }
    }
}
