/**
 * Runs per-tick state machines for several roles of game entity, each stepping on the shared
 * `state` field, with state 0 as setup. The roles are an enemy spawner, a linked actor that
 * follows a chain back to the player, a follower, an idle object and a key-driven chase. Positions
 * are fixed point with 8 fractional bits. Static fields such as `player`, `attackTarget`,
 * `fallbackTarget`, `currentUnit` and `activeCount` are shared by every instance, so one sprite's
 * setup changes how others behave. Each update routine must be called once per tick, and per-role
 * counters live in `params`.
 */
class Sprite {
  int          state          = 0;
  /**
   * Restored by state 12 of updateActor once an animation in the 361–368 range finishes.
   */
  private int  savedState     = 0;
  static PlayerUnit    player;
  Sprite       left;
  Sprite       nextActor;
  Sprite       target;
  Sprite       neighbor;
  private Sprite       mount;
  /**
   * With the next two fields: the first, second and third links of the actor chain that follows
   * the player, assigned in updateActor state 0 and read by followLeader to choose neighbor slot
   * 0, 1 or 2.
   */
  static Sprite    focus;
  static Sprite    attackTarget;
  static Sprite    fallbackTarget;
  static Sprite    currentUnit;
  /**
   * Spawn point from Game.findSpawnPoint; when non-null, the spawner's state 2 resumes through
   * states 3 and 4 at this point instead of spawning around the view edge.
   */
  Point        route;
  int          kind;
  /**
   * Fixed point: shifting right by 8 gives whole units, and dividing those by 30 gives a tile, as
   * canStandAt's arguments show.
   */
  int          posX;
  int          posY;
  private int  bodyHeight;
  int          velX;
  int          velY;
  int          screenX;
  int          screenY;
  int          direction      = 0;
  int          counter        = 0;
  int          flags;
  /**
   * Slot meanings depend on the role; updateSpawner, for example, keeps its budget, cap, timers
   * and counters here.
   */
  int[]        params;
  int[]        bounds         = null;
  static int[][][][]   grid;
  int[][][]    frameData;
  /**
   * Filled by selectNeighbor as whole-unit x and y; callers shift each left by 8 before adding it
   * to a position.
   */
  int[]        offset         = null;
  int          actorId        = -1;
  ScriptRunner effect;
  Cell         auraEffect;
  Action       currentOrder;
  Action       animation2;
  private Sprite[]     children;
  private int  animTick;
  /**
   * While this is -1, held animations are restarted with repeat 1 each tick, and updateActor state
   * 3 may launch its action.
   */
  int          targetId2      = -1;
  private int  attackCounter;
  private int  animStart      = -1;
  /**
   * Shared by all spawners: counts sprites made in the current burst or route run, and is reset to
   * 0 when a burst starts and ends.
   */
  private static int   activeCount    = 0;
  /**
   * Enemy costs the spawner may roll; each roll is also passed to spawnEnemy as the monster type.
   */
  private static int[] frameStepTable = {
      1, 2, 3
  };
  private Point        waypoint;
  private static int[] origin         = {
      0, 0, 0
  };

