/**
 * 游戏精灵类，管理游戏中各类实体的状态、动画和与玩家的交互。
 */
class Sprite {

	// === 基础属性 ===
	int state = 0;                 // 实体当前状态（状态机状态）
	private int savedState = 0;    // 保存的状态（用于状态恢复）
	
	// === 角色相关 ===
	static PlayerUnit player;      // 玩家对象引用
	static Sprite controller;
	Sprite left;
	Sprite nextActor;
	Sprite target;                 // 目标对象
	Sprite neighbor;
	private Sprite mount;
	static Sprite cooling;
	
	// === 位置和移动 ===
	Point route;                   // 起始位置
	int kind;                      // 种类
	int posX;                      // 位置坐标(单位：1/256像素)
	int posY;
	private int bodyHeight;
	private int baseX;             // 基础/锚点X坐标
	private int baseY;             // 基础/锚点Y坐标
	private int hitPoints;

	// === 屏幕显示 ===
	int screenX;
	int screenY;
	int counter = 0;
	int flags;                     // 状态标志位

	// === 参数和属性 ===
	int[] params;                  // 各种参数数组（根据kind不同含义不同）

	// === 碰撞检测盒 ===
	int[] bounds = null;           // 边界
	int[] attackRect = null;       // 攻击矩形
	int[] box = null;              // 盒子
	int[] damageBox = null;
	
	// === 地图和世界 ===
	static int[][][][] grid;
	int[][][] frameData;
	int[] offset = null;           // 偏移量数组
	int level;
	Animation animation;           // 动画播放器
	
	// === ID系统 ===
	int actorId = -1;              // 演员ID
	
	ScriptRunner effect;
	Action currentOrder;
	Animation shadowSprite;

	// === 控制和UI ===
	private static Sprite active;
	public Sprite owner;           // 拥有者
	int cooldown2 = 0;
	
	FloatingText overlay;

	// === 依赖和关联系统 ===
	private Sprite[] children;
	private int animTick;
	
	int targetId2 = -1;
	private int attackCounter;
	private int animEnd = -1;
	
	// === 静态常量和状态 ===
	private static int activeCount = 0;
	private int[] waypoints;       // 路径点
	private static boolean paused = false;
	private static boolean dirty2 = false;
	private static int[] origin = {0, 0, 0};
	private int[] pendingIndices;

