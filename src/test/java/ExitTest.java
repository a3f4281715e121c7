/*
 * Chooses the main menu's last item by wrapping up from the first, then waits for MicroEmulator to
 * drop the MIDlet's context once the game quits.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameDriver.startAtMenu();
        assertNotNull(MIDletBridge.getMIDletContext(GMIDlet.instance));
        GameDriver.key(GameDriver.UP);
        // Pressed directly, without key's waits for later frames, which the ending MIDlet may
        // never run.
        GameDriver.canvas.keyPressed(GameDriver.FIRE);
        GameDriver.until("the MIDlet to end", new GameDriver.Check() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(GMIDlet.instance) == null;
            }
        });
        assertNull(MIDletBridge.getMIDletContext(GMIDlet.instance));
    }
}
