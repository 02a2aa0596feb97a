import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
    public static Display p_display;

    public S() {
        p_display = Display.getDisplay(this);
        new MrGame(this);
        MrGame.p_thread.start();
    }

    public final void startApp() {
        // On a resume the canvas is already current and only needs to be told it shows again.
        if (p_display.getCurrent() == MrGame.p_mrgame) {
            MrGame.p_mrgame.showNotify();
        } else {
            p_display.setCurrent(MrGame.p_mrgame);
        }
    }

    public final void pauseApp() {
        MrGame.p_mrgame.hideNotify();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        MrGame.p_exitMrgame();
        MrGame.game_free();
        notifyDestroyed();
    }

    public final void exit() {
        destroyApp(false);
    }
}
