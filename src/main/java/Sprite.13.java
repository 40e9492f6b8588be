/**
 * Sprite gives each game actor its position, animation, per-kind parameter slots and a state
 * number, and runs separate per-tick state machines over them. One machine handles containers and
 * loose items: it hides linked actors, releases them on an arc, and collects them when the player
 * touches them. Another handles hazards and linked chains, and a third handles a zone that
 * escalates while the player stays inside it. All of them read the shared static player, and each
 * is entered through state 0, which sets up links before the other states run. Chains are walked
 * through actor ids stored in params[13] until a link is missing or the walk returns to its start.
 */
class Sprite {

    /**
     * Selects the branch taken in each per-tick switch and is changed only through setState.
     */
    int state = 0;
    /**
     * State restored when the state 13 countdown in updateActions reaches zero.
     */
    private int savedState = 0;

    static PlayerUnit player;
    Sprite left;
    Sprite nextActor;
    Sprite target;
    Sprite neighbor;
    private Sprite mount;
    static Sprite focus;
    static Sprite attackTarget;
    static Sprite fallbackTarget;
    static Sprite lastActiveUnit;
    Point route;

    int kind;
    int posX;
    int posY;
    private int animId;
    int velX;
    int velY;
    private int flagBits;

    int screenX;
    int screenY;
    /**
     * Per-actor integer slots whose meaning depends on kind and state, e.g. params[8] links to the
     * next actor id in updateActions while params[13] is the chain link in the chain walkers.
     */
    int[] params;
    int[] bounds = null;
    int[] attackRect = null;
    int[] box = null;
    int[] damageBox = null;

    static int[][][][] grid;

    int level;
    Animation animation;
    int actorId = -1;

    private int alpha;
    Cell auraEffect;

    Action currentOrder;
    Action animation2;
    Animation overlay2;

    /**
     * In onHealthChanged this is the remaining amount that damage is subtracted from, and
     * advanceState state 12 runs only while the player's copy is positive.
     */
    int cooldown2 = 0;
    private Sprite[] children;

    private int animTick;

    /**
     * A value of -1 makes waiting states treat the animation as already finished.
     */
    int targetId2 = -1;

    private int attackCounter;

	private static boolean paused = false;

	private static int maxFrames = 15;
	private static int[] origin = new int[]{0, 0, 0};
	private static boolean attackSoundPlayed = false;
	
	/**
	 * True for params[5] from 7 to 11 inclusive, e.g. 9 is true and 12 is false.
	 */
	final boolean isSiegeType()
	{
		return (params[5]>=7 && params[5]<=11);
	}
	
