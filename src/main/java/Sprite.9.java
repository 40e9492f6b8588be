/**
 * Holds the state of one on-screen object and builds it from a short[] spawn record in
 * setTypeAndData. The record always puts the id in data[1] and the position in data[2] and
 * data[3]. Slots from data[4] onward are read differently for each kind. The kind chooses the size
 * and layout of params, the flags, level, hit points and cooldown, and it resolves a sprite type
 * either from a Game lookup table or from a fixed constant. The position and screen position are
 * set before the switch, because the switch (kind 23) and the animation built at the end both read
 * them. After the switch, most kinds below 100 get an Animation taken from Game.animationData, and
 * a missing entry destroys the sprite.
 */
class Sprite {
    Sprite left;
    Sprite target;
    /**
     * Static, so a single value is shared by every Sprite in the program rather than held per
     * instance.
     */
    static Sprite focus;
    int kind;
    /**
     * Set from the record value shifted left by 8, which multiplies it by 256; for example data[2]
     * = 12 gives posX = 3072.
     */
    int posX;
    int posY;
    /**
     * Copied from posX right after the spawn position is set, so the spawn point stays available
     * even if posX changes later.
     */
    private int baseX;
    private int baseY;
    /**
     * Set once, at the end of setTypeAndData, from the per-kind local value, and passed to
     * Animation.setFrame when the animation is created.
     */
    private int animId;
    /**
     * Reset to -1 at the start of every setTypeAndData call; only kinds that read a record slot
     * into it overwrite it, so kinds such as 3, 5 and 15 keep -1.
     */
    private int hitPoints;
    int screenX;
    int screenY;
    int direction = 0;
    /**
     * Most kinds take this from a record slot and then OR fixed bits onto it; kind 11 ignores the
     * record and assigns a constant, and kind 99 sets it to 0.
     */
    int flags;
    /**
     * Its size and layout depend on the kind, so an index that is valid for one kind can throw for
     * another; for example kind 101 allocates only two elements.
     */
    int[] params;
    int[][][] frameData;
    int level;
    Animation animation;
    /**
     * Stays -1 until setTypeAndData copies data[1]; it is also the value appended to the message
     * built when the animation setup fails.
     */
    int actorId = -1;
    ScriptRunner m_scriptRunner;
    Action animation2;
    Animation shadowSprite;
    Animation overlay2;
    public Sprite owner;
    /**
     * Several kinds copy a record slot here and mirror it into a params slot, then replace both
     * with the result of scaleByDisplayMode.
     */
    int cooldown2 = 0;
    private int animTick;
    private int lastState = -1;
    private static boolean paused = false;

