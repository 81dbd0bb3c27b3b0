import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

public class OrientationTest {

    /*
        Turning to landscape shows text 244 and pauses; turning back clears the message.
    */
    @Test
    public void turningToLandscapeShowsMessageAndPauses()
    {
        Game.startToTitle();
        assertFalse(GameCanvas.landscape);

        Game.canvas.sizeChanged(320, 240);
        // sizeChanged sets this at once; the wrapped lines come later.
        assertTrue(GameCanvas.messageMode);
        Game.waitFor("the message", () -> GameCanvas.messageLines != null);
        assertEquals(GameState.getText(244), join(GameCanvas.messageLines));
        assertTrue(GameCanvas.paused);

        // Keys do nothing while the message shows
        Game.key(Canvas.KEY_NUM5);
        // A key does not end the game here, unlike at a landscape start.
        assertTrue(GameCanvas.running);

        Game.canvas.sizeChanged(240, 320);
        // Turning back clears the message at once.
        assertFalse(GameCanvas.messageMode);

        // A taller screen (a full-screen change) is painted to its bottom row
        Game.canvas.sizeChanged(240, 400);
        Image image = Image.createImage(240, 400);
        Game.canvas.paint(image.getGraphics());
        int pixel[] = new int[1];
        // The bottom row, 399, has the background colour, so painting used the new height.
        image.getRGB(pixel, 0, 1, 120, 399, 1, 1);
        assertEquals(GameCanvas.colors[12], pixel[0] & 0xFFFFFF);
    }

    static String join(String lines[])
    {
        // Joins the lines with single spaces to compare them with the unwrapped text. It needs at
        // least one line.
        String text = lines[0];
        for (int i = 1; i < lines.length; i++) text += " " + lines[i];
        return text;
    }
}
