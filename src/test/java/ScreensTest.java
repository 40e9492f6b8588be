import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** The screens from the main menu to play and back, by keys and by touch. */
public class ScreensTest {

    private Game game;

    @AfterClass
    public static void stopGame() {
        InputTest.stopGame();
    }

    @Before
    public void start() throws Exception {
        game = InputTest.startGame();
    }

    private void press(int keyCode) {
        game.keyPressed(keyCode);
        Game.updateScreen();
        game.keyReleased(keyCode);
    }

    @Test
    public void newGameFromTheMainMenuGoesToPlay() {
        // what an abandoned play left: an item, a running story and its line, a flag
        PlayerUnit.itemCounts[1] = 1;
        Game.playEvent(1, 0);
        Game.itemLines[0] = "Coins 1/3";
        Game.storyFlags[8] = 1;
        Game.setGameState(6);
        Game.updateScreen();
        // a tap on the first row (x 190..610, from y 115) chooses it
        game.pointerPressed(400, 140);
        Game.updateScreen();
        assertEquals(0, Game.selectedIndex);
        game.pointerReleased(400, 140);
        for (int i = 0; i < 20 && Game.state != 14; ++i) {
            Game.updateScreen();
        }
        assertEquals(14, Game.state);
        assertEquals("a fresh start", 0, PlayerUnit.itemCounts[1]);
        assertNull(Game.storySlots[0]);
        assertNull(Game.itemLines[0]);
        assertEquals(0, Game.storyFlags[8]);
    }

    @Test
    public void pauseThenResume() {
        Game.setGameState(14);
        press(-6);
        assertEquals(8, Game.state);
        press(-5);
        assertEquals(14, Game.state);
        // the same by touch: the top icon pauses, the bottom icon goes back
        tap(750, 50);
        assertEquals(8, Game.state);
        tap(50, 430);
        assertEquals(14, Game.state);
    }

    /** A touch: the press reaches the touch layer on one frame, the release on the next. */
    private void tap(int x, int y) {
        game.pointerPressed(x, y);
        Game.input.update();
        game.pointerReleased(x, y);
        Game.updateScreen();
    }

    @Test
    public void quitAsksThenReturnsToTheMainMenu() {
        Game.menuId = 14;
        Game.setGameState(8);
        Game.updateScreen();
        press(-2);
        press(-2);
        press(-5);
        assertTrue("quit asks first", Game.dialogActive);
        assertEquals(8, Game.state);
        press(-2);
        press(-5);
        assertFalse("no keeps the pause menu", Game.dialogActive);
        assertEquals(8, Game.state);
        press(-5);
        press(-5);
        assertEquals(6, Game.state);
    }

    @Test
    public void exitAsksFirst() {
        Game.setGameState(6);
        Game.updateScreen();
        press(-2);
        press(-2);
        press(-5);
        assertTrue(Game.dialogActive);
        press(-7);
        assertFalse(Game.dialogActive);
        assertEquals(6, Game.state);
    }

    @Test
    public void gameOverRetriesOrQuits() {
        Game.setGameState(18);
        press('6');
        assertEquals(6, Game.state);
        Game.setGameState(18);
        press('5');
        assertEquals(14, Game.state);
    }
}
