/**
 * Builds an item from one row of shorts. Columns 1, 2, 3, 5, 7, 8 and 9 are read, and an Animation
 * is created at x, y from the sheet picked by column 5; tint and variant are not set here.
 */
public final class ItemDef {
    public int modelType;
    private int modelIndex;
    public int tint;
    public int rotation;
    public int scale;
    public int x;
    public int y;
    public int flags;
    public ItemDef variant;
    public Animation model;

    public ItemDef(short[] row) {
        this.modelType = row[1];
        this.x = row[2];
        this.y = row[3];
        this.modelIndex = row[5];
        this.rotation = row[7];
        this.scale = row[8];
        this.flags = row[9];
        // modelIndex must be a valid index into Game.sheets or construction throws.
        this.model = new Animation(Game.sheets[this.modelIndex], this.x, this.y);
    }

}