    /* Applies position, animation and per-kind parameters from a spawn record. */
    private void setTypeAndData(int kind, short[] data) {
        // -1 means no sprite type was resolved yet; kinds that leave it at -1 fall back to
        // Game.defaultSprite after the switch.
        int spriteType = -1;
        short animId;
        this.kind = kind;
        // The record must be long enough for the highest index its kind reads; kind 33, for
        // example, reads data[24] and so needs 25 elements. A shorter array throws outside the try
        // block and ends the call.
        this.actorId = data[1];
        this.hitPoints = -1;
        // A short is promoted to int before the shift, so negative coordinates keep their sign;
        // data[3] = -2 gives posY = -512.
        this.posX = data[2] << 8;
        this.posY = data[3] << 8;
        this.baseX = this.posX;
        this.baseY = this.posY;
        // This call must follow the posX and posY assignments and come before the switch, because
        // kind 23 copies screenX and screenY into params and the final Animation is created at
        // screenX and screenY.
        updateScreenPosition();
        // Kinds that never assign animId (19, 22, 100 to 104 and 196 to 198) keep frame 0.
        animId = 0;

        switch (this.kind) {
            case 0: {
                this.params = new int[8];

                this.params[0] = data[4];
                animId = (short)this.params[0];

                // onUpdate and setFacingIndex run while this still holds data[7]; later in this
                // case it is replaced by PlayerUnit.maxStaminaTable[0].
                this.cooldown2 = data[7];

                this.params[1] = data[8];
                // data[9] indexes the typeToSprite table, and the result serves both as params[2]
                // and as the sprite type used to look up the animation.
                this.params[2] = Game.typeToSprite[data[9]];
                spriteType = this.params[2];

                this.params[3] = data[10];

                // The two high bits are ORed in whatever the record's flag value is, so they are
                // always set for kind 0.
                this.flags = (data[5] | 0x80000000 | 0x20000000);
                this.level = data[6];

                this.direction = 0;

                // overlay2 and shadowSprite are two separate Animation instances built from the
                // same animationData[14] entry at the origin.
                this.overlay2 = new Animation(Game.animationData[14], 0, 0);
                this.shadowSprite = new Animation(Game.animationData[14], 0, 0);

                this.frameData = loadFrameData(this.params[2]);

                // Order within kind 0: the frame data is loaded first, then onUpdate, then
                // setFacingIndex with the record's animation id, then the cooldown is replaced,
                // and initParams(true) runs last.
                onUpdate();

                setFacingIndex(animId);

                this.cooldown2 = PlayerUnit.maxStaminaTable[0];

                initParams(true);
                break;
            }

            case 1: {
                this.params = new int[15];

                // data[4] is held here and resolved through subtypeToSprite only after the other
                // slots are filled; the result goes to params[0] and spriteType.
                final int n5 = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                this.flags = (data[7] | 0x80000000 | 0x4 | 0x20000000);
                // The chained assignment stores data[8] in both level and params[3].
                this.level = (this.params[3] = data[8]);
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                this.params[10] = data[15];
                this.params[11] = data[16];
                this.hitPoints = data[17];


                this.direction = 0;
                spriteType = (this.params[0] = Game.subtypeToSprite[n5]);

                initParams(false);
                break;
            }

            case 3: {
                this.params = new int[11];
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = 0;

                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                this.params[10] = data[15];

                // Kind 3 takes its flags exactly as recorded, with no forced bits, and then adds
                // bit 16 conditionally below.
                this.flags = data[5];
                this.level = data[6];

                // Any value of params[7] (data[12]) other than 1 adds bit 16; for example data[12]
                // = 0 gives flags | 16, while data[12] = 1 leaves the flags as recorded.
                if( (params[7] != 1) ) {
                    flags|=16;
                }
                break;
            }

            case 4: {
                this.params = new int[20];
                final int n6 = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                this.flags = (data[7] | 0x80000000 | 0x40 | 0x20000000);
                this.level = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.cooldown2 = data[11];
                this.params[5] = this.cooldown2;
                this.params[6] = data[12];
                // params[16] and params[17] come straight from data[13] and data[14], while slots
                // 7 to 9 start at 0 and slot 18 starts at 1 rather than coming from the record.
                this.params[16] = data[13];
                this.params[17] = data[14];
                this.params[7] = 0;
                this.params[8] = 0;
                this.params[9] = 0;
                this.params[18] = 1;
                this.hitPoints = data[15];
                this.params[19] = data[16];

                this.direction = 0;
                spriteType = Game.itemToSprite[n6];
                this.params[0] = spriteType;
                // frameData is loaded only for sprite type 54, or for sprite type 18 when
                // params[1] (data[5]) is 2; every other item sprite keeps the frameData it already
                // had.
                if (this.params[0] == 54) {
                    this.frameData = loadFrameData(spriteType);
                } else if (this.params[0] == 18 && this.params[1] == 2) {
                    this.frameData = loadFrameData(18);
                }
                // The result of isDisabled decides whether bit 4 is added, and it is checked again
                // below when a default cooldown is chosen.
                if (isDisabled()) {
                    setFlag(4);
                }
                // A non-positive recorded cooldown starts at 400 and is then replaced by the first
                // predicate that holds: 50 for fast charge, 100 for disabled, 800 for the heavy
                // state, or 250 when bit 16 of params[6] is set. For example, a record value of 0
                // on a disabled item that is not fast charge gives 100.
                if (this.cooldown2 <= 0) {
                    this.cooldown2 = 400;
                    if (isFastCharge()) {
                        this.cooldown2 = 50;
                    } else if (isDisabled()) {
                        this.cooldown2 = 100;
                    } else if (isHeavyState()) {
                        this.cooldown2 = 800;
                    } else if (isHeavyState()) {
                        this.cooldown2 = 800;
                    } else if (testBits(this.params[6], 16)) {
                        this.cooldown2 = 250;
                    }
                    this.params[5] = this.cooldown2;
                }
                // Scaling applies whether the cooldown came from the record or from a default, and
                // params[5] is rewritten afterwards so that it matches the scaled value.
                this.cooldown2 = scaleByDisplayMode(this.cooldown2);
                this.params[5] = this.cooldown2;
                initParams(true);
                break;
            }

            case 5: {
                this.params = new int[8];
                this.params[1] = data[5];
                animId = (short) this.params[1];

                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];

                final int n8 = data[4];
                // data[4] is translated through classToSprite, and the result serves both as
                // params[0] and as the sprite type for the animation.
                this.params[0] = Game.classToSprite[n8];
                spriteType = this.params[0];

                this.flags = data[6];
                this.level = data[7];
                // Only sprite types 22 and 23 get the top bit; every other kind-5 sprite keeps its
                // recorded flags unchanged.
                if (spriteType == 22 || spriteType == 23) {
                    this.flags |= 0x80000000;
                    break;
                }
                break;
            }

            case 6: {
                this.params = new int[15];
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];

                this.flags = data[5];
                this.level = data[6];

                // data[12] indexes hudToSprite, and the result is stored in params[6] rather than
                // params[0].
                this.params[6] = Game.hudToSprite[data[12]];
                spriteType = this.params[6];

                // These four values are scaled by 256 like the position; data[13] = 5 gives
                // params[7] = 1280. params[11] is never assigned here and stays 0.
                this.params[7] = data[13] << 8;
                this.params[8] = data[14] << 8;
                this.params[9] = data[15] << 8;
                this.params[10] = data[16] << 8;
                this.params[12] = data[17];
                this.params[13] = data[18];
                this.params[14] = data[19];
                break;
            }

