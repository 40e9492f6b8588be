/**
 * Game actor that keeps a position with 8 fractional bits, velocity, acceleration, flags and
 * animation, and runs actions that depend on its kind. Dropping the fraction and dividing by 30
 * gives a tile index. Movement checks run stepMove → stepBoth → stepPhase → tryDirection. Each
 * axis is probed by moving the actor, sampling nearby tiles into cache and testing the leading
 * edge, and then the position is put back. When only one axis is blocked, stepPhase looks for a
 * gap and stores a sidestep direction in targetId, which advanceTarget applies. The static player
 * and grid are shared by every instance.
 */
class Sprite {
	int state         = 0; // 当前状态
	private int savedState = 0; // 保存的状态
	static PlayerUnit player; // 玩家角色
	Sprite left;         // 左侧角色
	Sprite nextActor;            // 下一个角色
	Sprite target;    // 目标角色
	Sprite neighbor; // 邻居角色
	private Sprite mount; // 坐骑
	int kind;        // 类型
	int posX, posY;        // 坐标
	private int baseX, baseY; // 基础坐标
	private int animId;    // 动画ID
	int velX, velY;        // 速度
	private int flagBits;        // 标志位信息
	int accelX, accelY; // 加速度
	int counter = 0;         // 计数器
	int flags;      // 标志位
	int[] params;      // 参数
	int[] bounds = null;  // 包围盒
	int[] attackRect = null;          // 包围盒
	int[] box = null;  // 碰撞盒
	/**
	 * Filled lazily by getAttackTable; it has 87 slots, so a data index must be below 87.
	 */
	static int[][][][] grid; // 按数据编号缓存的帧挂点表
	int[][][] frameData; // 每帧的挂点表
	int[] offset = null;	// 挂点偏移
	Animation animation; // 角色图像
	private int[] cache = null; // 周围的地块值
	ScriptRunner effect;    // 脚本执行器	
	Cell auraEffect; // 特效
	Action currentOrder; // 当前任务
	Animation overlay2; // 覆盖动画
	/**
	 * Holds -1 or a direction code: 0 right, 2 up, 4 left, 6 down. advanceTarget reads it.
	 */
	public int targetId = -1;   // 绕过障碍的滑动方向
	int cooldown2 = 0; // 冷却时间
	private int animTick; // 动画计时
	/**
	 * Holds -1, the cache index of the failing cell, or 14 to 17 for the left, top, right or
	 * bottom map edge.
	 */
	private int lastState = -1; // 受阻的地块位置
	private boolean dirty = false; // 是否允许穿过地块70/71
	private int attackCounter; // 攻击动画计数
	/**
	 * Holds -1 or the direction code (4 or 0) that was blocked when stepPhase last probed the
	 * horizontal axis.
	 */
	private int animStart = -1; // 水平移动受阻的方向
	private int animEnd = -1; // 垂直移动受阻的方向

	/**
	 * With flag set, the facing is first taken from the current animation id. Motion state then
	 * goes back to base, the script runner is released, and animId is reapplied when animation
	 * data is present.
	 */
	private void resetMotion(boolean flag) {
		if (flag) {
			setFacingIndex(getCurrentAnimId());
		}
		savedState = 0;
		state = 0;
		posX = baseX;
		posY = baseY;
		if (effect != null) {
			effect.release();
			effect = null;
		}
		if (animation != null && animation.data != null) {
			setAnimation(animId, -1);
		}
	}