	private void updateActions() {
    	// While flag 1024 is set and this sprite is the player's mount, the attached child is
    	// redrawn 80 units above the player every tick; otherwise it is released.
    	if(hasFlag(1024))
		{
			if(this==((Sprite) player).mount)
			{
				createAttached(18, player.posX, player.posY - Game.toFixed(80));
				markChildIdle();
			}
			else
				releaseChild();
		}
		
		switch (state) {
		case 0:
			{
				// State 0 runs once: it hides the actor linked by params[8] and then follows
				// params[8] links up to params[7] more times, clearing flag 4 and setting flags 16
				// and 32 on each. With params[7] = 2 three actors are hidden, and fewer if a link
				// is missing.
				if (params[8] > 0) {
					target = Game.findActor(params[8]);
					if (target != null) {
						target.clearFlag(4);
						target.setFlag(16);
						target.setFlag(32);
						int count = params[7];
						Sprite prev = target;
						while (count > 0) {
							prev = Game.findActor(prev.params[8]);
							if (prev == null) {
								break;
							}
							prev.clearFlag(4);
							prev.setFlag(16);
							prev.setFlag(32);
							count -= 1;
						}
					}
				}
				if (isFlagged()) {
					markTrackTiles();
				}
				// params[0] picks the next state: 31 goes to 9, 32 and 35 go to 5, and anything
				// else goes to 1.
				switch (params[0]) {
				case 31:
					if (isFinished()) {
						clearFlag(64);
					}
					setState(9);
					return;
				case 32:
				case 35:
					setState(5);
					return;
				default:
					setState(1);
					return;
				}
			}
		case 1:
			// State 1 reapplies the looping animation every tick until resetToIdle moves it to
			// state 2.
			if (animation != null) {
				setAnimation(animId, -1);
				return;
			}
			return;
		case 2:
			{
				if (isAnimationFinished() || targetId2 == -1) {
					// Animation ids are handled in groups of three: (id / 3) * 3 is the group
					// base. An id of 8 gives base 6, so the second id, 7, is played once.
					setAnimation((getCurrentAnimId() / 3) * 3 + 1, 1);
					clearFlag(64);
					player.setState(1);
                    int demand;
                    // A negative params[7] skips the release and goes straight to state 3.
                    if ((demand = params[7]) >= 0) {
                        int dist = (getCurrentAnimId() / 3) * 3;
                        // For params[0] == 30, group base 3 adds to the collected count, and base
                        // 6 restores 5% of the maximum per unit of demand. Demand 4 with a maximum
                        // of 200 gives 4 * 5 * 200 / 100 = 40, and multiplying before dividing
                        // keeps small values from truncating to zero.
                        if (params[0] == 30) {
                            if (dist == 3) {
                                Game.collectedCount += demand;
                                spawnProjectiles(0, demand);
                                setState(3);
                                return;
                            }
                            else if (dist == 6) {
                                player.addStamina(demand * 5 * player.maxStamina() / 100);
                                player.defeatBoss(demand * 5 * player.maxHealth() / 100);
                                spawnProjectiles(1, demand);
                                setState(3);
                                return;
                            }
                        }
                        // The target's params[7] holds how many linked actors are still hidden; no
                        // target or a negative count ends the release.
                        if (target == null || (demand = target.params[7]) < 0) {
                            setState(3);
                            return;
                        }
                        Sprite targetActor = target;
                        // The do-while advances steps + 1 links, so a roll of 0 still moves one
                        // link. A missing link stops the walk at the last actor reached.
                        if (demand > 0) {
                            int steps = Game.randomBetween(0, demand);
                            Sprite current;
                            do {
                                current = targetActor;
                                if ((targetActor = Game.findActor(targetActor.params[8])) == null) {
                                    targetActor = current;
                                    new StringBuffer().append("Wrong:").append(actorId).append(",")
                                            .append(target.actorId).append(",").append(current.actorId).append(",")
                                            .append(targetActor.actorId);
                                    break;
                                }
                            } while (--steps >= 0);
                            // A kind 17 pick is unlinked by pointing its predecessor past it, and
                            // the target's remaining count drops by one.
                            if (targetActor.kind == 17) {
                                current.params[8] = targetActor.params[8];
                            }
                            target.params[7]--;
                        }
                        
                        // The released actor appears at this sprite's position and loses the
                        // hiding flags set in state 0.
                        targetActor.posX = posX;
                        targetActor.posY = posY;
                        targetActor.clearFlag(16);
                        targetActor.clearFlag(32);
                        // Kind 4 stores its arc in params 10 to 15, one slot higher than kind 17,
                        // and is sent to state 12 toward a point 60 units along dirAngle3.
                        if (targetActor.kind == 4) {
                            targetActor.params[10] = posX;
                            targetActor.params[11] = posY;
                            
                            targetActor.params[13] = posX + Game.cos(Game.dirAngle3) * 60;
                            targetActor.params[14] = posY + Game.sin(Game.dirAngle3) * 60;
                            targetActor.params[15] = 0;
                            targetActor.setState(12);
                        }
                        else if (targetActor.kind == 17) {
                            targetActor.setFlag(81920);
                            // A kind 17 actor with params[0] == 30 showing animation 15 switches
                            // to animation 16 and state 8, and this sprite is destroyed; other
                            // kind 17 actors fly out through state 4.
                            if (targetActor.params[0] == 30 && targetActor.getCurrentAnimId() == 15) {
                                targetActor.clearFlag(64);
                                targetActor.setAnimation(16, 1);
                                targetActor.setState(8);
                                destroy();
                            }
                            else {
                                targetActor.setState(4);
                                int angle = 0;
                                // params[6] values 0 to 3 choose one of four directions; any other
                                // value leaves the angle at 0.
                                switch (params[6]) {
                                case 0:
                                    angle = 0;
                                    break;
                                case 1:
                                    angle = Game.dirAngle1;
                                    break;
                                case 2:
                                    angle = Game.dirAngle2;
                                    break;
                                case 3:
                                    angle = Game.dirAngle3;
                                    break;
                                }
                                angle += Game.randomSpread(30);
                        
                                targetActor.params[9] = posX;
                                targetActor.params[10] = posY;
                        
                                // Start and landing points go into the params 9 to 13 slots that
                                // state 4 reads, with params[13] as the tick counter.
                                targetActor.params[11] = posX + Game.cos(angle) * 60;
                                targetActor.params[12] = posY + Game.sin(angle) * 60;
                                targetActor.params[13] = 0;
                            }
                        }
                    }
                    setState(3);
                    return;
                }
                return;
            }
        case 3:
            // Once the single-shot animation ends, state 3 loops the group's third id.
            if (isAnimationFinished()) {
                setAnimation((getCurrentAnimId() / 3) * 3 + 2, -1);
                return;
            }
            return;
        case 4:
            // The arc lasts eight ticks; on the eighth the sprite snaps to the landing point,
            // becomes collectable through flag 64, and enters state 5.
            params[13]++;
            if (params[13] >= 8) {
                posX = params[11];
                posY = params[12];
                setFlag(64);
                setState(5);
                return;
            }
            // Follow an arc from the start point to the landing point.
            Game.bezier(
                Game.toScreenX(params[9]), Game.toScreenY(params[10]),
                Game.toScreenX((params[9] + params[11]) >> 1), Game.toScreenY(((params[10] + params[12]) >> 1) - 20480), 
                Game.toScreenX(params[11]), Game.toScreenY(params[12]),
                params[13] * 255 / 8);
            // The curve parameter is params[13] * 255 / 8, e.g. tick 4 gives 127. The control
            // point is the midpoint lifted by 20480 before screen conversion, and the result is
            // read from the static bezierX and bezierY.
            screenX = Game.bezierX;
            screenY = Game.bezierY;
            syncFromScreen();
            return;
        case 5:
            // An item with params[0] == 35 that is showing animation 1 and carrying a resource
            // cannot be collected yet.
            if (params[0] == 35 && getCurrentAnimId() == 1 && isCarryingResource()) {
                return;
            }
            setFlag(64);
            // Touching the player's attack rectangle collects the item. An item slot is added only
            // when params[5] is non-negative and its buffer entry is non-negative, and the sprite
            // always ends in state 7 and is destroyed.
            if (Game.intersects(bounds, player.attackRect)) {
                if (params[5] >= 0 && PlayerUnit.buffer[params[5]] >= 0) {
                    Game.addItem(params[5]);
                    if (isSiegeType()) {
                        tickFrameCount();
                    }
                    if (Game.isSpecialItem(params[5])) {
                        Game.playSound(13);
                    }
                    else {
                        Game.playSound(14);
                    }
                }
                if (PlayerUnit.isInteracting != -1)
					PlayerUnit.setStateDelayed = true;
				setState(7);
                destroy();
                return;
            }
            // While the player rides this sprite in state 8 under an order of type 211, the
            // attached child is kept in sync.
            if (((Sprite) player).mount == this && ((Sprite)player).state == 8 && player.currentOrder != null && player.currentOrder.type == 211) {
                syncAttached();
                return;
            }
            return;
        case 6:
            {
                // Unlike state 4, params[9] and params[10] are used here as screen coordinates.
                // The arc heads to 40 pixels above the player's screen position with an unlifted
                // midpoint control point and ends in state 7 after eight ticks.
                velX = velY = 0;
                params[13]++;
                int boundary = (player.screenX);
                int curve = (player.screenY - 40);
                if (params[13] >= 8) {
                    setState(7);
                    return;
                }
                Game.bezier(params[9], params[10],
                    (params[9] + boundary) >> 1, (params[10] + curve) >> 1,
                    boundary, curve, params[13] * 255 / 8);
                screenX = Game.bezierX;
                screenY = Game.bezierY;
                syncFromScreen();
                return;
            }
		case 7:
			return;
		case 8:
			if (isAnimationFinished()) {
				setAnimation(17, -1);
				return;
			}
			return;
		case 9:
			// State 9 shows the action hint and marker only while the sprite is finished and the
			// player is within 50. Pressing the key mask then deposits resources; leaving range
			// releases the marker.
			if (isFinished()) {
				if (Game.distance(this, player) <= 50) {
					Game.showActionHint = true;
					createAttached(18, posX, posY - 15360);
					markChildIdle();
					if (Game.isKeyPressed(16416)) {
						releaseChild();
						Game.resetKeys();
						depositResources();
						return;
					}
					break;
				}
				releaseChild();
			}
			break;
		case 10:
			break;
		case 13:
			// State 13 counts params[13] down while moving by the current velocity, then stops and
			// returns to savedState.
			params[13]--;
			if (params[13] <= 0) {
				velX = velY = 0;
				setFlag(64);
				setState(savedState);
				return;
			}
			moveBy(0, 0, velX, velY);
			return;
		default:
			return;
		}
		int currentAnim;
		// Only states 9 and 10 reach this point: a finished second id of a group advances to the
		// looping third, e.g. 7 becomes 8.
		if ((currentAnim = getCurrentAnimId()) == ((currentAnim / 3) * 3 + 1)
				&& isAnimationFinished()) {
			setAnimation((currentAnim / 3) * 3 + 2, -1);
		}
	}
	
