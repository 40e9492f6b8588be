/*
 * Checks level loading, the sprite registry, random numbers, the angle tables, the camera, tiles,
 * saving through a record store and the checkpoint. All of it runs against the MIDlet started
 * headless once per class with its loop stopped. Every test gets a zeroed 334-byte save buffer,
 * and most call Game.startLevel(0), so the level, the player at (150, 360) and enemy id 10 are
 * fresh. Positions are fixed point with eight fraction bits, so pixel x appears as x << 8. Sprites
 * from TestGame.spawn join the same registry as level sprites and are driven by update(false),
 * draw and the Game update calls.
 */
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
        // Stopping the loop and clearing GloftHARR.game lets the next class's start check find no
        // game.
        Game.shutdown();
        GloftHARR.game = null;
    }

    @Before
    public void noSave() {
        // A zeroed buffer before each test, and startLevel writes into it, as the save test's
        // check of byte 0 shows.
        Game.saveBuffer = new byte[334];
    }

    @Test
    public void aLevelLoadsAndItsPlayerIsSetAndRegistered() {
        // startLevel points Game.player and Sprite.player at one object and registers it under id
        // 1.
        Game.startLevel(0);
        assertNotNull(Game.player);
        assertSame(Game.player, Sprite.player);
        assertSame(Game.player, Game.findSprite(1));
        assertEquals(150 << 8, Game.player.posX);
        assertEquals(360 << 8, Game.player.posY);
        assertNotNull("the enemy stands where the data puts it", Game.findSprite(10));
        assertEquals(700 << 8, Game.findSprite(10).posX);
        // The map is 40 columns wide, and tile (0, 0) has value 2, the same value as the wall
        // checked further down.
        assertEquals(40, Game.mapDims[0]);
        assertEquals(2, Game.getTile(0, 0));
    }

    @Test
    public void theWorldRunsAndDrawsFrames() {
        Game.startLevel(0);
        Image screen = Image.createImage(800, 480);
        Game.graphics = screen.getGraphics();
        // Twenty rounds of update then draw, after which the player must still be registered as id
        // 1.
        for (int i = 0; i < 20; i++) {
            Game.updateWorld();
            Game.drawWorld(Game.graphics);
        }
        assertSame(Game.player, Game.findSprite(1));
    }

    @Test
    public void spritesThatReadTheirBoundsRunFromTheirFirstFrame() {
        Game.startLevel(0);
        // Kinds 3, 19 and 103 get ids 90 to 92 and a record of 24 shorts with nothing past the
        // position set.
        int[] kinds = { 3, 19, 103 };
        for (int i = 0; i < kinds.length; i++) {
            // a plain record: kind, id, x, y, then zeros
            TestGame.spawn(kinds[i], 90 + i, 400, 300, 24, new int[0]);
        }
        Game.updateWorld();
        assertNotNull(Game.findSprite(92));
    }

    @Test
    public void aDestroyedSpriteIsSweptAndReleased() {
        Game.startLevel(0);
        Sprite enemy = Game.findSprite(10);
        // sweepSprites drops the marked sprite and lowers the count by one. It sets the freed slot
        // at the old end of Game.sprites to null, releases the sprite's animation and clears
        // spritesRemoved.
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
        // In 2000 draws, randomRange(-1, 2) must give each of -1, 0 and 1 at least once and never
        // 2, because the upper end is excluded.
        for (int i = 0; i < 2000; i++) {
            int r = Game.randomRange(-1, 2);
            assertTrue(r >= -1 && r < 2);
            seen[r + 1] = true;
            int n = Game.randomRange(5);
            assertTrue(n >= 0 && n < 5);
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        // A range of width one has a single value, its lower end.
        assertEquals(0, Game.randomRange(0, 1));
    }

    @Test
    public void sinAndCosMaskTheAngle() {
        // A full turn is 256 units and results are scaled by 256, so cos(0) is 256 and sin(32) is
        // 181, which is 256 times sin 45 degrees. Angles are masked, so 256 wraps to 0 and -64 to
        // 192.
        assertEquals(256, Game.cos(0));
        assertEquals(Game.cos(0), Game.cos(256));
        assertEquals(Game.sin(192), Game.sin(-64));
        assertEquals(-256, Game.sin(-64));
        assertEquals(181, Game.sin(32));
        assertEquals(Game.cos(10), Game.cos(10 - 512));
        // angleOf gives 0 along +x, 64 along +y, 128 along -x and 192 along -y whatever the
        // length, and 32 on the diagonal.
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
        // On the 1200 x 720 map, y 360 minus half the 480-pixel screen gives 120, within the
        // vertical limit of 720 - 480 = 240.
        assertEquals(120, Game.cameraY);
        assertEquals(120 << 8, Game.viewRect[1]);
        // The target is clamped to 1200 - 800 = 400 and 0. viewRect then holds left, top, right
        // and bottom in fixed point: 400, 0, 400 + 800 and 0 + 480.
        Game.moveCamera(5000, -50);
        assertEquals(400, Game.cameraX);
        assertEquals(0, Game.cameraY);
        assertEquals(Game.cameraX, Animation.cameraX(2));
        assertArrayEquals(new int[] { 400 << 8, 0, 1200 << 8, 480 << 8 }, Game.viewRect);
        // a drag zone pins the right edge; clampCamera gives the whole map back
        Game.cameraLimits[2] = 100;
        // moveCamera takes a target rather than an offset: with the limit at 100, 300 gives 100,
        // and after clampCamera resets the limit to 400, the same call gives 300.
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
        // isOpenCell takes tile coordinates and treats columns outside 0 to 39 as blocked.
        assertFalse(Sprite.isOpenCell(12, 5));
        assertTrue(Sprite.isOpenCell(11, 5));
        assertFalse("outside the map blocks", Sprite.isOpenCell(-1, 5));
        assertFalse(Sprite.isOpenCell(40, 5));
    }

    @Test
    public void theSaveSurvivesAReloadThroughTheRecordStore() throws RecordStoreException {
        // The store is deleted before and after the test so that no save from another run is read.
        deleteSave();
        Game.startLevel(0);
        assertEquals(1, Game.saveBuffer[0]);
        // what the save trigger (type 18) does
        Game.saveRequested = true;
        // Byte 333 is the last of the 334, and the value 1 written here is what the reload must
        // bring back.
        Game.writeByte(Game.saveBuffer, 333, (byte) 1);
        Game.saveData(Game.SAVE_RECORD, Game.saveBuffer);
        // saveData has already written the buffer to the SAVE_RECORD store, and finishLevel moves
        // levelIndex to 1.
        Game.finishLevel();
        assertEquals(1, Game.levelIndex);
        // a new run: the buffer starts empty and is read back at start
        Game.saveBuffer = new byte[334];
        // readSave fills the empty buffer from the store, and startLevel() with no index then
        // resumes at level 1.
        Game.readSave();
        assertEquals(1, Game.saveBuffer[333]);
        Game.startLevel();
        assertEquals("play goes on from the save", 1, Game.levelIndex);
        deleteSave();
    }

    private static void deleteSave() {
        // Deleting a store that does not exist throws a RecordStoreException, which is ignored so
        // that cleanup works either way.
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
        ((Sprite) Game.player).health = 0;
        // The enemy is moved, destroyed and swept, and the player's health is set to 0 through the
        // Sprite field.
        enemy.destroy();
        Game.sweepSprites();
        assertNull(Game.findSprite(10));
        // The same enemy object must come back registered at its saved x, with the removal bit
        // clear and an animation set, and the player at x 150 with its earlier health.
        Game.restoreCheckpoint();
        assertSame(enemy, Game.findSprite(10));
        assertEquals(x, enemy.posX);
        assertEquals(0, enemy.flags & 0x8000);
        assertNotNull(enemy.animation);
        assertEquals(150 << 8, Game.player.posX);
        assertEquals("the player can try again", health, Game.player.getHealth());
    }

    /** An actor put in state 12 by a story step goes back to the state it was in when its animation ends. */
    @Test
    public void aStoryStepStateIsLeftForTheOneBefore() {
        Game.startLevel(0);
        Sprite actor = TestGame.spawn(7, 78, 400, 300, 24, new int[0]);
        actor.setState(11);
        // The actor is in state 11 when the story step puts it in 12. Once the play-once animation
        // 361 ends, it must be back in 11 within 100 frames.
        Game.setSpriteState(actor, 12, 0);
        actor.setAnimation(361, 1);
        Game.graphics = Image.createImage(800, 480).getGraphics();
        for (int i = 0; i < 100 && actor.state == 12; i++) {
            actor.draw(Game.graphics);
            actor.update(false);
        }
        assertEquals(11, actor.state);
    }

    @Test
    public void aLevel15ActorPutsTheSharedFontModeBack() {
        Game.startLevel(0);
        Game.graphics = Image.createImage(800, 480).getGraphics();
        Sprite actor = TestGame.spawn(1, 77, 400, 300, 18, new int[0]);
        actor.params[0] = 0;
        actor.params[1] = 1; // picks mode 4 for this draw
        // The font belongs to the sheet, so its mode is read before the draw and must be the same
        // after it.
        int mode = actor.animation.font.getMode();
        int level = Game.levelIndex;
        // levelIndex is 15 only for this draw, and the finally block restores it because other
        // tests read it.
        Game.levelIndex = 15;
        try {
            actor.draw(Game.graphics);
        } finally {
            Game.levelIndex = level;
        }
        assertEquals(mode, actor.animation.font.getMode());
    }

    @Test
    public void aDashWindUpIsNotRestartedWhenTheActorTurns() {
        Game.startLevel(0);
        Sprite enemy = Game.findSprite(10);
        enemy.direction = 2;
        enemy.playAnim(123, 1);
        enemy.setState(3);
        // The turn comes after the wind-up has started, so the update sees a new direction while
        // animation 123 is playing.
        enemy.direction = 0;
        enemy.update(false);
        assertEquals(3, enemy.state);
        assertEquals("the wind-up keeps playing", 125, enemy.getCurrentAnimId());
    }

    @Test
    public void aPatrolWalksItsRouteWhileTheFoeIsBehindIt() {
        Game.startLevel(0);
        Sprite enemy = Game.findSprite(10);
        // rank names the next point's id, with -1 for none, so this is a one-point route at x
        // 1000, ahead of the enemy at 700.
        Point point = new Point(1000 << 8, 360 << 8);
        point.id = 5;
        point.rank = -1;
        enemy.route = point;
        enemy.faceTarget(point.posX, point.posY);
        enemy.setState(21);
        Game.player.posX = 500 << 8; // 200 behind it, in plain sight
        int x = enemy.posX;
        // Facing the waypoint in state 21, the enemy moves forward in x and keeps its state. Once
        // it faces the player, the next update must give state 2.
        enemy.update(false);
        assertEquals(21, enemy.state);
        assertTrue(enemy.posX > x);
        // turned towards the player, it engages
        enemy.faceTarget(Game.player.posX, Game.player.posY);
        enemy.update(false);
        assertEquals(2, enemy.state);
    }

    @Test
    public void triggersWhoseSpriteOrPointIsMissingDoNotCrash() {
        Game.startLevel(0);
        Sprite player = Game.player;
        // command 8: its target sprite 999 was removed
        Sprite onScreen = TestGame.spawn(19, 60, 400, 300, 15, new int[0]);
        // params[2] holds the command and params[3] the sprite id it refers to, and bounds copied
        // from viewRect cover the whole view.
        onScreen.params[2] = 8;
        onScreen.params[3] = 999;
        onScreen.bounds = (int[]) Game.viewRect.clone();
        onScreen.update(false);
        assertTrue("the trigger ends", (onScreen.flags & 0x8000) != 0);
        // command 11: boarding a car whose start point 999 is missing
        Sprite car = TestGame.spawn(19, 61, 100, 360, 15, new int[0]);
        car.flags |= 0x40000;
        Sprite boarding = TestGame.spawn(19, 62, 150, 360, 15, new int[0]);
        boarding.params[2] = 11;
        boarding.params[3] = 61;
        boarding.params[4] = 999;
        player.setState(1);
        player.counter = 128; // facing the car on its left
        player.updateAnimation(0);
        // The trigger's bounds are copied from the player's attack box after updateAnimation, so
        // the two overlap.
        boarding.bounds = (int[]) player.attackRect.clone();
        Game.keyPresses = 4112;
        try {
            boarding.update(false);
        } finally {
            // keyPresses is static, so it is reset here for later tests.
            Game.keyPresses = 0;
        }
        assertEquals("it walks from where it stands", player.posX, Game.player.walkDestX);
    }

    @Test
    public void aChainWhosePartnerIsGoneKeepsTicking() {
        Game.startLevel(0);
        Sprite chain = TestGame.spawn(28, 70, 400, 300, 25, new int[0]);
        // params[15] names an id that is not registered, and after one update in state 13,
        // params[8] must hold 10, the value put in params[14].
        chain.params[0] = 75;
        chain.params[14] = 10;
        chain.params[15] = 999; // the partner was destroyed
        chain.params[16] = 70;
        chain.params[8] = 0;
        chain.setState(13);
        chain.update(false);
        assertEquals(10, chain.params[8]);
    }

    @Test
    public void aDeflectingPlayerDoesNotCrashTheDroppedBeam() {
        Game.startLevel(0);
        Sprite boss = TestGame.spawn(33, 80, 600, 300, 25, new int[0]);
        boss.setState(10);
        boss.setAnimation(111, -1); // the line window, after the line sprite was dropped
        assertNull(boss.owner);
        // The deflector is enemy 10, and with the line sprite gone the update must make a new
        // owner.
        Game.player.guarding = true;
        Game.player.deflector = Game.findSprite(10);
        boss.update(false);
        assertNotNull("the line is made again", boss.owner);
    }

    @Test
    public void aGroupEventWithNoFollowUpEndsOnce() {
        Game.startLevel(0);
        // The group's params[1] to params[5] name five spawned kind-19 sprites with ids 91 to 95.
        Sprite group = TestGame.spawn(196, 90, 400, 300, 13, new int[0]);
        for (int i = 0; i < 5; i++) {
            TestGame.spawn(19, 91 + i, 400, 300, 15, new int[0]);
            group.params[1 + i] = 91 + i;
        }
        group.update(false);
        group.setState(2); // success, and params[6] names no script
        group.update(false);
        // From state 2 the group moves to 4, and a further update must leave Game.activeScript as
        // set, which is cleared at the end because it is static.
        assertEquals(4, group.state);
        ScriptRunner later = new ScriptRunner();
        Game.activeScript = later;
        group.update(false);
        assertSame("a later script is left alone", later, Game.activeScript);
        Game.activeScript = null;
    }
}
