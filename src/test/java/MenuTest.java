import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/*
    The menus, played in order on one running game: title, touch, live map menus, info, pause.
*/
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * One game serves all tests, run in name order, and each test starts where the previous one
     * ended.
     */
    @BeforeClass
    public static void start()
    {
        Game.startToTitle();
    }

    /*
        Panel 1: dragging scrolls it within its bounds; its soft key runs Continue to panel 0.
    */
    @Test
    public void a_introScrollsAndContinues()
    {
        assertEquals(1, GameState.panelId);
        assertTrue(GameState.contentHeight > GameState.viewHeight);
        // top is the scroll position at rest; bottom is lower by the content that does not fit.
        int top = GameState.maxScroll, bottom = GameState.maxScroll - (GameState.contentHeight - GameState.viewHeight);

        Game.canvas.pointerPressed(120, 200);
        // A 5-pixel drag up scrolls 5 pixels.
        Game.canvas.pointerDragged(120, 195);
        Game.waitFor("the scroll", () -> GameState.scrollPos == top - 5);
        // Drags that overshoot clamp at the bounds.
        Game.canvas.pointerDragged(120, 600);
        Game.waitFor("the top bound", () -> GameState.scrollPos == top);
        Game.canvas.pointerDragged(120, -600);
        Game.waitFor("the bottom bound", () -> GameState.scrollPos == bottom);
        // Releasing after a drag runs nothing, so panel 1 stays.
        Game.canvas.pointerReleased(120, -600);
        assertEquals(1, GameState.panelId);

        // One item: the hover stays on it
        Game.key(-2);
        // There is no change to wait for, so a few frames pass before the check.
        Game.frames(3);
        assertEquals(0, GameState.hoverIndex);

        Game.key(-6, "panel 0", () -> GameState.panelId == 0);
        assertEquals(0, GameState.hoverIndex);
    }

    /*
        Up and down move the hover within the items.
    */
    @Test
    public void b_keysMoveHoverWithinItems()
    {
        Game.key(-2, "hover 1", () -> GameState.hoverIndex == 1);
        Game.key(-2);
        Game.frames(3);
        assertEquals(1, GameState.hoverIndex);
        Game.key(-1, "hover 0", () -> GameState.hoverIndex == 0);
        Game.key(-1);
        Game.frames(3);
        assertEquals(0, GameState.hoverIndex);
    }

    /*
        A first tap hovers an item, a second runs it; a tap below the view does nothing.
    */
    @Test
    public void c_tapsHoverThenRun()
    {
        // Play's row is 5 pixels below the top, and Exit is one item lower.
        int itemHeight = GameState.itemHeight(), play = GameState.maxScroll + 5, exit = play + itemHeight;

        // A tap below the view is ignored.
        Game.tap(120, GameState.maxScroll + GameState.viewHeight + 10);
        Game.frames(3);
        assertEquals(0, GameState.hoverIndex);
        assertEquals(0, GameState.panelId);

        Game.tap(120, exit);
        // Taps are handled at once, and the first one only hovers.
        assertEquals(1, GameState.hoverIndex);
        Game.tap(120, play);
        assertEquals(0, GameState.hoverIndex);
        Game.frames(3);
        assertEquals(0, GameState.panelId);

        Game.tap(120, play);
        // The second tap on the hovered item runs Play. A null loader means the stage has loaded.
        Game.waitFor("the stage", () -> GameCanvas.screenState == 9 && GameCanvas.loader == null && GameState.panelId == 17);
    }

    /*
        The right soft key opens the in-game menu and, bound there, closes it; ten presses in its
        top right corner open panel 29.
    */
    @Test
    public void d_inGameMenu()
    {
        Game.key(-5, "the map", () -> !GameState.menuOpen);
        Game.key(-7, "panel 15", () -> GameState.menuOpen && GameState.panelId == 15);
        Game.key(-7, "the map", () -> !GameState.menuOpen);
        Game.key(-7, "panel 15", () -> GameState.menuOpen && GameState.panelId == 15);

        // Nine taps leave panel 15 open; the tenth opens panel 29.
        for (int i = 0; i < 9; i++) Game.tap(GameCanvas.screenWidth - 5, 30);
        assertEquals(15, GameState.panelId);
        Game.tap(GameCanvas.screenWidth - 5, 30);
        assertEquals(29, GameState.panelId);

        Game.key(-7, "panel 15", () -> GameState.panelId == 15);
        Game.key(-5, "the map", () -> !GameState.menuOpen);
    }

    /*
        * opens the selected tile's description; * or a tap closes it.
    */
    @Test
    public void e_infoPanel()
    {
        Game.key(Canvas.KEY_STAR, "panel 21", () -> GameState.menuOpen && GameState.panelId == 21);
        // The description is the first message.
        assertEquals(GameState.describe(GameState.selRow, GameState.selCol), GameState.messages.elementAt(0));
        assertTrue(GameState.describe(0, 0).startsWith("Grass"));
        Game.key(Canvas.KEY_STAR, "the map", () -> !GameState.menuOpen);

        Game.key(Canvas.KEY_STAR, "panel 21", () -> GameState.menuOpen && GameState.panelId == 21);
        Game.tap(100, 100);
        Game.waitFor("the map", () -> !GameState.menuOpen);
    }

    /*
        Key 0, hideNotify and a long frame gap pause; the pause screen shows texts 174 and 246;
        a key or a tap resumes into the pause menu (flag 1), which names the stage.
    */
    @Test
    public void f_pause()
    {
        Game.key(Canvas.KEY_NUM0, "the pause", () -> GameCanvas.paused);
        // The texts are drawn in the font 2 row above the middle and in the row below it, on
        // colour 12.
        int pixels[] = Game.screen(), middle = GameCanvas.screenHeight / 2, textHeight = GameCanvas.fonts[2].getHeight();
        assertTrue(Game.drawnIn(pixels, middle - (2 * textHeight), middle - textHeight, GameCanvas.colors[12]));
        assertTrue(Game.drawnIn(pixels, middle, middle + textHeight, GameCanvas.colors[12]));

        Game.key(Canvas.KEY_POUND, "the resume", () -> !GameCanvas.paused);
        Game.frames(3);
        assertTrue(GameState.menuOpen);
        assertEquals(16, GameState.panelId);
        // Entry 4 of panel 16 is text 143 plus the stage.
        assertEquals(143 + GameCanvas.stage, GameState.actionTable[16][4]);
        Game.key(-5, "the map", () -> !GameState.menuOpen);

        Game.canvas.hideNotify();
        // hideNotify pauses at once, with no frame needed.
        assertTrue(GameCanvas.paused);
        Game.tap(100, 100);
        assertFalse(GameCanvas.paused);
        assertEquals(16, GameState.panelId);
        Game.key(-5, "the map", () -> !GameState.menuOpen);

        // Sets idleSince 5 seconds back on every poll until the loop sees the gap and pauses.
        Game.waitFor("the idle pause", () -> { GameCanvas.idleSince = System.currentTimeMillis() - 5000; return GameCanvas.paused; });
        // Frames still run while the game is paused.
        Game.frames(2);
        Game.key(Canvas.KEY_NUM5, "the resume", () -> !GameCanvas.paused);
    }

    /*
        setPanel lays one zone an item, up to zoneLimit (one more on panel 17).
    */
    @Test
    public void g_zonePerItemUpToLimit()
    {
        Game.key(Canvas.KEY_NUM0, "the pause", () -> GameCanvas.paused);
        GameState.setPanel(15);
        assertEquals(3, GameCanvas.zoneCount);

        // With a limit of 1, the three items of panel 15 get one zone and panel 17 gets two.
        GameState.zoneLimit = 1;
        GameState.setPanel(15);
        assertEquals(1, GameCanvas.zoneCount);
        GameState.setPanel(17);
        assertEquals(2, GameCanvas.zoneCount);
    }
}
