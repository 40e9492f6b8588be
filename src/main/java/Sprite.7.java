/*
 * Holds per-entity state for units, effects and scripted triggers: fixed-point position,
 * animation, an integer parameter array and links to other sprites, plus statics shared by every
 * instance such as the player and focus. createUnit builds a sprite from a short record through
 * fromData and may attach a projectile. updateState2 runs each frame, branching on params[0] to
 * move effects, damage the player or other sprites and destroy finished effects. executeScript
 * reacts to the player entering a rectangle, either warping the player through syncPlayer or
 * starting a scripted move. paint draws icon 4 at the sprite, and updateView advances the
 * animation.
 */
import javax.microedition.lcdui.Graphics;

class Sprite {
	int state = 0;

	static Player player;
	Sprite left;
	Sprite nextActor;
	Sprite target;
	Sprite neighbor;
	static Sprite focus;
	static Sprite fallbackTarget;
	static Sprite extraSlot;
	Point p;
	int kind;

	/**
	 * posX and posY carry 8 fractional bits, so paint and createUnit shift them right by 8 to get
	 * whole units.
	 */
	int posX;

	int posY;

	private int bodyHeight;

	private int hitPoints;

	int vel;

	int facing;

	int velX;

	int velY;

	int screenX;

	int screenY;

	int direction = 0;

	int flags;

	/**
	 * params[0] selects the branch taken in updateState2 and executeScript; the other slots mean
	 * different things per branch.
	 */
	int[] params;
	int[] bounds = null;
	int[] attackRect = null;
	int[] box = null;
	static int[][][][] grid;
	int[][][] baseData;
	int level;

	Animation animation;
	private int alpha;
	Action animation2;
	int cooldown2;
	private int[] corners;
	private Sprite[] children;
	int targetId2 = -1;
	private int lastState = -1;
	private static boolean paused = false;
	private static boolean dirty2 = false;
	private static int[] origin = { 0, 0, 0 };

	public static Sprite createUnit(int x, int y, int i, int j, int k, int extraFrames, int hitPoints, int targetX, int targetY, int animType, int extraParam1, int extraParam2, int metaData, int speed, int facing, int extraParam3) {
		// Arguments are narrowed to short, so values outside -32768..32767 wrap; x and y are first
		// reduced to whole units, and slot 7 is always 100.
		Sprite lg = fromData(11, new short[]{11, -1, (short)(x>>8), (short)(y>>8), (short)i, (short)j, (short)k, 100, (short)extraFrames, (short)hitPoints, (short)targetX, (short)targetY, (short)animType, (short)extraParam1, (short)extraParam2, (short)metaData, (short)speed, (short)facing, (short)extraParam3});
		// A projectile is attached only when metaData and speed are both non-negative, spawned 50
		// scaled units below the unit.
		if(metaData>=0&&speed>=0)
				lg.target=createProjectile(x,y+ Game.scaleValue(50), metaData, -1, speed, 0, -1);
		lg.corners = new int[4];
		return lg;
	}

	/**
	 * Returns 0 for a null sprite. On each axis the box centre is used when the box has extent
	 * there, otherwise the position; for box[0]=1000 and box[2]=3000 the x term is 2000 - x,
	 * because + binds tighter than >>.
	 */
	public static int measureDistance(int x, int y, Sprite sprite) {
		if (sprite == null)
			return 0;
		sprite.updateAnimation(1);

		int i, j;
		if (sprite.box[0] == sprite.box[2]) {
			i = sprite.posX - x;
		} else {
			i = (sprite.box[0] + sprite.box[2] >> 1) - x;
		}
		if (sprite.box[1] == sprite.box[3]) {
			j = sprite.posY - y;
		} else {
			j = (sprite.box[1] + sprite.box[3] >> 1) - y;
		}
		return Game.approxDistance(i, j);
	}