	/**
	 * Action 0 resets motion first. The old state goes to savedState and i becomes state only if
	 * no early return happens.
	 */
	final void performAction(int i) {
		if (i == 0) {
			resetMotion(false);
		}
		switch (kind) {
		case 0:
			// The player kind clears interactMode for every action except 18.
			if (i == 18) {
				game.interactMode = true;
			} else {
				game.interactMode = false;
			}
			switch (i) {
			case 1:
				if (player.enraged) {
					game.enrageTriggered = true;
					clearMovement();
					posX = target.posX;
					posY = target.posY;
				}
				player.comboCountA();
				player.handleKey(i);
				break;
			case 9:
			case 21:
			case 25:
				// Actions 9, 21 and 25 leave state unchanged when the player has no destination or
				// the path to it is not clear.
				if (player.destX == -1 || player.destY == -1) {
					return;
				}
				if (!isPathClear(true, posX, posY, player.destX, player.destY)) {
					return;
				}
				player.buffer(player.destX, player.destY);
				player.flags |= 0x10000;
				player.handleKey(i);
				break;
			case 18:
				player.handleInteraction();
				break;
			default:
				player.handleKey(i);
				break;
			}
			break;

		// Actions 1 to 5 choose a variant inside the current group of five animation ids. Example:
		// anim 7 with action 3 gives 7/5*5+2 = 7. Actions 1 and 2 pass -1 and the rest pass 1.
		case 9:
			switch (i) {
			case 1:
				setAnimation(getCurrentAnimId() / 5 * 5, -1);
				break;

			case 2:
				setAnimation(getCurrentAnimId() / 5 * 5 + 1, -1);
				break;

			case 3:
				setAnimation(getCurrentAnimId() / 5 * 5 + 2, 1);
				break;

			case 4:
				setAnimation(getCurrentAnimId() / 5 * 5 + 3, 1);
				break;

			case 5:
				setAnimation(getCurrentAnimId() / 5 * 5 + 4, 1);
				break;

			default:
				break;
			}
			break;

		// Same pattern with groups of seven: action n selects offset n-1, and only action 1 passes
		// -1.
		case 18:
			switch (i) {
			case 1:
				setAnimation(getCurrentAnimId() / 7 * 7, -1);
				break;

			case 2:
				setAnimation(getCurrentAnimId() / 7 * 7 + 1, 1);
				break;

			case 3:
				setAnimation(getCurrentAnimId() / 7 * 7 + 2, 1);
				break;

			case 4:
				setAnimation(getCurrentAnimId() / 7 * 7 + 3, 1);
				break;

			case 5:
				setAnimation(getCurrentAnimId() / 7 * 7 + 4, 1);
				break;

			case 6:
				setAnimation(getCurrentAnimId() / 7 * 7 + 5, 1);
				break;

			case 7:
				setAnimation(getCurrentAnimId() / 7 * 7 + 6, 1);
				break;

			default:
				break;
			}
			break;

		case 32:
			switch (i) {
			case 2:
				game.triggerEvent(39);
				break;
			}
			break;

		case 33:
			switch (i) {
			case 2:
				game.triggerEvent(39);
				break;
			}
			break;

		default:
			break;
		}
		savedState = state;
		state = i;
	}

	final boolean isState(int i) {
		if (state == i) {
			return true;
		}
		return false;
	}

	/**
	 * Converts positions to tile indices, e.g. posX 7680 gives 7680>>8 = 30, /30 = 1. Layout of
	 * cache: 0 and 2 are the left and right edges on the centre row, 1 and 3 the top and bottom
	 * edges on the centre column, 4 to 7 the corners top-left, top-right, bottom-left,
	 * bottom-right, 8 the centre, and 9 to 12 the tiles above, left, right and below it.
	 * attackRect is read as left, top, right, bottom.
	 */
	private void refreshCache() {
		updateAnimation(0);
		int j = (posX >> 8) / 30;
		int k = (posY >> 8) / 30;
		int l = (attackRect[1] >> 8) / 30;
		int i1 = (attackRect[3] >> 8) / 30;
		int j1 = (attackRect[0] >> 8) / 30;
		int k1 = (attackRect[2] >> 8) / 30;
		if (cache == null) {
			cache = new int[13];
		}
		cache[1] = game.getTile(j, l);
		cache[4] = game.getTile(j1, l);
		cache[5] = game.getTile(k1, l);
		cache[6] = game.getTile(j1, i1);
		cache[7] = game.getTile(k1, i1);
		cache[3] = game.getTile(j, i1);
		cache[0] = game.getTile(j1, k);
		cache[2] = game.getTile(k1, k);
		cache[8] = game.getTile(j, k);
		cache[10] = game.getTile(j - 1, k);
		cache[11] = game.getTile(j + 1, k);
		cache[9] = game.getTile(j, k - 1);
		cache[12] = game.getTile(j, k + 1);
	}

