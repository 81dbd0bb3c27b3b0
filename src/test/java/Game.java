import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertTrue;

/*
    Test helper: starts the real MIDlet in MicroEmulator's Headless mode and drives it as a user.
*/
class Game {

    interface Condition { boolean holds(); }

    static GameCanvas canvas;

    /*
        Starts the MIDlet and waits for its loading screen to end.
    */
    static void start(String... device)
    {
        // Two places for the class loader option and one for the MIDlet class, which goes last.
        // With two device arguments that makes five.
        String args[] = new String[device.length + 3];
        args[0] = "--appclassloader";
        args[1] = "system";
        System.arraycopy(device, 0, args, 2, device.length);
        args[args.length - 1] = "Launcher";
        // The canvas may not exist yet when main returns, so the loop below polls for it.
        org.microemu.app.Headless.main(args);
        waitFor("the canvas", () -> GameState.canvas != null);
        canvas = GameState.canvas;
    }

    /*
        Starts on the 240x320 device, skips the logos with a key and waits for the title.
    */
    static void startToTitle()
    {
        start("--device", "org/microemu/device/large/device.xml");
        // This waits for the logo image so that the key press meets screen 6.
        waitFor("the logo", () -> GameCanvas.screenState == 6 && GameCanvas.splashImage != null);
        canvas.keyPressed(Canvas.KEY_NUM5);
        canvas.keyReleased(Canvas.KEY_NUM5);
        // A shorter timeout than the 10-second default.
        waitFor("the title", 2000, () -> GameCanvas.screenState == 8 && GameState.menuOpen);
    }

    static void waitFor(String what, Condition condition)
    {
        waitFor(what, 10000, condition);
    }

    static void waitFor(String what, long timeout, Condition condition)
    {
        long deadline = System.currentTimeMillis() + timeout;
        while (!condition.holds())
        {
            // Once the deadline passes this fails with the name of what was awaited; otherwise it
            // polls every 10 ms.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try { Thread.sleep(10); } catch (InterruptedException ex) { }
        }
    }

    /*
        Presses and releases a key; the game reads it on its next frame.
    */
    static void key(int code)
    {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /*
        Presses a key and waits for its effect.
    */
    static void key(int code, String what, Condition condition)
    {
        key(code);
        waitFor(what, condition);
    }

    static void tap(int x, int y)
    {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    /*
        Waits for the game loop to run a few frames.
    */
    static void frames(int count)
    {
        long last = GameCanvas.lastFrameTime;
        for (int i = 0; i < count; i++)
        {
            // A final copy is needed, as the lambda can only capture effectively final locals.
            final long seen = last;
            waitFor("a frame", () -> GameCanvas.lastFrameTime != seen);
            last = GameCanvas.lastFrameTime;
        }
    }

    /*
        Draws what the screen shows (the current screen, then the open menu) into an image.
    */
    static int[] screen()
    {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Graphics graphics = image.getGraphics();
        // Screen 18 is drawn by the map view, not by drawScreen.
        if (GameCanvas.screenState == 18) GameCanvas.view.draw(graphics); else canvas.drawScreen(graphics);
        if (GameState.menuOpen) GameState.drawAll(graphics);
        int pixels[] = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
        image.getRGB(pixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return pixels;
    }

    static int pixel(int pixels[], int x, int y)
    {
        // Masks off the alpha so the value compares with 24-bit colours.
        return pixels[(y * GameCanvas.screenWidth) + x] & 0xFFFFFF;
    }

    /*
        True when a row in [top, bottom) holds a pixel other than the background.
    */
    static boolean drawnIn(int pixels[], int top, int bottom, int background)
    {
        for (int y = top; y < bottom; y++)
        {
            for (int x = 0; x < GameCanvas.screenWidth; x++) { if (pixel(pixels, x, y) != background) return true; }
        }
        return false;
    }
}
