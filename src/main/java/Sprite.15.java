/**
 * Drives the per-tick behaviour of several kinds of world objects through small integer state
 * machines kept in state, with per-instance settings and scratch counters packed into params. Each
 * update method (five-member group, wait, waypoint route, switch, main combat loop) reads its own
 * params slots, changes animation through setAnimation or playAnim, and moves state forward when
 * an animation ends or a condition holds. Sprites find each other by id through
 * GameWorld.findSprite and coordinate by reading each other's state, keeping snapshots in
 * savedState and toggling flags 48 or 64. Positions carry 8 fractional bits: offsets are shifted
 * left by 8 before they are added, and shifted right by 8 before grid lookups.
 */
class Sprite {
    /**
     * Current step of whichever state machine drives this sprite; step 0 is always the entry step
     * where each update method looks up its linked objects before moving on.
     */
    int state = 0;
    /**
     * Snapshot of state taken by saveState2; hasJustFinished compares it with the live state to
     * spot a change from 1 to 4 since the last snapshot.
     */
    private int savedState = 0;
    static PlayerUnit player;//全局目标
    Sprite left;

    Sprite nextActor;
    Sprite target;
    Sprite neighbor;
    static Sprite focus;
    /**
     * Current waypoint: updateRoute follows it hop by hop through its rank, and in switch mode
     * tryToggle overwrites its tick and rank.
     */
    Point route;

    int kind;
    int posX;
    int posY;
    private int animId;
    int counter = 0;
    int flags;
    /**
     * Per-instance settings and scratch counters whose meaning depends on the update method
     * driving the sprite, e.g. updateMain uses slot 13 as a countdown and slot 16 as a tick
     * counter.
     */
    int[] params;
    int[] bounds = null;
    int[] attackRect = null;
    static int[][][][] grid;
    int[][][] frameData;
    int[] offset = null;
    int level;
    int actorId = -1;
    ScriptRunner effect;
    Action currentOrder;
    Action animation2;
    /**
     * Cleared to 0 by startCharge and set to 600 on a spawned helper; hasActiveShadow treats a
     * positive value as active.
     */
    int cooldown2 = 0;
    FloatingText overlay;
    /**
     * The five group members gathered in stepGroup's setup step; indexes 0 to 4 follow the ids in
     * params[1] to params[5].
     */
    private Sprite[] children;
    private static boolean paused = false;
    private static int defaultLife = 15;
    private static int[] tempValues = {0, 0, 0};
    private static int sharedCounter = 0;

    private boolean isIdle() {
        if (state == 1) {
            return (true);
        }
        return (false);
    }

    /**
     * True only when the last snapshot saw state 1 and the sprite is now in state 4, so callers
     * must call saveState2 afterwards or the same change keeps reporting true.
     */
    private boolean hasJustFinished() {
        if (savedState == 1 && state == 4) {
            return (true);
        }
        return (false);
    }

    private void saveState2() {
        savedState = state;
    }

    /**
     * Rounds the animation id down to a multiple of 4 and takes slot 3 of that block, e.g. id 9
     * gives 8 + 3 = 11; faceLeft takes slot 2 of the same block, giving 10.
     */
    final void faceRight() {
        setState(4);
        setAnimation((getCurrentAnimId() / 4 << 2) + 3, 1);
    }

    final void faceLeft() {
        setState(3);
        setAnimation((getCurrentAnimId() / 4 << 2) + 2, 1);
    }

    /**
     * A member for which isAttacking holds goes to state 3 with slot 2, and an idle member (state
     * 1) goes to state 4 with slot 3; the snapshot is then refreshed so hasJustFinished does not
     * read this flip as a fresh change from 1 to 4.
     */
    private void updateFacing() {
        if (isAttacking()) {
            faceLeft();
        } else if (isIdle()) {
            faceRight();
        }

        saveState2();
    }

