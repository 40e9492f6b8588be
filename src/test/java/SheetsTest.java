import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sheets, animations, the string table, the dialogue box and floating labels, in the running MIDlet. */
public class SheetsTest {

    /** Starts the MIDlet once in MicroEmulator's headless mode; Game.init builds the sheets. */
    @BeforeClass
    public static void startGame() throws Exception {
        if (GloftHARR.game == null) {
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
                    "--resizableDevice", "800", "480", "GloftHARR" });
        }
        long end = System.currentTimeMillis() + 10000;
        while (Game.graphics == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull(Game.sheets);
    }

    @Test
    public void aSheetDrawsAndAPlayOnceAnimationEnds() {
        Image image = Image.createImage(100, 100);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 100);
        Animation once = new Animation(Game.sheets[3], 50, 80);
        once.play(4, 1);
        once.font.drawFrame(g, once.currentAnimation(), once.currentFrame(), once.x, once.y, once.transform);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 50, 60, 1, 1);
        assertTrue("the frame stands on its origin", (pixel[0] & 0xFFFFFF) != 0);

        Animation forever = new Animation(Game.sheets[3], 0, 0);
        forever.play(4, -1);
        for (int i = 0; i < 100 && !once.isDone(); i++) {
            once.update(Game.FRAME_MS);
            forever.update(Game.FRAME_MS);
        }
        assertTrue(once.isDone());
        assertEquals(0, once.framesLeft());
        assertFalse(forever.isDone());
        // asking again for the animation that ended does not restart it
        once.play(4, 1);
        assertTrue(once.isDone());
    }

    @Test
    public void theStringTableGivesThePrompt() {
        assertEquals("Press OK", Game.getString(38));
        assertNull(Game.getString(39));
        assertTrue(Game.getString(20).startsWith("#0"));
    }

    @Test
    public void textWrapsWithinTheWidth() {
        Font font = Game.sheets[1];
        String s = "one two three four five six seven eight";
        short[] lines = font.wrapText(s, 90, 0);
        assertTrue(lines[0] > 1);
        for (int i = 0; i < lines[0]; i++) {
            font.measure(s.substring(lines[1 + 2 * i], lines[2 + 2 * i]));
            assertTrue(Font.measuredWidth() <= 90);
        }
        assertEquals(s.length(), lines[2 * lines[0]]);
    }

    @Test
    public void aDialogueOpensAdvancesAndCloses() {
        Cell cell = new Cell();
        Game.activeCell = cell;
        cell.begin(null, Game.sheets[1], false, 20, 21, 0);
        assertTrue(cell.isVisible());
        assertEquals(20, cell.currentIndex);
        Game.forceAdvance = true;
        try {
            for (int i = 0; i < 50 && Game.activeCell != null; i++) {
                Game.updateDialog();
            }
        } finally {
            Game.forceAdvance = false;
        }
        assertEquals("the second line was shown", 21, cell.currentIndex);
        assertNull("closed", Game.activeCell);
        assertFalse(cell.isVisible());
    }

    @Test
    public void aFloatingLabelTicksAndEnds() {
        Sprite owner = new Sprite();
        FloatingText label = FloatingText.create(owner, true, Game.getString(350), 3, 0);
        owner.overlay = label;
        for (int i = 0; i < 3; i++) {
            label.tick();
        }
        assertSame(label, owner.overlay);
        label.tick();
        assertNull(owner.overlay);
    }
}
