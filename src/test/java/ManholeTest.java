/*
 * Places the player in stage 1 where a soldier sees him, waits for dangerLevel to pass 2, then
 * uses FIRE to go into the manhole at props[3][7]. Once its animation reaches group 9 and the
 * player is hidden, the meter must fall over six frames; FIRE again brings him out and the manhole
 * returns to group 8.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 1: 5 on a manhole hides the player from sight until 5 is pressed again. */
public class ManholeTest {

    @Test
    public void fiveOnAManholeHidesThePlayerFromSightAndFiveAgainBringsHimOut() throws Exception {
        GameCanvas c = GameDriver.startStageOne();
        GameDriver.placeAt(4, 7, 14);
        GameDriver.until("a soldier to see the player", new GameDriver.Check() {
            public boolean holds() throws Exception {
                return GameDriver.num("dangerLevel") > 2;
            }
        });
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.flag("inManhole"));
        final Animator manhole = c.props[3][7];
        GameDriver.until("the manhole to close over him", new GameDriver.Check() {
            public boolean holds() throws Exception {
                return manhole.groupIndex == 9 && GameDriver.flag("hiddenInManhole");
            }
        });
        // Read only once he is hidden, so a lower value six frames later shows nobody sees him.
        int meter = GameDriver.num("dangerLevel");
        GameDriver.frames(6);
        assertTrue("nobody sees him", GameDriver.num("dangerLevel") < meter);

        GameDriver.key(GameDriver.FIRE);
        GameDriver.until("him to come out", new GameDriver.Check() {
            public boolean holds() throws Exception {
                return !GameDriver.flag("inManhole");
            }
        });
        assertTrue(manhole.groupIndex == 8);
    }
}
