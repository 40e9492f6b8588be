/**
 * Holds one constant: half the amount by which screen width exceeds 266.
 */
interface GameConstants {
	int configIndex = Game.getScreenWidth() - 266 >> 1;
}