	public final boolean isCarryingResource()
	{
		// testBits checks bit 1 of params[14].
		return (kind == 17 && testBits(params[14], 1));
	}
	
    private boolean isHarvesting() {
		return (kind == 17 && params[0] == 31);
	}
	
	public final void depositResources() {
		int currentAnim;
		// Acts only while the current animation equals params[2].
		if ((currentAnim = getCurrentAnimId()) == params[2]) {
			clearFlag(64);
			if (isFinished()) {
				if (params[8] > 0) {
					// Any previous script is released before it is replaced, so only one
					// activeScript exists.
					if (Game.activeScript != null) {
						Game.activeScript.release();
						Game.activeScript = null;
					}
					Game.activeScript = new ScriptRunner();
					int index = ScriptRunner.indexOfId(params[8]);
					ScriptRunner with;
					(with = Game.activeScript).loadScript(index, null);
					Game.activeScript.restart();
				}
				// When finished, the sprite advances one animation and moves to state 10, where
				// the updateActions tail continues the group. Otherwise each call pays out
				// params[7] and advances the animation without changing state.
				params[3] = 0;
				setAnimation(currentAnim + 1, 1);
                setState(10);
				return;
			}
			int demand = params[7];
			Game.collectedCount += demand;
			spawnProjectiles(0, demand);
			setAnimation(currentAnim + 1, 1);
		}
	}

