/**
 * Copies Dimensions.tileAreaLarge into an int constant shared by implementing types.
 */
interface ValueHolder {
    int sharedValue = Dimensions.tileAreaLarge;
}
