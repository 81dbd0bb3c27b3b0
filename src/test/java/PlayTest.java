import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/*
    The stages, played in order on one running game.
*/
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * One game serves all tests, run in name order, and each continues from the last.
     */
    @BeforeClass
    public static void start()
    {
        Game.startToTitle();
        Game.key(-6, "panel 0", () -> GameState.panelId == 0);
    }

    static short[] data(int row, int col)
    {
        return GameState.tiles[row][col].data;
    }

    static void play()
    {
        // A null loader means the load has ended, and panel 17 is the stage start.
        Game.waitFor("the stage start", () -> GameCanvas.screenState == 9 && GameCanvas.loader == null && GameState.menuOpen && GameState.panelId == 17);
        Game.key(-5, "the live map", () -> !GameState.menuOpen);
    }

    /*
        Uses the selected device and waits for the move to count.
    */
    static void use()
    {
        int moves = GameState.counters[0][0];
        // The last move may end the stage, so leaving screen 9 also counts.
        Game.key(-5, "the move", () -> GameState.counters[0][0] == moves + 1 || GameCanvas.screenState != 9);
    }

    /*
        Jumps to the next device of kind 0.
    */
    static void jump(int row, int col)
    {
        // Waiting for the expected tile also checks the order of the jumps.
        Game.key(-6, "the jump", () -> GameState.selRow == row && GameState.selCol == col);
    }

    /*
        Play loads the stage behind the progress bar; the stage start panel opens; Start closes it.
    */
    @Test
    public void a_playLoadsStage()
    {
        Game.key(-5);
        // The load may already have ended when this is first checked.
        Game.waitFor("the loader", () -> GameCanvas.loader != null || GameCanvas.screenState == 9);
        play();
        // Stage 0 allows 10 moves.
        assertEquals(10, GameState.moveLimit);
        assertEquals(6, GameState.objects.length);
        assertFalse(GameState.busy);
    }

    /*
        The live map draws the tiles, a device, the HUD strip and the info and action buttons.
    */
    @Test
    public void b_liveMapDraws()
    {
        jump(1, 4);
        Game.frames(2);
        int pixels[] = Game.screen(), width = GameCanvas.screenWidth, height = GameCanvas.screenHeight;

        // Adding half of a 96x48 tile gives the tile's centre.
        int x = GameState.tileX(GameState.mapX, 1, 4) + 48, y = GameState.tileY(GameState.mapY, 1, 4) + 24;
        // Just left of the centre is the device mark in colour 14; 30 pixels left of the centre is
        // the tile fill in colour 7.
        assertEquals(GameCanvas.colors[14], Game.pixel(pixels, x - 7, y + 4));
        assertEquals(GameCanvas.colors[5 + 2], Game.pixel(pixels, x - 30, y));
        // The last row of the HUD strip, which is params[654] high, has colour 17.
        assertEquals(GameCanvas.colors[17], Game.pixel(pixels, width - 1, GameState.params[654] - 1));
        // The info and action buttons draw white at the bottom corners.
        assertEquals(0xFFFFFF, Game.pixel(pixels, width - 30, height - 20));
        assertEquals(0xFFFFFF, Game.pixel(pixels, 30, height - 20));
    }

    /*
        Cursor keys move the selection inside the map, without and with flag 4; the view follows.
    */
    @Test
    public void c_cursorKeys()
    {
        // Without flag 4, up moves row and column together, from 1,4 to 0,3.
        Game.key(-1, "up", () -> GameState.selRow == 0 && GameState.selCol == 3);
        // Up at row 0 does not move, so key 1 then takes column 3 to 2.
        Game.key(-1);
        Game.key(Canvas.KEY_NUM1, "key 1", () -> GameState.selCol == 2);
        Game.key(Canvas.KEY_NUM9, "key 9", () -> GameState.selCol == 3);

        // With flag 4, each key moves along one axis only.
        GameState.flags |= 4;
        Game.key(-4, "right", () -> GameState.selCol == 4);
        Game.key(-4, "right", () -> GameState.selCol == 5);
        // Right at column 5 stays put.
        Game.key(-4);
        for (int row = 1; row < 6; row++) { final int next = row; Game.key(-2, "down", () -> GameState.selRow == next); }
        // Down at row 5 stays put; this is checked after a few frames.
        Game.key(-2);
        Game.frames(3);
        assertEquals(5, GameState.selRow);
        assertEquals(5, GameState.selCol);
        GameState.flags &= ~4;

        int x = GameState.tileX(GameState.mapX, 5, 5), y = GameState.tileY(GameState.mapY, 5, 5);
        // After the view follows, the whole 96x48 tile 5,5 is on screen.
        assertTrue(x >= 0 && x + 96 <= GameCanvas.screenWidth && y >= 0 && y + 48 <= GameCanvas.screenHeight);
    }

    /*
        A tap on another tile selects it and shows its description; a tap on the selected tile
        uses it; dragging and the edge strips scroll the map within its bounds.
    */
    @Test
    public void d_touch()
    {
        GameState.flags |= 4;
        for (int row = 4; row > 0; row--) { final int next = row; Game.key(-1, "up", () -> GameState.selRow == next); }
        Game.key(-3, "left", () -> GameState.selCol == 4);
        GameState.flags &= ~4;
        Game.frames(2);
        int x = GameState.tileX(GameState.mapX, 1, 4) + 48, y = GameState.tileY(GameState.mapY, 1, 4) + 24;

        // The top left corner of the box of 1,4 falls on tile 1,3.
        Game.tap(x - 48, y - 24);
        assertEquals(3, GameState.selCol);
        assertEquals(GameState.describe(1, 3), GameState.messages.lastElement());
        // The description shows between the first text line and the bottom of the strip.
        assertTrue("the description can be read in the strip", Game.drawnIn(Game.screen(), GameCanvas.fonts[0].getHeight() + 1, GameState.params[654], GameCanvas.colors[17]));
        // A tap on a tile that is not selected only selects it.
        Game.tap(x, y);
        assertEquals(4, GameState.selCol);
        assertEquals(1, GameState.selRow);
        assertEquals(GameState.describe(1, 4), GameState.messages.lastElement());

        // A tap on the selected tile uses it, which is the first move.
        Game.tap(x, y);
        Game.waitFor("the switch", () -> GameState.counters[0][0] == 1);
        assertEquals(1, data(1, 4)[2]);
        assertEquals(-1, data(1, 4)[5]);

        Game.canvas.pointerPressed(120, 150);
        Game.canvas.pointerDragged(700, 150);
        // mapX stops at mapWidth + 48 on the right and at screenWidth - mapWidth - 144 on the
        // left.
        Game.waitFor("the right bound", () -> GameState.mapX == GameState.mapWidth + 48);
        Game.canvas.pointerDragged(-900, 150);
        Game.waitFor("the left bound", () -> GameState.mapX == GameCanvas.screenWidth - GameState.mapWidth - 144);
        Game.canvas.pointerReleased(-900, 150);

        // Holding a press in the left edge strip scrolls to the right bound.
        Game.canvas.pointerPressed(0, 150);
        Game.waitFor("the edge scroll", () -> GameState.mapX == GameState.mapWidth + 48);
        Game.canvas.pointerReleased(0, 150);
    }

    /*
        Each device type changes and counts a move; a slot unlocks once all its devices are on
        target; a toggle of an unlocked slot and a fixed device are refused; # marks; clearing
        every slot shows the stats.
    */
    @Test
    public void e_devicesAndStageClear()
    {
        // Using 3,2 also sets 3,3, but no slot unlocks yet.
        jump(3, 2);
        use();
        assertEquals(1, data(3, 2)[2]);
        assertEquals(1, data(3, 3)[2]);
        assertEquals(0, GameState.counters[2][0]);

        jump(3, 3);
        jump(4, 2);
        use();
        assertEquals(1, data(4, 2)[2]);
        assertEquals(1, GameState.counters[2][0]);
        // With 4,2 on target the slot completes: the counter is 1 and slotTable[1][2] is 1.
        assertEquals(1, GameState.slotTable[1][2]);

        // Toggle of the unlocked slot, then the fixed device: refused, no move
        GameState.flags |= 4;
        Game.key(-4, "right", () -> GameState.selCol == 3);
        Game.key(-1, "up", () -> GameState.selRow == 3);
        Game.key(-5);
        Game.frames(3);
        assertEquals(1, data(3, 3)[2]);
        Game.key(-4, "right", () -> GameState.selCol == 4);
        Game.key(-4, "right", () -> GameState.selCol == 5);
        Game.key(-2, "down", () -> GameState.selRow == 4);
        Game.key(-2, "down", () -> GameState.selRow == 5);
        int messages = GameState.messages.size();
        Game.key(-5);
        Game.frames(3);
        GameState.flags &= ~4;
        assertEquals(0, data(5, 5)[2]);
        assertEquals(3, GameState.counters[0][0]);

        // After the refusal, a tap on another device only selects it
        int x = GameState.tileX(GameState.mapX, 1, 1) + 48, y = GameState.tileY(GameState.mapY, 1, 1) + 24;
        Game.tap(x, y);
        Game.frames(3);
        assertEquals(1, GameState.selRow);
        assertEquals(1, GameState.selCol);
        // The tap neither changed 1,1 nor counted a move.
        assertEquals(5, data(1, 1)[2]);
        assertEquals(3, GameState.counters[0][0]);
        // The tap adds two messages, and the first is text 130.
        assertEquals(messages + 2, GameState.messages.size());
        assertEquals(GameState.getText(130), GameState.messages.elementAt(messages));

        Game.key(Canvas.KEY_POUND, "the marks", () -> GameState.mark);
        Game.key(Canvas.KEY_POUND, "no marks", () -> !GameState.mark);

        use();
        assertEquals(6, data(1, 1)[2]);
        use();
        Game.waitFor("stage clear", () -> GameCanvas.screenState == 15);
        // Five moves: three so far plus two more uses.
        assertEquals("Moves 5", GameCanvas.statsLines[1]);
        assertEquals("Slots 2/2", GameCanvas.statsLines[3]);
        assertEquals("Score 250", GameCanvas.statsLines[4]);
    }

    /*
        Select goes on to stage 1; using up its moves fails it (screen 16); select retries.
    */
    @Test
    public void f_nextStageThenFailThenRetry()
    {
        Game.key(-6);
        play();
        // Select on the stats screen moves on to stage 1, which allows 8 moves.
        assertEquals(1, GameCanvas.stage);
        assertEquals(8, GameState.moveLimit);

        jump(3, 0);
        // Eight uses spend all 8 moves, which fails the stage.
        for (int i = 0; i < 8; i++) use();
        Game.waitFor("stage failed", () -> GameCanvas.screenState == 16);
        assertEquals(GameState.getText(115), GameCanvas.statsLines[0]);

        Game.key(-6);
        play();
        // A retry resets the move count and the device state.
        assertEquals(0, GameState.counters[0][0]);
        assertEquals(11, data(3, 0)[1]);
    }

    /*
        Stage 1 cleared: the middle toggle flips its neighbours, which unlocks the other slot
        too; then the main menu opens, as stage 2 is reached.
    */
    @Test
    public void g_lastStageClearOpensMainMenu()
    {
        jump(3, 0);
        jump(3, 1);
        // Using 3,1 sets both its neighbours, 3,0 and 3,2, to 0.
        use();
        assertEquals(0, data(3, 0)[2]);
        assertEquals(0, data(3, 2)[2]);
        jump(3, 2);
        jump(4, 4);
        use();
        assertEquals(1, GameState.counters[2][0]);
        // The jump skips the fixed device and wraps to the first one
        jump(2, 2);
        use();
        use();
        Game.waitFor("stage clear", () -> GameCanvas.screenState == 15);

        Game.key(-6, "the main menu", () -> GameState.menuOpen && GameState.panelId == 0);
        // The stage counter is at 2 when the main menu opens after the last clear.
        assertEquals(2, GameCanvas.stage);
    }

    /*
        Stage failed: the right soft key goes to the main menu.
    */
    @Test
    public void h_failedStageRightSoftKeyOpensMainMenu()
    {
        Game.key(-5);
        play();
        // Play from the main menu starts again at stage 0.
        assertEquals(0, GameCanvas.stage);
        Game.key(-6, "the jump", () -> GameState.selRow == 1 && GameState.selCol == 4);
        // Ten uses spend the 10 moves of stage 0.
        for (int i = 0; i < 10; i++) use();
        Game.waitFor("stage failed", () -> GameCanvas.screenState == 16);

        // On the failed screen the right soft key opens the main menu instead of retrying.
        Game.key(-7, "the main menu", () -> GameState.menuOpen && GameState.panelId == 0);
    }
}
