/**
 * Advances one game object by a single frame. First come the steps shared by every kind: a lift
 * sequence driven by attackCounter, the aura effect and animation timing. Then come early exits
 * for flag 512, the boolean argument and cutscenes. Last, a switch on kind selects a per-kind
 * state machine, which uses state as its current step and the params array as scratch storage.
 * Kind 4 is the largest machine. It chases, dashes, jumps and strikes at a foe taken from the
 * static player, and it often hands over between states across frames. Global values are read from
 * and written to Game: key state, frame delta, slow motion, view bounds, the held actor and the
 * effect list.
 */
class Actor {
	int kind;
	int level;
	/**
	 * Current waypoint; when it is reached, the next one is looked up through its nextId, and the
	 * chain ends when the lookup returns null.
	 */
	Point route;
	Actor target;
	int direction = 0;
	int counter = 0;
	private int lastState = -1;
	private int animTick;
	private static boolean paused = false;
	ScriptRunner effect;
	Cell auraEffect;
	FloatingText overlay;
	private Actor[] children;
	Animation animation;
	int state = 0;
	Action currentOrder;
	Action animation2;
	Animation shadowSprite;
	Animation overlay2;
	int actorId = -1;
	int targetId2 = -1;
	int[] bounds = null;
	int[] attackRect = null;
	int[] box = null;
	int[] damageBox = null;
	static int[][][][] frameBoxes;
	int cooldown2 = 0;
	int posX;
	int posY;
	int velX;
	int velY;
	int screenX;
	int screenY;
	private int startX;
	private int startY;
	Actor neighbor;
	/**
	 * Per-kind scratch slots. In kind 4, [4] is a script id, [6] holds option bits read with
	 * testBits, [9] is a delay, [10] is a countdown, [11] is a preferred distance and [13]/[14]
	 * store a target point. In the lift code, [14] is the id of a linked actor.
	 */
	int[] params;
	int[] offset = null;
	Actor nextActor;
	Actor left;
	public Actor owner;
	/**
	 * Phase of the lift sequence: 0 means grounded, 1 rising, 2 held aloft and steerable, and 3
	 * and 4 descending. Landing always resets it to 0.
	 */
	private int attackCounter;
	private int prevIndex = -1;
	int accelX;
	int accelY;
	private Actor mount;
	static Actor activeUnit;
	static Player player;
	static Actor focus;
	int flags;
	/**
	 * Per-frame change applied to baseX during the lift. It is ramped by 256 up to 768, and it
	 * flips sign while the actor bobs in phase 2.
	 */
	private int bodyHeight;
	/**
	 * Lift offset. It is negative while raised and brought back to 0 on landing; the child effect
	 * in phase 2 is positioned from it.
	 */
	private int baseX;
	private static int[] origin = { 0, 0, 0 };

