/**
 * Runs the per-frame state machines of several kinds of map object. updateAiState drives a
 * drifting hazard that hurts or is absorbed by the shared playerUnit. updateStatus and
 * advanceAlongTrack move a tramcar from point to point and carry its rider and attached sprites
 * along. updateCommand runs trigger objects whose behaviour is picked by params[2]; they link the
 * player to tramcars, spawn marker children and start scripts. The meaning of each params slot
 * differs per routine, and the static fields (playerUnit, the chests, the speed history,
 * defaultLife, dirty2, debugDraw) are shared by every instance. setTargetSwitch starts a tramcar
 * in state 3, and advanceAlongTrack returns it to state 1 at the end of its track.
 */
class Sprite {
  int state = 0;
  static PlayerUnit playerUnit;

  Sprite next;
  Sprite nextActor;
  Sprite aimSprite;
  Sprite neighbor;
  private Sprite lastSprite;

  static Sprite lastChosen;
  static Sprite frontChest;
  static Sprite backChest;
  static Sprite player2;

  Point point;
  int kind;
  int posX;
  int posY;
  private int saveTramcarX;
  private int saveTramcarY;

  int velX;
  int velY;
  int accelX;
  int accelY;
  int moveParam;
  int direction = 0;
  int counter = 0;

  int params[];

  int bounds[] = null;
  int attackRect[] = null;
  int box[] = null;
  static int heightMap[][][][];
  int frameVersion[][][];
  int offset[] = null;

  int level;
  int id = -1;
  ScriptRunner effect;
  Cell auraEffect;
  Action currentOrder;
  Animation shadowSprite;

  int cooldown2 = 0;
  private int animTick;

  int targetId2 = -1;

  private int attackCounter;
  private int animStart = -1;

  private static int activeCount = 0;
  private static int frameStepTable[] = {1, 2, 3};
  private static boolean dirty2 = false;
  /**
   * defaultLife is reset to maxFrames whenever a tramcar starts and is counted down in
   * updateStatus state 3; dirty2 makes the phase change it triggers fire only once per start.
   */
  private static int maxFrames = 15;
  private static int defaultLife = 15;

  // last three track positions, used to tell whether the tramcar still moves
  private static int[] origin = {0, 0, 0};
  /**
   * Slot of origin written next; it cycles 0, 1, 2, so origin always holds the last three speeds.
   */
  private static int historyIndex = 0;

  /**
   * Cleared when a tramcar starts and set again once the car is more than 60 from its saved
   * position; command case 0 ends itself while this is false.
   */
  public static boolean debugDraw = true;