    /**
     * Runs a five-member group: setup collects and deactivates the members, state 1 watches them
     * every tick, and state 2 (all checked members report isAttacking) or state 3 (kind 197's
     * countdown ran out) ends the event and may start a follow-up script.
     */
    private void stepGroup() {
        int actionType=0;
        switch (state) {
            case 0:
                children = new Sprite[5];

                for (int i = 0; i < 5; i++) {
                    // Every id in params[1] to params[5] must name an existing sprite, because the
                    // result is dereferenced at once.
                    children[i] = GameWorld.findSprite(params[i + 1]);
                    // Each member is snapshotted before it is deactivated, so the first
                    // hasJustFinished test compares against its starting state.
                    children[i].saveState2();
                    children[i].deactivate();
                }

                setState(1);

                // Kind 197 is timed: params[8] holds the limit and params[9] the ticks left, e.g.
                // a limit of 300 shows 299, 298 and so on, and switches to state 3 on the tick the
                // count reaches 0.
                if (kind == 197) {
                    params[9] = params[8];
                }
                break;

            case 1:
                if (kind == 197) {
                    params[9]--;

                    if (params[9] <= 0) {
                        setState(3);
                    } else {
                        GameWorld.showCountdown(params[9], params[8]);

                        // For kind 197 only the first four members must report isAttacking; member
                        // 4 is left out of this test.
                        if (children[0].isAttacking() && children[1].isAttacking() && children[2].isAttacking() && children[3].isAttacking()) {
                            setState(2);
                        } else if (children[0].hasJustFinished()) {
                            children[1].updateFacing();
                            children[2].updateFacing();
                            children[4].updateFacing();
                            children[0].saveState2();
                        } else if (children[1].hasJustFinished()) {
                            children[0].updateFacing();
                            children[3].updateFacing();
                            children[4].updateFacing();
                            children[1].saveState2();
                        } else if (children[2].hasJustFinished()) {
                            children[0].updateFacing();
                            children[3].updateFacing();
                            children[4].updateFacing();
                            children[2].saveState2();
                        } else if (children[3].hasJustFinished()) {
                            children[1].updateFacing();
                            children[2].updateFacing();
                            children[4].updateFacing();
                            children[3].saveState2();
                        } else if (children[4].hasJustFinished()) {
                            children[0].updateFacing();
                            children[1].updateFacing();
                            children[2].updateFacing();
                            children[3].updateFacing();
                            children[4].saveState2();
                        }
                    }
                } else {
                    if (children[0].isAttacking() && children[1].isAttacking() && children[2].isAttacking() && children[3].isAttacking() && children[4].isAttacking()) {
                        setState(2);
                    } else {
                        boolean firstResort = false;

                        //只要某个成员前面还有空闲的成员，就让所有已处于该状态的成员转向
                        for (int i = 4; i >= 0; i--) {
                            if (children[i].isAttacking()) {
                                for (int j = 0; j < i; j++) {
                                    if (children[j].isIdle()) {
                                        firstResort = true;

                                        break;
                                    }
                                }

                                if (firstResort) {
                                    break;
                                }
                            }
                        }

                        if (firstResort) {
                            for (int i = 0; i < 5; i++) {
                                if (children[i].isAttacking()) {
                                    children[i].faceLeft();
                                }
                            }
                        }
                    }
                }
                break;

            case 2:
            case 3:
                // Both outcomes first end the group event and reset every member, then pick the
                // follow-up script id: params[6] after success (state 2) or params[7] after
                // timeout (state 3).
                GameWorld.endGroupEvent();

                for (int i = 0; i < 5; i++) {
                    children[i].resetState();
                }

                GameWorld.activeScript = null;
                actionType = (state == 2)? 6 : 7;

                // A positive id is looked up with indexOfId; only when it resolves is the new
                // runner loaded and restarted and the group parked in state 4, where every later
                // tick does nothing.
                if (params[actionType] > 0) {
                    tickTriggers();
                    GameWorld.activeScript = new ScriptRunner();
                    int scriptNum;

                    if ((scriptNum = ScriptRunner.indexOfId(params[actionType])) >= 0) {
                        GameWorld.activeScript.loadScript(scriptNum, null);
                        GameWorld.activeScript.restart();
                        setState(4);
                    }
                }
            case 4:
            default:
                break;
        }
    }

