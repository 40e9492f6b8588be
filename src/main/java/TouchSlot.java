/**
 * A touch target slot of TouchInput. Its table is made but never filled in this version.
 */
final class TouchSlot {
}
