import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The world: level loading, the sprite registry, math, the camera, tiles, saving and the checkpoint. */
public class WorldTest {

    /** Starts the MIDlet headless once (device, record stores, Game.init), then stops its loop. */
    @BeforeClass
    public static void startGame() throws Exception {
        TestGame.start();
    }

    @AfterClass
    public static void stopGame() {
        Game.shutdown();
        GloftHARR.game = null;
    }

    @Before
    public void noSave() {
        Game.saveBuffer = new byte[334];
    }

    @Test
    public void aLevelLoadsAndItsPlayerIsSetAndRegistered() {
        Game.startLevel(0);
        assertNotNull(Game.player);
        assertSame(Game.player, Sprite.player);
        assertSame(Game.player, Game.findSprite(1));
        assertEquals(150 << 8, Game.player.posX);
        assertEquals(360 << 8, Game.player.posY);
        assertNotNull("the enemy stands where the data puts it", Game.findSprite(10));
        assertEquals(700 << 8, Game.findSprite(10).posX);
        assertEquals(40, Game.mapDims[0]);
        assertEquals(2, Game.getTile(0, 0));
    }

    @Test
    public void theWorldRunsAndDrawsFrames() {
        Game.startLevel(0);
        Image screen = Image.createImage(800, 480);
        Game.graphics = screen.getGraphics();
        for (int i = 0; i < 20; i++) {
            Game.updateWorld();
            Game.drawWorld(Game.graphics);
        }
        assertSame(Game.player, Game.findSprite(1));
    }

    @Test
    public void spritesThatReadTheirBoundsRunFromTheirFirstFrame() {
        Game.startLevel(0);
        int[] kinds = { 3, 19, 103 };
        for (int i = 0; i < kinds.length; i++) {
            // a plain record: kind, id, x, y, then zeros
            short[] data = new short[24];
            data[0] = (short) kinds[i];
            data[1] = (short) (90 + i);
            data[2] = 400;
            data[3] = 300;
            Sprite.fromData(kinds[i], data);
        }
        Game.updateWorld();
        assertNotNull(Game.findSprite(92));
    }

    @Test
    public void aDestroyedSpriteIsSweptAndReleased() {
        Game.startLevel(0);
        Sprite enemy = Game.findSprite(10);
        int count = Game.spriteCount;
        enemy.destroy();
        assertTrue(Game.spritesRemoved);
        Game.sweepSprites();
        assertNull(Game.findSprite(10));
        assertEquals(count - 1, Game.spriteCount);
        assertNull(Game.sprites[Game.spriteCount]);
        assertNull("its resources were released", enemy.animation);
        assertFalse(Game.spritesRemoved);
    }

    @Test
    public void randomRangeExcludesHi() {
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 2000; i++) {
            int r = Game.randomRange(-1, 2);
            assertTrue(r >= -1 && r < 2);
            seen[r + 1] = true;
            int n = Game.randomRange(5);
            assertTrue(n >= 0 && n < 5);
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        assertEquals(0, Game.randomRange(0, 1));
    }

    @Test
    public void sinAndCosMaskTheAngle() {
        assertEquals(256, Game.cos(0));
        assertEquals(Game.cos(0), Game.cos(256));
        assertEquals(Game.sin(192), Game.sin(-64));
        assertEquals(-256, Game.sin(-64));
        assertEquals(181, Game.sin(32));
        assertEquals(Game.cos(10), Game.cos(10 - 512));
        assertEquals(0, Game.angleOf(10, 0));
        assertEquals(64, Game.angleOf(0, 10));
        assertEquals(128, Game.angleOf(-3, 0));
        assertEquals(192, Game.angleOf(0, -7000));
        assertEquals(32, Game.angleOf(256, 256));
        assertEquals(6, Game.directionOf(0, 10));
    }

    @Test
    public void theCameraFollowsAndClamps() {
        Game.startLevel(0);
        // the player at (150, 360) on a 1200 x 720 map: left edge, centred vertically
        assertEquals(0, Game.cameraX);
        assertEquals(120, Game.cameraY);
        assertEquals(120 << 8, Game.viewRect[1]);
        Game.moveCamera(5000, -50);
        assertEquals(400, Game.cameraX);
        assertEquals(0, Game.cameraY);
        assertEquals(Game.cameraX, Animation.cameraX(2));
        assertArrayEquals(new int[] { 400 << 8, 0, 1200 << 8, 480 << 8 }, Game.viewRect);
        // a drag zone pins the right edge; clampCamera gives the whole map back
        Game.cameraLimits[2] = 100;
        Game.moveCamera(300, 0);
        assertEquals(100, Game.cameraX);
        Game.clampCamera(Game.cameraLimits);
        assertEquals(400, Game.cameraLimits[2]);
        Game.moveCamera(300, 0);
        assertEquals(300, Game.cameraX);
    }

    @Test
    public void aWallTileStopsThePlayer() {
        Game.startLevel(0);
        // level 0 has a wall at column 12, rows 4 to 10, and walls all round
        assertEquals(2, Game.getTile(12, 5));
        assertFalse(Sprite.isOpenCell(12, 5));
        assertTrue(Sprite.isOpenCell(11, 5));
        assertFalse("outside the map blocks", Sprite.isOpenCell(-1, 5));
        assertFalse(Sprite.isOpenCell(40, 5));
    }

    @Test
    public void theSaveSurvivesAReloadThroughTheRecordStore() throws RecordStoreException {
        deleteSave();
        Game.startLevel(0);
        assertEquals(1, Game.saveBuffer[0]);
        // what the save trigger (type 18) does
        Game.saveRequested = true;
        Game.writeByte(Game.saveBuffer, 333, (byte) 1);
        Game.saveData(Game.SAVE_RECORD, Game.saveBuffer);
        Game.finishLevel();
        assertEquals(1, Game.levelIndex);
        // a new run: the buffer starts empty and is read back at start
        Game.saveBuffer = new byte[334];
        Game.readSave();
        assertEquals(1, Game.saveBuffer[333]);
        Game.startLevel();
        assertEquals("play goes on from the save", 1, Game.levelIndex);
        deleteSave();
    }

    private static void deleteSave() {
        try {
            RecordStore.deleteRecordStore(Game.SAVE_RECORD);
        } catch (RecordStoreException e) {
        }
    }

    @Test
    public void theCheckpointPutsASpriteBack() {
        Game.startLevel(0);
        Sprite enemy = Game.findSprite(10);
        int x = enemy.posX;
        enemy.posX += 5000;
        Game.player.posX += 3000;
        int health = Game.player.getHealth();
        assertTrue(health > 0);
        ((Sprite) Game.player).cooldown2 = 0;
        enemy.destroy();
        Game.sweepSprites();
        assertNull(Game.findSprite(10));
        Game.restoreCheckpoint();
        assertSame(enemy, Game.findSprite(10));
        assertEquals(x, enemy.posX);
        assertEquals(0, enemy.flags & 0x8000);
        assertNotNull(enemy.animation);
        assertEquals(150 << 8, Game.player.posX);
        assertEquals("the player can try again", health, Game.player.getHealth());
    }
}
