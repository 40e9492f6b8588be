/**
 * Per-frame behaviour for several actor kinds, driven by the integer state field and the per-actor
 * params slots, whose meaning depends on which routine runs the actor. updateState3 holds one
 * large state machine: a melee enemy cycle (choose, attack, knockback, dash away, come back and
 * strike), a d-pad controlled mode whose actions are started by the tryStart methods, a fire-spray
 * sequence that keeps its spawned projectiles in target, neighbor and mount, and random wandering
 * and riding modes. updateFireBall flies a projectile along a curve to a waypoint and hurts the
 * player; updateGuard toggles a linked actor. The static player, player2 and focus references are
 * shared by every actor, and positions are fixed-point with 256 units per pixel.
 */
class Sprite {
	int state = 0;
	static PlayerUnit player;
	static Sprite activeUnit;
	int kind;
	Point route;
	int counter = 0;
	/**
	 * Slot meanings are set by the routine driving the actor. In updateState3, slots 4 to 7 are an
	 * area rectangle (left, top, right, bottom) in fixed-point, 8 is a frame timer, 9 a
	 * hit-pending flag, 10 a hit count, 12 and 13 spray counters and 14 onward waypoint ids.
	 */
	int[] params;
	int[] bounds = null;
	int[] attackRect = null;
	int[] box = null;
	int[] damageBox = null;
	static int[][][][] grid;
	int[] offset = null;
	int level;
	Animation animation;
	int actorId = -1;
	ScriptRunner effect;
	Attachment attachment;

	// position and velocity are fixed-point (x256); screenX/screenY are in pixels
	int posX, posY, velX, velY, accelX, accelY, screenX, screenY;
	private int animStart = -1;

	/**
	 * In the spray states, target, neighbor and mount each hold one spawned flame until
	 * resetFlames or state 15 clears them; the tryStart methods instead point a new projectile's
	 * target back at this actor.
	 */
	Sprite left;
	Sprite nextActor;
	Sprite target;
	Sprite neighbor;
	private Sprite mount;

	static Sprite focus;
	// the actor whose state logic is currently running
	static Sprite player2;
	private int[] cache = null;

	Animation overlay2;
	private static Sprite active;
	int targetId2 = -1;

	private static boolean dirty2 = false;

	private static int defaultLife = 15;

	private static int[] origin = { 0, 0, 0 };