	public final void resetToIdle() {
		// Only state 1 responds; state 2 then waits for the animation before releasing hidden
		// actors.
		if (state == 1) {
			Game.playSound(37);
			setState(2);
		}
	}

	private void spawnProjectiles(int type, int count) {
		// The early return also keeps Game.fullTurn / count from dividing by zero.
		if (count <= 0) {
			return;
		}
        if (type == 1) {
            Game.effectTimer = 50;
        }
		player.queueEffects(5);
		// Projectiles are spread evenly around a full turn from a random offset. With a full turn
		// of 360, count 4 and an offset of 10, the headings are 10, 100, 190 and 280.
		int spread = Game.randomBetween(0, Game.fullTurn);
		int dir = Game.fullTurn / count;
		for (int i = 0; i < count; i++) {
			Sprite created;
			(created = createProjectile(posX, posY, 32, -1, 1, 100, -1)).params[4] = spread + dir * i;
			created.params[5] = 0;
			created.setFlag(4);
			created.setState(1);
			created.params[6] = type;
		}
	}
	
    public final boolean isFinished() {
		// Returns true only for params[0] == 31 showing one of the listed animation ids.
		if (params[0] != 31) {
			return false;
		}
		switch (getCurrentAnimId()) {
		case 6:
		case 9:
		case 12:
		case 14:
		case 16:
		case 18:
		case 20:
		case 22:
		case 24:
		case 27:
			return true;
		default:
			return false;
		}
	}
    