  /**
   * States 0 to 4 are a hazard that walks a chain of points, fades in, and strikes the player on
   * contact; startPursuit sends it into states 3 and 4, a knock-back fade-out. States 5 to 7 are a
   * variant held at the params[4]/params[5] offset that drains player2 and hits kind-4 sprites.
   * applyVelocity runs after every state.
   */
  private void updateAiState() {
    switch (state) {
      case 0:
        point = Game.getPoint(params[3]);
        setState(1);
        break;
      case 1:
        // moveTowards returns true once the point is reached, and the next point is then looked up
        // through its rank, so the sprite walks point to point.
        if ((point != null) && moveTowards(point.posX, point.posY, 256)) {
          point = Game.getPoint(point.rank);
        }

        // A sprite with id -1 brightens by 8 per frame up to 255; for example 250 becomes 258 and
        // is clamped to 255.
        if (id == -1 && params[2] < 255) {
          params[2] += 8;
          if (params[2] >= 255)
            params[2] = 255;
        }

        updateAnimation(0);

        if (Game.intersects(playerUnit.attackRect, attackRect)) {
          // Animations come in pairs, idle at an even id and its strike at the next odd id: idle 6
          // becomes 7 here, and (7/2)<<1 = 6 restores it in state 2.
          setAnimation(getCurrentAnimId() + 1, 1);
          // Damage lands only when the player is not guarding and this sprite has an id; otherwise
          // the same 150 goes to absorbHit.
          if (!playerUnit.isGuarding() && id != -1) {
            playerUnit.takeHit(150, null);
            Game.hitState = 1;
          } else {
            playerUnit.absorbHit(150);
          }
          setState(2);
        }

        velX = 0;
        velY = 0;
        break;

      case 2:
        // With no targetId2, the odd strike frame is reasserted every frame until the animation
        // finishes, then the even idle id is restored.
        if (targetId2 == -1)
          setAnimation(((getCurrentAnimId() / 2) << 1) + 1, 1);
        if (isAnimationFinished()) {
          setAnimation((getCurrentAnimId() / 2) << 1, -1);
          setState(1);
        }
        break;
      case 3:
        // params[1] counts down from 30 and params[2] from 255 by 8 per frame: after 30 frames
        // brightness is 15, state 4 takes it to 7 and then -1, and destroy runs on the 32nd frame.
        params[1] -= 1;
        setAnimation((getCurrentAnimId() / 2) << 1, -1);
        if (params[1] <= 0)
          setState(4);
        params[2] -= 8;                      // Luminance ctrl
        if (params[2] <= 0)
          destroy();
        break;
      case 4:
        params[2] -= 8;
        if (params[2] <= 0)
          destroy();
        // Halving damps the knock-back each frame; for example a speed of 9 becomes 4, 2, 1 and
        // then 0.
        velX >>= 1;
        velY >>= 1;
        break;
      case 5:
        updateAnimation(0);
        // An attack rect whose left equals its right is empty, so contact is tested only on
        // animation frames that define a hitbox.
        if (attackRect[0] != attackRect[2]) {
          boolean hit = false;
          playerUnit.updateAnimation(1);
          if (Game.intersects(attackRect, playerUnit.box)) {
            player2.reduceCharge(150);
            setAnimation(getCurrentAnimId() + 1, 1);
            setState(6);
            hit = true;
          }
          Sprite actor;
          for (int i = 0; i < Game.spriteCount; i++) {
            if ((actor = Game.sprites[i]).kind != 4)
              continue;
            actor.updateAnimation(1);
            if (Game.intersects(actor.box, attackRect)) {
              // The hit flag sets the strike animation and state 6 only once, while every
              // overlapping kind-4 actor still receives tryAction(100, 3).
              if (!hit) {
                setAnimation(getCurrentAnimId() + 1, 1);
                setState(6);
                hit = true;
              }
              actor.tryAction(100, 3);
            }
          }
        }
        // Every state of this variant re-applies the params[4]/params[5] offset through moveBy.
        moveBy(0, 0, params[4], params[5]);
        velX = 0;
        velY = 0;
        break;

      case 6:
        if (targetId2 == -1)
          setAnimation(((getCurrentAnimId() / 2) << 1) + 1, 1);
        if (isAnimationFinished()) {
          setAnimation((getCurrentAnimId() / 2) << 1, -1);
          setState(5);
        }

        moveBy(0, 0, params[4], params[5]);

        break;
      case 7:
        params[1] -= 1;
        setAnimation((getCurrentAnimId() / 2) << 1, -1);
        if (params[1] <= 0)
          setState(5);
        moveBy(0, 0, params[4], params[5]);
        break;
    }

    applyVelocity();
  }

  /**
   * Pushes the sprite three times along the dirX/dirY of endId and starts the 30-frame fade.
   * Sprites with id -999 ignore it, and sprites already in state 3 or 4 ignore it so the timer is
   * not restarted.
   */
  private void startPursuit(int endId) {
    if (id == -999)
      return;

    if (state == 3 || state == 4)
      return;

    velX = Game.dirX(endId) * 3;
    velY = Game.dirY(endId) * 3;

    params[1] = 30;
    params[2] = 255; // Luminance Ctrl
    setState(3);
  }