	// ================================================================
	// updateState3() – per-frame state machine of this actor
	// ================================================================
	private void updateState3() {
		// An attached script takes over the whole frame: no timers tick and no state runs until it
		// finishes, and the state machine resumes on the following frame.
		if (this.effect != null) {
			this.effect.update();
			if (this.effect.isFinished()) {
				this.effect = null;
			}
			return;
		}

		// Both cooldown slots count down by one per frame and stop at zero.
		if (this.params[11] > 0) {
			this.params[11]--;
		}
		if (this.params[17] > 0) {
			this.params[17]--;
		}

		final int frame = getCurrentAnimId();

		// Animation 8 blocks the state logic until it has finished
		if (frame == 8) {
			// While animation 8 is still running, nothing below runs, so player2 is not reassigned
			// and no state logic executes.
			if (!isAnimationFinished()) {
				if (targetId2 == -1)
					setAnimation(8, 1);
				return;
			}
		}

		// Set only after the script and animation-8 gates pass, so updateFireBall, which charges
		// player2, reaches whichever actor last got this far.
		player2 = this;

		switch (this.state) {

			// =============================
			// 0 – INIT
			// =============================
			case 0:
				// The state is moved to 1 before the optional script is loaded, so once the script
				// finishes (checked at the top of this method) the actor carries on in state 1.
				setFlag(4);
				setState(1);
				if (this.params[3] <= 0)
					return;
				this.effect = new ScriptRunner();
				this.effect.loadScript(ScriptRunner.indexOfId(this.params[3]), null);
				this.effect.restart();
				return;

			// =============================
			// 1 – choose the next action from the player's position
			// =============================
			case 1: {
				// 33280 fixed-point units are 130 pixels; 23040 below are 90 pixels.
				final int deltaX = Game.abs(this.posX - player.posX);
				// When the player's box overlaps this actor's area rectangle, the choice depends
				// only on horizontal distance: within 130 pixels gives the close attack (state 3),
				// farther gives the stepping attack (state 6).
				if (Game.rectsOverlap(player.box[0], player.box[1], player.box[2],
						player.box[3], this.params[4], this.params[5],
						this.params[6], this.params[7])) {
					if (deltaX <= 33280) {
						setAnimation(9, 1);
						setState(3);
						return;
					}
					setAnimation(3, 1);
					setState(6);
					return;
				}
				// Refreshes attackRect at the current position before measuring it, so the edge
				// distances below are not taken from last frame's rectangle.
				updateAnimation(0);
				final int dl = Game.abs(this.attackRect[0] - this.params[4]);
				final int dr = Game.abs(this.attackRect[2] - this.params[6]);
				// Player outside the area: the melee attack is chosen when either edge of the
				// attack rect lies within 90 pixels of the matching area edge. For example,
				// attackRect[0] = params[4] + 20000 gives dl = 20000, which is within 23040, so
				// the state becomes 2.
				if (dl <= 23040 || dr <= 23040) {
					setAnimation(5, 1);
					setState(2);
					return;
				}
				setAnimation(3, 1);
				setState(6);
				return;
			}

			// =============================
			// 2 – ATTACK (melee)
			// =============================
			case 2: {
				// Sampled before setMode and updateAnimation, so the end-of-animation decisions
				// below use the animation state from the start of this frame.
				final boolean animDone = isAnimationFinished();
				setMode(4);
				final int frame2 = getCurrentAnimId();

				// Play sound 28 on animation frame 4
				if (this.animation.currentFrame() == 4)
					Game.playSound(28);

				// Screen shake needs all three conditions: animation 5, a nonzero offset, and the
				// actor's bounds touching the view.
				if (frame2 == 5 && (this.offset[0] != 0 || this.offset[1] != 0)) {
					if (Game.intersects(this.bounds, Game.viewRect)) {
						Game.shakeScreen(0, 2, 20);
					}
				}

				updateAnimation(2);

				// ---- Player hit check ----
				if (Game.intersects(this.damageBox, player.box)) {
					Game.hitDirection(player.posX - this.posX,
							player.posY - this.posY);
					// This attack deals 0 through takeHit but forces animation 244 on the player
					// and stops its movement; every kind-7 ally is also snapped to this actor and
					// sent to its state 13.
					player.takeHit(0, this);
					player.playAnim(244, 1);
					player.clearMovement();
					for (int i = 0; i < Game.allyCount; i++) {
						if (Game.allies[i].kind == 7) {
							Game.allies[i].snapToSprite(this);
							Game.allies[i].playAnim(244, 1);
							Game.allies[i].setState(13);
						}
					}

				}

				// params[9] is the hit-pending flag. On the third counted hit the counter resets
				// and the actor dashes away (state 5); otherwise it is knocked back for 30 frames
				// (state 4).
				if (animDone) {
					if (this.params[9] == 1) {
						// --- Interrupted by a hit ---
						this.params[9] = 0;

						if (this.params[10] >= 3) {
							this.params[10] = 0;
							setState(5);
							return;
						} else {
							this.params[8] = 30; // knockback frames
							setState(4);
							return;
						}
					}

					// Reapplies the animation id that was current at the start of this frame, so
					// the attack repeats while the actor stays in this state.
					setAnimation(-1, 1);
					setAnimation(frame2, 1);
				}

				// Exit once the animation has finished and the player is close or in the area
				final int dEx = Game.abs(this.posX - player.posX);
				if (!animDone || !(dEx <= 33280 || Game.rectsOverlap(player.box[0],
						player.box[1], player.box[2], player.box[3],
						this.params[4], this.params[5], this.params[6],
						this.params[7]))) {
					return;
				}
				setState(1);
				return;
			}

			// =============================
			// 3 – close-range attack
			// =============================
			case 3: {
				boolean animDone = isAnimationFinished();
				final int currentFrame = getCurrentAnimId();

				updateAnimation(2);

				if (Game.intersects(this.damageBox, player.box)) {
					Game.hitDirection(player.posX - this.posX, player.posY - this.posY);
					// Unlike states 2 and 8, this attack passes 300 to takeHit and triggers no
					// player animation or ally reaction.
					player.takeHit(300, this);
				}

				if (animDone) {
					if (this.params[9] == 1) {
						this.params[9] = 0;

						if (this.params[10] >= 3) {
							this.params[10] = 0;
							setState(5);
							return;
						} else {
							this.params[8] = 30; // knockback frames
							setState(4);
							return;
						}
					}

					setAnimation(-1, 1);
					setAnimation(currentFrame, 1);
				}

				// Leave when the player is far away or outside the area
				final int dX = Game.abs(this.posX - player.posX);
				if (animDone && (dX > 33280 || !Game.rectsOverlap(player.box[0],
						player.box[1], player.box[2], player.box[3],
						this.params[4], this.params[5], this.params[6],
						this.params[7]))) {
					setState(1);
				}
				return;
			}

			// =============================
			// 4 – KNOCKBACK
			// =============================
			case 4: {
				setAnimation(4, -1);
				// Steps right by 2 pixels, then recomputes attackRect. If that pushes the attack
				// rect's right edge past the area's right edge the step is undone, so knockback
				// never carries the attack rect out of the area on that side.
				final int savedX = this.posX;
				this.posX += 512; // +2.0f in fixed-point
				updateAnimation(0);
				if (this.attackRect[2] > this.params[6])
					this.posX = savedX;
				// Counts down the 30 frames set by whoever started the knockback; at zero the hit
				// count is cleared and the actor goes through recovery (state 9), which leads on
				// to the stepping attack.
				this.params[8]--;
				if (this.params[8] <= 0) {
					this.params[10] = 0; // Reset hit counter
					setAnimation(11, 1);
					setState(9);
				}
				return;
			}

			// =============================
			// 5 – DASH until out of view
			// =============================
			case 5: {
				setAnimation(7, -1);
				final int fc = getFrameCount();
				final int cf = getClampedFrame();
				// The dash only moves during the second half of the animation. For example, with
				// 10 frames the actor moves 40 pixels per frame from frame 5 on.
				if (cf >= fc / 2)
					this.posX += 10240; // +40.0f in fixed-point
				updateAnimation(3);
				// The dash continues until the bounds no longer touch the view. The actor then
				// waits 50 frames in state 7 with flag 16 set and flag 536870912 cleared; state 7
				// swaps both back.
				if (Game.intersects(this.bounds, Game.viewRect))
					return;
				this.params[8] = 50;
				setFlag(16);
				clearFlag(536870912);
				setState(7);
				return;
			}

			// =============================
			// 6 – attack while stepping forward
			// =============================
			case 6: {
				if (this.animation.currentFrame() == 7)
					Game.playSound(30);
				updateAnimation(2);
				if (Game.intersects(this.damageBox, player.box)) {
					Game.hitDirection(player.posX - this.posX,
							player.posY - this.posY);
					player.takeHit(300, this);
				}
				final int deltaX2 = Game.abs(this.posX - player.posX);
				updateAnimation(0);
				// Moves 8 pixels left only while the player is at least 130 pixels away, the
				// attack rect is still to the right of the player's bounds, and the animation is
				// before frame 7. A step that would push the attack rect past the area's left edge
				// is undone.
				if (deltaX2 >= 33280
						&& this.attackRect[0] >= player.bounds[2]) {
					if (getClampedFrame() < 7) {
						final int savedX2 = this.posX;
						this.posX -= 2048; // -8.0f in fixed-point
						updateAnimation(0);
						if (this.attackRect[0] < this.params[4])
							this.posX = savedX2;
					}
				}
				if (isAnimationFinished()) {
					if (this.params[9] == 1) {
						// --- Interrupted by a hit ---
						this.params[9] = 0;

						if (this.params[10] >= 3) {
							this.params[10] = 0;
							setState(5);
							return;
						} else {
							this.params[8] = 30; // knockback frames
							setState(4);
							return;
						}
					}

					setState(1);
				}
				return;
			}

			// =============================
			// 7 – wait off-screen, then return at the right edge of the view
			// =============================
			case 7:
				this.params[8]--;
				if (this.params[8] <= 0) {
					setAnimation(6, 1);
					// Reappears at the right edge of the view, so the returning strike always
					// comes from that side, whatever the dash position was.
					this.posX = Game.viewRect[2];
					setFlag(536870912);
					clearFlag(16);
					setState(8);
				}
				return;

			// =============================
			// 8 – STRIKE on return
			// =============================
			case 8: {
				updateAnimation(2);

				// Play sound 28 on animation frame 4
				if (this.animation.currentFrame() == 4)
					Game.playSound(28);

				// ---- Player hit check ----
				if (Game.intersects(this.damageBox, player.box)) {
					Game.hitDirection(player.posX - this.posX,
							player.posY - this.posY);
					player.takeHit(0, this);
					player.playAnim(244, 1);
					player.clearMovement();
					for (int i = 0; i < Game.allyCount; i++) {
						if (Game.allies[i].kind == 7) {
							Game.allies[i].playAnim(244, 1);
							Game.allies[i].setState(13);
						}
					}
				}
				// A targetId2 of -1 counts as finished here and in the other wait states, so an
				// actor without that id leaves after one frame.
				if (this.targetId2 == -1 || isAnimationFinished()) {
					setAnimation(0, -1);
					setState(1);
				}
				return;
			}

			// =============================
			// 9 – RECOVERY
			// =============================
			case 9:
				if (this.targetId2 != -1 && !isAnimationFinished())
					return;
				setAnimation(3, 1);
				setState(6);
				return;

			// =============================
			// 10 – moved by the d-pad
			// =============================
			case 10: {
				// While the player is busy, this actor hands itself to player.startFollow and
				// ignores input.
				if (!player.isIdle()) {
					player.startFollow(this);
					return;
				}
				// Poll input  D-pad
				if (Game.isKeyDown(1028)) {
					// Vertical keys move 3 pixels per frame and horizontal keys 4 pixels, each
					// clamped to the area rectangle in params[4..7].
					setAnimation(1, 1);
					this.posY -= 768; // -3.0f in fixed-point
					if (this.posY < this.params[5])
						this.posY = this.params[5];
				} else if (Game.isKeyDown(2304)) {
					setAnimation(1, 1);
					this.posY += 768;
					if (this.posY > this.params[7])
						this.posY = this.params[7];
				}
				// The horizontal keys are checked separately from the vertical ones, so a diagonal
				// press moves on both axes in the same frame.
				if (Game.isKeyDown(4112)) {
					setAnimation(1, 1);
					this.posX -= 1024; // -4.0f in fixed-point
					if (this.posX < this.params[4])
						this.posX = this.params[4];
				} else if (Game.isKeyDown(8256)) {
					setAnimation(2, 1);
					this.posX += 1024;
					if (this.posX > this.params[6])
						this.posX = this.params[6];
				}
				if (this.targetId2 == -1 || isAnimationFinished())
					setAnimation(0, -1);
				return;
			}

			// =============================
			// 11 – hit kind-4 actors whose box is touched
			// =============================
			case 11:
				// State 11 falls through into 12 and 13, so in that state both hit scans run and
				// updateAnimation(2) is called twice each frame.
				updateAnimation(2);
				// A damage box with equal left and right edges has no width, so the scan is
				// skipped entirely.
				if (this.damageBox[0] != this.damageBox[2]) {
					for (int i = 0; i < Game.actorCount; i++) {
						final Sprite n = Game.actors[i];
						if (n.kind != 4)
							continue;
						n.updateAnimation(1);
						if (Game.intersects(n.box, this.damageBox))
							n.tryAction(300, 0);
					}
				}
				// fall through

			// =============================
			// 12 – hit kind-4 actors whose attack rect is touched
			// =============================
			case 12:
				// Same scan as above, but it tests each kind-4 actor's attack rect instead of its
				// box and passes 0 rather than 300 to tryAction.
				updateAnimation(2);
				if (this.damageBox[0] != this.damageBox[2]) {
					for (int i = 0; i < Game.actorCount; i++) {
						final Sprite n = Game.actors[i];
						if (n.kind != 4)
							continue;
						n.updateAnimation(1);
						if (Game.intersects(n.attackRect, this.damageBox))
							n.tryAction(0, 0);
					}
				}
				// fall through

			// =============================
			// 13 – finish the action and return to state 10
			// =============================
			case 13: {
				// Shared ending of states 11 to 13: shake on animation 5 as in state 2, then
				// return to d-pad control (state 10) once the animation has finished, unless the
				// player is busy.
				final int frame3 = getCurrentAnimId();
				setMode(4);
				if (frame3 == 5 && (this.offset[0] != 0 || this.offset[1] != 0)) {
					if (Game.intersects(this.bounds, Game.viewRect)) {
						Game.shakeScreen(0, 2, 20);
					}
				}

				if (!player.isIdle()) {
					player.startFollow(this);
					return;
				}
				if (this.targetId2 != -1 && !isAnimationFinished())
					return;
				setAnimation(0, -1);
				setState(10);
				return;
			}

			// =============================
			// 14 – FIRE SPRAY
			// =============================
			case 14:
				// One flame is spawned every 10 frames, chosen by params[12] / 10. For example,
				// params[12] = 20 gives idx 2, which plays sound 29, stores the third flame in
				// mount and ends the spray.
				if ((this.params[12] % 10) == 0) {
					// 100 * 1024 fixed-point units are 400 pixels, so flames start off-screen to
					// the right at the height of the route chosen by pickFireWay.
					final int startX = Game.viewRect[2] + 100 * 1024;
					final int idx = this.params[12] / 10;
					final int startY = this.route.posY;
					switch (idx) {
						case 0:
							this.target = createProjectile(startX,
									startY, 47, -1, 0, this.level + 1, -1);
							this.target.setFlag(4);
							break;
						case 1:
							this.neighbor = createProjectile(startX,
									startY, 47, -1, 0, this.level + 1, -1);
							this.neighbor.setFlag(4);
							break;
						case 2:
							Game.playSound(29);
							this.mount = createProjectile(startX,
									startY, 47, -1, 0, this.level + 1, -1);
							this.mount.setFlag(4);
							setState(15);
							break;
						default:
							setState(15);
					}
				}
				// Incremented after the check, so the first flame comes on the first frame after
				// pickFireWay clears the counter.
				this.params[12]++;
				return;

			// =============================
			// 15 – SPRAY DONE
			// =============================
			case 15:
				// Waits until each stored flame has flag 32768. A slot that is already null is not
				// waited for.
				if (this.target != null && !this.target.hasFlag(32768))
					return;
				if (this.neighbor != null && !this.neighbor.hasFlag(32768))
					return;
				if (this.mount != null && !this.mount.hasFlag(32768))
					return;
				this.target = null;
				this.neighbor = null;
				this.mount = null;
				// The follow-up flame uses mode 4 and the actor's own level rather than level + 1;
				// params[13] is cleared as the frame counter for state 16.
				this.target = createProjectile(
						Game.viewRect[2] + 100 * 1024,
						this.route.posY, 47, -1, 4, this.level, -1);
				this.target.setFlag(4);
				this.params[13] = 0;
				setState(16);
				return;

			// =============================
			// 16 – HOLD FIRE WAY
			// =============================
			case 16:
				// After 150 frames the hold ends and execution falls into state 17, which starts a
				// new spray.
				this.params[13]++;
				if (this.params[13] < 150)
					return;
				// fall through to 17
			// =============================
			// 17 – REQUEST NEW FIRE WAY
			// =============================
			case 17:
				pickFireWay();
				return;

			// =============================
			// 18 – RESET ALL FLAMES
			// =============================
			case 18:
				resetFlames();
				return;

			// =============================
			// 19 – WAIT FIRE END
			// =============================
			case 19:
				if (!isAnimationFinished() && this.targetId2 != -1)
					return;
				Game.triggerEvent(18);
				return;

			// =============================
			// 20 – RANDOM MOVE
			// =============================
			case 20:
				// A new random action is only picked once the current animation has finished and
				// the player is not busy; movement and the vertical clamp still run every frame.
				if (isAnimationFinished() && !player.busy) {
					setAnimation(pickRandomAction(), 1);
				}
				moveBy(this.velX, this.velY, this.accelX, this.accelY);
				clampPosY();
				return;

			// =============================
			// 22 – SCAN COLLISION
			// =============================
			case 22: {
				updateAnimation(2);
				for (int i = 0; i < Game.actorCount; i++) {
					final Sprite n = Game.actors[i];
					// Only kind 15, kind 20 and actors that report isPlacing are examined; all
					// others are skipped.
					if (n.kind != 15 && !n.isPlacing()
							&& n.kind != 20)
						continue;
					n.updateAnimation(1);
					// Kind-20 actors with params[14] equal to 1 get tryAction(0, 4) whether or not
					// they overlap this actor's damage box.
					if (n.kind == 20
							&& n.params[14] == 1)
						n.tryAction(0, 4);
					// On overlap, kind 15 starts pursuit using the direction from this actor to
					// it, and placing actors are asked to end their turn.
					if (!Game.intersects(n.box, this.damageBox))
						continue;
					if (n.kind == 15) {
						n.startPursuit(Game.hitDirection(n.posX - this.posX,
								n.posY - this.posY));
					} else if (n.isPlacing()) {
						n.checkTurnEnd();
					}
				}
			}
			// fall through

			// =============================
			// 21 – finish the action and return to state 20
			// =============================
			case 21: {
				// Reached directly in state 21 or by fall-through from 22. The shake here checks
				// animation 23, and the actor returns to wandering with a fresh random action.
				final int frame4 = getCurrentAnimId();
				setMode(4);
				if (frame4 == 23 && (this.offset[0] != 0 || this.offset[1] != 0)) {
					if (Game.intersects(this.bounds, Game.viewRect)) {
						Game.shakeScreen(0, 2, 20);
					}
				}
				if (this.targetId2 == -1 || isAnimationFinished()) {
					setAnimation(pickRandomAction(), 1);
					setState(20);
				}
				moveBy(this.velX, this.velY, this.accelX, this.accelY);
				clampPosY();
				return;
			}

			// =============================
			// 23 – carry the player and the focus along
			// =============================
			case 23:
				// While a ride is active, the player is placed at this actor's position plus its
				// offset (scaled from pixels to fixed-point by << 8), and the focus sits exactly
				// on this actor.
				if (Game.rideTarget != null) {
					setMode(0);
					Sprite.player.posX = this.posX + (this.offset[0] << 8);
					Sprite.player.posY = this.posY + (this.offset[1] << 8);
					Sprite.focus.posX = this.posX;
					Sprite.focus.posY = this.posY;
					return;
				}
				// When the ride ends, the actor goes back to random wandering.
				setAnimation(pickRandomAction(), 1);
				setState(20);
				return;

			// =============================
			// 1000 – wait for a key press
			// =============================
			case 1000:
				// A key press ends the scene. Otherwise, once waitFrames is nonzero, execution
				// falls into default, which does nothing.
				if (Game.isKeyPressed(16416)) {
					Game.endScene();
					return;
				}
				if (Game.waitFrames == 0)
					return;
				// fall through

			default:
				break;
		}
	}

