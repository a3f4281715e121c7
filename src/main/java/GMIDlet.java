import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it opens the splash screen once and ends the program on quit().
 */
public final class GMIDlet extends MIDlet {

    public static GMIDlet instance;

    protected void startApp() {
        if (instance == null) {
            instance = this;
            new SplashScreen();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