  /**
   * Per-frame tramcar update. The speed in params[4] is stored in a three-slot history, and
   * tramMoving is false only when all three match (5120, 5120, 5120 gives false). State 0 sets
   * defaults, states 2 and 4 wait on the rider, and state 3 advances the car. Afterwards the
   * sprites whose ids are in params[5] and params[6] are moved to slot offsets 0 and 1.
   */
  private void updateStatus() {
    boolean needDisplayTramcar = playerUnit.isRiding(this);

    origin[historyIndex] = this.params[4];
    historyIndex++;
    if (historyIndex > 2) historyIndex = 0;
    Game.tramMoving = (origin[0] != origin[1]) || (origin[1] != origin[2]);

    switch (state) {
      case 0:
        params[4] = params[3] = 0; // default
        params[8] = params[7] = 1; // default
        setState(1);
        break;
      case 2:
        if (needDisplayTramcar)
          setState(1);
        break;
      case 3:
        // Game.refresh runs when a car restarts after the history showed it still; tramMoving is
        // then forced true for this frame.
        if (!Game.tramMoving) {
          Game.refresh();
        }

        Game.tramMoving = true;

        // The post-decrement compares the old value. Starting at 15, the values 15 down to 0 pass,
        // and the 17th frame sees -1 and fires the phase change and signal 36.
        if (!dirty2 && defaultLife-- < 0) {
          Game.setPhase(1);
          Game.signal(36);
          dirty2 = true;
        }

        advanceAlongTrack(needDisplayTramcar);
        if (needDisplayTramcar) { // the player rides along with the tramcar
          playerUnit.posX = posX;
          playerUnit.posY = posY;
        }
        break;

      case 4: // Decelerate && Stop
        accelX = 0;
        accelY = 0;
        velX = 0;
        velY = 0;
        if (!needDisplayTramcar)
          setState(1);
        break;
    }

    // Offsets are shifted left by 8 into position units, so offset (2, -1) puts the carried sprite
    // at posX+512, posY-256. An offset of zero leaves it where it is.
    if (params[5] > 0) {
      selectSlot(0);
      Sprite adjActor;
      if ((offset[0] != 0 || offset[1] != 0) && (adjActor = Game.findSprite(params[5])) != null) {
        adjActor.posX = posX + (offset[0] << 8);
        adjActor.posY = posY + (offset[1] << 8);
      }
    }
    if (params[6] > 0) {
      selectSlot(1);
      Sprite adjActor;
      if ((offset[0] != 0 || offset[1] != 0) && (adjActor = Game.findSprite(params[6])) != null) {
        adjActor.posX = posX + (offset[0] << 8);
        adjActor.posY = posY + (offset[1] << 8);
      }
    }
  }

  /**
   * params[8] of 0 means forward travel, which follows point.tick links; any other value follows
   * point.rank.
   */
  public final boolean isForward() {
    return params[8] == 0;
  }

