/*
 * Checks the radar through canvas fields. radarPulse stays 0 in phase 1 and grows once phase is
 * set to 2, and the * key toggles radarGlobal, during which the pulse is checked for a remainder
 * of 2 mod 4. Holding # sets seeThrough only until the key is released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The radar from phase 2, its range on *, and the see-through view while # is held. */
public class RadarTest {

    @Test
    public void theRadarShowsFromPhaseTwoStarSwitchesItsRangeAndHashShowsThrough() throws Exception {
        final GameCanvas c = GameDriver.startPlaying(false);
        GameDriver.frames(10);
        assertEquals("no radar in phase 1", 0, GameDriver.num("radarPulse"));

        GameDriver.set("phase", 2);
        GameDriver.until("the radar's ring to grow", new GameDriver.Check() {
            public boolean holds() throws Exception {
                return GameDriver.num("radarPulse") == 4;
            }
        });
        GameDriver.key('*');
        assertTrue(GameDriver.flag("radarGlobal"));
        // Pulse values such as 6 or 10 satisfy this check.
        GameDriver.until("the whole-map ring to grow by 2", new GameDriver.Check() {
            public boolean holds() throws Exception {
                return GameDriver.num("radarPulse") % 4 == 2;
            }
        });
        GameDriver.key('*');
        assertFalse(GameDriver.flag("radarGlobal"));

        // # goes to keyPressed and keyReleased directly, so the key stays held across two frames
        // before seeThrough is checked, while the release clears it with no frame in between.
        c.keyPressed('#');
        GameDriver.frames(2);
        assertTrue("see-through while held", GameDriver.flag("seeThrough"));
        c.keyReleased('#');
        assertFalse(GameDriver.flag("seeThrough"));
    }
}