    /**
     * Acts only from state 1: rounds the animation id down to a multiple of 3 and takes slot 1 of
     * that block, e.g. 8 gives 6 + 1 = 7, and clears cooldown2.
     */
    final void startCharge() {
        if (state == 1) {
            setState(2);
            setAnimation(getCurrentAnimId() / 3 * 3 + 1, 1);
            cooldown2 = 0;
        }
    }

    /**
     * Flag 64 is cleared every tick and set again only in state 1, so it is held for exactly the
     * ticks spent in that state.
     */
    private void updateWait() {
        clearFlag(64);

        switch (state) {
            case 0:
                // The start state comes from params[0] modulo 3, e.g. params[0] = 5 gives state 3,
                // which does nothing further.
                setState(1 + (params[0] % 3));
                break;

            case 1:
                setFlag(64);
                break;

            case 2:
                // When the state-2 animation ends, the sprite moves to state 3 with slot 2 of its
                // block of three, e.g. 7 becomes 8.
                if (isAnimationFinished()) {
                    setState(3);
                    setAnimation(getCurrentAnimId() / 3 * 3 + 2, -1);
                }
            case 3:
            default:
                break;
        }
    }

    /**
     * Walks a chain of waypoints in which each reached point's rank names the next one. States 2
     * and 3 are never set by this method; once entered, they play animation 16 or 32 and hand over
     * to state 4.
     */
    private void updateRoute() {
        switch (state) {
            case 0:
                route = GameWorld.findWaypoint(params[6]);
                if (route != null) {//面向转向目标
                    faceTarget(route.posX, route.posY);
                    playAnim(0, -1);
                }
                setState(1);
                return;
            case 1:
                // Speed is params[5] passed through GameWorld.scaled; a true result from
                // moveTowards advances to the waypoint named by route.rank, and a missing next
                // waypoint sends the sprite to state 5, where it is destroyed.
                if (moveTowards(route.posX, route.posY, GameWorld.scaled(params[5]))) {//移动到目标点
                    route = GameWorld.findWaypoint(route.rank);//不断指向下一个点

                    if (route == null) {
                        setState(5);
                    } else {
                        faceTarget(route.posX, route.posY);
                        playAnim(0, -1);
                    }
                }
                return;
            case 2:
                if (isAnimationFinished()) {

                    setState(4);
                    playAnim(16, 1);
                }
                return;
            case 3:
                if (isAnimationFinished()) {
                    setState(4);
                    playAnim(32, 1);
                }
                return;
            case 4:
                // Both conditions must hold: the animation has ended and bounds no longer overlap
                // GameWorld.viewRect, so removal waits until the sprite is off screen.
                if (isAnimationFinished() && !GameWorld.rectsOverlap(bounds, GameWorld.viewRect)) {
                    setState(5);
                }
                return;
            case 5:
                destroy();
        }
    }