	/**
	 * 按 state 执行特殊精灵的状态机；有脚本在运行时只更新脚本
	 */
	private void updateSpriteEx() {
		// While a script is attached, only the script advances and the state machine below waits.
		// The field is checked for null again after update() before asking isFinished(), and the
		// reference is dropped once the script reports finished, so the switch resumes on the next
		// update.
		if (effect != null) {
			effect.update();
			if (effect != null && effect.isFinished()) {
				// 脚本执行完毕
				effect = null;
			}
			return;
		}

		// State 0 runs once and picks the sprite's behaviour from params[0] and params[1]. The
		// first test that matches wins, so a script id in params[2] takes precedence over every
		// kind-specific setup below it.
		switch (state) {
		case 0:
			// 初始化精灵
			route = Game.findRoute(params[7]);

			if (params[2] > 0) {
				effect = new ScriptRunner();
				int keyNum = ScriptRunner.indexOfId(params[2]);
				effect.loadScript(keyNum, null);
				effect.restart();
				setState( 1);
				return;
			}
			if ((params[0] == 47) && (params[1] == 131)) {
				clearFlag(-2147483632);
				setState( 18);
				return;
			}
			if ((params[0] == 47) && ((params[1] == 132) || (params[1] == 133))) {
				clearFlag(-2147483632);
				setState( 19);
				return;
			}
			// Every params[1] value returns inside this switch, so the later tests never see
			// params[0] == 5.
			if (params[0] == 5) {
				switch (params[1]) {
				case 80:
				case 83:
				case 86:
				case 89:
				case 92:
				case 95:
					clearFlag(-2147483632);
					setState( 18);
					return;
				// For 98, the sprite whose id is in params[3] (if one is found) gets its flags
				// cleared. The sprite then waits in state 17 for animation params[1]+1 to finish
				// before settling on params[1]+2.
				case 98:
					setAnimation(params[1] + 1, 1);
					Sprite targetX;
					if ((targetX = Game.findSprite(params[3])) != null) {
						targetX.clearFlags();
					}
					setState( 17);
					return;
				default:
			        setState( 1);
			        return;
				}
			}
			if ((params[0] == 59) && (params[1] == 19)) {
				setFlag(4);
				setState( 13);
				return;
			}
			if ((params[0] == 64)) {
				setState( 8);
				return;
			}
			if ((params[0] == 65) && (params[1] == 0)) {
				setAnimation(params[1] + 1, 1);
				setState( 7);
				return;
			}
			if (params[0] == 76) {
				setState( 20);
				return;
			}
			if (params[0] == 43) {
				if (actorId != -1) {
					setFlag(536870912);
				}
				setState( 4);
				return;
			}
			// params[1] == 28 selects state 16 and anything else selects state 3. Both of those
			// states call loadOffset(i) each update and act only on the non-zero offsets.
			if (params[0] == 20) {
				frameData = buildFrameData(20);
				if (params[1] == 28) {
					setState( 16);
					return;
				}
				setState( 3);
				return;
			}
			// From here on, params[7] holds a speed rather than a route id. State 6 adds params[7]
			// << 8 to posX on every update.
			if (params[0] == 60) {
				params[7] = Game.randomRange(5, 10);
				setFlag(4);
				setState( 6);
				return;
			}
			setState( 1);
			break;
		case 1:
			break;
		case 3:
			// Neither case 3 nor case 16 changes state, so their spawning runs again on every
			// update the sprite stays in that state.
			for (int i = 0; i < 4; i++) {
				loadOffset(i);
				if ((offset[0] != 0) || (offset[1] != 0)) {
					createProjectile(posX, posY, 59, -1, 23 + i, level + 1, -1);
					createProjectile(posX, posY, 59, -1, 27 + i, 0, -1);
				}
			}
			break;
		case 4:
			updateAnimation(1);
			// Sprites with an actorId are never destroyed here; only anonymous ones (actorId ==
			// -1) end with their animation.
			if ((Game.rectsOverlap(box, player.attackRect))) {
				player.paint(150, null);
			}
			if ((actorId == -1) && (isAnimationFinished())) {
				destroy();
			}
			break;
		case 5:
			updateAnimation(1);
			if ((Game.rectsOverlap(box, player.attackRect))) {
				player.paint(150, null);
			}
			if (isAnimationFinished()) {
				// This moves to slot 2 of the current group of three animations. Example: id 7
				// gives (7/3)*3+2 = 8.
				setAnimation((getCurrentAnimId() / 3) * 3 + (1 + 1), -1);
				if (actorId == -1) {
					destroy();
				}
			}
			break;
		case 6:
			// 移出屏幕左侧后回到右侧并重新随机速度
			if (bounds[2] <= Game.screenBounds[0]) {
				posX = Game.screenBounds[2] + 102400;
				params[7] = Game.randomRange(5, 10);
				setAnimation(Game.randomRange(0, 1), -1);
			} else {
				// Example: params[7] = 7 adds 1792 to posX, which is 7 pixels in the 1/256-pixel
				// units.
				posX = posX + (params[7] << 8);
			}
			break;
		case 7:
			int aIndex = 0;
			if (isAnimationFinished()) {
				// Two steps. When animation params[1]+1 ends, params[1]+2 starts and the params[3]
				// sprite is moved onto this one. When params[1]+2 ends and that target is gone or
				// has no route, the sprite goes back to idle in state 1.
				if ((aIndex = getCurrentAnimId()) == (params[1] + 1)) {
					setAnimation(params[1] + 2, 1);
					target = Game.findSprite(params[3]);
					if (target != null) {
						target.clearFlag(48);
						target.setFlag(4);
						target.posX = posX;
						target.posY = posY;
					}
				} else if ((target == null) || (target.route == null)) {
					if (aIndex == (params[1] + 2)) {
						// 返回正常状态
						setAnimation(params[1], -1);
						setState( 1);
					}
				}
			}
			break;
		case 8:
			// States 8, 9 and 10 form a loop. State 8 waits until findNearby finds something,
			// state 9 walks to route at 512 per step, and state 10 walks back to baseX/baseY at
			// 768 while nothing is near. All three keep testing attackRect against the player's
			// attackRect. The moving animation is params[1]+8, so 48 becomes 56.
			updateAnimation(0);
			if (Game.rectsOverlap(attackRect, player.attackRect)) {
				player.queueEffects(90, this);
			}
			if (findNearby(this) != null) {
				if (route != null) {
					faceTarget(route.x, route.y);
					playAnim(params[1] + 56 - 48, -1);
				}
				setState( 9);
				return;
			}
			break;
		case 9:
			updateAnimation(0);
			if (Game.rectsOverlap(attackRect, player.attackRect)) {
				player.queueEffects(90, this);
			}
			// With no route the sprite goes straight to state 10 and turns toward its base.
			if ((route == null) || (moveTowards(route.x, route.y, 512))) {
				faceTarget(baseX, baseY);
				setState( 10);
			}
			break;
		case 10:
			updateAnimation(0);
			if (Game.rectsOverlap(attackRect, player.attackRect)) {
				player.queueEffects(90, this);
			}
			if (findNearby(this) != null) {
				playAnim(params[1], -1);
			} else {
				playAnim(params[1] + 56 - 48, -1);
				if (moveTowards(baseX, baseY, 768)) {
					playAnim(params[1], -1);
					setState( 8);
					return;
				}
			}
			break;
		case 11:
			if (isAnimationFinished()) {
				destroy();
			}
			break;
		case 12:
			if (isAnimationFinished()) {
				// animTick and savedState must be filled before state 12 is entered; they restore
				// the animation and the state that were active before.
				setAnimation(animTick, -1);
				setState(savedState);
			}
			break;
		case 13:
			// screenX/screenY come from route, shifted down by 8 bits. On the first pass a
			// companion projectile with animation 61 is created, and after that it is kept on this
			// sprite's position. The sprite is released into state 14 once the companion carries
			// flag 32768.
			if (route != null) {
				screenX = route.x >> 8;
				screenY = route.y >> 8;
				syncFromScreen();
				setFlag(16);
				if (target == null) {
					target = createProjectile(posX, posY, 36, -1, 61, level, -1);
					target.setFlag(4);
					target.setAnimation(61, 1);
				} else {
					target.posX = posX;
					target.posY = posY;
				}
				if ((target == null) || (target.hasFlag(32768))) {
					target = null;
					clearFlag(16);
					setState( 14);
				}
			} else {
				String t = "No init Position of the Stone:=" + actorId;
				destroy();
			}
			break;
		case 14:
			// On touching the player's box, the sound plays, the player steps forward by 100 and
			// animation 21 runs in state 15. The sprite is destroyed instead if it leaves past the
			// left screen edge or below the bottom.
			moveBy(0, 0, 2048, 2560);
			if ((Game.rectsOverlap(bounds, player.box))) {
				Game.playSound(43);
				((Sprite) player).stepForward(100);
				setAnimation(21, 1);
				setState( 15);
			} else if ((bounds[2] < Game.screenBounds[0]) || (bounds[1] > Game.screenBounds[3])) {
				destroy();
			}
			break;
		case 15:
			// 等待动画播完
			if ((isAnimationFinished()) || (!Game.rectsOverlap(bounds, Game.screenBounds))) {
				destroy();
			}
			break;
		case 16:
			// The value passed for each non-zero offset is 64*(4-i), so i = 0..3 gives 256, 192,
			// 128 and 64.
			for (int i=0; i < 4; i++) {
				loadOffset(i);
				if ((offset[0] == 0) && (offset[1] == 0)) {
					continue;
				}
				int xx = posX + (offset[0] << 8);
				int yy = posY + (offset[1] << 8);
				spawnSprite(xx, yy, 20, -1, 29, -1, 64 * (4 - i), 4, 90, 0, 0, 0, -1, -1, -1, 0);
			}
			break;
		case 17:
			if (isAnimationFinished()) {
				setAnimation(params[1] + 2, -1);
				setState( 1);
			}
			break;
		case 18:
			// The sprite approaches route at 7680 per step, then applies the global flags and
			// starts animation params[1]+1. For params[0] == 5 it also calls markTrackTiles()
			// before resting in state 19.
			if ((route == null) || moveTowards(route.x, route.y, 7680)) {
				Game.applyFlags(0, 4, 6);
				setAnimation(params[1] + 1, 1);
				if (params[0] == 5) {
					markTrackTiles();
				}
				setState( 19);
			}
			break;
		case 19:
			// counter is set to the angle from this sprite to the player before player.paint
			// receives this sprite.
			if (params[0] != 5) {
				updateAnimation(2);
				if (Game.rectsOverlap(player.attackRect, damageBox)) {
					counter = Game.angleOf(player.posX - posX, player.posY - posY);
					player.paint(90, this);
				}
			}
			if (isAnimationFinished()) {
				setAnimation(params[1] + 2, -1);
			}
			break;
		case 20:
			// 待命
			break;
		case 21:
			if (isAnimationFinished()) {
				setAnimation(params[1] + 2, -1);
				setState( 1);
			}
			break;
		}
	}