            case 7: {
                this.params = new int[11];
                final int n9 = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                this.flags = (data[7] | 0x80000000);
                this.level = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.cooldown2 = data[11];
                this.params[5] = this.cooldown2;
                this.params[6] = data[12];
                this.hitPoints = data[13];
                // Kind 7 creates only overlay2 from animationData[14]; shadowSprite is not
                // assigned in this case.
                this.overlay2 = new Animation(Game.animationData[14], 0, 0);

                this.direction = 0;
                // data[4] goes through typeToSprite, the same table kind 0 uses.
                spriteType = (this.params[0] = Game.typeToSprite[n9]);

                initParams(true);
                break;
            }

            case 9: {
                this.params = new int[16];
                final int n10 = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                this.flags = (data[7] | 0x80000000 | 0x20000000);
                this.level = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[8] = data[14];
                this.params[9] = data[15];
                this.params[11] = data[16];
                this.params[12] = data[17];
                this.hitPoints = data[18];
                this.params[13] = data[19];
                this.params[14] = data[20];
                this.params[15] = data[21];

                // A non-negative params[8] (data[14]) adds bit 4; data[14] = -1 leaves the flags
                // as computed above, and data[14] = 0 sets the bit.
                if( (params[8] >= 0) ) {
                    flags |= 4;
                }

                this.direction = 0;
                // boxToSprite resolves the sprite type for kind 9; params[10] is never assigned
                // and stays 0.
                spriteType = (this.params[0] = Game.boxToSprite[n10]);

                initParams(true);
                break;
            }

