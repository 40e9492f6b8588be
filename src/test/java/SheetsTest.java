/*
 * Exercises sheets, animations, the string table, text wrapping, dialogue cells and floating
 * labels inside the real MIDlet, started by MicroEmulator's headless launcher at 800 x 480.
 * Startup waits for Game.graphics, which the first paint sets, then stops the game loop so that
 * frames run only from the tests. Tests draw into off-screen Images and read pixels back with
 * getRGB, step animations by Game.FRAME_MS, and page dialogues through Game.updateDialog with
 * Game.forceAdvance set. That flag is cleared in finally blocks. Dialogue lines for one test are
 * written into the private static string table by reflection and put back afterwards.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sheets, animations, the string table, the dialogue box and floating labels, in the running MIDlet. */
public class SheetsTest {

    /**
     * Starts the MIDlet once in MicroEmulator's headless mode; Game.init builds the sheets. Once it
     * has painted, its loop stops: the tests run the frames and own Game.graphics.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        // Starts the MIDlet only when no game exists yet, so a class run after another start
        // reuses it.
        if (GloftHARR.game == null) {
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
                    "--resizableDevice", "800", "480", "GloftHARR" });
        }
        // Polls every 50 ms for at most 10 s, then fails on the sheets check if the start never
        // got that far.
        long end = System.currentTimeMillis() + 10000;
        while (Game.graphics == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull(Game.sheets);
        Game.shutdown();
    }

    /** Puts texts into free ids of the string table; the old entries come back. */
    private static String[] putStrings(int first, String[] texts) throws Exception {
        // The table is private, so setAccessible opens it, and writes go into the very array
        // Game.getString reads.
        Field field = Game.class.getDeclaredField("strings");
        field.setAccessible(true);
        String[] table = (String[]) field.get(null);
        String[] old = new String[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // Each old entry is kept before it is overwritten, so calling again with the returned
            // array restores the table.
            old[i] = table[first + i];
            table[first + i] = texts[i];
        }
        return old;
    }

