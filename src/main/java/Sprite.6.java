/**
 * Runs a scene object as a small state machine. Its integer fields and its per-kind params array
 * hold position, speed, damage and counters. updateProjectile advances a shot by one frame. It
 * records a position trail and carries an attached sprite along. It fires follow-up actions for
 * timed orders of type 213 and 217. Then it moves the shot, tests it against the player and every
 * entry in Game.sprites, and reacts by the target's kind, until an impact or leaving the view ends
 * the shot. restart puts a sprite back into state 1 with fresh flags, links and effect.
 */
class Sprite {
    /**
     * Current step of the state machine. updateProjectile switches on it every frame, and setState
     * changes it.
     */
    int state = 0;
    private int savedState = 0;
    /**
     * The one player sprite, shared by all sprites. The collision scan treats it as index -1,
     * ahead of Game.sprites, and restart resets its link.
     */
    static Player player;
    Sprite next;
    Sprite prev;
    /**
     * A sprite carried along with this one. updateProjectile copies this sprite's position to it
     * each frame, and restart resets its link.
     */
    Sprite attached;
    private Sprite owner;
    static Sprite selected;
    static Sprite focusSprite;
    Animation animation;
    int kind;
    /**
     * Positions are scaled by 256: the tile test shifts them right by 8 before dividing by the
     * tile size of 30.
     */
    int posX;
    int posY;
    /**
     * Recomputed each frame in state 1 from the angle params[4] and speed params[7], so a direct
     * change here lasts only until the next frame, apart from the applyVelocity call made right
     * after a bounce.
     */
    int velX;
    int velY;
    /**
     * A boss passes half of this value to createMarker after it takes a hit.
     */
    int power = 0;
    /**
     * The surface that reflectAngle bounces incoming shots off, when this sprite parries, reflects
     * or guards.
     */
    int surfaceAngle = 0;
    /**
     * Bit flags changed through setFlag and clearFlag. Bit 0x8000 keeps a sprite out of the shot
     * collision scan, and a boss sets 0x30 on its companion when it changes phase.
     */
    int flags;
    /**
     * Per-kind values. For a shot: 4 is the angle, 5 selects which side it harms, 6 is the damage,
     * 7 the speed, 8 and 9 the tile origin, 10 the frame counter, 14 the shot type and 15 the
     * spread angle.
     */
    int[] params;
    /**
     * bounds[0..3] is tested against the view rectangle, and the mean of bounds[1] and bounds[3]
     * gives the vertical centre where a shot lands on a target.
     */
    int[] bounds = null;
    /**
     * This shot's box, tested against each candidate's hitBox after updateBox has refreshed both.
     */
    int[] attackRect = null;
    int[] hitBox = null;
    static int[][][][] grid;
    int[] pathData = null;
    Behavior behavior;
    /**
     * For kind 15 the value -999 keeps the sprite out of the set of targets a shot can hit.
     */
    int actorId = -1;
    private int alpha;
    private int timer;
    private int[] cache = null;
    ScriptRunner script;
    Effect effect;
    /**
     * The action that launched this shot. Its type (213, 217, 204) and its isPiercing and
     * isKnockback tests decide how the shot moves, splits and reacts on contact.
     */
    Action currentOrder;
    Action secondaryOrder;
    private static Sprite active;
    public Sprite companion;
    /**
     * Hit points. Hits lower it, and at zero or below a target takes its defeated branch.
     */
    int health = 0;
    /**
     * Position history stored as x, y pairs, newest pair first, so the array holds length / 2
     * positions.
     */
    private int[] trail;
    /**
     * The animation a target was playing before a hit reaction took over. It is not overwritten
     * while a hurt or parry animation is already playing, so the pre-hit animation is kept.
     */
    private int previousAnim;
    /**
     * States 4 and 5 of a shot restart the current animation with mode 1 whenever this is not 1,
     * so that isAnimationFinished can later report the end.
     */
    int animMode = -1;
    private int pendingAnim = -1;
    private boolean locked = false;
    private static boolean dirty2 = false;
    private static boolean paused = false;
    private static int maxFrames = 15;
    private static int defaultLife = 15;
    private static int[] origin = {0, 0, 0};

