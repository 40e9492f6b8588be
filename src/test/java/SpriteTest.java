import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite: objects run through update(boolean), which hands each kind to its routine, and leave through destroy. */
public class SpriteTest {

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
    public void clearRegistry() {
        Game.spriteCount = 0;
        Game.spritesRemoved = false;
        Game.frameDelta = 50;
    }

    /** A kind-150 line is registered and its first update, through update(false), lays its points. */
    @Test
    public void lineRunsItsRoutineAndIsRegistered() {
        Sprite line = Sprite.createUnit(0, 0, 40, 0, 0xFFFFFF);
        assertEquals(150, line.kind);
        assertSame(line, Game.sprites[Game.spriteCount - 1]);
        // 40 pixels at about 4 apart: the start, ten inner points and the end
        assertEquals(24, line.waypoints.length);
        assertEquals(0, line.waypoints[0]);
        assertEquals(40, line.waypoints[22]);
        assertEquals(0, line.waypoints[23]);
    }

    /** update(true) runs only sprites that hold a command; update(false) runs every kind. */
    @Test
    public void restrictedUpdateSkipsSpritesWithoutCommand() {
        Sprite line = Sprite.createUnit(0, 0, 40, 0, 0xFFFFFF);
        int countdown = line.params[8];
        line.update(true);
        assertEquals(countdown, line.params[8]);
        line.update(false);
        assertEquals(countdown - 50, line.params[8]);
    }

    /** destroy only marks the sprite; Game sweeps it later. */
    @Test
    public void destroyMarksForRemoval() {
        Sprite line = Sprite.createUnit(0, 0, 40, 0, 0xFFFFFF);
        line.destroy();
        assertTrue((line.flags & 0x8000) != 0);
        assertTrue(Game.spritesRemoved);
    }

    /** A sprite without an actor id of its own is left out of the checkpoint's save, and a retry goes on. */
    @Test
    public void aSpriteWithoutAnIdIsNotSaved() {
        Game.startLevel(0);
        Sprite line = Sprite.createUnit(0, 0, 40, 0, 0xFFFFFF);
        assertFalse(line.prepareSaveBuffer());
        Game.takeCheckpoint();
        Game.restoreCheckpoint();
        assertSame(line, Game.sprites[Game.spriteCount - 1]);
    }

    private static Object call(Sprite s, String name, int a) throws Exception {
        Method m = Sprite.class.getDeclaredMethod(name, new Class[] { int.class });
        m.setAccessible(true);
        return m.invoke(s, new Object[] { new Integer(a) });
    }

    private static Object call(Sprite s, String name, int a, int b) throws Exception {
        Method m = Sprite.class.getDeclaredMethod(name, new Class[] { int.class, int.class });
        m.setAccessible(true);
        return m.invoke(s, new Object[] { new Integer(a), new Integer(b) });
    }

    /** Route walkers whose actor or waypoint is missing: they must not crash or hang. */
    @Test(timeout = 10000)
    public void walkersWithAMissingActorOrWaypointKeepRunning() throws Exception {
        Game.startLevel(0);
        // route 70 at the carrier's feet, then on to 71
        Point first = new Point(400 << 8, 360 << 8);
        first.id = 70;
        first.rank = 71;
        Point next = new Point(500 << 8, 360 << 8);
        next.id = 71;
        next.rank = -1;
        Game.waypoints = new Point[] { first, next };
        // a carrier (kind 4, type 18, form 2) whose carried actor 77 does not exist
        Sprite carrier = TestGame.spawn(4, 80, 400, 360, 17, new int[] { 4, 18, 5, 2, 13, 77, 14, 70 });
        for (int i = 0; i < 3; i++) {
            carrier.update(false);
        }
        assertEquals(2, carrier.state);
        assertSame(next, carrier.route);
        // a route walker (kind 9) whose starting waypoint 99 does not exist
        Sprite walker = TestGame.spawn(9, 81, 400, 300, 22, new int[] { 12, 99, 14, -1 });
        Method walk = Sprite.class.getDeclaredMethod("updateRoute", new Class[0]);
        walk.setAccessible(true);
        for (int i = 0; i < 3; i++) {
            walk.invoke(walker, new Object[0]);
        }
        assertEquals(400 << 8, walker.posX);
        // a fire actor (kind 21) asking for a new fire way when its first waypoint 99 does not exist
        Sprite fire = TestGame.spawn(21, 82, 400, 200, 18, new int[] { 14, 99, 15, 98, 16, 97 });
        fire.setState(17);
        fire.update(false);
        assertEquals(14, fire.state);
        assertEquals(fire.posY, fire.route.posY);
    }

