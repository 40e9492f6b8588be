/**
 * Linked node holding a fixed-point position with 8 fraction bits, as toString's shift by 8 shows.
 * The default constructor sets both coordinates to -1.
 */
public final class Point
{
    public int posX;
    public int posY;

    public int id;

    public int size;

    public int rank;

    public int tick;

    public Point next;

    public Point()
    {
		posX = -1;
		posY = -1;

		next = null;
    }

    public Point(int x, int y)
    {
		this.posX = x;
		this.posY = y;

		next = null;
    }

    public final String toString()
    {
		return new StringBuffer().append("x:").append(posX >> 8).append(" y:").append(posY >> 8).toString();
    }
}
