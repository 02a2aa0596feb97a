import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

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

    /** Presses and releases a key at once, so the game never sees it held. */
    public static void key(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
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
        int top = MrGame.p_em_stackPos;
        return top < 0 ? -1 : MrGame.p_em_menuStack[top];
    }

    /** Starts S and answers the sound question: yes (fire) or no (left soft key). */
    public static void startAndAnswerSound(String id, boolean yes) throws InterruptedException {
        Thread before = MrGame.p_thread;
        start(id);
        await("the sound question", () -> MrGame.p_thread != before && MrGame.p_em_confirming);
        // The boot drops the keys that come before its main loop counts a frame.
        nextFrame();
        key(yes ? FIRE : SOFT_LEFT);
        await("the intro", () -> MrGame.p_gameIntroInited);
        nextFrame();
    }

    /** Starts S, says no to sound, leaves the intro and waits for the main menu. */
    public static void toMainMenu(String id) throws InterruptedException {
        startAndAnswerSound(id, false);
        leaveIntro();
    }

    /** Pauses and ends S as the phone does, and waits for the game thread to end. */
    public static void quit() throws Exception {
        Thread game = MrGame.p_thread;
        MIDletBridge.getMIDletAccess().pauseApp();
        await("the game paused", () -> game.getState() == Thread.State.TIMED_WAITING && MrGame.p_paused);
        MIDletBridge.getMIDletAccess().destroyApp(true);
        game.join(10000);
    }

    public static void leaveIntro() throws InterruptedException {
        key(FIRE);
        await("the main menu", () -> !MrGame.p_em_introMode && menu() == 0 && MrGame.p_em_stackPos == 0);
        nextFrame();
    }

    /** Moves the menu pointer down to the given entry. */
    public static void down(int entry) throws InterruptedException {
        while (MrGame.p_em_currentMenuPointer != entry) {
            int before = MrGame.p_em_currentMenuPointer;
            key(DOWN);
            await("the pointer to move", () -> MrGame.p_em_currentMenuPointer != before);
        }
        nextFrame();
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
        nextFrame();
    }

    /** Waits for the game loop to finish its pass: a menu or state change resets the keys on its way. */
    public static void nextFrame() throws InterruptedException {
        int frame = MrGame.frameNum;
        await("the next frame", () -> MrGame.frameNum > frame + 1);
    }

    /** From the start into a mission, with the given options stored first (or none). */
    public static void toGame(String id, byte[] options, int arena, int stage, int mission) throws Exception {
        toMainMenu(id);
        if (options != null) {
            quit();
            setRecord("ropt", options);
            toMainMenu(id);
        }
        keyTo(FIRE, 5);
        keyTo(FIRE, 6);
        down(arena);
        keyTo(FIRE, 7 + arena);
        down(stage);
        keyTo(FIRE, 10);
        while (MrGame.currentMission != mission) {
            int before = MrGame.currentMission;
            key(RIGHT);
            await("the next mission", () -> MrGame.currentMission != before);
        }
        key(FIRE);
        await("the mission", () -> MrGame.p_gameDisplay && (MrGame.gameState == 11 || MrGame.gameState == 10));
        nextFrame();
    }

    /** Skips the flyover, closes the commentary and stops looking around: aiming. */
    public static void toAiming() throws InterruptedException {
        if (MrGame.gameShowLevel) {
            key(FIRE);
            await("the end of the flyover", () -> !MrGame.gameShowLevel);
        }
        closeCommentary();
        if (MrGame.gameState == 11) {
            key(FIRE);
        }
        await("aiming", () -> MrGame.gameState == 10);
        nextFrame();
    }

    public static void toMission(String id, byte[] options, int arena, int stage, int mission) throws Exception {
        toGame(id, options, arena, stage, mission);
        toAiming();
    }

    /** Turns the cannon one degree a tap: to the left for positive degrees. */
    public static void turn(int degrees) throws InterruptedException {
        int target = MrGame.camelShootAngle + degrees * 256;
        for (int i = 0; i < Math.abs(degrees); i++) {
            key(degrees > 0 ? LEFT : RIGHT);
        }
        await("the cannon turned", () -> MrGame.camelShootAngle == target);
    }

    /** Fires and waits for the flight. */
    public static void fire() throws InterruptedException {
        key(FIRE);
        await("the flight", () -> MrGame.gameState == 12);
        nextFrame();
    }

    /** Waits for the game state, up to the given seconds. */
    public static void awaitState(int state, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (MrGame.gameState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for game state " + state + ", in " + MrGame.gameState);
            }
            Thread.sleep(5);
        }
        nextFrame();
    }

    /** The durations S asks the device to vibrate, from now on. */
    public static List<Integer> recordVibrations() {
        List<Integer> vibrations = new CopyOnWriteArrayList<>();
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
        return vibrations;
    }

    /** High scores as stored in "tchs": every slot the given score, or the given {arena, stage, mission, score}. */
    public static byte[] scores(int all, int... scores) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        for (int arena = 0; arena < 3; arena++) {
            for (int stage = 0; stage < (arena == 0 ? 6 : 5); stage++) {
                for (int mission = 0; mission < 5; mission++) {
                    int score = all;
                    for (int i = 0; i < scores.length; i += 4) {
                        if (scores[i] == arena && scores[i + 1] == stage && scores[i + 2] == mission) {
                            score = scores[i + 3];
                        }
                    }
                    out.writeInt(score);
                }
            }
        }
        return bytes.toByteArray();
    }

    /** Options with every mission at the given star but the given {arena, stage, mission, star}. */
    public static byte[] allStars(int star, int... except) {
        byte[] options = options(except);
        for (int arena = 0; arena < 3; arena++) {
            for (int stage = 0; stage < (arena == 0 ? 6 : 5); stage++) {
                for (int mission = 0; mission < 5; mission++) {
                    int i = 3 + arena * 30 + stage * 5 + mission;
                    boolean excepted = false;
                    for (int k = 0; k < except.length; k += 4) {
                        excepted |= except[k] == arena && except[k + 1] == stage && except[k + 2] == mission;
                    }
                    if (!excepted) {
                        options[i] = (byte) star;
                    }
                }
            }
        }
        return options;
    }

    /** Pages through the presenter's commentary until it closes. */
    public static void closeCommentary() throws InterruptedException {
        while (MrGame.commentaryVisible) {
            key(FIRE);
        }
        nextFrame();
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
