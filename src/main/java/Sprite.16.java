/**
 * Sprite is one game actor: fixed-point position, velocity, animation, a numbered behaviour state
 * and a params array of per-kind integers, plus links to other sprites (target, neighbor, owner,
 * child). tick runs a boss-style state machine once per frame. It keeps attached sprites in step,
 * counts timers held in params, chooses an attack from the player's distance and those timers, and
 * steps through states until state 14 destroys the sprite. prepareSaveBuffer, saveState and
 * loadState must run in that order: the first allocates pendingIndices, the second copies fields
 * into it, and the third restores them and relinks cross-sprite references by kind. The static
 * fields (player, attackTarget, fallbackTarget, currentUnit, attackSoundPlayed) are shared by
 * every sprite.
 */
class Sprite {

    /**
     * Behaviour state read by the switch in tick; 0 is the entry state and 14 ends with destroy()
     * once its animation finishes.
     */
    int state = 0;
    static PlayerUnit player;
    Sprite left;
    Sprite child;
    /**
     * tick places this overlay sprite on this sprite's position every frame; loadState relinks it
     * for kind 7 from the actor id in params[6].
     */
    Sprite target;
    /**
     * Created once in state 0, then kept at this sprite's x and y - 1 with a copy of its flags at
     * the end of every full tick.
     */
    Sprite neighbor;
    private Sprite carried;
    static Sprite focusedSprite;
    static Sprite attackTarget;
    static Sprite fallbackTarget;
    static Sprite currentUnit;
    Point route;
    static boolean enabled = true;
    int kind;
    int x;
    int y;
    private int baseX;
    private int baseY;
    int velocityX;
    int velocityY;
    int screenX;
    int screenY;
    int direction = 0;
    int auxValue = 0;
    int flags;
    /**
     * Slots used by tick: 5 script id, 7..17 route ids, 20 shadow countdown, 21 activity total,
     * 22/23 previous and current route, 24..26 frames since each ranged attack, 27/28 aimed
     * position, 29 attack-started mark, 30 divisor step for every threshold in state 1, 31 plain
     * countdown.
     */
    int[] params;
    int[] bounds = null;
    int[] box = null;
    int[] hitBox = null;
    int[] damageBox = null;
    static int[][][][] grid;
    int[][][] frameData;
    /**
     * Filled by setPhase; states 5, 7 and 8 treat a non-zero offset as the frame on which their
     * attack takes effect.
     */
    int[] offset = null;
    int level;
    Animation animation;
    int actorId = -1;
    private int alpha;
    private int cooldown;
    ScriptRunner effect;
    Action currentOrder;
    Animation shadowSprite;
    Animation overlay2;
    public Sprite owner;
    int auxState = 0;
    FloatingText overlay;
    /**
     * tick treats -1 the same as a finished animation, so every "animation done" check also passes
     * when no loop count is set.
     */
    int loopCount = -1;
    private int attackCounter;
    private static boolean paused = false;
    private static boolean dirty2 = false;
    /**
     * Static, so one latch is shared by all sprites; it lets state 5 play its sound once per
     * attack and is cleared when that attack ends.
     */
    private static boolean attackSoundPlayed = false;
    /**
     * Save buffer: slots 0..11 hold fixed fields and slots 12 onward hold a copy of params.
     */
    private int[] pendingIndices;

