/*
 * Checks the player unit and the action table after the sheets, world, scripts and player have
 * been built once for the class. Before each test, level 0 starts again with a zeroed save buffer,
 * no open dialogue cell and game state 14. When no emulator is registered, a proxy MicroEmulator
 * is installed: record-store calls reach an in-memory manager, and other calls answer 0 for int,
 * false for boolean and null otherwise. Tests drive the player frame by frame through
 * update(false) and read its health, state, position and chosen action. One test checks that sound
 * calls and a music read from a pack leave the game running.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The player part: the action table, the player's life and death, its first action, and sound and
 * music without an audio device.
 */
public class PlayerTest {

    /**
     * Runs once per class, and the tests read Game.player, so initPlayer must have run before any
     * of them.
     */
    @BeforeClass
    public static void startGame() {
        // Installs the proxy only when no emulator is registered, so a real one set up by an
        // earlier headless start is kept.
        if (MIDletBridge.getMicroEmulator() == null) {
            // record stores outside a running emulator: kept in memory
            final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(PlayerTest.class.getClassLoader(),
                    new Class[] { MicroEmulator.class }, new InvocationHandler() {
                        public Object invoke(Object proxy, Method m, Object[] args) {
                            if (m.getName().equals("getRecordStoreManager")) {
                                return stores;
                            }
                            // A proxy handler that returns null for a primitive return type causes
                            // a NullPointerException on unboxing, so int and boolean methods get 0
                            // and false here.
                            return m.getReturnType() == int.class ? Integer.valueOf(0)
                                    : m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                        }
                    }));
        }
        Game.initSheets();
        Game.initWorld();
        Game.initScripts();
        Game.initPlayer();
    }

    @Before
    public void startPlay() {
        // A fresh zeroed buffer before each level start, so no save data written by an earlier
        // test is read back.
        Game.saveBuffer = new byte[334];
        Game.startLevel(0);
        Game.activeCell = null;
        Game.setGameState(14);
    }

    @Test
    public void actionTableHasTheLookedUpPairs() {
        // A lookup takes a type and a second key, and a pair that is not in the table gives null,
        // as (201, 99) shows.
        assertNotNull(Action.find(201, 20));
        assertNotNull(Action.find(216, 2));
        assertNotNull(Action.find(212, 1));
        assertNull(Action.find(201, 99));
        // (201, 0): params[1] is its energy cost
        assertEquals(100, Action.find(201, 0).getFirst());
    }

    @Test
    public void theFirstActionIsTheFirstOfTheList() {
        PlayerUnit player = Game.player;
        assertNotNull(player);
        // queueEffects fills Game.inventory, and its first slot must be the very instance the
        // table returns for (201, 0).
        player.queueEffects();
        assertSame(Action.find(201, 0), Game.inventory[0]);
        // After two frames, actionItem must be set and must be the first entry of the player's
        // actions array.
        player.update(false);
        player.update(false);
        assertNotNull(player.actionItem);
        assertSame(player.actions[0], player.actionItem);
    }

    @Test
    public void damageLowersLife() {
        PlayerUnit player = Game.player;
        player.update(false);
        // Health is read after one frame, and a 10-point hit must lower it without taking it to
        // zero or below.
        int life = player.getHealth();
        player.applyDamage(10);
        assertTrue(player.getHealth() < life);
        assertTrue(player.getHealth() > 0);
    }

    @Test
    public void deathEndsInTheGameOverState() {
        PlayerUnit player = Game.player;
        player.update(false);
        player.applyDamage(100000);
        assertTrue(player.getHealth() <= 0);
        // Gives the death up to 300 frames to reach state 18 and stops early once it does.
        for (int i = 0; i < 300 && Game.state != 18; i++) {
            player.update(false);
        }
        assertEquals(18, Game.state);
    }

    @Test
    public void thePositionSavedWhileInteractingIsPutBackOnceAfterwards() {
        PlayerUnit player = Game.player;
        // After state 5 and one frame the player must be out of states 4 and 5, and the position
        // read then is the one expected back.
        player.setState(5);
        player.update(false);
        int x = player.posX;
        int y = player.posY;
        assertTrue(player.state != 4 && player.state != 5);
        // The next frame must undo this shift, but the later x shift of 3000 stays, so the
        // position is put back only once.
        player.posX += 3000;
        player.posY += 3000;
        player.update(false);
        assertEquals(x, player.posX);
        assertEquals(y, player.posY);
        // once put back, the player moves freely again
        player.posX += 3000;
        player.update(false);
        assertEquals(x + 3000, player.posX);
    }

    @Test
    public void soundAndMusicWithoutAudioKeepTheGameRunning() throws Exception {
        // Both calls must return without throwing, because any exception fails the test.
        Game.playSound(13);
        Game.playSound(999);
        Game.setGameState(14);
        Game.setGameState(8);
        assertEquals(8, Game.state);

        // The pack must be opened before readBytes and closed afterwards, and only bytes 0 and 3
        // of entry 31 are checked.
        Game.openPack("/3");
        byte[] music = Game.readBytes(31);
        Game.closePack();
        assertEquals('M', music[0]);
        assertEquals('d', music[3]);
    }
}
