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
        p_display.setCurrent(MrGame.p_mrgame);
    }

    public final void pauseApp() {
        MrGame.p_mrgame.hideNotify();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        MrGame.p_exitMrgame();
        notifyDestroyed();
    }

    public final void exit() {
        destroyApp(false);
    }
}