	/**
	 * Every kind-5 sprite with params[0] == 64 is forced into state 11 with animation params[1]+24
	 * played once. State 11 destroys the sprite when that animation finishes.
	 */
	public static void updateAll() {
		for (int u = 0; u < Game.spriteCount; u++) {
			Sprite t = Game.sprites[u];
			if ((t.kind == 5)) {
				if ((t.params[0] == 64)) {
					t.cooldown2 = 0;
					t.playAnim(t.params[1] + 72 - 48, 1);
					t.setState( 11);
				}
			}
		}
	}

	/**
	* 判定自定义滞留精灵是否处于放蛋状态
	*/
	public final boolean isPlacing() {
		return (kind == 5) && (params[0] == 43);
	}

	/**
	 * Acts only on the first animation of a group of three. Example: id 6 starts 7 and enters
	 * state 5, and state 5 ends on (7/3)*3+2 = 8.
	 */
	private void checkTurnEnd() {
		int i;
		if (((i = getCurrentAnimId()) % 3) == 0) {
			setAnimation(i + 1, 1);
			setState( 5);
		}
	}

	/**
	* 玩家进入区域时限定镜头范围并限制玩家位置
	*/
	private void handleDrag() {
		// Only one sprite holds Game.dragSprite at a time. This one takes it if the slot is empty,
		// already its own, or held by a sprite that isDragBlocked rejects.
		if (Game.inputLocked) {
			return;
		}
		boolean b;
		if ((b = Game.rectsOverlap(player.box, bounds))
				&& (Game.dragSprite == null || (Game.dragSprite == this) || (!Game.isDragBlocked(Game.dragSprite)))) {
			Game.dragSprite = this;
			setFlag(4);
			Game.clampCamera(Game.cameraRect);
			int tx = player.posX >> 8;
			int ty = player.posY >> 8;
			// Each bit of params[1] pins one camera edge to bounds: 1 left, 2 top, 4 right less
			// 800, and 8 bottom less 480. With params[0] == 1 the player is also kept 30 pixels
			// inside that edge, or 50 at the top. Example: a left edge at 1000 and tx = 1010 gives
			// tx = 1030.
			if ((params[1] & 1) != 0) {
				Game.cameraRect[0] = (bounds[0] >> 8);
				if (params[0] == 1 && tx < Game.cameraRect[0] + 30) {
					tx = Game.cameraRect[0] + 30;
				}
			}
			if ((params[1] & 2) != 0) {
				Game.cameraRect[1] = (bounds[1] >> 8);
				if (params[0] == 1 && ty < Game.cameraRect[1] + 50) {
					ty = Game.cameraRect[1] + 50;
				}
			}
			if ((params[1] & 4) != 0) {
				Game.cameraRect[2] = ((bounds[2] >> 8) - 800);
				if (params[0] == 1 && tx > Game.cameraRect[2] + 800 - 30) {
					tx = Game.cameraRect[2] + 800 - 30;
				}
			}
			if ((params[1] & 8) != 0) {
				Game.cameraRect[3] = ((bounds[3] >> 8) - 480);
				if (params[0] == 1 && ty > Game.cameraRect[3] + 480 - 30) {
					ty = Game.cameraRect[3] + 480 - 30;
				}
			}
			// The clamped position is written back only if canMoveTo accepts the cell indices
			// tx/30 and ty/30.
			if (canMoveTo(tx / 30, ty / 30)) {
				player.posX = tx << 8;
				player.posY = ty << 8;
			}
		} else if (Game.dragSprite == this) {
			Game.dragSprite = null;
			clearFlag(4);
			Game.clampCamera(Game.cameraRect);
		}
	}