    /**
     * Returns the sprite to state 1. It clears flags 8 and 64, sets flag 16, and copies params[4]
     * into params[5]. It resets the links of the attached sprite and the player and starts
     * animation 274 with mode -1. The effect is disposed and set to null, so a second restart does
     * not dispose it again.
     */
    private void restart() {
        clearFlag(8);
        clearFlag(64);
        setFlag(16);
        params[5] = params[4];
        if (attached != null) {
            attached.resetLink();
        }
        player.resetLink();
        setAnimation(274, -1);
        if (effect != null) {
            effect.dispose();
            effect = null;
        }
        setState(1);
    }

    /**
     * One frame of a shot. The timed-order checks run before the state switch and can destroy the
     * shot first. Every early return skips the params[10]++ at the end, so that counter only
     * counts frames that finished normally.
     */
    private void updateProjectile() {
        Sprite self = this;
        // Shift the position history by one entry and store the current position in front
        if (trail != null) {
            // Runs from the last pair down to pair 1, so each pair is copied before it is
            // overwritten. With length 6: pair 2 takes pair 1, then pair 1 takes pair 0, and pair
            // 0 then gets the current position. Here i - 1 << 1 is (i - 1) * 2, because the shift
            // binds after the subtraction.
            for (int i = self.trail.length / 2 - 1; i > 0; i--) {
                self.trail[i << 1] = self.trail[i - 1 << 1];
                self.trail[(i << 1) + 1] = self.trail[(i - 1 << 1) + 1];
            }
            self.trail[0] = self.posX;
            self.trail[1] = self.posY;
        }
        // The attached sprite sits on the shot's x. Its y gets a random extra of
        // Game.randomUpTo(50), so it jitters vertically every frame.
        if (attached != null) {
            attached.posX = this.posX;
            attached.posY = this.posY + Game.randomUpTo(50);
        }
        // A type-213 order bursts once the frame counter passes its param 6. It spawns an effect
        // from params 2 and 5, launches the next action from here with this shot's side params[5],
        // and removes the shot before any movement this frame.
        if (this.currentOrder != null && this.currentOrder.type == 213 && this.params[10] > this.currentOrder.getParam(6)) {
            spawnEffect(this.posX, this.posY, this.currentOrder.getParam(2), -1, this.currentOrder.getParam(5), 103, -1);
            Action followUp;
            if ((followUp = this.currentOrder.nextAction()) != null) {
                Game.playSound(29);
                followUp.launch(this.posX, this.posY, 0, this.params[5], 0, 0);
            }
            destroy();
            return;
        }
        // A type-217 order starts its spread at frame param 6, except for side-1 shots. On exactly
        // that frame it plays animation param 5 once, and param 11 on the attached sprite when
        // that param is zero or more.
        if (this.currentOrder != null && this.currentOrder.type == 217 && this.params[10] >= this.currentOrder.getParam(6) && this.params[5] != 1) {
            clearFlag(64);
            if (this.params[10] == this.currentOrder.getParam(6)) {
                setAnimation(this.currentOrder.getParam(5), 1);
                if (attached != null && this.currentOrder.getParam(11) >= 0) {
                    attached.setAnimation(this.currentOrder.getParam(11), 1);
                }
            }
            // Every second frame fire the next shot of the spread, rotating its angle
            if (this.params[10] % 2 == 0) {
                // The step divides 256 by the shot count plus one. With param 7 equal to 3 the
                // step is 64, so params[15] grows by 64 with every follow-up launched on an even
                // frame.
                int angleStep = 256 / (this.currentOrder.getParam(7) + 1);
                Action followUp;
                if ((followUp = this.currentOrder.nextAction()) != null) {
                    followUp.launch(this.posX, this.posY, this.params[15], this.params[5], 0, 0);
                    this.params[15] += angleStep;
                }
            }
        }
        switch (state) {
            case 0:
                // State 0 is set-up. A speed of zero or less becomes 10, except for shot types 6
                // and 8. Those types are also exempt from the stop-when-still test in state 1.
                if (this.params[7] <= 0 && this.params[14] != 6 && this.params[14] != 8) {
                    this.params[7] = 10;
                }
                // Side-3 shots first play animation 0 once in state 4 and only start flying when
                // it ends.
                if (this.params[5] == 3) {
                    setAnimation(0, 1);
                    setState(4);
                    break;
                }
                // Damage varies by up to 10 percent either way, with integer truncation. Damage 40
                // with a roll of 5 adds 5 * 40 / 100 = 2, giving 42. Damage below 10 stays
                // unchanged for small rolls.
                if (this.params[6] > 0) {
                    this.params[6] += Game.randomRange(-10, 10) * this.params[6] / 100;
                }
                setState(1);
                break;
            case 1:
                // Types 6 and 8 fly only until their animation finishes. After that the condition
                // fails and control reaches destroy() below.
                if (this.params[14] != 6 && this.params[14] != 8 || !isAnimationFinished()) {
                    velX = Game.cos(this.params[4]) * this.params[7];
                    velY = Game.sin(this.params[4]) * this.params[7];
                    applyVelocity();
                    updateBox(3);
                    // The shot ends through state 3 when a non-6/8 shot stands still, or when its
                    // bounds leave the view rectangle widened by 7680 on each side. 7680 is 30 <<
                    // 8, one tile of margin in position units.
                    if (velX == 0 && velY == 0 && this.params[14] != 6 && this.params[14] != 8 || !Game.rectsOverlap(bounds[0], bounds[1], bounds[2],
                            bounds[3], Game.viewRect[0] - 7680, Game.viewRect[1] - 7680, Game.viewRect[2] + 7680, Game.viewRect[3] + 7680)) {
                        setState(3);
                        break;
                    }
                    // The scan starts with the player as the candidate. Index -1 keeps it there,
                    // and indexes 0 and up swap in Game.sprites entries.
                    Sprite other = Sprite.player;
                    updateBox(0);
                    // Index -1 stands for the player, the others are the scene's sprites
                    for (int i = -1; i < Game.spriteCount; i++) {
                        if (i >= 0) {
                            other = Game.sprites[i];
                        }
                        // Sprites with flag 0x8000, and the shot itself, are never tested.
                        if ((other.flags & 0x8000) == 0 && other != this) {
                            other.updateBox(1);
                            // The player and kind 7 can be hit only by shots of side 0, 3 or 4.
                            // The other listed kinds, and any sprite reporting hittable, container
                            // or knockable, can be hit only by side 1 or 2. Every other kind is
                            // never hit.
                            if ((other.kind != 0 && other.kind != 7
                                    ? (other.kind == 4 || other.kind == 27 || other.kind == 20 || other.kind == 8
                                    || other.kind == 15 && other.actorId != -999 || other.isHittable() || other.isContainer() || other.isKnockable()
                                    || other.kind == 26 || other.kind == 30 || other.kind == 28 || other.kind == 31
                                    || other.kind == 5 && (other.params[0] == 76 || other.params[0] == 64) || other.kind == 32
                                    || other.kind == 33 || other.kind == 11) && (this.params[5] == 1 || this.params[5] == 2)
                                    : this.params[5] == 0 || this.params[5] == 3 || this.params[5] == 4) && Game.boxesOverlap(attackRect, other.hitBox)) {
                                // A roll above 80, or a positive Game.forceCritical, makes the hit
                                // critical. The damage is then stored as 1.5 times, 40 becoming
                                // 60, so later hits by the same shot start from the raised value.
                                boolean critical = Game.randomRange(0, 100) > 80;
                                if (Game.forceCritical > 0) {
                                    critical = true;
                                }
                                if (critical) {
                                    this.params[6] = this.params[6] * 15 / 10;
                                }
                                // Inside this switch, break goes on to the impact handling after
                                // it, continue lets the shot pass through to the next candidate,
                                // and return ends the frame with the shot still alive.
                                switch (other.kind) {
                                    case 0:
                                        Sprite.player.takeHit(this.params[6], this, critical);
                                        break;
                                    case 4:
                                    case 20:
                                        // Targets of kind 4 and 20 with no health left are skipped
                                        // by the continue below. A kind-4 target with params[0] 18
                                        // and params[1] 2 only raises event 18 and counts as an
                                        // impact.
                                        if (other.health > 0) {
                                            if (other.kind == 4 && other.params[0] == 18 && other.params[1] == 2) {
                                                Game.triggerEvent(18);
                                                break;
                                            }
                                            Sprite victim = other;
                                            int grabbed;
                                            // A target in state 22 is grabbed instead of damaged.
                                            // It gets params[9] = 5, focusSprite plays a random
                                            // action, and the target goes to state 25 if bit 64 of
                                            // its params[6] is set, otherwise to state 19.
                                            if (other.state == 22) {
                                                victim.params[9] = 5;
                                                focusSprite.setAnimation(pickRandomAction(), 1);
                                                if (hasFlag(victim.params[6], 64)) {
                                                    victim.setState(25);
                                                } else {
                                                    victim.setState(19);
                                                }
                                                grabbed = 1;
                                            } else {
                                                grabbed = 0;
                                            }
                                            // Damage applies only when nothing was grabbed, and
                                            // for kind 20 only while its params[5] is zero or
                                            // less. Otherwise the hit still counts as an impact.
                                            if (grabbed == 0 && (other.kind != 20 || other.params[5] <= 0)) {
                                                int parry;
                                                // Only kind-4 targets with params[9] at zero or less
                                                // can parry, and never against shot type 1. The
                                                // chance is a roll of 40 or less while guarding,
                                                // otherwise 20 or less.
                                                if ((parry = other.kind == 4 && other.params[9] <= 0 && this.params[14] != 1 ? 1 : 0)
                                                        != 0) {
                                                    if (other.isGuarding()) {
                                                        parry = Game.randomRange(0, 100) <= 40 ? 1 : 0;
                                                    } else {
                                                        parry = Game.randomRange(0, 100) <= 20 ? 1 : 0;
                                                    }
                                                }
                                                // A parried shot bounces back off the target
                                                if (parry != 0 && !hasFlag(other.params[6], 16)
                                                        && (other.state == 1 || other.state == 2 || other.state == 3)) {
                                                    int animId;
                                                    // The animation is remembered in previousAnim only
                                                    // when it lies outside both parry ranges, 131 to 138
                                                    // and 32 to 39, so back-to-back parries keep the
                                                    // animation from before the first one.
                                                    if (((animId = other.getCurrentAnimId()) < 131 || animId >= 139)
                                                            && (animId < 32 || animId >= 40)) {
                                                        previousAnim = animId;
                                                    }
                                                    // params[9] = 5 also blocks further parries until
                                                    // the target lowers it back to zero.
                                                    other.params[9] = 5;
                                                    if (other.isGuarding()) {
                                                        Game.playSound(25);
                                                        other.playAnim(32, 1);
                                                    } else {
                                                        Game.playSound(25);
                                                        other.playAnim(131, 1);
                                                    }
                                                    // The parried shot reflects off the target's surface
                                                    // angle, reverses direction, doubles its speed (10
                                                    // becomes 20) and moves once. The return ends the
                                                    // frame, so the shot stays alive.
                                                    this.params[4] = reflectAngle(this.params[4], other.surfaceAngle);
                                                    velX = -velX;
                                                    velY = -velY;
                                                    this.params[7] <<= 1;
                                                    applyVelocity();
                                                    return;
                                                }
                                                // After damage, a kind-20 target that is in neither
                                                // state 3 nor state 7 ends the frame, and the shot
                                                // shows no impact.
                                                other.applyDamage(this.params[6], this.params[14]);
                                                if (other.kind == 20 && (other.state != 3 && other.state != 7 ? 0 : 1) == 0) {
                                                    return;
                                                }
                                                // Piercing shots leave the switch without moving.
                                                // Other shots jump to the target's x and to the
                                                // vertical centre of its bounds: bounds[1] 1000 and
                                                // bounds[3] 3000 give 2000, since >> binds after +.
                                                if (this.currentOrder != null && this.currentOrder.isPiercing()) {
                                                    break;
                                                }
                                                this.posX = other.posX;
                                                this.posY = other.bounds[1] + other.bounds[3] >> 1;
                                            }
                                            break;
                                        }
                                        continue;
                                    case 5:
                                        // For a kind-5 target with params[0] 76, a hit in state 20
                                        // moves it to state 21 with animation params[1] + 1, and
                                        // always counts as an impact.
                                        if (other.params[0] == 76) {
                                            if (other.state == 20) {
                                                other.setAnimation(other.params[1] + 1, 1);
                                                other.setState(21);
                                            }
                                            break;
                                        }
                                        // For params[0] 64 the target plays animation params[1] +
                                        // 16 and enters state 12, unless it is already in state 11
                                        // or 12. The shot passes through either way.
                                        if (other.params[0] == 64) {
                                            Sprite victim = other;
                                            if (other.state != 12 && victim.state != 11) {
                                                victim.previousAnim = victim.getCurrentAnimId();
                                                victim.playAnim(victim.params[1] + 64 - 48, 1);
                                                victim.setState(12);
                                            }
                                            continue;
                                        }
                                        // Knockback orders push a kind-5 target away and keep
                                        // flying. Type-204 orders count as an impact, and all
                                        // other orders pass through.
                                        if (this.currentOrder != null && this.currentOrder.isKnockback()) {
                                            Game.angleOf(other.posX - this.posX, other.posY - this.posY);
                                            other.pushAway();
                                            continue;
                                        }
                                        if (this.currentOrder != null && this.currentOrder.type == 204) {
                                            break;
                                        }
                                        continue;
                                    case 7:
                                        {
                                            Sprite victim = other;
                                            int staggered;
                                            // A kind-7 target with a positive params[8] is still
                                            // reacting, so the hit counts as an impact without a
                                            // new reaction.
                                            if (other.params[8] > 0) {
                                                staggered = 0;
                                                break;
                                            }
                                            // A living target plays the hurt animation at 49 plus
                                            // its offset and sets params[8] to 5. previousAnim is
                                            // kept while the current animation is already in the
                                            // hurt range 49 to 56 plus that offset. A target with
                                            // no health plays 65 plus the offset and enters state
                                            // 5.
                                            if (victim.health > 0) {
                                                int animId = victim.getCurrentAnimId();
                                                int hurtStart = 49 + victim.animOffset();
                                                int hurtEnd = 57 + victim.animOffset();
                                                if (animId < hurtStart || animId >= hurtEnd) {
                                                    victim.previousAnim = animId;
                                                }
                                                victim.playAnim(hurtStart, 1);
                                                victim.params[8] = 5;
                                            } else {
                                                victim.previousAnim = -1;
                                                victim.playAnim(65 + victim.animOffset(), 1);
                                                victim.setState(5);
                                            }
                                            staggered = 1;
                                            break;
                                        }
                                    case 11:
                                        // Deflect the hit object in the shot's direction
                                        if (this.params[5] == 1 && this.currentOrder != null && !this.currentOrder.isPiercing()) {
                                            // The struck object takes the shot's angle and three
                                            // times its own speed (10 becomes 30). It becomes a
                                            // side-1 object, so the target filter now lets it hit
                                            // the same kinds a side-1 shot can.
                                            other.params[4] = this.params[4];
                                            other.params[7] *= 3;
                                            other.velX = Game.cos(other.params[4]) * other.params[7];
                                            other.velY = Game.sin(other.params[4]) * other.params[7];
                                            other.applyVelocity();
                                            other.params[5] = 1;
                                            other.clearFlag(64);
                                        }
                                        break;
                                    case 15:
                                        // Knockback orders push a kind-15 target along the line
                                        // from the shot. Any hit on kind 15 ends the frame without
                                        // an impact.
                                        if (this.currentOrder != null && this.currentOrder.isKnockback()) {
                                            other.knockToward(Game.angleOf(other.posX - this.posX, other.posY - this.posY));
                                        }
                                        return;
                                    case 17:
                                        // Kind 17 only gets here through isHittable, isContainer
                                        // or isKnockable. A container is opened once, and a later
                                        // hit leaves it open.
                                        if (other.isContainer()) {
                                            if (!other.isOpened()) {
                                                other.open();
                                            }
                                            break;
                                        }
                                        // A knockable target clears bit 0 of params[14] and is
                                        // thrown at speed 10 along the line from the shot. Here
                                        // cos * 5 << 1 is (cos * 5) * 2. It then enters state 13
                                        // with params[13] set to 8.
                                        if (this.currentOrder != null && other.isKnockable()) {
                                            other.params[14] &= ~1;
                                            int angle = Game.angleOf(other.posX - this.posX, other.posY - this.posY);
                                            other.velX = Game.cos(angle) * 5 << 1;
                                            other.velY = Game.sin(angle) * 5 << 1;
                                            other.params[13] = 8;
                                            other.setState(13);
                                        }
                                        break;
                                    case 26:
                                        // A target that is not immune breaks open only in state 1
                                        // and only under a type-204 order. Knockback orders end
                                        // the frame, other orders count as an impact, and immune
                                        // targets let the shot pass.
                                        if (!other.isImmune()) {
                                            Action order = this.currentOrder;
                                            Sprite victim = other;
                                            switch (other.state) {
                                                case 1:
                                                    if (order != null && order.type == 204) {
                                                        victim.breakOpen();
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (this.currentOrder != null && this.currentOrder.isKnockback()) {
                                                return;
                                            }
                                            break;
                                        }
                                        continue;
                                    case 27:
                                        // A kind-27 target with params[9] at zero or less is
                                        // damaged when hasAnyTarget is false. Otherwise it resets
                                        // params 25 and 26, sets params[23] to 255 and enters
                                        // state 7.
                                        if (other.params[9] <= 0) {
                                            if (!hasAnyTarget()) {
                                                if (other.applyDamage(this.params[6], this.params[14])) {}
                                                break;
                                            }
                                            other.params[25] = 0;
                                            other.params[26] = 0;
                                            other.params[23] = 255;
                                            other.setState(7);
                                        }
                                        break;
                                    case 28:
                                        // Bit 4 of the target's params[5] blocks the effect.
                                        // Type-204 orders pass the real damage and critical flag
                                        // to onHealthChanged, and others pass zero damage.
                                        if (!hasFlag(other.params[5], 4)) {
                                            if (this.currentOrder != null && this.currentOrder.type == 204) {
                                                other.onHealthChanged(this.params[6], this.params[14], critical);
                                                break;
                                            }
                                            other.onHealthChanged(0, this.params[14], false);
                                        }
                                        break;
                                    case 30:
                                        // A kind-30 target in state 1 falls to state 2 with
                                        // animation 8 against piercing orders, or to state 3 with
                                        // animation 24 against type-204 orders. Either way the
                                        // player scores params[7], or 300 when it is negative.
                                        // Other orders pass through.
                                        if (this.currentOrder != null && this.currentOrder.isPiercing()) {
                                            Sprite victim = other;
                                            if (other.state == 1) {
                                                victim.setState(2);
                                                victim.playAnim(8, 1);
                                                Sprite.player.addScore(victim.params[7] >= 0 ? victim.params[7] : 300);
                                                victim.health = 0;
                                            }
                                            break;
                                        }
                                        if (this.currentOrder != null && this.currentOrder.type == 204) {
                                            Sprite victim = other;
                                            if (other.state == 1) {
                                                victim.setState(3);
                                                victim.playAnim(24, 1);
                                                Sprite.player.addScore(victim.params[7] >= 0 ? victim.params[7] : 300);
                                                victim.health = 0;
                                            }
                                            break;
                                        }
                                        continue;
                                    case 31:
                                        // When the toggle succeeds and params[8] holds a positive
                                        // id, the sprite with that id is toggled the opposite way.
                                        if (other.tryToggle(true) && other.params[8] > 0) {
                                            Sprite linked;
                                            (linked = Game.findSpriteById(other.params[8])).tryToggle(false);
                                        }
                                        break;
                                    case 32:
                                        {
                                            Sprite attacker = this;
                                            Sprite victim = other;
                                            // A hit removes the target's script.
                                            if (other.script != null) {
                                                victim.script = null;
                                            }
                                            // Heavy targets, with params[19] equal to 1, take a
                                            // fixed 12 from side-2 shots and 50 from all others,
                                            // instead of the shot's damage.
                                            int heavy = victim.params[19] == 1 ? 1 : 0;
                                            int reflected;
                                            switch (victim.state) {
                                                case 1:
                                                    {
                                                        if (heavy != 0) {
                                                            victim.health -= attacker.params[5] == 2 ? 12 : 50;
                                                        } else {
                                                            victim.health -= attacker.params[6];
                                                        }
                                                        // Example: health 60 and damage 40 leave 20, so the
                                                        // target plays animation 72 and enters state 5.
                                                        // Reaching zero sets health to exactly 0 and moves
                                                        // to state 6.
                                                        if (victim.health > 0) {
                                                            Game.playSound(18);
                                                            victim.playAnim(72, 1);
                                                            victim.setState(5);
                                                            reflected = 0;
                                                            break;
                                                        }
                                                        victim.health = 0;
                                                        Game.playSound(21);
                                                        // A defeat scores params[18], or 1000 when it is
                                                        // negative. A heavy target also gets flag bit 29 and
                                                        // animation 185.
                                                        Sprite.player.addScore(victim.params[18] >= 0 ? victim.params[18] : 1000);
                                                        if (heavy != 0) {
                                                            victim.setFlag(536870912);
                                                            victim.playAnim(185, 1);
                                                        } else {
                                                            victim.playAnim(80, 1);
                                                        }
                                                        victim.setState(6);
                                                        notifyDefeat();
                                                        Sprite drop;
                                                        // A positive params[11] names a sprite that is moved
                                                        // to the defeated target's position and made to
                                                        // appear.
                                                        if (victim.params[11] > 0 && (drop = Game.findSpriteById(victim.params[11])) != null) {
                                                            drop.posX = victim.posX;
                                                            drop.posY = victim.posY;
                                                            drop.appear();
                                                        }
                                                        reflected = 0;
                                                        break;
                                                    }
                                                // A target in state 10 reflects the shot: it plays
                                                // animation 64 and goes to state 9, while the shot
                                                // bounces back at double speed and the frame ends.
                                                case 10:
                                                    victim.playAnim(64, 1);
                                                    victim.setState(9);
                                                    attacker.params[4] = reflectAngle(attacker.params[4], victim.surfaceAngle);
                                                    attacker.velX = -attacker.velX;
                                                    attacker.velY = -attacker.velY;
                                                    attacker.params[7] <<= 1;
                                                    attacker.applyVelocity();
                                                    reflected = 1;
                                                    break;
                                                default:
                                                    reflected = 0;
                                                    break;
                                            }
                                            if (reflected != 0) {
                                                return;
                                            }
                                            break;
                                        }
                                    case 33:
                                        {
                                            boolean wasCritical = critical;
                                            Sprite attacker = this;
                                            Sprite boss = other;
                                            int damage = attacker.params[6];
                                            int beam;
                                            // Only type-217 orders count as a beam. Other shots
                                            // against a guarded boss only affect the guard: it is
                                            // dropped when its health is gone, otherwise it plays
                                            // animation 3.
                                            if ((beam = attacker != null && attacker.currentOrder != null && attacker.currentOrder.type == 217 ? 1 : 0) == 0
                                                    && boss.hasGuard()) {
                                                Sprite guarded = boss;
                                                if (boss.attached.health <= 0) {
                                                    guarded.dropGuard();
                                                } else {
                                                    guarded.attached.setAnimation(3, 1);
                                                }
                                            } else if (boss.params[31] <= 0
                                                    && (boss.state == 5 || boss.state == 8 || boss.state == 7 || beam != 0)) {
                                                // A boss takes damage only while params[31] is zero
                                                // or less and it is in state 5, 7 or 8, or the shot
                                                // is a beam. In phase 0 each hit sets a 30-frame
                                                // wait in params[31], unless the hit reaches the
                                                // health floor.
                                                if (boss.params[30] == 0) {
                                                    boss.health -= damage;
                                                    Game.playSound(18);
                                                    // Health floor reached: run the boss's script and enter the next phase
                                                    if (boss.health <= boss.params[6] / 10) {
                                                        boss.health = boss.params[6] / 10;
                                                        // The global runner is replaced before the script id
                                                        // is looked up, so an id that is not found still
                                                        // leaves a new runner with nothing loaded.
                                                        Game.scriptRunner = new ScriptRunner();
                                                        int scriptIndex;
                                                        if ((scriptIndex = ScriptRunner.indexOfId(boss.params[18])) >= 0) {
                                                            ScriptRunner runner = Game.scriptRunner;
                                                            int index = scriptIndex;
                                                            ScriptRunner sameRunner = runner;
                                                            runner.loadScript(index, null);
                                                            Game.scriptRunner.restart();
                                                        }
                                                        // params[30] = 1 marks the second phase. From then
                                                        // on only the beam branch below reacts to hits.
                                                        boss.params[30] = 1;
                                                        boss.setState(1);
                                                        if (boss.companion != null) {
                                                            boss.companion.flags |= 0x30;
                                                        }
                                                        notifyBossPhase();
                                                        int[] bossParams = boss.params;
                                                        int[] bossParams2 = boss.params;
                                                        // params 24 to 26 are cleared through the aliases of
                                                        // the same array, then the scene is refreshed.
                                                        boss.params[26] = 0;
                                                        bossParams2[25] = 0;
                                                        bossParams[24] = 0;
                                                        Game.refreshSprites();
                                                    } else {
                                                        boss.params[31] = 30;
                                                    }
                                                    // With about even odds the boss jumps to the player
                                                    // and drops a marker of type 16 or 17 at its new
                                                    // position, with half its power.
                                                    if (Game.randomBetween(0, 100) < 50) {
                                                        boss.snapToSprite(Sprite.player);
                                                        if (Game.randomBetween(0, 100) % 2 == 0) {
                                                            int x = boss.posX;
                                                            int y = boss.posY;
                                                            int halfPower = boss.power / 2;
                                                            int markerY = y;
                                                            int markerX = x;
                                                            createMarker(x, markerY, 16, 2, halfPower);
                                                        } else {
                                                            int x = boss.posX;
                                                            int y = boss.posY;
                                                            int halfPower = boss.power / 2;
                                                            int markerY = y;
                                                            int markerX = x;
                                                            createMarker(x, markerY, 17, 3, halfPower);
                                                        }
                                                    }
                                                } else if (boss.params[30] == 1 && attacker.currentOrder != null && attacker.currentOrder.type == 217) {
                                                    // In phase two a beam hit plays animation 48 and
                                                    // sets state 13, and releases a type-18 child when
                                                    // one can be created.
                                                    boss.playAnim(48, 1);
                                                    boss.setState(13);
                                                    if (boss.tryCreateChild(18, boss.posX, boss.posY)) {
                                                        boss.releaseChild();
                                                    }
                                                }
                                            }
                                            int beamHit;
                                            // Non-beam shots that meet a guard bounce back with an
                                            // effect and end the frame. All other boss hits count
                                            // as an impact.
                                            if ((beamHit = this.currentOrder != null && this.currentOrder.type == 217 ? 1 : 0) == 0 && other.hasGuard()) {
                                                spawnEffect(this.posX, this.posY, 20, -1, 31, 110, -1);
                                                this.params[4] = reflectAngle(this.params[4], other.surfaceAngle);
                                                velX = -velX;
                                                velY = -velY;
                                                this.params[7] <<= 1;
                                                applyVelocity();
                                                return;
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                // The impact handling. Side-3 and side-4 shots play their end
                                // animation, and other shots except type 8 spawn the order's
                                // impact. That last branch needs currentOrder to be set.
                                if (this.currentOrder == null || !this.currentOrder.isPiercing()) {
                                    if (this.params[5] == 3) {
                                        setAnimation(3, 1);
                                    } else if (this.params[5] == 4) {
                                        setAnimation(30, 1);
                                    } else if (this.params[14] != 8) {
                                        this.currentOrder.spawnImpact(this.posX, this.posY, this.params[4]);
                                    }
                                    // The break leaves the whole target scan, so a non-piercing
                                    // shot hits at most one sprite per frame. While hasAnyTarget
                                    // holds, a kind-27 hit leaves the shot flying.
                                    if (other.kind == 27 && hasAnyTarget()) {
                                        break;
                                    }
                                    Game.doScreenFlash(0, 4, 2);
                                    setState(5);
                                    break;
                                }
                                // Piercing shots flash the screen and keep scanning, so they can
                                // hit every overlapping sprite in the same frame.
                                Game.doScreenFlash(0, 4, 2);
                            }
                        }
                    }
                    // Piercing shots and type 8 ignore walls.
                    if (this.currentOrder != null && this.currentOrder.isPiercing() || this.params[14] == 8) {
                        Game.doScreenFlash(0, 4, 2);
                        break;
                    }
                    // Stop the shot when it runs into a blocked tile
                    if (!isTileFree(((this.posX >> 8) - this.params[8]) / 30, ((this.posY >> 8) - this.params[9]) / 30)) {
                        Game.doScreenFlash(0, 4, 2);
                        if (this.params[5] == 3) {
                            setAnimation(3, 1);
                            setState(5);
                            break;
                        }
                        if (this.params[5] == 4) {
                            setAnimation(15, 1);
                            setState(5);
                            break;
                        }
                        // Other shots show the impact and go to state 2, which moves to state 3
                        // and is destroyed in the frame after that, so the impact gets two more
                        // frames on screen.
                        this.currentOrder.spawnImpact(this.posX, this.posY, this.params[4]);
                        setState(2);
                    }
                    break;
                }
                // Reached only by a type-6 or type-8 shot whose animation has finished.
                destroy();
                return;
            // A one-frame pause before removal.
            case 2:
                setState(3);
                break;
            case 3:
                destroy();
                break;
            case 4:
                // Waits for the launch animation of a side-3 shot, then switches to animation 1
                // and flies in state 1.
                if (animMode != 1) {
                    setAnimation(getCurrentAnimId(), 1);
                }
                if (isAnimationFinished()) {
                    setAnimation(1, -1);
                    setState(1);
                }
                break;
            case 5:
                // Lets the impact animation play out before the shot is removed.
                if (animMode != 1) {
                    setAnimation(getCurrentAnimId(), 1);
                }
                if (isAnimationFinished()) {
                    destroy();
                }
                break;
            default:
                break;
        }
        // Counts completed frames. The timed 213 and 217 checks compare it against their order's
        // param 6.
        this.params[10]++;
    }
}