	private static Sprite createMarker(int x, int y, int anim, int lengthT, int dir)
	{
		// Builds a 19-entry kind 17 configuration for fromData, with coordinates shifted right by
		// 8 so they fit in a short, then sets up the same state 4 arc that updateActions gives
		// released kind 17 actors.
		short[] cfg = new short[19];
		cfg[0]	=	17;
		cfg[1]	=	5006;
		cfg[2]	=	(short)(x >> 8);
		cfg[3]	=	(short)(y >> 8);
		cfg[4]	=	2;
		cfg[5]	=	-1;
		cfg[6]	=	(short)anim;
		cfg[7]	=	68;
		cfg[8]	=	20;
		cfg[9]	=	2048;
		cfg[10]	=	211;
		cfg[11]	=	(short)lengthT;
		cfg[12]	=	(short)dir;
		cfg[13]	=	0;
		cfg[14]	=	-1;
		cfg[15]	=	0;
		cfg[16]	=	-1;
		cfg[17]	=	-1;
		cfg[18]	=	-1;
		Sprite marker = fromData(17, cfg);
		marker.setState(4);
		int angle = 0;
		switch (dir) {
            case 0: 
                angle = 0; 
                break;
            case 1: 
                angle = Game.dirAngle1; 
                break;
            case 2: 
                angle = Game.dirAngle2; 
                break;
            case 3: 
                angle = Game.dirAngle3; 
                break;
		}
		angle += Game.randomSpread(30);

		marker.params[9] = x;
		marker.params[10] = y;
        
		marker.params[11] = x + Game.cos(angle) * 60;
        marker.params[12] = y + Game.sin(angle) * 60;
        marker.params[13] = 0;
        return marker;
	}
	
	private void onHealthChanged(int value, int flags, boolean poison)
	{
        // Runs only while cooldown2 is positive and params[7] is not positive. Damage is
        // subtracted only if params[5] has bit 2 or bit 32, or if the value is 99999.
        if (cooldown2 > 0 && params[7] <= 0)
		{
			boolean exec;
            if ((exec = testBits(params[5], 2))
                || value == 99999
                || testBits(params[5], 32))
			{
				cooldown2 -= value;
			}
            int anim;
            // Animations 70 to 72 mark the ranged variant.
            boolean isRanged = (anim = getCurrentAnimId()) == 70 || anim == 71 || anim == 72;
			if (cooldown2 > 0) {
				if (exec) {
					if (value > 0) {
						setAnimation(1, 1);
						Game.playSound(18);
						setState(2);
					}
				} else {
					if (value > 0) {
						if (isRanged) {
							cooldown2 = 0;
							setAnimation(72, 1);
							setState(10);
							if (target != null) {
								target.playAnim(361, 1);
							}
						} else {
							// params[0] - 4 + 6 is params[0] + 2, so a base of 4 plays animation
							// 6.
							setAnimation(params[0] - 4 + 6, 1);
							setState(7);
							Game.playSound(18);
						}
					} else {
						if (!isRanged) {
							setAnimation(params[0] - 4 + 5, 1);
							setState(8);
						}
					}
				}
			} else {
				// When the sprite is depleted with bit 2 set, every kind 28 actor whose params[6]
				// is this actorId also receives 99999, which always passes the subtraction test.
				// Experience comes from params[19] when it is non-negative, otherwise 500 or 5.
				clearFlag(64);
				if (exec) {
					int i = 0;
					while (i < Game.actorCount) {
						Sprite entry;
						if ((entry = Game.actors[i]).kind == 28
							&& entry.params[6] == actorId) {
							entry.setFlag(4);
							entry.onHealthChanged(
									99999, flags, false);
						}
						i += 1;
					}
					player.gainXp(params[19] >= 0 ? params[19] : 500);
					setAnimation(3, 1);
					setState(4);
					Game.playSound(21);
					advanceTurn();
				} else {
					player.gainXp(params[19] >= 0 ? params[19] : 5);
					if (isRanged) {
						setAnimation(72, 1);
                        setState(10);
						if (target != null) {
							target.playAnim(361, 1);
						}
					} else {
						if (testBits(params[5], 8)) {
							setAnimation(params[0] - 75 + 78, 1);
							setState(10);
						} else {
							setAnimation(params[0] - 4 + 9, 1);
							setState(10);
						}
					}
				}
			    // A projectile is spawned only for animation ids up to 118, and level is then
			    // reset to 0.
			    if (getCurrentAnimId() <= 118) {
				    Sprite created;
				    (created = createProjectile(posX, posY, 47, -1, 11 + getCurrentAnimId(), level + 1, -1)).setAnimation(created.getCurrentAnimId(), 1);
			    }
			    level = 0;
			} 
			return;
		}
	}

