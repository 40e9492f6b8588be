/**
 * Shared table of 24 integer constants for implementing classes.
 */
interface PositionTable
{
		public static final int[] positions =
		{
			19, 40, 18, 50, 13, 30, 
			
			80, 30, 81, 30, 61, 30,
			
			51, 30, 49, 30, 45, 30, 57, 40, 76, 40, 33, 20, 62, 50,
			
		};
}
