interface Bounds {
    int xLeft = 780 - 3 * Game.sheets[2].frameWidth(21) / 2;
    int yTop = 470 - Game.sheets[2].frameWidth(21) / 2;
    int xInset = 760 - Game.sheets[2].frameWidth(21) / 2;
    int yInset = 440 - Game.sheets[2].frameWidth(21) / 2;
    int xRight = 790 - Game.sheets[2].frameWidth(21) / 2;
    int yBottom = 460 - 3 * Game.sheets[2].frameWidth(21) / 2;
    /**
     * Evaluated when Bounds is first used, which also requires Game.sheets to be loaded by
     * then.
     */
    boolean initialised = Bounds.initialise();

    static boolean initialise() {
        int[][] rows = new int[][]{new int[0], {0}, new int[0], new int[0], new int[0], new int[0], new int[0]};
        return true;
    }
}
