/*
 * Starts the game through the driver and checks that the splash screen hands over to a GameCanvas
 * as the current screen.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theSplashScreenHandsOverToTheGameCanvas() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.current() instanceof GameCanvas);
    }
}
