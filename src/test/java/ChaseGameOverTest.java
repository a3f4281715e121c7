/*
 * Ends the chase twice with no pips left: the right soft key goes back to stage 1's end page
 * (phase 9) and replays stage 2 into a fresh chase with 5 pips, while the left soft key goes to
 * the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChaseGameOverTest {

    @Test
    public void noPipsLeftEndTheChaseWhichStartsOverOrGoesToTheMenu() throws Exception {
        GameDriver.startChase();
        GameDriver.set("energy", 0);
        GameDriver.until("activeMenu", 3);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.until("phase", 9);
        assertEquals("the page before the chase", 1, GameDriver.num("stage"));
        GameDriver.throughStageTwo();
        GameDriver.until("waitTimer", 0);
        assertEquals(5, GameDriver.num("energy"));

        GameDriver.set("energy", 0);
        GameDriver.until("activeMenu", 3);
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.untilState(5);
        assertEquals(0, GameDriver.num("menuPage"));
    }
}
