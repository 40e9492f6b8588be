/**
 * Holds one game object's position, velocity and acceleration as fixed-point values (8 fraction
 * bits, so a shift right by 8 gives pixels), along with bit flags, collision rectangles and a
 * params array whose indexes mean different things for each kind. Movement code snaps velocity
 * onto a 30-pixel cell grid and resolves contact with other actors by sweeping attackRect along
 * the velocity. Static fields link the player and the player's vehicle, and the vehicle's kind
 * selects which params and state values apply. Kind-specific hooks change facing and destroy the
 * owner sprite. Methods that read attackRect always call updateAnimation(0) first.
 */
class Sprite {
	int state = 0;
	private int savedState = 0;
	static PlayerUnit player;
	Sprite left;
	Sprite nextActor;
	Sprite target;
	private Sprite mount;
	static Sprite focus;
	static boolean enabled = true;

	int kind;
	int posX;
	int posY;
	private int baseX;
	private int baseY;

	int velX;
	int velY;
	int accelX;
	int accelY;

	int screenX;
	int screenY;

	int direction = 0;
	int counter = 0;
	int flags;

	/**
	 * Indexes are interpreted per kind: for example, a kind-5 sprite is tested at params[6] and a
	 * kind-9 sprite at params[13].
	 */
	int[] params;

	int[] bounds = null;
	int[] attackRect = null;
	int[] damageBox = null;

	static int[][][][] grid;
	int actorId = -1;
	private int alpha;
	private int cooldown;

	Action currentOrder;
	Action currentTask;
	Animation animation;
	private static Sprite lastMount;
	public Sprite owner;
	int cooldown2 = 0;
	private boolean marked = false;
	private Handler handler;
	private static boolean suspended = false;
	private static boolean frozen = false;
	public static boolean allowed = true;

	/**
	 * The direction parameter shadows the field. It picks which edge or corner of attackRect to
	 * probe. The loop then steps cells by (dx, dy) while they are blocked, and velocity is set so
	 * the sprite reaches a point 2 pixels from that cell's edge. When dx is nonzero it takes
	 * precedence, and dy is ignored.
	 */
	private void adjustPosition(int direction, int dx, int dy) {
		updateAnimation(0);

		// Converts fixed point to a pixel and then to a 30-pixel cell, so posX 25600 is pixel 100,
		// which is in cell 3.
		int cx = ((posX >> 8) / 30);
		int cy = ((posY >> 8) / 30);
		int top = ((attackRect[1] >> 8) / 30);
		int bottom = ((attackRect[3] >> 8) / 30);
		int left = ((attackRect[0] >> 8) / 30);
		int right = ((attackRect[2] >> 8) / 30);

		int px = (posX >> 8);
		int py = (posY >> 8);
		int cellX = cx;
		int cellY = cy;
		switch (direction) {
		case 0: // Left
			cellX = left;
			cellY = cy;
			px = attackRect[0] >> 8;
			py = (posY >> 8);
			break;
		case 1: // Top
			cellX = cx;
			cellY = top;
			px = (posX >> 8);
			py = attackRect[1] >> 8;
			break;
		case 2: // Right
			cellX = right;
			cellY = cy;
			px = attackRect[2] >> 8;
			py = (posY >> 8);
			break;
		case 3: // Bottom
			cellX = cx;
			cellY = bottom;
			px = (posX >> 8);
			py = attackRect[3] >> 8;
			break;
		case 4: // Top Left
			cellX = left;
			cellY = top;
			px = attackRect[0] >> 8;
			py = attackRect[1] >> 8;
			break;
		case 5: // Top Right
			cellX = right;
			cellY = top;
			px = attackRect[2] >> 8;
			py = attackRect[1] >> 8;
			break;
		case 6: // Bottom Left
			cellX = left;
			cellY = bottom;
			px = attackRect[0] >> 8;
			py = attackRect[3] >> 8;
			break;
		case 7: // Bottom Right
			cellX = right;
			cellY = bottom;
			px = attackRect[2] >> 8;
			py = attackRect[3] >> 8;
			break;
		}

		// Nothing stops this loop except reaching an unblocked cell.
		while (isBlockedCell(cellX, cellY)) {
			cellX += dx;
			cellY += dy;
		}

		if (dx != 0) {
			accelX = 0;

			// For example, with cellX 4 and px 160, the result is (150 + 2 - 160) << 8 = -2048,
			// which is 8 pixels to the left.
			if (dx == -1)
				velX = ((((cellX + 1) * 30) + 2) - px) << 8;
			else
				velX = (((cellX * 30) - 2) - px) << 8;

			// A move of one pixel or less (256) is zeroed and returns early.
			if (Game.abs(velX) <= 256) {
				velX = 0;

				return;
			}
		} else if (dy != 0) {
			accelY = 0;

			if (dy == -1)
				velY = ((((cellY + 1) * 30) + 2) - py) << 8;
			else
				velY = (((cellY * 30) - 2) - py) << 8;

			if (Game.abs(velY) <= 256) {
				velY = 0;
			}
		}
	}

