/*
 * Places the player at chosen tiles in stage 1's room 4. It watches soldier enemies[3] turn at
 * tile column 9, the dangerLevel meter rise above 5 at one tile and fall at another, and a capture
 * at a third tile. That capture shows notice type 2 and moves the player to tile (1, 15). A last
 * capture in room 0 opens activeMenu 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 1's soldiers, watched from a tile none of them sees: a patrol turns at its end; outer sight
 * fills the danger meter, near sight catches.
 */
public class SoldierTest {

    @Test
    public void soldiersPatrolAndTurnTheirOuterSightFillsTheMeterAndTheirNearSightCatches() throws Exception {
        final GameCanvas c = GameDriver.startStageOne();
        GameDriver.placeAt(4, 5, 12);
        // The patrol's groupIndex reads 5 at its turning point and 10 while it walks back, so the
        // two waits check the turn and then the return.
        final Animator patrol = c.enemies[3];
        GameDriver.until("the patrol turning at its end", new GameDriver.Check() {
            public boolean holds() {
                return patrol.groupIndex == 5 && patrol.tileX == 9;
            }
        });
        GameDriver.until("the patrol walking back", new GameDriver.Check() {
            public boolean holds() {
                return patrol.groupIndex == 10 && patrol.tileX < 9;
            }
        });

        GameDriver.placeAt(4, 7, 14);
        GameDriver.until("the danger meter to fill", new GameDriver.Check() {
            public boolean holds() throws Exception {
                return GameDriver.num("dangerLevel") > 5;
            }
        });
        GameDriver.placeAt(4, 3, 14);
        // The meter is read straight after the player moves out of sight, so a lower value within
        // four frames shows that it falls.
        int meter = GameDriver.num("dangerLevel");
        GameDriver.frames(4);
        assertTrue("the meter falls when nobody sees", GameDriver.num("dangerLevel") < meter);

        GameDriver.placeAt(4, 8, 12);
        GameDriver.until("activeMenu", 5);
        // Being caught in room 4 gives a notice and puts the player back at tile (1, 15), unlike
        // the capture in room 0 below, which opens activeMenu 3.
        assertEquals("caught in room 4: the notice", 2, GameDriver.num("noticeType"));
        assertEquals(1, c.player.tileX);
        assertEquals(15, c.player.tileY);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until("activeMenu", 0);

        GameDriver.placeAt(0, 4, 6);
        GameDriver.until("activeMenu", 3);
    }
}
