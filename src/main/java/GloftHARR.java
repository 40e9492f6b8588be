/*
 * Entry point for the platform. startApp creates and initialises the single Game only on the first
 * start, starts it every time, and sets up Screen at 800 by 480. Pause and destroy calls go on to
 * Game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftHARR extends MIDlet {

    public static Game game;
    private static GloftHARR instance;

    public GloftHARR() {
        instance = this;
    }

    public final void startApp() {
        if (game == null) {
            game = new Game(this, Display.getDisplay(this));
            game.init();
        }
        game.start();
        Screen.setup(instance, game, 800, 480);
    }

    public final void pauseApp() {
        game.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            Game.shutdown();
        }
    }
}