	/**
	 * Returns true when the cached tile is passable, meaning 0, 68, 1, 3, or 70/71 while dirty is
	 * set. Otherwise it records i in lastState and returns false.
	 */
	private boolean checkCell(int i) {
		int j;
		if ((j = cache[i]) != 0 && j != 68 && j != 1 && j != 3 && !isBlockedFor(j)) {
			lastState = i;
			return false;
		} else {
			lastState = -1;
			return true;
		}
	}

	/**
	 * Returns true only for tiles 70/71 during a probe that allows them. Callers then treat those
	 * tiles as passable.
	 */
	private boolean isBlockedFor(int j) {
		if (!dirty)
			return false;
		if (j != 70 && j != 71)
			return false;
		return true;
	}

	/**
	 * Same test as checkCell but on an arbitrary tile, and lastState is left alone. It returns
	 * true when the tile is passable.
	 */
	private boolean isBlockedAt(int i, int j) {
		int k;
		if ((k = game.getTile(i, j)) != 0 && k != 68 && k != 1 && k != 3 && !isBlockedFor(k))
			return false;
		else
			return true;
	}

	/**
	 * Like isBlockedAt, except 70 and 71 always count as passable, whatever the instance state.
	 */
	public static boolean isOpenCell(int i, int j) {
		int k;
		if ((k = game.getTile(i, j)) != 0 && k != 68 && k != 1 && k != 3 && k != 70 && k != 71) {
			return false;
		} else {
			return true;
		}
	}

