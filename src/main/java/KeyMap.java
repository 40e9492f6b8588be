/**
 * Holds a fixed table of integer codes, read by index; some values appear twice.
 */
interface KeyMap {
    int[] keyCodeTable = new int[]{37, 12, 30, 27, 36, 31, 26, 41, 38, 22, 23, 24, 21, 13, 15, 16, 17, 20, 19, 18, 46, 47, 13, 38, 33, 34,
            39, 35, 25, 14, 28, 32, 42, 29, 40, 4, 0, 1, 2, 3, 5, 6, 7, 8};
}
