/*
 * Launches the MIDlet through MicroEmulator's headless main with an 800 x 480 resizable device and
 * the system class loader. It then polls every 50 ms, for up to ten seconds, until Game.graphics
 * is set. Finally it checks that GloftHARR.game is the current Displayable and reports the
 * requested screen size.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator's headless mode and its Game canvas is current and paints. */
public class StartTest {

    @Test
    public void midletShowsAndPaintsTheGameCanvas() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
                "--resizableDevice", "800", "480", "GloftHARR" });
        Game game = GloftHARR.game;
        assertNotNull(game);
        long end = System.currentTimeMillis() + 10000;
        while (Game.graphics == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertSame(game, Display.getDisplay(Game.midlet).getCurrent());
        assertNotNull("paint ran", Game.graphics);
        assertEquals(800, Game.screenWidth());
        assertEquals(480, Game.screenHeight());
    }
}
