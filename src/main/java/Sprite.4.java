/*
 * Runs the per-tick behaviour of game sprites. It covers numbered state machines, damage and
 * defeat, steering, and the stat timers that drive them, and it reads and writes the shared Game
 * tables. updateState and updateBehavior switch on the state field and move a sprite between
 * states with setState. tryAction applies hits to kind 4 and kind 20 sprites; on a defeat it calls
 * scheduleRecovery to give the player XP and advanceTurn to bump the global counter. initStats
 * seeds countdowns and a random steering offset in params, which updateBehavior and
 * pursueWithJitter then consume. The static fields player, player2 and activeCount are shared by
 * every sprite.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One game object: its position, velocity and state, plus a params array whose slot meanings
 * differ by kind. For example, kind 20 reads params[6] as a preferred distance, while kind 4 reads
 * it through bit tests.
 */
class Sprite {
    /**
     * Each behaviour method gives its own meaning to these numbers. Changes in this class go
     * through setState.
     */
    int state = 0;
    private int savedState = 0;
    /**
     * The one sprite that is pursued, measured against and given XP by the methods below.
     */
    static PlayerUnit player;
    Sprite left;
    Sprite nextActor;
    Sprite target;
    Sprite neighbor;
    static Sprite focus;
    /**
     * Only tested in updateState, where its attack rectangle is checked against this sprite's
     * bounds.
     */
    static Sprite player2;

    Point route;
    static boolean enabled = true;
    int kind;
    int posX;
    int posY;
    private int bodyHeight;
    int velX;
    int velY;
    private int flagBits;
    int accelY;
    int[] params;
    int[] bounds = null;
    int[] attackRect = null;
    static int[][][][] grid;
    int[][][] frameData;
    int[] offset = null;
    int level;
    Animation animation;
    int actorId = -1;
    private int alpha;
    ScriptRunner effect;
    Action animation2;
    public Sprite owner;
    /**
     * tryAction treats this as hit points. Damage is subtracted, a result of zero or below is a
     * defeat, and a negative value makes later hits be ignored.
     */
    int cooldown = 0;

    private Sprite[] children;

    /**
     * Animation id to return to after a hurt animation. It is set to -1 on defeat.
     */
    private int animTick;
    /**
     * updateState replays an animation only while this is not 1.
     */
    int targetId = -1;
    private int lastState = -1;
    private int animStart = -1;
    /**
     * Only decremented on the defeat of an actorId 5002 sprite, and only while positive, so it
     * never goes below zero.
     */
    private static int activeCount = 0;

    private static boolean dirty = false;

    private static int[] scratch = {0, 0, 0};

