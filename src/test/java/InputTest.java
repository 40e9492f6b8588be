/*
 * Checks how key codes and touches reach the key bits the game reads: keyPressed, keyReleased and
 * the pointer calls feed Game, and Game.updateScreen or Game.input.update moves them into the
 * state that isKeyDown and isKeyPressed report. All tests share one headless MIDlet started by
 * startGame; each test begins in state 20 and puts that state back when it switches to 14 or 7.
 * The state tests leave behind (item flags, touchConfirm, released keys) is restored at the end so
 * the next test starts the same way.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** Key codes reach the key bits the game tests, and a tap on the touch pad presses a direction. */
public class InputTest {

    /** Starts the MIDlet headless once, then stops its loop so a test runs the frames itself. */
    static Game startGame() throws Exception {
        // The MIDlet is started only when no game runs yet, so later tests reuse it; the resets
        // below still clear what an earlier test left pressed or open.
        if (GloftHARR.game == null) {
            TestGame.start();
        }
        Game.resetKeys();
        Game.dialogActive = false;
        Game.input.resetCursor();
        return GloftHARR.game;
    }

    /** Stops the loop and lets the next test class start the MIDlet anew. */
    @AfterClass
    public static void stopGame() {
        Game.shutdown();
        Game.setGameState(0);
        // Clearing the game lets the next test class's startGame start the MIDlet again instead of
        // reusing this one.
        GloftHARR.game = null;
    }

    private Game game;

    @Before
    public void start() throws Exception {
        game = startGame();
        Game.setGameState(20);
        Game.updateScreen();
    }

    @Test
    public void keyCodesSetTheMasksTheGameTests() {
        // Each row pairs a key code with the mask it must set: -1 to -5 and the digit characters
        // '0' to '9' (48 to 57) and '#' (35), some as named masks and some as raw bits.
        int[][] codeAndMask = { { -1, Game.MASK_UP }, { 50, Game.MASK_UP }, { -2, Game.MASK_DOWN }, { 56, Game.MASK_DOWN },
                { -3, Game.MASK_LEFT }, { 52, Game.MASK_LEFT }, { -4, Game.MASK_RIGHT }, { 54, Game.MASK_RIGHT },
                { -5, Game.MASK_FIRE }, { 53, Game.MASK_FIRE }, { 35, 524288 }, { 49, 2 }, { 51, 8 }, { 55, 128 },
                { 57, 512 }, { 48, 1 } };
        for (int i = 0; i < codeAndMask.length; ++i) {
            int code = codeAndMask[i][0];
            int mask = codeAndMask[i][1];
            game.keyPressed(code);
            Game.updateScreen();
            assertTrue("code " + code, Game.isKeyDown(mask));
            assertTrue("code " + code, Game.isKeyPressed(mask));
            // A second update with no new key event: the press is no longer new, yet the key is
            // still held.
            Game.updateScreen();
            assertFalse("a press is new for one frame only", Game.isKeyPressed(mask));
            assertTrue("still held", Game.isKeyDown(mask));
            game.keyReleased(code);
            Game.updateScreen();
            assertFalse("code " + code, Game.isKeyDown(mask));
        }
        // Checks keyBits directly, without a frame, that the code for '5' sets none of the bits in
        // 16350.
        assertFalse("'5' is not a direction", (Game.keyBits(53) & 16350) != 0);
        game.keyPressed(-5);
        Game.updateScreen();
        // Consuming the fire key while it is still held makes it read as up at once.
        Game.consume(Game.MASK_FIRE);
        assertFalse("a consumed key reads as up", Game.isKeyDown(Game.MASK_FIRE));
        game.keyReleased(-5);
    }

    @Test
    public void aTapOnThePadPressesADirection() {
        Game.setGameState(14);
        Game.input.update();
        // above the pad's centre (130, 350): up
        game.pointerPressed(130, 250);
        Game.input.update();
        Game.input.update();
        assertTrue(Game.isKeyDown(Game.MASK_UP));
        assertFalse(Game.isKeyDown(Game.MASK_LEFT | Game.MASK_RIGHT | Game.MASK_DOWN));
        game.pointerReleased(130, 250);
        Game.input.update();
        Game.input.update();
        assertFalse("letting go releases it", Game.isKeyDown(Game.MASK_UP));
        // left of the centre: left
        game.pointerPressed(30, 350);
        Game.input.update();
        Game.input.update();
        assertTrue(Game.isKeyDown(Game.MASK_LEFT));
        game.pointerReleased(30, 350);
        Game.input.update();
        Game.input.update();
        Game.setGameState(20);
    }

    @Test
    public void thePadPressesAgainAfterTheDeadZoneAndCanBeSwitchedOff() {
        Game.setGameState(14);
        Game.input.update();
        game.pointerPressed(130, 250);
        Game.input.update();
        Game.input.update();
        assertTrue(Game.isKeyDown(Game.MASK_UP));
        // into the dead zone at the centre (130, 350): released
        game.pointerDragged(130, 350);
        Game.input.update();
        Game.input.update();
        assertFalse(Game.isKeyDown(Game.MASK_UP));
        // back to the same direction: pressed again
        game.pointerDragged(130, 250);
        Game.input.update();
        Game.input.update();
        assertTrue("back from the dead zone", Game.isKeyDown(Game.MASK_UP));
        game.pointerReleased(130, 250);
        Game.input.update();
        Game.input.update();
        // the pad region (10000) switched off presses nothing
        Game.input.releaseRegion(10000);
        game.pointerPressed(130, 250);
        Game.input.update();
        Game.input.update();
        assertFalse("released region", Game.isKeyDown(Game.MASK_UP));
        game.pointerReleased(130, 250);
        Game.input.update();
        Game.input.update();
        Game.setGameState(20);
    }

    @Test
    public void aTouchedItemRowSelectsAndConfirmsItsItem() {
        int[] flags = Game.itemFlags;
        // Only item 0 has its top bit set (Integer.MIN_VALUE); the comment below calls that
        // inactive, so the list starts at item 1.
        Game.itemFlags = new int[] { Integer.MIN_VALUE, 0, 0, 0 };
        Game.firstVisible = 0;
        Game.selectedIndex = 0;
        game.touchConfirm = true;
        try {
            Game.setGameState(7);
            Game.input.update();
            // the inactive item 0 gets no row, so the first row is item 1's
            int itemHeight = Game.sheets[0].frameHeight(0) + 6;
            // The first row's top is worked out from the dialog's position and the font height,
            // one item height above the expression's base; y is then that row's middle, e.g. with
            // an item height of 30 it is top + 15.
            int top = Layout.dialogY + (Layout.dialogHeight >> 1) - 105 + 55 + 140 - (Font.getHeight() >> 1) - itemHeight;
            int x = Layout.dialogX + 10;
            int y = top + (itemHeight >> 1);
            game.pointerPressed(x, y);
            Game.input.update();
            // The press alone already moves the selection, before any release.
            assertEquals(1, Game.selectedIndex);
            game.pointerReleased(x, y);
            boolean fired = false;
            // The fire key is ORed over ten updates, so the test passes whichever of those frames
            // it is down in.
            for (int i = 0; i < 10; ++i) {
                Game.input.update();
                fired |= Game.isKeyDown(Game.MASK_FIRE);
            }
            assertEquals(1, Game.selectedIndex);
            assertTrue("a release on the row confirms it", fired);
        } finally {
            Game.itemFlags = flags;
            game.touchConfirm = false;
            Game.setGameState(20);
        }
    }
}