    /**
     * Returns true only when the switch actually changed. A sprite still in state 0 is set up
     * first, so even the first call can succeed; any state other than 1 refuses.
     */
    final boolean tryToggle(boolean requireReady) {
        if (state == 0) {
            updateSetup();
        }

        if (state != 1) {
            return (false);
        } else {
            int currentAnim = getCurrentAnimId();
            // When testBits(params[3], 2) holds, the sprite acts as a two-way lever that flips
            // params[6]; otherwise it redirects a waypoint and swaps a linked sprite's animation.
            if (testBits(params[3], 2)) {
                if (!player.meetsCondition(18)) {
                    return (false);
                } else {

                    boolean notReady = false;
                    Sprite first = GameWorld.findSprite(params[4]);
                    Sprite second = GameWorld.findSprite(params[5]);
                    // A partner blocks the lever only if it exists and is not in state 1; missing
                    // partners never block it.
                    notReady = first != null && first.state != 1 || second != null && second.state != 1;
                    if (!notReady || !requireReady) {
                        // params[6] alternates between 0 and 1; 0 shows animation 15 and 1 shows
                        // 13, and the same value picks the resting animation 12 or 14 in
                        // updateSetup's state 3.
                        params[6] = 1 - params[6];

                        if (params[6] == 0) {
                            setAnimation(15, 1);
                            GameWorld.playSound(37);
                        } else {
                            setAnimation(13, 1);
                            GameWorld.playSound(37);
                        }

                        if (first != null && first.kind == 16) {//下面把收到影响的另外机关也启用
                            first.setTargetSwitch(params[6]);
                        }

                        if (second != null && second.kind == 16) {
                            second.setTargetSwitch(params[6]);
                        }

                        Sprite disableFirst;
                        Sprite disableSecond;
                        // Position 1 clears flag 48 on the sprites in params[11] and params[12]
                        // and sets it on those in params[9] and params[10]; position 0 does the
                        // reverse, so this call leaves only one of the two pairs carrying the
                        // flag.
                        if (params[6] == 1) {
                            disableFirst = GameWorld.findSprite(params[11]);
                            disableSecond = GameWorld.findSprite(params[12]);
                            if (disableFirst != null) {
                                disableFirst.clearFlag(48);
                            }

                            if (disableSecond != null) {
                                disableSecond.clearFlag(48);
                            }

                            Sprite enableFirst = GameWorld.findSprite(params[9]);
                            Sprite enableSecond = GameWorld.findSprite(params[10]);
                            if (enableFirst != null) {
                                enableFirst.setFlag(48);
                            }

                            if (enableSecond != null) {
                                enableSecond.setFlag(48);
                            }
                        } else {
                            disableFirst = GameWorld.findSprite(params[9]);
                            disableSecond = GameWorld.findSprite(params[10]);
                            if (disableFirst != null) {
                                disableFirst.clearFlag(48);
                            }

                            if (disableSecond != null) {
                                disableSecond.clearFlag(48);
                            }

                            Sprite enableFirst = GameWorld.findSprite(params[11]);
                            Sprite enableSecond = GameWorld.findSprite(params[12]);
                            if (enableFirst != null) {
                                enableFirst.setFlag(48);
                            }

                            if (enableSecond != null) {
                                enableSecond.setFlag(48);
                            }
                        }

                        return (true);
                    } else {
                        return (false);
                    }
                }
            } else {
                // Needs route already set by updateSetup. If the current animation equals
                // params[0], the alternate tick and rank from params[5] and params[6] and the
                // target animation params[8] are applied; otherwise the originals saved in
                // params[10] to params[12] are restored.
                if (currentAnim == params[0]) {
                    route.tick = params[5];
                    route.rank = params[6];
                    if (target != null) {
                        target.setAnimation(params[8], -1);
                    }
                } else {
                    route.tick = params[10];
                    route.rank = params[11];
                    if (target != null) {
                        target.setAnimation(params[12], -1);
                    }
                }

                // The sprite in params[9] is deactivated only on the first successful toggle; -1
                // marks that step as done.
                if (params[9] > 0) {
                    Sprite linked;
                    if ((linked = GameWorld.findSprite(params[9])) != null) {
                        linked.deactivate();
                    }

                    params[9] = -1;
                }

                // Moves to the next animation id and to state 2, where updateSetup settles it,
                // e.g. with params[0] = 16 a toggle from 16 plays 17 and rests at 18, and the next
                // toggle from 18 plays 19 and rests at 16.
                setAnimation(currentAnim + 1, 1);
                setState(2);
                return (true);
            }
        }
    }