	// ================================================================
	// clampPosY() – keep posY within the level vertical bounds
	// ================================================================
	private void clampPosY() {
		// The clamp works in whole pixels, from 0 to mapBounds[3], and writing back with << 8
		// drops the sub-pixel part. For example, posY 1000 (3 pixels plus 232) becomes 768.
		int low = Game.mapBounds[3];
		int cur = this.posY >> 8;
		if (cur < 0)
			cur = 0;
		if (cur > low)
			cur = low;
		this.posY = cur << 8;
	}

	// ================================================================
	// destroyFirstFlame() – destroy the flame chain starting at target
	// ================================================================
	private void destroyFirstFlame() {
		// Recurses into the target's own target before destroying it, so the chain is torn down
		// from its far end back toward this actor, and each link's reference is cleared.
		if (this.target != null) {
			this.target.destroyFirstFlame();
			this.target.destroy();
			this.target = null;
		}
	}

	// ================================================================
	// resetFlames() – destroy all three flame chains and return to state 1
	// ================================================================
	public final void resetFlames() {
		// Root flame
		destroyFirstFlame();
		// Neighbor flame
		if (this.neighbor != null) {
			this.neighbor.destroyFirstFlame();
			this.neighbor.destroy();
			this.neighbor = null;
		}
		if (this.mount != null) {
			this.mount.destroyFirstFlame();
			this.mount.destroy();
			this.mount = null;
		}
		// All three flame slots are emptied before the actor returns to state 1 with animation 0.
		setAnimation(0, -1);
		setState(1);
	}