  /**
   * States: 0 choose edge or route mode, 1 spend the budget params[3] on one burst, 2 wait
   * params[7] ticks while the budget grows, 3 and 4 drop one type-4 enemy at `route` every 10
   * ticks.
   */
  private void updateSpawner() {
    switch (this.state) {
      case 0:
        activeCount = 0;
        setFlag(4);
        // Values 0 to 3 name a side of the view; any other value is treated as a spawn point id.
        if (this.params[2] < 0 || this.params[2] > 3) {
          this.route = Game.findSpawnPoint(this.params[2]);
          if (this.route == null) {
            destroy();
          }
          setState(3);
        } else {
          setState(1);
        }
        break;

      case 1: {
        this.params[9] = 0;
        int remaining = this.params[3];
        int dx = 0;
        int dy = 0;
        int ex = 0;
        int ey = 0;
        // The base point lies one tile (7680 = 30 << 8) beyond the chosen view bound and level
        // with the player on the other axis; ex/ey is a one-tile step along that edge. Example:
        // case 0 starts at viewBounds[2] + 7680 and steps in y.
        switch (this.params[2]) {
          case 0:
            dx = Game.viewBounds[2] + 7680;
            dy = player.posY;
            ex = 0;
            ey = 7680;
            break;
          case 1:
            dx = player.posX;
            dy = Game.viewBounds[1] - 7680;
            ex = 7680;
            ey = 0;
            break;
          case 2:
            dx = Game.viewBounds[0] - 7680;
            dy = player.posY;
            ex = 0;
            ey = 7680;
            break;
          case 3:
            dx = player.posX;
            dy = Game.viewBounds[3] + 7680;
            ex = 7680;
            ey = 0;
            break;
          default:
            break;
        }
        int slot = 0;
        int step = 0;
        int sub = 0;
        int tx = dx;
        int ty = dy;
        int direction = 1;
        // Each sprite costs its roll; the loop stops when the budget is spent or activeCount
        // reaches params[8].
        while (remaining > 0 && remaining >= 1) {
          int roll;
          // With params[12] at 0 every roll is 5; otherwise table entries are redrawn until one
          // fits, so with 2 remaining only 1 or 2 is accepted.
          if (this.params[12] == 0) {
            roll = 5;
          } else {
            // randomRange's upper bound is used as exclusive here, since it indexes the table by
            // its length.
            while ((roll = frameStepTable[Game.randomRange(0, frameStepTable.length)]) > remaining) {
            }
          }
          int attempts = 0;
          // The first sprite of a burst (sub 0) skips the search and keeps the base point.
          if (sub > 0) {
            // Try positions alternately on both sides of the edge point until one can be stood on.
            while (true) {
              if (++attempts > 36) {
                tx = dx;
                ty = dy;
                break;
              }
              // Tries alternate between the two sides of the edge and go further out each time;
              // slot and step persist across sprites, so later searches start further away.
              // Example with ex 7680: dx - 7680, then dx + 7680, then dx - 15360.
              if (direction != 0) {
                slot++;
                tx -= slot * ex;
                ty -= slot * ey;
              } else {
                step++;
                tx += step * ex;
                ty += step * ey;
              }
              // canStandAt takes tile coordinates, so each value goes to whole units and is then
              // divided by 30.
              if (canStandAt((tx >> 8) / 30, (ty >> 8) / 30)) {
                break;
              }
              direction = direction == 0 ? 1 : 0;
              tx = dx;
              ty = dy;
            }
          }
          // A point still equal to the base point, as on the first pass or after 36 failed tries,
          // creates no sprite, but the roll is still charged below.
          if (tx == dx && ty == dy) {
            StringBuffer s = new StringBuffer();
            s.append("Cannot find Stand pos:").append(tx >> 8).append(",")
              .append(ty >> 8);
          } else {
            // Roll 5 builds a kind-32 record for fromData; other rolls go through spawnEnemy.
            if (roll == 5) {
              short[] data;
              data = new short[20];
              data[0] = 32;
              data[1] = 5002;
              data[2] = (short) (tx >> 8);
              data[3] = (short) (ty >> 8);
              data[4] = 2;
              data[5] = 0;
              data[6] = 68;
              data[7] = 20;
              data[8] = -1;
              data[9] = -1;
              data[10] = -1;
              data[11] = 80;
              data[12] = 300;
              data[13] = 201;
              data[14] = 20;
              data[15] = -1;
              data[16] = 0;
              data[17] = -1;
              data[18] = -1;
              data[19] = 0;
              data[17] = 445;
              Sprite m = fromData(32, data);
              m.snapToSprite(player);
              m.playAnim(0, -1);
            } else {
              spawnEnemy(tx, ty, roll);
            }
            StringBuffer e = new StringBuffer();
            e.append("create Tmp Enemy(max,cur):").append(remaining).append(",")
              .append(roll).append(",")
              .append(Game.toTileX(tx)).append(",")
              .append(Game.toTileY(ty));
          }
          remaining -= roll;
          sub++;
          activeCount++;
          if (activeCount >= this.params[8]) {
            break;
          }
        }
        // With activeCount reset to 0, state 2 can start the next burst unless params[8] is 0 or
        // less.
        activeCount = 0;
        setState(2);
        break;
      }

      case 2:
        // An interval of 0 or less ends the spawner after its first burst.
        if (this.params[7] <= 0) {
          destroy();
          break;
        }
        // Every params[5] ticks the budget grows by params[6] up to params[4]; for example, 3
        // growing by 2 with a cap of 6 becomes 5, then 6.
        this.params[10]++;
        if (this.params[10] >= this.params[5]) {
          this.params[10] = 0;
          this.params[3] += this.params[6];
          if (this.params[3] >= this.params[4]) {
            this.params[3] = this.params[4];
          }
        }
        this.params[9]++;
        // When the count is at the limit, the timer is held at params[7], so the check repeats
        // every tick until room frees up.
        if (this.params[9] >= this.params[7]) {
          if (activeCount < this.params[8]) {
            this.params[9] = 0;
            if (this.route == null) {
              setState(1);
            } else {
              this.params[11] = 0;
              setState(3);
            }
          } else {
            this.params[9] = this.params[7];
          }
        }
        break;

      case 3:
        this.params[9] = 0;
        // activeCount is raised before the test, so exactly params[3] enemies are made when
        // params[8] allows: params[11] reaching 1, 2 and 3 spawns, and 4 stops.
        this.params[11]++;
        activeCount++;
        if (this.params[11] > this.params[3] || activeCount > this.params[8]) {
          activeCount = 0;
          setState(2);
        } else {
          spawnEnemy(this.route.posX, this.route.posY, 4);
          StringBuffer e2 = new StringBuffer();
          e2.append("create Tmp Spider:").append(this.params[11]).append(",")
            .append(Game.toTileX(this.route.posX)).append(",")
            .append(Game.toTileY(this.route.posY));
          setState(4);
        }
        break;

      case 4:
        this.params[9]++;
        // params[9] was cleared on entering state 3, so this is a 10-tick gap between spawns.
        if (this.params[9] >= 10) {
          setState(3);
        }
        break;

      default:
        break;
    }
  }

