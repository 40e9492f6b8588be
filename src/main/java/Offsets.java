/**
 * Supplies the constant step -512 that FloatingText.tick adds each tick.
 */
interface Offsets {
    int baseOffset = Offsets.computeBaseOffset();

    static int computeBaseOffset() {
        return -512;
    }
}
