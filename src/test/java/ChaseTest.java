/*
 * Runs the chase from level select: it moves the car's aim to the road's end at offset 64 and back
 * with both arrow and number keys, pauses and opens the in-game menu, downs helicopters with
 * bombs, and follows the last one into the scrolling credits, which the left soft key leaves for
 * the main menu. Energy is raised to 100 so the car lasts the whole run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The chase: the car's road, pause and menu, bombs that down helicopters, and the credits. */
public class ChaseTest {

    /**
     * Leaves the helicopter one life and fires only from lane 64 while no throw is under way, so a
     * single bomb is in flight at a time; downed is the count expected once it falls.
     */
    static void downTheHelicopter(final int downed) throws Exception {
        GameDriver.set("helicopterLives", 1);
        GameDriver.until("a helicopter downed", new GameDriver.Check() {
            public boolean holds() throws Exception {
                if (GameDriver.num("laneY") == 64 && !GameDriver.flag("throwing")) {
                    GameDriver.key(GameDriver.FIRE);
                }
                return GameDriver.num("helicoptersDowned") == downed;
            }
        });
        assertEquals("falling", 2, GameDriver.canvas.helicopter.groupIndex);
    }

    @Test
    public void theCarRunsBetweenTheRoadsEndsAndBombsDownHelicoptersUpToTheCredits() throws Exception {
        GameDriver.startChase();
        GameDriver.set("energy", 100);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.until("aimOffsetY", 64);
        // The aim keeps moving after the tap until it stops; three more frames show it stays at
        // 64.
        GameDriver.frames(3);
        assertEquals("the road's end", 64, GameDriver.num("aimOffsetY"));
        GameDriver.key('2');
        GameDriver.until("aimOffsetY", 0);
        GameDriver.key('8');
        GameDriver.until("aimOffsetY", 64);

        // The left soft key pauses (state 50) and resumes (state 6); the right soft key opens the
        // in-game menu, whose first item resumes play.
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.untilState(50);
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.untilState(6);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.untilState(5);
        assertEquals(1, GameDriver.num("menuPage"));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.untilState(6);

        downTheHelicopter(1);
        GameDriver.until("the next helicopter", new GameDriver.Check() {
            public boolean holds() throws Exception {
                return GameDriver.flag("helicopterEntering");
            }
        });
        // Skips the count to 2, so the next downed helicopter is the third, which ends the chase.
        GameDriver.set("helicoptersDowned", 2);
        downTheHelicopter(3);
        GameDriver.until("activeMenu", 4);
        GameDriver.until("the credits", new GameDriver.Check() {
            public boolean holds() throws Exception {
                return GameDriver.flag("textPageShown");
            }
        });
        assertEquals(1, GameDriver.num("shownText"));
        int scrolled = GameDriver.num("creditsScroll");
        GameDriver.frames(3);
        assertTrue("the credits scroll", GameDriver.num("creditsScroll") < scrolled);
        // Set far past the text; three frames later it is unchanged, so the scroll stops on its
        // closing line.
        GameDriver.set("creditsScroll", -2000);
        GameDriver.frames(3);
        assertEquals("stopped on the closing line", -2000, GameDriver.num("creditsScroll"));
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.untilState(5);
        assertEquals(0, GameDriver.num("menuPage"));
    }
}
