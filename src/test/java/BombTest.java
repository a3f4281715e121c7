/*
 * Plays stage 0 until a bomb is aimed at tile (17, 10) near the player, then checks the blast's
 * effects: the tile in the 20-wide grid turns to broken floor, a shadow lies on the target, and
 * the energy pips change with the player's stance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Bombs fall near the player in stage 0: shadow, blast, smoke, broken tiles and lost health. */
public class BombTest {

    /**
     * Tiles are kept row by row, 20 to a row, so (17, 10) is index 10 * 20 + 17 = 217.
     */
    static int tile(int col, int row) {
        return GameDriver.canvas.tileTypes[row * 20 + col];
    }

    @Test
    public void aBlastBreaksTilesAndCostsAPipUnlessThePlayerCrouches() throws Exception {
        final GameCanvas c = GameDriver.startPlaying(false);
        GameDriver.key(GameDriver.FIRE);
        assertEquals("crouching", 15, c.player.groupIndex);
        GameDriver.until("a bomb aimed near the player", new GameDriver.Check() {
            public boolean holds() {
                for (int i = 0; i < 3; i++) {
                    // Polls all three bomb slots, since any of them may hold the bomb aimed at
                    // this tile.
                    if (c.bombs[i].kind >= 2 && c.bombs[i].tileX == 17 && c.bombs[i].tileY == 10) {
                        return true;
                    }
                }
                return false;
            }
        });
        GameDriver.until("the blast", new GameDriver.Check() {
            public boolean holds() {
                // The tile reads 9 before the blast, so any change means the bomb went off.
                return tile(17, 10) != 9;
            }
        });
        assertEquals("broken floor", 23, tile(17, 10));
        boolean shadow = false;
        for (int i = 0; i < 3; i++) {
            // The shadow sits 8 pixels below the target tile's screen point.
            shadow |= c.bombShadows[i].x == c.tileToScreenX(17, 10) && c.bombShadows[i].y == c.tileToScreenY(17, 10) + 8;
        }
        assertTrue("the shadow lies on the target", shadow);
        assertEquals("a near miss spares a crouching player", 5, GameDriver.num("energy"));

        // Standing up leaves the player open, so a later blast costs a pip, 5 going to 4.
        GameDriver.key(GameDriver.LEFT);
        assertTrue(c.player.groupIndex != 15);
        GameDriver.until("energy", 4);
    }
}
