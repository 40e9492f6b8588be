/*
 * Drives ScriptRunner over one hand-built script stored under id 5 in the static ids and scripts
 * tables. Its two commands each set a story flag. Because those tables, flags 8 and 9,
 * Game.activeScript and Game.cutscene are shared statics, they are reset before each test. A
 * runner is loaded by table index, which indexOfId maps from an id, then restarted. It is then
 * advanced either by Game.updateScripts, as the active script, or by its own update.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Cutscene and behaviour scripts: loaded by index, one command a frame, held by a dialogue. */
public class ScriptRunnerTest {

    /** Script id 5: set flag 8, then flag 9 (command 113: two skipped bytes, flag word, value). */
    @Before
    public void oneScript() {
        ScriptRunner.ids = new int[] { 5 };
        // Each command takes 6 bytes: 113, two skipped bytes, the flag word low byte first (8, 0
        // is flag 8), and a one-byte value.
        ScriptRunner.scripts = new byte[][] { { 113, 0, 0, 8, 0, 1, 113, 0, 0, 9, 0, 1 } };
        Game.storyFlags[8] = 0;
        Game.storyFlags[9] = 0;
        Game.activeScript = null;
        Game.cutscene = null;
    }

    @Test
    public void globalScriptRunsOneCommandAFrameToItsEndWhileTheWorldWaits() {
        ScriptRunner runner = new ScriptRunner();
        assertFalse(runner.isRunning());
        // loadScript takes a table index rather than an id, and the runner reports running only
        // after restart.
        runner.loadScript(ScriptRunner.indexOfId(5), null);
        runner.restart();
        Game.activeScript = runner;
        assertTrue(runner.isRunning());

        // Each call runs one command. After the first, only flag 8 is set and a cutscene holds the
        // world. After the second, the runner has finished and both statics are cleared.
        Game.updateScripts();
        assertEquals(1, Game.storyFlags[8]);
        assertEquals(0, Game.storyFlags[9]);
        assertNotNull("the world waits", Game.cutscene);

        Game.updateScripts();
        assertEquals(1, Game.storyFlags[9]);
        assertFalse(runner.isRunning());
        assertTrue(runner.isFinished());
        assertNull(Game.activeScript);
        assertNull("play goes on", Game.cutscene);
    }

    @Test
    public void zeroNegativeAndUnknownIdsGiveANegativeIndexThatFinishesAtOnce() {
        // Ids 0 and -5, and an id absent from ids, all map to a negative index. Loading that index
        // leaves the runner finished at once.
        assertTrue(ScriptRunner.indexOfId(0) < 0);
        assertTrue(ScriptRunner.indexOfId(-5) < 0);
        assertTrue(ScriptRunner.indexOfId(6) < 0);
        ScriptRunner runner = new ScriptRunner();
        runner.loadScript(ScriptRunner.indexOfId(6), null);
        runner.restart();
        assertFalse(runner.isRunning());
        assertTrue(runner.isFinished());
        runner.update();
        assertTrue(runner.isFinished());
    }

    @Test
    public void suspendedRunnerDoesNotAdvance() {
        ScriptRunner runner = new ScriptRunner();
        runner.loadScript(0, null);
        runner.restart();
        // While suspended, two updates run nothing, and clearing the flag lets the next update run
        // the first command.
        runner.suspended = true;
        runner.update();
        runner.update();
        assertEquals(0, Game.storyFlags[8]);
        assertTrue(runner.isRunning());
        runner.suspended = false;
        runner.update();
        assertEquals(1, Game.storyFlags[8]);
    }
}