	private void advanceState() {
		// params[7] counts down by one each tick while it is positive, before the state switch
		// runs.
		if (params[7] > 0) {
			params[7]--;
		}
		switch (state) {
		case 0:
			{
				// params[14] is copied into params[8]. The params[5] bits are checked in order 2,
				// 8, 16, 1, so when several are set the first one wins.
				params[8] = params[14];
				if (testBits(params[5], 2)) {
					setFlag(536870912);
					setState(1);
				} else if (testBits(params[5], 8)) {
					if (params[14] > 0) {
						sendChainCommand(params[0], -1, this);
					}
					setState(13);
				}
				else if (testBits(params[5], 16)) {
					clearFlag(536870912);
					setState(14);
				}
				else if (testBits(params[5], 1)) {
					setState(5);
				}
				else {
					setState(1);
				}
			}
			return;
		case 1:
			if (isAnimationFinished()) {
				setAnimation(params[0], -1);
			}
			return;
		case 2:
			// Leaving state 2 sets params[8] to 0, so state 3 reaches -1 on its first tick and
			// returns to state 1 at once.
			if (targetId2 == -1 || isAnimationFinished()) {
				params[8] = 0;
				setState(3);
			}
			return;
		case 3:
			params[8]--;
			if (params[8] <= 0) {
				setAnimation(2, 1);
				setState(1);
			}
			return;
		case 4:
		case 10:
			// States 4 and 10 last until the bounds leave the screen rectangle.
			if (!Game.intersects(bounds, Game.screenRect)) {
				destroy();
			}
			return;
		case 5:
			// params[0] - 4 + 4 is the base animation. The player's box overlapping the rectangle
			// in params 9 to 12 triggers animation params[0] + 4 and state 6.
			if (targetId2 == -1 || isAnimationFinished()) {
				setAnimation(params[0] - 4 + 4, -1);
			}
			if (Game.rectsOverlap(player.box[0], player.box[1], player.box[2], player.box[3], params[9], params[10],
					params[11], params[12])) {
				setAnimation(params[0] - 4 + 8, 1);
				setState(6);
			}
			return;
        case 6:
            // State 6 knocks the player back from this sprite's position on damage-box contact,
            // then falls through to the tail, which returns to state 5 when the animation ends.
            updateAnimation(2);
			if (Game.intersects(damageBox, player.box)) {
				Game.setKnockback(player.posX - posX, player.posY - posY);
				player.knockBack(100, this);
			}
			break;
		case 7:
			// State 7 leads to a 60-tick wait in state 9, which ends by playing params[0] + 3 and
			// returning to state 5.
			if (targetId2 == -1 || isAnimationFinished()) {
				params[8] = 60;
				setState(9);
			}
			return;
        case 8:
			break;
        case 9:
			params[8]--;
			if (params[8] <= 0) {
				setAnimation(params[0] - 4 + 7, 1);
				setState(5);
			}
			return;
        case 11:
            // The player is hit on every tick that animation 71 shows, and the aura effect is
            // created only once. Its anchor is attackTarget, then fallbackTarget, then the player.
            if (getCurrentAnimId() == 71) {
				player.takeHit(100, this);
                boolean createLaser;
				if (createLaser = params[17] >= 0 && auraEffect == null) {
					auraEffect = new Cell();
					auraEffect.begin(
						attackTarget != null ? attackTarget : (fallbackTarget != null ? fallbackTarget : player),
                        Game.effectTable[1], false,
						params[17], params[17], 10);
				}
			}
			if (isAnimationFinished()) {
				setAnimation(71, -1);
			}
            return;
        case 12:
			// State 12 runs only while the player's cooldown2 is positive. On arrival at route it
			// switches to a looping animation pair and clears route, so the switch happens once.
			if (((Sprite)player).cooldown2 > 0) {
				if (Game.intersects(bounds, Game.screenRect)) {
					lastActiveUnit = this;
				}
				clearFlag(536870912);
				updateAnimation(2);
				if (Game.intersects(damageBox, player.box)) {
					player.takeHit(100, this);
				}
				else {
					if (route != null)
					{
						if (moveTowards(route.posX, route.posY, 1280))
						{
							if (params[18] == 57) {
								setAnimation(159, -1);
								overlay2.play(160, -1);
							}
							else if (params[0] == 134) {
								setAnimation(136, -1);
								overlay2.play(137, -1);
							}
							else
							{
								setAnimation(140, -1);
								overlay2.play(141, -1);
							}
							route = null;
						}
					}
				}
			}
			return;
        case 13:
            updateAnimation(2);
            // When the params[8] countdown passes zero it reloads from params[14] and toggles the
            // chain between params[0] + 1 and params[0] + 2, also driving the actor in params[15].
            // Losing the actor in params[16] resets the whole chain.
            params[8]--;
			if (params[16] > 0) {
				if (params[8] < 0) {
					params[8] = params[14];
					if (getCurrentAnimId() == params[0] - 75 + 76) {
						sendChainCommand(params[0] - 75 + 77, -1, this);
					} else {
						sendChainCommand(params[0] - 75 + 76, -1, this);
					}
					Sprite another;
					if (params[15] > 0
							&& !(another = Game.findActor(params[15]))
									.isAttached()) {
						another.sendChainCommand(params[0] - 75 + 76, -1, another);
					}
				}
				Sprite another;
				if ((another = Game.findActor(params[16])) == null) {
					resetChain(this);
					return;
				}
			}
			return;
		case 14:
			updateAnimation(0);
			updateAnimation(1);
			// Either rectangle touching the player's attack rectangle deals damage every tick.
			if (Game.intersects(attackRect, player.attackRect) || Game.intersects(box, player.attackRect)) {
				player.takeHit(100, this);
			}
			return;
		default:
			return;
		}
		// Only states 6 and 8 reach this tail.
		if (targetId2 == -1 || isAnimationFinished()) {
			setAnimation(params[0] - 4 + 4, -1);
			setState(5);
		}
	}
	