	private boolean isUnlocked() {
		if ((flags & 0x20) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears bit 0x20. For some kinds it also clears bit 0x10 or sets bit 4. The && binds tighter,
	 * so the middle condition is kind 5 with params[0] 50.
	 */
	final void unlock() {
		boolean flag = isUnlocked();
		if (flag) {
			return;
		}
		flags &= -33;
		if (kind == 26 || kind == 5 && params[0] == 50 || kind == 32) {
			flags &= -17;
		}
		if (kind == 101 || kind == 21 || kind == 22 || kind == 103) {
			flags |= 4;
		}
	}

	/**
	 * Sets bit 0x20 and clears bit 4. If this actor holds the game's area reference it gives that
	 * up, resetting focus to the default, and it drops itself as the player's locked target.
	 */
	final void lock() {
		flags |= 0x20;
		flags &= -5;
		if (kind == 6) {
			setAnimation(2, -1);
		}
		if (game.areaSprite != null && game.areaSprite == this) {
			game.areaSprite = null;
			game.setFocus(game.defaultFocus);
		}
		if (player.lockedTarget == this) {
			player.lockedTarget = null;
		}
	}

	/**
	 * A null actor, or one with flag 0x40000, returns true at once. Otherwise the result depends
	 * on kind. Kind 0 reads the player's cooldown2, not this actor's.
	 */
	static boolean isBlocked(Sprite sprite) {
		// 如果sprite不为null且没有特殊标志位(0x40000)，则继续判断
		if (!(sprite != null && !sprite.hasFlag(0x40000))) {
			return true;
		}
		Sprite sprite1 = sprite;

		if (sprite == null) {
			return true;
		}
		switch (sprite1.kind) {
			case 0:
				if (((Sprite) player).cooldown2 <= 0 && (player.isInChargeState() || player.isFlinching())) {
					return true;
				}
				break;
			case 4:
			case 7:
			case 20:
			case 27:
			case 28:
			case 29:
			case 30:
			case 32:
				if (sprite1.cooldown2 <= 0) {
					return true;
				}
				break;
			case 5:
				if (sprite1.state == 5 && sprite1.getCurrentAnimId() % 3 == 2) {
					return true;
				}
				break;
			case 100:
				if (sprite1.state == 1) {
					return true;
				}
				break;
			default:
				break;
		}

		return false;
	}

	/**
	 * Builds and caches, per data index, a table for each frame listing {partId, x, y} for every
	 * part whose type is 5. Frames with no such part stay null. Each frame's scratch row holds up
	 * to ten entries.
	 */
	static int[][][] getAttackTable(int i) {
		if (grid == null) {
			grid = new int[87][][][];
		}
		if (grid[i] != null) {
			return grid[i];
		}
		Font font;
		int ai[][][] = new int[(font = game.spriteData[i]).getFrameCount()][10][3];
		int ai0[] = new int[ai.length];
		for (int k = 0; k < ai.length; k++) {
			int l = font.getPartCount(k);
			for (int i1 = 0; i1 < l; i1++) {
				if (font.getPartType(font.getPartId(k, i1)) == 5) {
					int j = font.getPartId(k, i1);
					ai[k][ai0[k]][0] = j;
					ai[k][ai0[k]][1] = font.getPartX(k, i1);
					ai[k][ai0[k]][2] = font.getPartY(k, i1);
					ai0[k]++;
				}
			}

		}

		// Trims each frame to its real count so callers can use .length.
		int ai1[][][] = new int[ai.length][][];
		for (int j1 = 0; j1 < ai1.length; j1++) {
			if (ai0[j1] != 0) {
				ai1[j1] = new int[ai0[j1]][];
				for (int k1 = 0; k1 < ai0[j1]; k1++) {
					ai1[j1][k1] = ai[j1][k1];
				}

			}
		}

		grid[i] = ai1;
		return ai1;
	}

	/**
	 * Finds the entries for the current frame whose id equals i, then sets offset to the frame
	 * offset plus the first match. Flip bit 1 negates x and bit 2 negates y. Example: frame offset
	 * 5, match 3 and bit 1 set give offset[0] = -8.
	 */
	public final void applyOffset(int i) {
		if (offset == null) {
			offset = new int[2];
		}
		offset[0] = 0;
		offset[1] = 0;
		int[][][] dataA = frameData;
		int c = animation.currentFrame();
		int scriptId = i;
		int frameIdx = c;
		int[] bound = null;
		if (dataA != null && dataA[frameIdx] != null) {
			int matchCount = 0;
			for (int k = 0; k < dataA[frameIdx].length; k++) {
				if (dataA[frameIdx][k][0] == scriptId) {
					matchCount++;
				}
			}
			bound = new int[matchCount * 2];
			int idx = 0;
			for (int k = 0; k < dataA[frameIdx].length; k++) {
				if (dataA[frameIdx][k][0] == scriptId) {
					bound[idx << 1] = dataA[frameIdx][k][1];
					bound[(idx << 1) + 1] = dataA[frameIdx][k][2];
					idx++;
				}
			}
		}
		int[] ai1 = bound;
		// If there are no frame data or no row for this frame, offset stays 0,0. An empty match
		// list still applies the frame offset.
		if (bound == null) {
			return;
		}
		Font font;
		int j = (font = animation.data).getFrameOffsetX(getCurrentAnimId(), getFrameIndex());
		int i1 = font.getFrameOffsetY(getCurrentAnimId(), getFrameIndex());
		int l = font.getFrameFlip(getCurrentAnimId(), getFrameIndex(), animation.transform);
		if ((l & 1) != 0) {
			offset[0] -= j;
		} else {
			offset[0] += j;
		}
		if ((l & 2) != 0) {
			offset[1] -= i1;
		} else {
			offset[1] += i1;
		}
		if (ai1 != null && ai1.length > 0) {
			if ((l & 1) != 0) {
				offset[0] -= ai1[0];
			} else {
				offset[0] += ai1[0];
			}
			if ((l & 2) != 0) {
				offset[1] -= ai1[1];
			} else {
				offset[1] += ai1[1];
			}
		}
	}

	/**
	 * Follows the player's locked target, keeping its position in params[0..1]. Kind 29 gets a
	 * random vertical jitter. A locked target, or one of kind 11, is snapped to while animations
	 * 31/30 play. Otherwise the actor steps toward the target only if the target is not attacking
	 * and distanceSq exceeds 0x10000000, and snaps to it when either fails. With no locked target
	 * it sits on the player.
	 */
	private void trackTarget() {
		if (player.lockedTarget != null) {
			params[0] = player.lockedTarget.posX;
			params[1] = player.lockedTarget.posY;
			if (player.lockedTarget.kind == 29) {
				params[1] = player.lockedTarget.posY + game.randomInt(25);
			}
			if (player.lockedTarget.isLocked() || player.lockedTarget.kind == 11) {
				if (player.currentTarget != player.lockedTarget) {
					setAnimation(31, 1);
				} else if (isAnimationFinished() && getCurrentAnimId() == 31) {
					setAnimation(30, -1);
				}
				posX = params[0];
				posY = params[1];
				return;
			} else {
				setAnimation(0, -1);
			}
			boolean flag = !player.lockedTarget.isAttacking()
					&& game.distanceSq(params[0] - posX, params[1] - posY) > 0x10000000;
			if (flag) {
				int i = game.angleOf(params[0] - posX, params[1] - posY);
				velX = game.fromFixed(game.cos(i) << 14);
				velY = game.fromFixed(game.sin(i) << 14);
				posX += velX;
				posY += velY;
			} else {
				posX = params[0];
				posY = params[1];
			}
		} else {
			posX = params[0] = player.posX;
			posY = params[1] = player.posY;
		}
	}

	/**
	 * True only when the player's locked target is kind 10 with params[5] 11 and current animation
	 * 9.
	 */
	static boolean checkTargetState() {
		if (player.lockedTarget == null || player.lockedTarget.kind != 10 || player.lockedTarget.params[5] != 11
				|| player.lockedTarget.getCurrentAnimId() != 9) {
			return false;
		}
		return true;
	}

	/**
	 * Any nonzero attackCounter counts as attacking. Begin sets 1 and also clears flagBits, end
	 * sets 3.
	 */
	final void beginAttack() {
		attackCounter = 1;
		flagBits = 0;
	}

	final void endAttack() {
		attackCounter = 3;
	}

	final boolean isAttacking() {
		if (attackCounter != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Acts only when this actor is the player's locked target. The area comes from the sprite with
	 * id params[15], or game.areaSprite when none is found. The shifted X is kept inside the area
	 * shrunk by half this actor's width, and the shifted Y inside the area's top and bottom. A
	 * violation sets pos to the limit itself and zeroes that axis's speed and acceleration.
	 */
	private void clampToBounds(int player_posX, int i) {
		if (player.lockedTarget != this) {
			return;
		}
		Sprite sprite = game.findSprite(params[15]);
		if (sprite == null) 
			sprite = game.areaSprite;
		
		if (sprite != null) {
			updateAnimation(0);
			if (sprite.hasFlag(0x20)) 
				sprite.updateAnimation(3);
			
			int j = attackRect[2] - attackRect[0] >> 1;
			int k = sprite.bounds[0] + j;
			int l = sprite.bounds[2] - j;
			int i1 = sprite.bounds[1];
			int j1 = sprite.bounds[3];
			if (posX + player_posX < k) {
				posX = k;
				accelX = 0;
				velX = 0;
			}
			if (posX + player_posX > l) {
				posX = l;
				accelX = 0;
				velX = 0;
			}
			if (posY + i < i1) {
				posY = i1;
				accelY = 0;
				velY = 0;
			}
			if (posY + i > j1) {
				posY = j1;
				accelY = 0;
				velY = 0;
			}
		}
	}

	/**
	 * Probe without the 70/71 allowance.
	 */
	public final boolean stepMove(boolean flag) {
		return stepBoth(flag, false);
	}

	/**
	 * The vertical phase is probed from X already advanced by this frame's horizontal step, so
	 * diagonal moves test the corner they reach. posX is restored afterwards. Returns true only
	 * when both phases report blockage.
	 */
	private boolean stepBoth(boolean flag, boolean flag1) {
		int i = posX;
		boolean flag2 = stepPhase(flag, flag1, 0);
		game.updateFrameTime();
		velX += accelX / game.getTimeDivisor();
		posX += velX / game.getTimeDivisor();
		boolean flag3 = stepPhase(flag, flag1, 1);
		posX = i;
		if (flag2 && flag3) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false when neither animStart nor animEnd records a block, which also clears
	 * targetId. animEnd is reset only in phase 1, so phase 0 sees the value left from the previous
	 * call.
	 */
	private boolean stepPhase(boolean flag, boolean flag1, int i) {
		dirty = flag1;
		if (i == 0 && (velX != 0 || accelX != 0)) {
			animStart = -1;
			int j;
			if ((j = velX + accelX) != 0)
				animStart = tryDirection(posX, posY, velX, 0, accelX, 0, j <= 0 ? 4 : 0);
		}
		if (i == 1 && (velY != 0 || accelY != 0)) {
			animEnd = -1;
			int k;
			if ((k = velY + accelY) != 0)
				animEnd = tryDirection(posX, posY, 0, velY, 0, accelY, k <= 0 ? 2 : 6);
		}
		if (animStart == -1 && animEnd == -1) {
			targetId = -1;
			dirty = false;
			return false;
		}
		// 只在一个方向受阻时，查看两侧4格内是否有可绕过的缺口
		if (i == 1 && flag && targetId == -1
				&& ((animStart != -1 && animEnd == -1 && velY == 0)
						|| (animEnd != -1 && animStart == -1 && velX == 0))) {
			// Horizontal block: for steps 1 to 4 below and above, count how long the own column
			// stays passable (l1, j2) and how many cells in the next column toward the wall stay
			// impassable before a gap (i1, k2). A side whose own column closes before its gap gets
			// distance 4. The nearer gap wins and a tie gives -1. Example: a gap two rows down
			// with its path open makes i1 = 1; nothing above makes k2 = 4; so targetId is 6.
			int l = animStart;
			if (animStart == -1) {
				l = animEnd;
			}
			boolean flag2 = true;
			int j1 = (posX >> 8) / 30;
			int k1 = (posY >> 8) / 30;
			int i2 = 1;
			if (l == 4 || l == 0) {
				int l1 = 0;
				int i1 = 0;
				int j2 = 0;
				int k2 = 0;
				boolean flag4 = false;
				boolean flag6 = false;
				boolean flag8 = false;
				boolean flag10 = false;
				while (flag2) {
					if (i2 > 4) {
						flag2 = false;
					} else {
						if (!flag4 && isBlockedAt(j1, k1 + i2)) {
							l1++;
						} else {
							flag4 = true;
						}
						if (!flag6
								&& !isBlockedAt(j1 + (l == 4 ? -1 : 1), k1 + i2)) {
							i1++;
						} else {
							flag6 = true;
						}
						if (!flag8 && isBlockedAt(j1, k1 - i2)) {
							j2++;
						} else {
							flag8 = true;
						}
						if (!flag10
								&& !isBlockedAt(j1 + (l == 4 ? -1 : 1), k1 - i2)) {
							k2++;
						} else {
							flag10 = true;
						}
						i2++;
					}
				}
				if (!flag6 && !flag10) {
					targetId = -1;
				} else {
					if (l1 <= i1)
						i1 = 4;
					if (j2 <= k2)
						k2 = 4;
					if (i1 == k2)
						targetId = -1;
					else if (i1 < k2)
						targetId = 6;
					else
						targetId = 2;
				}
			} else if (l == 2 || l == 6) {
				int i3 = 0;
				int l2 = 0;
				int i4 = 0;
				int j4 = 0;
				boolean flag5 = false;
				boolean flag7 = false;
				boolean flag9 = false;
				boolean flag11 = false;
				while (flag2) {
					if (i2 > 4) {
						flag2 = false;
					} else {
						if (!flag5 && isBlockedAt(j1 + i2, k1)) {
							i3++;
						} else {
							flag5 = true;
						}
						if (!flag7
								&& !isBlockedAt(j1 + i2, k1 + (l == 2 ? -1 : 1))) {
							l2++;
						} else {
							flag7 = true;
						}
						if (!flag9 && isBlockedAt(j1 - i2, k1)) {
							i4++;
						} else {
							flag9 = true;
						}
						if (!flag11
								&& !isBlockedAt(j1 - i2, k1 + (l == 2 ? -1 : 1))) {
							j4++;
						} else {
							flag11 = true;
						}
						i2++;
					}
				}
				if (!flag7 && !flag11) {
					targetId = -1;
				} else {
					if (i3 <= l2)
						l2 = 4;
					if (i4 <= j4)
						j4 = 4;
					if (l2 == j4)
						targetId = -1;
					else if (l2 < j4)
						targetId = 0;
					else
						targetId = 4;
				}
			}
		}
		dirty = false;
		return true;
	}

	/**
	 * Sidesteps 512 units, which is two whole steps in the 8-bit fraction, in the direction held
	 * by targetId. -1 does nothing.
	 */
	public void advanceTarget() {
		switch (targetId) {
		case 0:
			posX += 512;
			break;
		case 2:
			posY -= 512;
			break;
		case 4:
			posX -= 512;
			break;
		case 6:
			posY += 512;
			break;
		default:
			break;
		}
	}

	public final void setPosition(int i, int j) {
		posX = i;
		posY = j;
	}

	/**
	 * Moves by the given speeds, samples tiles and tests the three leading cells for direction k1,
	 * or the map edge first. On success it restores the position, stores the speed and
	 * acceleration for that axis, and returns -1. On failure adjustPosition receives the failing
	 * cell and a unit direction. The result is -1 if that axis still has speed, else k1.
	 */
	private int tryDirection(int i, int j, int k, int l, int i1, int j1, int k1) {
		moveBy(i1, j1, k, l);
		refreshCache();
		boolean flag = true;
		lastState = -1;
		if (k1 == 4) {
			if (attackRect[0] >> 8 <= game.mapBounds[0]) {
				flag = false;
				lastState = 14;
			} else {
				flag = checkCell(0) && checkCell(4) && checkCell(6);
			}
		} else if (k1 == 2) {
			if (bounds[1] >> 8 <= game.mapBounds[1]) {
				flag = false;
				lastState = 16;
			} else {
				flag = checkCell(1) && checkCell(4) && checkCell(5);
			}
		} else if (k1 == 0) {
			if (attackRect[2] >> 8 >= game.mapBounds[2]) {
				flag = false;
				lastState = 15;
			} else {
				flag = checkCell(2) && checkCell(5) && checkCell(7);
			}
		} else if (k1 == 6) {
			if (attackRect[3] >> 8 >= game.mapBounds[3]) {
				flag = false;
				lastState = 17;
			} else {
				flag = checkCell(3) && checkCell(6) && checkCell(7);
			}
		} else {
			flag = checkCell(8);
		}
		if (flag) {
			posX = i;
			posY = j;
			if (k1 == 4 || k1 == 0) {
				velX = k;
				accelX = i1;
			} else if (k1 == 2 || k1 == 6) {
				velY = l;
				accelY = j1;
			}
			return -1;
		}
		posX = i;
		posY = j;
		switch (k1) {
		case 4:
			adjustPosition(lastState, -1, 0);
			break;
		case 0:
			adjustPosition(lastState, 1, 0);
			break;
		case 2:
			adjustPosition(lastState, 0, -1);
			break;
		case 6:
			adjustPosition(lastState, 0, 1);
			break;
		default:
			break;
		}
		if ((k1 == 4 || k1 == 0) && velX != 0) {
			return -1;
		}
		if ((k1 != 4 && k1 != 0) && velY != 0) {
			return -1;
		} else {
			return k1;
		}
	}
}