            case 10: {
                this.params = new int[6];
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.flags = data[5];
                this.level = data[6];
                this.params[1] = data[7];
                // params[2] and params[3] both start from data[8]. The sprite lookup reads data[9]
                // and the hit points read data[10], which is a different slot order from the
                // assignment order.
                this.params[3] = (this.params[2] = data[8]);
                this.hitPoints = data[10];
                this.params[5] = Game.valueToSprite[data[9]];
                spriteType = this.params[5];

                initParams(true);
                break;
            }

            case 11: {
                this.params = new int[16];
                this.params[0] = data[4];
                // Kind 11 uses data[4] directly as the sprite type, with no lookup table.
                spriteType = this.params[0];

                this.params[1] = data[5];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                // A fixed constant replaces any recorded flags for this kind.
                this.flags = 81924;
                this.level = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                // When params[5] is 2, data[11] is divided by 4 with an arithmetic shift; 40
                // becomes 10, and a negative value rounds down, so -5 becomes -2.
                if (this.params[5] == 2) {
                    this.params[6] = data[11] >> 2;
                } else {
                    this.params[6] = data[11];
                }
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                this.params[11] = data[15];
                this.params[12] = data[16];
                this.params[13] = data[17];
                this.params[14] = data[18];

                this.direction = 0;
                initParams(true);
                break;
            }

            case 12: {
                this.params = new int[7];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                this.flags = data[7];
                this.level = data[8];
                this.params[1] = data[5];

                final int n = data[4];
                // data[4] indexes kindToSprite, and the result is stored in params[0] and
                // spriteType.
                spriteType = (this.params[0] = Game.kindToSprite[n]);

                this.params[3] = data[9];
                // params[4] and params[5] both start from data[10].
                this.params[5] = (this.params[4] = data[10]);
                this.params[6] = data[11];
                this.hitPoints = data[12];

                initParams(true);
                break;
            }

            case 13: {
                this.params = new int[6];
                this.params[0] = data[4];
                spriteType = 21;
                animId = (short) this.params[0];

                // flags and params[1] end up equal, each holding data[5] with the 0x20000000 bit
                // added; the sprite type is fixed at 21.
                this.flags = (this.params[1] = (data[5] | 0x20000000));
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.params[5] = data[9];
                // Hit points come from data[11] and level from data[10], the reverse of their slot
                // order.
                this.hitPoints = data[11];
                this.level = data[10];
                break;
            }

            case 15: {
                this.params = new int[6];
                this.params[0] = data[4];
                // spriteType stays -1 for kind 15, so the animation uses Game.defaultSprite[15].
                animId = (short) this.params[0];

                this.params[3] = data[7];
                // This divides a scaled value by 100; with integer division, data[8] = 50 gives
                // 12800 / 100 = 128, and 100 gives 256.
                this.params[4] = (data[8] << 8) / 100;
                this.params[5] = (data[9] << 8) / 100;
                this.flags = data[5];
                this.level = data[6];
                break;
            }

            case 16: {
                this.params = new int[11];
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.flags = data[5];
                this.level = data[6];
                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[10];
                this.hitPoints = data[11];
                // params[9] and params[10] keep the spawn position in the same scaled units as
                // posX and posY.
                this.params[9] = this.posX;
                this.params[10] = this.posY;
                // Kind 16 always loads frame data 15, whatever its sprite type is.
                this.frameData = loadFrameData(15);

                initParams(false);
                break;
            }

            case 17: {
                this.params = new int[17];
                final int n12 = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                this.flags = data[7];
                this.level = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[8] = data[14];
                this.params[14] = data[15];
                this.params[15] = data[16];
                this.params[16] = data[17];
                this.hitPoints = data[18];

                // statToSprite resolves data[4] for kind 17.
                spriteType = (this.params[0] = Game.statToSprite[n12]);
                // 536870912 is 0x20000000, the same bit that other kinds add. Here it is added
                // only for sprite type 30 with an animation id of at most 11; for example, id 11
                // gets the bit and id 12 does not.
                if (spriteType == 30 && animId <= 11) {
                    this.flags |= 536870912;
                }

                initParams(false);
                break;
            }