	/**
	* 按 params[7] 处理与玩家的接触
	*/
	private void updateCapture() {
		// params[3] = 1 records that the player has touched bounds. When the player leaves after
		// that, params[4] == 1 destroys the sprite and any other value hides it with flag 16.
		switch (params[7]) {
		case 0:
			if (Game.rectsOverlap(player.attackRect, bounds)) {
				if (player.isBlocked(17)) {
					setFlag(16);
					return;
				}
				setFlag(16);
				if (((Sprite) player).isDying()) {
					setFlag(16);
					if ((player.target == null || (!player.target.isNear()))) {
						break;
					}
				}
				clearFlag(16);
				params[3] = 1;
				// For animations 25 and 72 the sprite rides 5632 units (22 pixels) above the
				// player and is destroyed when the animation finishes.
				if (getCurrentAnimId() == 25 || getCurrentAnimId() == 72) {
					posX = player.posX;
					posY = player.posY - 5632;
					if (targetId2 != 1) {
						setAnimation(getCurrentAnimId(), 1);
					}
					if (isAnimationFinished()) {
						destroy();
					}
				}
			} else {
				if (params[3] == 1) {
					if (params[4] == 1) {
						destroy();
					} else {
						setFlag(16);
					}
				}
			}
			break;
		case 1:
			if (Game.rectsOverlap(player.attackRect, bounds)) {
				// Unless flag 0x20 is set, flag 0x10 here is set only when the player's nextActor
				// exists and lacks 0x10, and is cleared otherwise.
				if ((flags & 0x20) == 0) {
					if (player.nextActor != null && (player.nextActor.flags & 0x10) == 0) {
						flags |= 0x10;
		            } else {
		            	flags &= ~0x10;
		            }
	            }
				params[3] = 1;
			} else {
				if (params[3] == 1) {
					if (params[4] == 1) {
						destroy();
					}
				}
			}
			break;
		case 2:
			break;
		case 3:
			if (Game.rectOutside(bounds, Game.screenBounds)) {
				destroy();
			}
			break;
		case 4:
			if (Game.rectsOverlap(player.attackRect, bounds) && ((Sprite) player).mount != null
					&& ((Sprite) player).mount.kind == 17) {
				clearFlag(16);
			} else {
				setFlag(16);
			}
			break;
		}
	}