    /**
     * Returns the first kind 5, selectable sprite showing clip Game.animClips[50] whose attack
     * rectangle matches the source's, or null when none does. Empty slots in Game.sprites are
     * skipped.
     */
    private static Sprite findNearby(Sprite source) {
        // Both sprites get updateAnimation(0) before boundsMatch, the same pattern used in
        // clearTarget and updateState.
        source.updateAnimation(0);
        for (int i = 0; i < Game.sprites.length; i++) {
            Sprite sprite;

            if ((sprite = Game.sprites[i]) == null || sprite.kind != 5 ||
                    sprite.animation.clipId != Game.animClips[50] || !sprite.isSelectable()) {
                continue;
            }
            sprite.updateAnimation(0);
            if (Game.boundsMatch(sprite.attackRect, source.attackRect)) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * Advances a short state machine. State 0 moves straight to 1. In state 1, a sprite with flag
     * 128 whose bounds match player2's attack rectangle either drains player2's charge by
     * params[6] or sets player2's animation to 25, then moves to state 3. State 3 moves to 4, and
     * state 2 moves to 5, once their animations finish. State 5 destroys the sprite.
     */
    private void updateState() {
        updateAnimation(1);
        switch (this.state) {
            case 0:
                setState(1);
                return;

            case 1:
                player2.updateAnimation(0);
                if (hasFlag(128) && Game.boundsMatch(this.bounds, player2.attackRect)) {
                    Game.playSound(43);
                    // A positive params[6] is the amount drained. Zero or less selects the
                    // animation reaction instead.
                    if (this.params[6] > 0) {
                        player2.reduceCharge(this.params[6]);
                    } else if (player2.targetId != 1) {
                        player2.setAnimation(25, 1);
                    }
                    setState(3);
                    return;
                }
                break;

            case 2:
                if (this.targetId != 1) {
                    setAnimation(20, 1);
                }
                if (isAnimationFinished()) {
                    setState(5);
                    return;
                }
                break;

            case 3:
                if (this.targetId != 1) {
                    // Maps the current id into the range 1 to 23. For example, 22 gives 23, and 23
                    // wraps to 0 + 1 = 1.
                    setAnimation(getCurrentAnimId() % 23 + 1, 1);
                }
                if (isAnimationFinished()) {
                    setState(4);
                    return;
                }
                break;

            case 4:
                if (this.targetId != 1) {
                    setAnimation(getCurrentAnimId() % 23 + 1, 1);
                    return;
                }
                break;

            case 5:
                destroy();
                break;

            default:
                break;
        }
    }

    /**
     * Treats left.params[1] as a mode and tries to create a child, with an index chosen by that
     * mode, above this sprite. Success calls markChildIdle. In modes 1 to 3, failure calls
     * markChildBusy. While the player is mounted here and key mask 16416 is down, the mode moves
     * on: 1 and 4 go to 2, 3 goes to 0, and 6 goes to 10. Modes 8 and 9 jump at once to 0 and 10.
     * Modes 0 and 10 only mark busy, and other values do nothing.
     */
    private void handleLinkState() {
        if (this.left == null) {
            return;
        }

        switch (this.left.params[1]) {
            case 0:
            case 10:
                markChildBusy();
                return;
            case 1:
                // 2560 is 10 << 8, the same 8-bit shift this class uses when turning positions
                // into tiles. Modes 1 to 3 also require the static enabled flag, while modes 4 to
                // 6 do not.
                if (enabled && tryCreateChild(0, this.posX, this.bounds[1] - 2560)) {
                    markChildIdle();
                } else {
                    markChildBusy();
                }
                if (player.mount == this && Game.isKeyDown(16416)) {
                    // Plays the event whose id is stored in left.params[2], with argument 0 here
                    // and 1 in mode 4.
                    Game.playEvent(this.left.params[2], 0);
                    this.left.params[1] = 2;
                }
                return;
            case 2:
                if (enabled && tryCreateChild(2, this.posX, this.bounds[1] - 2560)) {
                    markChildIdle();
                    return;
                }
                markChildBusy();
                return;
            case 3:
                if (enabled && tryCreateChild(3, this.posX, this.bounds[1] - 2560)) {
                    markChildIdle();
                } else {
                    markChildBusy();
                }
                if (player.mount == this && Game.isKeyDown(16416)) {
                    this.left.params[1] = 0;
                }
                return;
            case 4:
                if (tryCreateChild(1, this.posX, this.bounds[1] - 2560)) {
                    markChildIdle();
                }
                if (player.mount == this && Game.isKeyDown(16416)) {
                    Game.playEvent(this.left.params[2], 1);
                    this.left.params[1] = 2;
                }
                return;
            case 5:
                if (tryCreateChild(2, this.posX, this.bounds[1] - 2560)) {
                    markChildIdle();
                }
                return;
            case 6:
                if (tryCreateChild(4, this.posX, this.bounds[1] - 2560)) {
                    markChildIdle();
                }
                if (player.mount == this && Game.isKeyDown(16416)) {
                    this.left.params[1] = 10;
                }
                return;

            case 9:
                this.left.params[1] = 10;
                return;
            case 8:
                this.left.params[1] = 0;
                return;
        }
    }

    /**
     * Repeats the hitType 1 sequence of tryAction but gives no XP. State 15 makes tryAction refuse
     * later hits.
     */
    private void resetToIdle() {
        if (this.effect != null) {
            this.effect = null;
        }

        this.cooldown = 0;
        markChildBusy();
        clearFlag(64);
        setFlag(536870912);
        // A sprite already showing animation 233 or 235 moves to 234. Any other sprite plays 163.
        if (getCurrentAnimId() != 235 && getCurrentAnimId() != 233) {
            playAnim(163, 1);
        } else {
            setAnimation(234, 1);
        }
        setState(15);
        advanceTurn();
    }

    /**
     * Gives the player XP for this sprite. A non-negative params[19] is used as given; otherwise
     * the status tests pick the amount in order. For example, a sprite that passes both the 2 and
     * 16 tests of params[6] gets 200, because the poison test comes first. actorId 5002 gives
     * nothing.
     */
    private void scheduleRecovery() {
        if (this.actorId == 5002) {
            return;
        }
        int i = 100;

        if (isFrozen()) {
            i = 50;
        } else if (isDisabled()) {
            i = 100;
        } else if (isPoisoned()) {
            i = 200;
        } else if (isPoisoned()) {
            i = 200;
        } else if (testBits(this.params[6], 16)) {
            i = 80;
        }

        // A per-sprite reward in params[19] overrides the status-based default.
        player.gainXp((this.params[19] >= 0) ? this.params[19] : i);
    }

    /**
     * Every defeat and reset path in this class ends by calling this.
     */
    static void advanceTurn() {
        Game.advanceCounter++;
    }

    /**
     * Applies a hit of damage with a hitType and returns true when the hit was taken. Kinds other
     * than 4 and 20 always get false. For kind 4 with cooldown 30, damage 12 leaves 18 and a hurt
     * reaction in state 2; damage 30 leaves 0, which counts as a defeat in state 9.
     */
    private boolean tryAction(int damage, int hitType) {
        if (this.kind == 4) {
            if (this.effect != null) {
                this.effect = null;
            }

            // A sprite that is already reset (state 15 or 16) or below zero ignores the hit.
            if (this.cooldown < 0 || this.state == 15 || this.state == 16) {
                return false;
            }

            // A frozen sprite skips the hurt animation and target drop. It only moves to 31 while
            // alive, or to 9 when defeated, and states 31 and 9 ignore further hits.
            if (isFrozen()) {
                if (this.state == 31 || this.state == 9) {
                    return false;
                }

                this.cooldown -= damage;
                if (this.cooldown > 0) {
                    Game.playSound(18);
                    playAnim(32, 1);
                    setState(31);
                } else {
                    Game.playSound(21);

                    scheduleRecovery();
                    playAnim(40, 1);
                    setState(9);

                    advanceTurn();
                }
                return true;
            }

            // hitType 1 defeats at once whatever the damage, but returns false even though the hit
            // was handled.
            if (hitType == 1) {
                Game.playSound(21);

                this.cooldown = 0;

                scheduleRecovery();
                markChildBusy();
                clearFlag(64);
                setFlag(536870912);
                if (getCurrentAnimId() != 235 && getCurrentAnimId() != 233) {
                    playAnim(163, 1);
                } else {
                    setAnimation(234, 1);
                }
                setState(15);
                advanceTurn();
                return false;
            }

            this.cooldown -= damage;

            // Any sprite held in target is destroyed on every damaging hit, not only on defeat.
            if (this.target != null)
                this.target.destroy();
            this.target = null;

            if (this.cooldown > 0) {
                Game.playSound(18);
                int busy;
                // In states 3, 5, 6 and 7 the current animation is kept and restarted at frame 1,
                // and no hurt animation plays.
                if ((busy = (this.state == 3 || this.state == 6 || this.state == 7 || this.state == 5) ? 1 : 0) != 0) {
                    this.animation.setFrame(1);
                } else {
                    int i = getCurrentAnimId();
                    // Remember the animation to return to, unless it is already a hurt animation.
                    if ((i < 112 || i >= 120) &&
                            (i < 155 || i >= 163)) {
                        // For example, id 120 is saved, but 119 or 160 is not, so the id from
                        // before the first hurt stays.
                        this.animTick = i;
                    }
                    if (damage == 0) {
                        playAnim(155, 1);
                    } else {
                        playAnim(112, 1);
                    }
                }

                this.params[9] = 5;

                // initStats may overwrite params[10] for kind 4 sprites, so it is saved here and
                // restored to keep that countdown running.
                int savedTimer = this.params[10];

                // While the player is carried, stats are seeded against the player's own target
                // instead of the player.
                initStats(player.isCarried() ? ((Sprite) player).target : (Sprite) player);

                this.params[10] = savedTimer;
                setState(2);
            } else {
                if (hitType != 7) {
                    scheduleRecovery();
                }
                Game.playSound(21);

                if (testBits(this.params[6], 4)) {
                    // Clears flag -2147483648 only when params[6] passes bit test 4.
                    clearFlag(-2147483648);
                }

                this.animTick = -1;
                if (hitType == 2) {
                    playAnim(147, 1);
                } else {
                    playAnim(56, 1);
                }
                setState(9);

                advanceTurn();

                // A positive params[16] is the id of a sprite that is moved to the defeat spot and
                // triggered.
                if (this.params[16] > 0) {
                    Sprite sprite;
                    if ((sprite = Game.findSpriteById(this.params[16])) != null) {
                        sprite.posX = this.posX;
                        sprite.posY = this.posY;
                        sprite.triggerEffect();
                    }
                }

                if (this.actorId == 5002 && activeCount > 0) {
                    activeCount--;
                }
            }

            return true;
        }
        if (this.kind == 20) {
            if (this.params[5] > 0) {
                return false;
            }

            if (this.state == 3) {
                this.cooldown -= damage;
                // Five ticks during which params[5] > 0 makes tryAction refuse hits.
                // updateBehavior counts it down, but only on ticks with no effect running.
                this.params[5] = 5;
                if (this.cooldown > 0) {
                    Game.playSound(18);
                    playAnim(72, 1);
                    setState(7);
                } else {
                    Game.playSound(21);

                    if (this.params[11] > 0) {
                        Sprite sprite;
                        if ((sprite = Game.findSpriteById(this.params[11])) != null) {
                            sprite.posX = this.posX;
                            sprite.posY = this.posY;
                            sprite.triggerEffect();
                        }
                    }
                    playAnim(72, 1);
                    setState(8);
                    advanceTurn();
                }
                return true;
            }

            // Outside state 3, a hit does no damage. The sprite plays 145, starts the relocation
            // in state 5, and spawns unit 42 at its own spot. States 5 and 6 are excluded so a
            // relocation already under way is not restarted.
            if (this.state != 5 && this.state != 6) {
                playAnim(145, 1);
                Game.playSound(39);
                setState(5);
                spawnUnit(this.posX, this.posY, 42, -1, 0, player.level - 1, -1);
            }
            return false;
        }
        return false;
    }

    /**
     * Plays sound 18 when the target's attack rectangle matches the player's. The target reference
     * itself is left as it is.
     */
    private void clearTarget() {
        if (this.target != null) {
            this.target.updateAnimation(0);
            if (Game.boundsMatch(this.target.attackRect, player.attackRect)) {
                Game.playSfx(18);
            }
        }
    }

    /**
     * Snaps onto the other sprite, requests animation 72 when poisoned and then 8, seeds stats
     * against it, and enters state 2.
     */
    private void attackUnit(Sprite other) {
        snapToSprite(other);

        if (isPoisoned()) {
            playAnim(72, -1);
        }
        playAnim(8, -1);
        initStats(other);
        setState(2);
    }

    public final boolean isDisabled() {
        return testBits(this.params[6], 32);
    }

    /**
     * Draws a bar filled in proportion to current over maximum, so maximum must be nonzero. It
     * draws nothing in game mode 20, while an effect runs, or in a menu unless flag 65536 is set.
     */
    private void drawHealthBar(Graphics graphics, int current, int maximum, int x, int y) {
        if (Game.gameMode == 20) {
            return;
        }
        if (this.effect != null || (Game.inMenu && !hasFlag(65536))) {
            return;
        }

        Game.uiLayers[4].drawFrame(graphics, 7, 0, x,
                y - 32, 0);

        // The filled part of the bar is scaled to 78 pixels.
        Game.fillArea(x - 39,
                y - 32 - 10,
                Game.barLength(5,
                        current * 78 / maximum),
                20);

        Game.uiLayers[4].drawFrame(graphics, 8, 0, x,
                y - 32, 0);

        Game.fillArea(0, 0, 800, 480);
    }

    private boolean isFrozen() {
        return testBits(this.params[6], 128);
    }

    private boolean isPoisoned() {
        return testBits(this.params[6], 2);
    }

    /**
     * Works on a 256-step circle and returns 2 × (reference mod 256) − opposite, shifted by 32.
     * For angle 0 and reference 64: opposite 128, result 64 − 64 = 0, and since 128 ≥ 64 it
     * becomes −32. The result is not wrapped back into 0 to 255.
     */
    public static int angleDifference(int angle, int reference) {
        int opposite = (angle + 128) % 256;
        int wrapped = reference % 256;
        int result = wrapped - (opposite - wrapped);

        if (opposite >= wrapped) {
            result -= 32;
        } else {
            result += 32;
        }
        return result;
    }

    /**
     * Seeds the countdowns and steering offset for the chase. Kind 20 uses slots 6 to 10, and kind
     * 27 uses the same layout shifted to slots 9 to 13. Other kinds set only params[10] and
     * params[11], from bit tests. For example, a poisoned sprite facing a kind 21 sprite ends with
     * params[10] 80 and params[11] 315.
     */
    private void initStats(Sprite other) {
        if (this.kind == 20) {
            this.params[8] = 100;

            this.params[6] = 135;

            // Positive values already in params[9] and params[10] are kept. Only used-up timers
            // are refilled to 100 and 40.
            if (this.params[9] <= 0) {
                this.params[9] = 100;
            }

            if (this.params[10] <= 0) {
                this.params[10] = 40;
            }

            this.params[7] = (Game.nextRandomSign() > 0) ? Game.turnStep : -Game.turnStep;

        } else if (this.kind == 27) {
            this.params[9] = 100;

            this.params[10] = 90;

            if (this.params[12] <= 0) {
                this.params[12] = 100;
            }

            if (this.params[13] <= 0) {
                this.params[13] = 40;
            }

            this.params[11] = (Game.nextRandomSign() > 0) ? Game.turnStep : -Game.turnStep;

        } else {
            if (testBits(this.params[6], 1)) {
                if (testBits(this.params[6], 16)) {
                    this.params[10] = 25;
                } else {
                    this.params[10] = 20;
                }

                this.params[11] = 80;

            } else if (isPoisoned()) {
                this.params[10] = 40;

                this.params[11] = 105;
            }

            // If neither bit test matched, params[10] and params[11] keep their old values, and
            // params[11] is still tripled.
            if (other.kind == 21) {
                this.params[11] *= 3;

                if (isPoisoned()) {
                    this.params[10] <<= 1;
                }
            }

            this.params[12] = (Game.nextRandomSign() > 0) ? Game.turnStep : -Game.turnStep;
        }
    }

    private void steerTowardUnit(Sprite other, int speed) {
        steerTowardPoint(other.posX, other.posY, speed);
    }

    /**
     * Points velocity at the target, scaled by speed >> 8, so speed 256 leaves the trig table
     * value as it is. Any kind except 27 stops dead when isPathClear fails.
     */
    private void steerTowardPoint(int targetX, int targetY, int speed) {
        int i;

        if (this.kind != 27 && !isPathClear(true, targetX, targetY, this.posX, this.posY)) {
            this.velX = 0;
            this.velY = 0;
            return;
        }
        i = Game.angleTo(targetX - this.posX, targetY - this.posY);

        this.velX = Game.cosOf(i) * speed >> 8;
        this.velY = Game.sinOf(i) * speed >> 8;
    }

    /**
     * Uses the angle from the other sprite to this one, so the sprite moves directly away. No path
     * check is made.
     */
    private void fleeFrom(Sprite other, int speed) {
        int angle = Game.angleTo(this.posX - other.posX, this.posY - other.posY);
        this.velX = Game.cosOf(angle) * speed >> 8;
        this.velY = Game.sinOf(angle) * speed >> 8;
    }

    /**
     * Heads toward the other sprite plus a side offset taken from kind-specific slots: 20 uses [8]
     * and [7], 27 uses [9] and [11], and others use [10] and [12].
     */
    private void pursueWithJitter(Sprite other, int speed) {
        int i = Game.angleTo(other.posX - this.posX,
                other.posY - this.posY);

        // Every tenth tick the steering offset flips to a random side.
        if (this.kind == 20) {
            // A counter of 0 also passes this test. The counter is decremented by the caller, not
            // here.
            if (this.params[8] % 10 == 0) {
                this.params[7] = (Game.nextRandomSign() > 0) ? Game.turnStep : -Game.turnStep;
            }

            i += this.params[7];
        } else if (this.kind == 27) {
            if (this.params[9] % 10 == 0) {
                this.params[11] = (Game.nextRandomSign() > 0) ? Game.turnStep : -Game.turnStep;
            }

            i += this.params[11];
        } else {
            if (this.params[10] % 10 == 0) {
                this.params[12] = (Game.nextRandomSign() > 0) ? Game.turnStep : -Game.turnStep;
            }

            i += this.params[12];
        }

        this.velX = Game.cosOf(i) * speed >> 8;
        this.velY = Game.sinOf(i) * speed >> 8;
    }

    /**
     * While an effect script exists, only the script runs each tick until it finishes. Otherwise
     * the state machine runs: 0 starts, 1 waits for the player, 2 chases and counts down, 3, 6 and
     * 7 wait for animations, 4 fires an action, 5 relocates and 8 ends.
     */
    private void updateBehavior() {
        if (this.effect != null) {
            this.effect.update();
            if (this.effect.isFinished()) {
                this.effect = null;
            }
            return;
        }

        if (this.params[5] > 0) {
            this.params[5]--;
        }

        switch (this.state) {
            case 0:
                // A positive params[3] is a script id. That path goes to state 1 without setting
                // Game.blocked.
                if (this.params[3] > 0) {
                    this.effect = new ScriptRunner();

                    int i = ScriptRunner.indexOfId(this.params[3]);
                    ScriptRunner scriptRunner = this.effect;
                    scriptRunner.loadScript(i, null);
                    this.effect.restart();
                    setState(1);
                    return;
                }
                this.velX = 0;
                this.velY = 0;

                // Game.blocked stays set until state 8 clears it.
                Game.blocked = true;
                Game.playSound(6);
                this.frameData = loadFrameData(18);
                playAnim(113, -1);
                setState(1);
                return;

            case 1: {
                int distance;
                // Engages only within distance 480 with a clear path. Entering state 2 calls
                // initStats, which refills used-up timers so the cycle can repeat.
                if ((distance = Game.spriteDistance(this, player)) <= 480
                        && isPathClear(false, this.posX, this.posY, player.posX, player.posY)) {
                    snapToSprite(player);

                    playAnim(113, -1);

                    initStats(player);

                    setState(2);
                    return;
                }
                break;
            }

            case 2: {
                snapToSprite(player);

                playAnim(113, -1);

                int distance = Game.spriteDistance(this, player);

                this.params[9]--;
                this.params[10]--;

                // params[9] is tested first, so if both reach zero on the same tick the spawn wins
                // and params[10] waits for the next cycle.
                if (this.params[9] <= 0) {
                    spawnUnit(player.posX, player.posY, 42, -1, 0, player.level - 1, -1);

                    playAnim(121, 1);

                    setState(3);
                    return;
                }
                if (this.params[10] <= 0) {
                    playAnim(129, 1);

                    setState(4);
                    return;
                }

                // Keep near the preferred distance in params[6]: circle there, else close in or back off.
                if (Game.absValue(distance - this.params[6]) <= 7) {
                    // Only ticks spent circling count params[8] down, so the side offset re-rolls
                    // at 100, 90, 80 and so on.
                    this.params[8]--;

                    pursueWithJitter(player, 256);
                } else if (distance > this.params[6]) {
                    steerTowardUnit(player, 256);
                } else {
                    fleeFrom(player, 256);
                }

                updateAnimation(0);
                boolean bool = true;
                setMoving(bool, false);

                applyVelocity();
                return;
            }

            case 3:
                if (isAnimationFinished()) {
                    playAnim(113, -1);

                    setState(1);
                    return;
                }
                break;

            case 4: {
                setDelay(1);

                Action action = Action.findAction(213, 0);

                // offset is in unshifted units, so it is shifted left by 8 before being added to
                // the position.
                int i = this.posX + (this.offset[0] << 8);
                int j = this.posY + (this.offset[1] << 8);

                // Fires on every tick of state 4 that has a nonzero offset. The sound depends on
                // the action's typeId: 203 plays 22, 204 or 213 plays 23, and 201 plays 24.
                if (action != null && (this.offset[0] != 0 || this.offset[1] != 0)) {
                    if (action.typeId == 203)
                        Game.playSound(22);

                    if (action.typeId == 204 || action.typeId == 213)
                        Game.playSound(23);

                    if (action.typeId == 201)
                        Game.playSound(24);
                    action.perform(i, j, measureDistance(i, j, player), 0, this.offset[0], this.offset[1]);
                }

                if (isAnimationFinished()) {
                    playAnim(113, -1);

                    setState(1);
                    return;
                }
                break;
            }

            case 5:
                if (isAnimationFinished()) {
                    int x = 0;
                    int y = 0;
                    boolean found = false;

                    // Try up to 20 random spots around the player for a free, on-screen place to reappear.
                    for (int attempt = 0; attempt < 20; attempt++) {
                        // Radius 135 times the trig table value around the player, at a random
                        // angle.
                        int angle = Game.randomRange(0, 256);

                        x = player.posX + Game.cosOf(angle) * 135;
                        y = player.posY + Game.sinOf(angle) * 135;

                        // The attack rectangle is moved by the same displacement as the candidate
                        // position.
                        int leftEdge = x - this.posX + this.attackRect[0];
                        int rightEdge = x - this.posX + this.attackRect[2];
                        int topEdge = y - this.posY + this.attackRect[1];
                        int bottomEdge = y - this.posY + this.attackRect[3];

                        // All four corners must fall on open 30-unit tiles after the >> 8 shift.
                        // For example, an edge at 7680 gives tile 1. The rectangle must also touch
                        // the camera rectangle.
                        if (isTileOpen((leftEdge >> 8) / 30, (topEdge >> 8) / 30)
                                && isTileOpen((rightEdge >> 8) / 30, (topEdge >> 8) / 30)
                                && isTileOpen((leftEdge >> 8) / 30, (bottomEdge >> 8) / 30)
                                && isTileOpen((rightEdge >> 8) / 30, (bottomEdge >> 8) / 30)
                                && Game.segmentHits(leftEdge, topEdge, rightEdge, bottomEdge,
                                        Game.cameraRect[0], Game.cameraRect[1],
                                        Game.cameraRect[2], Game.cameraRect[3])) {
                            found = true;
                            break;
                        }
                    }

                    // If none of the 20 tries fits, the sprite stays where it is but still plays
                    // 153.
                    if (found) {
                        this.posX = x;
                        this.posY = y;
                    }

                    playAnim(153, 1);

                    setState(6);
                    return;
                }
                break;

            case 6:
                if (isAnimationFinished()) {
                    playAnim(113, -1);

                    setState(1);
                    return;
                }
                break;

            case 7:
                if (isAnimationFinished()) {
                    playAnim(113, -1);

                    setState(1);
                    return;
                }
                break;

            case 8:
                // These lines run on every tick spent in state 8. The sprite is destroyed once it
                // is off camera or its animation has finished.
                this.level = 0;

                clearFlag(64);

                Game.blocked = false;

                Game.flushFrame();

                if (Game.boundsMatch(this.bounds, Game.cameraRect) && !isAnimationFinished()) {
                    break;
                }

                destroy();
                break;

            default:
                break;
        }
    }

    /**
     * Defeats every kind 4 sprite among the first Game.spriteCount slots, which must not be null.
     * A positive cooldown is cut to 1, so damage 55555 always takes it through the defeat path
     * unless the hit is ignored; for example, 40 becomes 1 and then −55554.
     */
    public static void resetHeroes() {
        for (int i = 0; i < Game.spriteCount; i++) {
            Sprite sprite;

            if ((sprite = Game.sprites[i]).kind == 4) {
                sprite.setFlag(81924);

                sprite.params[9] = 0;

                if (sprite.cooldown > 0) {
                    sprite.cooldown = 1;
                }
                sprite.tryAction(55555, 0);
            }
        }
    }
}