            case 18: {
                this.params = new int[4];
                this.params[0] = data[4];
                spriteType = 33;
                animId = (short) this.params[0];

                this.flags = (this.params[1] = data[5]);
                // Both values go through Game.scaleValue rather than the plain shift used
                // elsewhere, and level is fixed at 0 for kind 18.
                this.params[2] = Game.scaleValue(data[6]);
                this.params[3] = Game.scaleValue(data[7]);
                this.level = 0;
                break;
            }

            case 19: {
                this.params = new int[11];
                // Kind 19 resolves no sprite type and is skipped by the animation block after the
                // switch, so animId stays 0.
                this.flags = data[6];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[10] = data[14];

                initParams(false);
                break;
            }
            case 20: {
                this.params = new int[15];
                // Kind 20 always uses sprite type 18.
                spriteType = 18;
                this.params[0] = data[4];
                this.params[1] = data[5];
                animId = (short) this.params[1];

                this.flags = (data[6] | 0x80000000 | 0x40 | 0x20000000);
                this.level = data[7];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.cooldown2 = data[10];
                this.params[4] = this.cooldown2;
                this.params[11] = data[11];
                this.params[12] = data[12];
                this.params[13] = 0;
                this.params[14] = 0;
                this.params[5] = 0;
                this.hitPoints = data[13];

                this.direction = 0;
                // The recorded cooldown is scaled and mirrored into params[4]; there is no default
                // here for a non-positive value, unlike kinds 4, 28, 30 and 32.
                this.cooldown2 = scaleByDisplayMode(this.cooldown2);
                this.params[4] = this.cooldown2;
                initParams(true);
                break;
            }

            case 21: {
                this.params = new int[18];
                spriteType = 45;
                this.params[0] = data[4];
                animId = (short) this.params[0];

                // flags keep data[5] with 0x20000000 added, while params[1] is reused two lines
                // later to hold the cooldown from data[7].
                this.flags = (this.params[1] = data[5]);
                this.flags |= 536870912;
                this.level = data[6];
                this.params[1] = data[7];
                this.cooldown2 = this.params[1];
                this.params[2] = data[8];
                this.params[3] = data[9];
                // params[4..7] hold two scaled corners: the first is offset from the spawn point
                // and the second is offset from the first. For example, posX = 2560, data[10] = 2
                // and data[12] = 4 give params[4] = 3072 and params[6] = 4096.
                this.params[4] = this.posX + (data[10] << 8);
                this.params[5] = this.posY + (data[11] << 8);
                this.params[6] = this.params[4] + (data[12] << 8);
                this.params[7] = this.params[5] + (data[13] << 8);
                this.params[14] = data[14];
                this.params[15] = data[15];
                this.params[16] = data[16];
                this.hitPoints = data[17];

                this.cooldown2 = scaleByDisplayMode(this.cooldown2);
                this.params[1] = this.cooldown2;
                initParams(true);
                break;
            }

            case 22: {
                this.params = new int[13];
                // Like kind 19, kind 22 has no sprite type and gets no animation; params[9] and
                // params[10] start at 0 and params[11] is never assigned.
                this.flags = data[6];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[12] = data[14];

                this.params[9] = 0;
                this.params[10] = 0;

                initParams(false);
                break;
            }

            case 23: {
                this.params = new int[17];
                final int n14 = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                this.flags = (data[7] | 0x80000000 | 0x4);
                this.level = (this.params[3] = data[8]);
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                this.params[10] = data[15];
                this.params[11] = data[16];
                this.hitPoints = data[17];
                // These copies are valid only because updateScreenPosition ran before the switch.
                this.params[15] = this.screenX;
                this.params[16] = this.screenY;

                this.direction = 0;
                // shapeToSprite resolves data[4]; the flags get the top bit and bit 4, but not
                // 0x20000000.
                spriteType = (this.params[0] = Game.shapeToSprite[n14]);

                initParams(false);
                break;
            }