    @Test
    public void aSheetDrawsAndAPlayOnceAnimationEnds() {
        // The image is filled black, so a non-black pixel after drawing can only come from the
        // frame.
        Image image = Image.createImage(100, 100);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 100);
        Animation once = new Animation(Game.sheets[3], 50, 80);
        once.play(4, 1);
        // Draws animation 4's current frame with its origin at (50, 80), and the pixel read at
        // (50, 60) lies 20 pixels above that origin.
        once.font.drawFrame(g, once.currentAnimation(), once.currentFrame(), once.x, once.y, once.transform);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 50, 60, 1, 1);
        assertTrue("the frame stands on its origin", (pixel[0] & 0xFFFFFF) != 0);

        Animation forever = new Animation(Game.sheets[3], 0, 0);
        // A second argument of 1 plays once and -1 keeps repeating, as the checks after the loop
        // show.
        forever.play(4, -1);
        // Both animations advance one frame time per step, with at most 100 steps for the
        // play-once animation to end.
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
        // Id 38 holds the prompt, 39 is empty, and 20 starts with the "#0" tag that the dialogue
        // lines below also use.
        assertEquals("Press OK", Game.getString(38));
        assertNull(Game.getString(39));
        assertTrue(Game.getString(20).startsWith("#0"));
    }

    @Test
    public void textWrapsWithinTheWidth() {
        Font font = Game.sheets[1];
        String s = "one two three four five six seven eight";
        // The result holds the line count in [0], then a start and an end offset per line, so line
        // i spans lines[1 + 2i] to lines[2 + 2i].
        short[] lines = font.wrapText(s, 90, 0);
        assertTrue(lines[0] > 1);
        for (int i = 0; i < lines[0]; i++) {
            // measure stores the width in a static that Font.measuredWidth reads back.
            font.measure(s.substring(lines[1 + 2 * i], lines[2 + 2 * i]));
            assertTrue(Font.measuredWidth() <= 90);
        }
        // The last line ends at lines[2 * count], which must equal the string length so that no
        // text is dropped.
        assertEquals(s.length(), lines[2 * lines[0]]);
    }

    @Test
    public void aDialogueOpensAdvancesAndCloses() {
        Cell cell = new Cell();
        Game.activeCell = cell;
        cell.begin(null, Game.sheets[1], false, 20, 21, 0);
        assertTrue(cell.isVisible());
        assertEquals(20, cell.currentIndex);
        // forceAdvance pages without a key press, and it is a static, so the finally block clears
        // it for later tests.
        Game.forceAdvance = true;
        try {
            // updateDialog sets Game.activeCell to null once the cell has finished, which ends
            // this loop within 50 frames.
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
    public void aDialogueHandsBackToTheFirstSpeakerAfterAShortLine() throws Exception {
        // Ids 30 to 32 are taken for the tags #00, #10 and #00, so the last line returns to the
        // first speaker after a short opening line.
        String[] old = putStrings(30, new String[] { "#00Guide:Ok", "#10Scout:Over there.", "#00Guide:Fine." });
        Cell cell = new Cell();
        Game.activeCell = cell;
        Game.forceAdvance = true;
        try {
            cell.begin(null, Game.sheets[1], false, 30, 32, 0);
            for (int i = 0; i < 50 && Game.activeCell != null; i++) {
                Game.updateDialog();
            }
        } finally {
            Game.forceAdvance = false;
            putStrings(30, old);
        }
        assertEquals("the first speaker's box took the last line", 32, cell.currentIndex);
        assertNull("closed", Game.activeCell);
    }

    @Test
    public void aBubbleWithoutDelayWaitsForOk() {
        Sprite owner = new Sprite();
        owner.screenX = 300;
        owner.screenY = 300;
        // Drawing needs Game.graphics, so a fresh 800 x 480 image is supplied.
        Game.graphics = Image.createImage(800, 480).getGraphics();
        // Clears any leftover press, so paging can only come from the presses set below.
        Game.resetKeys();
        Cell bubble = new Cell();
        bubble.begin(owner, Game.sheets[1], false, 20, 21, 0);
        for (int i = 0; i < 20; i++) {
            bubble.draw();
            bubble.update();
        }
        assertEquals("no press, no paging", 20, bubble.currentIndex);
        assertTrue(bubble.isVisible());
        // Setting 32 is the press that pages, and update sets keyPresses back to 0 once it has
        // used it.
        Game.keyPresses = 32;
        bubble.update();
        assertEquals(21, bubble.currentIndex);
        assertEquals("the press is used up", 0, Game.keyPresses);
        // Only draw calls follow this press, so the close after the last line has to happen within
        // draw.
        Game.keyPresses = 32;
        bubble.update();
        for (int i = 0; i < 20 && bubble.isVisible(); i++) {
            bubble.draw();
        }
        assertFalse("closed after the last line", bubble.isVisible());
    }

    @Test
    public void aLabelWithItsOwnFontDrawsInIt() {
        Image image = Image.createImage(200, 100);
        Game.graphics = image.getGraphics();
        Game.cameraX = 0;
        Game.cameraY = 0;
        Sprite owner = new Sprite();
        // Positions are fixed point with 8 fraction bits, and 0x7800 adds 120 pixels to y, so the
        // owner stands at pixel (100, 170).
        owner.posX = 100 << 8;
        owner.posY = (50 << 8) + 0x7800;
        // a sheet whose palette 0 draws green text; the default sheet's palette 0 draws white
        Font font = Font.placeholder(2);
        font.swapPalettes(0, 6);
        // register adds the label to the set that drawAll paints.
        FloatingText.createWithFont(owner, font, true, "WWWW", 5).register();
        FloatingText.drawAll();
        int[] row = new int[200];
        boolean green = false;
        // Scans rows 30 to 69 for a pixel whose green exceeds its red by more than 0x40. White has
        // equal channels, so it never counts.
        for (int y = 30; y < 70; y++) {
            image.getRGB(row, 0, 200, 0, y, 200, 1);
            for (int x = 0; x < 200; x++) {
                green |= (row[x] >> 8 & 0xFF) - (row[x] >> 16 & 0xFF) > 0x40;
            }
        }
        assertTrue("text drawn in the label's own font", green);
    }

    @Test
    public void aFloatingLabelTicksAndEnds() {
        Sprite owner = new Sprite();
        // With a count of 3, three ticks leave the label on its owner and the fourth sets
        // owner.overlay to null.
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
