/**
 * Holds a default capacity constant of 2048, written as 1024 times two.
 */
interface BufferSize {
    int defaultCapacity = 1024 * 2;
}