    /**
     * Prepares and maintains the switch that tryToggle operates; the switch must reach state 1
     * before tryToggle will act.
     */
    private void updateSetup() {
        int i;
        switch (state) {
            case 0:
                if (!testBits(params[3], 2)) {
                    route = GameWorld.findWaypoint(params[4]);
                    // Without the waypoint named by params[4], the sprite is destroyed.
                    if (route == null) {
                        new StringBuffer().append("The Switch Has No Way:").append(actorId);
                        destroy();
                    } else {
                        // The waypoint's original tick and rank and the target's current animation
                        // are saved in params[10] to params[12], so tryToggle can restore them on
                        // alternate toggles.
                        params[10] = route.tick;
                        params[11] = route.rank;
                        target = GameWorld.findSprite(params[7]);
                        if (target != null) {
                            params[12] = target.getCurrentAnimId();
                        }

                        setState(1);
                    }
                } else {
                    setState(1);
                }
                break;
            case 1:
                if (testBits(params[3], 2)) {
                    Sprite first;
                    first = GameWorld.findSprite(params[4]);
                    Sprite second;
                    second = GameWorld.findSprite(params[5]);
                    boolean anyInState3 = false;
                    // While neither partner is in state 3, every tick sets flag 48 on each sprite
                    // named in params[9] to params[12]; a missing id is skipped.
                    if (first != null && first.state == 3 || second != null && second.state == 3) {
                        anyInState3 = true;
                    }

                    if (!anyInState3) {
                        neighbor = null;

                        for (i = 0; i < 4; ++i) {
                            neighbor = GameWorld.findSprite(params[9 + i]);
                            if (neighbor != null) {
                                neighbor.setFlag(48);
                            }
                        }

                        neighbor = null;
                    }
                }

                return;
            case 2:
                if (isAnimationFinished()) {
                    // Settles the transition animation started by tryToggle: 17 rests at 18, 19 at
                    // 16, 21 at 22 and 23 at 20; any other id keeps its animation but still
                    // returns to state 1.
                    switch (getCurrentAnimId()) {
                        case 17:
                            setAnimation(18, -1);
                            break;
                        case 19:
                            setAnimation(16, -1);
                            break;
                        case 21:
                            setAnimation(22, -1);
                            break;
                        case 23:
                            setAnimation(20, -1);
                    }

                    setState(1);
                }
                break;

            case 3:
                if (isAnimationFinished()) {
                    if (params[6] == 0) {
                        setAnimation(12, -1);
                    } else {
                        setAnimation(14, -1);
                    }

                    setState(1);
                }
        }

    }