  /**
   * Speed grows by 64 per loop pass up to 5120, and params[3] is 0 below 2560, 1 from 2560 and 2
   * at the cap. From rest it takes 40 passes to reach 2560. The animation base is (anim/5)*5, plus
   * 0 when stopped, 1 or 3 when slow, and 2 or 4 when fast, depending on direction.
   */
  private void advanceAlongTrack(boolean playerOnBoard) {
    while (true) {
      if ((!debugDraw) && (Game.distance(saveTramcarX, saveTramcarY, posX, posY) > 60))
        debugDraw = true;
      params[4] += 64; // Currently Speed
      if (params[4] >= 5120) {
        params[4] = 5120;
        if (params[3] != 2)
          params[3] = 2;
      } else if (params[4] >= 2560) {
        params[3] = 1;
      } else {
        params[3] = 0;
      }

      if (params[4] <= 0) {
        setAnimation((getCurrentAnimId() / 5) * 5, -1);
      } else if (params[4] <= 2560) {
        setAnimation((getCurrentAnimId() / 5) * 5 +
                (isForward() ? 3 : 1), -1); // Slow
      } else {
        setAnimation((getCurrentAnimId() / 5) * 5 +
                (isForward() ? 4 : 2), -1); // Fast
      }

      // The loop continues only when the current point was reached this frame; each extra pass
      // adds another 64 of speed.
      if (!moveTowards(point.posX, point.posY, params[4])) {
        return;
      }

      // Measured before the point changes: if the car ends within 30 of params[9]/params[10], it
      // rests on animation params[0] instead of its direction frame.
      boolean hasTarget = Game.distance(params[9], params[10], posX, posY) <= 30;
      int tramId = point.state;
      if (isForward()) {
        point = Game.getPoint(point.tick);
      } else {
        point = Game.getPoint(point.rank);
      }

      if (point != null) {
        break;
      }
      // No next point while already heading the requested way ends the ride: speed and gear go to
      // 0, the car re-anchors on the last point, and it returns to state 1.
      if (params[8] == params[7]) {
        params[3] = 0;
        params[4] = 0;

        if (hasTarget) {
          setAnimation(params[0], -1);
          setFacingIndex(params[0]);
        } else {
          setAnimation(direction * 5, -1);
        }

        point = Game.getPoint(tramId);
        setState(1);
        return;
      }
      // Otherwise the direction switches to the requested one and the loop retries from the same
      // point.
      params[8] = params[7];
      point = Game.getPoint(tramId);
    }
    // Forward travel flips the facing by half a turn, so direction 1 becomes 5. Each direction
    // owns five animation ids starting at direction*5.
    faceTarget(point.posX, point.posY);

    if (isForward()) {
      direction = (direction + 4) % 8;
    }

    setAnimation(direction * 5, -1);
  }

  public final boolean isStopped() {
    return state == 3;
  }

  /**
   * Runs updateStatus once on an unset car so its defaults exist first. With no current point, the
   * start comes from params[1] (forward) or params[2] (otherwise); with a current point, the next
   * tick or rank link is used. If no point is found the car is destroyed. Starting resets the
   * shared debugDraw, defaultLife and dirty2.
   */
  private void setTargetSwitch(int playerPosId) {
    if (state == 0) updateStatus();
    params[7] = playerPosId;

    if (state == 1) {
      setFlag(4);
      params[8] = playerPosId;

      if (isForward()) {
        point = Game.getPoint(point == null ? params[1] : point.tick);
      } else {
        point = Game.getPoint(point == null ? params[2] : point.rank);
      }

      if (point != null) {
        faceTarget(point.posX, point.posY);
      } else {
        new StringBuffer().append("WrongSetSwitch Of This Tramcar:").append(id);
        destroy();
      }
      debugDraw = false;
      setState(3);
      defaultLife = maxFrames;
      dirty2 = false;
    }
  }

  /**
   * Compares against the position that command case 0 saved before stopping the car.
   */
  private boolean isNear() {
    return Game.distance(saveTramcarX, saveTramcarY, posX, posY) <= 30;
  }

