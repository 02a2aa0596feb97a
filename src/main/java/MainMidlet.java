import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    //Holds the canvas to draw the game to
    public static GameCanvas canvas;
    //Cached instance of Display
    public static Display display;

    //Starts the app and shows the canvas
    public final void startApp() {
        // If the constructor's try block failed, canvas is null here, and setCurrent(null) leaves
        // the display with no visible screen.
        display.setCurrent(canvas);
        GameCanvas.hidden = false;
    }

    //Pause the application and notify the canvas that it is hidden
    public final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }

        // notifyPaused tells the application manager the MIDlet has entered the paused state;
        // startApp runs again on resume and clears the flag.
        notifyPaused();
        GameCanvas.hidden = true;
    }

    //Destroy the Game and reset instance variables
    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            GameCanvas.shutdown();
        }

        // Static references are cleared so that a later startApp or pauseApp in this process sees
        // null and skips the canvas.
        canvas = null;

        if (display != null) {
            display.setCurrent(null);
        }

        display = null;
        notifyDestroyed();
    }

    //Quit the MIDlet
    public final void quit() {
        destroyApp(false);
    }

    //Create a new instance of this MIDlet
    public MainMidlet() {
        //Cache an instance of Display
        display = Display.getDisplay(this);

        try {
            //Create a new instance of GameCanvas
            canvas = new GameCanvas(this);

            //Start the GameCanvas Thread
            GameCanvas.gameThread.start();
        } catch (Exception ex) {
            // Any failure in canvas creation or thread start is only printed; the MIDlet keeps
            // running, possibly with canvas null.
            ex.printStackTrace();
        }
    }
}
