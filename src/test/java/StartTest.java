/*
 * Starts the game on an emulated device, waits for the logo, checks what loading left behind, then
 * waits for the title and checks the logo stayed at least three seconds.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {

    /*
        The loading screen loads texts, assets, the main map and settings; the logo stays
        3 s; then the title opens panel 1.
    */
    @Test
    public void startLoadsThenShowsLogoThenTitle()
    {
        Game.start("--device", "org/microemu/device/large/device.xml");
        Game.waitFor("the logo", () -> GameCanvas.screenState == 6 && GameCanvas.splashImage != null);
        // The logo's load time is kept as the reference point for the three-second check below.
        long logo = GameCanvas.imageLoadTime;

        assertNull(GameCanvas.loader);
        assertEquals(100, ProgressBar.progress);
        assertEquals("Loading...", GameState.getText(175));
        assertNotNull(GameState.icons);
        assertEquals(8, GameState.rowCount);
        // (8 + 8) * 48 = 768.
        assertEquals((8 + 8) * 48, GameState.mapWidth);
        assertEquals(12, GameState.params[703]);
        assertTrue(GameState.hasFlag(1));
        assertEquals(2, GameState.maxStage);
        assertNotNull(GameCanvas.view);

        Game.waitFor("the title", () -> GameCanvas.screenState == 8 && GameState.menuOpen);
        // Measured from the logo's load time, not from the start of the test.
        assertTrue(System.currentTimeMillis() - logo >= 3000);
        assertEquals(1, GameState.panelId);
        assertNull(ProgressBar.error);
    }
}
