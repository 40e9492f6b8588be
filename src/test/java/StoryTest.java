/*
 * Builds stories from byte steps written by hand into Game.storyIds and Game.storyScripts, starts
 * one with Game.playEvent and advances it with Game.updateScripts. A step's actions wait until its
 * check holds. After the last step the story carries flag 0x8000, Game.dirty is set, and its
 * runner and story slot are cleared. Story.create reads a chunk length from two bytes, and the
 * shipped data loaded by Game.initScripts must hold id 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Stories: started by id and entry, a step's checks hold its actions back, done after the last step. */
public class StoryTest {

    @Test
    public void storyRunsItsStepsWhenItsCheckIsMetAndIsMarkedDone() {
        // Step 0 sets flag 7 to 1 with the same 6-byte command 113 that the script runner tests
        // use.
        byte[] step0 = { 113, 0, 0, 7, 0, 1, 0, 0 };
        // check: counter 3 >= 2 (6 bytes, the chunk's last two bytes); action: request a=1 b=5
        byte[] step1 = { 110, 3, 0, 2, -1, -1, 101, 1, 5, 6, 0 };
        Game.storyIds = new int[] { 40 };
        Game.storyScripts = new byte[][][] { { step0, step1 } };
        Game.storyFlags[7] = 0;
        PlayerUnit.itemCounts[3] = 0;
        // playEvent takes the story id and an entry, and findStory returns that same story for the
        // later checks.
        Game.playEvent(40, 0);
        Story story = Game.findStory(40, 0);
        int stories = Game.stories.size();

        Game.updateScripts();
        Game.updateScripts();
        assertEquals(1, Game.storyFlags[7]);
        assertEquals("check not met: no request yet", stories, Game.stories.size());
        assertEquals(0, story.flags & 0x8000);

        PlayerUnit.itemCounts[3] = 2;
        Game.updateScripts();
        Story request = (Story) Game.stories.lastElement();
        assertEquals(1, request.type);
        assertEquals(40, request.data[2]);
        assertEquals(5, request.data[4]);
        assertEquals(0x8000, story.flags & 0x8000);
        assertTrue(Game.dirty);
        assertNull(story.runner);
        assertNull(Game.storySlots[0]);
    }

    @Test
    public void chunkLengthKeepsItsHighByte() {
        Game.storyIds = new int[] { 41 };
        Game.storyScripts = new byte[][][] { { { 122, 5, 1 } } };
        // Bytes 5 and 1 combine to 0x105, so the second byte is the high one.
        assertEquals(0x105, Story.create(0, new int[] { 41, 0 }).runner.lengths[0]);
    }

    @Test
    public void shippedDataHoldsTheLevelsScriptAndStory() {
        Game.initScripts();
        assertTrue(ScriptRunner.indexOfId(1) >= 0);
        assertNotNull(Story.create(0, new int[] { 1, 0 }).runner);
    }
}
