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

    /** Starts S; its record stores persist under the given id, across starts in one test. */
    public static void start(String id) {
        Headless.main(new String[] {"--rms", "file", "--id", id, "--device", "device/device.xml",
                "--appclassloader", "system", "S"});
    }

    /** Ends the running S the way the phone does, then starts it again. */
    public static void restart(String id) throws Exception {
        Thread game = MrGame.p_thread;
        MIDletBridge.getMIDletAccess().destroyApp(true);
        game.join(10000);
        start(id);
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
        start(id);
        // The boot drops keys until the question's text is laid out.
        await("the sound question", () -> MrGame.p_em_confirming && MrGame.p_em_confirmElement == 7
                && MrGame.tb_loadFinished);
        key(yes ? FIRE : SOFT_LEFT);
        await("the intro", () -> MrGame.p_gameIntroInited);
    }

    /** Starts S, says no to sound, leaves the intro and waits for the main menu. */
    public static void toMainMenu(String id) throws InterruptedException {
        startAndAnswerSound(id, false);
        key(FIRE);
        await("the main menu", () -> !MrGame.p_em_introMode && menu() == 0 && MrGame.p_em_stackPos == 0);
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
