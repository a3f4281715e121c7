import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Starts GMIDlet in MicroEmulator's headless host as the host starts it, and drives the canvas
 * with key presses as a player does.
 */
final class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameCanvas canvas;

    /** The shown screen; asks only once the MIDlet has made its display, or it would make a second one. */
    static Object current() {
        MIDletAccess access = GMIDlet.instance == null ? null : MIDletBridge.getMIDletAccess(GMIDlet.instance);
        DisplayAccess display = access == null ? null : access.getDisplayAccess();
        return display == null ? null : display.getDisplay().getCurrent();
    }

    /** Starts the MIDlet and waits for the game canvas. */
    static GameCanvas start() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GMIDlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        until("the game canvas", new Check() {
            public boolean holds() {
                return current() instanceof GameCanvas;
            }
        });
        canvas = (GameCanvas) current();
        return canvas;
    }

    /** Starts the MIDlet and answers the sound question and the title, up to the main menu. */
    static GameCanvas startAtMenu(boolean music) throws Exception {
        start();
        untilState(2);
        key(music ? LEFT_SOFT : RIGHT_SOFT);
        untilState(98);
        key(LEFT_SOFT);
        untilState(5);
        return canvas;
    }

    static GameCanvas startAtMenu() throws Exception {
        return startAtMenu(false);
    }

    /** Starts a new game from the main menu and skips the opening, up to play in phase 1. */
    static GameCanvas startPlaying(boolean music) throws Exception {
        startAtMenu(music);
        key(FIRE);
        until("activeMenu", 4);
        key('*');
        until("phase", 8);
        untilDialog();
        key(FIRE);
        until("activeMenu", 0);
        return canvas;
    }

    /** Puts the player on a tile of a room the way a scene does, between two frames. */
    static void placeAt(int room, int col, int row) throws Exception {
        canvas.running = false;
        Thread.sleep(300);
        set("currentRoom", (byte) room);
        canvas.loadRoom(room);
        canvas.centerOn((byte) col, (byte) row);
        canvas.player.x = canvas.cameraX + 120;
        canvas.player.y = canvas.cameraY + 160;
        canvas.running = true;
        frames(2);
    }

    /** Waits for the district name's fade to end; keys are not taken while it runs. */
    static void untilFaded() throws Exception {
        until("the fade to end", new Check() {
            public boolean holds() throws Exception {
                return !flag("roomJumping");
            }
        });
    }

    /** Waits for the dialog box to show a line. */
    static void untilDialog() throws Exception {
        until("a line of text", new Check() {
            public boolean holds() throws Exception {
                return flag("dialogVisible");
            }
        });
    }

    /** From the main menu, chooses an item of level select, which opens the end page before it. */
    static void levelSelect(int item) throws Exception {
        key(DOWN);
        key(FIRE);
        for (int i = 0; i < item; i++) {
            key(DOWN);
        }
        key(FIRE);
        until("phase", 9);
    }

    /** Starts stage 1 from level select's second item and its end page, up to play in phase 1. */
    static GameCanvas startStageOne() throws Exception {
        startAtMenu(false);
        levelSelect(1);
        key(LEFT_SOFT);
        until("stage", 1);
        untilDialog();
        untilFaded();
        key(FIRE);
        until("activeMenu", 0);
        return canvas;
    }

    /** Goes from stage 1's end page through stage 2's scene and its hint page into the chase. */
    static void throughStageTwo() throws Exception {
        key(LEFT_SOFT);
        until("stage", 2);
        for (int line = 0; line < 2; line++) {
            untilDialog();
            key(FIRE);
        }
        until("the hint page", new Check() {
            public boolean holds() throws Exception {
                return flag("textPageShown");
            }
        });
        key(LEFT_SOFT);
        until("stage", 3);
    }

    /** Starts the chase from level select's third item, up to the end of its start delay. */
    static GameCanvas startChase() throws Exception {
        startAtMenu(false);
        levelSelect(2);
        throughStageTwo();
        until("waitTimer", 0);
        return canvas;
    }

    /** Whether the music track the game last asked for is playing. */
    static boolean musicPlaying() {
        javax.microedition.media.Player p = canvas.currentTrack < 0 ? null : GameCanvas.audioPlayers[canvas.currentTrack];
        return p != null && p.getState() == javax.microedition.media.Player.STARTED;
    }

    /** Waits for the game loop to run the given number of frames. */
    static void frames(int count) throws Exception {
        final long target = canvas.frameCounter + count;
        until("frame " + target, new Check() {
            public boolean holds() {
                return canvas.frameCounter >= target;
            }
        });
    }

    /** Presses a key and releases it after two frames, as a short tap. */
    static void key(int code) throws Exception {
        frames(1);
        canvas.keyPressed(code);
        frames(2);
        canvas.keyReleased(code);
        frames(1);
    }

    /** Holds a key down for the given time. */
    static void hold(int code, long millis) throws Exception {
        frames(1);
        canvas.keyPressed(code);
        Thread.sleep(millis);
        canvas.keyReleased(code);
        frames(1);
    }

    /** Walks with one direction key held until the player stands on the given column or row. */
    static void walk(int direction, final int to) throws Exception {
        final boolean column = direction == LEFT || direction == RIGHT;
        walk(direction, "the player at " + (column ? "column " : "row ") + to, new Check() {
            public boolean holds() {
                return (column ? canvas.player.tileX : canvas.player.tileY) == to;
            }
        });
    }

    /** Walks with one direction key held until the check holds. */
    static void walk(int direction, String what, Check check) throws Exception {
        frames(1);
        canvas.keyPressed(direction);
        try {
            until(what, check);
        } finally {
            canvas.keyReleased(direction);
        }
        frames(2);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void until(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void untilState(final int state) throws Exception {
        until("state " + state, new Check() {
            public boolean holds() {
                return canvas.gameState == state;
            }
        });
    }

    static void until(final String field, final int value) throws Exception {
        until(field + " = " + value, new Check() {
            public boolean holds() throws Exception {
                return ((Number) get(field)).intValue() == value;
            }
        });
    }

    static Object get(String field) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static boolean flag(String field) throws Exception {
        return Boolean.TRUE.equals(get(field));
    }

    static int num(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    static void set(String field, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(canvas, value);
    }
}