  /**
   * Builds a 17-slot kind-4 record with the position in whole units; monsterType fills slots 11,
   * 12 and 15, plus 4 or 5 for some types. Unknown types leave slots 11 and 12 at 0 and slot 15 at
   * -1. The sprite is snapped to the player and plays animation 8 with repeat -1.
   */
  private static Sprite spawnEnemy(int x, int y, int monsterType) {
    short[] data = new short[17];
    data[0] = 4;
    data[1] = 5002;
    data[2] = (short) (x >> 8);
    data[3] = (short) (y >> 8);
    data[4] = 0;
    data[5] = -1;
    data[6] = 0;
    data[7] = 68;
    data[8] = 20;
    data[9] = -1;
    data[10] = -1;
    data[13] = -1;
    data[14] = -1;
    data[15] = -1;
    switch (monsterType) {
      case 2:
        data[11] = 400;
        data[12] = 1;
        data[15] = 324;
        break;
      case 3:
        data[5] = 1;
        data[11] = 800;
        data[12] = 2;
        data[15] = 325;
        break;
      case 1:
        data[11] = 250;
        data[12] = 17;
        data[15] = 326;
        break;
      case 4:
        data[11] = 50;
        data[4] = 4;
        data[12] = 128;
        data[15] = 328;
        break;
      default:
        break;
    }
    Sprite sp = fromData(4, data);
    sp.snapToSprite(player);
    sp.playAnim(8, -1);
    return sp;
  }