	/**
	 * Creates the sprite through createProjectile, then retags it as kind 152 with flag 4 before
	 * its animation is chosen.
	 */
	public static Sprite spawnUnit(int x, int y, int attr, int id, int state, int need, int actions) {
		Sprite customer = createProjectile(x, y, attr, -1, state, need, -1);

		customer.kind = 152;
		customer.flags |= 4;
		customer.setAnimation(customer.getCurrentAnimId(), 1);

		return customer;
	}

	public final void setFlag(int flag) {
		flags |= flag;
	}

	public final void clearFlag(int flag) {
		flags &= ~flag;
	}

	public final boolean hasFlag(int flags) {
		return testBits(this.flags, flags);
	}

	/**
	 * Returns true if any bit of flag is set, not only when all are: testBits(6, 5) is true.
	 */
	public static boolean testBits(int value, int flag) {
		if ((value & flag) != 0)
			return true;
		return false;
	}

	public final void clearMovement() {
		accelY = 0;
		accelX = 0;
		velY = 0;
		velX = 0;
	}

	/**
	 * Only actors carrying bit 0x20000000 are considered by pushAwayFromNeighbour.
	 */
	private boolean isFlagged() {
		if ((flags & 0x20000000) != 0)
			return true;
		return false;
	}

	public final boolean tryMove() {
		return pushAwayFromNeighbour(false);
	}

	/**
	 * Returns true only when slots 4 through 8 are all set after computeSlots runs.
	 */
	public final boolean isPlacementValid() {
		computeSlots();

		if (isSlotSet(4) && isSlotSet(5) && isSlotSet(6) && isSlotSet(7) && isSlotSet(8))
			return true;
		return false;
	}

	/**
	 * Finds the actor with the smallest non-negative sweep distance against this sprite's moving
	 * attackRect, moves up to it, and clears all movement. It returns false when paused or when
	 * there is no candidate.
	 */
	public final boolean pushAwayFromNeighbour(boolean onlyMoving) {
		if (Game.paused) {
			return false;
		} else {
			Sprite occupant = null;
			int leastSquaredDist = Integer.MAX_VALUE;
			updateAnimation(0);

			int[] collisions = attackRect;

			for (int i = 0; i < Game.actorCount; i++) {
				Sprite other;
				// When onlyMoving is set, locked actors are skipped. A kind-4 sprite ignores kind
				// 0, and a kind-0 sprite ignores kind 1 unless that actor is within 30 of its
				// base.
				if ((other = Game.actors[i]) != this && other != null && (Game.isActive(other) || Game.isObstacle(other))
						&& (!onlyMoving || !other.isLocked()) && other.isFlagged() && (kind != 4 || other.kind != 0)
						&& (kind != 0 || other.kind != 1 || Game.distance(other.posX, other.posY, other.baseX, other.baseY) < 30)) {
					other.updateAnimation(0);

					int dist;
					// An actor counts if it is not already overlapping, or if the next step brings
					// the two closer together.
					if ((!Game.intersects(collisions, other.attackRect)
							|| Game.distance(posX, posY, other.posX, other.posY) > Game.distance(posX + velX + accelX, posY + velY + accelY, other.posX, other.posY))
							&& ((dist = Game.sweep(other.attackRect, collisions,
									Game.vector(velX + accelX, velY + accelY))) >= 0 && dist < leastSquaredDist)) {
						occupant = other;
						leastSquaredDist = dist;
					}
				}
			}

			if (occupant == null)
				return false;
			int[] newAttackRect = new int[4];

			// The shift is the velocity scaled by dist over 65536: velX 512 with dist 32768 moves
			// 256, which is one pixel. Acceleration is not included in the shift.
			newAttackRect[0] = collisions[0] + ((velX * leastSquaredDist) >> 16);
			newAttackRect[2] = collisions[2] + ((velX * leastSquaredDist) >> 16);
			newAttackRect[1] = collisions[1] + ((velY * leastSquaredDist) >> 16);
			newAttackRect[3] = collisions[3] + ((velY * leastSquaredDist) >> 16);

			int b0 = posX;
			int b1 = posY;

			posX += newAttackRect[0] - collisions[0];
			posY += newAttackRect[1] - collisions[1];

			// If the new spot fails the slot check, the old position is restored, but movement is
			// still cleared.
			if (!isPlacementValid()) {

				posX = b0;
				posY = b1;
			}

			clearMovement();

			return true;
		}
	}