            case 24: {
                this.params = new int[18];
                spriteType = 13;
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.flags = (this.params[1] = data[5]);
                this.params[2] = data[6] << 8;
                this.params[3] = data[7] << 8;
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[11];
                this.params[7] = (data[13] << 8) / 100;
                this.params[8] = (data[14] << 8) / 100;
                this.level = data[10];
                // overlay2 comes from animationData[38] and is set to frame 6, independent of the
                // record.
                this.overlay2 = new Animation(Game.animationData[38], 0, 0);
                this.overlay2.setFrame(6, -1);

                initParams(false);
                break;
            }

            case 25: {
                this.params = new int[7];
                spriteType = 53;
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.flags = (this.params[1] = data[5]);
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[11];
                this.level = data[10];
                break;
            }

            case 26: {
                this.params = new int[6];
                spriteType = 56;
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.flags = (this.params[1] = data[5]);
                this.params[2] = data[6];
                this.level = (this.params[3] = data[7]);
                this.params[4] = data[8];
                this.hitPoints = data[9];

                initParams(false);
                break;
            }

            case 27: {
                break;
            }

            case 28: {
                this.params = new int[20];
                animId = (short) (this.params[0] = data[4]);
                this.flags = (data[5] | 0x20000000);
                this.level = data[6];
                // The chained assignment stores data[7] in both the cooldown and params[1].
                this.cooldown2 = this.params[1] = data[7];
                this.params[0] = data[4];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                // These use the same corner scheme as kind 21: params[9] and [10] are offset from
                // the spawn point, and params[11] and [12] are offset from them.
                this.params[9] = this.posX + (data[13] << 8);
                this.params[10] = this.posY + (data[14] << 8);
                this.params[11] = this.params[9] + (data[15] << 8);
                this.params[12] = this.params[10] + (data[16] << 8);
                this.params[13] = data[17];
                this.params[14] = data[18];
                this.params[15] = data[19];
                this.params[16] = data[20];
                this.params[17] = data[21];
                this.hitPoints = data[23];
                this.params[19] = data[24];
                final int n15 = data[22];
                // The sprite type for kind 28 comes from classToSprite[data[22]] and is kept in
                // params[18], not params[0], which holds the animation id.
                spriteType = (this.params[18] = Game.classToSprite[n15]);
                // Only these sprite and animation id pairs get an overlay, and its frame is one
                // past the animation id; sprite 57 with id 73 uses frame 74.
                if ((spriteType == 57 && this.params[0] == 73) || (spriteType == 47 && (this.params[0] == 134 || this.params[0] == 138))) {
                    this.overlay2 = new Animation(Game.animationData[spriteType], 0, 0);
                    this.overlay2.setFrame(this.params[0] + 1, -1);
                }
                // A non-positive recorded cooldown becomes 1200 before scaling, and the scaled
                // value is mirrored back into params[1].
                if (this.cooldown2 <= 0) {
                    this.params[1] = 1200;
                    this.cooldown2 = 1200;
                }
                this.cooldown2 = scaleByDisplayMode(this.cooldown2);
                this.params[1] = this.cooldown2;
                initParams(false);
                break;
            }

            case 29: {
                this.params = new int[7];
                spriteType = 62;
                this.params[0] = data[4];
                animId = (short) this.params[0];

                // flags and params[1] are equal, with 0x10000 and 0x4000 added. Kind 29 stores its
                // cooldown unscaled, unlike kind 30.
                this.flags = (this.params[1] = (data[5] | 0x10000 | 0x4000));
                this.level = (this.params[2] = data[6]);
                this.cooldown2 = (this.params[3] = data[7]);
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[10];
                this.hitPoints = data[11];
                break;
            }