	/**
	* 创建或复用子精灵，并设置其动画和位置
	*/
	final boolean tryCreateChild(int animIndex, int newx, int newy) {
		// The child is built lazily through fromData(3, ...) and then reused. The init data
		// truncates newx/newy to short, but the full int position is written after creation.
		// params[7] = 2 selects the empty case of updateCapture.
		boolean flg = false;
		if (animIndex >= 0) {
			if (nextActor == null) {
				short[] initData = new short[16];
				initData[0] = 3;
				initData[1] = -1;
				initData[2] = (short) newx;
				initData[3] = (short) newy;
				initData[4] = (short) animIndex;
				initData[7] = 50;
				initData[8] = 50;
				initData[9] = 0;
				initData[10] = 0;
				initData[11] = 0;
				initData[5] = 16384;
				initData[6] = 100;
				initData[13] = 0;
				initData[14] = 0;
				Sprite created;
			    if ((created = fromData(3, initData)) != null) {
			    	nextActor = created;
			    	nextActor.params[7] = 2;
			    	flg = true;
			    }
				if (!flg) {
					return false;
				}
			}
			if (nextActor != null) {
				nextActor.setAnimation(animIndex, -1);
				nextActor.posX = newx;
				nextActor.posY = newy;
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	final void releaseChild() {
		if (nextActor != null) {
			nextActor.destroy();
			nextActor = null;
		}
	}
	/**
	 * markChildIdle and markChildBusy set opposite bit patterns: idle clears 0x10 and sets 8 and
	 * 4, busy does the reverse.
	 */
	final void markChildIdle() {
		if (nextActor != null) {
		    nextActor.flags &= ~0x10;
		    nextActor.flags |= 8;
		    nextActor.flags |= 4;
		}
	}
	final void markChildBusy() {
		if (nextActor != null) {
			nextActor.flags |= 0x10;
			nextActor.flags &= ~8;
			nextActor.flags &= ~4;
		}
	}

	/**
	 * True only while a controller exists, owns this sprite, and is not in state 10.
	 */
	private boolean isSelectedTarget() {
		if ((controller != null) && (this == controller.owner) && (controller.state != 10)) {
			return true;
		}
		return false;
	}

	/**
	* 创建 kind 为 150 的精灵并加入游戏
	*/
	public static Sprite createUnit(int AnimCode, int p1, int p2, int p3, int params) {
		// update(false) runs once before addSprite, so the sprite's first update happens before it
		// is registered.
		Sprite ss = new Sprite();
		ss.kind = 150;
		ss.level = 100;
		ss.params = new int[13]; // 参数13个
		ss.params[0] = AnimCode;
		ss.params[1] = p1;
		ss.params[2] = p2;
		ss.params[3] = p3;
		ss.params[4] = params;
		ss.flags |= 0x1000c;
		ss.update(false);
		Game.addSprite(ss);
		return ss;
	}
	
	/**
	* 定时重新生成 params[0..3] 两点之间的路径点，并检测路径与精灵的碰撞
	*/
	private void updatePath() {
		// params[8] counts down by frame time and is reset to 166 after each rebuild. While the
		// sprite is the selected target, the path is rebuilt on every call.
		params[8] -= Game.frameDelta;
		// 重新生成路径点
		if ((params[8] <= 0 || isSelectedTarget())) {
			int x0 = params[0];
			int y0 = params[1];
			int x1 = params[2];
			int y1 = params[3];
			// Points are spaced about 4 apart. Example: a distance of 40 gives len 10, an array of
			// 24 ints, and 12 points: the start, interior points 1 to 10, and the end.
			int len = Game.approxDistance(x1 - x0, y1 - y0);
			len /= 4;
			waypoints = new int[(len << 1) + 4];
			int ag = Game.angleOf(x1 - x0, y1 - y0);
			waypoints[0] = x0;
			waypoints[1] = y0;
			int r8 = Game.nextRandom() % 2 == 0 ? 1 : -1;
			r8 *= Game.waveScale * 10 / Game.randomRange(waypoints.length / 4, waypoints.length << 1);
			for (int i = 1; i < waypoints.length / 2 - 1; i++) {
			    waypoints[i << 1] = x0 + Game.toPixels((Game.sinOf(ag) << 2) * i);
			    waypoints[(i << 1) + 1] = y0 + Game.toPixels((Game.cosOf(ag) << 2) * i);
			    // A selected path gets only tiny jitter. Otherwise each interior point is offset
			    // sideways by a cosine wave whose frequency and sign come from the random r8, plus
			    // noise.
			    if (isSelectedTarget()) {
			    	waypoints[(i << 1)] += Game.nextRandom() % 2;
			        waypoints[(i << 1) + 1] += Game.nextRandom() % 2;
			    } else {
			    	int tx = Game.toPixels(Game.cosOf(r8 * i / 10) * 10);
			        waypoints[(i << 1)] += Game.toPixels(Game.cosOf(ag) * tx) + Game.nextRandom() % 4;
			        waypoints[(i << 1) + 1] += Game.toPixels(Game.sinOf(ag) * tx) + Game.nextRandom() % 4;
			    }
			}
			// 终点
			waypoints[waypoints.length - 2] = x1;
			waypoints[waypoints.length - 1] = y1;
			params[8] = 166;
		}
		if ((isSelectedTarget())) {
			Sprite t;
			Game.hero.updateAnimation(1);
			if (0 != Game.rectHit(params[0], params[1], params[2], params[3], Game.toPixels(Game.hero.box[0]) -
					Animation.frameWidth(2), Game.toPixels(Game.hero.box[1]) - Animation.frameHeight(2),
					Game.toPixels(Game.hero.box[2] - Game.hero.box[0]), Game.toPixels(Game.hero.box[3] - Game.hero.box[1]))) {
				((Sprite) Game.hero).stepForward(500);
			}
			// Kind-5 sprites with params[0] 76 or 64 waiting in state 20 start animation
			// params[1]+1 and enter state 21 when the path's rect hits their box.
			for (int i = 0; i < Game.activeSprites.length; i++) {
				if ((t = Game.activeSprites[i]) != null && t.kind == 5 && (t.params[0] == 76 || t.params[0] == 64) &&
						t.state == 20) {
					try {
						if (0 != Game.rectHit(params[0], params[1], params[2], params[3], Game.toPixels(t.box[0]) -
								Animation.frameWidth(2), Game.toPixels(t.box[1]) - Animation.frameHeight(2),
								Game.toPixels(t.box[2] - t.box[0]), Game.toPixels(t.box[3] - t.box[1]))) {
							t.setAnimation(t.params[1] + 1, 1);
							t.setState( 21);
						}
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	final void setTimer(int auto) {
		params[4] = auto;
	}

	/**
	 * The four values land in params[0..3], which updatePath reads as start and end points.
	 * Zeroing params[8] only on a change forces a rebuild on the next updatePath.
	 */
	final void setBounds(int top, int left, int right, int bottom) {
		if ((params[0] != top) || (params[1] != left) || (params[2] != right) || (params[3] != bottom)) {
			params[8] = 0;
		}
		params[0] = top;
		params[1] = left;
		params[2] = right;
		params[3] = bottom;
	}

	/**
	* i 小于 12 时按 i/12 的进度计算渐变颜色，否则返回 srcColor
	*/
	static int blendColor(int T, int srcColor, int i, int destColor) {
		// For i below 12 the colour fades from white: red drops by 225*i/12, green by 35*i/12, and
		// blue stays 255. Example: i = 6 gives 0xFF8EEDFF.
		if (i >= 12) {
			return srcColor;
		} else {
			int basic = 0xff000000;
			basic |= (((0xff << 16) + (-225 << 16) * i / 12) >> 16) << 16;
			basic |= (((0xff << 16) + (-35 << 16) * i / 12) >> 16) << 8;
			basic |= (((0xff << 16) + i * 0 / 12) >> 16);
			return basic;
		}
	}

	/**
	* 玩家或指定种类的精灵的攻击矩形是否与 box 重合
	*/
	private static boolean hasTargetAt(int[] box) {
		Sprite t;
		if ((Game.rectsOverlap(player.attackRect, box))) {
			return true;
		} else {
			// Candidates are kinds 4 and 0, and kind 9 when canTrigger() is false and bodyHeight
			// is 0. Each one's animation is refreshed before its attackRect is read.
			for (int j = 0; j < Game.liveCount; j++) {
				if (((t = Game.activeSprites[j]).kind == 4)
						|| ((t.kind == 9) && !t.canTrigger() && t.bodyHeight == 0)
						|| (t.kind == 0)) {
					t.updateAnimation(0);
					if ((Game.rectsOverlap(t.attackRect, box))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	* 四段动画的状态切换，并把玩家推出攻击矩形
	*/
	private void updateMovement() {
		// Animation ids come in groups of four, with base (id/4)*4. The cycle runs 1 → 4 (base+3)
		// while a target is present, then 3 (base+2), then 2 (base+1) once the target leaves, then
		// back to 1 (base).
		updateAnimation(0);
		updateAnimation(1);
		switch (state) {
		case 0:
			setState( 1 + (getCurrentAnimId() % 4));
			break;
		case 1:
			if (hasTargetAt(box)) {
				setState( 4);
				// If the hit starts on frame 8, the sound waits: the static paused flag holds it
				// until state 4 sees frameCount() >= 8. Because the flag is static, it is shared
				// by all sprites.
				if (animation.currentFrame() == 8) {
					paused = true;
				} else {
					Game.playSound(41);
				}
				setAnimation(((getCurrentAnimId() / 4) << 2) + 3, 1);
			}
			break;
		case 2:
			if (isAnimationFinished()) {
				setState( 1);
				setAnimation((getCurrentAnimId() / 4) << 2, 1);
			}
			break;
		case 3:
			if (!hasTargetAt(box)) {
				// 没有目标了
				setState( 2);
				setAnimation(((getCurrentAnimId() / 4) << 2) + 1, 1);
			}
			break;
		case 4:
			if (paused) {
				if (animation.frameCount() >= 8) {
					Game.playSound(41);
					paused = false;
				}
			}
			if (isAnimationFinished()) {
				setState( 3);
				setAnimation(((getCurrentAnimId() / 4) << 2) + 2, 1);
			}
			break;
		}
		// A player overlapping attackRect is pushed out horizontally, to the left or right side
		// depending on which distance is smaller.
		if (Game.rectsOverlap(player.attackRect, attackRect)) {
			if (Game.absValue(player.posX - attackRect[0]) < Game.absValue(player.posX - box[2])) {
				player.posX = attackRect[0] - (player.attackRect[2] - player.posX);
			} else {
				player.posX = attackRect[2] + (player.posX - player.attackRect[0]);
			}
		}
	}
}
