/*
 * Uses a capture at room 0 tile (4, 6) in stage 1, which opens activeMenu 3, to try each choice.
 * Outside phase 5, the right soft key goes to phase 9 on stage 0's page and from there back into
 * stage 1 at phase 1. In phase 5, it restarts in room 3 at tile (15, 3) and clears
 * secondDisguiseFound. The left soft key ends in state 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Caught outside room 4 in stage 1: retry from the stage start, or at phase 5 from room 3. */
public class StageOneGameOverTest {

    static void caught() throws Exception {
        GameDriver.placeAt(0, 4, 6);
        GameDriver.until("activeMenu", 3);
    }

    @Test
    public void theRightSoftKeyRetriesFromTheStageOrRoomThreeAndTheLeftGoesToTheMenu() throws Exception {
        GameCanvas c = GameDriver.startStageOne();
        caught();
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.until("phase", 9);
        assertEquals("the stage's start page", 0, GameDriver.num("stage"));
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.until("stage", 1);
        GameDriver.untilDialog();
        GameDriver.untilFaded();
        // Once the dialog has faded, * moves on to phase 8, and FIRE then starts play at phase 1.
        GameDriver.key('*');
        GameDriver.until("phase", 8);
        GameDriver.untilDialog();
        GameDriver.untilFaded();
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until("phase", 1);

        GameDriver.set("phase", 5);
        // secondDisguiseFound is set before the capture so that its reset to false on retry can be
        // seen.
        GameDriver.set("secondDisguiseFound", true);
        caught();
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.until("activeMenu", 0);
        assertEquals(3, GameDriver.num("currentRoom"));
        assertEquals(5, GameDriver.num("phase"));
        assertEquals(15, c.player.tileX);
        assertEquals(3, c.player.tileY);
        assertFalse(GameDriver.flag("secondDisguiseFound"));

        caught();
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.untilState(5);
    }
}