            case 30: {
                this.params = new int[8];
                spriteType = 64;
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.flags = (this.params[1] = (data[5] | 0x10000 | 0x4000));
                this.level = (this.params[2] = data[6]);
                this.cooldown2 = (this.params[3] = data[7]);
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[10];
                this.hitPoints = data[11];
                this.params[7] = data[12];

                // A non-positive recorded cooldown becomes 300, and the result is then scaled and
                // mirrored into params[3].
                if (this.cooldown2 <= 0) {
                    this.params[3] = 300;
                    this.cooldown2 = 300;
                }
                this.cooldown2 = scaleByDisplayMode(this.cooldown2);
                this.params[3] = this.cooldown2;
                break;
            }

            case 31: {
                this.params = new int[13];
                spriteType = 31;
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.flags = (this.params[1] = (data[5] | 0x40));
                this.level = (this.params[2] = data[6]);
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[10];
                this.params[7] = data[11];
                this.params[8] = data[12];

                this.params[10] = (this.params[11] = (this.params[12] = -1));

                // params[9] to [12] come from data[14] to data[17], while hit points come from
                // data[13], which sits between them in the record.
                this.params[9] = data[14];
                this.params[10] = data[15];
                this.params[11] = data[16];
                this.params[12] = data[17];

                this.hitPoints = data[13];
                break;
            }

            case 32: {
                this.params = new int[20];
                spriteType = 18;
                this.params[0] = data[4];
                animId = (short) (this.params[1] = data[5]);
                this.flags = (this.params[2] = (data[6] | 0x40 | 0x80000000));
                this.level = (this.params[3] = data[7]);
                this.params[1] = data[5];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.cooldown2 = this.params[6] = data[10];
                this.params[7] = data[11];
                this.params[8] = data[12];
                // data[12] is stored in both params[8] and params[13].
                this.params[13] = data[12];
                this.params[9] = data[13];
                this.params[10] = data[14];
                this.params[11] = data[15];
                this.params[12] = data[16];
                this.hitPoints = data[17];
                this.params[18] = data[18];
                this.params[19] = data[19];


                // A non-positive recorded cooldown becomes 800 before scaling, and the scaled
                // value is mirrored into params[6].
                if (this.cooldown2 <= 0) {
                    this.params[6] = 800;
                    this.cooldown2 = 800;
                }
                this.cooldown2 = scaleByDisplayMode(this.cooldown2);
                this.params[6] = this.cooldown2;
                break;
            }

            case 33: {
                this.params = new int[32];
                spriteType = 72;
                this.params[0] = data[4];
                animId = (short) (this.params[1] = data[5]);
                this.flags = (this.params[2] = (data[6] | 0x40 | 0x80000000));
                this.level = (this.params[3] = data[7]);
                this.params[1] = data[5];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.cooldown2 = this.params[6] = data[10];
                this.params[7] = data[11];
                this.params[8] = data[12];
                this.params[9] = data[13];
                this.params[10] = data[14];
                this.params[11] = data[15];
                this.params[12] = data[16];
                this.params[13] = data[17];
                this.params[14] = data[18];
                this.params[15] = data[19];
                this.params[16] = data[20];
                this.params[17] = data[21];
                this.params[18] = data[22];
                this.params[19] = data[23];
                // params[20] starts at a fixed 100. The cooldown is scaled as recorded, with no
                // default applied for a non-positive value.
                this.params[20] = 100;
                this.hitPoints = data[24];

                this.cooldown2 = scaleByDisplayMode(this.cooldown2);
                this.params[6] = this.cooldown2;
                break;
            }

            case 99: {
                this.params = new int[11];
                this.params[0] = data[4];
                // Kind 99 takes its sprite type directly from data[4] and clears all flags.
                spriteType = this.params[0];

                this.params[1] = data[5];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                this.flags = 0;
                this.level = data[7];
                this.params[3] = data[8];
                this.direction = 0;

                initParams(true);
                break;
            }

