import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/*
    The map view (screen 18), opened from the title and from the live map.
*/
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapViewTest {

    /**
     * One game serves all tests. NAME_ASCENDING runs a_, b_ and c_ in turn, and each starts where
     * the last ended.
     */
    @BeforeClass
    public static void start()
    {
        Game.startToTitle();
        Game.key(-6, "panel 0", () -> GameState.panelId == 0);
    }

    static void openFrom(int screen)
    {
        Game.waitFor("the map view", () -> GameCanvas.screenState == 18 && !GameState.menuOpen);
        assertEquals(screen, GameCanvas.view.backScreen);
    }

    static void backOn(int screen, int panel)
    {
        Game.waitFor("screen " + screen, () -> GameCanvas.screenState == screen && GameState.menuOpen && GameState.panelId == panel);
    }

    /*
        From the title, the right soft key (no item bound) shows the main map with the selection
        marked; cursor keys move it; fire goes back.
    */
    @Test
    public void a_titleOpensMainMap()
    {
        Game.key(-7);
        openFrom(8);
        // Down moves row and column together, from 0,0 to 1,1.
        Game.key(-2, "down", () -> GameState.selRow == 1 && GameState.selCol == 1);

        int pixels[] = Game.screen();
        MapScreen view = GameCanvas.view;
        assertEquals(8, GameState.rowCount);
        // The top corner of tile 1,1 carries the selection outline.
        assertEquals(GameCanvas.colors[10], Game.pixel(pixels, view.cellX(1, 1) + view.halfWidth, view.cellY(1, 1)));
        // The centre of 4,4 shows its fill, which means attribute 3 and no device square over it.
        assertEquals(GameCanvas.colors[5 + 3], Game.pixel(pixels, view.cellX(4, 4) + view.halfWidth, view.cellY(4, 4) + view.halfHeight));

        Game.key(-5);
        backOn(8, 0);
    }

    /*
        From the stage start panel, the Map item opens the stage's map; a tap on a tile selects it
        and goes back to the live map centred on it.
    */
    @Test
    public void b_liveMapTapSelectsAndGoesBack()
    {
        Game.key(-5);
        backOn(9, 17);
        Game.key(-2, "hover on Map", () -> GameState.hoverIndex == 1);
        Game.key(-5);
        openFrom(9);
        assertEquals(6, GameState.rowCount);

        MapScreen view = GameCanvas.view;
        Game.tap(view.cellX(2, 4) + view.halfWidth, view.cellY(2, 4) + view.halfHeight);
        backOn(9, 17);
        assertEquals(2, GameState.selRow);
        assertEquals(4, GameState.selCol);
        // Adding half of a 96x48 tile gives the tile's centre, which lands on the screen's centre.
        int x = GameState.tileX(GameState.mapX, 2, 4) + 48, y = GameState.tileY(GameState.mapY, 2, 4) + 24;
        assertEquals(GameCanvas.screenWidth / 2, x);
        assertEquals(GameCanvas.screenHeight / 2, y);
    }

    /*
        A tap outside the map only goes back; from the in-game menu, the right soft key goes back.
    */
    @Test
    public void c_tapOutsideAndSoftKeyGoBack()
    {
        Game.key(-2, "hover on Map", () -> GameState.hoverIndex == 1);
        Game.key(-5);
        openFrom(9);
        // This point is outside the map. With 6 rows on 240x320, halfWidth is 20, halfHeight 10
        // and originY 100, so y 1 lies above every tile.
        Game.tap(1, 1);
        backOn(9, 17);
        assertEquals(2, GameState.selRow);
        assertEquals(4, GameState.selCol);

        Game.key(-5, "the live map", () -> !GameState.menuOpen);
        Game.key(-7, "panel 15", () -> GameState.menuOpen && GameState.panelId == 15);
        Game.key(-2, "hover on Map", () -> GameState.hoverIndex == 1);
        Game.key(-5);
        openFrom(9);
        // The right soft key goes back here too.
        Game.key(-7);
        backOn(9, 17);
    }
}
