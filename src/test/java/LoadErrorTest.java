import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.*;

public class LoadErrorTest {

    /*
        A resource missing at start-up: an error Alert once the logos end, and the title still opens.
    */
    @Test
    public void failedLoadShowsErrorAlertAndReachesTitle()
    {
        // Set before start, so the start-up load reads a file that does not exist.
        GameState.mainMap = "/missing.map";
        Game.startToTitle();

        Game.waitFor("the alert", () -> Display.getDisplay(GameState.midlet).getCurrent() instanceof Alert);
        Alert alert = (Alert)Display.getDisplay(GameState.midlet).getCurrent();
        // The alert text carries the missing path.
        assertTrue(alert.getString(), alert.getString().indexOf("/missing.map") >= 0);
        assertEquals(8, GameCanvas.screenState);
        // The title still opens as usual despite the failure.
        assertEquals(1, GameState.panelId);
    }
}
