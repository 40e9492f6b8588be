/** Starts the MIDlet in MicroEmulator's headless mode for a test class, then stops its loop. */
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
}