	private void updateState2() {
		switch (params[0]) {
		case 0:
			break;
		case 4:
			break;
		case 10:
			break;
		case 11:
			break;
		case 20:
		case 59:
			if (targetId2 == -1) {
				setAnimation(getCurrentAnimId(), 1);
			}
			if ((animation.getType()) == 9) {
				if (Game.rectsOverlap(bounds,
						Game.origin) == true)
					Game.triggerEvent(32);
			}
			updateAnimation(0);
			// For kind 59 with a non-empty attack rectangle, level is kept one below the player's
			// level.
			if (level >= Sprite.player.level
					&& params[0] == 59
					&& attackRect[0] != attackRect[2])
				level = Sprite.player.level - 1;
			if (Game.rectsOverlap(attackRect,
					Sprite.player.attackRect) == true)
				Sprite.player.applyDamage(100, this);
			if (isAnimationFinished()) {
				destroy();
			}
			break;
		case 32:
			switch (state) {
			case 1:

				// Phase 1 moves 10 units per frame along angle params[4] until the counter in
				// params[5] reaches 8, then sets it to 5 for the phase 2 countdown.
				posX += (Game.cosOf(params[4])) * 10;
				posY += (Game.sinOf(params[4])) * 10;
				if (++params[5] >= 8) {
					params[5] = 5;
					setPhase(2);
				}
				break;
			case 2:

				// After 5 frames, stores the start in params[7..8] and a bend point in
				// params[9..10]: half the offset to the player on the larger axis, with the
				// smaller half-offset added or subtracted by facing. For a player 4000 right and
				// 1000 below, q=2000 and s=500, so params[9]=posX+2000 and params[10]=posY±500.
				if (--params[5] <= 0) {
					params[5] = 0;
					params[7] = posX;
					params[8] = posY;

					int q = Sprite.player.posX - posX;
					int s = Sprite.player.posY - posY;
					q = q >> 1;
					s = s >> 1;
					if (Game.absOf(Sprite.player.posX - posX) > Game.absOf(Sprite.player.posY - posY)) {
						params[9] = posX + q;
						params[10] = Game.getFacingSign() > 0 ? posY + s
								: posY - s;
					} else {
						params[10] = posY + s;
						params[9] = Game.getFacingSign() > 0 ? posX + q
								: posX - q;
					}
					setPhase(3);

				}
				break;
			case 3:
				// Phase 3 draws the beam for 10 frames with scale growing as params[5]/10, then,
				// unless params[6] is 1, places the sprite 5120 (20 whole units) above the player,
				// plays animation 2 and fires event 48.
				if (++params[5] >= 10) {
					if (params[6] != 1) {
						posX = Sprite.player.posX;
						posY = Sprite.player.posY - 5120;
					}
					setAnimation(2, 1);
					setPhase(4);

					Game.triggerEvent(48);

					break;
				}
				int x1 = Game.toWorldX(params[7]);
				int y1 = Game.toWorldY(params[8]);
				int x2 = Game.toWorldX(params[9]);
				int y2 = Game.toWorldY(params[10]);

				Game.drawBeam(x1, y1, x2, y2, params[6] == 1 ? 70 : Sprite.player.screenX,
						params[6] == 1 ? 20 : Game.toWorldY(Sprite.player.posY - 5120), Game.animScale * params[5] / 10);
				// drawBeam leaves its render point in Game.renderX/renderY; it is copied to screen
				// space and converted back to world position.
				this.screenX = Game.renderX;
				this.screenY = Game.renderY;
				syncFromScreen();
				break;
			case 4:
				if (!(isAnimationFinished()) && targetId2 != -1)
					break;
				destroy();
				break;
			}
			break;
		case 36:
			if (!(targetId2 == -1 || isAnimationFinished()))
				break;
			destroy();
			break;

		case 47:

			switch (getCurrentAnimId()) {
			case 0:
				updateScreenPosition();
				// Animation 0 rises 30 screen units per frame and is destroyed once it passes
				// 102400 (400 whole units) left of Game.origin.
				screenY = screenY - 30;
				syncFromScreen();

				if (posX < Game.origin[0] - 102400) {
					destroy();
				}
				break;
			case 3:
				if (target != null && target.getCurrentAnimId() == 9 && !(isAnimationFinished()))
					break;
				destroy();
				return;
			case 5:
				// From frame 2 a child is spawned 17920 (70 whole units) to the left; the child
				// plays animation 6 while beyond the left limit and is switched back to 5 once
				// inside it.
				if (target == null && getClampedFrame() >= 2) {
					target = createProjectile(posX - 17920,
							posY, 47, -1, 5, level, -1);
					target.setFlag(4);

					if (target.posX <= Game.origin[0] - 102400) {
						target.setAnimation(6, 1);
					}
				} else if (target != null) {
					if (target.getCurrentAnimId() == 6) {
						if (target.posX > Game.origin[0] - 102400) {
							target.setAnimation(5, 1);
						}
					}
				}
				if (targetId2 == -1)
					setAnimation(getCurrentAnimId(), 1);
				if (isAnimationFinished()) {
					destroy();
				}
				break;
			case 4:
				if (target == null) {
					target = createProjectile(posX, posY, 47, -1, 5,
							level, -1);
					target.setFlag(4);
				}
				if (targetId2 == -1)
					setAnimation(getCurrentAnimId(), 1);
				if (isAnimationFinished()) {
					destroy();
				}
				break;
			case 9:
				if (target != null) {
					posX = target.posX;
					posY = target.posY;
				}
				if (target != null && target.getCurrentAnimId() != 27 && !(isAnimationFinished()))
					break;
				destroy();
				return;
			case 6:
				if (targetId2 == -1)
					setAnimation(getCurrentAnimId(), 1);
				if (isAnimationFinished()) {
					destroy();
				}
				break;
			case 7:
				if (target != null && target.getCurrentAnimId() == 12 && !(isAnimationFinished()))
					break;
				destroy();
				return;
			case 142:
			case 145:
			case 148:
				if (target == null) {
					if (isAnimationFinished())
						setAnimation(params[2] + 1, -1);
					break;
				}
				// While the target plays its own params[2] animation in its first three frames,
				// this animation is held by resetting its id; when it finishes, params[2]+1 plays
				// on a loop.
				if (target.getCurrentAnimId() == target.params[2]
						&& target.getClampedFrame() < 3)
					animation.setId(0);
				if (isAnimationFinished())
					setAnimation(params[2] + 1, -1);
				break;
			case 143:
			case 146:
			case 149:
				if (target != null) {
					if (!(target.hasFlag(1<<15))) {
						if (target.getCurrentAnimId() != params[2] + 2
								|| target.getClampedFrame() < 1)
							break;
					}
					setAnimation(params[2] + 2, 1);
				} else {
					// Without a target, params[5] counts frames down and animation params[2]+2
					// starts once it goes negative.
					--params[5];
					if (params[5] < 0)
						setAnimation(params[2] + 2, 1);
				}
				break;
			default:
				if (isAnimationFinished()) {
					destroy();
				}
				break;
			}
			updateAnimation(0);
			// Damage is applied only when the attack rectangle has width; animation 9 never pushes
			// the player and passes 2 instead of 7 or 0 to tryAction.
			if (attackRect[0] != attackRect[2]) {
				int t = getCurrentAnimId();
				if (t != 9)
					if (Game.rectsOverlap(
							Sprite.player.attackRect,
							attackRect)
							== true)
						Sprite.player.stepForward(100);
                for(int i=0;i < Game.spriteCount; i++){
                	Sprite g=Game.sprites[i];
						if((g.kind==4&&!g.isPoisoned())||(g.kind==25&&g.hasFlag(1<<8))) {
							// Each candidate's animation is updated with 1 before its bounds or
							// box are tested; kind 25 sprites hit here move to phase 2 and get one
							// follower unit.
							g.updateAnimation(1);
							if(g.kind==25){
								if(Game.rectsOverlap(g.bounds, bounds) == true){
									g.setPhase(2);
									if(g.target==null)g.target=spawnUnit(g.posX, g.posY, 47, -1, 10, Sprite.player.level-1, -1);
								}
							} else if(g.kind==20){
								if(Game.rectsOverlap(g.box, bounds) == true) {
									g.tryAction(600, getCurrentAnimId()==9?2:0);
								}
							} else if(Game.rectsOverlap(g.box, attackRect) == true)
								g.tryAction(100, getCurrentAnimId()==9?2:7);
						}
                }


			}
			break;
		case 73:
			if (isAnimationFinished() && getCurrentAnimId() == 0)
				setAnimation(1, -1);
			break;
		}
	}

