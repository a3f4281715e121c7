import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 1's cigarettes: 0 picks one up or drops one, and a soldier takes one lying in his sight. */
public class CigaretteTest {

    static int state(int slot) throws Exception {
        return ((int[]) GameDriver.get("cigaretteStates"))[slot];
    }

    @Test
    public void zeroPicksUpAndDropsACigaretteThatAPassingSoldierTakes() throws Exception {
        GameCanvas c = GameDriver.startStageOne();
        GameDriver.placeAt(4, 2, 5);
        GameDriver.key('0');
        assertFalse(c.cigarettes[3].visible);
        assertEquals("held", 0, state(3));
        // The phase 1 zone is this tile, so its scene opens at once.
        GameDriver.until("activeMenu", 4);
        GameDriver.untilDialog();
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until("phase", 2);

        GameDriver.placeAt(4, 3, 9);
        GameDriver.key('0');
        assertTrue(c.cigarettes[3].visible);
        assertEquals("lying", 1, state(3));
        assertEquals(3, c.cigarettes[3].tileX);
        assertEquals(9, c.cigarettes[3].tileY);
        GameDriver.placeAt(4, 5, 12);
        GameDriver.until("a soldier to take the cigarette", new GameDriver.Check() {
            public boolean holds() throws Exception {
                return state(3) == -1;
            }
        });
        assertFalse(c.cigarettes[3].visible);
    }
}
