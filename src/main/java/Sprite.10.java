/**
 * Sprites that act as triggers are configured through params, where params[0] selects the trigger
 * type and later entries hold sprite ids, script ids and counters. state 0 means the trigger is
 * armed, and a one-shot trigger sets it to 1 once it has fired.
 */
class Sprite {
    /**
     * Returns early while a HUD layer exists unless flag 16384 is set. When params[1] is 7 it
     * builds an effect script from the id in params[2] and runs it to the end within this single
     * call. Other values of params[1] do nothing.
     */
    final void updateEffect() {
        if (Game.hudLayer != null && !hasFlag(16384)) {
            return;
        }

        switch (params[1]) {
            case 7:
                int effectIdx;
                // A runner is created only when none exists and the id resolves to a non-negative
                // index, so an existing runner is reused rather than reloaded.
                if (effect == null && (effectIdx = ScriptRunner.indexOfId(params[2])) >= 0) {
                    this.effect = new ScriptRunner();
                    this.effect.loadScript(effectIdx, null);
                    this.effect.restart();
                }

                this.effect.active = true;
                // The script is stepped until isRunning reports false, so it runs to completion
                // here instead of across frames; effect is rechecked for null on each pass.
                while (this.effect != null && this.effect.isRunning()) {
                    this.effect.update();
                }

                // Only a finished runner is discarded; a runner that stopped without finishing
                // stays in effect for the next call.
                if (this.effect != null && this.effect.isFinished()) {
                    this.effect = null;
                }
                // Game.paused is cleared every time the type 7 branch runs, whatever the script's
                // outcome.
                Game.paused = false;
        }
    }

    /**
     * Scans the first Game.spriteCount entries of Game.sprites and calls destroy on every sprite
     * whose kind is 11.
     */
    public static void destroyTimers() {
        for (int i = 0; i < Game.spriteCount; i++) {
            if (Game.sprites[i].kind == 11) {
                Game.sprites[i].destroy();
            }
        }
    }

    /**
     * For type 0, params[1] holds a script id; a value of 0 or less only drops the global runner.
     * The state check means the task starts at most once.
     */
    private void startTask() {
        int scriptIdx;
        if (state != 0) {
            return;
        }

        switch (params[0]) {
            case 0:
                // Dropping the global runner here discards any script that was in progress, even
                // when params[1] later turns out to be invalid.
                Game.scriptRunner = null;
                if (params[1] > 0) {
                    destroyTimers();
                    if (Game.scriptRunner == null) {
                        Game.scriptRunner = new ScriptRunner();
                    }

                    if (!Game.scriptRunner.isRunning() && (scriptIdx = ScriptRunner.indexOfId(params[1])) >= 0) {
                        Game.scriptRunner.loadScript(scriptIdx, null);
                        Game.scriptRunner.restart();
                        // state becomes 1 only when the script was found and started, so an
                        // unknown id leaves the trigger armed and it is tried again on the next
                        // call.
                        state = 1;
                    }
                }
                break;
            // Types other than 0 leave state at 0, so the trigger stays armed.
            default:
                new StringBuffer().append("Unknow Type for TaskTrigger ID : ").append(actorId);
        }
    }