  /**
   * Moves one tick along the angle to the target, with the scaled cos/sin products shifted down by
   * 8. Velocity is cleared afterwards, so the move is applied only here. It snaps and returns true
   * once both axes are within speed >> 8 whole units; for speed 3072 that is 12 units.
   */
  public final boolean moveTowards(int tx, int ty, int speed) {
    if (this.posX == tx && this.posY == ty) {
      return true;
    }
    int ang = Game.angleOf(tx - this.posX, ty - this.posY);
    this.velX = (speed * Game.cos(ang)) >> 8;
    this.velY = (speed * Game.sin(ang)) >> 8;
    this.posX += this.velX;
    this.posY += this.velY;
    this.velX = 0;
    this.velY = 0;
    int epsilon = speed >> 8;
    if (Game.abs((this.posX - tx) >> 8) > epsilon
        || Game.abs((this.posY - ty) >> 8) > epsilon) {
      return false;
    }
    this.posX = tx;
    this.posY = ty;
    return true;
  }

  /**
   * A running script takes the whole tick. params[8] is a countdown, and dodge animations (base
   * 49–56 plus animOffset) hold the state machine until they finish, after which animTick, if it
   * is 0 or more, is restored.
   */
  private void updateActor() {
    if (this.effect != null) {
      this.effect.update();
      if (this.effect.isFinished()) {
        this.effect = null;
      }
      return;
    }
    if (this.params[8] > 0) {
      this.params[8]--;
    }
    int curAnim = getCurrentAnimId();
    int dodgeAnimBase = 49 + animOffset();
    int dodgeAnimEnd = 57 + animOffset();
    if (curAnim >= dodgeAnimBase && curAnim < dodgeAnimEnd) {
      if (!isAnimationFinished()) {
        if (this.targetId2 == -1) {
          setAnimation(curAnim, 1);
        }
        return;
      }
      if (this.animTick >= 0) {
        setAnimation(this.animTick, 1);
      }
    }
    // States: 0 links into the chain, 1 waits near the target, 2 walks to it, 3 and 4 ride with
    // the player's mount, 6 to 9 carry out beginLink, 10 hides with the player, 12 and 13 wait on
    // animations.
    switch (this.state) {
      case 0:
        this.frameData = loadFrames(this.params[0]);
        if (this.params[4] > 0) {
          this.effect = new ScriptRunner();
          int scriptId = ScriptRunner.indexOfId(this.params[4]);
          this.effect.loadScript(scriptId, null);
          this.effect.restart();
          setState(1);
          return;
        }
        this.velX = 0;
        this.velY = 0;
        // params[6] is the id of the actor this one follows. Following the player makes it
        // attackTarget. Following attackTarget, or an actor that follows the player, makes it
        // fallbackTarget. A third link becomes currentUnit.
        if (this.params[6] > 0) {
          if (this.params[6] == ((Sprite) player).actorId) {
            this.target = player;
            attackTarget = this;
            setFlag(4);
          } else {
            this.target = Game.findActor(this.params[6]);
            if (this.target != null) {
              if (this.target == attackTarget || this.target.params[6] == ((Sprite) player).actorId) {
                fallbackTarget = this;
              } else {
                Sprite tf = Game.findActor(this.target.params[6]);
                if (tf != null) {
                  if (this.target == fallbackTarget || tf.params[6] == ((Sprite) player).actorId) {
                    currentUnit = this;
                  }
                  Sprite ts = Game.findActor(tf.params[6]);
                  if (ts != null
                      && (this.target == currentUnit || ts.params[6] == ((Sprite) player).actorId)) {
                  }
                }
              }
            }
          }
        } else {
          StringBuffer e = new StringBuffer();
          e.append("No Link actor of this:").append(this.actorId);
        }
        setState(1);
        break;

      case 1:
        // When the player rides a mount of kind 4 or 32, or the hero's mount is kind 27, the actor
        // switches to riding, unless params[0] is 22; params[7] is cleared to act as the riding
        // countdown.
        if (this.params[0] != 22 && player.mount != null && !Game.suspended
            && player.mount.effect == null
            && (player.mount.kind == 4
                || player.mount.kind == 32
                || Game.hero.mount.kind == 27)) {
          playAnim(115, 1);
          this.params[7] = 0;
          setState(3);
          break;
        }
        if (this.target != null) {
          // The first two links copy the player's position and hide under flag 16 while the player
          // is in state 5.
          if ((attackTarget == this || fallbackTarget == this)
              && ((Sprite) player).state == 5) {
            this.posX = player.posX;
            this.posY = player.posY;
            setFlag(16);
            setState(10);
            break;
          }
          snapToSprite(this.target);
          playAnim(16, -1);
          // The actor stays put while the target is the player in mode 18, or a linked actor
          // hiding in state 10.
          if (this.target.actorId == ((Sprite) player).actorId) {
            if (player.inMode(18)) {
              break;
            }
          } else if (this.target.state == 10) {
            break;
          }

          // Beyond 70 it starts walking; state 2 stops at the same distance.
          int dist = Game.distance(this, this.target);
          if (dist > 70) {
            setState(2);
          }
        }
        break;

      case 2: {
        snapToSprite(this.target);
        playAnim(8, -1);
        int dist = Game.distance(this, this.target);
        if (dist <= 70) {
          this.waypoint = null;
          setState(1);
        }
        // Still moves this tick even when it has just switched back to state 1.
        this.moveTowards(this.target.posX, this.target.posY, 3072);
        break;
      }

      case 3:
        if (player.mount == null || Game.suspended || player.mount.effect != null) {
          this.waypoint = null;
          this.params[7] = 0;
          setState(1);
          break;
        }
        snapToSprite(player.mount);
        if (isAnimationFinished()) {
          playAnim(123, -1);
        }

        if (this.targetId2 != -1) {
          break;
        }
        // Once the countdown goes negative, it aims at the selectNeighbor offset and launches
        // through the player's running order, or through a new action 201. It then pauses 10 to 49
        // ticks in state 4.
        if (this.params[7] < 0) {
          playAnim(131, 1);
          selectNeighbor(0);
          // A zero offset leaves params[7] negative, so the attempt repeats next tick.
          if (this.offset[0] != 0 || this.offset[1] != 0) {
            int ox = this.posX + (this.offset[0] << 8);
            int oy = this.posY + (this.offset[1] << 8);
            if (player.currentOrder == null || player.currentOrder.isDone() == true) {
              Action a2 = Action.create(201, 0);
              a2.launch(ox, oy, measureDistance(ox, oy, player.mount), 2, this.offset[0],
                  this.offset[1]);
            } else {
              player.currentOrder.launch(ox, oy, measureDistance(ox, oy, player.mount), 2,
                  this.offset[0],
                  this.offset[1]);
            }
            this.params[7] = Game.randomRange(10, 50);
            setState(4);
          }
          break;
        }
        playAnim(123, -1);
        // Starting from 0, this reaches -1 on the first tick, so the launch happens on the second.
        this.params[7]--;
        break;

      case 4:
        if (this.isAnimationFinished()) {
          playAnim(16, -1);
        }
        this.params[7]--;
        if (this.params[7] <= 0) {
          setState(1);
        }
        break;

      case 5:
        if (this.isAnimationFinished()) {
          playAnim(73, -1);
        }
        break;

      case 6:
        // Walks to the point stored by beginLink, then plays animation 226 once before following
        // the leader.
        if (this.moveTowards(this.params[9], this.params[10], 3072)) {
          snapToSprite(this.neighbor);
          playAnim(226, 1);
          setState(7);
        }
        break;

      case 7:
        if (this.isAnimationFinished()) {
          followLeader();
          setState(9);
        }
        break;

      case 8:
        if (this.isAnimationFinished()) {
          setState(1);
        }
        break;

      case 9:
        followLeader();
        break;

      case 10:
        // The first link leaves hiding when the player leaves mode 5; the second leaves when the
        // first is back in state 1 or the player is in mode 2.
        if (attackTarget == this) {
          if (!player.inMode(5)) {
            clearFlag(16);
            setState(2);
          }
        } else if (fallbackTarget == this && (attackTarget.state == 1
            || player.inMode(2))) {
          clearFlag(16);
          setState(2);
        }
        break;

      case 11:
        break;

      case 12:
        if (this.isAnimationFinished()) {
          int state = getCurrentAnimId();
          if (state >= 361 && state < 369) {
            playAnim(16, -1);
            setState(savedState);
          } else {
            playAnim(353, -1);
          }
        }
        break;

      case 13:
        // Waits for the animation only while targetId2 is set.
        if (this.targetId2 != -1 && this.isAnimationFinished() != true) {
          break;
        }
        this.clearMovement();
        setState(1);
        break;

      default:
        break;
    }
  }