    /**
     * Per-tick loop for a sprite that stays near the player, repositions around it and fires
     * shots. A running script in effect takes over every tick until it finishes, then a one-time
     * opening animation runs, and only after that does the state machine run.
     */
    private void updateMain() {
        if (effect != null) {
            effect.update();
            if (effect.isFinished()) {
                effect = null;
            }

        } else {
            // params[12] = 1 asks for the opening animation 107; params[17] records that it has
            // finished, so this branch runs only once.
            if (params[12] == 1 && params[17] == 0) {
                if (isAnimationFinished()) {
                    params[17] = 1;
                } else {
                    setAnimation(107, 1);
                }

            } else {
                // params[13] counts down on every tick after setup; when it drops below 0 in state
                // 1, the sprite plays animation 56, moves to state 10 and reloads the count from
                // params[8].
                if (state != 0) {
                    --params[13];
                }

                if (overlay != null) {
                    overlay.tick();
                }
                switch (state) {
                    case 0:
                        // A positive params[5] names a startup script; it is handed to effect,
                        // which then owns the following ticks.
                        if (params[5] > 0) {
                            effect = new ScriptRunner();
                            int scriptNum = ScriptRunner.indexOfId(params[5]);
                            effect.loadScript(scriptNum, null);
                            effect.restart();
                            setState(1);
                            return;
                        } else {
                            clearMovement();
                            frameData = buildFrameData(18);
                            playAnim(0, -1);
                            setState(1);
                        }

                        break;
                    case 1:
                        // params[16] counts ticks in state 1; a reposition needs at least 16 of
                        // them, a distance of at most 300 and a clear path to the player.
                        ++params[16];
                        snapToSprite(player);
                        if (params[13] < 0) {
                            playAnim(56, 1);
                            setState(10);
                            params[13] = params[8];
                            break;
                        }

                        int distance = GameWorld.distanceBetween(this, player);
                        if (params[16] >= 16 && distance <= 300 && isPathClear(false, posX, posY, player.posX, player.posY)) {
                            params[16] = 0;
                            playAnim(16, 1);
                            setState(2);
                        }

                        break;
                    case 2:
                        if (isAnimationFinished()) {
                            updateAnimation(0);
                            params[14] = posX;
                            params[15] = posY;
                            boolean found = false;

                            //在玩家周围随机找一个可通行且在视野内的落点，找不到则留在原地
                            for (int attempt = 0; attempt < 20; ++attempt) {
                                // The random value is passed to GameWorld.cos and sin, and
                                // params[7] scales the resulting offset from the player's
                                // position.
                                int angle = GameWorld.randomRange(0, 256);
                                params[14] = player.posX + GameWorld.cos(angle) * params[7];
                                params[15] = player.posY + GameWorld.sin(angle) * params[7];
                                // The candidate box is attackRect moved by the distance from the
                                // current position to the candidate, so it covers where the sprite
                                // would stand.
                                int boxLeft = params[14] - posX + attackRect[0];
                                int boxRight = params[14] - posX + attackRect[2];
                                int boxTop = params[15] - posY + attackRect[1];
                                int boxBottom = params[15] - posY + attackRect[3];
                                // Each corner becomes a grid cell by dropping 8 fractional bits
                                // and dividing by 30, e.g. 15360 >> 8 = 60 and 60 / 30 = cell 2;
                                // all four corners must be passable and the box must overlap the
                                // view.
                                if (isPassable((boxLeft >> 8) / 30, (boxTop >> 8) / 30) && isPassable((boxRight >> 8) / 30, (boxTop >> 8) / 30) && isPassable((boxLeft >> 8) / 30, (boxBottom >> 8) / 30) && isPassable((boxRight >> 8) / 30, (boxBottom >> 8) / 30) && GameWorld.boxesOverlap(boxLeft, boxTop, boxRight, boxBottom, GameWorld.viewRect[0], GameWorld.viewRect[1], GameWorld.viewRect[2], GameWorld.viewRect[3])) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                params[14] = posX;
                                params[15] = posY;
                            }

                            faceTarget(params[14], params[15]);
                            playAnim(24, -1);
                            setState(3);
                        }

                        break;
                    case 3:
                        if (moveTowards(params[14], params[15], 7680)) {
                            snapToSprite(player);
                            playAnim(32, 1);
                            setState(4);
                        }
                    case 4:
                        if (isAnimationFinished()) {
                            // Picks animation 0 or 88 at random before returning to state 1.
                            playAnim(GameWorld.nextRandom() % 2 == 0 ? 0 : 88, -1);
                            setState(1);
                        }

                        break;
                    case 5:
                        if (isAnimationFinished()) {
                            params[16] = 0;
                            playAnim(16, 1);
                            setState(2);
                        }

                        break;
                    case 6:
                        clearFlag(64);
                        // Unless params[19] is 1, level drops to 0 while the animation is anything
                        // other than 196, and the sprite is destroyed once it is off screen or its
                        // animation ends.
                        if (params[19] != 1) {
                            if (getCurrentAnimId() != 196) {
                                level = 0;
                            }

                            if (!GameWorld.rectsOverlap(bounds, GameWorld.viewRect) || isAnimationFinished()) {
                                destroy();
                            }
                        }

                        break;
                    // After the countdown animation in state 10, the sprite plays 40 in state 7,
                    // then 48 in state 8, which is the state that fires.
                    case 7:
                        if (isAnimationFinished()) {
                            playAnim(48, 1);
                            setState(8);
                        }

                        break;
                    case 8:
                        setPhase(0);
                        // offset is in whole units and is shifted left by 8 to match posX and
                        // posY; a zero offset means no shot this tick.
                        int shotX = posX + (offset[0] << 8);
                        int shotY = posY + (offset[1] << 8);
                        Action shot;
                        // A shot is created from params[9] and params[10] on every state-8 tick
                        // while offset is non-zero; types 203, 204 and 201 each get their own
                        // sound.
                        if ((offset[0] != 0 || offset[1] != 0) && (shot = Action.create(params[9], params[10])) != null) {
                            if (shot.type == 203) {
                                GameWorld.playSound(22);
                            }

                            if (shot.type == 204) {
                                GameWorld.playSound(23);
                            }

                            if (shot.type == 201) {
                                GameWorld.playSound(24);
                            }

                            // launch receives measureDistance from the shot origin to the player,
                            // and setOwner ties the shot back to this sprite.
                            shot.launch(shotX, shotY, measureDistance(shotX, shotY, player), 0, offset[0], offset[1]);
                            shot.setOwner(this);
                        }

                        if (isAnimationFinished()) {
                            playAnim(16, 1);
                            setState(2);
                        }

                        break;
                    case 9:
                    case 10:
                        if (isAnimationFinished()) {
                            params[16] = 0;
                            playAnim(40, 1);
                            setState(7);
                        }

                        break;
                }

                // With flag 1024, each tick outside state 6 calls tryCreateChild with 18 at
                // GameWorld.scaled(-95) above posY, then markChildIdle; in state 6 the child is
                // released and the tick ends.
                if (hasFlag(1024)) {
                    if (state == 6) {
                        releaseChild();
                        return;
                    }

                    tryCreateChild(18, posX, posY + GameWorld.scaled(-95));
                    markChildIdle();
                }

            }
        }
    }

