import javax.microedition.midlet.MIDlet;

/**
 * The device screen the game was set up for: its size classes and the last touch that
 * TouchInput passed on, in the game's own (unrotated) coordinates.
 */
final class Screen {
    static MIDlet midlet;
    static Game game;
    static int width = 800;
    static int height = 480;
    /** Last touch: x, y and its mode (0 hover, 1 one finger, 2 two fingers). */
    static int touchX = -1;
    static int touchY = -1;
    static int touchMode = -1;

    static void setup(MIDlet owner, Game canvas, int w, int h) {
        midlet = owner;
        game = canvas;
        width = w;
        height = h;
    }

    /** A wide screen (800 pixels or more) has room for the extra menu row and skippable text. */
    static boolean isExtended() {
        return width >= 800;
    }

    /** A low screen (under 480 pixels) draws the main menu higher. */
    static boolean isCompact() {
        return height < 480;
    }

    static void hoverTouch(int x, int y) {
        touch(x, y, 0);
    }

    static void oneFingerTouch(int x, int y) {
        touch(x, y, 1);
    }

    static void twoFingerTouch(int x, int y) {
        touch(x, y, 2);
    }

    private static void touch(int x, int y, int mode) {
        touchX = x;
        touchY = y;
        touchMode = mode;
    }
}
