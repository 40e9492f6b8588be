/**
 * Runs one cutscene or behaviour script. A script is a string of commands from the story command
 * set: an opcode byte, then its arguments; Game.commandLength gives a command's whole length and
 * StoryRunner.execute runs it. The global runner (Game.activeScript) is run by Game each frame,
 * and a sprite runs its own (its effect) from its update.
 */
final class ScriptRunner {

    /** The script table, loaded by Game.initScripts: script ids, and their code at the same index. */
    static int[] ids = new int[0];

    static byte[][] scripts = new byte[0][];

    /** Runs the commands. Its runMode 0 runs each command it is given: a script has no steps. */
    private static StoryRunner executor = new StoryRunner();

    static {
        executor.runMode = 0;
    }

    /** Set while a dialogue waits for the player; a suspended runner does not advance. */
    boolean suspended;

    /** An active runner runs its commands back to back within one update instead of one a frame. */
    boolean active;

    private byte[] code;

    private int pos;

    /** The index of the script with this id, or -1 when no script has it (ids are above 0). */
    static int indexOfId(int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads the script at index; a negative index loads nothing, so the runner is finished. The
     * second argument is null at every call site and not read.
     */
    final void loadScript(int index, Object unused) {
        this.code = index >= 0 ? scripts[index] : null;
    }

    /** Goes back to the script's first command. */
    final void restart() {
        this.pos = 0;
    }

    /** Runs the next command, unless the runner is suspended or the script has ended. */
    final void update() {
        do {
            if (this.suspended || !isRunning()) {
                return;
            }
            this.pos += executor.execute(this.code[this.pos] & 255, this.code, this.pos + 1, 0, 0);
        } while (this.active);
    }

    /** True from a load until the last command has run; false before any load. */
    final boolean isRunning() {
        return this.code != null && this.pos < this.code.length;
    }

    final boolean isFinished() {
        return !isRunning();
    }

    /** Drops the script; the runner is finished. */
    final void release() {
        this.code = null;
    }
}