	final void applyToChain(Sprite start) {
		// The walk ends only at a missing params[13] link or on returning to start, so for a ring
		// each member is visited once.
		for (Sprite target = this;;) {
			target.refreshChain();
			Sprite next;
			if ((next = Game.findActor(target.params[13])) == null
					|| next == start) {
				return;
			} else {
				target = next;
			}
		}
	}
	
	private void resetChain(Sprite start) {
		for (Sprite target = this;;) {
			// Restores each member's base animation, unhides it and puts it in state 1.
			target.setAnimation(target.params[0], -1);
			target.clearFlag(4);
			target.setState(1);
			Sprite next;
			if ((next = Game.findActor(target.params[13])) == null
					|| next == start) {
				return;
			} else {
				target = next;
			}
		}
	}

	final void sendChainCommand(int anim, int velocity, Sprite start) {
		// Set the animation requested for the chain.
		// clear flags, etc.
		for (Sprite target = this;;) {
			target.setAnimation(anim, velocity);
			// Clearing 48 removes both flag 16 and flag 32 in one call.
			target.clearFlag(48);
			target.setFlag(4);
			Sprite next;
			if ((next = Game.findActor(target.params[13])) == null
					|| next == start) {
				return;
			} else {
				target = next;
			}
		}
	}

	private void updateTargeting() {
		updateAnimation(0);
		switch (state) {
		case 0:
			// The starting state is 1 + animation id % 7, e.g. id 9 gives state 3.
			setState(1 + getCurrentAnimId() % 7);
			break;
		case 1:
			// States 1 to 3 escalate only while the player's position stays inside attackRect, and
			// states 2 and 3 also wait for their animations to finish.
			if (Game.contains(player.posX, player.posY,
					attackRect)) {
				setState(2);
			}
			break;
		case 2:
			if (isAnimationFinished()) {
				if (Game.contains(player.posX, player.posY,
						attackRect)) {
					setState(3);
				}
			}
			break;
		case 3:
			if (isAnimationFinished()) {
				if (Game.contains(player.posX, player.posY,
						attackRect)) {
					setState(4);
				}
			}
			break;
		case 4:
			if (Game.contains(player.posX, player.posY,
					attackRect) && ((Sprite)player).state != 19) {
				player.takeHit(200, this);
			}
			break;
		default:
			break;
		}
	}

	private void reduceCharge(int value) {
		// The value is clamped to at least 1, e.g. 3 minus 10 becomes 1. The previous animation is
		// kept in animTick unless it was already 8.
		cooldown2 -= value;
		if (cooldown2 < 1) {
			cooldown2 = 1;
		}
		if (cooldown2 > 0) {
			int anim;
			if ((anim = getCurrentAnimId()) != 8) {
				animTick = anim;
			}
			setAnimation(8, 1);
			params[11] = 5;
		} else {
			animTick = -1;
			setAnimation(10, 1);
			setState(19);
		}
	}
	
    public final boolean isActiveState() {
		// True for states 1 to 6 and 8 to 13; false for 0, 7 and anything else.
		return state == 1 ||
			state == 2 ||
			state == 3 ||
			state == 4 ||
			state == 5 ||
			state == 6 ||
			state == 8 ||
			state == 9 ||
			state == 10 ||
			state == 11 ||
			state == 12 ||
			state == 13;
	}
}