	/**
	 * Vehicle kinds 1, 12 and 17 store this sprite's screen position and a zero at different
	 * params indexes, and each gets its own facing index. Any other kind only gets flag 4.
	 */
	final void syncAttached() {
		if (player.vehicle == null) {
			return;
		} else {
			player.vehicle.setFlag(4);
			if (player.vehicle.kind == 1) {
				player.vehicle.params[14] = 0;
				player.vehicle.params[12] = screenX;
				player.vehicle.params[13] = screenY;
				player.vehicle.setFacingIndex(4);
			} else if (player.vehicle.kind == 12) {
				player.vehicle.params[5] = 0;
				player.vehicle.params[3] = screenX;
				player.vehicle.params[4] = screenY;
				player.vehicle.setFacingIndex(3);
			} else if (player.vehicle.kind == 17) {
				player.vehicle.params[13] = 0;
				player.vehicle.params[9] = screenX;
				player.vehicle.params[10] = screenY;
				player.vehicle.setFacingIndex(6);
			}
		}
	}

	/**
	 * Returns true with no vehicle. Otherwise it requires state 5, 4 or 7 for vehicle kinds 1, 12
	 * or 17; any other kind returns false.
	 */
	static boolean checkMountState() {
		if (player.vehicle == null) {
			return true;
		} else if (player.vehicle.kind == 1) {
			if (((Sprite) player.vehicle).state == 5)
				return true;
			else
				return false;
		} else if (player.vehicle.kind == 12) {
			if (((Sprite) player.vehicle).state == 4)
				return true;
			else
				return false;
		} else if (player.vehicle.kind == 17) {
			if (((Sprite) player.vehicle).state == 7)
				return true;
			else
				return false;
		} else
			return false;
	}

	/**
	 * Works like checkMountState but checks states 4, 3 and 6.
	 */
	static boolean checkMountPose() {
		if (player.vehicle == null) {
			return true;
		} else if (player.vehicle.kind == 1) {
			if (((Sprite) player.vehicle).state == 4)
				return true;
			else
				return false;
		} else if (player.vehicle.kind == 12) {
			if (((Sprite) player.vehicle).state == 3)
				return true;
			else
				return false;
		} else if (player.vehicle.kind == 17) {
			if (((Sprite) player.vehicle).state == 6)
				return true;
			else
				return false;
		} else
			return false;
	}

	void onUpdate() {
	}

	/**
	 * A kind-4 sprite with params[0] 18 and params[1] 2 returns -1 instead of the group value 8.
	 * Unlisted kinds return 0.
	 */
	final int getPriority() {
		switch (kind) {
		case 4:
		case 27:
		case 32:
			if (kind == 4 && params[1] == 2 && params[0] == 18) {
				return -1;
			}

			return 8;
		case 11:
		case 17:
			return 1;
		case 20:
			return 9;
		case 21:
		case 31:
			return 10;
		}

		return 0;
	}

	/**
	 * Each spawn picks a random point on the 800 by 480 screen and converts it to world
	 * coordinates. Flags 0x10004 include bit 0x10000, which isCollapsed reports.
	 */
	static void spawnUnits(int soldiers) {
		for (int i = 0; i < soldiers; i++) {
			int[] spawn;
			final int x = (spawn = screenToWorld(Game.random(0, 800),
					Game.random(0, 480)))[0];
			final int y = spawn[1];
			Sprite soldier = createProjectile(x, y, 46, -1, Game.random(0, 1), 110, -1);

			soldier.kind = 153;
			soldier.flags |= 0x10004;
			soldier.setAnimation(soldier.getCurrentAnimId(), 1);

			soldier.updateScreenPosition();
		}
	}

	final boolean isReady() {
		switch (kind) {
		case 5:
			if (params[6] == 1)
				return true;

			break;
		case 9:
			if (params[13] == 1)
				return true;
			break;
		}

		return false;
	}

	/**
	 * Kind 33 also destroys and clears its owner, so later hooks do not destroy it again.
	 */
	final void resetLinks() {
		if (kind == 20) {
			snapToSprite(player);
			setFacingIndex(9);
			faceTarget(174, 1);
		}

		if (kind == 33) {
			setFacingIndex(10);
			snapToSprite(player);
			faceTarget(95, 1);

			if (owner != null) {
				owner.destroy();
				owner = null;
			}
		}
	}

