/*
 * Starts the MIDlet only to the sound question, once room 0 is loaded, and asks GameCanvas's map
 * helpers directly: tile to screen and back, which points canMoveDirection opens to the player,
 * the wrap and floorDiv helpers, and how drawSprite mirrors and turns a part. The drawing test
 * stops the game loop and swaps GameAssets.sprites[0] and GameCanvas.screenGraphics, restoring
 * both before restarting it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map rules movement rests on, asked of the loaded first district (room 0), and how parts are drawn. */
public class MapRulesTest {

    static GameCanvas c;

    /**
     * Runs once for the class, so every test reads the same started canvas.
     */
    @BeforeClass
    public static void start() throws Exception {
        c = GameDriver.start();
        GameDriver.untilState(2);
    }

    /** Whether the player may step onto a point inside the tile. */
    static boolean open(int col, int row) {
        // The probe point lies 4 pixels right and 6 down from the tile's screen point, with no
        // movement added.
        return c.canMoveDirection(c.tileToScreenX(col, row) + 4, c.tileToScreenY(col, row) + 6, 0, 0, 0);
    }

    @Test
    public void everyTilesCornerMapsBackToTheTile() {
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 20; col++) {
                // Covers all 400 tiles of the 20 by 20 room.
                assertEquals(col, c.screenToCol(c.tileToScreenX(col, row), c.tileToScreenY(col, row)));
                assertEquals(row, c.screenToRow(c.tileToScreenX(col, row), c.tileToScreenY(col, row)));
            }
        }
    }

    @Test
    public void floorDoorsAndManholesAreOpenWhileEdgesObjectsAndTheOutsideAreNot() {
        assertTrue("floor", open(10, 10));
        assertTrue("a door", open(9, 0));
        assertTrue(c.hasTileOfType(c.tileToScreenX(9, 0) + 4, c.tileToScreenY(9, 0) + 6, 0, 0, 0));
        assertFalse("the edge", open(0, 5));
        assertFalse("outside the map", open(-1, 5));
        int object = 0;
        int manhole = 0;
        // Scans the 400 tile objects for an object (40) and a manhole (54); the last match wins,
        // and 0 stays if none is found.
        for (int i = 0; i < 400; i++) {
            if (c.tileObjects[i] == 40) {
                object = i;
            } else if (c.tileObjects[i] == 54) {
                manhole = i;
            }
        }
        assertFalse("an object", open(object % 20, object / 20));
        assertTrue("a manhole", open(manhole % 20, manhole / 20));
    }

    @Test
    public void theBackBufferWrapsNegativeCameraPositions() {
        // wrap keeps results in 0 to 99: -5 gives 95, 130 gives 30, -100 gives 0, not 100.
        // floorDiv rounds down: -5 / 16 gives -1 where Java's division gives 0.
        assertEquals(95, c.wrap(-5, 100));
        assertEquals(30, c.wrap(130, 100));
        assertEquals("a whole negative turn", 0, c.wrap(-100, 100));
        assertEquals(-1, c.floorDiv(-5, 16));
        assertEquals(-1, c.floorDiv(-16, 16));
        assertEquals(2, c.floorDiv(40, 16));
    }

    /** Draws a 2 x 2 part whose top left pixel alone is red; answers where the red pixel lands, 0 to 3. */
    static int redPixel(int flags) throws Exception {
        Image part = Image.createImage(2, 2);
        Graphics g = part.getGraphics();
        g.setColor(0x0000ff);
        g.fillRect(0, 0, 2, 2);
        g.setColor(0xff0000);
        g.fillRect(0, 0, 1, 1);
        Image target = Image.createImage(2, 2);
        Image kept = GameAssets.sprites[0];
        // Stops the loop and waits so no frame draws while the sprite and the screen graphics are
        // swapped.
        c.running = false;
        Thread.sleep(300);
        GameAssets.sprites[0] = part;
        GameCanvas.screenGraphics = target.getGraphics();
        GameAssets.drawSprite(0, 0, 0, 0, 2, 2, flags, 0);
        GameCanvas.screenGraphics = null;
        GameAssets.sprites[0] = kept;
        c.running = true;
        int[] pixels = new int[4];
        // Pixels come back row by row: 0 top left, 1 top right, 2 bottom left, 3 bottom right.
        target.getRGB(pixels, 0, 2, 0, 0, 2, 2);
        for (int i = 0; i < 4; i++) {
            if ((pixels[i] & 0xffffff) == 0xff0000) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aPartMirroredAndTurnedKeepsItsMirror() throws Exception {
        // A half turn moves the red corner to 3; mirrored as well it lands on 2, upside down; a
        // quarter turn with the mirror lands on 3.
        assertEquals("turned a half", 3, redPixel(8));
        assertEquals("mirrored and turned a half: upside down", 2, redPixel(1 | 8));
        assertEquals("turned a quarter left, then mirrored", 3, redPixel(1 | 0x10));
    }
}