  /**
   * The chain position chooses the neighbor's slot, 0 to 2; other actors reuse whatever offset the
   * neighbor last had. A zero offset leaves the position unchanged.
   */
  private void followLeader() {
    if (this == attackTarget) {
      this.neighbor.selectNeighbor(0);
    } else if (this == fallbackTarget) {
      this.neighbor.selectNeighbor(1);
    } else if (this == currentUnit) {
      this.neighbor.selectNeighbor(2);
    }
    if (this.neighbor.offset[0] != 0 || this.neighbor.offset[1] != 0) {
      this.posX = this.neighbor.posX + (this.neighbor.offset[0] << 8);
      this.posY = this.neighbor.posY + (this.neighbor.offset[1] << 8);
    }
  }

  /**
   * Final id is base + direction, plus animOffset for kind 7; for example, base 16 with direction
   * 3 and params[0] 19 gives 49.
   */
  public final void playAnim(int animId, int repeat) {
    if (this.kind == 7) {
      animId += animOffset();
    }
    setAnimation(animId + this.direction, repeat);
  }

  private int animOffset() {
    switch (this.params[0]) {
      case 18:
        return 200;
      case 19:
        return 30;
      case 22:
        return 35;
      default:
        return 0;
    }
  }

  private boolean isDying() {
    if (this.state == 9) {
      return true;
    }
    return false;
  }

