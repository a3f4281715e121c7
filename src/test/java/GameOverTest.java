/*
 * Empties the energy in stage 0 to reach the game-over menu (activeMenu 3) with its picture and
 * the player's group 16, then checks both answers: the right soft key starts a new game at phase 0
 * with 5 pips, where * skips to phase 8's short opening, and the left soft key goes to the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void noHealthLeftEndsTheGameWhichTriesAgainOrGoesToTheMenu() throws Exception {
        GameCanvas c = GameDriver.startPlaying(false);
        GameDriver.set("energy", 0);
        GameDriver.until("activeMenu", 3);
        assertNotNull("the game-over picture", GameDriver.get("gameOverImage"));
        assertEquals(16, c.player.groupIndex);

        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.until("activeMenu", 4);
        assertEquals("a new game", 0, GameDriver.num("phase"));
        assertEquals(5, GameDriver.num("energy"));
        GameDriver.key('*');
        assertEquals("* skips to the short opening", 8, GameDriver.num("phase"));
        GameDriver.untilDialog();
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until("phase", 1);

        GameDriver.set("energy", 0);
        GameDriver.until("activeMenu", 3);
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.untilState(5);
        assertEquals(0, GameDriver.num("menuPage"));
    }
}