	// ================================================================
	// pickFireWay() – choose a random flame path and enter state 14
	// ================================================================
	private void pickFireWay() {
		// Does nothing in d-pad mode, so a hold timeout in state 16 cannot start a spray there.
		if (this.state == 10)
			return;
		setAnimation(0, -1);
		this.params[12] = 0;
		this.route = null;
		// A negative params[14] means no waypoints are configured, so the route falls back to the
		// actor's own position. The built string is never used.
		if (this.params[14] < 0) {
			this.route = new Point();
			this.route.posX = this.posX;
			this.route.posY = this.posY;
			new StringBuffer().append("This actor need set fire way:").append(
					this.actorId);
		} else {
			// Draws random slots starting at params[14] until findWaypoint returns a route; from
			// the tenth try onward, slot 0 is used on every try.
			int iters = 0;
			while (this.route == null) {
				int idx = Game.randomInt(0, 3);
				if (++iters >= 10)
					idx = 0;
				this.route = Game.findWaypoint(this.params[idx + 14]);
			}
		}
		setState(14);
	}

	// ================================================================
	// tryStartFireball() – spawn a projectile and enter state 11
	// Returns true if action was accepted.
	// ================================================================
	public final boolean tryStartFireball() {
		if (!player.isIdle())
			return false;
		if (this.state == 11)
			return false;
		// The fireball uses mode 3 at level + 1, gets flag 0x14004, restarts its current
		// animation, and has its target pointing back at this actor.
		Sprite fb = createProjectile(this.posX, this.posY,
				47, -1, 3, this.level + 1, -1);
		fb.setFlag(0x14004);
		fb.setAnimation(fb.getCurrentAnimId(), 1);
		fb.target = this;
		setAnimation(9, 1);
		setState(11);
		return true;
	}