  private boolean isAlerted() {
    if (this.state == 1 || this.state == 2) {
      return true;
    }
    return false;
  }

  /**
   * Ignored while a link is already in progress (states 6, 7, 9); stores the destination in
   * params[9] and params[10] for state 6.
   */
  private void beginLink(Sprite s, int x, int y) {
    if (this.state == 6 || this.state == 7 || this.state == 9) {
      return;
    }
    this.neighbor = s;
    faceTarget(x, y);
    playAnim(8, -1);
    this.params[9] = x;
    this.params[10] = y;
    setState(6);
  }

  /**
   * Moves at once and plays animation 234 once; state 8 returns to 1 when it ends.
   */
  private void teleportTo(int x, int y) {
    if (this.state == 8) {
      return;
    }
    faceTarget(x, y);
    playAnim(234, 1);
    this.posX = x;
    this.posY = y;
    setState(8);
  }

  /**
   * True only for kind 9 in state 0 or less, 3 or 4.
   */
  final boolean canTrigger() {
    if (this.kind != 9) {
      return false;
    }
    if (this.state > 0 && this.state != 3 && this.state != 4) {
      return false;
    }
    return true;
  }

  /**
   * A script takes the whole tick. Setup either starts script params[9], links to a kind-102 actor
   * given by params[8] and follows its route in state 6, or derives a state from the animation id,
   * so id 7 gives state 3. Velocity is applied after every other state.
   */
  private void updateFollower() {
    if (this.effect != null) {
      this.effect.update();
      if (this.effect.isFinished()) {
        this.effect = null;
      }
      return;
    }
    this.setFlag(536870912);
    switch (this.state) {
      case 0:
        this.velX = 0;
        this.velY = 0;
        if (this.params[9] > 0) {
          this.effect = new ScriptRunner();
          int scriptId = ScriptRunner.indexOfId(this.params[9]);
          this.effect.loadScript(scriptId, null);
          this.effect.restart();
          setState(1);
          return;
        }
        if (this.params[8] >= 0) {
          this.flags &= ~4;
          Sprite s = Game.findActor(this.params[8]);
          if (s != null) {
            if (s.kind == 102) {
              this.left = s;
              setState(6);
              return;
            }
          }
        } else {
          this.setState(1 + this.getCurrentAnimId() % 5);
        }
        break;

      case 2:
        if (this.isAnimationFinished()) {
          this.setState(1);
        }
        break;

      case 3:
        if (this.isAnimationFinished()) {
          this.setState(4);
        }
        break;

      case 5:
        if (this.isAnimationFinished()) {
          this.setState(1);
        }
        break;

      case 6:
        updateRoute();
        break;

      case 7:
        this.velX = 0;
        this.velY = 0;
        // State 7 holds still for params[10] ticks.
        this.params[10]--;
        if (this.params[10] <= 0) {
          this.setState(1);
        }
        break;

      default:
        break;
    }
    this.applyVelocity();
  }