    // params[3..5] hold the ids of the watched sprites, params[6..8] the ids of the sprites they act on
    private void runTaskSteps() {
        // Evaluated once per frame. It returns if the trigger is spent, if flags 294912 are set,
        // or while the game is paused or the player is in state 10, 4 or 5. Otherwise it resolves
        // up to three watched/target pairs and runs the behaviour for type params[0].
        if (this.state != 0) {
            return;
        }
        if (hasFlag(294912)) {
            return;
        }
        if (Game.paused || player.hasState(10) || player.hasState(4) || player.hasState(5)) {
            return;
        }

        // Entries in the two arrays are paired by index, and most types act on array2[i] only when
        // its partner array[i] meets the type's condition.
        Sprite[] array = new Sprite[3];
        Sprite[] array2 = new Sprite[3];

        boolean found = false;
        int type = params[0];
        // Type 9 skips the lookup entirely, so both arrays stay all null; its script id is read
        // from params[6] directly further down.
        boolean shouldProcess = type != 9;
        int n2;
        for (n2 = 0; shouldProcess && n2 < 3; ++n2) {
            // A negative id marks an unused slot, which stays null.
            if (params[n2 + 3] >= 0) {
                array[n2] = Game.findSpriteById(params[n2 + 3]);
            }
            if (params[n2 + 6] >= 0) {
                array2[n2] = Game.findSpriteById(params[n2 + 6]);
            }
            if (array[n2] != null || array2[n2] != null) {
                found = true;
            }
        }
        // Types 6, 9, 12, 14 and 18 rely on timers, units or the player's position rather than the
        // listed sprites, so these types and type 21 proceed even when nothing resolved. Every
        // other type does nothing this frame if all six slots are null.
        if (!found && params[0] != 6 && params[0] != 9 && params[0] != 12 && params[0] != 18 && params[0] != 14 && params[0] != 21) {
            return;
        }

        switch (params[0]) {
            // Types 0 and 1 never set state: they act on every frame while the watched sprite is
            // alive, so the target is activated or deactivated repeatedly.
            case 0:
                for (n2 = 0; n2 < 3; ++n2) {
                    if (array[n2] != null && array[n2].isAlive() && array2[n2] != null) {
                        array2[n2].activate();
                    }
                }
                break;
            case 1:
                for (n2 = 0; n2 < 3; ++n2) {
                    if (array[n2] != null && array[n2].isAlive() && array2[n2] != null) {
                        array2[n2].deactivate();
                    }
                }
                break;
            case 2:
                // Type 2 treats an empty watched slot as satisfied, so a target without a partner
                // is activated every frame. A target with a partner waits for isArrived on that
                // partner.
                for (n2 = 0; n2 < 3; ++n2) {
                    if (array[n2] == null) {
                        if (array2[n2] != null) {
                            array2[n2].activate();
                        }
                    } else if (isArrived(array[n2]) && array2[n2] != null) {
                        array2[n2].activate();
                    }
                }
                break;
            case 3:
                for (n2 = 0; n2 < 3; ++n2) {
                    // Type 3 deactivates each target whose watched sprite has arrived; targets of
                    // kind 3 additionally have flag 8 cleared and flag 16 set.
                    if (isArrived(array[n2])) {
                        if (array2[n2] != null) {
                            array2[n2].deactivate();
                            if (array2[n2].kind == 3) {
                                array2[n2].clearFlag(8);
                                array2[n2].setFlag(16);
                            }
                        }
                    }
                }
                break;
            case 4:
                // Types 4 and 5 fire once when this trigger's bounds overlap the player's attack
                // rectangle, then set state so they cannot fire again.
                if (Game.intersects(bounds, player.attackRect)) {
                    for (n2 = 0; n2 < 3; ++n2) {
                        if (array2[n2] != null) {
                            array2[n2].activate();
                        }
                    }
                    state = 1;
                }
                break;
            case 5:
                if (Game.intersects(bounds, player.attackRect)) {
                    for (n2 = 0; n2 < 3; ++n2) {
                        if (array2[n2] != null) {
                            array2[n2].deactivate();
                        }
                    }
                    state = 1;
                }
                break;
            case 6:
                // Countdown with params[9] as the remaining count. The count is decremented after
                // advanceTimer and tested with < 0, so a start value of 3 fires on the fourth
                // frame (3, 2, 1, 0, then -1).
                Game.advanceTimer(params[9], params[10]);
                final int[] array3 = params;
                final int n3 = 9;
                --array3[n3];
                if (params[9] < 0) {
                    Game.clearState();
                    state = 1;
                    Game.setPhase(18);
                }
                break;
            case 7:
                // Types 7 and 8 wait until every occupied watched slot has arrived. The early
                // return leaves state 0 so the check repeats next frame, and once all have arrived
                // the targets are acted on exactly once.
                for (n2 = 0; n2 < 3; ++n2) {
                    if (array[n2] != null && !isArrived(array[n2])) {
                        return;
                    }
                }
                state = 1;
                for (n2 = 0; n2 < 3; ++n2) {
                    if (array2[n2] != null) {
                        array2[n2].activate();
                    }
                }
                break;
            case 8:
                for (n2 = 0; n2 < 3; ++n2) {
                    if (array[n2] != null && !isArrived(array[n2])) {
                        return;
                    }
                }
                state = 1;
                for (n2 = 0; n2 < 3; ++n2) {
                    if (array2[n2] != null) {
                        array2[n2].deactivate();
                    }
                }
                break;
            case 9:
                // Unlike type 6, the test comes before the decrement and uses <= 0. A start value
                // of 3 still fires on the fourth call, with the count at 0. On firing, params[9]
                // is reloaded from params[10] so the countdown can run again.
                Game.advanceTimer(params[9], params[10]);
                if (params[9] <= 0) {
                    Game.clearState();
                    state = 1;
                    params[9] = params[10];
                    state = 1;
                    Game.setPhase(18);
                    break;
                }
                final int[] array4 = params;
                final int n4 = 9;
                --array4[n4];

                // Starts true and is only narrowed by isAttacking on kind 26 units overlapping
                // this trigger, so with no such units the trigger completes at once. Each
                // overlapping unit also has flag 48 cleared on every frame.
                boolean allGruggsFinished = true;
                for (n2 = 0; n2 < Game.unitCount; ++n2) {
                    Sprite unit = Game.units[n2];
                    if (unit.kind == 26) {
                        if (Game.intersects(unit.bounds, bounds)) {
                            unit.clearFlag(48);
                            boolean isFinished = unit.isAttacking();
                            if (allGruggsFinished) {
                                allGruggsFinished = isFinished;
                            }
                        }
                    }
                }
                // On cancel or completion, flag 32 is set on this sprite and params[6] is used as
                // a script id passed to startTaskById, which replaces the global runner when that
                // id resolves.
                if (Game.cancelled || allGruggsFinished) {
                    Game.clearState();
                    params[9] = params[10];
                    setFlag(32);
                    state = 1;
                    startTaskById(params[6]);
                }
                break;
            case 10:
                for (n2 = 0; n2 < 3; ++n2) {
                    // Types 10 and 11 act while the watched sprite is of kind 9 and not stopped;
                    // like 0 and 1, they never set state.
                    if (array[n2] != null && array[n2].kind == 9 && !array[n2].isStopped() && array2[n2] != null) {
                        array2[n2].activate();
                    }
                }
                break;
            case 11:
                for (n2 = 0; n2 < 3; ++n2) {
                    if (array[n2] != null && array[n2].kind == 9 && !array[n2].isStopped() && array2[n2] != null) {
                        array2[n2].deactivate();
                    }
                }
                break;
            case 12:
                // The player is paused on every frame of the countdown. On timeout the player
                // resumes, overlapping kind 12 units that have not arrived are destroyed, the
                // player's child is released and the game moves to phase 18.
                player.pause();
                Game.advanceTimer(params[9], params[10]);
                if (params[9] <= 0) {
                    Game.clearState();
                    player.resume();

                    for (n2 = 0; n2 < Game.unitCount; ++n2) {
                        Sprite liszik = Game.units[n2];
                        if (liszik.kind == 12 && !isArrived(liszik) && Game.intersects(liszik.bounds, bounds)) {
                            liszik.destroy();
                        }
                    }
                    player.releaseChild();
                    state = 1;
                    Game.setPhase(18);

                    break;
                }

                final int[] array5 = params;
                final int n5 = 9;
                --array5[n5];
                // On every frame, overlapping kind 12 units that have not arrived have flag 32
                // cleared. The trigger ends early, without a phase change, once no such unit
                // remains or the game is cancelled.
                boolean hasLilsiks = false;
                for (n2 = 0; n2 < Game.unitCount; ++n2) {
                    Sprite unit = Game.units[n2];
                    if (unit.kind == 12 && !isArrived(unit) && Game.intersects(unit.bounds, bounds)) {
                        unit.clearFlag(32);
                        hasLilsiks = true;
                    }
                }
                new StringBuffer().append("has_lusliks=").append(hasLilsiks);
                if (!Game.cancelled && hasLilsiks) {
                    break;
                }
                Game.clearState();
                player.resume();
                state = 1;
                break;
            case 13:
                // A missing watched sprite ends type 13 at once. Otherwise, when that sprite has
                // bodyHeight 0 and its attack rect overlaps this trigger, target slot 1 fires if
                // it is stopped and slot 0 fires if it is moving. A missing target leaves state 0,
                // so the check is retried.
                if (array[0] == null) {
                    state = 1;
                    return;
                }
                array[0].updateAnimation(0);
                if (array[0].bodyHeight == 0 && Game.intersects(bounds, array[0].attackRect)) {
                    if (array[0].isStopped()) {
                        if (array2[1] == null) {
                            break;
                        }
                        array2[1].activate();
                        state = 1;
                        return;
                    } else {
                        if (array2[0] == null) {
                            break;
                        }
                        array2[0].activate();
                        state = 1;
                        return;
                    }
                }
                break;
            case 14:
                // Mode 4 and player level 100 are forced on every frame. A timeout or cancel
                // activates target slot 0 and the player's arrival activates slot 1. Both exits
                // destroy the target sprite, restore mode 1 and level 20, and reset the player's
                // links.
                Game.setMode(4);
                Game.advanceTimer(params[9], params[10]);
                player.level = 100;
                if (Game.cancelled || params[9] <= 0) {
                    if (target != null) {
                        target.destroy();
                        target = null;
                    }
                    if (array2[0] != null) {
                        array2[0].activate();
                    }
                    Game.setMode(1);
                    player.level = 20;
                    Game.clearState();
                    state = 1;
                    ((Sprite) player).resetLinks(false);
                    return;
                }
                if (isArrived(player)) {
                    if (target != null) {
                        target.destroy();
                        target = null;
                    }
                    if (array2[1] != null) {
                        array2[1].activate();
                    }
                    Game.setMode(1);
                    player.level = 20;
                    Game.clearState();
                    state = 1;
                    ((Sprite) player).resetLinks(false);
                    return;
                }
                final int[] array6 = params;
                final int n6 = 9;
                --array6[n6];
                // params[11] is an interval that drops by one each time the count reaches a
                // multiple of 10, with a floor of 5; Action.run(1) fires when the count is a
                // multiple of it. Example: the count goes 101 to 100, so the interval goes 8 to 7,
                // but 100 % 7 is not 0; at 98 it is, and the action runs.
                if (params[9] % 10 == 0) {
                    final int[] array7 = params;
                    final int n7 = 11;
                    --array7[n7];
                    if (params[11] <= 5) {
                        params[11] = 5;
                    }
                }
                if (params[9] % params[11] != 0) {
                    break;
                }
                Action.run(1);
                break;
            case 15:
                // On overlap with the player's attack rect, and if slot 0 resolved, story
                // params[9] is handed to the watched sprite's left sprite through its params[2]
                // and params[1] = 2. The trigger destroys itself either way.
                if (Game.intersects(bounds, player.attackRect)) {
                    if (array[0] != null) {
                        player.playAnim(16, -1);

                        array[0].left.params[2] = params[9];
                        Story story = Game.findStory(params[9], 0);
                        Game.storySlots[0] = null;
                        Game.storySlots[0] = story.state;
                        array[0].left.params[1] = 2;
                    }
                    destroy();
                }
                break;
            case 16:
                // Type 16 lets the player push the watched sprite. The sprite moves only while its
                // bodyHeight is 0, it touches the player's attack rect and the player's state is
                // 1, 2 or 3. Leaving contact or being off the ground resets its motion.
                if (array[0] == null) {
                    state = 1;
                    return;
                }
                if (array[0].bodyHeight != 0 || !Game.intersects(bounds, player.attackRect)) {
                    array[0].resetMotion();
                    return;
                }
                array[0].activate();
                final Sprite sprite = array[0];

                Sprite actor2 = (Sprite) player;
                if (actor2.state != 1
                        && actor2.state != 2
                        && actor2.state != 3) {
                    break;
                }

                // Velocity is derived from the player's counter. The shift pair keeps the low 24
                // bits and sign-extends bit 23.
                sprite.velX = Game.getDeltaX(actor2.counter) << 8 >> 8;
                sprite.velY = Game.getDeltaY(actor2.counter) << 8 >> 8;
                sprite.updateAnimation(0);
                // The proposed velocity is set first so that the neighbour push and the
                // walkability test check this move. It is recomputed before being applied, so no
                // change made in between survives.
                if (sprite.pushAwayFromNeighbour(false)) {
                    sprite.resetMotion();
                    break;
                }
                // The move is cancelled when isWalkable is false for the position after this
                // frame's velocity.
                if (!sprite.isWalkable(sprite.posX + sprite.velX, sprite.posY + sprite.velY)) {
                    sprite.resetMotion();
                    break;
                }

                sprite.velX = Game.getDeltaX(actor2.counter) << 8 >> 8;
                sprite.velY = Game.getDeltaY(actor2.counter) << 8 >> 8;
                sprite.accelX = 0;
                sprite.accelY = 0;
                sprite.velX += sprite.accelX;
                sprite.velY += sprite.accelY;
                sprite.posX += sprite.velX;
                sprite.posY += sprite.velY;
                break;
            case 17:
                // Type 17 is edge-triggered: params[12] records whether the player was inside on
                // the previous frame. Entering fires slot 0 and leaving fires slot 1, each after
                // its state is reset to 0 so it can fire again.
                if (Game.containsPoint(player.posX, player.posY, bounds)) {
                    if (params[12] == 0) {
                        if (array2[0] != null) {
                            array2[0].state = 0;
                            array2[0].activate();
                        }
                    }
                    params[12] = 1;
                } else {
                    if (params[12] == 1) {
                        if (array2[1] != null) {
                            array2[1].state = 0;
                            array2[1].activate();
                        }
                    }
                    params[12] = 0;
                }
                break;
            case 18:
                if (Game.containsPoint(player.posX, player.posY, bounds)) {
                    state = 1;
                    // Unless skipSave is set, the save-requested byte at offset 333 of the save
                    // buffer is written before loadData is called. An exception is only printed,
                    // so finishLevel always runs.
                    if (!Game.skipSave) {
                        Game.saveRequested = true;
                        Game.writeByte(Game.saveBuffer, 333, (byte) (Game.saveRequested ? 1 : 0));
                        try {
                            Game.loadData("/HP7_P2", Game.saveBuffer);
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                    }
                    Game.finishLevel();
                }
                break;
            case 19:
                if (Game.containsPoint(player.posX, player.posY, bounds)) {
                    state = 1;
                    Game.exitCode = 1;
                }
                break;
            case 20:
                // Type 20 waits until every occupied watched slot reports isAttacking, then
                // activates all targets once.
                for (n2 = 0; n2 < 3; ++n2) {
                    if (array[n2] != null && !array[n2].isAttacking()) {
                        return;
                    }
                }
                state = 1;
                for (n2 = 0; n2 < 3; ++n2) {
                    if (array2[n2] != null) {
                        array2[n2].activate();
                    }
                }
                break;
            case 22:
                // Each watched sprite's cooldown2 is compared with a kind-specific params entry
                // scaled by params[10] percent. For example, kind 4 with params[5] = 200 and
                // params[10] = 25 gives 50, so its target is activated once cooldown2 is 50 or
                // less. Other kinds activate their targets immediately, and empty slots count as
                // cleared.
                boolean projectilesCleared = true;
                for (n2 = 0; n2 < 3; ++n2) {
                    if (array[n2] != null) {
                        if (array[n2].kind == 4) {
                            if (array[n2].cooldown2 > array[n2].params[5] * params[10] / 100) {
                                projectilesCleared = false;
                                continue;
                            }
                        } else if (array[n2].kind == 27) {
                            if (array[n2].cooldown2 > array[n2].params[4] * params[10] / 100) {
                                projectilesCleared = false;
                                continue;
                            }
                        } else if (array[n2].kind == 32) {
                            if (array[n2].cooldown2 > array[n2].params[6] * params[10] / 100) {
                                projectilesCleared = false;
                                continue;
                            }
                        } else if (array[n2].kind == 33) {
                            if (array[n2].cooldown2 > array[n2].params[6] * params[10] / 100) {
                                projectilesCleared = false;
                                continue;
                            }
                        }
                        if (array2[n2] != null) {
                            array2[n2].activate();
                        }
                    }
                }
                // The trigger keeps running while any watched sprite is above its threshold, and
                // destroys itself once none are.
                boolean despawn = projectilesCleared;
                if (despawn) {
                    destroy();
                }
        }
    }

    /**
     * Shifts off the low 8 bits and divides by 30 to get the cell, then returns isBlockedAtCell
     * for it. For example, x = 7680 gives 30, which is cell 1.
     */
    private boolean isWalkable(int x, int y) {
        return isBlockedAtCell((x >> 8) / 30, (y >> 8) / 30);
    }

    /**
     * Zeroes both velocities and accelX; accelY is left unchanged.
     */
    private void resetMotion() {
        velY = 0;
        accelX = 0;
        velY = 0;
        velX = 0;
    }

    /**
     * The global runner is replaced only when the id resolves; an unknown id leaves the current
     * runner untouched.
     */
    private static void startTaskById(int id) {
        int scriptIdx;
        if ((scriptIdx = ScriptRunner.indexOfId(id)) >= 0) {
            Game.scriptRunner = null;
            Game.scriptRunner = new ScriptRunner();
            Game.scriptRunner.loadScript(scriptIdx, null);
            Game.scriptRunner.restart();
        }
    }

    // Instance fields
    int kind;
    int posX;
    int posY;
    private int bodyHeight;
    private int baseY;
    private int animId;
    int velX;
    int velY;
    private int flagBits;
    int flags;
    int counter;
    int accelX;
    int accelY;
    /**
     * Trigger configuration indexed by type: slot 0 holds the type, slots 3 to 8 hold sprite ids
     * and slots 9 to 12 hold counters and intervals for the timed types.
     */
    int[] params;
    /**
     * Area tested against the player's attack rect and position, and against other units' bounds.
     */
    int[] bounds;
    int[] attackRect;
    Animation shadowSprite;
    private Sprite[] children;
    int[][][] frameData;
    int level;
    int actorId;
    private int extraState;
    public Sprite owner;
    private static int defaultLife = 15;
    /**
     * For triggers, 0 means armed and 1 means spent; startTask and runTaskSteps return at once
     * unless it is 0.
     */
    int state;
    private Sprite mount;
    ScriptRunner effect;
    static boolean enabled = true;
    /**
     * Compared against percentage thresholds by type 22 triggers.
     */
    int cooldown2;
    static Player player;
    static Sprite activeUnit;
    static Sprite focus;
    Sprite left;
    Sprite nextActor;
    private static boolean attackSoundPlayed = false;
    Sprite target;
    Sprite neighbor;
    Point route;
    {
        state = 0;
        counter = 0;
        actorId = -1;
        bounds = null;
        attackRect = null;
        cooldown2 = 0;
    }


}
