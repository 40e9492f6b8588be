interface Sizes {
    int sizeA = 768;
    int sizeB = 256;
    /**
     * 5120, the same as tileAreaLargeAlt.
     */
    int sizeC = Dimensions.tileAreaLargeAlt;
    int sizeD = 2048;
    int sizeE = 256;
    int sizeF = 4096;
    int sizeG = 0x180;
    int sizeH = 768 * 4;
}