  /**
   * Setup picks by animation id: 5 or less goes to state 5, 8 or 9 to state 1 with zero body
   * height and flag 0x40, and anything else to state 4.
   */
  private void updateIdle() {
    switch (this.state) {
      case 0:
        this.velX = 0;
        this.velY = 0;
        if (this.getCurrentAnimId() <= 5) {
          this.setState(5);
        } else {
          if (this.getCurrentAnimId() == 8
              || this.getCurrentAnimId() == 9) {
            this.bodyHeight = 0;
            this.flags |= 0x40;
            this.setState(1);
            break;
          }

          this.setState(4);
        }
        break;

      case 1:
        // Shows animation 9 while this is the player's mount and it is holding, otherwise 8.
        if (player.mount == this && player.mount.isHolding()) {
          this.setAnimation(9, -1);
        } else {
          this.setAnimation(8, -1);
        }
        break;

      case 3:
        // Counts params[3] down, loaded from params[2] when touched, then plays 6 once and returns
        // to state 4.
        if (this.params[3] <= 0) {
          this.setAnimation(6, 1);
          this.setState(4);
        } else {
          this.params[3]--;
          if (this.isAnimationFinished()) {
            this.setAnimation(5, -1);
          }
        }
        break;

      case 4:
        if (this.isAnimationFinished()) {
          this.setAnimation(7, -1);
        }
        if (player.mount != null) {
          // Only an overlapping player mount of kind 10 triggers it.
          if (player.mount.kind == 10
              && Game.overlaps(player.mount.bounds, this.bounds) == true) {
            this.params[3] = this.params[2];
            this.setAnimation(4, 1);
            this.setState(3);
          }
        }
        break;

      case 5:
        if (Game.frameCount % 4 != 0) {
        }
        break;

      default:
        break;
    }
    this.applyVelocity();
  }

