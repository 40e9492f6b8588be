// Game dimensions (scaled by 256)
interface Dimensions {
    int tileAreaLarge = 20 * 256;
    int tileAreaLargeAlt = 20 * 256;
    int tileAreaSmall = 10 * 256;
    int tileAreaSmallAlt = 10 * 256;
}
