/*
 * Picks the third level-select entry, passes stage 1's end page with the left soft key and watches
 * stage 2's scene. It checks the car at tile (4, 2), a soldier in enemies[0], and the player
 * walking after FIRE until it stops somewhere else, then a text page with shownText 0. The left
 * soft key on that page moves to stage 3, where a positive waitTimer runs down to 0 before
 * helicopterEntering clears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level select's third item, stage 2's scene, its hint page and the start of the chase. */
public class StageTwoTest {

    @Test
    public void theSceneMovesItsSpritesThenTheHintPageStartsTheChase() throws Exception {
        final GameCanvas c = GameDriver.startAtMenu(false);
        GameDriver.levelSelect(2);
        assertEquals("stage 1's end page", 1, GameDriver.num("stage"));
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.until("stage", 2);
        GameDriver.untilDialog();
        assertEquals(4, GameDriver.num("activeMenu"));
        // The car's x is compared with the canvas's own tileToScreenX result for (4, 2) rather
        // than a fixed pixel value.
        assertEquals("the car", c.tileToScreenX(4, 2), c.car.x);
        assertNotNull("the soldier", c.enemies[0]);
        GameDriver.key(GameDriver.FIRE);
        assertTrue("the player walks", c.player.moving);
        // The x before the walk is kept so that the wait needs the player both stopped and moved;
        // stopping at the start would not count.
        final int x = c.player.x;
        GameDriver.until("the player to arrive", new GameDriver.Check() {
            public boolean holds() {
                return !c.player.moving && c.player.x != x;
            }
        });
        GameDriver.untilDialog();
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until("the hint page", new GameDriver.Check() {
            public boolean holds() throws Exception {
                return GameDriver.flag("textPageShown");
            }
        });
        assertEquals(0, GameDriver.num("shownText"));

        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.until("stage", 3);
        assertEquals(0, GameDriver.num("activeMenu"));
        // waitTimer is above 0 straight after the switch, and the test then waits for it to reach
        // 0.
        assertTrue("the start delay", GameDriver.num("waitTimer") > 0);
        assertEquals(1, c.car.groupIndex);
        GameDriver.until("waitTimer", 0);
        GameDriver.until("the helicopter to fly in", new GameDriver.Check() {
            public boolean holds() throws Exception {
                return !GameDriver.flag("helicopterEntering");
            }
        });
    }
}
