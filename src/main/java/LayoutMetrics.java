// Layout metrics
interface LayoutMetrics {
    /**
     * The right and bottom edges below subtract multiples of frame 21's width in sprite set 2 from
     * 432 or 240, so GameEngine.sprites must be loaded before this interface initializes.
     */
    int panelRightEdge = 432 - GameEngine.sprites[2].getFrameWidth(21) * 3 / 2 - 5;
    int panelBottomEdge = 240 - GameEngine.sprites[2].getFrameWidth(21) / 2 - 5;
    int buttonRightEdge = 417 - GameEngine.sprites[2].getFrameWidth(21) / 2;
    int buttonTop = 225 - GameEngine.sprites[2].getFrameWidth(21) / 2;
    int scrollRightEdge = 432 - GameEngine.sprites[2].getFrameWidth(21) / 2 - 5;
    /**
     * Same as panelRightEdge and panelBottomEdge, with the 3/2 and 1/2 factors swapped between the
     * two axes.
     */
    int scrollBottomEdge = 240 - GameEngine.sprites[2].getFrameWidth(21) * 3 / 2 - 5;
}
