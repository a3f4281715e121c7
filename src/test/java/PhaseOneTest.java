/*
 * Walks the player around stage 0 with direction keys. A push right shows that the start position
 * already meets the map's edge. A path down reaches a door notice that leaves the room unchanged,
 * and a path up and left opens a scene that raises phase to 2. A path down then enters room 1, and
 * a path back up returns to room 0. Each walk starts where the previous one ended, so the sections
 * must run in this order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play in stage 0: walls, the phase 1 door notice, the phase's zone and a door to the next district. */
public class PhaseOneTest {

    @Test
    public void wallsStopThePlayerPhaseOneDoorsShowANoticeAndItsZoneOpensItsScene() throws Exception {
        final GameCanvas c = GameDriver.startPlaying(false);
        int x = c.player.x;
        // Holding RIGHT leaves x unchanged, so the start position already sits against the map's
        // edge.
        GameDriver.hold(GameDriver.RIGHT, 500);
        assertEquals("the map's edge is a wall", x, c.player.x);

        GameDriver.walk(GameDriver.LEFT, 9);
        GameDriver.walk(GameDriver.DOWN, "the door notice", new GameDriver.Check() {
            public boolean holds() throws Exception {
                return GameDriver.num("activeMenu") == 5;
            }
        });
        assertEquals(0, GameDriver.num("currentRoom"));
        // FIRE dismisses the notice, and the wait for activeMenu 0 confirms that it closed before
        // the player walks on.
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until("activeMenu", 0);

        GameDriver.walk(GameDriver.UP, 12);
        GameDriver.walk(GameDriver.LEFT, "the phase 1 scene", new GameDriver.Check() {
            public boolean holds() throws Exception {
                return GameDriver.num("activeMenu") == 4;
            }
        });
        GameDriver.untilDialog();
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until("activeMenu", 0);
        assertEquals(2, GameDriver.num("phase"));

        GameDriver.walk(GameDriver.RIGHT, 9);
        GameDriver.walk(GameDriver.DOWN, "the next district", new GameDriver.Check() {
            public boolean holds() throws Exception {
                return GameDriver.num("currentRoom") == 1;
            }
        });
        // Entering room 1 puts the player on tile row 1 and sets roomJumping while the district
        // name fades in, and untilFaded waits for that before the walk back.
        assertTrue("the district name fades in", GameDriver.flag("roomJumping"));
        assertEquals(1, c.player.tileY);
        GameDriver.untilFaded();
        GameDriver.walk(GameDriver.UP, "back in the first district", new GameDriver.Check() {
            public boolean holds() throws Exception {
                return GameDriver.num("currentRoom") == 0;
            }
        });
        // Walking back up from room 1 lands the player on tile row 18 of room 0.
        assertEquals(18, c.player.tileY);
    }
}
