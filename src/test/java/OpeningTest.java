/*
 * Drives the game from the main menu into the opening scene through GameDriver, which presses keys
 * and waits on named fields of the running canvas. It checks the start position, the three queued
 * events and the music, then follows the scene's text pages and portraits until phase becomes 1.
 * Each wait has to come before the assertions after it, because those read state that the wait
 * lets settle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class OpeningTest {

    /**
     * Reads the scene text through the driver; the test expects its first character to be '0',
     * then '1', then '2' as the scene moves on.
     */
    static String text() throws Exception {
        return GameDriver.get("messageBuffer").toString();
    }

    @Test
    public void startGameOpensTheOpeningSceneWhoseTextEndsItIntoPhaseOne() throws Exception {
        GameCanvas c = GameDriver.startAtMenu(true);
        GameDriver.key(GameDriver.FIRE);
        // Waiting until activeMenu is 4 makes sure the scene has opened before its state is
        // checked.
        GameDriver.until("activeMenu", 4);
        assertEquals(6, c.gameState);
        assertEquals(0, GameDriver.num("stage"));
        assertEquals(0, GameDriver.num("phase"));
        assertEquals(0, GameDriver.num("currentRoom"));
        assertEquals(19, c.player.tileX);
        assertEquals(10, c.player.tileY);
        assertEquals(3, ((Vector) GameDriver.get("eventQueue")).size());
        assertTrue(GameDriver.musicPlaying());

        assertEquals('0', text().charAt(0));
        // The first text must finish scrolling, seen as its leading character turning to '1',
        // before FIRE is used to turn pages.
        GameDriver.until("the scrolled text to end", new GameDriver.Check() {
            public boolean holds() throws Exception {
                return text().charAt(0) == '1';
            }
        });
        assertEquals("portrait 1 on the right", 0, c.portrait.groupIndex);
        assertFalse(c.portrait.flipped);
        assertEquals("a second page", 1, GameDriver.num("lastPage"));
        // Because lastPage is 1, the first FIRE moves to pageIndex 1, and the next press goes past
        // the last page to text '2' with the flipped portrait.
        GameDriver.key(GameDriver.FIRE);
        assertEquals(1, GameDriver.num("pageIndex"));
        GameDriver.key(GameDriver.FIRE);
        assertEquals('2', text().charAt(0));
        assertEquals("portrait 2 on the left", 1, c.portrait.groupIndex);
        assertTrue(c.portrait.flipped);
        // The final press ends the scene, which drops activeMenu to 0 and moves phase from 0 to 1.
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until("activeMenu", 0);
        assertEquals(1, GameDriver.num("phase"));
    }
}