  /**
   * Any running script is stepped first and dropped once finished. params[2] then selects the
   * trigger behaviour, and state is that behaviour's own phase.
   */
  private void updateCommand() {
    if (effect != null) {
      effect.update();
      if (effect.isFinished())
        effect = null;
    }
    switch (params[2]) {
      case -1:
        // The script in params[8] starts once; moving params[2] to -2 stops it from restarting on
        // later frames.
        if (params[8] > 0) {
          effect = new ScriptRunner();
          effect.loadScript(ScriptRunner.indexOfId(params[8]), null);
          effect.restart();
          params[2] = -2;
        }
        break;
      // Phase 0 waits for the player, in state 18 and riding actor params[3], to touch the bounds,
      // then spawns a prompt child and advances once the code is held. Phase 1 teleports a chest
      // or the player to point params[4] and stops the car.
      case 0: {
        if (!debugDraw && state != 0) {
          endCommand(false);
          return;
        }
        Sprite actor = Game.findActiveSprite(params[3]);
        switch (state) {
          case 0:
            markChildBusy();
            // A params[7] of zero or less accepts any facing; otherwise the actor's direction must
            // equal params[7]*2, so 3 requires direction 6.
            if (Game.intersects(bounds, playerUnit.attackRect) && actor != null && (params[7] <= 0 || (params[7] << 1) == actor.direction) && actor.state == 1) {
              if (playerUnit.isRiding(actor) && ((Sprite) playerUnit).state == 18 && actor.state == 1) {
                // Four table codes map to fixed child kinds; any other code uses kind 13 +
                // params[6].
                switch (Game.codeTable[params[6]]) {
                  case 1028:
                    // The child appears 20480 above the player, which is 80 after the shift by 8
                    // used for offsets.
                    tryCreateChild(74, playerUnit.posX, playerUnit.posY - 20480);
                    break;

                  case 2304:
                    tryCreateChild(89, playerUnit.posX, playerUnit.posY - 20480);
                    break;

                  case 4112:
                    tryCreateChild(73, playerUnit.posX, playerUnit.posY - 20480);
                    break;

                  case 8256:
                    tryCreateChild(88, playerUnit.posX, playerUnit.posY - 20480);
                    break;

                  default:
                    tryCreateChild(13 + params[6], playerUnit.posX, playerUnit.posY - 20480);
                    break;
                }

                if (actor.isNear()) {
                  markChildBusy();
                } else {
                  markChildIdle();
                }

                if (debugDraw && Game.checkCode(Game.codeTable[params[6]])) {
                  Game.consumeCode(Game.codeTable[params[6]]);
                  markChildBusy();
                  setState(1);
                  return;
                }

              } else {
                markChildBusy();
                return;
              }
            }
            break;
          case 1: {
            Point point = Game.getPoint(params[4]);

            // The front chest takes priority, then the back chest, then the player. A chest
            // qualifies only with no running script, flag 32 clear on this trigger, the chest on
            // screen and not alerted.
            boolean flag1 =
                (frontChest != null && frontChest.effect == null) &&
                    !hasFlag(32) &&
                    Game.intersects(frontChest.bounds, Game.viewRect) && (!frontChest.isAlerted());

            boolean flag2 =
                (backChest != null && backChest.effect == null) &&
                    !hasFlag(32) &&
                    Game.intersects(backChest.bounds, Game.viewRect) && (!backChest.isAlerted());

            if (flag1) {
              if (point != null) {
                frontChest.teleportTo(point.posX, point.posY);
              }
            } else if (flag2) {
              if (point != null) {
                backChest.teleportTo(point.posX, point.posY);
              }
            } else {
              if (point != null) {
                playerUnit.moveTo(point.posX, point.posY);
                Game.focusSprite = null;
                Game.setViewMode(1);
              }
              // Saves the car's stop position so isNear and the 60-distance check in
              // advanceAlongTrack measure from here.
              actor.saveTramcarX = actor.posX;
              actor.saveTramcarY = actor.posY;
              actor.setState(4);
              endCommand(false);
            }
          }
          break;
        }
        break;
      }
      case 1: {
        Sprite actor;
        if ((actor = Game.findSprite(params[3])) == null) {
          return;
        }
        // Relocation is skipped for a kind-9 sprite already inside the bounds, an unavailable
        // kind-4 sprite, or the sprite recorded as the player's lastSprite.
        if (actor.kind == 9 && Game.intersects(bounds, actor.bounds) || actor.kind == 4 && !isAvailable(actor)
            || ((Sprite) playerUnit).lastSprite == actor) {
          break;
        }
        Point point;
        if ((point = Game.getPoint(params[5])) != null) {
          actor.posX = point.posX;
          actor.posY = point.posY;
          if (actor.kind == 9) {
            actor.params[10] = 8;
            actor.setState(7);
          } else if (actor.kind == 4) {
            actor.cooldown2 = actor.params[5];
            actor.level = playerUnit.level;
            actor.params[9] = 160;
            actor.params[10] = 8;
            actor.setState(13);
          }
        }
        // A script id in params[8] overrides the setup above: the sprite goes to state 0 with
        // cleared slots and a fresh script runner.
        if (params[8] > 0) {
          actor.cooldown2 = actor.params[5];
          actor.level = playerUnit.level;
          actor.params[9] = 0;
          actor.params[10] = 0;
          actor.setState(0);
          actor.effect = new ScriptRunner();
          actor.effect.loadScript(ScriptRunner.indexOfId(params[8]), null);
          actor.effect.restart();
          return;
        }
        break;
      }
      // Phase 0 waits for the player to touch the car while pressing input 1, 2 or 3. Phase 1
      // links a chest or the player to it, using the player's own position if start point
      // params[4] is missing. Phase 2 follows the car with the camera and ends on input 1 or when
      // the car reaches state 3.
      case 2: {
        Sprite actor = Game.findActiveSprite(params[3]);
        switch (state) {
          case 0:
            updateAnimation(3);
            if (Game.intersects(bounds, playerUnit.attackRect) && actor != null && playerUnit.collidesWith(actor) &&
                (playerUnit.hasInput(1) ||
                playerUnit.hasInput(2) ||
                playerUnit.hasInput(3)) &&
                actor.state != 3 && Game.intersects(actor.bounds, Game.viewRect)) {
              actor.setFacingIndex(actor.getCurrentAnimId());
              setState(1);
            }
            break;
          case 1: {
            Point point = Game.getPoint(params[4]);
            if (point == null) {
              new StringBuffer().append("Wrong:SetTramcar has no startPosition:").append(id);
              point = new Point(playerUnit.posX, playerUnit.posY);
            }

            boolean flag1 =
                (frontChest != null && frontChest.effect == null) &&
                    !hasFlag(32) &&
                    Game.intersects(frontChest.bounds, Game.viewRect) && (!frontChest.isDying());

            boolean flag2 =
                (backChest != null && backChest.effect == null) &&
                    !hasFlag(32) &&
                    Game.intersects(backChest.bounds, Game.viewRect) && (!backChest.isDying());

            if (flag1) {
              frontChest.beginLink(actor, point.posX, point.posY);
            } else if (flag2) {
              backChest.beginLink(actor, point.posX, point.posY);
            } else {
              playerUnit.beginLink(actor, point.posX, point.posY);
              actor.setState(2);
              setState(2);
              Game.refresh();
            }
            break;
          }
          case 2:
            if (playerUnit.hasInput(1)) {
              endCommand(false);
            } else if (playerUnit.isRiding(actor)) {
              Game.focusSprite = actor;
              Game.setViewMode(5);
              if (actor.state == 3) {
                endCommand(false);
              }
            }
            break;
        }
        break;
      }
      case 3: {
        if (Game.intersects(bounds, playerUnit.attackRect)) {
          int x = 200 + Game.random(0, 400);
          // + binds tighter than <<, so this is (frameWidth(2) + x) << 8; a width of 50 and x of
          // 300 give 350 << 8 = 89600. x is then reused for the random kind.
          int y = Animation.frameWidth(2) + x << 8;
          x = Game.random(61, 64);
          int x1 = Game.viewRect[1];

          spawnUnit(y, x1, 36, -1, x, 100, -1);
          destroy();
          Game.signal(32);
          return;
        }
        break;
      }
      // Keeps a marker on the target params[3]. On screen, child 59 is placed on it; off screen,
      // an arrow child 60+direction is clamped inside the view. The trigger is destroyed once
      // neither the target nor the player overlaps its bounds.
      case 4: {
        if (aimSprite == null) {
          aimSprite = Game.findSprite(params[3]);
        }
        if (aimSprite == null) {
          destroy();
          new StringBuffer().append("NO Taregt to follow:").append(id);
          return;
        }
        if ((!Game.intersects(aimSprite.bounds, bounds)) && (!Game.intersects(playerUnit.bounds, bounds))) {
          destroy();
          return;
        }
        boolean isInScreen = Game.intersects(aimSprite.bounds, Game.viewRect);
        int x = aimSprite.posX;
        int y = aimSprite.posY;
        if (isInScreen) {
          params[9] = 70;
          tryCreateChild(59, x, y);
          setFlag(81924);
          markChildIdle();
        } else {
          // Rounds the angle to the nearest multiple of 32 and mirrors it: 100 gives 116/32 = 3,
          // then 8 - 3 = 5; 0 stays 0.
          direction = (Game.angle(aimSprite.posX - playerUnit.posX, aimSprite.posY -
                                               playerUnit.posY) + 16) / 32;
          if (direction != 0) {
            direction = 8 - direction;
          }

          // keep the marker inside the visible area
          if (aimSprite.posX < Game.viewRect[0]) {
            x = Game.viewRect[0] + 5120;
          } else if (aimSprite.posX > Game.viewRect[2]) {
            x = Game.viewRect[2] - 5120;
          }
          // The top edge keeps a 15360 margin, the sides 5120, so the arrow stays fully visible.
          if (aimSprite.posY < Game.viewRect[1] + 15360) {
            y = Game.viewRect[1] + 15360;
          } else if (aimSprite.posY > Game.viewRect[3]) {
            y = Game.viewRect[3] - 15360;
          }
          tryCreateChild(60 + direction,
                         x,
                         y);
          nextActor.updateScreenPosition();
          markChildIdle();
          params[9]--;

          if (params[9] < 0) {
            return;
          }
        }
        break;
      }

      case 5:
        if (Game.intersects(playerUnit.attackRect, bounds)) {
          Game.selectedId = params[3];
          destroy();
          return;
        }
        break;
      // When the attack rects of sprites params[3] and params[4] meet, the player loses a quarter
      // of maxDurability (400 gives 100). The kind-4 one is reset unless in state 15, and the
      // other saves its animation in animTick, snaps onto it and plays animation 20.
      case 6:
        aimSprite = Game.findSprite(params[3]);
        neighbor = Game.findSprite(params[4]);

        if (isAvailable(aimSprite) || isAvailable(neighbor)) {
          destroy();
          return;
        }

        aimSprite.updateAnimation(0);
        neighbor.updateAnimation(0);
        if (Game.intersects(aimSprite.attackRect, neighbor.attackRect)) {
          playerUnit.applyImpact(playerUnit.maxDurability() >> 2, this);
          Game.effectTimer = 50;
          if (aimSprite.kind == 4) {
            if (((Sprite) aimSprite).state != 15) {
              aimSprite.resetToIdle2();
            }
            ((Sprite) neighbor).animTick = neighbor.getCurrentAnimId();
            neighbor.snapToSprite(aimSprite);
            neighbor.playAnim(20, 1);
          } else if (neighbor.kind == 4) {
            if (((Sprite) neighbor).state != 15) {
              neighbor.resetToIdle2();
            }
            ((Sprite) aimSprite).animTick =
                aimSprite.getCurrentAnimId();
            aimSprite.snapToSprite(neighbor);
            aimSprite.playAnim(20, 1);
          }
          destroy();
          return;
        }
        break;
      case 7:
        destroy();
        return;
      // Once on screen, a kind-21 target gets the event timer values and state 1000; a target of
      // any kind ends the trigger.
      case 8:
        if (Game.intersects(bounds, Game.viewRect)) {
          aimSprite = Game.findSprite(params[3]);
          switch (aimSprite.kind) {
            case 21:
              Game.eventTimer = 50;
              Game.eventParam1 = 90;
              Game.eventParam2 = 200;
              aimSprite.setState(1000);
              destroy();
              return;
            default:
              destroy();
              return;
          }
        }
        break;
      // When the active sprite params[4] strikes the bounds, tramcar params[3] enters state 11
      // aimed at it with one level more. The striker is moved onto the car and set to state 12.
      case 9:
        {
          Sprite cloner;
          Sprite tramcar = Game.findSprite(params[3]); // get by id
          if ((cloner = Game.findActiveSprite(params[4])) != null) {
            cloner.updateAnimation(0);
            if (Game.intersects(bounds, cloner.attackRect)) {
              if (tramcar != null) {
                tramcar.clearFlag(48);
                tramcar.setFlag(4);
                tramcar.setAnimation(70, 1);
                tramcar.setState(11);
                tramcar.aimSprite = cloner;
                tramcar.level = cloner.level + 1;
                cloner.posX = tramcar.posX;
                cloner.posY = tramcar.posY;
              }

              cloner.playAnim(345, 1);
              cloner.setState(12);
              destroy();
              return;
            }
          }
          break;
        }

      case 10:
        {
          boolean rt =
              ((Game.intersects(bounds, playerUnit.attackRect)));
          Sprite tramcar = Game.findSprite(params[3]);
          if (rt && tramcar != null &&
              tramcar.state != 12) {
            clearFlag(536870960);
            setFlag(81924);
            if (tramcar != null) {
              tramcar.setFlag(4);
              tramcar.setState(12);
              tramcar.point = Game.getPoint(params[4]);
            }
          }

          // Checked every frame, not only on contact, so the switch params[8] fires as soon as the
          // car shows one of the animations listed for its params[18] variant.
          if (tramcar != null && ((tramcar.params[18] == 47 && (tramcar.getCurrentAnimId() == 140 || tramcar.getCurrentAnimId() == 136)) || (tramcar.params[18] == 57 && tramcar.getCurrentAnimId() == 159))) {
            triggerSwitch(params[8]);
            destroy();
            return;
          }
          break;
        }

      case 11: {
        Sprite tramcar = Game.findActiveSprite(params[3]);
        // Boarding also needs the player in state 1, 2 or 3, the hero in range, and code 4112 when
        // the car is left of the hero, else 8256.
        if (Game.intersects(bounds, playerUnit.attackRect) && tramcar != null && isAvailable(tramcar) &&
            (((Sprite) playerUnit).state == 1 || ((Sprite) playerUnit).state == 2 ||
            ((Sprite) playerUnit).state == 3) && (Game.hero.isInRange(tramcar)) &&
            (tramcar.posX < Game.hero.posX ? Game.checkCode(4112) :
             Game.checkCode(8256))) {
          Point point = Game.getPoint(params[4]);
          playerUnit.boardTramcar(tramcar, point.posX, point.posY); // Riding Tramcar
        }
        break;
      }
    }
  }

  /**
   * Converts the attack rect to tile indices by dividing by 60 and then by 128; 23040 gives 384
   * and then 3. Every tile in that rectangle of the row-major tileMap, which is mapDims[0] wide,
   * is set to 70. Here x holds the bottom row and levelIndex the right column.
   */
  private void markTrackTiles() {
    clearFlag(536870912);
    updateAnimation(0);

    if (attackRect[0] == attackRect[2]) {
      return;
    }
    int pX = attackRect[0] / 60 / 128;
    int uY = attackRect[1] / 60 / 128;
    int levelIndex = attackRect[2] / 60 / 128;
    int x = attackRect[3] / 60 / 128;

    for (int cy = uY; cy <= x; cy++) {
      for (int cx = pX; cx <= levelIndex; cx++) {
        Game.tileMap[cx + cy * Game.mapDims[0]] = 70;
      }
    }
  }

  static void tickFrameCount() {
    Game.frameCount++;
  }
}