	// ================================================================
	// tryStartSpit() – enter state 12
	// ================================================================
	public final boolean tryStartSpit() {
		// Each tryStart method refuses while the player is busy or while this actor is already in
		// the state it would enter, and returns true only when the state changed.
		if (!player.isIdle())
			return false;
		if (this.state == 12)
			return false;
		setAnimation(5, 1);
		setState(12);
		return true;
	}

	// ================================================================
	// tryStartFlame() – spawn a projectile and enter state 13
	// ================================================================
	public final boolean tryStartFlame() {
		if (!player.isIdle())
			return false;
		if (this.state == 13)
			return false;
		// Like the fireball, but mode 7 at the actor's own level, with animation 12 and state 13.
		Sprite fp = createProjectile(this.posX, this.posY,
				47, -1, 7, this.level, -1);
		fp.setFlag(0x14004);
		fp.setAnimation(fp.getCurrentAnimId(), 1);
		fp.target = this;
		setAnimation(12, 1);
		setState(13);
		return true;
	}

	// ================================================================
	// onHurt()
	// ================================================================
	public final void onHurt() {
		// Only kind 21 reacts, and hits are ignored while it is dashing away, waiting off-screen
		// or striking on return (states 5, 7 and 8).
		if (this.kind != 21)
			return;
		if (this.state == 5 || this.state == 7 || this.state == 8)
			return;

		// Count the hit
		this.params[9] = 1;
		// The hit count persists across hits. It is cleared on the third hit here, or by state 4
		// when a knockback ends.
		this.params[10]++;

		Game.hitFlash();
		Game.hitPause();

		this.params[9] = 0;

		// After three hits, dash away
		if (this.params[10] >= 3) {
			this.params[10] = 0;
			setState(5);
		} else {
			this.params[8] = 30;
			setState(4);
		}
	}

