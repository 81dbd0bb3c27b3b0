import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/*
    The rules on stage 1's data: slots, toggles at the map's edge, the move limit.
*/
public class RulesTest {

    @Before
    public void loadStage()
    {
        Vector entries = new Vector();
        // Game state is static and shared between tests, so the slot list is cleared and the
        // counters replaced before each stage load.
        GameState.slotList.removeAllElements();
        GameState.loadMap("/title.map");
        GameState.loadEntries(entries, 1);
        GameState.objects = new MapObject[entries.size()];
        entries.copyInto(GameState.objects);
        GameState.counters = new int[4][2];
    }

    static short[] data(int row, int col)
    {
        return GameState.tiles[row][col].data;
    }

    /*
        A slot counts its devices (a fixed one has none) and unlocks once, when all are on target.
    */
    @Test
    public void slotsCountDevicesAndUnlockOnce()
    {
        assertEquals(2, GameState.slotTable.length);
        assertEquals(2, GameState.slotTable[0][0]);
        assertEquals(3, GameState.slotTable[1][0]);
        assertEquals(-1, GameState.tileInfo(5, 0)[0]);

        // With one device set to 0, slotTable[0][1] becomes 1 but no unlock is counted yet.
        data(3, 0)[2] = 0;
        GameState.unlockSlot(0);
        assertEquals(1, GameState.slotTable[0][1]);
        assertEquals(0, GameState.counters[2][0]);

        // Unlocking twice must count once, so counters[2][0] rises from 0 to 1 only.
        data(2, 2)[2] = 3;
        GameState.unlockSlot(0);
        GameState.unlockSlot(0);
        assertEquals(1, GameState.slotTable[0][2]);
        assertEquals(1, GameState.counters[2][0]);
    }

    /*
        At the map's edge only the neighbours inside the map flip; a toggle of an unlocked slot
        and a fixed one stay.
    */
    @Test
    public void applyToggleAtEdgeFlipsNeighbouringToggles()
    {
        GameState.applyToggle(3, 0);
        assertEquals(1, data(3, 1)[2]);
        assertEquals(11, data(3, 1)[1]);
        assertEquals(1, data(2, 2)[2]);

        GameState.applyToggle(5, 0);
        assertEquals(0, data(5, 0)[2]);

        // Marking slot 1 unlocked keeps its toggles still, so (3, 1) keeps the 1 set above.
        GameState.slotTable[1][2] = 1;
        GameState.applyToggle(3, 0);
        assertEquals(1, data(3, 1)[2]);
    }

    /*
        No device may be used once the moves are used up; a fixed one never.
    */
    @Test
    public void canUseRefusesFixedAndNoMovesLeft()
    {
        assertTrue(GameState.canUse(2, 2));
        assertFalse(GameState.canUse(5, 0));
        // Moves used equal to the limit already count as none left.
        GameState.counters[0][0] = GameState.moveLimit;
        assertFalse(GameState.canUse(2, 2));
    }
}
