/*
 * Sets stage 0 to phase 7 and stands the player at room 1 tile (4, 8), so the zone's scene plays
 * and ends the stage at phase 8 with the end page. The left soft key then loads stage 1. The test
 * checks that the new stage opens its scene at phase 0, that GameAssets.sprites holds slot 15 but
 * has cleared slot 10, and that four cigarettes start with the first at tile (9, 15).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StageEndTest {

    @Test
    public void phaseSevensSceneEndsTheStageWhoseEndPageGoesOnToStageOne() throws Exception {
        GameCanvas c = GameDriver.startPlaying(false);
        GameDriver.set("phase", 7);
        GameDriver.placeAt(1, 4, 8);
        GameDriver.until("activeMenu", 4);
        GameDriver.untilDialog();
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until("phase", 8);
        assertEquals("the end page", 0, GameDriver.num("activeMenu"));
        assertEquals(0, GameDriver.num("stage"));

        // The left soft key on the end page moves on to stage 1, and waiting for state 6 as well
        // lets the stage switch settle before the checks.
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.until("stage", 1);
        GameDriver.untilState(6);
        assertEquals(4, GameDriver.num("activeMenu"));
        assertEquals(0, GameDriver.num("phase"));
        Image[] images = GameAssets.sprites;
        assertNotNull("stage 1's images", images[15]);
        assertNull("stage 0's own images are dropped", images[10]);
        assertEquals(4, c.cigarettes.length);
        assertEquals(9, c.cigarettes[0].tileX);
        assertEquals(15, c.cigarettes[0].tileY);
    }
}
