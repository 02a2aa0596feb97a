import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet S in MicroEmulator, headless, in this JVM, and presses keys as the host
 * delivers them.
 */
public final class Host {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;

    /** Starts S; its record stores persist under the given id, across starts in one test. */
    public static void start(String id) {
        Headless.main(new String[] {"--rms", "file", "--id", id, "--device", "device/device.xml",
                "--appclassloader", "system", "S"});
    }

    public static void key(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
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

    /** Ends the game thread, if one runs. */
    public static void stop() {
        MrGame.p_thread = null;
        synchronized (MrGame.p_batterySaver) {
            MrGame.p_batterySaver.notifyAll();
        }
    }
}
