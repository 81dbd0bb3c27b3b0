/*
 * Plays the exit path on a live game: opens panel 0, moves the hover to Exit, runs it, then checks
 * screen 7 and that the MIDlet ended.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ExitTest {

    /*
        Exit on panel 0 opens screen 7, which ends the MIDlet through destroyApp.
    */
    @Test
    public void exitFromMainMenuEndsMidlet()
    {
        Game.startToTitle();
        Game.key(-6, "panel 0", () -> GameState.panelId == 0);
        Game.key(-2, "hover on Exit", () -> GameState.hoverIndex == 1);
        Game.key(-5, "the end", () -> !GameCanvas.running);

        assertEquals(7, GameCanvas.screenState);
        // Passes once MicroEmulator no longer reports the game's MIDlet as the current one.
        Game.waitFor("MicroEmulator's launcher", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GameState.midlet);
    }
}