    /**
     * Runs one frame for this sprite: first attached sprites and counters, then the state switch,
     * then the neighbor sync.
     */
    private void tick() {
        Sprite sprite = this;
        // The target overlay follows this sprite; when its animation 0 or 3 finishes it switches
        // to animation 1 with loop count -1.
        if (sprite.target != null) {
            sprite.target.x = sprite.x;
            sprite.target.y = sprite.y;
            if (sprite.target.isAnimationFinished()) {
                switch (sprite.target.getCurrentAnimId()) {
                    case 0:
                    case 3:
                        sprite.target.setAnimation(1, -1);
                        break;
                    default:
                        break;
                }
            }
        }
        // The countdown in params[20] only runs while there is no target or the target is on
        // animation 2; spawnShadow is then called on every tick that the count is at or below
        // zero.
        if (sprite.target == null || sprite.target.getCurrentAnimId() == 2) {
            sprite.params[20]--;
            if (sprite.params[20] <= 0) {
                sprite.spawnShadow();
            }
        }
        if (sprite.target != null) {
            // Bit 16 on the target is set only during the moving, attacking, grabbing and dying
            // states (3, 5, 7, 8, 13, 14) and cleared otherwise.
            if (sprite.state == 3 || sprite.state == 14 || sprite.state == 13 || sprite.state == 5 || sprite.state == 7 || sprite.state == 8) {
                sprite.target.setFlag(16);
            } else {
                sprite.target.clearFlag(16);
            }
        }
        // While a script runs it owns the sprite: the rest of tick is skipped, including the state
        // switch and the neighbor sync, until the script finishes.
        if (this.effect != null) {
            this.effect.update();
            if (this.effect.isFinished()) {
                this.effect = null;
            }
            return;
        }
        if (params[31] > 0) {
            params[31]--;
        }
        if (overlay != null) {
            overlay.tick();
        }
        // These three timers only advance outside state 0; state 1 compares them with its
        // thresholds and each attack resets its own timer to 20.
        if (state != 0) {
            params[24]++;
            params[25]++;
            params[26]++;
        }
        int routeIndex = -1;
        updateScreenPosition();
        // Phase 0 is selected before offset is read, so originX and originY are this sprite's
        // anchor point on screen.
        setPhase(0);
        int originX = screenX + offset[0];
        int originY = screenY + offset[1];
        // Every state except 10 keeps an owner line sprite with bits 16 and 32 (48) set; states 5
        // and 10 clear those bits while they draw the line.
        if (owner != null) {
            owner.flags |= 48;
        } else {
            if (state != 10) {
                owner = createUnit(0, 0, 0, 0, 16777215);
                owner.flags |= 48;
            }
        }
        // Any active state other than 14 registers this sprite as Game.activeBoss and switches the
        // HUD to mode 6.
        if (state != 0 && state != 14) {
            Game.activeBoss = this;
            Game.setHudMode(6);
        }
        switch (state) {
            case 0: {
                spawnShadow();
                // With a script id the sprite loads and restarts that script and goes to state 1;
                // the early return in tick keeps state 1 from running until the script is
                // finished.
                if (params[5] > 0) {
                    this.effect = new ScriptRunner();
                    int scriptId = ScriptRunner.indexOfId(params[5]);
                    ScriptRunner runner = this.effect;
                    int scriptIndex = scriptId;
                    ScriptRunner sameRunner = runner;
                    runner.loadScript(scriptIndex, null);
                    this.effect.restart();
                    setState(1);
                    return;
                } else {
                    params[30] = 0;
                    // roll route slots 7..17 until one holds a valid route
                    for (; routeIndex < 0; routeIndex = params[7 + Game.randomRange(0, 10)]) {
                    }
                    // params[22] = -1 means no earlier route yet; state 2 shifts params[23] into
                    // params[22] before it picks the next route.
                    params[22] = -1;
                    params[23] = routeIndex;
                    route = Game.getRoute(routeIndex);
                    clearMovement();
                    frameData = loadFrameData(72);
                    snapToSprite(player);
                    playAnim(40, 1);
                    setState(12);
                    if (neighbor == null) {
                        neighbor = createProjectile(x, y - 1, 77, -1, getCurrentAnimId(), level, -1);
                        neighbor.flags = flags;
                    }
                }
                break;
            }
            // Choice order each idle frame: close range (distance under 15360) first, then the
            // state 8, 7 and 5 attacks by their timers, and otherwise a move once params[21]
            // passes its limit.
            case 1: {
                params[21]++;
                snapToSprite(player);
                playAnim(0, -1);
                int distance;
                if ((distance = Game.distance((player).x - x, (player).y - y)) < 15360) {
                    playAnim(64, 1);
                    setState(6);
                } else {
                    // Worked example with params[30] = 0: state 8 needs params[26] > 350 and
                    // params[21] < 70, then adds 30 to params[21]. With params[30] = 1 the integer
                    // divisions give 175, 15 and 50, so params[21] must be below 35.
                    if (params[26] > 350 / (params[30] + 1) && params[21] + 30 / (params[30] + 1) < 100 / (params[30] + 1)) {
                        params[21] += 30 / (params[30] + 1);
                        faceTarget(Game.anchor.x, Game.anchor.y);
                        playAnim(80, 1);
                        setState(8);
                        params[26] = 20;
                        params[29] = 0;
                        spawnUnit(x, y, 74, -1, 12 + direction, level + 1, -1);
                    } else {
                        if (params[25] > 100 / (params[30] + 1) && params[21] + 30 / (params[30] + 1) < 100 / (params[30] + 1)) {
                            params[21] += 30 / (params[30] + 1);
                            faceTarget(Game.anchor.x, Game.anchor.y);
                            playAnim(72, 1);
                            setState(7);
                            params[25] = 20;
                            params[29] = 0;
                        } else {
                            if (params[24] > 120 / (params[30] + 1) && params[21] + 30 / (params[30] + 1) < 100 / (params[30] + 1)) {
                                params[21] += 30 / (params[30] + 1);
                                faceTarget(Game.anchor.x, Game.anchor.y);
                                playAnim(56, 1);
                                setState(5);
                                // The player's position is stored here because state 5 aims at
                                // this fixed point and not at where the player moves later.
                                params[27] = (player).x;
                                params[28] = (player).y;
                                params[24] = 20;
                                spawnUnit(x, y, 10, -1, 13 + direction, level + 1, -1);
                                spawnUnit((player).x, (player).y, 2, -1, 76, level - 1, -1);
                            } else {
                                // When params[21] passes its limit (100, or 50 once params[30] is
                                // 1) it is reset and the sprite leaves by way of state 2.
                                if (params[21] > 100 / (params[30] + 1)) {
                                    params[21] = 0;
                                    playAnim(8, 1);
                                    setState(2);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                if (loopCount == -1 || isAnimationFinished()) {
                    // Because params[23] is set to -1 before the loop, the draw only rejects
                    // negative ids and the route just left (now in params[22]), so at least two
                    // distinct valid ids must be reachable.
                    params[22] = params[23];
                    params[23] = -1;
                    // pick a route different from the last two
                    for (; routeIndex < 0 || routeIndex == params[22] || routeIndex == params[23]; routeIndex = params[7 + Game.randomRange(0, 10)]) {
                    }
                    route = Game.getRoute(routeIndex);
                    faceTarget(route.x, route.y);
                    playAnim(16, -1);
                    setState(3);
                }
                break;
            }
            case 3: {
                for (int phase = 1; phase < 4; phase++) {
                    // phase % 2 matches the frame's parity, so odd frames spawn particles for
                    // phases 1 and 3 and even frames for phase 2 only; offset << 8 turns the pixel
                    // offset into the 8-bit fixed-point world position.
                    if (phase % 2 == Game.frameCount % 2) {
                        setPhase(phase);
                        Sprite particle;
                        (particle = spawnUnit(x + (offset[0] << 8), y + (offset[1] << 8), 55, -1, Game.randomRange(0, 1), level, -1)).velocityX = Game.toFixed(Game.randomRange(-5, 5));
                        particle.velocityY = Game.toFixed(-Game.randomRange(5, 10));
                        particle.setFlag(81924);
                    }
                }
                // moveTowards advances at most 3840 per call and returns true on arrival, which
                // ends the move with the landing animation of state 4.
                if (moveTowards(route.x, route.y, 3840)) {
                    faceTarget(Game.anchor.x, Game.anchor.y);
                    playAnim(24, 1);
                    setState(4);
                    break;
                }
                break;
            }
            case 4: {
                if (loopCount == -1 || isAnimationFinished()) {
                    faceTarget(Game.anchor.x, Game.anchor.y);
                    playAnim(0, -1);
                    setState(1);
                    break;
                }
                break;
            }
            case 5: {
                // The line and the sound begin only on animation frames that carry a phase offset.
                if ((offset[0] != 0 || offset[1] != 0) && !attackSoundPlayed) {
                    Game.playSound(38);
                    attackSoundPlayed = true;
                }
                if (offset[0] == 0 && offset[1] == 0) {
                    owner.flags |= 48;
                } else {
                    // Adding -49 with & clears bits 16 and 32 (48 = 16 + 32), the reverse of the
                    // |= 48 used while idle.
                    owner.flags &= -49;
                }
                // The aimed point is params[27/28] shifted from fixed-point to pixels, corrected
                // by the animation offset and 30 pixels up; the ray of length 480 is then clipped
                // against the 800 by 480 screen rectangle.
                int angle = Game.angleTo((params[27] >> 8) - Animation.offsetX(2) - originX, (params[28] >> 8) - Animation.offsetY(2) - 30 - originY);
                int clip;
                if ((clip = Game.clipLine(originX, originY, originX + Game.fromFixed(Game.cos(angle) * 480), originY + Game.fromFixed(Game.sin(angle) * 480), 0, 0, 800, 480)) == 2) {
                    owner.setBounds(originX, originY, Game.clipPoints[0][0], Game.clipPoints[0][1]);
                } else if (clip == 4) {
                    int dx1 = Game.clipPoints[0][0] - originX;
                    int dy1 = Game.clipPoints[0][1] - originY;
                    int dx2 = Game.clipPoints[1][0] - originX;
                    int dy2 = Game.clipPoints[1][1] - originY;
                    if (Game.pointInRect(originX, originY, 0, 0, 800, 480)) {
                        if (Game.abs(Game.angleTo(dx1, dy1) - angle) < Game.abs(Game.angleTo(dx2, dy2) - angle)) {
                            owner.setBounds(originX, originY, Game.clipPoints[0][0], Game.clipPoints[0][1]);
                        } else {
                            owner.setBounds(originX, originY, Game.clipPoints[1][0], Game.clipPoints[1][1]);
                        }
                    } else if (Game.distance(dx1, dy1) > Game.distance(dx2, dy2)) {
                        owner.setBounds(originX, originY, Game.clipPoints[0][0], Game.clipPoints[0][1]);
                    } else {
                        owner.setBounds(originX, originY, Game.clipPoints[1][0], Game.clipPoints[1][1]);
                    }
                } else {
                    // Any other clip result leaves the line with bits 48 set, as while idle.
                    owner.flags |= 48;
                }
                if (loopCount == -1 || isAnimationFinished()) {
                    attackSoundPlayed = false;
                    faceTarget(Game.anchor.x, Game.anchor.y);
                    playAnim(0, -1);
                    setState(1);
                    break;
                }
                break;
            }
            // Close-range state: every frame until the animation ends, the damage box is tested
            // against the player's hit box and a hit calls takeHit(100, this).
            case 6: {
                if (loopCount == -1) {
                    setAnimation(getCurrentAnimId(), 1);
                }
                if (loopCount == -1 || isAnimationFinished()) {
                    faceTarget(Game.anchor.x, Game.anchor.y);
                    playAnim(0, -1);
                    setState(1);
                    break;
                }
                updateAnimation(2);
                if (Game.intersects(damageBox, (player).hitBox)) {
                    (player).takeHit(100, this);
                }
                break;
            }
            case 7: {
                // On a frame with a phase offset: five rays, starting 64 angle units from the
                // direction to the player and 32 apart, so they span -64 to +64. Each ray has up
                // to 10 flames 25 units apart and stops at the first point where isBlockedAt
                // returns false.
                if (offset[0] != 0 || offset[1] != 0) {
                    Game.playSound(29);
                    Sprite self = this;
                    int angle = Game.angleTo((player).x - self.x, (player).y - self.y);
                    angle -= 64;
                    Sprite previous = null;
                    // five rays fanning out towards the player, each a chain of flames
                    for (int ray = 0; ray < 5; ray++) {
                        for (int step = 0; step < 10; step++) {
                            int px = self.x + Game.cos(angle) * step * 25;
                            int py = self.y + Game.sin(angle) * step * 25;
                            if (!self.isBlockedAt(px, py)) {
                                break;
                            }
                            // nextRandom is taken absolute before % 3, so animId is 142, 145 or
                            // 148.
                            int animId = 142 + Game.abs(Game.nextRandom()) % 3 * 3;
                            Sprite flame;
                            (flame = createProjectile(px, py, 47, -1, animId, self.level, -1)).setAnimation(animId, 1);
                            flame.setFlag(4);
                            // Flames in a ray form a chain: each later flame targets the one
                            // before it and the first flame has params[5] = 20.
                            if (previous != null) {
                                flame.target = previous;
                            } else {
                                flame.params[5] = 20;
                            }
                            previous = flame;
                        }
                        angle += 32;
                        previous = null;
                    }
                }
                if (loopCount == -1 || isAnimationFinished()) {
                    faceTarget(Game.anchor.x, Game.anchor.y);
                    playAnim(0, -1);
                    setState(1);
                    break;
                }
                break;
            }
            case 8: {
                // On a frame with a phase offset, params[29] is marked and Action 217 starts at
                // the world position under this sprite's screen origin, aimed through a sprite
                // made at Game.anchor.
                if (offset[0] != 0 || offset[1] != 0) {
                    params[29] = 1;
                    currentOrder = Action.create(217, 0);
                    Game.playSound(23);
                    int[] worldPos = screenToWorld(originX, originY);
                    currentOrder.start(worldPos[0], worldPos[1], createSprite(worldPos[0], worldPos[1], Game.anchor), 0, offset[0], offset[1]);
                }
                if (loopCount == -1 || isAnimationFinished()) {
                    faceTarget(Game.anchor.x, Game.anchor.y);
                    playAnim(0, -1);
                    setState(1);
                }
                break;
            }
            case 9: {
                if (loopCount == -1 || isAnimationFinished()) {
                    faceTarget(Game.anchor.x, Game.anchor.y);
                    playAnim(0, -1);
                    setState(1);
                    // Setting params[30] to 1 halves every threshold used by state 1 from then on.
                    params[30] = 1;
                }
                break;
            }
            case 10: {
                // getFrame() % 128 selects windows: at 95..102 with the animation finished the
                // line sprite is dropped and animation 111 starts; 103..126 draw the line.
                if (animation.getFrame() % 128 >= 95 && animation.getFrame() % 128 < 103 && isAnimationFinished()) {
                    if (owner != null) {
                        owner.destroy();
                        owner = null;
                    }
                    snapToSprite(player);
                    playAnim(111, -1);
                }
                if (animation.getFrame() % 128 >= 103 && animation.getFrame() % 128 < 127) {
                    if (owner != null) {
                        owner.flags &= -49;
                    }
                    // A deflecting player bends the line to the deflector's screen point;
                    // otherwise the end point, held in fixed-point in owner.params[11/12], moves
                    // 40 units per tick along owner.params[9] toward a point 30 pixels above the
                    // player.
                    if ((player).deflecting) {
                        if ((player).deflector != null) {
                            owner.setBounds(originX, originY, (player).deflector.screenX, (player).deflector.screenY);
                        }
                    } else {
                        if (owner == null) {
                            owner = createUnit(originX, originY, originX, originY, 16777215);
                            owner.params[10] = 10;
                            owner.params[11] = Game.toFixed(owner.params[2]);
                            owner.params[12] = Game.toFixed(owner.params[3]);
                        }
                        owner.params[9] = Game.angleTo((player).screenX - originX, (player).screenY - 30 - originY);
                        owner.params[11] += Game.cos(owner.params[9]) * 40;
                        owner.params[12] += Game.sin(owner.params[9]) * 40;
                        owner.setBounds(originX, originY, Game.fromFixed(owner.params[11]), Game.fromFixed(owner.params[12]));
                    }
                }
                break;
            }
            case 11: {
                if (loopCount == -1 || isAnimationFinished()) {
                    faceTarget(Game.anchor.x, Game.anchor.y);
                    playAnim(0, -1);
                    setState(1);
                }
                break;
            }
            case 12: {
                params[21]++;
                if (loopCount == -1 || isAnimationFinished()) {
                    faceTarget(Game.anchor.x, Game.anchor.y);
                    playAnim(0, -1);
                    setState(1);
                }
                break;
            }
            case 13: {
                // The grabbed child is held at the player's x and 30 pixels (in fixed-point) above
                // player.bounds[1] until the animation ends and markChildBusy is called.
                child.x = (player).x;
                child.y = (player).bounds[1] - Game.toFixed(30);
                if (loopCount == -1 || isAnimationFinished()) {
                    faceTarget(Game.anchor.x, Game.anchor.y);
                    playAnim(0, -1);
                    setState(1);
                    markChildBusy();
                }
                break;
            }
            case 14: {
                // Dying: this clears flags, releases the HUD only if this sprite is still the
                // active boss, sets level to 20 and on animation end destroys the sprite and sends
                // event 17.
                clearFlag(-2147483584);
                auxState = 0;
                dismissShadow();
                if (Game.activeBoss == this) {
                    Game.activeBoss = null;
                    Game.setHudMode(0);
                }
                level = 20;
                clearFlag(64);
                if (loopCount == -1 || isAnimationFinished()) {
                    destroy();
                    Game.notifyEvent(17);
                }
                break;
            }
        }
        // Runs only when tick did not return early; neighbor gets this sprite's flags without bit
        // 64 and stays one fixed-point unit above it in y.
        if (neighbor != null) {
            neighbor.flags = flags;
            neighbor.clearFlag(64);
            neighbor.x = x;
            neighbor.y = y - 1;
        }
    }

    /**
     * Allocates pendingIndices on first call, sized from params as it is then, and returns true;
     * it must come before saveState, which writes into the buffer without a null check.
     */
    final boolean prepareSaveBuffer() {
        if (actorId == -1 && actorId == 5001 && actorId == 5002) {
            return false;
        }
        if (pendingIndices == null) {
            // 12 fixed slots followed by a copy of params
            if (params != null) {
                pendingIndices = new int[12 + params.length];
            } else {
                pendingIndices = new int[12];
            }
        }
        return true;
    }

    final void saveState() {
        pendingIndices[0] = actorId;
        pendingIndices[1] = x;
        pendingIndices[2] = y;
        pendingIndices[3] = alpha;
        pendingIndices[4] = cooldown;
        pendingIndices[5] = flags;
        pendingIndices[6] = state;
        // Only route.state is stored; loadState turns it back into a route with Game.getRoute, and
        // -1 marks no route.
        pendingIndices[7] = route != null ? route.state : -1;
        // Without an animation, slots 8 and 9 are not written and keep whatever they held before.
        if (animation != null) {
            pendingIndices[8] = animation.getFrame();
            pendingIndices[9] = loopCount;
        }
        pendingIndices[10] = auxState;
        pendingIndices[11] = level;
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                pendingIndices[i + 12] = params[i];
            }
        }
    }

    /**
     * Reverses saveState slot by slot, drops any running script without restoring it, and then
     * fixes links between sprites by kind.
     */
    void loadState() {
        actorId = pendingIndices[0];
        x = pendingIndices[1];
        y = pendingIndices[2];
        alpha = pendingIndices[3];
        cooldown = pendingIndices[4];
        flags = pendingIndices[5];
        state = pendingIndices[6];
        route = Game.getRoute(pendingIndices[7]);
        if (animation != null) {
            // The stored frame and loop count are applied through setAnimation, so the animation
            // restarts from that id instead of being assigned field by field.
            setAnimation(pendingIndices[8], pendingIndices[9]);
        }
        auxState = pendingIndices[10];
        level = pendingIndices[11];
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                params[i] = pendingIndices[i + 12];
            }
        }
        if (effect != null) {
            effect.release();
            effect = null;
        }
        switch (kind) {
            case 7:
                // params[6] holds the actor id this sprite points at. Example: A points at the
                // player, so A becomes attackTarget; B points at A, so B becomes fallbackTarget; C
                // points at B, so C becomes currentUnit. The checks through the player's id also
                // work when B or C loads before A.
                if (params[6] > 0) {
                    if (params[6] == ((Sprite) player).actorId) {
                        target = player;
                        attackTarget = this;
                    } else {
                        target = Game.findSprite(params[6]);
                        if (target != null) {
                            if (target == attackTarget || target.params[6] == ((Sprite) player).actorId) {
                                fallbackTarget = this;
                            } else {
                                Sprite other;
                                if ((other = Game.findSprite(target.params[6])) != null && (target == fallbackTarget || other.params[6] == ((Sprite) player).actorId)) {
                                    currentUnit = this;
                                }
                            }
                        }
                    }
                }
                // Only the first two links of the chain get bit 32.
                if (this == attackTarget || this == fallbackTarget) {
                    setFlag(32);
                }
                break;
            case 16:
                // The restored position becomes the base position for kind 16.
                baseX = x;
                baseY = y;
                break;
            case 9:
                // If the player was carrying this sprite it is released and this sprite's
                // attackCounter is set to 3 before the first flame is removed.
                if (player != null && ((Sprite) player).carried == this) {
                    ((Sprite) player).carried = null;
                    Sprite sprite = this;
                    attackCounter = 3;
                }
                destroyFirstFlame();
                break;
            case 33:
                destroyFirstFlame();
                break;
            case 28:
                if (overlay2 != null) {
                    // overlay2 plays animation params[0] + 1 with loop count -1.
                    overlay2.play(params[0] + 1, -1);
                }
                break;
            case 20:
                // Kind 20 always ends without a neighbor; one that exists is destroyed first.
                if (neighbor != null) {
                    neighbor.destroy();
                }
                neighbor = null;
        }
    }
}