            case 100: {
                this.flags = data[6];
                this.params = new int[13];
                // Kinds 100 and above are never animated. The record order differs here: params[0]
                // comes from data[7], params[1] and [2] from data[4] and data[5], and params[9]
                // and [10] both from data[14].
                this.params[0] = data[7];
                this.params[1] = data[4];
                this.params[2] = data[5];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = (this.params[10] = data[14]);
                this.params[11] = data[15];
                this.params[12] = 0;
                initParams(false);
                break;
            }

            case 101: {
                this.params = new int[2];
                this.params[0] = data[4];
                this.params[1] = data[6];
                this.flags = data[5];
                initParams(false);
                break;
            }

            case 102: {
                this.flags = data[5];
                this.params = new int[3];
                this.params[0] = data[4];
                this.params[1] = data[6];
                this.params[2] = data[7];
                // A non-positive params[2] (data[7]) forces params[1] to 0, whatever data[6] held.
                if (this.params[2] <= 0) {
                    this.params[1] = 0;
                    break;
                }
                break;
            }

            case 103: {
                this.params = new int[4];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[3] = data[8];
                this.params[2] = data[7];
                // For kind 103 the flags come from data[4], with 0x10000 and 0x4000 added.
                this.flags = data[4] | 0x10000 | 0x4000;
                break;
            }

            case 104: {
                this.params = new int[4];
                this.params[0] = data[4];
                this.params[1] = data[6];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.flags = data[5];
                break;
            }

            case 196:
            // Kinds 196 and 197 share one layout, and params[0] holds the same value as flags.
            case 197: {
                this.params = new int[10];
                this.flags = (this.params[0] = (data[4] | 0x10000 | 0x4000));
                this.params[1] = data[5];
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[10];
                this.params[7] = data[11];
                this.params[8] = data[12];
                break;
            }

            case 198: {
                this.params = new int[2];
                // Kind 198 adds the same two bits to data[4] but does not copy them into params.
                this.flags = (data[4] | 0x10000 | 0x4000);
                this.params[0] = data[5];
                this.params[1] = data[6];
                break;
            }

            case 199: {
                // Returns before animId is stored and before any animation is built; the object
                // keeps only the kind, the id, the position and the hit points of -1 set before
                // the switch.
                return;
            }

            default: {
                // Marking the kind as -1 makes the animation block below skip this sprite; animId
                // is still stored as 0.
                this.kind = -1;
                break;
            }
        }

        // Runs for every kind except 199, including unknown kinds.
        this.animId = animId;
        // Kinds below 100 other than 19 and 22 get an animation; a missing sprite destroys this one.
        try {
            // Only kinds 0 to 99 reach the animation lookup, and within that range kinds 19 and 22
            // are skipped.
            if (this.kind >= 0 && this.kind < 100) {
                if (!(this.kind == 101 || this.kind==100 || this.kind==102 || this.kind == 19 || this.kind==22)) {
                    if (spriteType < 0) {
                        // For example, kind 15 and kind 27 never resolve a type, so they use
                        // Game.defaultSprite[15] and Game.defaultSprite[27].
                        spriteType = Game.defaultSprite[this.kind];
                    }

                    if(Game.animationData[spriteType]!=null) {
                        new StringBuffer().append("m_type:=").append(this.kind).append("        SpriteID:=").append(spriteType).append("        AnimID:=").append(this.animId);
                        // The animation is placed at the screen position computed before the
                        // switch and is then set to this sprite's animation id.
                        this.animation = new Animation(Game.animationData[spriteType], this.screenX, this.screenY);
                        this.animation.setFrame(this.animId, -1);
                    } else {
                        destroy();
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception from the lookup or the Animation setup stops here and is not rethrown.
            // animation may then be unset, or assigned but without its frame set.
            new StringBuffer().append("SetAnim fail ... uniID : ").append(this.actorId);
        }
    }

}
