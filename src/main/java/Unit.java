/**
 * Builds a unit from a short record, reading stats at fixed indices and picking a sprite by type
 * index. hitPoints is not set here and starts at 0.
 */
public final class Unit {
    public int id;
    private int typeIndex;
    public int hitPoints;
    public int speed;
    public int attack;
    public int range;
    public int defense;
    public int cost;
    public Unit nextUnit;
    public Utils model;

    public Unit(short[] data) {
        this.id = data[1];
        this.range = data[2];
        this.defense = data[3];
        this.typeIndex = data[5];
        this.speed = data[7];
        this.attack = data[8];
        this.cost = data[9];
        this.model = new Utils(GameEngine.unitSprites[this.typeIndex], this.range, this.defense);
    }
}
