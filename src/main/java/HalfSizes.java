/**
 * Derives half and double the large tile area, keeping the scale of 256.
 */
interface HalfSizes {
    int halfTileArea = Dimensions.tileAreaLarge / 2;
    int doubleTileArea = Dimensions.tileAreaLarge * 2;
}
