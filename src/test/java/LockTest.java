/*
 * Jumps stage 0 to phase 6 and places the player on room 1's hint tile, where 3 shows the hint
 * notice and marks the spot found, then walks into the lock's zone in room 5. A first submit with
 * the dials untouched fails; stepping out and back reopens the lock, and the dials are set from
 * LOCK_CODES for the current lockPuzzle, so the test holds for whichever code the game chose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Phase 6 of stage 0: a hint found with 3, and the colour lock that its zone opens. */
public class LockTest {

    /**
     * The submitted flag is read right after FIRE, then the test waits for the panel to close at
     * activeMenu 0.
     */
    static void submitAndWait() throws Exception {
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.flag("lockSubmitted"));
        GameDriver.until("activeMenu", 0);
    }

    @Test
    public void threeFindsAHintAndTheLockOpensOnlyToItsCode() throws Exception {
        GameDriver.startPlaying(false);
        GameDriver.set("phase", 6);
        GameDriver.placeAt(1, 2, 2);
        GameDriver.key('3');
        assertEquals("the hint's notice", 5, GameDriver.num("activeMenu"));
        assertEquals(1, ((int[][]) GameDriver.get("hintSpots"))[0][3]);
        assertEquals(3, GameDriver.num("noticeType"));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until("activeMenu", 0);

        GameDriver.placeAt(5, 12, 9);
        GameDriver.until("activeMenu", 6);
        assertTrue("the hint pages", GameDriver.num("hintTimer") > 0);
        GameDriver.key(GameDriver.LEFT_SOFT);
        assertEquals(0, GameDriver.num("hintTimer"));
        submitAndWait();
        assertFalse("a wrong code", GameDriver.flag("lockOpened"));

        // Steps off the zone to (12, 13) and back so that the zone is entered again.
        GameDriver.placeAt(5, 12, 13);
        GameDriver.placeAt(5, 12, 9);
        GameDriver.until("activeMenu", 6);
        GameDriver.key(GameDriver.LEFT_SOFT);
        int[] code = ((int[][]) GameDriver.get("LOCK_CODES"))[GameDriver.num("lockPuzzle")];
        for (int slot = 0; slot < 4; slot++) {
            // Each DOWN steps the current dial once and RIGHT moves to the next, so code[slot]
            // presses bring each dial from its start to its digit.
            for (int i = 0; i < code[slot]; i++) {
                GameDriver.key(GameDriver.DOWN);
            }
            GameDriver.key(GameDriver.RIGHT);
        }
        submitAndWait();
        assertTrue(GameDriver.flag("lockOpened"));
        GameDriver.until("activeMenu", 4);
        GameDriver.untilDialog();
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until("phase", 7);
    }
}