	void update(boolean flag)
	{
		// Runs before any movement, so everything below this frame sees the synced flip state.
		this.syncFlipFlags();
		// With flag 1024 set, the lift phase picks the attached child. Phase 3 releases it and
		// ends the flag. Phase 2 requests child 25 at the lifted height. Phase 0 requests child 18
		// only while the player is mounted on this actor. Phases 1 and 4 leave the child alone.
		if (this.hasFlag(1024)) {
			if (this.attackCounter == 3) {
				this.releaseChild();
				this.clearFlag(1024);
			} else if (this.attackCounter == 2) {
				this.tryCreateChild(25, this.posX, this.posY + this.baseX - 6826);
				this.markChildIdle();
			} else if (this.attackCounter == 0) {
				boolean mounted = ((Actor) Actor.player).mount == this;
				if (mounted) {
					this.tryCreateChild(18, this.posX, this.posY - 20480);
					this.markChildIdle();
				} else
					this.releaseChild();
			}
		}
		switch (this.attackCounter) {
			case 1:
				// Rising: the step grows by 256 a frame up to 768. Starting from 0, baseX goes
				// -256, -768, -1536, then -768 per frame, reaching -5376 on the eighth frame. On
				// the ninth frame it is no longer above -5120, so phase 2 begins with a step of
				// -256.
				if (this.bodyHeight < 768)
					this.bodyHeight += 256;
				else
					this.bodyHeight = 768;
				if (this.baseX > -5120)
					this.baseX -= this.bodyHeight;
				else {
					// The linked actor swaps flag 16 for flag 8 while this one is aloft; landing
					// swaps them back.
					this.attackCounter = 2;
					this.bodyHeight = -256;
					if (this.params[14] > 0) {
						Actor linked;
						if ((linked = Game.findActor(this.params[14])) != null) {
							linked.clearFlag(16);
							linked.setFlag(8);
						}
					}
				}
				break;
			case 2:
				// Bobbing: baseX moves by ±256 a frame, and the sign reverses once it passes -7168
				// or -3072.
				this.baseX += this.bodyHeight;
				if (this.baseX < -7168)
					this.bodyHeight = -this.bodyHeight;
				else if (this.baseX > -3072)
					this.bodyHeight = -this.bodyHeight;
				// Velocity is damped to 8/10 each frame before key acceleration is added. For
				// example, 1000 becomes 800, plus 384 gives 1184.
				this.velX = (this.velX << 3) / 10;
				this.velY = (this.velY << 3) / 10;
				int keys;
				// Bit masks of Game.keyState. When both masks on one axis are held, the negative
				// direction wins, because it is tested first.
				if (((keys = Game.keyState) & 4112) != 0)
					this.accelX = -384;
				else if ((keys & 8256) != 0)
					this.accelX = 384;
				else
					this.accelX = 0;
				if ((keys & 1028) != 0)
					this.accelY = -384;
				else if ((keys & 2304) != 0)
					this.accelY = 384;
				else
					this.accelY = 0;
				this.velX += this.accelX;
				this.velY += this.accelY;
				// Speed on each axis is capped at 4096 (1 << 12) while keeping the sign.
				if (Game.abs(this.velX) > 4096)
					this.velX = (this.velX > 0 ? 1 : -1) << 12;
				if (Game.abs(this.velY) > 4096)
					this.velY = (this.velY > 0 ? 1 : -1) << 12;
				this.updateFacing(false, true);
				this.pushAwayFromNeighbour(true);
				// velX already includes accelX, so the acceleration is applied once more here. In
				// slow motion only that extra acceleration is divided by slowMotionFactor.
				this.moveBy(Game.isSlowMotion()
						? this.velX + this.accelX / Game.slowMotionFactor() : this.velX + this.accelX,
						Game.isSlowMotion()
						? this.velY + this.accelY / Game.slowMotionFactor() : this.velY + this.accelY);
				break;
			// Descent: the step ramps back up to 768 while baseX climbs toward 0. Phase 4 also
			// decays velocity by 10% a frame, and input stays suspended every frame until landing.
			case 3:
			case 4:
				if (this.attackCounter == 4) {
					this.velX = this.velX * 9 / 10;
					this.velY = this.velY * 9 / 10;
				}
				Game.suspendInput();
				if (this.bodyHeight < 768)
					this.bodyHeight += 256;
				else
					this.bodyHeight = 768;
				this.pushAwayFromNeighbour(true);
				this.moveBy(this.velX, this.velY);
				// Landing: the lift state and velocity are zeroed, any hold by Game is dropped,
				// the player is set to state 1, and the linked actor's flags are restored.
				if (this.baseX >= 0) {
					if (this.kind == 9 && this.attackCounter == 4 && !this.canTrigger())
						this.setState(1);
					this.attackCounter = 0;
					this.bodyHeight = this.baseX = this.velY = this.velX = 0;
					if (Game.heldActor == this)
						Game.heldActor = null;
					Actor.player.setState(1);
					if (this.params[14] > 0) {
						Actor linked;
						if ((linked = Game.findActor(this.params[14])) != null) {
							linked.clearFlag(8);
							linked.setFlag(16);
						}
					}
				} else if (this.attackCounter == 4) {
					// Phase 4 fall speed: with a step of 768, a kind 9 actor that canTrigger gains
					// 2304 a frame, while any other gains 384. Phase 3 always gains the full step.
					if (this.kind == 9 && this.canTrigger())
						this.baseX += this.bodyHeight * 3;
					else
						this.baseX += this.bodyHeight / 2;
				} else
					this.baseX += this.bodyHeight;
				this.updateAnimation(0);
				this.updateFacing(false, true);
				break;
		}
		// A finished aura is dropped. In game mode 14, with flag 16 set, the aura is moved into
		// Game.effects and detached, so it keeps living there.
		if (this.auraEffect != null) {
			this.auraEffect.update();
			if (!this.auraEffect.isVisible())
				this.auraEffect = null;
			else if (Game.gameMode == 14 && this.hasFlag(16)) {
				Game.effects[Game.effectCount++] = this.auraEffect;
				this.detachAura();
			}
		}
		// Animation time shrinks in slow motion. With a delta of 60 and a factor of 3, the
		// animation advances 20.
		int delta = Game.frameDelta;
		if (Game.isSlowMotion())
			delta /= Game.slowMotionFactor();
		// Flag 0x20000 freezes the animation without stopping the rest of the update.
		if (this.animation != null && (this.flags & 0x20000) == 0)
			this.animation.advance(delta);
		// Flag 512 ends the frame after the lift, aura and animation, so no kind logic runs.
		if ((this.flags & 512) != 0)
			return;
		if (this.kind == 5 && this.params[0] == 50)
			Game.triggerEvent();
		// When the argument is true, only actors holding a command go on to their kind logic.
		if (flag && !this.isHoldingCommand())
			return;
		// while a cutscene runs only actors flagged 16384 keep updating
		if (Game.cutscene != null && !this.hasFlag(16384))
			return;
		// A child whose animation has finished is released before the kind logic, so the states
		// below never see a finished child.
		boolean childDone = this.nextActor != null && this.nextActor.isAnimationFinished();
		if (childDone)
			this.releaseChild();
		switch (this.kind) {
			// Kind -1 overwrites every flag with 32768 on each frame.
			case -1:
				this.flags = 32768;
				break;
			// Kind 1: a script effect, once started, owns the actor until it finishes. Otherwise a
			// small machine runs: it starts the script, follows a linked kind 102 actor, or waits
			// for overlap to end.
			case 1: {
				int anim = this.getCurrentAnimId();
				// With params[0] equal to 19, animations 20 to 27 must play through before the
				// actor returns to animation 0 and continues.
				if (this.params[0] == 19 && anim >= 20 && anim < 28) {
					if (this.targetId2 == -1)
						this.setAnimation(anim, 1);
					if (!this.isAnimationFinished())
						break;
					this.playAnim(0, -1);
				}
				// While the script runs, the sign bit flag is set on every frame except after
				// frame 3 of animation 397.
				if (this.effect != null) {
					if (this.animation.getId() == 397 && this.animation.getFrame() > 3)
						this.clearFlag(Integer.MIN_VALUE);
					else
						this.setFlag(Integer.MIN_VALUE);
					this.effect.update();
					if (this.effect.isFinished())
						this.effect = null;
					if (this.left != null)
						this.followLinked();
				} else {
					switch (this.state) {
						// Start-up choice, in priority order: script params[5], then a kind 102
						// actor named by params[6], and otherwise idle with bit 4 cleared (-5 is
						// ~4).
						case 0: {
							if (this.params[5] > 0) {
								this.effect = new ScriptRunner();
								int scriptIndex = ScriptRunner.indexOfId(this.params[5]);
								this.effect.loadScriptById(scriptIndex);
								this.effect.restart();
								this.setState(1);
								return;
							}
							Actor linked;
							if (this.params[6] > 0
									&& (linked = Game.findActor(this.params[6])) != null
									&& linked.kind == 102) {
								this.left = linked;
								this.setState(2);
								return;
							}
							this.setState(1);
							this.flags &= -5;
							break;
						}
						case 2:
							if (this.left != null)
								this.followLinked();
							else {
								this.setState(1);
								this.playAnim(16, -1);
							}
							break;
						// Stays in this state, with bit 64 cleared, while its bounds overlap the
						// target's bounds. Once they separate, level comes from params[3], bit 64
						// is restored and the target is forgotten.
						case 3:
							this.flags &= -65;
							if (this.target != null
									&& Game.intersects(this.bounds, this.target.bounds))
								break;
							this.level = this.params[3];
							this.flags |= 0x40;
							this.setState(1);
							this.target = null;
							return;
						// Flies to the player in eight steps along a curve, using params[14] as
						// the step counter and params[12]/[13] as the start point. Step 4 gives a
						// curve parameter of 4*255/8 = 127.
						case 4:
							this.velX = 0;
							this.velY = 0;
							this.params[14]++;
							// The end point sits 40 screen units above the player; the control
							// point is the midpoint of start and end.
							int playerX = Actor.player.screenX;
							int playerY = Actor.player.screenY - 40;
							if (this.params[14] >= 8) {
								Actor.player.releaseChild();
								this.setState(5);
							} else {
								Game.curvePoint(this.params[12],
										this.params[13],
										this.params[12] + playerX >> 1,
										(this.params[13] + playerY >> 1),
										playerX, playerY,
										(this.params[14] * 255 / 8));
								this.screenX = Game.curveX;
								this.screenY = Game.curveY;
								this.applyScreenPosition();
							}
							break;
						default:
							break;
					}
					// Applied only when no script is running, after the state code has set
					// velocity.
					this.applyVelocity();
				}
				break;
			}
			case 3:
				this.updateCapture();
				break;
			// Kind 4 has two forms. With params[0] equal to 18 and params[1] equal to 2, it is a
			// carrier that walks a waypoint chain. Any other combination gives the general combat
			// machine below.
			case 4:
				if (this.params[0] == 18 && this.params[1] == 2) {
					// carries its target along a chain of waypoints
					if (this.target != null) {
						// The carried target is pinned each frame at offset scaled by 256 and
						// drawn one level below the carrier.
						this.updateCarry(1);
						this.target.posX
								= this.posX + (this.offset[0] << 8);
						this.target.posY
								= this.posY + (this.offset[1] << 8);
						this.target.level = this.level - 1;
					}
					switch (this.state) {
						// The waypoint comes from params[17] and the carried actor from
						// params[16], both resolved once.
						case 0:
							this.route
									= Game.findWaypoint(this.params[17]);
							this.target
									= Game.findActor(this.params[16]);
							this.clearMovement();
							this.setState(1);
							this.setFlag(65536);
							break;
						// Waits here until a route exists, then faces it, gives the target the
						// same direction, freezes it and starts both walk animations.
						case 1:
							this.clearTarget();
							if (this.route != null) {
								this.faceTo
										(this.route.x,
										 this.route.y);
								this.target.direction
										= this.direction;
								this.target.playAnim(9, -1);
								this.playAnim(339, -1);
								if (this.target != null) {
									this.target.stopMotion();
									this.target.setFlag(4);
									this.target.clearFlag(16);
								}
								this.setState(2);
							}
							break;
						// moveTowards reports arrival at speed 512. When the chain has no next
						// waypoint, the carrier falls back to state 1, which then waits because
						// route is null.
						case 2:
							this.clearTarget();
							if (this.moveTowards(this.route.x,
									     this.route.y, 512)) {
								this.route
										= Game.findWaypoint(this.route.nextId);
								if (this.route == null)
									this.setState(1);
								else {
									this.faceTo
											(this.route.x,
											 (this.route.y));
									this.target.direction
											= this.direction;
									this.target.playAnim(9, -1);
									this.playAnim(339, -1);
								}
							}
							break;
						// Runs the script in params[4] once; state 4 has no branch here, so the
						// carrier then stays idle.
						case 3:
							this.setState(4);
							runScript(this.params[4]);
							break;
					}
				} else {
					// A running script takes over the whole frame. When it finishes, the attached
					// child goes with it.
					if (this.effect != null) {
						this.effect.update();
						if (this.effect.isFinished()) {
							this.releaseChild();
							this.effect = null;
						}
						break;
					}
					// When cooldown2 has run out, the actor is forced into state 9, the removal
					// state.
					if (this.cooldown2 <= 0 && this.state != 9)
						this.setState(9);
					// In state 8, with cooldown left and an actorId other than 5002, child 68 is
					// requested each frame. Otherwise an idle child is marked busy.
					if (this.actorId != 5002
							&& this.cooldown2 > 0
							&& this.state == 8) {
						this.tryCreateChild(68, this.posX, this.posY);
						this.markChildIdle();
					} else if (this.nextActor != null
							&& this.nextActor.targetId2 == -1)
						this.markChildBusy();
					// Delay counter used by states 13 and 21; it stops at 0.
					if (this.params[9] > 0)
						this.params[9]--;
					// The overlay advances with the unscaled frame delta, so slow motion does not
					// slow it.
					if (this.overlay2 != null) {
						this.overlay2.advance
								(Game.frameDelta);
						if (this.overlay2.isDone()
								&& this.overlay2.getId() == 6)
							this.overlay2 = null;
					}
					// An owner always exists after this step. It is created on demand and gets
					// flags 0x30 on every frame.
					if (this.owner != null)
						this.owner.flags |= 0x30;
					else {
						this.owner
								= createUnit(0, 0, 0, 0,
									     16777215);
						this.owner.flags |= 0x30;
					}
					// Only state 2 spends the countdown. Reaching 0 or below lets the blocking
					// animations below be cut short.
					int anim = this.getCurrentAnimId();
					boolean countdownOver = false;
					if (this.state == 2) {
						this.params[10]--;
						countdownOver = this.params[10] <= 0;
					}
					// While an animation from one of these blocks of eight ids plays, the state
					// machine is skipped for the frame. When it ends, or when the countdown runs
					// out, animTick (if 0 or more) is restarted.
					if ((anim >= 112 && anim < 120)
							|| (anim >= 131 && anim < 139)
							|| (anim >= 32 && anim < 40)
							|| (anim >= 155 && anim < 163)) {
						if (!countdownOver
								&& !this.isAnimationFinished()) {
							if (this.targetId2 == -1)
								this.setAnimation(anim, 1);
							break;
						}
						if (this.animTick >= 0)
							this.setAnimation(this.animTick, 1);
					}
					// the opponent is the player, or the player's target while the player is alerted
					Actor foe = Actor.player;
					// If the player is alerted but has no target, the whole machine is skipped for
					// the frame.
					if (!Actor.player.isAlerted()
							|| (foe
								= (((Actor) Actor.player).target))
								!= null) {
						switch (this.state) {
							// Set-up, which ends the frame in every branch. It loads the waypoint
							// and optional script, then chooses: actorId 5002 outside the view
							// runs in through state 14; option bit 4 launches a projectile through
							// state 10; anything else goes idle.
							case 0:
								this.route
										= Game.findWaypoint(this.params[17]);
								if (this.params[4] > 0) {
									this.effect
											= new ScriptRunner();
									int scriptIndex
											= (ScriptRunner.indexOfId
											   (this.params[4]));
									this.effect
											.loadScriptById
											(scriptIndex);
									this.effect.restart();
								}
								this.velX = 0;
								this.velY = 0;
								if (this.actorId == 5002) {
									if (!Game.contains(this.bounds,
										    Game.viewBounds)) {
										this.playAnim(8, -1);
										this.setState(14);
									} else
										this.setState(1);
								} else if (testBits
										   (this.params[6], 4)) {
									this.setAnimation(121, -1);
									this.setFlag(4);
									this.setFlag(16);
									// The projectile keeps its launch point in params[7]/[8] and a
									// step counter in params[5], all read by state 10.
									this.target
										= createProjectile
										    (this.posX,
										     this.posY, 4, -1,
										     3, (foe.level + 1), -1);
									this.target
										.params[7] =
										this.posX;
									this.target
										.params[8] =
										this.posY;
									this.target.params[5]
										= 0;
									this.setState(10);
								} else {
									if (this.isPoisoned()) {
										this.playAnim(64, -1);
										this.setState(1);
										return;
									}
									this.playAnim(0, -1);
									this.setState(1);
								}
								return;
							// Idle: the actor matches the player's level, switches to the frozen
							// loop at state 28, starts patrolling when a route exists, or engages
							// a foe it can see.
							case 1:
								this.level = Actor.player.level;
								if (this.isAnimationFinished())
									this.playAnim(0, -1);
								if (this.targetId2 != -1)
									return;
								if (this.isFrozen()) {
									this.setState(28);
									return;
								}
								if (this.route != null) {
									this.faceTo
											(this.route.x,
											 this.route.y);
									if (this.isPoisoned())
										this.playAnim(72, -1);
									else
										this.playAnim(8, -1);
									this.setState(21);
									return;
								}
								// The 300 range limit applies only when the foe is the player; any
								// other foe needs only a line of sight.
								if ((Game.distance(this, foe) > 300
										&& foe == Actor.player)
										|| !this.canSee(false,
												    this.posX,
												    this.posY,
												    foe.posX,
												    foe.posY))
									return;
								this.engage(foe);
								return;
							// Engaged: the actor approaches while farther than params[11] and the
							// countdown is running. When the countdown ends, it chooses an attack
							// by option bits. Bit 1 gives a 10-frame dash to the foe's current
							// point. Bit 2 gives a jump, if there is a clear line. With neither
							// bit, it returns each frame without moving.
							case 2: {
								this.faceActor(foe);
								if (this.isPoisoned())
									this.playAnim(72, -1);
								else
									this.playAnim(8, -1);
								int distance
										= (Game.distance(this, foe));
								if (distance > this.params[11]
										&& (this.params[10]
										    > 0)) {
									this.approach
											(foe,
											 (this.isPoisoned()
											  ? 256 : 512));
								} else {
									if (this.params[10] <= 0) {
										if (testBits
										    (this.params[6], 1)) {
											this.playAnim(123, 1);
											this.params[10] = 10;
											this.params[13]
												= foe.posX;
											this.params[14]
												= foe.posY;
											this.setState(3);
										} else if (testBits
												   (this.params[6], 2)) {
											if (this.canSee
											    (true, this.posX,
											     this.posY,
											     foe.posX,
											     foe.posY)) {
												this.playAnim
												    (80, 1);
												this.params[13]
												    = (foe.posX);
												this.params[14]
												    = (foe.posY);
												this.setState(4);
											} else
												this.setState(1);
										}
										return;
									}
									// Within 7 of the preferred distance it circles; otherwise it
									// closes in. Poison halves the speed from 512 to 256.
									if (Game.abs
									    (distance
									     - this.params[11])
									    <= 7)
										this.circle
										    (foe,
										     (this.isPoisoned()
										      ? 256 : 512));
									else
										this.chase
										    (foe,
										     (this.isPoisoned()
										      ? 256 : 512));
								}
								// Shared movement tail: animation, heading, separation from
								// others, then the velocity step.
								this.updateAnimation(0);
								this.updateHeading(true);
								this.keepDistance();
								this.applyVelocity();
								return;
							}
							// Dash: the wind-up animation 123 is held while targetId2 is 1. The
							// actor then runs at 3840 toward the stored point for up to params[10]
							// frames.
							case 3: {
								if (this.targetId2 == 1
										&& !this.animation
										    .isDone()) {
									int current;
									if ((current
									     = (this
										.getCurrentAnimId()))
									    < 123
									    || current < 131)
										this.playAnim(123, 1);
									return;
								}
								this.params[10]--;
								this.faceTo(this.params[13],
								       this.params[14]);
								this.playAnim(8, -1);
								int distance
									= Game.pointDistance(this.posX,
										 this.posY,
										 this.params[13],
										 this.params[14]);
								foe
									.updateAnimation(1);
								// The dash ends within 15 of the point, when frames run out, or on
								// touching the foe's box. It then plays animation 16 with sound 25
								// and goes to the strike in state 6.
								if (distance > 15
										&& (this.params[10]
										    > 0)
										&& !Game.intersects(this.bounds,
											   (foe
											    .box))) {
									this.dashTo
										(this.params[13],
										 this.params[14],
										 3840);
									this.updateAnimation(0);
									this.updateHeading(true);
									this.keepDistance();
									this.applyVelocity();
								} else {
									this.playAnim(16, 1);
									Game.playSound(25);
									this.setState(6);
								}
								return;
							}
							// Jump set-up: after the crouch ends, the actor faces the stored point
							// and computes a heading and a per-frame speed for state 5.
							case 4:
								if (this.targetId2 == -1)
									this.setAnimation
										(this
										     .getCurrentAnimId(),
										 1);
								if (this.isAnimationFinished()) {
									this.faceTo(this.params[13],
									       this.params[14]);
									this.playAnim(88, 1);
									int dx
										= ((this.params[13]
										    - this.posX));
									int dy
										= ((this.params[14]
										    - this.posY));
									int current
										= (this
										    .getCurrentAnimId());
									int frameCount
										= (this
										    .getFrameCount());
									// Total airtime is the sum of the jump animation's frame
									// durations plus 1, which also keeps the divisor above zero.
									int totalTime = 0;
									for (int frame = 0;
									     frame < frameCount;
									     frame++)
										totalTime
										    += (this.animation
										    .sheet.frameDuration(current,
										     frame));
									totalTime++;
									// Reach is the distance minus 30, capped at 120 against the
									// player and at 180 otherwise.
									int jumpLength
										= (Game.length
										   (dx, dy)
										   - 30);
									if (foe
									    == Actor.player
									    && jumpLength > 120)
										jumpLength = 120;
									else if (jumpLength > 180)
										jumpLength = 180;
									this.params[7]
										= Game.angle
										      (dx,
										       dy);
									// The shift by 8 and back cancels out, so this is reach
									// divided by airtime. For example, reach 120 over airtime 24
									// gives 5 per frame.
									this.params[8]
										= ((jumpLength << 8)
										   / (totalTime)
										   >> 8);
									this.setState(5);
								}
								return;
							// Airborne: baseX is recomputed each frame as half the gap between
							// bounds[1] and posY. On landing it resets to 0, and animation 96 and
							// sound 25 lead into recovery.
							case 5:
								this.baseX = Game.abs(((this.bounds[1]
										+ this.posY)
										>> 1)
										- this.posY);
								this.velX = (this.params[8]
								  * Game.cos
								  (this.params[7]));
								this.velY = (this.params[8]
								  * Game.sin
								  (this.params[7]));
								this.updateAnimation(0);
								this.updateHeading(true);
								this.pushAwayFromNeighbour(true);
								this.applyVelocity();
								if (this.isAnimationFinished()) {
									this.baseX = 0;
									this.playAnim(96, 1);
									Game.playSound(25);
									this.setState(7);
								}
								return;
							// Strike: the foe is hit on each frame the damage box overlaps it, by
							// takeHit for the player (300, or 400 when poisoned) or by a charge
							// loss of 50 for others.
							case 6:
								this.faceActor(foe);
								if (this.targetId2 == -1)
									this.setAnimation
										(this.getCurrentAnimId(),
										 1);
								this.updateAnimation(2);
								if (foe == Actor.player) {
									if (Game.intersects
									    (this.damageBox,
									     (foe.box)))
									    Actor.player.takeHit
										((this.isPoisoned()
										  ? 400 : 300),
										 this);
								} else {
									foe
									    .updateAnimation(1);
									if (Game.intersects
									    (this.damageBox,
									     (foe.box)))
									    foe
										.reduceCharge(50);
								}
								// On finishing, the actor breaks into the recovery code below in
								// this same frame instead of returning.
								if (this.isAnimationFinished()) {
									if (testBits
									    (this.params[6], 16))
										this.playAnim(139, 1);
									else
										this.playAnim(24, 1);
									this.setState(7);
									break;
								}
								return;
							// Falls through to the recovery code after the switch.
							case 7:
								break;
							// Only a poisoned actor deals damage here. It tests the current damage
							// box, then frame boxes 3 to 5 in turn, stopping at the first that
							// hits.
							case 8:
								if (this.isPoisoned()) {
									this.updateAnimation(2);
									boolean hit = false;
									if (foe == Actor.player) {
										if (Game.intersects
										    (this.damageBox,
										     (Actor.player.attackRect))) {
										    Actor.player.takeHit
											((this.isPoisoned()
											  ? 400 : 300),
											 this);
											hit = true;
										}
										int current
										    = this.getCurrentAnimId();
										int frame
										    = this.getFrameIndex();
										for (int part = 1;
										     (part < 4 && !hit);
										     part++) {
											// The damage box array is reused across frames and
											// cleared before each frame box is filled into it.
											if (this.damageBox
											    == null)
												this.damageBox
												    = new int[4];
											else
												Game.clear(this.damageBox);
											this.fillFrameBox(current,
												frame,
												part + 2,
												this.damageBox,
												this.flags & 0x7);
											if (Game.intersects
											    (this.damageBox,
											     Actor.player.attackRect)) {
											    Actor.player.takeHit
												((this.isPoisoned()
												  ? 400 : 300),
												 this);
												hit = true;
											}
										}
									} else {
										foe
										    .updateAnimation(1);
										if (Game.intersects(this.damageBox,
											   (foe
											    .box))) {
											foe
											    .reduceCharge
											    (50);
											hit = true;
										}
										int current
										    = this.getCurrentAnimId();
										int frame
										    = this.getFrameIndex();
										for (int part = 1;
										     (part < 4
										      && !hit);
										     part++) {
											if (this.damageBox
											    == null)
												this.damageBox
												    = new int[4];
											else
												Game.clear(this.damageBox);
											this.fillFrameBox(current,
												frame,
												part + 2,
												this.damageBox,
												this.flags & 0x7);
											if (Game.intersects
											    (this.damageBox,
											     (foe
											      .box))) {
												foe
												    .reduceCharge
												    (50);
												hit = true;
											}
										}
									}
								}
								// Returns to idle once the animation ends.
								if (this.targetId2 == -1)
									this.setAnimation
										(this.getCurrentAnimId(),
										 1);
								if (this.isAnimationFinished())
									this.setState(1);
								return;
							// Removal: an actor that is vanishing stays pinned to the screen point
							// in params[13]/[14]. It is destroyed once its animation ends, or when
							// targetId2 is -1, if it is vanishing, is actorId 5002, or plays
							// animations 147 to 154.
							case 9: {
								int current
								    = this.getCurrentAnimId();
								boolean vanish
								    = ((current == 187
									|| current == 188)
								       || (testBits
									   (this.params[6],
									    64)));
								if (vanish) {
									this.screenX
									    = this.params[13];
									this.screenY
									    = this.params[14];
									this.applyScreenPosition();
								} else if (this.isFrozen())
									this.level = 10;
								else
									this.level = 0;
								this.clearFlag(536870912);
								this.clearFlag(64);
								if (this.isAnimationFinished()
								    || (this.targetId2
									== -1)) {
									if ((current >= 56
									     && current < 64))
									    this.playAnim(48, 1);
									if (this.isFrozen())
									    this.playAnim(40, -1);
									if (vanish
									    || ((this.actorId
										 == 5002)
										|| (current >= 147
										    && current < 155))) {
									    this.destroy();
									    return;
									}
								}
								// Without option bit 8, leaving the view destroys the actor at
								// once.
								if (!testBits(this.params[6], 8)
								    && !Game.intersects
									(this.bounds,
									 Game.viewBounds))
									this.destroy();
								return;
							}
							// The projectile flies for 30 frames along a curve from its launch
							// point to the player, with a trail child requested at each step.
							// Frame 15 gives a curve parameter of 15*255/30 = 127.
							case 10: {
								if (this.target == null) {
									this.clearFlag(20);
									this.setState(1);
									return;
								}
								this.target.params[5]++;
								if
								(this.target.params[5]
								 >= 30) {
								    // On arrival, the projectile is placed on the player, and this
								    // actor is moved to viewBounds[1] minus 30 on the player's
								    // column at level 100, ready to drop in state 11.
								    this.markChildBusy();
								    this.target.posX
								     = (this.posX
									= Actor.player
									.posX);
								    this.target.posY
								     = (this.posY
									= Actor.player
									.posY);
								    this.posX = Actor.player.posX;
								    this.posY
								     = (Game.viewBounds[1] - 30);
								    this.level = 100;
								    this.clearFlag(20);
								    Game.playSound(25);
								    this.setState(11);
								    return;
								}
								int fromX
									= (Game.toScreenX
									   (this.target.params[7]));
								int fromY
									= (Game.toScreenY
									   (this.target.params[8]));
								int toX
									= (Game.toScreenX(Actor.player
									.posX));
								int toY
									= (Game.toScreenY(Actor.player
									.posY));
								Game.curvePoint(fromX, fromY,
									   (fromX + toX
									    >> 1),
									   (fromY + toY
									    >> 1),
									   toX, toY,
									   (this.target.params[5] * 255 / 30));
								this.target.screenX
								    = Game.curveX;
								this.target.screenY
								    = Game.curveY;
								this.target.applyScreenPosition();
								this.tryCreateChild
								     (70, this.target.posX,
								      this.target.posY);
								this.markChildIdle();
								return;
							}
							// Drop: height is the vertical gap to the player divided by 256. Its
							// thresholds pick the projectile's animation; for example, a gap of
							// 200 selects animation 2. Below 30, the actor switches itself to
							// animation 122.
							case 11: {
								if (this.target == null) {
									this.clearFlag(20);
									this.setState(1);
									return;
								}
								int height
								    = (Game.abs
								       (Actor.player.posY - this.posY)
								       >> 8);
								if (this
									.getCurrentAnimId()
								    == 122)
								    height = 0;
								// Once animation 122 plays, height is treated as 0, so the
								// projectile is destroyed and movement stops.
								if (this.getCurrentAnimId()
								    == 122) {
								    if (this.target
									!= null)
									this.target
									    .destroy();
								    this.target = null;
								} else if (height >= 240)
								    this.target.setAnimation
									(3, -1);
								else if (height >= 180)
								    this.target.setAnimation
									(2, -1);
								else if (height >= 90)
								    this.target.setAnimation
									(1, -1);
								else if (height >= 30)
								    this.target.setAnimation
									(0, -1);
								else if (this
									     .getCurrentAnimId() !=
									  122)
								    this.setAnimation
									(122, 1);
								// The actor falls at 3840 and is clamped so it never passes the
								// player's posY.
								if (height <= 0) {
								    this.velX = 0;
								    this.velY = 0;
								} else {
								    this.velY = 3840;
								    this.moveByClamped
									(this.accelX,
									 this.accelY,
									 this.velX,
									 this.velY);
								    if (this.posY
									>= Actor.player.posY)
									this.posY
									    = Actor.player.posY;
								}
								// The drop can hit the player for 400 on any frame the damage box
								// overlaps.
								this.updateAnimation(2);
								if (Game.intersects
								    (this.damageBox,
								     Actor.player.attackRect))
								    Actor.player.takeHit(400, this);
								// Only after animation 122 ends does it clean up and return to the
								// engaged state 2.
								if (!this.isAnimationFinished()
									      && ((this.targetId2
										  != -1)
									      || (this
										      .getCurrentAnimId() !=
										  122)))
								    return;
								this.faceActor(Actor.player);
								if (this.isPoisoned())
								    this.playAnim(72, -1);
								else
								    this.playAnim(8, -1);
								this.level = (Actor.player.level);
								if (this.target != null)
								    this.target.destroy();
								this.target = null;
								this.setAttackTarget(foe);
								this.setState(2);
								return;
							}
							// Hop: over eight steps the actor travels from params[10]/[11] to
							// params[13]/[14], with the control point raised 20480 above the
							// midpoint. The last step snaps into place, clears the slots, sets bit
							// 64 and restarts at state 0.
							case 12:
								this.params[15]++;
								if (this.params[15] >= 8) {
									this.startX = (this.posX
										= (this.params[13]));
									this.startY = (this.posY
										= (this.params[14]));
									this.params[10] = 0;
									this.params[11] = 0;
									this.params[13] = 0;
									this.params[14] = 0;
									this.params[15] = 0;
									this.setFlag(64);
									this.setState(0);
									return;
								}
								Game.curvePoint
								    (Game.toScreenX(this.params[10]),
								     Game.toScreenY(this.params[11]),
								     (Game.toScreenX
								      ((this.params[10]
									+ this.params[13])
								       >> 1)),
								     (Game.toScreenY(((this.params[11]
										+ this.params[14])
									       >> 1)
								      - 20480)),
								     Game.toScreenX(this.params[13]),
								     Game.toScreenY(this.params[14]),
								     (this.params[15] * 255
								      / 8));
								this.screenX
								    = Game.curveX;
								this.screenY = Game.curveY;
								this.applyScreenPosition();
								return;
							// Wait: params[9] counts down and is zeroed early off-screen.
							// Afterwards each frame spends params[10] while facing the foe, and it
							// restarts at state 0 when that runs out.
							case 13:
								if (this.params[9] > 0 && !Game.intersects(this.bounds, Game.viewBounds))
								    this.params[9] = 0;
								if (this.params[9] > 0) {
								    this.params[9]--;
								    this.clearFlag(Integer.MIN_VALUE);
								} else {
								    this.faceActor(foe);
								    this.playAnim(16, -1);
								    this.params[10]--;
								    this.clearFlag(Integer.MIN_VALUE);
								    if (this.params[10] <= 0)
									this.setState(0);
								}
								return;
							// Run-in: the actor moves at 3840 toward the foe until its bounds lie
							// fully inside the view, then goes idle.
							case 14:
								this.faceActor(foe);
								this.approach(foe, 3840);
								this.updateAnimation(0);
								this.updateHeading(true);
								this.keepDistance();
								this.applyVelocity();
								if (Game.contains(this.bounds, Game.viewBounds)) {
								    this.playAnim(0, -1);
								    this.setState(1);
								}
								return;
							// Plays animation 171 once the current one may be interrupted, unless
							// animation 234 is the one showing.
							case 15:
								if (!(this.targetId2 == -1
								      || this.isAnimationFinished())
								    || (this.getCurrentAnimId()
									== 234))
								    return;
								this.playAnim(171, -1);
								return;
							// Patrol: nothing happens while the foe is unseen, or while the player
							// is beyond 300. Otherwise the actor walks the waypoint chain, at half
							// speed when poisoned, while it is not spotted and params[9] has
							// expired; in any other case it engages.
							case 21: {
								int distance;
								if (((distance
								      = (Game.distance
								    (this, foe)))
								     > 300
								    && foe == Actor.player)
								    || !this.canSee(false,
									    this.posX,
									    this.posY,
									    (foe
									     .posX),
									    (foe
									     .posY)))
								    return;
								boolean spotted = false;
								boolean inView
								    = ((distance <= 300
									&& foe
									== Actor.player)
								       && this.isFarFromRange
									  (foe));
								if (inView
								    || (this.canSee(false,
									       this.posX,
									       this.posY,
									       (foe
										.posX),
									       (foe
										.posY))))
								    spotted = true;
								if (!spotted
								    && this.params[9] <= 0) {
								    if (this.moveTowards
									(this.route.x,
									 this.route.y,
									 (this.isPoisoned()
									  ? 256 : 512))) {
									this.route
									    = (Game.findWaypoint
									       (this.route.nextId));
									if (this.route == null)
									    this.setState(1);
									else {
									    this.faceTo
										(this.route.x,
										 this.route.y);
									    if (this.isPoisoned())
										this.playAnim(72, -1);
									    else
										this.playAnim(8, -1);
									}
								    }
								} else
								    this.engage
									(foe);
								return;
							}
							// After the animation, the aura is stopped and the countdown is set to
							// 0. The next frame in state 2 then drops it to -1 and chooses an
							// attack at once.
							case 27:
								if (this.isAnimationFinished()) {
								    if (this.auraEffect != null) {
									this.auraEffect.stop();
									this.auraEffect = null;
								    }
								    this.params[10] = 0;
								    this.setState(2);
								}
								return;
							// Frozen loop: the actor dashes at 614 toward the foe until within 30,
							// then winds up in state 29.
							case 28:
								this.faceActor(foe);
								this.playAnim(8, 1);
								if (Game.distance(this, foe) <= 30) {
								    this.playAnim(16, 1);
								    this.setState(29);
								    return;
								}
								this.dashTo(foe.posX, foe.posY, 614);
								this.updateAnimation(0);
								this.updateHeading(true);
								this.pushAwayFromNeighbour(true);
								this.applyVelocity();
								return;
							// After the wind-up, sound 30 and animation 24 begin the strike in
							// state 30.
							case 29:
								if (this.targetId2 != -1 && !this.isAnimationFinished())
								    return;
								Game.playSound(30);
								this.playAnim(24, 1);
								this.setState(30);
								return;
							// The strike hurts the player through receiveStrike for 50 on overlap,
							// then returns to the chase in state 28.
							case 30:
								this.updateAnimation(2);
								if (Game.intersects(this.damageBox, Actor.player.attackRect))
								    Actor.player.receiveStrike(50, this);
								if (this.targetId2 != -1 && !this.isAnimationFinished())
								    return;
								this.playAnim(8, -1);
								this.setState(28);
								return;
							// Waits for an interruptible or finished animation, then resumes the
							// chase in state 28.
							case 31:
								if (this.targetId2 != -1 && !this.isAnimationFinished())
								    return;
								this.playAnim(8, -1);
								this.setState(28);
								return;
							default:
								return;
						}
						// recovery after an attack (states 6 and 7)
						if (this.targetId2 == -1)
							this.setAnimation(this.getCurrentAnimId(), 1);
						// When recovery ends, option bit 16 (unless poisoned) sends the actor
						// straight to idle. Otherwise it retargets the player, or the player's
						// target while alerted, and moves to state 8.
						if (this.isAnimationFinished()) {
							if (this.isPoisoned())
								this.playAnim(104, -1);
							else {
								if (testBits(this.params[6], 16)) {
									this.playAnim(0, -1);
									this.setState(1);
									break;
								}
								this.playAnim(40, 1);
							}
							this.setAttackTarget(Actor.player.isAlerted()
									? ((Actor) Actor.player).target : Actor.player);
							this.setState(8);
							break;
						}
						// Until recovery ends, the damage box keeps hitting just as in state 6.
						this.updateAnimation(2);
						if (foe == Actor.player) {
							if (Game.intersects(this.damageBox, foe.box))
								Actor.player.takeHit(this.isPoisoned() ? 400 : 300, this);
						} else {
							foe.updateAnimation(1);
							if (Game.intersects(this.damageBox, foe.box))
								foe.reduceCharge(50);
						}
					}
				}
				break;
			// Kinds with their own update methods are delegated to them.
			case 5:
				updateKind5();
				break;
			case 6:
				updateKind6();
				break;
			case 7:
				updateKind7();
				break;
			case 9:
				updateKind9();
				break;
			case 10:
				updateKind10();
				break;
			case 11:
				updateKind11();
				break;
			case 12:
				updateKind12();
				break;
			case 13:
				updateKind13();
				break;
			case 15:
				updateKind15();
				break;
			case 16:
				updateKind16();
				break;
			case 17:
				updateKind17();
				break;
			case 18:
				updateKind18();
				break;
			case 19:
				updateKind19();
				break;
			case 20:
				updateKind20();
				break;
			case 21:
				updateKind21();
				break;
			case 22:
				updateKind22();
				break;
			// Kind 23 starts up like kind 1, but its script runs alongside the states instead of
			// replacing them. It also hurts the player for 100 on overlap or within 30.
			case 23: {
				if (this.effect != null) {
					this.effect.update();
					if (this.effect.isFinished())
						this.effect = null;
				}
				switch (this.state) {
					case 0: {
						if (this.params[5] > 0) {
							this.effect = new ScriptRunner();
							int scriptIndex
									= (ScriptRunner.indexOfId(this.params[5]));
							this.effect.loadScriptById(scriptIndex);
							this.effect.restart();
							this.setState(1);
							return;
						}
						Actor linked;
						if (this.params[6] > 0
								&& (linked = Game.findActor(this.params[6]))
								!= null
								&& (linked.kind
								    == 102)) {
							this.left = linked;
							this.setState(2);
							return;
						}
						this.setState(1);
						this.flags &= -5;
						break;
					}
					case 2:
						if (this.left != null) {
							this.followLinked();
						} else {
							this.setState(1);
							this.playAnim(0, -1);
						}
						break;
					case 3:
						this.flags &= -65;
						if (this.target != null
								&& Game.intersects(this.bounds, (this.target.bounds)))
							break;
						this.level = this.params[3];
						this.flags |= 0x40;
						this.setState(1);
						this.target = null;
						return;
					default:
						break;
				}
				this.applyVelocity();
				if (Actor.player != null) {
					this.updateAnimation(0);
					Actor attacker = null;
					int distance = Game.distance(this, Actor.player);
					if (Game.intersects(this.attackRect,
						    (Actor.player.attackRect))
							|| distance <= 30)
						attacker = this;
					if (attacker != null) {
						Game.angle(Actor.player.posX - attacker.posX,
								Actor.player.posY - attacker.posY);
						Actor.player.takeHit(100, this);
					}
				}
				break;
			}
			case 24:
				updateKind24();
				break;
			case 25:
				updateKind25();
				break;
			case 26:
				updateKind26();
				break;
			// Kind 27 is destroyed on its first update.
			case 27:
				this.destroy();
				break;
			case 28:
				updateKind28();
				break;
			case 29:
				updateKind29();
				break;
			case 30:
				updateKind30();
				break;
			case 31:
				updateKind31();
				break;
			case 32:
				updateKind32();
				break;
			case 33:
				updateKind33();
				break;
			case 99:
				updateKind99();
				break;
			case 100:
				updateKind100();
				break;
			case 101:
				updateKind101();
				break;
			case 102:
				updateKind102();
				break;
			case 103:
				updateKind103();
				break;
			case 104:
				updateKind104();
				break;
			case 150:
				updateKind150();
				break;
			case 151:
				updateKind151();
				break;
			// Kind 152 moves until its animation ends. Only animation 0 of sheet 42 then plays
			// sound 29 and spawns effect 9 at the player's level; every other case is simply
			// removed.
			case 152:
				this.applyVelocity();
				if (this.isAnimationFinished()) {
					if (this.animation.sheet == Game.sheets[42] && this.animation.getId() == 0) {
						Game.playSound(29);
						spawnEffect(this.posX, this.posY, 9, Actor.player.level, -1, -1);
					}
					this.destroy();
				}
				break;
			// Kind 153 stays anchored to its screen position until its animation ends.
			case 153:
				this.applyScreenPosition();
				if (this.isAnimationFinished())
					this.destroy();
				break;
			// Kinds 196 and 197 share one update method.
			case 196:
			case 197:
				updateKind196();
				break;
			case 198:
				updateKind198();
				break;
			default:
				break;
		}
	}
}
