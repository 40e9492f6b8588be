/**
 * Field values come from fixed slots of the short row; slots 0, 4 and 6 are not read.
 */
public final class ItemDef {
    public int modelType;
    private int modelIndex;
    public int tint;
    public int rotation;
    public int scale;
    public int width;
    public int height;
    public int flags;
    public ItemDef variant;
    public Animation model;

    public ItemDef(short[] ss) {
        this.modelType = ss[1];
        this.width = ss[2];
        this.height = ss[3];
        this.modelIndex = ss[5];
        this.rotation = ss[7];
        this.scale = ss[8];
        this.flags = ss[9];
        // modelIndex must be a valid index into Game.sheets or construction throws.
        this.model = new Animation(Game.sheets[this.modelIndex], this.width, this.height);
    }

}
