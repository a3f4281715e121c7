/*
 * Stops the canvas loop by clearing running and sleeping, then calls beginTurn directly in stage
 * 2. It runs three frames and stops again, then checks activeMenu 0, phase 1 and that
 * GameCanvas.screenGraphics is null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Stage 2's end page, which a turn ended after its opening scene shows. */
public class StageTwoEndTest {

    @Test
    public void aTurnEndedInStageTwoShowsItsEndPage() throws Exception {
        GameCanvas c = GameDriver.startAtMenu(false);
        GameDriver.levelSelect(2);
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.until("stage", 2);
        GameDriver.untilDialog();
        // Each 300 ms sleep after clearing running gives the loop time to stop before the test
        // calls into or reads the canvas.
        c.running = false;
        Thread.sleep(300);
        c.beginTurn();
        c.running = true;
        GameDriver.frames(3);
        c.running = false;
        Thread.sleep(300);
        assertEquals(0, GameDriver.num("activeMenu"));
        assertEquals(1, GameDriver.num("phase"));
        assertNull("paint ran to its end", GameCanvas.screenGraphics);
    }
}