    /** A chaser (kind 12) whose chain ends in a missing actor is removed, whatever the hop count. */
    @Test
    public void chaserWithAMissingTargetIsRemoved() {
        Game.startLevel(0);
        for (int i = 0; i < 200; i++) {
            Sprite chaser = TestGame.spawn(12, 83, 400, 300, 13, new int[] { 9, 77, 10, 0 });
            chaser.setState(1);
            chaser.update(false);
            assertTrue((chaser.flags & 0x8000) != 0);
            Game.sweepSprites();
        }
    }

    /** An effect trigger (kind 102, type 7) whose script id names no script does nothing. */
    @Test
    public void effectTriggerWithAnUnknownScriptDoesNothing() {
        Game.startLevel(0);
        Sprite trigger = TestGame.spawn(102, 84, 400, 300, 8, new int[] { 6, 7, 7, 999 });
        Game.paused = true;
        trigger.update(false);
        assertNull(trigger.effect);
        assertFalse(Game.paused);
    }

    /** Moving up past the top map edge is caught by the attack box, not by stale bounds. */
    @Test
    public void upwardProbeTestsTheTopEdgeWithTheAttackBox() {
        Game.startLevel(0);
        Sprite s = TestGame.spawn(4, 85, 400, 300, 17, new int[] { 11, 100 });
        // bounds were last taken at y 300; the sprite now stands at the top edge
        s.posY = 1 << 8;
        s.velY = -512;
        s.stepMove(false);
        assertEquals(16, s.lastState);
    }

    /** A defeated kind-4 actor hit again is not defeated again. */
    @Test
    public void aDefeatedActorIsNotDefeatedTwice() throws Exception {
        Game.startLevel(0);
        Sprite s = TestGame.spawn(4, 86, 400, 300, 17, new int[] { 11, 100 });
        s.health = 30;
        int turns = Game.advanceCounter;
        assertEquals(Boolean.TRUE, call(s, "tryAction", 30, 0));
        assertEquals(9, s.state);
        assertEquals(Boolean.FALSE, call(s, "tryAction", 30, 0));
        assertEquals(turns + 1, Game.advanceCounter);
    }

    /** Charge drained to nothing exhausts the unit: state 19 with animation 10. */
    @Test
    public void drainingAllChargeExhaustsTheUnit() throws Exception {
        Game.startLevel(0);
        Sprite s = TestGame.spawn(21, 87, 400, 300, 18, new int[] { 7, 3 });
        s.health = 3;
        call(s, "reduceCharge", 10);
        assertEquals(0, s.health);
        assertEquals(19, s.state);
        assertEquals(10, s.getCurrentAnimId());
    }

    /** A kind-4 actor that parries a shot keeps, in its own resumeAnim, the animation to return to. */
    @Test
    public void aParryRemembersTheTargetsAnimation() throws Exception {
        Game.startLevel(0);
        Sprite target = TestGame.spawn(4, 88, 300, 360, 17, new int[] { 11, 1000 });
        for (int i = 0; i < 200 && target.getCurrentAnimId() != 131; i++) {
            target.health = 1000;
            target.params[9] = 0;
            target.setState(1);
            target.setAnimation(5, -1);
            // a player shot (team 1) fired by the first shot action (type 201) onto the target
            Action fire = null;
            for (int k = 0; fire == null; k++) {
                fire = Action.actions[k].type == 201 ? Action.actions[k] : null;
            }
            fire.run(300 << 8, 360 << 8, 0, 1, -1, -1);
            Sprite shot = Game.sprites[Game.spriteCount - 1];
            assertEquals(11, shot.kind);
            shot.update(false);
            shot.update(false);
            shot.destroy();
            Game.sweepSprites();
        }
        assertEquals(131, target.getCurrentAnimId());
        Field f = Sprite.class.getDeclaredField("resumeAnim");
        f.setAccessible(true);
        assertEquals(5, f.getInt(target));
    }
}
