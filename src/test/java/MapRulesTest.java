import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map rules movement rests on, asked of the loaded first district (room 0). */
public class MapRulesTest {

    static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        c = GameDriver.start();
        GameDriver.untilState(2);
    }

    /** Whether the player may step onto a point inside the tile. */
    static boolean open(int col, int row) {
        return c.canMoveDirection(c.tileToScreenX(col, row) + 4, c.tileToScreenY(col, row) + 6, 0, 0, 0);
    }

    @Test
    public void everyTilesCornerMapsBackToTheTile() {
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 20; col++) {
                assertEquals(col, c.screenToCol(c.tileToScreenX(col, row), c.tileToScreenY(col, row)));
                assertEquals(row, c.screenToRow(c.tileToScreenX(col, row), c.tileToScreenY(col, row)));
            }
        }
    }

    @Test
    public void floorDoorsAndManholesAreOpenWhileEdgesObjectsAndTheOutsideAreNot() {
        assertTrue("floor", open(10, 10));
        assertTrue("a door", open(9, 0));
        assertTrue(c.hasTileOfType(c.tileToScreenX(9, 0) + 4, c.tileToScreenY(9, 0) + 6, 0, 0, 0));
        assertFalse("the edge", open(0, 5));
        assertFalse("outside the map", open(-1, 5));
        int object = 0;
        int manhole = 0;
        for (int i = 0; i < 400; i++) {
            if (c.tileObjects[i] == 40) {
                object = i;
            } else if (c.tileObjects[i] == 54) {
                manhole = i;
            }
        }
        assertFalse("an object", open(object % 20, object / 20));
        assertTrue("a manhole", open(manhole % 20, manhole / 20));
    }

    @Test
    public void theBackBufferWrapsNegativeCameraPositions() {
        assertEquals(95, c.wrap(-5, 100));
        assertEquals(30, c.wrap(130, 100));
        assertEquals(-1, c.floorDiv(-5, 16));
        assertEquals(2, c.floorDiv(40, 16));
    }
}
