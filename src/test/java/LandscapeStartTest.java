import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class LandscapeStartTest {

    /*
        A canvas wider than tall at start: text 245 shows and any key exits.
    */
    @Test
    public void landscapeAtStartShowsMessageAndKeyExits()
    {
        Game.start("--resizableDevice", "320", "240");
        // This is set at start-up from the 320x240 canvas, with no size change.
        assertTrue(GameCanvas.landscape);
        Game.waitFor("the message", () -> GameCanvas.messageLines != null);
        assertEquals(GameState.getText(245), OrientationTest.join(GameCanvas.messageLines));

        Game.key(Canvas.KEY_NUM5);
        // Checked with no wait, because the key ends the game while it is handled.
        assertFalse(GameCanvas.running);
    }
}