	/**
	 * Moves the player onto the given sprite, then sets a velocity of 4096 in the direction coded
	 * by params[1]: 0 right, 1 up, 2 left, 3 down, mapped to directions 0, 2, 4, 6.
	 */
	public static void syncPlayer(Sprite sprite) {
		Sprite.player.posX = sprite.posX;
		Sprite.player.posY = sprite.posY;
		Sprite.player.updateAnimation(0);
		Sprite.player.updateAnimation(1);
		Sprite.player.updateAnimation(2);
		Game.resetCamera();
		switch (sprite.params[1]) {
		case 0:
			Sprite.player.velX = 4096;
			Sprite.player.direction = 0;
			break;
		case 1:
			Sprite.player.velY = -4096;
			Sprite.player.direction = 2;
			break;
		case 2:
			Sprite.player.velX = -4096;
			Sprite.player.direction = 4;
			break;
		case 3:
			Sprite.player.velY = 4096;
			Sprite.player.direction = 6;
			break;
		}
		Game.focus = null;
		Game.clearMarkers();
		Game.resetSelection();
		Game.setMode(0);
		Sprite.player.setPhase(5);

		// A positive params[5] selects icon 102+params[5], so 3 gives 105; zero or less clears it.
		if (sprite.params[5] > 0)
			Game.selectedIcon = 102 + sprite.params[5];
		else
			Game.selectedIcon = -1;
	}