	// ================================================================
	// pickRandomAction() – 50% anim 20, 30% anim 29, 20% anim 30
	// ================================================================
	private static int pickRandomAction() {
		// For example, r = 35 is below 50 but at least 20, so animation 29 is returned.
		int r = Game.randomInt(0, 100);
		if (r >= 50)
			return 20;
		if (r >= 20)
			return 29;
		return 30;
	}

	// ================================================================
	// updateFireBall() – fireball flying along an arc to its waypoint
	// ================================================================
	private void updateFireBall() {
		switch (this.state) {
			case 0: // STATE_INIT: set up the arc
				// params[4] drives the flight counter. params[10] is its per-frame step in 1/256
				// units, and params[9] is the accumulator. For example, params[4] = 50 gives a
				// step of 50 * 2048 / 100 = 1024 and an accumulator of 12800. A start below 100
				// gives a positive step and one above 100 a negative step.
				this.params[10] = (100 - this.params[4]) * 256 * 8 / 100;
				this.params[9] = this.params[4] << 8;
				clearFlag(16);
				setFlag(0x14004);
				// A projectile whose waypoint id resolves to nothing is destroyed at once.
				this.route = Game.findWaypoint(this.params[6]);
				if (this.route == null) {
					destroy();
					new StringBuffer().append("No Way Of the Fire Ball:").append(
							this.actorId);
					return;
				}
				// The curve is computed in screen pixels: the start is stored in slots 11 and 12
				// and the destination, converted from fixed-point, in slots 15 and 16.
				updateScreenPosition();
				this.params[11] = this.screenX;
				this.params[12] = this.screenY;
				// dest
				this.params[15] = this.route.posX >> 8;
				this.params[16] = this.route.posY >> 8;
				// midpoint
				this.params[13] = ((this.screenX + this.params[15]) >> 1) - 40;
				// The control point is 40 pixels left of the midpoint and 150 pixels above it when
				// the start is higher than the destination, below it otherwise. For example, start
				// y 100 and destination y 300 give a control y of 50.
				this.params[14] = ((this.screenY + this.params[16]) >> 1)
						+ (this.screenY < this.params[16] ? -150 : 150);
				this.params[17] = 0;
				setAnimation(36, -1);
				setState(1);
				return;
			case 1: // STATE_ARC_IN: arc interpolation
				this.overlay2.advance(Game.frameTicks);
				// params[17] counts 30 frames. The curve parameter is scaled to 0..255, so frame
				// 15 gives 15 * 255 / 30 = 127.
				this.params[17]++;
				if (this.params[17] >= 30) {
					this.params[17] = 30;
					this.screenX = this.params[15];
					this.screenY = this.params[16];
				} else {
					// From frame 30 on, the position snaps exactly to the destination instead of
					// being interpolated.
					Game.quadBezier(this.params[11], this.params[12],
							this.params[13], this.params[14],
							this.params[15], this.params[16],
							this.params[17] * 255 / 30);
					this.screenX = Game.curveX;
					this.screenY = Game.curveY;
				}
				// Copies the screen position back to the world position so collision code sees the
				// curved path.
				syncFromScreen();
				// The flight counter only advances while the projectile is inside the 80..880 by
				// 0..480 pixel screen region. For example, starting at 50 with step 1024, it reads
				// 54 after one such frame.
				if (Game.pointInRect(this.screenX, this.screenY, 80, 0, 800, 480)) {
					if (this.params[4] == -1 || this.params[4] == 100) {
						this.params[4] = -1;
						this.overlay2.play(7, 1);
						setState(3);
						return;
					}
					// Flight ends when the counter passes 100 in the direction of its step, which
					// sets params[4] to -1. Impact is therefore decided by this counter, not by
					// reaching the end of the curve.
					this.params[9] += this.params[10];
					this.params[4] = this.params[9] >> 8;
					if (this.params[10] > 0) {
						if (this.params[4] > 100)
							this.params[4] = -1;
					} else if (this.params[4] < 100) {
						this.params[4] = -1;
					}
				}
				return;
			case 2: // STATE_DONE
				if (this.targetId2 != -1 && !isAnimationFinished())
					return;
				destroy();
				return;
			case 3: // STATE_IMPACT
				// Pinned to the destination; the overlay animation must finish before the impact
				// animation 42 is started.
				this.screenX = this.params[15];
				this.screenY = this.params[16];
				syncFromScreen();
				if (this.overlay2 != null) {
					this.overlay2.advance(Game.frameTicks);
					if (this.overlay2.isDone())
						this.overlay2 = null;
					return;
				}
				if (getCurrentAnimId() != 42) {
					setAnimation(42, 1);
					return;
				}
				if (this.params[4] == -1 || this.params[4] == 100) {
					updateAnimation(0);
					player.updateAnimation(1);
					if (Game.intersects(this.attackRect,
							player.box)) {
						// The damage goes to player2, the last actor to run updateState3 past its
						// early returns, and the projectile then waits in state 2 to be destroyed.
						player2.reduceCharge(200);
						setState(2);
					}
				}
				// If the impact animation ends without a hit, the projectile switches to animation
				// 43 and lingers in state 4.
				if (isAnimationFinished()) {
					setAnimation(43, 1);
					setState(4);
				}
				return;
			case 4: // STATE_LINGER: check off-screen
				// While the linger animation runs, the projectile is destroyed early only if it
				// has moved past the camera edge it is heading toward. The camera position is in
				// pixels, with an 800 by 480 view converted to fixed-point.
				if (this.targetId2 != -1 && !isAnimationFinished()) {
					boolean off;
					int mapTop, mapLeft, mapBot, mapRight;
					mapTop = Game.cameraY << 8;
					mapLeft = Game.cameraX << 8;
					mapBot = (Game.cameraY + 480) << 8;
					mapRight = (Game.cameraX + 800) << 8;
					off = false;
					if (this.velX < 0 && this.posX < mapLeft)
						off = true;
					else if (this.velX > 0 && this.posX > mapRight)
						off = true;
					else if (this.velY < 0 && this.posY < mapTop)
						off = true;
					else if (this.velY > 0 && this.posY > mapBot)
						off = true;
					if (!off)
						return;
				}
				// Reached once the animation ends or there is no targetId2, or when an early
				// off-screen exit was found.
				destroy();
				return;
			default:
				return;
		}
	}