  /**
   * State 0 resets with chance 49 in 100, since randomRange(0, 100) > 50 means 51 to 99; otherwise
   * it picks a target. State 2 reads the player's keys, and state 3 flies toward the player.
   */
  private void updateChase() {
    switch (this.state) {
      case 0:
        if (this.params[3] < 0) {
          this.destroy();
          break;
        }
        if (Game.randomRange(0, 100) > 50) {
          this.resetState();
          break;
        }
        this.pickTarget();
        break;

      case 1:
        this.params[5]--;
        if (this.params[5] <= 0) {
          this.pickTarget();
        }
        break;

      case 2:
        // The target's params[4] selects the key mask; pressing it hands off to the player.
        // Otherwise each direction mask turns the player to a fixed angle.
        if (this.target != null && Game.isKeyDown(Game.keyMasks[this.target.params[4]]) == true) {
          this.target.releaseChild();
          if (this.auraEffect != null) {
            this.auraEffect.reset();
            this.auraEffect = null;
          }
          player.snapToSprite(this.target);
          player.playAnim(24, -1);
          player.tryCreateChild(18, player.posX, player.posY);
          player.markChildIdle();
          this.setFlag(64);
        } else if (Game.isKeyDown(8256) == true) {
          ((Sprite) player).setDirectionFromAngle(0);
          player.playAnim(24, -1);
        } else if (Game.isKeyDown(512) == true) {
          ((Sprite) player).setDirectionFromAngle(32);
          player.playAnim(24, -1);
        } else if (Game.isKeyDown(2304) == true) {
          ((Sprite) player).setDirectionFromAngle(64);
          player.playAnim(24, -1);
        } else if (Game.isKeyDown(128) == true) {
          ((Sprite) player).setDirectionFromAngle(96);
          player.playAnim(24, -1);
        } else if (Game.isKeyDown(4112) == true) {
          ((Sprite) player).setDirectionFromAngle(128);
          player.playAnim(24, -1);
        } else if (Game.isKeyDown(2) == true) {
          ((Sprite) player).setDirectionFromAngle(160);
          player.playAnim(24, -1);
        } else if (Game.isKeyDown(1028) == true) {
          ((Sprite) player).setDirectionFromAngle(224);
          player.playAnim(24, -1);
        } else if (Game.isKeyDown(8) == true) {
          ((Sprite) player).setDirectionFromAngle(256);
          player.playAnim(24, -1);
        }

        // Recreates the target's child whenever the player has none.
        if (this.target != null
            && ((Sprite) player).nextActor == null) {
          this.target.tryCreateChild(13
              + this.target.params[4], this.target.posX, this.target.posY);
          this.target.markChildIdle();
        }

        // The player's next actor carrying flag 16 ends the round and frees both children.
        if (((Sprite) player).nextActor != null && ((Sprite) player).nextActor.hasFlag(16) == true) {
          this.clearFlag(64);
          this.target.releaseChild();
          player.markChildBusy();
          player.releaseChild();
          break;
        }

        if (this.targetId2 == -1) {
          this.setAnimation(this.getCurrentAnimId(), 1);
        }
        if (this.isAnimationFinished()) {
          this.resetState();
        }
        break;

      // params[3] and params[4] hold the start screen point and params[5] counts ticks; after 8
      // ticks the player's child is released.
      case 3: {
        this.params[5]++;
        int targetX = player.screenX;
        int targetY = player.screenY - 40;
        if (this.params[5] >= 8) {
          player.releaseChild();
          this.setState(4);
          break;
        }
        // Move along a curve from the start point to the player over 8 ticks.
        Game.bezier(this.params[3], this.params[4], (this.params[3] + targetX) >> 1,
            (this.params[4] + targetY) >> 1, targetX,
            targetY, (this.params[5] * 255) / 8);
        this.screenX = Game.curveX;
        this.screenY = Game.curveY;
        // Updates world position from the new screen position.
        this.syncFromScreen();
        break;
      }

      default:
        break;
    }
  }

  /**
   * Starts from actor params[3] and follows params[3] links 0 to 9 times; a missing or non-kind-5
   * actor along the way destroys this sprite. Example: 2 hops go A, B, then C, and C becomes the
   * target.
   */
  private void pickTarget() {
    int tickCount = Game.randomRange(0, 10);
    this.target = null;
    this.target = Game.findActor(this.params[3]);
    while (tickCount > 0) {
      if (this.target == null) {
        this.destroy();
        return;
      }
      if (this.target.kind != 5) {
        this.destroy();
        return;
      }
      this.target = Game.findActor(this.target.params[3]);
      tickCount--;
    }
    this.posX = this.target.posX;
    this.posY = this.target.posY;
    this.target.tryCreateChild(13 + this.target.params[4], this.target.posX,
        this.target.posY);
    this.target.markChildIdle();
    this.setFlag(8);
    this.clearFlag(16);
    // The animation and child ids follow the target's params[4], matching the key mask checked in
    // state 2.
    this.setAnimation(298 + this.target.params[4], 1);
    this.setState(2);
  }
}