	private void executeScript() {
		// Runs only while the player's cooldown2 is positive and the player is in states 2 to 5,
		// and then only if the lock timer is running or the player is not busy.
		if (((Sprite) Sprite.player).cooldown2 <= 0)
			return;
		if ((Game.lockTimer > 0 || !(((Sprite) Sprite.player).isBusy()))
				&& (((Sprite) Sprite.player).state == 3
						|| ((Sprite) Sprite.player).state == 2
						|| ((Sprite) Sprite.player).state == 4
						|| ((Sprite) Sprite.player).state == 5))
			setAnimation(params[0], -1);
		else {
			return;
		}
		switch (params[0]) {
		case 0:
			if (params[2] < 0)
				return;

			// The trigger rectangle is params[7..8] offset from this sprite with size
			// params[9..10].
			int[] arr = new int[4];
			arr[0] = params[7] + this.posX;
			arr[1] = params[8] + this.posY;
			arr[2] = params[9] + arr[0];
			arr[3] = params[10] + arr[1];
			if ((params[11] == 1 || (Game.rectsOverlap(arr, Sprite.player.attackRect) == true)) && !(Sprite.player.isStatusSet(5))) {
				if (target == null)
					target = Game.findUnit(params[2]);
				if (target == null)
					return;
				if (Game.lockState == 0) {
					// params[11] latches the trigger so the warp keeps going while the fade runs,
					// even after the player leaves the rectangle; it is cleared once the fade
					// reaches 255.
					params[11] = 1;
					Game.finishLock();

					Sprite.player.setPhase(4);
				}
				if (Game.fadeLevel == 255) {
					params[11] = 0;

					syncPlayer(target);
					// Negative slot values leave that slot unchanged.
					if (params[12] >= 0) {
						Game.slots[0].setIndex(params[12]);
						Animation.refresh(0);
						if (Game.slots[1] != null)
							Animation.refresh(1);
					}
					if (params[13] >= 0) {
						Game.slots[1].setIndex(params[13]);
						Animation.refresh(1);
					}
					if (params[14] >= 0) {
						Game.slots[2].setIndex(params[14]);
					}
					for (int i = 0; i < Game.actorCount; i++) {
						Sprite sprite = Game.actors[i];
						// Actors of kind 19 with params[2] equal to 4 release their child and are
						// destroyed on warp.
						if (sprite.kind == 19 && sprite.params[2] == 4) {
							sprite.releaseChild();
							sprite.destroy();
						}
					}
					Game.phase = 3;
				}
			}
			break;
		case 1:
			arr = new int[4];
			arr[0] = params[7] + this.posX;
			arr[1] = params[8] + this.posY;
			arr[2] = params[9] + arr[0];
			arr[3] = params[10] + arr[1];
			if ((Game.rectsOverlap(arr, Sprite.player.attackRect) == true) && !(Sprite.player.isStatusSet(5))) {
				// A non-negative params[4] starts a scripted move to (params[3], params[4]) at
				// speed 20 with the player made inactive.
				if (params[4] >= 0) {
					Game.targetX = params[3];
					Game.targetY = params[4];
					Game.moving = false;
					Game.moveMode = 2;
					Game.moveSpeed = 20;
					Sprite.player.active = false;
					Game.updateMoving(true);
					Game.setState(4);
				}
			}
			break;
		}
	}

	public final void paint(Graphics graphics) {
		if (Game.overlay != null)
			return;
		if (Game.isPaused())
			return;
		if (kind == 27&&state==9)
			return;
		if (kind == 99)
			return;
		// Only sprites with bit 31 of flags set are drawn.
		if ((flags & (1 << 31)) == 0)
			return;
		int x = (posX >> 8) - Animation.frameOffsetX(2);
		int y = (posY >> 8) - Animation.frameOffsetY(2);
		// The icon frame is |bodyHeight|/3840 capped at 3, so a bodyHeight of 8000 gives frame 2;
		// the leading term of the frame expression is always 0.
		int z = Game.absOf(bodyHeight);
		z /= 1920 * 2;
		z = z > 3 ? 3 : z;
		Game.icons[4].drawAt(graphics, 4 / 2 * 0 + z, x, y, 0);
	}

	public final void updateView() {
		if (this.animation.sheet.getFrame(0) == null) {

			// Only when the sheet has no frame 0 are some kind 3 animations moved: ids 73 and 88
			// up 10, 62 and 63 down 60, 55 left 5 and up 20.
			if (kind == 3) {

				if (this.animation.getId() == 73
						|| this.animation.getId() == 88) {
					animation.setPosition(this.screenX, this.screenY - 20 / 2);
				} else if (this.animation.getId() == 62
						|| this.animation.getId() == 63) {
					animation.setPosition(this.screenX, this.screenY + 60);
				} else if (this.animation.getId() == 55) {
					animation.setPosition(this.screenX - 10 / 2,
							this.screenY - 40 / 2);
				}
			}
			// Animation 72 on a kind 3 sprite is not advanced in this branch.
			if((animation.getId()!=72||kind!=3))animation.advance();

			return;
		} else
			animation.advance();
	}

}
