import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Sprite: objects run through update(boolean), which hands each kind to its routine, and leave through destroy. */
public class SpriteTest {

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
}
