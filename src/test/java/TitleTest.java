/*
 * Goes from start to state 2, where the left soft key leads to state 98 with moving planes. The
 * left soft key then leads to the menu in state 5 with soundOn true.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TitleTest {

    @Test
    public void loadsThroughTheSoundQuestionAndTheAnimatedTitleToTheMainMenu() throws Exception {
        GameCanvas c = GameDriver.start();
        GameDriver.untilState(2);
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.untilState(98);
        // The planes are tracked through the player sprite, so its x changing over 300 ms shows
        // that the title animates.
        int planeX = c.player.x;
        Thread.sleep(300);
        assertNotEquals("the planes move", planeX, c.player.x);
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.untilState(5);
        assertEquals(true, GameDriver.get("soundOn"));
    }
}
