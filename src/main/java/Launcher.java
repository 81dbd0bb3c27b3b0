import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
    The MIDlet: creates the game and its canvas and starts the main loop.
*/
public class Launcher extends MIDlet {

    /*
        Starts the game on the first call; later calls resume from a pause.
    */
    public void startApp()
    {
        // startApp runs again after each pause, so the midlet field marks the first call.
        if (GameState.midlet != null) return;

        GameState.midlet = this;
        GameState game = new GameState();
        GameCanvas canvas = new GameCanvas(game);
        GameState.canvas = canvas;

        Display.getDisplay(this).setCurrent(canvas);

        // The canvas runs the main loop on a thread of its own.
        GameCanvas.gameThread = new Thread(canvas);
        GameCanvas.gameThread.start();

        // Open the loading screen
        canvas.setScreen(5);
    }

    public void pauseApp()
    {
        GameCanvas.pauseGame();
    }

    /*
        Ends the main loop and the MIDlet.
    */
    public void destroyApp(boolean unconditional)
    {
        // Clearing running lets the main loop end.
        GameCanvas.running = false;
        notifyDestroyed();
    }

    /*
        A stage has loaded: show the game canvas again.
    */
    public void startMain()
    {
        // Setting the canvas that is already current would hide it, which pauses the game.
        Display display = Display.getDisplay(this);
        if (display.getCurrent() != GameState.canvas) display.setCurrent(GameState.canvas);
    }

    /*
        Shows the start-up load's failure, if any, over the game canvas.
    */
    static void showError(Launcher midlet)
    {
        // There is nothing to show when the load succeeded.
        if (ProgressBar.error == null) return;

        Alert alert = new Alert(null, ProgressBar.error, null, AlertType.ERROR);
        // The alert stays until dismissed, and the canvas is shown after it.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert, GameState.canvas);
    }
}