    /**
     * Destroys every sprite of kind 99 whose params[0] is 47; one with no target that still shows
     * animation 143 is switched to 144 just before it is destroyed.
     */
    static void tickAll() {
        boolean pending = true;

        for (int i = 0; i < GameWorld.spriteCount; ++i) {
            Sprite sprite;
            if ((sprite = GameWorld.sprites[i]).kind == 99 && sprite.params[0] == 47) {
                if (sprite.target == null && sprite.getCurrentAnimId() == 143) {
                    sprite.setAnimation(144, 1);
                }

                sprite.destroy();
            }
        }

    }

    /**
     * Creates the helper through createProjectile once, at this position and one level up, and
     * reuses it on later calls; it then resets the helper's animation and flags and sets the 600
     * cooldown2 that hasActiveShadow reads, and moves this sprite to state 12 with params[20] =
     * 100.
     */
    private void spawnShadow() {
        if (target == null) {
            target = createProjectile(posX, posY, 73, -1, 0, level + 1, -1);
        }

        target.setAnimation(0, 1);
        target.flags = 81924;
        ((Sprite) target).cooldown2 = 600;
        params[20] = 100;
        playAnim(40, 1);
        setState(12);
    }

    /**
     * Acts only from state 0 or 1: sets the helper to animation 2, params[20] to 100 and this
     * sprite to state 11.
     */
    private void dismissShadow() {
        if (state == 1 || state == 0) {
            if (target != null) {
                target.setAnimation(2, 1);
            }

            params[20] = 100;
            playAnim(32, 1);
            setState(11);
        }
    }

    /**
     * Active while the helper exists, its cooldown2 is positive and it lacks flag 16.
     */
    private boolean hasActiveShadow() {
        return target != null && ((Sprite) target).cooldown2 > 0 && !target.hasFlag(16);
    }
}
