/*
 * Puts stage 1 in phase 5 and moves the player with placeAt. It checks that the final zone in room
 * 3 does nothing until the 3 key has found both disguises. After that, the zone's scene raises
 * phase to 6 and leaves the end page showing with activeMenu 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 1's phase 5: 3 finds the two key items, and only with both does the last zone end the stage. */
public class SearchTest {

    /**
     * Presses 3 where the player stands, expects a type 1 notice straight away, then dismisses it;
     * the caller must already have placed the player on an item's tile.
     */
    static void search() throws Exception {
        GameDriver.key('3');
        assertEquals("the notice", 5, GameDriver.num("activeMenu"));
        assertEquals(1, GameDriver.num("noticeType"));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until("activeMenu", 0);
    }

    @Test
    public void threeFindsBothItemsWhichTheLastZoneNeedsBeforeTheEndPage() throws Exception {
        GameDriver.startStageOne();
        GameDriver.set("phase", 5);
        GameDriver.placeAt(3, 15, 3);
        // Five frames give the zone a chance to react, and activeMenu still being 0 shows that it
        // needs the items.
        GameDriver.frames(5);
        assertEquals("no scene without the items", 0, GameDriver.num("activeMenu"));

        GameDriver.placeAt(5, 17, 1);
        search();
        assertTrue(GameDriver.flag("firstDisguiseFound"));
        GameDriver.placeAt(1, 9, 14);
        search();
        assertTrue(GameDriver.flag("secondDisguiseFound"));

        GameDriver.placeAt(3, 15, 3);
        GameDriver.until("activeMenu", 4);
        GameDriver.untilDialog();
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until("phase", 6);
        assertEquals("the end page", 0, GameDriver.num("activeMenu"));
    }
}
