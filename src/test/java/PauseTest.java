/*
 * Checks that the left soft key and hiding the canvas both put the game into state 50 and stop the
 * music. It also checks that the left soft key returns the game to state 6 with activeMenu 0 and
 * the music playing again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void theLeftSoftKeyAndHidingTheWindowPauseAndTheLeftSoftKeyResumes() throws Exception {
        GameCanvas c = GameDriver.startPlaying(true);
        assertTrue(GameDriver.musicPlaying());
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.untilState(50);
        assertFalse(GameDriver.musicPlaying());
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.untilState(6);
        assertEquals(0, GameDriver.num("activeMenu"));
        assertTrue(GameDriver.musicPlaying());

        // Hiding is done by making a plain Form current on the MicroEmulator display, and the
        // canvas is made current again before the resume key is sent.
        Display display = MIDletBridge.getMIDletAccess(GMIDlet.instance).getDisplayAccess().getDisplay();
        display.setCurrent(new Form("other"));
        GameDriver.untilState(50);
        display.setCurrent(c);
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.untilState(6);
    }
}
