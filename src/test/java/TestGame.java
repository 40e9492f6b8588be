/** Starts the MIDlet in MicroEmulator's headless mode for a test class, then stops its loop; spawns sprites from records. */
final class TestGame {

    /** Game.init has run (sheets, level tables, input) and the loop is stopped: a test runs the frames. */
    static Game start() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "800", "480", "GloftHARR" });
        long end = System.currentTimeMillis() + 10000;
        while (Game.input == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Game.shutdown();
        return GloftHARR.game;
    }

    /** Spawns a sprite from a record: kind, id, x and y in pixels, then (index, value) pairs, the rest zeros. */
    static Sprite spawn(int kind, int id, int x, int y, int length, int[] values) {
        short[] data = new short[length];
        data[0] = (short) kind;
        data[1] = (short) id;
        data[2] = (short) x;
        data[3] = (short) y;
        for (int i = 0; i < values.length; i += 2) {
            data[values[i]] = (short) values[i + 1];
        }
        return Sprite.fromData(kind, data);
    }
}
