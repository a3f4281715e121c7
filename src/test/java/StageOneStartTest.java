/*
 * Picks the second level-select entry, which lands on stage 0's end page, and then uses the left
 * soft key to load stage 1. It checks the four visible cigarettes and the opening scene in room 4
 * at phase 0. It then checks that FIRE after the fade starts phase 1 with the player at tile (1,
 * 15).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageOneStartTest {

    @Test
    public void levelSelectsSecondItemLeadsToStageOneWithItsCigarettesAndOpeningScene() throws Exception {
        GameCanvas c = GameDriver.startAtMenu(false);
        GameDriver.levelSelect(1);
        assertEquals("stage 0's end page", 0, GameDriver.num("stage"));
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.until("stage", 1);
        // Expected tiles in the order of c.cigarettes, each as {tileX, tileY}.
        int[][] tiles = {{9, 15}, {1, 9}, {17, 14}, {2, 5}};
        for (int i = 0; i < 4; i++) {
            assertEquals(tiles[i][0], c.cigarettes[i].tileX);
            assertEquals(tiles[i][1], c.cigarettes[i].tileY);
            assertTrue(c.cigarettes[i].visible);
        }
        GameDriver.untilDialog();
        assertEquals(4, GameDriver.num("activeMenu"));
        assertEquals(0, GameDriver.num("phase"));
        assertEquals(4, GameDriver.num("currentRoom"));
        GameDriver.untilFaded();
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until("activeMenu", 0);
        assertEquals(1, GameDriver.num("phase"));
        assertEquals(1, c.player.tileX);
        assertEquals(15, c.player.tileY);
    }
}
