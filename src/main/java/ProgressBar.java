/*
    The resource loader: loads on a thread of its own while the loading screen shows the bar.
*/
public class ProgressBar implements Runnable {

    static int progress = 0; // 0 to 100
    static String error = null; // The message of the last load that failed

    int type; // The screen that opens when loading ends
    int mode; // The loadResources mode
    GameCanvas canvas;

    public ProgressBar(GameCanvas canvas, int mode, int type)
    {
        this.canvas = canvas;
        this.mode = mode;
        this.type = type;
        new Thread(this).start();
    }

    public void run()
    {
        // The caller stores this loader in GameCanvas.loader; wait for it so the clear below
        // is not overwritten.
        while (GameCanvas.loader != this) Thread.yield();

        try
        {
            canvas.loadResources(mode, 0);
        }
        catch (Exception ex)
        {
            // A failure is only recorded; loading still ends and the next screen still opens.
            error = ex.toString();
        }

        progress = 100;
        // This is cleared before the screen change; a null loader tells others that loading has
        // ended.
        GameCanvas.loader = null;
        canvas.setScreen(type);
    }
}