	// ================================================================
	// updateGuard() – state machine driving a linked target actor
	// ================================================================
	private void updateGuard() {
		switch (this.state) {
			case 0: // STATE_INIT
				// state = params[0] % 4 + 1
				setState(1 + this.params[0] % 4);
				// The starting state is params[0] % 4 + 1, so params[0] = 6 starts in state 3.
				// params[5] is a countdown reloaded from params[4].
				this.target = Game.findActor(
						this.params[2]);
				this.params[5] = this.params[4];
				return;
			case 1:
				// State 1 keeps the linked actor activated with flag 16 set on every frame.
				if (this.target != null) {
					this.target.activate();
					this.target.setFlag(16);
				}
				return;
			case 2:
				if (this.target != null) {
					this.target.deactivate();
					this.target.clearFlag(16);
				}
				// In state 2, faceLeft is called on every frame once the countdown reaches zero,
				// not just once.
				if (this.params[5] > 0)
					this.params[5]--;
				if (this.params[5] == 0)
					faceLeft();
				return;
			case 3: // switch to state 1 when the animation ends
				// Animation ids come in groups of four: the group base is used for state 1 and
				// base + 1 for state 2. For example, id 7 gives 4 or 5.
				if (isAnimationFinished()) {
					setState(1);
					setAnimation((getCurrentAnimId() / 4) * 4, -1);
				}
				return;
			case 4: // switch to state 2 when the animation ends
				if (isAnimationFinished()) {
					setState(2);
					setAnimation((getCurrentAnimId() / 4) * 4 + 1, -1);
					this.params[5] = this.params[4];
				}
				return;
			default:
				return;
		}
	}

	// ================================================================
	// isAttacking() – true while in state 2
	// ================================================================
	private boolean isAttacking() {
		// True only in state 2.
		if (this.state == 2)
			return true;
		return false;
	}
}
