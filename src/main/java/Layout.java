/**
 * Interface fields are static and final, so these are computed once, when Layout is first used,
 * from the screen size at that moment.
 */
interface Layout {
    int leftEdge = Game.screenWidth() - 60;
    int rightEdge = Game.screenWidth() - 20;
    int topOffset = (Game.screenHeight() - 420) >> 1;
    int innerWidth = rightEdge - leftEdge;
    int contentWidth = (rightEdge - leftEdge) - 10 - 20;
    int bottomMargin = Game.screenHeight() - 30;
    int centerX = Game.screenWidth() >> 1;
    int centerY = (Game.screenHeight() - bottomMargin) >> 1;
    /** The menu panel: 420 wide, centred, as tall as the screen less 30 above and below. */
    int dialogX = (Game.screenWidth() - 420) >> 1;
    int dialogY = topOffset;
    int dialogHeight = 420;
    /** Top of the popup over the tap-to-continue screen (state 3). */
    int popupY = Game.screenHeight() >> 2;
}
