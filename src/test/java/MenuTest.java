/*
 * Runs against one MIDlet started once with music off, so the tests share its state. Each test
 * must leave the main menu on page 0 at item 0, which the check before every test asserts. choose
 * presses DOWN item times and then FIRE, and InGameMenuTest uses it too. The raw codes 50, 53 and
 * 56 are the characters 2, 5 and 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu, its pages, help and about; the game was started with music off. */
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.startAtMenu();
    }

    /**
     * Catches a test that left the menu elsewhere, before the next one is misled by it.
     */
    @Before
    public void atTheFirstItemOfTheMainMenu() throws Exception {
        GameDriver.untilState(5);
        assertEquals(0, GameDriver.num("menuPage"));
        assertEquals(0, GameDriver.num("menuIndex"));
    }

    static void choose(int item) throws Exception {
        for (int i = 0; i < item; i++) {
            GameDriver.key(GameDriver.DOWN);
        }
        GameDriver.key(GameDriver.FIRE);
    }

    @Test
    public void upAndDownMoveTheChoiceWithWrapAround() throws Exception {
        // UP from item 0 wraps to the last item, 5, so the menu has six items; 8 then wraps
        // forward to 0, and 8 followed by 2 comes back to 0.
        GameDriver.key(GameDriver.UP);
        assertEquals(5, GameDriver.num("menuIndex"));
        GameDriver.key(56);
        assertEquals(0, GameDriver.num("menuIndex"));
        GameDriver.key(56);
        GameDriver.key(50);
        assertEquals(0, GameDriver.num("menuIndex"));
    }

    @Test
    public void musicSettingsTurnTheMusicOnAndOffAndGoBack() throws Exception {
        assertFalse(playing());
        choose(2);
        assertEquals(2, GameDriver.num("menuPage"));
        GameDriver.key(53);
        assertEquals(0, GameDriver.num("menuPage"));
        assertTrue(playing());
        choose(2);
        choose(1);
        assertEquals(0, GameDriver.num("menuPage"));
        assertFalse(playing());
    }

    static boolean playing() {
        // Only player slot 0 is checked, the track the menu plays.
        Player p = GameCanvas.audioPlayers[0];
        return p != null && p.getState() == Player.STARTED;
    }

    @Test
    public void helpScrollsWithinItsEndsAndGoesBack() throws Exception {
        choose(3);
        GameDriver.untilState(8);
        GameDriver.key(GameDriver.DOWN);
        // One DOWN moves the text by whole 18-pixel lines.
        int scroll = GameDriver.num("helpScroll");
        assertTrue("scrolled by whole lines", scroll > 0 && scroll % 18 == 0);
        // Nine seconds held reaches the bottom, where a further DOWN leaves the scroll unchanged;
        // holding UP comes back to within 10 pixels of the top.
        GameDriver.hold(GameDriver.DOWN, 9000);
        int bottom = GameDriver.num("helpScroll");
        GameDriver.key(GameDriver.DOWN);
        assertEquals(bottom, GameDriver.num("helpScroll"));
        GameDriver.hold(GameDriver.UP, 9000);
        assertTrue(GameDriver.num("helpScroll") >= 0 && GameDriver.num("helpScroll") <= 10);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.untilState(5);
    }

    @Test
    public void aboutShowsTheCreditsAndGoesBack() throws Exception {
        choose(4);
        GameDriver.untilState(9);
        GameDriver.key(GameDriver.LEFT_SOFT);
        // The left soft key does nothing on the about page, which stays in state 9.
        assertEquals(9, GameDriver.canvas.gameState);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.untilState(5);
    }

    @Test
    public void levelSelectListsTheThreeStagesAndGoesBack() throws Exception {
        choose(1);
        assertEquals(3, GameDriver.num("menuPage"));
        // UP from item 0 wraps to item 2, so level select has three items.
        GameDriver.key(GameDriver.UP);
        assertEquals(2, GameDriver.num("menuIndex"));
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameDriver.num("menuPage"));
        // DOWN then UP brings the choice back to item 0 for the next test's check.
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.UP);
    }
}
