/*
 * Plays level 0 through Game.updateWorld and Game.drawWorld, a frame at a time, with the player
 * placed by hand and keys set directly. The game is started once for the class; before each test
 * the save buffer is cleared, level 0 is started anew and the game is put into state 14 with a
 * frame delta of one FRAME_MS. Each test then checks one scripted object of the level: an enemy, a
 * dialogue trigger, a script trigger, a container, a quest trigger and a save trigger. The drawn
 * frames land in an 800 by 480 image that one test reads back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Level 0's objects played through the world, a frame at a time, with the keys a player presses. */
public class LevelTest {

    private static Image image;
    private static Graphics screen;

    /** Starts the MIDlet headless once (device, record stores, Game.init), then stops its loop. */
    @BeforeClass
    public static void startGame() throws Exception {
        TestGame.start();
        image = Image.createImage(800, 480);
        screen = image.getGraphics();
    }

    @AfterClass
    public static void stopGame() {
        Game.shutdown();
        GloftHARR.game = null;
    }

    @Before
    public void startPlay() {
        // A fresh 334-byte buffer, so the save test's check of its last byte (333) sees only what
        // this test's level wrote.
        Game.saveBuffer = new byte[334];
        Game.startLevel(0);
        Game.setGameState(14);
        // Fixes each frame's time step so every updateWorld call advances by the same amount.
        Game.frameDelta = Game.FRAME_MS;
    }

    /** One frame of play with these keys down (pressed this frame too). */
    private static void frame(int keys) {
        // Setting both presses and state makes the keys count as newly pressed and held in the
        // same frame; pendingDir keeps only the bits in 16350.
        Game.keyPresses = keys;
        Game.keyState = keys;
        Game.pendingDir = keys & 16350;
        Game.updateWorld();
        Game.drawWorld(screen);
    }

    private static void standAt(int x, int y) {
        // Positions hold 8 fraction bits, so standAt(600, 360) stores 153600 and 92160.
        Game.player.posX = x << 8;
        Game.player.posY = y << 8;
    }

    @Test
    public void theEnemyComesAtThePlayerAndItsHitsLowerHisHealth() {
        Sprite enemy = Game.findSprite(10);
        standAt(600, 360);
        frame(0);
        int health = Game.player.getHealth();
        // Up to 300 frames, stopping at the first frame in which the health drops.
        for (int i = 0; i < 300 && Game.player.getHealth() == health; i++) {
            frame(0);
        }
        // 700 << 8 is 179200: the enemy must end left of x 700.
        assertTrue("it came", enemy.posX < 700 << 8);
        assertTrue("it hit", Game.player.getHealth() < health);
    }

    @Test
    public void fireDamagesTheEnemy() {
        Sprite enemy = Game.findSprite(10);
        standAt(660, 360);
        for (int i = 0; i < 200 && enemy.health == 200; i++) {
            // Fire is down in every tenth frame only, for at most 200 frames, until the enemy's
            // health leaves 200.
            frame(i % 10 == 0 ? Game.MASK_FIRE : 0);
        }
        assertTrue(enemy.health < 200);
    }

    @Test
    public void theDialogueTriggerOpensAPanelThatOkCloses() {
        standAt(245, 195);
        frame(0);
        assertNotNull(Game.activeCell);
        for (int i = 0; i < 60 && Game.activeCell != null; i++) {
            frame(i % 5 == 0 ? Game.MASK_FIRE : 0);
        }
        assertNull(Game.activeCell);
    }

    @Test
    public void theScriptTriggerRunsScript1WhileTheWorldWaits() {
        standAt(945, 195);
        frame(0);
        assertNotNull(Game.activeScript);
        int x = Game.player.posX;
        for (int i = 0; i < 10; i++) {
            // Ten frames holding right while the script runs must not move the player.
            frame(Game.MASK_RIGHT);
        }
        assertEquals("the world waits", x, Game.player.posX);
        for (int i = 0; i < 100 && (Game.activeScript != null || Game.activeCell != null); i++) {
            // Fire every fifth frame closes the script's dialogues until neither a script nor a
            // dialogue panel is left, within 100 frames.
            frame(i % 5 == 0 ? Game.MASK_FIRE : 0);
        }
        assertEquals("the script ran to its end", 1, Game.storyFlags[8]);
        frame(Game.MASK_RIGHT);
        frame(Game.MASK_RIGHT);
        assertTrue("play goes on", Game.player.posX > x);
    }

    @Test
    public void aShotOpensTheContainerAndItsPickupIsTaken() {
        int items = PlayerUnit.itemCounts[1];
        // Three frames holding down turn the player toward the container; the loop below then
        // fires until sprite 21 reaches state 5.
        standAt(300, 480);
        // turning to face it makes it the target
        for (int i = 0; i < 3; i++) {
            frame(Game.MASK_DOWN);
        }
        for (int i = 0; i < 200 && Game.findSprite(21).state != 5; i++) {
            frame(i % 10 == 0 ? Game.MASK_FIRE : 0);
        }
        Sprite pickup = Game.findSprite(21);
        assertEquals("out and lying", 5, pickup.state);
        // Moving onto the pickup's own position, converted back to whole pixels, and two frames
        // there take it and remove sprite 21.
        standAt(pickup.posX >> 8, pickup.posY >> 8);
        frame(0);
        frame(0);
        assertNull(Game.findSprite(21));
        assertEquals(items + 1, PlayerUnit.itemCounts[1]);
    }

    @Test
    public void theQuestTriggerStartsStory1AndItsObjectiveShows() {
        standAt(520, 200);
        for (int i = 0; i < 10; i++) {
            frame(0);
        }
        assertNotNull(Game.storySlots[0]);
        // The line has the form StoryRunner builds for an item check: the name, a space, the
        // current count, a slash and the required count 3.
        assertEquals("Coins " + PlayerUnit.itemCounts[1] + "/3", Game.itemLines[0]);
        // the line shows at the top right: white text where play draws none
        int[] row = new int[200 * 20];
        // Reads a 200 by 20 block from x 590, y 110 of the last drawn frame and counts pixels
        // whose colour is pure white, ignoring alpha.
        image.getRGB(row, 0, 200, 590, 110, 200, 20);
        int white = 0;
        for (int i = 0; i < row.length; i++) {
            if ((row[i] & 0xFFFFFF) == 0xFFFFFF) {
                white++;
            }
        }
        assertTrue("the objective line is drawn", white > 10);
    }

    @Test
    public void theSaveTriggerSavesAndEndsTheLevel() throws Exception {
        standAt(1140, 360);
        frame(0);
        assertEquals(1, Game.saveBuffer[333]);
        assertEquals(1, Game.levelIndex);
        RecordStore store = RecordStore.openRecordStore(Game.SAVE_RECORD, false);
        // getNextRecordID() - 1 is the id of the record added last, which must hold the same flag
        // byte as the buffer.
        assertEquals(1, store.getRecord(store.getNextRecordID() - 1)[333]);
        store.closeRecordStore();
    }

    @Test
    public void aLevelStartDropsADialogueLeftOpen() {
        standAt(245, 195);
        frame(0);
        assertNotNull(Game.activeCell);
        // Starting the level again while the dialogue is open must close it, and the frame after
        // that must not be held in a cutscene.
        Game.startLevel(0);
        assertNull(Game.activeCell);
        frame(0);
        assertNull("the new level is not held", Game.cutscene);
    }
}