	void onRelease() {
		if (kind == 20) {
			// Setting owner to null after destroy keeps the destroy from being repeated in
			// onCancel or onStop.
			tryAction(60, 5);

			if (owner != null) {
				owner.destroy();

				owner = null;
			}
		}

		if (kind == 33) {
			setAnimation(89, 1);
			Game.signal(21);
			setFacingIndex(14);
			refreshScene();
		}
	}

	void onCancel() {
		if (kind == 33) {
			faceTarget(0, -1);
			setFacingIndex(1);

			if (owner != null) {
				owner.destroy();

				owner = null;
			}
		}
	}

	void onStop() {
		if (kind == 20) {

			setFacingIndex(1);

			if (owner != null) {
				owner.destroy();

				owner = null;
			}
		}

		if (kind == 33) {
			faceTarget(0, -1);
			setFacingIndex(1);

			if (owner != null) {
				owner.destroy();

				owner = null;
			}
		}
	}

	/**
	 * When the view's right edge passes bounds[2], the camera is moved. For example, with cameraX
	 * 1000, a right bound at pixel 1700 and a left bound at pixel 900, the offset is 100 and
	 * cameraX becomes 100 + 900 - 800 = 200. The player and the listed kinds are then told the
	 * view moved.
	 */
	private void syncClock() {
		int offset = 0;

		if ((offset = Game.cameraX + 800 - Game.toPixel(bounds[2])) > 0) {
			Game.cameraX = offset + Game.toPixel(bounds[0]) - 800;

			Animation.moveView(2, Game.cameraX, Game.cameraY);
			Game.refresh();
			player.onViewMoved();

			for (int i = 0; i < Game.spriteCount; i++) {
				final Sprite sprite = Game.sprites[i];

				switch (sprite.kind) {
				case 5:
				case 11:
				case 20:
				case 21:
				case 152:
					// Kind 5 is notified only when params[0] is 60.
					if (sprite.kind != 5 || sprite.params[0] == 60) {
						sprite.onViewMoved();
					}
				}
			}
		}
	}

	/**
	 * Requires a lastMount whose params[7] is 0 and params[4] is nonzero.
	 */
	private static boolean isPlayerReady() {
		if (lastMount == null || lastMount.params[7] != 0 || lastMount.params[4] == 0)
			return false;
		else
			return true;
	}

	final boolean isHouse() {
		if ((kind == 28 && (state == 11 || state == 14)) || kind == 19) {
			return true;
		}

		return false;
	}

	final boolean isOnScreen(int left, int top) {
		// Shift binds more loosely than minus, so the pixel margin is applied first: cameraY 100
		// with top 20 gives 80 << 8 = 20480.
		int screenTop = Game.cameraY - top << 8;
		int screenLeft = Game.cameraX - left << 8;
		int screenBottom = Game.cameraY + 480 + top << 8;
		int screenRight = Game.cameraX + 800 + left << 8;

		if (posX >= screenLeft && posX <= screenRight && posY >= screenTop && posY <= screenBottom)
			return true;
		else
			return false;
	}

	final boolean isLocked() {
		// Kind 4 is locked except in the same params[0] 18 and params[1] 2 case that getPriority
		// ranks at -1.
		if ((kind == 4 && (params[0] != 18 || params[1] != 2)) || kind == 20 || kind == 27 || kind == 33
				|| kind == 32)
			return true;

		return false;
	}

	/**
	 * Integer division truncates: 100 becomes 120 in mode 2 and 60 in mode 0.
	 */
	private static int scaleByDisplayMode(int i) {
		if (Game.displayMode == 2)
			return i * 12 / 10;
		else if (Game.displayMode == 0)
			return i * 6 / 10;
		else
			return i;
	}

	/**
	 * 100 becomes 150 in mode 2 and 80 in mode 0.
	 */
	static int scaleByDisplayModeLarge(int i) {
		if (Game.displayMode == 2)
			return i * 15 / 10;
		else if (Game.displayMode == 0)
			return i * 8 / 10;
		else
			return i;
	}

	/**
	 * 100 becomes 95 in mode 1 and 80 in mode 2.
	 */
	static int scaleBySmallScreen(int i) {
		if (Game.displayMode == 1)
			return i * 95 / 100;
		else if (Game.displayMode == 2)
			return i * 8 / 10;
		else
			return i;
	}

	final boolean isCollapsed() {
		if ((flags & 0x10000) != 0)
			return true;
		else
			return false;
	}
}
