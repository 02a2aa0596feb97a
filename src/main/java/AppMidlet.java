/*
 * Runs the game's MIDlet lifecycle: the constructor builds the GameScreen and starts its thread,
 * startApp shows it, and pauseApp and destroyApp hide or stop it while keeping GameScreen.hidden
 * in step.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AppMidlet extends MIDlet {

    public static GameScreen canvas;
    public static Display display;

    public final void startApp() {
        display.setCurrent(canvas);
        GameScreen.hidden = false;
    }

    public final void pauseApp() {
        if (canvas != null) {
            // Null checks cover a GameScreen constructor that threw.
            canvas.hideNotify();
        }
        notifyPaused();
        GameScreen.hidden = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            // stopGame is static and is only called while a canvas exists.
            GameScreen.stopGame();
        }
        // Clearing the statics drops the references once the game is stopped.
        canvas = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void exitApp() {
        destroyApp(false);
    }

    public AppMidlet() {
        display = Display.getDisplay(this);

        try {
            canvas = new GameScreen(this);
            // Skipped when the GameScreen constructor throws, since the exception is only printed.
            GameScreen.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
