/*
 * Opens the in-game menu with the right soft key and takes each item in turn: item 0 resumes play,
 * items 2 and 3 open help (state 8) and about (state 9), item 1 opens menu page 2, and the right
 * soft key brings each back to page 1. UP from the first item wraps to item 4, which leaves for
 * the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest {

    /**
     * Waits for the menu state before reading the page, since a key press takes frames to act.
     */
    static void inMenuPage(int page) throws Exception {
        GameDriver.untilState(5);
        assertEquals(page, GameDriver.num("menuPage"));
    }

    @Test
    public void theRightSoftKeyOpensTheGameMenuWhosePagesReturnToIt() throws Exception {
        GameDriver.startPlaying(false);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        inMenuPage(1);
        MenuTest.choose(0);
        GameDriver.untilState(6);
        assertEquals(0, GameDriver.num("activeMenu"));

        GameDriver.key(GameDriver.RIGHT_SOFT);
        inMenuPage(1);
        MenuTest.choose(2);
        GameDriver.untilState(8);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        inMenuPage(1);
        MenuTest.choose(3);
        GameDriver.untilState(9);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        inMenuPage(1);
        MenuTest.choose(1);
        inMenuPage(2);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        inMenuPage(1);
        GameDriver.key(GameDriver.UP);
        assertEquals(4, GameDriver.num("menuIndex"));
        GameDriver.key(GameDriver.FIRE);
        inMenuPage(0);
    }
}
